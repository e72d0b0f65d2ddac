package com.norbevia.mobile.server.configTest;

import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTaskPrompt;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Configuration test framework implementation of the server side Database connectivity test
 */
public class DbConnTask implements ICnfgTask {

    /**
     * Logging tag passed to VM.log when the driver fails to load or a connection fails to close.
     */
    private static final Class<DbConnTask> CLASS = DbConnTask.class;
    private String m_dbUser = ""; //$NON-NLS-1$
    /**
     * Held as a char array so clearPassword can zero it once a credentialed connect has been made.
     */
    private char[] m_dbPassword = null;
    private String m_dbName = ""; //$NON-NLS-1$
    private String m_dbDriver = ""; //$NON-NLS-1$
    /**
     * Set only after Class.forName succeeds, so a failed load is retried on the next
     * getConnection.
     */
    private boolean m_driverLoaded = false;
    /**
     * Zero means no type was set; run rejects it. Types 6 and 7 may connect without a user, and
     * type 5 gets a catalog check.
     */
    private int m_dbType = 0;
    private String m_dbURL = ""; //$NON-NLS-1$
    private String m_dbInstanceName = ""; //$NON-NLS-1$
    private String m_dbTrustServerCertificate = ""; //$NON-NLS-1$
    private int m_status;


    /**
     * Default Constructor
     */
    public DbConnTask() {
        super();
    }

    // returns an empty string when no password is set
    private String getDBPassword() {
        // An unset or cleared password is sent as an empty string rather than null.
        if (m_dbPassword == null)
            return "";
        else
            return new String(m_dbPassword);
    }

    /**
     * 
     * @return database instance name
     */
    public String getDBInstanceName() {
        return m_dbInstanceName;
    }

    /**
     * 
     * @return database URL
     */
    public String getDBURL() {
        return m_dbURL;
    }

    public void setDBUser(String user) {
        m_dbUser = user;
    }

    public void setDBPassword(String password) {
        // A null argument keeps the current password instead of clearing it.
        if (password != null)
            m_dbPassword = password.toCharArray();
    }

    public void setDBName(String name) {
        m_dbName = name;
    }

    public void setDBInstanceName(String instanceName) {
        m_dbInstanceName = instanceName;
    }

    public void setDBDriver(String driver) {
        m_dbDriver = driver;
    }

    public void setDBType(int type) {
        m_dbType = type;
    }

