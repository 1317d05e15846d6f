/*
 * Handles the admin settings and helper calls for linking this service desk to a remote DC server.
 * A single execute call picks one branch from the form's save/remove/syncToDC flags or its
 * operation string. Most branches write a JSON, XML or plain result straight to the response and
 * return null, so nothing is forwarded. The connection-setup branches are meant to be called in
 * order: getDomain lists login domains, generateApiKey signs in, and otpValidator finishes a
 * two-factor sign-in using the uid that generateApiKey returned. Only when no branch matches, or
 * when something throws, is the "null" forward reached.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCServerSettingsAction {

	private static Logger logger = Logger.getLogger(DCServerSettingsAction.class.getName());
	public static String desktopCentralAPIVersion = "1.4";
	
	/**
	 * Branches are tested in a fixed order, and the first match wins. AssetAction is checked on
	 * its own before the else-if chain, but it only returns when a dcaction parameter is present;
	 * otherwise control falls through to the chain. When save is set but any of server name, port
	 * or protocol is null, no branch writes anything, and the method ends at the final "null"
	 * forward. All branches except AssetAction, CheckDCBuildCompatability, CheckConnection,
	 * fillWorkStationList, filluserList and FetchSoftware require the SDAdmin role.
	 */
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The bundle is created outside the try block so the outer catch can still use it to build
		// its failure message.
		SDResourceBundle bnd = new SDResourceBundle(request);
		try
		{			
			request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
			AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm)form;
			String save = settingsForm.getSave();
			String remove = settingsForm.getRemove();
			String serverName = settingsForm.getServerName();
			String serverPort = settingsForm.getServerPort();
			String serverProtocol = settingsForm.getServerProtocol();
			String operation = settingsForm.getOperation();
			final String dcAPIkey = settingsForm.getApiKey();
			// Records the caller's address and user agent. It is only passed to
			// removeCustomTrustStore when a temporary trust store is cleaned up after getDomain,
			// otpValidator or generateApiKey.
			JSONObject paramMap = new JSONObject();
			paramMap.put("ip-address", request.getRemoteAddr());
			paramMap.put("user-agent", request.getHeader("User-Agent"));
		String syncToDC = settingsForm.getSyncToDC();
		String syncDataToDC = settingsForm.getSyncDataToDC();
			
			if(operation != null && operation.equalsIgnoreCase("AssetAction"))
			{
				String action = request.getParameter("dcaction");
				if(action!=null)
				{
					request.setAttribute("action",String.valueOf(action));
					String wsName = request.getParameter("wsName");
					// The privilege check is skipped for the chatUser action and when wsName is
					// absent. In those cases the request is forwarded to assetAction with no
					// workstation lookup.
					if(wsName!=null && !"chatUser".equalsIgnoreCase(action)){
						Long wsId = AssetUtil.getInstance().getWorkstationId(wsName,null,false);
	            		// With restricted access, a known workstation and the Assets module on,
	            		// the user must be allowed to see that workstation. If the workstation is
	            		// unknown and Assets is on, the request is refused whatever the access
	            		// mode. If Assets is off, no check runs.
	            		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && wsId != null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
	            			boolean isUserAllowedToViewAsset=AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
	            			if(!isUserAllowedToViewAsset){
								String ErrorMsg = bnd.getString("sdp.common.userprivilege");
								request.setAttribute("technicianAllowed","false");
								request.setAttribute("ErrorMsg",ErrorMsg);
								return mapping.findForward("AuthError");
							}
	            		}else if(wsId == null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ){
	            				String ErrorMsg = bnd.getString("sdp.common.userprivilege");
								request.setAttribute("technicianAllowed","false");
								request.setAttribute("ErrorMsg",ErrorMsg);
								return mapping.findForward("AuthError");
							}
					}
					if(wsName!=null)
					{
						request.setAttribute("wsName", wsName);
					}
					// Forwards even when wsName is null; the wsName attribute is set only when the
					// parameter was sent.
					return mapping.findForward("assetAction");

				}
			}
			if(save != null)
			{
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return mapping.findForward("AuthError");
				}
				// Clears the save flag on the form before validating, so later requests that reuse
				// this form do not repeat the save.
				settingsForm.setSave(null);
				if((serverName != null) && (serverPort != null) && (serverProtocol != null))
				{
					try
					{
						final String appUrl = serverProtocol+"://"+serverName+":"+serverPort;

						// Validation contacts the server with the entered protocol, name, port and
						// key. Only the literal results "invalid_apikey" and "success" are acted
						// on here.
						String isValid = DCBundlingUtil.getInstance().validateDCServerSettings(serverProtocol,serverName,serverPort,dcAPIkey);
						if(isValid != null && isValid.equalsIgnoreCase("invalid_apikey")){
							//Invalid APIKey Exception Message display.
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsisAPIKeyValid.json");
							PrintWriter out = response.getWriter();
							// Early exit for a rejected key: nothing is stored and the schedule is
							// left as it was.
							out.print("{status:'Failure', isAIKeyValid:'false'}");
							out.close();
							return null;
						}
						// Any result other than "success", including null, counts as not running.
						// That case still prints status 'success' but with isServerRunning
						// 'false', and the new settings are not stored.
						Boolean isServerRunning = "success".equalsIgnoreCase(isValid);
						if(isServerRunning){
							// Stores the new settings only after a successful check. It then
							// resets the DCSchedule task inputs: it disables them first and then
							// enables the critical ones from DCOperationsTemplate, so the schedule
							// only runs against a server that has been confirmed.
							DCBundlingUtil.updateSDPServerInfo(request,serverName,serverPort,serverProtocol,dcAPIkey);
							CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
							CalendarScheduler.enableCriticalTaskInputForSchedule("DCSchedule", "DCOperationsTemplate");
							
						}
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsisServerRunning.json");
						PrintWriter out = response.getWriter();
						out.print("{status:'success', isServerRunning:'"+isServerRunning+"'}");
						out.close();
						
						// The system log entry is written after the response is closed. It runs
						// even when isServerRunning is false, so it records the attempted address,
						// not a confirmed link.
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "UEM Product Settings", 
								DCBundlingUtil.getInstance().getIntegProdName()+" configured for server running at "+serverProtocol+"://"+serverName+":"+serverPort, 
								" ", 2, 1);
						return null;
					
					}
					catch (Exception e) 
					{
						logger.log(Level.SEVERE,"Exception while saving the DCServer settings : ", e);
						ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure.save"),true);
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsSSLHandshake.json");
						PrintWriter out = response.getWriter();
						// Classifies the failure for the client. A message naming PKIX or
						// SSLHandshakeException, or a FIPS-mode handshake error found by
						// PKIXPathUtil, is reported as an HTTPS problem, with a separate status
						// when the product is rebranded. Everything else is reported as plain
						// failure.
						if((e.getMessage().indexOf("PKIX")>=0)||(e.getMessage().indexOf("SSLHandshakeException")>=0)||(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR,false,e))){
							if(SDDataManager.getInstance().isRebranded())
								out.print("{status:'Failure-HTTPS-rebranded'}");
							else
								out.print("{status:'Failure-HTTPS'}");
						} else {
							out.print("{status:'failure'}");
						}
						out.close();
					
					    return null;
					}
				}
			}
			else if(remove != null)
			{
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return mapping.findForward("AuthError");
				}
				try 
				{

					// Only the connection keys (server, port, protocol, apiKey) are stripped. Any
					// other keys in the UEM Products configuration are written back unchanged.
					JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
					configObj.remove("server");
					configObj.remove("port");
					configObj.remove("protocol");
					configObj.remove("apiKey");
					IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(configObj,"UEM Products");
					// Resets the form fields so the page does not show the removed connection.
					settingsForm.clearAllFileds(true);//No I18N
					// Disables the DCSchedule task inputs so no scheduled job runs against the
					// unlinked server.
					CalendarScheduler.disableTaskInputForSchedule("DCSchedule"); 

					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "UEM Product Settings", 
							"UEM Product integration removed", " ", 2, 3);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=RemoveDCServerSettings.json");
					PrintWriter out = response.getWriter();
					out.print("{status:'success', appname:'UEM Products'}");
					out.close();
					return null;
				} 
				catch (Exception e) 
				{
					logger.log(Level.SEVERE,"Exception while removing the DCServer settings : ", e);
					// Failure here answers in XML, while success answers in JSON, so the client
					// must handle both formats.
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=RemoveDCServerSettingsFailureCase.xml");
					PrintWriter out = response.getWriter();
					out.print("<Result>Failure</Result>");
					out.close();
					return null;
										
				}
			}
			else if(ServiceDeskUtil.isMSPLicense() && syncToDC != null) {
				try
				{
				if(syncDataToDC != null && syncDataToDC.equalsIgnoreCase("mail")) {
					boolean status=DCCommonUtil.getInstance().updateMailServerSettings(request);
					// sendStatusMessage turns the boolean into an XML Success or Failure result.
					sendStatusMessage(response,status);
				}
				else if (syncDataToDC != null && syncDataToDC.equalsIgnoreCase("sites")) {
					boolean status=DCCommonUtil.getInstance().syncronizeAllSitestoDC(request);
					sendStatusMessage(response,status);
				}
				return null;	
				}catch (Exception e) 
				{
					// Errors here are only logged; the client receives an empty body.
					logger.log(Level.SEVERE,"Exception while removing the DCServer settings : ", e);
					return null;
				}
			}
			else if(operation != null && operation.equalsIgnoreCase("CheckDCBuildCompatability")){
				// Compares the linked server's build with the supported minimum. The minimum build
				// and the upgrade link are always sent back, so the client can show them on either
				// outcome.
				boolean isDCCompable = DCCommonUtil.getInstance().checkDCBuildCompatability();
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=CheckDCBuildCompatability.json");
				PrintWriter out = response.getWriter();
				JSONObject result = new JSONObject();
				if(isDCCompable){
					// Clears the cached menu map on success so menus are rebuilt for the
					// compatible server.
					DCUtil.resetDCMenuMap();
					result.put("status", "Success");
				}
				else{
					// Records the unsupported-version status so other code can read it through
					// DCBundlingUtil.
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
					result.put("status", "Failure");
				}
				result.put("min_compat_build", UEMMetaDataUtil.getCompatibleBuildNumber());
				result.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
				out.print(result);
				out.close();
				return null;
			}
			else if(operation != null && operation.equalsIgnoreCase("CheckConnection"))
			{
				boolean isServerRunning = false;
				boolean isCertError = false;
				try{
				 // Any failure leaves isServerRunning false. A PKIX message also sets isCertError
				 // so the response can point to a certificate problem instead of a general one.
				 isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
				} catch (Exception ex) {
					if(ex.getMessage().indexOf("PKIX") >= 0){
						isCertError = true;
					}
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsAPIFailure.xml");
				PrintWriter out = response.getWriter();
				// The key check runs whether or not the connection test passed. A "false" answer
				// wins over every other result and is written as APIFailure before the connection
				// outcome is considered.
				String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
				if(isAPIValid !=null && isAPIValid.equalsIgnoreCase("false")){
					out.print("<Result>APIFailure</Result>");
					return null;
				}
				if(isServerRunning) //TO make Action Class  Plugin mode.
				{
					IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");

					String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
					// Builds a GET request to the remote DCRequestServlet that tells it this
					// service desk's scheme, host, port and plugin mode. The API key goes both in
					// the query and in the Authorization header.
					String servletUrl =  "DCRequestServlet?action=addConfig&apiKey="+appApiKey;
					StringBuffer url = new StringBuffer(servletUrl);
					url.append("&serverProtocol=");
					url.append(ServiceDeskUtil.getInstance().getScheme());
					url.append("&serverName=");
					String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
					String port = "";
					// Splits the web URL at its last colon. For example, "sdhost:8080" gives
					// server "sdhost" and port "8080". Without any colon, the port stays empty and
					// the whole value is sent as the server name.
					if(sdUrl.lastIndexOf(":")>-1){
						port = sdUrl.substring(sdUrl.lastIndexOf(":")+1);
						sdUrl = sdUrl.substring(0,sdUrl.lastIndexOf(":"));
					}
					url.append(sdUrl);
					url.append("&serverPort=");
					url.append(port);

					String isShowDCMenu = DCUtil.getDCPluginOption();
					String isShowDCMDMMenu = DCUtil.getDCMDMPluginOption();
					url.append("&isPlugInMode=");
					// Plugin mode is reported as true when either the DC menu option or the MDM
					// menu option is "true".
					if((isShowDCMDMMenu != null && isShowDCMDMMenu.equalsIgnoreCase("true")) || (isShowDCMenu != null && isShowDCMenu.equalsIgnoreCase("true"))){
						url.append("true");
					}
					else{
						url.append("false");
					}
					try{
						HashMap<String,String> headers = new HashMap<String,String>();
			    		headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
						headers.put("Authorization", appApiKey);
						String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url.toString(),headers,null,"GET");
						Document doc = DCCommonUtil.getInstance().createDocument(responseFromRemote);
						Element root = doc.getDocumentElement();
						NodeList list1 = root.getElementsByTagName("ServerStatus");
						boolean dcConfigSaved = false;
						// Any ServerStatus element with status "success" marks the configuration
						// as saved. Elements without a status attribute would throw, which the
						// catch below logs.
						for(int i=0; i<list1.getLength(); i++){
							Node node = list1.item(i);
							String status = node.getAttributes().getNamedItem("status").getNodeValue();
							if(status.equals("success")){
								dcConfigSaved = true;
							}
						}
						// A failed remote save is only logged. The client is still told Success
						// below, because the connection itself worked.
						if(!dcConfigSaved){
							logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");
						}
					}
					catch(Exception ex){
						logger.log(Level.INFO,"Exception while trying to save SDP details in DC ",ex.getMessage());	
					}
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.success.connect"));
					out.print("<Result>Success</Result>");
				}
				else
				{
					// Adds a "saved" message followed by the connect-failure text, then reports
					// the failure type in XML.
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
					if(isCertError){
						out.print("<Result>Failure-HTTPS</Result>");
					}else{
						out.print("<Result>Failure</Result>");
					}
				}
				out.close();
				return null;//Response output is set.
			}
			else if(operation != null && operation.equalsIgnoreCase("getDomain")) {
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return mapping.findForward("AuthError");
				}
				String host = request.getParameter("server");
				JSONObject status = new JSONObject();
				String port = request.getParameter("port");
				String protocol = request.getParameter("protocol");
				StringBuffer url = new StringBuffer();
				boolean isCustomTrustStore = false;
				if(request.getParameter("isCustomTrustStore") != null){
					isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
				}
				String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
				// If the caller did not ask for a custom trust store but the entered address
				// matches the stored UEM configuration, the trust store of the existing channel is
				// reused instead of the temporary generateAPI one.
				if(!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(protocol, host, port)) {
					customTrustStoreModuleName = "DCAPIChannel";
					isCustomTrustStore = true;
				}
				try
				{
					if(protocol != null && host != null && !protocol.equals("") && !host.equals(""))
					{
						url=url.append(protocol);
						url=url.append("://");
						url=url.append(host);
					}
					if(port != null && !port.equals(""))
					{
						url=url.append(":");
						url=url.append(port);
					}
					String servletURL = "/api/"+DCAPIChannel.desktopCentralAPIVersion+"/desktop/Discover";
					String result = url.toString();
					Properties prop = new Properties();
					prop.put("protocol",protocol);
					prop.put("hostName",host);
					prop.put("port",port);
					prop.put("servlet",servletURL);
					
					HashMap<String,String> headers = new HashMap<String,String>();
					headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
					// Calls the remote Discover API through the chosen trust store module. The
					// reply is expected to hold message_response.discover.login_data.domain_list.
					// A missing level makes the org.json getters throw, which the generic catch
					// turns into commonerror.
					JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop,null,headers,customTrustStoreModuleName,isCustomTrustStore);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONObject domainJSON =	responseJSON.getJSONObject("discover");
					JSONObject responseArray = domainJSON.getJSONObject("login_data");
					Object domainObj =  responseArray.get("domain_list");
					JSONArray domainlist = new JSONArray();

					// A build number below 100371 stops here with serverStatus ["incompatible"].
					// For example, build 100370 is rejected and 100371 goes on. A non-numeric
					// build_no throws and ends as commonerror.
					if(domainJSON.has("server_data")){
						JSONObject buildArray = domainJSON.getJSONObject("server_data");
						String build_no=buildArray.get("build_no").toString();
						int compatablity = Integer.parseInt(build_no);
						if(compatablity < 100371){
							domainlist.put("incompatible");
							status.put("serverStatus", domainlist);
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=incompatibleServerStatusDCServerSettings.json");
							response.getWriter().println(status);
							return null;
						}
					}

					// domain_list is copied only when it is a JSON array. Any other value leaves
					// the list to just the local entry added next.
					if(domainObj instanceof JSONArray)
					{
						JSONArray domainList = responseArray.getJSONArray("domain_list");
						for(int i=0;i < domainList.length() ; i++)
						{
							domainlist.put(domainList.getString(i));
						}
					}
					// Local Authentication is always the last entry. generateApiKey later compares
					// the chosen name with this exact text to pick local instead of AD sign-in.
					domainlist.put("Local Authentication");
					status.put("serverStatus", domainlist);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=ServerStatusDCServerSettings_CustomTrustStore.json");
					if(isCustomTrustStore){
						// isCustomTrustStore is reported only when the DCAPIChannel-temp store is
						// configured.
						if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-temp")){
							status.put("isCustomTrustStore", "true");
						}
					}
					response.getWriter().println(status);
					return null;
				}catch(SSLHandshakeException sslEx){
					// Handshake failures are split by message: "PKIX path building failed" becomes
					// pkixpatherror, and any other handshake error becomes sslhandshake.
					if(sslEx.getMessage().contains("PKIX path building failed")){
						JSONArray domainlist = new JSONArray();
						domainlist.put("pkixpatherror");
						status.put("serverStatus", domainlist);
					}
					else{
						JSONArray domainlist = new JSONArray();
						domainlist.put("sslhandshake");
						status.put("serverStatus", domainlist);
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=sslhandshakeServerStatusDCServerSettings.json");
					response.getWriter().println(status);
				}catch(ConnectException e)
				{
					JSONArray domainlist = new JSONArray();
					domainlist.put("notreachable");
					status.put("serverStatus", domainlist);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=server_not_reachable_in_DCServerSettings.json");
					response.getWriter().println(status);
				}catch (Exception e) {
					JSONArray domainlist = new JSONArray();
					// In FIPS mode, handshake problems can arrive as other exception types, so
					// PKIXPathUtil classifies them. PKIX_FAILED maps to pkixpatherror and any
					// other known code to sslhandshake. With FIPS off, or an unknown code, the
					// list stays empty and becomes commonerror.
					if(FIPSUtil.isFIPSModeEnabled()){
						PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
						if(errorCode.equals(PKIXPathUtil.ErrorCode.PKIX_FAILED)){
							domainlist.put("pkixpatherror");
						}
						else if(!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)){
							domainlist.put("sslhandshake");
						}
					}
					if(domainlist.isEmpty()){
						domainlist.put("commonerror");
						response.setHeader("Content-disposition", "attachment; filename=common_error_in_DCServerSettings.json");
					}
					else{
						response.setHeader("Content-disposition", "attachment; filename=sslhandshakeServerStatusDCServerSettings.json");
					}
					status.put("serverStatus", domainlist);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().println(status);
				} finally{
					// The temporary generateAPI trust store is removed after every attempt,
					// whether it worked or failed, so the next call starts without it. The writer
					// is closed here because the catch blocks do not return.
					if(isCustomTrustStore && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")){
						PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
					}
					response.getWriter().close();
				}
			}
			else if(operation != null && operation.equalsIgnoreCase("otpValidator")){
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return mapping.findForward("AuthError");
				}
				JSONObject statusJson = new JSONObject();
				boolean isCustomTrustStore = false;
				if(request.getParameter("isCustomTrustStore") != null){
					isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
				}
				try{
					String host = request.getParameter("server");
					String port = request.getParameter("port");
					String proto = request.getParameter("protocol");
					StringBuffer url = new StringBuffer();
					String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
					// Same trust store choice as in getDomain. When the address matches the stored
					// configuration, the existing channel's store is used.
					if(!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(proto, host, port)) {
						customTrustStoreModuleName = "DCAPIChannel";
						isCustomTrustStore = true;
					}
					if(proto != null && host != null && !proto.equals("") && !host.equals("")){
						url=url.append(proto);
						url=url.append("://");
						url=url.append(host);
					}
					if(port != null && !port.equals("")){
						url=url.append(":");
						url=url.append(port);
					}
					String userOtp = request.getParameter("userOtp");
					String uid = request.getParameter("uid");
					// The uid that generateApiKey returned for a two-factor sign-in goes in the
					// query. The OTP itself is sent as the JSON body built just below.
					String servletURL = "/api/"+DCAPIChannel.desktopCentralAPIVersion+"/desktop/Authentication/OTPValidate?uid="+uid+"&rememberme_enabled"+"=false+&fromSDPAPI=true";
					String result = url.toString();
					Properties prop = new Properties();
					prop.put("protocol",proto);
					prop.put("hostName",host);
					prop.put("port",port);
					prop.put("servlet",servletURL);
					JSONObject requestBody = new JSONObject().put("otp",userOtp);
					HashMap<String,String> headers = new HashMap<String,String>();
					headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
					headers.put("Content-Type", "application/json");
					JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop,requestBody.toString(),headers,customTrustStoreModuleName,isCustomTrustStore);
					// The response carries the auth token and API key, so only its status is logged
					logger.log(Level.FINE,"response from DC :: status {0}",responsefromDC.optString("status"));
					String status = responsefromDC.getString("status");
					if(status.equalsIgnoreCase("success")){
						JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
						JSONObject authJSON 	= responseJSON.getJSONObject("authentication");
						JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
						// An empty auth_data writes no body. The client then gets an empty
						// response once the writer is closed in finally.
						if(dcAPIResponse.length()>0){
							String dcAuthToken = dcAPIResponse.getString("auth_token");
							// Fetches the server build with the new auth token, through the same
							// trust store module used for sign-in.
							int buildNumber = DCUtil.getInstance().getDCBuildNumberUsingAPI(dcAuthToken, prop, customTrustStoreModuleName, isCustomTrustStore);
							// Build 100371 or later is required; 100370 gives "incompatible". This
							// is the same limit as the getDomain check, written as a strict
							// greater-than.
							if(buildNumber > 100370){
								JSONObject responseArray  = authJSON.getJSONObject("sdpAPIKey");
								String authTokenResult = responseArray.getString("sdpResult");
								// The key is returned only when sdpResult is "success". Otherwise
								// the client gets "adminerror".
								if(authTokenResult!=null && authTokenResult.equalsIgnoreCase("success")){
									String apiKey = responseArray.getString("sdpAPIKey");
									statusJson.put("apikey",apiKey);
								}
								else{
									statusJson.put("apikey","adminerror");
								}
								response.setContentType("application/json");
								response.setCharacterEncoding("UTF-8");
								response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
								response.getWriter().println(statusJson);
							}else{
								statusJson.put("apikey","incompatible");
								response.setContentType("application/json");
								response.setCharacterEncoding("UTF-8");
								response.setHeader("Content-disposition", "attachment; filename=incompatible_APIResponse_DCServerSettings.json");
								response.getWriter().println(statusJson);
							}
						}
					}
					else{
						// A non-success status passes the server's error_description through. If
						// that field is missing, the getter throws and the generic catch reports
						// commonerror.
						statusJson.put("apikey","error");
						String errorDesc = responsefromDC.getString("error_description");
						statusJson.put("errordesc",errorDesc);
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
						response.getWriter().println(statusJson);
					}
				}catch(SSLHandshakeException sslEx){
					if(sslEx.getMessage().contains("PKIX path building failed")){
						statusJson.put("apikey", "pkixpatherror");
					}
					else{
						statusJson.put("apikey", "sslhandshake");
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
					response.getWriter().println(statusJson);
				}
				catch(ConnectException e) {
					statusJson.put("apikey", "notreachable");
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=ConnectExceptionDCServerSettings.json");
					response.getWriter().println(statusJson);
				} catch (Exception e) {
					boolean isCommonError = true;
					if(FIPSUtil.isFIPSModeEnabled()){
						PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
						if(PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(errorCode)){
							statusJson.put("apikey","pkixpatherror");
							isCommonError = false;
						} else if(!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)){
							statusJson.put("apikey","sslhandshake");
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
							response.getWriter().println(statusJson);
							isCommonError = false;
						}
					}
					if(isCommonError){
						statusJson.put("apikey","commonerror");
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=commonerrorDCServerSettings.json");
						response.getWriter().println(statusJson);
					}
				} finally {
					// The temporary store is removed only when a custom trust store was in use for
					// this call, either because the caller asked for it or because the address
					// matched the stored configuration.
					if(isCustomTrustStore){
						if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")){
							PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
						}
					}
					response.getWriter().close();
				}
				return null;
			}else if(operation != null && operation.equalsIgnoreCase("generateApiKey")) {
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return mapping.findForward("AuthError");
				}
				boolean isCustomTrustStore = false;
				if(request.getParameter("isCustomTrustStore") != null) {
					isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
				}
				JSONObject statusJson = new JSONObject();
				try 
				{
					String userName = request.getParameter("userName");
					String password = request.getParameter("password");
					String domainname = request.getParameter("domainname");
					String domaintype = "local_authentication";
					// domainname must be present. A missing value throws here and is reported as
					// commonerror. The exact text "Local Authentication" chooses local sign-in;
					// any other name chooses AD sign-in and is sent as domainName.
					if(domainname.equalsIgnoreCase("Local Authentication"))
					{
						domaintype = "local_authentication";
					}
					else
					{
						domaintype = "ad_authentication";
					}
					String host = request.getParameter("server");
					String port = request.getParameter("port");
					String proto = request.getParameter("protocol");
					StringBuffer url = new StringBuffer();
					String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
					if(!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(proto, host, port)) {
						customTrustStoreModuleName = "DCAPIChannel";
						isCustomTrustStore = true;
					}
					if(proto != null && host != null && !proto.equals("") && !host.equals("")){
						url=url.append(proto);
						url=url.append("://");
						// The host is passed through removeURLCharacters. The port must parse as a
						// long, so a value like "80a" throws and ends as commonerror.
						url=url.append(SecurityUtil.getInstance().removeURLCharacters(host));
					}
					if(port != null && !port.equals("")){
						url=url.append(":");
						url=url.append(Long.parseLong(port));
					}
					// The API version 1.4 is fixed in this path, unlike the other calls, which use
					// DCAPIChannel.desktopCentralAPIVersion.
					String servletURL = "/api/1.4/desktop/Authentication?"+"fromSDPAPI=true";
					if(!domainname.equalsIgnoreCase("Local Authentication"))
					{
						 servletURL = servletURL + "&domainName="+domainname;//No I18N
					}
					url.append(servletURL);
					String result = url.toString();
					Properties prop = new Properties();
					prop.put("protocol",proto);
					prop.put("hostName",host);
					prop.put("port",port);
					prop.put("servlet",servletURL);
					HashMap<String,String> headers = new HashMap<String,String>();
					headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
					headers.put("Content-Type", "application/json");
					
					response.setHeader("Content-disposition", "attachment; filename=getAll.json");
					JSONObject requestBody = new JSONObject();
					requestBody.put("username",userName);
					requestBody.put("password",password);
					// Credentials go in the JSON body, not the query. Only the auth type is
					// URL-encoded.
					requestBody.put("auth_type", URLEncoder.encode(domaintype,"UTF-8"));
					JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop,requestBody.toString(),headers,customTrustStoreModuleName,isCustomTrustStore);
					String status = responsefromDC.getString("status"); 
					if(status.equalsIgnoreCase("success"))
					{
						JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
						JSONObject authJSON 	= responseJSON.getJSONObject("authentication");
						
						JSONObject twoFactorAuth	= authJSON.getJSONObject("two_factor_data");
						String twoFactorEnabled 	= twoFactorAuth.get("is_TwoFactor_Enabled").toString();
						
						// With two-factor on, no key is issued yet. The client gets "twofactor"
						// plus the uid and message, and must then call otpValidator with that uid
						// and the user's OTP.
						if(twoFactorEnabled != null && twoFactorEnabled.equalsIgnoreCase("true"))
						{
							statusJson.put("apikey","twofactor");
							String uid     = twoFactorAuth.get("unique_userID").toString();
							String message = twoFactorAuth.getString("message");
							statusJson.put("uid",uid);
							statusJson.put("message",message);
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
							response.getWriter().println(statusJson);
						}
						else
						{
							JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
							if(dcAPIResponse.length()>0){
								String dcAuthToken = dcAPIResponse.getString("auth_token");
								int buildNumber = DCUtil.getInstance().getDCBuildNumberUsingAPI(dcAuthToken, prop, customTrustStoreModuleName, isCustomTrustStore);
								if(buildNumber > 100370){
									JSONObject responseArray  = authJSON.getJSONObject("sdpAPIKey");
									String authTokenResult = responseArray.getString("sdpResult");
									if(authTokenResult!=null && authTokenResult.equalsIgnoreCase("success")){
										String apiKey = responseArray.getString("sdpAPIKey");
										statusJson.put("apikey",apiKey);
									}
									else{
										statusJson.put("apikey","adminerror");
									}
									response.setContentType("application/json");
									response.setCharacterEncoding("UTF-8");
									response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
									response.getWriter().println(statusJson);
								}else{
									statusJson.put("apikey","incompatible");
									response.setContentType("application/json");
									response.setCharacterEncoding("UTF-8");
									response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
									response.getWriter().println(statusJson);
								}
							}
						}
					}
					else
					{
						// Error code "10001" is reported as "error"; every other code is reported
						// as "commonerror". A reply with no error_code throws and also ends as
						// commonerror.
						String errorCode =  responsefromDC.get("error_code").toString();
						if(errorCode!= null && errorCode.equalsIgnoreCase("10001"))
						{
							statusJson.put("apikey","error");
						}
						else
						{
							statusJson.put("apikey","commonerror");
						}
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=commonerrorDCServerSettings.json");
						response.getWriter().println(statusJson);
					}
				}catch(SSLHandshakeException sslEx)	{
					if(sslEx.getMessage().contains("PKIX path building failed")){
						statusJson.put("apikey", "pkixpatherror");
					}
					else{
					statusJson.put("apikey", "sslhandshake");
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
					response.getWriter().println(statusJson);
				} 
				catch(ConnectException e) {
					statusJson.put("apikey", "notreachable");
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=ConnectException_DCServerSettings.json");
					response.getWriter().println(statusJson);
				} 
				catch (Exception e) 
				{
					boolean isCommonError = true;
					if(FIPSUtil.isFIPSModeEnabled()){
						PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
						if(PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(errorCode)){
							statusJson.put("apikey","pkixpatherror");
							isCommonError = false;
						} else if(!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)){
							statusJson.put("apikey","sslhandshake");
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
							response.getWriter().println(statusJson);
							isCommonError = false;
						}
					}
					if(isCommonError)
					{
						statusJson.put("apikey","commonerror");
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=APIResponse_DCServerSettings.json");
						response.getWriter().println(statusJson);
					}
				}finally{
					// Unlike the other two branches, this cleanup does not check
					// isCustomTrustStore: any leftover generateAPI store is always removed.
					if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")){
						PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
					}
					response.getWriter().close();
				}
				return null;
			}
			else if(operation != null && operation.equalsIgnoreCase("fillWorkStationList")){
				// Only a Standard license gets a list. Other licenses return an empty body without
				// contacting the server.
				String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				String searchString =  request.getParameter("searchString");
				JSONObject status = new JSONObject();
				if(licenseType != null && licenseType.equalsIgnoreCase("Standard")) {
					// The search text is added to the query string exactly as received, and only
					// computers matching platform filter 1 are requested.
					String servletURL = "/api/"+DCAPIChannel.desktopCentralAPIVersion+"/som/computers?platformfilter=1&searchcomputerfilter="+searchString;
					JSONObject responsefromDC =	DCUtil.getInstance().commonAPICallDC(servletURL, true, null);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray =  responseJSON.getJSONArray("computers");
					JSONObject workstationJson = new JSONObject();
					for (int i = 0; i < responseArray.length(); i++) {
						JSONObject objects = responseArray.getJSONObject(i);
						HashMap<String,String> workstationmap = new HashMap<String,String>();
						String computerName = objects.getString("fqdn_name");
						String resourceid = objects.get("resource_id").toString();
						// Entries whose fqdn_name is "--" are skipped. Results are keyed by
						// resource_id, so a repeated id keeps only the last name.
						if (computerName.equalsIgnoreCase("--")){
							continue;
						}
						else{
							workstationmap.put("WorkstationName",computerName);
							workstationJson.put(resourceid, workstationmap);
						}
					}
					status.put("workstationlist",workstationJson);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=workstationlist_DCServerSettings.json");
					response.getWriter().println(status);
					response.getWriter().close();
				}
				return null;
			}
			else if(operation != null && operation.equalsIgnoreCase("filluserList")){
				// Lists local logins whose name contains the search text. It excludes rows whose
				// DOMAINNAME is "-", and sorts ascending by DOMAINNAME.
				JSONObject status = new JSONObject();
				String searchString =  request.getParameter("searchString");

				SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
				userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
				// comparator 1: not equal
				Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),"-",1);
				// comparator 10: contains
				Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"),searchString,10,false);
				domainCrit = domainCrit.and(searchCrit);
				userQuery.setCriteria(domainCrit);
				userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"),true));
				DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
				Iterator userIter = userDO.getRows("AaaLogin");
				JSONObject userNameJson = new JSONObject();
				while(userIter.hasNext())
				{
					Row userNameRow = (Row)userIter.next();
					HashMap<String,String> usernameMap = new HashMap<String,String>();
					String userName = (String)userNameRow.get("NAME");
					Long  userID = (Long)userNameRow.get("LOGIN_ID");
					usernameMap.put("userName",userName);
					// Keyed by LOGIN_ID, so every login appears once, even when two share a name.
					userNameJson.put(String.valueOf(userID), usernameMap);
				}
				status.put("usernamelist",userNameJson);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=filluserList.json");
				response.getWriter().println(status);
				response.getWriter().close();
				return null;
			}
			else if(operation != null && operation.equalsIgnoreCase("FetchSoftware"))
			{
				try {
					
					// Software is fetched and stored before scripts are fetched. If the script
					// step fails, the software update has already been saved, but the client is
					// told Failure.
					Hashtable softwares = DCUtil.getInstance().getSoftwaresFromDC();
					FormUtil.getInstance().updateDCSoftwareInfo(softwares);
					Hashtable scripts = DCUtil.getInstance().getScriptsFromDC();
					FormUtil.getInstance().updateDCScriptsInfo(scripts);
					
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final PrintWriter out = response.getWriter();
					out.print("<Result>Success</Result>");
					out.close();
					return null;

				}
				catch(Exception ex){
					ex.printStackTrace();
					final PrintWriter out = response.getWriter();
					out.print("<Result>Failure</Result>");
					out.close();
					return null;
				}
				
			}
			else 
			{
				// Default view: fills the form from the stored UEM Products configuration so the
				// page shows the current connection. If the server key is missing, org.json
				// throws, the outer catch adds a failure message, and the page still opens.
				JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");

				if(configObj != null)
				{
					settingsForm.setServerName(configObj.getString("server"));
					settingsForm.setServerPort(configObj.get("port").toString());
					// An empty protocol falls back to "http".
					if(configObj.getString("protocol") != null && !configObj.getString("protocol").equals("")){
						settingsForm.setServerProtocol(configObj.getString("protocol"));
					}
					else{
						settingsForm.setServerProtocol("http");
					}
					String isShowDCMenu = DCUtil.getDCPluginOption();
					settingsForm.setShowDCMenu(isShowDCMenu);
					String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
					settingsForm.setShowDCMDMMenu(isShowDCMDMMenu);
				}	
			}
		}  
		catch (Exception e) 
		{
			// Any uncaught error from the branches above lands here. A failure message is added to
			// the request and the "null" forward below is still returned.
			logger.log(Level.SEVERE,"Exception in DCServer settings", e);
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure"),true);
		}
		return mapping.findForward ("null");
	}
		/**
		 * Writes an XML Success or Failure result for the MSP sync branch. The writer is closed in
		 * the try block and again in finally. The second close has no effect on a PrintWriter that
		 * is already closed, and it covers the path where print throws first.
		 */
		private void sendStatusMessage(HttpServletResponse response,boolean status)
	{
		PrintWriter out = null;
		try {
			out = response.getWriter();
			if(status)
			out.print("<Result>Success</Result>");
			else
			out.print("<Result>Failure</Result>");
			out.close();
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception in sendStatusMessage() :",ex);
		}
		finally{
			try{
				if(out != null) {
					out.close();
				}
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Exception in closing PrintWriter : ",e);
			}
		}
	}
}
