package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static java.util.logging.Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    private static AccountUtilStub accountUtil  = MSPFactory.getAccountUtil();
    
    private boolean checkUserAccessPersmissionForRequester(
			Long woID,DataObject personalityDO,String mode,Long userId) throws Exception{
        logger.log(Level.FINE, "in checkUserAccessRestrictions for woID {0}", woID);
		Long u_id = userId;
		Long editorId = null;
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")){
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long)wosRow.get("EDITORID");
		}else{
			editorId = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		// The editor of the work order is always granted access, before any requester or manager
		// rule is applied.
		if (woID != null && editorId != null && editorId.equals(u_id)) {
			return true;
		}
		// Without both WorkOrder and WorkOrderStates in the given DataObject, and for users whose
		// type is not "Requester", access is denied unless the editor check above passed.
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")){
			if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
				Row woRow = personalityDO.getFirstRow("WorkOrder");
				Long user_id = u_id;
				Long user_id_in_db = (Long) woRow.get("REQUESTERID");
				Long onBehalfOf_UserId = (Long) woRow.get("OBOID");
				// A requester who raised the request falls through to true; everyone else needs
				// the on-behalf-of match or a manager role.
				if (!user_id.equals(user_id_in_db)) {
					
//					Check whether onBehalfOf_user has raised the request
					if(onBehalfOf_UserId!=null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)
							&& user_id.equals(onBehalfOf_UserId)){
						return true;
					}
					//Check whether this guy is a manager of other user
					Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, QueryConstants.EQUAL);
					userIsManager = userIsManager.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
					DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
					if(chkManager.containsTable("UserManager")){
						//user is a manager to some user.
						Integer mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
						if(ServiceDeskUtil.isMSPOrSCP()){
						logger.log(Level.FINE, "USERMANAGER role is {0}", mRole);
						}
						if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
							//check the dept
							Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(user_id);
							Long woDeptID = (Long) woRow.get("DEPTID");
							logger.log(Level.FINE, "In checkUserAccessPersmission and userDeptID is {0} woDeptID is {1}", new Object[]{userDeptID, woDeptID});
							// Department rule: both departments null allows access, exactly one
							// null denies it, and different departments allow access only to the
							// editor.
							if (userDeptID == null && woDeptID == null) {
								return true;
							} else if ((userDeptID == null && woDeptID != null) || (userDeptID != null && woDeptID == null)) {
								return false;
							}
							else if (!userDeptID.equals(woDeptID)) {
								//so he may be the editor
								Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
								Long editor = (Long) wosRow.get("EDITORID");
								if (editor != null && user_id.equals(editor)) {
									return true;
								}
								logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Deprtment {2}, it belongs to Deprtment {3}.  Entry rejected.", new Object[]{user_id, woID, userDeptID, woDeptID});
								return false;
							}

							return true;
						}
						else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
								Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
								Long woSiteID = (Long) woRow.get("SITEID");
								// A requester site of -1 matches a work order without a site; any
								// other pair must be equal.
								if(userSiteID.equals(-1L)&& woSiteID == null){
									return true;
								}else if(!userSiteID.equals(woSiteID)){
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Site {2}, it belongs to Site {3}.  Entry rejected.", new Object[]{user_id, woID, userSiteID, woSiteID});
									return false;
								}
								return true;
						}
						else if (ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) {
								Long userAccountID = accountUtil.getRequesterAccount(user_id);
								// Assumes a WorkOrderAccountMapping row is present in the
								// DataObject for account-scoped managers.
								Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
								Long woAccountID = (Long) wamRow.get("ACCOUNTID");
								if(!userAccountID.equals(woAccountID)){
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his account {2}, it belongs to account {3}.  Entry rejected.", new Object[]{user_id, woID, userAccountID, woAccountID});
									return false;
								}
								return true;
						}
						else if (ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)) {
							return checkUserAccessPermissionForManagerRole(woID, personalityDO, user_id, mRole);
						}
						else if (!ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole)) {
							return true;
						}
						else{
							logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the MANAGERROLE {2} is not valid.  Entry rejected.", new Object[]{user_id, woID, mRole});
							return false;
						}
					}else{
						logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the user has not raised the request and does not have any Managerial roles.  Entry rejected.", new Object[]{user_id, woID});
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the SLA Name for SLAID DO
	 * @param slaID
	 * @return slaName
	 * @throws Exception
	 */
	public String getSLAName(Long slaID) throws Exception {
		String slaName = null;
		// The cached SLA DataObject is searched first; only on a miss is SLADefinition queried
		// directly for that SLAID.
		DataObject slaDO = getSLADO(null);
		Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);
		Row slaRow = slaDO.getRow("SLADefinition", slaCrit);
		if (slaRow != null) {
			slaName = (String) slaRow.get("SLANAME");
		} else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
			sql.setCriteria(slaCrit);
			slaDO = DataAccessUtil.getInstance().get(sql);
			slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
		logger.log(Level.FINE, "getSLAName  >> {0} : {1}", new Object[]{slaID, slaName});
		return slaName;
	}
	/**
	 * check if SGT compliance 
	 * @param woDO
	 * @return whether the work order is compatible
	 * @throws Exception
	 */
	@Deprecated
	public boolean checkSGTCompliance(DataObject woDO) throws Exception {
		boolean isCompatible = false;
		Long siteID = (Long) woDO.getValue("WorkOrder", "SITEID", (Criteria) null);
		Long groupID = (Long) woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null);
		Long techID = (Long) woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null);
		Long woID = (Long) woDO.getValue("WorkOrder", "WORKORDERID", (Criteria) null);

		int s = 4;
		int g = (groupID != null) ? 2 : 0;
		int t = (techID != null) ? 1 : 0;
		// Site is bit 4, group bit 2 and technician bit 1, so a work order with a group and an
		// owner gives 4|2|1 = 7, and one with only an owner gives 5.
		int result = s | g | t;

		logger.log(Level.FINE, "checkSGTCompliance DO test case is {0}", result);

		switch (result) {
			case 0: //no site group tech
			case 1: //only tech
			case 2: //only group
			case 3: //no site
			case 4: //only site
				break;
			case 5:
				//site and tech
				isCompatible = checkSiteTechMap(woDO);

				break;
			case 6:
				//site and group
				isCompatible = checkSiteGroupMap(woDO);

				break;
			case 7:
				//site group tech
				isCompatible = checkSiteGroupTechMap(woDO);

				break;
		}
		return isCompatible;
	}
	public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
		return getSubcategoryIDForSubCategoryName(subcategoryName, null);
	}
	public Long getSubcategoryIDForSubCategoryName(String subcategoryName, Long categoryID) {
		// Returns -1 when nothing matches or the query fails. If several subcategories share the
		// name, the last row iterated wins.
		Long subcategoryID=-1l;
		SelectQueryImpl sql=new SelectQueryImpl(new Table("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategoryName, QueryConstants.EQUAL));
		// A categoryID of null or -1 means the name is matched across all categories.
		if (categoryID != null && categoryID != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL)));
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("SubCategoryDefinition");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				subcategoryID = (Long) row.get("SUBCATEGORYID");
			}
		} catch (Exception e) {
			System.err.println("Error when getting subcategory ID for subcategory name "+e);
			e.printStackTrace();
		}
		return subcategoryID;
	}
	
	public Long getItemIDForItemName(String itemName, Long subCategoryID){
		// Returns -1 when nothing matches or the query fails; with duplicate names the last row
		// iterated wins.
		Long itemID = -1l;
		SelectQueryImpl sql=new SelectQueryImpl(new Table("ItemDefinition"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "NAME"), itemName, QueryConstants.EQUAL));
		// A subCategoryID of null or -1 means the name is matched across all subcategories.
		if(subCategoryID != null && subCategoryID != -1){
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL)));
		}
		try{
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ItemDefinition");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				itemID = (Long) row.get("ITEMID");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error when getting subcategory ID for subcategory name {0}" ,e);
			e.printStackTrace();
		}
		return itemID;
	}
	public boolean canOverRidePriorityMatrix(){
		String canOverRide = "false";
		try {
			canOverRide = GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Boolean.valueOf gives true only for "true" in any case; a null value or a failed lookup
		// yields false.
		return Boolean.valueOf(canOverRide);
	}

	public boolean checkSiteTechMap(String siteId, String techId, WorkOrderForm form) {

		boolean isSiteCompatible = false;
		boolean isTechCompatible = false;
		Iterator i1 = null;
		JSONObject allTechJSON = null;
		try {
			logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			allTechJSON = getSiteTechModel();
			if (allTechJSON != null) {
				i1 = allTechJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						JSONArray arrSites = (JSONArray) allTechJSON.getJSONArray(siteName);
						for (int i = 0; i < arrSites.length(); i++) {
							Long technicianId = (Long) arrSites.get(i);
							// A techId that is not numeric throws NumberFormatException here; the
							// catch below swallows it and the form is reset as for a mismatch.
							if (technicianId.equals(new Long(techId))) {
								isTechCompatible = true;
								return true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only when no match returned early. An unknown site resets the form's site to "0"
		// and clears the technician; a known site with an unmapped technician clears only the
		// technician.
		if (isSiteCompatible == false) {
			form.setSiteID("0");
			form.setTechnician(null);
		}else if(isTechCompatible == false){
			form.setTechnician(null);
		}
		logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible && isTechCompatible)});
		return (isSiteCompatible && isTechCompatible);

	}
	
	public boolean checkGroupTechMap(String groupId, String techId)throws Exception {
        JSONObject allGroupJSON = null;
         boolean isGroupCompatible = false;
         logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
         allGroupJSON = getGroupTechModel();
         if (allGroupJSON != null) {
                 Iterator i1 = allGroupJSON.keys();
                 while (i1.hasNext()) {
                         String groupName = (String) i1.next();
                         // Group keys in the model are strings, so groupId is compared as text
                         // while techId is parsed to a Long.
                         if (groupName.equals(groupId)) {                                 
                                 JSONArray arrGroups = (JSONArray) allGroupJSON.getJSONArray(groupName);
                                 for (int i = 0; i < arrGroups.length(); i++) {
                                         Long tech = (Long) arrGroups.get(i);
                                         if(tech.equals(new Long(techId))){                                        
                                             isGroupCompatible = true;
                                             // Leaves only the technician loop; the outer scan
                                             // over groups continues.
                                             break;
                                         }                                        
                                 }
                         }
                 }
         }
         return isGroupCompatible;
 }
	
	public Boolean checkForSiteChange(Long oldSiteId, Long newSiteId) throws Exception {
		Long temp2 = null;
		// A site counts only if getReferedSiteID returns something for mode 1 or 2; otherwise it
		// is treated as absent.
		if (oldSiteId != null) {
			Long temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId, 1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId, 2);
			if (temp1 == null && temp2 == null) {
				oldSiteId = null;
			}
		}
		if (newSiteId != null) {
			Long temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId, 1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId, 2);
			if (temp1 == null && temp2 == null) {
				newSiteId = null;
			}
		}
		// The result is true whenever either the old or the new site still counts after the check
		// above; the two ids are not compared with each other.
		if (oldSiteId == null && newSiteId == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean checkSiteTechMap(DataObject woDO) {

		boolean isSiteCompatible = false;
		boolean isTechCompatible = false;
		// An empty DataObject returns false without touching any rows.
		if (woDO.isEmpty()) {
			return false;
		}
		Iterator i1 = null;
		JSONObject allTechJSON = null;
		try {
			logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			// String.valueOf turns a missing SITEID into the text "null", which is why the checks
			// below compare against "null" rather than testing for null.
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				// The stored site is first mapped through getReferedSiteID with 7; when that
				// yields null the order is matched under the "0" key of the site model.
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
			allTechJSON = getSiteTechModel();
			if (allTechJSON != null) {
				i1 = allTechJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						// Under an MSP license an unassigned order (no OWNERID) passes as soon as
						// its site is in the model, without looking at the technician list.
						if (ServiceDeskUtil.getInstance().isMSPLicense() && techId.equals("null")) {
							isTechCompatible = true;
							break;
						}
						JSONArray arrSites = (JSONArray) allTechJSON.getJSONArray(siteName);
						for (int i = 0; i < arrSites.length(); i++) {
							Long technicianId = (Long) arrSites.get(i);
							if (technicianId.equals(new Long(techId))) {
								isTechCompatible = true;
								return true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Row woRow = null;
			Row wosRow = null;
			if (woDO.containsTable("WorkOrder")) {
				woRow = woDO.getRow("WorkOrder");
			}
			if (woDO.containsTable("WorkOrderStates")) {
				wosRow = woDO.getRow("WorkOrderStates");
			}

			// This changes the caller's DataObject: when the owner is not mapped to the site, the
			// owner is cleared and ASSIGNEDTIME is set to 0. It is skipped when a match returned
			// early.
			if (isTechCompatible == false && wosRow != null) {
				wosRow.set("OWNERID", null);
				wosRow.set("ASSIGNEDTIME", (Long) 0L);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible && isTechCompatible)});
		return (isSiteCompatible && isTechCompatible);

	}

	private boolean checkSiteGroupMap(DataObject woDO) {
		boolean isSiteCompatible = false;
		boolean isGroupCompatible = false;
		// An empty DataObject returns false without deleting the queue row.
		if (woDO.isEmpty()) {
			return false;
		}
		JSONObject allGroupJSON = null;
		Iterator i1 = null;
		try {
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();

			if (allGroupJSON != null) {
				i1 = allGroupJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						JSONArray arrSites = (JSONArray) allGroupJSON.getJSONArray(siteName);
						// Each site entry in the group model is an array whose element 1 is an
						// object keyed by group id; only those keys are compared with QUEUEID.
						JSONObject groupJsonObject = (JSONObject) arrSites.getJSONObject(1);
						Iterator i2 = groupJsonObject.keys();
						while (i2.hasNext()) {
							String group = (String) i2.next();
							logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group);
							if (group.equals(groupId)) {
								logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group);
								isGroupCompatible = true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Row woRow = null;
			Row qrow = null;
			if (woDO.containsTable("WorkOrder")) {
				woRow = woDO.getRow("WorkOrder");
			}
			if (woDO.containsTable("WorkOrder_Queue")) {
				qrow = woDO.getRow("WorkOrder_Queue");
			}
			// When the queue is not mapped to the site, the WorkOrder_Queue row is deleted from
			// the caller's DataObject, which leaves the order without a group.
			if (isGroupCompatible == false && qrow != null) {
				woDO.deleteRow(qrow);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isGroupCompatible, (isSiteCompatible && isGroupCompatible)});
		return (isSiteCompatible && isGroupCompatible);

	}
}