    public void setDBURL(String url) {
        m_dbURL = url;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#getLabel()
     */
    public String getLabel() {
        return ConfigTest.m_taskLabel;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#getDescription()
     */
    public String getDescription() {
        return ConfigTest.m_taskDesc;
    }

    public void setTrustServerCertificate(String trustServerCertificate) {
        m_dbTrustServerCertificate = trustServerCertificate;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#isMandatory()
     */
    public boolean isMandatory() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#getPrompts()
     */
    public ICnfgTaskPrompt[] getPrompts() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#run(java.lang.Object[],
     * com.norbevia.crconfig.ICnfgFeedback)
     */
    public boolean run(Object[] inputs, ICnfgFeedback feedback) throws Exception {

        // if the URL has not been set, throw exception
        if (m_dbURL.length() == 0)
            throw new Exception("URL not set");

        // if the User name has not been set, throw exception
        // except for database types 6 and 7
        if ((m_dbUser.length() == 0) && (m_dbType != 7) && (m_dbType != 6))
            throw new Exception(ConfigTest.m_testErrMsgString[6] + m_dbURL);

        // This check comes after the user check, so with an empty user and type 0 the user-name
        // error is raised first.
        if (m_dbType == 0)
            throw new Exception("Database type not set");

        // try to make connection
        try {
            getConnection();
        } catch (Exception e) {
            // Every connection failure is reported; only the "no suitable driver" case also throws
            // rather than returning false.
            feedback.showError(ConfigTest.m_testErrMsgString[6] + m_dbURL);

            // if driver has not been set
            if (e.getMessage() != null && e.getMessage().compareToIgnoreCase("no suitable driver") == 0) //$NON-NLS-1$
            {
                // not user correctable
                throw new Exception(ConfigTest.m_testErrMsgString[2] + m_dbURL);
            }
            // Other failures, such as bad credentials, return false so the test can be retried.
            return false;
        }

        // Null here means a type 5 connection whose catalog did not match m_dbName and was
        // dropped.
        if (null == m_dbConn) {
            feedback.showError(ConfigTest.m_testErrMsgString[6] + m_dbURL);
            return false;
        } else
            closeConnection();

        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#cancel(com.norbevia.crconfig.ICnfgFeedback)
     */
    public void cancel(ICnfgFeedback feedback) {
        // Cancelling only wipes the password; an open connection is left as it is.
        clearPassword();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#getStatus()
     */
    public int getStatus() {
        return m_status;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.crconfig.ICnfgTask#setStatus(int)
     */
    public void setStatus(int status) {
        m_status = status;
    }

    /**
     * Get the database connection; creates the connection using the properties set on this task.
     * 
     * @return The database connection.
     */
    private Connection getConnection() throws SQLException {

        // A failed driver load is only logged, and the connect below still goes ahead.
        if (!m_driverLoaded)
            setDriver(m_dbDriver);

        // An existing connection is reused, so no new login is made while one is still held.
        if (null == m_dbConn) {
            // If there is a user name specified, connect with the credentials.
            // If no user name is specified, connect with the URL alone.
            if ((null != m_dbUser) && (m_dbUser.length() > 0)) {
                if ((null != m_dbTrustServerCertificate) && (m_dbTrustServerCertificate.length() > 0)) {
                    Properties props = new Properties();
                    props.setProperty("trustServerCertificate", m_dbTrustServerCertificate);

                    props.put("user", m_dbUser); //$NON-NLS-1$
                    props.put("password", getDBPassword()); //$NON-NLS-1$
                    m_dbConn = DriverManager.getConnection(m_dbURL, props);

                } else {
                    m_dbConn = DriverManager.getConnection(m_dbURL, m_dbUser, getDBPassword());
                }
                // The password is wiped after any credentialed attempt that returns, so a second
                // run sends an empty password unless it is set again.
                clearPassword();
            } else
                m_dbConn = DriverManager.getConnection(m_dbURL);
        }

        // The early return keeps getCatalog from being called on a null connection.
        if (null == m_dbConn)
            return m_dbConn;

        // for database type 5, drop the connection if its catalog is not the
        // expected database
        if ((5 == m_dbType) && (m_dbConn.getCatalog().compareTo(m_dbName) != 0)) {
            try {
                closeConnection();
            } catch (Exception e2) {

            }
            // Cleared even when close failed, so the caller sees the mismatch as no connection.
            m_dbConn = null;
        }

        return m_dbConn;
    }

    /**
     * Loads the datastore driver class for this application.
     * 
     * @param className The name of the class for this datastore
     */
    private void setDriver(String className) {

        try {
            Class.forName(className);
            m_driverLoaded = true;
        } catch (Exception e) {
            VM.log(CLASS, 3, "Failed to load driver " + className, e); //$NON-NLS-1$
        }
    }

    /**
     * Close the database connection
     */
    private void closeConnection() throws Exception {

        try {
            // Already closed or absent connections are skipped, and in that case m_dbConn is left
            // unchanged.
            if ((null != m_dbConn) && (m_dbConn.isClosed() == false)) {
                m_dbConn.close();
                m_dbConn = null;
            }
        } catch (SQLException sqle) {
            VM.log(CLASS, 3, "Error closing connection ", sqle); //$NON-NLS-1$
            // Rethrown after logging, so run and getConnection's catalog check see the failure.
            throw sqle;
        }
    }

    protected Connection m_dbConn = null;

    // make sure password is nuked
    private void clearPassword() {
        // Each char is overwritten with 0 before the reference is dropped, so the array no longer
        // holds the password.
        if (m_dbPassword != null) {
            for (int i = 0; i < m_dbPassword.length; i++) {
                m_dbPassword[i] = 0;
            }
            m_dbPassword = null;
        }
    }
}
