/*
 * Runs entity API operations from server-side code by building an APIRequest, handing it to the
 * entity's handler from EntityLocator and reading back the APIResult. The main path builds
 * InputData from JSON, turns a URL-style path into a NavigationInfo chain, creates the request,
 * sets policy flags and dispatches through getAPIResultForAPIRequest. List helpers page through
 * GET results 100 rows at a time. Metadata helpers read the "metainfo" convenience operation to
 * find field details and picklist status. Message helpers turn Message objects into localized
 * strings with field display names, and getPartialData caches lookups in the current APIContext
 * request.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowSDPODAPIUtil
{
	/**
	 * Written to only by getFieldDisplayNames when building display names fails.
	 */
	private static final Logger LOGGER = Logger.getLogger(WorkflowSDPODAPIUtil.class.getName());
	/**
	 * Keys and values both go through String.valueOf, so key 5L becomes "5" and a null value
	 * becomes the string "null" rather than being left out.
	 */
	public static JSONObject getJSONObject(Map<Long, String> values) {
		JSONObject obj = new JSONObject();
		Iterator iter = values.keySet().iterator();
		while(iter.hasNext()) {
			Object key = iter.next();
			Object value = values.get(key);
			obj.put(String.valueOf(key), String.valueOf(value));
		}
		return obj;
	}
	
	/**
	 * The handler fills apiRequest.result during handleAPICall, and that same object is returned
	 * to the caller.
	 */
	public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception{
        APIHandler handler = EntityLocator.getEntityHandler(entity);
        handler.handleAPICall(apiRequest);
        apiRequest.result.getResultJSON(EntityOperation.ADD);
        return apiRequest.result;
    }
	/**
	 * pJSON goes through toString and is parsed again, so a String, JSONObject or JSONArray are
	 * all accepted. Every call through this overload skips authorization.
	 */
	public static APIResult getAPIResultFormJSON(Long entityId, Long[] entityIds, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray,
            boolean isImport, Long userid, ListInfo listInfo, boolean trackInputKeys) throws Exception
    {
        InputData inputData;
        Entity entity = Entity.getByName(entityName);
        // Array input carries no ids; entityId and entityIds are both ignored on this branch.
        if (isJSONArray)
        {
            inputData = new InputData(pJSON != null ? new JSONArray(pJSON.toString()) : null, entity, null, trackInputKeys);
        }
        else
        {
        	// For single-object input, a non-null entityIds array wins over entityId.
        	if(entityIds != null) {
        		inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityIds, trackInputKeys);	
        	}
        	else {
        		inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId, trackInputKeys);
        	}
        }
        // A caller-supplied ListInfo replaces whatever InputData built; with null, the InputData
        // default stays.
        if (listInfo != null)
        {
            inputData.listInfoObj = listInfo;
        }
        // A null apiURL gives a null NavigationInfo, so the request runs on the top-level entity.
        NavigationInfo navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        // Set on the request itself, so every handler that request reaches sees authorization as
        // skipped.
        apiRequest.requestPolicy.skipAuthorization= true;
        APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
        return result;
    }
    
    /**
     * Unlike the 11-argument overload, this one leaves the authorization policy as getInstance set
     * it.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, Long[] entityIds, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray,
            boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn, String convenienceOperationName, boolean trackInputKeys) throws Exception
    {
        Entity entity = Entity.getByName(entityName);
        InputData inputData;
        // A convenience operation takes precedence over isJSONArray and entityIds, and its input
        // is always parsed as a single JSONObject.
        if(convenienceOperationName != null) {
        	inputData = InputData.getInputDataForCustomOperation(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId);
        } else if (isJSONArray) {
        	
            inputData = new InputData(pJSON != null ? new JSONArray(pJSON.toString()) : null, entity, null, trackInputKeys);
        } else {
        	if(entityIds != null) {
        		inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityIds, trackInputKeys);	
        	}
        	else {
        		inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId, trackInputKeys);
        	}
        }
        if (listInfo != null)
        {
            inputData.listInfoObj = listInfo;
        }
        NavigationInfo navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        // Only a false value is written; true keeps whatever transaction setting getInstance
        // chose.
        if(!beginNewTxn) {
        	apiRequest.beginNewTxn = false;
        }   
        // Assigned even when null, so the handler sees no convenience operation in that case.
        apiRequest.convenienceOperationName = convenienceOperationName;
        APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
        return result;
    }
    
    /**
     * Pages through GET results 100 rows at a time, starting at index 1 and moving on while
     * list_info.has_more_rows is true. For 250 matching rows the loop calls with start_index 1,
     * 101 and 201, and the third response reports no more rows. Each row is wrapped as an
     * EntityBeanObject. If any page fails, null is returned and rows gathered from earlier pages
     * are dropped.
     */
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc, String[] fieldsRequired, JSONArray groupByFields, Object filterBy) throws Exception {
		JSONArray list = new JSONArray();
		Long startIndex = 1l, rowCount = 100l;
		boolean hasMoreRows = true;
		while(hasMoreRows) {
			// The list_info object is rebuilt each pass, so only start_index changes between
			// pages.
			JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", rowCount);
			if(searchCriteriaOrFields != null) {
				// An object holding both "field" and "condition" is sent as a search criteria
				// rule; any other object is sent as plain search fields.
				if(searchCriteriaOrFields.has("field") && searchCriteriaOrFields.has("condition")) {
					listInfo.put("search_criteria", searchCriteriaOrFields);	
				}
				else {
					listInfo.put("search_fields", searchCriteriaOrFields);
				}				
			}
			if(sortField != null) {
				listInfo.put("sort_field", sortField).put("sort_order", (asc ? "asc" : "desc"));
			}
			if(fieldsRequired != null) {
				listInfo.put("fields_required", new JSONArray(fieldsRequired));
			}
			if(groupByFields != null) {
				listInfo.put("group_by", groupByFields);
			}
			if(filterBy != null) {
				listInfo.put("filter_by", filterBy);
			}
			// Runs through the listinfo overload, which reaches the 11-argument path with a null
			// id and body, so authorization is skipped.
			APIResult result = getAPIResultFormJSON(null, EntityOperation.GET, entityName, null, url, listInfo);
			if(result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				// responseKey names the array in the GET result, usually the entity's plural name;
				// getJSONArray throws if that key is absent.
				JSONArray currentList = result.er.getResultJSON(EntityOperation.GET).getJSONArray(responseKey);
				for(int i = 0; i < currentList.length(); i++) {
					list.put(EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), currentList.getJSONObject(i)));
				}
				// getBoolean throws if the response has no list_info or has_more_rows, which ends
				// the loop with an exception.
				if(result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows")) {
					startIndex += rowCount;
				}
				else {
					hasMoreRows = false;
				}
			}
			else {
				return null;
			}
		} 
		return list;	
	}
    
    /**
     * Uses the entity's plural name as the response key and its registered path as the URL.
     */
    public static JSONArray getList(String entityName, JSONObject searchCriteriaOrFields, String sortField, boolean asc, String[] fieldsRequired) throws Exception {
		Entity entity = Entity.getByName(entityName);
		return getList(entityName, entity.getPluralName(), entity.getPath(), searchCriteriaOrFields, sortField, asc, fieldsRequired, null, null);	
	}
    
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc, String[] fieldsRequired, JSONArray groupByFields) throws Exception {
    	return getList(entityName, responseKey, url, searchCriteriaOrFields, sortField, asc, fieldsRequired, groupByFields, null);
    }
    
	/**
	 * The shorter getList overloads below only fill in defaults: ascending order, no sort field,
	 * no required fields, no grouping and no filter.
	 */
	public static JSONArray getList(String entityName, JSONObject searchCriteriaOrFields) throws Exception {
		return getList(entityName, searchCriteriaOrFields, null, true, null);
	}
	
	public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc) throws Exception {
		return getList(entityName, responseKey, url, searchCriteriaOrFields, sortField, asc, null, null, null);
	}
	public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields) throws Exception {
		return getList(entityName, responseKey, url, searchCriteriaOrFields, null, true, null, null, null);
	}
	public static JSONArray getList(String entityName, String responseKey, String url) throws Exception {
		return getList(entityName, responseKey, url, null, null, true, null, null, null);
	}
	public static JSONArray getList(String entityName, JSONObject searchCriteriaOrFields, String sortField, boolean asc) throws Exception {
		return getList(entityName, searchCriteriaOrFields, sortField, asc, null);
	}
	public static JSONArray getList(String entityName) throws Exception {
		return getList(entityName, null, null, true, null);
	}
    
    /**
     * Passes no entityIds and turns on input key tracking, so calls go through the overload that
     * skips authorization.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray,
            boolean isImport, Long userid, ListInfo listInfo) throws Exception
    {
    	return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, isJSONArray, isImport, userid, listInfo, true);
    }
    
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL)
            throws Exception
    {
    	return getAPIResultFormJSON(entityId, operation, entityName, pJSON, apiURL, false, false, null, null);
    	
    }
    
    /**
     * Goes to the 13-argument overload, which does not set skipAuthorization, unlike the
     * 9-argument variant above.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray,
            boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn) throws Exception
    {
    	return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, isJSONArray, isImport, userid, listInfo, beginNewTxn, null, true);
    }
    
    /**
     * Single-object input only: no array, no import, no user id and no ListInfo.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, Long[] entityIds, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, boolean beginNewTxn)
            throws Exception
    {
    	return getAPIResultFormJSON(entityId, entityIds, operation, entityName, pJSON, apiURL, false, false, null, null, beginNewTxn, null, true);
    }
    
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, boolean beginNewTxn)
            throws Exception
    {
    	return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, beginNewTxn);
    }
    
    /**
     * Wraps the raw list_info JSON in a ListInfo before delegating; used by getList for each page.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, JSONObject listinfo)
            throws Exception
    {
    	ListInfo listInfo = new ListInfo(listinfo);
    	return getAPIResultFormJSON(entityId, operation, entityName, pJSON, apiURL, false, false, null, listInfo);
    }
    
    /**
     * The handler is cast to DefaultEntityHandler, so an entity served by another handler type
     * throws ClassCastException here.
     */
    public static JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception{
    	APIHandler handler = EntityLocator.getEntityHandler(refEntity);
        JSONObject refEntityPartialData = ((DefaultEntityHandler)handler).getPartialData(refEntityId);
        return refEntityPartialData;
    }
    
    /**
     * At top level the relationship's plural name is used; under a parent the navigated field's
     * name is used instead.
     */
    public static String getPluralName(NavigationInfo navigationInfo, ManyToManyRelationship relationship){
    	if(navigationInfo == null){
    		return relationship.getPluralName();
    	}
    	else{
    		return navigationInfo.getRefField().getName();
    	}
    }
    
    /**
     * firstTokenInPath is used only with no navigation, when the entity has paths and the token is
     * non-null; every other top-level case falls back to the plural name.
     */
    public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath){
    	if(navigationInfo == null)
		{ 
			if(entity.getPaths() != null){
				String pathStr = firstTokenInPath;
				if(pathStr != null){
					return pathStr;
				}
			}
		}
		else{
			return navigationInfo.getRefField().getName();
		}
    	return entity.getPluralName();
    }
    
    /**
     * Walks the grandparent chain and records parent entity name to parent id for each level that
     * has an id, innermost parent first. A level with a null id is skipped but the walk goes on. A
     * repeated entity name overwrites the value and keeps its first position in the LinkedHashMap.
     */
    private static Map<String, Long> fillEntityIDMap(APIRequest apiRequest, LinkedHashMap<String,Long> map, NavigationInfo navInfo){
        if(navInfo == null){
            return map;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        if(parentId != null){
        	map.put(parentEntity.getName(), parentId);
        }
        return fillEntityIDMap(apiRequest, map, navInfo.getGrandParentInfo());
    }
    
    /**
     * Parses a path such as "/a/5/b/7/c" into a chain of NavigationInfo links. "a" picks the root
     * entity by path "/a", "5" becomes the pending id, and "b" is looked up as a field of that
     * entity, giving a link (a, 5, b) whose ref entity becomes current. "7" and "c" then add a
     * link on b's ref entity that points back to the first. The last link is returned, so a
     * single-token path returns null, and an id after the last field is not kept.
     */
    public static NavigationInfo getNavigationInfo(String path) {
    	if(path == null){
    		return null;
    	}
    	// The root lookup adds its own leading slash, so one is stripped here to keep the first
    	// token from being empty.
    	if(path.startsWith("/")){
    		path = path.substring(1);
    	}
    	String[] tokens = path.split("/");
    	Entity curEntity = null;
    	Field field = null;
    	Long id = null;
    	int len = tokens.length;
    	NavigationInfo navInfo = null;
    	
    	for(int i = 0; i < len; i++){
    		String token = tokens[i];
    		if(i == 0){
    			curEntity = Entity.getByPath("/"+token);
    			continue;
    		}
    		Long tempId = null;
    		try{
    			// Any token that parses as a Long is an id for the current entity; other tokens
    			// fall through to the field lookup.
    			tempId = new Long(token);
    		}
    		catch(NumberFormatException e){
    			
    		}
    		if(tempId != null){
    			id = tempId;
    			continue;
    		}
    		
    		field = EntityFields.getFieldByName(curEntity, token);
    		// Only the token right after the root may name a dynamic entity instead of a field;
    		// when it resolves, that entity becomes current and no link is added.
    		if(field == null && curEntity.isDynamicEntity() && i == 1) {
    			Entity entity = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicEntity(token, curEntity);
    			if(entity != null) {
    				curEntity = entity;
    				continue;
    			}
    		}
    		// Each non-numeric token after the first must name a field with a ref entity, since
    		// the next step reads field.getRefEntity().
    		navInfo = new NavigationInfo(curEntity, id, field, navInfo);
    		curEntity = field.getRefEntity();
    		// Resets the id so a following field without its own id is not tied to the previous
    		// entity's id.
    		id = null;
    	}
    	return navInfo;
    }
    
    /**
     * The invokeAPICall overloads below fill in defaults (no convenience operation, no user id,
     * key tracking off) and end in SDPAPIUtil.invokeAPICall.
     */
    public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName, JSONObject inputData,NavigationInfo navInfo,Boolean skipAuthorization, HashMap transientObj) throws Exception
    {
    	return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, transientObj);
    }
    
    public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName, JSONObject inputData,NavigationInfo navInfo,Boolean skipAuthorization, Long userId, HashMap transientObj) throws Exception
    {
    	return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, userId, transientObj);
    }
    
    public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName, JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization, HashMap transientObj) throws Exception
    {
    	return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, null, false, transientObj);
    }
    
    public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName, JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization, Long userId, HashMap transientObj) throws Exception
    {
    	return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, userId, false, transientObj);
    }
    
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, 
    		String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception
    {
    	return SDPAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, userId, trackKeys, transientObj);
    }
    
    /**
     * Runs a GET list call and returns the request itself; callers read the outcome from its
     * result. The caller's listInfo object is changed in place when a search rule or required
     * fields are given.
     */
    public static APIRequest invokeListAPICall(String entityName,JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo,Boolean skipAuthorization) throws Exception
    {
    	Entity entity = Entity.getByName(entityName);
		
		// Cast to EntityHandler, so the entity's handler must implement it.
		EntityHandler eHandler =  (EntityHandler) EntityLocator.getEntityHandler(entity);
		
		APIRequest newAPIRequest= null;
		
		if(listInfo == null){
			listInfo = new JSONObject();
		}
		if(searchRule != null){
			listInfo.put("search_criteria",searchRule);
		}
		if(fieldsReq != null){
			listInfo.put("fields_required",fieldsReq);
		}
		newAPIRequest = APIRequest.getInstance(new InputData(entity,listInfo), navInfo, true, EntityOperation.GET);
		newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
		 
		eHandler.handleAPICall(newAPIRequest);
		
		return newAPIRequest;
    }
    
    /**
     * The handler and input come from the entity argument; listinfo becomes the input data, with
     * an empty object when null.
     */
    public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName, JSONObject listinfo, Entity entity, NavigationInfo navInfo, String conveinenceOperation, String convenienceOperationParam) throws Exception
    {
    	EntityHandler eHandler =  (EntityHandler) EntityLocator.getEntityHandler(entity);
		
		APIRequest newAPIRequest= null;
		
		listinfo= listinfo == null ? new JSONObject() : listinfo;
		InputData ip = new InputData(entity,listinfo);
		// Setting the id after construction lets one InputData shape serve both single-record and
		// list calls.
		if(entityID != null) {
			ip.setEntityId(entityID);
		}
		newAPIRequest = APIRequest.getInstance(ip, navInfo, true, operationName);
		
		// Convenience operation and its parameter are written only when supplied, so the defaults
		// from getInstance stay otherwise.
		if(conveinenceOperation != null)
		newAPIRequest.convenienceOperationName = conveinenceOperation;  
		
		if(convenienceOperationParam != null) {
			newAPIRequest.convenienceOperationParam = convenienceOperationParam;
		}
		eHandler.handleAPICall(newAPIRequest);

		return newAPIRequest;
    }
    
	/**
	 * Fetches one record with a null body and no transient values, then reads the result under the
	 * entity name as key.
	 */
	public static EntityBeanObject  invokeAPIandGetBeanObject(String entityName,Long entityId,NavigationInfo navInfo,Boolean skipAuthorization) throws Exception
    {
    
		APIRequest apiRequest = invokeAPICall(entityName, entityId, EntityOperation.GET, null, navInfo, skipAuthorization, null);
		
        JSONObject resultJSON = (apiRequest.er.getResultJSON(EntityOperation.GET)).optJSONObject(entityName);
        
        return EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), resultJSON);	
		
    }
	
	/**
	 * Runs the "metainfo" convenience GET with no navigation and returns its "metainfo" object, or
	 * null when the final status is not SUCCESS. Each call runs the handler again; nothing is
	 * cached here.
	 */
	public static JSONObject getMetaInfo(Entity entity) throws Exception {
		APIRequest req = APIRequest.getInstance(new InputData(entity, new JSONObject()), null, true, EntityOperation.GET);
		req.convenienceOperationName = "metainfo";
		EntityLocator.getEntityHandler(entity).handleAPICall(req);
		APIResult result = req.result;
		if(result.er.getFinalStatus() == MessageType.SUCCESS)
		{
			return result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
		}
		return null;
	}
	
	/**
	 * Lookup order: the top-level "fields" map, then the field's group entry when the field
	 * declares a group, then "udf_fields.fields". Null when metadata is missing or no step finds
	 * the name. The group step uses getJSONObject, so a declared group missing from metadata
	 * throws.
	 */
	public static JSONObject getFieldDetails(Entity entity, String fieldName) throws Exception{
		JSONObject metaInfo = getMetaInfo(entity);
		if(metaInfo != null) {
			JSONObject fields = metaInfo.getJSONObject("fields");
			if(fields.has(fieldName)) {
				return fields.getJSONObject(fieldName);
			}
			else {
				Field field = entity.getFieldByName(fieldName);
				if(field != null && field.getGroup() != null) {
					return fields.getJSONObject(field.getGroup()).getJSONObject("fields").getJSONObject(fieldName);
				}
				else if(fields.has("udf_fields") && fields.getJSONObject("udf_fields").has("fields")) {
					JSONObject udfs = fields.getJSONObject("udf_fields").getJSONObject("fields");
					if(udfs.has(fieldName)) {
						return udfs.getJSONObject(fieldName);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * UDF names starting with "udf_" count as picklists when display_type is exactly "picklist",
	 * "string" or "Pick List"; other fields count only when type is "lookup". matches needs the
	 * whole string to match, so "picklist2" is rejected.
	 */
	public static boolean isPickListField(Entity entity, String fieldName) throws Exception{
		JSONObject fieldDetails = getFieldDetails(entity, fieldName);
		if(fieldDetails == null) {
			return false;
		}
		if(fieldName.startsWith("udf_")) {
			return fieldDetails.optString("display_type").matches("picklist|string") || fieldDetails.optString("display_type").equals("Pick List");
		}
		else {
			return fieldDetails.optString("type").equals("lookup");
		}
	}
	
	/**
	 * With a null value, builds a search rule on the ref entity's identifier field with a null
	 * value and reports whether the filtered allowed values for the field are non-empty. With a
	 * value, it loads the ref entity record and asks the handler for its allowed id. Any
	 * exception, including an unknown field, gives false.
	 */
	public static boolean isAllowedValueForField(Entity entity, String fieldName, Long value) {
		try {
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if(value == null) {
				String fieldForCrit = fieldName + "." + field.getRefEntity().getIdentifierField().getName();
				JSONObject crit = RuleParser.getCriteriaObject(fieldForCrit, null, 0);
				ListInfo li = new ListInfo(new JSONObject().put("search_criteria", crit));
				AllowedValues allowedValues = ((EntityHandler)EntityLocator.getEntityHandler(field.getRefEntity())).getAllowedValues(entity, field, null, null, null, li);
				JSONArray values = allowedValues.getAllowedValuesAsJSON().getJSONArray(fieldName);
				return values.length() > 0;
			}
			else {
				return ((EntityHandler)EntityLocator.getEntityHandler(field.getRefEntity())).checkAllowedValueAndGetID(entity, field, null, SDPAPIUtil.getEntityBeanObject(field
						.getRefEntity().getName(), value), null) != null; 
			}
		}
		catch(Exception ex) {
			return false;
		}
		
	}
	
	public static EntityBeanObject getUDFDetails(Long udfId){
	    return getEntityBeanObject("udf_field", udfId);
	  }
	  
	  public static JSONArray getAllowedValuesForUDF(Long udfId, String entityName) throws Exception {
	    // The default name joins the prefix and id, so id 12 gives "udf_pick_12"; release UDFs
	    // instead use the name stored on the udf_field record.
	    String udfName = "udf_pick_" + udfId;
	    if("release".equals(entityName)){
	      EntityBeanObject udfDetails = getUDFDetails(udfId);
	      udfName = udfDetails.getString("name");
	    }
	    
	    return getAllowedValuesForUDF(udfName, entityName);
	  }
	  
	  /**
	   * Lists options under the entity's path plus "/udf_fields/" and the UDF name, asking for one
	   * page with row_count 100; no further pages are fetched here. Errors are printed and give
	   * null, as does a missing result.
	   */
	  public static JSONArray getAllowedValuesForUDF(String udfName, String entityName) throws Exception {
	    String urlPath = Entity.getByName(entityName).getPath() + "/udf_fields/" + udfName;
	    JSONObject eob = null;
	    try {
	      eob = SDPAPIUtil.invokeListAPICall("option", new JSONObject().put("row_count", 100), urlPath, null, true, true).result
	          .getResultJSON(EntityOperation.GET);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    if(eob != null){
	      return eob.getJSONArray(udfName);
	    }
	    return null;
	    
	  }
	  
	  /**
	   * Returns the first field in the parent's field map whose ref entity equals refEntity, so
	   * with several matches the map's iteration order decides; null when none match.
	   */
	  public static String getFieldName(Entity parentEntity, Entity refEntity){
	    Map<String, Field> fieldMap = EntityFields.getFieldMap(parentEntity);
	    for (Field field : fieldMap.values()) {
	      if(refEntity.equals(field.getRefEntity())){
	        return field.getName();
	      }
	    }
	    return null;
	  }
	
	public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId){
		return getEntityBeanObject(entityName, entityId, null);
	}
	
	/**
	 * Fetches one record with authorization and basic validation skipped. A non-SUCCESS status or
	 * any exception gives null. The cast relies on the GET result holding the record as an
	 * EntityBeanObject.
	 */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId, Long userId){
		try {
			Entity entity = Entity.getByName(entityName);
			InputData inputData = new InputData(null, entity, entityId);
			// An entity with a single-segment path gets null here too, since getNavigationInfo
			// adds no link for one token.
			NavigationInfo navInfo = (entity.getPath() == null) ? null : getNavigationInfo(entity.getPath());
			APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET);
			apiRequest.requestPolicy.skipAuthorization = true;
			apiRequest.requestPolicy.skipBasicValidation = true;
			if(userId != null){
				apiRequest.userId = userId;
			}
			APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
			if(!result.er.getFinalStatus().equals(MessageType.SUCCESS)){
				return null;
			}
			return (EntityBeanObject) result.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
		} catch(Exception ex){
			return null;
		}
		
	}
	
	/**
	 * Caches partial data in the current request's transient values under "_" + name + "_" + id,
	 * so entity "x" with id 7 uses "_x_7". Without a current request nothing is cached and each
	 * call reaches the handler. A cached null is treated as a miss and fetched again; exceptions
	 * give null and are not cached.
	 */
	public static EntityBeanObject getPartialData(String entityName, Long entityId){
		EntityBeanObject eob = null;
		if(APIContext.getAPIRequest() != null) {
			eob = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("_" + entityName + "_" + entityId);
		}
		if(eob == null) {
			try{
				Entity entity = Entity.getByName(entityName);
				DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
				eob = handler.getPartialData(entityId);
				if(APIContext.getAPIRequest() != null) {
					APIContext.getAPIRequest().setTransientValue("_" + entityName + "_" + entityId, eob);	
				}
			}catch(Exception ex){
				eob = null;
			}
		}
		return eob;
	}
	
	/**
	 * Batch form with no request-level cache; any exception, including a handler that is not a
	 * DefaultEntityHandler, gives null.
	 */
	public static JSONArray getPartialData(String entityName, Long[] entityIds){
		try {
			Entity entity = Entity.getByName(entityName);
			DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
			return handler.getPartialData(entityIds);
		} catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * For each name, the label is the metadata "name", then "display_name", then the I18N field
	 * name, and the raw name when there is no metadata. For change and release, a name with no
	 * metadata is first tried as a role id, using that role's name when found. An exception stops
	 * the loop and logs, so the list returned may hold only the names handled before it.
	 */
	public static List<String> getFieldDisplayNames(JSONArray fieldNames, Entity entity) throws Exception {
		List<String> fieldDispNames = new ArrayList<>();
		try {
			for(int i = 0; i < fieldNames.length(); i++) {
				String name = fieldNames.getString(i);
				JSONObject field = getFieldDetails(entity, name);
				String entityName = entity.getName();
				if(field == null && (("change".equals(entityName)) || "release".equals(entityName))){
				  String roleEntity = "release".equals(entityName) ? "release_role" : "change_role";
				   try{
					   // Non-numeric names throw here and are ignored, so they fall through to the
					   // raw-name fallback below.
					   Long roleId = Long.valueOf(name);
					   EntityBeanObject role = getPartialData(roleEntity, roleId);
					   if(role != null){
						   fieldDispNames.add(role.getString("name"));
						   continue;
					   }
				   } catch(Exception ex){
				   }
				}
				fieldDispNames.add(field == null ? name : field.has("name") ? field.getString("name") : field.has("display_name") ? field.getString("display_name") : I18NUtil.getI18NFieldName(entity.getName(),
						name));
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting field display names for the entity: {0}", new Object[] {entity.getName()});
		}
		return fieldDispNames;
	}
	
	/**
	 * A "fields" entry wins over a single "field"; with neither, an empty list is passed on.
	 */
	public static List<String> getMessageFieldDisplayNames(Message msg, Entity entity) throws Exception{
		JSONArray fieldNames = new JSONArray();
		if(msg.getMessageJSON().has("fields")) {
			fieldNames = msg.getMessageJSON().optJSONArray("fields");	
		}
		else if(msg.getMessageJSON().has("field")) {
			fieldNames.put(msg.getMessageJSON().optString("field"));
		}
		return getFieldDisplayNames(fieldNames, entity);
	}
	
	/**
	 * A non-blank "message" is used as the resource key, formatted with the whole field-name list
	 * as one argument when the list is non-empty, and returned unchanged otherwise. With a blank
	 * message, codes 4001, 4009, 4012 and 4008 map to fixed keys formatted with the field names. A
	 * null message, missing JSON or any other code gives the empty string.
	 */
	public static String getMessageAsString(Message msg, Entity entity) throws Exception {
		if (msg != null && msg.getMessageJSON() != null) {
			if(!msg.getMessageJSON().optString("message").trim().isEmpty()) {
				String message = msg.getMessageJSON().optString("message");
				List<String> fields = getMessageFieldDisplayNames(msg, entity);
				if(fields != null && !fields.isEmpty()) {
					message = SDResourceBundle.getI18nMsg(message, new Object[] {fields});
				}
				return message;
			}
			else {
				if(msg.getErrorCode() == 4001) {
					return SDResourceBundle.getI18nMsg("sdp.api.errors.invalid_input", new Object[] {getMessageFieldDisplayNames(msg, entity)});
				}
				else if(msg.getErrorCode() == 4009) {
					return SDResourceBundle.getI18nMsg("sdp.api.errors.non_editable_field", new Object[] {getMessageFieldDisplayNames(msg, entity)});
				}
				else if(msg.getErrorCode() == 4012) {
					return SDResourceBundle.getI18nMsg("sdp.api.errors.value_not_provided", new Object[] {getMessageFieldDisplayNames(msg, entity)});
				}
				else if(msg.getErrorCode() == 4008) {
					return SDResourceBundle.getI18nMsg("sdp.api.errors.not_unique", new Object[] {getMessageFieldDisplayNames(msg, entity)});
				}
			}
		}
		return "";
	}
}
