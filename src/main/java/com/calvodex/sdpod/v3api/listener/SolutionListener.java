/*
 * Keeps per-topic solution counts and related side effects in step after solution writes. The
 * topic id read from each bean's topic JSON drives SolutionUtil count calls, with true for the
 * current topic on add or update and false for the old topic on update or delete. An update
 * carrying the resetratings convenience operation also deletes the solution's like rows.
 * handleSolutionNotifications then loads the solution's details and triggers its notifications.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(SolutionListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		EventType operation=event!=null ? event.getType() : null;
				
		// The topic id is held as a string inside the topic JSON and is parsed to Long before each
		// count call.
		JSONObject topicJson = newBean!=null ? (JSONObject)newBean.get("topic") :  null;
		
		if(EventType.ADD==operation || EventType.UPDATE==operation) {
			if(topicJson!=null && topicJson.has("id")) {
				String topicId= (String)topicJson.get("id");
				if(EventType.ADD==operation) {
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId),true);
				}
				else if(EventType.UPDATE==operation) {
					// An update calls with true for the current topic and false for the old one,
					// so when both ids are equal the two calls land on the same topic.
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId),true);
					JSONObject oldTopicJson=(JSONObject)oldBean.get("topic");
					if(oldTopicJson!=null && oldTopicJson.has("id")) {
						String oldTopicId= (String)oldTopicJson.get("id");
						SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId),false);
					}
				}
			}
		}

		else if(EventType.DELETE==operation && oldBean!=null) {
			JSONObject oldTopicJson=(JSONObject)oldBean.get("topic");
			if(oldTopicJson!=null && oldTopicJson.has("id")) {
				String oldTopicId= (String)oldTopicJson.get("id");
				SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId),false);
			}
		}

		
		if(String.valueOf(event.request.operation.name()).equals("UPDATE") && String.valueOf(event.request.convenienceOperationName).equals("resetratings")){
			Long solID =  event.request.entityId;
			// Selects every SolutionLikes row whose SOLUTIONID is the request's entity id, so all
			// likes of that solution are removed.
			Criteria cri = new Criteria(Column.getColumn("SolutionLikes", "SOLUTIONID"), solID, 0);
			ResourcesUtil.getInstance().delete(cri);
		}
		handleSolutionNotifications(event);
	}
	/**
	 * Fires for any add or update, and for approve or reject convenience operations, reading the
	 * id from the new bean, so those events must carry a new bean.
	 */
	private void handleSolutionNotifications(EntityEvent event) throws Exception {
		EventType operation=event!=null ? event.getType() : null;
		if((operation!=null && EventType.ADD==operation) || EventType.UPDATE==operation || (event.request.convenienceOperationName!=null && ("approve".equals(event.request.convenienceOperationName) || "reject".equals(event.request.convenienceOperationName)))) {
			Long entityID = event.new_beanobj.getId();
			SolutionForm solutionForm= SolutionUtil.getInstance().getSolutionDetails(entityID);
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}
	}
}
