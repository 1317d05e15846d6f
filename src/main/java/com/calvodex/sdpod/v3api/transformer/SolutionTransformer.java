/*
 * Post-processes solution JSON. Fields are trimmed for users who are not technicians. Plain GETs
 * get a short_description. Review and expiry dates get day counts from SolutionUtil. Missing like,
 * dislike and comment counters default to "0".
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SolutionTransformer extends DefaultEntityTransformer {
	public SolutionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest=APIContext.getAPIRequest();
		// The description is read before the requester filtering runs, so short_description is
		// built from the value the base transformation produced.
		String description = entityJson.optString("description");
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
		{
			// modifyResponseForRequester returns the object it was given, so the steps below keep
			// working on the same bean.
			entityJson= modifyResponseForRequester(entityJson,EntityFields.getFields(apiRequest.entity));
		}
		// Only a plain GET without a convenience operation gets short_description. It is
		// HTML-stripped, trimmed to 245, and has &nbsp; turned into spaces.
		if ((apiRequest.operation == EntityOperation.GET)
				&& (apiRequest.convenienceOperationName == null)) {
			String shortDesc = StringUtil.getInstance().getUnHTMLTrimmedString(description,245);
			shortDesc = shortDesc.replaceAll("&nbsp;", " ");
			entityJson.put("short_description", shortDesc);
		}

		// Both dates must be present. Each nested object's "value" is passed to SolutionUtil, and
		// the resulting int is written back into that object as review_days or expiry_days.
		if ((entityJson.has("review_date"))
				&& (entityJson.has("expiry_date"))) {
			JSONObject reviewObj = entityJson.getJSONObject("review_date");//No I18N
			JSONObject expiryObj = entityJson.getJSONObject("expiry_date");//No I18N
			Long reviewDateLong = reviewObj.getLong("value"); //No I18N
			Long expiryDateLong = expiryObj.getLong("value"); //No I18N
			int showReviewDays = SolutionUtil.getInstance()
					.showSolutionReviewHeader(reviewDateLong);
			int showExpiryDays = SolutionUtil.getInstance()
					.showSolutionExpiryHeader(expiryDateLong);
			reviewObj.put("review_days",showReviewDays);//No I18N
			expiryObj.put("expiry_days",showExpiryDays);//No I18N
			entityJson.put("review_date", reviewObj); //No I18N
			entityJson.put("expiry_date", expiryObj); //No I18N

		}
		// isNull is true both for an absent key and for a JSON null. The defaults are the string
		// "0", not a number.
		if (entityJson.isNull("likes")) {
			entityJson.put("likes", "0");
		}
		if (entityJson.isNull("dislikes")) {
			entityJson.put("dislikes", "0");
		}
		if (entityJson.isNull("total_comment_count")) {
			entityJson.put("total_comment_count", "0");//No I18N
		}
		if (entityJson.isNull("public_comment_count")) {
			entityJson.put("public_comment_count", "0");//No I18N
		}

	}
	/**
	 * Removes from the JSON every field of the given list whose name is not in
	 * SolutionUtil.getRequesterFields. The same bean is returned.
	 */
	public EntityBeanObject modifyResponseForRequester(EntityBeanObject entityJson, List<Field> fields){
		
		ArrayList reqFields=SolutionUtil.getRequesterFields();
		
		for(Iterator<Field> fieldsItr = fields.iterator();fieldsItr.hasNext();)
		{
			Field field=fieldsItr.next();
			if(!reqFields.contains(field.getName())){
				entityJson.remove(field);
			}
		}
		return entityJson;
	}
}
