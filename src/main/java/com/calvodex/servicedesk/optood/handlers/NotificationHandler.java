/*
 * Migrates a notification or draft that belongs to a parent request or change into the target
 * system's JSON shape. getData records the parent's URL prefix and entity name as transient values
 * and picks which remote entity to fetch. getTransformedEntityData then reads those values back.
 * It fills a blank message id, sets the module, maps the type through the static opToodAttrMap
 * table, trims the subject and cleans the recipient lists. getOPtoODAtrributeMap supplies
 * attribute renames that differ for drafts.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationHandler extends DefaultEntityMigrationHandler  {

    private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());
    /**
     * Static, so the most recent parent primary key is shared across every NotificationHandler
     * instance.
     */
    private static Long woID;

    public NotificationHandler() {
        logger.log(Level.INFO, "NotificationHandler instantiated");
    }

    @Override
    public JSONObject getData (EntityDetailsForm parentEntityDetails) throws Exception {
        Long curr_woID = parentEntityDetails.getPrimaryKeyValue();
        if (curr_woID != woID) {
            woID = curr_woID;
        }
        // A parent entity "request" with key 42 gives "requests/42/". ParentEntityName is stored
        // because getTransformedEntityData only sees the fetched JSON, not the parent form.
        entityDetails.setTransientValue("url",parentEntityDetails.getEntityName()+"s/"+parentEntityDetails.getPrimaryKeyValue()+"/");
        entityDetails.setTransientValue("ParentEntityName",parentEntityDetails.getEntityName());
        // Drafts take precedence over the parent check. Any parent other than a change, including
        // a request, falls through to request_notification.
        if ("draft".equals(entityName)){
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(
                    "request_draft", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(),
                    parentEntityDetails.getPrimaryKeyValue(),null,null,false);
            return getTransformedEntityData(entityData);
        } else if (parentEntityDetails != null && "change".equalsIgnoreCase(parentEntityDetails.getEntityName())) {
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(
                    "change_notification", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(),
                    parentEntityDetails.getPrimaryKeyValue(),null,null,false);
            return getTransformedEntityData(entityData);
        } else {
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(
                    "request_notification", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(),
                    parentEntityDetails.getPrimaryKeyValue(),null,null,false);
            return getTransformedEntityData(entityData);
        }
    }

    /**
     * Pluralises by appending "s", so "notification" becomes "notifications".
     */
    public String getPluralName() throws Exception{
        return new String(entityName+"s");
    }

    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        super.getTransformedEntityData(entityData);
        JSONObject entityJSON = null;
        if (entityData.has("notification")){
            entityJSON = (JSONObject) entityData.get("notification");
            if (entityJSON.has("messageid")) {
                // Treats an absent value, JSON null or an empty string as blank.
                if ((entityJSON.get("messageid") == null || entityJSON.get("messageid") == JSONObject.NULL)
                        || entityJSON.get("messageid").equals("")) {
                    String timestamp = "";
                    if (entityJSON.has("time")) {
                        timestamp = entityJSON.getJSONObject("time").get("value").toString();
                    }
                    // Builds the id from the type and the time value. For example, type
                    // "conversation" with time value 12345 gives "conversation@12345". Every other
                    // type uses the chat_conversation prefix, and a record with no time ends up
                    // with nothing after the "@".
                    if ("conversation".equalsIgnoreCase(entityJSON.get("type").toString())) {
                        entityJSON.put("messageid", "conversation@" + timestamp);
                    } else {
                        entityJSON.put("messageid", "chat_conversation@" + timestamp);
                    }
                }
            }
        } else {
            // A payload without "notification" is assumed to be a draft; entityJSON is used below
            // without a null check.
            entityJSON = (JSONObject) entityData.get("draft");
        }

        entityJSON.put("module", "request");
        // "request" is set first and overwritten only for change parents, so every record leaves
        // with some module.
        if (((String) entityDetails.getTransientValue("ParentEntityName")).equalsIgnoreCase("change")) {
            entityJSON.put("module", "change");
        }
        // The lookup is done on the lowercased type, so "Reply" becomes "REQREPLY". Types missing
        // from the table keep their original value.
        String typeinOD = (String) opToodAttrMap.get(entityJSON.get("type").toString().toLowerCase());
        if(typeinOD != null){
            entityJSON.put("type", typeinOD);
        }
        // attachments under the data node are removed
        if(entityJSON.has("attachments")){
            entityJSON.remove("attachments");
        }
        if (entityJSON.has("subject")){
            String title = entityJSON.optString("subject");
            if (title != null && title != JSONObject.NULL){
                // Keeps at most the first 250 characters; shorter subjects are written back
                // unchanged.
                title = title.substring(0,Math.min(title.length(),250));
                entityJSON.put("subject",title);
            }
        }
        // Recipient lists are only rewritten when they hold at least one entry.
        if(entityJSON.has("to") && entityJSON.optJSONArray("to").length()>0 ){
            entityJSON.put("to",OPtoODMigrationUtil.getInstance().removeInvalidMailAddressForNotifications(entityJSON.optJSONArray("to")));
        }
        if(entityJSON.has("cc") && entityJSON.optJSONArray("cc").length()>0 ){
            entityJSON.put("cc",OPtoODMigrationUtil.getInstance().removeInvalidMailAddressForNotifications(entityJSON.optJSONArray("cc")));
        }
        if(entityJSON.has("bcc") && entityJSON.optJSONArray("bcc").length()>0 ){
            entityJSON.put("bcc",OPtoODMigrationUtil.getInstance().removeInvalidMailAddressForNotifications(entityJSON.optJSONArray("bcc")));
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        Map<String, String> renamedAttributes = new HashMap<String, String>();
        renamedAttributes.put("recipient", "recipent");
        renamedAttributes.put("message_id","messageid");
        renamedAttributes.put("is_public","show_to_requester");
        // Only drafts rename sender, and the draft's sent_time goes to last_updated_time instead
        // of time.
        if ("draft".equals(entityName)){
            renamedAttributes.put("sent_time", "last_updated_time");
            renamedAttributes.put("sender","created_by");
        } else {
            renamedAttributes.put("sent_time", "time");
        }
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("subject");
        list.add("messageid");
        return list;
    }

    /**
     * Keyed by lowercased source type. Both conversation variants map to CONVERSATION, so only the
     * messageid prefix built above still tells them apart.
     */
    private static HashMap opToodAttrMap = new HashMap();
    static {
        opToodAttrMap.put("reply","REQREPLY");                  //NO I18N
        opToodAttrMap.put("forward","REQFORWARD");              //NO I18N
        opToodAttrMap.put("email_technician","REQTECH");        //NO I18N
        opToodAttrMap.put("approval","REQ_APPROVAL");           //NO I18N
        opToodAttrMap.put("resend","RESEND");                   //NO I18N
        opToodAttrMap.put("system_notification","SYSTEM");      //NO I18N
        opToodAttrMap.put("chat_conversation","CONVERSATION");  //NO I18N
        opToodAttrMap.put("conversation","CONVERSATION");       //NO I18N
    }
}
