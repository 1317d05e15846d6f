/*
 * Names the holiday description as the single field in its target-safe string field list,
 * overriding the inherited list.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

public class HolidayEntityMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
         ArrayList<String> toReturn = new ArrayList<String>();
         toReturn.add("description");
         return toReturn;
    }
}
