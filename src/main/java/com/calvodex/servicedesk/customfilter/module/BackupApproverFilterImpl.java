/*
 * Hides the backup-approver status filters from any user who holds none of the SDAdmin,
 * SDSiteAdmin or SDCo-ordinator roles. The trimmed map is then passed to the parent class for its
 * own finishing.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BackupApproverFilterImpl extends DefaultFilterImpl{
	
	public BackupApproverFilterImpl(Entity entity) {
		super(entity);
	}

	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		try {
			boolean hasAdminPrivilege = ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "SDSiteAdmin", "SDCo-ordinator"}, userID, false);
			if (!hasAdminPrivilege) {
				Iterator<String> iter = filters.keySet().iterator();
				ArrayList<String> filterIdsToRemove = new ArrayList<String>();
				while (iter.hasNext()) {
					String filterId = iter.next();
					// Each filter value carries its key before the first "##". Only that part is
					// compared, so "backupapprover.active##x" is matched as
					// "backupapprover.active".
					String filter = filters.get(filterId).split("##")[0];
					if (filter.equals("backupapprover.active") || filter.equals("backupapprover.expired") || filter.equals("backupapprover.canceled")) {
						filterIdsToRemove.add(filterId);
					}
				}
				// Removal is deferred to a second loop because removing entries while iterating
				// the key set would throw ConcurrentModificationException.
				Iterator<String> IdsToRemoveIter = filterIdsToRemove.iterator();
				while(IdsToRemoveIter.hasNext()){
					filters.remove(IdsToRemoveIter.next());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.finaliseFiltersListForUser(filters, userID);
	}
}
