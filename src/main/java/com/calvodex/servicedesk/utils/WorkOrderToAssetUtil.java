/*
 * Keeps the links between work orders and assets in step and reads them back in several shapes.
 * When assets are deleted, handleDeleteAsset moves each live link into a deleted-asset table that
 * keeps the asset's name. It then gives any work order whose own ASSETID was a deleted asset the
 * remaining link with the lowest WOTOASSETID, and moves archived links the same way through
 * handleArchivedRequest. The read methods query WorkOrderToAsset, Resources, WOToDeletedAsset or
 * the REST list API and return ids, names, JSON or per-asset maps; most catch their own
 * exceptions, so callers get empty or partial results. updateHistory4WOToAsset only adds history
 * rows to a DataObject the caller passes in, and a single lazily created instance is shared
 * through getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderToAssetUtil {

    private static final Logger logger = Logger.getLogger((WorkOrderToAssetUtil.class).getName());
    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static WorkOrderToAssetUtil instance = null;

    public static WorkOrderToAssetUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderToAssetUtil();
        }

        return instance;
    }

    /**
     * Runs two phases over the live tables, then handles archived links. A failure anywhere is
     * logged and stops the rest, including the archive step, because handleArchivedRequest sits
     * inside the same try.
     */
    public void handleDeleteAsset(ArrayList<Long> assetIdList) {
        try {
            logger.log(Level.FINE, "Inside handleDeleteAsset for {0} ", assetIdList);
            // Loads every link row for any of the deleted assets; if none exist, both live phases
            // are skipped and only the archive step runs.
            Criteria wotoassetcrt = new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetIdList.toArray(), QueryConstants.IN);
            DataObject wtASSETDO = DataAccessUtil.getInstance().get("WorkOrderToAsset", wotoassetcrt);
            if (wtASSETDO.containsTable("WorkOrderToAsset")) {
                Criteria assetcrt = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIdList.toArray(), QueryConstants.IN);
                // Asset names are read before any link is removed, so each WOToDeletedAsset row
                // can keep the name.
                DataObject assetDO = DataAccessUtil.getInstance().get("Resources", assetcrt);
                // Collects work orders whose own ASSETID column points at one of the deleted
                // assets; only those get a new primary asset in the second phase.
                ArrayList<Long> woidList = new ArrayList<Long>();
                for (Long assetid : assetIdList) {
                    String assetName = null;
                    Row assetRow = assetDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetid, QueryConstants.EQUAL));
                    // An asset with no Resources row leaves assetName null, and its deleted-asset
                    // rows are still written, with a null name.
                    if (assetRow != null) {
                        assetName = assetRow.get("RESOURCENAME").toString();
                    }

                    Iterator rows = wtASSETDO.getRows("WorkOrderToAsset", new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetid, QueryConstants.EQUAL));
                    while (rows.hasNext()) {
                        Row wtARow = (Row) rows.next();
                        Long woid = (Long) wtARow.get("WORKORDERID");
                        // The WorkOrder lookup runs until the work order is recorded and matches
                        // only when WorkOrder.ASSETID equals this asset. Example: work order 7 has
                        // ASSETID 10 and links to 10 and 11; deleting 10 records 7, while deleting
                        // only 11 does not.
                        if (!woidList.contains(woid)) {
                            Criteria wocrt = new Criteria(Column.getColumn("WorkOrder", "ASSETID"), assetid, QueryConstants.EQUAL);
                            wocrt.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, QueryConstants.EQUAL));
                            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", wocrt);
                            if (woDO.containsTable("WorkOrder")) {
                                woidList.add(woid);
                            }
                        }

                        // The replacement row keeps the old link id, the work order and the asset
                        // name, so the request can still show the asset after its link is gone.
                        Row deletedAssetRow = new Row("WOToDeletedAsset");
                        deletedAssetRow.set("WOTOASSET", wtARow.get("WOTOASSETID"));
                        deletedAssetRow.set("WORKORDERID", woid);
                        deletedAssetRow.set("ASSETNAME", assetName);

                        // Adding and deleting on the same DataObject lets one update call write
                        // both the insert and the removal.
                        wtASSETDO.addRow(deletedAssetRow);
                        wtASSETDO.deleteRow(wtARow);
                    }
                    // Called once per asset on the shared DataObject, after all of that asset's
                    // links have been staged.
                    ResourcesUtil.getInstance().update(wtASSETDO);
                }
                // Second phase: each recorded work order gets a replacement primary asset from the
                // links left after the first phase.
                for (Long woid : woidList) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));

                    // The inner join drops links whose asset has no Resources row, so only an
                    // asset still in Resources can be chosen.
                    Join assetJoin = new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                    sql.addJoin(assetJoin);
                    sql.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
                    // The ascending sort on WOTOASSETID with a one-row range picks the remaining
                    // link with the lowest link id. Example: if links 31 to asset 12 and 35 to
                    // asset 14 remain, ASSETID becomes 12.
                    sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderToAsset", "WOTOASSETID"), true));
                    sql.setRange(new Range(1, 1));
                    sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woid, QueryConstants.EQUAL));

                    DataObject dObj = DataAccessUtil.getInstance().get(sql);

                    // If no link remains, the work order is not updated and its ASSETID still
                    // holds the deleted asset's id.
                    if (dObj.containsTable("WorkOrderToAsset")) {
                        Row temp = dObj.getRow("WorkOrderToAsset");
                        Long newPrimary = (Long) temp.get("ASSETID");
                        UpdateQuery woUpd = new UpdateQueryImpl("WorkOrder");
                        woUpd.setUpdateColumn("ASSETID", newPrimary);
                        woUpd.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, QueryConstants.EQUAL));
                        ResourcesUtil.getInstance().update(woUpd);
                    }
                }
            }
            // Runs even when no live link was found, since archived requests keep their links in
            // the separate Arc_ tables.
            handleArchivedRequest(assetIdList);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error updating ASSETNAME for associated requests on deleting the aSSET " + ex.getMessage(), ex);
        }
    }

    /**
     * Does for archived requests what the first phase does for live ones: each
     * Arc_WorkOrderToAsset row for the assets gets an Arc_WOToDeletedAsset copy, then the links
     * are removed. There is no primary-asset step here, and errors are logged, not passed on.
     */
    private void handleArchivedRequest(ArrayList<Long> assetIdList) {
        try {
            logger.log(Level.FINE, "Inside handleDelete in Archive Request for {0} ", assetIdList);
            Criteria wotoassetcrt = new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), assetIdList.toArray(), QueryConstants.IN);
            DataObject wtAssetDO = DataAccessUtil.getInstance().get("Arc_WorkOrderToAsset", wotoassetcrt);
            if (wtAssetDO.containsTable("Arc_WorkOrderToAsset")) {
                Iterator<Row> wtAssetIter = wtAssetDO.getRows("Arc_WorkOrderToAsset");
                while (wtAssetIter.hasNext()) {
                    Row wtAssetRow = wtAssetIter.next();
                    Row deletedAssetRow = new Row("Arc_WOToDeletedAsset");
                    deletedAssetRow.set("WOTOASSET", wtAssetRow.get("WOTOASSETID"));
                    deletedAssetRow.set("WORKORDERID", wtAssetRow.get("WORKORDERID"));
                    deletedAssetRow.set("ASSETNAME", wtAssetRow.get("RESOURCENAME"));

                    wtAssetDO.addRow(deletedAssetRow);
                }
                // The link rows are deleted by criteria first, then the DataObject is written so
                // the added Arc_WOToDeletedAsset rows are inserted.
                ResourcesUtil.getInstance().delete(wotoassetcrt);
                DataAccessUtil.getInstance().update(wtAssetDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in moving deleted Asset in Archive table", ex);
        }
    }
    
    /**
     * Turns a comma-separated id string into a comma-separated list of asset names. Null or empty
     * input returns an empty string without a query, and a failure returns whatever was built so
     * far. Names follow the query's row order rather than the input order, and ids with no
     * Resources row are dropped. Example: "5,9" where only 5 exists, named Printer, gives
     * "Printer".
     */
    public String getNamesForASSETIDs(String value) {
        String toReturn = "";
        String[] assetids = (value != null && !"".equals(value))
                ? value.split(",")
                : null;
        if (assetids != null && assetids.length > 0) {
            try {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                // The split strings go into the IN criteria as they are, without trimming or
                // parsing to numbers.
                sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetids, QueryConstants.IN));

                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("Resources")) {
                    Iterator rows = dObj.getRows("Resources");
                    while (rows.hasNext()) {
                        Row temp = (Row) rows.next();
                        String resourceName = temp.get("RESOURCENAME").toString();
                        toReturn += resourceName + ",";
                    }
                    // Cuts the trailing comma left by the loop, so "A,B," becomes "A,B".
                    if (toReturn.length() > 1) {
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            } catch (Exception e) {
            }
        }
        return toReturn;
    }

    /**
     * Takes the ids only from the WorkOrderToAsset rows already loaded in woDO, then queries
     * Resources for their names. Rows with a null name are skipped, and an exception returns the
     * names collected so far.
     */
    public ArrayList<String> getAssociatedASSETNames(DataObject woDO) {
        ArrayList<String> assetNames = new ArrayList<String>();
        try {
            Long[] assetIds = getAssociatedASSETIDs(woDO);
            if ((assetIds != null) && (assetIds.length > 0)) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIds, QueryConstants.IN));
                DataObject assetDO = DataAccessUtil.getInstance().get(sql);
                if (assetDO.containsTable("Resources")) {
                    Iterator itr = assetDO.getRows("Resources");
                    while (itr.hasNext()) {
                        Row temp = (Row) itr.next();
                        String assetName = (String) temp.get("RESOURCENAME");
                        if (assetName != null) {
                            assetNames.add(assetName);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return assetNames;
    }
    
    /**
     * Returns an empty array rather than null when woDO is null, has no WorkOrderToAsset rows or
     * cannot be read.
     */
    public Long[] getAssociatedASSETIDs(DataObject woDO) {
        ArrayList<Long> idList = new ArrayList<Long>();
        try {
            if ((woDO != null) && (woDO.containsTable("WorkOrderToAsset"))) {
                idList = getAssociatedASSETIDsFromDO(woDO);
            }
        } catch (Exception e) {
        }
        return idList.toArray(new Long[idList.size()]);
    }
    
    // UTILITY METHODS FOR ASSET AND CIs
    // Update workorderhistory with asset operations
    public void updateHistory4WOToAsset(Long[] newASSETs, Long[] oldASSETs, Long woID, Long userID, DataObject historyDO) throws Exception {
        // Compares the two id sets and adds history rows to historyDO without saving it; a null
        // array counts as empty. If old is non-empty and new is empty, a single ASSET_SET_TO_NULL
        // row is written with no diff row. Otherwise up to two operations are written, each with a
        // WorkOrderHistoryDiff row whose CURRENT_VALUE lists the ids. Example: old {1,2} and new
        // {2,3} give ASSET_ASSOCIATED with "3" and ASSET_DETACHED with "1"; equal sets write
        // nothing.
        ArrayList<Long> newList = new ArrayList<Long>();
        ArrayList<Long> oldList = new ArrayList<Long>();
        if (newASSETs != null) {
            for (Long nl : newASSETs) {
                newList.add(nl);
            }
        } else {
            newASSETs = new Long[0];
        }
        if (oldASSETs != null) {
            for (Long ol : oldASSETs) {
                oldList.add(ol);
            }
        } else {
            oldASSETs = new Long[0];
        }
        // One timestamp is shared by every row written in this call, so the add and detach entries
        // carry the same OPERATIONTIME.
        Long timeStamp = new Long(System.currentTimeMillis());
        if (oldASSETs.length > 0 && newASSETs.length == 0) // All ASSETs have been removed
        {
            Row history4None = new Row("WorkOrderHistory");
            history4None.set("WORKORDERID", woID);
            history4None.set("OPERATIONOWNERID", userID);
            history4None.set("OPERATIONTIME", timeStamp);
            history4None.set("OPERATION", "ASSET_SET_TO_NULL");
            historyDO.addRow(history4None);
        } else {
            String addedASSETs = "";
            // List.contains compares Long values with equals, so ids match by value rather than by
            // object.
            for (Long term : newList) {
                if (!oldList.contains(term)) // member was added
                {
                    addedASSETs += term.toString() + ",";

                }
            }
            if (addedASSETs.length() > 0) {
                // Strips the trailing comma, so "3,4," becomes "3,4".
                addedASSETs = addedASSETs.substring(0, addedASSETs.length() - 1);
                Row history4Add = new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID", woID);
                history4Add.set("OPERATIONOWNERID", userID);
                history4Add.set("OPERATIONTIME", timeStamp);
                history4Add.set("OPERATION", "ASSET_ASSOCIATED");
                historyDO.addRow(history4Add);
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // The diff row is tied to its operation by copying HISTORYID from the history row
                // just added to historyDO.
                updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "ASSETID");
                updatedRow.set("CURRENT_VALUE", addedASSETs);
                historyDO.addRow(updatedRow);
            }
            String deletedASETs = "";
            for (Long term : oldList) {
                if (!newList.contains(term)) // member was removed
                {
                    deletedASETs += term.toString() + ",";

                }
            }
            if (deletedASETs.length() > 0) {
                deletedASETs = deletedASETs.substring(0, deletedASETs.length() - 1);
                Row history4Del = new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID", woID);
                history4Del.set("OPERATIONOWNERID", userID);
                history4Del.set("OPERATIONTIME", timeStamp);
                history4Del.set("OPERATION", "ASSET_DETACHED");
                historyDO.addRow(history4Del);
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "ASSETID");
                updatedRow.set("CURRENT_VALUE", deletedASETs);
                historyDO.addRow(updatedRow);
            }
        }
    }

    /**
     * Reads the CIIDs of the work order's linked assets. The inner join skips links whose asset
     * has no Resources row, assets with a null CIID are skipped, and a failure returns the ids
     * found so far.
     */
    public Long[] getAssociatedCIIDsFromAssets(Long woID) {
        SelectQuery ciQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        ciQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        Join assetJoin = new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        ciQry.addJoin(assetJoin);
        ciQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        ciQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
        ciQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataObject ciDO = null;
        ArrayList<Long> idList = new ArrayList<Long>();
        try {
            ciDO = DataAccessUtil.getInstance().get(ciQry);
            if (ciDO.isEmpty() != true) {
                Iterator itr = ciDO.getRows("Resources");
                while (itr.hasNext()) {
                    Row temp = (Row) itr.next();
                    Long ciid = (Long) temp.get("CIID");
                    if (ciid != null) {
                        idList.add(ciid);
                    }
                }
            }
        } catch (Exception e) {
        }
        return idList.toArray(new Long[idList.size()]);
    }

    /**
     * Looks up the CIID column for the given Resources ids with no catch, so query errors reach
     * the caller.
     */
    public Long[] getCIIDs(Long[] assetID) throws Exception {
        Criteria assetCri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, QueryConstants.IN);
        Vector ciIdVec = DBUtilities.getInstance().getResultVector("Resources", assetCri, "CIID");
        return (Long[]) ciIdVec.toArray(new Long[ciIdVec.size()]);
    }
    
    /**
     * Maps linked assets to their names, keyed by CIID when module is "change" and by RESOURCEID
     * otherwise. Assets are found through a subquery on WorkOrderToAsset, so only assets still in
     * Resources appear. A duplicate key keeps the last name read, so in the change module all
     * assets with a null CIID collapse into one entry. Errors return what was gathered.
     */
    public HashMap<Long, String> getWOAssociatedAssets(Long woID, String module) {
        HashMap<Long, String> resList = new HashMap<Long, String>();
        try {
            SelectQuery subQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
            subQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "ASSETID"));
            subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DerivedColumn valColumn = new DerivedColumn("RESOURCEID", subQry);
            SelectQuery assQry = new SelectQueryImpl(Table.getTable("Resources"));
            assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
            assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            assQry.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), valColumn, QueryConstants.IN));

            DataObject woresDO = DataAccessUtil.getInstance().get(assQry);
            if (woresDO.containsTable("Resources")) {
                Iterator rows = woresDO.getRows("Resources");
                while (rows.hasNext()) {
                    Row temp = (Row) rows.next();
                    Long resourceId = null;
                    // Calling equals on the literal sends a null module to the RESOURCEID branch
                    // instead of throwing.
                    if ("change".equals(module)) {
                        resourceId = (Long) temp.get("CIID");
                    } else {
                        resourceId = (Long) temp.get("RESOURCEID");
                    }
                    String resourceName = temp.get("RESOURCENAME").toString();
                    resList.put(resourceId, resourceName);
                }

            }
        } catch (Exception e) {
        }
        return resList;
    }

    /**
     * Builds id/text pairs, one per linked asset still in Resources. A null woID gives an empty
     * array, and a failure gives the pairs built so far.
     */
    public JSONArray getAssociatedASSETsAsJSON(Long woID) {
        JSONArray arr = new JSONArray();
        try {
            if (woID != null) {
                DataObject woAssetDO = getAssetIDNameDO(woID);
                if ((woAssetDO != null) && (woAssetDO.containsTable("Resources"))) {
                    Iterator<?> rows = woAssetDO.getRows("Resources");
                    while (rows.hasNext()) {
                        Row temp = (Row) rows.next();
                        Long assetId = (Long) temp.get("RESOURCEID");
                        String assetName = (String) temp.get("RESOURCENAME");
                        JSONObject jobj = new JSONObject();
                        jobj.put("id", assetId);
                        jobj.put("text", assetName);
                        arr.put(jobj);
                    }
                }
            }
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Queries the link rows for one work order and hands them to getAssociatedASSETIDsFromDO; on
     * failure an empty array is returned.
     */
    public Long[] getAssociatedASSETIDs(Long woID) {
        SelectQuery assetQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        assetQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        assetQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, QueryConstants.EQUAL));
        ArrayList<Long> idList = new ArrayList<Long>();
        try {
            DataObject assetDO = DataAccessUtil.getInstance().get(assetQry);
            idList = getAssociatedASSETIDsFromDO(assetDO);
        } catch (Exception e) {
        }
        return idList.toArray(new Long[idList.size()]);
    }

    /**
     * Shared by both getAssociatedASSETIDs overloads. It skips null ASSETID values and catches its
     * own errors, so the ids read before a failure are kept.
     */
    private ArrayList getAssociatedASSETIDsFromDO(DataObject assetDO) {
        ArrayList<Long> idList = new ArrayList<Long>();
        try {
            if (assetDO.isEmpty() != true) {
                Iterator itr = assetDO.getRows("WorkOrderToAsset");
                while (itr.hasNext()) {
                    Row temp = (Row) itr.next();
                    Long assetid = (Long) temp.get("ASSETID");
                    if (assetid != null) {
                        idList.add(assetid);
                    }
                }

            }
        } catch (Exception e) {
        }
        return idList;
    }

    /**
     * Reads ids from the bean's assets array, skipping entries that are not JSON objects or have
     * no id. An id that org.json cannot turn into a long makes getLong throw, and with no catch
     * here the exception reaches the caller.
     */
    public Long[] getAssociatedAssetIdsFromBean(WorkOrder woBean) {
        ArrayList<Long> ids = new ArrayList<Long>();
        JSONArray assets = woBean.getAssets();
        if(assets != null){
            for (int i=0;i<assets.length();i++) {
                JSONObject assetDetails = assets.optJSONObject(i);
                if(assetDetails != null && assetDetails.has("id")){
                    ids.add(assetDetails.getLong("id"));
                }
            }
        }
        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * Uses the same subquery shape as getWOAssociatedAssets, but errors are thrown to the caller
     * instead of being caught.
     */
    private DataObject getAssetIDNameDO(Long woID) throws Exception {
        SelectQuery subQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        subQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "ASSETID"));
        subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DerivedColumn valColumn = new DerivedColumn("RESOURCEID", subQry);
        SelectQuery assQry = new SelectQueryImpl(Table.getTable("Resources"));
        assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
        assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        assQry.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), valColumn, QueryConstants.IN));
        DataObject woresDO = DataAccessUtil.getInstance().get(assQry);
        return woresDO;
    }

    /**
     * Reads ASSETID values from SWorkOrderToAsset rows already held in a scheduled-request
     * DataObject, with no query. A null DataObject or a missing table gives an empty array.
     */
    public Long[] getAllAssetsFromSReq(DataObject sWODO) {
        ArrayList<Long> idList = new ArrayList<Long>();
        try {
            if ((sWODO != null) && (sWODO.containsTable("SWorkOrderToAsset"))) {
                Iterator itr = sWODO.getRows("SWorkOrderToAsset");
                while (itr.hasNext()) {
                    Row temp = (Row) itr.next();
                    idList.add((Long) temp.get("ASSETID"));
                }
            }
            logger.log(Level.FINE, "AssetIDs from Scheduled request are " + idList);
        } catch (Exception e) {
        }
        return idList.toArray(new Long[idList.size()]);
    }    


    /**
     * Builds one map per linked asset, then one per deleted-asset record. The left join keeps
     * links whose asset is gone from Resources; those get a null name and id and ISACTIVE false.
     * Live entries carry ASSETNAME, ISACTIVE, ISREMOTEENABLED, RESOURCEID, rdsOptions and
     * webRDSId, while deleted entries carry only ASSETNAME and ISACTIVE false. A failure returns
     * the entries built so far.
     */
    public ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long woID, String clientOS) {
        ArrayList<HashMap<String, Object>> ciList = new ArrayList<HashMap<String, Object>>();
        SelectQuery assQry = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        assQry.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        assQry.addJoin(new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        assQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataObject woassetDO = null;
        try {
            logger.log(Level.FINE, "WOTOASSET fetch query is " + RelationalAPI.getInstance().getSelectSQL(assQry));
            woassetDO = DataAccessUtil.getInstance().get(assQry);
            Boolean isRemoteAllowed = AssetUtil.getInstance().isRemoteControlEnabled();
            if (woassetDO.containsTable("WorkOrderToAsset")) {
                Iterator rows = woassetDO.getRows("WorkOrderToAsset");
                // The web remote id is looked up once and put into every live entry.
                Long rdsID = WebRemoteUtil.getInstance().getRDSId("Web Remote");
                while (rows.hasNext()) {
                    HashMap<String, Object> ciHash = new HashMap<String, Object>();
                    Row temp = (Row) rows.next();
                    Long assetId = (Long) temp.get("ASSETID");
                    Long resrcId = null;
                    String ciName = null;
                    Boolean isActive = Boolean.FALSE;
                    Boolean isRemoteEnabled = Boolean.FALSE;
                    Boolean isWorkstation = Boolean.FALSE;
                    ArrayList rdsList = null;
                    Row resrcRow = woassetDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL));
                    if (resrcRow != null) {
                        resrcId = (Long) resrcRow.get("RESOURCEID");
                        ciName = resrcRow.get("RESOURCENAME").toString();
                        isActive = Boolean.TRUE;
                        isWorkstation = AssetUtil.getInstance().isWorkstation(resrcId);
                        // Remote options are fetched only when remote control is enabled and the
                        // asset is a workstation; clientOS and the asset's OS name select them.
                        if (isRemoteAllowed && isWorkstation) {
                            rdsList = AssetUtil.getInstance().getRDSMethods(clientOS, AssetUtil.getInstance().getOSName(resrcId));
                        }
                    }
                    // Set before the integration checks, which can later force it to true.
                    isRemoteEnabled = (rdsList != null && rdsList.size() > 0);
                    boolean isPMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Password Manager Pro");
                    // Each integrated password-manager app adds one option map keyed -1 for a
                    // workstation, and the list is created if no remote methods were found.
                    // Example: a workstation with remote control off and both apps integrated gets
                    // rdsOptions with two maps and ISREMOTEENABLED true.
                    if (isPMPIntegrated && isWorkstation) {
                        Hashtable rdsMap = new Hashtable();
                        Long pmpId = -1L;
                        if (rdsList == null) {
                            rdsList = new ArrayList();
                        }
                        Properties pmpList = new Properties();
                        pmpList.put("name","Password Manager Pro");
                        rdsMap.put(pmpId, pmpList);
                        rdsList.add(rdsMap);
                        isRemoteEnabled = true;
                    }
                    boolean isPAM360Integrated = IntegrationUtil.getInstance().isMEAppIntegrated("PAM360");
                    if (isPAM360Integrated && isWorkstation) {
                        Hashtable rdsMap = new Hashtable();
                        Long pmpId = -1L;
                        if (rdsList == null) {
                            rdsList = new ArrayList();
                        }
                        Properties pmpList = new Properties();
                        pmpList.put("name","PAM360");
                        rdsMap.put(pmpId, pmpList);
                        rdsList.add(rdsMap);
                        isRemoteEnabled = true;
                    }
                   
                    ciHash.put("ASSETNAME", ciName);
                    ciHash.put("ISACTIVE", isActive);
                    ciHash.put("ISREMOTEENABLED", isRemoteEnabled);
                    ciHash.put("RESOURCEID", resrcId);
                    ciHash.put("rdsOptions", rdsList);
                    ciHash.put("webRDSId", rdsID);
                    ciList.add(ciHash);
                }
            }

            // Deleted assets come from WOToDeletedAsset, which handleDeleteAsset fills, so a
            // request still lists them by name after removal.
            Criteria deletedCICrit = new Criteria(Column.getColumn("WOToDeletedAsset", "WORKORDERID"), woID, QueryConstants.EQUAL);
            DataObject deletedCIDO = DataAccessUtil.getInstance().get("WOToDeletedAsset", deletedCICrit);
            if (deletedCIDO.containsTable("WOToDeletedAsset")) {
                Iterator rows = deletedCIDO.getRows("WOToDeletedAsset");
                while (rows.hasNext()) {
                    Row deletedRow = (Row) rows.next();
                    HashMap<String, Object> ciHash = new HashMap<String, Object>();
                    ciHash.put("ASSETNAME", deletedRow.get("ASSETNAME"));
                    ciHash.put("ISACTIVE", Boolean.FALSE);
                    ciList.add(ciHash);
                }
            }
        } catch (Exception e) {
        }
        return ciList;
    }

    /**
     * Collects id-to-name pairs from the /requests/assets list API, 100 rows per page. start_index
     * goes 1, 101, 201 and so on, until list_info reports has_more_rows false or leaves it out. A
     * duplicate id keeps the last name, and a failure is logged and returns the pairs gathered so
     * far, so the declared exception is never thrown from this body.
     */
    public Hashtable getAllUsetAssets() throws Exception {
        Hashtable allAssets = new Hashtable();
        try {
            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 100);
            int start_index = 1;
            String urlPath = "/requests/assets";
            boolean hasMoreRows = true;
            while (hasMoreRows) {
                list_info.put("start_index", start_index);
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("list_info", list_info);
                APIRequest apiAssetGetResponse = SDPAPIUtil.invokeListAPICall("asset", inputJSON, null, urlPath, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.TRUE);
                JSONArray assetsJSONArray = (JSONArray) apiAssetGetResponse.result.getResultJSON(EntityOperation.GET).get("assets");
                hasMoreRows = apiAssetGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                // The index moves only when another page exists, and the current page is still
                // read below before the loop test runs.
                if(hasMoreRows){
                    start_index+=100;
                }
                for(int i = 0 ; i < assetsJSONArray.length() ; i++){
                    JSONObject assetObj = assetsJSONArray.optJSONObject(i);
                    // optLong and optString return defaults for missing fields instead of
                    // throwing, so an entry missing id or name does not stop the page.
                    allAssets.put(assetObj.optLong("id"),assetObj.optString("name"));
                }
            }
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in getAllUsetAssets method "+ex.getMessage(), ex);
            
        }
    return allAssets;
    }
   
    
}
