/*
 * Adds request-module tagging to archived attachment records during migration and points their
 * metadata requests at the parent record's URL. getData copies the parent's "url" transient value
 * into this handler's own entityDetails, and getMetaDataJSON later prefixes every URL with it, so
 * getData has to run first. getTransformedEntityData lets the parent transform the record, then
 * marks attachments as request conversations. For notification attachments, that decision depends
 * on a database lookup against the archived notification tables.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAttachmentMigrationHandler extends AttachmentMigrationHandler{

    private static Logger logger = Logger.getLogger(NotificationAttachmentMigrationHandler.class.getName());

    /**
     * This is used as default constructor with no arguments
     */
    public NotificationAttachmentMigrationHandler() {
        logger.log(Level.INFO, "NotificationAttachmentMigrationHandler instantiated");
    }

    /**
     * Stores the parent's URL prefix where getMetaDataJSON can find it, then delegates the actual
     * fetch to the parent handler.
     */
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
        entityDetails.setTransientValue("url",parentEntityDetails.getTransientValue("url").toString());
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // The stored prefix comes first, so a prefix "requests/42/" and a url "attachments" become
        // "requests/42/attachments".
        url=entityDetails.getTransientValue("url").toString()+url;
        return super.getMetaDataJSON(url, entityName);
    }


    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        // Task attachments are always tagged; entityName is inherited from the parent handler.
        if("archive_task_attachments".equalsIgnoreCase(entityName)){
            JSONArray entityJSON=entityData.getJSONArray("attachment");
            for(int attachmentcount=0;attachmentcount<entityJSON.length();attachmentcount++){
                entityJSON.getJSONObject(attachmentcount).put("module", "request");
                entityJSON.getJSONObject(attachmentcount).put("is_conversation", true);
            }
        }
        if("archive_notification_attachments".equalsIgnoreCase(entityName)){
            JSONArray entityJSON=entityData.getJSONArray("attachment");
            // Only the first attachment's id is looked up, and its result applies to every
            // attachment in the array. An empty array skips the lookup entirely. A missing id
            // makes optLong return 0, which the query is then run with.
            if(entityJSON.length()>0 && isConversationAttachment(entityJSON.getJSONObject(0).optLong("id"))){
                for(int attachmentcount=0;attachmentcount<entityJSON.length();attachmentcount++){
                    entityJSON.getJSONObject(attachmentcount).put("module", "request");
                    entityJSON.getJSONObject(attachmentcount).put("is_conversation", true);
                }
            }
        }
        return entityData;
    }

    private boolean isConversationAttachment(Long attachmentId) throws Exception{
        // Joins each archived attachment to its notification on NOTIFICATIONID so that the
        // notification's type can be filtered together with the attachment id.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_Notify_Attachments"));
        sql.addSelectColumn(Column.getColumn("Arc_Notify_Attachments","*"));
        sql.addJoin(new Join("Arc_Notify_Attachments","Arc_Notification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1));
        sql.addSelectColumn(Column.getColumn("Arc_Notification","NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Arc_Notification","NOTIFICATIONTYPE"));
        Criteria crit = new Criteria(Column.getColumn("Arc_Notify_Attachments","ATTACHMENTID"), attachmentId, 0);
        crit = crit.and(new Criteria(Column.getColumn("Arc_Notification","NOTIFICATIONTYPE"),"REQ_CONVERSATION",0));
        sql.setCriteria(crit);
        DataObject attachObj =DataAccessUtil.getInstance().get(sql);
        // The table appears in the result only when some row matched both the attachment id and
        // the REQ_CONVERSATION type.
        if(attachObj.containsTable("Arc_Notify_Attachments")){
            return true;
        }
        return false;
    }

}
