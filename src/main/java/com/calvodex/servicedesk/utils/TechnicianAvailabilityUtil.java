/*
 * Tracks whether technicians are available, and serves that data from caches. Statuses live in
 * TECHNICIANSTATUS rows. getAllTechnicianStatus serves them to technicians from the
 * TECH_AVAILABILITY_CACHE entry and adds today's list of technicians on leave. Status definitions
 * are cached in a similar way, and both loaders take a double-checked lock on syncInt.
 * setTechAvailabilityStatus writes a status row, then pushes a login or logout chat message to
 * logged-in users. isTechnicianOnline reads the cached status, counts a stored 0 as online, and
 * writes STATUS_ONLINE back. messageUtil is assigned only in getInstance, so the methods that
 * build errors with it need getInstance to have been called first.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAvailabilityUtil
{
	
	private static Logger logger = Logger.getLogger(TechnicianAvailabilityUtil.class.getName());
	
	/**
	 * This one lock guards both cache loaders, so only one thread at a time builds either cache.
	 */
	private static Integer syncInt = new Integer( 1 ); 
	
	public static final Long STATUS_ONLINE = new Long(1);
	public static final Long STATUS_OFFLINE = new Long(2);
	
	/**
	 * Position of the status id in each per-technician array that getAllTechnicianStatus builds;
	 * the comment text sits at index 1.
	 */
	public static final Integer JSON_STATUS_INDEX = new Integer(0); 
	
	protected static MessageUtil messageUtil = null;
	
	private static TechnicianAvailabilityUtil instance = null;
	
	public static TechnicianAvailabilityUtil getInstance()
	{
		if(instance == null){
			instance =  new TechnicianAvailabilityUtil();
		}
		// messageUtil is reassigned on every call, not only when the instance is created.
		messageUtil = MessageUtil.getInstance();
		return instance;
	}
	
	public JSONObject getAllTechnicianStatus(){
		String userType = null;
		// If the user type can't be read it stays null. The overload then skips the cache and
		// returns only "techOnLeave".
		try {
			userType = ServiceDeskUtil.getInstance().getUserType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getAllTechnicianStatus(userType); 
	}
	
	public JSONObject getAllTechnicianStatus(String userType)
	{
		//Maps technician id to a JSON array of status id and comments
		JSONObject techStatusCache = new JSONObject();
		try {
			// Only a case-insensitive "Technician" reads the statuses. Any other type, or null,
			// gets an object holding just the leave list.
			if("Technician".equalsIgnoreCase(userType)){
	            techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABILITY_CACHE");
	            if (techStatusCache == null)
	            {
	                synchronized (syncInt)
	                {
	                    // Checking again inside the lock means a thread that waited reuses the
	                    // entry another thread just built instead of querying again.
	                    techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABILITY_CACHE");
	                    if (techStatusCache == null)
	                    {
		                    techStatusCache = new JSONObject();
			            	SelectQueryImpl techSatusSql = new SelectQueryImpl( Table.getTable("TECHNICIANSTATUS"));
			            	techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS","TECHNICIANID"));
			            	techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS","STATUS"));
			            	techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS","COMMENTS"));
			            	techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS","EXECUTEDTIME"));
			            	DataObject techStatus_DO = DataAccessUtil.getInstance().get(techSatusSql);
			            	if( !techStatus_DO.isEmpty() )
			            	{
				            	Iterator it = techStatus_DO.getRows("TECHNICIANSTATUS");
				            	while(it.hasNext())
				            	{
				            		JSONArray statusprop = new JSONArray();
				            		Row techRow = (Row)it.next();
				            		if(techRow != null){
			            				statusprop.put((Long)techRow.get("STATUS"));
			            				// A null comment is stored as "". For example, technician
			            				// 42 with status 1 and no comment becomes "42": [1, ""].
			            				statusprop.put(techRow.get("COMMENTS") == null ? "" : techRow.get("COMMENTS").toString());
			            				techStatusCache.put(techRow.get("TECHNICIANID").toString(),statusprop);
				            		}
				            	}
			            	}	
				            ArrayList tableNames = new ArrayList(1);
				            tableNames.add("TECHNICIANSTATUS");
				            // The result is cached even when empty and is registered against
				            // TECHNICIANSTATUS.
				            CacheUtil.addToCache("TECH_AVAILABILITY_CACHE",techStatusCache, tableNames);
	                	}
	            	}
	            }
            }

		}catch (Exception e) {
			e.printStackTrace();
		}
		// The leave list is stored under a non-numeric key, next to the numeric technician id
		// keys.
		techStatusCache.put("techOnLeave", getTechsOnLeaveToday());
		return techStatusCache;
		
	}
	
	public Boolean setTechAvailabilityStatus(Long techID, Long statusID, String comments) throws Exception
	{
		Boolean isStatusSet = false;
		// Technicians who belong to no helpdesk get an authorization error before anything is read
		// or written.
		if(!MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(techID)){
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		Criteria isTechPresent = new Criteria( Column.getColumn( "TECHNICIANSTATUS", "TECHNICIANID" ), techID, QueryConstants.EQUAL);
		DataObject techStatusDO = DataAccessUtil.getInstance().get("TECHNICIANSTATUS",isTechPresent);
		if(!techStatusDO.isEmpty() && techStatusDO.containsTable("TECHNICIANSTATUS"))
		{
			Row techStatusRow = techStatusDO.getFirstRow("TECHNICIANSTATUS");
			if(techStatusRow != null){
				techStatusRow.set("STATUS", statusID);
				techStatusRow.set("COMMENTS", comments);
				techStatusRow.set("EXECUTEDTIME", new Long(System.currentTimeMillis()));
				techStatusDO.updateRow(techStatusRow);
			}
		}
		else
		{
			techStatusDO = DataAccessUtil.getInstance().constructDataObject();
            Row techStatusRow = new Row("TECHNICIANSTATUS");
            techStatusRow.set("TECHNICIANID" , techID);
            techStatusRow.set("STATUS" , statusID);
            techStatusRow.set("COMMENTS" , comments);
            techStatusRow.set("EXECUTEDTIME", new Long(System.currentTimeMillis()));
            techStatusDO.addRow(techStatusRow);
		}
		ResourcesUtil.getInstance().update(techStatusDO);
		isStatusSet = true;
		
		// This code sends message to notification server, Push Updates on technician change status
		String status = "user_logout";
		// The pushed event follows the status read back through the "Technician" cache path,
		// whatever the caller's own user type: "user_login" when online, otherwise "user_logout".
		if(isTechnicianOnline(techID, "Technician"))
			status="user_login";
		Message message = new Message("",5000L,techID.toString(),"chat",status,techID.toString());
		ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
		NotificationServlet.sendUserMessage(intimate_tech_list,message);
		return isStatusSet;
	}
	
	public Boolean deleteTechAvailabilityStatus(Long techID) {
		Boolean isStatusDeleted = false;
		try {
			Criteria onlineCrit = new Criteria(Column.getColumn("TECHNICIANSTATUS","STATUS"), STATUS_OFFLINE, QueryConstants.NOT_EQUAL); 
			// A techID of 0 deletes every row whose status isn't offline; any other id limits the
			// delete to that technician. A null techID throws here, is caught, and the method
			// returns false.
			if(!techID.equals(new Long(0))){
				onlineCrit = onlineCrit.and(new Criteria(Column.getColumn("TECHNICIANSTATUS","TECHNICIANID"), techID, QueryConstants.EQUAL));
			}
			
			ResourcesUtil.getInstance().delete(onlineCrit);
			isStatusDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isStatusDeleted;
	}
	
	public JSONObject getTechAvailabilityStatusDetails(){
		JSONObject techStatusCache = new JSONObject();
		try {
            // Same double-checked loading as the technician status cache, under its own key and
            // table.
            techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE");
            if (techStatusCache == null)
            {
                synchronized (syncInt)
                {
                	techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE");
                    if (techStatusCache == null)
                    {
                    	techStatusCache = new JSONObject();
		            	SelectQueryImpl techStatusSql = new SelectQueryImpl( Table.getTable("TECHSTATUSDEFINITION"));
		            	techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION","STATUSID"));
		            	techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION","STATUSNAME"));
		            	techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION","COLORCODE"));
		            	
		            	DataObject techStatus_DO = DataAccessUtil.getInstance().get(techStatusSql);
		            	if(!techStatus_DO.isEmpty()){
			            	Iterator it = techStatus_DO.getRows("TECHSTATUSDEFINITION");
			            	while(it.hasNext()){
			            		JSONObject statusprop = new JSONObject();
			            		Row techRow = (Row)it.next();
			            		if(techRow != null){
		            				statusprop.put("id" , (Long)techRow.get("STATUSID"));
		            				statusprop.put("name" , (String)techRow.get("STATUSNAME"));
		            				statusprop.put("color" , (String)techRow.get("COLORCODE"));
		            				// Keyed by status id string, for example "1": {"id": 1,
		            				// "name": ..., "color": ...}.
		            				techStatusCache.put(techRow.get("STATUSID").toString(),statusprop);
			            		}
			            	}
		            	}
			            ArrayList tableNames = new ArrayList(1);
			            tableNames.add("TECHSTATUSDEFINITION");
			            CacheUtil.addToCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE",techStatusCache, tableNames);
	            	}
	            }
            }

		}catch (Exception e) {
			e.printStackTrace();
		}
		return techStatusCache;
	}
	
	public JSONObject getTechAvailabilityInfo(Long techID) throws Exception{
		return getTechAvailabilityInfo(techID, ServiceDeskUtil.getInstance().getUserType()); 
	}
	
	public JSONObject getTechAvailabilityInfo(Long techID, String userType) throws Exception{
		
		// Only an exact, case-sensitive "Requester" is rejected; other user types go on.
		if("Requester".equals(userType)){
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		Long statusid = null;
		String comments = "";
		
		JSONObject getallStatusInfo = getAllTechnicianStatus(userType);	
		JSONObject techAvailabilityInfo = new JSONObject();
	
		// A technician with no entry keeps a null status and an empty comment.
		if(getallStatusInfo != null && getallStatusInfo.optJSONArray(techID.toString()) != null){
			// optLong gives 0 when the first element isn't numeric.
			statusid = getallStatusInfo.optJSONArray(techID.toString()).optLong(0);
			comments = getallStatusInfo.optJSONArray(techID.toString()).optString(1);
		}
		
		// With org.json, putting a null value removes the key. So an unknown technician yields an
		// object without "status", and isTechnicianOnline then counts it as online.
		techAvailabilityInfo.put("status", statusid);
		techAvailabilityInfo.put("comments", comments);
		
		return techAvailabilityInfo;
	}
	
	public JSONObject getTechAvailabilityStatusAsJson(Long statusid) throws Exception{
		JSONObject statusObj = null;
		// A null id or an id missing from the definitions cache gives null.
		if( statusid != null ){
			JSONObject techStatus = getTechAvailabilityStatusDetails();
			if( techStatus.has(statusid.toString()) ){
				statusObj = (JSONObject)techStatus.get(statusid.toString());
			}
		}
		return statusObj;
	}
	
	/**
	 * Queries the table directly, with no cache, and uses the first row whose name matches
	 * exactly. A failure is printed and null is returned.
	 */
	public Long getTechAvailabilityStatusID(String statusName) throws Exception{
		Long statusid = null;
		try{
		Criteria isStatusPresent = new Criteria( Column.getColumn( "TECHSTATUSDEFINITION", "STATUSNAME" ), statusName, QueryConstants.EQUAL);
		DataObject techStatusDO = DataAccessUtil.getInstance().get("TECHSTATUSDEFINITION",isStatusPresent);
		if(!techStatusDO.isEmpty() && techStatusDO.containsTable("TECHSTATUSDEFINITION"))
		{
			Row techStatusRow = techStatusDO.getFirstRow("TECHSTATUSDEFINITION");
			statusid = (Long)techStatusRow.get("STATUSID");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return statusid;
	}
	
	public Boolean isTechAvailabilityMarkingEnabled(){
		Boolean isEnabled = false;
		try{
			// A null user type throws here and is caught, so the result stays false.
			if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician")){
				String enableStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue( "isEnabled","Tech_availability_marking" );
				if(enableStatus != null){
					isEnabled = Boolean.parseBoolean(enableStatus);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isEnabled;
	}
	
	// Returns array of user ids on leave for the current day
	public ArrayList getTechsOnLeaveToday(){
		ArrayList techsOnLeave = null; 
		try{
			// Midnight of the current day
			java.util.Calendar c = new java.util.GregorianCalendar();
			c.set(java.util.Calendar.HOUR_OF_DAY, 0);
			c.set(java.util.Calendar.MINUTE, 0);
			c.set(java.util.Calendar.SECOND, 0);
			Date d1 = c.getTime();
			// Calendar keeps the current milliseconds, and the divide-then-multiply drops them.
			// For example, midnight plus 437 ms becomes exact midnight, which must equal the
			// stored LEAVEDATE.
			long today = new Long(d1.getTime()/1000L*1000L);
			
			// The cache is keyed by today's midnight value, so the first call on a new day misses
			// and reloads.
			techsOnLeave = (ArrayList) CacheUtil.getFromCache("TECHNICIANS_ON_LEAVE_TODAY", (Long)today);
            if (techsOnLeave == null)
            {
            	techsOnLeave = new ArrayList();
            	
            	SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("TechUnavailability"));
    			String[] base1={"LEAVEID"};
    			String[] refer1={"LEAVEID"};
    			Join join1 = new Join("TechUnavailability","DateUnAvailability",base1,refer1,Join.INNER_JOIN);
    			sql.addJoin(join1);
    			sql.addSelectColumn(Column.getColumn("TechUnavailability", "TECHNICIANID"));
    			sql.addSelectColumn(Column.getColumn("TechUnavailability", "LEAVEID"));
    			
            	Criteria leaveTodayCrit =  new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), (Long)today, QueryConstants.EQUAL);
    			sql.setCriteria(leaveTodayCrit);
    			DataObject techOnLeave_DO = DataAccessUtil.getInstance().get(sql);
    			if(!techOnLeave_DO.isEmpty()){
	            	Iterator it = techOnLeave_DO.getRows("TechUnavailability");
	            	while(it.hasNext()){
	            		Row techRow = (Row)it.next();
	            		if(techRow != null){
		            		techsOnLeave.add((Long)techRow.get("TECHNICIANID"));
	            		}
	            	}
            	}
    			ArrayList tableNames = new ArrayList(1);
    			tableNames.add("TechUnavailability");
    			//Clears data cached for the TechUnavailability table before caching the list for today
    			CacheManager.getCacheRepository().removeCachedData(tableNames);
    			CacheUtil.addToCache("TECHNICIANS_ON_LEAVE_TODAY",(Long)today, techsOnLeave ,tableNames);
            }
		}catch(Exception e){
			e.printStackTrace();
		}
		return techsOnLeave;
		
	}
	public Boolean isTechnicianOnline(Long techId)  throws Exception{
		return isTechnicianOnline(techId, ServiceDeskUtil.getInstance().getUserType());
	}
	public Boolean isTechnicianOnline(Long techId, String userType)
	{
		// Starts as online, and a generic exception leaves it that way.
		Boolean isOnline = true;
		
			JSONObject techStatusInfo = new JSONObject();
			Long statusId = new Long(STATUS_ONLINE);
			try{

				techStatusInfo = getTechAvailabilityInfo(techId, userType);
				
				// A missing "status" leaves statusId at STATUS_ONLINE.
				if((techStatusInfo.length() > 0)&&(techStatusInfo.has("status"))){
					statusId = techStatusInfo.optLong("status"); 
				}
				
				//a stored status of 0 is reset to online
				if(!statusId.equals(new Long(0))){
					// Any stored status other than 0 or STATUS_ONLINE counts as offline.
					if(!statusId.equals(new Long(STATUS_ONLINE))){
						isOnline = false;
					}
				}
				else{
					// This write also sends the login notification through
					// setTechAvailabilityStatus.
					setTechAvailabilityStatus(techId, STATUS_ONLINE, "");
				}
			}catch(ServiceDeskException e){
				return null;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
			return isOnline;
	}
}
