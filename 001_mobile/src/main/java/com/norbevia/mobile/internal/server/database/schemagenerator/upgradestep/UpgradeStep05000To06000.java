/*
 * Provides the file name for the 05.000 to 06.000 step. Its writeSql writes no statements.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;

import java.io.PrintWriter;

/**
 * Major version bump.
 * 
 */
public class UpgradeStep05000To06000 implements UpgradeStep
{
    @Override
    public String getFileName()
    {
        return "upgrade-05-000-to-06-000.sql";
    }

    /**
     * The body is empty, so nothing is written to the PrintWriter for this step.
     */
    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {

    }
}
