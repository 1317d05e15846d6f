/*
 * Copies the fields of a Microsoft Graph Message into an IncomingMail in one of two passes, chosen
 * by the PropertyType set on the mail. The BASIC_PROPERTIES pass reads addresses, subject, ids,
 * the header map, dates, sender name and size. The OTHER_PROPERTIES pass reads X- values from the
 * header map that the basic pass stored, then the body and attachments. Signed mails are fetched
 * as raw MIME and handed to ProcessMailMessage. Attached mail items can be downloaded, parsed by
 * ProcessMailMessage in both passes, and merged into the outer mail's text, HTML and attachment
 * collections. One shared instance is built when the class loads.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentRequestBuilder;
import com.microsoft.graph.requests.FileAttachmentRequestBuilder;

import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class ProcessGraphMessage {

    private static Logger logger = Logger
            .getLogger(ProcessGraphMessage.class.getName());

    /**
     * The single shared instance, created by the static initializer and returned by getInstance to
     * callers in the same package.
     */
    private static ProcessGraphMessage processGraphMessage;
    /**
     * Fetched once in the constructor and used for plain-text to HTML conversion of mail bodies.
     */
    private MailAPI mailAPI;

    static {
        processGraphMessage = new ProcessGraphMessage();
    }

    private ProcessGraphMessage() {
        mailAPI = MailAPI.getInstance();
    }

    static ProcessGraphMessage getInstance() {
        return processGraphMessage;
    }

    /**
     * Precondition: incomingMail.getMessage() must be a Graph Message. A null propertyType, or one
     * that is neither BASIC_PROPERTIES nor OTHER_PROPERTIES, leaves the mail unchanged. Inside
     * each pass, propertyType.contains selects which fields are filled.
     */
    void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        scheduleBean.getConnectionMap().getGraphClientObject();
        PropertyType propertyType = incomingMail.propertyType;
        if (propertyType != null) {
            Message m = (Message) incomingMail.getMessage();

            if (propertyType == PropertyType.BASIC_PROPERTIES) {
                //Transport headers from the extended properties supply the To, Cc and Bcc values
                String transportHeaders = m.singleValueExtendedProperties.getCurrentPage().get(0).value;
                // Stays null if the transport headers cannot be parsed. The To, Cc and Bcc setters
                // below are then skipped rather than given empty values.
                InternetHeaders ih = null;
                try {
                    ih = new InternetHeaders(new ByteArrayInputStream(transportHeaders.getBytes()));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to parse transport headers", e);
                }
                if (propertyType.contains(MailProperty.FROM_ADDRESS)) {
                    // Null is stored when m.from is null or reading its address throws.
                    String fromAddress = null;
                    try {
                        Recipient fromRecipient = m.from;
                        if (fromRecipient != null) {
                            fromAddress = m.from.emailAddress.address;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
                        logger.log(Level.SEVERE, "Exception in getting fromAddress......so setting Not Provided by default", ex);
                    }
                    incomingMail.setFromAddress(fromAddress);
                }
                if (propertyType.contains(MailProperty.TO_ADDRESS)) {
                    if (ih != null) {
                        // getHeader returns every value of the header, or null when it is absent;
                        // parseAddress turns null into an empty string.
                        String[] addresses = ih.getHeader("To");
                        incomingMail.setToAddress(parseAddress(addresses));
                    }
                }
                if (propertyType.contains(MailProperty.CC_ADDRESS)) {
                    if (ih != null) {
                        String[] addresses = ih.getHeader("Cc");
                        incomingMail.setCcAddress(parseAddress(addresses));
                    }
                }
                if (propertyType.contains(MailProperty.BCC_ADDRESS)) {
                    if (ih != null) {
                        String[] addresses = ih.getHeader("Bcc");
                        incomingMail.setBccAddress(parseAddress(addresses));
                    }
                }
                if (propertyType.contains(MailProperty.SUBJECT)) {
                    String subject = m.subject;
                    incomingMail.subject = subject;
                    logger.log(Level.INFO, "         subjectOfMail : {0}", new Object[]{subject});
                }
                if (propertyType.contains(MailProperty.MESSAGE_ID)) {
                    String uniqueMailID = m.internetMessageId;
                    incomingMail.setMessageId(uniqueMailID);
                    logger.log(Level.INFO, "         uniqueMailID : {0}", new Object[]{uniqueMailID});
                }
                if (propertyType.contains(MailProperty.ALL_HEADERS)) {
                    // Names are lowercased, so the later lookups use keys such as "in-reply-to"
                    // and "x-priority". When a header name repeats, the last value wins. A header
                    // with a null name is stored under the null key.
                    HashMap<String, String> headersMap = new HashMap<>();
                    try {
                        List<InternetMessageHeader> headersList = m.internetMessageHeaders;
                        if (headersList != null) {
                            for (InternetMessageHeader internetMessageHeader : headersList) {
                                String name = internetMessageHeader.name;
                                headersMap.put(name != null ? name.toLowerCase() : name, internetMessageHeader.value);
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting allHeader......", ex);
                    }
                    incomingMail.setAllHeaders(headersMap);
                }
                if (propertyType.contains(MailProperty.INREPLYTO_HEADER)) {
                    String inReplyTo = null;
                    try {
                        // Reads the map stored by the ALL_HEADERS step, so that property must be
                        // requested in the same pass. If getAllHeaders() gives null, the resulting
                        // exception is logged and null is stored.
                        inReplyTo = incomingMail.getAllHeaders().get("in-reply-to");
                        logger.log(Level.INFO, "finalRef : {0}", new Object[]{inReplyTo});
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", ex);
                    }
                    incomingMail.setInReplyTo(inReplyTo);
                    logger.log(Level.INFO, "         inReplyTo : {0}", new Object[]{inReplyTo});
                }
                if (propertyType.contains(MailProperty.REFERENCES_HEADER)) {
                    String referencesHeader = null;
                    try {
                        referencesHeader = incomingMail.getAllHeaders().get("references");
                        logger.log(Level.INFO, "finalRef : {0}", new Object[]{referencesHeader});
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", ex);
                    }
                    incomingMail.setReferencesHeader(referencesHeader);
                    logger.log(Level.INFO, "         referencesHeader : {0}", new Object[]{referencesHeader});
                }
                if (propertyType.contains(MailProperty.REPLY_ADDRESS)) {
                    incomingMail.setReplyAddress(getRecipients(m.replyTo));
                }
                if (propertyType.contains(MailProperty.RECEIVED_DATE)) {
                    // Defaults to the current time, which is kept when receivedDateTime is null or
                    // conversion fails.
                    long rcvdDate = new Date().getTime();
                    try {
                        rcvdDate = m.receivedDateTime.toInstant().toEpochMilli();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
                        logger.log(Level.SEVERE, "Exception in getting ReceivedDate...... {0}", ex);
                    }
                    incomingMail.setReceivedDate(rcvdDate);
                    logger.log(Level.INFO, "         ReceivedDate : {0}", new Object[]{rcvdDate});
                }
                if (propertyType.contains(MailProperty.SENT_DATE)) {
                    // As with the received date, the current time remains whenever sentDateTime
                    // cannot be read.
                    long sentDate = new Date().getTime();
                    try {
                        sentDate = m.sentDateTime.toInstant().toEpochMilli();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
                        logger.log(Level.SEVERE, "Exception in getting SentDateInLong......", ex);
                    }
                    incomingMail.setSentDate(sentDate);
                    logger.log(Level.INFO, "         SentDate : {0}", new Object[]{sentDate});
                }
                if (propertyType.contains(MailProperty.SENDER_NAME)) {
                    String sendersName = null;
                    try {
                        // Only a NullPointerException is caught, so a missing sender or email
                        // address leaves the name null.
                        sendersName = m.sender.emailAddress.name;
                    } catch (NullPointerException ex) {
                        logger.log(Level.SEVERE, "Exception in getting sendersName... so setting default");
                    }
                    incomingMail.setSenderName(sendersName);
                }
                if (propertyType.contains(MailProperty.MAILSIZE)) {
                    int mailSize = 0;
                    try {
                        // Relies on the order of the extended property page: index 0 holds the
                        // transport headers read above, and index 1 holds the size as decimal
                        // text. Any failure leaves the size at 0.
                        mailSize = Integer.valueOf(m.singleValueExtendedProperties.getCurrentPage().get(1).value);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
                        logger.log(Level.SEVERE, "Exception in getting mailSize......", ex);
                    }
                    incomingMail.setMailSize(mailSize);
                    logger.log(Level.INFO, "         mailSize : {0}", new Object[]{mailSize});
                }
            } else if (propertyType == PropertyType.OTHER_PROPERTIES) {
                if (propertyType.contains(MailProperty.XMAILER)) {
                    // Looks up the map stored by the basic pass; a header that is absent yields
                    // null.
                    String XMailer = incomingMail.getAllHeaders().get("x-mailer");
                    incomingMail.xMailer = XMailer;
                    logger.log(Level.INFO, "         XMailer : {0}", new Object[]{XMailer});
                }
                if (propertyType.contains(MailProperty.XCOMMENTS)) {
                    String XComments = incomingMail.getAllHeaders().get("x-comments");
                    incomingMail.xComments = XComments;
                    logger.log(Level.INFO, "         XComments : {0}", new Object[]{XComments});
                }
                if (propertyType.contains(MailProperty.XCOMMENTS2)) {
                    String XComments2 = incomingMail.getAllHeaders().get("x-comments2");
                    incomingMail.xComments2 = XComments2;
                    logger.log(Level.INFO, "         XComments2 : {0}", new Object[]{XComments2});
                }
                if (propertyType.contains(MailProperty.XPRIORITY)) {
                    String XPriority = incomingMail.getAllHeaders().get("x-priority");
                    incomingMail.xPriority = XPriority;
                    logger.log(Level.INFO, "         XPriority : {0}", new Object[]{XPriority});
                }
                if (propertyType.contains(MailProperty.MAILCONTENT)) {
                    try {
                        if (incomingMail.isSignedMail()) {
                            /* Signed mails are fetched as raw MIME content and parsed with the Javamail API. */
                            logger.log(Level.INFO, "SIGNED EMAIL Processing via Javamail API for extracting mail content, inline image and attachment properties");
                            // Requests the message's raw MIME stream through the Graph content()
                            // endpoint and parses it into a MimeMessage, so content comes from the
                            // MIME parts rather than from m.body.
                            InputStream is = scheduleBean.getConnectionMap().getGraphClientObject().me()
                                .messages(m.id)
                                .content()
                                .buildRequest()
                                .get();
                            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), is);
                            ProcessMailMessage.getInstance().processMailContent(incomingMail, message);
                            mailAPI.handlePlainTextMails(incomingMail);
                        }
                        else {
                            // Plain text is always derived from the Graph body through the HTML
                            // parser. For a TEXT body, the HTML is built by passing the text
                            // through handlePlainTextMails and then replaceTxtToHtml; otherwise
                            // the body is used as HTML directly.
                            incomingMail.plainTextContent = HtmlParser.getInstance().getPlainTextFromHtml(m.body.content);
                            if (isPlainTextMail(m)) {
                                incomingMail.htmlContent = mailAPI.replaceTxtToHtml(mailAPI.handlePlainTextMails(m.body.content));
                            }
                            else {
                                incomingMail.htmlContent = m.body.content;
                            }
                        }
                    } catch (ClientException ce) {
                        logger.log(Level.SEVERE, "Failed to get mail content", ce);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error in processMailContent", ex);
                    }
                }
                // Signed mails are skipped here because their content was taken from the raw MIME
                // above. Unlike content errors, any attachment failure is rethrown as a
                // FetcherException.
                if (!incomingMail.isSignedMail() && (propertyType.contains(MailProperty.ATTACHMENT) || propertyType.contains(MailProperty.INLINE))) {
                    try {
                        extractAttachments(scheduleBean,m);
                    }
                    catch (Exception ex) {
                        throw new FetcherException("Exception while extracting attachments and inline images", ex);
                    }
                }
            }
        }
    }

    /**
     * Walks only the current page of the message's attachment collection. Inline items are stored
     * as inline images keyed by "cid:" plus their content id, but only when INLINE is requested.
     * Non-inline file attachments are added with their bytes. Non-inline item attachments are
     * expanded only when ATTACHMENT is requested; other attachment types are ignored.
     */
    private void extractAttachments(MailScheduleBean scheduleBean, Message m) throws Exception {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        AttachmentCollectionPage attachmentCollectionPage = m.attachments;
        if (attachmentCollectionPage != null) {
            List<Attachment> attachmentList = attachmentCollectionPage.getCurrentPage();
            for(Attachment attachment : attachmentList) {
                // A null isInline is treated as false, so the attachment goes to the non-inline
                // branch.
                boolean isInline = Boolean.TRUE.equals(attachment.isInline);
                if(isInline) {
                    if(incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE)) {
                        // The cast assumes an inline attachment is a FileAttachment. Any other
                        // type throws ClassCastException, which loadProperties reports as a
                        // FetcherException.
                        FileAttachment fileAttachment =(FileAttachment)(Object)attachment;
                        String fileName = attachment.name;
                        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes));
                        // The "cid:" prefix matches the form in which HTML bodies reference inline
                        // parts, for example contentId img1 becomes cid:img1.
                        String cidVal = "cid:"+fileAttachment.contentId;
                        incomingMail.addInlineImage(fileName,cidVal,bis, attachment.contentType);
                    }
                }
                else {
                    String fileName = attachment.name;
                    String contentType = attachment.contentType;
                    if ((Object) attachment instanceof FileAttachment) {
                        FileAttachment fileAttachment = (FileAttachment) (Object) attachment;
                        if (incomingMail.isSignedMail() && "smime.p7m".equalsIgnoreCase(fileName)) { //No i18n
                            logger.log(Level.INFO, "'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
                            continue;
                        }
                        incomingMail.addAttachment(fileAttachment.name, new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes)), false);
                    } else if ((Object) attachment instanceof ItemAttachment && incomingMail.propertyType.contains(MailProperty.ATTACHMENT)) {
                        extractItemAttachment(scheduleBean, (ItemAttachment) (Object) attachment);
                    }
                }
            }
        }
    }

    private String parseAddress(String[] addresses){
        if(addresses != null) {
            StringBuilder sb = new StringBuilder();
            boolean mailDebug = false;
            try {
                mailDebug = MailUtilities.getInstance().isMailDebugEnabled();
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Failed to get mail debug property", e);
            }
            for (String address : addresses) {
                if (!address.isEmpty()) {
                    try {
                        InternetAddress[] addressArray = InternetAddress.parse(address);
                        for (InternetAddress internetAddress : addressArray) {
                            try {
                                sb.append(",").append(internetAddress.getAddress());
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }
                    } catch (AddressException ae) {
                        // The raw address appears in the log only when mail debug is enabled;
                        // otherwise an empty string is logged in its place.
                        logger.log(Level.INFO, "Failed to parse address {0}", (mailDebug ? address : ""));
                    }
                }
            }
            if (sb.length() > 0) {
                return sb.substring(1);
            }
        }
        return "";
    }

    /**
     * Downloads the attached item's raw content from the Inbox copy of the current message. The
     * attachment request's URL and client are reused in a FileAttachmentRequestBuilder so that its
     * content() call can be used. processMsgFileConfig decides the result:
     * "processattachmentalone" adds the bytes as an attachment, "processcontentalone" merges the
     * parsed mail into this one, and "processboth" does both. Any other value does neither, though
     * the download still happens.
     */
    private void extractItemAttachment(MailScheduleBean scheduleBean, ItemAttachment itemAttachment) throws Exception {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        AttachmentRequestBuilder attachmentRequestBuilder = scheduleBean.getConnectionMap().getGraphClientObject().me()
            .mailFolders("Inbox")
            .messages(((Message) incomingMail.getMessage()).id)
            .attachments(itemAttachment.id);

        FileAttachmentRequestBuilder builder = new FileAttachmentRequestBuilder(attachmentRequestBuilder.getRequestUrl(),
            attachmentRequestBuilder.getClient(),null);

        InputStream is = builder.content()
            .buildRequest()
            .get();

        // The whole stream is read into memory so the same bytes can feed both the attachment copy
        // and the MIME parse.
        byte[] bytes = IOUtils.toByteArray(is);

        if ("processattachmentalone".equals(incomingMail.processMsgFileConfig) || "processboth".equals(incomingMail.processMsgFileConfig)) {
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
            // Every ".eml" occurrence is removed from the name, so "report.eml" becomes "report".
            // A null name is replaced by a random UUID.
            String name = itemAttachment.name != null ? itemAttachment.name.replace(".eml", "") : UUID.randomUUID().toString(); //No i18n
            incomingMail.addAttachment(name, bis, true);
        }
        if ("processcontentalone".equals(incomingMail.processMsgFileConfig) || "processboth".equals(incomingMail.processMsgFileConfig)) {
            MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), new ByteArrayInputStream(bytes));
            // The forwarded mail is loaded through ProcessMailMessage on a separate schedule bean.
            // It runs BASIC_PROPERTIES first, so the header map exists before OTHER_PROPERTIES
            // reads X- values and content.
            IncomingMail forwardedMail = new IncomingMail(message);
            ProcessMailMessage pmm = ProcessMailMessage.getInstance();
            MailScheduleBean forwardedScheduleBean = new MailScheduleBean();
            forwardedScheduleBean.setIncomingMail(forwardedMail);
            forwardedMail.propertyType = PropertyType.BASIC_PROPERTIES ;
            pmm.loadProperties(forwardedScheduleBean);
            forwardedMail.propertyType = PropertyType.OTHER_PROPERTIES ;
            pmm.loadProperties(forwardedScheduleBean);
            // The outer plain text must be non-null here, because the StringBuilder constructor
            // throws on null. The forwarded text is appended between banner lines.
            StringBuilder sb = new StringBuilder(incomingMail.plainTextContent);
            sb.append("\n\n").append("========================= Forwarded Mail =========================").append("\n\n"); //No i18n
            sb.append(forwardedMail.plainTextContent);
            sb.append("\n\n====================== End of Forwarded Mail ======================\n\n"); // No i8n
            incomingMail.plainTextContent = sb.toString();
            // The builder is reset and reused to build the HTML version, which adds a header block
            // of the forwarded mail's fields before its HTML body.
            sb.setLength(0);
            sb.append(incomingMail.htmlContent);
            sb.append("<br><br>").append("========================= Forwarded Mail =========================").append("<br><br>"); //No i18n
            // Each header value comes from the forwarded mail and is escaped before it goes into
            // HTML. Null or empty values show as "-". The forwarded HTML body itself is appended
            // as is.
            sb.append("Message ID : ").append(escapeHtml(getNotNullValue(forwardedMail.getMessageId()))).append("<br>"); //No i18n
            sb.append("Sent Date : ").append(escapeHtml(getNotNullValue(message.getSentDate() != null ? message.getSentDate().toString() : null))).append("<br>"); //No i18n
            sb.append("From : ").append(escapeHtml(getNotNullValue(forwardedMail.getFromAddress()))).append("<br>"); //No i18n
            sb.append("Name of Sender : ").append(escapeHtml(getNotNullValue(forwardedMail.getSenderName()))).append("<br>"); //No i18n
            sb.append("Reply To : ").append(escapeHtml(getNotNullValue(forwardedMail.getReplyAddress()))).append("<br>"); //No i18n
            sb.append("To : ").append(escapeHtml(getNotNullValue(forwardedMail.getToAddress()))).append("<br>"); //No i18n
            sb.append("Cc : ").append(escapeHtml(getNotNullValue(forwardedMail.getCcAddress()))).append("<br>"); //No i18n
            sb.append("Bcc : ").append(escapeHtml(getNotNullValue(forwardedMail.getBccAddress()))).append("<br>"); //No i18n
            sb.append("Subject : ").append(escapeHtml(getNotNullValue(forwardedMail.subject))).append("<br>"); //No i18n
            sb.append(forwardedMail.htmlContent);
            sb.append("<br><br>====================== End of Forwarded Mail ======================<br><br>"); // No i8n
            incomingMail.htmlContent = sb.toString();
            // The forwarded mail's attachments and inline images join the outer mail's
            // collections. With putAll, a key that already exists in the outer mail is overwritten
            // by the forwarded entry.
            incomingMail.attachmentList.addAll(forwardedMail.attachmentList);
            incomingMail.attachmentMap.putAll(forwardedMail.attachmentMap);
            incomingMail.attachmentFileNameVsOriginalFileName.putAll(forwardedMail.attachmentFileNameVsOriginalFileName);
            incomingMail.inlineCidVsFileNameMap.putAll(forwardedMail.inlineCidVsFileNameMap);
            incomingMail.inlineFileNameVsStreamMap.putAll(forwardedMail.inlineFileNameVsStreamMap);
        }
    }
    private String getNotNullValue(String s) {
        if(MailUtilities.isNullOrEmptyString(s)) {
            return "-";
        }
        return s;
    }

    /**
     * Escapes the five HTML-special characters, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. s
     * must not be null.
     */
    private static String escapeHtml(String s) {
        // Capacity starts at the input length and grows as escapes lengthen the output; for
        // example "a&b" becomes "a&amp;b".
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns true only for a TEXT body. A null message or body counts as HTML, so the body is
     * then used as HTML content directly.
     */
    private boolean isPlainTextMail(Message m) {
        if(m != null && m.body != null) {
           return BodyType.TEXT == m.body.contentType;
        }
        return false;
    }

    private static String getRecipients(List<Recipient> recipientList) {
        try {
            if (recipientList == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(",");
            for (Recipient recipient : recipientList) {
                EmailAddress emailAddress = recipient.emailAddress;
                if (emailAddress != null) {
                    sb.append(emailAddress.address).append(",");
                }
            }
            return sb.substring(1);
        } catch (NullPointerException npe) {
            logger.log(Level.SEVERE, "Exception in getting recipients", npe);
        }
        return "";
    }

}
