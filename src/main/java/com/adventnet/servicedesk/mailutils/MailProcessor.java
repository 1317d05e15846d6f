package com.adventnet.servicedesk.mailutils;



public class MailProcessor {
private static MailProcessor mailProcessor = null;

public static synchronized MailProcessor getInstance() {
    if (mailProcessor == null) {
        mailProcessor = new MailProcessor();
    }
    return mailProcessor;
}
}
