/*
 * Validates and adjusts status records around database writes. Before an add, or an update that
 * changes the name, the trimmed name becomes the internal name and is rejected with 4008 if it
 * matches a default status name; default statuses skip this on update. Before any add or update, a
 * status neither in progress nor Resolved has its stop timer switched off. Before a delete, a
 * status used by any life cycle is refused with 4001. After an update that changes stop_timer,
 * hold and unhold handling runs for that status.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

public class StatusListener implements EntityListener {

    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        StatusBean newBean = (StatusBean) event.new_beanobj;
        // differingValues is ignored on add, where every field is new.
        Map<String, FieldDiff> differingValues = EventType.ADD.equals(event.getType())?  null : event.differingValues;

        if (EventType.ADD.equals(event.getType()) || (differingValues != null && differingValues.containsKey("name") && EventType.UPDATE.equals(event.getType()))) {
            String name = newBean.getStatusName();
            // Null or empty names pass through unchanged; others are trimmed, e.g. " Open "
            // becomes "Open".
            name = (name != null && !"".equals(name)) ? name.trim() : name;
            if (EventType.ADD.equals(event.getType())) {
    			newBean.setStatusInternalName(name);
                if (StatusUtil.getInstance().isDefaultStatusNamePresent(name)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
            if (EventType.UPDATE.equals(event.getType())) {
                if (!StatusUtil.getInstance().isDefaultStatus(newBean.getStatusID())) {
                	// A non-default status renamed to Cancelled in any case keeps its previous
                	// internal name, though the default-name check below still runs.
                	if (!"Cancelled".equalsIgnoreCase(name)) {
                		newBean.setStatusInternalName(name);
                	}
                	if (StatusUtil.getInstance().isDefaultStatusNamePresent(name)) {
                		throw new SDPAPIException(4008, "name");
                	}
                }
            }
        }
        
        //If it is not an in-progress status (and not Resolved) then its stop timer is switched off
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))
        {
	        // This runs after the internal name may have been reset above, so a status just named
	        // Resolved keeps its stop timer.
	        if (!newBean.getIsInProgress() && newBean.getStatusStopTimer() && !"Resolved".equalsIgnoreCase(newBean.getStatusInternalName())) {
	        	newBean.setStatusStopTimer(Boolean.FALSE);
	        }
        }

        if (EventType.DELETE.equals(event.getType())) {

            // The id comes from the request input, not from a new bean, since this is a delete.
            Long statusId = event.request.inputData.getCurrentEntityID();
            HashMap lifecycles = StatusUtil.getInstance().getLifeCyclesHavingStatus(statusId);
			
			// Any life cycle referencing the status blocks the delete; the message names the
			// status entity in the requesting user's locale.
			if (lifecycles.size() > 0) {
                SDResourceBundle bnd = new SDResourceBundle(event.request.userId);
                throw new SDPAPIException("node.delete.restrict.message", bnd.getString("sdp.requests.common.status"), 4001, (String) null);
            }
            
            // Reached only when no life cycle uses the status.
            HdAdminUtil.getInstance().updateDefaultStatusForDeletedStatus(statusId);
        }


    }


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        if (EventType.UPDATE.equals(event.getType())) {
            Map<String, FieldDiff> differingValues = event.differingValues;
            StatusBean newBean = (StatusBean) event.new_beanobj;
			
            // Runs only when stop_timer changed, passing the new value and the acting user.
            if (differingValues != null && differingValues.containsKey("stop_timer")) {
                StatusUtil.getInstance().handleHoldUnHoldOperationForStatusUpdate(newBean.getStatusID(), newBean.getStatusStopTimer(), event.request.userId);
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
