package com.adventnet.servicedesk.util;

import java.util.List;


public class CacheUtil {
public static void addToCache(String p0, Object p1, List p2) throws Exception { }
public static void addToCache(String p0, Object p1, Object p2, List p3) throws Exception { }
public static void addToLRUCache(String p0, Object p1, Object p2, List p3) throws Exception { }
public static boolean checkLRUCacheContainsKey(String p0, String p1) throws Exception { return false; }
public static <T> T getFromCache(String p0) { return null; }
public static <T> T getFromCache(String p0, Object p1) { return null; }
public static <T> T getFromCache(String p0, List p1, boolean p2) throws Exception { return null; }
public static <T> T getFromCache(String p0, Object p1, List p2, boolean p3) throws Exception { return null; }
public static <T> T getFromLRUCache(String p0, Object p1) throws Exception { return null; }
}
