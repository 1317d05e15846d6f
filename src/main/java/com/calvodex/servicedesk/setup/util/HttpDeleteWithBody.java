package com.calvodex.servicedesk.setup.util;

/**
 * An HTTP DELETE that carries a body.
 */
public class HttpDeleteWithBody extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {
}
