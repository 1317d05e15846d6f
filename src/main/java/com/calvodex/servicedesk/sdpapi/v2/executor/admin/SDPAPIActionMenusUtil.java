/*
 * Reads, creates, updates and deletes action menus stored in MenuAction and its link tables
 * (MenuToExecutor, MenuToTemplates, MenuToRoles, ExternalActions), converting between database
 * rows and JSON. Listing runs one joined query, filters it by template and search fields, turns
 * each MenuAction row into JSON through getMenuDetails, and then pages the list in memory. Saving
 * merges an update with the stored values, rewrites the link rows inside a user transaction, and
 * rebuilds the reply through the same JSON builder. One shared instance comes from getInstance,
 * which prefers a configured subclass.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The protected constructor and the protected query and criteria hooks let a subclass returned by
 * getInstance change how menus are selected.
 */
public class SDPAPIActionMenusUtil {
	
	private static Logger logger = Logger.getLogger(SDPAPIActionMenusUtil.class.getName());	    
	/**
	 * Cached instance, filled on the first getInstance call and returned on every later one.
	 */
	private static SDPAPIActionMenusUtil sdpApiActionMenusUtil =null;
	
	protected SDPAPIActionMenusUtil() {}
	
	/**
	 * Resolves the instance once, then keeps returning the cached object; lookup failures never
	 * reach the caller.
	 */
	public static SDPAPIActionMenusUtil getInstance(){
		
		if(sdpApiActionMenusUtil==null){
            try{
            	ServiceDeskUtil.getInstance();
                // a configured subclass takes precedence over the default implementation
                sdpApiActionMenusUtil = (SDPAPIActionMenusUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_ACTIONMENU_UTIL", null);
            }catch(Exception e){
                // The exception is printed and swallowed, so a failed lookup falls through to the
                // default instance below.
                e.printStackTrace();
            }
            if(sdpApiActionMenusUtil==null){
            	sdpApiActionMenusUtil = new SDPAPIActionMenusUtil();
            }
        }
        return sdpApiActionMenusUtil;
    }
	
	/**
	 * Selects every column of all five tables so the returned DataObject holds each table that
	 * getMenuDetails reads from. No criteria are set here; callers add them through
	 * setSearchCriteria.
	 */
	protected SelectQueryImpl getMenuItemsSelectQuery() throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
		String[] joinCol11 = {"MENUID"};
		Join join1 = new Join("MenuAction", "MenuToExecutor", joinCol11, joinCol11, 1);
		sq.addJoin(join1);
		Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11, joinCol11, 1);
		sq.addJoin(join2);
		Join join3 = new Join("MenuAction", "MenuToRoles", joinCol11, joinCol11, 1);
		sq.addJoin(join3);
		// ExternalActions hangs off MenuToExecutor by EXECUTORID rather than off MenuAction, so
		// its join starts from the link table.
		String[] joinCol41 = {"EXECUTORID"};
		Join join4 = new Join("MenuToExecutor", "ExternalActions", joinCol41, joinCol41, 1);
		sq.addJoin(join4);
		sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
		sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
		logger.log(Level.FINE," External Action Menu Select Query ::{0}", sq);
		return sq;
	}
	
	/**
	 * API field names mapped to table and column pairs, used both to resolve sort_field and to
	 * turn search_fields keys into filters. A new map is built on each call, and keys not in it
	 * are never used as filters.
	 */
	public Map getAPIAttributeToDBAttributeMap(){
		
		Map<String,String[]> apiToDbAttr = new HashMap<String,String[]>();
		apiToDbAttr.put("id",new String[]{"MenuAction", "MENUID"});
		apiToDbAttr.put("name",new String[]{"MenuAction", "NAME"});
		apiToDbAttr.put("module",new String[]{"MenuAction", "MODULE"});
		apiToDbAttr.put("app",new String[]{"MenuAction", "APP_ID"});
		apiToDbAttr.put("serviceID",new String[]{"MenuAction", "SERVICEID"});
		return apiToDbAttr;
	}
	
    /**
     * Expects optional list_info (sorting, paging, search_fields) and fields_required. It returns
     * {action_menus, list_info}, where list_info is the caller's object updated with the real page
     * bounds.
     */
    public JSONObject getAllMenuDetails(JSONObject filterCriteria) throws Exception
    {
        // With the SCP license and AutomationBundle off, the result is an empty object without
        // action_menus or list_info.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
			return new JSONObject();
		}
        JSONObject listInfo = new JSONObject();
        if (filterCriteria.has("list_info")) {
            listInfo = filterCriteria.getJSONObject("list_info");
        }
        // When fields_required is empty or absent, every key of each menu is kept.
        List requiredFieldList = new ArrayList();
        if (filterCriteria.has("fields_required")) {
            JSONArray requiredFields = filterCriteria.getJSONArray("fields_required");
            for (int i = 0; i < requiredFields.length(); i++) {
                requiredFieldList.add(requiredFields.getString(i));
            }
        }
        // The default order is MenuAction.MENUID ascending; only the exact value "D" switches to
        // descending.
        String sortColumnTable = "MenuAction";
        String sortColumn = "MENUID";
        Boolean sortAscOrder = true;
        Map<String,String[]> apiToDbAttrMap = getAPIAttributeToDBAttributeMap();
        if (listInfo.has("sort_order")) {
            String sortOrder = listInfo.getString("sort_order");
            if (sortOrder.equals("D")) {
                sortAscOrder = false;
            }
        }
        if (listInfo.has("sort_field"))
        {
            String sortField = listInfo.getString("sort_field");
            // An empty sort_field becomes "name" and is written back so the echoed list_info shows
            // it. Any other value must be a key of the attribute map, because the lookup result is
            // indexed directly.
            if("".equals(sortField)){
                sortField = "name";
                listInfo.put("sort_field", sortField);
            }
            String[] sortFieldDBDetails = apiToDbAttrMap.get(sortField);
            sortColumnTable = sortFieldDBDetails[0];
            sortColumn = sortFieldDBDetails[1];
        }
        // Paging defaults to start 1 and 10 rows. With start_index 11 and row_count 5, endIndex is
        // 15. If end_index 20 is also given, it wins and rowCount becomes 20 - 11 + 1 = 10. A
        // negative start is reset to 1.
        int startIndex = 1;
        int endIndex = 10;
        int rowCount = 10;
        if (listInfo.has("start_index")) {
            startIndex = listInfo.getInt("start_index");
            if (startIndex < 0) {
                startIndex = 1;
                listInfo.put("start_index", 1);
            }
        }
        if (listInfo.has("row_count")) {
            rowCount = listInfo.getInt("row_count");
        }
        if (listInfo.has("end_index")) {
            endIndex = listInfo.getInt("end_index");
            rowCount = endIndex - startIndex + 1;
        }
        else {
            endIndex = startIndex + rowCount - 1;
        }
        // A negative end_index is clamped to 0, which yields an empty page.
        if (endIndex < 0) {
            endIndex = 0;
        }
        // These are interim numbers; after slicing, both keys are overwritten with strings that
        // describe the page actually returned.
        listInfo.put("end_index", (Object)endIndex);
        listInfo.put("row_count", (Object)rowCount);
        SelectQueryImpl sq = getMenuItemsSelectQuery();
        Criteria searchFieldCriteria = null;
        Long templateId = null;
        String templateCategory = "incident";
        // search_fields, when present and not an empty string, must be a JSON object.
        if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields"))) {
            JSONObject searchFields = listInfo.getJSONObject("search_fields");
        
        	// Because "module" is a mapped key, adding it here means the loop below always filters
        	// on MODULE whenever search_fields is given.
        	if(!searchFields.has("module")){
        		searchFields.put("module","Request");
        	}
            if (searchFields.has("template_id")) {
                templateId = searchFields.getLong("template_id");
            }
            // An explicit template_type wins. Otherwise a template's IS_CATALOG_TEMPLATE flag
            // decides: true gives "service", false gives "incident".
            if (searchFields.has("template_type")) {
                templateCategory = searchFields.getString("template_type");
            }
            else if (templateId != null) {
                Boolean isService = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), (Object)templateId, 0), "IS_CATALOG_TEMPLATE");
                if (isService) {
                    templateCategory = "service";
                }
                else {
                    templateCategory = "incident";
                }
            }
            // Collects menus linked directly to the template plus those whose FOR_TEMPLATES is 1,
            // or 2 for incident, or 3 for service. For catalog template 42, that is the links of
            // 42 plus the menus with 1 or 3. A template_type other than these two adds only 1.
            if (templateId != null) {
                Vector menuIds = new Vector();
                try {
                    Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "TEMPLATEID"), (Object)templateId, 0);
                    menuIds = DBUtilities.getInstance().getResultVector("MenuToTemplates", menuTempCrit, "MENUID");
                    // menus bound to all templates, or to all templates of the matching category
                    Criteria menuCrit = new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), (Object)new Long(1L), 0);
                    if (templateCategory.equalsIgnoreCase("incident")) {
                        menuCrit = menuCrit.or(new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), (Object)new Long(2L), 0));
                    }
                    else if (templateCategory.equalsIgnoreCase("service")) {
                        menuCrit = menuCrit.or(new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), (Object)new Long(3L), 0));
                    }
                    Vector menus = DBUtilities.getInstance().getResultVector("MenuAction", menuCrit, "MENUID");
                    menuIds.addAll(menus);
                }
                catch (Exception ex) {}
                Criteria menus_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuIds.toArray(), 8);
                if (searchFieldCriteria != null) {
                    searchFieldCriteria = searchFieldCriteria.and(menus_crit);
                }
                else {
                    searchFieldCriteria = menus_crit;
                }
            }
            // Keys not in the attribute map, such as template_id or template_type, are skipped.
            // Each mapped key adds a criterion comparing its column with the string value, ANDed
            // with the filters built so far.
            for (Iterator itr = searchFields.keys(); itr.hasNext();) {
                String key = (String)itr.next();
                String value = searchFields.getString(key);
                if (apiToDbAttrMap.containsKey(key)) {
                    String[] searchFieldDBDetails = apiToDbAttrMap.get(key);
                    if (searchFieldCriteria == null) {
                        searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), (Object)value, 0);
                    }
                    else {
                        searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), (Object)value, 0).and(searchFieldCriteria);
                    }
                }
            }
        }
        setSearchCriteria(sq, searchFieldCriteria);
        sq.addSortColumn(new SortColumn(Column.getColumn(sortColumnTable, sortColumn), (boolean)sortAscOrder));
        // All matching rows are loaded and paging happens in memory below, so the total count
        // reflects every filtered menu.
        DataObject menuListDO = DataAccessUtil.getInstance().get(sq);
        Iterator iter = menuListDO.getRows("MenuAction");
        // Template names and role names are loaded once for the whole list and shared by each
        // getMenuDetails call.
        JSONObject allTempJSON = getAllTemplateDetails();
        Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
        JSONArray menuDetailsArr = new JSONArray();
        // The build number defaults to "0", so the admp_modify_account_expires menu is left out
        // unless the configured value parses to 7230 or more. A non-numeric value throws.
        String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION","0");
        while (iter.hasNext()) {
            Row menuRow = (Row)iter.next();
            Long menuId = (Long)menuRow.get("MENUID");
            String internalMenuName = (String)menuRow.get("INTERNAL_NAME");
            if ("admp_modify_account_expires".equals(internalMenuName) && Integer.parseInt(admpBuildNumber) < 7230) {
				continue;
			}
            JSONObject menuJSON = getMenuDetails(menuListDO, menuId, allTempJSON, rolesTable);
            if (requiredFieldList.isEmpty()) {
                menuDetailsArr.put((Object)menuJSON);
            }
            else {
                // Only keys named in fields_required are copied; names that match nothing are
                // silently dropped.
                JSONObject filteredMenuDetails = new JSONObject();
                for (Iterator itr2 = menuJSON.keys(); itr2.hasNext();) {
                    String key2 = (String)itr2.next();
                    if (requiredFieldList.contains(key2)) {
                        filteredMenuDetails.put(key2, menuJSON.get(key2));
                    }
                }
                menuDetailsArr.put((Object)filteredMenuDetails);
            }
        }
        JSONObject actionMenus = new JSONObject();
        JSONArray rangedMenuDetails = new JSONArray();
        // Takes indices startIndex-1 up to endIndex-1, bounded by the list length. With start 11,
        // end 20 and 14 menus, indices 10 to 13 give 4 menus.
        for (int i2 = startIndex - 1; i2 < endIndex && i2 < menuDetailsArr.length(); ++i2) {
            rangedMenuDetails.put(menuDetailsArr.getJSONObject(i2));
        }
        actionMenus.put("action_menus", (Object)rangedMenuDetails);
        // row_count and end_index become strings for the actual page. In the example they are "4"
        // and 14, and has_more_rows compares 14 with the total of 14, giving false. For start 1
        // and end 10 over 14 menus, end 10 differs from 14, giving true. total_count is added only
        // on request.
        listInfo.put("row_count", (Object)Integer.toString(rangedMenuDetails.length()));
        int end_index = listInfo.getInt("row_count") + startIndex - 1;
        listInfo.put("end_index", (Object)Integer.toString(end_index));
        int totalCount = menuDetailsArr.length();
        listInfo.put("has_more_rows", totalCount != end_index);
        if (listInfo.has("get_total_count") && listInfo.getBoolean("get_total_count")) {
            listInfo.put("total_count", (Object)Integer.toString(totalCount));
        }
        actionMenus.put("list_info", (Object)listInfo);
        return actionMenus;
    }
    
    /**
     * Hook for subclasses. A null criterion leaves the query unfiltered, and a non-null one
     * replaces any criteria already set on the query.
     */
    protected void setSearchCriteria(final SelectQueryImpl sq, final Criteria searchFieldCriteria) {
        if (searchFieldCriteria != null) {
            sq.setCriteria(searchFieldCriteria);
        }
    }
	
	/**
	 * Finds the menu row inside a DataObject shaped like the result of getMenuItemsSelectQuery. It
	 * returns empty JSON when the row is absent or the license gate applies. Exceptions are
	 * printed, and whatever keys were filled before the failure are still returned.
	 */
	public JSONObject getMenuDetails(DataObject menusDO, Long menuId, JSONObject allTempJSON, Map rolesTable){
		
		JSONObject menuJSON = new JSONObject();
		try{
			if ( ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") ) {
				return menuJSON;
			}
			Row menuRow = menusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0));
			if(menuRow != null){
				menuJSON.put("id",menuId.toString());
				menuJSON.put("name", menuRow.get("NAME"));
				menuJSON.put("description", menuRow.get("DESCRIPTION"));
				Integer forTemplates = (Integer)menuRow.get("FOR_TEMPLATES");
				Boolean isForAllRoles = (Boolean)menuRow.get("IS_ALL_ROLES");
				String associatedRoles = "roles";
				// IS_ALL_ROLES true gives "all"; otherwise "roles", and the linked roles are
				// listed further down.
				if(isForAllRoles){
					associatedRoles = "all";
				}
				menuJSON.put("associated_roles", associatedRoles);
				// FOR_TEMPLATES 1, 2 and 3 map to all, incident and service. Any other value, such
				// as 4 for an explicit list, maps to "templates". addMenuDetails uses the reverse
				// mapping.
				String associatedTemplates = "templates";
				if(forTemplates.equals(1)){
					associatedTemplates = "all";
				} else if(forTemplates.equals(2)){
					associatedTemplates = "incident";
				} else if(forTemplates.equals(3)){
					associatedTemplates = "service";
				}
				menuJSON.put("associated_templates", associatedTemplates);
				menuJSON.put("is_enabled",menuRow.get("ISENABLED"));
				menuJSON.put("module",menuRow.get("MODULE"));
				if(menuRow.get("APP_ID") != null){
					Long app_id = (Long)menuRow.get("APP_ID");
					menuJSON.put("app",app_id);
				}else{
					menuJSON.put("app",JSONObject.NULL);
				}
				// For a menu with SERVICEID, "app" is replaced by an object carrying the
				// integration service name, so app is non-null for such menus even when APP_ID is
				// empty.
				if(menuRow.get("SERVICEID") != null){
					Long serviceID = (Long)menuRow.get("SERVICEID");
					menuJSON.put("serviceID",serviceID);
					String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
					menuJSON.put("app", new JSONObject().put("name", serviceName));
				}else{
					menuJSON.put("serviceID",JSONObject.NULL);
				}
				Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuRow.get("MENUID"), 0);
				Iterator menuExRows = menusDO.getRows("MenuToExecutor",menuExCrit);
				// HTML_LOAD and DC_TOOLS executors fill html_file; any other type fills
				// executor_type and executor. With several links of the same kind, the last one
				// read overwrites the earlier ones.
				while(menuExRows.hasNext()){
					Row row = (Row)menuExRows.next();
					Criteria menuCrit = new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), row.get("EXECUTORID"), 0);
					Row menuDetRow = menusDO.getRow("ExternalActions", menuCrit);
					if(menuDetRow.get("EXECUTIONTYPE").equals("HTML_LOAD") || menuDetRow.get("EXECUTIONTYPE").equals("DC_TOOLS")){
						menuJSON.put("html_file",menuDetRow.get("EXECUTOR"));
					}else{
						menuJSON.put("executor_type",menuDetRow.get("EXECUTIONTYPE"));
						menuJSON.put("executor",menuDetRow.get("EXECUTOR"));
					}
				}
				// When a menu row is found, the reply always carries all three executor keys,
				// using JSON null where no executor supplied them.
				if(!menuJSON.has("executor")){
					menuJSON.put("executor", JSONObject.NULL);
				}
				if(!menuJSON.has("executor_type")){
					menuJSON.put("executor_type", JSONObject.NULL);
				}
				if(!menuJSON.has("html_file")){
					menuJSON.put("html_file", JSONObject.NULL);
				}
				// Only the explicit-list mode (FOR_TEMPLATES 4) lists templates. Each name comes
				// from allTempJSON, and a template id missing there throws into the catch below.
				if(forTemplates.intValue() == 4){
					Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuRow.get("MENUID"), 0);
					Iterator menuTempItr = menusDO.getRows("MenuToTemplates",menuTempCrit);
					JSONArray templatesArr = new JSONArray();
					while(menuTempItr.hasNext()){
						JSONObject tempJSON = new JSONObject();
						Row menuTempRow = (Row)menuTempItr.next();
						Long tempId = (Long)menuTempRow.get("TEMPLATEID");
						JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId.toString());
						tempJSON.put("id", tempId.toString());
						tempJSON.put("name", tempDetJSON.get("TEMPLATENAME"));
						templatesArr.put(tempJSON);
					}
					menuJSON.put("templates", templatesArr);
				}
				// Role names come from rolesTable. For an id missing there, org.json drops a key
				// put with a null value, so that entry carries only its id.
				if(!isForAllRoles){
					Criteria menuRolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuRow.get("MENUID"), 0);
					Iterator menuRoleItr = menusDO.getRows("MenuToRoles",menuRolesCrit);
					JSONArray rolesArr = new JSONArray();
					while(menuRoleItr.hasNext()){
						JSONObject roleJSON = new JSONObject();
						Row menuRoleRow = (Row)menuRoleItr.next();
						Long roleId = (Long)menuRoleRow.get("ROLEID");
						roleJSON.put("id", roleId.toString());
						roleJSON.put("name", rolesTable.get(roleId));
						rolesArr.put(roleJSON);
					}
					menuJSON.put("roles", rolesArr);
				}
				String internalName = (String) menuRow.get("INTERNAL_NAME");
				menuJSON.put("internal_name", (internalName==null)?JSONObject.NULL:internalName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return menuJSON;
	}
	
	/**
	 * Creates a menu when menuJson has no id and updates that menu otherwise. name,
	 * associated_templates and associated_roles must be present after the merge. On failure the
	 * transaction is rolled back and an empty object is returned. Only an exception from the
	 * rollback itself propagates.
	 */
	public JSONObject addMenuDetails(JSONObject menuJson) throws Exception{
		
		JSONObject resultJson = new JSONObject();
		Long menuId = null;
		try{
        	if(menuJson.has("id")){
        		menuId = menuJson.getLong("id");
        		// keep stored values for attributes missing from the update request
        		JSONObject oldMenuJson = getMenuDetails(menuId);
        		Iterator iterator = oldMenuJson.keys();
        		while(iterator.hasNext()){
        			String key = iterator.next().toString();
        			if(!menuJson.has(key)){
        				Object value = oldMenuJson.get(key);
        				menuJson.put(key, value);
        			}
        		}
        	} 
        	String module = "Request";
        	if(menuJson.has("module")){
        		module = menuJson.getString("module");
        	}
        	
        	DataObject menuDataDO = null;
			// Inside the transaction, all template, role and executor links of an existing menu
			// are deleted first and rebuilt below from menuJson. An update therefore replaces
			// these lists rather than appending to them.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			if (menuId != null) {
				Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, 0);
				Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuId, 0);
				Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, 0);
				ResourcesUtil.getInstance().delete(tempCrit);
				ResourcesUtil.getInstance().delete(rolesCrit);
				ResourcesUtil.getInstance().delete(menuExCrit);
				Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
				// An update edits the stored MenuAction row; a new menu starts from an empty
				// DataObject and a fresh row.
				menuDataDO = DBUtilities.getInstance().getRows("MenuAction", menu_crit);
			} else {
				menuDataDO = DataAccessUtil.getInstance().constructDataObject();
			}

			Row menuRow = null;
			if(menuId != null){
				menuRow = menuDataDO.getRow("MenuAction");
			}else{
				menuRow = new Row("MenuAction");
			}
			String associatedTemplates = menuJson.getString("associated_templates");
			String associatedRoles = menuJson.getString("associated_roles");
			// Any associated_templates value other than all, incident or service falls back to 4,
			// the explicit template list.
			Integer forTemplates = 4;
			Boolean isEnableForAllRoles = false;
			if(associatedTemplates.equals("all")){
				forTemplates = 1;
			} else if(associatedTemplates.equals("incident")){
				forTemplates = 2;
			} else if(associatedTemplates.equals("service")){
				forTemplates = 3;
			}
			
			if(associatedRoles.equals("all")){
				isEnableForAllRoles = true;
			}
			// A missing description is stored as an empty string.
			menuRow.set("DESCRIPTION", menuJson.optString("description",""));
			menuRow.set("FOR_TEMPLATES", forTemplates);
			menuRow.set("IS_ALL_ROLES", isEnableForAllRoles);
			menuRow.set("MODULE", module);
			menuRow.set("NAME", menuJson.getString("name"));
			// A non-null serviceID sets SERVICEID and clears APP_ID. Otherwise SERVICEID is
			// cleared and APP_ID is left as it was.
			if(menuJson.has("serviceID") && !menuJson.isNull("serviceID")){
				menuRow.set("SERVICEID", menuJson.getLong("serviceID"));
				menuRow.set("APP_ID", null);
			}else{
				menuRow.set("SERVICEID", null);
			}
			
			if( menuId != null ){
				menuDataDO.updateRow(menuRow);
			}else{
				menuDataDO.addRow(menuRow);
			}

			if(menuJson.has("executor_type") && !menuJson.isNull("executor_type")){
				Row exAcRow = new Row("ExternalActions");
				exAcRow.set("EXECUTIONTYPE",menuJson.get("executor_type").toString());
				exAcRow.set("EXECUTOR",menuJson.get("executor").toString());
				menuDataDO.addRow(exAcRow);
				// The link row copies MENUID and EXECUTORID from rows not yet written; all rows
				// are saved together when the DataObject is added or updated below.
				Row menuExRow = new Row("MenuToExecutor");
				menuExRow.set("MENUID",menuRow.get("MENUID"));
				menuExRow.set("EXECUTORID",exAcRow.get("EXECUTORID"));
				menuDataDO.addRow(menuExRow);
			}
			// html_file is skipped when it is empty or reads "null", which is also how
			// JSONObject.NULL prints, so a merged null value adds no executor. A path containing
			// dc_tools_action.html is stored as DC_TOOLS and any other as HTML_LOAD. Those are the
			// two types getMenuDetails reads back into html_file.
			if (menuJson.has("html_file") && !menuJson.get("html_file").toString().equals("") && !menuJson.get("html_file").toString().equals("null")) {
                Row exAcRow2 = new Row("ExternalActions");
                Row menuExRow2 = new Row("MenuToExecutor");
                String htmlfile = menuJson.getString("html_file");
                if (htmlfile.contains("dc_tools_action.html")) {
                    exAcRow2.set("EXECUTIONTYPE", (Object)"DC_TOOLS");
                }
                else {
                    exAcRow2.set("EXECUTIONTYPE", (Object)"HTML_LOAD");
                }
                exAcRow2.set("EXECUTOR", (Object)menuJson.getString("html_file"));
                menuExRow2.set("MENUID", menuRow.get("MENUID"));
                menuExRow2.set("EXECUTORID", exAcRow2.get("EXECUTORID"));
                menuDataDO.addRow(exAcRow2);
                menuDataDO.addRow(menuExRow2);
			}
			if(forTemplates.intValue() == 4){
				addMenuToTemplatesRow(menuRow, menuJson, menuDataDO);
			}
			// Each role needs an "id" readable as a long; the string ids from a merged old menu
			// parse through getLong.
			if(!isEnableForAllRoles){
				JSONArray rolesList = new JSONArray();
				if(menuJson.has("roles")){
					rolesList = menuJson.getJSONArray("roles");
					for(int i=0;i<rolesList.length();i++){
						JSONObject role = rolesList.getJSONObject(i);
						Row menu_To_RolesRow = new Row("MenuToRoles");
						menu_To_RolesRow.set("MENUID",menuRow.get("MENUID"));
						menu_To_RolesRow.set("ROLEID",role.getLong("id"));
						menuDataDO.addRow(menu_To_RolesRow);
					}
				}
			}
			
			// The change is saved and committed before the system log entry is written, so a
			// logging failure reaches the catch after the commit.
			if (menuId == null) {
				ResourcesUtil.getInstance().add(menuDataDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation",
						"Custom Menu : " + menuJson.getString("name") + " added.",
						(String) null, 2, 1);
			} else {
				ResourcesUtil.getInstance().update(menuDataDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation",
						"Custom Menu : " + menuJson.getString("name") + " updated.",
						(String) null, 2, 1);
			}
			// The reply is built from menuDataDO in memory, so it reflects exactly the rows
			// written in this call. MENUID is read from the saved row.
			JSONObject allTempJSON = getAllTemplateDetails();
			Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
			menuId = (Long)menuRow.get("MENUID");
			resultJson = getMenuDetails(menuDataDO,menuId, allTempJSON, rolesTable);
		}catch(Exception e){
			e.printStackTrace();
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			if (menuId == null) {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation",
						"Error while adding menu", e.toString(), 1, 1);
			} else {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation",
						"Error while updating menu", e.toString(), 1, 2);
			}
			menuId = null;
			e.printStackTrace();
		}
		return resultJson;
	}
	
	/**
	 * Loads every menu with the unfiltered joined query and picks one. It returns empty JSON under
	 * the license gate, for an unknown id, or on error.
	 */
	public JSONObject getMenuDetails(Long menuId) {
		JSONObject resultJson = new JSONObject();
		try {
			if ( ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") ) {
				return resultJson;
			}
			SelectQueryImpl sq = getMenuItemsSelectQuery();
			DataObject menusDO = DataAccessUtil.getInstance().get(sq);
			JSONObject allTempJSON = getAllTemplateDetails();
			Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
			resultJson = getMenuDetails(menusDO,menuId, allTempJSON, rolesTable);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultJson;
	}

	/**
	 * Replies with message "default_menu", "success" or "failure". For an unknown id, isNull
	 * reports true for the missing "app" key, so control reaches menuJson.get("name"), which
	 * throws and yields "failure".
	 */
	public JSONObject deleteMenuAction(Long menuId) {
		JSONObject resultJson = new JSONObject();
		try{
			try{
				StringBuffer menuDet=new StringBuffer();
	            JSONObject menuJson = getMenuDetails(menuId);
	            // menus that belong to an app or integration are not deleted
	            if (!menuJson.isNull("app")){
	                 resultJson.put("message", "default_menu");
	            } else {
			            menuDet.append("Menu ID : " + menuId ); 
			            menuDet.append("Menu Name : " + menuJson.get("name")); 
						// Only the MenuAction row is deleted here, by MENUID.
						Criteria del_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"),menuId, 0);
						ResourcesUtil.getInstance().delete(del_crit);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 3);
						resultJson.put("message", "success");
	            }
			}catch(Exception ex){
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", "Error while delete Menu Action.", ex.toString(), 1, 3);
				resultJson.put("message", "failure");
				logger.log(Level.SEVERE, "Exception while deleting Request Action Menu  :: {0}" , ex.getMessage());
			}
	 

		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.FINE, "Deleted Request Action Menu Data :: {0}" , resultJson);
		return resultJson;
	}

	/**
	 * Template details keyed by TEMPLATEID as a string. Missing tables and errors both give an
	 * empty object.
	 */
	public JSONObject getAllTemplateDetails(){
		JSONObject templateDetJSON = new JSONObject();
		try{
			DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
			if(tempDO.containsTable("RequestTemplate_List")){
				Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
				while(tempRowItr.hasNext()){
					Row tempRow = (Row)tempRowItr.next();
					JSONObject tempJSON = new JSONObject();
					tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
					tempJSON.put("DESCRIPTION", tempRow.get("COMMENTS"));
					tempJSON.put("ISCATALOG", tempRow.get("IS_CATALOG_TEMPLATE"));
					tempJSON.put("PARENT_SERVICE", tempRow.get("PARENT_SERVICE"));
					templateDetJSON.put(tempRow.get("TEMPLATEID").toString(), tempJSON);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE,"Templates List for Request Action Menu::{0}",templateDetJSON);
		return templateDetJSON;
	}

	/**
	 * Returns true only when a MenuAction row with this id exists; a lookup error also returns
	 * false.
	 */
	public boolean isMenuExist(Long menuId){
		boolean isExist = false;
		try{
			Criteria cri = new Criteria(Column.getColumn("MenuAction","MENUID"),menuId,0);
			Long existingMenuId = (Long)DBUtilities.getInstance().getResultObject("MenuAction", cri, "MENUID");
			if(existingMenuId!=null){
				isExist = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * Adds one MenuToTemplates row per entry in "templates", each entry needing an "id" readable
	 * as a long. Nothing is added when the key is absent, and duplicate ids give duplicate rows.
	 */
	public void addMenuToTemplatesRow(Row menuRow, JSONObject menuJson, DataObject menuDataDO)throws Exception{
		if(menuJson.has("templates")){
			JSONArray tempList = menuJson.getJSONArray("templates");
			for(int i=0;i<tempList.length();i++){
				JSONObject template = tempList.getJSONObject(i);
				Row menu_To_TemplatesRow = new Row("MenuToTemplates");
				menu_To_TemplatesRow.set("MENUID",menuRow.get("MENUID"));
				menu_To_TemplatesRow.set("TEMPLATEID",template.getLong("id"));
				menuDataDO.addRow(menu_To_TemplatesRow);
			}
		}
	}
	
}
