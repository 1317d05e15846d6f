/*
 * Validates and normalizes the share settings of a work order, and expands stored share ids back
 * into display objects. On input, handleInputValidation checks comments and user_scope in place
 * and hands every other key to validateInput, which resolves each array element through
 * validInputObject (by id, email_id or name) into a plain id array. On output,
 * handleOutputConstruction walks defaultFields and turns id arrays back into objects through
 * getEntityMap and getJsonByID, adding a locked flag from isAssociatedEntity when scope details
 * are asked for. getInstance holds one shared instance, which may be a configured subclass
 * overriding the protected hooks.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAPIUtil {
    /**
     * Shared instance, set once by getInstance and reused afterwards.
     */
    private static ShareAPIUtil shareUtil = null;
    private static Logger logger = Logger.getLogger(ShareAPIUtil.class.getName());
	protected static MessageUtil messageUtil = MessageUtil.getInstance();
	/**
	 * Site id sentinels: isAssociatedEntity treats -1 and 0 as having no site, and 0 is added to
	 * the site map under a "Not Associated to any site" label.
	 */
	private static Long allSiteValue = -1L;
	private static Long notInAnySiteValue = 0L;
	
	/**
	 * handleOutputConstruction visits the keys in this order, and any key missing from the output
	 * is filled with a default.
	 */
	public static String []defaultFields = new String[] {"sites","groups","departments","users","technicians","user_scope","technician_comments","user_comments"};
    
	
	/**
	 * Synchronized so only one instance is created. It tries the class configured under
	 * "SHAREAPI_UTIL" first and falls back to the base class, logging rather than throwing if that
	 * lookup fails.
	 */
	public static synchronized ShareAPIUtil getInstance()
    {
		if (shareUtil == null) {
			try{
				shareUtil = (ShareAPIUtil) ServiceDeskUtil.getUtilClassInstance("SHAREAPI_UTIL", null);
			}catch(Exception e){
				logger.log(Level.SEVERE,"Unable to instantiate class for ShareAPIUtil:",e);
			}
			if(shareUtil==null) shareUtil = new ShareAPIUtil();
		}
		return shareUtil;
    }
	

    /**
     * Mutates inputJson in place: user_scope is lowercased and entity arrays become id arrays.
     * shareJson is the current share of the work order, fetched once, so entities that are already
     * shared are accepted even if they are no longer active.
     */
    public void handleInputValidation(JSONObject inputJson, Long woID) throws ServiceDeskException,Exception {
        Iterator keys = inputJson.keys();
		JSONObject shareJson = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
		while (keys.hasNext()) {
            String attrName = (String) keys.next();
			// Comments must be strings of at most 150 characters. Under the SCP license, with
			// sharing to requesters switched off, user_comments is rejected as an unknown
			// attribute.
			if(attrName.equals("technician_comments") || attrName.equals("user_comments")){
				Object attrValue = inputJson.get(attrName);
				if(attrValue instanceof String){
					if(attrValue.toString().length() > 150){
					    throw messageUtil.constructSDException("sdp.app.common.maxlength.characters", Arrays.asList(attrName, 150));
					}
					if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_comments"))
					{
						throw messageUtil.constructSDException("sdp.api.validation.unknown.attributes", Arrays.asList(attrName));
					}
					continue;
				}else{
				    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(attrName));
				} 
			}
			// Each scope must be "technician" or "requester" in any case. For example
			// ["Technician","REQUESTER"] is stored back as ["technician","requester"]. Requester
			// scope is refused under the same license condition as user_comments.
			if(attrName.equals("user_scope")) {
				Object attrValue = inputJson.get(attrName);
				if(attrValue instanceof JSONArray){
					JSONArray scopeArray = inputJson.getJSONArray(attrName);
					JSONArray valueArray = new JSONArray();
					for(int i=0 ; i<scopeArray.length();i++){
						if((!scopeArray.get(i).toString().equalsIgnoreCase("technician") && !scopeArray.get(i).toString().equalsIgnoreCase("requester"))){
						    throw messageUtil.constructSDException("api.invalid.input", Arrays.asList(attrName, scopeArray));
						}
						if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && scopeArray.getString(i).equalsIgnoreCase("requester"))
						{
							throw messageUtil.constructSDException("sdp.api.validation.unknown.attributes", Arrays.asList("user_scope"));
						}
						valueArray.put(scopeArray.get(i).toString().toLowerCase());
					}
					inputJson.put(attrName,valueArray);
					continue;
				}else{
				    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(attrName));
				} 
			}
			// Any other key, including unexpected ones, must hold an array of entity references.
			validateInput(attrName, inputJson, shareJson);
        }
    }

	/**
	 * Replaces the array with resolved ids and throws on the first element that cannot be
	 * resolved. An element that is not an object reaches validInputObject as null, which yields 0
	 * for sites and an error otherwise. For example sites [{"id":null},"x"] becomes [0,0].
	 */
	protected void validateInput(String attrName,JSONObject inputJson,JSONObject shareJson) throws Exception,ServiceDeskException{
		Object refEnt = inputJson.get(attrName);
		JSONArray validatedRefEntities = new JSONArray();
		if (refEnt instanceof JSONArray) {
			JSONArray refEntArr = inputJson.getJSONArray(attrName);
			for (int i = 0; i < refEntArr.length(); i++) {
				Long idValue = validInputObject(refEntArr.optJSONObject(i), attrName, shareJson);
				if (idValue == null) {
				    throw messageUtil.constructSDException("api.invalid.input", Arrays.asList(attrName, refEntArr.optJSONObject(i)));
				} else {
					validatedRefEntities.put(idValue);
				}
			}
			inputJson.put(attrName, validatedRefEntities);
			return;
		}
		throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(attrName));
	}

	/**
	 * Tries id first, then email_id (user types only), then name, and returns null when nothing
	 * matches. Ids found in currentJson skip the active check, and all others must resolve in the
	 * active-only lookups.
	 */
	public Long validInputObject(JSONObject refEnt, String attrName, JSONObject currentJson) throws Exception,ServiceDeskException{
		if(refEnt != null){
			if(refEnt.has("id")){
				// An explicit null site id means not in any site.
				if(attrName.equals("sites") && refEnt.get("id").equals(JSONObject.NULL)){
					return notInAnySiteValue;
				}
				else if((currentJson != null) && checkInExistingJson(attrName, refEnt.getLong("id"), currentJson)){
					return refEnt.getLong("id");
				}else{
					// Only groups and sites get a map here. Users and departments are looked up by
					// id inside getJsonByID, so a null map is expected for them.
					JSONObject entityObj = getJsonByID(getEntityMap(attrName,allSiteValue, true), refEnt.getLong("id"),attrName, "name",true);
					if(entityObj != null){
						return entityObj.getLong("id");
					}
				}
			}else if(refEnt.opt("email_id") != null && !refEnt.opt("email_id").equals("") && (attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester"))){
				Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(refEnt.optString("email_id"));
				JSONObject entityObj = getJsonByID(getEntityMap(attrName,allSiteValue, true), userId,attrName, "name",true);
				if(entityObj != null){
					return userId;
				}
			}else if(refEnt.has("name")){
				Long siteId = allSiteValue;
				Hashtable entityMap = null;
				// A group or department named without a site must name one whenever any site
				// exists. It falls back to 0 only when no sites exist at all.
				if(attrName.equals("groups") || attrName.equals("departments")){
					if(refEnt.has("site")){
						// Resolved as "site" with no current share, so the site must be active. A
						// non-object site value resolves to 0.
						siteId = validInputObject(refEnt.optJSONObject("site"), "site", null);
                        if(siteId == null){
							return null;
						} 
					}else{
						if(HdServiceDeskUtil.getInstance().getAllSite().size() != 0){
						   throw messageUtil.constructSDException("sdp.api.invalid.site.needed",  Arrays.asList(attrName));
						}
						siteId = notInAnySiteValue;
					}
				}
				
				// Departments by name are found through a department search that matches the name
				// and the site exactly with one row, and return before the map lookup below.
				if(attrName.equals("departments") && !allSiteValue.equals(siteId)){
                    JSONObject listInfo =  new JSONObject().put("row_count", 1).put("search_criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "eq").put("value", refEnt.get("name").toString()).put("logical_operator", "and")).put(new JSONObject().put("field", "site").put("condition", "eq").put("value", siteId).put("logical_operator", "and")));
                    JSONArray deptArr = DepartmentApiUtil.getInstance().getDepartmentData(listInfo);
					if(deptArr != null && !deptArr.isEmpty() && (deptArr.get(0) instanceof JSONObject)){
						return Long.valueOf(deptArr.getJSONObject(0).getString("id"));
					} 
					return null;
				}

				// Matches by name within the chosen site, including inactive entries. The hit is
				// then accepted only if it is already shared or is still active in the all-site
				// map.
				entityMap = getEntityMap(attrName,siteId, false);
				JSONObject entityObj = getJsonByName(entityMap, refEnt.get("name").toString(),attrName);
				if(entityObj != null){
					if((currentJson != null) && checkInExistingJson(attrName, entityObj.getLong("id"), currentJson)){
						return entityObj.getLong("id");
					}else{
						entityObj = getJsonByID(getEntityMap(attrName,allSiteValue, true), entityObj.getLong("id"),attrName, "name",true);
						if(entityObj != null){
							return entityObj.getLong("id");
						}
					}
						
				}
			}
		}else if(attrName.equals("sites") || attrName.equals("site")){
			return notInAnySiteValue;
		}
		return null;
	}

	/**
	 * Returns an id-to-label Hashtable for groups and sites only, and null for every other type.
	 * The site map is a new copy, so adding the 0 entry lets "not in any site" resolve both by id
	 * and by its label.
	 */
	public Hashtable getEntityMap(String attrName, Long siteId,Boolean onlyActive) throws Exception{
		if(attrName.equals("groups")){
			return QueueUtil.getInstance().getAllQueues(siteId,onlyActive);
		}else if(attrName.equals("sites") || attrName.equals("site")){
			Hashtable siteMap = new Hashtable(ServiceDeskUtil.getInstance().getAllSite(onlyActive));
			siteMap.put(notInAnySiteValue,"Not Associated to any site");
			return siteMap;
		}
		return null;
	}

	/**
	 * Builds an {id, labelName} object, or null when the entity does not qualify. User types use
	 * the cached user record, technicians must be technicians and users must not be, and labelName
	 * chooses the key that holds the display name.
	 */
	public JSONObject getJsonByID(Hashtable entityMap, Long entityId, String attrName, String labelName, Boolean onlyActive) throws Exception{
		if(attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester")){
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(entityId);
			if(attrName.equals("technicians") && !ServiceDeskUtil.getInstance().isTechnicianCheck(entityId)){
					return null;
			}
			if(attrName.equals("users") && ServiceDeskUtil.getInstance().isTechnicianCheck(entityId)){
				return null;
			}
			if(attrName.equals("requester") && onlyActive)
			{
				DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "RequesterFeatures",0);
				criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "RequesterSearch",0));
				String userSearchFltr = (String) gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
				// When requester search is limited to RequesterOnly, portal technicians are
				// excluded as requesters unless they are the current user.
				if(!HdServiceDeskUtil.getInstance().getUserId().equals(entityId) && userSearchFltr!=null && userSearchFltr.equals("RequesterOnly") && userDO.containsTable("PortalTechnicians"))
					return null;
			}
			// Only records with an SDUser table produce output. When onlyActive is set, the status
			// must be ACTIVE.
			if(userDO.containsTable("SDUser")){
				String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
				String emailId = null;
				if(userDO.containsTable("AaaContactInfo")){
					emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				}
				String status = (String) userDO.getFirstValue("SDUser", "STATUS");
				Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER"); 
				if(!onlyActive || status.equalsIgnoreCase("ACTIVE")){
					JSONObject userJSON = new JSONObject();
					userJSON.put("id", entityId);
					userJSON.put(labelName, userName);
					userJSON.put("email_id", emailId == null ? JSONObject.NULL : emailId);
					userJSON.put("is_vipuser", isVIPUser);
					userJSON = getModifiedUserJSON(userJSON,userDO);
					return userJSON;
				}
			}
		}else if(attrName.equals("departments")){
			JSONObject deptJSON = null;
			JSONObject deptObj = null;
			// Active lookups need the department JSON to carry is_deleted=false. Inactive lookups
			// accept any partial department data.
			if(onlyActive){
				deptJSON = DepartmentApiUtil.getInstance().getDepartmentJSON(entityId);
				if(deptJSON != null && deptJSON.has("is_deleted") && !deptJSON.getBoolean("is_deleted")){
					deptObj = new JSONObject().put(labelName, deptJSON.get("name")).put("id", deptJSON.get("id")).put("site", deptJSON.get("site"));
				}
			}else{
				deptJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("department"), entityId);
				if(deptJSON != null){
					deptObj = new JSONObject().put(labelName, deptJSON.get("name")).put("id", deptJSON.get("id")).put("site", deptJSON.get("site"));
				}
			}
			// In "text" mode the nested site name is renamed too, so that {"site":{"name":"X"}}
			// becomes {"site":{"text":"X"}}.
			if("text".equals(labelName) && (deptObj !=null) && deptObj.has("site") && !deptObj.isNull("site") && deptObj.getJSONObject("site").has("name")){
                deptObj.getJSONObject("site").put(labelName, deptObj.getJSONObject("site").get("name"));
				deptObj.getJSONObject("site").remove("name");
			}
			return deptObj;
		}else if(entityMap != null && entityMap.containsKey(entityId)){
			JSONObject entityObj = new JSONObject();
			entityObj.put("id", entityId);
			entityObj.put(labelName, entityMap.get(entityId));
			// When sites exist, a group gets its site nested through a recursive site lookup, for
			// example {"id":5,"name":"G","site":{"id":3,"name":"S"}}, or a JSON null site.
			if(attrName.equals("groups") && HdServiceDeskUtil.getInstance().getAllSite().size()>0){
				Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(entityId);
				if(siteId != null ){
					entityObj.put("site", getJsonByID(getEntityMap("site",allSiteValue, onlyActive), siteId, "site", labelName, onlyActive));
				}else{
					entityObj.put("site", JSONObject.NULL);
				}
			}
			return entityObj;
		}
		return null;
	}

	/**
	 * Hook for subclasses to add user fields. The base class returns the object unchanged.
	 */
	protected JSONObject getModifiedUserJSON(JSONObject userJSON, DataObject userDO) throws Exception{
		return userJSON;
	}
	
	/**
	 * User types resolve through the user name lookup. Other types scan the map for a
	 * case-insensitive match and return the first one in Hashtable iteration order.
	 */
	private JSONObject getJsonByName(Hashtable entityMap,String name,String attrName) throws Exception{
		if(attrName.equals("users") || attrName.equals("technicians") || attrName.equals("requester")){
			Long userId = ServiceDeskUtil.getInstance().getUserID(name,true);
			if(userId != null){
				JSONObject entityObj = new JSONObject();
				entityObj.put("id", userId);
				entityObj.put("name", name);
				return entityObj;
			}
		}else if(entityMap != null){
			for(Object id : entityMap.keySet()){
				if(((String)entityMap.get(id)).equalsIgnoreCase(name)){
					JSONObject entityObj = new JSONObject();
				    entityObj.put("id", id);
					entityObj.put("name", entityMap.get(id));
					return entityObj;
				}
	        }
		}
		return null;
	}
    

    /**
     * Expects each present field to hold a JSONArray of Long ids. Lookups include inactive
     * entities, and ids that no longer resolve are dropped. With includeScopeParam, labels use
     * "text" except for technicians and users, and each object gets locked set to the opposite of
     * isAssociatedEntity.
     */
    public void handleOutputConstruction(JSONObject outputJSON,boolean includeScopeParam) throws Exception {
		List fieldsList = Arrays.asList(defaultFields);
		Iterator keys = fieldsList.iterator();
		while (keys.hasNext()) {
			String attrName = (String)keys.next();	
			if(outputJSON.has(attrName)){	
			    if(attrName.equals("user_scope") || attrName.equals("technician_comments") || attrName.equals("user_comments")){
                	continue;
			    }
                JSONArray attrValue = outputJSON.getJSONArray(attrName);
                JSONArray entityValue = new JSONArray();
				Hashtable entityMap = getEntityMap(attrName,allSiteValue, false);
				JSONObject jsonObj = null;
				String jsonName = "name";
				if(includeScopeParam && !attrName.equals("technicians") && !attrName.equals("users")){
					jsonName = "text";
				}
				for(int i=0;i<attrValue.length();i++){
					jsonObj = null;
					// Only a Long 0 matches here. Without scope details it is output as JSON null.
					if(attrName.equals("sites") && attrValue.get(i).equals(notInAnySiteValue)){
						if(!includeScopeParam){
							entityValue.put(JSONObject.NULL);
							continue;
						}
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						// The label is localized for the current user.
						jsonObj = new JSONObject().put("id", notInAnySiteValue).put(jsonName, bnd.getString("sdp.admin.org.technician.organizationdefault"));
						jsonObj.put("locked", !isAssociatedEntity(attrName,(Long) attrValue.get(i),ServiceDeskUtil.getInstance().getUserId()));
					}else if(includeScopeParam){
						jsonObj = getJsonByID(entityMap, (Long)attrValue.get(i), attrName,jsonName,false);
						if(jsonObj != null){
				    		jsonObj.put("locked", !isAssociatedEntity(attrName,(Long) attrValue.get(i),ServiceDeskUtil.getInstance().getUserId()));
						}
					}else{
						jsonObj = getJsonByID(entityMap, (Long)attrValue.get(i), attrName,jsonName,false);
					}
					if(jsonObj != null){
                		entityValue.put(jsonObj);
					}
				}
				outputJSON.put(attrName, entityValue);
			}else{
                // Missing comments default to JSON null and missing entity lists to empty arrays.
                if(attrName.equals("technician_comments") || attrName.equals("user_comments")){
                outputJSON.put(attrName,JSONObject.NULL);
                }else{
                outputJSON.put(attrName,new JSONArray());
                }
			}
		}
    }
	
	/**
	 * Says whether userID may see the entity through its request site permissions. Unrestricted
	 * users, technicians and groups always pass. Sites are checked by their own id, users and
	 * departments by their site, and requesters by special rules. Any exception yields false.
	 */
	public boolean isAssociatedEntity(String attrName, Long value, Long userID){
		try{
			Long siteId = value;
			if(!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID) || attrName.equals("technicians") || attrName.equals("groups")){
                return true;
			}else if(attrName.equals("users")){
				siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
			}else if(attrName.equals("departments")){
				siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment(value);
			}else if(attrName.equals("requester")){
				if(HdServiceDeskUtil.getInstance().isTechnicianCheck(value)){
					Map techSites =  ServiceDeskUtil.getInstance().getUserSites(value,"SDP_REQUEST");
                    Map userSites =  ServiceDeskUtil.getInstance().getUserSites(userID,"SDP_REQUEST");
					int siteSize  = userSites.size();
					// Removing the technician's sites from the user's shrinks the map only when
					// the two overlap. For example user {1,2} and technician {2,3} leaves {1}, and
					// 2≠1 returns true.
					userSites.keySet().removeAll(techSites.keySet());
					if(siteSize != userSites.size()){
                        return true;
					}else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",userID) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",value)){
                        return true;
					}else{
						return false;
					}
				}else if(!HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
                    siteId = ServiceDeskUtil.getInstance().getRequesterSite(value); 
					Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userID);
					if(siteId!= null && userSite != null && siteId.equals(userSite)){
						return true;
					}else{
						return false;
					}
				}else{
					siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
				}
			}
			// A null, 0 or -1 site needs the ViewRequestsNotInAnySite role.
			if(siteId == null || siteId.equals(0L) || siteId.equals(-1L)){
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",userID)){
					return true;
				}else{
					return false;
				}
			}else{
				Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userID,"SDP_REQUEST");
				if(siteDetails.containsKey(siteId)){
					return true;
				}else{
					return false;
				}
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception in isAssociatedEntity : {0}",ex);
			ex.printStackTrace();
			return false;
		}
	}
	

	/**
	 * Accepts either a share JSON holding per-type id arrays or a single object with an id. Array
	 * elements are compared with equals, so only Long elements can match.
	 */
	private Boolean checkInExistingJson(String entityName, Long entityId, JSONObject shareJson) throws Exception{
		if(shareJson != null){
			if(shareJson.has(entityName)){
				JSONArray entityArray = shareJson.getJSONArray(entityName);
				for(int i=0;i< entityArray.length();i++){
					if(entityArray.get(i).equals(entityId)){
						return true;
					}
				}
			}else if(shareJson.has("id") && shareJson.optLong("id") == entityId.longValue()){
				return true;
			}
		}
		return false;
	}
}
