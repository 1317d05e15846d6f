package com.adventnet.servicedesk.mailutils;



public class MailProcessor {
public static MailProcessor getInstance(){return null;}
}
