/*
 * Runs a configured menu action or makes a proxied outbound HTTP call, and returns the outcome as
 * a downloadable JSON file for both GET and POST. The "data" parameter names a menu by MENUID; its
 * stored executor picks the ActionInterface, and a props map built from the menu row, the user and
 * the request is wrapped in ExecutorData. The "requestData" parameter describes a call to a URL
 * that must pass isURLAllowed; its method, body, query parameters and headers go to CommonUtil,
 * and the body, message and status come back. After either branch the collected JSON is written,
 * and it stays empty when neither parameter is present.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPActionExecutorServlet extends ActionExecutorServlet {
	private static Logger logger = Logger.getLogger(SDPActionExecutorServlet.class.getName());
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request,response);
	}
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request,response);
	}
	/**
	 * "data" is checked first, so when a request carries both parameters only the menu action
	 * runs.
	 */
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		JSONObject resultJson = new JSONObject();
		if(request.getParameter("data") != null){
			String data = request.getParameter("data");
			try{
				JSONObject dataJson = new JSONObject(data);
				JSONObject entityJson = new JSONObject();
				// props arrives as a JSON string rather than a nested object; it is parsed into
				// the entity JSON and removed so the data JSON passed on no longer holds it, and
				// without props the entity stays an empty object.
				if(dataJson.has("props")){
					entityJson = new JSONObject(dataJson.getString("props"));
					dataJson.remove("props");
				}
				if(dataJson.has("MENUID")){
					Long menuId = dataJson.getLong("MENUID");
					logger.log(Level.INFO,"Inside ActionExecutorServlet, menuId {0}",menuId);
					if(menuId != null){
						JSONObject requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
						String executor = requestMenuJson.getString("EXECUTOR");
						String executortype = requestMenuJson.getString("EXECUTORTYPE");
						String invokeClass = executor;
						HashMap additionalProps = new HashMap();
						additionalProps.put("MENUID", dataJson.get("MENUID"));
						// For script menus the stored EXECUTOR is a script name, so the shared
						// script executor class is invoked and the name travels in scriptName,
						// while executorClass still records the raw EXECUTOR value.
						if("script".equals(executortype)){
							invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
							additionalProps.put("scriptName",executor);
						}
						additionalProps.put("executorClass", requestMenuJson.get("EXECUTOR"));
						additionalProps.put("EXECUTORTYPE", requestMenuJson.get("EXECUTORTYPE"));
						// MENUNAME, HANDSHAKE_KEY, ENTITY_JSON, USERID and accountId are only
						// added when the menu row has a NAME.
						if(requestMenuJson.has("NAME")){
							String menuName = requestMenuJson.getString("NAME");
							additionalProps.put("MENUNAME", menuName);
							if(requestMenuJson.has("HTML_LOAD")) {
								String htmlLoad = requestMenuJson.getString("HTML_LOAD");
								additionalProps.put("HTML_LOAD", htmlLoad);
							}
							additionalProps.put("HANDSHAKE_KEY", HSKeyGenerator.getInstance().getKey());
							additionalProps.put("ENTITY_JSON", entityJson);
							Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
							additionalProps.put("USERID", userId);
							// accountId is forwarded only under an MSP license and only when it is
							// present and not an empty string.
							if(ServiceDeskUtil.getInstance().isMSPLicense() && dataJson.has("accountId") && (dataJson.get("accountId")!=null) && !"".equals(dataJson.get("accountId"))){
								additionalProps.put("accountId", dataJson.get("accountId"));
							}
						}
						// ExecutorData receives the props, the parsed entity, a fresh empty JSON
						// object and what remains of the request data.
						ExecutorData executordata = new ExecutorData(additionalProps,entityJson,new JSONObject(),dataJson);
						ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
						resultJson = actionInfClass.execute(executordata);
					}
				}	
			} catch(Exception e) {
				// Any parse, lookup or execution failure leaves resultJson as it was, so the
				// client gets an empty object.
				e.printStackTrace();
			}
		}
		else if(request.getParameter("requestData") != null){
			String requestDataString = request.getParameter("requestData");
			try{
				HashMap connectionDetails = new HashMap();
				JSONObject requestData = new JSONObject(requestDataString);
				String url = requestData.getString("url");
				// The allow check sees the URL before query parameters are appended to it.
				boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(url);
				if (!isAllowedUrl) {
					SDResourceBundle bnd = new SDResourceBundle(request);
					resultJson.put("response_message",bnd.getString("common.blocked.url",new String[]{url}));
					resultJson.put("response_code","401");
				} else
				{
					boolean isHttps = false;
					if (url.toLowerCase().startsWith("https:")) {
						isHttps = true;
					}
					String methodType = requestData.getString("method_type");
					// A body and its Content-Type are only sent for POST with post_content
					// present; other methods ignore them.
					if(methodType.equalsIgnoreCase("post") && requestData.has("post_content")) {
						String postData = requestData.getString("post_content");
						connectionDetails.put("content", postData);
						if(requestData.has("post_content_type")){
							String postDataType = requestData.getString("post_content_type");
							connectionDetails.put("Content-Type", postDataType);
						}
					}
					if(requestData.has("url_parameters")) {
						JSONObject urlParameters = requestData.getJSONObject("url_parameters");
						Iterator<String> urlParamItr = urlParameters.keys();
						int i = 0;
						while(urlParamItr.hasNext()){
							String key = urlParamItr.next();
							String value = urlParameters.getString(key);
							if(i == 0 && url.indexOf('?') < 0) {
								url = url + "?" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
							}
							else {
								url = url + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
							}
							i++;
						}
					}
					connectionDetails.put("url", url);
					connectionDetails.put("requestType", methodType);
					if(requestData.has("headers")){
						connectionDetails.put("headers", requestData.getJSONObject("headers"));
					}
					HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
					// The body is read before the message and code are taken from the same
					// connection.
					String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
					String responseMessage = connection.getResponseMessage();
					int responseCode = connection.getResponseCode();
					resultJson.put("response_data", responseData);
					resultJson.put("response_message", responseMessage);
					resultJson.put("response_code", responseCode);
				}
			} 
            catch (SSLHandshakeException e) 
            {
            	// A handshake failure reports only its message, with no response_code.
            	resultJson.put("response_message", e.getMessage());
            }
            catch(Exception e) {
                e.printStackTrace();
				// Other failures add their message only when detectSSLHandshakeErrorFIPS returns
				// true for the exception; otherwise the result keeps what was set before the
				// failure.
				if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)){
					resultJson.put("response_message", e.getMessage());
				}
            }
		}
		response.setContentType("application/json");
		String fileName = "response.json";
		// The result is served as an attachment named response.json, and the writer is closed
		// after printing.
		response.setHeader("Content-Disposition", "attachment; filename="+fileName);
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(resultJson.toString());
		response.getWriter().close();
	}
}
