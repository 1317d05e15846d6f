package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Removes a user's personal data from one module. piiFields maps the module to its tables and each
 * table to the PII fields to clear.
 */
public interface DefaultPIIHandler {

    /** Clears the user's PII fields; true when everything was removed (or there was nothing to remove). */
    public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds);
}
