package com.calvodex.servicedesk.setup.form;

/**
 * Service definition form.
 */
public class SDServiceDefForm {
}
