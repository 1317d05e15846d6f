package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil

{
    /**
     * To check if any information regarding resource has been modified
     */
    public void updateResourceHistory(DataObject oldDO, DataObject newDO, DataObject historyDO){
        try {
            Long operationOwnerID = HdServiceDeskUtil.getInstance().getUserId();
            // Falls back to the system user when no user is set for the current operation.
            if(operationOwnerID == null){
                operationOwnerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", oldDO.getRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID",operationOwnerID);
            historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
            historyRow.set("OPERATION","UPDATE RESOURCES");
            historyDO.addRow(historyRow);

            //comparing difference between questions in both the DOs
            Iterator newWO_Resources = newDO.getRows("WO_Resources");
            HashMap res_qn_map = new HashMap();
            while(newWO_Resources.hasNext()){
                Row wo_resource_row = (Row)newWO_Resources.next();
                Object mappingID = wo_resource_row.get("UID");
                Iterator resourcesQAIter = newDO.getRows("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                Set<Long> questionIds = new HashSet<Long>();
                while(resourcesQAIter.hasNext()){
                    Row newResourcesQARow = (Row)resourcesQAIter.next();
                    Long questionID  = (Long)newResourcesQARow.get("QUESTIONID");
                    questionIds.add(questionID);
                }
                Set oldQuestionsList = new HashSet();
                Iterator oldResourcesQAIter = oldDO.getRows("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                while(oldResourcesQAIter.hasNext()){
                    Row oldResourcesQARow = (Row)oldResourcesQAIter.next();
                    Long questionID  = (Long)oldResourcesQARow.get("QUESTIONID");
                    oldQuestionsList.add(questionID);
                }
                // Drop questions present in both DOs from the old set, then merge the rest into
                // the new set so removed questions also get a diff row. With new {1,2} and old
                // {2,3}, old becomes {3} and the map holds {1,2,3}.
                oldQuestionsList.removeAll(questionIds);
                questionIds.addAll(oldQuestionsList);
                res_qn_map.put(mappingID,questionIds);
            }
            //adding difference for each questions
            Iterator mappingIter = res_qn_map.keySet().iterator();
            //iterates for each resources
            while(mappingIter.hasNext()){
                Object mappingID = mappingIter.next();
                HashSet questionIds = (HashSet)res_qn_map.get(mappingID);
                Iterator questionsIter = questionIds.iterator();
                while(questionsIter.hasNext()){
                    Long questionID = (Long)questionsIter.next();
                    Criteria answerCriteria = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),mappingID, 0);
                    answerCriteria = answerCriteria.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),questionID, 0));
                    JSONObject questionJSON = com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().getQuestionDetails(questionID);
                    Vector oldAnswers = getAnswersVectorFromDO(oldDO,questionJSON,answerCriteria);
                    Vector newAnswers = getAnswersVectorFromDO(newDO,questionJSON,answerCriteria);
                    // A question produces a diff row when the answer counts differ or a new answer
                    // is missing from the old ones. Order is ignored, so old [a,b] and new [b,a]
                    // add no row.
                    if(oldAnswers.size() != newAnswers.size() || !oldAnswers.containsAll(newAnswers)){
                        Row historyDiffRow  = new Row("WorkOrderHistoryDiff");
                        // Every diff row points to the single history row created above for this
                        // update.
                        historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
                        historyDiffRow.set("COLUMNNAME",(String)questionJSON.get("question"));
                        historyDiffRow.set("PREV_VALUE",StringUtil.getInstance().makeString(oldAnswers));
                        historyDiffRow.set("CURRENT_VALUE",StringUtil.getInstance().makeString(newAnswers));
                        historyDO.addRow(historyDiffRow);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns answer texts or option names for the rows matching answerCriteria. The result is
     * empty when none match.
     */
    public Vector getAnswersVectorFromDO(DataObject woDO, JSONObject questionJSON, Criteria answerCriteria) throws Exception {
        JSONArray allowedOptions = (JSONArray) questionJSON.get("options");
        String referenced=(String)questionJSON.get("referenceBy");
        String answer = "";
        Vector answersVector = new Vector();
        Iterator resourcesQAIter = woDO.getRows("ResourcesQAMapping", answerCriteria);
        while(resourcesQAIter.hasNext()){
            Row resourcesQARow = (Row)resourcesQAIter.next();
            answer  = (String)resourcesQARow.get("ANSWER");
            // referenceBy "0" keeps the raw ANSWER text. Any other value treats ANSWER as an
            // option id and records that option's name. An id with no matching option adds
            // nothing, so a Vector can be shorter than the row count. questionJSON must carry
            // "referenceBy" and "options", or org.json throws.
            if(referenced.equals("0")) {
                answersVector.add((String)answer);
            } else {
                for (int j = 0; j < allowedOptions.length(); j++) {
                JSONObject option = allowedOptions.getJSONObject(j);
                if (answer.equals(option.getString("id"))) {
                    answersVector.add(option.get("name"));
                    break;
                }
            }
            }
        }
        return answersVector;
    }
    
    public void updateZRAdditionalFields(String tableName,String colName,String aliasName,boolean isCommon,String dataType,String operation) throws Exception {
        ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName,colName,aliasName,isCommon,dataType,operation);
    }
    
    public JSONArray getWOResolutionAttachments(Long woID,Boolean isArchive) throws Exception{
        String url = "/requests/"+woID + "/resolution_attachments";
        if(isArchive){
            // Archived work orders are read from the archive requests path.
            url = "/archive_requests/"+woID + "/resolution_attachments";
        }
        InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(url)
               .setSkipAuthorization(true).buildAndInvoke();
        JSONArray attachdetails = new JSONArray();
        // A non-success result returns an empty array, never null.
        if(apiCallResult.getResultType() == MessageType.SUCCESS) {
            attachdetails = new JSONArray((Object) apiCallResult.getOutputData());
        }
        return attachdetails;
    } 
    
    public void updateResolnAttachDeleteHistory(Long woID,String filename) throws Exception{
        DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = createHistoryRow(woID,ServiceDeskUtil.getInstance().getUserId(),"ATT_DELETE");
        attDO.addRow(historyRow);
        Row historyDiffRow = createHistoryDiffRow(historyRow.get("HISTORYID"),"WORESOLUTIONATTACHMENT","",filename);
        attDO.addRow(historyDiffRow);
        attDO = ResourcesUtil.getInstance().add(attDO);
    }
    
    public Properties getWOResolnAttachProperties(String woID,Boolean isArchive)throws Exception{
        Properties attachProp = new Properties();
        JSONArray attachData = null;
        if(isArchive) {
            attachData = getWOResolutionAttachments(Long.valueOf(woID), true);
        } else {
            attachData = getWOResolutionAttachments(Long.valueOf(woID), false);
        }
        if (attachData == null || attachData.length() == 0) {
            attachProp.put("ISATTACHED", Boolean.FALSE);
        } else {
            attachProp.put("attachmentDetails",attachData);
            attachProp.put("ISATTACHED",  Boolean.TRUE);
        }
        return attachProp;
    }
    
    /**
     * Puts view permissions for the linked change and the caused-by change into woHash. For a
     * false flag the matching change id stays null and no key is written for it. A true flag
     * assumes the lookup returns a DO with a ChangeDetails row.
     */
    public void getChangeModulePerm(Hashtable woHash,Long woID,Boolean hasChange,Boolean hasCausedByChange,Boolean isArchive) throws Exception {
        DataObject hasChangeDO = null;
        DataObject hasCausedByChangeDO = null;
        Long hasChangeID = null;
        Long hasCausedByChangeID=null;
        ArrayList changeIDs = new ArrayList();
        if(hasChange){
            if(isArchive){
                hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arcchange");
            }else{
                hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "change");
            }
            Row changeRow = hasChangeDO.getRow("ChangeDetails");
            hasChangeID = (Long)changeRow.get("CHANGEID");
            changeIDs.add(hasChangeID);
        }
        if(hasCausedByChange){
            if(isArchive){
                hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arccausedbychange");
            }else{
                hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "causedbychange");
            }
            Row changeRow = hasCausedByChangeDO.getRow("ChangeDetails");
            hasCausedByChangeID = (Long)changeRow.get("CHANGEID");
            changeIDs.add(hasCausedByChangeID);
        }
        // changeIDs may be empty when both flags are false.
        HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeIDs,ServiceDeskUtil.getInstance().getUserId());
        if(permissionCheck != null && !permissionCheck.isEmpty()){
            if(permissionCheck.containsKey(hasChangeID)){
                woHash.put("HASCHANGE_VIEWPERM", permissionCheck.get(hasChangeID));
            }
        }
        // Checked separately so the caused-by permission is set even when the linked change has no
        // entry.
        if(permissionCheck != null && !permissionCheck.isEmpty()){
            if(permissionCheck.containsKey(hasCausedByChangeID)){
                woHash.put("HASCAUSEDBYCHANGE_VIEWPERM", permissionCheck.get(hasCausedByChangeID));
            }
        }
    }

    /**
     * Maps the current user to a request list view name. Non-requesters always get All_Requests.
     * Requesters with no manager role, or the own-request role, get All_Requester. The department
     * and site roles also put DEPT_ID or SITE_ID into userMap. Any other role keeps All_Requests.
     */
    public String getIncidentViewForChange(HashMap userMap) throws Exception{
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long user_id = sdUtil.getUserId();
        Integer mRole = null;
        String isRequester = sdUtil.getUserType();
        String listViewCrit = "All_Requests";
        if("requester".equalsIgnoreCase(isRequester)){
            Criteria userIsManager = new Criteria(Column.getColumn("UserManager","USERID"), user_id, 0);
            DataObject chkManager = DataAccessUtil.getInstance().get("UserManager",userIsManager);
            if(chkManager.containsTable("UserManager")) {
                mRole = (Integer) chkManager.getValue("UserManager","MANAGERROLE",(Criteria)null);
            }
            if(mRole == null){
                listViewCrit = "All_Requester";
            }
            else if(UserAdminUtil.MANAGERROLE_OWN_REQUEST.equals(mRole)){
                listViewCrit = "All_Requester";
            }
            else if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){
                listViewCrit = "All_Department";
                userMap.put("DEPT_ID",DBUtilities.getInstance().getDepartmentOfRequester(user_id));
            }
            else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
                listViewCrit = "All_Site";
                DBUtilities dbUtil = DBUtilities.getInstance();
                Long deptID = dbUtil.getDepartmentOfRequester(user_id);
                Long siteID = dbUtil.getSiteOfDepartment(deptID);
                userMap.put("SITE_ID", siteID);
            }
        }
        return listViewCrit;
    }
    
    /**
     * @param includeCommentsTable false for getting sql WITHOUT WO_SHARE_COMMENT table
     */
    private SelectQuery getShareTablesSQL(Boolean includeCommentsTable)throws Exception {
        return getShareTablesSQL(includeCommentsTable, false);
    }

    /**Creates common Share table SQL for check & getting details
     * @param includeCommentsTable false for getting sql WITHOUT WO_SHARE_COMMENT table
     * @param fromListView - to optimize queries based on requester / technician
     */
    protected SelectQuery getShareTablesSQL(Boolean includeCommentsTable, Boolean fromListView) throws Exception {
        SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List", "WO_Share_List"));

        String userType = HdServiceDeskUtil.getInstance().getUserType();
        String[] shareID = {"SHAREID"};

        // Compares with equals, so only the exact spellings "Requester" and "Technician" match
        // here. In a list view with any other or null user type, neither the user/site/department
        // tables nor the group/technician tables are joined.
        if(!fromListView || (fromListView && (userType != null && userType.equals("Requester")))) {
            Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, "WO_Share_List", "User_Share_List",1);
            shareSQL.addJoin(userShareJoin);
            Join siteShareJoin = new Join("WO_Share_List", "Site_Share_List", shareID, shareID, "WO_Share_List", "Site_Share_List",1);
            shareSQL.addJoin(siteShareJoin);
            Join deptShareJoin = new Join("WO_Share_List", "Department_Share_List", shareID, shareID, "WO_Share_List", "Department_Share_List",1);
            shareSQL.addJoin(deptShareJoin);
            shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "*"));
         }

        Join allShareJoin = new Join("WO_Share_List", "All_Share_List", shareID, shareID, "WO_Share_List", "All_Share_List",1);
         // when requests are not shared to requesters, the All_Share_List join is restricted on the FOR_ALL column
         if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER) {
            // The plain SHAREID join is rebuilt as a criteria join so the FOR_ALL condition sits
            // in the join condition itself, not in the query criteria.
            Criteria allShareJoinCrit = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), Column.getColumn("All_Share_List", "SHAREID"), 0);
            allShareJoinCrit = allShareJoinCrit.and(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 3));
            allShareJoin = new Join(Table.getTable("WO_Share_List", "WO_Share_List"),Table.getTable("All_Share_List", "All_Share_List"), allShareJoinCrit, 1);
            
        }
        shareSQL.addJoin(allShareJoin);
        if(!fromListView || (fromListView && (userType != null && userType.equals("Technician")))) {
            Join groupShareJoin = new Join("WO_Share_List", "Group_Share_List", shareID, shareID, "WO_Share_List", "Group_Share_List",1);
            shareSQL.addJoin(groupShareJoin);
            Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, "WO_Share_List", "Technician_Share_List",1);
            shareSQL.addJoin(techShareJoin);
            shareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
        }
        // The comments join and its select column at the select column step are guarded by the
        // same flag and must stay paired.
        if(includeCommentsTable){
            Join shareCommentsJoin = new Join("WO_Share_List", "WO_Share_Comments", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "WO_Share_List", "WO_Share_Comments",1);
            shareSQL.addJoin(shareCommentsJoin);
        }
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
        shareSQL.addSelectColumn(Column.getColumn("All_Share_List", "*"));
        if(includeCommentsTable){
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
        }
        return shareSQL;
    }

    /**
     * Technicians match on their own TECHID, their queue groups, or a FOR_ALL of "technician".
     * Everyone else matches on USERID, department, site, or a FOR_ALL of "requester".
     */
    private Criteria getShareCriteriaForUser (Long userID, Long woID) throws Exception {
        Criteria shareCriteria = null;
        if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))){
            shareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), (Object) userID, 0);
            shareCriteria = shareCriteria.or(HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "Group_Share_List", "QUEUEID"));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", 0));
        } else {
            shareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), (Object) userID, 0);

            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            // A user without a DepartmentDefinition row leaves deptID and siteID null. The
            // department clause is then skipped, but the site subquery is still built, with a null
            // SITEID.
            if(userDO.containsTable("DepartmentDefinition"))
            {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            } 

            if(deptID != null){
                shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, 0));
            }
            SelectQueryImpl  wo_ShareSQL  = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            Join allShareJoin = new Join("WO_Share_List", "Site_Share_List", new String[] {"SHAREID"},new String[] {"SHAREID"}, 2);
            wo_ShareSQL.addJoin(allShareJoin);
            wo_ShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List","SITEID"), siteID, 0);
            // Without a woID, the site subquery covers site shares of all work orders.
            if(woID != null){
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("WO_Share_List","WORKORDERID"), woID, 0));
            }
            wo_ShareSQL.setCriteria(siteCriteria);
            // Matches share lists whose SHAREID is among the site shares for the user's site.
            Column column = new DerivedColumn("SHAREID",wo_ShareSQL);
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, 8));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 0));

        }
        return shareCriteria;
    }

    /**
     * Returns true only when at least one share row matches both the work order and the user. Any
     * exception yields false.
     */
    public boolean checkSharedList(Long woID, Long userID){
    	try{
            SelectQuery shareSQL = getShareTablesSQL(false);
            Criteria woCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0);
            // The user criteria reference User, Site, Department, Group and Technician share
            // tables. getShareTablesSQL(false) runs with fromListView false, which joins every one
            // of them.
            woCriteria = woCriteria.and(getShareCriteriaForUser(userID, woID));
            shareSQL.setCriteria(woCriteria);
    		DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
    		if(!shareDO.containsTable("WO_Share_List")){
    			return false;
    		}
    		else{
    			return true;
    		}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    }

    /**
     * Returns true when a task of the work order matches the role-based owner/group filter.
     * Failures yield false.
     */
    private boolean canTaskTechnicianViewRequest(Long woID, Long userID)
    {
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));

            Join join = new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2);

            Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);

            Criteria owner_Crit = null;
            Criteria group_Crit = null;
            if(ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")){
                owner_Crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), (Object) userID, 0);
            }
            if(ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")){
                group_Crit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "TaskDetails", "GROUPID");
            }

            // Holding both roles lets a task match either by owner or by group queue.
            if((owner_Crit != null) && (group_Crit != null))
            {
                owner_Crit = owner_Crit.or(group_Crit);
            }

            else if(group_Crit != null)
            {
                owner_Crit = group_Crit;
            }

            // With neither role, no owner/group filter is added, so any task linked to the work
            // order returns true.
            if(owner_Crit != null)
            {
                wo_Crit = wo_Crit.and(owner_Crit);
            }
            sql.addJoin(join);
            sql.setCriteria(wo_Crit);

            DataObject taskDO = DataAccessUtil.getInstance().get(sql);
            if(taskDO == null || !taskDO.containsTable("TaskDetails")){
                return false;
            }
            else{
                return true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
}
