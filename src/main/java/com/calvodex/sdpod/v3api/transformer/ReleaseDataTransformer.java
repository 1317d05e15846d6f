/*
 * Removes or blanks release fields that the release's template does not include, after the
 * templating base transform has run. Template properties are loaded by the template id. Report
 * requests return before that point, and update operations return right after it. List responses
 * (listInfo present) keep each excluded key but set it to null or an empty array, and drop
 * "template" unless it was requested. Single-record responses delete the excluded keys. Both
 * helpers route UDF names into udf_fields and handle "roles.<id>" names by deleting matching
 * entries from the role-user array.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDataTransformer extends TemplatingEntityTransformer {

	public ReleaseDataTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject releaseBean, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();
		
		Entity templatingEntity = Entity.getByName("release");
		// The dynamic UDF field map lets the helpers tell whether an excluded name lives under
		// udf_fields or at the top level of the bean.
		Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
		Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));

		super.transformEntityJSON(releaseBean, listInfo, additionalInfo, navInfo);
		
		//Template
		if (apiRequest != null && apiRequest.requestPolicy.fromReport) {
			return;
		}
		HashMap templateProperties = null;
		if(releaseBean.optJSONObject("template") != null) {
			templateProperties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(releaseBean.optJSONObject("template").optLong("id"));
		}
		if (apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation)) {
			return;
		}
		if(listInfo != null) {
			// A null required-fields list leaves "template" in place; only an explicit list
			// lacking it removes the key.
			if (listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("template")) {
				releaseBean.remove("template");
			}
			if(templateProperties != null) {
				Set fieldList = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(releaseBean, templateProperties, apiRequest);
				if(!fieldList.isEmpty()) {
					setNullForUnavailableFields(releaseBean, fieldList, udfFields);
				}
			}
		}else {
			if(templateProperties != null) {
				Set fieldList = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(releaseBean, templateProperties, apiRequest);
				if(!fieldList.isEmpty()) {
					removeUnavailableFieldsFromBean(releaseBean, fieldList, udfFields);
				}	
			}
		}
	}

	/**
	 * Deletes each excluded field from the bean, except image_token, which is always kept. Role
	 * names are collected during the loop and applied in a single pass over the role-user array
	 * afterwards.
	 */
	private void removeUnavailableFieldsFromBean(EntityBeanObject releaseBean, Set fieldList, Map<String, Field> udfFields) throws Exception {
		ArrayList tempList = new ArrayList();
		Iterator itr = fieldList.iterator();
		while(itr.hasNext()){
			String field = (String)itr.next();
			if(field.equals("image_token")){
				continue;
			}
			if(udfFields.containsKey(field)) {
				releaseBean.optJSONObject("udf_fields").remove(field);
			}else if(field.startsWith("roles.")){
				tempList.add(field);
			}else {
				releaseBean.remove(field);
			}
		}
		if(!tempList.isEmpty()) {
			// An entry is removed when its role id matches a collected name, so "roles.3" drops
			// the entry whose role id is "3". The index is stepped back after a removal so the
			// element that shifted into slot i is still checked.
			JSONArray tempJSArray = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
			for (int i = 0; i < tempJSArray.length(); i++) {
				String roleID = tempJSArray.optJSONObject(i).optJSONObject("role").getString("id");
				if(tempList.contains("roles."+roleID)){
					tempJSArray.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Keeps each excluded key but empties it. A collection UDF becomes an empty array, and a
	 * single-valued UDF or top-level field becomes JSON null. Unlike the removal helper,
	 * image_token is not skipped here and is nulled like any other field. Role entries are deleted
	 * the same way in both helpers.
	 */
	private void setNullForUnavailableFields(EntityBeanObject releaseBean, Set fieldList, Map<String, Field> udfFields) throws Exception {
		ArrayList tempList = new ArrayList();
		Iterator itr = fieldList.iterator();
		while(itr.hasNext()){
			String field = (String)itr.next();
			if(udfFields.containsKey(field)) {
				if(udfFields.get(field).isCollection()) {
					releaseBean.optJSONObject("udf_fields").put(field, new JSONArray());
				}else {
					releaseBean.optJSONObject("udf_fields").put(field, JSONObject.NULL);
				}
			}else if(field.startsWith("roles.")){
				tempList.add(field);
			}else {
				releaseBean.put(field, JSONObject.NULL);
			}
		}
		if(!tempList.isEmpty()) {
			JSONArray tempJSArray = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
			for (int i = 0; i < tempJSArray.length(); i++) {
				String roleID = tempJSArray.optJSONObject(i).optJSONObject("role").getString("id");
				if(tempList.contains("roles."+roleID)){
					tempJSArray.remove(i);
					i--;
				}
			}
		}
	}
}
