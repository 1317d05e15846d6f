/*
 * Gathers the v3 API notification operations that module handlers share. It sends a notification's
 * mail through NotificationFactory, and it adds notifications, deletes drafts and reads templates
 * by building internal APIRequests that skip authorization. It also reads and writes the
 * recipients table. One shared instance serves the general case, while getInstance(module) gives
 * request and problem modules their own helper classes. Per-call settings travel in a
 * NotificationTransientObject kept on the APIRequest under a fixed key, so all the steps of one
 * call see the same flags.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.AttachmentHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Notifications (mails) of module records through the v3 API: sending a notification's mail,
 * adding notifications to a record through its notifications sub-entity, their recipients
 * table, drafts, and the reply and notification templates.
 */
public class NotificationV3APIUtil
{
    private static final Logger LOGGER = Logger.getLogger(NotificationV3APIUtil.class.getName());
    /**
     * This is the key of the transient object on an APIRequest; every step has to use it to share
     * one object.
     */
    private static final String TRANSIENT_KEY = "notification_transient_object";
    private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil();

    /**
     * The constructor is protected, so subclasses can extend this helper while outside code goes
     * through getInstance.
     */
    protected NotificationV3APIUtil()
    {
    }

    public static NotificationV3APIUtil getInstance()
    {
        return INSTANCE;
    }

    /** The notification helper of a module (request, problem), else the general one. */
    public static NotificationV3APIUtil getInstance(String module)
    {
        if (module != null) {
            // The lowercased name is matched by prefix, so request, problem and any name beginning
            // with them, such as request_notification, get the module helper. A null or any other
            // name gets the general instance.
            String m = module.toLowerCase();
            if (m.startsWith("request")) {
                return com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil.getInstance();
            }
            if (m.startsWith("problem")) {
                return com.calvodex.sdpod.v3api.notification.problem.ProblemNotificationAPIUtil.getInstance();
            }
        }
        return INSTANCE;
    }

