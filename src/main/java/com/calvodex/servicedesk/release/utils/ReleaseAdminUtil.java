/*
 * Reads release administration data (stages, stage-based statuses, roles, role permissions,
 * template layouts and closure rules) from entity-handler caches or internal API calls, and
 * reshapes it into JSON arrays, maps and bean objects. Most readers follow one pattern. They look
 * up a named entry in CacheUtil; on a miss they build the structure from the handler's cached
 * DataObject rows or from paged list API results, then store it registered against the table names
 * involved. The two enums fix stage and role internal names. getTemplatePropertiesAsMap builds the
 * per-template field sets that getFieldsNotInTemplate compares a request against, and
 * constructSectionJSON lays field names out as a two-column section.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminUtil 
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseAdminUtil.class.getName());		
	/**
	 * Removed from a request's field set after the template's own fields, so these names are never
	 * reported as outside the template; it includes the internal names of the three ReleaseRoles
	 * that carry an entity field name.
	 */
	public static final List<String> FIELDS_IGNORED_IN_TEMPLATE = Arrays.asList("template", "workflow", "images", "emergency", "id", "short_description", ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseRoles.RELEASE_REQUESTER.getInternalName(), ReleaseRoles.RELEASE_MANAGER.getInternalName(), "id", "deleted_time", "notes_present");
	
	/**
	 * Cache key for the column name to display name map built by
	 * getClosureFieldDisplayNameFromCache.
	 */
	public static final String CLOSUREFIELDSVSDISPLAYNAME_MAPPING = "CLOSUREFIELDS_DISPLAYNAME_MAPPING"; // No I18N
	/**
	 * Cache key for the map from stage internal name to mandatory closure column names built by
	 * getStageWiseClosureMandateFields.
	 */
	public static final String STAGEVSCLOSUREFIELDSMAP = "STAGE_CLOSUREFIELDSMAP"; // No I18N
	/**
	 * The keys from here to RELEASE_TEMPLATE_ASSOCIATED_FIELDS name the entries of the template
	 * properties map built in getTemplatePropertiesFromCache.
	 */
	public static final String FIELDS_SET_IN_TEMPLATE = "FIELDS_IN_TEMPLATE";
	public static final String STAGEDEFINITION_MAP="STAGEDEFINITION_MAP";
	public static final String LAYOUT_WISE_FIELDS_MAP="LAYOUT_WISE_FIELDS";
	public static final String LAYOUT_WISE_MANDATORY_FIELDS_MAP="LAYOUT_WISE_MANDATORY_FIELDS";
	public static final String DEFAULT_TEMPLATE_VALUES_FIELDS="DEFAULT_TEMPLATE_VALUES_FIELDS";
	/**
	 * Same string as the transient request value name used in getTemplatePropertiesAsMap.
	 */
	public static final String RELEASE_TEMPLATE_PROPERTIES="RELEASE_TEMPLATE_PROPERTIES";
	public static final String RELEASE_TEMPLATE_ASSOCIATED_FIELDS="RELEASE_TEMPLATE_ASSOCIATED_FIELDS";
	/**
	 * Layout name that getTemplatePropertiesFromCache treats specially because the role layout has
	 * no stage object.
	 */
	public static final String ROLE_LAYOUT="role";
	public static final String GENERAL_LAYOUT="general";
	
	private static ReleaseAPIUtil releaseAPIUtil = null;
	
	/**
	 * Runs once, when InstanceHolder is initialised, so the static releaseAPIUtil field is
	 * assigned at first getInstance call.
	 */
	ReleaseAdminUtil(){
		releaseAPIUtil = ReleaseAPIUtil.getInstance();
	}
	
	/**
	 * Each stage carries its internal name plus the field names shown as descriptive text and as
	 * attachments in that stage; stages declared with fewer arguments get empty lists. UAT's
	 * internal name is upper case, unlike the rest. COMMON is used as a pseudo-stage for the role
	 * layout when template properties are built.
	 */
	public static enum ReleaseStages {
		SUBMISSION("submission"), PLANNING("planning", Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist")), IMPLEMENTATION("implementation", Collections.EMPTY_LIST, Arrays.asList("development_plan")), TESTING("testing", Collections.EMPTY_LIST, Arrays.asList("test_plan", "test_issues")), UAT("UAT", Collections.EMPTY_LIST, Arrays.asList("uat_test_plan", "uat_issues")), DEPLOYMENT("deployment", Collections.EMPTY_LIST, Arrays.asList("deployment_issues")), TRAINING("training", Collections.EMPTY_LIST, Arrays.asList("training_plan")), REVIEW("review", Collections.EMPTY_LIST, Arrays.asList("review_plan")), CLOSE("close", Arrays.asList("close_details")), COMMON("common");

		private String internalName;
		private List<String> descriptiveFields;
		private List<String> attachmentFields;

		/**
		 * The constructors differ only in which lists are supplied; an omitted list becomes the
		 * shared empty list.
		 */
		ReleaseStages(String internalName) {
			this.internalName = internalName;
			this.descriptiveFields = Collections.EMPTY_LIST;
			this.attachmentFields = Collections.EMPTY_LIST;
		}

		ReleaseStages(String internalName, List<String> descriptiveFields) {
			this.internalName = internalName;
			this.descriptiveFields = descriptiveFields;
			this.attachmentFields = Collections.EMPTY_LIST;
		}

		ReleaseStages(String internalName, List<String> descriptiveFields, List<String> attachmentFields) {
			this.internalName = internalName;
			this.descriptiveFields = descriptiveFields;
			this.attachmentFields = attachmentFields;
		}

		public String getInternalName() {
			return internalName;
		}

		/**
		 * Both getters return unmodifiable views, so callers cannot add or remove stage fields
		 * through them.
		 */
		public List<String> getDescriptiveFields() {
			return Collections.unmodifiableList(descriptiveFields);
		}

		public List<String> getAttachmentFields() {
			return Collections.unmodifiableList(attachmentFields);
		}
		
	}
	
	/**
	 * Only the first three roles are given an entity field name, equal to their internal name; the
	 * others leave it null.
	 */
	public static enum ReleaseRoles{
		RELEASE_MANAGER("release_manager","release_manager"), RELEASE_REQUESTER("release_requester", "release_requester"), RELEASE_ENGINEER("release_engineer", "release_engineer"), DEVELOPMENT_HEAD("development_head"), QA_MANAGER("qa_manager"), UAT_OWNER("uat_owner"), RELEASE_REVIEWER("release_reviewer") ;

		private final String internalName;
		private final String entityFieldName;
		
		ReleaseRoles(String internalName){
			this.internalName = internalName;
			this.entityFieldName = null;
		}
		
		ReleaseRoles(String internalName, String fieldName){
			this.internalName = internalName;
			this.entityFieldName = fieldName;
		}
		
		public String getInternalName() {
			return internalName;
		}

		/**
		 * Null for roles created with the one-argument constructor.
		 */
		public String getEntityFieldName() {
			return entityFieldName;
		}

	}
	
	/**
	 * Holder-class idiom: the JVM initialises InstanceHolder on the first getInstance call, which
	 * creates the single instance lazily and only once even under concurrent calls.
	 */
	private static class InstanceHolder
	{
		static final ReleaseAdminUtil INSTANCE = new ReleaseAdminUtil();
	}

	public static ReleaseAdminUtil getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Generic cache lookup shared by the stage, status and role readers. The entity's handler is
	 * cast to CachedEntityHandler, so it only works for entities backed by such a handler. A null
	 * result from getPartialData is turned into an SDPAPIException carrying the field's name, so
	 * callers never receive null from here.
	 */
	public Object getAdminPartialDataFromCache(String entityName, String fieldName, Object fieldValue) throws Exception {
		Entity entity = Entity.getByName(entityName);
		Object entityData = ((CachedEntityHandler) entity.getHandlerInstance()).getPartialData(fieldValue, fieldName);
		if (entityData == null) {
			throw new SDPAPIException(4001, entity.getFieldByName(fieldName).getName());
		}
		return entityData;
	}
	
	/**
	 * Note the argument order: value first, then field name, the reverse of
	 * getAdminPartialDataFromCache.
	 */
	public EntityBeanObject getStagePartialDataFromCache(Object fieldValue, String fieldName)throws Exception {
		return (EntityBeanObject) getAdminPartialDataFromCache("release_stage", fieldName, fieldValue);
	}
	
	/**
	 * Builds a JSON array of every ReleaseStageDefinition row (id, name, internal name, stage
	 * index) on a cache miss. The array is cached under RELEASE_STAGE_JSON even when empty, so an
	 * empty result is returned from cache on later calls rather than rebuilt.
	 */
	public JSONArray getAllReleaseStageDataFromCache() throws Exception {
		JSONArray releaseStageJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_STAGE_JSON");
		if (releaseStageJSON == null ) {
			
			releaseStageJSON = new JSONArray();
			
			Entity relStageEntity = Entity.getByName("release_stage");
			CachedEntityHandler handlerInstance = (CachedEntityHandler) relStageEntity.getHandlerInstance();
			
			DataObject dataObject = handlerInstance.getFromCache();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ReleaseStageDefinition");
				while (it.hasNext()) {
					Row stageRow = (Row) it.next();
					JSONObject stageObject = new JSONObject();
					stageObject.put("id", stageRow.get("STAGEID"));
					stageObject.put("name", stageRow.get("NAME"));
					stageObject.put("internal_name", stageRow.get("INTERNALNAME"));
					stageObject.put("stage_index", stageRow.get("STAGEINDEX"));
					releaseStageJSON.put(stageObject);
				}
			}
			
			CacheUtil.addToCache("RELEASE_STAGE_JSON", releaseStageJSON, Collections.singletonList("ReleaseStageDefinition"));	//No I18N

		}
		
		return releaseStageJSON;
	}

	/**
	 * Any lookup failure, including a missing stage, is logged and turned into null, so callers
	 * cannot tell "not found" from an error.
	 */
	public EntityBeanObject getStageDetailsByInternalName(String stageInternalName) {
		try {
			return getStagePartialDataFromCache(stageInternalName, "internal_name");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while fetching stage details by internal name", ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	public EntityBeanObject getStageDetailsByName(String stageName) {
		try {
			return getStagePartialDataFromCache(stageName, "name");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while fetching stage details by name", ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when the stage is not found, because getStageDetailsByInternalName swallows the
	 * failure.
	 */
	public Long getStageId(String stageInternalName) throws Exception {
		EntityBeanObject stageEntityObj = getStageDetailsByInternalName(stageInternalName);		
		if(stageEntityObj != null) {
			return stageEntityObj.getId();
		}		
		return null;
	}

	public EntityBeanObject getStatusPartialDataFromCache(Object fieldValue, String fieldName) throws Exception {
		return (EntityBeanObject) getAdminPartialDataFromCache("release_status", fieldName, fieldValue);
	}
	
	/**
	 * Fetches the statuses of one stage through the handler's "stage" field, then scans them
	 * linearly and returns the first bean whose fieldName value equals fieldValue. fieldValue must
	 * be non-null because equals is called on it. No match, or a null result, raises
	 * SDPAPIException with the field's name.
	 */
	public EntityBeanObject getStatusPartialDataByStageIdFromCache(Long stageId, Object fieldValue, String fieldName) throws Exception {
		Entity relStatusEntity = Entity.getByName("release_status");
		JSONArray relStatusBeanJSON = ((CachedEntityHandler) relStatusEntity.getHandlerInstance()).getPartialData(new Long[] { stageId}, "stage");
		if (relStatusBeanJSON != null)
		{
			for (Object obj : relStatusBeanJSON)
			{
				EntityBeanObject beanObj = (EntityBeanObject) obj;
				if (fieldValue.equals(beanObj.get(fieldName)))
				{
					return beanObj;
				}
			}
		}
		throw new SDPAPIException(4001, relStatusEntity.getFieldByName(fieldName).getName());
	}
	
	/**
	 * On a miss, groups every ReleaseStageBasedStatus row by STAGEID and caches the whole map. For
	 * example, rows (stage 1, A), (stage 1, B) and (stage 2, C) give {1:[A,B], 2:[C]}. Deleted
	 * statuses are kept, with their ISDELETED flag, and a stage with no statuses yields null.
	 */
	public JSONArray getAllReleaseStatuses(Long stageId) throws Exception {		
		HashMap<Long, JSONArray> releaseStatusMap = (HashMap<Long, JSONArray>) CacheUtil.getFromCache("RELEASE_STATUS_JSON");
		if (releaseStatusMap == null ) {
			
			releaseStatusMap  = new HashMap<Long, JSONArray>();
			
			Entity relStatusEntity = Entity.getByName("release_status");
			CachedEntityHandler handlerInstance = (CachedEntityHandler) relStatusEntity.getHandlerInstance();
			
			DataObject dataObject = handlerInstance.getFromCache();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ReleaseStageBasedStatus");
				while (it.hasNext()) {
					Row statusRow = (Row) it.next();
					JSONObject statusObject = new JSONObject();
					statusObject.put("id", statusRow.get("STATUSID"));
					statusObject.put("name", statusRow.get("STATUSNAME"));
					statusObject.put("internal_name", statusRow.get("INTERNALNAME"));
					statusObject.put("status_type", statusRow.get("STATUSTYPE"));
					statusObject.put("prominent", statusRow.get("ISPROMINENTACTION"));
					statusObject.put("ISDELETED", statusRow.get("ISDELETED"));
					statusObject.put("NOTIFICATIONCONTENTID", statusRow.get("NOTIFICATIONCONTENTID"));
					
					// The primitive long is boxed to a Long key, which matches the Long stageId
					// used by the final lookup.
					long stageID = statusRow.getLong("STAGEID");
					if (releaseStatusMap.containsKey(stageID)) {
						releaseStatusMap.get(stageID).put(statusObject);
					} else {
						JSONArray statusArray = new JSONArray();
						statusArray.put(statusObject);
						releaseStatusMap.put(stageID, statusArray);
					}
					
				}
			}
			
			CacheUtil.addToCache("RELEASE_STATUS_JSON", releaseStatusMap, Collections.singletonList("ReleaseStageBasedStatus"));	//No I18N

		}
		
		return releaseStatusMap.get(stageId);
	}
	
	/**
	 * Tries the stage's cached statuses first. On any exception it falls back to a list API call
	 * at /release_stages/{stageId}/statuses with row_count 1 and a search criteria on the "name"
	 * field using statusName. It returns that bean only when exactly one row comes back, and null
	 * otherwise.
	 */
	public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean isInternalName) throws Exception {
		try{
			return getStatusPartialDataByStageIdFromCache(stageId, statusName, isInternalName ? "internal_name" : "name");
		}catch(Exception e){
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", 1);
			listInfo.put("search_criteria", RuleParser.getCriteriaObject("name", statusName, 0));
			
			APIRequest invokeListAPICall = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/" + stageId + "/statuses", null, true,false);
			JSONArray statusList = invokeListAPICall.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
			
			if(statusList!=null && statusList.length() == 1){
				return (EntityBeanObject)statusList.getJSONObject(0);
			}
			else{
				return null;
			}
		}
	}

	/**
	 * Returns STATUSID values from the cached status rows matching the combined criteria. With
	 * both stageId and additionalCriteria the two are ANDed; with only one of them, that one is
	 * used alone. For example, stage 3 plus a Success type criteria gives the ids of stage 3's
	 * Success statuses.
	 */
	public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria additionalCriteria) throws Exception{
		ArrayList<Long> statusIds = new ArrayList<Long>();
		CachedEntityHandler handlerInstance = (CachedEntityHandler) Entity.getByName("release_status").getHandlerInstance();
		DataObject statusDO = handlerInstance.getFromCache();
		Criteria statusCriteria = null;
		if(stageId != null)
		{
			statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STAGEID"), stageId, 0);
		}

		if(additionalCriteria != null)
		{
			if(statusCriteria != null)
			{
				statusCriteria = statusCriteria.and(additionalCriteria);
			}
			else
			{
				statusCriteria = additionalCriteria;
			}
		}
		statusDO.getRows("ReleaseStageBasedStatus", statusCriteria).forEachRemaining(
				row-> statusIds.add(((Row)row).getLong("STATUSID"))
		);
		
		return statusIds;
	}

	/**
	 * Filters on STATUSTYPE with the values "Failed" and "Cancelled"; a null stageId applies the
	 * type filter across all stages.
	 */
	public ArrayList<Long> getAllRejectedStatuses(Long stageId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STATUSTYPE"), new String[]{"Failed", "Cancelled"}, 8);
		return getReleaseStatuses(stageId, criteria);
	}

	/**
	 * Same as the rejected variant but filters STATUSTYPE on "Success".
	 */
	public ArrayList<Long> getAllApprovedStatuses(Long stageId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STATUSTYPE"), "Success", 0);
		return getReleaseStatuses(stageId, criteria);
	}
	
	public EntityBeanObject getRolePartialDataFromCache(Object fieldValue, String fieldName) throws Exception {
		return (EntityBeanObject) getAdminPartialDataFromCache("release_role", fieldName, fieldValue);
	}
	
	/**
	 * Cached like the stage array, but the column names differ from the JSON keys: DISPLAYNAME
	 * becomes "name" and ISDELETED becomes "inactive".
	 */
	public JSONArray getAllReleaseRoles() throws Exception {		
		JSONArray releaseRoleJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_ROLE_JSON");
		if (releaseRoleJSON == null ) {
			
			releaseRoleJSON = new JSONArray();
			
			Entity relRoleEntity = Entity.getByName("release_role");
			CachedEntityHandler handlerInstance = (CachedEntityHandler) relRoleEntity.getHandlerInstance();
			
			DataObject dataObject = handlerInstance.getFromCache();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ReleaseRoles");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
					JSONObject roleObject = new JSONObject();
					roleObject.put("id", roleRow.get("ROLEID"));
					roleObject.put("name", roleRow.get("DISPLAYNAME"));
					roleObject.put("internal_name", roleRow.get("INTERNALNAME"));
					roleObject.put("prominent", roleRow.get("ISPROMINENT"));
					roleObject.put("inactive", roleRow.get("ISDELETED"));
					roleObject.put("user_type", roleRow.get("USERTYPE"));
					releaseRoleJSON.put(roleObject);
				}
			}
			
			CacheUtil.addToCache("RELEASE_ROLE_JSON", releaseRoleJSON, Collections.singletonList("ReleaseRoles"));	//No I18N

		}
		
		return releaseRoleJSON;
	}
	
	/**
	 * Maps ROLEID to a small name/internal_name map for rows whose ISPROMINENT criteria is true.
	 * The map is cached under RELEASE_PROMINENT_ROLES against the ReleaseRoles table.
	 */
	public Map<Long, HashMap<String, String>> getProminentReleaseRoles() throws Exception {
		HashMap<Long, HashMap<String, String>> prominentRoles = (HashMap<Long, HashMap<String, String>>) CacheUtil.getFromCache("RELEASE_PROMINENT_ROLES");
		if(prominentRoles == null){
			prominentRoles = new HashMap<>();
			Entity roleEntity = Entity.getByName("release_role");
			CachedEntityHandler handlerInstance = (CachedEntityHandler) roleEntity.getHandlerInstance();
			DataObject roleDO = handlerInstance.getFromCache();
			Iterator it = roleDO.getRows("ReleaseRoles",new Criteria(Column.getColumn("ReleaseRoles","ISPROMINENT"),true,0));
			while(it.hasNext()){
				Row row = (Row) it.next();
				HashMap<String, String> roleMap = new HashMap<>();
				roleMap.put("name", row.getString("DISPLAYNAME"));
				roleMap.put("internal_name",row.getString("INTERNALNAME"));
				prominentRoles.put(row.getLong("ROLEID"),roleMap);
			}
			CacheUtil.addToCache("RELEASE_PROMINENT_ROLES", prominentRoles, Collections.singletonList("ReleaseRoles"));
		}
		return prominentRoles;
	}
	
	/**
	 * Builds role id to an array of per-stage permission objects, one per
	 * ReleaseRolePermissionsVsStages row. Each object holds view, edit and approve flags, a stage
	 * id, and a delete flag stored under the upper-case key "DELETE", which readers must use
	 * exactly.
	 */
	public Map<Long, JSONArray> getAllReleaseRolePermissions() throws Exception {		
		HashMap<Long, JSONArray> permissionMap = (HashMap<Long, JSONArray>) CacheUtil.getFromCache("RELEASE_ROLE_PERMISSION_JSON");
		if (permissionMap == null ) {
			
			permissionMap  = new HashMap<Long, JSONArray>();
			
			Entity permisisonEntity = Entity.getByName("releaserole_permission");
			CachedEntityHandler handlerInstance = (CachedEntityHandler) permisisonEntity.getHandlerInstance();
			
			DataObject dataObject = handlerInstance.getFromCache();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ReleaseRolePermissionsVsStages");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject permissionObject = new JSONObject();
					permissionObject.put("view", row.getBoolean("VIEWPERMISSION"));
					permissionObject.put("edit", row.getBoolean("EDITPERMISSION"));
					permissionObject.put("approve", row.getBoolean("APPROVALPERMISSION"));
					permissionObject.put("DELETE", row.getBoolean("DELETEPERMISSION"));
					permissionObject.put("stage", row.getLong("STAGEID"));
					
					long roleId = row.getLong("ROLEID");
					if (permissionMap.containsKey(roleId)) {
						permissionMap.get(roleId).put(permissionObject);
					} else {
						JSONArray permissionArray = new JSONArray();
						permissionArray.put(permissionObject);
						permissionMap.put(roleId, permissionArray);
					}
					
				}
			}
			
			CacheUtil.addToCache("RELEASE_ROLE_PERMISSION_JSON", permissionMap, Collections.singletonList("ReleaseRolePermissionsVsStages"));	//No I18N

		}
		
		return permissionMap;
	}
	
	/**
	 * Stores the properties on the current request as a transient value, so they can be read back
	 * from the request by that name.
	 */
	public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception{
		APIRequest apiRequest=APIContext.getAPIRequest();
		HashMap propertyMap=getTemplatePropertiesFromCache(templateId,apiRequest);
		apiRequest.setTransientValue("RELEASE_TEMPLATE_PROPERTIES",propertyMap);
		return propertyMap;
	}

	/**
	 * ADD and UPDATE requests skip the LRU read, so they always rebuild from a fresh template GET
	 * and overwrite the entry; other operations reuse the cached map per template id.
	 */
	private HashMap getTemplatePropertiesFromCache(Long templateId, APIRequest apiRequest) throws Exception {
		HashMap templateFieldsMap = null;
		String cacheName = "RELEASE_TEMPLATE_FIELDS";//No I18N
		
		if(!(EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation))){
			templateFieldsMap = (HashMap) CacheUtil.getFromLRUCache(cacheName, templateId);
		}	
		
		if(templateFieldsMap == null ){
			templateFieldsMap = new HashMap<>();
			
			// The "all_stages" include makes the template GET return a layout per stage, which the
			// loop below walks.
			JSONObject templateJSON = getReleaseTemplate(templateId, true);
			JSONArray layouts= templateJSON.getJSONArray("layouts");
    		
			JSONArray fieldArray=new JSONArray();
			Set<String> fieldsSet=new HashSet<String>();
    		LinkedHashMap  layoutWiseMap=new LinkedHashMap();
    		LinkedHashMap <String, JSONObject> stageDefinition=new LinkedHashMap();
    		HashMap layoutWiseMandatoryMap=new HashMap();
    		// For each layout, the key is the stage's internal name when a stage object is
    		// present, otherwise the layout's own name. Each field name goes into the
    		// template-wide set, the layout's ordered list and, if flagged mandatory, the layout's
    		// mandatory set.
    		for (int i=0;i<layouts.length();i++){
    			ArrayList<String> fields=new ArrayList();
    			Set mandatoryFieldsSet= new HashSet();
    			JSONObject tempObject=layouts.getJSONObject(i);
    			JSONArray sections=tempObject.optJSONArray("sections");
    			JSONObject stageJSON=tempObject.optJSONObject("stage");
    			String layoutName=stageJSON != null ? stageJSON.optString("internal_name"):tempObject.optString("name");
    			for(int k=0; k<sections.length(); k++){
    				fieldArray= sections.getJSONObject(k).getJSONArray("fields");
					for(int j=0; j<fieldArray.length(); j++){
						JSONObject field=fieldArray.getJSONObject(j);
						String fieldName=field.optString("name");
						fieldsSet.add(fieldName);
						fields.add(fieldName);
						if(field.optBoolean("mandatory")){
							mandatoryFieldsSet.add(fieldName);
						}
						
					}
				}
    			// When the role layout is reached, a COMMON pseudo-stage with id "-1" is inserted;
    			// stageDefinition keeps insertion order, so it sits at that point among the
    			// stages. "roles" is also added to the template-wide field set.
    			if(ROLE_LAYOUT.equals(layoutName)){//ROLE_LAYOUT dont have stage hence add comman and roles manually.
    				stageDefinition.put(ReleaseStages.COMMON.getInternalName(), new JSONObject().put("id", "-1").put("name", ReleaseStages.COMMON.getInternalName())); //No I18N
        			fieldsSet.add("roles");  // No I18N
    			}
    			layoutWiseMandatoryMap.put(layoutName, mandatoryFieldsSet);
    			layoutWiseMap.put(layoutName, fields);
    			if(stageJSON !=null){
    				 stageDefinition.put(layoutName, stageJSON);
    			}
			}
			// Holds the template's is_emergency and workflow values alongside the layout-derived
			// entries.
			JSONObject tempAssociatedFields=new JSONObject();//These are the fields which are not available in get layout but neede to be validated when vaid fields in client request
			tempAssociatedFields.put("is_emergency",templateJSON.opt("is_emergency"));
			tempAssociatedFields.put("workflow",templateJSON.opt("workflow"));
			templateFieldsMap.put(FIELDS_SET_IN_TEMPLATE, fieldsSet);
			templateFieldsMap.put(STAGEDEFINITION_MAP, stageDefinition);
			templateFieldsMap.put(LAYOUT_WISE_FIELDS_MAP, layoutWiseMap);
			templateFieldsMap.put(LAYOUT_WISE_MANDATORY_FIELDS_MAP, layoutWiseMandatoryMap);
			// Null when the template JSON has no "release" object, since optJSONObject returns
			// null for a missing key.
			templateFieldsMap.put(DEFAULT_TEMPLATE_VALUES_FIELDS, templateJSON.optJSONObject("release"));
			templateFieldsMap.put(RELEASE_TEMPLATE_ASSOCIATED_FIELDS, tempAssociatedFields);
			// Tables involved to get the properties of Template
			ArrayList<String> tableNames = new ArrayList<>();
			tableNames.add("TemplateDefinition");
			
			tableNames.add("ReleaseTemplateDetails");
			
			tableNames.add("ReleaseTemplateLayout");
			
			tableNames.add("EntityLayoutMapping");
			
			tableNames.add("LayoutConfig");
			
			tableNames.add("SectionConfig");
			
			tableNames.add("TemplateFieldValues");
			
			tableNames.add("SiteDefinition");
			
			CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsMap, tableNames);	//No I18N
		}
		return templateFieldsMap;
	}
	
	/**
	 * Only called with forallStage true here; false would send no input data.
	 */
	private JSONObject getReleaseTemplate(Long templateID, boolean forallStage) throws Exception {
		JSONObject input_data =forallStage ? new JSONObject().put("include", new JSONArray().put("all_stages")):null;
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("release_template", templateID, EntityOperation.GET, input_data, null, Boolean.TRUE,null);
		JSONObject templateJSON = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("release_template");
        return templateJSON;
	}
	
	/**
	 * Passes a null diff, so it fits non-UPDATE requests only; the UPDATE path reads fieldDiff's
	 * keys.
	 */
	public Set<String> getFieldsNotInTemplate(EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
		return getFieldsNotInTemplate(null, currentBean, templateProperties, apiRequest);
	}
	
	/**
	 * Returns the fields a request sets that the template does not allow. For release, it starts
	 * from the diff keys on UPDATE (minus "multi_" fields) or else from every bean key. For
	 * release_to_release_role it starts from just "roles", and for any other entity from an empty
	 * set. udf_fields is replaced by its inner keys, so currentBean must then hold a udf_fields
	 * object. On MSP licenses "account" is never reported.
	 */
	public Set<String> getFieldsNotInTemplate(Map fieldDiff, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
		
		String entityName = apiRequest.entity.getName();
		EntityOperation operation = apiRequest.operation;
		Set<String> userGivenFields = new HashSet<>();
		
		if(entityName.equals("release")) { 
			userGivenFields = operation.equals(EntityOperation.UPDATE) ? new HashSet<>(fieldDiff.keySet()) : new HashSet<>(currentBean.keySet());
			if(operation.equals(EntityOperation.UPDATE)) {
				userGivenFields = userGivenFields.stream().filter(field -> !field.startsWith("multi_")).collect(Collectors.toSet());
			}
		} else if (entityName.equals("release_to_release_role")) {
			userGivenFields.add("roles");
		}
		
		HashSet fieldsInTemplate=(HashSet)templateProperties.get(FIELDS_SET_IN_TEMPLATE);
		if(userGivenFields.contains("udf_fields")){
			userGivenFields.remove("udf_fields");
			userGivenFields.addAll(currentBean.optJSONObject("udf_fields").keySet());
		}
		
		List<String> invalidRoleFields = new ArrayList<>();
		// Outside GET, roles are checked per role id against role-to-user mappings. Role 5 is
		// reported as "roles.5" only if the template lacks "roles.5" and the new users include
		// someone not in the old set. Old {10} and new {10,11} is reported; new {10} alone is not.
		if(userGivenFields.contains("roles") && !EntityOperation.GET.equals(operation)) {
			userGivenFields.remove("roles");
			JSONArray oldRoles = new JSONArray();
			JSONArray newRoles = new JSONArray();
			if (entityName.equals("release_to_release_role")) {
				newRoles.put(currentBean);
			} else if(!ReleaseUtil.getInstance().getRolesUserArray(currentBean).isEmpty()) {
				// Without a diff there are no old roles to compare, so every role in the new
				// mapping counts as changed.
				oldRoles = fieldDiff != null ? (JSONArray) ((FieldDiff) fieldDiff.get("roles")).getOldValue() : null;
				newRoles = ReleaseUtil.getInstance().getRolesUserArray(currentBean);
			}
			
			HashMap<Long, Set<Long>> oldValues = ReleaseUtil.getInstance().getRoleUserIdMapping(oldRoles, apiRequest);
			HashMap<Long, Set<Long>> newValues = ReleaseUtil.getInstance().getRoleUserIdMapping(newRoles, apiRequest);
				
			Set<Long> roles = new HashSet<>(newValues.keySet());
			for(Long roleId : roles) {
				Set<Long> newVal = newValues.get(roleId);
				Set<Long> oldVal = oldValues.get(roleId);
				if(!fieldsInTemplate.contains("roles."+roleId) && newVal != null && !newVal.equals(oldVal)) {
					if(oldVal == null) {
						invalidRoleFields.add("roles."+roleId);
					} else {
						// Reduces the new set to the users that were added; an unchanged or shrunk
						// set leaves it empty and the role is not reported.
						newVal.removeAll(oldVal);
						if(!newVal.isEmpty()) {
							invalidRoleFields.add("roles."+roleId);
						}
					}
				}
			}	
		}
		
		// Order matters: template and ignored fields are removed first, then the invalid role
		// entries are added, so they cannot be removed again.
		userGivenFields.removeAll(fieldsInTemplate);
		userGivenFields.removeAll(FIELDS_IGNORED_IN_TEMPLATE);
		userGivenFields.addAll(invalidRoleFields);
		
		if(ServiceDeskUtil.isMSPLicense()){
			userGivenFields.remove("account");
		}
		
        LOGGER.log(Level.FINE,"Removed Field list in get : {0}",userGivenFields);
		return userGivenFields;
	}
	
	/**
	 * Pages through mandatory closure rules, 100 rows per call: indexes 1 to 100, then 101 to 200,
	 * and so on while has_more_row is true. Consecutive rules of one stage are grouped. For [A
	 * planning, B planning, C close], the step at C stores a copy of [A,B] under planning and
	 * clears the list. C, as the last row of the page, stores close:[C].
	 */
	public HashMap getStageWiseClosureMandateFields() throws Exception {
		HashMap stageVSClosurefieldsMap = null;
		stageVSClosurefieldsMap =  (HashMap) CacheUtil.getFromCache(STAGEVSCLOSUREFIELDSMAP);			
		if(stageVSClosurefieldsMap == null ) {
			int start_index = 1;
            int end_index = 100;
            int row_count = 100;
            boolean hasMoreRows = false;
            String stageIntName=null;
            stageVSClosurefieldsMap = new HashMap();
            ArrayList fieldList = new ArrayList();
            do 
            {
           	    JSONObject list_info = new JSONObject();
                JSONObject crit =RuleParser.getCriteriaObject("mandatory",true,0);
                list_info.put("start_index", start_index);
                list_info.put("end_index", end_index);
                list_info.put("row_count", row_count);
                list_info.put("search_criteria", crit);
                hasMoreRows = false;
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_closure_rule",list_info,null,null,true,false);
	            // A failed page ends the loop, and whatever was gathered so far is still cached.
	            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
	            {
	            	JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
	            	JSONArray closureFieldsArray= responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
	            	for(int i =0;i<closureFieldsArray.length();i++)
	            	{
	            		JSONObject closureJSON = (JSONObject) closureFieldsArray.get(i);
	            		// Grouping relies on rules of one stage arriving together; a stage that
	            		// reappears after another later replaces its earlier entry.
	            		if(stageIntName != null && !stageIntName.equals(closureJSON.optJSONObject("stage").optString("internal_name")))
	            		{
	            			stageVSClosurefieldsMap.put(stageIntName, fieldList.clone());
	            			fieldList.clear();
	            		}
	            		// The last row of a page stores the live list rather than a copy, so rows
	            		// of the same stage on the next page are appended to that stored list.
	            		if(i == closureFieldsArray.length()-1)
	            		{
	            			fieldList.add(closureJSON.optString("column_name"));
	            			stageIntName = closureJSON.optJSONObject("stage").optString("internal_name");
	            			stageVSClosurefieldsMap.put(stageIntName, fieldList);
	            		}
	            		else 
	            		{
	            			fieldList.add(closureJSON.optString("column_name"));
	            			stageIntName = closureJSON.optJSONObject("stage").optString("internal_name");
	            		}
	            	}
	            	hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_row");
	            	if(hasMoreRows)
	            	{
	            		start_index=end_index+1;
						end_index = end_index+row_count;
	            	}
	            }
            }while(hasMoreRows);
            ArrayList tableNames = new ArrayList();
            tableNames.add("ReleaseClosureRules");
            CacheUtil.addToCache(STAGEVSCLOSUREFIELDSMAP,stageVSClosurefieldsMap,tableNames);				
		}
		return stageVSClosurefieldsMap;
	}
	/**
	 * Pages through the same mandatory closure rules as getStageWiseClosureMandateFields, 100 at a
	 * time, mapping each column name to its display name. A repeated column name keeps the display
	 * name seen last.
	 */
	public HashMap getClosureFieldDisplayNameFromCache() throws Exception {
		HashMap fieldsVSDisplayNameMap = null;
		
			fieldsVSDisplayNameMap = (HashMap) CacheUtil.getFromCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING);			
			if(fieldsVSDisplayNameMap == null )
			{
				fieldsVSDisplayNameMap = new HashMap();
				
				int start_index = 1;
                int end_index = 100;
                int row_count = 100;
                boolean hasMoreRows = false;
                
                do 
                {
                	JSONObject list_info = new JSONObject();
                    JSONObject crit =RuleParser.getCriteriaObject("mandatory",true,0);
                    list_info.put("start_index", start_index);
                    list_info.put("end_index", end_index);
                    list_info.put("row_count", row_count);
                    list_info.put("search_criteria", crit);
                    hasMoreRows = false;
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_closure_rule",list_info,null,null,true,false);
	                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
	                {
	                	JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
	                	JSONArray closureFieldsArray= responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
	                	
	                	for(int i =0;i<closureFieldsArray.length();i++)
	                	{
	                		JSONObject closureJSON = (JSONObject) closureFieldsArray.get(i);
	                		fieldsVSDisplayNameMap.put(closureJSON.optString("column_name"),closureJSON.optString("display_name"));
	                	}
	                	
	                	hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_row");
                    	if(hasMoreRows)
                    	{
                    		start_index=end_index+1;
    						end_index = end_index+row_count;
                    	}
	                }
                }while(hasMoreRows);
                ArrayList tableNames = new ArrayList();
                tableNames.add("ReleaseClosureRules");
                CacheUtil.addToCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING,fieldsVSDisplayNameMap,tableNames);
			}
		
		return fieldsVSDisplayNameMap;
	}
	
	/**
	 * No mandatory names are given, so every field is marked not mandatory.
	 */
	public JSONObject constructSectionJSON(List<String> fields, int sectionIndex) throws Exception{
		return constructSectionJSON(fields, sectionIndex, new ArrayList());
	}
	
	/**
	 * Fields fill two columns left to right. With fields a, b, c, a goes to row 1 column 1, b to
	 * row 1 column 2, and c to row 2 column 1. The section itself sits at row sectionIndex, column
	 * 1, and the returned bean is created for the release_template entity with name "-1".
	 */
	public JSONObject constructSectionJSON(List<String> fields, int sectionIndex, List<String> mandatoryFields) throws Exception {
		int row=1;
		int col=1;
		JSONArray layoutFields=new JSONArray();
		for(String field:fields){
			JSONObject position=new JSONObject();
			position.put("row", row);
			position.put("col", col);
			position.put("col_size", 6);
			position.put("row_size", 1);
			JSONObject fieldJSON=new JSONObject();
			fieldJSON.put("position", position);
			fieldJSON.put("name", field);
			fieldJSON.put("mandatory", mandatoryFields.contains(field));
			layoutFields.put(fieldJSON);
			if(col%2 == 0) {
				row++;col=1;
			}else {
				col++;
			}
		}
		JSONObject segPositionObj = new JSONObject();
		segPositionObj.put("row", sectionIndex);
		segPositionObj.put("col", 1);
		EntityBeanObject layoutSectionJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("release_template"));
		layoutSectionJSON.put("name","-1");
		layoutSectionJSON.put("collapsed_state","expanded");
		layoutSectionJSON.put("column_count","2");
		layoutSectionJSON.put("position", segPositionObj);
		layoutSectionJSON.put("fields", layoutFields);

		return layoutSectionJSON;
	}
}
