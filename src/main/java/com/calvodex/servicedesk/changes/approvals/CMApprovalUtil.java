/*
 * Reads and updates the approval levels and approvers attached to a change. Database lookups are
 * built as queries and run through DataAccessUtil, often narrowing approval levels with a derived
 * level-id subquery from MultiLevelApprovalUtil. Resetting, listing and deleting levels go through
 * the v3 API helpers in SDPAPIUtil, and the reset and delete calls run as the system user.
 * notifyCABAction gathers the people to tell from a role filter, the current approval level's
 * approvers and the change's own user fields, then fills notification templates from the change
 * and approval data and mails each user. The class keeps no state beyond its single lazily created
 * instance and a logger.
 */
package com.calvodex.servicedesk.changes.approvals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMApprovalUtil {
    /**
     * Created on the first call to getInstance; the private constructor leaves no other way to
     * build the class.
     */
    private static CMApprovalUtil cmApprovalUtil = null;

    private CMApprovalUtil() {
    }

    public static CMApprovalUtil getInstance() {
        if (cmApprovalUtil == null) {
            cmApprovalUtil = new CMApprovalUtil();
        }
        return cmApprovalUtil;
    }

    private static Logger logger = Logger.getLogger(CMApprovalUtil.class.getName());

    /**
     * Returns lists that line up index by index, one entry per non-deleted approval detail of the
     * change: approver id as a string under "list", email under "maillist" and first name under
     * "username". It also holds "userpresent", which is true once any row is read. Any exception
     * is printed and turned into a null return instead of being thrown, so callers must check for
     * null.
     */
    public HashMap getMailList(Long changeId) throws Exception {

        logger.log(Level.FINE, "getMailList() changeid::{0}", changeId);

        try {

            HashMap map=new HashMap();
            ArrayList<String> mailList=new ArrayList<String>();
            ArrayList<String> userName=new ArrayList<String>();
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
            sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
            sql.addJoin(new Join("Change_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},2));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "ISDELETED"));
            sql.addJoin(new Join("ApprovalDetails","AaaUser",new String[]{"APPROVERID"},new String[]{"USER_ID"},1));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            // Matching on EntityID alone takes approvers from every approval level of the change,
            // not only the current one.
            Criteria crit=new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0);
            crit=crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
            sql.setCriteria(crit);
            sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject currentList=DataAccessUtil.getInstance().get(sql);
            Iterator users=currentList.getRows("ApprovalDetails");
            ArrayList list=new ArrayList();
            boolean userPresent=false;
            while(users.hasNext()){
                userPresent=true;
                Row row=(Row)users.next();
                list.add(row.get("APPROVERID").toString());
                // When the address lookup returns null, the empty string stays in place. A
                // non-null but empty address becomes "-". So the entry is "" for an approver with
                // no address object and "-" for one whose stored address is blank.
                Object emailId= ServiceDeskUtil.getInstance().getUserEMailID((Long) row.get("APPROVERID"));
                String userEmailID =  new String();
                if(emailId != null ) {
                    userEmailID = emailId.toString();
                    if( userEmailID == null || userEmailID.equals("") ) {
                        userEmailID = "-";
                    }
                }
                mailList.add(userEmailID);
                // The approver's name comes from the AaaUser rows already fetched in the same
                // DataObject, matched by USER_ID, so no extra query runs per approver.
                Criteria critUser=new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("APPROVERID"),0);
                Row userRow=currentList.getRow("AaaUser", critUser);
                userName.add((String)userRow.get("FIRST_NAME"));
            }   
            map.put("list",list);
            map.put("maillist",mailList);
            map.put("userpresent",userPresent);
            map.put("username",userName);
            return map;

        }
        catch (Exception e) {
            e.printStackTrace();
            return null; 
        }
    }

    /**
     * Works in two steps. MultiLevelApprovalUtil turns the entity, module, stage and optional
     * criteria into a derived column of level ids. getApprovalLevelDO then fetches all columns of
     * the levels whose ids fall in it.
     */
    public DataObject getApprovalLevelDOForEntity( Long moduleId, String module, Long stageId, Criteria crit ) throws Exception {
        DerivedColumn levelIds = MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn( moduleId, module, stageId, crit );
        return getApprovalLevelDO( levelIds );
    }

    /**
     * Takes the level ids as an untyped Object and passes them unchanged to
     * getApprovalLevelSelectQuery, with "*" to select every column.
     */
    private DataObject getApprovalLevelDO( Object levelIds ) throws Exception {
        SelectQuery sq = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery( levelIds, "*" );
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    public void resetApprovalLevels( Long changeId, Long stageId ) throws Exception {
        String baseUrl = "/changes/"+changeId+"/";
        HashMap<String, Object> map = new HashMap<>();
        map.put("stageid", stageId);
        ReadOnlyMap<Long, String> stageDef = CMQueryUtil.getInstance().getAllStageDefinition();
        Set<Long> ids = stageDef.keySet();
        Iterator<Long> iter = ids.iterator();
        ArrayList<Long> stageIds = new ArrayList<>();
        // Keeps each defined stage whose id is numerically at or above stageId. With stages 1 to 5
        // and stageId 3, the list is [3, 4, 5].
        while(iter.hasNext()){
            Long id = iter.next();
            if(id>=stageId){
                stageIds.add(id);
            }
        }
        // org.json accepts the single-quoted text, so the example above gives
        // {"approval_level":{"stage":[3,4,5]}}. That body is sent as an UPDATE of
        // change_approval_level with the reset_levels action, run as the system user.
        JSONObject inputData = new JSONObject("{'approval_level':{'stage':"+new JSONArray(stageIds)+"}}");
        String url = baseUrl+"approval_levels";
        NavigationInfo navInfo= SDPAPIUtil.getNavigationInfo(url);
        SDPAPIUtil.invokeAPICall("change_approval_level", null, EntityOperation.UPDATE, inputData, navInfo, "reset_levels", null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(), false, null, false);
    }

    /**
     * Lists the stage's levels through getApprovalsForAStage and issues one API delete per
     * returned level id, as the system user. The listing returns at most 100 rows, so if a stage
     * has more levels, the rest remain after one call.
     */
    public void deleteApprovalLevelsOfAStage( Long changeId, Long stageId ) throws Exception {
        JSONObject approvalLevelResult = getApprovalsForAStage( changeId, stageId );
        JSONArray apprLevels = approvalLevelResult.optJSONArray( "approval_levels" );
        for( Object approvalLevel : apprLevels ) {
            Long approvalId = ((JSONObject)approvalLevel).getLong( "id" );
            String url = Entity.getByName( "change" ).getPath()+"/"+changeId+"/"+"approval_levels"+"/"+approvalId;
            SDPAPIUtil.invokeDeleteAPI("change_approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
        }
    }

    /**
     * Asks the list API for change_approval_level entries of the change whose stage field equals
     * stageId. The results are sorted by id ascending, limited to the first 100, and include the
     * total count. Returns the GET result JSON, whose "approval_levels" array is what
     * deleteApprovalLevelsOfAStage reads.
     */
    public JSONObject getApprovalsForAStage( Long changeId, Long stageId ) throws Exception {
        String url = "/changes/"+changeId+"/"+"approval_levels";
        JSONObject listInfo = new JSONObject();
        listInfo.put( "get_total_count", true );
        listInfo.put( "row_count", 100 );
        listInfo.put( "sort_field", "id" );
        listInfo.put( "sort_order", "asc" );
        JSONObject criteria = new JSONObject();
        criteria.put( "field", "stage" );
        criteria.put( "value", stageId );
        criteria.put( "condition", "=" );
        listInfo.put( "search_criteria", criteria );
        APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("change_approval_level", listInfo, url, null, true, false);
        JSONObject apiResultJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
        return apiResultJson;
    }

    /**
     * Builds a query without running it. The query joins each change-to-level mapping to its level
     * and to that level's approver details, keeping only levels and details not marked deleted. It
     * has no change filter, so it spans all changes unless a caller adds one.
     */
    public SelectQueryImpl getApproversSql() {
        SelectQueryImpl sql=new SelectQueryImpl(new Table("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 2));
        Criteria crit=new Criteria(Column.getColumn("ApprovalLevel","is_deleted"),false,0);
        crit=crit.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),false,0));
        sql.setCriteria(crit);
        return sql;
    }

    /**
     * Collects the users to notify in a HashSet, so someone who is both an approver and, for
     * example, the technician gets one message. Any failure is logged at SEVERE and not rethrown.
     */
    public void notifyCABAction(Long changeId,DataObject apprDO) {
        logger.log(Level.FINE, "notifyCABAction() changeid::{0}", changeId);
        try {
            HashSet<Long> users =new HashSet<Long>();
            ArrayList<String> roles=new ArrayList<String>();
            roles.add("ChangeApprover");
            // Starts from the users holding the ChangeApprover role for this change, as filtered
            // by CMQueryUtil, then adds the approvers returned by getCurrentLevelApproversDO.
            HashSet<Long> approverIds=CMQueryUtil.getInstance().getFilteredRoleIDs(changeId,roles);
            users.addAll(approverIds);
            DataObject cabDO=getCurrentLevelApproversDO(changeId);
            Iterator approverItr=cabDO.getRows("ApprovalDetails");
            while(approverItr.hasNext()){
                Row useridRow=(Row)approverItr.next();
                users.add((Long)useridRow.get("APPROVERID"));
            }
            DataObject chgDO=ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
            Row details=chgDO.getRow("ChangeDetails");          
            // Technician, change manager and initiator are added only when the change has them
            // set.
            if(details.get("TECHNICIANID")!=null){
                users.add((Long)details.get("TECHNICIANID"));
            }
            if(details.get("CHANGEMANAGERID")!=null){
                users.add((Long)details.get("CHANGEMANAGERID"));
            }
            if(details.get("INITIATORID")!=null){
                users.add((Long)details.get("INITIATORID"));
            }
            logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::{0}", users);
            if(!users.isEmpty()) {
                String notInd = "CH_NOT_TECH";
                NotificationUtil.getInstance().getReplaceListForChange();
                String notType = "ApproveAction_Change";
                if (NotificationUtil.getInstance().isNotificationEnabled(notType)) {
                    String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notType);
                    String content = NotificationStringParser.getInstance().getContentConfiguration(notType);
                    // Placeholders are replaced in two passes: first from the change data object,
                    // then from the approval data object passed in. This lets one template use
                    // both sets of variables.
                    subject = NotificationUtil.getInstance().getReplacedString(subject, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), false);
                    content = ChangeManagementUtil.getInstance().getReplacedString(content, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null, true);
                    subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval(), true);
                    content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval(), true);
                    Iterator<Long> it = users.iterator();
                    while (it.hasNext()) {
                        String type = "E-Mail";
                        Long usrId = it.next();
                        String to = null;
                        // notType is fixed to a value without "_SMS", so this branch is never
                        // taken and every message goes out as E-Mail.
                        if (notType.indexOf("_SMS") > 0) {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        } else {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        // Users with no address are skipped without logging.
                        if (to != null && !to.equals("")) {
                            // replaceLink personalises subject and content for this recipient and
                            // returns them in a Hashtable under "subject" and "content".
                            Hashtable notifDetails = ChangeManagementUtil.getInstance().replaceLink(subject, content, usrId, changeId);
                            // The mail-server check runs per recipient. The return ends the whole
                            // method at the first user with an address, so no one is notified when
                            // outgoing mail is not configured.
                            if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                                ProblemAndChangeUtil.getInstance().sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change", type);
                            } else {
                                logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while notifying Roles on CAB Action ",e);
        }
    }

    /**
     * Finds the approvers of a single level in the change's Approval stage. The level-id query is
     * narrowed by a status_id comparison against MultiLevelApprovalUtil.approved, cut to one row,
     * and then used as a subquery matched against LevelID. Only APPROVALID and APPROVERID are
     * selected, which is all notifyCABAction reads.
     */
    private DataObject getCurrentLevelApproversDO(Long changeId) throws Exception {
        SelectQuery levelSql=MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(changeId,"change",ChangeAdminUtil.getInstance().getStageId("Approval"),null),"id");
        levelSql.setCriteria(levelSql.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.approved, 1)));
        // Range(0,1) limits the subquery to one id, so the LevelID comparison sees a single value.
        levelSql.setRange(new Range(0,1));
        DerivedColumn currentLevelDC=new DerivedColumn("id",levelSql);
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        Criteria crit=new Criteria(Column.getColumn("Change_ApprovalLevel","LevelID"), currentLevelDC , 0);
        sql.setCriteria(crit);
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Works for any module registered in MultiLevelApprovalUtil.allInstances. The module's
     * approval handler names the table mapping entities to levels, which is joined to
     * ApprovalLevel and then ApprovalDetails. Only ApprovalDetails columns are selected, limited
     * to this entity's non-deleted levels and details. A module name missing from allInstances
     * ends in a NullPointerException.
     */
    public DataObject getApprovalsDOForEntity(Long moduleId, String module) throws Exception {
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)((HashMap) MultiLevelApprovalUtil.allInstances.get(module)).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable();
        SelectQueryImpl sql=new SelectQueryImpl(new Table(mappingTable));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        Join levelJoin = new Join( mappingTable, "ApprovalLevel",
                new Criteria( Column.getColumn(mappingTable, "LevelID"), Column.getColumn("ApprovalLevel", "id"), 0), 2);
        Join detailsJoin = new Join( "ApprovalLevel", "ApprovalDetails",
                new Criteria( Column.getColumn("ApprovalLevel", "id"), Column.getColumn("ApprovalDetails", "approval_level_id"), 0), 2);
        sql.addJoin(levelJoin);
        sql.addJoin(detailsJoin);

        Criteria crit=new Criteria(Column.getColumn(mappingTable,"EntityID"), moduleId, 0);
        crit=crit.and(new Criteria(Column.getColumn("ApprovalLevel","is_deleted"),false,0));
        crit=crit.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),false,0));
        sql.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sql);
    }
}
