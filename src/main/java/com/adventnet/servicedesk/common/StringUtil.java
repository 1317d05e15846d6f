package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.Vector;
import org.w3c.dom.Document;


public class StringUtil {
public static StringUtil getInstance(){return null;}
public boolean EqualsNULL(String p0) throws Exception { return false; }
public String getCleanHTML(String p0) throws Exception { return null; }
public String getStringBasedOnJSOUPPrettyPrint(Document p0, boolean p1) throws Exception { return null; }
public String getTrimmedString(String p0, int p1) throws Exception { return null; }
public String getUnHTMLTrimmedString(String p0, int p1) { return null; }
public boolean isHtmlAreaEmpty(String p0) throws Exception { return false; }
public boolean isNullOrEmpty(String p0) throws Exception { return false; }
public static boolean isNumeric(String p0) throws Exception { return false; }
public String makeString(Vector p0) throws Exception { return null; }
public String[] makeStringArray(Vector p0) throws Exception { return null; }
public Vector<String> makeVector(String p0, String p1) throws Exception { return null; }
public String removeDuplicateString(String p0, String p1) throws Exception { return null; }
public static String removeJunkInNotification(String p0) throws Exception { return null; }
public String removeMSHtmlComment(String p0) throws Exception { return null; }
public String replaceNotificationVariable(String p0, Object p1, String p2) throws Exception { return null; }
public String replaceNotificationVariable(String p0, Object p1, String p2, boolean p3) throws Exception { return null; }
public String replaceSomeString(String p0, String p1, String p2) throws Exception { return null; }
public String replaceVulnarableChar(String p0) throws Exception { return null; }
public void sortListOfHashmaps(ArrayList p0) throws Exception { }
}
