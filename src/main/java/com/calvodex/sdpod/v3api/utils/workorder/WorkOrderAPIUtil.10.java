package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {


    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Fetches one associated sub-resource of request woId through the internal API layer, as
     * userId, and wraps it under the entity name.
     */
    private JSONObject getReqAssoDetails(String urlName, String entity, Long woId, Long userId, HashMap transientMap) {
        JSONObject reqAssoJson = new JSONObject();
        try {
            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/" + urlName);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));

            JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
            JSONObject result = new JSONObject();
            // Only the first associated record is kept. A missing or empty array stores an empty
            // object under the entity key.
            if (resultArray != null && resultArray.length() > 0) {
                result = resultArray.getJSONObject(0);
            }
            reqAssoJson.put(entity, result);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching associated request details: {0}", urlName);
            Thread.dumpStack();
            e.printStackTrace();
        }
        return reqAssoJson;
    }

    /**
     * Builds a new list on each call, so callers may modify the result.
     */
    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("priority");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("template");
        allowedFields.add("group");
        allowedFields.add("technician");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");

        // Site is only offered outside MSP/SCP installs.
        if (!ServiceDeskUtil.isMSPOrSCP()) {
            allowedFields.add("site");
        }

        allowedFields.add("udf_fields");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_fcr");

        if ("incident_request_business_rule.field_update".equals(type)) {
            allowedFields.add("service_category");
        }

        // Resources and editor are offered only for service request business rules and pre-rules.
        if ("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)) {
            allowedFields.add("resources");
            allowedFields.add("editor");
        }

        // type.equals needs a non-null type here. The public entry point guarantees that. Under
        // MSP an account pair is offered, while the SCP branch offers product instead.
        if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update"))) {
            if (ServiceDeskUtil.isMSPLicense()) {
                allowedFields.add("accountcontract");
                allowedFields.add("account");
            } else {
                allowedFields.add("product");
            }
            allowedFields.add("is_billable");
        }


        return allowedFields;
    }

    /**
     * Returns the fields whose allowed values for the given context are built separately. An
     * unknown type gives an empty list.
     */
    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type){
        ArrayList fields = new ArrayList();
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "rlc".equals(type)){
            fields.add("status");
            fields.add("requester");
            fields.add("on_behalf_of");
            fields.add("editor");
            fields.add("site");
            fields.add("assets");
            fields.add("group");
            fields.add("template");
        }
        if("request_custom_trigger".equals(type) || "rlc".equals(type)){
            fields.add("sla");
        }
        if("list_view_filter".equals(type) || "advanced_search_filter".equals(type)){
            fields.add("on_behalf_of");
            fields.add("status");
            fields.add("requester");
        }
        if ("request_business_rule_unique_group".equals(type)){
            fields.add("group");
        }
        if ("dashboard".equals(type)){
            fields.add("status");
        }
        return fields;
    }

    public ArrayList getSupportedForParamForAllowedValues(){
        ArrayList<String> forParam = new ArrayList();
        forParam.add("incident_request_business_rule");
        forParam.add("service_request_business_rule");
        forParam.add("request_custom_trigger");
        forParam.add("rlc");
        forParam.add("list_view_filter");
        forParam.add("advanced_search_filter");
        forParam.add("dashboard");
        forParam.add("request_business_rule_unique_group");
        forParam.add("dashboard");
        return forParam;
    }

    /**
     * At most one role is added, since the branches are exclusive. Unknown types give an empty
     * list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type){
        ArrayList roles = new ArrayList();
        if ("incident_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
            roles.add("IncidentBusinessRuleConfig");
        }
        else if ("service_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
            roles.add("ServiceRequestConfig");
        }
        else if ("request_custom_trigger".equals(type)) {
            roles.add("CommonRequestConfig");
        }
        else if ("rlc".equals(type)) {
            roles.add("RLCConfig");
        }
        else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type) || "dashboard".equals(type)) {
            roles.add("ViewRequests");
        }
        return roles;
    }

    /**
     * True only for a site admin who lacks HelpdeskConfig. A failed role check counts as false.
     */
    public Boolean isSDSiteAdminTech() {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while checking sdsiteadmin role for user");
            ex.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the filter for templates selectable in rules. Deleted, inactive and "Default Service
     * Item" templates are excluded.
     */
    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
        ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
        // Templates with no parent service always pass. The active-service alternative is only
        // added when there is at least one active service id.
        Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
        if (!serviceIds.isEmpty()) {
            categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), 8);
        }
        cri = cri.and(categoryActiveCri);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));

        // Catalog templates are hidden while the service catalog module is disabled.
        if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
        }
        return cri;
    }

    /**
     * Limits organisations to the site ids stored under config id 1. Site admins are further
     * limited to their mapped sites.
     */
    public Criteria getCriteriaForOperHrsSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQuery siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(1), 0);
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
        // Helpdesk scoping is applied to each subquery so that site ids from other helpdesks are
        // not matched.
        MDHSettings.getInstance().updateHelpdeskCriteria(siteSq1);
        DerivedColumn column = new DerivedColumn("SITEID", siteSq1);
        Criteria finalCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);

        if (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")) {
            SelectQuery notDefaultSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            notDefaultSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
            Criteria notDefaultRefer = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, 1);
            notDefaultRefer = notDefaultRefer.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0));
            Criteria notReferCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
            // Reuses the config id condition. A site passes if it refers to another site by id, or
            // if its setting is not "refer".
            notDefaultSQL.setCriteria(cri.and(notDefaultRefer.or(notReferCrit)));
            MDHSettings.getInstance().updateHelpdeskCriteria(notDefaultSQL);
            DerivedColumn dc = new DerivedColumn("SITEID", notDefaultSQL);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, 8);
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(apiRequest.userId);
            c = c.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
            finalCrit = finalCrit.and(c);
        }
        // With no incoming criteria the site filter is returned alone. Otherwise it is ANDed in.
        if (returnCrit != null) {
            returnCrit = returnCrit.and(finalCrit);
        } else {
            returnCrit = finalCrit;
        }
        return returnCrit;
    }

    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type){
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("subject");
        allowedFields.add("description");
        allowedFields.add("on_behalf_of");
        allowedFields.add("assets");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("has_dependency");
        allowedFields.add("content");
        allowedFields.add("has_linked_requests");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_shared");
        allowedFields.add("is_overdue");
        allowedFields.add("has_notes");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        // type must be non-null. Lifecycle after-rules get the service fields but are the only
        // type that never gets approval_status.
        if ((type.equals("service_request_business_rule.criteria")) || (type.equals("request_custom_trigger.criteria")) || (type.equals("lifecycle_after_rule"))) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");
            allowedFields.add("total_cost");
        }
        if ((type.equals("request_custom_trigger.criteria")) || (type.equals("lifecycle_after_rule"))) {
            allowedFields.add("is_service_request");
        }
        if (!type.equals("lifecycle_after_rule")) {
            allowedFields.add("approval_status");
        }
        return allowedFields;
    }

    /**
     * Only criteria types contained in this set receive the account-related fields in
     * allowedFieldsForWFRuleCriteria. An empty set means no type gets them.
     */
    protected static HashSet<String> WFRuleCriteriaWithMSPFields = new HashSet();

    private static ArrayList allowedFieldsForWFRuleCriteria(String type) {
        RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        boolean isServiceModuleEnabld = false;
        // If the catalog check fails, the module is treated as disabled and the service-only
        // fields are left out.
        try {
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking service catalog module is enabled or not");
            ex.printStackTrace();
        }

        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("email_cc");
        allowedFields.add("email_to");
        allowedFields.add("subject");
        allowedFields.add("description");
        // OBO is offered only when the global config value is "true", in any case. A failed lookup
        // just leaves the field out.
        try {
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            if (isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
        allowedFields.add("created_by");
        allowedFields.add("department");
        allowedFields.add("assets");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("approval_status");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("content");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_overdue");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        allowedFields.add("space");
        allowedFields.add("maintenance");

        // Timer criteria omit the dependency, notes, link, current user and shared fields.
        if (!type.equals("request_timer.criteria")) {
            allowedFields.add("has_dependency");
            allowedFields.add("has_notes");
            allowedFields.add("has_linked_requests");
            allowedFields.add("current_user");
            allowedFields.add("is_shared");
        }
        // Timer fields apply only to criteria of pre-rules and post-rules.
        if (forStr != null && (forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("timer_name");
            allowedFields.add("timer_stage_name");
            allowedFields.add("repeat_count");
        }
        if (forStr != null && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("created_time");
            allowedFields.add("due_by_time");
            allowedFields.add("responded_time");
            allowedFields.add("resolved_time");
            allowedFields.add("completed_time");
            allowedFields.add("first_response_due_by_time");
        }
        if (isServiceModuleEnabld && forStr != null && forStr.includeServiceUDF() && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");
            if (type.equals("request_timer.criteria")) {
                allowedFields.add("is_editing_completed");
            }
            allowedFields.add("total_cost");
            allowedFields.add("sla");
        }
        if (isServiceModuleEnabld && forStr != null && forStr.udfType.equals("all") && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("is_service_request");
        }

        // This reads forStr without a null check, so it relies on the caller having rejected
        // unknown types, as getAllowedFieldsForWFRule does.
        if (isServiceModuleEnabld && forStr.includeServiceUDF()) {
            allowedFields.add("resources");
        }
        // Account fields go only to types listed in WFRuleCriteriaWithMSPFields, and only on MSP
        // or SCP installs. Subaccount and product are SCP-only.
        if (ServiceDeskUtil.isMSPOrSCP() && WFRuleCriteriaWithMSPFields.contains(type)) {
            allowedFields.add("account");
            if (ServiceDeskUtil.isSCPLicense()) {
                allowedFields.add("subaccount");
                allowedFields.add("product");
            }
            // Accountcontract is added for every MSP license, but under SCP only when the rule is
            // not a request-module business rule.
            if (ServiceDeskUtil.isMSPLicense() || (!("request".equals(forStr.module))) || (!(WorkFlowConfig.WorkFlowType.BUSINESS_RULES.equals(forStr.workFlowType)))) {

                allowedFields.add("accountcontract");
            }
        }

        return allowedFields;
    }

    public static ArrayList getAllowedFieldsForWFRule(String type) {
        ArrayList allowedFields = new ArrayList();

        RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        // Null, empty or unrecognised types yield an empty list rather than an error. This guard
        // keeps the private builders, which call type.equals and forStr members, from seeing null.
        if (type == null || type.equals("") || forEnumStr == null){
            return allowedFields;
        }
        // Field-update meta info is tested before criteria meta info, so a type flagged as both
        // gets the field-update list.
        if (forEnumStr.isFieldUpdateMetaInfo()) {
            return allowedFieldsForWFRuleFieldUpdateAction(type);
        } else if (forEnumStr.isCriteriaMetaInfo()) {
            return allowedFieldsForWFRuleCriteria(type);
        }

        return allowedFields;
    }
}
