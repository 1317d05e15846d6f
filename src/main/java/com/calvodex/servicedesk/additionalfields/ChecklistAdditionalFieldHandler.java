/*
 * Manages checklist-item custom fields, which are rows in ColumnAliases under the Checklist_Fields
 * table, on top of the generic AdditionalFieldHandler flow. Adding a field creates no database
 * column, and option limits come from global configuration. Deleting a field collects the
 * checklists that use it before removing its alias entry. Checklists left with no items are then
 * deleted, and the remaining checklists get audit history and renumbered item order. Listing loads
 * each field's alias rows and attaches the titles of the checklists that use it.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistAdditionalFieldHandler extends AdditionalFieldHandler {

    /**
     * Shared by every instance; used only to record exceptions with their traces.
     */
    private static Logger logger = Logger.getLogger(ChecklistAdditionalFieldHandler.class.getName());

    public ChecklistAdditionalFieldHandler(AdditionalFieldDetails udfObject, String entity_name) {
        super(udfObject, entity_name);
    }

    /**
     * Returns true only when the parent check passes and no ColumnAliases row in the field's UDF
     * data object matches the alias name. For updateUDF, a second condition on this field's own
     * COLUMNALIASESID is joined to the alias match before the lookup. A matching row sets the
     * checklist duplicate-name message, and an exception sets the unexpected-error message; both
     * return false.
     */
    @Override
    public boolean isUdfNameAvailable() {
        if (super.isUdfNameAvailable()) {
            DataObject udfDob;
            try {
                udfDob = ServiceDeskUtil.getInstance().getUDFDO(udfTableObj.getTableNameForUDF());
                Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfFieldObj.getAliasname(), 0, Boolean.FALSE.booleanValue());
                String operation = this.udfFieldObj.getOperation();
                if ("updateUDF".equals(operation)) {
                    crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), this.udfFieldObj.getColumnAliasesId(), 1));
                }
                Row udfRow = udfDob.getRow("ColumnAliases", crit);
                if(udfRow == null){
                    return true;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
                return false;
            }
        }else{
            return false;
        }
        udfFieldObj.setResponseObj("sdp.admin.checklist.udf.aliasname.duplicate.msg", "Error", null, null);
        return false;
    }

    /**
     * The limit comes from the MAX_ALLOWED_CHECKLIST_ITEMS global setting, with "1000" as the
     * config default. Any lookup or parse failure also falls back to 1000.
     */
    public void setMaxUDFCount(int maxUDFCount) {
        try {
            this.maxUDFCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_CHECKLIST_ITEMS", "CheckList_Items_Count", "1000"));
        } catch (Exception ex) {
            this.maxUDFCount = 1000;
        }
    }

    public void addColumnEntry(String tableName, String columnName, String dataType, int maxSize) throws Exception {
        //No table to alter for checklist udf addition
    }

    /**
     * Returns true only when init succeeds and every step runs without an exception. Any failure
     * is logged and leaves the result false.
     */
    @Override
    public boolean deleteUDF() {
        boolean deleteStatus = false;
        try{
            initDeleteUdf();
            if (this.getIsInitSuccessful()) {
                udfTableObj.getTableNameForUDF();
                // The checklist IDs must be read before the alias entry is deleted, because the
                // lookup filters ChecklistItem rows by this field's alias ID.
                ArrayList<Long> checklistids = getchecklistIDS(udfFieldObj.getColumnAliasesId());
                deleteColumnAliasesEntry();
                // delete the checklists left without any item
                ArrayList<Long> checklistsToBeDeleted = deleteEmptyChecklists(checklistids);
                // removeAll drops every occurrence of each deleted ID, so history and renumbering
                // only touch checklists that still exist.
                checklistids.removeAll(checklistsToBeDeleted);
                addHistory(checklistids);
                reorderChecklistsItems(checklistids);
                setSysLog(new StringBuffer(udfFieldObj.getAliasname() + " deleted."));
                populateSystemErrorLog(getEntity_Name(), getSysLog(), 2, 3);
                List paramList = new ArrayList();
                paramList.add("sdp.admin.leftpanel.customfields.home");
                udfFieldObj.setResponseObj("api.deleted.success", "Success", paramList, null);
                deleteStatus = true;
            }
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting entries related to UDF", ex);
            deleteStatus = false;
        }
        // If no step set a message, such as when init failed silently or an exception escaped, a
        // generic delete-failure error is set so the caller always gets a message.
        if(udfFieldObj.getResponseObj().getMessageKey() == null || udfFieldObj.getResponseObj().getMessageKey().isEmpty()){
            udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.delete.failure", "Error", null, null);
        }
        return deleteStatus;
    }

    /**
     * Builds the paged, sorted and filtered list of checklist fields and writes paging totals back
     * into the list_info JSON. Returns null on any exception.
     */
    public JSONArray viewAllUDF() {
        try{
            JSONObject listInfoJson = udfFieldObj.getListViewInfo();
            String sortBy = "A";
            int start = 1;
            int rowCount = 10;
            if(listInfoJson.has("start_index")){
                start = Integer.parseInt(listInfoJson.get("start_index").toString());
            }
            // An explicit row_count over 100 is reset to 10, not clamped, so 150 becomes 10.
            // Without row_count, end_index gives the size: start 11 and end 20 give (20 - 11) + 1
            // = 10.
            if(listInfoJson != null && listInfoJson.has("row_count")){
                rowCount = Integer.parseInt(listInfoJson.get("row_count").toString());
                if(rowCount > 100){
                    rowCount = 10;
                }
            }else if(listInfoJson != null && listInfoJson.has("end_index")){
                int end = Integer.parseInt(listInfoJson.get("end_index").toString());
                rowCount = (end - start)+1;
            }

            if(listInfoJson.has("sort_order")){
                sortBy = listInfoJson.get("sort_order").toString();
            }
            String sort_field = "ALIASNAME";
            // A client sort field is mapped through serverToClientParam when it is a known key.
            // Otherwise the raw input is used, and either way it is uppercased to match the column
            // name.
            if(!(listInfoJson.optString("sort_field").equals(""))){
                String inputSortField = listInfoJson.get("sort_field").toString();
                if(serverToClientParam.containsKey(inputSortField)) {
                    sort_field = serverToClientParam.get(inputSortField);
                }
                sort_field = sort_field.toUpperCase();
            }
            JSONObject search_fields = listInfoJson.getJSONObject("search_fields");
            Criteria crit = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            // The range asks for one row more than rowCount, while rowCount itself is recorded on
            // udfFieldObj.
            Range limit = new Range(start, (rowCount+1));
            sql.setRange(limit);
            udfFieldObj.setRowCount(rowCount);
            // Only the exact value "A" sorts ascending; any other sort_order value sorts
            // descending.
            if(sortBy.equals("A")){
                sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", sort_field), true));
            }
            else{
                sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", sort_field), false));
            }

            crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields", 0);
            // This unfiltered fetch runs before the search conditions are added below, so
            // total_count counts every checklist field regardless of the search.
            DataObject fullDO = ResourcesUtil.getInstance().get("ColumnAliases", crit);

            if(search_fields.has("name")){
                String aliasname = search_fields.get("name").toString();
                crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasname, 12));
            }
            if(search_fields.has("field_type")){
                String fieldType = search_fields.get("field_type").toString();
                fieldType = udfFieldObj.convertFieldTypeToServerParam(fieldType);
                crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), fieldType, 12));
            }
            if(search_fields.has("column_name")){
                String columnName = search_fields.get("column_name").toString(); 
                crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 12));
            }
            sql.setCriteria(crit);
            DataObject columnAliasDO = ResourcesUtil.getInstance().get(sql);

            JSONObject addFieldsObj = getAdditionalFieldsJSON(columnAliasDO, false);
            JSONArray addFieldsList = addFieldsObj.getJSONArray("additional_fields");
            int total_count = 0;
            if(fullDO != null && fullDO.containsTable("ColumnAliases")){
                total_count = fullDO.size("ColumnAliases");
            }
            listInfoJson.put("total_count", total_count);
            listInfoJson.put("start_index", start);
            listInfoJson.put("row_count", addFieldsList.length());
            // end_index comes from the rows actually returned: start 1 with 7 fields gives 7.
            listInfoJson.put("end_index", start + addFieldsList.length() - 1);
            if(addFieldsObj.has("has_more_rows")) {
                listInfoJson.put("has_more_rows", addFieldsObj.getBoolean("has_more_rows"));
            }
            List paramList = new ArrayList();
            paramList.add("sdp.admin.leftpanel.customfields.home");
            udfFieldObj.setResponseObj("api.fetched.success", "Success", paramList, null);
            return addFieldsList;
        }
        catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }
    /**
     * After the parent init, a Radio field with more options than maxRadioOptions fails init. For
     * example, 21 options against a limit of 20 set the max-options error with 20 as its
     * parameter.
     */
    @Override
    protected void initAddUdf() {
        super.initAddUdf();
        setMaxCountForRadio();
        String fieldType = this.udfFieldObj.getFieldtype();
        if(fieldType.equals("Radio") && this.udfFieldObj.getPickListValues()!=null){
            int optionsLength = this.udfFieldObj.getPickListValues().size();
            boolean isMaxOptions = optionsLength <= maxRadioOptions ;
            if (!isMaxOptions) {
                this.udfFieldObj.setResponseObj("sdp.admin.multiselect.max.options.alert", "Error", Arrays.asList(new Integer[] { Integer.valueOf(this.maxRadioOptions) }), null);
                setInitSuccessful(false);
                return;
            }
        }
    }
    @Override
    protected void initUpdateUdf() {
        super.initUpdateUdf();
        setMaxCountForRadio();
        String fieldType = this.udfFieldObj.getFieldtype();
        if(fieldType.equals("Radio") && this.udfFieldObj.getPickListValues()!=null ){
            int optionsLength = this.udfFieldObj.getPickListValues().size();
            boolean isMaxOptions = optionsLength <= maxRadioOptions;
            if (!isMaxOptions) {
                this.udfFieldObj.setResponseObj("sdp.admin.multiselect.max.options.alert", "Error", Arrays.asList(new Integer[] { Integer.valueOf(this.maxRadioOptions) }), null);
                setInitSuccessful(false);
                return;
            }
        }
    }
    /**
     * There is no config default here, and a failed lookup or parse is only logged, so
     * maxRadioOptions keeps whatever value it had before.
     */
    @Override
    public void setMaxCountForRadio() {
        try {
            int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED", "Checklist_Radio_Additional_Field"));
            setMaxOptionsForRadioUDF(maxOptions);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Always calls the parent with false, whatever showModuleDetails is. It loads every checklist
     * item joined to its checklist in one query, then filters in memory per field.
     */
    @Override
    public JSONObject getAdditionalFieldsJSON(DataObject columnAliasDO, Boolean showModuleDetails) throws Exception {
        JSONObject addFieldsObj = super.getAdditionalFieldsJSON(columnAliasDO, false);
        JSONArray additionalFields = addFieldsObj.optJSONArray("additional_fields");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChecklistItem"));
        Join join=new Join("ChecklistItem","Checklist",new String[] { "CHECKLISTID" }, new String[]{"CHECKLISTID"},1);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("ChecklistItem", "*"));
        query.addSelectColumn(Column.getColumn("Checklist", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        ArrayList<JSONObject> ob = new ArrayList<JSONObject>();

        for (int i = 0; i < additionalFields.length(); i++) {
           JSONObject udffield = additionalFields.optJSONObject(i);
           Long udfid =udffield.optLong("id");
           
           // The filter is on the ChecklistItem alias ID, but titles are read from the joined
           // Checklist rows, giving the checklists that contain this field. A missing id reads as
           // 0 through optLong.
           Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "COLUMNALIASESID"), udfid, 0);
           Iterator iter = dataObject.getRows("Checklist", crit);
           ArrayList<String> al = new ArrayList<String>();
           while(iter.hasNext()){
               Row row = (Row)iter.next();
               String title = (String)row.get("TITLE");
               al.add(title);
           }
           udffield.remove("is_encrypted");
           udffield.remove("default_value");
           udffield.remove("isPII");
           udffield.put("checklist",al);
           ob.add(udffield);
            
        }
        // Replaces the parent's array with the rebuilt list, so each entry keeps its remaining
        // keys and gains the checklist titles.
        addFieldsObj.put("additional_fields",ob);
        return addFieldsObj;
    }

    /**
     * Adds one ID per matching item row, so a checklist holding several items for this field
     * appears more than once.
     */
    public ArrayList getchecklistIDS(Long udfid) throws Exception {
        
        Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "COLUMNALIASESID"), udfid, 0);
        DataObject dob = ResourcesUtil.getInstance().get("ChecklistItem", crit);
        Iterator iter = dob.getRows("ChecklistItem");
        ArrayList<Long> checklistids = new ArrayList<Long>();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long checklistid = (Long)row.get("CHECKLISTID");
            checklistids.add(checklistid);
        }
        return checklistids;
    }
    /**
     * Loads ChecklistItem rows with no criteria, then for each checklist sorts its items by
     * current order and renumbers them from 1. For example, orders 1, 3, 4 become 1, 2, 3. All
     * changes go to the database in the single update at the end.
     */
    public void reorderChecklistsItems(ArrayList<Long> checklistids) throws Exception{
        Criteria crit = null;
        DataObject dob = ResourcesUtil.getInstance().get("ChecklistItem", crit);
        for(int i=0;i<checklistids.size();i++){
            Long checklistid = checklistids.get(i);
            crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, 0);
                DataObject dob2 = dob.getDataObject("ChecklistItem",crit);
               
                dob2.sortRows("ChecklistItem",new SortColumn[]{new SortColumn(new Column("ChecklistItem","CHECKLISTITEMORDER"), true)});
                Iterator iter = dob2.getRows("ChecklistItem");
                int count = 1;
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    row.set("CHECKLISTITEMORDER",Integer.valueOf(count));
                    dob.updateRow(row);
                    count++;
                }
            
        }
        ResourcesUtil.getInstance().update(dob);
    }
    
    /**
     * One query fetches the items of all the given checklists, then each ID is checked in memory.
     * IDs with no remaining items are deleted in one API call and returned, so the caller can
     * exclude them.
     */
    public ArrayList deleteEmptyChecklists(ArrayList<Long> checklistids) throws Exception{
        ArrayList<Long> checklistsToBeDeleted = new ArrayList<>(); 
        Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistids.toArray(), 8);
        DataObject dob = ResourcesUtil.getInstance().get("ChecklistItem",crit);
        for(int i=0;i<checklistids.size();i++){
            Long checklistid = checklistids.get(i);
            crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, 0);
                DataObject dob2 = dob.getDataObject("ChecklistItem",crit);
                if(dob2==null || dob2.size("ChecklistItem")<=0){
                    checklistsToBeDeleted.add(checklistid);
                }
        }
        if(checklistsToBeDeleted.size() > 0){
            Long[] array = new Long[checklistsToBeDeleted.size()];
            for (int i = 0; i < checklistsToBeDeleted.size(); i++) {
                array[i] = checklistsToBeDeleted.get(i);
            }
            SDPAPIUtil.invokeAPICall("checklist", array, EntityOperation.DELETE);
        }
        return checklistsToBeDeleted;
    }
    
    /**
     * Writes an AdminAuditHistory row and a linked AdminAuditHistoryDiff row for each checklist,
     * using the current helpdesk, user and time. All rows are added in one call at the end.
     */
    public void addHistory(ArrayList<Long> checklistids) throws Exception{
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        
        for(int i=0;i<checklistids.size();i++){
            Long checklistid = checklistids.get(i);
            
            Row historyRow = new Row("AdminAuditHistory");
            historyRow.set("ENTITY", "checklist");
            historyRow.set("ENTITYID", checklistid);
            historyRow.set("HELPDESKID", currentHelpdeskId);
            historyRow.set("OPERATION", "checklist_item_delete");
            historyRow.set("OPERATIONOWNERID", userid);
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            dobj.addRow(historyRow);

            Row HistoryDiffRow = new Row("AdminAuditHistoryDiff");
            // Links the diff row to its parent by copying HISTORYID from the history row built
            // just above.
            HistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            HistoryDiffRow.set("COLUMNNAME", "checklist_items");
            HistoryDiffRow.set("CURRENT_VALUE", udfFieldObj.getAliasname());
            dobj.addRow(HistoryDiffRow);
            
        }
        ResourcesUtil.getInstance().add(dobj);
    }
    
    /**
     * On success, replaces the parent's response with the checklist-item message. An exception is
     * logged and the method returns false.
     */
    @Override
    public boolean addUDF() {
        boolean isUDfAdded = false;
        try {
            isUDfAdded = super.addUDF();
            if (isUDfAdded) {
                List paramList = new ArrayList();
                udfFieldObj.setResponseObj("sdp.checklist_item.add", "Success", paramList, null);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return isUDfAdded;
    }

}
