package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Pushes a saved broadcast message over websocket to the targeted technicians who are online, then
 * records notification entries for every targeted technician.
 */
public class BroadCastMesgListener implements EntityListener {

	private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());

	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			logger.log(Level.FINE, "Inside BroadCastMesgListener afterDBEvent");
			// The sender id is read from "user.id" as a string. Any exception in this method is
			// printed and not rethrown.
			EntityBeanObject broadCastMesgObj = event.new_beanobj;
			JSONObject userObj = broadCastMesgObj.getJSONObject("user");
			Long userId = new Long(userObj.getString("id"));
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			JSONObject obj = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(broadCastMesgObj, "BROADCAST");
			// If the lookup fails partway, the map has neither key, and both lists below are null.
			HashMap bcmTechListMap = getBroadCastMesgTechs(broadCastMesgObj, userId);
			logger.log(Level.FINE, "bcmTechListMap::::::;", bcmTechListMap);
			ArrayList associated_tech_list = (ArrayList) bcmTechListMap.get("associated_techs");
			ArrayList logged_in_techs = (ArrayList) bcmTechListMap.get("loggedin_techs");
			sdUtil.populateSystemLog("BroadcastMessage", "-",
					"Broadcast message sent successfully", "-", 2, 1);
			Message mesg = new Message(obj.toString(), 0L, userId.toString(), "GeneralNotifications", "broad_cast_mesg",
					broadCastMesgObj.getString("id"));
			// Only online technicians get the live push. addDynamicNotifEntries receives both the
			// full list and the online list.
			NotificationServlet.sendUserMessage(logged_in_techs, mesg, userId.toString());
			TechnicianSpaceUtil.addDynamicNotifEntries(associated_tech_list, logged_in_techs,broadCastMesgObj,userId, "broadcast_message","BROADCAST");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Picks the targets. Sites only gives the technicians of those sites. Sites plus groups is
	 * handled by getBCMAssociatedSiteGroupTechs. Anything else gives all technicians: groups
	 * without sites, a missing field, or an unparseable one.
	 */
	private HashMap getBroadCastMesgTechs(JSONObject broadCastObj, Long userId) throws Exception {
		HashMap techMap = new HashMap();
		try {
			ArrayList logged_in_techs = new ArrayList();
			ArrayList associated_techs = new ArrayList();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
			JSONObject obj = new JSONObject();
			
			if (broadCastObj.has("selected_sites_groups")) {
				try {
					// selected_sites_groups holds a JSON string, not a nested object. If parsing
					// fails, obj stays empty, so the broadcast goes to all technicians.
					obj = new JSONObject(broadCastObj.getString("selected_sites_groups"));
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while converting string to JSONObject");
				}
			}
			if (obj.has("sites") && !obj.has("groups")) {
				associated_techs = getBCMAssociatedSiteTechs(obj, sdUtil, hdSdUtil, userId);
			} else if (obj.has("sites") && obj.has("groups")) {
				associated_techs = getBCMAssociatedSiteGroupTechs(obj, sdUtil, hdSdUtil, userId);
			} else {
				Hashtable all_technicians = ServiceDeskUtil.getInstance().getAllTechnician();
				associated_techs = Collections.list(all_technicians.keys());
			}

			// Returns only Online technicians from associated technicians
			logged_in_techs = filterOnlineTechs(associated_techs);
			techMap.put("associated_techs", associated_techs);
			techMap.put("loggedin_techs", logged_in_techs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techMap;
	}

	/**
	 * Keeps the order of associated_techs. Every element must be a Long. If an exception occurs,
	 * the ids collected so far are returned.
	 */
	private ArrayList filterOnlineTechs(ArrayList associated_techs) throws Exception {
		ArrayList logged_in_techs = new ArrayList();
		try {
			NotificationUtil notifUtil = NotificationUtil.getInstance();
			int techs_length = associated_techs.size();
			for (int i = 0; i < techs_length; i++) {
				Long technicianId = (Long) associated_techs.get(i);
				if (notifUtil.isUserLoggedIn(technicianId.toString())) {
					logged_in_techs.add(technicianId.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logged_in_techs;
	}

	private ArrayList getBCMAssociatedSiteTechs(JSONObject obj, ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil,
			Long userId) throws Exception {
		ArrayList associated_techs = new ArrayList();
		try {
			String sites = obj.getString("sites");
			String[] sites_Array = sites.split(",");
			int len = sites_Array.length;

			for (int i = 0; i < len; i++) {
				String siteId = sites_Array[i];
				Long longSiteId = null;
				// Site id "-1" is passed to getAllTechnician as null instead of being parsed.
				if (!"-1".equals(siteId)) {
					longSiteId = new Long(siteId);
				}
				Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
				Iterator itr = site_techs.keySet().iterator();
				while (itr.hasNext()) {
					Long techId = (Long) itr.next();
					// Removes duplicates while keeping first-seen order. For example, with sites
					// "1,2" that both have tech 5, tech 5 is added once.
					if (!associated_techs.contains(techId)) {
						associated_techs.add(techId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return associated_techs;
	}

	/**
	 * Any site that owns a selected group is dropped from the site list. That site then
	 * contributes only the technicians of the chosen groups, not all of its technicians. For
	 * example, with sites "1,2" and group 10 on site 1, the result is all technicians of site 2
	 * plus the technicians of queue 10. An empty groups string gives an empty list.
	 */
	private ArrayList getBCMAssociatedSiteGroupTechs(JSONObject obj, ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil,
			Long userId) throws Exception {
		ArrayList associated_techs = new ArrayList();
		try {
			String groups = obj.getString("groups").trim();
			if (!"".equals(groups)) {
				String sites = obj.getString("sites").trim();
				ArrayList site_list = new ArrayList(Arrays.asList(sites.split(",")));
				ArrayList new_site_list = (ArrayList) site_list.clone();
				ArrayList group_list = new ArrayList(Arrays.asList(groups.split(",")));
				int group_len = group_list.size();

				DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
				for (int i = 0; i < group_len; i++) {
					String groupId = (String) group_list.get(i);
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new Long(groupId),
							0);
					// If a group id has no QueueDefinition row, this throws. The catch then
					// returns the list built so far, which is empty at this point.
					Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
					Long siteId = (Long) groupRow.get("SITEID");
					// A group with no SITEID matches the "-1" entry used in the sites string.
					String siteIdStr = "-1";
					if (siteId != null) {
						siteIdStr = siteId.toString();
					}

					if (new_site_list.contains(siteIdStr)) {
						new_site_list.remove(siteIdStr);
					}
				}

				int new_site_len = new_site_list.size();
				for (int i = 0; i < new_site_len; i++) {
					String siteId = (String) new_site_list.get(i);
					Long longSiteId = null;
					if (!"-1".equals(siteId)) {
						longSiteId = new Long(siteId);
					}
					Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
					Iterator itr = site_techs.keySet().iterator();
					while (itr.hasNext()) {
						Long techId = (Long) itr.next();
						if (!associated_techs.contains(techId)) {
							associated_techs.add(techId);
						}
					}
				}

				int group_list_len = group_list.size();
				for (int i = 0; i < group_list_len; i++) {
					String groupId = (String) group_list.get(i);
					Hashtable queue_techs = hdSdUtil.getQueueTechnicians(groupId);
					Iterator itr = queue_techs.keySet().iterator();
					while (itr.hasNext()) {
						Long techId = (Long) itr.next();
						if (!associated_techs.contains(techId)) {
							associated_techs.add(techId);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return associated_techs;
	}
}
