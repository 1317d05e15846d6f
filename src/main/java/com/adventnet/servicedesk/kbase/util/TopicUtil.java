/*
 * Reads and changes the knowledge base topic tree in KB_Topics, where each row points to its
 * parent through PARENTID and is marked as trashed through ISDELETED. It also moves solutions,
 * which belong to a topic through Solution.TOPICID. Lookups run through DataAccess or DBUtilities
 * with equality criteria built by eq(). Moving sub-topics, moving solutions, adjusting counts and
 * clearing preferences are separate calls, so code that deletes or merges a topic must invoke each
 * one it needs.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topics of the knowledge base (KB_Topics with TOPICNAME, PARENTID and ISDELETED), their
 * sub-topics and their solutions.
 */
public class TopicUtil {

    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static TopicUtil topicUtil = null;

    private TopicUtil() {
    }

    public static synchronized TopicUtil getInstance() {
        if (topicUtil == null) {
            topicUtil = new TopicUtil();
        }
        return topicUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    public DataObject getTopicDetailsDob(Long topicId) throws Exception {
        return DataAccess.get("KB_Topics", eq("KB_Topics", "TOPICID", topicId));
    }

    public boolean isTopicExists(Long topicId) throws Exception {
        // True when at least one KB_Topics row has the id.
        return !getTopicDetailsDob(topicId).isEmpty();
    }

    public Boolean isTrashedTopic(Long topicId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("KB_Topics", eq("KB_Topics", "TOPICID", topicId));
        // An unknown topic counts as not trashed. Only an ISDELETED value equal to Boolean.TRUE
        // counts as trashed.
        return row != null && Boolean.TRUE.equals(row.get("ISDELETED"));
    }

    /** Every sub-topic under the topic, at any depth. */
    public ArrayList getSubTopicIds(Long topicId) throws Exception {
        // Breadth-first walk: each parent's children come from one query, so children are listed
        // before grandchildren. The contains check skips ids already seen, which also stops the
        // walk if parent links form a loop. The start topic is left out unless a loop leads back
        // to it. Example: 1 has {2, 3} and 2 has {4}, so the result is [2, 3, 4].
        ArrayList ids = new ArrayList();
        List<Long> pending = new ArrayList<Long>();
        pending.add(topicId);
        while (!pending.isEmpty()) {
            Long parent = pending.remove(0);
            for (Object child : DBUtilities.getInstance().getResultVector("KB_Topics", eq("KB_Topics", "PARENTID", parent), "TOPICID")) {
                if (!ids.contains(child)) {
                    ids.add(child);
                    pending.add((Long) child);
                }
            }
        }
        return ids;
    }

    public Long getSubTopicsCount(Long topicId) throws Exception {
        // Counts only direct children, unlike getSubTopicIds, and includes trashed children
        // because ISDELETED is not tested.
        return (long) DBUtilities.getInstance().getResultVector("KB_Topics", eq("KB_Topics", "PARENTID", topicId), "TOPICID").size();
    }

    public ArrayList<Long> getSolutionIDs(Long topicId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Only solutions filed directly under the topic; those of its sub-topics are not included.
        for (Object id : DBUtilities.getInstance().getResultVector("Solution", eq("Solution", "TOPICID", topicId), "SOLUTIONID")) {
            ids.add((Long) id);
        }
        return ids;
    }

    /** Moves the topic's sub-topics under the new parent. */
    public void changeParentForSubTopics(Long topicId, Long newParentId) throws Exception {
        // One update over every row whose parent is the topic. Only direct children move; their
        // own sub-trees follow them unchanged.
        DBUtilities.getInstance().updateColumnStatus("KB_Topics", "PARENTID", newParentId, eq("KB_Topics", "PARENTID", topicId));
    }

    /** Moves the topic's solutions to the other topic. */
    public void changeTopicForSolutions(Long topicId, Long newTopicId) throws Exception {
        DBUtilities.getInstance().updateColumnStatus("Solution", "TOPICID", newTopicId, eq("Solution", "TOPICID", topicId));
    }

    /** Keeps the topic's solution count in step (a move from one topic to another). */
    public void updateTopicCount(Long fromTopicId, Long toTopicId) throws Exception {
        SolutionUtil.getInstance().updateTopicCount(fromTopicId, false);
        SolutionUtil.getInstance().updateTopicCount(toTopicId, true);
    }

    /** Forgets list-view preferences that name the deleted topic. */
    public void updateUserPreference(Long topicId) throws Exception {
        // Deletes the GlobalConfig rows whose PARAMETER is SOLUTION_TOPIC and whose value is the
        // topic id as text, for every user at once.
        DataAccess.delete(eq("GlobalConfig", "PARAMETER", "SOLUTION_TOPIC").and(eq("GlobalConfig", "PARAMVALUE", String.valueOf(topicId))));
    }

    /** Removes topics in the trash. */
    public void cleanTrashedTopics() throws Exception {
        // Deletes every trashed topic in one call; solutions or sub-topics that still point to
        // them are not changed here.
        DataAccess.delete(eq("KB_Topics", "ISDELETED", Boolean.TRUE));
    }

    /** The topics: [{id, name, parent}]. */
    public JSONArray getAllTopicsJsonArray() throws Exception {
        JSONArray topics = new JSONArray();
        // Only topics that are not in the trash.
        for (JSONObject topic : getAllTopicsJsonObj(false)) {
            topics.put(topic);
        }
        return topics;
    }

    /** The topics (those in the trash, or those not): {id, name, parent}. */
    public JSONObject[] getAllTopicsJsonObj(boolean trashed) throws Exception {
        List<JSONObject> topics = new ArrayList<JSONObject>();
        // Reads the whole table with no criteria and filters in memory. A null ISDELETED counts as
        // not trashed.
        Iterator rows = DataAccess.get("KB_Topics", null).getRows("KB_Topics");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (Boolean.TRUE.equals(row.get("ISDELETED")) == trashed) {
                // org.json drops a key whose value is null, so a topic with no parent gets no
                // "parent" key.
                topics.add(new JSONObject().put("id", row.get("TOPICID")).put("name", row.get("TOPICNAME")).put("parent", row.get("PARENTID")));
            }
        }
        return topics.toArray(new JSONObject[0]);
    }
}
