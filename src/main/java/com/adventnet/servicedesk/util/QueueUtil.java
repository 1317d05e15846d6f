/*
 * Looks up and maintains support groups (QueueDefinition) and their technician mappings
 * (Queue_Technician). Every group listing passes through notDeleted(), so soft-deleted groups
 * never appear. Site-aware listings narrow by SITEID, and access checks use the signed-in user's
 * site mapping from ServiceDeskUtil. API validation resolves a group by id or by name, then
 * rejects it when it is inactive or belongs to another site. Deletion flags the group, and
 * separate helpers remove or clear rows that refer to it.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Support groups (QueueDefinition) and their technicians (Queue_Technician): names, sites,
 * lookups by name, validation of a group given to the API, and clean-up when a group goes.
 */
public class QueueUtil {

    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static QueueUtil queueUtil = null;

    private QueueUtil() {
    }

    public static synchronized QueueUtil getInstance() {
        if (queueUtil == null) {
            queueUtil = new QueueUtil();
        }
        return queueUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static Criteria notDeleted() {
        // NOT_EQUAL alone would not match rows whose ISDELETED is NULL in SQL, so the explicit
        // null check keeps those rows as not deleted.
        return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
    }

    /** Group id to name of every group. */
    public Hashtable getAllQueues() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", notDeleted(), "QUEUEID", "QUEUENAME");
    }

    /** Groups of the site (every group for null). */
    public Hashtable getAllQueues(Long siteId) throws Exception {
        return getAllQueues(siteId, Boolean.FALSE);
    }

    /** Groups of the site; with includeNoSite, also the groups of no site. */
    public Hashtable getAllQueues(Long siteId, Boolean includeNoSite) throws Exception {
        // A null site returns every group whatever includeNoSite says.
        if (siteId == null) {
            return getAllQueues();
        }
        Criteria site = eq("QueueDefinition", "SITEID", siteId);
        if (Boolean.TRUE.equals(includeNoSite)) {
            // Groups with no site are added only on request, e.g. site 2 with includeNoSite true
            // gives SITEID = 2 or SITEID is null.
            site = site.or(eq("QueueDefinition", "SITEID", null));
        }
        return DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", notDeleted().and(site), "QUEUEID", "QUEUENAME");
    }

    /** The groups (of the site, or all for -1). */
    public DataObject getAllQueuesDO(Long siteId) throws Exception {
        // Both null and -1 mean every site.
        return DataAccess.get("QueueDefinition", siteId == null || siteId == -1L ? notDeleted() : notDeleted().and(eq("QueueDefinition", "SITEID", siteId)));
    }

    /** Group id to "name (site)". */
    public HashMap getAllQueuesWithSite() throws Exception {
        HashMap groups = new HashMap();
        Iterator rows = getAllQueuesDO(-1L).getRows("QueueDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The site name is looked up again for each group, so the cost grows with the number
            // of groups.
            groups.put(row.get("QUEUEID"), getQueueNameWithSite((Long) row.get("SITEID"), (String) row.get("QUEUENAME"), null));
        }
        return groups;
    }

    /** The site's groups (every group where no site is given): group id to name, in id order. */
    public TreeMap getSiteGroupsAsTree(Object siteId) throws Exception {
        TreeMap tree = new TreeMap();
        // The site id is parsed from its text, so Long and String ids both work.
        Hashtable groups = siteId == null ? getAllQueues() : getAllQueues(Long.valueOf(siteId.toString()));
        for (Object id : groups.keySet()) {
            // TreeMap orders the entries by the natural order of the group ids.
            tree.put(id, groups.get(id));
        }
        return tree;
    }

