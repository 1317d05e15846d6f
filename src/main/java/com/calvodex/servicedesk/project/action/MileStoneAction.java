/*
 * Handles milestone requests. MileStoneUtil.commonExecute does the work and returns a forward
 * name, which is then remapped by the caller ("from") and by the submit action. Calls from the
 * Gantt chart resolve to RefreshGanttBar. A newly added milestone redirects to its own view page,
 * and flagged errors fall back to the milestone list.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MileStoneAction {

    private Logger logger = Logger.getLogger(MileStoneAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

        SDRequestWrapper request = new SDRequestWrapper(req);
        String submit = request.getParameter("submitaction");
        String from = request.getParameter("from");

        String returnTo = "MileStoneList";

        request.setAttribute("TAB_SELECT", "sdp.header.projects");

        // commonExecute decides the forward name, replacing the initial "MileStoneList".
        returnTo = MileStoneUtil.getInstance().commonExecute(request);

        if ("project".equals(from) && returnTo.equals("MileStoneList")) {
            returnTo = "MileStoneList";
        }

        // From the Gantt chart, a project milestone list result becomes a Gantt bar refresh;
        // inline Gantt edits always refresh the bar.
        if ("gantt".equals(from) && returnTo.equals("ProjMileStoneList")) {
            returnTo = "RefreshGanttBar";
        }

        if ("gantt_Inline".equals(from)) {
            returnTo = "RefreshGanttBar";
        }

        if ("ViewMileStone".equals(submit)) {
            // The milestoneid parameter is parsed with new Long, so a missing or non-numeric id
            // throws NumberFormatException.
            CommonUtil.getInstance().setNavigationDetailsInRequest(req, "milestone", new Long(request.getParameter("milestoneid")));
        }

        // After an add, the MileStoneForm request attribute supplies the new ids for a redirect to
        // the view page. Reloading that page then repeats only a GET and does not re-add the
        // milestone.
        if ("ViewMileStone".equals(returnTo) && "AddNew".equals(submit)) {
            MileStoneForm milestoneForm = (MileStoneForm) request.getAttribute("MileStoneForm");
            ActionForward newAf = new ActionForward("/MileStoneAction.do?projectid=" + milestoneForm.getProjectid() + "&submitaction=ViewMileStone&milestoneid=" + milestoneForm.getMilestoneid() + "&PORTALID="+MDHThreadLocal.getHelpdesk());
            newAf.setRedirect(true);
            return newAf;
        }
        logger.log(Level.FINE,"returnTo---> {0}",returnTo);
        // When isException is set, the request forwards to MileStoneList if it is a top-level
        // request or an inline Gantt edit; other subrequests keep returnTo.
        if (request.getAttribute("isException") != null && (request.getParameter("SUBREQUEST") == null || "gantt_Inline".equals(from))) {
            return mapping.findForward("MileStoneList");
        }

        return mapping.findForward(returnTo);
    }

}
