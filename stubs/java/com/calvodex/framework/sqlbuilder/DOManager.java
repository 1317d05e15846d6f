/* Stand-in for the vendor's persistence/query framework: runs entity queries into DataObjects. */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** Runs a QueryGenerator's query. */
public class DOManager {

    public DataObject getDataObject(QueryGenerator query) throws DataAccessException {
        return DataAccess.get(query.toSelectQuery());
    }
}
