package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;
    
    
    /**
     * Entries are read last to first, so if one parameter appears twice the earlier entry is
     * applied last and its rows are kept. Parameters with other names are ignored. Each key in the
     * returned object appears only when at least one submitted id survived filtering.
     */
    protected JSONObject addExcludedDetails(JSONArray inputData,DataObject dataObject) throws Exception{
    	JSONObject returnObj = new JSONObject();
    	String method = "";
    	int i;
    	for(i=inputData.length()-1;i>-1;i--){
			method = inputData.getJSONObject(i).getString("parameter");
			if("EXCLUDE_INCLUDE_GROUPS".equals(method)){
				// The table is always cleared first. An empty value array therefore leaves no
				// exclusions for this parameter.
				deleteTableRows("Chat_Exclude_Groups","QUEUEID");
				JSONArray groupArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = groupArray.length();
				if(size > 0){
					Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
					JSONArray newGroupArray = new JSONArray();
					JSONArray returnGroupArray = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = groupArray.getJSONObject(j);
						Long groupId = obj.getLong("id");
						// Ids missing from the current group definitions are dropped. Neither the
						// stored rows nor the returned list include them.
						if(groupTable.containsKey(groupId)){
							newGroupArray.put(groupId);
							returnGroupArray.put(obj);
						}
					}
					size = newGroupArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Groups","QUEUEID",newGroupArray,size);
						returnObj.put("GroupArray",returnGroupArray);
					}
				}
			}else if("EXCLUDE_INCLUDE_TECHNICIANS".equals(method)){
				deleteTableRows("Chat_Exclude_Techs","TECHNICIANID");
				JSONArray techArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = techArray.length();
				ArrayList exclude_include_tech_list = new ArrayList();
				if(size > 0 )
				{
					// Only ids present in the full technician table are stored and echoed back.
					Hashtable allTechTable = sdUtil.getAllTechnician();
					JSONArray newTechArray = new JSONArray();
					JSONArray returnTechArray = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = techArray.getJSONObject(j);
						Long techId = obj.getLong("id");
						if(allTechTable.containsKey(techId)){
							newTechArray.put(techId);
							exclude_include_tech_list.add(techId);
							returnTechArray.put(obj);
						}
					}
					size = newTechArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Techs","TECHNICIANID",newTechArray,size);
						returnObj.put("Techs",returnTechArray);
					}
				}	
				
			}else if("EXCLUDE_INCLUDE_SITES".equals(method)){
				deleteTableRows("Chat_Exclude_Sites","SITEID");
				JSONArray siteArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = siteArray.length();
				if(size > 0 )
				{
					JSONArray newSiteArray = new JSONArray();
					JSONArray returnSiteArray = new JSONArray();
					// Sites are checked against getAllSite(false). An id missing from that map is
					// dropped.
					Map allSitesMap = sdUtil.getAllSite(false);
					for(int j=0;j<size;j++){
						JSONObject obj = siteArray.getJSONObject(j);
						Long siteId = obj.getLong("id");
						if(allSitesMap.containsKey(siteId)){
							newSiteArray.put(siteId);
							returnSiteArray.put(obj);
						}
					}
					size = newSiteArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Sites","SITEID",newSiteArray,size);
						returnObj.put("sites",returnSiteArray);
					}
				}	
				
			}else if("EXCLUDE_INCLUDE_USER_GROUPS".equals(method)){
				deleteTableRows("Chat_Exclude_UserGroups","USER_GROUPID");	
				JSONArray userGroupArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = userGroupArray.length();
				if(size > 0 )
				{
					ArrayList userGroupList = UserGroupUtil.getInstance().getUserGroupList();
					JSONArray newUserGroupArray = new JSONArray();
					JSONArray returnUserGroupArry = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = userGroupArray.getJSONObject(j);
						Long userGroupId = obj.getLong("id");
						// The ids come back as Long values, so the list must hold Long values for
						// contains to match.
						if(userGroupList.contains(userGroupId)){
							newUserGroupArray.put(userGroupId);
							returnUserGroupArry.put(obj);
						}
					}
					size = newUserGroupArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_UserGroups","USER_GROUPID",newUserGroupArray,size);
						returnObj.put("userGroup",returnUserGroupArry);
					}
				}	
				
			}
		}	
    	return returnObj;
    }
    
	/**
	 * A failed delete is only printed, so a caller's following addTableRows call still runs on a
	 * table that may keep old rows.
	 */
	protected void deleteTableRows(String tableName, String columnName) throws Exception{
		try{
			// comparison 1 against null matches every row with a value in the column
			Criteria del_crit =new Criteria(Column.getColumn(tableName,columnName),null,1);
			resutil.delete(del_crit);
		}catch(Exception e){
			e.printStackTrace();
		}
	}	

	/**
	 * Only the first size entries of the array are read. A row that cannot be built is skipped
	 * silently, and the rest are still added in one call.
	 */
	protected void addTableRows(String tableName, String columnName,JSONArray array,int size) throws Exception {
		DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
		for(int i=0;i<size;i++){
			Long id = array.getLong(i);
			try{
				Row row = new Row(tableName);
				row.set(columnName, id);
				exclude_obj.addRow(row);
			}catch(Exception e){}
		}
		resutil.add(exclude_obj);	
	}	
	
	public JSONObject getChatSummaryObj() throws Exception {
		JSONObject chatSummaryObj = new JSONObject();
		JSONObject chatObj = new JSONObject();
		// Each count is returned as a string. A failed lookup yields "0".
		chatObj.put("ongoing", (getChatStatusSize(getChatStatusID("ongoing"),"ongoing"))) ;
		chatObj.put("unpicked", (getChatStatusSize(getChatStatusID("unpicked"),"unpicked"))) ;
		chatObj.put("missed", (getChatStatusSize(getChatStatusID("missed"),"missed"))) ;
		chatSummaryObj.put("summary", chatObj);
		return chatSummaryObj;
	}
	
	private String getChatStatusSize(Long statusId,String chatType) throws Exception {
		int size=0;
		try{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
			Criteria chatCrit = new Criteria(Column.getColumn("Chat","STATUS"),statusId, 0);
			// Only requester chats are counted.
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
			Column c = Column.getColumn("Chat","STATUS").count();
			c.setColumnName("STATUS");
			if("unpicked".equals(chatType)){
		    	// For unpicked chats, START is compared against a cutoff of now minus the wait
		    	// time. For example, 1,000,000 minus a 60,000 wait gives 940,000.
		    	long time = new Long(System.currentTimeMillis()) - getChatWaitTime();
		    	chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), Long.valueOf(time), 5));
			}
			sqlImpl.setCriteria(chatCrit);
			sqlImpl.addSelectColumn(c);
			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
			if(model!=null){
				// The single selected column is the count aliased as STATUS, read from row 0.
				Object obj = (Object) model.getValueAt(0,0);
				size = ((Integer) obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return Integer.toString(size);
	}
	
	public Long getChatStatusID(String chatType) throws Exception {
		// The states table is cached under CHATSTATES_LIST, keyed to ChatStates, and loaded on a
		// miss. getChatStatusName(Long) shares this key, so both must load the same content.
		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
		if(chatStatesObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates")); 
			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
			chatStatesObj = DataAccessUtil.getInstance().get(sql);
			ArrayList list = new ArrayList(1); 
		    list.add("ChatStates"); 
		    CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
		}
		if((chatStatesObj!=null) && chatStatesObj.containsTable("ChatStates")){
			// An unrecognised chatType maps to "Running", so it returns the Running id rather than
			// null.
			Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), getChatStatusType(chatType), 2, false);
			Row row = chatStatesObj.getRow("ChatStates", crit);
			if(row!=null){
				Long statusId = (Long) row.get("ID");
				return statusId;
			}
		}
		// Null is returned when the states cannot be loaded or no row matches.
		return null;
	}
	
	private String getChatStatusName(Long statusId) throws Exception {
		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
		if(chatStatesObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates")); 
			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
			chatStatesObj = DataAccessUtil.getInstance().get(sql);
			ArrayList list = new ArrayList(1); 
		    list.add("ChatStates"); 
		    CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
		}
		if((chatStatesObj!=null) && chatStatesObj.containsTable("ChatStates")){
			Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
			Row row = chatStatesObj.getRow("ChatStates", crit);
			if(row!=null){
				String status = (String) row.get("STATUS");
				return status;
			}
		}
		return null;
	}
	
	/**
	 * Any other value, including null, returns "Running". This includes "Archived" and "Trashed".
	 */
	public String getChatStatusName(String chatType){
		if("Running".equals(chatType)){
            return "ongoing";
        }else if("New".equals(chatType)){
            return "unpicked";
        }else if("Dropped".equals(chatType)){
            return "missed";
        }else if("Completed".equals(chatType)){
        	return "completed";
        }
		return "Running";
	}
	
	private String getChatStatusType(String chatType){
		if("ongoing".equals(chatType)){
            return "Running";
        }else if("unpicked".equals(chatType)){
            return "New";
        }else if("missed".equals(chatType)){
            return "Dropped";
        }else if("completed".equals(chatType)){
        	return "Completed";
        }else if("archived".equals(chatType)){
        	return "Archived";
        }else if("trashed".equals(chatType)){
        	return "Trashed";
        }
		return "Running";
	}
	
	

	public Criteria getChatTimeCriteria(String chatType, String column) throws Exception{
		Criteria chatTimeCrit=null;
		// Returns null when no date range exists for chatType. Otherwise index 0 is the lower
		// bound and index 1 the upper bound.
		ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
		if(dateList!=null){
			chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), 4);
			chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), 6));
		}
		return chatTimeCrit;
	}
	
	/**
	 * Returns the first chat user whose id differs from currentUserId. It returns null when there
	 * is none or on any error.
	 */
	private Long getChatOtherUserId (Long chatId, Long currentUserId) throws Exception {
		Long otherUserId = null;
		try{
			ArrayList chat_users = getChatUsers(chatId);
			int len = chat_users.size();
			for (int j=0; j<len; j++)
			{
				String techId = (String) chat_users.get(j);
				if(!techId.equals(currentUserId.toString())){
					otherUserId = new Long(techId);
					return otherUserId;
				}
			}	
		}catch(Exception e){e.printStackTrace();}
		return otherUserId;
	}

}
