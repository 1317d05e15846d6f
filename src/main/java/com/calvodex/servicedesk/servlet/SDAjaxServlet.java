/*
 * Answers the service desk's browser AJAX calls by dispatching on the action, module, search and
 * from request parameters. doGet serves lookups: the record linked to a request, template fields
 * and rules, suggestion details, login and portal images, language lists, the logs tree, widget
 * HTML and page-presence registration. doPost saves admin settings and notification templates,
 * writes portal and login pages, reorders the catalog, detaches incidents and runs menu actions.
 * Each branch writes its own reply and usually returns; a request no branch claims falls through
 * to a final print of requestedId, which is 0 unless a lookup set it. The private helpers run the
 * table lookups, id-list parsing, log tree walk, widget streaming and image listing that both
 * handlers share.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.SDBackupApproverUtil;
import com.calvodex.servicedesk.integrations.PAMUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields, so the one servlet instance can serve concurrent calls; every
 * handler keeps its state in locals and shares only the static logger.
 */
public class SDAjaxServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDAjaxServlet.class.getName());

	/**
	 * The checks run in a fixed order: the module plus search lookup first, then the module plus
	 * from suggestion calls, then the action chain. A request that matches an earlier block never
	 * reaches a later one, so a new action must not reuse a module and search pair meant for
	 * getRequestedID. Every exception ends in the outer catch, which only prints the trace, so the
	 * client may receive an empty or partial body with the default status.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Defaults for replies that set nothing else. UTF-8 is chosen here, before any branch
			// calls getWriter, because the servlet container ignores a charset set after the
			// writer has been obtained; the later setContentType calls therefore only change the
			// type.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");

			// Every routing key is a raw query parameter and may be null; each branch checks only
			// the ones it reads.
			String action = request.getParameter("action");
			String module = request.getParameter("module");
			String search = request.getParameter("search");
			String from = request.getParameter("from");
			String tokenValue = request.getParameter("tokenValue");

			// Printed by the final fallthrough. The mapping lookups may replace it with null when
			// no row matches, and the client then receives the text null instead of 0.
			Long requestedId = 0L;
			// Used only by the suggestion branches, which skip their lookup and send an empty body
			// when no user is bound to the request.
			Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

			// module must be non-blank to enter. Inside, a non-blank search selects the id lookup;
			// otherwise a non-blank from selects the suggestion calls; with neither, the request
			// drops to the action chain.
			if (module != null && !module.trim().equals("")) {
				logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
				if (search != null && !search.trim().equals("")) {
					logger.log(Level.FINE, "SDAjaxServlet>>> Search :" + search);
					// Only getRequestedID is handled here; any other action with a module and
					// search skips this block and is matched by the action chain below.
					if (action != null && action.trim().equals("getRequestedID")) {
						logger.log(Level.FINE, "SDAjaxServlet>>> action :" + action);
						boolean canAccess = false;

						// Change lookups are refused before the permission check when the change
						// module is not enabled. The reply is a hand-built object literal carrying
						// a failure status and the localized license message.
						if (("change".equalsIgnoreCase(module) || "causedbychange".equalsIgnoreCase(module))
								&& !HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
							PrintWriter out = response.getWriter();
							ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
							String message = bnd.getString("sdp.change.license.error");
							out.print("{status :'failure',msg:'" + message + "'}");
							out.close();
							return;
						}

						// Archived modules check access through SDArchiveWOUtil and the rest
						// through WorkOrderUtil, since the search value names a work order in
						// either case. A non-numeric search makes Long.valueOf throw, and the
						// outer catch leaves the body empty.
						if ("arcproblem".equalsIgnoreCase(module) || "arcchange".equalsIgnoreCase(module)
								|| "arccausedbychange".equalsIgnoreCase(module)
								|| "arcwoproject".equalsIgnoreCase(module)) {
							canAccess = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
						} else {
							canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
						}
						// Denied callers are redirected to the authorization error page instead of
						// receiving an id.
						if (!canAccess) {
							response.sendRedirect("/jsp/AuthError.jsp");
							return;
						}
						// Each module names a mapping table whose WORKORDERID column is matched
						// against search and whose other named column is returned. For example,
						// module problem with search 42 reads ProblemToIncidentMapping rows whose
						// WORKORDERID is 42 and prints the PROBLEMID of the first one; the arc
						// modules do the same on their archive tables.
						if (module.equalsIgnoreCase("change")) {
							requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("causedbychange")) {
							requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("problem")) {
							requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcproblem")) {
							requestedId = getMappedID("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcchange")) {
							requestedId = getMappedID("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("arccausedbychange")) {
							requestedId = getMappedID("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("survey")) {
							requestedId = getMappedID("SurveyResponseRequestMapping", "WORKORDERID", "RESPONSEID",
									search);
						} else if (module.equalsIgnoreCase("request")) {
							// With from=form, the request module answers with the technician
							// details of work order search as JSON and returns, so the owner id
							// lookup below is skipped.
							if (from != null && "form".equals(from)) {
								PrintWriter out = response.getWriter();
								response.setContentType("application/json");
								response.setHeader("Content-disposition",
										"attachment; filename=GetTechnicianDetails.json");
								out.print(WorkOrderAPIUtil.getInstance().getTechnicianDetails(new Long(search)));
								out.close();
								return;
							}
							// Otherwise the reply is the OWNERID held in WorkOrderStates for that
							// work order.
							requestedId = getOwnerID(search);
						} else if (module.equalsIgnoreCase("project")) {
							requestedId = getMappedID("WOToProjects", "WORKORDERID", "PROJECTID", search);
						} else if (module.equalsIgnoreCase("arcwoproject")) {
							requestedId = getMappedID("Arc_WOToProjects", "WORKORDERID", "PROJECTID", search);
						}
					}
				} else if (from != null && !from.trim().equals("")) {
					// Reached only when search is blank. Every path in this block returns, so a
					// module with a from value never reaches the action chain, even when action is
					// unknown.
					if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getDetails")) {
						String solnids = request.getParameter("solnids");
						logger.log(Level.FINE, "solnids: {0}", solnids);
						// solnids may come bracketed, such as [3,5], or bare, such as 3,5;
						// getIdsAsArrayList accepts both. A blank list or no logged-in user
						// returns an empty body.
						if (solnids != null && !solnids.trim().equals("") && loggedInUser != null) {
							JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(
									getIdsAsArrayList(solnids), loggedInUser);
							logger.log(Level.FINE, details.toString());
							response.setContentType("application/json");
							response.getWriter().print(details);
						}
						return;
					} else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getDetails")) {
						// Same flow as the solution details, but the details are built with the
						// false flag; doPost passes true for non-submit searches.
						String announceids = request.getParameter("announceids");
						if (announceids != null && !announceids.trim().equals("")) {
							JSONObject details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(
									getIdsAsArrayList(announceids), false);
							logger.log(Level.FINE, details.toString());
							response.setContentType("application/json");
							response.getWriter().print(details);
						}
						return;
					} else if ((module.equalsIgnoreCase("solution") || module.equalsIgnoreCase("announcement"))
							&& action.equalsIgnoreCase("noteTime")) {
						// currenttime must be a number; a missing value makes parseLong throw, and
						// the outer catch leaves the body empty. The reply is the text true or
						// false.
						Long currenttime = Long.parseLong(request.getParameter("currenttime"));
						boolean result = SuggestUtil.getInstance().setRequestCancellationTime(currenttime, module);
						logger.log(Level.FINE, "Time noted:{0}", Boolean.toString(result));
						response.getWriter().write(Boolean.toString(result));
						return;
					}
					// Any other module and from pair ends here with an empty body.
					return;
				}
			}

			// Returns the stored content of the survey-link close notification, the same template
			// that saveRequestCloseNotification in doPost overwrites.
			if ("getSurveyContent".equals(action)) {
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				out.print(NotificationFactory.getInstance()
						.getContentConfiguration("SurveyLink_RequestClose_Notification"));
				out.close();
				return;
			}

			// Replies with an empty object when module or templateId is missing or the field
			// lookup throws. A non-numeric templateId throws before the inner try and is caught by
			// the outer handler instead, leaving no body.
			if (action != null && action.equals("GetAllowedValues")) {
				PrintWriter out = response.getWriter();
				JSONObject allowedValues = new JSONObject();
				String templateIdStr = request.getParameter("templateId");
				if(module != null && templateIdStr != null) {
					Long templateId = Long.parseLong(templateIdStr);
					try {
						allowedValues = WOTemplateUtil.getInstance().getFieldJSON(module, templateId, request);
					}
					catch(Exception ex) {
						logger.log(Level.SEVERE, "Exception occured while fetching allowed values for the request");
						ex.printStackTrace();
					}
				}
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=repsonse.json");
				out.print(allowedValues);
				out.close();
				return;
			}

			// To fetch the rules in a particular template.
			if (action != null && (action.equals("getTemplateRulesJson") || action.equals("getTemplateRules"))) {
				// Both action names share this handler; WOTemplateUtil reads whatever parameters
				// it needs straight from the request.
				PrintWriter out = response.getWriter();
				JSONObject ruleJson = WOTemplateUtil.getInstance().getTemplateRulesAction(request);
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.json");
				out.print(ruleJson);
				out.close();
				return;
			}

			// Both spellings return the field JSON that WOTemplateUtil builds from the request's
			// own parameters.
			if (action != null && (action.equals("getFieldJson") || action.equals("getFieldsJson"))) {
				PrintWriter out = response.getWriter();
				JSONObject fieldJson = WOTemplateUtil.getInstance().getFieldJsonAction(request);
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.txt");
				out.print(fieldJson);
				out.close();
				return;
			}
			
			// Same pattern as the field JSON, using the resources builder.
			if (action != null && action.equals("getResourceJson")){
				PrintWriter out = response.getWriter();
				JSONObject fieldJson = WOTemplateUtil.getInstance().getResourcesJsonAction(request);
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.txt");
				out.print(fieldJson);
				out.close();
				return;
			}
			

			
			// Both actions share the lookup; the action name only selects which of the two service
			// names is passed to PAMUtil, with the first as the default.
			if(action != null && (action.equals("GetPam360RdpAccounts") || action.equals("GetPmpRdpAccounts"))){
				PrintWriter out = response.getWriter();
				String resourceName = request.getParameter("resource_name");
				String serviceName = "PAM360";
				if(action.equals("GetPmpRdpAccounts")){
					serviceName = "Password Manager Pro";
				}
				JSONObject responseJson = PAMUtil.getInstance().getResourceRDPAccounts(resourceName,serviceName);
				
				response.setContentType("application/json");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				out.print(responseJson);
				out.close();
				
				return;
			}
			
			if(action != null && (action.equals("GetPmpRemoteURL") || action.equals("GetPam360RemoteURL"))){
				// data must be a JSON object holding resource_id, account_id, reason and
				// ticket_id. A missing key makes the JSON call throw, ending in the outer catch.
				// Without data, the branch returns an empty body.
				if(request.getParameter("data") != null) {
					String data = request.getParameter("data");
					JSONObject dataJson = new JSONObject(data);
					PrintWriter out = response.getWriter();
					
					String resourceId = dataJson.get("resource_id").toString();
					String accountId = dataJson.get("account_id").toString();
					
					String reason = dataJson.getString("reason");
					// reason arrives URL-encoded inside the JSON text and is decoded here, so a
					// client must encode it before embedding it.
					reason = URLDecoder.decode(reason, "UTF-8");
							
					String ticket = dataJson.get("ticket_id").toString();
					String serviceName = "PAM360";
					if(action.equals("GetPmpRemoteURL")){
						serviceName = "Password Manager Pro";
					}
					JSONObject remoteURLJson = PAMUtil.getInstance().getRemoteURL(resourceId,accountId,reason,ticket,serviceName);
					
					response.setContentType("application/json");
					response.setHeader("Content-Disposition", "attachment; filename=response.json");
					out.print(remoteURLJson);
					out.close();
				}
				return;
			}
			
			// Every woID value is parsed as a Long. The merge check only runs for users holding
			// the MergingRequests permission; others get a failure object instead.
			if (action != null && action.equals("ValidateWOMerge")) {
				ArrayList woList = new ArrayList();
				String woParams[] = request.getParameterValues("woID");
				for (int i = 0; i < woParams.length; i++) {
					woList.add(Long.parseLong(woParams[i]));
				}
				JSONObject woJSON = new JSONObject();
				if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "MergingRequests")) {
					woJSON = WorkOrderUtil.getInstance().validateWOMerge(null, woList, false);
				} else {
					woJSON.put("status", "failure");
					woJSON.put("message", "unauthorised access");
				}

				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.json");
				response.getWriter().print(woJSON);
				return;
			}

			if (action != null && action.equals("GetMySummary")) {
				PrintWriter out = response.getWriter();
				JSONObject mySummaryDetails = HdServiceDeskUtil.getInstance().getMySummaryDetails();
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=GetMySummary.json");
				out.print(mySummaryDetails);
				out.close();
				return;
			}

			// Start dates are served only on the licenses isMSPOrSCP accepts and only with the
			// timesheet flag on; otherwise a timesheet request falls through. The reply nests as
			// timesheet, then start_dates, then allowed_values.
			if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
				if (action != null && module != null && action.equals("getStartDates") && module.equals("timesheet")) {
					PrintWriter out = response.getWriter();
					ArrayList allowedDates = TimesheetUtil.getInstance().getAllowedStartDates();
					JSONObject returnObj = new JSONObject();
					JSONObject timesheetJson = new JSONObject();
					timesheetJson.put("start_dates", new JSONObject().put("allowed_values", allowedDates));
					returnObj.put("timesheet", timesheetJson);
					response.setContentType("application/json");
					out.print(returnObj);
					out.close();
					return;
				}
			}

			// The reply is an object whose ssp_images array holds the bare file names from
			// getSSPImagesList.
			if (action != null && action.equals("GetSSPImagesList")) {
				PrintWriter out = response.getWriter();
				JSONObject sspImagesList = getSSPImagesList();
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=GetSSPImagesList.json");
				out.print(sspImagesList);
				out.close();
				return;
			}

			// Only technicians get work done here. Any other user type, or any exception inside,
			// still receives pageObject, which is then empty or partly filled.
			if ("register_page_user".equals(action)) {
				PrintWriter out = response.getWriter();
				JSONObject pageObject = new JSONObject();
				Long userID = HdServiceDeskUtil.getInstance().getUserId();
				try {
					String userType = ServiceDeskUtil.getInstance().getUserType(userID);
					if ("Technician".equals(userType)) {
						String moduleid = request.getParameter("moduleid");
						String page_module = request.getParameter("module");

						// On the SCP license, collaboration on requests needs its own module;
						// without it, the reply is a failure literal and nothing is registered.
						if (ServiceDeskUtil.isSCPLicense() && "request".equalsIgnoreCase(page_module)
								&& !ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration")) {
							response.setContentType("application/json");
							out.print(
									"{'status': 'failure' , 'message' : 'Under-licensed to perform this operation' }");
							return;
						}

						// For request pages, the caller must be allowed to see work order
						// moduleid; a blank moduleid skips this check.
						if (page_module != null && moduleid != null && "request".equalsIgnoreCase(page_module)
								&& !"".equalsIgnoreCase(moduleid)
								&& !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(moduleid))) {
							response.sendRedirect("/jsp/AuthError.jsp");
							return;
						}
						HttpSession session = request.getSession();
						// The returned array lists the users already viewing the same page. When
						// it is non-empty, the others are sent a newPageUser message and, if the
						// collaborators chat is enabled, the chat for the record is added to the
						// reply.
						JSONArray usersArray = NotificationUtil.getInstance().registerNewPageUser(moduleid, page_module,
								userID.toString(), session.getId());
						pageObject.put("users", usersArray);
						int usersLen = usersArray.length();
						if (usersLen > 0) {
							Message newUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID),
									5000L, userID.toString(), page_module, "newPageUser", moduleid);
							NotificationServlet.sendUserPageMessage(userID.toString(), newUserMessage, page_module,
									moduleid);
						}
						// Marks this session as having opened a request view; nothing in this
						// servlet clears the attribute.
						session.setAttribute("isReqViewPageOpened", "true");
						if (ChatUtil.getInstance().isCollaboratorsChatEnabled() && usersLen > 0) {
							JSONObject chatObj = ChatUtil.getInstance().getEntityChatJSON(new Long(moduleid),
									"collaborators_chat");
							pageObject.put("chat", chatObj);
						}
						// markAllModeuleIdRead runs only when technician space is on and the
						// USER_NOTIFICATION_COUNT map is already cached. This call reads the
						// module parameter through the outer variable, which holds the same value
						// as page_module.
						if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
							HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
							if (notifUserMap != null) {
								TechnicianSpaceUtil.getInstance().markAllModeuleIdRead(Long.valueOf(moduleid), module);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=registerPageUser.json");
				out.print(pageObject);
				out.close();
				return;
			}

			else if (action != null && action.equals("getCustomizeLoginPageImageList")) {
				// Lists the custom login folder under the root directory and keeps names whose
				// text after the last dot is one of the listed image extensions, in any case. For
				// example, Bg.JPG is kept and notes.txt is dropped. A name without a dot is
				// compared whole, since lastIndexOf gives -1 and substring then starts at 0. The
				// reply is a bare JSON array.
				File folder = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "login");
				File[] listOfFiles = folder.listFiles();
				JSONArray imageList = new JSONArray();
				for (int i = 0; i < listOfFiles.length; i++) {
					String name = listOfFiles[i].getName();
					String contentType = name.substring(name.lastIndexOf('.') + 1);
					if (contentType.equalsIgnoreCase("jpg") || contentType.equalsIgnoreCase("jpeg")
							|| contentType.equalsIgnoreCase("png") || contentType.equalsIgnoreCase("bmp")
							|| contentType.equalsIgnoreCase("gif")) {
						imageList.put(name);
					}
				}
				response.setContentType("text/json");
				PrintWriter out = response.getWriter();
				out.print(imageList);
				out.close();
				return;
			}

			else if ("get_broadcast_message".equals(action)) {
				// The broadcast's helpdesk is loaded into the thread-local before the API call so
				// that the call runs against that helpdesk. The finally block removes it so a
				// pooled thread does not carry it into its next request. Any failure returns an
				// empty object.
				JSONObject responseObj = new JSONObject();
				try {
					String broadCastId = request.getParameter("broadcastid");
					Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(new Long(broadCastId));
					MDHThreadLocal.loadHelpdeskDetails(helpdeskID);

					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=get_broadcast_message.json");

					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("broadcast_message", new Long(broadCastId),
							EntityOperation.GET, null, null, false, null);
					responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					MDHThreadLocal.remove();
				}
				PrintWriter out = response.getWriter();
				out.print(responseObj);
				out.close();
				return;
			}

			else if ("checkForApproverAvailability".equals(action)) {
				// approverIds is a comma list, and an approver counts as unavailable when a backup
				// approver id exists for them. For example, with ids 5,7 where only 7 has backup 9
				// and 9 has no email, unavailable_approvers_info names approver 7 and
				// no_email_info names user 9. Names are joined with a comma and space and
				// HTML-encoded before going into the localized messages.
				String approverIdsStr = request.getParameter("approverIds");
				String approverIds[] = approverIdsStr.split(",");
				String unavailableApprovers = null;
				String backupApproversNoEmail = null;
				for (int i = 0; i < approverIds.length; i++) {
					Long backupApproverId = SDBackupApproverUtil.getInstance()
							.getBackupApproverID(Long.valueOf(approverIds[i]));
					if(backupApproverId!=null)	{
						String approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverIds[i]));
							unavailableApprovers = unavailableApprovers == null ? approverName :
								unavailableApprovers + ", " + approverName;
						
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(backupApproverId);
						if(emailId==null || "".equals(emailId.trim())) {
							String backupApprover = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
							backupApproversNoEmail = backupApproversNoEmail == null ? backupApprover :
								backupApproversNoEmail + ", " + backupApprover;
						}
					}
				}
				JSONObject responseObject = new JSONObject();
				SDResourceBundle bnd = new SDResourceBundle(request);
				// is_approver_available is true only when no approver in the list has a backup.
				if (unavailableApprovers == null ) {
					responseObject.put("is_approver_available",true);
				}
				else {
					responseObject.put("is_approver_available",false);
					responseObject.put("unavailable_approvers_info", bnd.getString("sdp.backupapprover.approver.unavailable", new String[]{XSSEncoder.getInstance().encodeHTML(unavailableApprovers)}));
				}
				
				if(backupApproversNoEmail!=null) {
					responseObject.put("no_email_for_backup_approver", true);
					responseObject.put("no_email_info", bnd.getString("sdp.approval.backup.approver.no.email.error", new String[]{XSSEncoder.getInstance().encodeHTML(backupApproversNoEmail)}));
				}
				response.setHeader("Content-Type", "application/json;charset=utf-8");
				PrintWriter out = response.getWriter();
				out.print(responseObject);
				out.close();
				return;
			}
			
			else if (action != null && "getLogsDirectoryFilesList".equals(action.trim())) {
				
				// Walks server.home/logs into a tree. The walk puts the logs folder itself as the
				// single top item with everything nested under it, so only items.get(0) is
				// printed.
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=logsfileslist.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				JSONArray items = new JSONArray();
				String serverHome = System.getProperty("server.home");
				getLogsDirectoryFilesList(new File(serverHome+File.separator+"logs"), items, 0, "");

				pw.println (items.get(0));
				pw.close();
				return;
			}
			
			else if ("getWidgetContent".equals(action)) {
				// Streams the widget HTML itself and sets an error status when it cannot.
				getWidgetContent(request, response);
			}
			else if("getTechHomeJson".equals(action)) {
				// getTechHomepageCustomization writes a reply only for technicians.
				getTechHomepageCustomization(request, response);
				return;
			}
			
			if ("getSSPWidgetName".equals(action)) 
			{
				// id must be numeric; the widget name comes back as a JSON object from
				// SelfServiceUtil.
				JSONObject titleString = SelfServiceUtil.getInstance().fetchWidgetName(Long.parseLong(request.getParameter("id")));
				PrintWriter pw = response.getWriter();
				response.setContentType("application/json");
				response.setHeader("Content-disposition","attachment; filename=getSSPWidgetName.json");
				pw.println(titleString);
				pw.close();
				return;
			}
			if("getTourSettings".equals(action)) {
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=tourSettings.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				// Both values are read as stored strings from the SSP_Tour config group, the same
				// keys that updateTourSettings in doPost writes.
				String flag = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "tour_in_help");
				String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "waiting_time");
				JSONObject returnJSONObj = new JSONObject();
				returnJSONObj.put("tour_in_help", flag);
				returnJSONObj.put("waiting_time", waitingTime);
				pw.println(returnJSONObj);
				pw.close();
				return;
			}
			else if("getLanguages".equals(action)) {
				// Builds display names in alphabetical order, with their language codes in
				// matching positions. For example, languages {fr_FR: French, de_DE: German} give
				// sortedValues [French, German] and sortedKeys [fr_FR, de_DE]. When two codes
				// share a display name, languageToCode keeps the last code read, so both sorted
				// slots point at it. With localization off, the lists hold only English and en_US.
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=tourLanguages.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				
				JSONObject selectedLanguages = new JSONObject();
				JSONObject languageToCode = new JSONObject();
				ArrayList<String> sortedValues = new ArrayList();
				ArrayList<String> sortedKeys = new ArrayList();
				//All this serves just to sort values

				if (ResourcesUtil.getInstance().isLocalizationSupported()) {
					selectedLanguages = new JSONObject(ServiceDeskUtil.getInstance().getSelectedLanguages());

					JSONArray keys = selectedLanguages.names();
					// On a rebranded build, only the allowed languages are listed, while
					// languageJson still carries the full selected map. Each allowed code must
					// exist in that map, or getString throws.
					if (RebrandUtil.getInstance().isRebrand()) {
						keys = new JSONArray(new ArrayList(Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages())));
					}

					int keyslen = keys.length();

					for (int i = 0; i < keyslen; i++) {
						String key = keys.getString(i);
						languageToCode.put(selectedLanguages.getString(key), key);
						sortedValues.add(selectedLanguages.getString(key));
					}

					Collections.sort(sortedValues);

					ArrayList<JSONObject> sortedJson = new ArrayList();
					for (String key: sortedValues) {
						JSONObject obj = new JSONObject();
						obj.put(languageToCode.getString(key), key);
						sortedJson.add(obj);
						sortedKeys.add(languageToCode.getString(key));
					}
				} else {
					sortedValues.add("English");
					sortedKeys.add("en_US");
					selectedLanguages.put("en_US", "English");
				}
						
				// The three parts are joined as text and parsed back, so the reply is one object
				// with sortedValues, sortedKeys and languageJson.
				pw.println(new JSONObject("{'sortedValues':"
						+ sortedValues + ",'sortedKeys':" 
						+ sortedKeys +",'languageJson':"+selectedLanguages+"}"));
				pw.close();
				return;
			
			}
			
			else if("getResCheckBoxLimit".equals(action)) {
				// Returns the stored maximum for checkbox resource question options, as the config
				// string.
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=repsonse.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				String maxLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Resource_Question");
		
				JSONObject returnJSONObj = new JSONObject();
				returnJSONObj.put("maxLimit", maxLimit);
				pw.println(returnJSONObj);
				pw.close();
				return;
			}
			
			
			else if (action != null && action.equals("allowed_templates_for_user")) {
				// list_info inside input_data is optional and is passed on to the list call. The
				// caller must have access to woId; the check returns the work order data, from
				// which the requester id is read. The template list then runs as an internal GET
				// on the request_template entity as that requester, on /requests/<woId>/template
				// with the allowed_values operation; for woId 42 that URL is
				// /requests/42/template.
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.json");
				response.setCharacterEncoding("UTF-8");
				String inputStr = request.getParameter("input_data");
				JSONObject inputJson = null;
				if(inputStr != null) {
					inputJson = new JSONObject(inputStr);
				}
				JSONObject listInfo = null;
				if(inputJson != null && inputJson.has("list_info")){
					listInfo = inputJson.optJSONObject("list_info");
				}
 				Long woId = new Long(request.getParameter("woId"));
				DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, null, null, null, false);
				if(woDO == null) {
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
				}
				Long userId = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
				InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("request_template"), listInfo).setUserId(userId)
						.setAPIURL("/requests/"+woId+"/template").setConvenienceOperation("allowed_values").buildAndInvoke();
				PrintWriter out =  response.getWriter();
				out.print(((AllowedValues)internalAPICallResult.getApiResult().er).getResultJSON(EntityOperation.GET));
				out.close();
				return ;
			}



			// Reached when no branch returned. It prints requestedId: 0 for unmatched actions, the
			// looked-up id after getRequestedID, or null when that lookup found no row.
			PrintWriter out = response.getWriter();
			out.print(requestedId);
			out.close();
			logger.log(Level.INFO, "SDAjaxSevlet process is completed");
		} catch (Exception e) {
			// Failures are only printed to standard error; the client gets whatever was written
			// before the throw, often an empty body with the default status.
			e.printStackTrace();
		}
	}

	/**
	 * Same structure as doGet: the module-gated admin and suggestion block first, then the action
	 * chain. Several actions here do not return (mark_announcement_as_read, detach and
	 * EXECUTE_MENU_ACTION) and continue through the later checks to the final print of
	 * requestedId. For detach, that print carries the change id found for the incident.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");

			String action = request.getParameter("action");
			String module = request.getParameter("module");
			String search = request.getParameter("search");
			String from = request.getParameter("from");
			String tokenValue = request.getParameter("tokenValue");

			Long requestedId = 0L;
			Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

			if (module != null && !module.trim().equals("")) {
				logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
				// tokenValue is URL-decoded with the one-argument decoder, which uses the platform
				// default encoding, and stored as the ShowSuggestionsToRequesters value of the
				// AutoSuggestToken config. The reply is true, or false when decoding or saving
				// throws.
				if ("admin".equalsIgnoreCase(module) && "saveAutoSuggestToken".equals(action.trim())) {
					response.setContentType("text/plain");
					boolean result = true;
					try {
						tokenValue = java.net.URLDecoder.decode(tokenValue);
						logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("AutoSuggestToken",
								"ShowSuggestionsToRequesters", tokenValue);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
						result = false;
					}
					response.getWriter().write(Boolean.toString(result));
					return;
				} else if ("admin".equalsIgnoreCase(module) && "savePrintPreviewSettings".equals(action)) {
					boolean result = true;
					try {
						response.setContentType("text/plain");
						String selectedSections = request.getParameter("selectedSections");
						String[] sections = selectedSections.split(",");
						String[] validSections = { "request_details", "requester_details", "history", "conversations",
								"resolution", "worklog", "notes", "approvals", "checklists", "share_request",
								"time_analysis", "cost_details" };
						List<String> sectionsList = Arrays.asList(validSections);

						for (int s = 0; s < sections.length; s++) {
							if (!sectionsList.contains(sections[s])) {
								logger.log(Level.SEVERE, "Error: Invalid data sent to savePrintPreviewSettings");
								result = false;
							}
						}

						if (result) {
							ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("PrintPreview", "DEFAULT_VIEW",
									selectedSections);
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings",
									"Request print preview customization: " + selectedSections, "", 2, 2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
					response.setHeader("Content-Disposition", "attachment; filename=response.json");
					response.getWriter().write(Boolean.toString(result));
					return;
				}

				else if ("admin".equalsIgnoreCase(module) && "saveApprovalPreviewSettings".equals(action)) {
					// Same check and save as the print preview settings, against a shorter allowed
					// list, stored under ApprovalPreview.
					boolean result = true;
					try {
						String selectedSections = request.getParameter("selectedSections");
						String[] sections = selectedSections.split(",");
						String[] validSections = { "request_details", "requester_details", "conversations",
								"share_request", "cost_details" };
						List<String> sectionsList = Arrays.asList(validSections);
						for (int s = 0; s < sections.length; s++) {
							if (!sectionsList.contains(sections[s])) {
								logger.log(Level.SEVERE, "Error: Invalid data sent to saveApprovalPreviewSettings");
								result = false;
							}
						}
						if (result) {
							ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("ApprovalPreview", "DEFAULT_VIEW",
									selectedSections);
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings",
									"Request approval preview customization: " + selectedSections, "", 2, 2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
					response.setHeader("Content-Disposition", "attachment; filename=response.json");
					response.getWriter().write(Boolean.toString(result));
					return;
				}

				// These three approval actions are handled further down without their own role
				// check, so this SDAdmin gate must stay ahead of them. Other callers are
				// redirected to the authorization error page.
				if ("admin".equalsIgnoreCase(module) && action != null
						&& Arrays.asList("saveApprovalReminderDesc", "saveApprovalTokenValue",
								"saveApprovalAcknowledgement").contains(action.trim())
						&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
				}

				// Everything with a non-blank from ends in this block and returns, including
				// unknown module and action pairs, so the approval handlers below are reached only
				// when from is blank.
				if (from != null && !from.trim().equals("")) {
					if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getIds")) {
						String searchstr = request.getParameter("searchstr");
						// A blank search string or no logged-in user returns an empty body.
						// getSolutionIds returns the text null when nothing matched, which also
						// ends with an empty body. With from=submit, the ids are expanded into
						// full details; otherwise the id text is sent as plain text.
						if (searchstr != null && !searchstr.trim().equals("") && loggedInUser != null) {
							String result = SuggestUtil.getInstance().getSolutionIds(from, searchstr, new Integer(3),
									loggedInUser);
							logger.log(Level.FINE, result);
							if (!result.equals("null")) {
								if (from.equalsIgnoreCase("submit")) {
									JSONObject details = SuggestUtil.getInstance()
											.getSolutionDetailsAsJSON(getIdsAsArrayList(result), loggedInUser);
									logger.log(Level.FINE, details.toString());
									response.setContentType("application/json");
									response.getWriter().print(details);
									return;
								} else {
									response.setContentType("text/plain");
									response.getWriter().write(result);
									return;
								}
							}
						}
						return;
					} else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getIds")) {
						String searchstr = request.getParameter("searchstr");
						if (searchstr != null && !searchstr.trim().equals("") && loggedInUser != null) {
							// A null or empty result gives an empty body. Details are built with
							// the false flag for submit and with true otherwise.
							ArrayList<Long> result = SuggestUtil.getInstance().getAnnouncementIds(searchstr,
									new Integer(3), loggedInUser);
							logger.log(Level.FINE, "{0}", result);
							if (result != null && !result.isEmpty()) {
								JSONObject details;
								if (from.equalsIgnoreCase("submit")) {
									details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, false);
								} else {
									details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, true);
								}
								response.setContentType("application/json");
								response.getWriter().print(details);
								return;
							}
						}
						return;
					} else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getsolutionsettings")) {
						// Returns the current solution settings as JSON without reading any other
						// parameter.
						JSONObject details = SolutionUtil.getInstance().getSolutionSettingsAsJSON();
						response.setContentType("application/json");
						response.getWriter().print(details);
						return;
					} else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("savesolutionsettings")) {
						// solutionsettings must hold JSON object text; the saved result comes back
						// as JSON.
						String solutionsettingsString = request.getParameter("solutionsettings");
						JSONObject jObject = new JSONObject(solutionsettingsString.trim());
						JSONObject details = SolutionUtil.getInstance().saveSolutionSettings(jObject);
						response.setContentType("application/json");
						response.getWriter().print(details);
						return;
					} else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionActive")) {
						// The solutionId parameter is parsed as a JSON object, not as a bare
						// number, and handed whole to SolutionUtil. The expire action below reads
						// the same parameter the same way.
						String solutionsettingsString = request.getParameter("solutionId");
						JSONObject jObject = new JSONObject(solutionsettingsString.trim());

						JSONObject details = SolutionUtil.getInstance().updateSolutionAsActive(jObject);
						response.setContentType("application/json");
						response.getWriter().print(details);
						return;
					} else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionExpired")) {
						String solutionsettingsString = request.getParameter("solutionId");
						JSONObject jObject = new JSONObject(solutionsettingsString.trim());

						JSONObject details = SolutionUtil.getInstance().updateSolutionAsExpired(jObject);
						response.setContentType("application/json");
						response.getWriter().print(details);
						return;
					}

					return;
				} else if (module.equalsIgnoreCase("admin") && action != null
						&& (action.trim().equals("saveApprovalReminderDesc"))) {
					// approval_module clarification selects the clarification reminder template,
					// and any other value selects the plain reminder. Both the body and the
					// subject are URL-decoded. A blank body skips the update, yet the reply is
					// still true; only a thrown exception gives false.
					boolean result = true;
					try {
						tokenValue = java.net.URLDecoder.decode(tokenValue);
						String subject = java.net.URLDecoder.decode(request.getParameter("subjectVal"));
						String approval_module = request.getParameter("approval_module");
						String notifType = "clarification".equals(approval_module) ? "ApprovalClarificationReminder"
								: "ApprovalReminder";
						logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
						if (tokenValue != null && !"".equals(tokenValue.trim())) {
							NotificationFactory.getInstance().updateNotificationContent(notifType, subject, tokenValue);
						}

					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while saving Approval Reminder description :: {0}",
								e);
						result = false;
					}
					response.getWriter().write(Boolean.toString(result));
					return;

				} else if (module.equalsIgnoreCase("admin") && action != null
						&& (action.trim().equals("saveApprovalTokenValue"))) {
					// notifyType names the config group whose ApprovalEmailReplyAction value is
					// set. The reply echoes the decoded token, attribute-encoded, with a status of
					// success or failure.
					boolean result = true;
					String status = "success";
					try {
						tokenValue = java.net.URLDecoder.decode(tokenValue);
						String notifyType = request.getParameter("notifyType");
						logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
						GlobalConfigUtil.getInstance().updateGlobalConfigValue(notifyType, "ApprovalEmailReplyAction",
								tokenValue);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
						result = false;
						status = "failure";
					}
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("token", XSSEncoder.getInstance().encodeHTMLAttribute(tokenValue));
					responseJSON.put("status", status);
					PrintWriter out = response.getWriter();
					out.print(responseJSON);
					out.close();
					return;
				}

				else if (module.equalsIgnoreCase("admin") && action != null
						&& (action.trim().equals("saveApprovalAcknowledgement"))) {
					// After the template update, an admin audit entry is written with one field
					// diff chosen by notification type, plus a system log line with a matching
					// message. An unknown type still updates the template but audits an empty diff
					// list under the default message.
					boolean result = true;
					try {
						String notificaitontype = request.getParameter("notificationtype");
						tokenValue = java.net.URLDecoder.decode(tokenValue);
						String subject = java.net.URLDecoder.decode(request.getParameter("subjectVal"));
						logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
						if (tokenValue != null && !"".equals(tokenValue.trim())) {
							NotificationFactory.getInstance().updateNotificationContent(notificaitontype, subject,
									tokenValue);
						}
						
						String message = "Approval action acknowledgement template is updated";
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
						if(notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_ApprovalAction")) {
							fieldDiffArrayList.add(new FieldDiff("zia_approval_template", null, true));
						} else if(notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_AlreadyApproved")) {
							fieldDiffArrayList.add(new FieldDiff("zia_already_approved_template", null, true));
						} else if(notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_InconclusiveAction")) {
							message = "Acknowledgement template when Zia couldn't predict is updated";
							fieldDiffArrayList.add(new FieldDiff("zia_inconclusive_approval_template", null, true));
						}
						HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting",
								1L, null);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null,
								paramMap);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", message, "", 2, 2);

					} catch (Exception e) {
						logger.log(Level.SEVERE,
								"Exception occured while saving Approval Action Acknowledgement :: {0}", e);
						result = false;
					}
					response.getWriter().write(Boolean.toString(result));
					return;

				}
			}

			// Only SDAdmin or HelpdeskConfig users may set the header value of
			// ShowInvalidRequestRulesInfo to false; others are redirected. A successful update
			// sends an empty body.
			if (action != null && action.trim().equals("disable_ShowInvalidRequestRulesInfo")) {
				logger.log(Level.INFO, "Going to disable global config for ShowInvalidRequestRulesInfo");
				try {
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
							ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("ShowInvalidRequestRulesInfo", "header", "false");
					}else{
						logger.log(Level.INFO, "User are not allowed to close invalid request rules info");
						response.sendRedirect("/jsp/AuthError.jsp");
						return;
					}

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occurred while trying to update ShowInvalidRequestRulesInfo global config");
					e.printStackTrace();
				}
				return;
			}

			// A demo build refuses with a status message before any role check; otherwise only
			// SDOrgAdmin users continue. Saving writes the posted HTML to portalDraft.html.
			// Publishing first deletes the draft and writes portalPublish.html instead, so after a
			// publish no draft remains until the next save. Each write is recorded in the file
			// access log and the admin audit history.
			if (action != null && action.equals("portalCustomization")) {
				JSONObject resultJSON = new JSONObject();
				PrintWriter out = response.getWriter();
				if (SDDataManager.getInstance().isDemoBuild()) {
					resultJSON.put("status", "Portal customization is not allowed in the demo build.");
				} else {
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
						response.sendRedirect("/jsp/AuthError.jsp");
						return;
					}
					ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
					String data = request.getParameter("data");
					String portalFileName = "portalDraft.html";
					String portalType = request.getParameter("portalType");
					String rootPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "esm"
							+ File.separator;
					if (portalType.equals("publish")) {
						CommonUtil.getInstance().deleteFile(rootPath + portalFileName);
						portalFileName = "portalPublish.html";
						fieldDiffArrayList.add(new FieldDiff("customize_esm_portal", "", "Changes published"));
					} else {
						fieldDiffArrayList.add(new FieldDiff("customize_esm_portal", "", "Changes saved as draft"));
					}
					CommonUtil.getInstance().writeFile(rootPath + portalFileName, data, rootPath);

					File portalFile = new File(rootPath + portalFileName);
					// Records the write with the request path, file size, user, module and client
					// address.
					SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), portalFileName, portalFile.length(),
							rootPath, ServiceDeskUtil.getInstance().getUserId(), module,
							SDPAPIUtil.getClientIP(request), true);

					response.setHeader("Content-Disposition", "attachment; filename=response.json");
					Map paramap = new HashMap();
					paramap.put("module", "portalcustomizations");
					paramap.put("entityId", 1L);
					paramap.put("operation", "edit");
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
					resultJSON.put("status", "success");
				}
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=portalCustomizationJSON.json");
				out.print(resultJSON);
				out.close();
				return;
			}

			if (action != null && action.equals("loginCustomization")) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
				}
				String data = request.getParameter("data");
				String rootPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "login"
						+ File.separator;

				// On the MSP license, a non-clean save for a positive account id other than the
				// MSP organization writes only that account's page, such as 12_custom.html for
				// account 12. Otherwise the shared Login.html and custom.html are rewritten, and a
				// clean save for such an account also deletes its own page.
				if (ServiceDeskUtil.isMSPLicense()) {
					Long accountId = new Long(request.getParameter("persistentAccountId"));
					boolean isClean = Boolean.parseBoolean(request.getParameter("isClean"));

					if (!isClean && accountId > 0
							&& !MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)) {
						CommonUtil.getInstance().writeFile(rootPath + accountId + "_custom.html", data, rootPath);
					} else {
						CommonUtil.getInstance().writeFile(rootPath + "Login.html", data, rootPath);
						CommonUtil.getInstance().writeFile(rootPath + "custom.html", data, rootPath);
						if (isClean && accountId > 0
								&& !MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)) {
							CommonUtil.getInstance().deleteFile(rootPath + accountId + "_custom.html");
						}
					}
				} else {
					CommonUtil.getInstance().writeFile(rootPath + "custom.html", data, rootPath);
					CommonUtil.getInstance().writeFile(rootPath + "Login.html", data, rootPath);
				}
				
				// The audit is written with isCommonNotification set on the thread-local. The
				// finally block removes that flag even if the audit throws, so it cannot leak into
				// later work on the thread.
				HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
				fieldDiffArrayList.add(new FieldDiff("login_page_customization", null ,true));
				try {
					MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
				} finally {
					MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
				}

				// Runs after every save, so the SAML style check sees the page just written; the
				// reply has no body.
				SDPSamlUtil.getInstance().checkSamlCssInCustomizedLoginPage();
				response.setContentType("text/json");
				return;
			}

			// categorySortOrder must be a non-empty JSON object, or the reply is failure with
			// status 500. templateSortOrder may be empty, in which case templates under
			// serviceCategoryId keep their order. Categories are reordered before templates, and a
			// failure in either gives the same failure reply. A non-numeric serviceCategoryId
			// throws before the try and leaves no body.
			if ("organize_request_catalog".equalsIgnoreCase(action)) {
				String categorySortIndexJSONStr = request.getParameter("categorySortOrder");
				String templateSortIndexJSONStr = request.getParameter("templateSortOrder");

				Long parentServiceId = Long.parseLong(request.getParameter("serviceCategoryId"));

				DataObject sortDO = null;

				JSONObject result = new JSONObject();

				try {
					JSONObject categorySortIndexJSON = new JSONObject(categorySortIndexJSONStr);
					JSONObject templateSortIndexJSON = new JSONObject(templateSortIndexJSONStr);
					if (categorySortIndexJSON.length() == 0) {
						throw new Exception("Invalid Input");
					}

					ServiceCatalogUtil.getInstance().reorderServiceCategories(categorySortIndexJSON);

					if (templateSortIndexJSON.length() != 0) {
						ServiceCatalogUtil.getInstance().reorderTemplates(parentServiceId, templateSortIndexJSON);
					}

					result.put("status", "success");
				} catch (Exception e) {
					e.printStackTrace();
					response.setStatus(500);
					result.put("status", "failure");
				}
				response.setContentType("application/json");
				response.getWriter().print(result);
				return;

			}

			// No return follows, so after the remaining checks run, the reply is the trailing
			// requestedId, 0.
			if (action != null && "mark_announcement_as_read".equals(action.trim())) {
				Long dynamicNotifId = Long.parseLong(request.getParameter("dynamicNotifId"));
				TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId,
						ServiceDeskUtil.getInstance().getUserId());
			}

			// Only SDAdmin users save here; for anyone else, the action matches nothing and the
			// reply is the trailing 0. Both values are stored as given and echoed back.
			if ("updateTourSettings".equals(action)
					&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				String watingTime = request.getParameter("waiting_time");
				String flag = request.getParameter("tour_in_help");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour","waiting_time", watingTime,"Saving waiting time to show tour again if skipped in milliseconds ");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour","tour_in_help", flag,"flag to show help tour option in profile settings ");
				JSONObject returnJSONObj = new JSONObject();
				returnJSONObj.put("tour_in_help", flag);
				returnJSONObj.put("waiting_time", watingTime);
				response.setContentType("application/json");
				response.setHeader("Content-disposition","attachment; filename=tourSettingsUpdate.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				pw.println(returnJSONObj);
				pw.close();
				return;
			}
			if ("update_tour_progress".equals(action)) {
				PrintWriter out = response.getWriter();
				// ProductTourUtil reads the progress from the request and returns the updated
				// state.
				JSONObject progressObj = ProductTourUtil.getInstance().updateUserTourProgress(request);
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=tourProgressUpdate.json");
				out.print(progressObj);
				out.close();
				return;
			}
			
			if ("remove_page_user".equals(action)) {
				PrintWriter out = response.getWriter();
				JSONObject countObj = new JSONObject();
				try {
					// removePageUser returns a count; when it is 0, a removePageUser message is
					// sent for the page. Any exception still sends countObj, which is empty if it
					// failed before the count was set.
					String moduleid = request.getParameter("moduleid");
					String page_module = request.getParameter("module");
					Long userID = HdServiceDeskUtil.getInstance().getUserId();

					HttpSession session = request.getSession();
					int count = NotificationUtil.getInstance().removePageUser(userID.toString(), session.getId(),
							page_module, moduleid);

					if (count == 0) {
						Message removeUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID),
								5000L, userID.toString(), page_module, "removePageUser", moduleid);
						NotificationServlet.sendUserPageMessage(userID.toString(), removeUserMessage, page_module,
								moduleid);
					}
					countObj.put("count", count);

				} catch (Exception e) {
					e.printStackTrace();

				}
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=removePageUser.json");
				out.print(countObj);
				out.close();
				return;
			}
			
			if ("admin".equalsIgnoreCase(module) && "saveRequestCloseNotification".equals(action.trim())) {
				response.setContentType("text/plain");
				String result = "true";
				try {
					tokenValue = java.net.URLDecoder.decode(tokenValue);
					logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
					tokenValue = tokenValue.replaceAll("http://", "");
					NotificationFactory.getInstance().updateNotificationContent("SurveyLink_RequestClose_Notification",
							"Surveylink for request close notification template", tokenValue);
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"Exception occured while updating a $SurveyContent token content:: {0}", e);
					result = e.getMessage();
				}
				response.getWriter().write(result);
				return;
			}

			if (action != null && action.trim().equals("detach")) {
				logger.log(Level.INFO, "SDAjaxServlet>>> detach mappedId");
				// All search values are the incidents to detach, while search holds only the
				// first. That first incident is the one whose access is checked and whose change
				// id is looked up, so every listed incident is detached from the change of the
				// first. Any failure in the detach sets 401.
				String incidents[] = request.getParameterValues("search");

				if (search != null
						&& !WorkOrderUtil.getInstance().checkUserAccessPersmission(
								Long.valueOf(Long.parseLong(search)))) {
					response.setStatus(401);
					return;
				}

				if ("change".equalsIgnoreCase(module)) {
					requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);

					try {
						ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(
								requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
					} catch (Exception ex) {
						response.setStatus(401);
						return;
					}
				} else if ("causedbychange".equalsIgnoreCase(module)) {
					requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);

					try {
						ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(
								requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
					} catch (Exception ex) {
						response.setStatus(401);
						return;
					}
				}
			}
			
			//remove PAM360,PMP API key.
			
			if(action != null && (action.equals("revokePamAPIKey")||  action.equals("revokePmpAPIKey"))){
				// The action name only picks which of the two service names PAMUtil revokes the
				// key for.
				PrintWriter out = response.getWriter();
				String serviceName = "PAM360";
				if(action.equals("revokePmpAPIKey")){
					serviceName = "Password Manager Pro";
				}
				JSONObject revokeAPIResponse = PAMUtil.getInstance().revokePamAPIKey(serviceName);
				response.setContentType("application/json");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				out.print(revokeAPIResponse);
				out.close();
				return;
			}

			if (action != null && action.equals("RemoveSSPImage")) {
				// When helpdesk DB operations are not allowed, this throws; the outer catch
				// swallows it and no body is sent.
				if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
					logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
					throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
				}
				
				JSONObject result = new JSONObject();

				String imageName = request.getParameter("imageName");
				// After traversal characters are stripped, only a name present in the current
				// image listing is acted on; an unknown name yields an empty object. When a
				// CreatorDashboard row matches the name on its STRUCTURE column, the image is kept
				// and reported as in use. Otherwise the file is deleted, and success carries the
				// delete result.
				imageName = com.calvodex.servicedesk.security.SecurityUtil.getInstance()
						.removeDirectoryTraversalChars(imageName);
				JSONArray sspImages = getSSPImagesList().getJSONArray("ssp_images");
				int i = 0;
				while (i < sspImages.length()) {
					if (imageName.equals(sspImages.getString(i))) {
						Criteria imageCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"), imageName, 12, false);
						DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData("CreatorDashboard", imageCri);
						if (dobj.containsTable("CreatorDashboard")) {
							result.put("failure", new JSONObject().put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("zc.settings.builder.images.used")));
						} else {
							// The delete path is built from the bare name directly under the
							// images folder, relative to the parent of the working directory.
							boolean isSuccess = FileAccessAPI.getInstance().deleteFile(".." + File.separator + "custom"
									+ File.separator + "widgets" + File.separator + "SSP" + File.separator + "images" + File.separator + imageName);
							result.put("success", isSuccess);
						}
						break;
					}
					i++;
				}
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=RemoveSSPImage.json");
				out.print(result);
				out.close();
				return;
			}

			// Only technicians reach this. The menu runs only when it is among the allowed menus
			// for the work order's template, the user can access the work order, isAllowedMenu
			// accepts it for that request and checkTrash passes. Otherwise a localized
			// authorization error is returned with result failure. The outgoing message is
			// HTML-encoded and the result lowercased.
			if ("EXECUTE_MENU_ACTION".equals(action)
					&& ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))) {
				if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
				Long requestID = Long.parseLong(request.getParameter("woid"));
				Long menuID = Long.parseLong(request.getParameter("menuid"));
				Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID.toString());
				HashMap additionalProps = new HashMap();
				additionalProps.put("TEMPLATEID", templateId);
				JSONObject allowedMenusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProps);
				JSONObject menuJSON = RequestActionExecutionUtil.getInstance().getMenuDetails(menuID);
				JSONObject responseJSON = new JSONObject();
				if (allowedMenusJSON.has(menuID.toString()) && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID) && RequestActionExecutionUtil.getInstance().isAllowedMenu(menuJSON, requestID.toString()) && WorkOrderUtil.getInstance().checkTrash(requestID)) {
					menuJSON.put("module", "Request");
					menuJSON.put("itemid", requestID);
					responseJSON = ActionExecutionUtil.getInstance().invokeAction(menuJSON);
					responseJSON.remove("operation");
					String message = responseJSON.get("message").toString();
					responseJSON.put("message", XSSEncoder.getInstance().encodeHTML(message));
					responseJSON.put("result", responseJSON.get("result").toString().toLowerCase());
					logger.log(Level.INFO, "MENU_ACTION response : {0}", responseJSON);
				} else {
					responseJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"));
					responseJSON.put("result", "failure");
				}
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=response.json");
				out.print(responseJSON);
				out.close();
			}
			
			if (action != null && action.equals("notification-invoke")) {
				// For request pages, the caller must have access to moduleid. When page
				// notifications are on, a reply-start message from this user is sent for that
				// request page. The reply is success or failure as plain text.
				String moduleid = request.getParameter("moduleid");
				String page_module = request.getParameter("module");
				PrintWriter out = response.getWriter();
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				try {

					if (page_module != null && moduleid != null && "request".equalsIgnoreCase(page_module)
							&& !"".equalsIgnoreCase(moduleid)
							&& !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(moduleid))) {
						response.sendRedirect("/jsp/AuthError.jsp");
						return;
					}
					if (NotificationConfig.getInstance().isPageNotificationsEnabled()) {
						Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(), 5000L,
								ServiceDeskUtil.getInstance().getUserId().toString(), "request", "reply-start",
								moduleid.toString());
						NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(),
								messageObj, "request", moduleid);
					}
					out.print("success");

				} catch (Exception ex) {
					ex.printStackTrace();
					out.print("failure");
				}
				out.close();
				return;
			}

			// Fallthrough as in doGet: prints requestedId, which is the mapped change id after
			// detach and 0 otherwise.
			PrintWriter out = response.getWriter();
			out.print(requestedId);
			out.close();
			logger.log(Level.INFO, "SDAjaxSevlet process is completed");
		} catch (Exception e) {
			// Failures are only printed; the client gets whatever was already written.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the rows of tableName whose mapColumn matches search and returns the reqColumn value
	 * of the first row, converted through its text into a Long, so the value must print as a whole
	 * number. Returns null when no row matches; when several match, only the first is used.
	 */
	private Long getMappedID(String tableName, String mapColumn, String reqColumn, String search) throws Exception {
		logger.log(Level.INFO,
				"Inside getting the " + reqColumn + " for " + mapColumn + " from " + tableName);
		DataObject mappedFieldsDO = DataAccessUtil.getInstance().get(tableName,
				new Criteria(Column.getColumn(tableName, mapColumn), search, 0));
		if (mappedFieldsDO.containsTable(tableName)) {
			Row rowMappedField = mappedFieldsDO.getFirstRow(tableName);
			return new Long(rowMappedField.get(reqColumn).toString());
		}
		return null;
	}

	private Long getOwnerID(String workorderID) throws Exception {
		// Selects only WORKORDERID and OWNERID from WorkOrderStates for the given work order and
		// returns the OWNERID of the first row, or null when there is no row; a row with no owner
		// also gives null.
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID,
				0);
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));

		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		if (woDO.containsTable("WorkOrderStates")) {
			Iterator iter = woDO.getRows("WorkOrderStates");
			if (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long ownerID = (Long) row.get("OWNERID");
				return ownerID;
			}
		}
		return null;
	}

	/**
	 * Strips one pair of enclosing brackets, splits on commas and parses each trimmed part, so [3,
	 * 5] and 3,5 both give [3, 5]. An empty list such as [] leaves one empty part, and parseLong
	 * throws, as it does for any non-numeric part.
	 */
	private ArrayList getIdsAsArrayList(String ids) {
		if (ids.startsWith("[") && ids.endsWith("]")) {
			ids = ids.substring(1, ids.length() - 1);
		}
		String ids1[] = ids.split(",");
		Long ids2[] = new Long[ids1.length];
		for (int i = 0; i < ids1.length; i++) {
			ids2[i] = Long.parseLong(ids1[i].trim());
		}
		return new ArrayList<Long>(Arrays.asList(ids2));
	}

	/**
	 * Recursively builds the tree under node into items. index is a running counter that supplies
	 * the id of every node built, and the updated counter is returned so siblings continue after
	 * it; ids of dropped files are skipped. path grows with each name, so a file a.log in the root
	 * logs folder carries /logs/a.log.
	 */
	private int getLogsDirectoryFilesList(File node, JSONArray items, int index, String path) throws Exception {
		String fileName = node.getName();
		path = path + "/" + fileName;
		// Only directories and files with these extensions get a node; anything else returns the
		// counter unchanged.
		if (fileName.endsWith(".txt") || fileName.endsWith(".xml") || fileName.endsWith(".log") || fileName.endsWith(".zip") || fileName.endsWith(".props")|| fileName.endsWith(".json") ||  node.isDirectory()) {
			JSONObject leaf = new JSONObject();
			leaf.put("id", index);
			// The text is HTML-encoded for display, while tooltip and path keep the raw name.
			leaf.put("text", XSSEncoder.getInstance().encodeHTML(fileName));
			leaf.put("tooltip", fileName);
			JSONObject userdata = new JSONObject();
			userdata.put("name", "path");
			userdata.put("content", path);
			leaf.put("userdata", new JSONArray().put(userdata));
			if (node.isDirectory()) {
				// WEB-INF directories are skipped together with their whole subtree.
				if(fileName.equals("WEB-INF")) {
					return index;
				}
				String[] subNote = node.list();
				JSONArray childNode = new JSONArray();
				for (String filename : subNote) {
					// Each child is given the next counter value before the call, and the counter
					// it returns is carried on to the next child.
					index = getLogsDirectoryFilesList(new File(node, filename), childNode, ++index, path);
				}
				leaf.put("item", childNode);
				leaf.put("child", childNode.length());
				// A directory is added only when something under it was kept, and the counter then
				// advances once more.
				if (childNode.length() > 0) {
					items.put(leaf);
					index++;
				}

			} else { // leaf
				// Files whose names contain zrmeinteglog_ are kept only when they also carry the
				// negated id of the current helpdesk, so with helpdesk 7 only names containing
				// zrmeinteglog_-7_ appear. upmgrlog.props files are always hidden.
				if (fileName.contains("zrmeinteglog_")
						&& !fileName.contains("zrmeinteglog_" + (-MDHThreadLocal.getHelpdesk()) + "_")) {
					return index;
				}
				if (fileName.contains("upmgrlog.props")) {
					return index;
				}
				items.put(leaf);
			}
		}
		return index;
	}

	
	/**
	 * Finds the HTML for widget id and streams it. from=attachment reads the caller's own uploaded
	 * temporary file; SSP_SEARCH builds a theme path; an id with a hyphen is looked up in the file
	 * widget access map; any other id is read from the ExternalWidgetDetail rows in the SSP cache
	 * and gated by its view name. Every non-attachment path must then resolve inside the custom
	 * widgets folder and end in .html or .htm. Failures set 401, 400 or 404 instead of writing a
	 * body.
	 */
	private void getWidgetContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isValidReq = false;
		String viewType = "";
		String widgetUrl = "";
		String widgetId = request.getParameter("id");
		String separator = File.separator;
		boolean isDefaultHelpDesk = MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk());
		String from = request.getParameter("from");
		File file = null;
		try {
			if ("attachment".equals(from)) {

				Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
				try {
					// The temporary upload is fetched for the logged-in user only; any error,
					// including a non-numeric id, answers 401.
					file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(Long.valueOf(Long.parseLong(widgetId)),
							loggedInUser, "widget_dashboard", false);

				} catch (Exception ex) {
					response.setStatus(401);
					return;
				}
			} else {

				// isPublished true gives published_<theme>, false gives <theme>_draft, and an
				// absent value leaves the theme as sent. For example, theme blue with isPublished
				// true, on helpdesk 5 that is not the IT helpdesk and not on isMSPOrSCP, gives
				// /custom/widgets/SSP/search_widget_5/published_blue.html. This path skips the
				// view checks below and is limited only by the canonical folder check.
				if ("SSP_SEARCH".equals(widgetId)) {
					String themeName = request.getParameter("themeName");
					themeName = com.calvodex.servicedesk.security.SecurityUtil.getInstance()
							.removeDirectoryTraversalChars(themeName);
					String isPublished = request.getParameter("isPublished");
					String portalId = "";
					if (isPublished != null) {
						themeName = (Boolean.valueOf(isPublished)) ? "published_" + themeName : themeName + "_draft";
						if (!MDHSettings.getInstance().isITHelpdesk() && (!ServiceDeskUtil.isMSPOrSCP() || !isDefaultHelpDesk)) {
							portalId = "_" + MDHThreadLocal.getHelpdesk().toString();
						}
					}
					widgetUrl = separator + "custom" + separator + "widgets" + separator + "SSP" + separator
							+ "search_widget" + portalId + separator + themeName + ".html";
				} else {
					if (widgetId.indexOf("-") != -1) {
						// An id found in the map counts as valid without the view-name checks; a
						// missing one is redirected to the authorization error page.
						if (!SelfServiceUtil.fileWidgetAccessIds.has(widgetId)) {// no i8n
							response.sendRedirect("/jsp/AuthError.jsp");
							return;
						}
						widgetUrl = SelfServiceUtil.fileWidgetAccessIds.getString(widgetId);// no i8n
						isValidReq = true;
					} else {
						// The first matching row supplies the URL from its URLINFO JSON and the
						// view name. With no row, viewType stays empty and the request ends with
						// 400 unless an empty view id is among the permitted ones.
						DataObject dobj = SelfServiceUtil.getInstance().getSSPDataObjectFromCache();
						Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"),
								widgetId, 0, false);
						Iterator  itr = dobj.getRows("ExternalWidgetDetail", viewCriteria);// no i8n
						if(itr.hasNext())
						{
							Row r = (Row)itr.next();
							String urlInfo = (String) r.get("URLINFO");
							viewType = (String) r.get("VIEWNAME");
							widgetUrl = new JSONObject(urlInfo).getString("url"); //no i8n
						}
					}
					if (!isValidReq) {
						// tech_published needs a technician; ssp_published and ssp_html_snippet
						// need a requester or SDAdmin; ssp_draft needs SDAdmin; any other view
						// must be among the dashboard views the user is permitted.
						if ("tech_published".equals(viewType)) {
							if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {//no i8n
								isValidReq = true;
							}
						} else if ("ssp_published".equals(viewType) || "ssp_html_snippet".equals(viewType)) {//no i8n
							if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())///no i8n
									|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//no i8n
								isValidReq = true;
							}
						} else if ("ssp_draft".equals(viewType)) {//no i8n
							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//no i8n
								isValidReq = true;
							}
						} else {
							// A name such as DashboardView_12 is reduced to 12 before it is
							// compared with the permitted view ids.
							if (viewType.startsWith("DashboardView_")) {
								viewType = viewType.replace("DashboardView_", "");
							}
							List<String> allViewIds = ManagerialDashBoardUtil.getInstance().getUserPermittedAllViewIdList();
							if (allViewIds.contains(viewType)) {
								isValidReq = true;
							}
						}
					}
					if (!isValidReq) {
						response.setStatus(400);
						return;
					}
				}
			}
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			try {
				BufferedReader in = null;
				FileInputStream fis = null;
				if ("attachment".equals(from)) {
					fis = new FileInputStream(file);
				} else {
					// The URL is taken relative to the parent of the working directory, and the
					// canonical path resolves any dot segments, so the check sees the real target.
					// That path must start with the root's custom widgets folder and end in .html
					// or .htm in any case, or the request ends with 404.
					widgetUrl = ".." + widgetUrl;
					String canonicalPath = new File(widgetUrl).getCanonicalPath();
					String customWidgetsDirpath = new File(SDDataManager.getInstance().getRootDir() + "custom"
							+ File.separator + "widgets" + File.separator).getCanonicalPath();
					if (canonicalPath.startsWith(customWidgetsDirpath) && (canonicalPath.toLowerCase().endsWith(".html")//no i18n
							|| canonicalPath.toLowerCase().endsWith(".htm"))) {//no i18n
						fis = new FileInputStream(widgetUrl);
					} else {
						throw new Exception("Invalid File Access " + widgetUrl);
					}
				}
				in = new BufferedReader(new InputStreamReader(fis));
				String str;
				try {
					// Copies line by line with the platform default charset, since the reader is
					// built without one; line endings become the writer's own separator.
					while ((str = in.readLine()) != null) {
						out.println(str);
					}
				} finally {
					// The reader, writer and stream are closed even if copying fails.
					in.close();
					out.close();
					fis.close();
				}
			} catch (Exception fnf) {
				fnf.printStackTrace();
				// Any error opening or reading the file, including a path outside the folder,
				// answers 404.
				response.setStatus(404);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(404);
			return;
		} finally {
			// The temporary upload is deleted after every attempt, whether or not it was served.
			if ("attachment".equals(from) && file != null && file.exists()) {
				AttachmentAPIUtil.getInstance().deleteTmpFile(file);
			}
		}
	}
	
	/**
	 * Lists the SSP images folder including its subfolders and keeps only the file names, so two
	 * images with the same name in different subfolders appear twice. The result wraps them in an
	 * ssp_images array, the form that both GetSSPImagesList and RemoveSSPImage read.
	 */
	private JSONObject getSSPImagesList() throws Exception {
		FileAccessAPI fileAccess = FileAccessAPI.getInstance();
		ArrayList<String> imagesList = fileAccess.getFilesListWithRecursion(
				SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "widgets" + File.separator
						+ "SSP" + File.separator + "images",
				null);
		JSONArray fileNames = new JSONArray();
		for (String filePath : imagesList) {
			fileNames.put(fileAccess.getFileName(filePath));
		}
		JSONObject result = new JSONObject();
		result.put("ssp_images", fileNames);
		return result;
	}

	private void getTechHomepageCustomization(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// isAdmin is true for any user whose type is technician, ignoring case; other users get
		// nothing written.
		boolean isAdmin = HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("technician");
		if (isAdmin){
			SelfServiceUtil ssu = SelfServiceUtil.getInstance();
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			// Returns the widget information of the tech_published view for this user as a JSON
			// string, printed unchanged.
			String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "tech_published");// No I18N
			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			pw.println(widgetDetailsJSONString);
			pw.close();
			return;
		}
	}
}
