/*
 * Reads mode records and returns them as maps or JSON through one lazily created shared instance.
 * The two getModeDetails lookups query the ModeDefinition table directly through DataAccessUtil.
 * Each wraps the rows in a LinkedHashMap that starts with OPERATIONSTATUS and MESSAGE entries,
 * followed by one nested map per mode keyed by its MODEID. One name-to-id lookup and the
 * id-to-JSON lookup use the display-name Hashtable from WorkOrderUtil.modeDefinition. The other
 * name lookup goes through the v3 API list call for the "mode" entity. The class holds no state
 * besides the singleton and its logger.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModeUtil 
{
    private static ModeUtil modeUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ModeUtil.class.getName());
    private ModeUtil(){
        
    }
    /**
     * The method is synchronized on the class, so concurrent first calls still create and share a
     * single instance.
     */
    public static synchronized ModeUtil getInstance() {
        if (modeUtil == null) {
            modeUtil = new ModeUtil();
        }
        return modeUtil;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();   
        //Cloning of this class is not allowed, so that only one instance will be availabe for the class
    }
    
     /**
     * Mode details with the input ModeID are retrieved from the database.
     *
     * @param modeID            MODEID.
     * @return                  the detail of the particular mode.
     * @throws Exception        when the data retrieval operation fails
     */
    private DataObject getModeDO(Long modeID) throws Exception {
        LOGGER.entering(getClass().getName(), "getModeDO", modeID);
        Criteria criteria = new Criteria(Column.getColumn("ModeDefinition", "MODEID"), modeID, 0);
        DataObject modeDO = DataAccessUtil.getInstance().get("ModeDefinition", criteria);
        LOGGER.exiting(getClass().getName(), "getModeDO", modeDO);
        return modeDO;
    }
    /**
     * All mode details are retrieved from the database.
     *
     * @return the mode DataObject
     * @throws Exception when data retrieval operation fails
     */
    private DataObject getAllModeDO() throws Exception {
        LOGGER.entering(getClass().getName(), "getAllModeDO");
        // Only MODEID, MODENAME and ISDELETED are selected, so these rows carry no
        // MODEDESCRIPTION. The MODENAME sort fixes the order in which getModeDetails() inserts
        // modes into its LinkedHashMap.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition", "ISDELETED"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ModeDefinition", "MODENAME"), true));
        DataObject modeDO = DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(getClass().getName(), "getAllModeDO", modeDO);
        return modeDO;
    }
     /**
     * Mode details with the input ModeID are retrieved from the database.
     *
     * @param modeID            MODEID.
     * @return                  the detail of the particular mode in LinkedHashMap.
     * @throws Exception        when the data retrieval operation fails
     */
    public LinkedHashMap getModeDetails(Long modeID) throws SDPAPIException, Exception {
        // This stays null when modeID is null, so callers get null rather than a Failure map for a
        // missing id.
        LinkedHashMap hashOutput = null;
        if (modeID != null) {
            hashOutput = new LinkedHashMap();
            DataObject modeDO = getModeDO(modeID);
            // An empty DataObject means no row matched, and the map then holds only the two status
            // entries.
            if (modeDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the ModeID: {0}", modeID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for ModeID: " + modeID);
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for ModeID: " + modeID);
                if (modeDO.containsTable("ModeDefinition")) {
                    // A single row is read, and its nested map is stored under the MODEID value
                    // itself. For mode 3 the result is {OPERATIONSTATUS=Success, MESSAGE=...,
                    // 3={ID=3, NAME=..., ISDELETED=..., DESCRIPTION=...}}, which mixes String keys
                    // with the id key.
                    Row modeRow = modeDO.getRow("ModeDefinition");
                    LinkedHashMap hashRow = new LinkedHashMap();
                    hashRow.put("ID", modeRow.get("MODEID"));
                    hashRow.put("NAME", modeRow.get("MODENAME"));
                    hashRow.put("ISDELETED", modeRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", modeRow.get("MODEDESCRIPTION"));
                    hashOutput.put(modeRow.get("MODEID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Status detail of the ModeID:{0} is as follows {1}", new Object[]{modeID, hashOutput});
        return hashOutput;
    }
    /**
     * All mode details are retrieved from the database.
     *
     * @return hashOutput         the detail of all mode in LinkedHashMap.
     * @throws Exception        when the data retrieval operation fails
     */
    public LinkedHashMap getModeDetails() throws SDPAPIException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        DataObject modeDO = getAllModeDO();
        if (modeDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the Mode.");
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No entry is available for the Mode.");
        } else {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Mode details fetched successfully.");
            // Each row adds one entry keyed by its MODEID after the two status entries, in the
            // query's MODENAME order. Unlike the single-mode lookup, no DESCRIPTION is added,
            // since that column is not selected.
            Iterator itr = modeDO.getRows("ModeDefinition");
            while (itr.hasNext()) {
                LinkedHashMap hashRow = new LinkedHashMap();
                Row row = (Row) itr.next();
                hashRow.put("ID", row.get("MODEID"));
                hashRow.put("NAME", row.get("MODENAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("MODEID"), hashRow);
            }
        }
        LOGGER.log(Level.FINE, "Mode details of all Mode is as follows: {0}", hashOutput);
        return hashOutput;
    }

    public Long getModeId(String name, Long currentModeId) throws Exception {
        // The name is resolved by a reverse lookup in the id-to-display-name table built with
        // currentModeId, false and "display_name". The key that SDUtil.getKeyForValue matches to
        // the name is returned.
        return SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(currentModeId, false, "display_name"), name);
    }

    public Long getModeId(String modeName) throws Exception {
        Long modeId = null;
        // Builds list_info as {search_criteria:{field:name, condition:eq, value:modeName,
        // logical_operator:and}, fields_required:[id], row_count:1}, so at most one mode is
        // requested and only its id is read.
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "name");
        searchCriteria.put("condition", "eq");
        searchCriteria.put("value", modeName);
        searchCriteria.put("logical_operator", "and");
        JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
        listInfo.put("fields_required", new JSONArray(new String[]{"id"}));
        listInfo.put("row_count", 1);
        JSONArray mode = SDPAPIUtil.getJSONArrayForEntity("mode", listInfo, null, true, false);
        // A null or empty result leaves modeId null; otherwise the first element's id is read as a
        // long.
        if ((mode != null) && (!mode.isEmpty())) {
            modeId = mode.getJSONObject(0).getLong("id");
        }
        return modeId;
    }

    public JSONObject getModeAsJSON(Long modeid, Boolean selectAll) throws Exception {
        JSONObject modeObj = null;
        if (modeid != null) {
            // selectAll is unboxed here, so it must not be null. The returned Hashtable is looked
            // up by mode id and yields the display name.
            Hashtable modeHash = WorkOrderUtil.getInstance().modeDefinition(null, selectAll.booleanValue(), "display_name");
            if (modeHash.containsKey(modeid)) {
                // Ids absent from the table give null. A found mode gives, for example,
                // {"id":"3","name":...}, with the id written as a string.
                modeObj = new JSONObject().put("id", modeid.toString()).put("name", modeHash.get(modeid));
            }
        }
        return modeObj;
    }
}
