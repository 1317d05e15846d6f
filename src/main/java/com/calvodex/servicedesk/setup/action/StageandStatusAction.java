/*
 * Serves the admin page for change stages and statuses. After checking that the change module is
 * licensed, execute loads notification placeholder options and the modified-entity id into request
 * attributes and, on a POST, adds or deletes a status. Adding reports only through request success
 * or failure messages; deleting also writes a small JSON object to the response. Instance fields
 * are set at the top of execute and read by printStackTraceAndResponse, so that helper relies on
 * execute having run. Unless an exception escapes, execute ends by forwarding to the list view
 * with the stage-and-status task and the commonid value.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StageandStatusAction
{

	private static Logger logger = Logger.getLogger(StageandStatusAction.class.getName());

	private WorkOrderUtil woUtil = null;

	/**
	 * Used only for the license-error text; after the license check a local SDResourceBundle of
	 * the same name hides it for the rest of execute.
	 */
	private ResourceBundle bnd = null;

	private AccessTheChange acChange = null;

	private ServiceDeskUtil sdUtil= null;


	/**
	 * Handles adding and deleting change statuses and forwards to the stage and status list view.
	 */ 
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{ 
		sdUtil = ServiceDeskUtil.getInstance();
		bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		acChange = AccessTheChange.getInstance();
		String divToShow ="listView";
		// Without the change module the request goes to AuthError before any parameter is read or
		// any status is changed.
		if(!sdUtil.isModuleEnabled("ChangeModule"))
		{
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module","");
			return mapping.findForward("AuthError");
		}
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
		String mode = request.getParameter("mode");
		logger.log(Level.INFO, "Mode in Stage and Status action: {0}", mode);
		String id = request.getParameter("commonid");
		String moduleName = request.getParameter("module");

		// One placeholder entry, with id "0" and the choose-template label, is put first in both
		// the message and the subject option lists; the same object is inserted into each list.
		ArrayList anslist=  NotificationStringParser.getInstance().getOptionsForType(request,"Change_Status");
		CommonListForm clf=new CommonListForm(); 
		clf.setId("0");
		clf.setName(bnd.getString("sdp.admin.notificationrules.customize.notify.template.choose"));
		anslist.add(0,clf);
		request.setAttribute("columnnames",anslist);

		ArrayList subjectanslist = NotificationStringParser.getInstance().getOptionsForType(request,"Change_Status",true);
		subjectanslist.add(0,clf);
		request.setAttribute("subjectColumnnames",subjectanslist);

		ArrayList entityList = DelimiterUtil.getInstance().getModifiedEntity("Change");
		logger.log(Level.INFO, "entitylist::{0}", entityList);
		// The modified-entity id is taken from index 1, so getModifiedEntity must return at least
		// two elements or this throws.
		String modEntity = (String)entityList.get(1);
		request.setAttribute("ModifiedEntityId", modEntity);

		if(mode != null &&  mode.equals("add") && "post".equalsIgnoreCase(request.getMethod().toString())){
			String task = bnd.getString("sdp.tasks.Status");
			try{
				HashMap statusMap = new HashMap<>();
				statusMap.put("stageid",request.getParameter("stageid"));
				// Text fields are HTML-decoded before storing, while the message body goes through
				// removeJunkInNotification instead.
				statusMap.put("statusname",XSSEncoder.getInstance().decodeHTML(request.getParameter("statusname")));
				statusMap.put("actionname",XSSEncoder.getInstance().decodeHTML(request.getParameter("actionname")));
				statusMap.put("description",XSSEncoder.getInstance().decodeHTML(request.getParameter("description")));
				statusMap.put("notify_name",XSSEncoder.getInstance().decodeHTML(request.getParameter("notify_name")));
				statusMap.put("notify_to",XSSEncoder.getInstance().decodeHTML(request.getParameter("notify_id")));
				statusMap.put("subject",XSSEncoder.getInstance().decodeHTML(request.getParameter("subject")));
				statusMap.put("mode","add");
				String message = request.getParameter("message");
				message = StringUtil.removeJunkInNotification(message);
				statusMap.put("message",message);
				HashMap statusRespMap = acChange.addStatus(statusMap);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change Status","Id: \""+statusRespMap.get("statusid")+"\" has added.","",2,1);
				String message1 = bnd.getString("sdp.admin.change.statusadded.successmsg",new Object[] {XSSEncoder.getInstance().encodeHTML((String)statusRespMap.get("statusname"))});
				HdServiceDeskUtil.addSuccessMessage(request,message1);
			}
			catch (UnauthorizedAccessException  ex) {
				// This handler must stay before the general Exception catch, which would otherwise
				// make it unreachable and fail compilation; it reports a privilege failure instead
				// of a generic add error.
				ex.printStackTrace();
				sdUtil.populateSystemLog("Admin","Change Status","Not enough privelege for the operation add",ex.toString(),1,1);
				String message = bnd.getString("sdp.common.userprivilege");
				HdServiceDeskUtil.addFailureMessage(request, message, false);
			}
			catch (Exception e) {
				e.printStackTrace();
				sdUtil.populateSystemLog("Admin","Change Status","Error while adding "+task,e.toString(),1,1);
				String fmessage = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[] {task});
				HdServiceDeskUtil.addFailureMessage(request, fmessage, false);
			}

		}
		if( mode != null && mode.equals("delete") && "post".equalsIgnoreCase(request.getMethod().toString())){
			// The display name is fetched before deletion so the failure messages can name the
			// status; a missing or non-numeric commonid makes Long.parseLong throw here, outside
			// the try, and the exception leaves execute.
			String statusname = acChange.getStatusDisplayName(Long.parseLong(id),false);
			try {
				statusname = acChange.deleteStatus(Long.parseLong(id));
				String message = bnd.getString("sdp.admin.commonlistview.delete.success", new Object[] {bnd.getString("sdp.requests.common.status"),statusname});
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
				response.setContentType("text/html");
				sdUtil.populateSystemLog("Admin","Change Status","Id: \""+id+"\" has deleted.","",2,3);
				PrintWriter out = response.getWriter();
				// The JSON body is written and the writer closed, yet execution still continues to
				// the forward at the end of execute.
				out.print("{\"status\" : \"success\" , \"successMsg\" : \""+message+"\" }");
				out.close();
				HdServiceDeskUtil.addSuccessMessage(request, message);
			} catch (ServiceDeskException sde) {
				String status="failure";
				String messageParam="failedMsg";
				String message = bnd.getString("sdp.change.exception.msg");
				// Codes 50004, 50005 and 50006 each pick a different message; any other code keeps
				// the generic change exception text and the failure status.
				if(sde.getErrorCode()==50004){
					message = bnd.getString("sdp.admin.change.status.prominent.delete");
				}
				else if(sde.getErrorCode()==50005)
				{
					message = bnd.getString("sdp.change.delete.greyedout.msg",new Object[]{bnd.getString("sdp.requests.common.status"),XSSEncoder.getInstance().encodeHTML(statusname)});
					// Only code 50005 reports the greyedout status under a greyedMsg key, and it
					// records the text as a success message before the helper also adds it as a
					// failure message.
					status = "greyedout";
					messageParam="greyedMsg";
					response.setContentType("text/html");
					HdServiceDeskUtil.addSuccessMessage(request, message);
				}
				else if(sde.getErrorCode()==50006)
				{
					message = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror", new Object[] {bnd.getString("sdp.requests.common.status"),XSSEncoder.getInstance().encodeHTML(statusname)});
				}
				printStackTraceAndResponse(status,messageParam,message,sde,request,response);
			} catch (Exception e) {
				// Any other failure reports the default delete-failure text, naming the status by
				// the display name fetched before the attempt.
				logger.log(Level.SEVERE,"Exception occurred while deleting status {0}", new Object[] { id });
				logger.log(Level.SEVERE,"",e);
				String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror", new Object[] {bnd.getString("sdp.requests.common.status"),XSSEncoder.getInstance().encodeHTML(statusname)});
				printStackTraceAndResponse("failure","failedMsg",fmessage,e,request,response);		
			}
		}
		ActionForward af;
		af = mapping.findForward("ListView");
		String path = af.getPath();
		// commonid is URL-encoded before it is appended, and a new forward is built from the
		// ListView path instead of returning the mapped one.
		path = path+"?forwardTo=stageandstatus&task=stageandstatus&id="+XSSEncoder.getInstance().encodeURL(id);
		ActionForward newAF = new ActionForward(path);
		return newAF;
	}

	/**
	 * Writes the delete failure response: the message is URL-encoded with + turned into %20, added
	 * as a failure message with the flag true, logged, and written as JSON with the caller's
	 * status and message key. Exceptions here are printed and swallowed, so the caller never sees
	 * them.
	 */
	private void printStackTraceAndResponse(String status, String messageParam,String fmessage,Exception e,HttpServletRequest request,HttpServletResponse response){

		try{
			e.printStackTrace();
			fmessage = URLEncoder.encode(fmessage);
			fmessage = StringUtil.getInstance().replaceSomeString(fmessage,"+","%20");
			HdServiceDeskUtil.addFailureMessage(request, fmessage,true);
			sdUtil.populateSystemLog("Admin","Change Status","Error while deleting change status",e.toString(),1,3);
			PrintWriter out = response.getWriter();
			out.print("{\"status\" : \""+status+"\" , \""+messageParam+"\" : \""+fmessage+"\" }");
			out.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
