/*
 * Admin handler for subcategories that adds category to the allowed-values fields and can attach a
 * subcategory's parent category when one record is loaded. getPartialData fetches the parent
 * record and rejects a missing id under an MSP license. It then reads the current request from
 * APIContext. For a workflow or lifecycle transform, or an allowed_values call navigated from
 * request, change, release or request_maintenance, it fetches the category through CSIUtil and
 * stores it under "category".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.json.JSONObject;

public class SubCategoryHandler extends AdminEntityHandler {

	public SubCategoryHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		// The list is copied into an ArrayList because the list from Arrays.asList is fixed-size
		// and add would throw.
		ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("category");

		return fieldsList.toArray(new String[0]);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception{
		EntityBeanObject obj=super.getPartialData(id);
		if(ServiceDeskUtil.isMSPLicense() && obj==null){
        	LOGGER.log(Level.INFO, "The id is not present in DB and so throwing invalid input.");
        	// Error code 4001 is the invalid-input response logged above.
        	throw new SDPAPIException(4001);
 
        }
		
		if(APIContext.getAPIRequest()!=null) {
			boolean isFromWorkFlow = false;
			APIRequest currentreq = APIContext.getAPIRequest();
			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(currentreq);
			LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil.getLifeCycleTransientObject(currentreq);
			// A workflow transient object takes precedence; the lifecycle object is checked only
			// when there is none, and with neither the flag is false.
			isFromWorkFlow =(wfRuleTransientObject != null) ? wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue() : (lifeCycleTransientObject != null) ? lifeCycleTransientObject.getInvokedFromLifeCycleForTransformValue() : false;
			ArrayList<Entity> modules = new ArrayList<Entity>();
			modules.add(Entity.getByName("request"));
			modules.add(Entity.getByName("change"));
			modules.add(Entity.getByName("release"));
			modules.add(Entity.getByName("request_maintenance"));
			// Since && binds tighter than ||, the workflow flag alone is enough; otherwise the
			// operation name, the navigation info and the parent module must all match.
			if(isFromWorkFlow || ("allowed_values").equals(currentreq.convenienceOperationName) && currentreq.navigationInfo != null && modules.contains(currentreq.navigationInfo.getParentEntity())){
				Long subCatId=obj.getId();
				JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
				// This replaces any category value the parent already put on the bean.
				obj.put("category", categoryJSON);
			}
		}
		return obj;
	}

}
