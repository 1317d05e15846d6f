/*
 * Builds the request-module configuration JSON that the v3 API hands to clients. Two parallel maps
 * name a parameter and a category for each public key. getRequestConfigJson reads each pair
 * through ServiceDeskUtil.getGlobalConfigParamValue and turns "true"/"false" text into booleans.
 * It then adds values taken from other utilities according to the user's type and edition, and
 * finally swaps the move status ID for a status name. A lazily loaded holder supplies the shared
 * instance, which may be a class registered under "CONFIGURATIONS_UTIL" in place of this one. Two
 * helpers list the fields that must be filled to close a request and decide whether DC asset chat
 * is shown.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsUtil {
    private static ConfigurationsUtil configurationsUtil = null;
    private static ServiceDeskUtil sdUtil = null;
    /**
     * Used only by the holder's static initializer, to record why the instance could not be
     * created.
     */
    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil.class.getName());

    /**
     * The first call loads ObjectHolder and runs its static block; later calls return the same
     * object. If that block caught an exception, instance was never set, so every call returns
     * null.
     */
    public static ConfigurationsUtil getInstance() throws Exception {
        return ConfigurationsUtil.ObjectHolder.instance;
    }

    /**
     * Initialization-on-demand holder: the JVM runs the static block once, on first access, and
     * the language's class-initialization rules make it thread-safe without explicit locking.
     */
    private static class ObjectHolder {
        public static ConfigurationsUtil instance;

        static {
            try {
                // The returned object is discarded, so only the call's side effects matter before
                // the lookup that follows.
                ServiceDeskUtil.getInstance();
                // Lets a class registered under this key stand in for this one, for example a
                // subclass that overrides getRequestConfigJson. If the registered object is not a
                // ConfigurationsUtil, the cast throws, the catch below logs it, and instance stays
                // null.
                instance = (ConfigurationsUtil) ServiceDeskUtil.getUtilClassInstance("CONFIGURATIONS_UTIL", null);
                // When nothing is registered, the plain base class is used.
                if (instance == null) {
                    instance = new ConfigurationsUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for ConfigurationsUtil:", e);
            }
        }
    }


    /**
     * Each constant is a key of the JSON built by getRequestConfigJson. Most also appear as keys
     * in both getConfigParameterJson and getConfigCategoryJson, which give the parameter and
     * category to look up for them.
     */
    public static final String INCLUDE_TECH_AS_REQUESTER = "include_tech_as_requester";
    public static final String CAN_ASSOCIATE_PROJECT = "can_associate_project";
    public static final String CAN_REOPEN = "can_reopen";
    public static final String CAN_CLOSE = "can_close";
    public static final String DISABLE_DEFAULT_TEMPLATE = "disable_default_template";
    public static final String EDIT_REQUEST_TYPE = "edit_request_type";
    public static final String CAN_SUGGEST = "can_suggest";
    public static final String STATUS_CHANGE_COMMENT = "status_change_comment";
    public static final String CAN_VIEW_ASSET = "can_view_asset";
    public static final String SHOW_SITE = "show_site";
    public static final String IS_APPROVAL_REQUIRES_LOGIN = "is_approval_requires_login";
    public static final String CAN_SELF_APPROVE_REQUESTS = "can_self_approve_requests";
    public static final String APPROVAL_RESTRICTION_TYPE = "approval_restriction_type";
    public static final String SITE_COUNT = "site_count";
    public static final String SHOW_RECENT_ITEM = "show_recent_item";
    public static final String SHOW_ALL_REQUEST_VIEW = "show_all_request_view";
    public static final String SHOW_WO_REFRESH_TIME = "show_wo_refresh_time";
    public static final String MAX_ADDITIONAL_FIELDS_COUNT = "max_additional_fields_count";
    public static final String MAX_SERVICE_ADDITIONAL_FIELDS_COUNT = "max_service_additional_fields_count";
    public static final String CONSIDER_STOP_TIMER = "consider_stop_timer";
    public static final String SHOW_PREVIOUS_APPROVALS = "show_previous_approvals";
    public static final String SHOW_REQUEST_COUNT = "show_request_count";
    public static final String SHOW_REQUESTERS = "show_requesters";
    public static final String SHOW_SLA_TIME = "show_sla_time";
    public static final String SHOW_APPROVAL_TAB = "show_approval_tab";
    public static final String CAN_REQUESTER_VIEW_PO = "can_requester_view_po";
    public static final String CAN_INCLUDE_CSI = "can_include_csi";
    public static final String SHOW_VIDEO_TO_USER = "show_video_to_user";
    public static final String SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW = "show_task_count_in_request_listview";
    public static final String SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW = "show_task_count_above_request_listview";
    public static final String RESPONDED_TIME_THROUGH_NOTES = "responded_time_through_notes";
    public static final String RESPONDED_TIME_THROUGH_WORKLOG = "responded_time_through_worklog";
    public static final String INCLUDE_CC_FROM_EMAIL = "include_cc_from_email";
    public static final String GROUP_COUNT_FOR_SITE_BASED_FILTERING = "group_count_for_site_based_filtering";
    public static final String IS_DYNAMIC_NOTIFICATIONS_ENABLED = "is_dynamic_notifications_enabled";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    public static final String ON_BEHALF_OF_USER_FIELD = "on_behalf_of_user_field";
    public static final String SHOW_OBO_USERS = "show_obo_users";
    public static final String REQUEST_DEPENDENCY_COUNT_LIMIT = "request_dependency_count_limit";
    public static final String MAX_NUMBER_OF_CIS_PER_REQUEST = "max_number_of_cis_per_request";
    public static final String MAX_NUMBER_OF_SPACES_PER_REQUEST = "max_number_of_spaces_per_request";
    public static final String IS_REQUEST_HISTORY_ORDER_ASCENDING = "is_request_history_order_ascending";
    public static final String FLOATING_MENU_BAR = "floating_menu_bar";
    public static final String CAN_VIEW_SURVEY_RESULTS = "can_view_survey_results";
    public static final String CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG = "can_include_non_operational_hours_in_worklog";
    public static final String MULTI_SELECT_MAX_ALLOWED_FIELDS = "multi_select_max_allowed_fields";
    public static final String MULTI_SELECT_MAX_OPTIONS_ALLOWED = "multi_select_max_options_allowed";
    public static final String MULTI_SELECT_MAX_OPTIONS_SELECTED = "multi_select_max_options_selected";
    public static final String SHOW_SUGGESTIONS_TO_TECHNICIANS = "show_suggestions_to_technicians";
    public static final String IS_UPDATE_REASON_MANDATORY = "is_update_reason_mandatory";
    public static final String SHARE_SITE_LENGTH_SELECTION_LIMIT = "share_site_length_selection_limit";
    public static final String SHARE_USER_LENGTH_SELECTION_LIMIT = "share_user_length_selection_limit";
    public static final String SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT = "share_technician_length_selection_limit";
    public static final String SHARE_GROUP_LENGTH_SELECTION_LIMIT = "share_group_length_selection_limit";
    public static final String SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT = "share_department_length_selection_limit";
    public static final String CAN_QUICK_CREATE = "can_quick_create";
    public static final String MERGE_INCIDENT_SERVICE = "merge_incident_service";
    public static final String STOP_TIMER = "stop_timer";
    public static final String PRIORITY_MATRIX_TECHOVERRIDE = "priority_matrix_techoverride";
    public static final String IS_AUTO_CLOSE_ENABLED = "is_auto_close_enabled";
    /**
     * This key and SHOW_DC_CHAT, IS_DEMO_BUILD, DEFAULTTEMPLATEID, SHOW_SOLUTION_TAB,
     * CAN_VIEW_REQUEST_HISTORY, SHARE_REQUEST_TO_REQUESTER, IS_SIGNOFF_ENABLED,
     * CAN_REQUESTER_VIEW_OWN_ASSET_ONLY, USER_DEPARTMENT_ID and IS_SMS_GATEWAY are absent from
     * both lookup maps. getRequestConfigJson sets them directly from other utilities.
     */
    public static final String IS_CLOSE_COMMENT_MANDATORY = "is_close_comment_mandatory";
    public static final String MANDATORY_FIELDS = "mandatory_fields";
    public static final String SHOW_DC_CHAT = "show_dc_chat";
    public static final String IS_DEMO_BUILD = "is_demo_build";
    public static final String GLOBALREOPENOPTION = "global_reopen_option";
    public static final String DEFAULTTEMPLATEID = "default_template_id";
    /**
     * The constant's name and its value differ: the JSON key actually written is
     * can_requester_access_solution.
     */
    public static final String SHOW_SOLUTION_TAB = "can_requester_access_solution";
    public static final String CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED = "checkbox_field_max_options_allowed";
    public static final String CHECKBOX_FIELD_MAX_OPTIONS_SELECTED = "checkbox_field_max_options_selected";
    public static final String CHECKBOX_RESOURCE_QUESTION_MAX_OPTIONS_SELECTED = "checkbox_resource_question_max_options_selected";
    public static final String SERVICE_COST_USER_TYPE = "service_cost_user_type";
    public static final String CAN_VIEW_REQUEST_HISTORY = "can_view_request_history";
    public static final String SHARE_REQUEST_TO_REQUESTER = "share_request_to_requester";
    public static final String MAX_ALLOWED_DECIMAL_POINTS = "max_allowed_decimal_points";
    public static final String TRASHED_REQUEST_DELETION_TIME_LIMIT = "trashed_request_deletion_time_limit";
    public static final String GET_LIST_MAX_FIELDS_REQUIRED = "get_list_max_fields_required";
    public static final String GET_LIST_MAX_ROW_COUNT = "get_list_max_row_count";
    public static final String GET_LIST_MAX_SEARCH_FIELDS = "get_list_max_search_fields";
    public static final String CONVERSATION_MAX_ROW_COUNT = "conversation_max_row_count";
    /**
     * The value read for this key is a status ID; handleIDToNameChangeForMove later replaces it
     * with the status name.
     */
    public static final String REQUEST_MOVE_STATUS = "request_status_after_move";
    public static final String REQUEST_MOVE_CONFIGURATION = "request_move_configuration";
    public static final String REQUEST_MOVE_CLOSURE_CODE = "request_closure_code_after_move";
    public static final String REQUEST_MOVE_BULK_LIMIT = "request_move_bulk_limit";
    public static final String ATTACHMNET_SIZE = "attachment_max_size";
    public static final String CAN_CREATE_REPLY_TEMPLATE = "can_create_reply_template";
    public static final String AUTO_SAVE_INTERVAL = "auto_save_interval";
    public static final String IS_SIGNOFF_ENABLED = "is_signoff_enabled";
    public static final String SUGGEST_ENABLED = "suggest_enabled";
    public static final String SUGGEST_DESCRIPTION_ENABLED = "suggest_description_enabled";
    public static final String CAN_REQUESTER_VIEW_OWN_ASSET_ONLY = "can_requester_view_own_asset_only";
    public static final String EMAILIDS_TO_NOTIFY_MAX_OPTIONS = "email_ids_to_notify_max_options";
    public static final String OTHERS_CATEGORY_NAME = "others_category_name";
    public static final String OTHERS_CATEGORY_DESCRIPTION = "others_category_description";
    public static final String OTHERS_CATEGORY_IMAGE_NAME = "others_category_image_name";
    public static final String MANDATE_COMMENTS_FOR_APPROVAL_ACTION = "mandate_comments_for_approval_action";
    public static final String MANDATE_APPROVAL_COMMENTS_ENABLED = "mandate_approval_comments_enabled";
    public static final String SLA_USER_SELECTION_ENABLED = "sla_user_selection_enabled";
    /**
     * Unlike the other keys this value is upper case, and it is written only when the logged-in
     * user is a requester.
     */
    public static final String USER_DEPARTMENT_ID = "USER_DEPARTMENT_ID";
    public static final String IS_SMS_GATEWAY = "is_sms_gateway";


    /**
     * With a non-null fieldsRequired, only the listed keys are looked up from the global config.
     * With null, every key in the parameter map is looked up. In both cases the fixed extras after
     * the loop are added as well, and they overwrite any looked-up key of the same name.
     */
    public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception {
        JSONObject requestConfigJson = new JSONObject();
        // Both maps are rebuilt on every call, so the Space module and portal checks inside them
        // reflect the state at call time.
        JSONObject configParameterJson = getConfigParameterJson();
        JSONObject configCategoryJson = getConfigCategoryJson();

        if (fieldsRequired != null) {
            for (int i = 0; i < fieldsRequired.length(); i++) {
                // toString lets the caller pass keys as non-string JSON values too.
                String config = fieldsRequired.get(i).toString();
                String parameter = configParameterJson.optString(config);
                String category = configCategoryJson.optString(config);
                // The category is the first argument and the parameter the second; the two maps
                // supply them in that order.
                String configValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
                // Only the exact text "true" or "false", in any case, becomes a boolean. For
                // example "TRUE" is stored as true, while "5" or "All" stays a string. A null
                // value passed to org.json's put removes the key, so settings with no stored value
                // are left out of the result.
                if (!("true".equalsIgnoreCase(configValue)) && !("false".equalsIgnoreCase(configValue))) {
                    requestConfigJson.put(config, configValue);
                } else {
                    requestConfigJson.put(config, Boolean.parseBoolean(configValue));
                }
            }
        } else {
            // org.json does not define the order of keys, so the output order carries no meaning.
            Iterator configIterator = configParameterJson.keys();
            while (configIterator.hasNext()) {
                String config = configIterator.next().toString();
                String parameter = configParameterJson.optString(config);
                String category = configCategoryJson.optString(config);
                String configValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);

                // A missing RequesterSearch value defaults to "All" for include_tech_as_requester.
                // This default is applied only on this full-list path, not when fieldsRequired
                // names the key.
                if (configValue == null && "RequesterSearch".equals(parameter) && "RequesterFeatures".equals(category)) {
                    configValue = "All";
                }
                if (!("true".equalsIgnoreCase(configValue)) && !("false".equalsIgnoreCase(configValue))) {
                    requestConfigJson.put(config, configValue);
                } else {
                    requestConfigJson.put(config, Boolean.parseBoolean(configValue));
                }
            }
        }
        // These extras are always computed, even when fieldsRequired asks for a single key, so
        // each call pays for every one of these lookups.
        requestConfigJson.put(IS_CLOSE_COMMENT_MANDATORY, WorkOrderUtil.getInstance().isCloseCommentsMandatory());
        requestConfigJson.put(SHOW_DC_CHAT, canShowDcAsset());
        requestConfigJson.put(IS_DEMO_BUILD, SDDataManager.getInstance().isDemoBuild());
        requestConfigJson.put(DEFAULTTEMPLATEID, WOTemplateUtil.getInstance().getDefaultTemplateID());
        // In other editions these two keys are left out entirely, not set to false.
        if(ServiceDeskUtil.isMSPOrSCP()) {
            requestConfigJson.put(CAN_VIEW_REQUEST_HISTORY, WorkOrderUtil.getInstance().checkUserCanViewRequestHistory());
            // The value comes from the static field of the same name in ServiceDeskUtil, not from
            // this class's key string.
            requestConfigJson.put(SHARE_REQUEST_TO_REQUESTER, ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER);
        }
        // The branches are exclusive: requesters get their department ID; otherwise, users with
        // restricted access to SDP_REQUEST get their first permitted site; anyone else gets
        // neither key.
        if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
            requestConfigJson.put(USER_DEPARTMENT_ID, UserAdminUtil.getInstance().getUserDepartment(ServiceDeskUtil.getInstance().getUserId()));
        } else if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", ServiceDeskUtil.getInstance().getUserId())){

            try {

                // The list call asks for a row_count of 1 and runs as the current user, so its
                // first result row is the first site that this user may see.
                NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/site");
                JSONObject inputData = new JSONObject("{\"list_info\": { \"row_count\" : \"1\" } }");
                APIRequest siteApiRequest = SDPAPIUtil.invokeListAPICall("site", inputData, navInfo, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false,"allowed_values",null,null,false);

                // Each guard below skips FIRST_SITE_OF_USER when part of the response is missing.
                // Any exception is printed and swallowed, so a failed site lookup never stops the
                // rest of the config from being returned.
                JSONObject resultJSON = siteApiRequest.result.getResultJSON(EntityOperation.GET);
                if(resultJSON != null && resultJSON.has("site")) {

                    JSONArray siteArray = resultJSON.getJSONArray("site");
                    if(siteArray != null && siteArray.length() > 0) {

                        JSONObject siteResultJson = siteArray.getJSONObject(0);
                        if(siteResultJson.has("id") && siteResultJson.has("name")) {

                            // Only id and name are copied into a fresh object; optString stores
                            // both as strings even if the API returned a number.
                            JSONObject siteObject = new JSONObject();
                            siteObject.put("id", siteResultJson.optString("id"));
                            siteObject.put("name", siteResultJson.optString("name"));

                            requestConfigJson.put("FIRST_SITE_OF_USER", siteObject);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        requestConfigJson.put(SHOW_SOLUTION_TAB, SolutionUtil.getInstance().checkRequesterCanAccessSolution());
        // The result is cast and unboxed, so SHOWWSOFREQINSS must hold a non-null Boolean;
        // anything else throws out of this method.
        boolean userCanSeeonlyOwnAsset = (boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
        requestConfigJson.put(CAN_REQUESTER_VIEW_OWN_ASSET_ONLY, userCanSeeonlyOwnAsset);
        requestConfigJson.put(IS_SMS_GATEWAY, SmsConfigUtil.getInstance().isSMSGatewayConfigured());
        requestConfigJson.put(IS_SIGNOFF_ENABLED, ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled());
        // Must run after the lookups, because it rewrites the status ID they may have stored under
        // REQUEST_MOVE_STATUS.
        handleIDToNameChangeForMove(requestConfigJson);
        return requestConfigJson;
    }

    /**
     * Maps each public key to the parameter name to read. getConfigCategoryJson holds exactly the
     * same keys, and a key added to one map must be added to the other. Parameter names repeat
     * across keys; the category tells them apart. For example share_site_length_selection_limit
     * resolves to category SHARE_SITE_LENGTH with parameter MAXIMUM_SELECTION, while
     * share_user_length_selection_limit resolves to SHARE_USER_LENGTH with the same parameter.
     */
    public JSONObject getConfigParameterJson() throws Exception {
        JSONObject configParameterJson = new JSONObject();
        configParameterJson.put(INCLUDE_TECH_AS_REQUESTER, "RequesterSearch");
        configParameterJson.put(CAN_ASSOCIATE_PROJECT, "ShowtoRequester");
        configParameterJson.put(CAN_REOPEN, "ReOpenOption");
        configParameterJson.put(CAN_CLOSE, "CloseOption");
        configParameterJson.put(DISABLE_DEFAULT_TEMPLATE, "DISABLE_DEFAULT_REQUEST_TEMPLATE");
        configParameterJson.put(EDIT_REQUEST_TYPE, "EDIT_REQUEST_TYPE");
        configParameterJson.put(CAN_SUGGEST, "AutoSuggestToken");
        configParameterJson.put(STATUS_CHANGE_COMMENT, "mandatory");
        configParameterJson.put(CAN_VIEW_ASSET, "Display_AssetData_In_DetailsPage");
        configParameterJson.put(SHOW_SITE, "SHOW_SITE_DETAILS");
        configParameterJson.put(IS_APPROVAL_REQUIRES_LOGIN, "RequiresLogin");
        configParameterJson.put(CAN_SELF_APPROVE_REQUESTS, "AllowSelfApproval");
        configParameterJson.put(APPROVAL_RESTRICTION_TYPE, "RestrictionType");
        configParameterJson.put(SITE_COUNT, "SiteCount");
        configParameterJson.put(SHOW_RECENT_ITEM, "SHOW_RECENT_ITEM");
        configParameterJson.put(SHOW_ALL_REQUEST_VIEW, "SHOW_ALL_REQUEST_VIEW");
        configParameterJson.put(SHOW_WO_REFRESH_TIME, "SHOW_WO_REFRESH_TIME");
        // MAX_ALLOWED_FIELDS is also used for multi_select_max_allowed_fields below; their
        // categories, Additional_Fields_Count and Multi_Select_Additional_Field, make them
        // separate settings.
        configParameterJson.put(MAX_ADDITIONAL_FIELDS_COUNT, "MAX_ALLOWED_FIELDS");
        configParameterJson.put(MAX_SERVICE_ADDITIONAL_FIELDS_COUNT, "MAX_ALLOWED_SERVICE_FIELDS");
        configParameterJson.put(CONSIDER_STOP_TIMER, "CONSIDER_STOPTIMER");
        configParameterJson.put(STOP_TIMER, "StopTimer");
        configParameterJson.put(SHOW_PREVIOUS_APPROVALS, "ShowPreviousApprovals");
        configParameterJson.put(SHOW_REQUEST_COUNT, "SHOW_REQUEST_COUNT");
        configParameterJson.put(SHOW_REQUESTERS, "ShowRequesters");
        configParameterJson.put(SHOW_SLA_TIME, "ShowSLATime");
        configParameterJson.put(SHOW_APPROVAL_TAB, "ShowApprovalTab");
        configParameterJson.put(CAN_REQUESTER_VIEW_PO, "canRequesterViewPO");
        configParameterJson.put(CAN_INCLUDE_CSI, "CSI_Include");
        configParameterJson.put(SHOW_VIDEO_TO_USER, "SHOW_VIDEO_TO_USER");
        configParameterJson.put(SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW, "Show_Task_Count_In_Request_ListView");
        configParameterJson.put(SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW, "Show_Task_Count_Above_Request_ListView");
        configParameterJson.put(RESPONDED_TIME_THROUGH_NOTES, "Respondedtime_Through_Notes");
        configParameterJson.put(RESPONDED_TIME_THROUGH_WORKLOG, "Respondedtime_Through_WorkLog");
        configParameterJson.put(INCLUDE_CC_FROM_EMAIL, "Include_CC_From_Email");
        configParameterJson.put(GROUP_COUNT_FOR_SITE_BASED_FILTERING, "GROUP_COUNT_FOR_SITE_BASED_FILTERING");
        configParameterJson.put(IS_DYNAMIC_NOTIFICATIONS_ENABLED, "ISENABLED");
        configParameterJson.put(REFRESH_INTERVAL, "REFRESHINTERVAL");
        configParameterJson.put(ON_BEHALF_OF_USER_FIELD, "ON_BEHALF_OF_USERFIELD");
        configParameterJson.put(SHOW_OBO_USERS, "SHOW_OBOUSERS");
        configParameterJson.put(REQUEST_DEPENDENCY_COUNT_LIMIT, "RequestCountLimit");
        // This condition is repeated in getConfigCategoryJson, and the two must stay identical.
        // Otherwise the space key would be looked up with a category and no parameter, or the
        // reverse.
        configParameterJson.put(MAX_NUMBER_OF_CIS_PER_REQUEST, "Max_Number_Of_CIs_per_Request");
        //To check the Space module is enabled/disable and the portal type is a mdh type.

        if (ServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
            // Only in facility portals (short name compared ignoring case) with the Space module
            // enabled does the result contain max_number_of_spaces_per_request.
            configParameterJson.put(MAX_NUMBER_OF_SPACES_PER_REQUEST, "Max_Number_Of_Spaces_per_Request");
        }
        configParameterJson.put(IS_REQUEST_HISTORY_ORDER_ASCENDING, "isAscending");
        configParameterJson.put(FLOATING_MENU_BAR, "FloatingMenubar");
        configParameterJson.put(CAN_VIEW_SURVEY_RESULTS, "CAN_VIEW");
        configParameterJson.put(CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG, "Include_non_operational_hours");
        configParameterJson.put(MULTI_SELECT_MAX_ALLOWED_FIELDS, "MAX_ALLOWED_FIELDS");
        configParameterJson.put(MULTI_SELECT_MAX_OPTIONS_ALLOWED, "MAX_OPTIONS_ALLOWED");
        configParameterJson.put(MULTI_SELECT_MAX_OPTIONS_SELECTED, "MAX_OPTIONS_SELECTED");
        // IsEnabled is also the parameter for suggest_enabled; here the category is
        // ShowSuggestionsToTechnicians, and there it is ShowSuggestionsToRequesters.
        configParameterJson.put(SHOW_SUGGESTIONS_TO_TECHNICIANS, "IsEnabled");
        configParameterJson.put(IS_UPDATE_REASON_MANDATORY, "IS_UPDATE_REASON_MANDATORY");
        configParameterJson.put(EDIT_REQUEST_TYPE, "EDIT_REQUEST_TYPE");
        configParameterJson.put(SHARE_SITE_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_USER_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_GROUP_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(CAN_QUICK_CREATE, "QuickCreate");
        configParameterJson.put(MERGE_INCIDENT_SERVICE, "MERGE_INCIDENT_SERVICE");
        configParameterJson.put(PRIORITY_MATRIX_TECHOVERRIDE, "TechOverride");
        // Read like every other key, so the result is a boolean only when the stored text is
        // "true" or "false"; any other text is returned as a string.
        configParameterJson.put(IS_AUTO_CLOSE_ENABLED, "AgingDays");
        configParameterJson.put(GLOBALREOPENOPTION, "GlobalReOpenOption");
        configParameterJson.put(CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED, "MAX_OPTIONS_ALLOWED");
        configParameterJson.put(CHECKBOX_FIELD_MAX_OPTIONS_SELECTED, "MAX_OPTIONS_SELECTED");
        configParameterJson.put(CHECKBOX_RESOURCE_QUESTION_MAX_OPTIONS_SELECTED, "MAX_OPTIONS_SELECTED");
        configParameterJson.put(SERVICE_COST_USER_TYPE, "UserTypesToView");
        configParameterJson.put(MAX_ALLOWED_DECIMAL_POINTS, "MAX_ALLOWED_DECIMAL_POINTS");
        configParameterJson.put(TRASHED_REQUEST_DELETION_TIME_LIMIT, "DELETION_TIME_LIMIT");
        // These three keys share the parameter request_max_limit and differ only by category:
        // fields required, row count and search fields.
        configParameterJson.put(GET_LIST_MAX_FIELDS_REQUIRED, "request_max_limit");
        configParameterJson.put(GET_LIST_MAX_ROW_COUNT, "request_max_limit");
        configParameterJson.put(GET_LIST_MAX_SEARCH_FIELDS, "request_max_limit");
        configParameterJson.put(CONVERSATION_MAX_ROW_COUNT, "conversation_max_limit");
        // The stored value is a status ID, later turned into a name by
        // handleIDToNameChangeForMove.
        configParameterJson.put(REQUEST_MOVE_STATUS, "Move_Status");
        configParameterJson.put(REQUEST_MOVE_CONFIGURATION, "Delete_Or_Retain");
        configParameterJson.put(REQUEST_MOVE_CLOSURE_CODE, "Move_Closure_Code");
        configParameterJson.put(REQUEST_MOVE_BULK_LIMIT, "Move_Max_Limit");
        configParameterJson.put(SUGGEST_ENABLED, "IsEnabled");
        configParameterJson.put(SUGGEST_DESCRIPTION_ENABLED, "Description_Include");
        configParameterJson.put(EMAILIDS_TO_NOTIFY_MAX_OPTIONS, "MAX_OPTIONS_ALLOWED");
        configParameterJson.put(OTHERS_CATEGORY_NAME, "Name");
        configParameterJson.put(OTHERS_CATEGORY_DESCRIPTION, "Description");
        configParameterJson.put(OTHERS_CATEGORY_IMAGE_NAME, "Image");
        configParameterJson.put(ATTACHMNET_SIZE, "AttachmentSize");
        configParameterJson.put(MANDATE_COMMENTS_FOR_APPROVAL_ACTION, "ActionNameForMandateComments");
        configParameterJson.put(MANDATE_APPROVAL_COMMENTS_ENABLED, "MandateApprovalComments");
        configParameterJson.put(CAN_CREATE_REPLY_TEMPLATE, "AllowCRUDToTech");
        configParameterJson.put(AUTO_SAVE_INTERVAL, "AutoSaveInterval");
        configParameterJson.put(SLA_USER_SELECTION_ENABLED, "User_Selection_Enabled");
        return configParameterJson;

    }

    /**
     * Gives the config category for each key in getConfigParameterJson. The key set is the same,
     * though listed in a different order. In the full lookup, a key missing here would be read
     * with optString's default category and would never resolve.
     */
    public JSONObject getConfigCategoryJson() throws Exception {
        JSONObject configCategoryJson = new JSONObject();
        configCategoryJson.put(INCLUDE_TECH_AS_REQUESTER, "RequesterFeatures");
        configCategoryJson.put(CAN_ASSOCIATE_PROJECT, "ProjectAssociation");
        configCategoryJson.put(CAN_REOPEN, "RequesterFeatures");
        configCategoryJson.put(CAN_CLOSE, "RequesterFeatures");
        configCategoryJson.put(DISABLE_DEFAULT_TEMPLATE, "SSP");
        configCategoryJson.put(EDIT_REQUEST_TYPE, "RequesterFeatures");
        configCategoryJson.put(CAN_SUGGEST, "ShowSuggestionsToRequesters");
        configCategoryJson.put(STATUS_CHANGE_COMMENT, "StatusChangeReason");
        configCategoryJson.put(CAN_VIEW_ASSET, "Display_AssetData_In_DetailsPage");
        configCategoryJson.put(SHOW_SITE, "RequestFeatures");
        configCategoryJson.put(IS_APPROVAL_REQUIRES_LOGIN, "ApprovalAction");
        configCategoryJson.put(CAN_SELF_APPROVE_REQUESTS, "ApprovalRestriction");
        configCategoryJson.put(APPROVAL_RESTRICTION_TYPE, "ApprovalRestriction");
        configCategoryJson.put(SITE_COUNT, "SiteIconListConfiguration");
        configCategoryJson.put(SHOW_RECENT_ITEM, "PERFORMANCE");
        configCategoryJson.put(SHOW_ALL_REQUEST_VIEW, "PERFORMANCE");
        configCategoryJson.put(SHOW_WO_REFRESH_TIME, "PERFORMANCE");
        configCategoryJson.put(MAX_ADDITIONAL_FIELDS_COUNT, "Additional_Fields_Count");
        configCategoryJson.put(MAX_SERVICE_ADDITIONAL_FIELDS_COUNT, "Service_Additional_Fields_Count");
        configCategoryJson.put(CONSIDER_STOP_TIMER, "TECHAUTOASSIGN");
        configCategoryJson.put(STOP_TIMER, "RequestFeatures");
        configCategoryJson.put(SHOW_PREVIOUS_APPROVALS, "RequestFeatures");
        configCategoryJson.put(SHOW_REQUEST_COUNT, "PERFORMANCE");
        configCategoryJson.put(SHOW_REQUESTERS, "RequestFeatures");
        configCategoryJson.put(SHOW_SLA_TIME, "RequestFeatures");
        configCategoryJson.put(SHOW_APPROVAL_TAB, "RequestFeatures");
        configCategoryJson.put(CAN_REQUESTER_VIEW_PO, "WOToPOAssociation");
        configCategoryJson.put(CAN_INCLUDE_CSI, "ShowSuggestionsToRequesters");
        configCategoryJson.put(SHOW_VIDEO_TO_USER, "SSP");
        configCategoryJson.put(SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW, "Request_ListView");
        configCategoryJson.put(SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW, "Request_ListView");
        configCategoryJson.put(RESPONDED_TIME_THROUGH_NOTES, "Request");
        configCategoryJson.put(RESPONDED_TIME_THROUGH_WORKLOG, "Request");
        configCategoryJson.put(INCLUDE_CC_FROM_EMAIL, "Request_CC_Notification");
        configCategoryJson.put(GROUP_COUNT_FOR_SITE_BASED_FILTERING, "PERFORMANCE");
        configCategoryJson.put(IS_DYNAMIC_NOTIFICATIONS_ENABLED, "DYNAMICNOTIFICATIONS");
        configCategoryJson.put(REFRESH_INTERVAL, "DYNAMICNOTIFICATIONS");
        configCategoryJson.put(ON_BEHALF_OF_USER_FIELD, "RequesterFeatures");
        configCategoryJson.put(SHOW_OBO_USERS, "RequesterFeatures");
        configCategoryJson.put(REQUEST_DEPENDENCY_COUNT_LIMIT, "RequestDependency");
        configCategoryJson.put(MAX_NUMBER_OF_CIS_PER_REQUEST, "Request");
        //To check the Space module is enabled/disable and the portal type is a mdh type.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
            // Same guard as in getConfigParameterJson, so the space key appears in both maps or in
            // neither.
            configCategoryJson.put(MAX_NUMBER_OF_SPACES_PER_REQUEST, "Request");
        }
        configCategoryJson.put(IS_REQUEST_HISTORY_ORDER_ASCENDING, "RequestHistoryOrder");
        configCategoryJson.put(FLOATING_MENU_BAR, "UIAction");
        configCategoryJson.put(CAN_VIEW_SURVEY_RESULTS, "SurveyResults");
        configCategoryJson.put(CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG, "Worklog");
        configCategoryJson.put(MULTI_SELECT_MAX_ALLOWED_FIELDS, "Multi_Select_Additional_Field");
        configCategoryJson.put(MULTI_SELECT_MAX_OPTIONS_ALLOWED, "Multi_Select_Additional_Field");
        configCategoryJson.put(MULTI_SELECT_MAX_OPTIONS_SELECTED, "Multi_Select_Additional_Field");
        configCategoryJson.put(SHOW_SUGGESTIONS_TO_TECHNICIANS, "ShowSuggestionsToTechnicians");
        configCategoryJson.put(IS_UPDATE_REASON_MANDATORY, "RequesterFeatures");
        configCategoryJson.put(EDIT_REQUEST_TYPE, "RequesterFeatures");
        configCategoryJson.put(SHARE_SITE_LENGTH_SELECTION_LIMIT, "SHARE_SITE_LENGTH");
        configCategoryJson.put(SHARE_USER_LENGTH_SELECTION_LIMIT, "SHARE_USER_LENGTH");
        configCategoryJson.put(SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT, "SHARE_TECHNICIAN_LENGTH");
        configCategoryJson.put(SHARE_GROUP_LENGTH_SELECTION_LIMIT, "SHARE_GROUP_LENGTH");
        configCategoryJson.put(SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT, "SHARE_DEPARTMENT_LENGTH");
        configCategoryJson.put(CAN_QUICK_CREATE, "PortalSettings");
        configCategoryJson.put(MERGE_INCIDENT_SERVICE, "SSP");
        configCategoryJson.put(PRIORITY_MATRIX_TECHOVERRIDE, "PriorityMatrix");
        configCategoryJson.put(IS_AUTO_CLOSE_ENABLED, "RequestAgingConfiguration");
        configCategoryJson.put(GLOBALREOPENOPTION, "RequestFeatures");
        configCategoryJson.put(CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED, "CheckBox_Additional_Field");
        configCategoryJson.put(CHECKBOX_FIELD_MAX_OPTIONS_SELECTED, "CheckBox_Additional_Field");
        configCategoryJson.put(CHECKBOX_RESOURCE_QUESTION_MAX_OPTIONS_SELECTED, "CheckBox_Resource_Question");
        configCategoryJson.put(SERVICE_COST_USER_TYPE, "ServiceCost");
        // The four Request_Move keys share a category and are told apart by their parameters:
        // Move_Status, Delete_Or_Retain, Move_Closure_Code and Move_Max_Limit.
        configCategoryJson.put(REQUEST_MOVE_STATUS, "Request_Move");
        configCategoryJson.put(MAX_ALLOWED_DECIMAL_POINTS, "Decimal_Additional_Field");
        configCategoryJson.put(TRASHED_REQUEST_DELETION_TIME_LIMIT, "TRASHED_REQUEST");
        configCategoryJson.put(REQUEST_MOVE_CONFIGURATION, "Request_Move");
        configCategoryJson.put(REQUEST_MOVE_CLOSURE_CODE, "Request_Move");
        configCategoryJson.put(REQUEST_MOVE_BULK_LIMIT, "Request_Move");
        configCategoryJson.put(GET_LIST_MAX_FIELDS_REQUIRED, "Request_GETALL_fields_required");
        configCategoryJson.put(GET_LIST_MAX_ROW_COUNT, "Request_GETALL_row_count");
        configCategoryJson.put(GET_LIST_MAX_SEARCH_FIELDS, "Request_GETALL_Search_fields");
        configCategoryJson.put(CONVERSATION_MAX_ROW_COUNT, "Request_Conversation_GETALL_row_count");
        configCategoryJson.put(SUGGEST_ENABLED, "ShowSuggestionsToRequesters");
        configCategoryJson.put(SUGGEST_DESCRIPTION_ENABLED, "ShowSuggestionsToRequesters");
        configCategoryJson.put(EMAILIDS_TO_NOTIFY_MAX_OPTIONS, "EmailIds_To_Notify");
        configCategoryJson.put(OTHERS_CATEGORY_NAME, "Others_Category_Default_Value");
        configCategoryJson.put(OTHERS_CATEGORY_DESCRIPTION, "Others_Category_Default_Value");
        configCategoryJson.put(OTHERS_CATEGORY_IMAGE_NAME, "Others_Category_Default_Value");
        configCategoryJson.put(ATTACHMNET_SIZE, "FileAttachment");
        configCategoryJson.put(MANDATE_COMMENTS_FOR_APPROVAL_ACTION, "ApprovalAction");
        configCategoryJson.put(MANDATE_APPROVAL_COMMENTS_ENABLED, "ApprovalAction");
        configCategoryJson.put(CAN_CREATE_REPLY_TEMPLATE, "Reply_Template");
        configCategoryJson.put(AUTO_SAVE_INTERVAL, "DraftOption");
        configCategoryJson.put(SLA_USER_SELECTION_ENABLED, "service_sla");
        return configCategoryJson;

    }

    /**
     * Turns the cached list of fields that are mandatory when closing a request into API field
     * names, keeping the cache's order. A name found in the UDF alias map becomes "udf_" followed
     * by its column alias ID. Other names are passed through, except three that are renamed to
     * their API spelling.
     */
    public ArrayList getMandatoryUdfFields() throws Exception {
        ArrayList mandFields = new ArrayList();
        HashMap udfs = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
        // The list is iterated as Iterator<String>, so each element must be a String or the
        // assignment below fails with a ClassCastException.
        ArrayList fieldListFromCache = WorkOrderOperationUtil.getInstance().getWOCloseMandatoryFields();
        Iterator<String> fieldListFromCacheIterator = fieldListFromCache.iterator();
        while (fieldListFromCacheIterator.hasNext()) {
            String fName = fieldListFromCacheIterator.next();
            // A hit means the cached name is a user-defined field alias. The mapped value is the
            // column name, used both to find the UDF table and, with that table, the column alias
            // ID.
            String temp = (String) udfs.get(fName);
            if (temp != null) {
                final String fieldName = temp;
                final String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(fieldName);
                final Long columnAliasId = WOTemplateUtil.getInstance().getColumnAliasId(tableName, fieldName);
                // For example, a UDF whose column alias ID is 301 is reported as "udf_301".
                mandFields.add("udf_" + columnAliasId);
            } else {
                // Matching ignores case, so both "requestType" and "REQUESTTYPE" become
                // "request_type". Names other than these three are added unchanged.
                if ("requestType".equalsIgnoreCase(fName)) {
                    fName = "request_type";
                } else if ("service".equalsIgnoreCase(fName)) {
                    fName = "service_category";
                } else if ("timespent".equalsIgnoreCase(fName)) {
                    fName = "worklog";
                }
                mandFields.add(fName);
            }

        }
        return mandFields;
    }

    /**
     * Returns true only when all three hold: the UEM Products integration is active, the user has
     * the DCAdmin or DCGuest role, and the DC plugin option is "true" in any case. Otherwise it
     * returns false. getRequestConfigJson stores the result as show_dc_chat.
     */
    public Boolean canShowDcAsset() throws Exception {
        Boolean showDcAsset = false;
        Boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        // The role and plugin checks are made only after the integration check passes.
        if (isDCIntegrated) {
            String isDCPluginMode = DCUtil.getDCPluginOption();
            // A null plugin option counts as false; the null test comes before equalsIgnoreCase so
            // that call never runs on null.
            if ((ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")) && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")) {
                showDcAsset = true;
            }
        }
        return showDcAsset;

    }

    /**
     * Replaces the move status ID under REQUEST_MOVE_STATUS with its status name, in place in the
     * given object. If the key is absent, nothing changes.
     */
    private void handleIDToNameChangeForMove(JSONObject requestConfigJson) {
        try {
            if (requestConfigJson.has(REQUEST_MOVE_STATUS)) {
                String statusId = requestConfigJson.getString(REQUEST_MOVE_STATUS);
                if (statusId != null) {
                    // The returned instance is discarded; the name lookup below goes through a
                    // static method.
                    SDUtil.getInstance();

                    // The ID must be numeric text. Otherwise new Long throws, the exception is
                    // printed and swallowed, and the raw ID stays in the config.
                    String statusName = SDUtil.getStatusName(new Long(statusId), statusId);
                    requestConfigJson.put(REQUEST_MOVE_STATUS, statusName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
