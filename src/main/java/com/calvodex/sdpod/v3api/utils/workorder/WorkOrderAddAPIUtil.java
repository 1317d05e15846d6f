/*
 * Creates new service desk requests through the v3 API by filling a WorkOrder bean and its
 * DataObject in stages. setAddRequestPreDefaultValues sets defaults on the bean (template,
 * requester, mode, site, department, catalog flags, created time, service SLA).
 * invokeAddRequestDOHandling then writes recipients, cost, SLA, OLA, technician assignment and
 * status timing into the DataObject. invokePostDBHandlingForAdd uses the request's id to write
 * chat and telephony links, escalations and notifications, and handleHistoryForAdd builds the
 * creation history rows. Each stage reads the same per-request WorkOrderTransientObject, whose
 * flags (mail, import, PM task, split, chat, move) choose the branches.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
	/**
	 * Cached singleton that getInstance fills once; it may hold a registered subclass rather than
	 * this class.
	 */
	private static WorkOrderAddAPIUtil woAddAPIUtil = null;
	/**
	 * Static but assigned in the constructor, so each construction replaces the one value that
	 * every instance shares.
	 */
	private static WorkOrderUtil woUtil = null;

	protected WorkOrderAddAPIUtil() throws Exception {
		woUtil = WorkOrderUtil.getInstance();
	}
	/**
	 * WorkOrderAddAPIUtil instance retrieving method
	 *
	 * @return WorkOrderAddAPIUtil instance
	 */
	public static synchronized WorkOrderAddAPIUtil getInstance() throws Exception {
		// The method is synchronized, so two threads that see null together still produce a single
		// instance.
		if (woAddAPIUtil == null) {
			ServiceDeskUtil.getInstance();
			// An implementation registered under this key takes precedence, and this class is
			// built directly only when the lookup returns null.
			woAddAPIUtil = (WorkOrderAddAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);

			if (woAddAPIUtil == null) {
				woAddAPIUtil = new WorkOrderAddAPIUtil();
			}
		}
		return woAddAPIUtil;
	}

	/**
	 * Set default values for Add request.
	 *
	 * @param woBean
	 * @throws Exception
	 */
	public void setAddRequestPreDefaultValues(WorkOrder woBean, boolean isRequestFromMobile) throws Exception {

		logger.log(Level.INFO,"Inside setAddRequestPreDefaultValues method");
		// Stays false for moved tickets, so the requester-only rules below (template, requester
		// override and site checks) never apply to a move.
		Boolean isRequester = false;

		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(woTransObj.getForMoveTicket()){
			isRequester = false;
		}else{
			isRequester = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester");
		}

		// When no template is given, a requester gets error 4012 on "template" if the default
		// request template is disabled, unless the transient object says to skip that check; every
		// other caller gets the default template.
		if (woBean.getTemplateID() == null) {
			if (!woTransObj.getSkipValidTemplateCheck() && isRequester && HdServiceDeskUtil.getInstance()
					.isDefaultRequestTemplateDisabled() ) {
				logger.log(Level.SEVERE, "Value not provided for Template field.");
				throw new SDPAPIException(4012, "template");
			}
			Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			woBean.setTemplateID(defaultTemplateId);
		}
		// The template's own site, which can later override or reject the input site.
		Long templateSite = getTemplateSite(woBean.getTemplateID());

		Long siteIdFromInput = woBean.getSiteID();

		logger.log(Level.INFO,"Template siteID: {0}, Input siteID: {1}", new Object[]{templateSite,siteIdFromInput});
		boolean isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
		boolean isSCP = ServiceDeskUtil.getInstance().isSCPLicense();
		// This class always returns false, so the account manager branches below only matter when
		// a subclass overrides getIsAccMngr.
		boolean isAccMngr = getIsAccMngr();

		//requesterID
		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();

		// Requests made by the system user or created from mail record the system user as both
		// creator and submitter.
		if (isSystemUserInAPI || woTransObj.getIsFromMail()) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			woBean.setCreatedByID(systemUser);
			woBean.setSubmittedByID(systemUser);
		}
		// Mobile requests without a mode get the mode whose internal name is "Mobile App", and
		// this runs before the requester branch so that branch keeps it.
		if(isRequestFromMobile && woBean.getModeID() == null){
			woBean.setModeID(SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Mobile App"));
		}

		// A requester who is not the system user is forced to be the request's requester, except
		// an MSP/SCP account manager who named a requester; the "Web Form" mode default applies
		// only on the forcing path.
		if (isRequester) {
			if (!isSystemUserInAPI) {
				// For MSP/SCP Account manager, if it's a request by
				// another AM then retain the input requester as requester Else Requester is set
				// to loggedin user
				if ((isMSP || isSCP) && isAccMngr && woBean.getRequesterID() != null) {
				} else {
					woBean.setRequesterID(APIContext.getLoggedInUserId());
					if(woBean.getModeID() == null){
						woBean.setModeID(SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Web Form"));
					}
				}
			}
		}

		// An internal call that asks for the system user as requester overrides any requester set
		// above.
		if(woTransObj.getIsSystemUserAsRequester() && woTransObj.getIsInternalAPICall()) {
			woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
		}
		
		//siteID & departmentID
		if (!woBean.has("site") || (isRequester && (!isMSP || !isAccMngr))) {
			// Mail and PM task requests skip all site checks and keep the input site as given.
			if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask()) {
				// With a template site, a requester whose input site differs gets 4001; otherwise
				// the template site wins. For example, template site 3 and requester input 7 fail,
				// while input without a site becomes site 3.
				if (templateSite != null) {
					if (woBean.has("site") && !woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && isRequester && !templateSite.equals(siteIdFromInput)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "template's site is not matched with input site");
						throw new SDPAPIException(4001, "site");
					} else {
						woBean.setSiteID(templateSite);
					}
				} else {
					// Without a template site, the input site is validated against the requester
					// instead.
					boolean isValidSite = WorkOrderAPIUtil.getInstance().isValidSiteForRequester(woBean);
					if (woBean.has("site") && !woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && isRequester && !isValidSite) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "requester's site is not matched with input site");
						throw new SDPAPIException(4001, "site");
					} else {
						// A missing input site falls back to the requester's site, but split
						// requests keep the null input site.
						if (siteIdFromInput == null && !woTransObj.getIsFromSplitRequest()) {
							assignRequesterSite(woBean, isRequester);
						} else {
							woBean.setSiteID(siteIdFromInput);
						}
					}
				}
			} else {
				woBean.setSiteID(siteIdFromInput);
			}
			logger.log(Level.INFO,"Requester ID: {0}, Site ID: {1}", new Object[]{woBean.getRequesterID(), woBean.getSiteID()});
		}

		// The department follows the on-behalf-of user when one is set, otherwise the requester,
		// so the requester must be settled before this point.
		if (woBean.getOBOUserId() != null) {
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getOBOUserId()));
		} else {
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getRequesterID()));
		}

		//service request and service category
		woBean.setIsServiceRequest( ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID()));
		// A catalog template marks the request as a service request and takes the template's
		// parent service as its category.
		if(ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID())){
			Long serviceId = ServiceTemplateUtil.getInstance().getParentService(woBean.getTemplateID());
			woBean.setServiceCategoryID(serviceId);
		}
		
		// Imported requests keep their own created time; other requests get the current time
		// unless the caller supplied created_time.
		if (!woTransObj.getIsFromImportRequest()) {
			//createdTime
			if(!woBean.isUserGivenField("created_time")){
				woBean.setCreatedTime(System.currentTimeMillis());
			}
		}

		// Any due-by values sent by the caller are dropped, so these times are never taken from
		// input here.
		woBean.remove("due_by_time");
		woBean.remove("first_response_due_by_time");

		//service SLA assignment
		if (!woBean.isUserGivenField("service_sla") && ServiceCatalogUtil.getInstance().isUserSLAEnabled()) {
			Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(woBean.getTemplateID(), true);
			woBean.setServiceSLAId(defaultServiceSLAAssn);
		}
	}

	/**
	 * Hook for the account manager checks in setAddRequestPreDefaultValues; this class always
	 * answers false.
	 */
	public boolean getIsAccMngr() throws Exception {
		return false;
	}

	/**
	 * Picks the site for a request whose input had none; getUserSite returns -1 when there is no
	 * site, and that is turned into null.
	 */
	protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception {
		Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woBean.getRequesterID());
		requesterSite = requesterSite.equals(-1l) ? null : requesterSite;
		// For a requester filing on behalf of someone, that user's site is used instead of the
		// requester's.
		if (woBean.getOBOUserId() != null && isRequester) {
			Long oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woBean.getOBOUserId());
			oboSiteId = oboSiteId.equals(-1l) ? null : oboSiteId;
			woBean.setSiteID(oboSiteId);
		} else {
			woBean.setSiteID(requesterSite);
		}
	}

	/**
	 * Populates the work order DataObject before it is added.
	 *
	 * @param apiRequest
	 * @param woBean
	 * @param woDO
	 */
	public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
		// Fills the DataObject built from the bean, after setAddRequestPreDefaultValues has set
		// created time, site and template. It must run before the request is stored, because the
		// status and time values it writes depend on the steps running in this order.
		logger.log(Level.INFO,"Inside invokeAddRequestDOHandling handling");// NO I18N
		WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (woBean.has("email_ids_to_notify")) {
			JSONArray emailIds;
			String emailIdsString;
			emailIds = woBean.getEmailIdsToNotify();
			// Notify addresses are de-duplicated and joined with commas into one EMAIL_CC value.
			emailIdsString = removeDuplicatesAndGetString(emailIds, ",");
			woDO.set("WorkOrderStates", "EMAIL_CC", emailIdsString);
		}
		// OUTSIDE_OPERATIONAL_HOUR is the inverse of the operational-time check for the created
		// time at the request's site.
		woDO.set("WorkOrder", "OUTSIDE_OPERATIONAL_HOUR",
				!WorkOrderUtil.getInstance().checkOperationalTime(woBean.getCreatedTime(), woBean.getSiteID(), true));

		// Recipient rows are added here; any failure inside is logged and swallowed, so the add
		// continues.
		addWorkOrderRecipientsInTable(woBean, woDO);
		super.handleNullValuesInDO(apiRequest, woDO);

		//Populating service cost details
		if(woBean.getIsServiceRequest()){
			// Base cost is the first entry of the template's cost details. An empty list leaves
			// SERVICE_COST unset and cost at 0.0.
			ArrayList templateCostInfo= ServiceTemplateUtil.getInstance().getTemplateCostDetails(woBean.getTemplateID());
			Double cost = 0.0;
			if(!templateCostInfo.isEmpty()) {
				cost= (Double) templateCostInfo.get(0);
				woDO.set("WorkOrder", "SERVICE_COST",cost);
			}

			if(woBean.has("resources")){
				logger.log(Level.INFO,"Getting resource info for add request");
				// addWorkOrderResourcesInfo must add the ResourcesQAMapping rows before the loop
				// sums their ANSWERCOST. For example, base 50.0 plus answers of 10.0 and 5.5 gives
				// TOTAL_COST 65.5.
				String[] resourcesInfo = getResourceInfo(woBean,true,woBean.getTemplateID());
				ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(woDO, resourcesInfo);
				Iterator iter = woDO.getRows("ResourcesQAMapping");
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					cost += (Double) row.get("ANSWERCOST");
				}
			}
			woDO.set("WorkOrder", "TOTAL_COST", cost);
		}

		super.updateCloseAccepted(woDO);
		super.addUDFRowIfNotAvail(woBean, woDO);

		// The SLA is resolved onto the DataObject before the OLA, technician assignment and status
		// handling that follow.
		woUtil.getSLAID(woDO, true);

		// In MSP/SCP with unapproved requesters enabled, a request from an unapproved requester is
		// stored with ISPARENT false.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && UserAdminUtil.getInstance().checkSDUserStatus(woBean.getRequesterID(), "UNAPPROVED")) {
			woDO.set("WorkOrder", "ISPARENT", false);
		}

		woUtil.applyOLAForRequest(woDO, null);

		// Explicit technician assignment runs before auto-assignment, so auto-assignment sees what
		// the input already set.
		super.handleTechnicianAssignment(woBean, woDO, woTransObj, EntityOperation.ADD);
		super.invokeTechAutoAssign(null, woDO, woTransObj, EventType.ADD);

		// Status handling compares against the status captured before business rules ran, which is
		// what it reverts to when closing is not allowed.
		handleStatusChange(woDO, woTransObj.getStatusBeforeBR(), woBean);

		//If service request then only mark as not editing for that we have created
		if (woBean.getIsServiceRequest() && woBean.getReferEntityID("editor") != null) {
			Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
			if (HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
				woDO.set("WorkOrderStates", "STATUSID", statusId);
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.ACTIVE.val());
				WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, statusId.toString());
				woTransObj.setIsTimerStoppedBySystem(true);
			} else {
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.COMPLETED.val());
			}
		}
		// The on-hold scheduler runs last, after every step above has settled the status.
		super.handleOnHoldScheduler(woDO.getFirstValue("WorkOrder", "WORKORDERID"), woDO, null, apiRequest.userId, woTransObj, EventType.ADD);
	}

	/**
	 * Handles a new request that is created in a non-pending status. It sets resolved or completed
	 * times when the closability check passes, and otherwise reverts to the earlier status with
	 * zeroed times. It then holds the timer for stop-clock statuses.
	 */
	private void handleStatusChange(DataObject woDO, Long oldStatus, WorkOrder woBean) throws Exception {
		logger.log(Level.INFO,"Inside handleStatusChange method");
		WorkOrderTransientObject woTransObj=  WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
		
		if (!HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
			ArrayList toFillFields = new ArrayList();
			
			//Field level Validation to close the tkt -Start
			Boolean canClose = woUtil.checkClosability(null, toFillFields, woDO);
			if(canClose)
			{
		
			//Field level validation to close the tkt - End

				Long currentTime = System.currentTimeMillis();
				Long resolvedTime = currentTime;
				Long completedTime = currentTime;
				
				// Only imports may carry their own resolved and completed times; every other
				// request uses the current time.
				if(woTransObj.getIsFromImportRequest()){
					if (woBean.getResolvedTime() != null) {
						resolvedTime = woBean.getResolvedTime();
					}
					if (woBean.getCompletedTime() != null) {
						completedTime = woBean.getCompletedTime();
					}
				}
				
				// Resolved requests get only RESOLVEDTIME. When AgingDays is set and not "0",
				// AUTOCLOSETIME is that many days, with zero hours and minutes, from the current
				// time at the request's site; for example, "3" schedules auto-close three days
				// out.
				if (newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {	
						woDO.set("WorkOrder", "RESOLVEDTIME", resolvedTime);
										
						String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays","RequestAgingConfiguration");	
						if (agingDays != null && !agingDays.equals("0")) {	
							HashMap escalateHashMap = new HashMap();	
							escalateHashMap.put("escAfterDays", new Long(agingDays));	
							escalateHashMap.put("escAfterHrs", new Long(0));	
							escalateHashMap.put("escAfterMins", new Long(0));	
							Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");	
							Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, new Long(System.currentTimeMillis()), siteId, false);	
							woDO.set("WorkOrder", "AUTOCLOSETIME", ctime);	
						}	
				} else {	
					// Any other non-pending status records completion and resolution together,
					// with zero time spent.
					woDO.set("WorkOrder", "COMPLETEDTIME", completedTime);	
					woDO.set("WorkOrder", "RESOLVEDTIME", resolvedTime);	
					woDO.set("WorkOrder", "TIMESPENTONREQ", new Long(0));
				}
		 	
				}
			else
			{
				// When closing is not allowed, the status falls back to the one before business
				// rules and the three time columns are set to 0.
				woDO.set("WorkOrderStates", "STATUSID", oldStatus);
				woDO.set("WorkOrder", "COMPLETEDTIME", new Long(0));
				woDO.set("WorkOrder", "RESOLVEDTIME", new Long(0));
				woDO.set("WorkOrder", "TIMESPENTONREQ", new Long(0));
			}
		
		}
		// The status is read again because the revert above may have changed it; stop-clock
		// statuses other than Resolved put the request on hold.
		Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
		if (HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(statusId)) &&	
			!statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
			WorkOrderUtil.getInstance().requestHoldOperation(null, woDO, "hold", null, statusId.toString());
		}
	}


	/**
	 * invokePostDBHandlingForAdd
	 *
	 * @param woBean
	 * @param event
	 * @throws Exception
	 */
	public void invokePostDBHandlingForAdd(WorkOrder woBean, EntityEvent event) throws Exception {
		// Runs after the bean has its id. It links chat or telephony sources, starts escalations
		// and sends notifications, and each step uses the transient object carried by the event.
		logger.log(Level.INFO,"Inside invokePostDBHandlingForAdd method");
		WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
		super.handleHistory(woTransObj, woBean);
		// For mail requests, the ids of the attachment objects are passed to the request mail
		// before handleAttachments processes them.
		if (woTransObj.getIsFromMail() && woBean.getAttachments() != null && woBean.getAttachments().length() > 0) {
			JSONArray attachments = woBean.getAttachments();
			ArrayList<Long> attachIDs = new ArrayList<>();
			for (Object attachObj : attachments) {
				attachIDs.add(((JSONObject) attachObj).getLong("id"));
			}
			woTransObj.getRequestMail().setAttachmentDetails(attachIDs);
		}
		super.handleAttachments(woBean.getId(), event, woTransObj);

		// A request created from chat gets a ChatRequestMap row, and the chat type is written to
		// WorkOrderStates by a separate update query.
		if("chat".equals(woTransObj.getFromModule())) {
			Long chatID = woTransObj.getCopiedFromId() ;
			DataObject chat_to_wo_DO = DataAccessUtil.getInstance().constructDataObject();
			Row chat_to_wo_Row = new Row("ChatRequestMap");
			chat_to_wo_Row.set("CHATID",chatID);
			chat_to_wo_Row.set("REQUESTID",woBean.getId());
			chat_to_wo_DO.addRow(chat_to_wo_Row);
			DataAccessUtil.getInstance().add(chat_to_wo_DO);
			int req_chat_type = ChatUtil.getInstance().getReqChatTypeForChatId(chatID);
			UpdateQuery chatType = new UpdateQueryImpl("WorkOrderStates");
			chatType.setUpdateColumn("REQ_CHAT_TYPE", req_chat_type);
			chatType.setCriteria(new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woBean.getWorkOrderID(), 0));
			ResourcesUtil.getInstance().update(chatType);
		}
		
		// A request created from telephony updates that telephony history entry to point at the
		// new request.
		if("telephony".equals(woTransObj.getFromModule())){
			Long telephonyId = woTransObj.getCopiedFromId();
			JSONObject telephonyHistory = new JSONObject();
			telephonyHistory.put("entity", "request").put("entity_id", woBean.getId());
			SDPAPIUtil.invokeUpdateAPI("telephony_history", telephonyId, null, telephonyHistory, null, false, false, true,
					false, null, false, false);
		}
				
		Long statusId = woBean.getStatusID();
		Long slaId = woBean.getSLAId();
		// Escalations start only when an SLA is set and the status is pending with its clock
		// running; a missing due time is passed as -1.
		Boolean isPendingTimerRunningStatus = HdServiceDeskUtil.getInstance().getIsPending(statusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		if (slaId != null && isPendingTimerRunningStatus) {
			Long dueByTime = (woBean.getDueByTime() != null) ? woBean.getDueByTime() : -1L;
			Long fr_dueByTime = (woBean.getFRDueByTime() != null) ? woBean.getFRDueByTime() : -1L;
			Long siteId = woBean.getSiteID();
			woUtil.populateRequestEscalations(woBean.getId(), slaId, dueByTime, fr_dueByTime, siteId, woBean.getIsServiceRequest(), Boolean.FALSE, Boolean.TRUE,false);
		}

		logger.log(Level.FINE,"Notifications for postDB starts here");// NO I18N
		// Requests created from bounced mail send no technician or assignment notice.
		if (woBean.getTechnicianID() != null && !woTransObj.getIsCreatedFromBouncedMail()) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getTechnicianID(), "Technician", woBean);
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequestAssignReqrNotify", woBean);

		}
		// A failed group notification is logged and written to the error log but not rethrown, so
		// the notifications after it still go out.
		if (woBean.getReferEntityID("group") != null) {
			try {
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(), null, "QueueReqTechNotify", woBean);
			} catch (Exception ex) {
				String msg = "Exception while trying to send notification to group members, when a new request is added to the group."; //No I18N
				logSevereMessage(this, msg);
				ex.printStackTrace();
				try {
					HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
				} catch (Exception se) {
					logSevereMessage(this, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group."); //No I18N
					se.printStackTrace();
				}
			}
		}

		if(woBean.getIsServiceRequest()){
			WorkOrderAPIUtil.getInstance().sendApproval(woTransObj, woBean);
		}
		// The requester acknowledgement, and in MSP/SCP the sales rep acknowledgement, are skipped
		// for bounced-mail requests.
		if (!woTransObj.getIsCreatedFromBouncedMail()) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequesterAck", woBean);
			if (ServiceDeskUtil.isMSPOrSCP()) {
				woUtil.notifySalesRep(woBean.getId(), "SalesRepAck");
			}
		}

		// An on-behalf-of user gets their own acknowledgement as well as the requester.
		if (woBean.getReferEntityID("on_behalf_of") != null) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(  null, null, woBean.getId(), woBean.getOBOUserId(), "RequesterAck", woBean);
		}

		if(!woTransObj.getIsCreatedFromBouncedMail()) {
			// CC users are not notified when the mail came in as BCC.
			if (!woTransObj.isBccMail()){
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(  null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_NewRequest", woBean);
			}
					
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(), null, "TechIntimation", woBean);
		}
	}

	/**
	 * Builds, but does not store, the history rows for a new request. The CREATE row becomes
	 * CHAT_CREATE for chat sources and COPY for copies, and later rows attach details to it
	 * through its HISTORYID.
	 */
	public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
		String operation = "CREATE";
		String fromModule = woTransObj.getFromModule();
		Integer chatRequest = (Integer) woDO.getFirstValue("WorkOrderStates", "REQ_CHAT_TYPE");
		if ("chat".equals(fromModule)) {
			operation = "CHAT_CREATE" ;
		} else if ("request".equals(fromModule)) {
			operation = "COPY";
		}

		Long createdTime = (Long)woDO.getFirstValue("WorkOrder", "CREATEDTIME");
		Row historyRow = null;
		// Mail requests record the system user as the actor; all others record the API user.
		if(woTransObj != null && woTransObj.getIsFromMail()){
			historyRow = super.createWOHistoryRow(woID, HdServiceDeskUtil.getInstance().getSystemUser() , operation, createdTime, null);
		}else {
			historyRow = super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId , operation, createdTime, null);
		}
		historyDO.addRow(historyRow);

		String clientIP = APIContext.getClientIP();
		if (clientIP != null && clientIP.length() > 0) {
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "IPADDRESS", null, clientIP));
		}
		
		// A split request reuses the first history row prepared by the split, points it at the new
		// request and stamps it one millisecond after creation; created at T, it is recorded at
		// T+1.
		if(woTransObj.getIsFromSplitRequest()){
			DataObject splitRequesHistoryDO = woTransObj.getHistoryDO();
			Row splitRequestHistoryRow = splitRequesHistoryDO.getFirstRow("WorkOrderHistory");
			splitRequestHistoryRow.set("WORKORDERID",woID);
			splitRequestHistoryRow.set("OPERATIONTIME", historyRow.getLong("OPERATIONTIME") + 1l);
			historyDO.addRow(splitRequestHistoryRow);
		}
		// The on-behalf-of user gets a separate ONBEHALFOF row with that user as the actor.
		if (woDO.getFirstValue("WorkOrder", "OBOID") != null) {
			Long oboID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
			operation = "ONBEHALFOF";
			historyDO.addRow(super.createWOHistoryRow(woID, oboID, operation, System.currentTimeMillis(), null));
		}
		
		if(woTransObj.getIsTechAssignedByTAA()){
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "TECHAUTOASSIGN", null, "YES"));
		}
		
		// A request marked first-call-resolved gets an FCR row from the API user.
		if ((Boolean) woDO.getFirstValue("WorkOrderStates", "ISFCR")) {
			operation = "FCR";
			String description = "FCR MARKED";
			historyDO.addRow(super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, System.currentTimeMillis(), description));
		}

		if ("request".equals(fromModule)) {
			Long copiedFromId = woTransObj.getCopiedFromId();
			if(copiedFromId!=null){
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"),"COPY" , null,  copiedFromId +""));
			}
		}
		
		if(woTransObj.getIsFromPMTask()){
			Long sWoId = (Long) woDO.getFirstValue("PMTaskToWorkOrder", "SWORKORDERID");
			if(sWoId!=null){
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"),"PM_CREATE" , null,  sWoId +""));
			}
		}
		
		// The flag set in invokeAddRequestDOHandling adds a STOPTIMER row by the system user.
		if(woTransObj.getIsTimerStoppedBySystem()){
			historyDO.addRow(super.createWOHistoryRow(woID, ServiceDeskUtil.getInstance().getSystemUser(), "STOPTIMER", System.currentTimeMillis(), "System, Onhold"));
		}
		return historyDO;
	}

	public void addWorkOrderRecipientsInTable(WorkOrder woBean, DataObject woDo) throws Exception{
		try {
			// Rows take WORKORDERID from the DataObject, so a null or empty DataObject adds
			// nothing.
			if (woDo != null && !woDo.isEmpty()) {
				JSONArray toArray = woBean.getEmailTO();
				ArrayList<String> uniqueToArray = null;
				ArrayList<String> uniqueCCArray = null;
				ArrayList<String> addresses = new ArrayList<>();
				if (toArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",new Object[]{"TO",toArray});
					uniqueToArray = removeDuplicateValueCaseInsensitive(toArray);
					if (uniqueToArray != null) {
						addresses.addAll(uniqueToArray);
					}
					for (int i = 0; i < uniqueToArray.size(); i++) {
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueToArray.get(i));
						row.set("TO_CC_BCC", "TO");
						woDo.addRow(row);
					}
				}
				JSONArray ccArray = woBean.getEmailCC();
				if (ccArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",new Object[]{"CC",ccArray});
					uniqueCCArray = removeDuplicateValueCaseInsensitive(ccArray);
					if (uniqueCCArray != null) {
						addresses.addAll(uniqueCCArray);
					}
					for (int i = 0; i < uniqueCCArray.size(); i++) {
						if(uniqueToArray != null && uniqueToArray.stream().anyMatch(uniqueCCArray.get(i)::equalsIgnoreCase)) {
							continue;
						}
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueCCArray.get(i));
						row.set("TO_CC_BCC", "CC");
						woDo.addRow(row);
					}
				}

				JSONArray bccArray = woBean.getEmailBCC();
				if (bccArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",new Object[]{"BCC",bccArray});
					ArrayList<String> uniqueBCCArray = removeDuplicateValueCaseInsensitive(bccArray);
					// A plain contains works here because every list has already been trimmed and
					// lower-cased.
					uniqueBCCArray = uniqueBCCArray.stream()
							.filter(email -> !addresses.contains(email))
							.collect(Collectors.toCollection(ArrayList::new));
					logger.log(Level.FINE, "Email-Type : {0} ids after removing duplicates : {1}",new Object[]{"BCC" ,uniqueBCCArray});
					for (int i = 0; i < uniqueBCCArray.size(); i++) {
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueBCCArray.get(i));
						row.set("TO_CC_BCC", "BCC");
						woDo.addRow(row);
					}
				}
			}
		} catch (Exception e){
			logger.log(Level.SEVERE, "Exception occurred while adding email entries in WorkOrder_Recipients table");
			e.printStackTrace();
		}
	}

	public ArrayList<String> removeDuplicateValueCaseInsensitive(JSONArray array) {
		ArrayList<String> finalList = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			String str = array.get(i).toString().trim().toLowerCase();
			if (finalList.stream().noneMatch(str::equals)) {
				finalList.add(str);
			}
		}
		return finalList;
	}

	public Long createReqViaQuickCreate(HttpServletRequest request, String requesterID) throws Exception {
		Long woID = null;

		String requesterName = request.getParameter("reqName");

		String siteID = request.getParameter("siteID");

		String title = request.getParameter("title");
		
		String description = request.getParameter("description");
		// The description loses MS HTML comments, newlines become line-break tags, carriage
		// returns are dropped, and the result is then cleaned as HTML when not empty.
		description = StringUtil.getInstance().removeMSHtmlComment(description);
		
		description = description.replaceAll("\n", "<br />");
		description = description.replaceAll("\r", "");
		
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));	
			
		woBean.setSubject(title);
		if(description!=null && !"".equals(description)) {
			woBean.setDescription(StringUtil.getInstance().getCleanHTML(description));
		}
		// A known requester is set by id; otherwise only a name is sent in a requester object.
		if (requesterID != null && !requesterID.equals("")) {
			woBean.setRequesterID(Long.parseLong(requesterID));
		} else {
			JSONObject requesterJson = new JSONObject();
			requesterJson.put("name", requesterName);
			woBean.setValue("requester", requesterJson);
		}
		// A siteID of "0" is treated the same as none.
		if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
			woBean.setSiteID(Long.parseLong(siteID));
		}
			
		//Marking transient property for building the Add Request WO Transient Obj
		WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		HashMap transientMap = new HashMap();
		// The transient object skips the template mandatory-field checks and marks the call as a
		// quick create for the add flow.
		woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
		woTransObj.setIsFromQuickCreate(Boolean.TRUE);
		transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			
		// Runs the full add API internally with key tracking, so every stage of this class applies
		// to the new request.
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean)
				.setTrackKeys(Boolean.TRUE))
				.setTransientObj(transientMap))
				.buildAndInvoke();

		JSONObject resultJson = internalAPICallResult.getResultJSON();
		//If Add API Call fail, throw the exception
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			// On failure, the first message of response_status becomes the exception detail, and
			// the status code from the failed request becomes the SDPAPIException code; without a
			// code, a ServiceDeskException is thrown.
			JSONObject exceptionJson = new JSONObject();
			if (resultJson != null) {
				JSONObject failureJson = resultJson.getJSONObject("response_status");
				if(failureJson != null){
					exceptionJson = failureJson.getJSONArray("messages").getJSONObject(0);
				}
			}
			logger.log(Level.SEVERE, "Request Addition via QuickCreate is failed");
			APIRequest apiRequest = internalAPICallResult.getApiRequest();
			JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
			if (errMsg.has("status_code") && errMsg.optString("status_code") != null) {
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));
				throw new SDPAPIException(errorCode,exceptionJson);
			} else {
				throw new ServiceDeskException("Request Addition via QuickCreate is failed");
			}
		}

		// Returns the new request's id, or null when the response has no request id.
		JSONObject reqResponseJSON = resultJson.optJSONObject("request");
		if(reqResponseJSON != null && reqResponseJSON.has("id")){
			woID =  reqResponseJSON.getLong("id");
		}
		return woID;
	}
}
