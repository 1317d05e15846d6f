/*
 * Gathers static helpers for workflow administration. It looks up action types and modules through
 * in-process v3 API GET calls, caching the action type list in the admin configuration cache, and
 * decides which fields a field-update action may set in each module. It writes system log entries
 * for changes to workflow entities and deletes field-update rows whose values were removed. It
 * also probes a URL with a timed HTTP GET, maps department and group criteria to same-named ones
 * in another site, and works out which single module (change, request or release) the requested
 * records belong to. The methods share no state except the logger and the constant tables.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CacheConstantsForWF;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowActionUtil 
{
	public static Logger logger = Logger.getLogger(WorkflowActionUtil.class.getName());
	
	public static final String RULE = "BusinessRule";
	public static final String TRIGGER = "Trigger";
	
	/**
	 * Holds the same seven names that WFAction's getTypeName returns, so a new action kind has to
	 * be added in both places.
	 */
	public static final HashSet<String> WORKFLOWACTIONS = new HashSet<String>() 
    {
		private static final long serialVersionUID = 5518980700788742556L;

		{
			add("Webhook");
            add("FieldUpdate");
			add("Abort");
			add("Notification");
			add("Task");
			add("CustomFunction");
			add("InvokeURL");
       }
    };

    /**
     * Each constant pairs a type name such as "FieldUpdate" with an entity name such as
     * "wffieldupdate". The type name has the same form as the keys of getActionTypes' map and the
     * STATEMENTTYPE value compared in clearDeletedFieldUpdateActionRows.
     */
    public enum WFAction{
    	FIELDUPDATE("FieldUpdate","wffieldupdate"),
    	NOTIFICATION("Notification", "wfnotification"),
    	CUSTOMFUNCTION("CustomFunction", "wfcustomfunction"),
    	TASK("Task", "wftask"),
    	ABORT("Abort", "wfabort"),
    	WEBHOOK("Webhook","wfwebhook"),
    	INVOKEURL("InvokeURL", "invokeurl");
    	
    	private String entity=null;
    	private  String name=null;
    	WFAction(String name, String entity){
    		this.name = name;
    		this.entity = entity;
    		
    	}
    	public String getTypeName () {
    		return name;
    	}
    	public String getEntityName () {
    		return entity;
    	}
    }
    
    /**
     * Returns null when the name is not among the loaded types, including when getActionTypes hit
     * an error and returned an empty map.
     */
    public static Long getActionTypeIdByName(String typeName){
    	return getActionTypes().get(typeName);
    }
    /**
     * Runs a GET for one record in-process through the entity's own handler and unwraps the
     * record, which the result keys by the entity's singular name. For example,
     * {"workflow_module": {...}} yields the inner object. Returns null unless the final status is
     * SUCCESS.
     */
    public static JSONObject doInternalAPICall(Entity entity, Long id) throws Exception{
    	APIHandler handler = EntityLocator.getEntityHandler(entity);
    	InputData data = new InputData(null, entity,id);
		APIRequest request = APIRequest.getInstance(data, null, true, EntityOperation.GET);
		JSONObject obj = null;
		handler.handleAPICall(request);
		if(request.er.getFinalStatus() == MessageType.SUCCESS){
			obj = request.result.er.getResultJSON(request.operation);
		}
		return obj == null ? null : obj.getJSONObject(entity.getName());
		
	}
    /**
     * Builds a map from type name to id for the statement types matched by the is_action search.
     * The JSON array comes from the admin config cache. On a miss it is fetched with one GET of up
     * to 100 rows starting at index 1, then cached under the Statement_Type table. The map is
     * rebuilt from the array on every call, so each caller gets its own new map.
     */
    public static Map<String, Long> getActionTypes() {
				JSONArray typeArr =(JSONArray) CacheUtil.getFromCache("STATEMENT_TYPE_JSONARR", CacheConstantsForWF.CacheSegment.ADMIN_CONF);
				Entity entity = Entity.getByName("statement_type");
				Map<String, Long> types=new HashMap<String, Long>();
				if(typeArr == null) {
					JSONObject listInfo = new JSONObject();
					listInfo.put("start_index", 1);
					listInfo.put("row_count", 100);
					JSONObject search = RuleParser.getCriteriaObject("is_action",true,0);
					listInfo.put("search_criteria",search );
					InputData inputData = null;
					try {
						inputData = new InputData(entity, listInfo);
					} catch (SDPAPIException e1) {
						e1.printStackTrace();
					}

					try{
						APIRequest req = APIRequest.getInstance(inputData,null, true,EntityOperation.GET);
						req.getAPIHandler().handleAPICall(req);
						// Only a successful result is cached. On any other status typeArr stays
						// null, nothing is cached, and the next call queries the API again.
						if(req.er.getFinalStatus() == MessageType.SUCCESS) { 	// if api call  is success
							JSONObject resp =  req.result.getResultJSON(EntityOperation.GET); 
							typeArr = resp.optJSONArray(entity.getPluralName());
							
							CacheUtil.addToCache("STATEMENT_TYPE_JSONARR", typeArr, CacheConstantsForWF.CacheSegment.ADMIN_CONF,Arrays.asList("Statement_Type"));
						}
					}catch (Exception e) {
						// Any failure of the lookup returns the empty map without caching
						// anything.
						return types;
					}
				
				}	
					if(typeArr != null && typeArr.length() > 0){
						Field id = EntityFields.getIdentifierField(entity);
						Field name = EntityFields.getFieldByColumnName(entity, "STATEMENTTYPE");
						// Each row is read first through an entity bean. If that throws, the raw
						// JSON is read using the names of the STATEMENTTYPE field and the
						// identifier field. A later row with the same type name overwrites an
						// earlier one.
						for(int i=0;i<typeArr.length();i++){
							try{
								EntityBeanObject typeEbo = EntityBeanObject.getNewBeanObject(entity, (JSONObject) typeArr.get(i));
								types.put(typeEbo.optString(name),typeEbo.getId());
							}catch(Exception e){
								JSONObject obj = typeArr.optJSONObject(i);
								if(obj != null){
									types.put(obj.getString(name.getName()),obj.getLong(id.getName()));
								}

							}
						}
					}
				 
				return types;
	}
    
	/**
	 * Keys must equal the module entity's name, because isFieldUpdateSupportedField looks them up
	 * by moduleEnt.getName(). Dotted entries such as "back_out_plan.description" are matched as
	 * whole strings. The Arrays.asList lists are fixed-size, so entries can be changed here but
	 * not added at run time.
	 */
	public static final Map<String, List<String>> FIELDUPDATE_SUPPORTED_FIELDS = new HashMap<String, List<String>>(){
		private static final long serialVersionUID = -5876573061258531344L;

		{
    	put("request", Arrays.asList("urgency", "technician", "subcategory", "status", "request_type", "priority", "mode", "level", "item", "impact", "group", "category", "assets", "template", "configuration_items","service_category"));
    	put("change", Arrays.asList( "category", "risk", "change_type", "impact", "item", "priority", "reason_for_change", "subcategory", "urgency", "site", "group", "change_owner", "closure_code", "back_out_plan.description", "checklist.description", "close_details.description", "impact_details.description", "release_description.description", "review_details.description", "roll_out_plan.description", "uat_description.description", "services", "assets", "configuration_items"));
    	put("release", Arrays.asList("category", "risk", "release_type", "impact", "item", "priority", "reason_for_release", "subcategory", "urgency", "site", "group", "release_engineer", "closure_code", "back_out_plan.description", "checklist.description", "close_details.description", "impact_details.description", "roll_out_plan.description", "services", "assets", "configuration_items"));
		}
    };
    
    /**
     * Searches modules by name and returns the id of the first match. Any failure returns null: a
     * failed call, a missing "workflow_modules" key, or an empty array, where getJSONObject(0)
     * throws.
     */
    public static Long getModuleIDByName(String moduleName){
    	try{
    		JSONObject crit = RuleParser.getCriteriaObject("name", moduleName, 0);
    		JSONObject inputData = new JSONObject().put("list_info", new JSONObject().put("search_criteria", crit));
    		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("workflow_module", null, EntityOperation.GET, inputData, null, true, null);
    		JSONArray moduleArray = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("workflow_modules");
    		 return moduleArray.getJSONObject(0).getLong("id");
    	}
    	catch(Exception ex){
    		 return null;
    	}
    	
    	
    }
    /**
     * Unlike getModuleIDByName, this catches nothing, so a failure while loading the bean reaches
     * the caller.
     */
    public static String getModuleNameById(Long modId){
    	EntityBeanObject moduleObject = WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_module", modId);
		return moduleObject.optString("name");
    }
	/**
	 * A request parameter wins over the view state. The state value is used only when the
	 * parameter is absent (null), not when it is an empty string, and the cast assumes the state
	 * holds a String.
	 */
	public static String getParameter(ViewContext viewCtx, String paramName) {
		String retVal = viewCtx.getRequest().getParameter(paramName);
		if(retVal == null){
			retVal = (String)viewCtx.getStateParameter(paramName);
		}
		return retVal;
	}

	/**
	 * Returns true when either the Field's own name or the caller's fieldName is listed, so a
	 * dotted path like "checklist.description" can match through fieldName. A module without an
	 * entry here always gives false.
	 */
	public static boolean isFieldUpdateSupportedField(Field field, Entity moduleEnt, String fieldName) {
		List<String> fields = FIELDUPDATE_SUPPORTED_FIELDS.get(moduleEnt.getName());
		if(fields != null ){
			if(fields.contains(field.getName()) || fields.contains(fieldName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes one Admin system log entry for an add, update or delete and reports whether it was
	 * written; any exception is logged and turns into false. When isModuleBased is true, the
	 * module's display name is taken from the old bean if there is one, otherwise from the new
	 * bean. That name is translated and becomes the prefix of the sub-module label.
	 */
	public static boolean generateSystemLogsForCUDoperations(EventType type, String subModule, String entityName, Long entityId, EntityEvent event, boolean isModuleBased) {
		try
		  {
		    String userEmail = ServiceDeskUtil.getInstance().getUserEMailID(APIContext.getLoggedInUserId());
		    String module = "Admin";
		    String subModuleStr = "";
		    String operationStr = null;
		    String singular_module_name_i18nkey = null ;
		    
		    if(isModuleBased){
		    	 
			    if(event.old_ro_beanobj != null){
			    	EntityBeanObject obj = EntityBeanUtil.getTempObject("workflow_module", ((JSONObject)event.old_ro_beanobj.get("module")).getLong("id"));
			    	obj.setPartialObject(true);
			    	singular_module_name_i18nkey = (String) obj.opt("display_name");
			    	
			    }else{
			    	EntityBeanObject obj = EntityBeanUtil.getTempObject("workflow_module", ((JSONObject)event.new_beanobj.get("module")).getLong("id"));
			    	obj.setPartialObject(true);
			    	singular_module_name_i18nkey = (String) obj.opt("display_name");
			    }
		    }
		    
		    if(singular_module_name_i18nkey != null){
		    	 subModuleStr = SDResourceBundle.getI18nMsg(singular_module_name_i18nkey);
		    }
		    // Codes passed on to the log: ADD gives 1, UPDATE 2, DELETE and MARKED_AS_DELETED 3,
		    // and any other event type keeps 4.
		    int operation = 4;
		    if (type == EventType.ADD) {
		      
		      operationStr = "added";
		      operation = 1;
		    }
		    else if (type == EventType.UPDATE) {
		    
		      operationStr = "updated";
		      operation = 2;
		    }
		    else if (type == EventType.DELETE) {
		    
		      operationStr = "deleted";
		      operation = 3;
		    }
		    else if (type == EventType.MARKED_AS_DELETED) {
			      
			      operationStr = "marked as deleted";
			      operation = 3;
		    }
		    
		   
		    String logMsg = "User: " + userEmail + " " + operationStr + " the ";
		    
		    if (subModule.equals("Custom Function")) {
		    	logMsg = logMsg + "Action: ";
		    } 
		    
		    // For example, a translated module name "Request" and the sub-module "Trigger" give
		    // the label "Request Trigger". A Business Rule (any letter case) keeps only its own
		    // name. Without a module name the label is " Trigger", with a leading space.
		    if(!subModule.equalsIgnoreCase("Business Rule"))
		    {
		    	subModuleStr = subModuleStr+" "+subModule;
		    }
		    else
		    {
		    	subModuleStr = subModule;
		    }
    	    // For an update of a Trigger named X with id 5, the message reads "User: " followed by
    	    // the e-mail id and then "updated the Trigger 'X' (id:5)".
    	    logMsg = logMsg + subModule + " '" + entityName + "' (id:" + entityId + ")";
		    
		    HdServiceDeskUtil.getInstance().populateSystemLog(module, subModuleStr,
					logMsg, "-", 2, operation);
		    return true;
		  } catch (Exception e) { logger.log(Level.SEVERE, "Failure in setting system logs: ", e);}
		  return false;
	}

	
	/**
	 * Passes a null module id, so FieldUpdate actions of every module are considered.
	 */
	public static void clearDeletedFieldUpdateActionRows(String module, List<String> deleted, Criteria siteCrit)
			throws DataAccessException, Exception {
		clearDeletedFieldUpdateActionRows(module, deleted, siteCrit, null);
	}
	/**
	 * Deletes WFFieldUpdate rows whose FIELDNAME matches module and whose FIELDVALUE is one of the
	 * deleted values. Only rows belonging to actions of statement type FieldUpdate are affected,
	 * optionally narrowed by siteCrit and moduleId. Every failure is caught and logged, so the
	 * caller is not told when nothing was deleted.
	 */
	public static void clearDeletedFieldUpdateActionRows(String module, List<String> deleted, Criteria siteCrit,Long moduleId)
			throws DataAccessException, Exception {
		try{
			// "requesttype" in any letter case is rewritten to "request_type" before it is
			// compared with FIELDNAME.
			if(module.equalsIgnoreCase("requesttype")){
				module = "request_type";
			}
			// This subquery yields the ids of FieldUpdate actions, and delCriteria below restricts
			// the delete to rows whose action id is among them.
			SelectQueryImpl delsubQuery = new SelectQueryImpl(Table.getTable("WorkFlowAction"));
			delsubQuery.addSelectColumn(Column.getColumn("WorkFlowAction", "WFACTIONID"));
			delsubQuery.addJoin(new Join("WorkFlowAction", "Statement_Type", new String[] {"TYPEID"}, new String[] {"STATEMENTTYPEID"}, 2));
			Criteria subQueryCrit =	new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPE"), "FieldUpdate", 0);
			if(siteCrit != null){
				subQueryCrit = subQueryCrit .and(siteCrit);
			}
			if(moduleId != null){
				Criteria moduleCri = new Criteria(Column.getColumn("WorkFlowAction", "MODULEID"), moduleId, 0);
				subQueryCrit = subQueryCrit.and(moduleCri);
			}
			delsubQuery.setCriteria(subQueryCrit);
			Criteria delCriteria = new Criteria(Column.getColumn("WFFieldUpdate", "WFACTIONID"), new DerivedColumn("WFACTIONID", delsubQuery), 8);
			delCriteria = delCriteria.and(new Criteria(Column.getColumn("WFFieldUpdate", "FIELDNAME"), module, 0, false));
			delCriteria = delCriteria.and(new Criteria(Column.getColumn("WFFieldUpdate", "FIELDVALUE"), deleted.toArray(), 8));
			ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Failure in clearing field update action: ", e);
		}
		
	}
	
	/**
	 * Sends one GET with the given query parameters and headers, and returns true for every
	 * response status except 404. Only http and https URLs without an explicit port are probed;
	 * any other URL returns false with no request. Parse and I/O errors put their message into
	 * validityJSON under "urlValidationMsg" and return false, so validityJSON must not be null on
	 * those paths or on the 404 path.
	 */
	public static boolean isValidUrl(String url,JSONObject headersJSON, JSONObject paramsJSON, JSONObject validityJSON){

		boolean toRet = false;
		CloseableHttpResponse resp = null;
		CloseableHttpClient httpclient = null;

		try {
			URL urlObject = new URL(url);
			// Only URLs without an explicit port and with an http/https scheme are checked with a GET call

			URI uri = urlObject.toURI();
			// getPort() returns -1 when no port is given explicitly
			if(uri.getPort() != -1){
				return toRet;
			}
			String scheme = uri.getScheme();
			if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
				URIBuilder uriToCheck = new URIBuilder(uri);
				// createSystem builds a client that takes its settings, such as proxies, from JVM
				// system properties.
				httpclient = HttpClients.createSystem();
				if(paramsJSON != null) {
					Iterator paramIterator = paramsJSON.keys();
					while(paramIterator.hasNext()) {
						String key = (String)paramIterator.next();
						// Values are cast to String, so a non-string JSON value raises
						// ClassCastException. That exception is not one of the caught types and
						// propagates to the caller.
						String value = (String)paramsJSON.get(key);
						uriToCheck.addParameter(key, value);
					}
				}
				HttpGet getReq = new HttpGet(uriToCheck.build());
				// This default is set before the caller's headers, so a "User-Agent" key in
				// headersJSON replaces it, since setHeader overwrites a header of the same name.
				getReq.setHeader(new BasicHeader("User-Agent",SDDataManager.getInstance().getProductName()));	//set the default user-agent header
				if(headersJSON != null) {
					Iterator headerIterator = headersJSON.keys();
					while(headerIterator.hasNext()) {
						String key = (String)headerIterator.next();
						String value = (String)headersJSON.get(key);
						getReq.setHeader(key, value);
					}
				}

				//timeout in ms 
				RequestConfig rc = RequestConfig.copy(RequestConfig.DEFAULT).setConnectTimeout(3000).setConnectionRequestTimeout(2000).build();
				getReq.setConfig(rc);

				resp = httpclient.execute(getReq);

				//checking for error code
				int statuscode = resp.getStatusLine().getStatusCode();
				// Only 404 counts as invalid. A 500 or 403 response still returns true, and the
				// reason phrase is recorded only for 404.
				if(statuscode == 404) {
					String msg = resp.getStatusLine().getReasonPhrase();
					validityJSON.put("urlValidationMsg", msg);
					toRet = false;
				}else {
					toRet = true;
				}
			}

		} catch (URISyntaxException exception) {

			validityJSON.put("urlValidationMsg", exception.getMessage());
		} catch (MalformedURLException exception) {
			validityJSON.put("urlValidationMsg", exception.getMessage());
		} catch (IOException e) {
			validityJSON.put("urlValidationMsg", e.getMessage());
		} finally {
			try {
				if (resp != null)
				{
					// The body is consumed before closing so the connection can be released. If
					// closing throws, the result is forced to false even after a good status.
					EntityUtils.consume(resp.getEntity());
					resp.close();
					httpclient.close();
				}
			} catch (IOException e) {
				toRet = false;
			}

		}
		return toRet;
	} 
	
	
	
	/**
	 * Maps a department to the department with the same name in siteId and returns its id. Returns
	 * null when that site has none; when several share the name, getFirstValue takes the first.
	 */
	public static Long getEquivalentSiteDepartment(Long defDeptId,Long siteId) throws Exception{
		String deptName = ServiceDeskUtil.getInstance().getDeptName(defDeptId);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),deptName, 0);
		c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
		sql.setCriteria(c1);

		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("DepartmentDefinition")) {
			Long deptId = (Long) dob.getFirstValue("DepartmentDefinition", "DEPTID");
			return deptId;
		}
		return null;
	}
	
	/**
	 * Does for groups what getEquivalentSiteDepartment does for departments, matching
	 * QueueDefinition rows by queue name and site.
	 */
	public static Long getEquivalentSiteGroup(long defGrpId,Long addedSiteID) throws Exception{
		String grpName = QueueUtil.getInstance().getQueueName(defGrpId);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),grpName, 0);
		c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), addedSiteID, 0));
		sql.setCriteria(c1);

		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("QueueDefinition")) {
			Long queueId = (Long) dob.getFirstValue("QueueDefinition", "QUEUEID");
			return queueId;
		}
		return null;
	}

	/**
	 * Rewrites a criteria tree in place for another site. Each department or group value id is
	 * replaced, as a string, by the id of the same-named item in addedSiteID, and values with no
	 * counterpart are dropped. A condition left with no values is replaced by its first child,
	 * which takes the condition's logical operator (AND if none) and the remaining children. If it
	 * has no children it is removed. Nested children are handled recursively.
	 */
	public static void handleCriteriaCopyForSite(JSONArray criteriaArr, Long addedSiteID, boolean isCustomSiteDepartmentAssociation) throws Exception{
		JSONObject criteriaObj, valueObj, firstChild;
		JSONArray valueArr, childArr;
		Long valueToSet = null ;
		int i, k, l;
		
		 if (criteriaArr != null && criteriaArr.length() > 0){
			 for(k = 0; k < criteriaArr.length(); k++){		//loop for all the array elements first level
	    			criteriaObj = criteriaArr.getJSONObject(k);
	    			if((criteriaObj.getString("field").equalsIgnoreCase("department") || criteriaObj.getString("field").equalsIgnoreCase("group")) && criteriaObj.has("values")){ 
	    				valueArr = criteriaObj.getJSONArray("values");
	    				for(l = 0; l < valueArr.length(); l++) { 		//loop for all the array elements second level
	    					valueObj = valueArr.getJSONObject(l);
	    					// Values without an "id" key are kept unchanged.
	    					if(valueObj.has("id")){
	    						valueToSet = criteriaObj.getString("field").equalsIgnoreCase("department") ? getEquivalentSiteDepartment(valueObj.getLong("id"), addedSiteID) : getEquivalentSiteGroup(valueObj.getLong("id"), addedSiteID);
	    						if(valueToSet == null) {
		    							valueArr.remove(l);
		    							// JSONArray.remove shifts later elements left, so l steps
		    							// back to revisit the slot. For example, removing index 1
		    							// of three moves the old index 2 to 1, which would
		    							// otherwise be skipped.
		    							l--;
		    						}else {
		    							valueObj.put("id", valueToSet.toString());
		    						}
	    					}
	    				}
	    				// This also runs when "values" was already an empty array, so such a
	    				// condition is always collapsed.
	    				if(valueArr.length() <= 0 ){
	    					firstChild = null;
 		    					if(criteriaObj.has("children") && criteriaObj.getJSONArray("children").length() > 0){
 		    						childArr = criteriaObj.getJSONArray("children");
 		    						firstChild = childArr.getJSONObject(0);
 		    						firstChild.put("logical_operator", criteriaObj.has("logical_operator")?criteriaObj.get("logical_operator") : "AND");
 		    						// accumulate on an absent key stores a single object rather
 		    						// than an array, so an empty array is created first when more
 		    						// children must be moved.
 		    						if(! firstChild.has("children") && childArr.length() > 1){
 		    							firstChild.put("children",new JSONArray());
 		    						}
 		    						for(i = 1; i < childArr.length(); i++){
 		    							firstChild.accumulate("children", childArr.getJSONObject(i));
 		    						}
 		    					}
 		    					
 		    					if(firstChild != null){
 		    						criteriaArr.put(k, firstChild);
 		    					} else{
 		    						criteriaArr.remove(k);
 		    					}
 		    					// Stepping k back makes the loop process the promoted first child
 		    					// at the same index, including its own department or group values
 		    					// and its children.
 		    					k--;
	    					continue;
	    				}
	    				
	    			}
	    			if(criteriaObj.has("children") && criteriaObj.getJSONArray("children").length() > 0){
	    				handleCriteriaCopyForSite(criteriaObj.getJSONArray("children"), addedSiteID,isCustomSiteDepartmentAssociation);
	    			}
	    		}	    		
		 }
	}

	/**
	 * Loads the requested records by id and checks change, request and release in that order,
	 * returning the first module that every loaded row belongs to. If no module fits, it throws
	 * 4001. It returns null when no ids are given or the entity has no "module" field.
	 */
	public static String sanitizeAndGetModuleForOperation(APIRequest apiRequest) throws Exception{
		String[] modulesToCheck = {"change","request","release"};
		Field idField = apiRequest.entity.getIdentifierField();
		if(apiRequest.isBulkOperation()) {
			if (apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length > 0) {
				Criteria crit = new Criteria(new Column(idField.getTableName(), idField.getColumnName()), apiRequest.inputData.getEntityIDs(), 8);
				DataObject dataObj = ResourcesUtil.getInstance().getPersistenceLite().get(idField.getTableName(),crit);
				
				// Every id must exist. For example, three ids with only two rows found gives
				// "Invalid ids provided", and so does a repeated id: [5,5] has length 2 but loads
				// one row.
				if(dataObj.size(idField.getTableName()) > 0  && apiRequest.inputData.getEntityIDs().length == dataObj.size(idField.getTableName())){
					if(apiRequest.entity.getFieldByName("module") != null) {
						Field moduleField = apiRequest.entity.getFieldByName("module");
						String targetModule = null;
						for (String moduleName : modulesToCheck) {
							DataObject moduleDO = dataObj.getDataObject(idField.getTableName(), new Criteria(new Column(moduleField.getTableName(), moduleField.getColumnName()), WorkflowModuleUtil.getModuleId(moduleName), 0));
							// A module matches only if all rows carry its id. Two change records
							// and one request record match none of the three, so the exception
							// below is thrown.
							if((!moduleDO.isEmpty()) && moduleDO.size(idField.getTableName()) > 0  && apiRequest.inputData.getEntityIDs().length == moduleDO.size(idField.getTableName())){
								targetModule = moduleName;
								break;
							}
						}

						if(targetModule == null){
							throw new SDPAPIException(4001, new JSONObject().put("cause", "Ids provided cannot be a combination of different modules"));
						}
						return targetModule;
					}
				}else{
					throw new SDPAPIException(4001, new JSONObject().put("cause", "Invalid ids provided"));
				}
			}
		}else{
			if (apiRequest.inputData.getEntityId() != null) {
				Criteria crit = new Criteria(new Column(idField.getTableName(), idField.getColumnName()), apiRequest.inputData.getEntityId(), 0);
				DataObject dataObj = ResourcesUtil.getInstance().getPersistenceLite().get(idField.getTableName(),crit);
				if(dataObj.size(idField.getTableName()) > 0){
					if(apiRequest.entity.getFieldByName("module") != null) {
						Field moduleField = apiRequest.entity.getFieldByName("module");
						String targetModule = null;
						for (String moduleName : modulesToCheck) {
							DataObject moduleDO = dataObj.getDataObject(idField.getTableName(), new Criteria(new Column(moduleField.getTableName(), moduleField.getColumnName()), WorkflowModuleUtil.getModuleId(moduleName), 0));
							// A single record whose module is none of change, request or release
							// also ends in the exception below.
							if((!moduleDO.isEmpty()) && moduleDO.size(idField.getTableName()) > 0) {
								targetModule = moduleName;
								break;
							}
						}

						if(targetModule == null){
							throw new SDPAPIException(4001, new JSONObject().put("cause", "Ids provided cannot be a combination of different modules"));
						}
						return targetModule;

						
					}
				}else{
					throw new SDPAPIException(4001, new JSONObject().put("cause", "Invalid ids provided"));
				}
			}
		}

		return null;
    }
    

}
