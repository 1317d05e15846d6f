/*
 * Resolves which life cycle a record follows and reads that life cycle's nodes and transitions
 * from the database into LifeCycleInstanceData. getInstance picks the module subclass, which
 * answers record-specific lookups through the abstract methods. getLifeCycleIDForEntity prefers
 * the record's own life cycle and falls back to its template's published one. getNextValidNodes
 * and getDefaultNodeEntityValueInTemplate build on that lookup and walk transitions out of a node,
 * with the start and end nodes carried as negative sentinel IDs. Per-request state travels on the
 * APIRequest as a LifeCycleTransientObject created on first use.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.transformer.RuleActionTransformer;
import com.calvodex.sdpod.v3api.transformer.WFRuleTransformer;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's life cycles: which life cycle a record follows (by its template), the nodes
 * (statuses) a record may move to next, and the life cycle's data read from the database.
 *
 * Tables read: Lifecycle(LIFECYCLEID, NAME, MODULEID, ISENABLED), Lifecycle_Node_Map(LIFECYCLEID,
 * NODEID), Node(NODEID, ENTITY, ENTITYID) where ENTITY "start" and "end" mark the start and end
 * nodes, Transition(TRANSITIONID, LIFECYCLEID, NAME, SOURCE_NODEID, TARGET_NODEID,
 * DURING_MANDATORY_FIELDS), RLC_Template_Association(LIFECYCLEID, TEMPLATEID, ISDRAFT).
 */
public abstract class LifeCycleUtil {

    private static final Logger LOGGER = Logger.getLogger(LifeCycleUtil.class.getName());

    /**
     * Start and end nodes have no ENTITYID of their own, so these negative values are used as
     * their entity IDs in node data, in getStartNode and getEndNode, and when filtering next
     * nodes.
     */
    private static final Long START_NODE_ENTITY_ID = -1L;
    private static final Long END_NODE_ENTITY_ID = -2L;

    /**
     * Set by getInstance after it obtains the subclass instance; the constructor leaves it unset.
     */
    protected String module;

    protected LifeCycleUtil() {
    }

    /**
     * The life cycle util of a module; null for a module without life cycles.
     */
    public static LifeCycleUtil getInstance(String module) throws Exception {
        // Only "request" has a life cycle util. Any other module, including null, gets null, since
        // equals is called on the literal.
        if ("request".equals(module)) { //No I18N
            LifeCycleUtil util = RequestLifeCycleUtil.getInstance();
            util.module = module;
            return util;
        }
        return null;
    }

    /**
     * The start node every life cycle begins at.
     */
    public static JSONObject getStartNode() {
        return new JSONObject().put("entity_id", START_NODE_ENTITY_ID).put("name", "Start").put("display_name", "sdp.admin.rlc.start.node"); //No I18N
    }

    /**
     * The end node life cycles close at.
     */
    public static JSONObject getEndNode() {
        return new JSONObject().put("entity_id", END_NODE_ENTITY_ID).put("name", "End").put("display_name", "sdp.admin.rlc.end.node"); //No I18N
    }

