/*
 * Serves API access to request business rule groups, adding module and site rules on top of the
 * inherited workflow-group handling. Listing requires a module_type search entry, and for users
 * without service business-rule access a service_request module-type condition is added by
 * applyEntityScope and getModuleCriteria. A site mapping with a null SITEID appears as a
 * placeholder site with id -1 in JSON and is compared as -1 in diffs. History rows carry the
 * group's module type, and history queries are narrowed by the module named in the input JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupHandler extends WFGroupHandler {

	private static final Logger LOGGER = Logger.getLogger(RequestBusinessRuleGroupHandler.class.getName());

	public RequestBusinessRuleGroupHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns true outright when the policy skips authorization or a system user calls. Site
	 * admins also need HelpdeskConfig. For the allowed-values, allowed-values-for-fields and
	 * metainfo convenience operations, an authorized user must also hold one of the two
	 * business-rule config roles. Any other case returns the superclass result.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized= super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
			return true;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")){
			if (!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
				return false;
			}
		}
		ArrayList defaultConvenienceOp = new ArrayList();
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
		if (isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && (!HdServiceDeskUtil.getInstance().isUserContainsRole(new String[] {"IncidentBusinessRuleConfig","ServiceRequestConfig"}, apiRequest.userId, false))) {
			    return false;
        }

		return isAuthorized;
	}

	/**
	 * Rejects requests whose search criteria are missing, not an array, or lack module_type. It
	 * also rejects service_request, given as value or within values, for users without service
	 * business-rule access, and then delegates to the superclass.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if(apiRequest.inputData.getListInfo().getSearchRule() == null){
			throw new SDPAPIException(4012, "search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		String moduleType = null;
		JSONArray moduleTypes = null;
		Boolean isModuleTypePresent = false;
		// A later module_type entry overwrites what an earlier one set for the same key.
		if (searchObj instanceof JSONArray){
			for (int i = 0; i < ((JSONArray)searchObj).length(); i++){
				JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				if ("module_type".equals(fieldName)){
					isModuleTypePresent = true;					
					// Within one entry, value wins over values, so an entry with both only sets
					// moduleType.
					if(search.has("value")){
						moduleType = search.getString("value");
					}
					else if(search.has("values")){
						moduleTypes = search.getJSONArray("values");
					}
				}
			}
		}
		else{
			throw new SDPAPIException(4001);
		}
		if(!isModuleTypePresent){
			throw new SDPAPIException(4012, "module_type");
		}
		else{
			if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && ("service_request".equals(moduleType) || ServiceDeskUtil.getInstance().isValueContainsInJSONArray(moduleTypes, "service_request"))){
				throw new SDPAPIException(4002, "module_type");
			}
		}

		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	/**
	 * Logs only when the entity has system logging on; failures are printed and swallowed so the
	 * operation itself still completes.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if (this.entity.isSysLogEnabled()){
			try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON, operation, fieldDiff, "Business Rule");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For users without service business-rule access, adds a module-type condition with the value
	 * service_request to the superclass scope; exceptions are printed, not thrown.
	 */
	@Override
    public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
        try {
            if(!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
                Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
                if (moduleTypeField != null && query != null) {
                    Criteria crit = new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), "service_request", 1, false);
                    Criteria oldCriteria = query.getCriteria();
                    if (oldCriteria != null) {
                        // ANDing keeps the superclass scope instead of replacing it.
                        query.setCriteria(oldCriteria.and(crit));
                    } else {
                        query.setCriteria(crit);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

	/**
	 * When a site mapping row has a null SITEID, appends a temporary site with id -1 and the
	 * no-site label from the calling user's locale to the site array, which must already be a
	 * JSONArray for the cast.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject entityBeanObject = super.convertToJSON(apiRequest, dobj);
		if (dobj.containsTable("WFRuleSiteToGroupMapping")){
			// getRow yields one null-SITEID row even if several exist.
			Row row = dobj.getRow("WFRuleSiteToGroupMapping", new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"),null, 0));
			if (row != null){
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				EntityBeanObject jObj = EntityBeanUtil.getTempObject("site", -1L);
				jObj.putOpt("name", bnd.getString("common.site.nosite"));
				((JSONArray)entityBeanObject.get("site")).put(jObj);
			}
		}
		return entityBeanObject;
	}

	/**
	 * Returns null when the user has service business-rule access or module_type has no mapped
	 * table and column, so callers must handle null. If the module column's table differs from
	 * table, a join is added to sq as a side effect before the criteria is built.
	 */
	public Criteria getModuleCriteria(SelectQuery sq, String table) throws Exception
	{
		Criteria crit = null;
		if(!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
			Field moduleType = EntityFields.getFieldByName(entity, "module_type");
			if (moduleType != null && moduleType.getTableName() != null && moduleType.getColumnName() != null) {
				if (!moduleType.getTableName().equals(table)){
					ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, moduleType.getTableName());
					QueryConstructor.addJoin(sq, table, fkDefn, true);
				}
				crit = new Criteria(Column.getColumn(moduleType.getTableName(), moduleType.getColumnName()), "service_request", 1);
			}
		}
		return crit;
	}

	/**
	 * For add, edit and delete, copies WFGroup.MODULE_TYPE into MODULE after the superclass fills
	 * the row; other operations leave MODULE as the superclass set it.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		if (operation.equals("delete")){
			// The module type is then read from a fresh load of the current entity ID rather than
			// the passed object.
			currentOrChildEntityDO =getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}
		if (operation.equals("edit") || operation.equals("delete")) {
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFGroup","MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
		if (operation.equals("add")){
			Object moduleType = currentOrChildEntityDO.getFirstValue("WFGroup","MODULE_TYPE");
			historyRow.set("MODULE", moduleType);
		}
	}

	/**
	 * For site changes both values are blanked, so history records that a change happened without
	 * its values.
	 */
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
		if (modifiedHistDiff != null && modifiedHistDiff.optJSONObject("field") != null){
			if ("site".equals(modifiedHistDiff.getJSONObject("field").optString("name"))){
				modifiedHistDiff.put("previous_value", JSONObject.NULL);
				modifiedHistDiff.put("current_value", JSONObject.NULL);
			}
		}
		return modifiedHistDiff;
	}

	/**
	 * Uses clones so the callers' objects keep their null SITEID. In each clone a null-SITEID
	 * mapping row becomes -1 and is written back, matching the placeholder in convertToJSON. If
	 * either object is null, both pass through unchanged.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
	{
		if (olddo != null && newdo!=null)
		{
			DataObject oldDOClone = (DataObject) olddo.clone();
			DataObject newDOClone = (DataObject) newdo.clone();
			for(DataObject clonedDO : new DataObject[]{oldDOClone, newDOClone}) {
				// The stream is lazy: peek runs only on the row findFirst takes, so with two
				// null-SITEID rows only the first becomes -1.
				Optional<Row> defaultSiteRow = clonedDO.getRowsAsStream("WFRuleSiteToGroupMapping")
						.filter(row -> row.getLong("SITEID") == null)
						.peek(row -> row.set("SITEID", -1L))
						.findFirst();
				if(defaultSiteRow.isPresent()) {
					clonedDO.updateRow(defaultSiteRow.get());
				}
			}
			return super.getDiff(oldDOClone, newDOClone);
		}
		return super.getDiff(olddo, newdo);
	}

	/**
	 * Site values are returned as stored rather than looked up by the superclass.
	 */
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if ("site".equals(field.getName())){
			return value;
		}
		return super.getNameForReferEntity(value, field);
	}

	/**
	 * Adds a condition on AdminAuditHistory.MODULE, the column fillHistoryRow fills, built from
	 * the input module; getString throws if module is absent.
	 */
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		String module = inputData.getString("module");
		Criteria moduleCrit =null;
		moduleCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), module , 0);
		return SDPAPIUtil.mergeCriteria(crit, moduleCrit);
	}

	/**
	 * The module value is used only for incident_request or service_request; any other module
	 * leaves the condition value null.
	 */
	protected Criteria getCriteriaForHistoryRecords() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String moduleName = null;
		String module = apiRequest.inputData.getInputJSON().getString("module");
		if(module.equals("incident_request") || module.equals("service_request"))
		{
			moduleName = module;
		}
		Criteria crit =null;
		crit = new Criteria(Column.getColumn("WFGroup", "MODULE_TYPE"), moduleName, 0);
		return crit;
	}


	/**
	 * Hides site from metainfo for this entity when no group of the input module_type has a site
	 * mapping; otherwise the superclass decides.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		if ("site".equals(field.getName()) && inputData.getEntity() != null && "request_business_rule_group".equals(inputData.getEntity().getName()) && inputData.getInputJSON() != null) {
			String moduleType = inputData.getInputJSON().optString("module_type");
			if(moduleType != null && !isSiteAssociationPresent(moduleType)) {
				return false;
			}
		}
		return  super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * Queries WFGroup joined to WFRuleSiteToGroupMapping on ID to GROUPID for the module type and
	 * reports whether any group row came back; any exception is logged and yields false.
	 */
	protected boolean isSiteAssociationPresent(String moduleType) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFGroup"));
			// One row is enough to tell whether any association exists.
			query.setRange(new Range(0, 1));
			query.addSelectColumn(Column.getColumn("WFGroup", "ID"));
			query.addSelectColumn(Column.getColumn("WFGroup", "MODULE_TYPE"));
			query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
			query.addJoin(new Join("WFGroup", "WFRuleSiteToGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("WFGroup", "MODULE_TYPE"),moduleType, 0));
			DataObject groupToSiteDO = DataAccessUtil.getInstance().get(query);
			return groupToSiteDO.containsTable("WFGroup");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching ruleGroup-Site association data for moduleType : {0}", new Object[]{moduleType});
			e.printStackTrace();
		}
		return false;
	}
}
