/*
 * Release-module helper that checks role-user assignments against each role's user type and
 * answers questions about a release's stage, status, trash state and roles. It also builds and
 * sends or queues notification mails, writes history rows, and lists a release's conversations by
 * combining its notification and note queries. Release data is loaded through list calls to the
 * API, using FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION plus any extra fields, first among live
 * releases and then among trashed ones. Results are stored in the current API request's transient
 * values ("PARENT_RELEASE_JSON", "FULL_RELEASE_JSON", "role_<id>") so later calls in the same
 * request reuse them. Several methods read those values without a null check, so they must run
 * inside an API request.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ReleaseUtil {

	public static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());

	/**
	 * Base field set loaded whenever a release is fetched for permission checks and the starting
	 * set that every fetch in this class merges extra fields into. Two entries are the internal
	 * names of the release engineer and release manager roles. Arrays.asList gives a fixed-size
	 * list, so callers that need more fields copy it first, as
	 * checkAndFillReleaseSubEntitiesInBean and getReleaseBeanWithReqFields do.
	 */
	public static final List<String> FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION = Arrays.asList(
		"title",
		ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),
		ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
		"roles",
		"site",
		"group",
		"stage",
		"status",
		"template",
		"workflow",
		"deleted_time",
		"scheduled_start_time",
		"scheduled_end_time"
	);

	/**
	 * Maps each stage-data field name to the resource-bundle key of its label. It is filled by the
	 * static block further down and read by getReleaseVariables to build one ${stage[...].field}
	 * variable per field per stage.
	 */
	private static final Map<String, String> STAGE_DATA_FIELDS = new HashMap();

	/**
	 * Sets the two static helpers that the instance methods rely on. Their declarations with null
	 * run during class initialisation, before any instance can be built, so the values set here
	 * persist.
	 */
	ReleaseUtil() {
		releaseAdminUtil = ReleaseAdminUtil.getInstance();
		releaseAPIUtil = ReleaseAPIUtil.getInstance();
	}

	/**
	 * Lazy holder. INSTANCE is built the first time getInstance touches this class, and the JVM's
	 * class initialisation runs that only once. A class configured under "RELEASE_UTIL" is tried
	 * first; if the lookup throws, including a failed cast to ReleaseUtil, or returns null, a
	 * plain ReleaseUtil is used.
	 */
	private static class InstanceHolder {

		static ReleaseUtil INSTANCE = null;

		static {
			try {
				INSTANCE = (ReleaseUtil) ServiceDeskUtil.getUtilClassInstance("RELEASE_UTIL", null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception when initialising ReleaseUtil ", e);
			}
			if (INSTANCE == null) {
				INSTANCE = new ReleaseUtil();
			}
		}
	}

	public static ReleaseUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj) throws Exception {
		validateUserForUserType(userType, user, roleName, releaseobj, null);
	}

	/**
	 * Site and group ids come from the release's "site" and "group" objects; an absent or
	 * JSON-null entry gives null. "SDRM" is matched case-sensitively while "ST" and "SGT" ignore
	 * case. Any other user type passes with no check. Each failure throws an SDPAPIException
	 * carrying the role name.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
		Long siteID = releaseobj.has("site") && !releaseobj.isNull("site") ? Long.valueOf(releaseobj.optJSONObject("site").optLong("id")) : null;
		Long groupID = releaseobj.has("group") && !releaseobj.isNull("group") ? Long.valueOf(releaseobj.optJSONObject("group").optLong("id")) : null;
		LOGGER.log(Level.FINE, "Checking user type validation for role {0} and UserType {1}", Arrays.asList(roleName, userType));
		if ("SDRM".equals(userType)) {
			// The user must hold the SDReleaseManager role; a user without an "id" is checked as
			// id 0 because of optLong.
			Boolean isValidUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager", Long.valueOf(user.optLong("id")));
			if (!isValidUser.booleanValue()) {
				LOGGER.log(Level.SEVERE, "SDReleaseManager compatiblity failed");
				throw new SDPAPIException("admin.release.releaserole.release_manager", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("ST".equalsIgnoreCase(userType)) {
			// ST checks the technician against the site only, while SGT below also passes the
			// group; a null technician id means the check failed.
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, null, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "ST User Type compatiblity failedfor the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.ST_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("SGT".equalsIgnoreCase(userType)) {
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, groupID, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "SGT User Type compatiblity failed for the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		}
	}

	public void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject releaseBean, Boolean fromTemplate) throws Exception {
		validateandAddValuesForRoles(userGivenRoles, releaseBean, fromTemplate, null);
	}

	/**
	 * Checks every role-user entry and throws on the first failure, leaving the bean unchanged.
	 * Per entry, the order is: one-user rule, template rule, then user-type check.
	 */
	public void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject releaseBean, Boolean fromTemplate, JSONObject templateJSON) throws Exception {
		String entityName = releaseBean.getEntityOrRelationName();
		// For a role sub-entity the release comes from the request's cached parent, so site and
		// group for the user-type check are the parent release's.
		releaseBean = entityName.equals("release") ? releaseBean : (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
		// Role definitions are cached by id for this call only; the cache also records which role
		// ids the input has already used.
		JSONObject availableRoles = new JSONObject();
		for (int k = 0; (userGivenRoles != null) && (k < userGivenRoles.length()); k++) {
			boolean isSingleUserRoleFailed = false;
			JSONObject roleobj = userGivenRoles.getJSONObject(k);
			JSONObject role = roleobj.getJSONObject("role");
			Long roleID = role.getLong("id");
			JSONObject roleBehavior = new JSONObject();
			if (!availableRoles.has(roleID.toString())) {
				roleBehavior = releaseAdminUtil.getRolePartialDataFromCache(roleID, "id");
				availableRoles.put(roleID.toString(), roleBehavior);
				// On first sight of a role, a prominent role fails only when a single role mapping
				// is being added and the release already has that role. Roles are read through
				// getRolesUserArray, which may fetch them.
				if ((roleBehavior.optBoolean("prominent")) && (entityName.equals("release_to_release_role"))
						&& (checkRoleIDPresent(getRolesUserArray(releaseBean), roleID))) {
					isSingleUserRoleFailed = true;
				}
			} else {
				roleBehavior = availableRoles.getJSONObject(roleID.toString());
				// A role id seen earlier in the same input fails if prominent. For example, with
				// input [{role 5, user 1}, {role 5, user 2}] and role 5 prominent, the second
				// entry throws.
				if (roleBehavior.optBoolean("prominent")) {
					isSingleUserRoleFailed = true;
				}
			}
			if (isSingleUserRoleFailed) {
				LOGGER.log(Level.SEVERE, "Only one user can be configured for the role {0}", roleBehavior.getString("name"));
				throw new SDPAPIException("api.submission.roles.oneuser.allowed", 4001, "role");
			}
			JSONObject user = !roleobj.isNull("user") ? roleobj.getJSONObject("user") : null;
			// A template default may not set the release requester role, whatever user is given.
			if ((fromTemplate.booleanValue()) && (ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName().equals(roleBehavior.getString("internal_name")))) {
				LOGGER.log(Level.SEVERE, "cannot set default value for release requester field");
				throw new SDPAPIException("api.common.template.defaultvalue.invalid", 4001, roleBehavior.getString("name"));
			}
			String userType = roleBehavior.getString("user_type");

			validateUserForUserType(userType, user, roleBehavior.getString("name"), releaseBean, templateJSON);
		}
	}

	/**
	 * Linear scan by role id; a null array gives false, and every entry must carry role.id or
	 * getJSONObject throws.
	 */
	public boolean checkRoleIDPresent(JSONArray rolesArray, Long roleID) {
		for (int k = 0; (rolesArray != null) && (k < rolesArray.length()); k++) {
			JSONObject roleobj = rolesArray.getJSONObject(k);
			Long associatedID = roleobj.getJSONObject("role").getLong("id");
			if (roleID.equals(associatedID)) {
				return true;
			}
		}
		return false;
	}

	public EntityBeanObject getReleaseDetails(Long releaseId) {
		return getReleaseDetails(releaseId, true);
	}

	/**
	 * Outside an API request it falls back to getReleaseDetailsForNonAPIFlow and ignores
	 * partialData. Inside one, partial and full beans are cached under separate transient keys, so
	 * each is loaded at most once per request. Any exception is logged and null returned.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId, boolean partialData) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null) {
			return getReleaseDetailsForNonAPIFlow(releaseId);
		}
		EntityBeanObject releaseBean = null;
		try {
			if (partialData) {
				releaseBean = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
				if (releaseBean == null) {
					releaseBean = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release"), releaseId);
					apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseBean);
				}
			} else {
				releaseBean = (EntityBeanObject) apiRequest.getTransientValue("FULL_RELEASE_JSON");
				if (releaseBean == null) {
					releaseBean = (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity("release", releaseId, EntityOperation.GET, null, null, true, null);
					apiRequest.setTransientValue("FULL_RELEASE_JSON", releaseBean);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while fetching release details: ", ex);
			ex.printStackTrace();
			return null;
		}
		return releaseBean;
	}

	/**
	 * Tries live releases, then trash, with the permission field set and no caching because there
	 * is no request. It returns null when the release is not found or loading fails.
	 */
	public EntityBeanObject getReleaseDetailsForNonAPIFlow(Long releaseId) {
		EntityBeanObject releaseBean = null;
		try {
			releaseBean = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION, false, null);
			if (releaseBean == null) {
				releaseBean = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION, true, null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching release details in Non API flow:  ", e);
			e.printStackTrace();
			return null;
		}
		return releaseBean;
	}

	/**
	 * A null old bean counts as a change, as for a new release. Otherwise stage ids or status ids
	 * are compared, so both beans must carry stage and status.
	 */
	public boolean isStageStatusChanged(EntityBeanObject newBeanObj, EntityBeanObject oldBeanObject) {
		if (oldBeanObject == null) {
			return true;
		}
		EntityBeanObject newStageJson = newBeanObj.getEntityBeanObject("stage");
		EntityBeanObject newStatusJson = newBeanObj.getEntityBeanObject("status");
		return (!newStageJson.getId().equals(oldBeanObject.getEntityBeanObject("stage").getId())) || (!newStatusJson.getId().equals(oldBeanObject.getEntityBeanObject("status").getId()));
	}

	/**
	 * Status is loaded into the bean if missing; an absent status_type reads as "" and so is never
	 * in the list.
	 */
	public boolean isCompletedStatus(EntityBeanObject releaseBean) throws Exception {
		EntityBeanObject status = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
		String status_type = status.optString("status_type");

		return Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES).contains(status_type);
	}

	public boolean isCompletedSucessStatus(EntityBeanObject releaseBean) throws Exception {
		EntityBeanObject status = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
		String status_type = status.optString("status_type");

		return Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(status_type);
	}

	/**
	 * A null id gives an empty array with no call. Results are cached per request under
	 * "role_<id>" (for example "role_42"). The list call asks for 100 rows, so at most 100 role
	 * mappings are returned.
	 */
	public JSONArray getAllRolesOfARelease(Long releaseId) {
		if (releaseId == null) {
			return new JSONArray();
		}
		String transKey = "role_" + releaseId;
		JSONArray rolesArray = APIContext.getAPIRequest() != null ? (JSONArray) APIContext.getAPIRequest().getTransientValue(transKey) : null;
		if (rolesArray == null) {
			String urlPath = new StringBuilder().append("/releases/").append(releaseId).append("/").append("roles").toString();
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", 100);
			APIRequest apiRequest = null;
			try {
				apiRequest = SDPAPIUtil.invokeListAPICall("release_to_release_role", listInfo, urlPath, null, Boolean.valueOf(true), Boolean.valueOf(false));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching roles of a release ", e);
				e.printStackTrace();
			}
			rolesArray = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("roles");
			if (APIContext.getAPIRequest() != null) {
				APIContext.getAPIRequest().setTransientValue(transKey, rolesArray);
			}
		}
		return rolesArray;
	}

	/**
	 * Runs the "_links" convenience GET on /releases/{release}/tasks/{task}/_links as userId and
	 * returns the "links" array inside "_links".
	 */
	public JSONArray getReleaseTaskLinks(Long taskID, Long releaseID, Long userId) throws Exception {
		String urlPath = new StringBuilder().append("/releases/").append(releaseID).append("/tasks/").append(taskID).append("/").append("_links").toString();
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("release_task", taskID, urlPath, EntityOperation.GET, null, userId, "_links", null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false));
		return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray("links");
	}

	/**
	 * Only the id of the given bean is used; the bean returned is the request's cached parent or a
	 * fresh load with the permission fields marked non-partial. If that load throws, the error is
	 * logged and null returned.
	 */
	public EntityBeanObject loadFieldsReqForAuthorizeIntoBean(EntityBeanObject partialEBO) {

		Long releaseId = partialEBO.optLong("id");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null) {
			return getReleaseDetailsForNonAPIFlow(releaseId);
		}
		partialEBO = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
		if (partialEBO == null) {
			List<String> reqFields = new ArrayList<>(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
			try {
				partialEBO = getReleaseBeanWithReqFields(releaseId, reqFields);
				partialEBO.setPartialObject(false);
			} catch (Exception ee) {
				LOGGER.log(Level.SEVERE, "Exception while loading fields required for Authorization ", ee);
			}
		}
		return partialEBO;
	}

	/**
	 * Needs an API request. The cached parent is returned as-is, with no check of which fields it
	 * has.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception {
		EntityBeanObject releaseObj = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
		if (releaseObj == null) {
			releaseObj = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
		}
		return releaseObj;
	}

	/**
	 * A cached parent is reused only if it holds every required field. Otherwise the union of the
	 * permission fields and requiredFields is fetched, live then trashed, and the result replaces
	 * the cache. For example, asking for ["priority"] when the cache lacks it fetches 14 fields,
	 * the 13 base fields plus priority.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields) throws Exception {
		EntityBeanObject releaseBean = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
		if (releaseBean != null) {
			boolean hasAllFields = true;
			for (String field : requiredFields) {
				if (!releaseBean.has(field)) {
					hasAllFields = false;
					break;
				}
			}
			if (hasAllFields) {
				return releaseBean;
			}
		}
		// The set removes duplicates, so fields already in the base list are requested once; field
		// order is not kept.
		HashSet<String> requiredFieldsSet = new HashSet<>(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
		requiredFieldsSet.addAll(requiredFields);
		releaseBean = getReleaseBeanWithReqFields(releaseId, new ArrayList(requiredFieldsSet), false, null);
		if (releaseBean == null) {
			releaseBean = getReleaseBeanWithReqFields(releaseId, new ArrayList(requiredFieldsSet), true, null);
		}
		if (releaseBean == null) {
			// Not found among live or trashed releases.
			throw new SDPAPIException(4002);
		}
		APIContext.getAPIRequest().setTransientValue("PARENT_RELEASE_JSON", releaseBean);
		return releaseBean;
	}

	/**
	 * Lists releases with a search on id equal to releaseId, asking only for requiredFields;
	 * isTrashed switches the list to the trash filter. The first row is returned, marked partial,
	 * or null when none match. If "roles" was asked for but the list response lacks it, the roles
	 * are loaded separately and added.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields, boolean isTrashed, Long userId) throws Exception {
		JSONArray fieldsReq = new JSONArray(requiredFields);
		JSONObject searchRule = RuleParser.getCriteriaObject("id", releaseId, 0);
		JSONObject listInfo = new JSONObject();
		if (isTrashed) {
			listInfo.put("filter_by", new JSONObject().put("name", "trash"));
		}
		listInfo.put("search_criteria", searchRule);
		listInfo.put("fields_required", fieldsReq);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release", listInfo, Entity.getByName("release").getPath(), userId, Boolean.valueOf(true), Boolean.valueOf(false));
		// The response data is an array of JSONObject rows; null or empty means no release
		// matched.
		Object resp = apiRequest.er.getData();
		if ((resp == null) || (((JSONObject[]) resp).length == 0)) {
			return null;
		}
		EntityBeanObject releaseBeanWithReqFields = (EntityBeanObject) ((JSONObject[]) resp)[0];
		releaseBeanWithReqFields.setPartialObject(true);
		if ((requiredFields.contains("roles")) && (!releaseBeanWithReqFields.has("roles"))) {
			JSONArray configuredRolesArray = getAllRolesOfARelease(releaseId);
			releaseBeanWithReqFields.put("roles", configuredRolesArray);
		}
		return releaseBeanWithReqFields;
	}

	/**
	 * When the bean has a stage, the status's own stage id must equal it, otherwise it throws
	 * naming stage and status. Without a stage nothing is checked.
	 */
	public void validateReleaseStageStatus(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		Long stageid = currentBean.has("stage") ? currentBean.getEntityBeanObject("stage").getId() : null;
		EntityBeanObject statusBeanObj = currentBean.has("status") ? currentBean.getEntityBeanObject("status") : null;
		if ((stageid != null) && (!stageid.equals(statusBeanObj.getEntityBeanObject("stage").getId()))) {
			throw new SDPAPIException("api.common.error.stage.notunder.status", 4001, Arrays.asList(new String[]{"stage", "status"}));
		}
	}

	/**
	 * Looks up the stage-data row for this release and stage internal name. A missing row counts
	 * as empty; otherwise the description is tested with isHTMLNull.
	 */
	public boolean isStageDataDescriptionEmpty(String stageName, Long releaseId) throws Exception {
		JSONObject stageCriteria = RuleParser.getCriteriaObject("stage.internal_name", stageName, 0);
		JSONObject crit = RuleParser.getCriteriaObject("release", releaseId, 0);
		// Trimming " AND " passes "AND" as the operator.
		crit = RuleParser.combine(crit, stageCriteria, " AND ".trim());
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();

		EntityBeanObject stageDataBean = releaseAPIUtil.getEntityBeanObjectFor("release_stage_data", rule);
		boolean isEmpty = true;

		if (stageDataBean != null) {
			isEmpty = isHTMLNull(stageDataBean, Entity.getByName("release_stage_data").getFieldByName("description"));
		}
		return isEmpty;
	}

	/**
	 * A null value counts as empty; for HTML fields a non-null value is also run through the
	 * string overload, so an editor's empty div counts as empty.
	 */
	public boolean isHTMLNull(EntityBeanObject bean, Field field) {
		boolean isnull = bean.isNull(field);
		if (field.isHtml() && !isnull) {
			return isHTMLNull(bean.optString(field));
		}
		return isnull;
	}

	/**
	 * null, whitespace-only text and a single div holding only <br>, <br/>, <br /> (any spacing),
	 * &nbsp; or spaces all count as empty. For example, "<div><br>&nbsp; </div>" counts as empty
	 * and "<div>x</div>" does not.
	 */
	public boolean isHTMLNull(String value) {
		if (value != null) {
			// matches must cover the whole string and is tried on the untrimmed value, so "
			// <div><br></div>" with a leading space is not empty while "<div><br /></div>" is.
			return (value.trim().isEmpty()) || (value.matches("<div>(<br>|<br(\\s)*/>|&nbsp;| )*</div>"));
		}
		return true;
	}

	/**
	 * Throws when the date in field1 is earlier than the one in field2; equal dates pass. It does
	 * nothing if either named field is null in the bean, or if neither field was among the keys
	 * tracked for this operation. The error lists only the tracked fields. For example, with
	 * scheduled_end_time 1000 and scheduled_start_time 2000 and only the end edited, it throws
	 * with ["scheduled_end_time"].
	 */
	public void validateGreaterEqualDate(String field1, String field2, String msg, EntityBeanObject entityBean) throws Exception {
		if (((field1 != null) && (entityBean.isNull(field1))) || ((field2 != null) && (entityBean.isNull(field2)))) {// validation - if either start or end date is null
			return;
		}
		if ((!entityBean.getTrackedJSONKeys().contains(field1)) && (!entityBean.getTrackedJSONKeys().contains(field2))) {
			return;
		}
		List<String> fieldsEdited = new ArrayList();
		if (entityBean.getTrackedJSONKeys().contains(field1)) {
			fieldsEdited.add(field1);
		}
		if (entityBean.getTrackedJSONKeys().contains(field2)) {
			fieldsEdited.add(field2);
		}
		// A null field name stands for the current time, so passing null as field2 checks that
		// field1 is not in the past.
		Long date1 = field1 == null ? Long.valueOf(System.currentTimeMillis()) : entityBean.getDateTimeValue(field1);
		Long date2 = field2 == null ? Long.valueOf(System.currentTimeMillis()) : entityBean.getDateTimeValue(field2);
		if (date1.longValue() < date2.longValue()) {
			throw new SDPAPIException(msg, 4001, fieldsEdited);
		}
	}

	/**
	 * True only in the close stage with a status whose type is in the completed list.
	 */
	public boolean isClosed_Completed(EntityBeanObject release) throws Exception {
		String stageInternalName = getStageInternalName(release);
		return (ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName)) && (isCompletedStatus(release));
	}

	public boolean isClosed_SuccessFailedStatus(EntityBeanObject release) throws Exception {
		String stageInternalName = getStageInternalName(release);
		return (ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName)) && (isCompletedSucessStatus(release));
	}

	/**
	 * Stage is loaded into the bean if missing. internal_name is preferred, falling back to name
	 * when internal_name is null; null if there is no stage.
	 */
	public String getStageInternalName(EntityBeanObject releaseBean) throws Exception {

		EntityBeanObject stage = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage");

		String stageName = stage == null ? null : !stage.isNull("internal_name") ? stage.getString("internal_name") : stage.getString("name");
		return stageName;
	}

	public boolean isStageCrossed(EntityBeanObject release, Long stageId) throws Exception {
		JSONObject stageDetails = releaseAdminUtil.getStagePartialDataFromCache(stageId, "id");
		return isStageCrossed(release, stageDetails);
	}

	public boolean isStageCrossed(EntityBeanObject release, String stageName) throws Exception {
		JSONObject stageDetails = releaseAdminUtil.getStagePartialDataFromCache(stageName, "internal_name");
		return isStageCrossed(release, stageDetails);
	}

	/**
	 * The comparison is strict: a release in the given stage has not crossed it. With current
	 * index 3, target index 2 gives true and target 3 gives false. A missing stage_index reads as
	 * 0.
	 */
	public boolean isStageCrossed(EntityBeanObject releaseBean, JSONObject stageDetails) throws Exception {
		int stageIndex = stageDetails.optInt("stage_index");
		int currentStageIndex = ((EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage")).optInt("stage_index");
		return currentStageIndex > stageIndex;
	}

	/**
	 * Reads DELETEDTIME straight from the table; a non-null value means the release is in trash.
	 */
	public boolean isTrashed(Long releaseId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
		sq.addSelectColumn(new Column("ReleaseDetails", "RELEASEID"));
		sq.addSelectColumn(new Column("ReleaseDetails", "DELETEDTIME"));
		sq.setCriteria(new Criteria(new Column("ReleaseDetails", "RELEASEID"), releaseId, 0));

		return DataAccessUtil.getInstance().get(sq).getFirstValue("ReleaseDetails", "DELETEDTIME") != null;
	}

	/**
	 * Uses the bean's own deleted_time when present. Otherwise it loads the permission fields,
	 * which include deleted_time, through the request cache. If that load throws, the original
	 * bean is checked instead.
	 */
	public boolean isTrashed(EntityBeanObject releaseBean) {
		if (releaseBean.has("deleted_time")) {
			return !releaseBean.isNull("deleted_time");
		}
		try {
			releaseBean = getReleaseBeanWithReqFields(releaseBean.getId());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching release bean with required fields ", e);
		}
		return !releaseBean.isNull("deleted_time");
	}

	/**
	 * True if the user holds any role on the release; a null userId means the current user.
	 */
	public boolean isUserAssigned(EntityBeanObject release, Long userId) throws Exception {
		List<Long> roleIdsForUser = getRoleIdsForUser(release, userId);
		return (null != roleIdsForUser) && (!roleIdsForUser.isEmpty());
	}

	public boolean isRoleAssignedToUser(Long userId, EntityBeanObject releaseBean, String roleName) throws Exception {
		if (getUsersFromRoleObj(releaseBean, roleName).contains(userId)) {
			return true;
		}
		return false;
	}

	/**
	 * Roles are loaded into the bean if missing and matched by role internal_name; the same user
	 * can appear more than once.
	 */
	public List<Long> getUsersFromRoleObj(EntityBeanObject releaseBean, String roleName) throws Exception {
		JSONArray mappings = (JSONArray) checkAndFillReleaseSubEntitiesInBean(releaseBean, "roles");
		List<Long> users = new ArrayList();
		for (int i = 0; i < mappings.length(); i++) {
			JSONObject mapping = mappings.getJSONObject(i);
			if (mapping.getJSONObject("role").getString("internal_name").equals(roleName)) {
				users.add(Long.valueOf(mapping.getJSONObject("user").getLong("id")));
			}
		}
		return users;
	}

	/**
	 * Groups user ids by role id. Entries missing either id first get their references resolved
	 * with the request's operation and navigation info, and each entry must be an
	 * EntityBeanObject. For example, [(r1,u1), (r1,u2), (r2,u1)] gives {r1:{u1,u2}, r2:{u1}}. A
	 * null array gives an empty map.
	 */
	public HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roleUserJSON, APIRequest apiRequest) throws Exception {
		if (roleUserJSON == null) {
			return new HashMap();
		}
		HashMap<Long, Set<Long>> roleUser = new HashMap();
		for (int i = 0; i < roleUserJSON.length(); i++) {
			EntityBeanObject relRoleObj = (EntityBeanObject) roleUserJSON.get(i);
			if ((!relRoleObj.getJSONObject("role").has("id")) || (!relRoleObj.getJSONObject("user").has("id"))) {
				EntityBeanUtil.checkAndFillRefEntityIDs(relRoleObj, Entity.getByName("release_to_release_role"), apiRequest.operation, apiRequest.navigationInfo, null);
			}
			Long roleId = relRoleObj.getJSONObject("role").optLong("id");
			Long userId = relRoleObj.getJSONObject("user").optLong("id");
			if (!roleUser.containsKey(roleId)) {
				roleUser.put(roleId, new HashSet());
			}
			((Set) roleUser.get(roleId)).add(userId);
		}
		return roleUser;
	}

	/**
	 * The bean must already hold "roles", since getJSONArray throws otherwise; the set removes
	 * duplicate users.
	 */
	public Set<Long> getReleaseRoleUsers(EntityBeanObject release) {
		JSONArray mappings = release.getJSONArray("roles");
		Set<Long> users = new HashSet();
		for (int i = 0; i < mappings.length(); i++) {
			JSONObject mapping = mappings.getJSONObject(i);
			users.add(Long.valueOf(mapping.getJSONObject("user").getLong("id")));
		}
		return users;
	}

	/**
	 * Blank or missing email ids are skipped, and duplicates collapse in the set.
	 */
	public Set<String> getReleaseRoleUsersMailId(EntityBeanObject release) {
		JSONArray mappings = release.getJSONArray("roles");
		Set<String> userMailIds = new HashSet();
		for (int i = 0; i < mappings.length(); i++) {
			JSONObject mapping = mappings.getJSONObject(i);
			String mailid = mapping.getJSONObject("user").optString("email_id");
			if ((mailid != null) && (!mailid.equals(""))) {
				userMailIds.add(mailid);
			}
		}
		return userMailIds;
	}

	/**
	 * A null userId means the current user. Roles come from getRolesUserArray, which may fetch
	 * them and store them in the bean.
	 */
	public List<Long> getRoleIdsForUser(EntityBeanObject releaseBean, Long userId) throws Exception {
		List<Long> userRoleIds = new ArrayList();
		userId = userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId;
		JSONArray roleUserMapping = getRolesUserArray(releaseBean);
		for (int i = 0; (roleUserMapping != null) && (i < roleUserMapping.length()); i++) {
			JSONObject thisRoleUserMapping = roleUserMapping.getJSONObject(i);
			Long thisRoleId = Long.valueOf(thisRoleUserMapping.getJSONObject("role").getLong("id"));
			Long thisUserId = Long.valueOf(thisRoleUserMapping.getJSONObject("user").getLong("id"));
			if (thisUserId.equals(userId)) {
				userRoleIds.add(thisRoleId);
			}
		}
		return userRoleIds;
	}

	public void filterRoleTechsBySite(EntityBeanObject release) throws Exception {
		filterRoleTechsBySite(release, null);
	}

	/**
	 * Maps role internal name to user ids in array order. For example, two engineer mappings for
	 * users 3 and 4 give {engineer: [3, 4]}.
	 */
	public Map<String, List<Long>> getUserIdsForReleaseRoles(EntityBeanObject releaseBean) throws Exception {
		HashMap<String, List<Long>> roleUserIdMap = new HashMap();
		JSONArray roleUserArray = getRolesUserArray(releaseBean);
		for (int i = 0; (roleUserArray != null) && (i < roleUserArray.length()); i++) {
			JSONObject thisRoleUserMapping = roleUserArray.getJSONObject(i);
			String thisRoleName = thisRoleUserMapping.getJSONObject("role").getString("internal_name");
			Long thisUserId = Long.valueOf(thisRoleUserMapping.getJSONObject("user").getLong("id"));

			if (roleUserIdMap.containsKey(thisRoleName)) {
				((List) roleUserIdMap.get(thisRoleName)).add(thisUserId);
			} else {
				roleUserIdMap.put(thisRoleName, new ArrayList(Collections.singleton(thisUserId)));
			}
		}
		return roleUserIdMap;
	}

	/**
	 * Re-runs the user-type check on every role mapping and keeps only those that pass. Roles are
	 * replaced, with a warning message added, only when at least one mapping was dropped;
	 * otherwise the bean is untouched.
	 */
	public void filterRoleTechsBySite(EntityBeanObject releaseBean, EntityBeanObject templateJSON) throws Exception {
		JSONArray oldRoles = getRolesUserArray(releaseBean);
		boolean isSGTcheckFailed = false;
		if (oldRoles == null) {
			return;
		}
		JSONArray newRoles = new JSONArray();
		for (int i = 0; i < oldRoles.length(); i++) {
			EntityBeanObject roleObj = (EntityBeanObject) oldRoles.getJSONObject(i).getJSONObject("role");
			JSONObject user = (EntityBeanObject) oldRoles.getJSONObject(i).optJSONObject("user");
			try {
				validateUserForUserType(roleObj.getString("user_type"), user, roleObj.getString("name"), releaseBean, templateJSON);
				newRoles.put(oldRoles.get(i));
			} catch (SDPAPIException e) {
				isSGTcheckFailed = true;
				LOGGER.log(Level.SEVERE, "User-Role association removed as it is not SGT compatible role and User");
			}
		}
		if (isSGTcheckFailed) {
			releaseAPIUtil.addWarningMessage("api.release.validation.role.remove_for_site", 0, null);
			releaseBean.trackUserGivenJSONKeys(true);
			JSONObject roleJSON = new JSONObject();
			releaseBean.put("roles", newRoles);
			releaseBean.merge(roleJSON);
			releaseBean.trackUserGivenJSONKeys(false);
		}
	}

	/**
	 * Runs only when the Release module is enabled. It bulk-deletes trashed releases selected by a
	 * deleted_time criterion against the cutoff. Each call lists at most 100 ids, so a larger
	 * backlog needs repeated runs. Errors are logged, not thrown.
	 */
	public void cleanTrashedReleases() {
		try {
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Release")) {
				Long currentTime = Long.valueOf(System.currentTimeMillis());
				// 2592000000 ms is 30 × 24 × 60 × 60 × 1000, that is 30 days.
				Long thirtyDaysBefore = currentTime.longValue() - 2592000000L;

				JSONObject deleted30daysBeforeCrit = RuleParser.getCriteriaObject("deleted_time", thirtyDaysBefore, 7);
				JSONObject listInfo = new JSONObject().put("row_count", 100);

				listInfo.put("search_criteria", deleted30daysBeforeCrit);
				listInfo.put("fields_required", new JSONArray(Arrays.asList(new String[] { "id" })));
				listInfo.put("filter_by", new JSONObject().put("name", "trash"));

				JSONArray trashedReleases = SDPAPIUtil.getJSONArrayForEntity("release", listInfo, null, true, false);

				if ((trashedReleases != null) && (trashedReleases.length() > 0)) {
					LOGGER.log(Level.INFO, "Going to cleanup trash releases older than 30 days...");

					Long[] entityIds = new Long[trashedReleases.length()];
					for (int i = 0; i < trashedReleases.length(); i++) {
						entityIds[i] = Long.valueOf(trashedReleases.getJSONObject(i).getLong("id"));
					}
					Entity releaseEntity = Entity.getByName("release");
					new InputData(null, releaseEntity, entityIds);

					SDPAPIUtil.invokeBulkDelete("release", entityIds, null, null, false, false, false, null, Boolean.FALSE);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "An error occured while deleteing the trashed release {0}, {1}", new Object[] { e.getMessage(), e });
		}
	}

	/**
	 * A missing config row gives null, and parseBoolean(null) is false; only "true" in any case
	 * gives true.
	 */
	public boolean canREeditAllStages() {
		return Boolean.parseBoolean(getReleaseConfig("GlobalEditOnAllStages", "IsREAllowed"));
	}

	/**
	 * All release configuration rows are cached under RELEASE_CONFIGURATIONS, tied to the table
	 * name list; on a miss every column is loaded and cached.
	 */
	public DataObject getReleaseConfigDOCache() throws Exception {
		List<String> tableNames = Collections.singletonList("ReleaseConfigurations");
		DataObject relConfigDO = (DataObject) CacheUtil.getFromCache("RELEASE_CONFIGURATIONS", tableNames, true);
		if (relConfigDO == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ReleaseConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ReleaseConfigurations", "*"));
			relConfigDO = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("RELEASE_CONFIGURATIONS", relConfigDO, tableNames);
		}
		LOGGER.log(Level.FINE, "Release configurations :: {0}", new Object[] { relConfigDO });
		return relConfigDO;
	}

	/**
	 * Finds the row by CATEGORY and PARAMETER in the cached data; no row or any error gives null.
	 */
	public String getReleaseConfig(String category, String parameter) {
		String configValue = null;
		try {
			DataObject globalDO = getReleaseConfigDOCache();
			Criteria colCrit = new Criteria(Column.getColumn("ReleaseConfigurations", "CATEGORY"), category, 0, false);
			colCrit = colCrit.and(new Criteria(Column.getColumn("ReleaseConfigurations", "PARAMETER"), parameter, 0, false));
			Row rowObj = globalDO.getRow("ReleaseConfigurations", colCrit);
			if (rowObj != null) {
				configValue = (String) rowObj.get("PARAMVALUE");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching releaseConfigurations ", e);
		}
		return configValue;
	}

	/**
	 * Returns the cached parent, or loads the release whose id appears in the request path.
	 */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception {
		EntityBeanObject releaseObj = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
		if (releaseObj == null) {
			NavigationInfo navInfo = apiRequest.navigationInfo;
			Long releaseId = navInfo.getEntityIdInPath("release");
			releaseObj = getReleaseBeanWithReqFields(releaseId);
		}
		return releaseObj;
	}

	/**
	 * Same as above, but the release id comes from authInfo.parentInfo instead of the request's
	 * navigation info.
	 */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest, AuthInfo authInfo) throws Exception {
		EntityBeanObject releaseObj = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
		if (releaseObj == null) {
			NavigationInfo navInfo = authInfo.parentInfo;
			Long releaseId = navInfo.getEntityIdInPath("release");
			releaseObj = getReleaseBeanWithReqFields(releaseId);
		}
		return releaseObj;
	}

	public static String getNotificationType() {
		return getNotificationType(null, null);
	}

	/**
	 * Both names are needed for the stage-specific form. For example, ("close", "completed") gives
	 * "ReleaseStatus_E-Mail_close_completed"; if either is null the result is
	 * "ReleaseStatus_E-Mail".
	 */
	public static String getNotificationType(String stageInternalName, String statusInternalName) {
		return (stageInternalName != null) && (statusInternalName != null) ? "ReleaseStatus_E-Mail_" + stageInternalName + "_" + statusInternalName : "ReleaseStatus_E-Mail";
	}

	/**
	 * Uses the partial release details, so placeholders resolve against the cached or partially
	 * loaded bean.
	 */
	public JSONObject getReleaseNotificationContent(Long releaseId, String notificationType) throws Exception {
		EntityBeanObject releaseBean = getReleaseDetails(releaseId);
		return getReleaseNotificationContent(releaseBean, notificationType);
	}

	/**
	 * A template type with no configured subject throws.
	 */
	public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String notificationType) throws Exception {
		String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notificationType);
		if (subject == null) {
			throw new SDPAPIException(4001, "notification_template");
		}
		String content = NotificationStringParser.getInstance().getContentConfiguration(notificationType);
		return getReleaseNotificationContent(releaseBean, subject, content);
	}

	/**
	 * Looks the template up by id instead of type name; a missing subject throws.
	 */
	public JSONObject getReleaseNotificationContent(Long releaseId, Long notifyTempID) throws Exception {
		String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTempID);
		if (subject == null) {
			throw new SDPAPIException(4001, "notification_template");
		}
		String content = NotificationStringParser.getInstance().getContentConfiguration(notifyTempID);

		EntityBeanObject release = getReleaseDetails(releaseId);
		return getReleaseNotificationContent(release, subject, content);
	}

	/**
	 * Global variables are replaced first, and any failure there is only printed, so the raw text
	 * moves on. Release placeholders are then filled by the release handler. When HTML
	 * notifications are off, the content is stripped of HTML and newlines become <br>.
	 */
	public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String subject, String content) throws Exception {
		try {
			subject = GlobalVariablesUtil.replace(subject, false, false);
			content = GlobalVariablesUtil.replace(content, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
		subject = handler.replaceVariables(releaseBean.getId(), subject, releaseBean, false);
		content = handler.replaceVariables(releaseBean.getId(), content, releaseBean, true);

		String title = subject.trim();
		Document htmlDoc = Jsoup.parse(title);
		title = htmlDoc.text();
		if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
			content = content.replaceAll("\n", "<br>");
		}
		if ((content.contains("$ApprovalEmailAction")) && (!AIUtil.isZiaApprovalEnabled().booleanValue())) {
			// The regex needs the escaped $, and the placeholder is blanked when AI approval is
			// off.
			content = content.replaceAll("\\$ApprovalEmailAction", " ");
		}
		return new JSONObject().put("subject", subject).put("description", content);
	}

	/**
	 * Writes one ReleaseHistory row plus one ReleaseHistoryDiff row per key of the built diff.
	 * When dobj is passed in, rows are only added to it and the caller persists them; with null, a
	 * new DataObject is built and saved here. The owner falls back from the logged-in API user to
	 * the current user to the system user. The description is looked up as an i18n key.
	 */
	public void addReleaseHistoryForChildOperation(DataObject dobj, Long releaseId, Entity childEntity, String historyOperationName, EntityBeanObject childObj,
			List<String> fieldsForDiff, String description)
			throws Exception {
		childObj = constructDiffForHistory(childEntity, childObj, fieldsForDiff);
		boolean addNow = dobj == null;
		if (dobj == null) {
			dobj = DataAccessUtil.getInstance().constructDataObject();
		}
		if (dobj != null) {
			Long operationOwnerId = APIContext.getLoggedInUserId();
			if (operationOwnerId == null) {
				operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
			}
			if (operationOwnerId == null) {
				operationOwnerId = ServiceDeskUtil.getInstance().getSystemUser();
			}
			Row r = new Row("ReleaseHistory");
			r.set("OPERATION", historyOperationName);
			r.set("OPERATIONOWNERID", operationOwnerId);
			r.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
			r.set("RELEASEID", releaseId);
			r.set("DESCRIPTION", SDResourceBundle.getI18nMsg(description));
			dobj.addRow(r);
			if (childObj != null) {
				Iterator<?> iter = childObj.keys();
				while (iter.hasNext()) {
					String key = iter.next().toString();
					Row diffRow = new Row("ReleaseHistoryDiff");

					// The column name is the field's DB column unless the entity keeps field names
					// in its history diffs.
					if (!childEntity.isFieldNameInHistoryDiff()) {
						Field field = EntityFields.getFieldByName(childEntity, key);
						diffRow.set("COLUMNNAME", field.getColumnName());
					} else {
						diffRow.set("COLUMNNAME", key);
					}
					Object newVal = childObj.get(key);

					diffRow.set("CURRENT_VALUE", newVal);
					// Each diff row takes HISTORYID from the history row in the same DataObject,
					// which ties it to that entry.
					diffRow.set("HISTORYID", r.get("HISTORYID"));
					dobj.addRow(diffRow);
				}

			}
			if (addNow) {
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}

	public void addReleaseHistoryForChildOperation(Long releaseId, Entity childEntity, String historyOperationName, EntityBeanObject childObj, List<String> fieldsForDiff,
			String description)
			throws Exception {
		addReleaseHistoryForChildOperation(null, releaseId, childEntity, historyOperationName, childObj, fieldsForDiff, description);
	}

	/**
	 * Copies only the listed fields that childObj has, storing nested beans by id. For example,
	 * fields [title, stage] with stage bean id 5 give {title: ..., stage: 5}. A null list gives an
	 * empty bean.
	 */
	private EntityBeanObject constructDiffForHistory(Entity childEntity, EntityBeanObject childObj, List<String> fieldsForDiff) throws Exception {
		EntityBeanObject historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
		if (fieldsForDiff != null) {
			for (String field : fieldsForDiff) {
				if (childObj.has(field)) {
					Object value = childObj.get(field);
					if (value instanceof EntityBeanObject) {
						historyDiff.put(field, childObj.getEntityBeanObject(field).getId());
					} else {
						historyDiff.put(field, childObj.get(field));
					}
				}
			}
		}
		return historyDiff;
	}

	/**
	 * Joins the release's approval levels to their approvals; a null userId matches any approval
	 * on the release. True when any row comes back.
	 */
	public boolean isUserPresentInApprovals(Long releaseId, Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
		query.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));

		Criteria approvalCrit = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), releaseId, 0);
		if (userId != null) {
			approvalCrit = approvalCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
		}
		query.setCriteria(approvalCrit);

		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (dobj.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Lists tasks of the release in the given stage whose status is in progress, asking for one
	 * row; a row_count of 0 means none remain.
	 */
	public boolean isAllTaskCompleted(Long entityId, String stageInternalName) throws Exception {
		JSONObject crit = RuleParser.getCriteriaObject("status.in_progress", Boolean.valueOf(true), 0);
		crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("stage.internal_name", stageInternalName, 0), " AND ".trim());
		JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", Long.valueOf(1L));

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo, "/releases/" + entityId + "/tasks", null, Boolean.valueOf(true), Boolean.valueOf(false));
		JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
		return result.getJSONObject("list_info").getLong("row_count") == 0L;
	}

	/**
	 * Uses two _total_count calls on the release's deployment-stage downtimes. No downtimes gives
	 * true. Otherwise it counts downtimes matching a criterion on actual_start_time with an "or"
	 * child on actual_end_time, both against null, and any match gives false.
	 */
	public boolean isActualDowntimeSet(EntityBeanObject release) throws Exception {
		Long releaseId = release.getId();
		Entity downtime = Entity.getByName("release_downtime");
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/" + releaseId + "/downtimes");

		JSONObject list_info = new JSONObject();
		JSONObject input_data = new JSONObject().put("list_info", list_info).put("stage", ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName());
		InputData inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
		APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false, SDPAPIUtil.getCurrentUser());
		apiRequest.convenienceOperationName = "_total_count";
		APIResult result = SDPAPIUtil.invokeConvenienceOperation("release_downtime", null, "/releases/" + releaseId + "/downtimes/_total_count", EntityOperation.GET, input_data, null,
				"_total_count", null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false)).result;
		if (result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong("downtimes") == 0L) {
			LOGGER.log(Level.INFO, "Downtimes are not configured in release");
			return true;
		}
		// The end-time criterion is a child of the start-time one, joined with "or".
		JSONObject crit = RuleParser.getCriteriaObject("actual_start_time", null, 0).put("children",
				new JSONArray().put(RuleParser.getCriteriaObject("actual_end_time", null, 0).put("logical_operator", "or")));
		input_data.getJSONObject("list_info").put("search_criteria", crit);
		inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
		apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false, SDPAPIUtil.getCurrentUser());
		apiRequest.convenienceOperationName = "_total_count";
		result = SDPAPIUtil.invokeConvenienceOperation("release_downtime", null, "/releases/" + releaseId + "/downtimes/_total_count", EntityOperation.GET, input_data, null, "_total_count",
				null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false)).result;
		if (result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong("downtimes") != 0L) {
			LOGGER.log(Level.INFO, "Found downtimes with actual start/end time not configured");
			return false;
		}
		return true;
	}

	/**
	 * Uses the user's locale for labels and returns [{name, display_name}] pairs in HashMap order,
	 * so the order is not stable. Any error is logged and the array built so far returned.
	 */
	public JSONArray getReleaseVariablesJSON(Long userId, String notificationType, boolean forSubject) {
		JSONArray variablesList = new JSONArray();

		try {
			Locale locale = ResourcesUtil.getInstance().getLocale(userId, MDHThreadLocal.getLocale());
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);

			HashMap<String, String> variableMap = getReleaseVariables(bundle, notificationType, forSubject);

			variableMap.forEach((k, v) -> variablesList.put(new JSONObject().put("name", k).put("display_name", v)));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting resource bundle.", ex);
		}

		return variablesList;
	}

	/**
	 * Builds a placeholder-to-label map: a base set always, then body-only entries, active role
	 * names, per-notification-type entries, approval and signature entries, UDFs and stage-data
	 * variables. ResourceBundle.getString throws MissingResourceException for a missing key; in
	 * the base set this propagates, while later sections catch their own errors.
	 */
	public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject) {
		HashMap<String, String> map = new HashMap();
		map.put("${id}", bnd.getString("common.release.id"));
		map.put("${created_time}", bnd.getString("sdp.change.createdtime"));
		map.put("${scheduled_start_time}", bnd.getString("sdp.tasks.ScheduledStartTime"));
		map.put("${scheduled_end_time}", bnd.getString("sdp.tasks.ScheduledEndTime"));
		map.put("${completed_time}", bnd.getString("sdp.change.completedtime"));
		map.put("${title}", bnd.getString("common.title"));
		map.put("${description}", bnd.getString("common.description"));
		map.put("${stage.name}", bnd.getString("sdp.admin.change.stage"));
		map.put("${status.name}", bnd.getString("common.status"));
		map.put("${status_comments}", bnd.getString("sdp.common.statuscomment"));
		map.put("${priority.name}", bnd.getString("common.priority"));
		map.put("${urgency.name}", bnd.getString("sdp.itil.common.urgency"));
		map.put("${release_type.name}", bnd.getString("common.type"));
		map.put("${category.name}", bnd.getString("sdp.common.category"));
		map.put("${subcategory.name}", bnd.getString("sdp.common.subcategory"));
		map.put("${impact.name}", bnd.getString("sdp.change.impact"));
		map.put("${item.name}", bnd.getString("sdp.common.item"));
		map.put("${risk.name}", bnd.getString("sdp.admin.change.risk"));
		map.put("${back_out_plan.description}", bnd.getString("sdp.change.backout"));
		map.put("${roll_out_plan.description}", bnd.getString("common.plan.rollout"));
		map.put("${checklist.description}", bnd.getString("common.plan.checklist"));
		map.put("${impact_details.description}", bnd.getString("sdp.problem.impactdetails"));
		map.put("${close_details.description}", bnd.getString("sdp.change.closedetails"));
		map.put("${release_link}", bnd.getString("admin.notification.release.link"));
		map.put("${site.name}", bnd.getString("sdp.requests.common.site"));
		map.put("${site.description}", bnd.getString("sdp.requests.common.sitedescription"));
		// One key holds three address placeholders separated by spaces under a single site-address
		// label.
		map.put("${site.door_no} ${site.street} ${site.landmark}", bnd.getString("sdp.requests.common.siteaddress"));
		map.put("${site.city}", bnd.getString("sdp.requests.common.sitecity"));
		map.put("${site.postal_code}", bnd.getString("sdp.requests.common.sitepostalcode"));
		map.put("${group.name}", bnd.getString("sdp.common.queue"));
		map.put("${workflow.name}", bnd.getString("common.workflow.label"));
		map.put("${release_roles}", bnd.getString("admin.releaseconf.roles"));

		try {
			// Services, assets and configuration items are offered only for the body, and the last
			// two only when their modules are enabled.
			if (!forSubject) {
				map.put("${services}", bnd.getString("sdp.itil.common.serviceaffected"));
				if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					map.put("${assets}", bnd.getString("sdp.itil.common.asset"));
				}

				if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
					map.put("${configuration_items}", bnd.getString("common.association.configuration_items"));
				}
			}

			// Each active role becomes ${internal_name} labelled with the role's display name;
			// inactive roles are left out.
			JSONArray releaseRoles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
			for (int roleIndex = 0; roleIndex < releaseRoles.length(); roleIndex++) {
				JSONObject role = releaseRoles.getJSONObject(roleIndex);
				if (!role.optBoolean("inactive")) {
					String internalName = role.getString("internal_name");
					map.put("${" + internalName + "}", role.getString("name"));
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while geting release role names.", ev);
		}

		// Role assigned and removed notifications get only ${role_name}; other types may add
		// change, project or note variables.
		if ((!"Release_RoleAssigned".equals(notificationType)) && (!"ReleaseRoleRemoved".equals(notificationType))) {
			if (("Release_ChangeAssociated".equals(notificationType)) || ("Release_ChangeDissociated".equals(notificationType))) {
				map.put("${change_id}", bnd.getString("sdp.change.changeId"));
				map.put("${change_title}", bnd.getString("sdp.module.pluralname.change"));
				map.put("${change_link}", bnd.getString("sdp.admin.notification.change.link"));
			} else if (("Release_ProjectAssociated".equals(notificationType)) || ("Release_ProjectDissociated".equals(notificationType))) {
				map.put("${project_id}", bnd.getString("sdp.project.projectid"));
				map.put("${project_title}", bnd.getString("project.title"));
				map.put("${project_link}", bnd.getString("sdp.project.projectattribute.projectlink"));
			} else if ("Notify_Release_NoteAddition".equals(notificationType)) {
				map.put("${note.performed_by}", bnd.getString("sdp.requests.common.notemaker"));
				map.put("${note.performed_time}", bnd.getString("sdp.requests.common.notetime"));
				map.put("${note.description}", bnd.getString("sdp.requests.common.notedesc"));
				map.put("${note.stage}", bnd.getString("admin.notification.notes.stage"));
			}
		} else {
			map.put("${role_name}", bnd.getString("sdp.admin.roles.listview.name"));
		}
		if (("Approval_Release".equals(notificationType)) || ("release_approval".equals(notificationType))) {
			map.put("${submitter}", bnd.getString("common.submittedby"));
			if (!forSubject) {
				map.put("${approval_link}", bnd.getString("sdp.admin.notification.approvallink"));
				map.put("$ApprovalLevel", bnd.getString("common.approvallevel"));
				map.put("$ApproverName", bnd.getString("sdp.admin.notification.approvername"));
				map.put("$OriginalApprover", bnd.getString("sdp.admin.notification.originalapprover"));
			}
		}
		if ((!forSubject) && (("Notify_Release".equals(notificationType)) || ("Approval_Release".equals(notificationType)) || ("release_approval".equals(notificationType)))) {
			map.put("${EmailSignature}", bnd.getString("sdp.msp.notification.mailSignature"));
		}
		try {
			Entity entity = Entity.getByName("release");
			Map<String, Field> entityFields = EntityFields.getFieldMap(entity);
			// UDF names are lower-cased, and date-time UDFs point at their display value. For
			// example, a date-time UDF "Go_Live" becomes ${udf_fields.go_live.display_value}.
			Map<String, Field> releaseUDFFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
			if (releaseUDFFields != null) {
				for (Map.Entry<String, Field> fieldEntry : releaseUDFFields.entrySet()) {
					Field udfField = fieldEntry.getValue();
					String udfFieldName = udfField.getName().toLowerCase();
					String temp = "${udf_fields." + udfFieldName + "}";
					if (udfField.getFieldType().name().equals(FieldType.DATETIME.name())) {
						temp = "${udf_fields." + udfFieldName + ".display_value}";
					}
					map.put(temp, udfField.getDisplayKey());
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while geting Udf names.", ev);
		}
		try {
			// Every stage not in the excluded list gets one variable per STAGE_DATA_FIELDS entry.
			// For example, stage "deployment" named "Deployment" gives
			// ${stage[deployment].description} labelled "Deployment - " plus the description
			// label. One error ends this section for all later stages.
			JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
			for (int index = 0; index < releaseStages.length(); index++) {
				JSONObject thisStage = releaseStages.getJSONObject(index);
				String internalName = thisStage.getString("internal_name");
				if (!ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(internalName)) {
					String prefix = "${stage[" + internalName + "].";
					String suffix = "}";
					for (String fieldName : STAGE_DATA_FIELDS.keySet()) {
						String variable = prefix + fieldName + suffix;
						String fieldDisplayName = thisStage.getString("name") + " - " + bnd.getString(STAGE_DATA_FIELDS.get(fieldName));
						map.put(variable, fieldDisplayName);
					}
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while adding stage data wildcard variables.", ev);
		}

		return map;
	}

	/**
	 * Adds is_system_user and normalises the input through ConversationAPIUtil before querying;
	 * after that, start_index and sort_order must be present. On any failure the error goes into
	 * the messages and an empty release ListResponse is returned.
	 */
	public APIResult getConversationDetails(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse("release");
		try {
			JSONObject inputData = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
			Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			inputData.put("is_system_user", isSystemUser);
			inputData = ConversationAPIUtil.getInstance().getInputJSON(inputData);
			JSONObject conversationJson = getAllConversationDetails(apiRequest.entityId, inputData);
			JSONArray conversationArray = conversationJson.optJSONArray("conversation");
			boolean hasMoreRows = conversationJson.optBoolean("has_more_rows");
			ListInfo listInfo = new ListInfo();
			listInfo.setStartIndex(Integer.valueOf(inputData.getInt("start_index")));
			listInfo.setAscending(inputData.getBoolean("sort_order"));
			lr = new ListResponse(apiRequest.convenienceOperationName, conversationArray, listInfo, em, Integer.valueOf(conversationArray.length()), Boolean.valueOf(hasMoreRows));
		} catch (Exception ex) {
			em.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return new APIResult(lr);
	}

	/**
	 * Asks for row_count + 1 rows from start_index, one past the page. has_more_rows starts false
	 * in inputData, is passed to the row transformer with it, and is read back afterwards.
	 * row_count is then overwritten with the number of rows actually returned. Errors are printed
	 * and leave finalJson partly or fully empty.
	 */
	private JSONObject getAllConversationDetails(Long entityId, JSONObject inputData) {
		JSONObject finalJson = new JSONObject();
		try {
			UnionQueryImpl uqNotifyConvsnNotes = null;
			int startIndex = inputData.getInt("start_index");
			int rowCount = inputData.getInt("row_count") + 1;
			boolean sortOrder = inputData.getBoolean("sort_order");
			inputData.put("has_more_rows", false);
			inputData.put("entity_id", entityId);

			SelectQuery notifyQuery = getNotificationSQL(entityId, inputData);

			// Notes are unioned in only when "notes" is true. Both selects expose the same
			// aliases, so their rows line up, and sorting by ROW_NUM orders notification dates and
			// note creation times together.
			if (inputData.getBoolean("notes")) {
				SelectQuery notesQuery = getNotesSQL(entityId, inputData);
				uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
			}

			Query finalUnionQuery = notifyQuery;
			if (uqNotifyConvsnNotes != null) {
				finalUnionQuery = uqNotifyConvsnNotes;
			}

			SortColumn sc = new SortColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
			finalUnionQuery.addSortColumn(sc);
			finalUnionQuery.setRange(new Range(startIndex, rowCount));

			JSONObject finalInputData = inputData;
			JSONArray resultJson = (JSONArray) SDQueryExecutor.execQuery(finalUnionQuery, (SDQueryExecutor.SDDataSetTransformer) ds -> {
				try {
					if (ds.getSelectQuery() instanceof UnionQueryImpl) {
						ds.getResultSetAdapter().setRangeHandled(true);
					}
					return ConversationAPIUtil.getInstance().getDetaisAsJson(ds, finalInputData, "release");
				} catch (Exception e1) {
					e1.printStackTrace();
					return new JSONArray();
				}
			});
			inputData.put("row_count", resultJson.length());

			if (inputData.has("has_more_rows")) {
				finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
			}
			finalJson.put("conversation", resultJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return finalJson;
	}

	/**
	 * Selects the release's notifications via Notify_Release. When system_notifications or email
	 * is given as false, a SENDERID criterion on the system user is added.
	 */
	private SelectQuery getNotificationSQL(Long entityId, JSONObject inputData) throws Exception {
		SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("ReleaseNotification"));
		notificationSQL.addJoin(new Join("ReleaseNotification", "Notify_Release", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 2));

		Criteria woCrit = new Criteria(Column.getColumn("Notify_Release", "RELEASEID"), entityId, 0);

		boolean excludeSystemNotifications = (inputData.has("system_notifications")) && (!inputData.getBoolean("system_notifications"));
		if (excludeSystemNotifications) {
			woCrit = woCrit.and(new Criteria(new Column("ReleaseNotification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 1));
		}

		boolean excludeEmail = (inputData.has("email")) && (!inputData.getBoolean("email"));
		if (excludeEmail) {
			woCrit = woCrit.and(new Criteria(new Column("ReleaseNotification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0));
		}
		notificationSQL.setCriteria(woCrit);
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONID", "ID"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONDATE", "ROW_NUM"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "SENDERID", "CREATED_BY"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONTYPE", "TYPE"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONTITLE", "title"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "HASATTACHMENT", "has_attachments"));

		// Notifications have no stage, so a constant -1 BIGINT column aliased "stage" fills the
		// place of the notes' STAGEID in the union.
		Column stageCol = Column.createFunction("DUMMY_COL", new Object[] { Long.valueOf(-1L) });
		stageCol.setColumnAlias("stage");
		stageCol.setDataType("BIGINT");
		notificationSQL.addSelectColumn(stageCol);

		return notificationSQL;
	}

	/**
	 * Column aliases must match getNotificationSQL in count and order for the union.
	 */
	private SelectQueryImpl getNotesSQL(Long entityId, JSONObject inputData) throws Exception {
		SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("ReleaseNotes"));
		Criteria releaseCriteria = new Criteria(Column.getColumn("ReleaseNotes", "RELEASEID"), entityId, 0);
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESID", "ID"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "CREATEDTIME", "ROW_NUM"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "CREATEDBY", "CREATED_BY"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESTYPE", "TYPE"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESTEXT", "title"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "HASATTACHMENT", "has_attachments"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "STAGEID", "stage"));
		noteSQL.setCriteria(releaseCriteria);

		return noteSQL;
	}

	/**
	 * Static and set by the constructor, so every instance shares them.
	 */
	private static ReleaseAdminUtil releaseAdminUtil = null;
	private static ReleaseAPIUtil releaseAPIUtil = null;

	/**
	 * Maps content type "add" to "history.release.add"; notifyAndPopulateDo keeps any other type
	 * unchanged.
	 */
	public static final Map<String, String> NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP = Collections.singletonMap("add", "history.release.add");

	static {
		// Five stage-data fields, each giving one variable per stage in getReleaseVariables.
		STAGE_DATA_FIELDS.put("description", "common.description");
		STAGE_DATA_FIELDS.put("scheduled_start_time", "sdp.tasks.ScheduledStartTime");
		STAGE_DATA_FIELDS.put("scheduled_end_time", "sdp.tasks.ScheduledEndTime");
		STAGE_DATA_FIELDS.put("actual_start_time", "sdp.reports.projects.actualstart");
		STAGE_DATA_FIELDS.put("actual_end_time", "sdp.reports.projects.actualend");
	}

	/**
	 * Returns quietly if the template is disabled or no outgoing mail server is set.
	 * Release_Updated mails every role user at once. Role assigned or removed hands
	 * additionalData, a role id to user ids map, to notifyRoles. Otherwise the placeholder picks
	 * the project owner, the change owner or the release engineer, and any other combination sends
	 * nothing. Exceptions are logged, not thrown.
	 */
	public void notifyUsingTemplate(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID, String notifyPlaceHolder, Object additionalData) {
		try {
			if (!NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
				return;
			}
			if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
				return;
			}
			if ("Release_Updated".equals(notificationTemplate)) {
				Set<String> users = getReleaseRoleUsersMailId(relBeanObj);
				if (!users.isEmpty()) {
					notify(releaseID, relBeanObj, String.join(",", users), null, null, notificationTemplate);
				}
			} else if (Arrays.asList(new String[] { "Release_RoleAssigned", "ReleaseRoleRemoved" }).contains(notificationTemplate)) {
				notifyRoles(notificationTemplate, relBeanObj, releaseID, (HashMap) additionalData);
			} else if (Arrays.asList(new String[] { "ProjectOwner", "change_owner", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName() }).contains(notifyPlaceHolder)) {
				Set<String> userMail_Set = new HashSet();
				if ("ProjectOwner".equals(notifyPlaceHolder)) {
					userMail_Set = getMailIdsForNotificationPlaceHolder("owner", (EntityBeanObject) relBeanObj.get("project"));
				} else if ("change_owner".equals(notifyPlaceHolder)) {
					userMail_Set = getMailIdsForNotificationPlaceHolder("change_owner", (EntityBeanObject) relBeanObj.get("change"));
				} else if (ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName().equals(notifyPlaceHolder)) {
					userMail_Set = getMailIdsForNotificationPlaceHolder(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), relBeanObj);
				}
				if (userMail_Set.size() > 0) {
					notify(releaseID, relBeanObj, String.join(",", userMail_Set), null, null, notificationTemplate);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while notifying Release module : ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Loads the full release when none is given and merges additionalValue under additionalKey so
	 * the template can use it, as notifyRoles does with "release_role".
	 */
	public void notify(Long releaseId, EntityBeanObject releaseBean, String to, Long senderId, String notifTemplate, String additionalKey, EntityBeanObject additionalValue) throws Exception {
		if (releaseBean == null) {
			releaseBean = getReleaseDetails(releaseId, false);
		}
		releaseBean.merge(new JSONObject().put(additionalKey, additionalValue));
		getNotificationContentAndNotify(releaseId, releaseBean, to, null, senderId, notifTemplate, "E-Mail", true);
	}

	public void notify(Long entityID, EntityBeanObject releaseBean, String toAddress, String ccAddress, Long senderId, String notificationTemplate) throws Exception {
		getNotificationContentAndNotify(entityID, releaseBean, toAddress, ccAddress, senderId, notificationTemplate, "E-Mail", true);
	}

	/**
	 * Skips disabled templates and a null bean. The subject is reduced to plain text with Jsoup,
	 * and the mail is sent asynchronously as a partial send.
	 */
	private void getNotificationContentAndNotify(Long entityID, EntityBeanObject releaseBean, String toAddress, String ccAddress, Long senderId, String notificationTemplate, String mode, Boolean sendpartial)
			throws Exception {
		if (!APIFrameworkUtil.getNotificaitonTemplateDetails(notificationTemplate).optBoolean("isenabled")) {
			return;
		}
		if (releaseBean != null) {
			JSONObject NotifyTemplateJson = getReleaseNotificationContent(releaseBean, notificationTemplate);

			if (NotifyTemplateJson != null) {
				String title = NotifyTemplateJson.optString("subject").trim();
				Document htmlDoc = Jsoup.parse(title);
				title = htmlDoc.text();

				String content = NotifyTemplateJson.optString("description");
				String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
				notify(entityID, toAddress, ccAddress, title, content, senderId, notificationTemplate, "Release", mode, contentType, Boolean.valueOf(false), Boolean.valueOf(true));
			}
		}
	}

	public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String notifyTemplate, String mode) throws Exception {
		String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
		notify(entityID, toAddress, ccAddress, subject, content, senderID, notifyTemplate, "Release", mode, contentType, Boolean.valueOf(false), Boolean.valueOf(true));
	}

	/**
	 * Unlike notifyUsingTemplate, a missing outgoing mail server throws here. To addresses pass
	 * through intelligent-notification filtering and comma de-duplication, and nothing is sent
	 * when both to and cc are null. Sync calls, or calls while the job scheduler is down, send
	 * inline; otherwise a one-time release notification job is queued with the data map.
	 */
	public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String notifyTemplate, String module, String mode, String contentType,
			Boolean sync, Boolean sendPartial) throws Exception {
		if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
			throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
		}

		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notifyTemplate, mode);
		toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
		if ((toAddress == null) && (ccAddress == null)) {
			return;
		}
		if ((sync) || (!JobScheduler.isJobSchedulerRunning())) {
			notifyAndPopulateDo(mode, module, entityID, toAddress, ccAddress, subject, content, senderID, contentType, notifyTemplate, sendPartial);
		} else {
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("ENTITY_NAME", "Release");
			jobInputJson.put("NOTIFY_FROM", "ReleaseDetails");
			JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
			HashMap data = new HashMap();
			data.put("module", module);
			data.put("entityid", entityID);

			data.put("toaddress", toAddress);
			data.put("subject", subject);
			data.put("content", content);
			data.put("notifyTemplate", notifyTemplate);
			data.put("mode", mode);

			// E-Mail jobs carry cc, content type and the partial flag; other modes carry the
			// template in the job input and the sender as userid.
			if ("E-Mail".equals(mode)) {
				data.put("ccaddress", ccAddress);
				data.put("contenttype", contentType);
				data.put("sendpartial", sendPartial);
			} else {
				jobInputJson.put("notifyTemplate", notifyTemplate);
				data.put("userid", senderID);
			}

			JobInput jobInput = new JobInput(jobInputJson);
			jobInputObjectStore.addObject("Data", data);
			JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.RELEASE_NOTIFICATION_JOB);
		}
	}

	/**
	 * SMS goes through the SMS sender and every other mode through mail. When a message id comes
	 * back, an outgoing-notification record is stored with the mapped type. Errors are logged and
	 * printed, never thrown.
	 */
	public void notifyAndPopulateDo(String mode, String module, Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String contentType,
			String notifyType, boolean sendPartial)
			throws Exception {
		try {
			String messageId = "";
			if (!mode.equals("SMS")) {
				messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subject, content, ccAddress, contentType, null, null, null, null, null, module, entityID,
						sendPartial);
			} else {
				messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityID, toAddress, subject, content, senderID);
			}
			if (messageId != null) {
				notifyType = NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.containsKey(notifyType) ? NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.get(notifyType) : notifyType;
				OutgoingMailBuilder builder = new OutgoingMailBuilder().setSenderId(senderID).setTitle(subject).setDescription(content).setNotificationType(notifyType).setMessageId(messageId)
						.setToAddress(toAddress).setCcAddress(ccAddress).setModule(module).setModuleId(entityID);
				NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Marks the object partial, then reads the email of the named user field, so at most one
	 * address results; a null object or blank email gives an empty set.
	 */
	private Set<String> getMailIdsForNotificationPlaceHolder(String userfield, EntityBeanObject entityObj) {
		Set<String> userSet = new HashSet();
		if (entityObj != null) {
			entityObj.setPartialObject(true);
			if (entityObj.getEntityBeanObject(userfield) != null) {
				String mailid = entityObj.getJSONObject(userfield).optString("email_id");
				if ((mailid != null) && (!mailid.equals(""))) {
					userSet.add(mailid);
				}
			}
		}
		return userSet;
	}

	/**
	 * Sends one mail per role. Each user's E-Mail address is resolved, and after the last user the
	 * non-blank addresses are joined and mailed with the role object as "release_role". For
	 * example, role 5 with users [u1, u2] where u2 has no address sends one mail to u1. A role
	 * with no users sends nothing.
	 */
	private void notifyRoles(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID, HashMap<Long, ArrayList> roles) throws Exception {
		if ((roles != null) && (!roles.isEmpty())) {
			Iterator<Long> it = roles.keySet().iterator();
			while (it.hasNext()) {
				Long roleId = it.next();
				ArrayList<Long> users = roles.get(roleId);
				ArrayList<String> mailIDList = new ArrayList();
				EntityBeanObject roleObj = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleId, "id");
				String to = null;
				for (int i = 0; i < users.size(); i++) {
					Long usrId = users.get(i);
					to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
					if ((to != null) && (!to.equals(""))) {
						mailIDList.add(to);
					}
					if ((i == users.size() - 1) && (mailIDList.size() > 0)) {
						notify(releaseID, relBeanObj, StringUtils.join(mailIDList, ","), null, notificationTemplate, "release_role", roleObj);
					}
				}
			}
		}
	}

	/**
	 * Reads SITEID from ReleaseDetails; any exception is logged and gives null.
	 */
	public Long getSIteIdForRelease(Long releaseid) {
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
			Criteria c = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseid, 0);

			sql.setCriteria(c);

			DataObject dob = DataAccessUtil.getInstance().get(sql);

			siteId = (Long) dob.getRow("ReleaseDetails").get("SITEID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ReleaseUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} ", releaseid);
			e.printStackTrace();
		}
		return siteId;
	}

	/**
	 * Returns an unsaved row; the caller adds it to a DataObject and persists it.
	 */
	public Row createHistoryRow(Object id, Long userId, String updateType) throws Exception {
		String historyTable = "ReleaseHistory";
		String colName = "RELEASEID";
		Row historyRow = new Row(historyTable);
		historyRow.set(colName, id);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		historyRow.set("OPERATION", updateType);
		return historyRow;
	}

	public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
		String diffTable = "ReleaseHistoryDiff";
		Row updatedRow = new Row(diffTable);
		updatedRow.set("HISTORYID", historyId);
		updatedRow.set("COLUMNNAME", columnName);
		updatedRow.set("PREV_VALUE", prevValue);
		updatedRow.set("CURRENT_VALUE", currentValue);
		return updatedRow;
	}

	/**
	 * Calls /releases/{release}/approval_levels/{level}/approvals as an UPDATE with the lowercased
	 * action as the custom operation name, so "Approve" runs "approve". It runs as userId, passing
	 * the comments and the fromZia flag.
	 */
	public void updateApprovalDetails(Long approvalId, Long approvalLevelId, Long releaseID, String approvalAction, String comments, Long userId, boolean fromZia) throws Exception {
		String url = new StringBuilder().append("/releases/").append(releaseID).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals")
				.toString();
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		JSONObject inputData = new JSONObject();
		JSONObject actionJSON = new JSONObject();
		actionJSON.put("comments", comments);
		actionJSON.put("fromZia", fromZia);
		inputData.put("approval", actionJSON);
		SDPAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputData, navInfo, approvalAction.toLowerCase(), Boolean.valueOf(true), userId, Boolean.valueOf(false), null);
	}

	/**
	 * Takes the release and change ids from the first ReleaseToChanges row. It adds a
	 * ReleaseDownTimeDetails copy of every change downtime to the same DataObject without saving
	 * it here, so the caller's later save stores them. Errors are logged only.
	 */
	public void copyChangeDownTimesToRelease(DataObject obj) {
		try {
			Long releaseId = (Long) obj.getFirstRow("ReleaseToChanges").get("RELEASEID");
			Long changeId = (Long) obj.getFirstRow("ReleaseToChanges").get("CHANGEID");
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
			sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
			sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));

			DataObject downtimes = DataAccessUtil.getInstance().get(sql);
			if (!downtimes.isEmpty()) {
				Iterator it = downtimes.getRows("Change_DownTimeDetails");
				while (it.hasNext()) {
					Row downtime = (Row) it.next();
					Row copiedDtRow = new Row("ReleaseDownTimeDetails");

					copiedDtRow.set("DESCRIPTION", downtime.get("DESCRIPTION"));
					copiedDtRow.set("STARTTIME", downtime.get("STARTTIME"));
					copiedDtRow.set("ENDTIME", downtime.get("ENDTIME"));
					copiedDtRow.set("TIME_TYPE", downtime.get("TIME_TYPE"));
					copiedDtRow.set("ACTUALSTARTTIME", downtime.get("ACTUALSTARTTIME"));
					copiedDtRow.set("ACTUALENDTIME", downtime.get("ACTUALENDTIME"));
					copiedDtRow.set("TYPEID", downtime.get("TYPEID"));
					copiedDtRow.set("RELEASEID", releaseId);
					obj.addRow(copiedDtRow);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "An error occurred while copying downtimes", e.getMessage());
		}
	}

	/**
	 * Saves a ReleaseHistory row owned by the system user, with one diff row for column and
	 * message plus optional rows for cause, field and errorCode. Any exception is printed and
	 * swallowed.
	 */
	public void addHistoryEntryForFailure(Long releaseId, String opetaion, String message, String desc, String column, String errorCode, String cause, String field) throws Exception {
		try {
			Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
			Row historyRow = new Row("ReleaseHistory");
			historyRow.set("RELEASEID", releaseId);
			historyRow.set("OPERATIONOWNERID", technicianID);
			historyRow.set("OPERATION", opetaion);
			historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
			historyRow.set("DESCRIPTION", desc);

			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			historyDO.addRow(historyRow);

			Row historyDiffRow = new Row("ReleaseHistoryDiff");

			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			historyDiffRow.set("COLUMNNAME", column);
			historyDiffRow.set("CURRENT_VALUE", message);
			historyDO.addRow(historyDiffRow);

			if (cause != null) {
				Row historyDiffRow2 = new Row("ReleaseHistoryDiff");

				historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow2.set("COLUMNNAME", "cause");
				historyDiffRow2.set("CURRENT_VALUE", cause);
				historyDO.addRow(historyDiffRow2);
			}

			if (field != null) {
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");

				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "field");
				historyDiffRow3.set("CURRENT_VALUE", field);
				historyDO.addRow(historyDiffRow3);
			}

			if (errorCode != null) {
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");

				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "errorCode");
				historyDiffRow3.set("CURRENT_VALUE", errorCode);
				historyDO.addRow(historyDiffRow3);
			}
			ResourcesUtil.getInstance().add(historyDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False without release tab access. An asset or component CI matches releases by its asset
	 * resource id or by the CI id; a service CI matches by its service id; other CI types set no
	 * search criteria. It asks for one release as the current user and is true when
	 * list_info.row_count is above 0.
	 */
	public Boolean renderReleaseInCMDBAssoc(long ciId) throws Exception {
		if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
			return false;
		}
		JSONObject searchRule = null;

		CMDBUtil cmdbUtil = CMDBUtil.getInstance();
		Long ciTypeId = cmdbUtil.getCITypeId(Long.valueOf(ciId));

		if (cmdbUtil.isAssetOrComponent(ciTypeId).booleanValue()) {
			JSONObject assetCriteria = RuleParser.getCriteriaObject("assets.id", cmdbUtil.getResourceID(Long.valueOf(ciId)), 0);
			JSONObject ciCriteria = RuleParser.getCriteriaObject("configuration_items.id", Long.valueOf(ciId), 0);
			searchRule = RuleParser.combine(assetCriteria, ciCriteria, " OR ");
		} else if (CMDBUtil.checkIfCITypeIsService(ciTypeId)) {
			ArrayList serviceId = ServiceDeskUtil.getInstance().getServiceIDsForCIs(new ArrayList(Arrays.asList(new Long[] { Long.valueOf(ciId) })));
			searchRule = RuleParser.getCriteriaObject("services.id", serviceId.get(0), 0);
		}

		JSONObject listInfo = new JSONObject();
		listInfo.put("fields_required", new JSONArray().put("id"));
		listInfo.put("search_criteria", searchRule);
		listInfo.put("row_count", 1);

		JSONObject result = SDPAPIUtil.invokeListAPICall("release", listInfo, Entity.getByName("release").getPath(), ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true),
				Boolean.valueOf(false)).er.getResultJSON(EntityOperation.GET);
		if ((result.has("list_info")) && (result.optJSONObject("list_info").optLong("row_count") > 0L)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns addedCIs and removedCIs. The second set is computed only when the first one's size
	 * differs from the size gap, since equal sizes mean nothing went the other way. For example,
	 * old {1,2} and new {2,3,4} give added {3,4}, whose size 2 differs from the gap 1, so removed
	 * {1} is also found. Equal sets give two empty sets.
	 */
	public JSONObject getCIDiff(HashSet oldCIObj, HashSet newCIObj) {
		JSONObject ciObj = new JSONObject();
		HashSet addedCIs = new HashSet();
		HashSet removedCIs = new HashSet();
		if (oldCIObj.size() < newCIObj.size()) {
			addedCIs = new HashSet(newCIObj);
			addedCIs.removeAll(oldCIObj);
			if (addedCIs.size() != newCIObj.size() - oldCIObj.size()) {
				removedCIs = new HashSet(oldCIObj);
				removedCIs.removeAll(newCIObj);
			}
		} else if (oldCIObj.size() > newCIObj.size()) {
			removedCIs = new HashSet(oldCIObj);
			removedCIs.removeAll(newCIObj);
			if (removedCIs.size() != oldCIObj.size() - newCIObj.size()) {
				addedCIs = new HashSet(newCIObj);
				addedCIs.removeAll(oldCIObj);
			}
		} else if ((oldCIObj.size() == newCIObj.size()) && (!oldCIObj.containsAll(newCIObj))) {
			addedCIs = new HashSet(newCIObj);
			addedCIs.removeAll(oldCIObj);
			removedCIs = new HashSet(oldCIObj);
			removedCIs.removeAll(newCIObj);
		}
		ciObj.putOpt("addedCIs", addedCIs);
		ciObj.putOpt("removedCIs", removedCIs);
		return ciObj;
	}

	/**
	 * Collects asset CI ids, CI ids whose type is asset or component, and the CI ids of the
	 * associated services. Ids are stored as strings and parsed to long, and the bean must carry
	 * all three arrays.
	 */
	public HashSet<Long> getAssociatedCIIds(EntityBeanObject beanObj) throws Exception {
		JSONArray assetObj = beanObj.optJSONArray("assets");
		JSONArray ciObj = beanObj.optJSONArray("configuration_items");
		JSONArray servicesObj = beanObj.optJSONArray("services");
		HashSet<Long> ciSet = new HashSet();
		for (int i = 0; i < assetObj.length(); i++) {
			ciSet.add(Long.valueOf(Long.parseLong((String) ((EntityBeanObject) ((AssetBean) assetObj.get(i)).get("ci")).get("id"))));
		}
		for (int i = 0; i < ciObj.length(); i++) {
			Long ciId = Long.valueOf(Long.parseLong((String) ((EntityBeanObject) ciObj.get(i)).get("id")));
			if (CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(ciId)).booleanValue()) {
				ciSet.add(ciId);
			}
		}
		if (!servicesObj.isEmpty()) {
			ArrayList serviceIds = new ArrayList();
			for (int i = 0; i < servicesObj.length(); i++) {
				serviceIds.add(servicesObj.getJSONObject(i).get("id"));
			}
			ArrayList<Long> ciIds = ServiceDeskUtil.getInstance().getCIIDsForServices(serviceIds);
			ciSet.addAll(ciIds);
		}
		return ciSet;
	}

	/**
	 * Lists the statuses under the named stage whose status_type is in the given array and returns
	 * their ids. The result is empty unless the request succeeded.
	 */
	public ArrayList getReleaseStatusIds(String stageName, String[] statusType) throws Exception {
		ArrayList statusId = new ArrayList();
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = RuleParser.getCriteriaObject("status_type", statusType, 8);
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray(Arrays.asList(new String[] { "id" })));
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/" + ReleaseAdminUtil.getInstance().getStageId(stageName) + "/statuses", null, Boolean.valueOf(true),
				Boolean.valueOf(true));
		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			JSONArray statusList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
			for (int i = 0; i < statusList.length(); i++) {
				statusId.add(((EntityBeanObject) statusList.get(i)).get("id"));
			}
		}
		return statusId;
	}

	/**
	 * Lists up to 100 approval levels of the release for the stage, sorted by id ascending with a
	 * total count, and returns the raw result JSON.
	 */
	public JSONObject getApprovalsForAStage(long releaseID, long stageID) throws Exception {
		String url = new StringBuilder().append("/releases/").append(releaseID).append("/").append("approval_levels").toString();
		JSONObject listInfo = new JSONObject();

		listInfo.put("get_total_count", true);
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		listInfo.put("search_criteria", RuleParser.getCriteriaObject("stage", Long.valueOf(stageID), 0));
		APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("release_approval_level", listInfo, url, null, Boolean.valueOf(true), Boolean.valueOf(false));
		return getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
	}

	/**
	 * A release without an id returns its own roles or an empty array, with no fetch. Otherwise it
	 * uses its own roles, then a non-empty cached parent's roles, then a fetch. Cached or fetched
	 * roles are stored into the bean, fetched ones only when non-empty.
	 */
	public JSONArray getRolesUserArray(EntityBeanObject releaseBean) {
		JSONArray roleUserMapping;
		if (releaseBean.getId() == null) {
			if ((releaseBean.has("roles")) && (!releaseBean.getJSONArray("roles").isEmpty())) {
				return releaseBean.getJSONArray("roles");
			}
			return new JSONArray();
		}
		if (releaseBean.has("roles")) {
			roleUserMapping = releaseBean.getJSONArray("roles");
		} else {
			APIRequest apiRequest = APIContext.getAPIRequest();
			if (apiRequest != null) {
				EntityBeanObject eob = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
				if ((eob != null) && (eob.has("roles")) && (!eob.getJSONArray("roles").isEmpty())) {
					roleUserMapping = eob.getJSONArray("roles");
					releaseBean.put("roles", roleUserMapping);
				} else {
					roleUserMapping = getAllRolesOfARelease(releaseBean.getId());
					if ((!roleUserMapping.isEmpty()) && (releaseBean != null) && (!releaseBean.has("roles"))) {
						releaseBean.put("roles", roleUserMapping);
					}
				}
			} else {
				roleUserMapping = getAllRolesOfARelease(releaseBean.getId());
				if ((!roleUserMapping.isEmpty()) && (releaseBean != null) && (!releaseBean.has("roles"))) {
					releaseBean.put("roles", roleUserMapping);
				}
			}
		}
		return roleUserMapping;
	}

	/**
	 * Looks in the bean, then in the request's cached parent, then fetches the permission fields
	 * plus fieldName, copying the value into the bean each time it is found elsewhere. It needs an
	 * API request and a non-null bean once the first check misses.
	 */
	public Object checkAndFillReleaseSubEntitiesInBean(EntityBeanObject releaseBean, String fieldName) throws Exception {
		if ((releaseBean != null) && (releaseBean.has(fieldName))) {
			return releaseBean.get(fieldName);
		}
		EntityBeanObject eob = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
		if ((eob != null) && (eob.has(fieldName))) {
			releaseBean.put(fieldName, eob.get(fieldName));
			return eob.get(fieldName);
		}
		List<String> requiredFields = new ArrayList<>();
		requiredFields.addAll(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
		requiredFields.add(fieldName);
		releaseBean.put(fieldName, getReleaseBeanWithReqFields(releaseBean.getId(), requiredFields).get(fieldName));
		// The caller's bean then becomes the request's cached parent, so later lookups in the
		// request see what has been put into it.
		APIContext.getAPIRequest().setTransientValue("PARENT_RELEASE_JSON", releaseBean);
		return releaseBean.get(fieldName);
	}
}
