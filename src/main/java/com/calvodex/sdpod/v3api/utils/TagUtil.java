/*
 * Resolves the "tags" field of an incoming entity bean against the tags already stored on the old
 * bean, then writes the resolved list back into the new bean. Callers share one lazily created
 * instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagUtil {
	private static TagUtil instance;

	public static TagUtil getInstance(){

		if(instance !=null){
			return instance;
		} else {
			instance = new TagUtil();
			return instance;
		}
	}
	
	public void validateInputTags( Entity entity, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception
	{
	
		Field field = EntityFields.getFieldByName(entity, "tags");
		JSONArray inputTags = newBean.optJSONArray( field);
		
		// Absent or empty input leaves the new bean unchanged.
		if((inputTags == null) || (inputTags.length() < 1)) {
			return;
		}
		
		JSONArray associatedTags = oldBean.getJSONArray("tags");
		ArrayList<Long> currentValuesInDB = new ArrayList<Long>();
		JSONArray tags = new JSONArray();
		 
		// Collects the ids of tags already associated, which the allowed-value check receives with
		// each input tag.
		int len = associatedTags.length();
		for (int i = 0; i < len ; i++)
		{
			currentValuesInDB.add( associatedTags.getJSONObject(i).getLong("id"));
		}
		
		 len = inputTags.length();
		 for (int i = 0; i < len; i++)
		 {
			 JSONObject inputTag = inputTags.getJSONObject(i);
			 try
			 {
				 // Each tag is checked on its own, so a failure affects only that tag.
				 JSONArray tagArr = new JSONArray().put(inputTag);
				 
				 // A tag without an id gets its module id resolved from the module name; a missing
				 // module throws and is handled below.
				 if( ! inputTag.has("id"))
				 {
					 JSONObject module = inputTag.getJSONObject("module");
					 module.put( "id", CustomModuleUtil.getEntityID(module.getString("name")));
				 }
				 
				 JSONArray ids = APIFrameworkUtil.checkAllowedValuesAndGetIDs( entity, field, newBean.getId(), tagArr, currentValuesInDB);
				 tags.putAll( ids);	
			 }
			 catch(Exception e)
			 {
				 // A failing tag that has an id aborts the whole validation, while one without an
				 // id is kept exactly as given.
				 if( inputTag.has("id"))
					 throw e;
				
				 tags.put(inputTag);
			 }
		 }
		 
		 // Replaces the field with the resolved tags in input order.
		 newBean.put( field, tags);
	}

}
