package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import java.util.List;


public class SDCacheUtil {
public static void addToCache(String p0, Object p1, List p2) throws Exception { }
public static void addToCache(String p0, Object p1, Object p2, List p3) throws Exception { }
public static void addToLRUCache(String p0, Object p1, Object p2, List p3) throws Exception { }
public static <T> T getFromCache(String p0) throws Exception { return null; }
public static <T> T getFromCache(String p0, Object p1) throws Exception { return null; }
public static <T> T getFromCache(String p0, List p1, boolean p2) throws Exception { return null; }
public static DataObject getFromCache(String p0, String p1, List p2, boolean p3) throws Exception { return null; }
public static <T> T getFromLRUCache(String p0, Object p1) throws Exception { return null; }
}
