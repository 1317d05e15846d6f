/*
 * Keeps one util per module name in a static map and runs a module's workflows through it. Both
 * entry paths take the same steps: executeWorkFlowsForEvent for API writes and invokeWorkFlow for
 * work outside the API pipeline. Each finds the module's WorkFlowConfig, builds the record holder
 * and the WorkFlowExecutionIO, and builds the executor by reflection from the config's classes.
 * Hooks may adjust the executor before it executes, and after the write the gathered history is
 * persisted. Runs within one API request share state through transient objects kept on that
 * request. Subclasses change behaviour through protected hooks that by default do nothing or pass
 * values through.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestApprovalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestFieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestNoteActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestSLAActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.RequestWorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.BusinessRuleWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RequestBusinessRuleWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RequestWorkFlowRulesExecutor;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRulesExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow engine's entry per module: runs a module's workflows (business rules, custom
 * triggers, life cycle, timers) for an operation on one of its records, and holds the module's
 * hooks for receivers, $variables, criteria display and external actions. One instance per module,
 * registered by name; the request, problem and release utilities are registered at class load.
 */
public abstract class WorkFlowRuleUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
    /**
     * Maps module name to util; register writes it and getInstance reads it, and a second register
     * under the same name replaces the first.
     */
    private static final Map<String, WorkFlowRuleUtil> UTILS = new ConcurrentHashMap<>();

    /**
     * Set by register rather than by the constructor, so it stays null for an instance that was
     * never registered.
     */
    protected String module;

    static {
        // These run the first time the class is used, so any static call here, getInstance
        // included, first registers the three utils and their workflow configs.
        register("request", new RequestWorkFlowRuleUtil()); //No I18N
        register("problem", new ProblemWorkFlowRuleUtil()); //No I18N
        register("release", new ReleaseOPWorkFlowUtil()); //No I18N
    }

    protected WorkFlowRuleUtil() {
    }

    /**
     * Registers the util of a module together with the workflow configurations the module runs.
     */
    public static void register(String module, WorkFlowRuleUtil util) {
        // The module is assigned before registerWorkFlowConfigs, which builds every config with
        // it, and the util is in the map before its configs are registered.
        util.module = module;
        UTILS.put(module, util);
        util.registerWorkFlowConfigs();
    }

    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        // ConcurrentHashMap rejects null keys, so a null name is answered with an empty result
        // before any lookup.
        return Optional.ofNullable(module == null ? null : UTILS.get(module));
    }

    public String getModule() {
        return module;
    }

    /**
     * The entity the module's records belong to: the parent for a sub-entity module (a request's
     * notifications belong to the request), else the module itself.
     */
    public String getParentEntity() {
        // Falls back to the module name also when no entity of that name exists.
        Entity entity = Entity.getByName(module);
        if (entity != null && entity.getParentEntityName() != null) {
            return entity.getParentEntityName();
        }
        return module;
    }

    /**
     * The workflows a module runs: business rules before the write, custom triggers after it,
     * for the request also its life cycle, timers and custom menus.
     */
    protected void registerWorkFlowConfigs() {
        // Only "request" gets the request-specific holder, event factory, rule factory, executor
        // and a history class. Any other module gets the generic classes and no history class, so
        // its runs keep no history, because createWorkFlowExecutionIO attaches one only for a
        // non-null class.
        boolean isRequest = "request".equals(module); //No I18N
        Class holderClass = isRequest ? com.calvodex.sdpod.v3api.workflow.RequestDOHolder.class : EntityDOHolder.class;
        Class historyClass = isRequest ? RequestWorkFlowHistory.class : null;
        Class eventFactory = isRequest ? RequestWorkFlowEventFactory.class : WorkFlowEventFactory.class;
        Class factory = isRequest ? RequestBusinessRuleWorkFlowFactory.class : BusinessRuleWorkFlowFactory.class;
        Class executor = isRequest ? RequestWorkFlowRulesExecutor.class : WorkFlowRulesExecutor.class;
        WorkFlowConfig.WorkFlowType[] types = isRequest
                ? new WorkFlowConfig.WorkFlowType[]{WorkFlowConfig.WorkFlowType.BUSINESS_RULES, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowType.LIFE_CYCLE, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowType.CUSTOM_MENU}
                : new WorkFlowConfig.WorkFlowType[]{WorkFlowConfig.WorkFlowType.BUSINESS_RULES, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER};
        for (WorkFlowConfig.WorkFlowType type : types) {
            WorkFlowConfig config = new WorkFlowConfig(module, type);
            // Business rules run before the write, life cycles both before and after it, custom
            // triggers and timers after it, and custom menus are given no invocation type.
            switch (type) {
                case BUSINESS_RULES:
                    config.setInvocationTypes(WorkFlowConfig.WorkFlowInvocationType.PRE_DB);
                    break;
                case LIFE_CYCLE:
                    config.setInvocationTypes(WorkFlowConfig.WorkFlowInvocationType.PRE_DB, WorkFlowConfig.WorkFlowInvocationType.POST_DB);
                    break;
                case CUSTOM_MENU:
                    config.setInvocationTypes();
                    break;
                default:
                    config.setInvocationTypes(WorkFlowConfig.WorkFlowInvocationType.POST_DB);
                    break;
            }
            // Only business rules use the module's rule factory, every other type uses
            // BusinessRuleWorkFlowFactory, and only life cycles, registered for the request alone,
            // use RequestLifeCycleExecutor.
            config.setWorkFlowFactoryClass(type == WorkFlowConfig.WorkFlowType.BUSINESS_RULES ? factory : BusinessRuleWorkFlowFactory.class).setWorkFlowEventFactoryClass(eventFactory)
                    .setWorkFlowExecutorClass(type == WorkFlowConfig.WorkFlowType.LIFE_CYCLE ? RequestLifeCycleExecutor.class : executor);
            config.setEntityHolderClass(holderClass).setWorkFlowHistoryClass(historyClass);
            setActionDispatchers(config, isRequest);
            if (isRequest) {
                // For the request, field updates and notifications returned by an external action
                // are dispatched at every invocation type, while approvals and notes below are
                // taken only after the write.
                for (WorkFlowConfig.WorkFlowInvocationType invocationType : WorkFlowConfig.WorkFlowInvocationType.values()) {
                    config.setExternalActionReturnOperationDispatcherClass(WorkFlowConfig.ExternalActionReturnOperationType.UPDATE, invocationType, RequestFieldUpdateActionDispatcher.class);
                    config.setExternalActionReturnOperationDispatcherClass(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION, invocationType, getDefaultNotificationActionDispatcherClass());
                }
                for (WorkFlowConfig.ExternalActionReturnOperationType op : new WorkFlowConfig.ExternalActionReturnOperationType[]{WorkFlowConfig.ExternalActionReturnOperationType.ADD_APPROVAL_STAGE,
                        WorkFlowConfig.ExternalActionReturnOperationType.SET_APPROVAL_STAGE, WorkFlowConfig.ExternalActionReturnOperationType.ADD_APPROVAL, WorkFlowConfig.ExternalActionReturnOperationType.SET_APPROVAL}) {
                    config.setExternalActionReturnOperationDispatcherClass(op, WorkFlowConfig.WorkFlowInvocationType.POST_DB, RequestApprovalActionDispatcher.class);
                }
                config.setExternalActionReturnOperationDispatcherClass(WorkFlowConfig.ExternalActionReturnOperationType.ADD_NOTE, WorkFlowConfig.WorkFlowInvocationType.POST_DB, RequestNoteActionDispatcher.class);
            }
            WorkFlowConfig.register(config);
        }
        if (isRequest) {
            // Timer actions get their own config with the same holder, history and dispatchers,
            // registered as an action config rather than as a workflow type.
            TimerActionConfig timerConfig = new TimerActionConfig(module, "RequestTimerSchedule"); //No I18N
            timerConfig.setEntityHolderClass(holderClass).setWorkFlowHistoryClass(historyClass);
            setActionDispatchers(timerConfig, true);
            WorkFlowConfig.ActionConfig.register(timerConfig);
        }
    }

    private void setActionDispatchers(com.calvodex.sdpod.v3api.workflow.config.RuleConfig config, boolean isRequest) {
        // Takes the RuleConfig base so the workflow configs and the timer config get the same
        // dispatchers. The request gets its own field update and external action dispatchers, and
        // only it gets SLA and timer actions.
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, isRequest ? RequestFieldUpdateActionDispatcher.class : FieldUpdateActionDispatcher.class);
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION, getDefaultNotificationActionDispatcherClass());
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.SCRIPT, isRequest ? RequestExternalActionDispatcher.class : ExternalActionDispatcher.class);
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.EXECUTE_CLASS, isRequest ? RequestExternalActionDispatcher.class : ExternalActionDispatcher.class);
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.WEBHOOK, isRequest ? RequestExternalActionDispatcher.class : ExternalActionDispatcher.class);
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION, isRequest ? RequestExternalActionDispatcher.class : ExternalActionDispatcher.class);
        config.setActionDispatcherClass(WorkFlowConfig.ActionType.ABORT, com.calvodex.sdpod.v3api.workflow.action.AbortActionDispatcher.class);
        if (isRequest) {
            config.setActionDispatcherClass(WorkFlowConfig.ActionType.SET_SLA, RequestSLAActionDispatcher.class);
            config.setActionDispatcherClass(WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
        }
    }

    /**
     * The notification dispatcher of the module.
     */
    protected Class getDefaultNotificationActionDispatcherClass() {
        // Override to change the notification dispatcher; setActionDispatchers, the request's
        // returned notifications and replaceDollarVariablesInNotificationString all read it.
        return WorkFlowNotificationActionDispatcher.class;
    }

    /* ---------------- Transient objects on the API request ---------------- */

    private static <T> T getOrCreate(APIRequest apiRequest, String key, Class<T> type) {
        // Without a request there is nowhere to keep state, so null comes back.
        if (apiRequest == null) {
            return null;
        }
        Object value = apiRequest.getTransientValue(key);
        // A missing value, or one of another type, is replaced by a new instance made with the
        // type's no-argument constructor and stored under the key. Every later call in the same
        // request then returns that same instance.
        if (!type.isInstance(value)) {
            try {
                value = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // A type without a usable no-argument constructor fails here with an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            apiRequest.setTransientValue(key, value);
        }
        return type.cast(value);
    }

    /**
     * The workflow state of the API request, made on first use; null without a request.
     */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        return getOrCreate(apiRequest, WorkFlowConstants.WORKFLOW_TRANSIENT_OBJECT, WorkFlowTransientObject.class);
    }

    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        return getOrCreate(apiRequest, WorkFlowConstants.WFRULE_TRANSIENT_OBJECT, WFRuleTransientObject.class);
    }

    public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
        return getOrCreate(apiRequest, WorkFlowConstants.WFACTION_TRANSIENT_OBJECT, WFActionTransientObject.class);
    }

    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
        return getOrCreate(apiRequest, WorkFlowConstants.WORKFLOW_META_DETAILS, WorkFlowMetaDetails.class);
    }

    /**
     * Puts the internal event into the workflow state of the transient map an internal API call
     * is made with; gives the map (a new one for null).
     */
    public static HashMap setInternalEventInTransientObject(EntityInternalEvent event) {
        return setInternalEventInTransientObject(event, null);
    }

    public static HashMap setInternalEventInTransientObject(EntityInternalEvent event, HashMap transientMap) {
        if (transientMap == null) {
            transientMap = new HashMap();
        }
        // An existing workflow state is reused so values set on it earlier survive; only its
        // internal event is replaced, and a null event leaves it empty.
        Object existing = transientMap.get(WorkFlowConstants.WORKFLOW_TRANSIENT_OBJECT);
        WorkFlowTransientObject wfTransObj = existing instanceof WorkFlowTransientObject ? (WorkFlowTransientObject) existing : new WorkFlowTransientObject();
        wfTransObj.entityInternalEvent = Optional.ofNullable(event);
        transientMap.put(WorkFlowConstants.WORKFLOW_TRANSIENT_OBJECT, wfTransObj);
        return transientMap;
    }

    /* ---------------- Module ids, events, small statics ---------------- */

    public static Long getModuleId(String moduleName) {
        // Lookup failures are logged and give null, so callers must handle a null id;
        // getModuleName treats failures the same way.
        try {
            return CustomModuleUtil.getEntityID(moduleName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No module id for " + moduleName, e); //No I18N
            return null;
        }
    }

    public static String getModuleName(Long moduleId) {
        try {
            return CustomModuleUtil.getEntityName(moduleId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No module for id " + moduleId, e); //No I18N
            return null;
        }
    }

    /**
     * The names of the events of a rule ([{name}...] or ["name"...]).
     */
    public static ArrayList<String> getEventNamesAsList(Object events) {
        ArrayList<String> names = new ArrayList<>();
        // Anything but a JSONArray gives an empty list. Example: ["a", {"name": "b"}, null] gives
        // ["a", "b"], and an object without a name adds an empty string.
        if (events instanceof JSONArray) {
            for (Object e : (JSONArray) events) {
                if (e instanceof JSONObject) {
                    names.add(((JSONObject) e).optString("name")); //No I18N
                } else if (e != null && !JSONObject.NULL.equals(e)) {
                    names.add(String.valueOf(e));
                }
            }
        }
        return names;
    }

    /**
     * The update choices offered for a multi-valued field in a field update action, by their
     * stored value.
     */
    public static JSONObject getMultiSelectUpdateConfigMeta() {
        JSONObject meta = new JSONObject();
        // Keyed by each type's update config value, each holding an object with its display value.
        for (WorkFlowConfig.FieldUpdateConfigType type : WorkFlowConfig.FieldUpdateConfigType.values()) {
            meta.put(type.getUpdateConfigValue(), new JSONObject().put("display_value", type.getDisplayValue())); //No I18N
        }
        return meta;
    }

    public static void logSevereMessage(Object caller, String message) {
        // Logs under the caller's class name, or under this class's name when the caller is null.
        Logger.getLogger(caller == null ? WorkFlowRuleUtil.class.getName() : caller.getClass().getName()).log(Level.SEVERE, message);
    }

    public static void logSevereMessage(Object caller, String message, Throwable e) {
        Logger.getLogger(caller == null ? WorkFlowRuleUtil.class.getName() : caller.getClass().getName()).log(Level.SEVERE, message, e);
    }

    /**
     * The field path without parenthesised parts: "$(status.name)" gives "status.name".
     */
    public static String removeParenthesis(String fieldString) {
        if (fieldString == null) {
            return null;
        }
        String s = fieldString.trim();
        // Example: " $(status.name) " is trimmed and unwrapped to "status.name"; otherwise each
        // shortest bracketed part is dropped, so "a(x).b(y)" gives "a.b".
        if (s.startsWith("$(") && s.endsWith(")")) {
            return s.substring(2, s.length() - 1);
        }
        return s.replaceAll("\\(.*?\\)", "");
    }

    /**
     * A user's mail address, or mobile number for SMS; null when unknown.
     */
    public static String getUserAddress(Long userId, WorkFlowConfig.NotificationModeType mode) {
        try {
            // SMS mode asks for the SMS address and any other mode, null included, for the mail
            // address; lookup failures are logged and give null.
            return NotificationFactory.getInstance().getNotifyToAddress(userId, mode == WorkFlowConfig.NotificationModeType.SMS ? "SMS" : "E-Mail"); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No address for user " + userId, e); //No I18N
            return null;
        }
    }

    /* ---------------- Running workflows ---------------- */

    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean,
                               EntityOperation operation, EntityInternalEvent internalEvent) throws Exception {
        // Runs with default events, no convenience operation name and no transient values.
        invokeWorkFlow(workFlowType, invocationType, newBean, oldBean, operation, internalEvent, null, null, null);
    }

    /**
     * Runs one kind of workflow of the module on a record outside the API pipeline (a reply came
     * in, an approval was given, a timer fell due). The transient map's values are put on the
     * current API request for the run.
     */
    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean,
                               EntityOperation operation, EntityInternalEvent internalEvent, List<WorkFlowEvent> workFlowEvents, String convenienceOperationName, HashMap transientMap) throws Exception {
        // Returns before anything is pushed on the context when the module has no config of this
        // type.
        Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, workFlowType);
        if (!config.isPresent()) {
            return;
        }
        Entity entity = Entity.getByName(module);
        // A request for the record is made only when none is current, and the finally block
        // removes just that one, leaving a caller's request in place.
        boolean isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(entity, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
            // The transient values are copied before the workflow state is read, so a map built
            // with setInternalEventInTransientObject becomes the state this run sees.
            if (transientMap != null && apiRequest != null) {
                for (Object o : transientMap.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    apiRequest.setTransientValue(String.valueOf(e.getKey()), e.getValue());
                }
            }
            WorkFlowTransientObject wfTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
            // Returns without running when the state marks this type as skipped.
            if (wfTransObj != null && wfTransObj.isWorkFlowSkipped(workFlowType)) {
                return;
            }
            // The beans are passed as the holder's old and new JSON objects, old first.
            EntityDOHolder bindings = createEntityDOHolder(config.get(), entity, oldBean, newBean);
            WorkFlowExecutionIO io = createWorkFlowExecutionIO(config.get(), invocationType, bindings, operation, convenienceOperationName,
                    Optional.ofNullable(internalEvent), null, workFlowEvents);
            // runWorkFlow also writes the history when this is an after-write run with a known
            // record id.
            runWorkFlow(io);
        } finally {
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
    }

    /**
     * The holder of the record's values that the configuration names.
     */
    public EntityDOHolder createEntityDOHolder(com.calvodex.sdpod.v3api.workflow.config.RuleConfig config, Entity entity, JSONObject oldBean, JSONObject newBean) throws Exception {
        // The holder class needs a public constructor taking the entity and the old and new
        // objects; reflection failures are thrown to the caller.
        return config.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
    }

    /**
     * Sets up a run: the operation, events (the module's defaults when none are given), the user,
     * the history and the workflow state of the current API request.
     */
    public WorkFlowExecutionIO createWorkFlowExecutionIO(WorkFlowConfig config, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, EntityOperation operation,
                                                         String convenienceOperationName, Optional<EntityInternalEvent> internalEvent, EntityEvent event, List<WorkFlowEvent> workFlowEvents) throws Exception {
        // Fills the run in the order later steps need: operation and internal event, then the
        // user, the events, the shared operation info and the history.
        WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, invocationType, bindings, config);
        io.entityOperation = operation;
        io.convenienceOperationName = convenienceOperationName;
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkFlowTransientObject wfTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // An empty or null internal event falls back to the one on the request's workflow state,
        // such as one put there by setInternalEventInTransientObject.
        if ((internalEvent == null || !internalEvent.isPresent()) && wfTransObj != null) {
            internalEvent = wfTransObj.entityInternalEvent;
        }
        io.entityInternalEvent = internalEvent == null ? Optional.empty() : internalEvent;
        io.setEvent(event);
        // The request's user is recorded as invoker; with no request or no user on it, the system
        // user is.
        io.workFlowInvokerUserID = apiRequest != null && apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
        // Without given events, the config's event factory picks the defaults for the operation,
        // and no defaults give an empty list.
        if (workFlowEvents == null) {
            WorkFlowEventFactory eventFactory = getWorkFlowEventFactory(config);
            workFlowEvents = eventFactory.getDefaultWorkFlowEventsForOperation(bindings, operation, convenienceOperationName, config.getWorkFlowType(), io.entityInternalEvent, Optional.ofNullable(event)).orElse(new ArrayList<>());
        }
        io.setCurrentWorkFlowEvents(new ArrayList<>(workFlowEvents));
        // The first run of a request creates the operation info and stores it on the state, so
        // later runs of the same request reuse it and all share one.
        if (wfTransObj != null && wfTransObj.workFlowOperationInfo.isPresent()) {
            io.setWorkFlowOperationInfo(wfTransObj.workFlowOperationInfo.get());
        } else {
            io.getOrCreateWorkFlowOperationInfo();
            if (wfTransObj != null) {
                wfTransObj.workFlowOperationInfo = io.getWorkFlowOperationInfo();
            }
        }
        Class historyClass = config.getWorkFlowHistoryClass();
        if (historyClass != null) {
            // The history is shared the same way: the first run makes it from the config's class
            // and later runs reuse it, so entries gather across runs until written, while init
            // points it at the current run each time.
            WorkFlowHistory history = wfTransObj != null && wfTransObj.workFlowHistory.isPresent() ? wfTransObj.workFlowHistory.get() : (WorkFlowHistory) historyClass.getDeclaredConstructor().newInstance();
            history.init(io);
            io.setWorkFlowHistory(history);
            io.persistHistory = true;
            if (wfTransObj != null) {
                wfTransObj.workFlowHistory = Optional.of(history);
            }
        }
        return io;
    }

    public WorkFlowEventFactory getWorkFlowEventFactory(WorkFlowConfig config) throws Exception {
        // Without a configured class the generic factory is used, and the class needs a public
        // constructor taking the module name.
        Class factoryClass = config.getWorkFlowEventFactoryClass() == null ? WorkFlowEventFactory.class : config.getWorkFlowEventFactoryClass();
        return (WorkFlowEventFactory) factoryClass.getConstructor(String.class).newInstance(module);
    }

    /**
     * The executor of the run's configuration.
     */
    public WorkFlowExecutor createWorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The run's config must be a WorkFlowConfig here; the executor class defaults to
        // WorkFlowRulesExecutor and needs a public constructor taking the io.
        WorkFlowConfig config = (WorkFlowConfig) workFlowExecutionIO.ruleConfig;
        Class executorClass = config.getWorkFlowExecutorClass() == null ? WorkFlowRulesExecutor.class : config.getWorkFlowExecutorClass();
        return (WorkFlowExecutor) executorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }

    /**
     * Builds the executor for the run, lets the module adjust it, and runs it.
     */
    public void runWorkFlow(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The module's modifyWorkFlowExecutor gets the executor before it runs and may return a
        // different one.
        WorkFlowExecutor executor = modifyWorkFlowExecutor(createWorkFlowExecutor(workFlowExecutionIO), workFlowExecutionIO);
        executor.execute();
        // History is written only after the write and with a known record id, since rows need the
        // id; before the write the entries stay on the shared history for a later run.
        if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && workFlowExecutionIO.getWorkFlowHistory().isPresent()
                && workFlowExecutionIO.entityID != null) {
            ((WorkFlowHistory) workFlowExecutionIO.getWorkFlowHistory().get()).persistAccumulatedHistoryEntries(workFlowExecutionIO);
        }
    }

    /**
     * Hook for a module to replace or adjust the executor of a run.
     */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return workFlowExecutor;
    }

    /**
     * The steps of an entity listener around each workflow run of an event (WorkFlowListener
     * hands its own hooks in).
     */
    public interface WorkFlowEventHooks {

        /**
         * Called first for each type; false skips that type before anything is built.
         */
        boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig config) throws Exception;

        /**
         * Gets the executor after the module's own modifyWorkFlowExecutor has had it.
         */
        WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception;

        /**
         * Called after the executor ran and any history was written.
         */
        void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig config) throws Exception;
    }

    /**
     * Runs, for an add, update or delete of a record through the API, the given workflow types of
     * the record's module that run at this time (before or after the write); after the write it
     * first runs the actions the earlier run left for then. The event's beans are the ones the
     * workflows read and (before the write) change.
     */
    public static void executeWorkFlowsForEvent(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowTypes, WorkFlowEventHooks hooks) throws Exception {
        if (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            // Pending actions run before the module lookup, so they run even when the record's
            // module has no util.
            runPendingPostDBActions(event.request);
        }
        Entity entity = event.getEntity();
        Optional<WorkFlowRuleUtil> util = getInstance(entity == null ? null : entity.getName());
        if (!util.isPresent()) {
            return;
        }
        WorkFlowTransientObject wfTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);
        // Any event type other than ADD or UPDATE is treated as a delete.
        EntityOperation operation = event.getType() == com.calvodex.sdpod.v3api.listener.EventType.ADD ? EntityOperation.ADD
                : event.getType() == com.calvodex.sdpod.v3api.listener.EventType.UPDATE ? EntityOperation.UPDATE : EntityOperation.DELETE;
        for (WorkFlowConfig.WorkFlowType type : workFlowTypes) {
            Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(util.get().module, type);
            // A type runs only when the module registered it, it is invoked at this stage and the
            // request's state does not skip it; types run in the given order.
            if (!config.isPresent() || !config.get().isInvokedAt(flowType) || (wfTransObj != null && wfTransObj.isWorkFlowSkipped(type))) {
                continue;
            }
            if (hooks != null && !hooks.canExecuteWorkFlow(type, flowType, event, config.get())) {
                continue;
            }
            // The event's old and new beans become the holder's old and new objects. The internal
            // event is left empty so createWorkFlowExecutionIO takes it from the request's state,
            // and the null events let the factory choose them.
            EntityDOHolder bindings = util.get().createEntityDOHolder(config.get(), entity, event.old_ro_beanobj, event.new_beanobj);
            WorkFlowExecutionIO io = util.get().createWorkFlowExecutionIO(config.get(), flowType, bindings, operation,
                    event.request == null ? null : event.request.convenienceOperationName, Optional.empty(), event, null);
            // The module's hook sees the executor first, then the listener's hook.
            WorkFlowExecutor executor = util.get().modifyWorkFlowExecutor(util.get().createWorkFlowExecutor(io), io);
            if (hooks != null) {
                executor = hooks.modifyWorkFlowExecutor(executor, io);
            }
            executor.execute();
            // As in runWorkFlow, rows are written only after the write and only with a record id.
            if (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && io.getWorkFlowHistory().isPresent() && io.entityID != null) {
                ((WorkFlowHistory) io.getWorkFlowHistory().get()).persistAccumulatedHistoryEntries(io);
            }
            if (hooks != null) {
                // Runs after execution and history for each type that ran.
                hooks.handleWorkFlowSpecificProcess(event, flowType, type, io, config.get());
            }
        }
    }

    /**
     * Runs the actions that a run before the write left for after it (notifications need the
     * saved record), on the saved record.
     */
    public static void runPendingPostDBActions(APIRequest apiRequest) {
        // With no request there is no state and nothing to run.
        WorkFlowTransientObject wfTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if (wfTransObj == null) {
            return;
        }
        for (Runnable action : wfTransObj.takePostDBActions()) {
            // Each action runs on this thread in order, and a runtime exception from one stops the
            // rest and reaches the caller.
            action.run();
        }
    }

    /**
     * Puts a new API request for the record on the context when none is there; true when it did,
     * so that the caller removes it again.
     */
    public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
        if (APIContext.getAPIRequest() != null) {
            return false;
        }
        // The bean, if any, is wrapped under the entity's name with its id, so entity must not be
        // null when a bean is given; the request is made as an update by the system user.
        Long id = bean == null ? null : bean.getId();
        InputData inputData = new InputData(bean == null ? new JSONObject() : new JSONObject().put(entity.getName(), bean), entity, id);
        APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.UPDATE, false, ServiceDeskUtil.getInstance().getSystemUser());
        APIContext.setAPIrequest(apiRequest);
        return true;
    }

    /* ---------------- Hooks of the modules ---------------- */

    /**
     * The internal event for a stored name; null when unknown.
     */
    public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
        return null;
    }

    /**
     * The users a placeholder (requester, owner...) stands for on the record; none by default.
     */
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
                                                WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Gives no users by default, so placeholders resolve to nobody unless a subclass overrides
        // it.
        return new ArrayList<>();
    }

    public List<Long> getPlaceHolderUsers(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
                                          WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Public entry for other classes that only delegates, so subclasses change the result by
        // overriding getPlaceHoldersAddress.
        return getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
    }

    /**
     * Replaces the $variables of a subject and content with the record's values.
     */
    public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String description, EntityBeanObject bean, String mode) throws Exception {
        // The detail is tied to this module and its notification dispatcher class, and the mode
        // string is mapped with getValueForString.
        WorkFlowNotificationActionDispatcher.NotificationActionDetail detail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module, getDefaultNotificationActionDispatcherClass());
        Entity entity = Entity.getByName(module);
        // Subject and content both go through replaceVariables with the module's entity and differ
        // only in the last flag.
        detail.setSubject(WorkFlowNotificationActionDispatcher.replaceVariables(subject, bean, entity, false));
        detail.setContent(WorkFlowNotificationActionDispatcher.replaceVariables(description, bean, entity, true));
        detail.setNotificationMode(WorkFlowConfig.NotificationModeType.getValueForString(mode));
        return detail;
    }

    /**
     * The address of a link $variable (such as the record's link); none by default.
     */
    public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject) {
        return null;
    }

    /**
     * Sends a notification job queued by a notification action.
     */
    public void executeNotificationActionJob(JSONObject jobInput) {
        try {
            String to = jobInput.optString("TO_ADDRESS", null); //No I18N
            // A job without a to-address sends nothing.
            if (to == null || to.isEmpty()) {
                return;
            }
            // CC is null when the key is missing or JSON null.
            String cc = jobInput.isNull("CC_ADDRESS") ? null : jobInput.optString("CC_ADDRESS"); //No I18N
            String subject = jobInput.optString("SUBJECT"); //No I18N
            String content = jobInput.optString("CONTENT"); //No I18N
            if ("SMS".equals(jobInput.optString("MODE"))) { //No I18N
                // SMS carries the record id, where a missing ENTITY_ID gives 0; mail is sent as
                // HTML unless CONTENT_TYPE names another type.
                NotificationFactory.getInstance().sendSMSNotification(module, jobInput.optLong("ENTITY_ID"), to, subject, content, null);
            } else {
                NotificationFactory.getInstance().sendMailNotification(to, subject, content, cc, jobInput.optString("CONTENT_TYPE", "text/html")); //No I18N
            }
        } catch (Exception e) {
            // Errors are logged with the whole job input and not thrown, so the job ends normally.
            LOGGER.log(Level.SEVERE, "Workflow notification could not be sent : " + jobInput, e); //No I18N
        }
    }

    /**
     * Runs an external action queued as a job: a script command or class on the record.
     */
    public void executeExternalActionJob(JSONObject jobInput) {
        try {
            Entity entity = Entity.getByName(module);
            Long entityId = jobInput.optLong("ENTITY_ID"); //No I18N
            // EXECUTORTYPE "class" runs a class; anything else, missing included, runs a script.
            WorkFlowConfig.ActionType type = "class".equals(jobInput.optString("EXECUTORTYPE")) ? WorkFlowConfig.ActionType.EXECUTE_CLASS : WorkFlowConfig.ActionType.SCRIPT; //No I18N
            ExternalActionDispatcher.ExternalActionDetail detail = new ExternalActionDispatcher.ExternalActionDetail(module, type, ExternalActionDispatcher.class);
            detail.setScriptActionDetail(jobInput.optLong("ACTION_ID"), jobInput.optString("ACTION_NAME"), jobInput.optString("EXECUTED_FOR"), jobInput.optString("executorClass")); //No I18N
            // The record is read through an internal GET API call as the system user, so the
            // action sees its values at the time the job runs.
            com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult result = com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder
                    .getBuilderForGetAPI(entity, entityId).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
            // Anything but a JSON object from the GET runs nothing.
            if (!(result.getOutputData() instanceof JSONObject)) {
                return;
            }
            // The holder has no old object and fire gets no run, so the action works on the
            // current record alone.
            EntityDOHolder bindings = new EntityDOHolder(entity, null, (JSONObject) result.getOutputData());
            detail.fire(null, bindings);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow external action job failed : " + jobInput, e); //No I18N
        }
    }

    /**
     * What a script or class gets: the record, its changes, its earlier state.
     */
    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, HashMap additionalProps) throws Exception {
        Entity entity = bindings.getEntity();
        // Both objects are copies parsed from their text, so what the script gets or changes does
        // not touch the holder's objects.
        JSONObject newJSON = bindings.getNewEntityObject() == null ? new JSONObject() : new JSONObject(bindings.getNewEntityObject().toString());
        JSONObject oldJSON = bindings.getOldEntityObject() == null ? null : new JSONObject(bindings.getOldEntityObject().toString());
        // Internal fields are dropped from the bean the script gets.
        EntityBeanObject dataBean = EntityBeanObject.getNewBeanObject(entity, newJSON);
        removeInternalFieldsAndModifyJSON(dataBean);
        JSONObject diffJSON = new JSONObject();
        if (oldJSON != null) {
            JSONObject oldDiff = new JSONObject();
            JSONObject newDiff = new JSONObject();
            // Only keys of the new object are compared, by their text, so a key only in the old
            // object is not in the diff. Example: new {status: Open, x: 1} and old {status:
            // Closed, x: 1} give old {status: Closed} and new {status: Open}. A key missing from
            // the old side shows as null there.
            for (String key : newJSON.keySet()) {
                if (!String.valueOf(newJSON.opt(key)).equals(String.valueOf(oldJSON.opt(key)))) {
                    oldDiff.put(key, oldJSON.has(key) ? oldJSON.get(key) : JSONObject.NULL);
                    newDiff.put(key, newJSON.get(key));
                }
            }
            // Without an old object the diff stays empty.
            diffJSON.put("old", oldDiff).put("new", newDiff); //No I18N
        }
        modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
        // A given map is changed in place and gains EXTERNAL_ACTION_DETAIL.
        HashMap props = additionalProps == null ? new HashMap() : additionalProps;
        props.put("EXTERNAL_ACTION_DETAIL", externalAction); //No I18N
        ExternalActionExecutorData data = new ExternalActionExecutorData(props, dataBean, diffJSON, oldJSON, null);
        // The hooks run in this order: diff, executor data, then script input only when a run is
        // given.
        modifyExecutorData(data);
        if (workFlowExecutionIO != null && workFlowExecutionIO.isPresent()) {
            modifyScriptInputJSON(workFlowExecutionIO.get(), data, dataBean);
        }
        return data;
    }

    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
    }

    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception {
    }

    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception {
    }

    /**
     * Drops the record's internal fields before a script sees it.
     */
    protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
        // The bean's own entity name wins over the module's, and an unknown entity leaves the bean
        // unchanged.
        Entity entity = eob.getEntityOrRelationName() == null ? Entity.getByName(module) : Entity.getByName(eob.getEntityOrRelationName());
        if (entity == null) {
            return;
        }
        for (Field field : EntityFields.getFields(entity)) {
            if (field.isInternal()) {
                // Removal is on the given bean itself, so the caller's bean loses the internal
                // fields.
                eob.remove(field.getName());
            }
        }
    }

    /**
     * Hook to shorten the user-given reference fields of a record to their partial form.
     */
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
        // Only values that are JSON objects are cut down to id, name and email_id where present,
        // e.g. {id: 5, name: A, phone: x} becomes {id: 5, name: A}; other values stay as they are.
        for (String fieldName : userGivenFields) {
            Object value = entityBeanObject.opt(fieldName);
            if (value instanceof JSONObject) {
                JSONObject partial = new JSONObject();
                for (String key : new String[]{"id", "name", "email_id"}) {
                    if (((JSONObject) value).has(key)) {
                        partial.put(key, ((JSONObject) value).get(key));
                    }
                }
                entityBeanObject.put(fieldName, partial);
            }
        }
    }

    /**
     * Whether a user may set up an action of the module; yes by default.
     */
    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        return Boolean.TRUE;
    }

    /* ---------------- $variables offered for notification templates ---------------- */

    /**
     * Answers the list of $variables of the module's record (optionally under an xpath into a
     * referenced entity).
     */
    protected void handleDollarVariableOperation(APIRequest apiRequest, String xpath, EntityOrRelationshipResponse response) throws Exception {
        // With an xpath to a reference field, the fields of the entity it refers to are listed
        // with the xpath in front. When the path finds no field, or a field without a referenced
        // entity, the module's own fields are listed, still with the xpath in front.
        Entity moduleEntity = Entity.getByName(module);
        Entity entity = moduleEntity;
        Field holder = null;
        if (xpath != null && !xpath.isEmpty()) {
            holder = getField(xpath, moduleEntity, moduleEntity);
            entity = holder == null || holder.getRefEntity() == null ? moduleEntity : holder.getRefEntity();
        }
        // The answer starts empty, so it holds only this call's variables before the rule-specific
        // hook adds more.
        response.setData(new JSONObject[0]);
        for (Field field : EntityFields.getFields(entity)) {
            String fieldXPath = xpath == null || xpath.isEmpty() ? field.getName() : xpath + "." + field.getName();
            if (includeFieldAsDollarVariable(field, holder, apiRequest, fieldXPath)) {
                setDollarVarJSONForField(field, holder, apiRequest, fieldXPath, field.getDisplayValue(), response);
            }
        }
        // Module-specific variables come last and get the module's entity even when an xpath was
        // given.
        handleRuleSpecificDollarVariables(moduleEntity, apiRequest, response);
    }

    /**
     * Adds one $variable to the answer.
     */
    protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception {
        // Each call copies the array one longer; a field path a.b shows as ${a.b}, named by its
        // display value or else by its field name.
        JSONObject[] current = response.getData() instanceof JSONObject[] ? (JSONObject[]) response.getData() : new JSONObject[0];
        JSONObject[] next = java.util.Arrays.copyOf(current, current.length + 1);
        next[current.length] = new JSONObject().put("name", "${" + xPath + "}").put("display_name", displayName == null ? field.getName() : displayName); //No I18N
        response.setData(next);
    }

    /**
     * Whether a field is offered as a $variable: not internal ones.
     */
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        return !field.isInternal();
    }

    protected void handleRuleSpecificDollarVariables(Entity moduleEntity, APIRequest request, EntityOrRelationshipResponse response) throws Exception {
    }

    /* ---------------- Criteria display ---------------- */

    /**
     * The field a criteria or field update names: "old."/"new." dropped, dots followed into
     * referenced entities.
     */
    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModule) {
        // fieldName must not be null. Example: "new.status.name" drops "new.", finds status on the
        // entity, then name on the entity status refers to.
        String name = fieldName;
        if (name.startsWith("old.") || name.startsWith("new.")) {
            name = name.substring(4);
        }
        Entity entity = fieldEntity;
        Field field = null;
        for (String part : name.split("\\.")) {
            // When the path runs past a field without a referenced entity, or names an unknown
            // field, the deepest field found so far comes back, null if the first part is unknown.
            if (entity == null) {
                return field;
            }
            Field next = EntityFields.getFieldByName(entity, part);
            if (next == null) {
                return field;
            }
            field = next;
            entity = next.getRefEntity();
        }
        return field;
    }

    /**
     * How a criteria value is shown; the value itself by default.
     */
    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        return fieldValue;
    }

    protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
        // Subclasses can override either this or getDisplayValueForRule; by default both give the
        // value unchanged.
        return getDisplayValueForRule(field, inputFieldName, valueObj);
    }

    /**
     * Turns the values of one criteria into their displayed form.
     */
    public void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
        // Brackets are removed only for the lookup, and the value hook still receives the original
        // string; an unknown field leaves the criteria unchanged.
        Field field = getField(removeParenthesis(fieldString), module, ruleModule);
        if (field == null) {
            return;
        }
        // "values" is used when present, else "value". An array has each element transformed into
        // a new array, a single value is transformed, and a missing or JSON null value is left
        // alone.
        String key = criteria.has("values") ? "values" : "value"; //No I18N
        Object values = criteria.opt(key);
        if (values instanceof JSONArray) {
            JSONArray transformed = new JSONArray();
            for (Object v : (JSONArray) values) {
                transformed.put(getTransformedValueInCriteria(field, fieldString, v, module, ruleModule));
            }
            criteria.put(key, transformed);
        } else if (values != null && !JSONObject.NULL.equals(values)) {
            criteria.put(key, getTransformedValueInCriteria(field, fieldString, values, module, ruleModule));
        }
    }

    /* ---------------- Timers ---------------- */

    /**
     * The schedules of the module's timers with their records.
     */
    public SelectQuery getTimerScheduleBaseQuery() throws Exception {
        // Needs a timer action config for the module, as registerWorkFlowConfigs adds for the
        // request; its mapping table is the second table of the query.
        TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        String mappingTable = config.getTimerScheduleMappingTable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerSchedule"));
        // Each schedule is joined to its mapping rows on SCHEDULE_ID, and all columns of both
        // tables are selected.
        query.addJoin(new Join("TimerSchedule", mappingTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("TimerSchedule", "*"));
        query.addSelectColumn(Column.getColumn(mappingTable, "*"));
        return query;
    }
}
