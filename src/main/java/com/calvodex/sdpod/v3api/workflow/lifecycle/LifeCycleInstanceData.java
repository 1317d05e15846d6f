/*
 * Holds one life cycle as two ordered maps: nodes, each standing for an entity such as a status,
 * and transitions between node ids. Queries take entity ids and resolve each transition's nodes
 * through the node map at query time. Each transition bean, however, fixes its node entities when
 * addTransition runs, so every node should be added before the transitions that use it.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleGraph;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A published life cycle as the engine uses it: its nodes (node id to the entity, such as a
 * status, it stands for) and transitions between nodes.
 *
 * Each transition is handed out as a TransitionBean holding id, name, source_node and target_node
 * ({id} of the node), source_node_entity and target_node_entity ({id} of the entity) and
 * during_mandatory_fields.
 */
public class LifeCycleInstanceData {

    private final Long lifeCycleID;
    private final String name;
    /**
     * Node id to entity id, in insertion order, which getAllNodeEntityIDs and getGraph follow.
     */
    private final Map<Long, Long> nodeEntityIDs = new LinkedHashMap<>();
    private final Map<Long, TransitionBean> transitions = new LinkedHashMap<>();
    /**
     * Transition id to the pair [source node id, target node id]. Entity ids are looked up from
     * this pair on every query.
     */
    private final Map<Long, Long[]> transitionNodes = new LinkedHashMap<>();

    public LifeCycleInstanceData(Long lifeCycleID, String name) {
        this.lifeCycleID = lifeCycleID;
        this.name = name;
    }

    public Long getLifeCycleID() {
        return lifeCycleID;
    }

    public String getName() {
        return name;
    }

    /**
     * The life cycle as a bean: its id and name.
     */
    public LifeCycleBean getLifeCycleBean() {
        LifeCycleBean bean = new LifeCycleBean();
        bean.put("id", lifeCycleID);
        // Stores JSONObject.NULL rather than null, because org.json's put with a null value
        // removes the key. The name key is therefore always present.
        bean.put("name", name == null ? JSONObject.NULL : name);
        return bean;
    }

    public void addNode(Long nodeID, Long nodeEntityID) {
        nodeEntityIDs.put(nodeID, nodeEntityID);
    }

    /**
     * Adds a transition between two nodes of the life cycle.
     */
    public void addTransition(Long transitionID, String transitionName, Long sourceNodeID, Long targetNodeID, JSONArray duringMandatoryFields) {
        TransitionBean bean = new TransitionBean();
        bean.put("id", transitionID);
        bean.put("name", transitionName == null ? JSONObject.NULL : transitionName);
        bean.put("source_node", new JSONObject().put("id", sourceNodeID));
        bean.put("target_node", new JSONObject().put("id", targetNodeID));
        // These are resolved now. A node added later leaves this bean's entity fields as NULL,
        // even though the entity queries below would find that node.
        Long sourceEntity = nodeEntityIDs.get(sourceNodeID);
        Long targetEntity = nodeEntityIDs.get(targetNodeID);
        bean.put("source_node_entity", sourceEntity == null ? JSONObject.NULL : new JSONObject().put("id", sourceEntity));
        bean.put("target_node_entity", targetEntity == null ? JSONObject.NULL : new JSONObject().put("id", targetEntity));
        // A null list becomes an empty array, so the bean always holds an array under this key.
        bean.put("during_mandatory_fields", duringMandatoryFields == null ? new JSONArray() : duringMandatoryFields);
        // Re-adding a transition id replaces its bean and node pair. LinkedHashMap keeps the id's
        // original position in the order.
        transitions.put(transitionID, bean);
        transitionNodes.put(transitionID, new Long[]{sourceNodeID, targetNodeID});
    }

    /**
     * The entity (such as the status) a node stands for.
     */
    public Long getNodeEntityID(Long nodeID) {
        return nodeEntityIDs.get(nodeID);
    }

    /**
     * This is a copy. It may hold the same entity twice if two nodes stand for it.
     */
    public ArrayList<Long> getAllNodeEntityIDs() {
        return new ArrayList<>(nodeEntityIDs.values());
    }

