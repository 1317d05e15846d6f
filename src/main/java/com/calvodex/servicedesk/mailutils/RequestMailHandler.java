package com.calvodex.servicedesk.mailutils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every mail passes through the one shared instance. Per-mail state lives in the IncomingMail and
 * its RequestMail bean rather than in fields, and the methods pass those two objects along so each
 * stage sees what earlier stages decided: the thread flag, parent id, queue list and restriction
 * flag.
 */
public class RequestMailHandler {

    private static Logger logger = Logger.getLogger(RequestMailHandler.class.getName());
    /**
     * Created eagerly when the class loads; together with the private constructor this makes
     * getInstance the only way to reach the handler.
     */
    private static RequestMailHandler reqHandler = new RequestMailHandler();
    /**
     * Resolved once when the singleton is built and reused for subject parsing, queue lookup,
     * rejection mails and email-command parsing across all mails.
     */
    private MailAPI mailAPI = MailAPI.getInstance();

    private RequestMailHandler(){}

    public static RequestMailHandler getInstance(){
        return reqHandler;
    }

    /**
     * Entry point for one fetched mail. In a fixed order it decides whether the mail is a
     * self-sent notification, whether it threads onto an existing request, whether reopen or
     * bounce rules stop it, whether the sender may open new requests and whether the sender must
     * be created; only then does it hand over to processRequestAddition. A FetcherException is
     * rethrown untouched so its flags reach the fetcher, and any other exception is wrapped with
     * its message.
     */
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException{
        try{
            // The bean is stored on the mail before anything else because processRequestAddition
            // and later helpers read it back by casting moduleBean, and checkIsAddableRequest and
            // getParentDO write their findings into this same object.
            RequestMail requestMail = new RequestMail(incomingMail);
            incomingMail.moduleBean = requestMail;
            logger.log( Level.INFO, "handlemailobject called:::" );
            logger.log( Level.INFO, "module received::{0}", incomingMail.module );

            logger.log( Level.INFO, "IsAddableRequest started before processing incoming mail" );
            logger.log( Level.INFO, "getting parent do using messageid/replyid based notificationid" );
            // Looked up once from the message-id and reply-id based notification ids.
            // checkIsAddableRequest reads the notified request's queue from it, and getParentDO
            // uses it for the notification-table threading checks.
            DataObject parentDataObject = RequestMailUtil.getInstance().getWODOFromHeader(incomingMail);

            // A false result means the mail is a notification that must not become a request, so
            // the mail is dropped here before any subject parsing or threading work is done.
            if( !(checkIsAddableRequest(parentDataObject, incomingMail, requestMail)) ){
                throw new FetcherException("Since this is a notification mail sent from ServiceDesk, it is not processed as new request.", null, false, true, null, 1, 2);
            }

            // Mails already tagged for the Request module are parsed with the current title
            // format, and mails arriving from any other module with the older title format. A
            // parse failure is only logged, leaving parentId null so threading falls back to the
            // header checks.
            if("Request".equals(incomingMail.module)){
                try {
                    requestMail.parentId = mailAPI.getParentIdFromTitle(incomingMail.subject, "Request");
                }catch(Exception e){
                    logger.log( Level.SEVERE, "Exception occured while getting parentid:::", e.getMessage() );
                }
            }
            else{
                try{
                    requestMail.parentId = mailAPI.getParentIdFromOldTitle(incomingMail.subject);
                }catch(Exception e){
                    logger.log( Level.SEVERE, "Exception occured while getting parentid from OldTitle:::", e.getMessage() );
                }
            }

            // This must be decided before the module is overwritten just below. The flag later
            // makes handleAPICallForMailOperation move the mail's attachments into the Request
            // module. A null module is not treated as a redirect.
            if(incomingMail.module!=null && !incomingMail.module.equals("Request")) {
                incomingMail.isRedirectedFromOtherModule = true;
            }
            incomingMail.module = "Request";

            // getParentDO is where isThreaded, parentId and threadedReason get their values, and
            // every later step reads them.
            requestMail.parentDO= getParentDO(parentDataObject, incomingMail, requestMail);

            if (requestMail.isThreaded){
                // The sender's user id feeds the prediction check, which compares it with the
                // parent request's requester when the sender is a technician.
                Long fromAddrID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());

                // Bounced mail never runs the reopen prediction. When the returned JSON says a
                // prediction was made, the verdict is kept on the bean for
                // checkRequestReopenOption. It is also published in a fresh thread-local map under
                // reopenprediction, which replaces any map already set on the thread.
                if(!incomingMail.isBouncedMail && isZiaReopenPredictionRequired(requestMail.parentDO, fromAddrID)){
                    JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(requestMail.parentDO, incomingMail.htmlContent, true, fromAddrID);

                    if (ziaResult.getBoolean("isZiaPredicted")) {
                        requestMail.contentBasedReopenStatus = ziaResult.getString("reopenPrediction");
                        HashMap reopenMap = new HashMap();
                        reopenMap.put("reopenprediction", requestMail.contentBasedReopenStatus);
                        SDPThreadLocal.set(reopenMap);
                    }
                }

                // The reopen settings get the final word. A mail that threaded by subject or
                // headers can still be turned back into a new request here, based on the parent id
                // and the content-based verdict.
                requestMail.isThreaded = RequestMailUtil.getInstance().checkRequestReopenOption(requestMail.isThreaded, requestMail.parentId, requestMail.contentBasedReopenStatus);

                // Replies from a BCC recipient are handled only for mails that remain threaded
                // after the reopen decision.
                if (requestMail.isThreaded) {
                    mailAPI.replyFromBCCRecipient(incomingMail);
                }

               // A bounced or automatic mail that lost its thread because the parent may not be
               // reopened is not allowed to create a request. Instead a note describing it is
               // added to the parent, and processing of this mail ends. An empty return path gives
               // the bounce wording with subject and sent time. An auto-submitted header gives the
               // automatic-mail wording, which also names the sender. With neither header, the
               // note is added with empty content.
               if (!requestMail.isThreaded && incomingMail.isBouncedMail) {
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    String noteContent = "";

                    if (incomingMail.getAllHeaders().containsKey("return-path") && "<>".equals(String.valueOf(incomingMail.getAllHeaders().get("return-path")))) {
                        noteContent = bnd.getString("sdp.request.bounce.mail.info") + "<br><br>" + bnd.getString("sdp.request.note.mail.title") + "<br><br>" + bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>"
                            + bnd.getString("sdp.admin.schedule.time") + " "
                            + ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(), "N/A");
                    } else if (incomingMail.getAllHeaders().get("auto-submitted") != null) {
                        noteContent = bnd.getString("sdp.request.auto.mail.info") + "<br><br>" + bnd.getString("sdp.request.note.mail.title") + "<br><br>" + bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>"
                            + bnd.getString("sdp.itil.common.from") + " " + incomingMail.getFromAddress() + "<br>"
                            + bnd.getString("sdp.admin.schedule.time") + " "
                            + ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(), "N/A");
                    }
                    // The note is written as the system user on the parent id found during
                    // threading. The exception that follows uses the two-flag constructor, unlike
                    // the other drops in this method.
                    RequestNotesAPIUtil.getInstance().addNotes(requestMail.parentId, noteContent, ServiceDeskUtil.getInstance().getSystemUser(), "true", "on", Boolean.FALSE, Boolean.FALSE);
                    throw new FetcherException("This is a bounced mail and tried to reopen the already resolved / closed request. Hence, a notes has been to the request and proceed to the next mail", null, false, false);
                }
            }

            // Sender and subject restrictions apply only to mails that would open a new request.
            // An email command (parser enabled and parser string in the subject) is not rejected
            // yet: restrictNewRequest is set so commands on existing requests can still run, while
            // the paths that add a request check this flag and send the rejection instead.
            if (!requestMail.isThreaded && !(mailAPI.checkNewRequestRestriction(incomingMail.getFromAddress(), incomingMail.subject))) {
               if(!requestMail.emailParserEnabled || !requestMail.subjectContainsParserString){
                    mailAPI.sendRequestRejectionMail(incomingMail);
                    throw new FetcherException("No new request creation is allowed from this mail address. Hence, moving to the next mail", null, false, true, null, 1, 2);
                }
                else{
                    requestMail.restrictNewRequest=true;
                }
            }

            // A sender is created only when they have no user id and processing mail from new
            // users is allowed. Otherwise a null userId is carried forward unchanged.
            if (incomingMail.userId == null && incomingMail.processMailFromNewUser ) {
                String address = incomingMail.getToAddress();
                if (ServiceDeskUtil.isMSPOrSCP()) { // need to fetch account from to or cc address now
                    StringBuffer toAddressBuffer = new StringBuffer();

                    // appending To address
                    if (address != null && !address.equalsIgnoreCase("Not Provided")) {
                        toAddressBuffer.append(address);
                    }

                    // appending cc address after the To address
                    address = incomingMail.getCcAddress();
                    if (address != null && !address.equalsIgnoreCase("Not Provided")) {
                        if (toAddressBuffer.length() != 0) {
                            toAddressBuffer.append(",");
                        }
                        toAddressBuffer.append(address);
                    }

                    address = toAddressBuffer.toString();
                }
                // Returns null when the sender cannot be added; the request then falls back to the
                // system user as requester.
                incomingMail.userId = mailAPI.getAddedUserID(incomingMail.getFromAddress(), address, incomingMail.getSenderName());
                if (incomingMail.userId == null) {
                    logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
                    logger.log(Level.FINE, "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");
                    // A localized line naming the original sender is prefixed to the HTML body,
                    // which keeps the sender visible because the requester field no longer
                    // identifies them.
                    incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
                    requestMail.isSystemRequester = true;

                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    String systemString = bnd.getString("mdh.mail.system.requester", new Object[]{incomingMail.getFromAddress()});
                    incomingMail.htmlContent= systemString+incomingMail.htmlContent;
                }
                // This is reached only if even the system user lookup yields null; the mail is
                // then dropped.
                if (incomingMail.userId == null) {
                    String msg = "Contact availability check failed. Mail not processed further";
                    logger.log(Level.INFO, msg);
                    throw new FetcherException(msg, null, false, true, null, 1, 2);
                }
            }
            processRequestAddition(incomingMail);
        }
        catch(FetcherException me){
            throw me;
        }
        catch (Exception ex) {
            throw new FetcherException("Exception occurred in RequestMailHandler : "+ex.getMessage(), ex);
        }
    }

    /**
     * Works out whether the mail continues an existing request and returns the parent's
     * DataObject, the notification DataObject, or null when nothing matched. Checks run in a fixed
     * priority, and each runs only if the earlier ones failed: subject id, In-Reply-To against
     * stored message ids, reply notification id, References against stored message ids, then the
     * References notification id. Every check after the subject is skipped when
     * canCheckInReplyToForConversation is false. The winning check is recorded in threadedReason.
     */
    private DataObject getParentDO(DataObject parentDataObject, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
        DataObject dataO =null;
        // A subject id counts only when it resolves to a non-empty work order DataObject.
        // Otherwise parentId is kept, but the mail is not yet threaded.
        if (requestMail.parentId != null) {
            dataO = RequestMailUtil.getInstance().getWODOFromParentID(requestMail.parentId, incomingMail);
            if(dataO!=null && !dataO.isEmpty()){
                requestMail.isThreaded = true;
                requestMail.threadedReason = MailThreadedReason.SUBJECT;
            }
        }

        logger.log(Level.INFO, "isThreadedReq (after mail subject check) :: {0} ", requestMail.isThreaded);

        if(incomingMail.canCheckInReplyToForConversation) {
            if(!requestMail.isThreaded && incomingMail.canCheckInReplyToForConversation) {
                // The In-Reply-To message-id lookup depends on the subject carrying a request id.
                // With no id from either the earlier parse or getIDFromTitle, this block is
                // skipped.
                Long parentID = requestMail.parentId != null ? requestMail.parentId : mailAPI.getIDFromTitle(incomingMail.subject, "Request");
                if (parentID != null) {
                    boolean isParentIdInHelpdeskRange = false;
                    // Range map keys are starts, and values are inclusive ends. For example, with
                    // a range of 1000 to 1999, a subject id of 1500 is inside, so the stored
                    // message-id lookup is skipped. An id of 2500, outside every range, lets the
                    // In-Reply-To value be matched against WO_TO_MESSAGEID.
                    Map<Long, Long> rangeMap = MDHSettings.getInstance().getAllowedRange();
                    for (Long start : rangeMap.keySet()) {
                        Long end = rangeMap.get(start);
                        if (parentID >= start && parentID <= end) {
                            isParentIdInHelpdeskRange = true;
                            break;
                        }
                    }
                    if (incomingMail.getInReplyTo() != null && !isParentIdInHelpdeskRange) {
                        // Stored message ids are joined to WorkOrder so that only rows whose work
                        // order has ISPARENT TRUE can match the In-Reply-To value; a child request
                        // never becomes the thread parent here.
                        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
                        sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));

                        Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"},
                                new String[]{"WORKORDERID"}, 1);
                        sq.addJoin(woJoin);

                        Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), incomingMail.getInReplyTo(), 0);
                        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));

                        sq.setCriteria(crit);
                        DataObject dobj = DataAccessUtil.getInstance().get(sq);

                        if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
                            // Only the first matching row is used. Unlike the subject check, the
                            // thread is marked without testing whether the reloaded parent
                            // DataObject is empty.
                            Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
                            dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);

                            requestMail.isThreaded = true;
                            requestMail.parentId = woId;
                            requestMail.threadedReason = MailThreadedReason.IRT_PARENT;
                        }
                    }
                }
                logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the wo_to_messageid table) :: {0}", requestMail.isThreaded);
            }

            //This is to check whether this thread is exact continuation of the notification
            if(!requestMail.isThreaded){
                // This path relies on the header-based DataObject fetched by the caller. It maps
                // the reply notification id to a work order through Notify_WorkOrder, then looks
                // that work order up in the same DataObject.
                if(incomingMail.notificationIdForReplyId != null) {// there is notification id so find woid from notification table
                    dataO = parentDataObject;
                    Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"),incomingMail.notificationIdForReplyId,0);
                    Long woId = (Long) dataO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
                    Criteria woCri = new Criteria(new Column("WorkOrder", "WORKORDERID"),woId,0);
                    Row woRow = dataO.getRow("WorkOrder", woCri);
                    logger.log( Level.FINE, "WO Row for notificationID {0},{1}",new Object[]{incomingMail.notificationIdForReplyId,woRow} );
                    if (woRow != null) {
                        // parentId is taken even when checkTrash returns false. A later email
                        // command without an explicit id can then still target this request,
                        // although the mail is not threaded.
                        requestMail.parentId = woId;
                        if(WorkOrderUtil.getInstance().checkTrash(woId)){
                            requestMail.isThreaded = true;
                            requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
                        }
                    }
                }
                logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the notification table) ::: {0}", requestMail.isThreaded);
            }

            // References are tried only when no earlier check matched and the header is present.
            // canCheckReferencesAgainstParentEntity can turn off the message-id lookup while the
            // outcome is still logged.
            if(!requestMail.isThreaded && incomingMail.getReferencesHeader() != null){
                if(incomingMail.canCheckReferencesAgainstParentEntity) {
                    ArrayList<String> referenceMsgIdList = MailAPI.getInstance().parseReferencesHeader(incomingMail.getReferencesHeader());
                    if (!referenceMsgIdList.isEmpty()) {
                        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
                        sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));

                        Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"},
                            new String[]{"WORKORDERID"}, 1);
                        sq.addJoin(woJoin);

                        // The criteria is built from every message id parsed out of References and
                        // restricted to parent work orders, so one query covers the whole header.
                        Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), 8);
                        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));       // to consider only parent request

                        sq.setCriteria(crit);
                        DataObject dobj = DataAccessUtil.getInstance().get(sq);
                        if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {    // only the first row is considered
                            // With several matches, the rows are sorted by WORKORDERID descending,
                            // so the first row is the newest request. For example, references
                            // matching requests 105 and 230 thread the mail onto 230.
                            if (dobj.size("WO_TO_MESSAGEID") > 1) {   // taking the latest request id, so doing a DESC sort based on WORKORDERID
                                SortColumn sc = new SortColumn(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), false);
                                dobj.sortRows("WO_TO_MESSAGEID", new SortColumn[]{sc});
                            }
                            Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
                            dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
                            // Here the thread flag follows the reloaded DataObject. A stored
                            // message id whose request no longer loads leaves the mail unthreaded
                            // and parentId unchanged.
                            requestMail.isThreaded = !dataO.isEmpty();
                            if (requestMail.isThreaded) {
                                requestMail.parentId = woId;
                                requestMail.threadedReason = MailThreadedReason.REF_PARENT;
                            }
                            logger.log(Level.INFO, "Parent woId in Reference Header : {0}", requestMail.parentId);
                        }
                    }
                }
                logger.log(Level.INFO, "isThreadedReq (after mail Reference Header check in wo_to_messageid table) ::: {0}", requestMail.isThreaded);
            }

            // This is the same lookup as the reply notification check, driven by the
            // References-derived notification id. Here parentId changes only when the row exists
            // and checkTrash returns true.
            if(!requestMail.isThreaded && incomingMail.notificationIdForReferenceId != null){
                dataO = parentDataObject;
                Long woId = (Long) dataO.getValue("Notify_WorkOrder", "WORKORDERID", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"),incomingMail.notificationIdForReferenceId,0));
                Row woRow = dataO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woId,0));
                logger.log( Level.FINE, "WO Row for notificationID {0} -> {1}",new Object[]{incomingMail.notificationIdForReferenceId,woRow} );
                if(woRow != null && WorkOrderUtil.getInstance().checkTrash(woId)){
                    requestMail.parentId = woId;
                    requestMail.isThreaded = true;
                    requestMail.threadedReason = MailThreadedReason.REF_NOTIFY;
                }
                logger.log(Level.INFO, "isThreadedReq (after references mail header check in the notification table) ::: {0}", requestMail.isThreaded);
            }
        }
        else{
            logger.log(Level.INFO, "isThreadedReq :: false - since in-reply-to based conversation addition is disabled");
        }
    // Callers store this as requestMail.parentDO. It is the subject or header parent, the shared
    // notification DataObject when a notification check ran, or null.
    return dataO;
    }

    /**
     * Decides whether the mail may create a request and stores the recipient queue list on the
     * bean for handleRequestCreateOperation. A notification from this same instance, matched by
     * header, is refused outright. A notification about a request on this server is refused unless
     * it was also addressed to another queue. For example, recipients map to queues 10 and 20 and
     * the notified request sits in queue 10. Queue 10 is removed and 20 remains, so the mail is
     * addable and one request is later made for queue 20. With only queue 10, the list empties and
     * the mail is refused.
     */
    private boolean checkIsAddableRequest(DataObject parentDO, IncomingMail incomingMail, RequestMail requestMail) throws FetcherException {
        try{
            if (incomingMail.getAllHeaders().containsKey("sdp-system-mail")) {
                logger.log(Level.INFO, "This is a notification mail from the SDP application matched based on sdp-system-mail header.");
                logger.log(Level.INFO, "Going to check whether the notification is from same application instance");

                String instanceIdHeaderValue=incomingMail.getAllHeaders().get("sdp-instance-id");
                String currentInstanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
                logger.log(Level.INFO, "sdp-instance-id header value :: {0}", incomingMail.getAllHeaders().get("sdp-instance-id"));
                logger.log(Level.INFO, "current instance id :: {0}", currentInstanceId);

                // The current instance id is compared with the header value. A missing header
                // compares unequal, so such a mail is treated as coming from another instance and
                // goes on to the queue checks.
                if (currentInstanceId.equals(instanceIdHeaderValue)) {
                    logger.log(Level.INFO, "This notification mail is from the same application instance. Hence, not going to process this mail");
                    return false;
                } else {
                    logger.log(Level.INFO, "This notification mail is from different application instance. Hence, going to process this mail");
                }
            }

            ArrayList<Long> queueList = mailAPI.getQueueIdsForEmail(incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress());

            boolean isAddableRequest = true;
            Long remove_queue_id =null;
            //getting the queue id of the notified request based on notificationid.

            if(incomingMail.notificationIdForMessageId != null && !parentDO.isEmpty()){
                // The notified request's queue is read only when the mail carries a message-id
                // based notification id and the shared DataObject has rows. The work order is
                // found first through Notify_WorkOrder, then its WorkOrder_Queue row is read.
                Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"),incomingMail.notificationIdForMessageId,0);
                Long woId = (Long) parentDO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
                Criteria queueCri = new Criteria(new Column("WorkOrder_Queue", "WORKORDERID"),woId,0);
                remove_queue_id=(Long)parentDO.getValue("WorkOrder_Queue", "QUEUEID", queueCri );
            }

            if(remove_queue_id != null){
                isAddableRequest = false;
                // A notification about an existing request never threads through this path. The
                // flag is cleared here, before getParentDO sets it again from its own checks.
                requestMail.isThreaded = false;
                if(queueList.contains(remove_queue_id)){
                    // remove is called with a Long, so it removes by value, not by index.
                    queueList.remove(remove_queue_id);
                    logger.log(Level.INFO,"This is a notification mail from this server but this mail contains same sender queue recepient. So no need to add that as a new request . Notification for {0}",remove_queue_id);
                }else{
                    logger.log(Level.INFO,"This is a notification mail from this server but this mail  doesn't contains same sender & Recepient queue . Notification for {0}",remove_queue_id);
                }

            }   
            // Any remaining recipient queue overrides the refusal, because the mail was also
            // addressed to a queue other than the notified request's own.
            if(queueList.size() > 0){
                logger.log(Level.INFO,"This mail contains more than one queue recepient . Notification for {0}",remove_queue_id);
                isAddableRequest = true;
           
            }
            
            // This check comes after the queue override and wins over it. A notification id whose
            // request yields no queue makes the mail unaddable even when recipient queues remain.
            if(remove_queue_id == null ){
                if(incomingMail.notificationIdForMessageId != null){
                   logger.log(Level.INFO,"This is a notification mail from this server but this mail not contains queue recepient .So check for normol notification check ");
                   isAddableRequest =  false;
                }
                 
            }
            
                
            // The list is stored even when the mail is refused. An empty list later means a single
            // request without a queue-specific group.
            requestMail.queueList = queueList;
            return isAddableRequest;
        }
        catch(Exception ex){
            throw new FetcherException("Exception occurred while checking for the notification mail",ex);
        }
    }

    // Creates a new request from the mail, or performs the email command parsed from it
    private void processRequestAddition(IncomingMail incomingMail) throws FetcherException {
        // There are three possible outcomes: a conversation on a threaded parent, an email command
        // (close, pickup, edit or add) run under the sender's own credential, or a fallback
        // request created as the system user. A command that fails, lacks permission or throws
        // falls through to the fallback, which is why most failure branches only log and do not
        // return.
        try {
            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
            Long emailModeID = null;
            WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
            // The mode named E-Mail is found by scanning the mode map case-insensitively. If no
            // such mode exists, emailModeID stays null and the requests get no mode.
            Hashtable modes = woUtil.modeDefinition(null, false, "internal_name");
            Iterator iter = modes.keySet().iterator();
            while (iter.hasNext()) {
                Long modeId = (Long) iter.next();
                String modeName = (String) modes.get(modeId);
                if ("E-Mail".equalsIgnoreCase(modeName)) {
                    emailModeID = modeId;
                    break;
                }
            }
            // Bounced mail marks the thread-local map so notifications for whatever request this
            // mail produces are suppressed.
            if (incomingMail.isBouncedMail){
                setStopNotificationVariable(incomingMail);
            }

            boolean parseAsConversation= true;
            WorkOrder requestMailPropertyBean = null;
            // Commands are parsed before the threading decision, because a mail carrying a command
            // must not be filed as a conversation even when a parent was found. A parsed
            // description replaces the mail body, so hasInline is cleared to keep inline images
            // from overwriting it later.
            if( requestMail.emailParserEnabled && requestMail.subjectContainsParserString ){
                requestMailPropertyBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                MailAPI.getInstance().parseEmailCommands(incomingMail, requestMailPropertyBean);
                String woDescription = requestMailPropertyBean.getDescription();
                if(woDescription != null && !woDescription.equals("") && incomingMail.hasInline){
                    incomingMail.hasInline = false;
                }
                String operation = requestMailPropertyBean.optString("operation");
                // Only an empty operation keeps the mail eligible for the conversation path;
                // optString yields an empty string when no operation was parsed.
                parseAsConversation=operation.isEmpty();
            }
            // Threaded mails without a command end here as a conversation on the parent, and
            // nothing below runs.
            if (requestMail.isThreaded && requestMail.parentId != null && parseAsConversation) {
                RequestMailUtil.getInstance().addConversationViaAPI(incomingMail, Boolean.TRUE);
                return;
            }

            
            // Fallback bean used when no command completes. It always carries the raw subject and
            // the cleaned mail body.
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

            WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
            woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);//RequestTemplate mandatory fields are not checked while creating requests from Email
            HashMap transientMap = new HashMap();
            //setting boolean to know the action invoked from mail
            woTrans.setIsFromMail(Boolean.TRUE);
            // These transient flags relax the requester, template and validity checks and mark the
            // call as internal and from mail. The same object is cloned per queue group later, so
            // every created request carries them.
            woTrans.setIgnoreInvalidFieldsForRequester(Boolean.TRUE);
            woTrans.setSkipValidTemplateCheck(Boolean.TRUE);
            woTrans.setIsInternalAPICall(Boolean.TRUE);
            if (incomingMail.isBouncedMail){
                woTrans.setIsCreatedFromBouncedMail(Boolean.TRUE);
            }
            woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

            //Set subject as is for all
            woBean.setSubject(incomingMail.subject);

           // The cleaned HTML is also kept in mailDescription, because the add command reuses it
           // when the parsed bean has no description.
           String mailDescription = new String(incomingMail.htmlContent);
            if( mailDescription != null && !"".equals(mailDescription)){
                mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
                woBean.setDescription(mailDescription);
            }

            woBean.setModeID(emailModeID);
            // The fallback add runs as the system user, while email commands run as the sender's
            // own user id.
            Long userIdForAddAPI = ServiceDeskUtil.getInstance().getSystemUser();
            //Checking for mail parser.
            logger.log( Level.INFO, "Going to check email parsing of content..." );
            Long emailUserId = incomingMail.userId;

            try{
                if( !requestMail.emailParserEnabled ){
                    logger.log( Level.INFO, "Mail parser content not enabled.  Hence going for normal mail process ." );
                }
                else{
                    // Login is looked up before the subject check, so the parser-string failure
                    // and the login failure below are reported separately.
                    Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin( incomingMail.userId );
                     logger.log( Level.INFO, "User id : {0} " ,new Object[]{incomingMail.userId});
                    if( !requestMail.subjectContainsParserString ){
                        logger.log( Level.SEVERE, "Email subject does not contain the email parser string.  Hence processing as normal email request." );
                    }
                    else{
                        logger.log( Level.INFO, "Going to replace the parse string with empty string" );
                        String replaceStr = mailAPI.getSubjectString();
                        // The parser string is stripped from the subject before any command runs.
                        // The fallback bean already holds the unstripped subject, whereas the add
                        // command later reads the stripped one.
                        incomingMail.subject = mailAPI.replaceParseString( incomingMail.subject, replaceStr );
                        // Each failed precondition below only logs and writes an error log entry.
                        // Execution then leaves the try block and reaches the fallback add.
                        if( loginRow == null ){
                            String errorStr = "Though the email parser is enabled and email subject contains parser string, login is not enabled for the email requester , hence going to process as normal email";
                            logger.log( Level.SEVERE, errorStr );
                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
                        }
                        else if( requestMailPropertyBean == null || requestMailPropertyBean.length() == 0 ){
                            String errorStr = "Though email parser is enabled, user has login, email subject contains parse string, there is no parseable keys present in the email.  Hence proceeding with normal email processing.";
                            logger.log( Level.SEVERE, errorStr );
                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
                        }
                        else{
                            String loginName = (String)loginRow.get( "NAME" );
                            String domainName = (String)loginRow.get( "DOMAINNAME" );
                            // A null domain is replaced with a hyphen before the credential is
                            // loaded.
                            if( domainName == null ){
                                domainName = "-";
                            }
                            // The loaded credential must not outlive this mail. The finally block
                            // after this try flushes it on every exit, including the returns after
                            // a successful command.
                            HdSDAuthorizationUtil.getInstance().loadUserCredential(loginName, domainName);
                            if( AuthUtil.getUserCredential() == null ){
                                String errorStr = "No credential present for the user.  Hence processing mail in normal mode";
                                logger.log( Level.SEVERE, errorStr );
                                HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Error in parsing email.",errorStr  );
                            }
                            else{
                                logger.log( Level.INFO, "Credential for user got loaded");
                                // Without an operation key, the command defaults to adding a
                                // request. An explicit operation is removed from the bean so it is
                                // not sent as a request field. Operation names are matched
                                // case-insensitively.
                                String operation = (String)requestMailPropertyBean.opt( "operation" );
                                if( operation == null ){
                                    operation = "AddRequest";
                                }
                                else{
                                    requestMailPropertyBean.remove("operation");
                                }
                                // Close takes its id from the parsed workOrderID or, failing that,
                                // from the thread parent, and requires the ClosingRequest role.
                                if( operation.equalsIgnoreCase("CloseRequest") ){
                                    String woId = null;
                                    if(requestMailPropertyBean.has("workOrderID")) {
                                        woId = requestMailPropertyBean.getString("workOrderID");
                                    }

                                    if(woId==null && requestMail.parentId!=null){
                                         woId=requestMail.parentId.toString();
                                    }
                                    if( ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest") ){
                                        if( woId == null || "".equals(woId.trim()) ){
                                            String result = "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
                                            logger.log( Level.SEVERE, result );
                                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request close operation through email.", result );
                                        }
                                        else{
                                            // parentId is replaced by the checkParentRequest
                                            // result, which the edit branch uses to map a child
                                            // request to its parent. The permission check and log
                                            // text still use the id as sent.
                                            requestMail.parentId=new Long( woId );
                                            requestMail.parentId = WorkOrderUtil.getInstance().checkParentRequest(requestMail.parentId);
                                            // Every key except closure_info and is_fcr is removed,
                                            // so a close command cannot change other fields. Keys
                                            // are gathered first and removed afterwards, so the
                                            // bean is not changed while its key iterator is in
                                            // use.
                                            ArrayList<String> keyList = new ArrayList<>();
                                            Iterator it = requestMailPropertyBean.keys();
                                            while( it.hasNext() ){
                                                String key = (String) it.next();
                                                if( "closure_info".equalsIgnoreCase(key) || "is_fcr".equalsIgnoreCase(key) ){
                                                    continue;
                                                }
                                                keyList.add( key );
                                            }
                                            for( String key : keyList){
                                                requestMailPropertyBean.remove( key );
                                            }
                                            String result = "Request : " + woId +" is tried to get closed through email";
                                            logger.log(Level.INFO, result);
                                            ServiceDeskUtil.getInstance().populateSystemLog( "MAIL_FETCHING", "", "Request close operation through email.", result, 2, 2 );
                                            boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission( Long.valueOf( Long.parseLong( woId ) ) );
                                            if( permissionGranted ){
                                                // The close is sent as an UPDATE with the close
                                                // convenience operation on the parent id. A null
                                                // result means success and ends processing; an error
                                                // JSON falls through to the fallback add.
                                                JSONObject resultJson = handleAPICallForMailOperation( requestMailPropertyBean, null, EntityOperation.UPDATE, incomingMail.userId, "Close Request", "e-mail", Boolean.TRUE,requestMail.parentId, WOConvenienceOperations.CLOSE.getURLString(),Boolean.TRUE, incomingMail, requestMail);
                                                if(resultJson == null) {
                                                    result = "Request : " + woId +" successfully closed through email.";
                                                    logger.log(Level.INFO, result);
                                                    ServiceDeskUtil.getInstance().populateSystemLog( "MAIL_FETCHING", "", "Request close operation through email success.", result, 2, 2 );
                                                    return;
                                                }
                                                else{
                                                    result =  "Failed to close the request : "+woId+" through email. Failure reason : " +resultJson.optString("message");
                                                    logger.log( Level.INFO,  result);
                                                    HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request close operation through email failed.", result );
                                                }
                                            }
                                            else{
                                                result = "User does not have enough permission to perform the Close operation over the request "+woId+".  Going to proceed with normal mail processing";
                                                logger.log( Level.SEVERE, result );
                                                HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request Close operation through email failed.", result );
                                            }
                                        }
                                    }
                                    else{
                                        // Without the role, the credential is dropped at once. A
                                        // valid id turns the mail into a conversation recorded as
                                        // an email command, and a missing id falls through to the
                                        // fallback add.
                                        String result = "User does not have permission to close the request.  Hence going to process as normal email";
                                        logger.log( Level.SEVERE, result );
                                        HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request close operation through email.", result );
                                        logger.log( Level.INFO, "Flushing the credentials in the thread ( if present )" );
                                        AuthUtil.flushCredentials();
                                        if (woId==null || "".equals(woId.trim())){
                                            result = "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
                                            logger.log( Level.SEVERE, result );
                                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request close operation through email.", result );
                                        } else {
                                            RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                                            requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
                                            return;
                                        }
                                    }
                                }
                                else if(operation.equalsIgnoreCase("PickupRequest")){
                                    // Pickup mirrors close but needs the AssigningTechnician role.
                                    // It sends no bean fields and passes the transient map, using
                                    // the pickup convenience operation on the id as sent.
                                    String woId = null;
                                    if(requestMailPropertyBean.has("workOrderID")) {
                                        woId = requestMailPropertyBean.getString("workOrderID");
                                    }

                                    if(woId==null && requestMail.parentId!=null){
                                        woId=requestMail.parentId.toString();
                                    }
                                    if( ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician") ){
                                        if( woId == null || "".equals(woId.trim()) ){
                                            String result = "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
                                            logger.log( Level.SEVERE, result );
                                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request pick up operation through email failed.", result );
                                        }
                                        else{
                                            requestMail.parentId=new Long( woId );
                                            String result = "Request : "+woId+" is tried to get picked up through email from email address : " + incomingMail.getFromAddress();
                                            logger.log( Level.INFO, result );
                                            ServiceDeskUtil.getInstance().populateSystemLog( "MAIL_FETCHING", "", "Request pickup operation through email.", result, 2, 2 );
                                            boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission( Long.valueOf(Long.parseLong( woId)));
                                            if( isPermissionGranted ){
                                                JSONObject resultJson = handleAPICallForMailOperation( null, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Pickup Request", "e-mail", true,new Long(woId), WOConvenienceOperations.PICKUP.getURLString(),Boolean.TRUE, incomingMail, requestMail);
                                                if(resultJson == null) {
                                                    result = "Request : "+woId+" is pickedup successfully through email.";
                                                    logger.log( Level.INFO,  result );
                                                    ServiceDeskUtil.getInstance().populateSystemLog( "MAIL_FETCHING", "", "Request pickup operation through email success.", result, 2, 2 );
                                                    return;
                                                }
                                                else{
                                                    result = "Failed to pickup Request : "+woId+" through email. Going for normal email processing. Reason : "+ resultJson.optString("message");
                                                    logger.log( Level.SEVERE,  result );
                                                    ServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request pickup operation through email failed.", result );
                                                }
                                            }
                                            else{
                                                result = "User does not have enough permission to perform the pickup operation over the request "+woId+".  Going to proceed with normal mail processing";
                                                logger.log( Level.SEVERE, result );
                                                HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request pickup operation through email failed.", result );
                                            }
                                        }
                                    }
                                    else{
                                        String result = "User does not have permission to pickup the request.  Hence going to process as normal email";
                                        logger.log( Level.SEVERE,  result );
                                        HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request pick up operation through email failed.",result);
                                        logger.log( Level.INFO,  "Flushing the credentials in the thread ( if present )" );
                                        AuthUtil.flushCredentials();
                                        if (woId==null || "".equals(woId.trim())){
                                         result =  "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
                                            logger.log( Level.SEVERE,  result);
                                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request pick up operation through email failed.", result );
                                        } else {
                                            RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                                            requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
                                            return;
                                        }
                                    }
                                }
                                else if(operation.equalsIgnoreCase("EditRequest")){
                                    // workOrderID is taken out of the bean right after it is read,
                                    // so it is not treated as a field to update. It is put back
                                    // later with the resolved parent id.
                                    String requestIdStr = null;
                                    if(requestMailPropertyBean.has("workOrderID")){
                                        requestIdStr = (String)requestMailPropertyBean.get("workOrderID");
                                        requestMailPropertyBean.remove( "workOrderID" );//remove it from workorderbean after retrieving it.
                                    }
                                    if(requestIdStr==null && requestMail.parentId!=null){
                                        requestIdStr=requestMail.parentId.toString();
                                    }
                                    logger.log( Level.INFO, "Going to update the request : {0} through email",new Object[]{requestIdStr});
                                    // A null id skips the whole edit with no further logging. An
                                    // unparsable id logs and leaves requestId null, which leads to
                                    // the invalid-id message.
                                    if( requestIdStr != null ){
                                        Long requestId = null;
                                        try{
                                            requestId = new Long( requestIdStr );
                                            requestMail.parentId=requestId;
                                        }
                                        catch(Exception e){
                                            logger.log( Level.SEVERE, "Improper request id passed in email parsing.  Hence going to process as normal email : {0}",requestIdStr);
                                        }
                                        if(requestId != null){
                                            // Edits on a child request are redirected to its
                                            // parent. A null result means neither exists, and the
                                            // mail falls back to a normal request.
                                            Long requestIdNew = WorkOrderUtil.getInstance().checkParentRequest(requestId);
                                            if( requestIdNew!=null ){
                                                if (!requestIdNew.equals(requestId)){
                                                    logger.log( Level.SEVERE, "The request id received in the email is that of child request : {0}.  Hence changing the request id to parent request : {1}", new Object[]{requestId,requestIdNew} );
                                                    requestId = requestIdNew;
                                                }

                                                // Users who cannot modify the request at all have
                                                // their mail filed as a conversation instead, after
                                                // the credential is dropped.
                                                if( HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)  ) {
                                                    //Adding the permission checking for the support users.
                                                    boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission( requestId );
                                                    if( isPermissionGranted ){

                                                        // The update reason records the parsed content, with
                                                        // a memo from the mail placed first and separated by
                                                        // two breaks. For example, memo Done on request 42
                                                        // gives Done<br><br>The request with request id : 42
                                                        // is updated through email. followed by the parsed
                                                        // content.
                                                        String updatedMemo = "The request with request id : "+requestId+" is updated through email.";
                                                        updatedMemo += "Content received in email : "+requestMailPropertyBean +".";
                                                        if(requestMailPropertyBean.has("memo")){
                                                            String memo = requestMailPropertyBean.getString("memo");
                                                            updatedMemo = memo + "<br><br>" +updatedMemo;
                                                        }
                                                        // The resolved parent id is written back, then
                                                        // fields not allowed for the operation are removed
                                                        // before the closed-status, due-time and status
                                                        // checks run.
                                                        requestMailPropertyBean.put( "workOrderID", requestId);
                                                        //Note: Invalid field for operation will be removed here.
                                                        RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);
                                                        requestMailPropertyBean.setUpdateReason( updatedMemo );
                                                        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                                                        // Status ids are compared as strings against the
                                                        // Closed status id. Editing a closed request without
                                                        // EditClosedRequest ends as a conversation.
                                                        String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
                                                        //A closed request can be updated only by users having the EditClosedRequest role
                                                        if( oldStatus != null && ( oldStatus.equals(String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Closed")))) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest") ){
                                                            logger.log( Level.INFO,  "Flushing the credentials in the thread ( if present )" );
                                                            AuthUtil.flushCredentials();
                                                            logger.log( Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
                                                            requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
                                                            RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                                                            return;                                                                              
                                                        }
                                                        else {
                                                            //Remove due time, due time is only considered when user having Modify due time permission
                                                            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("due_by_time")){
                                                                requestMailPropertyBean.remove( "due_by_time" );
                                                            }
                                                            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("first_response_due_by_time")){
                                                                requestMailPropertyBean.remove("first_response_due_by_time");
                                                            }
                                                            //Checking whether user can update status field or not.
                                                            JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
                                                            // optJSONObject returns null for a missing status,
                                                            // and JSONObject.NULL.equals treats null as equal,
                                                            // so this block runs only when a status object was
                                                            // sent. The id field wins over the name, and a name
                                                            // is mapped through the status id-to-name table. An
                                                            // unresolved status, or one the user lacks the role
                                                            // for, is removed; only the status is dropped, and
                                                            // the rest of the edit proceeds.
                                                            if(!JSONObject.NULL.equals(statusJson)){
                                                                Long statusId = null;
                                                                if (statusJson.has("id") && statusJson.opt("id") != null) {
                                                                    statusId = statusJson.optLong("id");
                                                                } else if (statusJson.has("name") && statusJson.optString("name") != null) {
                                                                    String statusName = statusJson.optString("name");
                                                                    Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
                                                                    if (serviceDeskId != null) {
                                                                        statusId = (Long) serviceDeskId;
                                                                    }
                                                                }
                                                                if (statusId == null) {
                                                                    requestMailPropertyBean.remove("status");
                                                                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
                                                                    requestMailPropertyBean.remove("status");
                                                                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                                                    // To cancel, a requester needs the
                                                                    // AllowToCancelDirectly setting. Anyone else needs
                                                                    // the CancelRequest role, and the current status
                                                                    // must be a pending one.
                                                                    if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                                                                        if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")) {
                                                                            requestMailPropertyBean.remove("status");
                                                                        }
                                                                    } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
                                                                        requestMailPropertyBean.remove("status");
                                                                    } else if (oldStatus != null && !HdServiceDeskUtil.getInstance().getIsPending(Long.parseLong(oldStatus))) {
                                                                        requestMailPropertyBean.remove("status");
                                                                    }
                                                                } else if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer")) {
                                                                    // A move into a pending status that stops the clock
                                                                    // is dropped here without DisablingStopTimer. The
                                                                    // next branch drops any change that canReopenRequest
                                                                    // refuses for this request.
                                                                    requestMailPropertyBean.remove("status");
                                                                } else if(!RequestOperationUtil.getInstance().canReopenRequest(requestId.toString(), statusId.toString())){
                                                                    requestMailPropertyBean.remove("status");
                                                                }
                                                            } else if (oldStatus != null && requestMailPropertyBean.has("closure_info") && !JSONObject.NULL.equals(requestMailPropertyBean.optJSONObject("closure_info"))) {
                                                                // This applies only when no status was sent: a
                                                                // closure_info object loses
                                                                // requester_ack_resolution, so mail cannot set that
                                                                // value.
                                                                JSONObject closureInfo = requestMailPropertyBean.optJSONObject("closure_info");
                                                                if(closureInfo.has("requester_ack_resolution")){
                                                                    closureInfo.remove("requester_ack_resolution");
                                                                }
                                                            }

                                                            // Attachments are allowed for the edit but inline
                                                            // images are not, so an edit never rewrites the
                                                            // description from the mail body.
                                                            WorkOrderAPIUtil.getInstance().validateSGT(requestMailPropertyBean);
                                                            requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
                                                            requestMail.setCanIncludeInlineImgsForProcessing(Boolean.FALSE);
                                                            RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "edit",requestId);
                                                            RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest", woTrans);

                                                            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                                                            RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "edit",requestId);
                                                            RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest", woTrans);

                                                            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                                                            // The edit is a plain UPDATE on the resolved id with
                                                            // skipAuthorization false, unlike close and pickup.
                                                            JSONObject resultJson = handleAPICallForMailOperation(requestMailPropertyBean, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Request Edit", "e-mail", Boolean.TRUE, requestId, null,Boolean.FALSE, incomingMail, requestMail);
                                                            if (resultJson == null) {
                                                                logger.log(Level.INFO, "Request updated successfully using Email commands.");
                                                                String result = "Request : " + requestId + " is updated successfully through email";
                                                                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result, 2, 2);
                                                                return;
                                                            } else {
                                                                String result = "Failed to update Request : " + requestId + " through email. Going for normal email processing.Reason : " + resultJson.optString("message");
                                                                ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result);
                                                                // A field-level permission failure still keeps the
                                                                // mail as a conversation. Any other failure drops
                                                                // the credential and falls through to the fallback
                                                                // add.
                                                                if (Integer.parseInt(resultJson.optString("status_code")) == APICodes.CodeEnum.FGA_FAILED.getCode()) {
                                                                    logger.log(Level.SEVERE, "User does not have permission to update certain field of the request, hence adding as conversation.");
                                                                    RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                                                                    requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
                                                                    return;
                                                                }
                                                                logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
                                                                AuthUtil.flushCredentials();
                                                            }

                                                        }
                                                    }
                                                    else{
                                                        String result = "User does not have enough permission to perform the Update operation over the request "+requestId+".  Going to proceed with normal mail processing";
                                                        logger.log( Level.SEVERE, result );
                                                        HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request Update operation through email failed.", result );
                                                    }
                                                }
                                                else{
                                                    logger.log( Level.INFO,  "Flushing the credentials in the thread ( if present )" );
                                                    AuthUtil.flushCredentials();
                                                    logger.log( Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
                                                    requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
                                                    RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
                                                    return;
                                                }
                                            }
                                            else{
                                                logger.log( Level.SEVERE, "Seems the request id : {0} or its parent request does not exist in the application.  Hence parsing request as normal email", requestIdStr);
                                            }
                                        }
                                        else{
                                            logger.log( Level.SEVERE, "Request id : {0} is not valid one.  Processing the request as a normal one.",requestIdStr);
                                        }
                                    }
                                }
                                else if( "AddRequest".equalsIgnoreCase(operation) && !requestMail.restrictNewRequest){//In order to avoid a new request creation from Mails which has restricting Email address.
                                    // Without CreateRequests, nothing is logged here and the
                                    // fallback add takes over.
                                    if( ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") ){
                                        Long requesterID = null;
                                        if( ServiceDeskUtil.isMSPLicense() ){
                                            RequestMailUtil.getInstance().setAdditionalPropertiesInWOBean(requestMailPropertyBean, incomingMail);
                                        }
                                        RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);
                                        // If the command names no requester, the sender becomes
                                        // the requester. requesterID also picks the default asset
                                        // when the command names none.
                                        if( !requestMailPropertyBean.has("requester") ){
                                            if(incomingMail.userId!=null){
                                                //Here sending the rqstr in the incoming mail.
                                                requestMailPropertyBean.setRequesterID(incomingMail.userId);
                                                requesterID=incomingMail.userId;
                                            }
                                        }
                                        else{
                                            requesterID = requestMailPropertyBean.getRequesterID();
                                        }
                                        if (!requestMailPropertyBean.has("assets"))
                                        {
                                            setAssetForRequestAdd(requestMailPropertyBean, requesterID);
                                        }

                                        // Subject precedence is the parsed subject, then the
                                        // trimmed mail subject (already stripped of the parser
                                        // string), then Not Provided.
                                        String woTitle = requestMailPropertyBean.getSubject();
                                        if( incomingMail.subject != null && (woTitle == null || "".equals(woTitle))){
                                            woTitle = incomingMail.subject;
                                            woTitle = woTitle.trim();
                                        }
                                        if( woTitle == null || "".equals(woTitle) ){
                                            woTitle = "Not Provided";
                                        }
                                        requestMailPropertyBean.setSubject( woTitle );
                                        // An empty parsed description falls back to the cleaned
                                        // mail body.
                                        String woDescription = requestMailPropertyBean.getDescription();
                                        if( woDescription == null || "".equals(woDescription) ){
                                            requestMailPropertyBean.setDescription( mailDescription );
                                        }
                                        //Remove due time, due time is only considered when user having Modify due time permission
                                        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("due_by_time")){
                                            requestMailPropertyBean.remove( "due_by_time" );
                                        }
                                        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("first_response_due_by_time")){
                                            requestMailPropertyBean.remove("first_response_due_by_time");
                                        }
                                        //Checking whether user can update status field or not.
                                        JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
                                        // The same status rules as the edit branch apply, except
                                        // that a new request can never start as Cancelled.
                                        if(!JSONObject.NULL.equals(statusJson)){
                                            Long statusId = null;
                                            if (statusJson.has("id") && statusJson.opt("id") != null) {
                                                statusId = statusJson.optLong("id");
                                            } else if (statusJson.has("name") && statusJson.optString("name") != null) {
                                                String statusName = statusJson.optString("name");
                                                Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
                                                if (serviceDeskId != null) {
                                                    statusId = (Long) serviceDeskId;
                                                }
                                            }
                                            if (statusId == null) {
                                                requestMailPropertyBean.remove("status");
                                            } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
                                                requestMailPropertyBean.remove("status");
                                            } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                                logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
                                                requestMailPropertyBean.remove("status");
                                            }
                                        }
                                        // The email mode is applied only when the command did not
                                        // choose a mode.
                                        if( !requestMailPropertyBean.has("mode") ){
                                            requestMailPropertyBean.setModeID(emailModeID);
                                        }
                                        RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "add",null);
                                        RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
                                        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                                        // The command add runs as the sender rather than the
                                        // system user. A non-null result is an error JSON, and the
                                        // fallback add follows.
                                        JSONObject resultJson = processInformationForRequestAdd(requestMail, incomingMail, requestMailPropertyBean, incomingMail.userId, transientMap);
                                        if( resultJson != null ){
                                            String errorStr = "Error occurred while adding request via email command.  Hence processing mail in normal mode.Reason : "+resultJson;
                                            logger.log( Level.SEVERE, errorStr);
                                            HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Adding Request via Email command failed",errorStr  );
                                        }
                                        else{
                                            logger.log( Level.INFO, "Request Successfully created via Email-Command");
                                            return;
                                        }
                                    }
                                }
                                else{
                                    // Reached for unknown operations and for add commands skipped
                                    // because restrictNewRequest is set. In the second case, the
                                    // fallback add then sends the rejection mail.
                                    String result = "Unknown operation "+operation+" in email parsing or user : "+loginName+" does not have permission to create request or this could be a threaded request. Hence proceeding with normal email processing.";
                                    logger.log( Level.SEVERE, result );
                                    ServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request operation through email.",result);
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception ee ){
                // Any exception in the command path is logged and falls through to the fallback
                // add instead of dropping the mail.
                String errorStr= "Exception [ " + ee + " ] occurred while parsing email with message id : "+incomingMail.getMessageId()+" , subject : "+incomingMail.subject+" based on email parser.  Going to process email in normal mode";
                logger.log(Level.SEVERE, errorStr,ee);
                HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Error in parsing email.", errorStr);
            }
            finally{
                // Runs on every exit of the command block, including the returns after a
                // successful command. The sender's credential therefore never carries into the
                // system-user fallback add or the next mail on this thread.
                logger.log( Level.INFO, "Flushing the credentials in the thread ( if present )" );
                AuthUtil.flushCredentials();
            }

            // Fallback path: the default task ids and RLC configuration for an add are put in the
            // transient object, a site is chosen, and the request is added as the system user.
            RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject( woBean, woTrans, "add",null);
            RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
            setAppropriateSiteInBean(woBean,incomingMail);
            JSONObject errorMsg = processInformationForRequestAdd( requestMail,incomingMail, woBean, userIdForAddAPI, transientMap );
            // An error JSON with a status code becomes a FetcherException here; null means the add
            // went through.
            handleMailExceptionForAPICall(errorMsg);

        } catch (FetcherException me) {
            throw me;
        }
        catch(Exception ex){
            throw new FetcherException("Exception occurred in processRequestAddition method", ex);
        }
    }

    /**
     * Turns an API error JSON into a FetcherException; a null or status-less error returns
     * quietly. Status 4510 or the LIFE_CYCLE_NEGATE code uses the constructor with two extra false
     * flags, and any other code uses the plain one. The catch below rewraps that exception and
     * carries isStopMailFetching and doPopulateSystemLog over, so the fetcher still sees the
     * original flags.
     */
    private void handleMailExceptionForAPICall(JSONObject errorMsg) throws FetcherException{
        try{
            if(!JSONObject.NULL.equals(errorMsg) && errorMsg.has("status_code") && errorMsg.optString("status_code") != null){
                logger.log( Level.INFO, "Exception occurred while adding requests via mail : {0}",new Object[]{errorMsg});
                HdServiceDeskUtil.getInstance().populateErrorLog( "MAIL_FETCHING", "Request ADD operation through email failed.Reason : ",errorMsg.optString("message"));
                int errorCode = Integer.parseInt(errorMsg.optString("status_code"));
                String errorMessage="Failed to add request => error response message :: "+errorMsg;
                if( errorCode==4510 || errorCode ==APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode() ){
                    throw new FetcherException(errorMessage,null,false,false);
                }
                else{
                    throw new FetcherException(errorMessage,null);
                }
            }
        }
        catch(FetcherException e) {
            throw new FetcherException("Error while adding request via mail ", e,e.isStopMailFetching(),e.doPopulateSystemLog());
        }
        catch(Exception e){
                throw new FetcherException("Error while adding request via mail",e);
        }
    }

    /**
     * Picks the site for the fallback request. The template's site wins, using the default
     * template when the bean has none. Otherwise the requester's site is used (the bean's
     * requester, or the sender), ignoring null and -1. Errors are logged and leave the site unset.
     */
    private void setAppropriateSiteInBean(WorkOrder woBean, IncomingMail incomingMail) throws Exception{
        try{
            Long templateId = woBean.getTemplateID();
            if(templateId == null){
                templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            //The site of the template takes precedence over the site of the requester
            Long templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateId);
            if(templateSite != null){
                woBean.setSiteID(templateSite);
                return;
            }
            // Under an MSP license, handledAccountForNormalMail is consulted first, and the
            // requester site is used only when it returns false. Other licenses always go to the
            // requester site.
            if(!ServiceDeskUtil.isMSPLicense() || !RequestMailUtil.getInstance().handledAccountForNormalMail(woBean, incomingMail)){
                Long requesterId = woBean.getRequesterID();
                requesterId = (requesterId == null) ? incomingMail.userId : requesterId;
                Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
                if(requesterSite != null && !requesterSite.equals(-1L)){
                    woBean.setSiteID(requesterSite);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Error inside setAppropriateSiteInBean method ");
            e.printStackTrace();
        }
    }

    /**
     * Existing thread-local entries are kept, so the reopen prediction stored earlier survives.
     * The subject is stored alongside the bounce flag.
     */
    private void setStopNotificationVariable(IncomingMail incomingMail){
        HashMap threadLocalMap = SDPThreadLocal.get();
        if(threadLocalMap == null){
            threadLocalMap = new HashMap();
        }
        threadLocalMap.put("isBouncedMail", "true");
        threadLocalMap.put("bouncedMailSubject",incomingMail.subject);
        SDPThreadLocal.set(threadLocalMap);
    }

    /**
     * Final preparation shared by the add command and the fallback add. Restricted senders get the
     * rejection mail before anything else. The requester defaults to the sender, the recipient
     * lists are copied, a default asset is picked, and both attachments and inline images are
     * allowed before handleRequestCreateOperation runs. Exceptions are logged, and the method
     * returns the result gathered so far, which is null if the create call did not finish.
     */
    private JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail, WorkOrder woBean, Long userIdForAddAPI, HashMap transientMap ) throws Exception{
        JSONObject resultJson = null;
        try{
            if( requestMail.restrictNewRequest ){
                mailAPI.sendRequestRejectionMail(incomingMail);
                throw new FetcherException("No new request creation is allowed from this mail address. Hence, moving to the next mail", null, false, true, null, 1, 2);
            }
            if( !woBean.has("requester") ){
                //Here sending the rqstr in the incoming mail.
                woBean.setRequesterID(incomingMail.userId);
            }


            // Under SCP licensing, a requester with the sales-rep user type, or a technician while
            // organization users may not be contacts, is replaced by the system user. The original
            // address is then prefixed to the description.
            if( ServiceDeskUtil.isSCPLicense() ) {
                Long contactID = woBean.getRequesterID();
                if (contactID != null && (ServiceDeskUtil.getInstance().isSalesRepSDUserType(contactID)
                        || (!UserAPIUtil.getInstance().isOrganizationUserAsContact()
                        && ServiceDeskUtil.getInstance().isTechnicianCheck(contactID)))) {
                    logger.log(Level.SEVERE, ServiceDeskUtil.getInstance().isTechnicianCheck(incomingMail.userId) ? "Technicians cannot be set as a requester." : ServiceDeskUtil.getInstance().isSalesRepSDUserType(incomingMail.userId) ? "Account Managers cannot be set as a requester." : "");

                    logger.log(Level.SEVERE, "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");
                    incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
                    requestMail.isSystemRequester = true;

                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    String systemString = bnd.getString("mdh.mail.system.requester", new Object[]{incomingMail.getFromAddress()}) + ((woBean.getDescription() != null)?woBean.getDescription():"");
                    woBean.setRequesterID(incomingMail.userId);
                    woBean.setDescription(systemString);
                }
            }
            if (incomingMail.getCcAddress() != null && !incomingMail.getCcAddress().equalsIgnoreCase("Not Provided")) {
                woBean.setEmailCC(new JSONArray(incomingMail.getCcAddress().split(",")));
            }
            if (incomingMail.getBccAddress() != null && !incomingMail.getBccAddress().equalsIgnoreCase("Not Provided")) {
                woBean.setEmailBCC(new JSONArray(incomingMail.getBccAddress().split(",")));
            }

            JSONArray toAddr = null;
            if (incomingMail.getToAddress() != null && !incomingMail.getToAddress().equalsIgnoreCase("Not Provided")) {
                toAddr = new JSONArray(incomingMail.getToAddress().split(","));
            }
            if (toAddr != null) {
                woBean.setEmailTO(toAddr);
            }

            // An asset already in the bean is kept; otherwise the sender's asset is looked up.
            if (!woBean.has("assets"))
            {
                setAssetForRequestAdd(woBean,incomingMail.userId);
            }
            requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
            //To handle inline images through mail
            requestMail.setCanIncludeInlineImgsForProcessing(Boolean.TRUE);
            resultJson = handleRequestCreateOperation(woBean, transientMap, userIdForAddAPI, true, requestMail, incomingMail);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred inside processInformationForRequestAdd method");
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Creates one request per recipient queue group whose site is active, or a single request when
     * none remain. Each group gets its own clone of the bean and transient object, so group, site
     * and technician changes do not carry over to the next group. resultJson is overwritten on
     * each pass, so only the last group's result reaches the caller. An exception for one group is
     * logged without stopping the others.
     */
    private JSONObject handleRequestCreateOperation(WorkOrder  woBean, HashMap transientMap, Long userId, Boolean trackKeys, RequestMail requestMail, IncomingMail incomingMail) throws Exception {

        JSONObject resultJson = null;

        // one request is added for each active queue group the mail was sent to
        ArrayList<Long> activeGrpList = removeInactiveSiteGroups(requestMail.queueList);
        if (activeGrpList != null && activeGrpList.size() > 0) {
            for (int prloop = 0; prloop < activeGrpList.size(); prloop++) {
                try {
                    //cloning workorder bean and workorder transient object and creating new transient map instead of using old one
                    WorkOrder newWOBean = (WorkOrder) woBean.clone();
                    WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
                    WorkOrderTransientObject newWOTrans = (WorkOrderTransientObject) woTrans.clone();
                    HashMap newTransientMap = new HashMap();
                    newTransientMap.put("WORKORDER_TRANSIENT_OBJECT", newWOTrans);

                    logger.log( Level.INFO,"Inside For loop prloop{0}" ,prloop);
                    Long groupId = activeGrpList.get(prloop);
                    // The bounce notice is logged once per group, because each group produces its
                    // own request.
                    if(incomingMail.isBouncedMail){
                        logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + newWOBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail",2,2);
                    }
                    newWOBean.setGroupID(groupId);

                    // Site choice per group starts with the group's site. Without one, and outside
                    // MSP, the bean's site id or a site looked up by the site object's name is
                    // used only when getReferedSiteID returns null for it; otherwise no site is
                    // set. The site object is always removed, so only the id reaches the API.
                    Long siteId = RequestMailUtil.getInstance().getSiteFromGroup(groupId, newWOBean);
                    if(siteId==null && !ServiceDeskUtil.isMSPLicense()){
                        Long sitePresentInBean = newWOBean.getSiteID();

                        if (sitePresentInBean == null && newWOBean.has("site") && !JSONObject.NULL.equals(newWOBean.optJSONObject("site"))) {
                            JSONObject siteJSON = newWOBean.optJSONObject("site");
                            if (siteJSON.has("name") && siteJSON.optString("name") != null) {
                                sitePresentInBean = ServiceDeskUtil.getInstance().getSiteId(siteJSON.optString("name"));
                            }
                        }

                        Long reqSite = sitePresentInBean;
                        reqSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSite, 4);
                        if(reqSite==null){
                            siteId=sitePresentInBean;
                        }
                    }
                    newWOBean.remove("site");
                    if(siteId != null){
                        newWOBean.setSiteID(siteId);
                    }

                    //removing the technician if not mapped to the group
                    if(newWOBean.has("technician")){
                        // A technician given by name is dropped when not mapped to this group, so
                        // each per-group request keeps the technician only where valid. An unknown
                        // name, or a technician without a name, is left untouched.
                        Long technicianId = null;
                        JSONObject techJSON = newWOBean.optJSONObject("technician");
                        if(techJSON != null && techJSON.has("name") && techJSON.opt("name") != null) {
                            technicianId = ServiceDeskUtil.getInstance().getUserID(techJSON.optString("name"));
                        }
                        if(technicianId != null){
                            if(!WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString() , technicianId.toString())){
                                newWOBean.remove("technician");
                            }
                        }
                    }

                    logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[]{newWOBean});
                    resultJson = handleAPICallForMailOperation(newWOBean, newTransientMap, EntityOperation.ADD, userId, "Request Addition", "e-mail", trackKeys,Boolean.TRUE, incomingMail, requestMail);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unknown error occurred while adding request by email");
                    e.printStackTrace();
                }
            }
        } else {
            // With no active groups, validateSGT runs on the original bean and a single add is
            // made with the caller's transient map.
            logger.log(Level.INFO, "Going to add mail in normal mode");
            if(incomingMail.isBouncedMail){
                logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + woBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail",2,2);
            }
            WorkOrderAPIUtil.getInstance().validateSGT(woBean);

            logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[]{woBean});
            resultJson = handleAPICallForMailOperation(woBean, transientMap, EntityOperation.ADD, userId, "Request Addition", "e-mail", trackKeys, Boolean.TRUE, incomingMail, requestMail);
        }
        return resultJson;
     }
    
    /**
     * Overload for ADD calls, which have no target id and no convenience operation.
     */
    public JSONObject handleAPICallForMailOperation(WorkOrder workOrder, HashMap inputData, EntityOperation entityOperation, Long userId, String action, String source, Boolean trackKeys, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
        return handleAPICallForMailOperation(workOrder, inputData, entityOperation, userId, action,source, trackKeys, null, null, skipAuthorization, incomingMail, requestMail);
    }

    /**
     * Common path for every request API call from mail. It tags the input with the mail-fetching
     * add or update event, prepares attachments and inline images, hands the mail context to the
     * transient object, invokes the API and interprets the outcome. It returns null on success and
     * the error JSON on a failure that carries a status code.
     */
    public JSONObject handleAPICallForMailOperation(WorkOrder workOrder, HashMap inputData, EntityOperation entityOperation, Long userId, String action, String source, Boolean trackKeys, Long entityID, String convenienceOperation, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
        try{
            // The returned map replaces inputData. Its transient object, or a new one when it has
            // none, receives the mail context below.
            inputData = WorkFlowRuleUtil.setInternalEventInTransientObject((entityOperation == EntityOperation.ADD)? WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_ADD_REQUEST :WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_UPDATE_REQUEST, inputData);
            WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
            if (inputData != null && inputData.containsKey("WORKORDER_TRANSIENT_OBJECT")) {
                woTrans = (WorkOrderTransientObject) inputData.get("WORKORDER_TRANSIENT_OBJECT");
            }

            HashMap requestMailProperties = new HashMap();
            requestMailProperties.put("userId", incomingMail.userId);
            requestMailProperties.put("hasInline", incomingMail.hasInline);

            // Attachments already collected on the RequestMail are copied for an add. Otherwise
            // the mail's own attachment ids are used when allowed: redirected mails move them into
            // the Request module, and for a non-system user they are updated again with a null
            // module. An add lists the ids on the bean, while an update passes them through the
            // mail properties instead.
            ArrayList<Long> attachIds = requestMail.getAttachmentDetails();
            if (attachIds == null) {//using the attachments of the incoming mail
                if (incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size() > 0 && ( requestMail.getCanIncludeAttachmentsForProcessing() ) ) {

                    attachIds = incomingMail.attachmentIdList;
                    if( incomingMail.isRedirectedFromOtherModule ){
                        AttachmentAPIUtil.getInstance().updateAttachmentModule(attachIds, "Request", userId);
                    }
                    if(!HdServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
                        AttachmentAPIUtil.getInstance().updateAttachmentModule(attachIds, null, userId);
                    }
                    if (entityOperation == EntityOperation.ADD) {
                        JSONArray attachList = new JSONArray();
                        for (Long attachID : attachIds) {
                            attachList.put(new JSONObject().put("id", attachID));
                        }
                        workOrder.setAttachments(attachList);
                    } else if (entityOperation == EntityOperation.UPDATE) {
                        requestMailProperties.put("attachmentIDList", attachIds);
                    }
                }
            } else {//copying the attachments already collected for the request mail
                if (entityOperation == EntityOperation.ADD) {
                    // Collected attachments are copied through the attachment API. A failed copy
                    // is only logged, and any data returned becomes the bean's attachments.
                    // Attachment history is skipped for these copies.
                    APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachIds, SDPAPIUtil.getNavigationInfo("/requests"), Entity.getByName("request"), null, userId,"attachments");
                    if(apiResult.er.getFinalStatus() == MessageType.FAILED){
                        logger.log(Level.SEVERE, "Error while copying attachments to notification:{0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                    }
                    if(apiResult.er.getData()!=null){
                        // The API data may be a single object or a list, so a single object is
                        // wrapped in an array.
                        JSONArray copiedAttachmentList=(apiResult.er.getData() instanceof JSONObject) ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                        workOrder.setAttachments(copiedAttachmentList);
                    }
                    woTrans.setSkipAttachmentHistory(true);
                }
            }
            // Inline images replace the description. The RequestMail's prepared HTML wins;
            // otherwise the raw body is used, with its inline media updated for the /requests path
            // unless the caller is the system user. The result is cleaned before it is set.
            if (incomingMail.hasInline && requestMail.getCanIncludeInlineImgsForProcessing()) {
                String woDescription = incomingMail.htmlContent;
                if (woDescription != null && !"".equals(woDescription)) {
                    if(requestMail.getHTMLContent() != null){
                        woDescription = requestMail.getHTMLContent();
                    }else{
                        if(!HdServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
                            woDescription = InlineImageUtil.getInstance().updateInlineMediaModule(woDescription, "/requests", userId);
                        }
                    }

                    woDescription = StringUtil.getInstance().getCleanHTML(woDescription);
                    workOrder.setDescription(woDescription);
                }

            }
            // The transient object carries the sender, the inline flag, any update attachment ids
            // and the RequestMail itself into the API layer.
            woTrans.setRequestMailProperties(requestMailProperties);
            woTrans.setRequestMail(requestMail);

            woTrans.setBccMail(incomingMail.isBccMail);
            // Under an MSP license, the account reason, when present, is passed along in the input
            // map.
            if( ServiceDeskUtil.isMSPLicense() ){
                JSONObject accountReason = RequestMailUtil.getInstance().getRequestAccountReason();
                if( accountReason != null ){
                    inputData.put("MSP_REQUEST_ACCOUNT_REASON", accountReason);
                }
            }

            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", entityID, entityOperation, workOrder, null, convenienceOperation,skipAuthorization, userId, trackKeys, inputData);
            // On success for e-mail sources, the new or updated id is read from the request object
            // of the result. An add records the mail's message id, so replies can later thread
            // back through the In-Reply-To and References lookups. Every id is recorded on the
            // RequestMail.
            if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                if (source.equalsIgnoreCase("e-mail")) {
                    JSONObject resultJson = apiRequest.er.getResultJSON(entityOperation).optJSONObject("request");
                    if (resultJson != null && resultJson.has("id")) {
                        String woId = resultJson.optString("id");
                        if(woId != null && !"".equals(woId)){
                            if(EntityOperation.ADD.equals(entityOperation)){
                                populateMessageID(Long.parseLong(woId), incomingMail);//messageid check table
                            }
                            logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[]{entityOperation, woId});
                            requestMail.addInAddedRequestList(Long.parseLong(woId), null, incomingMail);
                        }
                    }
                }
            } else  {
                // An error with status 4510 or LIFE_CYCLE_NEGATE is logged as a negate action. For
                // an add that came from a reply while the global reopen option is New, the message
                // is extended when the sender is the parent's requester. Failures in that lookup
                // only log a warning.
                JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                logger.log(Level.SEVERE, "Error occurred while adding request via Email : {0}", new Object[]{errMsg});

                if (errMsg.has("status_code")) {
                    int errorCode = Integer.parseInt(errMsg.optString("status_code"));
                    if(errorCode==4510 || errorCode==APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()){
                        try{
                            if(requestMail.parentId!=null && EntityOperation.ADD==entityOperation && ("New".equals(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()))){
                                    DataObject dobj= WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", requestMail.parentId.toString());
                                    if(!dobj.isEmpty() && incomingMail.userId != null) {
                                        if(incomingMail.userId.equals(dobj.getFirstValue("WorkOrder", "REQUESTERID"))) {
                                            String errorMsg = errMsg.optString("message")+". \nMail as reply to requestID: "+requestMail.parentId+" " +
                                                    "which has to get created as new ticket based on SSP settings, failed.";
                                            errMsg.putOpt("message", errorMsg);
                                        }
                                    }
                            }
                        }catch (Exception e){
                            logger.log(Level.WARNING, "Couldn't find WorkOrder details for workorderID: {0}", requestMail.parentId);
                        }

                        handleAPINegateResponse("MAIL_FETCHING", errMsg, action, entityOperation.toString());
                        return errMsg;
                    }
                    else {
                        // Other coded failures return the error without a negate entry.
                        return errMsg;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception in handleAPICallForMailOperation");
            throw e;
        }
        return null;
    }

    /**
     * Removes groups whose site exists and is inactive, keeping groups that have no site. For
     * example, groups 10 and 20, where 20's site is inactive, give 10. remove drops by value
     * because groupId is a Long. The clone is returned even if a lookup throws, so groups checked
     * before the error may already be removed.
     */
    private ArrayList<Long> removeInactiveSiteGroups(ArrayList<Long> queueList) throws Exception{

        ArrayList<Long> activeGrpList = (ArrayList<Long>)queueList.clone();
        try{
            if(queueList != null && queueList.size() > 0){
                logger.log(Level.INFO, "Group Ids formed from mail headers : {0}", new Object[]{queueList});
                for (int i = 0; i < queueList.size(); i++) {
                    Long groupId      = queueList.get(i);
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
                    if(siteId != null && !ServiceDeskUtil.getInstance().isActiveSite(siteId)){
                        activeGrpList.remove(groupId);
                    }
                }
                logger.log(Level.INFO, "List after removing inactive group ids : {0}", new Object[]{activeGrpList});
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to remove inactive site groups from list");
            e.printStackTrace();
        }
        return activeGrpList;
    }

    /**
     * Links a created request to the mail's Message-ID in WO_TO_MESSAGEID, the table getParentDO
     * searches for In-Reply-To and References matches. A failed insert is only logged, so the
     * request stands, but later replies cannot thread through this id.
     */
    public void populateMessageID(Long woID, IncomingMail incomingMail) throws Exception {
        try {
            DataObject woMsgIdDO = DataAccessUtil.getInstance().constructDataObject();
            Row woMessageIdRow = new Row("WO_TO_MESSAGEID");
            woMessageIdRow.set("WORKORDERID", woID);
            woMessageIdRow.set("MESSAGEID", incomingMail.getMessageId());
            woMsgIdDO.addRow(woMessageIdRow);
            ResourcesUtil.getInstance().add(woMsgIdDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while adding messageId for Request {0}  ##### {1}", new Object[]{woID, e});
        }

    }

    /**
     * Writes a negate entry to the system log, coding the operation case-insensitively: add is 1,
     * update 2, delete 3 and anything else 4. For example, UPDATE becomes 2. logType names the
     * action and the message comes from the error JSON; errors here are only logged.
     */
    public void handleAPINegateResponse(String module, JSONObject errMsg, String logType, String operation) throws Exception {

        try{
                int errorCode = -1;
                switch (operation.toLowerCase()) {
                    case "add": errorCode = 1;
                        break;
                    case "update": errorCode = 2;
                        break;
                    case "delete": errorCode = 3;
                        break;
                    default: errorCode = 4;
                }
                logger.log(Level.INFO, "Operation : {0} : {1} ",new Object[]{operation,errMsg.optString("message")});
                ServiceDeskUtil.getInstance().populateSystemLog(module, logType, errMsg.optString("message"), "Negate Action", 1, errorCode);
        }
        catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while constructing negate response for API call");

        }
    }

    /**
     * Picks a default asset only when automatic resource assignment is on and assets may be set. A
     * list call asks for assets whose user.id is the requester, sorted by name descending with one
     * row, and the first id goes into the bean as a single-entry assets array. No match, or any
     * error, leaves the bean without assets.
     */
    private void setAssetForRequestAdd(WorkOrder woBean,Long requesterID) throws Exception{
        try {
                Long assetId = null;
                if (HdServiceDeskUtil.getInstance().autoResourceAssignEnabled() && WorkOrderUtil.getInstance().canSetAsset()) {
                    String urlPath = "/requests/assets";
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

                    JSONObject listInfo = new JSONObject();
                    JSONObject searchCrit = new JSONObject();
                    JSONArray searchCriteriaArr = new JSONArray();
                    searchCrit.put("field","user.id");
                    searchCrit.put("condition", "is");
                    searchCrit.put("value", requesterID);
                    searchCrit.put("logical_operator","and");
                    searchCriteriaArr.put(searchCrit);
                    listInfo.put("search_criteria",searchCriteriaArr);
                    listInfo.put("sort_field","name");
                    listInfo.put("sort_order","desc");
                    listInfo.put("row_count","1");

                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, false, false, "allowed_values", null, null, false);

                    JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
                    if(allowedValues!=null && allowedValues.getJSONArray("assets").length() > 0) {
                            JSONArray asset_array = allowedValues.getJSONArray("assets");
                            JSONObject asset = asset_array.getJSONObject(0);
                            assetId = (Long)asset.getLong("id");
                    }
                }
                if(assetId!=null) {
                    JSONObject asset = new JSONObject();
                    asset.put("id", assetId);
                    JSONArray assetArray = new JSONArray();
                    assetArray.put(asset);
                    woBean.put("assets", assetArray);
                }
            }
            catch(Exception e){
                logger.log( Level.SEVERE, "Exception occurred inside setAssetForRequestAdd method" );
                e.printStackTrace();
            }
    }

    /**
     * Technicians get the reopen prediction only on requests they raised themselves; every other
     * user type always gets it.
     */
    private boolean isZiaReopenPredictionRequired(DataObject parentDO, Long userID) throws Exception {

        if(ServiceDeskUtil.getInstance().getUserType(userID).equalsIgnoreCase("Technician")) {
            Long requesterID = (Long) parentDO.getFirstValue("WorkOrder", "REQUESTERID");
            if(requesterID.equals(userID)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}
