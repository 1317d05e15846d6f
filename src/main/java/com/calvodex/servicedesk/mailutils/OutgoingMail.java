/*
 * Holds the fields of one outgoing mail and sends it with jakarta.mail. send() checks for a
 * recipient, then builds a MimeMessage from the fields: a plain body, or a multipart with files
 * looked up in FILEINFO under the data root. It sends the message through Transport and stores the
 * generated Message-ID in messageId. The fields are public and the constructor is package-private,
 * so the mail is filled in within this package and send is called once it is complete.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A mail to send (made by {@link OutgoingMailBuilder}) and, once sent, the notification record it becomes
 * (module, record id, notification type, message id).
 * It is sent over SMTP to the server that the system properties sdp.mail.smtp.host and sdp.mail.smtp.port
 * name (this machine, port 3025 by default, where GreenMail listens in runs and tests), from the address
 * sdp.mail.from.
 */
public class OutgoingMail
{
    private static Logger logger = Logger.getLogger(OutgoingMail.class.getName());

    public String toAddress;
    public String ccAddress;
    public String bccAddress;
    public String title;
    public String description;
    /**
     * The body's MIME type without a charset; send adds "; charset=UTF-8".
     */
    public String contentType = "text/plain";
    public String module;
    public Long moduleId;
    public String notificationType;
    /**
     * Null until send succeeds.
     */
    public String messageId;
    public String inReplyTo;
    public String sender;
    public Long senderId;
    public Long recipientId;
    public Long userId;
    public boolean systemNotification;
    /**
     * FILEINFO file ids; each element may be a number or numeric text.
     */
    public List attachmentIds;

    OutgoingMail()
    {
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public String getCcAddress()
    {
        return ccAddress;
    }

    public String getBccAddress()
    {
        return bccAddress;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getModule()
    {
        return module;
    }

    public Long getModuleId()
    {
        return moduleId;
    }

    public String getNotificationType()
    {
        return notificationType;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public String getSender()
    {
        return sender;
    }

    public Long getSenderId()
    {
        return senderId;
    }

    public Long getRecipientId()
    {
        return recipientId;
    }

    public Long getUserId()
    {
        return userId;
    }

    public boolean isSystemNotification()
    {
        return systemNotification;
    }

    public List getAttachmentIds()
    {
        return attachmentIds;
    }

    /** The SMTP session for the configured server. */
    static Session getSession()
    {
        // Builds a new Session per call from fresh Properties, with a 10 s connect timeout and a
        // 30 s read timeout.
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("sdp.mail.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("sdp.mail.smtp.port", "3025"));
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "30000");
        return Session.getInstance(props);
    }

    /** Sends the mail; returns its Message-ID (also kept in messageId), or null when it has no recipient. */
    public String send() throws Exception
    {
        // Blank means null or only whitespace. When all three lists are blank, nothing is sent,
        // null is returned and messageId is left as it was.
        if ((toAddress == null || toAddress.trim().isEmpty()) && (ccAddress == null || ccAddress.trim().isEmpty())
                && (bccAddress == null || bccAddress.trim().isEmpty())) {
            logger.log(Level.INFO, "Mail {0} has no recipient; not sent", title);
            return null;
        }
        MimeMessage message = new MimeMessage(getSession());
        // A blank sender falls back to sdp.mail.from, then to a local default address.
        String from = sender != null && !sender.trim().isEmpty() ? sender : System.getProperty("sdp.mail.from", "servicedesk@localhost");
        message.setFrom(new InternetAddress(from));
        // Each list is optional; setRecipients leaves the header out when the list is blank or
        // just a comma.
        setRecipients(message, Message.RecipientType.TO, toAddress);
        setRecipients(message, Message.RecipientType.CC, ccAddress);
        setRecipients(message, Message.RecipientType.BCC, bccAddress);
        // A null title becomes an empty subject; the subject is encoded as UTF-8.
        message.setSubject(title == null ? "" : title, "UTF-8");
        message.setSentDate(new Date());
        // Both threading headers take the same single id, so a reply is tied to the one mail it
        // answers.
        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            message.setHeader("In-Reply-To", inReplyTo);
            message.setHeader("References", inReplyTo);
        }
        if (systemNotification) {
            // Marks the mail as machine-sent, the standard header that auto-responders check so
            // they do not reply.
            message.setHeader("Auto-Submitted", "auto-generated");
        }
        // E.g. contentType "text/html" gives "text/html; charset=UTF-8"; a null contentType falls
        // back to text/plain.
        String type = (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8";
        String body = description == null ? "" : description;
        // With no attachments the message is single-part; otherwise the text is the first part of
        // a multipart.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            message.setContent(body, type);
        }
        else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, type);
            multipart.addBodyPart(text);
            for (Object id : attachmentIds) {
                File file = getAttachmentFile(Long.valueOf(id.toString()));
                // Ids with no FILEINFO row or no file on disk are skipped without error, so the
                // mail still goes out.
                if (file != null && file.isFile()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new FileDataSource(file)));
                    // Drops a leading run of digits and one underscore from the stored name, e.g.
                    // "1234_report.pdf" is attached as "report.pdf".
                    part.setFileName(file.getName().replaceFirst("^\\d+_", ""));
                    multipart.addBodyPart(part);
                }
            }
            message.setContent(multipart);
        }
        // Updates the headers, which sets a Message-ID; it is read only after Transport.send, so a
        // send that throws leaves messageId unset.
        message.saveChanges();
        Transport.send(message);
        messageId = message.getMessageID();
        logger.log(Level.INFO, "Mail \"{0}\" sent to {1} ({2})", new Object[] { title, toAddress, messageId });
        return messageId;
    }

    private static void setRecipients(MimeMessage message, Message.RecipientType type, String addresses) throws Exception
    {
        if (addresses != null && !addresses.trim().isEmpty() && !addresses.trim().equals(",")) {
            message.setRecipients(type, InternetAddress.parse(addresses.replace(';', ','), false));
        }
    }

    private static File getAttachmentFile(Long fileId) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT \"PATH\" FROM \"FILEINFO\" WHERE \"FILEID\" = ?")) {
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                // PATH is taken relative to the data root, e.g. a PATH of "files/12_a.txt"
                // resolves under getRootDir(); no row gives null.
                return rs.next() ? new File(new File(SDDataManager.getInstance().getRootDir()), rs.getString(1)) : null;
            }
        }
    }
}
