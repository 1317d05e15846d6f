/*
 * Routes integration callbacks to a handler class chosen by the serviceName parameter and writes
 * the handler's JSON result back as a plain-text attachment. doGet forwards to doPost, which calls
 * handleRequest to read the body and dispatch to the handler. getHandler looks the service up in a
 * static name-to-settings map built lazily from two XML files. It then loads the configured
 * handler class by reflection through its static no-argument getInstance method. The map is shared
 * by all requests and is filled and read only inside a lock on the class.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AppIntegrationServlet extends HttpServlet{

    private static Logger logger = Logger.getLogger(AppIntegrationServlet.class.getName());

    /**
     * Maps each integration name to its settings, including a handler class name. Null or empty
     * means not loaded yet, and getHandler reloads it on the next request in that state.
     */
    private static JSONObject integrationConfig = null;

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        logger.info("DEBUG.Servlet received get request");
        this.doPost(request, response);

    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException{
        // The headers are set before the try so that the error branches send the same content type
        // and attachment name.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition","attachment; filename=response.json");
        try{
            response.setCharacterEncoding("UTF-8");
            final JSONObject responseJSON = this.handleRequest(request);
            // Null comes only from a handler returning null, because an unknown service yields a
            // status-400 object and takes the else branch.
            if(responseJSON == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                final PrintWriter out = response.getWriter();
                out.print("Error while processing request");
                out.close();
            } else {
                // The handler chooses the HTTP status through a status key, defaulting to 200, and
                // the body through content, defaulting to Success. An unknown service therefore
                // gets status 400 with the body Success.
                response.setStatus(responseJSON.optInt("status", HttpServletResponse.SC_OK));
                String returnMesg=responseJSON.optString("content","Success");
                String serviceName=request.getParameter("serviceName");
                // Later checks overwrite returnMesg, so refresh_card wins over signin_url, which
                // wins over display_message. A signin_url also forces status 200 and sets
                // CARD-UPDATE-IN-BODY, and display_message is always echoed in CARD-ACTION-STATUS.
                if("outlookOffice".equals(serviceName)) {
                    if(responseJSON.has("display_message")) {
                        response.addHeader("CARD-ACTION-STATUS",responseJSON.getString("display_message"));
                        returnMesg=responseJSON.getString("display_message");
                    }
                    if(responseJSON.has("signin_url")) {
                        response.setStatus(HttpServletResponse.SC_OK);
                        response.addHeader("CARD-UPDATE-IN-BODY","true");
                        final JSONObject sign_in_url_obj = responseJSON.getJSONObject("signin_url");
                        returnMesg=sign_in_url_obj.toString();
                    }
                    if(responseJSON.has("refresh_card")) {
                        returnMesg=responseJSON.getString("refresh_card");
                    }
                }
                final PrintWriter out = response.getWriter();
                out.print(returnMesg);
                out.close();
            }
        } catch(Exception e){
            // Reflection errors from getHandler and exceptions thrown by handlers all end here as
            // a 500 with a fixed text.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            final PrintWriter out = response.getWriter();
            out.print("Exception while processing request");
            out.close();
            e.printStackTrace();
        }
    }

    public JSONObject handleRequest(final HttpServletRequest request) throws Exception{
        // The reader is drained once into one string. When it is empty, the body is taken from
        // MDHThreadLocal under requestBody, and that entry is removed so it is used only once.
        String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        if(body.isEmpty()) {
            final Object bodyObject = MDHThreadLocal.getAdditionalInfo("requestBody");
            MDHThreadLocal.removeAdditionalInfo("requestBody");
            if(bodyObject != null) {
                body = bodyObject.toString();
            }
        }
        final String serviceName = request.getParameter("serviceName");
        final APIRequest response = null;
        AppIntegrationHandler handler = this.getHandler(serviceName);
        if(handler != null) {
            return handler.handleRequest(request, body, request.getMethod());
        } else {
            return new JSONObject().put("status",HttpServletResponse.SC_BAD_REQUEST);
        }

    }

    /**
     * The map is rebuilt from scratch. The base file must load or the exception propagates, while
     * a failure reading the custom file is only printed. Custom entries with the same name replace
     * base ones because put overwrites keys.
     */
    private void readConfigurationXML() throws Exception {
        integrationConfig = new JSONObject();
        this.readFrom("AppIntegrations_Handler.xml");
        try {
            this.readFrom("AppIntegrations_Handler_Custom.xml");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void readFrom(final String fileName) throws Exception{
        // The path is resolved against user.dir, so the result depends on the directory the server
        // was started from: user.dir/../integration/conf/<fileName>.
        final String xmlPath = System.getProperty("user.dir")+File.separator+".."+File.separator+"integration"+File.separator+"conf"+File.separator+fileName;
        final Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
        final String query = "integrations";
        final Node node = CommonUtil.getInstance().findElement(xmlFile, query);
        final JSONObject integrations = CommonUtil.getInstance().convertXmlNodeToJsonObject(node).getJSONObject("integrations");
        // The converted value may be a single object or an array, so both shapes are handled. The
        // name field is removed and used as the key, and the remaining fields become the value.
        final Object integration = integrations.get("integration");
        if (integration instanceof JSONObject) {
            final JSONObject integrationObject = (JSONObject) integration;
            integrationConfig.put(integrationObject.remove("name").toString(), integrationObject);
        } else if(integration instanceof JSONArray) {
            final JSONArray integrationArray = (JSONArray) integration;
            for (int i=0; i<integrationArray.length(); i++) {
                final JSONObject integrationObject = integrationArray.getJSONObject(i);
                integrationConfig.put(integrationObject.remove("name").toString(), integrationObject);
            }
        }
    }

    private AppIntegrationHandler getHandler(final String serviceName) throws Exception{
        String className = null;
        // The lock makes loading and lookup atomic, so concurrent first requests never see a
        // half-built map.
        synchronized (AppIntegrationServlet.class) {
            if(integrationConfig == null || integrationConfig.length() == 0) {
                this.readConfigurationXML();
            }
            if(integrationConfig != null && integrationConfig.has(serviceName)) {
                className = integrationConfig.getJSONObject(serviceName).getString("handler");
            }
        }
        if(className != null) {
            // Class loading and the getInstance call happen outside the lock. An unknown class or
            // a missing getInstance throws, and doPost answers that with a 500.
            final Class execClass = Class.forName(className);
            final Method getInstance = execClass.getMethod("getInstance",new Class[]{});
            final AppIntegrationHandler handler = (AppIntegrationHandler) getInstance.invoke(null,new Object[]{});
            return handler;
         } else {
            return null;
        }
    }


}
