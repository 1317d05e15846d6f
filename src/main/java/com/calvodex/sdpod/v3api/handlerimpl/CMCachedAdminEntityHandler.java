/*
 * Applies change-management rules on top of the generic cached admin entity handling, choosing
 * behaviour by the request's or this handler's entity name (change_type, cab, change_closure_rule,
 * change_status, change_stage, change_role, change_role_permissions). Each method overrides a
 * superclass hook and, in most cases, calls the superclass first before adding its own rows,
 * criteria, fields or checks. Edits to closure rules read the old bean from the request's auth
 * info and write related rows into the same DataObject being saved. Adding a change status
 * attaches a notification row built from a cached default template. Listing allowed statuses under
 * a change filters the superclass result by the user's stage permissions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCachedAdminEntityHandler extends CachedEntityHandler
{
	private static Logger logger = Logger.getLogger(CMCachedAdminEntityHandler.class.getName());

	public CMCachedAdminEntityHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON,EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		if(sysLogInfo != null && "change_type".equals(resultJSON.getEntityOrRelationName()))
		{
			sysLogInfo.put("message", resultJSON.toString());
		}
		if("cab".equals(resultJSON.getEntityOrRelationName()) && (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) && sysLogInfo != null && resultJSON.has("members"))
		{
			sysLogInfo.put("message", sysLogInfo.get("message")+","+"members" + ":" + resultJSON.getJSONArray("members"));
		}
		return sysLogInfo;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		if(apiRequest.entity.getName().equals("change_closure_rule"))
		{
			handleClosureRuleCSIConfig(apiRequest,dobj);
		}
	}

	/**
	 * Acts only when the edited rule is for categoryid, subcategoryid or itemid and its mandatory
	 * flag differs between the old bean and the input bean. Making category optional makes
	 * subcategory and item optional. Making item mandatory makes subcategory and category
	 * mandatory. Subcategory mandatory makes category mandatory, and subcategory optional makes
	 * item optional. For example, setting itemid to mandatory writes MANDATORY=true into both the
	 * subcategoryid and categoryid rows. Making category mandatory or item optional changes no
	 * other row.
	 */
	private void handleClosureRuleCSIConfig(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		logger.log(Level.INFO, "Handling Closure Rule for CSI Config");
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		String columnName = newBean.getString("column_name");
		boolean isMandatory = newBean.getBoolean("mandatory");
		boolean wasMandatory = oldBean.getBoolean("mandatory");

		// Keeps the category / subcategory / item mandatory flags consistent with each other
		if(("subcategoryid".equals(columnName) || "itemid".equals(columnName) || "categoryid".equals(columnName)) && isMandatory != wasMandatory)
		{
			// The three rows are taken from a clone of the cached rules, found by COLUMNNAME
			// equality, changed there and handed to dobj with updateBlindly.
			DataObject closureRulesDO = (DataObject)getFromCache().clone();
			Row categoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "categoryid", 0));
			Row subCategoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "subcategoryid", 0));
			Row itemRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "itemid", 0));
			if("categoryid".equals(columnName) && !isMandatory){
				subCategoryRow.set("MANDATORY",false);
				dobj.updateBlindly(subCategoryRow);
				itemRow.set("MANDATORY",false);
				dobj.updateBlindly(itemRow);
			}
			else if("itemid".equals(columnName) && isMandatory){
				subCategoryRow.set("MANDATORY",true);
				dobj.updateBlindly(subCategoryRow);
				categoryRow.set("MANDATORY",true);
				dobj.updateBlindly(categoryRow);
			}
			else if("subcategoryid".equals(columnName)){
				if(isMandatory){
				categoryRow.set("MANDATORY",true);
				dobj.updateBlindly(categoryRow);
				}else{

					itemRow.set("MANDATORY",Boolean.FALSE);
					dobj.updateBlindly(itemRow);	
				
				}
				
			}
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject DO = super.convertToDO(apiRequest);
		if("change_status".equals(apiRequest.getEntityOrRelationshipName()))
		{
			Map defaultNotificationContent = getDefaultStatusNotifTempContent();
			Row notificationRow = new Row("NotificationContent");
			notificationRow.set("NOTIFICATIONTYPE", "Change_Status");
			notificationRow.set("SUBJECT", defaultNotificationContent.get("subject"));
			notificationRow.set("CONTENT", defaultNotificationContent.get("message"));
			notificationRow.set("ISENABLED", Boolean.TRUE);
			notificationRow.set("MODULE", "change");
			DO.addRow(notificationRow);

			Row wfStatusConfig = new Row("changewf_statusconfigurations");
			wfStatusConfig.set("NOTIFICATIONCONTENTID", notificationRow.get("NOTIFICATIONCONTENTID"));
			wfStatusConfig.set("STATUSID", DO.getRow("Change_StatusDefinition").get("WFSTATUSID"));
			wfStatusConfig.set("ISACTIVEINWF", Boolean.TRUE);
			DO.addRow(wfStatusConfig);		
		}
		return DO;
	}

	/**
	 * Checks the cache first under DEFAULT_NOTIFICATION_CONTENT, registered against the
	 * NotificationContent table. On a miss it reads the Change_Status_Default row and stores its
	 * SUBJECT and CONTENT under the keys "subject" and "message" that convertToDO reads. The map
	 * is then wrapped read-only and cached.
	 */
	private ReadOnlyMap<String, String> getDefaultStatusNotifTempContent() throws Exception
	{
		TreeMap<String, String>	map = new TreeMap<String, String>();
		List tableNames = new ArrayList();
		tableNames.add("NotificationContent");
		ReadOnlyMap<String, String> data = (ReadOnlyMap<String, String>) CacheUtil.getFromCache("DEFAULT_NOTIFICATION_CONTENT", tableNames, true);
		if(data == null)
		{
			Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
			"Change_Status_Default",0);
			DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", cri);
			Row row = dataObject.getRow("NotificationContent");
			map.put("subject", row.get("SUBJECT").toString());
			map.put("message", row.get("CONTENT").toString());
			
			data = new ReadOnlyMap<>(map);
			CacheUtil.addToCache("DEFAULT_NOTIFICATION_CONTENT", data, tableNames);
		}
		return data;
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray=super.getFieldsForAllowedValues();
		String entityName=APIContext.getAPIRequest().getEntityOrRelationshipName();
		if ("change_status".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<String>(
					Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			fieldsList.add("prominent");
			fieldsList.add("action_name");
			fieldsList.add("internal_name");
			return fieldsList.toArray(new String[0]);
		} else if ("change_stage".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<String>(
					Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("internal_name");
			fieldsList.add("stage_index");
			return fieldsList.toArray(new String[0]);
		}
		else if ("change_type".equals(entityName)) {
			ArrayList<String> fieldsList = new ArrayList<String>(
					Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("color");
			return fieldsList.toArray(new String[0]);
		} 
		else if("change".equals(entityName) && "change_status".equals(entity.getName()))	{
			ArrayList<String> fieldsList = new ArrayList<String>(
					Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			return fieldsList.toArray(new String[0]);
		}
		return parentAllowedFieldsArray;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if("change_status".equals(apiRequest.entity.getName()) && apiRequest.operation.equals(EntityOperation.DELETE))
		{
			String stageName = eob.getJSONObject("stage").getString("internal_name");
			String statusName = eob.getString("internal_name");
			if(statusName.equals("Requested") && stageName.equals("Submission")){
				return false;
			}
		}
		else if("cab".equals(apiRequest.entity.getName()))
			{	
				if(ServiceDeskUtil.getInstance().getUserId() == null)
				{
					isAuth = isAuth && AccessTheChange.getInstance().isUserAssociatedToChange(Long.valueOf(0L), apiRequest.userId);
				}
				else
				{
					isAuth = isAuth && AccessTheChange.getInstance().toAccessChangeModule();
				}
			}
		return isAuth;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		if (apiRequest.navigationInfo.getParentEntity().getName().equals("change"))
		{
			apiRequest.navigationInfo.setParentBean((EntityBeanObject) ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, true));
		}
		APIResult apiResult;
		if(apiRequest.entity.getName().equals("change_status") && apiRequest.convenienceOperationName.equals("allowed_values") && apiRequest.navigationInfo.getParentId() != null)
		{
			// Fetch a larger page, then keep only the statuses the user may move to, up to the requested row count
			int oldRowCount = 10, newRowcount = 50;
			ListInfo listInfo = apiRequest.inputData.listInfoObj;
			if(listInfo != null){
				oldRowCount = listInfo.getRowCount();
				listInfo.setRowCount(newRowcount);
			}
			else{
				listInfo = new ListInfo();
				listInfo.setRowCount(newRowcount);
				apiRequest.inputData.listInfoObj = listInfo;
			}
			apiResult = super.handleOperation(apiRequest);
			JSONObject responseJson = ((AllowedValues)apiResult.er).getResultJSON(EntityOperation.GET);
			boolean hasMoreRows = false;
			JSONArray statuses = responseJson.getJSONArray("status");
			Long changeId = apiRequest.navigationInfo.getParentId();
			Long userId = apiRequest.userId;
			JSONObject permissionJSON = AccessTheChange.getInstance().getUIPermissionsForAllStages(changeId, userId);
			JSONArray resultArray = new JSONArray();
			boolean allowedForGlobalEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userId, changeId, null);
			int count = 0;
			int curr_ind=0;
			// Scanning stops once oldRowCount permitted statuses are collected or the fetched
			// statuses run out. For example, with a target of 10 and 50 fetched, if the tenth
			// allowed status sits at index 23 the loop ends with curr_ind 24.
			for(; curr_ind < statuses.length() && count != oldRowCount; curr_ind++)
			{
				JSONObject status = statuses.getJSONObject(curr_ind);
				String stageId = status.getJSONObject("stage").getString("id");
				boolean isProminent = status.getBoolean("prominent");
				// permissionJSON is keyed by stage id. A prominent status needs approve rights on
				// its stage. Any other status needs edit rights on its stage, or global edit on
				// the change.
				boolean permission = isProminent ? permissionJSON.getJSONObject(stageId).getBoolean("approve") : ( permissionJSON.getJSONObject(stageId).getBoolean("edit") || allowedForGlobalEdit) ;
				if( permission)
				{
					resultArray.put(status);
					count++;
				}
			}
			// hasMoreRows is true when some fetched statuses were not scanned, as in the index-24
			// example. It is judged only against the page of up to 50 rows fetched.
			if(curr_ind != statuses.length())
			{
				hasMoreRows = true;
			}
			EntityMessages message = new EntityMessages();
			message.setEntityID(changeId);
			// The total is the filtered array's length, and the message carries the change id as
			// its entity id.
			ListResponse response = new ListResponse("status", resultArray, new ListInfo(), message, resultArray.length(), hasMoreRows);
			apiResult = new APIResult(response);
		}
		else
		{
			apiResult = super.handleOperation(apiRequest);
		}
		return apiResult;
	}
	
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(apiRequest != null && apiRequest.getEntityOrRelationshipName().equals("change_closure_rule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			Criteria licenseCrit = new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "assets", 1);
			query.setCriteria(licenseCrit);
		}
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = super.getSearchCriteria(input, sq);
		if("change_role".equals(APIContext.getAPIRequest().getEntityOrRelationshipName())){
				Rule rule = input.getSearchRule();
				if(rule != null){
					for(Expression exp : rule.getExpressions()){
						Operation op = (Operation) exp;
						
						boolean isArray=false;
						if(op.getLeftOperand().toString().equals("xpath")){
							 String rightOp=op.getRightOperand().toString();
							 // Only an operand containing both "[" and "," is treated as a list.
							 if(rightOp.contains("[") && rightOp.contains(",")){
								 rightOp=rightOp.replace("[", "");
								 rightOp=rightOp.replace("]","");
								 isArray = true;
							 }else{
								 rightOp=rightOp+",";
							 }
							 
							 String[] values=rightOp.split(",");
							 Criteria listCri = null;
							 
							 for(String xpathValue:values){
								 // Empty pieces left by splitting are skipped.
								 if(!"".equals(xpathValue)){
									 Column column = null;
									 String value = null;	
									 if(xpathValue.equals("change.cabs")){
										 column = Column.getColumn("ChangeRoles", "NAME");
										 value = "CAB";
									 }else if(xpathValue.equals("change.change_manager")){
										 column = Column.getColumn("ChangeRoles", "NAME");
										 value = "ChangeManager";
									}else if(xpathValue.equals("change.change_owner")){
										 column = Column.getColumn("ChangeRoles", "NAME");
										 value = "ChangeOwner";
									 }else if(xpathValue.equals("change.change_requester")){
										 column = Column.getColumn("ChangeRoles", "NAME");
										 value = "ChangeRequester";
									 }else{
										 column = Column.getColumn("ChangeRoles", "ID");
										 // Any other value gives the role ID found between "=="
										 // and the next ")"; for example, "role(id==5)" gives "5".
										 value = xpathValue.substring((xpathValue.indexOf("==")+2), xpathValue.indexOf(")"));
									 }
										 
									 Criteria cri = new Criteria(column, value, 0);
									 String symbol = op.getSymbol();
									 // "!=" switches the comparator from 0 (equal) to 1 (not
									 // equal). In a list the pieces are then ANDed rather than
									 // ORed.
									 if(symbol.equals("!=")){
										cri = new Criteria(column, value, 1);
									 }
									 if(isArray){
										 // Values from a list are grouped together and the group is
										 // ANDed onto the existing criteria, as is a single value.
										 listCri = listCri == null ? cri : (symbol.equals("!=") ? listCri.and(cri) : listCri.or(cri));
									 }else if(criteria != null){
										 criteria = criteria.and(cri);
									 }else{
										 criteria = cri;
									 }
								 }
							 }
							 if(listCri != null){
								 criteria = criteria != null ? criteria.and(listCri) : listCri;
							 }
						}
					}
				}
		}
		return criteria;
	}
	
	@Override
	protected void handleSortField (ListInfo input, DataObject dobj) throws Exception{
		String sortField = input.getSortField();
		JSONArray sortFields = input.getSortFields();
		if(entity.getName().equals("change_stage") && sortField == null && (sortFields == null || sortFields.length() == 0) && input.getSortJSON() == null)
		{
			input.setSortField("stage_index");
		}
		super.handleSortField(input, dobj);
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
	{
		if (!field.getName().equals("xpath"))
		{
			return super.getCriteriaForField(field, val, comparator);
		}
		return null;
	}
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception
	{
		if(entityObj.getName().equals("change_role_permissions"))	{
			Field field = EntityFields.getFieldByName(entityObj, "id");
			Row newRow = dataObject.getRow(field.getTableName());
			return newRow.get(field.getColumnName()).toString();
		}
		return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
	}
}
