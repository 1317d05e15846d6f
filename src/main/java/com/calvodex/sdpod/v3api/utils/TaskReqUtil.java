/*
 * Works out which request properties a task template exposes for a given request and task, and
 * returns them as JSON or as notification text. getReqTaskTemplateId finds the RequestTaskTemplate
 * mapping by matching the request's template and the task's template. getReqPropsListFromCache
 * turns that mapping id into a list of property keys, built once from three mapping tables and
 * then cached. getRequestProps loads the request JSON and passes it with that key list to
 * getFilteredProps. getReplaceValueParentProperties renders the result as sorted "label : value"
 * lines joined by "<br />", taking labels from the request's metainfo. A second cache maps request
 * template ids to their CAN_REQUESTER_VIEW_TASKS flag.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.RequestTaskTemplateHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state, so a single instance obtained from getInstance is shared by all
 * callers.
 */
public class TaskReqUtil
{
	private static Logger logger = Logger.getLogger(TaskReqUtil.class.getName());
	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static TaskReqUtil taskReqUtil = null;
	/**
	 * Assigned in getInstance at the same moment as the singleton.
	 */
	private static MessageUtil messageUtil = null;
	
	public static final String METAINFO = "metainfo";
	public static final String UDF_FIELDS = "udf_fields";
	public static final String RESOURCES = "resources";
	public static final String ATTACHMENTS = "attachments";
	public static final String FILE_NAME = "file_name";
	public static final String DISPLAYNAME = "display_name";
	public static final String DISPLAYVALUE = "display_value";
	public static final String FIELDS = "fields";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	/**
	 * Heading that opens the single combined entry for all additional fields in
	 * getReplaceValueParentProperties.
	 */
	public static final String UDFFIELD_STRING = " Additional fields: ";
	public static final String RESOURCE_STRING = " Resources: ";
	public static final String NEWLINE = "\n";
	/**
	 * Separator placed before every entry and sub-entry of the notification text built by
	 * getReplaceValueParentProperties.
	 */
	public static final String NEWLINEBR = "<br />";
	public static final String RESOLUTION = "resolution";
	public static final String CONTENT = "content";
	/**
	 * Joins a label and its value in getMetaInfoDisplayName, for example "Priority : High".
	 */
	public static final String SEPARATOR = " : ";
	/**
	 * Text that getFieldValueforNotification returns for values that are not objects, arrays,
	 * strings or booleans, such as numbers or JSON null.
	 */
	public static final String HYPHEN = "-";
	
	
	/**
	 * The method is synchronized, so the null check and the creation run under the class lock and
	 * two threads cannot each build an instance.
	 */
	public synchronized static TaskReqUtil getInstance()
	{
		if ( taskReqUtil == null )
		{
			taskReqUtil = new TaskReqUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return taskReqUtil;
	}

	/**
	 * Reads HASPROPERTIES from the mapping row for this request and task. It returns false when no
	 * mapping exists or when the lookup throws, because the exception is swallowed.
	 */
	public Boolean getTaskRequestPropsAvailable(Long requestid, Long taskid) {

        Boolean hasProperties = false;
        try {
            Long mappingId = getReqTaskTemplateId(requestid, taskid);
            if (mappingId != null) {
                Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "MAPPINGID"), mappingId,
                        0);
                hasProperties = (Boolean) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", crit, "HASPROPERTIES");
            }
        } catch (Exception e) {

        }

