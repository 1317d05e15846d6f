/*
 * Serves the admin page for service-request SLAs: it checks the license and the user's permission,
 * puts priority, level, hour, minute and escalation-recipient data into the request, then acts on
 * the "mode" parameter to load an SLA into the form, save one, or clear the form, before it
 * redirects or forwards to "slaPage". Saving runs through addOrUpdateSLA. That method validates
 * the due-by times, builds or loads a DataObject holding the SLADefinition row, and lets
 * addOrUpdateEsclation add escalation and recipient rows to it before writing everything in one
 * user transaction. Loading runs through setSLADefFormValues, which reads the same tables with
 * createSLASelectQuery. The first-response escalation is stored as LEVEL 1 with type FR_SLA but
 * sits in the form's numbered slot 0.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSLAAction {

    private static Logger logger = Logger.getLogger(ServiceSLAAction.class.getName());
    /**
     * Singletons fetched once in the constructor; rUtil runs the SLA queries, the adds and updates
     * of the SLA DataObject, and the SLA_SelectQuery delete.
     */
    private ResourcesUtil rUtil = null;
    private HdServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    private AssetUtil assetUtil = null;

    /**
     * Looks up the util singletons for this action instance; an exception from any getInstance
     * call escapes as the declared Exception and no action is built.
     */
    public ServiceSLAAction() throws Exception {
        assetUtil = AssetUtil.getInstance();
        sdUtil = HdServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
    }

    /**
     * Handles one request. A successful plain "add" with no id leaves divToShow at "listView", so
     * the user is redirected to the SLA list. A successful "addAndAddNew" keeps "detView" and
     * forwards to "slaPage" with the form already cleared by addOrUpdateSLA. Any failed save
     * returns "detView", so the page is shown again with the failure message. The forward to
     * "slaPage" is returned even when a redirect was sent.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside ServiceSLAAction ......... ");
        // Both the service catalog module and the "ServiceRequestConfig" permission are required;
        // if either is missing, nothing else runs and the "AuthError" forward is returned.
        if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ServiceRequestConfig")) {
            logger.log(Level.SEVERE, "User : {0} trying to access Service SLA page.  But either the user does not have privilege or ServiceCatalog module is not enabled in license.", HdServiceDeskUtil.getInstance().getLoginName());
            return mapping.findForward("AuthError");
        }
        
        // The same "id" parameter is read again below as slaIDStr, so it serves as the template id
        // when adding from a template and as the SLA id when editing.
        String templateId = request.getParameter("id");
        boolean addFromTemplate = false;
        String tabName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin");
        request.setAttribute("tabName", tabName);

        // The framework form is cast through Object to the SLA form type; every step below reads
        // and writes SLA fields on this one instance.
        SLADefForm f = (SLADefForm) (Object) form;
        Map priorityValues=new Hashtable();
        Map levelValues=new Hashtable();
        JSONArray priorityJson = new JSONArray();
        JSONArray levelJson = new JSONArray();
        
        // The Hashtables created above are replaced by the definition maps, which
        // SLAUtil.hashToJson turns into JSON arrays for the page's priority and level pickers.
        priorityValues=WorkOrderUtil.getInstance().priorityDefinition();
        levelValues=WorkOrderUtil.getInstance().levelDefinition();
        
        SLAUtil.getInstance().hashToJson(priorityValues, priorityJson);
        SLAUtil.getInstance().hashToJson(levelValues, levelJson);
        
        request.setAttribute("priority", priorityJson);
        request.setAttribute("level", levelJson);
        
        HdServiceDeskUtil.getInstance().getLoginName();
        StringBuffer delBuf = new StringBuffer();
        sdUtil.getLoggedInUserID(request);
        // Fills the hour picker with "0" to "23" and the minute picker with "0" to "59". These
        // ranges match the limits that addOrUpdateSLA enforces.
        getAsArrayList(24, request, "hoursList");
        getAsArrayList(60, request, "minutesList");
        String divToShow = "listView";
        String slaIDStr = request.getParameter("id");

        String mode = request.getParameter("mode");
        ArrayList<Vector> escTechList = new ArrayList<Vector>();
        // escTechList is filled from the request's "notifyList" values. addOrUpdateEsclation later
        // reads it by escalation slot, so this must run before any save.
        SLAUtil.getInstance().getEscalationValues(request, "notifyList", escTechList);
        // addFromTemplate is only true for an "add" that carries an id. In that case a successful
        // save returns "slaId:slaName" instead of a view name.
        if (templateId != null && "add".equals(mode)) {
            addFromTemplate = true;
        }
        logger.log(Level.FINE, " Mode is: {0}", mode);

        // Any id, or a mode that returns to a blank or edited form, shows the detail view;
        // otherwise the request ends in a redirect to the list.
        if (templateId != null || "getAddForm".equals(mode) || "addAndAddNew".equals(mode) || "updateAndAddNew".equals(mode)) {
            divToShow = "detView";
        }

        // This is a separate if from the update chain below, so an add mode still falls through
        // that chain, which matches none of its branches.
        if ("add".equals(mode) || "addAndAddNew".equals(mode)) {
            divToShow = addOrUpdateSLA(f, request, divToShow, true, addFromTemplate, escTechList);
        }

        if ("update".equals(mode) || "updateAndAddNew".equals(mode)) {
            divToShow = addOrUpdateSLA(f, request, divToShow, false, addFromTemplate, escTechList);
        } else if ("edit".equals(mode)) {
            Long slaID = null;
            // With no id, slaID stays null and the form's SLA id is left untouched. A non-numeric
            // id makes new Long throw NumberFormatException out of execute.
            if ((slaIDStr != null && !slaIDStr.equals(""))) {
                slaID = new Long(slaIDStr);
                f.setSlaID(slaID.toString());
            }
            // The detail view is only forced when the SLA was found and copied into the form;
            // otherwise the failure message that setSLADefFormValues added is shown.
            if (setSLADefFormValues(slaID, f, request)) {
                divToShow = "detView";
            }

        } else if ("cancel".equals(mode)) {
            // Cancel resets the form to its blank defaults and clears its cancel flag, so the next
            // render starts empty.
            setFormValuesNull(f);
            f.setCancel(null);
        } 
        try {
            Criteria criteria = null;
            // Reads DefaultConfigValue with no criteria and uses its first row's ENABLESLAESC flag
            // to set "slaEsc" to ENABLED or DISABLED. When the table is absent, the attribute is
            // not set. Any failure, including a null flag that cannot be unboxed, only adds a
            // failure message and does not stop the page.
            DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue", criteria);
            if (dcvDO.containsTable("DefaultConfigValue")) {
                    Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    boolean enableSLAEsc = (Boolean) row.get("ENABLESLAESC");
                    if (enableSLAEsc) {
                        request.setAttribute("slaEsc", "ENABLED");
                    } else {
                        request.setAttribute("slaEsc", "DISABLED");
                    }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enablesla.error"), true);
        }
        // After a template add, divToShow is split at its first colon, so "42:Gold:Premium" gives
        // slaId "42" and slaName "Gold:Premium". A failed save leaves "detView", which has no
        // colon, so no redirect is sent. Both values are URL-encoded before they go into the query
        // string.
        if (addFromTemplate) {
            String serviceId = request.getParameter("serviceId");
            int index = divToShow.indexOf(":");
            if (index != -1) {
                String slaId = divToShow.substring(0, index);
                String slaName = divToShow.substring(index + 1);
                String params = "?associatesla=true&slaid="+XSSEncoder.getInstance().encodeURL(slaId)+"&slaname="+XSSEncoder.getInstance().encodeURL(slaName);
                response.sendRedirect("/app#/admin/service-category/"+serviceId+"/templates/"+templateId +"/workflow"+params);
            }
        }
        // Cancelling from a template returns to that template's workflow page in the service
        // category taken from the "serviceId" parameter.
        if (templateId != null && "cancel".equals(mode)) {
            String serviceId = request.getParameter("serviceId");
            response.sendRedirect("/app#/admin/service-category/"+serviceId+"/templates/"+templateId +"/workflow");
        }
        if ("listView".equals(divToShow)) {
            response.sendRedirect("/app#/admin/service-SLA");
        }
        return mapping.findForward("slaPage");
    }

    /**
     * Builds count CommonListForm entries whose name and id are both the index as text, from "0"
     * to count-1. The list is only stored under arrayName when count is positive.
     */
    private void getAsArrayList(int count, HttpServletRequest request, String arrayName) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < count; i++) {
            String str = new Integer(i).toString();
            CommonListForm f = new CommonListForm();
            f.setName(str);
            f.setId(str);
            arrayList.add(f);
        }
        logger.log(Level.FINE, " arrayList {0}", new Object[]{arrayList});
        if (arrayList.size() > 0) {
            request.setAttribute(arrayName, arrayList);
        }
    }

    /**
     * Copies one SLA and its escalations into the form and request attributes. It returns true
     * when the SLADefinition row is found and false otherwise, adding a failure message in both
     * the not-found and the exception case. Because createSLASelectQuery inner-joins
     * SLAEscalation, SLA_SelectQuery and EscalateToMediator, an SLA without rows in those tables
     * comes back without SLADefinition and is reported as not found.
     */
    private boolean setSLADefFormValues(Long slaID, SLADefForm f, HttpServletRequest request) throws Exception {
        request.setAttribute("slaID", slaID);
        logger.log(Level.FINE, " Inside setSLADefFormValues ");
        try {
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.get(sqiSLA);
            JSONArray slaActionValues = new JSONArray();
            if (slaDO.containsTable("SLADefinition")) {
                Row slaRow = slaDO.getFirstRow("SLADefinition");
                String slaName = (String) slaRow.get("SLANAME");
                request.setAttribute("slaName", slaName);
                f.setSlaName(slaName);
                f.setSlaID(slaID.toString());

                // The Boolean flags read below are unboxed directly, so a null value throws and
                // ends in the catch branch with the generic failure message.
                Boolean isDeleted = (Boolean) slaRow.get("ISDELETED");
                f.setIsDeleted(isDeleted.toString());
                if (isDeleted) {
                    request.setAttribute("isDeleted", "true");
                }

                // Each due-by field is only written when its column has a value; a null column
                // leaves whatever the form already held.
                Long dueByDays = (Long) slaRow.get("DUEBYDAYS");
                if (dueByDays != null) {
                    f.setDueByDays(dueByDays.toString());
                }
                Long dueByHours = (Long) slaRow.get("DUEBYHOURS");
                if (dueByHours != null) {
                    f.setDueByHours(dueByHours.toString());
                }
                Long dueByMinutes = (Long) slaRow.get("DUEBYMINUTES");
                if (dueByMinutes != null) {
                    f.setDueByMinutes(dueByMinutes.toString());
                }
                Long frDueByDays = (Long) slaRow.get("FR_DUEBYDAYS");
                if (frDueByDays != null) {
                    f.setFrDueByDays(frDueByDays.toString());
                }
                Long frDueByHours = (Long) slaRow.get("FR_DUEBYHOURS");
                if (frDueByHours != null) {
                    f.setFrDueByHours(frDueByHours.toString());
                }
                Long frFueByMinutes = (Long) slaRow.get("FR_DUEBYMINUTES");
                if (frFueByMinutes != null) {
                    f.setFrDueByMinutes(frFueByMinutes.toString());
                }
                // Checkbox-backed fields use "on" for checked and null for unchecked, the same
                // convention addOrUpdateSLA reads back.
                boolean isFrEnabled = (Boolean) slaRow.get("IS_FR_ENABLED");
                if (isFrEnabled) {
                    f.setFrEnabled("on");
                } else {
                    f.setFrEnabled(null);
                }
                boolean overrideOperatingHours = (Boolean) slaRow.get("OVERRIDEOH");
                if (overrideOperatingHours) {
                    f.setOverrideOperatingHours("on");
                } else {
                    f.setOverrideOperatingHours(null);
                }
                f.setOverrideHolidays((Boolean) slaRow.get("OVERRIDEHOLIDAYS"));
                f.setOverrideWeekends((Boolean) slaRow.get("OVERRIDEWEEKENDS"));
                String comments = (String) slaRow.get("COMMENTS");
                f.setComments(comments);
                // These lists are indexed by escalation slot: index 0 is the first-response
                // escalation and indexes 1 to 4 are resolution levels. Because List.add(index, …)
                // needs index to be at most the current size, slot 0 is always filled first and
                // later levels are inserted in ascending LEVEL order.
                ArrayList<JSONArray> escalationGroupRoles = new ArrayList<JSONArray>();
                ArrayList<JSONArray> escalationUsers = new ArrayList<JSONArray>();
                // One EscalateToN query is reused for every escalation; its criteria is replaced
                // with each escalation's ESCALATETOID before each run.
                SelectQueryImpl roleQry = new SelectQueryImpl(Table.getTable("EscalateToN"));
                roleQry.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                Criteria roleCrit = new Criteria(Column.getColumn("EscalateToN", "USERID"), null, QueryConstants.EQUAL);
                JSONArray roleArray = new JSONArray();
                JSONArray userArray = new JSONArray();
                // The first-response escalation is only loaded when first response is enabled. It
                // is picked out of slaDO by its FR_SLA type, because it shares LEVEL 1 with the
                // first resolution escalation.
                if (slaDO.containsTable("SLAEscalation") && isFrEnabled) {
                    Criteria crit = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", QueryConstants.EQUAL);
                    Row frEsc = slaDO.getRow("SLAEscalation", crit);
                    Boolean ticOwner = (Boolean) frEsc.get("ESCTOTICKETOWNER");
                    int level = ((Long) frEsc.get("LEVEL")).intValue();
                    boolean status = (Boolean) frEsc.get("STATUS");
                    Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), frEsc.get("ESCALATETOID"), QueryConstants.EQUAL);
                    roleQry.setCriteria(criteria);
                    DataObject roleDO = rUtil.get(roleQry);
                    // Each EscalateToN row is either a user, when USERID is set, or a role
                    // identified by ORGROLEID. Each becomes an {id, name} entry for the page.
                    Iterator roleIt = roleDO.getRows("EscalateToN");
                    while (roleIt.hasNext()) {
                        Row frRow = (Row) roleIt.next();
                        Object userId = frRow.get("USERID");
                        if (userId != null) {
                            userArray.put(new JSONObject().put("id", userId).put("name", sdUtil.getUserName((Long) userId)));
                        } else {
                            roleArray.put(new JSONObject().put("id", frRow.getLong("ORGROLEID")).put("name", RoleUtils.getInstance().getRoleDisplayNameFromId(frRow.getLong("ORGROLEID"))));
                        }
                    }
                    // The arrays are replaced after being stored so that the next escalation does
                    // not reuse entries from this one.
                    escalationGroupRoles.add(0, roleArray);
                    roleArray = new JSONArray();
                    if (ticOwner) {
                        // The ticket owner is shown as a pseudo-recipient with id -1. This matches
                        // the "-1" entry that addOrUpdateEsclation turns into ESCTOTICKETOWNER.
                        userArray.put(new JSONObject().put("id", -1L).put("name", "$Ticket Owner"));
                    }
                    escalationUsers.add(0, userArray);
                    userArray = new JSONArray();
                    Long escalateAfterDays = (Long) frEsc.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) frEsc.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) frEsc.get("ESCAFTERMINUTES");
                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();
                    // A negative offset marks an "escalate before" rule, because
                    // addOrUpdateEsclation negates all three parts when saving one. Here each
                    // negative part is shown as positive and the radio is set to "escbefore". For
                    // example, stored -1 day, -2 hours, 0 minutes shows as 1, 2, 0 with
                    // "escbefore". An all-zero "before" rule reads back as "escafter".
                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0) {
                        if (escalateAfterDay < 0) {
                            escalateAfterDays = -(escalateAfterDays);
                        }
                        if (escalateAfterHour < 0) {
                            escalateAfterHours = -(escalateAfterHours);

                        }
                        if (escalateAfterMinute < 0) {
                            escalateAfterMinutes = -(escalateAfterMinutes);
                        }
                    }
                    // Action values for the first-response escalation are collected under index 5,
                    // the same slot number addOrUpdateEsclation uses for it.
                    if (slaDO.containsTable("SLA_WOStates")) {
                        SLAUtil.getInstance().getEscalationActionValues(5, (Long) frEsc.get("ESCALATIONID"), slaActionValues, slaDO);
                    }
                    // The checkbox is shown checked only when the escalation is active and has at
                    // least one recipient. The user list already includes the ticket-owner entry,
                    // so the second test covers the same case.
                    if (status && (escalationUsers.get(0).length() > 0 || escalationGroupRoles.get(0).length() > 0)) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                    }
                    if (status && ticOwner) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                    }
                    if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                        f.setEscalateBefore0("escafter");
                    } else {
                        f.setEscalateBefore0("escbefore");
                    }
                    f.setEscalateAfterDays0(escalateAfterDays.toString());
                    f.setEscalateAfterHours0(escalateAfterHours.toString());
                    f.setEscalateAfterMinutes0(escalateAfterMinutes.toString());
                }
                else if(!isFrEnabled){
                    escalationGroupRoles.add(0, new JSONArray());
                    escalationUsers.add(0, new JSONArray());
                }
                
                // Loads this SLA's resolution escalations, excluding FR_SLA, sorted by LEVEL
                // ascending, so the add(level, …) calls below insert at growing indexes.
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
                SortColumn sc = new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true);
                sqi.addSortColumn(sc);
                Criteria criteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                Criteria criteria1 = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", QueryConstants.NOT_EQUAL);
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCTOTICKETOWNER"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "STATUS"));
                sqi.setCriteria(criteria.and(criteria1));
                DataObject escalateToNDO = rUtil.get(sqi);
                logger.log(Level.FINE, " escalateToNDO {0}", new Object[]{escalateToNDO});

                Iterator it = escalateToNDO.getRows("SLAEscalation");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Boolean ticOwner = (Boolean) row.get("ESCTOTICKETOWNER");
                    int level = ((Long) row.get("LEVEL")).intValue();
                    boolean status = (Boolean) row.get("STATUS");
                    logger.log(Level.FINE, " level {0}", new Object[]{level});
                    Criteria criteria2 = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), row.get("ESCALATETOID"), QueryConstants.EQUAL);
                    roleQry.setCriteria(criteria2);
                    DataObject roleDO = rUtil.get(roleQry);
                    Iterator roleIt = roleDO.getRows("EscalateToN");
                    while (roleIt.hasNext()) {
                        Row roleRow = (Row) roleIt.next();
                        Object userId = roleRow.get("USERID");
                        if (userId != null) {
                            userArray.put(new JSONObject().put("id", userId).put("name", sdUtil.getUserName((Long) userId)));

                        } else {
                            roleArray.put(new JSONObject().put("id", roleRow.getLong("ORGROLEID")).put("name", RoleUtils.getInstance().getRoleDisplayNameFromId(roleRow.getLong("ORGROLEID"))));
                        }
                    }
                    // The role and user arrays for this level are inserted at index level, keeping
                    // the slot layout that the page reads.
                    escalationGroupRoles.add(level, roleArray);
                    roleArray = new JSONArray();
                    if (ticOwner) {
                        userArray.put(new JSONObject().put("id", -1L).put("name", "$Ticket Owner"));
                    }
                    escalationUsers.add(level, userArray);
                    userArray = new JSONArray();
                    Long escalateAfterDays = (Long) row.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) row.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) row.get("ESCAFTERMINUTES");

                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();

                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0) {
                        if (escalateAfterDay < 0) {
                            escalateAfterDays = -(escalateAfterDays);
                        }
                        if (escalateAfterHour < 0) {
                            escalateAfterHours = -(escalateAfterHours);

                        }
                        if (escalateAfterMinute < 0) {
                            escalateAfterMinutes = -(escalateAfterMinutes);
                        }
                    }

                    // Resolution action values are collected under their LEVEL, 1 to 4, matching
                    // the slot numbers used when saving.
                    if (slaDO.containsTable("SLA_WOStates")) {
                        SLAUtil.getInstance().getEscalationActionValues(level, (Long) row.get("ESCALATIONID"), slaActionValues, slaDO);
                    }

                    // Copies the level's checkbox, before/after choice and positive offsets into
                    // the numbered form fields. A LEVEL outside 1 to 4 has already been added to
                    // the lists but sets no form field.
                    switch (level) {
                        case 1:
                            if (status && (escalationUsers.get(1).length() > 0 || escalationGroupRoles.get(1).length() > 0)) {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                            }
                            if (status && ticOwner) {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore1("escafter");
                            } else {
                                f.setEscalateBefore1("escbefore");
                            }
                            f.setEscalateAfterDays1(escalateAfterDays.toString());
                            f.setEscalateAfterHours1(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes1(escalateAfterMinutes.toString());
                            break;
                        case 2:
                            if (status && (escalationUsers.get(2).length() > 0 || escalationGroupRoles.get(2).length() > 0)) {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                            }
                            if (status && ticOwner) {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore2("escafter");
                            } else {
                                f.setEscalateBefore2("escbefore");
                            }
                            f.setEscalateAfterDays2(escalateAfterDays.toString());
                            f.setEscalateAfterHours2(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes2(escalateAfterMinutes.toString());
                            break;
                        case 3:
                            if (status && (escalationUsers.get(3).length() > 0 || escalationGroupRoles.get(3).length() > 0)) {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                            }
                            if (status && ticOwner) {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore3("escafter");
                            } else {
                                f.setEscalateBefore3("escbefore");
                            }
                            f.setEscalateAfterDays3(escalateAfterDays.toString());
                            f.setEscalateAfterHours3(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes3(escalateAfterMinutes.toString());
                            break;
                        case 4:
                            if (status && (escalationUsers.get(4).length() > 0 || escalationGroupRoles.get(4).length() > 0)) {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                            }
                            if (status && ticOwner) {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore4("escafter");
                            } else {
                                f.setEscalateBefore4("escbefore");
                            }
                            f.setEscalateAfterDays4(escalateAfterDays.toString());
                            f.setEscalateAfterHours4(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes4(escalateAfterMinutes.toString());
                            break;
                    }

                }
                // An SLA without OLADefinition rows gets an empty JSON object, so the page always
                // receives an olaDetails attribute.
                JSONObject olaDetails = new JSONObject();
                if (slaDO.containsTable("OLADefinition")) {
                    olaDetails = SLAUtil.getInstance().getOLADetails(slaDO);
                }
                request.setAttribute("olaDetails", olaDetails);
                request.setAttribute("actionValues", slaActionValues);
                request.setAttribute("escalationGroupRoles", escalationGroupRoles);
                request.setAttribute("escalationUsers", escalationUsers);
                return true;
            } else {
                // Reached when the query returns no SLADefinition row; the same message as the
                // exception path is shown, but without the exception's detail flag.
                String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, msg);
                HdServiceDeskUtil.addFailureMessage(request, msg, false);
            }
        } catch (Exception e) {
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
            logger.log(Level.SEVERE, message, e);
            HdServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return false;
    }

    /**
     * Resets the form to a blank SLA. Number fields become "0" instead of null because
     * addOrUpdateSLA and addOrUpdateEsclation parse them with new Long, which rejects null. The
     * override flags become false because addOrUpdateSLA calls booleanValue on them.
     */
    private void setFormValuesNull(SLADefForm f) {
        f.setSlaID(null);
        f.setSlaName(null);
        f.setFromDate(null);
        f.setToDate(null);
        f.setUserID(null);
        f.setDepartmentID(null);
        f.setAssetID(null);
        f.setPriorityID(null);
        f.setCategoryID(null);
        f.setLevelID(null);
        f.setSupportPlanID(null);
        f.setAccountID(null);

        f.setOverrideOperatingHours(null);
        f.setOverrideHolidays(false);
        f.setOverrideWeekends(false);
        f.setDueByDays("0");
        f.setDueByHours("0");
        f.setDueByMinutes("0");
        f.setFrDueByDays("0");
        f.setFrDueByHours("0");
        f.setFrDueByMinutes("0");
        f.setComments(null);

        f.setEscalateAfterDays1("0");
        f.setEscalateAfterHours1("0");
        f.setEscalateAfterMinutes1("0");
        f.setNotifyList1(null);
        f.setSelected1(null);
        f.setCheckbox1(null);

        f.setEscalateAfterDays2("0");
        f.setEscalateAfterHours2("0");
        f.setEscalateAfterMinutes2("0");
        f.setNotifyList2(null);
        f.setSelected2(null);
        f.setCheckbox2(null);

        f.setEscalateAfterDays3("0");
        f.setEscalateAfterHours3("0");
        f.setEscalateAfterMinutes3("0");
        f.setNotifyList3(null);
        f.setSelected3(null);
        f.setCheckbox3(null);

        f.setEscalateAfterDays4("0");
        f.setEscalateAfterHours4("0");
        f.setEscalateAfterMinutes4("0");
        f.setNotifyList4(null);
        f.setSelected4(null);
        f.setCheckbox4(null);
        

        f.setEscalateAfterDays0("0");
        f.setEscalateAfterHours0("0");
        f.setEscalateAfterMinutes0("0");
        f.setNotifyList0(null);
        f.setSelected0(null);
        f.setCheckbox0(null);
    }

    /**
     * Builds a WorkOrder query joined through WorkOrderStates, SLADefinition, SLAEscalation,
     * SLA_SelectQuery, EscalateToMediator and EscalateToN, selecting every column of each. It is
     * not run here; createQueryForSLA stores it as a saved query whose QUERYID is linked to the
     * SLA through SLA_SelectQuery.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, Join.INNER_JOIN);
        sqi.addJoin(join1);

        String[] joinCol21 = {"SLAID"};
        String[] joinCol22 = {"SLAID"};
        Join join2 = new Join("WorkOrder", "SLADefinition", joinCol21, joinCol22, Join.LEFT_JOIN);
        sqi.addJoin(join2);

        String[] joinCol31 = {"SLAID"};
        String[] joinCol32 = {"SLAID"};
        Join join3 = new Join("SLADefinition", "SLAEscalation", joinCol31, joinCol32, Join.INNER_JOIN);
        sqi.addJoin(join3);

        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
        sqi.addJoin(join6);

        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        return sqi;
    }

    /**
     * Builds the query used both to load one SLA and to scan all of them. Escalation, select-query
     * and mediator rows are inner-joined, while recipients, work-order states and OLA rows are
     * left-joined. Results sort first by OLADefinition GROUPSET, so sorts added by callers only
     * come after it. The SLAID criteria is only applied for a non-null slaID; null selects every
     * SLA the joins allow.
     */
    public SelectQueryImpl createSLASelectQuery(Long slaID) {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));

        Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SLAID"),
                slaID, QueryConstants.EQUAL);

        String[] joinCol11 = {"SLAID"};
        String[] joinCol12 = {"SLAID"};
        Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, Join.INNER_JOIN);
        sqi.addJoin(join1);

        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
        sqi.addJoin(join6);

        String[] joinCol71 = {"ESCALATIONID"};
        String[] joinCol72 = {"ESCALATIONID"};
        Join join7 = new Join("SLAEscalation", "SLA_WOStates", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);
        
        String[] joinCol81 = {"SLAID"};
        String[] joinCol82 = {"SLAID"};
        Join olaJoin = new Join("SLADefinition", "OLADefinition", joinCol81, joinCol82, Join.LEFT_JOIN);
        sqi.addJoin(olaJoin);
        
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("OLADefinition", "GROUPSET"), true));

        if (slaID != null && criteria != null) {
            sqi.setCriteria(criteria);
        }
        return sqi;
    }

    /**
     * Returns one more than the number of SLADefinition rows the unfiltered query returns, or 1
     * when there are none. For example, three rows give 4. Deleted and non-service SLAs are
     * counted, and the ORDERID values themselves are only collected, not compared.
     */
    private Long getOrderID() throws Exception {
        Vector orderVec = new Vector();
        SelectQueryImpl sqiSLA = createSLASelectQuery(null);
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sqiSLA.addSortColumn(sc);
        DataObject slaDO = rUtil.get(sqiSLA);
        logger.log(Level.FINE, " slaDO {0}", new Object[]{slaDO});
        if (slaDO.containsTable("SLADefinition")) {
            Iterator it1 = slaDO.getRows("SLADefinition");
            while (it1.hasNext()) {
                Row row;
                row = (Row) it1.next();
                orderVec.add((Long) row.get("ORDERID"));
            }
        }
        logger.log(Level.FINE, " orderVec {0}", new Object[]{orderVec});
        int size = orderVec.size();
        Long order = null;
        if (size > 0) {
            order = new Long(size + 1);
        } else {
            order = new Long(1);
        }
        logger.log(Level.FINE, " order {0}", new Object[]{order});
        return order;
    }

    /**
     * Returns one more than the ORDERID that getFirstValue gives from the non-deleted service
     * SLAs, fetched with an ascending ORDERID sort added after the GROUPSET sort. For example, a
     * first value of 7 gives 8. It returns 1 when no such SLA exists or when any step throws, and
     * the exception is only logged.
     */
    private Long getNextOrder() {
        Long order = new Long(1);

        try {
            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
            Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "ISDELETED"),
                    Boolean.FALSE, QueryConstants.EQUAL);
            slaCrit = slaCrit.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"),
                    Boolean.TRUE, QueryConstants.EQUAL));
            sqiSLA.setCriteria(slaCrit);
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), Boolean.TRUE);
            sqiSLA.addSortColumn(sc);

            DataObject slaDO = rUtil.get(sqiSLA);

            if (slaDO.containsTable("SLADefinition")) {
                Long curOrd = (Long) slaDO.getFirstValue("SLADefinition", "ORDERID");
                order = curOrd + 1l;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update the sla's order.", e);
        }
        return order;
    }

    /**
     * Runs five slots per call, builds or updates one SLAEscalation row for each, and replaces its
     * recipients in slaDO. It writes nothing to the database; the caller persists slaDO inside its
     * transaction. slaActionString is parsed as a JSON array first, so a missing or malformed
     * "actionValues" parameter throws before any slot is handled.
     */
    private void addOrUpdateEsclation(SLADefForm f, DataObject slaDO, boolean isAdd, String slaActionString, ArrayList<Vector> escTechList) throws Exception {
        JSONArray slaActionValues = new JSONArray(slaActionString);

        // Levels 1-4 are the resolution escalations; level 5 holds the first response escalation
        for (int i = 1; i <= 5; i++) {
            Long escalateAfterDays = null;
            Long escalateAfterHours = null;
            Long escalateAfterMinutes = null;
            String selected = null;
            String checked = null;
            String notify = null;
            String radioButton = null;
            String escalationType = "SLA";
            int level = i;
            // Slots 1 to 4 read the form's numbered fields 1 to 4 with type SLA. Slot 5 reads form
            // fields 0 and is saved as LEVEL 1 with type FR_SLA, so the two LEVEL 1 rows are told
            // apart only by ESCALATION_TYPE.
            switch (i) {
                case 1:
                    checked = f.getCheckbox1();
                    selected = f.getSelected1();
                    notify = f.getNotifyList1();
                    radioButton = f.getEscalateBefore1();
                    // new Long throws NumberFormatException on null or non-numeric text, so every
                    // slot's offsets must hold numbers even when the slot is unchecked.
                    escalateAfterDays = new Long(f.getEscalateAfterDays1());
                    escalateAfterHours = new Long(f.getEscalateAfterHours1());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                    break;
                case 2:
                    checked = f.getCheckbox2();
                    selected = f.getSelected2();
                    notify = f.getNotifyList2();
                    radioButton = f.getEscalateBefore2();
                    escalateAfterDays = new Long(f.getEscalateAfterDays2());
                    escalateAfterHours = new Long(f.getEscalateAfterHours2());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes2());
                    break;
                case 3:
                    checked = f.getCheckbox3();
                    selected = f.getSelected3();
                    notify = f.getNotifyList3();
                    radioButton = f.getEscalateBefore3();
                    escalateAfterDays = new Long(f.getEscalateAfterDays3());
                    escalateAfterHours = new Long(f.getEscalateAfterHours3());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes3());
                    break;
                case 4:
                    checked = f.getCheckbox4();
                    selected = f.getSelected4();
                    notify = f.getNotifyList4();
                    radioButton = f.getEscalateBefore4();
                    escalateAfterDays = new Long(f.getEscalateAfterDays4());
                    escalateAfterHours = new Long(f.getEscalateAfterHours4());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes4());
                    break;
                case 5:
                    checked = f.getCheckbox0();
                    selected = f.getSelected0();
                    notify = f.getNotifyList0();
                    radioButton = f.getEscalateBefore0();
                    escalateAfterDays = new Long(f.getEscalateAfterDays0());
                    escalateAfterHours = new Long(f.getEscalateAfterHours0());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                    escalationType = "FR_SLA";
                    level = 1;
                    break;
            }
            // "escbefore" stores all three offsets as negatives. For example, 1 day 2 hours 0
            // minutes becomes -1, -2, 0. setSLADefFormValues reverses this by testing each part's
            // sign.
            if (radioButton != null) {
                if (radioButton.equals("escbefore")) {
                    escalateAfterDays = -(escalateAfterDays);
                    escalateAfterHours = -(escalateAfterHours);
                    escalateAfterMinutes = -(escalateAfterMinutes);

                }
            }
            logger.log(Level.FINE, " escalateAfterDays {0}\n escalateAfterHours {1}\n escalateAfterMinutes {2}\n selected {3}", new Object[]{escalateAfterDays, escalateAfterHours, escalateAfterMinutes, selected});

            boolean newRow = true;
            Row slaEscRow = null;
            Row escMediatorRow = null;
            // The SLA row is taken from slaDO, so on add it is the new row whose SLAID is copied
            // into each new escalation.
            Row slaRow = slaDO.getRow("SLADefinition");
            logger.log(Level.FINE, " slaRow ---> slaRow {0}", new Object[]{slaRow});
            // On update, the existing escalation is matched within slaDO by SLAID, LEVEL and type.
            // If none matches, a new row is created even though this is an update.
            if (!isAdd) {
                Criteria c1 = new Criteria(Column.getColumn("SLAEscalation", "SLAID"),
                        new Long(f.getSlaID()), QueryConstants.EQUAL);
                Criteria c2 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"),
                        new Long(level), QueryConstants.EQUAL);
                Criteria c3 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"),
                        escalationType, QueryConstants.EQUAL);
                c1 = c1.and(c2).and(c3);
                Iterator it = slaDO.getRows("SLAEscalation", c1);
                if (it.hasNext()) {
                    slaEscRow = (Row) it.next();
                    newRow = false;
                }
            }
            // A new escalation gets a new mediator row. The escalation's ESCALATETOID is copied
            // from the mediator row just added, which links the two before they are written.
            if (newRow) {
                escMediatorRow = new Row("EscalateToMediator");
                slaDO.addRow(escMediatorRow);
                logger.log(Level.FINE, " escMediatorRow ---> slaDO {0}", new Object[]{slaDO});
                slaEscRow = new Row("SLAEscalation");
                slaEscRow.set("SLAID", slaRow.get("SLAID"));
                slaEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                slaEscRow.set("ESCALATION_TYPE", escalationType);
            }
            if (escalateAfterDays != null && !escalateAfterDays.equals("")) {
                slaEscRow.set("ESCAFTERDAYS", escalateAfterDays);
            }
            if (escalateAfterHours != null && !escalateAfterHours.equals("")) {
                slaEscRow.set("ESCAFTERHOURS", escalateAfterHours);
            }
            if (escalateAfterMinutes != null && !escalateAfterMinutes.equals("")) {
                slaEscRow.set("ESCAFTERMINUTES", escalateAfterMinutes);
            }

            // LEVEL is rewritten on every save, so the first-response row always carries 1.
            slaEscRow.set("LEVEL", new Long(level));
            logger.log(Level.FINE, " checked {0}", new Object[]{checked});
            boolean isChecked = false;
            // The escalation is active only when its checkbox value is exactly "on"; any other
            // value, including null, stores false.
            if (checked != null && checked.equals("on")) {
                slaEscRow.set("STATUS", Boolean.TRUE);
                isChecked = true;
            } else {
                slaEscRow.set("STATUS", Boolean.FALSE);
            }
            //To update the action values
            if (!isAdd && slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), slaEscRow.get("ESCALATIONID"), QueryConstants.EQUAL)) != null) {
                SLAUtil.getInstance().updateEscalationValues(i, (Long) slaEscRow.get("ESCALATIONID"), slaActionValues, slaDO);
            } else if (isChecked) {
                SLAUtil.getInstance().addEscalationValues(i, slaEscRow.get("ESCALATIONID"), slaActionValues, slaDO);
            }
            // On update, every recipient of this escalation is removed from slaDO, so the list
            // from escTechList replaces the old one instead of being merged into it.
            if (!isAdd) {
                slaDO.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
                        slaEscRow.get("ESCALATETOID"), QueryConstants.EQUAL));
            }

            slaEscRow.set("ESCTOTICKETOWNER", Boolean.FALSE);
            if (escTechList != null) {
                // i % 5 maps slots 1 to 4 to indexes 1 to 4 and slot 5 to index 0, where the
                // first-response recipients are kept. escTechList therefore needs five entries, or
                // get throws IndexOutOfBoundsException.
                Vector notifyList = escTechList.get(i % 5);
                if (notifyList != null && notifyList.size() > 0) {

                    for (int k = 0; k < notifyList.size(); k++) {
                        // Entries are "-1" for the ticket owner, "technicians_<id>" for a user and
                        // "grouproles_<id>" for a role. The id is the text after the first
                        // underscore and before any second one; for example, "technicians_15" adds
                        // USERID 15.
                        if ("-1".equals(notifyList.get(k))) {
                            slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
                        } else 
                        if (notifyList.get(k).toString().startsWith("technicians_")) {//To handle User/Tech
                           // On add, the id comes from the mediator row; otherwise it comes from
                           // the escalation row. A new row created during an update copied the
                           // mediator's id, so both paths give the same value.
                           Object escalateToId = isAdd ? escMediatorRow.get("ESCALATETOID") : slaEscRow.get("ESCALATETOID");
                           String userId = notifyList.get(k).toString().split("_")[1];
                           Row escalateToNRow = new Row("EscalateToN");
                           escalateToNRow.set("ESCALATETOID", escalateToId);
                           escalateToNRow.set("USERID", new Long(userId));
                           slaDO.addRow(escalateToNRow);
                        } else if (notifyList.get(k).toString().startsWith("grouproles_")) {
                            String roleId = notifyList.get(k).toString().split("_")[1];
                            Object escalateToId = isAdd ? escMediatorRow.get("ESCALATETOID") : slaEscRow.get("ESCALATETOID");
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escalateToId);
                            escalateToNRow.set("ORGROLEID", new Long(roleId));
                            slaDO.addRow(escalateToNRow);
                        } else {
                            ServiceDeskUtil.getInstance();
                            // Only under an MSP license, an entry equal to 301 adds the role id
                            // from getAccountManagersRoleId and an entry equal to 200 adds the
                            // role id from getPointOfContactRoleId. Any other entry adds nothing.
                            if (ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(301))) {
                                Row escalateToNRow = new Row("EscalateToN");
                                escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
                                slaDO.addRow(escalateToNRow);
                            } else {
                                ServiceDeskUtil.getInstance();
                                if (ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(200))) {
                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                    escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
                                    slaDO.addRow(escalateToNRow);
                                }
                            }
                        }
                    }

                }

            }

            logger.log(Level.FINE, " escalateToNRow ---> slaDO {0}", new Object[]{slaDO});
            // New escalations are added to slaDO and existing ones are marked updated; the
            // caller's add or update call writes them.
            if (newRow) {
                slaDO.addRow(slaEscRow);
            } else {
                slaDO.updateRow(slaEscRow);
            }
            logger.log(Level.FINE, " slaEscRow ---> slaDO {0}", new Object[]{slaDO});
        }
    }

    /**
     * Validates and saves one SLA from the form. It returns the given div when the save succeeds,
     * or "slaId:slaName" after a successful add from a template. It returns "detView" when
     * validation fails or any save step throws, having added a failure message and rolled back the
     * transaction in the exception case.
     */
    private String addOrUpdateSLA(SLADefForm f, HttpServletRequest request, String div, boolean isAdd, boolean fromTemplate, ArrayList<Vector> escTechList) throws Exception {
        String divToShow = div;
        StringBuffer delBuf = new StringBuffer();
        String userName = HdServiceDeskUtil.getInstance().getLoginName();
        Long slaID = null;
        String operation = "add new";
        String slaName = f.getSlaName();

        // An update requires the form's SLA id to be numeric; new Long throws outside the try
        // below, so a bad id escapes to execute.
        if (!isAdd) {
            slaID = new Long(f.getSlaID());
            operation = "update";
            request.setAttribute("slaID", slaID);
        }

        // Due-by fields are parsed before the try block, so non-numeric text throws
        // NumberFormatException to the caller instead of producing a failure message.
        Long dueByDays = new Long(f.getDueByDays());
        Long dueByHours = new Long(f.getDueByHours());
        Long dueByMinutes = new Long(f.getDueByMinutes());

        Long frDueByDays = new Long(f.getFrDueByDays());
        Long frDueByHours = new Long(f.getFrDueByHours());
        Long frDueByMinutes = new Long(f.getFrDueByMinutes());
        String isFrEnabled = "false";
        Map<String,Object> requestMap=new HashMap<String, Object>();
        requestMap.put("IP",request.getRemoteAddr());
        requestMap.put("useragent",request.getHeader("USER-AGENT"));
        // Hours must be 0 to 23 and minutes 0 to 59 for both resolution and first-response times;
        // days have no bound here. A failure keeps "detView" and skips the save.
        if (dueByHours < 0 || dueByHours >= 24 || dueByMinutes < 0 || dueByMinutes >= 60 || frDueByHours < 0 || frDueByHours >= 24 || frDueByMinutes < 0 || frDueByMinutes >= 60) {
            divToShow = "detView";
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.notavalid.hr.min"), true);
        } else {

            // First response counts as enabled when any of its parts is positive. Its total
            // minutes must be strictly less than the resolution total. For example, FR 0d 4h 0m
            // gives 240 against resolution 0d 3h 30m giving 210, which is rejected; a resolution
            // of 1d gives 1440, which passes.
            if (frDueByDays > 0 || frDueByHours > 0 || frDueByMinutes > 0) {
                isFrEnabled = "true";
                Long frTime = (frDueByDays * 24 * 60) + (frDueByHours * 60) + frDueByMinutes;
                Long resolutionTime = (dueByDays * 24 * 60) + (dueByHours * 60) + dueByMinutes;
                if (frTime >= resolutionTime) {
                    divToShow = "detView";
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.frdatelesserror"), true);
                    return divToShow;
                }
            }

            String overrideOperatingHours = f.getOverrideOperatingHours();
            if (overrideOperatingHours != null && overrideOperatingHours.equals("on")) {
                overrideOperatingHours = "true";
            } else {
                overrideOperatingHours = "false";
            }

            // Hour and minute bounds are only enforced for checked escalation slots, but every
            // slot is parsed, so unchecked slots still need numeric text. The values are still
            // positive here; addOrUpdateEsclation negates "before" rules later.
            boolean isValidEscalationHrsMins = true;
            Long hours = new Long(f.getEscalateAfterHours0());
            Long minutes = new Long(f.getEscalateAfterMinutes0());
            if("on".equals(f.getCheckbox0()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)){
                isValidEscalationHrsMins = false;
            }
            hours = new Long(f.getEscalateAfterHours1());
            minutes = new Long(f.getEscalateAfterMinutes1());
            if("on".equals(f.getCheckbox1()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)){
                isValidEscalationHrsMins = false;
            }
            hours = new Long(f.getEscalateAfterHours2());
            minutes = new Long(f.getEscalateAfterMinutes2());
            if("on".equals(f.getCheckbox2()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)){
                isValidEscalationHrsMins = false;
            }
            hours = new Long(f.getEscalateAfterHours3());
            minutes = new Long(f.getEscalateAfterMinutes3());
            if("on".equals(f.getCheckbox3()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)){
                isValidEscalationHrsMins = false;
            }
            hours = new Long(f.getEscalateAfterHours4());
            minutes = new Long(f.getEscalateAfterMinutes4());
            if("on".equals(f.getCheckbox4()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)){
                isValidEscalationHrsMins = false;
            }

            if(!isValidEscalationHrsMins){
            	divToShow = "detView";
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.notavalid.esc.hr.min"), true);
                return divToShow;
            }
            String comments = f.getComments();

            String expiryStatus = "Enabled"; // No I18N
            logger.log(Level.INFO, "{0} slaName {1}", new Object[]{operation, slaName});
            logger.log(Level.FINE, " expiryStatus {0}\n dueByDays {1}\n dueByHours {2}\n dueByMinutes {3}\n overrideOperatingHours {4}\n comments {5}", new Object[]{expiryStatus, dueByDays, dueByHours, dueByMinutes, overrideOperatingHours, comments});
            try {
                DataObject slaDO;
                Row slaRow = null;
                Row slaRow_old = null;
                Long queryID = null;
                // On add, createQueryForSLA stores its saved query right away through its own
                // rUtil.add call, before the user transaction below begins.
                if (isAdd) {
                    queryID = createQueryForSLA();
                    slaDO = rUtil.constructDataObject();
                    slaRow = new Row("SLADefinition");
                    delBuf.append("User:" + userName + " trying to add new Service Level Agreement\n");
                    delBuf.append("SLAName:" + slaName + ", Description:" + comments);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 1);
                    logger.log(Level.FINE, "Trying to add new Service Level Agreement by {0} :::: {1}", new Object[]{userName, delBuf.toString()});

                } else {
                    // On update, the SLA and its escalation, recipient, action and OLA rows are
                    // loaded into slaDO, so later changes are applied to the rows that exist.
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                    slaDO = rUtil.get(sqiSLA);
                    String sname = (String) slaDO.getFirstValue("SLADefinition", "SLANAME");
                    String comm = (String) slaDO.getFirstValue("SLADefinition", "COMMENTS");
                    delBuf.append("User:" + userName + " trying to Update Service Level Agreement\n");
                    delBuf.append("SLAName:" + sname + " ,SLA ID: " + slaID + ", Description:" + comm);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 2);
                    logger.log(Level.FINE, "Trying to Update new Service Level Agreement by {0} :::: {1}", new Object[]{userName, delBuf.toString()});
                    request.setAttribute("slaName", (String) slaDO.getFirstValue("SLADefinition", "SLANAME"));
                    slaRow = slaDO.getRow("SLADefinition");
                    slaRow_old = slaDO.getRow("SLADefinition");

                }
                slaRow.set("SLANAME", slaName);
                slaRow.set("EXPIRYSTATUS", expiryStatus);
                slaRow.set("DUEBYDAYS", dueByDays);
                slaRow.set("DUEBYHOURS", dueByHours);
                slaRow.set("DUEBYMINUTES", dueByMinutes);
                slaRow.set("FR_DUEBYDAYS", frDueByDays);
                slaRow.set("FR_DUEBYHOURS", frDueByHours);
                slaRow.set("FR_DUEBYMINUTES", frDueByMinutes);
                slaRow.set("IS_FR_ENABLED", Boolean.valueOf(isFrEnabled));
                slaRow.set("OVERRIDEOH", Boolean.valueOf(overrideOperatingHours));
                slaRow.set("OVERRIDEHOLIDAYS", Boolean.valueOf(f.getOverrideHolidays().booleanValue()));
                slaRow.set("OVERRIDEWEEKENDS", Boolean.valueOf(f.getOverrideWeekends().booleanValue()));
                slaRow.set("COMMENTS", comments);
                // Marks the row as a service SLA, the flag getNextOrder filters on.
                slaRow.set("ISSERVICESLA", Boolean.valueOf(true));

                if (isAdd) {
                    slaRow.set("ORDERID", getOrderID());
                    slaDO.addRow(slaRow);
                } else {

                    // The deleted flag becomes true only for the exact text "true"; anything else,
                    // including null, restores or keeps the SLA as active.
                    String checkIsDeleted = f.getIsDeleted();
                    logger.log(Level.FINEST, "checkIsDeleted : {0}", checkIsDeleted);
                    Boolean isDeleted = Boolean.FALSE;
                    if (checkIsDeleted != null && checkIsDeleted.equals("true")) {
                        isDeleted = Boolean.valueOf(checkIsDeleted);
                    }
                    // The old deleted flag is read before ISDELETED is overwritten below, so an
                    // SLA being restored can be detected.
                    boolean isDeleted_old = Boolean.TRUE.equals(slaRow_old.get("ISDELETED"));
                    slaRow.set("ISDELETED", isDeleted);

                    // An SLA moving from deleted to active is given the next free order number
                    // instead of keeping its old one.
                    if (isDeleted_old && !isDeleted) {
                        slaRow.set("ORDERID", getNextOrder());
                    }
                    slaDO.updateRow(slaRow);
                }

                // A new SLA is linked to the saved query created above through an SLA_SelectQuery
                // row.
                if (isAdd) {
                    Row slaSQRow = new Row("SLA_SelectQuery");
                    slaSQRow.set("SLAID", slaRow.get("SLAID"));
                    slaSQRow.set("QUERYID", queryID);
                    slaDO.addRow(slaSQRow);
                    // The audit rows are attached to slaDO before the escalation rows, using "add"
                    // or "edit" to match the operation.
                    slaDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(requestMap, slaDO, "add", "sla", "SLADefinition", "SLAID", "service");
                    slaDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(slaDO, "add", "SLADefinition", "SLANAME", false);
                } else {
                    slaDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(requestMap, slaDO, "edit", "sla", "SLADefinition", "SLAID", "service");
                    slaDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(slaDO, "edit", "SLADefinition", "SLANAME", false);
                }

                String slaActionString = request.getParameter("actionValues");
                addOrUpdateEsclation(f, slaDO, isAdd, slaActionString, escTechList);

                // When SITEID is null, the save is refused if another SLA with a null SITEID has
                // the same name. On update the SLA itself is excluded by SLAID. The
                // DataAccessException is thrown before the transaction starts and is handled by
                // the DataAccessException branch below.
                if (slaDO.getValue("SLADefinition", "SITEID", (Criteria) null) == null) {
                    Criteria nullDup = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, QueryConstants.EQUAL);
                    nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getValue("SLADefinition", "SLANAME", (Criteria) null), QueryConstants.EQUAL));
                    if (!isAdd) {
                        nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaDO.getValue("SLADefinition", "SLAID", (Criteria) null), QueryConstants.NOT_EQUAL));
                    }
                    if (DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition")) {
                        throw new DataAccessException("Duplicate entry for key");
                    }
                }


                // OLA settings come from the "olaDetails" parameter as JSON. Malformed text makes
                // the JSONObject constructor throw, which ends in the generic Exception branch.
                if (request.getParameter("olaDetails") != null) {
                    String olaDetailsString = request.getParameter("olaDetails");
                    JSONObject olaDetails = new JSONObject(olaDetailsString);
                    if (olaDetails != null) {
                        SLAUtil.getInstance().handleOLADetails(olaDetails, slaDO, !isAdd);
                    }
                }

                // IS_OLA_CONFIGURED reflects whether slaDO holds OLA rows after handleOLADetails
                // has run.
                if (slaDO.containsTable("OLADefinition")) {
                    slaRow.set("IS_OLA_CONFIGURED", Boolean.TRUE);
                } else {
                    slaRow.set("IS_OLA_CONFIGURED", Boolean.FALSE);
                }

                slaDO.updateRow(slaRow);
                // The database writes below share one user transaction, and either catch branch
                // rolls it back.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if (isAdd) {
                    // rUtil.add returns the stored DataObject, whose SLADefinition row supplies
                    // the SLAID and name used for the template redirect.
                    slaDO = rUtil.add(slaDO);
                    if (fromTemplate) {
                        Row row = slaDO.getFirstRow("SLADefinition");
                        divToShow = row.get("SLAID").toString() + ":" + row.get("SLANAME").toString();
                    }

                } else {

                    //Deleting the SelectQueries of SLA
                    if (slaDO.containsTable("SLA_SelectQuery")) {
                        // On update, the SLA's old select-query links are deleted by SLAID and a
                        // freshly built saved query is linked in their place before slaDO is
                        // updated.
                        rUtil.delete(new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, QueryConstants.EQUAL));
                    }
                    queryID = createQueryForSLA();
                    Row slaSQRow = new Row("SLA_SelectQuery");
                    slaSQRow.set("SLAID", slaRow.get("SLAID"));
                    slaSQRow.set("QUERYID", queryID);
                    slaDO.addRow(slaSQRow);
                    rUtil.update(slaDO);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The form is cleared after a commit so that an "addAndAddNew" or
                // "updateAndAddNew" page opens blank.
                setFormValuesNull(f);
                if (isAdd) {
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                } else {
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                }
            } catch (DataAccessException dae) {
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, " + operation + " SLA.");
                logger.log(Level.SEVERE, " Excpetion while trying to " + operation + " SLA.", dae);
                // Maps the error keys used by handleException to localized messages for this SLA;
                // handleException picks one from the exception's error code.
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),
                        ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                int errorCode = dae.getErrorCode();
                if (errorCode == -9999) //incase of duplicate restriction default error code will be -9999
                {
                    errorCode = 1001;
                }
                sdUtil.handleException(errorCode, request, ht);
                if (isAdd) {
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while adding the SLA :" + slaName, dae.toString(), 1, 1);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while updating the SLA, SLAId: " + slaID, dae.toString(), 1, 2);
                }
                // The detail view is kept so the user can correct the submitted values.
                divToShow = "detView";
            } catch (Exception dae) {
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, " + operation + " SLA.");
                String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, message, dae);
                HdServiceDeskUtil.addFailureMessage(request, message, true);
                divToShow = "detView";
            }
        }
        return divToShow;
    }

    /**
     * Stores the query from createSelectQuery as a saved query by placing it in a new DataObject
     * with QueryUtil.addSelectQueryIntoDO and adding that DataObject. It returns the QUERYID read
     * from the row addSelectQueryIntoDO placed in the DataObject.
     */
    private Long createQueryForSLA() throws Exception {
        SelectQueryImpl sqi = createSelectQuery();
        DataObject dataobject = rUtil.constructDataObject();
        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
        rUtil.add(dataobject);

        return (Long) row.get("QUERYID");
    }
}
