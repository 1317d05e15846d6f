package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON replies the bot sends to the client and keeps the last exchanged messages in the
 * per-user bot memory.
 */
public class ZiaBotUtil {

	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	public static JSONObject getSolutionResponse(JSONObject inputObj) throws Exception
    {
        JSONArray solutionArray = new JSONArray();
        JSONObject listInfo = new JSONObject();
        // Only the first three solutions are requested.
        listInfo.put("row_count", 3);
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        Object search_str = inputObj.get("search_str");
        Boolean isSearchSolution = (Boolean) inputObj.get("is_search_solution");
        // "is_search_solution" must be present as a Boolean; unboxing a null throws here.
        if(isSearchSolution) {
        	listInfo.put("gsearch", ZiaBotUtil.escapeBackslash((String) search_str));
        } else {
        	JSONArray search_criteria = new JSONArray();
        	// A single string yields one keywords criterion and an array yields one per element,
        	// all joined with "or". Any other type leaves the criteria list empty.
        	if(search_str instanceof String){
        		search_str = ZiaBotUtil.escapeBackslash((String) search_str);
        		search_criteria.put(new JSONObject().put("field","keywords").put("condition", "contains").put("value", search_str).put("logical_operator", "or"));
        		listInfo.put("search_criteria", search_criteria);
            } else if(search_str instanceof JSONArray) {
            	if(search_str instanceof String){
            		search_criteria.put(new JSONObject().put("field","title").put("condition", "contains").put("value", ZiaBotUtil.escapeBackslash((String) search_str)));
            	} else if(search_str instanceof JSONArray){
            		for(Object search_value: (JSONArray)search_str)
            		{
            			search_value = ZiaBotUtil.escapeBackslash((String) search_value);
            			search_criteria.put(new JSONObject().put("field","keywords").put("condition", "contains").put("value", search_value).put("logical_operator", "or"));
            		}
            		listInfo.put("search_criteria", search_criteria);
            	}
            }
        	listInfo.put("search_criteria", search_criteria);
        }
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, ((Long) inputObj.getLong("user_id")), false, false, null, null, null, false);
        long status_code;
        // response_status comes back as either an array or an object; for an array, the first
        // entry's code is used.
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        if (statusObj instanceof JSONArray) {
            status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
        } else {
            status_code = ((JSONObject) statusObj).getLong("status_code");
        }
        // Only status code 2000 fills the data. Any other code returns the empty array, so the
        // caller shows the no-solutions message.
        if (status_code == 2000L) {
            solutionArray = apiRequest.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        }
        // list_info is echoed back to the client; the requested fields already go out as
        // display_columns.
        listInfo.remove("fields_required");
        listInfo.remove("page");
        JSONObject responseObject = new JSONObject()
                .put("response_format", "json")
                .put("module", "solution")
                .put("show_entityid", false)
                .put("data", solutionArray)
                .put("display_columns", fieldsReq)
                .put("list_info", listInfo)
                .put("empty_message", ((SDResourceBundle) inputObj.get("bnd")).getString("sdp.solutions.home.popularsolutions.nosolutions"));
        ZiaBotUtil.setListViewPropertiesForModule("solution", (SDResourceBundle) inputObj.get("bnd"), responseObject);
        JSONObject messageObject = new JSONObject().put("message_details", responseObject).put("message_type", "list");
        JSONObject resultObject = new JSONObject().put("list", new JSONArray().put(messageObject)).put("type", "list");
        // param_prompt is the default. Only search_solutions finishes the action, and actions
        // other than the three named get no "key".
        responseObject.put("action_status", "param_prompt");
        if("solution_recommendation".equals(inputObj.getString("action")) || "create_incident_template_request".equals(inputObj.getString("action"))){
            resultObject.put("key", "solutions_exists");
        } else if("search_solutions".equals(inputObj.getString("action"))){
            responseObject.put("action_status", "action_completion");
            resultObject.put("key", "success");
        }
        return resultObject;
    }

    /**
     * Builds the bot reply after an add call. Code 2000 uses the caller's success text and
     * optional entity link; code 4000 uses the first server message. Any other code sends message
     * details with no text.
     */
    public static JSONObject getOutputResponse(APIRequest apiRequest, JSONObject messObj) throws Exception
    {
        JSONObject outputObj = new JSONObject();     
        JSONObject responseObj = new JSONObject();
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if ( status_code == 2000L ) {
            responseObj.put("text", messObj.getString("success_message"));
            if(messObj.has("link_required")) {
                // The created entity is read from the add result under the name in "entity".
                long entityId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(messObj.getString("entity")).getLong("id");
                responseObj.put("link_required", messObj.getBoolean("link_required"));
                responseObj.put("link_details", new JSONObject().put("id",entityId).put("module",messObj.getString("entity")));
            }
            responseObj.put("action_status", messObj.getString("action_status"));
        } else if ( status_code == 4000L) {
            JSONObject failureMsg = ((JSONObject) statusObj.getJSONArray("messages").get(0));
            responseObj.put("text", failureMsg.getString("message"));
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("message_details", responseObj)
                .put("message_type", messObj.getString("message_type"));
        outputObj.put("list", new JSONArray().put(messageObject));
        if(messObj.has("forward_key")){
        	outputObj.put("key", messObj.getString("forward_key"));
        }
        return outputObj;
    }

    public static JSONObject getOutputResponse(String msg, String msgType, String action_status)
    {
        JSONObject msgObject = new JSONObject()
        		.put("message_details",new JSONObject().put("text", msg).put("action_status", action_status))
        		.put("message_type", msgType);
        return new JSONObject().put("key", "success").put("list", new JSONArray().put(msgObject));
    }

    /**
     * Non-numeric ids are invalid. Numeric ids are checked against the WorkOrder table only for
     * requests; other entities pass unchecked. A digit string too long for a long makes
     * Long.valueOf throw.
     */
    public static boolean isValidInput(JSONObject inputObj) throws Exception
    {
        String entityId = inputObj.getString("entityid");   
        boolean isValid = true;
        if (StringUtils.isNumeric(entityId)) {
            if (inputObj.getString("entity").equals("request")) {
                Long reqId = Long.valueOf(entityId);
                isValid = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", reqId) != null;
            }
        } else {
            logger.log(Level.WARNING, "The given entity id is non-numeric");
            isValid = false;
        }
        return isValid;
    }
    
    public static JSONObject getInvalidResponse(JSONObject inputObj) throws Exception
    {
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message;
        JSONObject responseObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        // A second invalid attempt returns only the key, with no retry prompt.
        if (inputObj.optBoolean("is_retried")) {
            return new JSONObject().put("key", "invalid-input");
        }
        if (inputObj.getString("entity").equalsIgnoreCase("feedback")) {
            message = bnd.getString("zia.bot.feedback.retry");
        } else {
            message = bnd.getString("zia.bot.request.id.retry");
        }
        responseObject.put("text", message)
                .put("action_status", "param_prompt");
        messageObject.put("message_details", responseObject)
                .put("message_type", "invalid-input");
        return new JSONObject().put("key", "invalid-input").put("list", new JSONArray().put(messageObject));
    }
    
    /**
     * Picks the no-data text by action name. Any other action sends the text initialised above,
     * and "forward" is copied through when present.
     */
    public static JSONObject getEmptyResponse(JSONObject inputObj) throws Exception
    {
        JSONObject messageObject = new JSONObject();
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message = "";
        String action = inputObj.getString("action");
    	JSONObject resultObj = new JSONObject();
    	if(inputObj.has("forward")){
    		resultObj.put("forward", inputObj.getString("forward"));
    	}
        if (action.equalsIgnoreCase("addcomments_task") || action.equalsIgnoreCase("updatecomments_task")
                || action.equals("pickuptask_taskid") || action.equals("assigntask_listtask")) {
            message = bnd.getString("zia.bot.tasks.empty");
        } else if (action.equalsIgnoreCase("updatecomments_comment")) {
            message = bnd.getString("zia.bot.comments.empty");
        } else if (action.equalsIgnoreCase("request_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[] {bnd.getString("common.requests")});
        } else if (action.equalsIgnoreCase("change_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[] {bnd.getString("common.changes")});
        } else if (action.equals("updatenotes_noteslist")){
        	message = bnd.getString("zia.bot.notes.empty");
        }
        messageObject.put("message_details", new JSONObject().put("text", message));
        messageObject.put("action_status", "action_completion");
        messageObject.put("message_type", "no-data");
        return resultObj.put("type", "list").put("list", new JSONArray().put(messageObject));
    }

    /**
     * Writes into the map loaded for the current user. A null map skips the write, and failures
     * are logged rather than thrown.
     */
    public static void loadLastReplyIntoBotMemory(String lastReplyMsg, String replyMsgKey) {
    	try {
        	String userBotId = ServiceDeskUtil.getInstance().getUserId().toString();
            Map<String, String> botMemoryMap = ZiaBotUtil.getBot().getMemory().load(userBotId);
            if(botMemoryMap != null) {
            	botMemoryMap.put(replyMsgKey, lastReplyMsg);
            }
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in loading last reply into bot memory", e);
    	}
    }
    
    public static JSONObject getLastReplyFromBotMemory(Long userID, String replyMsgKey) throws Exception {
    	return getLastReplyFromBotMemory(userID, replyMsgKey, false);
    }
    
    /**
     * Reads a reply saved by loadLastReplyIntoBotMemory. With reProcessData set, the parsed copy
     * is refreshed against current state (options, approval settings, template fields) before it
     * is returned. The copy in bot memory is not rewritten.
     */
    public static JSONObject getLastReplyFromBotMemory(Long userID, String replyMsgKey, boolean reProcessData) throws Exception {
    	JSONObject lastReplyMsgObj = new JSONObject();
    	String userBotId = userID.toString();
        Map<String, String> botMemoryMap = ZiaBotUtil.getBot().getMemory().load(userBotId);
        if(botMemoryMap != null) {
            String last_reply = botMemoryMap.get(replyMsgKey);
            if(last_reply != null) {
            	JSONObject lastReplyMsg = new JSONObject(last_reply);    
                if(reProcessData) {
                	if(lastReplyMsg.has("param")) {
                        // A stored reply that carries "param" must also carry a "card" array, or
                        // this call throws. Only the first card with "options" gets its options
                        // rebuilt, because of the break below.
                        JSONArray card = lastReplyMsg.getJSONArray("card");
                        for(int i=0; i<card.length(); ++i) {
                        	JSONObject cardObj = card.getJSONObject(i);
                        	if(cardObj.has("options")) {
                        		JSONObject searchObj = new JSONObject();
                        		// The stored state must have the form "prefix:::nodeId"; the part
                        		// after the first ":::" becomes the node id, and a state without
                        		// that separator throws here.
                        		searchObj.put("node_id", ZiaBotUtil.getBot().getState().getState(userBotId).split(":::")[1])
                        		.put("memory_map", botMemoryMap)
                        		.put("user_id", userID);
                        		cardObj.put("options", ZiaBotUtil.getOptionSearch(searchObj));
                        		break;
                        	}
                        }
                    }
                    if(lastReplyMsg.has("data")) {
                    	// Messages sit two "data" levels deep in the stored reply.
                    	JSONArray messageArray = lastReplyMsg.getJSONObject("data").getJSONObject("data").getJSONArray("messages");
                    	for(int i=0; i<messageArray.length(); ++i){
                    		JSONObject msgObject = messageArray.getJSONObject(i);
                    		String message_type = msgObject.optString("message_type");
                    		if(message_type.equals("take_action")){
                    			JSONObject message_details = msgObject.getJSONObject("message_details");
                    			String module = message_details.getString("module");
                    			if("request".equals(module)) {
                    	   			message_details.put("comment_mandatory", ServiceDeskUtil.getInstance().isMandateApprovalComments());
                        			message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString());
                    			} else {
                    				message_details.put("comment_mandatory", true);
                    			}
                    		} else if(message_type.equals("list")){
                           		msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.list.msg"))).put("message_type", "text");
                           	} else if(message_type.equals("show_count")){
                           		msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.count.msg"))).put("message_type", "text");
                           	} else if(message_type.equals("add_request_form")) {
                           		JSONObject message_details = msgObject.getJSONObject("message_details");
                        		// A service template id takes precedence; without one,
                        		// "incident_template_id" must be present.
                        		Long template_id = (message_details.has("service_template_id")) ? message_details.getLong("service_template_id") : message_details.getLong("incident_template_id");
                        		message_details.put("mandatory_details", getMandatoryFieldDetails(template_id));
                        		message_details.remove("is_add_more_details");
                        		message_details.remove("is_mandatory_warning");
                           	}
                    	}
                    }
                    if(lastReplyMsg.has("card")) {
                    	JSONArray card = lastReplyMsg.getJSONArray("card");
                    	boolean isSummaryAllowed = false;
                    	for(int i=0; i<card.length(); ++i){
                    		JSONObject cardObj = card.getJSONObject(i);
                    		// Only the first card decides whether the summary is kept. It stays
                    		// only when it is an approval summary that the user still has pending
                    		// for this portal. Otherwise its content is replaced by a generic
                    		// message and vcard entries are dropped.
                    		if(i == 0) {
                    			if("approval".equals(cardObj.optString("summary_type"))){
            						JSONObject approvalObj = getApproval(userID, cardObj.getString("entity"), cardObj.getLong("entity_id"));
            						if(!approvalObj.isEmpty()) {
            							isSummaryAllowed = true;
            						}
            					}
                    			if(!isSummaryAllowed) {
                    				cardObj.put("content", new SDResourceBundle(userID).getString("zia.bot.summary.msg"));
                    			}
                    		}
                    		if(!isSummaryAllowed && cardObj.optString("type").equals("vcard")) {
                    			card.remove(i);
                    		}
                    	}
                    }
                }
            	lastReplyMsgObj.put("last_reply_msg", lastReplyMsg);
            	// The stored reply must have a numeric "id". When nothing is stored under the key,
            	// the caller gets an empty object and checks for "id" to tell.
            	lastReplyMsgObj.put("id", lastReplyMsg.getLong("id"));
            }
		}
        return lastReplyMsgObj;
    }
    
    /**
     * Pushes a notification only when both the last user message and the last bot reply are
     * stored. The chat id comes from the user message. Errors are logged, not thrown.
     */
    public static void notifyZiaBotMsg(Long userId) {
    	try {
    		JSONObject lastUserReplyMsg = getLastReplyFromBotMemory(userId, "last_user_msg");
    		if(lastUserReplyMsg.has("id")) {
    			JSONObject lastZiaReplyMsg = getLastReplyFromBotMemory(userId, "last_zia_msg");
    			if(lastZiaReplyMsg.has("id")) {
    				JSONObject messageJson = new JSONObject();
            		messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
            		messageJson.put("module", "zia-bot");
            		
            		JSONArray lastReplyMsgArr = new JSONArray();
            		lastReplyMsgArr.put(lastUserReplyMsg.getJSONObject("last_reply_msg"));
            		lastReplyMsgArr.put(lastZiaReplyMsg.getJSONObject("last_reply_msg"));
            		messageJson.put("last_reply_msg",lastReplyMsgArr);
            		messageJson.put("chat_id",lastUserReplyMsg.getLong("id"));
            		Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", "zia_bot_msg", null); 
            		NotificationServlet.sendUserMessage(userId.toString(),mesg);
    			}
    		}
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in notifying the last user-zia chat transcripts", e);
    	}
    }
    
    /**
     * An underscore splits the key. For "a_b" the result is getString("a") with getString("b") as
     * its single argument; parts after the second are ignored. Any lookup failure returns the key
     * itself.
     */
    public static String translate(String key, SDResourceBundle bnd) {
        try {
        	if(key.contains("_")) {
        		String[] splitKeys = key.split("_");
        		return bnd.getString(splitKeys[0], new String[] {bnd.getString(splitKeys[1])});
        	}
            return bnd.getString(key);
        } catch (Exception e) {
            logger.log(Level.FINE, "Can't find property value from Resource bundle for the Key: {0}", key);
            return key;
        }
    }
    
    /**
     * The whole ZiaBot_NodeDetails table is loaded once and cached. The cache entry is registered
     * against that table.
     */
    public static DataObject getZiaBotNodeDetailsDO() throws Exception{
    	List tables = new ArrayList();
		tables.add("ZiaBot_NodeDetails");
		DataObject nodeDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_NODEDETAILS_DO");
		if (nodeDetailsDO == null) {
	        SelectQuery sql = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
	        sql.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "*"));
	        nodeDetailsDO = ResourcesUtil.getInstance().get(sql);
	        CacheUtil.addToCache("ZIABOT_NODEDETAILS_DO", nodeDetailsDO, tables);
	    }
		return nodeDetailsDO;
    }
    
    /**
     * Any exception is logged and null returned, so callers must handle a null node id.
     */
    public static String getNodeIdByInternalName(String internalName) {
    	try {
    		Criteria internalNameCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, 0);
    		return getZiaBotNodeDetailsDO().getRow("ZiaBot_NodeDetails", internalNameCriteria).getLong("ID").toString();
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in getting the node id by internal name", e);
    	}
    	return null;
    }
    
    public static boolean isSiteOptionRequired(WorkOrder woBean, Long userId, Map memoryMap) throws Exception {
    	boolean isUserSiteOptionRequired = false;
		// Only technicians with restricted request access and without the not-in-any-site role are
		// asked for a site.
		if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
     		Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, 10, null, null, true);
     		// Exactly one site is applied directly. Zero or several sites require a prompt, and
     		// the bean and site map are parked in memoryMap for the next step.
     		if(sites.size() == 1) {
     			woBean.setSiteID((Long) sites.keySet().toArray()[0]);
     		} else {
     			isUserSiteOptionRequired = true;
        		memoryMap.put("request_properties", new JSONObject().put("workorder_bean", woBean));
        		memoryMap.put("site_map", sites);
     		}
		}
		return isUserSiteOptionRequired;
    }
    
    public static JSONObject getSiteForwardResponse(String title) {
    	JSONObject messageObject = new JSONObject()
    								.put("message_details",new JSONObject().put("text", title).put("action_status", "action_completion"))
    								.put("message_type", "text");
    	// The client is forwarded to the site_list node of the main bot after the text is shown.
    	return new JSONObject().put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::"+getNodeIdByInternalName("site_list"));
    }
    
    /**
     * Only the first SITEID field is considered. A null default leaves messObj untouched, and a
     * non-null default must be a Long.
     */
    public static void checkDefaultTemplateSite(JSONObject messObj, Long templateID) throws Exception {
		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();
		while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            if (fd.getName().equals("SITEID") ) {
            	if(fd.getDefaultValue() != null) {
            		messObj.put("defaultTemplateSite", (Long) fd.getDefaultValue());
            	}
            	break;
            }
        }
    }
    
    public static JSONObject getMandatoryFieldDetails(Long templateID) throws Exception{
		boolean isOtherFieldsMandatory = false;
		boolean isDescFieldMandatory = false;
		boolean isDescFieldEditable = false;
		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();
		while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            // A mandatory field counts only when its position is above zero; title, requester and
            // description are left out of this flag.
            if (!fd.getName().equals("TITLE") && !fd.getName().equals("REQUESTER_NAME") && !fd.getName().equals("DESCRIPTION") && fd.getMandatory() && fd.getPosition() > 0) {
            	isOtherFieldsMandatory = true;
            }
            if(fd.getName().equals("DESCRIPTION")) {
            	if(fd.getPosition() > 0) {
            		isDescFieldEditable = true;
            	}
            	if(fd.getMandatory()) {
            		isDescFieldMandatory = true;
            	}
            }
            // The loop stops as soon as both mandatory flags are true, so isDescFieldEditable
            // reflects only the fields read up to that point.
            if(isOtherFieldsMandatory && isDescFieldMandatory) {
            	break;
            }
        }
		return new JSONObject().put("isOtherFieldsMandatory", isOtherFieldsMandatory).put("isDescFieldMandatory", isDescFieldMandatory).put("isDescFieldEditable", isDescFieldEditable);
	}
    
    /**
     * Returns the first pending approval for this user whose level holds the given module with a
     * matching entity id in the current portal. It returns an empty object when none match, and
     * levels where the module is JSON null are skipped.
     */
    public static JSONObject getApproval(Long userID, String module, Long entityId) throws Exception{
		JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
    	JSONObject resultObj = new JSONObject();
		Long portalID = MDHThreadLocal.getHelpdesk();
		for(int i=0; i< appArray.length(); ++i) {
			JSONObject appObj = appArray.getJSONObject(i);
			if(appObj.getJSONObject("approval_level").has(module) && appObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
				JSONObject moduleObj = appObj.getJSONObject("approval_level").getJSONObject(module);
				if (portalID.equals(appObj.getLong("portal_id")) && entityId.equals(moduleObj.getLong("id"))) {
					resultObj = appObj ;
					break;
				}
		    }
		}
		return resultObj;
	} 
}
