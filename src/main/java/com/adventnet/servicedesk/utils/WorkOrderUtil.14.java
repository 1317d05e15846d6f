package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the request-scoped attributes that the request view pages read (properties, resolution,
 * history and conversations) from WorkOrder data objects.
 */
public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	
	/**
	 * Returns false when the WorkOrder or WorkOrderStates table is absent or anything throws.
	 * Exceptions are logged here, not rethrown. The woID and viewMode attributes are set on every
	 * path, including failure.
	 */
	public boolean setRequestFormValues(Long woID, HttpServletRequest request,DataObject woDO) throws Exception {



		String converMode =  request.getParameter("converMode");
		if(converMode ==null)
		{
			converMode = "ReqReplies";
		}
		boolean reqReplies = true;
		boolean isConvAvl = false;
		String isConv = "false";
		boolean result = true;

		try {
			Long reqID =null;
			Long oboID = null;
			Long siteID = null;
			String title = null;
			String description="";
			Long completedTime = new Long(0);
			Long timeSpentOnReq = new Long(0);
			Long respondedTime = new Long(0);
			Long createdById = null;
			String closeAccepted =null;
			String closeComment=null;
			Boolean isOverDue = false;
			Boolean isFrOverDue = false;
			Hashtable woHash = new Hashtable();
			Criteria c=null;

			boolean isTech = true;
			// Non-technicians are forced back to ReqReplies whatever converMode was sent, so
			// AllReplies is only honoured for technicians.
			if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType()))
			{
				isTech = false;
				converMode = "ReqReplies";
			}

			Object templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			request.setAttribute("RequestTemplate", templateId);
			String userType = null;
			// A failure in this lookup is swallowed, which leaves userType null for the
			// field-detail calls below.
			try{
				userType = HdServiceDeskUtil.getInstance().getUserType();
			}
			catch(Exception e)
			{

			}
			
			ArrayList woFieldDetails = null;	
			Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
			if(isCatalogTemplate)
			{
				// The parent service id goes into SDPThreadLocal before the field-detail lookup,
				// so it is set on this thread for the duration of that call.
				Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);					
				HashMap locals = new HashMap();
				locals.put("SERVICEID", serviceID);
				SDPThreadLocal.set(locals);
				woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,userType,woID.toString(),"view",woDO);
				request.setAttribute("isCatalogTemplate", "true");
			}
			else
			{
				woFieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,userType,woID.toString(),"view",woDO);
			}
			request.setAttribute("woFieldDetails", woFieldDetails);

			// The description comes only from WorkOrderToDescription. It stays empty when the
			// table is absent and may be null when the column is.
			if(woDO.containsTable("WorkOrderToDescription")){
				Row woDesc = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.FINE, "description from WorkOrderToDescription");
				description = (String)woDesc.get("FULLDESCRIPTION");
			}
			if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
			{
				Row woRow = woDO.getRow("WorkOrder");

				reqID = (Long)woRow.get("REQUESTERID");
				oboID = (Long)woRow.get("OBOID");
				siteID = (Long)woRow.get("SITEID");
				title = (String)woRow.get("TITLE");

				completedTime = (Long)woRow.get("COMPLETEDTIME");
				timeSpentOnReq = (Long)woRow.get("TIMESPENTONREQ");
				respondedTime = (Long)woRow.get("RESPONDEDTIME");

				woHash.put("HASPROJECT", woRow.get("HASPROJECT"));
				Boolean hasChange = (Boolean)woRow.get("HASCHANGE");
				Boolean hasCausedByChange = (Boolean)woRow.get("HASCAUSEDBYCHANGE");
				woHash.put("HASCHANGE", hasChange);
				woHash.put("HASCAUSEDBYCHANGE", hasCausedByChange);
				// Change-module permissions are loaded only when the request is linked to a change
				// in either direction.
				if(hasChange || hasCausedByChange) {
					getChangeModulePerm(woHash, woID, hasChange, hasCausedByChange, false);
				}
				woHash.put("HASPROBLEM", woRow.get("HASPROBLEM"));
				woHash.put("SURVEYSTATUS", woRow.get("SURVEYSTATUS"));
				woHash.put("HASDRAFT", woRow.get("HASDRAFT"));
				woHash.put("HASDEPENDENCY", woRow.get("HASDEPENDENCY"));
				
				Row wosRow= woDO.getRow("WorkOrderStates"); 

				createdById = (Long)woRow.get("CREATEDBYID");
				closeAccepted = (String)wosRow.get("CLOSEACCEPTED");
				closeComment =(String)wosRow.get("CLOSE_COMMENTS");
				isOverDue =(Boolean) wosRow.get("ISOVERDUE");
				isFrOverDue =(Boolean) wosRow.get("IS_FR_OVERDUE");

				Long statusID = (Long)wosRow.get("STATUSID");

				woHash.put("WOSTATUSID", statusID);
				Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
				// A null EDITING_STATUS is stored as 0, so readers of WOProp always get an
				// Integer.
				if(editingStatus == null)
				{
					editingStatus = 0;
				}
				woHash.put("EDITING_STATUS", editingStatus);
				//For checking request editing option for locked requests.
				Long editorId = (Long) wosRow.get("EDITORID");
				if(editorId != null)
				{
					woHash.put("EDITORID", editorId);
					String editorName = ServiceDeskUtil.getInstance().getUserName(editorId);
					woHash.put("EDITORNAME", editorName);
				}

				Boolean notesAdded = (Boolean) wosRow.get("SHOWNOTESTOTECH");
				woHash.put("NOTES_ADDED", notesAdded);

				// The approval flag is inferred solely from APPR_STATUSID being present.
				Boolean isRequestSentForApproval=  wosRow.get("APPR_STATUSID")!=null;
				woHash.put("REQUEST_SENT_FOR_APPROVAL", isRequestSentForApproval);

				woHash.put("ISOVERDUE",isOverDue);
				woHash.put("IS_FR_OVERDUE",isFrOverDue);
				woHash.put("REQUESTERID",reqID);

				if(oboID != null){
					woHash.put("OBOID", oboID);		
					woHash.put("OBOUSERNAME", sdUtil.getUserName(oboID));
				}

				// A missing category is stored as the String "-1" rather than a Long. The same
				// mixed typing applies to PRIORITYID and SITEID ("NULL") and to GROUPID ("0").
				if(wosRow.get("CATEGORYID") != null){
					woHash.put("CATEGORYID", wosRow.get("CATEGORYID"));	
				}
				else{
					woHash.put("CATEGORYID", "-1");	
				}
				if(wosRow.get("OWNERID") != null){
					woHash.put("OWNERID", wosRow.get("OWNERID"));
					woHash.put("OWNERNAME", sdUtil.getUserName((Long)wosRow.get("OWNERID")));
				}

				woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));

				String requesterPhone = "";
				// Phone and requester status are only filled under an MSP license. The mobile
				// number is preferred, with the contact number as the fallback when the mobile is
				// null or empty.
				if(HdServiceDeskUtil.isMSPLicense()){
					requesterPhone = sdUtil.getUserMobileNo(reqID);
					if(requesterPhone == null || requesterPhone.equals("")){
						woHash.put("REQUESTERPHONE", sdUtil.getUserContactNumber(reqID));
					}
					else{
						woHash.put("REQUESTERPHONE", requesterPhone);
					}

					DataObject requsterDO = sdUtil.getUserFromLRUCache(reqID);
					// The status attribute is set only when the cached user carries
					// AaaContactInfo, although the value itself is read from SDUser.
					if(requsterDO.containsTable("AaaContactInfo")){
						String requesterStatus = (String)requsterDO.getFirstValue("SDUser", "STATUS");
						request.setAttribute("requester_status", requesterStatus);
					}
				}

				// The VIP check runs for both the requester and the on-behalf-of user, and oboID
				// may be null here.
				checkAndAddIsVip(woHash, "ISVIPUSER", reqID);
				checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);

				String priority = SDUtil.getPriorityName((Long)wosRow.get("PRIORITYID"),null);
				if(priority != null){
					woHash.put("PRIORITY", priority);
					woHash.put("PRIORITYID", (Long)wosRow.get("PRIORITYID"));
				}
				else{
					woHash.put("PRIORITY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("PRIORITYID","NULL");
				}


				// due by time is shown as "-" when it is not set
				String dueByTimeStr = "-";
				// Positive due times are stored as the millisecond value in String form, otherwise
				// as "-". The raw long is always kept under DUEBYTIME_LONG, e.g. 0 gives "-" and
				// 0L.
				if((Long)woRow.get("DUEBYTIME") > 0){
					dueByTimeStr = (Long)woRow.get("DUEBYTIME")+"";
				}
				woHash.put("DUEBYTIME", dueByTimeStr);
				woHash.put("DUEBYTIME_LONG",((Long)woRow.get("DUEBYTIME")).longValue());

				// A value of 0 means not completed, so the completed flag and the formatted time
				// spent appear only for a positive completion time.
				if(completedTime > 0){
					String completedTimeStr = completedTime.toString();
					request.setAttribute("completed", "true");
					woHash.put("COMPLETEDTIME",completedTimeStr);
					woHash.put("TIMESPENTONREQ", getDisplayTime(timeSpentOnReq));

				}

				if(respondedTime > 0){
					String respondedTimeStr = respondedTime.toString();
					request.setAttribute("responded", "true");
					woHash.put("RESPONDEDTIME",respondedTimeStr);
				}


				String site = null;
				String status = null;
				String workstationName = null;

				// A failed site lookup is only logged, and the null check below then treats the
				// site as not assigned.
				try
				{
					site = SDUtil.getSiteName(siteID,null);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, " Exception while trying to get workorder properties ",e);
				}


				woHash.put("WORKORDERID",woID.toString());

				if(description !=null){
					description = StringUtil.getInstance().removeMSHtmlComment(description);
				}
				woHash.put("TITLE",title);
				woHash.put("DESCRIPTION",description);
				if (site != null)
				{
					woHash.put("SITE",site);
					woHash.put("SITEID",siteID);
				}
				else
				{
					woHash.put("SITE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("SITEID","NULL");
				}

				status = SDUtil.getStatusInternalName(statusID,null);
				woHash.put("STATUS",status);
				request.setAttribute("WOStatusID", statusID);
				if(status != null)
				{
					Long statID = statusID;

					// Pending statuses map to Open, with hold or unhold decided by whether the
					// status stops the clock. Any other status is Resolved when its internal name
					// is Resolved and Closed otherwise.
					if(sdUtil.getIsPending(statID))
					{
						request.setAttribute("reqStatus", "Open");

						if(sdUtil.getStatusStopClock(statID))
						{
							request.setAttribute("reqHold", "hold");
						}
						else
						{
							request.setAttribute("reqHold", "unhold");
						}
					}
					else if("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null)))
					{
						request.setAttribute("reqStatus", "Resolved");
					}
					else
					{
						request.setAttribute("reqStatus", "Closed");
					}

					// Close-acceptance fields are only added for the closed status.
					if("closed".equalsIgnoreCase(status))
					{
						// Null, the literal "null" and empty values are replaced here, so the
						// substring calls below never see an empty string.
						if(closeAccepted == null || closeAccepted.equals("null") ||closeAccepted.equals(""))
						{
							closeAccepted = "No";
						}
						if(closeComment == null || closeComment.equals("null") ||closeComment.equals(""))
						{
							closeComment = "N/A";
						}
						woHash.put("CLOSE_COMMENTS_ENABLED",isCloseConfirmationEnabled());
						// Capitalises the first letter and lowercases the rest, e.g. "YES" becomes
						// "Yes".
						woHash.put("CLOSEACCEPTED", closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
						woHash.put("CLOSE_COMMENTS", closeComment);
					}    
				}

				Long apprStatusID=(Long)wosRow.get("APPR_STATUSID");
				if(apprStatusID!=null)
				{
					woHash.put("APPRSTATUSID", apprStatusID);
					String apprStatusName=MultiLevelApprovalUtil.getApprStatusName(apprStatusID,"None");
					woHash.put("APPRSTATUSNAME", apprStatusName);
				}

				//Retrieve conversation details
				if(converMode != null && converMode.equals("AllReplies"))
				{
					reqReplies =false;
					request.setAttribute("converMode", "AllReplies");
				}
				else
				{
					request.setAttribute("converMode", "ReqReplies");
				}
				TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);

				// When no conversations are returned in ReqReplies mode, ISCONV becomes "true"
				// only if other details exist for the request. In AllReplies mode an empty result
				// leaves it "false".
				if(converDetails.size() > 0)
				{
					request.setAttribute("CONDETAILS", converDetails);
				}

				else if(!converMode.equals("AllReplies"))
				{
					isConvAvl = isWODetailsAvailable(woID);

					if(isConvAvl)
					{
						isConv = "true";
					}
				}

				request.setAttribute("ISCONV", isConv);

				//Adding the linked request details to the page
				Boolean hasLinkedRequests = (Boolean)wosRow.get("HASLINKEDREQUEST");

				woHash.put("HASLINKEDREQUEST", hasLinkedRequests);


				Long linkedToRequest = (Long)wosRow.get("LINKEDWORKORDERID");
				String linkComments = (String)wosRow.get("LINKCOMMENTS");

				if(linkedToRequest != null)
				{
					woHash.put("LINKEDWORKORDERID", linkedToRequest);

					if(linkComments != null)
					{
						woHash.put("LINKCOMMENTS",linkComments);
					}
				}
				woHash.put("IS_CATALOG_TEMPLATE", woRow.get("IS_CATALOG_TEMPLATE"));
				woHash.put("TEMPLATEID", woRow.get("TEMPLATEID"));
				if(woRow.get("RECOMMEND_TEMPLATEID") != null)
				{
					woHash.put("RECOMMEND_TEMPLATEID", woRow.get("RECOMMEND_TEMPLATEID"));
				}
				
				// The recommend-template option needs the ModifyRequests role, a modify check that
				// returns exactly 1L, and at least one template available to the user.
				if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && (HdServiceDeskUtil.getInstance().allowedToModifyRequest(reqID, "Requester", woDO, false).equals(1L)) && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO))
				{
				    woHash.put("SHOW_RECOMMEND_TEMPLATE", "true");
				}
				
                                //Show default installation link
                                Boolean enableInstall  = WOTemplateUtil.getInstance().isSwInstallEnabled((Long)woRow.get("TEMPLATEID"));
				// The install and script flags are looked up for every request but only applied to
				// catalog templates. Non-catalog requests always get FALSE.
				if((Boolean) woRow.get("IS_CATALOG_TEMPLATE"))
				{
					woHash.put("ENABLE_INSTALL",enableInstall);
				}
				else
					woHash.put("ENABLE_INSTALL",Boolean.FALSE);
				//Show default Run Script under action menu 
				Boolean runScript  = WOTemplateUtil.getInstance().isRunScriptEnabled((Long)woRow.get("TEMPLATEID"));
				if((Boolean) woRow.get("IS_CATALOG_TEMPLATE"))
				{
					woHash.put("ENABLE_SCRIPT",runScript);
				}
				else
					woHash.put("ENABLE_SCRIPT",Boolean.FALSE);
				
                Boolean isFCR = (Boolean)wosRow.get("ISFCR");
                woHash.put("ISFCR", isFCR);

                // getQueueDetails fills and returns the same table, so this reassignment keeps all
                // earlier entries.
                woHash = getQueueDetails(woDO, woHash, request);

				woHash = getRecipientDetails(woHash, woID);
                // Sign-off details are added only when both the edition check and the sign-off
                // setting pass.
                if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()){
                   	getSignoffDetails(woHash, woID, false); 
                }
                
				request.setAttribute("WOProp", woHash);
			}
			else
			{
				logger.log(Level.FINE, "no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:{0} Returning false",woID);
				result =  false;
			}
		}
		catch(Exception e)
		{
			result = false;
			logger.log(Level.SEVERE," Exception while trying to get WorkOrder " + woID + " for view operation",e);
		}
		request.setAttribute("woID",woID);
		request.setAttribute("viewMode", "viewMode");
		return result;

	}

	/**
	 * Loads only the listed columns. canEditRequest is set to "false" when the closed request is
	 * not editable. resolutionProps is set only if a resolution, update time or resolver exists.
	 * This method always returns true.
	 */
	public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception {


		Hashtable resolutionHash = new Hashtable();
		HashMap<String,List<String>> reqTablesList = new HashMap<String, List<String>>();
		reqTablesList.put("WorkOrderStates", Arrays.asList(new String[]{"STATUSID"}));
		reqTablesList.put("RequestResolution", Arrays.asList(new String[]{"ATTACHMENTID","LASTUPDATEDTIME","RESOLUTION"}));
		reqTablesList.put("RequestResolver", Arrays.asList(new String[]{"TECHNICIANID"}));
		DataObject woDO = getWorkOrderDO(woID,reqTablesList);
		if(!isEditableIfClosed(woDO)){
			request.setAttribute("canEditRequest", "false");
		}
		if(woDO.containsTable("RequestResolution")){
			String resolution = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");
			Long updatedTime = (Long)woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
			if(resolution != null){
				resolutionHash.put("RESOLUTION", resolution);
			}
			if(updatedTime != null){
				resolutionHash.put("LASTUPDATEDTIME", (Long)updatedTime);
			}
		}
		if(woDO.containsTable("RequestResolver")){
			Long resolver = (Long)woDO.getFirstValue("RequestResolver", "TECHNICIANID");
			if(resolver != null){
				resolutionHash.put("RESOLVER", resolver);
			}
		}
		if(!resolutionHash.isEmpty()){
			logger.log(Level.FINE, " Resolution Hashtable : {0}",resolutionHash);
			request.setAttribute("resolutionProps" , resolutionHash);
		}
		return true;
	}

	/**
	 * Joins each history row with its diff rows and exposes the resulting data object as
	 * requestHistory.
	 */
	public boolean setReqHistory(Long woID, HttpServletRequest request) throws Exception{
		


		String tableName = "WorkOrderHistory";
		String idColumn = "HISTORYID";
		String diffTableName = "WorkOrderHistoryDiff";

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
		sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
		Criteria cHis = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(cHis);
		// The default order is ascending by operation time. It applies whenever history sorting is
		// disabled.
		SortColumn historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);

		if(ServiceDeskUtil.IS_WOHISTORY_SORT_ENABLED){
			boolean isAscending;
			// An isReverse value of "1" means ascending and any other value means descending. When
			// the parameter is absent, the stored preference from historyIsAscending decides.
			if(request.getParameter("isReverse")!=null){
				if(request.getParameter("isReverse").equals("1"))
					isAscending = true;
				else
					isAscending = false;
			}
			else
				isAscending = historyIsAscending();

			request.setAttribute("isReverse", isAscending);
			historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), isAscending);
		}
		sqImpl.addSortColumn(historyOrder);
		String[] baseColumns = {idColumn};

		Join j = new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
		sqImpl.addJoin(j);
		// The secondary sort on HISTORYID gives a stable order to entries that share an
		// OPERATIONTIME.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"),true));
		DataObject woHisDO = null;
		try {
			woHisDO = DataAccessUtil.getInstance().get(sqImpl);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occuered fetching history for {0}", woID);
			e.printStackTrace();
			// On a query failure, requestHistory is left unset and the caller gets false.
			return false;
		}

		logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[]{woID,woHisDO});
		request.setAttribute("requestHistory",woHisDO);
		return true;
	}
    
    /**
     * With no queue row, GROUPID is stored as the String "0" with the localised not-assigned
     * label. Otherwise the queue name is looked up by QUEUEID.
     */
    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request) throws Exception{
        if(woDO.containsTable("WorkOrder_Queue")){
            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            String name = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupID,0), "QUEUENAME");
            woHash.put("GROUPID",groupID);
            woHash.put("GROUPNAME",name);
        }
        else{
            woHash.put("GROUPID","0");
            woHash.put("GROUPNAME",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));	
        }
        return woHash;
    }

	/**
	 * This overload treats the caller as a non-technician.
	 */
	public TreeMap getConversationDetails(Long woID, boolean reqReplies) throws Exception
	{
		return this.getConversationDetails(woID, reqReplies,false);
	}
	
	public TreeMap getConversationDetails(Long woID, boolean reqReplies,boolean isTech) throws Exception
	{
		return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies,isTech);
	}

	public String replaceCloseKeyForTech(String urlString,Long woID){
		return this.replaceCloseKeyForTech(urlString, woID,false);
	}
	
	/**
	 * The URL is rewritten only for a system user or a technician who is not the request's
	 * requester. Any exception is printed and the input is returned unchanged.
	 */
	public String replaceCloseKeyForTech(String urlString,Long woID,boolean isSystemUser){
		try{
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			if(isSystemUser || HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId))
			{
				Row woRow =  getRequestRow("WorkOrder",woID);
				if(woRow != null){
					Long requesterId = (Long) woRow.get("REQUESTERID");
					if(!requesterId.equals(loggedInUserId))
					{
						Long authKey = (Long) woRow.get("CLOSEAUTHKEY");
						Long urlID =  (Long) woRow.get("ENCRYPTEDURLID");
						if(urlID == null)
						{
							// replaceAll treats its first argument as a regular expression. With a
							// numeric or null key the pattern holds no special characters.
							urlString = urlString.replaceAll("KEY="+authKey, "KEY="+(Long) 123456789l);
						}
						else
						{
							urlString = urlString.replaceAll("dcID=", "dcID=" + "acnkrt");
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return urlString;
	}

	/**
	 * Delegates directly to getWorkOrderPersonality.
	 */
	public DataObject getWorkOrderDOforID(Long woID) throws Exception
	{
		return getWorkOrderPersonality(woID);
	}
	
        
}
