package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

/**
 * Access to the server's files.
 */
public class FileAccessAPI {

	private static FileAccessAPI instance = null;

	public static synchronized FileAccessAPI getInstance() {
		if (instance == null) {
			instance = new FileAccessAPI();
		}
		return instance;
	}
}
