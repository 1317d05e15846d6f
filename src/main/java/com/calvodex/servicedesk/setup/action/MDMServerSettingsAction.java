/*
 * Answers AJAX queries from the MDM server settings page when the Assets module is enabled. It
 * reads an operation name from the form and asks the MDMSDPUtil singleton for one fact: whether
 * the two servers are the same, the minimum compatible build, whether the build is compatible, or,
 * on an MSP license, the result of a customer sync. Each recognised operation writes a one-key
 * JSON object straight to the response and returns null. Unrecognised operations and caught
 * exceptions fall through to the "null" forward, exceptions after logging and queuing a failure
 * message.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMServerSettingsAction {
	private static Logger logger = Logger.getLogger(MDMServerSettingsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// This check comes before any form or response handling, so with Assets disabled no
		// operation runs.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			return mapping.findForward("AuthError");
		}

		SDResourceBundle bnd = new SDResourceBundle(request);

		try {
			request.setAttribute("tabName",bnd.getString("sdp.header.admin"));

			AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm) form;
			String operation = settingsForm.getOperation();


			// Operation names are matched case-insensitively, and a null operation matches none of
			// the branches.
			if (operation != null && operation.equalsIgnoreCase("checkifDCMDMPSame")) {
				boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
				response.setContentType("application/json");
				// These JSON branches send a Content-Disposition header naming response.json, but
				// the customer-sync branch does not.
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				PrintWriter out = response.getWriter();
				JSONObject result = new JSONObject();
				result.put("is_mdmp_dc_same", isDCMDMPSame);
				out.print(result);
				out.close();
				return null;
			} 

			else if (operation != null && operation.equalsIgnoreCase("getMDMCompatibleBuild")){
				String compatibleBuildNo = MDMSDPUtil. getInstance().getMDMPCompatibleBuildNo();
				response.setContentType("application/json");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				PrintWriter out = response.getWriter();
				JSONObject result = new JSONObject();
				result.put("min_mdm_compat_build" , compatibleBuildNo);
				out.print(result);
				out.close();
				return null;

			}

			else if (operation != null && operation.equalsIgnoreCase("checkMDMBuildCompatability")) {
				boolean idMDMBuildCompatible =  MDMSDPUtil.getInstance().isMDMPBuildCompatible();
				response.setContentType("application/json");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				PrintWriter out = response.getWriter();
				JSONObject result = new JSONObject();

				// The boolean is turned into a "Success" or "Failure" status string rather than
				// sent as a JSON boolean.
				if (idMDMBuildCompatible) {
					result.put("status" ,	"Success" );
				} else {
					result.put("status" , "Failure" );
				}

				out.print(result);
				out.close();
				return null;
			}
			else if (ServiceDeskUtil.getInstance().isMSPLicense() &&  operation != null && operation.equalsIgnoreCase("syncMDMCustomers") ) { 
				Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				boolean isSynced = MDMSDPUtil.getInstance().syncMDMPCustomers( loggedUserID); 
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				JSONObject result = new JSONObject();
				if (isSynced) {
					result.put("status" ,	"Success" );
				} else {
					result.put("status" , "Failure" );
				}

				out.print(result);
				out.close();
				return null;
			} 

		}catch (Exception e) {
			// A caught exception leaves the response unwritten and continues to the fallback
			// forward below with a failure message attached to the request.
			logger.log(Level.SEVERE, "Exception in MDM Server settings : "+e.getMessage(), e);
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.mdmserverSettingsAction.failure"),true);
		}

		// Both unmatched operations and handled exceptions reach this forward.
		return mapping.findForward("null");
	}

}
