/*
 * Runs change-management actions chosen by the "command" request parameter and writes each result
 * as JSON text. init maps command names to integer cases, doPost checks that the change module is
 * enabled and dispatches the case to a handler method, and doGet passes only some cases on to
 * doPost. Every handler uses the same helper instances fetched in the constructor and writes
 * through the response writer that doPost closes in its finally block. Text values are mostly
 * URL-encoded with "+" turned into "%20" before being spliced into hand-built JSON strings, so the
 * client must decode them. Most handlers catch their own errors and report a failure status; the
 * rest propagate to doPost's catch blocks.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmClientUtilServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(CmClientUtilServlet.class.getName());
	private XSSEncoder xssEncoder;
	/**
	 * Raw map from command name to its case number, filled once in init and only read afterwards
	 * by doGet and doPost; values are turned back into ints through toString and parseInt.
	 */
	private Map queries;
        /**
         * These helpers are fetched once per servlet instance and then shared by every request
         * thread that the container runs through it.
         */
        private AccessTheChange cmAcc = null; 
        private ChangeManagementUtil cmUtil = null; 
        private ApprovalUtil apprUtil = null;

	/**
	 * Declared to throw Exception, so if any getInstance call fails the servlet cannot be created
	 * at all.
	 */
	public CmClientUtilServlet() throws Exception {
		cmAcc = AccessTheChange.getInstance(); 
		cmUtil = ChangeManagementUtil.getInstance(); 
		apprUtil = ApprovalUtil.getInstance();
		xssEncoder = XSSEncoder.getInstance();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// Only these eight names ever enter the map, so any other command value is ignored by both
		// doGet and doPost.
		this.queries = new HashMap();
		this.queries.put("recommendOrRejectChange", Integer.valueOf(11));
		this.queries.put("getInfoForCommonList", Integer.valueOf(12));
		this.queries.put("getStatusInfo", Integer.valueOf(15));
		this.queries.put("saveStatusInfo", Integer.valueOf(16));
		this.queries.put("getDefaultStatus_TemplateInfo", Integer.valueOf(17));
		this.queries.put("updateCloseMandFields", Integer.valueOf(37));
		this.queries.put("associateIncidents", Integer.valueOf(40));
		this.queries.put("getChangeAttachments", Integer.valueOf(46));
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing or unknown command leaves the GET response without a body.
		String commandStr = request.getParameter("command");
                logger.log(Level.INFO, "CmClientUtilServlet doGet command: {0}", commandStr);
		int commandCase;
		Object commandEntry=null;
                commandEntry = this.queries.get(commandStr);
		if (commandEntry != null) {
			commandCase =  Integer.parseInt(commandEntry.toString());
			logger.log(Level.FINE, "testCase is {0}", commandCase);
			// Case numbers can only come from the map values, so among these labels only 12, 15,
			// 17 and 46 take effect; commands 11, 16, 37 and 40 sent by GET produce no output.
			switch(commandCase)
                        {
                            case 7: 
                            case 12: 
                            case 13: 
                            case 15: 
                            case 17: 
                            case 26: 
                            case 36: 
                            case 43: 
                            case 44: 
                            case 45: 
                            case 46: 
                                // doPost reads the command parameter from the same request again
                                // and repeats the lookup, including the module check.
                                doPost(request, response);
                                break;
                        }
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = null;
                ResourceBundle bnd = null;
		try {
                        // The bundle is loaded before anything else so the NumberFormatException
                        // branch below can read its failure message.
                        bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
                  // The module check runs before the command is examined, so every command gets
                  // the same failure JSON while the change module is disabled; the message is
                  // inserted without encoding.
                  if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                        String message = bnd.getString("sdp.change.license.error");
                  		out.print("{\"status\" : \"failure\", \"msg\": \""+ message +"\"}");
                        return;
                  }

			String commandStr = request.getParameter("command");
                        logger.log(Level.INFO, "in CmClientUtilServlet doPost command: {0}", commandStr);
			int commandCase;
			Object commandEntry=null;
			commandEntry = this.queries.get(commandStr);
                            // An unknown command writes nothing; the finally block still closes
                            // the writer, giving an empty body.
                            if(commandEntry != null) {
                                commandCase = Integer.parseInt(commandEntry.toString());
                                logger.log(Level.FINE, "testCase is {0}", commandCase);
                                switch (commandCase) {
                                    case 11:
                                        recommendOrRejectChange(request, response);
				        break;
                                    case 12:
                                        getInfoForCommonList(request, response);
                                        break;
                                    case 15:
                                        getStatusInfo(request, response);
                                        break;
                                    case 16:
                                        saveStatusInfo(request, response);
                                        break;
                                    case 17:
                                        getDefaultStatus_TemplateInfo(request, response);
                                        break;
                                    case 37:
                                        updateCloseMandFields(request, response);
					break;
                                    case 40:
                                        associateIncident(request, response);	
                                        break;
                                    case 46:
                                        getChangeAttachments(request, response);
                                        break;
                                }
                            }
		}
                catch(NumberFormatException e)
                {

                    // Handlers reach this branch when they parse a bad number outside their own
                    // try blocks, such as a non-numeric BY in recommendOrRejectChange or a bad
                    // notifyid in getStatusInfo.
                    String failureMsg = bnd.getString("sdp.common.unexpectederror");
                    // URLEncoder uses form encoding, so "Unexpected error" becomes
                    // "Unexpected+error" and then "Unexpected%20error" after the replacement,
                    // which a URI-component decoder turns back into a space.
                    failureMsg=URLEncoder.encode(failureMsg, "UTF-8");
                    try
                    {
                        failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
                    }
                    catch(Exception e1)
                    {
                        logger.log(Level.SEVERE, "Exception occured.", e);
                    }
                    logger.log(Level.SEVERE, "Exception occured.", e);
                    out.print("{\"status\": \"failure\", \"message\": \"" + failureMsg + "\"}");
                    return;
                }
                catch (ServiceDeskException sde) {
			// The error code is logged separately before the full stack trace.
			logger.log(Level.SEVERE, "Exception occurred. Error code: {0}", sde.getErrorCode());
                        logger.log(Level.SEVERE, "", sde);
                        // Only this code leads to the error page; any other ServiceDeskException
                        // ends with nothing written to the response.
                        if (sde.getErrorCode() == 50008) {// check if Authentication errors like no rights etc.,
                            request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
                    }
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred.",e);
			return;
		} finally {
			// Closing here also ends the output of the handlers, because they obtain this same
			// writer from response.getWriter.
			if (out != null) {
				out.close();
			}
		}
	}
        
        /**
         * Returns null when the session holds no "userID"; getSession creates a session if none
         * exists.
         */
        private Long getUserId(HttpServletRequest request){
            Long userIDL = (Long) request.getSession().getAttribute("userID");
            return userIDL;
        }
        
        /**
         * Checks that the caller may act on the approval, then sends the approve or reject action
         * as an update through the v3 API and turns the API result into a small JSON status
         * answer.
         */
        public void recommendOrRejectChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		String changeId = request.getParameter("ITEMID");
                String nonLoginKey = request.getParameter("KEY");
                String approvalId = request.getParameter("APPROVALID");
                Long userIDL = getUserId(request);
                if(userIDL==null){
                    // With no session user the id comes from BY; if BY is absent or not numeric,
                    // Long.valueOf throws outside the try, and doPost's NumberFormatException
                    // branch writes the failure message.
                    userIDL = Long.valueOf(request.getParameter("BY"));
                }
                logger.log(Level.FINE, "recommendOrRejectchange(): input params: changeId: {0}, userId: {1}", new Object[]{changeId, userIDL});
                JSONObject resultJSON = new JSONObject();
                // Starts as "failed" so any exception inside the try still leaves a failure
                // answer.
                resultJSON.put("status", "failed");
		try {
                        // The returned stage name is not kept; an exception here, for example from
                        // a non-numeric ITEMID, jumps to the catch and keeps status "failed".
                        cmAcc.getCurrentStageName(new Long(changeId));
                            // The literal text "null" becomes a null approval id; an absent
                            // APPROVALID reaches Long.valueOf and throws, which also ends with
                            // "failed".
                            Long approvalIdL = (approvalId != null && "null".equals(approvalId)) ? null : Long.valueOf(approvalId);
                            // Validation skipping is stored per thread, so the finally block
                            // resets it to keep it from applying to later requests served by the
                            // same pooled thread.
                            MDHThreadLocal.setUserSkipValidation(true); 
                            HashMap<String, Object> validationResult = apprUtil.validateChangeApproval(approvalIdL, Long.valueOf(changeId), userIDL,nonLoginKey);
                            // A validation error code is copied into the answer and the API call
                            // is skipped.
                            if (validationResult.get("errorcode") != null) {
                            resultJSON.put("error_code", validationResult.get("errorcode"));
                            } else {
                                // For ITEMID 5, APPROVALLEVELID 2 and Action "Approve" the URL is
                                // "/changes/5/approval_levels/2/approvals/approve"; a missing
                                // Action throws here and the answer stays "failed".
                                String url = "/changes/"+changeId+"/approval_levels/"+request.getParameter("APPROVALLEVELID")+"/approvals/"+request.getParameter("Action").toLowerCase();
                                org.json.JSONObject inputJson = new org.json.JSONObject();
				org.json.JSONObject commentJson = new org.json.JSONObject();
				commentJson.put("comments", request.getParameter("COMMENTS"));
				inputJson.put("approval", commentJson);
                                APIRequest apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeConvenienceOperation("approval", Long.valueOf(Long.parseLong(approvalId)), url, EntityOperation.UPDATE, inputJson, userIDL, request.getParameter("Action").toLowerCase(), null, false, false, false, false, null, Boolean.FALSE);
                                org.json.JSONObject apiResultJson = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
                                // When the approval carries "workflow_update", that object
                                // replaces the whole answer and gets auto_approved true; otherwise
                                // auto_approved false is added to the answer built so far.
                                if(apiResultJson.has("approval")){
                                    org.json.JSONObject approvalJSON = apiResultJson.getJSONObject("approval");
                                    if(approvalJSON.has("workflow_update")){
                                        resultJSON = apiResultJson.getJSONObject("approval").getJSONObject("workflow_update");
                                        resultJSON.put("auto_approved", true); 
                                    } else
                                        resultJSON.put("auto_approved", false);

                                }
                                SDResourceBundle bnd = new SDResourceBundle(request);
                                // The API's own status overwrites the default, and the user id and
                                // key are echoed back to the client.
                                String responseStatus = apiResultJson.getJSONObject("response_status").getString("status");
                                resultJSON.put("status", responseStatus);
                                resultJSON.put("userId", userIDL);
                                resultJSON.put("key", nonLoginKey);
                                // The first API message is compared with localized bundle texts: a
                                // stage or level mismatch is reported as 60004, a deleted approval
                                // or level as 60001, and any other message adds no error_code.
                                if (responseStatus.equals("failed")) {
                                    String responseMessage = ((JSONObject) apiResultJson.getJSONObject("response_status").getJSONArray("messages").get(0)).getString("message");
                                    if (responseMessage.equals(bnd.getString("api.mla.common.current.stage.notmatched")) || responseMessage.equals(bnd.getString("api.mla.common.current.level.for.approval.notmatched"))) {
                                        resultJSON.put("error_code", 60004);//No I18N
                                    } else if (responseMessage.equals(bnd.getString("api.mla.common.approval.deleted")) || responseMessage.equals(bnd.getString("api.mla.common.approval.level.deleted"))) {
                                        resultJSON.put("error_code", 60001); //No I18N
                                    }
                                }

                            }
                        }
                
                
                catch(Exception e){
                    // The error is only printed, so the client receives whatever the answer held
                    // when the exception was thrown.
                    e.printStackTrace();
                }
                finally{
                    MDHThreadLocal.setUserSkipValidation(false);
                }
		
		// Printed after the finally block, so an answer is written on every path that reaches the
		// try.
		out.print(resultJSON.toString());
	}

	/**
	 * Loads one row by id and table name and returns its name, description and deleted flag, plus
	 * role details when the table is ChangeRoles.
	 */
	private void getInfoForCommonList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			String id = request.getParameter("commonid");
			String tableName = request.getParameter("tableName");

			// A missing tableName or row causes a NullPointerException that the catch turns into a
			// failure status.
			Row row = this.cmAcc.getInfoForCommonList(id, tableName);
			String nameVal = row.get("NAME").toString();
			// These two tables supply DISPLAYNAME as the shown name; other tables use NAME.
			if (tableName.equals("ChangeRoles") || tableName.equals("Change_StageDefinition")) {
				nameVal = row.get("DISPLAYNAME").toString();
			}
			// Encoding also turns quotes into %22, so a name cannot end its JSON string early;
			// "Ops Lead" becomes "Ops+Lead" and then "Ops%20Lead", while a literal "+" is already
			// "%2B" and is left alone by the replacement.
			nameVal = URLEncoder.encode(nameVal, "UTF-8");
			nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");
			// A null DESCRIPTION becomes an empty string rather than the text "null".
			String descVal = "";
			if(row.get("DESCRIPTION")!=null)
			{
                                descVal = row.get("DESCRIPTION").toString();
			}
                        descVal = URLEncoder.encode(descVal, "UTF-8");
                        descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");
			// A null ISDELETED is written out as the string "null".
			Boolean isDeleted = (Boolean) row.get("ISDELETED");
			logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, tableName: {1}", new Object[]{id, tableName});
			// For change roles, the permission model, user type and
			// internal name are added to the result as well

			if (tableName != null && tableName.equals("ChangeRoles")) {
				// A null USERTYPE throws here and results in a failure status.
				String userType = row.get("USERTYPE").toString();
				// internalName always comes from NAME, even though the shown name above uses
				// DISPLAYNAME for roles.
				String internalName = row.get("NAME").toString();
				internalName = URLEncoder.encode(internalName, "UTF-8");
				internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");
				// The permission model is spliced in as a raw JSON object without quotes, unlike
				// the other values.
				JSONObject permissionModel = cmAcc.getPermissionEnabledForRoles(id);
				userType = URLEncoder.encode(userType, "UTF-8");
				userType = StringUtil.getInstance().replaceSomeString(userType, "+", "%20");
				logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, name: {1}, desc: {2}, isdeleted: {3},permissionmodel: {4}, usertype: {5}, internalName: {6}", new Object[]{id, nameVal, descVal, isDeleted, permissionModel, userType, internalName});
                                // Long.parseLong makes a non-numeric id fail here, after the
                                // lookup, and produce the failure status.
                                out.print("{\"status\" : \"success\", \"id\" : \"" + Long.parseLong(id) + "\", \"name\" : \"" + nameVal + "\", \"desc\" : \"" + descVal
						+ "\", \"permissionmodel\" : " + permissionModel + ", \"isdeleted\" : \"" + isDeleted + "\", \"usertype\" : \""+ userType + "\", \"internalName\" : \"" + internalName + "\" }");
			}else{
				logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id: {0}, name: {1}, desc: {2}, isdeleted: {3}", new Object[]{id, nameVal, descVal, isDeleted});
                                out.print("{\"status\" : \"success\", \"id\" : \"" + Long.parseLong(id) + "\", \"name\": \"" + nameVal + "\", \"desc\" : \"" + descVal + "\", \"isdeleted\" : \"" + isDeleted + "\" }");
			}
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failure\"}");
		}
	}

	/**
	 * Has no try block, so any exception goes to doPost: a NumberFormatException gets the failure
	 * message and other errors leave the body empty. Despite the text/html content type the body
	 * is JSON.
	 */
	private void getStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		String statusid = request.getParameter("statusid");
		String stageid = request.getParameter("stageid");
		// Details are keyed by "stage_status", so stageid 3 and statusid 7 look up "3_7"; an
		// unknown pair gives null details and a NullPointerException below.
		String id = stageid + "_" + statusid;
		// Remains 0 when the status has no notification template, and is returned as
		// notification_template_id.
		long notifyId = 0L;
		logger.log(Level.FINE, "getStatusInfo() input args: statusid: {0}, stageid: {1}", new Object[]{statusid, stageid});
		TreeMap detailsMap = this.cmAcc.getAllStageVsStatusDetails();
		TreeMap statusdetails = (TreeMap) detailsMap.get(id);
		// Starts as an empty map so that the subject and desc lookups below find no template data
		// when none is loaded.
		ReadOnlyMap<String, String> notifyMap = new ReadOnlyMap();

		// An empty notifyid string counts the same as no notifyid.
		if ((statusdetails.get("notifyid") != null) && !"".equals(statusdetails.get("notifyid"))) {
			notifyId = new Long(statusdetails.get("notifyid").toString()).longValue();
			notifyMap = this.cmAcc.getNotificationTemplateInfo(notifyId);
			logger.log(Level.FINE, "getStatusInfo() notifid: {0}", notifyId);
		}
		String statusname = "";
		String actionname = "";
		String description = "";
		String notify_id = "";
		String notify_name = "";
		String subject = "";
		String notify_desc = "";
		// These two values are required; a missing one throws.
		String isprominent = statusdetails.get("isprominent").toString();
		String isdeleted = statusdetails.get("isdeleted").toString();
		if (statusdetails.get("actionname") != null){ 
                    actionname = (String) statusdetails.get("actionname");
                    actionname = URLEncoder.encode(actionname, "UTF-8");
                    actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20"); 
                }
		if (statusdetails.get("currentstatusdispname") != null){ 
                    statusname = (String) statusdetails.get("currentstatusdispname");
                    statusname = URLEncoder.encode(statusname, "UTF-8");
                    statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20"); 
                }
		if (statusdetails.get("description") != null){ 
                    description = (String) statusdetails.get("description");
                    description =  URLEncoder.encode(description, "UTF-8");
                    description = StringUtil.getInstance().replaceSomeString(description, "+", "%20"); 
                }
                // A "-" value means no notifying status and leaves notify_id empty; unlike the
                // other values it is not encoded.
                if ((statusdetails.get("notify_currentstatusid") != null) && !"-".equals(statusdetails.get("notify_currentstatusid"))){ 
                    notify_id = statusdetails.get("notify_currentstatusid").toString(); 
                }
		if (statusdetails.get("notify_currentstatusname") != null){ 
                    notify_name = (String) statusdetails.get("notify_currentstatusname");
                    notify_name = URLEncoder.encode(notify_name, "UTF-8");
                    notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
                }
		if (notifyMap.get("subject") != null){ 
                    subject = notifyMap.get("subject");
                    subject = URLEncoder.encode(subject, "UTF-8");
                    subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20"); 
                }
		if (notifyMap.get("desc") != null) {
                    notify_desc = notifyMap.get("desc");
                    notify_desc = URLEncoder.encode(notify_desc, "UTF-8");
                    notify_desc = StringUtil.getInstance().replaceSomeString(notify_desc, "+", "%20"); 
                }
		logger.log(Level.FINE, "getStatusInfo() return vals: actionname:{0} statusname:{1} description:{2} notify_id:{3} notify_name:{4} isprominent:{5} isdeleted:{6}", new Object[]{actionname, statusname, description, notify_id, notify_name, isprominent, isdeleted});
		out.print("{\"status\" : \"success\", \"actionname\" : \"" + actionname 
				+ "\" , \"statusname\" : \"" + statusname + "\" , \"description\" : \"" + description
				+ "\" , \"notify_id\" : \"" + notify_id + "\" , \"notify_name\" : \"" + notify_name
				+ "\" , \"subject\" : \"" + subject + "\" , \"notify_desc\" : \"" + notify_desc
				+ "\" , \"isprominent\" : \"" + isprominent + "\" , \"isdeleted\" : \"" + isdeleted
				+ "\" , \"notification_template_id\" : \"" + notifyId + "\"}");
	}

	/**
	 * Copies the edited status fields from the request into a map in "edit" mode, asks the helper
	 * to update the status, and reports success with the stored flags or a generic failure
	 * message.
	 */
	private void saveStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			String statusid = request.getParameter("statusid");
			request.getParameter("stageid");
			String statusname = request.getParameter("statusname");
			String actionname = request.getParameter("actionname");
			String description = request.getParameter("description");
			String isdeleted1 = request.getParameter("isdeleted");
			HashMap statusMap = new HashMap();
			statusMap.put("statusname", statusname);
			statusMap.put("statusid", statusid);
			statusMap.put("actionname", actionname);
			statusMap.put("description", description);
			// Anything other than "true" in any letter case, including a missing parameter, gives
			// false.
			Boolean isDeleted = Boolean.valueOf(isdeleted1);
			statusMap.put("isdeleted", isDeleted);
			statusMap.put("subject", request.getParameter("subject"));
			statusMap.put("mode", "edit");
			statusMap.put("notify_to", request.getParameter("notify_id"));
                        String message = request.getParameter("message");
                        // The notification message is cleaned by removeJunkInNotification before
                        // it is stored.
                        message = StringUtil.removeJunkInNotification(message);
			statusMap.put("message", message);
			HashMap statusRespMap = this.cmAcc.updateStatus(statusMap);
			
			// Success needs an "updateStatus" entry that is Boolean true; a missing or false entry
			// gives the failure answer.
			if ((statusRespMap.get("updateStatus") != null) && ((Boolean)statusRespMap.get("updateStatus")).booleanValue()) {
				String succMsg = bnd.getString("sdp.admin.change.statusupdated.successmsg", new Object[]{statusname});

                    // isprominent and isdeleted come from the update result, not from the request.
                    String isprominent = statusRespMap.get("isprominent").toString();
				String isdeleted = statusRespMap.get("isdeleted").toString();
				// Built with JSONObject, so the raw request values are escaped by the library
				// rather than URL-encoded.
				JSONObject result = new JSONObject();
				result.put("status", "success");
				result.put("statusname", statusname);
				result.put("actionname", actionname);
				result.put("desc", description);
				result.put("isdeleted", isdeleted);
				result.put("isprominent", isprominent);
				result.put("successMsg", succMsg);
				out.print(result);
			} else {
				JSONObject result = new JSONObject();
				result.put("status", "failure");
				result.put("message", bnd.getString("sdp.change.exception.msg"));
				out.print(result);
			}
		} catch (Exception e) {
			// Any exception, including a missing isprominent in the result, gives the same failure
			// answer as a rejected update.
			JSONObject result = new JSONObject();
			result.put("status", "failure");
			result.put("message", bnd.getString("sdp.change.exception.msg"));
			out.print(result);
		}
	}

	/**
	 * Returns the subject and message of the default notification template, both URL-encoded,
	 * inside a JSON string.
	 */
	private void getDefaultStatus_TemplateInfo(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("text/html");

		PrintWriter out = response.getWriter();
		try {
			ReadOnlyMap<String, String> defaultTemplate = cmAcc.getDefaultTemplateContent();
			String subject =  (defaultTemplate.get("subject")).toString();
                        subject=URLEncoder.encode(subject, "UTF-8");
                        subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
			String message = (defaultTemplate.get("message")).toString();
                        message=URLEncoder.encode(message, "UTF-8");
                        message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
			out.print("{\"status\": \"success\"," + "\"subject\": \"" + subject + "\"," + "\"message\": \""
					+ message + "\"}");
		}
                catch(ServiceDeskException sde) {
                    // Rethrown so doPost can log the error code and, for its special code, forward
                    // to the error page.
                    throw sde;
                }
                catch (Exception e) {
			// A missing subject or message causes a NullPointerException that ends up here.
			e.printStackTrace();
			out.print("{\"status\":\"failure\"}");
		}
	}
        
        
    /**
     * Parses the closure_rules parameter as JSON and hands it to the helper to save; a missing or
     * unparsable value or a failed save sets HTTP 500 with the failure message.
     */
    private void updateCloseMandFields(HttpServletRequest request, HttpServletResponse response) throws Exception{
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject responseText = new JSONObject();
        try{
            String closureFields = request.getParameter("closure_rules");
            JSONObject newClosureRulesConfig = new JSONObject(closureFields);
            logger.log(Level.FINER, "updateCloseMandFields():: Closure Fields configuration when updating from Admin: {0}", new Object[]{newClosureRulesConfig});
            cmAcc.updateCloseMandFields(newClosureRulesConfig);
            responseText.put("message", bnd.getString("sdp.setup.closerules.success"));//NO I18N
            response.getWriter().print(responseText.toString());
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while updating Change Closure Rules: {0}", new Object[]{e.getMessage()});
            responseText.put("message", bnd.getString("sdp.setup.closerules.failure"));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().print(responseText.toString());
            
        }
        
    }

    /**
     * Adds incidents to or removes them from a change according to DELETE or ASSOCIATE, and can
     * also return the total count of linked incidents.
     */
    public void associateIncident(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        String changeID = request.getParameter("CHANGEID");
        Long userIDL = getUserId(request);
        // All WORKORDERID values are passed along; this is null when none are sent.
        String[] incidents = request.getParameterValues("WORKORDERID");
        String from = request.getParameter("TAB");
        JSONObject responseJson = new JSONObject();
        Long associatedIncCount;
        try {
            // DELETE is checked first, so if both flags are "true" only removal happens; if
            // neither is "true" nothing changes and "success" is still returned.
            if ("true".equals(request.getParameter("DELETE"))) {
                // REQUESTTYPE "causedbychange" in any letter case selects the overload that takes
                // that kind; otherwise the three-argument form is used.
                if ("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))) {
                    cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL, "causedbychange");
                } else {
                    cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL);
                }
            } else if ("true".equals(request.getParameter("ASSOCIATE"))) {
                if ("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))) {
                    cmAcc.associateIncidentsToChange(changeID, incidents, userIDL, "causedbychange");
                } else {
                    cmAcc.associateIncidentsToChange(changeID, incidents, userIDL);
                }
            }
            responseJson.put("status", "success");
            if (from != null && from.equals("change")) {
                // Adds the default and "causedbychange" results of getIncidentsCount and
                // getArcIncidentsCount, so counts 2, 1, 0 and 3 give 6.
                associatedIncCount = cmAcc.getIncidentsCount(new Long(changeID)) + cmAcc.getArcIncidentsCount(new Long(changeID)) + cmAcc.getIncidentsCount(new Long(changeID), "causedbychange") + cmAcc.getArcIncidentsCount(new Long(changeID), "causedbychange");
                responseJson.put("count", associatedIncCount);
            }

        } catch (Exception e) {
            e.printStackTrace();
            responseJson.put("status", "failed");
        }
        response.getWriter().print(responseJson);

    }
    
    /**
     * Gathers every attachment of a change into a single "attachments" array: the change's own
     * files, then those under each descriptive field, then those under each attachment field. The
     * response is served as a downloadable response.json.
     */
    private void getChangeAttachments(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        String changeID = request.getParameter("CHANGEID");
        Long userIDL = getUserId(request);
        JSONObject responseJson = new JSONObject();
        // The lists are fetched only when the CABAttachments AutoAttach setting is "true";
        // otherwise an empty list is returned with a success status.
        if("true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CABAttachments","AutoAttach"))){
        try{
           JSONObject listinfo = new JSONObject();
           // The same listinfo is reused for every call: one request of up to 100 rows starting at
           // index 1, with no further pages.
           listinfo.put("start_index", 1);
           listinfo.put("row_count", 100);
           String url= "/changes/"+changeID+"/attachments";
           APIRequest attachRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall("attachment", listinfo, url, userIDL, false, true);
           if(SDPAPIUtil.isAPICallSuccessfull(attachRequest)){
               responseJson = attachRequest.result.er.getResultJSON(EntityOperation.GET);
               // This array belongs to responseJson, so the additions below go directly into the
               // response; if it is absent the null causes an exception and a failed answer.
               JSONArray attachments = responseJson.optJSONArray("attachments");
               url = "/changes/"+changeID+"/"+"descriptive_fields" ;
               listinfo.put("row_count", 100);
               APIRequest descRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall("change_descriptive_field", listinfo, url, userIDL, false, true);
               JSONArray descriptive_fields =  descRequest.result.er.getResultJSON(EntityOperation.GET).optJSONArray("descriptive_fields");
               // Each descriptive field is listed by its id and its attachments are added to the
               // main array.
               for(int i = 0; i < descriptive_fields.length(); i++){
               Long desc_field_id = descriptive_fields.getJSONObject(i).getLong("id");
               url = "/changes/"+changeID+"/"+"descriptive_fields"+"/"+desc_field_id+"/"+"attachments";
               listinfo.put("row_count", 100);
               attachRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall("attachment", listinfo, url, userIDL, false, true);
               JSONArray attachments1 = attachRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
               for(int j=0;j<attachments1.length();j++){
                  attachments.put(attachments1.getJSONObject(j)) ;
               }
            }
            url = "/changes/"+changeID+"/"+"attachment_fields";
            listinfo.put("row_count", 100);
            APIRequest attachmentFieldRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall("change_attachment_field", listinfo, url, userIDL, false, true);
            JSONArray attachmentFields =  attachmentFieldRequest.result.er.getResultJSON(EntityOperation.GET).optJSONArray("attachment_fields");
            // Each attachment field is handled like a descriptive field, appending its attachments
            // after those added above.
            for(int i = 0; i < attachmentFields.length(); i++){
            url = "/changes/"+changeID+"/"+"attachment_fields"+"/"+attachmentFields.getJSONObject(i).getLong("id")+"/"+"attachments";
            listinfo.put("row_count", 100);
            attachmentFieldRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall("attachment", listinfo, url, userIDL,false, true);
            JSONArray attachmentstoAdd = attachmentFieldRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
            for(int j=0;j<attachmentstoAdd.length();j++){
            attachments.put(attachmentstoAdd.getJSONObject(j)) ;
            }
            }
            }
            else{
                // When the first listing fails, the API's error result is returned unchanged.
                responseJson = attachRequest.er.getResultJSON(EntityOperation.GET);
            }
           
        }catch (Exception e) {
          e.printStackTrace();
          // Any exception discards what has been collected and returns only status "failed".
          responseJson=new JSONObject();
          responseJson.put("status","failed");
        }
        
        }else{
                 // The reply has the same shape as a successful listing: an empty attachments
                 // array and a one-entry response_status array.
                 org.json.JSONObject response_status=new org.json.JSONObject().put("status_code", 2000).put("status", "success");
                 responseJson.put("attachments",new JSONArray());
                 responseJson.put("response_status",new JSONArray().put(response_status));
        }
            // Written on every branch, including the failure and disabled cases.
            response.getWriter().print(responseJson);
    }
    
}
