/*
 * Each static method opens a connection, runs one statement, and closes everything before
 * returning. For that reason a transformer must copy what it needs out of the rows and never keep
 * the DataSet or ResultSet it is given. Text and query-object selects go through RelationalAPI's
 * DataSet. Union queries are turned into SQL and run over plain JDBC.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UnionQuery;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queries, given as SQL text or as query objects, and hands the rows to a transformer that turns
 * them into the caller's result; runs update statements. Connections and cursors are closed here.
 */
public class SDQueryExecutor
{
    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    /** Turns the rows of a query, read into a DataSet, into a result. */
    public interface SDDataSetTransformer<T>
    {
        /**
         * Called while the connection is still open. The DataSet is closed as soon as this
         * returns.
         */
        T transform(DataSet dataSet) throws SQLException;
    }

    /** Turns the rows of a query, on a JDBC cursor, into a result. */
    public interface ResultSetTransformer<T>
    {
        T transform(ResultSet resultSet) throws SQLException;
    }

    /** Runs the SQL and returns what the transformer makes of its rows. */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws Exception
    {
        logger.log(Level.FINE, "execQuery: {0}", sql);
        // The DataSet is closed in the inner finally, before the connection closes, even if the
        // transform throws.
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(sql, con);
            try {
                return transformer.transform(dataSet);
            }
            finally {
                dataSet.close();
            }
        }
    }

    /** Runs the query and returns what the transformer makes of its rows. */
    public static <T> T execQuery(Query query, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException
    {
        // Same order of steps as the SQL variant, but the query object is not logged.
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, con);
            try {
                return transformer.transform(dataSet);
            }
            finally {
                dataSet.close();
            }
        }
    }

    /** Runs the union query and returns what the transformer makes of its JDBC cursor. */
    public static <T> T execQuery(UnionQuery query, ResultSetTransformer<T> transformer) throws Exception
    {
        // The union query is turned into SQL text by RelationalAPI, then run through a plain JDBC
        // statement. That is why this variant takes a ResultSetTransformer.
        String sql = RelationalAPI.getInstance().getSelectSQL(query);
        logger.log(Level.FINE, "execQuery: {0}", sql);
        // The result set, statement and connection close in reverse order once the transform
        // returns or throws.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return transformer.transform(rs);
        }
    }

    /** Runs an insert, update or delete statement; returns the number of rows it touched. */
    public static int execUpdate(String sql) throws Exception
    {
        logger.log(Level.FINE, "execUpdate: {0}", sql);
        // Runs the SQL text exactly as given with no parameters, so any values must already be
        // part of the text.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            return st.executeUpdate(sql);
        }
    }
}
