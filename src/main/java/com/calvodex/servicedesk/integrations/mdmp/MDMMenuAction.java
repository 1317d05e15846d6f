/*
 * Serves the MDM menu list to the page as JSON. execute dispatches on actionToCall. fetchMDMMenus
 * runs its checks in order: server reachable, API key valid, build compatible, and SDP and MDM
 * protocols matching. The first failed check writes a failure object through setFailureMsg and
 * ends the request. When every check passes, it fetches the menus from MDMPMenuHandler and prints
 * them. If the fetch reports an error, it prints a failure message with a link to the MDM page
 * instead.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMMenuAction {

	private static final Logger LOGGER = Logger.getLogger(MDMMenuAction.class.getName());
	
    /**
     * Only "fetchMDMMenus" produces output; any other value just forwards to "success". A missing
     * parameter throws here.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		
		String actionToCall = request.getParameter("actionToCall");
		response.setCharacterEncoding("UTF-8");
		if (actionToCall.equalsIgnoreCase("fetchMDMMenus")) {
            fetchMDMMenus(request, response);
		}
        return mapping.findForward("success");
    }
	
	private ActionForward fetchMDMMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(request);
		PrintWriter out = response.getWriter();
		JSONObject result = new JSONObject();
		int apiType = 0;
		String mdmIdentifier = "menus";
		boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
		boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid();
		if(!isMDMServerRunning){
			setFailureMsg(result,bnd.getString("mdm.mdmp_connection_error_desc", new Object[] { "/app#/admin/mobiledevicemanagerplus" }) ,out, response);
			return null;
		}
		else if(!isMDMKeyValid) {
			setFailureMsg(result,bnd.getString("mdm.api_invalid"),out, response);
			return null;
		}
		boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
		String mdmpCompatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
		if(!isMDMPBuildCompatible){
			setFailureMsg(result,bnd.getString("mdm.check_mdmp_compatible_failure_msg",new Object[] { mdmpCompatibleBuildNo }),out, response);
			return null;
		}
		// A reported mismatch in which neither HTTPS flag is set leaves this false. The success
		// block below is then skipped and an empty JSON object is printed.
		boolean isMDMProtocolMatch = true;
		JSONObject configObject = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Mobile Device Manager Plus");
		String mdmpProtocol = configObject.optString("protocol");
		String sdpProtocol = request.getScheme();
		JSONObject protocolStatus = MDMSDPUtil.getInstance().getMDMPSDPProtocolStatus(mdmpProtocol,sdpProtocol);
		if(protocolStatus.optBoolean("isProtocolMismatch",false)){
			isMDMProtocolMatch = false;
			JSONObject protocolObj = new JSONObject();
			if(protocolStatus.optBoolean("isMDMPHTTPS")) {
				setFailureMsg(result,bnd.getString("mdm.protocol_mismatch_mdmp_ssl", new Object[] { "https://help.servicedeskplus.com/introduction/install-pfx.html" }),out, response);
				return null;
			}
			else if(protocolStatus.optBoolean("isSDPHTTPS")) {
				setFailureMsg(result,bnd.getString("mdm.protocol_mismatch_sdp_ssl"),out, response);
				return null;
			}
		}
        if(isMDMServerRunning && isMDMKeyValid && isMDMPBuildCompatible && isMDMProtocolMatch){
			JSONObject response_status = new JSONObject();
			response_status.put("status", "success");
			JSONObject responseJSON = MDMPMenuHandler.getInstance().getMenusFromMDM();
			boolean isError = responseJSON.optBoolean("error",false);
			// On an error the reply links to the MDM page, whose URL setMDMPURLParams extends with
			// parameters from the current request; the product name is HTML-encoded before it is
			// placed in the message.
			if(isError){
				LOGGER.log(Level.INFO,"Error while handling the menus - {0}" ,isError);
				String mdmUrl = MDMSDPUtil.getInstance().getMDMUrl();
                StringBuffer mdmPageUrl =  new StringBuffer(mdmUrl);
                MDMPMenuHandler.getInstance().setMDMPURLParams(request,response,mdmPageUrl);
				setFailureMsg(result,bnd.getString("sdp.admin.dcconfig.unablttoload",new Object[] { XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) })+"<a href="+mdmPageUrl+" target='_blank'>"+bnd.getString("sdp.common.clickhere")+"</a>" ,out, response);
			}
			else if(responseJSON.has("items")){
				result.put("response_status",response_status);
				result.put("items", responseJSON.optJSONArray("items"));
			}
        }
		out.print(result);
		return null;
    }
	/**
	 * Writes {"response_status":{"status":"failure","messages":failureMsg}} as text/plain and
	 * closes the writer, so callers return right after calling it.
	 */
	private void setFailureMsg(JSONObject result,String failureMsg,PrintWriter out,HttpServletResponse response) throws Exception{

		JSONObject response_status = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		response_status.put("status","failure");
		response_status.put("messages",failureMsg);
		result.put("response_status",response_status);
		out.print(result);
		out.close();
	}
}
