/*
 * Blanks a user's personal data in workorder tables and their archive copies, then scrubs matching
 * history-diff entries and logs a history row per changed live workorder. deletePIIFields walks
 * the tables listed under the first module of the PII JSON and calls delPIIFieldsfrTable twice per
 * table, live pass first and archive pass second. That method updates the table, then passes the
 * affected workorder IDs to updateFieldsinHistory. Live workorder IDs build up in the static
 * histfrWOs set, which recordHistory drains once every table is done; ServiceCatalogPIIHandler
 * reuses the same path with the catalog flag set.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPIIHandler implements DefaultPIIHandler {
    private static Logger logger = Logger.getLogger(RequestPIIHandler.class.getName());
    private static PIIUtil piiUtil = PIIUtil.getInstance();
	private static RequestPIIHandler requestPIIHandler = null;

    /**
     * Workorder IDs touched by live (non-archive) passes, shared across calls; recordHistory
     * writes one history row per ID and then empties it.
     */
    private static Set<Long> histfrWOs = new HashSet<Long>();

    public static RequestPIIHandler getInstance() {
        if(requestPIIHandler == null) {
			requestPIIHandler = new RequestPIIHandler();
        }
		return requestPIIHandler;
	}

    /**
     * A null piiFields counts as success; otherwise only workorders whose IS_CATALOG_TEMPLATE is
     * false are processed.
     */
    @Override
    public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
        logger.log(Level.INFO, "RequestPIIHandler.handlePIIDeletion invoked.");
        if(piiFields == null) {
            // No PII fields, treat as successfully
            // handled
            logger.log(Level.INFO, "RequestPIIHandler: No PII fields available for processing.");
            return true;
        }
        // Removing Request PIIs (non service catalog requests)
        boolean isDeleted = deletePIIFields(userId, piiFields, false);
        logger.log(Level.INFO, "Request PII Handler return status for userId : {0} as {1}", new Object[] {userId, isDeleted});
        return isDeleted;
    }

    /**
     * Returns false if any table pass fails, but keeps going through the remaining tables;
     * frSerReq picks catalog or non-catalog workorders.
     */
    boolean deletePIIFields(Long userId, JSONObject piiFields, boolean frSerReq) {
        boolean isDeleted = true;
        try {
            //Taking only Request as the only module for now. The same method will be invoked by ServiceCatalog Handler to remove its PIIs
            String module = piiFields.keys().next();
            JSONObject moduleObject = piiFields.getJSONObject(module);
            Iterator<String> tableNames = moduleObject.keys();
            while(tableNames.hasNext()) {
                String table_name = tableNames.next();
                JSONArray piifieldsfrTable = moduleObject.getJSONArray(table_name);
                // The archive pass runs even when the live pass fails, so one failure does not
                // leave the archive copy untouched.
                if(!delPIIFieldsfrTable(userId, table_name,  piifieldsfrTable, false, frSerReq)) {
                    isDeleted = false;
                }
                if(!delPIIFieldsfrTable(userId, table_name,  piifieldsfrTable, true, frSerReq)) {
                    isDeleted = false;
                }
            }
            // Runs only if no exception escaped the loop; otherwise the collected IDs stay in
            // histfrWOs until a later successful call.
            recordHistory();
        }catch(JSONException ex){
            isDeleted = false;
            logger.log(Level.SEVERE, "Exception in JSON parsing : {0}", ex.getMessage());
            ex.printStackTrace();
        }
        catch(Exception e){
            isDeleted = false;
            logger.log(Level.SEVERE, "Exception in  PII Handling : {0}", e.getMessage());
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * Replaces every flagged column of the table for the user's workorders with a type-based
     * placeholder, then scrubs history for those workorders; returns true when no field is
     * flagged.
     */
    boolean delPIIFieldsfrTable(Long userID, String table_name, JSONArray piifieldsfrTable, boolean frArchive, boolean frSerReq){
        boolean isDeleted = true;
        ArrayList<String> columnsToDelete = new ArrayList<String>() ;
        Set<Long> woIDsWithPII = new HashSet<Long>();
        String woTable;
        if(frArchive){
            woTable = "Arc_WorkOrder"; //no i18n
            // The archive table name gets an uppercase "ARC_" prefix when its twelfth character
            // (index 11) is a digit, and "Arc_" otherwise.
            if(Character.isDigit(table_name.charAt(11))){
                table_name = "ARC_" + table_name; //no i18n
            }
            else{
                table_name = "Arc_" + table_name; //no i18n
            }
        }
        else{
            woTable = "WorkOrder"; //no i18n
        }
        try{
            // Selects workorders the user requested with no on-behalf-of user, or that list the
            // user as OBOID, then narrows by the catalog flag: ((REQUESTERID = user AND OBOID
            // null) OR OBOID = user) AND IS_CATALOG_TEMPLATE = frSerReq.
            Criteria userWOCriteria = new Criteria(Column.getColumn(woTable, "REQUESTERID"), userID, QueryConstants.EQUAL);
            userWOCriteria = userWOCriteria.and(new Criteria(Column.getColumn(woTable, "OBOID"), null, QueryConstants.EQUAL)); //no i18n
            Criteria obousercrit = new Criteria(Column.getColumn(woTable, "OBOID"), userID, QueryConstants.EQUAL); //no i18n
            Criteria reqCrit = new Criteria(Column.getColumn(woTable, "IS_CATALOG_TEMPLATE"), frSerReq, QueryConstants.EQUAL); //no i18n
            userWOCriteria = userWOCriteria.or(obousercrit);
            userWOCriteria = userWOCriteria.and(reqCrit);
            SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable(woTable));
            woQuery.addSelectColumn(Column.getColumn(woTable, "WORKORDERID")); //no i18n
            woQuery.setCriteria(userWOCriteria);

            // The workorder query becomes a subquery, so the update hits only rows of table_name
            // whose WORKORDERID is in that set.
            DerivedColumn column = new DerivedColumn("WORKORDERID", woQuery);
            Criteria woCriteria = new Criteria(Column.getColumn(table_name, "WORKORDERID"), column, QueryConstants.IN); //no i18n

            UpdateQuery uQuery = new UpdateQueryImpl(table_name);
            uQuery.setCriteria(woCriteria);
            for (int i=0; i<piifieldsfrTable.length(); i++) {
                JSONObject field = piifieldsfrTable.getJSONObject(i);
                // FIELD_NAME is kept for matching history-diff rows, while COLUMN_NAME is the
                // column actually overwritten in this table.
                if(field.getBoolean("TO_DELETE")) { //no i18n
                    columnsToDelete.add(field.get("FIELD_NAME").toString()); //no i18n
                    uQuery.setUpdateColumn(field.get("COLUMN_NAME").toString(), piiUtil.getPIIValueReplacement(field.get("FIELD_DATA_TYPE").toString())); //no i18n
                }
            }
            // With nothing flagged, no update is issued and no history is touched.
            if(!columnsToDelete.isEmpty()) {
                DataAccessUtil.getInstance().update(uQuery);
                // Updating fields in WorkOrder History Difference Table
                String[] columnList = new String[columnsToDelete.size()];
                columnList = columnsToDelete.toArray(columnList);

                // Reads back the workorder IDs matching the same criteria so that history can be
                // scrubbed for exactly those workorders.
                DataObject dObj = ResourcesUtil.getInstance().get(woTable, woCriteria);
                Iterator itr = dObj.get(woTable, "WORKORDERID"); //no i18n

                while(itr.hasNext()){
                    woIDsWithPII.add((Long) itr.next());
                }
                isDeleted = updateFieldsinHistory(userID, woIDsWithPII, columnList, frArchive);
                // Only live workorders get a "PII deleted" history row; archive IDs are scrubbed
                // but not recorded.
                if(!frArchive) {
                    histfrWOs.addAll(woIDsWithPII);
                }
            }
        } catch (Exception ex) {
            // Logged at FINE only; the failure reaches callers through the false return.
            logger.log(Level.FINE, "Exception while deleting PII fields in workorder", ex); //no i18n
            ex.printStackTrace();
            isDeleted = false;
        }
        return isDeleted;
    }
    /**
     * Overwrites the previous, current and both encrypted values in diff rows whose COLUMNNAME is
     * one of the deleted field names and whose HISTORYID belongs to one of the given workorders.
     */
    boolean updateFieldsinHistory(Long userID, Set<Long> woIDsWithPII, String[] columnList, boolean frArchive){
        boolean isDeleted = true;
        String wohistTable;
        String wohistdiffTable;
        if(frArchive) {
            wohistTable = "Arc_WorkOrderHistory"; //no i18n
            wohistdiffTable = "Arc_WorkOrderHistoryDiff"; //no i18n
        }
        else{
            wohistTable = "WorkOrderHistory"; //no i18n
            wohistdiffTable = "WorkOrderHistoryDiff"; //no i18n
        }
        try {
            Long[] woIDsWithPIIArr = woIDsWithPII.toArray(new Long[woIDsWithPII.size()]);
            Criteria woCriteria = new Criteria(Column.getColumn(wohistTable, "WORKORDERID"), woIDsWithPIIArr, QueryConstants.IN); //no i18n

            SelectQuery histQuery = new SelectQueryImpl(Table.getTable(wohistTable));
            histQuery.addSelectColumn(Column.getColumn(wohistTable, "HISTORYID")); //no i18n
            histQuery.setCriteria(woCriteria);

            DerivedColumn column = new DerivedColumn("HISTORYID", histQuery);
            // History IDs are found through a subquery on the history table, since the diff table
            // is filtered by HISTORYID rather than WORKORDERID.
            Criteria histCriteria = new Criteria(Column.getColumn(wohistdiffTable, "HISTORYID"), column, QueryConstants.IN); //no i18n

            Criteria finalCrit = new Criteria(Column.getColumn(wohistdiffTable, "COLUMNNAME"), columnList, QueryConstants.IN); //no i18n
            finalCrit = finalCrit.and(histCriteria);

            UpdateQuery uQuery = new UpdateQueryImpl(wohistdiffTable);
            uQuery.setCriteria(finalCrit);
            // All four value columns get the same generic replacement, unlike the table update,
            // which picks a replacement per data type.
            uQuery.setUpdateColumn("PREV_VALUE", piiUtil.getPIIValueReplacement()); //no i18n
            uQuery.setUpdateColumn("CURRENT_VALUE", piiUtil.getPIIValueReplacement()); //no i18n
            uQuery.setUpdateColumn("PREV_ENCRYPTED_VALUE", piiUtil.getPIIValueReplacement()); //no i18n
            uQuery.setUpdateColumn("CURRENT_ENCRYPTED_VALUE", piiUtil.getPIIValueReplacement()); //no i18n

            DataAccessUtil.getInstance().update(uQuery);
        }catch(Exception ex){
            logger.log(Level.FINE, "Exception while updating PII fields in History", ex); //no i18n
            ex.printStackTrace();
            isDeleted = false;
        }
        return isDeleted;
    }
    /**
     * Adds one history row per collected workorder, owned by the system user, in a single add
     * call; errors are logged and do not change any return value.
     */
    void recordHistory(){
        try {
            DataObject histObj = ResourcesUtil.getInstance().constructDataObject();
            Iterator itr = histfrWOs.iterator();
            Long histOwnerID = ServiceDeskUtil.getInstance().getSystemUser();
            while(itr.hasNext()){
                Row row = WorkOrderUtil.getInstance().createHistoryRow((Long) itr.next(), histOwnerID , "UPDATE");
                row.set("OPERATION", "REQUEST PII DELETED"); //no i18n
                histObj.addRow(row);
            }
            ResourcesUtil.getInstance().add(histObj);
            // Cleared only after a successful add, so on failure the IDs are retried on the next
            // run.
            histfrWOs.clear();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while marking PII deletion in history", ex); //no i18n
            ex.printStackTrace();
        }
    }
}
