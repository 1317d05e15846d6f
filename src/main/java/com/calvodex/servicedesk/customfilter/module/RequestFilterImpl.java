/*
 * Applies request-module rules to custom list-view filters: who may create, change, delete, add or
 * view them, which system default views are hidden from the filter list, and how saved criteria
 * are rewritten before use. Date criteria pass through CustomFilterUtil with per-field empty
 * values and time-difference fields. For users not listed as privileged, a created-time bound of
 * about three months is appended to search criteria, to custom filters and to four default views.
 * That bound applies only when a global config flag, read once at class load, is on. The
 * privileged-user list is cached.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestFilterImpl extends DefaultFilterImpl {

	/**
	 * This shared -1 is the empty value for the two due-by fields below.
	 */
	private static Long minusOne = new Long(-1);

	private static final Logger LOGGER = Logger.getLogger(RequestFilterImpl.class.getName());

	/**
	 * Evaluated once when the class loads, so later changes to this global config are not seen
	 * until the class is loaded again.
	 */
	private static final Boolean IS_LIST_VIEW_FILTER_FIX_ENABLED = isListViewFilterFixEnabled();

	/**
	 * Maps each listed date field to the value passed as its empty marker to
	 * modifyDateFieldCriteria. The two due-by fields use -1 and all others use 0.
	 */
	private static HashMap<String, Long> dateFieldEmptyValuesMap = new HashMap<String, Long>();

	/**
	 * Fields passed to modifyDateFieldCriteria as time-difference fields.
	 */
	private static ArrayList<String> timeDiffTypeFields = new ArrayList<String>();
	
	static {
		dateFieldEmptyValuesMap.put("due_by_time", minusOne);
		dateFieldEmptyValuesMap.put("first_response_due_by_time", minusOne);
		dateFieldEmptyValuesMap.put("completed_time", Long.valueOf(0));
		dateFieldEmptyValuesMap.put("resolved_time", Long.valueOf(0));
		dateFieldEmptyValuesMap.put("responded_time", Long.valueOf(0));
		dateFieldEmptyValuesMap.put("last_updated_time", Long.valueOf(0));
		dateFieldEmptyValuesMap.put("ola_due_by_time", Long.valueOf(0));
                dateFieldEmptyValuesMap.put("cancel_requested_time", Long.valueOf(0));
		timeDiffTypeFields.add("time_elapsed");
		timeDiffTypeFields.add("onhold_time");
		timeDiffTypeFields.add("age_after_sla_response_violation");
		timeDiffTypeFields.add("age_after_violation");
		timeDiffTypeFields.add("total_unassigned_time");
	}
	
	public RequestFilterImpl(Entity entity) {
		super(entity);
	}
	
	/**
	 * The userID argument is not used; the one-argument role check is made instead. A failure is
	 * logged at FINE and gives false.
	 */
	protected boolean canCreatePublicFilter(Long userID) {
		boolean isAllowed = false;
		try {
				isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			} catch (Exception ex) {
				LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->" + ex);
			}
		return isAllowed;
	}
	
	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails){
		boolean isAuthorized = false;
		try{
			// Both the ViewRequests role and an enabled Requests module are required. If the check
			// itself throws, the error is logged and the switch below still runs.
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userID)&&ServiceDeskUtil.getInstance().isModuleEnabled("Requests"))) {
				return isAuthorized;
			}
		}
		catch(Exception ex){
			LOGGER.log(Level.INFO,"Exception occurred when check for Module permission and 'ViewRequests' Role --->" + ex);
		}
		
		switch (operation){
		case CREATE_PUBLIC_FILTER :{
			isAuthorized = canCreatePublicFilter(userID);
			break;
		}
		case ADD_FILTER :{
			isAuthorized = isTechnician(userID);
			break;
		}
		case UPDATE_FILTER :
		case DELETE_FILTER : {
			// System filters, those created by id 1, can never be updated or deleted. Otherwise
			// the owner may do so, as may any user allowed to create public filters when the
			// filter is public.
			isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID,filterDetails) || (filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID)));
			break;
		}
		case VIEW_FILTER : {
			// With no details, viewing is allowed outright. Otherwise the filter id must be among
			// the request filters returned by getFilterAsMap.
			if(filterDetails !=  null){
				try {
					String filterID = filterDetails.getString("id");
					Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("request");
					if(filterMap.containsKey(filterID)){
						isAuthorized =true;
					}
				} 
				catch (Exception ex) {
					LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->" + ex);
					// A lookup failure leaves the result false.
					break;
				}
			}else {
				isAuthorized = true;
			}
			break;
		}
		// Any other operation is denied.
		default:
			break;
		}
		return isAuthorized;
	}

	private boolean isTechnician(Long userId) {
		boolean isTechnician = false;
		try
		{
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// The comparison ignores case. If the lookup throws, including on a null type, it is
			// logged and the user is not treated as a technician.
			if(userType.equalsIgnoreCase("Technician"))
				isTechnician = true;
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception occurred when check for authorization--->" + ex);
		}
		return isTechnician;
	}

	public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID){
		Criteria viewCriteria = null;
		try{
			// Returns null when no details are given or the lookup fails. Otherwise the filter's
			// name selects the pending-view criteria for the user.
			if(filterDetails != null){
				String name = filterDetails.getString("name");
				viewCriteria =  WorkOrderAPIUtil.getInstance().getCriteriaForPendingViews(name, userID);
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception occurred on getting criteria for pending views--->" + ex);
		}
		return viewCriteria;
	}
	
	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		try {
			// Collects the FILTERID of each CustomFilterDetails row in the request module that was
			// created by id 1 and whose INTERNALNAME meets the criterion built from the
			// default-view names. Those ids are then dropped from the list.
			ArrayList<String> filters_to_remove = new ArrayList<>();
			DataObject filterDO = CustomFilterUtil.getInstance().getFilterDO();
			TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null,false);
			Criteria internalNameCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), filterMap.keySet().toArray(), 9); //No I18N
			internalNameCriteria.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), "request", 0)); //No I18N
			Criteria systemFiltersCriteria = new Criteria(Column.getColumn("CustomFilterDetails","CREATEDBY"), (Object)1L, 0);
			Iterator filtersItr = filterDO.getRows("CustomFilterDetails", internalNameCriteria.and(systemFiltersCriteria));
			while (filtersItr.hasNext()) {
				Row filterRow = (Row)filtersItr.next();
				filters_to_remove.add(filterRow.get("FILTERID").toString());
			}

			// Keys are compared as strings, matching the FILTERID values converted with toString
			// above.
			filters.entrySet().removeIf(e -> filters_to_remove.contains(e.getKey()));
		}
		catch(Exception e) {
			e.printStackTrace();
			// On any failure the whole list is cleared before the parent runs, so the user gets no
			// filters rather than an untrimmed list.
			filters.clear();
		}
		return super.finaliseFiltersListForUser(filters, userID);
	}
	
	@Override
	protected boolean isDefaultFilter(JSONObject filterDetails) {
		// True only when created_by.id is 1. A missing created_by gives null, and a missing id
		// gives 0, so both return false.
		Long defaultVal = 1l;
		Long createdBy = null;
		if(filterDetails.optJSONObject("created_by") != null) {
			createdBy = Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id"));
		}
		boolean isDef = defaultVal.equals(createdBy);
		return isDef;
	}
	
	protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
		Long createdBy = null;
		// With no created_by the creator stays null and the filter is never counted as the user's
		// own.
		if(filterDetails.optJSONObject("created_by") != null) {
			createdBy = Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id"));
		}
		boolean isOwn = userId.equals(createdBy);
		return isOwn;
	}
	
	public Criteria getScopingCriteria(Long userId) {
		Criteria filterCriteria = null;
		try {
			Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("request");
			// Builds a criterion on FILTERID against the ids of the request filters the user may
			// see. It returns null if that lookup fails.
			filterCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterMap.keySet().toArray(), 8);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception occurred while getting allowed filterslist--->" + ex);
		}
		return filterCriteria;
	}
	
	/**
	 * Adjusts the date field criteria of request filters and appends the created time criteria where needed.
	 * Returns the given criteria unchanged on failure.
	 * 
	 * @param filterCriteria
	 * @param entity
	 * @param isFromSearchCriteria
	 * @param filterBy
	 * @return
	 */
	public static Object getModifiedDateFieldCriteria(Object filterCriteria, Entity entity, Boolean isFromSearchCriteria, JSONObject filterBy) {
		try {
			// A single criterion object comes back wrapped in a one-element array, so both
			// branches return a JSONArray. Null and other types pass through untouched.
			if(filterCriteria != null && filterCriteria instanceof JSONObject){
				JSONObject origCriteria = CustomFilterUtil.modifyDateFieldCriteria((JSONObject)filterCriteria, entity, dateFieldEmptyValuesMap, timeDiffTypeFields);
				JSONArray critToRet = new JSONArray();
				critToRet.put(origCriteria);
				return appendCreatedTimeCriteria(critToRet, isFromSearchCriteria, filterBy);
			}else if(filterCriteria != null && filterCriteria instanceof JSONArray){
				JSONArray critToRet = new JSONArray();
				for(int i=0;i<((JSONArray)filterCriteria).length();i++){
					// Every element must be a JSONObject. Otherwise getJSONObject throws and the
					// caller gets the original criteria back.
					JSONObject fieldCrit = ((JSONArray)filterCriteria).getJSONObject(i);
					critToRet.put(CustomFilterUtil.modifyDateFieldCriteria(fieldCrit, entity, dateFieldEmptyValuesMap, timeDiffTypeFields));
				}
				return appendCreatedTimeCriteria(critToRet, isFromSearchCriteria, filterBy);
			}
			return filterCriteria;
		} catch (Exception e) {
			return filterCriteria;
		}
	}

	/**
	 * Append Created Time Criteria for users who are not privileged
	 * 
	 * @param critToRet
	 * @param isFromSearchCriteria
	 * @param filterBy
	 * @return
	 * @throws Exception
	 */
	private static JSONArray appendCreatedTimeCriteria(JSONArray critToRet, Boolean isFromSearchCriteria, JSONObject filterBy) throws Exception {
		// The user is taken from the current API request, not from the filter. Privileged users
		// get the criteria back unchanged.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(!isPrivilegedUser(apiRequest.userId)) {
			if(isFromSearchCriteria){
				critToRet.put(getCreatedTimeCriteria());
			}else if(filterBy != null){
				Long filterID = null;
				// The name is looked up only when no id is given. When both are present, the id
				// wins.
				if(!filterBy.has("id") && filterBy.has("name")){
					String filterName = filterBy.getString("name");
					if(filterName!=null && !filterName.trim().isEmpty()){
						String filterIDString = CustomFilterUtil.getInstance().getFilterIDFromName("request", filterName);
						if(filterIDString!=null && !filterIDString.trim().isEmpty()){
							// A non-numeric id throws here, and getModifiedDateFieldCriteria then
							// returns the unmodified criteria.
							filterID = Long.valueOf(filterIDString);
						}
					}
				}else if(filterBy.has("id")){
					String filterIDString = filterBy.get("id").toString();
					if(filterIDString != null && !filterIDString.trim().isEmpty()){
						filterID = Long.valueOf(filterIDString);
					}
				}
				
				
				if(filterID!=null){
					// Custom filters always get the bound. System filters get it only when their
					// internal name is one of the four listed below.
					if(isCustomFilter(filterID)){
						critToRet.put(getCreatedTimeCriteria());
					}else{
						String filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterID);
						ArrayList<String> defaultTableNames = new ArrayList<String>();
						defaultTableNames.add("All_Requests");
						defaultTableNames.add("Requests_All");
						defaultTableNames.add("All_Completed");
						defaultTableNames.add("Completed_All");
						if(defaultTableNames.contains(filterName)){
							critToRet.put(getCreatedTimeCriteria());
						}
					}
				}
				
			}
		}
		
		return critToRet;
	}
	
	private static Boolean isCustomFilter(Long filterID) throws Exception{ 
		DataObject filterDO = CustomFilterUtil.getInstance().getFilterDO();
		Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterID, 0);
		Row row = filterDO.getRow("CustomFilterDetails", crit);
		// A creator of 1 marks a system filter. Any other creator, or none, counts as custom.
		Long userID = row.getLong("CREATEDBY");
		if(userID != null && userID.equals(1l)){
			return false;
		}
		return true;
	}
	
	/**
	 * Method to Get Created Time Criteria limited to roughly the last three months
	 * 
	 * @return
	 */
	public static JSONObject getCreatedTimeCriteria() {
		JSONObject createdTimeCriteria = new JSONObject();
		createdTimeCriteria.put("field", "created_time");
		createdTimeCriteria.put("logical_operator", "and");
		createdTimeCriteria.put("condition", Operation.Conditions.GT);
		// 7889400000 ms is 91.3125 days, a quarter of 365.25 days. The cutoff is computed at call
		// time, so only requests created after now minus that span match.
		createdTimeCriteria.put("value", ((System.currentTimeMillis() - 7889400000l)));
		return createdTimeCriteria;
	}
	
	public static Boolean isPrivilegedUser(Long userID) throws Exception{
		
		// With the flag off, every user counts as privileged and no created-time bound is ever
		// added.
		if(!IS_LIST_VIEW_FILTER_FIX_ENABLED){
			return true;
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<String> priviledgedUSer = (ArrayList<String>)CacheUtil.getFromCache("REQUEST_LIST_VIEW_PRIVILEGED_USER"); // NO I18N
		// On a cache miss the list is rebuilt from global config and cached even when empty,
		// registered against the GlobalConfig key.
		if(priviledgedUSer == null){
			priviledgedUSer = new ArrayList<String>();
			Row row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "privileged_user_ids");
			if(row != null){
				String userIDS = row.getString("PARAMVALUE"); // NO I18N
				// For example, a value of "12, 34" gives ["12","34"]. Entries are trimmed and
				// matched against userID.toString().
				String[] items = userIDS.split(",");
				priviledgedUSer=new ArrayList<String>();
				for(String item : items) {
					priviledgedUSer.add(item.trim());
				}
			}
			CacheUtil.addToCache("REQUEST_LIST_VIEW_PRIVILEGED_USER", priviledgedUSer,Arrays.asList(new String[] { "GlobalConfig" }));
		}
		if(priviledgedUSer.contains(userID.toString())){
			return true;
		}
		return false;
	}
	
	public static Boolean isListViewFilterFixEnabled(){
		Row row = null;
		try {
			// Returns false when the lookup throws or the row is missing. PARAMVALUE counts as
			// enabled only if it reads "true", ignoring case.
			row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "is_enabled");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred on getting the GlobalConfig Row");
			e.printStackTrace();
			return false;
		}
		if(row != null){
			Boolean paramValue = Boolean.valueOf(row.getString("PARAMVALUE"));
			if(null != paramValue && paramValue.equals(Boolean.TRUE)){ 
				return true;
			}
		}
		return false;
	}

}
