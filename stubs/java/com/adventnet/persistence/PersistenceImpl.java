/* Stand-in for the vendor's persistence/query framework: the persistence service as a bean. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/** The Persistence bean: each call is DataAccess's. */
public class PersistenceImpl implements Persistence {

    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public static PersistenceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }
}
