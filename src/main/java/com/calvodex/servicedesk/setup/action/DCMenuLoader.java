package com.calvodex.servicedesk.setup.action;

/**
 * Menus of the endpoint management integration.
 */
public class DCMenuLoader {

	private static DCMenuLoader instance = null;

	public static synchronized DCMenuLoader getInstance() {
		if (instance == null) {
			instance = new DCMenuLoader();
		}
		return instance;
	}
}
