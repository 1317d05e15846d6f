/*
 * Holds a snapshot of one request's fields, loaded either from the database by request ID or from
 * a WorkOrder bean. updateRequestDetailsBean overwrites only the fields present in a bean, so a
 * database-loaded instance can be updated with an incoming change to get the merged state.
 * Whenever a template ID is known, updateTemplateData derives the notification flag, the approval
 * flags and templateRule from that template's row.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.logging.Logger;

/**
 * Bean class to store the newly added and updated values of a request.
 * These values can be updated after updating request.
 * Fetched from DB for updating existing requests.
 * 
 */
public class RequestDetailsBean {
    /**
     * These boxed IDs stay null when neither the database row nor the bean supplies them.
     */
    private Long requestId, requesterId, templateId, siteId, oboId, statusId, requestApprStatusId, editorId, groupId,fr_dueByTime,dueByTime;
    /**
     * These default to false until a row or bean sets them; the last three are set only through
     * updateTemplateData.
     */
    private boolean isTrashed, isAutoSendNotification, isServiceRequest, allShouldApprove, firstResponse;
    /**
     * Stays 0 when the EDITING_STATUS column is null or the bean has no editing_status.
     */
    private int editingStatus;
    private String templateRule;
    private Long technicianID;
	private Long slaID;
	public Long getFr_dueByTime() {
		return fr_dueByTime;
	}
	public Long getDueByTime() {
		return dueByTime;
	}
	public Long getTechnicianID() {
		return technicianID;
	}
	public Long getSlaID() {
		return slaID;
	}

    private Logger logger = Logger.getLogger(RequestDetailsBean.class.getName());

    /**
     * Only keys present in the bean are set; the rest keep their defaults of null, false or 0.
     */
    public RequestDetailsBean(WorkOrder woBean) throws Exception{
        updateRequestDetailsBean(woBean);
    }

    /**
     * If the loaded data has no WorkOrder table, the bean stays empty, with even requestId null,
     * and no exception is raised.
     */
    public RequestDetailsBean(Long reqId) throws Exception {
        DataObject requestApprovalDetailsDO = RequestMLAUtil.getInstance().getRequestDetailsDO(reqId);
        if(requestApprovalDetailsDO.containsTable("WorkOrder")){
            requestId=reqId;
            Row woRow = requestApprovalDetailsDO.getRow("WorkOrder");
            Row wosRow = requestApprovalDetailsDO.getRow("WorkOrderStates");
            Row woQRow = requestApprovalDetailsDO.getRow("WorkOrder_Queue");

            requesterId = woRow.getLong("REQUESTERID");
            // A request counts as trashed when ISPARENT is false.
            isTrashed = !woRow.getBoolean("ISPARENT");
            isServiceRequest = woRow.getBoolean("IS_CATALOG_TEMPLATE");
            templateId = woRow.getLong("TEMPLATEID");
            // Template data is derived here before the nullable columns are read, using the
            // TEMPLATEID read just above.
            updateTemplateData(templateId, requestId);

            // checked for nulls as these are set only for some requests
            if(wosRow.get("EDITING_STATUS") != null)
                editingStatus = wosRow.getInt("EDITING_STATUS");
            if(woRow.get("OBOID") != null)
                oboId = woRow.getLong("OBOID");
            if(woRow.get("SITEID") != null)
                siteId = woRow.getLong("SITEID");

            if(woRow.get("SLAID") != null)
                slaID = woRow.getLong("SLAID");
            if(woRow.get("DUEBYTIME") != null)
                dueByTime = woRow.getLong("DUEBYTIME");
            if(woRow.get("FR_DUETIME") != null)
                fr_dueByTime = woRow.getLong("FR_DUETIME");
            
            if(wosRow.get("STATUSID") != null)
                statusId = wosRow.getLong("STATUSID");
            if(wosRow.get("APPR_STATUSID") != null)
                requestApprStatusId = wosRow.getLong("APPR_STATUSID");
            if(wosRow.get("EDITORID") != null)
                editorId = wosRow.getLong("EDITORID");
            if(wosRow.get("OWNERID") != null)
            	technicianID = wosRow.getLong("OWNERID");
            // The queue row may be absent, so it is null-checked itself, whereas the WorkOrder and
            // WorkOrderStates rows are read without a check.
            if(woQRow != null && woQRow.get("QUEUEID") != null)
                groupId = woQRow.getLong("QUEUEID");            
        }
    }

