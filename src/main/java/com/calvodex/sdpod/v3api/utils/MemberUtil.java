/*
 * Helpers for member-related queries and metadata. One method builds a criteria that compares
 * SDUser user ids with the users already linked to a parent in a member table. Others add user
 * columns gated by the allowed API keys, join a member table to SDUser and AaaUser under the
 * aliases user_SDUser and user_AaaUser, attach site lookup metadata to the department field, and
 * delete ProjectTemplateMembers rows. addSelectColumnsForMembers reads from the user_SDUser alias,
 * so the query needs the join that addJoinsForMemberTable adds.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MemberUtil {

    private Logger logger = Logger.getLogger(MemberUtil.class.getName());
    private static MemberUtil instance;
    /**
     * Filled on the first isChildFieldForUser call and reused by every later call.
     */
    private static List<String> userFieldsList = null;

    /**
     * Creates the instance on the first call and returns that same stored instance afterwards.
     */
    public static MemberUtil getInstance() {
        if(instance!=null)
        {
            return instance;
        }
        else
        {
            instance = new MemberUtil();
            return instance;
        }
    }

    /**
     * Resolves both field names to column names through the entity, and takes the member table
     * from the entity's identifier field. The subquery selects the user column of member rows
     * filtered on the parent column against parentId, so for parentId 5 it yields the users linked
     * to parent 5.
     */
    public Criteria criteriaToExcludeExistingMembers(Entity entity, Long parentId, String parentFieldName, String userFieldName) {
        String parentColName=entity.getFieldByName(parentFieldName).getColumnName();
        String userColName=entity.getFieldByName(userFieldName).getColumnName();
        String memberTableName=entity.getIdentifierField().getTableName();
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(memberTableName));
        subQuery.addSelectColumn(Column.getColumn(memberTableName, userColName));
        subQuery.setCriteria(new Criteria(Column.getColumn(memberTableName, parentColName), parentId, 0));
        // Wraps the subquery as a derived column so it can serve as the value side of a criteria.
        DerivedColumn dc=new DerivedColumn(userColName,subQuery);
        // Compares SDUser.USERID with the subquery result using comparator 9, so the outer query
        // must include the SDUser table under its plain name.
        return new Criteria(Column.getColumn("SDUser", "USERID"), dc, 9);
    }

    /**
     * Adds employee id and job title from the user_SDUser alias only when the matching key is
     * among the allowed API keys, aliased as user#employee_id and user#jobtitle. An exception
     * while reading the keys is logged and swallowed, and the query is left without these columns.
     */
    public void addSelectColumnsForMembers(SelectQuery query)
    {
        try
        {
            Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
            if(allowedKeys.contains("employee_id"))
            {
                query.addSelectColumn(Column.getColumn("user_SDUser","EMPLOYEEID","user#employee_id"));
            }
            if(allowedKeys.contains("jobtitle"))
            {
                query.addSelectColumn(Column.getColumn("user_SDUser","JOBTITLE","user#jobtitle"));
            }

        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field", e);
        }

    }

    /**
     * Each join is skipped when the query's table list already holds that aliased table, so a
     * second call on the same query adds nothing. AaaUser is joined on its USER_ID column rather
     * than USERID.
     */
    public void addJoinsForMemberTable(SelectQuery query, String memberTableName)
    {
        if(!query.getTableList().contains(Table.getTable("SDUser", "user_SDUser")))
        {
            query.addJoin(new Join(memberTableName, "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, memberTableName, "user_SDUser", 1));
        }
        if(!query.getTableList().contains(Table.getTable("AaaUser", "user_AaaUser")))
        {
            query.addJoin(new Join(memberTableName, "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, memberTableName, "user_AaaUser", 1));
        }
    }


    /**
     * Builds lookup metadata for the department entity's site field with an href of parentURL plus
     * /members/department/site. Stores it as the fields object of fields.user.fields.department.
     * That path must already exist, or getJSONObject throws, and any earlier fields object on
     * department is replaced.
     */
    public void addSiteMetaInfo(JSONObject fields, String parentURL) {
        Field siteField=Entity.getByName("department").getFieldByName("site");
        JSONObject siteMetaInfo = new JSONObject();
        siteMetaInfo.put("lookup_entity","site");
        siteMetaInfo.put("lookup_field", "name");
        siteMetaInfo.put("href",parentURL+"/members/department/site");
        siteMetaInfo.put("type", "lookup");
        siteMetaInfo.put("display_name", siteField.getDisplayValue());
        siteMetaInfo.put("partial_field",siteField.isPartialField());
        JSONObject site = new JSONObject().put("site",siteMetaInfo);
        JSONObject dept = fields.getJSONObject("user").getJSONObject("fields").getJSONObject("department");
        dept.put("fields",site);
    }

    public boolean isChildFieldForUser(String field) {
        if(userFieldsList==null)
        {
            // Matching against these five keys is exact and case-sensitive, and a null field
            // returns false.
            userFieldsList = Arrays.asList("employee_id", "jobtitle", "phone", "email_id", "department");
        }
        if(userFieldsList.contains(field))
        {
            return true;
        }
        return false;
    }

    public void removeMembersFromProjectTemplate(String[] userId) throws Exception {
        // Uses the whole id array as the criteria value with comparator 8. The matching rows are
        // deleted through ResourcesUtil, and errors propagate to the caller.
        Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"), userId, 8);
        ResourcesUtil.getInstance().delete(crit);
    }

    public void deleteRolesFromProjectTemplate(Object[] roleIds) throws Exception {
        // Same delete as above, but keyed on PROJECTROLEID with the given role ids.
        Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTROLEID"), roleIds, 8);
        ResourcesUtil.getInstance().delete(crit);
    }
}
