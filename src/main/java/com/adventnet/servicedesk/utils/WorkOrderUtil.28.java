package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    /**
     * Keyed by attribute name. Each value is {child table name, value column name}. The map is
     * static and shared by all instances.
     */
    private static java.util.HashMap shareTableMap = new java.util.HashMap();
    
    public void updateShareDetails(Long woID,JSONObject inputJson,Long userID,SDResourceBundle bnd,ArrayList warningList){
        try{
            Row requestRow = getRequestRow("WorkOrder", woID);
            Boolean isShared = false;
            if(requestRow != null)
            {
                isShared = (Boolean)requestRow.get("ISSHARED");
            }
            DataObject shareDO = null;
            JSONObject shareJson = new JSONObject();
            if(isShared){
               SelectQuery shareSQL = getShareTablesSQL(true);
               shareSQL.setCriteria(new Criteria(Column.getColumn("WO_Share_List","WORKORDERID"),woID,QueryConstants.EQUAL));
               shareDO = DataAccessUtil.getInstance().get(shareSQL);
               convertShareDOToJson(shareDO,shareJson);
            }
            else{
               // A request that is not shared starts from an empty DataObject. Every input value
               // is therefore an add, and comments get a new row.
               shareDO = ResourcesUtil.getInstance().constructDataObject();
            }
            JSONObject historyJson = new JSONObject();
            Iterator jsonKeys = inputJson.keys();
            JSONObject notifyJson = new JSONObject();
            while(jsonKeys.hasNext()){
                String attrName = (String)jsonKeys.next();
                if(attrName.equals("technician_comments") || attrName.equals("user_comments")){
                    if(inputJson.get(attrName)!= null){
                        // The attribute name, upper-cased, is the column name, e.g.
                        // "user_comments" becomes USER_COMMENTS.
                        addShareComments(woID, attrName, inputJson.optString(attrName),historyJson,shareDO);
                    }
                    continue;
                }
                // optJSONArray yields null for a missing or non-array value, which becomes an
                // empty list. On a shared request that deletes every stored value of this
                // attribute.
                ArrayList entityAddList = convertJsonToList(inputJson.optJSONArray(attrName));
                if(isShared){
                    ArrayList entityDeleteList = convertJsonToList(shareJson.optJSONArray(attrName));
                    // The diff against the stored values gives what to delete and what to add. For
                    // example, stored [1,2,3] and input [2,4] give delete [1,3] and add [4]. An
                    // attribute key absent from the input is never visited, so its stored values
                    // stay untouched.
                    entityDeleteList.removeAll(convertJsonToList(inputJson.optJSONArray(attrName)));
                    entityAddList.removeAll(convertJsonToList(shareJson.optJSONArray(attrName)));
                    if(entityDeleteList.size()>0){
                        deleteShareEntity(attrName, entityDeleteList, userID,historyJson, shareDO,bnd,warningList);
                    }

                }
                if(entityAddList.size()>0){
                    addShareEntity(woID, attrName, entityAddList, userID, historyJson, shareDO,notifyJson,bnd,warningList);
                }
            }
            if(shareDO.getOperations().size()>0){
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrder");
                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
                woUpdQuery.setCriteria(woCriteria);
                // A size of -1 is taken to mean no WO_Share_List rows remain. The request is then
                // flagged unshared and its comments are dropped, so comments never outlive the
                // shares.
                if(shareDO.size("WO_Share_List")==-1){
                    woUpdQuery.setUpdateColumn("ISSHARED",false);
                    // Comments are logged as cleared only when this call removed entities.
                    // Otherwise any comment change made in the same call is left out of the
                    // history, since the comments row is deleted below anyway.
                    if(historyJson.has("Removed") && shareDO.containsTable("WO_Share_Comments")){
                        // Saving comments history
                        String techComments = (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS");
                        if (!(StringUtil.getInstance().EqualsNULL(techComments))){
                            JSONObject techJson = new JSONObject();
                            techJson.put("oldComment",techComments);
                            techJson.put("newComment",JSONObject.NULL);
                            historyJson.put("technician_comments",techJson);
                        }
                        String userComments = (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS");
                        if (!(StringUtil.getInstance().EqualsNULL(userComments))){
                            JSONObject userJson = new JSONObject();
                            userJson.put("oldComment",userComments);
                            userJson.put("newComment",JSONObject.NULL);
                            historyJson.put("user_comments",userJson);
                        }
                    }
                    else{
                        historyJson.remove("technician_comments");
                        historyJson.remove("user_comments");
                    }
                    shareDO.deleteRows("WO_Share_Comments", (Criteria) null);
                }
                else{
                    woUpdQuery.setUpdateColumn("ISSHARED",true);
                }
                if(historyJson.length() != 0){
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID",woID);
                    historyRow.set("OPERATIONTIME",System.currentTimeMillis());
                    historyRow.set("OPERATION","ShareRequest");
                    historyRow.set("OPERATIONOWNERID",userID);
                    historyRow.set("DESCRIPTION",historyJson.toString());
                    shareDO.addRow(historyRow);
                }
                // The share rows and the history row go in one update, before the ISSHARED flag.
                // If this call throws, the flag is left as it was.
                ResourcesUtil.getInstance().update(shareDO);
                ResourcesUtil.getInstance().update(woUpdQuery);
                Map<String, Object> inputData = new HashMap<String, Object>();
                // The comments are read after the save, so notifications carry the stored text.
                // When there is no comments table, an empty string is sent.
                inputData.put("user_comments", shareDO !=null && shareDO.containsTable("WO_Share_Comments")?(String)shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS"):"");
                inputData.put("technician_comments", shareDO !=null && shareDO.containsTable("WO_Share_Comments")?(String)shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS"):"");
                // Only users and technicians added in this call are notified, one call per id, and
                // only after the data is saved.
                if(notifyJson.has("technicians")){
                    org.json.JSONArray notifyList = notifyJson.optJSONArray("technicians");
                    for(int i=0;i<notifyList.length();i++){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long)notifyList.get(i), "Share_Tech", null);
                    }
                }
                if(notifyJson.has("users")){
                    org.json.JSONArray notifyList = notifyJson.optJSONArray("users");
                    for(int i=0;i<notifyList.length();i++){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long)notifyList.get(i), "Share_User", null);
                    }
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while saving share details : {0}",ex);
            ex.printStackTrace();
        }
    }
    /**
     * Removes duplicates by equals and keeps first-seen order. A null array gives an empty list. A
     * failure part-way returns the values collected so far.
     */
    private ArrayList convertJsonToList(org.json.JSONArray entityArray){
        ArrayList returnList = new ArrayList();
        try{
            if(entityArray!=null){
                for(int i=0;i< entityArray.length();i++){
                    if(!returnList.contains(entityArray.get(i))){
                        returnList.add(entityArray.get(i));
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnList;
    }
    private void addShareEntity (Long woID,String attrName,ArrayList entityAddList,Long userID,JSONObject historyJSON,DataObject shareDO,JSONObject notifyJson,SDResourceBundle bnd,ArrayList warningList){
        try{
            String[] shareTableDetails = (String[]) shareTableMap.get(attrName);
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, true);
            org.json.JSONArray addedValues = new org.json.JSONArray();
            JSONObject addedEntities = new JSONObject();
            // Reuses the existing "Added" object so several attributes merge into one history
            // entry.
            if(historyJSON.has("Added")){
                addedEntities = historyJSON.getJSONObject("Added");
            }
            ArrayList notifyList = new ArrayList();
            ArrayList warningIds = new ArrayList();
            for(int i=0;i<entityAddList.size();i++){
                // Except for user_scope, whose values are strings such as "requester", each id
                // must be associated with the acting user. Ids that are not are gathered into a
                // single warning at the end.
                if(!attrName.equals("user_scope") && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long)entityAddList.get(i), userID)){
                    warningIds.add(((Long)entityAddList.get(i)));
                    logger.log(Level.INFO, "Skipping add entity {0} for {1} as it is not associated to user",new Object[]{entityAddList.get(i),attrName});
                }                    
                else if (attrName.equals("user_scope") && entityAddList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID) ) {
                    warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,(String)entityAddList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to share request to all users", userID);
                }
                else if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_scope") && entityAddList.get(i).equals("requester")) {
                    warningList.add(bnd.getString("sdp.api.validation.invalid", new Object[]{attrName}));
                    logger.log(Level.INFO, "Not allowed to share request to requesters", userID);
                }
                else{
                    // The cap counts rows of the child table already in shareDO, including rows
                    // added earlier in this loop. With a cap of 25, 24 stored rows and input
                    // [7,8,9], id 7 is added and [8,9] are reported in one warning, then the loop
                    // stops.
                    if(!checkMaxCount(attrName,shareTableDetails[0],shareDO)){
                        warningList.add(bnd.getString("request.share.max.msg", new Object[]{attrName,entityAddList.subList(i, entityAddList.size())}));
                        logger.log(Level.INFO,"Maximum selection for the entity has been reached.Hence skipping values : {0}",entityAddList.subList(i, entityAddList.size()));
                        break;
                    }

                    Row shareRow = new Row("WO_Share_List");
                    shareRow.set("WORKORDERID", woID);
                    Row entityRow  = new Row(shareTableDetails[0]);
                    // The child row takes the SHAREID of the new parent row, so both rows are
                    // linked before either is added.
                    entityRow.set("SHAREID",shareRow.get("SHAREID"));
                    Object value = entityAddList.get(i);
                    // Site id 0 is stored as a null SITEID. convertShareDOToJson maps a null
                    // SITEID back to 0, so the diff in updateShareDetails still matches.
                    if(attrName.equals("sites") && ((Long)value).equals(0L)){
                        value = null;
                    }
                    entityRow.set(shareTableDetails[1],value);
                    shareRow.set("SHARED_BY", userID);
                    shareRow.set("SHARED_TIME", System.currentTimeMillis());
                    shareDO.addRow(shareRow);
                    shareDO.addRow(entityRow);
                    if (attrName.equals("user_scope")) {
                        addedValues.put(entityAddList.get(i));
                    } else if (attrName.equals("groups")) {
                        // Groups and departments are logged as "name,siteName" when they belong to
                        // a site.
                        String name = (String) entityMap.get(entityAddList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityAddList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        addedValues.put(name);
                    } else if (attrName.equals("departments")) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache(((Long)entityAddList.get(i)));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityAddList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        addedValues.put(name);
                    } else if (attrName.equals("users") || attrName.equals("technicians")) {
                        addedValues.put(ServiceDeskUtil.getInstance().getUserName((Long) entityAddList.get(i)));
                        notifyList.add((((Long)entityAddList.get(i))));
                    } else {
                        addedValues.put(entityMap.get(entityAddList.get(i)));
                    }
                }
            }
            if(attrName.equals("technicians") && notifyList.size()>0){
                // put wraps the list as a JSONArray, which updateShareDetails reads back with
                // optJSONArray.
                notifyJson.put("technicians", notifyList);
            }
            else if(attrName.equals("users") && notifyList.size()>0){
                notifyJson.put("users", notifyList);
            }
            if(addedValues.length()>0){
                addedEntities.put(attrName, addedValues);
                historyJSON.put("Added", addedEntities);
            }
            if(warningIds.size()>0){
                warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,warningIds.toString()}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    private void deleteShareEntity(String attrName,ArrayList entityDeleteList,Long userID,JSONObject historyJSON,DataObject shareDO,SDResourceBundle bnd,ArrayList warningList){
        try{
            String[] shareTableDetails = (String[]) shareTableMap.get(attrName);
            org.json.JSONArray removedValues = new org.json.JSONArray();
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, false);
            JSONObject removedEntities = new JSONObject();
            ArrayList warningIds = new ArrayList();
            // Reuses the existing "Removed" object so several attributes merge into one history
            // entry.
            if(historyJSON.has("Removed")){
                removedEntities = historyJSON.getJSONObject("Removed");
            }
            for(int i=0;i<entityDeleteList.size();i++){
                if( !attrName.equals("user_scope") && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long)entityDeleteList.get(i), userID)){
                    warningIds.add(((Long)entityDeleteList.get(i)));
                    logger.log(Level.INFO, "Skipping delete entity {0} for {1} as it is not associated to user",new Object[]{entityDeleteList.get(i),attrName});
                }
                else if (attrName.equals("user_scope") && entityDeleteList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName,(String)entityDeleteList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to remove share request to all users", userID);
                }
                else{
                    Object value = entityDeleteList.get(i);
                    if(attrName.equals("sites") && ((Long)value).equals(0L)){
                        value = null;
                    }
                    // The child row is found by its value to get its SHAREID. The parent
                    // WO_Share_List row is then deleted by that id.
                    Row shareRow = shareDO.getRow(shareTableDetails[0], new Criteria(Column.getColumn(shareTableDetails[0], shareTableDetails[1]),value,QueryConstants.EQUAL));
                    shareDO.deleteRows("WO_Share_List", new Criteria(Column.getColumn("WO_Share_List","SHAREID"),shareRow.get("SHAREID"),QueryConstants.EQUAL));
                    if (attrName.equals("user_scope")) {
                        removedValues.put(entityDeleteList.get(i));
                    }else if (attrName.equals("groups")) {
                        String name = (String) entityMap.get(entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityDeleteList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("departments")) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache(((Long)entityDeleteList.get(i)));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityDeleteList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("users") || attrName.equals("technicians")) {
                        String name = ServiceDeskUtil.getInstance().getUserName((Long) entityDeleteList.get(i));
                        removedValues.put(name);
                    } else {
                        removedValues.put(entityMap.get(entityDeleteList.get(i)));
                    }
                }
            }
            if(removedValues.length()>0){
                removedEntities.put(attrName, removedValues);
                historyJSON.put("Removed", removedEntities);
            }
            if(warningIds.size()>0){
                warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName,warningIds.toString()}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    private void addShareComments(Long woID,String attrName,String comment,JSONObject historyJson,DataObject shareDO){
        try{
            JSONObject commentsJSON = new JSONObject();
            if(shareDO.containsTable("WO_Share_Comments")){
                String oldComment = (String) shareDO.getFirstValue("WO_Share_Comments",attrName.toUpperCase());
                // A stored null and an empty input count as different, so the row is rewritten. No
                // history is logged unless one side is non-empty.
                if(!comment.equals(oldComment)){
                    Row commentRow = shareDO.getFirstRow("WO_Share_Comments");
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.updateRow(commentRow);
                    // History records empty comments as JSON null on either side.
                    if(!StringUtil.getInstance().EqualsNULL(oldComment) || !StringUtil.getInstance().EqualsNULL(comment)){
                        if(StringUtil.getInstance().EqualsNULL(comment)){
                            commentsJSON.put("newComment", JSONObject.NULL);
                        }
                        else{
                            commentsJSON.put("newComment",comment);
                        }
                        if(StringUtil.getInstance().EqualsNULL(oldComment)){
                            commentsJSON.put("oldComment", JSONObject.NULL);
                        }
                        else{
                            commentsJSON.put("oldComment",oldComment);
                        }
                        historyJson.put(attrName, commentsJSON);
                    }
                }
            }
            else{
                // With no comments row yet, an empty comment creates nothing.
                if(!StringUtil.getInstance().EqualsNULL(comment)){
                    Row commentRow = new Row("WO_Share_Comments");
                    commentRow.set("WORKORDERID", woID);
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.addRow(commentRow);
                    commentsJSON.put("oldComment", JSONObject.NULL);
                    commentsJSON.put("newComment", comment);
                    historyJson.put(attrName, commentsJSON);
                }
            }
        }
        catch(Exception ex){
             ex.printStackTrace();
        }
    }

    /**
     * Returns an empty object if the lookup fails.
     */
    public JSONObject getShareDetailsJSON(Long woID){
        JSONObject shareJSON = new JSONObject();
        try{
            SelectQuery shareSQL = getShareTablesSQL(true);
            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            convertShareDOToJson(shareDO,shareJSON);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while fetching share details : {0}",ex);
            ex.printStackTrace();
        }
        return shareJSON;
    }

    private void convertShareDOToJson(DataObject shareDO,JSONObject shareJSON)throws Exception{
        List tableNames = shareDO.getTableNames();

        if (!tableNames.isEmpty()) {
            for (int i = 0; i < tableNames.size(); i++) {
                String tableName = (String) tableNames.get(i);
                if (tableName.equalsIgnoreCase("WO_Share_List")) {
                    // Parent rows carry no value of their own; only the child tables and comments
                    // are turned into JSON.
                    continue;
                }
                if (tableName.equalsIgnoreCase("WO_Share_Comments")) {
                    Row commentRow = shareDO.getFirstRow(tableName);
                    // Empty comments are left out rather than sent as empty strings.
                    if (!(StringUtil.getInstance().EqualsNULL((String) commentRow.get("TECHNICIAN_COMMENTS")))) {
                        shareJSON.put("technician_comments", (String) commentRow.get("TECHNICIAN_COMMENTS"));
                    }
                    if (!(StringUtil.getInstance().EqualsNULL((String) commentRow.get("USER_COMMENTS")))) {
                        shareJSON.put("user_comments", (String) commentRow.get("USER_COMMENTS"));
                    }
                }
                else {
                    Iterator tableIter = shareDO.getRows(tableName);
                    org.json.JSONArray valuesArray = new org.json.JSONArray();
                    while (tableIter.hasNext()) {
                        Row shareRow = (Row) tableIter.next();
                        if(tableName.equalsIgnoreCase("Site_Share_List") && shareRow.get("SITEID") == null){
                            valuesArray.put(0L);
                        }
                        else{
                            // The value is read by column position 2, so every child share table
                            // must keep its value column at that position.
                            valuesArray.put(shareRow.get(2));
                        }
                    }
                    // The key must match the input attribute names, because updateShareDetails
                    // diffs the input against this JSON. A table without a mapping yields a null
                    // key, which put rejects.
                    shareJSON.put(getKeyByTableName(tableName), valuesArray);
                }
            }
        }
    }
    /**
     * Inverse of the attribute keys used in the input JSON. Returns null for any other table.
     */
    private String getKeyByTableName(String tableName){
        String attrName = null;
        if("Technician_Share_List".equalsIgnoreCase(tableName)){
            attrName = "technicians";
        }
        else if("User_Share_List".equalsIgnoreCase(tableName)){
            attrName = "users";
        }
        else if("Site_Share_List".equalsIgnoreCase(tableName)){
            attrName = "sites";
        }
        else if("Group_Share_List".equalsIgnoreCase(tableName)){
            attrName = "groups";
        }
        else if("Department_Share_List".equalsIgnoreCase(tableName)){
            attrName = "departments";
        }
        else if("All_Share_List".equalsIgnoreCase(tableName)){
            attrName = "user_scope";
        }
        return attrName;
    }
    private boolean checkMaxCount(String attrName,String tableName,DataObject shareDO){
        try {
            // Default cap, also used for user_scope, which has no config key.
            int maxCount = 25;
            String maxCountStr = null;
            if(attrName.equals("sites")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_SITE_LENGTH");
            }
            else if(attrName.equals("users")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_USER_LENGTH");
            }
            else if(attrName.equals("departments")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_DEPARTMENT_LENGTH");
            }
            else if(attrName.equals("technicians")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_TECHNICIAN_LENGTH");
            }
            else if(attrName.equals("groups")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_GROUP_LENGTH");
            }
            if(maxCountStr != null){
                maxCount = Integer.parseInt(maxCountStr);
            }
            // Adding is allowed while the count differs from the cap. Any failure, such as a
            // non-numeric config value, also allows it.
            if(shareDO.size(tableName)!=maxCount){
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Same as the three-argument form with fromListView false.
     */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable){
        return getShareRequestCriteria(userID, aliasTable, false);
    }
    
    public Criteria getShareRequestCriteria(Long userID, String aliasTable,Boolean fromListView){
         return getShareRequestCriteria(userID, aliasTable, false, false);
    }

}
