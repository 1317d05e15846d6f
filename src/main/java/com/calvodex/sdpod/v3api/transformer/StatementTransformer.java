/*
 * Renders workflow statements. After the base transformation, each statement attribute field that
 * is present is replaced by a module-specific transformed value. If any was replaced, the whole
 * statement is transformed as well. putInJSONObject parses untyped fields whose security
 * attributes declare a JSONObject or JSONArray type.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementTransformer extends EntityTransformer {

	public StatementTransformer(Entity Entity) {
		super(Entity);
    }

	 @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
    	 try {
    	 	// The module name comes from the bean's module object and selects the WorkflowUtil
    	 	// instance used for every transform below.
    	 	String module=((StatementBean) entityJSON).getModule().getString("name");
    	 	boolean hasAttributes =  false;
    	 	// Any non-null "change_skip_statement_attributes" value in the thread-local skips
    	 	// attribute transformation entirely.
    	 	if(MDHThreadLocal.getAdditionalInfo("change_skip_statement_attributes") == null){
	    	 for(Field attr : WorkflowUtil.getStatementAttributeFields()){
                if(entityJSON.has(attr)){
	    	 		Object value =  WorkflowUtil.getInstance(module).getTransformedStatementAttributeValue(attr.getName(),(StatementBean) entityJSON);
                    entityJSON.put(attr, value);
	                hasAttributes = true;
            	}
			 }
	    	// The whole-statement transform runs only if at least one attribute field was found
	    	// and replaced.
	    	if(hasAttributes){
    		 		WorkflowUtil.getInstance(module).getTransformedStatement((StatementBean) entityJSON);
    		 	}
    	 	}
    	 }catch (Exception ex){
    	 	ex.printStackTrace();
    	 	throw new SDPAPIException(ex.getMessage(), 4004);
    	 }

    }
	 @Override
	 public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// Only fields with no type but with security attributes are converted; all others go
		// straight to the parent.
		if(field != null && field.getType() == null && field.getSecurityAttr() != null)
		{
			String type=field.getSecurityAttr().optString("type");
			if("JSONObject".equals(type))
			{
				JSONObject valueObj;
				// approval_rule values are wrapped as {"id": value}; other JSONObject fields are
				// parsed from a String. A declared type other than these two leaves the field out
				// of the JSON.
				if("approval_rule".equals(field.getName()))
				{
					valueObj=new JSONObject().put("id",value);
				}else
				{
					valueObj=new JSONObject((String)value);
				} 
				super.putInJSONObject(entityJSON,field,valueObj,listInfo);
			}
			else if("JSONArray".equals(type))
			{
				
				super.putInJSONObject(entityJSON,field,new JSONArray((String)value),listInfo);
			}
			
		}else
		{
			super.putInJSONObject(entityJSON,field,value,listInfo);	
		}
		
	}
}
