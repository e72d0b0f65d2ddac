/*
 * Represents one upgrade script as a step between two schema versions, holding both versions and
 * the SQL file. execute runs the file either on the transaction connection handed in by the caller
 * or through the database's own executeScript. It logs success and rethrows failures as error
 * 1148.
 */
package com.norbevia.mobile.database.internal.schemaupgraders;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.ISQLDatabase;
import com.norbevia.mobile.database.SchemaVersion;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.sql.Connection;

public class ScriptEntry implements UpgraderStep
{
    private static Class CLASS = ScriptEntry.class;

    private final SchemaVersion from;
    private final SchemaVersion to;
    private final File script;

    public ScriptEntry(SchemaVersion from, SchemaVersion to, File script)
    {
        this.from = from;
        this.to = to;
        this.script = script;
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.database.internal.schemaupgraders.UpgraderStep#getFromSchemaVersion()
     */
    @Override
    public SchemaVersion getFromSchemaVersion()
    {
        return from;
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.database.internal.schemaupgraders.UpgraderStep#getToSchemaVersion()
     */
    @Override
    public SchemaVersion getToSchemaVersion()
    {
        return to;
    }

    public File getScript()
    {
        return script;
    }

    // database types 6 and 8, and DB2 on z/OS, run scripts on the given transaction connection
    private boolean useTransaction(ISQLDatabase database)
    {
        return  (database.getDatabaseType() == 6 || 
                 database.getDatabaseType() == 8 ||
                 DatabaseType.isDB2zOS(database));
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.database.internal.schemaupgraders.UpgraderStep#execute(com.norbevia.mobile.database.ISQLDatabase, java.sql.Connection)
     */
    @Override
    public void execute(ISQLDatabase database, Connection transactionConnection) throws CMException
    {
        File scriptFile = getScript();
        String scriptFilePath = scriptFile.getAbsolutePath();
        try
        {
            // Database types 6 and 8 and DB2 on z/OS run the script on the caller's connection, so
            // it joins the transaction in which SchemaUpgrader then records the new version and
            // commits. Other types use the single-argument executeScript, which is not handed that
            // connection.
            if (useTransaction(database))
            {
                database.executeScript(scriptFile, transactionConnection);
            }
            else
            {
                database.executeScript(scriptFile);
            }
            VM.log(CLASS, 1, "executed script '" + scriptFilePath + "' successfully");
        }
        catch (CMException e)
        {
            String msg = "execution of script '" + scriptFilePath + "' failed";
            VM.log(CLASS, 3, msg, e);
            // Only CMException is caught here; it is logged and wrapped together with the script's
            // absolute path.
            throw new CMException(1148, msg, e);
        }
    }

}
