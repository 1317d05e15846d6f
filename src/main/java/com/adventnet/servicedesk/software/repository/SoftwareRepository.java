/*
 * Looks up software type ids by type name in the SoftwareType table, turning any lookup failure
 * into a logged null instead of an exception.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The software types (Managed, Prohibited, ...) of the software list.
 */
public class SoftwareRepository {

    private static Logger logger = Logger.getLogger(SoftwareRepository.class.getName());

    /** The id of the software type with the given name (SoftwareType.TYPENAME), or null. */
    public Long getSoftwareTypeId(String typeName) {
        try {
            Object id = DBUtilities.getInstance().getResultObject("SoftwareType", new Criteria(Column.getColumn("SoftwareType", "TYPENAME"), typeName, QueryConstants.EQUAL, false), "SOFTWARETYPEID");
            // The id goes through its text form, so whatever numeric type the column gives becomes
            // a Long. No matching row gives null.
            return id == null ? null : Long.valueOf(id.toString());
        } catch (Exception e) {
            // Any failure, including an id that is not numeric, is logged at SEVERE and returns
            // null. That is the same result as no match, so callers cannot tell the two apart.
            logger.log(Level.SEVERE, "Could not read software type " + typeName, e);
            return null;
        }
    }
}
