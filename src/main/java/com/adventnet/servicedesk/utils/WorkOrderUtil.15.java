package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Helpers for request assignment, history rows and request linking. Each method works on the
 * DataObject or request it is given, unless it calls the data-access utilities itself.
 */
public class WorkOrderUtil
{
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WorkOrderUtil.class.getName());

    /**
     * Assigns every checked request in turn and groups the ids by outcome into comma-separated
     * request attributes. A null or empty checkbox array sets no attributes. With
     * isGroupRoleAsTech, ownerID is a role and is resolved to a user per request queue.
     */
    public void assignOwnerForBulkRequests(Long ownerID, String[] checkbox, HttpServletRequest request, String operationName, Boolean isGroupRoleAsTech) throws Exception
    {
        ArrayList<String> onLeaveAssignedWoids = new ArrayList<String>();
        ArrayList<String> notAssignedWOids = new ArrayList<String>();
        ArrayList<String> assignOperationNegatedWOids = new ArrayList<String>();
        if (checkbox != null && checkbox.length > 0)
        {
            for (int i = 0; i < checkbox.length; i++)
            {
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(checkbox[i].toString());
                if (isGroupRoleAsTech) {
                    Long queueID = (Long) getRequestValue("WorkOrder_Queue", "QUEUEID", new Long(checkbox[i]), "WORKORDERID");
                    Long techID = null;
                    // A request without a queue gets no technician on the form.
                    // assignOwnerForRequest then sees owner 0 and treats the call as group-only.
                    if (queueID != null) {
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueID, ownerID);
                        // If no user holds the role for this queue, the request is reported as not
                        // assigned and is skipped.
                        if (techID == null) {
                            notAssignedWOids.add(checkbox[i].toString());
                            continue;
                        }
                        wof.setTechnician(techID.toString());
                    }
                } else {
                    wof.setTechnician(ownerID.toString());
                }
                wof.setSpotEdit(true);
                String status = "assign_Failure";
                status = assignOwnerForRequest(wof, request, operationName);
                // Leave statuses go to onLeaveAssignedWoids, and failure or out-of-site statuses
                // go to notAssignedWOids. "assign_OnTime" and "group_Assigned" are not reported.
                if (status.equalsIgnoreCase("assign_OnCurrentTime") || status.equalsIgnoreCase("assign_OnDueByTime"))
                {
                    onLeaveAssignedWoids.add(checkbox[i].toString());
                }
                else if (status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite"))
                {
                    notAssignedWOids.add(checkbox[i].toString());
                }
            }
        }
        if (!onLeaveAssignedWoids.isEmpty())
        {
            // The ids are joined with spaces, trimmed, then the spaces are replaced: ["101","102"]
            // gives "101 102 " and then "101,102". This relies on ids containing no spaces.
            StringBuilder sb = new StringBuilder();
            for (String str : onLeaveAssignedWoids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("onLeaveAssignedWoids", Woids);
        }
        if (!notAssignedWOids.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String str : notAssignedWOids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("notAssignedWOids", Woids);
            // ownerID is exposed only when some requests were not assigned.
            request.setAttribute("ownerID", ownerID);
        }
        if (!assignOperationNegatedWOids.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String str : assignOperationNegatedWOids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("assignOperationNegatedWOids", Woids);
            request.setAttribute("ownerID", ownerID);
        }
    }

    /**
     * Returns a status string rather than throwing. A missing work order id leaves woID at 0, so
     * nothing is attempted and "assign_Failure" comes back. A technician or group string that is
     * not a number throws NumberFormatException here, before the try block, so it reaches the
     * caller.
     */
    public String assignOwnerForRequest(WorkOrderForm wof, HttpServletRequest request, String operationName) throws Exception
    {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle rb = new SDResourceBundle(locale);
        String status = "assign_Failure";
        Long woID = 0L;
        Long ownerID = 0L;
        Long groupID = 0L;
        Boolean viewAll = true;
        if (wof != null)
        {
            String workOrderID = wof.getWorkOrderID();
            String tech = wof.getTechnician();
            String group = wof.getGroup();
            if (workOrderID != null)
            {
                woID = new Long(workOrderID);
            }
            if (tech != null)
            {
                ownerID = new Long(tech);
            }
            if (group != null)
            {
                groupID = new Long(group);
            }
        }

        if (!woID.equals(new Long(0L)))
        {
            try
            {
                DataObject dob = null;
                Long duebytime = 0L;
                Long createdtime = 0L;
                Long siteId = null;
                boolean techInSite = false;
                DataObject woDO = getWorkOrderPersonality(woID);
                // A request with no site is treated as site 0. This matches the site mappings,
                // where a null SITEID is also turned into 0, so site-less requests and site-less
                // mappings compare equal.
                siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                if (siteId == null)
                {
                    siteId = 0L;
                }

                // Owner 0 means only the group is being set. The site scope check is skipped and
                // techInSite is forced to true.
                if (!ownerID.equals(new Long(0L)))
                {
                    dob = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ownerID, 0));
                    Iterator itr = dob.get("UserSiteMapping", "SITEID");
                    ArrayList assocSites = new ArrayList(50);
                    while (itr.hasNext())
                    {
                        Object siteIdObj = itr.next();
                        if (siteIdObj == null)
                        {
                            siteIdObj = 0L;
                        }
                        assocSites.add(siteIdObj);
                    }

                    techInSite = assocSites.contains(siteId);
                        
                    // Under MSP, viewAll starts true and is cleared if the owner holds any of the
                    // scoped-view roles. SDAdmin sets it back to true. When no owner is given,
                    // viewAll stays true.
                    if (ServiceDeskUtil.getInstance().isMSPLicense())
                        {
                        String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                        for (int j = 0; j < viewScope.length; j++)
                        {
                            viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j], ownerID);
                        }
                        viewAll |= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownerID);
                    }
                }
                else
                {
                    techInSite = true;
                }

                // Under MSP, a request without a site may still be assigned to an owner with unrestricted view scope
                if ((woDO.containsTable("WorkOrder") && techInSite) || (ServiceDeskUtil.getInstance().isMSPLicense() && siteId == 0 && viewAll))
                {

                    // A false result from the API update yields "assign_Failure". Leave and group
                    // statuses are only worked out after a successful update.
                    Boolean isUpdatedRequest = WorkOrderAPIUtil.getInstance().updateSGTViaAPI(ownerID, siteId, groupID, woID);
                    if (isUpdatedRequest)
                    {
                        // With no owner, only the group changed, so the status is
                        // "group_Assigned".
                        if (!ownerID.equals(new Long(0L)))
                    {
                        Row woRow = woDO.getFirstRow("WorkOrder");
                        duebytime = (Long) woRow.get("DUEBYTIME");
                        createdtime = (Long) woRow.get("CREATEDTIME");
                        String backupTechBehav = getInstance().backupTechValue();
                        // The "CurrentTime" behaviour checks leave at the request's creation time.
                        // Any other setting checks it at the due-by time, which gives the
                        // "assign_OnDueByTime" status.
                        if ("CurrentTime".equalsIgnoreCase(backupTechBehav))
                            {
                            if (getInstance().isTechOnLeave(new Long(ownerID), createdtime))
                                {
                                status = "assign_OnCurrentTime";
                            }
                            else
                                {
                                status = "assign_OnTime";
                            }
                        }
                        else if (getInstance().isTechOnLeave(new Long(ownerID), duebytime))
                            {
                            status = "assign_OnDueByTime";
                        }
                        else
                            {
                            status = "assign_OnTime";
                        }
                    }
                    else
                        {
                        status = "group_Assigned";
                    }
                }
                else
                    {
                        status = "assign_Failure";
                    }
                }

                else
                {

                    logger.log(Level.INFO, "Workorder [{0}] of site [{1}:] could not be assigned to owner {2}. Since the technician has no scope over this site",
                            new Object[]
                            {
                                woID, siteId, ownerID});
                    status = "tech_NotInSite";
                }
            }
            catch (Exception e)
            {

                // Any failure inside the assignment is logged and reported as "assign_Failure". It
                // is not rethrown.
                logger.log(Level.SEVERE, "=======Exception occurred while assigning technician/group to the request.{0}", e);
                status = "assign_Failure";
            }
        }
        // "operationState" is set to "success" whatever the outcome, so callers must read the
        // returned status to know whether the assignment took place.
        if (request != null)
        {
            request.setAttribute("operationState", "success");
        }
        return status;
    }

    /**
     * Passes an empty reason, so no DESCRIPTION is stored.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception
    {
        return createHistoryRow(id, userId, updateType, "");
    }

    /**
     * Builds an unsaved history row stamped with the current time in milliseconds. DESCRIPTION is
     * set only for a non-null, non-empty reason.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType, String updateReason) throws Exception
    {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        if (updateReason != null && !updateReason.equals(""))
        {
            historyRow.set("DESCRIPTION", updateReason);
        }
        return historyRow;
    }

    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
    {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;
    }

    /**
     * Returns requester fields for display and sets REQUESTERNAME. For non-admins it may also set
     * userEditNotAllowed. A missing department becomes id 0. Under an SCP license, employee id,
     * job title and department are left out.
     */
    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment"))
        {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        if (dID == null)
        {
            dID = new Long("0");
        }
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        if (loggedUserID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
        {
            Vector sites = new Vector();
            sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUserID);
            // Null site mappings are stored as site 0 so they can match a requester whose
            // department has no site.
            if (sites.contains(null))
            {
                sites.remove(null);
                sites.add(new Long("0"));
            }

            Map techs = null;
            Long reqSite = null;
            Boolean isRequester = true;
            if (contactDO.containsTable("PortalTechnicians") && contactDO.getFirstValue("PortalTechnicians", "ID") != null)
            {
                isRequester = false;
            }
            if (contactDO.containsTable("DepartmentDefinition"))
            {
                reqSite = (Long) contactDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (reqSite == null)
            {
                reqSite = new Long(0);
            }
            // A plain requester is locked when their department site is outside the viewer's
            // sites. A portal technician is locked only for site admins, and only when they are
            // not among the technicians of those sites.
            if ((isRequester && !sites.contains(reqSite)) || (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !HdServiceDeskUtil.getInstance().getTechniciansForSites(sites, false).containsKey(requesterId)))
            {
                request.setAttribute("userEditNotAllowed", true);
            }
        }
        String requesterName = sdUtil.getUserName(requesterId, contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();

        if (!ServiceDeskUtil.isSCPLicense())
        {
            fields.add(new FieldDetail("EMPID", bnd.getString("sdp.common.empid.is"), "_", (String) contactDO.getRow("SDUser").get("EMPLOYEEID"), true, "Single Line", null));
            fields.add(new FieldDetail("JOBTITLE", bnd.getString("sdp.requests.newrequest.jobtitle"), "_", sdUtil.getUserJobTitle(requesterId), true, "Single Line", null));
        }
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId, contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId, contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId, contactDO), true));
        if (!ServiceDeskUtil.isSCPLicense())
        {
            fields.add(new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }

        if (udfFields != null)
        {
            for (int cnt = 0; cnt < udfFields.size(); cnt++)
            {
                // Each UDF entry is read by position: 0 label, 1 value, 2 field name, 3 type, 4
                // options. Options are read only for "Pick List". The value serves as both id and
                // display text.
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                if (dets.get(3).toString().equals("Pick List"))
                {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                }
                else
                {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }

    /**
     * Each picklist VALUE is used as both name and id. The attribute DataObject is loaded when not
     * supplied. On any error, the values collected so far are returned, possibly none.
     */
    private ArrayList getPicklistValuesAsCLFArray(Long attributeId, DataObject attributeDO)
    {
        ArrayList valuesArr = new ArrayList();
        try
        {
            if (attributeDO == null)
            {
                attributeDO = CMDBUtil.getInstance().getAttributeDO(attributeId);
            }
            Criteria pickCrit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);
            if (attributeDO.containsTable("PicklistValues"))
            {
                Iterator itr = attributeDO.getRows("PicklistValues", pickCrit);
                while (itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) row.get("VALUE"));
                    listForm.setId((String) row.get("VALUE"));
                    valuesArr.add(listForm);
                }
            }
        }
        catch (Exception e)
        {
        }
        return valuesArr;
    }

    /**
     * Records the changes as an "UPDATE" history entry with diffs.
     */
    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception
    {
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE");
    }

    /**
     * Changes are made only in woPersonalityDO; the caller must persist it. A null techID or
     * groupID leaves that part untouched, and 0 clears it. The owner is only changed if
     * WorkOrderStates is present in the DataObject.
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception
    {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]
                {workorderID, groupID, techID
                });

        Row grpRow = null;
        Row wosRow = null;
        Boolean techChanged = false;
        Boolean groupChanged = false;
        if (techID != null)
        {
            if (woPersonalityDO.containsTable("WorkOrderStates"))
            {
                wosRow = woPersonalityDO.getRow("WorkOrderStates");
                // Clearing the owner does not count as a change, so no group check follows.
                if (techID == 0)
                {
                    techChanged = false;
                    wosRow.set("OWNERID", null);
                }
                else
                {
                    techChanged = true;
                    wosRow.set("OWNERID", techID);
                }

                woPersonalityDO.updateRow(wosRow);
            }
        }

        if (groupID != null)
        {
            if (woPersonalityDO.containsTable("WorkOrder_Queue"))
            {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                // Group 0 deletes the queue row instead of storing 0. When no queue row exists, a
                // row is added only for a non-zero group.
                if (groupID == 0)
                {
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                }
                else
                {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            }
            else
            {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                if (groupID != 0)
                {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }

        }

        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]
                {
                    techChanged, groupChanged
                });
        // Only one side is reconciled against the other. When both tech and group changed in the
        // same call, neither check runs.
        if (techChanged && !groupChanged)
        {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }

        if (groupChanged && !techChanged)
        {
            // Since the tech was not changed in this call, this is the existing owner. If techID
            // was 0 it is now null and the check is skipped.
            Object oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");

            if (oldTechID != null)
            {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }

        return woPersonalityDO;
    }

    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception
    {
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }

    /**
     * Does nothing if the parent does not exist in WorkOrderStates. If the parent is itself
     * linked, its own parent becomes the target, so links stay one level deep.
     */
    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment, JSONObject linkCommentsJson) throws Exception
    {
        Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, 0);
        DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
        if (tempObj.isEmpty())
        {
            logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
            return;
        }
        Row parentRow = tempObj.getFirstRow("WorkOrderStates");
        Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
        if (tempParentId != null)
        {
            logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[]
                    {parentId, tempParentId});
            parentId = tempParentId;
        }

        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDList, 8);
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, 1);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, 0);

        c1 = c1.or(c2);
        c = c.and(c1);
        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);

        // The parent flag is set only when at least one listed request was selected for linking.
        DataObject dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!dObj.isEmpty())
        {
            ArrayList newList = getAsArrayList(dObj);
            updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);

            // Requests whose LINKEDWORKORDERID is matched against the listed ids are moved to the
            // same parent. This keeps children of newly linked requests from pointing at a
            // non-parent.
            c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, 8);
            dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
            if (!dObj.isEmpty())
            {
                newList = getAsArrayList(dObj);
                updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);
            }
            updateParentLink(parentId, Boolean.TRUE);
        }
        else
        {
            logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[]
                    {woIDList, parentId});
        }
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment) throws Exception
    {
        this.linkRequests(parentId, woIDList, userId, linkComment, null);
    }

    /**
     * The parent's HASLINKEDREQUEST flag is cleared only once no linked requests remain.
     */
    public void removeRequestLink(Long parentId, ArrayList al, Long userId) throws Exception
    {
        this.updateRequestLink(parentId, al, userId, 2, null, null);
        int count = getLinkedRequestCount(parentId);
        if (count == 0)
        {
            updateParentLink(parentId, Boolean.FALSE);
        }
    }

    public void updateParentLink(Long woId, Boolean bool) throws Exception
    {
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[]
                {woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }

    /**
     * Updates all given ids in one query. Setting TRUE also clears each row's own
     * LINKEDWORKORDERID, so a parent never points at another request. FALSE leaves the link column
     * unchanged.
     */
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception
    {
        Long[] woIdArr = getAsLongArray(al);

        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdArr, 8);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        if (Boolean.TRUE.equals(bool))
        {
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Collects the WORKORDERID of every WorkOrderStates row, in the DataObject's iteration order.
     */
    public ArrayList getAsArrayList(DataObject dObj) throws Exception
    {
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            Long woId = (Long) row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }

    /**
     * Every element must be a Long or a ClassCastException is thrown. An empty list gives an empty
     * array.
     */
    public Long[] getAsLongArray(ArrayList newList) throws Exception
    {
        int size = newList.size();
        Long[] array = new Long[size];
        for (int i = 0; i < size; i++)
        {
            array[i] = (Long) newList.get(i);
        }
        return array;
    }

    /**
     * Unlike the list overload, null or empty input returns null. A non-numeric id throws
     * NumberFormatException.
     */
    public Long[] getAsLongArray(String[] childIds)
    {
        if (childIds != null && childIds.length != 0)
        {
            Long[] childIdLong = new Long[childIds.length];
            for (int i = 0; i < childIds.length; i++)
            {
                childIdLong[i] = new Long(childIds[i]);
            }
            return childIdLong;
        }
        else
        {
            return null;
        }
    }
}
