/*
 * Adapts a generic multi-level approval framework to changes: it names the tables and columns that
 * tie approval levels to a change, decides who may view or act on approvals, builds the approval
 * link placed in emails, and records history rows for approval operations. Most authorization
 * entry points differ only in how deep in the navigation path they read the change id (parent or
 * grandparent), then all funnel into isApprovalAuthorized, which checks stage-based permissions.
 * State is static and shared: the singleton, the helpers it caches on construction, and a stage
 * column name. The all-approvals criteria and join both use the aliases
 * approval_level_change_ChangeDetails and approval_level_Change_ApprovalLevel, so they are meant
 * to be applied together.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change-specific handler plugged into MLAModuleHandler; the framework calls its hooks for
 * authorization, notifications, history and list queries on change approvals.
 */
public class ChangeApprovalHandler extends MLAModuleHandler {
    /**
     * Single shared instance, built lazily by getInstance.
     */
    private static ChangeApprovalHandler changeApprovalHandler = null;
    /**
     * Access helper used for change association, permissions, trash checks and attachments; set
     * only by the constructor.
     */
    private static AccessTheChange cmAcc = null;
    private static ChangeODAPIUtil changeODAPIUtil = null;
    /**
     * Static, so a value set through setStageColumn is seen by every caller of getStageColumn.
     */
    private static String stageColumn;

