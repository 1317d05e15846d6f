/*
 * Copies checklist definitions onto work orders, keeps their display order, and reports and moves
 * the copied checklists afterwards. copyChecklists reads checklists either from a request template
 * or from an explicit id list. For each checklist it writes a ModuleChecklist row, its
 * WorkOrderToChecklist link, a WorkOrderHistory row with its diff, and one ModuleChecklistItem per
 * field. getWorkOrderChecklistsDo is the shared read of link rows joined to ModuleChecklist.
 * getOrderforConvertRequest, getChecklistsForRequest and moveVerifiedChecklistsToParentWorkorder
 * each work from that result to number, count or move checklists.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistUtil {

	private static Logger logger = Logger.getLogger(ChecklistUtil.class.getName());
	
	/**
	 * Copies every checklist of the template, or, when templateid is null, each checklist in no id
	 * list, which copyChecklists reads through checklistIds.
	 */
	public static boolean copyChecklistGroupDetails(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest) throws DataAccessException, Exception {
        return copyChecklists(workorderid, templateid, loggedUserID, isConvertRequest, null);
    }

    public static boolean copyChecklistGroupDetails(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest, ArrayList<Long> checklistIds) throws DataAccessException, Exception {
        return copyChecklists(workorderid, templateid, loggedUserID, isConvertRequest, checklistIds);
    }

    /**
     * Returns true once every checklist is stored and false on any exception, after logging it.
     * Each checklist is stored in its own add call, so a failure partway leaves the checklists
     * already added on the work order.
     */
    public static boolean copyChecklists(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest, ArrayList<Long> checklistIds) throws DataAccessException, Exception {
        try {
            // New checklists are numbered from 1 unless this is a convert request. In that case
            // numbering continues after the work order's existing checklists: with 3 existing,
            // getOrderforConvertRequest returns 3 and the first copy gets order 4.
            Long order = 1L;
            if (isConvertRequest) {
                ArrayList<Long> idList = new ArrayList<>();
                idList.add(workorderid);
                // A non-null templateid is passed as isTemplateChanged, so that helper may first
                // remove the work order's Not Verified checklists and count only those that
                // remain.
                order = getOrderforConvertRequest(getWorkOrderChecklistsDo(idList), workorderid, (templateid != null)) + 1;
            }
            SelectQuery sql;
            // Restricts the joined ColumnAliases rows to checklist field definitions; it is the
            // base criterion for both branches.
            Criteria crit1 = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Checklist_Fields", 0);
            if (templateid != null) {
                sql = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
                sql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));

                Join join1 = new Join("RequestTemplate_Checklist", "Checklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
                sql.addJoin(join1);

                // Template rows are iterated later in this CHECKLISTORDER, so copies keep the
                // template's sequence.
                sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTORDER"), true));
                crit1 = crit1.and(new Criteria(new Column("RequestTemplate_Checklist", "TEMPLATEID"), templateid, 0));
            } else {
                sql = new SelectQueryImpl(Table.getTable("Checklist"));
                crit1 = crit1.and(new Criteria(new Column("Checklist", "CHECKLISTID"), checklistIds.toArray(), 8));

            }
            sql.addSelectColumn(Column.getColumn("Checklist", "*"));
            sql.addSelectColumn(Column.getColumn("ChecklistItem", "*"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Join join2 = new Join("Checklist", "ChecklistItem", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
            sql.addJoin(join2);
            Join join3 = new Join("ChecklistItem", "ColumnAliases", new String[]{"COLUMNALIASESID"}, new String[]{"COLUMNALIASESID"}, 1);
            sql.addJoin(join3);
            sql.setCriteria(crit1);
            DataObject assoDobj = DataAccessUtil.getInstance().get(sql);
            if (templateid == null) {
                // Every requested id must match a Checklist row. With ids [5, 9] and only 5 found,
                // the size check fails. The SDPAPIException is then caught below, which yields
                // false.
                if (assoDobj == null || !assoDobj.containsTable("Checklist") || (assoDobj.size("Checklist") != checklistIds.size())) {
                    throw new SDPAPIException(4001);
                }
            }
            Iterator it1;
            // Iterates template association rows when a template is given, so the Checklist row is
            // looked up per association. Otherwise it iterates the Checklist rows directly.
            if (templateid != null) {
                it1 = assoDobj.getRows("RequestTemplate_Checklist");
            } else {
                it1 = assoDobj.getRows("Checklist");
            }
            while (it1.hasNext()) {
                DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                Row r1 = (Row) it1.next();
                Long checklistid;
                Row r2;
                if (templateid != null) {
                    checklistid = (Long)r1.get("CHECKLISTID");
                    Criteria crit3 = new Criteria(new Column("Checklist", "CHECKLISTID"), checklistid, 0);
                    r2 = assoDobj.getRow("Checklist", crit3);
                } else {
                    r2 = r1;
                    checklistid = (Long)r1.get("CHECKLISTID");
                }
                String title = (String) r2.get("TITLE");
                String description = (String) r2.get("DESCRIPTION");
                Row checklistRow = new Row("ModuleChecklist");
                checklistRow.set("TITLE", title);
                checklistRow.set("DESCRIPTION", description);
                // Every copied checklist starts as Not Verified, the status that
                // getChecklistsForRequest counts as pending.
                checklistRow.set("STATUS", "Not Verified");
                checklistRow.set("CHECKLISTORDER", order++);
                dobj.addRow(checklistRow);
                Row workorder_checklistRow = new Row("WorkOrderToChecklist");
                workorder_checklistRow.set("WORKORDERID", workorderid);
                dobj.addRow(workorder_checklistRow);
                // Links the association row to the new checklist by taking CHECKLISTID from
                // checklistRow, which was never set explicitly here.
                dobj.set("WorkOrderToChecklist", "CHECKLISTID", checklistRow.get("CHECKLISTID"));
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", workorderid);
                // A null loggedUserID attributes the history entry to the system user.
                historyRow.set("OPERATIONOWNERID", loggedUserID != null ? loggedUserID : ServiceDeskUtil.getInstance().getSystemUser());
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", "ADD_checklist");
                dobj.addRow(historyRow);
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                woHistoryDiffRow.set("COLUMNNAME", "Checklist");
                woHistoryDiffRow.set("CURRENT_VALUE", title);
                dobj.addRow(woHistoryDiffRow);
                // Ties the diff row to its history row through the history row's HISTORYID, in the
                // same way the checklist link is made above.
                dobj.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));

                // Only the items of the current checklist are copied from the shared query result.
                Criteria crit4 = new Criteria(new Column("ChecklistItem", "CHECKLISTID"), checklistid, 0);
                Iterator it2 = (assoDobj.getRows("ChecklistItem", crit4));
                while (it2.hasNext()) {
                    Row r3 = (Row) it2.next();
                    Long udfid = (Long)r3.get("COLUMNALIASESID");
                    Long checklist_itemorder = (Long)r3.get("CHECKLISTITEMORDER");
                    Criteria crit5 = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), udfid, 0);
                    Row r4 = assoDobj.getRow("ColumnAliases", crit5);
                    String checklist_itemname = (String) r4.get("ALIASNAME");
                    String fieldtype = (String) r4.get("FIELD_TYPE");
                    String helpText = (String) r4.get("COLUMNDESC");
                    Row associationRow = new Row("ModuleChecklistItem");
                    // Only Radio fields carry options, read from the picklist of that field's
                    // column; other types leave OPTIONS unset.
                    if (fieldtype.equals("Radio")) {
                        String columnname = (String) r4.get("COLUMNNAME");
                        JSONArray optionslist = getOptionsList(columnname);
                        associationRow.set("OPTIONS", optionslist);
                    }
                    associationRow.set("FIELDNAME", checklist_itemname);
                    associationRow.set("FIELD_TYPE", fieldtype);
                    associationRow.set("CHECKLISTITEMORDER", checklist_itemorder);
                    // HELP_TEXT is set only when the column description is non-empty, so null and
                    // "" both leave it unset.
                    if (helpText != null && !helpText.isEmpty()) {
                        associationRow.set("HELP_TEXT", helpText);
                    }
                    dobj.addRow(associationRow);
                }
                // Assigns the new checklist's CHECKLISTID to the item rows added above before the
                // whole group is stored in one add.
                dobj.set("ModuleChecklistItem", "CHECKLISTID", checklistRow.get("CHECKLISTID"));
                ResourcesUtil.getInstance().add(dobj);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in copying checklists to Workorder: " + workorderid + "." + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the non-deleted picklist values of a checklist field column, in ascending
     * VALUE_INDEX order, as a JSON array of strings. With no matching rows, the array is empty.
     */
    public static JSONArray getOptionsList(String columnname) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
        selectQuery.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
        Criteria crit1 = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnname, 0);
        crit1 = crit1.and(new Criteria(new Column("UDF_PickListValues", "TABLENAME"), "Checklist_Fields", 0));
        crit1 = crit1.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
        selectQuery.setCriteria(crit1);
        DataObject obj = DataAccessUtil.getInstance().get(selectQuery);
        Iterator it1 = obj.getRows("UDF_PickListValues");
        ArrayList<Long> idList = new ArrayList<>();
        int i = 0;
        JSONArray array = new JSONArray();
        while (it1.hasNext()) {
            Row r1 = (Row) it1.next();
            String value = (String) r1.get("VALUE");
            array.put(i, value);
            i++;
        }
        return array;
    }

    /**
     * Gives the count after which new checklists should be numbered, and 0 when assoDobj is null
     * or has no link rows. When isTemplateChanged is true, it first bulk deletes the Not Verified
     * checklists through the checklists API. If that succeeds it returns the ModuleChecklist count
     * minus those deleted, so 5 checklists with 2 pending gives 3. If the delete fails, or when
     * the flag is false, it returns the link row count.
     */
    public static Long getOrderforConvertRequest(DataObject assoDobj, Long workorderid, boolean isTemplateChanged) throws DataAccessException, Exception {
        if (assoDobj != null && assoDobj.size("WorkOrderToChecklist") > 0) {
            if (isTemplateChanged) {
                Criteria crit = new Criteria(new Column("ModuleChecklist", "STATUS"), "Not Verified", 0);
                DataObject clDo = assoDobj.getDataObject("ModuleChecklist", crit);

                if (clDo != null && clDo.containsTable("ModuleChecklist")) {
                    Iterator it1 = clDo.getRows("ModuleChecklist");
                    // The array is sized to the filtered rows, so every Not Verified checklist id
                    // fills exactly one slot.
                    Long clIds[] = new Long[clDo.size("ModuleChecklist")];
                    int i = 0;
                    while (it1.hasNext()) {
                        Row clRow = (Row) it1.next();
                        Long clid = (Long)clRow.get("CHECKLISTID");
                        clIds[i++] = clid;
                    }
                    APIRequest req = SDPAPIUtil.invokeBulkDelete("module_checklist", clIds, "/requests/" + workorderid + "/checklists", ServiceDeskUtil.getInstance().getUserId(), false, false, false, null, Boolean.FALSE);
                    if (SDPAPIUtil.isAPICallSuccessfull(req)) {
                        return Long.valueOf(assoDobj.size("ModuleChecklist")) - clIds.length;
                    }
                }
            }
            return new Long(assoDobj.size("WorkOrderToChecklist"));
        }
        return new Long(0);
    }

    /**
     * Reads the link rows of all the given work orders in one query, with the id, title, status
     * and order of each linked ModuleChecklist. Callers filter the result per work order.
     */
    public static DataObject getWorkOrderChecklistsDo(ArrayList<Long> workorderids) throws DataAccessException, Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
        Join join1 = new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("ModuleChecklist", "CHECKLISTID"));
        sql.addSelectColumn(Column.getColumn("ModuleChecklist", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ModuleChecklist", "STATUS"));
        sql.addSelectColumn(Column.getColumn("ModuleChecklist", "CHECKLISTORDER"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), workorderids.toArray(), 8));
        DataObject assoDobj = DataAccessUtil.getInstance().get(sql);
        return assoDobj;
    }

    /**
     * Maps each work order id to counts named all, completed and pending, where pending means Not
     * Verified and completed is all minus pending. With 4 checklists and 1 Not Verified, the
     * counts are 4, 3 and 1. The map stays empty when no given work order has any checklist. An id
     * with none, while others have some, gets zeros.
     */
    public static HashMap getChecklistsForRequest(ArrayList<Long> workorderids) throws DataAccessException, Exception {
        DataObject clDO = getWorkOrderChecklistsDo(workorderids);
        HashMap<Long, JSONObject> requestIdHash = new HashMap<>();
        if (clDO != null && clDO.containsTable("WorkOrderToChecklist") && clDO.containsTable("ModuleChecklist")) {
            for (int i = 0; i < workorderids.size(); i++) {
                Long id = workorderids.get(i);
                int all = 0;
                int pending = 0;
                JSONObject metricObject = new JSONObject();
                Criteria crit = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), id, 0);
                DataObject woDo = clDO.getDataObject("WorkOrderToChecklist", crit);
                if (woDo != null && woDo.containsTable("WorkOrderToChecklist")) {
                    all = woDo.size("WorkOrderToChecklist");
                    Iterator it1 = woDo.getRows("WorkOrderToChecklist");
                    ArrayList<Long> idList = new ArrayList<>();
                    while (it1.hasNext()) {
                        Row r = (Row) it1.next();
                        idList.add((Long)r.get("CHECKLISTID"));
                    }
                    // Pending checklists are counted only among this work order's own links, since
                    // clDO holds the rows of all requested work orders.
                    Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTID"), idList.toArray(), 8);
                    crit2 = crit2.and(new Criteria(Column.getColumn("ModuleChecklist", "STATUS"), "Not Verified", 0));
                    DataObject mcDo = clDO.getDataObject("ModuleChecklist", crit2);
                    if (mcDo != null && mcDo.containsTable("ModuleChecklist")) {
                        pending = mcDo.size("ModuleChecklist");
                    }
                }
                metricObject.put("all", all);
                metricObject.put("completed", all - pending);
                metricObject.put("pending", pending);
                requestIdHash.put(id, metricObject);
            }
        }
        return requestIdHash;
    }

    /**
     * Moves the Verified checklists of the given work orders to the parent and logs, rather than
     * throws, any failure. Moved checklists are numbered after the parent's own: a parent with 2
     * checklists gives 3 moved ones orders 3, 4 and 5. Each move also writes an ADD_checklist
     * history entry on the parent.
     */
    public static void moveVerifiedChecklistsToParentWorkorder(Long parentId, Long[] woIDList) {
        try {
        	DataObject clDo = getWorkOrderChecklistsDo(new ArrayList<>(Arrays.asList(woIDList)));
            // Passing false means the parent's checklists are only counted, never deleted.
            Long order = getOrderforConvertRequest(getWorkOrderChecklistsDo(new ArrayList<>(Arrays.asList(parentId))), parentId, false);
            order++;
            if (clDo != null && clDo.containsTable("WorkOrderToChecklist")) {
                Criteria crit = new Criteria(Column.getColumn("ModuleChecklist", "STATUS"), "Verified", 0);
                DataObject clDoVerified = clDo.getDataObject("WorkOrderToChecklist", crit);
                if (clDoVerified != null && clDoVerified.containsTable("WorkOrderToChecklist")) {
                    Iterator it = clDoVerified.getRows("WorkOrderToChecklist");
                    while (it.hasNext()) {
                        Row clRow = (Row) it.next();
                        Long clId = (Long)clRow.get("CHECKLISTID");
                        Criteria clCrit = new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTID"), clId, 0);
                        Row checklistRow = clDo.getRow("ModuleChecklist", clCrit);
                        String title = (String) checklistRow.get("TITLE");
                        checklistRow.set("CHECKLISTORDER", order++);
                        clDo.updateRow(checklistRow);
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", parentId);
                        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        historyRow.set("OPERATION", "ADD_checklist");
                        clDo.addRow(historyRow);
                        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                        woHistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        woHistoryDiffRow.set("COLUMNNAME", "Checklist");
                        woHistoryDiffRow.set("CURRENT_VALUE", title);
                        clDo.addRow(woHistoryDiffRow);
                    }
                    // The new orders and history rows are stored before the links are repointed.
                    ResourcesUtil.getInstance().update(clDo);
                    // Repoints the child links whose checklist is Verified to the parent, matching
                    // the rows that were renumbered above.
                    UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderToChecklist");
                    updateQuery.setUpdateColumn("WORKORDERID", parentId);
                    updateQuery.addJoin(new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1));
                    Criteria criteria = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), woIDList, 8);
                    updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ModuleChecklist", "STATUS"), "Verified", 0)));
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
