/*
 * Runs the database reads and writes of change management through one lazily created instance:
 * stage, status, role, template, change type, risk, reason and CAB definitions, plus per-change
 * roles, approvals, downtime and attachments. Most readers cache a ReadOnlyMap or DataObject
 * against its source tables and build it from a query when the cache misses. The "active" variants
 * copy the cached non-deleted map and add back a requested id from the matching "all" map. Writers
 * save through ResourcesUtil, then record history, audit or log entries, and
 * updateStageStatusDetails ends in updateCMDB. Static helper fields are set only by the private
 * constructor, so getInstance must run before they are read.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;

/**
 * Reads and updates the database for the change management module.
 */
public class CMQueryUtil {

	/**
	 * Instance of Logger
	 */
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	/**
	 * Holds the single instance handed out by getInstance; it stays null until the first
	 * getInstance call creates it.
	 */
	private static CMQueryUtil cmQUtil = null;

	/**
	 * To access the ResourcesUtil instance
	 */
	private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	/**
	 * dataAccess and the other static helpers below are assigned only inside the private
	 * constructor, so they stay null until getInstance has created the instance;
	 * getChangeInfoForAttachment, updateCMDB and getTemplateWFModel read them directly.
	 */
	public static DataAccessUtil dataAccess = null;
	public static ChangeTemplateUtil chgTpltUtil = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
	public static final String STRING_ZERO = "0";
	public static NotificationFactory notifFac = null;
	public static NotificationUtil nUtil = null;
	public static NotificationStringParser nParser = null;
	public static HdServiceDeskUtil hdUtil = null;
	private static WorkOrderUtil woUtil = null;
	private static CMApprovalUtil cmApprovalUtil = null;
	private static RelationalAPI relApi = null;
	private static AttachmentUtil attachUtil = null;
	private static ChangeWFConfigUtil cwfUtil = null;
	/**
	 * APPROVEDID and REJECTEDID hold the same strings that getApprovedRejectedId uses as keys of
	 * each per-stage inner map.
	 */
	public static final String APPROVEDID = "approvedId";
	public static final String REJECTEDID = "rejectedId";
	/**
	 * Maps each workflow stage's internal name to a position; getAllStageDefinition walks its keys
	 * in insertion order to order its stage map, and getLatestApprovalDecisionDO depends on that
	 * order.
	 */
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();
	public static HdCMDBUtil hdCmdbUtil = null;

	// order of the workflow stages
	static {
		// The insertion order here, Submission through Close, is the order in which
		// getAllStageDefinition builds its map, so adding or reordering entries changes the stage
		// order callers see; each name must exist as a NAME in Change_StageDefinition.
		STAGEVSORDER.put("Submission", 1L);
		STAGEVSORDER.put("Planning", 2L);
		STAGEVSORDER.put("Approval", 3L);
		STAGEVSORDER.put("Implementation", 4L);
		STAGEVSORDER.put("UAT", 5L);
		STAGEVSORDER.put("Release", 6L);
		STAGEVSORDER.put("Review", 7L);
		STAGEVSORDER.put("Close", 8L);
	}
	
	/**
	 * Fetches every collaborator singleton once; the static fields set here are shared by all code
	 * that reads them, and only this constructor fills them.
	 */
	private CMQueryUtil() throws Exception {
		rUtil = ResourcesUtil.getInstance();
		pcUtil = ProblemAndChangeUtil.getInstance();
		dataAccess = DataAccessUtil.getInstance();
		serviceDeskUtil = ServiceDeskUtil.getInstance();
		notifFac = NotificationFactory.getInstance();
		nUtil = NotificationUtil.getInstance();
		nParser = NotificationStringParser.getInstance();
		hdUtil = HdServiceDeskUtil.getInstance();

		relApi = RelationalAPI.getInstance();
		attachUtil = AttachmentUtil.getInstance();
		woUtil = WorkOrderUtil.getInstance();
		
		chgTpltUtil = ChangeTemplateUtil.getInstance();
                cwfUtil =  ChangeWFConfigUtil.getInstance();
                cmApprovalUtil = CMApprovalUtil.getInstance();
		hdCmdbUtil =HdCMDBUtil.getInstance();
		
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards, so the
	 * constructor's work, including setting the static helpers, runs once.
	 */
	public static CMQueryUtil getInstance() throws Exception {
		logger.entering("CMQueryUtil", "getInstance()");
		if (cmQUtil == null) {
			cmQUtil = new CMQueryUtil();
		}
		logger.exiting("CMQueryUtil", "getInstance()");
		return cmQUtil;
	}

	/**
	 * This function returns the <code>DataObject</code> of the
	 * <code>ChangeDetails</code> row of the given change
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getChangeDetailsTableDO(Long changeId) throws Exception {
		// Reads the ChangeDetails rows for changeId from the database on every call, unlike
		// getChangeDetailsFromThreadLocal, which updateStageStatusDetails uses.
		Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("ChangeDetails", detCri);
	}
	
	/**
	 * @param crit
	 * @return
	 * @throws Exception
	 */
	public DataObject getAllChangeDO(Criteria crit) throws Exception{
		// Selects every ChangeDetails column for the rows crit picks; crit is set exactly as
		// given, so the caller decides which changes come back and how many.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		sq.setCriteria(crit);
		DataObject changeDetails = DataAccessUtil.getInstance().get(sq);
		return changeDetails;
	}

	/**
	 * This function returns the <code>DataObject</code> of all stages in the
	 * db
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getOldStageDO() throws Exception {
		// The DataObject is cached under OLDSTAGENAMES against the StageDefinition table, so
		// repeated calls such as those from getStageName skip the query.
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");
		DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("OLDSTAGENAMES",
				tableNames, true);

		if (dataObject == null) {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "*"));
			// Rows are sorted on STAGEID ascending before the result is cached, so callers
			// iterating the cached rows see stages in id order.
			SortColumn sc = new SortColumn(Column.getColumn("StageDefinition", "STAGEID"), true);
			sql.addSortColumn(sc);

			dataObject = LookUpUtil.getPersistence().get(sql);

			CacheManager.getCacheRepository().addToCache("OLDSTAGENAMES", dataObject, tableNames);
		}
		logger.log(Level.FINE, "getOldStageDO() dataobject :: {0}", dataObject);
		return dataObject;
	}

	/**
	 * This function returns the Name of the stage requested.
	 * 
	 * @param stageId
	 *            stageid of the stage whose name is requested
	 * @return String name of stage
	 * @throws Exception
	 */
	public String getStageName(Long stageId) throws Exception {
		logger.log(Level.FINE, "getStageName() stageid :: {0}", stageId);
		// The id-to-name map is rebuilt from the cached rows on every call; an id with no
		// StageDefinition row yields null.
		DataObject dataObject = this.getOldStageDO();
		Iterator iter = dataObject.getRows("StageDefinition");
		HashMap statusMap = new HashMap();

		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			statusMap.put(row.get("STAGEID"), row.get("NAME"));
		}
		if (statusMap.containsKey(stageId)) {
			logger.log(Level.FINE, "getStageName() stageName ::{0}", statusMap.get(stageId));
			return (String) statusMap.get(stageId);
		}
		return null;
	}

