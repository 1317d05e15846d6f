/*
 * Adds request life cycles in two stages. First, the input's transitions are copied into
 * transition beans and a graph, and the whole is validated; only then does the default add store
 * the life cycle row. Second, its nodes, transitions and template associations are written in one
 * JDBC transaction, and a failure there removes the life cycle row and reports only the error.
 * Reading a life cycle adds its transitions from the life cycle instance data and its template ids
 * from the association table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleGraph;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleValidationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the request life cycle entity: a new life cycle is checked by the life cycle
 * validation, then stored with its nodes (statuses, start and end), transitions and templates.
 */
public class RequestLifeCycleHandler extends DefaultEntityHandler
{
    private static final Logger LOGGER = Logger.getLogger(RequestLifeCycleHandler.class.getName());

    public RequestLifeCycleHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public void add(APIRequest apiRequest)
    {
        ArrayList<TransitionBean> transitions = new ArrayList<>();
        JSONArray templates;
        try {
            EntityBeanObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
            // Input that is missing or is not a life cycle bean fails with 4012, naming the
            // entity.
            if (!(input instanceof LifeCycleBean)) {
                throw new SDPAPIException(4012, entity.getName());
            }
            LifeCycleBean lcBean = (LifeCycleBean) input;
            // An absent template list becomes an empty array, so templates is never null when
            // saveGraph walks it.
            if (lcBean.getTemplateAssociation() == null) {
                lcBean.put("templates", new JSONArray());
            }
            templates = lcBean.getTemplateAssociation();
            LifeCycleGraph graph = new LifeCycleGraph();
            JSONArray given = lcBean.optJSONArray("transitions");
            // No transitions array means no transitions; each given object is copied key by key
            // into a new transition bean.
            for (int i = 0; given != null && i < given.length(); i++) {
                TransitionBean transition = new TransitionBean();
                JSONObject t = given.getJSONObject(i);
                for (String key : t.keySet()) {
                    transition.put(key, t.get(key));
                }
                // A transition without both a source and a target node entity fails with 4012 for
                // "transitions".
                if (transition.getSourceNodeEntityID() == null || transition.getTargetNodeEntityID() == null) {
                    throw new SDPAPIException(4012, "transitions");
                }
                graph.addTransition(transition.getSourceNodeEntityID(), transition.getTargetNodeEntityID());
                transitions.add(transition);
            }
            EntityMessages em = new EntityMessages();
            // The validation writes its findings into em; nothing has been stored yet.
            RequestLifeCycleValidationUtil.getInstance().validateLifeCycle(lcBean, graph, transitions, em);
            if (em.getFinalStatus() == MessageType.FAILED) {
                // Only the first failed message is reported, with its text and field.
                Message failed = em.getMessages().stream().filter(m -> m.getType() == MessageType.FAILED).findFirst().get();
                throw new SDPAPIException(failed.getMessage(), 4001, failed.getField(), true);
            }
        } catch (Exception e) {
            // Any failure in this stage is recorded on the request, and add ends before the
            // default add runs, so no row is written.
            recordFailure(apiRequest, e);
            return;
        }
        super.add(apiRequest);
        // No entity id means the default add stored no life cycle, so there is no graph to save.
        if (apiRequest.entityId == null) {
            return;
        }
        try {
            // The graph is saved only after the default add, since its rows refer to the new life
            // cycle id.
            saveGraph(apiRequest.entityId, transitions, templates);
            // The stored record is read back and transformed, so the response shows what was
            // written.
            EntityBeanObject out = get(apiRequest.entityId, getEntityDO(apiRequest.entityId));
            transform(out, null, apiRequest);
            apiRequest.er.setData(out);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Life cycle " + apiRequest.entityId + " not stored", e); //No I18N
            // The failure alone is reported, so the call fails as a whole and its transaction is undone.
            apiRequest.er = null;
            recordFailure(apiRequest, e);
        }
    }

