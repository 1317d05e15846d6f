/* Stand-in for the vendor's persistence/query framework: JDBC connections and raw query runs. */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Hands out pooled JDBC connections to the H2 database named by the system property
 * {@code sdp.db.url} (default {@code jdbc:h2:file:./data/sdpdb;MODE=PostgreSQL}), writes queries as
 * SQL and runs them into {@link DataSet}s.
 */
public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    public static final String DEFAULT_URL = "jdbc:h2:file:./data/sdpdb;MODE=PostgreSQL";
    private static RelationalAPI instance;

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<Connection>();
    private static final ThreadLocal<java.util.List<Runnable>> AFTER_COMMIT = new ThreadLocal<java.util.List<Runnable>>();

    private final JdbcConnectionPool pool;

    private RelationalAPI(String url) {
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI(System.getProperty("sdp.db.url", DEFAULT_URL));
        }
        return instance;
    }

    /**
     * A connection from the pool; the caller closes it. While a transaction is active on the
     * thread, this is the transaction's connection, which closing leaves open.
     */
    public Connection getConnection() throws SQLException {
        final Connection tx = TRANSACTION.get();
        if (tx == null) {
            return pool.getConnection();
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        if (name.equals("close") || name.equals("commit") || name.equals("rollback")
                                || name.equals("setAutoCommit")) {
                            return null; // the transaction ends these
                        }
                        if (name.equals("isClosed")) {
                            return Boolean.FALSE;
                        }
                        try {
                            return method.invoke(tx, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /** The connection of the transaction active on this thread, or null. */
    public Connection getTransactionConnection() {
        return TRANSACTION.get();
    }

    /** Begins a transaction on this thread: connections handed out on it are one, until commit or rollback. */
    public void beginTransaction() throws SQLException {
        if (TRANSACTION.get() != null) {
            throw new SQLException("A transaction is already active on this thread");
        }
        Connection c = pool.getConnection();
        c.setAutoCommit(false);
        TRANSACTION.set(c);
    }

    /** Runs the action once the thread's transaction commits (dropped on rollback), or now when none is active. */
    public void runAfterCommit(Runnable action) {
        if (TRANSACTION.get() == null) {
            action.run();
            return;
        }
        if (AFTER_COMMIT.get() == null) {
            AFTER_COMMIT.set(new java.util.ArrayList<Runnable>());
        }
        AFTER_COMMIT.get().add(action);
    }

    /** Ends the thread's transaction, committing or rolling back its work; after a commit, runs the actions waiting for it. */
    public void endTransaction(boolean commit) throws SQLException {
        Connection c = TRANSACTION.get();
        if (c == null) {
            throw new SQLException("No transaction is active on this thread");
        }
        TRANSACTION.remove();
        java.util.List<Runnable> afterCommit = AFTER_COMMIT.get();
        AFTER_COMMIT.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } finally {
            c.setAutoCommit(true);
            c.close();
        }
        if (commit && afterCommit != null) {
            for (Runnable action : afterCommit) {
                action.run();
            }
        }
    }

    /** The query as one SQL string, its values written in as literals. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            SQLBuilder b = new SQLBuilder(true);
            query.render(b);
            return b.getSQL();
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot write query as SQL", e);
        }
    }

    /** The query as it is run: this data layer runs queries as they are given. */
    public Query getModifiedQuery(Query query) {
        return query;
    }

    /** Runs the query on the connection and reads its rows, labelled by column alias or name. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        SQLBuilder b = new SQLBuilder();
        query.render(b);
        List<String> labels = new ArrayList<String>();
        for (Column c : query.getSelectColumns()) {
            labels.add("*".equals(c.getColumnName()) ? null : c.getResultName());
        }
        if (labels.contains(null)) {
            labels = null;
        }
        try (PreparedStatement ps = prepare(connection, b.getSQL(), b.getParams()); ResultSet rs = ps.executeQuery()) {
            return new DataSet(rs, labels, query);
        }
    }

    /** Runs a SQL query, given whole, on the connection and reads its rows. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return new DataSet(rs);
        }
    }

    /** Prepares a statement and binds its parameters. */
    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINEST, "SQL: {0} {1}", new Object[] {sql, params});
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
