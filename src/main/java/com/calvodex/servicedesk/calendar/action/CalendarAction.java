/*
 * Handles calendar requests. Requesters are redirected to their home page. For the
 * "saveBackupTech" module, it sets or clears the backup technician or backup group role on one
 * TechUnavailability leave row and writes the result as XML. Every other module is forwarded to
 * "scheduler". When the XML is written, execute returns null because the response is already
 * complete.
 */
package com.calvodex.servicedesk.calendar.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CalendarAction {

    private static Logger logger = Logger.getLogger(CalendarAction.class.getName());

    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse res) throws Exception {
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        // Requesters never reach the calendar; they get a redirect to their own home view.
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            ActionForward forward = new ActionForward("/HomePage.do?viewType=My");
            forward.setRedirect(Boolean.TRUE);
            return forward;
        }
        new SDResourceBundle(request);
        String module = request.getParameter("module");

        logger.log(Level.INFO, "Inside CalendarAction ......... " + module);
        if ("saveBackupTech".equals(module)) {
            // Under an MSP license, only users holding the SDAdmin role may change a backup.
            if (ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                return map.findForward("AuthError");
            }
            String leaveId = request.getParameter("leaveid");
            String backuptechId = request.getParameter("backupTechId");
            String tooltip = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.calendar.backuptech.assignto");
            Long backupGroupRoleID = null;
            // The literal string "null" means unassign, and the tooltip then reads "move to:
            // unassign".
            if (backuptechId.equals("null")) {
                backuptechId = null;
                tooltip = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.calendar.backuptech.moveto") + ": " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.unAssign");
            } else if (backuptechId.startsWith("role_")) {
                backupGroupRoleID = new Long(backuptechId.split("_")[1]);
                tooltip = tooltip + ": " + RoleUtils.getInstance().getRoleDisplayNameFromId(backupGroupRoleID);
            } else {
                // Otherwise the value is a technician id, and the name lookup falls back to the
                // unassign label.
                tooltip = tooltip + ": " + SDUtil.getTechName(Long.valueOf(backuptechId), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.unAssign"));
            }
            Criteria crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0);
            DataObject dao = DataAccessUtil.getInstance().get("TechUnavailability", crit);
            // If no leave row matches, nothing is written and null is returned, so the response
            // body stays empty.
            if (!dao.isEmpty()) {
                Row result = dao.getRow("TechUnavailability", crit);
                long techId = (Long) result.get("TECHNICIANID");
                // Exactly one of the two backup columns is set and the other is cleared, so a
                // leave never holds both.
                if (backuptechId != null) {
                    if (backupGroupRoleID != null) {
                        result.set("BACKUPGROUPROLEID", backupGroupRoleID);
                        result.set("BACKUPTECHNICIANID", null);
                    } else {
                        result.set("BACKUPTECHNICIANID", new Long(backuptechId));
                        result.set("BACKUPGROUPROLEID", null);
                    }
                } else {
                    logger.log(Level.FINE, "backuptechId is null");
                    // Unassigning clears both backup columns.
                    result.set("BACKUPTECHNICIANID", backuptechId);
                    result.set("BACKUPGROUPROLEID", backuptechId);
                }
                dao.updateRow(result);
                ResourcesUtil.getInstance().update(dao);
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter pout = res.getWriter();
                pout.print("<result>");
                pout.print("<status>200</status>");
                // Echoed request values are HTML-encoded before they go into the XML.
                pout.print("<leaveid>" + XSSEncoder.getInstance().encodeHTML(leaveId) + "</leaveid>");
                pout.print("<backup>" + XSSEncoder.getInstance().encodeHTML(backuptechId) + "</backup>");
                pout.print("<technician>" + techId + "</technician>");
                pout.print("<tooltip>" + XSSEncoder.getInstance().encodeHTMLAttribute(tooltip) + "</tooltip>");
                pout.print("</result>");
                pout.close();
            }
        } else {
            return map.findForward("scheduler");
        }
        return null;
    }
}