    /**
     * The life cycle with its transitions (source and target node entities, during-mandatory
     * fields) and its templates.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // A null bean, or a data object without a Lifecycle row, is returned as the base built it.
        if (bean == null || dobj.getFirstRow("Lifecycle") == null) {
            return bean;
        }
        Long id = (Long) dobj.getFirstRow("Lifecycle").get("LIFECYCLEID");
        LifeCycleInstanceData data = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(id);
        // Missing instance data gives an empty transitions array rather than leaving out the key.
        bean.put("transitions", data == null ? new JSONArray() : new JSONArray(data.getAllTransitions()));
        JSONArray templates = new JSONArray();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"TEMPLATEID\" FROM \"RLC_TEMPLATE_ASSOCIATION\" WHERE \"LIFECYCLEID\" = ?")) { //No I18N
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each template comes back as {"id": n}, the same shape saveGraph reads from
                    // the input.
                    templates.put(new JSONObject().put("id", rs.getLong(1)));
                }
            }
        }
        bean.put("templates", templates);
        return bean;
    }

    /**
     * Stores a node for each node entity, the transitions between them and the template associations.
     */
    private void saveGraph(Long lifeCycleID, ArrayList<TransitionBean> transitions, JSONArray templates) throws Exception
    {
        // The start and end node entity ids decide a node's kind: start, end, or status for any
        // other entity.
        Long start = LifeCycleUtil.getStartNode().getLong("entity_id");
        Long end = LifeCycleUtil.getEndNode().getLong("entity_id");
        // Maps a node entity id to its generated NODE id, so an entity met in several transitions
        // gets one node. For example, A→B and B→C write three NODE rows, three LIFECYCLE_NODE_MAP
        // rows and two TRANSITION rows.
        HashMap<Long, Long> nodeIDs = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // Auto-commit is off so the nodes, transitions and template associations are committed
            // together or not at all.
            con.setAutoCommit(false);
            try {
            for (TransitionBean transition : transitions) {
                Long[] pair = {transition.getSourceNodeEntityID(), transition.getTargetNodeEntityID()};
                for (Long entityID : pair) {
                    if (nodeIDs.containsKey(entityID)) {
                        continue;
                    }
                    try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"NODE\" (\"ENTITY\", \"ENTITYID\") VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) { //No I18N
                        ps.setString(1, entityID.equals(start) ? "start" : entityID.equals(end) ? "end" : "status"); //No I18N
                        ps.setLong(2, entityID);
                        ps.executeUpdate();
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            rs.next();
                            nodeIDs.put(entityID, rs.getLong(1));
                        }
                    }
                    try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"LIFECYCLE_NODE_MAP\" (\"LIFECYCLEID\", \"NODEID\") VALUES (?, ?)")) { //No I18N
                        ps.setLong(1, lifeCycleID);
                        ps.setLong(2, nodeIDs.get(entityID));
                        ps.executeUpdate();
                    }
                }
                JSONArray mandatory = transition.getDuringMandatoryFields();
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"TRANSITION\" (\"NAME\", \"LIFECYCLEID\", \"SOURCE_NODEID\", \"TARGET_NODEID\", \"DURING_MANDATORY_FIELDS\") VALUES (?, ?, ?, ?, ?)")) { //No I18N
                    ps.setString(1, transition.optString("name", null));
                    ps.setLong(2, lifeCycleID);
                    // The source and target columns take the node ids generated above for the
                    // pair's two entities.
                    ps.setLong(3, nodeIDs.get(pair[0]));
                    ps.setLong(4, nodeIDs.get(pair[1]));
                    // The during-mandatory fields are stored as JSON text, or null when the
                    // transition has none.
                    ps.setString(5, mandatory == null ? null : mandatory.toString());
                    ps.executeUpdate();
                }
            }
            for (int i = 0; i < templates.length(); i++) {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"RLC_TEMPLATE_ASSOCIATION\" (\"LIFECYCLEID\", \"TEMPLATEID\", \"ISDRAFT\") VALUES (?, ?, FALSE)")) { //No I18N
                    ps.setLong(1, lifeCycleID);
                    ps.setLong(2, templates.getJSONObject(i).getLong("id"));
                    ps.executeUpdate();
                }
            }
            con.commit();
            } catch (Exception e) {
                // After the rollback, the life cycle row that the default add stored earlier is
                // deleted and committed on its own. The error is then rethrown so add reports the
                // failure.
                con.rollback();
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM \"LIFECYCLE\" WHERE \"LIFECYCLEID\" = ?")) { //No I18N
                    ps.setLong(1, lifeCycleID);
                    ps.executeUpdate();
                }
                con.commit();
                throw e;
            } finally {
                // Auto-commit is restored whether the save succeeded or failed, before the
                // connection is closed.
                con.setAutoCommit(true);
            }
        }
        LOGGER.log(Level.INFO, "Life cycle {0} stored with {1} transitions", new Object[]{lifeCycleID, transitions.size()}); //No I18N
    }
}
