/*
 * Validates the roles attached to a release against the template's mandatory role fields. A save
 * delegates role checking to ReleaseUtil. Deleting one role assignment re-runs the mandatory check
 * only if that role no longer appears among the remaining assignments, and fails with the list of
 * still-required role fields.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonValidator extends ReleaseBaseValidator {
    private static Logger logger = Logger.getLogger(ReleaseCommonValidator.class.getName());
    private static ReleaseCommonValidator releCommonValidator = null;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ReleaseCommonValidator getInstance() {

        if (releCommonValidator == null) {
            releCommonValidator = new ReleaseCommonValidator();
        }

        return releCommonValidator;
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest,HashMap templateProperties) throws Exception {
        validateRoles(diff,currentBean);
    }

    @Override
    public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception {
        logger.log(Level.FINE, "Validating role entity deletion");

        JSONArray roleArray = (JSONArray) releaseBean.get("roles");
        Long deletingEntityId = apiRequest.entityId;
        boolean isMandatoryCheckNeeded = false;

        int index = 0;
        // Finds the assignment whose id matches the entity being deleted and removes only that
        // first match from roleArray before breaking out.
        while (index < roleArray.length()) {
            JSONObject singleJson = roleArray.getJSONObject(index);
            Long id = singleJson.getLong("id");
            if (id.equals(deletingEntityId)) {
                roleArray.remove(index);
                // singleJson was read before the removal, so its role ID is still available; a
                // missing role object yields 0 from optLong.
                Long associatedRoleID = singleJson.optJSONObject("role").optLong("id");

                if (!ReleaseUtil.getInstance().checkRoleIDPresent(roleArray, associatedRoleID)) {
                    isMandatoryCheckNeeded = true;
                }

                break;
            }
            ++index;
        }
        // Skipped when another remaining assignment still carries the same role ID, as reported by
        // checkRoleIDPresent.
        if (isMandatoryCheckNeeded) {
            Long templateId = releaseBean.optJSONObject("template").optLong("id");
            HashMap templateProperties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(templateId);
            HashSet violatedFields = getMandatoryViolatedFields(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName(), releaseBean, apiRequest, templateProperties, new JSONObject());
            if (!violatedFields.isEmpty()) {
                throw new SDPAPIException("api.validation.mandatory", 4001, new ArrayList(violatedFields));
            }
        }
    }

    @Override
    public HashSet getMandatoryViolatedFields(String stagename, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, JSONObject templateDefaultJSON) throws Exception {
        HashSet<String> mandatoryList = new HashSet<String>();
        // Expects the template map to hold a "LAYOUT_WISE_MANDATORY_FIELDS" map with a "role" set
        // of keys in the form "roles.<id>".
        HashMap templateMandatoryObj = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
        HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("role");
        if(!ReleaseUtil.getInstance().getRolesUserArray(currentBean).isEmpty()) {
            HashSet usrGivenRoles = new HashSet();
            JSONArray roles = ReleaseUtil.getInstance().getRolesUserArray(currentBean);
            EntityBeanObject rolesObj = null;
            String roleID=null;
            for (int k = 0; k < roles.length(); k++) {
                rolesObj = (EntityBeanObject) roles.get(k);
                roleID = rolesObj.optJSONObject("role").getString("id");
                usrGivenRoles.add("roles." + roleID);

            }
            // removeAll changes the set stored inside templateProperties, not a copy. Example:
            // mandatory {roles.1, roles.2} with role 1 given leaves {roles.2} as violated, both
            // here and in the template map.
            stagemandatoryFields.removeAll(usrGivenRoles);
        }
        mandatoryList.addAll(stagemandatoryFields);
        return mandatoryList;
    }

    private void validateRoles(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception {
        logger.log(Level.FINE, "Validating Roles.");
        JSONArray userGivenRoles = null;
        // A release bean supplies its whole roles array, and a single role-link bean is wrapped as
        // a one-element array; any other entity name leaves the array null when it is passed on.
        if (bean.getEntityOrRelationName().equals("release")) {
            userGivenRoles = ReleaseUtil.getInstance().getRolesUserArray(bean);
        } else if (bean.getEntityOrRelationName().equals("release_to_release_role")) {
            userGivenRoles = new JSONArray().put(bean);
        }
        ReleaseUtil.getInstance().validateandAddValuesForRoles(userGivenRoles, bean, false);
    }
}
