/*
 * Holds the string constants for the change module's API code: JSON keys, operation names, stage
 * and role names, field-type labels, user-defined-field prefixes and flag names. All values are
 * fixed literals except two lookup maps and one list. DEFAULT_PLANS_I18N_MAP and
 * CHANGE_HISTORY_OPERATIONS_I18N_MAP are filled in static initialiser blocks when the class is
 * first loaded, so they are complete before any caller can read them. STAGE_STATUS_FIELDS is built
 * in a field initialiser that runs after those blocks. Every comparison against these values is an
 * exact, case-sensitive string match, so several concepts appear in more than one spelling or
 * case.
 */
package com.calvodex.sdpod.v3api.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and either final or filled once during class initialisation. The class
 * declares no constructor, so the compiler's default public one applies.
 */
public class ChangeAPIConstants {

    //Keys
    public static final String UPDATED_ON = "updated_on";
    /**
     * Each value in this group is a snake_case key, so it matches a lowercase JSON or attribute
     * name exactly and would not match a differently cased spelling.
     */
    public static final String UPDATED_BY = "updated_by";
    public static final String ROLL_OUT_PLAN = "roll_out_plan";
    public static final String CHANGE_DESCRIPTIVE_FIELD = "change_descriptive_field";
    public static final String DESCRIPTIVE_FIELDS = "descriptive_fields";
    /**
     * Unlike the snake_case keys around it, this value is in camel case, so any map or property
     * lookup that uses it must keep that exact spelling.
     */
    public static final String TO_ALLOW_GLOBAL_EDIT = "ToAllowGlobalEdit";
    public static final String DESCRIPTIVE_FIELD = "descriptive_field";
    public static final String IMPACT_DETAILS = "impact_details";
    public static final String CHECKLIST = "checklist";
    public static final String BACK_OUT_PLAN = "back_out_plan";
    public static final String NEXT_REVIEW_ON = "next_review_on";
    public static final String CLOSE_DETAILS = "close_details";
    public static final String CHANGE_ATTACHMENT_FIELD = "change_attachment_field";
    public static final String ATTACHMENT_FIELD = "attachment_field";
    public static final String ATTACHMENT_FIELDS = "attachment_fields";
    public static final String CHANGE_DOWNTIME = "change_downtime";
    public static final String IS_DEFAULT = "is_default";
    /**
     * DELETED and ISDELETED are two different strings, "deleted" and "isdeleted", so code that
     * reads one of them will not see a value stored under the other.
     */
    public static final String DELETED = "deleted";
    public static final String ISDELETED = "isdeleted";
    public static final String IS_EMERGENCY = "is_emergency";
    public static final String INACTIVE = "inactive";
    public static final String LAYOUTS = "layouts";
    public static final String POSITION = "position";
    public static final String ROW = "row";
    public static final String COL = "col";
    public static final String COL_SIZE = "col_size";
    public static final String ROW_SIZE = "row_size";
    /**
     * There is no space before the literal, but the value is still exactly "index"; whitespace in
     * source has no effect on a string constant.
     */
    public static final String INDEX ="index";
    public static final String SECTIONS = "sections";
    public static final String FIELD = "field";
    public static final String FIELDS = "fields";
    public static final String TASKS = "tasks";
    public static final String WORKLOGS = "worklogs";
    public static final String WORKLOG = "worklog";
    public static final String PROJECTS = "projects";
    /**
     * The initiated-request keys come in pairs, and each "arc_" variant is the plain key with that
     * prefix added, for example "initiated_requests" and "arc_initiated_requests".
     */
    public static final String INITIATED_BY_REQUESTS = "initiated_by_requests";
    public static final String ARC_INITIATED_BY_REQUESTS = "arc_initiated_by_requests";
    public static final String INITIATED_REQUESTS = "initiated_requests";
    public static final String ARC_INITIATED_REQUESTS = "arc_initiated_requests";
    public static final String STATUS = "status";
    public static final String CHANGE_STATUSES = "change_statuses";
    public static final String CHANGE_ROLES = "change_roles";
    public static final String APPROVER = "approver";
    public static final String CHANGE_ROLE_PERMISSIONS = "change_role_permissions";
    public static final String CHANGE_TEMPLATE_ROLE = "change_template_role";
    public static final String REASON_FOR_CHANGE = "reason_for_change";
    public static final String STAGE = "stage";
    public static final String STAGE_INDEX = "stage_index";
    public static final String CHANGE_STAGES = "change_stages";
    /**
     * The value is "Change_Status", with capitals and an underscore, which differs in case from
     * the snake_case keys, so an exact match needs this spelling.
     */
    public static final String CHANGE_STATUS_NOTIFICATION_TYPE = "Change_Status";
    public static final String WORKFLOW = "workflow";
    public static final String CHANGE_NOTE = "change_note";
    public static final String CHANGE_REQUESTER = "change_requester";
    /**
     * The snake_case role keys here ("change_owner", "change_manager") are separate strings from
     * the PascalCase role names further down ("ChangeOwner", "ChangeManager"), so each form
     * matches only its own spelling.
     */
    public static final String CHANGE_MANAGER = "change_manager";
    public static final String CHANGE_OWNER = "change_owner";
    public static final String INTERNAL_NAME = "internal_name";
    public static final String PERMISSIONS = "permissions";
    public static final String GET_PERMISSIONS = "get_permissions";
    public static final String GET_PROPERTIES= "get_properties";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String SERVICES = "services";
    public static final String CATEGORYID = "categoryid";
    public static final String SUBCATEGORYID = "subcategoryid";
    public static final String ITEMID = "itemid";
    public static final String CREATED_TIME = "created_time";
    /**
     * This group uses PascalCase values such as "Submission" and "ChangeOwner", so a match against
     * a snake_case key like CHANGE_OWNER will fail.
     */
    public static final String SUBMISSION = "Submission";
    public static final String CHANGEOWNER = "ChangeOwner";
    public static final String CHANGEMANAGER = "ChangeManager";
    public static final String CHANGEAPPROVER = "ChangeApprover";
    public static final String CHANGEREQUESTER = "ChangeRequester";
    public static final String SDSHAREDROLE = "SDSharedRole";
    public static final String VIEW = "view";
    public static final String EDIT = "edit";
    public static final String APPROVE = "approve";
    /**
     * Stage names are capitalised ("Planning", "Approval", "Implementation", "Review"), unlike the
     * lowercase STAGE key.
     */
    public static final String PLANNING = "Planning";
    public static final String APPROVAL = "Approval";
    public static final String IMPLEMENTATION = "Implementation";
    public static final String REVIEW = "Review";
    public static final String REVIEW_DETAILS = "review_details";
    public static final String GROUP = "group";
    public static final String CLOSURE_CODE = "closure_code";
    public static final String RELEASES = "releases";
    /**
     * CLOSE and CHANGE_COMPLETED_STAGE both hold "Close", so comparing a stage name with either
     * constant gives the same result.
     */
    public static final String CLOSE = "Close";
    public static final String CLOSE_CHANGE = "close_change";
    public static final String PROMINENT = "prominent";
    public static final String ACTION_NAME = "action_name";
    public static final String CLOSURE_COMMENTS = "closure_comments";
    public static final String COMMENTS = "comments";
    public static final String COMMENT = "comment";
    public static final String ASSETS = "assets";
    public static final String CONFIGURATION_ITEMS = "configuration_items";
    public static final String COMPLETED_TIME = "completed_time";
    public static final String SCHEDULED_END_TIME = "scheduled_end_time";
    public static final String SCHEDULED_START_TIME = "scheduled_start_time";
    public static final String ACTUAL_START_TIME = "actual_start_time";
    public static final String ACTUAL_END_TIME = "actual_end_time";
    public static final String PRE_APPROVED = "pre_approved";
    public static final String NOTES = "notes";
    public static final String NOTES_PRESENT = "notes_present";
    public static final String DELETED_TIME = "deleted_time";
    /**
     * The UAT group pairs a capitalised name, "UAT", with lowercase field keys that share the
     * "uat_" prefix. The RELEASE group below follows the same pattern with "release_".
     */
    public static final String UAT = "UAT";
    public static final String UAT_SCHEDULED_END = "uat_scheduled_end";
    public static final String UAT_SCHEDULED_START = "uat_scheduled_start";
    public static final String UAT_ACTUAL_END = "uat_actual_end";
    public static final String UAT_ACTUAL_START = "uat_actual_start";
    /**
     * The value is "uat_testplan", with no underscore between "test" and "plan", unlike the
     * constant's name.
     */
    public static final String UAT_TEST_PLAN = "uat_testplan";
    public static final String UAT_ISSUES = "uat_issues";
    public static final String UAT_DESC = "uat_description";
    public static final String RELEASE = "Release";
    public static final String RELEASE_SCHEDULED_END = "release_scheduled_end";
    public static final String RELEASE_SCHEDULED_START = "release_scheduled_start";
    public static final String RELEASE_ACTUAL_END = "release_actual_end";
    public static final String RELEASE_ACTUAL_START = "release_actual_start";
    public static final String RELEASE_ISSUES = "release_issues";
    public static final String RELEASE_DESC = "release_description";
    public static final String CHANGE_MODULE = "Change";
    public static final String EMERGENCY_CHANGE = "EmergencyChange";
    /**
     * Operation names appear in two cases: ADD and DELETE are uppercase, while ADD_OPERATION and
     * DELETE_OPERATION are lowercase. A case-sensitive check against one will not match the other.
     */
    public static final String ADD = "ADD";
    public static final String ADD_OPERATION= "add";
    public static final String UPDATE= "UPDATE";
    public static final String DELETE = "DELETE";
    public static final String DELETE_OPERATION = "delete";
    public static final String CREATE = "CREATE";
    public static final String COPY= "COPY";

