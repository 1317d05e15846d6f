/*
 * Holds the JSON key names the v3 API uses for requests, service categories, request templates,
 * SLA associations and their counts, alongside the keys inherited from AEAPIConstants. Any class
 * or code referring to this interface reads both sets of names as shared constants.
 */
package com.calvodex.sdpod.v3api.interfaces;

public interface SDPAPIConstants extends AEAPIConstants {
	
	String REQUEST = "request";
	
	String SERVICE_CATEGORY = "service_category";
	String REQUEST_TEMPLATE = "request_template";
	String SERVICESLA_ASSOCIATION = "servicesla_association";
	String IS_SERVICE_TEMPLATE = "is_service_template";
	String IMAGE = "image";
	
	String IS_SERVICE_SLA = "is_service_sla";
    /**
     * Resolution due-by time is split into separate day, hour and minute keys.
     */
    String RESOLUTION_DUEBY_DAYS = "resolution_dueby_days";
    String RESOLUTION_DUEBY_HRS = "resolution_dueby_hours";
    String RESOLUTION_DUEBY_MINS = "resolution_dueby_minutes";
    String IGNORE_OPERTIONAL_HRS = "ignore_operational_hours";
    String SERVICE_TEMPLATE_SLA_ASSN = "service_template_sla_association";
    String TEMPLATE = "template";
    String SLA = "sla";
    String USER_GROUPS = "user_groups";
    String IS_DEFAULT_SLA = "is_default_sla";
    String ASSOCIATED_TMPL_COUNT = "associated_templates_count";
    String USER_GROUPS_COUNT = "user_groups_count";
    String INFO = "info";
    String ASSOCIATED_RULES_COUNT = "associated_rules_count";
    
    /**
     * First-response due-by keys mirror the resolution ones above, again split into days, hours
     * and minutes.
     */
    String FR_DUEBY_DAYS = "fr_dueby_days";
    String FR_DUEBY_HRS = "fr_dueby_hours";
    String FR_DUEBY_MINS = "fr_dueby_minutes";
    String IS_OLA_CONFIGURED = "is_ola_configured";
}
