/* Stand-in for the vendor's persistence/query framework: runs DELETE statements. */
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

/** Runs a DeleteQuery. */
public class DeleteUtil {

    private static final DeleteUtil INSTANCE = new DeleteUtil();

    public static DeleteUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes the rows the query selects; returns how many. */
    public static int executeDelete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
