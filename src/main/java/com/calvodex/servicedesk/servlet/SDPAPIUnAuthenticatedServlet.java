/*
 * Answers an unauthenticated POST from another integrated product. The caller's HANDSHAKE_KEY is
 * checked by posting it back to that product's HSKeyAuthenticator servlet. Only on a SUCCESS reply
 * is the named user looked up and the requested ACTION run, and GET_TEMPLATES is the only action
 * supported. Every outcome is written as JSON with result and message, plus template_obj on
 * success. GET requests get an empty response.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPAPIUnAuthenticatedServlet extends HttpServlet {
	private static Logger out = Logger.getLogger(SDPAPIUnAuthenticatedServlet.class.getName());
	public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
	}
	
	public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
		
		String userName = request.getParameter("USER_NAME");
		String hand_shake_key = request.getParameter("HANDSHAKE_KEY");
		String product = request.getParameter("PRODUCT_NAME");
		String hand_shake_result = null;
		// result stays failure on every path except a completed GET_TEMPLATES.
		String result = "failure";
		String message = null;
		JSONObject outputObj = new JSONObject();
		
		try{
			hand_shake_result = this.getHandShakeResult(hand_shake_key, userName, product);
		}catch(Exception e){
			e.printStackTrace();
			hand_shake_result = e.getMessage();
		}
		SDPAPIUnAuthenticatedServlet.out.log(Level.INFO,"hand_shake_result::::::::; {0}", new Object[]{hand_shake_result});
		// The handshake outcome is compared as exact text. SUCCESS proceeds and FAILED gets a
		// fixed message. Anything else, such as the not-integrated text or an exception message,
		// is returned to the client as the message.
		if("SUCCESS".equals(hand_shake_result)){
			Long userId = null;
			try{
				userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
				SDResourceBundle bnd = new SDResourceBundle(request);
				
				if(userId != null){
					String action = request.getParameter("ACTION");
					SDPAPIUnAuthenticatedServlet.out.log(Level.FINE,"action:::: {0}", new Object[]{action});
					if("GET_TEMPLATES".equals(action)){
						JSONObject templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(null, userId);
						result = "success";
						message = "Request Templates fetched succesfully";
						outputObj.put("template_obj", templateObj);
					}else{
						message = "Action is not supported";
					}
				}else{
					// An unknown user name gets a localized error text from the request's resource
					// bundle.
					message = bnd.getString("sdp.admin.costcenter.userexists.error");
				}
			}catch(Exception e){
				// An exception here leaves result at failure and message unset, and the JSON is
				// still written.
				e.printStackTrace();
			}
		}else if( "FAILED".equals(hand_shake_result)){
			message = "Improper Handshake key";
		}else{
			message = hand_shake_result;
		}
		outputObj.put("result",result);
		outputObj.put("message",message);
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(outputObj.toString());
        out.close();
	}
	
	/**
	 * Posts HANDSHAKE_KEY=<key> as the request content to <product
	 * URL>/servlets/HSKeyAuthenticator and returns the raw response text. The URL is used only
	 * when the product is integrated.
	 */
	private String getHandShakeResult(String hand_shake_key,String loginName, String product_name) throws Exception{
		
		String result = null;
		String url = null;
		try{
			boolean isProductIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated(product_name);
			SDPAPIUnAuthenticatedServlet.out.log(Level.INFO,"product ::::: {0} , is integrated with SDP:::{1}", new Object[] {product_name, isProductIntegrated});
			if(isProductIntegrated){
				url= IntegrationUtil.getInstance().getMEAppURL(product_name);
				String postContent = "HANDSHAKE_KEY=" + hand_shake_key;
				result = CommonUtil.getInstance().getResponseObjectFromURL(url+"/servlets/HSKeyAuthenticator", "POST", postContent);
				SDPAPIUnAuthenticatedServlet.out.log(Level.FINE,"response from other ME Product::::::::::: {0}", new Object[]{result});
			}
			else{
				result= "Product is not integrated with SDP";
			}
		}catch(Exception e){
			e.printStackTrace();
			result=e.getMessage();
		}
		
		return result;
	}
	
}
