package com.calvodex.servicedesk.setup.util;

/**
 * HTTP client helpers.
 */
public class HttpClientUtil {
}
