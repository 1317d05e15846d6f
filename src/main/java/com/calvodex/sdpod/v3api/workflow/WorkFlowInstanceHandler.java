/*
 * Contract for entity handlers: given an operation type and a bean, return the API path that
 * workflow actions use to reach that record.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * An entity handler whose records a workflow acts on gives the API path of a record for an
 * operation, so that actions can call the API on it.
 */
public interface WorkFlowInstanceHandler {

    /**
     * Operations a workflow does on a record.
     */
    enum ENTITY_OPERATION_TYPE {
        ADD, GET, UPDATE, DELETE
    }

    String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);
}
