/*
 * One shared instance holds a lazily created map of menus by key, which callers fill and read.
 * resetDCMenuMap drops the map so that the next read starts empty. getDCJumpToURL is static and
 * builds console URLs from the configured server address.
 */
package com.calvodex.servicedesk.setup.action;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Menus of the endpoint management integration, read from the server once and kept until they
 * are reset (after its settings or licence change), and the URLs that jump into its console.
 */
public class DCMenuLoader {

	private static final Logger LOGGER = Logger.getLogger(DCMenuLoader.class.getName());

	private static DCMenuLoader instance = null;

	/**
	 * Null before the first read and after a reset. All access goes through the synchronized
	 * methods.
	 */
	private Map<String, JSONObject> dcMenuMap = null;

	public static synchronized DCMenuLoader getInstance() {
		if (instance == null) {
			instance = new DCMenuLoader();
		}
		return instance;
	}

	public synchronized void resetDCMenuMap() {
		LOGGER.log(Level.FINE, "Endpoint management menus reset");
		dcMenuMap = null;
	}

	public synchronized Map<String, JSONObject> getDCMenuMap() {
		// After a reset, callers get a new empty map, not null, and must fill it again.
		if (dcMenuMap == null) {
			dcMenuMap = new HashMap<>();
		}
		return dcMenuMap;
	}

	/**
	 * The given console path as a URL of the configured server; a full URL is kept as it is.
	 */
	public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
		String path = jumpUrl == null ? "" : jumpUrl.toString();
		// An absolute http or https URL is returned as a copy without the server prefix. A null
		// jumpUrl is treated as the empty path.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return new StringBuffer(path);
		}
		StringBuffer url = new StringBuffer(DCBundlingUtil.getDCServerURL());
		// A slash is inserted only when the path lacks one, so "a/b" and "/a/b" yield the same
		// URL.
		if (!path.startsWith("/")) {
			url.append('/');
		}
		return url.append(path);
	}
}
