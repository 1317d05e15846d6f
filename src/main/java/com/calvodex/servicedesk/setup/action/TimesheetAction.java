/*
 * Sends a user to the timesheet page only when all four checks pass: the MSP-or-SCP check, the
 * timesheet flag, the technician check, and an is_enabled config value equal to the exact string
 * "true"; anyone else gets AuthError.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimesheetAction {
	
	private static Logger logger = Logger.getLogger(TimesheetAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The tab name is set before the checks, so it is present on both forwards.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.timesheet"));
		
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && ServiceDeskUtil.getInstance().isTechnician() && "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
			return mapping.findForward("timesheetPage"); //No I18N
		}
		return mapping.findForward("AuthError"); //No I18N	
		
	}

}
