/*
 * Reads the key store named by the standard javax.net.ssl system properties and reports how soon
 * its certificates run out. It also reports the renewal threshold kept in the global
 * configuration, so callers can compare the two numbers.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

/**
 * The SSL certificate the server runs with (the key store of the javax.net.ssl.keyStore
 * settings): days until it expires and the days before expiry from which renewal is due.
 */
public class ImportSSLUtil {

	private static ImportSSLUtil instance = null;

	public static synchronized ImportSSLUtil getInstance() {
		if (instance == null) {
			instance = new ImportSSLUtil();
		}
		return instance;
	}

	/**
	 * Days until the earliest certificate of the key store expires (negative when it has
	 * expired); -1 when the server has no key store.
	 */
	public int fetchNumberofDaysToExpiry() throws Exception {
		String path = System.getProperty("javax.net.ssl.keyStore");
		if (path == null) {
			return -1;
		}
		// A missing password property becomes an empty char array, and the store type falls back
		// to the JVM default type.
		String password = System.getProperty("javax.net.ssl.keyStorePassword", "");
		KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password.toCharArray());
		}
		// Long.MAX_VALUE marks that no X.509 certificate was seen, so a store holding only other
		// entries also yields -1.
		long earliest = Long.MAX_VALUE;
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			Certificate cert = keyStore.getCertificate(aliases.nextElement());
			if (cert instanceof X509Certificate) {
				earliest = Math.min(earliest, ((X509Certificate) cert).getNotAfter().getTime());
			}
		}
		if (earliest == Long.MAX_VALUE) {
			return -1;
		}
		// toDays truncates toward zero: 36 hours left gives 1, and 12 hours past expiry gives 0,
		// not -1.
		return (int) TimeUnit.MILLISECONDS.toDays(earliest - System.currentTimeMillis());
	}

	public int getSSLRenewalThresholdInDays() throws Exception {
		// Stored as text under SSLRenewalThreshold in category SSL with default 30; a non-numeric
		// value makes parseInt throw.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("SSLRenewalThreshold", "SSL", "30"));
	}
}
