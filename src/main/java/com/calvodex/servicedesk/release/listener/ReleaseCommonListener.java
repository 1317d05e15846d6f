/*
 * Hooks into release record events and their role-user mappings. Before an add, it fills in
 * template defaults: roles, a check of the default site and group, descriptive fields and
 * attachment sub-requests. Before the database write, it copies the users of the three prominent
 * roles into ReleaseDetails columns. After the write, it compares old and new role assignments to
 * build per-role maps of added and removed users. It then refreshes the role cache for those users
 * and sends the assigned and removed notifications.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonListener extends ReleaseBaseListener {	
		
		private static final Logger LOGGER = Logger.getLogger(ReleaseCommonListener.class.getName());
		
		public static ReleaseCommonListener releaseCommonListener = null;
		
		/**
		 * Creates the shared instance on the first call and returns that same instance on every
		 * later call.
		 */
		public static ReleaseCommonListener getInstance() {
			if(releaseCommonListener == null) {
				releaseCommonListener = new ReleaseCommonListener();
			}
			return releaseCommonListener;
		}
		
		@Override
		public void beforeDBEvent(EntityEvent event) throws Exception {
			EventType eventType = event.getType();
			String entityName = event.getEntity().getName();

			// Only adds are handled here; updates and deletes pass through unchanged.
			if(eventType.equals(EventType.ADD)){

				EntityBeanObject releaseBean = event.new_beanobj;
				APIRequest apiRequest = event.request;
				// The request must already carry the template properties under this transient key,
				// with the template defaults stored under DEFAULT_TEMPLATE_VALUES_FIELDS.
				HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
				JSONObject defaultJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
				//populating the default values if client uses the authtoken for API
               if (apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer") != null && !apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc")){
                    // No need to  fill - default values. 
                } else {
					// Roles must be filled before the site/group check, because that check may
					// drop the default roles again when the default site and group do not fit.
					fillDefaultValuesForRoles(releaseBean, defaultJSON);   // filling the default roles
					ValidateDefaultSGTandRemove(releaseBean , apiRequest.operation);
			    }
				//Filling the default values to the empty fields in template
				addDefaultDescriptiveFields(releaseBean, defaultJSON, event);
				// Descriptive and attachment defaults are applied on every add, whichever branch
				// ran above.
				addDefaultAttachmentFields(releaseBean, defaultJSON, event);
			}
		}
		
		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			
			//Algorithm
			//1.Get the assigned users for each role
			//2.Get the removed users for each role
			//3.Notify Assigned users
			//4.Notify Removed users
			
			EventType eventType = event.getType();
			// Both maps are keyed by role id and list user ids. modifiedUserIds collects every
			// user whose role membership changes, so their cached role data can be refreshed.
			HashMap<Long,ArrayList<Long>> assignedUsersToBeNotified = new HashMap<>();
			HashMap<Long,ArrayList<Long>> removedUsersToBeNotified = new HashMap<>();
			HashSet<Long> modifiedUserIds = new HashSet<>();
			
			String entityName = event.getEntity().getName();
			EntityBeanObject newBean = event.new_beanobj;
			EntityBeanObject oldBean = event.old_ro_beanobj;
			EntityBeanObject releaseBean;
			Long releaseId;
			// A single mapping row was added or removed under a release. The release comes from
			// the parent id in the URL, because the event bean is only the mapping.
			if(entityName.equals("release_to_release_role")){
				releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields((event.request.navigationInfo.getParentId()));
				releaseId = releaseBean.getId();
				
				// An add reads the user from the new bean, while a delete reads it from the old
				// read-only bean because no new bean holds it.
				if(eventType.equals(EventType.ADD)) {
					ArrayList<Long> userArray = new ArrayList<>();
					long userId = newBean.getEntityBeanObject("user").getId();
					userArray.add(userId);
					assignedUsersToBeNotified.put(newBean.getEntityBeanObject("role").getLong("id"), userArray);
					modifiedUserIds.add(userId);
				}else if(eventType.equals(EventType.DELETE)) {
					ArrayList<Long> userArray = new ArrayList<>();
					long userId = oldBean.getJSONObject("user").getLong("id");
					userArray.add(userId);
					removedUsersToBeNotified.put(oldBean.getJSONObject("role").getLong("id"), userArray);
					modifiedUserIds.add(userId);
				}				
			}else {
				releaseBean = event.new_beanobj;
				releaseId = releaseBean.getId();
				JSONArray roles = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
				// Runs on an add that carries roles, or on an update whose changed fields include
				// roles.
				if((eventType.equals(EventType.ADD) && roles != null && !roles.isEmpty()) || (eventType.equals(EventType.UPDATE) && event.differingValues != null && event.differingValues.containsKey("roles"))) {
					JSONObject userRoleJson;
					// First pass: every user in the old roles is marked as removed, per role. A
					// user id of 0 means the entry had no user and is skipped.
					if(event.differingValues != null) {
						JSONArray oldRoles = (JSONArray) event.differingValues.get("roles").getOldValue();
						
						for(int i=0;i < oldRoles.length();i++){
							
							userRoleJson = oldRoles.getJSONObject(i);
							Long roleID=userRoleJson.getJSONObject("role").optLong("id");
							long userId = userRoleJson.getJSONObject("user").optLong("id");
							if(userId != 0) {
								ArrayList<Long> removedUsers = removedUsersToBeNotified.get(roleID);
								if(removedUsers == null) {
									removedUsers = new ArrayList<>();
									removedUsersToBeNotified.put(roleID, removedUsers);
								}
								
								removedUsers.add(userId);
								modifiedUserIds.add(userId);
							}
						}
					}					
					
					// Second pass: a user kept in the same role cancels its removal; any other
					// user counts as assigned. Example: old {manager:5, engineer:7} and new
					// {manager:5, engineer:9} end with removed {engineer:[7]}, assigned
					// {engineer:[9]} and modified {7, 9}.
					for(int i=0;i < roles.length();i++){
						
						userRoleJson=roles.getJSONObject(i);
						Long roleID=userRoleJson.getJSONObject("role").optLong("id");	
						Long userId = userRoleJson.getJSONObject("user").optLong("id");	
						if(userId != 0) {
							ArrayList<Long> userList = removedUsersToBeNotified.get(roleID);
							if(userList != null && userList.contains(userId)) {
								// userId is a Long, so this removes the matching element and not
								// an index.
								userList.remove(userId);
								// The user stays in modifiedUserIds if it is still listed as
								// removed or assigned under some other role.
								if(removedUsersToBeNotified.values().stream().noneMatch(users -> users.contains(userId)) && assignedUsersToBeNotified.values().stream().noneMatch(users -> users.contains(userId))) {
									modifiedUserIds.remove(userId);
								}
								// An empty role entry is dropped so that no notification is built
								// for a role with no users.
								if(userList.isEmpty()) {
									removedUsersToBeNotified.remove(roleID);
								}
								
							}else {
								ArrayList<Long> addedUsers = assignedUsersToBeNotified.get(roleID);
								if(addedUsers == null) {
									addedUsers = new ArrayList<>();
									assignedUsersToBeNotified.put(roleID, addedUsers);
								}
								
								addedUsers.add(userId);
								modifiedUserIds.add(userId);
							}
						}
					}	
				}
			}
			
			
			// The cache is refreshed before the notifications go out, for the users gathered in
			// either branch.
			ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(modifiedUserIds);
			ReleaseUtil.getInstance().notifyUsingTemplate("Release_RoleAssigned", releaseBean, releaseId, "role", assignedUsersToBeNotified);
			ReleaseUtil.getInstance().notifyUsingTemplate("ReleaseRoleRemoved", releaseBean, releaseId, "role", removedUsersToBeNotified);
		
		}
	
		
		@Override
		public void beforeDBEvent(DataObject releaseDO, APIRequest apirequest) throws Exception {
			
			String entityName = apirequest.entity.getName();
			EntityOperation operation = apirequest.operation;
			if(entityName.equals("release")){
				populatePromientUserInRelDetailsTable(releaseDO, apirequest);
			}else if(!apirequest.isSubRequest() && entityName.equals("release_to_release_role")){
				if(EntityOperation.ADD.equals(operation)) {
					resetUserIdInMainTable(releaseDO, apirequest, true);
				}else if(EntityOperation.DELETE.equals(operation)){
					resetUserIdInMainTable(releaseDO, apirequest, false);
				}
			}
		}

		/**
		 * Sets all three prominent-role columns from the submitted roles. A prominent role missing
		 * from the array sets its column to null, and when a role appears more than once, the last
		 * entry wins.
		 */
		private void populatePromientUserInRelDetailsTable(DataObject releaseDO, APIRequest apirequest) throws Exception {
			EntityBeanObject newBean = apirequest.inputData.getCurrentBeanObject();
			// Without a roles key in the input, the stored columns are left as they are.
			if(!newBean.has("roles")) return ;
			
			// Generated values are filled first so that RELEASEID is available for a release still
			// being added.
			releaseDO = DataAccessUtil.getInstance().fillGeneratedValues(releaseDO);
			Long entityid = (Long)releaseDO.getFirstValue("ReleaseDetails", "RELEASEID");
			Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityid, 0);
			Row releaseDetailsRow = releaseDO.getRow("ReleaseDetails");
			
			Long requesterId = null;
			Long engineerId = null;
			Long managerId = null;
			
			JSONArray roleArray = ReleaseUtil.getInstance().getRolesUserArray(newBean);
			HashMap<Long,HashMap<String,String>> prominentReleaseRoles = (HashMap<Long,HashMap<String,String>>) ReleaseAdminUtil.getInstance().getProminentReleaseRoles();
			
			for(int i=0;i < roleArray.length();i++){
				JSONObject userRoleJson = roleArray.getJSONObject(i);
				JSONObject roleJSON = userRoleJson.getJSONObject("role");
				Long roleID=roleJSON.getLong("id");
				
				if(prominentReleaseRoles.containsKey(roleID)) {
					String roleName = prominentReleaseRoles.get(roleID).get("internal_name");
					// The user id is null when the entry has no user or the user has no id, which
					// clears the column.
					Long userId = userRoleJson.has("user") && userRoleJson.optJSONObject("user").has("id") ? userRoleJson.optJSONObject("user").optLong("id") : null;	
					
					switch (roleName) {
						case "release_manager":
							managerId = userId;
							break;
						case "release_requester":
							requesterId = userId;
							break;
						case "release_engineer":
							engineerId = userId;
							break;
					}
				}
			}
			
			releaseDetailsRow.set("RELEASEMANAGERID", managerId);
			releaseDetailsRow.set("INITIATORID", requesterId);
			releaseDetailsRow.set("TECHNICIANID", engineerId);
			releaseDO.updateRow(releaseDetailsRow);
		}

		/**
		 * Sets the prominent-role column in the parent release's ReleaseDetails row to the
		 * mapping's user on add, or clears it on delete. Roles other than engineer, manager and
		 * requester are ignored.
		 */
		private void resetUserIdInMainTable(DataObject releaseRoleMappingDO,
				APIRequest apiRequest,boolean isAddOperation) throws Exception {
			Row releaseRoleRow = releaseRoleMappingDO.getRow("ReleaseRoleUserMapping");
			Long roleID=(Long)releaseRoleRow.get("ROLEID");
			String roleName = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleID, "id").optString("internal_name");
			
			if(Arrays.asList(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()).contains(roleName)) {
				// The parent entity field named after the role gives the ReleaseDetails column to
				// write.
				String relMainColumn = apiRequest.navigationInfo.getParentEntity().getFieldByName(roleName).getColumnName();
				Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), apiRequest.navigationInfo.getParentId(), 0);
				DataObject releaseDetailsDO = DataAccessUtil.getInstance().get("ReleaseDetails", crit);
				// Merging the fetched row into the mapping's data object lets the update be saved
				// together with the mapping change.
				releaseRoleMappingDO.merge(releaseDetailsDO);
				Row releaseDetailsRow = releaseDetailsDO.getRow("ReleaseDetails");
				
				if(isAddOperation)
					releaseDetailsRow.set(relMainColumn, releaseRoleRow.get("USERID"));
				else
					releaseDetailsRow.set(relMainColumn, null);
				
				releaseRoleMappingDO.updateRow(releaseDetailsRow);
			}
			
		}
		
		/**
		 * Checks the defaulted site and group against each other. Whatever the user did not supply
		 * is dropped when it does not fit, or when it would clash with roles the user did give.
		 */
		private void ValidateDefaultSGTandRemove(EntityBeanObject releaseBean, EntityOperation operationName) throws Exception {
			List<String> userGivenFields = releaseBean.getTrackedJSONKeys();
			// getTrackedJSONKeys holds the keys the user sent, as opposed to the defaults filled
			// in later.
			if((userGivenFields.contains("site")) && (userGivenFields.contains("group"))){ // skipping the validation, if user has given the sg for the template
				if(!(userGivenFields.contains("roles"))){
					ReleaseUtil.getInstance().filterRoleTechsBySite(releaseBean);
				}
				return;
			}
			// validateSG throws when the site and group in the bean do not match. Its exception is
			// the signal that the defaults do not fit.
			try{
				QueueUtil.getInstance().validateSG(null, releaseBean, operationName);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "SGT compatiblity failed after default value gets filled.");
				// Only default values are removed; values the user sent are kept.
				if(!userGivenFields.contains("group")){
					releaseBean.remove("group");		// removing the default group, if sgt is not compatible
				} 
				if(!userGivenFields.contains("site")){
					releaseBean.remove("site");
				}
				if(!userGivenFields.contains("roles")){ // removing the default roles, if sgt is not compatible with the default site, if site is not mentioned by user.
					releaseBean.remove("roles");
				}
				return;
			}
			
			// Site and Group was given but no roles.
			if((userGivenFields.contains("site")) && (userGivenFields.contains("group")) && !(userGivenFields.contains("roles"))){
				ReleaseUtil.getInstance().filterRoleTechsBySite(releaseBean);
			}
			// roles was given but no sg: dropping the default site and group.
			else if(userGivenFields.contains("roles") && (!(userGivenFields.contains("site")) || !(userGivenFields.contains("group")))){
				// The user's roles are kept, and the default site or group that was not given is
				// removed.
				if(!userGivenFields.contains("group")){
					releaseBean.remove("group");
				} 
				if(!userGivenFields.contains("site")){
					releaseBean.remove("site");
				}
			}
		}
		
		
		/**
		 * Adds each default role that the user did not already set, as long as its default user
		 * passes the role's user-type check. Example: the user gives manager and the defaults hold
		 * manager and engineer, so only engineer is appended.
		 */
		private void fillDefaultValuesForRoles(EntityBeanObject releaseBean, JSONObject defaultJson) throws Exception {
			//If roles is passed and added empty no need to fill the defult roles 
			JSONArray userGivenRolesArray = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
			// A roles key holding an empty array means the user cleared the roles on purpose, so
			// no defaults are added.
			if(releaseBean.has("roles") && userGivenRolesArray.length() == 0){
				return;
			}
			
			JSONArray defaultRoleArray = defaultJson.optJSONArray("roles") != null ? defaultJson.optJSONArray("roles") : (new JSONArray());
			Boolean isDefaultRoleAdded =  false;		
			Set userGivenRoles = new HashSet();
			// Keeps role details fetched in this call so that the same role id is looked up in the
			// cache only once.
			HashMap<Long, JSONObject> detailedRoles = new HashMap<Long, JSONObject>(); // to store the role details fetched from the cache.
			
			for(int i=0; i<userGivenRolesArray.length(); i++){
				JSONObject roleuserJSON = userGivenRolesArray.optJSONObject(i);
				Long roleID = roleuserJSON.optJSONObject("role").optLong("id");
				userGivenRoles.add(roleID);
			}
			
			for(int k=0; k<defaultRoleArray.length(); k++){
				JSONObject defaultroleObj = defaultRoleArray.getJSONObject(k);
				JSONObject roleObj = defaultroleObj.getJSONObject("role");
				Long roleID = roleObj.getLong("id");
				
				// Roles the user set take priority over the template default for the same role.
				if(!userGivenRoles.contains(roleID)) {
					JSONObject userObj = defaultroleObj.optJSONObject("user");
					JSONObject roleBehavior = new JSONObject();
					//Validating the user before adding
					if(!detailedRoles.containsKey(roleID)){
						// The cached role data supplies user_type and name for the validation
						// below.
						roleBehavior = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleID, "id");
						detailedRoles.put(roleID, roleBehavior);
					}else{
						roleBehavior = detailedRoles.get(roleID);
					}
					String userType = roleBehavior.getString("user_type");
					// A default user that fails validation is logged and skipped, and the other
					// default roles are still tried.
					try {
						ReleaseUtil.getInstance().validateUserForUserType(userType, userObj, roleBehavior.getString("name"), releaseBean);
						isDefaultRoleAdded = true;
						JSONObject value = new JSONObject().put("role",roleObj).put("user", userObj);
						userGivenRolesArray.put(value);
					}catch(SDPAPIException ex) {
						LOGGER.log(Level.SEVERE, "User type validation failed for role entity");
						ex.printStackTrace();
					}
				}
		    }
			// The bean is changed only when at least one default role was accepted.
			if (isDefaultRoleAdded){
				JSONObject tempJSON = new JSONObject();
				tempJSON.put("roles", userGivenRolesArray);
				releaseBean.merge(tempJSON);
			}
		}

		/**
		 * Builds an object keyed by each default plan's internal_name, with a later plan replacing
		 * an earlier one of the same name, and merges it into the release bean.
		 */
		private void addDefaultDescriptiveFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
			JSONArray descPlans = defaultJson.has("descriptive_fields") ? defaultJson.optJSONArray("descriptive_fields") : (new JSONArray());
			JSONObject defaultPlansJson = new JSONObject();
			for (int i = 0; i < descPlans.length(); i ++){
				JSONObject descPlan = descPlans.getJSONObject(i);
				String planName = descPlan.getString("internal_name");
				defaultPlansJson.put(planName, descPlan);
			}
			releaseBean.merge(defaultPlansJson);
		}

		/**
		 * Each default attachment becomes a separate ADD sub-request for the attachment_fields
		 * field of the release request, instead of a value merged into the bean.
		 */
		private void addDefaultAttachmentFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
			JSONArray docPlans = defaultJson.has("attachment_fields") ? defaultJson.optJSONArray("attachment_fields") : (new JSONArray());
			for (int i = 0; i < docPlans.length(); i ++){
				JSONObject docPlan = docPlans.getJSONObject(i);
				// A null id is passed because this is a new attachment-field record.
				InputData inputData = new InputData(docPlan, Entity.getByName("release_attachment_field"), (Long)null, true);

				// addSubRequest returns the sub-request, and its operation is set to ADD here.
				event.request
				.addSubRequest(EntityFields.getFieldByName(event.getEntity(), "attachment_fields"), inputData, true)
				.operation=EntityOperation.ADD;
			}
		}
}
