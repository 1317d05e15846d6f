/*
 * Completes the properties of a fetched IncomingMail and tidies its inline images. loadProperties
 * sends the mail to a loader picked by the message's runtime type (jakarta.mail Message, EWS
 * EmailMessage or Graph Message) twice, once for basic and once for other properties. It then puts
 * "Not Provided" in empty fields, sets the inline, attachment, bounce and Bcc flags, and rewrites
 * the image references in the HTML body. The order matters: the Bcc check compares against the
 * placeholder that setDefaultValues writes. A single shared instance is reached through
 * getInstance.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import jakarta.mail.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ProcessMessageHandler
{

	private static Logger logger = Logger.getLogger(ProcessMessageHandler.class.getName());
	

	/**
	 * Eagerly created single instance; the private constructor keeps it the only one.
	 */
	private static ProcessMessageHandler msgHandler = new ProcessMessageHandler();
	public static ProcessMessageHandler getInstance()
	{
		return msgHandler;
	}

	private ProcessMessageHandler()
	{
		
	}

	/**
	 * The propertyType field on the mail is switched between the two loader passes and cleared
	 * afterwards. An exception from either pass skips every later step, but the finally block
	 * still prints the debug properties.
	 */
	public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException
	{
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		try
		{
			incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
			loadPropertiesIntoBean(scheduleBean);

			incomingMail.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
			loadPropertiesIntoBean(scheduleBean);
			incomingMail.propertyType = null;

			setDefaultValues(incomingMail);
			setAdditionalProperties(incomingMail);
			// Must run after setDefaultValues, because an empty Bcc address has by then become the
			// "Not Provided" placeholder.
			isBccMail(incomingMail);
			fixInlineImages(incomingMail);
		}
		finally
		{
			incomingMail.printDebugProperties();
		}
	}

	/**
	 * Any Bcc value other than the exact placeholder, even whitespace, counts as a Bcc mail. The
	 * flag is only ever set to true here, never cleared.
	 */
	void isBccMail(IncomingMail incomingMail) 
	{
		if(!"Not Provided".equals(incomingMail.getBccAddress()))
		{
			incomingMail.isBccMail=true;
		}
		
		
	}

	/**
	 * A message of any other runtime type matches no branch and leaves the bean unchanged without
	 * an error.
	 */
	public void loadPropertiesIntoBean(MailScheduleBean scheduleBean) throws FetcherException
	{
		Object message = scheduleBean.getIncomingMail().getMessage();
		if(message instanceof Message)
		{
			ProcessMailMessage.getInstance().loadProperties(scheduleBean); 
		} 
		else if(message instanceof EmailMessage)
		{
			ProcessEWSMessage.getInstance().loadProperties(scheduleBean);
		}
		else if(message instanceof com.microsoft.graph.models.Message)
		{
			ProcessGraphMessage.getInstance().loadProperties(scheduleBean);
		}
	}

	/**
	 * Each null or empty field gets the literal "Not Provided", so later code can compare against
	 * that string instead of checking for null.
	 */
	private void setDefaultValues(IncomingMail incomingMail)
	{
		logger.log(Level.INFO, "Going to set default values");
		if (MailUtilities.isNullOrEmptyString(incomingMail.getFromAddress()))
		{
			incomingMail.setFromAddress("Not Provided");
			logger.log(Level.INFO, "         fromAddress is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.getSenderName()))
		{
			incomingMail.setSenderName("Not Provided");
			logger.log(Level.INFO, "         senderName is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.getToAddress()))
		{
			incomingMail.setToAddress("Not Provided");
			logger.log(Level.INFO, "         toAddress is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.getCcAddress()))
		{
			incomingMail.setCcAddress("Not Provided");
			logger.log(Level.INFO, "         ccAddress is marked as \"Not Provided\"");
		}
		
		if (MailUtilities.isNullOrEmptyString(incomingMail.getBccAddress()))
		{
			incomingMail.setBccAddress("Not Provided");
			logger.log(Level.INFO, "         bccAddress is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.subject))
		{
			incomingMail.subject = "Not Provided";
			logger.log(Level.INFO, "         subject is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.getReplyAddress()))
		{
			incomingMail.setReplyAddress("Not Provided");
			logger.log(Level.INFO, "         replyAddress is marked as \"Not Provided\"");
		}

		if (MailUtilities.isNullOrEmptyString(incomingMail.xPriority))
		{
			incomingMail.xPriority = "Not Provided";
			logger.log(Level.INFO, "         xPriority is marked as \"Not Provided\"");
		}
	}

	/**
	 * The inline and attachment flags are only raised to TRUE, never reset. The bounce check runs
	 * only when MailAPI reports the feature enabled.
	 */
	private void setAdditionalProperties(IncomingMail incomingMail)
	{
		if ((null != incomingMail.inlineCidVsFileNameMap) && (!incomingMail.inlineCidVsFileNameMap.isEmpty()))
		{
			incomingMail.hasInline = Boolean.TRUE;
		}
		if ((null != incomingMail.attachmentList) && (!incomingMail.attachmentList.isEmpty()))
		{
			incomingMail.hasAttachments = Boolean.TRUE;
		}
		if (MailAPI.getInstance().isBouncedMailEnabled())
		{
			incomingMail.isBouncedMail = MailAPI.getInstance().isBouncedMail(incomingMail);
		}
	}
	
	/**
	 * Works in two passes over the parsed HTML. The first pass moves any "cid:" inline entry that
	 * no img src references from the inline maps to the attachment list. The second pass turns
	 * data:image URIs into new cid references backed by decoded streams. Any uncaught failure is
	 * logged and leaves htmlContent unchanged.
	 */
	private void fixInlineImages(IncomingMail incomingMail)
	{
		StringBuilder sb = new StringBuilder();
		boolean addedAsAttachment = false;

		try
		{
			sb.append("__debug__: inlineCidVsFileNameMap::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			
			Document htmlDoc = Jsoup.parse(incomingMail.htmlContent);

			// A null inlineCidVsFileNameMap throws here, and the outer catch swallows it, so
			// neither pass runs.
			if(incomingMail.inlineCidVsFileNameMap.size()>0)
			{
				ArrayList<String> sources=new ArrayList<String>();
				for (Element img : htmlDoc.getElementsByTag("img"))
				{
					sources.add(img.attr("src"));
				}

				sb.append("__debug__: Sources from description::").append(sources).append("\n");

				// The maps are copied so that removals happen on the copies while forEach walks
				// the original, which avoids changing a map during its own iteration.
				LinkedHashMap<String, String> cidVsFileName = new LinkedHashMap<>(incomingMail.inlineCidVsFileNameMap);
				LinkedHashMap<String, BufferedInputStream> fileNameVsStream =  new LinkedHashMap<>(incomingMail.inlineFileNameVsStreamMap);

				incomingMail.inlineCidVsFileNameMap.forEach((key, value)->
				{
					// The key must equal an img src exactly. Keys without the "cid:" prefix are
					// always kept, even when nothing in the HTML references them.
					if(key.startsWith("cid:") && !sources.contains(key))
					{
						cidVsFileName.remove(key);
						BufferedInputStream fileStream = fileNameVsStream.remove(value);
						
						sb.append("__debug__: Adding as attachment since content-id not found in description::").append(value).append("\n");
						
						incomingMail.addAttachment(value, fileStream, false);					
					}
				});

				// Removal shows up as a size change. For example, 3 original entries with 1
				// dropped gives 3 != 2, so the result is true, and only then is the debug buffer
				// logged.
				addedAsAttachment = !(incomingMail.inlineCidVsFileNameMap.size()==cidVsFileName.size());

				incomingMail.inlineCidVsFileNameMap = cidVsFileName;
				incomingMail.inlineFileNameVsStreamMap = fileNameVsStream;

				sb.append("__debug__: Final inlinecid::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			}

			if(addedAsAttachment)
			{
				logger.log(Level.INFO, "{0}", sb.toString());
			}

			for (Element img : htmlDoc.getElementsByTag("img"))
			{
				String sourceContent = img.attr("src");
				if(sourceContent.startsWith("data:image/"))
				{
					try
					{
						// For example, "data:image/png;base64,AAAA" splits on ";" into
						// "data:image/png" and "base64,AAAA". That gives imageType "image/png" and
						// imageContent "AAAA". A malformed URI throws an index or decode error,
						// which is caught for that one image, and its src stays as it was.
						String[] dataContent = sourceContent.split(";");
						String imageType = dataContent[0].split(":")[1];
						String imageContent = dataContent[1].split(",")[1];
						byte imageArr[] = Base64.getDecoder().decode(imageContent);  
						ByteArrayInputStream bas = new ByteArrayInputStream(imageArr);
						BufferedInputStream bis = new BufferedInputStream(bas);

						// Keeps the first 10 characters of the UUID string (8 hex digits, a dash,
						// 1 hex digit). The file name then becomes something like
						// "1a2b3c4d-5.png".
						String random = UUID.randomUUID().toString().substring(0, 10);

						String cid = "cid:Image" + random;
						String name = random + "." + imageType.substring(imageType.indexOf('/')+1);

						img.attr("src", cid);
						incomingMail.inlineCidVsFileNameMap.put(cid, name);
						incomingMail.inlineFileNameVsStreamMap.put(name, bis);
						incomingMail.hasInline = true;
					}
					catch(Exception ex)
					{
						logger.log(Level.INFO, "Exception while processing base64 encoded image src");
					}
				}
			}

			// Writes back the whole serialized Jsoup document, so the output can include the
			// html/head/body wrapper that the parser adds.
			incomingMail.htmlContent = htmlDoc.html();
			

		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception in checking the inline images in map");
		}
	}
	
	
}
