/*
 * Serves notifications sent from a module's records. Named convenience operations go to an
 * overridable hook that the base rejects; other calls take the default CRUD path. Adding a
 * non-draft notification sends its mail during the before-save event, calling
 * replaceNotificationTypes, modifySubjectAndContentDetails, sendMailNotification and
 * handleDataAfterNotify in that order. The written rows of a new notification also get its
 * recipients, and access to a record's notifications is checked through the service desk bridge
 * before the default role check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONArray;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;

/**
 * Base handler of the notifications (mails) sent from a module's record: adding one sends it.
 */
public class NotificationHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
    public NotificationHandler(Entity entity)
    {
        super(entity);
    }

    /** A record's notifications are read ("view") and sent ("edit") under the record's own permission, as the service desk answers it for the module of the path. */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        NavigationInfo nav = apiRequest.navigationInfo;
        // The bridge check applies only when the request does not skip authorization and the path
        // names a parent record; otherwise only the default check below decides.
        if (!apiRequest.requestPolicy.skipAuthorization && nav != null && nav.getParentId() != null) {
            // The bridge is built by reflection on each check; if its class or constructor cannot
            // be found, the exception leaves isAuthorized rather than a false answer.
            AeSdpBridgeInterface bridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").getDeclaredConstructor().newInstance();
            // GET asks for "view" and every other operation asks for "edit". The module is the
            // first token of the request path and the record is the parent id. A refusal returns
            // false without consulting roles.
            if (!bridge.hasNotificationAuthorization(EntityOperation.GET.equals(apiRequest.operation) ? "view" : "edit", apiRequest.userId, apiRequest.firstTokenInPath, null, nav.getParentId())) {
                return false;
            }
        }
        // Passing the bridge is not enough: the default signed-in and role check must pass too.
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        NotificationConvenienceOperations op = NotificationConvenienceOperations.getOperation(apiRequest.convenienceOperationName);
        // A null operation means the name is no known convenience operation, so the call falls
        // back to the default handling.
        if (op != null) {
            return handleNotificationConvenienceOperation(op, apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /** Runs a notification operation; the base knows none of them for the call's method (4007). */
    protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation, APIRequest apiRequest) throws Exception
    {
        throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
    }

    /**
     * After the listeners' before-save steps, a new notification that is no draft is sent: its
     * types replaced (unless the call says to skip it), subject and content completed, the mail
     * sent (its message id is saved with the row), then the data kept after sending adjusted.
     */
    @Override
    protected void fireBefore(EntityEvent event) throws Exception
    {
        // The listeners' before-save steps run first, so an exception from one of them stops the
        // mail from being sent.
        super.fireBefore(event);
        // Only adds of notification beans send mail; edits and deletes never do.
        if (event.getType() != EventType.ADD || !(event.new_beanobj instanceof NotificationBean)) {
            return;
        }
        NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
        // A draft is saved without sending, and a null draft flag counts as not a draft.
        if (Boolean.TRUE.equals(notifyBean.getIsDraft())) {
            return;
        }
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
        // A null skip flag means the types are replaced.
        if (!Boolean.TRUE.equals(notifyTrans.getSkipReplaceNotificationTypes())) {
            replaceNotificationTypes(notifyBean);
        }
        modifySubjectAndContentDetails(event.request, notifyBean, notifyTrans);
        sendMailNotification(notifyBean, notifyTrans);
        handleDataAfterNotify(notifyBean, notifyTrans);
    }

    /**
     * Hook, empty here, that subclasses override to change the notification's types before
     * sending.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean)
    {
    }

    /** A new notification's rows written: its recipients are kept with it. */
    @Override
    protected void writeCollectionRows(EntityBeanObject bean, Long id, DataObject written, boolean isEdit, APIRequest apiRequest) throws Exception
    {
        super.writeCollectionRows(bean, id, written, isEdit, apiRequest);
        // Recipients are added only for new notifications; an edit leaves the stored recipients as
        // they are.
        if (!isEdit && bean instanceof NotificationBean) {
            addRecipientDetails(written, (NotificationBean) bean);
        }
    }

    /** Keeps the notification's recipients (to, cc, bcc) in the recipients table of the Notification table. */
    protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception
    {
        for (String kind : new String[] { "TO", "CC", "BCC" }) {
            // Called once per kind, each call adding that kind's recipients from the bean to the
            // written data object.
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("Notification", "Notification_Recipients", notifyBean, notifyDO, kind);
        }
    }

    /** Sends the notification's mail through the module's notification utility. */
    protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception
    {
        NotificationV3APIUtil util = NotificationV3APIUtil.getInstance(entity.getName());
        // A module with no notification utility fails with 4001 before any mail goes out, and the
        // exception leaves fireBefore.
        if (util == null) {
            throw new SDPAPIException(4001, "notification");
        }
        util.sendMailNotification(notifyBean, notifyTrans);
    }

    /**
     * Hook, empty here, called before sending to complete the subject and content.
     */
    protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean, NotificationTransientObject notifyTrans)
    {
    }

    public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception
    {
    }

    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean)
    {
        String base = bean != null && bean.getParentInfo() != null ? bean.getParentInfo().getPath() : entity.getPath();
        // Same rule as for notes: every operation but ADD appends the bean's id to the parent
        // path, or to the entity path when the bean has no parent info.
        if (operationType != WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ADD && bean != null && bean.getId() != null) {
            return base + "/" + bean.getId();
        }
        return base;
    }
}
