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

/**
 * Reads and updates the database for the change management module.
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private static CMQueryUtil cmQUtil = null;

	private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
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
	public static final String APPROVEDID = "approvedId";
	public static final String REJECTEDID = "rejectedId";
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();
	public static HdCMDBUtil hdCmdbUtil = null;

	// order of the workflow stages
	static {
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
	 * Fills the shared static helpers below as well as the instance fields. The static fields stay
	 * null until getInstance() has been called once.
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
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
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
		Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("ChangeDetails", detCri);
	}
	
	/**
	 * @param crit
	 * @return
	 * @throws Exception
	 */
	public DataObject getAllChangeDO(Criteria crit) throws Exception{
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
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");
		DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("OLDSTAGENAMES",
				tableNames, true);

		// The cache entry is tied to the StageDefinition table. On a miss, all stages are read
		// sorted by STAGEID ascending, and that result is cached for later calls.
		if (dataObject == null) {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "*"));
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
		DataObject dataObject = this.getOldStageDO();
		Iterator iter = dataObject.getRows("StageDefinition");
		// The id-to-name map is rebuilt from the cached stages on every call. An unknown stageId
		// returns null rather than throwing.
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
		// The extra columns and criteria are added to the approvers query returned here. Its
		// existing criteria must be non-null for the and() below.
		SelectQueryImpl sql = cmApprovalUtil.getApproversSql();
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                
                Join join2 = new Join("ApprovalDetails", "AaaUser", new String[] { "APPROVERID" }, new String[] { "USER_ID" }, 1);
                
		sql.addJoin(join2);
                
                Criteria crit = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL);
                   
                // With onlyCAB, only approval levels of the Approval stage are kept. Otherwise
                // levels of every stage of the change are returned.
                if(onlyCAB){
                    crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), ChangeAdminUtil.getInstance().getStageId("Approval"), QueryConstants.EQUAL));
                }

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
			// Statuses are cached per stageId and tied to the Change_StatusDefinition table. A
			// stage with no statuses caches and returns an empty map.
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("STATUSLISTFORSTAGE", stageId, tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = this.getStatusSQL();

				sql.setCriteria(
						new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL));
				DataObject dobj = DataAccessUtil.getInstance().get(sql);
				Iterator itr = dobj.getRows("Change_StatusDefinition");

				while (itr.hasNext()) {
					Row stRow = (Row) itr.next();
					map.put(stRow.get("WFSTATUSID"), stRow.get("STATUSNAME"));
				}
				// The cached copy is read-only. Callers always get a fresh LinkedHashMap, so
				// changing the returned map never alters the cache.
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("STATUSLISTFORSTAGE", stageId, data, tableNames);
			} else {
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

		// changeID, statusID and stageID must be numeric strings, or new Long throws before
		// anything is written.
		Long changeIDL = new Long(changeID), statusIDL = new Long(statusID), stageIDL = new Long(stageID),
				compStId = ChangeAdminUtil.getInstance()
						.getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed"),
				cnclStId = ChangeAdminUtil.getInstance()
						.getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
		DataObject dobj = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL);

		boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
		DataObject oldChangeDO = null;
		JSONObject extraDetails = null;
		if (isTriggerEnabled) {
			// The clone is taken before any field is set, so the trigger can compare the old
			// values with the updated ones.
			oldChangeDO = (DataObject) dobj.clone();
			extraDetails = new JSONObject();
			JSONObject userDetailsJSON = new JSONObject();
			userDetailsJSON.put("userID", userID);
			userDetailsJSON.put("key", key);
			extraDetails.put("user_info", userDetailsJSON);

			boolean skipAuth = true, removeInternalFields = true;
			extraDetails.put("change_info",
					ChangeODAPIUtil.getInstance().getChange(new Long(changeID), skipAuth, removeInternalFields));
		}

		Row detRow = dobj.getRow("ChangeDetails");
		Object prevStValue = detRow.get("WFSTATUSID");
		Object prevSgValue = detRow.get("WFSTAGEID");
		Object prevCompTime = detRow.get("COMPLETEDTIME"), curCompTime = null;
		boolean isCompTimeUpdated = false;

		detRow.set("WFSTATUSID", statusIDL);
		detRow.set("WFSTAGEID", stageIDL);

		// Runs after the new stage and status are set on detRow, so the approval details see the
		// target stage and status.
		ChangeManagementUtil.getInstance().updateApprovalDetails(dobj, detRow, false);

		// Moving into Completed or Canceled stamps COMPLETEDTIME with the current time. Leaving
		// either of them resets it to 0. For example, going from Completed back to an
		// Implementation status writes 0. Going from Completed to Canceled stamps a new time.
		if (statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {// status is complete or cancelled
			curCompTime = System.currentTimeMillis();
			detRow.set("COMPLETEDTIME", curCompTime);
			isCompTimeUpdated = true;
		} else if (prevStValue.equals(compStId) || prevStValue.equals(cnclStId)) {// current status is not complete or
																					// cancelled but previous status was
																					// complete or cancelled
			curCompTime = 0L;
			detRow.set("COMPLETEDTIME", curCompTime);
			isCompTimeUpdated = true;
		}

		dobj.updateRow(detRow);
		logger.log(Level.FINE, "updateStagestatusdetails() changedo :: {0}", dobj);
		DataObject updatedDO = this.rUtil.update(dobj);

		if (isTriggerEnabled) {
			ActionExecutionUtil.getInstance().invokeAutoActionExecutor(updatedDO, oldChangeDO, new Long(changeID),
					"Edit", "change", extraDetails);
		}

		// The saved DataObject replaces the thread-local copy, so later reads of this change in
		// the same thread see the new stage and status.
		ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
		
		//history
		if (prevSgValue != null && !prevSgValue.toString().equals(stageID)) {
			// Each changed field gets its own history row plus one diff row that carries the old
			// and new values.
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
					sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTAGEID", prevSgValue.toString(), stageID, "Change"));
				}
			}
			logger.log(Level.FINE, "updateStagestatusdetails() stagedo ::{0}", sgHistoryDO);
			this.rUtil.add(sgHistoryDO);
		}
		// The same rule applies to status: a history entry is written only when a previous status
		// exists and differs from statusID.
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
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
							"WFSTATUSID", prevStValue.toString(), statusID, "Change"));
				}
			}
			logger.log(Level.FINE, "updateStagestatusdetails() statusdo ::{0}", stHistoryDO);
			this.rUtil.add(stHistoryDO);
		}

		// History is written only if COMPLETEDTIME was touched and its value really changed. A
		// reset to 0 when the old value was already 0 adds nothing.
		if (isCompTimeUpdated && !curCompTime.equals(prevCompTime)) {
			DataObject stHistoryDO = this.rUtil.constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL, userID, "UPDATE",
					"Change");
			Object hisId = historyRow.get("HISTORYID");
			stHistoryDO.addRow(historyRow);

			// A missing previous time is recorded as an empty old value.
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
		
		// On completion or cancellation, every service and asset linked to the change is passed to
		// updateCMDB under "Nochange". The previous status is passed along with the new one.
		if (statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {// status is complete or cancelled
			Boolean isEmergencyChange = (Boolean) detRow.get("ISEMERGENCY");
			ArrayList serList = new ArrayList();
			ArrayList assList = new ArrayList();
			
			getServicesAssetsList(changeIDL, serList, assList);
			
			HashMap serviceDiffMap = new HashMap(),
					assetDiffMap = new HashMap();

			serviceDiffMap.put("Nochange", serList);
			assetDiffMap.put("Nochange", assList);
			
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
		try {
			logger.log(Level.FINE, "Updating status comments: ChangeID: {0}, StageID: {1}, UserID: {2}",
					new Object[] { changeID, stageID, userID });
			// All four ids must be numeric strings.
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
		long start = System.currentTimeMillis();
		StringBuffer cabBuf = new StringBuffer();
		DataObject cabDO = this.rUtil.constructDataObject();

		String name = (String) keyVals.get("NAME");
		String desc = (String) keyVals.get("DESCRIPTION");
		// CABUSERS must be present. An empty array adds a CAB with no members.
		String[] users = (String[]) (String[]) keyVals.get("CABUSERS");

		Row cabRow = new Row("CABDefinition");
		cabRow.set("NAME", name);
		cabRow.set("DESCRIPTION", desc);

		cabBuf.append("Adding CAB \n");
		cabBuf.append("Name: " + name);
		cabBuf.append(", Description: " + desc);

		cabDO.addRow(cabRow);
		Row memberRow;
		cabBuf.append(", CAB Members ID: ");
		for (int i = 0; i < users.length; i++) {
			memberRow = new Row("CABMembers");
			// Each member row takes the CAB row's CABID value before the add, so members and
			// definition are stored together in one DataObject. The stored id is read back from
			// the returned DataObject afterwards.
			memberRow.set("CABID", cabRow.get("CABID"));
			memberRow.set("USERID", new Long(users[i]));
			// The system-log text lists member ids separated by commas, for example users
			// {"5","9"} gives "5, 9".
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
		// Audit history is written only after the add succeeds, using the CABID assigned by that
		// add.
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(cabDO, null,
				AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "cab", cabId, null));

		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 1);
		long end = System.currentTimeMillis();
		logger.log(Level.FINE, "addcabinfo() dataobject ::{0}", cabDO);
		logger.log(Level.FINER, "Time Taken : addCAB : $0 ms", new Object[] { end - start });
		return cabDO;
	}
	
	
}
