package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;

/**
 * Generalized implementation of a SQL database.
 */
public abstract class DBSqlDatabase implements ISQLDatabase,
        ConnectionFactory {
    private static final Class<DBSqlDatabase> CLASS = DBSqlDatabase.class; // for
                                                                           // logging

    private final Object lock = new Object();

    private final String driverClass, connectionUrl;

    private String schemaDirectory;

    private final String username, password, hostPort, databaseName;

    private final java.util.Properties props;

    private final boolean supportsVaultus;

    private final int maxBlobChunkSize;

    private int driverMajorVersion, driverMinorVersion;

    private final IConnectionPool connectionPool;

    protected ISQLDatabaseCalls databaseCalls = null;

    Driver driver;

    protected boolean m_haveSniffedMetadata = false;

    protected int m_jdbcLevel;// jdbc=1 or 2 or 3 depending on level supported

                              // by the database

    private String databaseProductName; // includes product name and version

    private boolean disposed = false;

    /**
     * 
     * @param supportsVaultus
     *            true iff the JDBC driver supports Vaultus extensions.
     * @param connectionPool
     *            database connection pool
     * @param driverClass
     *            driver class name
     * @param connectionUrl
     *            driver-specific connection URL
     * @param schemaDirectory
     *            schema directory
     * @param username
     *            database username
     * @param password
     *            database password
     * @param hostPort
     *            database host/port name in the 'host:port' format
     * @param databaseName
     *            database name or ODBC DSN
     * @param props
     *            driver-specific JDBC properties
     * @param config
     *            configuration info (e.g. value of 'Database.MaxBlobChunkSize'
     *            points to the JDBC driver's max blob transfer size)
     * @throws CMException
     *             if the driver class cannot be loaded
     */
    public DBSqlDatabase(boolean supportsVaultus, IConnectionPool connectionPool, String driverClass, String connectionUrl,
            String schemaDirectory, String username, String password, String hostPort, String databaseName, Properties props,
            IConfiguration config) throws CMException {
        this(null, supportsVaultus, connectionPool, driverClass, connectionUrl, schemaDirectory, 
            username, password, hostPort, databaseName, props, config);
    }
    
    public DBSqlDatabase(ISQLDatabaseCalls databaseCalls, boolean supportsVaultus, IConnectionPool connectionPool, String driverClass, String connectionUrl,
            String schemaDirectory, String username, String password, String hostPort, String databaseName, Properties props,
            IConfiguration config) throws CMException {
        this.databaseCalls = databaseCalls;
        this.driver = null;
        this.supportsVaultus = supportsVaultus;
        if (connectionPool == null) {
            throw new IllegalArgumentException("connectionPool can't be null");
        }
        if (driverClass == null || connectionUrl == null) {
            throw new IllegalArgumentException("driverClass, connectionUrl must be non-null");
        }
        // Check that the JDBC driver class exists
        Class<Driver> driverClassObject;
        try {
            // Loading the class up front makes a bad class name fail at construction with code
            // 1119, not at the first connection.
            driverClassObject = (Class<Driver>) Class.forName(driverClass);
        } catch (Exception ex) {
            String details = "failed to instantiate driver class: " + getDriverClass();
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1119, details, ex);
        }
        // The pool is given this object as its connection factory before the fields that
        // createConnection reads are set. The pool must not open connections during
        // setConnectionFactory.
        connectionPool.setConnectionFactory(this);
        this.connectionPool = connectionPool;
        this.driverClass = driverClass;
        this.connectionUrl = connectionUrl;
        this.schemaDirectory = schemaDirectory;
        this.username = username;
        this.password = password;
        this.hostPort = hostPort;
        this.databaseName = databaseName;
        this.props = props;
        // The chunk size defaults to 1024 when there is no configuration or the key is missing.
        this.maxBlobChunkSize = config != null ? config.getInt("Database.MaxBlobChunkSize", 1024) : 1024;

        try {
            // A failed instantiation is not fatal: driver stays null, and connections then fall
            // back to DriverManager after the direct attempts fail.
            driver = driverClassObject.newInstance();
        } catch (Exception e) {
            VM.log(CLASS, 0, "Unable to load jdbc driver, will use DriverManager for establishing database connections." + " Caused by: " + e.getMessage());
        }

        VM.log(CLASS, 1, "Database driver class: " + this.driverClass);
        VM.log(CLASS, 1, "Database connection URL: " + CMStringHelper.obfuscatePassword(this.connectionUrl));
        VM.log(CLASS, 1, "Database username: " + this.username);
    }

    @Override
    public void dispose() {
        boolean disposeConnectionPool = false;
        synchronized (lock) {
            if (disposed == false) {
                disposeConnectionPool = true;
            }
            disposed = true;
        }
        if (disposeConnectionPool) {
            connectionPool.dispose();
        }
        VM.log(CLASS, 1, "disposed SQL database resources");
    }

    @Override
    public String getDriverClass() throws CMException {
        throwIfDisposed();
        return driverClass;
    }

    @Override
    public String getDatabaseProductName() throws CMException {
        throwIfDisposed();
        return databaseProductName;
    }

    @Override
    public String getConnectionUrl() {
        return connectionUrl;
    }

    /**
     * A fixed download row size of 250; subclasses may override it.
     */
    public int getDownloadRowSize() {
        return 250;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public Properties getProperties() {
        return props;
    }

    @Override
    public String getSchemaDirectory() {
        return schemaDirectory;
    }

    protected void setSchemaDirectory(String schemaDirectory) {
        this.schemaDirectory = schemaDirectory;
    }

    @Override
    public IConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * Returns the database host/port name in the 'host:port' format
     * 
     * @throws CMException
     *             if host/port is not configured
     */
    @Override
    public String getHostPort() throws CMException {
        throwIfDisposed();
        if (hostPort == null) {
            throw new CMException(1146, "host/port not configured");
        }
        return hostPort;
    }

    /**
     * Returns the database name or ODBC DSN
     * 
     * @throws CMException
     *             if the database name is not configured
     */
    @Override
    public String getDatabaseName() throws CMException {
        throwIfDisposed();
        if (databaseName == null) {
            throw new CMException(1146, "database name not configured");
        }
        return databaseName;
    }

    /**
     * Executes a query and passes its results to the accumulator, using a
     * connection from the pool.
     * 
     * @param sql
     *            The SQL to execute
     * @param accumulator
     *            The container
     * @throws CMException
     */
    @Override
    public void executeQuery(String sql, IResultSetAccumulator accumulator) throws CMException {
        executeQuery(null, sql, accumulator);
    }

    /**
     * Same query with connection
     */
    @Override
    public void executeQuery(Connection cxn, String sql, IResultSetAccumulator accumulator) throws CMException {
        executeQuery(cxn, sql, accumulator, 0);
    }

    public void executeQuery(Connection cxn, String sql, IResultSetAccumulator accumulator, int attempt)
            throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = setupConnection(cxn);

            getDatabaseCalls().executeQuery(connection, sql, accumulator);

        } catch (Exception t) {
            // Connection-class failures get one more try with a null connection, so the retry
            // always takes a new pooled connection even if the caller passed its own.
            if (retry(t, connection, attempt)) {
                executeQuery(null, sql, accumulator, attempt + 1);
                return;
            }
            String details = "query failed";
            VM.log(CLASS, 0, details, t);
            throw new CMException(1120, details, t);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    /**
     * Only a first attempt is retried, and only when the SQLException's SQLState is in class "08",
     * the connection-exception class of standard SQLState codes. The failed connection goes back
     * to the pool through releaseConnection rather than returnConnection, so the retry draws a
     * fresh one. Any other exception, or a second failure, returns false.
     */
    private boolean retry(Exception t, Connection connection, int attempt) {
        if (attempt == 0 && t instanceof SQLException) {
            SQLException se = (SQLException) t;
            String sqlState = se.getSQLState();
            if (sqlState != null && sqlState.startsWith("08")) {
                connectionPool.releaseConnection(connection);
                return true;
            }
        }
        return false;
    }

    /**
     * "Parameterized" call to executeQuery()
     * 
     * @throws CMException
     */
    @Override
    public void executeQuery(String sql, IPreparedStatementParameterizer ipsp, IResultSetAccumulator accumulator)
            throws CMException {
        executeQuery(null, sql, ipsp, accumulator);
    }

    @Override
    public void executeQuery(Connection cxn, String sql, IPreparedStatementParameterizer ipsp,
            IResultSetAccumulator accumulator) throws CMException {
        executeQuery(cxn, sql, ipsp, accumulator, 0);
    }

    public void executeQuery(Connection cxn, String sql, IPreparedStatementParameterizer ipsp,
            IResultSetAccumulator accumulator, int attempt) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = setupConnection(cxn);
            getDatabaseCalls().executeQuery(connection, sql, ipsp, accumulator);
        } catch (Exception t) {
            if (retry(t, connection, attempt)) {
                executeQuery(null, sql, ipsp, accumulator, attempt + 1);
                return;
            }
            String details = "query failed";
            VM.log(CLASS, 0, details, t);
            throw new CMException(1120, details, t);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    @Override
    public void executeInsert(String sql, IPreparedStatementParameterizer pmsp) throws CMException {
        executeInsert(null, sql, pmsp);
    }

    
    @Override
    public void executeCommittedInsert(String sql, IPreparedStatementParameterizer pmsp) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            // The insert runs on the connection passed in, so it is neither released nor retried
            // on a fresh connection, and the single commit covers it. A CMException from the
            // insert passes through unchanged, without a commit.
            connection = getTransactionConnection();
            connection.setAutoCommit(false);
            executeInsert(connection, sql, pmsp);
            connection.commit();
        } catch (CMException t) {
            throw t;
        } catch (Exception t) {
            String details = "problem creating/committing query connection";
            VM.log(CLASS, 0, details, t);
            throw new CMException(1120, details, t);
        } finally {
            if (connection != null) {
                releaseTransactionConnection(connection);
            }
        }
    }
    
    public void executeInsert(Connection cxn, String sql, IPreparedStatementParameterizer pmsp) throws CMException {
        executeInsert(cxn, sql, pmsp, 0);
    }
    
    public void executeInsert(Connection cxn, String sql, IPreparedStatementParameterizer pmsp, int attempt)
            throws CMException {
        throwIfDisposed();
        PreparedStatement statement = null;
        Connection connection = null;
        try {
            connection = setupConnection(cxn);
            // Batching needs both the parameterizer's request and a sniffed JDBC level of at least
            // 3. Before any connection has been created m_jdbcLevel is still 0, so batching stays
            // off.
            boolean useBatch = pmsp.useBatch() && m_jdbcLevel >= 3;
            statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            boolean executed = false;
            // parameterize returns true for each row it has bound. Each row is either queued, when
            // batching, or executed at once. A parameterizer that binds nothing leaves executed
            // false.
            while (pmsp.parameterize(statement)) {
                if (useBatch) {
                    statement.addBatch();
                } else {
                    statement.execute();
                    executed = true;
                }
            }
            // With no rows bound, the statement is still run once with whatever parameters it has.
            // When the parameterizer asked for a batch, one more addBatch is made before
            // executeBatch, so the parameters bound last are queued too.
            if (!useBatch && !executed) {
                statement.executeUpdate();
            } else if (pmsp.useBatch()) {
                statement.addBatch();
                statement.executeBatch();
            }
        } catch (SQLException se) {
            if (retry(se, connection, attempt)) {
                executeInsert(null, sql, pmsp, attempt + 1);
                return;
            }
            VM.log(CLASS, 0, "update failed", se);
            VM.log(CLASS, 3, "Got SQL Exception: " + se.getMessage());
            // JDBC drivers can chain several causes of a batch failure. All of them are joined,
            // one per line, into the CMException message, because the top exception alone often
            // says only that the batch failed.
            SQLException ne = se.getNextException();
            if (ne != null) {
                StringBuilder builder = new StringBuilder();
                while (ne != null) {
                    builder.append(ne.getMessage());
                    builder.append("\n");
                    VM.log(CLASS, 3, "Next exception: " + ne.getMessage());
                    ne = ne.getNextException();
                }
                throw new CMException(1121, builder.toString(), se);
            }
            throw new CMException(1121, "update failed", se);
        } catch (Exception t) {
            VM.log(CLASS, 0, "update failed", t);
            throw new CMException(1121, "update failed", t);
        } finally {
            quietlyCloseStatement(statement);
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    /**
     * same as executeUpdate, but return the key value of a new record added to
     * the database
     * 
     * @param sql
     *            the sql string
     * @param pmsp
     *            the IPreparedStatementParameterizer supplying the values
     *            to be inserted
     * @param keyTable
     *            the name of the table as a string
     * @param keyField
     *            the name of the field as a string in the table
     * @return the key of the new record in the keyTable
     * @throws CMException
     */
    @Override
    public int executeUpdate(String sql, IPreparedStatementParameterizer pmsp, String keyTable, String keyField)
            throws CMException {
        return executeUpdate(null, sql, pmsp, keyTable, keyField);
    }

    @Override
    public int executeCommittedUpdate(String sql, IPreparedStatementParameterizer pmsp, String keyTable, String keyField)
            throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = getTransactionConnection();
            // Same pattern as executeCommittedInsert: one commit after the update, and the key
            // found by the update is returned only after the commit succeeds.
            connection.setAutoCommit(false);
            int id = executeUpdate(connection, sql, pmsp, keyTable, keyField);
            connection.commit();
            return id;
        } catch (CMException t) {
            throw t;
        } catch (Exception t) {
            String details = "problem creating/committing query connection";
            VM.log(CLASS, 0, details, t);
            throw new CMException(1120, details, t);
        } finally {
            if (connection != null) {
                releaseTransactionConnection(connection);
            }
        }
    }
    
    /**
     * Same as executeUpdate but allows you to use an open connection
     */
    @Override
    public int executeUpdate(Connection cxn, String sql, IPreparedStatementParameterizer pmsp, String keyTable,
            String keyField) throws CMException {
        return executeUpdate(cxn, sql, pmsp, keyTable, keyField, 0);
    }
    
    public int executeUpdate(Connection cxn, String sql, IPreparedStatementParameterizer pmsp, String keyTable,
            String keyField, int attempt) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = setupConnection(cxn);
            return getDatabaseCalls().executeUpdate(connection, sql, pmsp, keyTable, keyField);
        } catch (CMException ex) {
            throw ex;
        } catch (Exception e) {
            if (retry(e, connection, attempt)) {
                return executeUpdate(null, sql, pmsp, keyTable, keyField, attempt + 1);
            }
            String details = "failed to get connection from connection pool.";
            VM.log(CLASS, 3, details);
            throw new CMException(1013, details, e);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    @Override
    public void execute(String sql) throws CMException {
        execute(null, sql, 0);
    }

    @Override
    public void execute(Connection cxn, String sql) throws CMException {
        execute(cxn, sql, 0);
    }

    public void execute(Connection cxn, String sql, int attempt) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = setupConnection(cxn);

            getDatabaseCalls().execute(connection, sql);

        } catch (Exception t) {
            if (retry(t, connection, attempt)) {
                execute(null, sql, attempt + 1);
                return;
            }
            String details = "command failed: '" + sql + "'";
            VM.log(CLASS, 0, details, t);
            throw new CMException(1121, details, t);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    @Override
    public void executeScript(File script) throws CMException {
        executeScript(script, null);
    }

    @Override
    public void executeScript(File script, Connection cxn) throws CMException {
        throwIfDisposed();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(script));
            StringBuffer command = null;
            String line;
            while ((line = br.readLine()) != null) {
                boolean commandExecuted = false;
                line = line.trim();
                // Lines are trimmed first, so indented "--" comments are skipped too. Comments
                // placed after SQL on the same line are kept.
                if (line.startsWith("--")) {
                    continue;
                }
                // How a script statement ends depends on the database type. Types 1, 7, 9, 11 and
                // 12 end on a line holding only "go"; types 2 and 3 end on a line holding only
                // "/"; types 6, 8 and 10 end on a trailing semicolon. Any other type never ends a
                // statement early, so the whole script runs as one statement at the end.
                switch (getDatabaseType()) {
                // terminate the command on a line by itself containing 'go'
                case 1:
                case 7:
                case 9:
                case 11:
                case 12:
                    // A terminator line with nothing gathered yet is not executed. It falls
                    // through to the append below and becomes part of the next statement.
                    if (line.equalsIgnoreCase("go") && command != null) {
                        execute(cxn, command.toString());
                        command = null;
                        commandExecuted = true;
                    }
                    break;

                // terminate the command on a line by itself containing '/'
                case 2:
                case 3:
                    if (line.equalsIgnoreCase("/") && command != null) {
                        execute(cxn, command.toString().trim());
                        command = null;
                        commandExecuted = true;
                    }
                    break;

                // a line ending in a semicolon terminates the command
                case 6:
                case 8:
                case 10:
                    // The semicolon is removed before the statement is sent, because many JDBC
                    // drivers reject a trailing semicolon. The last line is appended without a
                    // newline; for example, "select 1" then "from t;" sends "select 1\nfrom t".
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                        if (command == null) {
                            execute(cxn, line);
                        } else {
                            execute(cxn, command.toString() + line);
                        }
                        command = null;
                        commandExecuted = true;
                    }
                }
                if (!commandExecuted) {
                    if (command == null) {
                        command = new StringBuffer();
                    }
                    command.append(line);
                    command.append("\n");
                }
            }

            // handle the end of the script
            if (command != null) {
                line = command.toString().trim();
                if (line.length() > 0) {
                    execute(cxn, line);
                }
                command = null;
            }
        } catch (Exception ex) {
            String details = "execution of script '" + script.getAbsolutePath() + "' failed";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * execute a prepared statement with optional sql parameters; check the
     * results for warnings
     * 
     * @param sql
     *            the sql string
     * @param ipsp
     *            the record implementing the IPreparedStatementParameterizer
     *            interface and optionally recording the sql parameter values
     * @param sb
     *            a string builder to which to append warning messages
     * @throws CMException
     */
    @Override
    public void executePreparedStatement(String sql, IPreparedStatementParameterizer ipsp, StringBuilder sb)
            throws CMException {
        executePreparedStatement(null, sql, ipsp, sb);
    }

    /**
     * same as executePreparedStatement, but here you get to pass in the opened
     * Connection
     * 
     * @param cxn
     *            The Connection to execute with
     * @param sql
     *            The SQL to execute
     * @param ipsp
     *            The record implementing the IPreparedStatementParameterizer
     *            interface and optionally recording the sql parameter values
     * @param sb
     *            The string builder
     * @throws CMException
     */
    @Override
    public void executePreparedStatement(Connection cxn, String sql, IPreparedStatementParameterizer ipsp,
            StringBuilder sb) throws CMException {
        executePreparedStatement(cxn, sql, ipsp, 0, sb);
    }

    public void executePreparedStatement(Connection cxn, String sql, IPreparedStatementParameterizer ipsp, int attempt,
            StringBuilder sb) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        try {
            connection = setupConnection(cxn);

            getDatabaseCalls().executePreparedStatement(connection, sql, ipsp, sb);

        } catch (Exception t) {
            if (retry(t, connection, attempt)) {
                executePreparedStatement(null, sql, ipsp, attempt + 1, sb);
                return;
            }
            String msg = "command failed: '" + sql + "'";
            VM.log(CLASS, 0, msg, t);
            throw new CMException(1121, msg, t);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    /**
     * execute a batched prepared statement with optional sql parameters; check
     * the results for warnings
     * 
     * @param sql
     *            the sql string
     * @param ipsp
     *            the record implementing the
     *            IPreparedStatementParameterizer interface and
     *            optionally recording the sql parameter values
     * @param batchSize
     *            the maximum batch size
     * @param sb
     *            a string builder to which to append warning messages
     * @throws CMException
     */
    @Override
    public void executeBatchedPreparedStatement(String sql, IPreparedStatementParameterizer ipsp, int batchSize,
            StringBuilder sb) throws CMException {
        executeBatchedPreparedStatement(null, sql, ipsp, batchSize, sb);
    }

    /**
     * same as executeBatchedPreparedStatement, but here you get to pass in the
     * opened Connection
     * 
     * @param cxn
     *            The Connection to execute with
     * @param sql
     *            The SQL to execute
     * @param ipsp
     *            The record implementing the
     *            IPreparedStatementParameterizer interface and
     *            optionally recording the sql parameter values
     * @param batchSize
     *            the maximum batch size
     * @param sb
     *            The string builder
     * @throws CMException
     */
    @Override
    public void executeBatchedPreparedStatement(Connection cxn, String sql, IPreparedStatementParameterizer ipsp,
            int batchSize, StringBuilder sb) throws CMException {
        executeBatchedPreparedStatement(cxn, sql, ipsp, 0, batchSize, sb);
    }

    public void executeBatchedPreparedStatement(Connection cxn, String sql, IPreparedStatementParameterizer ipsp,
            int attempt, int batchSize, StringBuilder sb) throws CMException {
        throwIfDisposed();
        Connection connection = null;
        boolean supportsBatched = false;
        try {
            connection = setupConnection(cxn);
            supportsBatched = supportsBatchUpdates(connection);
            if (supportsBatched) {
            	boolean doCommit;
            	// A caller-supplied connection keeps control of its own transaction, so nothing is
            	// committed here. A pooled connection has autocommit turned off, and the database
            	// calls are told to commit.
            	if (cxn != null) {
                    doCommit = false;
            	} else {
                    doCommit = true;
                    connection.setAutoCommit(false);
                }
                getDatabaseCalls().executeBatchedPreparedStatement(connection, sql, ipsp, batchSize, sb, doCommit);

            } else {
                getDatabaseCalls().executePreparedStatement(connection, sql, ipsp, sb);
            }
        } catch (Exception t) {
            // On a connection-class failure both the batch path and the non-batch path retry
            // with a null connection, so each draws a fresh one.
            if (retry(t, connection, attempt)) {
                if (supportsBatchUpdates(connection)) {
                    executeBatchedPreparedStatement(null, sql, ipsp, attempt + 1, batchSize, sb);
                } else {
                    executePreparedStatement(null, sql, ipsp, attempt + 1, sb);
                }
                return;
            }
            String msg = "command failed: '" + sql + "'";
            VM.log(CLASS, 0, msg, t);
            throw new CMException(1121, msg, t);
        } finally {
            // A pooled connection used for batching goes back through
            // releaseTransactionConnection, which logs failures. The plain path is returned
            // silently. A caller's connection is never released here.
            if (cxn == null) {
                if (supportsBatched) {
                    releaseTransactionConnection(connection);
                } else {
                    quietlyReleaseConnection(connection);
                }
            }
        }
    }
    
    /**
     * @param connection A connection.
     * @return True iff batch updates are supported (relevant to JDBC version 2)
     */
    private boolean supportsBatchUpdates(Connection connection) {
        try {
            if (connection == null) {
                return false;
            }
            DatabaseMetaData dbmd = connection.getMetaData();
            if (dbmd == null) {
                return false;
            }
            // Drivers older than JDBC 2 may lack this method and throw AbstractMethodError, which
            // is caught below; every failure counts as "no batch support".
            if (dbmd.supportsBatchUpdates() == true) {
                VM.log(CLASS, 0, "JDBC driver supports batch updates");
                return true;
            }
            VM.log(CLASS, 0, "JDBC driver does not support batch updates");
            return false;
        } catch (SQLException ex) {
            VM.log(CLASS, 0, "JDBC driver 'supportsBatchUpdates' method threw exception", ex);
            return false;
        } catch (AbstractMethodError err) {
            VM.log(CLASS, 0, "JDBC driver does not support JDBC 2.0 'supportsBatchUpdates' method", err);
            return false;
        }    	
    }

    /**
     * Same as the version of this method with an attempt count, starting with
     * the first attempt.
     * 
     * @throws CMException
     */
    @Override
    public ISyncDatabase.SyncResultSet createScrollableResultSet(Connection connection, String sql) throws CMException {
        return createScrollableResultSet(connection, sql, 0);
    }

    /**
     * @param connection
     *            the open database connection
     * @param sql
     *            the SQL for the scrollable result set, e.g. 'select * from
     *            foo'
     * @return an instance of the class {@link ISyncDatabase.SyncResultSet} that
     *         contains a reference to the Statement, and to the ResultSet
     *         returned by it's executeQuery() method.
     * @throws CMException
     */
    public ISyncDatabase.SyncResultSet createScrollableResultSet(Connection connection, String sql, int attempt)
            throws CMException {
        throwIfDisposed();
        final ISyncDatabase.SyncResultSet rc = new ISyncDatabase.SyncResultSet();
        try {
            // The statement and result set are handed back open inside rc, so the caller must
            // close them. They are closed here only on failure. Warnings are only logged, never
            // thrown.
            rc.statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rc.resultSet = rc.statement.executeQuery(sql);
            for (SQLWarning warning = connection.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                VM.log(CLASS, 2, "connection warning: " + warning.getMessage());
            }
            for (SQLWarning warning = rc.statement.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                VM.log(CLASS, 2, "statement warning: " + warning.getMessage());
            }
            for (SQLWarning warning = rc.resultSet.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                VM.log(CLASS, 2, "resultSet warning: " + warning.getMessage());
            }
            return rc;
        } catch (Exception t) {
            if (retry(t, connection, attempt)) {
                // The failed connection has been released, so the retry runs on a fresh pooled
                // connection, which the returned statement holds.
                return createScrollableResultSet(getConnection(), sql, attempt + 1);
            }
            String details = "query failed";
            VM.log(CLASS, 0, details, t);
            quietlyCloseStatement(rc.statement);
            quietlyCloseResultSet(rc.resultSet);
            // the retry's own connection goes back to the pool; the caller's stays with the caller
            if (attempt > 0) {
                quietlyReleaseConnection(connection);
            }
            throw new CMException(1120, details, t);
        }
    }

    /**
     * Reads the whole BLOB value of the given column, or returns null if the
     * value is SQL NULL.
     */
    @Override
    public byte[] getBlobBytes(java.sql.ResultSet rs, int column) throws SQLException {
        byte[] bytes = null;
        Blob blob = rs.getBlob(column);
        if (blob != null) {
            // The length is cast to int, so the whole BLOB is read into one array. BLOB positions
            // in JDBC start at 1, not 0.
            int len = (int) blob.length();
            bytes = blob.getBytes(1, len);
        }
        return bytes;
    }

    /**
     * read the mobile_schema.major|minor|mobile_schema_subminor column values.
     * 
     * @param username
     *            the user passed to the fallback schema version query
     * @return the schema version
     * @throws CMException
     *             if a db error occurs
     */
    @Override
    public SchemaVersion getSchemaVersion(String username) throws CMException {
        return getSchemaVersion(null, username);
    }

    @Override
    public SchemaVersion getSchemaVersion(Connection cxn, String username) throws CMException {
        throwIfDisposed();
        // Stays 0.0 only if both queries are skipped; any failure of the fallback query ends in a
        // CMException instead.
        SchemaVersion schemaVersion = new SchemaVersion(0, 0);
        Connection connection = null;
        try {
            connection = setupConnection(cxn);
            // A first failure of the standard schema-version query leads to a fallback query that
            // takes the username. A pooled connection is returned to the pool and replaced first,
            // and a caller's connection is left to the caller and replaced by a pooled one, so
            // the fallback does not run on a connection left in an error state.
            try {
                schemaVersion = getDatabaseCalls().getSchemaVersion(connection);
            } catch (SQLException se) {
                try {
                    if (cxn == null) {
                        connectionPool.returnConnection(connection);
                        connection = connectionPool.getConnection();
                    } else {
                        connection = connectionPool.getConnection();
                    }
                    schemaVersion = getDatabaseCalls().getSchemaVersion(username, connection);
                } catch (SQLException se2) {
                    throw se2;
                }
            }
        } catch (SQLException se) {
            VM.log(CLASS, 0, "couldn't read schema version from database: SQL state '" + se.getSQLState()
                    + "', '" + se.getMessage() + "'");
            throw new CMException(2017, "couldn't read schema version", se);
        } catch (Exception e) {
            VM.log(CLASS, 0, "couldn't obtain db schema version: " + e.getMessage());
            throw new CMException(1120, "couldn't obtain db schema version: " + e.getMessage());
        } finally {
            if (connection != cxn) {
                quietlyReleaseConnection(connection);
            }
        }
        return schemaVersion;
    }

    /**
     * update the mobile_schema.major|minor|mobile_schema_subminor column values.
     * 
     * @param major
     *            the major version number
     * @param minor
     *            the minor version number
     * @throws CMException
     *             an unexpected database error occurred
     */
    @Override
    public void updateSchemaVersion(int major, int minor) throws CMException {
        updateSchemaVersion(null, major, minor, "");
    }

    /**
     * update the mobile_schema.major|minor|mobile_schema_subminor column values.
     * 
     * @param major
     *            the major version number
     * @param minor
     *            the minor version number
     * @param subminor
     *            the subminor version part
     * @throws CMException
     *             an unexpected database error occurred
     */
    @Override
    public void updateSchemaVersion(int major, int minor, String subminor) throws CMException {
        updateSchemaVersion(null, major, minor, subminor);
    }

    @Override
    public void updateSchemaVersion(Connection cxn, int major, int minor) throws CMException {
        updateSchemaVersion(cxn, major, minor, "");
    }

    /**
     * Unlike the other operations, this method does not check whether the object is disposed
     * before drawing a connection.
     */
    @Override
    public void updateSchemaVersion(Connection cxn, int major, int minor, String subminor) throws CMException {
        Connection connection = null;
        try {
            connection = setupConnection(cxn);
            getDatabaseCalls().updateSchemaVersion(connection, major, minor, subminor);
        } catch (Exception e) {
            VM.log(CLASS, 0, "couldn't update db schema version: " + e.getMessage());
            throw new CMException(1121, "failed to update mobile schema version: " + e.getMessage(), e);
        } finally {
            if (cxn == null) {
                quietlyReleaseConnection(connection);
            }
        }
    }

    @Override
    public void updateSchemaVersion(Connection connection, SchemaVersion schemaVersion) throws CMException {
        updateSchemaVersion(connection, schemaVersion.getMajor(), schemaVersion.getMinor(), schemaVersion.getSubminor());
    }

    @Override
    public Connection getConnection() throws CMException {
        throwIfDisposed();
        // At most one failed setup is tolerated. If the retry check passes, the setup is tried
        // once more.
        int attempt = 0;
        Connection connection = null;
        try {
            connection = setupConnection(null);
        } catch (Exception e) {
            if (retry(e, connection, attempt) == false) {
                String details = "failed to get connection from connection pool.";
                VM.log(CLASS, 3, details);
                throw new CMException(1013, details, e);
            }
            try {
                connection = setupConnection(null);
            } catch (Exception e2) {
                String details = "failed to get connection from connection pool.";
                VM.log(CLASS, 3, details);
                throw new CMException(1013, details, e2);
            }
        }
        return connection;
    }
    
    /**
     * A null argument means "borrow from the pool"; callers release only what they borrowed, which
     * is why every finally block tests the original cxn for null.
     */
    private Connection setupConnection(Connection cxn) throws Exception {
        Connection connection;
        if (cxn == null) {
            connection = connectionPool.getConnection();
        } else {
            connection = cxn;
        }

        return connection;
    }
    
    /* (non-Javadoc)
	 * @see org.apache.commons.dbcp.ConnectionFactory#createConnection()
	 */
    public Connection createConnection() throws SQLException {
	// The way the connection is made depends on which credentials are set. Username and password
	// both set and non-empty use them; a username or password that is null or empty falls back to
	// the Properties, or to the bare URL when there are no Properties.
	Connection con = null;
     
    // Check if username AND password are present, if YES use this to create the connection to the DB
    if ((getUsername() == null) || (getUsername().length() == 0) ||
            (getPassword() == null) || (getPassword().length() == 0)) {
        // If either username or password are not present, look for props
        if (getProperties() == null) {
            //	No Username/Password - use connection URL
            con = DriverManager.getConnection(getConnectionUrl());
        } else {
            // If using the Oracle Kerberos driver, try driver connect with the props
            if (driverClass.equals("com.ibm.ba.kerberos.OracleKerberosDriver")) {
                String logMessage = "Oracle Kerberos connection - Properties:";
                // The property dump masks only the key "password". Any other secret-bearing key
                // would be logged as is.
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    Object value = "password".equals(entry.getKey()) ? "****" : entry.getValue();
                    logMessage += " " + entry.getKey() + ": " + value;
                }
                VM.log(CLASS, 0, logMessage);
            
                // A direct driver.connect is tried twice before falling back to DriverManager. If
                // the driver could not be instantiated in the constructor, driver is null, both
                // attempts throw, and the DriverManager path is taken.
                try {
                    con = driver.connect(getConnectionUrl(), props);
                } catch (Exception e) {
                    try {
                        con = driver.connect(getConnectionUrl(), props);
                    } catch (Exception ex) {
                        VM.log(CLASS, 3, "Driver connection failed due to: " + ex.getMessage());
                        
                        // try the driver manager instead
                        con = DriverManager.getConnection(getConnectionUrl(), props);
                    }
                }
            } else {
                // No Username/Password BUT has Properties
                con = DriverManager.getConnection(getConnectionUrl(), props);
            }
        }
    } else {
        if (getProperties() == null) {
            // Has Username AND Password - no Props
            con = DriverManager.getConnection(getConnectionUrl(), getUsername(), getPassword());
        } else {
            // Has props - add username and password to props and pass to obtain Connection
            String logMessage = driverClass + " connection - Properties:";
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                Object value = "password".equals(entry.getKey()) ? "****" : entry.getValue();
                logMessage += " " + entry.getKey() + ": " + value;
            }
            VM.log(CLASS, 0, logMessage);
            // The credentials are written into the shared props object itself, so getProperties()
            // and later connections see "user" and "password" entries from here on. The log line
            // above is built first, so it never shows these values; keys named "password" are
            // masked as ****.
            props.put("user", getUsername());
            props.put("password", getPassword());
            
        	try {
                con = driver.connect(getConnectionUrl(), props);
            } catch (Exception e) {
                try {
                    con = driver.connect(getConnectionUrl(), props);
                } catch (Exception ex) {
                    VM.log(CLASS, 3, "Driver connection failed due to: " + ex.getMessage());
                    con = DriverManager.getConnection(getConnectionUrl(), props);
                }
            }
        }
    }
    // The lock makes metadata sniffing run once across concurrent pool callbacks. The flag is set
    // only after readMetadata succeeds, so a failure is logged and retried on the next connection
    // rather than leaving m_jdbcLevel unset for good.
    synchronized (lock) {
        if (m_haveSniffedMetadata == false) {
            try {
                readMetadata(this, con);
                m_haveSniffedMetadata = true;
            } catch (CMException e) {
                VM.log(CLASS, 2, "couldn't obtain DB metadata", e);
            }
        }
    }

    return con;
    }

    /**
     * Every public operation that checks this fails with code 1155 once dispose has run. The plain
     * getters and the transaction helpers do not check it.
     */
    private void throwIfDisposed() throws CMException {
        synchronized (lock) {
            if (disposed) {
                throw new CMException(1155);
            }
        }
    }

    public void readMetadata(ISQLDatabase database, Connection connection) throws CMException {
        DatabaseMetaData metadata;
        try {
            metadata = connection.getMetaData();
            // Driver and product strings are joined name + " " + version, for example "X 1.2". The
            // product name is lower-cased further down.
            String driverName = metadata.getDriverName() + " " + metadata.getDriverVersion();
            databaseProductName = metadata.getDatabaseProductName() + " " + metadata.getDatabaseProductVersion();
            VM.log(CLASS, 1, "JDBC driver: " + driverName);
            VM.log(CLASS, 1, "Database: " + databaseProductName);
        } catch (SQLException ex) {
            String msg = "failed to get JDBC metadata";
            VM.log(CLASS, 0, msg, ex);
            throw new CMException(1119, "couldn't get JDBC metadata", ex);
        }
        // Drivers that do not implement the version getters leave both numbers at 0.
        try {
            driverMajorVersion = metadata.getDriverMajorVersion();
            driverMinorVersion = metadata.getDriverMinorVersion();
        } catch (Exception e) {
            // some older drivers do not implement getDriverXxxVersion()
            driverMajorVersion = 0;
            driverMinorVersion = 0;
        }
        // m_jdbcLevel decides whether executeInsert uses addBatch. A driver built before the
        // method existed throws AbstractMethodError, which is an Error and not an Exception, so it
        // needs its own catch clause.
        try {
            m_jdbcLevel = metadata.getJDBCMajorVersion();
        } catch (AbstractMethodError ex) {
            // getJDBCMajorVersion is a JDBC API 3 method and is not implemented by all JDBC 2 drivers
            m_jdbcLevel = 2; // assume 2.0
        } catch (SQLException ex) {
            VM.log(CLASS, 2, "failed to sniff JDBC level; assuming 2.0");
            m_jdbcLevel = 2; // assume 2.0
        }
        // Lower-cased so later comparisons of the product name need not care about case. If the
        // first metadata block had thrown, this line is never reached, because that block
        // rethrows.
        databaseProductName = databaseProductName.toLowerCase();
        
        // Oracle/DB2 drivers may report JDBC 3 via metadata; treat them as
        // JDBC 2.0
        if ((database.getDatabaseType() == 2 && m_jdbcLevel >= 3) 
        		|| 
        		database.getDatabaseType() == 3
        	) {
                VM.log(CLASS, 2, "using Oracle or DB2 universal driver; assuming JDBC 2.0 instead of "
                        + m_jdbcLevel);
                m_jdbcLevel = 2;
        }
    }

    @Override
    public final boolean supportsVaultus() {
        return supportsVaultus;
    }

    @Override
    public int getMaxBlobChunkSize() {
        return maxBlobChunkSize;
    }

    /**
     * Binds the given part of the byte array as a binary stream parameter.
     */
    @Override
    public void setBlobSpecial(PreparedStatement statement, int paramIndex, byte[] blobArray, int startByte, int length,
            StringBuilder detailsLog) throws SQLException {
        // Only length bytes, starting at startByte, are bound, so a large BLOB can be sent in
        // chunks of getMaxBlobChunkSize.
        statement.setBinaryStream(paramIndex, new ByteArrayInputStream(blobArray, startByte, length), length);
    }

    /**
     * The transaction connection comes back with autocommit already off. The caller must commit or
     * roll back, then return it through releaseTransactionConnection.
     */
    @Override
    public Connection getTransactionConnection() throws Exception {
        final Connection cxn = connectionPool.getConnection();
        cxn.setAutoCommit(false);
        return cxn;
    }

    @Override
    public void releaseTransactionConnection(Connection cxn) {
        try {
            connectionPool.returnConnection(cxn);
        } catch (Exception ex) {
            VM.log(CLASS, 2, "Exception caught when trying to return transaction connection to the pool.");
        }
    }

    @Override
    public void quietlyReleaseConnection(Connection connection) {
        // Failures when returning a connection are deliberately ignored so that cleanup in finally
        // blocks cannot hide the first exception.
        if (connection != null) {
            try {
                connectionPool.returnConnection(connection);
            } catch (Exception e) {
            }
        }
    }

    private static void quietlyCloseStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }

    private static void quietlyCloseResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
            }
        }
    }

    public int getDriverMinorVersion() {
        return driverMinorVersion;
    }

    public int getDriverMajorVersion() {
        return driverMajorVersion;
    }
    
    public abstract ISQLDatabaseCalls getDatabaseCalls();

}
