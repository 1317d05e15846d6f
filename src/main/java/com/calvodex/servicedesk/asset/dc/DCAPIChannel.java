package com.calvodex.servicedesk.asset.dc;

/**
 * HTTP channel to the endpoint management server.
 */
public class DCAPIChannel {

	private static DCAPIChannel instance = null;

	public static synchronized DCAPIChannel getInstance() {
		if (instance == null) {
			instance = new DCAPIChannel();
		}
		return instance;
	}
}
