/*
 * Removes a user's service catalog PII by calling RequestPIIHandler's shared deletion with the
 * catalog flag set, so only workorders with IS_CATALOG_TEMPLATE true are blanked and scrubbed.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceCatalogPIIHandler implements DefaultPIIHandler {
    private static Logger logger = Logger.getLogger(ServiceCatalogPIIHandler.class.getName());

    @Override
    public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
        logger.log(Level.INFO, "ServiceCatalogPIIHandler.handlePIIDeletion invoked.");
        if(piiFields == null) {
            // No PII fields, treat as successfully
            // handled
            logger.log(Level.INFO, "ServiceCatalogPIIHandler: No PII fields available for processing.");
            return true;
        }
        // Removing Service Catalog PIIs
        boolean isDeleted = RequestPIIHandler.getInstance().deletePIIFields(userId, piiFields, true);
        logger.log(Level.INFO, "Service Catalog PII Handler return status for userId : {0} as {1}", new Object[] {userId, isDeleted});
        return isDeleted;
    }
}
