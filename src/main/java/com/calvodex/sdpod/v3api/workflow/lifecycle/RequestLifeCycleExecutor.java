/*
 * Runs only at executePreDBFlows. It decides the request's life cycle and status move on the new
 * WorkOrder bean before that bean is written. The public Boolean flags are set by the caller
 * beforehand. They are read through Boolean.TRUE.equals, so a null flag acts as false. The loaded
 * life cycle is kept in lifeCycleData for hasLifeCycle and getLifeCycleData after the run.
 * Otherwise the outcome is a change to the new bean or an SDPAPIException, with code 4001 for a
 * refused status change and 4012 for a missing mandatory field.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a request on its life cycle: before the write it attaches the template's life cycle to a
 * new request and refuses a status change that no transition of the life cycle allows (or keeps
 * the old status when told to ignore it), recording the transition taken; the transition's
 * during-mandatory fields must then have values.
 */
public class RequestLifeCycleExecutor extends WorkFlowExecutor {

    private static final Logger LOGGER = Logger.getLogger(RequestLifeCycleExecutor.class.getName());

    public Boolean canResetToDefaultForInvalidTransition = false;
    public Boolean resetLifeCycle = false;
    public Boolean skipBeforeRoleValidation = false;
    public Boolean skipDuringRulesValidation = false;
    public Boolean skipMandatoryValidation = false;
    public Boolean skipBeforeRuleValidation = false;
    public Boolean ignoreNewValueForInvalidTransition = false;
    public Boolean skipLifeCycle = false;
    public Boolean returnI18NValuesForException = false;

    private static final List<String> NON_VALUE_FIELDS = Arrays.asList("tasks", "checklists", "note_comments", "worklog", "depends_on_requests"); //No I18N

    /**
     * Null before executePreDBFlows runs, when it returns early, and when the request has no life
     * cycle.
     */
    private LifeCycleInstanceData lifeCycleData;

    public RequestLifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    /**
     * Whether the request being written follows a life cycle.
     */
    public boolean hasLifeCycle() {
        return lifeCycleData != null;
    }

    public LifeCycleInstanceData getLifeCycleData() {
        return lifeCycleData;
    }

    @Override
    public void executePreDBFlows() throws Exception {
        // Returns before any lookup, so lifeCycleData keeps its earlier value.
        if (Boolean.TRUE.equals(skipLifeCycle) || workFlowExecutionIO.bindings == null) {
            return;
        }
        JSONObject newObj = workFlowExecutionIO.bindings.getNewEntityObject();
        JSONObject oldObj = workFlowExecutionIO.bindings.getOldEntityObject();
        // Only WorkOrder beans are checked; any other entity passes unchanged.
        if (!(newObj instanceof WorkOrder)) {
            return;
        }
        WorkOrder newBean = (WorkOrder) newObj;
        WorkOrder oldBean = oldObj instanceof WorkOrder ? (WorkOrder) oldObj : null;
        RequestLifeCycleUtil util = RequestLifeCycleUtil.getInstance();
        // An existing request keeps its stored life cycle unless resetLifeCycle is set. A new
        // request, a reset, or a request with none falls back to the life cycle of its template.
        Long lifeCycleID = oldBean == null || Boolean.TRUE.equals(resetLifeCycle) ? null : oldBean.getLifeCycleID();
        if (lifeCycleID == null) {
            lifeCycleID = util.getLifeCycleForTemplate(newBean.getTemplateID());
        }
        lifeCycleData = util.getLifeCycleInstanceData(lifeCycleID);
        // No life cycle means no status check and no mandatory fields.
        if (lifeCycleData == null) {
            return;
        }
        if (newBean.getLifeCycleID() == null || !lifeCycleID.equals(newBean.getLifeCycleID())) {
            newBean.setLifeCycleID(lifeCycleID);
        }
        Long start = LifeCycleUtil.getStartNode().getLong("entity_id");
        // A missing old bean counts as an add even for other operations. Adds move from the start
        // node's entity, not from a stored status.
        boolean isAdd = workFlowExecutionIO.entityOperation == EntityOperation.ADD || oldBean == null;
        Long fromStatus = isAdd ? start : oldBean.getStatusID();
        Long toStatus = newBean.getStatusID();
        // On an edit that keeps the status, the method returns before validation, so no transition
        // is recorded and no mandatory field is checked. A null new status on an edit goes on and
        // is judged an invalid move.
        if (!isAdd && toStatus != null && toStatus.equals(fromStatus)) {
            return;
        }
        // These are the statuses reachable by one transition from the current status.
        ArrayList<Long> valid = lifeCycleData.getNextNodeEntityIDs(fromStatus);
        if (toStatus == null || !valid.contains(toStatus)) {
            // On an add, either a missing status or any invalid status when
            // canResetToDefaultForInvalidTransition is set becomes the first reachable status. For
            // example, if start leads to [5, 7], a new request with status 9 and the flag set gets
            // 5. Without the flag it is refused.
            if (isAdd && (toStatus == null || Boolean.TRUE.equals(canResetToDefaultForInvalidTransition)) && !valid.isEmpty()) {
                toStatus = valid.get(0);
                newBean.setStatusID(toStatus);
            } else if (!isAdd && Boolean.TRUE.equals(ignoreNewValueForInvalidTransition)) {
                newBean.setStatusID(fromStatus);
                return;
            } else {
                LOGGER.log(Level.INFO, "Status change {0} -> {1} refused by life cycle {2}", new Object[]{fromStatus, toStatus, lifeCycleID}); //No I18N
                throw new SDPAPIException("Status change is not allowed by the request life cycle", 4001, "status"); //No I18N
            }
        }
        // The new status is reachable from the old one here, so the scan finds a transition. Its
        // bean comes from the same addTransition call, so it is present too.
        Long transitionID = lifeCycleData.getTransitionIDForNodePair(fromStatus, toStatus);
        newBean.setCurrentTransitionID(transitionID);
        if (!Boolean.TRUE.equals(skipMandatoryValidation) && transitionID != null) {
            checkDuringMandatoryFields(lifeCycleData.getTransitionBeanFromMap(transitionID).getDuringMandatoryFields(), newBean, oldBean);
        }
    }

    /**
     * A transition's during-mandatory request fields must have a value after the write (the new
     * value, else the stored one); tasks, checklists, notes, worklogs and linked requests are not
     * values of the request and are left to their own checks.
     */
    private void checkDuringMandatoryFields(JSONArray mandatoryFields, WorkOrder newBean, WorkOrder oldBean) throws Exception {
        // A null array means there is nothing to check.
        for (int i = 0; mandatoryFields != null && i < mandatoryFields.length(); i++) {
            String field = mandatoryFields.get(i).toString();
            if (NON_VALUE_FIELDS.contains(field)) {
                continue;
            }
            // The new bean's value is used when it carries the field or when there is no old bean;
            // otherwise the stored value is used. For example, an edit that omits "priority" is
            // judged by the old priority, while one that sends a blank "subject" is judged by that
            // blank.
            Object value = newBean.has(field) || oldBean == null ? newBean.opt(field) : oldBean.opt(field);
            // Null, JSONObject.NULL and strings that are blank after trimming fail. An empty
            // object or array passes, because its text is "{}" or "[]".
            if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty()) {
                LOGGER.log(Level.INFO, "Mandatory field {0} of the life cycle transition not given", field); //No I18N
                // The first missing field throws, so later fields are not reported.
                throw new SDPAPIException(4012, field);
            }
        }
    }
}
