/*
 * Sends service desk actions to per-module executor classes and runs the automatic rules attached
 * to a record change. getModuleActionExecutor looks up a module name in a properties file that is
 * read once and cached, then builds the executor by reflection. invokeAction uses that executor
 * for a menu click. invokeAutoActionExecutor loads the module's rule DataObject, filters rules by
 * trigger and, for requests, by operational hours, tests each rule's criteria against old and new
 * data, and passes every matching rule's action to the same executor. The other public methods
 * build JSON diff fragments from value lists and load per-module trigger configuration by
 * reflection.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to perform the actions associated with a particular workorder.
 * 
 * For Change, the entity id is change id. For Request, this is request id.
 */
public class ActionExecutionUtil
{
    private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());
    
    /**
     * Created lazily by getInstance, which is synchronized, so concurrent first calls still
     * produce one object; every caller shares this instance and its cached properties.
     */
    private static ActionExecutionUtil actionExecUtil = null;
    
    /**
     * Maps module names to executor class names, filled on the first lookup and reused by every
     * later call on the shared instance, so later edits to the file are not seen.
     */
    private Properties moduleExecutorProps = null;
    
    /**
     * Values compared with RuleDefinition.TIMETOEXECUTE: BRANYTIME rules may run at any time, and
     * the other two are chosen by the operational-hours check for requests.
     */
    private static final String BRANYTIME = "1";
    private static final String BRWITHINOH = "2";
    private static final String BROUTSIDEOH = "3";
    /**
     * These trigger values also appear as the literal strings "4", "5" and "6" in
     * invokeAutoActionExecutor, so changing a constant alone does not change that matching.
     */
    public static final String CABACTION = "4";
    public static final String CABRECOMMEND = "5";
    public static final String CABREJECT = "6";
    
    private ActionExecutionUtil(){}
    
    public static synchronized ActionExecutionUtil getInstance()
    {
        if(actionExecUtil == null)
        {
            actionExecUtil = new ActionExecutionUtil();
        }
        return actionExecUtil;
    }

    /**
     * Returns a action class type based on the incoming class name.
     * 
     * This can be used for instantiating any new class.
     * 
     * @param className Name of the class for which an instance need to be created.
     *                  
     * @return
     */
    public ActionInterface getActionInterface(String className) throws Exception
    {
        // The class must be loadable by name, have a public no-argument constructor and implement
        // ActionInterface; otherwise a reflection or cast exception reaches the caller.
        Class execClass = Class.forName(className);
		Constructor classConstructor = execClass.getConstructor();
		return (ActionInterface)classConstructor.newInstance();        
    }
    
    /**
     * Returns a module action executor object, for the incoming module.
     * 
     * @param moduleName Name of the module (Request, Change, Task, Project)
     * 
     * @return
     */
    public ActionExecutor getModuleActionExecutor(String moduleName) throws Exception
    {
        // A module missing from the properties file gives null, and a failed file read gives an
        // empty string; Class.forName throws in both cases, so an unknown module surfaces as an
        // exception here.
        String moduleActionExecutorClass = getModuleActionExecutorClassName(moduleName);
        
        Class execClass = Class.forName(moduleActionExecutorClass);
		Class[] constructorArgsType = {String.class} ;
		// The executor class needs a public constructor that takes a single String, and that
		// constructor receives the module name, e.g. "Change".
		Constructor classConstructor = execClass.getConstructor(constructorArgsType);
		Object[] constructorArgs = {moduleName};
		
		return (ActionExecutor)classConstructor.newInstance(moduleName);
    }

    /**
     * Helper method to fetch the module specific action executor 
     * 
     * @param module
     * 
     * @return
     */
	private String getModuleActionExecutorClassName(String module)
	{
	    String report_sch_plugin_name = module;
	    
	    // Only the first read fills the cache; after that, lookups never touch the file again.
	    if(moduleExecutorProps == null)
	    {
	        FileInputStream fipStream = null;
	        try
	        {
	            fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "ModuleActionExecutors.properties");
	    	    moduleExecutorProps = new Properties();
	    	    moduleExecutorProps.load(fipStream);
	        }
	        catch(Exception e)
	        {
	            // A failure to open or read the file returns an empty class name instead of
	            // throwing, and getModuleActionExecutor then fails on it.
	            return "";
	        }
	        finally
	        {
	            if(fipStream != null)
	            {
	                try
	                {
	                    // The stream is closed whether or not loading succeeded, and close
	                    // failures are ignored.
	                    fipStream.close();
	                }
	                catch(Exception e){}
	            }
	        }
	    }
	    
		// Properties keys are case-sensitive, so "request" and "Request" need separate entries in
		// the file.
		return moduleExecutorProps.getProperty(report_sch_plugin_name);
	}
	
	/**
	 * Method to return Action Menus for the incoming module.
	 * The output should contain only the menus for which user has permissions.
	 * 
	 * @param module
	 * 
	 * @param additionaProps  Additional information that is required by the appropriate method implementor.
	 * 
	 * @return
	 */
	public JSONObject getAllowedMenus(String module, HashMap additionaProps) throws Exception
	{
	    logger.log(Level.INFO, "Inside Get External Action Menus for the module :: {0}",module);
	    
	    // Selecting the executor is all this method does; filtering menus by the user's
	    // permissions is left to the executor's getAllowedMenus.
	    ActionExecutor acExec = getModuleActionExecutor(module);
	    
	    return acExec.getAllowedMenus(additionaProps);
	}
	
	/**
	 * Method to Invoke the Action Invocation
	 * 
	 * @param inputJSON  Action Menu details
	 * 
	 * @return  JSONObject
	 * 
	 * @throws Exception
	 */
	public JSONObject invokeAction(JSONObject inputJSON) throws Exception
	{
	    logger.log(Level.INFO, "Inside Invoke Action for the External Action Menu");
	    
	    // getString here and getLong("itemid") below throw JSONException when the key is missing,
	    // so both keys are required input.
	    String module = inputJSON.getString("module");
	    
	    ActionExecutor moduleActionExectuor = getModuleActionExecutor(module);
	    
	    HashMap additionalProps = new HashMap();
	    // MENUID, NAME, EXECUTOR and EXECUTORTYPE are read with get, which throws when a key is
	    // absent, while THIRDPARTY_APP_ID and SERVICEID are copied only when present.
	    additionalProps.put("MENUID", inputJSON.get("MENUID"));
	    additionalProps.put("MENUNAME", inputJSON.get("NAME"));
	    additionalProps.put("executorClass", inputJSON.get("EXECUTOR"));
		additionalProps.put("EXECUTORTYPE", inputJSON.get("EXECUTORTYPE"));
	    if(inputJSON.has("THIRDPARTY_APP_ID")){
	    	additionalProps.put("THIRDPARTY_APP_ID", inputJSON.get("THIRDPARTY_APP_ID")); 
	    }
	    if(inputJSON.has("SERVICEID")){
	    	additionalProps.put("SERVICEID", inputJSON.get("SERVICEID")); 
	    }
	    // Here getting the Logged in User and setting in Hashmap
	    try{
	    	// A failure while reading the logged-in user is printed and ignored, so the action
	    	// still runs with whichever user keys were set before the failure.
	    	String login_Name = ServiceDeskUtil.getInstance().getLoginName();
	 		additionalProps.put("LOGIN_NAME", login_Name); 
	    	Long technicianID = ServiceDeskUtil.getInstance().getUserId();
	    	if(technicianID!=null)
	    	{
	    		String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
	    		additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
	    		additionalProps.put("LOGGEDIN_USER_ID", technicianID);
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    // itemid identifies the record the menu action applies to, and the executor's JSON result
	    // is returned unchanged.
	    return moduleActionExectuor.performMenuAction(inputJSON.getLong("itemid"), additionalProps);
	}
	
	/**
	 * Overload for callers that have no new JSON or field diff; it passes null for both, and task
	 * and project rules hand them on to CustomTriggerUtil.
	 */
	public String invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityID, String trigger, String module, JSONObject oldJSON) throws Exception
	{
		return invokeAutoActionExecutor(newDO, oldDO, entityID, trigger, module, oldJSON, null, null);
	}
		
	public String invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityID, String trigger, String module, JSONObject oldJSON, JSONObject newJSON, Map<String, FieldDiff> differingValues) throws Exception
	{

		// In demo builds no rule runs, and the localized message is returned in place of a result.
		if(SDDataManager.getInstance().isDemoBuild()){
			return ServiceDeskUtil.getInstance().getI18nMessage("sdp.setup.orgdef.demoonline.jserror");
		}
	   
		logger.log(Level.INFO, "Inside invokeAutoActionExecutor");
		
		// Task automation needs the AutomationBundle module; without it the method returns null,
		// unlike the empty string returned when no rules exist.
		if("task".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
			return null;
		}
		
		Row woRow = null;
		Long siteId   = null;
		// In MSP or SCP mode, rules other than task and project are scoped per site: the site id
		// comes from the new data for Add, Approve, Reject and Reply, and from the old data for
		// Edit. Any failure here is printed and siteId stays null.
		if(ServiceDeskUtil.isMSPOrSCP() && !("task".equalsIgnoreCase(module)) && !("project".equalsIgnoreCase(module))){
					
			try {			
    			String tableForOperCheck = HdServiceDeskUtil.getInstance().getSDPModuleBaseTable(module);
    			if("Add".equals(trigger) || "Approve".equals(trigger) || "Reject".equals(trigger) || "Reply".equals(trigger)) {   				
    				woRow = newDO.getRow(tableForOperCheck);   				
    			}
    			else if("Edit".equals(trigger)){
    				woRow = oldDO.getRow(tableForOperCheck);
    			}
    			siteId   = (Long)woRow.get("SITEID");  
    		}
			catch (Exception e) {
    			e.printStackTrace();
    		}				 
		}

		// Loads every rule row for the module, filtered by site in MSP or SCP mode; this same
		// DataObject later supplies the query ids, action maps and mapping rows.
		DataObject autoInvokeObject = ServiceDeskUtil.isMSPOrSCP() ? RequestActionExecutionUtil.getInstance().getActionTriggerDO(module, siteId) : RequestActionExecutionUtil.getInstance().getActionTriggerDO(module); 

		// Starts as Request and is replaced only for Change, Task and Project below; executors
		// receive it as EXECUTOR_MODULE.
		String moduleForProps = "Request";
		
		// Each executed rule overwrites this value, so the returned string reflects the last
		// action that reported a result.
		String scriptResult = new String();
		
		// When there are no rules, the empty string is returned before any executor is resolved.
		if(autoInvokeObject.isEmpty() || (! autoInvokeObject.containsTable("RuleDefinition")))
		{
			return scriptResult;
		}

		// Now, check for the trigger operation, and get the the appropriate actions executable for the operation.
		ArrayList triggerIDS = new ArrayList();
		// Each trigger adds its own operation id plus the combined id where one exists; e.g.
		// "Edit" selects EDIT_OPERATION and ADD_EDIT_OPERATION. Only Edit is matched ignoring
		// case, and an unknown trigger leaves the list empty unless CustomTriggerUtil adds ids
		// below.
		if("Add".equals(trigger)){
			triggerIDS.add(RequestActionExecutionUtil.ADD_OPERATION);
			triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
		}
		else if("Edit".equalsIgnoreCase(trigger)){
			triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
			triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
		}
		else if("Approve".equals(trigger)){
			triggerIDS.add(RequestActionExecutionUtil.APPROVE_OPERATION);
			triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
		}
		else if("Reject".equals(trigger)){
			triggerIDS.add(RequestActionExecutionUtil.REJECT_OPERATION);
			triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
		}
		else if("Reply".equals(trigger)){
			triggerIDS.add(RequestActionExecutionUtil.REPLY_OPERATION);
		}
		else if("Delete".equals(trigger)) {
			triggerIDS.add(RequestActionExecutionUtil.DELETE_OPERATION);
		}
		else if("5".equals(trigger)) {
			triggerIDS.add("4");
			triggerIDS.add("5");
		}
		else if("6".equals(trigger)){
			triggerIDS.add("4");
			triggerIDS.add("6");
		}
		else if("4".equals(trigger)){
			triggerIDS.add("4");
			triggerIDS.add("6");
			triggerIDS.add("5");
		}

		if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
			// Task and project rules get extra trigger ids from CustomTriggerUtil, which receives
			// the trigger and the field diff; the list is changed in place before the criterion is
			// built.
			CustomTriggerUtil.getInstance().addTriggerIds(module, trigger, triggerIDS, differingValues); 
		}
		
		// WHENTOEXEC criterion built from every collected trigger id; it stays the final filter
		// unless the request time criterion below is added to it.
		Criteria triggerCrit = new Criteria(Column.getColumn("RuleDefinition","WHENTOEXEC"), triggerIDS.toArray(), 8);
		Criteria finalCrit = triggerCrit;
		
		try
		{
			Criteria timeToExecCriteria = null;
			// Only requests use the time filter: when checkOperationalTime returns true for the
			// current time and siteId, rules marked BRANYTIME or BRWITHINOH qualify; otherwise
			// rules marked BRANYTIME or BROUTSIDEOH qualify.
			Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition","TIMETOEXECUTE"), BRANYTIME, 0);
			if("request".equalsIgnoreCase(module))
			{
				if(WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, true))
				{
					Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition","TIMETOEXECUTE"), BRWITHINOH, 0);
					timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
				}
				else
				{
					Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition","TIMETOEXECUTE"), BROUTSIDEOH, 0);
					timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
				}
			}

			if(timeToExecCriteria != null)
			{
				// If building the time criterion throws, the exception is printed and finalCrit
				// remains the trigger-only criterion.
				finalCrit = timeToExecCriteria.and(triggerCrit);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
				
		Iterator action_It = autoInvokeObject.getRows("RuleDefinition",finalCrit);
		
		ActionExecutor moduleActionExectuor = null;
			
		// The executor is chosen by a case-insensitive match on these four module names; any other
		// module leaves it null.
		if(module.equalsIgnoreCase("Request"))
		{
			moduleActionExectuor = getModuleActionExecutor("Request");
		}
		else if(module.equalsIgnoreCase("Change"))
		{
			moduleActionExectuor = getModuleActionExecutor("Change");
			moduleForProps = "Change";
		}
		else if(module.equalsIgnoreCase("Task"))
		{
			moduleActionExectuor = getModuleActionExecutor("Task");
			moduleForProps = "Task";
		}
		else if(module.equalsIgnoreCase("Project"))
		{
			moduleActionExectuor = getModuleActionExecutor("Project");
			moduleForProps = "Project";
		}

		while(action_It.hasNext())
		{
			// Here, we need to check whether the action criteria satisfies the current data that is present in the 
			// workorder. If present, we will invoke the action. Right now, this is handled in different code flows
			// for Request and Change.
			// For Change, while the change is being modified (edit, and subsequent operations like approval etc.,), get the 
			// old Data object, and then check whether the action rule is matched or not.
			// Here, this is distinguished using the isAlreadyIntegrated flag.
			Row action_Row = (Row)action_It.next();

			// Rule_SelectQuery links a rule to a stored select query whose criteria decide request
			// and change matching. A rule without that link gets a null criterion, which counts as
			// a match.
			Long queryID = null;
			if(autoInvokeObject.containsTable("Rule_SelectQuery"))
			{
    			queryID = (Long)autoInvokeObject.getValue("Rule_SelectQuery","QUERYID",new Criteria(Column.getColumn("Rule_SelectQuery","RULEID"),action_Row.get("RULEID"),0));
			}
			String action_Name = (String)action_Row.get("RULENAME");
        	
			Criteria queryCriteria = null;
			boolean is_empty_crit = false;
			
			if(queryID != null)
			{
    			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
    			queryCriteria = sq.getCriteria();
			}
			
			JSONArray criteriaJSON = null;
			// Task and project rules keep their criteria as JSON in CRITERIAJSON instead of in a
			// select query.
			if(("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && action_Row.get("CRITERIAJSON") != null) {
				criteriaJSON = new JSONArray(action_Row.get("CRITERIAJSON").toString());
			}
			
			boolean cascade = (Boolean)action_Row.get("ISCASCADE");
			
			// Deactivated rules are skipped before any criteria are evaluated.
			Boolean isDeactivated = (Boolean)action_Row.get("ISDEACTIVATED");
    		if(isDeactivated)
    		{
    			continue;
    		}
    		
    		logger.log(Level.FINE,"Action queryCriteria::::::::"+queryCriteria);
    					
			try
			{
				// Here, check whether the criteria is aleady satisfied or not
				// For Edit and its subsequent operations, get the old data object, and perform the check.
				// In cases, where the criteria is not satisfied in old data object, and is succssfully integrated for the new data,
				// invoke the ruel (since it is someother action we need to process.)
				boolean isAlreadyIntegrated = false;
				boolean isCritMatched = false; 
				// isAlreadyIntegrated records whether the old data already satisfied the rule; it
				// stays false when there is no old data or no query criterion.
				if(oldDO != null && queryCriteria != null)
				{
					isAlreadyIntegrated = WorkOrderUtil.getInstance().matchesRule(oldDO,queryCriteria);
				}
				
				// Here, check whether the criteria is already satisfied in the old workorder data or not.
				// For Change, for all the edit operations, we will check whether the criteria is satisfied with old Data Object or not.
				// If it is satisfied, then, invoke the action (since it is some other operation, which we are trying to save.)
				// If not, invoke the criteria if it is matching the new data.
				// For change, check the trigger operation. Only if the trigger operations is a subsequent operation, perform the above check.
				if("Change".equalsIgnoreCase(module))
				{
					// For Change, a rule the old data already matched fires again only for the CAB
					// triggers "4", "5" and "6" and is skipped for any other trigger. A rule the
					// old data did not match fires when the new data matches, or at once when it
					// has no criterion.
					if(isAlreadyIntegrated && (trigger.equalsIgnoreCase("4") || trigger.equalsIgnoreCase("5") || trigger.equalsIgnoreCase("6")))
					{
						isCritMatched = true;
					}
					else if(!isAlreadyIntegrated)
					{
						if(queryCriteria != null)
                        {
							isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO,queryCriteria);
						}
						else
						{
							isCritMatched = true;
							is_empty_crit = true;
						}
					}
				}
				// For all the subsequent operations of Request,  invoke the action only if the criteria is not already matched in the old workorder data.
				else if("request".equalsIgnoreCase(module) && (!isAlreadyIntegrated))
				{
					if(queryCriteria!=null)
                    {
						isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO,queryCriteria);
					}
					else
					{
						isCritMatched = true;
						is_empty_crit = true;
					}
				}
				else if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module))				{
					if(criteriaJSON != null) {
						// Task and project criteria are checked against the old JSON when the
						// trigger is Delete, and against the new JSON for every other trigger.
						isCritMatched = CustomTriggerUtil.getInstance().checkrule(criteriaJSON, "Delete".equals(trigger) ? oldJSON : newJSON, module);
					}
					else {
						isCritMatched = true;
						is_empty_crit = true;
					}
				}
				logger.log(Level.INFO,"isAlreadyIntegrated: "+isAlreadyIntegrated);
				logger.log(Level.FINE,"Action Criteria matched::::::::"+isCritMatched);
				
				if(isCritMatched)
				{
    				// A fresh map is built for each rule so no properties carry over between
    				// rules; is_empty_crit tells the executor that the rule had no criterion.
    				HashMap additionalProps = new HashMap();
    				additionalProps.put("isFromAutoIntegration", "true");
    				additionalProps.put("actionName", action_Name);
    				additionalProps.put("is_empty_crit", is_empty_crit);
    				String executionType = null;
    				String executor = null;
    				if(autoInvokeObject.containsTable("Rule_ActionsMap"))
    				{
						// Finds the rule's action row using ACTIONTYPE conditions on EMAIL and
						// SMS; getRow returns a single row, so only that row's action runs here.
						Criteria scriptCriteria = new Criteria(Column.getColumn("Rule_ActionsMap","RULEID"), action_Row.get("RULEID"), 0);
						scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap","ACTIONTYPE"),"EMAIL",1,false));
						scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap","ACTIONTYPE"),"SMS",1,false));
    					Row actionRow = autoInvokeObject.getRow("Rule_ActionsMap",scriptCriteria);
    					
    					if(actionRow != null)
    					{
    						executionType = (String)actionRow.get("ACTIONTYPE");
    						additionalProps.put("EXECUTORTYPE", executionType);

    						// ACTIONTYPE decides the extra lookup: a custom function passes its
    						// CFDETAILID, a webhook passes its WEBHOOKID, and any other type reads
    						// the external action's COMMAND, which sets executor and
    						// executorClass.
    						if("custom_function".equalsIgnoreCase(executionType))
    						{
    							Row wfcfmappingRow = autoInvokeObject.getRow("RuleCFMapping",new Criteria(Column.getColumn("RuleCFMapping", "WFACTIONID"),actionRow.get("ACTIONID"),0));
    							additionalProps.put("custom_function_id",wfcfmappingRow.get("CFDETAILID"));
    						}
    						else if("webhook".equalsIgnoreCase(executionType)){
    							Row wfwbmappingRow = autoInvokeObject.getRow("RuleWebhookMapping",new Criteria(Column.getColumn("RuleWebhookMapping", "WFACTIONID"),actionRow.get("ACTIONID"),0));
    							additionalProps.put("webhook_id",wfwbmappingRow.get("WEBHOOKID"));
    						}
    						else
    						{
        						Row extActionRow = autoInvokeObject.getRow("Rule_ExternalAction",new Criteria(Column.getColumn("Rule_ExternalAction","ACTIONID"),actionRow.get("ACTIONID"),0));
        						executor = (String)extActionRow.get("COMMAND");
        						additionalProps.put("executorClass", executor);
    						}
    					}
    				}

    				// Here add module as property as executor module. 
    				// This is to distinguish the origin of the action invocation.
    				additionalProps.put("EXECUTOR_MODULE", moduleForProps);
    				
    	    	    // Here getting the Logged in User and setting in Hashmap
    	    	    try{
    	    	    	// Same user lookup as in invokeAction but without LOGGEDIN_USER_ID;
    	    	    	// failures are printed and the rule still runs.
    	    	    	String login_Name = ServiceDeskUtil.getInstance().getLoginName();
    	    	 		additionalProps.put("LOGIN_NAME", login_Name); 
    	    	    	Long technicianID =  ServiceDeskUtil.getInstance().getUserId();
    	    	    	if(technicianID!=null)
    	    	    	{
    	    	    		String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
    	    	    		additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
    	    	    	}
    	    		}
    	    		catch(Exception ex)
    	    		{
    	    			ex.printStackTrace();
    	    		}

    	    		// Add the old dataobject in the properties
    				additionalProps.put("Old_Data_Object", oldDO);
    				
					// For Change with old data, the old DataObject is replaced by the change_info
					// section of oldJSON plus its optional user_info, so oldJSON must then be
					// non-null and contain change_info, or get throws.
					if(module.equalsIgnoreCase("change") && oldDO != null)
					{
						additionalProps.remove("Old_Data_Object");
						additionalProps.put("old_JSON", oldJSON.get("change_info"));
						additionalProps.put("userInfo", oldJSON.opt("user_info"));
					}
					
					if(module.equalsIgnoreCase("task") || module.equalsIgnoreCase("project")) 
					{
						// Task and project executors get JSON snapshots: a non-empty old JSON
						// replaces the old DataObject, the new JSON is added when non-empty, and
						// the raw trigger is passed as operation.
						if(oldJSON != null && oldJSON.length() > 0){
							additionalProps.remove("Old_Data_Object");
							additionalProps.put("old_JSON", oldJSON);
						}
						if(newJSON != null && newJSON.length() > 0)
						{
							additionalProps.put("new_JSON", newJSON);
						}
						
						additionalProps.put("operation", trigger);
					}

					// Class and script actions run only when an external COMMAND was found; a
					// class run counts as "success" once performMenuAction returns without
					// throwing.
					if("class".equalsIgnoreCase(executionType) && executor != null)
    				{
						try {
							moduleActionExectuor.performMenuAction(entityID, additionalProps);
							scriptResult = "success";
						}
							catch(Exception e){
                                                        // The failure is logged and reported through
                                                        // notifySystemError, then the rule loop moves on
                                                        // with scriptResult unchanged.
                                                        logger.log(Level.INFO, " Exception while Invoking Custom class", e);
                                                            StringWriter sw = new StringWriter();
                                                            e.printStackTrace(new PrintWriter(sw));
														    String str = "Exception While Executing class (For Auto Invocation) For the requestId: " +entityID.toString() +"\n And Exception is "+ sw.toString();                                                          
                                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
							}
					
    				}
					else if("script".equalsIgnoreCase(executionType) && executor != null)
    				{
						try {
							// Script, custom function and webhook runs copy the returned result
							// string; a "failure" with a message also triggers a system error
							// notification, and a result without a result key leaves scriptResult
							// unchanged.
							JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
							
							if(returnJSON.has("result")) {
								scriptResult = (String)returnJSON.get("result");
								if("failure".equals(scriptResult) && returnJSON.has("message")) {
									String errorOutput = (String)returnJSON.get("message");
                                    String str = "Exception While Executing Script (For Auto Invocation) For the requestId: " +entityID.toString() +"\n And Exception is " + errorOutput;
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
								}
							}	
							
						}
							catch(Exception e){
                                                        logger.log(Level.INFO, " Exception while Invoking Custom Script", e);
                                                       
                                                            StringWriter sw = new StringWriter();
                                                            e.printStackTrace(new PrintWriter(sw));
                                                            String str = "Exception While Executing Script (For Auto Invocation) For the requestId: " +entityID.toString() +"\n And Exception is " + sw.toString();
                                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
							}
    				}
					else if("custom_function".equalsIgnoreCase(executionType)) 
    				{
    					try
    					{
    						JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
    					    logger.log(Level.INFO, "Inside invokeAutoActionExecutor returnJSON>>>",returnJSON);
    						if(returnJSON.has("result")) 
    						{
    							scriptResult = (String)returnJSON.get("result");
    							if("failure".equals(scriptResult) && returnJSON.has("message"))
    							{
    								String errorOutput = (String)returnJSON.get("message");
    								String str = "Exception while executing custom function (For Auto Invocation) for the requestId: " +entityID.toString() +"\n and exception is " + errorOutput;
    								WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function", str);
    							}
    						}	
    					}
    					catch(Exception e)
    					{
							logger.log(Level.INFO, " Exception while invoking custom function", e);

							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String str = "Exception While executing custom function (For Auto Invocation) for the requestId: " +entityID.toString() +"\n and exception is " + sw.toString();
							WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function", str);
						}
					}
					else if("webhook".equalsIgnoreCase(executionType)) 
    				{
    					try
    					{
    						JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
    						logger.log(Level.INFO, "Inside invokeAutoActionExecutor returnJSON>>>",returnJSON);
    						if(returnJSON.has("result")) 
    						{
    							scriptResult = (String)returnJSON.get("result");
    							if("failure".equals(scriptResult) && returnJSON.has("message"))
    							{
    								String errorOutput = (String)returnJSON.get("message");
   								    String str = "Exception while executing webhook (For Auto Invocation) for the requestId: " +entityID.toString() +"\n and exception is " + errorOutput;
									WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Webhook", str);
    							}
    						}	
    					}
    					catch(Exception e)
    					{
							logger.log(Level.INFO, " Exception while invoking webhook", e);

							// Unlike the other branches, the webhook notification includes only
							// the exception message, not the stack trace.
							String str = "Exception While executing webhook (For Auto Invocation) for the requestId: " +entityID.toString() +"\n and exception is " + e.getMessage();
							WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Webhook", str);
						}
					}
    				
    				// A matching cascading rule stops evaluation and returns immediately, so later
    				// rules in iteration order do not run; after a non-cascading rule the loop
    				// continues.
    				if(cascade)
    				{
    					return scriptResult;
    				}
				}
			}
			catch(Exception e)
			{
				// A failure while evaluating or running one rule is logged, and the loop continues
				// with the next rule.
				logger.log(Level.SEVERE," Exception while trying to get the action rule, against the give workorder. ");
				e.printStackTrace();
			}
		}
        return scriptResult;
	}
	
	/**
	 * Collects the values of subKeys, in order, into a list stored under the value of mainKey;
	 * e.g. subKeys {"users", "name"} gives [usersValue, nameValue]. This matches the list shape
	 * the diff builders below read (value at index 0, name or label at index 1); get throws when a
	 * key is absent.
	 */
	public void populateMapFromGivenJSON(JSONObject jsonObject, String mainKey, String[] subKeys, HashMap valueMap) throws JSONException
	{
		ArrayList values = new ArrayList();
		if (jsonObject != null) {
			for (int i = 0; i < subKeys.length; i++) {
				values.add(jsonObject.get(subKeys[i]));
			}
		}
		valueMap.put(jsonObject.get(mainKey), values);
	}
	
	
	/**
	 * Appends one role entry {id, name, users:{old, new}} to diffArray and returns that same
	 * array. The name from newList wins when both lists exist, and a missing side is recorded as
	 * JSONObject.NULL; e.g. a removed role gives users {old: oldList[0], new: null}.
	 */
	public JSONArray constructDiffJSONForRoles(Long id ,ArrayList newList ,ArrayList oldList, JSONArray diffArray) throws JSONException{
		
		JSONObject roleDiff = new JSONObject();
		roleDiff.put("id", id);
			
		JSONObject user1List = new JSONObject();
		if(oldList != null)
		{
			
			roleDiff.put("name", oldList.get(1));
			user1List.put("old", oldList.get(0));
				
		}
		else
		{
			user1List.put("old",JSONObject.NULL);
		}
		
		if(newList != null)
		{						
			roleDiff.put("name", newList.get(1));
			user1List.put("new", newList.get(0));

		}
		else
		{
			user1List.put("new",JSONObject.NULL);
		}
		
		roleDiff.put("users", user1List);
		
		diffArray.put(roleDiff);
		
		logger.log(Level.FINE, "DiffJSON for roleid"+id+"is "+diffArray);
		
		return diffArray;
		
	}
	
	/**
	 * Adds one entry under key to diffJSON and returns it. The key "state" is split into stage and
	 * status sub-diffs, and an empty oldval or newval leaves that side out entirely. Any other key
	 * records old and new values, using JSONObject.NULL where the object lacks the key.
	 */
	public JSONObject constructDiffJSONForFields(Object key ,JSONObject oldval ,JSONObject newval ,JSONObject diffJSON) throws JSONException{
		
		JSONObject diff = new JSONObject();
		JSONObject stagediff = new JSONObject();
		JSONObject statusdiff = new JSONObject();
		if(key.equals("state"))
		{
			if(oldval.length() > 0) {
				// A non-empty object must hold "state" as a JSONObject with stage and status;
				// otherwise get or the cast throws.
				JSONObject oldObj = (JSONObject)oldval.get("state");
				stagediff.put("old", oldObj.get("stage"));
				statusdiff.put("old", oldObj.get("status"));
			}
			if(newval.length() > 0) {
				JSONObject newObj = (JSONObject)newval.get("state");
				stagediff.put("new", newObj.get("stage"));
				statusdiff.put("new", newObj.get("status"));
			}
			diff.put("stage", stagediff);
			diff.put("status", statusdiff);
		}
		else
		{
			if(oldval.has(key.toString()))
			{
				diff.put("old", oldval.get(key.toString()));
			}
			else
			{
				diff.put("old",JSONObject.NULL);
			}
			if(newval.has(key.toString()))
			{
				diff.put("new", newval.get(key.toString()));
			}
			else
			{
				diff.put("new",JSONObject.NULL);
			}

		}
		
		diffJSON.put(key.toString(), diff);
		logger.log(Level.FINE, "DiffJSON for key"+key+" is "+diffJSON);
		return diffJSON;
	}
	
	/**
	 * Gathers the "id" of every element into a set, so duplicate ids collapse; each element must
	 * be a JSONObject that contains "id".
	 */
	public Set getIDAsSet(JSONArray array , String id) throws JSONException{
		
		Set valueSet =  new HashSet();
				
				for(int k=0;k<array.length();k++) {
			
					JSONObject temp = (JSONObject)array.get(k);
					valueSet.add(temp.get("id"));
				}
				return valueSet;
	}
	
	
	
	/**
	 * Appends {name, label, value:{old, new}} for one user-defined field. The label comes from
	 * oldList, or from newList when oldList is null, so at least one list must be non-null. Unlike
	 * the role diff, a missing side is left out rather than set to null.
	 */
	public void constructDiffJSONForUDF(String udfKey, ArrayList oldList ,ArrayList newList, JSONArray udfArray)
			throws JSONException {
		
		JSONObject oldudf = new JSONObject();
		oldudf.put("name", udfKey);
		
		ArrayList labelUDF = oldList;
		
		if(oldList == null)
		{
			labelUDF = newList;
		}
		
		oldudf.put("label", labelUDF.get(1));
		JSONObject values = new JSONObject();
		
		if(oldList != null)
		{
			values.put("old", oldList.get(0));
		}
		if(newList != null)
		{							
			values.put("new", newList.get(0));
		}
		oldudf.put("value", values);
		
		// Keys containing DATE also get display_values: each side that is present and not
		// JSONObject.NULL must hold a Long time, formatted for the current user. A formatting
		// failure is printed, and display_values is still added with whatever was filled in.
		if(udfKey.contains("DATE"))
		{
			JSONObject dispvalues = new JSONObject();			
			try
			{
					
				if(oldList != null && oldList.get(0) != JSONObject.NULL)
				{
					dispvalues.put("old",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)oldList.get(0),"-"));
				}
				if(newList != null && newList.get(0) != JSONObject.NULL)
				{
					dispvalues.put("new",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)newList.get(0),"-"));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			oldudf.put("display_values", dispvalues);
		}
			
		udfArray.put(oldudf);
		
		logger.log(Level.FINE, "Computed udf array "+udfArray);

	}
	
	/**
	 * Loads the trigger configuration singleton for a module through its static getInstance.
	 * Change throws when ChangeModule is not enabled, Task always loads, and Project loads only
	 * when Projects is enabled; a disabled Project or any other module returns null.
	 */
	public CustomTriggerConfig getModuleImpl(String module) throws Exception
	{
		CustomTriggerConfig configObj = null;
		
		logger.log(Level.FINE, "Creating CustomTriggerConfig instance for module"+module);
			
		if("change".equalsIgnoreCase(module)  && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ) {
			Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ChangeCustomTriggerImpl");
			// getInstance is looked up with no parameters and invoked as a static method, so the
			// class object passed to invoke is ignored.
			Method methodObj = configClass.getDeclaredMethod("getInstance", null);
			configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
	
		}
		else if("change".equalsIgnoreCase(module))
		{
			throw new Exception("License Error : Change module is not enabled");
		}
		else if("task".equalsIgnoreCase(module))
		{
			Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.TaskCustomTriggerImpl");
			Method methodObj = configClass.getDeclaredMethod("getInstance", null);
			configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
			
		}
		else if("project".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
		{
			Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ProjectCustomTriggerImpl");
			Method methodObj = configClass.getDeclaredMethod("getInstance", null);
			configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
		}
	
		return configObj;
	}
	
}
