/*
 * On adding a notification copied from another module's record, rewrites the notification bean's
 * attachments before the checks. preProcess reads the current request from APIContext and takes
 * the parent record id from its navigation info. It takes the copied_from module and id from the
 * bean and builds the copied record's navigation entry with getModuleNavInfo. All of these go to
 * the module's notification helper, whose result replaces the attachments. If any piece is missing
 * (not an add, no copied_from, not a NotificationBean, or no attachments), the bean is left
 * untouched.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/**
 * Base validator of notification entities (mails sent from a module's record).
 */
public class NotificationValidator extends DefaultEntityValidator
{
    public NotificationValidator(Entity entity)
    {
        super(entity);
    }

    /**
     * A new notification copied from another module's record (its copied_from module and id) takes
     * the attachments it names from the places of that record's attachments (getModuleNavInfo) as the
     * module's notification helper gives them (modifyAttachmentsObject).
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        super.preProcess(diff, currentBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject copiedFrom = currentBean.optJSONObject("copied_from");
        if (apiRequest == null || apiRequest.operation != EntityOperation.ADD || copiedFrom == null || !(currentBean instanceof NotificationBean)
                || ((NotificationBean) currentBean).getAttachments() == null) {
            return;
        }
        NotificationBean notifyBean = (NotificationBean) currentBean;
        NavigationInfo nav = apiRequest.navigationInfo;
        // The record the notification is sent from is the parent in the request path; without
        // navigation info it is null.
        Long entityId = nav == null ? null : nav.getParentId();
        // copied_from is read as {"module": name, "id": number}; getLong throws when the id is not
        // numeric.
        Long copiedFromModuleID = copiedFrom.has("id") ? copiedFrom.getLong("id") : null;
        String copiedFromModule = copiedFrom.optString("module", null);
        // Without a module name, no navigation list is built and the helper receives null.
        ArrayList<NavigationInfo> navInfoList = copiedFromModule == null ? null : getModuleNavInfo(entityId, copiedFromModuleID, copiedFromModule);
        notifyBean.setAttachments(NotificationV3APIUtil.getInstance(entity.getName()).modifyAttachmentsObject(notifyBean.getAttachments(), entityId, copiedFromModuleID,
                apiRequest.userId, copiedFromModule, nav == null ? null : nav.getPath(), navInfoList));
    }

    /**
     * The parent chains of the module records a notification belongs to: the record it is sent
     * from and, when it was copied from another module's record, that one.
     */
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception
    {
        ArrayList<NavigationInfo> list = new ArrayList<>();
        // The list holds at most one entry, for the copied record. It gets one only when both the
        // module and the id are known and the module names an existing entity; otherwise it is
        // empty.
        if (copiedFromModule != null && copiedFromModuleID != null) {
            Entity module = Entity.getByName(copiedFromModule);
            if (module != null) {
                // The field passed is the collection field that links this notification entity
                // under the module entity.
                Field field = EntityFields.getCollectionFieldFromParentEntity(entity, module);
                list.add(new NavigationInfo(module, copiedFromModuleID, field, null));
            }
        }
        return list;
    }
}