    public static final String CT_LAYOUT_REQUIRED = "CT_LAYOUT_REQUIRED";
    public static final String ALL_STAGES = "all_stages";
    /**
     * There are four conversion-direction keys, between display, API and database forms. Each
     * value is a PascalCase compound, such as "DbToApi".
     */
    public static final String DISPLAYTOAPI = "DisplayToApi";
    public static final String APITODISPLAY = "ApiToDisplay";
    public static final String DBTOAPI = "DbToApi";
    public static final String APITODB = "ApiToDb";
    /**
     * These field-type labels contain spaces or a slash ("Multi Line", "Date/Time"), so input must
     * match them character for character. Trimming or changing the case will break the match.
     */
    public static final String UDF_MULTI_LINE = "Multi Line";
    public static final String UDF_NUMERIC_FIELD = "Numeric";
    public static final String UDF_PICK_LIST = "Pick List";
    public static final String UDF_DATETIME_FIELD = "Date/Time";
    public static final String SHORT_DESCRIPTION = "short_description";
    /**
     * FULL_DESCRIPTION and DESCRIPTION both hold "description", so they are interchangeable in any
     * comparison or map lookup.
     */
    public static final String FULL_DESCRIPTION = "description";
    public static final String IS = "is";
    public static final String CONDITION = "condition";
    public static final String ASSIGN = "assign";
    public static final String PICKUP = "pickup";
    public static final String COPY_OPERATION = "copy";
    public static final String RESTORE_FROM_TRASH_OPERATION = "restore_from_trash";
    public static final String COMMON = "common";
    public static final String LINKS = "_links";
    public static final String UDF =  "udf";
    /**
     * Each of these five prefixes starts with UDF_NAME's "udf_" and ends with an underscore. A
     * startsWith check on UDF_NAME therefore matches all of them, while a check on, say, UDF_PICK
     * matches only "udf_pick_" names.
     */
    public static final String UDF_SLINE = "udf_sline_";
    public static final String UDF_MLINE = "udf_mline_";
    public static final String UDF_PICK = "udf_pick_";
    public static final String UDF_DATE = "udf_date_";
    /**
     * The constant is named UDF_DECIMAL, but its literal is "udf_long_", and code that builds or
     * tests names with it works with that literal.
     */
    public static final String UDF_DECIMAL = "udf_long_";
    public static final String VALUE = "value";
    public static final String VALUES = "values";
    public static final String TEMPLATE = "template";
    public static final String COPY_TEMPLATE = "copy_template";
    public static final String DEFAULT_TEMPLATE = "default";
    public static final String CREATEDBY = "createdby";
    public static final String TYPE = "type";
    public static final String CHANGE_TYPE = "change_type";
    public static final String REJECTED = "Rejected";
    /**
     * COMPLETED and CHANGE_COMPLETED_STATUS are both "Completed", and REJECTED is capitalised the
     * same way, so status comparisons need that initial capital.
     */
    public static final String COMPLETED="Completed";
    public static final String NAME="name";
    public static final String DISPLAYNAME = "displayname";
    public static final String LIST_INFO = "list_info";
    public static final String START_INDEX = "start_index";
    public static final String ROW_COUNT = "row_count";
    public static final String SORT_ORDER = "sort_order";

