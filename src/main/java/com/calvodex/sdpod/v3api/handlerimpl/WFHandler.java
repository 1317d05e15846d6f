/*
 * Serves the workflow entity in the v3 API. It hides change and release workflows when their
 * module licence is off and limits workflow choices to the module of the change or release being
 * edited. When another workflow is marked default, it clears the default flag on the module's
 * previous default. It handles five extra operations: duplicate, invalidate, fields, stage
 * statuses and stages with approvals. It also adjusts history: child updates are dropped, audit
 * columns are filtered out, and records written during duplication are labelled "duplicate"
 * through a transient flag that duplicateWorkflow sets and isDupicateOperation reads. Connector
 * history values gain statement and port names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.utils.ModuleUtilForWf;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.utils.WFLicenseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFHandler extends DefaultEntityHandler {

	/**
	 * Convenience operation names that handleOperation matches against the request before falling
	 * back to the default handler.
	 */
	public static final String OPERATION_DUPLICATE = "duplicate";
	public static final String OPERATION_INVALIDATE = "invalidate";
	public static final String OPERATION_FIELDS = "fields";
	public static final String OPERATION_STAGE_STATUSES = "stage_statuses";
	public static final String STAGES_WITH_APPROVALS = "stages_with_approvals";

	public WFHandler(Entity entity) {
		super(entity);
		// Maps the description field to its DESCRIPTION column so the inherited history code
		// records description changes.
		this.historyColumns.put("description", "DESCRIPTION");
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		// Only these fields are returned for each workflow when it is listed as an allowed value
		// of another entity's field.
		return new String[]{"id", "name", "type", "is_default", "inactive"};
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		try {
			// With no bean there is no module to check, so only the inherited role check applies.
			// Change workflows need the change licence, and a GET also needs change module access.
			// Release workflows need only the release licence. Other modules go to the inherited
			// check. Any exception here is printed and also ends in the inherited check.
			if (eob != null) {
				String module = WorkflowUtil.getModule((WorkflowBean) eob);
				if (module.equalsIgnoreCase("change")) {
					boolean authorized = WFLicenseUtil.isChangeModuleEnabled();
					if (authorized && apiRequest.operation.equals(EntityOperation.GET)) {
						authorized = AccessTheChange.getInstance().toAccessChangeModule();
					}
					return authorized;
				} else if (module.equalsIgnoreCase("release")) {
					return WFLicenseUtil.isReleaseModuleEnabled();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Without a request no licence scoping is added.
		if (apiRequest == null) {
			return;
		}
		Criteria origCrit = query.getCriteria();
		ArrayList<Long> modules = new ArrayList<Long>();
		// Collects the module ids whose licence is off. With both off the query gets MODULEID NOT
		// IN (change id, release id). With both on the query is left untouched.
		if(!WFLicenseUtil.isChangeModuleEnabled()){
			modules.add(WorkflowModuleUtil.getModuleId("change"));
		}
		if(!WFLicenseUtil.isReleaseModuleEnabled()){
			modules.add(WorkflowModuleUtil.getModuleId("release"));
		}

		if(!modules.isEmpty()){
				Criteria scopeCrit = new Criteria(Column.getColumn("Workflow", "MODULEID"), modules.toArray(), QueryConstants.NOT_IN);
				// ANDs with any existing criteria so earlier filters still apply.
				query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
		}
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity targetEntity, Field field, Long parentId, JSONArray valuesJSON, ArrayList<Long> idList, APIRequest request) throws Exception {
		Criteria origCrit = super.getCriteriaForAllowedValues(targetEntity, field, parentId, valuesJSON, idList, request);
		// When a change or a change template picks its workflow, only change module workflows are
		// offered. The release branch below does the same for releases.
		if("change".equals(targetEntity.getName()) || "change_template".equals(targetEntity.getName())) {
			Criteria crit = new Criteria(Column.getColumn("Workflow", "MODULEID"), WorkflowModuleUtil.getModuleId("change"), QueryConstants.EQUAL);
			origCrit = origCrit == null ? crit : origCrit.and(crit);
		}
		if("release".equals(targetEntity.getName()) || "release_template".equals(targetEntity.getName())) {
			Criteria crit = new Criteria(Column.getColumn("Workflow", "MODULEID"), WorkflowModuleUtil.getModuleId("release"), QueryConstants.EQUAL);
			origCrit = origCrit == null ? crit : origCrit.and(crit);
		}
		return origCrit;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Runs after the base conversion because it reads ISDEFAULT and MODULEID from the built
		// Workflow row.
		setDefaultWorkflow(apiRequest,dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
		// An edit that would leave a workflow both default and inactive is rejected with 4001
		// before anything is changed.
		if(inputData.getBoolean("is_default") && inputData.getBoolean("inactive")){
			throw new SDPAPIException("sdp.admin.workflow.default.deletedworkflow",4001);
		}
		super.updateDOForEdit(apiRequest, dobj);
		setDefaultWorkflow(apiRequest,dobj);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try {
			// Every custom operation loads the target bean when an id is given and runs the same
			// authorization, with the operation name set. A failed check throws 4002 before any
			// dispatch.
			if (Arrays.asList(OPERATION_DUPLICATE,OPERATION_INVALIDATE, OPERATION_FIELDS, OPERATION_STAGE_STATUSES,STAGES_WITH_APPROVALS).contains(operationName)) {
				EntityBeanObject eob = null;
				if (apiRequest.entityId != null) {
					eob = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
				}
				AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);

				authInfo.operationName = operationName;
				if (!isAuthorized(authInfo, null, eob, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				if(OPERATION_DUPLICATE.equals(operationName)){
					return duplicateWorkflow(apiRequest);
				}
				else if(OPERATION_INVALIDATE.equals(operationName)){
					return invalidateWorkflow(apiRequest);
				}
				else if(OPERATION_FIELDS.equals(operationName)){
					return getWorkflowFields(apiRequest);
				}
				else if(OPERATION_STAGE_STATUSES.equals(operationName)){
					return getWorkflowStageAndStatuses(apiRequest);
				}
				else if(STAGES_WITH_APPROVALS.equals(operationName)){
					return getWorkflowStagesWithApprovals(apiRequest);
				}
			}
			return super.handleOperation(apiRequest);
		}catch (SDPAPIException sdex){
			throw sdex;
		}
	}

	/**
	 * workflowId is null on add, so any existing default counts as a different workflow. If the
	 * row is marked default, another default in the same module is loaded, unset, written to
	 * history and saved. If the row is not marked default but it is the current default, the flag
	 * is set back to true, so an edit cannot remove the module's default. Example: 5 is the change
	 * default; saving 7 as default unsets 5, and saving 5 with is_default false keeps it default.
	 */
	private void setDefaultWorkflow(APIRequest apiRequest,DataObject dobj) throws Exception {
		Long workflowId = apiRequest.inputData.getCurrentBeanObject().getId();
		Row row = dobj.getFirstRow("Workflow");
		Boolean isDefault = (Boolean) row.get("ISDEFAULT");
		Long moduleId = (Long) row.get("MODULEID");
		EntityBeanObject defWorkflow = WorkflowUtil.getDefaultWorkflow(moduleId);
		Long defWorkflowId = null;
		if(defWorkflow != null){
			defWorkflowId = defWorkflow.getId();
		}
		if(isDefault){
			if(defWorkflowId != null && (workflowId == null || !workflowId.equals(defWorkflowId))){
				DataObject defDO = getEntityDO(defWorkflow.getId());
				// The copy is taken before the flag changes so the history diff compares old and
				// new values.
				DataObject oldDO = (DataObject) defDO.clone();
				Row defRow = defDO.getFirstRow("Workflow");
				defRow.set("ISDEFAULT", false);
				defDO.updateRow(defRow);
				addHistoryForOperation(defWorkflowId, "edit", null, defDO, oldDO, apiRequest.navigationInfo, null,null);
				DataAccessUtil.getInstance().update(defDO);
			}
		} else if(defWorkflowId!=null && workflowId!=null && workflowId.equals(defWorkflowId)){//the current default workflow stays default
			row.set("ISDEFAULT", Boolean.TRUE);
			dobj.updateRow(row);
			isDefault=true;
		}
	}

	/**
	 * Creates a copy of a validated workflow.
	 *
	 * @param apiRequest
	 * @return the result holding the newly created workflow
	 * @throws Exception
	 */
	private APIResult duplicateWorkflow(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		try{
			// A missing workflow fails with 4004. An unvalidated one fails with 4001, so only
			// validated workflows can be copied.
			WorkflowBean originalWorkflow = WorkflowProcessor.getInstance().getWorkflowBean(apiRequest.entityId);
			if(originalWorkflow==null){
				throw new SDPAPIException("sdp.admin.workflow.duplicate.error.getfailed",4004);
			}
			if(!originalWorkflow.getBoolean("validated")){
				throw new SDPAPIException("sdp.admin.workflow.duplicate.error.invalidworkflow",4001);
			}
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			// The module-specific util builds the add payload from the original bean and the
			// request JSON.
			JSONObject inputData = WorkflowUtil.getInstance(WorkflowUtil.getModule(originalWorkflow)).getInputDataForDuplicateWorkflow(originalWorkflow, inputJSON);
			NavigationInfo navInfo = WorkflowSDPODAPIUtil.getNavigationInfo(entity.getPath());
			APIRequest req = APIRequest.getInstance(new InputData(inputData, entity, null), navInfo, false, EntityOperation.ADD, false, null);
			// Marks the internal ADD request as a duplicate. isDupicateOperation finds this flag,
			// so the new workflow's history says "duplicate" and child records are skipped.
			req.setTransientValue("duplicate", Boolean.TRUE);
			APIResult resultAdd = WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entity, req);
			// On success, the new workflow is taken from the add result under the entity name.
			// Otherwise, a localized prefix and every message from the add are joined into one
			// 4001 error.
			if(resultAdd.er.getFinalStatus() == MessageType.SUCCESS ){
				er.setData(resultAdd.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName()));
			}else{
				String msgString = SDResourceBundle.getI18nMsg("sdp.admin.workflow.duplicate.error") + " ";
				for(EntityMessages msgs : resultAdd.er.getMessages()){
					for(Message msg : msgs.getMessages()){
						msgString = msgString + WorkflowSDPODAPIUtil.getMessageAsString(msg,entity) + " ";
					}
				}
				throw new SDPAPIException(msgString,4001);
			}
		}catch (Exception ex){
			em.addFailure(ex);
		}finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	private APIResult invalidateWorkflow(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow");
		try {
			// The bean comes from the base details cache. Only a validated workflow is changed;
			// calling this on an already invalid one returns an empty response.
			WorkflowBean workflow = (WorkflowBean) WorkflowUtil.getWorkflowBaseDetailsFromCache().get(apiRequest.entityId);
			if(workflow.getBoolean("validated")){
				// The optional reason becomes the description of the history record.
				String reason = apiRequest.inputData.getInputJSON().optString("reason");
				DataObject newDO = getEntityDO(apiRequest.entityId);
				DataObject oldDO = (DataObject) newDO.clone();
				Row row = newDO.getFirstRow("Workflow");
				row.set("ISVALIDATED", Boolean.FALSE);
				newDO.updateRow(row);
				addHistoryForOperation(apiRequest.entityId, "edit",reason, newDO, oldDO, apiRequest.navigationInfo,null,null);
				DataAccessUtil.getInstance().update(newDO);
			}
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	private APIResult getWorkflowFields(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("fields");
		try {
			Long id = apiRequest.entityId;
			WorkflowBean workflow = (WorkflowBean) get(id);
			Set<String> fields = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getFields(workflow);
			JSONObject result = new JSONObject();
			JSONArray systemFields = new JSONArray();
			JSONArray udfFields = new JSONArray();
			for (String field : fields) {
				// Names made only of digits are treated as user-defined field ids and the rest as
				// system fields. For example, "301" goes to udf_fields and "priority" goes to
				// system_fields.
				if (field.matches("\\d+")) { //no i18n
					udfFields.put(field);
				} else {
					systemFields.put(field);
				}
			}
			result.put("system_fields", systemFields); //no i18n
			result.put("udf_fields", udfFields); //no i18n
			er.setData(result);
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	private APIResult getWorkflowStageAndStatuses(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("stages");
		try {
			Long id = apiRequest.entityId;
			WorkflowBean workflow = (WorkflowBean) get(id);
			// Stages keep the order returned by getStages. Each stage object gets a "statuses"
			// array filled with the details of that stage's statuses.
			List<Long> stageIds = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStages(workflow);
			JSONObject[] stages = new JSONObject[stageIds.size()];
			for (int stageIndex = 0; stageIndex < stageIds.size(); stageIndex++) {
				stages[stageIndex] = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStageDetails(stageIds.get(stageIndex), true);
				List<Long> statuses = WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStatuses(workflow, stageIds.get(stageIndex));
				JSONArray statusesJSON = new JSONArray();
				for (int statusIndex = 0; statusIndex < statuses.size(); statusIndex++) {
					statusesJSON.put(WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).getStatusDetails(statuses.get(statusIndex), true));
				}
				stages[stageIndex].put("statuses", statusesJSON); //no i18n
			}
			er.setData(stages);
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	private APIResult getWorkflowStagesWithApprovals(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("stages_with_approvals");
		try {
			JSONArray stages = WorkflowProcessor.getInstance().getStagesWithApprovals(apiRequest.entityId);
			// Wraps the array as {"stages": [...]}. The early return still runs the finally block,
			// so messages are attached either way.
			er.setData(new JSONObject().put("stages", stages));//No I18N
			return new APIResult(er);
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	@Override
	public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
		Criteria crit = super.getInActiveFieldCriteria(deleted);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The request comes from the thread's API context. Allowed values for change fields get
		// only the base criteria. Every other lookup also requires ISVALIDATED = true, so
		// unvalidated workflows are not offered.
		if ("change".equals(apiRequest.entity.getName()) && "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)) {
			return crit;
		}
		Criteria validWFCrit = new Criteria(Column.getColumn("Workflow", "ISVALIDATED"), Boolean.valueOf(true), QueryConstants.EQUAL);// NO I18N
		crit = crit == null ? validWFCrit : crit.and(validWFCrit);
		return crit;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);
		// Audit columns change on every save, so they are dropped to keep them out of workflow
		// history.
		List<String> fieldsToBeRemoved = Arrays.asList(
				"created_by","created_time","last_updated_time","last_updated_by"
		);
		// Matches are collected first and removed after the loop, because removing them while
		// iterating would make the list's iterator throw.
		List<FieldDiff> diffsToBeRemoved = new ArrayList<>();
		for(FieldDiff diff : diffs){
			if(fieldsToBeRemoved.contains(diff.getFieldOrColName())){
				diffsToBeRemoved.add(diff);
			}
		}
		diffs.removeAll(diffsToBeRemoved);
		return diffs;
	}

	/**
	 * Builds a partial child bean for the parent workflow's history. With no field list, the child
	 * handler extracts its history fields from the stored record. With a list, only the listed
	 * fields the child has are copied, and nested beans are replaced by their ids; for example, a
	 * stage bean with id 12 is stored as 12.
	 */
	public void addHistoryForChildOperation(Long workflowId, Entity childEntity, String historyOperationName, String description, EntityBeanObject childObj, List<String> fieldsForDiff) throws Exception {
		EntityBeanObject	historyDiff;
		if (fieldsForDiff == null) {
			DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(childEntity);
			historyDiff = handler.getPartialFieldsForParentHistory(handler.getEntityDO(childObj.getId()));
		} else {
			historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
			for(String field : fieldsForDiff) {
				if (childObj.has(field)) {
					Object value = childObj.get(field);
					if(value instanceof EntityBeanObject) {
						Long assoEntityId = childObj.getEntityBeanObject(field).getId();
						historyDiff.put(field, assoEntityId);
					}else {
						historyDiff.put(field, childObj.get(field));
					}
				}
			}
		}
		// Passes no child DO or id map, so the overload below works from the partial bean alone.
		addHistoryForChildOperation(workflowId, childEntity, historyOperationName, description, historyDiff, null, null);
	}

	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc,
											List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		//Child updates are not recorded in the workflow history
	}

	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj,
											   DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// While a workflow is being duplicated, history records for its copied children are not
		// written.
		if(isDupicateOperation(APIContext.getAPIRequest())){
			return;
		}
		super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
													 DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The copy's own history record is stored under the "duplicate" operation instead of the
		// request's add.
		if(isDupicateOperation(APIContext.getAPIRequest())){
			operation = "duplicate";
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	/**
	 * Only ADD requests can be duplicates. A sub-request for another entity, such as a workflow
	 * child, walks up through its parent requests until it reaches one for this entity, which is
	 * then checked for the transient flag.
	 */
	private boolean isDupicateOperation(APIRequest req){
		if(req != null && req.operation.equals(EntityOperation.ADD)) {
			if (!req.entity.getName().equals(entity.getName()) && req instanceof APIRequest.SubApiRequest) {
				return isDupicateOperation(((APIRequest.SubApiRequest)req).getParentRequest());
			}
			if(Boolean.TRUE.equals(req.getTransientValue("duplicate"))){
				return true;
			}
		}
		return false;
	}

	@Override
	protected long getOperTimeForHistory() {
		try {
			// If the inherited time lookup throws, the current system time is used so the history
			// row still gets a time.
			return super.getOperTimeForHistory();
		}catch(Exception ex){
			return System.currentTimeMillis();
		}
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,
								  Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if(userId == null){
			// History rows without a given user are stamped with the current service desk user.
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> syslog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Builds text such as "Name: Std, Description: d, id: 4". The description is included only
		// when it changed and is not null.
		String msg = "";
		if (resultJSON != null) {
			msg += "Name: " + resultJSON.getString("name") + ", ";
			if (fieldDiff != null && fieldDiff.containsKey("description") && !resultJSON.isNull("description")) {
				msg += "Description: " + resultJSON.getString("description") + ", ";
			}
			msg += "id: " + resultJSON.getId();
		}
		syslog.put("message", msg);
		String module = "Workflow";
		if (resultJSON != null) {
			// The sub module becomes the module enum's name followed by " Workflow", or just
			// "Workflow" when there is no result bean.
			module = ModuleUtilForWf.getModule(resultJSON.getEntityBeanObject("module").optString("name")).name() + " " + module;
		}
		syslog.put("sub_module", module);
		return syslog;
	}

	@Override
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
		// Both sides of the diff are enriched the same way before the inherited formatting runs.
		previousValue = transformHistoryValue(operationName,fieldOrColumnName,previousValue);
		currentValue = transformHistoryValue(operationName,fieldOrColumnName,currentValue);
		return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	protected Object transformHistoryValue(String operationName, String fieldOrColumnName, Object value){
		try {
			// Only connector operations on source or target are enriched. The stored value is a
			// JSON string, and its <field>_statement.id names the statement whose name and port
			// name are added.
			if (operationName.startsWith("connector") && (fieldOrColumnName.equals("source") || fieldOrColumnName.equals("target"))) {
				if (value != null) {
					JSONObject valueJSON = new JSONObject((String) value);
					// From here on the parsed JSONObject is returned instead of the string. If a
					// later step throws, the exception is logged and the object is returned with
					// whatever it had gained so far.
					value=valueJSON;
					Long statementId = Long.valueOf(valueJSON.getJSONObject(fieldOrColumnName + "_statement").opt("id").toString());
					JSONObject port = valueJSON.optJSONObject(fieldOrColumnName + "_port");
					if (statementId != null) {
						StatementBean statement = WorkflowUtil.getStatementDetails(statementId);
						if (statement != null) {
							// Resolves the workflow's module through the thread-local lookup so
							// the module-specific util can translate the port id into a name.
							String module = WorkflowUtil.getWorkflowModuleFromThreadLocal((statement.getWorkflow()).getId());
							String portName;
							if (fieldOrColumnName.equals("source")) {
								portName = WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(statement, port.optString("id"));
							} else {
								portName = WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(statement, port.optString("id"));
							}
							port.put("name", portName);
							valueJSON.getJSONObject(fieldOrColumnName + "_statement").put("name", statement.getString("name"));
						}
					}
					valueJSON.put(fieldOrColumnName + "_port", port);
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting workflow history." , ex);
		}
		return value;
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception{
		// Partial data is read from the workflow cache, not from the handler's default lookup.
		return WorkflowUtil.getPartialDataFromCache(id);
	}

}
