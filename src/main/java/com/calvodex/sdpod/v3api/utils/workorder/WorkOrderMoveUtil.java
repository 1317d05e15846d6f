/*
 * Moves a request from the portal the caller is working in to another portal. It validates the
 * move, then reads the old request's conversations, attachments, mail ids and message id while
 * still in the source portal. It then switches the MDHThreadLocal helpdesk, user and
 * skip-validation values to the destination portal's first owner, creates a copy there, copies the
 * conversations and notes, and writes history. Next it restores the caller's context, deletes or
 * closes the original according to the Request_Move configuration, and sends a notification. All
 * work goes through parameters and the thread-local context. The finally block in moveRequests
 * puts the caller's context back on every path.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields; the only state a move relies on is the MDHThreadLocal context that
 * moveRequests switches and restores, so the single shared instance carries nothing from one move
 * to the next.
 */
public class WorkOrderMoveUtil {
	
	private static Logger logger = Logger.getLogger(WorkOrderMoveUtil.class.getName());
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static WorkOrderMoveUtil woMoveUtil = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static WorkOrderMoveUtil getInstance() throws Exception{
		if(woMoveUtil == null){
			woMoveUtil = new WorkOrderMoveUtil ();
		}
		return woMoveUtil;
	}


	/**
	 * Returns the id of the request created in the target portal. It returns null only when
	 * addWorkOrder yields no bean, because canProceedMovement either returns true or throws. Input
	 * is read from request.move: target_portal.id and move_comment. Validation runs before
	 * anything is written, so a refused move changes no data.
	 */
	public Long moveRequests(APIRequest apiRequest) throws Exception {
        Long new_woID = null ;
        // The caller's portal, user and skip-validation flag are saved here so they can be
        // restored after the temporary switch to the destination portal.
        Long thread_portalID = MDHThreadLocal.getHelpdesk();
        Long thread_userID = MDHThreadLocal.getUserId();
        String thread_userName = ServiceDeskUtil.getInstance().getUserName(thread_userID);
        // Carries the mover's id and name. The history rows use it, and the notification uses the
        // name as moved_by.
        JSONObject threadUserJSON = new JSONObject();
        threadUserJSON.put("id", thread_userID);
        threadUserJSON.put("name", thread_userName);
        Boolean thread_skipUserValidation = MDHThreadLocal.skipUserValidation();
        try{
            Long woID = apiRequest.entityId ;
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // If the request or move object is absent, optJSONObject returns null and the chained
            // call throws before any validation.
            JSONObject destinationPortal = inputData.optJSONObject("request").optJSONObject("move").optJSONObject("target_portal");
            // optLong gives 0 when id is absent, so isMoveToPortalValid receives 0 as a portal id
            // rather than null.
            Long destinationPortalId = destinationPortal.optLong("id");
            // optString returns an empty string for a missing key, so the check below rejects both
            // an absent and an empty comment with code 4001 on move_comment.
            String moveComment = (inputData.optJSONObject("request").optJSONObject("move").optString("move_comment"));
            if(moveComment == null || "".equals(moveComment)){
                throw new SDPAPIException("request.move.enterReason", 4001, "move_comment");
            }
            // Loaded in the source portal context, before any switch, so every value later copied
            // reflects the original request.
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            Long requesterID = woBean.getRequesterID();
            // Always true when reached, since canProceedMovement throws instead of returning
            // false. The body therefore runs only after the portal, requester, status and
            // configuration checks have all passed.
            if (canProceedMovement(woBean, thread_portalID, destinationPortalId)) {


            logger.log(Level.INFO, "Process for moving request started.for Ticket ID {0}", woID);
            Long old_woID = woBean.getWorkOrderID();
            // The destination's first listed owner becomes the acting user for creating the copy.
            // The copy's CREATEDBYID is overwritten with the real mover afterwards.
            Long portalOwnerID = (Long) MDHSettings.getInstance().getHelpdeskOwnerIds(destinationPortalId).get(0);

            //get all conversations
            HashMap transientMap = new HashMap();
            // Tells the conversation fetch to skip replacing notification types, so the copied
            // conversations keep their stored content.
            NotificationTransientObject notifyTrans = new NotificationTransientObject();
            notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
            transientMap.put("notification_transient_object", notifyTrans);
            // All public conversations and notes of the old request are collected here, in the
            // source context, because after the switch below the old request belongs to another
            // portal.
            JSONArray allOldConversations = WorkOrderAPIUtil.getInstance().getAllRequestPublicConversations(old_woID, true, thread_userID, transientMap, true);
            Criteria woCri = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), old_woID, 0);
            // The mail message id linked to the old request, if any, is kept so the new request
            // can be tied to the same mail thread.
            String messageId = (String)DBUtilities.getInstance().getResultObject("WO_TO_MESSAGEID", woCri, "MESSAGEID");
            JSONArray attachDetails = woBean.getAttachments();
            //get all to and cc email address
            JSONObject mailIdsObj = new JSONObject();
            // System mail ids are filtered out of each list before they are copied to the new
            // request.
            mailIdsObj.put("email_cc" ,getValidMailIds(woBean.getEmailCC()));
            mailIdsObj.put("email_to" , getValidMailIds(woBean.getEmailTO()));
            mailIdsObj.put("email_ids_to_notify" , getValidMailIds(woBean.getEmailIdsToNotify()));
            //loginInToMovedThread
            MDHThreadLocal.setHelpdeskId(destinationPortalId);
            MDHThreadLocal.setUserId(portalOwnerID);
            MDHThreadLocal.setUserSkipValidation(true);

            String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch",
                    "RequesterFeatures");
            // When requester search is limited to requesters only, a requester who is a technician
            // in the destination portal cannot raise a request there, so the move is refused. This
            // happens after the context switch, which the finally block reverts.
            if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && MDHUsers.getInstance().isPortalTechnician(woBean.getRequesterID(), destinationPortalId)) {
                throw new SDPAPIException("request.requester.inactive", 4001, "requester");
            }
            //Now moving to destination portal context and adding new ticket
            logger.log(Level.FINE, "Going to set \"moveFlow\" key in MDHThreadLocal");
            // The from_move marker stays set while the copy, notes and conversations are created,
            // and is removed after the final update on the success path.
            MDHThreadLocal.setAdditionalInfo("from_move", true);
            WorkOrder new_woBean = addWorkOrder(woBean, requesterID, attachDetails, mailIdsObj);

            if(new_woBean !=null)
            {
                new_woID = new_woBean.getId();
                HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
                reqTablesList.put("WorkOrder",  Arrays.asList(new String[]{"CREATEDBYID"}));
                reqTablesList.put("WorkOrderStates", Arrays.asList(new String[]{"SHOWNOTESTOTECH"}));
                // Only the CREATEDBYID and SHOWNOTESTOTECH columns are fetched. These are the only
                // values changed here, and they are saved with a single update below.
                DataObject woNewDO = WorkOrderUtil.getInstance().getWorkOrderDO(new_woID, reqTablesList);

                //if messageID is not null then insert in WO_TO_MESSAGEID table
                Row wosRow=woNewDO.getFirstRow("WorkOrderStates");
                Row woRow=woNewDO.getFirstRow("WorkOrder");
                // The copy was created as the portal owner. Setting CREATEDBYID to the original
                // caller makes the new request show the real mover as its creator.
                woRow.set("CREATEDBYID", thread_userID);
                woNewDO.updateRow(woRow);
                if(messageId != null){
                    // Only adds a row to woNewDO. It is stored by the ResourcesUtil update below,
                    // together with the other changes.
                    insertWorkOrderMessageId(new_woID, messageId, woNewDO);
                }
                
                // May set SHOWNOTESTOTECH on wosRow, a row of woNewDO, so it has to run before
                // woNewDO is saved.
                moveAllConversations(allOldConversations, wosRow);
                
                //move comments are added as a Notes at destination
                adddNotesToTicket(new_woID, moveComment);

                //Adding activity on a new ticket
                addHistoryForMovement(woBean , new_woBean , thread_portalID , threadUserJSON , "moved_from");
                

                // Persists the creator change, the optional message id row and the notes flag in
                // one write.
                ResourcesUtil.getInstance().update(woNewDO);
                logger.log(Level.FINE, "Going to reset \"moveFlow\" key in MDHThreadLocal");
                MDHThreadLocal.removeAdditionalInfo("from_move");

                // The caller's context is restored before the old request is handled, so the
                // delete or close and its note and history run in the source portal as the
                // original user.
                MDHThreadLocal.setHelpdeskId(thread_portalID);
                MDHThreadLocal.setUserId(thread_userID);
                MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);

                // Runs last because it needs new_woBean's id for the history and the notification,
                // and because deleting the original should only follow a successful copy.
                deleteOrUpdateWorkOrderStatusAndAddNotes(old_woID, woBean, moveComment, destinationPortalId, new_woBean, threadUserJSON);
            }

                logger.log(Level.INFO, "Moving request operation is completed.");
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Error while moving ticket ::::  {0}", e.getMessage());
            // Rethrown unchanged after logging, so the API layer reports the original error.
            throw e;
        }
        finally{
            try {
                // Repeats the restore on every exit path, including failures after the switch to
                // the destination portal, so the thread never keeps the destination context.
                MDHThreadLocal.setHelpdeskId(thread_portalID);
                MDHThreadLocal.setUserId(thread_userID);
                MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while setting values in MDHThreadlocal", ex);
                throw ex;
            }
        }
        return new_woID;
    }
	
    /**
     * Applies the Delete_Or_Retain setting to the old request. With "delete" the request is
     * removed through the request DELETE API. With "retain" it is moved to the configured
     * completed status and given the move note and a moved_to history entry. Any other value
     * changes nothing. In every case the method then goes on to the notification check.
     */
    private void deleteOrUpdateWorkOrderStatusAndAddNotes(Long woID, WorkOrder woBean, String moveComment,
                                                          Long destinationPortalId, WorkOrder newWoBean, JSONObject threadUserJSON)
                                                        throws Exception
    {
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        HashMap transientMap = new HashMap();
        if("delete".equals(moveConfiguration)){
            // Marks the deletion as an internal direct delete for the request DELETE call.
            woTransObj.setIsInternalScheduleDirectDelete(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            APIRequest apiReq = CommonAPIUtil.invokeAPICall("request", woID, EntityOperation.DELETE,
                                        null, null, null, null, true, true, false, MDHThreadLocal.getUserId(), true, transientMap, false);
            // A "failed" final status stops the move with code 4004. By then the copy in the
            // destination portal has already been created.
            if ("failed".equals(apiReq.er.getFinalStatus())) {
                logger.log(java.util.logging.Level.INFO, "Error while deleting ticket :::: {0}", woID);
                throw new SDPAPIException("request.move.delete.error.msg", 4004 );
            }
        }
        else if("retain".equals(moveConfiguration)){
            String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");

            // Move_Status has to be one of the completed statuses. If it is null or not completed,
            // the retain branch changes nothing, adds no note and writes no history. A value that
            // is not numeric makes new Long throw.
            if(moveStatus != null && StatusUtil.getInstance().getAllCompletedStatus(Boolean.valueOf(true)).containsKey(new Long(moveStatus)) ){
                Long moveStatusL = new Long(moveStatus);
                // Business rules, closing rules, life cycle and mandatory template fields are
                // skipped, so none of them can block closing the moved request.
                woTransObj.setSkipBusinessRules(true);
                woTransObj.setSkipCheckForClosingRules(true);
                woTransObj.setSkipRequestLifeCycle(true);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                // The bean carries only the request id and, optionally, a closure code, so the
                // status update changes no other fields.
                WorkOrder woNewBeanForClose = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woNewBeanForClose.setWorkOrderID(woBean.getWorkOrderID());
                
                String moveClosureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Closure_Code", "Request_Move");
                // A closure code is set only when the configured code exists, the target status is
                // the one named Closed, and close confirmation is enabled. If any of these fails,
                // the status still changes without a code.
                if(moveClosureCode != null && WorkOrderUtil.getInstance().requestClosureCodes().containsKey(new Long(moveClosureCode))){
                	Boolean isNewStatusClosed = (HdServiceDeskUtil.getInstance().getStatusID("Closed")).equals(moveStatusL);
                	Boolean isCloseConfirmationEnabled = WorkOrderUtil.getInstance().isCloseConfirmationEnabled();
                	if(isCloseConfirmationEnabled && isNewStatusClosed){
                		woNewBeanForClose.setClosureCode(new Long(moveClosureCode));
                	}
                }
                // The status change runs as the system user rather than the caller.
                JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, ServiceDeskUtil.getInstance().getSystemUser(), moveStatusL, woNewBeanForClose, Boolean.TRUE, transientMap);
                logger.log(Level.FINE, "API Response  :::: {0}", closeAPIOutput);
                // Failure is detected only when operation_status is present and is not SUCCESS. A
                // response without that key is treated as success.
                if(closeAPIOutput.has("operation_status")){
                    if(!closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())){
                        logger.log(java.util.logging.Level.INFO, "Error while changing Request Status :::: {0}", woID);
                        throw new SDPAPIException("sdp.request.viewrequest.completed.failure", 4004 );
                    }
                }
                //Adding Notes to Ticket if we want to add
                adddNotesToTicket(woID, moveComment);
               // Adding activity on a old ticket
                addHistoryForMovement(woBean, newWoBean, destinationPortalId, threadUserJSON, "moved_to");
            }
        }
        // Mail is sent only when outgoing mail is configured. It is skipped when intelligent
        // notification is on and the new request's requester is the current user. For example,
        // with intelligent notification off, the mail goes out even when the requester performed
        // the move.
        if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (!ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled() || !newWoBean.getRequesterID().equals(ServiceDeskUtil.getInstance().getUserId()))) {
            // At this point the thread context has been restored, so the notification code sees
            // the source portal as the current helpdesk.
            sendTicketMovedEmailNotification(newWoBean, woBean, woID, destinationPortalId, threadUserJSON.get("name").toString(), moveComment, moveConfiguration);
        } else {
            logger.log(java.util.logging.Level.INFO, "Unable to send the E-Mail notification while moving #{0} ticket. "
            		+ "Because Outgoing mail server is not configured for the destination [''{1}''] instance.", new Object[] {woID, MDHSettings.getInstance().getHelpdeskName(destinationPortalId)});
        }
    }

    //New request will be created
    private WorkOrder addWorkOrder(WorkOrder woBean, Long requesterID, JSONArray attachDetails, JSONObject mailIdsObj) throws Exception {
        Long moveTicketId = woBean.getId();
        String subject = woBean.get("subject").toString();
        //add ticket operation
        JSONObject requesterObj = new JSONObject();
        requesterObj.put("id", requesterID);
        JSONObject woObj = new JSONObject();
        woObj.put("subject", subject);
        woObj.put("description", woBean.getDescription());
        woObj.put("requester", requesterObj);

        //adding TO and CC addresses
        woObj.put("email_cc", mailIdsObj.getJSONArray("email_cc"));
        //Adding email_ids_to_notify support to copy from old request while move the request
        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        // Uses the field set of the default template for a technician's add form.
        // email_ids_to_notify is copied only when that form offers the field, since the other mail
        // lists are always sent.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(defaultTemplateId, "add", "Technician");
        if(templateFields.has("email_ids_to_notify")){
            woObj.put("email_ids_to_notify", mailIdsObj.getJSONArray("email_ids_to_notify"));
        } 
        
        woObj.put("email_to", mailIdsObj.getJSONArray("email_to"));

        //create Transient object
        WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
        // Mandatory-field, life-cycle and closing-rule checks are skipped, so the copy is created
        // even when the destination's rules would reject it.
        woTransientObj.setSkipTemplateMandatoryFieldsCheck(true);
        woTransientObj.setSkipRequestLifeCycle(true);
        woTransientObj.setSkipCheckForClosingRules(true);
        // The move flag, the old request's id and its attachment list are passed to the add
        // operation through the transient object.
        woTransientObj.setForMoveTicket(Boolean.TRUE);
        woTransientObj.setMoveTicketId(moveTicketId);
        woTransientObj.setAttachmentDetails(attachDetails);
        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
        APIRequest apiReq = CommonAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woObj, null, null, null, true, true, false, MDHThreadLocal.getUserId(), true,
            transientMap, false);

        // Checks only the final status string "failed". The exception carries no message; the old
        // request id goes to the log.
        if(((apiReq.er.getFinalStatus()).equals("failed"))){
        	ServiceDeskException sde = new ServiceDeskException();
            logger.log(Level.SEVERE, "Exception while adding request as part of move request operation - {0}",moveTicketId);
        throw sde;
        }
        return (WorkOrder) apiReq.er.getData();
    }

    /**
     * Returns true only when the destination is set, differs from the source, and is a production
     * portal or has the status Pre-Production. It never returns false: every other case throws
     * code 4001 on target_portal. For example, source 5 and destination 5 throws, even if portal 5
     * is in production.
     */
    private boolean isMoveToPortalValid(Long sourceId, Long destinationId) throws Exception{
        boolean isValidPortal = false;
        if(destinationId != null){
            if (!sourceId.equals(destinationId) && ((MDHSettings.getInstance().isProductionHelpdesk(destinationId))
                    || ("Pre-Production".equals(MDHSettings.getInstance().getHelpdeskStatus(destinationId))))) {
                isValidPortal = true;
            }else{
                logger.log(java.util.logging.Level.INFO, "Invalid Portal Id is provided :::: {0}", destinationId);
                throw new SDPAPIException(4001, "target_portal");
            }
        }else{
            throw new SDPAPIException(4001, "target_portal");
        }
        return isValidPortal;
    }

    /**
     * Runs all pre-move checks in order: valid target portal, requester known in the destination
     * portal, request in a pending status, and move configuration enabled. Each failed check
     * throws its own message, so the method returns true or throws.
     */
    public boolean canProceedMovement(WorkOrder woBean, Long oldPortalId ,Long newPortalId) throws Exception{
        boolean canProceed = isMoveToPortalValid(oldPortalId, newPortalId);
        if(canProceed){
            if (!MDHUsers.getInstance().isPortalUser((woBean.getRequesterID()), newPortalId)) {
                throw new SDPAPIException("request.move.requester.notpresent", 4001, "requester");
                }
            Long statusId = woBean.getStatusID();
            // Only requests in a pending status can be moved. Others are refused with the
            // PARENT_NOT_PENDING code on status.
            if (!(HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                throw new SDPAPIException("request.move.status.notpending", APICodes.CodeEnum.PARENT_NOT_PENDING.getCode(), "status");
            }
            canProceed = checkMoveRequestConfiguration();
            if(!canProceed)
                throw new SDPAPIException("request.move.configuration.notenabled", APICodes.CodeEnum.MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.getCode());
        }
        return canProceed;
    }

    /**
     * Returns true for "delete", or for "retain" when Move_Status is a completed status. It
     * returns false for "-1", for any other value, and for "retain" with a status that is not
     * completed. For example, "retain" with an open status gives false, and canProceedMovement
     * then throws MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.
     */
    public boolean checkMoveRequestConfiguration() throws Exception{
        boolean canProceed = false;
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
                // "-1" means moving is not configured
                if(!("-1").equals(moveConfiguration)){
                    if("retain".equals(moveConfiguration)){
                        String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");
                        if(StatusUtil.getInstance().getAllCompletedStatus(Boolean.valueOf(true)).containsKey(new Long(moveStatus)) ){
                            canProceed = true;
                        }
                    }
                    else if("delete".equals(moveConfiguration)){
                        canProceed = true;
                    }
                }
       return canProceed;
    }

    //Move Conversation as public reply & Notes
    //This will go through all converstions and based on type will add to destination portal
    private void moveAllConversations(JSONArray oldWOConversations, Row wosRow) throws Exception {
        // The new request's id is taken from the WorkOrderStates row, which moveRequests also
        // saves after this method, so the row is the link between them.
        Long new_woID=(Long)wosRow.get("WORKORDERID");
        boolean isNotesAdded = false;
        Vector<Long> addedNotes=new Vector<Long>();
            //Conversations are added from the last entry backwards to keep their order
            int conLength = oldWOConversations.length();
            for (int j = conLength -1; j>=0; j--)
            {
                JSONObject detail = new JSONObject();
                detail = oldWOConversations.getJSONObject(j);
                Long notes_id = Long.valueOf(detail.getLong("id"));
                String type = detail.get("type").toString();
                if ("notes".equals(type)) {
                    try {

                        EntityBeanObject noteInputObj = Entity.getByName("note").getNewBeanObject();
                        Boolean hasAttachments = false;
                        JSONArray attachmentArray = null;
                        // Attachments are flagged only for a non-empty array. An absent, null or
                        // empty list skips the copy step.
                        if (detail.has("attachments") && (detail.optJSONArray("attachments") != null) && detail.optJSONArray("attachments").length() > 0) {
                            hasAttachments = true;
                            attachmentArray = detail.optJSONArray("attachments");
                        }
                        Long createdBy = detail.getJSONObject("added_by").getLong("id");
                        Long lastUpdatedBy = null;
                        // last_updated_by may be a JSON null on notes that were never edited. In
                        // that case lastUpdatedBy stays null and no update fields are sent.
                        if(detail.has("last_updated_by") && !JSONObject.NULL.equals(detail.optJSONObject("last_updated_by"))){
                            lastUpdatedBy = detail.getJSONObject("last_updated_by").getLong("id");
                        }
                        boolean noteUserInPortal = MDHUsers.getInstance().isPortalUser(createdBy);
                        boolean noteUpdatedByUserInPortal = Boolean.TRUE;
                        if(lastUpdatedBy != null){
                            noteUpdatedByUserInPortal = MDHUsers.getInstance().isPortalUser(lastUpdatedBy);
                        }
                        // When the author is not reported as a portal user, the note is added as
                        // the current thread user so the API accepts it. The real ids are written
                        // back afterwards by updateNotesOriginalUsers.
                        if(!noteUserInPortal){
                            createdBy = MDHThreadLocal.getUserId();
                        }
                        if(!noteUpdatedByUserInPortal){
                            lastUpdatedBy = MDHThreadLocal.getUserId();
                        }
                        JSONObject createByJson = new JSONObject();
                        createByJson.put("id", createdBy);
                        noteInputObj.put("added_by", createByJson);
                        // last_updated_time is copied only together with a last_updated_by value,
                        // so the two fields are always set as a pair.
                        if(lastUpdatedBy != null){
                            JSONObject lastUpdatedByJson = new JSONObject();
                            lastUpdatedByJson.put("id", lastUpdatedBy);
                            noteInputObj.put("last_updated_by", lastUpdatedByJson);
                            noteInputObj.put("last_updated_time", Long.valueOf(detail.getJSONObject("last_updated_time").getLong("value")));
                        }
                        noteInputObj.put("description", detail.get("description").toString());
                        // The original added_time and show_to_requester values are carried over,
                        // so the copied note keeps its place in time and its visibility.
                        noteInputObj.put("added_time", Long.valueOf(detail.getJSONObject("added_time").getLong("value")));
                        noteInputObj.put("show_to_requester", detail.getBoolean("show_to_requester"));
                        NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo("/requests/" + new_woID + "/notes");

                     // Note object input on the new request
                        APIRequest newRequest = CommonAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, noteInputObj, notesNavInfo,
                     null, null, true, true, false, createdBy, false, null, true);
                        // Only status code 2000 counts as success. Any other code leaves the note
                        // uncopied without an error and skips the user restore and attachment
                        // copy.
                        String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code").toString();
                     if(statusCode.equals("2000")) {
                    	 isNotesAdded = true;
                         JSONObject notesJSON =  newRequest.er.getResultJSON(EntityOperation.ADD);
                         Long noteId = (Long) notesJSON.optJSONObject("note").optLong("id");
                         // Passes null for each user that was not replaced, so only the replaced
                         // column is changed. For example, if added_by 12 is not a portal user and
                         // last_updated_by 15 is, the note is added as the thread user and then
                         // CREATEDBY is set back to 12, while UPDATEDBY stays 15.
                         if(!noteUserInPortal || !noteUpdatedByUserInPortal){
                             updateNotesOriginalUsers(noteId,
                                     (noteUserInPortal)?null : detail.getJSONObject("added_by").getLong("id"),
                                     (noteUpdatedByUserInPortal)?null: detail.getJSONObject("last_updated_by").getLong("id") );
                         }
                         if(hasAttachments){
                             String urlPathFrAttachment = "/requests/" +new_woID + "/notes/" + noteId;
                             NavigationInfo attchNavInfo = SDPAPIUtil.getNavigationInfo(urlPathFrAttachment);
                             try {
                                 ArrayList<Long> attachIDs = new ArrayList<Long>();
                                 int attachToCopySize = (attachmentArray != null)? attachmentArray.length(): 0;
                                for(int i =0;i< attachToCopySize; i++ ){
                                    Long attachID = (Long) attachmentArray.getJSONObject(i).getLong("id");
                                    attachIDs.add(attachID);
                                }
                                 // Existing attachments are attached to the new note by id under
                                 // the note's author. If the copy fails, the attachment error is
                                 // logged and the note itself is kept.
                                 APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIDs, attchNavInfo, Entity.getByName("request_note"), noteId, createdBy, "attachments");
                             if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                                 logger.log(java.util.logging.Level.SEVERE, "Error response:{0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                                 throw new Exception("Error while copying notes attachments");
                             }
                            }
                            catch (Exception e) {
                        		logger.log(java.util.logging.Level.SEVERE, "Error occurred while copying attachments for move notes Request Id: "+new_woID+" NoteId :"+noteId, e);
                                 }
                     }
                     }
                    } catch (Exception e) {
                        // The try covers one note at a time, so a failure on one note does not
                        // stop the loop over the remaining entries.
                        logger.log(java.util.logging.Level.SEVERE, "Error occurred while adding notes for move request operation", e);
            }
        }
                else {
                    Properties prop = new Properties();
                    prop.put("subject", detail.get("subject").toString());
                    String description = detail.get("description").toString();
                    // A JSON null description turns into the text "null" through toString, so it
                    // is replaced with an empty string before being copied.
                    if("null".equals(description)){
                        description = "";
                    }
                    prop.put("description", description);
                    prop.put("woID", new_woID.toString());
                    prop.put("notificationID",detail.getString("id"));
                    prop.put("notification_type",detail.getString("type"));
                    // forMove and the original sent_time and sender are passed so the copied entry
                    // keeps its original time and sender.
                    prop.put("forMove", true);

                    Long createdTime = Long.valueOf(detail.getJSONObject("sent_time").getLong("value"));
                    prop.put("time", createdTime);
                    prop.put("from", Long.valueOf(detail.getJSONObject("sender").getLong("id")));
                    prop.put("is_public", Boolean.valueOf(detail.getBoolean("is_public")));
                    // Attachments are added only when has_attachments is true. A missing
                    // has_attachments key makes getBoolean throw for that entry.
                    if (detail.getBoolean("has_attachments")) {
                        prop.put("attachments", detail.getJSONArray("attachments"));
                    }

                    if ("conversation".equals(type)) {
                        SDPAPIRequestUtil.getInstance().addConversation(prop);
                    }
                    else {
                        // The to, cc and bcc lists are each joined into one comma-separated string
                        // of email_id values, skipping null entries. For example, two recipients
                        // give "first,second", and an absent or empty list leaves that property
                        // unset.
                        JSONArray toAddress = detail.optJSONArray("to");
                        if(toAddress != null && toAddress.length() > 0){
                            String toAddrStr = "";
                            for (int i = 0; i < toAddress.length(); i++) {
                                if(!JSONObject.NULL.equals(toAddress.optJSONObject(i))){
                                    if (i == 0) {
                                        toAddrStr = toAddress.optJSONObject(i).getString("email_id");
                                    } else {
                                        toAddrStr = toAddrStr + "," + toAddress.optJSONObject(i).getString("email_id");
                                    }
                                }
                            }
                            prop.put("to", toAddrStr);
                        }

                        JSONArray ccAddress = detail.optJSONArray("cc");
                        if(ccAddress != null && ccAddress.length() > 0){
                            String ccAddrStr = "";
                            for (int i = 0; i < ccAddress.length(); i++) {
                                if(!JSONObject.NULL.equals(ccAddress.optJSONObject(i))){
                                    if (i == 0) {
                                        ccAddrStr = ccAddress.optJSONObject(i).getString("email_id");
                                    } else {
                                        ccAddrStr = ccAddrStr + "," + ccAddress.optJSONObject(i).getString("email_id");
                                    }
                                }
                            }
                            prop.put("cc", ccAddrStr);
                        }
                        JSONArray bccAddress = detail.optJSONArray("bcc");
                        if(bccAddress != null && bccAddress.length() > 0){
                            String bccAddrStr = "";
                            for (int i = 0; i < bccAddress.length(); i++) {
                                if(!JSONObject.NULL.equals(bccAddress.optJSONObject(i))){
                                    if (i == 0) {
                                        bccAddrStr = bccAddress.optJSONObject(i).getString("email_id");
                                    } else {
                                        bccAddrStr = bccAddrStr + "," + bccAddress.optJSONObject(i).getString("email_id");
                                    }
                                }
                            }
                            prop.put("bcc", bccAddrStr);
                        }
                        // The original message id is passed so the replayed reply stays linked to
                        // its mail thread.
                        prop.put("message_id", detail.get("message_id").toString());
                        SDPAPIRequestUtil.getInstance().replyRequest(prop);
                    }
                }


        }
         // The flag is only ever set to true. If no note was copied, the existing SHOWNOTESTOTECH
         // value is left as it is.
         if(isNotesAdded){
        	 wosRow.set("SHOWNOTESTOTECH",isNotesAdded);
         }
    }
    
    /**
     * Writes the author and editor ids straight to the Notes table, outside the note API, so users
     * who are not in the portal can still be recorded. A null argument leaves its column
     * unchanged. Errors are logged as warnings and not thrown, so a failed restore never stops a
     * move.
     */
    private void updateNotesOriginalUsers(Long notesId, Long createdBy, Long updatedBy){
        try {
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notes");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), notesId, 0));
            if(createdBy != null){
                updtQueryImpl.setUpdateColumn("CREATEDBY", createdBy);
            }
            if(updatedBy != null){
                updtQueryImpl.setUpdateColumn("UPDATEDBY", updatedBy);
            }
            ResourcesUtil.getInstance().update(updtQueryImpl);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING, "Exception while updating notes details", e );
        }
    }

    /**
     * Joins the array elements with commas and no trailing separator. For example, three elements
     * a, b, c give "a,b,c", and an empty array gives an empty string.
     */
    public String getString(JSONArray toOrccAddress){
       StringBuffer toOrCCString = new StringBuffer();
        for(int i=0;i <toOrccAddress.length();i++){
            toOrCCString.append(toOrccAddress.get(i));
            if(i+1<toOrccAddress.length()){
                toOrCCString.append(",");
            }
        }
        return toOrCCString.toString();
    }
    //Adds the move comment as a note on the given request

    private void adddNotesToTicket(Long woId, String moveComment) throws Exception{
        if(moveComment != null && !moveComment.isEmpty()){
            Long createdBy = ServiceDeskUtil.getInstance().getUserId();
            // If the current user is not reported as a portal user, the note is created as the
            // thread user and then reassigned to the current user directly in the Notes table.
            boolean noteUserInPortal = MDHUsers.getInstance().isPortalUser(createdBy);
            if(!noteUserInPortal){
                createdBy = MDHThreadLocal.getUserId();
            }
            String urlPath = "/requests/"+woId+"/notes";
            NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);

            JSONObject inputObject = new JSONObject();
            inputObject.put("description", moveComment);
            WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
            workFlowTransientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
            HashMap transientMap = new HashMap();
            transientMap.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD , inputObject ,notesNavInfo,
                    null, true, createdBy, false, transientMap);
            String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code").toString();
            if(statusCode.equals("2000")) {

                if(!noteUserInPortal){
                    JSONObject notesJSON =  newRequest.er.getResultJSON(EntityOperation.ADD);
                    Long noteId = (Long) notesJSON.optJSONObject("note").optLong("id");
                    createdBy = ServiceDeskUtil.getInstance().getUserId();

                    // The same id is written as both creator and updater, so the note appears to
                    // have been added and last edited by the mover.
                    updateNotesOriginalUsers(noteId, createdBy, createdBy);
                }

            }
            else{
                logger.log(java.util.logging.Level.INFO," move comment is not added as a Notes {0}", newRequest.er.getResultJSON(EntityOperation.ADD));
            }
        }
    }
    /**
     * In retain mode, the old request stays and the notification goes through the request
     * notification API for it. Otherwise the mail is composed here from the notifyReqOnRequestMove
     * template and sent directly to the old requester, and only if that notification is enabled.
     * Errors in the direct path are logged and never fail the move.
     */
    private void sendTicketMovedEmailNotification(WorkOrder newWoBean, WorkOrder oldWoBean, Long old_woID, Long toPortal, 
    								String movedByName, String moveComment, String moveConfiguration) throws Exception {
        Map<String, Object> inputForNotificaiton = new HashMap();
        inputForNotificaiton.put("ToInstanceId", toPortal);
        inputForNotificaiton.put("move_comment", moveComment);
        // Reads the current helpdesk from the thread context, which moveRequests has restored to
        // the source portal by now, so this is the name of the portal the request left.
        inputForNotificaiton.put("FromInstanceName", MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        inputForNotificaiton.put("moved_by", movedByName);
        inputForNotificaiton.put("RequestId", old_woID);
        inputForNotificaiton.put("NewRequestId", newWoBean.getId());
        
		HashMap<String, Object> inputData = new HashMap<>();
		inputData.put("move_data", inputForNotificaiton);
		inputData.put("move_configuration", moveConfiguration);
        
        if("retain".equalsIgnoreCase(moveConfiguration)){
		WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(old_woID, oldWoBean.getRequesterID(), "notifyReqOnRequestMove", null, 
			inputData, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), MDHThreadLocal.getHelpdesk(), oldWoBean, null);
        }else{
		try {
			if (NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove")) {
				String title = NotificationStringParser.getInstance().getSubjectConfiguration("notifyReqOnRequestMove");
				String content = NotificationStringParser.getInstance().getContentConfiguration("notifyReqOnRequestMove");
				// A missing subject or content template is treated as empty, so the replacements
				// below never work on null.
				title = (title == null) ? "" : title;
				content = (content == null) ? "" : content;
				title = getNotificationContent(inputForNotificaiton, title, false);
				if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					// Values are encoded for HTML only when HTML notifications are enabled. The
					// subject is always replaced without encoding.
					content = getNotificationContent(inputForNotificaiton, content, true);
				} else {
					content = getNotificationContent(inputForNotificaiton, content, false);
				}
				JSONObject notificationObject = new JSONObject();
				// Any remaining dollar placeholders are filled from the old request's bean. The
				// results come back in notificationObject as subject and description.
				RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(content, title, oldWoBean, notificationObject, "E-Mail");
				title = notificationObject.optString("subject");
				content = notificationObject.optString("description");
				// In plain-text mode, &quot; and &#39; left by the replacement are turned back
				// into quote characters.
				if (!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && title != null && content != null) {
					title = title.replace("&quot;","\"").replace("&#39;","'");
					content = content.replace("&quot;","\"").replace("&#39;","'");
				}
				String toAddress = NotificationFactory.getInstance().getNotifyToAddress(oldWoBean.getRequesterID(), "E-Mail");
				String ccAddress = WorkOrderAPIUtil.getInstance().getEmailCCOverBean(oldWoBean);
				// A recipient of "" or a lone "," means no usable address, so no mail is built.
				if (toAddress != null && !toAddress.equals("") && !toAddress.equals(",")) {
					OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(content).setCcAddress(ccAddress)
							.setSystemNotification(true);
					if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
						mailBuilder.setContentType("text/html");
					}
					OutgoingMail mail = mailBuilder.build();
					// A null message id means the mail was not sent. This is only logged; nothing
					// is retried.
					String messageID = NotificationFactory.getInstance().sendMail(mail);
					if (messageID != null) {
						logger.log(java.util.logging.Level.INFO, "Move request notification sent successfully");
					} else {
						logger.log(java.util.logging.Level.INFO, "Move request notification not sent");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to send move request notification", e);
		}
        }
    }
    
    /**
     * RequestId, NewRequestId and MovedRequestLink are replaced without the canEncode flag;
     * move_comment, FromInstanceName, ToInstanceName and moved_by use it.
     */
    public String getNotificationContent(Map inputData , String notificationContent, boolean canEncode) throws Exception {
        String modifiedNotificaitonContent = notificationContent;
        if(inputData.containsKey("move_comment")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , (String)inputData.get("move_comment"), "move_comment", canEncode);
        }
        if(inputData.containsKey("FromInstanceName")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , inputData.get("FromInstanceName"), "FromInstanceName", canEncode);
        }
        if(inputData.containsKey("ToInstanceId")){
            // Throws ClassCastException if ToInstanceId is not a Long.
            // sendTicketMovedEmailNotification always stores a Long there.
            Long toPortalId = (Long) inputData.get("ToInstanceId");
            String portalName= MDHSettings.getInstance().getHelpdeskName(toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , portalName, "ToInstanceName", canEncode);
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String movedRequestLink = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, (Long)inputData.get("NewRequestId"), toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , movedRequestLink, "MovedRequestLink");
        }
        if(inputData.containsKey("RequestId")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , (Long)inputData.get("RequestId")+"", "RequestId");
        }
        if(inputData.containsKey("NewRequestId")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , (Long)inputData.get("NewRequestId")+"", "NewRequestId");
        }
        if(inputData.containsKey("moved_by")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , (String)inputData.get("moved_by"), "moved_by", canEncode);
        }
        // The check looks for the plain text MovedDate anywhere in the content, not for a
        // delimited variable, so any occurrence triggers the time lookup.
        if(modifiedNotificaitonContent.contains("MovedDate")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent , ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(System.currentTimeMillis()), ""), "MovedDate");
        }
        return modifiedNotificaitonContent;
    }


    //History ADD
    private void addHistoryForMovement(WorkOrder oldWoBean, WorkOrder newWoBean, Long fromOrToPortalId ,  JSONObject movedByJSON, String operation)
    {
        try{
            DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
            Row moveHistoryRow = null;
            JSONObject woHistoryJson = new JSONObject();
            String portal_name;
            Long id;
            if("moved_from".equals(operation)){
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = oldWoBean.getId();
                woHistoryJson.put("created_time", oldWoBean.getCreatedTime());

                // Uses the mover's id from movedByJSON because the thread context at this point is
                // the destination portal owner.
                moveHistoryRow = WorkOrderUtil.getInstance().createHistoryRow(newWoBean.getId(), Long.valueOf(movedByJSON.getLong("id")), "MOVED");

            }else{
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = newWoBean.getId();
                moveHistoryRow = WorkOrderUtil.getInstance().createHistoryRow(oldWoBean.getId(), ServiceDeskUtil.getInstance().getUserId(), "MOVED");
            }
            String newPortalName = XSSEncoder.getInstance().encodeHTML(portal_name);
            // After HTML encoding, &quot; becomes a single quote, so a name containing double
            // quotes is shown with single quotes.
            newPortalName = newPortalName.replaceAll("&quot;", "'");
            woHistoryJson.put("id",id);
            woHistoryJson.put("portal_name", newPortalName);
            woHistoryJson.put("type", operation);
            // The diff row is keyed by the HISTORYID of the history row just created, and both are
            // added to one DataObject so they are stored together.
            Row historyDiffROw = WorkOrderUtil.getInstance().createHistoryDiffRow(moveHistoryRow.get("HISTORYID"), "MOVED", woHistoryJson.toString(), null);
            hisdaob.addRow(moveHistoryRow);
            hisdaob.addRow(historyDiffROw);
            ResourcesUtil.getInstance().add(hisdaob);
        }
        catch(Exception e){
            logger.log(java.util.logging.Level.SEVERE, "Error occurred while adding move request history", e);
        }
    }
   
