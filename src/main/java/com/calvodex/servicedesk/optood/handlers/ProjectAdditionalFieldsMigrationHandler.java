/*
 * Registers one UDF module for project additional fields, pairing the table name pattern
 * "Project_Fields*" with the PROJECT module in a single-element list.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectAdditionalFieldsMigrationHandler extends UDFMigrationHandler {

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        udfMap.put("tablename", "Project_Fields*");
        udfMap.put("module","PROJECT");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }


}
