/*
 * Handles telephony admin and call requests for the current user, choosing the work by the action
 * request parameter. Every request first passes the CTI license check and the retired or expired
 * helpdesk check. Configuration actions build a JSON settings object and pass it through the
 * registerService overloads. These end in TelephonyUtil registering or deregistering the service
 * with the TelephonyListenerImpl singleton, and the stored integration is saved or deleted only
 * after that succeeds. Call actions read or change the CallerDetails the listener holds per user
 * id, and most branches write a small JSON status body themselves before returning a forward.
 */
package com.calvodex.servicedesk.telephony.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.telephony.CallerDetails;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.AvayaCallServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyDefAction {

    private static Logger logger = Logger.getLogger(TelephonyDefAction.class.getName());

    /**
     * Branches that write their own body return findForward(null), while branches that only change
     * state fall through to the success forward. A missing or unknown action also reaches the
     * success forward, after only the tab attributes are set.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	logger.log(Level.INFO,"Inside Telephony DefAction ......... ");
        
    	// The license check runs before anything else, so an unlicensed helpdesk gets the
    	// AuthError forward with no attributes set and no body written.
    	if (!ServiceDeskUtil.getInstance().isCTIEnabled()) {
    		logger.log(Level.WARNING,"User does not have license to use CTI feature");
    		return mapping.findForward("AuthError");
    	}
    	
        // These attributes are set for every action, including the JSON-only ones, because they
        // come before the dispatch.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task","telephony");
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String action = request.getParameter("action");
        // The code starts at 200 and the message at failure. A branch switches the message to
        // success only once its registration step passes, so a false result from registerService
        // still answers 200 with status failure.
        int statusCode = HttpServletResponse.SC_OK;
        String statusMessage = "failure";
        
        // A retired or license-expired helpdesk gets 400 and a failure body before the action is
        // read, so no configuration or call change runs for it.
        if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
        	statusCode = HttpServletResponse.SC_BAD_REQUEST;
        	response.setStatus(statusCode);
        	PrintWriter out = response.getWriter();
        	response.setContentType("application/json");
        	// Status replies all use this shape: a JSON body sent as an attachment named
        	// response.txt.
        	response.setHeader("Content-Disposition", "attachment; filename=response.txt");
        	out.println(new JSONObject().put("status", statusMessage).toString());
        	out.close();
        	return mapping.findForward(null);
        }
        
        	// The stored integration is registered or deregistered first, and only then is its
        	// isEnabled flag saved and a system log entry written.
        	if("toggleService".equals(action)){
        		// Boolean.valueOf gives false for a missing value or anything but true, so such a
        		// request disables the service.
        		Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
        		// A missing or non-numeric serviceID throws from parseLong and leaves execute.
        		Long serviceID = Long.parseLong(request.getParameter("serviceID"));
        		
        		if(serviceID != null && (registerService(serviceID, enabled))){
        			try {
        				IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", enabled).put("id", serviceID), serviceID);
        				statusMessage = "success";
        				if(enabled){
        					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is enabled.", " ", 2, 2);
        				} else{
        					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
        				}
        			} catch (Exception e){
        				// A failing save gives a 400 reply with status failure.
        				statusCode = HttpServletResponse.SC_BAD_REQUEST;
        			}
        		}
        		response.setStatus(statusCode);
    			PrintWriter out = response.getWriter();
    			response.setContentType("application/json");
    			response.setHeader("Content-Disposition", "attachment; filename=response.txt");
    			out.println(new JSONObject().put("status", statusMessage).toString());
    			out.close();
    		} else if ("getTLinkArray".equals(action)) {
                // The host and port are joined as host:port, for example server=pbx and port=450
                // give pbx:450. The reply is a bare JSON array of service names with no status or
                // content type set.
                String server = request.getParameter("server");
                String port = request.getParameter("port");
                String serverStr = server + ":" + port;
                logger.log(Level.FINE,"serverStr to connect AES {0}",serverStr);
                String[] services = AvayaCallServer.getInstance().getServices(serverStr);

                PrintWriter out = response.getWriter();
                JSONArray ja = new JSONArray(Arrays.asList(services));
                out.println(ja.toString());
                out.close();
                return mapping.findForward(null);
            } else if ("saveIntegration".equals(action)) {
                // input_data must hold a JSON string, and a missing or malformed value throws
                // here.
                JSONObject inputData = new JSONObject(request.getParameter("input_data"));
                JSONObject data = new JSONObject();
                data.put("createRequest", inputData.optBoolean("createRequest", false));
                data.put("hostName", inputData.optString("server", null));
                // A port of -1 marks that none was given.
                data.put("port", inputData.optInt("port", -1));
                // tLink takes the first present value of tLink, scriptFile and sipType, so one
                // field carries the target for each kind of service.
                data.put("tLink", inputData.optString("tLink", inputData.optString("scriptFile", inputData.optString("sipType", null))));
                data.put("userName", inputData.optString("username", null));
                String password = inputData.optString("password", null);
                // enable is always true here, so registerService takes the registration path.
                data.put("enable", true);
                if (password != null) {
                    // The password arrives RSA-encrypted and is put into data decrypted, and only
                    // when it was sent.
                    data.put("password", SecurityUtil.getInstance().decryptDataWithRSA(password));
                }
                // getString throws when name is missing, unlike the optional fields above.
                String name = inputData.getString("name");

                Boolean isAvayaJarPresent = false;

                try {
                    // The provider class is probed by name. If it can't be loaded and that service
                    // is being saved, the reply is 400 with a message; other services go on.
                    Class.forName("com.avaya.jtapi.tsapi.TSProvider");
                    isAvayaJarPresent = true;
                } catch (Exception e) {
                    isAvayaJarPresent = false;
                }
                if ("Avaya".equals(name) && !isAvayaJarPresent) {
                        statusCode = HttpServletResponse.SC_BAD_REQUEST;
                        statusMessage = "Avaya Jar not present";
                } else {
                	// A Custom service must name a script file that CommonUtil accepts as an
                	// executor file. If not, the reply keeps status 200 and status failure, adds a
                	// message localized to the user's locale, and execute returns null instead of
                	// a forward.
                	if ("Custom".equals(name)){
                		String script_file = inputData.optString("scriptFile").trim();
                		if (!CommonUtil.getInstance().isValidExecutorFile(script_file)) {
                			 PrintWriter out = response.getWriter();
                             response.setContentType("application/json");
                             response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                             JSONObject returnObj = new JSONObject();
                             returnObj.put("status", statusMessage);
                             ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
                             returnObj.put("message", bnd.getString("api.customschedules.invalid.executor_file"));
                             out.println(returnObj.toString());
                             out.close();
                             return null;
                		}
                	}
                    // The two-argument overload is used, so changePwd is false.
                    if (registerService(name, data)) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is updated.", " ", 2, 2);
                        statusCode = HttpServletResponse.SC_OK;
                        statusMessage = "success";
                    }
                }
                response.setStatus(statusCode);
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                out.println(new JSONObject().put("status", statusMessage).toString());
                out.close();
            } else if ("removeIntegration".equals(action)) {
                // With enable false, registerService takes the deregister path, which reads no
                // other field of data and no server name, so null is passed.
                JSONObject data = new JSONObject();
                Long serviceID = new Long(request.getParameter("serviceID"));
                data.put("port", 0);
                data.put("hostName", "null");
                data.put("tLink", "null");
                data.put("userName", "null");
                data.put("password", "null");
                data.put("enable", false);
                if (registerService(null, data)) {
                    try {
                        // The stored integration is deleted only after deregistration succeeds.
                        // The finally block writes the status reply whether or not the delete
                        // throws.
                        IntegrationUtil.getInstance().deleteService(serviceID);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is removed.", " ", 2, 3);
                        statusCode = HttpServletResponse.SC_OK;
                        statusMessage = "success";
                    } catch (Exception e) {
                        statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    } finally {
                        response.setStatus(statusCode);
                        PrintWriter out = response.getWriter();
                        response.setContentType("application/json");
                        response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                        out.println(new JSONObject().put("status", statusMessage).toString());
                        out.close();
                    }
                }
            } else if("fetchActiveCall".equals(action)){
            	// The user's call is returned only when getPopupClosed is true, and otherwise the
            	// reply is an empty JSON object.
            	CallerDetails callerDetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            	String responseString;
            	if(callerDetails != null && callerDetails.getPopupClosed()){
            		String callType = "new-call";
            		// The call type is ongoing-call while the listener reports the call's event id
            		// as in progress, and new-call otherwise.
            		if (TelephonyListenerImpl.getInstance().isCallInProgress(callerDetails.getEventId())) {
            			callType = "ongoing-call";
            		}
            		JSONObject callerObj = callerDetails.getCallerJSON(userID);
                    // The caller JSON is wrapped in the same Message form used by the websocket
                    // notification package, under the TelephonyNotifications type.
                    Message callerMesg = new Message(callerObj.toString(), (long) 5000, "", "TelephonyNotifications", callType, "");
                    responseString = callerMesg.getMessageJSON(userID.toString()).toString();
            	}
            	else {
            		responseString = new JSONObject().toString();
            	}
            	PrintWriter out = response.getWriter();
            	out.println(responseString);
            	out.close();
            	response.setStatus(HttpServletResponse.SC_OK);
            	return mapping.findForward(null);
            } else if("removeCall".equals(action)){
            	// callID is parsed, so a missing or non-numeric value throws before the popup flag
            	// changes.
            	new Long(request.getParameter("callID"));
            	CallerDetails callerdetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            	if(callerdetails != null){
            		// Clearing the flag makes a later fetchActiveCall return an empty object for
            		// this call.
            		callerdetails.setPopupClosed(false);
            	}
            	response.setStatus(HttpServletResponse.SC_OK);
            	return mapping.findForward(null);
            } else if("makeCall".equals(action)){
            	String requesterMobile = request.getParameter("requesterMobile");
            	// When telephony is off for the user, the reply is 400 with status disabled.
            	// Otherwise the string returned by TelephonyServer.makeCall is sent as the status
            	// with 200.
            	if(!TelephonyUtil.getInstance().isTelephonyEnabled(userID)){
            		statusCode = HttpServletResponse.SC_BAD_REQUEST;
            		statusMessage = "disabled";
            	}
            	else {
            		statusMessage = TelephonyServer.getInstance().makeCall(userID, requesterMobile);
            	}
            	response.setStatus(statusCode);
            	PrintWriter out = response.getWriter();
            	response.setContentType("application/json");
            	response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            	out.println(new JSONObject().put("status", statusMessage).toString());
            	out.close();
            	return mapping.findForward(null);
            } else if("pickUpCall".equals(action)){
            	// A failure from the listener leads to the AuthError forward. Success falls
            	// through to the success forward with no body written.
            	Long callID = new Long(request.getParameter("callID"));
            	try {
            	TelephonyListenerImpl.getInstance().pickUpCall(callID);
            	} catch(Exception e){
            		return mapping.findForward("AuthError");
            	}
            } else if("hangUpCall".equals(action)){
            	Long callID = new Long(request.getParameter("callID"));
            	try {
            	TelephonyListenerImpl.getInstance().hangUpCall(callID);
            	} catch(Exception e){
            		return mapping.findForward("AuthError");
            	}
            }
        return mapping.findForward("success");
    }

    /**
     * Rebuilds settings from the stored integration so a toggle reuses the saved connection
     * details. A Custom service returns whether scriptFile is configured and registers nothing. A
     * service that IntegrationUtil reports as lacking its jar returns false. Otherwise host, port
     * and tLink come from the first action's request_params and the credentials from auth_details,
     * and the result goes to the name-based overload. Missing keys throw JSONException out to
     * execute.
     */
    private boolean registerService(Long serviceID, Boolean enable) throws Exception {
        JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(serviceID);
        JSONObject configObject = serviceObject.getJSONObject("configuration");
        JSONObject data = new JSONObject();
        String serviceName = configObject.getString("name");
        if("Custom".equals(serviceName)){
        	return configObject.has("scriptFile");
        }
        if ("Avaya".equals(serviceName) && !IntegrationUtil.getInstance().isAvayaJarPresent()) {
            return false;
        }
        JSONObject reqConfig = serviceObject.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        data.put("hostName", reqParams.getString("url"));
        data.put("port", reqParams.getInt("port"));
        // tLink falls back to the configuration's sipType, and to an empty string when neither
        // exists.
        data.put("tLink", reqParams.optString("tLink",configObject.optString("sipType")));
        data.put("userName", reqConfig.getJSONObject("auth_details").getString("username"));
        data.put("password", reqConfig.getJSONObject("auth_details").getString("password"));
        data.put("enable", enable);
        data.put("createRequest", configObject.getBoolean("createRequest"));
        return registerService(serviceName, data);
    }

    /**
     * Registers without asking for a password change.
     */
    private boolean registerService(String server, JSONObject data) throws Exception {
        return registerService(server, data, false);
    }

    /**
     * Registers when enable is true, after adding changePwd to data, and deregisters otherwise.
     * Any exception, including a missing enable key, is logged and returned as false, so callers
     * only see the boolean. The listener passed in is the same singleton that the call actions
     * query.
     */
    private boolean registerService(String server, JSONObject data, boolean changePwd) throws Exception {
        boolean success = true;
        try {
            if(data.getBoolean("enable")){
                data.put("changePwd", changePwd);
                TelephonyUtil.getInstance().registerService(server, data, TelephonyListenerImpl.getInstance(), true);
            } else {
                TelephonyUtil.getInstance().deRegisterService();
            }
        } catch (Exception ex) {
            success = false;
            logger.log(Level.INFO,"Error occurred while handling service registration registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable)",ex);
        }
        return success;
    }
}
