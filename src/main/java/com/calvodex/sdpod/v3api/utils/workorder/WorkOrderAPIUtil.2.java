package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger
			.getLogger(WorkOrderAPIUtil.class.getName());
	
	
	private static WorkOrderUtil woUtil = null; 
	private HdServiceDeskUtil hdSdUtil =null;

	/**
	 * These values are compared against the EDITING_STATUS column through val().
	 */
	public static enum EDITOR_EDITING_STATUS {
		NOT_CONFIGURED(0), ACTIVE(1), COMPLETED(2);

		private int edtiting_status_id;

		private EDITOR_EDITING_STATUS(int id) {
			this.edtiting_status_id = id;
		}

		public int val() {
			return this.edtiting_status_id;
		}

	}
	
	/**
	 * Keeps the first element for each "id" and removes later ones. Elements that are not objects,
	 * or that have no "id", are always kept.
	 */
	public void removeDuplicatesFromArray(JSONArray array) throws Exception 
	{
		ArrayList<Long> idList= new ArrayList<Long>();
		if(array == null)
		{
			return;
		}
		ArrayList<Integer> removeIndices  = new ArrayList<>();
		for(int i=0; i < array.length(); i++)
		{
			Object obj = array.get(i);
			if(obj instanceof JSONObject) 
			{
				JSONObject jsonObj = (JSONObject)obj;
				if(jsonObj.has("id"))
				{
					if(idList.contains(jsonObj.getLong("id")))
					{
						removeIndices.add(i);
					}
					else 
					{
						idList.add(jsonObj.getLong("id"));
					}
				}
			}
			
		}
		// Removes from the highest index down, so earlier removals do not shift the positions
		// still waiting to be removed.
		for(int i=removeIndices.size()-1; i>=0;i--)
		{
			array.remove(removeIndices.get(i));
		}

	}
	
	/**
	 * Builds a flat list where each question adds a "resourceId:questionId" marker followed by
	 * zero or more answer values. Example: ["5:12", "7", "5:13", "null"]. The literal "null" marks
	 * a cleared answer. When adding, empty answers are simply left out, except for text questions.
	 */
	public String[] getResourceInfo(JSONObject requestJSON,boolean isADD, Long templateId)  throws Exception{
		
		ArrayList<String> resourceInfo = new ArrayList<String>();
		
		try {
			
			if (requestJSON.has("resources") && !requestJSON.isNull("resources")) {

				JSONObject inputResourceDetObj = requestJSON.getJSONObject("resources");

				for (Iterator resItr = inputResourceDetObj.keys(); resItr.hasNext();) {

					String key = resItr.next().toString();
					
					// keys end with "_<id>"; the answer type sits between the first and last underscore
					String resourceId= key.substring(key.lastIndexOf("_") + 1);

					JSONObject reqResourceObj = (JSONObject) inputResourceDetObj.getJSONObject(key);

					for (Iterator quesItr = reqResourceObj.keys(); quesItr.hasNext();) {
						String quesKey = quesItr.next().toString();
						
						String questionId= quesKey.substring(quesKey.lastIndexOf("_") + 1); 
						
						ServiceCatalogUtil.OPTIONTYPE optionType= ServiceCatalogUtil.getInstance().getQuestionReferenceType(Long.valueOf(questionId));
						
						String optionKey = "id";
						
						// Manual questions carry their answer under "name" rather than "id".
						if(optionType == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
							optionKey = "name";
						}
						
						resourceInfo.add(resourceId.concat(":").concat(questionId));

						Object answer = reqResourceObj.get(quesKey);

						// The answer type is the part of the question key between its first and
						// last underscore, so the key needs at least two underscores. For
						// "ques_select_12" this gives "select" and question id "12"; with one
						// underscore the substring bounds cross and this throws.
						String answerType = quesKey.substring(quesKey.indexOf("_") + 1, quesKey.lastIndexOf("_"));
						
						if(JSONObject.NULL.equals(answer)){
							if("text".equals(answerType)){
								resourceInfo.add("null");
							}else {
								if(!isADD) {
									resourceInfo.add("null");
								}
							}
						}else {
							if (answer instanceof JSONObject) {
								
								JSONObject answerObj = (JSONObject)answer;
								
							   if(answerObj.has(optionKey)){
								   resourceInfo.add(answerObj.get(optionKey).toString());
							   }else if(answerObj.has("value")) {
								   // An empty or null "value" counts as no answer. It is recorded
								   // as "null" only on edit.
								   if(!"".equals(answerObj.optString("value")) && !answerObj.isNull("value")) { 
								   		resourceInfo.add(answerObj.get("value").toString());
								    }
								    else 
								    {
								    	if(!isADD) {
											resourceInfo.add("null");
										}
								    }
							  }		
							
							}else if(answer instanceof JSONArray){
								
								JSONArray ansArr = (JSONArray) answer;
								// On edit, an empty array clears the answer. When adding, it
								// contributes nothing. Array elements must be objects, and
								// elements without the option key are skipped.
								if (!isADD && ansArr.length() == 0) 
								{
									resourceInfo.add("null");
								}
								else 
								{
									for(int i=0; i<ansArr.length();i++) 
									{
										JSONObject answerObj = ansArr.getJSONObject(i);
										
										if(answerObj.has(optionKey)){
											resourceInfo.add(answerObj.get(optionKey).toString());
										}
									}
								}
							}
						}
						
						
					}
				}
			}
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occurred while converting resourceInfo json");
			ex.printStackTrace();
			throw ex;
		}
		
		logger.log(Level.INFO, "resource Info : {0}", resourceInfo);
		return resourceInfo.toArray(new String[resourceInfo.size()]);
	}
	
	public void processStatusRelatedNotifications(WorkOrder woBean,EntityEvent event) throws Exception  {
		logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");

		Long newStatusID = woBean.getStatusID();

		Long oldStatusID = null;
		
		Boolean closeWithoutNotif = isCloseWithoutNotifEnabled(woBean);
		
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE)
		{
		 oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}

		// The BCC flag is stored before the checks below, because CC notifications are skipped
		// when it is set.
		woTransObj.setBccMail(MailAPI.getInstance().isBccMail(woBean.getId()));

		// Notifications go out only on add, or on update when the status actually changed. For any
		// other operation the old status stays null and nothing is sent.
		if (newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !(oldStatusID.equals(newStatusID))))) {

			if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {
				sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequestResolved", woBean);
				if (woBean.getReferEntityID("on_behalf_of") != null) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"),
							"RequestResolved", woBean);
				}
				if (!woTransObj.isBccMail()) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woBean);
				}
			} else if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {// new status is neither cancelled nor a pending status
				if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequesterInfo",woBean);
					if (woBean.getReferEntityID("on_behalf_of") != null) {
						sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woBean);
					}                                                                  
					if (!woTransObj.isBccMail()) {
						sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woBean);
					}

					sendNotificationUsingAPI(null, null, woBean.getId(), null, "RequestCloseTechNotify", woBean);
				} if (ServiceDeskUtil.isSCPLicense() && !closeWithoutNotif) { // sending Notification to Sales Rep
					woUtil.notifySalesRep(woBean.getId(), "SalesRepInfo");
				}

				if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {
					// The survey is always sent outside MSP/SCP. Under MSP/SCP it needs the Survey
					// module, and under SCP it also needs close-without-notification to be off.
					if (!ServiceDeskUtil.isMSPOrSCP()
							||
							((ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && (!ServiceDeskUtil.isSCPLicense() ||
									!closeWithoutNotif)))) {
						SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID());
						if (woBean.getReferEntityID("on_behalf_of") != null) {
							SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"));
						}
					}
					if (woBean.getCallBackURL() != null) {
						woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
					}
				}
			}
		}
	}
	
	public String getOperationType() {
		String operationType="view";
		
		// Any operation other than add or update maps to "view".
		if(EntityOperation.ADD == APIContext.getAPIRequest().operation) {
			operationType="add";
		}else if(EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
			operationType="edit";
		}
		
		return operationType;
	}
	
	/**
	 * The first asset becomes the primary one. If that element is not an object, the primary is
	 * left unchanged. A null or empty asset list clears any existing primary.
	 */
	public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception{
		JSONArray assets = woNewBean.getAssets();

		if(assets!= null && assets.length() > 0) {
			JSONObject firstAssetJSON = assets.optJSONObject(0);
			if(firstAssetJSON != null){
				woNewBean.setPrimaryAsset(firstAssetJSON);
			}
		}
		else {
			if(woNewBean.getPrimaryAsset() != null){
				woNewBean.setPrimaryAsset(null);
			}
		}
	}
	
	protected void handleAttachments(Long woID, EntityEvent event,WorkOrderTransientObject woTransObj) throws Exception {
		
		Long attCreator = APIContext.getLoggedInUserId();
		boolean fromMoveTicket = woTransObj.getForMoveTicket();
		// For a moved ticket, the attachments listed in the transient object are copied by id to
		// the new ticket. A failed copy is only logged, and the history processing below still
		// runs.
		if(fromMoveTicket) {
			JSONArray attachmentDetails = woTransObj.getAttachmentDetails();
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			int attachSize = attachmentDetails != null ? attachmentDetails.length() : 0 ;
			for(int i=0; i<attachSize; i++){
				JSONObject attachData = attachmentDetails.optJSONObject(i);
				attachmentIds.add(attachData.getLong("id"));
			}
			if(attachmentIds.size() > 0){
				NavigationInfo navigationInfo =SDPAPIUtil.getNavigationInfo(event.getEntity().getPath()+"/"+woID);
				logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket started");
				APIResult copyAttachments=AttachmentUtil.getInstance().handleAttachments(attachmentIds, navigationInfo, event.getEntity(), woID,attCreator,"attachments"); 		 
				if(copyAttachments.er.getFinalStatus() == MessageType.FAILED) {
					logger.log(Level.SEVERE,"Exception while copying attachments from parent to newly moved ticket{0}", (Object) copyAttachments.er.getResultJSON(EntityOperation.ADD).get("response_status"));
				}
				else {
					logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket completed");
				}
			}
		}
		EventType eventType = event.getType();
		WorkOrder  newBean = (WorkOrder)event.new_beanobj;
		WorkOrder  oldBean = (WorkOrder)event.old_ro_beanobj;
		
		JSONArray oldAttachments = null;
		JSONArray newAttachments = null;
		
		if(oldBean!=null && oldBean.has("attachments")) {
			oldAttachments = oldBean.getAttachments();
		}
		
		if(newBean!=null && newBean.has("attachments")) {
			newAttachments = newBean.getAttachments();
		}
		
		DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
        
		JSONArray addedAttachments = null;
		JSONArray deletedAttachments = null;

		// If only the old list exists, every attachment counts as deleted. If only the new list
		// exists, every one counts as added. Otherwise the two lists are compared by "id".
		if(oldAttachments!=null && newAttachments==null) {
			deletedAttachments = oldAttachments;
			
		}else if(oldAttachments==null && newAttachments!=null) {
			addedAttachments = newAttachments;
		}else {
			HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments,"id");
			deletedAttachments = (JSONArray) diffAttachments.get("deleted");
			addedAttachments = (JSONArray) diffAttachments.get("added");
		}
		
		Long userID=HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(addedAttachments!=null && addedAttachments.length() >0) {
			addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT",woTransObj);
		}
		
		if(deletedAttachments!=null && deletedAttachments.length() >0) {
			addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT",woTransObj);
		}
		
		// Resolution attachments are compared only on update, and this step needs both the old and
		// the new bean to be present.
		if(EventType.UPDATE.equals(eventType)) {
			
			addedAttachments = null;
			deletedAttachments = null;
			JSONArray oldResolutionAttachment = null;
			JSONArray newResolutionAttachment = null;
			JSONObject resolObjOld = oldBean.optJSONObject("resolution");
			if(resolObjOld!=null && resolObjOld.has("resolution_attachments")) {
				oldResolutionAttachment = oldBean.getResolutionAttachments();
			}
			
			newBean.optJSONObject("resolution");
			newResolutionAttachment = newBean.getResolutionAttachments();
			
			
			if(oldResolutionAttachment!=null && newResolutionAttachment==null) {
				deletedAttachments = oldResolutionAttachment;
				
			}else if(oldResolutionAttachment==null && newResolutionAttachment!=null) {
				addedAttachments = newResolutionAttachment;
			}else {
				HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment,"id");
				deletedAttachments = (JSONArray) diffAttachments.get("deleted");
				addedAttachments = (JSONArray) diffAttachments.get("added");
			}
			if(addedAttachments!=null && addedAttachments.length() >0) {
				addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT",woTransObj);
			}
			
			if(deletedAttachments!=null && deletedAttachments.length() >0) {
				addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT",woTransObj);
			}
			// The HASATTACHMENT flag is written false only when the request has no attachments and
			// resolution attachments appear where there were none before.
			if(!newBean.getHasAttachments() && !oldBean.getHasResolutionAttachments() && newBean.getHasResolutionAttachments()) {
				
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", false);
				ResourcesUtil.getInstance().update(updtQueryImpl);
			}
		}
		// All history rows for this event are written in a single add, and only if at least one
		// row was collected.
		if(!historyObj.isEmpty()) {
			ResourcesUtil.getInstance().add(historyObj);
		}
		
		
		 
	}
	
	public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments,JSONArray newAttachments,String comparisonKey) throws Exception{
		
		HashMap<String,JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments,newAttachments,comparisonKey,true);
		return diffObjects;
		
	}

	/**
	 * Each named attachment adds a history row and a diff row tied to it by HISTORYID. The diff
	 * row has an empty previous value and the attachment name as the current value. Entries
	 * without a name are skipped. An exception is only logged, so any rows already added stay in
	 * historyObj.
	 */
	public void addAttachmentHistory(DataObject historyObj,JSONArray attachments, Long userID, Long workOrderID, String operation, String module,WorkOrderTransientObject woTransObj) {
			
		if(woTransObj.getSkipAttachmentHistory()) {
			return;
		}
		try {
			
			for(int i=0; i<attachments.length(); i++){
				
				JSONObject attchObj = attachments.optJSONObject(i);
				
				if(attchObj!=null && attchObj.has("name")){
					String attachmentName = attchObj.optString("name");
					Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
					historyObj.addRow(historyRow);
					historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
				}
			
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding request attachment history{0}", e);
		}
	}
		
		
	/**
	 * Returns true only when the logged-in user is the editor and the editing status is ACTIVE. A
	 * null editor or a null user id gives false.
	 */
	public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
		if (editorID != null) {
			if (editorID.equals(loggedInUserID)
					&& editingStatus == EDITOR_EDITING_STATUS.ACTIVE.val()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A DataObject without a WorkOrderStates row means there is no active editor.
	 */
	public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception{
		
		Boolean isActiveEditor = false;
		if(woDO.containsTable("WorkOrderStates")){
			Row woStatesRow = woDO.getRow("WorkOrderStates");
			Long editorID = (Long)woStatesRow.get("EDITORID");
			int editingStatus = (Integer)woStatesRow.get("EDITING_STATUS");
			isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
		}
		
		return isActiveEditor;
	}
	
	
	protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception{
        
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", operationTime);
        historyRow.set("OPERATION",operation);
        historyRow.set("DESCRIPTION",description);
        return historyRow;

    }
    
    protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception{
        
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID",historyId);
        historyDiffRow.set("COLUMNNAME",columnName);
        historyDiffRow.set("PREV_VALUE",prevValue);
        historyDiffRow.set("CURRENT_VALUE",currentValue);
       
        return historyDiffRow;
    }
    
    /**
     * The template-to-site rows for all templates are cached under one cache name and loaded from
     * the database only when the cache is empty. An unknown template, or any other error, is
     * swallowed and returns null.
     */
    public Long getTemplateSite(Long templateId) throws Exception{
    	Long returnSiteId = null;
    	try {
    	DataObject tempDO = null;
        ArrayList requestTemplateDefaultValuesTables = new ArrayList();
        requestTemplateDefaultValuesTables.add("RequestTemplate_Fields");
        String cacheName = "REQUEST_TEMPLATE_DEFAULT_VALUES_DETAILS";
        tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateDefaultValuesTables, true);
        if(tempDO==null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_Fields")){
        	SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
            tempDO = DataAccessUtil.getInstance().get(reqTempSql);
            CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateDefaultValuesTables);
        }
        Row rtfRow =  tempDO.getRow("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID")
				,templateId,0));
        returnSiteId = (Long) rtfRow.get("SITEID");
    	
    	 } catch (Exception e) {
         e.printStackTrace();
     }
    	return returnSiteId;
    }
    
    /**
     * This is not cached. It returns an empty map when the template has no row, and individual
     * values may be null.
     */
    public Map getTemplateSiteGroupTech(Long templateId) throws Exception{
    	Map<String,Long> templateSGMap = new HashMap<>();
    	SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"));
        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if(rtDO.containsTable("RequestTemplate_Fields")) {
        	Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
        	templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
        	templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
        	templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
    	return templateSGMap;
    }
	
}
