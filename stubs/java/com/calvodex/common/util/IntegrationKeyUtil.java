/* Stand-in for the vendor's shared helpers (com.calvodex.common.util), which no registry serves. */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Integration keys handed to outside products (rows of IntegrationKeyDefinition).
 */
public class IntegrationKeyUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());

    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    /** The IntegrationKeyDefinition row of a key. */
    public DataObject getIntegrationKeyInfo(String integrationKey) throws Exception {
        return DataAccess.get("IntegrationKeyDefinition",
                new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATION_KEY"), integrationKey, QueryConstants.EQUAL));
    }

    /**
     * Notifies about an integration key (a queued mail job). No part of the program queues such a
     * job, so the stand-in only records it in the log.
     */
    public void sendIntegrationKeyEmailNotification(JSONObject jobInput) {
        LOGGER.log(Level.INFO, "Integration key notification: {0}", jobInput);
    }
}
