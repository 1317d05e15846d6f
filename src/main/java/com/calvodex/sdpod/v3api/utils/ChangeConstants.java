/*
 * Holds the shared string keys and lookup tables for the change module: JSON field and entity
 * names, default stage internal names, role names, notification types and attachment categories.
 * The stage values line up across DEFAULT_CHANGE_STAGE_INTERNAL_NAMES, APPROVED_STATUS and
 * REJECTED_STATUS. A stage name taken from the list can therefore be looked up in either map to
 * find the status it moves to on approval or on rejection. CHANGE_ASSOCIATION maps association
 * names to the module on the other side of the link.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeConstants {

    public static final String CHANGE = "change";

    public static final String CHANGETEMPLATE = "change_template";
    
    public static final String STAGE_SUBMISSION = "Submission";

    public static final String STAGE_PLANNING = "Planning";

    /**
     * Its value is Approval, the same string the default stage list and both status maps use for
     * the third stage, so code comparing against this constant matches those entries.
     */
    public static final String STAGE_CAB_EVALUATION = "Approval";

    public static final String STAGE_IMPLEMENATION = "Implementation";

    /**
     * Unlike the other stage names, uat and release are lowercase; HashMap lookups are
     * case-sensitive, so these must be passed exactly as written to find their entries in the
     * status maps.
     */
    public static final String STAGE_UAT = "uat";

    public static final String STAGE_RELEASE = "release";

    public static final String STAGE_REVIEW = "Review";

    public static final String STAGE_CLOSE = "Close";

    public static final String IMPACT_DETAILS = "impact_details";

    public static final String ROLL_OUT_PLAN= "roll_out_plan";

    public static final String BACK_OUT_PLAN = "back_out_plan";

    public static final String CHECKLIST= "checklist";

    public static final String UAT = "uat_details";

    public static final String REVIEW = "review_details";

    public static final String  STATUS_SUBMISSION_REQUESTED = "requested";

    public static final String STAGE = "stage";

    public static final String STATUS = "status";

    public static final String SITE = "site";

    public static final String GROUP = "group";

    public static final String CHANGE_TYPE = "change_type";

    public static final String TEMPLATE = "template";

    public static final String WORKFLOW = "workflow";

    public static final String APPROVAL_STATUS = "approval_status";

    public static final String ROLES = "roles";

    public static final String CREATED_TIME = "created_time";

    public static final String COMPLETED_TIME = "completed_time";

    public static final String CHANGE_OWNER = "change_owner";

    public static final String CHANGE_REQUESTER = "change_requester";

    public static final String CHANGE_MANAGER = "change_manager";

    /**
     * CamelCase role names, separate from the snake_case keys CHANGE_OWNER, CHANGE_REQUESTER and
     * CHANGE_MANAGER above; passing one where the other is expected matches nothing.
     */
    public static final String CHANGE_OWNER_ROLE_NAME = "ChangeOwner";

    public static final String CHANGE_REQUESTER_ROLE_NAME = "ChangeRequester";

    public static final String CHANGE_MANAGER_ROLE_NAME = "ChangeManager";

    public static final String CHANGE_APPROVER = "ChangeApprover";

    public static final String LINE_MANAGER = "Line Manager";

    public static final String REVIEWER = "Reviewer";

    public static final String IMPLEMENTER = "Implementer";

    public static final String CAB = "CAB";

    public static final String UAT_OWNER = "uat_owner";

    public static final String WORKFLOW_INSTANCE_DETAILS = "workflow_instance_details";

    /**
     * Wrapped in Collections.unmodifiableMap, so put or remove through this reference throws
     * UnsupportedOperationException. Two association keys map to request, so the map cannot be
     * inverted to give one key per module.
     */
    public static final Map<String, String> CHANGE_ASSOCIATION =  Collections.unmodifiableMap(
        new HashMap<String, String>(){
            {
                put("request_initiated_by_change", "request");
                put("request_initiated_change", "request");
                put("problem_change_association", "problem");
                put("project_change_association", "project");
            }
        }
    );

     // Workflow change related constants

     public static final List<String> DEFAULT_CHANGE_STAGE_INTERNAL_NAMES = Arrays.asList("Submission", "Planning", "Approval", "Implementation", "uat", "release","Review","Close");
    
     /**
      * Status each stage reaches on approval, keyed by the same eight internal names as the
      * default stage list; a stage name outside that list gets null from get. Example:
      * get("Implementation") gives completed, and get("Submission") gives accepted.
      */
     protected static final HashMap<String, String> APPROVED_STATUS = new HashMap<String, String>(8) {{
         put("Submission", "accepted");
         put("Planning", "approved");
         put("Approval", "approved");
         put("Implementation", "completed");
         put("uat", "accepted");
         put("release", "completed");
         put("Review", "completed");
         put("Close", "completed");
     }};
 
     /**
      * Counterpart for rejection, and the value is not always rejected: Implementation maps to
      * back_out, release and Close to cancelled, and Review to failed.
      */
     protected static final HashMap<String, String> REJECTED_STATUS = new HashMap<String, String>(8) {{
         put("Submission", "rejected");
         put("Planning", "rejected");
         put("Approval", "rejected");
         put("Implementation", "back_out");
         put("uat", "rejected");
         put("release", "cancelled");
         put("Review", "failed");
         put("Close", "cancelled");
     }};

    public static final String VIEW = "view";

    public static final String EDIT = "edit";

    public static final String APPROVE = "approve";


    /**
     * These AUTHGROUP keys for roles, stage, status, template and workflow hold the same strings
     * as ROLES, STAGE, STATUS, TEMPLATE and WORKFLOW above, so either set addresses the same key.
     */
    public static final String AUTHGROUP_ROLES = "roles";

    public static final String AUTHGROUP_STAGE = "stage";

    public static final String AUTHGROUP_STATUS = "status";

    public static final String AUTHGROUP_TEMPLATE = "template";

    public static final String AUTHGROUP_WORKFLOW = "workflow";

    public static final String AUTHGROUP_RELEASE_SCHEDULE = "release_schedule";

    public static final String AUTHGROUP_RELEASE_DETAILS = "release_details";

    /**
     * ChangeUtil.getNotificationType builds its names from a literal equal to this prefix rather
     * than from this constant, so changing the value here does not change those names.
     */
    public static final String STATUS_NOTIFICATION_PREFIX = "ChangeStatus_E-Mail";

    public static final String NOTIFTYPE_INCOMING = "CHG_INCOMING";

    public static final String NOTIFTYPE_REPLY = "CHG_REPLY";

    public static final String NOTIFTYPE_FORWARD = "CHG_FORWARD";
    
    public static final String NOTIFTYPE_NOTIF = "Notify_Change";

    /**
     * Attachment category codes are uppercase identifiers, unlike the snake_case detail keys such
     * as IMPACT_DETAILS and ROLL_OUT_PLAN that sit beside them.
     */
    public static final String ATTACHMENT_GENERAL        = "GENERAL";
    public static final String ATTACHMENT_IMPACTDESC     = "IMPACTDESC";
    public static final String ATTACHMENT_ROLLOUTPLAN    = "ROLLOUTPLAN";
    public static final String ATTACHMENT_BACKOUTPLAN    = "BACKOUTPLAN";
    public static final String ATTACHMENT_CHECKLIST      = "CHECKLIST";
    public static final String ATTACHMENT_UAT_PLAN       = "UAT_PLAN";
    public static final String ATTACHMENT_UAT_ISSUES     = "UAT_ISSUES";
    public static final String ATTACHMENT_RELEASE_ISSUES = "RELEASE_ISSUES";
    public static final String ATTACHMENT_REVIEW         = "REVIEW";
    
    
    public static final String DISPLAY_NAME = "display_name";

    /**
     * The value is close_change, distinct from STAGE_CLOSE, whose value is the stage name Close.
     */
    public static final String CLOSE = "close_change";
}
