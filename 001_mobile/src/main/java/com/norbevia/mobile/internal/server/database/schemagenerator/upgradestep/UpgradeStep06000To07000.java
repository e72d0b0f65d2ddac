/*
 * Provides the file name for the 06.000 to 07.000 step. Its writeSql writes no statements.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;

import java.io.PrintWriter;

/**
 * Major version bump.
 * 
 */
public class UpgradeStep06000To07000 implements UpgradeStep
{
    @Override
    public String getFileName()
    {
        return "upgrade-06-000-to-07-000.sql";
    }

    /**
     * The body is empty, so nothing is written to the PrintWriter for this step.
     */
    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {

    }
}
