/*
 * Serves notes kept under a parent record. Workflow URL paths are built from the parent's path.
 * History for attachments on a note whose parent handler is a release handler goes to that
 * handler, tagged with the note's module; all other child history takes the default route.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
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
        // For every operation but ADD, a bean with an id gets it appended: an update of note 12
        // yields the base followed by "/12". An add, or a bean without an id, yields the base
        // alone.
        if (operationType != WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ADD && bean != null && bean.getId() != null) {
            return base + "/" + bean.getId();
        }
        return base;
    }

    /** A release note's files are in its release's history, under the note's module (the release handler names it). */
    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
        APIHandler parent = entity.getParentEntityName() == null ? null : Entity.getByName(entity.getParentEntityName()).getHandlerInstance();
        if ("attachment".equals(childEntity.getName()) && childObj != null && parent instanceof ReleaseHandler) {
            childObj.put("module", entity.getName());
            ((ReleaseHandler) parent).addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            // Returning here keeps the default history step from also running, so the attachment's
            // history is written once, by the release handler.
            return;
        }
        super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }
}
