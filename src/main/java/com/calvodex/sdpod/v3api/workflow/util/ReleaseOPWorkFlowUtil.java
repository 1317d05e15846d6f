/*
 * Release-module version of the workflow rule helper. It supplies the release notification
 * dispatcher, authorizes actions through the release admin handler, and resolves placeholder and
 * organization-role recipients from a release bean. It also changes how date and status values
 * appear in rule criteria. Static helpers record notification-to-release links in Notify_Release
 * and turn stored workflow history JSON into display rows. getInstance caches the instance
 * registered under "release" in a static field shared by all callers; populateWorkFlowHistory uses
 * isJSONValid and getDisplayValueFromHistoryJSON, and reads WORKFLOW_HISTORY_OPERATIONS_I18N_MAP
 * for a fallback label.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseAdminEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ReleaseNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseOPWorkFlowUtil extends WorkFlowRuleUtil {
    private static Logger logger = Logger.getLogger(ReleaseOPWorkFlowUtil.class.getName());

    /**
     * Filled lazily by getInstance; it stays null until the registry returns an instance, so a
     * later call looks it up again.
     */
    private static ReleaseOPWorkFlowUtil releaseOPWorkFlowUtil = null;
    /**
     * Maps a workflow history OPERATION value to the resource key of the label used as
     * filter_entity when a detail entry has none; operations not listed get an empty label.
     */
    public static final Map<String, String> WORKFLOW_HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();

    static {
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_WEBHOOK", "common.webhook");
        WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
    }

    protected ReleaseOPWorkFlowUtil() {
    }

    /**
     * Looks up the "release" entry of the base registry and casts it to this class. If the
     * registry has no entry, this returns null and the next call retries the lookup.
     */
    public static ReleaseOPWorkFlowUtil getInstance() throws Exception {
        if (releaseOPWorkFlowUtil == null) {
            Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("release");
            if (util.isPresent()) {
                releaseOPWorkFlowUtil = (ReleaseOPWorkFlowUtil) util.get();
            }
        }

        return releaseOPWorkFlowUtil;
    }

    protected Class getDefaultNotificationActionDispatcherClass() {
        return ReleaseNotificationActionDispatcher.class;
    }

    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        return ReleaseAdminEntityHandler.isWorkFlowActionAuthorized(authInfo, actionBean, apiRequest);
    }

    /**
     * Inserts one Notify_Release row linking a sent notification to its release. Any failure,
     * including one from the insert, is rethrown as a ServiceDeskException with error code 18017
     * that wraps the cause.
     */
    public void mapNotificationIdToReleaseId(Long notificationID, Long releaseID) throws Exception {
        logger.log(Level.FINE, "adding mapping for notificationID {0} to release ID", notificationID);

        try {
            DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
            Row newRow = new Row("Notify_Release");
            newRow.set("NOTIFICATIONID", notificationID);
            newRow.set("RELEASEID", releaseID);

            notifyDO.addRow(newRow);
            logger.log(Level.FINE, " nwDO :{0}", notifyDO);

            ResourcesUtil.getInstance().add(notifyDO);
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Release occurred while trying to populate table Notify_Release, for the sent notification.", e);
            sde.setErrorCode(18017);
            throw sde;
        }
    }

    /**
     * Adds release dollar variables only when the input JSON has "for" equal to "releases";
     * otherwise the response is left untouched. In that case the "module" key is required.
     * Subject-style variables are asked for when the convenience operation is
     * subject_dollar_variables. Each returned object is added with setData. Failures are not
     * thrown but returned as a failure message on the response.
     */
    @Override
    protected void handleDollarVariableOperation(APIRequest apiRequest, String xpath, EntityOrRelationshipResponse response) throws Exception {
        try {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            if (inputJson != null && inputJson.has("for")) {
                String forParam = inputJson.getString("for");
                if ("releases".equals(forParam)) {
                    JSONArray dollarVarJSON = ReleaseUtil.getInstance().getReleaseVariablesJSON(apiRequest.userId, inputJson.getString("module"), "subject_dollar_variables".equalsIgnoreCase(apiRequest.convenienceOperationName));
                    if (dollarVarJSON != null) {
                        dollarVarJSON.forEach(field -> response.setData((JSONObject) field));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EntityMessages em = new EntityMessages();
            em.addFailure(e);
            response.addMessages(em);
        }
    }

    /**
     * Does nothing for releases, so no rule-specific dollar variables are added here.
     */
    protected void handleRuleSpecificDollarVariables(Entity moduleEntity, APIRequest request, EntityOrRelationshipResponse response) {
    }

    /**
     * Resolves a placeholder to user ids from the release's role assignments, and uses the base
     * lookup when the placeholder's NAME is null or is not a role key. Only the first current
     * workflow event's convenience operation is checked. Example: a DELETE with operation
     * move_to_trash still queries the live role assignments through ReleaseUtil, while any other
     * DELETE reads the RELEASE_ROLE_PLACEHOLDER_VALUES snapshot.
     */
    @Override
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        Map roleUserIdMap = null;
        String convOperationName = ((WorkFlowEvent) ((List) workFlowExecutionIO.currentWorkFlowEvents.get()).get(0)).getConvenienceOperationName();
        // A permanently deleted release carries its role users in the bean itself
        if (workFlowExecutionIO.entityOperation.equals(EntityOperation.DELETE) && !"move_to_trash".equalsIgnoreCase(convOperationName)) {
            roleUserIdMap = bean.getJSONObject("RELEASE_ROLE_PLACEHOLDER_VALUES").toMap();
        } else {
            roleUserIdMap = ReleaseUtil.getInstance().getUserIdsForReleaseRoles(bean);
        }

        // The placeholder id is turned into its NAME, which is matched against the keys of
        // roleUserIdMap.
        String placeHolderName = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
        if (placeHolderName != null && roleUserIdMap.containsKey(placeHolderName)) {
            return (List) roleUserIdMap.get(placeHolderName);
        } else {
            return super.getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
        }
    }

    /**
     * Resolves an organization role to the user ids to notify about the release held as the new
     * entity object. Roles other than 1 and 2 are resolved by the role's associated_entity. ORG
     * uses no scope, SITE uses the release site id, REGION uses the region of that site,
     * DEPARTMENT uses the requester's department, and GROUP uses the release group. An empty list
     * comes back when nothing resolves.
     */
    public List<Long> getAddressesForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        EntityBeanObject releaseBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
        // Null when the requester field is null or absent; if the requester object has no id,
        // optLong gives 0.
        Long requesterID = !releaseBean.isNull(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()) ? Long.valueOf(releaseBean.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()).optLong("id")) : null;
        // -1 stands for a release without a site and is passed unchanged to the site and region
        // lookups.
        Long siteId = -1L;
        // Holds at most one entry, keyed by role id, so the loop below yields zero or one user id.
        HashMap roleUserMap = new HashMap();
        List<Long> userIDs = new ArrayList();
        if (orgRoleId.longValue() == 1L) {
            // Department head of the release requester
            Long roleUserID = requesterID != null ? UserAdminUtil.getInstance().getUserDepartmentHead(requesterID) : null;
            if (roleUserID != null) {
                roleUserMap.put(orgRoleId, roleUserID);
            }
        } else if (orgRoleId.longValue() == 2L) {
            // Reporting manager of the release requester
            Long roleUserID = requesterID != null ? UserAdminUtil.getInstance().getReportingTo(requesterID) : null;
            if (roleUserID != null) {
                roleUserMap.put(orgRoleId, roleUserID);
            }
        } else {
            JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails(orgRoleId);
            String entityType = orgRole.getString("associated_entity");
            JSONArray roleArray = new JSONArray();
            Long deptId;
            Long groupID;
            // An associated_entity not listed here, DEPARTMENT without a requester, or GROUP
            // without a group leaves roleArray empty, so no user is found.
            switch (entityType) {
                case "ORG":
                    roleArray = RoleUtils.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
                    break;
                case "SITE":
                    siteId = !releaseBean.isNull("site") ? releaseBean.optJSONObject("site").getLong("id") : -1L;
                    roleArray = RoleUtils.getInstance().getAssociationDetails(siteId, orgRole.getLong("id"), null);
                    break;
                case "REGION":
                    siteId = !releaseBean.isNull("site") ? releaseBean.optJSONObject("site").getLong("id") : -1L;
                    roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null);
                    break;
                case "DEPARTMENT":
                    if (requesterID != null) {
                        deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterID);
                        roleArray = RoleUtils.getInstance().getAssociationDetails(deptId, orgRole.getLong("id"), null);
                    }
                    break;
                case "GROUP":
                    groupID = !releaseBean.isNull("group") ? Long.valueOf(releaseBean.optJSONObject("group").getLong("id")) : null;
                    if (groupID != null) {
                        roleArray = RoleUtils.getInstance().getAssociationDetails(groupID, orgRole.getLong("id"), null);
                    }
                    break;
            }

            // Only the first association counts; its user id is stored under the role id from the
            // role details.
            if (roleArray != null && roleArray.length() > 0) {
                JSONObject roleObj = roleArray.getJSONObject(0);
                JSONObject userJSON = roleObj.getJSONObject("user");
                roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
            }
        }

        if (roleUserMap != null && roleUserMap.values().size() > 0) {
            Iterator userIdsIter = roleUserMap.values().iterator();

            while (userIdsIter.hasNext()) {
                Long userId = (Long) userIdsIter.next();
                userIDs.add(userId);
                // If a resolved user is a requester, the notification display type is set to
                // Notify_Release; the user is returned either way.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationActionDetail.setNotificationDisplayType("Notify_Release");
                }
            }
        }

        return userIDs;
    }

    /**
     * DATE and DATETIME values are shown as String.valueOf of the stored value instead of going
     * through the base class. A null or JSON null value stays JSONObject.NULL.
     */
    @Override
    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
            return fieldValue != null && !JSONObject.NULL.equals(fieldValue) ? String.valueOf(fieldValue) : JSONObject.NULL;
        }
        return super.getDisplayValueForRule(field, inputFieldName, fieldValue);
    }

    /**
     * For the status field, the base-transformed criteria bean also gets the status name copied
     * from the input value. A string value is parsed as JSON first. For example, input
     * {"name":"Open"} sets name "Open" on the bean. The value must carry a name key, or getString
     * throws.
     */
    @Override
    protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
        Object criteriaObj = super.getTransformedValueInCriteria(field, inputFieldName, valueObj, module, ruleModule);
        if ("status".equalsIgnoreCase(field.getName())) {
            if (valueObj instanceof String) {
                valueObj = new JSONObject(String.valueOf(valueObj));
            }
            ((EntityBeanObject) criteriaObj).putOpt("name", ((JSONObject) valueObj).getString("name"));
        }
        return criteriaObj;
    }

    /**
     * Builds the display text for one history detail. With value_key, the result is the localized
     * message, filled with value_params when present; a missing resource falls back to the params'
     * JSON text or to the raw key. Without value_key, an array of params is localized item by item
     * and joined with ", ". For example, ["a","b"] where only a has a bundle entry gives a's text
     * followed by ", b". Any other params value uses toString. With neither key, the result is
     * empty.
     */
    public static String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd) {
        String currentValue = "";
        if (detailJSON.has("value_key")) {
            if (detailJSON.has("value_params")) {
                try {
                    currentValue = bnd.getString(detailJSON.getString("value_key"), detailJSON.getJSONArray("value_params").toList().toArray());
                } catch (MissingResourceException e) {
                    currentValue = detailJSON.getJSONArray("value_params").toString();
                }
            } else {
                try {
                    currentValue = bnd.getString(detailJSON.getString("value_key"));
                } catch (MissingResourceException e) {
                    currentValue = detailJSON.getString("value_key");
                }
            }
        } else if (detailJSON.has("value_params")) {
            Object params = detailJSON.get("value_params");
            if (params instanceof JSONArray) {
                JSONArray values = (JSONArray) params;
                for (Object val : values) {
                    if (!currentValue.isEmpty()) {
                        currentValue += ", ";
                    }
                    try {
                        currentValue += bnd.getString(val.toString());
                    } catch (MissingResourceException e) {
                        currentValue += val.toString();
                    }
                }
            } else {
                currentValue = params.toString();
            }
        }
        return currentValue;
    }

    /**
     * Picks the icon CSS class for a history row: the mail icon for e-mail and SMS notification
     * operations, and the edit icon otherwise. OPERATION must be non-null, or toString throws.
     */
    public static String getClassName(Row row) throws Exception {
        String operationName = row.get("OPERATION").toString();
        String className = "sdp-glyph sdp-glyph-edit2";
        if (operationName.equals("WORKFLOW_SMS_NOTIFICATION") || operationName.equals("WORKFLOW_E_MAIL_NOTIFICATION")) {
            className = "cspr icon-md mail-icon";
        }
        return className;
    }

    /**
     * Valid means parseable as a JSON object, so the text of a JSON array returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Turns one history description into display rows, one per details entry, each with the
     * localized field name, its current value and a filter_entity label. A description that is not
     * a JSON object, or that lacks details, gives an empty array. An error while building rows is
     * logged, and the rows built before it are returned.
     */
    public static JSONArray populateWorkFlowHistory(String operation, Object historyDescription, SDResourceBundle bnd) throws Exception {
        JSONArray diffArray = new JSONArray();
        if (isJSONValid(historyDescription.toString())) {

            try {
                JSONObject historyJSON = new JSONObject(historyDescription.toString());
                if (historyJSON.has("details")) {
                    JSONArray detailsArr = historyJSON.getJSONArray("details");
                    for (Object detail : detailsArr) {
                        JSONObject detailJSON = (JSONObject) detail;
                        JSONObject displayObj = new JSONObject();
                        displayObj.put("field", new JSONObject().put("name", bnd.getString(detailJSON.getString("field"))));
                        String currentValue = getDisplayValueFromHistoryJSON(detailJSON, bnd);
                        displayObj.put("current_value", currentValue);
                        // The entry's own filter_entity key takes precedence; otherwise the
                        // operation's label from the map is used, or an empty string if the
                        // operation is not mapped.
                        if (detailJSON.has("filter_entity")) {
                            displayObj.put("filter_entity", bnd.getString(detailJSON.getString("filter_entity")));
                        } else {
                            String filterEntityStr = "";
                            if (WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.containsKey(operation)) {
                                filterEntityStr = bnd.getString(WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.get(operation));
                            }
                            displayObj.put("filter_entity", filterEntityStr);
                        }
                        diffArray.put(displayObj);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while constructing workflow history for release history details page.");
                e.printStackTrace();
            }
        }
        return diffArray;
    }

}
