package com.calvodex.servicedesk.sdpai.dao;

/**
 * Reads the AI modules (module and action) and whether they are enabled.
 */
public class AIModuleDAO {

	private static AIModuleDAO instance = null;

	public static synchronized AIModuleDAO getInstance() {
		if (instance == null) {
			instance = new AIModuleDAO();
		}
		return instance;
	}
}
