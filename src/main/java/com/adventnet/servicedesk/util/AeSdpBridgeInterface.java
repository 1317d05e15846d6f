package com.adventnet.servicedesk.util;



public interface AeSdpBridgeInterface {
boolean isSMSGatewayConfigured() throws Exception;
boolean isValidEntity(String p0, Long p1, String p2) throws Exception;
}
