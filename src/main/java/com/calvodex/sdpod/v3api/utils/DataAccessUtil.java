/*
 * Extends the servicedesk DataAccessUtil and passes each override straight to the static
 * DataAccess calls. This gives v3 API code a lazily created singleton whose reads and writes
 * report DataAccessException. The get that takes several tables merges the per-table results into
 * one DataObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.List;

/**
 * The data access of the v3 API classes: the desk's
 * {@link com.adventnet.servicedesk.utils.DataAccessUtil} under the name the v3 API code imports,
 * its reads and writes reporting only {@link DataAccessException}.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil
{
    private static DataAccessUtil instance;

    protected DataAccessUtil()
    {
        super();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the field cannot be
     * final because it is set here on first use.
     */
    public static synchronized DataAccessUtil getInstance()
    {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    @Override
    public DataObject constructDataObject() throws DataAccessException
    {
        return DataAccess.constructDataObject();
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException
    {
        return DataAccess.get(query);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria);
    }

    @Override
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
    {
        // Starts from an empty DataObject and merges in each table's rows, all fetched with the
        // same criteria. Every list element must be a String table name, and an empty list gives
        // an empty object.
        DataObject result = DataAccess.constructDataObject();
        for (Object tableName : tableNames) {
            result.merge(DataAccess.get((String) tableName, criteria));
        }
        return result;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.add(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.update(dataObject);
    }

    @Override
    public void update(UpdateQuery query) throws DataAccessException
    {
        DataAccess.update(query);
    }

    @Override
    public void delete(Criteria criteria) throws DataAccessException
    {
        DataAccess.delete(criteria);
    }
}
