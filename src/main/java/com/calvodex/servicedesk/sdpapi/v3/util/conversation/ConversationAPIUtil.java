/*
 * Turns stored request notifications, conversations and notes into the JSON shapes the v3 API
 * returns, and builds the SelectQuery objects that fetch them. List calls normalise paging input
 * with getInputJSON, build a notification query and optionally union it with a notes query. They
 * run it with one extra row and convert the result set with getDetaisAsJson, which records
 * has_more_rows back into the criteria JSON. Single-item calls load a DataObject through
 * getNotificationSQL or getConversationSQL, check visibility for non-technicians, then add
 * recipients and description. Call getInstance before any method that uses msgUtil, because that
 * static is only assigned there.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.conversation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.api.v3.util.notification.NotificationAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAPIUtil {

	/**
	 * Singleton state: the instance is created eagerly, while msgUtil and linksUtil are static and
	 * are reassigned on every getInstance call, so all callers share them.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConversationAPIUtil.class.getName());
	private static ConversationAPIUtil conversationAPIUtil = new ConversationAPIUtil();
	private static MessageUtil msgUtil = null;
	private static LinksAPIUtil linksUtil = null;
	private static HashMap allowedNotificationType = null;

	/**
	 * JSON keys written into API responses; several differ from their constant names, for example
	 * CREATED_TIME is "sent_time" and REQUEST_ID is "merged_request_id".
	 */
	public static final String ID = "id";
	public static final String CREATED_TIME = "sent_time";
	public static final String HAS_ATTACHMENTS = "has_attachments";
	public static final String IS_PUBLIC = "show_to_requester";
	public static final String TYPE = "type";		
	public static final String PERFORMED_BY = "performed_by";
	public static final String PERFORMED_TIME = "performed_time";		
	public static final String TITLE = "title";
	public static final String REQUEST_ID = "merged_request_id";
	public static final String ENTITY_ID = "entity_id";
	public static final String FROM = "from";
	public static final String RECIPIENT = "recipient";

	/**
	 * TO, CC and BCC are the raw values read from the TO_CC_BCC column, while the lower-case
	 * variants are the output keys they are grouped under.
	 */
	public static final String TO = "TO";
	public static final String CC = "CC";
	public static final String BCC = "BCC";
	public static final String TO_ADDRESS = "to";
	public static final String CC_ADDRESS = "cc";
	public static final String BCC_ADDRESS = "bcc";
	public static final String DESCRIPTION  = "description";
	public static final String URL = "content_url";
	public static final String ATTACHMENTS = "attachments";
	public static final String SIZE = "size";
	public static final String FILE_NAME = "file_name";
	private static final String CONTENT_URL = "content_url";
	public static final String ATTACHMENT_URL = "/api/v3/attachments/";

	public static final String REQUEST_GET_URL = "/api/v3/requests/"; // No I18N
	private static final String SYS_NOTIFICATION = "system_notification";

	public static final String  REQ_CONVERSATION="conversation";
	public static final String  REQ_CONVERSATIONS="conversations";
	public static final String  REQ_NOTIFICATIONS="notifications";
	public static final String  REQUEST_CONVERSATION="Conversation";
	public static final String  REQUEST_NOTIFICATIONS="Notifications";

	public static final String IS_SYSTEM_USER="is_system_user";
	public static final String MERGED_BY="merged_by";
	public static final String MERGED_ON="merged_on";
	public static final String CREATED_BY="created_by";
	public static final String TIME=  "time";

	/**
	 * Keys of the list_info paging object, read from the request input and written back through
	 * setListInfo.
	 */
	public static final String LIST_INFO = "list_info";
    public static final String START =  "start_index";
    public static final String ROW =  "row_count";
    private static final String INCLUDE_TOTAL =  "get_total_count";
    private static final String TOTAL =  "total_count";
    public static final String HAS_MORE =  "has_more_rows";
    public static final String SORT_ORDER = "sort_order";
    public static final String ASC = "asc";
    public static final String DESC = "desc";

	/**
	 * Input flags that choose which sources a list call includes; getInputJSON gives each a
	 * default when it is absent.
	 */
	public static final String INCLUDE_SYS_NOTIFICATIONS = "system_notifications";
	public static final String INCLUDE_NOTES = "notes";
	public static final String INCLUDE_EMAIL = "email";


	public static final String REQ_NOTIFICATION = "notification";
	public static final String NOTE = "note";	
	/**
	 * Column aliases shared by the notification and notes queries, so one DataSet reader can
	 * handle union results; DATE_COL is the alias of the date column that list results are sorted
	 * on.
	 */
	public static final String ID_COL = "ID";	
	public static final String CREATED_BY_COL = "CREATED_BY";
	public static final String DATE_COL = "ROW_NUM";
	public static final String ISPUBLIC_COL = "ISPUBLIC";
	public static final String TYPE_COL = "TYPE";	
	
	public static int exceptionCnt = 0 ;
	static{
		// Maps raw NOTIFICATIONTYPE values to API type names, for example "RLS_FORWARD" to
		// "forward". Keys are matched exactly and case-sensitively, so the lookup has to run
		// before any lower-casing. Several keys map to the same name.
		allowedNotificationType = new HashMap();
		allowedNotificationType.put("REQREPLY", "reply");
		allowedNotificationType.put("REQFORWARD", "forward");
		allowedNotificationType.put("REQTECH", "email_technician");
		allowedNotificationType.put("REQ_APPROVAL", "approval");
		allowedNotificationType.put("RESEND", "resend");//No I18N
		allowedNotificationType.put("SYSTEM", SYS_NOTIFICATION);//No I18N
		allowedNotificationType.put("REQ_CONVERSATION", "conversation");
		allowedNotificationType.put("RLS_REPLY", "reply");//No I18N
		allowedNotificationType.put("RLS_FORWARD", "forward");//No I18N
		allowedNotificationType.put("Notify_Release", "notify_release");//No I18N
		allowedNotificationType.put("RLS_INCOMING", "notify_incoming");//No I18N
		allowedNotificationType.put("Notify_release", "Notify_release");//No I18N
	}

	private ConversationAPIUtil(){

	}

	/**
	 * Refreshes the shared message and links helpers before returning the singleton, so every
	 * caller should obtain the instance here.
	 */
	public static ConversationAPIUtil getInstance() {
		msgUtil = MessageUtil.getInstance();
		linksUtil = LinksAPIUtil.getInstance();
		return conversationAPIUtil;
	}

	/**
	 * System users are never treated as technicians, even when their technician ID would pass the
	 * check; only a non-system user is looked up.
	 */
	public boolean isTechnician(SDPAPIForm apiForm)throws Exception{
		boolean isTech=false;
		Long userId= apiForm.getTechnicianID();
		boolean isSystemUser=apiForm.getSystemUser();
		if(!isSystemUser){
			isTech=ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
		}
		return isTech;
	} 


	/**
	 * Lists a request's notifications, plus notes when the notes flag is set, as one page sorted
	 * by date. Failures are only printed, so the caller then gets whatever finalJson holds,
	 * possibly an empty object. The returned object carries has_more_rows and the conversation
	 * array only.
	 */
	public JSONObject getAllConversationDetails(Long requestId,JSONObject inputCrit,boolean isTech) throws Exception {
		Connection conn = null;
		DataSet resultDataset = null;
		JSONArray resultJson = new JSONArray();
		JSONObject finalJson = new JSONObject();

		try {
			conn = RelationalAPI.getInstance().getConnection();
			// The normalised criteria replace the caller's object, so the ROW and HAS_MORE updates
			// below never reach the caller's JSON.
			inputCrit = getInputJSON(inputCrit);
			UnionQueryImpl uqNotifyConvsn = null;
			UnionQueryImpl uqNotifyConvsnNotes = null;
			

			// One extra row is requested so the page can report more rows: with row_count 25 the
			// range asks for 26, getDetaisAsJson stops after 25 and sets has_more_rows when the
			// 26th exists.
			int startIndex = inputCrit.getInt(START);
			int rowCount = inputCrit.getInt(ROW)+1; // Fetch one extra row to know the has_more_rows value
            Boolean sortOrder = inputCrit.getBoolean(SORT_ORDER);
            // Reset to false first so that getDetaisAsJson only has to set it to true; the request
            // id is stored because getDetaisAsJson reads it to build content URLs.
            inputCrit.put(HAS_MORE,false);
            inputCrit.put(REQUEST_ID,requestId);
			
			//Form Notifications Query
			SelectQuery notifyQuery =  getReqNotificationSQL(requestId, null, isTech, inputCrit, null, false);
			
			//Form Email Conversation Query
			if(inputCrit.getBoolean(INCLUDE_EMAIL)) {
				//Not Needed for now
			}			
			//Form Notes Query
			if(inputCrit.getBoolean(INCLUDE_NOTES)) {
				// The notes query selects the same aliased columns in the same order as the
				// notification query, which the union needs to line up its columns.
				SelectQuery notesQuery = getNotesSQL(requestId, isTech, inputCrit);								
				if(uqNotifyConvsn != null) {
					uqNotifyConvsnNotes = new UnionQueryImpl(uqNotifyConvsn,notesQuery, true);
				}
				else {
					uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery,notesQuery, true);
				}
			}
			//Setting the final query(UnionQuery)
			Query finalUnionQuery = notifyQuery;
			if(uqNotifyConvsnNotes != null) {
				finalUnionQuery = uqNotifyConvsnNotes;
			}
			else if(uqNotifyConvsn != null) {
				finalUnionQuery = uqNotifyConvsn;
			}
			
			//Setting sortfield "Date"
			SortColumn sc = new SortColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE",DATE_COL),sortOrder.booleanValue());
            // Sorting uses the shared ROW_NUM alias, which in the notes query holds CREATEDTIME,
            // so notes and notifications interleave by date; true comes from an "asc" or "A"
            // sort_order in getInputJSON.
            finalUnionQuery.addSortColumn(sc);
			// Range starts at start_index (default 1) and spans row_count plus one.
			finalUnionQuery.setRange(new Range(startIndex, rowCount));
			resultDataset = RelationalAPI.getInstance().executeQuery(finalUnionQuery,conn);
			
			resultJson = getDetaisAsJson(resultDataset,inputCrit);
			// ROW now holds the number of items actually returned, at most the requested
			// row_count.
			inputCrit.put(ROW, resultJson.length());
            
            if(inputCrit.has(HAS_MORE)) {
            	finalJson.put(HAS_MORE,inputCrit.getBoolean(HAS_MORE));
            }
            
            finalJson.put(REQ_CONVERSATION, resultJson);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultDataset != null) {
				try {
					resultDataset.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return finalJson;
	}
	
	
	
	/**
	 * Fills the caller's map with NOTIFICATIONID to raw NOTIFICATIONTYPE for every listed
	 * notification except type "conversation", matched exactly. It uses getNotificationSQL, so no
	 * draft filter is applied. Errors are only printed and can leave the map partly filled.
	 * inputData must contain is_system_user, which getInputJSON reads.
	 */
	public void getAllConversationArray(Long requestId,JSONObject inputData,boolean isTech,Map notifTypeMap){

		JSONArray resultJson = new JSONArray();

		try {
			JSONObject inputCrit = getInputJSON(inputData);
			SelectQuery notifyQuery =  getNotificationSQL(requestId, null, isTech, inputCrit, null);
			notifyQuery.addSelectColumn(Column.getColumn("RequestNotification", "MESSAGEID"));

			DataObject resultObject = DataAccessUtil.getInstance().get(notifyQuery);
			Iterator resultObjectItr=resultObject.getRows("RequestNotification");
			while(resultObjectItr.hasNext()){
				Row convRow = (Row) resultObjectItr.next();
				if(!convRow.get("NOTIFICATIONTYPE").equals("conversation")){
					notifTypeMap.put(convRow.get("NOTIFICATIONID"), convRow.get("NOTIFICATIONTYPE"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads up to ROW rows from the result set into API objects and sets HAS_MORE in inputData
	 * when one more row exists. Notes report performed_by and performed_time, other rows report
	 * from and sent_time, each resolved through the user entity handler.
	 */
	private JSONArray getDetaisAsJson(DataSet convsnData,JSONObject inputData) throws Exception{
		JSONArray detailsArray = new JSONArray();
		JSONObject detailJSON = new JSONObject();
		int rowCount = inputData.getInt(ROW);
		Long woId = inputData.getLong(REQUEST_ID);
		int convsnCnt = 0;
		while(convsnData.next()) {
			// The query fetched row_count plus one rows, so reaching the limit with a row left
			// means another page exists; that extra row is not output.
			if(convsnCnt >= rowCount) {
				inputData.put(HAS_MORE,true);
				break;
			}
			String type = convsnData.getAsString(TYPE_COL);
			Long senderID = convsnData.getAsLong(CREATED_BY_COL);
			detailJSON = new JSONObject();			
			if(type.equals("notes")) {
				detailJSON.put(PERFORMED_BY, ((DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));			
				detailJSON.put(PERFORMED_TIME, getTimeObj(convsnData.getAsLong(DATE_COL)) );
			}
			else {
				detailJSON.put(FROM, ((DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));			
				detailJSON.put(CREATED_TIME, getTimeObj(convsnData.getAsLong(DATE_COL)) );				
			}
			detailJSON.put(ID,convsnData.getAsLong(ID_COL));
			detailJSON.put(IS_PUBLIC,convsnData.getAsBoolean(ISPUBLIC_COL));			

			// Other types are only lower-cased here, with no allowedNotificationType mapping. A
			// row from the system user then becomes system_notification, so "REQREPLY" from the
			// system user turns into system_notification.
			if(type.equals("notes") || type.equals("conversation")) {
				detailJSON.put(TYPE,type);
			}
			else {
				type = type.toLowerCase();
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				if(systemUser.equals(senderID) && !"CHAT_CONVERSATION".equalsIgnoreCase(type) && !"conversation".equalsIgnoreCase(type)) {
					type = SYS_NOTIFICATION;
				}
				detailJSON.put(TYPE,type);
			}
			
			// The URL is built from the final type, so notes point at /notes/ and everything else,
			// system notifications included, at /notifications/.
			String contentURL = getURL(convsnData.getAsLong(ID_COL), woId, type);
			detailJSON.put(URL,contentURL);
			
			detailJSON.put(HAS_ATTACHMENTS,convsnData.getAsBoolean(HAS_ATTACHMENTS));

			detailsArray.put(detailJSON);
			convsnCnt++;
		}
		return detailsArray;
	}

	/**
	 * Copies paging details from output into the form's list_info. A row count of 0 forces
	 * start_index to 0, sort_field is always sent_time, and the boolean sort order becomes "asc"
	 * or "desc". output must carry ROW, SORT_ORDER and START, or the reads throw.
	 */
	private void setListInfo(JSONObject output,SDPAPIForm apiForm) throws Exception{
		JSONObject listInfo = new JSONObject();
		Long row = output.getLong(ROW);
		if(new Long(0).equals(row)) {
			listInfo.put(START, row);
		}
		else {
			listInfo.put(START,output.get(START));
		}		
		listInfo.put(ROW, row);		
		if(output.has(HAS_MORE)) {
			listInfo.put(HAS_MORE, output.getBoolean(HAS_MORE));
		}
		listInfo.put("sort_field", CREATED_TIME);
		Boolean isAsc = output.getBoolean(SORT_ORDER);
		if(isAsc) {
			listInfo.put(SORT_ORDER, ASC);
		}
		else {
			listInfo.put(SORT_ORDER, DESC);
		}		
		apiForm.setListInfoJson(listInfo);
	}


	/**
	 * Builds the common fields from a RequestNotification or Notification row and throws for any
	 * other table. Both branches read the same columns; they differ only in how the type is
	 * derived. The content URL is added only when woId is given, and the callers in this file pass
	 * null.
	 */
	private JSONObject getDetailsJSON(Row row, Long woId, boolean frMigrationAPIcall) throws Exception {
		JSONObject detailJSON = new JSONObject();
		String tableName = row.getTableName();
		String messageID;
		Boolean isPublic;
		Long id,createdTime;
		Boolean hasAttachment;
		String type;
		Long fromId,recipientId;		
		if(tableName.equals("RequestNotification")) {
			createdTime = (Long)row.get("NOTIFICATIONDATE");
			isPublic = (Boolean)row.get("ISPUBLIC");
			id = (Long)row.get("NOTIFICATIONID");
			hasAttachment = (Boolean)row.get("HASATTACHMENT");
			if(hasAttachment == null) {
				hasAttachment = Boolean.FALSE;
			}			
			String  typeInDB = (String)row.get("NOTIFICATIONTYPE");
			fromId = (Long)row.get("SENDERID");
			recipientId = (Long)row.get("RECIPIENTID");
			// RequestNotification types are only lower-cased, with no mapping and no system-user
			// override.
			type = typeInDB.toLowerCase();			
			if(frMigrationAPIcall){
				   messageID = (String)row.get("MESSAGEID");
				   detailJSON.put("messageid",messageID);
			}
			
			detailJSON.put(FROM,fromId);
			detailJSON.put(RECIPIENT,recipientId);		
			detailJSON.put(CREATED_TIME,createdTime);
			detailJSON.put(HAS_ATTACHMENTS,hasAttachment);
		}
		else if(tableName.equals("Notification")) {
			createdTime = (Long)row.get("NOTIFICATIONDATE");
			isPublic = (Boolean)row.get("ISPUBLIC");
			id = (Long)row.get("NOTIFICATIONID");
			hasAttachment = (Boolean)row.get("HASATTACHMENT");
			if(hasAttachment == null) {
				hasAttachment = Boolean.FALSE;
			}			
			String  typeInDB = (String)row.get("NOTIFICATIONTYPE");
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			fromId = (Long)row.get("SENDERID");
			recipientId = (Long)row.get("RECIPIENTID");
			
			// Notification types are mapped first, then a system-user sender overrides them:
			// "REQFORWARD" becomes "forward", but from the system user it becomes
			// system_notification unless the type is chat_conversation.
			if(allowedNotificationType.containsKey(typeInDB)) {
				type = (String)allowedNotificationType.get(typeInDB);
			}
			else {
				type = typeInDB.toLowerCase();
			}
			if(systemUser.equals(fromId) && !"CHAT_CONVERSATION".equalsIgnoreCase(type)) {
				type = SYS_NOTIFICATION;
			}
			if(frMigrationAPIcall){
				   messageID = (String)row.get("MESSAGEID");
				   detailJSON.put("messageid",messageID);
			}
			
			detailJSON.put(FROM,fromId);
			detailJSON.put(RECIPIENT,recipientId);		
			detailJSON.put(CREATED_TIME,createdTime);
			detailJSON.put(HAS_ATTACHMENTS,hasAttachment);
		}
		else {			
			throw new Exception("No matching tables");
		}
		detailJSON.put(ID,id);
		detailJSON.put(IS_PUBLIC,isPublic);
		detailJSON.put(TYPE,type);		
		
		if(woId != null) {
			String contentURL = getURL(id, woId, type);
			detailJSON.put(URL,contentURL);
		}
		return detailJSON;
	}

	/**
	 * Builds a request-scoped URL: woId 42 with id 7 gives /api/v3/requests/42/notes/7 for notes
	 * and /api/v3/requests/42/notifications/7 otherwise.
	 */
	private String getURL(Long id,Long woId,String type) throws Exception{
		StringBuffer urlBuff = new StringBuffer(REQUEST_GET_URL);
		urlBuff.append(woId).append("/");
		if("notes".equals(type)) {
			urlBuff.append("notes").append("/").append(id);
		}
		else {
			urlBuff.append(REQ_NOTIFICATIONS).append("/").append(id);
		}
		return urlBuff.toString();		
	}


	/**
	 * For a non-empty list, sets has_more_rows and row_count to the list size; for an empty list
	 * only sets row_count 0, which makes setListInfo report start_index 0. metaData must already
	 * hold START and SORT_ORDER.
	 */
	private void setOutput(List data, int total, boolean hasMore, JSONObject metaData, String module, SDPAPIForm apiForm) throws Exception,JSONException{
		if(data.size() != 0){
			metaData.put(ConversationAPIUtil.HAS_MORE,hasMore);
			metaData.put(ConversationAPIUtil.ROW,data.size());
		}
		else{
			metaData.put(ConversationAPIUtil.ROW,  new Long(0));
		}
		setOutput(apiForm,metaData,data,module);
	}

	/**
	 * List info is always written; the data and the success status are added only when data is
	 * non-null.
	 */
	private void setOutput(SDPAPIForm apiForm,JSONObject metaData,List data,String module) throws Exception{
		setListInfo(metaData, apiForm);
		if(data != null){
			apiForm.addOutput(apiForm.getEntity(), data);
			apiForm.addOperationStatus("0", msgUtil.constructMSGForm("success","api.fetched.success", Arrays.asList(module)));				
		}
	}	
	
	/**
	 * Works out technician status from the form, then delegates.
	 */
	public JSONObject getDetails(Long woId, Long id, SDPAPIForm apiForm,String type) throws Exception{		
		return getDetails(woId, id, apiForm, isTechnician(apiForm), type);
	}

	/**
	 * Sends "conversation" to conversation details and every other type to notification details. A
	 * ServiceDeskException has its message set and is passed to the form, other exceptions are
	 * only printed, and either way null is returned.
	 */
	private JSONObject getDetails(Long woId, Long id, SDPAPIForm apiForm,boolean isTech,String type) throws Exception{
		JSONObject detailsJSON = null;			
		try{
			//Get the conversation or notification of the WorkOrder
			boolean frMigrationAPIcall = false;
			boolean isSystemUser = apiForm.getSystemUser();
			boolean fromApproval = apiForm.getFromApproval();
			boolean forMove = apiForm.getForMoveRequest();
			// Only the presence of the key matters; its value is never read.
			if(apiForm.getAPIInputData().has("frMigrationAPIcall")){
				 frMigrationAPIcall = true;
			}
			if(REQ_CONVERSATION.equals(type)) {				
				detailsJSON = getConversationDetails(woId,id, isTech, isSystemUser,fromApproval,forMove,apiForm.getApprovalKey());
			}
			else {				
				detailsJSON = getNotificationDetails(woId,id, isTech,type, isSystemUser,fromApproval,forMove,frMigrationAPIcall,apiForm.getApprovalKey());
			}
		}
		catch(ServiceDeskException sde) {
			handleException(sde, id);
			msgUtil.handleServiceDeskException(apiForm, sde);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return detailsJSON;
	}

	/**
	 * Loads one conversation of the work order with its description, recipients and merge history.
	 * Non-public conversations are refused to non-technicians with error code 4002. When no
	 * RequestNotification row matches, an empty object is returned. Only woId, convId, isTech and
	 * isSystemUser affect the result.
	 */
	public JSONObject getConversationDetails(Long woId,Long convId, boolean isTech, boolean isSystemUser, boolean fromApproval, boolean forMove, String approvalKey) throws Exception{
		// inputCrit may be null here because a non-null convId keeps getConversationSQL out of the
		// branch that reads it.
		DataObject convDO = getConversationDO(woId,convId, isTech, null);
		JSONObject convDetail = new JSONObject();

		//Conversation related information
		if(convDO.containsTable("RequestNotification")) {
			Row convRow = convDO.getRow("RequestNotification");
			Boolean isPublic = (Boolean)convRow.get("ISPUBLIC");
			if(!isPublic && !isTech) {
				throwUnAuth();
			}
			convDetail = getDetailsJSON(convRow,null,false);
			convDetail.put(TITLE, (String)convRow.get("NOTIFICATIONTITLE"));			
			//Get Merged information if conversation belongs to child workorder
			if(convDO.containsTable("RequestNotificationHistory")) {
				// A history row means the conversation came from a merged child request, so the
				// merge time, owner and child work order id are added.
				Row convHistoryRow = convDO.getRow("RequestNotificationHistory");
				convDetail.put(MERGED_ON, convHistoryRow.get("OPERATIONTIME"));
				convDetail.put(MERGED_BY, convHistoryRow.get("OPERATIONOWNERID"));
				convDetail.put(REQUEST_ID, (Long)convRow.get("CHILD_WOID"));	
			}

			//To,CC address
			getToAndCCAddress(convDetail, convDO, convRow, "RequestNotification_Recipients");

			//Description is read again from the attachment for large data
			Row convDescRow = convDO.getFirstRow("RequestNotificationToDesc");
			// Assumes the description join produced a row; the description may be replaced by
			// attachment content, see getDesc.
			String descrition = getDesc(convDescRow, woId, isSystemUser);
			convDetail.put(DESCRIPTION, descrition);
		}

		return convDetail;
	}

	/**
	 * Loads one notification, optionally restricted by type, and applies the same visibility rule
	 * as conversations. Rows whose raw type is exactly "approval" are also refused to
	 * non-technicians. forMove adds the raw MESSAGEID as message_id, and the migration flag adds
	 * messageid through getDetailsJSON.
	 */
	public JSONObject getNotificationDetails(Long woId, Long notificationId, boolean isTech, String type, boolean isSystemUser, boolean fromApproval, boolean forMove, boolean frMigrationAPIcall,String approvalKey) throws Exception{
		DataObject notificationDO = getNotificationDO(woId,notificationId, isTech, null,type,frMigrationAPIcall);
		JSONObject detailJSON = new JSONObject();

		if(notificationDO.containsTable("RequestNotification")) {			
			Row notifyRow = notificationDO.getRow("RequestNotification");
			Boolean isPublic = (Boolean)notifyRow.get("ISPUBLIC");
			if(!isTech && (!isPublic || "approval".equals((String)notifyRow.get("NOTIFICATIONTYPE")))) {
				throwUnAuth();
			}

			detailJSON = getDetailsJSON(notifyRow,null,frMigrationAPIcall);
			if(forMove){
				detailJSON.put("message_id",notifyRow.get("MESSAGEID"));
			}
			//To,CC address
			getToAndCCAddress(detailJSON, notificationDO, notifyRow, "RequestNotification_Recipients");

			Row descRow = notificationDO.getFirstRow("RequestNotificationToDesc");
			detailJSON.put(DESCRIPTION, getDesc(descRow, woId, isSystemUser));
			detailJSON.put(TITLE, (String)notifyRow.get("NOTIFICATIONTITLE"));

		}
		return detailJSON;

	}


	/**
	 * Builds the conversation query joined to Notify_WorkOrder and filtered by work order. With
	 * convId it narrows to that id and also selects description, recipient and merge-history
	 * columns. Without convId it reads IS_SYSTEM_USER from inputCrit and limits non-technicians
	 * and system users to public rows.
	 */
	private SelectQuery getConversationSQL(Long woId, Long convId,boolean isTech, JSONObject inputCrit) throws Exception{
		SelectQuery conversationSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));

		Join join_WO_Notification = new Join("RequestNotification", "Notify_WorkOrder",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
		conversationSQL.addJoin(join_WO_Notification);
		Criteria woCri = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woId,0);

		//For Fetching the selected conversation
		if(convId != null) {
			Join join_conversation_desc = new Join("RequestNotification", "RequestNotificationToDesc",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
			conversationSQL.addJoin(join_conversation_desc);
			Join join_conversation_recipient = new Join("RequestNotification", "RequestNotification_Recipients",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
			conversationSQL.addJoin(join_conversation_recipient);
			Criteria  conIdCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),convId,0);
			woCri =  woCri.and(conIdCrit);

			// History rows link through CONVERSATIONID rather than NOTIFICATIONID.
			Join join_conversation_History = new Join("RequestNotification", "RequestNotificationHistory",new String[] {"NOTIFICATIONID"}, new String[] {"CONVERSATIONID"},1);
			conversationSQL.addJoin(join_conversation_History);
			conversationSQL.addSelectColumn(Column.getColumn("RequestNotificationHistory", "*"));
			conversationSQL.addSelectColumn(Column.getColumn("Notify_WorkOrder", "CHILD_WOID"));

			conversationSQL.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
			conversationSQL.addSelectColumn(Column.getColumn("RequestNotification_Recipients", "*"));			
		}		
		else { // for get all conversations
			if(!isTech || inputCrit.getBoolean(IS_SYSTEM_USER)) {
				Criteria publicCrit = new Criteria(Column.getColumn("RequestNotification","ISPUBLIC"),Boolean.TRUE,0);
				woCri = woCri.and(publicCrit);	
			}
		}
		conversationSQL.setCriteria(woCri);

		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID",ID_COL));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE",DATE_COL));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "SENDERID",CREATED_BY_COL));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "ISPUBLIC",ISPUBLIC_COL));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE",TYPE_COL));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE",TITLE));
		conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "HASATTACHMENT",HAS_ATTACHMENTS));

		return conversationSQL;
	}

	/**
	 * Runs the conversation query and returns the loaded DataObject.
	 */
	private DataObject getConversationDO(Long woId, Long convId,boolean isTech, JSONObject inputCrit) throws Exception{
		DataObject conversationDO = DataAccessUtil.getInstance().get(getConversationSQL(woId, convId, isTech, inputCrit));
		return conversationDO;
	}
	
    /**
     * Sorts on the given table column, ascending or not according to order.
     */
    private void setSortOrder(SelectQuery query,String tableName,String columnName,boolean order){
        query.addSortColumn(new SortColumn(tableName, columnName,order));
    }

    /**
     * Limits a query to numberOfObjects rows starting at the first.
     */
    private void setRange(SelectQuery selectQueryImpl,int numberOfObjects){
        selectQueryImpl.setRange(new Range(1,numberOfObjects));
    }

	/**
	 * Runs the notification query with the given type filter and migration flag and returns the
	 * loaded DataObject.
	 */
	private DataObject getNotificationDO(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit, String type, boolean frMigrationAPIcall) throws Exception {
		DataObject notificationDO = DataAccessUtil.getInstance().get(getNotificationSQL(woId, notificationId,isTech, inputCrit, type,frMigrationAPIcall));
		return notificationDO;
	}

	/**
	 * Same query without the migration-only RECIPIENTID column.
	 */
	private SelectQuery getNotificationSQL(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit, String type) throws Exception{		
		return getNotificationSQL(woId,notificationId,isTech,inputCrit,type,false);
	}
	
	/**
	 * Builds the notification query for one notification or for a work order's list. For a single
	 * id it joins description and recipients and may filter by type. For the list it applies the
	 * system-notification and visibility filters taken from inputCrit. The aliased columns shared
	 * with getDetaisAsJson are added in every case.
	 */
	private SelectQuery getNotificationSQL(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit, String type, boolean frMigrationAPIcall) throws Exception{
		SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));
		Join join_WO_Notification = new Join("RequestNotification", "Notify_WorkOrder",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
		notificationSQL.addJoin(join_WO_Notification);
		Criteria woCrit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woId,0);
		Criteria notifyIDCrit = null;
		

		//For Fetching the selected notification.
		if(notificationId != null) {
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "MESSAGEID"));
			Join join_notification_desc = new Join("RequestNotification", "RequestNotificationToDesc",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
			notificationSQL.addJoin(join_notification_desc);
			Join join_conversation_recipient = new Join("RequestNotification", "RequestNotification_Recipients",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
			notificationSQL.addJoin(join_conversation_recipient);
			notifyIDCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),notificationId,0);
			Criteria notifyTypeCrit = null;
			// system_notification is not a stored type, so it is matched on sender equal to the
			// system user, the same rule that getDetailsJSON uses to derive it.
			if(type != null){
				if(SYS_NOTIFICATION.equalsIgnoreCase(type)) {
					notifyTypeCrit = new Criteria(Column.getColumn("RequestNotification","SENDERID"),HdServiceDeskUtil.getInstance().getSystemUser(),0);
				}
				else{
					notifyTypeCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),type,0, false);
				}
			}
			woCrit = notifyIDCrit.and(woCrit).and(notifyTypeCrit);
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification_Recipients", "*"));
		}
		else { // For Getting all notifications
			// The key is present only when the caller sets it or the input came through
			// getInputJSON, which defaults it to false. In that second case system notifications
			// are filtered out unless they were asked for.
			boolean excludeSystemNotifications = inputCrit.has(INCLUDE_SYS_NOTIFICATIONS) && !inputCrit.getBoolean(INCLUDE_SYS_NOTIFICATIONS);
			if(excludeSystemNotifications) {				
				woCrit = woCrit.and(new Criteria(new Column("RequestNotification","SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(),1));				
				// This branch is ORed with the sender-filtered work order condition, so
				// chat_conversation rows of the same work order can match even when their sender
				// condition fails.
				Criteria chat_crit = new Criteria(new Column("RequestNotification","NOTIFICATIONTYPE"),"chat_conversation",0,false);
				chat_crit = chat_crit.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woId,0));				
				woCrit = woCrit.or(chat_crit);
			}
			// Criteria are combined left to right, so this gives ((work order and sender) or chat)
			// and public and type list for restricted viewers.
			if(!isTech || inputCrit.getBoolean(IS_SYSTEM_USER)) {
				Criteria publicCrit = new Criteria(Column.getColumn("RequestNotification","ISPUBLIC"),Boolean.TRUE,0);
				woCrit = woCrit.and(publicCrit);
				Criteria notififyTypeCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"reply",2,false);
				notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"conversation",0,false));
				notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"forward",0,false));
				notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"resend",0,false));
				notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"chat_conversation",0,false));
				woCrit = woCrit.and(notififyTypeCrit);
			}											
		}

		notificationSQL.setCriteria(woCrit);
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID",ID_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE",DATE_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "SENDERID",CREATED_BY_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "ISPUBLIC",ISPUBLIC_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE",TYPE_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE",TITLE));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "HASATTACHMENT",HAS_ATTACHMENTS));

		if(frMigrationAPIcall){
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "RECIPIENTID",RECIPIENT));
		}
		
		return notificationSQL;
	}

	/**
	 * Turns the error code into a status message on the exception: 4002 as thrown by throwUnAuth
	 * gives a permission error, 4007 with an id names the invalid request, and anything else is
	 * printed and reported as unknown.
	 */
	private void handleException(ServiceDeskException sde, Long id) throws Exception{
		int statusCode = sde.getErrorCode();
		if(statusCode == 4002) {					
			sde.setStatusMessageForm(msgUtil.constructMSGForm("error","sdp.api.operation.failure.permission"));											
		}	
		else if(statusCode == 4007 &&  id != null) {					
			sde.setStatusMessageForm(msgUtil.constructMSGForm("error","api.validation.invalid.error",Arrays.asList("request",id.toString())));					
		}		
		else {					
			sde.printStackTrace();
			sde.setStatusMessageForm(msgUtil.constructMSGForm("error","sdp.api.unknown.error"));					
		}
	}

	/**
	 * Code 4002 is what handleException turns into the permission message.
	 */
	private void throwUnAuth() throws ServiceDeskException{		
		ServiceDeskException sde = new ServiceDeskException("User does not have sufficient privilege to perform this operation");
		sde.setErrorCode(4002);
		throw sde;
	}

	/**
	 * Returns the stored description, or the attachment's content when an attachment id exists and
	 * the content is non-empty; the chosen text then goes through replaceCloseKeyForTech. The row
	 * must not be null.
	 */
	private String getDesc(Row convOrNotifyDescRow,Long woId,boolean isSystemUser) throws Exception{
		String desc = (String)convOrNotifyDescRow.get("DESCRIPTION");
		Long attachID = (Long)convOrNotifyDescRow.get("ATTACHMENTID");

		if(attachID != null) {
			String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
			if(content.length() > 0) {
				desc = content;
			}
		}
		desc = WorkOrderUtil.getInstance().replaceCloseKeyForTech(desc,woId,isSystemUser);
		return desc;
	}

	/**
	 * Copies every row of the table into a Vector and returns an empty Vector when the table is
	 * absent.
	 */
	private Vector getRows(DataObject dobj, String tableName) throws Exception{
		Vector resultVector = new Vector();
		if(dobj.containsTable(tableName)){

			Iterator rowIter = dobj.getRows(tableName);
			Row dataRow = null;
			while(rowIter.hasNext()){
				dataRow = (Row) rowIter.next();
				resultVector.add(dataRow);
			}
		}
		return resultVector;
	}	

	/**
	 * Groups recipient rows linked to row by their TO_CC_BCC value and drops rows with any other
	 * value. to and cc are always written, possibly empty; bcc is written only when the current
	 * user is a technician, as checked by ServiceDeskUtil rather than by any parameter.
	 */
	public void getToAndCCAddress(JSONObject detailHash, DataObject dataObject, Row row, String recipientsTable) throws Exception{
		Iterator recipientsIter = dataObject.getRows(recipientsTable, row);
		Vector toVec = new Vector();
		Vector ccVec = new Vector();
		Vector bccVec = new Vector();
		while(recipientsIter.hasNext()) {
			Row recipientsRow = (Row)recipientsIter.next();
			String email = (String)recipientsRow.get("RECIPIENT_EMAIL");
			String sendType = (String)recipientsRow.get("TO_CC_BCC");
			if(TO.equals(sendType)){
				toVec.add(email);
			}
			else if(CC.equals(sendType)){
				ccVec.add(email);					
			}
			else if(BCC.equals(sendType)){
				bccVec.add(email);

			}
		}
		detailHash.put(CC_ADDRESS, ccVec);
		detailHash.put(TO_ADDRESS, toVec);	
		if(ServiceDeskUtil.getInstance().isTechnician()) {
			detailHash.put(BCC_ADDRESS, bccVec);
		}
	}

	/**
	 * Builds the notes half of the list union. Its aliases and column order match the notification
	 * query, so ISPUBLIC_COL, TITLE and has_attachments read the same way, and non-technicians and
	 * system users get public notes only.
	 */
	private SelectQueryImpl getNotesSQL(Long woId, boolean isTech, JSONObject inputCrit) throws Exception{
		SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("Notes"));
		Join workorderNotesJoin = new Join("Notes","WorkOrderNotes",new String[] {"NOTESID"}, new String[] {"NOTESID"},2);
		noteSQL.addJoin(workorderNotesJoin);
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woId,0);

		noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESID",ID_COL));
		noteSQL.addSelectColumn(Column.getColumn("Notes", "CREATEDTIME",DATE_COL));
		noteSQL.addSelectColumn(Column.getColumn("Notes", "CREATEDBY",CREATED_BY_COL));
		noteSQL.addSelectColumn(Column.getColumn("WorkOrderNotes", "ISPUBLIC","ISPUBLIC"));
		noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESTYPE",TYPE_COL));
		noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT","title"));
		noteSQL.addSelectColumn(Column.getColumn("Notes", "HASATTACHMENT",HAS_ATTACHMENTS));

		if(!isTech || inputCrit.getBoolean(IS_SYSTEM_USER)) {
			Criteria publicCrit = new Criteria(Column.getColumn("WorkOrderNotes","ISPUBLIC"),Boolean.TRUE,0);
			woCrit = publicCrit.and(woCrit);
		}
		noteSQL.setCriteria(woCrit);
		return noteSQL;		
	}

	//To check validate User has permission to view entity
	public boolean checkUserPermission(Long moduleId) throws Exception {
		// Needs both the ViewRequests role and a validated work order DataObject that contains a
		// WorkOrder row; missing either yields false.
		boolean hasPermission = false;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			DataObject woDO = WorkOrderValidationUtil.getInstance().validateAndGetWorkorderDO(moduleId, true, false);
			if(woDO.containsTable("WorkOrder")) {
				hasPermission = true;
			}
		}
		return hasPermission;
	}

	//To Check whether the get pagination input fields are valid values
	public boolean validateListInfo(SDPAPIForm apiForm) throws Exception {
		// Fails when row_count exceeds the configured limit, e.g. 200 against a limit of 100, or
		// when an include flag is present but not a JSON boolean. A non-numeric row_count or limit
		// makes parseInt throw. Both checks run, so one input can add two error statuses.
		boolean validInput = true;
		List paramsList = new LinkedList();
		JSONObject inputCrit = apiForm.getAPIInputData();
		if(inputCrit.has(LIST_INFO)) {
			JSONObject listInfo = (JSONObject)inputCrit.get(LIST_INFO);
			if(listInfo.has(ROW)) {
				String max_row_count = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Conversation_GETALL_row_count","conversation_max_limit");//No I18N
				Integer max_countI = Integer.parseInt(max_row_count);
				if(Integer.parseInt(listInfo.get(ROW).toString()) > max_countI.intValue() ){
					validInput = false;
					apiForm.addOperationStatus("0",msgUtil.constructMSGForm("error","sdp.admin.errormessage.rowcount.limit",Arrays.asList(max_row_count)));  
					apiForm.setListInfoJson(null);
				}
			}
		}
		if(inputCrit.has(INCLUDE_SYS_NOTIFICATIONS) && !(inputCrit.get(INCLUDE_SYS_NOTIFICATIONS) instanceof  Boolean)) {
			paramsList.add(INCLUDE_SYS_NOTIFICATIONS);
		}
		if(inputCrit.has(INCLUDE_NOTES) && !(inputCrit.get(INCLUDE_NOTES) instanceof  Boolean)) {
			paramsList.add(INCLUDE_NOTES);
		}
		if(inputCrit.has(INCLUDE_EMAIL) && !(inputCrit.get(INCLUDE_EMAIL) instanceof  Boolean)) {
			paramsList.add(INCLUDE_EMAIL);
		}

		//Setting Exception
		if(paramsList.size() > 0) {
			setException(paramsList, apiForm);         
			validInput = false;
		}

		return validInput;
	}


	/**
	 * API method to get conversations as JSONObject for given module name and id
	 * @param module module name
	 * @param moduleId module id
	 * @param startIndex start index
	 * @param rowCount row count 
	 * @param needSystemNotification true for system notification otherwise false
	 * @param isAscending true for ascending order otherwise false
	 * @return conversation as JSONObject
	 * @throws Exception 
	 */
	public JSONObject getConversationAsJSON(String module, Long moduleId,Long startIndex, Long rowCount, boolean needSystemNotification, boolean isAscending) throws Exception {
		// Converts one page of module notifications from the notification factory into JSON, with
		// a content URL for each. Data access and JSON errors are only printed, and the object is
		// returned with whatever was added.
		JSONObject conversationJSONObject = new JSONObject();
		JSONArray notificationJSONArray = new JSONArray();
		NotificationFactory notificationFactory = null;
		try {
			notificationFactory = NotificationFactory.getInstance();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		DataObject conversationDO = notificationFactory.getGivenRangeOfConversationDO(module,moduleId, startIndex, rowCount, needSystemNotification, isAscending); 
		Iterator notificationDOIterator = null;
		Row notificationDescRow = null;
		try {
			// add every notification as JSONObject to notification JSONArray 
			notificationDOIterator = conversationDO.getRows("Notification");
			while(notificationDOIterator.hasNext()) {
				Row notificationRow = (Row) notificationDOIterator.next();
				// The description row passed is always null here.
				JSONObject notification = NotificationAPIUtil.getInstance().notificationRowToJSONObject(notificationRow, notificationDescRow,true);
				long notificationId = notification.getLong("id");
				// The module name goes in unchanged and without a leading slash, e.g.
				// "api/v3/request/5/notifications/9" for module "request".
				String contentURL = "api/v3/"+module+"/"+moduleId+"/notifications/"+notificationId;
				notification.put("content_url", contentURL);
				notificationJSONArray.put(notification);
			}
			if(module.equalsIgnoreCase("request")) {
				int i =1;
			}
			conversationJSONObject.put(REQ_CONVERSATIONS, notificationJSONArray);
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return conversationJSONObject;
	}

	/**
	 * API to get total count of module
	 * @param module module name
	 * @param moduleId module id
	 * @param needSystemNotification true for system notification otherwise false
	 * @return total count
	 * @throws Exception 
	 */
	public Integer getTotalCount(String module, Long moduleId,boolean needSystemNotification) throws Exception{
		// Counts a module's notifications: Change, Problem and Request match case-insensitively,
		// singular or plural, and any other module returns null. Requests count
		// RequestNotification rows and the others count Notification rows. Failures are printed
		// and give null.
		Integer count =  null;
		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		String baseTable = "Notification";

		if(module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes")){
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests")){
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
			baseTable="RequestNotification";
		}
		if(module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems")){
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		if(moduleTable != null){
			SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table(baseTable));
			selectQueryImpl.addJoin(new Join(baseTable, moduleTable, new String[] {"NOTIFICATIONID"}, new String[] {moduleNotificationId}, 2));
			Column notificationIdColumn = new Column(baseTable,"NOTIFICATIONID");
			// The count replaces the column but keeps the NOTIFICATIONID name and alias, so the
			// result is read back from the first row of the base table under that name.
			notificationIdColumn = notificationIdColumn.count();
			notificationIdColumn.setColumnName("NOTIFICATIONID"); 
			notificationIdColumn.setColumnAlias("NOTIFICATIONID");
			notificationIdColumn.setTableAlias(baseTable);
			selectQueryImpl.addSelectColumn(notificationIdColumn);
			Criteria criteria = new Criteria(new Column(moduleTable,moduleIdColoumn),moduleId, 0);
			if(!needSystemNotification){
				criteria = criteria.and(new Criteria(Column.getColumn(baseTable,"SENDERID"), ServiceDeskUtil.getInstance().getSystemUser(), 1));
			}
			selectQueryImpl.setCriteria(criteria);
			try{
				DataObject DO = DataAccessUtil.getInstance().get(selectQueryImpl);
				count =  (Integer)DO.getFirstRow(baseTable).get("NOTIFICATIONID");			
			}
			catch (RemoteException e) {
				e.printStackTrace();
			} 
			catch (DataAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		return count;

	}

	/**
	 * Clears list info and adds one error status naming every invalid parameter.
	 */
	private void setException(List paramsList,SDPAPIForm apiForm) throws Exception {
		apiForm.setListInfoJson(null);
		apiForm.addOperationStatus("0",msgUtil.constructMSGForm("error","sdp.api.validation.invalid",Arrays.asList(paramsList)));               
	}

	
	

	/**
	 * Request-list variant of getNotificationSQL, used by getAllConversationDetails. It differs in
	 * how system notifications are excluded, in the fixed list of seven types visible to
	 * restricted viewers, and in always adding an IS_DRAFT false condition.
	 */
	private SelectQuery getReqNotificationSQL(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit, String type, boolean frMigrationAPIcall) throws Exception{
		SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));
		Join join_WO_Notification = new Join("RequestNotification", "Notify_WorkOrder",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
		notificationSQL.addJoin(join_WO_Notification);
		Criteria woCrit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woId,0);
		Criteria notifyIDCrit = null;
		

		//For Fetching the selected notification.
		if(notificationId != null) {
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "MESSAGEID"));
			Join join_notification_desc = new Join("RequestNotification", "RequestNotificationToDesc",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2);
			notificationSQL.addJoin(join_notification_desc);
			Join join_conversation_recipient = new Join("RequestNotification", "RequestNotification_Recipients",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
			notificationSQL.addJoin(join_conversation_recipient);
			notifyIDCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),notificationId,0);
			Criteria notifyTypeCrit = null;
			if(type != null){
				if(SYS_NOTIFICATION.equalsIgnoreCase(type)) {
					notifyTypeCrit = new Criteria(Column.getColumn("RequestNotification","SENDERID"),HdServiceDeskUtil.getInstance().getSystemUser(),0);
				}
				else{
					notifyTypeCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),type,0, false);
				}
			}
			woCrit = notifyIDCrit.and(woCrit).and(notifyTypeCrit);
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification_Recipients", "*"));
		}
		else { // For Getting all notifications
			boolean excludeSystemNotifications = inputCrit.has(INCLUDE_SYS_NOTIFICATIONS) && !inputCrit.getBoolean(INCLUDE_SYS_NOTIFICATIONS);
			if(excludeSystemNotifications) {				
				woCrit = woCrit.and(new Criteria(new Column("RequestNotification","SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(),1));				
				ArrayList typeToAvoid = new ArrayList();
				typeToAvoid.add("chat_conversation");
				typeToAvoid.add("conversation");
				// The ORed branch here covers both chat_conversation and conversation for this
				// work order, so those rows can match even when the sender condition fails.
				Criteria excludeCrit = new Criteria(new Column("RequestNotification","NOTIFICATIONTYPE"),typeToAvoid.toArray(),8,false);
				excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woId,0));				
				woCrit = woCrit.or(excludeCrit);
			}
			if(!isTech || inputCrit.getBoolean(IS_SYSTEM_USER)) {
				Criteria publicCrit = new Criteria(Column.getColumn("RequestNotification","ISPUBLIC"),Boolean.TRUE,0);
				woCrit = woCrit.and(publicCrit);
				String[] notifyTypes = {"reply","conversation","forward","approver_reply","resend","chat_conversation","system_notification"};
				Criteria notififyTypeCrit = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),notifyTypes,8,false);
				woCrit = woCrit.and(notififyTypeCrit);
			}											
		}
		// Applied after all the other conditions, so the draft filter holds for single lookups as
		// well as lists.
		woCrit = woCrit.and(new Criteria(Column.getColumn("RequestNotification","IS_DRAFT"),Boolean.FALSE,0));	
		notificationSQL.setCriteria(woCrit);
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID",ID_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE",DATE_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "SENDERID",CREATED_BY_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "ISPUBLIC",ISPUBLIC_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE",TYPE_COL));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE",TITLE));
		notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "HASATTACHMENT",HAS_ATTACHMENTS));

		if(frMigrationAPIcall){
			notificationSQL.addSelectColumn(Column.getColumn("RequestNotification", "RECIPIENTID",RECIPIENT));
		}
		
		return notificationSQL;
	}
	
	/**
	 * A time of 0 returns an empty object; otherwise value holds the raw time and display_value
	 * holds it formatted for the logged-in user.
	 */
	public JSONObject getTimeObj(Long time) throws Exception {		
		JSONObject timeJson = new JSONObject();
		if(time.longValue() != 0L)	{
			timeJson.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(time.toString())),"-"));
			timeJson.put("value", time);			
		}		
		return timeJson;
	}
	
	/**
	 * Returns a fresh criteria object built from defaults and the input. With list_info
	 * {start_index:0,row_count:10,sort_order:"asc"} it gives start 1, row 10 and sort true. The
	 * input must contain is_system_user or getBoolean throws. row_count is copied without bounds
	 * checks, which validateListInfo handles.
	 */
	public JSONObject getInputJSON(JSONObject inputCrit) throws Exception{
		JSONObject conditionJSON = new JSONObject();		
		conditionJSON.put(START, new Long(1));
        conditionJSON.put(ROW, new Long(25));
        conditionJSON.put(SORT_ORDER, false);
        conditionJSON.put(INCLUDE_TOTAL, false);
        boolean isSystemUser = inputCrit.getBoolean(IS_SYSTEM_USER);
        if(inputCrit.has(LIST_INFO)) {
        	JSONObject listInfo = (JSONObject)inputCrit.get(LIST_INFO);
        	// A start of 0 keeps the default of 1.
        	if(listInfo.has(START) && listInfo.getLong(START)!=0) {
        		conditionJSON.put(START, listInfo.getLong(START));
        	}
        	if(listInfo.has(ROW)) {
        		conditionJSON.put(ROW, listInfo.getLong(ROW));
        	}
            String isAsc = listInfo.optString(SORT_ORDER);
            if("A".equalsIgnoreCase(isAsc) || ASC.equalsIgnoreCase(isAsc)) {
            	//Sorted in ascending order only if sort_order is A or ASC
            	conditionJSON.put(SORT_ORDER, true);
            }
        }

        // Present flags must be booleans; missing ones default to no system notifications, no
        // notes and email on.
        if(inputCrit.has(INCLUDE_SYS_NOTIFICATIONS)) {
        	conditionJSON.put(INCLUDE_SYS_NOTIFICATIONS, inputCrit.getBoolean(INCLUDE_SYS_NOTIFICATIONS));
        }
        else {
        	conditionJSON.put(INCLUDE_SYS_NOTIFICATIONS, false);
        }
        if(inputCrit.has(INCLUDE_NOTES)) {
        	conditionJSON.put(INCLUDE_NOTES, inputCrit.getBoolean(INCLUDE_NOTES));
        }
        else {
        	conditionJSON.put(INCLUDE_NOTES, false);
        }
        if(inputCrit.has(INCLUDE_EMAIL)) {
        	conditionJSON.put(INCLUDE_EMAIL, inputCrit.getBoolean(INCLUDE_EMAIL));
        }
        else {
        	conditionJSON.put(INCLUDE_EMAIL, true);
        }
        // System users always get notes included, whatever the input says.
        if(isSystemUser) {
        	conditionJSON.put(INCLUDE_NOTES, true);
        }
        conditionJSON.put(IS_SYSTEM_USER, isSystemUser);
		return conditionJSON;
	}
	
	/**
	 * To convert the JSON from the DataSet. Names can vary according to the module
	 * @param convsnData conversation data set
	 * @param inputData list criteria
	 * @param module module name
	 */
	public JSONArray getDetaisAsJson(DataSet convsnData,JSONObject inputData,String module) throws Exception{
		JSONArray detailsArray = new JSONArray();
		JSONObject detailJSON = new JSONObject();
		int rowCount = inputData.getInt(ROW);
		Long woId = inputData.getLong(ENTITY_ID);
		int convsnCnt = 0;
		while(convsnData.next()) {
			if(convsnCnt >= rowCount) {
				inputData.put(HAS_MORE,true);
				break;
			}
			String type = convsnData.getAsString(TYPE_COL);
			Long senderID = convsnData.getAsLong(CREATED_BY_COL);
			detailJSON = new JSONObject();			
			if(type.equals("notes")) {
				detailJSON.put(PERFORMED_BY, ((DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));			
				detailJSON.put(PERFORMED_TIME, getTimeObj(convsnData.getAsLong(DATE_COL)) );
			}
			else {
				detailJSON.put(FROM, ((DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));			
				detailJSON.put(CREATED_TIME, getTimeObj(convsnData.getAsLong(DATE_COL)) );				
			}
			detailJSON.put(ID,convsnData.getAsLong(ID_COL));
			if(convsnData.indexOf(ISPUBLIC_COL) != -1) {
				detailJSON.put(IS_PUBLIC,convsnData.getAsBoolean(ISPUBLIC_COL));			
			}
			if(convsnData.indexOf("stage") != -1) {
				// A stage of -1 leaves the key out, 0 writes JSON null, and any other id is
				// resolved through the module's stage field reference entity.
				if(!convsnData.getAsLong(("stage")).equals(-1L)) {
					Long stageId = convsnData.getAsLong(("stage"));
					if(stageId.equals(0L)){
						detailJSON.put("stage", JSONObject.NULL);
					} else {
						Entity moduleStageEntity = Entity.getByName(module).getFieldByName("stage").getRefEntity();
						detailJSON.put("stage", ((DefaultEntityHandler) moduleStageEntity.getHandlerInstance()).getPartialData(stageId));
					}	
			   }	
			}
			if(!type.equals("notes") && !type.equals("conversation")) {
				if(allowedNotificationType.containsKey(type)) {
					type = (String)allowedNotificationType.get(type);
				}
				else {
					type = type.toLowerCase();
				}
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				if(systemUser.equals(senderID) && !"CHAT_CONVERSATION".equalsIgnoreCase(type)) {
					type = SYS_NOTIFICATION;
				}
			}
			detailJSON.put(TYPE,type);
			String contentURL = getURL(convsnData.getAsLong(ID_COL), woId, type,module);
			detailJSON.put(URL,contentURL);			
			detailJSON.put(HAS_ATTACHMENTS,convsnData.getAsBoolean(HAS_ATTACHMENTS));

			detailsArray.put(detailJSON);
			convsnCnt++;
		}
		return detailsArray;
	}
	
	/**
	 * Pluralises the module by appending "s": module "change", id 12 and notification 3 give
	 * /api/v3/changes/12/notifications/3.
	 */
	private String getURL(Long id,Long woId,String type,String module) throws Exception{
		String moduleUrl = "/api/v3/"+module+"s/";
		StringBuffer urlBuff = new StringBuffer(moduleUrl);
		urlBuff.append(woId).append("/");
		if("notes".equals(type)) {
			urlBuff.append("notes").append("/").append(id);
		}
		else {
			urlBuff.append(REQ_NOTIFICATIONS).append("/").append(id);
		}
		return urlBuff.toString();		
	}
	
}
