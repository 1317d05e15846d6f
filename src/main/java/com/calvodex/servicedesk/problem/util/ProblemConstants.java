/*
 * Holds the string keys, field lists and lookup maps used by the problem module. It covers field
 * and JSON names, closure action codes with their display keys, template and mandatory field
 * lists, per-context include and exclude lists for meta info, and maps from history operations to
 * i18n keys and CSS classes. Everything is filled once, in field initializers and two static
 * blocks that run in textual order when the class loads. The template exclusion list depends on
 * the MSP license check made at that moment. Most collections are HashMap or ArrayList, so final
 * fixes only the reference, not the contents.
 */
package com.calvodex.servicedesk.problem.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProblemConstants 
{
    
    /**
     * The module name is capitalised, unlike the lowercase field keys that follow.
     */
    public static final String PROBLEM_MODULE = "Problem";
    public static final String ID = "id";
    public static final String PROBLEM = "problem";
    public static final String PROBLEMS = "problems";
    public static final String CATEGORY = "category";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String IMPACT = "impact";
    public static final String AFFECTED_SERVICE = "affected_service";
    public static final String ASSOCIATED_ASSET = "associated_asset";
    public static final String TITLE = "title";
    public static final String SITE="site";
    public static final String STATUS = "status";
    public static final String CLOSED_TIME = "closed_time";
    public static final String REPORTED_TIME = "reported_time";
    public static final String GROUP = "group";
    public static final String TECHNICIAN = "technician";
    public static final String REPORTED_BY = "reported_by";
    public static final String UDF_FIELDS = "udf_fields";
    public static final String IMPACT_DETAILS = "impact_details";
    public static final String NOTIFICATION = "notification";
    public static final String KNOWN_ERROR_DETAILS = "known_error_details";
    public static final String TASKS = "tasks";
    public static final String WORKLOG = "worklog";
    public static final String WORKLOGS = "worklogs";
    public static final String DESCRIPTION = "description";
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String RESOLUTION = "resolution";
    public static final String WORKAROUND = "workaround";
    public static final String SOLUTIONS = "solutions";
    public static final String ROOT_CAUSE = "root_cause";
    /**
     * The value is the plural "symptoms", matching the symptoms_add and symptoms_edit history keys
     * below.
     */
    public static final String SYMPTOM = "symptoms";
    public static final String NOTES = "notes";
    public static final String DUE_BY_TIME = "due_by_time";
    public static final String UPDATED_TIME = "updated_time";
    public static final String NOTESPRESENT = "notes_present";
    /**
     * These operation names are the lowercase verbs close, assign and pickup.
     */
    public static final String CLOSE_OPERATION = "close";
    public static final String ASSIGN_OPERATION = "assign";
    public static final String PICKUP_OPERATION = "pickup";
    public static final String PROBLEM_CUSTOM_TRIGGER_CRITERIA = "problem_custom_trigger.criteria";
    public static final String NAME = "name";
    public static final String STOP_TIMER = "stop_timer";
   public static final String IN_PROGRESS = "in_progress";
    public static final String IS_KNOWN_ERROR = "is_known_error";
    public static final String UPDATED_BY = "updated_by";
    public static final String ASSOCIATED_INCIDENTS = "associated_incidents";
    public static final String ASSOCIATED_ARCINCIDENTS = "associated_arcincidents";
    public static final String CLOSURE_ACTION = "closure_action";
    
    public static final String PR_NOT_REQ = "pr_not_req";
    public static final String PR_NOT_TECH = "pr_not_tech";
    public static final String CLOSEINCIDENTS = "closeincidents";
    public static final String COPYRESOLUTION = "copyresolution";
    public static final String TEMPLATE = "template";
    public static final String UPDATED_ON = "updated_on";
    public static final String COMMENTS = "comments";
    public static final String ATTACHMENTS = "attachments";
    public static final String IMAGES = "images";
    public static final String PROBLEM_LINK = "problem_link";
    /**
     * Unlike the other keys, this value ends in an underscore.
     */
    public static final String UDF_MLINE = "udf_mline_";
    public static final String PROBLEM_TEMPLATE_TASK_IDS = "problem_template_task_ids";  // No I18N
    public static final String HISTORY_FILTER = "history_filter";  // No I18N
    public static final String LIST_VIEW = "list_view";  // No I18N
    
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. The order is PR_NOT_REQ, PR_NOT_TECH, CLOSEINCIDENTS,
     * COPYRESOLUTION.
     */
    public static final List<String> PROBLEM_CLOSURE_ACTION_LIST = Arrays.asList(PR_NOT_REQ, PR_NOT_TECH, CLOSEINCIDENTS, COPYRESOLUTION);
    /**
     * An anonymous HashMap subclass whose instance initializer adds one display key for each of
     * the four codes in the list above. A capacity of 8 at the default 0.75 load factor gives a
     * resize threshold of 6, so the four entries fit without resizing.
     */
    public static final HashMap<String, String>  PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP = new HashMap<String, String>(8){
            {
                put( PR_NOT_REQ, "sdp.problem.closurerule.optfields.PR_NOT_REQ" );
                put( PR_NOT_TECH, "sdp.problem.closurerule.optfields.PR_NOT_TECH" );
                put( CLOSEINCIDENTS, "sdp.problem.closurerule.optfields.CloseIncidents" );
                put( COPYRESOLUTION, "sdp.problem.closurerule.optfields.CopyResolution" );
            }
    };
    
    /**
     * Copying into an ArrayList makes the list growable. It starts with six fields: title,
     * description, status, closed_time, reported_time and technician.
     */
    public static final ArrayList<String> TEMPLATE_DEFAULT_FIELDS  = new ArrayList<>(Arrays.asList(TITLE, DESCRIPTION, STATUS, CLOSED_TIME, REPORTED_TIME, TECHNICIAN));
    /**
     * Only title is in the mandatory list.
     */
    public static final ArrayList<String> PROBLEM_MANDATORY_FIELDS  = new ArrayList<>(Arrays.asList(TITLE));
    public static final String SKIP_MANDATORY_VALIDATION = "skip_mandatory_validation";  // No I18N
    
    // Error Codes
    public static final int CLOSURE_ACTION_NOT_INITIATED = 10007; 
    
    /* META INFO */
    public static final String FIELDS = "fields"; // No I18N
    /**
     * Each key is a context (template, history_filter, problem_custom_trigger.criteria). Each
     * value is a list of field keys to leave out in that context.
     */
    public static final Map<String,List<String>> METAINFO_EXCLUDE_LIST = new HashMap<String,List<String>>(); // META INFO OF Problem will exclude these list
    /**
     * Only one context, list_view, is filled, with associated_incidents as the field to add.
     */
    public static final Map<String,List<String>> METAINFO_INCLUDE_LIST = new HashMap<String,List<String>>(); // META INFO OF Problem will include these list
    static {
    	// This list is a mutable ArrayList so "account" can be appended. The other lists in this
    	// block come from Arrays.asList and are fixed-size.
    	List exclusionFieldList = new ArrayList<>(Arrays.asList(KNOWN_ERROR_DETAILS, TEMPLATE, RESOLUTION,WORKAROUND,ID,NOTESPRESENT,UPDATED_TIME, UPDATED_ON, IS_KNOWN_ERROR, UPDATED_BY, COMMENTS));
                // The license check runs once, at class load. The template exclusion list then
                // holds 11 keys, or 12 with "account", and a later license change does not alter
                // it.
                if(ServiceDeskUtil.isMSPLicense()){
                exclusionFieldList.add("account");
                }
                METAINFO_EXCLUDE_LIST.put(TEMPLATE,exclusionFieldList);		
    	// The history filter leaves out template, id, the three time fields and udf_fields.
    	METAINFO_EXCLUDE_LIST.put(HISTORY_FILTER,Arrays.asList(TEMPLATE, ID, REPORTED_TIME,CLOSED_TIME,UPDATED_TIME,UDF_FIELDS));
        // The key for this context contains a dot: problem_custom_trigger.criteria.
        METAINFO_EXCLUDE_LIST.put(PROBLEM_CUSTOM_TRIGGER_CRITERIA, Arrays.asList(ID, TASKS, WORKAROUND, DUE_BY_TIME, REPORTED_TIME, CLOSED_TIME, UPDATED_TIME, RESOLUTION));
        METAINFO_INCLUDE_LIST.put(LIST_VIEW, Arrays.asList(ASSOCIATED_INCIDENTS));
    }
        
    /**
     * These are the five sub-entity fields: impact_details, root_cause, symptoms, tasks and
     * worklog.
     */
    public static final ArrayList<String> PROBLEM_REFER_ENTITY_FIELDS = new ArrayList<>(Arrays.asList(IMPACT_DETAILS, ROOT_CAUSE, SYMPTOM, TASKS, WORKLOG));
    /**
     * The three maps below are static final without an initializer, so the compiler requires the
     * static block that follows to assign each of them exactly once.
     */
    public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP;
    public static final Map<String, String> HISTORY_OPERATIONS_CLASS_MAP;
    public static final Map<String, String> FIELD_TO_I18N;
    
    static {
    	// Each key is a history operation name. The first i18n key gives the action message, and
    	// the second, when present, names the entity it applies to.
    	HISTORY_OPERATIONS_I18N_MAP = new HashMap<String, List<String>>();
    	HISTORY_OPERATIONS_I18N_MAP.put("add",Arrays.asList("api.created.success","common.newproblem"));
        HISTORY_OPERATIONS_I18N_MAP.put("edit",Arrays.asList("api.updated.success", "common.newproblem"));
        // Collections.singletonList is immutable, and these attachment entries have only the one
        // message key.
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_add",Collections.singletonList("sdp.solutions.attachments.addedby"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete",Collections.singletonList("sdp.solutions.attachments.deletedby"));

        HISTORY_OPERATIONS_I18N_MAP.put("root_cause_add",Arrays.asList("api.created.success","sdp.problem.rootcause"));
        HISTORY_OPERATIONS_I18N_MAP.put("root_cause_edit",Arrays.asList("api.updated.success","sdp.problem.rootcause"));
        HISTORY_OPERATIONS_I18N_MAP.put("rootcause_attachment_add",Arrays.asList("common.attachment.added","sdp.problem.rootcause"));
        HISTORY_OPERATIONS_I18N_MAP.put("rootcause_attachment_delete",Arrays.asList("common.attachment.deleted","sdp.problem.rootcause"));

        HISTORY_OPERATIONS_I18N_MAP.put("impact_details_add",Arrays.asList("api.created.success","sdp.problem.impactdetails"));
        HISTORY_OPERATIONS_I18N_MAP.put("impact_details_edit",Arrays.asList("api.updated.success","sdp.problem.impactdetails"));
        HISTORY_OPERATIONS_I18N_MAP.put("impact_attachment_add",Arrays.asList("common.attachment.added","sdp.problem.impactdetails"));
        HISTORY_OPERATIONS_I18N_MAP.put("impact_attachment_delete",Arrays.asList("common.attachment.deleted","sdp.problem.impactdetails"));

        HISTORY_OPERATIONS_I18N_MAP.put("symptoms_add",Arrays.asList("api.created.success","sdp.problem.symptoms"));
        HISTORY_OPERATIONS_I18N_MAP.put("symptoms_edit",Arrays.asList("api.updated.success","sdp.problem.symptoms"));
        HISTORY_OPERATIONS_I18N_MAP.put("symptom_attachment_add",Arrays.asList("common.attachment.added","sdp.problem.symptoms"));
        HISTORY_OPERATIONS_I18N_MAP.put("symptom_attachment_delete",Arrays.asList("common.attachment.deleted","sdp.problem.symptoms"));

        HISTORY_OPERATIONS_I18N_MAP.put("notes_add",Arrays.asList("api.created.success","sdp.common.note"));
        HISTORY_OPERATIONS_I18N_MAP.put("notes_edit",Arrays.asList("api.updated.success","sdp.common.note"));
        HISTORY_OPERATIONS_I18N_MAP.put("notes_delete",Arrays.asList("api.deleted.success","sdp.common.note"));
        HISTORY_OPERATIONS_I18N_MAP.put("notes_attachment_add",Arrays.asList("common.attachment.added","sdp.common.note"));
        HISTORY_OPERATIONS_I18N_MAP.put("notes_attachment_delete",Arrays.asList("common.attachment.deleted","sdp.common.note"));

        // Task and worklog operations use uppercase ADD_, UPDATE_ and DELETE_ prefixes on
        // problemtask and problemworklog. Lookups are case-sensitive, so these exact spellings
        // must be used.
        HISTORY_OPERATIONS_I18N_MAP.put("ADD_problemtask",Arrays.asList("common.taskadded"));
        HISTORY_OPERATIONS_I18N_MAP.put("ADD_problemworklog",Arrays.asList("common.worklogadded"));
        HISTORY_OPERATIONS_I18N_MAP.put("UPDATE_problemworklog",Arrays.asList("sdp.project.history.taskworklogupdated0"));

        HISTORY_OPERATIONS_I18N_MAP.put("DELETE_problemtask",Arrays.asList("common.taskdeleted"));
        HISTORY_OPERATIONS_I18N_MAP.put("DELETE_problemworklog",Arrays.asList("api.deleted.success","common.worklog"));

        HISTORY_OPERATIONS_I18N_MAP.put("attach_incident",Arrays.asList("api.associate.success.msg","common.newrequest"));
        HISTORY_OPERATIONS_I18N_MAP.put("detach_incident",Arrays.asList("api.dissociate.success.msg","common.newrequest"));
        HISTORY_OPERATIONS_I18N_MAP.put("attach_change",Arrays.asList("api.associate.success.msg","common.change"));
        HISTORY_OPERATIONS_I18N_MAP.put("detach_change",Arrays.asList("api.dissociate.success.msg","common.change"));
        
        // All four WORKFLOW_ keys also appear in HISTORY_OPERATIONS_CLASS_MAP below.
        HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION",Arrays.asList("sdp.admin.security.settings.email.notification"));
        HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER",Arrays.asList("request.applied.ct"));
        HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_EXTERNAL_ACTION",Arrays.asList("external.action"));
        HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_SMS_NOTIFICATION",Arrays.asList("notification.sms.action"));

        // Maps each workflow history operation to CSS classes. Email and SMS share the mail icon,
        // while custom trigger and external action share sdp-glyph-edit2.
        HISTORY_OPERATIONS_CLASS_MAP = new HashMap<String, String>();
        HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION","cspr icon-md mail-icon");        // No I18N
        HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_SMS_NOTIFICATION","cspr icon-md mail-icon");      // No I18N
        HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER","sdp-glyph sdp-glyph-edit2");   // No I18N
        HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_EXTERNAL_ACTION","sdp-glyph sdp-glyph-edit2");   // No I18N
        // The keys mix uppercase column-style names with lowercase name and note_id. HashMap
        // lookups are case-sensitive, so "NAME" would not find the "name" entry.
        FIELD_TO_I18N = new HashMap<String, String>();
        FIELD_TO_I18N.put("IPADDRESS","sdp.request.history.ipaddress");            // No I18N
        FIELD_TO_I18N.put("name","sdp.common.name");                               // No I18N
        FIELD_TO_I18N.put("note_id","notes.id");     // No I18N
        FIELD_TO_I18N.put("WORKORDERID","common.requestid"); // No I18N
        FIELD_TO_I18N.put("CHANGEID","sdp.change.changeId"); // No I18N
    }
}
