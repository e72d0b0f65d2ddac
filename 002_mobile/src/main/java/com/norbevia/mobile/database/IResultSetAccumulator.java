package com.norbevia.mobile.database;

import java.sql.ResultSet;

/**
 * Used by {@link ISQLDatabase#executeQuery(java.sql.Connection, String, com.norbevia.mobile.database.IPreparedStatementParameterizer, com.norbevia.mobile.database.IResultSetAccumulator)}.
 * Implement the accumulate method to move through the result set and handle the records.
 */
abstract public class IResultSetAccumulator {

    /**
     * Action has only a private constructor, so CONTINUE and STOP are its only instances and
     * callers can compare results with ==.
     */
    static public class Action {
        private Action() {
        }
    }

    /**
     * These two fields are not final, so reassigning either one would break identity comparisons
     * against returned values.
     */
    static public Action CONTINUE = new Action();
    static public Action STOP = new Action();

    /**
     * Move through the result set to read records from it.
     *
     * @param rs
     * @return {@link #CONTINUE} if you should be called again (i.e. more records are available)
     * or {@link #STOP} to stop iterating.
     * @throws Exception
     */
    abstract public Action accumulate(ResultSet rs) throws Exception;
}
