/*
 * Turns a rule's notification action into a queued one-time job. fireAction hands a copy of the
 * configured detail to sendNotification, which expands the To and Cc placeholders into user ids
 * through the module's WorkFlowRuleUtil. It merges those with the explicit users and addresses and
 * records an action failure when no To address remains. It then substitutes $UpdatedFields and
 * ${path} variables in subject and content, and sendMailOrSMS packs everything into JSON queued
 * under jobExecutorEnum. NotificationActionDetail carries receivers, text and mode, and
 * RuleNameReplacement swaps a rule-name variable for the running rule's name.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a rule's mail or SMS: works out the receivers (users, placeholders such as the
 * requester, addresses), replaces the $variables of subject and content with the entity's
 * values, and queues the sending as a job that the module's rule util runs.
 */
public class WorkFlowNotificationActionDispatcher extends AbstractActionDispatcher {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowNotificationActionDispatcher.class.getName());
    /**
     * Group 1 captures everything between "${" and the first "}", so "${requester.name}" yields
     * "requester.name"; braces do not nest.
     */
    private static final Pattern DOLLAR_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Replaces a $variable naming the rule (such as "$BusinessRuleName") with the running rule's
     * name.
     */
    public static final RuleNameReplacement RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = new RuleNameReplacement();

    protected NotificationActionDetail notificationActionDetail;
    /**
     * Executor type passed to the job queue in addToJobScheduler; a subclass can reassign it
     * before sendMailOrSMS runs to route the job elsewhere.
     */
    protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.MAIL_NOTIFICATION_JOB;

    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
        // The cast throws ClassCastException when the detail is not a NotificationActionDetail, so
        // every construction path must supply one.
        this.notificationActionDetail = (NotificationActionDetail) actionDetails;
    }

    /**
     * For the JSON a script or class hands back: INPUT_DATA holds to, cc, subject, description
     * and mode.
     */
    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        this(workFlowExecutionIO, new NotificationActionDetail(module, null));
        // With an INPUT_DATA key its value is the input, otherwise the whole JSON is. An array
        // contributes only its first element; when that is not an object, json is null and the
        // detail keeps its defaults: empty subject and content, e-mail mode and no receivers.
        Object input = jsonFromExternalScript.has("INPUT_DATA") ? jsonFromExternalScript.get("INPUT_DATA") : jsonFromExternalScript; //No I18N
        JSONObject json = input instanceof JSONArray ? ((JSONArray) input).optJSONObject(0) : (JSONObject) input;
        if (json != null) {
            notificationActionDetail.toAddress = joinAddresses(json.opt("to"));
            notificationActionDetail.ccAddress = joinAddresses(json.opt("cc"));
            notificationActionDetail.subject = json.optString("subject", "");
            // "description" wins over "content", and with neither key the content is "".
            notificationActionDetail.content = json.optString("description", json.optString("content", ""));
            notificationActionDetail.notificationMode = WorkFlowConfig.NotificationModeType.getValueForString(json.optString("mode", "email"));
        }
    }

    /**
     * Joins an array with commas, e.g. ["a@x","b@x"] gives "a@x,b@x"; a missing key or JSON null
     * gives null, and any other value is stringified.
     */
    private static String joinAddresses(Object value) {
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            ((JSONArray) value).forEach(o -> list.add(String.valueOf(o)));
            return String.join(",", list);
        }
        return value == null || JSONObject.NULL.equals(value) ? null : String.valueOf(value);
    }

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        // Working on a copy keeps the variable substitution, which rewrites subject and content in
        // place, out of the configured detail that later runs reuse.
        sendNotification(notificationActionDetail.copy());
    }

    /**
     * Resolves receivers and content of the notification and sends it.
     */
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // The bean is what placeholders resolve against; a null new entity object becomes an empty
        // bean rather than failing.
        EntityBeanObject bean = toBean(entityDOHolder.getNewEntityObject());
        Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(inputNotificationActionDetail.getModule());
        Set<Long> toUsers = new LinkedHashSet<>();
        Set<Long> ccUsers = new LinkedHashSet<>();
        // Without a rule util for the module every placeholder is skipped silently, leaving only
        // explicit users and addresses.
        for (Long placeHolder : inputNotificationActionDetail.toPlaceHolders) {
            if (util.isPresent()) {
                toUsers.addAll(util.get().getPlaceHolderUsers(placeHolder, bean, inputNotificationActionDetail, NotificationAddressType.TO, workFlowExecutionIO.orElse(null)));
            }
        }
        for (Long placeHolder : inputNotificationActionDetail.ccPlaceHolders) {
            if (util.isPresent()) {
                ccUsers.addAll(util.get().getPlaceHolderUsers(placeHolder, bean, inputNotificationActionDetail, NotificationAddressType.CC, workFlowExecutionIO.orElse(null)));
            }
        }
        // The LinkedHashSets keep first-seen order and drop repeated ids, so placeholder users
        // come first and a user named twice is looked up once.
        toUsers.addAll(inputNotificationActionDetail.toUsers);
        ccUsers.addAll(inputNotificationActionDetail.ccUsers);
        String to = addAddresses(inputNotificationActionDetail.getToAddress(), toUsers, inputNotificationActionDetail.getNotificationMode());
        String cc = addAddresses(inputNotificationActionDetail.getCcAddress(), ccUsers, inputNotificationActionDetail.getNotificationMode());
        // A Cc list alone is not enough: without a To address nothing is queued and the failure is
        // recorded under the action's name.
        if (to == null || to.trim().isEmpty()) {
            addActionFailure("No receiver for notification " + inputNotificationActionDetail.getName()); //No I18N
            return;
        }
        // Substitution runs only after receivers are settled and mutates the copy passed in.
        replaceDollarVariablesInNotificationString(inputNotificationActionDetail);
        // The content type is always HTML, and the empty attachment map means no ATTACHMENTS
        // object is stored with the job.
        sendMailOrSMS(entityID, inputNotificationActionDetail, to, cc, "text/html", inputNotificationActionDetail.notificationDisplayType, inputNotificationActionDetail.getNotificationMode(), new HashMap<Long, String>()); //No I18N
    }

    private static EntityBeanObject toBean(JSONObject json) throws Exception {
        // An existing EntityBeanObject is reused as is; any other JSON is wrapped.
        return json instanceof EntityBeanObject ? (EntityBeanObject) json : new EntityBeanObject(json == null ? new JSONObject() : json);
    }

    /**
     * Merges the comma-separated addresses with each user's address for the mode, trimming and
     * dropping blanks and repeats. For example " a@x, ,b@x" plus a user whose address is "a@x"
     * gives "a@x,b@x". It returns null when nothing remains, so the caller's empty check covers
     * both cases.
     */
    private static String addAddresses(String addresses, Set<Long> users, WorkFlowConfig.NotificationModeType mode) {
        Set<String> all = new LinkedHashSet<>();
        if (addresses != null) {
            for (String a : addresses.split(",")) {
                if (!a.trim().isEmpty()) {
                    all.add(a.trim());
                }
            }
        }
        for (Long userId : users) {
            String address = WorkFlowRuleUtil.getUserAddress(userId, mode);
            if (address != null && !address.trim().isEmpty()) {
                all.add(address.trim());
            }
        }
        return all.isEmpty() ? null : String.join(",", all);
    }

    /**
     * Queues the notification as a job; true when queued.
     */
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode,
                                    HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
        // Absent optional values are stored as JSONObject.NULL, because org.json's put with a null
        // value removes the key instead of recording it.
        JSONObject input = new JSONObject();
        input.put("EXECUTE_USING_ACTION_DISPATCHER", true);
        input.put("EXECUTOR_MODULE", notificationActionDetail.getModule());
        input.put("ENTITY_ID", entityID == null ? JSONObject.NULL : entityID);
        input.put("NOTIFICATION_MODULE", getNotificationModuleName());
        input.put("TO_ADDRESS", toAddress);
        input.put("CC_ADDRESS", ccAddress == null ? JSONObject.NULL : ccAddress);
        input.put("SUBJECT", notificationActionDetail.getSubject());
        input.put("CONTENT", notificationActionDetail.getContent());
        input.put("CONTENT_TYPE", contentType);
        input.put("NOTIFICATION_TYPE", notificationContentType == null ? JSONObject.NULL : notificationContentType);
        input.put("MODE", notificationMode.name());
        input.put("ACTION_NAME", notificationActionDetail.getName() == null ? JSONObject.NULL : notificationActionDetail.getName());
        JobInputObjectStore store = new JobInputObjectStore();
        if (attachmentDetail != null && !attachmentDetail.isEmpty()) {
            store.addObject("ATTACHMENTS", attachmentDetail);
        }
        addToJobScheduler(new JobInput(input), store);
        // Always true once queued; any queueing failure surfaces as an exception instead of false.
        return true;
    }

    protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, jobExecutorEnum);
    }

    protected String getNotificationModuleName() {
        return notificationActionDetail == null ? null : notificationActionDetail.getModule();
    }

    /**
     * Replaces each ${field} of subject and content with the entity's value; $UpdatedFields with
     * the fields the run changed.
     */
    public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
        // Without a holder the bean is null, and replaceVariables then returns subject and content
        // unchanged.
        JSONObject bean = entityDOHolder == null ? null : entityDOHolder.getNewEntityObject();
        Entity entity = entityDOHolder == null ? null : entityDOHolder.getEntity();
        // The subject is substituted without HTML encoding; only the content, sent as text/html,
        // gets encoded values.
        notificationActionDetail.subject = replaceVariables(notificationActionDetail.subject, bean, entity, false);
        boolean html = true;
        String content = notificationActionDetail.content;
        // The change list is inserted before ${} substitution, so that pass also runs over the
        // inserted text.
        if (content != null && content.contains("$UpdatedFields")) { //No I18N
            content = content.replace("$UpdatedFields", getUpdatedProperties(entity, notificationActionDetail, html)); //No I18N
        }
        notificationActionDetail.content = replaceVariables(content, bean, entity, html);
    }

    /**
     * Replaces ${path} by the value of the path in the bean: a reference shows its name.
     */
    public static String replaceVariables(String text, JSONObject bean, Entity entity, boolean isHTMLEnabled) {
        if (text == null || bean == null) {
            return text;
        }
        Matcher m = DOLLAR_VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A path that cannot be followed yields null, which displays as "-".
            Object value = readPath(bean, m.group(1).trim());
            String display = displayValue(value);
            // quoteReplacement keeps any $ or \ in a value literal; without it appendReplacement
            // would read them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(isHTMLEnabled ? XSSEncoder.getInstance().encodeHTML(display) : display));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Walks the dot-separated keys and returns null as soon as a step is not a JSONObject. For
     * example "site.name" on {"site":{"name":"HQ"}} gives "HQ", but on {"site":"HQ"} it gives
     * null.
     */
    private static Object readPath(JSONObject bean, String path) {
        Object current = bean;
        for (String part : path.split("\\.")) {
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).opt(part);
        }
        return current;
    }

    /**
     * How a value reads in a notification: a reference by name, a time by its display value, a
     * list comma separated, nothing as "-".
     */
    public static String displayValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "-";
        }
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            // Key order decides the shown text: {"name":"Ann","id":5} shows "Ann", and an object
            // with none of these keys non-null shows "-".
            for (String key : new String[]{"display_value", "name", "email_id", "value", "id"}) {
                if (o.has(key) && !o.isNull(key)) {
                    return String.valueOf(o.get(key));
                }
            }
            return "-";
        }
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(displayValue(v)));
            return String.join(", ", list);
        }
        return String.valueOf(value);
    }

    private String getUpdatedProperties(Entity entity, NotificationActionDetail detail, boolean isHTMLEnabled) {
        StringBuilder updated = new StringBuilder();
        // Without execution IO the result is empty, so $UpdatedFields simply vanishes from the
        // content.
        if (!workFlowExecutionIO.isPresent()) {
            return "";
        }
        Optional opInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo();
        Map<String, FieldDiff> diffs = new HashMap<>();
        if (opInfo.isPresent()) {
            // Diffs of the applied operations come first; putAll lets a later operation's diff
            // replace an earlier one for the same field.
            for (WorkFlowOperationInfo.OperationDetail op : ((WorkFlowOperationInfo) opInfo.get()).getAppliedWorkFlowOperations()) {
                diffs.putAll(op.getDifferingValues());
            }
        }
        JSONObject oldBean = entityDOHolder.getOldEntityObject();
        JSONObject newBean = entityDOHolder.getNewEntityObject();
        // Then any key present in both beans, not yet diffed and differing in string form is
        // added; keys only in the new bean are never listed.
        if (oldBean != null && newBean != null) {
            for (String key : newBean.keySet()) {
                if (!diffs.containsKey(key) && oldBean.has(key) && !String.valueOf(oldBean.opt(key)).equals(String.valueOf(newBean.opt(key)))) {
                    diffs.put(key, new FieldDiff(key, oldBean.opt(key), newBean.opt(key)));
                }
            }
        }
        // diffs is a HashMap, so the order of the listed fields is not fixed.
        for (FieldDiff diff : diffs.values()) {
            Field field = entity == null ? null : EntityFields.getFieldByName(entity, diff.getFieldOrColName());
            try {
                // Either hook can exclude a field, and validateUpdatedField runs only when the
                // field resolves. A hook that throws skips just that field, logged at FINE.
                if (!isFieldValidToUpdatedProperties(entity, workFlowExecutionIO, detail, updated, diff, null, isHTMLEnabled)
                        || (field != null && !validateUpdatedField(entity, workFlowExecutionIO, detail, updated, diff, field, null, isHTMLEnabled))) {
                    continue;
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Skipping updated field " + diff.getFieldOrColName(), e); //No I18N
                continue;
            }
            String name = field != null && field.getDisplayValue() != null ? field.getDisplayValue() : diff.getFieldOrColName();
            String oldValue = displayValue(diff.getOldValue());
            String newValue = displayValue(diff.getNewValue());
            // Each entry reads "Name : old -> new", followed by <br> in HTML or a newline
            // otherwise.
            updated.append(name).append(" : ").append(isHTMLEnabled ? XSSEncoder.getInstance().encodeHTML(oldValue) : oldValue).append(" -> ").append(isHTMLEnabled ? XSSEncoder.getInstance().encodeHTML(newValue) : newValue); //No I18N
            updated.append(isHTMLEnabled ? "<br>" : "\n"); //No I18N
        }
        return updated.toString();
    }

    /**
     * Whether a changed field is listed among the updated properties.
     */
    protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
        // The default lists every changed field; subclasses override this to filter or to write
        // into updatedProperties themselves.
        return true;
    }

    protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
        // Second check, applied only to fields the entity knows; the default accepts all.
        return true;
    }

    /**
     * A field's value as a mail shows it ("-" when empty).
     */
    protected String getTransformedValueForMail(Entity entity, Field field, Object value, SDResourceBundle bnd, boolean isHTMLEnabled) {
        // The default ignores entity, field, bundle and HTML flag and renders through
        // displayValue.
        return displayValue(value);
    }

    /**
     * Whether an address list names the receivers (To) or copies them (Cc).
     */
    public enum NotificationAddressType {
        TO, CC
    }

    /**
     * A notification action: receivers by user, placeholder and address, subject, content and
     * mode.
     */
    public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail> {

        /**
         * Sent unchanged as the job's NOTIFICATION_TYPE, or JSON null when unset.
         */
        public String notificationDisplayType;
        protected String toAddress;
        protected String ccAddress;
        protected String subject = "";
        protected String content = "";
        protected Long notificationTemplateID;
        protected WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
        /**
         * The receiver lists are final and filled through addUser and addPlaceHolder; copy gives
         * each copy its own lists.
         */
        protected final List<Long> toUsers = new ArrayList<>();
        protected final List<Long> ccUsers = new ArrayList<>();
        protected final List<Long> toPlaceHolders = new ArrayList<>();
        protected final List<Long> ccPlaceHolders = new ArrayList<>();

        public NotificationActionDetail(String module, Class actionDispatcherClass) {
            super(module, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
        }

        /**
         * Copies the scalar fields and fills fresh lists with the same ids, so changing the copy's
         * lists leaves this detail alone; readOnly is not carried over.
         */
        public NotificationActionDetail copy() {
            NotificationActionDetail copy = new NotificationActionDetail(module, actionDispatcherClass);
            copy.id = id;
            copy.name = name;
            copy.actionEntityName = actionEntityName;
            copy.notificationDisplayType = notificationDisplayType;
            copy.toAddress = toAddress;
            copy.ccAddress = ccAddress;
            copy.subject = subject;
            copy.content = content;
            copy.notificationTemplateID = notificationTemplateID;
            copy.notificationMode = notificationMode;
            copy.toUsers.addAll(toUsers);
            copy.ccUsers.addAll(ccUsers);
            copy.toPlaceHolders.addAll(toPlaceHolders);
            copy.ccPlaceHolders.addAll(ccPlaceHolders);
            return copy;
        }

        public NotificationActionDetail setNotificationDisplayType(String notificationDisplayType) {
            this.notificationDisplayType = notificationDisplayType;
            return this;
        }

        public String getToAddress() {
            return toAddress;
        }

        public NotificationActionDetail setToAddress(String toAddress) {
            this.toAddress = toAddress;
            return this;
        }

        public String getCcAddress() {
            return ccAddress;
        }

        public NotificationActionDetail setCCAddress(String ccAddress) {
            this.ccAddress = ccAddress;
            return this;
        }

        public String getSubject() {
            return subject;
        }

        public NotificationActionDetail setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public String getContent() {
            return content;
        }

        public NotificationActionDetail setContent(String content) {
            this.content = content;
            return this;
        }

        public WorkFlowConfig.NotificationModeType getNotificationMode() {
            return notificationMode;
        }

        public NotificationActionDetail setNotificationMode(WorkFlowConfig.NotificationModeType notificationMode) {
            this.notificationMode = notificationMode;
            return this;
        }

        public Long getNotificationTemplateID() {
            return notificationTemplateID;
        }

        public NotificationActionDetail setNotificationTemplateID(Long notificationTemplateID) {
            this.notificationTemplateID = notificationTemplateID;
            return this;
        }

        public NotificationActionDetail addUser(Long userId, NotificationAddressType type) {
            (type == NotificationAddressType.CC ? ccUsers : toUsers).add(userId);
            return this;
        }

        public NotificationActionDetail addPlaceHolder(Long placeHolderId, NotificationAddressType type) {
            (type == NotificationAddressType.CC ? ccPlaceHolders : toPlaceHolders).add(placeHolderId);
            return this;
        }

        @Override
        public NotificationActionDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }
    }

    /**
     * Replaces a rule-name $variable in a notification's subject and content.
     */
    public static class RuleNameReplacement {

        public void replaceAll(Optional<WorkFlowExecutionIO> workFlowExecutionIO, NotificationActionDetail detail, String variable) {
            // Missing execution IO or rule name replaces the variable with "". String.replace is
            // literal and replaces every occurrence.
            String ruleName = workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().currentRuleName != null ? workFlowExecutionIO.get().currentRuleName : "";
            if (detail.subject != null) {
                detail.subject = detail.subject.replace(variable, ruleName);
            }
            if (detail.content != null) {
                detail.content = detail.content.replace(variable, ruleName);
            }
        }
    }
}