    public static final String RETROSPECTIVE="retrospective";

    public static final String COLUMN_NAME="column_name";
    public static final String UDF_FIELDS = "udf_fields";
    /**
     * UDF_NAME ("udf_") is a prefix of UDF_FIELDS ("udf_fields") as well as of the five typed
     * prefixes above, so a bare startsWith on it also matches "udf_fields".
     */
    public static final String UDF_NAME = "udf_";
    public static final String ISROLELAYOUTCHANGED = "isRoleLayoutChanged";
    public static final String SLA_VIOLATION="sla_violation";
    public static final String SLA="sla";

    public static final String DOWNTIMES = "downtimes";
    public static final String DOWNTIME = "downtime";
    public static final String DOWNTIME_TYPE = "downtime_type";
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String EMERGENCY = "emergency";
    public static final String CLOSURE_INFO = "closure_info";
    public static final String ATTACHMENTS = "attachments";
    public static final String ATTACHMENT = "attachment";
    public static final String ROLES = "roles";
    public static final String CHANGE_TO_CHANGE_ROLE = "change_to_change_role";

    /**
     * The value is "None" with a capital N, so a lowercase "none" does not match it.
     */
    public static final String NONE = "None";

    public static final String COPIED_CHANGE_ID = "copied_change_id";
    public static final String CHANGE_COMPLETED_STAGE = "Close";
    public static final String CHANGE_COMPLETED_STATUS = "Completed";
    public static final String CHANGES="changes";
    public static final String HISTORY_OPERATION ="history";
    public static final String LOGICAL_OPERATOR="logical_operator";
    /**
     * Unlike its neighbours, AND is declared as Object, so it can be compared with equals but
     * cannot be passed where a String is expected without a cast.
     */
    public static final Object AND="and";
    public static final String CHILDREN="children";
    public static final String ROLE="role";

