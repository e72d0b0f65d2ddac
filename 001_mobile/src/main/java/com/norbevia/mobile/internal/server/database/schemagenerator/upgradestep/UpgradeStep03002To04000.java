/*
 * Writes the SQL for 03.002 to 04.000, which adds a nullable TABS column to MOB_RENDERS. The
 * column is an nvarChar of size 4000, and the dialect writes the ALTER statement.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;
import com.norbevia.mobile.internal.server.database.schemagenerator.ColumnType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;

import java.io.PrintWriter;

/**
 * Adding TABS column to MOB_RENDERS
 */

public class UpgradeStep03002To04000 implements UpgradeStep
{
    @Override
    public String getFileName()
    {
        return "upgrade-03-002-to-04-000.sql";
    }

    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {
        Column oTabsCol = new Column();
        oTabsCol.name = "TABS";
        oTabsCol.columnType = ColumnType.nvarChar;
        oTabsCol.size = 4000;
        // Because the column is nullable, rows already in MOB_RENDERS need no value when the
        // column is added.
        oTabsCol.allowNull = true;

        oDatabaseType.addColumn(oPrintWriter, "MOB_RENDERS", oTabsCol);
    }
}
