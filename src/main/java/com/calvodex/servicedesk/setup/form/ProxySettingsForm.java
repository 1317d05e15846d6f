package com.calvodex.servicedesk.setup.form;

/**
 * Proxy server settings.
 */
public class ProxySettingsForm {
}
