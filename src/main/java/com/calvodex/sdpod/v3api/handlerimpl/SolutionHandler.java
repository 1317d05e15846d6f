/*
 * Adds the knowledge-base solution behaviour to a generic entity handler for the v3 API: who may
 * read or change a solution, default and forced approval statuses, like and dislike bookkeeping,
 * comment counters, history labels, list-search criteria and trash or restore. isAuthorized runs
 * first and refuses requests by role, user type, approval status and global settings.
 * handleOperation then routes convenience operations such as approve, expire, like, resetratings,
 * update_comment_count and enablecomment to the inherited edit. updateDOForEdit branches on the
 * same operation names to change the Solution, SolutionLikes and SolutionStatistics rows. The
 * static status-key map and the requester field list are filled once at class load and shared by
 * every instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;
import com.calvodex.servicedesk.customfilter.module.SolutionFilterImpl;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(SolutionHandler.class.getName());
	/**
	 * Field names a non-technician may see in entity metadata; getMetaInfoFor keeps only these.
	 * The empty list here is replaced by the static block below.
	 */
	private static ArrayList<String> requesterFieldsList = new ArrayList<String>();
	
	/**
	 * Maps approval status names, as they appear in history diffs, to i18n keys;
	 * transformHistoryDiffJson uses it to localize approval_status changes. Status names outside
	 * these five have no entry.
	 */
	private static final Map<String, String> SOLUTION_STATUS_I18N_KEYS = new HashMap<>();

    static {
        SOLUTION_STATUS_I18N_KEYS.put("Approved", "sdp.common.status.approved");
        SOLUTION_STATUS_I18N_KEYS.put("UnApproved", "sdp.solution.status.unapproved");
        SOLUTION_STATUS_I18N_KEYS.put("Rejected", "sdp.purchase.status.rejected");
        SOLUTION_STATUS_I18N_KEYS.put("Expired", "sdp.solution.settings.mark.expired");
        SOLUTION_STATUS_I18N_KEYS.put("Approval Pending", "sdp.solution.status.approvalpending");  
    }

	static {
		// Runs once when the class loads, so every handler instance shares the same list.
		requesterFieldsList = SolutionUtil.getRequesterFields();
	}

	public SolutionHandler(Entity entity) {
		super(entity);
		// Registers the description field against the DESCRIPTION column in the inherited
		// historyColumns map.
		historyColumns.put("description", "DESCRIPTION"); //No I18N
	}

	/**
	 * Non-technicians get the query's current criteria replaced by a requester-restricted version
	 * built from them. A failure there is logged and dropped, and the base scoping still runs
	 * afterwards in every case.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		try {
			if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				Criteria criteria = query.getCriteria();
				criteria = SolutionUtil.getInstance().getCriteriaForRequester(criteria);
				query.setCriteria(criteria);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while applying scope rules for select query: ",e);
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	/**
	 * Builds the query for one collection field of solution id. Only user_group_mapping gets its
	 * own query; every other field uses the inherited one.
	 */
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		SelectQuery sql = null;
		// user_group_mapping is read from SolutionUGMapping
		if ("user_group_mapping".equals(field.getName())) {
			// QueryConstructor joins the two listed tables; the condition picks the rows for this
			// solution's SOLUTIONID.
			List<String> tables = Arrays.asList(new String[] { "SolutionInfo", "SolutionUGMapping" });
			Criteria condition = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), (Object) id, 0);
			sql = QueryConstructor.get(tables, condition);
		} else {
			sql = super.getSelectQueryForCollectionField(field, id);
		}
		return sql;
	 }

	/**
	 * Checks run in order and the first failing one returns false. Malformed approval_status input
	 * throws error 4001 instead. The base check must pass before anything here runs, and a request
	 * policy that skips authorization or basic validation is accepted right after it.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);;
		if(!isAuthorized){
			return false;
		}
		if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		// Id of the bean being acted on; null when no bean is passed, for example on an add.
		Long configId = eob != null ? eob.getId() : null;
		// Non-technicians may not act on a trashed solution. This calls the Long overload of
		// isTrashedInstance from the parent class, not the bean overload defined further down.
		if (!ServiceDeskUtil.getInstance().isTechnician() && configId != null && isTrashedInstance(configId)) {
			return false;
		}

		String convenienceOperation = apiRequest.convenienceOperationName;
		EntityOperation entityOperation = apiRequest.operation;
		// For uploads the incoming bean stands in as the old bean, so the later approval_status
		// and created_by reads see it.
		Boolean isUpload = (convenienceOperation != null && convenienceOperation.equals("upload")) ? true : false;
		if (isUpload) {
			info.oldBean = eob;
		}
		// Plain reads need the ViewSolutions role for the request's user.
		if (EntityOperation.GET == entityOperation) {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", apiRequest.userId)) {
				return false;
			}
		}
		// Downloading an attachment through the attachments sub-resource also needs ViewSolutions.
		// This check uses the role lookup without a user id.
		Field referringField = info.referringField;
		if (referringField != null) {
			String refField = referringField.getName();
			if(("attachments".equals(refField)) && ("download".equals(convenienceOperation))) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) {
					return false;
				}
			}
		}

		//Handling for comments 
		Boolean isComments = "solution_comment".equalsIgnoreCase(apiRequest.entity.getName()); 
		Long userID = apiRequest.userId;
		Long solID = apiRequest.entityId;
		// A non-technician is refused outright when the requester-level solution access check
		// fails. This runs for every operation, not only updates.
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
			return false;
		}
		
		//like and dislike operations
		boolean isRatingsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled"));
		// Requester updates only get rating checks here. Because the technician branch below is an
		// else-if, a requester's other updates skip those status rules and go on to the permission
		// checks further down.
		if (entityOperation == EntityOperation.UPDATE
				&& "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
			boolean isRatingsRequesterPermission = Boolean
					.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isRequesterPermission"));
			if (convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))) {
				if (!isRatingsEnabled) {
					return false;
				} else if ((isRatingsEnabled && !isRatingsRequesterPermission)) {
					return false;
				} else {
					// Even with both settings on, the vote must be a change from the user's
					// current vote; see checkAuthForLikeDislike.
					if(!checkAuthForLikeDislike(convenienceOperation, apiRequest))
						return false;
				}
			}
		} 
		else if(entityOperation == EntityOperation.UPDATE){
			String operationName = info.operationName;
			JSONObject approvalObj = (info.oldBean != null) ? (JSONObject) info.oldBean.get("approval_status") : null;
			// currentStatusID stays null when there is no old bean or it lacks approval_status.
			Long currentStatusID = approvalObj != null ? approvalObj.getLong("id") : null;
			Long expiredStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			// Link operations on an already expired solution are refused.
			if (approvalObj != null && "_links".equals(apiRequest.convenienceOperationName) && currentStatusID.equals(expiredStatusID)) {
				return false;
			}
			// active and expire through links need an existing bean to act on.
			if (info.isFromLinks() && null == eob && ("active".equals(operationName) || "expire".equals(operationName))) {
				return false;
			}
			// Marking a solution active through links is allowed only when its current status is
			// Expired.
			if (info.isFromLinks() && "active".equals(operationName) && !(currentStatusID.equals(expiredStatusID))) {
				return false;
			}
			String approvalStatus = approvalObj != null ? approvalObj.getString("name") : null;
			// A plain edit, with no convenience operation, is refused on an expired solution.
			if (convenienceOperation == null && "Expired".equalsIgnoreCase(approvalStatus)) {
				return false;
			}
			// Because && binds tighter than ||, this reads as approve, or reject, or (_links with
			// an operation name of approve or reject).
			if (convenienceOperation != null && ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation) || "_links".equals(convenienceOperation) && ("approve".equals(operationName) || "reject".equals(operationName))  )) {
				// Approving an already approved solution, or rejecting a rejected one, is refused
				// only for single requests. Bulk requests may include items already in the target
				// state.
				if (!apiRequest.isBulkOperation()) {
					if ("Approved".equalsIgnoreCase(approvalStatus) && "approve".equals(convenienceOperation)) {
						return false;
					}
					if ("Rejected".equalsIgnoreCase(approvalStatus) && "reject".equals(convenienceOperation)) {
						return false;
					}
				}
				// Expired solutions can be neither approved nor rejected.
				if ("Expired".equalsIgnoreCase(approvalStatus)) {
					return false;
				}
				JSONObject oldBean = info.oldBean;
				Long createdUser = null;
				if (oldBean != null) {
					JSONObject userObj = (JSONObject) oldBean.get("created_by");
					createdUser = userObj.getLong("id");
				}
				String state = "";
				state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
				
				// Unless SOLUTIONSELFAPPROVE is "true", the creator may not approve or reject
				// their own solution, and an unknown creator is refused as well. Example: setting
				// "false", solution created by user 5; user 5 is refused, user 6 passes this
				// check.
				if ((state == null || !state.equalsIgnoreCase("true")) && (createdUser == null || userID.equals(createdUser))) {
					return false;
				}
			}
			else if (convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))) {
				// Votes are accepted only on Approved solutions and only while ratings are
				// enabled, then must pass the same change-of-vote check as requesters.
				if(!"Approved".equalsIgnoreCase(approvalStatus) || !isRatingsEnabled)
					return false;
				if(!checkAuthForLikeDislike(convenienceOperation, apiRequest))
					return false;
			}
			else if ("enablecomment".equals(convenienceOperation)) {
				List ownerIds = null;
				// Owner ids come back as strings, so the request user id is compared through
				// toString below.
				String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solID);
				if(solutionOwnersInDB != null){
					ownerIds = Arrays.asList(solutionOwnersInDB.clone());
				}
				
				// Enabling comments needs the comments feature switched on and either the SDAdmin
				// role or being one of the solution's owners.
				boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
				if(!isCommentsEnabled)
					return false;
				if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ownerIds != null && ownerIds.contains(userID.toString()))))
					return false;
			}
			// Resetting ratings and uploading are refused while the status is Expired.
			if ("Expired".equals(approvalStatus) && ("resetratings".equals(apiRequest.convenienceOperationName) || isUpload) ) {
				return false;
			}
			// expire is refused on an expired solution, and active is refused on any solution that
			// is not expired.
			if (("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus))) {
				return false;
			}
		}

		InputData inputData = apiRequest.inputData;
		if (configId != null) {
			// This test uses the user type string, unlike the isTechnicianCheck calls above.
			// Non-technicians need forward permission on an existing solution.
			if (!("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) ) {
				if (!SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId)) {
					return false;
				}
			}
		}
		// When an add or update carries approval_status, the status name is resolved from the
		// name, or from the id read as a string and looked up. A status with neither throws 4001.
		if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
			if (eob != null && eob.has("approval_status") && !isUpload) {
				JSONObject approvalObj = (JSONObject) eob.get("approval_status");
				String approvalStatus = null;
				if(approvalObj.has("name")) {
					approvalStatus = (String) approvalObj.get("name");
				}
				else if (approvalObj.has("id")) {
					Long approvlaId = Long.valueOf((String) approvalObj.get("id"));
					approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
				} 
				else {
					throw new SDPAPIException(4001);
				}
				// A new solution, where configId is null, may only be created as Approved or
				// UnApproved; any other status throws 4001.
				if (!("Approved".equalsIgnoreCase(approvalStatus)) && !("UnApproved".equalsIgnoreCase(approvalStatus)) && configId == null) {
					throw new SDPAPIException(4001);
				}
				
				JSONObject oldBean = info.oldBean;
				Long createdUser = null;
				if (oldBean != null) {
					JSONObject userObj = (JSONObject) oldBean.get("created_by");
					createdUser = userObj.getLong("id");
				}
				// Setting Approved is refused when the user lacks SolutionsApprove or
				// self-approval is off, the user is the creator or the creator is unknown, and the
				// entity is not a comment. Example: a new solution has no old bean, so createdUser
				// is null; an approver with the setting off is refused.
				if ("Approved".equalsIgnoreCase(approvalStatus) && (!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID) || !getSolutionSelfApprove(userID)) &&
						(createdUser == null || userID.equals(createdUser)) && !isComments) {
					return false;
				}
			}
		}

		// List requests that carry a filter_by are refused for non-technicians.
		if(info.isGetList){
			ListInfo listInfo = inputData.getListInfo();
			if(listInfo!= null && listInfo.getFilterBy() != null && 
					!(ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId))){
				return false;
			}
		}
		Field field = info.referringField;
		if (field != null) {
			// Requesters reaching the notifications sub-resource must also pass the forward-access
			// check.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				if ("notifications".equals(info.referringField.getName())) {
					if (!SolutionUtil.getInstance().checkRequesterCanAccessForward()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Decides whether a vote changes anything by reading this user's SolutionLikes row. Existing
	 * like plus "like", or existing dislike plus "dislike", is refused; an opposite vote or
	 * removelike passes. With no row, like and dislike pass and removelike is refused. Any lookup
	 * failure is logged and refused.
	 */
	private boolean checkAuthForLikeDislike(String convenienceOperation, APIRequest apiRequest) {
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId, apiRequest.userId));
			Row row = dataObject.getRow("SolutionLikes"); //No I18N
			if (row != null) {
				// LIKE_DISLIKE true means the stored vote is a like. Example: stored true and
				// operation "dislike" gives "like", which does not match, so the method returns
				// true.
				boolean isLike = (boolean) (row.getBoolean("LIKE_DISLIKE")); //No I18N
				String isLikeCheck = isLike ? "like" : "dislike"; //No I18N
				if(convenienceOperation.equalsIgnoreCase(isLikeCheck)){
					return false;
				}
			} 
			else {
				if(!"removelike".equals(convenienceOperation))	{
					return true;
				}
				else	{
					return false;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurs while fetching row from solutionlikes table", ex); //No I18N
			return false;
		}
		return true;
	}

	/**
	 * Completes the DataObject built by the parent for an add. STATUSID defaults to UnApproved
	 * when the input gives none. HAS_USER_GROUP mirrors whether any SolutionUGMapping rows were
	 * built. Review and expiry dates are normalized, and imports also adjust the topic's solution
	 * count.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDao = super.convertToDO(apiRequest);
		Long statusId = (Long) entityDao.getRow("Solution").get("STATUSID");
		if (statusId == null) {
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
			entityDao.getRow("Solution").set("STATUSID", statusId); //No I18N
		}
		
		// HAS_USER_GROUP follows the presence of the mapping table, so the flag always matches the
		// rows sent with the solution.
		if(entityDao.containsTable("SolutionUGMapping")) {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.TRUE);
		}
		else {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.FALSE);  // No I18N
		}
		
		entityDao = handleNotNullValues(entityDao);
		if (apiRequest.requestPolicy.isImport) {
			Long topicId = null;
			if(entityDao!=null && entityDao.containsTable("Solution")){ //NO I18N
				topicId = (Long) entityDao.getRow("Solution").get("TOPICID"); //No I18N
			}
			// For imports, the topic count change is built as a separate DataObject and merged
			// into this one. A null topic id is passed through unchanged.
			DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(topicId,true);
			if(countObj != null){ 
				entityDao.merge(countObj);
			}
		}
		
		return entityDao;
	}

	/**
	 * Returns true only when SOLUTIONSELFAPPROVE is "true" in any case and the given user holds
	 * the SolutionsApprove role.
	 */
	public Boolean getSolutionSelfApprove(Long userId)throws Exception {
	String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL"); //NO I18N
	if ("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userId)) {
		return Boolean.TRUE; 
	}
	else {
		return Boolean.FALSE;
	}
	}

	/**
	 * Builds the operation name stored in history. Comment operations get a "_Comment" suffix, for
	 * example "add" becomes "add_Comment", and never get the import prefix. Imported solution
	 * changes get an "import_" prefix, for example "import_edit". transformHistoryJson maps these
	 * names to labels.
	 */
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		String entityName = entityObj.getName();
		String operationName = operation;
	    APIRequest apiRequest = APIContext.getAPIRequest();
		if("solution_comment".equals(entityName)) {
			operationName = operationName + "_Comment"; //No I18N
			return operationName;
		}
	    if(apiRequest.requestPolicy.isImport)  {
	    operationName = "import_"+operationName; //No I18N
	    }
	    return operationName;
	}

	/**
	 * Applies an edit to the solution DataObject according to the convenience operation. approve,
	 * reject and expire set STATUSID. like, dislike and removelike adjust vote rows and counters.
	 * update_comment_count and resetratings adjust statistics. Anything else is a normal field
	 * edit that also resets the status unless approval_status is sent.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		InputData inputData = apiRequest.inputData;
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long statusId = null;
		JSONObject inputJson = inputData.getInputJSON();
		if(inputJson.has("solution")){
			inputJson =(JSONObject) inputJson.get("solution");
		}
		// The target status id is looked up by name each time and written directly to the Solution
		// row.
		if ((convenienceOperation != null) && (convenienceOperation.equals("approve") || convenienceOperation.equals("reject") || convenienceOperation.equals("expire"))) {
			if (convenienceOperation.equals("approve")) {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
			} else if("expire".equals(convenienceOperation)){
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			} else {	  
				  statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
			}
			dobj.set("Solution", "STATUSID", statusId);
		}  else if(convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation))){
			Boolean isLike = "like".equals(convenienceOperation);
			// updateLikesDislikes changes the passed DataObject and returns that same object.
			dobj = updateLikesDislikes(dobj, apiRequest, isLike);
		}else if(convenienceOperation != null && "removelike".equals(convenienceOperation)){
			// removelike merges the user's vote row into dobj, deletes it, and lowers whichever
			// counter it fed. Example: LIKESCOUNT 4 and a stored like gives LIKESCOUNT 3. With no
			// stored row nothing changes.
			SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId, apiRequest.userId);
			DataObject solLikesdobj = ResourcesUtil.getInstance().get(sq);
			if(solLikesdobj.containsTable("SolutionLikes"))
			{
				dobj.merge(solLikesdobj);
			}
			Row row = dobj.getRow("SolutionLikes"); // No I18N
			if(row != null){
				Row solStatRow = dobj.getFirstRow("SolutionStatistics"); //No I18N
				Long count = null;
				Boolean isLiked = (boolean) (row.get("LIKE_DISLIKE")); //No I18N
				dobj.deleteRow(row);
				if(isLiked){
					count = (Long) solStatRow.get("LIKESCOUNT");
					count--;
					dobj.set("SolutionStatistics", "LIKESCOUNT", count);
				}
				else{
					count = (Long) solStatRow.get("DISLIKESCOUNT");
					count--;
					dobj.set("SolutionStatistics", "DISLIKESCOUNT", count);
				}
			}
		}else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("update_comment_count")) { //NO I18N
			Row solRow = dobj.getFirstRow("Solution");  // NO I18N
			Row solStatRow = null;
			// The statistics row may not exist yet; a new one is created with both vote counts at
			// zero before the comment counts are adjusted.
			if (!dobj.containsTable("SolutionStatistics")) {
				solStatRow = new Row("SolutionStatistics"); // No I18N
				solStatRow.set("SOLUTIONID", dobj.getFirstRow("Solution").get("SOLUTIONID")); // No I18N
				dobj.addRow(solStatRow);
				dobj.set("SolutionStatistics", "LIKESCOUNT", 0L);   // No I18N
				dobj.set("SolutionStatistics", "DISLIKESCOUNT", 0L);   // No I18N
			} 
			else {
				solStatRow = dobj.getFirstRow("SolutionStatistics"); // No I18N
			}
			EntityBeanObject inputJSON = apiRequest.inputData.getBeanObjectInInput();
			statusId = (Long) solRow.get("STATUSID");  // No I18N
			dobj.set("Solution", "STATUSID", statusId); // No I18N
			// Missing comment counts are treated as zero.
			Long totalCount = (Long) solStatRow.get("TOTALCOMMENTSCOUNT") != null ? (Long) solStatRow.get("TOTALCOMMENTSCOUNT") : (long) 0; // No I18N
			Long publicCount = (Long) solStatRow.get("PUBLICCOMMENTSCOUNT") != null ? (Long) solStatRow.get("PUBLICCOMMENTSCOUNT") : (long) 0; // No I18N
			Long commentId = null;
			// commentId identifies the comment being removed, used below to look up its reply
			// count and its public reply count.
			if(inputJSON.has("commentId")){
				commentId = (Long) inputJSON.get("commentId");
			}
			// true adds one private comment to the total. false removes a comment: with no reply
			// count the total drops by one, otherwise by the comment plus its replies, and public
			// drops by its public replies. Example: total 10, public 6, 3 replies of which 2
			// public gives total 6, public 4.
			if(inputJSON.has("private_comment_count_increase")) { // No I18N
				if((Boolean)inputJSON.get("private_comment_count_increase")) { // No I18N
					totalCount += 1;
				}
				else{
					Long replyCount = SolutionCommentsAPIUtil.getInstance().getReplyCount(commentId);
					if(replyCount == null){
						totalCount -=1;
					}else {
						Long publicCommentCount = SolutionCommentsAPIUtil.getInstance().getPublicCommentCount(commentId);
						totalCount = totalCount - (replyCount + 1);
						publicCount -= publicCommentCount;
					}
				}
				dobj.set("SolutionStatistics", "TOTALCOMMENTSCOUNT", totalCount); // No I18N
				dobj.set("SolutionStatistics", "PUBLICCOMMENTSCOUNT", publicCount); // No I18N
			}
			else{
				// Without the private flag, the stored total is copied into the input bean as
				// total_comment_count.
				inputJSON.put("total_comment_count", solStatRow.get("TOTALCOMMENTSCOUNT")); // No I18N
			}
			// If both flags are sent, this public adjustment applies on top of the private one
			// already made to totalCount.
			if(inputJSON.has("public_comment_count_increase")) { // No I18N
				if((Boolean)inputJSON.get("public_comment_count_increase")) { // No I18N
					publicCount += 1;
					totalCount +=1;
				}
				else{
					Long replyCount = SolutionCommentsAPIUtil.getInstance().getReplyCount(commentId);
					// Removing a public comment with no replies lowers both counts by one. With
					// replies, the total drops by replies plus one and public by its public
					// replies plus one. Example: total 10, public 6, 3 replies of which 2 public
					// gives total 6, public 3.
					if(replyCount == null || replyCount == 0L){
						publicCount -= 1;
						totalCount -= 1;
					}
					else {
						Long publicCommentCount = SolutionCommentsAPIUtil.getInstance().getPublicCommentCount(commentId);
						totalCount = totalCount - (replyCount + 1);
						publicCount = publicCount - (publicCommentCount + 1);
					}
				}
				dobj.set("SolutionStatistics", "TOTALCOMMENTSCOUNT", totalCount); // No I18N
				dobj.set("SolutionStatistics", "PUBLICCOMMENTSCOUNT", publicCount); // No I18N
			}
			else{
				inputJSON.put("public_comment_count", solStatRow.get("PUBLICCOMMENTSCOUNT")); // No I18N
			}
		}else if (convenienceOperation != null && "resetratings".equals(convenienceOperation)) { // NO I18N
			if(dobj.containsTable("SolutionStatistics")) { // No I18N
				Long solID = apiRequest.entityId;
				Criteria cri1 = new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solID, 0);
				Row row2 = dobj.getRow("SolutionStatistics", cri1);
				row2.set("LIKESCOUNT", 0); // No I18N
				row2.set("DISLIKESCOUNT", 0); // No I18N
				dobj.updateRow(row2);
			}
		} else if ("enablecomment".equalsIgnoreCase(convenienceOperation)) {
			super.updateDOForEdit(apiRequest, dobj);
		} else {
			super.updateDOForEdit(apiRequest, dobj);
			JSONObject solObj = inputData.getBeanObjectInInput();
			// A normal edit that does not send approval_status puts the solution back to
			// UnApproved. A caller keeping an approved solution approved must resend its status.
			if ((solObj == null) || (!(solObj.has("approval_status")))) {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"); // No I18N
				dobj.set("Solution", "STATUSID", statusId); // No I18N
			}
		}
		
		// Setting the last_updated time and last_updated by
		if (!"enablecomment".equalsIgnoreCase(convenienceOperation) && !"update_comment_count".equalsIgnoreCase(convenienceOperation) && !"resetratings".equals(convenienceOperation) && !"like".equals(convenienceOperation) && !"dislike".equals(convenienceOperation) && !"removelike".equals(convenienceOperation) ) {
			dobj.set("SolutionInfo", "LASTUPDATEDTIME", System.currentTimeMillis()); // No I18N
			dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId); // No I18N
		
		dobj = handleNotNullValues(dobj);
		
				if (apiRequest.requestPolicy.isImport) {
			Long oldTopicId = null;
			Long newTopicId = null;
			if (dobj != null && dobj.containsTable("Solution")) { // NO I18N
				newTopicId = (Long) dobj.getRow("Solution").get("TOPICID"); // No I18N
						}
			// Imports read the previous topic from the authorization step's old bean, which this
			// code expects to be set.
			JSONObject oldTopicJson = (JSONObject) apiRequest.authInfo.oldBean.get("topic"); //No I18N
			if(oldTopicJson !=null && oldTopicJson.has("id")){ //NO I18N
				oldTopicId = oldTopicJson.getLong("id"); //No I18N
					}
			// When an import moves a solution to another topic, the new topic's count goes up and
			// the old one's goes down. Both changes are merged into dobj.
			if(newTopicId != null && oldTopicId != null && !newTopicId.equals(oldTopicId)){
				DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(newTopicId,true);
				DataObject countObj1 = SolutionUtil.getInstance().updateTopicCountDoForImport(oldTopicId,false);
				countObj.merge(countObj1);
				dobj.merge(countObj);
			}
		}
	}
	}

	/**
	 * Dispatches convenience operations. Status and rating operations go through edit and return
	 * its response. notification_templates, summary and includedata build their own responses.
	 * Anything unmatched, including status operations sent without entity ids, goes to the parent
	 * handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		InputData inputdata = apiRequest.inputData;
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long solutionId = apiRequest.entityId;
		if (("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation) || "expire".equals(convenienceOperation) || "active".equals(convenienceOperation)) && (inputdata.getEntityId() != null || inputdata.getEntityIDs() !=null)) {
			if ("expire".equals(convenienceOperation)) {
				// The comment requirement for expiring is checked before edit runs.
				SolutionPermissionUtil.getInstance().checkExpireCallHaveComments(apiRequest);
			}
				edit(apiRequest);
				return new APIResult(apiRequest.er);
		} else if ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation) || "resetratings".equals(convenienceOperation)) {
			// Rating operations replace the input with an empty JSON object for this entity and
			// id, so no caller-supplied field values reach the edit.
			apiRequest.inputData = new InputData(new JSONObject(), entity,apiRequest.entityId); 
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		} else if("update_comment_count".equals(convenienceOperation) ) {
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		} else if (convenienceOperation.equals("notification_templates")) {
			// Requesters without forward access get error 4002.
			if (("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
					&& !SolutionUtil.getInstance().checkRequesterCanAccessForward()) {
				throw new SDPAPIException(4002);
			}
			EntityOrRelationshipResponse entityResponse;
			EntityMessages em = new EntityMessages();
			// A numeric operation parameter selects one template's content for this solution.
			// Long.parseLong throws NumberFormatException on any other text.
			Long notifyTempID = apiRequest.convenienceOperationParam != null ? 
					Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)) : null;
			entityResponse = new EntityOrRelationshipResponse("notification_templates"); //No I18N
			if (notifyTempID != null) {
				JSONObject notifyTemplateJson = new JSONObject();
				notifyTemplateJson = SolutionUtil.getInstance().getSolutionNotificationContent(solutionId, notifyTempID);
				entityResponse.setData(notifyTemplateJson);  
			}
			else {
				JSONObject input_data = apiRequest.inputData.getInputJSON() != null
						? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
						// Without a template id, the body must give notification_template with
						// both module and type; otherwise 4012 names the missing pair.
						if (input_data == null || !input_data.has("module") || !input_data.has("type")) {
							throw new SDPAPIException(4012, Arrays.asList(new String[] { "module", "type" }));
						}
				JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(
						input_data.optString("module"), input_data.optString("type"));
				 entityResponse.setData(notifyTemplateArr);
			}
			entityResponse.addMessages(em);
			return new APIResult(entityResponse);
		}else if("enablecomment".equals(convenienceOperation)){
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}else if("summary".equals(apiRequest.convenienceOperationName)){
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("solution_summary"); //NO I18N
			// Unlike the other branches, a denied summary is not thrown. The response carries a
			// FAILED no-privilege message and no data.
			if(	!ServiceDeskUtil.getInstance().isTechnician() && 
					( apiRequest.entityId != null) && (isTrashedInstance(apiRequest.entityId) || !( SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(apiRequest.entityId)))){
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedMesasge( MessageType.FAILED, "sdp.common.noprivilege"); //No I18N
				er.addMessages(messages);
			}else{
				JSONObject summaryJson = SolutionUtil.getInstance().getSummaryJson(apiRequest);
				er.setData(summaryJson);
				er.addMessages(new EntityMessages());
			}
			return new APIResult(er);
		}else if("includedata".equals(convenienceOperation)){
			// includedata copies an approved solution's content into a notification for another
			// module record. Requesters, non-approved solutions, a missing module role, or a
			// failed attachment copy all give 4002.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				throw new SDPAPIException(4002);
			}
			APIResult result = getEntity(apiRequest.entityId, apiRequest);
			JSONObject entityJSON = (JSONObject) result.er.getData();
			String approvalStatus = entityJSON.has("approval_status") ? (entityJSON.getJSONObject("approval_status").getString("name")) : null;
			if (!"Approved".equalsIgnoreCase(approvalStatus)) {
				 throw new SDPAPIException(4002);
			}
			JSONObject inputJSON = inputdata.getInputJSON().getJSONObject("solution_include");
			String notificationTemplate = inputJSON.getString("copy_to_notification");
			Long moduleId = inputJSON.getLong("moduleId");
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent")); // No I18N
			sql.addSelectColumn(Column.getColumn("NotificationContent", "MODULE"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			// The module comes from the NotificationContent row whose NOTIFICATIONTYPE is the
			// requested copy_to_notification value.
			sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTemplate, 0));
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			
			String module = null;
			if (dObject != null) {
				module = (String) dObject.getFirstValue("NotificationContent", "MODULE");
			}
			
			Boolean isValid = false;
			String role = SolutionUtil.getInstance().getModuleRole(module.toLowerCase());
			if (role != null && ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
				// Module role alone suffices for every module except request. There both
				// WorkOrderUtil checks on moduleId must also pass.
				isValid = "request".equalsIgnoreCase(module) ? (WorkOrderUtil.getInstance().checkUserAccessPersmission(moduleId) && WorkOrderUtil.getInstance().checkTrash(moduleId)) : true;
			}
			
			if (!isValid) {
				throw new SDPAPIException(4002);
			}
			
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("includedata"); //No I18N
			
			JSONArray attachArray = entityJSON.optJSONArray("attachments");  // NO I18N
			if (attachArray != null) {
				if (attachArray.length() > 0) {
					// Attachments are copied to new ids for the target module record. A non-empty
					// list that copies to nothing is refused.
					attachArray = SolutionUtil.getInstance().getNewAttachmentIdsForCopy(attachArray, apiRequest.userId, module.toLowerCase(), moduleId);
					if (attachArray.isEmpty()) {
						throw new SDPAPIException(4002);
					}
					entityJSON.put("attachments", attachArray);  // NO I18N
				}
			}
			// When optJSONArray returned null, org.json's put with a null value removes the
			// attachments key from the response.
			entityJSON.put("attachments", attachArray); // NO I18N
			er.setData(entityJSON);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		} 
		return super.handleOperation(apiRequest);

	}
	
	/**
	 * After the parent fills the history row, STATUSID records the solution's status from the
	 * Solution row when present and the UnApproved id otherwise. OPERATION is overwritten with the
	 * given operation name.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, 
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		if(currentOrChildEntityDO.containsTable("Solution")) { //No I18N
			Long statusId = (Long) currentOrChildEntityDO.getRow("Solution").get("STATUSID"); //No I18N
			historyRow.set("STATUSID", statusId);
		}else{
			historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
		}
		historyRow.set("OPERATION", operation);//No I18N
	}

	/**
	 * COMMENT, in any case, is reported as comments. ISPUBLIC on solution comments becomes
	 * show_to_requester, which transformHistoryDiffJson later labels.
	 */
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if(columnName.equalsIgnoreCase("COMMENT")){ //No I18N
			columnName = "comments"; //No I18N
		}
		if(columnName.equalsIgnoreCase("ISPUBLIC") && "solution_comment".equalsIgnoreCase(entityName)){ //No I18N
			columnName = "show_to_requester"; //No I18N
		}
		return columnName;
	}

	/**
	 * After a successful fetch, a plain GET with no convenience operation counts as a view.
	 * NOOFHITS is read, increased by one and written back with an update query. Any failure while
	 * counting is dropped and the fetched result is still returned.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		APIResult apiResult = super.getEntity(id, apiRequest);
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			Boolean incrementHitCount = false;
			// only plain GET requests count as hits
			if (apiRequest.operation == EntityOperation.GET) {
				incrementHitCount = true;
			}
			// Convenience GETs such as summary or downloads are excluded from the hit count.
			if (apiRequest.convenienceOperationName == null && incrementHitCount) {
				try {
					DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
					Long l = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS");
					l += 1;
					dobj.set("SolutionInfo", "NOOFHITS", l);
					UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
					uq.setUpdateColumn("NOOFHITS", l);
					uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
					ResourcesUtil.getInstance().update(uq);
				} catch (Exception e) {
				}
			}
		}
		return apiResult;
	}
	
	/**
	 * Uses the bean's operation_comment as the history description; org.json's optString gives an
	 * empty string when it is absent.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		return entityJson.optString("operation_comment");  //No I18N
	}

	/**
	 * Adds a criterion on SolutionHistory.OPERATION against like, dislike and removelike, with
	 * comparator 9. It is ANDed onto the parent's criteria, or used alone when the parent returns
	 * null.
	 */
	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		Criteria operationsCriteria = new Criteria(Column.getColumn("SolutionHistory", "OPERATION"),new String[]{"like", "dislike", "removelike"}, 9); // No I18N
		if(criteria != null) {
			criteria = criteria.and(operationsCriteria);
			return criteria;
		}
		return operationsCriteria;
	}
	
	/**
	 * Replaces a missing or non-positive REVIEW_DATE or EXPIRY_DATE with "-1" before saving.
	 * Example: EXPIRY_DATE 0 becomes "-1", while 5 is kept. DataObjects without SolutionInfo are
	 * returned untouched.
	 */
	public DataObject handleNotNullValues(DataObject entityDo) throws Exception {

		if (entityDo.containsTable("SolutionInfo")) {
			Row solInfoRow = entityDo.getRow("SolutionInfo"); //No I18N
			Long reviewdate = (Long) solInfoRow.get("REVIEW_DATE"); //No I18N

			if (reviewdate == null || reviewdate < 1) {
				solInfoRow.set("REVIEW_DATE", "-1"); //No I18N
			}

			Long expDate = (Long) solInfoRow.get("EXPIRY_DATE"); //No I18N

			if (expDate == null || expDate < 1) {
				solInfoRow.set("EXPIRY_DATE", "-1"); //No I18N
			}

			entityDo.updateRow(solInfoRow);
		}
		return entityDo;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria baseCrit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String name = referringField.getName();
		// Limit owner and approver choices to users holding the matching role
		if ("owner".equals(name) || (("approver".equals(name)) && !("list_view_filter".equals(apiRequest.inputData.getContextParam())))) {
			String role;
			String cacheKey;
			if("owner".equals(name))	{
				role = "ModifySolutions"; //No I18N
				cacheKey = "SOLUTION_OWNERS";   // No I18N
			}
			else	{
				role = "SolutionsApprove"; //No I18N
				cacheKey = "SOLUTION_APPROVERS"; //No I18N
			}
			ArrayList<String> impliedRoles = new ArrayList();
			impliedRoles.add(role);
			// The matching user ids are cached under a per-field key. AaaImpliedRole and
			// SDAuthorizedRole are passed as the tables tied to that cache entry. On a miss the
			// ids are built from the role and stored.
			ArrayList userIds = (ArrayList)CacheUtil.getFromCache(cacheKey);
			if(userIds == null) {
				userIds = RoleUtils.getInstance().getUserIdForImpliedRoles(impliedRoles);
				ArrayList tableList = new ArrayList();
				tableList.add("AaaImpliedRole"); //No I18N
				tableList.add("SDAuthorizedRole"); //No I18N
				CacheUtil.addToCache(cacheKey, userIds, tableList);
			}       
			// The allowed users are narrowed with comparator 8 against the cached user ids, ANDed
			// onto the parent's criteria.
			baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaUser","USER_ID"), userIds.toArray(), 8));
		}
		return baseCrit;
	}

	/**
	 * Replaces the plain operation string with an object holding name and display_name. Most names
	 * get a localized label. expire and active are reported under the name edit. "Imported From
	 * XLS" is renamed add but keeps its raw label. Unmatched operations keep their raw text as the
	 * label. Attachment and relation operations also reshape the entry through SolutionUtil.
	 */
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		if (historyJson != null) {
			if (historyJson.getString("operation") != null) {
				JSONObject operationJSON = new JSONObject();
				String operationDisplayName = historyJson.getString("operation"); //No I18N
				operationJSON.put("name", operationDisplayName);
				
				if (operationDisplayName.equals("add")) {
					operationDisplayName = SDPAPIUtil.getI18NString("space.historyOperation.add");
				} else if (operationDisplayName.equals("approve")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.common.status.approved");
					operationJSON.put("name", "approve"); //No I18N
				} else if (operationDisplayName.equals("reject")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.purchase.status.rejected");
					operationJSON.put("name", "reject"); //No I18N
				} else if (operationDisplayName.equals("expire")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.solution.settings.mark.expired");
					operationJSON.put("name", "edit"); //No I18N
				} else if (operationDisplayName.equals("active")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.group.listview.markasactive");
					operationJSON.put("name", "edit"); //No I18N
				} else if (operationDisplayName.equals("edit")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.solution.commentoperation.edit");
				} else if (operationDisplayName.equals("attachment_add")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.solutions.attachments.addedby");
					historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
				} else if (operationDisplayName.equals("attachment_delete")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.solutions.attachments.deletedby");
					historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
				} else if (operationDisplayName.equals("solution_forward")) {
					operationDisplayName = SDPAPIUtil.getI18NString("common.newsolution") + " " +SDPAPIUtil.getI18NString("sdp.requests.viewrequest.forward");
				} else if (operationDisplayName.equals("solution_submit_for_approval")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.purchase.addNew.view.submit");
				} else if(operationDisplayName.equals("Imported From XLS")) { // No I18N
					operationJSON.put("name", "add");
				}else if(operationDisplayName.equals("add_Comment")) { // No I18N
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentadded0");
				}else if(operationDisplayName.equals("edit_Comment")) { // No I18N
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentupdated0");
				}else if(operationDisplayName.equals("delete_Comment")) { // No I18N
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentdelete0");
				}else if(operationDisplayName.equals("Enable_Comments")) { // No I18N
					operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.enable");
				}else if(operationDisplayName.equals("Disable_Comments")) { // No I18N
					operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.disable");
				}else if(operationDisplayName.equals("resetratings")) { // NO I18N
					operationDisplayName = SDPAPIUtil.getI18NString("solution.reset.ratings");
				}else if(operationDisplayName.equals("COMMENT")) { // NO I18N
					operationDisplayName = SDPAPIUtil.getI18NString("Comment");
				} else if(operationDisplayName.equals("solution_relation_add")) { // NO I18N
					operationDisplayName = SDPAPIUtil.getI18NString("solution.history.linksolution");
					historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
				} else  if(operationDisplayName.equals("solution_relation_delete")) { // NO I18N
					operationDisplayName = SDPAPIUtil.getI18NString("solution.history.delinksolution");
					historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
				} else  if(operationDisplayName.equals("move_to_trash")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.tasks.header.requesttrashed");
				}
				else  if(operationDisplayName.equals("restore_from_trash")) {
					operationDisplayName = SDPAPIUtil.getI18NString("sdp.requests.history.restored");
				}
				else  if(operationDisplayName.equals("import_add")) {
					operationDisplayName = SDPAPIUtil.getI18NString("solution.import.created");
				}
				else  if(operationDisplayName.equals("import_edit")) {
					operationDisplayName = SDPAPIUtil.getI18NString("solution.import.edited");
				}
				operationJSON.put("display_name",operationDisplayName);
				historyJson.put("operation", operationJSON);
			}
		}
		// The parent transform always runs last, on the possibly replaced historyJson.
		return super.transformHistoryJson(historyJson, rowData);
	}
	
	/**
	 * Unless the input's "for" is topic_filter, a criterion on a topic is widened with an OR over
	 * all its sub-topic ids, so browsing a topic includes its children. Failures are logged and
	 * the original criterion is returned.
	 */
	protected Criteria getAddtionalCriteria(Criteria c, Field field)
	  {
		APIRequest apiRequest = APIContext.getAPIRequest(); 
		if(!((apiRequest.inputData.getInputJSON().optString("for")).equals("topic_filter")))
		{
			String entityName = field.getEntity().getName();
			if("topic".equals(entityName))
			{
				try
				{
					Long topicID = (Long) c.getValue();
					ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
					Criteria browseCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"),subTopicIDs.toArray(), 8);
					c = c.or(browseCriteria);
				}
				catch(Exception ex){
					logger.log(Level.SEVERE,"Exception occurs while construciting sub topic criteria",ex);
				}
			}
		}
				return c;
	  }
	
	/**
	 * In the two filter contexts, description, operation_comment and, without ViewProblems or the
	 * problem module, problem_resolution are removed. After that, non-technicians get a fields
	 * object holding only the requester fields still present.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject metaInfoFields = metaInfo.getJSONObject("fields"); //No I18N
		JSONObject filedsObj = new JSONObject();
		if(apiRequest.inputData.getContextParam()!=null){
			if (("advanced_search_filter").equals(apiRequest.inputData.getContextParam()) || ("list_view_filter").equals(apiRequest.inputData.getContextParam())){
				ArrayList<String> discard_fields = new ArrayList<String>();
				discard_fields.add("description");
				discard_fields.add("operation_comment");//No I18N
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") || !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))	{
					discard_fields.add("problem_resolution");
				}
				for(String discardFields : discard_fields){
					if (metaInfoFields.has(discardFields)) {
						metaInfoFields.remove(discardFields);
					}
				}
			}
		}
		if(metaInfo!=null && !(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))){
			for(String reqFields : requesterFieldsList){
				if(metaInfoFields.has(reqFields)){
					filedsObj.put(reqFields, metaInfoFields.get(reqFields));
				}
			}
			metaInfo.put("fields", filedsObj); //No I18N
		}
		return metaInfo;
	}
	@Override
	// Removing LASTUPDATEDTIME and DELETEDTIME from the diff histories
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		// Order of the remaining diffs is kept, and the parent's list is not changed.
		List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
		List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
		for (FieldDiff fieldDiff : origFieldDiffs) {
			if (!"LASTUPDATEDTIME".equals(fieldDiff.getFieldOrColName()) && !"DELETEDTIME".equals(fieldDiff.getFieldOrColName())) { // No I18N
				fieldDiffs.add(fieldDiff);
			}
		}
		return fieldDiffs;
	}
  /**
   * likes, dislikes and total_comment_count sort on SolutionStatistics columns. isAscending is
   * passed both as the direction and as the last SortColumn flag. Every other sort field uses the
   * parent's handling.
   */
  @Override 
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {

	  String sortField = input.getSortField();
	  Map<String, String> columnName = new HashMap<String, String>();
	  columnName.put("total_comment_count", "TOTALCOMMENTSCOUNT"); //No I18N
	  columnName.put("likes", "LIKESCOUNT"); //No I18N
	  columnName.put("dislikes", "DISLIKESCOUNT"); //No I18N
	  
	  if (columnName.containsKey(sortField)) {
		  boolean isAsc = input.isAscending();
		  boolean isNullFirst = input.isAscending() ? true : false;
		  query.addSortColumn(new SortColumn(new Column("SolutionStatistics", columnName.get(sortField)), isAsc, false, isNullFirst));
	  }
	  
	  else {
		  super.handleSortField(input, query);
	  }
  }
 
	/**
	 * A new value of SOLFORWARD or Notify_ApproveSolution, or any IS_COMMENTS_ENABLED change,
	 * renames the history operation. Setting the list to null ends the loop at once and hands the
	 * parent a null list, so those diffs are not recorded.
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO,
			DataObject oldDO, Row historyRow) throws Exception
	{
		for(int i=0; (historyDiffValues != null) && (i < historyDiffValues.size());i++)   
		{
			if(historyDiffValues.get(i).getNewValue() != null)   
			{
				if("SOLFORWARD".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())) //No I18N
				{
					historyRow.set("OPERATION", "solution_forward"); //No I18N
					historyDiffValues = null;
				}
				else if("Notify_ApproveSolution".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())) // No I18N
				{
					historyRow.set("OPERATION","solution_submit_for_approval"); //No I18N
					historyDiffValues = null;
				}
				else if("IS_COMMENTS_ENABLED".equalsIgnoreCase(historyDiffValues.get(i).getFieldOrColName())){ // No I18N
					// A new value of true records Enable_Comments; any other value records
					// Disable_Comments.
					if (historyDiffValues.get(i).getNewValue().equals(true)) {
						historyRow.set("OPERATION", "Enable_Comments"); //No I18N
						historyDiffValues = null;
					}
					else {
						historyRow.set("OPERATION", "Disable_Comments"); //No I18N
						historyDiffValues = null;
					}
				}
			}
		}
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
	}
	
	/**
	 * References to user groups are returned as the stored value instead of being turned into a
	 * name.
	 */
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if("user_group".equals(field.getRefEntityName())){
			return value;
		}
		return super.getNameForReferEntity(value, field); 
	}

	/**
	 * approval_status changes are localized through the status key map before the parent runs.
	 * After the parent, show_to_requester, which getColumnNameForHistoryDiff produced from
	 * ISPUBLIC, gets the public-comment display name.
	 */
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		if (histDiff != null) {
			if ("approval_status".equals(histDiff.getString("field"))) {
				String previousStatus = histDiff.getString("previous_value");
				String currentStatus = histDiff.getString("current_value"); 
				if (previousStatus != null) {
					histDiff.put("previous_value", SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(previousStatus)));
				}
				if (currentStatus != null) {
					histDiff.put("current_value", SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(currentStatus)));
				}
			}
		}
		histDiff = super.transformHistoryDiffJson(histDiff);
		// After the parent transform, field is read as an object holding name and display_name.
		JSONObject fieldJsonObject = histDiff.getJSONObject("field"); //No I18N
		if ("show_to_requester".equalsIgnoreCase(fieldJsonObject.getString("name"))) { //No I18N
			fieldJsonObject.put("display_name", SDPAPIUtil.getI18NString("solution.comments.ispublic")); //No I18N
		}
		return histDiff;
		
	}

	/**
	 * Applies one user's like or dislike. The user's existing vote row is merged in and counts are
	 * read from the statistics row, or a new row is added with zero comment counts. A switched
	 * vote moves one count across without letting the lowered count go below zero. Example: likes
	 * 4, dislikes 2, prior dislike, now like gives 5 and 1. A repeated vote leaves counts as they
	 * were.
	 */
	protected DataObject updateLikesDislikes(DataObject dobj, APIRequest apiRequest, Boolean isLike) throws Exception {
		Long solID = apiRequest.entityId;
		Long likescount = 0L;
		Long dislikesCount = 0L;
		SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId, apiRequest.userId);
		DataObject solLikesdobj = ResourcesUtil.getInstance().get(sq);
		if(solLikesdobj.containsTable("SolutionLikes")) { // NO I18N
			dobj.merge(solLikesdobj);
		}
		Row countRow = dobj.getRow("SolutionLikes");  // NO I18N
		Row solStatRow = null;
		if(dobj.containsTable("SolutionStatistics")) { // NO I18N
			solStatRow = dobj.getFirstRow("SolutionStatistics"); // No I18N
			likescount = (Long) solStatRow.get("LIKESCOUNT");
			dislikesCount = (Long) solStatRow.get("DISLIKESCOUNT");
		}
		else {
			Row statRow = new Row("SolutionStatistics"); // NO I18N
			statRow.set("SOLUTIONID", solID);
			statRow.set("TOTALCOMMENTSCOUNT", 0);
			statRow.set("PUBLICCOMMENTSCOUNT", 0);
			dobj.addRow(statRow);
		}
		// An existing vote row is updated in place; with none, a new SolutionLikes row is added
		// for this solution and user.
		if (countRow != null) {
			Boolean isLiked = (boolean) (countRow.get("LIKE_DISLIKE")); // No I18N
			if (isLike && !isLiked) {
				countRow.set("LIKE_DISLIKE", true); // No I18N
				likescount++;
				if (dislikesCount > 0) {
					dislikesCount--;
				}
			} else if (!isLike && isLiked) {
				countRow.set("LIKE_DISLIKE", false); // No I18N
				dislikesCount++;
				if (likescount > 0) {
					likescount--;
				}
			}
			dobj.set("SolutionStatistics", "LIKESCOUNT", likescount); // No I18N
			dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount); // No I18N
			dobj.updateRow(countRow);
		} else {
			countRow = new Row("SolutionLikes");  // NO I18N
			countRow.set("SOLUTIONID", solID);
			countRow.set("USERID", apiRequest.userId);
			if (isLike) {
				countRow.set("LIKE_DISLIKE", true); // No I18N
				likescount++;
			} else {
				countRow.set("LIKE_DISLIKE", false); // No I18N
				dislikesCount++;
			}
			dobj.set("SolutionStatistics", "LIKESCOUNT", likescount); // No I18N
			dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount); // No I18N
			dobj.addRow(countRow);
		}
		return dobj;
	}
	
	  /**
	   * Comment counter updates write no history; every other operation uses the parent's history
	   * handling.
	   */
	  @Override
	  protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,
			 DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
			 EntityBeanObject newBean) throws Exception {
		  if ("update_comment_count".equals(operation)) { //NO I18N
			  return null;
		  }
		  return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	  }
	

	/**
	 * For solution_relation changes carrying relationid, a fresh bean holding only relationid is
	 * passed, so the diff covers that field alone.
	 */
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		if(partialObj != null && entityObj.getName().equals("solution_relation") && partialObj.has("relationid")){ //NO I18N
			EntityBeanObject newPartialObj = EntityBeanObject.getNewBeanObject(entityObj);
			newPartialObj.put("relationid", partialObj.getLong("relationid"));
			return super.getHistoryDiffValuesForChildOperation(entityObj,newPartialObj, childDO);
		}
		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}

	/**
	 * Attachments reachable without login are allowed only when the parent solution passes the
	 * non-login check. Any failure, including a missing id, gives false.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest ) {
		Boolean isauthorized = false;
		try {
			Long solutionId = (Long) parentBean.getLong("id");
			isauthorized = SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(solutionId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while while authenticating non-login attachments: ",e);  //No I18N 
			return false;
		}
		return isauthorized;
	}
	
	/**
	 * For list_view_filter and advanced_search_filter, search_criteria is taken from a copy of the
	 * list info and passed through the solution date-field rewrite. It is then parsed into a Rule,
	 * from object or array form, and set on the input before the parent builds criteria.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
	  APIRequest apiRequest = APIContext.getAPIRequest();
	    InputData inputData = apiRequest.inputData;
	    if(inputData!=null){
	      JSONObject apiInputJson = inputData.getInputJSON();
	      if(apiInputJson!=null){
			  String forStr = apiInputJson.optString("for");
			  if(input!=null && input.getListInfo()!=null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter")))
			  {
			    JSONObject listInfoObj = input.getListInfo();
			    // Copying through toMap means the rewrite never touches the caller's list info
			    // object.
			    JSONObject clonedinput = new JSONObject(listInfoObj.toMap());
			    if(clonedinput.has("search_criteria")){
			      Object searchObj = clonedinput.get("search_criteria");
			      searchObj = SolutionFilterImpl.getModifiedDateFieldCriteria(searchObj, entity);
			      if(searchObj instanceof JSONObject){
			        Rule searchRule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity, null));
			        input.setSearchRule(searchRule);
			      }
			      else if(searchObj instanceof JSONArray){
			        Rule searchRule = RuleParser.getRule((JSONArray)searchObj, new EntityRuleValidator(entity, null));
			        input.setSearchRule(searchRule);
			      }
			    }
			  }
		  }
	    }
     return super.getSearchCriteria(input, sq);
	}

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
      Criteria criteria = super.getCriteriaForField(field, val, comparator);
      List<Object> valList = new ArrayList<>();
      // Array values are also kept as a list, since comparators 14 and 15 below read their first
      // element.
      if(val != null && (val.getClass().isArray())){
      		valList = Arrays.asList ( (Object[]) val );
      }
      // With comparator 1 and a value, owner and user group filters also OR in a comparator 9 test
      // of Solution.SOLUTIONID against every SOLUTIONID in the mapping table.
      if(((field.getName().equals("owner") || field.getName().equals("user_group_mapping"))) && (comparator == 1) && (val != null))
      	{
      		String tableName = field.getName().equals("owner") ? "SolutionOwnerDefinition":"SolutionUGMapping";
      		String colName = field.getName().equals("owner") ?"SOLUTIONID":"SOLUTIONID";
	        SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
	        subquery.addSelectColumn(Column.getColumn(tableName, colName));
	        DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
	        Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 9);
	     	criteria = criteria.or(criteria1);
      	}
      else if(field.getName().equals("keywords") && (comparator == 13)){
      		// Keyword filters with comparator 13 also OR in a KEYWORD criterion with a null value
      		// and comparator 0.
      		Criteria criteria1 = new Criteria(Column.getColumn("Solution_Keywords", "KEYWORD"), null, 0);
      		criteria = criteria.or(criteria1);
      	}
    	else if(field.getName().equals("likes") || field.getName().equals("dislikes")){
    		String colName = field.getName().equals("likes") ? "LIKESCOUNT" : "DISLIKESCOUNT";
    		// Solutions may have no statistics row. These listed comparator and value pairs OR in
    		// a null-valued criterion on the count column. Example: likes with comparator 0 and
    		// value 0 keeps the parent's criterion and adds LIKESCOUNT with null. Values are cast
    		// to Long.
    		if(val != null && ((comparator == 0 && ((Long)val == 0L)) || (comparator == 4 && ((Long)val == 0L)) || (comparator == 7 && ((Long)val > 0))  || (comparator == 6) || (comparator == 14 && (Long)valList.get(0) == 0L ) || (comparator == 15 && (Long)valList.get(0) != 0L))){
    			Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), null, 0);
      			return criteria.or(criteria1);
    		}
    		else if(comparator == 1 && val != null && (Long)val == 0L){
    			Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), val, 1);
    			return criteria1;
    		}
    		else if(val == null && comparator == 0){
    			Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), (Integer) 0, 0);
    			return criteria.or(criteria1);
    		}
    		else if(comparator == 1 && val == null){
				Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), (Integer) 0, 1);
				return criteria.and(criteria1);
    		}
    	}
    	else if(field.getName().equals("problem_resolution")){
    		SelectQuery subquery = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
    		subquery.addSelectColumn(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"));
        	DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
    		if((comparator == 1 && (val.equals(true))) || (comparator == 0 && val.equals(false))){
				Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 9);
    			criteria = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 0);
    			return criteria.and(criteria1);
    		}
    		else if((comparator == 0 && val.equals(true)) || (comparator == 1 && val.equals(false))){
    			Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 8);
    			criteria = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 1);
    			return criteria.or(criteria1);
    		}
    	}
    	else if(field.getName().equals("no_of_hits") && ((comparator == 0) || (comparator == 1)) && val == null){
    		criteria = new Criteria(Column.getColumn("SolutionInfo", "NOOFHITS"),(Integer) 0,comparator);
     	}
        return criteria;
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception
    {
    	// user_group_mapping rows refer back to the solution through SOLUTIONID.
    	if(refField.getName().equals("user_group_mapping")){
    		return "SOLUTIONID";
    	}
    	return  super.getReferringColumnName(refField);
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
        // Filter criteria get the same solution date-field rewrite as search criteria. A null
        // result from the parent is returned as is.
        if(filterCriteria != null) {
            filterCriteria = SolutionFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity);
        }
        return filterCriteria;
    }
	protected boolean isTrashable() {
		return true;
	}

	/**
	 * Trashing stamps DELETEDTIME with the current time on a copy of each solution's SolutionInfo
	 * and clears both topic-tree cache entries. Restoring clears DELETEDTIME and gathers each
	 * solution's topic, then marks those topics as not deleted. In both cases, history is recorded
	 * from old to new before each update is saved.
	 */
	@Override protected void handleTrash(Map<Long, Pair<EntityBeanObject,DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash)  throws Exception{
		if(moveToTrash) {
			for(Long solutionID : entityData.keySet()) {
				Pair<EntityBeanObject, DataObject> data = entityData.get(solutionID);
				DataObject oldDO = data.getValue();
				DataObject newDO = (DataObject)oldDO.clone();
				Row row = newDO.getRow("SolutionInfo");
				row.set("DELETEDTIME",new Long(System.currentTimeMillis()));
				newDO.updateRow(row);
				addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO,  apiRequest.navigationInfo, null, null);
				ResourcesUtil.getInstance().update(newDO);
				// Both topic-tree entries are set to null, tied to KB_Topics and TopicHierarchy,
				// on every trashed solution.
				CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList(new String[] {"KB_Topics", "TopicHierarchy"})));
				CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList(new String[] {"KB_Topics", "TopicHierarchy"})));
			}
		}else {

			HashSet<Long> topicSet = new HashSet<Long>();

			for(Long solutionID : entityData.keySet()) {
				Pair<EntityBeanObject, DataObject> data = entityData.get(solutionID);

				// Each restored solution's bean must contain topic.id; org.json's getJSONObject
				// and getLong throw JSONException otherwise.
				topicSet.add(data.getKey().getJSONObject("topic").getLong("id"));

				DataObject oldDO = data.getValue();
				DataObject newDO = (DataObject)oldDO.clone();
				Row row = newDO.getRow("SolutionInfo");
				row.set("DELETEDTIME",null);
				newDO.updateRow(row);
				addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO,  apiRequest.navigationInfo, null, null);
				ResourcesUtil.getInstance().update(newDO);
			}
			Long[] topicID = topicSet.toArray(new Long[]{})   ;

			// Only collected topics still flagged ISDELETED true are switched back to false, and
			// the topic-tree caches are cleared once.
			UpdateQuery updateQuery1 = new UpdateQueryImpl("KB_Topics");
			Criteria crit2 = new Criteria(Column.getColumn("KB_Topics","TOPICID"),topicID, 8);
			Criteria crit3 = new Criteria(Column.getColumn("KB_Topics","ISDELETED"),true, 0);
			Criteria crit4 = crit2.and(crit3);
			updateQuery1.setCriteria(crit4);
			updateQuery1.setUpdateColumn("ISDELETED", false);
			ResourcesUtil.getInstance().update(updateQuery1);
			CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList(new String[] {"KB_Topics", "TopicHierarchy"})));
			CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList(new String[] {"KB_Topics", "TopicHierarchy"})));
		}
	}
	

  /**
   * A null bean counts as not trashed; otherwise the result is true only when deleted_time holds a
   * non-null value.
   */
  protected boolean isTrashedInstance(EntityBeanObject ebo)
  {
    if (ebo == null) {
      return false;
    }
    if ((ebo.isNull("deleted_time") ? 0 : 1) != 0) {
      return true;
    }
    return false;
  }
  /**
   * Both branches test DELETEDTIME against null: comparator 0 when excludeTrashCriteria is true,
   * comparator 1 otherwise.
   */
  protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
	    if(excludeTrashCriteria){
	      return new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
	    }else{
	      return new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 1);
	    }
	  }
  /**
   * Only DELETE operations reach the parent's system log; every other operation logs nothing here.
   */
  @Override
  protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
	  if (operation.equals(EntityOperation.DELETE)) {
		  super.populateSystemLog(resultJSON, operation, fieldDiff);
	  }  
  }

	/**
	 * Permanent deletion needs deleted_time present as a JSON object in the bean; otherwise 4017
	 * is thrown before the parent deletes anything.
	 */
	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		if(entityJSON.optJSONObject("deleted_time") == null) {
			throw new SDPAPIException(4017);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	/**
	 * Adds a sub_module entry with no text to the parent's system-log map.
	 */
	@Override protected HashMap<String,String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap map= super.getSysLogInfo(resultJSON, operation, fieldDiff);
		map.put("sub_module","");
		return map;
	}
	
}
