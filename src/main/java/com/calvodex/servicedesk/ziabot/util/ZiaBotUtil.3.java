package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zia bot helpers that build action lists, bot commands and sample sentences,
 * check chat activity, record hit counts, load ratings, and dispatch option searches.
 */
public class ZiaBotUtil{

    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    public static JSONObject getZiaActionsJSON(Long userId) throws Exception {
        JSONArray  defaultActions   = new JSONArray();
        JSONArray  customActions    = new JSONArray();
        List<Long> customFunctionIds= new ArrayList();
        DataObject ziaBotActionDetails  = getZiaBotActionsDO();
        // Rows are sorted by ID ascending, so both action lists come out in ID order.
        ziaBotActionDetails.sortRows("ZiaBot_ActionDetails", new SortColumn[] { new SortColumn("ZiaBot_ActionDetails", "ID", true) });
        Iterator actionRows = ziaBotActionDetails.getRows("ZiaBot_ActionDetails");
        while(actionRows.hasNext()){
            Row actionRow      = (Row)actionRows.next();
            Long  id           = actionRow.getLong("ID");
            String name        = actionRow.getString("ACTION_NAME");
            String description = actionRow.getString("DESCRIPTION");
            Long   customFunction = actionRow.getLong("CUSTOMFUNCTION_ID");
            boolean isDefault     = actionRow.getBoolean("ISDEFAULT");
            boolean isEnabled     = actionRow.getBoolean("ISENABLED");
            String viewDetails    = actionRow.getString("VIEWDETAILS");

            // Disabled custom actions are skipped but their function ids are still collected, so
            // the query below does not offer those functions again as new actions. A disabled
            // default action is dropped entirely.
            if(!isEnabled && !isDefault) {
                customFunctionIds.add(customFunction);
                continue;
            }
            if(isEnabled){
                JSONObject action = new JSONObject();
                action.put("id", id);
                action.put("name", name);
                action.put("description", description == null ? "" : description);
                action.put("is_default", isDefault);
                if(isDefault){
                    defaultActions.put(action);
                }else {
                    // view_details is stored as JSON text. Blank text is skipped, and malformed
                    // text throws.
                    if (viewDetails!=null && viewDetails.trim().length()!=0) {
                        JSONObject viewDetailsJSON = new JSONObject(viewDetails);
                        action.put("view_details", viewDetailsJSON);
                    }
                    customFunctionIds.add(customFunction);
                    action.put("custom_function", customFunction);
                    customActions.put(action);
                }
            }
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails", "NAME"));

        // zia module functions that are active and not already listed above
        Criteria ziaModuleCriteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), CustomModuleUtil.getEntityID("zia"), 0, false);
        // The ids gathered in the loop above (disabled and enabled custom actions) feed this
        // condition, which keeps functions already tied to an action out of the second list.
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIds.toArray(), 9));
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISACTIVE"), Boolean.TRUE, 0));
        sq.setCriteria(ziaModuleCriteria);

        // Unbound functions are appended in FUNCTIONID order after the configured custom actions.
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), true));
        DataObject customFunctionsDO = DataAccessUtil.getInstance().get(sq);
        actionRows = customFunctionsDO.getRows("CustomFunctionDetails");
        while(actionRows.hasNext()){
            Row cfRow = (Row) actionRows.next();
            Long   id    = cfRow.getLong("FUNCTIONID");
            String name  = cfRow.getString("NAME");
            JSONObject action = new JSONObject();
            // Functions not yet bound to an action carry only custom_function and
            // custom_function_name, with no id or is_default, unlike the entries built above.
            action.put("custom_function", id);
            action.put("custom_function_name", name);
            customActions.put(action);
        }

        JSONObject modulesObject   = getAllowedCFModules(userId);
        JSONArray modulesArray     = modulesObject.getJSONArray("allowedCFModules");
        JSONObject moduleParameter = modulesObject.getJSONObject("moduleParameter");

       JSONArray  typesArray = getAllowedViewTypes();

        return new JSONObject()
                .put("zia_actions", new JSONObject()
                        .put("default_actions", defaultActions)
                        .put("custom_actions", customActions)
                        .put("view_modules",modulesArray)
                        .put("view_types",typesArray)
                        .put("module_parameter",moduleParameter));
    }

    /**
     * Four fixed view types, always in this order, with localized names.
     */
    public static JSONArray getAllowedViewTypes() throws Exception {
        JSONArray typesArray = new JSONArray();
        // The bundle is built for the current session user, not for the userId passed to
        // getZiaActionsJSON.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        typesArray.put(new JSONObject().put("id", "list").put("name", getViewTypeI18N("list",bnd)));
        typesArray.put(new JSONObject().put("id", "summary").put("name", getViewTypeI18N("summary",bnd)));
        typesArray.put(new JSONObject().put("id", "count").put("name", getViewTypeI18N("count",bnd)));
        typesArray.put(new JSONObject().put("id", "text").put("name", getViewTypeI18N("text",bnd)));
        return typesArray;
    }

    /**
     * An unrecognized type gives an empty string.
     */
    public static String getViewTypeI18N(String type,SDResourceBundle bnd){
        String viewTypeI18N = "";
        switch (type){
            case "list":
                viewTypeI18N=bnd.getString("sdp.change.calendar.listview");
                break;
            case "summary":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("sdp.requests.viewrequest.summary")});
                break;
            case "count":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("sdp.reports.default.summary_count")});
                break;
            case "text":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("common.message")});
                break;
        }
        return viewTypeI18N;
    }

    /**
     * A module of the form "a-b" shows the display name of entity a, then " - " and the display
     * name of the module that a's sub_entity b points to. Parts after the second dash are ignored.
     * An entity key not found in the properties JSON throws. A null or empty module gives "".
     */
    public static String getModuleI18N(String module,SDResourceBundle bnd){
        String entityDisplayName = "";
        if(module != null && !module.isEmpty()) {
            JSONObject entityPropertiesObject = getEntityPropertiesJSON();
            if(module.contains("-")) {
                String[] entitySplit = module.split("-");
                JSONObject entityObj = entityPropertiesObject.getJSONObject(entitySplit[0]);
                entityDisplayName = bnd.getString(entityObj.getString("display_name"));
                JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(entitySplit[1]);
                String subEntityModule = subEntityObj.getString("module");
                entityDisplayName += (" - " + bnd.getString(entityPropertiesObject.getJSONObject(subEntityModule).getString("display_name")));
            }
            else
            {
                entityDisplayName = bnd.getString(entityPropertiesObject.getJSONObject(module).getString("display_name"));
            }
        }
        return  entityDisplayName;
    }

    public static List getZiaBotCommands() {
        ArrayList sortedList = new ArrayList();
        try{
            List<BotSlashCommand> slashCommands = getBot().getSlashCommands();
            JSONObject commandScopes = getCommandScopes();
            for(BotSlashCommand slashCommand : slashCommands){
                // The first five characters of the command id are dropped to get the key used in
                // the scope JSON. An id shorter than that throws, and the catch below returns
                // whatever was collected so far.
                String botCommandId = slashCommand.getId().substring(5);
                // Commands with no scope entry are always listed; scoped ones only when
                // isOptionAllowed passes.
                if(!commandScopes.has(botCommandId) || isOptionAllowed((JSONObject) commandScopes.get(botCommandId))) {
                    sortedList.add("/" + slashCommand.getName());
                }
            }
            Collections.sort(sortedList, new AlphabeticSortImpl());
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in getting Zia Bot commands",e);
        }
        return  sortedList;
    }

    public static JSONArray getBotSampleSentences() throws Exception{
        JSONArray messageArray=new JSONArray();
        // The cast holds because getZiaBotCommands always returns an ArrayList.
        ArrayList commandList= (ArrayList) getZiaBotCommands();
        // Ids start at 1 and follow the sorted command order. sentence and actual_sentence both
        // hold the command text.
        int count=1;
        JSONObject messageObj;
        for (Object command : commandList) {
            messageObj=new JSONObject();
            messageObj.put("id",count).put("sentence", command).put("actual_sentence", command);
            messageArray.put(messageObj);
            count++;
        }
        return messageArray;
    }

    public static boolean isRequesterChatActive(Long userId) throws Exception {
        boolean isRequesterChatActive = false;
        Long active_chat_Id = ChatUtil.getInstance().getRequesterActiveChatId(userId);
        if (active_chat_Id != null) {
            Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "ID"), active_chat_Id, 0);
            DataObject dataObject = ResourcesUtil.getInstance().get("Chat", chatCriteria);
            Long lastMsgTime = (Long) dataObject.getValue("Chat", "LAST_MESG_TIME", chatCriteria);
            Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
            // -1 from getRequesterSite is passed on as null, not as a site id.
            requesterSite = (requesterSite != -1L) ? requesterSite : null;
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", 0L);
            escalateHashMap.put("escAfterHrs", 0L);
            // The idle timeout is given in minutes only. For example, a stored chat_idle_timeout
            // of "30" asks for the time 30 minutes after the last message, worked out by the SLA
            // timer for the requester's site. A missing or non-numeric property throws.
            escalateHashMap.put("escAfterMins", Long.valueOf(ZiaBotUtil.getZiaBotProperties().getString("chat_idle_timeout")));

            // The result is compared with System.currentTimeMillis, so it is treated as an epoch
            // time in milliseconds.
            Long chatIdleTimeout = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, lastMsgTime, requesterSite, false);
            // Checking activity has a side effect: an idle chat is closed here as the Zia bot
            // user. Both a closed chat and no chat at all return false.
            if (System.currentTimeMillis() > chatIdleTimeout) {
                logger.log(Level.INFO, "The Idle time is greater than the timeout, so zia bot will close the existing chat. CHAT ID: {0}", active_chat_Id);
                ChatUtil.getInstance().closeChat(active_chat_Id, ServiceDeskUtil.getInstance().getZiaBotUser(), null);
            } else {
                isRequesterChatActive = true;
                logger.log(Level.INFO, "The Idle time is less than the timeout, hence zia bot will not close the chat");
            }
        }
        return isRequesterChatActive;
    }

    public static JSONObject getZiaBotProperties() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Properties");
        // Properties are cached under one key tied to the ZiaBot_Properties table. Values are kept
        // as strings. If NAME repeats, the later row overwrites the earlier one.
        JSONObject ziaBotProperties = (JSONObject) CacheUtil.getFromCache("ZIA_BOT_PROPERTIES");
        if(ziaBotProperties == null){
            ziaBotProperties = new JSONObject();
            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("ZiaBot_Properties", (Criteria)null);
            Iterator itr = ziaBotPropsDO.getRows("ZiaBot_Properties");
            while(itr.hasNext()){
                Row propRow = (Row)itr.next();
                ziaBotProperties.put(propRow.getString("NAME"),propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("ZIA_BOT_PROPERTIES", ziaBotProperties, tableNames);
        }
        return ziaBotProperties;
    }

    /**
     * Adds one to the current user's hit count for the named action, creating the row with count 1
     * on first use.
     */
    public static void loadActionHitCount(String action) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria actionCri = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"), action, 0);
        DataObject botDO =getZiaBotActionsDO();
        // An internal name with no matching action row records nothing.
        Row botRow = botDO.getRow("ZiaBot_ActionDetails", actionCri);
        //If the bot rows is not empty
        if(botRow != null) {
            long action_id = botRow.getLong("ID");
            //Getting the Hit Count DO
            Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "USER_ID"), (Object) userid, 0);
            hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "ACTION_ID"), (Object) action_id, 0));
            DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Action_HitCount", hitCri);
            //If any row is found then increase the hit count by 1
            if (!hitDO.isEmpty()) {
                // If several rows match this user and action, only the first one is incremented.
                Row hitRow = hitDO.getRow("ZiaBot_Action_HitCount");
                long hitcount = hitRow.getLong("NO_OF_HITS");
                hitcount = hitcount + 1;
                hitRow.set("NO_OF_HITS", hitcount);
                hitDO.updateRow(hitRow);
                ResourcesUtil.getInstance().update(hitDO);
            }
            else{ //insert the row with hit count as 1
                Row hitRow = new Row("ZiaBot_Action_HitCount");
                hitRow.set("NO_OF_HITS", 1);
                hitRow.set("USER_ID", userid);
                hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
                hitRow.set("ACTION_ID", action_id);
                hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                hitDO.addRow(hitRow);
                ResourcesUtil.getInstance().add(hitDO);
            }
        }
    }

    /**
     * Same counting as loadActionHitCount, for a dialog node.
     */
    public static void loadNodeHitCount(long nodeid) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "USER_ID"), (Object) userid, 0);
        // The node id must exist in the node details DO. The value found there is unboxed into the
        // primitive nodeid, so an unknown id cannot be carried further.
        nodeid = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object) nodeid, 0));
        hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "NODE_ID"), (Object) nodeid, 0));
        DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Node_HitCount", hitCri);
        if (!hitDO.isEmpty()) {
            Row hitRow = hitDO.getRow("ZiaBot_Node_HitCount");
            long hitcount = hitRow.getLong("NO_OF_HITS");
            hitcount = hitcount + 1;
            hitRow.set("NO_OF_HITS", hitcount);
            hitDO.updateRow(hitRow);
            ResourcesUtil.getInstance().update(hitDO);
        }
        else{
            Row hitRow = new Row("ZiaBot_Node_HitCount");
            hitRow.set("NO_OF_HITS", 1);
            hitRow.set("USER_ID", userid);
            hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
            hitRow.set("NODE_ID", nodeid);
            hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            hitDO.addRow(hitRow);
            ResourcesUtil.getInstance().add(hitDO);
        }
    }

    public static DataObject getRatingsDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Ratings");
        // The whole ratings table is cached as one DataObject, tied to ZiaBot_Ratings.
        DataObject ziaBotRatings = (DataObject) CacheUtil.getFromCache("ZIA_BOT_RATINGS");
        if(ziaBotRatings == null) {
            ziaBotRatings =ResourcesUtil.getInstance().get("ZiaBot_Ratings", (Criteria)null);
            CacheUtil.addToCache("ZIA_BOT_RATINGS", ziaBotRatings, tableNames);
        }
        return ziaBotRatings;
    }

    public static long getRatingsId(String feedback) throws Exception {
        Criteria ratingsCri = new Criteria(Column.getColumn("ZiaBot_Ratings", "RATINGS"), (Object) feedback, 0, false);
        DataObject ratingsDO = getRatingsDO();
        Row ratingsRow = ratingsDO.getRow("ZiaBot_Ratings", ratingsCri);
        // This returns the RATINGS_VALUE column, not the row id. The feedback must match a rating
        // row, or there is no row to read.
        long ratingsid = ratingsRow.getLong("RATINGS_VALUE");
        return ratingsid;
    }
    public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String nodeid = searchObj.getString("node_id");
        // Each branch resolves a node id from its internal name, and the first match wins. A node
        // that matches none returns an empty array. The internal names must match the stored
        // values exactly as written.
        if(nodeid.equals(getNodeIdByInternalName("select_service_category"))){
            dataArray = searchCatalog(searchObj,true);
        }else if(nodeid.equals(getNodeIdByInternalName("select_service_template"))){
            dataArray = searchTemplate(searchObj,true);
        }else if(nodeid.equals(getNodeIdByInternalName("solution_recommendation"))){
            dataArray = searchCatalog(searchObj,false);
        }else if(nodeid.equals(getNodeIdByInternalName("select_incident_template"))){
            dataArray = searchTemplate(searchObj,false);
        }else if(nodeid.equals(getNodeIdByInternalName("select_solutiontopic"))){
            dataArray = searchSolutionTopic(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("selet_announcementtype"))){
            dataArray = searchAnnouncementType(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("pendingapproval_list"))){
            dataArray = searchPendingApproval(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("addcomment_task_2"))){
            dataArray = searchRequestTask(searchObj,"requestid_add_taskcomments");
        }else if(nodeid.equals(getNodeIdByInternalName("updatecomment_task_2"))){
            dataArray = searchRequestTask(searchObj,"requestid_update_taskcomments");
        }else if(nodeid.equals(getNodeIdByInternalName("updatecomment_task_3"))){
            dataArray = searchTaskComment(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("pickup_task_2"))){
            dataArray = searchRequestTask(searchObj,"pickuptask_requestid");
        }else if(nodeid.equals(getNodeIdByInternalName("assigntech_task_2"))){
            dataArray = searchRequestTask(searchObj,"assigntask_requestid");
        }else if(nodeid.equals(getNodeIdByInternalName("update_notes_2"))){
            dataArray =searchRequestNotes(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("request_category_list_details")) || nodeid.equals(getNodeIdByInternalName("request_category_list_count")) ){
            dataArray = searchRequestFields(searchObj,"category");
        }else if(nodeid.equals(getNodeIdByInternalName("request_status_list_details")) || nodeid.equals(getNodeIdByInternalName("request_status_list_count"))){
            dataArray = searchRequestFields(searchObj,"status");
        }else if(nodeid.equals(getNodeIdByInternalName("request_priority_list_details")) || nodeid.equals(getNodeIdByInternalName("request_priority_list_count"))){
            dataArray = searchRequestFields(searchObj,"priority");
        }else if(nodeid.equals(getNodeIdByInternalName("request_mode_list_details")) || nodeid.equals(getNodeIdByInternalName("request_mode_list_count"))){
            dataArray = searchRequestFields(searchObj,"mode");
        }else if(nodeid.equals(getNodeIdByInternalName("site_list"))){
            dataArray = searchSite(searchObj);
        }
        return dataArray;
    }
    public static JSONArray searchRequestTask(JSONObject searchObj, String requestIdKey) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        // The request id is read from the conversation memory under a key that depends on the
        // node. It must be stored as a String, or the cast fails.
        String id = (String) memMap.get(requestIdKey);
        JSONObject listInfo = new JSONObject();
        String urlPath = "/requests/" + id + "/tasks";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "title");
        // An empty or missing search_str (optString gives "") lists every task of the request,
        // sorted by title.
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "title").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_task", new JSONObject().put("list_info", listInfo), navInfo, null, null, Long.valueOf(searchObj.getLong("user_id")), Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        Long status_code = statusObj.getLong("status_code");
        // Only status 2000 in the first response_status entry counts as success. Any other status
        // yields an empty array, not an exception.
        if (status_code == 2000) {
            JSONArray taskArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject obj = (JSONObject) taskArray.get(i);
                // Each task becomes an id/label pair for the option list.
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("title")));
            }
        }
        return dataArray;
    }
}
