/*
 * Builds query objects without running them. Callers add their own columns, criteria or joins and
 * run the queries themselves. Both methods start from the same condition on ISDELETED of
 * RequestTemplate_List. Each one narrows it further, by template status or by whether the user is
 * a technician.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

/**
 * Queries over request templates (RequestTemplate_List with their service categories, ServiceDefinition).
 */
public class RequestTemplateQueryUtil
{
    private static Logger logger = Logger.getLogger(RequestTemplateQueryUtil.class.getName());
    private static RequestTemplateQueryUtil requestTemplateQueryUtil = null;

    public static synchronized RequestTemplateQueryUtil getInstance()
    {
        if (requestTemplateQueryUtil == null) {
            requestTemplateQueryUtil = new RequestTemplateQueryUtil();
        }
        return requestTemplateQueryUtil;
    }

    /** All templates that are not deleted, with their service categories; only the active ones unless selectAll. */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        // A left join keeps templates without a parent service; their ServiceDefinition columns
        // come back null.
        query.addJoin(new Join("RequestTemplate_List", "ServiceDefinition", new String[] { "PARENT_SERVICE" }, new String[] { "SERVICEID" }, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0);
        // A null selectAll counts as false, so only an explicit TRUE skips the STATUS condition.
        if (!Boolean.TRUE.equals(selectAll)) {
            // and returns a new combined criteria, so the result is assigned back.
            criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The templates the user may use, as a criteria on RequestTemplate_List: technicians every template that
     * is not deleted, requesters only those shown to requesters.
     */
    public Criteria getUserCriteriaForTemplates(Long userId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0);
        // Whether the user is a technician decides the filter. A failure in that check is passed
        // on to the caller as an exception.
        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0));
        }
        return criteria;
    }
}
