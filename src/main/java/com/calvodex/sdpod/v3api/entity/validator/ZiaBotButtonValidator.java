/*
 * Runs the default preprocessing for a bot button, then applies one of two rules. A default button
 * with no next node may not change bot_command_id or carry usertype. Otherwise any usertype is
 * copied into the "scope" key under "other" in the button's properties JSON string.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class ZiaBotButtonValidator extends DefaultEntityValidator 
{
	public ZiaBotButtonValidator(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void preProcess(Map<String,FieldDiff> diff,EntityBeanObject currentBean) throws Exception
	{
		super.preProcess(diff, currentBean);
		// Either violation raises error 4009 naming the field. bot_command_id is checked only when
		// it changed, but usertype is rejected whenever it is present.
		if(currentBean.optBoolean("is_default") && currentBean.opt("next_node").equals(JSONObject.NULL))
		{
			if(diff.containsKey("bot_command_id"))
			{
				throw new SDPAPIException(4009, "bot_command_id");
			}
			if(currentBean.has("usertype"))
			{
				throw new SDPAPIException(4009, "usertype");
			}
		}
		else if(currentBean.has("usertype")){
			String usertype = currentBean.getString("usertype");
			// Properties are stored as a string, so they are parsed, "scope" is rewritten only
			// when it is missing or differs from usertype, and the result is serialized back.
			if(currentBean.has("properties") && currentBean.get("properties") != JSONObject.NULL){
				String propertyStr = currentBean.getString("properties");
				JSONObject properties = new JSONObject(propertyStr);
				JSONObject other = properties.getJSONObject("other");
				boolean isScopeModified = false;
				if(other.has("scope")){
					if(!other.getString("scope").equals(usertype)){
						isScopeModified = true;
					}
				}
				else{
					isScopeModified = true;
				}
				if(isScopeModified){
					other.put("scope",usertype);
					propertyStr = properties.toString();
					currentBean.put("properties", propertyStr);
				}
			}
			else{
				// With no properties, a new {"other":{"scope":usertype}} string is stored.
				JSONObject otherObj = new JSONObject();
				otherObj.put("other", new JSONObject().put("scope", usertype));
				currentBean.put("properties", otherObj.toString());
			}
		}
	}
}
