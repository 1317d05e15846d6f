/*
 * Decides who may create, edit, delete or view custom list-view filters for solutions, and limits
 * which stored filters a user sees. Every permission check first requires a technician with the
 * ViewSolutions role and the Solutions module enabled. It then blocks any filter whose criteria
 * use problem_resolution unless the user can view problems and the problem module is enabled.
 * getScopingCriteria expresses the same problem rule as a database criterion. A static map of
 * three date fields to -1 is passed to CustomFilterUtil whenever getModifiedDateFieldCriteria
 * rewrites date criteria.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionFilterImpl extends DefaultFilterImpl
{
	
	
	 public SolutionFilterImpl(Entity entity)
	 {
		super(entity);
	}

	private static final Logger LOGGER = Logger.getLogger(SolutionFilterImpl.class.getName());
	/**
	 * Maps each date field that may be left empty to -1 and is handed to
	 * CustomFilterUtil.modifyDateFieldCriteria as its empty-value table; it is filled once in the
	 * static block and only read afterwards.
	 */
	private static final HashMap<String, Long> EMPTYVALUESMAP = new HashMap<String, Long>();
	 
	 static
	 {
		 EMPTYVALUESMAP.put("expiry_date",-1l);
		 EMPTYVALUESMAP.put("review_date",-1l);
		 EMPTYVALUESMAP.put("last_updated_time",-1l);
	 }

	 
	 /**
	  * Returns false whenever the base gates fail or any check in them throws; otherwise the
	  * result depends on the operation, and operations the switch does not handle stay false.
	  */
	 @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        boolean isAuthorized = false;
        try {
        	
			if (!(ServiceDeskUtil.getInstance().isTechnician()) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || !(ServiceDeskUtil.getInstance().isModuleEnabled("Solutions")))	
        	{
        		return false;
        	}
        	
        	// A user lacking ViewProblems, or with the problem module off, may not touch filters
        	// that reference problem_resolution, whether in the stored filter or, for add and
        	// update, in the request body.
        	if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") || !(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))) //NO I18N
        	{
        		if(filterDetails!=null && filterDetails.has("criteria") && hasProblemField(filterDetails.getJSONArray("criteria")))
        		{
        			return false;
        		}
        		else if(operation.equals(FilterOperation.ADD_FILTER) || operation.equals(FilterOperation.UPDATE_FILTER))
        		{
        			// For add and update, the criteria being saved are read from the current API
        			// request's list_view_filter object, not from filterDetails.
        			JSONObject input = APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("list_view_filter"); //NO I18N
            		if(input.has("criteria") && hasProblemField(input.getJSONArray("criteria")))
                	{
                		return false;
                	}
        		}
        	}
        }
        catch (Exception ex)
        {
        	LOGGER.log(Level.SEVERE, "Exception occurred when check for Module permission,User permission,'ViewSolution' Role --->", ex);
        	return false;
        }
        
        switch (operation) {
            case CREATE_PUBLIC_FILTER:
                isAuthorized = canCreatePublicFilter(userID);
                break;
            case ADD_FILTER:
                try {
                    isAuthorized = ServiceDeskUtil.getInstance().isTechnician();
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred when check for authorization--->", e); // No I18N
                }
                break;
            case UPDATE_FILTER:
            case DELETE_FILTER:
                // A default filter can never be changed or deleted; otherwise the caller must own
                // it, or it must be public and the caller must pass canCreatePublicFilter
                // (SDAdmin). filterDetails must be non-null here.
                isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID)));
                break;
            case VIEW_FILTER:
            	 // A null filterDetails allows viewing in general; a specific filter is visible
            	 // only if its id is a key returned by getFilterAsMap("solution"), and a missing
            	 // id or lookup error leaves it false.
            	 if (filterDetails!=null) {
                 	try {
	                    String filterID = filterDetails.getString("id");
	                    Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("solution");
	                    if(filterMap.containsKey(filterID))
	                    {
	                    	isAuthorized= true;
	                    }	                   
	                }
	                catch (Exception ex) {
	                    LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->", ex); // No I18N
	                }
	            	 }
            		 else{
            			 isAuthorized=true;
            		 }
                break;
            default:
        }
        return isAuthorized;
    }
	 
 @Override
    protected boolean canCreatePublicFilter(Long userId) {
        boolean isAllowed = false;
        try {
            isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        }
        catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->", ex); // No I18N
        }
        return isAllowed;
    }
	 
 @Override
    protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
        // createdBy is null when created_by is absent, which never equals userId; optLong gives 0
        // when created_by lacks an id. userId must be non-null, or equals throws.
        Long createdBy = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
        boolean isOwn = userId.equals(createdBy);
        return isOwn;
    }
	 
		/**
		 * Accepts one criterion object or an array of them; an array yields a new array with each
		 * element rewritten in order, null or any other type comes back as given, and any
		 * exception returns the untouched input rather than a partial result.
		 */
		public static Object getModifiedDateFieldCriteria( Object filterCriteria, Entity entity)
		{
			try
			{
				if(filterCriteria !=null && filterCriteria instanceof JSONObject)
				{
					return CustomFilterUtil.modifyDateFieldCriteria((JSONObject) filterCriteria, entity, EMPTYVALUESMAP, new ArrayList<String>());
				}
				else if(filterCriteria !=null && filterCriteria instanceof JSONArray)
				{
					JSONObject fieldCrit = null;
					JSONArray critToRet = new JSONArray();
					int filterCriteriaLen = ((JSONArray) filterCriteria).length();
					for (int i=0; i<filterCriteriaLen; i++ )			
					{
						fieldCrit = ((JSONArray) filterCriteria).getJSONObject(i);
						critToRet.put(CustomFilterUtil.modifyDateFieldCriteria(fieldCrit, entity, EMPTYVALUESMAP, new ArrayList<String>()));
					}
					return critToRet;
				}
				
			}
			catch (Exception e) 
			{
				return filterCriteria;
			}
			
			return filterCriteria;
	 }
	 
	 
	 /**
     * Returns public filters and filters created by the user; filters using the problem resolution field
     * are excluded when the user cannot view problems or the problem module is disabled
     * @param userId
     * @return Criteria for scoping the filters based on they are accessible by the user
    */
public Criteria getScopingCriteria(Long userId) {
    // Base scope: public filters OR filters created by userId.
    Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, 0);	//NO I18N
    crit = crit.or(new Criteria( Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, 0));	//NO I18N
    
    try {
    
    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") || !(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))) //NO I18N
    	{
    		// The and wraps the whole OR, so the pattern test on the stored criteria JSON applies
    		// to public and own filters alike; if the role or module check throws, the
    		// unrestricted scope is returned.
    		crit = crit.and(new Criteria( Column.getColumn("CustomFilterDetails", "CRITERIAJSON"), "*problem_resolution*", 3));//NO I18N
    	}
    	
    	
	} catch (Exception e) {
		LOGGER.log(Level.SEVERE, "Exception occurred while getting allowed filterslist--->", e); // No I18N
	}
    
    return crit; 
}

/**
 * Checks whether the filter criteria contains problem resolution field
 * @param criteriaArr
 * @return boolean whether the filter criteria contains problem resolution field
 */
public boolean hasProblemField(JSONArray criteriaArr)
{
	 for (Object criteria:criteriaArr)
	 {
		 // Each element must be a JSONObject or the cast throws, which isUserPermitted catches and
		 // turns into a denial; entries with no field key simply do not match.
		 JSONObject criteriaObj = (JSONObject) criteria;

		 if (criteriaObj.optString("field").equals("problem_resolution"))
		 {
			 return true;
		 }
	 }
	 return false;
	
}
}
