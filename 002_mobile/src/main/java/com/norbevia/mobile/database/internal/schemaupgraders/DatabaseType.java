package com.norbevia.mobile.database.internal.schemaupgraders;

import com.norbevia.mobile.database.DBDB2Database;
import com.norbevia.mobile.database.ISQLDatabase;

/**
 * Class to abstract general database functions
 */
public class DatabaseType
{
    /**
     * DB2/zOS is child of DB2. This
     * method is to determine the exact type of DB2 database type
     *
     * @param database
     * @return true - if zOS version; false - otherwise
     */
    public static boolean isDB2zOS(ISQLDatabase database)
    {
        // database type 3 is DB2
        return (database.getDatabaseType() == 3 && ((DBDB2Database)database).isDB2zOS());
    }
}
