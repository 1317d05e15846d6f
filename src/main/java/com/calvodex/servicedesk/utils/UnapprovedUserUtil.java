/*
 * Handles the work orders of requesters who are not yet approved. Each method acts only when both
 * the MSP/SCP check and the unapproved-requester check pass. Otherwise deletion and activation
 * return without changes, the list-returning activation gives a new empty list, and
 * addEmailToRejectedEmail hands back its input unchanged. Rejection deletes the requesters' work
 * orders, and rejected addresses are stored as RejectedEmail rows. Activation marks the work
 * orders with ISPARENT true and then updates the site and, optionally, the requester of each one
 * through the API.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UnapprovedUserUtil {

    private static Logger logger = Logger.getLogger(UnapprovedUserUtil.class.getName());

    /**
     * Holder idiom: the JVM runs this static block once, on the first getInstance call, so there
     * is no locking. If construction throws, the error is logged and instance stays null, so
     * getInstance then returns null.
     */
    private static class ObjectHolder {
        public static UnapprovedUserUtil instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (UnapprovedUserUtil)ServiceDeskUtil.getUtilClassInstance("UNAPPROVED_USER_UTIL", null);
                if(instance == null){
                    instance = new UnapprovedUserUtil();
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for UnapprovedUserUtil:", e);
            }
        }
    }

    public static UnapprovedUserUtil getInstance() {
        return UnapprovedUserUtil.ObjectHolder.instance;
    }

    /**
     * Deletes the WorkOrder rows whose REQUESTERID matches the given requester ids.
     */
    public void deleteWOOnUnknownUserRejection(Long[] requesterIds) throws Exception {
        if(!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, 8);
        ResourcesUtil.getInstance().delete(crit);
    }


    public void activateUnknownUsersWO(Long[] requesterIds,Long accountId,Long siteId,Long deptId) throws Exception {
        if(!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())) {
            return;
        }
        DataObject dobj = WorkOrderUtil.getInstance().getRequestersWO(requesterIds);
        activateUnknownUsersWO(dobj,accountId,siteId,deptId,null);
    }

    /**
     * Runs in two phases. First ISPARENT is set on every WorkOrder row in dobj and written back in
     * one update. Then one API update per work order applies the same site and requester JSON.
     * When parentUserId is given, the site is taken from that user, replacing siteId. accountId
     * and deptId are not read in this body. The work order ids are returned in row order.
     */
    public ArrayList activateUnknownUsersWO(DataObject dobj,Long accountId,Long siteId,Long deptId,Long parentUserId) throws Exception {
        if(!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())) {
            return new ArrayList();
        }

        ArrayList woIdList = new ArrayList();
        Iterator it = dobj.getRows("WorkOrder");
        while(it.hasNext()){
            Row woRow = (Row)it.next();
            Long woId = (Long)woRow.get("WORKORDERID");
            woRow.set("ISPARENT", Boolean.TRUE);
            dobj.updateRow(woRow);
            woIdList.add(woId);
        }
        ResourcesUtil.getInstance().update(dobj);

        if(parentUserId != null){
            siteId = ServiceDeskUtil.getInstance().getUserSite(parentUserId);
        }

        JSONObject requestJson = new JSONObject();

        JSONObject siteJson = new JSONObject();
        siteJson.put("id",siteId);
        requestJson.put("site",siteJson);

        if(parentUserId != null){
            JSONObject requesterJson = new JSONObject();
            requesterJson.put("id",parentUserId);
            requestJson.put("requester",requesterJson);
        }

        int len = woIdList.size();
        WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
	    woTrans.setSkipTemplateMandatoryForListView(true); //skip the template mandatory check during this internal update
        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTrans);
        for(int i=0;i<len;i++){
            Long woId = (Long)woIdList.get(i);
            // Every call reuses the same requestJson and transientMap, so all the work orders
            // receive identical site and requester values.
            SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, requestJson, null, true,transientMap);
	    }

        return woIdList;
    }

    /**
     * Inserts one RejectedEmail row per address with a single add call. An empty list skips the
     * database write.
     */
    public ArrayList addEmailToRejectedEmail(ArrayList userEmail) throws Exception
    {
        if(!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())) {
            return userEmail;
        }
        int len = userEmail.size();
        if(len > 0){
            DataObject rejectedEmailDobj = DataAccessUtil.getInstance().constructDataObject();

            for(int i=0;i<len;i++){
                String emailId = (String)userEmail.get(i);
                Row emailRow = new Row("RejectedEmail");
                emailRow.set("EMAILID",emailId);
                rejectedEmailDobj.addRow(emailRow);
            }

            ResourcesUtil.getInstance().add(rejectedEmailDobj);
        }
        return userEmail;
    }
}
