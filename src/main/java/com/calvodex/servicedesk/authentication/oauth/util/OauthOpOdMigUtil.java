package com.calvodex.servicedesk.authentication.oauth.util;

/**
 * OAuth access tokens of the migration to the cloud.
 */
public class OauthOpOdMigUtil {

	private static OauthOpOdMigUtil instance = null;

	public static synchronized OauthOpOdMigUtil getInstance() {
		if (instance == null) {
			instance = new OauthOpOdMigUtil();
		}
		return instance;
	}
}
