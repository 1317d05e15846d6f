/*
 * Enriches archived notification records in API responses: for a single-record request it loads
 * the archived HTML body from disk into description, and for every record it adds To and Cc
 * recipient lists. transformEntityJSON runs the base transform first, then calls
 * getNotificationDesc, which picks the file path from the request's entity id or the record's
 * old_conv_id, and finally reads recipient details from the archive utility.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;

public class ArcNotificationTransformer extends EntityTransformer {


    public ArcNotificationTransformer(Entity entity) {
        super(entity);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The body is read only when one record was requested by id, so list responses skip the
        // file reads; an empty or unreadable body leaves description as the base transform set it.
        if(apiRequest.entityId != null) {
            String notificationDesc = getNotificationDesc(apiRequest.entityId, entityJson.optLong("old_conv_id"));
            if(notificationDesc != null && notificationDesc.length() > 0) {
                entityJson.put("description", notificationDesc);
            }
        }
        // For a single fetch the request's entity id names the recipients; in a list each item's
        // own id is used, and optLong yields 0 when id is absent.
        Long recipientEntityId = apiRequest.entityId != null ? apiRequest.entityId : Long.valueOf(entityJson.optLong("id"));
        Hashtable recipientsHash = SDArchiveWOUtil.getInstance().getArcNotificationRecipientDetails(recipientEntityId, false);
        if(recipientsHash.containsKey("TOADDRESS") && recipientsHash.get("TOADDRESS")!= null){
            entityJson.put("email_to", new JSONArray(((String) recipientsHash.get("TOADDRESS")).split(",")));
        }
        if(recipientsHash.containsKey("CCADDRESS") && recipientsHash.get("CCADDRESS")!= null){
            entityJson.put("email_cc", new JSONArray(((String) recipientsHash.get("CCADDRESS")).split(",")));
        }
    }
    private String getNotificationDesc(Long id, Long oldConvId) throws Exception {
        StringBuilder description = null;
        FileInputStream ipNotificationStream = null;
        try{
            String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
            String notificationFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator+"arcNotification"  + File.separator + descFolder  + File.separator + id.toString()+".html";
            // optLong returns 0 for a missing old_conv_id, so only a non-zero value switches the
            // source to the archived conversation file, e.g. arcConversation/<folder>/77.html
            // instead of arcNotification/<folder>/42.html.
            if (oldConvId != null && !oldConvId.equals(0L)) {
                descFolder = SDArchiveUtil.getInstance().getDescFolder(oldConvId);
                notificationFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator+"arcConversation"  + File.separator + descFolder  + File.separator + oldConvId.toString()+".html";
            }
            ipNotificationStream = new FileInputStream(new File(notificationFile));
            InputStreamReader notifReader = new InputStreamReader(ipNotificationStream, "UTF-8");
            BufferedReader notifBR = new BufferedReader(notifReader);

            description = new StringBuilder();

            String notifLine = null;
            // Lines are appended without separators, so line breaks in the file are dropped from
            // the returned HTML.
            while((notifLine=notifBR.readLine())!=null) {
                description.append(notifLine);
            }
            notifBR.close();
        }catch (Exception e){
            // Errors are printed, not thrown: if opening the file fails the builder is still null
            // and null is returned, while a failure mid-read returns the text read so far.
            e.printStackTrace();
        }finally {
            if (ipNotificationStream != null) {
                ipNotificationStream.close();
            }
        }
        return description != null ? description.toString() : null;

    }
}
