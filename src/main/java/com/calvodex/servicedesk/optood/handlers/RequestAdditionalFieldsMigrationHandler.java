/*
 * Gives the UDF module list for request additional fields: one entry with the REQUEST module,
 * whose tablename pattern is "WorkOrder*" for the "incident_udf_field" entity and "Service*" for
 * any other entity name. Everything else is inherited from UDFMigrationHandler.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
    private static Logger logger = Logger.getLogger(RequestAdditionalFieldsMigrationHandler.class.getName());

    public RequestAdditionalFieldsMigrationHandler() {
        logger.log(Level.INFO, "RequestAdditionalFieldsMigrationHandler instantiated");
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList();
        Map<String, String> udfMap = new HashMap();
        if (this.entityName.equals("incident_udf_field")) {
            udfMap.put("tablename", "WorkOrder*");
        } else {
            udfMap.put("tablename", "Service*");
        }
        udfMap.put("module", "REQUEST");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

}
