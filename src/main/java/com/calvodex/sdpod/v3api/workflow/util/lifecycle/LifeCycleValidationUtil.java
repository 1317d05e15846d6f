/*
 * Runs the checks a life cycle must pass and collects every failure into the given EntityMessages
 * instead of throwing, so one call reports all problems at once. validateLifeCycle fixes the
 * order: node checks over the LifeCycleGraph, then the per-transition checks, then template
 * associations. The node checks walk the graph breadth-first from the start node through
 * targetNodeEntityMap and compare each node with the active entities a subclass supplies.
 * Subclasses must provide those entities and the action and criteria validators; the remaining
 * checks are hooks that do nothing here or carry a default.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.validator.WFActionValidator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a life cycle before it is published: every node is an active entity (status) and can be
 * reached from the start node, each transition joins two nodes of the life cycle, and the
 * template associations are given. Modules add their own checks through the hooks.
 */
public abstract class LifeCycleValidationUtil {

    /**
     * Protected and non-final so a subclass can name its own module; it starts as "request".
     */
    protected String module = "request"; //No I18N

    protected LifeCycleValidationUtil() {
    }

    /**
     * Validates the life cycle given by its graph and transitions; failures go into em.
     */
    public void validateLifeCycle(LifeCycleBean lcBean, LifeCycleGraph lifeCycleGraph, ArrayList<TransitionBean> transitions, EntityMessages em) throws Exception {
        // Nodes are checked once for the whole graph, then each transition in list order. Every
        // check appends to em and none stops the rest, so the caller must inspect em afterwards to
        // know whether the life cycle passed.
        validateAllNodes(lifeCycleGraph, lcBean, em);
        for (TransitionBean transition : transitions) {
            validateTransistionIsAllowedOrNot(transition, em);
            validateMandatoryAndOptionalFields(transition, em);
        }
        validateTemplateAssociations(lifeCycleGraph, lcBean, em);
    }

    /**
     * The node entities that may be used (such as the active statuses).
     */
    protected abstract Collection getAllActiveNodeEntities() throws Exception;

    /**
     * Every node must be an active entity, the start node or the end node, and must be reachable
     * from the start node.
     */
    protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
        // With no node list the node checks are skipped entirely; the transitions and template
        // associations are still checked afterwards.
        if (lifeCycleGraph.nodeEntityIDs == null) {
            return;
        }
        // Breadth-first walk from the start node: for S->A, A->B and A->S the queue gives S, A, B
        // and then S again. The second S is dropped by the contains check, so cycles end, and
        // reachable becomes [S, A, B].
        Long start = LifeCycleUtil.getStartNode().getLong("entity_id");
        Long end = LifeCycleUtil.getEndNode().getLong("entity_id");
        Collection active = getAllActiveNodeEntities();
        ArrayList<Long> reachable = new ArrayList<>();
        LinkedList<Long> queue = new LinkedList<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            Long node = queue.poll();
            if (reachable.contains(node)) {
                continue;
            }
            reachable.add(node);
            LinkedList<Long> targets = lifeCycleGraph.targetNodeEntityMap.get(node);
            if (targets != null) {
                queue.addAll(targets);
            }
        }
        // Start and end are exempt from both checks, so the end node need not be reachable. A node
        // that is both inactive and unreachable is reported only as inactive, because of the
        // else-if.
        for (Long node : lifeCycleGraph.nodeEntityIDs) {
            if (node.equals(start) || node.equals(end)) {
                continue;
            }
            // A null active collection turns off the activity check, leaving only reachability.
            if (active != null && !active.contains(node)) {
                addFailure(em, "Node entity " + node + " is not active", "nodes"); //No I18N
            } else if (!reachable.contains(node)) {
                addFailure(em, "Node entity " + node + " cannot be reached from the start node", "nodes"); //No I18N
            }
        }
    }

    protected void validateTemplateAssociations(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
    }

    /**
     * A transition must not lead into the start node nor out of the end node.
     */
    protected void validateTransistionIsAllowedOrNot(TransitionBean transitionBean, EntityMessages em) throws Exception {
        Long source = transitionBean.getSourceNodeEntityID();
        Long target = transitionBean.getTargetNodeEntityID();
        // getLong gives a primitive that is boxed for equals, so a null source or target never
        // matches. Example: a transition into the start node, or one leaving the end node, fails;
        // one from the start node into the end node passes.
        if (Long.valueOf(LifeCycleUtil.getStartNode().getLong("entity_id")).equals(target) || Long.valueOf(LifeCycleUtil.getEndNode().getLong("entity_id")).equals(source)) {
            JSONObject messageObj = new JSONObject();
            // No rule is passed, so the detail carries only the transition and error_for
            // "transition"; the whole JSON object becomes the message text under code 4001.
            messageObj.put("values", new JSONArray().put(getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null))); //No I18N
            messageObj.put("display_message", "Transition not allowed"); //No I18N
            em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj.toString(), "transitions")); //No I18N
        }
    }

    protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean, EntityMessages em) throws Exception {
    }

    protected boolean isValidFieldInCriteria(String field, JSONObject criteriaMeta, TransitionBean transBean, String criteriaFor, WFRuleBean ruleBean, EntityMessages em) throws Exception {
        // A null meta accepts every field. Otherwise the full name or the part before the first
        // dot must be a key: "site.name" passes when meta has "site.name" or just "site".
        return criteriaMeta == null || criteriaMeta.has(field) || criteriaMeta.has(field.split("\\.")[0]);
    }

    protected void validateRuleFieldUpdateActions(WFActionBean actionBean, JSONObject ruleActionMetaInfo, TransitionBean transBean, EntityMessages em, WFRuleBean ruleBean) throws Exception {
    }

    protected abstract WFActionValidator getActionValidatorInstance() throws Exception;

    protected abstract WorkFlowCriteriaValidator getCriteriaValidatorInstance() throws Exception;

    /**
     * What an error names: the transition, and the rule and its kind when given.
     */
    protected JSONObject getTransitionAndRuleDetailsForError(TransitionBean transitionBean, WFRuleBean ruleBean, String errorFor, String ruleType) {
        JSONObject details = new JSONObject();
        if (transitionBean != null) {
            details.put("transition", new JSONObject().put("id", transitionBean.opt("id")).put("name", transitionBean.opt("name"))); //No I18N
        }
        if (ruleBean != null) {
            // JSONObject.NULL keeps the "type" key present with a JSON null when no rule type is
            // given, since putting a Java null would leave the key out.
            details.put("rule", new JSONObject().put("id", ruleBean.opt("id")).put("name", ruleBean.opt("name")).put("type", ruleType == null ? JSONObject.NULL : ruleType)); //No I18N
        }
        details.put("error_for", errorFor); //No I18N
        return details;
    }

    /**
     * Node failures share code 4001 with the transition failure and name the "nodes" field, so
     * they differ from it only by field and text.
     */
    private static void addFailure(EntityMessages em, String message, String field) {
        em.addMessageObj(new Message(MessageType.FAILED, 4001, message, field));
    }
}
