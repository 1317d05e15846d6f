package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static WorkOrderUtil woUtil = null;

    public void handleTechOnLeave( EntityEvent event,  WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        Boolean isAdd = event.getType().equals(EventType.ADD) ? Boolean.TRUE : Boolean.FALSE;
        // String.valueOf turns null into "null", so a technician or due-by time that stays null
        // counts as unchanged, while null to a value counts as a change. On add, only an assigned
        // technician triggers the leave check.
        if( (isAdd && woNewBean.getTechnicianID() != null) ||
                ( !isAdd && ( !String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID()))  || !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime())) ) ) ) {
            // -1 stands for no due-by time. The "CurrentTime" setting below replaces it with the
            // present instant.
            Long crittime = woNewBean.getDueByTime() != null ? woNewBean.getDueByTime() : -1l;
            String backupTechBehav = woUtil.backupTechValue();
            if(backupTechBehav.equals("CurrentTime"))
            {
                crittime = System.currentTimeMillis();
            }
            if (woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)) {
                SDResourceBundle resourceBundle = new SDResourceBundle(event.request.userId);
                String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
                // The message names the moment the leave check used, so it must follow the same
                // setting that chose crittime.
                if(backupTechBehav.equals("CurrentTime")) {
                    msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
                }
                addWarningMessageToResponse(msg);
            }
        }
    }

    public Boolean isResourceModified(JSONObject woOldObj , JSONObject woNewObj) throws Exception{
        // optJSONObject gives null when "resources" is absent or not an object, and the diff
        // receives that null as it is.
        JSONObject oldResources = woOldObj.optJSONObject("resources");
        JSONObject newResources = woNewObj.optJSONObject("resources");
        JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldResources, newResources);   //No I18N
        if(diffJSON != null && diffJSON.has("new") && diffJSON.getJSONObject("new") != JSONObject.NULL && diffJSON.getJSONObject("new").length() > 0) {
            // Returning true if New object is having any values other than checkbox
            JSONObject newJSON = diffJSON.getJSONObject("new");
            Iterator resItr = newJSON.keys();
            while (resItr.hasNext()) {
                String newKey = resItr.next().toString();
                Iterator qstnItr = newJSON.getJSONObject(newKey).keys();
                while (qstnItr.hasNext()) {
                    String newQKey = qstnItr.next().toString();
                    if (!newQKey.startsWith("qstn_check_")) {
                        return true;
                    }
                    else    // if there is a checkbox, need to check that is empty checkbox or has some checkbox values
                    {
                        // Reads the whole array from the new resources rather than from the diff,
                        // so a checkbox cleared to an empty array still counts as a change.
                        JSONArray chkBoxArr = newResources.getJSONObject(newKey).getJSONArray(newQKey);
                        // An element carrying "id" is treated as a real selection.
                        if (chkBoxArr.length() == 0 || chkBoxArr.getJSONObject(0).has("id")) {
                            return true;
                        }
                    }
                }
            }

            // Though there are other values inside old json, if the new json is having values(not empty json), if select box is updated with existing values, then no need to return true
            JSONObject diffJSONwithName = JSONUtil.getInstance().findDiffJSONObject(diffJSON.getJSONObject("old"), newJSON, "name");   //No I18N
            if(diffJSONwithName != null && diffJSONwithName.has("new") && diffJSONwithName.getJSONObject("new") != JSONObject.NULL && diffJSONwithName.getJSONObject("new").length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a null text into "" only in the first row of each table present. Other columns and
     * rows are left as they are.
     */
    protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
        if (woDO.containsTable("WorkOrderToDescription")) {
            String description = (String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
            if (description == null) {
                woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
            }
        }
        if (woDO.containsTable("RequestResolution")) {
            String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
            if (resolution == null) {
                woDO.set("RequestResolution", "RESOLUTION", "");
            }
        }
        if (woDO.containsTable("WorkOrder")) {
            String short_description = (String) woDO.getFirstValue("WorkOrder", "DESCRIPTION");
            if (short_description == null) {
                woDO.set("WorkOrder", "DESCRIPTION", "");
            }
        }
    }
}
