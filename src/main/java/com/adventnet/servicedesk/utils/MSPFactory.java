package com.adventnet.servicedesk.utils;



public class MSPFactory {
public static AccountUtilStub getAccountUtil() { return null; }
public static MSPBillingUtilStub getMSPBillingUtil() throws Exception { return null; }
public static MSPDeskUtilStub getMSPDeskUtil() throws Exception { return null; }
public static MSPProjectConfigUtilStub getMSPProjectConfigUtil() throws Exception { return null; }
}
