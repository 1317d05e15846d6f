/*
 * Copies what a fetched jakarta.mail message carries onto the IncomingMail that holds it: header
 * fields, flags, body text and attachments. loadProperties is the entry point, and the
 * IncomingMail's propertyType picks one of two passes. One pass reads addresses, subject, ids,
 * dates, size and a header map; the other reads X- headers and flags, and hands the body to
 * processMailContent. processMailContent walks the MIME tree recursively. The recursive calls
 * share state kept on the IncomingMail: level, nested, multipart_alternative and the mc/hmc
 * buffers, while plainTextContent and htmlContent only ever grow by appending. Named and inline
 * parts go through extractAttachments. Most failures are logged and added to errorMessage or
 * errorAttachment rather than thrown; only a MessagingException while reading a multipart escapes,
 * as a FetcherException.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.utils.HtmlParser;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single shared instance built by the private constructor serves every caller. The object keeps
 * no per-mail state, since everything about a message lives on the IncomingMail passed into each
 * method.
 */
public class ProcessMailMessage {
	private static Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking or null check.
	 */
	private static ProcessMailMessage processMailMessage = new ProcessMailMessage();
	/**
	 * Shared helper for MIME word decoding, joining address arrays into one string, text-to-HTML
	 * conversion and final plain-text handling.
	 */
	private MailAPI mailAPI = MailAPI.getInstance();

	private ProcessMailMessage() {}

	static ProcessMailMessage getInstance() {
		return processMailMessage;
	}

