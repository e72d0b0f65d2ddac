/*
 * Base for report DAOs that holds the ISQLDatabase the subclasses query through getDatabase.
 * getCountCommon builds a count query from its arguments and runs it through an accumulator that
 * reads the first row's count and then stops.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.ResultSet;

public class SQLBaseReportDAO {
    private static final Class CLASS = SQLBaseReportDAO.class;
    private final ISQLDatabase database;
    
    public SQLBaseReportDAO(ISQLDatabase database) {
        this.database = database;
    }
    
    public ISQLDatabase getDatabase() {
        return database;
    }

    /**
     * All four strings are pasted into the SQL as given. For example, ("RENDER_ID", 5,
     * "MOB_RESOURCES", "FORMAT=2") gives "select count(*) from MOB_RESOURCES where RENDER_ID=5 and
     * FORMAT=2".
     */
    protected final int getCountCommon(String connector, int connectorID, String tableName, String extraClause)
            throws CMException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*)");
        sql.append(" from ");
        sql.append(tableName);
        sql.append(" where " + connector + "=");
        sql.append(connectorID);
        if (extraClause != null) {
            sql.append(" and ");
            sql.append(extraClause);
        }

        // The count and the flag are held in one-element arrays so the anonymous accumulator can
        // write them.
        final int count[] = new int[1];
        final boolean[] processed = new boolean[] { false };
        IResultSetAccumulator accumulator = new IResultSetAccumulator() {
            @Override
            public IResultSetAccumulator.Action accumulate(ResultSet resultSet) throws Exception {
                count[0] = resultSet.getInt(1);
                processed[0] = true;
                return IResultSetAccumulator.STOP;
            }
        };

        try {
            database.executeQuery(sql.toString(), accumulator);
            // If no row comes back, the method fails with code 1120 instead of returning 0.
            if (!processed[0]) {
                String details = "failed to get count";
                VM.log(CLASS, 0, details);
                throw new CMException(1120, details);
            }
        } catch (Exception ex) {
            String details = "failed to get count";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1120, details, ex);
        }

        return count[0];
    }
}
