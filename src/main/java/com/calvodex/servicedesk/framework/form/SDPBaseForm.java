/*
 * Holds the state that all entity forms share: status messages appended while processing, a map of
 * user-defined field values, and a from-template flag. Subclasses supply the UDF table, the entity
 * name and the field-to-getter map; the base versions return null or an empty map. getFormAsJson
 * looks each requested field up in that map and calls the named getter by reflection. Both JSON
 * builders pass values through validateJsonAttributeValue, so a null value keeps its key.
 */
package com.calvodex.servicedesk.framework.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the entity forms: the status messages gathered while the form is processed, the
 * user-defined field values, and the form's fields as JSON through its attribute getters.
 */
public class SDPBaseForm extends ActionForm
{
	protected Map udfMap = new HashMap();
	/**
	 * getStatusMSG hands out this list itself, so messages appended later are visible to anyone
	 * holding it.
	 */
	private ArrayList<StatusMessageForm> statusMSG = new ArrayList<StatusMessageForm>();
	private boolean isFromTemplate;

	public void appendStatusMSG(StatusMessageForm message)
	{
		statusMSG.add(message);
	}

	public ArrayList<StatusMessageForm> getStatusMSG()
	{
		return statusMSG;
	}

	/** The table of the entity's user-defined fields; forms with such fields name it. */
	public String getUDFTableName()
	{
		return null;
	}

	/** The name of the entity the form is for; the API forms name theirs. */
	public String getEntity()
	{
		return null;
	}

	/** The user-defined field values by field name, as JSON. */
	public JSONObject getUDFFieldsAsJson()
	{
		JSONObject json = new JSONObject();
		for(Object key : udfMap.keySet())
		{
			// String.valueOf turns a null key, which HashMap allows, into "null".
			json.put(String.valueOf(key), validateJsonAttributeValue(udfMap.get(key)));
		}
		return json;
	}

	public Map getUdfMap()
	{
		return udfMap;
	}

	public void setUdfMap(Map udfMap)
	{
		// Replaces the map itself; passing null makes the later get and put calls throw
		// NullPointerException.
		this.udfMap = udfMap;
	}

	public Object getUDFValue(Object key)
	{
		return udfMap.get(key);
	}

	public void setUDFValue(Object key, Object value)
	{
		udfMap.put(key, value);
	}

	public boolean getIsFromTemplate()
	{
		return isFromTemplate;
	}

	public void setIsFromTemplate(boolean isFromTemplate)
	{
		this.isFromTemplate = isFromTemplate;
	}

	/** Output field name to getter name; the forms that build JSON name theirs. */
	public Map getAttributeGettersMap() throws Exception
	{
		return new HashMap();
	}

	/** The given fields as JSON, each read through the getter that getAttributeGettersMap names. */
	public JSONObject getFormAsJson(List<String> fields) throws Exception
	{
		Map getters = getAttributeGettersMap();
		JSONObject json = new JSONObject();
		for(String field : fields)
		{
			Object getter = getters.get(field);
			// A field with no getter entry is left out of the JSON entirely.
			if(getter != null)
			{
				// getMethod finds only public no-argument methods. A name with no such method
				// throws NoSuchMethodException out of this call.
				Method method = getClass().getMethod((String) getter);
				json.put(field, validateJsonAttributeValue(method.invoke(this)));
			}
		}
		return json;
	}

	/** A value as JSON takes it: null becomes JSONObject.NULL. */
	public Object validateJsonAttributeValue(Object value)
	{
		// org.json drops a key that is put with null, so NULL is substituted to keep the key.
		return value == null ? JSONObject.NULL : value;
	}
}
