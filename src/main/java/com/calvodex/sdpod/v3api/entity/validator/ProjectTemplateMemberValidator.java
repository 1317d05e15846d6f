/*
 * Checks template member records and fills in their role. preProcess rejects an update that sets
 * role to null. When the diff is null and the user didn't give a role, it assigns the user's
 * default project role and fails with 4012 when the user has none, with no fallback role. validate
 * rejects a duplicate template and user pair on ADD before running the base validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class ProjectTemplateMemberValidator extends DefaultEntityValidator {
	
	 public ProjectTemplateMemberValidator(Entity entity){
	      super(entity);
	     }
	 
	 @Override
		public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
			String role = "role";
			if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
				// On UPDATE the diff is dereferenced directly, so it must be non-null here.
				if (!diff.isEmpty()) {
					// A role entry in the diff whose new value is null means the request clears
					// the role, which is rejected with 4001.
					if (diff.get(role) != null && diff.get(role).getNewValue() == null) {
						throw new SDPAPIException(4001, role);
					}
				}
			}
			if (diff == null) {
				// The default role is assigned only when "role" was not part of the user's input.
				if (!currentBean.isUserGivenField(role)) {
					assignDefaultRole(currentBean.getJSONObject("user").getLong("id"), currentBean);
				}
			}
		}

		private void assignDefaultRole(Long userId, EntityBeanObject inputJson) throws Exception {
			Entity roleEntity = Entity.getByName("project_role");
			JSONObject roleObj = EntityBeanObject.getNewBeanObject(roleEntity);
			// There is no fallback here: a user without a default project role makes the add fail.
			Long projectRoleId = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
			if (projectRoleId == null) {
				throw new SDPAPIException(4012, "role");
			}
			roleObj.put("id", projectRoleId);
			inputJson.put("role", roleObj);
		}

	    @Override
		public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
				throws Exception {
			if (apiRequest.operation == EntityOperation.ADD) {
				checkUnique(currentBean);
			}
			// The duplicate check comes first, so a duplicate fails before any base rule. The base
			// result is what gets returned.
			return super.validate(diff, currentBean, apiRequest);
		}

		protected void checkUnique(EntityBeanObject currentBean) throws Exception {
			// Any existing ProjectTemplateMembers row with the same template id and user id fails
			// with 4008. Both values are read through casts to EntityBeanObject.
			Criteria criteria = new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTTEMPLATEID"),
					((EntityBeanObject) currentBean.get("project_template")).get("id"), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"),
					((EntityBeanObject) currentBean.get("user")).get("id"), 0));
			if (!DataAccessUtil.getInstance().get("ProjectTemplateMembers", criteria).isEmpty()) {
				throw new SDPAPIException(4008,
						Arrays.asList("MEMBERID", "PROJECTTEMPLATEID"));
			}
		}
	
}
