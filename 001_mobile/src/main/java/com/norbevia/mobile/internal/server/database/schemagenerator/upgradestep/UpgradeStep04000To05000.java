/*
 * Provides the file name for the 04.000 to 05.000 step. Its writeSql writes no statements.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;

import java.io.PrintWriter;

/**
 * Version change without any schema changes.
 */

public class UpgradeStep04000To05000 implements UpgradeStep
{
    @Override
    public String getFileName()
    {
        return "upgrade-04-000-to-05-000.sql";
    }

    /**
     * The body is empty, so nothing is written to the PrintWriter for this step.
     */
    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {

    }
}
