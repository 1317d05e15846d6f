/*
 * Decides who may list worklogs and narrows the worklog query to one module, using the "module",
 * "for" and "moduleId" keys of the request's input JSON. isAuthorized sends project and milestone
 * timesheet requests to ProjectPermissionUtil for the given moduleId.
 * applyScopingRulesForSelectQuery filters on a table and column taken from WorklogUtil's mapping
 * for the module. For project and milestone modules, getSelectQueryWithoutSelectColumns also joins
 * TaskToCharge to TaskToProjects. All three methods branch on the same "module" value, so a change
 * to the module names must be made in all of them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralWorklogHandler extends WorklogHandler{


    public GeneralWorklogHandler(Entity entity) {
        super(entity);
    }

    /**
     * Requests whose policy skips authorization are always allowed, and requests not made from the
     * web client are always refused. Project or milestone timesheets then depend on
     * ProjectPermissionUtil; moduleId is passed as null when the input lacks it. Every other
     * request is allowed.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if(apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        if(!SDPAPIUtil.fromWebClient(apiRequest)){
            return false;
        }
        // timesheet views are authorized against the project or milestone they belong to
        Long moduleId = apiRequest.inputData.getInputJSON().has("moduleId") ? apiRequest.inputData.getInputJSON().getLong("moduleId") : null;
        String forModule = apiRequest.inputData.getInputJSON().optString("for");
        String module = apiRequest.inputData.getInputJSON().optString("module");
        // optString returns an empty string for a missing key, so an absent "for" or "module"
        // simply fails these comparisons. Either key alone is enough to pick the project check or
        // the milestone check.
        if("projectTimesheet".equals(forModule) || "project".equals(module)){
            return ProjectPermissionUtil.getInstance().canUserViewProjectOrMilestone("project",moduleId);
        }
        else if("milestoneTimesheet".equals(forModule) || "milestone".equals(module)){
            return ProjectPermissionUtil.getInstance().canUserViewProjectOrMilestone("milestone",moduleId);
        }
        return true;
    }


    /**
     * Filters the query on the column that WorklogUtil maps for the input module, and on that
     * column's moduleId value when one is given.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        if(input!=null && input.optString("module")!=null) {
            Criteria moduleIdCrit = null;
            String module = input.getString("module");
            String[] worklogToEntityMap = WorklogUtil.getInstance().getWorkLogToEntityMappingTableDetails(module);
            String table, column;
            // For project and milestone, the mapping is read at indexes 1 and 3 instead of 0 and
            // 1. The array WorklogUtil returns for those modules must therefore hold at least four
            // entries, or this throws.
            if(!module.equals("project") && !module.equals("milestone")) {
                table = worklogToEntityMap[0];
                column = worklogToEntityMap[1];
            }
            else {
                table = worklogToEntityMap[1];
                column = worklogToEntityMap[3];
            }
            Criteria modulecrit = new Criteria(Column.getColumn(table, column), null, 1);

            // opt returns null for an absent key, so the moduleId criterion is built only when the
            // input carries moduleId.
            if(input.opt("moduleId")!=null) {
                moduleIdCrit =new Criteria(Column.getColumn(table, column), input.getLong("moduleId"), 0);
            }
            query.setCriteria(modulecrit.and(moduleIdCrit));
        }
    }

    /**
     * Reads the module from the request held in APIContext, because this method does not receive
     * the request. The TASKID join is added only for project and milestone, the same two modules
     * that take the other mapping indexes in the scoping method.
     */
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        APIRequest apiRequest = APIContext.getAPIRequest();
        String module = apiRequest.inputData.getInputJSON().optString("module");
        if(module.equals("project") || module.equals("milestone")) {
            query.addJoin(new Join("TaskToCharge","TaskToProjects",new String[] {"TASKID"} , new String[] {"TASKID"}, 1));
        }
        return query;
    }
}
