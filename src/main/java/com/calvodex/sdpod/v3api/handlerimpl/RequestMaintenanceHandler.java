/*
 * Customizes the generic maintenance API handler for request maintenances, which are stored as
 * work-order rows (SWorkOrder and related tables) plus MaintenanceDetails. It handles role and
 * site checks, converts between API beans and DataObjects, builds field meta info, shapes history
 * entries, and narrows the choices offered for reference fields. Several steps share state through
 * transient values on the APIRequest: updateDOForEdit records in the work-order transient object
 * whether resources changed, and addHistoryForOperation reads that flag later. Approver changes
 * are passed the same way, through "isApproversModified", "oldOrgRoleList" and
 * "oldApproveUserList", which getDiff reads. Dynamic (UDF) field definitions and attributes are
 * taken from the handler of the "request" entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most methods call the MaintenanceHandler implementation first and then change its result, so the
 * base behaviour stays in place for any case not matched here.
 */
public class RequestMaintenanceHandler extends MaintenanceHandler
{
    private static final Logger logger = Logger.getLogger(RequestMaintenanceHandler.class.getName());
    /**
     * Adds the API field "description" to the inherited historyColumns map, pointing it at the
     * DESCRIPTION column, so that field is handled by the inherited history column mapping.
     */
    public RequestMaintenanceHandler(Entity entity){
        super(entity);
        historyColumns.put("description", "DESCRIPTION");
    }
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper)
    {
        // The base list is extended, not replaced, so every field the parent marks read-only stays
        // read-only.
        JSONArray nonEditableFields=super.getNonEditableFields(eid, eob, oper);
        try
        {
            // Only users with the SDAdmin role may set created_time. If the role lookup throws,
            // the exception is logged at INFO and the list is returned without created_time added,
            // so the field stays editable.
            if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
            {
                nonEditableFields.put("created_time");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return nonEditableFields;
    }
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
        // Excludes license-restricted fields, users and org_roles, and multi-select UDFs for the advanced search filter.
        try
        {
        	// The list of fields invalid under the current module licensing may be null; in that
        	// case no field is dropped at this step.
        	ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
        	if (invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())) {
        		return false;
        	}
			if("users".equals(field.getName()) || "org_roles".equals(field.getName()))
			{
			    return false;
			}
			// The "for" parameter of the input JSON selects the context. An empty or missing value
			// fails the equals check, so multi-select UDFs are hidden only for the advanced search
			// filter.
			JSONObject inputJson=inputData.getInputJSON();
			if(inputJson != null)
			{
			    String forStr=inputJson.optString("for");
			    if("advanced_search_filter".equals(forStr) && (field.getName()).startsWith("udf_multiselect"))
			    {
			    	return false;
			    }
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,ex.getMessage(),ex);
		}
        
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // For the media sub-entity, the caller's role list is replaced. GET needs
        // ViewRequestMaintenances; any other operation is checked against
        // CreateRequestMaintenances and ModifyRequestMaintenances.
        if (apiRequest.entity.getName().equals("media"))
        {
            if (apiRequest.operation.equals(EntityOperation.GET))
            {
                definedRoles = new JSONArray().put("ViewRequestMaintenances");
            }
            else
            {
                definedRoles = new JSONArray().put("CreateRequestMaintenances").put("ModifyRequestMaintenances");
            }
        }
        
        // The base role check runs first, and a false result returns at once. The checks below can
        // only turn a granted request into a denied one or raise an error.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        Long userId = apiRequest.userId;
        if(!isAuthorized)
        {
        	return false;
        }
        //HelpdeskConfig users get read access for _links requests
        if(HdServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && apiRequest.operation == EntityOperation.GET && "_links".equals(apiRequest.convenienceOperationName))
    	{
    		return true;
    	}
        // A request for the allowed values of the "editor" field is refused with error 7001 when
        // the service catalog module is not enabled.
        if (apiRequest.convenienceOperationName!=null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)==PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES)
        {
        	String referringField = info.referringField.getName();
        	if("editor".equals(referringField) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
	    	{
        		WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Service catalog module is not enabled in the license");
	    		throw new SDPAPIException(7001);
	    	}
        }
        try
        {
            RequestMaintenance pmtBean=null;
            String operationName = apiRequest.convenienceOperationName;
            // For users with restricted SDP_REQUEST access, the custom operations
            // generate_request, enable and suspend carry no bean. The stored maintenance is loaded
            // so that the requester and scope checks below have data to test.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) && ("generate_request".equals(operationName) || "enable".equals(operationName) || "suspend".equals(operationName)))
            {
                pmtBean = (RequestMaintenance)get(apiRequest.entityId);
            }
            // A bean passed by the caller takes priority. On updates it is merged onto a writable
            // clone of the old bean, so partial input is judged against the full record rather
            // than only the changed fields.
            if(eob!=null)
            {
            	
                pmtBean=(RequestMaintenance)eob;
                if(info.oldBean != null)
                {
                    pmtBean=(RequestMaintenance)info.oldBean.clone();
                    pmtBean.markreadonly(false);
                    pmtBean.merge(eob);
                }
            }
            // When ServiceCatalog is disabled, an existing maintenance (one with an entity id) is
            // denied if it is a service. A new one is denied if its template JSON has
            // is_service_template set.
            if(pmtBean != null && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
            {
                if(apiRequest.entityId != null)
                {
                    if(pmtBean.getIsService())
                    {
                        isAuthorized = false;
                    }
                }
                else
                {
                    if(pmtBean.getTemplate() != null && pmtBean.getTemplate().optBoolean("is_service_template"))
                    {
                        isAuthorized = false;
                    }
                }                
            }
            // If no bean came from the caller or the restricted-access load, the old bean is used
            // so the ownership check can still run.
            if(pmtBean == null && info.oldBean != null)
            {
                pmtBean = (RequestMaintenance)info.oldBean;
            }
            // A restricted-access user who is not the maintenance's requester gets the finer check
            // in RequestMaintenanceUtil. If that fails on an update that sets "requester", the
            // specific error key maintenance.requester.change.error with code 4002 is thrown
            // instead of a plain false.
            if(isAuthorized && (info.oldBean != null || pmtBean!=null) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) && !ServiceDeskUtil.getInstance().getUserId().equals(pmtBean.getRequesterID()))
            {
                isAuthorized = RequestMaintenanceUtil.getInstance().isAuthorized(pmtBean, apiRequest, info);
                if(!isAuthorized && apiRequest.operation.equals(EntityOperation.UPDATE) && pmtBean.isUserGivenField("requester"))
                {
                    throw new SDPAPIException("maintenance.requester.change.error", 4002);
                }
            }
        }
        catch (SDPAPIException ex)
        {
            throw ex;
        }
        catch (Exception ex) 
        {
            logger.log(Level.SEVERE,ex.getMessage(),ex);
            throw ex;
        }
        return isAuthorized;
    }
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
    {
    	// Attachments (or a null entity) are linked through a single SWorkOrderAttachment row. Its
    	// WORKORDERID is the parent maintenance id and its referring-field column holds the
    	// attachment id.
    	if(entity == null || "attachment".equals(entity.getName()))
    	{
            Long parentEntityId=navigationInfo.getParentId();
            Field referringField=navigationInfo.getRefField();
            String tableName = "SWorkOrderAttachment";
            String colName = "WORKORDERID";
            Row row=null;
            // If the DataObject already holds an SWorkOrderAttachment row, only its first row is
            // overwritten instead of adding another. As a result, each call leaves at most one
            // such row created or touched by this method.
            if(!entityDO.containsTable(tableName))
            {
                row=new Row(tableName);
                row.set(colName, parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.addRow(row);
            }
            else
            {
                row=entityDO.getFirstRow(tableName);
                row.set(colName, parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.updateRow(row);
            }
    	}
    	else
    	{
    		super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
    	}
    }
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable)
    {
        // Attachment and image child tables are keyed to the maintenance through WORKORDERID,
        // because the maintenance is stored as a work order. Every other child table uses the base
        // column name.
        if("SWorkOrderAttachment".equals(childTable))
        {
            return "WORKORDERID";
        }
        else if("SWorkOrderImages".equals(childTable))
        {
        	return "WORKORDERID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }
    
    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        Entity refEntity = refField.getRefEntity();
        // References to asset or configuration_item entities, and the field named "space" whatever
        // its entity, resolve to WORKORDERID. The space check tests the field name rather than the
        // entity name.
        if(refEntity != null && (refEntity.getName().equals("asset") || refEntity.getName().equals("configuration_item") || refField.getName().equals("space")))
        {
            return "WORKORDERID";
        }
        else if (refEntity!=null && refEntity.getName().equals("attachment"))
        {
            return "WORKORDERID";
        }
        return super.getReferringColumnName(refField);
    }
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
    {
        SelectQuery query=super.getSelectQueryForEntityGet(id);
        // The template id is read from the stored SWorkOrder row of this id, and its template row
        // decides whether extra tables are joined.
        Long tempId =(Long)WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", id, "WORKORDERID");
        Row templateRow=ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
        Boolean isCatalogTemplate = (Boolean)templateRow.get("IS_CATALOG_TEMPLATE");
        // Only catalog-template maintenances get the joins: SWO_Resources on WORKORDERID = WOID,
        // then SResourcesQAMapping on UID = MAPPINGID, with every column of both. convertToJSON
        // relies on these columns when it reads resources back.
        if(isCatalogTemplate)
        {
            Join joinResources = new Join("SWorkOrder", "SWO_Resources",new String[] {"WORKORDERID"},new String[] {"WOID"}, 1);
            query.addJoin(joinResources);
            query.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
    
            Join joinAnswersTable = new Join("SWO_Resources", "SResourcesQAMapping",new String[] {"UID"},new String[] {"MAPPINGID"}, 1);
            query.addJoin(joinAnswersTable);
            query.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
        }
        return query;
    }
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject swoDO = super.convertToDO(apiRequest);
        Row mrow=swoDO.getFirstRow("MaintenanceDetails");
        Row srow=swoDO.getFirstRow("SWorkOrder");
        // The SWorkOrder creation time is copied from the MaintenanceDetails row built by the base
        // conversion, so both rows carry the same value. Both rows must be present in the base
        // result.
        srow.set("CREATEDTIME", mrow.get("CREATEDTIME"));
        JSONObject input_data=apiRequest.inputData.getCurrentBeanObject();
        RequestMaintenance pmtBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
        // Resource rows are added only when the input contains "resources". The template id is
        // passed so the resource info can be matched against that template.
        if(input_data.has("resources"))
        {
            String[] resourcesInfo = WorkOrderAPIUtil.getInstance().getResourceInfo(pmtBean, true, pmtBean.getTemplateID());
            ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(swoDO, resourcesInfo, true);
        }
        RequestMaintenanceUtil.getInstance().handleEmailIdsTONotify(swoDO, input_data);
        // Approval rows are added only when the caller gave service_approvers. A null id is passed
        // because the maintenance does not exist yet; updateDOForEdit passes the existing id
        // instead.
        if(pmtBean.isUserGivenField("service_approvers"))
        {
        	RequestMaintenanceUtil.getInstance().addApprovalDetails(swoDO, null);
        }
        return swoDO;
    }
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject swoDO) throws Exception
    {
        super.updateDOForEdit(apiRequest, swoDO);
        JSONObject input_data=apiRequest.inputData.getCurrentBeanObject();
        RequestMaintenance pmtBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
        // The old work-order bean is a transient value set earlier in the request. It is the
        // baseline for deciding whether resources really changed.
        WorkOrder oldWorkOrderBean =(WorkOrder) apiRequest.getTransientValue("oldWorkOrderBean");
        // Resources are rewritten only when they are present and were sent by the user, and only
        // if they differ from the stored ones. Otherwise the existing resource rows stay as they
        // are.
        if(input_data.has("resources") && pmtBean.isUserGivenField("resources"))
        {
            if(WorkOrderAPIUtil.getInstance().isResourceModified(oldWorkOrderBean, pmtBean))
            {
                String[] resourcesInfo = WorkOrderAPIUtil.getInstance().getResourceInfo(pmtBean, false, pmtBean.getTemplateID());
                boolean resourceModified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(swoDO, resourcesInfo, true, true);
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                // The resources-changed flag stored here is what addHistoryForOperation later
                // checks before writing resource history. Without this step, resource edits would
                // leave no history.
                woTransObj.setIsResourcesChanged(resourceModified);
            }
        }
        RequestMaintenanceUtil.getInstance().handleEmailIdsTONotify(swoDO, input_data);
        // Approval rows are rebuilt only when approvers were sent and another step flagged them as
        // modified through the "isApproversModified" transient value.
        if(pmtBean.isUserGivenField("service_approvers") && apiRequest.getTransientValue("isApproversModified") != null)
        {
        	RequestMaintenanceUtil.getInstance().addApprovalDetails(swoDO, pmtBean.getId());
        }
    }
    
    public void applyScopingRulesForSelectQuery (SelectQuery query, APIRequest apiRequest) throws Exception
    {
    	Criteria crit = query.getCriteria();
    	// Scope criteria from RequestMaintenanceUtil are ANDed onto any existing criteria. If both
    	// are null, the query's criteria is set to null.
    	Criteria scopeCrit = RequestMaintenanceUtil.getInstance().applyScopingRules();
    	if(scopeCrit != null)
    	{
    		crit = (crit != null) ? (crit.and(scopeCrit)) : scopeCrit;
    	}
    	query.setCriteria(crit);
    }
    
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception
    {
        // The base bean is extended with the notify addresses, taken from the DataObject, and with
        // the tasks of its template.
        RequestMaintenance PmBean=(RequestMaintenance) super.convertToJSON(apiRequest, dobj);
        RequestMaintenanceUtil.getInstance().setEmailIdsTONotify(PmBean, dobj);
        RequestMaintenanceUtil.getInstance().appendTemplateTasks(PmBean);
        // Only service maintenances get resources and cost. The cost is the first entry of the
        // template cost list, formatted by the global number configuration. With resources
        // present, the total comes from appendTotalCost; without them, total_cost is the same
        // string as service_cost.
        if(PmBean.getIsService())
        {
            JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj, true);
            PmBean.put("resources", resources);
            ArrayList templateCostInfo=ServiceTemplateUtil.getInstance().getTemplateCostDetails(PmBean.getTemplateID());
            if(!templateCostInfo.isEmpty() && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null))
            {
                String cost=CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) templateCostInfo.get(0));
                PmBean.put("service_cost", cost);
                if(PmBean.optJSONObject("resources")!=null)
                {
                    RequestMaintenanceUtil.getInstance().appendTotalCost(PmBean);
                }
                else
                {
                    PmBean.put("total_cost", cost);
                }
            }
        }
        // For external calls the bean is turned into a request bean. Its template fields are
        // validated in "view" mode for a Technician, fields not allowed by the active modules are
        // removed, and the result is converted back into a request_maintenance bean.
        if(!apiRequest.isInternalReq)
        {
            WorkOrder workOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), PmBean);
            WorkOrderValidationUtil.getInstance().validateTemplateFields(workOrderBean, null, "view", "Technician",null );
            WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(workOrderBean);
            return (RequestMaintenance)EntityBeanObject.getNewBeanObject(Entity.getByName("request_maintenance"), workOrderBean);
            
        }
        return PmBean;
    }
    
    protected String[] getFieldsForAllowedValues()
    {
        // Allowed-value lists for this entity return only id and subject.
        return new String[] {"id","subject"};
    }
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id,String operation,String desc,DataObject newdo,DataObject olddo,NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
    {
		APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // The transient object is the one updateDOForEdit filled. Resource history is written only
        // when that step marked the resources as changed, and before the base history entries.
        if(woTransObj.getIsResourcesChanged())
        {
            RequestMaintenanceUtil.getInstance().updateResourceHistory(olddo, newdo);
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception{
        // Only diffs whose column is in the history column map, or whose name starts with "udf_",
        // are kept. All other base diffs are dropped.
        List<FieldDiff> diffList = super.getDiff(olddo, newdo);
        List<FieldDiff> returnList = new ArrayList<>();
        Map<String, String> historyColNameMap = RequestMaintenanceUtil.getInstance().getHistoryColumnNameMap();
        for(int i=0;i<diffList.size();i++){
            FieldDiff diff = diffList.get(i);
            String colName=diff.getFieldOrColName();
            if(historyColNameMap.containsKey(colName) || colName.startsWith("udf_"))
            {
                // Multi-select UDF values arrive as list strings, and the outer brackets are
                // stripped. For example, "[Red, Blue]" becomes "Red, Blue", and "[]" counts as no
                // value.
                if(colName.startsWith("udf_multiselect_"))
                {
                    String prev_value = null;
                    String cur_value = null;
                    // When the base diff has both sides null, the current value of the UDF's
                    // column in the old DataObject is recorded as the previous value, with a null
                    // current value.
                    if(diff.getOldValue() == null && diff.getNewValue() == null)
                    {
                        Map<String, Field> fields = UDFValueHandler.getDynamicFields(Entity.getByName("request_maintenance").getFieldByName("udf_fields"));
                        Field field = fields.get(colName);
                        returnList.add(new FieldDiff(colName, diff.getUDFHolder(), olddo.getFirstValue(field.getTableName(), field.getColumnName()), null));
                        continue;
                    }
                    else
                    {
                        if(diff.getOldValue() != null && !"[]".equals(diff.getOldValue().toString()))
                        {
                            prev_value = diff.getOldValue().toString().substring(1, diff.getOldValue().toString().length()-1);
                        }
                        if(diff.getNewValue() != null && !"[]".equals(diff.getNewValue().toString()))
                        {
                            cur_value = diff.getNewValue().toString().substring(1, diff.getNewValue().toString().length()-1);
                        }
                        // The base diff may split one multi-select change into two adjacent
                        // entries with the same column. Non-empty values from the second entry
                        // override the first, and i is advanced so the second entry is not
                        // processed again.
                        if ((i+1) < diffList.size())
                        {
                            FieldDiff nextDiff = diffList.get(i+1);
                            if(colName.equals(nextDiff.getFieldOrColName()))
                            {
                                if(nextDiff.getOldValue() != null && !"[]".equals(nextDiff.getOldValue().toString()))
                                {
                                    prev_value = nextDiff.getOldValue().toString().substring(1, nextDiff.getOldValue().toString().length()-1);
                                }
                                if(nextDiff.getNewValue() != null && !"[]".equals(nextDiff.getNewValue().toString()))
                                {
                                    cur_value = nextDiff.getNewValue().toString().substring(1, nextDiff.getNewValue().toString().length()-1);
                                }
                                i += 1;
                            }
                        }
                    }
                    // A multi-select diff is recorded only if at least one side is still non-empty
                    // after stripping. An update from "[]" to "[]" therefore leaves no entry.
                    if(prev_value != null || cur_value != null)
                    {
                        returnList.add(new FieldDiff(colName, diff.getUDFHolder(), prev_value, cur_value));
                    }
                }
                else
                {
                    returnList.add(diff);
                }
            }
            
        }
        // The EMAIL_CC column of SWorkOrderStates is compared separately and reported under the
        // field email_ids_to_notify. Added, removed and changed values each produce one diff, and
        // equal values produce none.
        if(olddo!=null){
            String old_emailcc=(String)olddo.getFirstValue("SWorkOrderStates", "EMAIL_CC");
            String new_emailcc=(String)newdo.getFirstValue("SWorkOrderStates", "EMAIL_CC");
            if(old_emailcc==null && new_emailcc!=null){
                returnList.add(new FieldDiff("email_ids_to_notify", null, null, new_emailcc));
            }
            else if(old_emailcc!=null && new_emailcc==null){
                returnList.add(new FieldDiff("email_ids_to_notify", null, old_emailcc, null));
            }
            else if(old_emailcc!=null && new_emailcc!=null && !old_emailcc.equals(new_emailcc)){
                returnList.add(new FieldDiff("email_ids_to_notify", null, old_emailcc, new_emailcc));
            }
        }
        
        APIRequest apiRequest = APIContext.getAPIRequest();
        // When approvers were flagged as modified, the old org-role and user lists saved as
        // transient values are compared with the new lists in the work-order transient object.
        // Both sides are rendered as strings.
        if(apiRequest.getTransientValue("isApproversModified")!=null)
        {
        	WorkOrderTransientObject woTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        	ArrayList oldOrgRoleList =(ArrayList) apiRequest.getTransientValue("oldOrgRoleList");
        	ArrayList oldApproveUserList = (ArrayList) apiRequest.getTransientValue("oldApproveUserList");
        	ArrayList approversList = woTransientObject.getApproveUserList();
        	ArrayList orgRolesList = woTransientObject.getOrgRoleList();
        	returnList.add(new FieldDiff("service_approvers",RequestMaintenanceUtil.getInstance().getApproversAsString(oldOrgRoleList, oldApproveUserList),RequestMaintenanceUtil.getInstance().getApproversAsString(orgRolesList, approversList)));
        }
        return returnList;
    }
    
    @Override
    public void addHistoryForChildOperation(Long id, Entity childEntity,String operation, String desc,EntityBeanObject childObj,DataObject childDO, Map<String,Long> entityIDMap) throws Exception
    {
        String childEntityName = childEntity.getName();
        // For the scheduler child, this runs inside a sub-request, so the transient values are
        // read from the parent request. Schedule history is written only when a schedulerFieldDiff
        // was stored there.
        if(childEntityName.equals("scheduler"))
        {
            APIRequest apiRequest = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
            if(apiRequest.getTransientValue("schedulerFieldDiff")!=null){
            	MaintenanceUtil.getInstance().handleMaintenanceScheduleHistory(apiRequest);
            }
        }
        // The scheduler_add and scheduler_delete operations get no base child history entry. Every
        // other child operation goes to the parent class.
        if(!"scheduler_add".equals(operation) && !"scheduler_delete".equals(operation))
        {
			super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
    
    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
    	// A service_sla value is the id of a service_template_sla_association record. It is
    	// replaced by the name of the SLA inside that record, and every other field value is
    	// returned unchanged.
    	if("service_sla".equals(field.getName()))
    	{
    		JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("service_template_sla_association"), Long.parseLong(value.toString()));
    		return partialData.optJSONObject("sla").optString("name");
    	}
    	return value;
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson,Row rowData) throws Exception
    {
        if(historyJson != null && historyJson.getString("operation")!=null)
	    {
	        String operation = historyJson.getString("operation");
	        // For a newrequest entry, the stored description is placed into the localized message
	        // maintenance.history.requestcreated.success for the current user.
	        if("newrequest".equals(operation) && historyJson.getString("description")!=null)
	        {
	            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	        	SDResourceBundle bnd = new SDResourceBundle(userId);
	        	historyJson.putOpt("description", bnd.getString("maintenance.history.requestcreated.success", new String[]{historyJson.getString("description")}));
	        }
            JSONObject operationJson = new JSONObject();
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // The plain operation string is replaced by an object with name and display_name. The
            // display name is localized when MaintenanceConstants knows the operation; otherwise
            // the raw name is used for both keys.
            if(MaintenanceConstants.OPERATION_DISPLAY_NAMES.containsKey(operation))
            {
                operationJson.put("name", operation);
                operationJson.put("display_name", bnd.getString(MaintenanceConstants.OPERATION_DISPLAY_NAMES.get(operation)));
            }
            else
            {
                operationJson.put("name", operation);
                operationJson.put("display_name", operation);
            }
            historyJson.putOpt("operation", operationJson);
        }
        return super.transformHistoryJson(historyJson, rowData);        
    }
    
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
    {
        JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
        String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");
        // A localized display name is added only for fields listed in MaintenanceConstants, and
        // only when the base transform did not already set one.
        if(MaintenanceConstants.FIELD_DISPLAY_NAMES.containsKey(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name"))
        {
            modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString(MaintenanceConstants.FIELD_DISPLAY_NAMES.get(fieldName)));
        }
        // start_time values are stored as JSON strings with a "value" number. Each side is
        // formatted by ServiceDeskUtil.getTimeAsString for the logged-in user, and null sides are
        // left unchanged.
        if("start_time".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                JSONObject previous_time = new JSONObject(modifiedHistDiff.getString("previous_value"));
                Long prev_time = previous_time.getLong("value");
                modifiedHistDiff.putOpt("previous_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), prev_time, null));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                JSONObject current_time = new JSONObject(modifiedHistDiff.getString("current_value"));
                Long curr_time = current_time.getLong("value");
                modifiedHistDiff.putOpt("current_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), curr_time, null));
            }
        }
        // Frequency codes are mapped through FREQUENCY_DISPLAY_NAMES and then localized.
        if("frequency".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                modifiedHistDiff.putOpt("previous_value", SDPAPIUtil.getI18NString(MaintenanceConstants.FREQUENCY_DISPLAY_NAMES.get(modifiedHistDiff.getString("previous_value"))));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                modifiedHistDiff.putOpt("current_value", SDPAPIUtil.getI18NString(MaintenanceConstants.FREQUENCY_DISPLAY_NAMES.get(modifiedHistDiff.getString("current_value"))));
            }
        }
        // repeat_end, weekly, monthly and yearly values are stored JSON. Each is parsed, and each
        // non-null side is passed to the matching RequestMaintenanceUtil transformer.
        if("repeat_end".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformRepeatEndJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                modifiedHistDiff.putOpt("current_value", RequestMaintenanceUtil.getInstance().transformRepeatEndJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
            }
        }
        if("weekly".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformWeeklyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                modifiedHistDiff.putOpt("current_value", RequestMaintenanceUtil.getInstance().transformWeeklyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
            }
        }
        if("monthly".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformMonthlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                modifiedHistDiff.putOpt("current_value", RequestMaintenanceUtil.getInstance().transformMonthlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
            }
        }
        if("yearly".equals(fieldName))
        {
            if (!modifiedHistDiff.isNull("previous_value"))
            {
                modifiedHistDiff.putOpt("previous_value", RequestMaintenanceUtil.getInstance().transformYearlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("previous_value"))));
            }
            if (!modifiedHistDiff.isNull("current_value"))
            {
                modifiedHistDiff.putOpt("current_value", RequestMaintenanceUtil.getInstance().transformYearlyJSONForHistory(new JSONObject(modifiedHistDiff.getString("current_value"))));
            }
        }
        return modifiedHistDiff;
    }
    
    public Map<String, Field> getDynamicFields (Field udfHolder) throws Exception
    {
    	// Dynamic field definitions come from the handler of the "request" entity, so
    	// request_maintenance UDFs resolve through the request entity's definitions.
    	WorkOrderHandler hand = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();
    	Map<String, Field> fields = hand.getDynamicFields(udfHolder);
    	return fields;
    }
    
    @Override
    protected JSONObject getCustomAttributesForField (Field f, boolean includeSubFields, APIRequest apiRequest)
    {
		WorkOrderHandler hand = null;
		// Dynamic fields take their attributes from the request handler. If that fails, the error
		// is logged and the base attributes are used.
		if (f.isDynamicField())
		{
			try {
				hand = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();
				JSONObject finfo = hand.getCustomAttributesForField(f, includeSubFields, apiRequest);
				return finfo;
			} catch (Exception e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
			}

		}
        return super.getCustomAttributesForField(f, includeSubFields, apiRequest);
    }
    
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        InputData inputData=apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		Long templateID = null;
		String contextParam=apiRequest.inputData.getContextParam();
		JSONObject meta_info = super.getMetaInfoFor(apiRequest);
		// For the advanced search filter, the base meta info is rewritten by
		// RequestMaintenanceUtil before the field map is read.
		if("advanced_search_filter".equals(contextParam))
		{
			meta_info= RequestMaintenanceUtil.getInstance().getMaintenanceAdvFilterMetaInfo(meta_info);
		}
		JSONObject arr = meta_info.getJSONObject("fields");
		Long entityID = inputData.getEntityId();
		// The template id comes from template.id in the input JSON, or else from the stored
		// SWorkOrder row of the entity being read. If neither is available, no resource meta is
		// added.
		if ((inputJson != null && inputJson.has("template"))) {
			templateID = inputJson.getJSONObject("template").getLong("id");
		}
		else if (entityID != null) {
			templateID = (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", entityID, "WORKORDERID");
		}
		// For catalog templates, the template's resource definitions are added as a "resources"
		// field so clients can render resource questions.
		if (templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)) {
				JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
				JSONObject templateFieldsJson = new JSONObject();
				WOTemplateUtil.getInstance().addResourceInfo(catalogResources, templateFieldsJson);
				arr.put("resources", templateFieldsJson);
		}
		// For the history filter, nested fields are flattened to the top level. For example,
		// resolution.fields.content becomes content, and each entry under udf_fields.fields
		// becomes a top-level field with the same key.
		if("history_filter".equals(contextParam))
		{
			JSONObject resolutionContent = arr.getJSONObject("resolution").getJSONObject("fields").getJSONObject("content");
			arr.remove("resolution");
			arr.putOpt("content", resolutionContent);
			JSONObject udfFieldsObject = arr.getJSONObject("udf_fields").getJSONObject("fields");
			arr.remove("udf_fields");
			Iterator<String> keys = udfFieldsObject.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				arr.putOpt(key, udfFieldsObject.get(key));
			}
			
			//Fields not used by the history filter
			arr.remove("template");
			arr.remove("id");
			arr.remove("created_time");
			arr.remove("created_by");
			arr.remove("resources");
		}
		meta_info.put("fields", arr);
        return meta_info;
    }

  @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        String operationName=apiRequest.convenienceOperationName;
        List<?> roles;
        try
        {
            // generate_request first runs isAuthorized with a custom-operation AuthInfo and null
            // role list. It also requires CreateRequests together with either
            // CreateRequestMaintenances or ModifyRequestMaintenances; otherwise error 4002.
            // excludeLink applies the same role rule to the link.
            if("generate_request".equals(operationName))
            {
                roles=ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
                AuthInfo info=APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo,apiRequest.convenienceOperationName, true);
                if(!isAuthorized(info, null, null, apiRequest) || (!roles.contains("CreateRequestMaintenances") && !roles.contains("ModifyRequestMaintenances")) || !roles.contains("CreateRequests"))
                {
                    throw new SDPAPIException(4002);
                }
                return RequestMaintenanceUtil.getInstance().generateRequest(apiRequest);
            }
            else
            { 
                // enable and suspend are checked only for users other than the system user. All
                // other operations, and system-user calls, go straight to the base handler.
                if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ("enable".equals(operationName) || "suspend".equals(operationName)))
                {
                    roles=ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
                    AuthInfo info=APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo,apiRequest.convenienceOperationName, true);
                    if(!isAuthorized(info, null, null, apiRequest))
                    {
                        throw new SDPAPIException(4002);
                    }
                    return super.handleOperation(apiRequest);
                }
                else
                {
                    return super.handleOperation(apiRequest);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(),e);
            // SDPAPIExceptions keep their own code, and any other failure is logged and reported
            // as error 4004.
            if(e instanceof SDPAPIException){
                throw e;
            }
            else{
                throw new SDPAPIException(4004);
            }
        }
    }
  
  @Override
  protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
  {
	  List<String> requiredFields = null;
	  if(input.getRequiredFields() != null)
	  {
		  requiredFields = input.getRequiredFields();
	  }
	  // "template" is added to a copy of the requested field list so template columns are always
	  // selected. The caller's original list, possibly null, is put back after the base call.
	  if(requiredFields != null && !requiredFields.contains("template"))
	  {
		  List <String> modifiedRequiredFields  = new ArrayList<>();
		  modifiedRequiredFields.addAll(requiredFields);
		  modifiedRequiredFields.add("template");
		  input.setFieldsRequired(modifiedRequiredFields);
	  }
	  super.addSelectColumnsToSelectQuery(query, input);
	  input.setFieldsRequired(requiredFields);
  }
  
  @Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList< Join> joins, APIRequest apiRequest) throws Exception
	{
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String refname = referringField.getName();
		// Requester and editor choices are narrowed according to the RequesterSearch global
		// configuration entries.
		if("requester".equals(refname) || "editor".equals(refname) )
		  {
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if(refname.equals("requester"))
			{
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				// A missing RequesterSearch/RequesterFeatures value counts as "All", and then the
				// base criteria is returned with no requester restriction.
				boolean showTechniciansAsRequester = requesterSearchConfig == null || requesterSearchConfig.equals("All");
				if(showTechniciansAsRequester)
				{
					return crit;
				}
				else
				{
					// Otherwise only requesters are offered, plus the logged-in user, matched on
					// SDUser.USERID.
					moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
				}
			}
			else if("editor".equals(refname))
			{
				  // For a user who is neither a technician nor the API system user, the editor
				  // choices follow the ShowRequesters configuration. With EditorFeature "All" that
				  // criteria is used alone; otherwise it is also restricted to requesters only.
				  if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
				  {
					  String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					  Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
					  String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					  if (editorConfigForRequesters.equalsIgnoreCase("All"))
					  {
						  moduleCriteriaForUser = editorCrit;
					  }
					  else//Otherwise only requesters are shown in the editor field
					  {
						  moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					  }
				  }
				  else
				  {
					  // For technicians and the system user, editor choices are restricted to
					  // requesters only when RequesterFeatures is "RequesterOnly".
					  String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					  if("RequesterOnly".equals(searchReqConfig)) {
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				  }
			}
			crit = crit.and(moduleCriteriaForUser);
			
		  }
				else if("status".equals(refname))
			    {
				// A criterion on the Cancelled status id is added to the status choices. If the
				// base criteria is null, it stays null and this criterion is not applied.
				Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Cancelled"), 1);
				crit = crit == null ? crit : crit.and(statusCrit);
			}
		    else if ("site".equals(refname))
			{
				WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				Criteria siteCrit = null;
				// For technicians with restricted request access, organizations are limited by a
				// subquery of the SITEID values mapped to this user in UserSiteMapping. The
				// subquery is first adjusted by MDHSettings.updateHelpdeskCriteria.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
				{
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);

					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);
					if(crit!=null)
					{
						crit = crit.and(siteCrit);
					}
					else
					{
						crit = siteCrit;
					}
				}
			}
		  else if("sla".equals(referringField.getName()))
		  {
			  Criteria slaCriteria = null;					
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
				{								
					// For restricted technicians, the SLA choices are those with ISSERVICESLA
					// true, OR those with ISSERVICESLA false that belong to one of the
					// technician's request sites. SLAs with no site are added to the second group
					// when the user has ViewRequestsNotInAnySite.
					if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId)) {					
						slaCriteria = new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),true,0);

						Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);//Get tech site list.						
						Criteria incidentSLACriteria = null;
						// The site clause is built only when the technician has at least one site,
						// and a site-based part is added only if the site list or the role
						// supplies one.
						if(techSites.size() > 0) { //SLAs of the technician's sites
							incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), techSites.toArray(), 8);
						}
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",apiRequest.userId)) //Get SLAs without any site.
						{
							Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
							incidentSLACriteria = (incidentSLACriteria != null) ? (incidentSLACriteria.or(noSiteCriteria)) : noSiteCriteria;
						}
						if(incidentSLACriteria != null)
						{
							incidentSLACriteria = incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),false,0));							
							slaCriteria = slaCriteria.or(incidentSLACriteria);
						}
					}
					crit = (slaCriteria!=null)?crit.and(slaCriteria):crit;
				}				
		  }
		  else if("technician".equals(referringField.getName()))
		  {
			  if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
			{
					WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
					Long templateId = woTransObj.getRequestTemplateId();
					Map<String,Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
					Long templateTechId = templateSGT.get("technician");
					// On add or update by a restricted technician, the default technician of the
					// request template is ORed into the choices, provided that user is ACTIVE.
					// This keeps that technician selectable even outside the technician's scope.
					if(templateTechId != null && ((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)))
					{
							Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
							techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
							crit = crit.or(techCrit);
					}
			}
		  }
		  else if("group".equals(referringField.getName()))
		  {
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				// For group choices, site handling is delegated only when both the input JSON and
				// list info exist. The returned criteria is not changed here.
				if( (inputJson != null) && (apiRequest.inputData.listInfoObj != null))
				{
					WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
				}
		  }
		  
		  	return crit;
	}
  @Override
  protected void handleHTMLContent(EntityBeanObject entityJSON,DataObject dobj,APIRequest apiRequest,Map<String,FieldDiff> fieldDiff) throws Exception
  {
  	super.handleHTMLContent(entityJSON, dobj, apiRequest,fieldDiff);
  	// After the base HTML handling, the bean is viewed as a request. The resolution content is
  	// taken from "content" when present, otherwise from the resolution, and merged back into the
  	// entity JSON.
  	WorkOrder newWorkOrderBean =(WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), entityJSON);
  	String resolution = newWorkOrderBean.has("content")?(String)newWorkOrderBean.get("content"):newWorkOrderBean.getResolution();
  	newWorkOrderBean.setResolutionContent(resolution);
  	entityJSON.merge(newWorkOrderBean);
  }
  
	protected boolean excludeLink(JSONObject oper)
  {
	  APIRequest apiRequest = APIContext.getAPIRequest();
	  // The generate_request link is checked only when a single entity is addressed. It stays
	  // hidden unless the user has CreateRequests and either CreateRequestMaintenances or
	  // ModifyRequestMaintenances, the same rule handleOperation enforces.
	  if("generate_request".equals(oper.getString("name").toLowerCase()) && apiRequest.entityId !=null){
		  try {
			List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
			  if( (roles.contains("CreateRequestMaintenances") || roles.contains("ModifyRequestMaintenances")) && roles.contains("CreateRequests")){
				  return false;
			  }
			  else{
				  return true;
				  }
		} catch (Exception e) {
			// If the roles cannot be read, only a message is logged and the method returns false,
			// so the link stays shown; handleOperation still checks the roles when the operation
			// is called.
			logger.log(Level.INFO, "Error while fetching roles for logged in user.");		}
	  }
	  return false;
    }
    @Override
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
    {
      APIRequest apiRequest = APIContext.getAPIRequest();
      // This rule needs an active API request and its current bean. Without a request, or when the
      // rule does not match, the base decision applies.
      if(apiRequest != null){
          RequestMaintenance pmtBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
          //Inline images belonging to this maintenance's request template may be copied.
          if("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(pmtBean.getTemplateID()))
          {
    	    return true;  
          }  
      }
      return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }

}
