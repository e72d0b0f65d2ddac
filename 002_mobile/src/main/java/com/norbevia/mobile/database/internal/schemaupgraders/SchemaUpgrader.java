/*
 * Brings a database schema up to CURRENT_SCHEMA_VERSION by running SQL upgrade scripts from a
 * directory, one version step at a time. The single entry point reads the stored version. If it is
 * older, it prepares the MOB_SCHEMA_VERSION table, locks it so that one process performs the
 * upgrade, and re-reads the version under that lock. It then turns files named
 * upgrade-<from>-to-<to>.sql into ScriptEntry steps. SchemaUpgradeStepSelector picks the step that
 * starts at the current version; the step is executed and its target version recorded, repeating
 * until the current version is reached. A database newer than the code aborts with error 1166, and
 * upgrade failures surface as error 1148.
 */
package com.norbevia.mobile.database.internal.schemaupgraders;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.DBSqlServerDatabase;
import com.norbevia.mobile.database.ISQLDatabase;
import com.norbevia.mobile.database.SchemaVersion;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchemaUpgrader
{

    // constants
    private static final SchemaUpgrader instance = new SchemaUpgrader();
    private static final Class<SchemaUpgrader> CLASS = SchemaUpgrader.class;
    private static final String SCHEMA_VERSION_TABLE_INIT_FILENAME = "initialize-schema-version-table.sql";
    private static final String SCHEMA_VERSION_TABLE_UPDATE_FILENAME = "update-schema-version-table.sql";
    /**
     * Target of the upgrade: a stored version below it is upgraded, an equal one is left alone,
     * and a higher one makes the upgrade abort.
     */
    public static final SchemaVersion CURRENT_SCHEMA_VERSION = new SchemaVersion(7, 0);
    private Exception execException = null;

    /**
     * Static entry point that routes to the shared instance. The passed connection becomes the
     * lock and upgrade connection and is closed by this class on its normal paths; when the first
     * read already finds the schema current or newer, it is not used at all.
     */
    public static void singletonUpgradeIfNecessary(ISQLDatabase database, String scriptDir, Connection cxn)
            throws CMException
    {
        instance.upgradeIfNecessary(database, scriptDir, cxn);
    }

    private void upgradeIfNecessary(ISQLDatabase database, String scriptDir, Connection lockConnection)
            throws CMException
    {
        Connection outerLockConnection = null;
        String username = database.getUsername();
        // get current db version
        SchemaVersion databaseVersion = database.getSchemaVersion(username);
        // The switch at the end handles only the results -1, 0 and 1 of this comparison.
        int compareSchemaVersion = databaseVersion.compareTo(CURRENT_SCHEMA_VERSION);
        Statement lockStatement = null;
        ResultSet lockResultSet = null;
        if (compareSchemaVersion == -1) // -1 indicates that the database version is older than the brs version;
                                        // incremental steps are necessary
        {
            boolean locked = false;
            int retry = 0;
            // A stored version of 0.0 triggers the initialization script for the version table,
            // and a subminor of "NEW" triggers its update script. Both run before locking, because
            // the lock below reads from that table.
            if (databaseVersion.getMajor() == 0 && databaseVersion.getMinor() == 0)
            {
                createSchemaVersionTable(database, scriptDir);
            }
            else if (databaseVersion.getSubminor().equals("NEW"))
            {
                updateSchemaVersionTable(database, scriptDir);
            }

            // lock schema version table
            if (isDB2zOS(database))
            {
                try
                {
                    createDB2zLockObjects(database, scriptDir);
                    outerLockConnection = database.getTransactionConnection();
                    outerLockConnection.createStatement().execute("LOCK TABLE LOCK_FOR_UPGRADE IN EXCLUSIVE MODE");
                    lockConnection.setAutoCommit(false);
                    databaseVersion = database.getSchemaVersion(lockConnection, username);
                    compareSchemaVersion = databaseVersion.compareTo(CURRENT_SCHEMA_VERSION);
                    lockConnection.createStatement().execute("LOCK TABLE MOB_SCHEMA_VERSION IN EXCLUSIVE MODE");
                }
                catch (Exception se)
                {
                    String msg = "execution of LOCK TABLE MOB_SCHEMA_VERSION IN EXCLUSIVE MODE failed; aborting";
                    VM.log(CLASS, 3, msg, se);
                    throw new CMException(1148, msg, se);
                }
                finally
                {
                    // If the re-read shows the schema is no longer older, there is nothing to
                    // upgrade: both transactions are committed to release their locks, and the
                    // connections are closed or handed back. The switch below then logs or aborts
                    // according to the new comparison. While the schema is still older, the locks
                    // stay held for the upgrade.
                    if (compareSchemaVersion != -1)
                    {
                        if (lockConnection != null)
                        {
                            try
                            {
                                lockConnection.commit();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        closeLockResources(lockResultSet, lockStatement, lockConnection);
                        if (outerLockConnection != null)
                        {
                            try
                            {
                                outerLockConnection.commit();
                            }
                            catch (Exception e1)
                            {
                            }
                            database.releaseTransactionConnection(outerLockConnection);
                        }
                    }
                }
            }

            // Other databases lock by reading the version row with an update lock inside a
            // transaction. The loop makes at most three attempts, five seconds apart, and ends as
            // soon as the row has been read.
            while (!locked && !isDB2zOS(database))
            {
                try
                {
                    // With autocommit off, the row lock taken by the query lasts until the
                    // explicit commit after the upgrade rather than ending with the statement.
                    lockConnection.setAutoCommit(false);
                    // set transaction isolation level.  try for the highest level possible but fall back if need be
                    if (lockConnection.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)
                            && database.getDatabaseType() != 2)
                    {
                        lockConnection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                    }
                    else if (lockConnection.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ))
                    {
                        lockConnection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                    }
                    else if (lockConnection.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))
                    {
                        lockConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    }

                    // Cursors are set to close at commit, except on database type 2.
                    if (database.getDatabaseType() != 2)
                    {
                        lockConnection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
                    }
                    // An updatable, scroll-sensitive result set is requested for the locking
                    // query; database type 10 gets a forward-only one instead.
                    int resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
                    if (database.getDatabaseType() == 10)
                        resultSetType = ResultSet.TYPE_FORWARD_ONLY;
                    lockStatement = lockConnection.createStatement(resultSetType, ResultSet.CONCUR_UPDATABLE); 
                    String sql = "SELECT MAJOR, MINOR, SUBMINOR FROM MOB_SCHEMA_VERSION";
                    // SQL Server takes the exclusive row lock through the WITH (XLOCK) table hint,
                    // and other databases take it through FOR UPDATE.
                    if (database instanceof DBSqlServerDatabase)
                    {
                        sql += " WITH (XLOCK)";
                    }
                    else
                    {
                        sql += " FOR UPDATE";
                    }
                    // Reading the row both yields the version under the lock and marks the lock as
                    // held. The version is compared again because another process may have
                    // upgraded while this one waited.
                    lockResultSet = lockStatement.executeQuery(sql);
                    // An empty version table counts as a failed attempt and is retried like any other
                    // failure.
                    if (lockResultSet.next())
                    {
                        int major = lockResultSet.getInt(1);
                        int minor = lockResultSet.getInt(2);
                        String subminor = lockResultSet.getString(3);
                        databaseVersion = new SchemaVersion(major, minor, subminor);
                        compareSchemaVersion = databaseVersion.compareTo(CURRENT_SCHEMA_VERSION);
                        locked = true;
                    }
                    else
                    {
                        throw new CMException(1148, "MOB_SCHEMA_VERSION table contains no row");
                    }
                }
                catch (Exception se)
                {
                    // The connection stays open here so the next retry can reuse it.
                    closeLockResources(lockResultSet, lockStatement, null);
                    try
                    {
                        // The rollback ends the failed transaction so the next attempt starts in a
                        // fresh one.
                        lockConnection.rollback();
                    }
                    catch (Exception e)
                    {
                    }
                    // Attempts one and two log a warning, sleep five seconds and continue; the
                    // third closes the connection and throws error 1148. An interrupted sleep
                    // simply moves on to the next attempt.
                    retry++;
                    if (retry < 3)
                    {
                        String msg = "execution of select for update query to lock version table failed; retry again in 5 seconds";
                        VM.log(CLASS, 2, msg, se);
                        try
                        {
                            Thread.sleep(5000L);
                        }
                        catch (InterruptedException e)
                        {
                            // nothing to do here
                        }
                        continue;
                    }
                    String msg = "execution of select for update query to lock version table failed after " + retry
                            + " attempts; aborting";
                    closeLockResources(null, null, lockConnection);
                    VM.log(CLASS, 3, msg, se);
                    throw new CMException(1148, msg, se);
                }
                finally
                {
                    // This block runs after every attempt, including after a continue. Once the
                    // locked read shows the schema is current or newer, the transaction is
                    // committed to release the lock and everything is closed. While the schema is
                    // still older, including after failed attempts, everything stays open for the
                    // upgrade.
                    if (compareSchemaVersion != -1)
                    {
                        if (lockConnection != null)
                        {
                            try
                            {
                                lockConnection.commit();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        closeLockResources(lockResultSet, lockStatement, lockConnection);
                    }
                }
            }
        }

        // The comparison taken under the lock decides the outcome: upgrade for an older schema,
        // nothing for an equal one, abort for a newer one.
        switch (compareSchemaVersion)
        {
        case -1:

            // steps list managed by SchemaUpgradeStepSelector
            ArrayList<UpgraderStep> scripts = getUpgradeScriptsList(scriptDir);
            SchemaUpgradeStepSelector scriptSelector = new SchemaUpgradeStepSelector(scripts);

            // done with schema version lock; upgrade now
            UpgraderStep upgraderStep = null;
            // The version is read again on the lock connection, inside the locked transaction, so
            // the loop starts from the value this process holds the lock on.
            databaseVersion = database.getSchemaVersion(lockConnection, username);
            // Each pass executes one step, records its target with updateSchemaVersion and
            // re-reads the version, until it equals CURRENT_SCHEMA_VERSION exactly. Example: a
            // database at major 6 minor 0, with steps from there to 6.1, 6.2 and 7.0, gets the 7.0
            // step because a higher target major wins. Without the 7.0 step it would get 6.1, the
            // lowest target within the same major.
            while (!databaseVersion.equals(CURRENT_SCHEMA_VERSION))
            {
                try
                {
                    upgraderStep = getNextUpgradeStep(scriptDir, databaseVersion, scriptSelector);
                    upgraderStep.execute(database, lockConnection);
                    database.updateSchemaVersion(lockConnection, upgraderStep.getToSchemaVersion()); // keep schema
                                                                                                     // updated
                                                                                                     // after every
                                                                                                     // upgrade step
                    if (isDB2zOS(database))
                    {
                        lockConnection.commit();
                        lockConnection.createStatement().execute("LOCK TABLE MOB_SCHEMA_VERSION IN EXCLUSIVE MODE");
                    }
                    databaseVersion = database.getSchemaVersion(lockConnection, username);
                }
                catch (Exception e)
                {
                    // Any failure in a pass, including having no next step, is wrapped in error
                    // 1148 naming the step that was last selected.
                    e.printStackTrace();
                    throw new CMException(1148, "Failed to upgrade "
                    	+ upgraderStep, e);
                }
            }

            try
            {
                // This commit makes the last version update permanent and releases the lock. On
                // DB2 z/OS, committing the outer connection also releases LOCK_FOR_UPGRADE.
                lockConnection.commit();
                if(isDB2zOS(database))
                {
                    outerLockConnection.commit();
                }
                
                String msg = "updated MOB_SCHEMA_VERSION table to " + upgraderStep.getToSchemaVersion().toString();
                // A last step whose target differs from CURRENT_SCHEMA_VERSION in major or minor
                // is reported as an incomplete upgrade, and the catch below turns it into error
                // 1148.
                if (upgraderStep.getToSchemaVersion().getMajor() != CURRENT_SCHEMA_VERSION.getMajor()
                        || upgraderStep.getToSchemaVersion().getMinor() != CURRENT_SCHEMA_VERSION.getMinor())
                {
                    msg += "; Failed to complete upgrade to current version.";
                    VM.log(CLASS, 3, msg);
                    if (execException != null)
                    {
                        throw execException;
                    }
                    throw new CMException(1148, msg);
                }

                VM.log(CLASS, 1, msg);
            }
            catch (Exception e)
            {
                String msg = "couldn't update MOB_SCHEMA_VERSION table to current version";
                VM.log(CLASS, 3, msg, e);
                throw new CMException(1148, msg, e);
            }
            finally
            {
                // Whatever the outcome, the lock connection is closed, and on DB2 z/OS the outer
                // connection is handed back to the database.
                closeLockResources(lockResultSet, lockStatement, lockConnection);
                if(isDB2zOS(database))
                {
                    database.releaseTransactionConnection(outerLockConnection);
                }
            }
            break;
        case 0:
            // do nothing, schema is current
            VM.log(CLASS, 1, "DB schema is " + databaseVersion + "; don't need to upgrade");
            break;
        // The stored schema is newer than this code, so startup is refused with error 1166.
        case 1:
            // application code is out of date relative to database
            VM.log(CLASS, 3,
                    "database schema version is " + databaseVersion + "; code version is " + CURRENT_SCHEMA_VERSION
                            + "; database is more recent, aborting");
            throw new CMException(1166);
        }
    }

    private boolean isDB2zOS(ISQLDatabase database)
    {
        return DatabaseType.isDB2zOS(database);
    }

    /**
     * Create Schema Version table
     * 
     * @param database
     * @param scriptDir
     */
    private void createSchemaVersionTable(ISQLDatabase database, String scriptDir)
    {
        // Runs initialize-schema-version-table.sql from scriptDir when that file exists. A missing
        // file does nothing, and a failing script is only logged, so the caller moves on to
        // locking either way.
        try
        {
            // build the path to the directory holding upgrade scripts
            File dir = new File(scriptDir);
            VM.log(CLASS, 1, "looking for database MOB_SCHEMA_VERSION initialization script in '"
                    + dir.getAbsolutePath() + "'  ");
            File script = null;
            // execute the script if present
            script = new File(dir, SCHEMA_VERSION_TABLE_INIT_FILENAME);
            if (script != null && script.isFile())
            {
                database.executeScript(script); 
            }
        }
        catch (Exception ex)
        {
            // failure is tolerated; the upgrade continues
            String msg = "WARNING: execution schema version table creation script failed; continue on path to attempt update.";
            VM.log(CLASS, 1, msg);
        }
    }

    /**
     * Update Schema Version table
     * 
     * @param database
     * @param scriptDir
     */
    private void updateSchemaVersionTable(ISQLDatabase database, String scriptDir)
    {
        // Same pattern for update-schema-version-table.sql: it runs if present, and a failure is
        // logged and ignored.
        try
        {
            // build the path to the directory holding upgrade scripts
            File dir = new File(scriptDir);
            VM.log(CLASS, 1, "looking for database MOB_SCHEMA_VERSION update script in '" + dir.getAbsolutePath()
                    + "'  ");
            File script = null;
            // execute the script if present
            script = new File(dir, SCHEMA_VERSION_TABLE_UPDATE_FILENAME);
            if (script != null && script.isFile())
            {
                database.executeScript(script);
            }
        }
        catch (Exception ex)
        {
            // failure is tolerated; the upgrade continues
            String msg = "WARNING: execution schema version table update script failed; continue on path to attempt update.";
            VM.log(CLASS, 1, msg);
        }
    }

    /**
     * Runs upgrade-lock-object-init.sql, which is used only for DB2 z/OS before LOCK_FOR_UPGRADE
     * is locked. A missing file or a failing script is tolerated.
     */
    private void createDB2zLockObjects(ISQLDatabase database, String scriptDir)
    {
        try
        {
            // build the path to the directory holding upgrade scripts
            File dir = new File(scriptDir);
            VM.log(CLASS, 1, "looking for database upgrade lock initialization script in '"
                    + dir.getAbsolutePath() + "'  ");
            File script = null;

            // execute the script if present
            script = new File(dir, "upgrade-lock-object-init.sql");
            if (script != null && script.isFile())
            {
                database.executeScript(script);
            }
        }
        catch (Exception ex)
        {
            // failure is tolerated; the upgrade continues
            String msg = "WARNING: execution upgrade lock objects script failed; continue on path to attempt update.";
            VM.log(CLASS, 1, msg);
        }
    }

    /**
     * Builds a step for each regular file whose name matches upgrade-<from>-to-<to>.sql, each
     * version being two digits, a dash, three digits and an optional word character, e.g.
     * upgrade-06-000-to-06-001a.sql. Names that SchemaVersion.parse turns into null are skipped. A
     * missing or unreadable directory gives an empty list, so the upgrade later fails in
     * getNextUpgradeStep.
     */
    protected ArrayList<UpgraderStep> getUpgradeScriptsList(String scriptDir) throws CMException
    {
        // build the path to the directory holding upgrade scripts
        File dir = new File(scriptDir);
        VM.log(CLASS, 1, "looking for database upgrade scripts in '" + dir.getAbsolutePath() + "'");
        String[] files = dir.list();
        ArrayList<UpgraderStep> scripts = new ArrayList<UpgraderStep>();
        if (files != null)
        {
            Pattern re = Pattern.compile("^upgrade-(\\d{2}-\\d{3}\\w{0,1})-to-(\\d{2}-\\d{3}\\w{0,1}).sql$");
            for (int i = 0; i < files.length; i++)
            {
                File script = new File(dir, files[i]);
                if (script.isFile())
                {
                    Matcher m = re.matcher(script.getName());
                    if (m.matches())
                    {
                        // determine from version
                        String fromSchemaString = m.group(1);
                        SchemaVersion from = SchemaVersion.parse(fromSchemaString);

                        // determine to version
                        String toSchemaString = m.group(2);
                        SchemaVersion to = SchemaVersion.parse(toSchemaString);

                        if (from != null && to != null)
                        {
                            // A match aborts the whole listing with error 1148. The cases are:
                            // equal major and minor with the source subminor at or above the
                            // target's; equal major and minor with a source subminor but none on
                            // the target; or equal major, source minor at or above the target's
                            // and equal subminors. Example: 6.1 to 6.0 with empty subminors fails
                            // the last test.
                            boolean majorEqual = from.getMajor() == to.getMajor();
                            boolean minorEqual = from.getMinor() == to.getMinor();
                            boolean minorGreaterEq = from.getMinor() >= to.getMinor();
                            int subminorCompare = from.getSubminor().compareTo(to.getSubminor());
                            boolean subminorFromEmpty = from.getSubminor().equals("");
                            boolean subminorToEmpty = to.getSubminor().equals("");

                            // sanity tests to make sure we don't make illegal jumps with versions
                            if (((majorEqual && minorEqual)
                                    && (subminorCompare >= 0 || (!subminorFromEmpty && subminorToEmpty)))
                                    || (majorEqual && minorGreaterEq && subminorCompare == 0))
                            {
                                String msg = "script name indicates illegal upgrade path: '" + script.getAbsolutePath()
                                        + "'";
                                VM.log(CLASS, 0, msg);
                                throw new CMException(1148, msg);
                            }
                            else
                            {
                                VM.log(CLASS, 0, "Found '" + script.getName() + "' to go from "
                                        + from.toString() + " to " + to.toString());
                            }

                            scripts.add(new ScriptEntry(from, to, script));
                        }
                    }
                }
            }
        }
        return scripts;
    }

    /**
     * Returns the next step to execute for schema upgrade
     * 
     * @param scriptDir
     * @param databaseVersion
     * @param stepSelector
     * @return the next upgrade step
     */
    protected UpgraderStep getNextUpgradeStep(String scriptDir, SchemaVersion databaseVersion,
            SchemaUpgradeStepSelector stepSelector) throws CMException
    {
        // The selector returns the step that starts exactly at databaseVersion. Null means no
        // script starts there, which is fatal because the upgrade loop cannot advance; scriptDir
        // is used only in the message.
        UpgraderStep nextStep = stepSelector.getNextUpgradeScript(databaseVersion);
        if (nextStep == null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("couldn't find the next step  to upgrade from ");
            sb.append(databaseVersion.toString());
            sb.append(" to ");
            sb.append(CURRENT_SCHEMA_VERSION.toString());
            sb.append(" from scripts in ");
            sb.append(scriptDir);
            VM.log(CLASS, 3, sb.toString());
            throw new CMException(1148, sb.toString());
        }
        return nextStep;
    }

    /**
     * Writes the entry's target version as separate major, minor and subminor values on the given
     * connection, logs it, and rewraps a failure as error 1148.
     */
    protected void updateDatabaseVersion(ISQLDatabase database, Connection connection, ScriptEntry entry) throws CMException
    {
        try
        {
            database.updateSchemaVersion(connection, entry.getToSchemaVersion().getMajor(), entry.getToSchemaVersion().getMinor(), entry.getToSchemaVersion().getSubminor()); 
            VM.log(CLASS, 1, "updated MOB_SCHEMA_VERSION table to " + entry.getToSchemaVersion().toString());
        }
        catch (CMException e)
        {
            String msg = "couldn't update MOB_SCHEMA_VERSION table";
            VM.log(CLASS, 3, msg, e);
            throw new CMException(1148, msg, e);
        } 
    }
    
    /**
     * Closes each non-null resource in the order result set, statement, connection, ignoring close
     * failures. Callers pass null for anything that must stay open, as the retry path does with
     * the connection.
     */
    private void closeLockResources(ResultSet lockResultSet, Statement lockStatement, Connection lockConnection)
    {
        if (lockResultSet != null)
        {
            try
            {
                lockResultSet.close();
            }
            catch (Exception e)
            {
            }
        }
        if (lockStatement != null)
        {
            try
            {
                lockStatement.close();
            }
            catch (Exception e)
            {
            }
        }
        if (lockConnection != null)
        {
            try
            {
                lockConnection.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
