/*
 * Holds a static registry of workflow configurations, keyed by module and then by WorkFlowType,
 * with a parallel registry in ActionConfig keyed by module and ActionType. Each lookup first calls
 * loadModules, so registrations made while module utilities load are in place before the maps are
 * read. Each configuration lists the invocation times it runs at, the factory, executor and
 * event-factory classes, and a dispatcher class for each return operation at each invocation time,
 * set through chaining setters. The nested enums turn stored names into constants. Each accepts
 * the stored value or the constant name, ignoring case, and each has its own fallback when nothing
 * matches.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration of one kind of workflow (business rules, custom triggers, life cycle...) of one
 * module: when it runs, which classes build and run it, and which operations an external action
 * (script or class) may return. Configurations are registered per module and type at start.
 */
public class WorkFlowConfig extends RuleConfig {

    /**
     * Maps module to (workflow type to configuration), and both levels are ConcurrentHashMap. A
     * null module therefore throws NullPointerException in register and in every lookup.
     */
    private static final Map<String, Map<WorkFlowType, WorkFlowConfig>> CONFIGS = new ConcurrentHashMap<>();

    /**
     * Kinds of workflow, with the id stored in history and timer rows and the rule type name
     * stored on rules.
     */
    public enum WorkFlowType {
        /**
         * The ids are read back by getValueForId, and the rule type names by getValueForString.
         */
        BUSINESS_RULES(1, "business_rules"),
        CUSTOM_TRIGGER(2, "custom_triggers"),
        LIFE_CYCLE(3, "life_cycle"),
        SIMPLE_TIMERS(4, "timers"),
        PRE_RULES(5, "pre_rules"),
        POST_RULES(6, "post_rules"),
        CUSTOM_MENU(7, "custom_menu");

        private final int id;
        private final String ruleType;

        WorkFlowType(int id, String ruleType) {
            this.id = id;
            this.ruleType = ruleType;
        }

        public int getId() {
            return id;
        }

        public String getRuleType() {
            return ruleType;
        }