	/**
	 * Reads only what the IncomingMail's propertyType asks for: BASIC_PROPERTIES drives the header
	 * fields and OTHER_PROPERTIES drives X- headers, flags and content. A null propertyType does
	 * nothing. Each header block stores its result after its own catch, so a failed read stores
	 * null or a default instead of leaving an older value. Only a FetcherException from content
	 * processing leaves this method.
	 */
	void loadProperties(MailScheduleBean mailScheduleBean) throws FetcherException {
		// All locals start as null, which is the value stored for any field whose read fails or
		// whose header is missing.
		MimeMessage mimeMessage = null;
		String fromAddress = null, toAddress = null, ccAddress = null, bccAddress = null;
		String inReplyTo = null, uniqueMailID = null, subjectOfMail = null;
		String replyTo = null, sendersName= null, referencesHeader = null;

		IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
		MailConstants.PropertyType propertyType = incomingMail.propertyType;
		if (propertyType != null) {
			// The stored message is cast to jakarta.mail Message outside any try, so a stored
			// object of another type fails here before any field is set.
			Message m = (Message) incomingMail.getMessage();
			if (propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
				if (propertyType.contains(MailConstants.MailProperty.FROM_ADDRESS)) {
					String fromAddr = null;
					try {
						// Only the first From entry is used. Reparsing its string form through
						// InternetAddress drops the display name and keeps the bare address part.
						// A null or empty From array throws here and sends control to the header
						// fallback below.
						Address[] address = m.getFrom();
						String fH = address[0].toString();
						InternetAddress in = new InternetAddress(fH);
						fromAddress = in.getAddress();
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()", e);

						// Fall back to the raw From header, then to the Sender header
						try {
							logger.log(Level.SEVERE,
									"Exception in getting fromAddress......so trying to set from header");
							// The raw header text is stored unparsed, so in this path the value
							// may still hold a display name and angle brackets.
							String[] headers = m.getHeader("From");
							if (headers != null && headers.length > 0) {
								fromAddr = headers[0];
								if (fromAddr != null && !fromAddr.equals("")) {
									fromAddress = fromAddr;
								}
							}

							if (fromAddress == null) {
								logger.log(Level.SEVERE,
										"Exception in getting fromAddress......so trying to set Sender header");
								headers = m.getHeader("Sender");
								if (headers != null && headers.length > 0) {
									fromAddr = headers[0];
									if (fromAddr != null && !fromAddr.equals("")) {
										fromAddress = fromAddr;
									}
								}
							}
						} catch (MessagingException me) {
							logger.log(Level.SEVERE, "Exception in getting fromAddress.....", me);
						}
					}
					// Decoding is attempted on whatever value was found, including null when every
					// source failed. A decode failure keeps the undecoded value.
					try {
						fromAddress = mailAPI.decodeMime(fromAddress);
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
						logger.log(Level.SEVERE, "Exception in decoding fromAddress.....", e);
					}
					incomingMail.setFromAddress(fromAddress);
				}

				if (propertyType.contains(MailConstants.MailProperty.TO_ADDRESS)) {
					try {
						Address[] address;
						// With no To header the array is null and null is stored. The same holds
						// for the CC and BCC blocks below.
						if ((address = m.getRecipients(Message.RecipientType.TO)) != null) {
							// addressToString joins every recipient into one string, unlike From,
							// where only the first entry is kept.
							toAddress = mailAPI.addressToString(address);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setToAddress()");
						logger.log(Level.SEVERE, "Exception in getting toAddress......so setting Not Provided by default",
								e);
					}
					incomingMail.setToAddress(toAddress);
				}

				if (propertyType.contains(MailConstants.MailProperty.CC_ADDRESS)) {
					try {
						Address[] address;
						if ((address = m.getRecipients(Message.RecipientType.CC)) != null) {
							ccAddress = mailAPI.addressToString(address);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setCCAddress()");
						logger.log(Level.SEVERE, "Exception in getting ccAddress......so setting Not Provided by default",
								e);
					}
					incomingMail.setCcAddress(ccAddress);
				}

				if (propertyType.contains(MailConstants.MailProperty.BCC_ADDRESS)) {
					try {
						Address[] address;
						if ((address = m.getRecipients(Message.RecipientType.BCC)) != null) {
							bccAddress = mailAPI.addressToString(address);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setBCCAddress()");
						logger.log(Level.SEVERE,
								"Exception in getting bccAddress......so setting Not Provided by default", e);
					}
					incomingMail.setBccAddress(bccAddress);
				}

				if (propertyType.contains(MailConstants.MailProperty.SUBJECT)) {
					try {
						// The raw header is read instead of a decoded subject, and only its first
						// value is used. An empty first value leaves the subject null.
						if (m.getHeader("subject") != null) {
							String subject = m.getHeader("subject")[0];
							if (!subject.equals("")) {
								// Unfolding joins a subject folded over several header lines back
								// into one line before any decoding.
								subjectOfMail = MimeUtility.unfold(subject);
								if(!MailUtilities.isNullOrEmptyString(subjectOfMail)) {
									// Only the text from the first "=?" onward goes to decodeMime,
									// so plain text in front is kept as is. For example, "Re: "
									// followed by an encoded word keeps "Re: " untouched and
									// decodes only the rest.
									int index = subjectOfMail.indexOf("=?");
									if(index>=0) {	
										subjectOfMail = subjectOfMail.substring(0,index)+mailAPI.decodeMime(subjectOfMail.substring(index));
									}
								}
							}
						}
					} catch (UnsupportedEncodingException usex) {
						try {
							if (usex.getMessage().toLowerCase().contains("iso-8859-8-i")) {
								logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
								subjectOfMail = subjectOfMail.replaceAll("=\\?ISO-8859-8-I\\?", "=\\?ISO-8859-8\\?");
								subjectOfMail = subjectOfMail.replaceAll("=\\?iso-8859-8-i\\?", "=\\?iso-8859-8\\?");
								int index = subjectOfMail.indexOf("=?");
								if(index>=0) {	
									subjectOfMail = subjectOfMail.substring(0,index)+mailAPI.decodeMime(subjectOfMail.substring(index));
								}
							} else {
								throw usex;
							}
						} catch (Exception e) {
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
							logger.log(Level.SEVERE,"Exception in getting subjectOfMail......so setting Not Provided by default", usex);
						}
					}
					catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
						logger.log(Level.SEVERE,"Exception in getting subjectOfMail......so setting Not Provided by default", e);
					}
					incomingMail.subject=subjectOfMail;
					logger.log(Level.INFO, "         subjectOfMail : {0}", subjectOfMail);
				}

				if (propertyType.contains(MailConstants.MailProperty.MESSAGE_ID)) {
					try {
						// A Message that is not a MimeMessage fails the cast, and null is then
						// stored as the id.
						mimeMessage = (MimeMessage) m;
						uniqueMailID = mimeMessage.getMessageID();
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setUniqueMailID()");
						logger.log(Level.SEVERE, "Exception in getting uniqueMailID......", e);
					}
					incomingMail.setMessageId(uniqueMailID);
					logger.log(Level.INFO, "         uniqueMailID : {0}",uniqueMailID);
				}

				if (propertyType.contains(MailConstants.MailProperty.INREPLYTO_HEADER)) {
					try {
						String[] headerArray = m.getHeader("In-Reply-To");
						// Only the first In-Reply-To value is used, and an empty one leaves null.
						if (headerArray != null && !headerArray[0].equals("")) {
							inReplyTo = headerArray[0];
							logger.log(Level.INFO, "inRT : {0}",inReplyTo);
							// readLine strips line breaks and the loop appends the lines with no
							// separator, which joins a folded header into one line. For example,
							// "<id1>" CRLF " <id2>" becomes "<id1> <id2>", keeping the
							// continuation's leading space.
							StringReader sr = new StringReader(inReplyTo);
							BufferedReader br = new BufferedReader(sr);
							StringBuilder sb = new StringBuilder();
							String s;
							while ((s = br.readLine()) != null) {
								sb.append(s);
							}
							sr.close();
							inReplyTo = sb.toString();
							logger.log(Level.INFO, "finalRef : {0}",inReplyTo);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
						logger.log(Level.SEVERE, "Exception in getting inReplyTo......", e);
					}
					incomingMail.setInReplyTo(inReplyTo);
					logger.log(Level.INFO, "         inReplyTo : {0}",inReplyTo);
				}

				if (propertyType.contains(MailConstants.MailProperty.REFERENCES_HEADER)) {
					try {
						String[] headerArray = m.getHeader("References");
						if (headerArray != null && !headerArray[0].equals("")) {
							referencesHeader = headerArray[0];
							logger.log(Level.INFO, "referencesHeader : {0}",referencesHeader);
							StringReader sr = new StringReader(referencesHeader);
							BufferedReader br = new BufferedReader(sr);
							StringBuilder sb = new StringBuilder();
							String s;
							while ((s = br.readLine()) != null) {
								sb.append(s);
							}
							sr.close();
							// Same joining as In-Reply-To, plus every comma is removed, so
							// "<id1>,<id2>" becomes "<id1><id2>".
							referencesHeader = sb.toString().replaceAll(",", "");
							logger.log(Level.INFO, "         final ref : {0}",referencesHeader);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReferencesHeader()");
						logger.log(Level.INFO, "jakarta.mail.MessagingException");
						logger.log(Level.SEVERE, "Exception in getting referencesHeader......", e);
					}
					incomingMail.setReferencesHeader(referencesHeader);
					logger.log(Level.INFO, "         referencesHeader : {0}",referencesHeader);
				}

				if (propertyType.contains(MailConstants.MailProperty.REPLY_ADDRESS)) {
					try {
						Address[] address;
						// Like From, only the first Reply-To entry is kept, reduced to its bare
						// address and then MIME-decoded.
						if ((address = m.getReplyTo()) != null) {
							String rT = address[0].toString();
							InternetAddress in = new InternetAddress(rT);
							replyTo = in.getAddress();
							replyTo = mailAPI.decodeMime(replyTo) ;
						} else {
							// A null array stores the literal "Not Provided", but an exception
							// leaves replyTo null; the two cases give different stored values.
							replyTo = "Not Provided";
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyTo()");
						logger.log(Level.SEVERE, "Exception in getting replyTo......", e);
					}
					incomingMail.setReplyAddress(replyTo);
				}

				if (propertyType.contains(MailConstants.MailProperty.RECEIVED_DATE)) {
					// The default is the current time in epoch milliseconds, so a missing or
					// unreadable received date is stored as the moment of processing, never as
					// zero.
					long rcvdDate = new java.util.Date().getTime();
					try {
						java.util.Date date = m.getReceivedDate();
						if (date == null) {
							date = new java.util.Date();
						}
						rcvdDate = date.getTime();
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
						logger.log(Level.SEVERE, "Exception in getting ReceivedDate...... {0}", e);
					}
					incomingMail.setReceivedDate(rcvdDate);
					logger.log(Level.INFO, "         ReceivedDate : {0}",rcvdDate);
				}

				if (propertyType.contains(MailConstants.MailProperty.SENT_DATE)) {
					long sentDate = new java.util.Date().getTime();
					try {
						// The inner catch takes every failure and keeps the current-time default
						// set just above, so sentDate is always a usable timestamp.
						try {
							java.util.Date date = m.getSentDate();
							if (date == null) {
								date = new java.util.Date();
							}
							sentDate = date.getTime();
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error in getting sentDate", e);
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
						logger.log(Level.SEVERE, "Exception in getting SentDateInLong......", e);
					}
					incomingMail.setSentDate(sentDate);
					logger.log(Level.INFO, "         SentDate : {0}",sentDate);
				}

				if (propertyType.contains(MailConstants.MailProperty.SENDER_NAME)) {
					try {
						Address[] address;
						// The display-name part of the first From entry, null when the address has
						// none. Unlike FROM_ADDRESS, there is no fallback to raw headers.
						if ((address = m.getFrom()) != null) {
							String fH = address[0].toString();
							InternetAddress in = new InternetAddress(fH);
							sendersName = in.getPersonal();
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception in getting sendersName... so setting default");
					}
					incomingMail.setSenderName(sendersName);
				}

				if (propertyType.contains(MailConstants.MailProperty.ALL_HEADERS)) {
					HashMap<String, String> headersMap = new HashMap<String, String>();
					Enumeration headerEnum;
					try {
						headerEnum = m.getAllHeaders();
						while (headerEnum.hasMoreElements()) {
							Header header = (Header) headerEnum.nextElement();
							// Keys are lower-cased names. A repeated header keeps only its last
							// value because put overwrites; for example, of several Received
							// headers only the final one stays. A failure partway still stores the
							// entries read so far.
							headersMap.put(header.getName().toLowerCase(), header.getValue());
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception in getting allHeader......", e);
					}
					incomingMail.setAllHeaders(headersMap);
				}

				if (propertyType.contains(MailConstants.MailProperty.MAILSIZE)) {
					// Stays 0 when the read fails. Message.getSize returns -1 when the size cannot
					// be determined, so callers can see 0 or -1.
					int mailSize = 0;
					try {
						mailSize = m.getSize();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
						logger.log(Level.SEVERE, "Exception in getting mailSize......", e);
					}
					incomingMail.setMailSize(mailSize);
					logger.log(Level.INFO, "         mailSize : {0}",mailSize);
				}
			} else if (propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {
				if (propertyType.contains(MailConstants.MailProperty.XMAILER)) {
					String XMailer = null;
					try {
						// Only the first X-Mailer value is used, and an empty first value leaves
						// null.
						String[] header = m.getHeader("X-Mailer");
						if (header != null && !header[0].equals("")) {
							XMailer = header[0];
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXMailer()");
						logger.log(Level.SEVERE, "Exception in getting XMailer......", e);
					}
					incomingMail.xMailer = XMailer;
					logger.log(Level.INFO, "         XMailer : {0}",XMailer);
				}

				if (propertyType.contains(MailConstants.MailProperty.XCOMMENTS)) {
					String XComments = null;
					try {
						String[] header = m.getHeader("X-Comments");
						// Unlike X-Mailer, every repeated X-Comments value is scanned and the
						// first non-empty one is kept.
						if(header != null) {
							for(String xc : header) {
								if(MailUtilities.isNullOrEmptyString(xc)) continue;
								else {
									XComments = xc;
									break;
								}
							}
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments()");
						logger.log(Level.SEVERE, "Exception in getting XComments......", e);
					}
					incomingMail.xComments = XComments;
					logger.log(Level.INFO, "         XComments : {0}",XComments);
				}
				

				if (propertyType.contains(MailConstants.MailProperty.XCOMMENTS2)) {
					String XComments2 = null;
					try {
						String[] header = m.getHeader("X-Comments2");
						if(header != null) {
							// Same first-non-empty scan as X-Comments, also logging each value it
							// looks at.
							for(int i=0 ; i < header.length; i++) {
								logger.log(Level.INFO, "         X-Comments2[{0}] : {1}", new Object[]{i,header[i]});
								String xc2 = header[i];
								if(MailUtilities.isNullOrEmptyString(xc2)) continue;
								else {
									XComments2 = xc2;
									break;
								}
							}
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments2()");
						logger.log(Level.SEVERE, "Exception in getting XComments2......", e);
					}
					incomingMail.xComments2 = XComments2;
					logger.log(Level.INFO, "         XComments2 : {0}",XComments2);
				}
				

				if (propertyType.contains(MailConstants.MailProperty.XPRIORITY)) {
					String XPriority = null;
					try {
						String[] header = m.getHeader("X-Priority");
						// Stored as the raw header string. Nothing here parses it into a number.
						if (header != null && !header[0].equals("")) {
							XPriority = header[0];
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXPriority()");
						logger.log(Level.SEVERE, "Exception in getting XPriority......", e);
					}
					incomingMail.xPriority = XPriority;
					logger.log(Level.INFO, "         XPriority : {0}",XPriority);
				}

				if (propertyType.contains(MailConstants.MailProperty.FLAGSTATUS)) {
					setFlags(incomingMail);
				}

				// One walk of the whole MIME tree serves all three content properties;
				// processMailContent and extractAttachments check per part which of them apply.
				if (propertyType.contains(MailConstants.MailProperty.MAILCONTENT) || propertyType.contains(MailConstants.MailProperty.ATTACHMENT) || propertyType.contains(MailConstants.MailProperty.INLINE)) {
					try {						
						processMailContent(incomingMail, m);
					}
					catch(FetcherException fetcherException) {
					    // Rethrown so the caller sees a multipart read failure. Any other
					    // exception is logged, and handlePlainTextMails still runs on whatever
					    // content has built up so far.
					    throw fetcherException;
					}
					catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error in the mailcontent / attachment / inline properties", ex);
                    }
					mailAPI.handlePlainTextMails(incomingMail);
				}
			}
		}
	}

	/**
	 * Converts the message flags into the text form built by processFlags. On failure flagStatus
	 * keeps its earlier value.
	 */
	public void setFlags(IncomingMail incomingMail) {
		Message m = (Message) incomingMail.getMessage();
		try {
			Flags flag = m.getFlags();
			incomingMail.flagStatus = processFlags(flag);
		} catch (MessagingException me) {
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
			logger.log(Level.INFO, "jakarta.mail.MessagingException");
			logger.log(Level.SEVERE, "Exception in getting flag...... {0}", me);
		} catch (Exception e) {
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
			logger.log(Level.SEVERE, "Exception in getting flag......", e);
		}
		logger.log(Level.INFO, "         flagStatus : {0}" + incomingMail.flagStatus);
	}

	/**
	 * Returns the last path segment of a file name. It splits on "/" when one is present,
	 * otherwise on backslash. For example, "a\b\c.txt" gives "c.txt" and "a/b\c.txt" gives
	 * "b\c.txt". An input made only of separators, or empty, has no tokens and gives null. A null
	 * input throws inside the try and is returned as is.
	 */
	public String filterFileName(String s) {
		String filteredFileName = null;
		try {
			String ch = "\\";
			if (s.contains("/")) {
				ch = "/";
			}
			StringTokenizer st = new StringTokenizer(s, ch);
			while (st.hasMoreTokens()) {
				filteredFileName = st.nextToken();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : filterFileName()");
			logger.log(Level.SEVERE, "Exception in getting filteredFileName......so returing the input argument", e);
			filteredFileName = s;
		}
		return filteredFileName;
	}

	/**
	 * Builds a "Forwarded Mail" banner from the embedded message's headers and appends it to both
	 * plain and HTML content. processMailContent calls it before walking the embedded body, so the
	 * banner comes before that body.
	 */
	private void appendEnvelope(IncomingMail incomingMail, MimeMessage mimeMess) {
		String appendContent = "";
		String msgID = null, frAdd = null;
		String sdrsName = null, sdrsMailId = null, rplyAddr = null, toAddr = null, ccAddr = null, bccAddr = null;
		String sub = null, stDateStr = null, xMailer = null, fs = null;
		try {
			// Headers are read in a fixed order inside one try. A failure partway leaves the later
			// values null, and the blocks below then skip them, except message id and date, which
			// are always printed.
			msgID = mimeMess.getMessageID();
			Address[] add;
			if ((add = mimeMess.getFrom()) != null) {
				frAdd = mailAPI.addressToString(add);
			}
			// Sender name and mail id are split out of the joined From string, not out of the
			// Address objects.
			InternetAddress in = new InternetAddress(frAdd);
			sdrsName = in.getPersonal();
			sdrsMailId = in.getAddress();
			if ((add = mimeMess.getReplyTo()) != null) {
				rplyAddr = mailAPI.addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.TO)) != null) {
				toAddr = mailAPI.addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.CC)) != null) {
				ccAddr = mailAPI.addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.BCC)) != null) {
				bccAddr = mailAPI.addressToString(add);
			}
			sub = mimeMess.getSubject();
			// With a null delimiter, MimeMessage.getHeader returns only the first Date value, as
			// the raw header text.
			stDateStr = mimeMess.getHeader("Date", null);
			Flags fl = mimeMess.getFlags();
			fs = processFlags(fl);
			String[] headArray = mimeMess.getHeader("X-Mailer");
			if (headArray != null) {
				xMailer = headArray[0];
			}
		} catch (MessagingException me) {
			// A failure is recorded on errorMessage, but the banner is still appended with
			// whatever was read.
			incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	" + "$ERROR : appendEnvelope$";
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
			logger.log(Level.INFO, "jakarta.mail.MessagingException");
			logger.log(Level.SEVERE, "Exception in processing appendEnvelope......", me);
		} catch (Exception e) {
			incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	" + "$ERROR : appendEnvelope$";
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
			logger.log(Level.SEVERE, "Exception in processing appendEnvelope......", e);
		}
		appendContent += "\n\n========================= Forwarded Mail =========================\n\n";
		appendContent += "    Message ID :  " + msgID + "\n";
		appendContent += "     Sent Date :  " + ((stDateStr != null) ? stDateStr : "UNKNOWN") + "\n";
		if (xMailer != null && !xMailer.equals("")) {
			appendContent += "      X-Mailer :  " + xMailer + "\n";
		}
		// A result that is exactly " --- " means processFlags found neither system nor user flags,
		// so no Flags line is written.
		if (fs != null && !fs.equals("") && !fs.equals(" --- ")) {
			appendContent += "         Flags :  " + fs + "\n";
		}

		if (frAdd != null && !frAdd.equals("")) {
			appendContent += "          From :  " + frAdd + "\n";
		}
		if (sdrsName != null && !sdrsName.equals("")) {
			appendContent += "Name of Sender :  " + sdrsName + "\n";
		}
		if (sdrsMailId != null && !sdrsMailId.equals("")) {
			appendContent += " Sender MailID :  " + sdrsMailId + "\n";
		}
		if (rplyAddr != null && !rplyAddr.equals("")) {
			appendContent += "      Reply To :  " + rplyAddr + "\n";
		}
		if (toAddr != null && !toAddr.equals("")) {
			appendContent += "            To :  " + toAddr + "\n";
		}
		if (ccAddr != null && !ccAddr.equals("")) {
			appendContent += "            Cc :  " + ccAddr + "\n";
		}
		if (bccAddr != null && !bccAddr.equals("")) {
			appendContent += "           Bcc :  " + bccAddr + "\n";
		}
		if (sub != null && !sub.equals("")) {
			appendContent += "       Subject :  " + sub + "\n";
		}
		appendContent += "\n------------------------- Contents -------------------------\n\n";

		incomingMail.plainTextContent = incomingMail.plainTextContent + appendContent;
		// The HTML copy is the same banner passed through replaceTxtToHtml, so both content forms
		// carry matching text.
		incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(appendContent);
	}

	/**
	 * Writes each system flag as a backslash name, then " --- ", then each user flag with a
	 * leading backslash. For example, a message with only SEEN set and no user flags gives "\Seen
	 * --- ". Null flags throw inside the try and give an empty string; a failure partway returns
	 * what was built so far.
	 */
	private String processFlags(Flags flags) {
		StringBuilder sb = new StringBuilder();
		try {
			Flags.Flag[] sf = flags.getSystemFlags();
			for (int i = 0; i < sf.length; i++) {
				String s;
				if (sf[i] == Flags.Flag.ANSWERED) {
					s = "\\Answered";
				} else if (sf[i] == Flags.Flag.DELETED) {
					s = "\\Deleted";
				} else if (sf[i] == Flags.Flag.DRAFT) {
					s = "\\Draft";
				} else if (sf[i] == Flags.Flag.FLAGGED) {
					s = "\\Flagged";
				} else if (sf[i] == Flags.Flag.RECENT) {
					s = "\\Recent";
				} else if (sf[i] == Flags.Flag.SEEN) {
					s = "\\Seen";
				} else {
					// Reached for any system flag not named above, such as USER, which becomes
					// "\None".
					s = "\\None";
				}
				sb.append(s);
			}
			sb.append(" --- ");
			String[] uf = flags.getUserFlags();
			for (int j = 0; j < uf.length; j++) {
				String s;
				if (uf[j] != null && !uf[j].equals("")) {
					s = "\\" + uf[j];
				} else {
					s = "\\None";
				}
				sb.append(s);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFlags()");
			logger.log(Level.SEVERE, "Exception in processing processFlags......", e);
		}
		return sb.toString();
	}

	/**
	 * Recursive walk of one MIME part. Containers recurse into their children, embedded messages
	 * may be saved and/or inlined, named or binary parts go to extractAttachments, and unnamed
	 * text parts become body text. The text is appended to plainTextContent and htmlContent, or
	 * held in mc/hmc while inside a multipart/alternative.
	 */
	public void processMailContent(IncomingMail incomingMail, Part p) throws Exception {
		logger.log(Level.INFO, "Inside void processMailContent of ProcessMailMessage");
		logger.log(Level.SEVERE, "p : {0}", p);
		// nested is set by the message/rfc822 branch just before it recurses into the embedded
		// message. This call therefore receives that message, writes its envelope, and clears the
		// flag so the child parts do not repeat the banner.
		if (incomingMail.nested == true) {
			logger.log(Level.INFO, "Start Appending Envelope");
			appendEnvelope(incomingMail, (MimeMessage) p);
			incomingMail.nested = false;
		}
		
		// The lower-cased copy is used only for the application/ test near the end. Other checks
		// use isMimeType, which ignores case, or the raw content type.
		String contentType = p.getContentType().toLowerCase();
		
		if (!p.isMimeType("text/*") && (p.getContentType().contains("multipart") || !p.getContentType().contains("text/"))) {
			
			// Alternatives hold the same body in several forms. mc and hmc are cleared here to
			// collect the plain and HTML versions separately, and one combined choice is appended
			// after the loop, so the body is not added once per form.
			if (p.isMimeType("multipart/alternative")) {
				logger.log(Level.INFO, "Inside multipart/alternative");
				// level counts nesting depth: each container branch raises it on entry and lowers
				// it on exit.
				incomingMail.level++;
				incomingMail.mc = "";
				incomingMail.hmc = "";
				Multipart mp = null;
				try {
					mp = (Multipart) p.getContent();
					int count = 0;
					try {
						count = mp.getCount();
					} catch (MessagingException me) {
						incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
								+ "$ERROR : multipart/alternative - mp.getCount()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
						logger.log(Level.INFO, "jakarta.mail.MessagingException");
						logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......", me);
						// Rethrown into the outer MessagingException catch, which turns it into a
						// FetcherException. Any other failure leaves count 0 and skips the loop.
						throw me;
					} catch (Exception e) {
						incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
								+ "$ERROR : multipart/alternative - mp.getCount()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
						logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......", e);
					}
					
					logger.log(Level.INFO, "count : {0}", count);
					for (int i = 0; i < count; i++) {
						// Set again at the start of every iteration because the previous child's
						// processing ends with it set false, including any nested alternative's
						// own children.
						incomingMail.multipart_alternative = true;
						logger.log(Level.INFO, "i : {0}", i);
						MimeBodyPart mbp = null;
						try {
							mbp = (MimeBodyPart) mp.getBodyPart(i);
						} catch (IndexOutOfBoundsException iobe) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.INFO, "java.lang.IndexOutOfBoundsException");
							logger.log(Level.SEVERE,
									"Exception multipart/alternative - mp.getBodyPart(" + i + ").......", iobe);
						} catch (MessagingException me) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.INFO, "jakarta.mail.MessagingException");
							logger.log(Level.SEVERE,
									"Exception multipart/alternative - mp.getBodyPart(" + i + ").......", me);
							throw me;
						} catch (Exception e) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.SEVERE,
									"Exception multipart/alternative - mp.getBodyPart(" + i + ").......", e);
						}
						processMailContent(incomingMail, (Part) mbp);
						incomingMail.multipart_alternative = false;
					}
				} catch (IOException ioe) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/alternative - (Multipart)p.getContent()$";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.SEVERE, "java.io.IOException");
					logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......", ioe);
				} catch (MessagingException me) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/alternative - MessagingException while handling the mail";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
					logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......", me);
					// A MessagingException while reading the container stops the whole walk, with
					// the accumulated errorMessage as the exception text.
					throw new FetcherException(incomingMail.errorMessage, new MessagingException(incomingMail.errorMessage), true, true);
				} catch (Exception e) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/alternative - (Multipart)p.getContent()$";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......", e);
				}

				// Picks what is appended. Both forms present: each is appended as is. HTML only:
				// the plain text comes from HtmlParser. Plain only: the HTML comes from
				// replaceTxtToHtml. Neither: empty strings are appended, changing nothing.
				if (!incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
					incomingMail.plainTextContent = incomingMail.plainTextContent + incomingMail.mc;
					incomingMail.htmlContent = incomingMail.htmlContent + incomingMail.hmc;
				} else if (incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
					incomingMail.plainTextContent = incomingMail.plainTextContent
							+ HtmlParser.getInstance().getPlainTextFromHtml(incomingMail.hmc);
					incomingMail.htmlContent = incomingMail.htmlContent + incomingMail.hmc;
				} else if (!incomingMail.mc.equals("") && incomingMail.hmc.equals("")) {
					incomingMail.plainTextContent = incomingMail.plainTextContent + incomingMail.mc;
					incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(incomingMail.mc);
				} else {
					incomingMail.plainTextContent = incomingMail.plainTextContent + incomingMail.mc;
					incomingMail.htmlContent = incomingMail.htmlContent + incomingMail.hmc;
				}
				incomingMail.level--;
			} else if (p.isMimeType("multipart/*")) {
				logger.log(Level.INFO, "Inside multipart/*");
				incomingMail.level++;
				Multipart mp = null;
				try {
					mp = (Multipart) p.getContent();
					int count = 0;
					try {
						count = mp.getCount();
					} catch (MessagingException me) {
						incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
								+ "$ERROR : multipart/* - mp.getCount()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
						logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
						logger.log(Level.SEVERE, "Exception in multipart/* - mp.getCount()......", me);
						// As in the alternative branch, a MessagingException goes to the outer
						// catch and becomes a FetcherException; other failures leave count 0.
						throw me;
					} catch (Exception e) {
						incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
								+ "$ERROR : multipart/* - mp.getCount()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
						logger.log(Level.INFO, "Exception in multipart/* - mp.getCount()......", e);
					}
					
					logger.log(Level.INFO, "count1 : {0}", count);
					for (int j = 0; j < count; j++) {
						logger.log(Level.INFO, "j : {0}", j);
						MimeBodyPart mbp = null;
						try {
							mbp = (MimeBodyPart) mp.getBodyPart(j);
						} catch (IndexOutOfBoundsException iobe) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.SEVERE, "java.lang.IndexOutOfBoundsException");
							logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......", iobe);
						} catch (MessagingException me) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
							logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......", me);
							throw me;
						} catch (Exception e) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......", e);
						}
						processMailContent(incomingMail, (Part) mbp);
					}
				} catch (IOException ioe) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/* - (Multipart)p.getContent()$";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.SEVERE, "java.io.IOException");
					logger.log(Level.INFO, "Exception multipart/* - p.getContent()......", ioe);
				} catch (MessagingException me) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/* - MessagingException while handling the mail";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
					logger.log(Level.INFO, "Exception multipart/* - p.getContent()......", me);
					throw new FetcherException(incomingMail.errorMessage, new MessagingException(incomingMail.errorMessage), true, true);
				} catch (Exception e) {
					incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
							+ "$ERROR : multipart/* - (Multipart)p.getContent()$";
					logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
					logger.log(Level.INFO, "Exception multipart/* - p.getContent()......", e);
				}
				incomingMail.level--;
			} else if (p.isMimeType("message/*")) {
				
				logger.log(Level.INFO, "Inside message/*");

				// Message types other than rfc822, such as delivery status reports, are read as
				// ISO-8859-1 lines joined with no separator and added to plain text only; the HTML
				// content is not changed.
				if (!p.isMimeType("message/rfc822")) {
					
					logger.log(Level.INFO, "Inside message/else");
					try {
						try {
							StringBuilder buffer = new StringBuilder();
							java.io.BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));
							String tok = "";
							while ((tok = rd.readLine()) != null) {
								buffer.append(tok);
							}
							incomingMail.plainTextContent = incomingMail.plainTextContent + buffer.toString();
						} catch (IOException ioe) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.SEVERE, "java.io.IOException");
							logger.log(Level.INFO,"Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......",ioe);
						} catch (Exception e) {
							incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
									+ "$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
							logger.log(Level.INFO,"Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......",e);
						}
					} catch (Exception e) {
						incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	"
								+ "$ERROR : message/else - p.getDataHandler()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
						logger.log(Level.INFO, "Exception in message/else - p.getDataHandler......", e);
					}
				} else {

					logger.log(Level.INFO, "Inside message/rfc822");
					// Embedded messages are handled only when ATTACHMENT was requested.
					// processMsgFileConfig then picks the work: "processboth" saves the message
					// file and inlines its content, "processattachmentalone" only saves it,
					// "processcontentalone" only inlines it, and any other value does neither.
					if (incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT)) {
						// Saving also requires the part's disposition to be ATTACHMENT, ignoring
						// case. Inlining below has no such condition.
						if ("ATTACHMENT".equalsIgnoreCase(p.getDisposition()) && ("processboth".equals(incomingMail.processMsgFileConfig) || "processattachmentalone".equals(incomingMail.processMsgFileConfig))) {
							Message embeddedMessage = (Message) p.getContent();
							String embeddedMessageSubject = embeddedMessage.getSubject();
							Part embeddedPart = (Part) p.getContent();
							
							// The whole embedded message is serialized into memory and handed on
							// as a stream, with the true flag that sets it apart from ordinary
							// attachments.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							embeddedPart.writeTo(bos);
							int fileSize = 0;
							InputStream is = null;
							BufferedInputStream bis = null;
							try {
								is = new ByteArrayInputStream(bos.toByteArray());
								bis = new BufferedInputStream(is, incomingMail.buflen);
								
								// The decoded subject becomes the attachment name, so an embedded
								// message without a subject is not saved.
								if(!MailUtilities.isNullOrEmptyString(embeddedMessageSubject)) {
									embeddedMessageSubject = mailAPI.decodeMime(embeddedMessageSubject);
									incomingMail.addAttachment(embeddedMessageSubject,bis,true);
								}
								else {
					    	    	logger.log(Level.INFO,"No subject found for file attachment of type .msg. Unable to write the file.");
					    	    }
								
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception in processing an attachment of format .msg: {0}",e.getMessage());
								logger.log(Level.SEVERE, "Cause: ", e);
							} finally {
								// Closing a ByteArrayInputStream has no effect, so the stream
								// already given to addAttachment stays readable after this block.
								if(is != null) {
									is.close();
								}
							}
						}

						if ("processboth".equals(incomingMail.processMsgFileConfig) || "processcontentalone".equals(incomingMail.processMsgFileConfig)) {
							incomingMail.level++;
							// Setting nested makes the recursive call below write the embedded
							// message's envelope banner before its body; the end banner follows
							// once the body is done.
							incomingMail.nested = true;
							processMailContent(incomingMail, (Part) p.getContent());
							logger.log(Level.INFO, "End Appending Envelope");
							
							incomingMail.plainTextContent = incomingMail.plainTextContent + "\n\n====================== End of Forwarded Mail ======================\n\n";	
							incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
							incomingMail.level--;
						}
					}
				}
			} else if (contentType.contains("application/") || (!contentType.contains("multipart") && contentType.contains("application/"))
					|| p.isMimeType("image/*") || p.isMimeType("audio/*") || p.isMimeType("video/*")
					|| p.isMimeType("x-url/*") || p.isMimeType("java/*") || p.getFileName() != null) {
				extractAttachments(incomingMail, p);
			}
		} else {			
			logger.log(Level.INFO, "Inside text/*");
			String fileName = null;
			try {
				// A failed read leaves fileName null, so the part is treated as body text, not as
				// an attachment.
				fileName = p.getFileName();
			} catch (MessagingException me) {
				incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	" + "$ERROR : text/* - p.getFileName()$";
				logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
				logger.log(Level.INFO, "jakarta.mail.MessagingException");
				logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......", me);
			} catch (Exception e) {
				incomingMail.errorMessage = incomingMail.errorMessage + "\n" + "	" + "$ERROR : text/* - p.getFileName()$";
				logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
				logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......", e);
			}
			// Only unnamed text parts become body text; a named one, such as an attached .txt
			// file, goes to extractAttachments.
			if (fileName == null || fileName.equals("")) {
				logger.log(Level.INFO, "Inside fileName == null");
				String partMimeType;
				if (p.isMimeType("text/html") || p.getContentType().contains("text/html")) {
					logger.log(Level.INFO, "Category : text/html");
					// hasHtml gates inline-image handling in extractAttachments, so only images
					// met after an HTML part can be taken as inline.
					incomingMail.hasHtml = true;
					partMimeType = "text/html";
				} else if (p.isMimeType("text/plain") || p.getContentType().contains("text/plain")) {
					logger.log(Level.INFO, "Category : text/plain");
					incomingMail.hasTxt = true;
					partMimeType = "text/plain";
				} else if (p.isMimeType("text/calendar") || p.getContentType().contains("text/calendar")) {					
					logger.log(Level.INFO, "Category : text/calendar");
					// Calendar parts are skipped entirely: no text, no attachment, no flags set.
					return;
				} else {
					logger.log(Level.INFO, "Category : text/else");
					incomingMail.hasTxt = true;
					// Unknown text subtypes set both flags and are treated as plain text, with
					// HTML made from it.
					incomingMail.hasHtml = true;
					partMimeType = "text/else";
				}
				logger.log(Level.INFO, "partMimeType : {0}", partMimeType);

				StringBuilder stringbuf = new StringBuilder();
				try {
					try {
						java.io.InputStream is = p.getInputStream();
						// Read the charset parameter from the content type
						String charset = "ISO-8859-1";
						// Splitting on ';' and '=' gives the type first, then alternating
						// parameter names and values. For example, text/plain; charset="UTF-8"
						// yields "text/plain", " charset" and "\"UTF-8\"", so the trimmed,
						// unquoted charset is UTF-8. Without a charset parameter ISO-8859-1 is
						// kept.
						StringTokenizer charsetTokens = new StringTokenizer(p.getContentType(), ";=");
						String blah = charsetTokens.nextToken();
						while (charsetTokens.hasMoreTokens()) {
							blah = charsetTokens.nextToken().trim();
							if (blah.toLowerCase().equals("charset")) {
								if (charsetTokens.hasMoreTokens()) {
									charset = charsetTokens.nextToken().trim();
									charset = charset.replaceAll("\"", "");
									charset = charset.replaceAll("'", "");
									break;
								}
							}
						}

						// GB2312 is read as GBK, which covers it, and ISO-8859-8-I is read as
						// ISO-8859-8, since Java may not know the -I name.
						if (charset.equalsIgnoreCase("GB2312")) // No I18N
							charset = "GBK"; // No I18N
						else if (charset.equalsIgnoreCase("ISO-8859-8-I")) {
							logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
							charset = "ISO-8859-8";
						}

						logger.log(Level.INFO, "charset {0}", charset);

						// Body
						java.io.BufferedReader in = null;
						// Three tries in order: the charset name as given, then
						// MimeUtility.javaCharset's mapping of the MIME name to a Java name, then
						// the platform default charset.
						try {
							in = new java.io.BufferedReader(new InputStreamReader(is, charset)); // No I18N
						} catch (UnsupportedEncodingException ue) {
							logger.log(Level.WARNING, "Converted charset ({0}) does not work. Using default charset (output may contain errors)", charset);
							try {
								charset = MimeUtility.javaCharset(charset);
								in = new java.io.BufferedReader(new InputStreamReader(is, charset)); // No I18N
							} catch (UnsupportedEncodingException uex) {
								logger.log(Level.WARNING, "Converted charset ({0}) does not work. Using default charset (output may contain errors)", charset);
								in = new java.io.BufferedReader(new InputStreamReader(is)); // No I18N
							}
						}
						String token = "";
						// readLine drops CR and LF, and each line is re-ended with LF alone, so
						// "a\r\nb" becomes "a\nb\n" and then "a\nb" once the final LF is trimmed
						// below.
						while ((token = in.readLine()) != null) {
							stringbuf.append(token);
							stringbuf.append("\n"); // No I18N
						}

						String string = stringbuf.toString();
						
						/*
						 * The converted text shouldn't end with an extra newline,
						 * so the trailing newline is removed once.
						 */
						if(!MailUtilities.isNullOrEmptyString(string) && string.endsWith("\n")) {
							string = string.substring(0, string.length()-1);
						}
						
						// Inside an alternative, the text replaces mc or hmc, so when several
						// parts of one type appear the last one wins. Outside an alternative it is
						// appended to both content forms, converting where needed. The text/else
						// case fills both mc and hmc.
						if (partMimeType.equals("text/html")) {
							if (incomingMail.multipart_alternative) {
								incomingMail.hmc = string;
							} else {
								incomingMail.plainTextContent = incomingMail.plainTextContent
										+ HtmlParser.getInstance().getPlainTextFromHtml(string);
								incomingMail.htmlContent = incomingMail.htmlContent + string;
							}
						} else if (partMimeType.equals("text/plain")) {
							if (incomingMail.multipart_alternative) {
								incomingMail.mc = string;
							} else {
								incomingMail.plainTextContent = incomingMail.plainTextContent + string;
								incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(string);
							}
						} else {
							if (incomingMail.multipart_alternative) {
								incomingMail.mc = string;
								incomingMail.hmc = mailAPI.replaceTxtToHtml(string);
							} else {
								incomingMail.plainTextContent = incomingMail.plainTextContent + string;
								incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(string);
							}
						}

					} catch (Exception ioe) {
						// The text is appended only after the whole part has been read, so a
						// failure during reading leaves both contents unchanged.
						logger.log(Level.WARNING, "Problem in process mail content", ioe);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Problem in process mail content", e);
				}
			} else {
				logger.log(Level.INFO, "Inside else of fileName == null :: contains Attachments");
				extractAttachments(incomingMail, p);
			}
		}
	}

	/**
	 * Decides whether a part is an inline image or a saved attachment. An image part counts as
	 * inline when hasHtml is set, INLINE was requested, and the HTML already refers to its
	 * Content-ID or Content-Location. Otherwise the part is saved as an attachment when ATTACHMENT
	 * was requested and it has a name. S/MIME signature files are skipped. Failures go to
	 * errorAttachment and are never thrown.
	 */
	public void extractAttachments(IncomingMail incomingMail, Part ep) {
		try {			
			
			logger.log(Level.INFO, "Inside extractAttachments...");
			String filename = ep.getFileName();
			String originalAttachmentName = filename;
			logger.log(Level.FINE, "filename in extractAttachments : {0}", filename);
			if (filename != null && !"".equals(filename)) {
	            // The decoded name is used both for inline images and for attachments.
	            filename = mailAPI.decodeMime(filename);
	            logger.log(Level.FINE, "filename after decoding is : {0}", filename);
	        }
			boolean success = false;

			// if inline
			if (incomingMail.hasHtml && incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE)) {
				String[] contentIds = ep.getHeader("Content-ID");
				if (contentIds != null) {
					// This stream is opened before the content type is checked and is the one
					// handed over for the cid image.
					InputStream stream = ep.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(stream, incomingMail.buflen);
					String contentType = null;
					String[] contentTypes = ep.getHeader("Content-Type");
					String[] contentLoc = ep.getHeader("Content-Location");
					if (contentTypes != null && contentTypes.length > 0) {
						contentType = contentTypes[0];
						logger.log(Level.INFO, " contentType {0}", contentType);
						if (contentType.contains("image")) {
							if (contentIds.length > 0) {
								String id = contentIds[0];
								// Angle brackets are stripped and "cid:" is prefixed: "<logo01>"
								// gives "cid:logo01". With no ">", everything after "<" is kept,
								// and with no "<" either the index is -1, so "logo01" also gives
								// "cid:logo01".
								int idStartIndex = id.indexOf("<");
								int idEndIndex = id.indexOf(">");
								int dotIndex = id.indexOf(".");
								logger.log(Level.FINE, "dotIndex {0}", dotIndex);
								if (idEndIndex != -1) {
									id = "cid:" + id.substring(idStartIndex + 1, idEndIndex);
								} else {
									id = "cid:" + id.substring(idStartIndex + 1);
								}
								// Only treat the part as inline when the HTML refers to this content id
								if ((incomingMail.hmc != null && incomingMail.hmc.contains(id))
										|| (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("\"" + id + "\""))
										|| (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("src=" + id))) {
									try {
										// If adding the image fails, success stays false and the
										// part falls through to the attachment path.
										incomingMail.addInlineImage(filename, id, bis, contentType);
										success = true;
									} catch (Exception e) {
									}
								} else {
									success = false;
								}
							}
							String contentLocation = null;

							// Line breaks and CR-tab sequences from header folding are removed so
							// the location can be matched literally.
							if (contentLoc != null && contentLoc.length > 0) {
								contentLocation = contentLoc[0];
								contentLocation = contentLocation.replaceAll("\n", "");
								contentLocation = contentLocation.replaceAll("\r\t", "");
							}

							// The location is matched only when it appears in double quotes in the
							// HTML.
							if (contentLocation != null && ((incomingMail.hmc != null && incomingMail.hmc.contains("\"" + contentLocation + "\""))
									|| (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("\"" + contentLocation + "\"")))) {
								try {
									// A location without a dot gets an extension from the content
									// type; for example, "banner" with image/png becomes
									// "banner.png". Unknown image types are left without one.
									if(!contentLocation.contains(".")) {
								        if(contentType.contains("jpeg") || contentType.contains("jpg")) {
								           contentLocation = contentLocation + ".jpg";
								        }
								        else if(contentType.contains("gif")) {
								           contentLocation = contentLocation + ".gif";
								        }
								        else if(contentType.contains("png")) {
								           contentLocation = contentLocation + ".png";
								        }
								        else if(contentType.contains("bmp")) {
								           contentLocation = contentLocation + ".bmp";
								        }
								        else {
									          logger.log(Level.INFO,"Unrecongized file extension. it should be valid inline Image :: {0}",contentLocation);
								           }
								         }
									// The map key and value are both the location, after any
									// extension was added.
									incomingMail.inlineCidVsFileNameMap.put(contentLocation, contentLocation);

									if (success) { // the first stream was already used for the cid image, so open a new one
										InputStream contentStream = ep.getInputStream();
										bis = new BufferedInputStream(contentStream, incomingMail.buflen);
									}

									incomingMail.inlineFileNameVsStreamMap.put(contentLocation, bis);
									success = true;
								} catch (Exception e) {
								}
							}

						}
					}
				}
			}

			// Signature and encrypted-envelope files from S/MIME are never stored, even when
			// ATTACHMENT was requested.
			if (filename != null && (filename.equalsIgnoreCase("smime.p7s") || filename.equalsIgnoreCase("smime.p7m")))
			{
				logger.log(Level.INFO,"{0} attachment file got skipped from extraction since it was not attached by the user.",filename);
				return;
			}
			
			// A part is saved only if it was not already taken as inline and has a non-empty
			// decoded name.
			if (!success && filename != null && !filename.equals("")) {

				// if attachment
				if (incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT)) {
					// The size is used only in error text and may be -1 when the part cannot
					// report it.
					int fileSize = 0;
					try {
						fileSize = ep.getSize();
						try {
							InputStream is = ep.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(is, incomingMail.buflen);
							// false marks an ordinary file attachment, unlike the true passed for
							// embedded messages.
							incomingMail.addAttachment(filename,bis,false);
						} catch (java.io.IOException ioe) {
							// Read failures are recorded on errorAttachment, not errorMessage,
							// with the name and size for diagnosis.
							incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
									+ "$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename
									+ " - fileSize : " + fileSize + " $";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
							logger.log(Level.SEVERE, "java.io.IOException");
							logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......",ioe);
						} catch (MessagingException me) {
							incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
									+ "$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename
									+ " - fileSize : " + fileSize + " $";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
							logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
							logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......",me);
						} catch (Exception e) {
							incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
									+ "$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename
									+ " - fileSize : " + fileSize + " $";
							logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
							logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......",e);
						}
					} catch (MessagingException me) {
						incomingMail.errorAttachment = incomingMail.errorAttachment + "\n"
								+ "	" + "$ERROR : extractAttachments - fileSize - ep.getSize() - filename : "
								+ filename + " $";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
						logger.log(Level.SEVERE, "jakarta.mail.MessagingException");
						logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......",me);
					} catch (Exception e) {
						incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
								+ "$ERROR : extractAttachments - fileSize - ep.getSize()$";
						logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
						logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......",e);
					}
				}
			} else {
				// Reached both when the part has no usable name and when it was already taken as
				// an inline image.
				incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
						+ "$ERROR : extractAttachments - Unrecognised Attachment - filename is null or empty$";
				logger.log(Level.INFO, "Unrecognised Attachment : {0}", filename);
			}
		} catch (MessagingException me) {
			// Catches MessagingException from getFileName and from the header and stream reads in
			// the inline path, recorded under the getFileName label.
			incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
					+ "$ERROR : extractAttachments - ep.getFileName()$";
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
			logger.log(Level.INFO, "jakarta.mail.MessagingException");
			logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......",me);
		} catch (Exception e) {
			incomingMail.errorAttachment = incomingMail.errorAttachment + "\n" + "	"
					+ "$ERROR : extractAttachments - ep.getFileName()$";
			logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
			logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......",e);
		}
	}
}
