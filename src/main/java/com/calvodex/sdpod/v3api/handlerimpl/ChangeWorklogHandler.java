/*
 * Limits worklogs under a change by the change's stage permissions. isAuthorized checks view or
 * edit in the permission entry keyed "-1". List queries join ChangeToTaskDetails so worklogs can
 * be filtered by viewable task stage, and history column names are reformatted. Worklogs under
 * other parents follow the base WorklogHandler authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWorklogHandler extends WorklogHandler{
    /**
     * Singletons set once by the static block; if getting them throws, only the message is logged
     * and they stay null.
     */
    private static ChangeODAPIUtil chgODUtil = null;
    private static AccessTheChange acChange = null;
    private static final Logger logger = Logger.getLogger(ChangeWorklogHandler.class.getName());
        static {
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
            acChange = AccessTheChange.getInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting instance of utils{0}", new Object[]{ex.getMessage()});
        }
    }

    public ChangeWorklogHandler(Entity entity) {
        super(entity);
    }

    /**
     * Under a change parent, GET needs view and other operations need edit. The change and its
     * permissions are loaded even when the parent is something else; there the base check alone
     * decides.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization || "metainfo".equals(apiRequest.convenienceOperationName)) {
            return true;
        }
        Boolean isAuth = Boolean.FALSE;
        EntityOperation operation = apiRequest.operation;
        JSONObject changeBean = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        JSONObject stagePerm = acChange.getUIPermissionsForAllStages(Long.valueOf(changeBean.getLong("id")), apiRequest.userId, null, (EntityBeanObject)changeBean).getJSONObject("-1");
        isAuth = stagePerm.getBoolean(EntityOperation.GET.equals(operation) ? "view" : "edit");

        if(info.parentInfo.getParentEntity().getName().equals("change")) {
            return isAuth;
        } else {
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {

        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // Worklog column names keep an uppercase first letter with the rest lowercased, so
        // TIMESPENT becomes Timespent.
        if ("worklog".equals(entityName)) {
            return columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        } else {
            return super.getColumnNameForHistoryDiff(field);
        }
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // worklog related to change only should be filtered by scoping
        if(!apiRequest.authInfo.parentInfo.getParentEntity().getName().equals("change")) {
            // This override never calls the base scoping, so other parents get no extra criteria
            // from it.
            return;
        }

        JSONObject parentChangeJson = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, true);
        JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
        EntityBeanObject obj = (EntityBeanObject) parentChangeJson;
        obj.merge(parentChangeJson);
        ArrayList<Long> viewableStages = new ArrayList<>();
        // Same per-stage view check as for change tasks; a stage whose check throws is left out.
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stageJSON = stages.getJSONObject(i);
            Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
            try {
                viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj,"view",nonLogin,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (viewPermission) {
                viewableStages.add(Long.valueOf(stageJSON.getLong("id")));
            }
        }

        // comparators: 8 is value in list, 0 is equal
        Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), viewableStages.toArray(), 8);
        // Rows whose joined STAGEID is null are kept too, so worklogs without a change task entry
        // stay visible.
        stageCriteria = stageCriteria.or(new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), null, 0));
        Criteria criteria = query.getCriteria();
        criteria = criteria != null ? criteria.and(stageCriteria) : stageCriteria;
        query.setCriteria(criteria);
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        // Adds ChangeToTaskDetails on TASKID so the STAGEID criterion from scoping has a column to
        // test.
        query.addJoin(new Join("TaskToCharge", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        return query;
    }
}