    public static final String LABEL_ID="label_id";

    public static final String USER_TYPE="user_type";
    public static final String MEMBERS="members";

    public static final String MANDATORY="mandatory";
    /**
     * These four values are bare path segments with no slashes, such as "metainfo" and
     * "allowed_values".
     */
    public static final String METAINFO_URL = "metainfo";
    public static final String ALLOWED_VALUES_URL = "allowed_values";
    public static final String ALLOWED_VALUES_FOR_FIELDS_URL = "allowed_values_for_fields";
    public static final String ALLOWED_VALUES_FOR_UDF_URL = "udf_allowed_values";
    public static final String INCLUDE_ROLES = "include_roles";
    public static final String ADDED_BY = "added_by";
    public static final String GROUP_BY = "group_by";
    public static final String SUMMARY = "summary";
    public static final String PROBLEMS = "problems";
    public static final String MULTISELECT = "MultiSelect";
    public static final String HREF = "href";
    public static final String LOOKUP_ENTITY = "lookup_entity";
    public static final String PLACEHOLDER = "placeholder";
    public static final String FAFR_KEY = "fafr_key";
    public static final String CHANGE_PROJECT_ASSOCIATION = "change_project_association";
    public static final String CHANGE_PROBLEM_ASSOCIATION = "change_problem_association";
    public static final String INITIATED_BY = "initiated_by";
    public static final String PROBLEM = "problem";
    public static final String PROJECT = "project";
    public static final String REQUEST = "request";
    public static final String SUBJECT = "subject";
    public static final String CONTENT = "content";
    public static final String NOTIFICATION_TEMPLATE = "notification_template";
    public static final String CHANGE_NOTIFICATION = "change_notification";
    public static final String NOTIFY_TO = "notify_to";
    public static final String MOVE_TO_TRASH = "move_to_trash";
    public static final String CHANGE_TASK = "change_task";
    public static final String TASKID = "TaskID";
    public static final String CHANGE_WORKLOG = "change_worklog";
    public static final String STAGE_HISTORY = "stage_history";
    public static final String COLOR = "color";