	/**
	 * returns the <code>DataObject</code> of the approvers of the change with
	 * the columns USER_ID and FIRST_NAME, optionally only those of the
	 * Approval stage
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getChangeCABUsersDO(Long changeId, boolean onlyCAB) throws Exception {
		logger.log(Level.FINE, "getChangeCABUsersDO() changeid :: {0}", changeId);
		// Starts from the approvers query supplied by CMApprovalUtil and widens its select list
		// with each approver's USER_ID and FIRST_NAME from AaaUser.
		SelectQueryImpl sql = cmApprovalUtil.getApproversSql();
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                
                // Joins AaaUser on ApprovalDetails.APPROVERID to AaaUser.USER_ID so each approver
                // row carries its user columns.
                Join join2 = new Join("ApprovalDetails", "AaaUser", new String[] { "APPROVERID" }, new String[] { "USER_ID" }, 1);
                
		sql.addJoin(join2);
                
                Criteria crit = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL);
                   
                // When onlyCAB is true, only approval levels whose StageID is the Approval stage
                // id remain; otherwise approvers of every stage of the change are returned.
                if(onlyCAB){
                    crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), ChangeAdminUtil.getInstance().getStageId("Approval"), QueryConstants.EQUAL));
                }

                // The new conditions are ANDed onto the criteria already in the approvers query
                // rather than replacing it, so the base query's own filters keep applying.
                sql.setCriteria(sql.getCriteria().and(crit));
		DataObject cabList = DataAccessUtil.getInstance().get(sql);
		return cabList;
	}

	/**
	 * This function returns the Name of all the statuses of the requested stage
	 * as a LinkedHashmap
	 * 
	 * @param stageId
	 *            stageid of the stage whose statuses are requested
	 * @return LinkedHashmap name of the statuses of the requested stage
	 * @throws Exception
	 */
	public LinkedHashMap getStatusNameForStage(Long stageId) throws Exception {
		try {
			logger.log(Level.FINER, "getStatusNameForStage() stageid ::{0}", stageId);
			LinkedHashMap map = new LinkedHashMap();
			List tableNames = new ArrayList();

			tableNames.add("Change_StatusDefinition");
			// Cached per stage, under STATUSLISTFORSTAGE with stageId as the sub-key, registered
			// against Change_StatusDefinition.
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("STATUSLISTFORSTAGE", stageId, tableNames, true);
			if (data == null) {
				// getStatusSQL sorts on STATUSDISPLAYNAME and the LinkedHashMap keeps that order,
				// so statuses come back in display-name order while the values are the internal
				// STATUSNAME.
				SelectQueryImpl sql = this.getStatusSQL();

				sql.setCriteria(
						new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL));
				DataObject dobj = DataAccessUtil.getInstance().get(sql);
				Iterator itr = dobj.getRows("Change_StatusDefinition");

				while (itr.hasNext()) {
					Row stRow = (Row) itr.next();
					map.put(stRow.get("WFSTATUSID"), stRow.get("STATUSNAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("STATUSLISTFORSTAGE", stageId, data, tableNames);
			} else {
				// On a cache hit a new LinkedHashMap copy is returned, so callers can change the
				// result without touching the cached ReadOnlyMap.
				map = new LinkedHashMap(data);
			}
			logger.log(Level.FINE, "getStatusNameForStage() map :: {0}", map);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This function updates the <code>Stage</code> and <code>Status</code> of
	 * the change whose changeid is given.
	 * 
	 * @param changeID
	 *            changeid of the change to be updated
	 * @param statusID
	 *            statusid of the status to updated
	 * @param stageID
	 *            stageid of the stage to be updated
	 * @throws Exception
	 */
	public void updateStageStatusDetails(String changeID, String key, String statusID, String stageID, Long userID)
			throws Exception {
		logger.log(Level.FINE, "Updating stage status details: ChangeID: {0}, StatusID: {1}, StageID: {2}, UserID: {3}",
				new Object[] { changeID, statusID, stageID, userID });

		// The ids arrive as strings and are parsed here, so a non-numeric changeID, statusID or
		// stageID throws NumberFormatException before anything is written; the Close stage's
		// Completed and Canceled status ids decide the later steps.
		Long changeIDL = new Long(changeID), statusIDL = new Long(statusID), stageIDL = new Long(stageID),
				compStId = ChangeAdminUtil.getInstance()
						.getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed"),
				cnclStId = ChangeAdminUtil.getInstance()
						.getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
		// Works on the change's DataObject held in the thread local, which is replaced with the
		// saved result further down so that later reads in the same thread see the new stage and
		// status.
		DataObject dobj = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL);

		boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
		DataObject oldChangeDO = null;
		JSONObject extraDetails = null;
		// With change action triggers enabled, the old DataObject is cloned and the change JSON
		// fetched before any column is set, so the executor later receives the state from before
		// this update next to the saved one.
		if (isTriggerEnabled) {
			oldChangeDO = (DataObject) dobj.clone();
			extraDetails = new JSONObject();
			JSONObject userDetailsJSON = new JSONObject();
			userDetailsJSON.put("userID", userID);
			userDetailsJSON.put("key", key);
			extraDetails.put("user_info", userDetailsJSON);

			// skipAuth and removeInternalFields are passed to ChangeODAPIUtil.getChange by
			// position; the named locals only label those two true arguments.
			boolean skipAuth = true, removeInternalFields = true;
			extraDetails.put("change_info",
					ChangeODAPIUtil.getInstance().getChange(new Long(changeID), skipAuth, removeInternalFields));
		}

		Row detRow = dobj.getRow("ChangeDetails");
		// The previous status, stage and completed time are kept before the row is modified; they
		// feed the history rows and the CMDB update at the end.
		Object prevStValue = detRow.get("WFSTATUSID");
		Object prevSgValue = detRow.get("WFSTAGEID");
		Object prevCompTime = detRow.get("COMPLETEDTIME"), curCompTime = null;
		boolean isCompTimeUpdated = false;

		detRow.set("WFSTATUSID", statusIDL);
		detRow.set("WFSTAGEID", stageIDL);

		// updateApprovalDetails is called with the row already holding the new stage and status,
		// before the DataObject is saved.
		ChangeManagementUtil.getInstance().updateApprovalDetails(dobj, detRow, false);

		// Moving into Completed or Canceled stamps COMPLETEDTIME with the current time, and
		// leaving either of them for any other status resets it to 0; any other transition leaves
		// it alone and isCompTimeUpdated stays false.
		if (statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {// status is complete or cancelled
			curCompTime = System.currentTimeMillis();
			detRow.set("COMPLETEDTIME", curCompTime);
			isCompTimeUpdated = true;
		} else if (prevStValue.equals(compStId) || prevStValue.equals(cnclStId)) {// current status is not complete or
																					// cancelled but previous status was
																					// complete or cancelled
			curCompTime = 0L;
			// Example: with previous status Completed and a new open Planning status, curCompTime
			// is 0, so below a COMPLETEDTIME history diff from the old timestamp to 0 is written.
			detRow.set("COMPLETEDTIME", curCompTime);
			isCompTimeUpdated = true;
		}

		// The modified row is registered in the DataObject and saved through ResourcesUtil;
		// updatedDO is what the action executor and the thread local receive.
		dobj.updateRow(detRow);
		logger.log(Level.FINE, "updateStagestatusdetails() changedo :: {0}", dobj);
		DataObject updatedDO = this.rUtil.update(dobj);

		if (isTriggerEnabled) {
			// Auto actions run as an "Edit" on the change, with the saved DataObject, the clone
			// taken before the update, and the user and change details gathered earlier.
			ActionExecutionUtil.getInstance().invokeAutoActionExecutor(updatedDO, oldChangeDO, new Long(changeID),
					"Edit", "change", extraDetails);
		}

		ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
		
		//history
		if (prevSgValue != null && !prevSgValue.toString().equals(stageID)) {
			// A stage history entry is written only when the stage actually changed, comparing the
			// previous value's string form with stageID; each entry is one history row plus one
			// diff row that shares its HISTORYID.
			DataObject sgHistoryDO = this.rUtil.constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL, userID, "UPDATE",
					"Change");
			Object hisId = historyRow.get("HISTORYID");
			sgHistoryDO.addRow(historyRow);

			if (prevSgValue != null || stageID != null) {

				if (prevSgValue == null && stageID != null) {
					sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTAGEID", "", stageID, "Change"));
				}

				else if (prevSgValue != null && stageID == null) {
					sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTAGEID", prevSgValue.toString(), "", "Change"));
				}

				else {
					// Example: previous stage 2 and stageID "3" give a WFSTAGEID diff with old
					// value "2" and new value "3".
					sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTAGEID", prevSgValue.toString(), stageID, "Change"));
				}
			}
			logger.log(Level.FINE, "updateStagestatusdetails() stagedo ::{0}", sgHistoryDO);
			this.rUtil.add(sgHistoryDO);
		}
		// The status gets its own history row and diff, separate from the stage entry, so a call
		// that changes both writes two history rows.
		if (prevStValue != null && !prevStValue.toString().equals(statusID)) {
			DataObject stHistoryDO = this.rUtil.constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL, userID, "UPDATE",
					"Change");
			Object hisId = historyRow.get("HISTORYID");
			stHistoryDO.addRow(historyRow);

			if (prevStValue != null || statusID != null) {

				if (prevStValue == null && statusID != null) {
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTATUSID", "", statusID, "Change"));
				}

				else if (prevStValue != null && statusID == null) {
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTATUSID", prevStValue.toString(), "", "Change"));
				}

				else {
					// Example: previous status 5 and statusID "9" give a WFSTATUSID diff from "5"
					// to "9"; passing the current status again writes nothing.
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTATUSID", prevStValue.toString(), statusID, "Change"));
				}
			}
			logger.log(Level.FINE, "updateStagestatusdetails() statusdo ::{0}", stHistoryDO);
			this.rUtil.add(stHistoryDO);
		}

		// Completed-time history is written only when this call set COMPLETEDTIME to a value
		// different from the previous one; for example, reopening a change whose COMPLETEDTIME was
		// already 0 records nothing.
		if (isCompTimeUpdated && !curCompTime.equals(prevCompTime)) {
			DataObject stHistoryDO = this.rUtil.constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL, userID, "UPDATE",
					"Change");
			Object hisId = historyRow.get("HISTORYID");
			stHistoryDO.addRow(historyRow);

			// A previously empty COMPLETEDTIME is recorded with "" as the old value.
			if (prevCompTime == null && curCompTime != null) {
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
						"COMPLETEDTIME", "", curCompTime.toString(), "Change"));
			} else {
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
						"COMPLETEDTIME", prevCompTime.toString(), curCompTime.toString(), "Change"));
			}

			logger.log(Level.FINE, "updateStagestatusdetails() completedtimedo :: {0}", stHistoryDO);
			this.rUtil.add(stHistoryDO);
		}
		
		// Closing a change gathers its services and assets and passes them all as unchanged, so
		// updateCMDB applies its counts to every linked item.
		if (statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {// status is complete or cancelled
			Boolean isEmergencyChange = (Boolean) detRow.get("ISEMERGENCY");
			ArrayList serList = new ArrayList();
			ArrayList assList = new ArrayList();
			
			// getServicesAssetsList fills serList and assList in place from ChangeToService and
			// ChangeToAsset.
			getServicesAssetsList(changeIDL, serList, assList);
			
			HashMap serviceDiffMap = new HashMap(),
					assetDiffMap = new HashMap();

			serviceDiffMap.put("Nochange", serList);
			assetDiffMap.put("Nochange", assList);
			
			// The previous status is passed as the current one. For example, moving from an open
			// status to Completed decrements each linked service and asset under the Change or
			// EmergencyChange module, while moving from Canceled to Completed changes no count.
			updateCMDB((Long) prevStValue, statusIDL, serviceDiffMap, assetDiffMap, isEmergencyChange);
		}

	}

	/**
	 * This function adds a status comment for the given stage and status of
	 * the change whose changeid is given.
	 * 
	 * @param changeID
	 *            changeid of the change
	 * @param statusID
	 *            statusid of the status
	 * @param userID
	 *            userid of the user who commented
	 * @param stageID
	 *            stageid of the stage
	 * @param comments
	 *            comments to be stored
	 * @throws Exception
	 */
	public void updateStatusComments(String changeID, String stageID, String statusID, String userID, String comments)
			throws Exception {
		// Adds one ChangeStatusComments row stamped with the current time; nothing is updated or
		// replaced, so each call appends a new comment.
		try {
			logger.log(Level.FINE, "Updating status comments: ChangeID: {0}, StageID: {1}, UserID: {2}",
					new Object[] { changeID, stageID, userID });
			// All four ids are parsed from strings; a parse failure lands in the catch below.
			Long changeIDL = new Long(changeID), statusIDL = new Long(statusID), stageIDL = new Long(stageID),
					userIDL = new Long(userID);

			DataObject commentsDO = rUtil.constructDataObject();
			Row commentsRow = new Row("ChangeStatusComments");

			commentsRow.set("CHANGEID", changeIDL);
			commentsRow.set("WFSTAGEID", stageIDL);
			commentsRow.set("WFSTATUSID", statusIDL);
			commentsRow.set("COMMENTS", comments);
			commentsRow.set("COMMENTEDON", System.currentTimeMillis());
			commentsRow.set("COMMENTEDBY", userIDL);

			commentsDO.addRow(commentsRow);

			this.rUtil.add(commentsDO);

		} catch (Exception e) {
			// Any failure, including a bad id or a failed insert, is only printed here and not
			// rethrown, so callers cannot tell whether the comment was stored.
			e.printStackTrace();
		}
	}
	
	/**
	 * This function adds the new <code>CAB</code>.
	 * 
	 * @param keyVals
	 * @return
	 * @throws Exception
	 */

	public DataObject addCABInfo(HashMap keyVals) throws Exception {
		// Builds the CABDefinition row and one CABMembers row per user id in CABUSERS, saves them
		// in one add call, then writes the admin audit and the system log entry.
		long start = System.currentTimeMillis();
		StringBuffer cabBuf = new StringBuffer();
		DataObject cabDO = this.rUtil.constructDataObject();

		String name = (String) keyVals.get("NAME");
		String desc = (String) keyVals.get("DESCRIPTION");
		String[] users = (String[]) keyVals.get("CABUSERS");

		Row cabRow = new Row("CABDefinition");
		cabRow.set("NAME", name);
		cabRow.set("DESCRIPTION", desc);

		cabBuf.append("Adding CAB \n");
		cabBuf.append("Name: " + name);
		cabBuf.append(", Description: " + desc);

		cabDO.addRow(cabRow);
		Row memberRow;
		cabBuf.append(", CAB Members ID: ");
		// Each member row copies CABID from the definition row held in the same DataObject, and
		// each user id is parsed as a Long, so a non-numeric id throws before anything is saved.
		for (int i = 0; i < users.length; i++) {
			memberRow = new Row("CABMembers");
			memberRow.set("CABID", cabRow.get("CABID"));
			memberRow.set("USERID", new Long(users[i]));
			// Example: CABUSERS {"5","7"} appends "5, 7" after "CAB Members ID: " in the log text.
			if (i == 0) {
				cabBuf.append(users[i]);
			} else {
				cabBuf.append(", " + users[i]);
			}

			cabDO.addRow(memberRow);
		}
		cabDO = this.rUtil.add(cabDO);

		//adding for cab audit history
		Long cabId = cabDO.getRow("CABDefinition").getLong("CABID");
		// The CAB id is read from the DataObject returned by add, and the audit records an "add"
		// with no previous state.
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(cabDO, null,
				AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "cab", cabId, null));

		// The system log text built in cabBuf reads like "Adding CAB \nName: Ops, Description:
		// Weekly, CAB Members ID: 5, 7".
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 1);
		long end = System.currentTimeMillis();
		logger.log(Level.FINE, "addcabinfo() dataobject ::{0}", cabDO);
		logger.log(Level.FINER, "Time Taken : addCAB : $0 ms", new Object[] { end - start });
		return cabDO;
	}

     

    
    /**
     * Replaces the CAB's whole member list: members are deleted first, then the definition is
     * reloaded, renamed and saved together with the new member rows.
     */
    public DataObject updateCABInfo(HashMap keyVals) throws Exception {
    	long start = System.currentTimeMillis();
        DataObject cabDO;
        String name = (String) keyVals.get("NAME");
    	String desc = (String) keyVals.get("DESCRIPTION");
    	String[] users = (String[]) keyVals.get("CABUSERS");
		Long cabId = new Long((String) keyVals.get("CABID"));
        StringBuffer cabBuf = new StringBuffer();
    	try {
    		// All existing CABMembers rows selected by cabId are deleted before the rest of the
    		// update, so a member left out of CABUSERS is removed and a member listed again is
    		// inserted anew.
    		Criteria crit = new Criteria(Column.getColumn("CABMembers", "CABID"), cabId, 0);
			rUtil.delete(crit);

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
			sql.addSelectColumn(Column.getColumn("CABDefinition", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("CABDefinition", "CABID"), cabId, 0));
			cabDO = DataAccessUtil.getInstance().get(sql);
            // The clone taken before any change is the "old" side of the edit audit; it holds only
            // the CABDefinition row.
            DataObject oldDO = (DataObject) cabDO.clone();
			Row cabRow = cabDO.getRow("CABDefinition");
			cabRow.set("NAME", name);
			cabRow.set("DESCRIPTION", desc);
            cabBuf.append("Updating CAB \n");
            cabBuf.append("Name: "+name);
            cabBuf.append(", Description: "+desc);
			cabDO.updateRow(cabRow);
            cabBuf.append(", CAB Members ID: ");
			// Same member handling as in addCABInfo: one CABMembers row per user id, with CABID
			// taken from the loaded definition row.
			for (int i = 0; i < users.length; i++) {
				Row memberRow = new Row("CABMembers");
				memberRow.set("CABID", cabRow.get("CABID"));
				memberRow.set("USERID", new Long(users[i]));
                if (i == 0) {
                    cabBuf.append(users[i]);
                } else {
                    cabBuf.append(", " + users[i]);
                }
				cabDO.addRow(memberRow);
			}
			// A single update saves the renamed definition together with the new member rows.
			cabDO = rUtil.update(cabDO);

            HashMap hashMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "cab", cabId, null);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(cabDO, oldDO, hashMap);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 2);

    	} catch(Exception e) {
    		 throw e;
    	}
        long end = System.currentTimeMillis();
		logger.log(Level.FINE, "updatecabinfo() do :: {0}" ,cabDO);
		logger.log(Level.FINER, "Time Taken : updateCAB : $0 ms",(end-start));
    	return cabDO;
    }

    
    /**
     * Base query for ReasonForChangeDetails with every column and no filter; callers add their own
     * criteria.
     */
    public SelectQueryImpl getReasonForChangeSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ReasonForChangeDetails", "*"));
        return sql;
    }

    
    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        try {
        	List tableNames = new ArrayList();
			tableNames.add("ReasonForChangeDetails");
			// Cached once under ALL_REASONFORCHANGE_DETAILS against the table, deleted reasons
			// included.
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS", tableNames, true); 
            if(data == null) {
				HashMap hp = new HashMap();
                SelectQueryImpl sql = getReasonForChangeSQL();
	            DataObject dobj = DataAccessUtil.getInstance().get(sql);
	            // The map is a HashMap, so the id-to-name entries carry no particular order.
	            for(Iterator iter = dobj.getRows("ReasonForChangeDetails"); iter.hasNext();){
	                Row row = (Row)iter.next();
	                hp.put((Long)row.get("ID"), (String)row.get("NAME"));
	            }
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS", data, tableNames);
			}
			logger.log(Level.FINE, "data in getall reasonfor changedetails: {0}", data);
			return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    

    /**
     * Returns the non-deleted reasons, plus reasonID when it is not among them, so a change still
     * using a deleted reason can show that reason's name.
     */
    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception {
        try {
            logger.log(Level.FINE, "getactivereasonforchangedetails() reasonid :: {0}", reasonID);
            HashMap hp = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("ReasonForChangeDetails");
			// The active list is cached separately from the full list, under
			// ACTIVE_REASONFORCHANGE_DETAILS.
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS", tableNames, true);
            if (data == null) {
				SelectQueryImpl sql = getReasonForChangeSQL();
	            Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails", "ISDELETED"), Boolean.FALSE, 0);
	            sql.setCriteria(crit);
	            DataObject dObj = DataAccessUtil.getInstance().get(sql);
	            for(Iterator iter = dObj.getRows("ReasonForChangeDetails"); iter.hasNext();){
	                Row row = (Row)iter.next();
	                hp.put((Long)row.get("ID"), (String)row.get("NAME"));
	            }
	            data = new ReadOnlyMap(hp);
	            CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
			}
			// Works on a copy so the cached ReadOnlyMap is never modified; when no id needs
			// adding, the cached map itself is returned.
			hp = new HashMap(data);
			// Example: active {1:"Upgrade", 2:"Fix"} with a deleted reasonID 4 returns three
			// entries, 4 taking its name from the full map; an id missing from the full map as
			// well is added with a null name.
			if(reasonID !=null && hp.get(reasonID) ==null){
				ReadOnlyMap fullMap = getAllReasonForChangeDetails();
				hp.put(reasonID,fullMap.get(reasonID));
				data = new ReadOnlyMap(hp);
			}
			logger.log(Level.FINER, "data in get active reason for changedetails: {0}", data);
			return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sorted on STAGEINDEX ascending; getAllStageIDWithName keeps this order, while
     * getActiveStageDefinition reorders by id.
     */
    public SelectQueryImpl getStageSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition", "STAGEINDEX"),true));
        return sql;
    }

    
    /**
     * Builds WFSTAGEID to DISPLAYNAME in STAGEVSORDER order and caches it under
     * ALLSTAGEID_DISPNAME_MAP against Change_StageDefinition.
     */
    public  ReadOnlyMap getAllStageDefinition() throws Exception {
    	try{
    		ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap stageMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP", tableNames, true);
			if(stageMap== null){
				LinkedHashMap map = new LinkedHashMap();
				SelectQueryImpl sql = getStageSQL();
		        DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				// Stages are looked up by the eight internal names in STAGEVSORDER instead of
				// iterating the rows, so the map order follows that list and rows with any other
				// name are left out.
				Iterator stageIterator = STAGEVSORDER.keySet().iterator();
				while (stageIterator.hasNext()) {
					// Each lookup matches NAME against the current STAGEVSORDER key within the
					// rows already fetched; every one of those names is expected to have a row.
					Criteria crit = new Criteria(new Column("Change_StageDefinition", "NAME"), stageIterator.next(), 2);
					Row stageRow = stageDO.getRow("Change_StageDefinition", crit);
					map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));
				}
				stageMap = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP", stageMap, tableNames);
			}
			logger.log(Level.FINE, "map in getstagedetails: {0}", stageMap);
			return stageMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
        }
	}

    
    /**
     * Same active-plus-given pattern as getActiveReasonForChangeDetails, over the non-deleted
     * stages cached under ACTIVESTAGEID_DISPNAME_MAP.
     */
    public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception {
        try{
            // A TreeMap orders entries by WFSTAGEID, not by STAGEINDEX or STAGEVSORDER, so this
            // map's order can differ from getAllStageDefinition's.
            TreeMap map = new TreeMap();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTAGEID_DISPNAME_MAP", tableNames, true);
			if(data==null){
				SelectQueryImpl sql = getStageSQL();
				Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, 0);
				sql.setCriteria(cri);
				DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				Iterator stageItr = stageDO.getRows("Change_StageDefinition");
				while(stageItr.hasNext()){
					Row stageRow = (Row) stageItr.next();
				    map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));
				}
				data = new ReadOnlyMap(map);
	            CacheUtil.addToCache("ACTIVESTAGEID_DISPNAME_MAP", data, tableNames);
			}
			// The cached map is copied into a new TreeMap, and stageID is added from
			// getAllStageDefinition when it is not active.
			map= new TreeMap(data);
			if(stageID!=null && map.get(stageID)==null){
				ReadOnlyMap fullMap = getAllStageDefinition();
				map.put(stageID, fullMap.get(stageID));
				data = new ReadOnlyMap(map);
			}
			logger.log(Level.FINE, "active stage map::", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }

    /**
     * Caches the whole Category_ChangeManager table as one DataObject under
     * CATEGORY_CHANGEMANAGER_TABLE; callers filter its rows themselves.
     */
    public DataObject getCategoryVsChangeManager() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("Category_ChangeManager");
		DataObject dObj = null;
		dObj = (DataObject) CacheUtil.getFromCache("CATEGORY_CHANGEMANAGER_TABLE", tableNames, true);
		if (dObj == null) {
			SelectQuery catSQL = (SelectQuery) new SelectQueryImpl(new Table("Category_ChangeManager"));
			catSQL.addSelectColumn(Column.getColumn("Category_ChangeManager", "*"));
			dObj = DataAccessUtil.getInstance().get(catSQL);
			CacheUtil.addToCache("CATEGORY_CHANGEMANAGER_TABLE", dObj, tableNames);
		}
		logger.log(Level.FINE, "getcategoryvschangemanager() do:: {0}", dObj);
		return dObj;
	}

    
    /**
     * Maps each non-deleted template id to its WFID, ordered by template id, and caches the map
     * under MAPPED_TEMPLATE_WF.
     */
    public ReadOnlyMap<Long, Long> getMappedTemplateWF() throws Exception {
		TreeMap<Long, Long> map = new TreeMap<Long, Long>();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTemplate");
		ReadOnlyMap mTpltWF = (ReadOnlyMap) CacheUtil.getFromCache("MAPPED_TEMPLATE_WF", tableNames, true);
		if (mTpltWF == null) {
			// Filters the cached template DataObject in memory instead of querying, so when
			// getChTpltDO hits its cache there is no database call here.
			DataObject dobj = getChTpltDO();
			Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
			Iterator itr = dobj.getRows("ChangeTemplate", crit);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				map.put((Long) row.get("TEMPLATEID"), (Long) row.get("WFID"));
			}
			mTpltWF = new ReadOnlyMap(map);
			CacheUtil.addToCache("MAPPED_TEMPLATE_WF", mTpltWF, tableNames);
		}
		logger.log(Level.FINE, "getmappedtemplatewf() map::{0}", mTpltWF);
		return mTpltWF;
    }

    /**
     * Every column of Change_StatusDefinition, sorted on STATUSDISPLAYNAME ascending; several
     * callers add a WFSTAGEID or ISDELETED filter.
     */
    public SelectQueryImpl getStatusSQL() throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
    	sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
    	sql.addSortColumn(new SortColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"),true));       	
    	return sql;
    }

    
    
    /**
     * Caches all statuses, deleted ones included, as WFSTATUSID to STATUSDISPLAYNAME under
     * ALLSTATUSID_DISPNAME_MAP.
     */
    public  ReadOnlyMap getAllStatusDefinition() throws Exception {
        try{
        	ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_DISPNAME_MAP", tableNames, true);	
	        if(statusMap ==null){
	        	// The TreeMap discards the display-name order from getStatusSQL and orders entries
	        	// by status id.
	        	TreeMap map = new TreeMap();
		        SelectQueryImpl sq = getStatusSQL();
			    DataObject statusDO = DataAccessUtil.getInstance().get(sq);
			    Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
			    while(statusItr.hasNext()){
			        Row statusRow = (Row) statusItr.next();
			        map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
			    }
			    statusMap = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALLSTATUSID_DISPNAME_MAP", statusMap, tableNames);
	        }
	        logger.log(Level.FINE, "all status map::{0}", statusMap);
	        return statusMap;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    
    /**
     * Returns the non-deleted statuses, plus statusID from the full map when it is not active; the
     * cached map is copied first so it stays unchanged.
     */
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try{
            TreeMap map = new TreeMap();
            ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);
            if(data ==null){
            	SelectQueryImpl sq = getStatusSQL();
			    sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
			    DataObject statusDO = DataAccessUtil.getInstance().get(sq);
			    Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
			    while(statusItr.hasNext()){
			        Row statusRow = (Row) statusItr.next();
			        map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
			        
			    }
			    data = new ReadOnlyMap(map);
	            CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);
            }
            map = new TreeMap(data);
            if(statusID != null && map.get(statusID)==null){
            	ReadOnlyMap fullMap = getAllStatusDefinition();
            	map.put(statusID, fullMap.get(statusID));
            	data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "active status map:: {0}", data);
            return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    
	  /**
	   * Turns the active status map, with curStId kept in, into JSON whose keys are status ids and
	   * whose values are display names, both as strings.
	   */
	  public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
	    try  {
	      logger.log(Level.FINE, "getstatusid_namejson() curStid :: {0}", curStId);
	      // Hashtable rejects null values, and every name is converted with toString, so each
	      // status in the map needs a display name.
	      Hashtable hash = new Hashtable((Map)getActiveStatusDefinition(curStId));
	      JSONObject statusid_NameJson = new JSONObject();
	      Enumeration e = hash.keys();
	      while (e.hasMoreElements()) {
	        Object id = e.nextElement();
	        Object name = hash.get(id);
	        statusid_NameJson.put(id.toString(), name.toString());
	      } 
	      logger.log(Level.FINE, "get statusid_name json:: {0}", statusid_NameJson);
	      return statusid_NameJson;
	    }  catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    } 
	  }

	  
	  /*-----------------ChangeRoles Functions------------*/
	public SelectQueryImpl getChangeRolesSQL() throws Exception {
		// Base query for ChangeRoles with every column and no filter; each ChangeRoles reader here
		// starts from it.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
		sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
		return sql;
	}

    /**
     * Maps role ID to the internal NAME for all roles, deleted ones included, cached under
     * CHANGE_ROLES_IDNAMEMAP.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeRoles");
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames,
					true);
			if (data == null) {
				HashMap idVsIName = new HashMap();
				SelectQueryImpl sql = getChangeRolesSQL();
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				Iterator it = dObj.getRows("ChangeRoles");
				while (it.hasNext()) {
					Row catRow = (Row) it.next();
					Long id = (Long) catRow.get("ID");
					String name = (String) catRow.get("NAME");
					idVsIName.put(id, name);
				}
				data = new ReadOnlyMap(idVsIName);
				CacheUtil.addToCache("CHANGE_ROLES_IDNAMEMAP", data, tableNames);
			}
			logger.log(Level.FINE, "data roleid info {0}", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Same as getRoleIdVsInternalName, but with DISPLAYNAME as the value and its own cache key,
     * CHANGE_ROLES_IDDISPNAMEMAP.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeRoles");
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP",
					tableNames, true);
			if (data == null) {
				HashMap<Long, String> idVsIName = new HashMap();
				SelectQueryImpl sql = getChangeRolesSQL();
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				Iterator it = dObj.getRows("ChangeRoles");
				while (it.hasNext()) {
					Row catRow = (Row) it.next();
					Long id = (Long) catRow.get("ID");
					String name = (String) catRow.get("DISPLAYNAME");
					idVsIName.put(id, name);
				}
				data = new ReadOnlyMap(idVsIName);
				CacheUtil.addToCache("CHANGE_ROLES_IDDISPNAMEMAP", data, tableNames);
			}
			logger.log(Level.FINE, "roleid vs display name data::: {0}", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Converts getRoleIdVsInternalName into JSON keyed by the role id string; on an exception it
     * logs and returns whatever entries were added so far.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = getRoleIdVsInternalName();
    		Iterator itr = map.entrySet().iterator();
    		while (itr.hasNext()) {
    			Map.Entry<Long, String> me = (Map.Entry) itr.next();
    			Long roleid = me.getKey();
				String name = me.getValue();
				roleJson.put(roleid.toString(), name);
            }
			logger.log(Level.FINE, "roleid internal name json:: {0}", roleJson);
            return roleJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting roleid_internalname Model ", e.getMessage());
        } 
        return roleJson;
    }

	  
	  /*-----------------ChangeRoles Functions END------------*/

	
	public Row getInfoForCommonList(String id, String tablename) throws Exception{
	    // Returns the definition row with the given id from one of five definition tables; any
	    // other tablename leaves row null, and a non-numeric id throws NumberFormatException.
	    try{
			logger.log(Level.FINE,"Getting info for common list: ID: {0}, TableName: {1}", new Object[] { id, tablename });
			Long idL = new Long(id);
			DataObject dobj = null;
			SelectQueryImpl sql = null;
			Criteria cri = null;
			Row row=null;
			logger.log(Level.FINE,"tablename ::: {0}",tablename);
			// Each branch reuses that table's base SQL, filters its key column by idL and takes
			// the row from the fetched DataObject.
			if(tablename.equals("Change_StageDefinition")){
				sql = getStageSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("Change_StageDefinition");
			}else if(tablename.equals("Change_ClosureCode")){
				sql = changeClosureCodeSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("Change_ClosureCode");
			}else if(tablename.equals("ReasonForChangeDetails")){
				sql = getReasonForChangeSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("ReasonForChangeDetails");
			}else if(tablename.equals("ChangeRoles")){
				sql = getChangeRolesSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("ChangeRoles");
			}else if(tablename.equals("RiskDefinition")){
				sql = getRiskDefinitionSQL();
				sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("RiskDefinition");
			}
			logger.log(Level.FINE, "row:: {0}", row);
			return row;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Reads the cached ChangeRolesVsStages rows and lists, for roleid, the stage ids where each of
	 * the edit, view and approve flags is true.
	 */
	public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception{
    	try{
    		logger.log(Level.FINE, "getpermissionenabledforroles() roleid:: {0}", roleid);
    		Long roleidL = new Long(roleid);
    		ArrayList editarr = new ArrayList();
    		ArrayList viewarr = new ArrayList();
    		ArrayList approvearr = new ArrayList();
    		JSONObject permJSON = new JSONObject();
    		// The role criteria is combined with one flag at a time, which gives three in-memory
    		// passes over the same cached DataObject.
    		Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"),roleidL,0);
    		Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"),true,0));
    		DataObject dobj = getRoleVsStagePermissionDO();
    		Iterator edititr = dobj.getRows("ChangeRolesVsStages",editcri);
    		while(edititr.hasNext()){
    			Row editrow =  (Row)edititr.next();
    			// Stage ids are stored as strings; for example, STAGEID 3 becomes "3" in the
    			// editenabled list.
    			String stageid = editrow.get("STAGEID").toString();
    			editarr.add(stageid);
    		}
    		permJSON.put("editenabled",editarr);
    		
    		Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"),true,0));
    		Iterator viewitr = dobj.getRows("ChangeRolesVsStages",viewcri);
    		while(viewitr.hasNext()){
    			Row viewrow =  (Row)viewitr.next();
    			String stageid = viewrow.get("STAGEID").toString();
    			viewarr.add(stageid);
    		}
    		
    		Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"),true,0));
    		Iterator approveitr = dobj.getRows("ChangeRolesVsStages",approvecri);
    		while(approveitr.hasNext()){
    			Row approverow =  (Row)approveitr.next();
    			String stageid = approverow.get("STAGEID").toString();
    			approvearr.add(stageid);
    		}
    		permJSON.put("approveenabled", approvearr);
    		permJSON.put("viewenabled",viewarr);
    		logger.log(Level.FINE,"permission map:: {0}",permJSON);
    		return permJSON;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }

	
	/**
	 * Caches every ChangeRoles row, deleted ones included, under GETCHANGEROLESDO;
	 * getAllChangeRolesWithType and getCMCOCRDisplayNames read from it.
	 */
	public DataObject getChangeRolesDO() throws Exception{ 
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeRoles");
		DataObject rolesDO = (DataObject)CacheUtil.getFromCache("GETCHANGEROLESDO",tableNames,true);
		if(rolesDO == null)
		{
			SelectQueryImpl sql = getChangeRolesSQL();
			rolesDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("GETCHANGEROLESDO",rolesDO,tableNames);
		}
		logger.log(Level.FINE, "getchangerolesdo() rolesdo :: {0}", rolesDO);
		return rolesDO;
	}

	
	 /**
	  * ID to DISPLAYNAME for all roles, cached under GETALLCHANGEROLESMAP; the FINER log runs only
	  * when the map is built.
	  */
	 public ReadOnlyMap getAllChange_RolesMap() throws Exception {
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeRoles");
	        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
	        if (rmap == null) {
	            HashMap map = new HashMap();
	            SelectQueryImpl sql = getChangeRolesSQL();
	            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
	            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
	            while (rolesItr.hasNext()) {
	                Row roleRow = (Row) rolesItr.next();                
	                 map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME")); 	
	            }
	            rmap = new ReadOnlyMap(map);
	            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
	            logger.log(Level.FINER,"getallchange_rolesmap() rmap ::"+rmap);	            
	        }
	        return rmap;
	    }

	
	/**
	 * Returns the non-deleted roles, plus roleId from getAllChange_RolesMap when it is not active;
	 * the cached map is copied so it is never altered.
	 */
	public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
		logger.log(Level.FINE,"getactivechange_rolesmap() roleid:: {0}",roleId);
            HashMap map = new HashMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
            if (rmap == null) {
                SelectQueryImpl sql = getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, 0));
                DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
                Iterator rolesItr = rolesDO.getRows("ChangeRoles");
                while (rolesItr.hasNext()) {
                    Row roleRow = (Row) rolesItr.next();
                    map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME")); 
                }
                rmap = new ReadOnlyMap(map);
                CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);
            }
            map = new HashMap(rmap);
            if (roleId != null && map.get(roleId) == null) {
                ReadOnlyMap fullMap = getAllChange_RolesMap();
                map.put(roleId, fullMap.get(roleId));
                rmap = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE,"getactivechange_rolesmap() rmap:: {0}",rmap);
            return rmap;
    }

	
	/**
	 * Starts from all roles or, when selectAll is false, from the active ones, then adds the role
	 * ids from activeIds that the base map lacks.
	 */
	public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll,HashMap activeIds) throws Exception{
		try{
			logger.log(Level.FINE,"Getting all change roles map: SelectAll: {0}, ActiveIDs: {1}",new Object[] { selectAll, activeIds });
			ReadOnlyMap rmap = getAllChange_RolesMap();
			if(!selectAll) {
				rmap = getActiveChange_RolesMap(null);
			}
			HashMap map = new HashMap();
			// Only the keys of activeIds are read; each missing id gets its display name from
			// ChangeAdminUtil and is skipped when that name is null.
			if(activeIds!=null&&activeIds.size()>0){
				Iterator<Long> activeIdLst = activeIds.keySet().iterator();
				while(activeIdLst.hasNext()){
					Long key = activeIdLst.next();
					if(!rmap.containsKey(key)){
						String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
						if(dispName!=null) map.put(key, dispName);
					}
				}
			}
			// putAll runs last, so for an id present in both, the base map's display name is the
			// one kept; the result is a new HashMap.
			map.putAll(rmap);
			logger.log(Level.FINE,"all change roles map::",map);
			return map;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * @param changeTemplateId
	 * @param selectAll
	 * @param activeIds
	 * 
	 * @return   LinkedHashMap<roleid,<roleName,usertype,mandatory>>
	 * @throws Exception
	 */
	public HashMap getAllChangeRolesWithType(final Long changeTemplateId,boolean selectAll,final HashMap<Long,ArrayList> activeIds) throws Exception{
		// Builds role id to [display name, user type, mandatory flag] for a change template,
		// ordered by the template's role values and extended with role ids from activeIds that the
		// main pass left out.
		try{
			logger.log(Level.FINE,"getallchangeroleswithtype() SelectAll: {0}, ActiveIDs: {1}",new Object[] { selectAll, activeIds });
			// tempRoles maps each role id of the template to a Long value, which the comparator
			// below uses to order the roles.
			final HashMap<Long,Long>  tempRoles =  chgTpltUtil.getChangeTemplateRoles(changeTemplateId);
			
			// The TreeMap's order comes from tempRoles: a key absent from tempRoles compares as
			// Integer.MIN_VALUE when it is the first argument and as Integer.MAX_VALUE when only
			// the second is absent, and two template roles compare by the difference of their
			// values cast to int.
			Map map = new TreeMap(new Comparator<Long>() {
				
				@Override
				public int compare(Long roleid1,Long roleid2) {
					if(!tempRoles.containsKey(roleid1)){
						return Integer.MIN_VALUE;
					}
					if(!tempRoles.containsKey(roleid2)) {
                       return Integer.MAX_VALUE;
					}
					// Example: tempRoles {7:1, 9:3} puts role 7 before role 9, since 1 - 3 is
					// negative.
					return (int) (tempRoles.get(roleid1) - tempRoles.get(roleid2));
				}
			} );
			 DataObject dataObject = getChangeRolesDO();
			 HashMap changeTpltRoles =  ChangeTemplateUtil.getInstance().getTpltRolesVsMandatory(changeTemplateId);
			 Criteria crit = null;
			 // With selectAll false, rows are filtered on ISDELETED false and on ID against the
			 // template's role ids, and that is then ORed with a NAME criteria over the three
			 // mandatory role names.
			 if(!selectAll) {
			   crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE,0);
			   crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ID"), tempRoles.keySet().toArray(), 8));
			   String[] mandatoryRoles = new String[] { "ChangeManager", "ChangeOwner", "ChangeRequester" };
			   crit = crit.or(new Criteria(Column.getColumn("ChangeRoles", "NAME"), mandatoryRoles, 8));
			 }
			 // Rows come from the cached getChangeRolesDO DataObject; with selectAll true, crit is
			 // null and is passed as is.
			 Iterator iter = dataObject.getRows("ChangeRoles",crit);
			 getRoleIdVsInternalName();
			 while(iter.hasNext()){
				 Row row = (Row)iter.next();
				 Long roleId = (Long)row.get("ID");
				 ArrayList<String> nameType = null;
				 nameType = (ArrayList)map.get(roleId);
				 if(nameType==null){
					 nameType = new ArrayList<String>(3);
					 map.put(roleId, nameType);
				 }
				 // The list positions are fixed: 0 holds the display name, 1 the USERTYPE, and 2
				 // the template's mandatory value as a string, which String.valueOf makes "null"
				 // when the role is not in the template.
				 nameType.add(0,(String) row.get("DISPLAYNAME"));
				 nameType.add(1,(String) row.get("USERTYPE"));
				 nameType.add(2, String.valueOf(changeTpltRoles.get(roleId)));
				 
				 map.put(roleId, nameType);
			 }		
			 // Copying into a LinkedHashMap freezes the comparator's order, and the later
			 // additions append after it; the cast in the return statement relies on this copy.
			 map = new LinkedHashMap(map);
			 ArrayList<Long> deletedList = new ArrayList<Long>();
			 // Role ids in activeIds that are not yet keys are collected in deletedList and looked
			 // up among all roles, so a change still holding such roles keeps their entries.
			 if(activeIds!=null&&activeIds.size()>0){
					Iterator<Long> activeIdLst = activeIds.keySet().iterator();
					while(activeIdLst.hasNext()){
						Long roleId = activeIdLst.next();
						if(!map.containsKey(roleId)){
							deletedList.add(roleId);
						}
					}
					if(!deletedList.isEmpty()) {
					   // This lookup filters the full cached ChangeRoles rows on ID against
					   // deletedList, so it finds roles that the first pass dropped for being
					   // deleted or outside the template.
					   Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"),deletedList.toArray(), 8);
					   Iterator ir = getChangeRolesDO().getRows("ChangeRoles",crit1);
					   while(ir.hasNext()) {
						   Row row = (Row)ir.next();
						   Long roleId = (Long)row.get("ID");
						   ArrayList<String> nameType = null;
						   nameType = (ArrayList)map.get(roleId);
						   if(nameType==null){
							   nameType = new ArrayList<String>(2);
							   map.put(roleId, nameType);
						   }
						   nameType.add(0,(String) row.get("DISPLAYNAME"));
						   nameType.add(1,(String) row.get("USERTYPE"));
						 
						   //If the role is available in the change template roles, use its mandatory flag; otherwise it is not mandatory
						   Object mandatory = changeTpltRoles.get(roleId);
							if(mandatory!=null)
								nameType.add(2,String.valueOf(mandatory));
							else 
								nameType.add(2,"false");
						   map.put(roleId, nameType);
					   }
					}
				
				
			 }
			 logger.log(Level.FINE,"getallchangeroleswithtype() map:: {0}",map);
			return (LinkedHashMap)map;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Base query over Change_NonLoginKeys with every column; checkKeyWithUserid adds the change,
	 * user and key filters.
	 */
	public SelectQueryImpl getNonLoginKeySQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
		sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
		return sql;
	}

	
	 /**
	  * Selects approval levels with the approval id, level id, approver and key of their
	  * ApprovalDetails rows, joined on LevelID and approval_level_id; the caller's criteria
	  * decides which rows come back.
	  */
	 public DataObject getApprovalDetailsDO(Criteria cri) throws Exception{
					logger.log(Level.FINE,"getapprovaldetailsdo() cri:: {0}",cri);			
					SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
					sql1.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
					sql1.addJoin(new Join("Change_ApprovalLevel","ApprovalDetails",new String[] {"LevelID"},new String[] {"approval_level_id"},1));
					sql1.setCriteria(cri);
					DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
					return dObj1;
	}

	 
	/**
	 * Confirms an authkey for userid on changeid, first as a non-login key and then as an
	 * approver's APPROVAL_KEY on any approval level of the change.
	 */
	public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception{				
			logger.log(Level.INFO,"checkkeywithuserid() UserID: {0}, ChangeID: {1}",new Object[]{userid,changeid});
			// Both ids are parsed before the try, so a non-numeric userid or changeid throws
			// instead of returning false.
			Long useridL = new Long(userid);			
			Long changeidL = new Long(changeid);			
			DataObject dObj = null;
			try {
				SelectQueryImpl sql = getNonLoginKeySQL();
				Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeidL, 0);
				cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), useridL, 0));
				cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "AUTHKEY"), authkey, 0));
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				// The approval lookup runs only when no Change_NonLoginKeys row matched; a match
				// in either table alone is enough for true.
				if(dObj==null || dObj.isEmpty()){
					Row row1 = null;
					Criteria crit1 = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"),changeidL,0);
					crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),useridL,0));
					crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),authkey,0));
					dObj = getApprovalDetailsDO(crit1);
				}
				if(dObj.isEmpty()) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				// Any failure during the lookups is printed and reported as false, so a database
				// error looks the same as a wrong key.
				e.printStackTrace();
				return false;
			}
		}

	
	/**
	 * Base query over ChangeRolesVsStages with every column and no filter.
	 */
	public SelectQueryImpl getRoleVsStagePermissionSQL() throws Exception
	    {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
	        sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages", "*"));        
	        return sql;
	    }

	   
	 /**
	  * Caches every role-versus-stage permission row under CHANGEROLESVSSTAGES_DETAILS; both
	  * permission readers filter these rows in memory.
	  */
	 public DataObject getRoleVsStagePermissionDO() throws Exception
	    {   	   
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeRolesVsStages");
	        DataObject roleDO = (DataObject)CacheUtil.getFromCache("CHANGEROLESVSSTAGES_DETAILS",tableNames,true);
	        if(roleDO == null)
	        {
	            SelectQueryImpl roleSQL = getRoleVsStagePermissionSQL();
	            roleDO = DataAccessUtil.getInstance().get(roleSQL);
	            CacheUtil.addToCache("CHANGEROLESVSSTAGES_DETAILS",roleDO,tableNames);
	        }
	        logger.log(Level.FINE,"getrolevsstagepermissiondo() roledo:: {0}",roleDO);
	        return roleDO;
	    }

	    	
	/**
	 * Builds JSON keyed by the role id string, whose values are Hashtables of viewPermission,
	 * editPermission and approvePermission for the given stage.
	 */
	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception
	{
		logger.log(Level.FINE,"getrolevsstagepermissionmodel() stageid:: {0}",stageid);
		JSONObject permJson = new JSONObject();
		// stageid is parsed before the try, so a non-numeric value throws instead of returning the
		// empty JSON.
		Long stageIdL = new Long(stageid);
		try {
			
		    DataObject permObj = getRoleVsStagePermissionDO();
		    Iterator it1 = permObj.getRows("ChangeRolesVsStages");
		    while(it1.hasNext())
		    {
		    	Row row = (Row)it1.next();
		    	Long sgId = (Long)row.get("STAGEID");
		    	// Every cached row is scanned and only those whose STAGEID equals the requested
		    	// stage are kept; on an exception the JSON built so far is returned.
		    	if(sgId.equals(stageIdL)){
			    	String roleId = row.get("ROLEID").toString();
			    	
				    Boolean view = (Boolean)row.get("VIEWPERMISSION");
					Boolean edit = (Boolean)row.get("EDITPERMISSION");	
					Boolean approve = (Boolean)row.get("APPROVEPERMISSION");	
					// Hashtable rejects null values, so each permission flag of a matching row
					// needs a value.
					Hashtable ht = new Hashtable();
					ht.put("viewPermission", view);
					ht.put("editPermission", edit);
					ht.put("approvePermission", approve);
					permJson.put(roleId,ht);
				}
		    }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception getting stage vs permission model", e);
			return permJson;
		}
		logger.log(Level.FINE,"getrolevsstagepermissionmodel() permjson:: {0}",permJson);
		return permJson;
	}

	
	/**
	 * Base query over Change_DownTimeDetails with every column.
	 */
	public SelectQueryImpl getDownTimeSQL() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
        sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));        
        return sql;
    }

	
	 /**
	  * Reads the downtime rows of one change from the database; getDownTimeDetails reads them
	  * through the thread local instead.
	  */
	 public DataObject getDownTimeDO(Long changeId) throws Exception
	    {   
		 	SelectQueryImpl sql = getDownTimeSQL();
		 	sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
	        DataObject dobj = DataAccessUtil.getInstance().get(sql);
	        return dobj;
	    }

  
  /**
   * Returns the change's downtime windows keyed 0, 1, 2 and so on in row order, each with its
   * description, its start and end formatted for userID, the raw millisecond values and the DTID.
   */
  public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception
  {
    logger.log(Level.FINE,"getdowntimedetails() ChangeID: {0}, UserID: {1}", new Object[]{changeId, userID});
    
     LinkedHashMap outermap = new LinkedHashMap();
     LinkedHashMap innermap = new LinkedHashMap();
     DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
     Iterator itr = dobj.getRows("Change_DownTimeDetails");
     // count is the outer key and is new on each pass, so the outermap lookup always misses and
     // every row gets a fresh inner map.
     int count = 0;
     while(itr.hasNext())
     {
        innermap = (LinkedHashMap) outermap.get(count);
        if(innermap == null)
        {
            innermap = new LinkedHashMap();
        }
         Row row = (Row) itr.next();
         innermap.put("desc",row.get("DESCRIPTION"));
         // A STARTTIME value t is stored raw under startL and as getTimeAsString(userID, t) under
         // start; ENDTIME is handled the same way.
         innermap.put("start",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long) row.get("STARTTIME")));
         innermap.put("end",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long) row.get("ENDTIME")));
         innermap.put("startL",row.get("STARTTIME"));
         innermap.put("endL",row.get("ENDTIME"));
         innermap.put("dtid",row.get("DTID"));
         outermap.put(count,innermap);
         logger.log(Level.FINE,"getdowntimedetails() dtid:: {0}",row.get("DTID") );
         count++;
     }
     return outermap;
  }

  
  /**
   * Returns the stage's prominent approve-type status: the first cached row of the stage whose
   * STATUSNAME is one of the five names and whose ISPROMINENTACTION is true.
   */
  public Long getApprovedStatusId(Long stageId) throws Exception{
      try{
          logger.log(Level.FINE,"getapprovedstatusid() stageid::{0}",stageId);
          // The five names belong to different stages; the search covers only the given stage's
          // cached rows and takes the first match.
          String statusArray[] = {"Accepted", "Approved", "Implementation - Completed", "Review - Successful", "Completed"};
          Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.IN);
          cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), true, QueryConstants.EQUAL));
          logger.log(Level.FINE,"criteria for app. statusid::: {0}",cri);
          DataObject dobj = getStatusDOForStage(stageId);
          Row row = dobj.getRow("Change_StatusDefinition",cri);
          Long statusId = (Long) row.get("WFSTATUSID");
          logger.log(Level.FINE,"approved statusid::: {0}",statusId);
          return statusId;
      } catch(Exception e){
          // A missing match or any failure ends here and returns null, which getApprovedRejectedId
          // stores as is.
          e.printStackTrace();
          return null;
      }
  }

  
  /**
   * Caches the stage's full status rows, deleted ones included, per stage under STATUSDOFORSTAGE;
   * getStatusListForStage and the approved and rejected lookups filter them in memory.
   */
  public DataObject getStatusDOForStage(Long stageid) throws Exception {
    try{
      logger.log(Level.FINE,"getstatusdoforstage() stageid:: {0}", stageid);
        DataObject statusDO = null;
  
        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        statusDO = (DataObject) CacheUtil.getFromCache("STATUSDOFORSTAGE", stageid, tableNames, true);
  
        if (statusDO == null) {
            SelectQueryImpl sql = getStatusSQL();
  
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, QueryConstants.EQUAL));
  
            statusDO = DataAccessUtil.getInstance().get(sql);
  
            CacheUtil.addToCache("STATUSDOFORSTAGE", stageid, statusDO, tableNames);
  
        }
        logger.log(Level.FINE,"getstatusdoforstage() statusDO ::{0}", statusDO);
        return statusDO;
      } catch(Exception e){
          e.printStackTrace();
          throw e;
      }
    }

  
   /**
    * Returns status id to display name for one stage, filtered by permission, with deleted
    * statuses dropped unless selectAll is true, while keeping the change's current status visible.
    */
   public LinkedHashMap<Long,String> getStatusListForStage(Long stageid, Boolean selectAll, Long curStatusID, Long curStageID,String permission) throws Exception {
    try{
       logger.log(Level.FINE,"getstatuslistforstage() StageID: {0}, SelectAll: {1}, CurStatusID: {2}, CurStageID: {3}, Permission: {4}",new Object[]{stageid,selectAll,curStatusID,curStageID,permission});
    LinkedHashMap map = new LinkedHashMap();
    
    // The nine names drive the permission filter: "withoutedit" keeps only them, "withoutapproval"
    // drops them, and any other permission value applies no name filter.
    String statusArray[] = {"Accepted", "Approved", "Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
    Criteria cri = null;
    if(permission!=null && permission.equals("withoutedit")){
        cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.IN);
    }else if(permission!=null && permission.equals("withoutapproval")){
        cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.NOT_IN);
    }
    // With selectAll false, deleted statuses are dropped; when stageid is the change's current
    // stage, the current status is ORed back in so that a deleted current status still appears.
    if(!(selectAll)){
        if(cri != null){
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),false,QueryConstants.EQUAL));
        }
        else{
          cri = new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }   
        if(curStageID != null && stageid.equals(curStageID) && curStatusID != null){
            cri = cri.or(new Criteria(Column.getColumn("Change_StatusDefinition","WFSTATUSID"),curStatusID,QueryConstants.EQUAL));    
        }    
    }
    // Filtering runs on the stage's cached rows, whose display-name order from getStatusSQL is
    // kept in the LinkedHashMap result; with selectAll true and no permission filter, cri stays
    // null when handed to getRows.
    DataObject ds = getStatusDOForStage(stageid);
    Iterator statusItr = ds.getRows("Change_StatusDefinition",cri);
    while(statusItr.hasNext()){
        Row row = (Row)statusItr.next();
        map.put(row.get("WFSTATUSID"), row.get("STATUSDISPLAYNAME"));
    }
      logger.log(Level.FINE,"status list for stage:: {0}", map);
    return map;
    } catch(Exception e){
          e.printStackTrace();
          throw e;
      }
  }

 
  
   /**
    * Closure codes sorted on NAME ascending; getInfoForCommonList filters this query by ID.
    */
   public SelectQueryImpl changeClosureCodeSQL() throws Exception {
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ClosureCode"));
      sql.addSelectColumn(Column.getColumn("Change_ClosureCode", "*"));
      SortColumn sc = new SortColumn(Column.getColumn("Change_ClosureCode", "NAME"), true);
      sql.addSortColumn(sc);
      return sql;
  }

   
       /**
        * Risk definitions sorted on NAME ascending; getAllRiskDetails uses the query unfiltered
        * and getActiveRiskDetails filters it on ISDELETED.
        */
       public SelectQueryImpl getRiskDefinitionSQL() throws Exception{
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RiskDefinition"));
       sql.addSelectColumn(Column.getColumn("RiskDefinition", "*"));
       SortColumn sc = new SortColumn(Column.getColumn("RiskDefinition", "NAME"), true);
       sql.addSortColumn(sc);
       return sql;
   }

       
   /**
    * RISKID to NAME for all risks, deleted ones included, cached under ALL_RISK_DETAILS; the
    * HashMap drops the NAME sort.
    */
   public ReadOnlyMap<Long,String> getAllRiskDetails() throws Exception{
       try{
            List tableNames = new ArrayList();
            tableNames.add("RiskDefinition");

            @SuppressWarnings("unchecked")
            ReadOnlyMap<Long,String> data = (ReadOnlyMap<Long,String>) CacheUtil.getFromCache("ALL_RISK_DETAILS", tableNames, true);

            if (data == null) {
                HashMap<Long, String> hp = new HashMap<>();
                SelectQueryImpl sql = getRiskDefinitionSQL();
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                for (Iterator iter = dobj.getRows("RiskDefinition"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    hp.put((Long) row.get("RISKID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ALL_RISK_DETAILS", data, tableNames);
            }
            logger.log(Level.FINE,"data in getall risk details:{0}",data);
            return data;
       }catch(Exception e){
           e.printStackTrace();
           throw e;
       }
   }

       
       /**
        * Non-deleted risks are cached under ACTIVE_RISK_DETAILS; the result is a copy whenever
        * riskID has to be added, so the cached map stays untouched.
        */
       public ReadOnlyMap<Long,String> getActiveRiskDetails(Long riskID) throws Exception{
           try{
      logger.log(Level.FINE,"getactiveriskdetails() riskid:: {0}",riskID);
       HashMap<Long, String> hp = new HashMap<>();
       List tableNames = new ArrayList();
       tableNames.add("RiskDefinition");
       ReadOnlyMap<Long,String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVE_RISK_DETAILS",tableNames,true);
       if(data == null)  {
           SelectQueryImpl sql = getRiskDefinitionSQL();
           sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition","ISDELETED"),false,QueryConstants.EQUAL));
           DataObject dObj = DataAccessUtil.getInstance().get(sql);
           for (Iterator iter = dObj.getRows("RiskDefinition"); iter.hasNext();) {
           Row row = (Row) iter.next();
           hp.put((Long) row.get("RISKID"),(String) row.get("NAME"));
           }
           data = new ReadOnlyMap(hp);
           CacheUtil.addToCache("ACTIVE_RISK_DETAILS",data,tableNames);
       }
       // The copy is made before any addition; when nothing needs adding, the cached map itself is
       // returned.
       hp = new HashMap<>(data);
       // Keep the given risk in the list even when it is no longer active
       if(riskID != null && hp.get(riskID)==null){
           ReadOnlyMap fullMap = getAllRiskDetails();
           String value = (String) fullMap.get(riskID);
           hp.put(riskID, value);
           data = new ReadOnlyMap(hp);
           
       }
       logger.log(Level.FINE,"data in get active risk for changedetails: {0}",data);
       return data;
           }
           catch(Exception e){
               e.printStackTrace();
               throw e;
           }
       }

       
       /**
        * WFSTAGEID to internal NAME in STAGEINDEX order, cached under ALLSTAGEID_INAME_MAP; unlike
        * getAllStageDefinition, it includes every row rather than only the STAGEVSORDER names.
        */
       public ReadOnlyMap<Long,String> getAllStageIDWithName() throws Exception {
		try{
		ArrayList tableNames =new ArrayList();
		tableNames.add("Change_StageDefinition");

		ReadOnlyMap<Long,String> stageMap = (ReadOnlyMap<Long,String>) CacheUtil.getFromCache("ALLSTAGEID_INAME_MAP",tableNames, true);

		if(stageMap == null){
			SelectQueryImpl sql = getStageSQL();
			DataObject stageDO = DataAccessUtil.getInstance().get(sql);
			LinkedHashMap<Long,String> hash = new LinkedHashMap<>();
			for (Iterator iter = stageDO.getRows("Change_StageDefinition"); iter.hasNext();) {
                            Row row = (Row) iter.next();
                            hash.put((Long) row.get("WFSTAGEID"),(String) row.get("NAME"));
			}

			stageMap=new ReadOnlyMap(hash);
			CacheUtil.addToCache("ALLSTAGEID_INAME_MAP",stageMap,tableNames);
		}
		logger.log(Level.FINE,"all stage id with name:: {0}", stageMap);
		return stageMap;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

  
   /**
    * Per stage, maps each status id to its ISDELETED flag in the display-name order of
    * getStatusSQL, cached under ISDELETEDLISTFORSTAGE with stageid as the sub-key.
    */
   public ReadOnlyMap<Long,Boolean> getDeletedStatusListForStage(Long stageid) throws Exception {
     try{
        logger.log(Level.FINE,"getdeletedstatuslistforstage() stageid::{0}",stageid);
        HashMap<Long,Boolean> map = new LinkedHashMap<>();

        ArrayList tableNames =new ArrayList();
        tableNames.add("Change_StatusDefinition");

        ReadOnlyMap<Long,Boolean> statusMap = (ReadOnlyMap<Long,Boolean>) CacheUtil.getFromCache("ISDELETEDLISTFORSTAGE",stageid,tableNames, true);

        if(statusMap == null){
             SelectQueryImpl sql = getStatusSQL();

             sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL));

             DataObject obj = DataAccessUtil.getInstance().get(sql);
             Iterator itr = obj.getRows("Change_StatusDefinition");
             while(itr.hasNext()){
                 Row row = (Row) itr.next();
                 Long id = (Long) row.get("WFSTATUSID");
                 Boolean delSt = (Boolean) row.get("ISDELETED");
                 map.put(id, delSt);
             }

             statusMap = new ReadOnlyMap<Long,Boolean>(map);
                 logger.log(Level.FINE,"deleted status list for stage:: {0}", statusMap);
                 CacheUtil.addToCache("ISDELETEDLISTFORSTAGE",stageid,statusMap,tableNames);
         }
        return statusMap;
     }catch(Exception e){
           e.printStackTrace();
           throw e;
       }
  }

   
    /**
     * Builds a query that returns each matching CHANGEID once, grouped on it, for the changes
     * selected by getCritieriaForChangeIdsAssociatedWithUser.
     */
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
    
        logger.log(Level.FINE,"getapprovedunapprovedcntsql() UserID: {0}, Identifier: {1}",new Object[]{userID,identifier});

        SelectQueryImpl changeSQL = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column changeCol = Column.getColumn("ChangeDetails", "CHANGEID");
        changeSQL.addSelectColumn(changeCol);
        changeSQL.addGroupByColumn(changeCol);
        // toIncludeSharedChanges is false, so changes shared with all technicians through a label
        // are not included; identifier narrows the set as in the list views.
        Criteria userChangeIdsCrit = getCritieriaForChangeIdsAssociatedWithUser(identifier, null, null, false);
        // DELETEDTIME must equal null, which leaves out changes moved to the trash.
        userChangeIdsCrit = userChangeIdsCrit.and(new Criteria(Column.getColumn("ChangeDetails","DELETEDTIME"),null,QueryConstants.EQUAL));
        changeSQL.setCriteria(userChangeIdsCrit);

        logger.log(Level.FINE,"getapprovedunapprovedcntsql() returning SQL:: {0}", changeSQL);
        return changeSQL;
    }

    
    /**
     * Returns the CHANGEIDs in which the user holds a role directly through ChangeRoleUserMapping;
     * a null userID falls back to the user reported by serviceDeskUtil.
     */
    public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception {
        if ( userID == null) {
            userID = serviceDeskUtil.getUserId();
        }
        
       // Only direct USERID mappings count here; the group and label mappings used by
       // getChangeRoleUserMappingDC and getChangeToLabelDC are not considered.
       SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
       Column columns = Column.getColumn("ChangeRoleUserMapping", "*");
       changeRoleSQL.addSelectColumn(columns);
       Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID, QueryConstants.EQUAL);
       changeRoleSQL.setCriteria(userIDCrit);
       
       logger.log(Level.FINE,"getchangeidsassociatedwithuser():: changeRoleSQL {0}", changeRoleSQL);
       
       DataObject roleDetails = DataAccessUtil.getInstance().get(changeRoleSQL); 
       HashSet changeIds = new HashSet(); 
       Iterator ir = roleDetails.getRows("ChangeRoleUserMapping");
       while(ir.hasNext()){
         Row data = (Row)ir.next();
         changeIds.add(data.get("CHANGEID"));
       }       
       return changeIds;     
    }

 
    
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias, Long userID) throws Exception {
        Boolean toIncludeSharedChanges=true;
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, tableAlias, userID, toIncludeSharedChanges);
    }

    
    /**
     * Subquery of CHANGEIDs where the user is mapped directly by USERID or through a GROUPID whose
     * Queue_Technician row lists the user as technician.
     */
    public DerivedColumn getChangeRoleUserMappingDC(Long userID) throws Exception {
        SelectQuery changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
        Column col0 = Column.getColumn("ChangeRoleUserMapping", "GROUPID");
        Column col1 = Column.getColumn("Queue_Technician", "QUEUEID");
        Criteria crit0 = new Criteria(col0, col1, QueryConstants.EQUAL);
        Column col2 = Column.getColumn("Queue_Technician", "TECHNICIANID");
        Criteria crit1 = new Criteria(col2, userID, QueryConstants.EQUAL);
        // The left join matches only queue rows of this user, so a QUEUEID that is not null in the
        // criteria below means the mapping's group contains the user.
        Join join0 = new Join(new Table("ChangeRoleUserMapping"), new Table("Queue_Technician"), crit0.and(crit1),Join.LEFT_JOIN);
        changeRoleSQL.addJoin(join0);
        Column col3 = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
        changeRoleSQL.addSelectColumn(col3);
        Column col4 = Column.getColumn("ChangeRoleUserMapping", "USERID");
        Criteria crit2 = new Criteria(col4, userID, QueryConstants.EQUAL);
        Column col5 = Column.getColumn("Queue_Technician", "QUEUEID");
        Criteria crit3 = new Criteria(col5, null, QueryConstants.NOT_EQUAL);
        changeRoleSQL.setCriteria(crit2.or(crit3));
        DerivedColumn dc = new DerivedColumn("CHANGEID", changeRoleSQL);
        return dc;
    }

    
    /**
     * Subquery of distinct CHANGEIDs whose linked tasks in TaskDetails have OWNERID equal to
     * userID.
     */
    public DerivedColumn getUserChangeTaskMapping(Long userID) throws Exception{
        SelectQuery sql = new SelectQueryImpl(new Table("ChangeToTaskDetails"));
        Column changeid = Column.getColumn("ChangeToTaskDetails","CHANGEID");
        Criteria joinCrit = new Criteria(Column.getColumn("ChangeToTaskDetails","TASKID"),Column.getColumn("TaskDetails","TASKID"),QueryConstants.EQUAL);
        Join join = new Join(new Table("ChangeToTaskDetails"),new Table("TaskDetails"),joinCrit,Join.INNER_JOIN);
        
        sql.addJoin(join);
        sql.setDistinct(true);
        sql.addSelectColumn(changeid);
        Column ownerid = Column.getColumn("TaskDetails","OWNERID");
        Criteria ownerCrit = new Criteria(ownerid, userID, QueryConstants.EQUAL);
        sql.setCriteria(ownerCrit);
        DerivedColumn dc = new DerivedColumn("CHANGEID", sql);
        return dc;
    }

    /**
     * Subquery of CHANGEIDs whose ChangeRoleUserMapping row has LABELID equal to
     * UserAdminUtil.ALL_TECH_ID; it is added only for technicians when shared changes are
     * included.
     */
    public DerivedColumn getChangeToLabelDC() throws Exception {
        SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));

        Column changeIdCol = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
        changeRoleSQL.addSelectColumn(changeIdCol);

        Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "LABELID"), UserAdminUtil.ALL_TECH_ID, QueryConstants.EQUAL);
        changeRoleSQL.setCriteria(userIDCrit);

        DerivedColumn dc = new DerivedColumn("CHANGEID",changeRoleSQL);
        return dc;
    }

    /* Builds the criteria matching changes the user is associated with, narrowed by the list view identifier */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String aliasName, Long userID, Boolean toIncludeSharedChanges) throws Exception {
        // A null alias targets ChangeDetails directly and a null userID resolves to the current
        // user, so callers can pass nulls in the common case.
        if(aliasName == null){
            aliasName = "ChangeDetails";
        }
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        // Change membership is the OR of: role mappings, changes where the user is an approver
        // (through ChangeOldUIUtil), changes with tasks the user owns, backup-approver changes,
        // changes shared by label for technicians, and the technician, manager or initiator
        // columns.
        DerivedColumn roleToChangeIdMapping = getChangeRoleUserMappingDC(userID);
        DerivedColumn changeToCAB = ChangeOldUIUtil.getInstance().getChangeIdsForApproverDC(userID);
        DerivedColumn idToUser = getUserChangeTaskMapping(userID);
        Criteria listViewCrit = new Criteria(Column.getColumn(aliasName, "CHANGEID"), roleToChangeIdMapping, 8).or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), changeToCAB, 8)).or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), idToUser, 8));
        HashSet changeIds = new HashSet();
        // Backup-approver changes are fetched as concrete ids with a null changeId and are added
        // as a value list only when at least one exists.
        DataObject backupApproverDetails = getChangeApprovalsDOForBackupApprover(userID, null);
        Iterator<Row> iter = backupApproverDetails.getRows("Change_ApprovalLevel");
        while (iter.hasNext()) {
            Row data = iter.next();
            changeIds.add(data.get("EntityID"));
        }
        if (!changeIds.isEmpty()) {
            listViewCrit = listViewCrit.or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), changeIds.toArray(), 8));
        }
        // The label subquery is added only when the session user type is Technician and
        // toIncludeSharedChanges is true.
        if ("Technician".equalsIgnoreCase(serviceDeskUtil.getUserType()) && toIncludeSharedChanges) {
            DerivedColumn labelColumn = getChangeToLabelDC();
            listViewCrit = listViewCrit.or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), labelColumn, 8));
        }
        Criteria roleCrit3 = new Criteria(Column.getColumn(aliasName, "TECHNICIANID"), userID, 0);
        Criteria roleCrit4 = new Criteria(Column.getColumn(aliasName, "CHANGEMANAGERID"), userID, 0);
        Criteria roleCrit5 = new Criteria(Column.getColumn(aliasName, "INITIATORID"), userID, 0);
        Criteria crit2 = roleCrit3.or(roleCrit4).or(roleCrit5);
        listViewCrit = listViewCrit.or(crit2);
        // The Close stage's Completed and Canceled ids drive the identifier filters below.
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCrit = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), compID, 1);
        Criteria rejectedCrit = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), rejectedID, 1);
        // Each identifier ANDs onto the accumulated OR: MY_UNAPPROVED adds APPR_STATUSID 1 and
        // both status criteria, MY_APPROVED adds APPR_STATUSID 2 and both, MY_OPEN adds only the
        // two status criteria, and null or any other identifier adds nothing.
        if ((identifier != null) && (identifier.equals("MY_UNAPPROVED"))) {
            Criteria unApprCrit = new Criteria(Column.getColumn(aliasName, "APPR_STATUSID"), new Long(1), 0);
            listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_APPROVED"))) {
            Criteria apprCri = new Criteria(Column.getColumn(aliasName, "APPR_STATUSID"), new Long(2), 0);
            listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_OPEN"))) {
            listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_CLOSED"))) {
            // MY_CLOSED matches WFSTATUSID against the Completed id only, so Canceled changes are
            // not part of it.
            Criteria newCriteria1 = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), compID, 0);
            Criteria closeCrit = newCriteria1;
            listViewCrit = listViewCrit.and(closeCrit);
        }
        logger.log(Level.FINE, "getchangeidsassociatedwithuser():: Identifier: {0}, ListViewCrit: {1}", new Object[]{identifier, listViewCrit});
        return listViewCrit;
    }

    /**
     * Every ChangeTemplate column, sorted on NAME ascending; getChTpltDO caches the result.
     */
    public SelectQueryImpl getChTpltSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    /**
     * Caches all templates, deleted and emergency ones included, under CHANGE_TPLT_DO; several
     * template lookups here filter these rows in memory.
     */
    public DataObject getChTpltDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");
        DataObject tpltDO = (DataObject) CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if (tpltDO == null) {
            SelectQueryImpl tpltSql = getChTpltSQL();
            tpltDO = DataAccessUtil.getInstance().get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINE, "getchtpltdo() do::{0}", tpltDO);
        return tpltDO;
    }

    /**
     * Returns non-deleted templates in NAME order, as id to a map of templateid, name, wfid,
     * isdefault and isemergency, then appends activeTpltId when it is not among them.
     */
    public HashMap<Long, HashMap> getTemplatesFullInfo(Long activeTpltId) throws Exception {
        try {
            logger.log(Level.FINE, "gettemplatesfullinfo() activetplt:: {0}", activeTpltId);
            HashMap innerMap = new HashMap();
            LinkedHashMap<Long, HashMap> outerMap = new LinkedHashMap();
            DataObject doObj = getChTpltDO();
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);

            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            while (tpltItr.hasNext()) {
                Row tpltRow = (Row) tpltItr.next();
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                // isPresent records whether activeTpltId is already an active template, which
                // decides whether the extra lookup below runs.
                if (templateId.equals(activeTpltId)) {
                    isPresent = true;
                }
                if (outerMap.get(templateId) == null) {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            }
            logger.log(Level.FINE, "getTemplatesFullInfo():: All Active Templates Details {0}", outerMap);
            // Example: active templates 1 and 2 with a deleted activeTpltId 5 yield 1, 2, then 5
            // last; activeTpltId must exist in the cached rows for its row to be read.
            if ((!isPresent) && (activeTpltId != null)) {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, 0);
                Row tpltRow = doObj.getRow("ChangeTemplate", crit1);
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (outerMap.get(templateId) == null) {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINE, "getTemplatesFullInfo():: All Active Templates Details with deleted template ", outerMap);
            }
            return outerMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fetches all templates through the change_template list API rather than the database, and
     * caches id to name under ALL_TPLT_MAP.
     */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        try {
            LinkedHashMap<Long, String> map = new LinkedHashMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if (data == null) {
                Long threadlocalAccountId = null;
                // Under an MSP license the thread-local account id is saved and set to 0 for the
                // API calls, and the saved value is restored after the map is cached.
                if (ServiceDeskUtil.isMSPLicense()) {
                    threadlocalAccountId = AccountThreadLocal.getAccountId();
                    AccountThreadLocal.setAccountId(0L);
                }
                JSONObject listInfoObject = new JSONObject();
                // Pages of 100 rows are requested, sorted by name; the LinkedHashMap keeps the
                // API's order.
                int row_count = 100;
                Long start_index = 0L;
                Boolean hasMoreRows = Boolean.FALSE;
                listInfoObject.put("row_count", row_count);
                listInfoObject.put("start_index", start_index);
                listInfoObject.put("sort_field", "name");

                // Page through the change templates via the list API
                do {
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_template", listInfoObject, null, null,true,true);
                    JSONArray templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                    for (int i = 0; i < templateArray.length(); i++) {
                        JSONObject templateJSON = templateArray.getJSONObject(i);
                        map.put(templateJSON.getLong("id"), templateJSON.getString("name"));
                    }

                    // start_index advances by the row_count the API reports for each page, and the
                    // loop ends when has_more_rows is false; for example, 230 templates take pages
                    // at 0, 100 and 200, ending at 230.
                    start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                    listInfoObject.put("start_index", start_index);
                    hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");

                } while (hasMoreRows == true);
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all template map:: {0}", data);

                if (ServiceDeskUtil.isMSPLicense()) {
                    AccountThreadLocal.setAccountId(threadlocalAccountId);
                }

            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Non-deleted templates by id, read from the database and cached under ACTIVE_TPLT_MAP, plus
     * tpltID with its name from getAllTemplates when it is not active.
     */
    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getActiveTemplates() id:: {0}", tpltID);
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            map = new TreeMap(data);
            if ((tpltID != null) && (map.get(tpltID) == null)) {
                ReadOnlyMap<Long, String> fullMap = getAllTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "active template map:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * All emergency templates, deleted ones included, ordered by id and cached under
     * ALL_EMERGENCY_TPLT_MAP.
     */
    public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = getChTpltSQL();
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0));
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINE, "get all emergency templates::{0}", data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Non-deleted emergency templates, plus tpltID from getAllEmergencyTemplates when it is
     * missing; a tpltID that is not an emergency template is added with a null name.
     */
    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINE, "getactiveemergencytemplates() id::{0}", tpltID);
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0)));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            map = new TreeMap(data);
            if ((tpltID != null) && (map.get(tpltID) == null)) {
                ReadOnlyMap<Long, String> fullMap = getAllEmergencyTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "get active emergency templates:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the NAME of the first cached template row with ISDEFAULT true; a default template
     * row is expected to exist.
     */
    public String getDefaultTemplateName() throws Exception {
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, 0);
        Row row = getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String) row.get("NAME");
        return defaultTplt;
    }

    /**
     * Looks up the template id by exact NAME among all cached templates, deleted ones included.
     */
    public Long getTemplateId(final String tpltName) throws Exception {
        logger.log(Level.FINE, "gettemplateid() name:: {0}", tpltName);
        final Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, 0);
        final Row row = getChTpltDO().getRow("ChangeTemplate", crit);
        final Long tpltId = (Long) row.get("TEMPLATEID");
        logger.log(Level.FINE, "gettemplateid() id:: {0}", tpltId);
        return tpltId;
    }

    /**
     * Builds one query for a template together with its default values, UDF values, description,
     * asset, service and change manager rows, each joined on TEMPLATEID.
     */
    public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception {
        logger.log(Level.FINE, "getchangetemplatesql:: {0}", nameOrId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_ASSET", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is treated as the template id, anything else as the template name
        try {
            // Example: "42" or a Long 42 filters on TEMPLATEID 42, while "Standard" fails the
            // parse and filters on NAME "Standard".
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tempName, 0);
        }
        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);
        sql.addJoin(defFldVals);
        sql.addJoin(udfFldVals);
        sql.addJoin(descVals);
        sql.addJoin(assetVals);
        sql.addJoin(serviceVals);
        sql.addJoin(cmVals);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_UDF", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Desc", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ASSET", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));

        // getSelectSQL is called only to log the rendered SQL; the query that is returned is not
        // altered by it.
        logger.log(Level.FINE, "getChangetemplatesql() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Returns the cached template's ISEMERGENCY flag; a null templateid gives false, and a
     * non-numeric one throws.
     */
    public Boolean isEmergencyTemplate(final String templateid) throws Exception {
        Boolean isemergency = false;
        logger.log(Level.FINE, "isemergencytemplate() tempid:: {0}", templateid);
        if (templateid != null) {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, 0);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINE, "isemergencytemplate() row::{0}", row);
            isemergency = (Boolean) row.get("ISEMERGENCY");
            if (isemergency) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method used to delete the cabs
     *
     * @param cabIds String[] will contain the cab ids
     * @throws Exception if database error occurs
     */
    public void deleteCAB(String[] cabIds) throws Exception {
        try {
            // Each id is processed in turn: its CABDefinition rows are read for the audit before
            // deletion, then deleted, audited as "delete" and written to the system log.
            for (int i = 0; i < cabIds.length; i++) {
                logger.log(Level.FINE, "deletecab() cabid::{0}", cabIds[i]);
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), 0);
                DataObject cabDO = DataAccessUtil.getInstance().get("CABDefinition", crit);
                rUtil.delete(crit);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, cabDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "cab", new Long(cabIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", "CAB Id: " + cabIds[i] + " deleted", "", 2, 3);
            }
        } catch (Exception e) {
            // An exception stops the loop, so ids after a failing one are not processed, and the
            // exception is only printed, not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Builds a chart model that counts changes per priority, urgency, impact, category or change
     * type, filtered by the time criteria, the closed-status ids, the site, the widget's approval
     * filter and the trash criteria.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId, String widgetName) throws Exception {
        logger.log(Level.FINE, "getcvmodelforchart() mod: {0}, type: {1}, critTime: {2}, siteId: {3}", new Object[]{mod, type, critTime, siteId});
        Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
        // mod picks the grouping table: URGENCY, IMPACT and CATEGORY have their own definition
        // tables, CHANGETYPE takes the separate branch at the end, and any other value is treated
        // as PRIORITY.
        if (!mod.equals("CHANGETYPE")) {
            String tableName = "PriorityDefinition";
            String columnName = "PRIORITYNAME";
            String pkCol = "PRIORITYID";
            if (mod.equals("URGENCY")) {
                tableName = "UrgencyDefinition";
                columnName = "NAME";
                pkCol = "URGENCYID";
            } else if (mod.equals("IMPACT")) {
                tableName = "ImpactDefinition";
                columnName = "NAME";
                pkCol = "IMPACTID";
            } else if (mod.equals("CATEGORY")) {
                tableName = "CategoryDefinition";
                columnName = "CATEGORYNAME";
                pkCol = "CATEGORYID";
            } else {
                mod = "PRIORITY";
            }
            // Columns are wrapped in maximum() and re-aliased so each group yields one value per
            // column next to the count; for CATEGORY the aliases are ChangeDetails.CATEGORYID,
            // CategoryDefinition.CATEGORYID and CategoryDefinition.CATEGORYNAME.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");
            Column colType = Column.getColumn("ChangeDetails", pkCol).maximum();
            colType.setColumnName(pkCol);
            colType.setColumnAlias("ChangeDetails." + pkCol);
            Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
            colorCodePK.setColumnName(pkCol);
            colorCodePK.setColumnAlias(tableName + "." + pkCol);

            sql.addSelectColumn(col);

            // The IMPACT branch adds the same aggregated ChangeDetails key column as the other
            // branch, so both produce the same select, group-by and join shape.
            if (mod.equals("IMPACT")) {
                Column cc = Column.getColumn("ChangeDetails", pkCol).maximum();
                cc.setColumnName(pkCol);
                cc.setColumnAlias("ChangeDetails." + pkCol);
                sql.addSelectColumn(cc);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            } else {
                sql.addSelectColumn(colType);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            }

            // count() of CHANGEID gives the per-group number of changes in the model.
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());

            sql.addSelectColumn(colorCodePK);

            Column col1 = Column.getColumn(tableName, columnName).maximum();
            col1.setColumnName(columnName);
            col1.setColumnAlias(tableName + "." + columnName);
            sql.addSelectColumn(col1);
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
            Long cancelID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
            // WFSTATUSID is filtered against the Close stage's Completed and Canceled ids.
            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), new Long[]{compID, cancelID},
                    9);
            Criteria apprCri = null;
            // widgetName chooses the approval filter: ChangeByType compares APPR_STATUSID with 2
            // using operator 0, UnapprovedChangeByType using operator 1, and any other name adds
            // none.
            if (widgetName.equals("ChangeByType")) {
                apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
            } else if (widgetName.equals("UnapprovedChangeByType")) {
                apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 1);
            }
            Criteria siteCri = null;
            // A null siteId is passed as "-2" to the site and group restriction; when that returns
            // null, no site criteria is added.
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? "-2" : siteId);
            Criteria criteria = critTime.and(compCri);
            if (siteCri != null) {
                criteria = criteria.and(siteCri);
            }
            if (apprCri != null) {
                criteria = criteria.and(apprCri);
            }
            criteria = criteria.and(trashCriteria);
            sql.setCriteria(criteria);
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(sql);
            logger.log(Level.FINE, "getcvmodelforchart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        }
        // The change type branch groups on CHANGETYPEID and also returns the type's COLORCODE
        // under the alias COLORCODE and its key under the alias CTID.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
        col.setColumnName("CHANGEID");
        col.setColumnAlias("CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID").maximum();
        colType.setColumnName("CHANGETYPEID");
        colType.setColumnAlias("CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE").maximum();
        colorCode.setColumnName("COLORCODE");
        colorCode.setColumnAlias("COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID").maximum();
        colorCodePK.setColumnName("CHANGETYPEID");
        colorCodePK.setColumnAlias("CTID");
        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long cancelID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), new Long[]{compID, cancelID},
                9);
        Criteria apprCri = null;
        if (widgetName.equals("ChangeByType")) {
            apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
        } else if (widgetName.equals("UnapprovedChangeByType")) {
            apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 1);
        }
        Criteria siteCri = null;
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? "-2" : siteId);
        Criteria criteria = critTime.and(compCri);
        if (siteCri != null) {
            criteria = criteria.and(siteCri);
        }
        if (apprCri != null) {
            criteria = criteria.and(apprCri);
        }
        criteria = criteria.and(trashCriteria);
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, 100));
        CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(sql);
        logger.log(Level.FINE, "getcvmodelforchart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return impl;
    }

    /**
     * Counts changes per change type without aggregating the other columns, filtered by the time
     * criteria, APPR_STATUSID 2, the Completed-status criteria and an optional site restriction;
     * no trash criteria is added.
     */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
        logger.log(Level.FINE, "getcvmodelforchangetypechart() cri: {0}, siteId: {1}", new Object[]{critTime, siteId});
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID");

        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(col.count());
        sql.addGroupByColumn(colType);
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        // Only the Completed id is used here; the Canceled id takes no part.
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
        Criteria siteCri = null;
        // Unlike getCVModelForChart, a null siteId skips the site restriction instead of passing
        // "-2".
        if (siteId != null) {
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
        }
        if (siteCri != null) {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }

        sql.setRange(new Range(0, 100));
        logger.log(Level.FINE, "getcvmodelforchangetypechart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return HdSelectQueryUtil.getInstance().getTableModel(sql);
    }

    /*
     * Method used to get the DataObject containing the ChangeRequesterID, ChangeOwnerID, ChangeManagerID
     * 
     * @param changeId changeId a new instance or existing instance	
     * @return DataObject used to get the every request details.
     * @throws Exception if database error occurs
     */

    public DataObject getCmCoCrDO(Long changeId) throws Exception {
        // The thread-local map from ChangeManagementUtil must be present; its "ChangeDetailsFull"
        // DataObject is returned as is when set, even though it is not limited to the three role
        // columns.
        logger.log(Level.FINER, "getcmcocrdo() changeid::{0}", changeId);
        // Prefer the change details already cached in the thread local map
        HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();
        DataObject dObj = (DataObject) hMapLcl.get("ChangeDetailsFull");
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: {0}", dObj);
        if (dObj == null) {
            // The fallback query selects the owner, manager and initiator ids with CHANGEID, and
            // addAaaUserToSQL adds the user data for each under the aliases ChangeOwner,
            // ChangeRequester and ChangeManager.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            pcUtil.addAaaUserToSQL(sq, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
            pcUtil.addAaaUserToSQL(sq, "INITIATORID", "ChangeDetails", "ChangeRequester");
            pcUtil.addAaaUserToSQL(sq, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
            Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
            sq.setCriteria(crit);
            dObj = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: {0}", dObj);
        }
        return dObj;
    }

    /**
     * Method used to get the DataObject containing the
     * CHNAGE_ROLE_USER_MAPPING by corresponding change ID
     *
     * @param changeId changeId a new instance or existing instance
     * @return DataObject used to get the every request details.
     * @throws Exception if database error occurs
     */
    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception {
        // All ChangeRoleUserMapping rows of the change, read from the database on each call.
        logger.log(Level.FINE, "getchangeroelusermappingdo() changeid::{0}", changeId);
        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId.longValue()), 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "getchangeroleusermappingdo() dobj::{0}", dObj);
        return dObj;
    }

    /**
     * Method used to get the HashSet containing the user ids mapped to the
     * given roles for a change
     *
     * @return HashSet of user ids for the given roles.
     * @throws Exception if database error occurs
     */
    public HashSet<Long> getFilteredRoleIDs(Long changeId, ArrayList<String> roles) throws Exception {
        logger.log(Level.INFO, "getfilteredroleids() criteria to appled for roles ::{0}", roles);
        ArrayList<Long> roleIds = new ArrayList<Long>();
        // Role names are turned into ids through ChangeAdminUtil; the mapping rows are then
        // filtered on ROLEID against that list.
        for (int i = 0; i < roles.size(); i++) {
            Long roleId = ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
            roleIds.add(roleId);

        }

        // The result is a HashSet, so a user mapped under several of the given roles appears once.
        HashSet<Long> userIds = new HashSet<Long>();
        DataObject dObj = getChangeRoleUserMappingDO(changeId);
        Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleIds.toArray(), 8);

        Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", crit);

        while (roleItr.hasNext()) {

            Row useridRow = (Row) roleItr.next();
            userIds.add((Long) useridRow.get("USERID"));

        }
        logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::{0}", userIds);
        return userIds;
    }

    /**
     * Method used to delete the keys for Non login users
     *
     * @param changeId change id
     * @param usersToBeDeleted user ids
     * @throws Exception if database error occurs
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList usersToBeDeleted) throws Exception {
        // Deletes the non-login keys of changeId for the listed users in one delete call;
        // usersToBeDeleted must not be null.
        logger.log(Level.FINE, "deletenonloginkeys() changeid: {0}, userstobedeleted: {1}", new Object[]{changeId, usersToBeDeleted});
        Criteria delCrit = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, 0);
        Criteria delCrit1 = delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), usersToBeDeleted.toArray(), 8));
        logger.log(Level.FINE, "deletenontloginkeys() cri::" + delCrit1);
        rUtil.delete(delCrit1);

    }

    /**
     * Method used to get the hashmap containing the ChangeId,corresponding
     * ChangeTypeId
     *
     * @return HashMap used to get the every change type id.
     * @throws Exception if database error occurs
     */
    public HashMap getUnapprovedChangesforGV(Criteria critTime, Long siteID) throws Exception {
        // Returns changes keyed by change id string, each with title, type id, color code and type
        // name, filtered by APPR_STATUSID 1, DELETEDTIME, the Completed and Canceled status
        // criteria and the site restriction.
        logger.log(Level.FINER, "getunapprovedchangesforGV() cri: {0}, siteid: {1}", new Object[]{critTime, siteID});
        HashMap innerMap = new LinkedHashMap();
        HashMap outerMap = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejID, 1);

        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(1l),
                0);
        apprCri = apprCri.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0));
        Criteria siteCri = null;
        // A null siteID is passed as "-2" to the site and group restriction.
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID == null ? "-2" : siteID.toString());
        if (siteCri != null) {
            sql.setCriteria(compCri.and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(compCri.and(apprCri));
        }
        // Rows are sorted on CREATEDTIME with the ascending flag false and limited by Range(0,
        // 100); the LinkedHashMap keeps that order.
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails", "CREATEDTIME"), false));
        sql.setRange(new Range(0, 100));
        logger.log(Level.FINE, "getunapprovedchangesforGV():: {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        while (iter.hasNext()) {
            Row change = (Row) iter.next();
            String changeId = change.get("CHANGEID").toString();
            String title = change.get("TITLE").toString();
            String colorCode = "";
            String typeName = "";
            if (outerMap.get(changeId) == null) {
                innerMap = new HashMap();
            }
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            // Type details come from the joined ChangeTypeDefinition rows in the same DataObject;
            // a change with no type keeps "" for color code and type name.
            if (changeTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0);
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                colorCode = ctRow.get("COLORCODE").toString();
                typeName = ctRow.get("NAME").toString();
            }

            innerMap.put("title", title);
            innerMap.put("typeid", changeTypeId);
            innerMap.put("colorcode", colorCode);
            innerMap.put("typename", typeName);
            outerMap.put(changeId, innerMap);
            logger.log(Level.FINER, "getunapprovedchangesforgv() map:: {0}", outerMap);
        }
        return outerMap;
    }

    /**
     * Get the changes that are not closed and not in approval status 2, with their change type details.
     * @return HashMap of changes keyed by change id
     * @throws Exception
     */
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria critTime, Long siteID) throws Exception {

        // Same query shape as getUnapprovedChangesforGV, but with APPR_STATUSID 2, with critTime
        // applied and no DELETEDTIME filter, and returned as a HashMap keyed by the Long CHANGEID.
        logger.log(Level.FINE, "getapprovedchangesforGV() crit: {0}, siteid: {1}", new Object[]{critTime, siteID});

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);

        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));

        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");

        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejID, 1);
        compCri = compCri.and(compCri1);

        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
        Criteria siteCri = null;
        siteCri = (ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID == null ? "-2" : siteID.toString()));
        if (siteCri != null) {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }
        sql.setRange(new Range(0, 100));

        logger.log(Level.FINE, "getapprovedchangesforGV() sql:: {0}", RelationalAPI.getInstance().getSelectSQL(sql));

        DataObject daob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "getapprovedchangesforGV() dataobject:: {0}", daob);

        HashMap<Long, HashMap> data = new HashMap<Long, HashMap>();
        Iterator iter = daob.getRows("ChangeDetails");
        while (iter.hasNext()) {
            Row change = (Row) iter.next();
            HashMap chData = new HashMap();
            data.put((Long) change.get("CHANGEID"), chData);
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            chData.put("CHANGEID", change.get("CHANGEID"));
            chData.put("CHANGETYPEID", changeTypeId);
            chData.put("TITLE", change.get("TITLE"));
            // COLORCODE and NAME are added only for changes that have a type, so consumers must
            // allow for their absence.
            if (changeTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0);
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                chData.put("COLORCODE", ctRow.get("COLORCODE"));
                chData.put("NAME", ctRow.get("NAME"));
            }
        }
        logger.log(Level.FINE, "getapprovedchangesforgv() data:: {0}", data);
        return data;
    }

    /**
     * Base query over ChangeRoleUserMapping with every column.
     */
    public SelectQueryImpl getChangeRoleUserMappingSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
        return sql;
    }

    /**
     * Returns role id to a list of [id, name, email] entries for the change, covering users,
     * groups and the all-technicians label, read row by row from a raw DataSet.
     */
    public HashMap<Long, ArrayList> getGivenChangeRoles(Long changeId) throws Exception {
        logger.log(Level.FINE, "getgivenchangeroles() changeid:: {0}", changeId);
        Connection con = null;
        DataSet vals = null;
        HashMap<Long, ArrayList> idVsUsers = new HashMap<Long, ArrayList>();
        try {
            SelectQueryImpl sq = getChangeRoleUserMappingSQL();

            String[] col1 = {"USERID"};
            String[] col2 = {"USER_ID"};
            String[] col3 = {"GROUPID"};
            // The user, queue, contact and email tables are joined so each mapping row carries the
            // name or queue name and the email that the entry needs.
            sq.addJoin(new Join("ChangeRoleUserMapping", "AaaUser", col1, col2, 1));
            sq.addJoin(new Join("ChangeRoleUserMapping", "QueueDefinition", col3, new String[]{"QUEUEID"}, 1));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));

            sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId.longValue()), 0);
            sq.setCriteria(crit);

            SortColumn sortBy = new SortColumn(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), true);
            sq.addSortColumn(sortBy);

            // A connection is taken from RelationalAPI; both it and the DataSet are closed in the
            // finally block.
            con = relApi.getConnection();
            // MDHSettings adds its helpdesk criteria to the query before it runs.
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            vals = relApi.executeQuery(sq, con);
            while (vals.next()) {
                Long roleId = (Long) vals.getValue("ROLEID");
                ArrayList<ArrayList> usersArr = null;
                // The role's list is created and stored before the row is examined, so a role
                // whose rows are all skipped still maps to an empty list.
                usersArr = idVsUsers.get(roleId);

                if (usersArr == null) {
                    usersArr = new ArrayList<ArrayList>();
                    idVsUsers.put(roleId, usersArr);
                }

                Long userId = (Long) vals.getValue("USER_ID");
                String name = (String) vals.getValue("FIRST_NAME");
                Long groupId = (Long) vals.getValue("GROUPID");
                // A row with neither user nor group but with LABELID equal to ALL_TECH_ID becomes
                // an entry whose id is ALL_TECH_ID and whose name is "$" plus the localized
                // sdp.request.share.alltechs text.
                if (userId == null && groupId == null && UserAdminUtil.ALL_TECH_ID.equals(vals.getValue("LABELID"))) {
                    userId = UserAdminUtil.ALL_TECH_ID;
                    name = "$" + rUtil.getLocalisedValue(null, "sdp.request.share.alltechs");
                } else if (userId == null && groupId != null) {
                    // A group mapping uses the group id as the entry id and the queue name as its
                    // name.
                    userId = groupId;
                    name = (String) vals.getValue("QUEUENAME");
                } else if (userId == null) {
                    // Rows with no user, no group and no all-technicians label are skipped.
                    continue;
                }
                String emailID = (String) vals.getValue("EMAILID");
                // An empty email string is stored as null.
                if ("".equals(emailID)) {
                    emailID = null;
                }
                ArrayList user = new ArrayList(3);
                user.add(userId);
                user.add(name);
                user.add(emailID);
                usersArr.add(user);
            }
        } finally {
            DBUtilities.closeQuietly(vals);
            DBUtilities.closeQuietly(con);
        }

        return idVsUsers;
    }

    /**
     * Base query over ChangeTypeDefinition with every column.
     */
    public SelectQueryImpl getChangeTypeSQL() throws Exception {
        SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
        typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "*"));
        return typeSql;
    }

    /**
     * Caches all change type rows, deleted ones included, under CHANGETYPEMAP;
     * deleteColorCodeConfiguration reads its audit snapshots from it.
     */
    public DataObject getChangeTypeDO() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
        DataObject typeDO = (DataObject) CacheUtil.getFromCache("CHANGETYPEMAP", tableNames, true);
        if (typeDO == null) {
            SelectQueryImpl typeSql = this.getChangeTypeSQL();
            typeDO = DataAccessUtil.getInstance().get(typeSql);
            CacheUtil.addToCache("CHANGETYPEMAP", typeDO, tableNames);
        }
        logger.log(Level.FINER, "getchangetypedo() do::: {0}", typeDO);
        return typeDO;
    }

    /**
     * Returns "Colors", mapping type id to COLORCODE, and "Names", mapping type id to NAME, both
     * over all cached change types.
     */
    public HashMap<String, HashMap> getChangeTypeWithColorCodeMap() throws Exception {
        try {
            DataObject typeDO = this.getChangeTypeDO();
            Iterator iter = typeDO.getRows("ChangeTypeDefinition");
            HashMap<Long, String> colorCodes = new HashMap<Long, String>();
            HashMap<Long, String> changeTypes = new HashMap<Long, String>();
            HashMap vals = new HashMap();
            while (iter.hasNext()) {
                Row type = (Row) iter.next();
                colorCodes.put((Long) type.get("CHANGETYPEID"), (String) type.get("COLORCODE"));
                changeTypes.put((Long) type.get("CHANGETYPEID"), (String) type.get("NAME"));
            }
            vals.put("Colors", colorCodes);
            vals.put("Names", changeTypes);
            logger.log(Level.FINE, "change type with colordo:: {0}", vals);
            return vals;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Non-deleted change types cached under ACTIVECHANGE_TYPE_DETAILS, plus typeID with its name
     * from getAllChangeTypeDefinition when it is not active.
     */
    public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {
        logger.log(Level.FINE, "getactivechangetypedefinition() typeid:: {0}", typeID);
        try {
            HashMap hash = new HashMap();
            List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVECHANGE_TYPE_DETAILS", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChangeTypeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition", "ISDELETED"), Boolean.FALSE, 0));
                DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap((HashMap<Long, String>) hash);
                CacheUtil.addToCache("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
            }
            hash = new HashMap(data);
            if (typeID != null && hash.get(typeID) == null) {
                ReadOnlyMap fullMap = getAllChangeTypeDefinition();
                hash.put(typeID, fullMap.get(typeID));
                data = new ReadOnlyMap((Map) hash);
            }
            logger.log(Level.FINE, "active change type def:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * CHANGETYPEID to NAME for all change types, cached under ALLCHANGE_TYPE_DETAILS;
     * getTrimmedChangeDetails reads type names from it.
     */
    public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
        try {
            List tableNames = new ArrayList();
            ReadOnlyMap<Long, String> data;
            tableNames.add("ChangeTypeDefinition");
            data = (ReadOnlyMap) CacheUtil.getFromCache("ALLCHANGE_TYPE_DETAILS", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChangeTypeSQL();
                DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                HashMap hash = new HashMap();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap((Map) hash);
                logger.log(Level.FINE, "all change type def::", (Object)data);
                CacheUtil.addToCache("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fills serList with the change's SERVICEIDs and assList with its ASSETIDs; both lists are
     * out-parameters that are appended to, not cleared.
     */
    public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception {
        logger.log(Level.FINE, "getservicesassetlist() changeid: {0}, serlist: {1}, asslist: {2}", new Object[]{changeId, serList, assList});
        // One query joins ChangeToAsset and ChangeToService to the change, so both lists come from
        // a single fetch.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        sql.addSelectColumn(col);
        Column col1 = Column.getColumn("ChangeToAsset", "ID");
        sql.addSelectColumn(col1);
        col1 = Column.getColumn("ChangeToAsset", "ASSETID");
        sql.addSelectColumn(col1);
        Column col2 = Column.getColumn("ChangeToService", "*");
        sql.addSelectColumn(col2);
        String[] pkCol = {"CHANGEID"};
        sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pkCol, pkCol, 1));
        sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "getservicesssetslist() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        Iterator serIter = dataObject.getRows("ChangeToService");
        while (serIter.hasNext()) {
            Row serRow = (Row) serIter.next();
            serList.add((Long) serRow.get("SERVICEID"));
        }
        Iterator assIter = dataObject.getRows("ChangeToAsset");
        CMDBUtil.getInstance();
        while (assIter.hasNext()) {
            Row assRow = (Row) assIter.next();
            Long ciid = (Long) assRow.get("ASSETID");
            assList.add(ciid);
        }
    }

    /**
     * Builds {"EMERGENCY": {...}, "GENERAL": {...}}, each holding TEMPLATE_LIST and WORKFLOW_LIST
     * arrays of {"ANENTRY": [id, name]}, and keeps the given tId and wId listed even when they are
     * inactive.
     */
    public JSONObject getTemplateWFModel(String tId, String wId) {
        logger.log(Level.FINE, "gettemplatewfmodel() tid::" + tId + " wid::" + wId);
        JSONObject genAndEmerg = new JSONObject();
        try {
            JSONObject eTpltWFJson = new JSONObject();
            ArrayList eAllTplts = new ArrayList();
            // Emergency entries carry ids as strings, while the general lists below carry template
            // and workflow ids as Long, except for the appended tId and wId, which stay strings.
            ReadOnlyMap<Long, String> emTplts = this.getActiveEmergencyTemplates(null);
            boolean givenEmTpltPresent = false;
            Iterator<Long> itr = emTplts.keySet().iterator();
            while (itr.hasNext()) {
                JSONObject eTpltJson = new JSONObject();
                Long tpltIdL = itr.next();
                String tpltId = tpltIdL.toString();
                String tpltName = emTplts.get(tpltIdL);
                if (tId != null && tId.equals(tpltId)) {
                    givenEmTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }
            // The given template is appended to the emergency list only when it is not already
            // there and ChangeTemplateUtil reports it as an emergency template.
            if (!givenEmTpltPresent && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId)) {
                ArrayList aTplt = new ArrayList();
                JSONObject eTpltJson = new JSONObject();
                aTplt.add(tId);
                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }
            eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);
            ArrayList eAllWFs = new ArrayList();
            // Workflows come from ChangeWFConfigUtil through cwfUtil, which the constructor sets.
            ReadOnlyMap<Long, String> emWFs = cwfUtil.getActiveEmergencyWorkflows(null);
            Iterator<Long> itr1 = emWFs.keySet().iterator();
            boolean givenEmWfPresent = false;
            while (itr1.hasNext()) {
                JSONObject eWFJson = new JSONObject();
                Long WFIdL = itr1.next();
                String WFId = WFIdL.toString();
                String WFName = emWFs.get(WFIdL);
                if (wId != null && wId.equals(WFId)) {
                    givenEmWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }
            // Likewise, the given workflow is appended to the emergency list only when it is an
            // emergency workflow missing from the active list.
            if (!givenEmWfPresent && wId != null && cwfUtil.isEmergencyWorkflow(new Long(wId))) {
                ArrayList aWF = new ArrayList();
                JSONObject eWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(cwfUtil.getWorkflowName(wId));
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }
            eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);
            genAndEmerg.put("EMERGENCY", eTpltWFJson);
            JSONObject gTpltWFJson = new JSONObject();
            ArrayList gAllTplts = new ArrayList();
            ReadOnlyMap<Long, String> tpltMap = this.getActiveTemplates(null);
            Iterator itr2 = tpltMap.entrySet().iterator();
            boolean givenTpltPresent = false;
            while (itr2.hasNext()) {
                Map.Entry<Long, String> tpltPair = (Map.Entry) itr2.next();
                JSONObject gTpltJson = new JSONObject();
                Long tpltId1 = tpltPair.getKey();
                String tpltName1 = tpltPair.getValue();
                if (tId != null && tId.equals(tpltId1.toString())) {
                    givenTpltPresent = true;
                }
                ArrayList aTplt1 = new ArrayList();
                aTplt1.add(tpltId1);
                aTplt1.add(tpltName1);
                gTpltJson.put("ANENTRY", aTplt1);
                gAllTplts.add(gTpltJson);
            }
            // In the general lists the given template and workflow are appended whenever they are
            // missing, with no emergency check.
            if (!givenTpltPresent && tId != null) {
                ArrayList aTplt1 = new ArrayList();
                JSONObject gTpltJson = new JSONObject();
                aTplt1.add(tId);
                aTplt1.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                gTpltJson.put("ANENTRY", aTplt1);
                gAllTplts.add(gTpltJson);
            }
            gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);
            ArrayList gAllWFs = new ArrayList();
            ReadOnlyMap<Long, String> wfMap = cwfUtil.getActiveWorkflows(null);
            Iterator itr3 = wfMap.entrySet().iterator();
            boolean givenWfPresent = false;
            while (itr3.hasNext()) {
                Map.Entry<Long, String> wfPair = (Map.Entry) itr3.next();
                JSONObject gWFJson = new JSONObject();
                Long WFId = wfPair.getKey();
                String WFName = wfPair.getValue();
                if (wId != null && wId.equals(WFId.toString())) {
                    givenWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            if (!givenWfPresent && wId != null) {
                ArrayList aWF = new ArrayList();
                JSONObject gWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(cwfUtil.getWorkflowName(wId));
                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);
            genAndEmerg.put("GENERAL", gTpltWFJson);
        } catch (Exception e) {
            // Any failure is logged and the JSON built so far is returned, so a caller can receive
            // only the EMERGENCY part.
            logger.log(Level.SEVERE, " Exception while getting All Templates and WFs model", e.getMessage());
            return genAndEmerg;
        }
        logger.log(Level.FINE, "gettemplatewfmodel() model:: {0}", genAndEmerg);
        return genAndEmerg;
    }

    
    /**
     * Groups the technician's changes whose SCHEDULEDENDTIME falls within the startTime and
     * endTime bounds by day of the month, each day holding a list of change summaries.
     */
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
        logger.log(Level.FINE, "getchangecountfortech() techid: {0}, starttime: {1}, endtime: {2}", new Object[]{techId, startTime, endTime});
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), 4);
        Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), 6);
        Criteria timeCrit = startCrit.and(endCrit);
        // The user criteria from the three-argument overload includes shared changes, and the
        // trash criteria on DELETEDTIME is ANDed onto it.
        Criteria roleCrit = getCritieriaForChangeIdsAssociatedWithUser(null, null, techId);
        Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
        sql.setCriteria(timeCrit.and(roleCrit).and(trashCriteria));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        HashMap techCounts = new HashMap();
        while (iter.hasNext()) {
            Row woRow = (Row) iter.next();
            Long dueByTime = (Long) woRow.get("SCHEDULEDENDTIME");
            // Rows with no SCHEDULEDENDTIME are skipped.
            if (dueByTime == null) {
                continue;
            }
            Date dueDate = new Date(dueByTime.longValue());
            // The key is Date.getDate(), the day of the month only, so changes due on the 5th of
            // two different months share key 5.
            Object key = Integer.valueOf(dueDate.getDate());
            ArrayList list = (ArrayList) techCounts.get(key);
            if (list == null) {
                list = new ArrayList();
            }
            HashMap values = new HashMap();
            values.put("ITEMID", woRow.get("CHANGEID"));
            values.put("TITLE", woRow.get("TITLE"));
            values.put("DESCRIPTION", woRow.get("DESCRIPTION"));
            values.put("STATUSID", woRow.get("WFSTATUSID"));
            values.put("STAGEID", woRow.get("WFSTAGEID"));
            values.put("PRIORITYID", woRow.get("PRIORITYID"));
            list.add(values);
            techCounts.put(key, list);
        }
        logger.log(Level.FINE, "getchangecountfortech() map::{0}", techCounts);
        return techCounts;
    }

	
	//Fetches the status comments of a change for all stages up to the current one, newest first.
    public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {
        try {
            logger.log(Level.FINE, "getlatestapprovaldecisionDO() changeid: {0}, current stage id: {1}", new Object[]{changeId, currentStageId});
            // The stage list is taken from getAllStageDefinition in STAGEVSORDER order, up to and
            // including currentStageId.
            ReadOnlyMap allStage = getAllStageDefinition();
            Iterator stageItr = allStage.keySet().iterator();
            ArrayList stagesUptoCurrentStage = new ArrayList();
            // Example: if currentStageId is the Approval stage's id, the list holds the
            // Submission, Planning and Approval ids; an id that is not found leaves every stage in
            // the list.
            while (stageItr.hasNext()) {
                Long stageId = (Long) stageItr.next();
                stagesUptoCurrentStage.add(stageId);
                if (stageId.equals(currentStageId)) {
                    break;
                }
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
            sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
            Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0);
            cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stagesUptoCurrentStage.toArray(), 8));
            sql.setCriteria(cri);
            List sortlist = new ArrayList();
            SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), false);
            sortlist.add(sc);
            sql.addSortColumns(sortlist);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            return dataObject;
        } catch (Exception e) {
            // On any exception the trace is printed and null is returned instead of a DataObject.
            e.printStackTrace();
        }
        return null;
    }

	
    /**
     * Counterpart of getApprovedStatusId for the four names in statusArray, returning the first
     * prominent match in the stage, or null.
     */
    public Long getRejectedStatusId(Long stageId) throws Exception {
        try {
            logger.log(Level.FINE, "getrejectedstatusid() stageid::{0}", stageId);
            String[] statusArray = {"Rejected", "Implementation - Back Out", "Review - Failed", "Canceled"};
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8);
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));
            logger.log(Level.FINE, "criteria for rejected statusid:::", cri);
            DataObject dobj = getStatusDOForStage(stageId);
            Row row = dobj.getRow("Change_StatusDefinition", cri);
            Long statusId = (Long) row.get("WFSTATUSID");
            logger.log(Level.FINE, "rejected statusid:::", statusId);
            return statusId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	
    /**
     * For each stage from getAllStageDefinition, stores a map holding approvedId and rejectedId,
     * either of which may be null when the stage has no prominent match.
     */
    public HashMap getApprovedRejectedId() throws Exception {
        // Returns, per stage, a hashmap of the approved id and the rejected id.
        HashMap innerMap = new HashMap();
        HashMap outerMap = new HashMap();
        ReadOnlyMap stageMap = getAllStageDefinition();
        Iterator stageItr = stageMap.entrySet().iterator();
        while (stageItr.hasNext()) {
            Map.Entry me = (Map.Entry) stageItr.next();
            Long stageVal = (Long) me.getKey();
            if (outerMap.get(stageVal) == null) {
                innerMap = new HashMap();
            }
            Long approvedId = getApprovedStatusId(stageVal);
            Long rejectedId = getRejectedStatusId(stageVal);
            innerMap.put("approvedId", approvedId);
            innerMap.put("rejectedId", rejectedId);
            outerMap.put(stageVal, innerMap);
        }
        logger.log(Level.FINE, "getapprovedrejectedid() map::{0}", outerMap);
        return outerMap;
    }

    
    /**
     * Inserts a ChangeTypeDefinition row from the name, desc, color and ispreapproved values in
     * requestMap, then writes the admin audit and the system log; configType only labels the log.
     */
    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        logger.log(Level.FINE, "addcolorcodeconfiguration() configtype: {0}, requestmap: {1}", new Object[]{configType, requestMap});
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        DataObject ctDO = rUtil.constructDataObject();
        Row ctRow = new Row(tableName);
        typeBuf.append(configType + " details\n");
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");
        ctDO.addRow(ctRow);
        ctDO = rUtil.add(ctDO);
        logger.log(Level.FINER, "addcolorcodeconfiguration() ctdo::{0}", ctDO);
        // The new CHANGETYPEID is read from ctRow after the add and used as the audit's entity id.
        Long changeTypeId = ctRow.getLong(columnName);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "change_type", changeTypeId, null));
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);
        return ctDO;
    }

    
    /**
     * Loads the change type by ctId, keeps a clone as the audit's old state, overwrites its fields
     * from requestMap and saves it.
     */
    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
            logger.log(Level.FINE, "updatecolorcodeconfiguration() configtype: {0}, requestmap: {1}", new Object[]{configType, requestMap});
            StringBuffer typeBuf = new StringBuffer();
            String tableName = "ChangeTypeDefinition";
            String columnName = "CHANGETYPEID";
            String ctId = requestMap.get("ctId").toString();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ctId, 0));
            DataObject ctDO = DataAccessUtil.getInstance().get(sql);
            DataObject oldDO = (DataObject) ctDO.clone();
            Row ctRow = ctDO.getRow(tableName);
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            // ispreapproved is parsed with Boolean.valueOf on its string form, so only "true" in
            // any letter case gives true; a missing key throws.
            ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
            typeBuf.append(configType + " details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
            // ISDELETED is taken from requestMap as is, without parsing.
            ctRow.set("ISDELETED", requestMap.get("isdeleted"));
            ctDO.updateRow(ctRow);
            logger.log(Level.FINER, "updatecolorcodeconfiguration() do::{0}", ctDO);
            ctDO = rUtil.update(ctDO);
            Long changeTypeId = Long.valueOf(ctId);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_type", changeTypeId, null));
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);
            return ctDO;
    }

    
    /**
     * Deletes each listed change type, falling back to marking it deleted when the delete fails;
     * returns "success" only if every delete went through.
     */
    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception {
        logger.log(Level.FINE, "deletecolorcodeconfiguration() configtype: {0}, configid: {1}", new Object[]{configType, configIds});
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < configIds.length; i++) {
            ids.add(new Long(configIds[i]));
            DataObject oldDO = null;
            try {
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                logger.log(Level.FINE, "deletecolorcodeconfiguration() crit::{0}", crit);
                // The old row is taken from the cached change type DataObject before the delete,
                // so the audit can show what was removed.
                oldDO = getChangeTypeDO().getDataObject("ChangeTypeDefinition", crit);
                rUtil.delete(crit);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "change_type", new Long(configIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                // Deleting failed, so the change type is only marked as deleted.
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                rUtil.update(sql);
                // The snapshot after the flag update is again read from getChangeTypeDO and
                // audited as an "edit" against the earlier one.
                DataObject newDO = getChangeTypeDO().getDataObject("ChangeTypeDefinition", cri);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_type", new Long(configIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);
                // One failed delete makes the whole result "failure", while the remaining ids are
                // still processed.
                successMsg = "failure";
            }
        }
        return successMsg;
    }

     
    /**
     * Caches the CABs joined with their members and the members' AaaUser rows under
     * CHANGE_ALL_CAB, registered against all three tables.
     */
    public DataObject getAllCABDO() throws Exception {
        List chgCABTables = new ArrayList();
        chgCABTables.add("CABDefinition");
        chgCABTables.add("CABMembers");
        chgCABTables.add("AaaUser");
        DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB", chgCABTables, true);
        if (chgCABDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("CABDefinition"));
            sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sqlImpl.addJoin(new Join("CABDefinition", "CABMembers", new String[]{"CABID"}, new String[]{"CABID"}, 1));
            sqlImpl.addJoin(new Join("CABMembers", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
            // Sorted on CAB NAME, then on member FIRST_NAME, both ascending.
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            logger.log(Level.FINE, "sql in getall cab:: {0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));
            chgCABDO = DataAccessUtil.getInstance().get(sqlImpl);
            CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
        }
        return chgCABDO;
    }

    
    // fetch the change details needed for a project
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception{
           
           // Selects the change's summary columns together with its ChangeToDescription row.
           SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
           sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
           String[] pkCol = {"CHANGEID"};
           sql.addJoin(new Join("ChangeDetails","ChangeToDescription",pkCol,pkCol,1));
           sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
           DataObject dob = DataAccessUtil.getInstance().get(sql);
           Map map = new HashMap();
           // A change id with no ChangeDetails row gives an empty map.
           if(dob.containsTable("ChangeDetails")){
               Row row = dob.getRow("ChangeDetails");
                map.put("TITLE", row.get("TITLE"));
                map.put("PRIORITYID", (Long) row.get("PRIORITYID"));
                map.put("SCHEDULEDENDTIME", (Long) row.get("SCHEDULEDENDTIME"));
                map.put("WFSTAGEID", (Long) row.get("WFSTAGEID"));
                map.put("WFSTATUSID", (Long) row.get("WFSTATUSID"));
                map.put("TECHNICIANID", (Long) row.get("TECHNICIANID"));
                map.put("CHANGEMANAGERID", (Long) row.get("CHANGEMANAGERID"));
              if(dob.containsTable("ChangeToDescription")){
                  Row row1 = dob.getRow("ChangeToDescription");
                 String fullDesc =(String) row1.get("FULL_DESCRIPTION");
                  // A present FULL_DESCRIPTION gets inline image tokens appended for the change; a
                  // null one is stored as "".
                  if (fullDesc != null) {
                             fullDesc = InlineImageUtil.getInstance().appendImageToken(fullDesc, "change", changeid);
                        } else {
                             fullDesc = "";
                        }
                 map.put("FULL_DESCRIPTION", fullDesc);
              }
                // Requester, department id and department name all derive from INITIATORID through
                // ServiceDeskUtil.
                map.put("REQUESTERID", row.get("INITIATORID"));
                map.put("REQUESTER",ServiceDeskUtil.getInstance().getUserName((Long) row.get("INITIATORID")));
                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID((Long) row.get("INITIATORID"));
                map.put("DEPARTMENTID", deptId);
                map.put("DEPARTMENT", ServiceDeskUtil.getInstance().getDepartmentName(deptId));
               }
           return map;
       }

    
    /**
     * Returns display-ready values for a change: stage and status display names, priority name,
     * technician name, type name, and the scheduled end time formatted for the current user.
     */
    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashMap map = new HashMap();
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");
            map.put("CHANGEID", row.get("CHANGEID"));
            map.put("TITLE", row.get("TITLE"));
            // Stage and status names come from the WFSTAGEID and WFSTATUSID columns through
            // ChangeAdminUtil.
            map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long) row.get("WFSTAGEID")));
            map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true));
            map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long) row.get("PRIORITYID")));
            // A missing technician or end time shows the sdp.common.na text.
            map.put("TECHNICIAN", SDUtil.getTechName((Long) row.get("TECHNICIANID"), "sdp.common.na"));
            ReadOnlyMap changeTypes = getAllChangeTypeDefinition();
            map.put("CHANGETYPE", (String) changeTypes.get((Long) row.get("CHANGETYPEID")));
            map.put("SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("SCHEDULEDENDTIME"), "sdp.common.na"));
            map.put("OWNERID", row.get("TECHNICIANID"));
        }
        return map;
    }

    /**
     * Maps the display names of the ChangeManager, ChangeOwner and ChangeRequester roles to the
     * keys CHANGEMANAGER, TECHNICIAN and INITIATOR.
     */
    public Map getCMCOCRDisplayNames() throws Exception {
        HashMap CMCOCRMap = new HashMap();
        try {
            DataObject roleDO = getChangeRolesDO();
            if (roleDO != null) {
                logger.log(Level.FINE, "Role's Dataobject{0}", roleDO);

                Iterator roleIter = roleDO.getRows("ChangeRoles");
                while (roleIter.hasNext()) {
                    Row roleRow = (Row) roleIter.next();
                    String roleName = (String) roleRow.get("NAME");
                    if (roleName.equals("ChangeManager")) {
                        CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeOwner")) {
                        CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeRequester")) {
                        CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
                    }
                }
                logger.log(Level.FINE, "Role's DisplayNames{0}", CMCOCRMap);
            }
        } catch (Exception e) {
            // On failure it logs and returns whatever entries were found before the error.
            logger.log(Level.SEVERE, "Exception while fetching display names for cm,co,cr", e);
        }
        return CMCOCRMap;
    }

    /**
     * Base query for change triggers: every ChangeDetails column together with every
     * ChangeToService column, joined on CHANGEID.
     */
    public SelectQueryImpl getChangeTriggerQuery() {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));

        // Joins
        String[] change = {"CHANGEID"};
        String[] changeToService = {"CHANGEID"};
        Join changeWithServiceJoin = new Join("ChangeDetails", "ChangeToService", change, changeToService,
                2);
        sqi.addJoin(changeWithServiceJoin);
        //Columns
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));

        return sqi;
    }

    
    /**
     * Finds the change and stage an attachment belongs to: change-level attachments report the
     * Submission stage, and description attachments report their descriptive field's STAGEID.
     */
    public HashMap getChangeInfoForAttachment(String attachID){
        HashMap changeInfo = new HashMap();
        try{
            // Both tables are queried on every call; the change-level table is checked first.
            DataObject chgFile = dataAccess.get("ChangeFileAttachment",new Criteria(Column.getColumn("ChangeFileAttachment", "ATTACHMENTID"), attachID, 0));
            DataObject chgDescFile = dataAccess.get(Arrays.asList("ChangeDescriptionToAttachments","ChangeDescriptiveField"),new Criteria(Column.getColumn("ChangeDescriptionToAttachments", "ATTACHMENTID"), attachID, 0));
            Long stageID=null;
            String changeID = null;
            if(chgFile.containsTable("ChangeFileAttachment")){
                stageID = ChangeAdminUtil.getInstance().getStageId("Submission");
                changeID = chgFile.getRow("ChangeFileAttachment").get("CHANGEID").toString();
            }else if(chgDescFile.containsTable("ChangeDescriptionToAttachments")){
                Row descRow = chgDescFile.getRow("ChangeDescriptiveField");
                changeID = descRow.get("CHANGEID").toString();
                stageID = descRow.getLong("STAGEID");
            }
            // When neither table holds the attachment both values stay null, and after an
            // exception the returned map may be empty.
            changeInfo.put("STAGEID", stageID);
            changeInfo.put("CHANGEID", changeID);
        }catch(Exception e){
            e.printStackTrace();
        }
        return changeInfo;
    }

    
    /**
     * Lists the change's services as {id, text} maps, with names from SDUtil.serviceDefinition,
     * sorted by StringUtil.sortListOfHashmaps.
     */
    public ArrayList<HashMap> getServicesForChange(Long changeId) throws Exception {
        
        ArrayList services = new ArrayList();
        ArrayList<HashMap> toSortServices = new ArrayList();
        // A throwaway list takes the assets; only the services are used.
        getServicesAssetsList(changeId, services,new ArrayList());
        Iterator iter = services.iterator();
        Hashtable servicesOptions = SDUtil.serviceDefinition();
        while (iter.hasNext()) {
            HashMap serObj = new HashMap();
            Long serviceid = (Long) iter.next();
            String ciName = (String) servicesOptions.get(serviceid);
            serObj.put("id", serviceid);
            serObj.put("text", ciName);
            toSortServices.add(serObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(toSortServices);
        return toSortServices;
    }

    
    /**
     * Selects Change_ApprovalLevel rows for approval details whose APPROVERID is userID, with an
     * additional OBO_APPROVERID condition; a non-null changeId narrows the rows to one change.
     */
    public DataObject getChangeApprovalsDOForBackupApprover(Long userID, Long changeId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),userID,0);
        cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),null,1));
        // getCritieriaForChangeIdsAssociatedWithUser passes a null changeId to get the levels of
        // every change.
        if(changeId != null){
            cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"),changeId,0));
        }
        sql.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        return dobj;
    }

    
    /**
     * Returns the COLUMNALIASESID of the first alias row whose COLUMNNAME equals colName,
     * searching within the column alias DataObject from ChangeTemplateODAPIUtil.
     */
    public Long getMappedColumnAliasesId(String colName) throws Exception{
        DataObject udfDO = ChangeTemplateODAPIUtil.getInstance().getChangeColumnAliasDO();
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0);
        Long aliasId = (Long)udfDO.getDataObject("ColumnAliases",cri).getFirstRow("ColumnAliases").get("COLUMNALIASESID");
        return aliasId;
    }

    
    /**
     * Sorts the used change UDF column names into text, long and date lists by substring; a name
     * containing several markers lands in each matching list.
     */
    public JSONObject getAllUsedChangeUDFNames() throws Exception{
        DataObject udfDO = ChangeTemplateODAPIUtil.getInstance().getChangeColumnAliasDO();
        Iterator rows = udfDO.getRows("ColumnAliases");
        JSONArray usedTextNames = new JSONArray();
        JSONArray usedLongNames = new JSONArray();
        JSONArray usedDateNames = new JSONArray();
        JSONObject changeUDFNames = new JSONObject();
        while(rows.hasNext()){
            Row urow = (Row)rows.next();
            String name = (String)urow.get("COLUMNNAME");
            if(name.contains("UDF_CHAR")){
                usedTextNames.put(name);
            }
            if(name.contains("UDF_LONG")){
                usedLongNames.put(name);
            }
            if(name.contains("UDF_DATE")){
                usedDateNames.put(name);
            }
        }
        changeUDFNames.put("usedTextNames", usedTextNames);
        changeUDFNames.put("usedLongNames", usedLongNames);
        changeUDFNames.put("usedDateNames", usedDateNames);
        return changeUDFNames;
    }

    
    /**
     * Fills two caller-supplied maps from the change UDF aliases: column name to the ids of the
     * templates that map it, and column name to its stage id.
     */
    public void populateChangeUDFMappedValues(final HashMap<String, JSONArray> templateMappedValues, final HashMap<String, Long> stageMappedValues) throws Exception{
        SelectQueryImpl changeUDFSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        changeUDFSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        // Only aliases of the Change_Fields table are read.
        changeUDFSql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", 0));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "UDF_Mapping_ID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "TEMPLATEID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "StageId"));
        changeUDFSql.addJoin(new Join("ColumnAliases", "ChangeTemplate_UDF_Mapping", new String[]{"COLUMNALIASESID"}, new String[]{"Column_Aliases_Id"}, 1));
        changeUDFSql.addJoin(new Join("ChangeTemplate_UDF_Mapping", "ChangeTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        changeUDFSql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), false));
        // The query gets the helpdesk criteria from MDHSettings and is run as a raw SQL string
        // through SDQueryExecutor.
        MDHSettings.getInstance().updateHelpdeskCriteria(changeUDFSql);
        String queryString = RelationalAPI.getInstance().getSelectSQL(changeUDFSql);
        try {
            SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    JSONArray templateIds = null;
                    Long stageId = null;
                    String colName = null;
                    String templateId = null;
                    String stageName = null;

                    while (dbDataSet.next()) {
                        colName = dbDataSet.getAsString("COLUMNNAME");
                        stageId = dbDataSet.getAsLong("StageId");
                        // The stage id is stored once per column, from the first row seen, and a
                        // StageId of 0 is stored as null.
                        if (!stageMappedValues.containsKey(colName)) {
                            if(stageId == 0){
                                stageId = null;
                            }
                            stageMappedValues.put(colName, stageId);
                        }
                        
                        templateId = dbDataSet.getAsString("TEMPLATEID");
                        // A new template array starts when a column is first met, and later rows
                        // append to the most recent array, so the rows of one column must arrive
                        // together and the maps should start empty; for example, rows (UDF_CHAR1,
                        // 3) and (UDF_CHAR1, 8) give ["3","8"].
                        if (!templateMappedValues.containsKey(colName)) {
                            templateIds = new JSONArray();
                        }
                        templateIds.put(templateId);
                        templateMappedValues.put(colName, templateIds);
                    }
                    return null;
                }
            });
        }catch(Exception e){
            // A failing query is logged and not rethrown, leaving the maps partly filled or empty.
            logger.log(Level.SEVERE, "Exception occured while getting mappped template and stage values for changeUDF", e);
        }
    }

    
    /**
     * Overload for calls without a template change; it passes templateChanged as false.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency) throws Exception {
        updateCMDB(currentStatus, newStatus, servicesMap, assetsMap, isEmergency, false);
    }

    
    /**
     * Adjusts the CMDB usage counts of services and assets in the Change or EmergencyChange module
     * according to the status transition and the Nochange, Added and Removed lists in each map.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency, Boolean templateChanged) throws Exception {
        logger.log(Level.FINER,"updateCMDB():vals passed-- currentStatus:"+currentStatus+" newStatus:"+newStatus+" servicesmap:"+servicesMap+" assetsMap:"+assetsMap);
        // Returns at once only when both statuses are null.
        if(currentStatus == null && newStatus == null){return;}
        String module = "Change";
        // isEmergency picks the module for the transition counts; the template-change block below
        // names both modules explicitly.
        if(isEmergency){
            module = "EmergencyChange";
        }
        List<Long> servicesNochange = null;
        List<Long> servicesRemoved = null;
        List<Long> servicesAdded = null;
        List<Long> assetsNochange = null;
        List<Long> assetsRemoved = null;
        List<Long> assetsAdded = null;
        // Each map may carry "Nochange", "Added" and "Removed" lists; an absent key or map leaves
        // that list null, and a null list is skipped.
        if(servicesMap != null){
            servicesNochange = (ArrayList) servicesMap.get("Nochange");
            servicesRemoved = (ArrayList) servicesMap.get("Removed");
            servicesAdded = (ArrayList) servicesMap.get("Added");
        }
        if(assetsMap != null){
            assetsNochange = (ArrayList) assetsMap.get("Nochange");
            assetsRemoved = (ArrayList) assetsMap.get("Removed");
            assetsAdded = (ArrayList) assetsMap.get("Added");
        }
        // Completed and Canceled of the Close stage count as the closed statuses in every case
        // below.
        Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        //case1: when status changes from an open status to completed/canceled, decrement all
        if (!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId)
                && (newStatus.equals(compStId) || newStatus.equals(cnclStId))) {
            logger.log(Level.FINE,"updateCMDB(): case1: decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
            logger.log(Level.FINE,"updateCMDB(): case1: decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
            // Example: an open status moving to Completed with Nochange services [10, 11] and
            // Removed asset [4] decrements 10, 11 and 4 once each; Added items are not counted in
            // this case.
            if (servicesRemoved != null && !servicesRemoved.isEmpty()) {
                for (Long service : servicesRemoved) {
                    hdCmdbUtil.decrementCount(service, module, "service");
                }
            }
            if (assetsRemoved != null && !assetsRemoved.isEmpty()) {
                for (Long asset : assetsRemoved) {
                    hdCmdbUtil.decrementCount(asset, module, "asset");
                }
            }
            if (servicesNochange != null && !servicesNochange.isEmpty()) {
                for (Long service : servicesNochange) {
                    hdCmdbUtil.decrementCount(service, module, "service");
                }
            }
            if (assetsNochange != null && !assetsNochange.isEmpty()) {
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, module, "asset");
                }
            }
        }
           //Change stays in an open status
        else if (!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId)) {
            // Open to open: added items are incremented and removed items decremented, while
            // Nochange items keep their counts.
            if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
                 //Incrementing all added services
                if (servicesAdded != null && !servicesAdded.isEmpty()) {
                    for (Long service : servicesAdded) {
                        hdCmdbUtil.incrementCount(service,module ,"service");
                    }
                }
                if (assetsAdded != null && !assetsAdded.isEmpty()) {
                    for (Long asset : assetsAdded) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
                //Decrementing all services and assets which got removed.
                if (servicesRemoved != null && !servicesRemoved.isEmpty()) {
                    for (Long service : servicesRemoved) {
                        hdCmdbUtil.decrementCount(service, module, "service");
                    }
                }
                if (assetsRemoved != null && !assetsRemoved.isEmpty()) {
                    for (Long asset : assetsRemoved) {
                        hdCmdbUtil.decrementCount(asset, module, "asset");
                    }
                }
            }
        }
            //Change has moved from completed/canceled to an open status
        else if (currentStatus.equals(compStId) || currentStatus.equals(cnclStId)) {
            // Closed to open: added and unchanged items are incremented and removed items are left
            // alone; closed to closed changes no count.
            if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing nochange services:"+servicesNochange+"Assetnochange:"+assetsNochange);
                if (servicesAdded != null && !servicesAdded.isEmpty()) {
                    for (Long service : servicesAdded) {
                        hdCmdbUtil.incrementCount(service, module, "service");
                    }
                }
                if (assetsAdded != null && !assetsAdded.isEmpty()) {
                    for (Long asset : assetsAdded) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
                if (servicesNochange != null && !servicesNochange.isEmpty()) {
                    for (Long service : servicesNochange) {
                        hdCmdbUtil.incrementCount(service, module, "service");
                    }
                }
                if (assetsNochange != null && !assetsNochange.isEmpty()) {
                    for (Long asset : assetsNochange) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
            }
        }
        // Null Nochange lists become empty, so the template-change loops can run without checks.
        if (servicesNochange == null) { servicesNochange = new ArrayList<>(); }
        if (assetsNochange == null) { assetsNochange = new ArrayList<>(); }
        //If there is a template change
        if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
            // Only when the new status is open and the template changed do the unchanged items
            // move between modules: to EmergencyChange when isEmergency is true, and back to
            // Change otherwise.
            if (templateChanged && isEmergency) {
                //Decrement Change and increment EmergencyChange
                for (Long service : servicesNochange) {
                    // Example: switching to an emergency template with Nochange service 10
                    // decrements its Change count and increments its EmergencyChange count.
                    hdCmdbUtil.decrementCount(service, "Change", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, "Change", "asset");
                }
                for (Long service : servicesNochange) {
                    hdCmdbUtil.incrementCount(service, "EmergencyChange", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.incrementCount(asset, "EmergencyChange", "asset");
                }
            }
            else if (templateChanged && !isEmergency) {
                for (Long service : servicesNochange) {
                    hdCmdbUtil.incrementCount(service, "Change", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.incrementCount(asset, "Change", "asset");
                }
                for (Long service : servicesNochange) {
                    hdCmdbUtil.decrementCount(service, "EmergencyChange", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, "EmergencyChange", "asset");
                }
            }
        }
    }
	
	
}
