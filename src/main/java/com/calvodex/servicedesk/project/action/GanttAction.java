/*
 * Serves the project Gantt chart page. It first checks that the user may view projects, then picks
 * the project to chart from request parameters. A GanttForm is filled from saved preferences and
 * then from the request, and selections that no longer exist are reset. Changed selections are
 * stored back as user preferences under USER_PREF_KEY. Chart JSON is then built from the finished
 * form, and the request is either forwarded to GanttView or, for an edit request that names no
 * project, redirected to read mode.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.GanttForm;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GanttAction {

    /**
     * Prefix joined to a form field name to make each preference key, e.g. "Gantt_PREFERENCE_" +
     * "gantt_projectid".
     */
    private static final String USER_PREF_KEY = "Gantt_PREFERENCE_";

    private Logger logger = Logger.getLogger(GanttAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

        // Permission is checked before any parameter is read, so a user without Projects tab
        // access gets AuthError and nothing is loaded or saved.
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userid)) {
            return mapping.findForward("AuthError");
        }

        SDRequestWrapper request = new SDRequestWrapper(req);
        request.setAttribute("TAB_SELECT", "sdp.header.projects");

        String projectid = request.getParameter("projectid");

        // An explicit projectid wins; otherwise gantt_projectid is taken unless it is "0". For
        // example, gantt_projectid=5 gives "5", and gantt_projectid=0 leaves projectid null. If
        // both parameters are absent, projectid also stays null.
        if (projectid == null && !"0".equals(request.getParameter("gantt_projectid"))) {
            projectid = request.getParameter("gantt_projectid");
        }

        String mode = request.getParameter("mode");

        // The user needs a role on a directly requested project
        if (projectid != null && PermissionUtil.getInstance().getUserProjectRole(userid, Long.valueOf(projectid)) == null) {
            return mapping.findForward("AuthError");
        }

        GanttForm ganttForm = new GanttForm();

        // Preferences are loaded before the request values are applied, so the request is applied
        // on top of the saved state.
        GanttUtil.getInstance().loadUserPrefGanttForm(ganttForm, req);

        GanttUtil.getInstance().updateGanttForm(ganttForm, req);

        Long project_status = ganttForm.getGantt_projectstatus();

        // Fall back to the default status when the selected project filter no longer exists
        Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("project");

        // Filter keys are status ids held as strings; a saved status whose filter is gone is set
        // to 0 on the form.
        if (!filterMap.containsKey(project_status.toString())) {
            project_status = 0L;
            ganttForm.setGantt_projectstatus(project_status);
        }

        if (projectid != null) {
            if (project_status == null) {
                throw MessageUtil.getInstance().constructSDException("sdp.common.header.autherror");
            }

            // When the requested project differs from the form's current one, the milestone choice
            // is cleared so that a milestone picked under the old project is not carried over.
            if (!projectid.equals(ganttForm.getGantt_projectid().toString())) {
                ganttForm.setGantt_milestoneid("0");
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_milestoneid", "0");
            }

            // The project and status are stored so that later visits with no projectid reopen this
            // project.
            ganttForm.setGantt_projectid(projectid);
            ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_projectstatus", project_status);
            ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_projectid", projectid);

            // Once a single project is chosen, project-level bars and rows are switched to
            // milestone views and the switch is saved.
            if ("project".equals(ganttForm.getGantt_bar())) {
                ganttForm.setGantt_bar("all_milestone");
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_bar", "all_milestone");
            }
            if ("project".equals(ganttForm.getGantt_rowtype())) {
                ganttForm.setGantt_rowtype("milestone");
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_rowtype", "milestone");
            }
        } else {

            // Outside read mode, a request with no project clears the saved project to "0"; read
            // mode keeps it.
            if (!"read".equals(mode)) {
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_projectid", "0");
            }

            LinkedHashMap projectID_TitleMap = ganttForm.getProjectID_TitleMap();

            // If the form's project is not among the listed projects, both project and milestone
            // fall back to "0". Otherwise, only a milestone that is not listed is reset.
            if (projectID_TitleMap.get(ganttForm.getGantt_projectid()) == null) {
                ganttForm.setGantt_projectid("0");
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_projectid", "0");
                ganttForm.setGantt_milestoneid("0");
                ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_milestoneid", "0");
            } else {
                LinkedHashMap milestoneID_TitleMap = ganttForm.getMilestoneID_TitleMap();
                if (milestoneID_TitleMap.get(ganttForm.getGantt_milestoneid()) == null) {
                    ganttForm.setGantt_milestoneid("0");
                    ServiceDeskUtil.getInstance().setUserPreference(req, USER_PREF_KEY + "gantt_milestoneid", "0");
                }
            }
        }

        // The JSON is built after every reset above, so the chart matches the final selections.
        ganttForm.setJsonForGantt(GanttUtil.getInstance().getJsonForGantt(ganttForm));

        request.setAttribute("ganttForm", ganttForm);
        request.setAttribute("StatusMessage", ganttForm.getStatusMSG());

        // An edit request without a project is redirected to read mode for the current helpdesk
        // portal. It returns null because the redirect has already been written to the response.
        if ("edit".equals(mode) && projectid == null) {
            response.sendRedirect("GanttAction.do?mode=read&PORTALID=" + MDHThreadLocal.getHelpdesk());
            return null;
        } else {
            return mapping.findForward("GanttView");
        }
    }
}
