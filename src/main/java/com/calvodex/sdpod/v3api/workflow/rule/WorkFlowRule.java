/*
 * Holds a rule as read for a run: its events and condition decide whether it applies, and its
 * actions list what it does, with a cascade flag for later rules. WorkFlowRule itself only nests
 * WorkFlowRuleDetail. A detail is built with chaining setters and filled through the live events
 * and actions lists. isApplicable checks the events first and evaluates the condition only when
 * they match.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of a workflow: when it applies (events and condition) and what it does (actions, in
 * order).
 */
public class WorkFlowRule {

    /**
     * Private and empty, so WorkFlowRule is never instantiated.
     */
    private WorkFlowRule() {
    }

    /**
     * One rule as read for a run.
     */
    public static class WorkFlowRuleDetail {

        private final Long ruleID;
        private final String name;
        private Long groupID;
        private WorkFlowCondition condition;
        /**
         * The events and actions lists are handed out live by their getters, so callers fill them
         * in place. Actions keep the order in which they were added.
         */
        private final List<WorkFlowEvent> events = new ArrayList<>();
        private final List<ActionDetail> actions = new ArrayList<>();
        /**
         * True unless it is set otherwise; this class does not read it.
         */
        private boolean cascade = true;

        public WorkFlowRuleDetail(Long ruleID, String name) {
            this.ruleID = ruleID;
            this.name = name;
        }

        public Long getRuleID() {
            return ruleID;
        }

        public String getName() {
            return name;
        }

        public Long getGroupID() {
            return groupID;
        }

        public WorkFlowRuleDetail setGroupID(Long groupID) {
            this.groupID = groupID;
            return this;
        }

        public WorkFlowCondition getCondition() {
            return condition;
        }

        public WorkFlowRuleDetail setCondition(WorkFlowCondition condition) {
            this.condition = condition;
            return this;
        }

        public List<WorkFlowEvent> getEvents() {
            return events;
        }

        public List<ActionDetail> getActions() {
            return actions;
        }

        /**
         * Whether later rules still run after this one matched.
         */
        public boolean isCascade() {
            return cascade;
        }

        public WorkFlowRuleDetail setCascade(boolean cascade) {
            this.cascade = cascade;
            return this;
        }

        /**
         * True when the rule runs on one of the events (or names none) and its condition is met.
         */
        public boolean isApplicable(List<WorkFlowEvent> currentEvents, EntityDOHolder bindings) throws Exception {
            // Events are compared with equals. A rule on [EDITED] fails for current events
            // [CREATED]. A rule with no events passes this check even for a null current list,
            // while a rule with events fails when the current list is null.
            if (!events.isEmpty() && (currentEvents == null || currentEvents.stream().noneMatch(events::contains))) {
                return false;
            }
            // Reached only after the event check, so the condition is never evaluated for events
            // the rule does not run on.
            return condition == null || condition.evaluate(bindings);
        }

        @Override
        public String toString() {
            // Gives the name with the rule id in brackets, such as "Assign (12)".
            return name + " (" + ruleID + ")";
        }
    }
}
