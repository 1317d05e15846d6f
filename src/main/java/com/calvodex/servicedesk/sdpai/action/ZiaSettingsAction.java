/*
 * Serves the admin AI settings page, where the request parameter "command" picks one of three
 * updates. The updates are: switching a module's training state, storing the preferred schedule
 * time, and starting accuracy scheduling. The three checks are separate if blocks, and each
 * matching block writes a fixed status string to the response and closes the writer. Whatever the
 * command, execute then loads the AI action list into the request and returns a forward built from
 * the "ziaconfiguration" mapping.
 */
package com.calvodex.servicedesk.sdpai.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZiaSettingsAction {

    private static Logger logger = Logger.getLogger(ZiaSettingsAction.class.getName());
    /**
     * Runs the command branches in order, then always builds the forward, so a command request
     * still reaches the action-list lookup after its response writer is closed. With no command,
     * only the lookup and forward happen.
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String forward = "ziaconfiguration";
        String command = request.getParameter("command");
        request.setAttribute("TAB_SELECT","sdp.header.admin");
        logger.log(Level.INFO,"command::{0}",command);
        if (command != null && command.equalsIgnoreCase("updatetraining")) {
            Long userId = HdServiceDeskUtil.getInstance().getUserId();
            String actionname = request.getParameter("actionname");
            String module = request.getParameter("module");
            Long moduleId=null;
            // The module row is found by the request's actionname and module values inside the
            // DataObject from AIUtil.getZIAModuleDO, not by a new query.
            Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionname, 0);
            crit = crit.and(new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, 0));
            DataObject moduleDO = AIUtil.getZIAModuleDO();
            Row modRow = moduleDO.getRow("AI_Module", crit);
            if (modRow != null) {
            	moduleId=(Long)modRow.get("MODULEID");
                Boolean isEnabled = (Boolean) modRow.get("TRAINING_ENABLED");
                // When training is already on, this branch leaves TRAINING_ENABLED as it is and
                // turns ACTION_ENABLED off, recording who made the change.
                if (isEnabled) {
                    modRow.set("ACTION_ENABLED", false);
                    modRow.set("INITIATEDBY", userId);
                    moduleDO.updateRow(modRow);
                    // The row is changed in the DataObject first, and then the whole object is
                    // passed to ResourcesUtil update.
                    ResourcesUtil.getInstance().update(moduleDO);
                }
                else {
                    // First enable of training also schedules the initial training run
                    modRow.set("TRAINING_ENABLED", true);
                    modRow.set("INITIATEDBY", userId);
                    moduleDO.updateRow(modRow);
                    ResourcesUtil.getInstance().update(moduleDO);
                    // moduleId was read from the matched row above, so the initial training is
                    // scheduled for that same module.
                    updateTraining(moduleId);
                }
            }
            // The success string is written even when no module row matched and nothing was
            // changed.
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String message = "Updated successfully";
            out.print("{status:'success'}");
            out.close();
        }
        if(command != null && command.equalsIgnoreCase("updatescheduletime")){
            String hours = request.getParameter("hours");
            String minutes = request.getParameter("minutes");
            // The two parameters are joined with a colon and are not checked or padded: "9" and
            // "30" give "9:30", and missing parameters give "null:null".
            String propValue = hours+":"+minutes;
            // Only one property row is expected, the one whose PROPNAME is
            // preferred_schedule_time; getRow takes the first AI_Properties row of the result.
            Criteria aiCri = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"),"preferred_schedule_time",0);
            DataObject propDO = ResourcesUtil.getInstance().get("AI_Properties",aiCri);
            Row propRow = propDO.getRow("AI_Properties");
            if(propRow != null){
            	propRow.set("PROPVALUE", propValue);
            }
            propDO.updateRow(propRow);
            ResourcesUtil.getInstance().update(propDO);
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String message = "Updated successfully";
            out.print("{status:'success'}");
            out.close();
            
        }
        if (command != null && command.equalsIgnoreCase("updateaccuracy")) {
            logger.log(Level.INFO,"inside update accuracy");
            // All accuracy work is handed to TrainingScheduler; this action only reports success
            // afterwards.
            TrainingScheduler.handleAccuracyScheduling();
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String message = "Accuracy Updated successfully";
            out.print("{status:'success'}");
            out.close();

        }

        JSONObject resultObj = AIUtil.getZIAActionList();
        request.setAttribute("actionlist", resultObj);
        ActionForward af = mapping.findForward(forward);
        String path = af.getPath();
        // A new ActionForward is built from the mapped path instead of returning the mapping's own
        // instance.
        ActionForward newAF = new ActionForward(path);
        return newAF;
    }

    /**
     * Thin wrapper so the action's enable path goes through AIConfigUtil.addInitialTraining for
     * the given module ID.
     */
    public void updateTraining(Long moduleId) throws Exception {
        AIConfigUtil.addInitialTraining(moduleId);
    }
}
