package com.calvodex.servicedesk.sdpai.utils;

/**
 * Trains models and queries predictions of the AI engine.
 */
public class ZiaOperationHandler {

	private static ZiaOperationHandler instance = null;

	public static synchronized ZiaOperationHandler getInstance() {
		if (instance == null) {
			instance = new ZiaOperationHandler();
		}
		return instance;
	}
}
