/*
 * Holds the rules of a run as ordered groups: WorkFlowRuleListDetail keeps the groups in the order
 * addGroup was called, and each RuleGroup carries its condition, its two matching flags and a list
 * of rules that callers fill through getRules. The outer class cannot be instantiated and only
 * scopes the two nested types. The lists are handed out live, so code that reads or adds rules
 * works on the same objects the run uses.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules a run considers, grouped in order.
 */
public class WorkFlowRuleList {

    private WorkFlowRuleList() {
    }

    /**
     * The groups of a run, each with its condition, its rules in order and how matching goes on.
     */
    public static class WorkFlowRuleListDetail {

        /**
         * Insertion order is the group order; getGroups hands out this list itself, not a copy.
         */
        private final List<RuleGroup> groups = new ArrayList<>();

        public List<RuleGroup> getGroups() {
            return groups;
        }

        public RuleGroup addGroup(Long groupID, WorkFlowCondition condition, boolean executeOnFirstMatch, boolean cascadeToNextGroup) {
            RuleGroup group = new RuleGroup(groupID, condition, executeOnFirstMatch, cascadeToNextGroup);
            groups.add(group);
            return group;
        }

        public int getRuleCount() {
            // Counts rules over all groups, e.g. groups with 2 and 3 rules give 5; no groups give
            // 0.
            return groups.stream().mapToInt(g -> g.rules.size()).sum();
        }
    }

    /**
     * A group of rules. With "execute on first match", only the first matching rule runs; without
     * "cascade to next group", a match in this group ends the run.
     */
    public static class RuleGroup {

        private final Long groupID;
        private final WorkFlowCondition condition;
        private final boolean executeOnFirstMatch;
        private final boolean cascadeToNextGroup;
        private final List<WorkFlowRule.WorkFlowRuleDetail> rules = new ArrayList<>();

        /**
         * Package-private, so outside this package groups come only from addGroup, which also
         * appends them to the detail.
         */
        RuleGroup(Long groupID, WorkFlowCondition condition, boolean executeOnFirstMatch, boolean cascadeToNextGroup) {
            this.groupID = groupID;
            this.condition = condition;
            this.executeOnFirstMatch = executeOnFirstMatch;
            this.cascadeToNextGroup = cascadeToNextGroup;
        }

        public Long getGroupID() {
            return groupID;
        }

        public WorkFlowCondition getCondition() {
            return condition;
        }

        public boolean isExecuteOnFirstMatch() {
            return executeOnFirstMatch;
        }

        public boolean isCascadeToNextGroup() {
            return cascadeToNextGroup;
        }

        public List<WorkFlowRule.WorkFlowRuleDetail> getRules() {
            return rules;
        }
    }
}
