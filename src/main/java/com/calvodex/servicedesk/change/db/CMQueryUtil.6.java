package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {

    /**
     * Instance of Logger
     */
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

    /**
     * To access the ResourcesUtil instance
     */
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;

    /**
     * Method used to delete the cabs
     *
     * @param cabIds String[] will contain the cab ids
     * @throws Exception if database error occurs
     */
    public void deleteCAB(String[] cabIds) throws Exception {
        try {
            for (int i = 0; i < cabIds.length; i++) {
                logger.log(Level.FINE, "deletecab() cabid::{0}", cabIds[i]);
                // A non-numeric id throws here. The catch below then stops the loop, so later ids
                // are skipped and the caller sees no exception.
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), 0);
                // The CAB row is read before deletion so the audit entry below can still record
                // what was removed.
                DataObject cabDO = DataAccessUtil.getInstance().get("CABDefinition", crit);
                rUtil.delete(crit);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, cabDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "cab", new Long(cabIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", "CAB Id: " + cabIds[i] + " deleted", "", 2, 3);
            }
        } catch (Exception e) {
            // Every failure in the loop, including a null cabIds, is only printed and never
            // reaches the caller, despite the throws clause.
            e.printStackTrace();
        }
    }

    /**
     * Groups changes by priority, urgency, impact, category or change type. The caller must pass
     * non-null mod, widgetName and critTime, since each is dereferenced without a check.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId, String widgetName) throws Exception {
        logger.log(Level.FINE, "getcvmodelforchart() mod: {0}, type: {1}, critTime: {2}, siteId: {3}", new Object[]{mod, type, critTime, siteId});
        Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
        // CHANGETYPE takes its own query further down because it also needs the type's color code.
        if (!mod.equals("CHANGETYPE")) {
            String tableName = "PriorityDefinition";
            String columnName = "PRIORITYNAME";
            String pkCol = "PRIORITYID";
            if (mod.equals("URGENCY")) {
                tableName = "UrgencyDefinition";
                columnName = "NAME";
                pkCol = "URGENCYID";
            } else if (mod.equals("IMPACT")) {
                tableName = "ImpactDefinition";
                columnName = "NAME";
                pkCol = "IMPACTID";
            } else if (mod.equals("CATEGORY")) {
                tableName = "CategoryDefinition";
                columnName = "CATEGORYNAME";
                pkCol = "CATEGORYID";
            } else {
                // Any mod other than URGENCY, IMPACT or CATEGORY falls back to priority. Passing
                // CHANGETYPE, for example, never reaches this point.
                mod = "PRIORITY";
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            // Columns not in the GROUP BY are wrapped in maximum() so the grouped query stays
            // valid. Each group has one definition id, so max returns that group's own value.
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");
            Column colType = Column.getColumn("ChangeDetails", pkCol).maximum();
            colType.setColumnName(pkCol);
            // The alias is qualified with the table name because the definition table's key below
            // has the same column name.
            colType.setColumnAlias("ChangeDetails." + pkCol);
            Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
            colorCodePK.setColumnName(pkCol);
            colorCodePK.setColumnAlias(tableName + "." + pkCol);

            sql.addSelectColumn(col);

            // This IMPACT branch adds the same column, grouping and join as the else branch, so
            // both give the same query.
            if (mod.equals("IMPACT")) {
                Column cc = Column.getColumn("ChangeDetails", pkCol).maximum();
                cc.setColumnName(pkCol);
                cc.setColumnAlias("ChangeDetails." + pkCol);
                sql.addSelectColumn(cc);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            } else {
                sql.addSelectColumn(colType);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            }

            // This is the count of changes in each group, which the chart plots.
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());

            sql.addSelectColumn(colorCodePK);

            Column col1 = Column.getColumn(tableName, columnName).maximum();
            col1.setColumnName(columnName);
            col1.setColumnAlias(tableName + "." + columnName);
            sql.addSelectColumn(col1);
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
            Long cancelID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
            // Comparator 9 with the two-element array leaves out changes that are Completed or
            // Canceled in the Close stage.
            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), new Long[]{compID, cancelID},
                    9);
            Criteria apprCri = null;
            // Only these two widget names add an approval filter, equal to or not equal to
            // approval status 2. Any other name counts changes whatever their approval state.
            if (widgetName.equals("ChangeByType")) {
                apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
            } else if (widgetName.equals("UnapprovedChangeByType")) {
                apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 1);
            }
            Criteria siteCri = null;
            // A null siteId is sent as "-2" so the site and group restriction is still built.
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? "-2" : siteId);
            Criteria criteria = critTime.and(compCri);
            if (siteCri != null) {
                criteria = criteria.and(siteCri);
            }
            if (apprCri != null) {
                criteria = criteria.and(apprCri);
            }
            // A null DELETEDTIME keeps changes that have been moved to trash out of the counts.
            criteria = criteria.and(trashCriteria);
            sql.setCriteria(criteria);
            // Only the first 100 groups are returned.
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            logger.log(Level.FINE, "getcvmodelforchart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
        col.setColumnName("CHANGEID");
        col.setColumnAlias("CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID").maximum();
        colType.setColumnName("CHANGETYPEID");
        colType.setColumnAlias("CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE").maximum();
        colorCode.setColumnName("COLORCODE");
        colorCode.setColumnAlias("COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID").maximum();
        colorCodePK.setColumnName("CHANGETYPEID");
        colorCodePK.setColumnAlias("CTID");
        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long cancelID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), new Long[]{compID, cancelID},
                9);
        Criteria apprCri = null;
        if (widgetName.equals("ChangeByType")) {
            apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
        } else if (widgetName.equals("UnapprovedChangeByType")) {
            apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 1);
        }
        Criteria siteCri = null;
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? "-2" : siteId);
        Criteria criteria = critTime.and(compCri);
        if (siteCri != null) {
            criteria = criteria.and(siteCri);
        }
        if (apprCri != null) {
            criteria = criteria.and(apprCri);
        }
        criteria = criteria.and(trashCriteria);
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, 100));
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
        logger.log(Level.FINE, "getcvmodelforchart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return impl;
    }

    /**
     * This differs from the CHANGETYPE path of getCVModelForChart. It leaves out only Completed,
     * so Canceled changes are counted. It always requires approval status 2, and with a null
     * siteId it applies no site restriction at all.
     */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
        logger.log(Level.FINE, "getcvmodelforchangetypechart() cri: {0}, siteId: {1}", new Object[]{critTime, siteId});
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID");

        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(col.count());
        sql.addGroupByColumn(colType);
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        // Comparator 1 is not-equal, so this leaves out the single Completed status.
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2l), 0);
        Criteria siteCri = null;
        if (siteId != null) {
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
        }
        if (siteCri != null) {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }

        sql.setRange(new Range(0, 100));
        logger.log(Level.FINE, "getcvmodelforchangetypechart() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
    }
    /*
     * Method used to get the DataObject containing the ChangeRequesterID, ChangeOwnerID, ChangeManagerID
     * 
     * @param changeId changeId a new instance or existing instance	
     * @return DataObject used to get the every request details.
     * @throws Exception if database error occurs
     */

    public DataObject getCmCoCrDO(Long changeId) throws Exception {
        logger.log(Level.FINER, "getcmcocrdo() changeid::{0}", changeId);
        // Prefer the change details already cached in the thread local map
        HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();
        DataObject dObj = (DataObject) hMapLcl.get("ChangeDetailsFull");
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: {0}", dObj);
        // Only on a cache miss are the owner, requester and manager columns queried, each joined
        // to its user record under its own alias.
        if (dObj == null) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            pcUtil.addAaaUserToSQL(sq, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
            pcUtil.addAaaUserToSQL(sq, "INITIATORID", "ChangeDetails", "ChangeRequester");
            pcUtil.addAaaUserToSQL(sq, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
            // A null changeId throws here, but only on the cache-miss path.
            Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
            sq.setCriteria(crit);
            dObj = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: {0}", dObj);
        }
        return dObj;
    }

    /**
     * Method used to get the DataObject containing the
     * CHNAGE_ROLE_USER_MAPPING by corresponding change ID
     *
     * @param changeId changeId a new instance or existing instance
     * @return DataObject used to get the every request details.
     * @throws Exception if database error occurs
     */
    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception {
        logger.log(Level.FINE, "getchangeroelusermappingdo() changeid::{0}", changeId);
        // The shared query is reused, so its columns and joins match other callers of
        // getChangeRoleUserMappingSQL.
        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId.longValue()), 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "getchangeroleusermappingdo() dobj::{0}", dObj);
        return dObj;
    }

    /**
     * Method used to get the HashSet containing the user ids mapped to the
     * given roles for a change
     *
     * @return HashSet of user ids for the given roles.
     * @throws Exception if database error occurs
     */
    public HashSet<Long> getFilteredRoleIDs(Long changeId, ArrayList<String> roles) throws Exception {
        logger.log(Level.INFO, "getfilteredroleids() criteria to appled for roles ::{0}", roles);
        ArrayList<Long> roleIds = new ArrayList<Long>();
        for (int i = 0; i < roles.size(); i++) {
            Long roleId = ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
            roleIds.add(roleId);

        }

        HashSet<Long> userIds = new HashSet<Long>();
        DataObject dObj = getChangeRoleUserMappingDO(changeId);
        // Comparator 8 matches rows whose ROLEID is any id in the list.
        Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleIds.toArray(), 8);

        Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", crit);

        while (roleItr.hasNext()) {

            Row useridRow = (Row) roleItr.next();
            userIds.add((Long) useridRow.get("USERID"));

        }
        logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::{0}", userIds);
        return userIds;
    }

    /**
     * Method used to delete the keys for Non login users
     *
     * @param changeId change id
     * @param usersToBeDeleted user ids
     * @throws Exception if database error occurs
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList usersToBeDeleted) throws Exception {
        logger.log(Level.FINE, "deletenonloginkeys() changeid: {0}, userstobedeleted: {1}", new Object[]{changeId, usersToBeDeleted});
        Criteria delCrit = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, 0);
        Criteria delCrit1 = delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), usersToBeDeleted.toArray(), 8));
        logger.log(Level.FINE, "deletenontloginkeys() cri::" + delCrit1);
        rUtil.delete(delCrit1);

    }

    /**
     * Method used to get the hashmap containing the ChangeId,corresponding
     * ChangeTypeId
     *
     * @return HashMap used to get the every change type id.
     * @throws Exception if database error occurs
     */
    public HashMap getUnapprovedChangesforGV(Criteria critTime, Long siteID) throws Exception {
        logger.log(Level.FINER, "getunapprovedchangesforGV() cri: {0}, siteid: {1}", new Object[]{critTime, siteID});
        // LinkedHashMap keeps the CREATEDTIME order of the query in the returned map.
        HashMap innerMap = new LinkedHashMap();
        HashMap outerMap = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejID, 1);

        // The two not-equal criteria are joined with and, so a change matching either closed
        // status is left out.
        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(1l),
                0);
        apprCri = apprCri.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0));
        Criteria siteCri = null;
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID == null ? "-2" : siteID.toString());
        if (siteCri != null) {
            sql.setCriteria(compCri.and(apprCri).and(siteCri));
        } else {
            sql.setCriteria(compCri.and(apprCri));
        }
        // false sorts descending, so the newest changes come first and survive the 100-row range.
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails", "CREATEDTIME"), false));
        sql.setRange(new Range(0, 100));
        logger.log(Level.FINE, "getunapprovedchangesforGV():: {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        while (iter.hasNext()) {
            Row change = (Row) iter.next();
            String changeId = (String) change.get("CHANGEID").toString();
            String title = (String) change.get("TITLE").toString();
            String colorCode = "";
            String typeName = "";
            // Each change id is normally seen once, so a fresh inner map is made for every row.
            // Without it, every entry would share, and be overwritten through, one map.
            if (outerMap.get(changeId) == null) {
                innerMap = new HashMap();
            }
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            // A change with no type keeps empty colorcode and typename, and a null typeid.
            if (changeTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0);
                // The type row is read from the same joined DataObject, so no extra query is run
                // per change. A null COLORCODE or NAME would throw on toString.
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                colorCode = (String) ctRow.get("COLORCODE").toString();
                typeName = (String) ctRow.get("NAME").toString();
            }

            innerMap.put("title", title);
            innerMap.put("typeid", changeTypeId);
            innerMap.put("colorcode", colorCode);
            innerMap.put("typename", typeName);
            outerMap.put(changeId, innerMap);
            logger.log(Level.FINER, "getunapprovedchangesforgv() map:: {0}", outerMap);
        }
        return outerMap;
    }

}
