package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Changes: the change being worked on kept on the thread, the site and group restriction of
 * change lists, chart models, CAB members, notification text ($variables and login-free links)
 * and status details.
 */
public class ChangeManagementUtil {

    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

    private static ChangeManagementUtil changeManagementUtil = null;

    /** The changes (and other values) of the current work, by key. */
    public static ThreadLocal<HashMap> thLocalRef = ThreadLocal.withInitial(HashMap::new);

    private static final String CHANGE_DO = "CHANGE_DO_";
    private static final String CLOSE_MAND_FIELDS = "CLOSE_MAND_FIELDS";

    private ChangeManagementUtil() {
    }

    public static synchronized ChangeManagementUtil getInstance() {
        if (changeManagementUtil == null) {
            changeManagementUtil = new ChangeManagementUtil();
        }
        return changeManagementUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- the change of the current work ------------------------------------------------------

    /** The thread's map (a fresh one after mail fetching cleared it, as AccessTheChange does). */
    private static HashMap local() {
        if (thLocalRef.get() == null) {
            thLocalRef.set(new HashMap());
        }
        return thLocalRef.get();
    }

    /** Keeps the change's rows on the thread (read from the database when none is given). */
    public void setChangeDetailsInThreadLocal(DataObject changeDO, Long changeId) throws Exception {
        HashMap map = local();
        map.put(CHANGE_DO + changeId, changeDO != null ? changeDO : DataAccess.get("ChangeDetails", eq("ChangeDetails", "CHANGEID", changeId)));
    }

    /** The change's rows kept on the thread, read and kept when not there yet. */
    public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception {
        DataObject changeDO = (DataObject) local().get(CHANGE_DO + changeId);
        if (changeDO == null) {
            setChangeDetailsInThreadLocal(null, changeId);
            changeDO = (DataObject) local().get(CHANGE_DO + changeId);
        }
        return changeDO;
    }

    public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {
        String key = "CHANGE_DT_" + changeId;
        DataObject downTime = (DataObject) local().get(key);
        if (downTime == null) {
            downTime = DataAccess.get("Change_DownTimeDetails", eq("Change_DownTimeDetails", "CHANGEID", changeId));
            local().put(key, downTime);
        }
        return downTime;
    }

    public void resetChangeDetailsInThreadLocal() {
        local().keySet().removeIf(k -> String.valueOf(k).startsWith(CHANGE_DO) || String.valueOf(k).startsWith("CHANGE_DT_"));
    }

    public void setCloseMandFieldsInThreadLocal(JSONObject fields) {
        local().put(CLOSE_MAND_FIELDS, fields);
    }

    public JSONObject getCloseMandFieldsFromThreadLocal() {
        return (JSONObject) local().get(CLOSE_MAND_FIELDS);
    }

    public void resetCloseMandFieldsInThreadLocal() {
        local().remove(CLOSE_MAND_FIELDS);
    }

    /** Empties everything kept on the thread. */
    public void resetThreadLocal() {
        thLocalRef.remove();
    }

    // ---- restrictions ------------------------------------------------------------------------

    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception {
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null, false, null);
    }

    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String groupId) throws Exception {
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, groupId, false, null);
    }

    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, Object groupId, Boolean includeShared) throws Exception {
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, groupId, Boolean.TRUE.equals(includeShared), null);
    }

    /**
     * Criteria of the changes the user may see: of the given site ("-2" or null: of the user's sites
     * when the user's access is restricted; any site otherwise) and of the given group.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, Object groupId, boolean includeShared, Long userId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long user = userId != null ? userId : sdUtil.getUserId();
        Criteria criteria = null;
        if (siteId != null && !"-2".equals(siteId) && !"-1".equals(siteId)) {
            criteria = eq("ChangeDetails", "SITEID", Long.valueOf(siteId));
        } else if (sdUtil.isRestrictedAccess("SDP_CHANGE", user)) {
            Vector sites = sdUtil.getUserSiteMappingCache(user);
            criteria = new Criteria(Column.getColumn("ChangeDetails", "SITEID"), sites.toArray(), QueryConstants.IN)
                    .or(eq("ChangeDetails", "SITEID", null));
        }
        if (groupId != null && !"-1".equals(groupId.toString())) {
            Criteria group = eq("ChangeDetails", "GROUPID", Long.valueOf(groupId.toString()));
            criteria = criteria == null ? group : criteria.and(group);
        }
        return criteria;
    }

    // ---- charts and counts -------------------------------------------------------------------

    private CVTableModelImpl countBy(String column, String table, String idColumn, String nameColumn, Criteria criteria, String siteId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        query.addJoin(new Join("ChangeDetails", table, new String[]{column}, new String[]{idColumn}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(table, nameColumn));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        Criteria c = criteria;
        Criteria site = getSiteAndGroupRestrictionCriteriaForChange(siteId);
        if (site != null) {
            c = c == null ? site : c.and(site);
        }
        query.setCriteria(c);
        query.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(table, nameColumn))));
        return new CVTableModelImpl(query);
    }

    /** Changes by change type: (type name, count). */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria criteria, String siteId) throws Exception {
        return countBy("CHANGETYPEID", "ChangeTypeDefinition", "CHANGETYPEID", "NAME", criteria, siteId);
    }

    /** Changes by the given grouping ("status", "priority", "stage"...): (name, count). */
    public CVTableModelImpl getCVModelForChart(String module, String type, Criteria criteria, String siteId, String widgetName) throws Exception {
        String grouping = type == null ? "" : type.toLowerCase();
        if (grouping.contains("priority")) {
            return countBy("PRIORITYID", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", criteria, siteId);
        }
        if (grouping.contains("risk")) {
            return countBy("RISKID", "RiskDefinition", "RISKID", "NAME", criteria, siteId);
        }
        if (grouping.contains("type")) {
            return getCVModelForChangeTypeChart(criteria, siteId);
        }
        if (grouping.contains("stage")) {
            return countBy("WFSTAGEID", "Change_StageDefinition", "WFSTAGEID", "NAME", criteria, siteId);
        }
        return countBy("WFSTATUSID", "Change_StatusDefinition", "WFSTATUSID", "STATUSNAME", criteria, siteId);
    }

    /** A query counting changes by approval status for the site. */
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long siteId, String type) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "APPR_STATUSID"));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        query.setCriteria(getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? null : siteId.toString()));
        query.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("ChangeDetails", "APPR_STATUSID"))));
        return query;
    }

    private HashMap changesByApproval(Criteria criteria, Long siteId, boolean approved) throws Exception {
        HashMap<Long, HashMap> changes = new HashMap<Long, HashMap>();
        Criteria c = approved ? eq("ChangeDetails", "APPR_STATUSID", 2L) : new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), 2L, QueryConstants.NOT_EQUAL);
        if (criteria != null) {
            c = c.and(criteria);
        }
        Criteria site = getSiteAndGroupRestrictionCriteriaForChange(siteId == null ? null : siteId.toString());
        if (site != null) {
            c = c.and(site);
        }
        Iterator rows = DataAccess.get("ChangeDetails", c).getRows("ChangeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            changes.put((Long) row.get("CHANGEID"), getTrimmedChangeDetails(row));
        }
        return changes;
    }

    /** Approved changes (for the graphical view): id to trimmed details. */
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria criteria, Long siteId) {
        try {
            return changesByApproval(criteria, siteId, true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read approved changes", e);
            return new HashMap<Long, HashMap>();
        }
    }

    public HashMap getUnapprovedChangesforGV(Criteria criteria, Long siteId) throws Exception {
        return changesByApproval(criteria, siteId, false);
    }

    private HashMap getTrimmedChangeDetails(Row row) {
        HashMap details = new HashMap();
        for (String column : new String[]{"CHANGEID", "TITLE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "WFSTATUSID", "TECHNICIANID", "SITEID"}) {
            details.put(column, row.get(column));
        }
        // the change's owner, as a project made from the change reads it (ProjectForm.getAssocChangeOwnerID)
        details.put("OWNERID", row.get("TECHNICIANID"));
        return details;
    }

    /** The change's id, title, times, status, technician (also as its owner) and site. */
    public HashMap getTrimmedChangeDetails(Long changeId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("ChangeDetails", eq("ChangeDetails", "CHANGEID", changeId));
        return row == null ? new HashMap() : getTrimmedChangeDetails(row);
    }

    /** Title and scheduled times of the change, as the calendar shows them. */
    public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
        HashMap<String, String> details = new HashMap<String, String>();
        Row row = DBUtilities.getInstance().getTheFirstRow("ChangeDetails", eq("ChangeDetails", "CHANGEID", changeId));
        if (row != null) {
            details.put("TITLE", (String) row.get("TITLE"));
            details.put("STARTTIME", ServiceDeskUtil.getTimeAsString(userId, (Long) row.get("SCHEDULEDSTARTTIME"), "-"));
            details.put("ENDTIME", ServiceDeskUtil.getTimeAsString(userId, (Long) row.get("SCHEDULEDENDTIME"), "-"));
        }
        return details;
    }

    /** Changes of the technician created in the period, by status: status id to count. */
    public HashMap getChangeCountForTech(Long techId, long from, long to) {
        HashMap counts = new HashMap();
        try {
            Criteria c = eq("ChangeDetails", "TECHNICIANID", techId)
                    .and(new Criteria(Column.getColumn("ChangeDetails", "CREATEDTIME"), from, QueryConstants.GREATER_EQUAL))
                    .and(new Criteria(Column.getColumn("ChangeDetails", "CREATEDTIME"), to, QueryConstants.LESS_EQUAL));
            Iterator rows = DataAccess.get("ChangeDetails", c).getRows("ChangeDetails");
            while (rows.hasNext()) {
                Object status = ((Row) rows.next()).get("WFSTATUSID");
                counts.put(status, counts.get(status) == null ? 1 : (Integer) counts.get(status) + 1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not count the changes of " + techId, e);
        }
        return counts;
    }

    /** Members of each CAB of the DataObject (CABDefinition rows): CAB id to user ids. */
    public HashMap<Long, ArrayList> getChangeCABUsers(DataObject cabDO) throws Exception {
        HashMap<Long, ArrayList> members = new HashMap<Long, ArrayList>();
        Iterator rows = cabDO.getRows("CABDefinition");
        while (rows.hasNext()) {
            Long cabId = (Long) ((Row) rows.next()).get("CABID");
            members.put(cabId, new ArrayList(DBUtilities.getInstance().getResultVector("CABMembers", eq("CABMembers", "CABID", cabId), "USERID")));
        }
        return members;
    }

    /** Column name to label of the changes' additional fields. */
    public HashMap<String, String> getUDFAliasesMap() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(HdServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap("Change_Fields"));
        return map;
    }

    /** The label options of the user's change forms: {show_labels: true}. */
    public JSONObject getLabelDetails(Long userId) throws Exception {
        return new JSONObject().put("show_labels", true).put("user", userId);
    }

    public static ArrayList getAsArrayList(ReadOnlyMap map) {
        return ServiceDeskUtil.getAsArrayList(map);
    }

    public String getTimeAsString(Long userId, Long time) {
        return ServiceDeskUtil.getTimeAsString(userId, time, "-");
    }

    /** Sets the approval status columns of the change row from the approval row. */
    public void updateApprovalDetails(DataObject changeDO, Row approvalRow, boolean update) throws Exception {
        Row change = changeDO.getRow("ChangeDetails");
        if (change == null || approvalRow == null) {
            return;
        }
        change.set("APPR_STATUSID", approvalRow.get("APPR_STATUSID") != null ? approvalRow.get("APPR_STATUSID") : approvalRow.get("STATUSID"));
        changeDO.updateRow(change);
        if (update) {
            DataAccess.update(changeDO);
        }
    }

    /** The status change as a map of its parts (status, comments, stage, times). */
    public HashMap updateChangeStatusDetails(String changeId, String statusId, String comments, String stageId, String userId, String time, String type) {
        HashMap details = new HashMap();
        details.put("CHANGEID", changeId);
        details.put("STATUSID", statusId);
        details.put("COMMENTS", comments);
        details.put("STAGEID", stageId);
        details.put("USERID", userId);
        details.put("TIME", time);
        details.put("TYPE", type);
        return details;
    }

    /** Account settings of changes exist in the provider edition only. */
    public void handleChangeMSPConfigurations(boolean save, ChangeConfigurationForm form, DataObject configDO, List<Long> updatedIds) {
        logger.log(Level.FINE, "No account settings for changes in this edition");
    }

    // ---- notification text -------------------------------------------------------------------

    /** The text with $variable replaced by the value. */
    public String replaceVariable(String text, String variable, String value) {
        return text == null ? null : text.replace(variable, value == null ? "" : value);
    }

    public String getReplacedString(String text, DataObject changeDO, ArrayList variables, String prefix, boolean html) throws Exception {
        return getReplacedString(text, changeDO, variables, prefix, null, html);
    }

    /** The text with each $COLUMN of the change replaced by the change's value, then its role holders' ($Role name, $change_requester.email_id...). */
    public String getReplacedString(String text, DataObject changeDO, ArrayList variables, String prefix, Long userId, boolean html) throws Exception {
        if (text == null || changeDO == null || !changeDO.containsTable("ChangeDetails")) {
            return text;
        }
        Row change = changeDO.getRow("ChangeDetails");
        String result = text;
        for (String column : (List<String>) change.getColumns()) {
            Object value = change.get(column);
            String shown = value == null ? "" : (column.endsWith("TIME") && value instanceof Long ? ServiceDeskUtil.getTimeAsString(userId, (Long) value, "") : value.toString());
            result = result.replace("$" + column, html ? org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(shown) : shown);
        }
        return ChangeODAPIUtil.getInstance().replaceSingleRolesVariables(result, (Long) change.get("CHANGEID"));
    }

    /** Whether the notification carries a login-free approval link ($NonLoginApprovalLink). */
    public boolean verifyNonLoginLink(String subject, String content) {
        return (subject != null && subject.contains("$NonLoginApprovalLink")) || (content != null && content.contains("$NonLoginApprovalLink"));
    }

    /** Puts a login-free approval link for the user into the text; the user's key of the change is kept in Change_NonLoginKeys. */
    public Hashtable replaceLink(String subject, String content, Long userId, Long changeId) throws Exception {
        Hashtable result = new Hashtable();
        DataObject keyDO = DataAccess.get("Change_NonLoginKeys", eq("Change_NonLoginKeys", "CHANGEID", changeId).and(eq("Change_NonLoginKeys", "USERID", userId)));
        String key = (String) keyDO.getFirstValue("Change_NonLoginKeys", "AUTHKEY");
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            Row row = new Row("Change_NonLoginKeys");
            row.set("CHANGEID", changeId);
            row.set("USERID", userId);
            row.set("AUTHKEY", key);
            keyDO.addRow(row);
            DataAccess.add(keyDO);
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String link = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/ChangeApproval.do?changeId=" + changeId + "&authKey=" + key;
        result.put("subject", subject == null ? "" : subject.replace("$NonLoginApprovalLink", link));
        result.put("content", content == null ? "" : content.replace("$NonLoginApprovalLink", link));
        return result;
    }
}
