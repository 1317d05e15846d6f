package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
    private static RelationalAPI relApi = null;
    private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Get the changes that are not closed and not in approval status 2, with their change type details.
     * @return HashMap of changes keyed by change id
     * @throws Exception
     */
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria critTime, Long siteID) throws Exception {

        logger.log(Level.FINE, "getapprovedchangesforGV() crit: {0}, siteid: {1}", new Object[]{critTime, siteID});

        // The rows are capped at 100 below and keyed by CHANGEID. Each value map holds CHANGEID,
        // CHANGETYPEID and TITLE, plus COLORCODE and NAME when the change has a type.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);

        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));

        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");

        // Both status checks use operator 1 and are ANDed, so a change is kept only when it passes
        // each check on its own.
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejID, 1);
        compCri = compCri.and(compCri1);

        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
        Criteria siteCri = null;
        // A null siteID is passed on as "-2". When no restriction criteria come back, the query
        // runs with the time, status and approval filters only.
        siteCri = (ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID == null ? "-2" : siteID.toString()));
        if (siteCri != null) {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }
        // Only the first 100 matching rows are read. Any further changes are dropped without
        // notice.
        sql.setRange(new Range(0, 100));

        logger.log(Level.FINE, "getapprovedchangesforGV() sql:: {0}", RelationalAPI.getInstance().getSelectSQL(sql));

        DataObject daob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "getapprovedchangesforGV() dataobject:: {0}", daob);

        HashMap<Long, HashMap> data = new HashMap<Long, HashMap>();
        Iterator iter = daob.getRows("ChangeDetails");
        while (iter.hasNext()) {
            Row change = (Row) iter.next();
            HashMap chData = new HashMap();
            // The map stores chData before it is filled, so the entries added below still appear
            // in the result. A repeated CHANGEID would replace the earlier entry.
            data.put((Long) change.get("CHANGEID"), chData);
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            chData.put("CHANGEID", change.get("CHANGEID"));
            chData.put("CHANGETYPEID", changeTypeId);
            chData.put("TITLE", change.get("TITLE"));
            if (changeTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0);
                // The type row comes from the same DataObject that the join filled, so no second
                // query runs for each change.
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                chData.put("COLORCODE", ctRow.get("COLORCODE"));
                chData.put("NAME", ctRow.get("NAME"));
            }
        }
        logger.log(Level.FINE, "getapprovedchangesforgv() data:: {0}", data);
        return data;
    }

    public SelectQueryImpl getChangeRoleUserMappingSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
        return sql;
    }

    /**
     * Maps each ROLEID to a list of [id, name, email] entries. A group stands in as its GROUPID,
     * and the all-technicians label stands in as ALL_TECH_ID. changeId must not be null.
     */
    public HashMap<Long, ArrayList> getGivenChangeRoles(Long changeId) throws Exception {
        logger.log(Level.FINE, "getgivenchangeroles() changeid:: {0}", changeId);
        Connection con = null;
        DataSet vals = null;
        HashMap<Long, ArrayList> idVsUsers = new HashMap<Long, ArrayList>();
        try {
            SelectQueryImpl sq = getChangeRoleUserMappingSQL();

            String[] col1 = {"USERID"};
            String[] col2 = {"USER_ID"};
            String[] col3 = {"GROUPID"};
            sq.addJoin(new Join("ChangeRoleUserMapping", "AaaUser", col1, col2, 1));
            sq.addJoin(new Join("ChangeRoleUserMapping", "QueueDefinition", col3, new String[]{"QUEUEID"}, 1));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));

            sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId.longValue()), 0);
            sq.setCriteria(crit);

            // Sorting by ROLEID fixes the order of each role's list. The grouping itself is done
            // by the map and does not depend on this order.
            SortColumn sortBy = new SortColumn(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), true);
            sq.addSortColumn(sortBy);

            con = relApi.getConnection();
            // The query is passed here after its criteria are set and before it runs, so anything
            // this call adds applies to the executed SQL.
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            vals = relApi.executeQuery(sq, con);
            while (vals.next()) {
                Long roleId = (Long) vals.getValue("ROLEID");
                ArrayList<ArrayList> usersArr = null;
                usersArr = idVsUsers.get(roleId);

                // The list is registered before the row is checked, so a role whose rows are all
                // skipped below still maps to an empty list.
                if (usersArr == null) {
                    usersArr = new ArrayList<ArrayList>();
                    idVsUsers.put(roleId, usersArr);
                }

                Long userId = (Long) vals.getValue("USER_ID");
                String name = (String) vals.getValue("FIRST_NAME");
                Long groupId = (Long) vals.getValue("GROUPID");
                // The order of these checks matters. The all-technicians label is tested first,
                // then a group, and a row with neither a user nor a group is dropped.
                if (userId == null && groupId == null && UserAdminUtil.ALL_TECH_ID.equals(vals.getValue("LABELID"))) {
                    userId = UserAdminUtil.ALL_TECH_ID;
                    // The "$" prefix marks this entry as the all-technicians pseudo-entry and not
                    // a real user name.
                    name = "$" + rUtil.getLocalisedValue(null, "sdp.request.share.alltechs");
                } else if (userId == null && groupId != null) {
                    userId = groupId;
                    name = (String) vals.getValue("QUEUENAME");
                } else if (userId == null) {
                    continue;
                }
                String emailID = (String) vals.getValue("EMAILID");
                // An empty email is stored as null, so consumers need to check only for null.
                if ("".equals(emailID)) {
                    emailID = null;
                }
                // Entries are positional: index 0 holds the id, 1 the name and 2 the email.
                ArrayList user = new ArrayList(3);
                user.add(userId);
                user.add(name);
                user.add(emailID);
                usersArr.add(user);
            }
        } finally {
            // Both are closed in finally, so the connection is released even when the query or a
            // cast throws.
            DBUtilities.closeQuietly(vals);
            DBUtilities.closeQuietly(con);
        }

        return idVsUsers;
    }

    public SelectQueryImpl getChangeTypeSQL() throws Exception {
        SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
        typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "*"));
        return typeSql;
    }

    public DataObject getChangeTypeDO() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
        // The cache entry is tied to ChangeTypeDefinition. On a miss the table is read in full,
        // including deleted types, and stored for later calls.
        DataObject typeDO = (DataObject) CacheUtil.getFromCache("CHANGETYPEMAP", tableNames, true);
        if (typeDO == null) {
            SelectQueryImpl typeSql = this.getChangeTypeSQL();
            typeDO = DataAccessUtil.getInstance().get(typeSql);
            CacheUtil.addToCache("CHANGETYPEMAP", typeDO, tableNames);
        }
        logger.log(Level.FINER, "getchangetypedo() do::: {0}", typeDO);
        return typeDO;
    }

    /**
     * Returns "Colors" and "Names", each keyed by CHANGETYPEID and built from the cached
     * DataObject, so deleted types are included.
     */
    public HashMap<String, HashMap> getChangeTypeWithColorCodeMap() throws Exception {
        try {
            DataObject typeDO = this.getChangeTypeDO();
            Iterator iter = typeDO.getRows("ChangeTypeDefinition");
            HashMap<Long, String> colorCodes = new HashMap<Long, String>();
            HashMap<Long, String> changeTypes = new HashMap<Long, String>();
            HashMap vals = new HashMap();
            while (iter.hasNext()) {
                Row type = (Row) iter.next();
                colorCodes.put((Long) type.get("CHANGETYPEID"), (String) type.get("COLORCODE"));
                changeTypes.put((Long) type.get("CHANGETYPEID"), (String) type.get("NAME"));
            }
            vals.put("Colors", colorCodes);
            vals.put("Names", changeTypes);
            logger.log(Level.FINE, "change type with colordo:: {0}", vals);
            return vals;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The cached map holds only types where ISDELETED is false. If typeID is given but not among
     * them, a copy is returned with that type's name added. This lets a record whose type was
     * deleted still show it.
     */
    public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {
        logger.log(Level.FINE, "getactivechangetypedefinition() typeid:: {0}", typeID);
        try {
            HashMap hash = new HashMap();
            List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVECHANGE_TYPE_DETAILS", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChangeTypeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition", "ISDELETED"), Boolean.FALSE, 0));
                DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap((HashMap<Long, String>) hash);
                CacheUtil.addToCache("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
            }
            // The copy keeps the cached map unchanged when the extra entry is added below.
            hash = new HashMap(data);
            if (typeID != null && hash.get(typeID) == null) {
                ReadOnlyMap fullMap = getAllChangeTypeDefinition();
                // If typeID is unknown even in the full map, the key is added with a null name.
                hash.put(typeID, fullMap.get(typeID));
                data = (ReadOnlyMap) new ReadOnlyMap((Map) hash);
            }
            logger.log(Level.FINE, "active change type def:: {0}", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Kept under its own cache key because, unlike the active map, it includes deleted types.
     */
    public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
        try {
            List tableNames = new ArrayList();
            ReadOnlyMap<Long, String> data;
            tableNames.add("ChangeTypeDefinition");
            data = (ReadOnlyMap) CacheUtil.getFromCache("ALLCHANGE_TYPE_DETAILS", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChangeTypeSQL();
                DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                HashMap hash = new HashMap();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap((Map) hash);
                logger.log(Level.FINE, "all change type def::", (Object)data);
                CacheUtil.addToCache("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Results go into the caller's lists. The lists are appended to and never cleared, so reusing
     * them across calls adds up entries.
     */
    public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception {
        logger.log(Level.FINE, "getservicesassetlist() changeid: {0}, serlist: {1}, asslist: {2}", new Object[]{changeId, serList, assList});
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        sql.addSelectColumn(col);
        Column col1 = Column.getColumn("ChangeToAsset", "ID");
        sql.addSelectColumn(col1);
        col1 = Column.getColumn("ChangeToAsset", "ASSETID");
        sql.addSelectColumn(col1);
        Column col2 = Column.getColumn("ChangeToService", "*");
        sql.addSelectColumn(col2);
        String[] pkCol = {"CHANGEID"};
        // Assets and services are joined separately from ChangeDetails, and each is then read as
        // its own row set from the DataObject.
        sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pkCol, pkCol, 1));
        sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "getservicesssetslist() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        Iterator serIter = dataObject.getRows("ChangeToService");
        while (serIter.hasNext()) {
            Row serRow = (Row) serIter.next();
            serList.add((Long) serRow.get("SERVICEID"));
        }
        Iterator assIter = dataObject.getRows("ChangeToAsset");
        CMDBUtil.getInstance();
        while (assIter.hasNext()) {
            Row assRow = (Row) assIter.next();
            Long ciid = (Long) assRow.get("ASSETID");
            assList.add(ciid);
        }
    }

    /**
     * Builds {"EMERGENCY": {...}, "GENERAL": {...}}. Each part holds TEMPLATE_LIST and
     * WORKFLOW_LIST, and every item is {"ANENTRY": [id, name]}. tId and wId keep the current
     * selection listed even when it is not active.
     */
    public JSONObject getTemplateWFModel(String tId, String wId) {
        logger.log(Level.FINE, "gettemplatewfmodel() tid::" + tId + " wid::" + wId);
        JSONObject genAndEmerg = new JSONObject();
        try {
            JSONObject eTpltWFJson = new JSONObject();
            ArrayList eAllTplts = new ArrayList();
            ReadOnlyMap<Long, String> emTplts = this.getActiveEmergencyTemplates(null);
            boolean givenEmTpltPresent = false;
            Iterator<Long> itr = emTplts.keySet().iterator();
            while (itr.hasNext()) {
                JSONObject eTpltJson = new JSONObject();
                Long tpltIdL = itr.next();
                String tpltId = tpltIdL.toString();
                String tpltName = (String) emTplts.get(tpltIdL);
                if (tId != null && tId.equals(tpltId)) {
                    givenEmTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }
            // A given template is added to the emergency list only if it is an emergency template.
            // The general list below adds it without that check.
            if (!givenEmTpltPresent && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId)) {
                ArrayList aTplt = new ArrayList();
                JSONObject eTpltJson = new JSONObject();
                aTplt.add(tId);
                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }
            eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);
            ArrayList eAllWFs = new ArrayList();
            ReadOnlyMap<Long, String> emWFs = cwfUtil.getActiveEmergencyWorkflows(null);
            Iterator<Long> itr1 = emWFs.keySet().iterator();
            boolean givenEmWfPresent = false;
            while (itr1.hasNext()) {
                JSONObject eWFJson = new JSONObject();
                Long WFIdL = itr1.next();
                String WFId = WFIdL.toString();
                String WFName = (String) emWFs.get(WFIdL);
                if (wId != null && wId.equals(WFId)) {
                    givenEmWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }
            // new Long(wId) throws on a non-numeric wId. The catch below then returns only the
            // parts built so far.
            if (!givenEmWfPresent && wId != null && cwfUtil.isEmergencyWorkflow(new Long(wId))) {
                ArrayList aWF = new ArrayList();
                JSONObject eWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(cwfUtil.getWorkflowName(wId));
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }
            eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);
            genAndEmerg.put("EMERGENCY", eTpltWFJson);
            JSONObject gTpltWFJson = new JSONObject();
            ArrayList gAllTplts = new ArrayList();
            ReadOnlyMap<Long, String> tpltMap = this.getActiveTemplates(null);
            Iterator itr2 = tpltMap.entrySet().iterator();
            boolean givenTpltPresent = false;
            while (itr2.hasNext()) {
                Map.Entry<Long, String> tpltPair = (Map.Entry) itr2.next();
                JSONObject gTpltJson = new JSONObject();
                Long tpltId1 = tpltPair.getKey();
                String tpltName1 = tpltPair.getValue();
                if (tId != null && tId.equals(tpltId1.toString())) {
                    givenTpltPresent = true;
                }
                ArrayList aTplt1 = new ArrayList();
                // Ids from the active map are added here as Long, while the emergency lists and
                // the appended extra entries carry String ids.
                aTplt1.add(tpltId1);
                aTplt1.add(tpltName1);
                gTpltJson.put("ANENTRY", aTplt1);
                gAllTplts.add(gTpltJson);
            }
            // The given template is appended after the active ones, so it is always last when it
            // is not active.
            if (!givenTpltPresent && tId != null) {
                ArrayList aTplt1 = new ArrayList();
                JSONObject gTpltJson = new JSONObject();
                aTplt1.add(tId);
                aTplt1.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                gTpltJson.put("ANENTRY", aTplt1);
                gAllTplts.add(gTpltJson);
            }
            gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);
            ArrayList gAllWFs = new ArrayList();
            ReadOnlyMap<Long, String> wfMap = cwfUtil.getActiveWorkflows(null);
            Iterator itr3 = wfMap.entrySet().iterator();
            boolean givenWfPresent = false;
            while (itr3.hasNext()) {
                Map.Entry<Long, String> wfPair = (Map.Entry) itr3.next();
                JSONObject gWFJson = new JSONObject();
                Long WFId = wfPair.getKey();
                String WFName = wfPair.getValue();
                if (wId != null && wId.equals(WFId.toString())) {
                    givenWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            // The given workflow is added without any emergency check, so an emergency workflow
            // can appear in both lists.
            if (!givenWfPresent && wId != null) {
                ArrayList aWF = new ArrayList();
                JSONObject gWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(cwfUtil.getWorkflowName(wId));
                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);
            genAndEmerg.put("GENERAL", gTpltWFJson);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting All Templates and WFs model", e.getMessage());
            return genAndEmerg;
        }
        logger.log(Level.FINE, "gettemplatewfmodel() model:: {0}", genAndEmerg);
        return genAndEmerg;
    }

}
