package com.adventnet.servicedesk.security;



public class Encoder {
public static String convertFromBase(String p0) throws Exception { return null; }
}