    public String getQueueName(Long queueId) throws Exception {
        // A null id returns null without a read.
        return queueId == null ? null : (String) DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId), "QUEUENAME");
    }

    public String getQueueName(Long queueId, Long helpdeskId) throws Exception {
        return getQueueName(queueId);
    }

    /** The group's name followed by its site's name in brackets (when sites are used). */
    public String getQueueNameWithSite(Long siteId, String queueName, Object helpdeskId) throws Exception {
        String site = siteId == null ? null : ServiceDeskUtil.getInstance().getSiteName(siteId);
        // The suffix needs both a site name and sites switched on; e.g. "Network" in a site named
        // "North" becomes "Network (North)", but stays "Network" when sites are off.
        return site == null || !ServiceDeskUtil.getInstance().isSiteEnabled() ? queueName : queueName + " (" + site + ")";
    }

    /** The id (as text) of the group of that name in the site. */
    public String getQueueID(String queueName, Long siteId) throws Exception {
        // Deleted groups are excluded, so a name freed by a deleted group resolves only to a live
        // group.
        Criteria c = notDeleted().and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL, false));
        if (siteId != null) {
            c = c.and(eq("QueueDefinition", "SITEID", siteId));
        }
        Object id = DBUtilities.getInstance().getResultObject("QueueDefinition", c, "QUEUEID");
        return id == null ? null : id.toString();
    }

    public Long getSiteIDForQueueID(Long queueId) throws Exception {
        return DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId), "SITEID");
    }

    /** Groups of the technician: id to name. */
    public Hashtable getQueuesOfTech(Long techId) throws Exception {
        Hashtable groups = new Hashtable();
        // Mapped groups whose name lookup returns null are left out of the result.
        for (Object id : DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", techId), "QUEUEID")) {
            String name = getQueueName((Long) id);
            if (name != null) {
                groups.put(id, name);
            }
        }
        return groups;
    }

    public DataObject getTechnicianQueueDO(Long techId) throws Exception {
        return DataAccess.get("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", techId));
    }

    public boolean isActiveGroup(Long queueId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId));
        // A group that exists but is flagged deleted counts as inactive; a null flag counts as
        // active.
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED"));
    }

    /** Whether the signed-in user may see the group: an administrator, or the group is in one of the user's sites. */
    public boolean isUserAllowed(Long queueId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Administrators, and users without restricted access, see every group.
        if (sdUtil.isUserContainsRole("SDAdmin") || !sdUtil.isRestrictedAccess()) {
            return true;
        }
        Long site = getSiteIDForQueueID(queueId);
        // A group with no site is visible to every user.
        return site == null || sdUtil.getUserSiteMappingCache(sdUtil.getUserId()).contains(site);
    }

    /** Criteria limiting groups to the signed-in user's sites; null when the user sees every site. */
    public static Criteria getSiteCriteria() throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Null means no site limit, so callers must skip adding it rather than combine null.
        if (!sdUtil.isRestrictedAccess()) {
            return null;
        }
        Vector sites = sdUtil.getUserSiteMappingCache(sdUtil.getUserId());
        return new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN);
    }

    /** Marks the group deleted and removes its technicians. */
    public void handleGroupDeletion(Long queueId) throws Exception {
        // The group is only flagged, so its row and name stay for history; its technician mappings
        // are then removed, while requests keep the group until handleOnDeleteSetNull is called.
        DBUtilities.getInstance().updateColumnStatus("QueueDefinition", "ISDELETED", Boolean.TRUE, eq("QueueDefinition", "QUEUEID", queueId));
        handleOnDeleteCascade(queueId);
    }

    /** Removes the rows that belong to the group alone (its technicians). */
    public void handleOnDeleteCascade(Long queueId) throws Exception {
        DataAccess.delete(eq("Queue_Technician", "QUEUEID", queueId));
    }

    /** Takes the group off the requests that had it. */
    public void handleOnDeleteSetNull(Long queueId) throws Exception {
        // Clears the group column on the matching WorkOrder_Queue rows rather than deleting them.
        DBUtilities.getInstance().updateColumnStatus("WorkOrder_Queue", "QUEUEID", null, eq("WorkOrder_Queue", "QUEUEID", queueId));
    }

    /** The leave notice to the groups of a technician on leave: no template or recipients are kept for it, so it is only logged. */
    public void notifyQueueLeave(Long leaveId, String action) {
        logger.log(Level.INFO, "Leave {0}: {1} (no group notice template)", new Object[]{leaveId, action});
    }

    public void notifyListLeave(Long leaveId, String action) {
        logger.log(Level.INFO, "Leave {0}: {1} (no notification list template)", new Object[]{leaveId, action});
    }

    /** The group the API names ({id} or {name}) if it exists and is in the site; else null. */
    public Long validateAndGetGroupIdForAPI(JSONObject group, Long siteId, Object helpdeskId) throws Exception {
        Long groupId = null;
        // An id takes precedence over a name; an id naming a missing or deleted group is refused
        // at once.
        if (group.has("id") && !group.isNull("id")) {
            groupId = Long.valueOf(group.get("id").toString());
            if (!isActiveGroup(groupId)) {
                return null;
            }
        } else if (group.has("name")) {
            // The name lookup already skips deleted groups and narrows by site when one is given.
            String id = getQueueID(group.getString("name"), siteId);
            groupId = id == null ? null : Long.valueOf(id);
        }
        // The site check applies only when a site is given and sites are enabled; a group with no
        // site passes, e.g. group 3 in site 2 checked against site 5 gives null.
        if (groupId != null && siteId != null && ServiceDeskUtil.getInstance().isSiteEnabled()) {
            Long groupSite = getSiteIDForQueueID(groupId);
            if (groupSite != null && !groupSite.equals(siteId)) {
                return null;
            }
        }
        return groupId;
    }

    /** As validateAndGetGroupIdForAPI; the group already on the request is kept as valid. */
    public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject group, Long siteId, Long currentGroupId) throws Exception {
        Long groupId = validateAndGetGroupIdForAPI(group, siteId, null);
        // When validation fails, the id already on the request is still accepted, e.g. a group
        // deleted after it was assigned.
        if (groupId == null && currentGroupId != null && group.has("id") && currentGroupId.toString().equals(group.get("id").toString())) {
            return currentGroupId;
        }
        return groupId;
    }

    public Long validateAndGetGroupId(JSONObject group, Long currentGroupId, Long userId, String module) throws Exception {
        // Validates with no site restriction.
        return validateAndGetGroupIdForWorkOrderAPI(group, null, currentGroupId);
    }

    /** Refuses a default support group that does not exist (or is not in the template's site). */
    public void validateSG(Object oldValues, EntityBeanObject values, EntityOperation operation) throws Exception {
        if (values == null || !values.has("group") || values.isNull("group")) {
            return;
        }
        // The site id is read only when a site object with an id is present; optLong yields 0 for
        // a non-numeric id.
        Long siteId = values.optJSONObject("site") != null && values.getJSONObject("site").has("id") ? values.getJSONObject("site").optLong("id") : null;
        if (validateAndGetGroupIdForAPI(values.getJSONObject("group"), siteId, null) == null) {
            // Reports an invalid value for the group field with code 4001.
            throw new SDPAPIException("sdp.api.error.invalid.value", 4001, "group");
        }
    }
}
