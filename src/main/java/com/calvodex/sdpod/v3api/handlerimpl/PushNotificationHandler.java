/*
 * Serves the notification entity of the v3 API for the current user: list and single-record reads
 * share one query builder, edits drop the description before the inherited update, and two
 * convenience operations read or reset a mobile push count. The query joins DynamicNotifications
 * to UserNotifications and NotificationAttributes, filters out a fixed set of modules and notify
 * types, and keeps only the current user's rows. Results are sorted by descending NOTIFY_TIME. The
 * counter operations go through the MobilePushNotification singleton, using the request's user id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;

import org.json.JSONObject;

public class PushNotificationHandler extends DefaultEntityHandler{


	public PushNotificationHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj)
			throws Exception {
		// Removing "description" from the input bean before calling the parent means a
		// client-supplied description never reaches the stored record; only the remaining fields
		// are applied by super.updateDOForEdit.
		apiRequest.inputData.getCurrentBeanObject().remove("description");
		super.updateDOForEdit(apiRequest, dobj);

	}
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Passing null adds no id criterion, so list requests return every matching notification
		// of the current user.
		return getSelectQuery(null);
	}
	/**
	 * When notificationID is non-null the result is narrowed to that one notification, but the
	 * user criterion still applies, so an id belonging to another user yields no row.
	 */
	private SelectQuery getSelectQuery(Long notificationID) throws Exception {
	        SelectQuery query =  new SelectQueryImpl(Table.getTable("DynamicNotifications"));
	        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
	        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
	        query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
	        query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1));
	        query.addJoin(new Join("DynamicNotifications", "NotificationAttributes", new String[]{"NOTIFY_TYPE"}, new String[]{"NOTIFY_TYPE"}, 1));

	        // leave out these modules and notification types
	        Criteria c = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "User-Operations", QueryConstants.NOT_EQUAL);
	        c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "ANNOUNCEMENT", QueryConstants.NOT_EQUAL));
			// Notify types are filtered on NotificationAttributes, so these clauses depend on the
			// NOTIFY_TYPE join above; excluding another type means appending one more NOT_EQUAL
			// clause to this AND chain.
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-balanced", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-imbalanced", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-balanced", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-imbalanced", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-accuracy", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-accuracy", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-training", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-training", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-failure", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-failure", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-prediction-dependency", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-approvalprediction-dependency", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "throttle-exceed", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-connectivity-issue", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-stopped", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-recoverable-quota", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mail-ews-o365-error", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-mention", QueryConstants.NOT_EQUAL));
			c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-reply", QueryConstants.NOT_EQUAL));

	        if(notificationID != null){
	            c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"),notificationID,QueryConstants.EQUAL));
	        }
	        // The user id comes from ServiceDeskUtil rather than from the request, and it filters
	        // on the joined UserNotifications table, so that join must stay in place.
	        c = c.and(new Criteria(Column.getColumn("UserNotifications", "USERID"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL));
	        query.setCriteria(c);
	        // The false flag sorts descending, so the largest NOTIFY_TIME comes first.
	        query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"),false));
	        return query;
	    }
	 @Override
	public SelectQuery getSelectQueryForEntityGet(Long notificationID) throws Exception {
		 return getSelectQuery(notificationID);
	}
	 @Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		 // count stays 0 for reset_count and for any other operation name, so the response always
		 // carries a count field; for example, reset_count returns {"count":0}.
		 int count = 0;
		 if(apiRequest.convenienceOperationName.equals("view_count")){
			count =  MobilePushNotification.getInstance().getNotificationCount(apiRequest.userId);
		 }else if(apiRequest.convenienceOperationName.equals("reset_count")){
			MobilePushNotification.getInstance().resetNotificationCount(apiRequest.userId, null);
		 }
		 JSONObject countJson = new JSONObject();
		 countJson.put("count", count);
		 // The message block is keyed on the request's entity id and is added without any message
		 // text, next to the count data.
		 EntityMessages mgs = new EntityMessages(apiRequest.entityId);
		 EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		 er.setData(countJson);
		 er.addMessages(mgs);
		 return new APIResult(er);
	}


}
