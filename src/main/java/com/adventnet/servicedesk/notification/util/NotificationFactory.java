package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import jakarta.mail.MessagingException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends notifications: mail through the outgoing mail path and SMS as mail to the users' SMS
 * addresses, records each sent notification (Notification, NotificationToDesc and the module's
 * Notify_ table), and reads the configured notification texts (NotificationContent).
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    private static NotificationFactory notificationFactory = null;

    private NotificationFactory() {
    }

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- configured texts --------------------------------------------------------------------

    private Row contentRow(String notificationType) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("NotificationContent", eq("NotificationContent", "NOTIFICATIONTYPE", notificationType));
    }

    public String getSubjectConfiguration(String notificationType) throws Exception {
        Row row = contentRow(notificationType);
        return row == null ? null : (String) row.get("SUBJECT");
    }

    public String getContentConfiguration(String notificationType) throws Exception {
        Row row = contentRow(notificationType);
        return row == null ? null : (String) row.get("CONTENT");
    }

    /** Sets the subject and content of the notification type (adding it when new). */
    public void updateNotificationContent(String notificationType, String subject, String content) throws Exception {
        DataObject contentDO = DataAccess.get("NotificationContent", eq("NotificationContent", "NOTIFICATIONTYPE", notificationType));
        Row row;
        if (contentDO.isEmpty()) {
            row = new Row("NotificationContent");
            row.set("NOTIFICATIONTYPE", notificationType);
            row.set("ISENABLED", Boolean.TRUE);
            row.set("SUBJECT", subject);
            row.set("CONTENT", content);
            contentDO.addRow(row);
            DataAccess.add(contentDO);
        } else {
            row = contentDO.getFirstRow("NotificationContent");
            row.set("SUBJECT", subject);
            row.set("CONTENT", content);
            contentDO.updateRow(row);
            DataAccess.update(contentDO);
        }
    }

    /** Subject and content of the notification type with $KEY replaced by the given values. */
    public String[] getNotificationContent(String notificationType, Properties values) throws Exception {
        String subject = getSubjectConfiguration(notificationType);
        String content = getContentConfiguration(notificationType);
        if (values != null) {
            for (Enumeration keys = values.propertyNames(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                subject = StringUtil.getInstance().replaceNotificationVariable(subject, values.getProperty(key), key);
                content = StringUtil.getInstance().replaceNotificationVariable(content, values.getProperty(key), key);
            }
        }
        return new String[]{subject, content};
    }

    // ---- recipients --------------------------------------------------------------------------

    /** The user's address for the mode: the e-mail address, or the SMS address for "SMS". */
    public String getNotifyToAddress(Long userId, String mode) throws Exception {
        if ("SMS".equalsIgnoreCase(mode)) {
            return DBUtilities.getInstance().getResultObject("SDUser", eq("SDUser", "USERID", userId), "SMSMAILID");
        }
        return ServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    /** User id to address of the users of the escalation list (EscalateToN) to notify. */
    public Hashtable getUsersToNofity(Long escalateToId, String mode) throws Exception {
        Hashtable users = new Hashtable();
        for (Object userId : DBUtilities.getInstance().getResultVector("EscalateToN", eq("EscalateToN", "ESCALATETOID", escalateToId), "USERID")) {
            String address = userId == null ? null : getNotifyToAddress((Long) userId, mode);
            if (address != null) {
                users.put(userId, address);
            }
        }
        return users;
    }

    // ---- sending -----------------------------------------------------------------------------

    /** Sends the mail; returns its message id, or null when it has no recipient. A mail the server does not take is a ServiceDeskException. */
    public String sendMail(OutgoingMail mail) throws Exception {
        try {
            return mail.send();
        } catch (MessagingException e) {
            throw new ServiceDeskException(e.getMessage(), e);
        }
    }

    public String sendMailNotification(String toAddress, String title, String content) throws Exception {
        return sendMailNotification(toAddress, title, content, null, "text/plain");
    }

    public String sendMailNotification(String toAddress, String title, String content, Object ccAddress) throws Exception {
        return sendMailNotification(toAddress, title, content, ccAddress, "text/plain");
    }

    public String sendMailNotification(String toAddress, String title, String content, Object ccAddress, String contentType) throws Exception {
        OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress == null ? null : ccAddress.toString())
                .setTitle(title).setDescription(content).setContentType(contentType == null ? "text/plain" : contentType)
                .setSystemNotification(true).build();
        return sendMail(mail);
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String content, Object ccAddress) throws Exception {
        return sendMailNotification(toAddress, title, content, ccAddress, "text/html");
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String content, Object ccAddress, Object bccAddress) throws Exception {
        return sendMailNotificationAsHtml(toAddress, title, content, ccAddress, bccAddress, null);
    }

    /** The HTML mail with the files of the attachments (their ids) attached. */
    public String sendMailNotificationAsHtml(String toAddress, String title, String content, Object ccAddress, Object bccAddress, List attachmentIds) throws Exception {
        OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress == null ? null : ccAddress.toString())
                .setBccAddress(bccAddress == null ? null : bccAddress.toString()).setTitle(title).setDescription(content)
                .setContentType("text/html").setAttachmentIds(attachmentIds).setSystemNotification(true).build();
        return sendMail(mail);
    }

    /**
     * Sends a module's notification mail (sender, to, title, content, cc, content type, attachments,
     * sender id, bcc, reply-to, in-reply-to, module, record, partial) and records it for the record.
     */
    public String sendMailNotification(Object sender, String toAddress, String title, String content, String ccAddress, String contentType,
            Object attachments, Object senderId, Object bccAddress, Object replyTo, Object inReplyTo, String module, Long entityId, boolean sendPartial) throws Exception {
        OutgoingMailBuilder builder = new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress)
                .setBccAddress(bccAddress == null ? null : bccAddress.toString()).setTitle(title).setDescription(content)
                .setContentType(contentType == null ? "text/plain" : contentType).setModule(module).setModuleId(entityId)
                .setSystemNotification(true);
        if (sender != null) {
            builder.setSender(sender.toString());
        }
        if (senderId instanceof Long) {
            builder.setSenderId((Long) senderId);
        }
        if (inReplyTo != null) {
            builder.setInReplyTo(inReplyTo.toString());
        }
        if (attachments instanceof List) {
            builder.setAttachmentIds((List) attachments);
        }
        OutgoingMail mail = builder.build();
        String messageId = sendMail(mail);
        if (messageId != null) {
            populateNotificationWithModule(mail);
        }
        return messageId;
    }

    /** Sends the SMS as mail to the SMS addresses; records it for the record. */
    public String sendSMSNotification(String module, Long entityId, String toAddress, String title, String content, Long userId) throws Exception {
        OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(content)
                .setContentType("text/plain").setModule(module).setModuleId(entityId).setSenderId(userId)
                .setNotificationType("SMS").setSystemNotification(true).build();
        String messageId = sendMail(mail);
        if (messageId != null) {
            populateNotificationWithModule(mail);
        }
        return messageId;
    }

    // ---- records -----------------------------------------------------------------------------

    /** Records a sent mail (Notification and NotificationToDesc rows). */
    public void populateNotificationTable(Long senderId, Object recipientId, String title, String description, String type, String messageId,
            String toAddress, Object ccAddress, Object bccAddress, Object attachments, String module) throws Exception {
        populateNotificationTable(recipientId, senderId, title, description, type, messageId, toAddress, ccAddress, bccAddress, attachments, module, false);
    }

    /** Records a sent mail; returns the notification id. */
    public Long populateNotificationTable(Object recipientId, Long senderId, String title, String description, String type, String messageId,
            String toAddress, Object ccAddress, Object bccAddress, Object attachments, String module, boolean hasAttachment) throws Exception {
        DataObject notifyDO = DataAccess.constructDataObject();
        Row row = new Row("Notification");
        row.set("NOTIFICATIONTITLE", title);
        row.set("NOTIFICATIONTYPE", type);
        row.set("MESSAGEID", messageId);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        row.set("SENDERID", senderId != null ? senderId : ServiceDeskUtil.getInstance().getSystemUser());
        row.set("HASATTACHMENT", hasAttachment);
        notifyDO.addRow(row);
        DataAccess.add(notifyDO);
        Long notificationId = (Long) row.get("NOTIFICATIONID");
        DataObject descDO = DataAccess.constructDataObject();
        Row desc = new Row("NotificationToDesc");
        desc.set("NOTIFICATIONID", notificationId);
        desc.set("DESCRIPTION", description);
        descDO.addRow(desc);
        DataAccess.add(descDO);
        logger.log(Level.FINE, "Notification {0} ({1}) of {2} to {3} recorded", new Object[]{notificationId, type, module, toAddress});
        return notificationId;
    }

    /** Records a sent module mail, linked to its record (Notify_WorkOrder, Notify_Change, ...). */
    public void populateNotificationWithModule(OutgoingMail mail) throws Exception {
        Long notificationId = populateNotificationTable(mail.getRecipientId(), mail.getSenderId(), mail.getTitle(), mail.getDescription(),
                mail.getNotificationType(), mail.getMessageId(), mail.getToAddress(), mail.getCcAddress(), mail.getBccAddress(), null,
                mail.getModule(), mail.getAttachmentIds() != null && !mail.getAttachmentIds().isEmpty());
        String module = mail.getModule();
        if (module == null || mail.getModuleId() == null) {
            return;
        }
        String table;
        String column;
        switch (module.toLowerCase()) {
            case "request":
                table = "Notify_WorkOrder";
                column = "WORKORDERID";
                break;
            case "change":
                table = "Notify_Change";
                column = "CHANGEID";
                break;
            case "problem":
                table = "Notify_Problem";
                column = "PROBLEMID";
                break;
            case "release":
                table = "Notify_Release";
                column = "RELEASEID";
                break;
            default:
                return;
        }
        DataObject linkDO = DataAccess.constructDataObject();
        Row link = new Row(table);
        link.set("NOTIFICATIONID", notificationId);
        link.set(column, mail.getModuleId());
        linkDO.addRow(link);
        DataAccess.add(linkDO);
    }

    /** Keeps an incoming mail of a module's record as a notification of the record. */
    public void persistMailNotificationJSON(JSONObject mail, String type, String module, Long entityId) throws Exception {
        OutgoingMail record = new OutgoingMailBuilder().setToAddress(mail.optString("to", null)).setTitle(mail.optString("subject", ""))
                .setDescription(mail.optString("content", mail.optString("description", ""))).setModule(module).setModuleId(entityId)
                .setNotificationType(type).setMessageId(mail.optString("message_id", null)).buildForNotification();
        populateNotificationWithModule(record);
    }

    /** A query for the record whose notification is written (a request's WorkOrder row, a change's ChangeDetails row). */
    public SelectQuery getSelectQuery(String module, Long entityId) throws Exception {
        String table = "Change".equalsIgnoreCase(module) ? "ChangeDetails" : "WorkOrder";
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(eq(table, "Change".equalsIgnoreCase(module) ? "CHANGEID" : "WORKORDERID", entityId));
        return query;
    }

    /** A query for the record's notifications (the module's Notify_ table joined to Notification). */
    private SelectQuery getSelectQuery(String module, Long entityId, boolean ascending) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
        query.addSelectColumn(Column.getColumn("Notification", "*"));
        query.addJoin(new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        if ("Request".equalsIgnoreCase(module)) {
            query.addJoin(new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
            query.setCriteria(eq("Notify_WorkOrder", "WORKORDERID", entityId));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), ascending));
        return query;
    }

    /** A page of the record's notifications (optionally only those people sent). */
    public DataObject getGivenRangeOfConversationDO(String module, Long entityId, Long startIndex, Long rowCount, boolean withSystemNotifications, boolean ascending) throws Exception {
        SelectQuery query = getSelectQuery(module, entityId, ascending);
        if (!withSystemNotifications) {
            Criteria people = new Criteria(Column.getColumn("Notification", "SENDERID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL);
            query.setCriteria(query.getCriteria() == null ? people : query.getCriteria().and(people));
        }
        if (startIndex != null && rowCount != null) {
            query.setRange(new Range(startIndex.intValue(), rowCount.intValue()));
        }
        return DataAccess.get(query);
    }
}