    public static String getI18NedMessage(String key) {
        // Any exception from the lookup falls back to returning the key unchanged.
        try {
            return SDPAPIUtil.getI18NString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static String getI18NedMessage(String key, String[] args, Long userId) {
        // Same fallback as above, with args passed to the formatted lookup.
        try {
            return SDPAPIUtil.getI18NString(key, args);
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * The life cycle state of the API request, made on first use; null without a request.
     */
    public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest) {
        if (apiRequest == null) {
            return null;
        }
        Object value = apiRequest.getTransientValue(WorkFlowConstants.LIFECYCLE_TRANSIENT_OBJECT);
        // instanceof also rejects null, so a missing value or one of another type is replaced by a
        // fresh object stored under the same key. Later calls on this request then return that
        // same object.
        if (!(value instanceof LifeCycleTransientObject)) {
            LifeCycleTransientObject transObj = new LifeCycleTransientObject();
            transObj.setConvenienceOperation(apiRequest.convenienceOperationName);
            apiRequest.setTransientValue(WorkFlowConstants.LIFECYCLE_TRANSIENT_OBJECT, transObj);
            value = transObj;
        }
        return (LifeCycleTransientObject) value;
    }

    /**
     * Reads a life cycle: its nodes and transitions; null when it does not exist.
     */
    public LifeCycleInstanceData getLifeCycleInstanceData(Long lifeCycleID) throws Exception {
        if (lifeCycleID == null) {
            return null;
        }
        // Returns null before any node query when no Lifecycle row matches the ID.
        Row lcRow = DataAccessUtil.getInstance().get("Lifecycle", new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID, 0)).getRow("Lifecycle");
        if (lcRow == null) {
            return null;
        }
        LifeCycleInstanceData data = new LifeCycleInstanceData(lifeCycleID, lcRow.getString("NAME"));
        SelectQuery nodeQuery = new SelectQueryImpl(Table.getTable("Node"));
        // Nodes are reached through Lifecycle_Node_Map, so only nodes mapped to this life cycle
        // are read.
        nodeQuery.addJoin(new Join("Node", "Lifecycle_Node_Map", new String[]{"NODEID"}, new String[]{"NODEID"}, 2));
        nodeQuery.addSelectColumn(Column.getColumn("Node", "*"));
        nodeQuery.addSelectColumn(Column.getColumn("Lifecycle_Node_Map", "*"));
        nodeQuery.setCriteria(new Criteria(Column.getColumn("Lifecycle_Node_Map", "LIFECYCLEID"), lifeCycleID, 0));
        DataObject nodeDO = DataAccessUtil.getInstance().get(nodeQuery);
        if (nodeDO != null && nodeDO.containsTable("Node")) {
            Iterator rows = nodeDO.getRows("Node");
            while (rows.hasNext()) {
                Row node = (Row) rows.next();
                String kind = node.getString("ENTITY");
                // An ENTITY of "start" or "end", in any case, maps to the sentinels, and any other
                // node uses its ENTITYID. For example, a "Start" row gets -1, while a status node
                // with ENTITYID 5 gets 5.
                Long entityID = "start".equalsIgnoreCase(kind) ? START_NODE_ENTITY_ID : "end".equalsIgnoreCase(kind) ? END_NODE_ENTITY_ID : node.getLong("ENTITYID"); //No I18N
                data.addNode(node.getLong("NODEID"), entityID);
            }
        }
        DataObject transitionDO = DataAccessUtil.getInstance().get("Transition", new Criteria(Column.getColumn("Transition", "LIFECYCLEID"), lifeCycleID, 0));
        if (transitionDO != null && transitionDO.containsTable("Transition")) {
            Iterator rows = transitionDO.getRows("Transition");
            while (rows.hasNext()) {
                Row transition = (Row) rows.next();
                Object mandatory = transition.get("DURING_MANDATORY_FIELDS");
                // A null or blank column gives an empty array. Any other text must be a JSON
                // array, because the JSONArray constructor throws otherwise and the whole read
                // fails.
                JSONArray mandatoryFields = mandatory == null || mandatory.toString().trim().isEmpty() ? new JSONArray() : new JSONArray(mandatory.toString());
                // Transitions name their source and target by NODEID, not by entity ID.
                data.addTransition(transition.getLong("TRANSITIONID"), transition.getString("NAME"), transition.getLong("SOURCE_NODEID"), transition.getLong("TARGET_NODEID"), mandatoryFields);
            }
        }
        return data;
    }

    /**
     * The published life cycle of a template, read afresh.
     */
    public Long getLifeCycleForTemplate(Long templateID) throws Exception {
        if (templateID == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("RLC_Template_Association"));
        query.addJoin(new Join("RLC_Template_Association", "Lifecycle", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 2));
        query.addSelectColumn(Column.getColumn("RLC_Template_Association", "*"));
        query.addSelectColumn(Column.getColumn("Lifecycle", "*"));
        // Only a published (non-draft) association counts, and only when its life cycle is
        // enabled. A template whose only association is a draft, or whose life cycle is disabled,
        // yields null.
        Criteria criteria = new Criteria(Column.getColumn("RLC_Template_Association", "TEMPLATEID"), templateID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"), false, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), true, 0));
        query.setCriteria(criteria);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (dobj != null && dobj.containsTable("RLC_Template_Association")) {
            // If several rows match, the first one returned is used.
            return (Long) dobj.getFirstValue("RLC_Template_Association", "LIFECYCLEID");
        }
        return null;
    }

    /**
     * A null template and a template without a published life cycle both give null through these
     * two steps.
     */
    public LifeCycleInstanceData getLifeCycleInstanceDataForTemplate(Long templateID) throws Exception {
        return getLifeCycleInstanceData(getLifeCycleForTemplate(templateID));
    }

    /**
     * The life cycle a record follows: its own, else its template's.
     */
    public Long getLifeCycleIDForEntity(Long templateID, Object personalityData) throws Exception {
        // The record's own life cycle wins. The template is consulted only when that is null, and
        // the template ID is derived from the record only when the caller passed none.
        Long lifeCycleID = personalityData == null ? null : getLifeCycleID(personalityData);
        if (lifeCycleID == null) {
            if (templateID == null && personalityData != null) {
                templateID = getTemplateIDForEntity(personalityData);
            }
            // With both IDs null, getLifeCycleForTemplate returns null, and so does this method.
            lifeCycleID = getLifeCycleForTemplate(templateID);
        }
        return lifeCycleID;
    }

    /**
     * The node entities (statuses) a record may move to from the given one; null when the record
     * follows no life cycle, so that any is allowed.
     */
    public ArrayList<Long> getNextValidNodes(Long templateID, Long currentNodeEntityID, Object personalityData) throws Exception {
        // getLifeCycleInstanceData returns null for a null ID or a missing row, which the check
        // below turns into no restriction.
        LifeCycleInstanceData data = getLifeCycleInstanceData(getLifeCycleIDForEntity(templateID, personalityData));
        if (data == null) {
            return null;
        }
        // A record with no current status is treated as sitting at the start node, so its choices
        // are the start node's targets.
        if (currentNodeEntityID == null) {
            currentNodeEntityID = START_NODE_ENTITY_ID;
        }
        ArrayList<Long> next = data.getNextNodeEntityIDs(currentNodeEntityID);
        // Because the arguments are Long, these calls bind to remove(Object) and drop the first
        // matching sentinel rather than an index. For example, targets [5,-2,7] become [5,7].
        next.remove(END_NODE_ENTITY_ID);
        next.remove(START_NODE_ENTITY_ID);
        return next;
    }

    /**
     * The node a record returns to after being put on hold; none by default.
     */
    public Long getNextResumeNodeEntityID(LifeCycleInstanceData lcData, Long currentNodeEntityID, Object personalityData) throws Exception {
        return null;
    }

    /**
     * The node entity a new record of the template starts at: the first one the start node leads
     * to.
     */
    public JSONObject getDefaultNodeEntityValueInTemplate(Long templateID) throws Exception {
        LifeCycleInstanceData data = getLifeCycleInstanceDataForTemplate(templateID);
        if (data == null) {
            return null;
        }
        // Only the first of the start node's targets, in the order getNextNodeEntityIDs returns
        // them, is used. A start node with no targets gives null.
        ArrayList<Long> first = data.getNextNodeEntityIDs(START_NODE_ENTITY_ID);
        return first.isEmpty() ? null : new JSONObject().put("entity_id", first.get(0));
    }

    /**
     * Life cycle names by id.
     */
    public HashMap<Long, String> getLifeCycleNames(Long[] lifeCycleIDs) throws Exception {
        HashMap<Long, String> names = new HashMap<>();
        // One query covers all the IDs, and an ID with no row is simply absent from the map.
        DataObject dobj = DataAccessUtil.getInstance().get("Lifecycle", new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleIDs, 8));
        if (dobj != null && dobj.containsTable("Lifecycle")) {
            Iterator rows = dobj.getRows("Lifecycle");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                names.put(row.getLong("LIFECYCLEID"), row.getString("NAME"));
            }
        }
        return names;
    }

    /**
     * {id, name} of each life cycle, with whether it is enabled when asked.
     */
    public JSONArray getLifeCyclePartialDetails(Long[] lifeCycleIDs, boolean withEnabled) throws Exception {
        JSONArray details = new JSONArray();
        DataObject dobj = DataAccessUtil.getInstance().get("Lifecycle", new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleIDs, 8));
        if (dobj != null && dobj.containsTable("Lifecycle")) {
            Iterator rows = dobj.getRows("Lifecycle");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject detail = new JSONObject().put("id", row.getLong("LIFECYCLEID")).put("name", row.getString("NAME"));
                if (withEnabled) {
                    // An ISENABLED value other than Boolean TRUE, including null, reports false.
                    detail.put("is_enabled", Boolean.TRUE.equals(row.get("ISENABLED")));
                }
                details.put(detail);
            }
        }
        return details;
    }

    /**
     * On publishing, the draft template associations of the life cycle replace the published
     * ones.
     */
    public void handleTemplateAssociationInPublish(LifeCycleBean lcBean, DataObject lcDO, ArrayList<Long> dissociatedTemplates) throws Exception {
        Long lifeCycleID = lcBean.getId();
        // Without an ID, nothing is deleted or updated.
        if (lifeCycleID == null) {
            return;
        }
        Criteria ofLifeCycle = new Criteria(Column.getColumn("RLC_Template_Association", "LIFECYCLEID"), lifeCycleID, 0);
        // The delete must run before the update, because the update turns every remaining row of
        // this life cycle into a published one. Reversing the two steps would delete the drafts
        // just published. Between the two calls, the life cycle has no published association.
        DataAccessUtil.getInstance().delete(ofLifeCycle.and(new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"), false, 0)));
        UpdateQuery publish = new UpdateQueryImpl("RLC_Template_Association");
        publish.setUpdateColumn("ISDRAFT", false);
        publish.setCriteria(ofLifeCycle);
        DataAccessUtil.getInstance().update(publish);
    }

    /**
     * Fills a node's details for display; the base adds nothing beyond its entity id.
     */
    public void getEntityBasedNodeDetails(JSONObject node, Long userId) throws Exception {
        // Only start and end nodes get a name here. Other nodes are left as given, and a node
        // without entity_id is untouched.
        if (node != null && node.has("entity_id")) {
            Long entityID = node.getLong("entity_id");
            if (START_NODE_ENTITY_ID.equals(entityID)) {
                node.put("name", getStartNode().getString("name"));
            } else if (END_NODE_ENTITY_ID.equals(entityID)) {
                node.put("name", getEndNode().getString("name"));
            }
        }
    }

    /**
     * Transient values handed to internal calls made for a life cycle.
     */
    public HashMap getTransientObjectAsMap(APIRequest apiRequest) throws Exception {
        HashMap map = new HashMap();
        // This call also creates and stores the transient object on the request when absent, so
        // the map is empty only when apiRequest is null.
        LifeCycleTransientObject transObj = getLifeCycleTransientObject(apiRequest);
        if (transObj != null) {
            map.put(WorkFlowConstants.LIFECYCLE_TRANSIENT_OBJECT, transObj);
        }
        return map;
    }

    /**
     * The transformer of a life cycle's rules of the given kind.
     */
    public WFRuleTransformer getRuleTransformer(String forType) {
        // Built on the subclass's rule entity; a null entity gives a null transformer, here and in
        // getRuleActionTransformer.
        Entity ruleEntity = getLifeCycleRuleEntity();
        return ruleEntity == null ? null : new WFRuleTransformer(ruleEntity);
    }

    public RuleActionTransformer getRuleActionTransformer() {
        Entity ruleEntity = getLifeCycleRuleEntity();
        return ruleEntity == null ? null : new RuleActionTransformer(ruleEntity);
    }

    /**
     * Hook run before a life cycle's transitions are processed.
     */
    protected void checkAndUpdateTransitionDetails(LifeCycleBean lcBean) throws Exception {
        LOGGER.log(Level.FINE, "Processing transitions of life cycle {0}", lcBean.getId()); //No I18N
    }

    /* ---------------- What each module tells ---------------- */

    public abstract Long getLifeCycleID(Object personalityData) throws Exception;

    protected abstract Long getTemplateIDForEntity(Object personalityData) throws Exception;

    protected abstract Long getCurrentNodeEntityValue(Object personalityData) throws Exception;

    public abstract Entity getNodeEntity();

    public abstract Field getTemplateAssociationField();

    public abstract Entity getLifeCycleRuleEntity();

    public abstract EntityRuleValidator getEntityRuleValidator(Entity entity);

    /**
     * The base denies every convenience operation.
     */
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception {
        return false;
    }

    protected JSONArray getFieldsRequriedForConnectedNodesAPI(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo) {
        // The base asks only for the id and name of connected nodes, whatever the life cycle, node
        // or list info.
        return new JSONArray().put("id").put("name"); //No I18N
    }
}
