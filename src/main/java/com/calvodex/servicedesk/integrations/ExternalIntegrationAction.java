/*
 * Routes an integration request to one outcome based on its parameters, checked in a fixed order:
 * a calendar call that writes plain text straight to the response, then a plugin whose name
 * matches serviceName, then an id_token sign-in whose state selects the validator. The first
 * matching case returns. Exceptions from the plugin lookup are only printed, so a failed lookup
 * falls through to the token checks. A request that matches none of these ends at the authError
 * forward.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.PluginHandler;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExternalIntegrationAction {
        public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
            HttpServletResponse response)throws Exception {
        request.getQueryString();
                // The calendar case answers directly and returns null, so no forward is used. When
                // the util returns null, nothing is written at all.
                if(request.getParameter("serviceName") != null && "msCalendar".equals(request.getParameter("serviceName"))){
                    JSONObject result = CalendarIntegrationUtil.getInstance().msCalendar(request,null);
                    if(result != null){
                        PrintWriter pw= response.getWriter();
                        response.setContentType("text/plain");
                        pw.println(result.optString("content"));//writing response
                        pw.close();
                    }
                    return null;
                }
                try{
                    // Only a handler entry whose name equals serviceName is authenticated for the
                    // current user. Any other entry falls through to the token checks below.
                    JSONObject integrationObject = PluginHandler.getInstance().getHandler(request.getParameter("serviceName"));
                    if(integrationObject.has("handler")) {
                        String pluginName = integrationObject.optString("name");
                        if(request.getParameter("serviceName") !=null && pluginName.equals(request.getParameter("serviceName"))) {
                            if(PluginHandler.getInstance().handlePluginUserAuthentication(request, ServiceDeskUtil.getInstance().getUserId(), pluginName)){
                                return mapping.findForward("authSuccess");
                            }
                            return mapping.findForward("authFailure");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
        
                    // An id_token with state MSwLogin is validated by MicrosoftTeamsHandler.
                    // Either a null object ID or a failed mapping to the current user gives
                    // authFailure.
                    if(request.getParameter("id_token") != null && "MSwLogin".equals(request.getParameter("state"))){
                        String idToken = request.getParameter("id_token");
                        String objectID = MicrosoftTeamsHandler.getInstance().validateIDToken(idToken);
                        if(objectID!=null && MicrosoftTeamsHandler.getInstance().mapSDPUser(objectID, ServiceDeskUtil.getInstance().getUserId())){
                            return mapping.findForward("authSuccess");
                        }
                        else{
                            return mapping.findForward("authFailure");
                        }
                    }
                    else if(request.getParameter("id_token") != null && "OutLookLogin".equals(request.getParameter("state"))){
                        String idToken = request.getParameter("id_token");
                        String objectID = MSUtil.getInstance().validateIDToken("outlookOffice",idToken);
                        if(objectID!=null && MSUtil.getInstance().mapSDPUser("outlookOffice", objectID, ServiceDeskUtil.getInstance().getUserId())){
                            return mapping.findForward("outlookOffice-authSuccess");
                        }
                        else{
                            return mapping.findForward("authFailure");
                        }
                    }
                
            return mapping.findForward("authError");
        }
}
