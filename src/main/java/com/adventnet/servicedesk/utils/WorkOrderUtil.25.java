package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper methods for work orders: restoring from trash, SLA and FCR status,
 * backup technician selection, signoff details and related lookups.
 */
public class WorkOrderUtil {

	private static DBUtilities dbUtils = null;
	private HdServiceDeskUtil sdUtil = null;

	
	private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WorkOrderUtil.class.getName());

	public void restoreWorkorder(Long workID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID.toString(), 2);
			DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
			Row row = datobj.getRow("WorkOrder");
			row.set("ISPARENT", Boolean.TRUE);
			datobj.updateRow(row);
			ResourcesUtil.getInstance().update(datobj);
			LuceneIndexUtil.getInstance().addToIndexRecord(datobj);
			logger.log(Level.FINE, "Restored Request from Trash : {0}", workID);
			//add History info about restoring
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

			// A RESTORE history entry is recorded under the current user.
			Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
			historyDO.addRow(historyRow);
			ResourcesUtil.getInstance().add(historyDO);

			//Revert link info on restore
			getInstance().revertLinkInfo(workID);

			// first get time to compare for SLA from delete history table

			long timeToCompareForSLA = System.currentTimeMillis();
			logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
			Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workID, 0);
			DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
			if (restoreDO != null) {
				Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
				if (resRow != null) {
					timeToCompareForSLA = (Long) resRow.get("DELETEDDATE");
					restoreDO.deleteRow(resRow);
					ResourcesUtil.getInstance().update(restoreDO);
				}
			} else {
				logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER{0}", workID);
			}
			// next final calculating SLA and updating in escalations table

			Long slaId = (Long) datobj.getFirstValue("WorkOrder", "SLAID");
			if (slaId != null) {
				DataObject escalationDO = DataAccessUtil.getInstance().get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), workID, 0));
				// Escalations are rebuilt only when none exist for this request, so a restore
				// never adds a second set.
				if (!escalationDO.containsTable("RequestSLAEscalations")) {
					escalationDO = DataAccessUtil.getInstance().constructDataObject();
					// get due by time from wo row
					Long dueByTime = (Long) datobj.getFirstValue("WorkOrder", "DUEBYTIME");
					Long frDueByTime = (Long) datobj.getFirstValue("WorkOrder", "FR_DUETIME");
					Long siteId = (Long) datobj.getFirstValue("WorkOrder", "SITEID");
					Boolean isServiceRequest = (Boolean) datobj.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
					if (frDueByTime != null && !frDueByTime.equals(0L)) {
						// The first-response escalation is calculated only when a first-response
						// due time is set, and a null or 0 due time counts as not set. Both calls
						// fill the same escalationDO, which is added once below.
						SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, frDueByTime, siteId, "FR_SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
					}
					if (dueByTime != null && !dueByTime.equals(0L)) {
						SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, dueByTime, siteId, "SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
					}
					// after calculating add to db

					DataAccessUtil.getInstance().add(escalationDO);

				}
			}
			// PO
			new POUtil().addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
			// if linked with SR
			Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workID);
			for (Long purchaseRequestId : purchaseRequestIds) {
				WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "RESTORE_FROM_TRASH", "SERVICEREQUESTID", workID);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while restoring{0}", workID);
			e.printStackTrace();
		}

	}

	public HashMap getTrimmedWODetails(Long requestid) throws Exception {
		String wotitleStr = (String) dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestid, 0), "TITLE");

		HashMap hmapWODet = new HashMap();
		hmapWODet.put("woTitle", wotitleStr);

		return hmapWODet;
	}

	public HashSet getActiveSubCategoryForCategory(Long categoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), false, 0));
		// A null or -1 category means subcategories from every category are returned.
		if (categoryId != null && categoryId != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
		}

		// No rows or a query error gives an empty set.
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("SubCategoryDefinition")) {
				Iterator subIterator = dataObject.getRows("SubCategoryDefinition");

				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					Long subID = (Long) subrow.get("SUBCATEGORYID");

					values.add(subID);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return values;
	}

	public HashSet getActiveItemForSubCategory(Long subcategoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, 0));
		// A null or -1 subcategory means items from every subcategory are returned.
		if (subcategoryId != null && subcategoryId != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
		}

		// No rows or a query error gives an empty set.
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("ItemDefinition")) {
				Iterator subIterator = dataObject.getRows("ItemDefinition");

				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					Long subID = (Long) subrow.get("ITEMID");

					values.add(subID);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return values;
	}

	private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception {
		// Technicians always get TRUE or FALSE. Other MSP/SCP users get FALSE, and any other user
		// gets no key at all.
		if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			ArrayList vipUserList = UserAdminUtil.getInstance().getVipUserList();
			if (vipUserList.contains(requesterid)) {
				woHash.put(key, Boolean.TRUE);
			} else {
				woHash.put(key, Boolean.FALSE);
			}
		} else if (ServiceDeskUtil.isMSPOrSCP()) {
			woHash.put(key, false);
		}
	}

	public void resetYetToReplyCount(Long woId) throws Exception {
		UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
		Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
		woUpdQuery.setCriteria(wosCriteria);
		// The count is cleared to null rather than 0. The increment methods treat null as 0, so
		// the next reply starts again at 1.
		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
		ResourcesUtil.getInstance().update(woUpdQuery);
	}

	/**
	 * This only sets the column on the caller's query, and the caller must run it. A null count
	 * counts as 0, so null becomes 1 and 3 becomes 4.
	 */
	public void updateYetToReplyCount(UpdateQuery woUpdQuery, Integer unRepliedCount) throws Exception {
		if (unRepliedCount != null) {
			unRepliedCount = unRepliedCount + 1;
		} else {
			unRepliedCount = 1;
		}
		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
	}

	public void updateYetToReplyCountInDO(DataObject woDO, Boolean incrementCount) throws Exception {
		// incrementCount is unboxed, so it must not be null. False clears the count to null.
		if (incrementCount) {
			Integer unrepliedCount = (Integer) woDO.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
			Integer countToUpdate = unrepliedCount == null ? 1 : (unrepliedCount + 1);
			woDO.set("WorkOrderStates", "UNREPLIEDCOUNT", countToUpdate);
		} else {
			woDO.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
		}
	}

	public Long getWorkorderSiteId(Long woId) throws Exception {
		Long siteId = null;
		// Any failure, including a request that does not exist, is logged, and null is returned.
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);

			siteId = (Long) dob.getRow("WorkOrder").get("SITEID");

		} catch (Exception e) {
			logger.log(Level.INFO, "WorkOrderUtil..getSiteIdForRequest() : Exception while getting sitedid for workorder {0} ", woId);
			e.printStackTrace();
		}
		return siteId;
	}

	public DataObject update(DataObject woDO) throws Exception {
		// The work is done on a clone, so the caller's DataObject keeps its own state.
		DataObject woDO1 = (DataObject) woDO.clone();
		if (woDO1.containsTable("WorkOrderToDescription")) {
			try {
				Row descRow = woDO1.getRow("WorkOrderToDescription");
				String desc = (String) descRow.get("FULLDESCRIPTION");
				Long attachmentid = (Long) descRow.get("ATTACHMENTID");
				int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
				// The description is trimmed only when it is longer than the configured size and
				// an attachment is present. A failure while trimming is logged, and the save still
				// goes ahead.
				if (desc.length() > descsize && attachmentid != null) {
					descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
				}

				woDO1.updateRow(descRow);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trimming the description column of workorder table.", e);
			}
		}
		return ResourcesUtil.getInstance().update(woDO1);
	}

	public Hashtable getSignoffDetails(Hashtable woHash, Long woID, boolean isArchive) throws Exception {
		// Signoff data is fetched only when both conditions hold. Otherwise woHash comes back
		// untouched. The same map is filled in and returned.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()) {
			// Archived requests are read through the archive entity.
			String entitName = isArchive ? "archive_request" : "request";
			JSONObject requestJSON = SDPAPIUtil.invokeGetAPI(entitName, woID, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject(entitName);
			if (requestJSON.has("closure_info")) {
				JSONObject closueInfo = requestJSON.getJSONObject("closure_info");
				// A missing or JSON-null signoff adds nothing. Once a signoff is present, each of
				// its fields must exist, or org.json throws.
				if (closueInfo.has("signoff") && !closueInfo.isNull("signoff")) {
					JSONObject signoff = closueInfo.getJSONObject("signoff");
					woHash.put("SIGNOFF_REQUESTER", signoff.getString("requester_name"));
					woHash.put("SIGNOFF_COMMENTS", signoff.getString("comments"));
					woHash.put("SIGNOFF_SIGNATURE", signoff.getJSONObject("signature").getString("content_url"));
				}
			}
			return woHash;
		} else {
			return woHash;
		}
	}

	public String backupTechValue() throws Exception {
		// This is the default when GlobalConfig has no BackupTech/Behaviour row.
		String str = "DueBy";
		DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BackupTech", 2, false);
		Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Behaviour", 2, false);
		crit1 = crit1.and(crit2);
		Row gRow = dobj.getRow("GlobalConfig", crit1);
		if (gRow != null) {
			str = (String) gRow.get("PARAMVALUE");
		}
		return str;
	}

	public Long getbackupTechId(Long prevOwnID, Long duetime, Long creattime, Long queueID) throws Exception {
		String backupTechBehav = backupTechValue();

		Long newOwnerID = prevOwnID;
		if (backupTechBehav.equals("DueByOrCreatedTime")) {
			if (duetime != null && duetime != -1) {
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
			}
			// When the due-by lookup leaves the owner unchanged, the created time is tried next.
			// For example, with a due time of -1 the first lookup is skipped and only the created
			// time is used.
			if (newOwnerID == prevOwnID) {
				newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
			}
		} else if (backupTechBehav.equals("CreatedTimeOrDueBy")) {
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);

			if (newOwnerID == prevOwnID) {
				if (duetime != null && duetime != -1) {
					newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
				}
			}
		} else if (backupTechBehav.equals("DueBy")) {
			if (duetime != null && duetime != -1) {
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
			}
		} else {
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
		}
		return newOwnerID;
	}

	/**
	 * Method to check whether the Add to Purchase Request Menu should be shown or not.
	 */
	public boolean canViewPRMenu(HttpServletRequest request, Long associatedPRCount, Long[] woID) throws Exception {
		// A user qualifies with ViewPR, the reqHold attribute set, and one of the following:
		// modify rights on requests or PRs, or PRs already associated. The repository check runs
		// last and only after those pass.
		if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPR") && request.getAttribute("reqHold") != null && ((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")) || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR") || associatedPRCount > 0) && new PurchaseRequestRepository().canAssociateSRToPR(woID)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether Sort Order 'Accedning'or 'Descending'.
	 *
	 * @return false if no GlobalConfig row exists or its isAscending value is "false", otherwise true
	 * @throws Exception
	 */
	public boolean historyIsAscending() throws Exception {
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestHistoryOrder", 0);
		Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAscending", 0);
		Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
		if (globalConfigRow != null) {
			String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
			if ((configuredValue != null && configuredValue.equalsIgnoreCase("false"))) {
				return false;
			}
			return true;
		}
		return false;
	}

	public HashMap getTempNameToDBName() throws Exception {
		// A new map is built on each call, so callers may change it freely.
		HashMap tempNameToDBName = new HashMap();
		tempNameToDBName.put("STATUSID", "status");
		tempNameToDBName.put("PRIORITYID", "priority");
		tempNameToDBName.put("CATEGORYID", "category");
		tempNameToDBName.put("SUBCATEGORYID", "subcategory");
		tempNameToDBName.put("SITEID", "site");
		tempNameToDBName.put("QUEUEID", "group");
		tempNameToDBName.put("ITEMID", "item");
		tempNameToDBName.put("OWNERID", "technician");
		tempNameToDBName.put("LEVELID", "level");
		tempNameToDBName.put("MODEID", "mode");
		tempNameToDBName.put("EMAIL_CC", "emailcc");
		tempNameToDBName.put("SERVICEID", "service");
		tempNameToDBName.put("REQUESTTYPEID", "requesttype");
		tempNameToDBName.put("IMPACTID", "impact");
		tempNameToDBName.put("IMPACTDETAILS", "impactdetails");
		tempNameToDBName.put("URGENCYID", "urgency");
		tempNameToDBName.put("EDITORID", "editor");
		return tempNameToDBName;
	}

	public void unmarkFCRStatus(DataObject woDo) throws Exception {
		DataObject personalityDO = (DataObject) woDo.clone();
		WritableDataObject wDObj = (WritableDataObject) personalityDO;
		HashMap<String, String> updateMap = wDObj.getActionsFor("update");
		// Only a DataObject that already has a pending update on WorkOrderStates is considered. A
		// pending status with ISFCR set clears the flag, and the change is saved from a clone.
		if ((updateMap != null) && (updateMap.containsKey("WorkOrderStates"))) {
			Boolean FCR = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
			Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
			// FCR is unboxed here, so a null ISFCR throws.
			if (statusID != null  && sdUtil.getIsPending(statusID) && FCR) {
				ResourcesUtil.getInstance().constructDataObject();
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR", Boolean.valueOf(false));
				personalityDO.updateRow(wosRow);
				ResourcesUtil.getInstance().update(personalityDO);
			}
		}
	}

	public DataObject updateFCRStatus(Boolean fcrStatus, DataObject personalityDO) throws Exception {
		DataObject updatedDO = ResourcesUtil.getInstance().constructDataObject();
		long userID = ServiceDeskUtil.getInstance().getUserId();
		Long requestId = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
		// Without WorkOrderStates, or if the update fails, an empty DataObject is returned and no
		// history is written. History is added only after the update succeeds.
		if (personalityDO.containsTable("WorkOrderStates")) {
			try {
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR", fcrStatus);
				personalityDO.updateRow(wosRow);
				updatedDO = ResourcesUtil.getInstance().update(personalityDO);
				addFCRHistoryInfo(fcrStatus, requestId, userID);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trimming the description column of workorder table.", e);
			}
		}
		return updatedDO;
	}

	public void addFCRHistoryInfo(boolean isFCR, Long woID, Long userID) throws Exception {
		long createdTime = System.currentTimeMillis();
		// The history text uses the acting user's locale.
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row fcrWOHistory = new Row("WorkOrderHistory");
		fcrWOHistory.set("WORKORDERID", woID);
		fcrWOHistory.set("OPERATIONOWNERID", userID);
		fcrWOHistory.set("OPERATION", "FCR");
		if (isFCR) {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrmarked"));
		} else {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrunmarked"));
		}
		fcrWOHistory.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(fcrWOHistory);
		ResourcesUtil.getInstance().add(historyDO);
	}

	public boolean checkFCRStatus(Long woId) throws Exception {
		boolean fcrStatus = false;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();
		Criteria c = sqlImpl.getCriteria();
		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
		// The base request criteria, when present, are ANDed with the work order filter.
		if (c != null) {
			c1 = c1.and(c);

		}
		sqlImpl.setCriteria(c1);

		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISFCR"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
			if (dataObject.containsTable("WorkOrderStates")) {
				Iterator subIterator = dataObject.getRows("WorkOrderStates");
				// Only the first matching row is read. A missing row, a null ISFCR (its unboxing
				// throws inside the try) or any query error all give false.
				if (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					fcrStatus = (Boolean) subrow.get("ISFCR");

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return fcrStatus;
	}

	public Boolean isSurveryEnabled() throws Exception {
		JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
		// Surveys count as enabled exactly when the survey order has at least one entry.
		if (surveyOrder.length() != 0) {
			return true;
		}
		return false;
	}
}
