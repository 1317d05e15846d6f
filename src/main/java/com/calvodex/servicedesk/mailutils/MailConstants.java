/*
 * Groups the readable properties of an incoming mail into two passes, so a reader can ask, per
 * property, whether the current pass covers it.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.EnumSet;
import java.util.Set;

/**
 * Constants of mail processing: the properties read from an incoming mail, and the two passes that read
 * them (the envelope first, the rest once the mail is taken up).
 */
public class MailConstants
{
    /** One property of an incoming mail. */
    public enum MailProperty
    {
        FROM_ADDRESS, TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, INREPLYTO_HEADER, REFERENCES_HEADER, REPLY_ADDRESS, RECEIVED_DATE,
        SENT_DATE, SENDER_NAME, ALL_HEADERS, MAILSIZE, XMAILER, XCOMMENTS, XCOMMENTS2, XPRIORITY, FLAGSTATUS, INLINE, ATTACHMENT, MAILCONTENT
    }

    /** A pass over an incoming mail and the properties it reads. */
    public enum PropertyType
    {
        /**
         * Holds the 14 envelope and header properties; OTHER_PROPERTIES holds the remaining 8, so
         * each of the 22 values belongs to exactly one pass.
         */
        BASIC_PROPERTIES(EnumSet.of(MailProperty.FROM_ADDRESS, MailProperty.TO_ADDRESS, MailProperty.CC_ADDRESS, MailProperty.BCC_ADDRESS, MailProperty.SUBJECT,
                MailProperty.MESSAGE_ID, MailProperty.INREPLYTO_HEADER, MailProperty.REFERENCES_HEADER, MailProperty.REPLY_ADDRESS, MailProperty.RECEIVED_DATE,
                MailProperty.SENT_DATE, MailProperty.SENDER_NAME, MailProperty.ALL_HEADERS, MailProperty.MAILSIZE)),
        OTHER_PROPERTIES(EnumSet.of(MailProperty.XMAILER, MailProperty.XCOMMENTS, MailProperty.XCOMMENTS2, MailProperty.XPRIORITY, MailProperty.FLAGSTATUS,
                MailProperty.INLINE, MailProperty.ATTACHMENT, MailProperty.MAILCONTENT));

        /**
         * Fixed when the constant is created and never changed afterwards.
         */
        private final Set<MailProperty> properties;

        PropertyType(Set<MailProperty> properties)
        {
            this.properties = properties;
        }

        /** Whether this pass reads the property. */
        public boolean contains(MailProperty property)
        {
            // An EnumSet lookup: BASIC_PROPERTIES.contains(SUBJECT) is true and
            // BASIC_PROPERTIES.contains(ATTACHMENT) is false. A new MailProperty that is not added
            // to either set is in neither pass.
            return properties.contains(property);
        }
    }
}
