/*
 * Builds query Criteria that limit which requests a user may see. For requesters, it combines a
 * clause from their manager role with clauses for their own requests, the ones they are the
 * on-behalf-of user for, and the ones they edit. For technicians, it scopes archived requests by
 * owner or requester, optionally widened by queue or site according to the current credential's
 * roles. The single instance comes from getInstance, which triggers a holder that also fills the
 * shared static helpers. A null result means no restricting clause was built.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectRequestAssociationUtil {

	private static Logger logger = Logger.getLogger(ProjectRequestAssociationUtil.class.getName());
	private static ProjectRequestAssociationUtil projectreqassocUtil = null;
	/**
	 * These helpers are assigned only in ObjectHolder's static initializer, so they stay null
	 * until getInstance has run. They also stay null if that initializer throws, since the
	 * exception is only logged.
	 */
	private static ServiceDeskUtil sdeskUtil = null;
	private static MessageUtil messageUtil = null;
	private static ProjectUtil projectUtil = null;

	private static PermissionUtil projectpermUtil = null;

	/**
	 * The JVM initializes this holder on its first access from getInstance, and class
	 * initialization runs once and is thread-safe. A registered PROJECT_REQUEST_ASSOCIATION_UTIL
	 * instance takes precedence over a plain new one.
	 */
	private static class ObjectHolder {
		static public ProjectRequestAssociationUtil instance;
		static {try {
				 ServiceDeskUtil.getInstance();
				instance = (ProjectRequestAssociationUtil)ServiceDeskUtil.getUtilClassInstance("PROJECT_REQUEST_ASSOCIATION_UTIL", null);
				if(instance== null) {
					instance  = new ProjectRequestAssociationUtil();
				}
			
				sdeskUtil = ServiceDeskUtil.getInstance();
				messageUtil = MessageUtil.getInstance();
				projectUtil = ProjectUtil.getInstance();
				projectpermUtil = PermissionUtil.getInstance();
			} catch (Exception exception) {
				logger.log(Level.SEVERE,"Unable to instantiate class for ProjectRequestAssociationUtil:", exception);
			}
		}
	}

	/**
	 * Returns null if the holder's initializer failed before instance was set.
	 */
	public static synchronized ProjectRequestAssociationUtil getInstance() throws Exception {
		return ObjectHolder.instance;
	}

	/**
	 * tableAlias picks the columns: "wo" or "WorkOrder" for live requests, and "Arc_WorkOrder" for
	 * archived ones. Example for a department-role requester on "wo": wo.DEPTID = dept OR
	 * wo.REQUESTERID = user OR wo.OBOID = user OR wos.EDITORID = user.
	 */
	public Criteria getUserRestrictionCriteria(Long userID, String tableAlias,String viewName) throws Exception{
		String userType = sdeskUtil.getUserType();
		Criteria critUser = null;
		// Any user type other than Requester falls through and gets null.
		if(userType !=null && userType.equals("Requester")) {
			if(HdSelectQueryUtil.getInstance().isScopingCanBeSkipped(viewName, userType)) {
				return null;
			}
			Criteria crtUsrMgr = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
			// On a cache miss, the whole UserManager table is loaded and cached under a key tied
			// to the UserManager and AaaUser tables, so later calls reuse it.
			DataObject usrmgrDo = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
			if (usrmgrDo == null) {
				usrmgrDo = DataAccessUtil.getInstance().get("UserManager",null);
				ArrayList tablesList = new ArrayList();
				tablesList.add("UserManager");
				tablesList.add("AaaUser");
				CacheUtil.addToCache("USER_MANAGER", usrmgrDo, tablesList);
			}
			if(usrmgrDo.isEmpty()==false) {
				// No UserManager row means the requester is not a manager, so only the own-request
				// clauses below apply.
				Row rowDept = usrmgrDo.getRow("UserManager",crtUsrMgr);
				if(rowDept!=null)
				{
					Integer mRole = (Integer)rowDept.get("MANAGERROLE");
					if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
						Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userID);
						// Live tables store IDs, while archived rows store names. For the archive,
						// the ID is therefore turned into a name by a lookup first. If the archive
						// alias is used with a null department, no role clause is added.
						if (tableAlias.equals("wo") || tableAlias.equals("WorkOrder")) {
							critUser = new Criteria(Column.getColumn(tableAlias, "DEPTID"), userDeptID, QueryConstants.EQUAL);
						} else if (tableAlias.equals("Arc_WorkOrder") && userDeptID != null) {
							Criteria critDept = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, QueryConstants.EQUAL);
							String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", critDept, "DEPTNAME");
							if(deptName != null) {
								critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
							} else {
								// When the department has no name record, this matches archived
								// rows whose DEPTNAME is null.
								critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), null, QueryConstants.EQUAL);
							}
						}
					}
					else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
						Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userID);	
						if (tableAlias.equals("wo") || tableAlias.equals("WorkOrder")) {
							// -1 marks a requester without a site
							if(userSiteID.longValue() != -1L){
								critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), userSiteID, QueryConstants.EQUAL);
							} else {
								// A requester without a site sees requests whose SITEID is null.
								critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.EQUAL);
							}
						}
						else if(tableAlias.equals("Arc_WorkOrder")){
							Criteria critSiteID = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, QueryConstants.EQUAL);	
							String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", critSiteID, "NAME");
							if(siteName != null) {
								critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteName, QueryConstants.EQUAL, false);
							} else {
								// When the site ID has no organization name, this matches archived
								// rows with a null SITENAME.
								critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
							}
						}
					}
					else if(ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)){
						String tableName = null;
						if (tableAlias.equals("wo") || tableAlias.equals("WorkOrder")) {
							tableName = "WorkOrderAccountMapping";
						}
						else if(tableAlias.equals("Arc_WorkOrder")){
							tableName = "Arc_WorkOrderAccountMapping";
						}
						Long userAccountID = MSPFactory.getAccountUtil().getRequesterAccount(userID);	
						critUser = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);	 	
					}
					else if(ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)){
						// A sub-account takes precedence over an account. For example, account 5
						// with no sub-account yields ACCOUNTID = 5 AND SUBACCOUNTID IS NULL, which
						// limits the match to requests at account level. If both are null, no role
						// clause is added.
						Criteria requesterIdCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userID, QueryConstants.EQUAL);
						Row requestAccountMappingRow = DBUtilities.getInstance().getTheFirstRow("RequesterAccountMapping", requesterIdCrit);
						Long userSubAccountID = (Long) requestAccountMappingRow.get("SUBACCOUNTID");
						String tableName = null;
						if (tableAlias.equals("wo") || tableAlias.equals("WorkOrder")) {
							tableName = "WorkOrderAccountMapping";
						}
						else if(tableAlias.equals("Arc_WorkOrder")){
							tableName = "Arc_WorkOrderAccountMapping";
						}
						if(userSubAccountID != null){
							critUser = new Criteria(Column.getColumn(tableName, "SUBACCOUNTID"), userSubAccountID, QueryConstants.EQUAL);	 	
						}
						else{
							Long userAccountID = (Long) requestAccountMappingRow.get("ACCOUNTID");
							if(userAccountID != null){
								critUser = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);	 	
								critUser = critUser.and(new Criteria(Column.getColumn(tableName, "SUBACCOUNTID"), null, QueryConstants.EQUAL));
							}
						}
					}
					else if (UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole)) {
						critUser = null;
						return critUser;
					}
				}
			}					
			// The role clause is ORed with the own-request clauses, so a role widens what the
			// requester sees and never narrows it.
			Criteria critRequester = new Criteria(Column.getColumn(tableAlias,"REQUESTERID"), userID,
					QueryConstants.EQUAL);
			if (critUser != null) {
				critUser = critUser.or(critRequester);
			} else {
				critUser = critRequester;
			}
			Criteria critOBOUser = new Criteria(Column.getColumn(tableAlias,"OBOID"), userID,
					QueryConstants.EQUAL);
			if (critOBOUser != null) {
				critUser = critUser.or(critOBOUser);
			}

			// The editor column is on the states table, so only the local alias is remapped: "wo"
			// becomes "wos" and "WorkOrder" becomes "WorkOrderStates". "Arc_WorkOrder" stays the
			// same.
			if(tableAlias.equals("wo")){
				tableAlias = "wos";
			}
			else if(tableAlias.equals("WorkOrder")){
				tableAlias = "WorkOrderStates";
			}
			Criteria critEditorUser = new Criteria(Column.getColumn(tableAlias,"EDITORID"), userID,
					QueryConstants.EQUAL);
			if (critEditorUser != null) {
				if (critUser != null) {
					critUser = critUser.or(critEditorUser);
				} else {
					critUser = critEditorUser;
				}
			}
		}
		return critUser;
	}
	/**
	 * Builds an archived-request clause of SITENAME IN the values of the technician's site map,
	 * and returns null for other user types or an empty map. If one value is "Not associated to
	 * any site", SITENAME IS NULL is ORed in. For example, {A, "Not associated to any site"} gives
	 * SITENAME IS NULL OR SITENAME IN (A, "Not associated to any site").
	 */
	private Criteria getArcSiteCriteria(Long userId, String userType) throws Exception {
		Criteria userSiteCriteria = null;
		if(userType.equals("Technician"))
		{
			Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
			Criteria sCriteria = null;
			if(userSitesMap != null && userSitesMap.size() > 0)
			{
				Object[] siteNames = userSitesMap.values().toArray();
				if(siteNames != null && siteNames.length > 0)
				{
					for(int i = 0; i < siteNames.length; i++)
					{
						String siteName = siteNames[i].toString();
						if("Not associated to any site".equals(siteName))
						{
							userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"),null, QueryConstants.EQUAL);
							break;
						}
					}
					if(userSiteCriteria == null)
					{
						userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"),siteNames, QueryConstants.IN);
					}
					else
					{
						userSiteCriteria = userSiteCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"),siteNames, QueryConstants.IN));
					}
				}
				else
				{
					logger.log(Level.FINE, " siteNames is NULL/Empty @ getAssociatedSiteCriteriaForArcWO >> {0}",siteNames);
				}
			}
			return userSiteCriteria;
		}
		return userSiteCriteria;
	}
	/**
	 * Roles come from the logged-in credential, not from technicianId. Scoping applies only when
	 * SDAdmin is absent and Restrict site access is present. In that case the first match among
	 * ViewScopedReq, ViewQueueReq and ViewAssociatedSiteData decides the result. If none of them
	 * matches, null is returned, just as for admins and non-technicians.
	 */
	public  Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception{		
		Criteria technicianScopeCriteria = null;
		Credential cred = AuthUtil.getUserCredential();
		List roles = cred.getRoles();	
		Criteria finalCrit = null;
		if(sdeskUtil.getUserType().equals("Technician")) {
			Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, QueryConstants.EQUAL);
			Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, QueryConstants.EQUAL);
			// The base scope is every archived request the technician owns or raised, and each
			// role branch below can only OR more rows onto it.
			technicianScopeCriteria = ownerCrit.or(requesterCrit);
			
			if (!roles.contains("SDAdmin") && roles.contains("Restrict site access"))//If not admin and if user assigned with restrict site access permission
			{
				if ( roles.contains("ViewScopedReq")) {
					finalCrit = technicianScopeCriteria;
				}
				else if(roles.contains("ViewQueueReq")){
					Criteria queueCriteria = null;
					DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO(technicianId);
					Map techSiteMap = HdServiceDeskUtil.getInstance().getTechnicianSites(technicianId);
					int siteCnt = techSiteMap.size();
					ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
					// The localized default-site label is looked up. If it is among the
					// technician's sites, a null value is added under key 1, so the IN list below
					// carries a null entry next to the named sites.
					String siteStr = bundle.getString("sdp.admin.org.technician.organizationdefault");
					Object[] siteNames = new String[siteCnt+1];
					if(techSiteMap.containsValue(siteStr)){
						techSiteMap.put(Long.valueOf(1), null);
					}
					siteNames = techSiteMap.values().toArray();
					ArrayList techQueue = new ArrayList();
					// Queue names are kept in the order read, and any duplicates are dropped so
					// that each queue adds only one clause.
					if(!techQueueDataObject.isEmpty()){ 	
						Iterator queNameItr = techQueueDataObject.get("QueueDefinition", "QUEUENAME");
						while(queNameItr.hasNext())	{
							String queueName = (String)queNameItr.next();
							if(!techQueue.contains(queueName)){
								techQueue.add(queueName);
							}
						}
					}
					// Each queue contributes (QUEUENAME = q AND SITENAME IN sites), and these
					// clauses are ORed together. For example, queues Q1 and Q2 with sites {S} give
					// (Q1 AND S) OR (Q2 AND S). With no queues, only owner or requester applies.
					if(techQueue.size()>0){
						for(Iterator queueIter=techQueue.iterator();queueIter.hasNext();) {
							String queueName = (String) queueIter.next();
							if(queueCriteria == null) {
								queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
								queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"),siteNames, QueryConstants.IN));										
							}
							else{
								Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);										
								c = c.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"),siteNames, QueryConstants.IN));								
								queueCriteria = queueCriteria.or(c);
							}
						}
					}
					if(queueCriteria != null){
						technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
					}
					finalCrit = technicianScopeCriteria;
				}
				else if(roles.contains("ViewAssociatedSiteData")){
					// The site clause is null when the technician has no sites, and then only the
					// owner-or-requester scope remains.
					Criteria siteCriteria = getArcSiteCriteria(technicianId, "Technician");		
					if(siteCriteria != null){
						technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
					}
					finalCrit = technicianScopeCriteria;
				}
			} else {
				finalCrit = null;
			}
		}
		return finalCrit;
	}
	/**
	 * Hands back the same SelectQuery object without adding any criteria or columns.
	 */
	public SelectQuery getModifiedQuery(SelectQuery qry) throws Exception{
		return qry;
	}
}
