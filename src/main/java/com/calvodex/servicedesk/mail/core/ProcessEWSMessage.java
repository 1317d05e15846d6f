/*
 * Copies the fields of an Exchange Web Services EmailMessage into the IncomingMail held by a
 * MailScheduleBean, in one of two passes chosen by the mail's PropertyType. The basic pass fills
 * addresses, subject, ids, threading headers, dates, sender name, a lowercased header map and
 * size. The other pass builds the body content and pulls out attachments and inline images,
 * reading the header map the basic pass stores. Signed mails, and mails with an octet-stream
 * inline attachment, instead have their whole content parsed from the stored MIME text by
 * ProcessMailMessage. Attached mail items become a forwarded-mail block in htmlContent and/or a
 * file attachment, as processMsgFileConfig selects.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;
import com.calvodex.servicedesk.utils.HtmlParser;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.json.JSONException;

public class ProcessEWSMessage {

	private static Logger logger=Logger.getLogger(ProcessEWSMessage.class.getName());
	/**
	 * Eagerly built single instance; the constructor is private, so getInstance is the only way
	 * in.
	 */
	private final static ProcessEWSMessage processEWSMessage = new ProcessEWSMessage();
	private static MailAPI mailAPI=MailAPI.getInstance();
	private ProcessEWSMessage(){


	}

	static ProcessEWSMessage getInstance(){
		return processEWSMessage;
	}
	
	/**
	 * Finds a Content-Type header naming text/html in any letter case and with any spacing around
	 * the colon, so "content-type:TEXT/HTML; charset=utf-8" matches; isPlainTextMail treats no
	 * match as a plain-text mail.
	 */
	static Pattern htmlContentTypePattern = Pattern.compile("Content-Type\\s*:\\s*text/html[;]*",  Pattern.CASE_INSENSITIVE);

	/**
	 * Does nothing when propertyType is null, and runs just one branch per call, picked by
	 * identity with BASIC_PROPERTIES or OTHER_PROPERTIES. Each requested property has its own try
	 * block, so one failing getter only logs and leaves that field at whatever value it already
	 * had. Only the content and attachment steps can throw FetcherException out of this method.
	 */
	void loadProperties(MailScheduleBean mailScheduleBean) throws FetcherException{

		IncomingMail incomingMail=mailScheduleBean.getIncomingMail();
		PropertyType propertyType=incomingMail.propertyType;
		if(propertyType!=null){
			EmailMessage emailMessage=(EmailMessage)incomingMail.getMessage();

			if(propertyType == MailConstants.PropertyType.BASIC_PROPERTIES){

				if(propertyType.contains(MailProperty.FROM_ADDRESS)){
					try{
						incomingMail.setFromAddress(emailMessage.getFrom().getAddress());
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting fromaddress", e);
					}
				}

				if(propertyType.contains(MailProperty.TO_ADDRESS)){
					// Recipients parsed from the MIME message are preferred over the EWS list; if
					// that message exists but has no TO header, toAddress is left as it was.
					try{
						MimeMessage message = incomingMail.getEwsMimeMessage();
						if(message != null) {
							Address []addresses = message.getRecipients(Message.RecipientType.TO);
							if(addresses != null) {
								incomingMail.setToAddress(mailAPI.addressToString(addresses));
							}
						} else {
							logger.log(Level.INFO, "TO Address is got from EWS API as EWS MimeMessage is null");
							incomingMail.setToAddress(getRequiredAddress(emailMessage.getToRecipients()));
						}
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting toaddress :: ", e);
					}
				}
				if(propertyType.contains(MailProperty.CC_ADDRESS)){
					try{
						MimeMessage message = incomingMail.getEwsMimeMessage();
						if(message != null) {
							Address []addresses = message.getRecipients(Message.RecipientType.CC);
							if(addresses != null) {
								incomingMail.setCcAddress(mailAPI.addressToString(addresses));
							}
						} else {
							logger.log(Level.INFO, "CC Address is got from EWS API as EWS MimeMessage is null");
							incomingMail.setCcAddress(getRequiredAddress(emailMessage.getCcRecipients()));
						}
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting ccaddress :: ", e);
					}
				}

				if(propertyType.contains(MailProperty.BCC_ADDRESS)){
					try{
						// BCC has no MIME path and always comes from the EWS recipient list.
						incomingMail.setBccAddress(getRequiredAddress(emailMessage.getBccRecipients()));
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting bccaddress ::");
					}
				}

				if(propertyType.contains(MailProperty.SUBJECT)){
					try{
						incomingMail.subject=(emailMessage.getSubject());		

					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting subject ::");
					}
					logger.log(Level.INFO,"       subject : {0}", incomingMail.subject);
				}

				if(propertyType.contains(MailProperty.MESSAGE_ID)){
					try{
						incomingMail.setMessageId(emailMessage.getInternetMessageId());

					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting uniqueMailID ::");
					}
					logger.log(Level.INFO,"       uniqueMailID : {0}", incomingMail.getMessageId());
				}

				if(propertyType.contains(MailProperty.INREPLYTO_HEADER)){
					try{
						incomingMail.setInReplyTo(emailMessage.getInReplyTo());
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting inReplyTo ::");
					}
					logger.log(Level.INFO,"       inReplyTo : {0}", incomingMail.getInReplyTo());
				}

				if(propertyType.contains(MailProperty.REFERENCES_HEADER)){
					try{
						String referencesHeader = emailMessage.getReferences();
						if(referencesHeader != null) {
							// Commas are stripped so the message ids are separated only by
							// whitespace, e.g. "<a@x>, <b@y>" becomes "<a@x> <b@y>".
							referencesHeader = referencesHeader.replaceAll(",", "");
						}
						incomingMail.setReferencesHeader(referencesHeader);
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting referencesHeader ::");
					}
					logger.log(Level.INFO,"       referencesHeader : {0}", incomingMail.getReferencesHeader());
				}

				if(propertyType.contains(MailProperty.REPLY_ADDRESS)){
					try{
						incomingMail.setReplyAddress(getRequiredAddress(emailMessage.getReplyTo()));
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting replyaddress ::");
					}
				}

				if(propertyType.contains(MailProperty.RECEIVED_DATE)){
					try{
						// getTime turns the received date into epoch milliseconds.
						incomingMail.setReceivedDate(emailMessage.getDateTimeReceived().getTime());

					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting sentdate ::");
					}
					logger.log(Level.INFO,"       receivedDate : {0}", incomingMail.getReceivedDate());

				}
				if(propertyType.contains(MailProperty.SENT_DATE)){
					try{
						incomingMail.setSentDate(emailMessage.getDateTimeSent().getTime());

					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting sentdate ::");
					}
					logger.log(Level.INFO,"       sentDate : {0}", incomingMail.getSentDate());
				}

				if(propertyType.contains(MailProperty.SENDER_NAME)){
					try{
						incomingMail.setSenderName(emailMessage.getSender().getName());

					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting sendersname... so setting default");

					}
				}


				if(propertyType.contains(MailProperty.ALL_HEADERS)){

					try{
						HashMap<String, String> headersMap=new HashMap<>();
						InternetMessageHeaderCollection headers=emailMessage.getInternetMessageHeaders();
						if(headers!=null){
							for (InternetMessageHeader header : headers) {
								// Names are lowercased so later lookups such as "content-type"
								// work whatever case the sender used; a repeated header name keeps
								// only its last value.
								headersMap.put(header.getName().toLowerCase(), header.getValue());
							}
						}
						incomingMail.setAllHeaders(headersMap);
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting all headers :");
					}	
				}

				if(propertyType.contains(MailProperty.MAILSIZE)){
					try{
						incomingMail.setMailSize(emailMessage.getSize());
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting size ::");
					}
					logger.log(Level.INFO,"       mailSize : {0}", incomingMail.getMailSize());
				}

			}else if(propertyType == MailConstants.PropertyType.OTHER_PROPERTIES){

				if(propertyType.contains(MailProperty.XPRIORITY)){
					try{
						// find returns nothing usable when the mail has no X-Priority header, so
						// the failure lands in the catch and xPriority keeps its previous value.
						incomingMail.xPriority=(emailMessage.getInternetMessageHeaders().find("X-Priority").getValue());	
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting xpriority ::");
					}
					logger.log(Level.INFO,"       xpriority : {0}", incomingMail.xPriority);
				}

				if(propertyType.contains(MailProperty.MAILCONTENT)){
					try{
						String contentType = incomingMail.getAllHeaders().get("content-type");
						boolean isSigned = incomingMail.isSignedMail();
						// For these mails the EWS body and attachment list are not used; a
						// MimeMessage is rebuilt from the stored MIME text in a default session,
						// and ProcessMailMessage extracts content, inline images and attachments
						// from it.
						if(isSigned || MailAPI.hasOctetStreamInlineAttachment(emailMessage)){
							if(isSigned){
								logger.log(Level.INFO, "SIGNED EMAIL Processing via EWS API for extracting mail content, inline image and attachment properties");
							} else {
								logger.log(Level.INFO, "One of the Attachments has content-type as octet-stream,So Processing using Mime-content");
							}
							ByteArrayInputStream bis = new ByteArrayInputStream(incomingMail.getEwsMimeContent().getBytes());
							MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),bis);
							ProcessMailMessage.getInstance().processMailContent(incomingMail, message);
							mailAPI.handlePlainTextMails(incomingMail);
						} else {
							// Otherwise the EWS body text is taken as HTML and plain text is
							// derived from it; when the MIME headers carry no text/html
							// Content-Type, the body first goes through the plain-text handling
							// before it is turned into HTML.
							MessageBody mb=emailMessage.getBody();
							String mailContent = mb.toString();
							MessageBody.getStringFromMessageBody(mb);
							incomingMail.plainTextContent = HtmlParser.getInstance().getPlainTextFromHtml(mailContent);
							if( isPlainTextMail(incomingMail) ) {
								mailContent = mailAPI.handlePlainTextMails(mailContent);
							} 
							incomingMail.htmlContent = mailAPI.replaceTxtToHtml(mailContent);
						}
					}catch(FetcherException fetcherException){
						// FetcherException is rethrown so the caller sees it, while any other
						// failure here is only logged and the content fields stay unset.
						throw fetcherException;
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception in getting mailcontent");
					}
				}

				// The same test as the MIME branch, negated, so attachments are extracted here
				// only when ProcessMailMessage has not already done so, which avoids adding them
				// twice.
				if(  !incomingMail.isSignedMail() && ! MailAPI.hasOctetStreamInlineAttachment(emailMessage) ) {
					if( (propertyType.contains(MailProperty.ATTACHMENT)) || (propertyType.contains(MailProperty.INLINE)) ) {
						try {
							extractAttachmentsAndInlineImages(incomingMail,emailMessage);
						} catch (Exception ex) {
							// Any extraction failure is wrapped, so one bad attachment stops the
							// whole pass with a FetcherException.
							throw new FetcherException("Exception while extracting attachments and inline images", ex);
						}
					}
				}
				
			}
		}
	}

	/**
	 * Walks every attachment once: file attachments are loaded into memory and added as inline
	 * images or attachments by their inline flag and the requested properties, and mail items go
	 * to extractItemAttachment. That call comes back here for the inner message, so attachments of
	 * forwarded mails are added to the same IncomingMail.
	 */
	public void extractAttachmentsAndInlineImages(IncomingMail incomingMail, EmailMessage emailMessage) throws Exception {
		if( (emailMessage.getHasAttachments()) || emailMessage.getAttachments().getItems().size() > 0 ){
			AttachmentCollection attachments=emailMessage.getAttachments();
			String contentType = incomingMail.getAllHeaders().get("content-type");
			for (Attachment attachment: attachments)
			{
				if(attachment instanceof FileAttachment){
					ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
					ByteArrayInputStream targetStream=null;
					try{
						FileAttachment fAtt= (FileAttachment)attachment;
						// load downloads the attachment bytes into byteStream, which are then read
						// back through a fresh input stream.
						fAtt.load(byteStream);
						targetStream=new ByteArrayInputStream(byteStream.toByteArray());
						BufferedInputStream bis=new BufferedInputStream(targetStream);
						String fileName= attachment.getName();
						
						// In a signed mail the smime.p7m part is the S/MIME signature container
						// and is skipped; an attachment of that name in an unsigned mail is kept.
						if( ! ( (incomingMail.isSignedMail()) && "smime.p7m".equalsIgnoreCase(fileName) ) ) {
							if (attachment.getIsInline()) {
								if(incomingMail.propertyType.contains(MailProperty.INLINE)){
									// The "cid:" prefix lets the stored key match src="cid:..."
									// references in the HTML body.
									String cidVal="cid:"+attachment.getContentId();
									String attachmentContentType = attachment.getContentType();
									incomingMail.addInlineImage(fileName, cidVal, bis, attachmentContentType);
								}
							} else {
								if(incomingMail.propertyType.contains(MailProperty.ATTACHMENT)){	
									incomingMail.addAttachment(fileName, bis,false);
								}
							}
						} else {
							logger.log(Level.INFO, "'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
						}
						
					}finally{
						byteStream.close();
						if(targetStream!=null){
							targetStream.close();
						}
					}
				} else if( attachment instanceof ItemAttachment ) {  //To handle the ItemAttachment in an email
					// Item attachments are handled only when ATTACHMENT is requested, even for the
					// content-appending part.
					if(incomingMail.propertyType.contains(MailProperty.ATTACHMENT)) {
						extractItemAttachment(incomingMail,(ItemAttachment) attachment);
					}
				} else {
					logger.log(Level.SEVERE, "Attachment for an email item is not of type FileAttachment or ItemAttachment! Such attachments are not supported yet!");
				}
			}
		}
	}
	
	/**
	 * Builds a plain-text header block for a forwarded inner mail, ending with its body, and
	 * appends it as HTML to htmlContent. The Message ID shown is the outer mail's, not the inner
	 * one's; a missing sent date prints "UNKNOWN", and other empty fields are left out.
	 * getRequiredAddress returns "" for an empty list, which is why the address lines use isEmpty.
	 */
	private void appendEnvelope(IncomingMail incomingMail, EmailMessage innerMessage) throws Exception {
		String appendContent 		= 	"";
		String sentDate 			= 	(innerMessage.getDateTimeSent() != null) ? innerMessage.getDateTimeSent().toString() : null;
		String sendersName 			= 	(innerMessage.getSender() != null) ? innerMessage.getSender().getName() : null;
		String sendersId 			= 	(innerMessage.getSender() != null) ? innerMessage.getSender().getAddress() : null;
		String fromAddress 			= 	(innerMessage.getFrom() != null) ? innerMessage.getFrom().getAddress() : null;	
		String replyAddress 		= 	getRequiredAddress(innerMessage.getReplyTo());
		String toAddress 			=	getRequiredAddress(innerMessage.getToRecipients());
		String ccAddress 			= 	getRequiredAddress(innerMessage.getCcRecipients());
		String bccAddress 			= 	getRequiredAddress( innerMessage.getBccRecipients() );
		String subject 				= 	innerMessage.getSubject();
		// The raw body text, which may already be HTML, is passed through replaceTxtToHtml along
		// with the header block.
		String msgContent 			= 	innerMessage.getBody().toString();
		
		appendContent = appendContent+ "\n\n========================= Forwarded Mail =========================\n\n";
		
			appendContent 				= appendContent + "    Message ID :  " + incomingMail.getMessageId()+"\n";	//No I18N
			appendContent 				= appendContent + "     Sent Date :  " + ((sentDate!=null)?sentDate:"UNKNOWN")+"\n";	//No I18N

		if(!MailUtilities.isNullOrEmptyString(fromAddress)){
			appendContent 				= appendContent + "          From :  " + fromAddress+"\n";	//No I18N
		}
		if(!MailUtilities.isNullOrEmptyString(sendersName)){
			appendContent 				= appendContent + "Name of Sender :  " + sendersName+"\n";	//No I18N
		}
		if(!MailUtilities.isNullOrEmptyString(sendersId)){
			appendContent 				= appendContent + " Sender MailID :  " + sendersId+"\n";	//No I18N
		}
		if(!replyAddress.isEmpty()) {
			appendContent 				= appendContent + "      Reply To :  " + replyAddress+"\n";		//No I18N
		}
		if(!toAddress.isEmpty()){
			appendContent 				= appendContent + "            To :  " + toAddress+"\n";		//No I18N 
		}
		if(!ccAddress.isEmpty()){
			appendContent 				= appendContent + "            Cc :  " + ccAddress+"\n";		//No I18N
		}
		if(!bccAddress.isEmpty()){
			appendContent 				= appendContent + "           Bcc :  " + bccAddress+"\n";	//No I18N
		}
		if(!MailUtilities.isNullOrEmptyString(subject)){
			appendContent 				= appendContent + "       Subject :  " + subject + "\n";	//No I18N
		}
		appendContent 				= appendContent + "\n------------------------- Contents -------------------------\n\n";	//No I18N
		appendContent 				= appendContent + msgContent;
		incomingMail.htmlContent 	= incomingMail.htmlContent + mailAPI.replaceTxtToHtml(appendContent);
	}
	
	/**
	 * Loads MimeContent first so writeItemAttachmentIntoFile can read the raw bytes. "processboth"
	 * runs both steps, "processcontentalone" only the forwarded block, "processattachmentalone"
	 * only the file, and any other value neither. Errors are logged and not rethrown, so one
	 * unreadable item does not stop the remaining attachments.
	 */
	private void extractItemAttachment(IncomingMail incomingMail, ItemAttachment itemAttachment) {
		try {
			itemAttachment.load(new PropertyDefinitionBase[] {ItemSchema.MimeContent});
			Item item = itemAttachment.getItem();
			if(item instanceof EmailMessage) {
				EmailMessage innerMessage = (EmailMessage) item;
				if( "processboth".equals(incomingMail.processMsgFileConfig)  ||  "processcontentalone".equals(incomingMail.processMsgFileConfig) ) {
					appendEnvelope(incomingMail,innerMessage);
					logger.log(Level.FINE, "content after envelope:::{0}",incomingMail.htmlContent);
					// Nested attachments are added before the end marker, so it closes the block
					// only after the inner mail's own attachments.
					extractAttachmentsAndInlineImages(incomingMail,innerMessage);
					incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
				}
				if( "processboth".equals(incomingMail.processMsgFileConfig)  ||  "processattachmentalone".equals(incomingMail.processMsgFileConfig) ) {
					writeItemAttachmentIntoFile(incomingMail,innerMessage);
				}
			}  else {
				logger.log(Level.SEVERE, "ItemAttachment for an email item is not of type EmailMessage! Such attachments are not supported yet!");
			}
		} catch (JSONException j) {
			logger.log(Level.SEVERE, "Error in constructing a json structure from for an item attachment of an email item!", j.getMessage());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in reading an item attachment of an email item and its individual attributes!#@#$$%%@",e);
		}
	}
	
	/**
	 * Saves the inner mail's raw MIME bytes as an attachment named by its subject, with the true
	 * flag; a mail with no subject is logged and not saved.
	 */
	private void writeItemAttachmentIntoFile(IncomingMail incomingMail, EmailMessage innerMessage) {
		ByteArrayInputStream byteStream=null;
		try {
			String itemFileName = innerMessage.getSubject();
			if(!MailUtilities.isNullOrEmptyString(itemFileName)) {
				byte [] fileContent = innerMessage.getMimeContent().getContent();
				byteStream=new ByteArrayInputStream(fileContent);
				BufferedInputStream bis = new BufferedInputStream(byteStream);
				incomingMail.addAttachment(itemFileName, bis, true);
			} else {
				logger.log(Level.INFO, "No subject found for file attachment of type .msg. Unable to write the file.");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error in writing the EmailMessage ( .eml / .msg ) as file attachment to the Request.",ex);
		} finally {
			try {
				if(byteStream!=null){
					byteStream.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error in closing the ByteArrayInputStream for the EmailMessage ( .eml / .msg ) as file attachment to the Request.",ex);
			}
		}
	}

	private String getRequiredAddress(EmailAddressCollection addresses){

		EmailAddress addressList;
		String singleAddress="";
		int count=0;
		StringBuilder sb=new StringBuilder();
		for (Iterator<EmailAddress> iter =addresses.iterator(); iter.hasNext();) {
			addressList = iter.next();
			singleAddress =addressList.getAddress();
			if(count>0){
				sb.append(",");
			}
			sb.append(singleAddress.toLowerCase().trim());
			count++;
		}
		return sb.toString();
	}
	
	/** 
	 * This method uses the mime content to get the to and cc address, only if the To and Cc lists share a duplicate address.
	 *  
	 */
	private void setToCcAddressFromMimeContent(IncomingMail incomingMail) {
		String mimeContent = incomingMail.getEwsMimeContent();
		String toAddress = incomingMail.getToAddress();
		String ccAddress = incomingMail.getCcAddress();
		try {
			if ( MailUtilities.isNullOrEmptyString(mimeContent) ) {
				return;
			}
			if(checkForDuplicateAddress(toAddress, ccAddress)){
				logger.log(Level.INFO, "Going to get To && Cc address from the mimeContent");
				String toContent = "";	
				String ccContent = "";
				// Takes the text after the first "To: " up to the next ": ", which is the header
				// value plus the next header's name. For "To: A <a@x>, b <b@y>\r\nCC: c <c@z>"
				// this gives "A <a@x>, b <b@y>\r\nCC", and getAddressString reduces it to
				// "a@x,b@y". The match is case-sensitive.
				if( mimeContent.contains("To: ") ) {
					toContent = mimeContent.substring( (mimeContent.indexOf("To: ") + 4 ) );
					toContent = toContent.substring(0,toContent.indexOf(": "));
					
				}
				if( mimeContent.contains("CC: ") ) {
					ccContent = mimeContent.substring( (mimeContent.indexOf("CC: ") + 4 ) );
					ccContent = ccContent.substring(0,ccContent.indexOf(": "));
					
				}
				// Any comma-separated piece without angle brackets makes the substring throw, and
				// the catch then leaves both addresses as they were, since the setters come after.
				ccAddress = getAddressString(ccContent); 
				toAddress = getAddressString(toContent);
			}
			// When no duplicate is found, the same To and Cc values are simply written back.
			incomingMail.setToAddress(toAddress);
			incomingMail.setCcAddress(ccAddress);
		} catch(Exception ex) {
			logger.log(Level.INFO, "Exception occurred while trying to get the to, cc addresses from mimecontent", ex);
		}
	}

	/**
	 * Keeps only the text between the first "<" and the first ">" of each comma-separated piece
	 * and rejoins them with commas; the leading comma of the builder is dropped by substring(1).
	 */
	private String getAddressString(String content) {
		if ( !"".equals(content) ) {
			StringBuilder builder = new StringBuilder();
			String [] addresses = content.split(",");
			for(String add : addresses ){
				add = add.substring( add.indexOf("<")+1, add.indexOf(">") );
				builder.append(",").append(add);
			}
			return builder.substring(1);
		}
		return "";
	}

	/**
	 * Returns true when any address repeats, either within To or between To and Cc, e.g. "a@x,b@y"
	 * with "b@y". Matching is exact string equality, so case or a space stops a match.
	 */
	private boolean checkForDuplicateAddress(String toAddress,
			String ccAddress) {
		Set<String> addressSet = new HashSet<String>();
		if(toAddress != null && !"".equals(toAddress) ){
			String [] addressArray = toAddress.split(",");
			if(addressArray.length > 0){
				for(String address : addressArray){
					if(!addressSet.add(address)){
						return true;
					}
				}
			}
		}
		if(ccAddress != null  && !"".equals(ccAddress) ){
			String [] addressArray = ccAddress.split(",");
			if(addressArray.length > 0){
				for(String address : addressArray) {
					if(!addressSet.add(address)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false when the check fails, for instance when there is no MIME content to match, so
	 * such mails are treated as HTML.
	 */
	private boolean isPlainTextMail(IncomingMail incomingMail){
		boolean isPlainTextMail = false;
		try{
			Matcher m = htmlContentTypePattern.matcher(incomingMail.getEwsMimeContent());
			isPlainTextMail = !m.find();
			logger.log(Level.INFO,"isPlainTextMail {0}",isPlainTextMail);
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking whether the mail is a plaintext mail or not", ex);
		}
		return isPlainTextMail;
	}
}
