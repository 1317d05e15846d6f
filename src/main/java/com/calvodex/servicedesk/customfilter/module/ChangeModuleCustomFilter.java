/*
 * Tailors list-view filters for the change module and serves the two API calls that store and read
 * a user's chosen change view. Public filters are limited to the change-manager or admin roles.
 * When common operations are not allowed, the all, open, closed, unassigned and approved change
 * filters are dropped before the parent finishes the list. The set call stores a filter id under
 * the CHANGE_VIEW preference. The get call reads it back, falls back to a default filter when it
 * is unusable, and returns that filter's partial data. Both calls first require change-module
 * access, otherwise they throw SDPAPIException 4002.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeModuleCustomFilter extends DefaultFilterImpl{

	public ChangeModuleCustomFilter(Entity entity) {
		super(entity);
	}
	
	@Override
	protected boolean canCreatePublicFilter(Long userID) {
		try{
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", userID) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID))
				return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		// This is also the result when the role lookup throws.
		return false;
	}
	
	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		try {
			boolean isOperationPermitted = AccessTheChange.getInstance().isCommonOperationsAllowed();
			if (!isOperationPermitted) {
				Iterator<String> iter = filters.keySet().iterator();
				ArrayList<String> filterIdsToRemove = new ArrayList<String>();
				while (iter.hasNext()) {
					String filterId = iter.next();
					// Only the key before "##" in the filter value is compared.
					String filter = filters.get(filterId).split("##")[0];
					if (filter.equals("sdp.change.listview.allchanges") || filter.equals("sdp.change.listview.closedchanges") || filter.equals("sdp.change.listview.openchanges") || filter.equals("sdp.change.listview.unassignedchanges") ||  filter.equals("sdp.change.calendar.approvedchanges")) {
						filterIdsToRemove.add(filterId);
					}
				}
				// Ids are removed after the scan so the key-set iterator is not invalidated.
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
	
	public static APIResult handleSetFilterOperation(APIRequest apiRequest) throws Exception {
		boolean canAccessChange = AccessTheChange.getInstance().toAccessChangeModule();
		if(!canAccessChange){
			throw new SDPAPIException(4002);
		}
		// Only the first "id" value is used. A missing or non-numeric id makes these lines throw
		// to the caller.
		String[] params = apiRequest.inputData.getParams().get("id");
		Long filterId = Long.valueOf(params[0]); // no i18n
		// The id is stored without checking it against the change filters. The get call checks it
		// on the way back.
		ServiceDeskUtil.getInstance().setUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "CHANGE_VIEW", filterId);
				
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter"); // no i18n
		EntityMessages message = new EntityMessages();
		response.addMessages(message);				
		APIResult apiResult = new APIResult(response);
		return apiResult;
	}
	
	public static APIResult handleGetFilterOperation(APIRequest apiRequest) throws Exception {
		boolean canAccessChange = AccessTheChange.getInstance().toAccessChangeModule();
		if(!canAccessChange){
			throw new SDPAPIException(4002);
		}
		Long accountId = ServiceDeskUtil.getInstance().getAccountId();
		String filterId = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "CHANGE_VIEW"); // no i18n
		Map statusMap = CustomFilterUtil.getInstance().getFilterAsMap("change");
		// A stored id that is no longer among the change filters is treated as unset, as is an
		// absent preference.
		if(!statusMap.containsKey(filterId)){
			filterId = null;
		}
		if (filterId == null) {
			boolean isOperationPermitted = AccessTheChange.getInstance().isCommonOperationsAllowed();
			// For example, with no stored view, a user allowed common operations gets the
			// all_changes filter, and anyone else gets all_my_changes.
			filterId = isOperationPermitted ? CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_changes") : CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_my_changes");
		}


		JSONObject filterDetails = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), Long.valueOf(filterId));
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter"); // no i18n
		response.setData(filterDetails);
		APIResult apiResult = new APIResult(response);
		
		return apiResult;
	}
}
