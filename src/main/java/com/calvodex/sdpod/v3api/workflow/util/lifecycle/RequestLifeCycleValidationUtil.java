/*
 * Adds request-specific checks to the generic lifecycle validation in LifeCycleValidationUtil,
 * working on statuses as lifecycle nodes. Most overrides call the base method first and then add
 * their own rules. These cover pending and stop-clock statuses, transitions into the Cancelled
 * status, during-mandatory fields and approval_status criteria on transitions out of Start, and
 * counting requests per status. Problems are not thrown; each one is added as a FAILED Message to
 * the EntityMessages passed in, so all checks keep running. Two methods also record state on
 * transient objects obtained from the current API request: the service template flag and the site
 * chosen by a field-update action.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.WFActionValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rulevalidator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleValidationUtil extends LifeCycleValidationUtil
{
	/**
	 * The one shared instance, built once by the static block when the class loads; getInstance
	 * hands out this object, and no per-call state is kept in fields.
	 */
	private static RequestLifeCycleValidationUtil	rlcValidationUtil = null;

	private static Logger							logger	= Logger.getLogger(RequestLifeCycleValidationUtil.class.getName());

	static
	{
		rlcValidationUtil = new RequestLifeCycleValidationUtil();
	}

	/*
	 * method - getInstance
	 * params - none
	 * return - RequestLifeCycleValidationUtil Object
	 * throws - Exception
	 * desc - to get instance
	 */
	public static RequestLifeCycleValidationUtil getInstance() throws Exception
	{
		// Always returns the same object; the static block has already run by the time any static
		// method can be called.
		return rlcValidationUtil;
	}

	/*
	 * method - RequestLifeCycleValidationUtil
	 * params - none
	 * return - none
	 * throws - none
	 * desc - runs only once from the executing instance rlcValidationUtil
	 */
	protected RequestLifeCycleValidationUtil()
	{
	}

	/*
	 * method - getAllActiveNodeEntities
	 * params - none
	 * return - Collection - returns keyset of the status definition map
	 * throws - Exception
	 * desc - to get all active status ids
	 */
	protected Collection getAllActiveNodeEntities() throws Exception
	{
		HashMap<Long, ArrayList<Object>> statusDef = StatusUtil.getInstance().getStatusDefinition(false);
		// The result is the map's key-set view, so it holds the status ids of the definition map
		// returned by getStatusDefinition(false).
		return statusDef.keySet();
	}

	/*
	 * method - validateAllNodes
	 * params - 1. LifeCycleGraph lifeCycleGraph - lc graph
	 *          lcBean - lifecycle bean
	 *          em - error mesasge obj
	 * return - none
	 * throws - Exception
	 * desc - common validation for all nodes
	 */
	@Override
	protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception
	{
		// Base node checks run first, so their messages are added before the request-specific ones
		// below.
		super.validateAllNodes(lifeCycleGraph, lcBean, em);
		if (lifeCycleGraph.nodeEntityIDs != null)
		{
			// Maps status id to display name; used only to name the source and target statuses in
			// error messages.
			Hashtable statusIdToNameMap = SDUtil.getAllStatusName();
			DataObject statusDO;
			Row pendingStatusRow;
			Row pendingStopClockStatusRow;
			HashSet<Long> pendingStatusSet = new HashSet<Long>();
			HashSet<Long> pendingStopClockStatusSet = new HashSet<Long>();
			// If no definition DataObject comes back, both sets stay empty and every status counts
			// as not pending, so none of the pending checks below can report anything.
			statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			if (statusDO != null)
			{
				// 0 - equal comparator
				Criteria pendingCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
				Iterator pendingRowIter = statusDO.getRows("StatusDefinition", pendingCrit);
				while (pendingRowIter.hasNext())
				{
					pendingStatusRow = (Row) pendingRowIter.next();
					// Collects every status whose ISPENDING flag is true.
					pendingStatusSet.add((Long) pendingStatusRow.get("STATUSID"));
				}
				// Because this criteria adds stop-clock to the pending condition, every id in
				// pendingStopClockStatusSet is also in pendingStatusSet.
				Criteria stopClockCrit = pendingCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0));
				Iterator pendingStopClockRowIter = statusDO.getRows("StatusDefinition", stopClockCrit);
				while (pendingStopClockRowIter.hasNext())
				{
					pendingStopClockStatusRow = (Row) pendingStopClockRowIter.next();
					pendingStopClockStatusSet.add((Long) pendingStopClockStatusRow.get("STATUSID"));
				}
			}
			Boolean isSourceStatusPending, isTargetStatusPending, isSourceStatusPendingStopClock, isTargetStatusPendingStopClock;
			String sourceStatusName, targetStatusName;
			Long sourceStatusID, targetStatusID;
			LinkedList<Long> nodesConnectedToSource;
			// The list the graph stores under the End node's id in sourceNodeEntityMap; when it is
			// null, no completed-to-pending transitions are counted.
			LinkedList<Long> endNodesList = (LinkedList) lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
			ListIterator<Long> allNodesIter = lifeCycleGraph.nodeEntityIDs.listIterator();
			while (allNodesIter.hasNext())
			{
				sourceStatusID = allNodesIter.next();
				if (sourceStatusID != null)
				{
					// Start and End are pseudo-nodes and not real statuses, so they are not
					// validated as sources.
					if (sourceStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) || sourceStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))
					{
						continue;
					}
					isSourceStatusPending = pendingStatusSet.contains(sourceStatusID);
					isSourceStatusPendingStopClock = pendingStopClockStatusSet.contains(sourceStatusID);
					// The nodes this source connects to, as stored in targetNodeEntityMap; a
					// source with no entry is skipped.
					nodesConnectedToSource = (LinkedList) lifeCycleGraph.targetNodeEntityMap.get(sourceStatusID);
					if (nodesConnectedToSource != null)
					{
						Iterator<Long> nodesIter = nodesConnectedToSource.listIterator();
						// Reset for each source, so the limit checked after the loop applies per
						// source status.
						int numberOfCompletedToPendingTrans = 0;
						sourceStatusName = (String) statusIdToNameMap.get(sourceStatusID);
						while (nodesIter.hasNext())
						{
							targetStatusID = nodesIter.next();
							// Transitions that lead back to Start are ignored entirely.
							if (targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
							{
								continue;
							}
							String errorMessage = null;
							// A non-pending source may go to End. It may not go to a pending
							// stop-clock status; for example, Open to an on-hold status with the
							// clock stopped gives an error. A pending target that appears in
							// endNodesList is only counted.
							if (!isSourceStatusPending)
							{
								if (targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))
								{
									continue;
								}
								isTargetStatusPending = pendingStatusSet.contains(targetStatusID);
								isTargetStatusPendingStopClock = pendingStopClockStatusSet.contains(targetStatusID);
								if (isTargetStatusPending && isTargetStatusPendingStopClock)
								{
									errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.hold.status");
								}
								else if (isTargetStatusPending && endNodesList != null && endNodesList.contains(targetStatusID))
								{
									numberOfCompletedToPendingTrans++;
								}
							}
							else
							{
								// A pending source may go to any status except End.
								if (targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))
								{
									errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.pending.to.end.node");
								}
							}
							if (errorMessage != null)
							{
								targetStatusName = null;
								if (targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
								{
									targetStatusName = LifeCycleUtil.getStartNode().get("name").toString();
								}
								else if (targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))
								{
									// End is not in the status name map, so its name comes from
									// the End node object itself.
									targetStatusName = LifeCycleUtil.getEndNode().get("name").toString();
								}
								else
								{
									targetStatusName = (String) statusIdToNameMap.get(targetStatusID);
								}
								JSONObject messageObject = new JSONObject();
								// Builds the message from the source name, the target name and the
								// specific reason, localised for the current API user; this needs
								// a current API request.
								String display_msg = LifeCycleUtil.getI18NedMessage("admin.lifecycle.transition.invalid", new String[]
								{ sourceStatusName, targetStatusName, errorMessage }, APIContext.getAPIRequest().userId);
								messageObject.put("display_message", display_msg);
								em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.INVALID_TRANSITION_BETWEEN_STATUSES.getCode(), messageObject, "transitions"));
							}
						}
						// Two or more counted targets from one source, for example two pending
						// statuses listed under End, add one message for that source, not one per
						// transition.
						if (numberOfCompletedToPendingTrans > 1)
						{
							JSONObject messageObject = new JSONObject();
							messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.pending.status"));
							em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.NO_OF_TRANSITIONS_BETWEEN_END_PENDING.getCode(), messageObject, "transitions"));
						}
					}
				}
			}
		}
	}

	/*
	 * method - getNodeEntitiesInUse
	 * params - 1. Long lifeCycleId - id
	 *          2. LifeCycleGraph lifeCycleGraph - graph
	 * 			 3. ArrayList<Long> nodeEntityIds - nodes ids
	 * return - JSONArray - array containing nodes which are used
	 * throws - Exception
	 * desc - to get nodes that are used
	 */
	protected JSONArray getNodeEntitiesInUse(Long lifeCycleId, LifeCycleGraph lifeCycleGraph, ArrayList<Long> nodeEntityIds) throws Exception
	{
		JSONArray nodesInUse = new JSONArray();
		// A null or empty id list returns an empty array without running the query.
		if (nodeEntityIds != null && nodeEntityIds.size() > 0)
		{
			// Counts work orders per status: WorkOrder is inner-joined to WorkOrderStates and
			// grouped by STATUSID, and the count of WORKORDERID is selected.
			SelectQuery requestsQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
			// 2 - inner join
			Join woStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]
			{ "WORKORDERID" }, new String[]
			{ "WORKORDERID" }, 2);
			requestsQuery.addJoin(woStatesJoin);
			List<Column> gpColumnList = new ArrayList<Column>();
			gpColumnList.add(Column.getColumn("WorkOrderStates", "STATUSID"));
			GroupByClause clause = new GroupByClause(gpColumnList);
			requestsQuery.setGroupByClause(clause);
			Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
			col.setColumnAlias("Count");
			requestsQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
			requestsQuery.addSelectColumn(col);
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToLifecycle"));
			subQuery.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToLifecycle", "LIFECYCLEID"), lifeCycleId, 0));
			// The subquery picks the ids of work orders tied to this lifecycle in
			// WorkOrderToLifecycle; the outer criteria keeps only those work orders, and only
			// those whose status is in nodeEntityIds.
			DerivedColumn woId = new DerivedColumn("WORKORDERID", subQuery);
			// 8 - in comparator
			Criteria requestsCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 8);
			requestsCriteria = requestsCriteria
					.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), nodeEntityIds.toArray(), 8));
			requestsQuery.setCriteria(requestsCriteria);
			CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(requestsQuery);
			if (model != null)
			{
				int count = model.getRowCount();
				if (count > 0)
				{
					JSONObject val, statusObj;
					Long statusID;
					Integer total;
					for (int i = 0; i < count; i++)
					{
						// Column 0 is STATUSID and column 1 is the count, following the order in
						// which the select columns were added.
						statusID = (Long) model.getValueAt(i, 0);
						total = (Integer) model.getValueAt(i, 1);
						// Statuses with a missing or non-positive count are left out.
						if (total == null || total <= 0)
						{
							continue;
						}
						val = new JSONObject();
						// The status object's id is replaced with entity_id. For example, 3
						// requests in one status give {"node": {..., "entity_id": id},
						// "entity_count": 3}; statuses with no API object are skipped.
						statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusID, false);
						if (statusObj != null)
						{
							statusObj.put("entity_id", statusID);
							statusObj.remove("id");
							val.put("node", statusObj);
							val.put("entity_count", total);
							nodesInUse.put(val);
						}

					}
				}
			}
		}
		return nodesInUse;
	}

	/*
	 * method - validateMandatoryAndOptionalFields
	 * params - 1. TransitionBean transitionBean - trans bean
	 *          2. EntityMessages em - error msg obj
	 * return - none
	 * throws - Exception
	 * desc - to validate mandatory and optional fields of transition
	 */
	@Override
	protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean, EntityMessages em) throws Exception
	{
		super.validateMandatoryAndOptionalFields(transitionBean, em);

		ArrayList<String> invalidFields = new ArrayList<String>();
		JSONArray mandatoryFields = transitionBean.getDuringMandatoryFields();

		// Applies only to transitions that leave the Start node and have during-mandatory fields
		// set.
		if (mandatoryFields != null && transitionBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
		{
			for (int i = 0; i < mandatoryFields.length(); i++)
			{
				String value = mandatoryFields.get(i).toString();
				// These five fields are rejected as during-mandatory from Start; any other value
				// passes.
				if ("tasks".equals(value) || "checklists".equals(value) || "note_comments".equals(value) || "worklog".equals(value)
						|| "depends_on_requests".equals(value))
				{
					invalidFields.add(value);
				}
			}
			// All offending fields go into one message. For example, ["subject","tasks","worklog"]
			// reports the values ["tasks","worklog"].
			if (invalidFields.size() > 0)
			{
				JSONObject messageObject = new JSONObject();
				messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.transition.start.during.mandatory.invalid"));
				messageObject.put("values", new JSONArray(invalidFields));
				Message msg = new Message(MessageType.FAILED, APICodes.CodeEnum.INVALID_DURING_MANDATORY_FROM_START.getCode(), messageObject, "transitions.during.mandatory_fields");
				em.addMessageObj(msg);

			}
		}
	}

	/*
	 * method - getActionValidatorInstance
	 * params - none
	 * return - WFActionValidator object
	 * throws - Exception
	 * desc - to get instance of client specific Action validator class
	 */
	protected WFActionValidator getActionValidatorInstance() throws Exception
	{
		// Uses the validator registered for the request_rule_action entity.
		return (WFActionValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("request_rule_action"));
	}

	/*
	 * method - validateTransistionIsAllowedOrNot
	 * params - 1. TransitionBean transitionBean - trans bean
	 *          2. EntityMessages em - error msg obj
	 * return - none
	 * throws - Exception
	 * desc - to check if transition is allowed or not
	 */
	@Override
	protected void validateTransistionIsAllowedOrNot(TransitionBean transitionBean, EntityMessages em) throws Exception
	{
		super.validateTransistionIsAllowedOrNot(transitionBean, em);
		// The Cancelled status id is looked up by name; if the lookup gives null, equals never
		// matches and this check does nothing.
		Long requestCancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
		Long sourceNodeEntityId = transitionBean.getSourceNodeEntityID();
		Long targetNodeEntityId = transitionBean.getTargetNodeEntityID();
		if (targetNodeEntityId.equals(requestCancelStatusId))
		{
			// A Cancelled target is rejected when the source is Start or any completed status;
			// transitions from other statuses pass.
			if (sourceNodeEntityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) || StatusUtil.getInstance().getCompletedStatusIDs().contains(sourceNodeEntityId))
			{
				String errorMsg = null;
				if (sourceNodeEntityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
				{
					errorMsg = "Incoming transition for cancelled status is not allowed from Start node.";
				}
				else
				{
					errorMsg = "Incoming transition for cancelled status is not allowed from completed status.";
				}
				JSONObject messageObj = new JSONObject();
				// Describes the offending transition, with no rule, for the message's values
				// array.
				JSONObject valObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				messageObj.put("values", new JSONArray().put(valObj));
				messageObj.put("display_message", errorMsg);
				// The code 4001 and the path transitions.source_node point the client at the
				// source node of the transition.
				Message msg = new Message(MessageType.FAILED, 4001, messageObj, "transitions.source_node");
				em.addMessageObj(msg);
			}
		}
	}

	/*
	 * method - getCriteriaValidatorInstance
	 * params - none
	 * return - WorkFlowCriteriaValidator object
	 * throws - Exception
	 * desc - to get instance of criteria validator class
	 */
	protected WorkFlowCriteriaValidator getCriteriaValidatorInstance() throws Exception
	{
		// Builds a new validator on each call, for the entity named by the inherited module field.
		return new RequestWorkFlowCriteriaValidator(Entity.getByName(module), null);
	}

	/*
	 * method - validateTemplateAssociations
	 * params - 1. LifeCycleGraph lifeCycleGraph - graph
	 *          2. LifeCycleBean lcBean - lc bean
	 *          3. EntityMessages em - error msg obj
	 * return - none
	 * throws - Exception
	 * desc - to validate template associations
	 */
	@Override
	protected void validateTemplateAssociations(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception
	{
		super.validateTemplateAssociations(lifeCycleGraph, lcBean, em);
		JSONArray templateAssociations = lcBean.getTemplateAssociation();
		boolean isServiceTemplatePresent = false;

		// Stops at the first associated template that is a catalog (service) template.
		for (int i = 0; i < templateAssociations.length(); i++)
		{
			Long templateId = ((JSONObject) templateAssociations.get(i)).getLong("id");
			if (WOTemplateUtil.getInstance().isCatalogTemplate(templateId))
			{
				isServiceTemplatePresent = true;
				break;
			}
		}

		// When a service template is found and an API request is in progress, the request's
		// work-order transient object is told to load UDFs for "service"; without a request,
		// nothing is recorded.
		if (isServiceTemplatePresent && APIContext.getAPIRequest() != null)
		{
			WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			transObj.setLoadUdfFor("service");
		}
	}

	/*
	 * method - isValidFieldInCriteria
	 * params - 1. String field - field name
	 *          2. JSONObject criteriaMeta - criteria JSON
	 * 			 3. TransitionBean transBean - trans bean
	 * 			 4. String criteriaFor - criteria for(before,during or after)
	 * 			 5. WFRuleBean ruleBean - rule bean
	 * 			 6. EntityMessages em - error msg obj
	 * return - boolean - true/false
	 * throws - Exception
	 * desc - check is field is valid or not
	 */
	@Override
	protected boolean isValidFieldInCriteria(String field, JSONObject criteriaMeta, TransitionBean transBean, String criteriaFor, WFRuleBean ruleBean, EntityMessages em) throws Exception
	{
		String criteriaUsedIn = "", criteriaRuleType = "";
		// Maps the rule phase to the message path and rule type; any other value leaves both as
		// empty strings.
		if (criteriaFor.equals("before"))
		{
			criteriaUsedIn = "transitions.before.before_rule.criteria";
			criteriaRuleType = "before_rule";
		}
		else if (criteriaFor.equals("during"))
		{
			criteriaUsedIn = "transitions.during.during_rules.criteria";
			criteriaRuleType = "during_rules";
		}
		else if (criteriaFor.equals("after"))
		{
			criteriaUsedIn = "transitions.after.after_rules.criteria";
			criteriaRuleType = "after_rules";
		}
		// approval_status (any case) is not allowed in criteria on transitions from Start. It is
		// rejected before the base check runs, so the base adds no messages for it.
		if (field.equalsIgnoreCase("approval_status") && transBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
		{
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, ruleBean, "transition", criteriaRuleType);
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.start.approval_status.not.allowed"));
			em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj, criteriaUsedIn + "." + "field"));
			return false;
		}
		// Otherwise the result is exactly the base class's verdict.
		if (super.isValidFieldInCriteria(field, criteriaMeta, transBean, criteriaFor, ruleBean, em))
		{
			return true;
		}
		return false;
	}

	/*
	 * method - validateRuleFieldUpdateActions
	 * params - 1. WFActionBean actionBean - action bean
	 *          2. JSONObject ruleActionMetaInfo - action metainfo
	 * 			 3. TransitionBean transBean - transition bean
	 * 			 4. EntityMessages em - msg object
	 * 			 5. WFRuleBean ruleBean - rule bean
	 * return - none
	 * throws - Exception
	 * desc - validates a field update action
	 */
	@Override
	protected void validateRuleFieldUpdateActions(WFActionBean actionBean, JSONObject ruleActionMetaInfo, TransitionBean transBean, EntityMessages em, WFRuleBean ruleBean) throws Exception
	{
		if (actionBean != null && actionBean.getFieldUpdateActions() != null)
		{
			Object actionSiteId = null;
			Boolean isSiteAvailable = false;
			EntityBeanObject fieldActionBean;
			String fieldName;
			Object fieldValue;
			JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
			// Looks for the first site update with a concrete value; entries must be
			// EntityBeanObject instances for the cast to work.
			for (int j = 0; j < fieldActionsArr.length(); j++)
			{
				fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
				fieldName = fieldActionBean.getString("name");
				if (fieldName.equals("site"))
				{
					isSiteAvailable = true;
					fieldValue = fieldActionBean.opt("value");
					// skip placeholder values of the form $(...)
					if (fieldValue != null && !(String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")))
					{
						actionSiteId = fieldValue;
						// "-1" means no site, so it is stored as null. For example, "5" is stored
						// as "5", while "-1" ends the scan with null.
						if (String.valueOf(fieldValue).equals("-1"))
						{
							actionSiteId = null;
						}
						break;
					}
				}
			}
			// The chosen site, or null if none was found, is stored on the lifecycle transient
			// object for the current API request.
			LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			transObj.setReqFieldUpdateSite(actionSiteId);
		}
		// The base validation runs after the site is stored, and it still runs when actionBean or
		// its field-update actions are null.
		super.validateRuleFieldUpdateActions(actionBean, ruleActionMetaInfo, transBean, em, ruleBean);
	}
}
