/*
 * Serves the dashboard view requests: each public method reads request parameters, checks the
 * caller where it needs to, hands the work to the ManagerialDashBoardUtil singleton, and then
 * either writes text or JSON straight to the response or puts attributes on the request and
 * returns a named page forward. Methods that write the body themselves, or send an error, return
 * mapping.findForward(null) instead of a page forward. Seven of the eleven methods require the
 * "Technician" user type, shareView requires the SDAdmin or SDSiteAdmin role, and widgetInfo,
 * chartData and allViews make no caller check here. A NoPermissionException from the util layer is
 * turned into the "AuthError" forward wherever it is caught. The methods hold no instance state.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.authentication.AuthenticationUtil;

import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardViewAction {
	private static Logger logger = Logger.getLogger(DashBoardViewAction.class.getName());

	/**
	 * Creates/updates a View and writes the details of the dashboard view that has been created/updated
	 * 
	 * @params viewId optional, request param to indicate update of view
	 * @params input_data request param which contains the config_data of the dashboardView
	 * 
	 * @returns details of the dashboard view as json text
	 */
	public ActionForward saveView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String dashboardViewIdStr = request.getParameter("viewId");
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		SDResourceBundle bnd = new SDResourceBundle(request);

		// Non-technicians get AuthError before input_data is read, so they never reach the add or
		// update path.
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			return mapping.findForward("AuthError");
		}

		String data = request.getParameter("input_data");
		if(data != null) {
			// Malformed JSON makes this constructor throw, and that exception leaves the method,
			// which is declared to throw Exception.
			JSONObject inputJson = new JSONObject(data);
			// -1 is the "nothing saved" sentinel, and any id from 0 upward counts as success at
			// the check below.
			long dashboardId = -1;
			// The mere presence of viewId selects update. An empty or non-numeric value such as
			// "abc" fails Long.parseLong and gets the 204 error below instead of creating a new
			// view.
			if (dashboardViewIdStr != null) {	//Update the View
				try {
					dashboardId= ManagerialDashBoardUtil.getInstance().updateDashboardView(request, Long.parseLong(dashboardViewIdStr), inputJson);
				} catch (NoPermissionException permExp) {
					return mapping.findForward("AuthError");
				} catch(NumberFormatException nfExp) {
					response.sendError(HttpServletResponse.SC_NO_CONTENT, "Value of input param : viewId - should be a number");
					return (mapping.findForward(null));
				}
			} else {	//New View
				dashboardId = ManagerialDashBoardUtil.getInstance().addDashboardView(request, inputJson);
			}

			if(dashboardId > -1) {
				// The details are read back by id rather than built from the input, so the body
				// shows what the util layer stored. When they come back null nothing is written
				// and the response stays empty.
				JSONObject viewDetailsJson =  ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(dashboardId);
				if(viewDetailsJson != null) {
					response.setContentType("text/plain");
					response.setHeader("Content-Disposition", "attachment; filename=viewdetails.txt");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write(viewDetailsJson.toString());
				}	
			}else {
				response.sendError(HttpServletResponse.SC_NO_CONTENT, "Request do not have valid input params");
			}
		}else {
			response.sendError(HttpServletResponse.SC_NO_CONTENT, "No input_data");
		}
		return (mapping.findForward(null));
	}

	/**
	 * Saves the Dashboard Customization of a dashboard view
	 * 
	 * @params view : Dashboard View Id
	 * @params new_config : Contains the config to store
	 * Nothing is saved when either param is missing.
	 */
	public ActionForward saveCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Unlike saveView, this check uses the no-argument getUserType, so the user is resolved by
		// ServiceDeskUtil itself.
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			return mapping.findForward("AuthError");
		}

		String dashboardViewIdStr = request.getParameter("view");
		String newConfig = request.getParameter("new_config");

		// When either parameter is missing nothing is saved, and the response gets no error and no
		// body.
		if(newConfig != null && dashboardViewIdStr != null) {
			try {
				// A non-numeric view id throws NumberFormatException, which the generic catch
				// below turns into a 400 "Improper dashboard viewId". The string the util returns
				// is written unchanged as the JSON body.
				String dummyVsActualId = ManagerialDashBoardUtil.getInstance().saveCustomization(request, Long.valueOf(Long.parseLong(dashboardViewIdStr)), newConfig);
				// The log entry is written only after saveCustomization has returned, so a failure
				// while fetching the view name still lands in the 400 handler.
				ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Customization saved for "+ManagerialDashBoardUtil.getInstance().getDashboardViewName(Long.valueOf(Long.parseLong(dashboardViewIdStr))), "", 2, 2);
				response.setContentType("application/json");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(dummyVsActualId);
			} catch (NoPermissionException noPerm) {
				return mapping.findForward("AuthError");
			} catch(Exception e){
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Improper dashboard viewId");
			}
		}
		return (mapping.findForward(null));
	}


	/**
	 * Gives the complete widget json in the format that the Frontend understands for widget listing
	 * along with the stored Dashboard Customization of the view
	 * 
	 * @params viewId : Dashboard View Id
	 * 
	 */
	public ActionForward widgetInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String dashboardViewIdStr = request.getParameter("viewId");
		String mappingFwd = "display";

		// When there is no viewId parameter, the id comes from the viewType attribute by dropping
		// its first 14 characters without checking that they match the prefix. For example
		// "DashboardView_42" gives "42" and switches the forward to viewDashBoard. A viewType
		// shorter than the prefix makes substring throw.
		if(dashboardViewIdStr ==null && request.getAttribute("viewType") != null) {	//New Dashboard requires the dashboardViewDetail where this paramter will be passed as an attribute rather than a request
			String viewType = (String) request.getAttribute("viewType");
			dashboardViewIdStr = viewType.trim().substring("DashboardView_".length());
			mappingFwd = "viewDashBoard";
		}

		SDResourceBundle bnd = new SDResourceBundle(request);
		Long viewId = null;
		if (dashboardViewIdStr != null) {
			// A non-numeric id throws NumberFormatException here, which is not caught in this
			// method.
			viewId = Long.valueOf(dashboardViewIdStr);
		}
		// viewId is null only when neither the parameter nor the attribute supplied one.
		if (viewId != null) {
			Long accountId = AuthenticationUtil.getAccountID();
			String siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
			// The literal string "null" is treated the same as a missing preference.
			if(siteId == null || siteId.equals("null")){
				// Fallback site: "0" when the user has the SDAdmin role or appears in the
				// all-access technicians map, otherwise "-2".
				if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())))	{
					siteId = "0";
				}else{
					siteId = "-2";
				}
			}
			JSONObject completeWidgetJson = null;

			try{
				completeWidgetJson = ManagerialDashBoardUtil.getInstance().getDashboardWidgetJsonForView(request, viewId, siteId, bnd);
				// Unless externalframe is "true", the view becomes the user's default, stored in
				// the same "DashboardView_<id>" form that the viewType branch above strips.
				if(! "true".equals(request.getParameter("externalframe"))) {
					HdServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(),"DASHBOARD-DEFAULT-VIEW","DashboardView_" + viewId);
				}

			}catch (NoPermissionException permExp) {
				return mapping.findForward("AuthError");
			}

			request.setAttribute("PublishBaseUrl", "/DashBoardView.do?action=saveCustomization");
			request.setAttribute("widgetdetails", completeWidgetJson);

			// optBoolean yields false when the widget JSON lacks the key.
			boolean hasRequestModuleReports = completeWidgetJson.optBoolean("hasRequestModuleReports");
			boolean hasChangeModuleReports = completeWidgetJson.optBoolean("hasChangeModuleReports");

			request.setAttribute("hasRequestModuleReports", hasRequestModuleReports);
			request.setAttribute("hasChangeModuleReports", hasChangeModuleReports);

			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			// The customization (widget dimensions) is fetched separately from the widget JSON and
			// passed to the page as a string.
			String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(viewId);
			request.setAttribute("widgetconfig", widgetDimensionJSONString);
			return mapping.findForward(mappingFwd);
		} else {
			return mapping.findForward("AuthError");
		}
	}

	/**
	 * Gives the chart/ single column/matrix data for the particular reportMappingId of  a particular dashboardView
	 * 
	 * @params viewId : Dashboard View Id
	 * @params reportMappingId
	 * 
	 */
	public ActionForward chartData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setCharacterEncoding("UTF-8");
		String dashboardViewIdStr = request.getParameter("viewId");
		String reportMappingId = request.getParameter("reportMappingId");
		SDResourceBundle bnd = new SDResourceBundle(request);

		Long viewId = null;
		if (dashboardViewIdStr != null) {
			viewId = Long.valueOf(dashboardViewIdStr);
		}
		// Both viewId and reportMappingId must be present, otherwise the request gets a 400. A
		// non-numeric viewId has already thrown at Long.valueOf above.
		if (viewId != null && reportMappingId != null) {
			try {
				// The attribute is set before the util call, so it is on the request for the whole
				// of that call.
				request.setAttribute("noLinking","true");
				JSONObject chartDataJson = ManagerialDashBoardUtil.getInstance().getChartDataForDashboardViewReport(request, viewId, reportMappingId);
				// A null result means no JSON data. The request attributes then decide between a
				// forward set by the util layer and the matrixWidget page.
				if(chartDataJson == null){
					if(("true").equals(request.getAttribute("isJSPForward")) && request.getAttribute("forwardPath") != null){
						String fwdPath = (String)request.getAttribute("forwardPath");
						String idParam =request.getParameter("id");
						if(fwdPath != null){
							// The id parameter is appended with the right separator. For example
							// "/w.jsp" becomes "/w.jsp?id=7", while "/w.jsp?a=1" becomes
							// "/w.jsp?a=1&id=7". The id is URL-encoded through XSSEncoder.
							String conj = fwdPath.contains("?") ? "&" : "?";
							fwdPath = fwdPath + conj +"id="+XSSEncoder.getInstance().encodeURL(idParam);
						}
						return new ActionForward(fwdPath,false);
					}
					return mapping.findForward("matrixWidget");
				}
				else{
					response.setContentType("application/json");
					response.setHeader("Content-Disposition", "attachment; filename=chartdata.json");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write(chartDataJson.toString());
				}
			} catch (NoPermissionException npe) {
				return mapping.findForward("AuthError");
			}
		}else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "viewId and reportMappingId should not be empty");
		}

		return (mapping.findForward(null));
	}


	/**
	 * Forwards to the Add/View Page of the Dashboard
	 * 
	 * 
	 */
	public ActionForward createView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			return mapping.findForward("AuthError");	
		}
		// The listing is handed to the page as a JSON string, not as a JSONObject.
		JSONObject listingJson=ManagerialDashBoardUtil.getInstance().getDataForCreateDashboardView();
		request.setAttribute("listingData", listingJson.toString());
		return mapping.findForward("createPage");
	}

	/**
	 * Forwards to the Add/Edit Page of the Dashboard
	 * 
	 * @params viewId : Dashboard View Id
	 * 
	 */
	public ActionForward editView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			return mapping.findForward("AuthError");
		}
		String dashboardViewIdStr = request.getParameter("viewId");
		SDResourceBundle bnd = new SDResourceBundle(request);
		// A missing or blank viewId skips loading and sends a 412, but the method still falls
		// through to the createPage forward.
		if (dashboardViewIdStr != null && ! "".equals(dashboardViewIdStr.trim())) {
			try{
				// A non-numeric id is caught by the generic catch below and reported with the same
				// "viewId param is missing" message.
				Long viewId = Long.valueOf(dashboardViewIdStr);
				JSONObject listingJson=ManagerialDashBoardUtil.getInstance().getDataForEditDashboardView(viewId);
				request.setAttribute("listingData", listingJson.toString());
			}catch (NoPermissionException permExp) {
				return mapping.findForward("AuthError");
			} catch(Exception ex){
				ex.printStackTrace();
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing"); 
				return (mapping.findForward(null));
			}
		}else{
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
		}

		return mapping.findForward("createPage");
	}

	/**
	 * Gives the list of available Dashboard Views as a json.
	 */
	public ActionForward allViews(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		// No user-type check is made here. The resource bundle is passed on so that the util can
		// use request-specific texts.
		JSONObject result = ManagerialDashBoardUtil.getInstance().getAllDashboardViews(bnd);
		response.setContentType("text/plain");
		response.setHeader("Content-Disposition", "attachment; filename=allviews.txt");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(result.toString());
		return (mapping.findForward(null));
	}


	/**
	 * Api to delete the existing dashboardView.
	 * @params viewId
	 * 
	 * Only allowed for technicians through POST requests.
	 */
	public ActionForward deleteView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);

		// Requests from non-technicians and requests made with any HTTP method other than POST are
		// both answered with AuthError.
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) || (!"POST".equals(request.getMethod()))) {
			return mapping.findForward("AuthError");
		}

		String dashboardViewIdStr = request.getParameter("viewId");
		Long viewId = null;
		if(dashboardViewIdStr != null) {
			// Long.valueOf sits outside the try, so a non-numeric id is not turned into AuthError
			// and leaves the method as an exception.
			viewId = Long.valueOf(dashboardViewIdStr);
		}

		if(viewId != null) {
			try {
				// The name is read before removeDashboardView so that the log line can name the
				// view.
				String viewName = ManagerialDashBoardUtil.getInstance().getDashboardViewName(viewId);
				ManagerialDashBoardUtil.getInstance().removeDashboardView(viewId);
				ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View "+viewName+" deleted", "", 2, 3);
				response.getWriter().write("Successfully deleted");
			} 
			catch(NoPermissionException npex){
				npex.printStackTrace();
				return mapping.findForward("AuthError");
			}
			catch(Exception ex) {
				ex.printStackTrace();
				return mapping.findForward("AuthError");
			}
		}
		return (mapping.findForward(null));
	}

	/**
	 * Saves the options that changes in the 
	 * 1) The selected Dashboard Views in homePage
	 * 2) The reordered dashboard views in dashboard views landing page
	 * @return
	 * @throws Exception
	 */
	public ActionForward saveDashboardTabOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			return mapping.findForward("AuthError");
		}

		String userDashboardViewConfig = request.getParameter("input_data");

		// Both null and the empty string are rejected with the 412 at the end of the method.
		if(userDashboardViewConfig != null && !userDashboardViewConfig.isEmpty()) {
			try {
				JSONObject json = new JSONObject(userDashboardViewConfig);
				JSONArray orderedViews = json.optJSONArray("ordered_views");
				JSONArray selectedViews = json.optJSONArray("selected_views");
				boolean hasAKey = false;

				// Either key or both may be present. When both are, ordered_views is saved before
				// selected_views.
				if(orderedViews != null) {
					hasAKey = true;
					ManagerialDashBoardUtil.getInstance().saveUserDashboardOrderedViews(orderedViews);
				} 
				if(selectedViews != null) {
					hasAKey = true;
					ManagerialDashBoardUtil.getInstance().saveUserDashboardSelectedViews(selectedViews);
				}

				// With neither key the 412 is sent, yet the system log entry below is still
				// written.
				if(! hasAKey) {
					response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should have either of ordered_views or selected_views key ");
				}

				ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View Tab options "
						+ "(selected views / reordered views) configured by user", "", 2, 2);
			}catch (Exception ee) {
				ee.printStackTrace();
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, ee.getMessage());
			}

			return (mapping.findForward(null));
		}
		response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should not be empty");
		return (mapping.findForward(null));   
	}

	/**
	 * Forwards to the Share page of a dashboard
	 * @params viewId : Dashboard View Id
	 */
	public ActionForward shareView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Only the two admin roles may open the share page. Technician status alone is not
		// checked.
		if ((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))) {
			return mapping.findForward("AuthError");
		}

		String dashboardViewIdStr = request.getParameter("viewId");
		SDResourceBundle bnd = new SDResourceBundle(request);
		if (dashboardViewIdStr != null && !"".equals(dashboardViewIdStr.trim())) {
			try {
				// The literal "undefined" skips loading, so sharePage is reached without a
				// listingData attribute.
				if (!dashboardViewIdStr.equals("undefined")) {
					Long viewId = Long.valueOf(dashboardViewIdStr);
					// The same details lookup used by saveView fills the share page.
					JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(viewId);
					request.setAttribute("listingData", listingJson.toString());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
				return mapping.findForward(null);
			}
		} else {
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
		}
		response.setCharacterEncoding("UTF-8");
		return mapping.findForward("sharePage");	
	}

	/**
	 * Api to save the Global Configurations made in Dashboard Home page for the account
	 * @params input_data -  json that contains{
	 * 		wide_layout:true|false	-> For toggling to Wide Dashboard
	 * 		bgcolor: number 	-> For changing the Dashboard BackgroundColor of the account
	 * 		}
	 */
	public ActionForward saveDashboardGlobalOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			return mapping.findForward("AuthError");
		}
		String globalConfigInput = request.getParameter("input_data");

		// A whitespace-only input counts as missing.
		if(globalConfigInput != null && !globalConfigInput.trim().isEmpty()) {
			try {
				JSONObject globalConfigJson = new JSONObject(globalConfigInput);
				// opt returns null for absent keys, which is how each option is detected
				// independently.
				Object isWide = globalConfigJson.opt("wide_layout");
				Object bgcolor = globalConfigJson.opt("bgcolor");
				boolean hasAKey = false;
				if(isWide != null) {
					hasAKey = true;
					// The value is read through toString, so both true and "true"
					// (case-insensitive) enable the wide layout, and any other value sets it to
					// false.
					ManagerialDashBoardUtil.getInstance().setDashboardLayout(Boolean.parseBoolean(isWide.toString()));
				}
				if(bgcolor != null) {
					hasAKey = true;
					// Integer.parseInt accepts 1 or "1", but a value like 1.5 throws and ends in
					// the 412 below. A layout given in the same input has by then already been
					// saved.
					ManagerialDashBoardUtil.getInstance().setDashboardBGColor(Integer.parseInt(bgcolor.toString()));
				}
				if(! hasAKey) {
					response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data json should have either of wide_layout or bgcolor data");
				}
				// The log entry is written even when neither key was present.
				ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Global options (wide_layout/bgcolor) configured by user", "", 2, 2);
			}catch (Exception ee) {
				ee.printStackTrace();
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data is wrong. It should be like {\"wide_layout\":true, \"bgcolor\":1}");
			}
		}else {
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param is missing");
		}
		return (mapping.findForward(null));
	}



}
