/*
 * Implements the service-desk chat bot's subroutine callbacks. slashCommand records which approval
 * module a slash command targets. reply dispatches on an action name to validate request ids,
 * create requests, add or update task comments and notes, pick up requests, search solutions and
 * announcements, and approve or reject pending approvals. nodeValidator decides whether a bot node
 * may be entered. All three work from the per-user memory map loaded by userBotId, where earlier
 * bot nodes stored the user's answers under fixed keys such as "requestid_addtask" or
 * "my_approval", so those nodes must run before the branches that read them. Results are JSON
 * objects whose "key", "forward" or "list" entries tell the bot what to show and which node comes
 * next.
 */
package com.calvodex.servicedesk.ziabot.subroutines;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.BotSubRoutine;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so every call works only from its arguments, the loaded bot memory and the
 * service-desk utilities it calls.
 */
public class SDPSubRoutines implements BotSubRoutine
{
     /**
      * Stores "a" for request approvals or "b" for change approvals under my_approval, which
      * pendingapproval_summary, take_action and nodeValidator later read back; any other action
      * leaves the stored value untouched. Then clears the memory flags for the current portal and
      * returns only the given forward target.
      */
     @Override
     public JSONObject slashCommand(BotMemory memory, BotState botstate ,String userBotId, String userinput, String action,String forward) throws BotException
     {
          if("request pending approvals".equalsIgnoreCase(action))
          {
               memory.save(userBotId, "my_approval", "a");
          }
          else if("change pending approvals".equalsIgnoreCase(action))
          {
               memory.save(userBotId, "my_approval", "b");
          }

          Long portalId           = MDHThreadLocal.getHelpdesk();
          Map memMap   = memory.load(userBotId);
          // The save runs before this load and clear, so the chosen approval value is already in
          // memory when the portal's flags are cleared.
          ZiaBotUtil.clearFlagsInMemory(memMap,portalId);
          return new JSONObject().put("forward",forward);
     }

