package com.norbevia.mobile.database;

import java.sql.Connection;

import org.apache.commons.dbcp.ConnectionFactory;

/**
 * This interface allows us to use any number of implementations for Connection
 * Pooling.
 * 
 */
public interface IConnectionPool {

	/**
	 * The factory must be set before getConnection is called so the pool has a way to open
	 * connections.
	 */
	void setConnectionFactory(ConnectionFactory connectionFactory);

	Connection getConnection() throws Exception;

	/**
	 * returnConnection gives a connection back for reuse, while releaseConnection takes the same
	 * argument and declares no checked exception.
	 */
	void returnConnection(Connection conn) throws Exception;

	void dispose();

	void releaseConnection(Connection connection);
}
