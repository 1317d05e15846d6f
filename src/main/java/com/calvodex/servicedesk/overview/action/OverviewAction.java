/*
 * Chooses the view for the overview page. On first server login, and when not rebranded, it first
 * runs diffSDUserPersPopulator. When the overview flag is "true" and the install is not rebranded,
 * it checks the session for productOverviewJSON, which OverviewServlet's "get" action stores
 * there. Without that JSON it forwards to the "data" mapping, adding isFirstLogin when asked, so
 * the data gets loaded. With it, it sets the tab label, resets first-login status and returns
 * "success". Otherwise it returns "failure".
 */
package com.calvodex.servicedesk.overview.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.overview.OverviewUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class OverviewAction {
    
    /**
     * These forward names must match the forwards defined for this action's mapping.
     */
    private static final String SUCCESS = "success";
    private static final String FAILURE = "failure";
    private static final String DATA = "data";
    private static Logger logger = Logger.getLogger(OverviewAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String isFirsLoginFromGC = null;
        // A failure reading ISFIRSTLOGIN or running the populator is logged, and the request still
        // goes on to the overview checks.
        try 
        {
           isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN","Server_StartUp");
           if("true".equals(isFirsLoginFromGC) && !SDDataManager.getInstance().isRebranded())
           {
               EventNotificationUtil.getInstance().diffSDUserPersPopulator();
           }
        }
        catch (Exception e)
        {   
            logger.log(Level.SEVERE,"Exception in obtaining the value of isFirstLogin parameter in the method execute: {0}",e.getMessage());
        }
        String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview","Product_Overview");
        if ("true".equals(toShowProductOverview) && !SDDataManager.getInstance().isRebranded())
        {
            HttpSession session = request.getSession(true);
            JSONObject productOverviewJSON = (JSONObject) session.getAttribute("productOverviewJSON");
            if ( productOverviewJSON == null ) 
            {   
                // A new ActionForward copies the data forward's path and redirect flag, so setPath
                // below changes only this copy and not the mapping's forward.
                ActionForward dataForwardObject = new ActionForward(mapping.findForward(DATA).getPath() , mapping.findForward(DATA).getRedirect() );
                StringBuilder path = new StringBuilder(dataForwardObject.getPath());
                String isFirstLogin = request.getParameter("isFirstLogin");
                if("true".equals(isFirstLogin))
                {
                    // The suffix starts with "&", so the data forward's path must already hold a
                    // query string. For example, "/x?a=b" becomes "/x?a=b&isFirstLogin=true".
                    path.append("&isFirstLogin=true");
                    dataForwardObject.setPath(path.toString());
                    return dataForwardObject;
                }
                // Without the first-login flag, the mapping's own data forward is returned
                // unchanged.
                return mapping.findForward(DATA);
            }
            
            // The tab label comes from the request's resource bundle, key sdp.header.admin.
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // First-login status is reset only once the overview JSON exists, that is, only when
            // the page is really shown.
            OverviewUtil.resetFirstLoginStatus(request);
            if (RebrandUtil.getInstance().isRebrand()) 
            {
                response.sendRedirect("/HomePage.do?view_type=my_view");
            }
            return mapping.findForward(SUCCESS);
        }

       // Reached when the flag is not exactly "true" or the install is rebranded.
       return mapping.findForward(FAILURE);
    }
}
