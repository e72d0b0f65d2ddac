package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;

import java.io.PrintWriter;

/**
 * A generic interface to generate SQL to change from one schema version to
 * another.
 */
public interface UpgradeStep
{

    /**
     * Write SQL to a PrintWriter.
     */
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType);

    /**
     * @return The filename we need to write our SQL upgrade to.
     */
    public String getFileName();
}
