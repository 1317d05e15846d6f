/*
 * Keeps one handshake key for the whole process in a static field, and both public methods lock
 * the class. getInstance replaces the key on every call. getKey creates a key only when none
 * exists yet, so a key read before a getInstance call is replaced by that call.
 */
package com.calvodex.servicedesk.actionplugin.util;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates the handshake key that this server hands to its integrated products with each call
 * and that they send back to authenticate their callbacks. getInstance() makes a fresh key; the
 * key stays the current one until the next getInstance().
 */
public class HSKeyGenerator {

	private static final Logger LOGGER = Logger.getLogger(HSKeyGenerator.class.getName());

	private static final SecureRandom RANDOM = new SecureRandom();

	private static HSKeyGenerator instance = null;

	/**
	 * Shared by all callers; every getInstance call replaces whatever key was handed out before
	 * it.
	 */
	private static String key = null;

	private HSKeyGenerator() {
	}

	public static synchronized HSKeyGenerator getInstance() {
		if (instance == null) {
			instance = new HSKeyGenerator();
		}
		key = generateKey();
		LOGGER.log(Level.FINE, "New handshake key generated.");
		return instance;
	}

	public static synchronized String getKey() {
		if (key == null) {
			key = generateKey();
		}
		return key;
	}

	private static String generateKey() {
		// 24 random bytes, written as two hex digits each, give a key of 48 lowercase characters.
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x keeps the leading zero and prints a negative byte as its unsigned value, so
			// 0x0a gives "0a", -1 gives "ff", and every key has the same length.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
