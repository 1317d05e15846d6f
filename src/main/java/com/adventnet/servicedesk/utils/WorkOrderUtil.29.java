package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the sharing restrictions for work orders. Every query here selects only share IDs or
 * work-order IDs, so each one can be used as a single-column IN subquery or a union branch.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns a criteria limiting aliasTable.WORKORDERID to work orders shared with userID, or
     * null if building it throws. A null useUnionQueryForCriteria is unboxed inside the try, so it
     * also ends as null.
     */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView, Boolean useUnionQueryForCriteria) {
        Criteria woCriteria = null;

        try {
            if (!useUnionQueryForCriteria) {

                SelectQuery shareSQL = getShareTablesSQL(false, fromListView);
                shareSQL.setCriteria(getShareCriteriaForUser(userID, null));
                
                // The select list is cleared and replaced by WORKORDERID alone, because the IN
                // subquery must return exactly one column.
                List selectColumns = shareSQL.getSelectColumns();
                for (int i = 0; i < selectColumns.size(); i++) {
                    shareSQL.removeSelectColumn((Column) selectColumns.get(i));
                }

                shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));

                DerivedColumn column = new DerivedColumn("WORKORDERID", shareSQL);

                woCriteria = new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), column, QueryConstants.IN);
            } else {

                //Cyclic join issue in services account when request criteria filter on portal. Hence pulling the shareIDS alone from all the share lists based on the portal user and then filtering work-orders for the share ids.
                UnionQueryImpl shareUnionQuery = getShareUnionQueryForUser(userID);

                // Every union branch selects only SHAREID, so "*" over the derived table is a
                // single share-ID column that the SHAREID IN check can use.
                DerivedTable shareRestrictionTable = new DerivedTable("SHARERESTRICTIONTABLE", shareUnionQuery);
                SelectQueryImpl finalSQL = new SelectQueryImpl(shareRestrictionTable);
                finalSQL.addSelectColumn(new Column("SHARERESTRICTIONTABLE", "*"));

                DerivedColumn column = new DerivedColumn("SHARERESTRICTIONCOLUMN", finalSQL);

                Criteria shareIDsCriteria = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, QueryConstants.IN);

                // A second subquery maps the permitted share IDs to work orders, so the outer
                // criteria compares WORKORDERID with WORKORDERID.
                SelectQuery woShareListSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
                woShareListSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
                woShareListSQL.setCriteria(shareIDsCriteria);

                DerivedColumn column1 = new DerivedColumn("WORKORDERID", woShareListSQL);

                woCriteria = new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), column1, QueryConstants.IN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return woCriteria;
    }

    /**
     * Union of every share ID visible to the user. Technicians get their own, queue-group and
     * "technician" all-shares. Other users get their own, department, site and "requester"
     * all-shares.
     */
    public UnionQueryImpl getShareUnionQueryForUser(Long userID) throws Exception {
        UnionQueryImpl finalUnionQuery = null;

        //Get the Share ID's based on the User/ Technician, Group, Site, Dept or All
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {

            UnionQueryImpl unionQuery2 = null;
            //Get the union of Technician_Share_List, and Group_Share_List. The result will have all the Share Ids
            SelectQuery technicianShareSQL = new SelectQueryImpl(Table.getTable("Technician_Share_List"));
            technicianShareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "SHAREID"));

            Criteria techShareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), userID, QueryConstants.EQUAL);

            technicianShareSQL.setCriteria(techShareCriteria);

            // Each branch gets the helpdesk restriction before it joins the union.
            MDHSettings.getInstance().updateHelpdeskCriteria(technicianShareSQL);

            SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            queueQry.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
            Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, QueryConstants.EQUAL);
            queueQry.setCriteria(queueCriteria);

            // The group shares are limited only through this queue lookup, which is restricted to
            // the technician's queues in the current helpdesk.
            MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);

            SelectQuery groupShareSQL = new SelectQueryImpl(Table.getTable("Group_Share_List"));
            groupShareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "SHAREID"));

            DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);

            queueCriteria = new Criteria(Column.getColumn("Group_Share_List", "QUEUEID"), column, QueryConstants.IN);
            groupShareSQL.setCriteria(queueCriteria);

            unionQuery2 = new UnionQueryImpl(technicianShareSQL, groupShareSQL, false);

            //Get the union of above query and All_Share_List. The result will have all the Share Ids and now filter it for "for_all"= "technician"
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", "SHAREID"));

            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);

            finalUnionQuery = new UnionQueryImpl(unionQuery2, allShareSQL, false);
        } else {
            //Get the union of User_Share_List, and Department_Share_List. The result will have all the Share Ids
            SelectQuery userShareSQL = new SelectQueryImpl(Table.getTable("User_Share_List"));
            userShareSQL.addSelectColumn(Column.getColumn("User_Share_List", "SHAREID"));

            Criteria userShareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, QueryConstants.EQUAL);
            userShareSQL.setCriteria(userShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(userShareSQL);

            //Get the DEPTID from User
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            if (userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }

            if (deptID != null) {

                SelectQuery deptShareSQL = new SelectQueryImpl(Table.getTable("Department_Share_List"));
                deptShareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "SHAREID"));

                Criteria deptShareCriteria = new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, QueryConstants.EQUAL);
                deptShareSQL.setCriteria(deptShareCriteria);

                MDHSettings.getInstance().updateHelpdeskCriteria(deptShareSQL);

                finalUnionQuery = new UnionQueryImpl(userShareSQL, deptShareSQL, false);
            }

            //Get union of User share list / Department share list, and Site Share List
            SelectQueryImpl siteShareSQL = new SelectQueryImpl(Table.getTable("Site_Share_List"));
            siteShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));

            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteID, QueryConstants.EQUAL);
            siteShareSQL.setCriteria(siteCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(siteShareSQL);

            // When there is no department, the union starts from the user branch, so the site
            // branch is always added exactly once.
            if (finalUnionQuery != null) {
                finalUnionQuery = new UnionQueryImpl(finalUnionQuery, siteShareSQL, false);
            } else {
                finalUnionQuery = new UnionQueryImpl(userShareSQL, siteShareSQL, false);
            }

            //Get the union of above query and All_Share_List. The result will have all the Share Ids and now filter it for "for_all"= "requester"
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", "SHAREID"));

            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);

            finalUnionQuery = new UnionQueryImpl(finalUnionQuery, allShareSQL, false);
        }

        return finalUnionQuery;
    }

    /**
     * Checks that every ID is permitted and that all service-template requests share one template.
     * On failure it returns status "failure" with a message rather than throwing.
     */
    public JSONObject validateWOMerge(APIRequest apiRequest, ArrayList woIDs, boolean fromMergeRequest) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray woJSONArray = new JSONArray();

        try {
            ArrayList permittedWoList = checkUserPermissionForList(woIDs);
            // Any ID the user may not access makes the whole merge unauthorised.
            if (permittedWoList.size() != woIDs.size()) {
                result.put("status", "failure");
                result.put("message", "unauthorised access");
                return result;
            }
        } catch (Exception e) {
            // A permission failure on the "id" input field means a bad ID and is reported as
            // "invalid request". Every other failure is reported as "trash request".
            if ((((SDPAPIException) e).getInputField() != null) && ("id".equals(((SDPAPIException) e).getInputField()))) {
                result.put("status", "failure");
                result.put("message", "invalid request");
                return result;
            } else {
                result.put("status", "failure");
                result.put("message", "trash request");
                return result;
            }
        }

        DataObject woObj = getWODataForMerge(null, woIDs.toArray(), fromMergeRequest);
        // The loaded DataObject is kept on the request for the merge itself, so it need not be
        // fetched again.
        if (fromMergeRequest) {
            apiRequest.setTransientValue("WO_MERGE_DO", woObj);
        }

        Iterator iter = woObj.getRows("WorkOrder");

        Long commonId = null;

        while (iter.hasNext()) {
            JSONObject woJSON = new JSONObject();
            Row woRow = (Row) iter.next();

            String woID = String.valueOf(woRow.get("WORKORDERID"));
            String woTitle = (String) woRow.get("TITLE");
            Boolean isService = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long templateId = (Long) woRow.get("TEMPLATEID");

            // Only service-template rows are compared. The first one fixes commonId and every
            // later one must match it. For example, TEMPLATEID 5 and 5 pass, but 5 and 7 fail.
            // Plain requests never affect the check.
            if (isService) {
                if (commonId != null) {
                    if (!commonId.equals(templateId)) {
                        result.put("status", "failure");
                        result.put("message", "service template error");
                        return result;
                    }
                } else {
                    commonId = templateId;
                }
            }

            // For an actual merge the data array stays empty, because only the validation result
            // is needed.
            if (!fromMergeRequest) {
                woJSON.put("id", woID);
                woJSON.put("title", woTitle);
                woJSON.put("is_service_template", isService);

                woJSONArray.put(woJSON);
            }
        }

        result.put("status", "success");
        result.put("message", "success");
        result.put("data", woJSONArray);

        return result;
    }

    /**
     * Splits the current on-hold period at the moment of an SLA change. The open hold is closed
     * now and a new one opens at the same instant, so there is no gap in hold time. Errors are
     * logged, not thrown.
     */
    public void handleOnHoldTimeForSlaChange(Long woId, boolean isOverDue) {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
            sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));

            // Open holds have ENDTIME 0. Sorting by HOLDID ascending makes getFirstRow return the
            // oldest open hold, and only that one is closed.
            SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"), true);
            sq.addSortColumn(sc);

            Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woId, QueryConstants.EQUAL);
            reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), QueryConstants.EQUAL));
            sq.setCriteria(reqHoldCr);
            DataObject reqHoldDo = DataAccessUtil.getInstance().get(sq);
           
            if (!reqHoldDo.isEmpty()) {
                Long endTime = System.currentTimeMillis();
                Row reqHoldFirstRow = reqHoldDo.getFirstRow("RequestOnHold");
                reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                reqHoldDo.updateRow(reqHoldFirstRow);
                ResourcesUtil.getInstance().update(reqHoldDo);

                Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", woId);
                reqHoldRow.set("STARTTIME", endTime);
                // The new hold is flagged when the request was already overdue at the change.
                if (isOverDue) {
                    reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while handling Request onhold details for SLA change : {0}", ex);
        }
    }

    /**
     * Returns the remote-session summary and recording rows linked to the work order's notes, or
     * null when there are no notes.
     */
    public DataObject getWebRemoteRecordedDO(Long woId) throws Exception {

        String rdsSummary = "RdsSummary";
        String rdpSessionRec = "RDPSessionRecordInfo";

        SelectQuery woNotes = new SelectQueryImpl(Table.getTable("Notes"));
        Join workorderNotesJoin = new Join("Notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN);
        woNotes.addJoin(workorderNotesJoin);
        woNotes.addSelectColumn(Column.getColumn("Notes", "*"));
        woNotes.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));

        Criteria c = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woId, QueryConstants.EQUAL);
        woNotes.setCriteria(c);

        logger.log(Level.INFO, "Web Remote select Query ==> {0}", RelationalAPI.getInstance().getSelectSQL(woNotes));

        DataObject dObject = DataAccessUtil.getInstance().get(woNotes);

        if (dObject != null) {
            Iterator rows = dObject.getRows("Notes");
            Long[] notesId = new Long[dObject.size("Notes")];
            int i = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long noteId = (Long) row.get("NOTESID");
                notesId[i] = noteId;
                i = i + 1;
            }

            // An empty IN list is never built. With no notes the method falls through to null.
            if (i > 0) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderNotesToRDSSummary"));
                sq.addSelectColumn(Column.getColumn("WorkOrderNotesToRDSSummary", "*"));

                c = new Criteria(Column.getColumn("WorkOrderNotesToRDSSummary", "NOTESID"), notesId, QueryConstants.IN);
                sq.setCriteria(c);

                String[] base = {"SUMMARYID"};
                String[] derived = {"SUMMARYID"};
                // Left joins keep note-to-summary mappings even when no summary or recording row
                // exists.
                sq.addJoin(new Join("WorkOrderNotesToRDSSummary", rdsSummary, base, derived, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn(rdsSummary, "*"));

                String[] base_summaryid = {"SUMMARYID"};
                String[] derived_summaryid = {"SUMMARYID"};
                sq.addJoin(new Join("RdsSummary", rdpSessionRec, base_summaryid, derived_summaryid, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));

                logger.log(Level.INFO, "Web Remote select Query ==> {0}", RelationalAPI.getInstance().getSelectSQL(sq));

                dObject = DataAccessUtil.getInstance().get(sq);
                logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Remote History DataObject - {0}", dObject);
                return dObject;
            }
        }
        return null;

    }

    /**
     * Appends each user's address to notificationDetails[addressType]. User IDs arrive as strings,
     * so a non-numeric entry throws NumberFormatException.
     */
    public void getAddressForUsers(ArrayList<String> usersList, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        if (usersList != null && usersList.size() > 0) {
            for (int i = 0; i < usersList.size(); i++) {
                Long userId = Long.parseLong(usersList.get(i));
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    // One requester among the users marks the whole notification as a reply. The
                    // flag is never reset for later technicians.
                    notificationDetails.put("notificationType", "reply");
                }
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
    }

    /**
     * The address field holds comma-separated addresses. Nothing is appended when the user has no
     * contact info or the mode is neither "E-Mail" nor "SMS", and mode matching is case-sensitive.
     * The field is always written back, as "" if it was missing.
     */
    public void appendUserAddress(Long userId, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                if (mode.equals("E-Mail")) {
                    String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    if (temp != null && !temp.trim().equals("")) {
                        // optString gives "" for a missing key, so the first address is stored
                        // without a leading comma. For example, "a@x" then "b@y" gives "a@x,b@y".
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                } else if (mode.equals("SMS")) {
                    String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");

                    // With a configured SMS gateway, the mobile number replaces SMSMAILID. If the
                    // mobile number is null, nothing is appended.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {//To send SMS throughb ServicedeskPlus customers
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                        if (sdpBridge.isSMSGatewayConfigured()) {
                            temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                            if (temp != null && !temp.equals("")) {
                                // Strips "(", ")", "+", "_", "-" and whitespace. For example, "+1
                                // (555) 123-4567" becomes "15551234567".
                                temp = temp.replaceAll("[()+_-]", "");
                                temp = temp.replaceAll("\\s", "");
                            }
                        }
                    }
                    if (temp != null && !temp.trim().equals("")) {
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                }
            }
        }
        notificationDetails.put(addressType, toAddress);
    }

    /**
     * Returns the USERID or TECHID values shared on the work order. A null woId gives an empty
     * list, and only "requesters" and "technicians" add a share-list join.
     */
    public List getSharedUsers(Long woId, String type) throws Exception {
        List usersList = new ArrayList();
        if (woId != null) {
            SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            String tableName = null;
            String columnName = null;

            if ("requesters".equals(type)) {
                tableName = "User_Share_List";
                columnName = "USERID";
                String[] shareID = {"SHAREID"};
                Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, Join.INNER_JOIN);
                shareSQL.addJoin(userShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            } else if ("technicians".equals(type)) {
                tableName = "Technician_Share_List";
                columnName = "TECHID";
                String[] shareID = {"SHAREID"};
                Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, Join.INNER_JOIN);
                shareSQL.addJoin(techShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
            }
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));

            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woId, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            if ((shareDO != null) && shareDO.containsTable(tableName)) {
                Iterator<Row> userRows = shareDO.getRows(tableName);
                while (userRows.hasNext()) {
                    Row shareRow = userRows.next();
                    Long userId = (Long) shareRow.get(columnName);
                    usersList.add(userId);
                }
            }
        }
        return usersList;
    }
}
