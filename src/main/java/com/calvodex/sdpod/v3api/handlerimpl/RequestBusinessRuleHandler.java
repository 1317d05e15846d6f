/*
 * Adapts the generic workflow rule handler to request business rules, adding checks and side
 * effects around each step the base class runs. Authorization is narrowed for site admins and for
 * the metainfo and allowed-values convenience operations. Meta requests must carry a supported
 * module_type, and list requests must search on a group field. New rules get the next order number
 * within their group. Service request rules are hidden from users without service business rule
 * access, and JSON conversion first tells the request's work order transient object to load
 * "service" UDFs. Deletes also remove the deleted actions' notification templates, and history
 * rows record the rule's module type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleHandler extends WFRuleHandler
{
	public RequestBusinessRuleHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The skip-policy flag or a system user always wins with true, even if the base check failed.
	 * A user with SDSiteAdmin but without HelpdeskConfig is always refused. Otherwise the base
	 * result stands, except that allowed_values, allowed_values_for_fields and metainfo calls are
	 * refused when the role check on IncidentBusinessRuleConfig and ServiceRequestConfig fails.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// The base check runs before every early return, so its effects and exceptions happen on
		// all paths, but its result is used only in the final branch.
		Boolean isAuthorized =super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			return true;
		}
		else if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")))
		{
			return false;
		}
		else
		{
			ArrayList defaultConvenienceOp = new ArrayList();
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
			if(isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig", "ServiceRequestConfig"}, apiRequest.userId, false))
			{
				return false;
			}
			return isAuthorized;
		}
	}

	/**
	 * Returns null unless meta details exist with a non-empty, supported module type and forMeta
	 * is criteria, field_update or custom_function. Only custom_function defers to the base class.
	 */
	@Override
	public org.json.JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception 
	{
		JSONObject metaInfoInput = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if(metaDetails!=null)
		{
			String moduleType = metaDetails.getModuleType();
			if(moduleType != null && !moduleType.equals(""))
			{
				if(RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(moduleType))
				{
					// Keeps the text before the first underscore: a module type of service_request
					// becomes service, so criteria meta is requested as "service_" + entity name +
					// ".criteria".
					moduleType = moduleType.split("_")[0];
					if("criteria".equals(forMeta) || "field_update".equals(forMeta))
					{
						metaInfoInput = new JSONObject();
						metaInfoInput.put("for", moduleType + "_" + entity.getName() + "." + forMeta);
					}
					else if("custom_function".equals(forMeta))
					{
						metaInfoInput = super.getInputDataForEntityMeta(apiRequest, field, forMeta, type);
					}
				}
			}
		}
		return metaInfoInput;
	}

	/**
	 * module_type is an input that selects the metainfo (getMetaInfoFor demands it), so it is left
	 * out of the field list itself.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) 
	{
		if("module_type".equals(field.getName()))
		{
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception 
	{
		// The checks run left to right, so missing input or input JSON yields error 4001 instead
		// of a null dereference. An unsupported module_type gets the same error.
		if(apiRequest.inputData==null || apiRequest.inputData.getInputJSON()==null || !apiRequest.inputData.getInputJSON().has("module_type") || !RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(apiRequest.inputData.getInputJSON().optString("module_type")))
		{
			throw new SDPAPIException(4001, "module_type");
		}
		return super.getMetaInfoFor(apiRequest);
	}
	
	/**
	 * Listing rules without a group filter is refused. A criterion passes when its field name
	 * merely contains "group", so "group" and "rule_group" both qualify. An empty array fails with
	 * the "group" error.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		if(apiRequest.inputData.getListInfo().getSearchRule()==null)
		{
			throw new SDPAPIException(4012, "search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		Boolean isGroupPresent = false;
		if(searchObj instanceof JSONArray)
		{
			for(int i=0; i < ((JSONArray) searchObj).length(); i++)
			{
				JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				if(fieldName != null && fieldName.contains("group"))
				{
					isGroupPresent = true;
					break;
				}
			}
			if(!isGroupPresent)
			{
				throw new SDPAPIException(4012, "group");
			}
		}
		else
		{
			String fieldName = ((JSONObject)searchObj).optString("field");
			if(fieldName != null && fieldName.contains("group"))
			{
			}
			else
			{
				throw new SDPAPIException(4012, "group");
			}
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}	


	/**
	 * Returns null for a null bean. Sub-rules take their order from the request's rule transient
	 * object. Other rules get the highest order in their group plus one, so a group whose largest
	 * order is 4 yields 5.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception
	{
		Long orderId = null;
        if(inputBean != null)
        {
        	if(inputBean.isSubRule()){
        		WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
        		return wfRuleTransientObject.getSubRuleOrderID();
        	}

        	Long groupId = null;
            // A missing or JSON-null rule_group leaves groupId null, and that null is the value
            // the group criterion compares against.
            if(inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup()))
            {
        		groupId = inputBean.getRuleGroup().getLong("id");
            }

            Field orderField = EntityFields.getFieldByName(entity, "order");
            Field groupField = EntityFields.getFieldByName(entity, "group");

    		SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
    		sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
    		Criteria groupCriteria = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
    		sqi.setCriteria(groupCriteria);
    		CVTableModelImpl sqlImpl = SelectQueryUtil.getInstance().getTableModel(sqi);
    		// MAX over no matching rows gives null in cell (0,0), so the first rule of a group
    		// starts at 1.
    		if(sqlImpl.getValueAt(0, 0) != null)
    		{
                orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString())+1;
    		}
            else
            {
                orderId = new Long(1);
            }
        }
        return orderId;
	}

	/**
	 * Runs only when system logging is enabled for the entity. Failures are printed and swallowed,
	 * so a logging error never fails the rule operation.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff)
	{
	    if (entity.isSysLogEnabled())
	    {
			try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Business Rule");
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	@Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		
		Row wfRuleRow = dobj.getFirstRow("WFRule");
		String moduleType = (String) wfRuleRow.get("MODULE_TYPE");
		// Only service_request rules switch UDF loading to "service". This happens before
		// delegating, so the setting is in place when the base conversion runs.
		if("service_request".equals(moduleType)){
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            woTransObj.setLoadUdfFor("service");
		}
		return super.convertToJSON(apiRequest, dobj);
	}
	
	@Override
	protected JSONArray converToJSONArray( APIRequest apiRequest, SelectQuery query, ListInfo listInfo ) throws Exception 
	{
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Unlike single-rule conversion, the list path sets "service" for every list call,
		// whatever each rule's module type.
		woTransObj.setLoadUdfFor("service");
		return super.converToJSONArray(apiRequest, query,listInfo);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		// The base delete runs first. Template cleanup errors are then printed and swallowed, so
		// they never undo or fail the delete.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		try{
			JSONArray actionsArr = entityJSON.optJSONArray("actions");
			if(actionsArr != null){
				for(int i = 0; i<actionsArr.length(); i++){
					if(actionsArr.getJSONObject(i) != null && !JSONObject.NULL.equals(actionsArr.getJSONObject(i))){
						// The cast relies on the entity JSON holding its actions as WFActionBean
						// instances.
						WFActionBean action = (WFActionBean)actionsArr.getJSONObject(i);

						RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(action);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    @Override
    public void applyEntityScope(SelectQuery query) 
    {
        super.applyEntityScope(query);
        try
        {
			// When the user lacks service business rule access, a module_type criterion against
			// service_request is ANDed onto any existing criteria. Any exception is printed,
			// leaving only the base scope applied.
			if(!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR())
			{
	    		Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
    			if(moduleTypeField != null && query != null)
    			{
    				Criteria crit = new Criteria(Column.getColumn(moduleTypeField.getTableName(),moduleTypeField.getColumnName()),"service_request", 1, false);
        			Criteria oldCriteria = query.getCriteria();
        			if(oldCriteria != null)
        			{
            			query.setCriteria(oldCriteria.and(crit));
        			}
        			else
        			{
        				query.setCriteria(crit);
        			}
    			}
			}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
	

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception 
	{
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		if(operation.equals("delete"))
		{
			// For a delete, the entity object is reloaded from the request's current entity ID,
			// and that reloaded object supplies the module type below.
			Long wfRuleId = APIContext.getAPIRequest().inputData.getCurrentEntityID();
			currentOrChildEntityDO = getEntityDO(wfRuleId);
		}
		// Edit, delete and add all copy WFRule.MODULE_TYPE into the history MODULE column. Other
		// operations keep whatever the base class set.
		if(operation.equals("edit") || operation.equals("delete"))
		{
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFRule", "MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
		if(operation.equals("add"))
		{
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFRule", "MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
	}

}
