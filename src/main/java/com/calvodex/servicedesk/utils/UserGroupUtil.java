/*
 * Manages the links between user groups and request templates, solutions, announcements and
 * service catalog templates, and works out which groups a user belongs to. A module name picks the
 * mapping table and owner column. The listing methods turn UserGroups rows into TreeMaps keyed by
 * the group ID as a string, with the name as value, and handleUserGroups compares a submitted
 * selection with the stored mappings before calling addUserGroups and removeUserGroups.
 * getUserGroupsForUser relies on the group id list and the per-group criteria that
 * getUserGroupList loads into the cache on first use. The object returned by getInstance may be a
 * registered subclass that overrides the protected hooks.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserGroupUtil{
	
	private static Logger logger = Logger.getLogger(UserGroupUtil.class.getName());
	/**
	 * Set once by getInstance and reused afterwards; it can hold a subclass supplied by the
	 * HdServiceDeskUtil registry.
	 */
	private static UserGroupUtil util = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. A class registered
	 * under "USERGROUP_UTIL" wins, and the base class is used only when the registry returns null.
	 */
	public static synchronized UserGroupUtil getInstance() throws Exception
	{
		if(util == null)
		{
			// Called only for its side effect; the returned instance is discarded before the
			// static registry lookup.
			HdServiceDeskUtil.getInstance();
			util = (UserGroupUtil) HdServiceDeskUtil.getUtilClassInstance("USERGROUP_UTIL", null);
			if(util == null) {
				util = new UserGroupUtil();
			}
		}
		return util;
	}

	
	/**
	 * Selects every UserGroups column sorted by NAME, with no criteria, so it returns all groups.
	 */
	public SelectQueryImpl getUserGroupsListToRequestQuery() throws Exception {
		SelectQueryImpl sqiUG = new SelectQueryImpl(Table.getTable("UserGroups"));
		sqiUG.addSelectColumn(Column.getColumn("UserGroups", "*"));
		SortColumn sc = new SortColumn(Column.getColumn("UserGroups", "NAME"), Boolean.TRUE.booleanValue());
		sqiUG.addSortColumn(sc);
		return sqiUG;
	}
	
	/**
	 * Sets the request attribute only when at least one group remains, so callers must handle the
	 * attribute being absent.
	 */
	public void setUserGroupsListToRequest(HttpServletRequest request,String templateId, String module) throws Exception 
	{
			TreeMap hash = getUserGroupList(templateId,module);
			if (hash.size() > 0) {
				HdServiceDeskUtil.getAsArrayListTM(hash, request, "UserGroupsList");
			}
 	}

	//All the usergrouplist excluding the selected ones in the template
	public TreeMap getUserGroupList(String templateId, String module) throws Exception {
		// Loads every group, whatever the module; the module only affects which groups count as
		// already selected.
		SelectQueryImpl sqiUG = getUserGroupsListToRequestQuery();
		DataObject ugDO = DataAccessUtil.getInstance().get(sqiUG);
		Iterator it1 = ugDO.getRows("UserGroups");
		TreeMap hash = new TreeMap(new CompareImpl());
		TreeMap selectedHash = new TreeMap();
		
		// A null or blank id leaves selectedHash empty, so all groups are returned. An id that
		// fails to parse is logged, and all groups are returned as well.
		if (templateId != null && !templateId.trim().equals("")) {
			try {
				selectedHash = getSelectedUserGroupsList(Long.valueOf(Long.parseLong(templateId)),module);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in setUserGroupsListToRequest", e);
			}
		}
		// The two branches exclude selected groups differently. The first compares ID keys, and
		// the second compares names. For example, with selected {"5":"Sales"}, a different group 7
		// also named "Sales" is kept by the first branch and dropped by the second.
		if(ServiceDeskUtil.isMSPLicense()){
			hash = getUGFromDO(ugDO);
			hash.keySet().removeAll(selectedHash.keySet());		
		}
		else {
			//All UserGroupsList excluding the selected User groups		
			while (it1.hasNext()) {
				Row row = (Row) it1.next();
				String ugId = ((Long) row.get("ID")).toString();
				String ugName = (String) row.get("NAME");
				if (!selectedHash.containsValue(ugName)) {
					hash.put(ugId,ugName);
				}
			}				
		}
		return hash;
	}
	
	/**
	 * Like setUserGroupsListToRequest, this leaves the attribute unset when the owner has no
	 * linked groups.
	 */
	public void setSelectedUserGroupsListToRequest(HttpServletRequest request,Long templateId,String module) throws Exception 
	{
		TreeMap hash = getSelectedUserGroupsList(templateId,module);
		if(hash.size() > 0){
			HdServiceDeskUtil.getAsArrayListTM(hash, request, "SelectedUserGroupsList");
		}
	}

	
	/*
	 * templateId could represent the id of a template, solution or announcement, depending on module
	 * String module
	 * String mode -- unused here, available to subclasses
	 */
	public SelectQueryImpl getSelectUserGroupQuery(Long templateId,String module,String mode) throws Exception {
		
		// Only the four module names below choose a mapping table and owner column; any other
		// value leaves both null.
		String tableName = null;
		String columnName = null;
		if("RequestTemplate".equals(module))
		{
			tableName = "TemplateUGMapping";
			columnName = "TEMPLATEID";
		}
		else if("Solution".equals(module))
		{
			tableName = "SolutionUGMapping";
			columnName = "SOLUTIONID";			
		}
		else if("Announcement".equals(module))
		{
			tableName = "AnnouncementUGMapping";
			columnName = "ANNOUNCEID";			
		}
		else if("ServiceCatalog".equals(module)){
			tableName = "ServiceUserGroupMapping";
			columnName = "SERVICETEMPLATEID";
		}
		
		SelectQueryImpl sqiUG = new SelectQueryImpl(Table.getTable("UserGroups"));
		// Joins each group to its mapping rows through UserGroups.ID = USERGROUPID, so the result
		// holds one UserGroups row per linked group.
		Join ugJoin = new Join("UserGroups", tableName, new String[] { "ID" },
				new String[] { "USERGROUPID" }, 1);
		sqiUG.addJoin(ugJoin);
		sqiUG.addSelectColumn(Column.getColumn("UserGroups", "*"));
		sqiUG.addSelectColumn(Column.getColumn(tableName, "*"));
		SortColumn sc = new SortColumn(Column.getColumn("UserGroups", "NAME"), Boolean.TRUE.booleanValue());
		sqiUG.addSortColumn(sc);
		// Restricts the result to mapping rows whose owner column is compared with the given owner
		// id.
		sqiUG.setCriteria(new Criteria(Column.getColumn(tableName, columnName), templateId, 0));
		
		return sqiUG;
	}
	
	/**
	 * Passes a null mode, which the base query ignores but an overriding subclass may use.
	 */
	public TreeMap getSelectedUserGroupsList(Long templateId,String module) throws Exception 
	{
		return getSelectedUserGroupsList(templateId,module,null);
	}
	
	//selected user groups list
	public TreeMap getSelectedUserGroupsList(Long templateId,String module,String mode) throws Exception 
	{
		SelectQueryImpl sqiUG = getSelectUserGroupQuery(templateId,module,mode);
		DataObject ugDO = DataAccessUtil.getInstance().get(sqiUG);
		return getUGFromDO(ugDO);
	}

	/**
	 * Reads only the UserGroups rows; the joined mapping columns are ignored. The ID is converted
	 * to a string so the keys match the string ids submitted from forms.
	 */
	public TreeMap getUGFromDO(DataObject ugDO) throws Exception
	{
		Iterator it1 = ugDO.getRows("UserGroups");
		TreeMap hash = new TreeMap(new CompareImpl());
		while (it1.hasNext()) {
			Row row = (Row) it1.next();
			String ugId = ((Long)row.get("ID")).toString();
			String ugName = (String)row.get("NAME");
			hash.put(ugId,ugName);
		}
		return hash;
	}
	
	/**
	 * Synchronises the mapping rows of one owner with a submitted list of group ids. rtDO must
	 * contain a row of the module's base table so that the owner id can be read. Ids are compared
	 * as strings, so "12" and "012" count as different groups.
	 */
	public void handleUserGroups(DataObject rtDO, String[] userGroups, String mode,String module) throws Exception 
	{
		String tableName = null;
		String columnName = null;
		String ugtableName = null;
		String ugcolumnName = null;
		if("RequestTemplate".equals(module))
		{
			ugtableName = "TemplateUGMapping";
			ugcolumnName = "TEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";	
			
		}
		else if("Solution".equals(module))
		{
			ugtableName = "SolutionUGMapping";
			ugcolumnName = "SOLUTIONID";
			
			tableName = "SolutionInfo";
			columnName = "SOLUTIONID";
			
		}
		else if("Announcement".equals(module))
		{
			ugtableName = "AnnouncementUGMapping";
			ugcolumnName = "ANNOUNCEID";
			
			tableName = "Announcement";
			columnName = "ANNOUNCEID";
		}
		else if("ServiceCatalog".equals(module)){
			ugtableName = "ServiceUserGroupMapping";
			ugcolumnName = "SERVICETEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";
		}
		
		// With an unrecognised module, tableName is null here.
		Row rtlist = rtDO.getRow(tableName);
		if(userGroups != null && userGroups.length > 0) {
			// Copying into a set drops duplicate ids submitted more than once.
			Set selectedUserGroups = new HashSet(10);
			for (int i=0; i<userGroups.length; i++){
				selectedUserGroups.add(userGroups[i]);
			}
			// In add mode every selected group is inserted, and no existing mappings are read.
			if ("add".equals(mode)) {
				addUserGroups(selectedUserGroups, rtDO,module);
			}
			else if ("edit".equals(mode)) {
				Long templateId = (Long)rtlist.get(columnName);
				Set oldUserGroups = null;
				HdServiceDeskUtil.getInstance();
				// The MSP/SCP branch passes mode "edit" to the query hook. The other branch copies
				// the key set so the later set operations work on a separate HashSet.
				if (HdServiceDeskUtil.isMSPOrSCP()){
					oldUserGroups = getSelectedUserGroupsList(templateId,module,"edit").keySet();
				}
				else {
					oldUserGroups = new HashSet(getSelectedUserGroupsList(templateId,module).keySet());
				}
				
				// Set differences: with stored {1,2} and selected {2,3}, toDelete is {1} and toAdd
				// is {3}, and group 2 is left untouched.
				Set toDelete = new HashSet(oldUserGroups);
				toDelete.removeAll(selectedUserGroups);
				
				Set toAdd = new HashSet(selectedUserGroups);
				toAdd.removeAll(oldUserGroups);
				
				if (toAdd.size() > 0){
					addUserGroups(toAdd, rtDO,module);
				}
				if (toDelete.size() > 0){
				// A failed removal is only printed, so additions already made stay in place.
				try{
					removeUserGroups(templateId, toDelete,module);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				}
				
				// Receives the full selection, not just the newly added groups.
				if (!ServiceDeskUtil.isMSPLicense() && "ServiceCatalog".equals(module) && selectedUserGroups.size() > 0) {
					ServiceTemplateUtil.getInstance().updateUserGroupsOfSlaAssociations(templateId, selectedUserGroups);
				}
			}
		}
		else if ("edit".equals(mode)) {
			Long templateId = (Long)rtlist.get(columnName);
			removeUserGroups(templateId, null,module);
		}
	}
	
	/**
	 * Inserts one mapping row per group for the owner found in rtDO, all in a single add call. Any
	 * id that is not numeric throws before anything is stored.
	 */
	public void addUserGroups(Collection userGroups, DataObject rtDO, String module)throws Exception {
		String tableName = null;
		String columnName = null;
		
		String ugtableName = null;
		String ugcolumnName = null;
		if("RequestTemplate".equals(module))
		{
			ugtableName = "TemplateUGMapping";
			ugcolumnName = "TEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";	
			
		}
		else if("Solution".equals(module))
		{
			ugtableName = "SolutionUGMapping";
			ugcolumnName = "SOLUTIONID";
			
			tableName = "SolutionInfo";
			columnName = "SOLUTIONID";		
		}
		else if("Announcement".equals(module)){
			ugtableName = "AnnouncementUGMapping";
			ugcolumnName = "ANNOUNCEID";
			
			tableName = "Announcement";
			columnName = "ANNOUNCEID";
			}
		else if("ServiceCatalog".equals(module)){
			ugtableName = "ServiceUserGroupMapping";
			ugcolumnName = "SERVICETEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";
		}
		// The owner id comes from the base table row, not from a parameter, so rtDO must already
		// carry that row with its id set.
		Row rtlist = rtDO.getRow(tableName);
		
		Long templateId = (Long)rtlist.get(columnName);
		DataObject ugDO = DataAccessUtil.getInstance().constructDataObject();
		for (Object userGroup : userGroups) {
			Long ugId = new Long(userGroup.toString());
			Row ugRow = new Row(ugtableName);
			ugRow.set(ugcolumnName, templateId);
			ugRow.set("USERGROUPID", ugId);
			ugDO.addRow(ugRow);
		}
		System.out.println("Add User Group"+ugDO);
		ResourcesUtil.getInstance().add(ugDO);
	}
	
	/**
	 * Deletes mapping rows for one owner: all of them when userGroups is null, or only those whose
	 * USERGROUPID is in the collection. tableName and columnName play no part in the delete.
	 */
	public void removeUserGroups(Long templateId, Collection userGroups, String module)throws Exception {
		
		String tableName = null;
		String columnName = null;
		String ugtableName = null;
		String ugcolumnName = null;
		if("RequestTemplate".equals(module))
		{
			ugtableName = "TemplateUGMapping";
			ugcolumnName = "TEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";	
			
		}
		else if("Solution".equals(module))
		{
			ugtableName = "SolutionUGMapping";
			ugcolumnName = "SOLUTIONID";
			
			tableName = "SolutionInfo";
			columnName = "SOLUTIONID";			
		}
		else if("Announcement".equals(module))
		{
			ugtableName = "AnnouncementUGMapping";
			ugcolumnName = "ANNOUNCEID";
			
			tableName = "Announcement";
			columnName = "ANNOUNCEID";			
		}
		else if("ServiceCatalog".equals(module)){
			ugtableName = "ServiceUserGroupMapping";
			ugcolumnName = "SERVICETEMPLATEID";
			
			tableName = "RequestTemplate_List";
			columnName = "TEMPLATEID";
		}
		
		// A null owner id returns quietly, so nothing is deleted.
		if (templateId == null){
			logger.log(Level.FINE, "ugID is null. returning from removeUserGroups.");
			return;
		}
		Criteria delCrit = null;
		if (userGroups != null) {
			delCrit = new Criteria(Column.getColumn(ugtableName, ugcolumnName), templateId, 0);
			List<Long> ugToRemove = new ArrayList<Long>(10);
			for (Object userGroup : userGroups) {
				ugToRemove.add(new Long(userGroup.toString()));
			}
			// ANDs the owner criterion with a criterion over the listed group ids, so mappings of
			// other groups and other owners are kept.
			delCrit = delCrit.and(new Criteria(Column.getColumn(ugtableName, "USERGROUPID"), ugToRemove.toArray(new Long[]{}), 8));
		}
		else {
			delCrit = new Criteria(Column.getColumn(ugtableName, ugcolumnName), templateId, 0);
		}
		
		ResourcesUtil.getInstance().delete(delCrit);
	}
	
	/**
	 * Returns null for any user type other than "Requester". If the lookup throws, loggedInUser
	 * stays null and is still passed on.
	 */
	public ArrayList<Long> getUserGroupsForLoggedInUser() {
		Long loggedInUser = null;
		try {
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			if (!"Requester".equals(userType)) {
				return null;
			}
			loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Unable to get user permission", e);
		}
		return getUserGroupsForUser(loggedInUser);
	}
	
	public ArrayList<Long> getUserGroupsForUser(Long userId) {
		return getUserGroupsForUser(userId, true);
	}
	/**
	 * Returns the ids of the groups whose cached criteria match the user's cached DataObject. With
	 * excludeSuperUG in MSP/SCP mode, a group is considered only if the user's data holds a
	 * UserGroupsAccMapping row for it that is not flagged ISSUPERGROUP.
	 */
	public ArrayList<Long> getUserGroupsForUser(Long userId, boolean excludeSuperUG) {
		DataObject userDo = null;
		try {
			userDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			if(userDo == null) {
				throw new Exception("Invalid user id : " + userId);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.FINE, "Unable to get usersDo from cache");
		}
		
		// This call also fills the USERGROUP_CRITERIA cache entries read in the loop below.
		ArrayList<Long> userGroupsList = getUserGroupList();
		ArrayList<Long> validUserGroups =  new ArrayList<Long>(50);
		
		try {
			for(int i=0; i<userGroupsList.size(); i++) {
				
				Long ugId = userGroupsList.get(i);
				ServiceDeskUtil.getInstance();
				if (ServiceDeskUtil.isMSPOrSCP() && excludeSuperUG) {
					Criteria superUGCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), ugId, 0);
					Row ugACMapRow = userDo.getRow("UserGroupsAccMapping", superUGCrit);
					// A missing row means the group is skipped entirely in this mode.
					if (ugACMapRow != null) {	//ugACMapRow contains only the corresponding user group
						boolean isSuperUserGroup = ugACMapRow.getBoolean("ISSUPERGROUP");
						if (!isSuperUserGroup) {
							Criteria c = (Criteria)CacheUtil.getFromCache("USERGROUP_CRITERIA", ugId);
							if(HdServiceDeskUtil.matches(userDo, c)) {
								validUserGroups.add(ugId);
							}
						}
					}
				}
				else {
					Criteria c = (Criteria)CacheUtil.getFromCache("USERGROUP_CRITERIA", ugId);
					if(HdServiceDeskUtil.matches(userDo, c)) {
						validUserGroups.add(ugId);
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.FINE, "Unable to get logged in user id");
			e.printStackTrace();
		}
		return validUserGroups;
	}
	
	// Splits on the delimiter, keeping delimiters inside container-quoted parts
	private String[] getFinalArray(String delimitedString, char delimiter, char container) {
		ArrayList<String> aL = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;

		int len = delimitedString.length();

		for (int i = 0; i < len; i++) {
			char c = delimitedString.charAt(i);

			if (c == container) {
				char before = ' ', after = ' ';

				if (i == 0) {
					inQuotes = !inQuotes;
					continue;
				}
				else if (i == (len-1)) {
					break;
				}
				if (i > 0) {
					before = delimitedString.charAt(i - 1);
				}
				if (i < (len-1)) {
					after = delimitedString.charAt(i + 1);
				}

				if (before == delimiter || after == delimiter) {
					if (!sb.toString().trim().equals("")){
						aL.add(sb.toString().trim());
					}
					sb = new StringBuffer();
					inQuotes = !inQuotes;
				}
				else {
					sb.append(c);
				}
			}
			else {
				if (inQuotes) {
					sb.append(c);
				}
				else {
					if (c == delimiter) {
						if (!sb.toString().trim().equals("")){
							aL.add(sb.toString().trim());
						}
						sb = new StringBuffer();
					}
					else {
						sb.append(c);
					}
				}
			}
		}
		if (!sb.toString().trim().equals("")){
			aL.add(sb.toString().trim());
		}
		return aL.toArray(new String[ aL.size() ]);
	}


	/**
	 * Builds a criterion on the column chosen by criteriaIndexString, using the condition number
	 * (1 to 6, as in getCriteriaKeysToIdMap), and joins it to criteria with AND when relation is
	 * "0" and OR otherwise. A null criteria returns the new criterion alone. An unknown column or
	 * condition returns criteria unchanged.
	 */
	public Criteria getCriteria(String criteriaIndexString, String condition, Criteria criteria, String relation, String condVal) throws Exception 
	{
		logger.log(Level.FINE, " inside getCriteria ");
		// condVal is split with '"' as the container, so a quoted value may contain commas.
		String[] valueA = getFinalArray(condVal,',','"');
								
		List<String> strList = new ArrayList<String>();
		for(String str : valueA){
			if(str != null && !str.equalsIgnoreCase("none")){
			strList.add(str);
			}
		}
		
		// Holds the values with any "none" entries removed; conditions 1 and 2 use it for the
		// multi-value criterion.
		String[] dupvalueA = strList.toArray(new String[0]);
		Criteria locCriteria = null;
		Column column = getColumn(criteriaIndexString);
		
		int con = (Integer.parseInt(condition.trim()));
		if(column != null)
		{
			switch(con){
				case 1:
					// With condVal "a,none", the loop creates a null-value criterion and then ORs
					// it with a criterion over ["a"], so empty fields and the listed values both
					// match.
					if(condVal.equalsIgnoreCase("none"))
					{
						locCriteria = new Criteria(column,null,0,false);
						break;
					}
					
					else
					{
						for(int j =0 ; j< valueA.length ;j++ )
						{
							if(valueA[j].equalsIgnoreCase("none"))
									locCriteria = new Criteria(column,null,0,false);
						}
						
						if(locCriteria == null)
							locCriteria = new Criteria(column,dupvalueA,8,false);
						
						else
							locCriteria = locCriteria.or(new Criteria(column,dupvalueA,8,false));
					}
				
				break;
				
				case 2:
					if(condVal.equalsIgnoreCase("none"))
					{
						locCriteria = new Criteria(column,null,1,false);
						break;
					}
					
					else
					{
						for(int k =0 ; k< valueA.length ;k++ )
						{
							if(valueA[k].equalsIgnoreCase("none"))
									locCriteria = new Criteria(column,null,1,false);
						}
						if(locCriteria == null)
							locCriteria = new Criteria(column,dupvalueA,9,false);
						
						else
							locCriteria = locCriteria.or(new Criteria(column,dupvalueA,9,false));
                        
					}
                
				break;
			}
		}
			
		// Conditions 1 and 2 match no case in this loop; only 3 to 6 add one criterion per split
		// value.
		if(column != null)
		{
			for(int i = 0; i < valueA.length ; i++)
			{
				switch(con){
				// Cases 3, 5 and 6 share one comparator and differ only in where the '*' wildcards
				// go; case 4 is the negated form of case 3. Values are ORed together, except in
				// case 4, where they are ANDed.
				case 3:
					if(locCriteria == null)
						locCriteria = new Criteria(column,"*"+valueA[i]+"*",2,false);
					else
						locCriteria = locCriteria.or(new Criteria(column,"*"+valueA[i]+"*",2,false));
	                break;
	
				case 4:
					if(locCriteria == null)
						locCriteria = new Criteria(column,"*"+valueA[i]+"*",3,false);
					else
						locCriteria = locCriteria.and(new Criteria(column,"*"+valueA[i]+"*",3,false));
	                break;
	
				case 5:
					if(locCriteria == null)
						locCriteria = new Criteria(column,valueA[i]+"*",2,false);
					else
						locCriteria = locCriteria.or(new Criteria(column,valueA[i]+"*",2,false));
	                break;
	
				case 6:
					if(locCriteria == null)
						locCriteria = new Criteria(column,"*"+valueA[i],2,false);
					else
						locCriteria = locCriteria.or(new Criteria(column,"*"+valueA[i],2,false));
					break;							
				}
			}
		}
		
		// Matches getCriteriaKeysToIdMap, where "and" maps to "0".
		boolean and = false;
		if(relation.equals("0"))
		{
			and = true;
		}
		if (locCriteria != null) {
			if (criteria != null) {
				if (and) {
					criteria = criteria.and(locCriteria);
				} else {
					criteria = criteria.or(locCriteria);
				}
			} else {
				criteria = locCriteria;
			}
		}
		
		return criteria;
		
	}
	
	
	/**
	 * Translates UI words into the numeric strings that getColumn, getCriteria and the relation
	 * check expect. The same numbers are reused across fields, conditions and relations, so a
	 * value means something only in its own role.
	 */
	public HashMap getCriteriaKeysToIdMap(){
		HashMap hMap = new HashMap();
		hMap.put("department","1");
   		hMap.put("department.site","2");
   		hMap.put("email_id","3");
   		hMap.put("jobtitle","4");
   		hMap.put("name","5");
   		hMap.put("is","1");
   		hMap.put("is not","2");
   		hMap.put("contains","3");
   		hMap.put("not contains","4");
   		hMap.put("starts with","5");
   		hMap.put("ends with","6");
   		hMap.put("and","0");
   		hMap.put("or","1");
		return hMap;
	}
	
	
	
	/**
	 * Maps field numbers 1 to 5 to the columns used by group criteria. Null or an unknown number
	 * returns null, while text that is not numeric throws NumberFormatException.
	 */
	protected Column getColumn(String criteriaIndexString) {
		Column column = null;
		if(criteriaIndexString == null)
		{
			return column;
		}
		int cr = Integer.parseInt(criteriaIndexString.trim());
		switch (cr) {
		case 1:
			column = Column.getColumn("DepartmentDefinition", "DEPTID");
			break;
			
		case 2:
			column = Column.getColumn("SDOrganization", "ORG_ID");
			break;

		case 3:
			column = Column.getColumn("AaaContactInfo", "EMAILID");
			break;
			
		case 4:
			column = Column.getColumn("SDUser", "JOBTITLE");
			break;
			
		case 5:
			column = Column.getColumn("AaaUser", "FIRST_NAME");
			break;
			
		}
		return column;
	}
	
	/**
	 * Collects the owners mapped to ugId, subtracts the owners returned by a second query that
	 * compares USERGROUPID with ugId using operator 1, and sets HAS_USER_GROUP to false on the
	 * base table rows of the owners that remain. If no mapping references ugId, nothing is
	 * updated.
	 */
	public void updatehasUserGroup(Long ugId, String baseTableName, String tableName, String columnName ) throws Exception {
		DataObject soldaob = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "USERGROUPID"), ugId, 0));
			if(soldaob.containsTable(tableName)) {
				Iterator solIter  = soldaob.get(tableName, columnName);
				ArrayList solArray =  new ArrayList();
				while(solIter.hasNext()) {
						solArray.add(solIter.next());
				}
				Criteria solcrt = new Criteria(Column.getColumn(tableName,"USERGROUPID"),ugId, 1);
				solcrt = solcrt.and(new Criteria(Column.getColumn(tableName, columnName), solArray.toArray(), 8));
				DataObject solrmdaob = DataAccessUtil.getInstance().get(tableName, solcrt);
				if(solrmdaob.containsTable(tableName)) {
					Iterator solrmIter = solrmdaob.get(tableName, columnName);
					ArrayList solrmArray = new ArrayList();
					while(solrmIter.hasNext()) {
						solrmArray.add(solrmIter.next());
					}
						for(int i=0;i< solrmArray.size();i++) {
							solArray.remove(solrmArray.get(i));
						}
					}
					// Service catalog mappings name the owner SERVICETEMPLATEID, but the base
					// table keys it as TEMPLATEID, so the column name is switched before the
					// update.
					if(columnName.equals("SERVICETEMPLATEID")){
						columnName = "TEMPLATEID";
					}
					if(!solArray.isEmpty()) {
						UpdateQuery uquery = new UpdateQueryImpl(baseTableName);
						uquery.setCriteria(new Criteria(Column.getColumn(baseTableName,columnName), solArray.toArray(), 8));
						uquery.setUpdateColumn("HAS_USER_GROUP", false);
						ResourcesUtil.getInstance().update(uquery);
					}
			}
	}
	/**
	 * Returns a map from solution id to the list of its group ids. Solutions without any mapping
	 * are absent from the map rather than mapped to an empty list.
	 */
	public Map getSolutionsUserGroupsList(List solutionIDs)throws Exception{
		Map returnMap = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("SolutionUGMapping","SOLUTIONID"),solutionIDs.toArray(),8);
		DataObject dob = DataAccessUtil.getInstance().get("SolutionUGMapping",crit);
		if(dob.containsTable("SolutionUGMapping")){
			Iterator iter = dob.getRows("SolutionUGMapping");
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long solutionID = (Long)row.get("SOLUTIONID");
				Long userGroupID = (Long)row.get("USERGROUPID");		
				if(returnMap.containsKey(solutionID)){
					ArrayList userGroupIDs = (ArrayList)returnMap.get(solutionID);
					userGroupIDs.add(userGroupID);
					// Removing and re-putting the same list leaves the map as it was; the add
					// above already updated the stored list.
					returnMap.remove(solutionID);
					returnMap.put(solutionID,userGroupIDs);
				}
				else{
					ArrayList userGroupIDs = new ArrayList();
					userGroupIDs.add(userGroupID);
					returnMap.put(solutionID,userGroupIDs);
				}
			}		
		}
		return returnMap;			
	}			
	/**
	 * The apiForm argument is not read. The map lists every group, because a null template id
	 * excludes nothing, and its string keys are converted back to Long.
	 */
	public Map getUserGroupAllowedValues(SDPAPIForm apiForm)throws Exception{
		Map returnMap = new HashMap();
		TreeMap userGroups = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
		Set set = userGroups.entrySet();
		Iterator iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			returnMap.put(new Long(entry.getKey()+""),entry.getValue().toString());
		}
		return returnMap;
	}
	
	/**
	 * The name comparison ignores case and returns the first match in the map's iteration order,
	 * or null when no group has that name.
	 */
	public Long getUserGroupID(String userGroupName) throws Exception{
		Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
		Long userGroupID = null;
		Iterator iter = userGroupsMap.entrySet().iterator();
		Map.Entry entry = null;
		while(iter.hasNext()){
			entry = (Map.Entry)iter.next();
			if((userGroupName).equalsIgnoreCase((String)entry.getValue())){
				userGroupID = new Long(((String)entry.getKey()));
				break;
			}
		}
		return userGroupID;
	}
	
	/**
	 * Compares the id's string form with the map keys, so the result is null for an unknown id. A
	 * null userGroupID throws.
	 */
	public String getUserGroupName(Long userGroupID) throws Exception{
		Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
		String userGroupName = null;
		Iterator iter = userGroupsMap.entrySet().iterator();
		Map.Entry entry = null;
		while(iter.hasNext()){
			entry = (Map.Entry)iter.next();
			if((userGroupID.toString()).equalsIgnoreCase((String)entry.getKey())){
				userGroupName = (String)entry.getValue();
				break;
			}
		}
		return userGroupName;
	}
	
	/**
	 * Returns null when the id is null or unknown. Otherwise the object holds the id and the
	 * group's name.
	 */
	public JSONObject getUserGroupAsJson(Long userGroupID) throws Exception{
		JSONObject userGroupObj = null;
		
		if(userGroupID != null){
			Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null, "RequestTemplate");
			Iterator iter = userGroupsMap.entrySet().iterator();
			Map.Entry entry = null;
			while(iter.hasNext()){
				entry = (Map.Entry)iter.next();
					if((userGroupID.toString()).equalsIgnoreCase((String)entry.getKey())){
						userGroupObj = new JSONObject();
						userGroupObj.put("id", userGroupID);
						userGroupObj.put("name", (String)entry.getValue());
					}
				}
		}
			
		return userGroupObj;
	}
	
	/**
	 * On a cache miss, loads every group id and caches the criterion from each group's QUERYID
	 * under USERGROUP_CRITERIA, then caches the id list. Both are registered against the
	 * UserGroups table. Any failure is logged at FINE and returns the list built so far, which is
	 * empty if no list was assigned.
	 */
	public ArrayList<Long> getUserGroupList() {
		ArrayList<Long> userGroupsList = new ArrayList<Long>();

		try {
			Object userGroupsListObj = CacheManager.getCacheRepository().getFromCache("USERGROUPS_LIST");
			if (userGroupsListObj == null){
				SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
				sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
				sq.addSelectColumn(Column.getColumn("UserGroups", "QUERYID"));
				
				if(ServiceDeskUtil.isMSPOrSCP()){
					// In MSP/SCP mode a subclass can narrow the query through this hook before it
					// runs.
					sq = getModifiedSelectQuery(sq);
				}
				
				DataObject ugDo = DataAccessUtil.getInstance().get(sq);
				Iterator it = ugDo.getRows("UserGroups");
				ArrayList<Long> uList = new ArrayList<Long>();
				ArrayList tList = new ArrayList(1);
				tList.add("UserGroups");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					Long ugId = (Long)r.get("ID");
					uList.add(ugId);
				
					Long queryId = (Long)r.get("QUERYID");
					SelectQuery ugSq = QueryUtil.getSelectQuery(queryId);
					CacheUtil.addToCache("USERGROUP_CRITERIA", ugId, ugSq.getCriteria(), tList);
				}
				userGroupsList = uList;
				CacheUtil.addToCache("USERGROUPS_LIST", uList, tList);
			}
			else {
				userGroupsList = (ArrayList<Long>) userGroupsListObj;	
			}
		}
		catch(Exception e) {
			logger.log(Level.FINE, "Unable to add usersDo into cache");
		}

		return userGroupsList;
	}
	
	/**
	 * Hook that returns the query unchanged; subclasses may add joins or criteria.
	 */
	protected SelectQuery getModifiedSelectQuery(SelectQuery sq) {
		return sq;
	}
	
	/**
	 * Returns an empty list in this class.
	 */
	public ArrayList getAllowedUserGroupsForTemplate(APIRequest apiRequest, Long templateId) throws Exception{
		return new ArrayList();
	}
	
	/**
	 * Returns an empty map whatever the accounts are.
	 */
	public Map getSuperGroup(Collection accounts) throws Exception {
		HashMap superMap = new HashMap();
		return superMap;
	}

}
