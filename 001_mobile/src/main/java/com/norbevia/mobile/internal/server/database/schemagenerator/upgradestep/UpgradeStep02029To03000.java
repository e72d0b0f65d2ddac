/*
 * Writes the SQL that moves the schema from 02.029 to 03.000. It widens MOB_PORTALITEMS.LABEL to
 * 100 international characters, then adds a DB2 z/OS tablespace change, then creates the
 * MOB_RENDERS_BY_GROUP table. Every statement goes through the DatabaseType dialect object, which
 * writes it to the given PrintWriter in the order it is called.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;
import com.norbevia.mobile.internal.server.database.schemagenerator.ColumnType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.Db2ZosDatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.InformixDatabaseType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class UpgradeStep02029To03000 implements UpgradeStep
{

    @Override
    public String getFileName()
    {
        return "upgrade-02-029-to-03-000.sql";
    }

    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {
        oDatabaseType.comment(oPrintWriter, "Modify column [MOB_PORTALITEMS].[LABEL]  to hold 100 UTF-8 characters; up to four bytes each.");
        oDatabaseType.alterColumnToInternaltionalCharacters(oPrintWriter, "MOB_PORTALITEMS", "LABEL", 100);

        // The tablespace locksize statement is written only when the dialect is a
        // Db2ZosDatabaseType; every other dialect skips it.
        if (oDatabaseType instanceof Db2ZosDatabaseType)
        {
            oDatabaseType.comment(oPrintWriter, "DB2 z/OS-specific change");
            ((Db2ZosDatabaseType) oDatabaseType)
                    .alterTablespaceLocksize(oPrintWriter, "COGMOBDB.COGMOBTS", "ROW");
        }

        // The table is created last, after the column change and the optional DB2 z/OS statement.
        createRendersToGroupTable(oPrintWriter, oDatabaseType);
    }

    private void createRendersToGroupTable(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {
        // The capacity of 2 matches the two columns added below, which become the table's columns
        // in that order.
        List<Column> aoColumns = new ArrayList<Column>(2);

        Column oRenderID = new Column();
        oRenderID.name = "RENDER_ID";
        oRenderID.columnType = ColumnType.intColumn;
        // RENDER_ID is a foreign key named FK_MOB_RBG_RID that points at MOB_RENDERS.RENDER_ID, so
        // MOB_RENDERS must already exist when this SQL runs.
        oRenderID.foreignKeyConstraintName = "FK_MOB_RBG_RID";
        oRenderID.foreignKeyColumn = "RENDER_ID";
        oRenderID.foreignKeyTable = "MOB_RENDERS";

        Column oGroup = new Column();
        oGroup.name = "GROUP_ID";
        oGroup.columnType = ColumnType.nvarChar;
        // GROUP_ID is an nvarChar column with a size of 1024.
        oGroup.size = 1024;

        aoColumns.add(oRenderID);
        aoColumns.add(oGroup);

        String sTableName = "MOB_RENDERS_BY_GROUP";
        // Informix uses its own createTable overload, which takes an extra boolean argument; every
        // other dialect uses the generic three-argument form.
        if (oDatabaseType instanceof InformixDatabaseType)
        {
            ((InformixDatabaseType) oDatabaseType).createTable(oPrintWriter, sTableName, aoColumns, true);
        }
        else
        {
            oDatabaseType.createTable(oPrintWriter, sTableName, aoColumns);
        }
    }

}
