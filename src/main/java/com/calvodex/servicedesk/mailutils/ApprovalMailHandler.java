/*
 * Handles replies to approval-request mails. The reply's In-Reply-To or References header is
 * matched to a stored approval through a joined query, which gives the module, entity, level,
 * approver and action links. handleMailObject records the reply as a conversation and validates
 * that the approval is still open. It then sends the reply to ZiaOperationHandler for an approve
 * or reject prediction, which processApproval applies through the v3 API or the purchase
 * utilities. Each outcome is answered with an acknowledgement mail built from a notification
 * template. Bounced mails, resigned approvers, disabled modules and mails without approval details
 * are stripped of the approval link and passed to DefaultMailHandler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

/**
 * Singleton with one eager instance, reached only through getInstance because the constructor is
 * private. It keeps no per-mail state: everything a call needs travels in the IncomingMail and in
 * the approval HashMap, which is keyed the way getApprovalId builds it.
 */
public class ApprovalMailHandler {

	private static Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());
	private static ApprovalMailHandler aprHandler = new ApprovalMailHandler();
	/**
	 * Fallback for mails that cannot be treated as approval replies. It is fetched once, when the
	 * singleton is created.
	 */
	private DefaultMailHandler defaultHandler = DefaultMailHandler.getInstance();

	private ApprovalMailHandler() {

	}

	public static ApprovalMailHandler getInstance(){
		return aprHandler;
	}

	/**
	 * Reads the approval map already attached to the mail. It expects the same keys getApprovalId
	 * produces: module, approvalid, entityId and approverId. FetcherException, which
	 * addConversation raises when recording the reply fails, is rethrown to the caller. Any other
	 * exception is logged at INFO, and the mail is then not passed to the default handler.
	 */
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		logger.log(Level.INFO, "ApprovalMailHandler handlemailobject called");
		HashMap approvalMap = incomingMail.approvalMap;
		// Read before the try block so the bounced branch and the fallback branches can hand it to
		// removeApprovalLink. It is null when the map has no module entry.
		String module = (String) approvalMap.get("module");
		try {
			Boolean isBouncedMail = incomingMail.isBouncedMail;
			if(isBouncedMail)
			{
				logger.log(Level.INFO,	"The reply mail received for approval process is a Bounced/Auto-generated one, so Approval Prediction using ZIA will not take place!");
				MailAPI.getInstance().removeApprovalLink(incomingMail, module);
				defaultHandler.handleMailObject(incomingMail);
				return;
			}

			// Stays empty for Change and Release, because only Request, PurchaseOrder and
			// PurchaseRequest run a validation below. Those two modules therefore always go on to
			// prediction.
			HashMap validationResult = new HashMap();
			HashMap poApprovalMap = new HashMap();
			Boolean isApproverExists = true;
			// Boolean.valueOf is true only for the text "true", ignoring case. When the setting is
			// on, the approver's SDUser STATUS is checked, and RESIGNED sends the mail down the
			// fallback branch. When the setting is off, the approver is taken as present.
			Boolean isLoginApprovalEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
			if (isLoginApprovalEnabled) {
				Criteria usercrit = new Criteria(Column.getColumn("SDUser", "USERID"), approvalMap.get("approverId"), 0);
				String userStatus = (String) DBUtilities.getInstance().getResultObject("SDUser", usercrit, "STATUS");
				if (userStatus.equalsIgnoreCase("RESIGNED")) {
					isApproverExists = false;
				}
			}
			logger.log(Level.FINE, "isapprover available::{0}", isApproverExists);
			Long approverId = null;
			String fromAddress = incomingMail.getFromAddress();
			// All three conditions must hold: a non-empty map, an approval id and an existing
			// approver. Otherwise the else branch forwards the mail to the default handler.
			if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null && isApproverExists) {
				// Runs before the module-enabled check and before validation, so the reply is
				// stored even when the action is later refused as already taken or cannot be
				// predicted. addConversation also strips the approval link from the mail.
				addConversation(incomingMail, approvalMap); // adding approver reply as a conversation

				// Module names are compared ignoring case. Request needs the Requests feature,
				// Change and Release share ChangeModule, and both purchase modules need Purchase.
				if (("Request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) || ("Change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
						|| ("Release".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
						|| (("PurchaseOrder".equalsIgnoreCase(module) || "PurchaseRequest".equalsIgnoreCase(module)) && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))) {

					Long approvalId = (Long) approvalMap.get("approvalid");
					String content = incomingMail.htmlContent;
					// The extracted current part of the reply is used only as the comment for
					// request validation. The prediction below is given the whole HTML content
					// instead.
					String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);

					if (module != null && "Request".equalsIgnoreCase(module)) {

						ApprovalBean approvalForm = new ApprovalBean();

						approvalForm.setApprovalId(String.valueOf(approvalId));
						approvalForm.setModule(module);
						approvalForm.setComment(mailcontent);
						approvalForm.setEntityId(String.valueOf(approvalMap.get("entityId")));

						approverId = approvalForm.getApproverId();

						// A non-empty result means the request approval cannot be acted on. The
						// check below then answers the approver without taking any action.
						validationResult = ApprovalUtil.getInstance().validateApprovalDetails(approvalForm);
					}

					if (module != null && "PurchaseOrder".equalsIgnoreCase(module)) {

						// Details are looked up by approval id. An empty map skips validation and
						// leaves validationResult empty, so the mail still proceeds to prediction.
						poApprovalMap = POUtil.getInstance().getPOApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							approverId = (Long) poApprovalMap.get("ApproverId");
							Long oboApproverId = (Long) poApprovalMap.get("oboApprId");

							validationResult = POUtil.getInstance().validatePOApproval(approvalLevelId, associatedEntityId, approverId, oboApproverId);
						}
					}

					if (module != null && "PurchaseRequest".equalsIgnoreCase(module)) {
						poApprovalMap = POUtil.getInstance().getPurchaseApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							approverId = (Long) poApprovalMap.get("ApproverId");
							Long oboApproverId = (Long) poApprovalMap.get("oboApprId");

							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							// Validation messages come from the default-locale bundle, not the
							// approver's. The fourth argument is passed as null.
							validationResult = prRepository.validatePRApproval(associatedEntityId, approvalLevelId, approverId, null, bnd);
						}
					}

					// Any entry stops processing. The current_action marker is written into
					// approvalMap itself, so getReplacedString fills $ApprovalActionStatus from
					// the "message" entry rather than from "ApprovalAction". The "status" entry of
					// the result becomes that message.
					if (!validationResult.isEmpty()) {
						approvalMap.put("current_action", "actiontaken");
						handleValidationErrors(validationResult, fromAddress, approverId, approvalMap);
						return;
					}

					String approvalActionInfo = null;
					logger.log(Level.INFO, "Approval action is not yet taken. Approval by Zia starts");

					// The query asks for the approvalprediction action on the full HTML body,
					// flagged as HTML. The result must carry prediction, predicted_content and
					// mail_content. org.json's getString throws JSONException for a missing key,
					// and the catch below only logs that exception.
					QueryParameter qrParameter = new QueryParameter();
					qrParameter.setActionName("approvalprediction").setQueryString(content).setHtmlContentFlag(true);
					JSONObject ziaResultObj = ZiaOperationHandler.getInstance().queryData(qrParameter);
					approvalActionInfo = ziaResultObj.getString("prediction");
					String sentencePredictedByZia = ziaResultObj.getString("predicted_content");
					String mailContentPredictedByZia = ziaResultObj.getString("mail_content");

					if (approvalActionInfo != null) {
						// module, approvalId and entityId are re-read from the map, so the
						// prediction record and the notification use the map's values, with
						// entityId cast to Long.
						module = (String) approvalMap.get("module");
						approvalId = (Long) approvalMap.get("approvalid");
						Long entityId = (Long) approvalMap.get("entityId");

						// Records the prediction against the entity and approval, keeping the
						// sentence the predictor based its verdict on as content.
						Properties appProperties = new Properties();
						appProperties.put("module", module);
						appProperties.put("entityId", entityId);
						appProperties.put("approvalId", approvalId);
						appProperties.put("content", sentencePredictedByZia);
						appProperties.put("prediction", approvalActionInfo);
						AIUtil.setApprovalPrediction(appProperties);
						logger.log(Level.INFO, "Zia predict the approval action as {0}", new Object[] { approvalActionInfo });

						// Tells the logged-in technician, through a zia_action_performed
						// notification, that a prediction was made for this entity and module.
						JSONObject messageJson = new JSONObject();
						messageJson.put("entityid", (Long) approvalMap.get("entityId"));
						messageJson.put("module", module);
						messageJson.put("action", "approvalprediction");
						AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");

						// The "Unable to predict" verdict is compared ignoring case. It leads to
						// an inconclusive acknowledgement and no change to the approval. Any other
						// verdict is applied, with the predictor's mail_content used as the
						// approval comment.
						if (approvalActionInfo.equalsIgnoreCase("Unable to predict")) {
							logger.log(Level.INFO, "Zia could not predict the approval action. Acknowledgement mail sent to the approver.");
							sendUnknownAcknowledgement(fromAddress, approverId, approvalMap);
							return;
						} else {
							// processApproval does not receive approvalMap. It rebuilds the
							// approval data from the mail's reply headers.
							processApproval(approvalActionInfo, mailContentPredictedByZia, incomingMail);
						}
					}
				} else {
					logger.log(Level.INFO, "Seems like module is not enabled in the application. Hence forwarded to default handler to proceed ");
					// Reached when the module is known but its feature is disabled, or when the
					// module is not one of the five handled names.
					MailAPI.getInstance().removeApprovalLink(incomingMail, module);
					defaultHandler.handleMailObject(incomingMail);
				}
			}
			else {
				if(!isApproverExists){
					logger.log(Level.INFO, "Seems that the approver is not available in the application. Hence forwarded to default handler to proceed ");
					// Clears isApproverReply before forwarding the mail, so the default handler
					// gets the mail flagged as not coming from an approver.
					incomingMail.isApproverReply = false;
				} else {
					logger.log(Level.INFO, "Unable to get approval details from the mail. Hence forwarded to default handler to proceed ");
				}
				MailAPI.getInstance().removeApprovalLink(incomingMail, module);
				defaultHandler.handleMailObject(incomingMail);
				return;
			}
		} catch (FetcherException me) {
			throw me;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurs while processing approvaL from mail. Trace: ", e);
		}
	}

	/**
	 * Applies a predicted action. The approval is looked up again from the reply headers, and the
	 * action is added under ApprovalAction so acknowledgement templates can show it. Request,
	 * Change and Release go through takeApprovalAction. Purchase modules update their status
	 * directly. Every exception is logged and swallowed, so the caller gets no signal of failure,
	 * and nothing happens when the lookup finds no approval.
	 */
	public void processApproval(String approvalAction, String comments, IncomingMail incomingMail){
		try {
			HashMap approvalMap = getApprovalId(incomingMail);
			String fromAddress = incomingMail.getFromAddress();
			if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null) {
				approvalMap.put("ApprovalAction", approvalAction);
				String module = (String) approvalMap.get("module");
				Long approvalId = (Long) approvalMap.get("approvalid");
				// Request is matched ignoring case, but Change and Release need exact case. The
				// values getApprovalId stores meet both.
				if("Request".equalsIgnoreCase(module) || "Change".equals(module) || "Release".equals(module))  {
					ApprovalBean approvalForm = new ApprovalBean();
					approvalForm.setApprovalId(String.valueOf(approvalId));
					approvalForm.setModule(module);
					approvalForm.setApprovalAction(approvalAction);
					approvalForm.setComment(comments);
					approvalForm.setIsFromZia(true);

					// The approver id from the map is passed as the acting user, so the API
					// records the action as that approver. The bean contributes only its isFromZia
					// flag.
					takeApprovalAction(approvalId,(Long) approvalMap.get("approvalLevelId"),(Long) approvalMap.get("entityId"),approvalAction,comments,(Long) approvalMap.get("approverId"),module,approvalForm.isFromZia());
					// Only change approvals reset ChangeManagementUtil's thread-local state after
					// the action; Request and Release do not.
					if ("Change".equals(module)) {
						ChangeManagementUtil.getInstance().resetThreadLocal();
					}
					sendSuccessAcknowledgement(fromAddress, approvalForm.getApproverId(), approvalMap);
				} else if ("PurchaseOrder".equalsIgnoreCase(module) || "PurchaseRequest".equalsIgnoreCase(module)){
					POUtil poUtil = POUtil.getInstance();
					if("PurchaseOrder".equalsIgnoreCase(module)) {
						HashMap poApprovalMap = poUtil.getPOApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							Long approverId = (Long) poApprovalMap.get("ApproverId");
							String approvalStatus = null;
							String mailSubject = null;
							// Only the exact text "Approve" approves. Any other action, including
							// "approve" in lower case, is treated as a rejection and uses the
							// rejection notification.
							if ("Approve".equals(approvalAction)) {
								approvalStatus = "Approved";
								// The subject is the first element of the content for the approved
								// or rejected notification, filled from the purchase order's
								// details.
								mailSubject = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
							} else {
								approvalStatus = "Rejected";
								mailSubject = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
							}
							if(mailSubject!=null) {
								mailSubject = mailSubject.replaceAll("\\$Link", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseOrder.do?module=view&poID="+associatedEntityId);
							}
							String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId, approvalLevelId).toString();
							// Drops the first and last characters of the rendered collection, so a
							// bracketed form such as [a@x, b@x] becomes a@x, b@x.
							notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
							String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());
							// The owner is appended unless the address is blank or already
							// present. contains is a substring test, so an owner address found
							// inside another address is also not added.
							if (ownerMailId != null && !ownerMailId.trim().equals("") && !notifyEmailIds.contains(ownerMailId)) {
								notifyEmailIds = notifyEmailIds + "," + ownerMailId;
							}
							String mode = "ZIA";
							// The status update carries the comments, the recipient list and the
							// subject built above, and records ZIA as the action mode. The
							// acknowledgement follows only when the order details were found.
							poUtil.updatePOStatus(associatedEntityId,approvalStatus,null,approverId,comments,notifyEmailIds,mailSubject,ServiceDeskUtil.getInstance().getScheme(),true,approvalLevelId, null, mode);
							sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
						}
					} else if("PurchaseRequest".equalsIgnoreCase(module)) {
						HashMap poApprovalMap = poUtil.getPurchaseApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							Long approverId = (Long) poApprovalMap.get("ApproverId");

							SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							String approvalStatus = null;
							String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
							PurchaseApprovalForm formObj = new PurchaseApprovalForm();
							formObj.setRequestId(associatedEntityId);
							formObj.setApproverId(approverId);
							formObj.setApprovalLevel(approvalLevelId);
							formObj.setDescription(comments);
							// Same rule as for orders: only an exact "Approve" approves. The
							// subject comes from the resource bundle and is filled with the
							// request id and the approver's name.
							if ("Approve".equals(approvalAction)) {
								approvalStatus = "Approved";
								formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String[]{associatedEntityId.toString(), approverName}));
							} else {
								approvalStatus = "Rejected";
								formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[]{associatedEntityId.toString(), approverName}));
							}
							// Recipients are the approvers at this level who have not yet
							// approved, with the same bracket stripping. The owner is added when
							// not null and not found by indexOf. Unlike the order branch, there is
							// no blank check here.
							String notifyEmailIds = new PurchaseRepository().getUnApprovedApproverMailIds(associatedEntityId, approvalLevelId).toString();
							notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
							String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
							if (ownerMailId != null && notifyEmailIds.indexOf(ownerMailId) == -1) {
								notifyEmailIds = notifyEmailIds + "," + ownerMailId;
							}
							formObj.setMailIds(notifyEmailIds);
							formObj.setEnableMailNotify(true);
							formObj.setApprovalActionMode("ZIA");
							// The PurchaseRequest factory performs the status change. Mail
							// notification is enabled on the form, so the recipients above are
							// notified.
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, approvalStatus);
							sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurs while updating approvaL action mail", ex);
		}
	}


  	// Link used in the approval acknowledgement mail
	public String getApprovalLink(DataObject daob, String module , Long entityId){
		// Returns an empty string for any module other than the five handled ones. It also returns
		// an empty string when anything throws, since url is assigned only at the end of each
		// branch. The row lookups below rely on the columns getSelectQuery selects.
		String url = "";
		try{
			// The ApprovalDetails row supplies the key, email, approver id and approval id used in
			// every branch.
			Row approvalDetailsRow = daob.getRow("ApprovalDetails");
			StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
			if(module.equalsIgnoreCase("request")||module.equalsIgnoreCase("change")||module.equalsIgnoreCase("release")){
				// Link for taking approval action from email
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				String email = (String) approvalDetailsRow.get("EMAIL");
				Long userid = (Long)approvalDetailsRow.get("APPROVERID");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
				if(module.equalsIgnoreCase("request"))
				{
					// Under an MSP license the base is rebuilt from the approver's own Approval
					// web URL instead of the default one.
					if(ServiceDeskUtil.isMSPLicense())
					{
						link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl(userid, "Approval"));
					}
					// For module "Request" and entity 101 this appends
					// /approval/Approve.jsp?ITEMID=101&woID=101&MODULE=Request. MODULE keeps the
					// case the caller passed.
					link.append("/approval/Approve.jsp?ITEMID=").append(entityId).append("&woID=").append(entityId).append("&MODULE=").append(module);

				}
				else if(module.equalsIgnoreCase("release"))
				{
					link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
				}
				else{
					// A change link needs the stage id from Change_ApprovalLevel, plus the level
					// id and level name from ApprovalLevel, to open the action view for that
					// level.
					Row approvalLevelRow = daob.getRow("ApprovalLevel");
					Row changeApprovalLevelRow = daob.getRow("Change_ApprovalLevel");
					link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change").append("&mode=takeAction")
							.append("&stageId="+ changeApprovalLevelRow.get("StageID")).append("&approval_level_id="+approvalLevelRow.get("id"))
							.append("&approval_level_name="+approvalLevelRow.get("name"));
				}

				// PORTALID is appended only when a helpdesk is set in MDHThreadLocal for the
				// current thread.
				if (MDHThreadLocal.getHelpdesk() != null) {
					link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
				}
				// A release link stays a plain detail-page link. Request and change links also
				// carry approval_id, KEY and USERID, which identify the approval and approver to
				// the action page.
				if(!module.equalsIgnoreCase("release")){
					link.append("&approval_id="+approvalId);
					link.append("&KEY="+key);
					link.append("&USERID="+userid);
				}
				url = link.toString();
			}
			// Link for taking approval action from PurchaseRequest module
			if(module.equalsIgnoreCase("purchaserequest")){
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
				link.append("/PRApproval?id=").append(entityId).append("&approval_id="+approvalId).append("&operation=get");
				if (MDHThreadLocal.getHelpdesk() != null) {
					link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
				}
				url =link.toString()+"&KEY="+key;
			}

			// Link for taking approval action from Purchase Order module
			if(module.equalsIgnoreCase("purchaseorder")){
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
				// Purchase order links use module=get where purchase request links use
				// operation=get.
				link.append("/POApproval?id=").append(entityId).append("&approval_id="+approvalId).append("&module=get");
				if (MDHThreadLocal.getHelpdesk() != null) {
					link.append("&PORTALID=" + MDHThreadLocal.getHelpdesk());
				}
				url =link.toString()+"&KEY="+key;
			}
			return url;
		}
		catch(Exception e){
			return url;
		}
	}

	/**
	 * Builds the approval map for a reply. In-Reply-To is preferred, and References is used only
	 * when In-Reply-To is null, taken whole as the lookup value. The map stays empty when neither
	 * header is present, when nothing matches, or when Approval_Messageid is absent from the
	 * result.
	 */
	public HashMap getApprovalId(IncomingMail incomingMail){
		HashMap approvalMap = new HashMap();
		String inreplyTo = incomingMail.getInReplyTo();
		String referencesHeader = incomingMail.getReferencesHeader();
		String replyId = inreplyTo != null ? inreplyTo : referencesHeader;
		if(replyId != null) {
			try {
				SelectQueryImpl sql = getSelectQuery(replyId);
				DataObject daob = DataAccessUtil.getInstance().get(sql);
				// The module is chosen by the first level-mapping table present in the result,
				// checked in this order: Request, Change, Release, purchase order, purchase
				// request.
				if(!daob.isEmpty() && daob.containsTable("Approval_Messageid")){
					if(daob.containsTable("Request_ApprovalLevel")){
						Long entityId = (Long)daob.getRow("Request_ApprovalLevel").get("EntityID");
						approvalMap.put("module","Request");
						approvalMap.put("approvalid",(Long)daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevelId",daob.getRow("Request_ApprovalLevel").get("LevelID"));
						approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail",daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink",getApprovalLink(daob,"Request", entityId));
						approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+entityId );
					} else if(daob.containsTable("Change_ApprovalLevel")){
						 Long entityId =	(Long)daob.getRow("Change_ApprovalLevel").get("EntityID");
						approvalMap.put("module","Change");
						approvalMap.put("approvalid",(Long)daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId",entityId);
						approvalMap.put("approvalLevelId",daob.getRow("Change_ApprovalLevel").get("LevelID"));
						approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail",daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink",getApprovalLink(daob,"Change", entityId));
						approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/changes?entity_id="+entityId+"&mode=detail" );
					} else if(daob.containsTable("ReleaseApprovalLevel")){
						Long entityId =	(Long)daob.getRow("ReleaseApprovalLevel").get("EntityID");
						approvalMap.put("module","Release");
						approvalMap.put("approvalid",(Long)daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId",entityId);
						approvalMap.put("approvalLevelId",daob.getRow("ReleaseApprovalLevel").get("LevelID"));
						approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail",daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink",getApprovalLink(daob,"Release", entityId));
						approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/releases?entity_id="+entityId+"&mode=detail" );
					} else if(daob.containsTable("Purchase_ApprovalLevel")){
						Long entityId =	(Long)daob.getRow("Purchase_ApprovalLevel").get("EntityID");
						// POCUSTOMID is parsed with new Long. A non-numeric value throws, and the
						// catch below logs it. The returned map then holds only module, approvalid
						// and entityId, which were put before the parse.
						String customID = (String)daob.getRow("PurchaseOrder").get("POCUSTOMID");
						approvalMap.put("module","PurchaseOrder");
						approvalMap.put("approvalid",(Long)daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId",entityId);
						approvalMap.put("customId",new Long(customID));
						// Purchase maps carry approvalLevel, the Integer level number widened to
						// Long, and no approvalLevelId. The other modules do the reverse.
						approvalMap.put("approvalLevel",new Long((Integer)daob.getRow("ApprovalLevel").get("level")));
						approvalMap.put("approvalLink",getApprovalLink(daob,"PurchaseOrder", entityId));
						approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail",daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseOrder.do?module=view&poID="+entityId);
					} else if(daob.containsTable("PR_ApprovalLevel")){
						Long entityId =	(Long)daob.getRow("PR_ApprovalLevel").get("EntityID");
						approvalMap.put("module","PurchaseRequest");
						approvalMap.put("approvalid",(Long)daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId",entityId);
						approvalMap.put("approvalLevel",new Long((Integer)daob.getRow("ApprovalLevel").get("level")));
						approvalMap.put("approvalLink",getApprovalLink(daob,"PurchaseRequest", entityId));
						approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail",daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseRequest.do?task=viewPR&requestId="+entityId+"&sectionLoad=false");
					}
				}
			}catch(Exception e){
				// After a failure, the map is returned with whatever entries were put before the
				// exception.
				logger.log(Level.INFO, " Exception occurs while getting approvaId from Inreplyto - {0} .   ###   {1}",new Object[]{replyId,e});
			}
		}
		return approvalMap;
	}

	private SelectQueryImpl getSelectQuery(String replyId) throws Exception {
		// Starts from the message-id table and joins ApprovalDetails, the stage mapping,
		// ApprovalLevel and every module's level-mapping table. All joins use the same join type.
		// getApprovalId then tells the module apart by which of these tables the result contains.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
		sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));

		Join join = new Join("Approval_Messageid", "ApprovalDetails", new String[] { "APPROVALID" }, new String[] { "APPROVALID" }, 1);
		sql.addJoin(join);

		Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[] { "APPROVAL_STAGEID" }, new String[] { "APPROVAL_STAGEID" }, 1);
		sql.addJoin(join2);

		Join join3 = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, 1);
		sql.addJoin(join3);

		Join join7 = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join7);

		Join join4 = new Join("ApprovalLevel", "Change_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join4);

		Join join5 = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join5);

		Join join6 = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join6);

		// PurchaseOrder is joined through Purchase_ApprovalLevel only to supply POCUSTOMID for the
		// order's custom id.
		Join pucustomInfo = new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[] { "EntityID" }, new String[] { "PURCHASEORDERID" }, 1);
		sql.addJoin(pucustomInfo);

		Join releaseJoin = new Join("ApprovalLevel", "ReleaseApprovalLevel", new String[] {"id"}, new String[] {"LevelID"}, 1);
		sql.addJoin(releaseJoin);

		// Filters on the stored MESSAGEID matching the reply id.
		Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"), replyId, 0);
		sql.setCriteria(crit);

		// Every column that getApprovalId and getApprovalLink read must be selected here, such as
		// APPROVAL_KEY, EMAIL, the level name and the change StageID. Dropping one leaves those
		// row reads without data.
		sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
		sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));

		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));

		sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		return sql;
	}

	public void sendSuccessAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
		// The bundle is built for the approver, so the success text uses their locale, with
		// "Approval" filled into the api.updated.success message.
		SDResourceBundle bnd = new SDResourceBundle(approverId);
		String message = bnd.getString("api.updated.success", new String[] { "Approval" });
		sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_ApprovalAction");
	}

	public void sendUnknownAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
		// A fixed message sent with the inconclusive template. The approver id is not used for
		// localisation here.
		String message = "Approval action could not be predicted by Zia";
		sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_InconclusiveAction");
	}

	public void handleValidationErrors(HashMap validationResult, String email, Long approverID, HashMap approvalMap) {
		try {
			// The message is the "status" entry of the validation result. The send is wrapped so a
			// failure is only logged and never reaches handleMailObject.
			String message = (String) validationResult.get("status");
			sendApprovalAcknowledgement(message, email, approvalMap, "ZiaAcknowledgement_AlreadyApproved");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :", ex);
		}
	}

	/**
	 * Returns true only when the acknowledgement was dispatched. Nothing is sent when the
	 * EnableAcknowledgeMentNotification setting is not "true". Request acknowledgements go through
	 * the work-order notification API. Other modules render the template themselves, send the mail
	 * and store it against the entity. Any exception yields false.
	 */
	private boolean sendApprovalAcknowledgement(String message, String email, HashMap approvalMap, String appAction) {
		boolean ismailSent = false;
		Boolean isAckNotificationenabled = true;
		try {
			isAckNotificationenabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
			if (isAckNotificationenabled) {
				String module = String.valueOf(approvalMap.get("module"));
				logger.log(Level.INFO, "Going to send Approval Acknowledgement for {0}", approvalMap.get("approverId"));
				HashMap<String, Object> inputData = new HashMap<String, Object>();
				// The approval map becomes the template data, with the approver and the status
				// nested as objects the way getReplacedString reads them. The outcome text and the
				// template name are added as well.
				JSONObject approvalDetails = new JSONObject(approvalMap);
				approvalDetails.put("approvalLevelId", approvalMap.get("approvalLevelId"));
				final JSONObject approver = new JSONObject();
				approver.put("email_id", approvalMap.get("approverEmail"));
				approver.put("id", approvalMap.get("approverId"));
				approvalDetails.put("approver", approver);
				final JSONObject approvalStatus = new JSONObject();
				approvalStatus.put("name", approvalMap.get("approvalAction"));
				approvalDetails.put("status", approvalStatus);
				approvalDetails.put("message", message);
				approvalDetails.put("approveAction", appAction);
				inputData.put("approval_details", approvalDetails);
				// The request path marks the mail as sent once the notification call returns,
				// without checking a message id.
				if (module.equalsIgnoreCase("request")) {
					WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI((Long) approvalMap.get("entityId"), null, appAction, null, inputData, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), MDHThreadLocal.getHelpdesk(), null, null);
					ismailSent = true;
				} else {
					// The notification subject and content come from the template named by
					// appAction, and their placeholders are filled from approvalDetails.
					DataObject dob = NotificationUtil.getInstance().getNotificationDetails(appAction);
					Row nRow = dob.getRow("NotificationContent");
					String subject = (String) nRow.get("SUBJECT");
					String desc = (String) nRow.get("CONTENT");
					subject = getReplacedString(subject, approvalDetails);
					desc = getReplacedString(desc, approvalDetails);
					String contenttype = "text/html";
					// Falls back to plain text when HTML notifications are disabled, so the same
					// template body is sent as text.
					if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
						contenttype = "text/plain";
					}
					OutgoingMail notificationMail = new OutgoingMailBuilder().setToAddress(approver.getString("email_id")).setRecipientId(approver.getLong("id"))
							.setContentType(contenttype).setTitle(subject).setDescription(desc).setNotificationType(appAction).setModule(module).build();

					String messageId = NotificationFactory.getInstance().sendMail(notificationMail);
					// The mail is stored against the entity only when sending returned a message
					// id. The stored description has the approval link removed, while the mail
					// actually sent keeps it.
					if (messageId != null) {
						notificationMail.messageId = messageId;
						desc = MailAPI.getInstance().removeApprovalLink(desc, module);
						notificationMail.description = desc;
						notificationMail.moduleId = (Long) approvalMap.get("entityId");
						NotificationFactory.getInstance().populateNotificationWithModule(notificationMail);
						ismailSent = true;
					}
				}
			}
		} catch (Exception ex) {
			// A failure is written to the system log under MAIL_FETCHING and Approval, with its
			// root cause. A failure to write that log entry is itself only logged.
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Approval", "Exception while sending approval Action taken acknowledgement to : " + email,
						MailUtilities.getInstance().getRootCauseAsString(ex), 1, 1);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while populating systemlog :", ex);
			}
			logger.log(Level.INFO, "Exception while sending approval acknowledgement :", ex);
		}
		return ismailSent;
	}

	private void takeApprovalAction(Long approvalId, Long approvalLevelId, Long moduleId, String approvalAction,
			String comments, Long userId, String module, boolean fromZia) throws Exception {

		// Builds the v3 path from its parts. For module Request, entity 101, level 5, approval 9
		// and action Approve it gives /requests/101/approval_levels/5/approvals/9/approve.
		String url = new StringBuilder().append("/").append(module.toLowerCase()).append(
				"s/").append(moduleId).append(
						"/").append("approval_levels").append(
								"/").append(approvalLevelId).append("/").append(
										"approvals").append("/").append(approvalId).append(
												"/").append(approvalAction.toLowerCase()).toString();

		// The body is {"approval":{"comments":...,"fromZia":...}}, carrying the predicted comment
		// and the prediction flag.
		JSONObject inputData = new JSONObject();
		JSONObject actionJSON = new JSONObject();
		actionJSON.put("comments", comments);
		actionJSON.put("fromZia", fromZia);
		inputData.put("approval", actionJSON);
		
		// Runs as an UPDATE on the approval entity named for the module, as userId, with the
		// lower-cased action as the operation name.
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(
				MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module.toLowerCase()), approvalId, url,
                EntityOperation.UPDATE, inputData, userId, approvalAction.toLowerCase(), null,
                false, false, false, false, null, false);

		// The response comes from the result holder on success and from the error holder
		// otherwise. It is only logged, and the method returns normally either way, so
		// processApproval goes on to send the success acknowledgement.
		JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest)
				? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE)
				: apiRequest.er.getResultJSON(EntityOperation.UPDATE);
		logger.log(Level.INFO, "API response for takeApprovalAction :: {0}",
				json.optJSONObject("response_status"));

	}

	/**
	 *
	 * Rest call Invoker to add Mail Reply
	 *
	 * @param incomingMail
	 * @param approvalMap
	 * @throws Exception
	 */
	private void addConversation(IncomingMail incomingMail, HashMap approvalMap) throws Exception {
		logger.log(Level.INFO, "Going to add conversation for Approver Replies");
		String module = (String) approvalMap.get("module");
		Long entityId = (Long) approvalMap.get("entityId");
		// The approval link is stripped before the reply is stored, so the saved conversation does
		// not contain it.
		MailAPI.getInstance().removeApprovalLink(incomingMail, module);
		try {
			// A null module makes the switch throw inside the try, so it also ends as a
			// FetcherException. Purchase modules reach the default case: they are logged, nothing
			// is stored, and no exception is raised.
			switch (module) {
			case "Request":
				// Convert incomingMail to requestMail type
				RequestMail requestMail = new RequestMail(incomingMail);
				incomingMail.moduleBean = requestMail;
				requestMail.parentId = entityId;
				requestMail.isThreaded = true;
				requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
				RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
				break;
			case "Change":
			case "Release":
				NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), "approver_reply", module, entityId);
				break;
			default:
				logger.log(Level.SEVERE, "Unsupported Module Specified: {0}", module);
				break;
			}

		} catch (Exception e) {
			// Any failure is turned into a FetcherException, which handleMailObject rethrows
			// instead of swallowing.
			throw new FetcherException("Exception while adding Approver's reply as conversation. Module: " + module, null);
		}
	}

	/**
	 * Fills each $Variable only when the content contains it, with values taken from the approval
	 * JSON. If any step throws, the exception is logged and the content is returned with the
	 * replacements made so far. Null content throws at the first check, so null is returned.
	 */
	public String getReplacedString(String content, JSONObject approval) {
		try {
			if (content.contains("$SentOn")) {
				// $SentOn needs a sent_on object with display_value. A missing key throws and ends
				// all further replacement through the catch.
				JSONObject sentOn = (JSONObject) approval.get("sent_on");
				Object value = sentOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn");
			}
			JSONObject approver = approval.isNull("approver") ? null : (JSONObject) approval.get("approver");
			if (approver != null) {
				Object email;
				// Uses the approver's name when email_id is null or absent. That value is then
				// used both for the user lookup and for $ApprovalSentTo.
				if (approver.isNull("email_id")) {
					email = approver.get("name");
				} else {
					email = approver.get("email_id");
				}
				// The user record found by that value supplies the full, first, middle and last
				// names below.
				DataObject userDO = ApprovalReminderUtil.getInstance().getUserDO((String) email);
				if (content.contains("$ApprovalSentTo")) {
					content = StringUtil.getInstance().replaceNotificationVariable(content, email, "ApprovalSentTo");
				}
				if (content.contains("$FullName")) {
					content = StringUtil.getInstance().replaceNotificationVariable(content,
							ApprovalReminderUtil.getInstance().getFullName(userDO.getRow("AaaUser")), "FullName");
				}
				if (content.contains("$FirstName")) {
					content = StringUtil.getInstance().replaceNotificationVariable(content,
							ApprovalReminderUtil.getInstance().getFirstName(userDO.getRow("SDUser")), "FirstName");
				}
				if (content.contains("$MiddleName")) {
					content = StringUtil.getInstance()
							.replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getMiddleName(userDO.getRow("SDUser")), "MiddleName");
				}
				if (content.contains("$LastName")) {
					content = StringUtil.getInstance()
							.replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getLastName(userDO.getRow("SDUser")), "LastName");
				}
				
				// $ApproverName is resolved from the approver's id, not from the email lookup.
				if (content.contains("$ApproverName")) {
					Long approverId = approver.getLong("id");
					String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
					content = RegExUtils.replaceAll(content, "\\$ApproverName", approverName);
				}
			}
			if (content.contains("$Module")) {
				Object value = approval.isNull("module") ? null : approval.get("module");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "Module");
			}
			if (content.contains("$EntityID")) {
				String module = approval.isNull("module") ? null : (String) approval.get("module");
				Object value;
				// Purchase orders show their custom id, formatted by DelimiterUtil. Every other
				// module shows the raw entityId.
				if ("PurchaseOrder".equalsIgnoreCase(module)) {
					value = DelimiterUtil.getInstance().getModifiedModuleID(module, (Long) approval.get("customId"));
				} else {
					value = approval.isNull("entityId") ? null : approval.get("entityId");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "EntityID");
			}
			if (content.contains("$ApprovalLevel")) {
				// get throws JSONException when approvalLevel is absent, and that ends the
				// remaining replacements through the catch.
				Object value = approval.get("approvalLevel");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLevel");
			}
			if (content.contains("$HelpdeskUrl")) {
				Object value = approval.isNull("helpdeskUrl") ? null : approval.get("helpdeskUrl");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "HelpdeskUrl");
			}
			if (content.contains("$ApprovalLink")) {
				Object value = approval.isNull("approvalLink") ? null : approval.get("approvalLink");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLink");
			}
			if (content.contains("$ActedOn")) {
				JSONObject actedOn = (JSONObject) approval.get("action_taken_on");
				Object value = actedOn.isNull("display_value") ? null : actedOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn");
			}
			if (content.contains("$ApproveStatus")) {
				JSONObject approvalStatus = (JSONObject) approval.get("status");
				Object value = approvalStatus.isNull("name") ? null : approvalStatus.get("name");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus");
			}
			if (content.contains("$ApproveComments")) {
				Object value = approval.isNull("comments") ? null : approval.get("comments");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments");
			}
			if (content.contains("$ApprovalActionStatus")) {
				Object value;
				// When current_action was set by the validation-failure path, the acknowledgement
				// message is shown. Otherwise the predicted ApprovalAction is shown, for example
				// Approve after a successful prediction.
				if (!approval.isNull("current_action")) {
					value = approval.get("message");
				} else {
					value = approval.get("ApprovalAction");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalActionStatus");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in replacing the Mail content Parameters", e);
		}
		return content;
	}

	/**
	 * True only for the three acknowledgement templates this class sends, compared ignoring case.
	 * A null type matches none of them and returns false.
	 */
	public Boolean isApprovalNotificationType(String type) {
		String[] approvalNotificationTypes = {
			"ZiaAcknowledgement_ApprovalAction", "ZiaAcknowledgement_AlreadyApproved",
			"ZiaAcknowledgement_InconclusiveAction"
		};
		for (String str : approvalNotificationTypes) {
			if (str.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