    public TransitionBean getTransitionBeanFromMap(Long transitionID) {
        // A null id gives null rather than looking up a null key.
        return transitionID == null ? null : transitions.get(transitionID);
    }

    public ArrayList<TransitionBean> getAllTransitions() {
        return new ArrayList<>(transitions.values());
    }

    /**
     * The transitions leaving the node of the given entity, in order.
     */
    public ArrayList<TransitionBean> getOutgoingTransitions(Long nodeEntityID) {
        ArrayList<TransitionBean> list = new ArrayList<>();
        for (Map.Entry<Long, Long[]> e : transitionNodes.entrySet()) {
            // Compares the entity of each transition's source node with the argument. If two nodes
            // stand for the same entity, transitions from both are returned, and a null argument
            // gives an empty list.
            if (nodeEntityID != null && nodeEntityID.equals(nodeEntityIDs.get(e.getValue()[0]))) {
                list.add(transitions.get(e.getKey()));
            }
        }
        return list;
    }

    /**
     * The entities the node of the given entity leads to.
     */
    public ArrayList<Long> getNextNodeEntityIDs(Long nodeEntityID) {
        ArrayList<Long> list = new ArrayList<>();
        for (Long[] nodes : transitionNodes.values()) {
            // Targets are deduplicated in first-seen order, and targets whose node has no entity
            // are skipped. For example, transitions from entity 1 to 2, 1 to 3 and 1 to 2 again
            // give [2, 3].
            if (nodeEntityID != null && nodeEntityID.equals(nodeEntityIDs.get(nodes[0]))) {
                Long target = nodeEntityIDs.get(nodes[1]);
                if (target != null && !list.contains(target)) {
                    list.add(target);
                }
            }
        }
        return list;
    }

    /**
     * The transition from the node of one entity to the node of another; null when none.
     */
    public Long getTransitionIDForNodePair(Long sourceNodeEntityID, Long targetNodeEntityID) {
        // Returns the first matching transition in insertion order. This is the same scan that
        // getNextNodeEntityIDs makes, so any target that method lists has a transition here.
        for (Map.Entry<Long, Long[]> e : transitionNodes.entrySet()) {
            if (sourceNodeEntityID != null && sourceNodeEntityID.equals(nodeEntityIDs.get(e.getValue()[0]))
                    && targetNodeEntityID != null && targetNodeEntityID.equals(nodeEntityIDs.get(e.getValue()[1]))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The entities whose nodes lead to the end node.
     */
    public ArrayList<Long> getNodeEntityIdsConnectedToEnd() {
        // Unlike getNextNodeEntityIDs, sources are not deduplicated, and a source node with no
        // entity adds null. For example, transitions 2 to end, 3 to end and 2 to end again give
        // [2, 3, 2].
        Long end = LifeCycleUtil.getEndNode().getLong("entity_id");
        ArrayList<Long> list = new ArrayList<>();
        for (Long[] nodes : transitionNodes.values()) {
            if (end.equals(nodeEntityIDs.get(nodes[1]))) {
                list.add(nodeEntityIDs.get(nodes[0]));
            }
        }
        return list;
    }

    public Long getSourceNodeEntityID(Long transitionID) {
        Long[] nodes = transitionNodes.get(transitionID);
        // Null for an unknown transition, and also when its source node has no entity.
        return nodes == null ? null : nodeEntityIDs.get(nodes[0]);
    }

    public Long getTargetNodeEntityID(Long transitionID) {
        Long[] nodes = transitionNodes.get(transitionID);
        return nodes == null ? null : nodeEntityIDs.get(nodes[1]);
    }

    public LifeCycleGraph getGraph() {
        LifeCycleGraph graph = new LifeCycleGraph();
        // Adds every node entity first, then one edge per transition by entity id. That id is null
        // for a node that has no entity.
        nodeEntityIDs.values().forEach(graph::addNode);
        for (Long[] nodes : transitionNodes.values()) {
            graph.addTransition(nodeEntityIDs.get(nodes[0]), nodeEntityIDs.get(nodes[1]));
        }
        return graph;
    }
}
