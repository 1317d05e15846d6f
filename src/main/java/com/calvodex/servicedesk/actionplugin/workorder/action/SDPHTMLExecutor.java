/*
 * Serves an integration menu action by loading an HTML file chosen by the menu's settings and
 * placing it, with the menu ID and the request's API JSON, into request attributes for the
 * "default" forward. execute reads the menuId and optional requestId parameters and looks up the
 * menu details. With a request ID, it checks access and menu permission, then calls getHTMLContent
 * and fetchV3EntityAsJSON and writes a history row. Without one, it only serves menus whose
 * SERVICEID matches one named integration, with an empty JSON object. Failures are printed and end
 * in the "AuthError" forward, while getHTMLContent returns "" and the fetch methods return null.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPHTMLExecutor
{
    /**
     * Logs at FINE level only, so its menu and path messages show only when that level is enabled.
     */
    private static Logger logger =Logger.getLogger(SDPHTMLExecutor.class.getName());

    /**
     * Returns "AuthError" when menuId is absent, when any step throws (for example a non-numeric
     * menuId failing in new Long), or when the trash or access check fails. Otherwise it returns
     * "default", even when the menu is not allowed or its service does not match and no attributes
     * were set.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            String menuId = request.getParameter("menuId");
            if(menuId != null)
            {
                menuId = menuId.trim();
                String itemId = request.getParameter("requestId");
                JSONObject requestMenuJson = new JSONObject();
                logger.log(Level.FINE,"Menu Invoked, menu Id: {0} and request Id: {1}",new Object[]{menuId, itemId});
                // The menu is looked up before the request ID is checked because both branches
                // below need its JSON.
                requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));

                if(itemId != null)
                {
                    itemId = itemId.trim();

                    // Either check returning false sends the user to "AuthError" before any
                    // content is loaded or history is written; a non-numeric requestId throws here
                    // and also ends in "AuthError".
                    if(!WorkOrderUtil.getInstance().checkTrash(Long.parseLong(itemId)) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(itemId))))
                    {
                        return mapping.findForward("AuthError");
                    }

                    if(RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson,itemId))
                    {
                        request.setAttribute("htmldata",getHTMLContent(requestMenuJson));
                        request.setAttribute("menuID",menuId);

                        // May be null if the API call failed, in which case the SDPJson attribute
                        // is null rather than an empty object.
                        JSONObject entityJSONObject = fetchV3EntityAsJSON(new Long(itemId));
                        request.setAttribute("SDPJson", entityJSONObject);

                        // The menu name is HTML-encoded because the description holds markup (the
                        // bold tags) and is stored as HTML.
                        String invokeMsg = "Menu Invoked is  :<b>"+XSSEncoder.getInstance().encodeHTML(requestMenuJson.get("NAME").toString())+"</b>";
                        Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                        Row rw = new Row("WorkOrderHistory");
                        rw.set("WORKORDERID", new Long(itemId));
                        rw.set("OPERATIONOWNERID", technicianID);
                        rw.set("OPERATION", "ACTION RESULT");
                        rw.set("DESCRIPTION", invokeMsg);
                        // Operation time is stored as epoch milliseconds, and the row is saved
                        // only after the page attributes are set.
                        rw.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                        historyDO.addRow(rw);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                }
                else
                {
                    // Without a request ID only a menu tied to one integration service is served;
                    // a menu with no SERVICEID, or one for any other service, falls through to
                    // "default" with no attributes.
                    if(requestMenuJson.has("SERVICEID"))
                    {
                        Long menuServiceID = requestMenuJson.getLong("SERVICEID");
                        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
                        if(menuServiceID.equals(serviceID))
                        {
                            request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
                            // An empty JSON object stands in for request data, since there is no
                            // request to fetch.
                            request.setAttribute("SDPJson", new JSONObject());
                            request.setAttribute("menuID", menuId);
                        }
                    }
                }
                return mapping.findForward("default");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mapping.findForward("AuthError");
    }

    /**
     * Builds the path as root/integration/resources/[service subfolder]/file and returns the
     * file's text, or "" on any failure.
     */
    protected String getHTMLContent(JSONObject requestMenuJson)
    {
        try
        {
            String htmlFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"integration";
            // For example, a menu with no SERVICEID and HTML_LOAD "a.html" resolves to
            // root/integration/resources/a.html, with no subfolder.
            if(requestMenuJson.has("SERVICEID"))
            {
                Long menuServiceID = requestMenuJson.getLong("SERVICEID");
                Long admpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
                Long dcserviceID = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
                Long pmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro");
                // Each service ID is looked up by integration name on every call; the menu's
                // SERVICEID is compared against them in order and the first match picks the
                // subfolder.
                Long pam360ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("PAM360");
                Long mdmServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                Long site24x7ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration");
                Long kmpServiceId = IntegrationUtil.getInstance().getIntegrationServiceID("Key Manager Plus");

                if(menuServiceID.equals(admpServiceID))
                {
                    htmlFilePath += File.separator+"resources"+File.separator+"admp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if(menuServiceID.equals(dcserviceID))
                {
                    // For the device-management service, DC_TOOLS takes precedence over HTML_LOAD
                    // when both are present.
                    if(requestMenuJson.has("DC_TOOLS"))
                    {
                        htmlFilePath += File.separator+"resources"+File.separator+"dc"+File.separator+requestMenuJson.get("DC_TOOLS").toString();
                    }
                    else
                    {
                        htmlFilePath += File.separator+"resources"+File.separator+"dc"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                    }
                }
                else if(menuServiceID.equals(pmpServiceID))
                {
                    htmlFilePath += File.separator+"resources"+File.separator+"pmp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if(menuServiceID.equals(pam360ServiceID))
                {
                    StringBuilder htmlFilePathBuilder = new StringBuilder(htmlFilePath);
                    htmlFilePathBuilder.append(File.separator).append("resources")
                                       .append(File.separator).append("pam360")
                                       .append(File.separator).append(requestMenuJson.get("HTML_LOAD").toString());

                    htmlFilePath = htmlFilePathBuilder.toString();
                }
                else if(menuServiceID.equals(mdmServiceID))
                {
                    htmlFilePath += File.separator+"resources"+ File.separator+"mdmp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if(menuServiceID.equals(site24x7ServiceID))
                {
                    htmlFilePath += File.separator+"resources"+ File.separator+"site24x7" +File.separator+ requestMenuJson.getString("HTML_LOAD");
                }
                else if(menuServiceID.equals(kmpServiceId)){
                    // If SERVICEID matches none of the IDs above, the path stays at
                    // root/integration, so the read below fails and the method returns "".
                    htmlFilePath += File.separator+"resources"+ File.separator+"kmp" +File.separator+ requestMenuJson.getString("HTML_LOAD");
                }
            }
            else
            {
                htmlFilePath += File.separator+"resources"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
            }

            logger.log(Level.FINE, "Html file path is: {0}", htmlFilePath);
            try(BufferedReader reader = new BufferedReader(new FileReader (htmlFilePath)))
            {
                String         line = null;
                StringBuilder  stringBuilder = new StringBuilder();
                String         ls = System.getProperty("line.separator");

                // Every line, including the last, is followed by the platform line separator, so
                // non-empty output ends with one and an empty file yields "".
                while((line = reader.readLine()) != null ) {
                    stringBuilder.append(line);
                    stringBuilder.append(ls);
                }
                return stringBuilder.toString();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the request's JSON in three steps: it fetches the details map, converts it to a JSON
     * string with status "Success", and passes that string through getResourceInfoInJSON before
     * parsing it. It returns null if any step throws.
     */
    protected JSONObject fetchEntityAsJSON(Long entityId,HashMap additionalProps)
    {
        try
        {
            LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
            String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
            entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(), entityJSONString);
            JSONObject jsonObject = new JSONObject(entityJSONString);
            return jsonObject;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Issues a GET for the "request" entity through the v3 API and returns the "request" object
     * from its result, or null if the call or the lookup throws.
     */
    protected JSONObject fetchV3EntityAsJSON(Long entityId)
    {
        JSONObject request_json = null;
        try
        {
            request_json = SDPAPIUtil.invokeGetAPI("request", entityId, null, null, true, true, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return request_json;
    }
}