    public static final String GET_ASSOCIATED_ASSETS = "get_associated_assets";

    /**
     * Most GET_ constants start their value with "get_", but this one holds
     * "notification_templates" without that prefix.
     */
    public static final String GET_NOTIFICATION_TEMPLATES = "notification_templates";

    /**
     * This run of flag names uses PascalCase or camelCase values ("StagePermissions",
     * "isUserApproverForAStage", "PARENT_CHANGE_JSON"), and each must be matched with its exact
     * spelling.
     */
    public static final String STAGE_PERMISSION = "StagePermissions";

    public static final String IS_CHANGE_ASSOCIATED_WITH_RELEASE = "IsChangeAssociatedWithRelease";
    public static final String IS_SITE_RESTRICTED = "SiteRestriction";

    public static final String IS_USER_ASSOCIATED_TO_CHANGE = "IsUserAssociatedToChange";
    public static final String SKIP_STATEMENT_ATTRIBUTES = "SkipStatementAttributes";


    public static final String IS_USER_APPROVER_FOR_A_STAGE = "isUserApproverForAStage";
    public static final String IS_USER_TASK_OWNER_OF_THE_CHANGE = "isUserTaskOwnerOfTheChange";
    public static final String IS_TRASHED = "IsTrashed";
    public static final String PARENT_CHANGE_JSON = "PARENT_CHANGE_JSON";

    /**
     * Both values are camelCase ("approvedId", "rejectedId"), unlike the snake_case ID key ("id").
     */
    public static final String APPROVEDID="approvedId";
    public static final String REJECTEDID="rejectedId";

    /**
     * GET_FILTER and SET_FILTER differ only in their first word, "get_filter" and "set_filter".
     */
    public static final String GET_FILTER = "get_filter";
    public static final String SET_FILTER = "set_filter";
    /**
     * Mapping Key from Default Plans to its i18n resource names
     */
    public static final Map<String, String> DEFAULT_PLANS_I18N_MAP;

    static {
        // Each key maps to "sdp.change." followed by the key itself. Only three plan keys are
        // added, so get returns null for any other plan key, such as ROLL_OUT_PLAN.
        DEFAULT_PLANS_I18N_MAP = new HashMap<>();
        // For example, UAT_TEST_PLAN is "uat_testplan", so this entry maps "uat_testplan" to
        // "sdp.change.uat_testplan".
        DEFAULT_PLANS_I18N_MAP.put(UAT_TEST_PLAN, "sdp.change."+UAT_TEST_PLAN);
        DEFAULT_PLANS_I18N_MAP.put(UAT_ISSUES, "sdp.change."+UAT_ISSUES);
        DEFAULT_PLANS_I18N_MAP.put(RELEASE_ISSUES, "sdp.change."+RELEASE_ISSUES);
    }

    /**
     * Mapping Key from Change History Operation and its corresponding message i18n key and format param(add/update/delete )
     */
    public static final Map<String, List<String>> CHANGE_HISTORY_OPERATIONS_I18N_MAP;

