/*
 * Serves admin API operations for bot workflows, actions and buttons, and reshapes their
 * audit-history records for display. handleOperation picks a branch by operation name, calls the
 * bot utility classes and wraps each result or localized message in an APIResult; unknown
 * operations go to the superclass. Enabling, disabling or deleting an action or button is refused
 * while it is still in use, and accepted changes are written to the admin audit history. On read,
 * transformHistoryJson sets the isZiaBotDetailEntity flag, which isHistoryToBeCapturedForDelete
 * then reads, so that flag is shared state set per history record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotWorkflowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotHandler extends AdminEntityHandler {

	public ZiaBotHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Set by transformHistoryJson for each history record whose entity is zia_bot_detail and read
	 * by isHistoryToBeCapturedForDelete; it is instance state, so it holds whatever record was
	 * transformed last.
	 */
	private boolean isZiaBotDetailEntity = false;

	private static Logger logger = Logger.getLogger(ZiaBotHandler.class.getName());

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		EntityMessages em = new EntityMessages();
		String operationName = apiRequest.convenienceOperationName;
		String convenienceOperationParam = apiRequest.convenienceOperationParam;
		Long id = apiRequest.entityId;
		String entityName = apiRequest.entity.getName();
		try {
			if (operationName.equalsIgnoreCase("get_workflow")) // No I18N
			{
				// Collapsed is the default: only the exact param "expand" gives isCollapsed false,
				// and any other value, including null, gives true.
				boolean isCollapsed = true;
				if("expand".equals(convenienceOperationParam))
				{
					isCollapsed = false;
				}
				JSONObject workflow_response = ZiaBotWorkflowUtil.getWorkFlowJSON(isCollapsed);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow"); //No I18N
				er.addMessages(em);
				er.setData(workflow_response);
				result = new APIResult(er);
				return result;
			
			}
			else if (operationName.equalsIgnoreCase("get_action_workflow")) // No I18N
			{
				// Only the presence of the key matters, not its value.
				boolean isActionsListRequired = apiRequest.inputData.getParams().containsKey("isActionsListRequired");
				JSONObject workflow_response = ZiaBotWorkflowUtil.getActionFlowJSON(convenienceOperationParam,isActionsListRequired);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow"); //No I18N
				er.addMessages(em);
				er.setData(workflow_response);
				result = new APIResult(er);
				return result;
			
			}
			else if (operationName.equalsIgnoreCase("get_button_workflow")) // No I18N
			{
				boolean isButtonsListRequired = apiRequest.inputData.getParams().containsKey("isButtonsListRequired");
				JSONObject workflow_response = ZiaBotWorkflowUtil.getButtonFlowJSON(convenienceOperationParam,isButtonsListRequired);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow"); //No I18N
				er.addMessages(em);
				er.setData(workflow_response);
				result = new APIResult(er);
				return result;
			
			}
			else if (operationName.equalsIgnoreCase("save_workflow")) // No I18N
			{
				JSONObject workflowObj = apiRequest.inputData.getInputJSON().getJSONObject("workflow");
				JSONObject response = ZiaBotWorkflowUtil.saveWorkflow(workflowObj);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow"); //No I18N
				er.addMessages(em);
				// getString throws if the util response has no status, and that exception reaches
				// the outer catch. Any status other than "success" gives the failure message.
				if(response.getString("status").equals("success"))
				{
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.workflow.updated.successfully");
				}
				else {
					em.addLocalizedMesasge(MessageType.FAILED, "common.workflow.save.failure");
				}
				result = new APIResult(er);
				return result;
			
			}
			else if (operationName.equalsIgnoreCase("get_action_button")) // No I18N
			{
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				JSONObject response = ZiaBotWorkflowUtil.getButtonForAction(inputData);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow_button"); //No I18N
				// A null lookup leaves the response without data, so the caller gets messages
				// only.
				if(response != null) {
					er.setData(response);
				}
				er.addMessages(em);
				result = new APIResult(er);
				return result;
			
			} else if (operationName.equals("modify") && (entityName.equals("zia_bot_action") || entityName.equals("zia_bot_button"))) {
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				// The cast fails unless is_enabled is a JSON boolean.
				Boolean value = (Boolean) inputData.getJSONObject(entityName).get("is_enabled");
				boolean isValid = true;
				String usingButtonName = null;
				// Only disabling is checked for use; enabling is always allowed. The in-use lookup
				// returns null when nothing uses the item, an empty string for the start-node
				// case, or else the name of the using button.
				if(!value) {
					usingButtonName = entityName.equals("zia_bot_action") ? ZiaBotUtil.isActionInUse(id.longValue()):ZiaBotUtil.isButtonInUse(id.longValue());
					if(usingButtonName != null) {
						isValid = false;
					}
				}
				if(!isValid) {
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
					String message = entityName.equals("zia_bot_action") ? "zia.bot.action.disable.msg" : "zia.bot.button.disable.msg";
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());					
					// usingButtonName is non-null here, because isValid is false only when the
					// lookup returned a value.
					if(usingButtonName.isEmpty()) {
						//Start node case
						message = bnd.getString("zia.bot.button.disable.startnode.msg");
					}else {
						// The button name is HTML-encoded before it is put into the localized
						// message.
						message = bnd.getString(message, new String[]{XSSEncoder.getInstance().encodeHTML(usingButtonName)});
					}					
					em.addLocalizedMesasge(MessageType.FAILED, message);
					er.addMessages(em);
					return new APIResult(er);
				}
				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("entityId", id.toString());
				paramMap.put("module", entityName);
				paramMap.put("operation", "edit");
				String message = (boolean) value ? "ads.admin.logon_settings.tfa_settings.bvc_enabled_successfully" : "ads.admin.logon_settings.tfa_settings.bvc_disabled_successfully";
				if(entityName.equals("zia_bot_action")) {
					ZiaBotUtil.updateOrDeleteAction(id,"update",value);
				}else {
					ZiaBotUtil.updateOrDeleteButton(id,"update",value);
				}
				
				// The previous value is taken as the negation of the new one, so setting
				// is_enabled true records false to true.
				fieldDiffArrayList.add(new FieldDiff("is_enabled",Boolean.valueOf(!value.booleanValue()),value));
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
				em.addLocalizedMesasge(MessageType.SUCCESS, message);
				er.addMessages(em);
				return new APIResult(er);
			} else if(operationName.equals("remove") && (entityName.equals("zia_bot_action") || entityName.equals("zia_bot_button"))) {
				// The id comes from the first of the request's entity IDs and replaces
				// apiRequest.entityId.
				id = apiRequest.inputData.getEntityIDs()[0];
				boolean isValid = true;
				// Unlike modify, the in-use check always runs before a delete, and it runs before
				// the default check, so a default item that is in use gets the in-use message.
				String usingButtonName = entityName.equals("zia_bot_action") ? ZiaBotUtil.isActionInUse(id.longValue()):ZiaBotUtil.isButtonInUse(id.longValue());
				if(usingButtonName != null) {
					isValid = false;
				}
				if(!isValid) {
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
					String message = entityName.equals("zia_bot_action") ? "zia.bot.action.delete.msg" : "zia.bot.button.delete.msg";
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());					
					if(usingButtonName.isEmpty()) {
						//Start node case
						message = bnd.getString("zia.bot.button.delete.startnode.msg");
					}else {
						message = bnd.getString(message, new String[] {XSSEncoder.getInstance().encodeHTML(usingButtonName)});
					}					
					
					em.addLocalizedMesasge(MessageType.FAILED, message);
					er.addMessages(em);
					return new APIResult(er);
				}
				// previousValue stays empty for default items, which are never deleted.
				String previousValue = "";
				boolean isDefault;
				JSONObject actionDetails;
				if(entityName.equals("zia_bot_action")) {
					// getActionDetails must return isDefault and, for non-default items, name;
					// getBoolean and getString throw if they are missing.
					actionDetails = ZiaBotUtil.getActionDetails(id);
					isDefault = actionDetails.getBoolean("isDefault");
					if(!isDefault) {
						previousValue = actionDetails.getString("name");
						ZiaBotUtil.updateOrDeleteAction(id,"delete", false);
					}
				}else {
					JSONObject buttonDetails = ZiaBotUtil.getButtonDetails(id);
					isDefault = buttonDetails.getBoolean("isDefault");
					if(!isDefault) {
						previousValue = buttonDetails.getString("name");
						ZiaBotUtil.updateOrDeleteButton(id,"delete", false);
					}
				}
				EntityOrRelationshipResponse er;
				// A default item is left in place and the caller gets a FAILED not-supported
				// message with no audit entry.
				if(!isDefault) {
					ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
					HashMap<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("entityId", id.toString());
					paramMap.put("module", entityName);
					paramMap.put("operation", "delete");
					paramMap.put("previousValue", previousValue);
					// The audit diff records the entity name with "deleted" as its previous value
					// and no current value; the deleted name goes in paramMap as previousValue.
					fieldDiffArrayList.add(new FieldDiff(entityName, "deleted", null));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
					er = new EntityOrRelationshipResponse(entityName);
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.deletedsuccessfully");
					er.addMessages(em);
				}else {
					er = new EntityOrRelationshipResponse(entityName);
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.operation.notsupported");
					er.addMessages(em);
				}
				return new APIResult(er);
			}
			else if (operationName.equals("getallactions")) {
				JSONObject ziaActionsJSON = ZiaBotUtil.getZiaActionsJSON(apiRequest.userId);
				// The response name comes from the request, unlike the other branches, which use a
				// fixed or entity name.
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
				er.addMessages(em);
				er.setData(ziaActionsJSON);
				result = new APIResult(er);
				return result;
			
			}
			else if (operationName.equals("load_bot")) {
				// A load failure is caught here and turned into a FAILED message, so this branch
				// returns a normal result instead of throwing.
				try {
					ZiaBotUtil.loadZiaBot(MDHThreadLocal.getHelpdesk());
					em.addLocalizedMesasge(MessageType.SUCCESS, "Zia Bot Loaded successfully");
				} catch (Exception e) {
					e.printStackTrace();
					em.addLocalizedMesasge(MessageType.FAILED, "Failed to load zia bot");
				}
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
				er.addMessages(em);
				return new APIResult(er);
			}
			else {
				return super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		
		// The field name is read before the superclass call, which may replace the field with an
		// object.
		String fieldName = histDiff.getString("field");
		try {
			histDiff = super.transformHistoryDiffJson(histDiff);
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONObject jobj = new JSONObject().put("name", fieldName).put("display_name", String.valueOf(bnd.getString("common.status")));
			// The boolean string is turned into a localized status. For example, current_value
			// "false" gives field {name, display_name = status label}, an empty previous_value and
			// the localized "disabled" text.
			if(histDiff.get("current_value").equals("false")) {
				histDiff.put("field",jobj);
				histDiff.put("previous_value","");
				histDiff.put("current_value",bnd.getString("common.disabled"));
			}else if(histDiff.get("current_value").equals("true")){
				histDiff.put("field",jobj);
				histDiff.put("previous_value","");
				histDiff.put("current_value",bnd.getString("common.enabled"));
			}
			
			// For properties, each side is a JSON string whose other.scope is shown. For example,
			// previous_value {"other":{"scope":"s"}} becomes "s". A missing scope on the previous
			// side gives "", but on the current side it throws.
			if(fieldName.equals("properties")) {
				jobj.put("display_name", bnd.getString("mdm.user_type"));
				histDiff.put("field",jobj);
				String previousValue = histDiff.optString("previous_value");
				if(!previousValue.isEmpty()) {
					JSONObject other;
					other = new JSONObject(previousValue).getJSONObject("other");
					String scope = "";
					if(other.has("scope")) {
						scope = other.getString("scope");
					}
					histDiff.put("previous_value",scope);
				}
				String currentValue  = histDiff.optString("current_value");
				if(!currentValue.isEmpty()) {
					String scope = new JSONObject(currentValue).getJSONObject("other").getString("scope");
					histDiff.put("current_value",scope);
				}
			}
		} catch (Exception e) {
			//to avoid failing to store any audit history
			logger.severe("Exception While Transform HistoryDiffJSON : " + histDiff);
			// Errors are logged and swallowed. The returned diff may be partly changed, or the
			// original object if the superclass call failed.
			e.printStackTrace();
		}
		return histDiff;
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The diff array is read before the superclass call changes historyJson.
		JSONArray diff = historyJson.optJSONArray("diff");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// The flag is set before the superclass call, so it reflects this record during and after
		// that call.
		if (historyJson.getString("entity").equalsIgnoreCase("zia_bot_detail")) {
			isZiaBotDetailEntity = true;
		} else {
			isZiaBotDetailEntity = false;
		}
		super.transformHistoryJson(historyJson, historyRowData);
		String historyOperation = historyJson.getString("operation");
		String entityName = entity.getName();
		// This test uses the handler's entity, while the flag above uses the entity named in the
		// history record.
		if (entityName.equalsIgnoreCase("zia_bot_workflow")) {
			if (historyOperation.equals("add") || historyOperation.equals("delete")) {
				JSONArray historyDiffs = new JSONArray();
				// For workflow add and delete, the first diff's current_value holds a JSON array
				// string of single-key objects. Each object becomes its own diff row with a blank
				// previous value.
				JSONArray historyDiffArray = new JSONArray(diff.getJSONObject(0).getString("current_value"));
				for (Object historyDiffObj : historyDiffArray) {
					JSONObject historyDiff = (JSONObject) historyDiffObj;
					String key = historyDiff.keys().next();
					JSONObject history = new JSONObject();
					JSONObject field = new JSONObject();
					field.put("name", key);
					// The key must name a field of this handler's entity, or getFieldByName's
					// result cannot supply a display value.
					field.put("display_name", entity.getFieldByName(key).getDisplayValue());
					history.put("field", field);
					history.put("previous_value", "");
					Object fieldValue = historyDiff.get(key);
					if (fieldValue != null) {
						// An empty string is shown as "-". JSONObject.get never returns null, so
						// every row gets a current value.
						history.put("current_value", fieldValue.equals("") ? "-" : fieldValue);
					}
					historyDiffs.put(history);
				}

				historyJson.put("diff", historyDiffs);
			}
		}else if(isZiaBotDetailEntity){
			// For bot-detail records, only the first diff's field label is replaced, with the
			// localized bot label.
			diff.getJSONObject(0).getJSONObject("field").put("display_name", bnd.getString("zia.bot.label"));//no i18n
			return historyJson.put("diff",diff);
		} 
		return historyJson;
	}
	
	/**
	 * Appends a sort on the history diff ID column after any sort columns the caller already
	 * added, and returns the same list it was given.
	 */
	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) {
		sortColumns.add(new SortColumn("AdminAuditHistoryDiff", "HISTORYDIFFID", true)); // No I18N
		return sortColumns;
	}
	
	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		// Delete history is skipped when the last transformed record was for zia_bot_detail, so
		// the result depends on transformHistoryJson having run first.
		if (isZiaBotDetailEntity) {
			return false;
		}
		return super.isHistoryToBeCapturedForDelete();
	}
}
