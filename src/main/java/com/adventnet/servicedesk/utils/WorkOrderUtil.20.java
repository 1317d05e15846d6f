package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work order helpers for site, group and technician checks, leave and backup lookup, requester
 * creation and closure codes.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Checks the work order's technician and group against its site and clears the parts that
     * don't fit inside woDO itself, so the caller must persist woDO. Returns true only when site,
     * group and technician all fit. An empty woDO returns false unchanged. Exceptions are printed
     * and the flags reached so far decide the result.
     */
    private boolean checkSiteGroupTechMap(DataObject woDO) {
        boolean isSiteCompatible = true;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            // String.valueOf turns a missing SITEID into "null", hence the string checks below. A
            // site with no referred site falls back to "0".
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
            logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId, groupId, techId});
            if (checkSiteTechMap(woDO)) {
                isTechCompatible = true;
                // The group fits only when groupId, compared as a string, is a key of the
                // group-technician model and techId is in that key's list. Entries are cast to
                // Long, so the model must hold Long values.
                if(checkSiteGroupMap(woDO)){
                    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
                    JSONObject allGroupJSON = getGroupTechModel();
                    if (allGroupJSON != null) {
                        Iterator i1 = allGroupJSON.keys();
                        while (i1.hasNext()) {
                            String groupName = (String) i1.next();
                            if (groupName.equals(groupId)) {
                                logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId);
                                JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                                for (int i = 0; i < arrGroups.length(); i++) {
                                    Long tech = (Long) arrGroups.get(i);
                                    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech);
                                    if (tech.equals(new Long(techId))) {
                                        logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId);
                                        isGroupCompatible = true; //tech belongs to the request's group
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (checkSiteGroupMap(woDO)) {
                isSiteCompatible = true;
                isGroupCompatible = true;
            } else if (isValidSite(siteId)) {
                isSiteCompatible = true;
            }

            try { //set Null to non Compatible entities
                Row woRow = null, wosRow = null, qrow = null;
                if (woDO.containsTable("WorkOrder")) {
                    woRow = woDO.getRow("WorkOrder");
                }
                if (woDO.containsTable("WorkOrderStates")) {
                    wosRow = woDO.getRow("WorkOrderStates");
                }
                if (woDO.containsTable("WorkOrder_Queue")) {
                    qrow = woDO.getRow("WorkOrder_Queue");
                }

                if (!isSiteCompatible) {
                    if (woRow != null) {
                        woRow.set("SITEID", null);
                    }
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                } else if (!isTechCompatible && !isGroupCompatible) {
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                } else if (!isTechCompatible && isGroupCompatible) {
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                } else if (!isGroupCompatible) {
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible, isTechCompatible, isGroupCompatible, (isSiteCompatible && isGroupCompatible && isTechCompatible)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (isSiteCompatible && isGroupCompatible && isTechCompatible);
    }

    /**
     * Returns requestId when it is itself a work order. Otherwise returns the WORKORDERID of the
     * Notify_WorkOrder row naming it as CHILD_WOID, or null if neither exists.
     */
    public Long checkParentRequest(Long requestId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        DataObject tempDo = DataAccessUtil.getInstance().get("WorkOrder", c);

        if (!tempDo.isEmpty()) {
            return requestId;
        }

        c = new Criteria(Column.getColumn("Notify_WorkOrder", "CHILD_WOID"), requestId, QueryConstants.EQUAL);
        tempDo = DataAccessUtil.getInstance().get("Notify_WorkOrder", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("Notify_WorkOrder");
            return (Long) tempRow.get("WORKORDERID");
        }
        return null;
    }

    /**
     * Count is the table model's total record count for the query built from wsIdStr.
     */
    public Long getAssociatedRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = HdSelectQueryUtil.getInstance().getWsRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Returns the MANDATORY flag of the CloseComment field on the CloseRequest_Opt form. It is
     * cached under a key tied to the Form_Customizer table and is null when no such row exists.
     */
    public Boolean isCloseConfirmationEnabled() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED", tableNames, false);
        if (isEnabled == null) {
            Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", QueryConstants.EQUAL);
            Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", QueryConstants.EQUAL);
            formCriteria = formCriteria.and(fieldCriteria);
            isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
            CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED", isEnabled, tableNames);
        }
        return isEnabled;
    }

    public String checkForUser(Long userID, String userName, WorkOrderForm form) throws Exception {
        // The form's site ID string is parsed outside any try, so a non-numeric value throws
        // NumberFormatException to the caller; null stays null.
        return checkForUser(userID, userName, form.getSiteID() == null ? null : new Long(form.getSiteID()));
    }

    /**
     * A returned id that differs from userID means the two-argument checkForUser created a new
     * user. Only then are the site and department mappings added. With a null siteID, both SITEID
     * and DEPTID are stored as null. Any exception is logged and the two-argument call is made
     * again, without mapping rows.
     */
    public String checkForUser(Long userID, String userName, Long siteID) throws Exception {
        try {
            // userID is unboxed in the comparison, so a null userID ends in the catch.
            Long newUserID = new Long(checkForUser(userID, userName));
            if (newUserID.longValue() != userID.longValue()) {
                //User is not present. A new user is created. Insert an entry into UserSiteMapping as well
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                Row userSite = new Row("UserSiteMapping");
                userSite.set("USERID", newUserID);
                userSite.set("SITEID", siteID);
                //Insert an entry into DepartmentDefinition and UserDepartment as well
                Long deptID = null;
                if (siteID != null) {
                    deptID = getUnassignedDepartmentForSite(siteID);
                }
                Row userDeptRow = new Row("UserDepartment");
                userDeptRow.set("USERID", newUserID);
                userDeptRow.set("DEPTID", deptID);
                dataObject.addRow(userSite);
                dataObject.addRow(userDeptRow);
                ResourcesUtil.getInstance().add(dataObject);
            }
            return newUserID.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
        return checkForUser(userID, userName);
    }

    /**
     * Finds or creates the site's "General" department. After an insert the row is read again with
     * the same criteria to get the generated DEPTID. If that read still gives null, unboxing to
     * long throws NullPointerException.
     */
    public long getUnassignedDepartmentForSite(long siteID) throws Exception {
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
        Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
        siteCriteria = siteCriteria.and(unassigned);
        Long deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        if (deptID == null) {
            Row deptDefinition = new Row("DepartmentDefinition");
            deptDefinition.set("DEPTNAME", "General");
            deptDefinition.set("SITEID", siteID);
            deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
            DataObject deptObj = ResourcesUtil.getInstance().constructDataObject();
            deptObj.addRow(deptDefinition);
            ResourcesUtil.getInstance().add(deptObj);
            deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        }
        return deptID;
    }

    /**
     * Defaults to true when the cached config is empty, has no Request/SetAssetByDefault row, or
     * the read fails. Through Boolean.valueOf, any stored value other than "true" (case ignored),
     * including null, gives false.
     */
    public boolean canSetAsset() {
        String canSetAsset = "true";
        try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SetAssetByDefault", QueryConstants.EQUAL));

            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
                if (row1 != null) {
                    canSetAsset = (String) row1.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Boolean.valueOf(canSetAsset).booleanValue();
    }

    /**
     * Gives false for null, non-numeric or unknown ids. The parsed value is boxed to Long for
     * containsKey, so the site map must be keyed by Long.
     */
    public boolean isValidSite(String siteID) {
        try {
            long siteid = new Long(siteID);
            Map siteMap = ServiceDeskUtil.getInstance().getAllSite();
            logger.log(Level.FINE, "Inside isValidSite and siteMap is {0}", siteMap);
            if (siteMap.containsKey(siteid)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Status id as a string, or null when the work order has no WorkOrderStates row.
     */
    public String getWorkOrderStatus(String woID) throws Exception {
        String statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrderStates")) {
            statusId = dobj.getFirstValue("WorkOrderStates", "STATUSID").toString();
        }
        return statusId;
    }

    @Deprecated
    public Long getWorkOrderTemplateID(Long woID) throws Exception {
        Long templateID = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrder")) {
            templateID = (Long) dobj.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        return templateID;
    }

    /**
     * Returns ownerID unless the owner has a leave on crittime's day. Only the first matching
     * TechUnavailability row is used: its backup technician if set, else the user assigned to its
     * backup group role in queueID. If neither resolves, null is returned, not ownerID. That
     * covers no backup set, or a role with a null queueID.
     */
    public Long getBackupTechnician(Long crittime, Long ownerID, Long queueID) throws Exception {
        Long backupTechId = ownerID;
        DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!backupDO.isEmpty()) {

            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            int date = gcal.get(Calendar.DAY_OF_MONTH);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            // set(year, month, date, 0, 0, 0) keeps the millisecond field from crittime, so this
            // drops it. For example, 14:35:12.345 becomes 00:00:00.345 after set and 00:00:00.000
            // here. LEAVEDATE must hold that exact local-midnight value in the JVM default time
            // zone to match.
            formatedcrittime = ((formatedcrittime / 1000) * 1000);

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedcrittime, QueryConstants.EQUAL);

            Iterator it1 = backupDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                Row tempRow = (Row) it1.next();
                leaveidList.add((Long) tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[i] = temp.longValue();
                }
                Long portUserID = ownerID;
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), portUserID, QueryConstants.EQUAL);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, QueryConstants.IN);
                Iterator itr2 = backupDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    Row tempRow = (Row) itr2.next();
                    backupTechId = (Long) tempRow.getOriginalValue("BACKUPTECHNICIANID");
                    if (backupTechId == null && tempRow.getOriginalValue("BACKUPGROUPROLEID") != null) {
                        Long roleID = (Long) tempRow.getOriginalValue("BACKUPGROUPROLEID");
                        if(queueID!=null){
                            backupTechId = RoleUtils.getInstance().getAssignedUserForRole(queueID, roleID);
                        }
                    }
                }
            }
        }
        return backupTechId;
    }

    /**
     * Checks the owner's leave on the DUEBYTIME day, or on today when backupTechValue() returns
     * "CurrentTime". A missing WorkOrder or WorkOrderStates row leaves a null row and throws.
     */
    public boolean isTechOnLeaveForWO(Long woID) throws Exception {
        Criteria criWo = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", criWo);
        Row woRow = wo.getRow("WorkOrder", criWo);
        Long crittime = (Long) woRow.get("DUEBYTIME");
        String backupTechBehav = backupTechValue();
        if (backupTechBehav.equals("CurrentTime")) {
            crittime = System.currentTimeMillis();
        }
        Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates", criWos);
        Row wosRow = wos.getRow("WorkOrderStates", criWos);
        Long techId = (Long) wosRow.get("OWNERID");
        return isTechOnLeave(techId, crittime);
    }

    /**
     * True only when a TechUnavailability row for ownerID has a leave on crittime's day. Empty
     * leave data gives false without reading crittime; otherwise a null crittime throws on
     * unboxing.
     */
    public boolean isTechOnLeave(Long ownerID, Long crittime) throws Exception {
        Boolean result = false;
        DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!leaveDO.isEmpty()) {
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            int date = gcal.get(Calendar.DAY_OF_MONTH);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            // Same day normalization as getBackupTechnician. Both must stay in step or the leave
            // check and the backup assignment would disagree on the day.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            formatedcrittime = ((formatedcrittime / 1000) * 1000); //truncate to whole seconds

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedcrittime, QueryConstants.EQUAL);

            Iterator it1 = leaveDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                Row tempRow = (Row) it1.next();
                leaveidList.add((Long) tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[i] = temp.longValue();
                }
                Long porUserID = ownerID;
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), porUserID, QueryConstants.EQUAL);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, QueryConstants.IN);
                Iterator itr2 = leaveDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns, as Longs, only those ids from al that the request list API returns for the current
     * API user, queried in batches. Null or empty input gives an empty list.
     */
    public ArrayList checkUserPermissionForList(ArrayList al) throws Exception {
        ArrayList returnList = new ArrayList();//only returning ids
        if (al != null && al.size() != 0) {
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "id");
            // Placeholder only; each batch's ids replace it before the call.
            searchRule.put("values", "-1");
            searchRule.put("condition", "is");
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchRule);
            listInfo.put("row_count", 100);
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id");
            listInfo.put("fields_required", fieldsReq);
            ArrayList tempList = new ArrayList();
            int listSize = al.size();

            for (int i = 0; i < listSize; i++) {
                tempList.add(al.get(i));
                // A batch is sent every 100 ids and once more for the remainder. For 250 ids the
                // calls go at i = 99, 199 and 249 with 100, 100 and 50 ids. The row_count of 100
                // matches this batch size, so a full batch fits one page.
                if ((i != 0 && (i + 1) % 100 == 0) || i == (listSize - 1)) {
                    listInfo.getJSONObject("search_criteria").put("values", tempList.toArray());
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, true);
                    // A non-success status drops the whole batch from the result without an error.
                    if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                        JSONObject[] dataArr = (apiRequest.er.getData() != null) ? (JSONObject[]) apiRequest.er.getData() : new JSONObject[0];
                        // Fewer rows back than ids sent means some ids are missing or not returned
                        // for this user. Missing ids, or any work order with ISPARENT false, raise
                        // 4001. If all exist and are parents, the unreturned ones are simply left
                        // out of the result.
                        if (dataArr.length != tempList.size()) { // id not found
                            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), tempList.toArray(), QueryConstants.IN));
                            DataObject woDO = DataAccessUtil.getInstance().get(sql);
                            if (woDO.size("WorkOrder") != tempList.size()) {
                                throw new SDPAPIException(4001, "id");// wo id not found
                            } else if (woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, QueryConstants.EQUAL)) != null) { // child records selected
                                throw new SDPAPIException("api.validation.trash.invalid.operation", 4001);
                            }
                        }
                        for (JSONObject obj : dataArr) {
                            String woId = obj.getString("id");
                            returnList.add(Long.valueOf(woId));
                        }
                    }
                    tempList.clear();
                }
            }
            return returnList;
        }
        return returnList;
    }

    @Deprecated
    public DataObject getWorkOrderPersonality(Long woID) throws Exception {
        ArrayList escapeList = new ArrayList();
        escapeList.add("WorkOrder_Tags");
        return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList);
    }

    /**
     * Hashtable.get throws on a null key, so ccodeid must not be null. An unknown id returns null.
     */
    public String getClosureCode(Long ccodeid) throws Exception {
        Hashtable closureCodeHash = requestClosureCodeHash(null, false);
        return (closureCodeHash.get(ccodeid) != null) ? closureCodeHash.get(ccodeid).toString() : null;
    }

    /**
     * Matches the code name ignoring case. With duplicate names, the first key in Hashtable
     * iteration order wins, and that order is unspecified. ccodeName must not be null.
     */
    public String getClosureCodeId(String ccodeName) throws Exception {
        Hashtable closureCodeHash = requestClosureCodes();
        String ccodeID = null;
        for (Object key : closureCodeHash.keySet()) {
            if (ccodeName.equalsIgnoreCase(String.valueOf(closureCodeHash.get(key)))) {
                ccodeID = String.valueOf(key);
                break;
            }
        }
        return ccodeID;
    }

    public Hashtable requestClosureCodes() throws Exception {
        return requestClosureCodes(null);
    }

    public Hashtable requestClosureCodes(Long ccID) throws Exception {
        return requestClosureCodeHash(ccID, false);
    }
}
