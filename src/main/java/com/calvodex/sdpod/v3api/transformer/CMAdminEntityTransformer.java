/*
 * Adds derived data to change-admin records in API responses. For a change status it builds a
 * notification_template object from the status's stored notification settings, turning each role
 * to notify into an xpath entry. For a change role it sets the xpath that locates that role's
 * users inside a change JSON. Both branches run after the base transform.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMAdminEntityTransformer extends EntityTransformer {
    public CMAdminEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        if ("change_status".equals(entityJSON.getEntityOrRelationName())) {
            List fieldsReq = listInfo != null ? listInfo.getRequiredFields() : null;
            boolean notifTempReq = true;

            // The template is skipped only when the request is not a single-record fetch (no
            // request, no entity id, or a partial object) and the caller did not list
            // notification_template among required fields; either condition alone turns it on.
            if ((APIContext.getAPIRequest() == null || APIContext.getAPIRequest().entityId == null || entityJSON.isPartialObject()) && (fieldsReq == null || !fieldsReq.contains("notification_template"))) {
                notifTempReq = false;
            }

            if (notifTempReq) {
                Map statusDetails = AccessTheChange.getInstance().getStatusDetailsAsMap(entityJSON.getId().toString(), true);

                JSONObject notificationTemp = new JSONObject();
                notificationTemp.put("subject", statusDetails.get("notifSubject"));

                // The stored description is passed with the template id and current user id so
                // that inline image tokens are appended to it.
                String desc = InlineImageUtil.getInstance().appendImageToken((String) statusDetails.get("notifDesc"), "user_notification_template", (Long) statusDetails.get("notifyid"), ServiceDeskUtil.getInstance().getUserId());

                notificationTemp.put("content", desc);
                notificationTemp.put("id", statusDetails.get("notifyid"));

                notificationTemp.put("type", statusDetails.get("notifType"));

                // notify_to is added only when the status has roles to notify and at least one
                // xpath was collected; each entry pairs the role's xpath with its name as
                // display_name.
                if (statusDetails.containsKey("rolestonotify")) {
                    Set<Long> roles = (Set<Long>) statusDetails.get("rolestonotify");
                    JSONArray xpaths = new JSONArray();
                    for (Long roleId : roles) {
                        JSONObject roleJson = SDPAPIUtil.getEntityBeanObject("change_role", roleId);
                        String xpath = roleJson.getString("xpath");
                        JSONObject xpathJson = new JSONObject();
                        xpathJson.put("xpath", xpath);
                        xpathJson.put("display_name", roleJson.get("name"));
                        xpaths.put(xpathJson);
                    }
                    if (xpaths.length() > 0) {
                        JSONObject notifyTo = new JSONObject().put("xpaths", xpaths);
                        notificationTemp.put("notify_to", notifyTo);
                    }
                }
                entityJSON.put("notification_template", notificationTemp);
            }
        } else if ("change_role".equals(entityJSON.getEntityOrRelationName())) {
            String roleName = entityJSON.getString("internal_name");
            // The four built-in role names map to fixed change fields.
            if (roleName.equals("CAB")) {
                entityJSON.put("xpath", "change.cabs");
            } else if (roleName.equals("ChangeOwner")) {
                entityJSON.put("xpath", "change.change_owner");
            } else if (roleName.equals("ChangeManager")) {
                entityJSON.put("xpath", "change.change_manager");
            } else if (roleName.equals("ChangeRequester")) {
                entityJSON.put("xpath", "change.change_requester");
            } else {
                // Other roles get a JSONPath filter over change.roles, e.g. id 7 yields
                // change.roles[?(@.role.id==7)].user.
                Long roleId = entityJSON.getLong("id");
                entityJSON.put("xpath", "change.roles[?(@.role.id==" + roleId + ")].user");
            }
        }
    }
}
