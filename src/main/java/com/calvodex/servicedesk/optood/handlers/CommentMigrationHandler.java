/*
 * Migrates the comments of a parent record. getData fetches a comment by this handler's primary
 * key under the parent's entity name and id. getTransformedEntityData moves the comment from the
 * "comment" key to a key named after this handler's entity. It also drops replies and renames
 * fields through the attribute map.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentMigrationHandler extends DefaultEntityMigrationHandler {

	@Override
	public String getEntityJsonName() throws Exception {
		// Returning entityName keeps the JSON name equal to the key that getTransformedEntityData
		// writes.
		return entityName;
	}

	@Override
	public String getPluralName() throws Exception {

		return "comments";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("comment", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getEntityId(), null, null, entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		
		// The comment is moved off the "comment" key first, so the later renaming of the inner
		// "content" field to "comment" cannot clash with the outer key.
		entityData.put(entityName, (JSONObject)entityData.get("comment"));
		entityData.remove("comment");
		
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if(entityJSON.has("replies")){//replies are not migrated
			entityJSON.remove("replies");
		}
		//rename keys
		Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
		if(optoodAttributeMap != null) {
			for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				// Only keys present in the source are renamed, and each old key is removed after
				// its value is copied.
				if(entityJSON.has(attributeName)) {
					entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
					entityJSON.remove(attributeName);
				}
			}
		}
		return entityData;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception{
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("content", "comment"); // NO I18N
		renamedAttributes.put("parent", "parent_comment"); // NO I18N

		return renamedAttributes;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames(){
		ArrayList<String> htmlFieldNames=new ArrayList<String>();
		// Lists the field under its renamed key, since "content" has become "comment" by this
		// point.
		htmlFieldNames.add("comment"); // NO I18N
		return htmlFieldNames;
	}


}
