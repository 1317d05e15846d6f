/*
 * Validates adds and updates of changes and of change sub-entities such as roles and downtimes
 * against the change template and the per-stage validators. After base validation passes, the
 * template comes from the bean for a change or from the parent change for sub-entities. Touched
 * fields must be listed in the template or belong to a field group the template includes, and
 * user-given stages are checked in turn until one fails. Field validation runs every stage
 * validator's field checks and normalises empty udf_pick values before delegating to the base
 * class.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator {

	private final HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();

	private static final Logger LOGGER = Logger.getLogger(ChangeValidator.class.getName());
	/**
	 * Set once when the class initialises; a failure is only logged and leaves the field null.
	 */
	private static AccessTheChange cmAcc;

	static {
		try {
			cmAcc = AccessTheChange.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
		}
	}

	public ChangeValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Requests flagged to skip basic validation pass without any check.
		if(apiRequest.requestPolicy.skipBasicValidation){
			return true;
		}
		// Base entity validation
		Boolean isValidated = super.validate(diff, currentBean, apiRequest);
		if(!isValidated)
		{
			return isValidated;
		}
		// Template and stage checks run on adds and on updates that change at least one field;
		// other operations return the base result.
		if(apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0)){
			ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
			Long templateId = null;
			String entityName = apiRequest.entity.getName();
			// For non-change entities the parent change must carry a template object, since
			// getLong is called on it.
			if(!entityName.equals("change")) {
				if(apiRequest.isSubRequest()){ // Sub-requests skip template validation
					return true;
				}
				JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest,null,Boolean.TRUE);
				templateId = changeJson.optJSONObject("template").getLong("id");
			}
			else {
				// The template object must be present; optLong yields 0 when it has no id.
				templateId = currentBean.optJSONObject("template").optLong("id");			
			}
			HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			validateFields(diff, currentBean, apiRequest, templateProperties);
			ArrayList<String> stageList = (ArrayList<String>) apiRequest.getTransientValue("USER_GIVEN_STAGES");
			// Validate every stage the user supplied
			if(stageList!=null) {
			    Iterator stageListItr = stageList.iterator();
			    while(stageListItr.hasNext()) {
				    String stageName = (String) stageListItr.next();
				    // Stages without a dedicated validator fall back to the common validator.
				    CMBaseValidator stageInstance = stageValidatorMap.getOrDefault(stageName, CMCommonValidator.getInstance());
			    	isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
				    // Stop at the first stage that fails validation
				    if(!isValidated) break;
			    }
			}
		}	

		return isValidated;
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// The map is read again from the utility here and hides the instance field of the same
		// name.
		HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
		Set diffSet = null;

		if(diff != null) {

			// Every registered stage validator runs its field checks on the diff, whichever stages
			// the user supplied.
			Iterator validatorItr = stageValidatorMap.keySet().iterator();
			while(validatorItr.hasNext()) 
			{
				String stageName = (String)validatorItr.next();
				CMBaseValidator validatorInstance = stageValidatorMap.get(stageName);
				validatorInstance.doFieldsValidation(diff, apiRequest, currentBean);
			}
			// Names are collected into a separate set before entries are removed from the map. A
			// diff with udf_pick_1 set to "" and udf_pick_2 set to "x" keeps only udf_pick_2, so
			// clearing a pick value does not count as a change.
			diffSet = diff.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());

			if(!diffSet.isEmpty()){
				validateAndRemoveUDfPickFromDiff(diff, diffSet);
			}
		}
		JSONObject udfFieldsObj = null;
		if(currentBean != null && !currentBean.isNull("udf_fields")){
			udfFieldsObj = currentBean.getJSONObject("udf_fields"); 
		}

		// In the bean itself, empty-string udf_pick values become JSONObject.NULL before base
		// validation.
		if(udfFieldsObj != null){
			diffSet = udfFieldsObj.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());

			if(!diffSet.isEmpty()){
				modifyUDfPickFromCurrentBean(udfFieldsObj, diffSet);
			}
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

	/**
	 * The parameter is the udf_fields object, not a diff; only exact empty strings are replaced.
	 */
	private void modifyUDfPickFromCurrentBean(JSONObject diff, Set diffSet) throws Exception{
		for (Object field : diffSet) {
			String pickField = (String) field;
			if(diff.get(pickField).equals("")){
				diff.put(pickField, JSONObject.NULL);
			}
		}                
	}

	private void validateAndRemoveUDfPickFromDiff(Map<String, FieldDiff> diff, Set diffSet) throws Exception{
		for (Object field : diffSet) {
			if(diff.get(field).getNewValue().equals("")){
				diff.remove(field);
			}
		}                
	}

	@Override
	public void fillUdfDefaultValues(EntityBeanObject bean) {
		// Changes get no udf default values
	}

	/**
	 * Template properties must hold FIELDS and ROLES sets. User fields are the changed keys for a
	 * change update and all bean keys for a change add. Roles and downtimes contribute a single
	 * name, so they pass only if the template lists roles or downtimes, or their group.
	 */
	private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws SDPAPIException {
		Set fieldsList = (Set) templateProperties.get("FIELDS");
		Set rolesList = (Set) templateProperties.get("ROLES");
		String entityName = apiRequest.entity.getName();
		Set userFields = new HashSet();
		
		if(entityName.equals("change")) {		
			if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
				userFields.addAll(diff.keySet());
			} else {
				userFields.addAll(currentBean.keySet());
			}
			userFields.remove("images");
		} else if(entityName.equals("change_to_change_role")) {
			userFields.add("roles");
		} else if(entityName.equals("downtime")) {
			userFields.add("downtimes");
		} 
		// udf_fields is replaced by its individual keys so each custom field is checked against
		// the template on its own.
		if(userFields.contains("udf_fields")){
			JSONObject udfValue = currentBean.optJSONObject("udf_fields");
			userFields.remove("udf_fields");
			if(udfValue != null) {
				userFields.addAll(udfValue.keySet());
			}
		}
		// For example, with template fields {title, status} and user fields {title, impact},
		// impact is left over. It is dropped only if its group is listed in the template;
		// otherwise a 4011 error names it.
		if (fieldsList.containsAll(userFields) == false) {
			userFields.removeAll(fieldsList);
			/**
			 * Fields whose group is part of the template are accepted.
			 */
			Iterator remanin = userFields.iterator();
			
			// Group lookups always use the change entity's fields, even when a sub-entity is
			// validated.
			Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
			
			while(remanin.hasNext()) {
				String s = (String) remanin.next();
				Field ss_ = EntityFields.getFieldByName(Entity.getByName("change"), s);
				if(ss_!=null) {
					String groupName = ss_.getGroup();
					ArrayList grList = groupFields.get(groupName);
					if(grList !=null && grList.contains(ss_) && fieldsList.contains(groupName)) {
						remanin.remove();
					}
				}
			}
			// Account field is not checked against the template under an MSP license
		    if (ServiceDeskUtil.isMSPLicense()) {
		    	userFields.remove("account");
		    }
			if(userFields.size() > 0) {
				throw new SDPAPIException(4011, "Fields not in template"+userFields);
			}

		}

	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean, newBean, apiRequest);
		// When copying a change, assets are kept out of the reference resolution
		Object assets = null;
		// COPY_CHANGE marks a copy; assets are taken out before base resolution and put back
		// afterwards, so the base step never sees them, while the common validator's
		// pre-processing always runs first.
		if(apiRequest.getTransientValue("COPY_CHANGE")!=null) {
			assets = newBean.remove("assets");
		}
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		if(assets!=null) {
			newBean.put("assets", assets);
		}
	}
}