        return hasProperties;
    }

    /**
     * Returns the RequestTaskTemplate MAPPINGID whose REQTEMPLATEID equals the request's template
     * and whose TEMPLATEID equals the task's template. Both template ids are fetched as subqueries
     * inside one lookup. The result is null when either id is null, when no row matches, or when
     * the query fails; a failure is logged.
     */
    public Long getReqTaskTemplateId(Long requestId, Long taskID) {

        Long mappingID = null;
        if (requestId != null && taskID != null) {
            try {
                SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
                taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TEMPLATEID"));
                taskQuery.setCriteria(
                        new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, 0));
                // Wrapping the subquery in a DerivedColumn makes the criteria below compare
                // against the task's TEMPLATEID from TaskDetails instead of against a literal
                // value.
                DerivedColumn taskTemplateId = new DerivedColumn("TEMPLATEID", taskQuery);
                SelectQuery reqQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                reqQuery.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                reqQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId,
                        0));
                DerivedColumn reqTemplateId = new DerivedColumn("TEMPLATEID", reqQuery);
                Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), reqTemplateId,
                        0);

                crit = crit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), taskTemplateId,
                        0));
                mappingID = (Long) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", crit, "MAPPINGID");

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error Occuered While getting reqtasktemplateid", e);
            }
        }
        return mappingID;
    }

    /**
     * Returns null when no mapping exists, when the user lacks the ViewRequests role, when the
     * mapping has no cached property keys, or when any step throws. Otherwise it returns the
     * subset of the request JSON named by the mapping's key list.
     */
    public JSONObject getRequestProps(final Long requestId, final Long taskId) {

        JSONObject requestProps = null;
        final Long reqtasktemplateid = this.getReqTaskTemplateId(requestId, taskId);
        if (reqtasktemplateid == null) {
            return requestProps;
        }
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                return null;
            }
            final List list = this.getReqPropsListFromCache(reqtasktemplateid);
            if (list != null && !list.isEmpty()) {
                JSONObject requestJson = null;
                // Inside an ongoing API call, the parent bean of the current request's navigation
                // info serves as the request JSON. Outside one, the request is fetched through an
                // internal GET.
                final APIRequest request = APIContext.getAPIRequest();
                if (request != null) {
                    request.navigationInfo.getParentBean().opt("description");
                    requestJson = request.navigationInfo.getParentBean();
                } else {
                    // If this call fails, requestJson stays null. getFilteredProps then throws on
                    // its first key, the catch below logs it, and null is returned.
                    final APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestId,
                            "/requests/" + requestId, null, true, true, false, null);
                    if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                        requestJson = (JSONObject) apiRequest.result.er.getData();
                    }
                }
                requestProps = this.getFilteredProps(list, requestJson, false, reqtasktemplateid);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While getting request data, task data", ex);
        }
        return requestProps;
    }

    /**
     * Copies each key in reqPropsList from the request JSON. Plain keys are copied as they are. A
     * key "udf_fields_<id>" copies the matching udf entries, and "res_<id>" copies the matching
     * resource entry. The forMetaInfo flag switches to the metainfo layout, where udf entries sit
     * under udf_fields.fields, and it skips the attachment expansion and the service-request
     * resource rebuild.
     */
    public JSONObject getFilteredProps(final List reqPropsList, final JSONObject request, final Boolean forMetaInfo, final Long taskTemplateId) throws Exception {
        final JSONObject props = new JSONObject();
        for (final Object prop : reqPropsList) {
            String key = (String) prop;
            // A stored "attachments" key is read as the boolean "has_attachments". If the request
            // has attachments and this is not a metainfo call, the check below swaps in the full
            // "attachments" value.
            key = (key.equals("attachments") ? "has_attachments" : key);
            if ("has_attachments".equals(key) && !forMetaInfo && Boolean.TRUE.equals(request.get(key))) {
                key = "attachments";
            }
            if (!key.startsWith("udf_fields") && !key.startsWith("res_")) {
                // org.json get throws for an absent key, so every plain key in the list must exist
                // in the request JSON.
                props.put(key, request.get(key));
            } else {
                // The id is the text after the last underscore. For example, "udf_fields_301"
                // splits to [udf, fields, 301], giving id "301" and section "udf_fields"; "res_12"
                // gives id "12" and section "resources".
                final String[] tmp = key.split("_");
                final String id = tmp[tmp.length - 1];
                final String jsonKey = key.startsWith("udf_fields") ? "udf_fields" : "resources";
                JSONObject jsonFields = request.getJSONObject(jsonKey);
                if (forMetaInfo && jsonKey.equals("udf_fields")) {
                    jsonFields = jsonFields.getJSONObject("fields");
                }
                final Iterator<String> fields = jsonFields.keys();
                while (fields.hasNext()) {
                    final String field = fields.next();
                    // A field is copied when it starts with "udf_" and ends with "_" plus the id,
                    // or when it equals "res_" plus the id. Every other field is skipped.
                    if ((!field.startsWith("udf_") || !field.endsWith("_" + id)) && !field.equals("res_" + id)) {
                        continue;
                    }
                    // The first match creates the nested section object, and later matches are
                    // added to that same object.
                    if (props.optJSONObject(jsonKey) == null) {
                        props.put(jsonKey, new JSONObject().put(field, jsonFields.get(field)));
                    } else {
                        props.getJSONObject(jsonKey).put(field, jsonFields.get(field));
                    }
                }
            }
        }
        // For service requests, "resources" is rebuilt from the task template's resource question
        // list and the request's template id. This replaces any res_ entries copied in the loop
        // above.
        if (!forMetaInfo && request.optBoolean("is_service_request")) {
            final RequestTaskTemplateHandler rtt = (RequestTaskTemplateHandler) Entity.getByName("request_task_template").getHandlerInstance();
            props.put("resources", this.transformResourceJson(request.getJSONObject("resources"), rtt.getResourcePropsArr(taskTemplateId, Long.valueOf(request.getJSONObject("template").getLong("id")))));
        }
        return props;
    }

    /**
     * Selects request data by the task's "request_properties" section. Each entry of its
     * system_fields, udf_fields and resources arrays names a field. System fields go to the top
     * level, and udf and resource values go into nested sections. getJSONObject and getJSONArray
     * throw when request_properties, system_fields or udf_fields is missing, while resources is
     * optional.
     */
    public JSONObject getFilteredRequestProps(final JSONObject taskObj , final JSONObject requestObj) throws Exception
    {
    	JSONObject reqProps = taskObj.getJSONObject("request_properties");
    	
    	JSONObject return_Obj = new JSONObject();
    	
    	if(reqProps != null)
    	{
    		JSONArray system_fields_arr = reqProps.getJSONArray("system_fields");
    		JSONArray udf_fields_arr = reqProps.getJSONArray("udf_fields"); 
    		JSONArray resources_arr = reqProps.optJSONArray("resources");
    		
    		if(system_fields_arr != null && system_fields_arr.length() > 0)
    		{
    			for(int count = 0, size = system_fields_arr.length(); count < size; count++)
    			{
    				JSONObject field_Obj = system_fields_arr.optJSONObject(count);
    				
    				if(field_Obj.has("name"))
    				{
    					String field_name = field_Obj.get("name").toString();
    					return_Obj = getFieldValue(requestObj, return_Obj, field_name);
    				}
    			}
    		}
    		
    		// The udf_fields section is written even when no named field matched, in which case it
    		// is an empty object. It is only written when the request itself has udf_fields.
    		if(udf_fields_arr != null && udf_fields_arr.length() > 0 && requestObj.has("udf_fields"))
    		{ 
    			JSONObject return_udf_Obj = new JSONObject();
    			
    			for(int count = 0, size = udf_fields_arr.length(); count < size; count++)
    			{
    				JSONObject field_Obj = udf_fields_arr.optJSONObject(count);
    				
    				if(field_Obj.has("name"))
    				{
    					String field_name = field_Obj.optString("name");
    					
    					JSONObject udf_fields_Obj = requestObj.getJSONObject("udf_fields");
    					
    					if(udf_fields_Obj.has(field_name))
    					{
    						return_udf_Obj = getFieldValue(udf_fields_Obj, return_udf_Obj, field_name);
    					}
    				}
    			}
    			
    			return_Obj.put("udf_fields", return_udf_Obj);
    		}
    		
    		if(resources_arr != null && resources_arr.length() > 0 && requestObj.has("resources"))
    		{ 
    			JSONObject return_resourceObj = new JSONObject();
    			
    			for(int count = 0, size = resources_arr.length(); count < size; count++)
    			{
    				JSONObject field_Obj = resources_arr.optJSONObject(count);
    				
    				if(field_Obj.has("name"))
    				{
    					String field_name = field_Obj.optString("name");
    					
    					// Each named resource entry must carry a "questions" array; only the
    					// listed questions that are present on the request's resource are copied.
    					JSONArray field_questions = field_Obj.getJSONArray("questions");
    					
    					JSONObject resource_jsonObj = requestObj.getJSONObject("resources");
    					
    					if(resource_jsonObj.has(field_name))
    					{
    						JSONObject questionsObj = resource_jsonObj.getJSONObject(field_name);
    						JSONObject return_quesObj = new JSONObject();
    						
    						for(int q_count = 0, length = field_questions.length(); q_count < length; q_count++)
    						{
			    				JSONObject ques_json = field_questions.optJSONObject(q_count);
			    				String ques_name = ques_json.get("name").toString();
			    				
			    				if(questionsObj.has(ques_name))
		 						{
		 							return_quesObj = getFieldValue(questionsObj, return_quesObj, ques_name);
		 						}
    						}
    						
    						// A resource that exists on the request is always written, even when
    						// none of its listed questions matched.
    						return_resourceObj.put(field_name, return_quesObj);
    					}
    				}
    			}

    			return_Obj.put("resources", return_resourceObj);
    		}
    	}
    	
    	return return_Obj;
    }
    
    /**
     * Copies one field from inputdata to outputdata, keeping objects, arrays, strings, longs and
     * doubles as they are. Absent keys are skipped. A present value of any other type, such as a
     * Boolean, an Integer or JSON null, is written as JSONObject.NULL. It returns outputdata so
     * calls can be chained.
     */
    public JSONObject getFieldValue(JSONObject inputdata , JSONObject outputdata ,String field_name) throws Exception
    {
    	if(inputdata.opt(field_name) != null)
		{
			if(inputdata.get(field_name) instanceof JSONObject)
    		{
				JSONObject field_jsonObj = inputdata.getJSONObject(field_name);
				outputdata.put(field_name, field_jsonObj);
    		}
			else if(inputdata.get(field_name) instanceof JSONArray)
    		{
				JSONArray field_jsonArr = inputdata.getJSONArray(field_name);
				outputdata.put(field_name, field_jsonArr);
    		}
			else if(inputdata.get(field_name) instanceof String)
    		{
				String field_str = inputdata.getString(field_name);
				outputdata.put(field_name, field_str);
    		}
			else if(inputdata.get(field_name) instanceof Long)
    		{
				Long field_int = inputdata.getLong(field_name);
				outputdata.put(field_name, field_int);
    		}
			else if(inputdata.get(field_name) instanceof Double)
    		{
				Double field_double = inputdata.getDouble(field_name);
				outputdata.put(field_name, field_double);
    		}
			else
			{
				outputdata.put(field_name, JSONObject.NULL);
			}
		}
    	
    	return outputdata;	
    }
    
    /**
     * Renders one field as display text. An object gives its display_value, or else its name.
     * Strings and booleans give their text. Anything else gives "-". The key must exist, because
     * get throws otherwise.
     */
    public String getFieldValueforNotification(JSONObject inputdata , String field_name) throws Exception
	{
		StringBuilder return_value = new StringBuilder("");
		
		if(inputdata.get(field_name) instanceof JSONObject)
		{
			JSONObject field_jsonObj = inputdata.getJSONObject(field_name);
			
			if(field_jsonObj.has(DISPLAYVALUE))
			{
				return_value.append(field_jsonObj.get(DISPLAYVALUE).toString());
			}
			else if(field_jsonObj.has(NAME))
			{
				return_value.append(field_jsonObj.get(NAME).toString());
			}
    	}
		else if(inputdata.get(field_name) instanceof JSONArray)
		{
			// Array elements are rendered one by one and joined with ", ". For example,
			// [{"name":"A"},"B"] gives "A, B". An element of any other type adds empty text but
			// keeps its comma.
			JSONArray field_jsonArr = inputdata.getJSONArray(field_name);
			
			for(int count = 0, len = field_jsonArr.length(); count < len; count++)
			{
				StringBuilder field_value = new StringBuilder("");
				
				if(field_jsonArr.get(count) instanceof JSONObject)
	    		{
					JSONObject jsonObj = field_jsonArr.getJSONObject(count);
					
					if(jsonObj.has(DISPLAYVALUE))
					{
						field_value.append(jsonObj.get(DISPLAYVALUE).toString());
					}
					else if(jsonObj.has(NAME))
					{
						field_value.append(jsonObj.get(NAME).toString());
					}
	    		}
				else if(field_jsonArr.get(count) instanceof String)
	    		{
					field_value.append(field_jsonArr.getString(count));
	    		}
				
				return_value.append(field_value);
				
				// The comma is added after every element except the last.
				if(count < (field_jsonArr.length() - 1))
				{
					return_value.append(", ");
				}
			}
    	}
		else if(inputdata.get(field_name) instanceof String)
		{
			return_value.append(inputdata.getString(field_name));
    	}
		else if(inputdata.get(field_name) instanceof Boolean)
		{
			Boolean field = inputdata.getBoolean(field_name);
			
			if(field)
			{
				return_value.append("true");
			}
			else
			{
				return_value.append("false");
			}
    	}
		else
		{
			return_value.append(HYPHEN);
		}
		
		return return_value.toString();
	}
    
    /**
     * Builds the parent-request text for a task as "<br />"-prefixed "label : value" entries,
     * sorted case-insensitively, for example "<br />Priority : High<br />Subject : Printer". All
     * additional fields form one entry, and so do all resources. It returns null when the request
     * has no props for this task or when any step throws; a failure is logged.
     */
    public Object getReplaceValueParentProperties(Long taskid, Long associatedentityid, String module)
	{
		Object valueObj = null;
		
		String return_value = "";
		
		ArrayList<String> list = new ArrayList<String>();
		
		try
		{
			// Metainfo is fetched first because each branch below uses it to replace raw field
			// keys with display labels.
			JSONObject request_metainfo = getRequestMetaInfo(associatedentityid);
			
			JSONObject requestProps = getInstance().getRequestProps(associatedentityid, taskid);
			
			if(requestProps != null)
			{
				Iterator iterator = requestProps.keySet().iterator();
			
				while(iterator.hasNext())
				{
					String field = (String) iterator.next();
					
					if(UDF_FIELDS.equalsIgnoreCase(field))
					{
						String udf_fields_data = "";
						
						// Labels for udf fields are read from udf_fields.fields in the metainfo.
						JSONObject udf_fields_section = request_metainfo.optJSONObject(field);
						
						JSONObject udf_fields_JSON = requestProps.getJSONObject(UDF_FIELDS);
						
						Iterator iter = udf_fields_JSON.keySet().iterator();
						
						while(iter.hasNext())
						{
							String udf_field = (String) iter.next();
							
							String udf_value = getFieldValueforNotification(udf_fields_JSON, udf_field);
							
							if(udf_fields_section != null)
							{
								JSONObject udf_fields_metainfo = udf_fields_section.optJSONObject(FIELDS);
								
								udf_value = getMetaInfoDisplayName(udf_field, udf_value, udf_fields_metainfo, DISPLAYNAME);
							}
							
							udf_fields_data += (NEWLINEBR + udf_value);
						}
						
						// The udf entry starts with a space, so the sort places it ahead of
						// entries beginning with letters or digits. The resources entry is placed
						// the same way.
						list.add(UDFFIELD_STRING + udf_fields_data + NEWLINEBR);
					}
					else if(RESOURCES.equalsIgnoreCase(field))
					{
						String resource_data = "";
						
						JSONObject resource_section = request_metainfo.optJSONObject(field);
						
						JSONObject resource_JSON = requestProps.getJSONObject(RESOURCES);
						
						Iterator it = resource_JSON.keySet().iterator();
						
						while(it.hasNext())
						{
							String resource_field = (String) it.next();
							
							JSONObject questionJSON = resource_JSON.getJSONObject(resource_field);
							
							JSONObject resource_metaObj = resource_section.optJSONObject(resource_field);
							
							String questions_data = "";
							
							Iterator iter = questionJSON.keySet().iterator();
							
							while(iter.hasNext())
							{
								String question_field = (String) iter.next();
								
								String question_value = "";
								
								// Questions whose key contains "_text_" are stored as an object
								// holding "value", so their text is read directly. All other
								// questions go through getFieldValueforNotification.
								if(question_field.contains("_text_"))
								{
									JSONObject textObj = questionJSON.getJSONObject(question_field);
									
									question_value = textObj.get(VALUE).toString();
								}
								else
								{
									question_value = getFieldValueforNotification(questionJSON, question_field);
								}
								
								question_value = getMetaInfoDisplayName(question_field, question_value, resource_metaObj, LABEL);
								
								
								questions_data += (NEWLINEBR + question_value);
							}
							
							// The resource's own label then prefixes its joined questions, for
							// example "Laptop : <br />RAM : 8 GB".
							questions_data = getMetaInfoDisplayName(resource_field, questions_data, resource_section, LABEL);
							
							resource_data += (NEWLINEBR + questions_data);
						}
						
						list.add(RESOURCE_STRING + resource_data + NEWLINEBR);
					}
					else if(RESOLUTION.equalsIgnoreCase(field))
					{
						JSONObject resolution_jsonObj = requestProps.getJSONObject(field);
						
						String resolution_content = resolution_jsonObj.get(CONTENT).toString();
						
						// JSON null renders as the text "null" through toString, so that text is
						// also replaced by "-".
						if(resolution_content == null || resolution_content.equalsIgnoreCase("null"))
						{
							resolution_content = "-";
						}
						
						resolution_content = getMetaInfoDisplayName(field, resolution_content, request_metainfo, DISPLAYNAME);
						
						list.add(resolution_content);
					}
					else if(ATTACHMENTS.equalsIgnoreCase(field))
					{
						String attachment_filename = null;
						
						JSONArray attachment_jsonArr = requestProps.getJSONArray(field);
						
						for(int count = 0, len = attachment_jsonArr.length(); count < len; count++)
						{
							String filename = null;
							
							JSONObject attachment_jsonObj = attachment_jsonArr.getJSONObject(count);
							
							filename = attachment_jsonObj.get(FILE_NAME).toString();
							
							// File names are joined with ", ". With an empty array the name stays
							// null, and the entry then reads "label : null".
							if(attachment_filename != null && filename != null)
							{
								attachment_filename += (", " + filename);
							}
							else if(filename != null)
							{
								attachment_filename = filename;
							}
						}
						
						attachment_filename = getMetaInfoDisplayName(field, attachment_filename, request_metainfo, DISPLAYNAME);
						
						list.add(attachment_filename);
					}
					else
					{
						String commonfield_value = getFieldValueforNotification(requestProps, field);
						
						commonfield_value = getMetaInfoDisplayName(field, commonfield_value, request_metainfo, DISPLAYNAME);
						
						list.add(commonfield_value);
					}
				}
				
				// For sorting the properties based on field name - starts
				Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
				
				// Each sorted entry is prefixed with "<br />", so the result starts with a break.
				for(String value : list)
				{
					return_value += (NEWLINEBR + value);
				}
				// For sorting the properties based on field name - ends
				
				valueObj = return_value;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error Occuered While getting parent properties for task", e);
		}
		
		return valueObj;
	}
    
    /**
     * Returns "name : value", using the field's label_name from metainfo as the name when that
     * label is non-empty. For example, with metainfo {"priority":{"display_name":"Priority"}} and
     * value "High", it returns "Priority : High". Without metainfo or a label, the raw field key
     * is used.
     */
    public String getMetaInfoDisplayName(String field_name, String field_value, JSONObject metainfo_json, String label_name) throws Exception
	{
		String metainfo_name = "";
			
		if(metainfo_json != null)
		{
			JSONObject field_jsonObj = metainfo_json.optJSONObject(field_name);
			
			if(field_jsonObj != null)
			{
				String display_name = field_jsonObj.optString(label_name);
				
				if(display_name != null && !display_name.isEmpty() && !"".equals(display_name))
				{
					field_name = display_name;
				}
			}
		}
		
		metainfo_name = field_name + TaskReqUtil.SEPARATOR + field_value;
		
		return metainfo_name;
	}
    
    public JSONObject getRequestMetaInfo(Long requestId) throws Exception
	{
		// Asks first for this request's own metainfo. If that call is not successful, or its first
		// message carries error code 4002, it repeats the call against the generic
		// requests/_metainfo path.
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", requestId, "requests/"+requestId+"/_metainfo", EntityOperation.GET, null, null, "metainfo", null, false, false,false, false, null, false);
		
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest) || (apiRequest.result != null && apiRequest.result.er != null && apiRequest.result.er.getMessages().get(0).getMessages().size()>0 && apiRequest.result.er.getMessages().get(0).getMessages().get(0).getErrorCode() == 4002))
		{	
			apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", requestId, "requests/_metainfo", EntityOperation.GET, null, null, "metainfo", null, false, false,false, false, null, false);
		}
		
		JSONObject metaInfo = (JSONObject) apiRequest.er.getData();
		
		if(metaInfo == null)
		{
			return metaInfo;
		}
		
		// Only the "fields" part is returned; callers look up labels in it by field key.
		return metaInfo.getJSONObject("fields");
	}
    
    /**
     * Maps each id to the first element of its color list. Keys and values are read by two
     * iterators in step; for an unchanged HashMap, keySet and values traverse the same entries in
     * the same order, so each key gets its own value.
     */
    public HashMap getStatusPriorityColorMap(String module) throws Exception 
	{
		HashMap map = GanttUtil.getInstance().getIdColorMap(module);
		
		HashMap returnMap = new HashMap();
		
		Iterator itrKey = map.keySet().iterator();
		Iterator itrValue = map.values().iterator();
		
		while (itrKey.hasNext()) 
		{ 
			returnMap.put(itrKey.next(), ((ArrayList) itrValue.next()).get(0) );
		}
		
		return returnMap; 
	}
    
    /**
     * Reads every RequestTemplate_List row into a map from template id to its
     * CAN_REQUESTER_VIEW_TASKS flag. If a row throws, for example because the flag is null when
     * cast to boolean, the error is logged and the rows read so far are returned.
     */
    public HashMap<Long, Boolean> getCanRequesterViewTasksMap()
    {
        
        HashMap<Long, Boolean> canRequesterViewTasks = new HashMap<>();
        
        try
        {

            DataObject templateDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
            Iterator templateIter = templateDO.getRows("RequestTemplate_List");
            
            while(templateIter.hasNext()){
                Row templateRow = (Row) templateIter.next();
                Long templateId = (Long) templateRow.get("TEMPLATEID");
                boolean CanRequesterViewTasks = (boolean) templateRow.get("CAN_REQUESTER_VIEW_TASKS");
                
                canRequesterViewTasks.put(templateId, CanRequesterViewTasks);
                
            }
            
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while fetching can_requester_view_tasks field from requesttemplate_list table", ex);
        }
        
        
        return canRequesterViewTasks;
    }
    
    /**
     * Looks the flag up in the "CAN_REQUESTER_VIEW_TASKS" cache, building and caching the map on a
     * miss. It returns false for a null template id or a template that is not in the map.
     */
    public boolean getCanRequesterViewTasksConfig(Long templateId) throws Exception
    {
    	HashMap<Long, Boolean> canRequesterViewTasks = null;
    	
    	canRequesterViewTasks = (HashMap) CacheUtil.getFromCache("CAN_REQUESTER_VIEW_TASKS");
    	
    	if(canRequesterViewTasks == null)
    	{
            canRequesterViewTasks = new HashMap<Long, Boolean>();
            canRequesterViewTasks = getCanRequesterViewTasksMap();
            
            //Add to cache
            List tableNames = new ArrayList<>();
            tableNames.add("RequestTemplate_List");
            
            // Registering RequestTemplate_List with the cache entry ties the cached map to that
            // table.
            CacheUtil.addToCache("CAN_REQUESTER_VIEW_TASKS", canRequesterViewTasks, tableNames);
    	}
    	
    	if(templateId != null && canRequesterViewTasks.get(templateId) != null)
    	{
    		return (boolean) canRequesterViewTasks.get(templateId);
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns the property keys for a mapping id, or null if the id is null or has none. On a
     * cache miss, the map is built for every RequestTaskTemplate row with HASPROPERTIES. Default
     * props give lowercase FIELD_NAME, custom props give "udf_fields_" plus COLUMNALIASESID, and
     * resource props give "res_" plus CatResID. For example, mapping 5 with field "Subject" and
     * alias 301 gives ["subject", "udf_fields_301"].
     */
    public List getReqPropsListFromCache(final Long mappingId) throws Exception {
        List propsList = null;
        if (mappingId != null) {

            HashMap map = (HashMap) CacheUtil.getFromCache("ReqPropsMapping");
            if (map == null || map.isEmpty()) {
                map = new HashMap();
                // This marker entry keeps the map non-empty even when no mappings exist, so the
                // isEmpty check above does not rebuild it on every call.
                map.put("isReqPropsCached", true);

                DataObject dob1 = DataAccessUtil.getInstance().get("RequestTaskTemplate",
                        new Criteria(Column.getColumn("RequestTaskTemplate", "HASPROPERTIES"), true, 0));
                // Tables come in pairs: the mapping table first, then the detail table it joins
                // to.
                String[] tables = { "Task_ReqDefaultProps", "ReqDefaultProps", "Task_ReqCustomProps", "ColumnAliases", "Task_ReqResourceProps", "Resource_Question" };
                final Map<String, String> joinField = new HashMap<>();
                joinField.put("Task_ReqDefaultProps", "FIELD_ID");
                joinField.put("Task_ReqCustomProps", "COLUMNALIASESID");
                joinField.put("Task_ReqResourceProps", "UID");

                final Map<String, List<String>> selectColumns = new HashMap<>();
                selectColumns.put("Task_ReqDefaultProps", Arrays.asList("FIELD_ID", "FIELD_NAME"));
                selectColumns.put("Task_ReqCustomProps", Arrays.asList("COLUMNALIASESID"));
                selectColumns.put("Task_ReqResourceProps", Arrays.asList("UID", "CatResID"));
                // Stepping by two gives exactly three passes, one for each pair.
                for (int len = tables.length, i = 0; i < len; i += 2) {
                    final Iterator it = dob1.getRows("RequestTaskTemplate");
                    final SelectQuery sql = new SelectQueryImpl(Table.getTable(tables[i]));
                    final List<String> columns = selectColumns.get(tables[i]);
                    sql.addSelectColumn(Column.getColumn(tables[i], "MAPPINGID"));
                    for (final String column : columns) {
                        sql.addSelectColumn(Column.getColumn(tables[i + 1], column));
                    }

                    final List<String> tmp = selectColumns.get(tables[i]);
                    // Joins the mapping table's join field to the first selected detail column.
                    // For example, Task_ReqDefaultProps.FIELD_ID is joined to
                    // ReqDefaultProps.FIELD_ID.
                    sql.addJoin(new Join(tables[i], tables[i + 1], new String[] { joinField.get(tables[i]) }, new String[] { tmp.get(0) }, 2));
                    Long id = null;
                    while (it.hasNext()) {
                        // A fresh list is made for each mapping row in each pass, and it is merged
                        // into the map entry below.
                        propsList = new ArrayList<>();
                        id = (Long) ((Row) it.next()).get("MAPPINGID");
                        sql.setCriteria(new Criteria(Column.getColumn(tables[i], "ID"), (Object) id, 0));
                        final DataObject dob = DataAccessUtil.getInstance().get(sql);
                        for (final Iterator iter = dob.getRows(tables[i + 1]); iter.hasNext();) {
                            if (tables[i].equals("Task_ReqDefaultProps")) {
                                final Row row = (Row) iter.next();
                                propsList.add(((String) row.get("FIELD_NAME")).toLowerCase());
                            } else {
                                String str = "Task_ReqCustomProps".equals(tables[i]) ? "udf_fields_" : "res_";
                                // Only one branch of the ternary runs, so iter.next() advances
                                // exactly once per loop turn.
                                str += str.equals("udf_fields_") ? ((Row) iter.next()).get("COLUMNALIASESID") : ((Row) iter.next()).get("CatResID");
                                propsList.add(str);
                            }
                        }
                        // A mapping seen in an earlier pass gets this pass's keys appended, so
                        // default, custom and resource keys end up in one list.
                        if (map.get(id) == null) {
                            map.put(id, propsList);
                        } else {
                            final List list = (List) map.get(id);
                            list.addAll(propsList);
                            map.put(id, list);
                        }
                    }
                }
                final List tableList = new ArrayList();
                tableList.add("Task_ReqDefaultProps");
                tableList.add("Task_ReqCustomProps");
                tableList.add("Task_ReqResourceProps");
                CacheUtil.addToCache("ReqPropsMapping", map, tableList);
            }
            // Mapping ids that have no property rows are not in the map, so the lookup returns
            // null for them.
            propsList = (List) map.get(mappingId);
        }
        return propsList;
    }

    /**
     * Builds {resourceName: {questionName: value}} using only the questions listed in resourceArr.
     * For example, [{"name":"res_12","questions":[{"name":"q1"}]}] gives {"res_12":{"q1":...}}.
     * Each listed resource and question must exist in requestJson, because the getters throw
     * otherwise.
     */
    public JSONObject transformResourceJson(final JSONObject requestJson, final JSONArray resourceArr) throws Exception {
        final JSONObject resources = new JSONObject();
        for (int i = 0; i < resourceArr.length(); ++i) {
            final JSONObject resource = resourceArr.getJSONObject(i);
            final String resourceName = resource.getString("name");
            final JSONObject val = new JSONObject();
            final JSONArray questions = resource.getJSONArray("questions");
            for (int j = 0; j < questions.length(); ++j) {
                final JSONObject question = questions.getJSONObject(j);
                final String questionName = question.getString("name");
                val.put(questionName, requestJson.getJSONObject(resourceName).get(questionName));
            }
            resources.put(resourceName, val);
        }
        return resources;
    }
}
