/*
 * Serves the data calls behind the product overview page, for administrators only. GET either
 * builds the overview JSON, stores it in the session and redirects to /Overview.do, or writes
 * license info, recent queries or the current user's email as JSON text. POST either stores the
 * overview form and posts it, or saves proxy settings and posts through the proxy, and then writes
 * back an integer status. Both handlers use the same gate: SDAdmin permission, the
 * Product_Overview flag equal to "true", and not rebranded. The session attribute
 * productOverviewJSON is what OverviewAction reads to decide whether to send the browser back here
 * for data.
 */
package com.calvodex.servicedesk.overview;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewServlet extends HttpServlet 
{
    /**
     * Shared by both handlers. Failures are logged at SEVERE with only the exception message, and
     * the client gets no error body.
     */
    private static Logger logger = Logger.getLogger(OverviewServlet.class.getName());
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        try 
        {   
            // Rebrand installs are sent to the home page's my_view instead of the overview.
            if (RebrandUtil.getInstance().isRebrand()) 
            {
                response.sendRedirect("/HomePage.do?view_type=my_view");
            }
            // Only the exact string "true" in this Product_Overview setting enables the overview
            // actions below.
            String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview","Product_Overview");
            // All three checks must pass, and permission is checked first. If any check fails, the
            // request goes to the AuthError page.
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && toShowProductOverview.equals("true") && !SDDataManager.getInstance().isRebranded())
            {
                // Passing true creates a session if none exists, so the "get" branch always has a
                // session to store the JSON in.
                HttpSession session = request.getSession(true);
                String action = request.getParameter("action");
                // The action parameter picks one branch. A missing or unknown action matches none
                // of them, so nothing is written and the response ends empty.
                if ("get".equals(action)) 
                {
                    JSONObject productOverviewJSON = OverviewUtil.getOverviewJSON();
                    // OverviewAction looks for this attribute. While it is absent, that action
                    // forwards back to its data path instead of showing the page.
                    session.setAttribute("productOverviewJSON",productOverviewJSON);
                    String isFirstLogin = request.getParameter("isFirstLogin");
                    // The first-login flag survives the redirect only when the parameter is
                    // exactly "true". Any other value, or none, redirects to the plain URL.
                    if("true".equals(isFirstLogin))
                    {
                        response.sendRedirect("/Overview.do?isFirstLogin=true");
                    }
                    else
                    {
                        response.sendRedirect("/Overview.do");
                    }
                }
                else if ("getLicenseInformation".equals(action)) 
                {
                    JSONObject licenseInfo = OverviewUtil.getLicenseInfoJSON(request);
                    // The JSON is sent as text/plain in UTF-8, and print writes the object's JSON
                    // text.
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(licenseInfo);
                }
                else if ("getRecentQueries".equals(action)) 
                {
                    String postedFlag = request.getParameter("postedFlag");
                    // Anything other than exactly "true", including a missing parameter, becomes
                    // false.
                    Boolean postedFlagBoolean = "true".equals(postedFlag);
                    JSONArray recentQueries = OverviewUtil.getRecentQueries(postedFlagBoolean);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(recentQueries);
                }
                else if ("getUserEmailID".equals(action)) 
                {
                    // Looks up the email stored for the current user's id.
                    String businessEmail = ServiceDeskUtil.getInstance().getUserEMailID(ServiceDeskUtil.getInstance().getUserId());
                    if (businessEmail == null) 
                    {
                        // org.json's put drops a key whose value is null, so the empty string
                        // keeps USERBUSINESSEMAIL present in the reply.
                        businessEmail = "";
                    }
                    JSONObject businessEmailJSON = new JSONObject();
                    businessEmailJSON.put("USERBUSINESSEMAIL",businessEmail);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(businessEmailJSON);
                }
            }
            else
            {
              response.sendRedirect("/AuthError.jsp");
            }
        }
        catch (JSONException j) 
        {
            // This catch comes before the general Exception catch, so JSON errors are logged under
            // their own message. Neither catch writes to the response.
            logger.log(Level.SEVERE,"Exception in creation of the JSONObject businessEmailJSON within the method doGet: {0}",j.getMessage());
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE,"Exception in checking if the user has the required permissions or obtaining the value of toShowProductOverview from the GlobalConfig table within the method doGet: {0}",e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        
        try 
        {   
            if (RebrandUtil.getInstance().isRebrand()) 
            {
                response.sendRedirect("/HomePage.do?view_type=my_view");
            }
            String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview","Product_Overview");
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && toShowProductOverview.equals("true") && !SDDataManager.getInstance().isRebranded())
            {
                // Status stays 0 when the action is neither store nor proxy, or when the proxy
                // branch throws. A 0 is then written like any other result.
                int status = 0;
                String action = request.getParameter("action");
                if ("store".equals(action)) 
                {
                    String businessEmail = request.getParameter("businessEmail");
                    String requestMessage = request.getParameter("requestMessage");
                    // The free-text message goes through getCleanHTML before it is stored. The
                    // email and modules values are stored as received.
                    requestMessage = StringUtil.getInstance().getCleanHTML(requestMessage);
                    String modulesInterestedIn = request.getParameter("modulesInterestedIn");
                    OverviewUtil.addOverviewFormData(businessEmail,requestMessage,modulesInterestedIn);
                    // The form data is saved first, then postToCreator runs, and its integer
                    // result becomes the reply.
                    status = OverviewUtil.postToCreator();
                }
                else if ( "proxy".equals(action) ) 
                {
                    // ProxySettingsUtil takes the wrapped request rather than the raw one.
                    SDRequestWrapper sdrequest = new SDRequestWrapper(request);
                    // This inner try means a proxy failure is logged here while status stays 0.
                    // The "0" reply below is still written.
                    try
                    {
                     ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdrequest);
                     status = OverviewUtil.postToCreatorViaProxy();
                    }
                    catch ( Exception e ) 
                    {
                        logger.log(Level.SEVERE,"Exception in adding/updating the proxy settings within the method doPost: {0}",e.getMessage());
                    }
                }
                logger.log(Level.FINE,"Internet Connectivity Status: {0}",status);
                response.setContentType("text/plain");
                // Adding "" turns the int into decimal text, so a status of 0 reaches the client
                // as "0".
                response.getWriter().write(status + "");
            }
            else
            {
              response.sendRedirect("/AuthError.jsp");
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE,"Exception in checking if the user has the required permissions or obtaining the value of toShowProductOverview from the GlobalConfig table within the method doPost: {0}",e.getMessage());
        }
    }

    @Override
    public String getServletInfo() 
    {
        return "Servlet for Product Overview within Application";
    }
}
