/*
 * Builds a directed graph of node entity IDs from transitions. addTransition registers both ends
 * through addNode, which keeps nodeEntityIDs free of duplicates and in first-seen order, and then
 * records the edge in both adjacency maps.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The node entities of a life cycle and how transitions join them: for each node entity, the
 * node entities it leads to (targetNodeEntityMap) and those leading to it (sourceNodeEntityMap).
 */
public class LifeCycleGraph {

    public LinkedList<Long> nodeEntityIDs = new LinkedList<>();
    public HashMap<Long, LinkedList<Long>> targetNodeEntityMap = new HashMap<>();
    public HashMap<Long, LinkedList<Long>> sourceNodeEntityMap = new HashMap<>();

    public void addNode(Long nodeEntityID) {
        if (!nodeEntityIDs.contains(nodeEntityID)) {
            nodeEntityIDs.add(nodeEntityID);
        }
    }

    public void addTransition(Long sourceEntityID, Long targetEntityID) {
        addNode(sourceEntityID);
        addNode(targetEntityID);
        // A repeated pair is appended again. For example, after (1,2) and (1,3), the targets map
        // holds {1:[2,3]} and the sources map holds {2:[1],3:[1]}.
        targetNodeEntityMap.computeIfAbsent(sourceEntityID, k -> new LinkedList<>()).add(targetEntityID);
        sourceNodeEntityMap.computeIfAbsent(targetEntityID, k -> new LinkedList<>()).add(sourceEntityID);
    }
}
