/*
 * Validates notifications attached to requests. getModuleNavInfo turns the module a notification
 * was copied from into attachment URLs for the request, its notifications, its drafts or chat
 * messages, and falls back to the parent class when none apply. validate marks draft and
 * conversation notifications so they skip the base notify validation. It also skips the base
 * validation entirely on updates that carry no field-update-action validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotificationValidator extends NotificationValidator  {
  
  public RequestNotificationValidator(Entity entity) {
    super(entity);
  }
  
	/**
	 * Builds attachment paths according to the source module, compared without regard to case;
	 * copiedFromModule must be non-null. For example, "request" with ID 5 yields
	 * /requests/5/attachments and /requests/5/resolution_attachments. The request_notification and
	 * request_draft paths need entityId, while the request and chat paths need copiedFromModuleID.
	 */
	@Override
	protected ArrayList<NavigationInfo> getModuleNavInfo (Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception
	{
		String urlPath = null;
		ArrayList<String> urlList = new ArrayList<>();
		if(copiedFromModule.equalsIgnoreCase("request_notification") )
		{
			if(entityId != null)
			{
				urlPath = "/requests/"+entityId+"/notifications/"+copiedFromModuleID+"/attachments";
				urlList.add(urlPath);
				urlPath = "/requests/"+entityId+"/attachments";
				urlList.add(urlPath);
				urlPath = "/requests/"+entityId+"/resolution_attachments";
				urlList.add(urlPath);
			}
		}
		else if (copiedFromModule.equalsIgnoreCase("request"))
		{
			if(copiedFromModuleID != null)
			{
				urlPath = "/requests/"+copiedFromModuleID+"/attachments";
				urlList.add(urlPath);
				urlPath = "/requests/"+copiedFromModuleID+"/resolution_attachments";
				urlList.add(urlPath);
			}
		}
		else if(copiedFromModule.equalsIgnoreCase("request_draft"))
		{
			if(entityId != null)
			{
				urlPath = "/requests/"+entityId+"/drafts/"+copiedFromModuleID+"/attachments";
				urlList.add(urlPath);
			}
		}
		else if (copiedFromModule.equalsIgnoreCase("chat"))
		{
		  if(copiedFromModuleID != null)
      {
		    // Adds one URL for each chat message that has an attachment, built from the message
		    // id.
		    JSONArray messages = ChatUtil.getInstance().getChatMessages(copiedFromModuleID).getJSONArray("messages");
		    for(Object msg:messages){
		      if(((JSONObject) msg).has("attachment")) {
		        urlPath = "/chats/" + copiedFromModuleID + "/messages/" + ((JSONObject) msg).get("id") + "/attachments";
		        urlList.add(urlPath);
		      }
		    }
      }
		}
		
		// Only an empty list, such as from an unknown module or a missing ID, falls through to the
		// base implementation.
		if(urlList != null && urlList.size()>0)
		{
			ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
			Iterator itr = urlList.iterator();
			while (itr.hasNext()) {
				NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo((String) itr.next());
				navInfoList.add(navInfo);
			}
			return navInfoList;
		}
		return super.getModuleNavInfo(entityId, copiedFromModuleID, copiedFromModule);
	}

  @Override
  public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
  {
	  NotificationBean notifBean = (NotificationBean) currentBean;

	  // The skip flag is set in the notification transient object before the update check and the
	  // base validation run.
	  if(("request_draft").equals(apiRequest.entity.getName()) || ("conversation").equals(notifBean.getNotificationType())
	  )
	  {
		  // draft and conversation notifications skip the base notify validation
		  NotificationV3APIUtil.getNotificationTransientObject(apiRequest).setCanSkipNotifyBaseValidation(true);
	  }
	
	  WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
	  // On update, the base validation only runs when the workflow transient object holds a
	  // field-update-action validation; otherwise the bean is accepted as it is.
	  if((EntityOperation.UPDATE).equals(apiRequest.operation) && !workFlowTransientObj.validationForFieldUpdateAction.isPresent())
	  {
		  return true;
	  }
	  return super.validate(diff, currentBean, apiRequest);
  }

}
