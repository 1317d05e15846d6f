package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Insertion order is kept for display. Keys are view names and values are resource keys.
     * Service and incident views are left out under an SCP license.
     */
    public LinkedHashMap getViewList()
    {
        LinkedHashMap viewList = new LinkedHashMap();
                    viewList.put("All_Pending_User","sdp.requests.viewrequest.allmypendingrequests");
                    viewList.put("All_Completed_User","sdp.requests.viewrequest.allmycompletedrequests");
                    viewList.put("All_Pending","sdp.requests.viewrequest.allpendingrequests");
                    viewList.put("Unassigned_System","sdp.requests.viewrequest.unassignedrequests");
                    viewList.put("All_Completed","sdp.requests.viewrequest.allcompletedrequests");

                    if(!ServiceDeskUtil.isSCPLicense()){
                        viewList.put("Service_Requests","sdp.requests.viewrequest.servicerequests");
                        viewList.put("Incident_Requests","sdp.requests.viewrequest.incidentrequests");
                    }
                    viewList.put("All_Requests","sdp.requests.viewrequest.allrequests");
        return viewList;
    }

    /**
     * Page size choices, in ascending order.
     */
    public ArrayList getListOption()
    {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        return list;
    }

    public void updateRequestLink(Long parentId, ArrayList newList, Long userId, int action, String linkComment, JSONObject linkCommentsJson) throws Exception
    {
        HashMap reqToLinkedReq = new HashMap();
        Boolean hasMultipleLinkComments = false;
        if(linkCommentsJson != null && linkCommentsJson.length() > 0){
            hasMultipleLinkComments = true;
        }
        Long[] array = getAsLongArray(newList);
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),array,8);
        DataObject linkDataObject = DataAccessUtil.getInstance().get("WorkOrderStates",c);
        if(!linkDataObject.isEmpty())
        {
            Iterator linkRows = linkDataObject.getRows("WorkOrderStates");
            while(linkRows.hasNext())
            {
                Row row = (Row)linkRows.next();
                if(row != null)
                {

                    // Action 1 links to parentId; any other value removes the link and its
                    // comment.
                    if(action == 1) // Add Link
                    {
                        Long woID = (Long) row.get("WORKORDERID");
                        Long oldLinkedId = (Long) row.get("LINKEDWORKORDERID");
                        // Record the previous parent before it is overwritten, so it can get a
                        // delink history entry and have its flag rechecked.
                        if(oldLinkedId != null)
                        {
                            reqToLinkedReq.put(woID, oldLinkedId);
                        }
                        // Per-request comments are keyed by work order id as a string. optString
                        // gives an empty string for a missing key, so that request gets an empty
                        // comment rather than the shared one.
                        if(hasMultipleLinkComments){
                            linkComment = linkCommentsJson.optString(row.get("WORKORDERID").toString());
                        }
                        row.set("LINKEDWORKORDERID", parentId);
                        row.set("LINKCOMMENTS",linkComment);
                        row.set("HASLINKEDREQUEST",Boolean.FALSE);
                    }
                    else
                    {
                        row.set("LINKEDWORKORDERID", null);
                        row.set("LINKCOMMENTS",null);
                    }
                    linkDataObject.updateRow(row);
                }
            }
        }
        logger.log(Level.FINE,"LINK SUCCESS");
        ResourcesUtil.getInstance().update(linkDataObject);
        // Adding history for previous link request.
        // And also updating the prev linked request to have hasLinkedRequest flag as false
        if(!reqToLinkedReq.isEmpty())
        {
            for(int i=0;i<array.length;i++)
            {
                Long woID = array[i];
                Long oldLinkedId = (Long)reqToLinkedReq.get(woID);
                if(oldLinkedId != null)
                {
                    ArrayList oldLinkRequest = new ArrayList();
                    oldLinkRequest.add(oldLinkedId);
                    //If no request is linked to it any more, set hasLinkedRequest as false
                    int count = getLinkedRequestCount(oldLinkedId);
                    if(count == 0)
                    {
                        updateParentLink(oldLinkedId, Boolean.FALSE);
                    }
                    addHistoryForRequestLink(woID, oldLinkRequest, userId, 2,null);
                }
            }
        }
        // The links are already saved at this point; a history failure is only logged so the link
        // change itself still stands.
        try{
            addHistoryForRequestLink(parentId,newList, userId, action, linkComment);

        }catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while adding history for link request action.",e);
        }
    }

    /**
     * Writes one history and diff row per linked child, plus a summary row on the parent. Action 2
     * records a delink and drops the comment from the description.
     */
    public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action, String comment) throws Exception
    {
        // The message locale follows the session user, while history rows use the userId argument
        // as owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);

        int size = newList.size();
        Long time = new Long(System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        if(comment != null && comment.trim().length() > 0)
        {
            desc = " linked to request id : "+parentId+" COMMENTS : "+comment;
        }
        else
        {
            desc = " linked to request id : "+parentId;
        }
        String list = "";
        if(action == 2)
        {
            desc = " delinked from request id : "+parentId;
            parentOperation = "DELINKREQUESTFROM";
            childOperation = "DELINKREQUESTTO";
        }
        for(int i=0; i<size; i++)
        {
            Long woId = (Long)newList.get(i);
            // The parent is never recorded as its own child.
            if(parentId.equals(woId)){
                continue;
            }

            if(i!=0)
            {
                list = list+", "+woId;
            }
            else
            {
                list = list+woId;
            }
            Row row = new Row("WorkOrderHistory");
            row.set("WORKORDERID",woId);
            row.set("OPERATIONOWNERID",userId);
            row.set("OPERATIONTIME",time);
            row.set("OPERATION",childOperation);
            row.set("DESCRIPTION","Request Id : "+woId+desc);

            // For a link only CURRENT_VALUE is set. For a delink PREV_VALUE holds the parent and
            // CURRENT_VALUE is null.
            Row row1 = new Row("WorkOrderHistoryDiff");
            row1.set("HISTORYID",row.get("HISTORYID"));
            row1.set("COLUMNNAME","LINKEDWORKORDERID");

            if(action == 2)
            {
                if(parentId != null)
                {
                    row1.set("PREV_VALUE", parentId.toString());
                }
                row1.set("CURRENT_VALUE",null);
            }
            else
            {
                if(parentId != null)
                {
                    row1.set("CURRENT_VALUE", parentId.toString());
                }
            }
            dobj.addRow(row);
            dobj.addRow(row1);
        }
        // The parent row and the notification exist only when at least one child other than the
        // parent was listed.
        if(list != null && !"".equals(list))
        {
            Row parentRow = new Row("WorkOrderHistory");
            parentRow.set("WORKORDERID",parentId);
            parentRow.set("OPERATIONOWNERID",userId);
            parentRow.set("OPERATIONTIME",time);
            parentRow.set("OPERATION",parentOperation);
            parentRow.set("DESCRIPTION","Requests : "+list + desc);
            dobj.addRow(parentRow);
            logger.log(Level.FINE,"History object : {0}",dobj);

            logger.log(Level.FINE,"Going to add history object for parent record : {0}",parentId);

            String operationDetail = "";
			if("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)){
                operationDetail = bnd.getString("sdp.notification.request.delink", new Object[] {list, parentId});
			}
			else {
                operationDetail = bnd.getString("sdp.notification.request.link", new Object[] {list, parentId});
			}
            ArrayList woIds = new ArrayList();
            woIds.add(parentId);
            // The notification is sent before the history DataObject is saved, so a later failure
            // in add does not withdraw it.
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,null,woIds,null,"EditQueueReqTechNotify",null,operationDetail);
            Row parentDiffRow = new Row("WorkOrderHistoryDiff");
            parentDiffRow.set("HISTORYID",parentRow.get("HISTORYID"));
            parentDiffRow.set("COLUMNNAME","LINKEDWORKORDERID");
            if(action == 2)
            {
                parentDiffRow.set("PREV_VALUE", list);
                parentDiffRow.set("CURRENT_VALUE", null);
            }
            else
            {
                parentDiffRow.set("PREV_VALUE", null);
                parentDiffRow.set("CURRENT_VALUE",list);
            }
            dobj.addRow(parentDiffRow);
            logger.log(Level.FINE,"History object : {0}",dobj);

        }
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * The count query yields a single row, read as an Integer at (0,0).
     */
    public int getLinkedRequestCount(Long woId) throws Exception
    {
        int count=0;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woId,0);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if(model!=null)
        {
            Object obj = model.getValueAt(0,0);
            count = ((Integer)obj).intValue();
        }
        return count;
    }

    public CVTableModelImpl getLinkedRequestsList(Long woId) throws Exception
    {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woId,0);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        sqlImpl.setRange(new Range(1,0));
        // Sorted on WORKORDERID with the ascending flag set to false.
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates","WORKORDERID"),false));
        logger.log(Level.FINE,"Select query to fetch : {0}",sqlImpl);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"DataObject fetched : {0}",model);
        return model;

    }

    public ArrayList getLinkedRequests(Long woId) throws Exception
    {
        ArrayList al = new ArrayList();
            CVTableModelImpl model = getLinkedRequestsList(woId);
            if(model != null)
            {
                int count = model.getRowCount();
                for(int i=0; i<count; i++)
                {
                    Long id = (Long)model.getValueAt(i,0);
                    al.add(id);
                }
            }
        return al;
    }

    /**
     * May return null when no WorkOrderStates row matches woId.
     */
    public Boolean hasLinkedRequest(Long woId) throws Exception{
        Criteria crit=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woId,0);
        Boolean linkedRequest=(Boolean)DBUtilities.getInstance().getResultObject("WorkOrderStates",crit,"HASLINKEDREQUEST");
        return linkedRequest;

    }

    /**
     * Every query built from this keeps the WorkOrder.ISPARENT condition. Callers must AND their
     * own criteria onto it rather than replace it.
     */
    public SelectQuery getBaseSelectQueryForRequest() throws Exception
    {
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }

    /**
     * The child step runs first: it clears links that point at the deleted requests, so a deleted
     * request linked under another deleted one is no longer returned as a parent by the parent
     * step.
     */
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        updateChildLinkInfoOnDelete(woIdList,userId);
        updateParentLinkInfoOnDelete(woIdList,userId);
    }

    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woIdList,8);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID",null);
        ResourcesUtil.getInstance().update(uq);

    }

    /**
     * A parent loses its HASLINKEDREQUEST flag only when no child outside woIdList still links to
     * it. Example: children 7 and 8 link to 5; deleting 7 leaves a count of 1 and the flag stays,
     * while deleting both gives no row for 5, so it is reset.
     */
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        Long[] parentIdArr = getParentRequests(woIdList);
        if((parentIdArr != null) && (parentIdArr.length > 0))
        {
            HashMap hm = getChildRequestCount(parentIdArr,woIdList);
            ArrayList al = new ArrayList();
            for(int i=0;i<parentIdArr.length;i++)
            {
                Integer count = (Integer)hm.get(parentIdArr[i]);
                // getChildRequestCount stores only positive counts, so a missing key means no
                // remaining children.
                if(count == null || count.intValue() == 0)
                {
                    al.add(parentIdArr[i]);
                }

            }
            if(al.size() > 0)
            {
                updateParentLink(al,Boolean.FALSE);
            }

        }

    }

    /**
     * Returns parent id to child count, grouped on LINKEDWORKORDERID. Children listed in woIdList
     * are left out of the count; a null or empty woIdList adds no such condition.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception
    {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),parentIdArr,8);
        if(woIdList != null && woIdList.length > 0)
        {

            Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdList,9);
            c1 = c1.and(c2);
        }
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates","WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);

        //Adding GroupByClause
        List list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);

        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"CV Table for getting the child request count for parent : {0}",model);
        if(model!=null)
        {
            int count = model.getRowCount();
            if(count>0){
                for(int i=0;i<count;i++) {
                    // Column 0 is the grouped parent id and column 1 the count, in the order the
                    // select columns were added.
                    Long tempId=(Long)model.getValueAt(i,0);
                    Integer total=(Integer)model.getValueAt(i,1);
                    if(total!=null && total.intValue()>0)
                    {
                        hm.put(tempId,total);
                    }
                }
            }

        }
        return hm;
    }

    /**
     * Returns null rather than an empty array when no request in woIdList has a parent. The
     * distinct column lists each parent once.
     */
    public Long[] getParentRequests(Long[] woIdList) throws Exception
    {
        Long[] parentIdArr = null;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdList,8);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),null,1);
        c1 = c1.and(c2);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID").distinct();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"CV Table for getting the parent request list : {0}",model);
        if(model!=null)
        {
            int count = model.getRowCount();
            if(count > 0)
            {
                parentIdArr = new Long[count];
                for(int i=0;i<count;i++)
                {
                    parentIdArr[i] = (Long)model.getValueAt(i,0);
                }
            }

        }
        return parentIdArr;
    } 

    /**
     * Close comments are mandatory exactly when close confirmation is enabled; both share one
     * setting.
     */
    public Boolean isCloseCommentsMandatory() throws Exception {
        return isCloseConfirmationEnabled();
    }

    public void updateWOResponseTime(Long woID) throws Exception{
        logger.log(Level.FINE," Inside WorkOrderUtil >> updateWOResponseTime ");
        // Both WorkOrder and WorkOrderStates are loaded because updateWOResponseTimeInDO reads
        // STATUSID from WorkOrderStates.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol21 = {"WORKORDERID"};
        String[] joinCol22 = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22,2);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("WorkOrder","*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
        sql.setCriteria( new Criteria (Column.getColumn("WorkOrder","WORKORDERID"),woID,0));
        DataObject woDO=DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE,"woDO--->{0}",woDO);
        updateWOResponseTimeInDO(woDO);
        woDO=ResourcesUtil.getInstance().update(woDO);
    }

    public void updateWOResponseTimeInDO(DataObject woDO) throws Exception{
        if (woDO.containsTable("WorkOrder")) {
            Row woRow=woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long resTime=(Long)woRow.get("RESPONDEDTIME");
            // Only the first response is recorded; a positive RESPONDEDTIME is never overwritten.
            // A null value fails on unboxing.
            if(resTime<=0){
                 Long createdTime = (Long) woRow.get("CREATEDTIME");
                 Long slaId=(Long)woRow.get("SLAID");
                 Long siteId=(Long)woRow.get("SITEID");
                 Long respondedTime=new Long(System.currentTimeMillis());
                 Long responseTimeSpent = getTimeSpentOnReq(createdTime,respondedTime,(Long)woRow.get("WORKORDERID"),siteId,slaId);

                 woRow.set("RESPONDEDTIME", respondedTime);
                 woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);
                 woDO.updateRow(woRow);
                 // Under MSP or SCP the overdue flag is not evaluated at all.
                 if(!ServiceDeskUtil.isMSPOrSCP()){//SCP: No need to check for overdue flag
                    resTime = (Long) woRow.get("RESPONDEDTIME");
                    Long resDueByTime = (Long) woRow.get("FR_DUETIME");
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    boolean isOpenStatus = isPendingAndRunTimerStatus((Long) wosRow.get("STATUSID"));
                    // A FR_DUETIME of zero or less means no first-response due time, so nothing is
                    // marked overdue. The flag is also set only while the status is pending with a
                    // running timer.
                    if (resDueByTime > 0 && resTime > resDueByTime && isOpenStatus) {
                        wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                        woDO.updateRow(wosRow);
                    }
                }

                // The bean is read through the internal GET API as the system user, so the timer
                // workflow sees the request independent of the calling user's permissions.
                WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                          .setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();

                 // The current transient object is kept so it can be restored after the timer
                 // workflow has run with a fresh one. The finally block restores it even when the
                 // workflow throws. Without an API request no swap happens.
                 APIRequest apiRequest = APIContext.getAPIRequest();
                 WorkFlowTransientObject notificationWorkFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                 try {
                     if (apiRequest != null) {
                         WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
                         apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
                     }
                     RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, null);
                 } finally {
                     if (apiRequest != null) {
                         apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", notificationWorkFlowTransientObject);
                     }
                 }
            }
        }
    }

    /**
     * True only when the status exists in the cached status definitions, is pending and does not
     * stop the clock. An unknown status id gives false.
     */
    private boolean isPendingAndRunTimerStatus(Long statusId) throws Exception {
        DataObject stDO=HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock=new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
        Criteria pending=new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr=new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0);
        statusCr=statusCr.and(stopClock);
        statusCr=statusCr.and(pending);
        Row row=stDO.getRow("StatusDefinition",statusCr);
        if(row == null){
            return false;
        }
        return true;
    }

}
