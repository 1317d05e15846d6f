/* Stand-in for the vendor's persistence/query framework: the persistence service as a bean. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/** The reads and writes of {@link DataAccess}, as an object that can be looked up. */
public interface Persistence {

    DataObject constructDataObject() throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;
}
