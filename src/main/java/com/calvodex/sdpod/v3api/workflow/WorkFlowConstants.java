/*
 * Holds string constants only, with no behavior; upper-case values in the first group, lower-case
 * snake_case values in the second.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * Names shared by the workflow engine and the classes around it.
 */
public interface WorkFlowConstants {

    /**
     * Each value in this group repeats its constant's own name exactly.
     */
    String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT"; //No I18N
    String WFRULE_TRANSIENT_OBJECT = "WFRULE_TRANSIENT_OBJECT"; //No I18N
    String WFACTION_TRANSIENT_OBJECT = "WFACTION_TRANSIENT_OBJECT"; //No I18N
    String WORKFLOW_META_DETAILS = "WORKFLOW_META_DETAILS"; //No I18N
    String LIFECYCLE_TRANSIENT_OBJECT = "LIFECYCLE_TRANSIENT_OBJECT"; //No I18N

    /**
     * These values are lower-case, unlike the group above, so matching them needs the same case.
     */
    String BUSINESS_RULES = "business_rules"; //No I18N
    String CUSTOM_TRIGGERS = "custom_triggers"; //No I18N
    String LIFE_CYCLE = "life_cycle"; //No I18N
    String INCIDENT_REQUEST = "incident_request"; //No I18N
    String SERVICE_REQUEST = "service_request"; //No I18N
}