    /**
     * The two static helpers are only filled here, so methods that use cmAcc or changeODAPIUtil
     * depend on getInstance having built the object first.
     */
    protected ChangeApprovalHandler() throws Exception {
        this.cmAcc = AccessTheChange.getInstance();
        this.changeODAPIUtil = ChangeODAPIUtil.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChangeApprovalHandler getInstance() throws Exception {
        if (changeApprovalHandler == null) {
            changeApprovalHandler = new ChangeApprovalHandler();
        }
        return changeApprovalHandler;
    }

    @Override
    public String getModuleMappingTable() {
        // Approval levels are linked to a change through this table: ApprovalLevel.id joins
        // LevelID and EntityID joins ChangeDetails.CHANGEID in the queries below.
        return "Change_ApprovalLevel";
    }

    public String getStageColumn() {
        return ChangeApprovalHandler.stageColumn;
    }

    public void setStageColumn(String stageColumn) {
        ChangeApprovalHandler.stageColumn = stageColumn;
    }

    /**
     * Reads the change id from the grandparent level of the navigation path, one level further up
     * than the level endpoints, and defers to isApprovalAuthorized.
     */
    public boolean approvalAuthorization(AuthInfo authInfo,JSONArray condition,EntityBeanObject entityBeanObject,APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return isApprovalAuthorized(apiRequest, entityBeanObject,parentEntityId);
    }

    @Override
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
        // Only the system user, and only when the ChangeApprovals/DeleteWorkflowApprovalLevels
        // setting is "true", may remove levels that are in progress or completed; every other case
        // follows the superclass rule.
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && changeODAPIUtil.getChangeConfigParamValue("ChangeApprovals", "DeleteWorkflowApprovalLevels").equals("true")){
            return true;
        }
        return super.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest);
    }

    /**
     * Clarification requests on change approvals are always refused.
     */
    public boolean approvalClarificationAuthorization(AuthInfo authInfo,JSONArray condition,EntityBeanObject entityBeanObject,APIRequest apiRequest) throws Exception {
        return false;
    }

    /**
     * The change id comes from the request's transient value approval_module_id rather than the
     * path; any user associated with the change may see the history.
     */
    public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
        Long parentEntityId = (Long)apiRequest.getTransientValue("approval_module_id");
        return this.cmAcc.isUserAssociatedToChange(parentEntityId, apiRequest.userId);
    }

    /**
     * Level endpoints sit one level below the change, so the change id is the direct parent id.
     */
    public boolean approvalLevelAuthorization(AuthInfo authInfo,JSONArray condition,EntityBeanObject entityBeanObject,APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return isApprovalAuthorized(apiRequest,entityBeanObject,parentEntityId);
    }

    /**
     * No bean object is passed, so the checks in isApprovalAuthorized that read entityBeanObject
     * are not meant for this path.
     */
    public boolean authorizeSendForRecommendation(APIRequest apiRequest)throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return isApprovalAuthorized(apiRequest, null,parentEntityId);
    }

    /**
     * Same check as the level endpoints, without a bean object.
     */
    public boolean authorizeApprovalLevelActions(APIRequest apiRequest)throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return isApprovalAuthorized(apiRequest, null,parentEntityId);
    }


    /**
     * isApprovalAuthorized handles "approval_summary" early by change association alone, before
     * any stage id is read.
     */
    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return isApprovalAuthorized(apiRequest, null,parentEntityId);
    }

    public Long getSiteIdForEntity(Long entityId) {
        // Delegates to the change utility to get the site of the change.
        return changeODAPIUtil.getSIteIdForChange(entityId);
    }

    /**
     * Returns two strings: index 0 is the content with every approval-link variable turned into a
     * link, index 1 is that content passed through MailAPI.removeApprovalLink for the Change
     * module.
     */
    public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJSON, Long approvalId) throws Exception{
        // The base is scheme plus "://" plus the web URL; the change details path and query
        // parameters are appended to it next.
        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
        String[] contents = new String[2];
        Long portalId = MDHThreadLocal.getHelpdesk();
        // Only the level name is URL-encoded, so a space in it becomes "+"; whitespace elsewhere
        // in the link is handled below.
        String approvalLevelName = URLEncoder.encode(levelJSON.getString("name"));

        // The link carries change id, stage id, level id, encoded level name, portal id and
        // approval id, so the target page can open the exact approval for action.
        link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change")
                .append("&mode=takeAction").append("&stageId=" + levelJSON.getJSONObject("stage").getLong("id"))
                .append("&approval_level_id=" + levelJSON.getLong("id")).append("&approval_level_name=" + approvalLevelName)
                .append("&PORTALID="+portalId).append("&approval_id=" + approvalId);
        String val = link.toString();
        // KEY and USERID are appended after the builder, so they bypass the builder but still get
        // the whitespace replacement on the next line.
        val = val + "&KEY=" + key + "&USERID=" + userId ;
        // Any remaining whitespace, for example a space inside key, becomes %20 so the URL stays
        // one token.
        val = val.replaceAll("\\s", "%20");
        // Templates that already contain anchors get their opening tag rewritten; otherwise each
        // bare variable is wrapped in a new anchor whose visible text is the URL.
        if(content.contains("href")){
        /*  replace the href links*/
            String url = "<a href='"+val.toString()+"' target='_blank' rel='noopener noreferrer' >";
            // Matches from "<a" up to a $ApprovalLink or $approvallink variable and on to the next
            // ">", without crossing a "</a>", and swaps the whole opening tag for one pointing at
            // the built URL.
            content = content.replaceAll("<a((?!</a>).)*?\\$[Aa]pproval[Ll]ink.*?>",url);

        /*To replace the link with <a> tag or referenced string */
            content = content.replaceAll("\\$[Aa]pproval[Ll]ink",val.toString());

        }else{
            String url = "<a href='"+val.toString()+"' target='_blank' rel='noopener noreferrer' >"+val.toString()+"</a>";
            content=content.replaceAll("\\$[Aa]pproval[Ll]ink",url);
        }
        contents[0] = content;
        contents[1] = MailAPI.getInstance().removeApprovalLink(content, "Change");
        return contents;

    }

    /**
     * Sends the change approval-action notification only when the ApproveAction_Change type is
     * enabled; any exception is printed and swallowed, so a notification failure never reaches the
     * caller.
     */
    public void notifyApprovalAction(Long entityId,JSONObject approvalLevel, Long approvalId){
        try{
            String notType = "ApproveAction_Change";
            boolean notif = NotificationUtil.getInstance().isNotificationEnabled(notType);
            if(!notif) {
                return;
            }

            // Loads the approval together with its approver user, status definition, level, change
            // mapping and change, so the notifier receives all of it in one data object.
            SelectQuery detSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            detSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            detSql.addSelectColumn(Column.getColumn("AaaUser", "*"));
            detSql.addJoin(new Join("ApprovalDetails", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, 1));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
            detSql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
            detSql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
            detSql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
            detSql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
            detSql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[]{"EntityID"}, new String[]{"CHANGEID"}, 2));
            // Restricts the result to the single approval identified by approvalId.
            detSql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
            DataObject apprDo = DataAccessUtil.getInstance().get(detSql);

            // The assembled rows are handed to notifyCABAction along with the change id.
            CMApprovalUtil.getInstance().notifyCABAction(entityId,apprDo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the title and description for an approval notification; when a workflow stored its
     * own SUBJECT and DESCRIPTION under the transient key workflowApproval, those are used as the
     * template, otherwise the default Approval_Change template is composed.
     */
    public JSONObject getNotificationJSON(Long entityId,Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject notificationContent = new JSONObject();
        HashMap notificationMap = null;
        if(apiRequest.getTransientValue("workflowApproval") != null){
            Map wfApprovalNotifContent = (Map) apiRequest.getTransientValue("workflowApproval");
            notificationMap = ProblemAndChangeUtil.getInstance().composeNotificationMail("Change","Approval_Change",entityId, userId, (String) wfApprovalNotifContent.get("SUBJECT"), (String) wfApprovalNotifContent.get("DESCRIPTION"));
        }else{
            notificationMap = ProblemAndChangeUtil.getInstance().composeNotificationMail("Change","Approval_Change",entityId, userId);
        }
        String subject = (String)notificationMap.get("SUBJECT");
        String description = (String)notificationMap.get("DESCRIPTION");
        notificationContent.put("title", subject);
        notificationContent.put("description", description);
        // Approval variables in the title and description are replaced in place on
        // notificationContent before it is returned.
        MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(apiRequest,notificationContent, entityId);
        return notificationContent;
    }

    /**
     * Appends history rows to the caller's dataObject instead of writing them, so they are saved
     * only when the caller persists that object; the change id comes from the grandparent and the
     * level id from the parent of the path.
     */
    public void addHistoryForApprovalOperation(Object entityID, String operationName, String operationDescription, DataObject dataObject, DataObject oldDataObject, NavigationInfo info, EntityBeanObject oldEntityBeanObject, EntityBeanObject entityBeanObject) throws Exception {
        // Nothing is recorded when the request carries a copy-change id.
        if (!(ChangeODAPIUtil.getInstance().getCopyChangeID(APIContext.getAPIRequest()) == null)) {
            return;
        }
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID",info.getGrandParentInfo().getParentId());
        historyRow.set("OPERATION","approval_add");
        historyRow.set("OPERATIONOWNERID",APIContext.getAPIRequest().userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        // Looks up the level's name and, through the change mapping, its stage id for the history
        // details.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
        sql.addJoin(new Join("ApprovalLevel","Change_ApprovalLevel",new String[] {"id"},new String[] {"LevelID"},2));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","StageID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel","id"), info.getParentId(),0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // The query filters on one level id, so the first row gives that level's name.
        String name = dObj.getFirstRow("ApprovalLevel").get("name").toString();
        // Three diff rows record approver, level name and stage id; each copies the history row's
        // HISTORYID so they stay attached to that history entry.
        Row historyDiffRow1 = new Row("ChangeHistoryDiff");
        historyDiffRow1.set("COLUMNNAME","approver");
        historyDiffRow1.set("CURRENT_VALUE",dataObject.getFirstValue("ApprovalDetails","APPROVERID"));
        historyDiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
        Row historyDiffRow2 = new Row("ChangeHistoryDiff");
        historyDiffRow2.set("COLUMNNAME","level_name");
        historyDiffRow2.set("CURRENT_VALUE",name);
        historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
        Row historyDiffRow3 = new Row("ChangeHistoryDiff");
        historyDiffRow3.set("COLUMNNAME","STAGEID");
        historyDiffRow3.set("CURRENT_VALUE",dObj.getFirstValue("Change_ApprovalLevel","StageID"));
        historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
        dataObject.addRow(historyRow);
        dataObject.addRow(historyDiffRow1);
        dataObject.addRow(historyDiffRow2);
        dataObject.addRow(historyDiffRow3);
    }

    /**
     * Unlike the add variant, builds its own data object and writes it immediately; it records
     * approver, level name, level id and stage of the deleted approval, with the change id taken
     * from the grandparent of the path.
     */
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID",apiRequest.navigationInfo.getGrandParentInfo().getParentId());
        // The owner comes from ServiceDeskUtil's current user rather than apiRequest.userId as in
        // the add variant.
        historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION","approval_delete");
        // The lookup reads the approval's own row by apiRequest.entityId, so it has to run while
        // that approval row still exists.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails","ApprovalLevel",new String[] {"approval_level_id"},new String[] {"id"},2));
        sql.addJoin(new Join("ApprovalLevel","Change_ApprovalLevel",new String[] {"id"},new String[] {"LevelID"},2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","StageID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails","APPROVALID"),apiRequest.entityId,0));
        DataObject levelDObj = DataAccessUtil.getInstance().get(sql);
        Row levelRow = levelDObj.getFirstRow("ApprovalLevel");
        Row approvalRow = levelDObj.getFirstRow("ApprovalDetails");
        // Four diff rows, all pointing at the new history row through its HISTORYID.
        Row historyDiffRow1 = new Row("ChangeHistoryDiff");
        historyDiffRow1.set("COLUMNNAME","approver");
        historyDiffRow1.set("CURRENT_VALUE",(Long)approvalRow.get("APPROVERID"));
        historyDiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
        Row historyDiffRow2 = new Row("ChangeHistoryDiff");
        historyDiffRow2.set("COLUMNNAME","level_name");
        historyDiffRow2.set("CURRENT_VALUE",levelRow.get("name").toString());
        historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
        Row historyDiffRow3 = new Row("ChangeHistoryDiff");
        historyDiffRow3.set("COLUMNNAME","level_id");
        historyDiffRow3.set("CURRENT_VALUE",levelRow.get("id"));
        historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
        Row historyDiffRow4 = new Row("ChangeHistoryDiff");
        historyDiffRow4.set("COLUMNNAME","STAGEID");
        historyDiffRow4.set("CURRENT_VALUE",levelDObj.getFirstRow("Change_ApprovalLevel").get("StageID"));
        historyDiffRow4.set("HISTORYID", historyRow.get("HISTORYID"));
        dObj.addRow(historyRow);
        dObj.addRow(historyDiffRow1);
        dObj.addRow(historyDiffRow2);
        dObj.addRow(historyDiffRow3);
        dObj.addRow(historyDiffRow4);
        DataAccessUtil.getInstance().update(dObj);
    }

    /**
     * A workflow-driven request supplies the stage id through the transient value stageid;
     * otherwise the change's WFSTAGEID is read from the thread-local change details and parsed
     * from its string form.
     */
    public Long getCurrentStageId(Long entityId) throws Exception{
        if(APIContext.getAPIRequest() != null){
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest.getTransientValue("fromWorkflow") != null){
                return (Long)apiRequest.getTransientValue("stageid");
            }
        }
        return Long.parseLong(ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(entityId).getRow("ChangeDetails").get("WFSTAGEID").toString());
    }

    /**
     * When an approval is being added and the field is approver, the base criteria is replaced,
     * not combined, by one that accepts only the chosen user id and only if that portal user's
     * STATUS is ACTIVE.
     */
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity entity,Long id,Field field,Object ref,Object currentValueInDB,ArrayList<Join> modifiedJoins,APIRequest apiRequest) throws Exception {
        if (("approver".equals(field.getName())) && (apiRequest.operation.equals(EntityOperation.ADD)) && (apiRequest.entity.getName().equals("approval") || apiRequest.entity.getName().equals("change_approval"))) {//No I18N
            Criteria isValidUserCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0, false);//No I18N
            JSONObject approverJson = (JSONObject) ref;
            baseCrit = isValidUserCriteria.and(new Criteria(Column.getColumn("AaaUser","USER_ID"),approverJson.get("id"),0));//No I18N
        }
        return baseCrit;
    }
    /**
     * Reset uses the parent id; in isApprovalAuthorized reset_levels skips the stage lookup and
     * passes when the change is not trashed.
     */
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return isApprovalAuthorized(apiRequest, null,parentEntityId);
    }

    /**
     * Deleting on actions already taken is always allowed for changes.
     */
    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        return true;
    }

    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelApproverId, Long receiverId, Long parentEntityId, String parentEntityName, Long statusId, JSONObject currentLevelDetails, String ruleValue) throws Exception {
        // Only numeric rule values go to the superclass rule; any other value never auto-approves.
        if (StringUtil.isNumeric(ruleValue)) {
            return super.autoApproveLevelCriteria(apiRequest, operation, levelApproverId, receiverId, parentEntityId, parentEntityName, statusId, currentLevelDetails, ruleValue);
        }
        return false;
    }

    public boolean allowCopyAttachmentsFromModule() {
        // Comparing from the literal side means a missing setting yields false; attachments are
        // copied only when CABAttachments/AutoAttach is "true" in any letter case.
        if("true".equalsIgnoreCase(changeODAPIUtil.getChangeConfigParamValue("CABAttachments","AutoAttach"))){
            return true;
        }
        return false;
    }

    public TreeMap getAllAttachments(Long id) throws Exception{
        // Delegates to the access helper for the change's attachments.
        return this.cmAcc.getAllAttachments(id);
    }

    public String getBaseTableName(){
        return "ChangeDetails";
    }

    public String getBaseColumnName(){
        return "CHANGEID";
    }

    /**
     * Criteria added to the all-approvals listing: both parts check the aliased change's CHANGEID
     * and DELETEDTIME, and for my_pending_approvals, when showAllPendingApproval is off, a third
     * part checks WFSTATUSID against the Completed and Canceled status ids of the Close stage.
     */
    public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception {
        Criteria moduleNotNullcrit= new Criteria(Column.getColumn("approval_level_change_ChangeDetails","CHANGEID"),null,1);
        Criteria crit2= new Criteria(Column.getColumn("approval_level_change_ChangeDetails","DELETEDTIME"),null,0);
        if("my_pending_approvals".equals(filterName) && ApprovalUtil.getInstance().showAllPendingApproval()==false){//excluding closed change in myPA
            Long compSgId=ChangeAdminUtil.getInstance().getStageId("Close");  //No I18N
            Long compStId=ChangeAdminUtil.getInstance().getStatusId(compSgId,"Completed"); //No I18N
            Long cnclStId=ChangeAdminUtil.getInstance().getStatusId(compSgId,"Canceled"); //No I18N
            crit2=crit2.and( new Criteria(Column.getColumn("approval_level_change_ChangeDetails", "WFSTATUSID"), new Long[] {compStId,cnclStId}, 9) );
        }
        moduleNotNullcrit=moduleNotNullcrit.and(crit2);
        return moduleNotNullcrit;
    }

    /**
     * Replaces the framework's join for ChangeDetails with an aliased join whose condition links
     * the mapping's EntityID to CHANGEID and compares the mapping's StageID with the change's
     * WFSTAGEID.
     */
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception {
        Criteria crit1=new Criteria(Column.getColumn("approval_level_Change_ApprovalLevel","EntityID"),Column.getColumn("approval_level_change_ChangeDetails","CHANGEID") , 0);
        if("my_pending_approvals".equals(filterName)) {
            crit1 = crit1.and(new Criteria(Column.getColumn("approval_level_Change_ApprovalLevel", "StageID"), Column.getColumn("approval_level_change_ChangeDetails", "WFSTAGEID"), 0));  // getting appr w.r.t current stage only.
        }else{
            // Other filters use a different comparator on the same stage columns than
            // my_pending_approvals does.
            crit1 = crit1.and(new Criteria(Column.getColumn("approval_level_Change_ApprovalLevel", "StageID"), Column.getColumn("approval_level_change_ChangeDetails", "WFSTAGEID"),6));
        }
        Criteria crit=crit1;
        Join j = new Join("Change_ApprovalLevel","approval_level_Change_ApprovalLevel", "ChangeDetails","approval_level_change_ChangeDetails",crit, 1);//No I18N

        // Stored under the ChangeDetails key so it overrides any join already registered there.
        modifiedJoins.put("ChangeDetails",j);
        return modifiedJoins;
    }

    /**
     * Decides access for all approval endpoints in a fixed order: system user, approver
     * allowed-values lookup, approval summary, Close stage writes, approve/reject and reset, then
     * stage permissions mapped by operation and entity. Any combination not matched below ends as
     * false.
     */
    public boolean isApprovalAuthorized(APIRequest apiRequest, EntityBeanObject entityBeanObject, Long entityId) throws Exception{
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
            return true;
        }
        boolean isAuthorized = false;
        String convenienceOperation = apiRequest.convenienceOperationName;
        Long userId = apiRequest.userId;
        Long stageId = 0l;
        // When listing users for approver selection, the change id comes from the path's change
        // segment, and access is granted if the user may edit the change in any stage.
        if(apiRequest.entity.getName().equals("user") && convenienceOperation.equals("allowed_values")){
            NavigationInfo navInfo = apiRequest.navigationInfo;
            Long changeId = navInfo.getEntityIdInPath("change");
            JSONObject permResult = cmAcc.getUIPermissionsForAllStages(changeId, userId);
            JSONArray allStages = ChangeAdminODAPIUtil.getInstance().getAllStages();
            for(int i=0;i<allStages.length();i++) {
                JSONObject stage = allStages.getJSONObject(i);
                // Permissions are keyed by stage id as a string; a stage with no entry is skipped.
                JSONObject stg_perm = permResult.getJSONObject(stage.getString("id"));
                if (stg_perm != null) {
                    if (Boolean.TRUE.equals(stg_perm.get("edit"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        if("approval_summary".equals(convenienceOperation)){
            return this.cmAcc.isUserAssociatedToChange(entityId, apiRequest.userId);
        }
        // reset_levels needs no stage, so stageId stays 0 for it; every other request must carry a
        // transient stageid set earlier in the request.
        if(!"reset_levels".equals(convenienceOperation)) {
            stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());
        }

        // For a Close stage, any non-GET request is decided only by whether the change is already
        // closed: closed means denied.
        if(stageId.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && apiRequest.operation != EntityOperation.GET){
            return !this.changeODAPIUtil.isChangeClosed(entityId);
        }

        String entity = apiRequest.getEntityOrRelationshipName();
        // Because && binds before ||, reset_levels matches for any entity, while approve or reject
        // matches only on approval or change_approval; both are allowed unless the change is
        // trashed.
        if(("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) && ("approval".equals(entity) || "change_approval".equals(entity)) || "reset_levels".equals(convenienceOperation)){
            return !cmAcc.isTrashedChange(entityId);
        }
        // The optional key request parameter is passed to the permission lookup as a string, or
        // null when there are no params or no key.
        Object key = (apiRequest.inputData.getParams() == null) ? null : apiRequest.inputData.getParams().get("key");
        HashMap<String,Hashtable> permissions = new HashMap<>();
        try{
            // A runtime failure while fetching permissions denies access instead of propagating.
            permissions = this.cmAcc.getUIPermissionsForChange(null,key==null?null:key.toString(), entityId.toString(),stageId, userId);
        }
        catch(RuntimeException rte){
            return false;
        }
        // The MAIN entry supplies the view, edit and approve flags that the rest of the checks
        // use.
        boolean viewPermission = (boolean)permissions.get("MAIN").get("view");
        boolean editPermission = (boolean)permissions.get("MAIN").get("edit");
        boolean approvePermission = (boolean)permissions.get("MAIN").get("approve");
        // With ChangeApprovals/AllowUserAsApprover true, edit permission also counts as approve
        // permission.
        String allowedUserAsApprover=changeODAPIUtil.getChangeConfigParamValue("ChangeApprovals", "AllowUserAsApprover");
        if(Boolean.parseBoolean(allowedUserAsApprover) == true)
        {
            approvePermission = approvePermission || editPermission;
        }

        EntityOperation operation = apiRequest.operation;
        // Reads, including the summary, need only view permission.
        if(EntityOperation.GET.equals(operation) || "approval_summary".equals(convenienceOperation)){
            isAuthorized = viewPermission;
        }
        else if(EntityOperation.ADD.equals(operation) || "send_notification".equals(convenienceOperation)){
            isAuthorized = editPermission || approvePermission;
            // A non-system user may not add change approval levels when a workflow is configured
            // for the change, even with edit or approve permission.
            if(apiRequest.entity.getName().equals("change_approval_level") && !userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
                if(changeODAPIUtil.hasWorkFlowConfigured(apiRequest)){
                    isAuthorized = false;
                }
            }
        }
        else if(EntityOperation.UPDATE.equals(operation) && convenienceOperation == null && ("approval_level".equals(entity) || "change_approval_level".equals(entity))){
            isAuthorized = approvePermission;
        }
        else if(EntityOperation.DELETE.equals(operation) && ("approval_level".equals(entity) || "change_approval_level".equals(entity))){
            if(!editPermission && !approvePermission){
                return false;
            }
            // Level deletion reads the deleted flag and status from entityBeanObject; an already
            // deleted level is refused, a to-be-sent level needs edit or approve, any other status
            // needs approve.
            if(entityBeanObject.getBoolean("deleted")){
                return false;
            }
            Long status = entityBeanObject.getJSONObject("status").getLong("id");
            if(MultiLevelApprovalUtil.to_be_sent.equals(status)){
                isAuthorized = editPermission || approvePermission;
            }else{
                isAuthorized = approvePermission;
            }
        }
        else if(("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) && ("approval_level".equals(entity) || "change_approval_level".equals(entity))){
            isAuthorized = approvePermission;
        }
        else if(EntityOperation.DELETE.equals(operation) && ("approval".equals(entity) || "change_approval".equals(entity))){
            if(!editPermission && !approvePermission){
                return false;
            }
            // Approval deletion loads the approval itself by apiRequest.entityId under the parent
            // level, then applies the same deleted and to-be-sent rules as level deletion.
            JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(entityId, "change", apiRequest.navigationInfo.getParentId(),apiRequest, apiRequest.entityId);
            if(approval.getBoolean("deleted")){
                return false;
            }
            Long status = approval.getJSONObject("status").getLong("id");
            if(MultiLevelApprovalUtil.to_be_sent.equals(status)){
                isAuthorized = editPermission || approvePermission;
            }else{
                isAuthorized = approvePermission;
            }
        }
        else if(EntityOperation.UPDATE.equals(operation) && convenienceOperation == null && ("approval".equals(entity) || "change_approval".equals(entity))){
            // An approval update that carries status or comments is allowed outright; any other
            // field update needs edit permission.
            JSONObject approval = apiRequest.inputData.getCurrentBeanObject();
            if(approval.has("status") || approval.has("comments")){
                return true;
            }
            isAuthorized = editPermission;
        }
        return isAuthorized;
    }

    @Override
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo,EntityBeanObject requestBeanObject,APIRequest apiRequest) throws Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if("allowed_values".equals(convenienceOperationName)) {
            Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
            return isApprovalAuthorized(apiRequest, requestBeanObject, parentEntityId);
        }
        return super.authorizeOtherConvenienceOperations(authInfo, requestBeanObject, apiRequest);
    }
}