    /** The notification transient object of a call (created on first use). */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest)
    {
        if (apiRequest == null) {
            // Without a request nothing can be stored, so each call returns a new object with
            // default values, and changes to it are not seen by later steps.
            return new NotificationTransientObject();
        }
        NotificationTransientObject obj = (NotificationTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (obj == null) {
            obj = new NotificationTransientObject();
            // The object is stored on first use, so later steps of the same request get this same
            // object.
            apiRequest.setTransientValue(TRANSIENT_KEY, obj);
        }
        return obj;
    }

    /**
     * Sends the notification's mail (to, cc, bcc, subject, description as HTML, its attachments' files) unless the call says to skip it; keeps the message id.
     * A mail the server does not take is refused with the mail-failed message, as a mail for review is.
     */
    public void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception
    {
        // This check comes first: a skipped send returns before the to address is checked, so even
        // a notification without recipients passes.
        if (notifyTrans != null && Boolean.TRUE.equals(notifyTrans.getSkipSendNotification())) {
            return;
        }
        String to = notifyBean.getEmailTOAsString();
        // A missing or empty to address fails with 4012 on the to field before any mail work
        // starts.
        if (to == null || to.isEmpty()) {
            throw new SDPAPIException(4012, "to");
        }
        List<Object> attachmentIds = new ArrayList<>();
        JSONArray attachments = notifyBean.getAttachments();
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            Object a = attachments.get(i);
            // Attachments may be objects with an id or plain ids, and both become a flat id list;
            // for example, [{id:5}, 7] gives [5, 7].
            attachmentIds.add(a instanceof JSONObject ? ((JSONObject) a).get("id") : a);
        }
        String messageId;
        try {
            messageId = NotificationFactory.getInstance().sendMailNotificationAsHtml(to, notifyBean.getSubject(), notifyBean.getDescription(), notifyBean.getEmailCCAsString(), notifyBean.getEmailBCCAsString(), attachmentIds);
        } catch (ServiceDeskException e) {
            // The ServiceDeskException's details are dropped; the caller gets the mail-failed key
            // with the MAIL_SENDING_FAILED code.
            throw new SDPAPIException("sdp.common.mail.failNote", APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
        }
        // A null message id leaves any id already on the bean untouched.
        if (messageId != null) {
            notifyBean.setMessageID(messageId);
        }
    }

    /**
     * The attachments of a copied notification: those it names that a record of the navigation list
     * holds (in its attachments' mapping table) are copied for the notification of the parent path,
     * each named by its copy's id; the others are kept as given.
     */
    public JSONArray modifyAttachmentsObject(JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL, ArrayList<NavigationInfo> navInfoList) throws Exception
    {
        // This is the navigation of the target parent path. Without it, or without its reference
        // field, every attachment is kept as given.
        NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);
        JSONArray attachments = new JSONArray();
        for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
            Object given = attachArray.get(i);
            // The id is taken from an object's id or from the plain value and parsed through its
            // text, so 12 and "12" both give 12. Text that is not a number makes Long.valueOf
            // throw NumberFormatException.
            Long id = Long.valueOf((given instanceof JSONObject ? ((JSONObject) given).get("id") : given).toString());
            // Attachments that no record of the navigation list holds are passed through in their
            // original form, whether object or plain id.
            if (newNav == null || newNav.getRefField() == null || !isHeldBy(navInfoList, id)) {
                attachments.put(given);
                continue;
            }
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(id);
            // Each held attachment is copied on its own, for the reference entity of the parent's
            // reference field.
            Object copies = AttachmentUtil.getInstance().handleAttachments(ids, newNav, newNav.getRefField().getRefEntity(), null, userId, "attachments").er.getData();
            // The copies come back as an array of objects with an id, and every returned copy is
            // kept as a new {id} object.
            for (Object copy : (Object[]) copies) {
                attachments.put(new JSONObject().put("id", ((JSONObject) copy).get("id")));
            }
        }
        return attachments;
    }

    /** Whether a record of the navigation list holds the attachment: a row of its collection's mapping table. */
    private static boolean isHeldBy(ArrayList<NavigationInfo> navInfoList, Long attachmentId) throws Exception
    {
        // A null list is treated as empty, so no attachment counts as held.
        for (NavigationInfo nav : navInfoList == null ? new ArrayList<NavigationInfo>() : navInfoList) {
            // Navigations without a reference field or parent id are skipped rather than queried.
            if (nav.getRefField() != null && nav.getParentId() != null && AttachmentHandler.getMappingRow(nav.getRefField(), attachmentId, nav.getParentId()) != null) {
                return true;
            }
        }
        return false;
    }

    /** The folders whose files a copied notification may take as attachments. */
    protected List<String> getAllowedFileAttachmentsDirForCopy()
    {
        // A new list is built on each call, so an override can return its own folders without
        // affecting this one.
        List<String> dirs = new ArrayList<>();
        dirs.add("fileAttachments");
        return dirs;
    }

    /**
     * Adds a notification to a module record through the record's notifications sub-entity
     * (which sends it): subject, description, the to (and cc) addresses and the type.
     */
    public APIRequest sendNotificationsUsingAPI(String title, String description, String module, Boolean isHtml, Long moduleId, Entity notificationEntity, String notificationType, String toAddress, String contentType, String ccAddress, String mode) throws Exception
    {
        Entity moduleEntity = Entity.getByName(module);
        // An unknown module or a missing notification entity fails with 4007, naming the module.
        if (moduleEntity == null || notificationEntity == null) {
            throw new SDPAPIException(4007, module);
        }
        JSONObject n = new JSONObject();
        n.put("subject", title);
        n.put("description", description);
        n.put("type", notificationType);
        n.put("to", toEmailArray(toAddress));
        // The cc key is added only when cc addresses are given, while to is always present, though
        // it may be empty.
        if (ccAddress != null) {
            n.put("cc", toEmailArray(ccAddress));
        }
        // The navigation points at the module record and at the collection field that links that
        // record to its notifications, so the ADD runs as a sub-entity of the record.
        com.calvodex.sdpod.v3api.entity.Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getCollectionFieldFromParentEntity(notificationEntity, moduleEntity);
        NavigationInfo nav = new NavigationInfo(moduleEntity, moduleId, field, null);
        APIRequest req = APIRequest.getInstance(new InputData(new JSONObject().put(notificationEntity.getName(), n), notificationEntity, (Long) null), nav, true, EntityOperation.ADD);
        // The ADD runs without permission checks on the caller.
        req.requestPolicy.skipAuthorization = Boolean.TRUE;
        notificationEntity.getHandlerInstance().handleAPICall(req);
        // A failed add is only logged; the request is returned so the caller can inspect req.er
        // itself.
        if (req.er != null && req.er.getFinalStatus() == MessageType.FAILED) {
            LOGGER.log(Level.WARNING, "Notification of {0} {1} not sent", new Object[] { module, moduleId });
        }
        return req;
    }

    private static JSONArray toEmailArray(String addresses)
    {
        JSONArray arr = new JSONArray();
        if (addresses != null) {
            // The text is split on commas and each part trimmed, dropping empty parts; for
            // example, "a@x, ,b@x" gives two entries.
            for (String a : addresses.split(",")) {
                if (!a.trim().isEmpty()) {
                    arr.put(new JSONObject().put("email_id", a.trim()));
                }
            }
        }
        return arr;
    }

    /** The addresses of a to/cc array ([{email_id}] or plain texts) joined by commas. */
    public String toCCAddressFormatter(JSONArray addresses)
    {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length(); i++) {
            Object o = addresses.get(i);
            // Objects give their email_id and are skipped when it is absent, while other entries
            // give their text; for example, [{email_id:a}, b] gives "a,b".
            String a = o instanceof JSONObject ? ((JSONObject) o).optString("email_id", null) : o.toString();
            if (a != null && !a.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(a);
            }
        }
        // An empty array gives the empty string, not null.
        return sb.toString();
    }

    /** Adds the notification's recipients of one kind (TO, CC, BCC) to the recipients table. */
    public void addNotificationRecipientsInTable(String notificationTable, String recipientsTable, NotificationBean notifyBean, DataObject notifyDO, String kind) throws Exception
    {
        // Any kind other than CC or BCC reads the to addresses.
        JSONArray addresses = "CC".equals(kind) ? notifyBean.getEmailCC() : "BCC".equals(kind) ? notifyBean.getEmailBCC() : notifyBean.getEmailTO();
        if (addresses == null || addresses.length() == 0) {
            return;
        }
        Row n = notifyDO.getFirstRow(notificationTable);
        // The id comes from the notification's first row when the DataObject has one, and from the
        // bean otherwise.
        Object id = n == null ? notifyBean.getId() : n.get("NOTIFICATIONID");
        WritableDataObject dobj = new WritableDataObject();
        // The addresses go through toCCAddressFormatter first, so objects without an email_id are
        // left out. Each address gets one row, and all rows are written together in a single add.
        for (String a : toCCAddressFormatter(addresses).split(",")) {
            Row r = new Row(recipientsTable);
            r.set("NOTIFICATIONID", id);
            r.set("RECIPIENT_EMAIL", a);
            r.set("TO_CC_BCC", kind);
            dobj.addRow(r);
        }
        DataAccess.add(dobj);
    }

    /** Puts the notification's recipients (to, cc, bcc) from the recipients table into its JSON. */
    public void appendRecipientDetails(String notificationTable, String recipientsTable, NotificationBean notifyBean) throws Exception
    {
        Long id = notifyBean.getId();
        if (id == null) {
            return;
        }
        try {
            // Reads every recipient row of this notification in one query.
            DataObject dobj = DataAccess.get(recipientsTable, new Criteria(Column.getColumn(recipientsTable, "NOTIFICATIONID"), id, 0));
            JSONArray to = new JSONArray();
            JSONArray cc = new JSONArray();
            JSONArray bcc = new JSONArray();
            for (Iterator<?> it = dobj.getRows(recipientsTable); it.hasNext();) {
                Row r = (Row) it.next();
                JSONObject a = new JSONObject().put("email_id", r.get("RECIPIENT_EMAIL"));
                // Rows whose kind is neither CC nor BCC, including a null kind, go to the to list.
                String kind = (String) r.get("TO_CC_BCC");
                ("CC".equals(kind) ? cc : "BCC".equals(kind) ? bcc : to).put(a);
            }
            // All three keys are set, each possibly empty, and they replace any recipients already
            // on the bean.
            notifyBean.put("to", to);
            notifyBean.put("cc", cc);
            notifyBean.put("bcc", bcc);
        } catch (Exception ex) {
            // Read failures are logged and swallowed, so the caller continues without recipient
            // details.
            LOGGER.log(Level.WARNING, "Recipients of notification {0} not read: {1}", new Object[] { id, ex.getMessage() });
        }
    }

    /** Deletes a draft through its API path. */
    public void deleteDraftUsingAPI(Entity draftEntity, Long draftId, String path) throws Exception
    {
        com.calvodex.sdpod.v3api.URIParseResult uri = com.calvodex.sdpod.v3api.URIParseResult.parse(path);
        // If the path does not parse, the navigation is null.
        APIRequest req = APIRequest.getInstance(new InputData((JSONObject) null, draftEntity, draftId), uri == null ? null : uri.navigationInfo, true, EntityOperation.DELETE);
        req.requestPolicy.skipAuthorization = Boolean.TRUE;
        draftEntity.getHandlerInstance().handleAPICall(req);
    }

    /** Deletes the drafts of a module record that the join and criteria pick. */
    public void deleteDrafts(String notificationTable, String modulePlural, Join moduleJoin, Criteria moduleCriteria, Entity draftEntity, Long moduleId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(notificationTable));
        sq.addSelectColumn(Column.getColumn(notificationTable, "*"));
        if (moduleJoin != null) {
            sq.addJoin(moduleJoin);
        }
        // Only draft rows are selected; the module criteria, when given, narrows them down to the
        // record.
        Criteria c = new Criteria(Column.getColumn(notificationTable, "IS_DRAFT"), Boolean.TRUE, 0);
        sq.setCriteria(moduleCriteria == null ? c : c.and(moduleCriteria));
        DataObject dobj = DataAccess.get(sq);
        // Rows are collected first and deleted afterwards, so the DataObject is not changed while
        // its iterator is in use.
        List<Row> rows = new ArrayList<>();
        for (Iterator<?> it = dobj.getRows(notificationTable); it.hasNext();) {
            rows.add((Row) it.next());
        }
        for (Row r : rows) {
            dobj.deleteRow(r);
        }
        // The database is updated only when at least one draft was found.
        if (!rows.isEmpty()) {
            DataAccess.update(dobj);
        }
    }

    /** Whether the user has a draft under the record's path. */
    public boolean getIsDraftAvailable(String draftEntityName, Long moduleId, String apiURL, Long userId) throws Exception
    {
        Entity draft = Entity.getByName(draftEntityName);
        if (draft == null) {
            return false;
        }
        com.calvodex.sdpod.v3api.URIParseResult uri = com.calvodex.sdpod.v3api.URIParseResult.parse(apiURL);
        // Lists the drafts under the path as this user with authorization skipped, so the sender
        // check below is what decides the result.
        APIRequest req = APIRequest.getInstance(new InputData(draft, new JSONObject()), uri == null ? null : uri.navigationInfo, true, EntityOperation.GET, false, userId);
        req.requestPolicy.skipAuthorization = Boolean.TRUE;
        draft.getHandlerInstance().handleAPICall(req);
        // Only a list response has rows; any other response counts as no draft.
        JSONArray arr = req.er instanceof ListResponse ? ((ListResponse) req.er).getRows() : null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject sender = arr.getJSONObject(i).optJSONObject("sender");
            // Ids are compared as text, so a sender id of 42 matches user 42 whether it is stored
            // as a number or a string.
            if (sender != null && String.valueOf(userId).equals(sender.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** A new notification bean of the entity. */
    public NotificationBean getNotificationBean(String modulePlural, String entityName) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        // An entity whose bean is not a NotificationBean still gets a plain NotificationBean
        // tagged with the entity name.
        if (bean instanceof NotificationBean) {
            return (NotificationBean) bean;
        }
        NotificationBean nb = new NotificationBean();
        nb.setEntityOrRelationName(entityName);
        return nb;
    }

    /** The notification entity of a module (module_notification). */
    public Entity getNotificationEntityBasedOnChild(String module)
    {
        // For example, request gives the entity named request_notification.
        return Entity.getByName(module + "_notification");
    }

    /** The notification templates of the module and type, as JSON. */
    public JSONObject[] getNotificationJSON(String module, String type) throws Exception
    {
        APIRequest req = invokeReplyOrNotificationTemplateAPI("notification_templates", (Long) null, module, type);
        Object data = req.er == null ? null : req.er.getData();
        List<JSONObject> list = new ArrayList<>();
        // A list result gives each of its objects, a single result gives one entry, and anything
        // else gives an empty array.
        if (data instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) data).length(); i++) {
                list.add(((JSONArray) data).getJSONObject(i));
            }
        } else if (data instanceof JSONObject) {
            list.add((JSONObject) data);
        }
        return list.toArray(new JSONObject[0]);
    }

    /** A GET of a reply template or notification template (one by id, or those of a module and type). */
    public APIRequest invokeReplyOrNotificationTemplateAPI(String entityPluralOrName, Long id) throws Exception
    {
        return invokeReplyOrNotificationTemplateAPI(entityPluralOrName, id, null, null);
    }

    public APIRequest invokeReplyOrNotificationTemplateAPI(String entityPluralOrName, Long id, String module, String type) throws Exception
    {
        return invokeReplyOrNotificationTemplateAPI(entityPluralOrName, id, module, type, true);
    }

    public APIRequest invokeReplyOrNotificationTemplateAPI(String entityPluralOrName, Long id, String module, String type, boolean skipAuthorization) throws Exception
    {
        // The name is tried first as a path, such as /notification_templates, then as an entity
        // name; if neither matches, the call fails with 4007.
        Entity e = Entity.getByPath("/" + entityPluralOrName);
        if (e == null) {
            e = Entity.getByName(entityPluralOrName);
        }
        if (e == null) {
            throw new SDPAPIException(4007, entityPluralOrName);
        }
        // A list asks for at most 100 rows.
        JSONObject listInfo = new JSONObject().put("row_count", 100);
        JSONObject search = new JSONObject();
        // The module filter is added only when the entity has a module field, and the type filter
        // below likewise needs a type field.
        if (module != null && !module.isEmpty() && e.getFieldByName("module") != null) {
            search.put("module", module);
        }
        if (search.length() > 0) {
            listInfo.put("search_fields", search);
        }
        if (type != null && !type.isEmpty() && e.getFieldByName("type") != null) {
            // the row of this type itself, not one whose type holds it (QueueReqTechNotify_E-Mail in EditQueueReqTechNotify_E-Mail)
            listInfo.put("search_criteria", RuleParser.getCriteriaObject("type", type, 0));
        }
        // With an id, the GET fetches that one record and the list filters are not used.
        InputData in = id != null ? new InputData((JSONObject) null, e, id) : new InputData(e, new JSONObject().put("list_info", listInfo));
        APIRequest req = APIRequest.getInstance(in, null, true, EntityOperation.GET);
        req.requestPolicy.skipAuthorization = skipAuthorization;
        e.getHandlerInstance().handleAPICall(req);
        return req;
    }

    /** A draft may be changed only by the user who wrote it. */
    public boolean validateDraftOperation(NotificationBean draft, Long userId)
    {
        // A missing bean or a non-draft is always allowed.
        if (draft == null || !Boolean.TRUE.equals(draft.getIsDraft())) {
            return true;
        }
        Long sender = draft.getSenderID();
        // A draft without a sender cannot be changed by anyone.
        return sender != null && sender.equals(userId);
    }
}