    static {
        // Each value holds a message key first and, when present, a second element, which may be
        // an empty string. Every value has one or two elements, so readers must check the size
        // before taking index 1. Because this is a HashMap, a repeated key in a later put silently
        // replaces the earlier entry.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();
        // CREATE ("CREATE") maps to the message key "api.created.success" with "common.change" as
        // its second element.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CREATE,Arrays.asList("api.created.success","common.change"));
        // Three separate keys, "UPDATE", "edit" and "Update", map to the same list because lookups
        // are case-sensitive. Each has an empty second element where other entries name a specific
        // item.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(UPDATE,Arrays.asList("api.updated.success",""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("edit",Arrays.asList("api.updated.success",""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("Update",Arrays.asList("api.updated.success",""));
        // The literal "move_to_trash" equals MOVE_TO_TRASH, so a lookup with that constant finds
        // this entry.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("move_to_trash",Arrays.asList("api.deleted.success","common.change"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(RESTORE_FROM_TRASH_OPERATION,Arrays.asList("common.restored","common.change"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_level_add", Arrays.asList("api.added.success", "common.approvallevel"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_level_edit",Arrays.asList("api.updated.success","common.approvallevel"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_level_delete", Arrays.asList("api.deleted.success", "common.approvallevel"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("approval_add",Arrays.asList("api.added.success", "sdp.change.changedetails.approval"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("approval_delete",Arrays.asList("api.deleted.success", "sdp.change.changedetails.approval"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_approve",Arrays.asList("common.approved", "sdp.change.changedetails.approval"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_reject", Arrays.asList("common.rejected", "sdp.change.changedetails.approval"));
        // Collections.singletonList gives an unmodifiable list of exactly one message key, so
        // entries like this one have no second element.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_approval_notification_sent", Collections.singletonList("common.approvalmailsent"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("APPROVAL_REMINDER", Collections.singletonList("sdp.settings.approval.reminder.title"));
        // Keys built by concatenation resolve when the class is compiled. For example, ATTACHMENT
        // + "_add" becomes "attachment_add", and CHANGE_NOTE + "_edit" becomes "change_note_edit".
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(ATTACHMENT+"_add", Collections.singletonList("sdp.solutions.attachments.addedby"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(ATTACHMENT+"_delete", Collections.singletonList("sdp.solutions.attachments.deletedby"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_NOTE+"_add", Collections.singletonList("common.notescreated"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_NOTE+"_delete", Collections.singletonList("common.notesdeleted"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_NOTE+"_edit", Collections.singletonList("common.notesupdate"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_NOTIFICATION+"_add", Collections.singletonList("sdp.change.history.notifications"));
        // Two key styles exist side by side: an uppercase operation prefix before an entity name
        // ("ADD_changetask"), and an entity key before a lowercase suffix ("change_task_assign").
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ADD_"+"changetask", Collections.singletonList("common.taskadded"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_TASK+"_assign", Collections.singletonList("task.assigned"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("TRIGGER_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger0"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("RESULT_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger.result0"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("DELETE_"+"changetask",Arrays.asList("api.deleted.success", "common.task"));
        // Worklog additions are registered under both "change_worklog_add" and
        // "ADD_changeworklog", with the same message key, so either spelling finds an entry. Edits
        // and deletes are paired the same way below.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_WORKLOG+"_add", Collections.singletonList("common.worklogadded"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ADD_"+"changeworklog", Collections.singletonList("common.worklogadded"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_WORKLOG+"_edit", Arrays.asList("api.updated.success", "sdp.requests.common.worklog"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("UPDATE_"+"changeworklog", Arrays.asList("api.updated.success", "sdp.requests.common.worklog"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(CHANGE_WORKLOG+"_delete", Arrays.asList("api.deleted.success", "sdp.requests.common.worklog"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("DELETE_"+"changeworklog", Arrays.asList("api.deleted.success", "sdp.requests.common.worklog"));
        // The bare ADD and DELETE keys give generic added or deleted messages with an empty second
        // element. Specific keys such as "change_downtime_add" supply a named item instead.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(ADD, Arrays.asList("api.added.success", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(DELETE, Arrays.asList("api.deleted.success", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ATTACH", Arrays.asList("api.associate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ADD_"+"parentChangeAssociation", Arrays.asList("api.associate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ADD_"+"parentProjectAssociation", Arrays.asList("api.associate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_add", Arrays.asList("api.associate.success.msg", ""));
        // Detach-style operations ("DETACH", "REMOVE_" keys and
        // "release_change_association_delete") all map to "api.dissociate.success.msg" with an
        // empty second element, mirroring the attach entries above.
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("DETACH", Arrays.asList("api.dissociate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("REMOVE_"+"parentChangeAssociation",Arrays.asList("api.dissociate.success.msg",""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("REMOVE_"+"parentProjectAssociation", Arrays.asList("api.dissociate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_delete", Arrays.asList("api.dissociate.success.msg", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("WF_EXECUTION_FAILURE", Collections.singletonList("workflow.execution.failed.operation"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put(COPY,Arrays.asList("sdp.itil.changehisview.changecopied", ""));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ACTION_TRIGGER_INVOCATION", Collections.singletonList("change.applied.ct"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("ACTION_TRIGGER_RESULT", Collections.singletonList("external.action"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("APPROVAL_VERIFIED", Collections.singletonList("sdp.change.history.ziapprovalverified"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_downtime_add", Arrays.asList("api.added.success", "sdp.change.downtime"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_downtime_edit", Arrays.asList("api.updated.success", "sdp.change.downtime"));
        CHANGE_HISTORY_OPERATIONS_I18N_MAP.put("change_downtime_delete", Arrays.asList("api.deleted.success", "sdp.change.downtime"));
    }

    /**
     * The list holds STAGE, STATUS and COMMENT in that order. It is wrapped as unmodifiable, so
     * add or remove calls on it throw UnsupportedOperationException.
     */
    public static final List<String> STAGE_STATUS_FIELDS = Collections.unmodifiableList(Arrays.asList(STAGE, STATUS, COMMENT));

    public static final String GENERAL = "general";
    public static final String USER = "user";
    public static final String STATUS_TYPE = "status_type";
    /**
     * NOTES_PRESENT_FIELD and DELETED_TIME_FIELD hold the same strings as NOTES_PRESENT and
     * DELETED_TIME, so either name of each pair can be used in a lookup.
     */
    public static final String NOTES_PRESENT_FIELD = "notes_present";
    public static final String DELETED_TIME_FIELD = "deleted_time";

    /**
     * RESTORE_FROM_TRASH and RESTORE_FROM_TRASH_OPERATION are both "restore_from_trash", and a
     * history lookup with either finds the same entry.
     */
    public static final String RESTORE_FROM_TRASH = "restore_from_trash";
    public static final String RECENT_ITEM = "recent_item";

    public static final String MAKE_ANNOUNCEMENT = "make_announcement";
    public static final String CONVERSATIONS = "conversations";
    public static final String UPLOAD = "upload";

    public static final String SKIP_MANDATORY_VALIDATION="skip_mandatory_validation";

    /**
     * The value is a key=value pair ("forwardTo=apidoc") rather than a bare key like the other
     * constants.
     */
    public static final String DOCTOOL_URL="forwardTo=apidoc";

    public static final String FOR_MAIN="MAIN";

    public static final String IMAGES_FIELD="images";
    public static final String DISPLAY_NAME = "display_name";
    public static final String HISTORY_FILTER="history_filter";
    public static final String LIST_VIEW="list_view";
    
    public static final String REPORTS="reports";
    public static final String TECHNICIAN = "Technician";
    public static final String REQUESTER = "Requester";
    public static final String SDADMIN = "SDAdmin";
    public static final String VIEWREQUESTSNOTINANYSITE = "ViewRequestsNotInAnySite";
    public static final String USER_GIVEN_STAGES = "USER_GIVEN_STAGES";
    /**
     * The literal includes a hyphen and capitals ("E-Mail"), so "email" or "Email" does not match
     * it.
     */
    public static final String NOTIFYMODE_EMAIL = "E-Mail";

}
