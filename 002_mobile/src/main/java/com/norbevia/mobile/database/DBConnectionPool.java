/*
 * Hands out JDBC connections from a commons-pool GenericObjectPool and reports pool usage as a
 * status string. The constructor builds the pool with a size limit and a wait time. It wraps the
 * pool in a dbcp PoolableConnectionFactory with autocommit on and no validation query, then
 * registers the object as a status provider. setConnectionFactory must supply the real connection
 * source before any connection is borrowed. Borrowed connections go back through returnConnection
 * for reuse or through releaseConnection to be discarded, and dispose unregisters the provider and
 * closes the pool.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DBConnectionPool implements IStatusProvider, IConnectionPool {
    private static final Class CLASS = DBConnectionPool.class;
    private static final String VALIDATING_QUERY = null;
    final GenericObjectPool connectionPool;
    private final PoolableConnectionFactory poolableConnectionFactory;

    public DBConnectionPool(int maxPoolSize, int maxWait) {
        // The pool starts with no factory; the PoolableConnectionFactory built below attaches
        // itself to the pool as its factory.
        connectionPool = new GenericObjectPool(null, maxPoolSize);
        // make the pool use MILLISECONDS since maxwait is a parameter in seconds.
        connectionPool.setMaxWait(maxWait * 1000);


        poolableConnectionFactory = new PoolableConnectionFactory(null, connectionPool, null, this.VALIDATING_QUERY, false, true);

        STStatusProviders.getInstance().addProvider("database connection pool", this);
    }

    /**
     * Set the connectionFactory instance.
     *
     * @param connectionFactory
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        poolableConnectionFactory.setConnectionFactory(connectionFactory);
    }

    public Connection getConnection() throws Exception {
        try {
            Connection connection = (Connection) connectionPool.borrowObject();
            // Reset on every borrow because an earlier user of a pooled connection may have turned
            // autocommit off.
            connection.setAutoCommit(true);
            return connection;
        } catch (Exception e) {
            VM.log(CLASS, 3, "Error while attempting to acquire DB connection", e);
            throw e;
        }
    }

    public void returnConnection(Connection connection) throws Exception {
        // Puts the connection back among the idle ones so a later borrow can reuse it.
        connectionPool.returnObject(connection);
    }

    public void releaseConnection(Connection connection) {
        try {
            // Invalidating destroys the connection and frees its slot instead of reusing it; pool
            // errors come out as an unchecked RuntimeException.
            connectionPool.invalidateObject(connection);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void dispose() {
        // The provider is removed before the pool closes; errors from closing are only logged.
        STStatusProviders.getInstance().removeProvider(this);
        try {
            connectionPool.close();
        } catch (Exception e) {
            VM.log(CLASS, 3, "error while disposing connection pool", e);
        }
    }

    public String getStatus() {
        StringBuffer sb = new StringBuffer();
        // Example output with a limit of 10, a wait of 30000 ms, 2 idle and 3 active:
        // <connectionPool maxSize="10" maxWait="30000"><idleConnections
        // count="2"/><activeConnections count="3"/></connectionPool>.
        sb.append("<connectionPool maxSize=\"");
        sb.append(connectionPool.getMaxActive());
        sb.append("\" maxWait=\"");
        sb.append(connectionPool.getMaxWait());
        sb.append("\">");

        sb.append("<idleConnections count=\"");
        sb.append(connectionPool.getNumIdle());
        sb.append("\"/>");

        sb.append("<activeConnections count=\"");
        sb.append(connectionPool.getNumActive());
        sb.append("\"/>");

        sb.append("</connectionPool>");

        return sb.toString();
    }
}
