/*
 * Extends HttpEntityEnclosingRequestBase, so setEntity can attach a body, and reports DELETE as
 * its method.
 */
package com.calvodex.servicedesk.setup.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that carries a body, for the outside APIs that take the records to delete in
 * the request body.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithBody(String uri) {
		super();
		// URI.create throws IllegalArgumentException for a malformed string.
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