        /**
         * Scans every constant, so getValueForId(4) gives SIMPLE_TIMERS and getValueForId(8) gives
         * null.
         */
        public static WorkFlowType getValueForId(int id) {
            for (WorkFlowType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Matches the rule type or the constant name, so "timers" and "simple_timers" both give
         * SIMPLE_TIMERS. Null or unknown input gives null, because equalsIgnoreCase(null) is
         * false.
         */
        public static WorkFlowType getValueForString(String str) {
            for (WorkFlowType type : values()) {
                if (type.ruleType.equalsIgnoreCase(str) || type.name().equalsIgnoreCase(str)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Whether a workflow runs before the entity is written (and may change it) or after.
     */
    public enum WorkFlowInvocationType {
        PRE_DB, POST_DB
    }

    /**
     * Kinds of rule action, by the type name stored on actions.
     */
    public enum ActionType {
        FIELD_UPDATE("field_update"),
        NOTIFICATION("notification"),
        SET_SLA("set_sla"),
        TIMER("timer"),
        SCRIPT("script"),
        EXECUTE_CLASS("execute_class"),
        CUSTOM_FUNCTION("custom_function"),
        WEBHOOK("webhook"),
        TASK("task"),
        ABORT("abort"),
        SUB_RULES("sub_rules");

        private final String type;

        ActionType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * The action type for a stored name, ignoring case; null when unknown.
         */
        public static ActionType getValueForString(String str) {
            if (str == null) {
                return null;
            }
            for (ActionType t : values()) {
                if (t.type.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * How a notification is sent.
     */
    public enum NotificationModeType {
        E_MAIL("email"), SMS("sms");

        private final String mode;

        NotificationModeType(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }

        /**
         * Unlike the other parsers here, an unknown or null mode falls back to E_MAIL instead of
         * null, so a misspelt mode still sends email.
         */
        public static NotificationModeType getValueForString(String str) {
            for (NotificationModeType t : values()) {
                if (t.mode.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str)) {
                    return t;
                }
            }
            return E_MAIL;
        }
    }

    /**
     * How a field update treats a multi-valued field: set it, add to it, take from it, or clear it.
     */
    public enum FieldUpdateConfigType {
        SET("set", "Set"), APPEND("append", "Append"), REMOVE("remove", "Remove"), REMOVE_ALL("remove_all", "Remove all"); //No I18N

        private final String updateConfigValue;
        private final String displayValue;

        FieldUpdateConfigType(String updateConfigValue, String displayValue) {
            this.updateConfigValue = updateConfigValue;
            this.displayValue = displayValue;
        }

        public String getUpdateConfigValue() {
            return updateConfigValue;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        /**
         * The type for a stored value, ignoring case; SET when unknown or absent.
         */
        public static FieldUpdateConfigType getValueForString(String str) {
            // "REMOVE_ALL" and "remove_all" both match, but "removeall" or null gives SET.
            for (FieldUpdateConfigType t : values()) {
                if (t.updateConfigValue.equalsIgnoreCase(str) || t.name().equalsIgnoreCase(str)) {
                    return t;
                }
            }
            return SET;
        }
    }

    /**
     * Operations that a script or class run as an external action may hand back, some under a
     * second name.
     */
    public enum ExternalActionReturnOperationType {
        /**
         * Only the approval-stage operations have a second name. For the others, getAlias returns
         * null and hasAlias returns false.
         */
        UPDATE(null),
        NOTIFICATION(null),
        ADD_NOTE(null),
        ADD_APPROVAL_STAGE("ADD_APPROVAL_LEVEL"),
        SET_APPROVAL_STAGE("SET_APPROVAL_LEVEL"),
        ADD_APPROVAL(null),
        SET_APPROVAL(null);

        private final String alias;

        ExternalActionReturnOperationType(String alias) {
            this.alias = alias;
        }

        public boolean hasAlias() {
            return alias != null;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Matches the constant name or the alias, so "set_approval_level" gives
         * SET_APPROVAL_STAGE. Null input gives null, because the alias is null-checked and
         * equalsIgnoreCase(null) is false.
         */
        public static ExternalActionReturnOperationType getValueForString(String str) {
            for (ExternalActionReturnOperationType t : values()) {
                if (t.name().equalsIgnoreCase(str) || (t.alias != null && t.alias.equalsIgnoreCase(str))) {
                    return t;
                }
            }
            return null;
        }
    }

    protected final WorkFlowType workFlowType;
    /**
     * Replaced as a whole by setInvocationTypes and read by getWorkflowConfs and isInvokedAt.
     * getInvocationTypes hands out this live list, so changes made by callers also change the
     * registered configuration.
     */
    protected final List<WorkFlowInvocationType> invocationTypes = new ArrayList<>();
    /**
     * These are raw Class values. Only the executor setter limits its argument, to
     * WorkFlowExecutor subclasses.
     */
    protected Class workFlowFactoryClass;
    protected Class workFlowExecutorClass;
    protected Class workFlowEventFactoryClass;
    /**
     * Maps invocation time to (return operation to dispatcher class). Both levels are EnumMaps, so
     * supported operations always come out in enum declaration order.
     */
    protected final Map<WorkFlowInvocationType, Map<ExternalActionReturnOperationType, Class>> returnOperationDispatchers = new EnumMap<>(WorkFlowInvocationType.class);

    public WorkFlowConfig(String module, WorkFlowType workFlowType) {
        super(module);
        this.workFlowType = workFlowType;
    }

    /**
     * Registers a configuration for its module and type, replacing any earlier one.
     */
    public static WorkFlowConfig register(WorkFlowConfig config) {
        // Stores the very instance it is given and returns it. Setters chained after register
        // therefore still change the registered configuration, and a second registration for the
        // same module and type replaces the first.
        CONFIGS.computeIfAbsent(config.getModule(), m -> new ConcurrentHashMap<>()).put(config.workFlowType, config);
        return config;
    }

    /**
     * Makes sure the modules' rule utilities, which register the configurations, are loaded.
     */
    static void loadModules() {
        // The argument passed is null; the call is made only for its loading effect.
        WorkFlowRuleUtil.getInstance(null);
    }

    public static Optional<WorkFlowConfig> getWorkflowConf(String module, WorkFlowType workFlowType) {
        loadModules();
        Map<WorkFlowType, WorkFlowConfig> byType = CONFIGS.get(module);
        // Empty when the module has no configurations or none of this type.
        return Optional.ofNullable(byType == null ? null : byType.get(workFlowType));
    }

    /**
     * The configurations of a module that run at the given time, in the order of WorkFlowType.
     */
    public static List<WorkFlowConfig> getWorkflowConfs(String module, WorkFlowInvocationType invocationType) {
        loadModules();
        // Always a fresh, non-null list, which is empty for an unknown module.
        List<WorkFlowConfig> list = new ArrayList<>();
        Map<WorkFlowType, WorkFlowConfig> byType = CONFIGS.get(module);
        if (byType != null) {
            // Walks WorkFlowType.values() rather than the map, so the result follows declaration
            // order whatever the order of registration. For example, a module with LIFE_CYCLE and
            // BUSINESS_RULES both at PRE_DB yields BUSINESS_RULES first.
            for (WorkFlowType type : WorkFlowType.values()) {
                WorkFlowConfig config = byType.get(type);
                if (config != null && config.invocationTypes.contains(invocationType)) {
                    list.add(config);
                }
            }
        }
        return list;
    }

    public WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public WorkFlowConfig setInvocationTypes(WorkFlowInvocationType... types) {
        // Clears before adding, so calling it with no arguments leaves the configuration at no
        // invocation time, and getWorkflowConfs then never returns it.
        invocationTypes.clear();
        Collections.addAll(invocationTypes, types);
        return this;
    }

    public List<WorkFlowInvocationType> getInvocationTypes() {
        return invocationTypes;
    }

    public boolean isInvokedAt(WorkFlowInvocationType invocationType) {
        return invocationTypes.contains(invocationType);
    }

    public Class getWorkFlowFactoryClass() {
        return workFlowFactoryClass;
    }

    public WorkFlowConfig setWorkFlowFactoryClass(Class workFlowFactoryClass) {
        this.workFlowFactoryClass = workFlowFactoryClass;
        return this;
    }

    public Class getWorkFlowExecutorClass() {
        return workFlowExecutorClass;
    }

    public WorkFlowConfig setWorkFlowExecutorClass(Class<? extends WorkFlowExecutor> workFlowExecutorClass) {
        this.workFlowExecutorClass = workFlowExecutorClass;
        return this;
    }

    public Class getWorkFlowEventFactoryClass() {
        return workFlowEventFactoryClass;
    }

    public WorkFlowConfig setWorkFlowEventFactoryClass(Class workFlowEventFactoryClass) {
        this.workFlowEventFactoryClass = workFlowEventFactoryClass;
        return this;
    }

    public WorkFlowConfig setExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType type, WorkFlowInvocationType invocationType, Class dispatcherClass) {
        // Creates the inner EnumMap on first use for an invocation time. An operation handled at
        // both PRE_DB and POST_DB needs two calls, and repeating a call replaces the dispatcher.
        returnOperationDispatchers.computeIfAbsent(invocationType, k -> new EnumMap<>(ExternalActionReturnOperationType.class)).put(type, dispatcherClass);
        return this;
    }

    public List<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        Map<ExternalActionReturnOperationType, Class> map = returnOperationDispatchers.get(invocationType);
        // Returns a new copy each call, which is empty when nothing is registered for that time,
        // so changing it does not affect the configuration.
        return map == null ? new ArrayList<>() : new ArrayList<>(map.keySet());
    }

    public Class getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType type, WorkFlowInvocationType invocationType) {
        Map<ExternalActionReturnOperationType, Class> map = returnOperationDispatchers.get(invocationType);
        // Null when either the invocation time or the operation has no dispatcher.
        return map == null ? null : map.get(type);
    }

    /**
     * Configuration of an action type of a module that runs on its own, outside a rule pass
     * (timers); registered per module and action type.
     */
    public static class ActionConfig extends RuleConfig {

        /**
         * Maps module to (action type to configuration). The outer map is a ConcurrentHashMap, but
         * the inner maps are plain HashMaps.
         */
        private static final Map<String, Map<ActionType, ActionConfig>> ACTION_CONFIGS = new ConcurrentHashMap<>();

        protected final ActionType actionType;

        public ActionConfig(String module, ActionType actionType) {
            super(module);
            this.actionType = actionType;
        }

        public ActionType getActionType() {
            return actionType;
        }

        public static ActionConfig register(ActionConfig config) {
            // A later registration for the same module and action type replaces the earlier one.
            ACTION_CONFIGS.computeIfAbsent(config.getModule(), m -> new HashMap<>()).put(config.actionType, config);
            return config;
        }

        public static Optional<ActionConfig> getActionConf(String module, ActionType actionType) {
            // Calls the enclosing class's loadModules before reading, just as the workflow lookups
            // do.
            loadModules();
            Map<ActionType, ActionConfig> byType = ACTION_CONFIGS.get(module);
            return Optional.ofNullable(byType == null ? null : byType.get(actionType));
        }
    }
}
