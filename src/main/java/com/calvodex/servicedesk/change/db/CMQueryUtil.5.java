package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    public static ServiceDeskUtil serviceDeskUtil = null;

    /* Builds the criteria matching changes the user is associated with, narrowed by the list view identifier */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String aliasName, Long userID, Boolean toIncludeSharedChanges) throws Exception {
        // A null alias falls back to ChangeDetails, and a null user falls back to the current
        // user's id.
        if(aliasName == null){
            aliasName = "ChangeDetails";
        }
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        DerivedColumn roleToChangeIdMapping = getChangeRoleUserMappingDC(userID);
        DerivedColumn changeToCAB = ChangeOldUIUtil.getInstance().getChangeIdsForApproverDC(userID);
        DerivedColumn idToUser = getUserChangeTaskMapping(userID);
        // The user's changes come from several sources joined with OR: the role mapping, CAB
        // approvals, task assignments and, below, backup approvals, shared labels and direct
        // roles. All of them must be added before the identifier filters further down, because
        // those filters are ANDed onto the whole OR chain.
        Criteria listViewCrit = new Criteria(Column.getColumn(aliasName, "CHANGEID"), roleToChangeIdMapping, 8).or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), changeToCAB, 8)).or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), idToUser, 8));
        HashSet changeIds = new HashSet();
        DataObject backupApproverDetails = getChangeApprovalsDOForBackupApprover(userID, null);
        Iterator<Row> iter = backupApproverDetails.getRows("Change_ApprovalLevel");
        while (iter.hasNext()) {
            Row data = iter.next();
            changeIds.add(data.get("EntityID"));
        }
        // Backup approver change ids are added only when at least one was found. With none, this
        // source adds no criterion at all.
        if (!changeIds.isEmpty()) {
            listViewCrit = listViewCrit.or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), changeIds.toArray(), 8));
        }
        // Shared changes through labels count only for technicians who ask for them.
        // toIncludeSharedChanges is unboxed only when the user type is Technician, so it must be
        // non-null in that case.
        if ("Technician".equalsIgnoreCase(serviceDeskUtil.getUserType()) && toIncludeSharedChanges) {
            DerivedColumn labelColumn = getChangeToLabelDC();
            listViewCrit = listViewCrit.or(new Criteria(Column.getColumn(aliasName, "CHANGEID"), labelColumn, 8));
        }
        // These match changes where the user is the technician, the change manager or the
        // initiator.
        Criteria roleCrit3 = new Criteria(Column.getColumn(aliasName, "TECHNICIANID"), userID, 0);
        Criteria roleCrit4 = new Criteria(Column.getColumn(aliasName, "CHANGEMANAGERID"), userID, 0);
        Criteria roleCrit5 = new Criteria(Column.getColumn(aliasName, "INITIATORID"), userID, 0);
        Criteria crit2 = roleCrit3.or(roleCrit4).or(roleCrit5);
        listViewCrit = listViewCrit.or(crit2);
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        // Both criteria compare WFSTATUSID with a status of the Close stage: Completed in the
        // first and Canceled in the second.
        Criteria compCrit = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), compID, 1);
        Criteria rejectedCrit = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), rejectedID, 1);
        // MY_UNAPPROVED, MY_APPROVED and MY_OPEN add both Close stage status criteria. MY_CLOSED
        // instead matches WFSTATUSID against the Completed id only. A null or unknown identifier
        // adds no status filter and returns the bare association criteria.
        if ((identifier != null) && (identifier.equals("MY_UNAPPROVED"))) {
            Criteria unApprCrit = new Criteria(Column.getColumn(aliasName, "APPR_STATUSID"), new Long(1), 0);
            listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_APPROVED"))) {
            Criteria apprCri = new Criteria(Column.getColumn(aliasName, "APPR_STATUSID"), new Long(2), 0);
            listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_OPEN"))) {
            listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
        } else if ((identifier != null) && (identifier.equals("MY_CLOSED"))) {
            Criteria newCriteria1 = new Criteria(Column.getColumn(aliasName, "WFSTATUSID"), compID, 0);
            Criteria closeCrit = newCriteria1;
            listViewCrit = listViewCrit.and(closeCrit);
        }
        logger.log(Level.FINE, "getchangeidsassociatedwithuser():: Identifier: {0}, ListViewCrit: {1}", new Object[]{identifier, listViewCrit});
        return listViewCrit;
    }

    /**
     * Selects every ChangeTemplate column, sorted ascending by NAME. Callers add their own
     * criteria on top.
     */
    public SelectQueryImpl getChTpltSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    /**
     * This is the whole ChangeTemplate table, deleted rows included, sorted by name and cached
     * under CHANGE_TPLT_DO. Callers that want only active templates must filter ISDELETED
     * themselves.
     */
    public DataObject getChTpltDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");
        DataObject tpltDO = (DataObject) CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if (tpltDO == null) {
            SelectQueryImpl tpltSql = getChTpltSQL();
            tpltDO = DataAccessUtil.getInstance().get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINE, "getchtpltdo() do::{0}", tpltDO);
        return tpltDO;
    }

    public HashMap<Long, HashMap> getTemplatesFullInfo(Long activeTpltId) throws Exception {
        try {
            logger.log(Level.FINE, "gettemplatesfullinfo() activetplt:: {0}", activeTpltId);
            HashMap innerMap = new HashMap();
            // A LinkedHashMap keeps the name order of the cached template rows. A deleted template
            // asked for by id is appended after all active ones.
            LinkedHashMap<Long, HashMap> outerMap = new LinkedHashMap();
            DataObject doObj = getChTpltDO();
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);

            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            while (tpltItr.hasNext()) {
                Row tpltRow = (Row) tpltItr.next();
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (templateId.equals(activeTpltId)) {
                    isPresent = true;
                }
                if (outerMap.get(templateId) == null) {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            }
            logger.log(Level.FINE, "getTemplatesFullInfo():: All Active Templates Details {0}", outerMap);
            // The requested template is looked up again without the ISDELETED filter only when the
            // loop did not meet it, which means it is a deleted template.
            if ((!isPresent) && (activeTpltId != null)) {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, 0);
                Row tpltRow = doObj.getRow("ChangeTemplate", crit1);
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (outerMap.get(templateId) == null) {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINE, "getTemplatesFullInfo():: All Active Templates Details with deleted template ", outerMap);
            }
            return outerMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        try {
            // A LinkedHashMap keeps the order the API returns, which is sorted by name across all
            // pages.
            LinkedHashMap<Long, String> map = new LinkedHashMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if (data == null) {
                Long threadlocalAccountId = null;
                // Under an MSP license, the thread's account id is set to 0 for the list API
                // calls. It is put back after the cache is filled, and only when the license check
                // again reports MSP.
                if (ServiceDeskUtil.isMSPLicense()) {
                    threadlocalAccountId = AccountThreadLocal.getAccountId();
                    AccountThreadLocal.setAccountId(0L);
                }
                JSONObject listInfoObject = new JSONObject();
                int row_count = 100;
                Long start_index = 0L;
                Boolean hasMoreRows = Boolean.FALSE;
                listInfoObject.put("row_count", row_count);
                listInfoObject.put("start_index", start_index);
                listInfoObject.put("sort_field", "name");

                // Page through the change templates via the list API
                do {
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_template", listInfoObject, null, null,true,true);
                    JSONArray templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                    for (int i = 0; i < templateArray.length(); i++) {
                        JSONObject templateJSON = templateArray.getJSONObject(i);
                        map.put(templateJSON.getLong("id"), templateJSON.getString("name"));
                    }

                    // The next start index is the previous one plus the row_count the API reports
                    // for this page, so with 100 rows per page it goes 0, then 100, then 200. The
                    // loop stops when list_info reports has_more_rows as false.
                    start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                    listInfoObject.put("start_index", start_index);
                    hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");

                } while (hasMoreRows == true);
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all template map:: {0}", data);

                if (ServiceDeskUtil.isMSPLicense()) {
                    AccountThreadLocal.setAccountId(threadlocalAccountId);
                }

            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getActiveTemplates() id:: {0}", tpltID);
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            // The cached map is copied before any change so the shared cached instance is never
            // touched. A TreeMap orders the result by template id, not by the name order of the
            // query.
            map = new TreeMap(data);
            // A deleted template that the caller still refers to is added from the full template
            // map, so an existing record can still show its template. This merged map is returned
            // but never cached. An id missing from the full map is put with a null name.
            if ((tpltID != null) && (map.get(tpltID) == null)) {
                ReadOnlyMap<Long, String> fullMap = getAllTemplates();
                map.put(tpltID, (String) fullMap.get(tpltID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "active template map:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = getChTpltSQL();
                // Only ISEMERGENCY is filtered here, so deleted emergency templates are included.
                // That is what lets them serve as the fallback for a specific id.
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0));
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINE, "get all emergency templates::{0}", data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINE, "getactiveemergencytemplates() id::{0}", tpltID);
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0)));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            map = new TreeMap(data);
            // Same rule as for active templates: a deleted emergency template asked for by id is
            // added from the map of all emergency templates, which includes deleted ones, and the
            // result is not cached.
            if ((tpltID != null) && (map.get(tpltID) == null)) {
                ReadOnlyMap<Long, String> fullMap = getAllEmergencyTemplates();
                map.put(tpltID, (String) fullMap.get(tpltID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "get active emergency templates:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String getDefaultTemplateName() throws Exception {
        // This expects a row with ISDEFAULT true in the cached template table and reads its NAME.
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, 0);
        Row row = getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String) row.get("NAME");
        return defaultTplt;
    }

    /**
     * The lookup is by exact NAME against the cached table, so a deleted template with that name
     * can also match.
     */
    public Long getTemplateId(final String tpltName) throws Exception {
        logger.log(Level.FINE, "gettemplateid() name:: {0}", tpltName);
        final Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, 0);
        final Row row = getChTpltDO().getRow("ChangeTemplate", crit);
        final Long tpltId = (Long) row.get("TEMPLATEID");
        logger.log(Level.FINE, "gettemplateid() id:: {0}", tpltId);
        return tpltId;
    }

    public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception {
        logger.log(Level.FINE, "getchangetemplatesql:: {0}", nameOrId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_ASSET", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is treated as the template id, anything else as the template name
        try {
            // A name made up only of digits is parsed as a number and so is looked up as a
            // template id, not as a name. A null nameOrId fails here, before any criteria are
            // built.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tempName, 0);
        }
        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);
        // All six detail tables are joined on TEMPLATEID, so one query returns the template
        // together with its default values, UDFs, description, assets, services and change
        // managers.
        sql.addJoin(defFldVals);
        sql.addJoin(udfFldVals);
        sql.addJoin(descVals);
        sql.addJoin(assetVals);
        sql.addJoin(serviceVals);
        sql.addJoin(cmVals);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_UDF", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Desc", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ASSET", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));

        logger.log(Level.FINE, "getChangetemplatesql() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * A null id returns false. Any other value must parse as a long, and the matching row's
     * ISEMERGENCY value is unboxed to decide the result.
     */
    public Boolean isEmergencyTemplate(final String templateid) throws Exception {
        Boolean isemergency = false;
        logger.log(Level.FINE, "isemergencytemplate() tempid:: {0}", templateid);
        if (templateid != null) {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, 0);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINE, "isemergencytemplate() row::{0}", row);
            isemergency = (Boolean) row.get("ISEMERGENCY");
            if (isemergency) {
                return true;
            }
        }
        return false;
    }

}
