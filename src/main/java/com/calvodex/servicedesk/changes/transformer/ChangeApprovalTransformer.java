/*
 * Tags approval level JSON with associated_entity set to change, through one shared instance of an
 * MLAModuleTransformer subclass that getInstance creates lazily.
 */
package com.calvodex.servicedesk.changes.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;

import java.util.List;
import java.util.Map;

public class ChangeApprovalTransformer extends MLAModuleTransformer{

private static ChangeApprovalTransformer changeApprovalTransformer=null;
	
	private ChangeApprovalTransformer() {
		
	}
		
	public static ChangeApprovalTransformer getInstance() {

		if (changeApprovalTransformer == null) {
			changeApprovalTransformer = new ChangeApprovalTransformer();
		}
		return changeApprovalTransformer;
	}
	
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception{
		// JSON for any other entity name passes through unchanged.
		if(entityName.equals("approval_level") || entityName.equals("change_approval_level")){
			List<String> fieldsRequired = null;
			if(listInfo != null){
				fieldsRequired = listInfo.getRequiredFields();
			}
			
			// A missing listInfo or a null required-field list counts as asking for every field,
			// so the key is added. Otherwise it is added only when associated_entity is among the
			// required fields; for example, a list of just id leaves the JSON unchanged.
			if(fieldsRequired == null || fieldsRequired.contains("associated_entity")){
				entityJSON.put("associated_entity","change");
			}
		}
	}

}
