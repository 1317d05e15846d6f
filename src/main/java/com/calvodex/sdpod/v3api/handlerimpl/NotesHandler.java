package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;

/**
 * Base handler of note entities of a module record.
 */
public class NotesHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
    public NotesHandler(Entity entity)
    {
        super(entity);
    }

    /** The API path of a note for a workflow operation: under its parent record. */
    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean)
    {
        String base = bean != null && bean.getParentInfo() != null ? bean.getParentInfo().getPath() : entity.getPath();
        if (operationType != WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ADD && bean != null && bean.getId() != null) {
            return base + "/" + bean.getId();
        }
        return base;
    }
}
