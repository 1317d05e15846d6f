package com.calvodex.servicedesk.sdpapi.notification;

/**
 * Mobile devices registered for push notifications.
 */
public class SDPAPIMobileDeviceUtil {

	private static SDPAPIMobileDeviceUtil instance = null;

	public static synchronized SDPAPIMobileDeviceUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIMobileDeviceUtil();
		}
		return instance;
	}
}