     /**
      * Runs one branch of a case-insensitive if-else chain on action, each branch filling json; an
      * unknown action returns an empty JSON object. Branches that return early skip the hit count
      * at the end. Any exception thrown inside, such as from parsing a non-JSON userinput or a
      * missing memory value, is printed and rethrown as a generic BotException, so callers see no
      * cause.
      */
     @Override
     public JSONObject reply(BotMemory memory, BotState botstate, String userBotId, String userinput, String action) throws BotException
     {
          JSONObject json           = new JSONObject();
          JSONObject messageObject  = new JSONObject();
          JSONObject responseObject = new JSONObject();
          Bot bot                   = ZiaBotUtil.getBot();
          // Set only by the announcement and request summary branches, which compare it to the API
          // status codes 2000 and 4000.
          Long status_code          = null;
          try
          {
               Long userId = ServiceDeskUtil.getInstance().getUserId();
               SDResourceBundle bnd    = new SDResourceBundle(userId);
               // Supplies the answers that earlier nodes collected; the branches below read it by
               // fixed keys, and the incident branch also puts flags into it.
               Map memMap = memory.load(userBotId);
               // Both actions share one flow: store a catalog choice, or report a request a form
               // already created, or search solutions, or create an incident request.
               if (action.equalsIgnoreCase("solution_recommendation") || action.equalsIgnoreCase("create_incident_template_request")) {
                    // When the incident catalog was shown but no template has been picked yet,
                    // userinput is the catalog choice, not JSON, so it is stored and the bot moves
                    // to the template selection node.
                    if (memMap.containsKey("is_incident_catalog_shown") && !memMap.containsKey("is_template_id_selected")) {
                         memMap.put("select_incidentcatalog", userinput);
                         json.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("select_incident_template"));
                    }
                    else {
                         // From here on userinput must be a JSON object; a plain string throws and
                         // ends as a BotException.
                         JSONObject request_object = new JSONObject(userinput);
                         // A form that already created the request reports this with
                         // is_request_created and the new id; only a success message linking to
                         // that id is built, no API call is made, and the bot moves to
                         // further_assistance.
                         if(request_object.has("is_request_created")){
                              responseObject.put("text", bnd.getString("common.request.created"));
                              responseObject.put("link_required",true);
                              responseObject.put("link_details",new JSONObject().put("id", request_object.getLong("id")).put("module","request"));
                              responseObject.put("action_status","action_completion");
                              messageObject.put("message_details",responseObject).put("message_type","text");
                              json = new JSONObject().put("list",new JSONArray().put(messageObject)).put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("further_assistance"));
                         }
                         else {
                              // getString throws if subject or description is absent; both are
                              // trimmed, so whitespace-only text counts as empty below.
                              String subject = request_object.getString("subject").trim();
                              String description = request_object.getString("description").trim();
                              boolean isAddMoreDetails = false;
                              // An add-more-details request sets these memory flags and, if no
                              // solutions are found, sends the bot back to solution_recommendation
                              // instead of creating a request; is_mandatory_warning is recorded
                              // only together with it.
                              if (request_object.has("is_add_more_details")) {
                                   if (request_object.has("is_mandatory_warning")) {
                                        memMap.put("is_mandatory_warning", true);
                                   }
                                   memMap.put("is_request_add_more_details", true);
                                   isAddMoreDetails = true;
                              }
                              JSONObject resultObject = null;
                              // Markup is stripped so that HTML with no visible text does not
                              // count as search text; the stripped text is used only for
                              // searching, while the request keeps the original HTML description.
                              String htmlStrippedDesc = !description.isEmpty() ? HtmlParser.getInstance().getPlainTextFromHtml(description) : "";

                              // With both subject and plain description empty no search runs,
                              // resultObject stays null, and the flow falls to the add-more or
                              // request creation steps.
                              if (!subject.isEmpty() || !htmlStrippedDesc.isEmpty()) {
                                   JSONObject inputObj = new JSONObject()
                                                        .put("user_id", userId)
                                                        .put("user_id", userId)
                                                        .put("bnd", bnd)
                                                        .put("action", action);
                                   // search_str is a single string when only one part has text, or
                                   // a two-element array [subject, plain description] when both
                                   // do.
                                   if(htmlStrippedDesc.isEmpty()){
                                        inputObj.put("search_str",subject);
                                   }
                                   else if(subject.isEmpty()){
                                        inputObj.put("search_str",htmlStrippedDesc);
                                   }
                                   else {
                                        inputObj.put("search_str",new JSONArray().put(subject).put(htmlStrippedDesc));
                                   }
                                   // false marks this as the suggestion search made while creating
                                   // a request, unlike the search_solutions branch, which passes
                                   // true.
                                   inputObj.put("is_search_solution", false);
                                   resultObject = ZiaBotUtil.getSolutionResponse(inputObj);
                              }
                              // The search result is returned as-is only when the first message's
                              // data array has entries; this getter chain expects
                              // list[0].message_details.data in the result and throws if it is
                              // absent.
                              if (resultObject != null && !resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data").isEmpty()) {
                                   json = resultObject;
                              }
                              else if (isAddMoreDetails) {
                                   json.put("forward", "mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("solution_recommendation"));
                              }
                              else {
                                   // Reached when no solution matched and more details were not
                                   // asked for, so the request is created directly.
                                   JSONObject messObj = new JSONObject();
                                   String template_id;
                                   // Uses the incident template the user picked when one was
                                   // selected, otherwise the portal's default template;
                                   // Long.valueOf below throws on a non-numeric id.
                                   if (memMap.containsKey("is_template_id_selected")) {
                                        template_id = (String) memMap.get("select_incidenttemplate");
                                   }
                                   else {
                                        template_id = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
                                   }
                                   // May put defaultTemplateSite into messObj; its presence later
                                   // skips the site prompt.
                                   ZiaBotUtil.checkDefaultTemplateSite(messObj, Long.valueOf(template_id));

                                   WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                                   woBean.setSubject(subject);
                                   woBean.setTemplateID(Long.valueOf(template_id));
                                   String userType = ServiceDeskUtil.getInstance().getUserType();
                                   // The mode is looked up by the internal name "Chat Bot" and set
                                   // only when it exists and the template's ADD form for this user
                                   // type has a mode field.
                                   Long modeId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Chat Bot");
                                   if (modeId != null && WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "ADD", userType).has("mode")) {
                                        woBean.setModeID(modeId);
                                   }
                                   // Newlines become line breaks and carriage returns are dropped,
                                   // so "a\r\nb" turns into "a\r<br />b" and then "a<br />b"
                                   // before HTML cleaning.
                                   description = RegExUtils.replaceAll(description, "\n", "<br />");
                                   description = RegExUtils.replaceAll(description, "\r", "");
                                   // An empty description leaves the bean's description unset
                                   // rather than setting an empty one.
                                   if(!description.isEmpty()){
                                        woBean.setDescription(StringUtil.getInstance().getCleanHTML(description));
                                   }
                                   woBean.setRequesterID(userId);
                                   // When the template gives no site and a site choice is needed,
                                   // no request is created yet; the reply asks the user to pick a
                                   // site, and create_request_with_site finishes creation later
                                   // from memory.
                                   if (!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userId, memMap)) {
                                        json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value", new String[] { bnd.getString("common.site") }));
                                   }
                                   else {
                                        // Adds the request with the current user as requester;
                                        // getOutputResponse turns the API result and messObj into
                                        // the reply.
                                        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, null, false, false, false, userId, true, null, false);

                                        messObj.put("entity","request");
                                        messObj.put("success_message",bnd.getString("common.request.created"));
                                        messObj.put("link_required",true);
                                        // This creation path forwards with "solutions_empty",
                                        // while the order and site paths use "success", so the bot
                                        // can take a different next node after a request created
                                        // without solutions.
                                        messObj.put("forward_key","solutions_empty");
                                        messObj.put("message_type","text");
                                        messObj.put("action_status","action_completion");
                                        json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
                                   }
                              }
                         }
                    }
               }
               else if(action.equalsIgnoreCase("solution_satisfaction")){
                    // Memory answer "a" means satisfied; any other value means not satisfied.
                    String input = (String)memMap.get("solution_satisfaction");
                    String forward = input.equals("a") ? "satisfied" : "not_satisfied";
                    String nodeid = input.equals("a") ? ZiaBotUtil.getNodeIdByInternalName("solution_satisfaction_loop_again") : ZiaBotUtil.getNodeIdByInternalName("create_request_in_solution_suggest");
                    json.put("key", forward);
                    // The node id is fetched only to count a hit on the node the bot goes to next:
                    // the loop-again node when satisfied, the create-request node otherwise.
                    ZiaBotUtil.loadNodeHitCount(Long.valueOf(nodeid));
               }
               else if (action.equalsIgnoreCase("order_resource")) {
                    // Mirrors incident creation, but always uses the service template stored under
                    // select_servicetemplate, runs no solution search, and answers with key
                    // "success" in both sub-branches.
                    JSONObject request_object = new JSONObject(userinput);
                    if(request_object.has("is_request_created")){
                         JSONObject responseObj = new JSONObject();
                         responseObj.put("text", bnd.getString("common.request.created"));
                         responseObj.put("link_required",true);
                         responseObj.put("link_details",new JSONObject().put("id", request_object.getLong("id")).put("module","request"));
                         responseObj.put("action_status","action_completion");
                         messageObject.put("message_details",responseObj).put("message_type","text");
                         // Unlike the incident flow, the already-created case returns a "success"
                         // key instead of a forward target.
                         json = new JSONObject().put("key","success").put("list",new JSONArray().put(messageObject));
                    }
                    else {
                         String template_id = (String)memMap.get("select_servicetemplate");
                         JSONObject messObj = new JSONObject();
                         ZiaBotUtil.checkDefaultTemplateSite(messObj, Long.valueOf(template_id));

                         WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                         // The subject is set untrimmed here, while the description gets the same
                         // trimming and line-break handling as the incident path.
                         woBean.setSubject(request_object.getString("subject"));
                         String description = request_object.getString("description").trim();
                         description = RegExUtils.replaceAll(description, "\n", "<br />");
                         description = RegExUtils.replaceAll(description, "\r", "");
                         if(!description.isEmpty()){
                              woBean.setDescription(StringUtil.getInstance().getCleanHTML(description));
                         }
                         woBean.setRequesterID(userId);
                         woBean.setTemplateID(new Long(template_id));
                         String userType = ServiceDeskUtil.getInstance().getUserType();
                         Long modeId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Chat Bot");
                         if (modeId != null && WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "ADD", userType).has("mode")) {
                              woBean.setModeID(modeId);
                         }
                         // Same site decision as the incident path: a required site with no
                         // template default leads to a site prompt instead of an API call.
                         if (!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userId, memMap)) {
                              json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value", new String[] { bnd.getString("common.site") }));
                         }
                         else {
                              APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, null, false, false, false, userId, true, null, false);

                              messObj.put("entity","request");
                              messObj.put("success_message",bnd.getString("common.request.created"));
                              messObj.put("link_required",true);
                              messObj.put("forward_key","success");
                              messObj.put("message_type","text");
                              messObj.put("action_status","action_completion");
                              json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
                         }
                    }
               }
               else if(action.equalsIgnoreCase("search_solutions")){
                    // Passes the raw user text, with is_search_solution true, and returns the
                    // solution response unchanged.
                    json   = ZiaBotUtil.getSolutionResponse(new JSONObject().put("action", action).put("user_id", userId).put("search_str", userinput).put("bnd", bnd).put("is_search_solution", true));
               }
               else if(action.equalsIgnoreCase("search_announcements")){
                    // The same field list serves as fields_required for the API and as
                    // display_columns for the bot message.
                    JSONArray fieldsReq = new JSONArray();
                    fieldsReq.put("id");
                    fieldsReq.put("title");

                    JSONObject listInfo = new JSONObject();
                    // Asks for at most 3 announcements starting at index 1, with the total count,
                    // whose title contains the user text after backslash escaping.
                    listInfo.put("row_count",3);
                    listInfo.put("get_total_count",true);
                    listInfo.put("start_index",1);
                    listInfo.put("search_criteria",new JSONObject().put("field", "title").put("condition", "contains").put("value",ZiaBotUtil.escapeBackslash(userinput)));

                    JSONArray announcementArray = new JSONArray();
                    listInfo.put("fields_required",fieldsReq);
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info",listInfo), null, null, null, userId, false, false, null, null, null, false);
                    // The status comes from the first response_status entry; only 2000 builds a
                    // reply, and any other code throws, which the catch turns into the generic
                    // BotException.
                    JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
                    status_code = statusObj.getLong("status_code");
                    if(status_code == 2000L){
                         // Announcements are read under the entity's plural name; optJSONArray
                         // yields null if that key is absent.
                         announcementArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                         responseObject.put("response_format","json").put("empty_message",bnd.getString("zia.bot.announcements.empty")).put("module","announcement").put("show_entityid",false).put("data", announcementArray).put("display_columns", fieldsReq).put("list_info", listInfo).put("action_status","action_completion");
                         ZiaBotUtil.setListViewPropertiesForModule("announcement", bnd, responseObject);
                         messageObject.put("message_details",responseObject).put("message_type","list");
                         json.put("key", "success").put("list", new JSONArray().put(messageObject));
                    }
                    else{
                         throw new BotException("Internal error");
                    }
               }
               else if(action.equalsIgnoreCase("view_request_summary")){
                    // The request id comes from memory and is first checked with the retry state;
                    // an invalid id returns an invalid-input reply at once, skipping the hit
                    // count.
                    String id          = (String)memMap.get("view_summary");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);

                    if(!isValidInput){
                         return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
                    }
                    JSONArray data = new JSONArray();
                    JSONArray display_columns = new JSONArray();
                    display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime");
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, userId, false, null, false);
                    // Only status 2000 builds the summary and 4000 shows the API's first error
                    // message; any other code leaves json empty.
                    status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");

                    if (status_code == 2000L) {
                         JSONObject reqObj      = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("request");
                         // Defaults used when the field is absent or JSON null: a localised "not
                         // assigned" for the technician and "-" for due-by time and priority.
                         String technician = bnd.getString("sdp.request.common.notassigned");
                         String duebytime = "-";
                         String priority = "-";
                         if(reqObj.has("technician") && reqObj.get("technician") != JSONObject.NULL){
                              technician = reqObj.getJSONObject("technician").getString("name");
                         }
                         if(reqObj.has("due_by_time") && reqObj.get("due_by_time") != JSONObject.NULL){
                              duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
                         }
                         if(reqObj.has("priority") && reqObj.get("priority") != JSONObject.NULL){
                              priority = reqObj.getJSONObject("priority").getString("name");
                         }
                         // The summary is a list of one-key objects in fixed order (title,
                         // priority, technician, due-by time, link), each keyed by a localised
                         // label.
                         data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
                         data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
                         data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
                         data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"),duebytime));
                         // The last entry is a markdown-style link whose target is the request's
                         // view page built from its id.
                         data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/WorkOrder.do?woMode=viewWO&woID=" + reqObj.get("id") + ")"));
                         messageObject.put("message_details",new JSONObject().put("data",data).put("action_status","action_completion")).put("message_type","summary");
                         json.put("key", "success").put("list", new JSONArray().put(messageObject));
                       }
                    else if (status_code == 4000L) {
                         JSONObject failureMsg = (JSONObject) apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getJSONArray("messages").get(0); 
                         // The error is shown with param_prompt status and key "error", so the bot
                         // can ask for the request id again.
                         messageObject.put("message_details",new JSONObject().put("text",failureMsg.getString("message")).put("action_status","param_prompt")).put("message_type","text");
                         json.put("key", "error").put("list", new JSONArray().put(messageObject));
                    }
               }            
               else if(action.equalsIgnoreCase("add_task_request_validation")){
                    // Same check as the other *_validation branches: it only decides whether the
                    // stored request id is valid and answers "success" or an invalid-input reply.
                    String id = (String)memMap.get("requestid_addtask");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
               }
               else if(action.equalsIgnoreCase("add_task_request")){
                    // Adds a task to the stored request through the nested path
                    // "/requests/<id>/tasks", titled with the stored task details.
                    String id = (String)memMap.get("requestid_addtask");
                    String urlPath = "/requests/" + id + "/tasks";
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    JSONObject taskJSON = new JSONObject();

                    taskJSON.put("title", memMap.get("addtask_details"));

                    APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", null, EntityOperation.ADD, taskJSON, navInfo, null, null, false, false, true, userId, false, null, false);
                    JSONObject messObj = new JSONObject();
                    messObj.put("entity","task");
                    messObj.put("success_message",bnd.getString("api.added.success", new String[]{bnd.getString("common.task")}));
                    messObj.put("link_required",true);
                    messObj.put("forward_key","success");
                    messObj.put("message_type","text");
                    messObj.put("action_status","action_completion");
                    json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
               }
               else if(action.equalsIgnoreCase("add_taskcomments_request")){
                    // Adds a comment to the chosen task of the chosen request; the comment is
                    // cleaned of unsafe HTML before sending.
                    String request_id = (String) memMap.get("requestid_add_taskcomments");
                    String task_id = (String) memMap.get("addcomments_task");
                    String comment = (String) memMap.get("addtask_comment_details");

                    String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);

                    // If cleaning empties a comment that had content, the user gets the XSS error
                    // and no API call is made; a comment that was already empty passes and is sent
                    // empty.
                    if(cleaned_comment.isEmpty() && comment.length() > 0){
                         json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    }
                    else{                         
                         String urlPath = "/requests/" + request_id + "/tasks/" + task_id + "/comments";
                         NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                         JSONObject inputJSON = new JSONObject();

                         inputJSON.put("content", cleaned_comment);

                         APIRequest apiResponse = SDPAPIUtil.invokeAPICall("comment", null, EntityOperation.ADD, inputJSON, navInfo, null, null, false, false, false, userId, false, null, false);
                         JSONObject messObj = new JSONObject();
                         messObj.put("entity","task");
                         messObj.put("success_message",bnd.getString("sdp.request.history.addcomments"));
                         messObj.put("forward_key","success");
                         messObj.put("message_type","text");
                         messObj.put("action_status","action_completion");
                         json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
               }
               else if (action.equalsIgnoreCase("update_taskcomments_request")) {
                    // Like adding a comment, but the path ends with the comment id and the same id
                    // is passed as the entity to update.
                    String request_id = (String) memMap.get("requestid_update_taskcomments");
                    String task_id = (String) memMap.get("updatecomments_task");
                    String comment_id = (String) memMap.get("updatecomments_comment");
                    String comment = (String) memMap.get("updatetask_comment_details");

                    String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);

                    if (cleaned_comment.isEmpty() && comment.length() > 0) {
                         json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    }
                    else {
                         String urlPath = "/requests/" + request_id + "/tasks/" + task_id + "/comments/" + comment_id;
                         NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                         JSONObject inputJSON = new JSONObject();
                         inputJSON.put("content", cleaned_comment);

                         APIRequest apiResponse = SDPAPIUtil.invokeAPICall("comment", new Long(comment_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, false, userId, false, null, false);
                         JSONObject messObj = new JSONObject();
                         messObj.put("entity", "task");
                         messObj.put("success_message",bnd.getString("sdp.request.history.updatecomments"));
                         messObj.put("forward_key", "success");
                         messObj.put("message_type", "text");
                         messObj.put("action_status", "action_completion");
                         json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
               }
               else if (action.equalsIgnoreCase("add_notes_request")) {
                    // Adds a note to the stored request after the same clean-and-reject check used
                    // for comments.
                    String id = (String) memMap.get("addnote_requestid");
                    String urlPath = "/requests/" + id + "/notes";
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    JSONObject inputJSON = new JSONObject();
                    String noteDescription = (String)memMap.get("addnote_notedetail");
                    String cleanedNoteDescription = StringUtil.getInstance().getCleanHTML(noteDescription);

                    if (cleanedNoteDescription.isEmpty() && noteDescription.length() > 0) {
                         json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    }
                    else {
                         inputJSON.put("description", cleanedNoteDescription);

                         APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputJSON, navInfo, null, null, false, false, false, userId, false, null, false);
                         JSONObject messObj = new JSONObject();
                         messObj.put("success_message",bnd.getString("api.added.success", new String[]{bnd.getString("common.notes")}));
                         messObj.put("forward_key", "success");
                         messObj.put("message_type", "text");
                         messObj.put("action_status", "action_completion");
                         json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
               }
               else if (action.equalsIgnoreCase("update_notes_requset")) {
                    // Updates one note: the path and entity id both use the note chosen from the
                    // list, and the text gets the same clean-and-reject check.
                    String request_id = (String) memMap.get("updatenotes_requestid");
                    String note_id = (String) memMap.get("updatenotes_noteslist");
                    String note_text = (String) memMap.get("updatenotes_details");
                    String cleaned_note_text = StringUtil.getInstance().getCleanHTML(note_text);

                    if (cleaned_note_text.isEmpty() && note_text.length() > 0) {
                         json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    }
                    else {
                         String urlPath = "/requests/" + request_id + "/notes/" + note_id;
                         NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                         JSONObject inputJSON = new JSONObject();
                         inputJSON.put("description", cleaned_note_text);

                         APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note", new Long(note_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, false, userId, false, null, false);
                         JSONObject messObj = new JSONObject();
                         messObj.put("success_message", bnd.getString("common.notesupdate"));
                         messObj.put("forward_key", "success");
                         messObj.put("message_type", "text");
                         messObj.put("action_status", "action_completion");
                         json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
               }
               else if (action.equalsIgnoreCase("pickup_request")) {
                    // The request id is validated first, so an invalid id returns at once and no
                    // pickup is attempted.
                    String requestId = (String)memMap.get("requestid_for_pickup");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",requestId).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(!isValidInput){
                         return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
                    }
                    
                    // The transient object tells the update to skip the template's mandatory field
                    // check, so a pickup is not blocked by required fields the request left empty.
                    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                    HashMap transientMap = new HashMap();
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                    
                    // Sends an UPDATE with no body and the operation name "pickup".
                    APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request", new Long(requestId), EntityOperation.UPDATE, null, null, "pickup", null, false, false, false, userId, false, transientMap, false);
                
                    JSONObject messObj = new JSONObject();
                    messObj.put("success_message",bnd.getString("zia.bot.request.pickup.success"));
                    messObj.put("forward_key","success");
                    messObj.put("message_type","text");
                    messObj.put("action_status","action_completion");
                    json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
               }
               else if(action.equalsIgnoreCase("pendingapproval_summary")){
                    // "a" maps to request and any other value to change; a missing my_approval
                    // value throws.
                    String moduleOpt =  (String)memMap.get("my_approval");
                    String module = moduleOpt.equals("a") ? "request" : "change";

                    messageObject.put("message_details",new JSONObject().put("module",module).put("action_status","param_prompt")).put("message_type","take_action");
                    JSONObject message_details = messageObject.getJSONObject("message_details");
                    // For requests, whether a comment is required and for which actions comes from
                    // global settings; change approvals always require a comment.
                    if ("request".equals(module)) {
                        message_details.put("comment_mandatory",ServiceDeskUtil.getInstance().isMandateApprovalComments());
                        message_details.put("mandate_comments_for_approval_action",ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction","ActionNameForMandateComments").toString());
                    } else {
                         message_details.put("comment_mandatory",true);
                    }
                    json.put("key", "success").put("list",new JSONArray().put(messageObject));
               }
               else if(action.equalsIgnoreCase("user_feedback_action")){
                    // Only "happy" or "sad", in any case, are accepted; anything else returns an
                    // invalid-input reply with the retry state and skips the hit count.
                    String feedback = memory.load(userBotId).get("user_feedback");
                    if(!feedback.equalsIgnoreCase("happy") && !feedback.equalsIgnoreCase("sad")){
                         boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);
                         JSONObject inputObj = new JSONObject().put("entity", "feedback").put("is_retried",isretried);
                         return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
                    }
                    json.put("key", "success");
               }
               else if(action.equalsIgnoreCase("take_action")){
                    // The entity is the chosen pending approval's record, the module comes from
                    // my_approval, and only an exact "approve" approves; any other value rejects.
                    String entityId = (String)memMap.get("pendingapproval_list");
                    String moduleOpt =  (String)memMap.get("my_approval");
                    String module = moduleOpt.equals("a") ? "request" : "change";
                    String approval_action = (String)memMap.get("approve_action");
                    boolean isApproved = approval_action.equals("approve");

                    String approval_comments = (String)memMap.get("approve_comment");
                    JSONObject responseObj = new JSONObject();
                    // The approval lookup supplies the approval id and its level id, which both
                    // the request and change paths need.
                    JSONObject appObj  = ZiaBotUtil.getApproval(userId, module, Long.valueOf(entityId));
                    Long approvalid    = appObj.getLong("id");
                    Long approvalLevel = appObj.getJSONObject("approval_level").getLong("id");
                    if("request".equalsIgnoreCase(module)){
                         // Request approvals go through ApprovalUtil; only status "200" builds a
                         // reply, otherwise json stays empty with no key.
                         responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved, approval_comments,new Long(entityId),approvalLevel,approvalid, userId);
                         if("200".equals(responseObj.getString("status"))){
                              String message = responseObj.getString("display_message");
                              responseObject.put("text",message).put("action_status","action_completion");
                              messageObject.put("message_details",responseObject).put("message_type","text");
                              json.put("key", "success").put("list",new JSONArray().put(messageObject));
                         }
                    }
                    else{
                         // For entity 12 at level 3 this builds
                         // "/changes/12/approval_levels/3/approvals/"; the approval id is the
                         // entity updated and "approve" or "reject" is the operation name.
                         String url = new StringBuilder().append("/changes/").append(entityId).append("/").append("approval_levels").append("/").append(approvalLevel).append("/").append("approvals").append("/").toString();
                         NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
                         String app_action = "reject";
                         if(isApproved){
                              app_action = "approve";
                         }
                         JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", approval_comments));

                         APIRequest approvalActionApiRequest  = SDPAPIUtil.invokeAPICall("change_approval", approvalid, EntityOperation.UPDATE, inputData, navInfo, app_action,null, false, false, false, userId, false, null, false);
                         responseObj = approvalActionApiRequest.result.getResultJSON(EntityOperation.UPDATE);
                         // Success requires response_status.status to be "success"; the message is
                         // the localised approved or rejected text with the change label filled
                         // in.
                         if(responseObj.has("response_status") && "success".equals(responseObj.getJSONObject("response_status").getString("status"))){
                              String message = isApproved ? bnd.getString("common.approved", new String[]{ bnd.getString("common.change") }) : bnd.getString("common.rejected", new String[]{ bnd.getString("common.change") });
                              responseObject.put("text",message).put("action_status","action_completion");
                              messageObject.put("message_details",responseObject).put("message_type","text");
                              json.put("key", "success").put("list",new JSONArray().put(messageObject));
                         }
                    }
               }
               else if (action.equalsIgnoreCase("tech_update_requestid_validation")) {
                    // The tech-update and assign-tech validation branches both read
                    // requestid_for_techupdate, so either node validates the same stored id.
                    String id = (String)memMap.get("requestid_for_techupdate");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));
               }
               else if(action.equalsIgnoreCase("add_taskcomments_requestid_validation")){
                    String id = (String)memMap.get("requestid_add_taskcomments");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));

               }
               else if (action.equalsIgnoreCase("update_taskcomments_requestid_validation")) {
                    String id = (String) memMap.get("requestid_update_taskcomments");
                    boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if (isValidInput) {
                         return new JSONObject().put("key", "success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));

               }
               else if(action.equalsIgnoreCase("pickuptask_requestid_validation")){
                    String id = (String)memMap.get("pickuptask_requestid");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));

               }
               else if(action.equalsIgnoreCase("assigntask_requestid_validation")){
                    String id = (String)memMap.get("assigntask_requestid");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));

               }
               else if (action.equalsIgnoreCase("addnote_requestid_validation")) {
                    String id = (String) memMap.get("addnote_requestid");
                    boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if (isValidInput) {
                         return new JSONObject().put("key", "success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
               }
               else if (action.equalsIgnoreCase("updatenotes_requestid_validation")) {
                    String id = (String) memMap.get("updatenotes_requestid");
                    boolean isretried = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if (isValidInput) {
                         return new JSONObject().put("key", "success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
               }
               else if(action.equalsIgnoreCase("assign_tech_requestid_validation")){
                    String id = (String)memMap.get("requestid_for_techupdate");
                    boolean isretried  = bot.getHistory().checkRetryAttempts(userBotId);

                    JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid",id).put("is_retried",isretried);
                    boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                    if(isValidInput){
                         return new JSONObject().put("key","success");
                    }
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd",bnd));

               }
               else if(action.equalsIgnoreCase("create_request_with_site")){
                    // Completes a request put off by a site prompt: the site comes from the user's
                    // site_list answer and the bean from the request_properties stored earlier, so
                    // both must be in memory.
                    Long siteID         = Long.valueOf((String)memMap.get("site_list")); 
                    JSONObject request_properties = (JSONObject)memMap.get("request_properties"); 
                    WorkOrder woBean = (WorkOrder)request_properties.get("workorder_bean");
                    woBean.setSiteID(siteID);
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, null, false, false, false, userId, true, null, false);
                    JSONObject messObj = new JSONObject();
                    messObj.put("success_message",bnd.getString("common.request.created"));
                    messObj.put("message_type","text");
                    messObj.put("link_required",true);
                    messObj.put("entity","request");
                    messObj.put("action_status","action_completion");
                    messObj.put("forward_key","success");
                    json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
               }
               // Counts the action only for branches that reach here; every early return skips it.
               ZiaBotUtil.loadActionHitCount(action);
               return json;
          }
          catch (Exception e) {
               // Every failure becomes the same BotException message; the original exception is
               // only printed.
               e.printStackTrace();
               throw new BotException("Exception occured in Zia bot operations");
          }
     }

     /**
      * Returns {"allow": true} for an enabled and permitted node; otherwise returns a forward to
      * conditionFallback and marks is_unauthorized_node as "true" in memory.
      */
     @Override
     public JSONObject nodeValidator(BotMemory botMemory, BotState botState ,String userid, String nodeName, String nodeId, String nodefallback, String conditionFallback, String nextNode) throws  BotException{
          JSONObject resultObj   = new JSONObject();
          Boolean is_enabled = true;
          try{
               // The node id has the form "prefix:::id", so "mainbot:::42" becomes "42"; with no
               // separator the index throws, the catch runs, and the node is denied.
               nodeId = nodeId.split(":::")[1];
               // Reads the ISENABLED flag of the ZiaBot_NodeDetails row with this id; a null
               // result makes the unboxing in the next condition throw, which also denies the
               // node.
               is_enabled = (Boolean) ZiaBotUtil.getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ISENABLED", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, 0));
               // The request pending approvals list skips the scope check
               if(is_enabled && !(nodeId.equals(ZiaBotUtil.getNodeIdByInternalName("pendingapproval_list")) && "a".equals(botMemory.load(userid,"my_approval")))){
                    // The scope check runs only for enabled nodes, so a disabled node is denied
                    // without it.
                    is_enabled = ZiaBotUtil.isOptionAllowed(ZiaBotUtil.getNodeScope(nodeId));
               }
          }
          catch(Exception e){
               e.printStackTrace();
               // Any failure while looking up or checking the node denies entry rather than
               // letting it through.
               is_enabled = false;
          }
          if(is_enabled){
               resultObj.put("allow",true);
          }
          else{
               resultObj.put("forward",conditionFallback);
               // The flag is put straight into the loaded memory map so later nodes can tell why
               // the bot was redirected.
               botMemory.load(userid).put("is_unauthorized_node", "true");
          }
          return resultObj;
     }

     /**
      * Does nothing and always returns null.
      */
     @Override
     public JSONObject replyWithJS(BotMemory memory, BotState botstate,String userid, String userinput)
     {
          return null;
     }
}