    public Long getRequestId() {
        return requestId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public boolean isTrashed() {
        return isTrashed;
    }

    public boolean isServiceRequest() {
        return isServiceRequest;
    }

    public int getEditingStatus() {
        return editingStatus;
    }

    public String getTemplateRule() {
        return templateRule;
    }

    public boolean isAutoSendNotification() {
        return isAutoSendNotification;
    }

    public Long getOboId() {
        return oboId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public Long getEditorId() {
        return editorId;
    }
    public Long getGroupId() {
        return groupId;
    }

    public boolean isAllShouldApprove() {
        return allShouldApprove;
    }

    public boolean isFirstResponse() {
        return firstResponse;
    }

    public Long getRequestApprStatusId() {
        return requestApprStatusId;
    }

    /**
     * This is the only setter, so the approval status can be recorded after it changes without
     * reloading the request.
     */
    public void setRequestApprStatusId(Long reqApprStatusId){
        this.requestApprStatusId = reqApprStatusId;
    }

    /**
     * Each field changes only if its key is present, and the method returns this for chaining.
     * Example: a bean loaded with statusId 2, updated by a WorkOrder holding only "status" 3, ends
     * with statusId 3 and every other field unchanged.
     */
    public RequestDetailsBean updateRequestDetailsBean(WorkOrder woBean) throws Exception{
        if(woBean.has("id"))
            requestId= woBean.getId();

        if(woBean.has("requester"))
            requesterId= woBean.getRequesterID();

        // Inverted like ISPARENT above: an inactive request is treated as trashed.
        if(woBean.has("is_active_request"))
            isTrashed = !woBean.getIsActiveRequest();

        if(woBean.has("is_service_request"))
            isServiceRequest = woBean.getIsServiceRequest();

        if(woBean.has("editing_status"))
            editingStatus = woBean.getEditingStatus();

        // requestId is updated earlier in this method, so the template lookup uses the bean's new
        // id when both are present.
        if(woBean.has("template")){
            templateId = woBean.getTemplateID();
            updateTemplateData(templateId, requestId);
        }

        if(woBean.has("status"))
            statusId = woBean.getStatusID();

        if(woBean.has("on_behalf_of"))
            oboId = woBean.getOBOUserId();

        if(woBean.has("site"))
            siteId = woBean.getSiteID();

        if(woBean.has("approval_status"))
            requestApprStatusId = woBean.getApprovalStatus();

        if(woBean.has("editor"))
            editorId = woBean.getEditorID();

        if(woBean.has("group"))
            groupId = woBean.getGroupID();

        if(woBean.has("technician"))
        	technicianID =  woBean.getTechnicianID();
        if(woBean.has("sla"))
        	slaID = woBean.getSLAId();
        if(woBean.has("due_by_time"))
        	dueByTime = woBean.getDueByTime();
        if(woBean.has("first_response_due_by_time"))
        	fr_dueByTime = woBean.getFRDueByTime();
        return this;
    }

    /**
     * Reads three flags from the template row and derives templateRule. first_response takes
     * precedence over all, which takes precedence over anyone. For example, FIRSTRESPONSE and
     * ALLSHOULDAPPROVE both true give "first_response", and both false give "anyone".
     */
    public void updateTemplateData(Long templateId, Long requestId) throws Exception {
        Row tempRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateId, requestId);
        // The AUTOAPPROVAL column is what backs isAutoSendNotification.
        isAutoSendNotification = tempRow.getBoolean("AUTOAPPROVAL");
        firstResponse = tempRow.getBoolean("FIRSTRESPONSE");
        allShouldApprove = tempRow.getBoolean("ALLSHOULDAPPROVE");

        if(firstResponse)
            templateRule = "first_response";
        else if(allShouldApprove)
            templateRule = "all";
        else
            templateRule = "anyone";
    }
}
