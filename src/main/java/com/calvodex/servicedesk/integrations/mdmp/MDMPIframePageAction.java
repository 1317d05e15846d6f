/*
 * Prepares the page that embeds an MDM feature in a frame. Callers without one of the four MDMP or
 * DC roles are sent to "AuthError". For everyone else it builds the frame URL: the MDM server
 * address, the selected menu's URL with a session ticket, the integration-mode flag, and then the
 * original anchor. It also compares the SDP and MDM protocols. Finally it stores the URL and every
 * status flag as request attributes for the "success" view.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMPIframePageAction 
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		if(!request.isUserInRole("MDMPAdmin") && !request.isUserInRole("MDMPGuest") && !request.isUserInRole("DCAdmin") && !request.isUserInRole("DCGuest")){
			return mapping.findForward("AuthError");
		}
		String feature = request.getParameter("feature");
		String sessionID = request.getSession().getId();
		String mdmServerURL = IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");

		// With no configured server URL the built address starts with "/", so it resolves against
		// the current host.
		if(mdmServerURL == null) {
			mdmServerURL = "";
		}
		String featureurl = MDMPMenuHandler.getInstance().getSelectedMenuURL(feature);
		
		boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
		String integModeKey = "MDMPSDPIntegrationMode";
		
		// The URL is split at "#" so the ticket and the mode flag go before the fragment, not
		// inside it.
		int featureURLAnchorIndex = featureurl.indexOf("#");
		String featureURLContent = featureurl;
		String featureURLAnchor = "";
		if(featureURLAnchorIndex != -1) {
			featureURLContent = featureurl.substring(0, featureURLAnchorIndex);
			featureURLAnchor = featureurl.substring(featureURLAnchorIndex);
		}
		if(ServiceDeskUtil.isMSPLicense()){
			SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request, response);
		}
		featureURLContent = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(featureURLContent, sessionID);
		
		mdmServerURL = mdmServerURL + "/" +  featureURLContent + "&"+ integModeKey +"=true" + featureURLAnchor; //No I18N
		
		// This checks the whole string, so a "?" anywhere, even in the server part, stops the
		// first "&" from being replaced.
		if(!mdmServerURL.contains("?")){
			mdmServerURL = mdmServerURL.replaceFirst("&", "?");
		}
		
		JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Mobile Device Manager Plus");
		String mdmpProtocol = configObj.optString("protocol");
		String sdpProtocol = request.getScheme();
		boolean isProtocolMismatch = false;
		boolean isMDMPHTTPS = false;
		boolean isSDPHTTPS = false;
		request.setAttribute("isProtocolMismatch", false);
		// Only the exact http/https pairs count as a mismatch; an empty or other stored protocol
		// is treated as matching.
		if((mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")) || (mdmpProtocol.equalsIgnoreCase("http") && sdpProtocol.equalsIgnoreCase("https"))){
			isProtocolMismatch = true;
			if(mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")) {
				request.setAttribute("isMDMPHTTPS", true);
				isMDMPHTTPS = true;
			}
			else {
				isSDPHTTPS = true;
			}
		}
		
		boolean isMDMPServerRunning = MDMSDPUtil.getInstance().isMDMPServerRunning();
		boolean isMDMPIntegrated = MDMSDPUtil.getInstance().isMDMPIntegrated();
		boolean isMDMPMenuEnabled = MDMSDPUtil.getInstance().isMDMPMenuEnabled();
		boolean isMDMPKeyValid = MDMSDPUtil.getInstance().isMDMPKeyValid();
		boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
		String mdmpCompatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
		request.setAttribute("isMDMPIntegrated", isMDMPIntegrated);
		request.setAttribute("isMDMPMenuEnabled", isMDMPMenuEnabled);
		request.setAttribute("isMDMPServerRunning", isMDMPServerRunning);
		request.setAttribute("isMDMPKeyValid", isMDMPKeyValid);
		request.setAttribute("isMDMPBuildCompatible", isMDMPBuildCompatible);
		request.setAttribute("mdmpCompatibleBuildNo", mdmpCompatibleBuildNo);
		request.setAttribute("mdmpServerURL", mdmServerURL);
		request.setAttribute("isProtocolMismatch", isProtocolMismatch);
		request.setAttribute("isMDMPHTTPS", isMDMPHTTPS);
		request.setAttribute("isSDPHTTPS", isSDPHTTPS);
		return mapping.findForward("success");
	}
}
