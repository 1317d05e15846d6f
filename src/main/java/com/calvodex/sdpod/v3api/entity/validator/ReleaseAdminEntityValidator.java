/*
 * Derives and checks data for release admin entities, the release statuses and release roles, on
 * top of DefaultEntityValidator. validateAndPreProcess sets internal_name from name before the
 * inherited preprocessing runs. validate runs the inherited checks first, then adds
 * status-specific and role-specific rules, and throws SDPAPIException with a numeric code at the
 * first rule broken. doCombinedUniqueCheck reorders a release status's combined unique fields
 * before handing over to the parent. All methods read the inherited entity field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminEntityValidator extends DefaultEntityValidator {

    public ReleaseAdminEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // On ADD, for any entity, internal_name is built from name: each run of whitespace becomes
        // one underscore and the result is lowercased. For example, "Ready For QA" becomes
        // "ready_for_qa".
        if (EntityOperation.ADD.equals(APIContext.getAPIRequest().operation)) {
			newBean.put("internal_name", newBean.optString("name").replaceAll("\\s+","_").toLowerCase());
		} else if ("release_role".equals(entity.getName()) && !oldBean.optBoolean("prominent")) {
			// On other operations, a release_role whose old bean is not prominent gets
			// internal_name re-derived from its new name, so a rename follows through; prominent
			// roles keep their stored internal_name.
			newBean.put("internal_name", newBean.optString("name").replaceAll("\\s+", "_").toLowerCase());
        }
        // Runs after internal_name is set so the inherited preprocessing sees the derived value.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // If the inherited checks fail, the method returns false before any entity-specific rule
        // is applied.
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
        EntityOperation operation = apiRequest.operation;
        String entityName = currentBean.getEntityOrRelationName();
        if ("release_status".equals(entityName)) {
            validateStatusStage(currentBean, apiRequest.navigationInfo);
            if (operation.equals(EntityOperation.ADD)) {
                // The duplicate internal_name check runs only on ADD, which is when internal_name
                // was just derived from name.
                validateStatusInternalName(currentBean);
            }
            // A prominent status may not have its status_type changed; a null diff means no change
            // is detected here.
            if ((diff != null && diff.containsKey("status_type")) && currentBean.optBoolean("prominent")) {
                throw new SDPAPIException(4009, "status_type");
            }
            JSONObject notifyTemplate = currentBean.getJSONObject("notification_template");
            //In release status add/ update subject should not be empty
            if(notifyTemplate.isNull("subject") || notifyTemplate.optString("subject").trim().length()==0){
                // Whitespace-only subjects are rejected too: "  " trims to length 0 and raises
                // 4012.
                throw new SDPAPIException(4012,"subject");
            }
            // the user field in notify_to for status is invalid 
            if(notifyTemplate.has("notify_to") && notifyTemplate.optJSONObject("notify_to").has("users")) {
            	throw new SDPAPIException(4001,"notification_template");
            }
            
        }

        if ("release_role".equals(entityName)) {
            validateRolePermissions(currentBean, apiRequest);
            // The user_type of the requester, manager and engineer roles, matched by
            // internal_name, cannot be changed.
            if((diff!=null && diff.containsKey("user_type"))&&(Arrays.asList(ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()).contains(currentBean.optString("internal_name")))) {
                throw new SDPAPIException(4009, "user_type");
            }
        }

        return true;
    }

    /**
     * Rejects a new status whose internal_name exactly matches, case-sensitively, that of any
     * status already in the same stage; the error names both stage and internal_name.
     */
    private void validateStatusInternalName(EntityBeanObject currentBean) throws Exception {
        String internalName = currentBean.getString("internal_name");
        Long stageId = currentBean.getEntityBeanObject("stage").getId();
        JSONArray releaseStatuses = ReleaseAdminUtil.getInstance().getAllReleaseStatuses(stageId);
        for (int i = 0; i < releaseStatuses.length(); i++) {
            if (releaseStatuses.getJSONObject(i).getString("internal_name").equals(internalName)) {
                throw new SDPAPIException(4008, Arrays.asList("stage", "internal_name"));
            }
        }
    }

    /**
     * When the request path includes a release_stage, the stage given in the body must resolve to
     * that same id. The check is skipped when there is no navigation info, no bean, no stage, or
     * the resolved id is null.
     */
    private void validateStatusStage(EntityBeanObject currentBean, NavigationInfo navInfo) throws Exception {
        if(navInfo != null && currentBean != null) {
            Long stageIdInNav = navInfo.getEntityIdInPath("release_stage");
            EntityBeanObject stage = currentBean.getEntityBeanObject("stage");
            if (stage != null) {
                Long stageId = APIFrameworkUtil.checkAllowedValueAndGetId(this.entity, EntityFields.getFieldByName(entity, "stage"), currentBean.getId(), stage, null);
                if (stageId != null && !stageId.equals(stageIdInNav)) {
                    throw new SDPAPIException(4001, "stage");
                }
            }
        }
    }

    /**
     * Only the count of permission entries is compared with the cached stages, not which stages
     * they name. A release manager role on UPDATE needs view, edit and approve true in every
     * entry, and a missing key counts as false through optBoolean.
     */
    private void validateRolePermissions(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        JSONArray permissions = currentBean.optJSONArray("permissions");
        if (permissions != null) {
            //All the release stages should be provided in payload permissions list
            JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
            if (permissions.length() != releaseStages.length()) {
                throw new SDPAPIException(4001, "permissions");
            }
            //All the permissions(View, Edit & Approve) should be given to "Release Manager" role
            if (ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName().equals(currentBean.optString("internal_name")) && apiRequest.operation.equals(EntityOperation.UPDATE)) {
                for (int index = 0; index < permissions.length(); index++) {
                    JSONObject stagePermissionJson = permissions.getJSONObject(index);
                    boolean viewPermission = stagePermissionJson.optBoolean("view");
                    boolean editPermission = stagePermissionJson.optBoolean("edit");
                    boolean approvalPermission = stagePermissionJson.optBoolean("approve");
                    if (!(viewPermission && editPermission && approvalPermission)) {
                        throw new SDPAPIException(4009, "permissions");
                    }
                }
            }
        }
    }
    
    /** 
     * In release admin entity, 'name' is unique in each stage.
     * 		The combined unique fields needs to be reordered from [STAGE -> NAME] to [NAME -> STAGE]  
     * */
    @Override
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    	
    	if("release_status".equalsIgnoreCase(currentBean.getEntityOrRelationName())) {
    		
    		List<Field> uniqueFieldList = entity.getCombinedUniqueFields();
			// The swap happens only for exactly two fields in the order [stage, name]. After a
			// swap the list reads [name, stage], so this guard no longer matches that list, and
			// calling again leaves it as it is.
			if (uniqueFieldList.size() == 2 && "stage".equalsIgnoreCase(uniqueFieldList.get(0).getName()) && "name".equalsIgnoreCase(uniqueFieldList.get(1).getName())) {
				Field stageField = uniqueFieldList.get(0);
				Field nameField = uniqueFieldList.get(1);
				
				uniqueFieldList.set(0, nameField);
				uniqueFieldList.set(1, stageField);
						
			}
    	}
    	
    	// Hands over to the parent for every entity, whether or not a reorder took place.
    	return super.doCombinedUniqueCheck(diff, currentBean);
    }
    

}