//THis will be called when new request added as part of move
    private void insertWorkOrderMessageId(Long woId, String messageId, DataObject woDO) {
        try{
            Row woToMessageIdRow = new Row("WO_TO_MESSAGEID");
            woToMessageIdRow.set("MESSAGEID", messageId);
            woToMessageIdRow.set("WORKORDERID", woId);
            woDO.addRow(woToMessageIdRow);
        }
        catch(Exception ex){
            logger.log(Level.INFO, "messageId is not added"+ woId, ex);
        }

    }
    /**
     * Returns a new array without the ids that checkIfSystemMailId reports as system addresses.
     * For example, with three ids where the second is a system address, the first and third are
     * returned. Null input gives an empty array. If any step throws, the ids kept so far are
     * returned.
     */
    private JSONArray getValidMailIds(JSONArray mailIds){
        JSONArray validMailIds = new JSONArray();
        try{
            if(mailIds != null){
                for (int i = 0; i < mailIds.length(); i++) {
                    String mailIdToValidate = mailIds.getString(i);
                    if (!WorkOrderUtil.getInstance().checkIfSystemMailId(mailIdToValidate)) {
                        validMailIds.put(mailIdToValidate);
                    }
                }
            }
        }
        catch(Exception ex){
             logger.log(Level.INFO, "getValidMailIds Exception occurred", ex);
        }
        return validMailIds;
    }

}
