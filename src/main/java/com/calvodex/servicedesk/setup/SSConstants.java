/*
 * Four status values; name() yields the code string, for example "INVALID_DATA".
 */
package com.calvodex.servicedesk.setup;

/**
 * Status codes of the setup screens and their API executors; the name is the code that the
 * messages carry.
 */
public enum SSConstants {
	SUCCESS, FAILURE, INVALID_DATA, UNAUTHORIZED
}
