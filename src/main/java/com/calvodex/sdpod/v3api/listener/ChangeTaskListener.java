/*
 * After a change task is saved, this collects the ids of the affected task owners, old and new. It
 * hands them to the change access cache refresh before the parent task listener's post-save work
 * runs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.HashSet;
import java.util.Set;

public class ChangeTaskListener extends TaskListener{

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		handleSessionForTaskOwnerUpdate(event);
		super.afterDBEvent(event);
	}
	private void handleSessionForTaskOwnerUpdate(EntityEvent event) throws Exception {
		Set<Long> differingValues=new HashSet<>();
        // The else branch runs only for an update or assign whose differing values include owner.
        // Otherwise only adds and deletes collect owners, so an update that leaves the owner alone
        // sends an empty set. Because the set removes duplicates, an owner found in both the old
        // and new beans is sent once.
        if((!EventType.UPDATE.equals(event.getType()) && !"assign".equals(event.request.convenienceOperationName))
                || event.differingValues==null || !event.differingValues.containsKey("owner")) {
            if(EventType.ADD.equals(event.getType()) || EventType.DELETE.equals(event.getType())){
                if(event.new_beanobj!=null && !event.new_beanobj.isNull("owner")) {
                    differingValues.add(event.new_beanobj.getJSONObject("owner").getLong("id"));
                }
                if(event.old_ro_beanobj!=null && !event.old_ro_beanobj.isNull("owner")) {
                    differingValues.add(event.old_ro_beanobj.getJSONObject("owner").getLong("id"));
                }
            }
        }
        else {
            if(event.new_beanobj!=null && !event.new_beanobj.isNull("owner")) {
                differingValues.add(event.new_beanobj.getJSONObject("owner").getLong("id"));
            }
            if(event.old_ro_beanobj!=null && !event.old_ro_beanobj.isNull("owner")) {
                differingValues.add(event.old_ro_beanobj.getJSONObject("owner").getLong("id"));
            }
        }
        AccessTheChange.getInstance().UpdateChangeRoleModifiedUsersInCache(differingValues);
	
	}

}
