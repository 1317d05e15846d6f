/*
 * Handles project requests after a Projects tab permission check. ProjectUtil.commonExecute does
 * the work and returns a forward name, which is remapped by caller and submit action. Gantt
 * callers get RefreshGanttBar, and an added project redirects to its view page. A NewProject
 * result is sent as a direct redirect, and inline Gantt errors fall back to the project list.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAction {

    private Logger logger = Logger.getLogger(ProjectAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

        // The check runs before the request is wrapped or read, so denied users reach AuthError
        // with nothing executed.
        if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
            return mapping.findForward("AuthError");
        }

        SDRequestWrapper request = new SDRequestWrapper(req);
        request.setAttribute("TAB_SELECT", "sdp.header.projects");
        String from = request.getParameter("from");
        String submit = request.getParameter("submitaction");

        String returnTo = ProjectUtil.getInstance().commonExecute(request);
        if ("ViewProject".equals(submit)) {
            // The projectid parameter is parsed with new Long; a missing or non-numeric value
            // throws NumberFormatException.
            CommonUtil.getInstance().setNavigationDetailsInRequest(req, "project", new Long(request.getParameter("projectid")));
        }

        // A list result requested from the Gantt chart is replaced by a bar refresh, and inline
        // Gantt edits always refresh the bar.
        if ("gantt".equals(from) && "ProjectList".equals(returnTo)) {
            returnTo = "RefreshGanttBar";
        }

        if ("gantt_Inline".equals(from)) {
            returnTo = "RefreshGanttBar";
        }

        // After an add, the ProjectForm request attribute supplies the new id for a redirect, so
        // reloading the view page cannot re-add the project.
        if ("ViewProject".equals(returnTo) && "AddNew".equals(submit)) {
            ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
            ActionForward newAf = new ActionForward("/ProjectAction.do?submitaction=ViewProject&projectid=" + projectForm.getProjectid() + "&PORTALID="+MDHThreadLocal.getHelpdesk());
            newAf.setRedirect(true);
            return newAf;
        }

        if ("NewProject".equals(returnTo)) {
            // The redirect is written straight to the response, so null is returned and no forward
            // runs.
            response.sendRedirect("/ProjectAction.do?submitaction=NewProject&PORTALID="+MDHThreadLocal.getHelpdesk());
            return null;
        }

        // Only inline Gantt errors are rerouted to ProjectList; other errors keep the forward name
        // that commonExecute returned.
        if (request.getAttribute("isException") != null && "gantt_Inline".equals(from)) {
            return mapping.findForward("ProjectList");
        }
        return mapping.findForward(returnTo);
    }

}
