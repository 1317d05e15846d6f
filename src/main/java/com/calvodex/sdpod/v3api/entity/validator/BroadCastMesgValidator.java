/*
 * Checks, on add only, that the sites and groups chosen for a broadcast message are ones the
 * requesting user may target, then defers to the parent checks. The selection arrives as a JSON
 * string whose sites and groups values are comma-separated ids. Sites alone go through
 * isUserAssociatedINSelectedSites. Sites with groups run that check and then
 * isUserAssociatedINSelectedGroups, which first maps copied site ids to their referred ids through
 * replaceReferredSiteIds. Groups without sites are invalid. Each helper turns any failure into
 * false, and a false result becomes a 4001 error on selected_sites_groups.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BroadCastMesgValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(BroadCastMesgValidator.class.getName());
	
	public BroadCastMesgValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception {

		EntityOperation operation=req.operation;
		JSONObject site_group_obj;
		boolean is_valid = true;
		Long userId=req.userId;
		if(operation == EntityOperation.ADD)
		{	
			site_group_obj = new JSONObject();
			if(currentBean.has("selected_sites_groups"))
			{
				// On MSP or SCP setups any selection is refused outright unless site-group
				// broadcast is enabled.
				if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_SITE_GROUP_BROADCAST_ENABLED)
				{
					throw new SDPAPIException("sdp.license.allocate.udfinvalidvaue",4001,"selected_sites_groups");
				}
				try {
					// If the string does not parse, the empty object set above is kept, no branch
					// below matches, and the selection counts as valid.
					site_group_obj = new JSONObject(currentBean.getString("selected_sites_groups"));
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while converting string to JSONObject");
				}
				if(site_group_obj.has("sites") && !site_group_obj.has("groups"))
				{
					is_valid = validateSelectedSites(site_group_obj,userId);
				}
				else if(site_group_obj.has("sites") && site_group_obj.has("groups"))
				{
					is_valid = validateSelectedSitesAndGroups(site_group_obj,userId);
				}
				else if(!site_group_obj.has("sites") && site_group_obj.has("groups"))
				{
					// Groups cannot be checked without the sites they belong to, so this case is
					// invalid.
					is_valid = false;
				}
				logger.log(Level.FINE, "is valid for sending broadcast message::::" , new Object[]{is_valid});
			}
			if(!is_valid)
			{
				throw new SDPAPIException("sdp.license.allocate.udfinvalidvaue",4001,"selected_sites_groups");
			}
		}
		return super.validate(diff, currentBean, req);
	}
	/**
	 * Sites-only check; a missing sites value or any thrown error counts as invalid.
	 */
	private boolean validateSelectedSites(JSONObject site_group_obj,Long userId) throws Exception 
	{
		boolean is_valid = true;
		try {
			String sites = site_group_obj.getString("sites");
			is_valid = isUserAssociatedINSelectedSites(sites,userId);
		} catch (Exception e) {
			is_valid = false;
			e.printStackTrace();
		}
		return is_valid;
	}
	private boolean validateSelectedSitesAndGroups(JSONObject site_group_obj,Long userId) throws Exception 
	{
		boolean is_valid = true;
		try {
			String sites = site_group_obj.getString("sites").trim();
			is_valid = isUserAssociatedINSelectedSites(sites,userId);
			// Groups are checked only after every site has passed.
			if(is_valid)
			{
				String groups = site_group_obj.getString("groups").trim();
				is_valid = isUserAssociatedINSelectedGroups(sites,groups,userId);
			}
		} catch (Exception e) {
			is_valid = false;
			e.printStackTrace();
		}
		return is_valid;
	}
	private boolean isUserAssociatedINSelectedSites(String sites,Long userId) throws Exception {
		
		boolean is_associated = true;
		// Each element is one site id, and "-1" stands for no site and is kept as a null id.
		String[] sites_Array = sites.split(",");
		int len = sites_Array.length;
		Vector user_associated_sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
		Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		
		Long longSiteId;
		
		boolean isSDAdmin = false;
		
		// The role is checked once per call, and it decides whether ids are compared against all
		// active sites or against the user's own sites.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			isSDAdmin = true;
		}
		
		for(int i=0 ; i < len ; i++)
		{
			String siteId = sites_Array[i];
			longSiteId = null;
			try
			{	
				// For "-1" the id stays null: an SDAdmin skips it, while for other users it passes
				// only if their site list contains null.
				if(!"-1".equals(siteId))
				{
					longSiteId = new Long(siteId);
				}
			
				if(isSDAdmin && longSiteId != null) //SDAdmin user is not associated with any particular site, therefore we get all the valid sites from db and check if the site id that we are associating is a valid one
				{
					if(!allSites.containsKey(longSiteId))
					{
						is_associated = false;						
						break;
					}
				}
				else if(!isSDAdmin) //Since technician is associated with a site we need to verify if the site id is associated with him or not. 
				{
					if(!user_associated_sites.contains(longSiteId))
					{
						is_associated = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// A non-numeric id lands here and fails the whole selection.
				is_associated = false;
				break;
			}
		}
		
		return is_associated;
	}
	
	//Replacing the referred(copied) site ids to the original site id
	private String replaceReferredSiteIds(String selectedSiteIds) throws Exception 
	{
		// Works on a comma-separated list. "-1" is swapped for the text null, each other id is
		// looked up with getReferedSiteID and replaced by the referred id, or by null when there
		// is none, and null is turned back into "-1" at the end. For example, "5,-1" where site 5
		// refers to 7 becomes "7,-1". If a lookup throws, the ids replaced so far are kept and the
		// rest stay as they were.
		try {
			Long refSiteId = null;
			
			selectedSiteIds = selectedSiteIds.replaceAll("-1", "null");
			ArrayList siteList = new ArrayList(Arrays.asList(selectedSiteIds.split(",")));
			int len = siteList.size();
			for (int i = 0; i < len; i++) {
				String siteId = (String) siteList.get(i);
				refSiteId = null;
				if (!"null".equals(siteId)) {
					refSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 4);
					if (!new Long(siteId).equals(refSiteId)) {
						String refSiteIdStr = "null";
						if (refSiteId != null) {
							refSiteIdStr = refSiteId.toString();
						}
						siteList.set(i, refSiteIdStr);
						selectedSiteIds = String.join(",", siteList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		selectedSiteIds = selectedSiteIds.replaceAll("null", "-1");
		return selectedSiteIds;
	}
	
	private boolean isUserAssociatedINSelectedGroups(String sites,String groups,Long userId) throws Exception
	{
		boolean is_associated = true;
		ArrayList userGroupList = new ArrayList();
		
		// Site ids are mapped to their referred ids before the group-site comparison below.
		sites = replaceReferredSiteIds(sites); //check for referred site ids in the sites string 
		
		userGroupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
		
		DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
		Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
		
		Long longGroupId;
		boolean isSDAdmin = false;
		
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			isSDAdmin = true;
		}
		
		String[] groups_Array = groups.split(",");
		int group_len = groups_Array.length;
		
		for(int i=0 ; i < group_len ; i++)
		{
			String groupId = groups_Array[i];
			longGroupId = null;
			try
			{	
				// A non-numeric group id throws here and fails the selection through the catch.
				longGroupId = new Long(groupId);
			
				if(isSDAdmin) //SDAdmin user can pick any existing group
				{
					if(!allSiteQueues.containsKey(longGroupId))
					{
						is_associated = false;						
						break;
					}
				}
				else//A technician can only pick groups he belongs to
				{
					if(!userGroupList.contains(longGroupId))
					{
						is_associated = false;						
						break;
					}
				}
				
				if(is_associated)
				{
					//Now we go further to check If the site in which the group is present is actually available in the sites list
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), longGroupId, 0);
					// The group's row is read from the cached QueueDefinition data. A group with
					// no SITEID is treated as site "-1", so it passes only when "-1" is among the
					// selected sites.
					Row groupRow = allQueuesDObj.getRow("QueueDefinition",groupCrit);
					Long siteId = (Long) groupRow.get("SITEID");
					String siteIdStr = "-1";
					if(siteId != null)
					{
						siteIdStr=siteId.toString();
					}
					if(!Arrays.asList(sites.split(",")).contains(siteIdStr))
					{
						is_associated = false;						
						break;
					}
				}
			}
			catch(Exception e)
			{
				is_associated = false;
				break;
			}
		}

		return is_associated;
	}

}
