/*
 * Validates workflow action beans for the v3 API by checking action type, payload and per-type
 * configuration, and throws SDPAPIException on the first problem found. validate checks that the
 * declared type's payload key is present and that no other payload key is, then runs the inherited
 * validation, then runs the checks for that type. preProcess checks the statement type on ADD and
 * copies the task template name into the task payload. Field update entries go through
 * validateFieldUpdateConfig, validateFields and doGeneralFieldValidation, which uses
 * doConstraintsCheck and doFieldAllowedValidation; change and release modules then get category
 * and site/group/technician combination checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.CSIValidatorForWorkflow;
import com.calvodex.sdpod.v3api.utils.ChangeUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.SGTValidator;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowActionValidator extends DefaultEntityValidator
{
	/**
	 * Shared logger used where failures from cloning, CSI validation or SGT validation are
	 * recorded instead of thrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(WorkflowActionValidator.class.getName());
	/**
	 * Payload keys of which an action may carry only the one matching its declared type; validate
	 * checks each of them against the bean.
	 */
	private static final String[] ACTIONS = {"field_update","notification","task","webhook","abort","custom_function","invokeurl"};
	
	public WorkflowActionValidator(Entity entity)
	{
		super(entity);
	}

	
	/**
	 * Returns the inherited result, except that field update actions return the result of
	 * validateFieldUpdateConfig. Every type-specific problem is thrown rather than returned as
	 * false.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
	
		// Maps a lower-cased type name to its payload key, for example "FieldUpdate" to
		// "fieldupdate" to "field_update". The map is rebuilt on each call.
		HashMap<String, String> FIELDTYPELOWERCASE_ENTITYNAME = new HashMap<String, String>()
		{
			{
				put("fieldupdate", "field_update");
				put("notification", "notification");
				put("task", "task");
				put("webhook", "webhook");
				put("customfunction", "custom_function");
				put("abort", "abort");
				put("invokeurl", "invokeurl");
			}
		};
		
		// The type object must exist before its name can be read on the next lines.
		if(currentBean.optJSONObject("type") == null){
			throw new SDPAPIException(4012,"type"); //No I18N
		}

		// Lower-casing lets "Webhook", "WEBHOOK" and "webhook" resolve to the same payload key.
		String typeField = currentBean.getEntityBeanObject("type").getString("name").toLowerCase();
		String typeDetail = FIELDTYPELOWERCASE_ENTITYNAME.get(typeField);
		
		// The payload for the declared type is required; for example, type "FieldUpdate" with no
		// "field_update" key throws 4012 naming "field_update".
		if(!currentBean.has(typeDetail)) {
			throw new SDPAPIException(4012,typeDetail); //No I18N
		}
		
		// Rejects any payload that belongs to another type; for example, type "Task" that also
		// carries a "webhook" key throws 4001 naming "webhook".
		for(String action : ACTIONS) {
			if(currentBean.has(action) && !FIELDTYPELOWERCASE_ENTITYNAME.get(typeField).equals(action))
			{
			throw new SDPAPIException(4001,action); //No I18N
			} 
		}
		
		
		boolean ret = true;
		
		try
		{
			ret = super.validate(diff, currentBean, apiRequest);
		}
		catch (SDPAPIException ex)
		{
			// Only one failure of the inherited validation is tolerated: error 4008 on ADD of a
			// custom function whose is_from_dre_gallery_install flag is true. The flag is then
			// removed from the bean and ret keeps its initial true; every other exception is
			// rethrown.
			if (ex.getErrorCode() == 4008 && apiRequest.operation == EntityOperation.ADD && typeField.equals("customfunction") && currentBean.has("is_from_dre_gallery_install") && currentBean.getBoolean("is_from_dre_gallery_install"))
			{
				currentBean.remove("is_from_dre_gallery_install");
			}
			else
			{
				throw ex;
			}
		}
		
		if (ret)
		{
			// The type string is compared ignoring case for Abort, Notification, Webhook and
			// FieldUpdate, but exactly for CustomFunction and Task.
			String actionType = ((WorkflowActionBean) currentBean).getActionType();

			//Name uniqueness is not checked for abort and custom function actions.
			if(!actionType.equalsIgnoreCase("Abort") && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && !actionType.equals("CustomFunction")){
				// On a name clash this throws 4008 from validateActionName. That happens after the
				// inherited validation, so the gallery-install tolerance above does not cover it.
				validateActionName(apiRequest.operation, (WorkflowActionBean) currentBean);
			}
			
			// Runs only when isUserGivenField reports the notification field, so a request that
			// leaves the notification untouched skips these checks.
			if (actionType.equalsIgnoreCase("Notification") && currentBean.isUserGivenField("notification"))
			{
				JSONObject notification = currentBean.getJSONObject("notification");
				// The notify_to xpaths are checked against the module the action belongs to.
				XPathEvaluator.validateXpaths(notification.optJSONObject("notify_to"), ((WorkflowActionBean) currentBean).getModuleName());	// No I18N
				// A subject is required unless the mode is sms. A missing key and an empty string
				// both fail, so mode "email" with subject "" throws 4012.
				if (!notification.optString("mode").equalsIgnoreCase("sms") && (!notification.has("subject") || notification.optString("subject").length() == 0))	// No I18N
				{
					throw new SDPAPIException(4012,"subject");	// No I18N
				}
			}

			

			if(actionType.equalsIgnoreCase("Webhook"))
			{
				// The url and method are enforced as mandatory only on ADD; on UPDATE their
				// absence passes.
				JSONObject validityJson = validateWebhookData(apiRequest.operation == EntityOperation.ADD, (WorkflowActionBean) currentBean);
				boolean isValid = validityJson.getBoolean("isValid");
				boolean isUrlValid = validityJson.getBoolean("isUrlValid");
				
				// An unreachable or failing URL does not abort the request. When the transient
				// value handle_bool_operation is set, an info message 2424 is added; otherwise ADD
				// and UPDATE get warning 2424 on "url". validateWebhookData has already set
				// is_active to false in that case.
				if(!isUrlValid) {
					if(apiRequest.getTransientValue("handle_bool_operation") != null) {
						EntityMessages message = new EntityMessages();
						message.addMessageObject(MessageType.INFO, 2424, (JSONObject) null);
						apiRequest.er.addMessages(message);
					}
					else if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
						EntityMessages message = new EntityMessages();
						List<String> fields = new ArrayList<>();
						fields.add("url");									// No I18N
						message.addWarning(2424, fields);
						apiRequest.er.addMessages(message);
					}
				}
				// Structural webhook problems abort with the message that validateWebhookData
				// chose.
				if(!isValid) {
					throw new SDPAPIException("Invalid input : " + validityJson.optString("errMsg"), 4001, null, true);	// No I18N
				}
			}
			// Returns straight away with the field update result, so the custom function and task
			// checks below are not reached for this type.
			if ("FieldUpdate".equalsIgnoreCase(actionType) && currentBean.isUserGivenField("field_update"))
			{
				return validateFieldUpdateConfig(diff, (WorkflowActionBean) currentBean);
			}
			// The custom function's name follows the action name. When it is absent it is copied
			// from the action, and when it is given it must match exactly, otherwise 4001 is
			// thrown on "name".
			if (actionType.equals("CustomFunction")){
				String wfName = currentBean.optString("name");
				JSONObject cfObj = currentBean.optJSONObject("custom_function");
				if(cfObj.opt("name") == null){	// No I18N
					cfObj.put("name", wfName);	// No I18N
				}else{
					String cfName = cfObj.getString("name");	// No I18N
					if(!cfName.equals(wfName)){
						throw new SDPAPIException(4001,"name");	// No I18N
					}
				}
			}
			// Tasks of change workflows must name a change stage; if there is no task object at
			// all, nothing is checked here.
			if (actionType.equals("Task") && ((WorkflowActionBean) currentBean).getModuleName().equals("change"))
			{
				if(currentBean.optJSONObject("task") != null && currentBean.optJSONObject("task").opt("change_stage") == null)
				{
					throw new SDPAPIException("Mandatory field : change_stage", 4001, null, true);	// No I18N
				}
			} 
		}
		// Reaching this line with false means the inherited validation returned false.
		return ret;
	}
	
	/**
	 * Reads the operation from the API request held by APIContext rather than from a parameter.
	 */
	@Override
	public void preProcess(Map<String,FieldDiff> diff,EntityBeanObject currentBean) throws Exception {
	
		EntityOperation operation = APIContext.getAPIRequest().operation;
		if(operation == EntityOperation.ADD)
		{
			Entity entity = Entity.getByName(currentBean.getEntityOrRelationName());
			// Finds the field on the bean's entity that points to the statement_type entity; its
			// value is the type JSON checked on the next line.
			Field typeField = EntityFields.getRelationshipField(entity, Entity.getByName("statement_type"));
			checkStatementTypeValue((JSONObject)currentBean.get(typeField));
		}
		String actionType = ((WorkflowActionBean) currentBean).getActionType();
		if (actionType.equals("Task"))
		{
			// The nested task bean is fetched first so the template name can be written into it on
			// ADD and UPDATE; this overwrites any name the caller gave.
			EntityBeanObject taskTempEbo = currentBean.getEntityBeanObject("task");
			if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE)
			{
				String templateName = ((WorkflowActionBean) currentBean).getTaskTemplateName();
				
				taskTempEbo.put("name", templateName);	// No I18N
			}
		}
		
	}
	
	/**
	 * Turns a failed uniqueness check into error 4008 on "name", with the action type as the
	 * message argument.
	 */
	private void validateActionName(EntityOperation operation ,WorkflowActionBean currentBean) throws SDPAPIException {
		if (!isValidActionName(operation ,currentBean))
		{
			throw new SDPAPIException("sdp.admin.action.library.namealreadyexist", new Object[] { currentBean.getActionType()},4008, "name");//No I18N
		}
	}
	
	/**
	 * Searches for an existing action with the same name, module, type and site, and returns false
	 * if one is found. Any exception during the lookup is logged and also returns false, so a
	 * failed search is reported as a duplicate name by validateActionName.
	 */
	private boolean isValidActionName(EntityOperation operation,WorkflowActionBean currentBean){
		String actiontype = currentBean.getActionType();
		try{

			String actionName = currentBean.getString("name");
			Long moduleId = ((EntityBeanObject) currentBean.get("module")).getId();
			Long typeId = WorkflowActionUtil.getActionTypeIdByName(actiontype);
			// siteId stays null when the site key is missing or JSON null, and that null is still
			// added to the criteria.
			Long siteId = null;
			if (currentBean.has("site") && !currentBean.isNull("site"))
			{
				siteId = currentBean.getEntityBeanObject("site").getId();
			}
			
			// " AND ".trim() yields "AND", the joiner passed to RuleParser.combine for each
			// criterion.
			JSONObject searchRule = RuleParser.getCriteriaObject("name", new String[] {actionName}, 0);
			searchRule = RuleParser.combine(searchRule, RuleParser.getCriteriaObject("module", moduleId, 0), " AND ".trim());	// No I18N
			searchRule = RuleParser.combine(searchRule, RuleParser.getCriteriaObject("type", typeId, 0), " AND ".trim());	// No I18N
			searchRule = RuleParser.combine(searchRule, RuleParser.getCriteriaObject("site", siteId, 0), " AND ".trim());	// No I18N
			Entity entity = Entity.getByName(currentBean.getEntityOrRelationName());
			if(operation == EntityOperation.UPDATE){
				Long id = currentBean.getId();
				if (id != null)
				{
					// Exclude the action being updated
					searchRule = RuleParser.combine(searchRule, RuleParser.getCriteriaObject(EntityFields.getIdentifierField(entity).getName(), id, 1), " AND ".trim());	// No I18N
				}
			}

			// The handler is cast to DefaultEntityHandler to reach searchAndGet, which returns a
			// matching bean or null.
			DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);

			Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchRule)).build();
			EntityBeanObject ebo = handler.searchAndGet(rule);
			
			if (ebo != null) {
				return false;
			}

		}catch(Exception e){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error while performing workflow action name validation.",e);
			return false;
		}
		
			return true;
	}
	
	/**
	 * Matches the given type name against each allowed action name ignoring case; for example,
	 * "webhook" passes if "Webhook" is allowed. No match throws the localized invalid type name
	 * error with code 4001.
	 */
	private void checkValidActionTypeName(String actionType, HashSet<String> validActions, Map<String, Long> actionTypeMap) throws SDPAPIException {
		boolean isValid = false;
		
		Iterator<String> actionTypes = validActions.iterator();
		while(actionTypes.hasNext()) {
			String action = actionTypes.next();
			if(actionType.equalsIgnoreCase(action)) {
				isValid = true;
				break;
			}
		}
		if(!isValid) {
			throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.type.name.msg"), 4001, null, true);	// No I18N
		}
	}
	
	/**
	 * Accepts the id only if it equals the id that actionTypeMap holds for one of the allowed
	 * action names; otherwise it throws the localized invalid type id error.
	 */
	private void checkValidActionTypeId(Long actionTypeId, HashSet<String> validActions, Map<String, Long> actionTypeMap) throws SDPAPIException {
		boolean isValid = false;
		
		Iterator<String> actionTypes = validActions.iterator();
		while(actionTypes.hasNext()) {
			String action = actionTypes.next();
			Long typeId = actionTypeMap.get(action);
			if(Objects.equals(actionTypeId, typeId)) {
				isValid = true;
				break;
			}
		}
		if(!isValid) {
			throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.type.id.msg"), 4001, null, true);	// No I18N
		}
	}
	
	
	/**
	 * The name is checked when present and takes priority over the id; when neither key is
	 * present, nothing is checked.
	 */
	private void checkStatementTypeValue(JSONObject type) throws Exception {
		
		Map<String, Long> actionTypes = WorkflowActionUtil.getActionTypes();
		HashSet<String> actions = WorkflowActionUtil.WORKFLOWACTIONS;
		
		String actionType = null;
		if(type.has("name")) {
			actionType = type.getString("name");
			checkValidActionTypeName(actionType, actions, actionTypes);
		} else if (type.has("id")) {
			Long typeid = type.getLong("id");
			checkValidActionTypeId(typeid, actions, actionTypes);
		}
	}
	
	/**
	 * Returns a JSON with isValid, isUrlValid and, on failure, errMsg, stopping at the first
	 * problem. isUrlValid starts true, so a request without a url does not trigger the URL
	 * warning. It also normalizes whDetails in place by setting empty body fields and may set
	 * is_active on the bean.
	 */
	private JSONObject validateWebhookData(boolean checkMandatoryFields, WorkflowActionBean currentBean) {
		JSONObject validityJSON = new JSONObject();
		validityJSON.put("isUrlValid", true);	// No I18N
		Entity entity = Entity.getByName(currentBean.getEntityOrRelationName());
		Field webhook = EntityFields.getFieldByName(entity, "webhook");	// No I18N
		JSONObject whDetails = currentBean.optJSONObject(webhook);
		if(whDetails != null) {
			String url = null;
			Object headers = null;
			Object params = null;
			if(whDetails.has("url") && !whDetails.isNull("url")) {
				Object url_obj = whDetails.get("url");	// No I18N
				if(url_obj == null) {
					validityJSON.put("isValid", false);	// No I18N
					validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.url.required"));	// No I18N
					return validityJSON;
				}
				url = (String) url_obj;
				JSONObject paramsJSON = null;
				JSONObject headersJSON = null;
				if(whDetails.has("headers") && !whDetails.isNull("headers")) {
					 headers = whDetails.get("headers");	// No I18N
					 String headersString = headers.toString();
					 // Headers or params whose text is "{}" (length 2) or shorter stay null; for
					 // example, "{\"a\":1}" is parsed and "{}" is skipped.
					 if(headersString.length() > 2) {
						 headersJSON = new JSONObject(headersString);
					 }
				}
				if(whDetails.has("params") && !whDetails.isNull("params")) {
					params = whDetails.get("params");	// No I18N
					String paramsString = params.toString();
					if(paramsString.length() > 2) {
						paramsJSON = new JSONObject(paramsString);
					}
				}
				
				boolean isValidUrl = false;
				// WorkflowActionUtil.isValidUrl receives validityJSON as well, so it can record
				// its own details there.
				isValidUrl = WorkflowActionUtil.isValidUrl(url, headersJSON, paramsJSON, validityJSON);
				if(!isValidUrl) {
					// An invalid URL deactivates the action by setting is_active to false on the
					// bean, while the save itself still proceeds.
					currentBean.put(EntityFields.getFieldByName(Entity.getByName("workflow_action"), "is_active"), false);	// No I18N
				}
				validityJSON.put("isUrlValid", isValidUrl);	// No I18N
			}else if (checkMandatoryFields){
				validityJSON.put("isValid", false);	// No I18N
				validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.url.required"));	// No I18N
				return validityJSON;
			}
			// The method key is optional on UPDATE, but if it is present it must be a non-null
			// supported method.
			if(whDetails.has("method")) {
				Object methodObj = whDetails.get("method");	// No I18N
				if(methodObj == null || methodObj == JSONObject.NULL) {
					validityJSON.put("isValid", false);	// No I18N
					validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.method.mandatory") + " " + SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.supported.methods"));	// No I18N
					return validityJSON;
				}
				String method = (String) methodObj;
				// GET and DELETE take no body, so body_type and body_content must be absent or
				// JSON null; both are then stored as "".
				if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("DELETE")) {	// Body not allowed
					if(whDetails.has("body_type") && !whDetails.isNull("body_type"))
					{
						validityJSON.put("isValid", false);	// No I18N
						validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.type.notrequired"));	// No I18N
						return validityJSON;
					}
					if (whDetails.has("body_content") && !whDetails.isNull("body_content")) {
						validityJSON.put("isValid", false);	// No I18N
						validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.content.notrequired"));	// No I18N
						return validityJSON;
					}
					else {
						whDetails.put("body_content","");	// No I18N
					}
					whDetails.put("body_type","");	// No I18N
				}
				else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {	// Body allowed
					if(!whDetails.has("body_type"))
					{
						validityJSON.put("isValid", false);	// No I18N
						validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.bodytype.needed")+ " " + SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.bodytype.supported"));	// No I18N
						return validityJSON;
					}
					Object bodytypeObj = whDetails.get("body_type");	// No I18N
					if(bodytypeObj == null || bodytypeObj == JSONObject.NULL) {
						validityJSON.put("isValid", false);	// No I18N
						validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.bodytype.needed"));	// No I18N
						return validityJSON;
					}
					String bodytype = (String) bodytypeObj;
					if (bodytype.equalsIgnoreCase("NONE")) {
						if(whDetails.has("body_content") && !whDetails.isNull("body_content")) {
							validityJSON.put("isValid", false);	// No I18N
							validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.none.mismatch"));	// No I18N
							return validityJSON;
						}
						// An absent or null body_content under NONE is stored as "".
						whDetails.put("body_content","");	// No I18N
					}
					else if (bodytype.equalsIgnoreCase("JSON")) {
						// An absent body_content is accepted for JSON; only a present value is
						// checked.
						if(whDetails.has("body_content")) {
							Object bodycontentObj = whDetails.get("body_content");	// No I18N
							if(bodycontentObj == null || bodycontentObj == JSONObject.NULL) {
								validityJSON.put("isValid", false);	// No I18N
								validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.json.notfound"));	// No I18N
								return validityJSON;
							}
							String JSONBody = (String) bodycontentObj;
							try {
								if(JSONBody.length() == 0) {
									validityJSON.put("isValid", false);	// No I18N
									validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.json.notfound"));	// No I18N
									return validityJSON;
								}
								// The parsed object is discarded because it is built only to test
								// well-formedness; a top-level array such as "[1]" fails because
								// it is not a JSON object.
								new JSONObject(JSONBody);
							} catch(Exception e) {
								validityJSON.put("isValid", false);	// No I18N
								validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.json.format.err"));	// No I18N
								return validityJSON;
							}
						}
					}
					else if(bodytype.equalsIgnoreCase("XML")) {
						if(whDetails.has("body_content")){
							Object bodycontentObj = whDetails.get("body_content");	// No I18N
							if(bodycontentObj == null || bodycontentObj == JSONObject.NULL) {
								validityJSON.put("isValid", false);	// No I18N
								validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.xml.notfound"));	// No I18N
								return validityJSON;
							}
							String XMLbody = (String) bodycontentObj;
							try {
								if(XMLbody.length() == 0) {
									validityJSON.put("isValid", false);	// No I18N
									validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.xml.notfound"));	// No I18N
									return validityJSON;
								}
								
								// The content is encoded as UTF-8 and parsed with a builder from
								// SecurityUtil configured with the listed parser features. Any
								// parse failure yields the XML format error.
								InputStream inputStream = new ByteArrayInputStream(XMLbody.getBytes(Charset.forName("UTF-8")));	// No I18N
							    Properties props = new Properties();
							    props.put("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);	// No I18N
							    props.put("http://apache.org/xml/features/include-comments", true);	// No I18N
							    DocumentBuilder db = SecurityUtil.getDocumentBuilder(false, false, props);
							    db.parse(inputStream);
							} catch(Exception e) {
								validityJSON.put("isValid", false);	// No I18N
								validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.body.xml.format.err"));	// No I18N
								return validityJSON;
							}
						}
					}
					else {
						validityJSON.put("isValid", false);	// No I18N
						validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.bodytype.supported"));	// No I18N
						return validityJSON;
					}
				}
				else {
					validityJSON.put("isValid", false);	// No I18N
					validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.method.invalid") + " "+ SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.supported.methods"));	// No I18N
					return validityJSON;
				}
			}else if (checkMandatoryFields){
				validityJSON.put("isValid", false);	// No I18N
				validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.method.mandatory") + " "+ SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.supported.methods"));	// No I18N
				return validityJSON;
			}
			// Reached only when no check above returned early.
			validityJSON.put("isValid", true);	// No I18N
			return validityJSON;
		}else {
			// A webhook action without webhook details is invalid on both ADD and UPDATE.
			validityJSON.put("isValid", false);	// No I18N
			validityJSON.put("errMsg", SDResourceBundle.getI18nMsg("sdp.admin.wfaction.webhook.input.invalid.nodetails"));	// No I18N
			return validityJSON;
		}
	}
	
	
	/**
	 * Returns true or throws, and an empty field_update array throws 4001 on "fields". The array's
	 * entries are checked one by one, and the combination checks for change and release run
	 * afterwards.
	 */
	public boolean validateFieldUpdateConfig(Map<String, FieldDiff> diff, WorkflowActionBean action) throws Exception {


		String module = action.getModuleName();
		JSONArray fieldsArr = action.getJSONArray("field_update");	// No I18N
		if (fieldsArr.length() > 0)
		{
			//Checking field configuration
			validateFields(module, fieldsArr, action);
			//Checking category/subcategory/item and site/group/technician combinations
			if ("change".equals(module) || "release".equals(module))	// No I18N
			{
				doCSIValidation(fieldsArr, action);
				doSGTValidation(fieldsArr, action);	
			}		
			return true;
		}
		else
		{
			throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4001, "fields");	// No I18N
		}
	}
	
	/**
	 * Each entry's name may be dotted, for example "a.b". The first segment must be a field of the
	 * module's entity and the second selects a group member or a UDF.
	 */
	private void validateFields(String module,JSONArray fieldsArr, WorkflowActionBean action) throws Exception
	{
		Entity entity = Entity.getByName(module);
		// A module name with no matching entity skips every per-field check.
		if (entity == null)
		{
			//Not a valid entity
			return; 
		}
		EntityTransformer transformer = entity.getTransformer();
		APIRequest apiRequest = APIContext.getAPIRequest();
		Map<String, Field> fieldsMap = EntityFields.getFieldMap(entity);
		String fvalue;
		String fname;

		for (int i = 0; i < fieldsArr.length(); i++)
		{
			EntityBeanObject fieldEbo = (EntityBeanObject) fieldsArr.getJSONObject(i);
			fname = fieldEbo.getString("name");	// No I18N
			// For example, "a.b" splits into ["a","b"] and fname becomes "a"; a name without a dot
			// keeps its single segment.
			String[] fnames = fname.split("\\.");  // No I18N
			if(fnames.length > 0) {
				fname = fnames[0];
			}
			if (!fieldsMap.containsKey(fname))				
			{
				throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4001, "field");	// No I18N
			}
			Field field = fieldsMap.get(fname);
			
			// The value is read as a string, and the checks below parse it depending on the field
			// kind.
			fvalue = fieldEbo.getString("value");	// No I18N

			// Basic validation
			doGeneralFieldValidation(field, apiRequest.operation, fieldEbo, action);
			if (field.isGroupHolder() && fnames.length > 1)
			{
				//For some special cases, where group fields have been part of workflow options
				field = fieldsMap.get(fnames[1]);
			}
			// UDF values are checked only when a second segment names the UDF. An unknown UDF name
			// throws, and so does a value that UDFValueHandler rejects or that breaks the UDF's
			// length limits.
			if(field.isUDFFieldHolder()){
				Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
				String udfFieldName = fnames.length > 1 ? fnames[1] : null;
				DynamicField udfField = null;
				if(udfFieldName != null){
					for (String udfKey : udfFields.keySet())
					{
						if (udfKey.equals(udfFieldName))
						{
							udfField = (DynamicField) udfFields.get(udfKey);
							break;
						}
					}
					if (udfField == null)
					{
						throw new SDPAPIException("sdp.admin.action.fupdate.error.udf", 4001, udfFieldName);	// No I18N
					}
					else if (!UDFValueHandler.isValidValue(udfField, fvalue))				
					{
						throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4012, udfFieldName);	// No I18N
					}
					if (udfField.getMaxLen() != null)
					{
						// For example, a maximum length of "10" rejects a 12-character value, and
						// the message shows the UDF's display name and the limit.
						long maxlen =  Integer.parseInt(udfField.getMaxLen());
						if (fvalue.length() > maxlen)	
						{
							String errMsg = SDResourceBundle.getI18nMsg("sdp.admin.action.fupdate.error.maxlen" , new Object[] {udfField.getDisplayValue(), maxlen});
							throw new SDPAPIException("sdp.admin.action.fupdate.constraints.error", new Object[] {errMsg}, 4001, udfFieldName);	// No I18N
						}
					}
					if (udfField.getMinLen() != null)
					{
						long minLen =  Integer.parseInt(udfField.getMinLen());
						if (fvalue.length() < minLen)	
						{
							String errMsg = SDResourceBundle.getI18nMsg("sdp.admin.action.fupdate.error.minlen" , new Object[] {udfField.getDisplayValue(), minLen});
							throw new SDPAPIException("sdp.admin.action.fupdate.constraints.error", new Object[] {errMsg}, 4001, udfFieldName);	// No I18N
						}
					}
				}
			}
			//Database involved validation
			try
			{
				// Fields that are not standalone CRUD are run through the entity's transformer.
				// Reference values may be a bracketed list: "[1,2]" becomes "1,2" and then
				// ["1","2"], each transformed in turn, and any failure becomes error 4001 on
				// "value".
				if (!field.isStandaloneCRUD())
				{
					String[] fvalues;
					if (field.getRefEntity() != null)
					{
						if ((fvalue.startsWith("[") && fvalue.endsWith("]")))
						{
							fvalue = fvalue.substring(1, fvalue.length() - 1);
						}
						fvalues = fvalue.split(",");  // No I18N
					}
					else
					{
						fvalues = new String[] {fvalue};
					}
					for (String fval : fvalues)
					{
						transformer.getTransformedValue(field, fval, null);				
					}
				}
			}
			catch (Exception ex)
			{
				throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4001, "value");	// No I18N
			}
		}
	}
	
	/**
	 * Checks one field update entry on cloneObj, which comes from fieldEbo.clone(). If cloning is
	 * not supported, the error is logged and every check is skipped.
	 */
	private void doGeneralFieldValidation(Field field, EntityOperation operation, EntityBeanObject fieldEbo, WorkflowActionBean action) throws Exception
	{
		EntityBeanObject cloneObj = null;
		try 
		{
			cloneObj = fieldEbo.clone();
		} catch (CloneNotSupportedException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e.toString());
			return;
		}
		String fvalue = cloneObj.getString("value");	// No I18N
		// Surrounding brackets are removed, so "[5,7]" becomes "5,7".
		if (fvalue.startsWith("[") && fvalue.endsWith("]"))		// No I18N
		{
			fvalue = fvalue.substring(1, fvalue.length() - 1);
		}
		String[] tokens = null;
		// A reference value must be a comma-separated list of distinct numeric ids. "5,5" fails as
		// a duplicate, "abc" fails through NumberFormatException, and both report 4001 on "value".
		if (field.getRefEntity() != null && !field.isStandaloneCRUD())
		{
			Long lvalue = null;
			if (fvalue != null)
			{
				tokens = fvalue.split(",");  // No I18N
				try
				{
					if (tokens.length > 0)
					{
						HashSet<String> valuesGiven = new HashSet<>(); 
						for (String id : tokens)
						{
							if (valuesGiven.contains(id))
							{
								throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4001, "value");	// No I18N
							}
							lvalue = Long.parseLong(id);
							valuesGiven.add(id);
						}
					}
				} catch (NumberFormatException ex)
				{
					throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", 4001, "value");	// No I18N
				}
			}
			// The temporary reference bean is built from the last id parsed, which is enough for
			// the internal and read-only checks below.
			EntityBeanObject ebo = EntityBeanUtil.getTempObject(field.getRefEntity(), lvalue);
			cloneObj.put(field, ebo);	
		}
		else
		{
			cloneObj.put(field, fvalue);
		}
		// The field is registered as a tracked key on the clone before the inherited checks
		// inspect it.
		cloneObj.insertTrackedKey(field.getName());
		// The internal and read-only checks are run as ADD checks.
		doInternalFieldCheck(field, EntityOperation.ADD, cloneObj);
		doReadOnlyFieldCheck(field, EntityOperation.ADD, cloneObj);
		// A plain value gets a single constraints and allowed-value check. A reference list is
		// checked id by id, with each id trimmed and placed on the clone as a temporary bean.
		if ( tokens == null)
		{
			doConstraintsCheck(field, cloneObj);
			doFieldAllowedValidation(field, cloneObj, action);	
		}
		else
		{
			for (String id : tokens)
			{
				EntityBeanObject ebo = EntityBeanUtil.getTempObject(field.getRefEntity(), Long.parseLong(id.trim()));
				cloneObj.put(field, ebo);		
				doConstraintsCheck(field, cloneObj);
				doFieldAllowedValidation(field, cloneObj, action);
			}
		}
	}
	
	/**
	 * Collects the category, subcategory and item entries, keeping the last one when a name
	 * repeats. Each level needs its parents: an item needs both category and subcategory, and a
	 * subcategory needs a category. The ids are then checked together with
	 * CSIValidatorForWorkflow.
	 */
	private void doCSIValidation(JSONArray fieldsArr, WorkflowActionBean action) throws Exception
	{
		EntityBeanObject categoryEbo = null;
		EntityBeanObject subCategoryEbo = null;
		EntityBeanObject itemEbo = null;

		for (int i = 0; i < fieldsArr.length(); i++)
		{
			EntityBeanObject fieldEbo = (EntityBeanObject) fieldsArr.getJSONObject(i);
			String name = fieldEbo.getString("name");
			
			if ("category".equals(name))
			{
				categoryEbo = fieldEbo;
			}
			else if ("subcategory".equals(name))
			{
				subCategoryEbo = fieldEbo;
			}
			else if ("item".equals(name))
			{
				itemEbo = fieldEbo;
			}
		}
		if (categoryEbo != null || subCategoryEbo != null || itemEbo != null)
		{
			// The value field of the wffieldupdate entity is used to read each entry's raw value,
			// which is parsed as a long id.
			Field value = EntityFields.getFieldByName(Entity.getByName("wffieldupdate"), "value");
			boolean ret = true;
			
			String categoryField = "category";	// No I18N
			String subcategoryField = "subcategory";	// No I18N
			String itemField = "item";				// No I18N
			String entityName = action.getModuleName();
			
			// Change and release modules use their localized field names in the error messages.
			if("change".equals(entityName) || "release".equals(entityName))	// No I18N
			{
				categoryField = I18NUtil.getI18NFieldName(entityName, "category");	// No I18N
				subcategoryField = I18NUtil.getI18NFieldName(entityName, "subcategory");	// No I18N
				itemField = I18NUtil.getI18NFieldName(entityName, "item");	// No I18N
			}
			// The message argument joins the three labels, for example "Category, Subcategory,
			// Item".
			Object[] params = {categoryField + ", " + subcategoryField + ", " + itemField};
			Long categoryId = null;
			Long subcategoryId = null;
			Long itemId = null;
			if (categoryEbo != null)
			{
				categoryId = Long.parseLong((String)categoryEbo.get(value));			
			}
			if (subCategoryEbo != null)
			{
				subcategoryId = Long.parseLong((String)subCategoryEbo.get(value));			
			}
			if (itemEbo != null)
			{
				itemId = Long.parseLong((String)itemEbo.get(value));			
			}
			// For example, an item with a category but no subcategory throws fieldsmissing listing
			// only the subcategory label.
			if(itemId != null)
			{
				ArrayList<String> fieldNotPresent = new ArrayList<>();
				if(categoryId == null)
				{
					fieldNotPresent.add(categoryField);  	// No I18N
				}
				if(subcategoryId == null)
				{
					fieldNotPresent.add(subcategoryField);  	// No I18N
				}
				if(fieldNotPresent.size() > 0)
				{
					throw new SDPAPIException("sdp.admin.action.fupdate.fieldsmissing", fieldNotPresent.toString(), 4001, Arrays.asList("category", "subcategory", "item"));	// No I18N
				}
			}
			else if(subcategoryId != null)
			{
				ArrayList<String> fieldNotPresent = new ArrayList<>();
				if(categoryId == null)
				{
					fieldNotPresent.add(categoryField);  	// No I18N
				}
				if(fieldNotPresent.size() > 0)
				{
					throw new SDPAPIException("sdp.admin.action.fupdate.fieldsmissing", fieldNotPresent.toString(), 4001, Arrays.asList("category", "subcategory", "item"));	// No I18N
				}				
			}
			else if(categoryId == null)
			{
				throw new SDPAPIException("sdp.admin.action.fupdate.fieldsmissing", categoryField,  4001, Arrays.asList("category", "subcategory", "item"));	// No I18N			
			}
			try
			{
				// An exception from the CSI check is logged and treated like an invalid
				// combination.
				ret = CSIValidatorForWorkflow.validateCSI(categoryId , subcategoryId, itemId);
			}
			catch (Exception e)
			{
				ret = false;
				LOGGER.log(Level.SEVERE, e.getMessage(), e.toString());
			}
			if (!ret)
			{
				SDPAPIException exc = new SDPAPIException("sdp.admin.action.fupdate.invalidfields", params , 4001, Arrays.asList("category", "subcategory", "item"));	// No I18N
				throw exc;
			}
		}
	}
	/**
	 * Checks the site, group and technician entries as a combination. The technician entry is
	 * found by change_owner for change, release_engineer for release and technician otherwise.
	 */
	private void doSGTValidation(JSONArray fieldsArr, WorkflowActionBean action) throws Exception
	{
		EntityBeanObject siteEbo = null;
		EntityBeanObject groupEbo = null;
		EntityBeanObject techEbo = null;

		String module = action.getModuleName();
		String techField = module.equals("change") ? "change_owner" : module.equals("release") ? "release_engineer" : "technician";	// No I18N
		
		for (int i = 0; i < fieldsArr.length(); i++)
		{
			EntityBeanObject fieldEbo = (EntityBeanObject) fieldsArr.getJSONObject(i);
			String name = fieldEbo.getString("name");	// No I18N
			
			if ("site".equals(name))	// No I18N
			{
				siteEbo = fieldEbo;
			}
			else if ("group".equals(name))	// No I18N
			{
				groupEbo = fieldEbo;
			}
			else if (techField.equals(name))
			{
				techEbo = fieldEbo;
			}
		}
		if (siteEbo != null || groupEbo != null || techEbo != null)
		{
			Field value = EntityFields.getFieldByName(Entity.getByName("wffieldupdate"), "value");	// No I18N
			boolean ret = true;
			
			String siteField = "site";		// No I18N
			String groupField = "group";	// No I18N
			
			if("change".equals(module))	// No I18N
			{
				siteField = I18NUtil.getI18NFieldName("change", "site");	// No I18N
				groupField = I18NUtil.getI18NFieldName("change", "group");	// No I18N
				// For change, the technician label used in messages is the name of the ChangeOwner
				// role.
				techField = ChangeUtil.getChangeRoleDetails("ChangeOwner", true).getString("name");	// No I18N
			}
			else if("release".equals(module)) {	// No I18N
				siteField = I18NUtil.getI18NFieldName("release", "site");	// No I18N
				groupField = I18NUtil.getI18NFieldName("release", "group");	// No I18N
			}
			
			Object[] params = null;
			Long siteId = null;
			Long groupId = null;
			Long techId = null;
			if (siteEbo != null)
			{
				siteId = Long.parseLong((String)siteEbo.get(value));			
			}
			if (groupEbo != null)
			{
				groupId = Long.parseLong((String)groupEbo.get(value));			
			}
			if (techEbo != null)
			{
				techId = Long.parseLong((String)techEbo.get(value));			
			}
			try
			{
				// The most complete pair or triple present is checked, and a site id of 0 is
				// passed as null. For example, site 0 with group 12 calls validateSG(null, 12);
				// when only one of the three is present, ret stays true and nothing is checked.
				if(siteId != null && groupId != null && techId != null)
				{
					params = new Object[] {siteField + ", " + groupField + ", " + techField};	// No I18N
					ret = SGTValidator.validateSGT(siteId.equals(0L) ? null : siteId , groupId , techId);
				}
				else if(siteId != null && groupId != null)
				{
					params =  new Object[] {siteField + ", " + groupField};	// No I18N
					ret = SGTValidator.validateSG(siteId.equals(0L) ? null : siteId , groupId);
				}
				else if(siteId != null && techId != null)
				{
					params =  new Object[] {siteField + ", " + techField};	// No I18N
					ret = SGTValidator.validateST(siteId.equals(0L) ? null : siteId , techId);
				}
				else if(groupId != null && techId != null)
				{
					params =  new Object[] {groupField + ", " + techField};	// No I18N
					ret = SGTValidator.validateGT(groupId , techId);
				}
				
			}
			catch (Exception e)
			{
				// An exception from SGTValidator is logged and treated like an invalid
				// combination.
				ret = false;
				LOGGER.log(Level.SEVERE, e.getMessage(), e.toString());
			}
			if (!ret)
			{
				// The message lists the labels of the combination that was tested.
				SDPAPIException exc = new SDPAPIException("sdp.admin.action.fupdate.invalidfields", params , 4001, Arrays.asList("site", "group", techField));	// No I18N
				throw exc;
			}
		}
	}	
	
	/**
	 * String fields are checked for length, and criteria arrays for their allowed size.
	 */
	private void doConstraintsCheck(Field field, EntityBeanObject ebo) throws Exception
	{
		JSONObject constraints = field.getSecurityAttr();
		Object val = ebo.get(field);
		String errMsg = null;
		if (field.getFieldType() == FieldType.STRING)
		{
			Long maxLen = null;
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(field.getTableName());
			ColumnDefinition columnDef = tableDef.getColumnDefinitionByName(field.getColumnName());

			// The field's own maximum length takes precedence, and the database column's length is
			// used only when the field has none. For example, a column length of 250 and no field
			// maximum gives a limit of 250.
			if(field.getMaxLen() != null){
				maxLen = Long.parseLong(field.getMaxLen());
			}
			else if(columnDef.getMaxLength() > 0){
				maxLen = (long)columnDef.getMaxLength();
			}
			if(maxLen != null){
				if (val.toString().length() > maxLen)
				{
					errMsg = SDResourceBundle.getI18nMsg("sdp.admin.action.fupdate.error.maxlen" , new Object[] {field.getName(), maxLen});
					throw new SDPAPIException("sdp.admin.action.fupdate.constraints.error", new Object[] {errMsg}, 4001, field.getName());	// No I18N
				}
			}
			if(field.getMinLen() != null){
				Long minLen = Long.parseLong(field.getMinLen());

				if (val.toString().length() < minLen)
				{
					errMsg = SDResourceBundle.getI18nMsg("sdp.admin.action.fupdate.error.minlen", new Object[] {field.getName(), minLen});
					throw new SDPAPIException("sdp.admin.action.fupdate.constraints.error", new Object[] {errMsg}, 4001, field.getName());	// No I18N
				}
			}
		}
		// Criteria field validation
		else if (field.getFieldType() == FieldType.CRITERIA && (val instanceof JSONArray)) 
		{
			if (constraints.has("json-array-size"))	// No I18N
			{
				// The size rule has the form "min-max"; for example, "1-5" rejects an array of 6
				// elements.
				String[] asize = constraints.getString("json-array-size").split("-");// No I18N
				if (asize.length == 2)
				{
					JSONArray jval = (JSONArray) val;
					if (jval.length() < Long.parseLong(asize[0]) || jval.length() > Long.parseLong(asize[1]))
					{
						errMsg = "Invalid JSONArray size. Allowed range " + constraints.getString("json-array-size");	// No I18N
					}
				}
			}
		}
		// Only the criteria path sets errMsg without throwing at once, so this throw reports array
		// size errors.
		if (errMsg != null)
		{
			throw new SDPAPIException("sdp.admin.action.fupdate.constraints.error", new Object[] {errMsg}, 4001, field.getName());	// No I18N
		}
	}
	
	/**
	 * Checks that a reference value is an allowed choice for the module's entity. Only values that
	 * are beans are checked, and any failure is reported as 4001 on "value" naming the field.
	 */
	private void doFieldAllowedValidation(Field field, EntityBeanObject ebo, WorkflowActionBean action) throws Exception
	{
		if (field.getRefEntity() != null)
		{						
			Object val = ebo.get(field);
			if (val instanceof EntityBeanObject)
			{
				String module = action.getModuleName();
				Entity entity = Entity.getByName(module);
				Long value = ((EntityBeanObject) val).getId();
				// Site 0 in change or release stands for a value accepted without lookup, matching
				// the null site that doSGTValidation passes for 0.
				if ((module.equals("change") || module.equals("release")) && field.getName().equals("site") && value.equals(0L))	// No I18N
				{
					return;
				}
				try
				{
					// Collection fields are checked only when the referenced entity's handler is a
					// PreDefaultEntityHandler, using a single-element array built from the id.
					// Non-collection fields go through SDPAPIUtil.checkForAllowedValue.
					if(field.isCollection()){
						Entity refEntity = field.getRefEntity();
						APIHandler handler = refEntity.getHandlerInstance();
						if(handler instanceof PreDefaultEntityHandler){
							JSONObject refEntityJSON = null;
							if (value != null)
							{
								refEntityJSON = refEntity.getNewBeanObject();
								refEntityJSON.put("id", value);
							}
							((EntityHandler) handler).checkAllowedValuesAndGetIDs(entity, field, null, new JSONArray().put(refEntityJSON), null);
						}
					}else{
						SDPAPIUtil.checkForAllowedValue(entity, field, null, value, null);	
					}
				} catch (Exception ex)
				{
					throw new SDPAPIException("sdp.admin.action.fupdate.invalidfields", Arrays.asList(field.getName()), 4001, "value");	// No I18N
				}
			}
		}
	}
}
