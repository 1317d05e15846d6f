package com.calvodex.servicedesk.setup;

/**
 * Status codes of the setup screens.
 */
public enum SSConstants {
	;
}
