/*
 * Supplies worklog-type migration settings: the deleted attribute is renamed to inactive, and name
 * and description are returned as the fields that need ODSDP-safe string conversion.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorklogTypeMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("deleted", "inactive");
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        list.add("description");
        return list;
    }
}
