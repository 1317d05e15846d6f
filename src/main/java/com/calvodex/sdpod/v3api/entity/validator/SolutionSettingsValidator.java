/*
 * Checks solution setting updates before the parent validator runs, and lets other operations
 * through unchecked. ReviewDateReached accepts only three action values. The HelpfulnessRating,
 * SolutionComments and RequesterFeatures categories accept only "true" or "false". Turning on a
 * sub-setting other than isEnabled in the first two categories also requires the category to be
 * enabled, which validateInput checks against the stored value or the same request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionSettingsValidator extends DefaultEntityValidator {
	
	public SolutionSettingsValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		boolean isValidData = true;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(EntityOperation.UPDATE == apiRequest.operation) {
			String paramName = newBean.getString("parameter");
			String paramValue = newBean.getString("paramvalue");
			String category = newBean.getString("category");
			if("ReviewDateReached".equalsIgnoreCase(paramName)) {
				// These values are compared case-sensitively, while the boolean values below
				// ignore case.
				isValidData = "markExpired".equals(paramValue) || "moveUnapproved".equals(paramValue) || "leaveSolution".equals(paramValue);
			}
			if("HelpfulnessRating".equalsIgnoreCase(category) || "SolutionComments".equalsIgnoreCase(category) || "RequesterFeatures".equalsIgnoreCase(category)) {
				// For these categories this assignment overwrites the result above, so the
				// category rule decides when both apply.
				isValidData = "true".equalsIgnoreCase(paramValue) || "false".equalsIgnoreCase(paramValue);
				// Only the exact lowercase "true" triggers the enabled check; other casings pass
				// the format test without it. RequesterFeatures and the isEnabled parameter itself
				// are exempt.
				if(paramValue.equals("true") && !"isEnabled".equalsIgnoreCase(paramName) && !"RequesterFeatures".equalsIgnoreCase(category)) {
					validateInput(apiRequest,category,paramName);
				}
			}
			if (!isValidData) {
				throw new SDPAPIException("Invalid value provided for Solution Setting", 4001, paramName);
			}
		}
		
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * The stored isEnabled row gives the category's state. An isEnabled entry for the same
	 * category in the same solution_setting payload overrides it, so enabling the category and a
	 * sub-setting together passes. A disabled result throws 4001.
	 */
	public void validateInput(APIRequest apiRequest, String category, String paramName) throws Exception{
		// The raw solution_setting array from the request body is scanned, not only the bean being
		// validated.
		JSONArray inputArray = apiRequest.inputData.getInputJSON().optJSONArray("solution_setting");
		boolean isEnabled  = false;
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("SolutionGlobalConfig"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "PARAMVALUE"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "GLOBALCONFIGID"));
		Criteria c = new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"),"isEnabled",0);
		c = c.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"),category,0));
		sqImpl.setCriteria(c);
		DataObject dobj = ResourcesUtil.getInstance().get(sqImpl);
		// When no stored isEnabled row exists for the category, isEnabled stays false unless the
		// payload supplies one.
		if(!dobj.isEmpty()) {
			Row row = dobj.getRow("SolutionGlobalConfig");
			 isEnabled = Boolean.parseBoolean(row.getString("PARAMVALUE"));
		}
		// The first matching isEnabled entry decides. For example, with false stored and the
		// payload holding
		// {"parameter":"isEnabled","category":"SolutionComments","paramvalue":"true"}, isEnabled
		// becomes true and the check passes.
		for(int i = 0 ; i < inputArray.length(); i++) {
			JSONObject request = inputArray.optJSONObject(i);
			if("isEnabled".equalsIgnoreCase(request.getString("parameter")) && category.equalsIgnoreCase(request.getString("category"))){
				isEnabled = Boolean.parseBoolean(request.getString("paramvalue"));
				break;
			}
		}
		// The category name is added to the message, and paramName is passed as the exception's
		// field.
		if(!isEnabled) {
			throw new SDPAPIException("Invalid value provided for Solution Setting " + category, 4001, paramName);
		}	
	}

}
