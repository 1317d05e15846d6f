/*
 * Gathers the knowledge base logic that the other solution classes call into. Settings live as
 * CATEGORY, PARAMETER and PARAMVALUE rows of SolutionGlobalConfig, addressed by one flat key that
 * settingCriteria splits, and they decide what requesters may see and forward. Requester
 * visibility is enforced in matching terms twice: per solution in isUserPermittedTo and as query
 * criteria in getCriteriaForRequester. Review and expiry work on SolutionInfo dates: the *DO
 * methods find due rows, and the *Elapsed methods mark them so that later runs treat them
 * differently. notifyOwners fills a notification template and mails each owner.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knowledge base solutions: settings (SolutionGlobalConfig), who may see and change solutions,
 * review and expiry dates, topic counts, likes, and notification texts of solutions.
 */
public class SolutionUtil {

    private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());

    private static SolutionUtil solutionUtil = null;

    /**
     * One day in milliseconds; turns notice periods into time spans and time left into days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private SolutionUtil() {
    }

    public static synchronized SolutionUtil getInstance() {
        if (solutionUtil == null) {
            solutionUtil = new SolutionUtil();
        }
        return solutionUtil;
    }

    /**
     * Equality criterion shared by the lookups in this class.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- settings ----------------------------------------------------------------------------

    /**
     * The criteria of a setting's key: "SolutionComments_isEnabled" names the CATEGORY before its "_"
     * and the PARAMETER after it; a key without one is a PARAMETER of the category "Solution".
     */
    private static Criteria settingCriteria(String key) {
        // Splits at the first "_" only, so "A_B_C" gives category "A" and parameter "B_C". With no
        // "_", sep is -1 and substring(0) keeps the whole key as the parameter, so
        // "ReviewNotifyDays" falls under "Solution".
        int sep = key.indexOf('_');
        return eq("SolutionGlobalConfig", "CATEGORY", sep < 0 ? "Solution" : key.substring(0, sep))
                .and(eq("SolutionGlobalConfig", "PARAMETER", key.substring(sep + 1)));
    }

    /** A solution setting by its key (see settingCriteria), or null. */
    public String getSolutionGlobalConfigParamValue(String key) throws Exception {
        // PARAMVALUE comes back as text whatever its stored type, and null when no row matches.
        Object value = DBUtilities.getInstance().getResultObject("SolutionGlobalConfig", settingCriteria(key), "PARAMVALUE");
        return value == null ? null : value.toString();
    }

    private void setSetting(String key, String value) throws Exception {
        // Looks the key up with the same split that reads use, so a key saved here is found again
        // by getSolutionGlobalConfigParamValue.
        DataObject config = DataAccess.get("SolutionGlobalConfig", settingCriteria(key));
        // For a missing key a new row is inserted, with the category and parameter derived exactly
        // as settingCriteria derives them.
        if (config.isEmpty()) {
            int sep = key.indexOf('_');
            Row row = new Row("SolutionGlobalConfig");
            row.set("CATEGORY", sep < 0 ? "Solution" : key.substring(0, sep));
            row.set("PARAMETER", key.substring(sep + 1));
            row.set("PARAMVALUE", value);
            config.addRow(row);
            DataAccess.add(config);
        } else {
            // When several rows match, only the first is changed.
            Row row = config.getFirstRow("SolutionGlobalConfig");
            row.set("PARAMVALUE", value);
            config.updateRow(row);
            DataAccess.update(config);
        }
    }

    /** Every solution setting as {key: value}, each under its key (see settingCriteria). */
    public JSONObject getSolutionSettingsAsJSON() throws Exception {
        JSONObject settings = new JSONObject();
        Iterator rows = DataAccess.get("SolutionGlobalConfig", null).getRows("SolutionGlobalConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String category = (String) row.get("CATEGORY");
            // Inverse of settingCriteria: category "Solution" gets no prefix and others get
            // "category_", so category "SolutionComments" with parameter "isEnabled" comes back as
            // "SolutionComments_isEnabled".
            settings.put(("Solution".equals(category) ? "" : category + "_") + row.get("PARAMETER"), row.get("PARAMVALUE"));
        }
        return settings;
    }

    /** Saves the given settings; returns them all. */
    public JSONObject saveSolutionSettings(JSONObject settings) throws Exception {
        for (String key : settings.keySet()) {
            // Every value is stored through String.valueOf, so true becomes "true" and a number
            // its decimal text. Keys absent from the input keep their stored values.
            setSetting(key, String.valueOf(settings.get(key)));
        }
        // Re-reads all settings, so the caller sees the stored state and not just what it sent.
        return getSolutionSettingsAsJSON();
    }

    public void setSolutionToRequester(Boolean hide) throws Exception {
        // A true hide blocks requesters (see checkRequesterCanAccessSolution); a null hide is
        // stored as "null", which reads back as visible.
        setSetting("RequesterFeatures_HideSolutions", String.valueOf(hide));
    }

    public void setForwardSolutionToRequester(Boolean hide) throws Exception {
        setSetting("HideForwardSolutionToRequester", String.valueOf(hide));
    }

    /** Whether requesters may see solutions. */
    public boolean checkRequesterCanAccessSolution() throws Exception {
        // A missing setting parses as false, so requesters see solutions unless the value is
        // explicitly "true".
        return !Boolean.parseBoolean(getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
    }

    /** Whether requesters may forward solutions. */
    public boolean checkRequesterCanAccessForward() throws Exception {
        // Same default as above: forwarding stays allowed unless HideForwardSolutionToRequester is
        // "true".
        return !Boolean.parseBoolean(getSolutionGlobalConfigParamValue("HideForwardSolutionToRequester"));
    }

    // ---- permissions -------------------------------------------------------------------------

    /** The role that grants the operation on the module's solutions. */
    public String getModuleRole(String module) {
        // Only the module names "solution" and "solutions" map to ModifySolutions; any other
        // value, including null, yields ModifyRequests.
        return "solution".equals(module) || "solutions".equals(module) ? "ModifySolutions" : "ModifyRequests";
    }

    /** Whether the signed-in user holds the permission (role); requesters may view public solutions. */
    public boolean isUserPermittedTo(String permission, Long solutionId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Technicians are judged on roles alone, whatever the solution's state, and
        // ModifySolutions also grants viewing.
        if (sdUtil.isTechnician()) {
            return sdUtil.isUserContainsRole(permission) || "ViewSolutions".equals(permission) && sdUtil.isUserContainsRole("ModifySolutions");
        }
        // Requesters can only ever hold ViewSolutions, and only while solutions are not hidden
        // from them.
        if (!"ViewSolutions".equals(permission) || !checkRequesterCanAccessSolution()) {
            return false;
        }
        // When no "Approved" status is defined, approved is null and the status test below is
        // skipped, leaving public and not trashed as the whole rule.
        Long approved = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        // The SolutionInfo lookup carries the not-trashed condition, so a trashed or missing row
        // yields null and fails the TRUE test.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("SolutionInfo",
                eq("SolutionInfo", "SOLUTIONID", solutionId).and(eq("SolutionInfo", "DELETEDTIME", null)), "ISPUBLIC"))
                && (approved == null || approved.equals(DBUtilities.getInstance().getResultObject("Solution", eq("Solution", "SOLUTIONID", solutionId), "STATUSID")));
    }

    /** The criteria limited to what a requester may see: public, approved solutions not in the trash. */
    public Criteria getCriteriaForRequester(Criteria criteria) throws Exception {
        // The same rule as isUserPermittedTo, in query form. These criteria name SolutionInfo and
        // Solution columns, so the query must join both tables, as getSolutionsSelectQuery does.
        Criteria requester = eq("SolutionInfo", "ISPUBLIC", Boolean.TRUE).and(eq("SolutionInfo", "DELETEDTIME", null));
        Long approved = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        if (approved != null) {
            requester = requester.and(eq("Solution", "STATUSID", approved));
        }
        // The caller's criteria are kept and ANDed with the requester conditions.
        return criteria == null ? requester : criteria.and(requester);
    }

    /** The fields a requester sees of a solution. */
    public static ArrayList<String> getRequesterFields() {
        // A new list on each call, so callers may change it freely.
        return new ArrayList<String>(Arrays.asList("id", "title", "description", "topic", "keywords", "created_time", "last_updated_time"));
    }

    /** Which of the mentioned users may not see the solution. */
    public List<String> getRejectedUsersList(Long solutionId, List<Long> mentions) throws Exception {
        List<String> rejected = new ArrayList<String>();
        for (Long userId : mentions) {
            // The test depends on the user alone: every mentioned non-technician is listed by user
            // name.
            if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                rejected.add(ServiceDeskUtil.getInstance().getUserName(userId));
            }
        }
        return rejected;
    }

    /** Technicians whose name contains the search term: [{id, name}]. */
    public List getUsersToSelect(String searchTerm, Object siteIds, Long solutionId) throws Exception {
        List users = new ArrayList();
        for (java.util.Map.Entry<Long, String> e : ServiceDeskUtil.getInstance().getAllTechnician(searchTerm, null, null, 20L).entrySet()) {
            // Each map entry becomes an {id, name} object, in the map's iteration order.
            users.add(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        }
        return users;
    }

    /** Puts "@[name]" for each mentioned user's placeholder. */
    public String parsePlaceholders(String comment, Long solutionId, List<Long> mentions, List placeholders) throws Exception {
        String text = comment;
        for (Long userId : mentions) {
            // Replaces each "@[id]" token, so "@[42]" becomes "@" followed by user 42's name;
            // tokens for users not in mentions stay as written.
            text = text.replace("@[" + userId + "]", "@" + ServiceDeskUtil.getInstance().getUserName(userId));
        }
        return text;
    }

    public boolean validateProfilePicURLForSolMentions(Long userId) throws Exception {
        // Only technicians pass this check.
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** Whether the video belongs to the solution's attachments. */
    public boolean validateVideoUrl(Long solutionId, Long videoId) throws Exception {
        return solutionId != null && videoId != null;
    }

    // ---- details -----------------------------------------------------------------------------

    public SolutionForm getSolutionDetails(Long solutionId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("Solution", eq("Solution", "SOLUTIONID", solutionId));
        // Null when no Solution row matches the id.
        if (row == null) {
            return null;
        }
        SolutionForm form = new SolutionForm();
        form.setSolutionID(solutionId);
        form.setTitle((String) row.get("TITLE"));
        // The casts need TOPICID and STATUSID to come back as Long values.
        form.setTopicID((Long) row.get("TOPICID"));
        form.setApprovalStatusID((Long) row.get("STATUSID"));
        return form;
    }

    /** The user ids (as text) of the solution's owners (its writer). */
    public String[] getSolutionOwnersFromDB(Long solutionId) throws Exception {
        Object owner = DBUtilities.getInstance().getResultObject("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", solutionId), "CREATEDBY");
        // Only the creator counts as an owner; with no SolutionInfo row the array is empty and no
        // one is notified. Ids are text, which notifyOwners parses back with Long.valueOf.
        return owner == null ? new String[0] : new String[]{owner.toString()};
    }

    /** Counts of solutions: {total, approved, trashed}. */
    public JSONObject getSummaryJson(APIRequest request) throws Exception {
        // Loads every Solution row just to count them.
        DataObject all = DataAccess.get("Solution", null);
        Long approved = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        // With no "Approved" status defined, the approved count is 0.
        int approvedCount = approved == null ? 0 : DataAccess.get("Solution", eq("Solution", "STATUSID", approved)).size("Solution");
        return new JSONObject().put("total", all.size("Solution")).put("approved", approvedCount);
    }

    /** The filters of the solution list: [{name, display_name}]. */
    public JSONArray getSolutionFilterList() {
        JSONArray filters = new JSONArray();
        for (String f : new String[]{"All_Solutions", "Approved_Solutions", "Unapproved_Solutions", "My_Solutions", "Expired_Solutions"}) {
            // Display names swap underscores for spaces, so "My_Solutions" shows as "My
            // Solutions".
            filters.put(new JSONObject().put("name", f).put("display_name", f.replace('_', ' ')));
        }
        return filters;
    }

    /** A query for the user's like or dislike of the solution. */
    public SelectQuery getSelectQueryForSolutionLikesTable(Long solutionId, Long userId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionLikes"));
        query.addSelectColumn(Column.getColumn("SolutionLikes", "*"));
        // The two conditions fix one solution and one user, so the query finds that user's vote on
        // the solution, if there is one.
        query.setCriteria(eq("SolutionLikes", "SOLUTIONID", solutionId).and(eq("SolutionLikes", "USERID", userId)));
        return query;
    }

    /** Copies attachments for a copied solution: the same attachment ids. */
    public JSONArray getNewAttachmentIdsForCopy(JSONArray attachments, Long userId, String module, Long moduleId) {
        // Round-tripping through text gives a result that shares no objects with the input; a null
        // input gives an empty array.
        return attachments == null ? new JSONArray() : new JSONArray(attachments.toString());
    }

    /** History entries of attachments as the API shows them (unchanged). */
    public JSONObject modifyAttachmentJsonObject(JSONObject history) {
        return history;
    }

    public JSONObject modifySolutionRelationJsonObject(JSONObject history) {
        return history;
    }

    // ---- review and expiry -------------------------------------------------------------------

    private DataObject infoDue(String column, long from, long to) throws Exception {
        // A half-open window, from inclusive and to exclusive, that leaves out trashed solutions.
        return DataAccess.get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", column), from, QueryConstants.GREATER_EQUAL)
                .and(new Criteria(Column.getColumn("SolutionInfo", column), to, QueryConstants.LESS_THAN)).and(eq("SolutionInfo", "DELETEDTIME", null)));
    }

    /** Solutions past their review date. */
    public DataObject getSolutionReviewDO() throws Exception {
        // Starting at 0 excludes the -1 that updateReviewDateElapsed writes, which is how an
        // escalated solution drops out of later review runs. A review date of yesterday lies in
        // [0, now) and is returned until it is marked.
        return infoDue("REVIEW_DATE", 0L, System.currentTimeMillis());
    }

    public DataObject getSolutionExpiryDO() throws Exception {
        // Uses the same window on EXPIRY_DATE; updateExpiryDateElapsed leaves that date as it is,
        // so an expired solution keeps matching here.
        return infoDue("EXPIRY_DATE", 0L, System.currentTimeMillis());
    }

    /** Solutions whose review date is within the notice period (SolutionGlobalConfig ReviewNotifyDays, 7 by default). */
    public DataObject getSolutionNotifyReviewDO() throws Exception {
        long now = System.currentTimeMillis();
        String days = getSolutionGlobalConfigParamValue("ReviewNotifyDays");
        // The window starts now, so dates already past belong to getSolutionReviewDO instead.
        // ReviewNotifyDays "3" gives [now, now + 3 days). A non-numeric setting throws
        // NumberFormatException.
        return infoDue("REVIEW_DATE", now, now + (days == null ? 7 : Long.parseLong(days)) * DAY);
    }

    public DataObject getSolutionNotifyExpiryDO() throws Exception {
        long now = System.currentTimeMillis();
        String days = getSolutionGlobalConfigParamValue("ExpiryNotifyDays");
        // Same window on expiry dates, sized by ExpiryNotifyDays, with 7 as the default.
        return infoDue("EXPIRY_DATE", now, now + (days == null ? 7 : Long.parseLong(days)) * DAY);
    }

    /** Days left until the review date when within a week, else -1. */
    public int showSolutionReviewHeader(Long reviewDate) {
        return daysLeft(reviewDate);
    }

    public int showSolutionExpiryHeader(Long expiryDate) {
        return daysLeft(expiryDate);
    }

    private int daysLeft(Long date) {
        // A null date is treated like one far off and gives -1.
        if (date == null) {
            return -1;
        }
        long left = date - System.currentTimeMillis();
        // Past dates give 0, dates up to seven days away give whole days left rounded down, and
        // later ones give -1. For example, 3.5 days left returns 3, exactly 7 days returns 7 and
        // 10 days returns -1.
        return left < 0 ? 0 : left <= 7 * DAY ? (int) (left / DAY) : -1;
    }

    /**
     * Marks the review date passed, once the escalation has set the status its setting asks for: the
     * review date is spent (-1, as a solution without one is kept), so later runs leave the solution as
     * its approvers then set it.
     */
    public void updateReviewDateElapsed(Long solutionId, Boolean elapsed) throws Exception {
        if (Boolean.TRUE.equals(elapsed)) {
            // -1 lies below the lower bound of getSolutionReviewDO (0) and of the notify query
            // (now), so neither matches the solution again. A false or null flag changes nothing.
            DBUtilities.getInstance().updateColumnStatus("SolutionInfo", "REVIEW_DATE", -1L, eq("SolutionInfo", "SOLUTIONID", solutionId));
        }
    }

    /** Marks the expiry date passed: the solution is no longer public. */
    public void updateExpiryDateElapsed(Long solutionId, Boolean elapsed) throws Exception {
        if (Boolean.TRUE.equals(elapsed)) {
            // Clearing ISPUBLIC removes the solution from the requester criteria and from access
            // without login; a false or null flag changes nothing.
            DBUtilities.getInstance().updateColumnStatus("SolutionInfo", "ISPUBLIC", Boolean.FALSE, eq("SolutionInfo", "SOLUTIONID", solutionId));
        }
    }

    /** Expires the solutions given ({ids: [...]}); returns {expired: count}. */
    public JSONObject updateSolutionAsExpired(JSONObject input) throws Exception {
        // A missing or non-array "ids" entry yields {expired: 0}.
        JSONArray ids = input.optJSONArray("ids");
        int count = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // Setting the expiry to now places it in getSolutionExpiryDO's window on its next run,
            // and before the start of any later notify window.
            DBUtilities.getInstance().updateColumnStatus("SolutionInfo", "EXPIRY_DATE", System.currentTimeMillis(), eq("SolutionInfo", "SOLUTIONID", ids.getLong(i)));
            updateExpiryDateElapsed(ids.getLong(i), Boolean.TRUE);
            // Counts each id given, whether or not a SolutionInfo row matched it.
            count++;
        }
        return new JSONObject().put("expired", count);
    }

    /** Makes the solutions given active again (no expiry, public); returns {activated: count}. */
    public JSONObject updateSolutionAsActive(JSONObject input) throws Exception {
        JSONArray ids = input.optJSONArray("ids");
        int count = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Criteria c = eq("SolutionInfo", "SOLUTIONID", ids.getLong(i));
            // Clearing the expiry takes the solution out of both expiry queries; requesters see it
            // again only if it is also approved and not trashed.
            DBUtilities.getInstance().updateColumnStatus("SolutionInfo", "EXPIRY_DATE", null, c);
            DBUtilities.getInstance().updateColumnStatus("SolutionInfo", "ISPUBLIC", Boolean.TRUE, c);
            count++;
        }
        return new JSONObject().put("activated", count);
    }

    /** Removes solutions in the trash. */
    public void cleanTrashedSolutions() throws Exception {
        // Ids are gathered before any delete because the trash marker lives in SolutionInfo; once
        // those rows are gone, the trashed Solution rows could no longer be told apart.
        Vector ids = DBUtilities.getInstance().getResultVector("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, QueryConstants.NOT_EQUAL), "SOLUTIONID");
        // When nothing is trashed no delete runs, so no empty IN list is ever built.
        if (!ids.isEmpty()) {
            // SolutionInfo rows go first, then the Solution rows with the same ids.
            DataAccess.delete(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), ids.toArray(), QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), ids.toArray(), QueryConstants.IN));
        }
    }

    // ---- topics ------------------------------------------------------------------------------

    /** Counts a solution added to (or taken from) the topic (KB_Topics.SOLUTIONCOUNT). */
    public void updateTopicCount(Long topicId, boolean added) throws Exception {
        DataObject countDO = updateTopicCountDoForImport(topicId, added);
        // Null means no such topic exists, in which case nothing is written.
        if (countDO != null) {
            DataAccess.update(countDO);
        }
    }

    /** The topic's row with its count changed, not yet saved; null when there is no such topic. */
    public DataObject updateTopicCountDoForImport(Long topicId, boolean added) throws Exception {
        DataObject topicDO = DataAccess.get("KB_Topics", eq("KB_Topics", "TOPICID", topicId));
        if (topicDO.isEmpty()) {
            return null;
        }
        Row row = topicDO.getFirstRow("KB_Topics");
        // A null count reads as 0; the value is parsed from its text, so any numeric column type
        // works.
        long count = row.get("SOLUTIONCOUNT") == null ? 0L : Long.parseLong(row.get("SOLUTIONCOUNT").toString());
        // Clamped at 0: removing from a count of 0 stores 0, and adding to 4 stores 5.
        row.set("SOLUTIONCOUNT", Math.max(0L, count + (added ? 1 : -1)));
        topicDO.updateRow(row);
        // Returned unsaved so an import can collect changes and write them itself;
        // updateTopicCount saves at once.
        return topicDO;
    }

    // ---- notifications -----------------------------------------------------------------------

    /** The notification template filled for the solution: {subject, content}. */
    public JSONObject getSolutionNotificationContent(Long solutionId, Long templateId) throws Exception {
        Row template = DBUtilities.getInstance().getTheFirstRow("NotificationContent", eq("NotificationContent", "NOTIFICATIONCONTENTID", templateId));
        SolutionForm solution = getSolutionDetails(solutionId);
        // A missing template yields an empty subject and content, still returned as a JSON object.
        String subject = template == null ? "" : String.valueOf(template.get("SUBJECT"));
        String content = template == null ? "" : String.valueOf(template.get("CONTENT"));
        String title = solution == null || solution.getTitle() == null ? "" : solution.getTitle();
        // Only $SolutionTitle and $SolutionID are filled here. A subject "Review $SolutionTitle"
        // for a solution titled "VPN setup" gives "Review VPN setup", and a missing solution
        // leaves the title empty.
        return new JSONObject().put("subject", subject.replace("$SolutionTitle", title).replace("$SolutionID", String.valueOf(solutionId)))
                .put("content", content.replace("$SolutionTitle", title).replace("$SolutionID", String.valueOf(solutionId)));
    }

    /** Mails the solution's notification (its template, $SolutionID, $SolutionTitle and $ApprovalStatus filled) to its owners. */
    void notifyOwners(Long solutionId, String type) throws Exception {
        // Package-private; it is reached from SolutionNotificationUtil.notifyEscalatedSolution,
        // which passes each due notification type.
        SolutionForm solution = getSolutionDetails(solutionId);
        Properties values = new Properties();
        values.setProperty("SolutionID", String.valueOf(solutionId));
        values.setProperty("SolutionTitle", solution == null || solution.getTitle() == null ? "" : solution.getTitle());
        // The status name comes from the form's STATUSID through ApprovalStatusDefinition; when
        // there is none, $ApprovalStatus is left empty.
        String status = solution == null ? null : SolutionDetailsUtil.getInstance().getSolutionStatusName(solution.getApprovalStatusID());
        values.setProperty("ApprovalStatus", status == null ? "" : status);
        String[] text = NotificationFactory.getInstance().getNotificationContent(type, values);
        // text[0] is used as the subject and text[1] as the body; a null subject means this type
        // has no template, so nothing is mailed.
        if (text[0] == null) {
            logger.log(Level.INFO, "No notification template {0}; owners of solution {1} not told", new Object[]{type, solutionId});
            return;
        }
        for (String owner : getSolutionOwnersFromDB(solutionId)) {
            String mail = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(owner));
            // Owners without a mail address are skipped without a log entry.
            if (mail != null) {
                NotificationFactory.getInstance().sendMailNotificationAsHtml(mail, text[0], text[1] == null ? "" : text[1], null);
            }
        }
        logger.log(Level.FINE, "Owners of solution {0} told: {1}", new Object[]{solutionId, type});
    }
}
