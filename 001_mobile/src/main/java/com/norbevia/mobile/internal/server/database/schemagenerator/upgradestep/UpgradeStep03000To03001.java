/*
 * Writes the SQL for 03.000 to 03.001. It adds an INSERT trigger, TGR_MOB_SKR_SYNC_IN, on
 * MOB_RENDERS_BY_GROUP. The trigger sets MOB_USERS.LAST_UPDATED to the dialect's current-date SQL.
 * Informix receives the trigger body as a list of DML statements, while every other dialect uses
 * the generic overload that takes a single target table and column.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.InformixDatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatement;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatementUpdate;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class UpgradeStep03000To03001 implements UpgradeStep
{

    @Override
    public String getFileName()
    {
        return "upgrade-03-000-to-03-001.sql";
    }

    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {
        if (oDatabaseType instanceof InformixDatabaseType)
        {
            List<DMLStatement> aoDMLStatements = new ArrayList<DMLStatement>(1);
            // The trigger body is a single update, and the new value is the dialect's own
            // current-date expression.
            DMLStatement oDMLStatement = new DMLStatementUpdate("MOB_USERS", "LAST_UPDATED", oDatabaseType.getCurrentDateSQL());
            aoDMLStatements.add(oDMLStatement);
            ((InformixDatabaseType) oDatabaseType).createTrigger(oPrintWriter, "TGR_MOB_SKR_SYNC_IN", "INSERT", "MOB_RENDERS_BY_GROUP", null, aoDMLStatements);
        }
        else
        {
            // This generic overload takes the table and column to update directly, with no list of
            // DML statements and no referencing clause.
            oDatabaseType.createTrigger(oPrintWriter, "TGR_MOB_SKR_SYNC_IN", "INSERT", "MOB_RENDERS_BY_GROUP", "MOB_USERS", "LAST_UPDATED", oDatabaseType.getCurrentDateSQL());
        }
    }

}
