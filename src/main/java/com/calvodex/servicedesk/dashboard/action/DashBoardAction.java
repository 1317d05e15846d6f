/*
 * Serves the dashboard page and its save actions from one request handler. execute first gates on
 * the Dashboard module, on the user's permitted views (with an exception for shared embedded
 * widgets) and on technician status. The saveRefreshTime, saveConfig, saveSite and
 * saveSupportGroups actions then write user preferences and return early. Every other request
 * resolves a site and support-group selection, builds widget JSON for the requested built-in view
 * and forwards to a page. Across requests the code shares the DASHBOARD-SITE preference and the
 * DASHBOARD-QUEUEIDS preference, which holds JSON pointing at a stored select query;
 * insertAndGetQueryIdForSelectedQueues creates that query, and removeOldAndAddNewQueuePreference
 * deletes the old one before writing the new value.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardAction {

    private static Logger logger = Logger.getLogger(DashBoardAction.class.getName());

    /**
     * Single entry point; the "action" parameter picks the branch. It returns null after writing
     * straight to the response, or a forward name: "AuthError", "loadWidgets" for getConfig,
     * "viewDashBoard", or "dashboardViewPage" for custom views. Exceptions not caught below
     * propagate to the caller.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // With the Dashboard module disabled, it returns null before any other check and sets
        // nothing on the response here.
        if (!sdUtil.isModuleEnabled("Dashboard")) {
            return null;
        }
        boolean isWidgetShared = false;
        // A user with no permitted dashboard views may go on only when embedding a widget, the
        // dashboard is widget-shared and that widget is itself shared. Example: widget=Graph_15
        // and view=DashboardView_3 give widgetId "15" and dashboardId "3". A widget id that is not
        // numeric after stripping makes Long.parseLong throw out of execute.
        if (ManagerialDashBoardUtil.getInstance().getUserPermittedAllViewIdList().size() == 0) {
            if ("embedWidget".equals(request.getParameter("action"))) {
                String widgetId = StringUtils.replace(StringUtils.replace(request.getParameter("widget"), "Table_", ""),"Graph_", "");
                String dashboardId = StringUtils.replace(request.getParameter("view"), "DashboardView_","");
                if (ManagerialDashBoardUtil.getInstance().isWidgetSharedDashboard(dashboardId)) {
                    isWidgetShared = ManagerialDashBoardUtil.getInstance().isWidgetShared(Long.parseLong(widgetId));
                }
            }
            if (!isWidgetShared) {
                return mapping.findForward("AuthError");
            }
        }
        // Non-technicians may only ask for custom views carrying the DashboardView_ prefix; a
        // missing view parameter passes here and is resolved further down.
        boolean isTechUser = HdServiceDeskUtil.getInstance().isTechnician();
        if(!isTechUser){
            String dashboardId = request.getParameter("view");
            if(dashboardId != null && !dashboardId.startsWith("DashboardView_")){
            	return mapping.findForward("AuthError");
            }
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboard"));
        request.setAttribute("isNewPage", "true");
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        String action = request.getParameter("action");
        AccessTheChange cmAcc = AccessTheChange.getInstance();
        // Refresh time is technician-only and must be one of the whitelisted minute values. The
        // whitelist is matched against the raw parameter, so " 5" matches \d+ after trim but is
        // still rejected with 412.
        if ("saveRefreshTime".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            String refreshInterval = request.getParameter("refreshTime");
            ArrayList<String> possibleRefreshIntervals = new ArrayList<>(Arrays.asList("0", "5", "10", "15", "20", "30"));
            if (refreshInterval != null && refreshInterval.trim().matches("\\d+") && possibleRefreshIntervals.contains(refreshInterval)) {
                HdServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-REFRESH-TIME", refreshInterval.trim());
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", " Refresh interval set into " + refreshInterval, " minutes by user : " + ServiceDeskUtil.getInstance().getUserId(), 2, 1);
            } else {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Invalid refreshTime value");
            }
            return null;
        } 
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Saving a layout falls back to the user's stored default view when no view is given.
        // SDAdmin and SDSiteAdmin may save any view, a user whose default project role is Project
        // Admin may save ProjectHome, and SDCo-ordinator may save Dashboard1; anyone else gets
        // 401.
        if ("saveConfig".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            String view = request.getParameter("view");
            if (view == null) {
                Long accountId = AuthenticationUtil.getAccountID();
                view = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-DEFAULT-VIEW");
            }
            if (request.isUserInRole("SDAdmin") || request.isUserInRole("SDSiteAdmin")  || ("ProjectHome".equals(view) && "Project Admin".equals(HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId))) || ("Dashboard1".equals(view) && request.isUserInRole("SDCo-ordinator"))) {
                // OK
            } else {
                logger.log(Level.SEVERE,"User {0} do not have permission for the view {1}", new Object[]{ServiceDeskUtil.getInstance().getUserId(),view});
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return mapping.findForward(null);
            }
            String newConfig = request.getParameter("new_config");
            // The string returned by saveCustomization is written unchanged as the JSON attachment
            // body.
            String dummyVsActualId = ManagerialDashBoardUtil.getInstance().saveCustomization(request, null,view, newConfig);
            ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Widget Customization done for the view : "+view, "", 2, 2);
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(dummyVsActualId);
            return mapping.findForward(null);
        } else if ("saveSite".equals(action) || "saveSupportGroups".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            if ( sdpAuthUtil.isUserPermitted(request, "ViewRequests") || cmAcc.isCommonOperationsAllowed() || sdpAuthUtil.isUserPermitted(request, "ViewProblems")) {
                Long accountId = AuthenticationUtil.getAccountID();
                if ("saveSite".equals(action)) {
                    // Changing the site is accepted only over POST; any other method is sent to
                    // AuthError.
                    if (!"POST".equals(request.getMethod())) {
                        return mapping.findForward("AuthError");
                    }
                    String prevSelectedSiteIdStr = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
                    String siteIdStr = request.getParameter("siteId");
                    boolean siteIdValidationStatus = false;
                    // An empty siteId falls back to "0" for all-access technicians and "-2"
                    // otherwise, and these defaults skip validation. A supplied "-2" is always
                    // accepted; any other value must pass isSiteAllowedForTechnician.
                    if (siteIdStr == null || siteIdStr.trim().isEmpty()) {
                        siteIdStr = ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userId) ? "0" : "-2";
                        siteIdValidationStatus = true;
                    } else {
                        siteIdValidationStatus = "-2".equals(siteIdStr) ||
                                                isSiteAllowedForTechnician(siteIdStr);
                    }
                    if(siteIdValidationStatus){
                        ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdStr);
                        // A real site change resets the group selection: with null queueIds,
                        // addSupportGroupsIntoUserPreference deletes the old stored query and
                        // writes an empty preference. On the first save, when no previous site was
                        // stored, the groups are left as they are.
                        if (prevSelectedSiteIdStr != null && !prevSelectedSiteIdStr.equals(siteIdStr)) {
                            addSupportGroupsIntoUserPreference(request, response, siteIdStr, null);
                        }
                    } else {
                        logger.log(Level.SEVERE, "User not permitted to set siteId : {0} for dashboard.", siteIdStr);
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                } else {//saveSupportGroups
                    if (!sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                        logger.log(Level.SEVERE, "saveSupportGroups action is not permitted for this user {0}", userId);
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return mapping.findForward(null);
                    }
                    String siteIdStr = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
                    // The group list is filtered against the stored site, which defaults by the
                    // same 0/-2 rule as saveSite.
                    siteIdStr = siteIdStr != null ? siteIdStr: ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userId) ? "0" : "-2";
                    
                    String queueIdStr = request.getParameter("queueIds");
                    
                    // queueIds must be a JSON array of strings. A missing or malformed parameter
                    // makes the JSONArray constructor throw out of execute.
                    JSONArray jsonIds = new JSONArray(queueIdStr);

                    String[] queueIds = new String[jsonIds.length()];

                    for (int i = 0; i < jsonIds.length(); i++) {
                        queueIds[i] = jsonIds.getString(i);
                    }
                    
                    if (queueIds != null) {
                        addSupportGroupsIntoUserPreference(request, response, siteIdStr, queueIds);
                    }
                } 
            }else{
                    logger.log(Level.SEVERE, "saveSiteSupportGroups action is not permitted for this user {0}", userId);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return mapping.findForward(null);
            }
            return mapping.findForward(null);
        }
        // View gate for everything past the save actions: MSPDashboardOwner, or the dashboard
        // header tab when the request is not in shared-widget mode. Otherwise only an embedded
        // shared widget gets through, and a missing widget parameter leaves the request
        // unauthorised.
        if (sdpAuthUtil.isUserPermitted(request, "MSPDashboardOwner") || (ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab() && !isWidgetShared)) {
            //allowed
        } else {
            boolean isAuthorized = false;
            if("embedWidget".equals(request.getParameter("action"))){
                String widgetParam = request.getParameter("widget");
                if(widgetParam != null){
                    String widgetId =  widgetParam.replace("Table_", "").replace("Graph_", "");
                    isAuthorized = ManagerialDashBoardUtil.getInstance().isWidgetShared(Long.parseLong(widgetId));
                }
            }
            if(!isAuthorized){
                logger.log(Level.SEVERE, "You are not authorized to view this page");
                return mapping.findForward("AuthError");
            }
        }
        Long accountId = AuthenticationUtil.getAccountID();
        SDResourceBundle bnd = new SDResourceBundle(request);
        String siteId = null;
        String siteParam = request.getParameter("site");
        // The literal string "null" counts as no site parameter. A site the technician may not use
        // is logged and ignored, so the stored preference is used instead of rejecting the
        // request.
        boolean isSiteParamGiven = siteParam != null && !"null".equals(siteParam);
        if (isSiteParamGiven && !"-2".equals(siteParam) && !isSiteAllowedForTechnician(siteParam)) {
            logger.log(Level.SEVERE, "User not permitted to view siteId : {0} in dashboard.", siteParam);
            isSiteParamGiven = false;
        }
        if (isSiteParamGiven) {//saved site value
            siteId = siteParam;
            // Views rendered inside an external frame do not overwrite the user's stored site.
            if (!"true".equals(request.getParameter("externalframe"))) {
                ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteId);
            }
        } else {//site not set
            String fromPref1 = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");

            // Fallback site: "0" for SDAdmin or all-access technicians and "-2" for everyone else.
            // The resource keys used below label 0 as all sites, -1 as organization default and -2
            // as all my sites.
            String siteIdBackup = (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()))) ? "0" : "-2";

            // The stored site is re-validated on each view. A positive id must still have a name
            // and be accessible. 0 needs all-access or SDAdmin, -1 needs all-access or
            // ViewRequestsNotInAnySite, and -2 is dropped for all-access users so they get "0".
            // Example: a technician without all-access whose preference is "0" is reset to "-2",
            // and their group preference is cleared.
            if (fromPref1 != null && !fromPref1.equals("null")) {
                try {
                    long siteIdFromPref = Long.parseLong(fromPref1);
                    if (siteIdFromPref > 0) {
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(siteIdFromPref);
                        if (siteName == null || !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteIdFromPref)) {
                            fromPref1 = null;
                            ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdBackup);
                            removeOldAndAddNewQueuePreference(request, "");
                        }
                    } else {
                        boolean isAllAccessTech = (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())));
                        boolean isNotAssocAnySitePermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite");
                        boolean isSDAdmin = request.isUserInRole("SDAdmin");
                        if (((siteIdFromPref == 0) && ((!isAllAccessTech)&& (!isSDAdmin)))|| (siteIdFromPref == -1) && ((!isAllAccessTech) && (!isNotAssocAnySitePermitted)) || ((siteIdFromPref == -2) && isAllAccessTech)) {
                            fromPref1 = null;
                            ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdBackup);
                            removeOldAndAddNewQueuePreference(request, "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fromPref1 = null;
                }
            }
            if (fromPref1 != null && !fromPref1.equals("null")) {
                siteId = fromPref1;
            } else {
                siteId = siteIdBackup;
            }
        }
        long siteIdInLong = Long.parseLong(siteId);
        // Maps the special ids 0, -1 and -2 to localized labels; any other id is looked up as a
        // site name.
        String selectedSiteName = (siteIdInLong == 0) ? bnd.getString("sdp.reports.globalview.allsites") : (siteIdInLong == -1) ? bnd.getString("sdp.admin.org.technician.organizationdefault") : (siteIdInLong == -2) ? bnd.getString("sdp.common.site.allmysite") : sdUtil.getSiteName(Long.valueOf(siteIdInLong));
        String viewType = request.getParameter("viewType");
        // Site and group details are attached when no viewType parameter is given, or when
        // sitereq=true.
        boolean siteAndGroupDetailsReq = viewType == null || Boolean.parseBoolean(request.getParameter("sitereq"));
        
        // Without a viewType, the view parameter is used, then the user's default dashboard view.
        if (viewType == null) {

            String view = request.getParameter("view");
            if (view == null) {
                viewType = ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
            } else {
                viewType = view;
            }
        }
        String forwardTo = "getConfig".equals(action) ? "loadWidgets" : "viewDashBoard";
        if (siteAndGroupDetailsReq) {
            JSONArray selectedQueueIdJsonStr = new JSONArray();
            String groupParam = request.getParameter("groups");
            // In an external frame, the groups parameter is a comma-separated list of queue ids
            // turned into {id, name} objects from the cached queue definitions, and "0" means no
            // groups. Example: groups=4,7 gives two nodes with ids "4" and "7". Outside a frame,
            // the stored preference is used.
            if(groupParam != null && "true".equals(request.getParameter("externalframe"))){
                if(!"0".equals(groupParam)){
                    String[] groups = groupParam.split(",");
                    for(int i=0, groupLength = groups.length; i< groupLength; i++){
                        String groupName = getGroupName(Long.parseLong(groups[i]));
                        JSONObject node = new JSONObject();
                        node.put("id", groups[i]);
                        node.put("name", groupName);
                        selectedQueueIdJsonStr.put(node);
                    }
                }
            }else{
                selectedQueueIdJsonStr = getPrevSelectedQueuesForDashboard(request, siteId);
            }
            request.setAttribute("selectedGroups", selectedQueueIdJsonStr);
            request.setAttribute("selectedSite", new JSONObject().put("id", siteId).put("name", selectedSiteName));
        }
        
        boolean hasRequestModuleReports = false;
        boolean hasChangeModuleReports = false;
        
        JSONObject completeDetailsJson = new JSONObject();
        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        long dashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId(viewType);
        ManagerialDashBoardUtil.getInstance().isWidgetSharedDashboard(String.valueOf(dashboardId));
        // Each built-in view checks its own permission. On failure it sets 401, clears the
        // permitted-views cache and forwards to AuthError. On success it fills default_widgets
        // plus custom_report and custom_widget.
        if ("assetHome".equals(viewType)) {
            if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS") || sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder")) {
                List<JSONObject> allWidgets = DashBoardUtil.getInstance().getDefaultWidgetDetailsForAsset(request, accountId, siteId);
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForAssets(true);
                ArrayList customWidgets = ManagerialDashBoardUtil.getInstance().getCustomAppWidgetDetailsForDashboard();
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_report", new JSONArray(reportWidgets));
                completeDetailsJson.put("custom_widget", new JSONArray(customWidgets));
            }else{
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if("ProjectHome".equals(viewType)){
            if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
                Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Project");
                List<JSONObject> allWidgets = getDefaultWidgetDetailsForProject(idVsDashboardEnumMap, accountId, siteId, bnd, request);
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForProjects(true);
                ArrayList customWidgets = ManagerialDashBoardUtil.getInstance().getCustomAppWidgetDetailsForDashboard();
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_report", new JSONArray(reportWidgets));
                completeDetailsJson.put("custom_widget", new JSONArray(customWidgets));
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if ("Dashboard1".equals(viewType)) {
            if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                 Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Request");
                List<JSONObject> allWidgets = getDefaultWidgetDetailsForDashboard1(idVsDashboardEnumMap, accountId, siteId, bnd, request);
                hasRequestModuleReports = true;
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForHelpdesk(true);
                ArrayList customWidgets = ManagerialDashBoardUtil.getInstance().getCustomAppWidgetDetailsForDashboard();
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_report", new JSONArray(reportWidgets));
                completeDetailsJson.put("custom_widget", new JSONArray(customWidgets));
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if("BirdsView".equals(viewType)){
    	if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewChanges") || sdpAuthUtil.isUserPermitted(request, "ViewProblems")) {
    		ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForProblemAndChange(true);
            ArrayList customWidgets = ManagerialDashBoardUtil.getInstance().getCustomAppWidgetDetailsForDashboard();
            List<JSONObject> allWidgets = getDefaultWidgetDetailsForBirdsView(request,accountId,siteId);
            hasChangeModuleReports = true;
            completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
            completeDetailsJson.put("custom_report", new JSONArray(reportWidgets));
            completeDetailsJson.put("custom_widget", new JSONArray(customWidgets));
    	}else{
    		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    		ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
    		return mapping.findForward("AuthError");
    	}
    } else if ("MSP_Executive".equals(viewType)) {
            if (sdpAuthUtil.isUserPermitted(request, "MSPDashboardOwner")) {
                Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("MSP_Executive");
                List<JSONObject> allWidgets = getDefaultWidgetDetailsForMSPExecutive(idVsDashboardEnumMap, accountId, siteId, bnd, request);
                hasRequestModuleReports = false;
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForMSP_Executive(true);
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if ("Customer".equals(viewType)) {
            if (sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                
                // The Customer view concatenates default widgets of four modules in a fixed order:
                // Customer, AccountContract, Solution, Requester.
                Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Customer");
                List<JSONObject> allWidgets = getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request);
                
                idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("AccountContract");
                allWidgets.addAll(getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request));
                
                idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Solution");
                allWidgets.addAll(getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request));
                
                idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Requester");
                allWidgets.addAll(getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request));
                
                hasRequestModuleReports = false;
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForSCPCustomer(true);
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));                
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if ("AllBU".equals(viewType)) {
            // AllBU also needs the ENABLEDDASHBOARD/ALLBU global flag to be true.
            if (sdpAuthUtil.isUserPermitted(request, "ViewRequests") && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU")) {
                Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("AllBU");
                List<JSONObject> allWidgets = getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request);
                idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("AllBUAccountContract");
                allWidgets.addAll(getDefaultWidgetDetailsForSCPDashBoard(idVsDashboardEnumMap, accountId, siteId, bnd, request));
                hasRequestModuleReports = false;
                ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForSCPAllBU(true);
                completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
                completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                return mapping.findForward("AuthError");
            }
    } else if (viewType.startsWith("DashboardView_")) {
            request.setAttribute("viewType", viewType);            
            return mapping.findForward("dashboardViewPage");
    } else {
            // An unknown viewType sends 400 through sendError, then still returns the AuthError
            // forward.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong viewType : " + viewType);
            return mapping.findForward("AuthError");
        }
      // Only built-in views reach this point, so only they become the user's default view, and
      // only outside an external frame.
      if (!"true".equals(request.getParameter("externalframe"))) {
            HdServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-DEFAULT-VIEW", viewType);            
        }
        completeDetailsJson.put("viewname", viewType);
        completeDetailsJson.put("shareType", 3l);
        completeDetailsJson.put("id", dashboardId);
        // Points the page's publish action back at the saveConfig branch of execute.
        request.setAttribute("PublishBaseUrl", "/DashBoard.do?action=saveConfig");
        request.setAttribute("widgetdetails", completeDetailsJson);
        request.setAttribute("hasRequestModuleReports", hasRequestModuleReports);
        request.setAttribute("hasChangeModuleReports", hasChangeModuleReports);
        String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(viewType);
        request.setAttribute("widgetconfig", widgetDimensionJSONString);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        return mapping.findForward(forwardTo);
    }
    
    /**
     * Reads QUEUENAME for a queue id from the cached queue DataObject; it is used only for the
     * external-frame groups list.
     */
    private String getGroupName(Long id) throws Exception {
        DataObject queueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
        Criteria idCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, QueryConstants.EQUAL);
        Object name =  queueDO.getValue("QueueDefinition", "QUEUENAME", idCriteria);
        return name != null ? (String) name : null;
    }
    
    /**
     * Collects the "id" of each object in the array; optString turns a missing id into "", and
     * duplicate ids collapse into one entry.
     */
    private HashSet<String> getGroupIdSet(JSONArray groupArr) throws Exception{
        HashSet<String> set = new HashSet<>();
        for(int i=0; i< groupArr.length(); i++){
            set.add( groupArr.getJSONObject(i).optString("id"));
        }
        return set;
    }

    /**
     * SDAdmin and all-access technicians may use any site. For other users, 0 is checked against
     * all-access again and so is refused, -1 needs the ViewRequestsNotInAnySite role, and any
     * other id must be among the user's SDP_REQUEST sites. A null id is refused unless the user is
     * SDAdmin, and a non-numeric id makes new Long throw.
     */
    private boolean isSiteAllowedForTechnician(String siteId) throws Exception {
        boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        if (!permitted && siteId != null) {
            Long siteIdInLong = new Long(siteId);
            permitted = ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId());// user having All mysite access
            if (!permitted) {
                permitted = siteIdInLong == 0 ? ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()) :
                        (siteIdInLong == -1) ? ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") :
                        ServiceDeskUtil.getInstance().getSites((Long) null, "SDP_REQUEST").contains(siteIdInLong);
            }
        }
        return permitted;
    }

    /**
     * Returns an empty list when the Requests module is disabled. Otherwise it builds one JSON
     * object per map entry, passing the map key as the widget id string and tagging it with the
     * enum constant name, in the map's iteration order.
     */
    private List<JSONObject> getDefaultWidgetDetailsForDashboard1(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd, HttpServletRequest request) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            return allWidgets;
        }
        Iterator<Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
        while (itr.hasNext()) {
            Entry entry = itr.next();
            Integer id = (Integer) entry.getKey();
            DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
            JSONObject widgetData = dashboardEnum.getWidgetDetailJson(request, bnd, accountId, siteId, id.toString());
            widgetData.put("widgetName", dashboardEnum.name());
            allWidgets.add(widgetData);
        }
        return allWidgets;
    }

    /**
     * Same per-entry build as the Dashboard1 widgets, but gated on the MSPDashboardOwner role
     * instead of a module.
     */
    private List<JSONObject> getDefaultWidgetDetailsForMSPExecutive(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd, HttpServletRequest request) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner")) {
            return allWidgets;
        }
        Iterator<Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
        while (itr.hasNext()) {
            Entry entry = itr.next();
            Integer id = (Integer) entry.getKey();
            DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
            JSONObject widgetData = dashboardEnum.getWidgetDetailJson(request, bnd, accountId, siteId, id.toString());
            widgetData.put("widgetName", dashboardEnum.name());
            allWidgets.add(widgetData);
        }
        return allWidgets;
    }

    /**
     * Keeps each entry whose module passes checkUserModulePermission. That method returns true in
     * this class, so every entry is kept unless a subclass overrides it.
     */
    private List<JSONObject> getDefaultWidgetDetailsForSCPDashBoard(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd, HttpServletRequest request) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        Iterator<Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
        while (itr.hasNext()) {
            Entry entry = itr.next();
            Integer id = (Integer) entry.getKey();
            DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
            String widgetModule = dashboardEnum.getModuleName();
            boolean isPermitted = checkUserModulePermission(widgetModule);
            if (isPermitted) {
                JSONObject widgetData = dashboardEnum.getWidgetDetailJson(request, bnd, accountId, siteId, id.toString());
                widgetData.put("widgetName", dashboardEnum.name());
                allWidgets.add(widgetData);
            }
        }
        return allWidgets;
    }
    
    /**
     * Same per-entry build, producing widgets only while the Projects module is enabled.
     */
    private List<JSONObject> getDefaultWidgetDetailsForProject(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd, HttpServletRequest request) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        if(serviceDeskUtil.isModuleEnabled("Projects")){
            Iterator<Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
            while (itr.hasNext()) {
                Entry entry = itr.next();
                Integer id = (Integer) entry.getKey();
                DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
                JSONObject widgetData = dashboardEnum.getWidgetDetailJson(request, bnd, accountId, siteId, id.toString());
                widgetData.put("widgetName", dashboardEnum.name());
                allWidgets.add(widgetData);
            }
        }
        return allWidgets;
    }

    /**
     * Maps each candidate view name to the permissions that unlock it, adding entries only for
     * enabled modules. It then loads the matching GlobalViews rows and builds one widget per row,
     * using VIEWID as the widget id. Widget order follows the returned rows, not the insertion
     * order of the map.
     */
    private List<JSONObject> getDefaultWidgetDetailsForBirdsView(HttpServletRequest request,Long accountId, String siteId) throws Exception {
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	List<JSONObject> allWidgets = new ArrayList<>();
    	Map viewsPer = new LinkedHashMap();
        if(sdUtil.isModuleEnabled("ChangeModule")){
            viewsPer.put("ChangeChart", new String[] {"ViewChanges"});
            viewsPer.put("ChangeTypeChart", new String[] {"ViewChanges"});
            viewsPer.put("ChangePlan", new String[] {"ViewChanges"});
            viewsPer.put("UnapprovedChanges", new String[] {"ViewChanges"});
            viewsPer.put("ChangeOpenChart", new String[] {"ViewChanges"});
            viewsPer.put("ChangeUnapprovedChart", new String[]{"ViewChanges"});
        }
        if(sdUtil.isModuleEnabled("ProblemModule")){
            viewsPer.put("ProblemChart", new String[]{"ViewProblems"});
        }
        if(sdUtil.isModuleEnabled("Purchase")){
            viewsPer.put("PurchaseSummaryPage", new String[] {"SDAdmin"});
        }
        if(sdUtil.isModuleEnabled("Contracts")){
            viewsPer.put("ContractSummaryPage", new String[] {"SDAdmin"});
        }
    	List keys = new ArrayList(viewsPer.keySet());
    	SelectQueryImpl allViews = new SelectQueryImpl(Table.getTable("GlobalViews"));
        allViews.addSelectColumn(Column.getColumn("GlobalViews", "*"));
        allViews.setCriteria(new Criteria(Column.getColumn("GlobalViews", "VIEWNAME"),keys.toArray() , QueryConstants.IN));
        DataObject allViewsDO = DataAccessUtil.getInstance().get(allViews);
        Iterator viewIter = allViewsDO.getRows("GlobalViews");
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        while (viewIter.hasNext()) {
            Row curr =(Row) viewIter.next();
            String[] roles = (String[]) viewsPer.get(curr.get("VIEWNAME"));
            if(roles != null){
                for (int i = 0; i < roles.length; i++) {
                    // The first permission the user holds adds the widget, and the break keeps a
                    // view from being added twice.
                    if(sdpAuthUtil.isUserPermitted(request,roles[i])) {
                    	String viewName = (String) curr.get("VIEWNAME");
                    	try {
                    		DashBoardWidgetDetailsEnum dashboardEnum = DashBoardWidgetDetailsEnum.valueOf(viewName);
                    		Integer id =  Integer.parseInt(curr.get("VIEWID").toString());
                    		JSONObject widgetData = dashboardEnum.getWidgetDetailJson(request, bnd, accountId, siteId, id.toString());
                    		widgetData.put("widgetName", dashboardEnum.name());
                    		allWidgets.add(widgetData);
                    		break;
						} catch (Exception ee) {
							logger.log(Level.SEVERE,ee.getMessage());
						}
                    }
                }
            }
        }
        return allWidgets;
    }

    /**
     * Per-module hook used by the SCP widget list; it can be overridden because it is protected.
     */
    protected boolean checkUserModulePermission(String widgetModule) throws Exception {
        return true;
    }

        /**
         * The DASHBOARD-QUEUEIDS preference holds {"queryid_for_ids": n} for a specific site or
         * {"queryid_for_names": n} for sites 0 and -2. Stored queues are loaded through that query
         * id, reduced to those the technician may still use, and returned as {id, name} objects.
         * Example: {"queryid_for_names":42} gives optLong 0 for ids, so 42 is used and
         * isQueueNames is true.
         */
        private JSONArray getPrevSelectedQueuesForDashboard(HttpServletRequest request, String siteId) throws Exception {
        JSONArray selectedQueuesJsonArr = new JSONArray();
        String selectedQueueIds = ServiceDeskUtil.getInstance().getUserPreference(request, "DASHBOARD-QUEUEIDS");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (selectedQueueIds != null && !selectedQueueIds.isEmpty()) {
            Long queryId = null;
            boolean isQueueNames = false;
            try {
                JSONObject selectedQueueJson = new JSONObject(selectedQueueIds);
                queryId = selectedQueueJson.optLong("queryid_for_ids") > 0 ? selectedQueueJson.optLong("queryid_for_ids") : selectedQueueJson.optLong("queryid_for_names");
                isQueueNames = selectedQueueJson.has("queryid_for_names");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            // optLong yields 0 for a missing key, so queryId stays null only when the preference
            // fails to parse as JSON.
            if (queryId == null) {
                return selectedQueuesJsonArr;
            }
            List queueList = new ArrayList(DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId));
            List queuesOfLoggedinTech = isQueueNames ? ServiceDeskUtil.getInstance().getUniqueQueueNamesForTechnician(userId)
                                                     : ServiceDeskUtil.getInstance().getAllowedQueueIdsOfTechnician(userId, siteId);

            logger.log(Level.FINE, " while getting dashboard supportgroup from userpreference, prev selected groups : {0} and user allowed groups : {1}", new Object[]{queueList, queuesOfLoggedinTech});
            
            String queueNameColName = "QUEUENAME";
            String queryCritColumn = isQueueNames ? queueNameColName : "QUEUEID";
            // For non-admins, queues the technician can no longer use are dropped. If any were
            // dropped, the preference is rebuilt; if none remain, it is cleared and an empty array
            // is returned.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//Admin should not go into loop to reset the stored userpreference
                boolean modified = queueList.retainAll(queuesOfLoggedinTech);
                if (modified) {
                    logger.log(Level.FINE, "userpreference dashboard supportgroup had removed supportgroup detail.");
                    if (queueList.isEmpty()) {
                        removeOldAndAddNewQueuePreference(request, "");
                        ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Previous SupportGroup selection : "+queueList+" seems to be completely changed", "", 2, 1);
                        return selectedQueuesJsonArr;
                    }
                    try {
                        // Stores a new query for the reduced list and swaps the preference over to
                        // it. A failure is printed, and the reduced list is still returned.
                        Object newQueryId = insertAndGetQueryIdForSelectedQueues(queueList, queryCritColumn);
                        String jsonKey = isQueueNames ? "queryid_for_names" : "queryid_for_ids";
                        removeOldAndAddNewQueuePreference(request, new JSONObject().put(jsonKey, newQueryId).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (queueList.isEmpty()) {
                return selectedQueuesJsonArr;
            }
            DataObject allQueueDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
            int queueListLen = queueList.size();
            // Rows are matched on QUEUENAME or QUEUEID as stored. Keying the LinkedHashMap by that
            // value folds queues that share a name into one entry: the first row fixes the
            // position and the last row's details win.
            Iterator itr = allQueueDObj.getRows("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", queryCritColumn), queueList.toArray(isQueueNames ? new String[queueListLen] : new Long[queueListLen]), QueryConstants.IN, false));
            
            String idKey = "id";
            String nameKey = "name";
            Map hm = new LinkedHashMap<>();
            
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                JSONObject details = new JSONObject();
                Object idOrName = r.get(queryCritColumn);
                details.put(idKey, idOrName);
                details.put(nameKey, (String) r.get(queueNameColName));
                hm.put(idOrName, details);
            }
            selectedQueuesJsonArr = new JSONArray(hm.values());
        }
        return selectedQueuesJsonArr;
    }

    /**
     * With null or empty queueIds, or a first entry of "-1", an empty preference is written, which
     * clears the selection. Any exception, such as a non-numeric queue id, is printed and answered
     * with 412.
     */
    private void addSupportGroupsIntoUserPreference(HttpServletRequest request, HttpServletResponse response, String siteIdStr, String[] queueIds) throws Exception {
        try {
            String queryId_json = "";
            if (queueIds != null && queueIds.length > 0 && !"-1".equals(queueIds[0])) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                List critValues = new ArrayList();
                String key,critCol;
                // For a specific site, numeric ids are kept only if the technician may use them
                // there. Example: site "5", queueIds ["3","9"] and allowed ids [3] store only 3
                // under queryid_for_ids.
                if (!"-2".equals(siteIdStr) && !"0".equals(siteIdStr)) {
                    key = "queryid_for_ids";
                    critCol = "QUEUEID";
                    List<Long> allowedQueueIdsForTech = ServiceDeskUtil.getInstance().getAllowedQueueIdsOfTechnician(userId, siteIdStr);
                    for (int q = 0; q < queueIds.length; q++) {
                        if (queueIds[q].indexOf(',') == -1) {// entries holding comma-separated ids are skipped
                            Long queueId = Long.valueOf(queueIds[q]);
                            if(allowedQueueIdsForTech.contains(queueId))
                                critValues.add(queueId);
                        }
                    }
                } else {
                    // For sites 0 and -2, entries are queue names, kept if they are among the
                    // technician's unique queue names or the user is SDAdmin. An empty name list
                    // is only logged, so an admin's names are still kept.
                    key = "queryid_for_names";
                    critCol = "QUEUENAME";
                    List<String> queuesOfLoggedinTech = ServiceDeskUtil.getInstance().getUniqueQueueNamesForTechnician(userId);                    
                    if (queuesOfLoggedinTech.isEmpty()) {
                        logger.log(Level.FINE, "QueueDetails for Loggedin User is Empty. Not proceeding to store the input queueIdStr into ACUserPreference");
                    }
                    for (int q = 0; q < queueIds.length; q++) {
                        String queueName = queueIds[q];
                        if(queuesOfLoggedinTech.contains(queueName) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
                            critValues.add(queueName);
                    }
                }
                // If no queue survives the filter, queryId_json stays "" and the preference is
                // cleared.
                if(critValues.size()>0){
                    Object queryId = insertAndGetQueryIdForSelectedQueues(critValues, critCol);
                    queryId_json = new JSONObject().put(key , queryId).toString();
                }
            }
            removeOldAndAddNewQueuePreference(request, queryId_json);
        } catch (Exception e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Invalid value in queueIds param");
        }
    }
    
    
    /**
     * Builds a select on QueueDefinition with an IN criterion over the values, stores it and
     * returns its QUERYID. The values are cast to String[] for QUEUENAME or Long[] otherwise, so
     * they must match that type or toArray throws ArrayStoreException.
     */
    private Object insertAndGetQueryIdForSelectedQueues(Collection critValues, String critColumnName) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        int len = critValues.size();
        Object[] queueCritValArr = critColumnName.equals("QUEUENAME") ? Arrays.copyOf(critValues.toArray(new String[len]),len) : Arrays.copyOf(critValues.toArray(new Long[len]),len);
        select.setCriteria(new Criteria(Column.getColumn("QueueDefinition", critColumnName), queueCritValArr, QueryConstants.IN, false));
        DataObject selectQueryDObj = ResourcesUtil.getInstance().constructDataObject();
        Row selectQueryRow = (QueryUtil.addSelectQueryIntoDO(select, selectQueryDObj));
        if (selectQueryRow != null) {
            ResourcesUtil.getInstance().add(selectQueryDObj);
            return (Long) selectQueryRow.get("QUERYID");
        }
        // When no select-query row comes back, "" is returned, and callers place it in the
        // preference JSON as the query id.
        return "";
    }

    /**
     * Deletes the SelectQuery row of the previously stored query id, then writes the new value,
     * which may be "". Parse and delete errors are printed and the new value is still written.
     * Every exception is swallowed, so callers never see a failure.
     */
    private void removeOldAndAddNewQueuePreference(HttpServletRequest request, String queryId_json) {
        try {
            String selectedQueueIds = ServiceDeskUtil.getInstance().getUserPreference(request, "DASHBOARD-QUEUEIDS");
            if (selectedQueueIds != null && !selectedQueueIds.isEmpty()) {
                try {
                    JSONObject selectedQueueJson = new JSONObject(selectedQueueIds);
                    // Takes the ids query id when it is positive, otherwise the names one; optLong
                    // returns 0 for a key that is absent.
                    long queryId = selectedQueueJson.optLong("queryid_for_ids") > 0 ? selectedQueueJson.optLong("queryid_for_ids") : selectedQueueJson.optLong("queryid_for_names");
                    if (queryId > -1) {
                        logger.log(Level.FINE, "Going to delete the queryId : {0} for updating the DASHBOARD-QUEUEIDS", queryId);                    
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            ServiceDeskUtil.getInstance().setUserPreference(request, "DASHBOARD-QUEUEIDS", queryId_json);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
