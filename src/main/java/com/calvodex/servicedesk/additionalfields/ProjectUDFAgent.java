/*
 * Adds project-specific rules on top of DefaultUDFAgent for project custom fields and their
 * options. Field requests are refused when the Projects module is disabled. Option names are
 * limited to 50 characters on direct add and update. When an option is marked as deleted, any
 * project template that stored that option value has that column cleared.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(ProjectUDFAgent.class.getName());

    public ProjectUDFAgent(String category) {
        super(category);
    }

    /**
     * Runs the parent checks first, then rejects the request with error 7001 if the Projects
     * module is not enabled.
     */
    @Override
    public void fieldsAuthorization(final AuthInfo info, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        super.fieldsAuthorization(info, eob, apiRequest);
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            throw new SDPAPIException(7001);
        }
    }

    /**
     * The length check applies only to ADD and UPDATE and is skipped for convenience operations. A
     * 51-character name fails with error 4001 on "name", while exactly 50 characters pass.
     */
    @Override
    public void optionsAuthorization(final AuthInfo info, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        super.optionsAuthorization(info, eob, apiRequest);
        if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
            if (apiRequest.convenienceOperationName != null) {
                return;
            }
            if (eob != null && eob.opt("name") != null && ((String) eob.get("name")).length() > 50) {
                throw new SDPAPIException(4001, "name");
            }
        }
    }

    /**
     * Bulk events are ignored. Otherwise, on MARKED_AS_DELETED, the deleted option's name and
     * column are read from the request's old bean.
     */
    @Override
    public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
        if (isFromBulk) {
            return;
        }
        EventType eventType = event.getType();
        try {
            AuthInfo info = APIContext.getAPIRequest().authInfo;
            if (EventType.MARKED_AS_DELETED.equals(eventType) && info != null && info.oldBean != null) {
                EntityBeanObject oldBean = info.oldBean;
                if (oldBean.has("name") && oldBean.get("name") != null) 
                {
                    String optionValue = (String) oldBean.get("name");
                    String colName = (String) oldBean.get("column_name");
                    // The subquery selects the template IDs whose column holds the deleted value.
                    // The update then sets that column to null for those templates, so no template
                    // keeps pointing at the removed option.
                    SelectQuery query = new SelectQueryImpl(new Table("ProjectTemplate_Fields"));
                    query.addSelectColumn(Column.getColumn("ProjectTemplate_Fields","PROJECTTEMPLATEID"));
                    Criteria cri = new Criteria(Column.getColumn("ProjectTemplate_Fields", colName), optionValue, 0);
                    query.setCriteria(cri);
                    DerivedColumn dColumn = new DerivedColumn("PROJECTTEMPLATEID",query);
                    UpdateQuery updateUdf = new UpdateQueryImpl("ProjectTemplate_Fields");
                    updateUdf.setCriteria(new Criteria(Column.getColumn("ProjectTemplate_Fields","PROJECTTEMPLATEID"), dColumn, 8));
                    updateUdf.setUpdateColumn(colName, null);
                    DataAccessUtil.getInstance().update(updateUdf);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Option Change operation [{0}].", new Object[]{eventType.name()});
        }
    }
}
