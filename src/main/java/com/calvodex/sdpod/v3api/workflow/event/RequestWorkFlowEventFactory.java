/*
 * Maps an operation on a request to the standard workflow events it fires, and maps an event name
 * back to an event. For ADD and UPDATE, an internal work-order operation passed in
 * entityInternalEvent decides the event first, such as an approval, a denial or a reply. If that
 * yields nothing, a fallback is picked from the operation itself. For UPDATE and DELETE, the
 * convenience operation name is checked first so that trash moves and restores get their own
 * events. Operations with no case here give an empty list rather than an error.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A factory which decides the standard events fired for operations on Request
 */
public class RequestWorkFlowEventFactory extends WorkFlowEventFactory
{

    public RequestWorkFlowEventFactory(String module)
    {
        super(module);
    }

    /**
     * Always returns a present Optional. For ADD, UPDATE and DELETE the list holds exactly one
     * event, because every branch either breaks early after adding one event or adds a fallback
     * only when the list is still empty. Any other operation gives an empty list.
     */
    @Override
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName,
                                                                              WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent,
                                                                              Optional<EntityEvent> entityEvent)
    {
        List<WorkFlowEvent> workFlowEvents = new ArrayList<>();
        switch (operation)
        {
            case ADD:
                // The instanceof test guards the cast below. An internal event of another type
                // adds nothing here, so the CREATED fallback applies.
                if (entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS)
                {
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                    switch (internalOp)
                    {

                        case APPROVAL_ACTION:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                            break;
                        case APPROVAL_DENIAL:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                        case REPLY_TO_REQUEST:
                            workFlowEvents.add(RequestWorkFlowEvent.REPLY_RECEIVED);
                            break;
                        // Internal operations other than the three above also leave the list
                        // empty, so an ADD that carries them still reports CREATED.
                        default:
                            break;
                    }
                }
                if (workFlowEvents.isEmpty())
                {
                    workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                }
                break;
            case UPDATE:
                // The match ignores case and uses the enum's string form. The break inside this
                // block leaves the whole switch, so a restore never looks at internal operations
                // or the EDITED fallback.
                if (PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.toString().equalsIgnoreCase(convenienceOpName))
                {

                    workFlowEvents.add(RequestWorkFlowEvent.RESTORE_FROM_TRASH);
                    break;
                }
                // Only approval and denial have cases here. An update carrying REPLY_TO_REQUEST
                // therefore falls through to the CREATED/EDITED choice below.
                if (entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS)
                {
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                    switch (internalOp)
                    {

                        case APPROVAL_ACTION:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                            break;
                        case APPROVAL_DENIAL:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                        default:
                            break;
                    }
                }
                if (workFlowEvents.isEmpty())
                {
                    // When the service-request flag differs between the old and new work order,
                    // the update counts as CREATED; for example, old false and new true. Both
                    // entity objects must be WorkOrder instances for the casts. With no bindings
                    // or no old object, the result is EDITED.
                    if(bindings != null && bindings.getOldEntityObject() != null && ((WorkOrder)bindings.getOldEntityObject()).getIsServiceRequest()!=((WorkOrder)bindings.getNewEntityObject()).getIsServiceRequest())
                    {
                        workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                    }
                    else
                    {
                        workFlowEvents.add(RequestWorkFlowEvent.EDITED);
                    }
                }
                break;
            case DELETE:
                // A move to trash gives MOVED_TO_TRASH; any other delete gives DELETED.
                if (PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(convenienceOpName))
                {
                    workFlowEvents.add(RequestWorkFlowEvent.MOVED_TO_TRASH);
                    break;
                }
                workFlowEvents.add(RequestWorkFlowEvent.DELETED);
                break;
            default:
                // return empty rather than throwing exception
                break;

        }
        return Optional.of(workFlowEvents);
    }

    @Override
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType)
    {
        try
        {
            // A name the lookup rejects with IllegalArgumentException, or a lookup that returns
            // null, both give an empty Optional instead of an error.
            return Optional.ofNullable(RequestWorkFlowEvent.getValueForString(workFlowEventStr));
        } catch (IllegalArgumentException e)
        {
            return Optional.empty();
        }

    }
}
