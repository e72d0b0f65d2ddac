/*
 * Callback that binds values into a prepared statement and reports whether batching applies.
 */
package com.norbevia.mobile.database;

import java.sql.PreparedStatement;

public interface IPreparedStatementParameterizer {

	boolean parameterize(PreparedStatement pstmt) throws Exception;

	boolean useBatch();

}
