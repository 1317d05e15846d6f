/*
 * Holds everything gathered about one incoming mail while it is processed: the source message
 * object (optionally paired with an EWS Item or Graph Message), header values, body text,
 * attachments, inline images, and flags that later stages set to steer routing. Construction first
 * reads attachment size limits and conversation-matching switches from configuration. The
 * package-private setters can only be called from within this package, while many public fields
 * are written directly by callers. addAttachment and addInlineImage clean up and de-duplicate
 * names before storing streams in parallel maps, and getJSONObject and getBasicDetails take
 * snapshots of the collected state for transfer or logging.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.microsoft.graph.models.Message;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;

import org.eclipse.angus.mail.imap.IMAPMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingMail {

	private static Logger logger = Logger.getLogger(IncomingMail.class.getName());
	private MailAPI mailAPI = MailAPI.getInstance();
	/**
	 * Image extensions accepted as inline image suffixes; addInlineImage compares them against the
	 * lowercased file extension, or substring by substring against the content type in this list
	 * order.
	 */
	private static List<String> extnList = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");
	
	/**
	 * Set when the field is initialized, before any constructor body runs, so the timing helpers
	 * measure from object creation.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Starts equal to startTime, so the first getProgressedTime call returns the same span as
	 * getCumulativeTime.
	 */
	private long lastUpdatedTime = startTime;
	/**
	 * Source object of any type; getOriginalMimeContent serializes it only when it is a
	 * MimeMessage, and checkForSignedMail inspects it as an Item or a Graph Message.
	 */
	private Object message;
	private Item ewsItem;
	private Message graphMessage;
	
	private IMAPMessage imapMessage = null;
	private String fromAddress = null;
	private String toAddress = null;
	private String ccAddress = null;
	private String bccAddress = null;
	private String messageId = null;
	private String inReplyTo = null;
	private String referencesHeader = null;
	private String replyAddress = null;
	private Long receivedDate = null;
	private Long sentDate = null; 
	private String senderName = null; 
	/**
	 * checkForSignedMail looks up the key "content-type" in lowercase, so that check only finds
	 * the header if it is stored under that exact key.
	 */
	private HashMap<String, String> allHeaders = new HashMap<String, String>();
	private String ewsMimeContent = null;
	private MimeMessage ewsMimeMessage = null;
	
	private Integer mailSize = null;
	private boolean mailMovedToErrorFolder = false;
	private boolean skippedMail = false;
	

	public String subject = null;
	public String xComments = null;
	public String xComments2 = null;
	public String xMailer = null;
	public String xPriority = null;
	public String plainTextContent = "";
	public String htmlContent = "";
	public Long userId = null;
	public String flagStatus;

	boolean nested = false;
	String errorMessage = "";
	String errorAttachment = "";
	boolean multipart_alternative = false;
	String hmc = "";
	String mc = "";
	int level = 0;
	int buflen = 1024;
	/**
	 * Maps an attachment file name to its content type; a later put with the same name overwrites
	 * the earlier type.
	 */
	private HashMap<String, String> fileNameAndContentType = new HashMap<String, String>();

	/**
	 * addAttachment keeps this map, attachmentList and attachmentFileNameVsOriginalFileName in
	 * step, using the same sanitized name as key or entry in all three.
	 */
	public HashMap<String, BufferedInputStream> attachmentMap = new HashMap<>();
	public ArrayList<String> attachmentList = new ArrayList<String>();
	public HashMap<String, String> attachmentFileNameVsOriginalFileName = new HashMap<String, String>();
	public ArrayList<Long> attachmentIdList = new ArrayList<Long>();
	/**
	 * Two-level map from a type to (key to value), filled through putInStrippedAttachmentMap.
	 */
	public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap<String, HashMap<String, String>>();
	public HashMap<String, JSONObject> strippedInlineImages = new HashMap<String, JSONObject>();
	/**
	 * Linked maps keep insertion order; an inline cid maps to a generated file name, and that name
	 * maps to the image stream.
	 */
	public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<String, BufferedInputStream>();
	public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<String, String>();

	public boolean hasInline = false;
	public boolean hasAttachments = false;
	public boolean hasTxt = false;
	public boolean hasHtml = false;
	public String maxAttachmentSizeInMB = "10";
	/**
	 * Default of 10 MB, that is 10 * 1024 * 1024 = 10485760 bytes; it stays in effect if
	 * initDBProperties fails before overwriting it.
	 */
	public Long maxAttachmentSizeInBytes = 10485760l;
	public Long notificationIdForReplyId = null;
	public Long notificationIdForMessageId = null;
	public Long notificationIdForReferenceId = null;
	public String notificationType = null;
	public boolean processMailFromNewUser = false;
	public boolean dropMail = false;
	public boolean stopNotification = false;
	public boolean isBouncedMail = false;
	public boolean isApproverReply = false;
	public boolean isBccMail = false;
	public boolean isMailFromBCCRecipient = false;
	public String module = null;
	public String parentModuleForApproval = null;
	public HashMap approvalMap = new HashMap();
	public Long moduleId = null;
	/**
	 * The same default is passed as the fallback to the global config lookup in initDBProperties.
	 */
	public String processMsgFileConfig = "processboth";
	/**
	 * Both reference checks stay false unless CHECK_IN_REPLY_TO_FOR_CONVERSATION is enabled,
	 * because initDBProperties reads them only in that case.
	 */
	public boolean canCheckReferencesAgainstNotification = false;
	public boolean canCheckReferencesAgainstParentEntity = false;
	public boolean canCheckInReplyToForConversation = true;
	public boolean canSendInlineStrippedNotification = true;
	public DataObject notificationDO = null;
	public MailConstants.PropertyType propertyType = null;

	public HashMap<String, Object> avScanDetails = new HashMap<>();

	public Object moduleBean = null;
	public boolean isRedirectedFromOtherModule = false;

	/**
	 * Null means not yet computed; isSignedMail fills it on first use and returns the cached value
	 * after that.
	 */
	private Boolean signedMail = null;

	/**
	 * Loads configuration-driven limits and switches but sets no message; the public constructors
	 * chain through here.
	 */
	protected IncomingMail() {
		initDBProperties();
	}

	public IncomingMail(Object m) {
		this();
		this.message = m;
		logger.log(Level.INFO, "Mail object created at : {0}", startTime);
	}
	
	/**
	 * The Jakarta Mail message becomes the generic message field through this(message), and the
	 * EWS Item is kept separately for getEwsItem.
	 */
	public IncomingMail(jakarta.mail.Message message, Item ewsItem) {
		this(message);
		this.ewsItem = ewsItem;
	}
	/**
	 * Same chaining as the EWS variant, keeping the Graph Message alongside the Jakarta Mail
	 * message.
	 */
	public IncomingMail(jakarta.mail.Message message, Message graphMessage) {
		this(message);
		this.graphMessage = graphMessage;
	}
	
	public Object getMessage() {
		return message;
	}
	
	public long getCumulativeTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	/**
	 * Returns milliseconds since the previous call, or since creation on the first call, then
	 * resets the mark. Example: created at 1000, called at 1500 returns 500, called again at 1800
	 * returns 300. The clock is read twice, so any time between the two reads is counted in
	 * neither interval.
	 */
	public long getProgressedTime() {
		long  timeInMillis = System.currentTimeMillis() - lastUpdatedTime;
		lastUpdatedTime = System.currentTimeMillis();
		return timeInMillis;
	}
	
	public boolean isMailMovedToErrorFolder() {
		return mailMovedToErrorFolder;
	}
	
	public void setMailMovedToErrorFolder(boolean mailMovedToErrorFolder) {
		this.mailMovedToErrorFolder = mailMovedToErrorFolder;
	}
	
	public boolean isSkippedMail() {
		return skippedMail;
	}
	
	public void setSkippedMail(boolean isSkippedMail) {
		this.skippedMail = isSkippedMail;
	}
	
	public IMAPMessage getImapMessage() {
		return imapMessage;
	}
	public void setImapMessage(jakarta.mail.Message imapMessage) {
		// The cast throws ClassCastException if the argument is not an IMAPMessage; a null
		// argument is stored as null.
		this.imapMessage = (IMAPMessage) imapMessage;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	void setFromAddress(String fromAddress) {
		// Normalizes to lowercase with surrounding whitespace trimmed, e.g. " Ab@Cd " becomes
		// "ab@cd"; null is stored unchanged.
		this.fromAddress = fromAddress != null ? fromAddress.toLowerCase().trim() : fromAddress;
	}
	public String getToAddress() {
		return toAddress;
	}
	void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
	public String getCcAddress() {
		return ccAddress;
	}
	void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}
	public String getBccAddress() {
		return bccAddress;
	}
	void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}
	public String getMessageId() {
		return messageId;
	}
	void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getInReplyTo() {
		return inReplyTo;
	}
	void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}
	public String getReferencesHeader() {
		return referencesHeader;
	}
	void setReferencesHeader(String referencesHeader) {
		this.referencesHeader = referencesHeader;
	}
	public String getReplyAddress() {
		return replyAddress;
	}
	void setReplyAddress(String replyAddress) {
		this.replyAddress = replyAddress;
	}
	public Long getReceivedDate() {
		return receivedDate;
	}
	void setReceivedDate(Long receivedDate) {
		this.receivedDate = receivedDate;
	}
	public Long getSentDate() {
		return sentDate;
	}
	void setSentDate(Long sentDate) {
		this.sentDate = sentDate;
	}
	public String getSenderName() {
		return senderName;
	}
	void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	/**
	 * Returns the field's own map, so changes made by callers are seen by checkForSignedMail and
	 * getJSONObject.
	 */
	public HashMap<String, String> getAllHeaders() {
		return allHeaders;
	}
	void setAllHeaders(HashMap<String, String> allHeaders) {
		this.allHeaders = allHeaders;
	}
	protected String getEwsMimeContent() {
		return ewsMimeContent;
	}
	/**
	 * Also parses the text into a MimeMessage through mailAPI; once set, getOriginalMimeContent
	 * returns this string instead of serializing the message.
	 */
	public void setEwsMimeContent(String ewsMimeContent) {
		this.ewsMimeContent = ewsMimeContent;
		this.ewsMimeMessage = mailAPI.getMimeMessageFromMimeContent(ewsMimeContent);
	}
	protected MimeMessage getEwsMimeMessage() {
		return ewsMimeMessage;
	}
	public Integer getMailSize() {
		return mailSize;
	}
	void setMailSize(Integer mailSize) {
		this.mailSize = mailSize;
	}

	public Item getEwsItem() {
		return ewsItem;
	}

	public Message getGraphMessage() {
		return graphMessage;
	}

	/**
	 * All steps share one try block, so a failure keeps values already assigned and leaves each
	 * later field at its declared default. The byte limit is derived from the MB text, e.g. "25"
	 * gives 25 * 1024 * 1024 = 26214400.
	 */
	private void initDBProperties() {
		try {
			this.maxAttachmentSizeInMB = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
			this.maxAttachmentSizeInBytes = Long.parseLong(maxAttachmentSizeInMB) * 1024 * 1024;
			this.processMsgFileConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("processMsgEmlAttachment", "EMAIL_PROCESSING", "processboth");
			this.canCheckInReplyToForConversation = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "CHECK_IN_REPLY_TO_FOR_CONVERSATION");
			// The two reference checks depend on the in-reply-to switch and are read only when it
			// is on.
			if (canCheckInReplyToForConversation) {
				this.canCheckReferencesAgainstNotification = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "CHECK_REFERENCES_AGAINST_NOTIFICATION");
				this.canCheckReferencesAgainstParentEntity = MailAPI.getInstance().canCheckReferencesAgainstWorkOrder();
			}
			this.canSendInlineStrippedNotification = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "SEND_INLINE_STRIPPED_NOTIFICATION");
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while initializing the DB properties", ex);
		}
	}

	/**
	 * Builds a multi-line text summary for logs or notices. Any exception is caught and the text
	 * built so far is returned; a null sent date, for example, makes format throw, so the summary
	 * stops after the subject line.
	 */
	public String getBasicDetails() {
		StringBuilder basicDetails = new StringBuilder();
		try {
			basicDetails.append("\n");
			basicDetails.append("From address : ");
			basicDetails.append(this.fromAddress);
			basicDetails.append("\n");
			basicDetails.append("To address : ");
			basicDetails.append(this.toAddress);
			basicDetails.append("\n");
			basicDetails.append("CC address : ");
			basicDetails.append(this.ccAddress);
			basicDetails.append("\n");
			basicDetails.append("Subject : ");
			basicDetails.append(this.subject);
			basicDetails.append("\n");
			basicDetails.append("Sent Date : ");
			// SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
			basicDetails.append(new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz").format(this.getSentDate()));
			basicDetails.append("\n");
			if (this.plainTextContent != null && !this.plainTextContent.isEmpty()) {
				String plainText = this.plainTextContent;
				// The non-greedy pattern removes each span from a '<' to the nearest '>', e.g.
				// "a<b>c" becomes "ac", before the first 100 characters are taken.
				plainText = plainText.replaceAll("<.*?>", "");
				basicDetails.append("Short Description : ");
				basicDetails.append(plainText, 0, Math.min(plainText.length(), 100));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting the basic details of the mail", ex);
		}
		return basicDetails.toString();
	}

	public String getBasicDetailsHtml() {
		// Encodes first and then inserts the <br> tags, so those tags are not themselves escaped.
		return XSSEncoder.getInstance().encodeHTML(getBasicDetails()).replaceAll("\n", "<br>");
	}

	/**
	 * With org.json, putting a null value removes the key, so null fields are simply missing from
	 * the result. If a put throws, the keys added before it remain and the partial object is
	 * returned.
	 */
	public JSONObject getJSONObject() {
		JSONObject incomingMailJSON = new JSONObject();
		try {
			incomingMailJSON.put("from_address", this.fromAddress);
			incomingMailJSON.put("to_address", this.toAddress);
			incomingMailJSON.put("cc_address", this.ccAddress);
			incomingMailJSON.put("bcc_address", this.bccAddress);
			incomingMailJSON.put("message_id", this.messageId);
			incomingMailJSON.put("in_reply_to", this.inReplyTo);
			incomingMailJSON.put("references_header", this.referencesHeader);
			incomingMailJSON.put("reply_address", this.replyAddress);
			incomingMailJSON.put("received_date", this.receivedDate);
			incomingMailJSON.put("sent_date", this.sentDate);
			incomingMailJSON.put("sender_name", this.senderName);
			incomingMailJSON.put("all_headers", new JSONObject(this.allHeaders));
			incomingMailJSON.put("subject", this.subject);
			incomingMailJSON.put("x_comments", this.xComments);
			incomingMailJSON.put("x_comments2", this.xComments2);
			incomingMailJSON.put("x_mailer", this.xMailer);
			incomingMailJSON.put("x_priority", this.xPriority);
			incomingMailJSON.put("x_mailer", this.xMailer);
			incomingMailJSON.put("plain_text_content", this.plainTextContent);
			incomingMailJSON.put("mail_content", this.htmlContent);
			incomingMailJSON.put("user_id", this.userId);
			incomingMailJSON.put("mail_size", this.mailSize);
			incomingMailJSON.put("has_inline", this.hasInline);
			incomingMailJSON.put("has_Txt", this.hasTxt);
			incomingMailJSON.put("has_html", this.hasHtml);
			incomingMailJSON.put("has_attachments", this.hasAttachments);
			incomingMailJSON.put("mail_attachment_size_limit_in_MB", this.maxAttachmentSizeInMB);
			incomingMailJSON.put("mail_attachment_size_limit_in_bytes", this.maxAttachmentSizeInBytes);
			incomingMailJSON.put("notificationid_for_replyid", this.notificationIdForReplyId);
			incomingMailJSON.put("notificationid_for_messageid", this.notificationIdForMessageId);
			incomingMailJSON.put("notificationid_for_referenceid", this.notificationIdForReferenceId);
			incomingMailJSON.put("can_check_references_against_notification", this.canCheckReferencesAgainstNotification);
			incomingMailJSON.put("notification_type", this.notificationType);
			incomingMailJSON.put("adduser_email", this.processMailFromNewUser);
			incomingMailJSON.put("drop_mail", this.dropMail);
			incomingMailJSON.put("stop_notification", this.stopNotification);
			incomingMailJSON.put("bounced_mail", this.isBouncedMail);
			incomingMailJSON.put("module", this.module);
			// Stream and nested maps go through mailAPI.mapToJSONObject instead of the JSONObject
			// map constructor used for the headers.
			incomingMailJSON.put("attachment_filename_vs_stream", mailAPI.mapToJSONObject(this.attachmentMap));
			incomingMailJSON.put("attachment_list", new JSONArray(this.attachmentList));
			incomingMailJSON.put("attachment_filename_vs_originalfilename", mailAPI.mapToJSONObject(this.attachmentFileNameVsOriginalFileName));
			incomingMailJSON.put("attchment_id_list", new JSONArray(this.attachmentIdList));
			incomingMailJSON.put("inline_filename_vs_stream", mailAPI.mapToJSONObject(this.inlineFileNameVsStreamMap));
			incomingMailJSON.put("inline_cid_vs_filename", mailAPI.mapToJSONObject(this.inlineCidVsFileNameMap));
			incomingMailJSON.put("stripped_attachment", mailAPI.mapToJSONObject(this.strippedAttachmentMap));
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while converting the incomingMail object to JSON", ex);
		}
		return incomingMailJSON;
	}

	protected void printDebugProperties() {
		try {
			// All property logging is skipped unless mail debugging is enabled.
			if (MailUtilities.getInstance().isMailDebugEnabled()) {
				logger.log(Level.INFO, "=================INCOMING PROPERTIES=================");
				logger.log(Level.INFO, "        sendersName : {0}", this.senderName);
				logger.log(Level.INFO, "        fromAddress : {0}", this.fromAddress);
				logger.log(Level.INFO, "          ccAddress : {0}", this.ccAddress);
				logger.log(Level.INFO, "          toAddress : {0}", this.toAddress);
				logger.log(Level.INFO, "         bccAddress : {0}", this.bccAddress);
				logger.log(Level.INFO, "       replyAddress : {0}", this.replyAddress);
				logger.log(Level.INFO, "    inlineCidVsFile : {0}", this.inlineCidVsFileNameMap);
				logger.log(Level.INFO, " inlineFileVsStream : {0}", this.inlineFileNameVsStreamMap);
				logger.log(Level.INFO, "fileAttachment List : {0}", this.attachmentList);
				logger.log(Level.INFO, "      final headers : {0}", this.allHeaders);
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while printing the debug properties", ex);
		}

	}

	public String getOriginalMimeContent() {
		// If EWS and mime content is already fetched. Then return that mime content.
		try {
			// EWS content stored earlier takes priority over serializing the message.
			if (ewsMimeContent != null) {
				return ewsMimeContent;
			}

			// Sources that are not MimeMessage instances, including a null message, have nothing
			// to serialize and yield an empty string.
			if (!(this.message instanceof MimeMessage)) {
				return "";
			}
			ByteArrayOutputStream mimeOut = new ByteArrayOutputStream();
			((jakarta.mail.Message) this.message).writeTo(mimeOut);
			// Decodes the bytes as UTF-8 and rejoins the lines with "\n", so CRLF line endings
			// come out as LF and the trailing line break is lost.
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mimeOut.toByteArray()), StandardCharsets.UTF_8))
					   .lines()
					   .collect(Collectors.joining("\n")); // To read mime content from input stream
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting the original mime content", ex);
		}
		return "";
	}

	/**
	 * Null keys or values are ignored. Each type gets its own inner map on first use. A repeated
	 * key gets a separator and System.nanoTime() appended, so the second "a.txt" is stored under a
	 * new key and the first entry is kept.
	 */
	public void putInStrippedAttachmentMap(String type, String key, String object) {
		if (key == null || object == null) {
			return;
		}
		HashMap<String, String> map = this.strippedAttachmentMap.computeIfAbsent(type, k -> new HashMap<String, String>());
		// Keep duplicate keys distinct by appending a nano time suffix
		if (map.containsKey(key)) {
			key += "_!@#$" + System.nanoTime();
		}
		map.put(key, object);
	}

	public void putFileNameAndContentType(String filename, String contenttype) {
		this.fileNameAndContentType.put(filename, contenttype);
	}

	public String getContentTypeForAttachment(String filename) {
		return this.fileNameAndContentType.get(filename);
	}

	public HashMap<String, HashMap<String, String>> getStrippedAttachmentMap() {
		return this.strippedAttachmentMap;
	}

	public HashMap<String, String> getStrippedAttachmentMap(String type) {
		return this.strippedAttachmentMap.get(type);
	}

	/**
	 * Records the pre-sanitizing name (with ".eml" added for eml attachments) as the original,
	 * then replaces special characters, strips traversal characters from the base name, and checks
	 * the result against the attachment filename pattern. After that it de-duplicates the name and
	 * registers it in the list and both maps.
	 */
	public void addAttachment(String fileName, BufferedInputStream bis, boolean isEmlAttachment) {
		if (fileName == null || bis == null) {
			return;
		}
		String originalName = fileName+(isEmlAttachment ? ".eml" : "");
		fileName = mailAPI.replaceSpecialCharactersForMailAttachments(fileName, isEmlAttachment);
		// Removing Directory traversal chars - Start
		try {
			String name = fileName;
			String extension = "";
			int index = fileName.lastIndexOf('.');
			// Splitting only when the last dot is past index 0 means a name like ".profile" is
			// treated entirely as a base name with no extension.
			if (index > 0) {
				name = fileName.substring(0, index);
				extension = fileName.substring(index);
			}
			name = SecurityUtil.getInstance().removeDirectoryTraversalChars(name);
			// A trailing dot left on the base name becomes '_', e.g. "report..pdf" splits into
			// "report." and ".pdf" and becomes "report_.pdf".
			if (!name.isEmpty() && name.charAt(name.length() - 1) == '.') {
				name = name.substring(0, name.length() - 1) + "_";
			}
			fileName = name + extension;
			Pattern filenameRegex = AttachmentAPIUtil.getInstance().getFilenameRegex();
			Matcher matcher = filenameRegex.matcher(fileName);
			// A name that fails the pattern keeps its extension but gets a random 32-character hex
			// base name (a UUID with dashes removed).
			if (!matcher.matches()) {
				name = UUID.randomUUID().toString().replaceAll("-", "");
				logger.log(Level.INFO, "__debug__: Invalid filename. So randomising the name. Original name - {0}. Sanitized one - {1}. Randomised one - {2}.", new Object[]{originalName, fileName, (name + extension)});
				fileName = name + extension;
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while removing directory traversal chars", ex);
		}
		// Removing Directory traversal chars - End
		if (attachmentList.contains(fileName)) {
			fileName = mailAPI.getNanoTimedFileName(fileName);
			logger.log(Level.INFO, "Under Duplicate attachment file name append with system nano time, the new file is  : {0}", fileName);
		}
		attachmentFileNameVsOriginalFileName.put(fileName, originalName);
		attachmentMap.put(fileName, bis);
		attachmentList.add(fileName);
	}

	/**
	 * The stored file name is always a fresh random name; only the extension is taken from the
	 * input. A null fileName gives no extension, and a null stream records nothing.
	 */
	public void addInlineImage(String fileName, String id, BufferedInputStream bis, String contentType) {
		if (bis == null) {
			return;
		}
		String extn = "";
		try {
			if (fileName != null) {
				// A recognized extension on the file name wins, e.g. "Photo.JPG" gives "jpg".
				// Otherwise the content type is scanned: "image/PNG" with name "logo" gives "png",
				// and "image/jpeg" gives "jpeg" because it does not contain "jpg". A null content
				// type at this point throws, the exception is caught, and the image is not
				// recorded.
				if (fileName.contains(".") && extnList.contains(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase())) {
					extn = fileName.substring(fileName.lastIndexOf(".") + 1);
				} else {
					for (String extnIter : extnList) {
						if (contentType.toLowerCase().contains(extnIter)) {
							extn = extnIter;
							break;
						}
					}
				}
			}

			fileName = UUID.randomUUID().toString().replaceAll("-", "") + (extn.isEmpty() ? "" : "." + extn.toLowerCase());

			// A cid already present gets a new random "cid:" key so the earlier image mapping is
			// kept.
			if (inlineCidVsFileNameMap.containsKey(id)) {
				id = "cid:" + UUID.randomUUID();
			}
			inlineCidVsFileNameMap.put(id, fileName);
			inlineFileNameVsStreamMap.put(fileName, bis);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while adding inline image", ex);
		}
	}

	/**
	 * Sets the flag to false up front, so any exception leaves it false and cached. The
	 * Content-Type header is checked first; if that does not match, an EWS source or a Graph
	 * source counts as signed when it has exactly one attachment whose content type is
	 * multipart/signed.
	 */
	private void checkForSignedMail() {
		signedMail = false;
		try {
			String signed = "multipart/signed";
			String contentTypeHeaderValue = this.getAllHeaders().get("content-type");
			if (!MailUtilities.isNullOrEmptyString(contentTypeHeaderValue) && contentTypeHeaderValue.toLowerCase().contains(signed)) {
				signedMail = true;
			}
			if (!signedMail) {
				if (message instanceof Item) {
					EmailMessage emailMessage = (EmailMessage) this.message;
					try {
						if (emailMessage.getAttachments().getItems().size() == 1) {
							Attachment attachment = emailMessage.getAttachments().getItems().get(0);
							if (signed.equalsIgnoreCase(attachment.getContentType())) {
								signedMail = true;
							}
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", ex);
					}
				} else if (message instanceof Message) {
					Message graphMessage = (Message) this.message;
					try {
						// Only the current page of Graph attachments is examined; a null
						// collection skips the check.
						if (graphMessage.attachments != null  && graphMessage.attachments.getCurrentPage().size() == 1) {
							com.microsoft.graph.models.Attachment attachment = graphMessage.attachments.getCurrentPage().get(0);
							if (signed.equalsIgnoreCase(attachment.contentType)) {
								signedMail = true;
							}
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", ex);
					}
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", exception);
		}
	}

	/**
	 * Computed once on first call; later changes to headers or attachments do not change the
	 * cached answer.
	 */
	public boolean isSignedMail() {
		if (signedMail == null) {
			checkForSignedMail();
		}
		return signedMail;
	}
}
