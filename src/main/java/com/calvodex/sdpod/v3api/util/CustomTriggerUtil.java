/*
 * Supports custom triggers and their history records for entities such as requests, tasks,
 * projects and milestones. Criteria are checked by parsing a JSON criteria array into a rule and
 * evaluating it against a bean built from entity JSON. Firing a trigger builds old and new beans,
 * computes their field diff, reshapes task and milestone data, and passes everything to the shared
 * action executor. Other helpers build history and history-diff rows, choose history tables per
 * entity, rewrite raw parameter JSON into API field shapes, and prepare stored criteria for
 * display by adding display names and turning ids, dates and placeholders into id/name objects.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Util class which holds methods used for custom trigger handling
 */

public class CustomTriggerUtil {

	/**
	 * Shared action executor; getJSONDiff uses it to write per-field diff entries and
	 * invokeCustomTrigger uses it to run the auto actions.
	 */
	private ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();

	private static Logger logger = Logger.getLogger(CustomTriggerUtil.class.getName());
	private static CustomTriggerUtil instance = null;

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static CustomTriggerUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new CustomTriggerUtil();
		return instance;
	}

	/**
	 * Resolves the entity by module name, wraps the entity JSON in a bean and parses the criteria
	 * with that entity's rule validator. Returns false when either the rule or the bean is null;
	 * otherwise returns the rule's result over a holder that has no previous data object.
	 */
	public boolean checkrule(JSONArray criteriaJSON, JSONObject entityJSON, String module) throws Exception {
		Entity ent = Entity.getByName(module);
		EntityBeanObject obj = EntityBeanObject.getNewBeanObject(ent, entityJSON);
		Rule rule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(ent, null));
		if (rule != null && obj != null) {
			return rule.eval(new EntityDOHolder(ent, null, obj));
		}
		return false;
	}

	/**
	 * Both arguments are cast to EntityBeanObject, so callers must pass beans rather than plain
	 * JSONObjects. Only the diff's keys are used: for each changed field the action executor
	 * writes that field's entry into the result, and a null diff yields an empty object.
	 */
	public JSONObject getJSONDiff(JSONObject preVals, JSONObject changedVal) throws Exception {
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff((EntityBeanObject) preVals, (EntityBeanObject) changedVal);
		JSONObject diffJSON = new JSONObject();
		if (diff != null) {
			Iterator<String> iterator = diff.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				actionUtil.constructDiffJSONForFields(key, preVals, changedVal, diffJSON);
			}
		}
		return diffJSON;
	}

	/**
	 * Appends trigger ids to the caller's list. The branches exclude each other and are tested in
	 * this order: Milestone operations, the task entity, a still-empty list (project member,
	 * comment and association events), then project field changes. Example: MilestoneEdit with a
	 * diff containing estimated_hours adds EDIT_MILESTONE, ESTIMATED_HOURS_MILESTONE and then
	 * ADD_EDIT_MILESTONE.
	 */
	public void addTriggerIds(String entityName, String operationName, ArrayList triggerIDS,
			Map<String, FieldDiff> diff) {
		if (operationName.startsWith("Milestone")) {
			if ("MilestoneAdd".equals(operationName)) {
				triggerIDS.add(RequestActionExecutionUtil.ADD_MILESTONE);
			} else if ("MilestoneEdit".equals(operationName)) {
				triggerIDS.add(RequestActionExecutionUtil.EDIT_MILESTONE);
				// Unlike the task and project branches, this one does not check the diff for null,
				// so a MilestoneEdit call needs a non-null diff.
				if (diff.containsKey("scheduled_start_time") || diff.containsKey("scheduled_end_time")) {
					triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_MILESTONE);
				}
				if (diff.containsKey("estimated_hours")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_HOURS_MILESTONE);
				}
			}
			// Added for every operation whose name starts with Milestone, including names other
			// than MilestoneAdd and MilestoneEdit.
			triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_MILESTONE);
		} else if ("task".equals(entityName)) {
			// A Triggered task operation adds these four ids whatever the diff holds.
			if ("Triggered".equals(operationName)) {
				triggerIDS.add(RequestActionExecutionUtil.TRIGGER_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_TASK);
			} else {
				if (diff != null && (diff.containsKey("scheduled_start_time") || diff.containsKey("scheduled_end_time"))) {
					triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_TASK);
				}
			}
		} else if (triggerIDS.isEmpty()) {
			Map<String, Integer> customTriggerMap = new HashMap<String, Integer>();
			customTriggerMap.put("MemberAdded", RequestActionExecutionUtil.MEMBER_ADD_PROJECT);
			customTriggerMap.put("MemberDeleted", RequestActionExecutionUtil.MEMBER_DELETE_PROJECT);
			customTriggerMap.put("CommentAdded", RequestActionExecutionUtil.COMMENT_ADD_PROJECT);
			customTriggerMap.put("CommentUpdated", RequestActionExecutionUtil.COMMENT_UPDATE_PROJECT);
			customTriggerMap.put("ProjectRequestAssociated", RequestActionExecutionUtil.ASSOCIATION_REQ_PROJECT);
			customTriggerMap.put("ProjectRequestDissociated", RequestActionExecutionUtil.DISSOCIATION_REQ_PROJECT);
			customTriggerMap.put("ProjectChangeAssociated", RequestActionExecutionUtil.ASSOCIATION_CHG_PROJECT);
			customTriggerMap.put("ProjectChangeDissociated", RequestActionExecutionUtil.DISSOCIATION_CHG_PROJECT);
			// An operation name missing from the map adds null to the list, because HashMap.get
			// returns null for an absent key.
			triggerIDS.add(customTriggerMap.get(operationName));
		} else if ("project".equals(entityName)) {
			if (diff != null) {
				if (diff.containsKey("scheduled_start_time") || diff.containsKey("scheduled_end_time")) {
					triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_PROJECT);
				}
				if (diff.containsKey("estimated_hours")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_HOURS_PROJECT);
				}
				if (diff.containsKey("estimated_cost")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_COST_PROJECT);
				}
			}
		}
	}

	/**
	 * To invoke custom trigger with JSONObject(for parent, previous value, latest
	 * value, etc)
	 *
	 * @param entityName     - parent for custom trigger
	 * @param operationName  - operation of trigger
	 * @param previousValue  - JSON data of parent before the action
	 * @param latestValue    - JSON data of parent after the action
	 * @param paramEntity    (optional) - entity that also should sent along with
	 *                       the actual parent
	 * @param paramEntityVal (optional) - entity details corresponds to paramEntity
	 */
	public void invokeCustomTrigger(String entityName, String operationName, JSONObject previousValue,
			JSONObject latestValue, String paramEntity, JSONObject paramEntityVal) throws Exception {
		// Builds both beans for the same entity from the JSON snapshots, diffs old against new and
		// delegates to the bean overload.
		EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), latestValue);
		EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), previousValue);
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		invokeCustomTrigger(entityName, operationName, oldBean, newBean, diff, paramEntity, paramEntityVal);
	}

	/**
	 * To invoke custom trigger
	 *
	 * @param entityName     - parent for custom trigger
	 * @param operationName  - operation of trigger
	 * @param previousValue  - EntityBeanObject of parent before the action
	 * @param latestValue    - EntityBeanObject of parent after the action
	 * @param diff           - details of fields that are modified
	 * @param paramEntity    (optional) - entity that also should sent along with
	 *                       the actual parent
	 * @param paramEntityVal (optional) - entity details corresponds to paramEntity
	 */
	public void invokeCustomTrigger(String entityName, String operationName, EntityBeanObject previousValue,
			EntityBeanObject latestValue, Map<String, FieldDiff> diff, String paramEntity, JSONObject paramEntityVal)
			throws Exception {
		// The diff JSON is taken from the original beans, before the milestone branch below
		// replaces latestValue and clears previousValue.
		JSONObject diffJSON = getJSONDiff(previousValue, latestValue);
		if ("task".equals(entityName)) {
			// For a Delete the previous bean still describes the task, so it is the one that
			// receives the parent details.
			TaskUtil.getInstance().fillparentdetails("Delete".equals(operationName) ? previousValue : latestValue);
		} else if ("milestone".equals(entityName)) {
			// Milestone events are fired as project events. The new value becomes the parent
			// project bean: it comes from the current request's navigation parent when there is
			// one, otherwise from a GET on the id in the milestone's project field.
			entityName = "project";
			APIRequest prevreq = APIContext.getAPIRequest();
			if (prevreq != null && prevreq.navigationInfo.getParentBean() != null && prevreq.navigationInfo.getParentBean() != JSONObject.NULL) {
				latestValue = prevreq.navigationInfo.getParentBean();
			} else {
				latestValue = (EntityBeanObject) SDPAPIUtil
						.invokeGetAPI(entityName, latestValue.getJSONObject("project").getLong("id"), null, null,
								true, true, false, null)
						.er.getData();
			}
			// No previous project snapshot is passed on for milestone events.
			previousValue = null;
		}
		// The optional extra entity is attached to the new bean under its own name. For a
		// milestone, a non-empty diff is also attached: a milestone whose name changed ends up at
		// latestValue.milestone, with its diff at latestValue.milestone_diff.
		if (paramEntity != null && paramEntityVal != null) {
			latestValue.put(paramEntity, paramEntityVal);
			if ("milestone".equals(paramEntity)) {
				if (diffJSON != null && diffJSON.length() > 0) {
					latestValue.put(paramEntity + "_diff", diffJSON);
				}
			}
		}
		// The record id comes from the previous bean for Delete and from the new bean for every
		// other operation.
		actionUtil.invokeAutoActionExecutor(null, null,
				"Delete".equals(operationName) ? previousValue.getId() : latestValue.getId(), operationName, entityName,
				previousValue, latestValue, diff);
	}

	/**
	 * Builds an unsaved diff row for one column, linked to its history row through HISTORYID.
	 */
	public Row fillHistoryDiffRow(String HistoryTblName, Object historyId, String COLUMNNAME, String CURRENT_VALUE,
			String PREV_VALUE) {
		Row diffRow = new Row(HistoryTblName);
		diffRow.set("HISTORYID", historyId);
		diffRow.set("COLUMNNAME", COLUMNNAME);
		diffRow.set("CURRENT_VALUE", CURRENT_VALUE);
		diffRow.set("PREV_VALUE", PREV_VALUE);
		return diffRow;
	}

	/**
	 * Stamps the row with the current time. PROJECTID is set only for operations containing
	 * taskcustomaction that also have a project id; MILESTONEID is set whenever it is given, in
	 * both branches.
	 */
	public Row fillHistoryRow(String HISTORYTBLNAME,Long OPERATIONOWNERID, String OPERATION, String entityColumnName, Long entityId, String PROJECTID, String MILESTONEID) {
		Row historyRow = new Row(HISTORYTBLNAME);
		historyRow.set("OPERATIONOWNERID",OPERATIONOWNERID);
		historyRow.set("OPERATION",OPERATION);
		historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
		historyRow.set(entityColumnName,entityId);
		if (PROJECTID != null && OPERATION.contains("taskcustomaction")) {
			historyRow.set("PROJECTID",PROJECTID);
			if(MILESTONEID != null){
				historyRow.set("MILESTONEID",MILESTONEID);
			}
		} else {
			if(MILESTONEID != null){
				historyRow.set("MILESTONEID",MILESTONEID);
			}
		}
		return historyRow;
	}

	/**
	 *
	 * @param parentEntity - entity for which we need history table details
	 * @return String [] Array - holds table name, column name, diff table name
	 */
	public String[] getHistoryTableDetails(String parentEntity){
		// Custom module entities, whose names start with cm_, take their tables from the entity
		// definition and use INSTANCE_ID as the key column. All other names come from a fixed map,
		// and an unmapped name returns null. Example: milestone returns ProjectHistory,
		// MILESTONEID and ProjectHistoryDiff, sharing the project tables.
		if(parentEntity.startsWith("cm_")){
			Entity ent = Entity.getByName(parentEntity);
			return new String[] { ent.getHistoryTable(), "INSTANCE_ID", ent.getHistoryDiffTable() };
		} else {
			HashMap<String, String[]> keyValuePair = new HashMap<>();
			keyValuePair.put("request", new String[]{"WorkOrderHistory" , "WORKORDERID", "WorkOrderHistoryDiff"});
			keyValuePair.put("problem", new String[]{"ProblemHistory" , "PROBLEMID", "ProblemHistoryDiff"});
			keyValuePair.put("change", new String[]{"ChangeHistory" , "CHANGEID", "ChangeHistoryDiff"});
			keyValuePair.put("project", new String[]{"ProjectHistory" , "PROJECTID", "ProjectHistoryDiff"});
			keyValuePair.put("milestone", new String[]{"ProjectHistory" , "MILESTONEID", "ProjectHistoryDiff"});
			keyValuePair.put("task", new String[]{"TaskDetailsHistory" , "TASKID", "TaskDetailsHistoryDiff"});
			keyValuePair.put("projecttask", new String[]{"ProjectHistory" , "TASKID", "ProjectHistoryDiff"});
			keyValuePair.put("release", new String[]{"ReleaseHistory" , "RELEASEID", "ReleaseHistoryDiff"});
			return keyValuePair.get(parentEntity);
		}
	}

	/**
	 * When the API call failed, writes a system log entry and returns true. The logged text is the
	 * first message of the first message group in the error result; status is 1 when the operation
	 * name contains ADD, otherwise 2, and the entry is logged under the System user.
	 */
	public Boolean isReturnOperationFailed(APIRequest req, String operationName, String entityName) throws Exception {

		if(!SDPAPIUtil.isAPICallSuccessfull(req)) {
			JSONObject msgJSON = req.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON();
			int status = operationName.contains("ADD") ? 1 : 2;
			String resultDescription = operationName +" return operation";
			ServiceDeskUtil.getInstance().populateSystemLog(entityName,"Custom triggers", msgJSON.getString("message"), resultDescription, 2, status, ServiceDeskUtil.getInstance().getUserID("System",true));
			return true;
		}

		return false;
	}

	/**
	 * Rewrites the parameter JSON in place and returns the same object. It first renames keys for
	 * the given entity, then walks every key and converts date, double, udf and reference values
	 * using the entity's field definitions.
	 */
	public JSONObject replaceValuesWithJSON(String entityName, JSONObject paramJSON) throws Exception {
		Entity ent = Entity.getByName(entityName);
		if ("project_member".equals(entityName)) {
			paramJSON.put("role", paramJSON.get("project_role"));
			paramJSON.remove("project_role");
		} else if ("task".equals(entityName)) {
			if (paramJSON.has("request")) {
				// The nested request object is replaced by its id string.
				paramJSON.put("request", paramJSON.getJSONObject("request").getString("id"));
			}
			// created_date must be present, because getLong throws a JSONException when the key is
			// missing.
			paramJSON.put("created_time", paramJSON.getLong("created_date"));
			paramJSON.remove("created_date");
			paramJSON.put("type", paramJSON.get("task_type"));
			paramJSON.remove("task_type");
			Locale locale = MDHThreadLocal.getLocale();
			locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId(), locale);
			ResourceBundle resource = ResourcesUtil.getInstance().getResourceBundle(locale);
			// Holds the localized unit suffix for each effort unit; each entry is later replaced
			// by the numeric amount.
			JSONObject estimated_effort = new JSONObject();
			estimated_effort.put("hours", resource.getString("sdp.common.hrs"));
			estimated_effort.put("minutes", resource.getString("sdp.common.mins"));
			estimated_effort.put("days", resource.getString("sdp.contract.printView.day"));

			Iterator<String> it = estimated_effort.keys();
			while (it.hasNext()) {
				String key = it.next();
				String effort = paramJSON.optString("estimated_effort_" + key);
				// optString returns an empty string for a missing key, so an absent unit becomes
				// the string 0.
				if (effort == null || effort.equals("")) {
					estimated_effort.put(key, "0");
				} else {
					// Keeps the text before the unit suffix, minus the one separating character,
					// as a number. Example: with a suffix hrs, the value 5 hrs gives indexOf 2,
					// then substring(0, 1), which is 5.
					estimated_effort.put(key, new Long(effort.substring(0, effort.indexOf(estimated_effort.getString(key)) - 1)));
				}
				paramJSON.remove("estimated_effort_" + key);
			}
			paramJSON.put("estimated_effort", estimated_effort);
			if(ServiceDeskUtil.isMSPOrSCP()){
				String accountName = paramJSON.optString("account");
				if(accountName!=null){
					paramJSON.put("account",MSPFactory.getAccountUtil().getMSPAccountId(accountName));
				}
			}
		} else if ("project".equals(entityName)) {
			paramJSON.put("type", paramJSON.get("project_type"));
			paramJSON.remove("project_type");
			paramJSON.put("code", paramJSON.get("project_code"));
			paramJSON.remove("project_code");
			paramJSON.put("requester", paramJSON.get("requested_by"));
			paramJSON.remove("requested_by");
			paramJSON.put("projected_end_time", paramJSON.get("projected_on"));
			paramJSON.remove("projected_on");
			paramJSON.put("template", paramJSON.get("project_template"));
			paramJSON.remove("project_template");
			if (ServiceDeskUtil.isMSPLicense()) {
				// optLong yields 0 for a missing id, so the account is looked up only for a
				// project that has an id.
				Long projectID = paramJSON.optLong("id");
				if(!projectID.equals(0L)){
					paramJSON.put("account", MSPFactory.getMSPProjectConfigUtil().getProjectAccountID(projectID));
					paramJSON.remove("AccountName");
				}
			}
		} else if ("milestone".equals(entityName)) {
			paramJSON.put("projected_end_time", paramJSON.get("projected_on"));
			paramJSON.remove("projected_on");
		}
		// Each put here overwrites the value of an existing key, so the key set being iterated
		// does not change.
		Iterator<String> itr = paramJSON.keys();
		while(itr.hasNext()){
			String key = itr.next();
			Field fieldObj = ent.getFieldByName(key);
			// JSON null values are left as they are. A field can match only one branch, and the
			// first match wins, so a date or double field is never resolved as a reference.
			if(!JSONObject.NULL.equals(paramJSON.get(key))) {
				Object val = paramJSON.opt(key);
				if(fieldObj != null && (fieldObj.getFieldType().equals(FieldType.DATETIME) || fieldObj.getFieldType().equals(FieldType.DATE))){
					paramJSON.put(key, SDPAPIUtil.getDateTimeObject(val));
				} else if(fieldObj != null && fieldObj.getFieldType().equals(FieldType.DOUBLE)){
					paramJSON.put(key, SDPAPIUtil.getDoubleObject(val));
				} else if("udf_fields".equals(key)){
					paramJSON.put(key, transformUdfJSON(paramJSON.getJSONObject(key)));
				} else if(fieldObj != null && fieldObj.getRefEntity() != null){
					// Reference fields hold a numeric id, which is replaced by the referenced
					// record's partial data.
					paramJSON.put(key, APIFrameworkUtil.getRefEntityPartialData(fieldObj.getRefEntity(), paramJSON.optLong(key)));
				}
			}
		}
		return paramJSON;
	}

	/**
	 * Converts, in place, every non-null udf value whose key contains date from its long value
	 * into a date-time object; all other keys are left untouched.
	 */
	public JSONObject transformUdfJSON(JSONObject udfJSON) throws Exception {
		Iterator<String> itr = udfJSON.keys();
		while(itr.hasNext()){
			String key = itr.next();
			if(!JSONObject.NULL.equals(udfJSON.get(key))){
				if(key.contains("date")){
					udfJSON.put(key, SDPAPIUtil.getDateTimeObject(Long.valueOf(udfJSON.get(key).toString())));
				}
			}
		}
		return udfJSON;
	}

	/**
	 * Walks the top-level conditions and one level of their children, adding display values and
	 * resolving values for each. On a top-level condition a NumberFormatException becomes
	 * SDPAPIException 4001 and any other exception is ignored; exceptions from child conditions
	 * propagate unchanged.
	 */
	public void transformCriteriaForDisplay(JSONArray cond_array, String entityName) throws Exception{
		for (int i = 0; i < cond_array.length(); i++) {
            JSONObject childObject = cond_array.getJSONObject(i);
            try{
                transformCriteria(entityName, childObject);
            } catch (Exception e){
                if(e instanceof NumberFormatException){
                    throw new SDPAPIException(4001);
                }
            }

            if(childObject.has("children")){
                JSONArray child_array = childObject.getJSONArray("children");
                for(int j =0;j<child_array.length();j++){
                    JSONObject joo = child_array.getJSONObject(j);
                    transformCriteria(entityName, joo);
                }
            }
        }
    }

    /**
     * Sets display_value to the field's localized display name, or to the raw field path when the
     * field does not resolve. Date fields turn a literal first value into an id/name pair
     * formatted for the logged-in user, and reference fields with a $( value may be auto-filled.
     * Every condition then passes through replaceValues.
     */
    private void transformCriteria(String entity, JSONObject cop) throws Exception {
        String fieldValue = cop.getString("field");
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(entity), fieldValue);
        String displayValue = field != null ? SDPAPIUtil.getI18NString(field.getDisplayValue()) : fieldValue;
        cop.put("display_value", displayValue);
        if (field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME))) {
            Long user = SDPAPIUtil.getLoggedInUser();
            // The on condition is converted only when it has exactly two values. Writing index 1
            // and then removing index 0 leaves a single element: values [t1, t2] become [{id: t1,
            // name: formatted t1}].
            if(cop.get("condition").equals("on")){
                JSONArray val = cop.getJSONArray("values");
                if(val.length() == 2){
                    JSONObject jso1 = new JSONObject();
                    jso1.put("id", val.getLong(0));
                    jso1.put("name", ServiceDeskUtil.getDateAsString(user, val.getLong(0), "-"));
                    val.put(1,jso1);
                    val.remove(0);
                }
            } else {
                JSONArray val = cop.getJSONArray("values");
                // Other conditions convert the first value unless it contains $. Example: [t]
                // becomes [t, object] after the put and [object] after the remove.
                if(val.get(0).toString().contains("$") == false){
                    JSONObject jso1 = new JSONObject();
                    jso1.put("id", val.getLong(0));
                    jso1.put("name", ServiceDeskUtil.getDateAsString(user, val.getLong(0), "-"));
                    val.put(1,jso1);
                    val.remove(0);
                }
            }
        } else if (field != null && field.getRefEntity() != null){
            JSONArray val = cop.getJSONArray("values");
            String value = val.get(0).toString();
            if(val.get(0).toString().startsWith("$(")) {
                JSONObject jso1 = null;
                try {
                    // Auto-fills only when the reference entity has a placeholder list and the
                    // name between $( and ) is not in that list. Any failure is logged and leaves
                    // the value unchanged.
                    if (field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName()) && !((List) CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName())).contains(value.substring(2, value.length() - 1))) {
                        jso1 = (JSONObject) PlaceHolderUtil.autoFill(value, field, null);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Replacing placeholder value failed", e.getMessage());
                }

                if (jso1 != null) {
                    val.put(1, jso1);
                    val.remove(0);
                }
            }
        }
		replaceValues(field, cop.getJSONArray("values"));
    }
	/**
	 * Replaces values in place. Any value whose text contains $( becomes an id/name object
	 * carrying the placeholder's localized name. For reference fields, numeric ids become the
	 * referenced record's data; values that do not parse, and failed lookups, are logged and left
	 * unchanged.
	 */
	private void replaceValues(Field f, JSONArray val){
		String refEntName = f != null ? f.getRefEntityName() : null;
		for(int i=0; i < val.length(); i++){
			String v = val.get(i).toString();
			if(v.contains("$(")){
				JSONObject jsonO=new JSONObject();
				jsonO.put("id", v);
				jsonO.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(v)));
				val.put(i,jsonO);
			} else if(refEntName != null){
				try{
					Long valL = Long.parseLong(v);
					JSONObject value = null;
					// These reference entities, and queue when sites are enabled, are read through
					// a full GET that carries the field's navigation context and allowed_values.
					// All other reference entities use the handler's partial data.
					if(refEntName.equals("change_status") || refEntName.equals("subcategory") || refEntName.equals("item") || (refEntName.equals("queue") && ServiceDeskUtil.getInstance().isSiteEnabled())) {
						NavigationInfo navInfo = new NavigationInfo(f.getEntity(), null, f, null);
						value = (JSONObject) SDPAPIUtil.invokeAPICall(f.getRefEntityName(), valL, EntityOperation.GET, null, navInfo, "allowed_values", v, true, false, false, null, true, null, false).er.getData();
					} else {
						value = ((DefaultEntityHandler) f.getRefEntity().getHandlerInstance()).getPartialData(valL);
					}
					if(value !=null){
						val.put(i, value);
					}
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception occurred while getting partialData", e);
				}
			}
		}
	}

	/**
	 * Strips a leading $( and the last character, so $(user) becomes user; strings that do not
	 * start with $( are returned unchanged.
	 */
	private String removeParenthesis(String vname){
		if(vname.startsWith("$(")){
			vname=vname.substring(vname.indexOf("$(")+2, vname.length()-1);
		}
		return vname;
	}

}
