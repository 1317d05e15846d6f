package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {

        try {
            ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();

            if( (invalidFieldsBasedOnLicense != null) && invalidFieldsBasedOnLicense.contains(field.getName()) ){
                return false;
            }

            Boolean forLifeCycle = false;
            Boolean forRequestProperties = false;
            Boolean forListViewFilter = false;
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;
            Boolean forTimerInitDelay = false;
            Boolean forProjAssociation = false;

            JSONObject inputJson = inputData.getInputJSON();
            String forStr = "";
            RequestWorkFlowRuleUtil.ForEnum forStrEnum = null;

            if (inputJson != null) {
                forStr = inputJson.optString("for");
                forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
                // Order matters: any "for" value that ForEnum recognises is claimed here or by the
                // workflow-rule branch below. The timer and project strings only reach their own
                // branches when ForEnum returns null for them.
                if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()){
                        forLifeCycle = true;
                }

               else if("requestproperties".equals(forStr)){
                    forRequestProperties = true;
                }

               else if ("list_view_filter".equals(forStr)) {
                    forListViewFilter = true;
               }

               else if(forStrEnum != null && !forStrEnum.isLifeCycleMetaInfo()){
                    forWFRule = true;
                }
               else if ("request_timer.initial_delay_configuration".equals(forStr)){
                   forTimerInitDelay = true;
               }
              else if ("association_project".equals(forStr)){
                    forProjAssociation = true;
              }
               // This is a separate if, not part of the chain, so advanced_search_filter is
               // checked whatever the chain above decided.
               if ("advanced_search_filter".equals(forStr)) {
                   forAdvancedSearch = true;
               }
            }

            // The template-field filter applies only to a plain request or to requestproperties.
            // Life-cycle, rule, filter, timer and project metadata skip it. UDF holder fields are
            // never dropped here.
            if (!forLifeCycle && !forWFRule && !forListViewFilter && !forAdvancedSearch && !forTimerInitDelay && !forProjAssociation) {

                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                if (!field.isUDFFieldHolder() && templateFields != null) {
                    if (!templateFields.contains(field.getName())) {
                        return false;
                    }
                }

            }

            if(forLifeCycle) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();

                HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
                // current_user is accepted before the allowed-list and template checks, so every
                // life-cycle event offers it.
                if(field.getName().equals("current_user")){ //to enable current user in all life cycle events
                    return true;
                }
                if (allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    if(!field.isUDFFieldHolder() && templateFields != null)
                    {
                        // Only dynamic fields and default template fields must appear in the
                        // template. Other allowed fields pass whether or not the template holds
                        // them.
                        if((field.isDynamicField() ||  (defaultFieldsInTemplate != null && defaultFieldsInTemplate.containsKey(field.getName())))  && !templateFields.contains(field.getName())){
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }

            if(forWFRule){
                // inputJson is non-null here, because forWFRule is only set inside the inputJson
                // branch.
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(inputJson.getString("for"));
                if (allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    // Returning true skips the parent class check. Other allowed fields still fall
                    // through to it.
                    if(field.getName().equals("current_user") && forStrEnum != null && forStrEnum.module.equals("request") && ((forStrEnum.isLifeCycleMetaInfo()) || ((forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) && forStrEnum.isCriteriaMetaInfo()))){
                        /*Add current user option in
                         * request business rule in life cycle criteria and action
                         * request business rule in criteria
                         * request custom trigger in criteria
                         */
                        return true;
                    }
                } else {
                    return false;
                }

            }
            if(forRequestProperties){
               ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
               if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }

            }
            if(forTimerInitDelay){
                // The UDF holder is accepted outright, so its dynamic date children can be listed
                // under it.
                if("udf_fields".equals(field.getName()))
                    { return true; }
             ArrayList<String> initialDelayDateFields = new ArrayList<String>() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                }};
                // Dynamic fields qualify only as DATE or DATETIME. Static fields qualify only if
                // they are in the fixed list below.
                if((field.isDynamicField() && field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName()))){
                    return false;
                }
                else if(field.isDynamicField() && field.getTableName()!= null && field.getTableName().startsWith("Service") && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                    return false;
                }
            }
            if (forListViewFilter) {
                // Multi-select UDFs are excluded. Any other udf_ field passes without being in the
                // allowed list.
                if (field.getName().startsWith("udf_multiselect")) {
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
            if (forAdvancedSearch) {
                if (field.getName().startsWith("udf_multiselect")) {
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
            if(forProjAssociation)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("association_project");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        List<String> groupby = input.getGroupByFields();
        // With group-by fields present, no tie-break sort is added.
        if (groupby == null) {
            Column col = this.getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            // The request identifier column is appended as a final sort key. Its flag is true only
            // when the caller gave a sort field.
            SortColumn sortCol = new SortColumn(col, input.getSortField() != null);
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false; //"work order" in sort field or not
            Boolean isWorkOrderSortNeeded = true; // false when sorting by created_time or due_by_time
            if (input.getSortField() != null && sortColList != null) {
                // Column names are compared case-insensitively. A created or due-by sort
                // suppresses the extra key even if other sort columns are present.
                for (int i = 0; i < sortColList.size(); i++) {
                    SortColumn sc = sortColList.get(i);
                    if (sc.getColumnName().equalsIgnoreCase("CREATEDTIME") ||sc.getColumnName().equalsIgnoreCase("DUEBYTIME") )
                    {
                        isWorkOrderSortNeeded=false;
                    } //need not add the Work Order sort if the sort field given is created_time or due_by_time
                    if (sc.getColumn().equals(col)) {
                        isWorkOrderSortPresent = true;
                    }
                }
            }
            // Without a caller sort field the loop is skipped, so the identifier sort is always
            // added.
            if(!isWorkOrderSortPresent && isWorkOrderSortNeeded)
            {
                query.addSortColumn(sortCol);
            }
            
        }
    }

    public Criteria getRuleAsCriteria(Rule rule, String requiredFor) throws Exception {
        SelectQuery sq = null;
        // Life-cycle rules can refer to fields from every table, so the query joins all tables.
        // Other rules use the narrower query.
        if("life_cycle".equals(requiredFor)){
            sq = getSelectQueryWithAllTables();
        }else{
            sq = getSelectQueryWithoutSelectColumns();
        }

        Criteria cri = getCriteria(rule, sq);
        return cri;
    }

    public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
        Criteria cri = null;
        // A null query yields a null criteria rather than an exception.
        if (sq != null) {
            cri = getCriteria(rule, sq);
        }
        return cri;
    }

    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        List listViewTables;
        String personalityName = entity.getListviewPersonalityName();
        // A list-view personality, when defined, decides the tables instead of
        // entity.getAllTables().
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        } else {
            listViewTables = entity.getAllTables();
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            return query;
        }
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = new JSONArray();

        // clear the query range and restore the list view criteria on MSSQL, only when there are no allowed values and no convenience operation

        if (listInfo.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            list = super.converToJSONArray(apiRequest, query, listInfo);
        } else {
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                // Empty selection returns an empty array without running the query.
                if (transObj.getWoIdsSelectedInGetAll().isEmpty()) {// no records selected, nothing to convert
                    return list;
                } else {// convert without range, then set the list view criteria back
                    // The range is removed before conversion. Afterwards the query's criteria is
                    // replaced with the stored list-view criteria, so later use of this query sees
                    // that criteria.
                    query.setRange(null);
                    list = super.converToJSONArray(apiRequest, query, listInfo);
                    query.setCriteria(transObj.getListviewApiCriteria());
                }
            } else {
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }

        return list;
    }

    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // When the request holds a rebuilt list query, the count comes from it and the query
            // passed in is ignored.
            if (transObj != null && transObj.getListApiNewQuery() != null) {
                sq = transObj.getListApiNewQuery();
                return super.getTotalCount(sq);
            } else {
                return super.getTotalCount(sq);
            }
        } catch (SDPAPIException e) {
            // SDPAPIException is rethrown as is to keep its own code. Any other failure becomes
            // code 4004.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    public String getTrashFilterName() {
        return "TRASH";
    }

    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // Excluding trash uses a WorkOrder.ISPARENT criteria instead of the trash filter.
        if (excludeTrashCriteria) {
            return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
        }
        return getCriteriaForTrashFilter();
    }

}
