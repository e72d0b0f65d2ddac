/*
 * Writes the SQL for 03.001 to 03.002. It adds a DELETE trigger, TGR_MOB_SKR_SYNC_DE, on
 * MOB_RENDERS_BY_GROUP. On Informix the trigger body holds two statements in order: first it
 * deletes the matching MOB_RENDERS row, then it updates MOB_USERS.LAST_UPDATED. On every other
 * dialect the trigger only writes the LAST_UPDATED update.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.upgradestep;

import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.DatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.databasetype.InformixDatabaseType;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatement;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatementDelete;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatementUpdate;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Add trigger for deletes
 */
public class UpgradeStep03001To03002 implements UpgradeStep
{

    @Override
    public String getFileName()
    {
        return "upgrade-03-001-to-03-002.sql";
    }

    @Override
    public void writeSql(PrintWriter oPrintWriter, DatabaseType oDatabaseType)
    {
        if (oDatabaseType instanceof InformixDatabaseType)
        {
            List<DMLStatement> aoDMLStatements = new ArrayList<DMLStatement>(2);
            // pre.RENDER_ID refers to the deleted row through the alias that the "REFERENCING OLD
            // AS pre" clause defines. The two strings must therefore keep the same alias.
            DMLStatement oDMLStatement = new DMLStatementDelete("MOB_RENDERS", "RENDER_ID", "pre.RENDER_ID");
            aoDMLStatements.add(oDMLStatement);
            // The statements are added in this order, so the delete is written before the
            // LAST_UPDATED update.
            oDMLStatement = new DMLStatementUpdate("MOB_USERS", "LAST_UPDATED", oDatabaseType.getCurrentDateSQL());
            aoDMLStatements.add(oDMLStatement);
            ((InformixDatabaseType) oDatabaseType).createTrigger(oPrintWriter, "TGR_MOB_SKR_SYNC_DE", "DELETE", "MOB_RENDERS_BY_GROUP", "REFERENCING OLD AS pre", aoDMLStatements);
        }
        else
        {
            // The generic overload gets no DML list, so the MOB_RENDERS delete is not part of this
            // trigger.
            oDatabaseType.createTrigger(oPrintWriter, "TGR_MOB_SKR_SYNC_DE", "DELETE", "MOB_RENDERS_BY_GROUP", "MOB_USERS", "LAST_UPDATED", oDatabaseType.getCurrentDateSQL());
        }
    }

}
