/*
 * Writes history records for problem changes. addToWOHistory logs a problem being linked to or
 * unlinked from a request. It picks the case by a substring of the operation name and writes one
 * UPDATE history row plus one PROBLEMID diff row. For an associate, the problem id goes to
 * WorkOrderUtil as the only value. For a dissociate, this class's own addWOHistoryDiff records the
 * id as the previous value and "-" as the current one. addHistoryAndDiffInDB builds a generic
 * history row and a diff row per FieldDiff, then saves them all in one add call.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemAssociationUtil {
    private static ProblemAssociationUtil instance = null;

    private static Logger logger = Logger.getLogger(ProblemAssociationUtil.class.getName());

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static ProblemAssociationUtil getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new ProblemAssociationUtil();
        return instance;
    }

    public void addToWOHistory(String operation, Long requestid, Long problemid) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // Matching uses indexOf, so any operation containing the text qualifies.
        // "Dissociate_Problem" does not contain "Associate_Problem", so the two branches never
        // overlap. An operation matching neither branch writes nothing.
        if (operation.indexOf("Associate_Problem") != -1) {
            DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
            // The diff row hangs off the HISTORYID of the history row just written.
            DataObject historyDiffWODO = woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), "PROBLEMID", problemid.toString());
            logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[]{historyWODO,historyDiffWODO});
        } else if (operation.indexOf("Dissociate_Problem") != -1) {
            DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
            DataObject historyDiffWODO = this.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), "PROBLEMID", problemid.toString(), "-");
            logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[]{historyWODO,historyDiffWODO});
        }
    }

    /**
     * Builds one WorkOrderHistoryDiff row and saves it immediately, returning the DataObject that
     * add gives back.
     */
    public DataObject addWOHistoryDiff(Long historyID, String strColName, String strPrevValue, String strCurrValue) throws Exception {
        Row histDiffRow = new Row("WorkOrderHistoryDiff");
        histDiffRow.set("HISTORYID", historyID);
        histDiffRow.set("COLUMNNAME", strColName);
        histDiffRow.set("PREV_VALUE", strPrevValue);
        histDiffRow.set("CURRENT_VALUE", strCurrValue);
        DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
        historyDiffDO.addRow(histDiffRow);
        DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
        return addedHistory;
    }

    public void addHistoryAndDiffInDB(APIRequest apiRequest, List<FieldDiff> historyDiffValues, String operationName, JSONObject additionalInfo, String historyTable, String historyDiffTable) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        // The description is passed as null, so DESCRIPTION is never set on this path.
        Row historyRow = this.fillHistoryRow(historyTable, operationName, apiRequest.userId, null, additionalInfo);
        // The diff rows take the HISTORYID the new history row holds at this point, before either
        // row is saved. All rows are then stored in the single add call below.
        this.fillHistoryDiffRows(historyDiffValues, historyDiffTable, historyDO, historyRow.get("HISTORYID"));
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    private Row fillHistoryRow(String tableName, String operation, Long userId, String desc, JSONObject additionalInfo) throws Exception {
        Row r = new Row(tableName);
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID", userId);
        r.set("OPERATIONTIME", System.currentTimeMillis());

        if (additionalInfo != null) {
            // Each non-null value in additionalInfo is set on the row under its own key, so the
            // keys must be column names of the history table.
            for (Iterator additionalValues = additionalInfo.keySet().iterator(); additionalValues.hasNext(); ) {
                String key = (String) additionalValues.next();
                Object value = additionalInfo.opt(key);
                if (value != null) r.set(key, value);
            }
        }

        if (desc != null) {
            r.set("DESCRIPTION", desc);
        }

        return r;
    }

    private void fillHistoryDiffRows(List<FieldDiff> differingValues, String hisdiff, DataObject historyDO, Object historyID) {
        try {
            // An empty list adds no diff rows, and the history row alone is saved.
            for (FieldDiff fieldDiff : differingValues) {
                Row diffRow = new Row(hisdiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();

                diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
                // A null old or new value leaves that column unset instead of writing a null.
                if (oldVal != null) diffRow.set("PREV_VALUE", oldVal);
                if (newVal != null) diffRow.set("CURRENT_VALUE", newVal);
                diffRow.set("HISTORYID", historyID);
                historyDO.addRow(diffRow);
            }

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while filling history diff rows", e);
        }
    }

}
