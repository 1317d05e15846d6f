/*
 * Classifies SSL failures by walking an exception's cause chain, and manages per-module trust
 * store files below the server root directory. getSSLContext builds a TLS context whose trust
 * managers accept both the module store's certificates and the JDK's default trusted issuers;
 * without a store the JVM default context is returned. isCustomTrustStoreConfigured,
 * removeCustomTrustStore and getSSLContext all locate the file through getTrustStoreFile, so they
 * always agree on its name.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Certificate path checks of the server's outside connections: the kind of an SSL handshake
 * failure, and the custom trust stores (conf/customtruststores/&lt;module&gt;.jks, password
 * "changeit") that a module's connections may trust in addition to the JDK's.
 */
public class PKIXPathUtil {

	private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());

	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	/** Kinds of handshake failure. */
	public enum ErrorCode {
		PKIX_FAILED, HANDSHAKE_FAILED, UNKNOWN_ERROR
	}

	private static PKIXPathUtil instance = null;

	public static synchronized PKIXPathUtil getInstance() {
		if (instance == null) {
			instance = new PKIXPathUtil();
		}
		return instance;
	}

	/**
	 * PKIX_FAILED when the certificate path could not be built or validated, HANDSHAKE_FAILED for
	 * any other handshake failure, else UNKNOWN_ERROR.
	 */
	public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception e) {
		Throwable t = e;
		boolean handshake = false;
		// Walks from the outer exception down to the root cause. A certificate path exception
		// anywhere returns at once, while a plain SSLHandshakeException is only remembered, so a
		// deeper PKIX cause can still be found. String.valueOf turns a null message into "null",
		// which never contains PKIX.
		while (t != null) {
			if (t instanceof CertPathBuilderException || t instanceof CertPathValidatorException
					|| (t instanceof CertificateException && String.valueOf(t.getMessage()).contains("PKIX"))) {
				return ErrorCode.PKIX_FAILED;
			}
			if (t instanceof SSLHandshakeException) {
				handshake = true;
				if (String.valueOf(t.getMessage()).contains("PKIX")) {
					return ErrorCode.PKIX_FAILED;
				}
			}
			t = t.getCause();
		}
		return handshake ? ErrorCode.HANDSHAKE_FAILED : ErrorCode.UNKNOWN_ERROR;
	}

	/**
	 * Whether the exception is a handshake failure other than the given code; with
	 * includeUnknown, an unknown failure counts too.
	 */
	public boolean detectSSLHandshakeErrorFIPS(ErrorCode excluded, boolean includeUnknown, Exception e) {
		ErrorCode code = checkForSSLHandshakeExceptionInFIPSMode(e);
		if (code == ErrorCode.UNKNOWN_ERROR) {
			return includeUnknown;
		}
		// Example: with excluded PKIX_FAILED, a plain handshake failure gives true and a PKIX
		// failure gives false.
		return code != excluded;
	}

	public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception {
		return getTrustStoreFile(moduleName).isFile();
	}

	/**
	 * Deletes the module's custom trust store; the result ("status") goes into paramMap.
	 */
	public void removeCustomTrustStore(String moduleName, JSONObject paramMap) throws Exception {
		File store = getTrustStoreFile(moduleName);
		// A store that is already absent counts as removed, so repeated removals report success.
		boolean removed = !store.exists() || store.delete();
		LOGGER.log(Level.INFO, "Custom trust store of {0} removed: {1}", new Object[]{moduleName, removed});
		if (paramMap != null) {
			paramMap.put("status", removed ? "success" : "failure");
		}
	}

	/**
	 * An SSL context that trusts the module's custom trust store; the default context when it has
	 * none.
	 */
	public SSLContext getSSLContext(String moduleName) throws Exception {
		File store = getTrustStoreFile(moduleName);
		if (!store.isFile()) {
			return SSLContext.getDefault();
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, STORE_PASSWORD);
		}
		// Initialising with a null KeyStore makes the factory use the JDK's default trust
		// material, whose accepted issuers are then copied into the loaded module store.
		TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaultTmf.init((KeyStore) null);
		int index = 0;
		for (TrustManager tm : defaultTmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
					// Aliases jdk-default-0, jdk-default-1 and so on are tried in turn, skipping
					// any the module store already uses, so no existing entry is overwritten.
					String alias = "jdk-default-" + index++;
					while (keyStore.containsAlias(alias)) {
						alias = "jdk-default-" + index++;
					}
					keyStore.setCertificateEntry(alias, cert);
				}
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers are given, so this context checks servers but presents no client
		// certificate; a null SecureRandom makes the context use the default one.
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	private File getTrustStoreFile(String moduleName) throws Exception {
		// Every character outside letters, digits, underscore and hyphen becomes an underscore, so
		// "mail.server" maps to mail_server.jks.
		String safeName = moduleName.replaceAll("[^A-Za-z0-9_-]", "_");
		return new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "customtruststores", safeName + ".jks");
	}
}
