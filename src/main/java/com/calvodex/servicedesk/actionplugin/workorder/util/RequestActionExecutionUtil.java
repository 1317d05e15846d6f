/*
 * Manages two kinds of admin configuration: custom request menus, stored across MenuAction,
 * MenuToExecutor, ExternalActions, MenuToTemplates and MenuToRoles, and custom trigger rules,
 * stored in RuleDefinition with a saved select query or criteria JSON and one executor. Menu reads
 * all go through getAllMenuDetails, which builds one JSON entry per menu and caches the array;
 * menu writes delete or update rows, then record admin audit history through addHistory. Trigger
 * saves flow from getJsonMap, which parses the posted "items" JSON, into createActionDefDO, which
 * applies the parsed maps to a rule DataObject for the caller to persist. Trigger reads rebuild
 * criteria JSON by walking a stored Criteria tree with setCriteriaContents, which appends to the
 * instance field criteriaArray, so each reader resets that field first. Static fields carry a
 * recipient-email value and the connector of a recipient group from one criterion leaf to a later
 * one during that walk.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestActionExecutionUtil {
	
	/**
	 * Lazily filled by getInstance and returned on every later call, so every caller shares one
	 * instance and its criteriaArray and actionArray fields.
	 */
	private static RequestActionExecutionUtil reqUtil = null;
	/**
	 * Dispatcher that supplies the per-module implementation used whenever the module is not
	 * "request": criteria lists, select queries, select codes, display values and trigger lists.
	 */
	private static ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
	
	private static Logger logger = Logger.getLogger(RequestActionExecutionUtil.class.getName());
	
	/**
	 * Collects the criteria JSON for one rule while setCriteriaContents walks its stored Criteria
	 * tree; getAllActionDetails resets it per rule and getAutoActionEditObj resets it per call
	 * before filling.
	 */
	private JSONArray criteriaArray = null;
	/**
	 * Filled only by getAutoActionEditObj, which resets it and adds one action object per call.
	 */
	private JSONArray actionArray = null;
	
	/**
	 * Holds the value of a WorkOrder_Recipients RECIPIENT_EMAIL leaf until the next criterion
	 * whose select code is "2" or "3" consumes it; getCriteriaJsonObject then resets it to the
	 * empty string.
	 */
	private static Object isToOrccFieldVal="";
	/**
	 * Comparator saved with isToOrccFieldVal; -1 means no recipient value is pending.
	 */
	private static int toOrccFieldcompVal=-1;
	
	/**
	 * Trigger ids for request rules; getModuleTriggerID accepts 1 to 7 for request and change,
	 * matching this group from ADD_OPERATION to REPLY_OPERATION.
	 */
	public static final Integer ADD_OPERATION = 1; 
	public static final Integer EDIT_OPERATION = 2; 
	public static final Integer ADD_EDIT_OPERATION = 3; 
	public static final Integer APPROVE_OPERATION = 4; 
	public static final Integer REJECT_OPERATION = 5; 
	public static final Integer APPROVE_REJECT_OPERATION = 6;
	public static final Integer REPLY_OPERATION = 7; 
	
	// Custom Trigger Operations
	public static final Integer DELETE_OPERATION = 4; 
	/**
	 * These reuse values 4 to 6 already taken by the request group, so the meaning of a stored
	 * trigger id depends on the rule's module; getModuleTriggerID caps task triggers at 6.
	 */
	public static final Integer TRIGGER_OPERATION = 5; 
	public static final Integer SCHEDULE_CHANGE_TASK = 6;
	
	/**
	 * Project and milestone trigger ids; getModuleTriggerID accepts up to 19 for the project
	 * module.
	 */
	public static final Integer SCHEDULE_CHANGE_PROJECT = 4; 
	public static final Integer MEMBER_ADD_PROJECT = 5; 
	public static final Integer MEMBER_DELETE_PROJECT = 6;
	public static final Integer COMMENT_ADD_PROJECT = 7;
	public static final Integer COMMENT_UPDATE_PROJECT = 8;
	public static final Integer ESTIMATED_HOURS_PROJECT = 9;
	public static final Integer ESTIMATED_COST_PROJECT = 10;
	public static final Integer ASSOCIATION_REQ_PROJECT = 11;
	public static final Integer DISSOCIATION_REQ_PROJECT = 12;
	public static final Integer ASSOCIATION_CHG_PROJECT = 13;
	public static final Integer DISSOCIATION_CHG_PROJECT = 14;
	public static final Integer ADD_MILESTONE = 15;
	public static final Integer EDIT_MILESTONE = 16;
	public static final Integer ADD_EDIT_MILESTONE = 17;
	public static final Integer SCHEDULE_CHANGE_MILESTONE = 18;
	public static final Integer ESTIMATED_HOURS_MILESTONE = 19;
	
	/**
	 * Stored in RuleDefinition TYPE; getDetailsMap defaults to CUSTOM_TRIGGER, and the rule list
	 * query and getOrderID select by this value.
	 */
	public static final String BUSINESS_RULE = "PRE";
	public static final String CUSTOM_TRIGGER = "POST";
	
	/**
	 * Keys of the posted action JSON; getActionMap and createActionDefDO read only the "execute"
	 * entry.
	 */
	public static final String EXECUTE_ACTION = "execute";
	public static final String NEGATE_ACTION = "negate";
	public static final String UPDATE_ACTION = "update";
	
	public static final String EMAIL_ACTION = "EMAIL";
	public static final String SMS_ACTION = "SMS";
	public static final String NOTIFICATION_DETAILS = "notification_details";
	
	public static final String TEMPLATE_ID = "template_id";
	public static final String TEMPLATE_NAME = "template_name";
	public static final String SUBJECT = "subject";
	/**
	 * TO is also written as the TYPE value of each notification address row built by
	 * addToAddressInDO.
	 */
	public static final String TO = "to";
	public static final String USERS = "users";	
	public static final String PLACEHOLDERS = "placeholders";
	public static final String MODE = "mode";
	public static final String ORG_ROLES = "org_roles";  //No I18N
	
	/**
	 * Keys read from the first object of the posted "details" array by getDetailsMap.
	 */
	public static final String RULE_NAME ="name";
	public static final String DESCRIPTION ="desc";
	public static final String TRIGGER_ON ="trigger";
	public static final String TIME_TO_EXECUTE ="executiontime";
	public static final String CASCADE ="cascade";
	public static final String TYPE ="type";
	public static final String SITE ="site";
	
	/**
	 * EXECUTE_TYPE and EXECUTOR_NAME are read when saving an action and written back when
	 * getAutoActionEditObj rebuilds the action JSON for editing.
	 */
	public static final String NEGATE_REASON ="reason";
	public static final String EXECUTE_TYPE ="exe_type";
	public static final String EXECUTOR_NAME ="executor";  //No I18N
	
	/**
	 * Protected so ServiceDeskUtil can supply a subclass registered under
	 * "REQUEST_ACTION_EXECUTION_UTIL"; that subclass can override the hooks near the end of the
	 * class.
	 */
	protected RequestActionExecutionUtil (){
	}
	
	/**
	 * Synchronized so the lazy lookup runs once; any exception from the lookup is printed and the
	 * plain class is used instead, as it also is when the lookup returns null.
	 */
	public static synchronized RequestActionExecutionUtil getInstance() throws Exception{
		if (reqUtil == null) {
			try {
				ServiceDeskUtil.getInstance();
				reqUtil = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (reqUtil == null) {
				reqUtil = new RequestActionExecutionUtil();
			}
		}
		return reqUtil;
	}
	
	/**
	 * Returns the whole cached result when appId is null; otherwise keeps only menus whose APP_ID
	 * equals appId and skips menus without one. Example: menus with APP_ID 5, APP_ID 7 and none,
	 * filtered by 5, give a MENUS array with just the first. When the cached result has no MENUS
	 * key, an empty object without MENUS is returned.
	 */
	public JSONObject getAllMenuDetails(Long appId) throws Exception
	{
		JSONObject menuDetailsToReturn = new JSONObject();
		JSONArray menuDetailsArray = null;
		try
		{
			JSONObject allMenuDetails = getAllMenuDetails();	
			if(allMenuDetails != null && allMenuDetails.has("MENUS"))
			{
				JSONArray allMenuDetailsArray = (JSONArray)allMenuDetails.get("MENUS");
				if(appId == null)
				{
					menuDetailsToReturn = allMenuDetails;
				}
				else
				{
					menuDetailsArray = new JSONArray();
					int size = allMenuDetailsArray.length();
					for(int i =0; i<size; i++)
							{
								JSONObject menuDetails = allMenuDetailsArray.getJSONObject(i);
								if(!menuDetails.has("APP_ID"))
								{
									continue;
								}
								// The stored id may come back as Integer or Long; converting
								// through its text gives a Long, so equals against the Long appId
								// compares values rather than boxed types.
								Long menuAppId = Long.parseLong(menuDetails.get("APP_ID").toString());
								if(menuAppId.equals(appId))
								{
									menuDetailsArray.put(menuDetails);
								}
							}
					menuDetailsToReturn.put("MENUS",menuDetailsArray);
				}
			}
		}
		catch (Exception ex) {
			// Logged and rethrown unchanged, so callers still see the original failure.
			logger.log(Level.SEVERE, "Exception while fetching existing menus {0}", ex.getMessage());
			throw ex;
		}
		return menuDetailsToReturn;
	}

	public JSONObject getAllMenuDetailsFromServiceID(Long serviceID) throws Exception {
		return getAllMenuDetailsFromServiceID(serviceID, null);
	}

	/**
	 * Same filtering as by app id, but membership is decided by isMenuOfService, which a subclass
	 * can override to use accountId as well; a null serviceID returns every menu.
	 */
	public JSONObject getAllMenuDetailsFromServiceID(Long serviceID, Long accountId) throws Exception {
		JSONObject menuDetailsToReturn = new JSONObject();
		JSONArray menuDetailsArray = null;
		try {
			JSONObject allMenuDetails = getAllMenuDetails();
			if (allMenuDetails != null && allMenuDetails.has("MENUS")) {
				JSONArray allMenuDetailsArray = (JSONArray) allMenuDetails.get("MENUS");
				if (serviceID == null) {
					menuDetailsToReturn = allMenuDetails;
				} else {
					menuDetailsArray = new JSONArray();
					int size = allMenuDetailsArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject menuDetails = allMenuDetailsArray.getJSONObject(i);
						if (isMenuOfService(menuDetails, serviceID, accountId)) {
							menuDetailsArray.put(menuDetails);
						}
					}
					menuDetailsToReturn.put("MENUS", menuDetailsArray);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching existing menus {0}", ex.getMessage());
			throw ex;
		}
		return menuDetailsToReturn;
	}
	
	/**
	 * Without MENUID the menu is added; with MENUID the old MenuAction row and its template, role
	 * and executor mappings are deleted inside a user transaction and the menu is re-added as new
	 * rows in that same transaction. The response is inputData itself, so every key put on it also
	 * changes the caller's object. Audit history is recorded only after the save succeeds.
	 */
	public JSONObject saveMenuAction(JSONObject inputData) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		DataObject menu_DO = DataAccessUtil.getInstance().constructDataObject();
		
		String mode = "Add";
		Long menuId = null;
		JSONObject oldMenuJson = null;
		try {
		if(inputData.has("MENUID"))
		{
			mode = "Update";
			menuId = inputData.getLong("MENUID");
			logger.log(Level.FINE, "Update the Request Action Menu :: " + menuId);
			
			// Comparator 0 is used throughout this class for an equality match on the column.
			Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
			Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, 0);
			Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuId, 0);
			Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, 0);

			DataObject dob = ResourcesUtil.getInstance().get("MenuAction",menu_crit);	
			// Captures the old name before the rows are deleted so addHistory can record a rename.
			oldMenuJson = new JSONObject().put("NAME", dob.getFirstRow("MenuAction").getString("NAME")).put("id",menuId);

			// A transaction is begun only in Update mode; the commit and the rollback below check
			// the same mode, so an add runs without one.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			ResourcesUtil.getInstance().delete(menu_crit);
			ResourcesUtil.getInstance().delete(tempCrit);
			ResourcesUtil.getInstance().delete(rolesCrit);
			ResourcesUtil.getInstance().delete(menuExCrit);
		}
		
		
		// MENUID is not taken from input; each mapping row copies whatever MENUID this new row
		// holds, and the id returned to the caller is read back from the DataObject after it is
		// added.
		Row menuRow = new Row("MenuAction");
		menuRow.set("NAME", inputData.get("NAME"));
		menuRow.set("DESCRIPTION", inputData.get("DESCRIPTION"));
		menu_DO.addRow(menuRow);

		// FOR_TEMPLATES and IS_ALL_ROLES must be present; getInt and getBoolean throw when they
		// are missing, which the outer catch rethrows. isAllowedMenu treats 1 as all templates, 2
		// as non-catalog, 3 as catalog and 4 as the explicit TEMPLATE_LIST.
		Integer forTemplates = inputData.getInt("FOR_TEMPLATES");
		Boolean isEnableForAllRoles = inputData.getBoolean("IS_ALL_ROLES");
		menuRow.set("FOR_TEMPLATES", forTemplates);
		menuRow.set("IS_ALL_ROLES", isEnableForAllRoles);
		menuRow.set("MODULE", "Request");

		if(inputData.has("INTERNAL_NAME"))
			menuRow.set("INTERNAL_NAME", inputData.get("INTERNAL_NAME").toString());

		if(inputData.has("APP_ID"))
			menuRow.set("APP_ID", inputData.getInt("APP_ID"));

		if(inputData.has("SERVICEID"))
			menuRow.set("SERVICEID", inputData.getInt("SERVICEID"));

		if(inputData.has("THIRDPARTY_APP_ID"))
			menuRow.set("THIRDPARTY_APP_ID", inputData.getInt("THIRDPARTY_APP_ID"));

		// The primary executor pair; a second ExternalActions row is added below when an HTML page
		// is given.
		Row exAcRow = new Row("ExternalActions");
		exAcRow.set("EXECUTIONTYPE", inputData.get("EXEC_TYPE"));
		exAcRow.set("EXECUTOR", inputData.get("EXECUTOR"));
		menu_DO.addRow(exAcRow);
		
		Row menuExRow = new Row("MenuToExecutor");
		menuExRow.set("MENUID", menuRow.get("MENUID"));
		menuExRow.set("EXECUTORID", exAcRow.get("EXECUTORID"));
		menu_DO.addRow(menuExRow);
		
		// HTML_LOAD must be present because get throws on a missing key; the empty string means no
		// page.
		if(!inputData.get("HTML_LOAD").equals("")){
			Row exAcRow2 = new Row("ExternalActions");
			Row menuExRow2 = new Row("MenuToExecutor");
			exAcRow2.set("EXECUTIONTYPE", "HTML_LOAD");
			// The page name passes through removeDirectoryTraversalChars before it is stored as
			// the executor.
			String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(inputData.get("HTML_LOAD").toString());
			exAcRow2.set("EXECUTOR", fileName);
			menuExRow2.set("MENUID", menuRow.get("MENUID"));
			menuExRow2.set("EXECUTORID", exAcRow2.get("EXECUTORID"));
			menu_DO.addRow(exAcRow2);
			menu_DO.addRow(menuExRow2);
		}
		
		JSONArray tempList,rolesList;
		// Aliasing means the MENUID put on responseObj later is visible through inputData, which
		// the Add log message and addHistory both read.
		responseObj = inputData;
			
		// Only mode 4 stores explicit template rows. Each id in TEMPLATE_LIST must exist in
		// getAllTemplateDetails, or getJSONObject throws and the save fails. Example:
		// TEMPLATE_LIST [301,302] adds two MenuToTemplates rows and TEMPLATES {"301": name, "302":
		// name}.
		if(forTemplates == 4)
		{
			if(inputData.has("TEMPLATE_LIST")){
				// Converting through text accepts TEMPLATE_LIST given either as a JSON array or as
				// its string form.
				tempList = new JSONArray(inputData.get("TEMPLATE_LIST").toString());
				JSONObject allTempJSON = getAllTemplateDetails();
				JSONObject tempDetJSON = null;
				JSONObject tempJSON = new JSONObject();				
				for(int i = 0; i< tempList.length(); i++)
				{
					Row menu_To_TemplatesRow = new Row("MenuToTemplates");
					menu_To_TemplatesRow.set("MENUID", menuRow.get("MENUID"));
					menu_To_TemplatesRow.set("TEMPLATEID", tempList.get(i));
					
					String tempId = tempList.get(i).toString();
					tempDetJSON = allTempJSON.getJSONObject(tempId);
					tempJSON.put(tempId,tempDetJSON.get("TEMPLATENAME"));
					
					
					menu_DO.addRow(menu_To_TemplatesRow);
				}
				responseObj.put("TEMPLATES",tempJSON);
			}
		}

		// Role rows are written only when the menu is not open to all roles; ROLE_LIST must be
		// present then.
		if(!isEnableForAllRoles)
		{
			rolesList = new JSONArray(inputData.get("ROLE_LIST").toString());
			Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
			JSONObject rolesJSON = new JSONObject();
			for(int i = 0;i < rolesList.length();i++)
			{
				Row menu_To_RolesRow = new Row("MenuToRoles");
				menu_To_RolesRow.set("MENUID", menuRow.get("MENUID"));
				// Each role id is cast to String, so ROLE_LIST entries must be strings such as
				// "3"; a numeric entry throws ClassCastException.
				String roleId = (String)rolesList.get(i);
				menu_To_RolesRow.set("ROLEID", rolesList.get(i));
				// A role id missing from the role table yields null, and org.json removes the key
				// on a null put, so that role is left out of ROLES.
				rolesJSON.put(roleId, rolesTable.get(new Long(roleId)));
				menu_DO.addRow(menu_To_RolesRow);
			}
			responseObj.put("ROLES",rolesJSON);
		}
		
		// The inner try tells a DataAccessException, logged as a duplicate name, apart from any
		// other failure; both are rethrown to the outer catch.
		try {
			DataObject menuAddedDO = ResourcesUtil.getInstance().add(menu_DO);
			if(mode.equals("Update")) {
				// Commits the deletes and re-adds together; on failure the outer catch rolls both
				// back.
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			responseObj.put("MENUID", menuAddedDO.getFirstValue("MenuAction", "MENUID"));
			logger.log(Level.FINE, "Added New Request Action Menu DO :: {0}", menu_DO);
			responseObj.put("MESSAGE", "success");
			// inputData already carries the new MENUID here because responseObj is the same
			// object.
			if(mode.equals("Add")){
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation","Menu  " +inputData.get("NAME").toString()+" added with id "+inputData.getLong("MENUID"), null, 2, 1);
			}
			else
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation","Menu "+inputData.get("NAME").toString()+" updated", null, 2, 2);
			
		}
		catch (DataAccessException dae) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ", dae.toString(), 1, 1);		
			responseObj.put("MESSAGE", "duplicate");
			logger.log(Level.SEVERE, "Exception while adding Request Action Menu  :: {0}", dae.getMessage());
			throw dae;
		}
		catch (Exception ex) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation","Error while adding menu",ex.toString(),1 , 1);				
			responseObj.put("MESSAGE", "failure");
			logger.log(Level.SEVERE, "Exception while adding Request Action Menu  :: {0}", ex.getMessage());
			throw ex;
		}
		} catch (Exception e) {
			if(mode.equals("Update")) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, Menu Action.");
			}
			throw e;
		}
		// oldMenuJson is null on an add, so addHistory records an add; on an update it records an
		// edit.
		addHistory(oldMenuJson,inputData);
		return responseObj;
	}
	
	/**
	 * Looks the menu up through the cache first so its id and name can be logged and audited, then
	 * deletes only the MenuAction row by MENUID. If the id is not found, getMenuDetails returns an
	 * object without MENUID, get throws JSONException, and the catch logs and rethrows.
	 */
	public JSONObject deleteMenuAction(Long menuId) throws Exception
	{
		JSONObject menuData = null;
		try
		{
			StringBuffer menuDet = new StringBuffer();
			menuData = getMenuDetails(menuId);
			menuDet.append("Menu ID : "+menuData.get("MENUID"));
			menuDet.append("Menu Name : "+menuData.get("NAME"));
			Criteria del_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
			ResourcesUtil.getInstance().delete(del_crit);
			
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 3);
			menuData.put("message", "success");
			// put returns the same object, so the fetched menu marked with "id" goes to addHistory
			// as the old value with a null new value, which records a delete.
			addHistory(menuData.put("id",menuId), null);
		}
		catch (Exception ex) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", "Error while delete Menu Action.", ex.toString(), 1, 3);	
			menuData.put("message", "failure");
			logger.log(Level.SEVERE, "Exception while deleting Request Action Menu  :: {0}", ex.getMessage());
			throw ex;
		}
		return menuData;
	}
	
	/**
	 * Reads the current ISENABLED from the cached menu, writes the opposite value with an
	 * UpdateQuery, and returns the menu JSON with ISENABLED flipped. Example: a menu with
	 * ISENABLED true is set to false, and history records status true to false.
	 */
	public JSONObject enableDisableMenuAction(Long menuId) throws Exception
	{
		JSONObject menuData = null;
		try
		{
			StringBuffer menuDet = new StringBuffer();
			menuData = getMenuDetails(menuId);
			Boolean isEnabled = menuData.getBoolean("ISENABLED");
			menuDet.append("Menu ID : "+menuId);
			menuDet.append("Menu Name : "+menuData.get("NAME").toString());
			menuDet.append("Menu Enabled : "+!isEnabled);
			UpdateQuery uq = new UpdateQueryImpl("MenuAction");			
			uq.setCriteria(new Criteria(Column.getColumn("MenuAction", "MENUID"),menuId,0));
			if(isEnabled){
				uq.setUpdateColumn("ISENABLED",false);
				menuData.put("ISENABLED", false);
			}
			else{
				uq.setUpdateColumn("ISENABLED",true);
				menuData.put("ISENABLED", true);
			}	
			ResourcesUtil.getInstance().update(uq);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 2);
			menuData.put("message", "Changed the menu status successfully");	
			// The old snapshot needs only ISENABLED and id; addHistory's edit branch reads MENUID
			// and NAME from menuData, which the cached menu carries.
			JSONObject oldMenuData = new JSONObject();
			oldMenuData.put("ISENABLED",isEnabled);
			oldMenuData.put("id",menuId);
			addHistory(oldMenuData,menuData);
		}
		catch (Exception ex) {
			menuData.put("message", "Unable to change the menu status");
			logger.log(Level.SEVERE, "Exception while enable/disable Request Action Menu  :: {0}", ex.getMessage());
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", "Error while enable/disable Menu Action.", ex.toString(), 1, 2);	
			throw ex;
		}
		return menuData;
	}
	
	/**
	 * No criteria are set here; getAllMenuDetails adds the module filter and sort order. Every
	 * menu table is joined on MENUID, and ExternalActions is joined through MenuToExecutor on
	 * EXECUTORID.
	 */
	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception{
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
		
		String[] joinCol11 = { "MENUID" };
		Join join1 = new Join("MenuAction", "MenuToExecutor", joinCol11, joinCol11,1);
		sq.addJoin(join1);

		Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11,joinCol11, 1);
		sq.addJoin(join2);
		
		Join join3 = new Join("MenuAction", "MenuToRoles", joinCol11,joinCol11, 1);
		sq.addJoin(join3);
		
		String[] joinCol41 = {"EXECUTORID"};
		Join join4 = new Join("MenuToExecutor","ExternalActions",joinCol41,joinCol41,1);
		sq.addJoin(join4);
		
		sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
		sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
		sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
		
		return sq;
	}

	/**
	 * Protected so a subclass can change which MODULE value getAllMenuDetails lists.
	 */
	protected Criteria getModuleCriteria(){
		return new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", 0);
	}

	/**
	 * Get all menu details of actions for that module category.
	 *
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAllMenuDetails() throws Exception {
		// Under the SCP license without the AutomationBundle module, an empty MENUS array is
		// returned and the cache is not touched. Otherwise the array comes from the cache, or on a
		// miss is built from one joined query with one JSON entry per MenuAction row in ascending
		// MENUID order, then cached.
		if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
			return new JSONObject().put("MENUS", new JSONArray());
		}

		JSONArray menuDetailsArr = (JSONArray) SDCacheUtil.getFromCache("REQUEST_TO_ACTIONMENUS");
		logger.log(Level.FINE, " External Action Menu Details in Cache ::{0}", menuDetailsArr);

		if (menuDetailsArr == null) {

			SelectQueryImpl sq = getMenuItemsSelectQuery();
			sq.setCriteria(getModuleCriteria());
			sq.addSortColumn(new SortColumn(Column.getColumn("MenuAction", "MENUID"),true));

			DataObject menuListDO = DataAccessUtil.getInstance().get(sq);

			// All joined rows sit in one DataObject; each menu's executor, template and role rows
			// are picked out of it below with in-memory criteria on MENUID.
			Iterator iter = menuListDO.getRows("MenuAction");		
			Criteria menuTempCrit,menuRolesCrit,menuExCrit,menuCrit;
			Row menuRow,menuTempRow,menuRoleRow,menuDetRow;
			JSONObject menuJSON, tempJSON, rolesJSON;
			JSONObject allTempJSON;

			allTempJSON = getAllTemplateDetails();

			Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
			menuDetailsArr = new JSONArray();

			while (iter.hasNext())
			{
				menuRow = (Row)iter.next();

				menuJSON = new JSONObject();
				menuJSON.put("MENUID", menuRow.get("MENUID"));
				menuJSON.put("NAME", menuRow.get("NAME"));
				menuJSON.put("INTERNAL_NAME", menuRow.get("INTERNAL_NAME"));
				menuJSON.put("DESCRIPTION", menuRow.get("DESCRIPTION"));
				Integer forTemplates = (Integer)menuRow.get("FOR_TEMPLATES");
				Boolean isForAllRoles = (Boolean)menuRow.get("IS_ALL_ROLES");
				menuJSON.put("ALL_ROLES", isForAllRoles);
				menuJSON.put("FOR_TEMPLATES", forTemplates);
				menuJSON.put("ISENABLED", menuRow.get("ISENABLED"));

				if(menuRow.get("APP_ID") != null)
					menuJSON.put("APP_ID", menuRow.get("APP_ID"));

				if(menuRow.get("SERVICEID") != null)
					menuJSON.put("SERVICEID", menuRow.get("SERVICEID"));

				if(menuRow.get("THIRDPARTY_APP_ID") != null)
					menuJSON.put("THIRDPARTY_APP_ID", menuRow.get("THIRDPARTY_APP_ID"));

				// Each executor row is matched to its ExternalActions row. HTML_LOAD, URL and
				// DC_TOOLS each get their own key, while any other type fills EXECUTORTYPE and
				// EXECUTOR, so with two such rows the later one wins. Example: a menu saved with
				// EXEC_TYPE "script" and HTML_LOAD "a.html" gets EXECUTORTYPE script plus
				// HTML_LOAD a.html.
				menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"),menuRow.get("MENUID"), 0);
				Iterator menuExRows = menuListDO.getRows("MenuToExecutor",menuExCrit);
				while(menuExRows.hasNext())
				{
					Row row = (Row)menuExRows.next();
					menuCrit = new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"),row.get("EXECUTORID"),0);
					menuDetRow = menuListDO.getRow("ExternalActions",menuCrit);
					if(menuDetRow.get("EXECUTIONTYPE").equals("HTML_LOAD"))
						menuJSON.put("HTML_LOAD", menuDetRow.get("EXECUTOR"));
					else if(menuDetRow.get("EXECUTIONTYPE").equals("URL"))
						menuJSON.put("URL", menuDetRow.get("EXECUTOR"));
					else if(menuDetRow.get("EXECUTIONTYPE").equals("DC_TOOLS"))
						menuJSON.put("DC_TOOLS", menuDetRow.get("EXECUTOR"));
					else{
						menuJSON.put("EXECUTORTYPE", menuDetRow.get("EXECUTIONTYPE"));
						menuJSON.put("EXECUTOR", menuDetRow.get("EXECUTOR"));
					}
				}

				// Template names come from getAllTemplateDetails; a mapped template missing there
				// makes getJSONObject throw and the whole build fail.
				if(forTemplates == 4)
				{
					menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"),menuRow.get("MENUID"), 0);
					Iterator menuTempItr = menuListDO.getRows("MenuToTemplates", menuTempCrit);

					tempJSON = new JSONObject();
					while(menuTempItr.hasNext())
					{
						menuTempRow = (Row)menuTempItr.next();
						Long tempId = (Long)menuTempRow.get("TEMPLATEID");
						JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId.toString());
						tempJSON.put(tempId.toString(),tempDetJSON.get("TEMPLATENAME"));
					}

					menuJSON.put("TEMPLATES", tempJSON);
				}

				// ROLES is filled only when the menu is not open to all roles; a role without a
				// name in rolesTable is dropped, because a null put removes the key.
				if(!isForAllRoles)
				{
					menuRolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"),menuRow.get("MENUID"), 0);
					Iterator menuRoleItr = menuListDO.getRows("MenuToRoles", menuRolesCrit);
					rolesJSON = new JSONObject();
					while(menuRoleItr.hasNext())
					{
						menuRoleRow = (Row)menuRoleItr.next();
						Long roleId = (Long)menuRoleRow.get("ROLEID");
						rolesJSON.put(roleId.toString(), rolesTable.get(roleId));
					}

					menuJSON.put("ROLES", rolesJSON);
				}

				// Hook for the MSP license; the base addAccountDetailsToMenu returns menuJSON
				// unchanged.
				if (ServiceDeskUtil.isMSPLicense()) {
					menuJSON = addAccountDetailsToMenu(menuListDO, menuRow, menuJSON);
				}

				menuDetailsArr.put(menuJSON);
			}

			List tableNames = new ArrayList();
			tableNames.add("MenuAction"); //No I18N
			tableNames.add("MenuToTemplates"); //No I18N
			tableNames.add("MenuToRoles"); //No I18N
			tableNames.add("ExternalActions"); //No I18N
			tableNames.add("MenuToExecutor"); //No I18N
			// The cached array is registered with the five tables it was built from.
			SDCacheUtil.addToCache("REQUEST_TO_ACTIONMENUS", menuDetailsArr, tableNames); //No I18N
		}
		return new JSONObject().put("MENUS", menuDetailsArr);
	}
	
	/**
	 * Get details of particular action.
	 *
	 * @param menuId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getMenuDetails(Long menuId) throws Exception
	{
		// Scans the cached list for a matching MENUID. When none matches, the result holds only
		// SELECTEDROLES, with no MENUID. SELECTEDROLES lists every role as an id and text pair,
		// not just the roles mapped to this menu.
		JSONObject menuJSON = new JSONObject();
		if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
			return menuJSON;
		}
		JSONObject menusObj = getAllMenuDetails();

		JSONArray menuArray = menusObj.getJSONArray("MENUS");
		for(int i = 0; i < menuArray.length(); i++)
		{
			JSONObject menuObj = menuArray.getJSONObject(i);
			Long menuIdObj = menuObj.getLong("MENUID");
			if(menuIdObj.equals(menuId))
			{
				menuJSON = menuObj;
				break;
			}
		}
		JSONArray rolesArray = new JSONArray();
		
		Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
		rolesArray = getRolesJSONArray(rolesTable);
		menuJSON.put("SELECTEDROLES",rolesArray);
		logger.log(Level.FINE, " Get Particular External Action Menu Details::{0}",menuJSON);
		return menuJSON;
	}
	
	/**
	 * Builds a map keyed by the TEMPLATEID string, each entry holding name, comments as
	 * DESCRIPTION, catalog flag and parent service. Any exception is printed and whatever was
	 * collected so far is returned, possibly an empty object.
	 */
	public JSONObject getAllTemplateDetails(){
		JSONObject templateDetJSON = new JSONObject();
		try{
			DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
			if(tempDO.containsTable("RequestTemplate_List"))
			{
				Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
				JSONObject tempJSON = null;
				Row tempRow;
				while(tempRowItr.hasNext())
				{
					tempRow = (Row)tempRowItr.next();
					tempJSON = new JSONObject();
					tempJSON.put("TEMPLATENAME",tempRow.get("TEMPLATENAME"));
					tempJSON.put("DESCRIPTION",tempRow.get("COMMENTS"));
					tempJSON.put("ISCATALOG",tempRow.get("IS_CATALOG_TEMPLATE"));
					tempJSON.put("PARENT_SERVICE",tempRow.get("PARENT_SERVICE"));
					
					templateDetJSON.put(tempRow.get("TEMPLATEID").toString(), tempJSON);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Templates List for Request Action Menu::{0}",templateDetJSON);
		return templateDetJSON;
	}
	
	/**
	 * Returns null when the id is not in the template map, because getJSONObject throws and the
	 * catch swallows it; a null tempId ends the same way.
	 */
	public JSONObject getTemplateDetails(Long tempId){
		JSONObject tempJSON = null;
		try {
			JSONObject allTempJSON = getAllTemplateDetails();
			tempJSON = allTempJSON.getJSONObject(tempId.toString());
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return tempJSON;
	}
		
	/**
	 * Creates Rule Definition DataObject for given module category.
	 *
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public DataObject getActionTriggerDO(String module) throws Exception {
		return getActionTriggerDO(module, null);
	}

	/**
	 * The checks run in order: a change module without ChangeModule throws, SCP request rules
	 * without AutomationBundle give an empty DataObject, and a project module without view
	 * permission throws. The cache key is the module text plus "_AUTOACTIONS", so "Request" and
	 * "request" are cached apart. If the query fails, the exception is printed and null is
	 * returned.
	 */
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
		if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			throw new Exception("License Error : Change module is not enabled");
		}
		if(ServiceDeskUtil.isSCPLicense() && "request".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
			return ResourcesUtil.getInstance().constructDataObject();
		}
		if("project".equalsIgnoreCase(module) && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			throw new Exception("License Error : Project module is not enabled");
		}
		DataObject ruleDO = (DataObject) SDCacheUtil.getFromCache(module+"_AUTOACTIONS");
		if (ruleDO == null) {
		
			try{
				SelectQueryImpl sq = constructAndFetchRuleSelectQry(module, null);
				ruleDO = DataAccessUtil.getInstance().get(sq);
				List tableNames = getTableNamesForRuleDefDO();
				SDCacheUtil.addToCache(module+"_AUTOACTIONS", ruleDO, tableNames);
			} catch (Exception ex) {
				ex.printStackTrace();
			}		
		}
		return ruleDO;
	}

	/**
	 * Passing null to createRuleSelectQuery sets no RULEID filter, so the query returns every rule
	 * of the module whose TYPE is POST, ordered by ORDERID.
	 */
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long siteId) {
		SelectQueryImpl sq = createRuleSelectQuery(null);
		Criteria module_crit = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, 0, false);
		module_crit = module_crit.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "POST", 0, false));
		sq.setCriteria(module_crit);
		return sq;
	}
		
	/**
	 * Tables the cached rule DataObject depends on; CustomFunctionDetails and ServiceAction are
	 * selected by the rule query but not listed here.
	 */
	public  List getTableNamesForRuleDefDO(){
	
		List tableNames = new ArrayList();
		tableNames.add("RuleDefinition"); //No I18N
		tableNames.add("Rule_SelectQuery"); //No I18N
		tableNames.add("Rule_ActionsMap"); //No I18N
		tableNames.add("Rule_ExternalAction"); //No I18N
		tableNames.add("RuleCFMapping"); //No I18N
		tableNames.add("RuleWebhookMapping"); //No I18N
		return tableNames;
	}
	
	/**
	 * Checks whether the customtirgger in the specified module is enabled.
	 *
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public boolean isActionTriggerEnabled(String module) throws Exception{
		
		// True when at least one rule row has ISDEACTIVATED false; a null or empty DataObject
		// gives false. The license checks in getActionTriggerDO can throw before this point.
		DataObject actionTriggerDO = getActionTriggerDO(module);
		Criteria enableCr = new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"), false,0);
		if(actionTriggerDO != null && !actionTriggerDO.isEmpty()){
			Iterator<Row> rowItr = actionTriggerDO.getRows("RuleDefinition", enableCr);
			return rowItr.hasNext();
		}
		else{
			return false;
		}
	}
		
	/**
	 * Condition codes 1 to 12 map to localized labels; the same codes are stored as "selcon" in
	 * criteria JSON and produced by getCriteriaJsonObject and getConditionIndex.
	 */
	public JSONObject getAutoActionConditionMap(HttpServletRequest request) throws Exception
	{
		JSONObject condObj = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(request);
		condObj.put("1", bnd.getString("sdp.admin.rule.addrule.condition.contains"));
		condObj.put("2", bnd.getString("sdp.admin.rule.addrule.condition.dncontain"));
		condObj.put("3", bnd.getString("sdp.admin.rule.addrule.condition.is"));
		condObj.put("4", bnd.getString("sdp.admin.rule.addrule.condition.isnot"));
		condObj.put("5", bnd.getString("sdp.admin.rule.addrule.condition.begins"));
		condObj.put("6", bnd.getString("sdp.admin.rule.addrule.condition.ends"));
		condObj.put("7", bnd.getString("sdp.condition.7"));//equal to 
		condObj.put("8", bnd.getString("sdp.condition.8"));//not equal to
		condObj.put("9", bnd.getString("sdp.condition.9"));//greater than
		condObj.put("10", bnd.getString("sdp.condition.10"));//greater than equal to
		condObj.put("11", bnd.getString("sdp.condition.11"));//less than
		condObj.put("12", bnd.getString("sdp.condition.12"));//less than equal to
		return condObj;
	}
		
	/**
	 * For modules other than request, the module supplies one criteria object, wrapped in a single
	 * group without group_name. For request the groups are: system fields, request custom fields,
	 * common service fields, then one group per service sorted by service name through the
	 * TreeMap. Each group maps a criteria code or dynamic field name to its label.
	 */
	public JSONArray getAutoAuctionCritValues(HttpServletRequest request,String isEdit) throws Exception{
		JSONArray criteriaArray = new JSONArray();
		String module = request.getParameter("module");
		
		if(module != null && !"Request".equalsIgnoreCase(module)){
			JSONObject criteria = actionUtil.getModuleImpl(module).getAutoActionChangeCritValues(isEdit);
			JSONObject criteriaObject = new JSONObject();
			criteriaObject.put("criteria", criteria);
			criteriaArray.put(criteriaObject);
			return criteriaArray;
		}
		
		JSONObject critObj = new JSONObject();	
		SDResourceBundle bnd = new SDResourceBundle(request);
		critObj.put("1", bnd.getString("sdp.admin.rule.addrule.criteria.sender"));
		critObj.put("2", bnd.getString("sdp.common.mail.to"));
		critObj.put("3", bnd.getString("sdp.admin.rule.addrule.criteria.cc"));				
		critObj.put("4", bnd.getString("sdp.requests.common.title"));
		critObj.put("5", bnd.getString("sdp.requests.common.desc"));
		critObj.put("6", bnd.getString("sdp.requests.common.reqname"));	
		// Department, site, CI and approval-status codes are offered only under matching licenses
		// or modules, so the code set differs by installation.
		if(!ServiceDeskUtil.isSCPLicense()){
			critObj.put("7", bnd.getString("sdp.requests.common.dept"));
		}
		if( ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ){
			critObj.put("8", bnd.getString("sdp.admin.rule.addrule.criteria.ciname"));
		}
		critObj.put("55", bnd.getString("sdp.request.serviceaffected"));
		critObj.put("9", bnd.getString("sdp.requests.common.priority"));
		critObj.put("10", bnd.getString("sdp.requests.common.category"));
		critObj.put("49", bnd.getString("sdp.common.subcategory"));
		critObj.put("50", bnd.getString("sdp.common.item"));
		critObj.put("11", bnd.getString("sdp.requests.common.level"));
		critObj.put("12", bnd.getString("sdp.requests.common.mode"));
		critObj.put("13", bnd.getString("sdp.requests.common.status"));
		critObj.put("14", bnd.getString("sdp.requests.common.queue"));
		critObj.put("15", bnd.getString("sdp.requests.common.technician"));
		if(!ServiceDeskUtil.isSCPLicense()){
			critObj.put("54", bnd.getString("sdp.requests.common.site"));
		}
		critObj.put("53", bnd.getString("sdp.requests.common.requesttype"));
		if( ServiceDeskUtil.isMSPOrSCP() ) {
			critObj.put("201", bnd.getString("sdp.approve.apprstatus")); // No I18N
		}
		JSONObject incidentFields = new JSONObject();		
		DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(null);						
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
		Iterator iter = dob.getRows("ColumnAliases", cri);
		
		while(iter.hasNext())
		{
			Row udfRow = (Row)iter.next();
			Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");
			String fieldType = (String)udfRow.get("FIELD_TYPE");
			// Date/Time fields are never offered as criteria, in all three field groups.
			if(!fieldType.equals("Date/Time"))
			{
				String fieldName = (WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasID));
				String aliasName = (String)udfRow.get("ALIASNAME");
				incidentFields.put(fieldName, aliasName);
			}
		}
		JSONObject serviceCommonFields = new JSONObject();
		TreeMap<String , JSONObject> categoryFieldsMap = new TreeMap<String , JSONObject>();
		// getSelectCritStr passes "ForEdit", so saved criteria on service fields still find their
		// labels when the catalog module is off.
		if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() || isEdit.equals("ForEdit")) {
			cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), 0);
			iter = dob.getRows("ColumnAliases", cri);

			while(iter.hasNext())
			{
				Row udfRow = (Row)iter.next();
				Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");
				String fieldType = (String)udfRow.get("FIELD_TYPE");
				if(!fieldType.equals("Date/Time"))
				{
					String fieldName = (WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasID));
					String aliasName = (String)udfRow.get("ALIASNAME");
					serviceCommonFields.put(fieldName, aliasName);
				}
			}

			// Comparator 10 against "ServiceReq_" selects the per-service field tables; each field
			// is grouped under the service its table maps to.
			cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_", 10);
			iter = dob.getRows("ColumnAliases", cri);

			while(iter.hasNext()) {
				Row udfRow = (Row) iter.next();
				Long columnAliasID = (Long) udfRow.get("COLUMNALIASESID");
				String fieldType = (String) udfRow.get("FIELD_TYPE");
				if (!fieldType.equals("Date/Time")) {
					String fieldName = (WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasID));
					String aliasName = (String) udfRow.get("ALIASNAME");
					String tableName = (String) udfRow.get("TABLENAME");

					// Fields whose table maps to no service id are dropped.
					Long serviceCategoryId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
					JSONObject categoryBasedFields;
					if (serviceCategoryId != null) {
						String serviceName = ServiceCatalogUtil.getInstance().getServiceName(serviceCategoryId);
						categoryBasedFields = categoryFieldsMap.get(serviceName);
						if (categoryBasedFields == null) {
							categoryBasedFields = new JSONObject();
							categoryFieldsMap.put(serviceName, categoryBasedFields);
						}
						categoryBasedFields.put(fieldName, aliasName);
					}
				}
			}
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
		critObj.put("51", bnd.getString("sdp.itil.common.urgency"));
		critObj.put("52", bnd.getString("sdp.problem.impact"));
	    }
		if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() ){
			critObj.put("71", bnd.getString("sdp.scatalog.servicecost"));
			critObj.put("72", bnd.getString("sdp.common.totalcost"));
		 }
		critObj.put("73", bnd.getString("sdp.admin.requesttemplate.template"));
		JSONObject baseFields = new JSONObject();
	    baseFields.put("criteria", critObj);
	    baseFields.put("group_name",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));

		criteriaArray.put(baseFields);

	    if (incidentFields.length() > 0) {
			JSONObject incidentUDFs = new JSONObject();
			incidentUDFs.put("criteria", incidentFields);
			incidentUDFs.put("group_name", bnd.getString("sdp.admin.leftpanel.helpdesk.requestcustomfields"));

			criteriaArray.put(incidentUDFs);
		}
		if (serviceCommonFields.length() > 0) {
			JSONObject serviceCommonUDFs = new JSONObject();
			serviceCommonUDFs.put("criteria", serviceCommonFields);
			serviceCommonUDFs.put("group_name", bnd.getString("sdp.common.additionalfields", new Object[]{bnd.getString("sdp.scatalog.common")}));

			criteriaArray.put(serviceCommonUDFs);
		}

		for (Map.Entry<String, JSONObject> entry: categoryFieldsMap.entrySet()) {
			JSONObject categoryBasedUDF = new JSONObject();
			categoryBasedUDF.put("criteria",entry.getValue());
			String serviceName = entry.getKey();
			categoryBasedUDF.put("group_name", bnd.getString("sdp.common.additionalfields", new Object[]{serviceName}));
			criteriaArray.put(categoryBasedUDF);
		}
		return criteriaArray;
	}



	/**
	 * Get all action jsondetails(action details + criteria details + action select criteria string)
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAllActionDetails(HttpServletRequest request) throws Exception {
		// For each cached rule the criteria are rebuilt, either from the stored select query
		// through setCriteriaContents or, for project and task, from CRITERIAJSON; then the
		// executor name is resolved by action type. Any exception is printed and the object
		// collected so far is returned, possibly without its action list.
		JSONArray actionDetailsArr = new JSONArray();
		JSONObject actionDetailsObj = new JSONObject();
		Criteria queryCriteria;
		SDResourceBundle bnd = new SDResourceBundle(request);
		Iterator actionIt;
		Row action_row;

		StringUtil stringUtil = new StringUtil();
		try {
			String module = request.getParameter("module");
			DataObject ruleDO = getActionTriggerDO(module);
			if (!ruleDO.isEmpty() && ruleDO.containsTable("RuleDefinition")) {
				actionIt = ruleDO.getRows("RuleDefinition");
				while (actionIt.hasNext()) {
					JSONObject actionJSON = new JSONObject();
					// Reset per rule so entries appended by setCriteriaContents for one rule do
					// not carry into the next.
					criteriaArray = new JSONArray();
					action_row = (Row) actionIt.next();
					actionJSON.put("ACTIONID", action_row.get("RULEID"));
					actionJSON.put("ACTION_NAME", action_row.get("RULENAME"));
					String description = (String) action_row.get("COMMENTS");
					if (description != null) {
						// Long descriptions are cut to 256 characters for the list view.
						description = stringUtil.getTrimmedString(description, 256);
					}
					actionJSON.put("DESCRIPTION", description);
					actionJSON.put("ISENABLED", !(Boolean) action_row.get("ISDEACTIVATED"));
					actionJSON.put("ISCASCADE", action_row.get("ISCASCADE"));
					// A rule without a QUERYID has no stored criteria and keeps an empty criteria
					// array.
					Row ruleQueryRow = ruleDO.getRow("Rule_SelectQuery", new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), action_row.get("RULEID"), 0));
					if (ruleQueryRow != null && ruleQueryRow.get("QUERYID") != null) {
						actionJSON.put("QUERYID", ruleQueryRow.get("QUERYID"));
						try {
							SelectQuery sq = QueryUtil.getSelectQuery((Long) ruleQueryRow.get("QUERYID"));

							queryCriteria = sq.getCriteria();
							if (queryCriteria != null) {
								setCriteriaContents(queryCriteria, request, null);
							}
						} catch (IllegalArgumentException argExe) {
							// A stored query that cannot be loaded is only logged; the rule is
							// still listed with whatever criteria were gathered.
							logger.log(Level.SEVERE, "Exception while getting action details for the action id:::" + action_row.get("RULEID"));
						} catch (DataAccessException argExe) {
							logger.log(Level.SEVERE, "Exception while getting action details for the action id:::" + action_row.get("RULEID"));
						}
					}
					// Project and task rules keep criteria as JSON in the rule row, so any array
					// built above is replaced.
					if ("project".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)) {
						if (action_row.get("CRITERIAJSON") != null) {
							criteriaArray = new JSONArray(action_row.get("CRITERIAJSON").toString());
							CustomTriggerUtil.getInstance().transformCriteriaForDisplay(criteriaArray, module);
						}
					}
					actionJSON.put("criteria", criteriaArray);
                    
                    // The HTML summary is built only for modules other than task and project.
                    if(!("task".equalsIgnoreCase(module)) && !("project".equalsIgnoreCase(module))){
					String selectCrtiStr = getSelectCritStr(criteriaArray, request);
					actionJSON.put("SELECTCRIT", selectCrtiStr);
			        }
				
					actionJSON.put("TRIGGERID", (Integer) action_row.get("WHENTOEXEC"));
					actionJSON.put("TIMETOEXECUTE", action_row.get("TIMETOEXECUTE"));
					
					String type = (String) action_row.get("TYPE");
					if (type.equalsIgnoreCase("POST")) {
						// Only the first action row of the rule is shown. The custom function and
						// webhook names are fetched with separate queries keyed by the mapping
						// row's id.
						Row actionRow = ruleDO.getRow("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), action_row.get("RULEID"), 0));
						if (actionRow != null) {
							String actiontype = (String) actionRow.get("ACTIONTYPE");
							actionJSON.put("EXECUTORTYPE", actiontype);
							if ("custom_function".equalsIgnoreCase(actiontype)) {
								Row wfcfmappingRow = ruleDO.getRow("RuleCFMapping", new Criteria(Column.getColumn("RuleCFMapping", "WFACTIONID"), actionRow.get("ACTIONID"), 0));
								if (wfcfmappingRow != null) {
									DataObject customFunctionDO = DataAccessUtil.getInstance().get("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), wfcfmappingRow.get("CFDETAILID"), 0));
									Row customFunctionRow = customFunctionDO.getFirstRow("CustomFunctionDetails");
									actionJSON.put("EXECUTOR", customFunctionRow.get("NAME"));
								}
							} else if ("webhook".equalsIgnoreCase(actiontype)) {
								Row wfwbmappingRow = ruleDO.getRow("RuleWebhookMapping", new Criteria(Column.getColumn("RuleWebhookMapping", "WFACTIONID"), actionRow.get("ACTIONID"), 0));
								if (wfwbmappingRow != null) {
									DataObject webhookDO = DataAccessUtil.getInstance().get("ServiceAction", new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), wfwbmappingRow.get("WEBHOOKID"), 0));
									Row webhookRow = webhookDO.getFirstRow("ServiceAction");
									actionJSON.put("EXECUTOR", webhookRow.get("ACTIONNAME"));
								}
							} else {
								Row externalActionRow = ruleDO.getRow("Rule_ExternalAction", new Criteria(Column.getColumn("Rule_ExternalAction", "ACTIONID"), actionRow.get("ACTIONID"), 0));
								if (externalActionRow != null) {
									actionJSON.put("EXECUTOR", externalActionRow.get("COMMAND"));
								}
							}
						}
					}

					actionDetailsArr.put(actionJSON);
				}
			}
			actionDetailsObj.put("ACTIIONS", actionDetailsArr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return actionDetailsObj;
	}
	
	
	/**
	 * Update jsonmap with rule project from all autoaction parameters.
	 *
	 * @param request
	 * @param validData
	 * @return
	 * @throws Exception
	 */
	public HashMap getJsonMap(HttpServletRequest request, JSONObject validData) throws Exception {
        
        // Parses the "items" parameter, whose keys are "details", "criteria" and "action", each
        // holding an array. Sections are handled independently in key order. The map always holds
        // detailsMap, critSql and actionMap, with empty maps or null when a section is missing;
        // criteriaJSON is added only for task and project.
        HashMap jsonMap = new HashMap();
        
        String jsonString = request.getParameter("items");
        JSONObject jsonObject = new JSONObject(jsonString);        
        Iterator i1 = jsonObject.keys();
        
        String criteriaId;
        HashMap<String,String> detailsMap = new HashMap();
        HashMap<String, String> actionMap = new HashMap<String, String>();
        SelectQueryImpl critSql = null;
        JSONArray criteriaArray;
        JSONObject json;
        String module = request.getParameter("module");
        
        while(i1.hasNext()){
        
            criteriaId = (String)i1.next();
            criteriaArray =  jsonObject.getJSONArray(criteriaId);
            
            if ("details".equals(criteriaId)) {
                json = (JSONObject)criteriaArray.get(0);
                detailsMap = getDetailsMap(json);
                
            } else  if ("criteria".equals(criteriaId)) {
				// A change rule with no criteria keeps critSql null, so it is saved without a
				// select query; other request-style modules send even an empty array to
				// getRuleSelectQuery, which throws "Empty Criteria".
				if("change".equals(module) && criteriaArray.length() == 0){
					String type = ((JSONObject)jsonObject.getJSONArray("details").get(0)).get("trigger").toString();
					if(type.equalsIgnoreCase("4") || type.equalsIgnoreCase("5") || type.equalsIgnoreCase("6")){
						critSql = null;
					}
				} else if (("task".equals(module) || "project".equals(module))){
					// When the module allows rules without criteria and the first criterion's
					// field is "-1", null is stored as the criteria JSON, marking the rule as
					// having no criteria.
					if(ServiceDeskUtil.getInstance().isCustomTriggerEmptyCritAllowed(module) && criteriaArray.getJSONObject(0).getString("field").equals("-1")){
						criteriaArray=null;
					}
					jsonMap.put("criteriaJSON",criteriaArray);
				} else{
                critSql = getRuleSelectQuery(criteriaArray,module);
				}
                
            } else  if ("action".equals(criteriaId)) {
                // Only the first action object is used.
                json = (JSONObject)criteriaArray.get(0);
                actionMap = getActionMap(json,module);
                
            }
        }
        
        jsonMap.put("detailsMap", detailsMap);
        jsonMap.put("critSql", critSql);
        jsonMap.put("actionMap", actionMap);
        
        return jsonMap;
    }
    
   	
	/**
	 * Folds the criteria array left to right into one Criteria through
	 * SDRuleFilterUtil.getRuleCriteria. The connector for entry i comes from entry i-1's "comp",
	 * and the first entry uses "and". Example:
	 * [{selcrit:"9",selcon:"3",values:"2",comp:"or"},{selcrit:"13",selcon:"3",values:"1"}] joins
	 * the status criterion to the priority criterion with OR. Throws "Empty Criteria" when nothing
	 * was built, including for an empty array.
	 */
	public SelectQueryImpl getRuleSelectQuery(JSONArray critArray, String module) throws Exception {

		JSONObject json;
		boolean isAnd;
		String comp, val, selcrit, condVal,values;
		Criteria queryCriteria;
		queryCriteria = null;
		isAnd = true;
		Set<String> serviceCategoryTables = new HashSet<>();
		String workOrderFieldsTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
		
		for (int i = 0; i < critArray.length(); i++ ) {
			json = (JSONObject)critArray.get(i);
			comp = "and";
			isAnd = true;

			/*get comp value of prev selcrit and set comp value*/
			if ((i-1) != -1) {
				// Only an exact "or" after placeholder decoding switches to OR; any other value
				// keeps AND.
				JSONObject preVjson = (JSONObject)critArray.get(i-1);
				if (preVjson.has("comp")) { 
					comp = checkJSONStr(preVjson.get("comp").toString());
				}
				if (comp != null && !"".equals(comp) && "or".equals(comp)) {
					isAnd = false;
				}
			}

			selcrit = null;
			condVal = null;
			values = null;
			if (json.has("selcrit")) {
				selcrit = checkJSONStr(json.get("selcrit").toString());
			}
			if (json.has("selcon")) {
				condVal = checkJSONStr(json.get("selcon").toString());
			}
			if (json.has("values")) {
				values = checkJSONStr(json.get("values").toString());
			}

			// The "notAssignedVAL" placeholder written by getCriteriaJsonObject for an empty-value
			// criterion becomes "-3" before the criteria are built.
			if(values != null && values.contains("notAssignedVAL")){
				values = values.replaceAll("notAssignedVAL","-3");
			}
			
			// The rule filter takes a single "code,values" string; example: selcrit "9" with
			// values "2,3" becomes "9,2,3".
			val = selcrit + "," + values;
			queryCriteria = SDRuleFilterUtil.getRuleCriteria(val, queryCriteria, isAnd, condVal, module);
			// Names of the form udf_type_id give a column alias id; example: "udf_long_301" splits
			// into three parts, giving alias 301, whose table is recorded unless it is the request
			// field table.
			if (selcrit.startsWith("udf_")){
				String[] udfColumns = selcrit.split("_");
				if(udfColumns.length == 3) {
					Long columnAliasId = new Long(udfColumns[2]);
					DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
					Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
					Row udfRow = udfDO.getRow("ColumnAliases", crit);
					if (udfRow != null) {
						String tableName = (String) udfRow.get("TABLENAME");
						if (!workOrderFieldsTableName.equals(tableName)) {
							serviceCategoryTables.add(tableName);
						}
					}
				}
			}
		}
		
		// The base query comes from the module's implementation; only the criteria built here are
		// set on it.
		SelectQueryImpl selCrit = actionUtil.getModuleImpl(module).createSelectQuery();
		if(queryCriteria != null) {
			selCrit.setCriteria(queryCriteria);
			return selCrit;
		} else {
			throw new Exception("Empty Criteria");
		}
	}
	
	/**
	 * Returns hashmap with details about an action
	 */
	public HashMap<String, String> getDetailsMap(JSONObject json) throws Exception {

        // Name, description, trigger, execution time and cascade are copied only when present,
        // after placeholder decoding; type and site are copied as given. TYPE defaults to "POST",
        // and SITE is always set, to null when absent.
        HashMap<String, String> detailsMap = new HashMap<String, String>();

        if (json.has(RULE_NAME)) {
            detailsMap.put(RULE_NAME, this.checkJSONStr(json.get(RULE_NAME).toString()));
        }
        if (json.has(DESCRIPTION)) {
            detailsMap.put(DESCRIPTION, this.checkJSONStr(json.get(DESCRIPTION).toString()));
        }
        if (json.has(TRIGGER_ON)) {
            detailsMap.put(TRIGGER_ON, this.checkJSONStr(json.get(TRIGGER_ON).toString()));
        }
        if (json.has(TIME_TO_EXECUTE)) {
            detailsMap.put(TIME_TO_EXECUTE, this.checkJSONStr(json.get(TIME_TO_EXECUTE).toString()));
        }
        if (json.has(CASCADE)) {
            detailsMap.put(CASCADE, this.checkJSONStr(json.get(CASCADE).toString()));
        }

        String type = CUSTOM_TRIGGER;
        String site = null;
        if (json.has(TYPE)) {
            type = json.get(TYPE).toString();
        }
        detailsMap.put(TYPE, type);
        if (json.has(SITE)) {
            site = json.get(SITE).toString();
        }
        detailsMap.put(SITE, site);
        
        return detailsMap;
    }
	
	 /**
     * Returns Hashmap with values about execute action got from json
     * @param json
     * @return 
     */
    public HashMap<String, String> getActionMap(JSONObject json,String module) throws Exception {
        
        // Only the "execute" entry is kept, as the JSON string of its object; exe_type must be
        // present or get throws.
        HashMap<String, String> actionMap = new HashMap<String, String>();
        
        if (json.has(EXECUTE_ACTION)) {
            JSONObject exeJson = json.getJSONObject(EXECUTE_ACTION);
            String type = exeJson.get(EXECUTE_TYPE).toString();
            if(!"custom_function".equalsIgnoreCase(type)) {
                String executorCommand =(String)exeJson.get(EXECUTOR_NAME);
                // Executors longer than 500 characters are cut and written back before
                // serializing; example: a 620-character script keeps its first 500 characters.
                if(executorCommand != null && executorCommand.length() > 500) {
                    executorCommand = executorCommand.substring(0,500);
                    exeJson.put(EXECUTOR_NAME,executorCommand);
                }
            }
            actionMap.put(EXECUTE_ACTION, exeJson.toString());
        }
        
        return actionMap;
    }
	
    /**
     * Checks json string for spl characters
     * @param str
     * @return 
     */
    public String checkJSONStr(String str) throws Exception {

        // Turns the client's placeholder tokens back into characters, so "a@@ampersand@@b" becomes
        // "a&b". @@nbsp@@ becomes the text "&nbsp;", not a space. The argument must not be null.
        str = str.replaceAll("@@hash@@", "#");
        str = str.replaceAll("@@nbsp@@", "&nbsp;");
        str = str.replaceAll("@@ampersand@@", "&");
        str = str.replaceAll("@@percentage@@", "%");
        str = str.replaceAll("@@question@@", "?");
        str = str.replaceAll("@@rightarrow@@", ">");
        str = str.replaceAll("@@leftarrow@@", "<");

        return str;
    }
    
	/**
	 * A null ruleID sets no criteria and returns every rule row with its action, query, external
	 * command, custom function and webhook rows. Results are sorted by ORDERID, then ACTIONID,
	 * both ascending.
	 */
	public SelectQueryImpl createRuleSelectQuery(Long ruleID){
    
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "RULEID"),ruleID,0);
        
        String[] ruleDefRuleIdCol = { "RULEID" }; //No I18N
        String[] rule_actionsMapRuleIdCol = { "RULEID" }; //No I18N
        
        Join rule_actionsMapJoin = new Join("RuleDefinition", "Rule_ActionsMap", ruleDefRuleIdCol, rule_actionsMapRuleIdCol, 1); //No I18N
        sqi.addJoin(rule_actionsMapJoin);
        
        String[] selectQueryRuleIdCol = { "RULEID" }; //No I18N
        Join rule_SelectQueryJoin = new Join("RuleDefinition", "Rule_SelectQuery", ruleDefRuleIdCol, selectQueryRuleIdCol, 1); //No I18N
       
		sqi.addJoin(rule_SelectQueryJoin);
        
        String[] rule_actionsMapActionIdCol = { "ACTIONID" };
        String[] rule_externalActionIdCol = { "ACTIONID" };
        Join rule_externalActionJoin = new Join("Rule_ActionsMap", "Rule_ExternalAction",rule_actionsMapActionIdCol, rule_externalActionIdCol, 1);
        sqi.addJoin(rule_externalActionJoin);
        
        String[] rule_wfcfMappingIdCol = {"WFACTIONID"};
        Join rule_wfcfMappingJoin = new Join("Rule_ActionsMap", "RuleCFMapping", rule_actionsMapActionIdCol, rule_wfcfMappingIdCol, 1);
        sqi.addJoin(rule_wfcfMappingJoin);
        
        String[] rule_customFunctionCol = {"FUNCTIONID"};
        String[] rule_cfDetailCol = {"CFDETAILID"};
        Join rule_wfcfDetailsJoin = new Join("RuleCFMapping", "CustomFunctionDetails", rule_cfDetailCol, rule_customFunctionCol, 1);
        sqi.addJoin(rule_wfcfDetailsJoin);
        
        String[] rule_webhookfMappingIdCol = {"WFACTIONID"};
        // Both mapping joins use the "WFACTIONID" column, so this join matches RuleWebhookMapping
        // on the action id just as the custom function mapping is matched.
        Join rule_webhookfcfMappingJoin = new Join("Rule_ActionsMap", "RuleWebhookMapping", rule_actionsMapActionIdCol, rule_wfcfMappingIdCol, 1);
        sqi.addJoin(rule_webhookfcfMappingJoin);
        
        String[] rule_webhookCol = {"SERVICEACTIONID"};
        String[] rule_webhookMapCol = {"WEBHOOKID"};
        Join rule_webhookJoin = new Join("RuleWebhookMapping", "ServiceAction", rule_webhookMapCol, rule_webhookCol, 1);
        sqi.addJoin(rule_webhookJoin);


        sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_ExternalAction", "*"));
        sqi.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
        sqi.addSelectColumn(Column.getColumn("CustomFunctionDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("RuleWebhookMapping", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceAction", "*"));
                        
        sqi.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true));
        sqi.addSortColumn(new SortColumn(Column.getColumn("Rule_ActionsMap", "ACTIONID"), true));
		
		// criteria is never null here, so only ruleID decides whether the filter is applied.
		if(ruleID != null && criteria != null) {
			sqi.setCriteria(criteria);
		}
		
        return sqi;
	}
		
	/**
	 * Updates rule definition DataObject with rule name, desc, trigger, type.
	 *
	 * @param ruleDO
	 * @param request
	 * @param jsonMap
	 * @return
	 * @throws Exception
	 */
	public DataObject createActionDefDO(DataObject ruleDO, HttpServletRequest request, HashMap jsonMap) throws Exception {

		// Expects jsonMap from getJsonMap, with trigger and execution time given as integer
		// strings. A rule DataObject that holds RuleDefinition is edited in place; otherwise new
		// rows are added to it. The criteria query is written to storage here on its own, but the
		// returned ruleDO is not; the caller persists it. getModuleTriggerID returns at least 1,
		// so the block below runs on every call.
		JSONObject executeJSON;
		HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
		SelectQueryImpl critSql;
		HashMap<String, String> actionMap = (HashMap) jsonMap.get("actionMap");
		Row actionRow;
		String module = request.getParameter("module");

		String trigger = detailsMap.get("trigger");
		String timeToExe = detailsMap.get("executiontime");
		Integer triggerID = getModuleTriggerID(module, Integer.parseInt(trigger), "trigger_action");

		if (triggerID != 0) {

			Long ruleId;
			Long queryId;
			ruleId = null;
			queryId = null;
			critSql = (SelectQueryImpl) jsonMap.get("critSql");

			// Out-of-range execution times fall back to 1.
			Integer timeToExeID = getModuleTriggerID(module, Integer.parseInt(timeToExe), "execution_time");

			String executor_type = actionMap.get("exe_type");
			if (!"script".equals(executor_type) && !"class".equals(executor_type) && !"custom_function".equals(executor_type)) {
				executor_type = "script";
			}

			if (ruleDO != null && ruleDO.containsTable("RuleDefinition")) {
				Row action_row = ruleDO.getRow("RuleDefinition");
				ruleId = (Long) action_row.get("RULEID");
				queryId = (Long) ruleDO.getFirstValue("Rule_SelectQuery", "QUERYID");
			}

			// Only the exact text "true" turns cascade on.
			String cascadeStr = detailsMap.get(CASCADE);
			Boolean isCascade = false;
			if ("true".equals(cascadeStr)) {
				isCascade = true;
			}

			Long previousOrderId = null;
			Long orderId = null;
			if (ruleId != null) {

				previousOrderId = (Long) ruleDO.getFirstValue("RuleDefinition", "ORDERID");

			}

			logger.log(Level.INFO, "previousOrderId   : {0}", previousOrderId);

			// An existing rule keeps its ORDERID; a new one is placed last. Example: a new POST
			// request rule when the highest request ORDERID is 4 gets 5.
			if (previousOrderId == null) {
				orderId = getOrderID(detailsMap.get(TYPE), module);
			} else {
				orderId = previousOrderId;
			}

			DataObject crit_DO = ResourcesUtil.getInstance().constructDataObject();

			Long queryID = null;

			// With no criteria query, QUERYID stays null, and checkEmptyCritTriggerAllowed looks
			// for rules in exactly that state.
			if (critSql != null) {

				Row row = QueryUtil.addSelectQueryIntoDO(critSql, crit_DO);
				ResourcesUtil.getInstance().add(crit_DO);
				queryID = (Long) row.get("QUERYID");

			}

			Row ruleDefRow = new Row("RuleDefinition");
			Row ruleQueryRow = new Row("Rule_SelectQuery");

			// Editing reuses the fetched rows so that updateRow, not addRow, is used below.
			if (ruleId != null) {

				ruleDefRow = ruleDO.getRow("RuleDefinition");
				ruleQueryRow = ruleDO.getRow("Rule_SelectQuery");
			}

			ruleDefRow.set("MODULE", module);
			ruleDefRow.set("TYPE", detailsMap.get(TYPE));
			ruleDefRow.set("RULENAME", detailsMap.get(RULE_NAME));
			ruleDefRow.set("COMMENTS", detailsMap.get(DESCRIPTION));
			ruleDefRow.set("SITEID",detailsMap.get(SITE));

			ruleDefRow.set("ISCASCADE", isCascade);
			
			// Task and project rules keep their criteria JSON in the rule row instead of a query
			// id.
			if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
			 ruleDefRow.set("CRITERIAJSON", jsonMap.get("criteriaJSON")); //No I18N
			}
			else{
			ruleQueryRow.set("QUERYID", queryID);
			}
			// Links the query row to the rule's RULEID, whether that comes from the existing row
			// or from the new one.
			ruleQueryRow.set("RULEID", ruleDefRow.get("RULEID"));

			ruleDefRow.set("WHENTOEXEC", triggerID);
			ruleDefRow.set("ORDERID", orderId);
			ruleDefRow.set("TIMETOEXECUTE", timeToExeID);

			if (ruleId != null) {

				ruleDO.updateRow(ruleDefRow);
				ruleDO.updateRow(ruleQueryRow);
			} else {

				ruleDO.addRow(ruleDefRow);
				ruleDO.addRow(ruleQueryRow);
			}

			// The executor type chooses the mapping table. When a new kind of mapping is added,
			// rows of the other kinds are deleted. Example: a rule with a SCRIPT command switched
			// to custom_function gains a RuleCFMapping row, loses its Rule_ExternalAction row, and
			// its action row becomes CUSTOM_FUNCTION.
			if (actionMap.containsKey("execute")) {
				executeJSON = new JSONObject(actionMap.get("execute"));
				String type = executeJSON.get("exe_type").toString();
				// The existing action row is found by its type being SCRIPT, CLASS,
				// CUSTOM_FUNCTION or WEBHOOK, in any case.
				Criteria externalCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), new String[] { "SCRIPT", "CLASS", "CUSTOM_FUNCTION", "WEBHOOK" }, 8, false);
				Row ruleActionRow = ruleDO.getRow("Rule_ActionsMap", externalCriteria);
				actionRow = null;
				Long actionId = null;
				// A new action row is started with the rule id known at this point, which is null
				// for a new rule; RULEID is set again from the rule row below.
				if (ruleActionRow == null) {
					ruleActionRow = new Row("Rule_ActionsMap");
					ruleActionRow.set("RULEID", ruleId);
				} else {
					actionId = (Long) ruleActionRow.get("ACTIONID");
				}
				// For custom_function and webhook the executor is a JSON string carrying
				// function_id or webhook_id rather than a command.
				if("custom_function".equalsIgnoreCase(type)) {
					JSONObject customFunctionJson = new JSONObject(executeJSON.get("executor").toString());
					if(ruleDO.getRow("RuleCFMapping") != null) {
						actionRow = ruleDO.getRow("RuleCFMapping");
						actionRow.set("CFDETAILID", customFunctionJson.get("function_id"));
						ruleDO.updateRow(actionRow);
					} else {
						actionRow = new Row("RuleCFMapping");
						actionRow.set("WFACTIONID", ruleActionRow.get("ACTIONID"));
						actionRow.set("CFDETAILID", customFunctionJson.get("function_id"));
						ruleDO.addRow(actionRow);
						if(ruleDO.getRow("Rule_ExternalAction") != null) {
							ruleDO.deleteRow(ruleDO.getRow("Rule_ExternalAction"));
						}
					}
				} else if("webhook".equalsIgnoreCase(type)) {
					JSONObject webhookJson = new JSONObject(executeJSON.get("executor").toString());
					if(ruleDO.getRow("RuleWebhookMapping") != null) {
						actionRow = ruleDO.getRow("RuleWebhookMapping");
						actionRow.set("WEBHOOKID", webhookJson.get("webhook_id"));
						ruleDO.updateRow(actionRow);
					} else {
						actionRow = new Row("RuleWebhookMapping");
						actionRow.set("WFACTIONID", ruleActionRow.get("ACTIONID"));
						actionRow.set("WEBHOOKID", webhookJson.get("webhook_id"));
						ruleDO.addRow(actionRow);
						if(ruleDO.getRow("Rule_ExternalAction") != null) {
							ruleDO.deleteRow(ruleDO.getRow("Rule_ExternalAction"));
						}
						if(ruleDO.getRow("RuleCFMapping") != null) {
							ruleDO.deleteRow(ruleDO.getRow("RuleCFMapping"));
						}
					}
				} else {
					if(ruleDO.getRow("Rule_ExternalAction") != null) {
						actionRow = ruleDO.getRow("Rule_ExternalAction");
						actionRow.set("COMMAND", executeJSON.get("executor"));
						ruleDO.updateRow(actionRow);
					} else {
						actionRow = new Row("Rule_ExternalAction");
						actionRow.set("ACTIONID", ruleActionRow.get("ACTIONID"));
						actionRow.set("COMMAND", executeJSON.get("executor"));
						ruleDO.addRow(actionRow);
						if(ruleDO.getRow("RuleCFMapping") != null) {
							ruleDO.deleteRow(ruleDO.getRow("RuleCFMapping"));
						}
					}
				}
				// ACTIONTYPE is stored in upper case; getAutoActionEditObj lowers it again when
				// rebuilding the edit form.
				ruleActionRow.set("RULEID", ruleDefRow.get("RULEID"));
				ruleActionRow.set("ACTIONTYPE", type.toUpperCase());
				if (actionId == null) {
					ruleDO.addRow(ruleActionRow);
				} else {
					ruleDO.updateRow(ruleActionRow);
				}
			} else {
				// Without an execute action, existing action rows of those types are removed from
				// the rule.
				ruleDO.deleteRows("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), new String[] { "SCRIPT", "CLASS", "custom_function" }, 8, false));
			}

		}

		return ruleDO;
	}

	/**
	 * Private Helper for adding To, CC and BCC ids to Actions Map table.
	 *
	 * @param ruleDO
	 * @param notifyTableName
	 * @param notifyColumnName
	 * @param notificationTemplateId
	 * @param toAddressList
	 * @param ruleId
	 * @param actionsRow
	 * @throws Exception
	 */
	private void addToAddressInDO(DataObject ruleDO, String notifyTableName, String notifyColumnName, Long notificationTemplateId, JSONArray toAddressList, Long ruleId, Row actionsRow) throws Exception {

		// Adds one notification address row per id in the list, each of TYPE "to" and tied to the
		// given action and notification content; a null or empty list adds nothing.
		if (toAddressList != null && toAddressList.length() > 0) {
			Long toId;
			int j;
			Row toAddrRow;
			for (j = 0; j < toAddressList.length(); j++) {
				toId = toAddressList.getLong(j);
				toAddrRow = new Row(notifyTableName);
				toAddrRow.set("ACTIONID", actionsRow.get("ACTIONID"));
				toAddrRow.set("NOTIFICATIONCONTENTID", notificationTemplateId);
				toAddrRow.set(notifyColumnName, toId);
				toAddrRow.set("TYPE", TO);
				ruleDO.addRow(toAddrRow);
			}
		}
	}

	/**
	 * Returns the maximum orderid for the action according to POST/PRE and module.
	 *
	 * @param type
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public Long getOrderID(String type,String module) throws Exception {
		// Reads the highest ORDERID among rules of the given TYPE; for POST the search is also
		// limited to the module, while PRE rules share one sequence across modules. Returns that
		// maximum plus one, or 1 when no rule matches or the query fails; failures are printed.
		// Example: highest POST order 7 in the module gives 8.
		Long orderId = null;
		Connection conn = null;
		DataSet ds = null;

		try {

			SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
			sqi.addSelectColumn(Column.getColumn("RuleDefinition", "ORDERID").maximum());
			Criteria ruleCriteria = new Criteria(Column.getColumn("RuleDefinition", "TYPE"), type, 0,false);
			if("POST".equals(type)) {
				ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, 0,false));
			}
			sqi.setCriteria(ruleCriteria);

			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			// The helpdesk scoping criteria are added to the query before it runs.
			MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
			ds = relapi.executeQuery(sqi, conn);

			while (ds.next()) {
				// The single column is the maximum, null when no rows matched.
				Object value = ds.getValue(1);

				if (value != null) {
					orderId = (Long) value;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}

		if (orderId == null) {
			orderId = new Long(1L);
		} else {
			orderId = (orderId + 1L);
		}

		logger.log(Level.INFO, "getOrderID:::::" + orderId);

		return orderId;
	}

	/**
	 * Delete autoaction for given action id.
	 *
	 * @param request
	 * @throws Exception
	 */
	public void deleteAutoAction(HttpServletRequest request) throws Exception {
		// The license checks throw before the try. A blank action_id does nothing. Otherwise the
		// rule row and its stored select query are deleted in one transaction, with audit history
		// for task, project and change. Failures are logged and rolled back but not rethrown, so
		// the caller sees a normal return.
		Long actionID;
		String actionIDStr = request.getParameter("action_id");
		String errorType = "Success";

		String aName = "";
		String module = request.getParameter("module");
		if("project".equalsIgnoreCase(module) && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			throw new Exception("License Error : Project module is not enabled");
		}
		if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			throw new Exception("License Error : Change module is not enabled");
		}
		try {

			if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
				actionID = new Long(actionIDStr);
		
				SelectQuery ruleDefQuery = new SelectQueryImpl(Table.getTable("RuleDefinition"));		
				
				Join ruleQueryJoin = new Join("RuleDefinition", "Rule_SelectQuery", new String[] { "RULEID" }, new String[] { "RULEID" }, 1);
				
				ruleDefQuery.addJoin(ruleQueryJoin);				
				ruleDefQuery.addSelectColumn(Column.getColumn("RuleDefinition", "*"));					
				ruleDefQuery.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
				
							
				final Criteria del_crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), actionID, 0);
				ruleDefQuery.setCriteria(del_crit);
				final DataObject actionDO = ResourcesUtil.getInstance().get(ruleDefQuery);
				if (actionDO.containsTable("RuleDefinition")) {
					String userName = (String) request.getSession().getAttribute("loginName");
					aName = (String) actionDO.getFirstValue("RuleDefinition", "RULENAME");
					String comm = (String) actionDO.getFirstValue("RuleDefinition", "COMMENTS");
					StringBuffer delBuf = new StringBuffer();
					delBuf.append("User:").append(userName).append(" trying to delete Auto Action\n");
					delBuf.append("Action Name:").append(aName).append("  Description:").append(comm).append("\n");

					ResourcesUtil.getInstance().getUserTransaction().begin();

					ResourcesUtil.getInstance().delete(del_crit);

					// The stored criteria query belongs to the rule, so it is deleted in the same
					// transaction.
					if (actionDO.containsTable("Rule_SelectQuery")) {
						Long queryId = (Long) actionDO.getFirstValue("Rule_SelectQuery", "QUERYID");
						Criteria select_delCrit = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, 0);
						ResourcesUtil.getInstance().delete(select_delCrit);
					}

					if ("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module)) {
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, actionDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", module + "_custom_trigger",  actionID, null));
					}

					ResourcesUtil.getInstance().getUserTransaction().commit();
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase()+" Custom Action Triggers","Action --> " + aName + " deleted", null, 2, 3);
				}
			}

		} catch (Exception dae) {
	
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase()+" Custom Action Triggers","Error while deleting action",dae.toString(),1,3);

			ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
		}
	}

	/**
	 * Get old autoaction details JSON to show edit option for automation.
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
		// Rebuilds the saved rule as "details", "criteria" and "action" arrays in the shape used
		// for editing. action_id must parse as a long. An unknown id returns an empty object, and
		// the shared criteriaArray and actionArray are reset only when the rule exists.
		JSONObject mainJson = new JSONObject();
		String module = request.getParameter("module");
		if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			throw new Exception("License Error : Change module is not enabled");
		}
		if("project".equalsIgnoreCase(module) && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			throw new Exception("License Error : Project module is not enabled");
		}
		String actionId = request.getParameter("action_id");
		SelectQueryImpl sq = createRuleSelectQuery(Long.parseLong(actionId));
		final DataObject action_DO = DataAccessUtil.getInstance().get(sq);

		if (action_DO.containsTable("RuleDefinition")) {
			JSONArray detailsArray = new JSONArray();
			criteriaArray = new JSONArray();
			actionArray = new JSONArray();

			Row ruleDefRow = action_DO.getFirstRow("RuleDefinition");
			final String actionName = (String) ruleDefRow.get("RULENAME");
			String comments = (String) ruleDefRow.get("COMMENTS");

			if (comments == null) {
				comments = "";
			}

			// ISDEACTIVATED is inverted so the form receives an enabled flag.
			final Boolean isEnabled = !(Boolean) ruleDefRow.get("ISDEACTIVATED");
			final Boolean isCascade = (Boolean) ruleDefRow.get("ISCASCADE");
			Long queryId = null;

			JSONObject detailsJson = new JSONObject();
			detailsJson.put("name", actionName);
			detailsJson.put("desc", comments);
			detailsJson.put("isenabled", isEnabled);
			detailsJson.put("iscascade", isCascade);

			if (action_DO.containsTable("Rule_SelectQuery")) {
				queryId = (Long) action_DO.getFirstValue("Rule_SelectQuery", "QUERYID");
			}

			detailsJson.put("trigger", ruleDefRow.get("WHENTOEXEC"));
			detailsJson.put("timetoexecute", ruleDefRow.get("TIMETOEXECUTE"));

			detailsArray.put(detailsJson);

			mainJson.put("details", detailsArray);

			if (queryId != null) {

				try {

					final SelectQuery sqi = QueryUtil.getSelectQuery(queryId);
					Criteria queryCriteria = sqi.getCriteria();

					if (queryCriteria != null) {
						setCriteriaContents(queryCriteria, request, null);
					}

				} catch (IllegalArgumentException argExe) {
					logger.log(Level.SEVERE, "Exception while getting action details for the action id:::" + actionId);
				} catch (DataAccessException argExe) {
					logger.log(Level.SEVERE, "Exception while getting action details for the action id:::" + actionId);
				}

			}
			// Task and project criteria come from CRITERIAJSON; a null value gives an empty array.
			if ("project".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)) {

				Object criteriajson = ruleDefRow.get("CRITERIAJSON");				
				criteriaArray = criteriajson != null ? new JSONArray(criteriajson.toString()) : new JSONArray();
                CustomTriggerUtil.getInstance().transformCriteriaForDisplay(criteriaArray, module);
			}

			mainJson.put("criteria", criteriaArray);

			JSONObject actionJson = new JSONObject();
			JSONObject executeJson;
			// Checked in order: external command, then custom function, then webhook, and the
			// first table present decides the executor. For the last two the executor is an object
			// holding the id and name, matching what createActionDefDO reads.
			if (action_DO.containsTable("Rule_ExternalAction")) {
				Row extActionRow = action_DO.getFirstRow("Rule_ExternalAction");
				Row actionRow = action_DO.getRow("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONID"), extActionRow.get("ACTIONID"), 0));
				String execution_Type = (String) actionRow.get("ACTIONTYPE");
				String executor = (String) extActionRow.get("COMMAND");
				executeJson = new JSONObject();
				executeJson.put(EXECUTE_TYPE, execution_Type.toLowerCase());
				executeJson.put(EXECUTOR_NAME, executor);
				actionJson.put(EXECUTE_ACTION, executeJson);
			} else if(action_DO.containsTable("RuleCFMapping")) {
				Row wfcfmappingRow = action_DO.getFirstRow("RuleCFMapping");
				Row actionRow = action_DO.getRow("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONID"), wfcfmappingRow.get("WFACTIONID"), 0));
				DataObject customFunctionDO = DataAccessUtil.getInstance().get("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), wfcfmappingRow.get("CFDETAILID"), 0));
				Row customFunctionRow = customFunctionDO.getFirstRow("CustomFunctionDetails");
				executeJson = new JSONObject();
				JSONObject customFunctionJSON = new JSONObject();
				executeJson.put(EXECUTE_TYPE, ((String) actionRow.get("ACTIONTYPE")).toLowerCase());
				customFunctionJSON.put("function_id", (Long) customFunctionRow.get("FUNCTIONID"));
				customFunctionJSON.put("name", (String) customFunctionRow.get("NAME"));
				executeJson.put(EXECUTOR_NAME, customFunctionJSON);
				actionJson.put(EXECUTE_ACTION, executeJson);
			} else if( action_DO.containsTable("RuleWebhookMapping")) {
                Row wfwbmappingRow = action_DO.getFirstRow("RuleWebhookMapping");
                Row actionRow = action_DO.getRow("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONID"), wfwbmappingRow.get("WFACTIONID"), 0));
                DataObject webhookDO = DataAccessUtil.getInstance().get("ServiceAction", new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), wfwbmappingRow.get("WEBHOOKID"), 0));
                Row webhookRow = webhookDO.getFirstRow("ServiceAction");
                executeJson = new JSONObject();
                JSONObject webhookJSON = new JSONObject();
                executeJson.put(EXECUTE_TYPE, ((String) actionRow.get("ACTIONTYPE")).toLowerCase());
                webhookJSON.put("webhook_id", (Long) webhookRow.get("SERVICEACTIONID"));
                webhookJSON.put("name", (String) webhookRow.get("ACTIONNAME"));
                executeJson.put(EXECUTOR_NAME, webhookJSON);
                actionJson.put(EXECUTE_ACTION, executeJson);
            }
			actionArray.put(actionJson);
			mainJson.put("action", actionArray);
		}

		return mainJson;
	}
	
	
	/**
	 * Enable or disable the action according to the action id.
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String enableDisableAction(HttpServletRequest request) throws Exception {

		// Flips ISDEACTIVATED in a transaction, with audit history for task, project and change,
		// and returns "enable" when the rule was deactivated before the call, "disable" otherwise.
		// Example: ISDEACTIVATED true is set to false, the log says enabled, and "enable" is
		// returned. On any failure it rolls back, logs and rethrows.
		String isEnabled = "disable";
		String module = request.getParameter("module");
		if("Change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			throw new Exception("License Error : Change module is not enabled");
		}
		if("project".equalsIgnoreCase(module) && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			throw new Exception("License Error : Project module is not enabled");
		}
		try {
			Boolean exportFlag = true;

			// This reads "action_Id" with a capital I, unlike the "action_id" parameter read by
			// delete and edit.
			String actionId = request.getParameter("action_Id");
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
			sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));

			final Criteria en_crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), (Object) actionId, 0);
			sqi.setCriteria(en_crit);
			final DataObject action_DO = ResourcesUtil.getInstance().get(sqi);
			final String action_Name = (String) action_DO.getFirstValue("RuleDefinition", "RULENAME");
			final Boolean isDeactivated = (Boolean) action_DO.getFirstValue("RuleDefinition", "ISDEACTIVATED");
			ResourcesUtil.getInstance().getUserTransaction().begin();
			DBUtilities.getInstance().updateColumnStatus("RuleDefinition", "ISDEACTIVATED", !isDeactivated, en_crit);
			if ("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module)) {
				// The clone, with the flag flipped, gives the audit both the new state and the
				// unchanged old DataObject.
				DataObject newDO = (DataObject) action_DO.clone();
				newDO.set("RuleDefinition","ISDEACTIVATED",!isDeactivated);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDO, action_DO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", module + "_custom_trigger", new Long(actionId), null));
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

			String message = "Action --> " + action_Name + " disabled";
			if (isDeactivated) {
				message = "Action --> " + action_Name + " enabled";
				isEnabled = "enable";
			}

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase()+" Custom Action Triggers", message, null, 2, 2);

		} catch (Exception ex) {
			
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase()+ "Custom Action Triggers", "Error while enabling/disabling the aciton", ex.toString(), 1, 1);
			throw ex;
		}

		return isEnabled;
	}
	
	/**
	 * Names whose trimmed length is over 100 are cut to their first 100 characters, then trimmed,
	 * before the lookup. A non-null id excludes that record through comparator 1, so renaming a
	 * record to its own name is not a duplicate. Returns true when any other row in the given
	 * table matches.
	 */
	public boolean checkDuplitaceActionName(String name,Long id,String table,String column,String columnId,String module) throws Exception{

		/*avoid duplicate requet name*/
		if(name.trim().length()>100) {
			name = name.substring(0, 100);
		}
		Criteria nameCheckCrit = new Criteria(Column.getColumn(table, column),name.trim(),0,false);
		if (id != null) {
				Criteria idCheckCrit = new Criteria(Column.getColumn(table, columnId),id, 1,false);
				nameCheckCrit = nameCheckCrit.and(idCheckCrit);
		}
		final DataObject nameCheckObj = DataAccessUtil.getInstance().get(table, nameCheckCrit);
		if (nameCheckObj == null || nameCheckObj.isEmpty()) {
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Duplicate means same name, module, type and site; when ruleID is given the rule itself is
	 * excluded, so saving an edit under its current name passes.
	 */
	public boolean checkDuplicateRuleName(String name,Long ruleID,String module,String type,Long siteID) throws Exception{

		Criteria ruleNameCheck = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), name, 0,false);
		ruleNameCheck = ruleNameCheck.and( new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, 0,false));
		ruleNameCheck = ruleNameCheck.and( new Criteria(Column.getColumn("RuleDefinition", "TYPE"), type, 0,false));
		ruleNameCheck = ruleNameCheck.and( new Criteria(Column.getColumn("RuleDefinition", "SITEID"), siteID, 0));
		if (ruleID != null) {
			ruleNameCheck = ruleNameCheck.and( new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, 1));
		}
		final DataObject ruleDefDO = DataAccessUtil.getInstance().get("RuleDefinition", ruleNameCheck);
		
		if( ruleDefDO == null || ruleDefDO.isEmpty() ) {
			return false;
		}else{
			return true;
		}
	}
	
	/*
	Checks whether both sides of the criteria are on WorkOrder_Recipients.
	*/
	private boolean checkForWORec(Criteria queryCriteria){
		// True only when both direct children are leaves on WorkOrder_Recipients; a missing child
		// gives false, and any exception, such as a child that is not a leaf, also gives false.
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();	
		
		try{
			if(left_criteria==null || right_criteria==null){
				return false;
			}
			String TableName1 = right_criteria.getColumn().getTableAlias();
			String TableName2 = left_criteria.getColumn().getTableAlias();
			
			if(!TableName1.equals("WorkOrder_Recipients") || !TableName2.equals("WorkOrder_Recipients")){
					return false;
				}
			else{
				return true ;
			}
			
		}catch(Exception e){
			return false;
		}
	}
	/**
	 * Remembers the connector of the node holding a recipient pair, so both recipient leaves
	 * report that connector; it is static and stays set between walks.
	 */
	private static String old_comp=null;
	/**
	 * Walks the Criteria tree left then right and turns each leaf into a criteria JSON entry
	 * through setJsonValues. A node's operator, lower-cased, passes only to its right child, and a
	 * left child starts with null, which becomes "and" when it has no operator. A RECIPIENT_EMAIL
	 * leaf is not emitted; its value is saved for the following TO or CC leaf, so the email leaf
	 * has to be visited first.
	 */
	public void setCriteriaContents(Criteria queryCriteria, HttpServletRequest request, String comp) throws Exception {

		Criteria left_criteria;
		Criteria right_criteria;
		right_criteria = queryCriteria.getRightCriteria();
		left_criteria = queryCriteria.getLeftCriteria();
		if(queryCriteria.getOperator()!= null){
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		if (comp == null) {
			comp = "and";
		}
		
		if ((left_criteria == null) && (right_criteria == null)) {
			String TableName = queryCriteria.getColumn().getTableAlias();
			String name = queryCriteria.getColumn().getColumnName();
			// Recipient leaves take the connector saved for their enclosing pair instead of the
			// one passed in.
			if(TableName .equals("WorkOrder_Recipients")){
				comp = (old_comp!=null) ? old_comp:comp;
			}
			if (TableName .equals("WorkOrder_Recipients") && name.equals("RECIPIENT_EMAIL")!=false){
				isToOrccFieldVal =  queryCriteria.getValue();
				toOrccFieldcompVal = queryCriteria.getComparator();
				return;
			}
			else{
				setJsonValues(queryCriteria, comp, request);
			}
		}
		else if (left_criteria != null) {
			if(checkForWORec(left_criteria)){
				old_comp = comp;
			}
			setCriteriaContents(left_criteria, request, null);
		}
		if (right_criteria != null) {
			if(checkForWORec(right_criteria)){
				old_comp = comp;
			}
			setCriteriaContents(right_criteria, request, comp);
		}
	}

	/**
	 * Leaves whose value type getCriteriaJsonObject cannot handle return null and add no entry.
	 */
	private void setJsonValues(Criteria crit, String comp, HttpServletRequest request) throws Exception {
			JSONObject jsonObj = getCriteriaJsonObject(crit, comp, request);
			if (jsonObj != null) {
				criteriaArray.put(jsonObj);
			}
	}

	/**
	 * Converts one leaf into {comp, selcrit, selcon, values, critTxt} and returns null when no
	 * value text can be derived. The module comes from the request parameter, falling back to a
	 * request attribute under the MSP or SCP license. The select code comes from getSelectValue
	 * for request and from the module implementation otherwise.
	 */
	private JSONObject getCriteriaJsonObject(Criteria crit, String comp, HttpServletRequest request) throws Exception {
		String module = request.getParameter("module");
		if( ServiceDeskUtil.isMSPOrSCP()  && module == null ){
			module= (String)request.getAttribute("module");
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("comp", comp);
		String condVal=null;
		String finalVal=null;
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		String selCrit = null;
		
		if("request".equalsIgnoreCase(module)){
			selCrit = getSelectValue(crit);
		}
		else{
			selCrit = actionUtil.getModuleImpl(module).getSelectValue(crit);
		}		
		
		jsonObj.put("selcrit", selCrit);
		
		if ((obj != null) && (obj instanceof String)) {
			String value = (String)crit.getValue();
			// TO and CC criteria use the email value and comparator saved from the RECIPIENT_EMAIL
			// leaf, then clear both; an array value falls to the catch, which takes its first
			// element.
			if ("2".equals(selCrit) || "3".equals(selCrit))
			{
				try
				{
					value = (String)isToOrccFieldVal;
				}
				catch (Exception e) {
					String[] tmp =(String[])isToOrccFieldVal;
					value = tmp[0];
				}
				compVal = toOrccFieldcompVal;
				isToOrccFieldVal="";
				toOrccFieldcompVal=-1;

			}
			int firstPerInd = value.indexOf("*");
			int lastPerInd = value.lastIndexOf("*");
			int valLength = value.length();
			// Comparators 2 and 3 carry '*' wildcards whose position picks the condition: a single
			// trailing '*' means begins with (5), a single leading '*' means ends with (6), and
			// otherwise contains (1) or does not contain (2). Example: "abc*" gives 5 with "abc";
			// "*abc*" gives 1 with "abc".
			if(compVal == 2){
				if(firstPerInd == valLength - 1 && firstPerInd == lastPerInd){
					condVal = "5";
					finalVal = value.substring(0, firstPerInd);
				}
				else if(firstPerInd == 0 && firstPerInd == lastPerInd){
					condVal = "6";
					finalVal = value.substring(1, valLength);
				}
				else{
					condVal = "1";
					finalVal = value.substring(firstPerInd+1, lastPerInd);
				} 
			}
			else if(compVal == 3){
				if(firstPerInd == valLength - 1 && firstPerInd == lastPerInd){
					condVal = "5";
					finalVal = value.substring(0, firstPerInd);
				}
				else if(firstPerInd == 0 && firstPerInd == lastPerInd){
					condVal = "6";
					finalVal = value.substring(1, valLength);
				}
				else{
					condVal = "2";
					finalVal = value.substring(firstPerInd+1, lastPerInd);
				} 
			}
			else if(compVal == 8){
				// Comparators 8 and 9 map to "is" (3) and "is not" (4).
				condVal = "3";
				finalVal = value;
			}
			else if( compVal ==9){
				condVal = "4";
				finalVal = value;
			}
		}
		else if ((obj != null) && (obj.getClass().isArray()) && selCrit.startsWith("udf_")) {
			// Custom-field array values are joined with "##SCP##". Numeric types, udf_long and
			// udf_decimal, use the numeric equal codes 7 and 8; other types use "is" and "is not",
			// 3 and 4.
			Object[] valArr = (Object[])obj;
			for(int i=0;i < valArr.length;i++){
				String currentVal = valArr[i].toString();
				if(finalVal == null){
					finalVal = currentVal;
				}else{
					finalVal = finalVal + "##SCP##"+currentVal;
				}
			}
			if(compVal == 8 || compVal == 0){
				condVal = (selCrit.startsWith("udf_long") || selCrit.startsWith("udf_decimal")) ? "7" : "3"; //No I18n
			}else if(compVal == 9 || compVal == 1){
				condVal = (selCrit.startsWith("udf_long") || selCrit.startsWith("udf_decimal")) ? "8" : "4"; //No I18n
			}
		}else if ((obj != null) && (obj.getClass().isArray())) {
			// Other arrays are read back from the criteria's text: the part between the first "("
			// after position 0 and the first ")", split on commas, each item stripped from just
			// after its first quote to one character before its end. Example: a text ending
			// "('2','5')" yields "2,5".
			String vals = crit.toString();
			int startInd = vals.indexOf("(", 1);
			int endInd = vals.indexOf(")");
			vals = vals.substring(startInd+1, endInd);
			String[] values = vals.split(",");
			for(int i=0;i < values.length;i++){
				String preVal = values[i];
				preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
				if(finalVal == null){
					finalVal = preVal;
				}
				else{
					finalVal = finalVal + "," + preVal;
				}
			}
			if(compVal == 8){
				condVal = "3";
			}
			else if( compVal ==9){
				condVal = "4";
			}
		}
		else if (obj == null) {
			// A null value becomes "notAssignedVAL", which getRuleSelectQuery later turns into
			// "-3"; comparator 0 gives "is", 1 gives "is not".
			String vals = crit.toString();
			finalVal = "notAssignedVAL";
			if(compVal == 0){
				condVal = "3";
			}
			else if( compVal ==1){
				condVal = "4";
			}
		}
		else if ((obj != null) && (obj instanceof Double))
		{
			// Double and Long values are written as text, with the condition code from
			// getConditionIndex.
			Double  doubleValue = (Double)crit.getValue();
			finalVal = doubleValue.toString();
			condVal = getConditionIndex(compVal);
		}
		else if ((obj != null) && (obj instanceof Long))
		{
			Long  longValue = (Long)crit.getValue();
			finalVal = longValue.toString();
			condVal = getConditionIndex(compVal);
		}

		if (finalVal == null) {
			return null;
		}else{
			jsonObj.put("selcon", condVal);
			jsonObj.put("values", finalVal);
		}

		// Empty values show the localized "not assigned" label; others are resolved to display
		// names.
		String critTxt = null;
		if("notAssignedVAL".equals(finalVal)){
			critTxt = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
		}else{
			critTxt = getCriteriaDisplayValues(selCrit, finalVal, module);
		}
		// Site (54) and requester (6) criteria also get selectedData entries of id and text, or id
		// and name, for the select control; an empty value there becomes "-3" labelled as no site.
		// Each id must parse as a long.
		if (selCrit.equals("54") || selCrit.equals("6")){
			JSONObject json = new JSONObject();
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			JSONArray selectedData = new JSONArray();
			if( "notAssignedVAL".equals(finalVal)) {
				finalVal = "-3";
				critTxt = bnd.getString("sdp.admin.technician.addtechnician.nosite");
				json.put(finalVal, critTxt);
				JSONObject defaultJSON = new JSONObject();
				defaultJSON.put("id",finalVal);
				defaultJSON.put("text",critTxt);
				selectedData.put(defaultJSON);
			} else {
				ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
				String[] valArray = finalVal.split(",");
				for (String id : valArray) {
					JSONObject objects = new JSONObject();
					objects.put("id", id);
					String name = null;
					if ("54".equals(selCrit)) {
						name = sdUtil.getSiteName(new Long(id));
						objects.put("text", name);
					} else {
						name = sdUtil.getUserName(new Long(id));
						objects.put("name", name);
					}
					selectedData.put(objects);
				}
			}
			jsonObj.put("selectedData", selectedData);
			jsonObj.put("critTxt", critTxt);
		}
		jsonObj.put("critTxt", critTxt);
		
		return jsonObj;
	}

	/**
	 * Maps comparators 0, 1, 5, 7, 4 and 6 to condition codes 7 to 12 of
	 * getAutoActionConditionMap; any other comparator gives null.
	 */
	private String getConditionIndex(Integer compVal)
	{
		String condVal=null;

		if(compVal == 0){
			condVal = "7";//equal to
		}
		else if(compVal == 1){
			condVal = "8";//not equal to
		}
		else if(compVal == 5){
			condVal = "9";//greater than
		}
		else if(compVal == 7){
			condVal = "10";//greater than equal to
		}
		else if(compVal == 4){
			condVal = "11";//less than
		}
		else if(compVal == 6){
			condVal = "12";//less than equal to
		}
		return condVal;
	}
	/**
	 * Maps a criteria column to the code listed by getAutoAuctionCritValues, returning at the
	 * first match. TO_CC_BCC maps only when its value is TO or CC; any other value continues down
	 * the checks. Columns whose names contain "UDF" are looked up in the cached ColumnAliases by
	 * table and column and become the dynamic field name, or stay the raw column name when not
	 * found. Unknown columns give null.
	 */
	public String getSelectValue(Criteria crit) throws Exception {

		String name = crit.getColumn().getColumnName();
		String TableName = crit.getColumn().getTableAlias();
		Object objVal = crit.getValue();
		String returnVal = null;
		if (name.equals("EMAILID")) {
			returnVal = "1";
			return returnVal;
		}

		if (name.equals("TO_CC_BCC") && "TO".equals(objVal.toString())) {
			returnVal = "2";
			return returnVal;
		}

		if (name.equals("TO_CC_BCC") && "CC".equals(objVal.toString())) {
			returnVal = "3";
			return returnVal;
		}

		if (name.equals("TITLE")) {
			returnVal = "4";
			return returnVal;
		}

		if (name.equals("FULLDESCRIPTION") || name.equals("DESCRIPTION")) {
			returnVal = "5";
			return returnVal;
		}

		if (name.equals("REQUESTERID")) {
			returnVal = "6";
			return returnVal;
		}

		if (name.equals("DEPTNAME")) {
			returnVal = "7";
			return returnVal;
		}

		if (name.equals("CIID")) {
			returnVal = "8";
			return returnVal;
		}

		if (name.equals("PRIORITYID")) {
			returnVal = "9";
			return returnVal;
		}

		if(name.equals("CATEGORYID")){
			returnVal = "10";
			return returnVal;
		}		
		
		if(name.equals("SUBCATEGORYID")){
			returnVal = "49";
			return returnVal;
		}
		
		if(name.equals("ITEMID")){
			returnVal = "50";
			return returnVal;
		}
		
		if(name.equals("LEVELID")){
			returnVal = "11";
			return returnVal;
		}
		
		if(name.equals("MODEID")){
			returnVal = "12";
			return returnVal;
		}
		
		if(name.equals("STATUSID")){
			returnVal = "13";
			return returnVal;
		}
		
		if(name.equals("QUEUEID")){
			returnVal = "14";
			return returnVal;
		}
		
		if(name.equals("OWNERID")){
			returnVal = "15";
			return returnVal;
		}
		
		if(name.equals("URGENCYID")){
			returnVal = "51";
			return returnVal;
		}
		
		if(name.equals("IMPACTID")){
			returnVal = "52";
			return returnVal;
		}
		
		if(name.equals("REQUESTTYPEID"))
		{
			returnVal = "53";
			return returnVal;
		}

		if(name.equals("SITEID"))
		{
			returnVal = "54";
			return returnVal;
		}

		if(name.equals("SERVICEID"))
		{
			returnVal = "55";
			return returnVal;
		}
		if(name.equals("SERVICE_COST")){
			return "71";
		}
		if(name.equals("TOTAL_COST")){
			return "72";
		}
		if(name.equals("TEMPLATEID")){
			return "73";
		}

		if( ServiceDeskUtil.isMSPOrSCP() && name.equals("APPR_STATUSID")) {
			return "201";
		}

		if (name.contains("UDF"))
		{
			DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
			
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), TableName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), name, 0));
			
			Row udfRow = udfDO.getRow("ColumnAliases", criteria);
			if (udfRow != null)
			{
					Long columnAliasID = (Long) udfRow.get("COLUMNALIASESID");
					String fieldType = (String) udfRow.get("FIELD_TYPE");
					returnVal = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasID);
			}
			else
			{
					returnVal = name;
			}
		}
		else if (name.contains("GUDF_") && TableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")))
		{
			return name;
		}
		else if (name.contains("UDF_") && TableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")))
		{
			return name;
		}

		return returnVal;
	}

	/**
	 * Resolves a comma-separated value list to display names for one criteria code. A non-numeric
	 * code, such as a custom field, becomes -1 and reaches the default branch. For other modules
	 * the module's answer is computed first but is replaced whenever the code matches a case
	 * below. Names are joined with "##SCP##", or with "," for site and requester; no names give
	 * null.
	 */
	public String getCriteriaDisplayValues(String selcrit, String values, String module) throws Exception {

		Vector valueVec = new Vector();

		if ((selcrit != null) && (!"".equals(selcrit)) && (values != null)) {
			Vector vec = makeVector(values, ",");

			int criteria = -1;
			try {
				criteria = Integer.parseInt(selcrit);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "criteria is not a int value");
			}
			if(!"request".equalsIgnoreCase(module)){
				valueVec = actionUtil.getModuleImpl(module).getCriteriaDisplayValues(criteria,vec);
			}
			switch (criteria) {
				case 6:
					valueVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", vec);//No i18n
					break;
				case 7:{
					// Departments are looked up among rows whose SITEID matches null.
					Criteria siteCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
					valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition", siteCrit, "DEPTNAME", "DEPTNAME", vec);//No i18n
					break;
				}
				case 8:
					valueVec = DBUtilities.getInstance().getResultVector("CI", null, "CIID", "CINAME", vec);//No i18n
					break;
				case 9:
					valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", vec);//No i18n
					break;
				case 10:
					valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", vec);//No i18n
					break;
				case 11:
					valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition", null, "LEVELID", "LEVELNAME", vec);//No i18n
					break;
				case 12:
					valueVec = DBUtilities.getInstance().getResultVector("ModeDefinition", null, "MODEID", "MODENAME", vec);//No i18n
					break;
				case 13:
					valueVec = DBUtilities.getInstance().getResultVector("StatusDefinition", null, "STATUSID", "STATUSNAME", vec);//No i18n
					break;
				case 14:{ //No I18N
					// Queue and technician names are collected by walking the whole map, so they
					// follow map order rather than the order of the ids.
					HashMap allQueues = QueueUtil.getInstance().getAllQueuesWithSite();				

					Iterator it = allQueues.keySet().iterator();
					while(it.hasNext()) {
						Long queueId = (Long)it.next();
						if(vec.contains(queueId.toString())) {
							StringBuffer queueName = (StringBuffer)allQueues.get(queueId);
							valueVec.add(queueName.toString());
						}
					}
					break;
				}
				case 15:{ //No I18N
					Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician();
					Iterator it = technicians.keySet().iterator();
					while(it.hasNext()) {
						Long userId = (Long)it.next();
						if(vec.contains(userId.toString())) {
							valueVec.add((String)technicians.get(userId));	
						}
					}
					break;
				}
				case 49:
					valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", vec);//No i18n
					break;
				case 50:
					valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition", null, "ITEMID", "NAME", vec);//No i18n
					break;
				case 51:
					valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition", null, "URGENCYID", "NAME", vec);//No i18n
					break;
				case 52:
					valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition", null, "IMPACTID", "NAME", vec);//No i18n
					break;
				case 53:
					valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition",null,"REQUESTTYPEID", "NAME", vec);//No i18n
					break;
				case 54:
					valueVec = getSiteVector(vec);
					break;
				case 55:
					valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition",null,"SERVICEID", "NAME", vec);//No i18n
					break;
				case 73:
					valueVec = DBUtilities.getInstance().getResultVector("RequestTemplate_List",null,"TEMPLATEID", "TEMPLATENAME", vec);//No i18n
					break;
				// Only under the MSP or SCP license does the overridable getValueVectorForCriteria
				// supply values; the base version returns an empty vector, giving a null result.
				default:
					if (ServiceDeskUtil.isMSPOrSCP())
					{
						valueVec = getValueVectorForCriteria(vec, criteria, module);
					}
					break;
			}
			logger.log(Level.FINE," valueVec {0}" ,valueVec);
		}


		/*getting string value std.*/
		String splitString = "##SCP##";
		if (selcrit.equalsIgnoreCase("54") || selcrit.equalsIgnoreCase("6")){
			splitString = ",";
		}
		String nameStr = null;
		final int siz = valueVec.size();
		if (siz > 0) {
			for (int i = 0; i < siz; i++) {
				if (nameStr == null) {
					nameStr = (String) valueVec.get(i);
				} else {
					nameStr = nameStr + splitString + (String) valueVec.get(i);
				}
			}
		}
		return nameStr;
	}
	
	/**
	 * Site names are read from SDOrganization by ORG_ID.
	 */
	public Vector getSiteVector(Vector vec) throws Exception {
		Vector siteNamesVec = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);//No i18n
		return siteNamesVec;
	}
	
	/**
	 * Splits on any character of tok and trims each token; StringTokenizer skips empty tokens, so
	 * "2, 5,,7" gives [2, 5, 7].
	 */
	public Vector makeVector(String s, String tok) {
		Vector v = new Vector();
		String eachToken = null;
		StringTokenizer stok = new StringTokenizer(s, tok);
		while (stok.hasMoreTokens()) {
			eachToken = stok.nextToken();
			if (eachToken != null) {
				eachToken = eachToken.trim();
				v.addElement(eachToken);
			}
		}
		return v;
	}	
	
	/**
	 * Builds the HTML summary for a rule's criteria. Each entry with values becomes its field
	 * label and condition label in one span, then its value text split on "##SCP##" (or "," for
	 * site and requester), joined with " or " and wrapped in an italic span. Entries are joined by
	 * their own upper-cased comp, and labels, values and connectors pass through encodeHTML.
	 * Entries without values are skipped.
	 */
	private String getSelectCritStr(JSONArray critArray, HttpServletRequest request) throws Exception {

		int len = critArray.length();
		JSONObject critObj;
		String comp, critTxt, values,selCrit_Txt,selcon_Txt, finalCrit,finalCritTxt,finalcritTxt;
		String selcrit;
		String selcon;
		JSONArray criteriaSelMap = getAutoAuctionCritValues(request,"ForEdit");
		JSONObject condSelMap = getAutoActionConditionMap(request);
		finalCritTxt = "";
		for (int c_i = 0; c_i < len; c_i++) {
			critObj = critArray.getJSONObject(c_i);
			selcrit = null;
			selcon = null;
			comp = null;
			critTxt = "";
			values = null;
			selCrit_Txt = null;
			selcon_Txt = "";
			finalCrit = "";
			if (critObj.has("selcrit")) {
				selcrit = (String)critObj.get("selcrit");
				// The label comes from the first criteria group containing the code.
				for(int index=0;index<criteriaSelMap.length(); index++){
					JSONObject criteriaObject = criteriaSelMap.getJSONObject(index).getJSONObject("criteria");
					if(criteriaObject.has(selcrit)){
						selCrit_Txt = (String)criteriaObject.get(selcrit);
						break;
					}
				}
			}
			if (critObj.has("selcon")) {
				selcon = (String)critObj.get("selcon");
				selcon_Txt = (String)condSelMap.get(selcon);
			}
			if (critObj.has("comp")) {
				comp = (String)critObj.get("comp");
				comp = comp.toUpperCase();
			}
			if (critObj.has("critTxt")) {
				critTxt = (String)critObj.get("critTxt");
			}
			if (critObj.has("values")) {
				values = (String)critObj.get("values");
			}
			if (values != null) {

				// Without display text, the raw values are shown instead.
				if ( ("".equals(critTxt)) && (values != null)) {
					critTxt = values;
				}
				selCrit_Txt = selCrit_Txt+" "+selcon_Txt;
				finalcritTxt = "";
				if (!"".equals(critTxt)) {
					String split = "##SCP##";
					if (selcrit.equals("54") || selcrit.equals("6")){
						split = ",";
					}
					String[] critTxtArr = critTxt.split(split);
					final int siz = critTxtArr.length;
					if (siz > 0) {
						for (int ci = 0; ci < siz; ci++) {
							if ("".equals(finalcritTxt)) {
								finalcritTxt = ""+critTxtArr[ci];
							} else {
								finalcritTxt = finalcritTxt+" or "+critTxtArr[ci];
							}
						}
						finalcritTxt = finalcritTxt+"";
					}
				}

				final String greyClssItalic = "italicTxt";
				final String greyCls = "grey888";
				if (!"".equals(critTxt)) {
					critTxt = "<span class="+greyClssItalic+">("+ XSSEncoder.getInstance().encodeHTML(finalcritTxt)+")</span>";
				}
				finalCrit = "<span class="+greyCls+">"+XSSEncoder.getInstance().encodeHTML(selCrit_Txt)+"</span>&nbsp;"+critTxt;
				
				if ("".equals(finalCritTxt)) {
					finalCritTxt = finalCrit;
				} else {
					finalCritTxt = finalCritTxt+"<span class=\"pl5 pr5\"> "+ XSSEncoder.getInstance().encodeHTML(comp) +" </span>"+finalCrit;
				}
			}
		}
		String module = request.getParameter("module");
		// A change rule with no displayable criteria shows the localized "not configured" text.
		if(module !=null && "change".equalsIgnoreCase(module) && "".equals(finalCritTxt)){
			Locale locale =ResourcesUtil.getInstance().getLocale(request);
			SDResourceBundle bnd = new SDResourceBundle(locale);
			finalCritTxt = "<span class=italicTxt>"+bnd.getString("sdp.common.notconfigured")+"</span>";
		}
		return finalCritTxt;
	}
    
	/**
	 * Update the order of the autoaction in the list according to the new position.
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String saveReOrderActions(HttpServletRequest request) throws Exception {
		
		// "reorderItems" lists rule ids in their new order, and each listed rule gets ORDERID
		// equal to its position plus one; unlisted rules keep their order. Example: "12,7,9" gives
		// rule 12 order 1, rule 7 order 2 and rule 9 order 3. Any failure rolls back and returns
		// "failure" without rethrowing.
		String message = "";
		try {			
			final String ids = request.getParameter("reorderItems");					
			final String[] idsArray = ids.split(",");
			final int length = idsArray.length;
			String module = request.getParameter("module");
			DataObject actionTriggerDO = getActionTriggerDO(module);
			// Works on a clone so the cached DataObject is not altered by the new orders.
			actionTriggerDO = (DataObject) actionTriggerDO.clone();
			for (int i = 0; i < length; i++) {
				
				final Iterator it = actionTriggerDO.getRows("RuleDefinition");
				Row row;
				while (it.hasNext()) {	
					
					row = (Row) it.next();
					final String actionId = ((Long) row.get("RULEID")).toString();					
					if (actionId.equals(idsArray[i])) {
						row.set("ORDERID", new Long(i + 1));
						actionTriggerDO.updateRow(row);
					}
				}				
			}
			ResourcesUtil.getInstance().getUserTransaction().begin();
			ResourcesUtil.getInstance().update(actionTriggerDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			
			message = "success";
					
		} catch (Exception ex) {
			message = "failure";
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action reorder.");
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Get operation and operation hours lists JSON object to show orders in frontend while using select2 option.
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public JSONObject getOperationValues(HttpServletRequest request) throws Exception {
		
		// Request uses the lists built here; other modules supply both lists through their
		// implementation.
		JSONObject operValues = new JSONObject();
		JSONArray triggerIDInfo = new JSONArray();
		JSONObject operationalHours = new JSONObject();
		String module = request.getParameter("module");
		
		if("Request".equalsIgnoreCase(module)){
			triggerIDInfo = getOperationValuesForRequest();
			operationalHours = getOperationHoursDetails();
		}
		else{
			triggerIDInfo = actionUtil.getModuleImpl(module).getOperationsInfo();
			operationalHours = actionUtil.getModuleImpl(module).getOperationHoursDetails();
		}
		
		operValues.put("triggerInfo", triggerIDInfo);
		operValues.put("operationHours", operationalHours);
		return operValues;
	}

	/**
	 * Get operation lists JSON object to show orders in frontend while using select2 option for request.
	 *
	 * @return
	 * @throws Exception
	 */
	public JSONArray getOperationValuesForRequest() throws Exception {
		// Seven entries in the order create, edit, both, approved, rejected, approved or rejected,
		// and reply received, matching request trigger ids 1 to 7. Labels use the current user's
		// locale.
		JSONArray triggerInfo = new JSONArray();
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		JSONObject trigger_CreateInfo = new JSONObject();
		JSONObject trigger_EditInfo = new JSONObject();
		JSONObject trigger_BothInfo = new JSONObject();
		JSONObject trigger_approvedInfo = new JSONObject();
		JSONObject trigger_rejectedInfo = new JSONObject();
		JSONObject trigger_Approve_Rej_Info = new JSONObject();
		JSONObject trigger_reply_Info = new JSONObject();
		final Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		final SDResourceBundle bnd = new SDResourceBundle(locale);

		trigger_CreateInfo.put("sname","REQ_CREATE");
		trigger_CreateInfo.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.create.tooltip"));
		trigger_CreateInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.created"));
		trigger_CreateInfo.put("selectname",bnd.getString("sdp.request.externalaction.autoaction.executeaction.created"));

		triggerInfo.put(trigger_CreateInfo);
		trigger_EditInfo.put("sname","REQ_EDIT");
		trigger_EditInfo.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.edit.tooltip"));
		trigger_EditInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.edited"));
		trigger_EditInfo.put("selectname",bnd.getString("sdp.request.externalaction.autoaction.executeaction.edited"));

		triggerInfo.put(trigger_EditInfo);
		trigger_BothInfo.put("sname","REQ_BOTH");
		trigger_BothInfo.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.both.tooltip"));
		trigger_BothInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.createdandedited"));
		trigger_BothInfo.put("selectname",bnd.getString("sdp.request.externalaction.autoaction.executeaction.both"));

		triggerInfo.put(trigger_BothInfo);
		trigger_approvedInfo.put("sname","REQ_APPROVED");
		trigger_approvedInfo.put("tooltip",bnd.getString("common.autoaction.approved.tooltip"));
		trigger_approvedInfo.put("lvname",bnd.getString("sdp.purchase.status.approved"));
		trigger_approvedInfo.put("selectname",bnd.getString("common.autoaction.executeaction.approved"));

		triggerInfo.put(trigger_approvedInfo);
		trigger_rejectedInfo.put("sname","REQ_REJECTED");
		trigger_rejectedInfo.put("tooltip",bnd.getString("common.autoaction.rejected.tooltip"));
		trigger_rejectedInfo.put("lvname",bnd.getString("sdp.purchase.status.rejected"));
		trigger_rejectedInfo.put("selectname",bnd.getString("common.autoaction.executeaction.rejected"));

		triggerInfo.put(trigger_rejectedInfo);
		trigger_Approve_Rej_Info.put("sname","REQ_APPROVED_REJECTED");
		trigger_Approve_Rej_Info.put("tooltip",bnd.getString("common.autoaction.approved.or.rejected.tooltip"));
		trigger_Approve_Rej_Info.put("lvname",bnd.getString("common.autoaction.whentoexec.approved.or.rejected"));
		trigger_Approve_Rej_Info.put("selectname",bnd.getString("common.autoaction.executeaction.approved.or.rejected"));

		triggerInfo.put(trigger_Approve_Rej_Info);
		trigger_reply_Info.put("sname","REQ_REPLY_RECEIVED");
		trigger_reply_Info.put("tooltip",bnd.getString("common.autoaction.reply.received.tooltip"));
		trigger_reply_Info.put("lvname",bnd.getString("common.autoaction.whentoexec.reply.received"));
		trigger_reply_Info.put("selectname",bnd.getString("common.autoaction.executeaction.reply.received"));

		triggerInfo.put(trigger_reply_Info);
		return triggerInfo;
	}

	/**
	 * Get operationhours lists JSON object to show order (options) in frontend while using select2 option.
	 *
	 * @return
	 * @throws Exception
	 */
	public JSONObject getOperationHoursDetails() throws Exception {
		// Keys "1" to "3" are the execution time ids that getModuleTriggerID accepts: any time,
		// within operational hours, outside them.
		JSONObject operValues = new JSONObject();
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		JSONObject operValues_Any = new JSONObject();
		JSONObject operValues_WOH = new JSONObject();
		JSONObject operValues_OOH = new JSONObject();
		final Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		final SDResourceBundle bnd = new SDResourceBundle(locale);

		operValues_Any.put("selectvalue",bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
		operValues_Any.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));

		operValues.put("1",operValues_Any);
		operValues_WOH.put("selectvalue",bnd.getString("sdp.admin.brule.timetoexecute.withinOH"));
		operValues_WOH.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.withinOH.tooltip"));

		operValues.put("2",operValues_WOH);
		operValues_OOH.put("selectvalue",bnd.getString("sdp.admin.brule.timetoexecute.outsideOH"));
		operValues_OOH.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.outsideOH.tooltip"));

		operValues.put("3",operValues_OOH);
		return operValues;
	}

	/**
	 * Get roles JSONArray based on roles specified.
	 *
	 * @param rolesTable
	 * @return
	 * @throws Exception
	 */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		// One {id, text} pair per map entry, in the map's iteration order.
		JSONArray rolesArray = new JSONArray();
		Iterator rolesIter = rolesTable.entrySet().iterator();
		JSONObject rolesJSON;
		Map.Entry roleEntry;

		while (rolesIter.hasNext()) {
			rolesJSON = new JSONObject();
			roleEntry = (Map.Entry)rolesIter.next();
			rolesJSON.put("id", roleEntry.getKey());
			rolesJSON.put("text", roleEntry.getValue());
			rolesArray.put(rolesJSON);
		}
		return rolesArray;
	}
	
	public Integer getCustomTriggerExecutionTime() throws Exception {
		// Comparator 2 matches the job module name; the result is that job's TIMEOUTINSECONDS.
		Criteria module_crit = new Criteria(Column.getColumn("JobModuleToExecutor", "MODULENAME"),"EXTERNAL_ACTION_JOB",2);
		return (Integer)DBUtilities.getInstance().getResultObject("JobModuleToExecutor", module_crit, "TIMEOUTINSECONDS");
	}
	
	/**
	 * Checks in order: the menu must be enabled, requester users are always refused, roles must
	 * match, then templates must match. An empty ROLES allows every role. Under MSP or SCP role
	 * names are compared with the credential's roles; otherwise role ids are compared with the
	 * user's associated roles. Any exception gives false.
	 */
	public boolean isAllowedMenu(JSONObject menuDetObj, String requestID) {
		boolean isMenuAllowed = false;
		try {
			if (!menuDetObj.getBoolean("ISENABLED")) {
				return isMenuAllowed;
			}
			JSONObject allowedRoles,allowedTemplates;
			allowedTemplates = new JSONObject();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			if (userType.equalsIgnoreCase("Requester")) {
				return false;
			} else {
				int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
				Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID);
				Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
				if (menuDetObj.has("TEMPLATES")) {
					allowedTemplates = menuDetObj.getJSONObject("TEMPLATES"); //No I18N
				}
				allowedRoles = new JSONObject();
				if (menuDetObj.has("ROLES")) {
					allowedRoles = menuDetObj.getJSONObject("ROLES"); //No I18N
				}
				if (allowedRoles.length() == 0) {
					isMenuAllowed = true;
				} else if (ServiceDeskUtil.isMSPOrSCP()) {
					List roleList = AuthUtil.getUserCredential().getRoles();
					Iterator<String> rolesIter = allowedRoles.keys(); //No I18N
					while (rolesIter.hasNext()) {
						if (roleList.contains(allowedRoles.getString(rolesIter.next()))) {  //No I18N
							isMenuAllowed = true;
							break;
						}
					}
				} else {
					Hashtable roleTable = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
					Iterator rolesIter = allowedRoles.keys(); //No I18N
					while (rolesIter.hasNext()) {
						if (roleTable.containsKey(new Long(rolesIter.next().toString()))) {  //No I18N
							isMenuAllowed = true;
							break;
						}
					}
				}
				// Without a template list, FOR_TEMPLATES 1 allows any template, 2 only
				// non-catalog, 3 only catalog, and anything else, including 4 with no list,
				// refuses. Example: mode 3 on a request using a catalog template, with no role
				// limits, is allowed.
				if (allowedTemplates.length() == 0 && isMenuAllowed) {
					if (forTemp == 1 || (forTemp == 2 && !isCatalogTemplate) || (forTemp == 3 && isCatalogTemplate)) {
						isMenuAllowed = true;
					} else {
						isMenuAllowed = false;
					}
				} else if (allowedTemplates.length() > 0 && isMenuAllowed) {
					// With a template list, the request's template id must appear among its keys.
					isMenuAllowed = false;
					Iterator tempIter = allowedTemplates.keys(); //No I18N
					while (tempIter.hasNext()) {
						if (templateId.equals(new Long(tempIter.next().toString()))) {
							isMenuAllowed = true;
							break;
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isMenuAllowed;
	}
	
	/**
	 * Get all templates list of a type 1-all,2-incident,3-service .
	 *
	 * @param templateType
	 * @return
	 */
	public List getTemplates(Integer templateType) {
		// Type 1 returns all template ids, 2 only non-catalog, 3 only catalog; any other type
		// returns an empty list. Errors are printed and the ids collected so far are returned.
		List templateList = new ArrayList();
		try {
			DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
			if(tempDO.containsTable("RequestTemplate_List")) {
				Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
				Row tempRow;
				while(tempRowItr.hasNext()) {
					tempRow = (Row)tempRowItr.next();
					Boolean isService = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
					Long templateId = (Long)tempRow.get("TEMPLATEID");
					if (templateType == 1) {
						templateList.add(templateId);
					} else if (templateType == 2 && !isService) {
						templateList.add(templateId);
					} else if (templateType == 3 && isService) {
						templateList.add(templateId);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return templateList;
	}
	
	/**
	 * For a menu on an explicit list (mode 4), adds or removes the one mapping row. Otherwise the
	 * menu is converted to mode 4, seeded with the templates its old mode covered, then the
	 * template is added or removed. Example: a mode 2 menu covering non-catalog templates 1, 2 and
	 * 3, disabled for 2, becomes mode 4 with rows 1 and 3. Errors are printed and swallowed.
	 */
	public void updateMenuForTemplate(Long menuId, Long templateId, Boolean isEnable) {
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));

			String[] joinCol11 = { "MENUID" };
			Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11, joinCol11,1);
			sq.addJoin(join2);
			
			sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
			sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
			
			Criteria menuCrit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
			sq.setCriteria(menuCrit);
			DataObject menuDO = DataAccessUtil.getInstance().get(sq);
			if (!menuDO.isEmpty()) {
				Row menuRow = menuDO.getRow("MenuAction");
				Integer forTemplates = (Integer) menuRow.get("FOR_TEMPLATES");
				if (forTemplates == 4) {
					if (isEnable) {
						Row menuTemplateRow = new Row("MenuToTemplates");
						menuTemplateRow.set("MENUID",menuId);
						menuTemplateRow.set("TEMPLATEID",templateId);
						menuDO.addRow(menuTemplateRow);
					} else {
						Criteria templateCrit = new Criteria(Column.getColumn("MenuToTemplates","MENUID"), menuId, 0).and(new Criteria(Column.getColumn("MenuToTemplates", "TEMPLATEID"), templateId, 0));
						Row menuTemplateRow = menuDO.getRow("MenuToTemplates", templateCrit);
						menuDO.deleteRow(menuTemplateRow);
					}
				}
				else {
					menuRow.set("FOR_TEMPLATES",4);
					menuDO.updateRow(menuRow);
					List templateList = getTemplates(forTemplates);
					if (isEnable) {
						templateList.add(templateId);
					} else {
						// templateId is a Long, so remove(Object) drops that element rather than
						// treating it as an index.
						templateList.remove(templateId);
					}
					Iterator itr = templateList.iterator();
					while (itr.hasNext()) {
						Long template = (Long)itr.next();
						Row menuTemplateRow = new Row("MenuToTemplates");
						menuTemplateRow.set("MENUID",menuId);
						menuTemplateRow.set("TEMPLATEID",template);
						menuDO.addRow(menuTemplateRow);
					}
				}
				ResourcesUtil.getInstance().update(menuDO);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Gives the module-wise trigger ID for the given trigger id.
	 *
	 * @param module
	 * @param triggerID
	 * @param type
	 * @return
	 */
	private Integer getModuleTriggerID(String module,int triggerID,String type){
		// Keeps an id only inside its module's range: execution time 1 to 3, request and change
		// triggers 1 to 7, task 1 to 6, project 1 to 19. Anything out of range or for another
		// module becomes 1. Module names must be lower case. Example: ("task", 9,
		// "trigger_action") gives 1, ("project", 12, "trigger_action") gives 12.
		int return_triggerID = 1;
		if("execution_time".equals(type)){
			if(triggerID>0 && triggerID <=3){
				return_triggerID = triggerID;
			}else{
				return_triggerID = 1;
			}
		}
		if("request".equals(module) && "trigger_action".equals(type)){
			if(triggerID>0 && triggerID <=7){
				return_triggerID = triggerID;
			}else{
				return_triggerID = 1;
			}
		}else if ("change".equals(module) && "trigger_action".equals(type)){
			if(triggerID>0 && triggerID <=7){
				return_triggerID = triggerID;
			}else{
				return_triggerID = 1;
			}
		}else if ("task".equals(module) && "trigger_action".equals(type)){
			if(triggerID>0 && triggerID <=6){
				return_triggerID = triggerID;
			}else{
				return_triggerID = 1;
			}
		}else if ("project".equals(module) && "trigger_action".equals(type)){
			if(triggerID>0 && triggerID <=19){
				return_triggerID = triggerID;
			}else{
				return_triggerID = 1;
			}
		}
		return new Integer(return_triggerID);
	}
		
	/**
	 * Returns false when another rule of the module on the same normalized trigger already has no
	 * criteria: a null CRITERIAJSON for task and project, a null QUERYID otherwise. actionId
	 * excludes the rule being edited, so callers that check this allow one criteria-less rule per
	 * trigger.
	 */
	public boolean checkEmptyCritTriggerAllowed(HashMap jsonMap,Long actionId, String module) throws Exception {
		boolean isAllowed = true;
		HashMap<String,String> detailsMap = (HashMap) jsonMap.get("detailsMap");
		String trigger = detailsMap.get("trigger");
		Integer triggerID = getModuleTriggerID(module,Integer.parseInt(trigger),"trigger_action");
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		Join ruleSQJoin = new Join("RuleDefinition", "Rule_SelectQuery", new String[] { "RULEID" }, new String[] { "RULEID" }, 1);
		sqi.addJoin(ruleSQJoin);
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), triggerID, 0);
			if("task".equals(module) || "project".equals(module)){
				criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition", "CRITERIAJSON"), null, 0));
			}else{
				criteria = criteria.and(new Criteria(Column.getColumn("Rule_SelectQuery", "QUERYID"), null, 0));
			}
			criteria = criteria.and( new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, 0));
			if (actionId != null) {
				Criteria idCheckCrit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"),actionId, 1,false);
				criteria = criteria.and(idCheckCrit);
			}
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		final DataObject triggerObj = DataAccessUtil.getInstance().get(sqi);
		if (triggerObj.containsTable("RuleDefinition")) {
			isAllowed = false;
		}
		return isAllowed;
	}

	/**
	 * Hook used by getCriteriaDisplayValues under the MSP or SCP license; the base version gives
	 * no values.
	 */
	protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception {
		return new Vector();
	}

	/**
	 * A menu matches only when it has SERVICEID equal to serviceId; serviceId must be non-null,
	 * and the base version ignores accountId.
	 */
	public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
		return (menuDetails.has("SERVICEID") && serviceId.equals(menuDetails.getLong("SERVICEID")));
	}

	/**
	 * Hook for per-account menu data; the base version returns the JSON unchanged.
	 */
	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception {
		return menuJSON;
	}


	/**
	 * Builds the audit entry for custom menus. With both objects present it is an edit, keyed by
	 * the new MENUID, with name and status diffs. With only the old object it is a delete keyed by
	 * "id", and with only the new object an add keyed by MENUID. Example: a toggle from enabled to
	 * disabled records status true to false. Audit failures are rethrown.
	 */
	public void addHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
		paramMap.put("module", "custom_menu");
		if (oldJSON != null) {
			if (newJSON != null) {
				paramMap.put("entityId", newJSON.getLong("MENUID"));
				paramMap.put("operation", "edit");
				if (newJSON.has("NAME") && oldJSON.has("NAME") && !newJSON.getString("NAME").equals(oldJSON.getString("NAME"))) {
					fieldDiffArrayList.add(new FieldDiff("name", oldJSON.getString("NAME"), newJSON.getString("NAME")));
				}
				if (newJSON.has("ISENABLED") && oldJSON.has("ISENABLED") && newJSON.getBoolean("ISENABLED") != oldJSON.getBoolean("ISENABLED")) {
					fieldDiffArrayList.add(new FieldDiff("status", !newJSON.getBoolean("ISENABLED"), newJSON.getBoolean("ISENABLED")));
				}
				// Appended on every edit, so the diff list is never empty and newJSON must carry
				// NAME.
				fieldDiffArrayList.add(new FieldDiff("name", null, newJSON.getString("NAME")));
			} else {
				paramMap.put("entityId", oldJSON.getLong("id"));
				paramMap.put("operation", "delete");
				paramMap.put("previousValue", oldJSON.getString("NAME"));
				fieldDiffArrayList.add(new FieldDiff("name", null, oldJSON.getString("NAME")));
			}
		} else {
			paramMap.put("entityId", newJSON.getLong("MENUID"));
			paramMap.put("operation", "add");
			paramMap.put("currentValue", newJSON.getString("NAME"));
			fieldDiffArrayList.add(new FieldDiff("name", null, newJSON.getString("NAME")));
		}

		if (fieldDiffArrayList.size() > 0) {
			try {
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			} catch (Exception ex) {
				throw ex;
			}
		}
	}


}
