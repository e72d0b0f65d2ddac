/*
 * Maps a database type name to a configured ISQLDatabase implementation. createFromBus matches
 * databaseType case-insensitively against the type literals and checks that the fields that type
 * needs are non-null. It then reads the driver class and URL template from IConfiguration, falling
 * back to built-in defaults, and may append an SSL option. The result goes, with the caller's
 * connection pool and credentials, to that type's database class. The {1} and {2} placeholders in
 * the templates are not filled here; hostPort, databaseName or serviceName travel to the
 * constructor beside the template, and an unknown type or missing required field ends in
 * CMException 1146.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;

import java.util.Properties;

/**
 * Database factory that creates the database specific
 * implementation of {@link ISQLDatabase} on the given connection pool.
 */
public class SQLDatabaseFactoryImpl implements SQLDatabaseFactory
{
  private final static Class<SQLDatabaseFactoryImpl> CLASS = SQLDatabaseFactoryImpl.class;
  /**
   * Type names compared with equalsIgnoreCase over the whole string, so "oracleadvanced" matches
   * only LITERAL_ORACLE_ADVANCED and never the plain Oracle branch, whatever the branch order.
   */
  private final static String LITERAL_MICROSOFT = "Microsoft";
  private final static String LITERAL_ORACLE = "Oracle";
  private final static String LITERAL_ORACLE_ADVANCED = "OracleAdvanced";
  private final static String LITERAL_DERBY = "Derby";
  private final static String LITERAL_DB2 = "DB2";
  private final static String LITERAL_INFORMIX = "Informix";
  private final static String LITERAL_MICROSOFT_WIN_AUTH = "MicrosoftWinAuth";

  
  /**
   * databaseType must be non-null, since equalsIgnoreCase is called on it. Other strings may be
   * null except where a branch checks them. Each branch either assigns sqlDatabase once or throws,
   * so the return always sees an initialised value.
   */
  @Override
  public ISQLDatabase createFromBus (String databaseType, IConfiguration configuration, IConnectionPool connectionPool,
    String databaseName, String hostPort, String username, String password, String serviceName,
    String specifier, Properties props, boolean SSLEnabled) throws CMException
  {
    ISQLDatabase sqlDatabase;
    if ( databaseType.equalsIgnoreCase( LITERAL_MICROSOFT ) ) {
      // Only hostPort and databaseName are checked here; username and password pass through as
      // given.
      if ( (hostPort == null) || (databaseName == null) )
        throw new CMException( 1146, "Microsoft SQL Server databases requires 'server', 'user' and 'name' elements in DB config" );
      String driverClass = configuration.getString("JSQL_DRIVER_CLASS","com.microsoft.sqlserver.jdbc.SQLServerDriver");
      StringBuilder connectionUrl = new StringBuilder(configuration.getString("JSQL_CONNECTION_URL", "jdbc:sqlserver://{1};databaseName={2}"));
      
      if (SSLEnabled)
      {
    	  connectionUrl.append(configuration.getString("CONNECTION_OPTION_SSL", ";encrypt=true;trustServerCertificate=false"));
      }
     
      sqlDatabase = new DBSqlServerDatabase( connectionPool, driverClass, connectionUrl.toString(),
        hostPort, databaseName, username, password, props, configuration);
    }
    else if ( databaseType.equalsIgnoreCase( LITERAL_ORACLE_ADVANCED ) ) {
      // Only specifier is required; hostPort and serviceName may be null, and SSLEnabled is not
      // consulted here. The specifier selects a different DBOracleDatabase constructor from the
      // one the plain Oracle branch uses.
      if ( specifier == null )
        throw new CMException( 1146, "Oracle Advanced database requires 'server', 'user', and 'specifier' elements in DB config" );
      String driverClass = configuration.getString("ORACLE_ADVANCED_DRIVER_CLASS","oracle.jdbc.driver.OracleDriver");
      String connectionUrl = configuration.getString("ORACLE_ADVANCED_CONNECTION_URL", "jdbc:oracle:thin:@{1}");
      sqlDatabase = new DBOracleDatabase( connectionPool, driverClass, connectionUrl,
        hostPort, serviceName, username, password, specifier ,configuration );
    }
    else if ( databaseType.equalsIgnoreCase( LITERAL_ORACLE ) ) {
      if ( (hostPort == null) || (serviceName == null) )
        throw new CMException( 1146, "Oracle database requires 'server', 'user', and 'servicename' elements in DB config" );
      String driverClass = configuration.getString("ORACLE_DRIVER_CLASS","oracle.jdbc.driver.OracleDriver");
      String connectionUrl = configuration.getString("ORACLE_CONNECTION_URL", "jdbc:oracle:thin:@{1}:{2}");
      sqlDatabase = new DBOracleDatabase( connectionPool, driverClass, connectionUrl,
        hostPort, serviceName, username, password, configuration );
    }
    else if ( databaseType.equalsIgnoreCase( LITERAL_DB2 ) ) {
      if ( databaseName == null )
        throw new CMException( 1146, "DB2 database requires 'user', and 'name' elements in DB config" );
      String driverClass = configuration.getString("DB2_DRIVER_CLASS","com.ibm.db2.jcc.DB2Driver");
      // A null or empty hostPort selects the type-2 template and a constructor that takes neither
      // hostPort nor configuration. Any other value selects the type-4 template with host and
      // database placeholders.
      if ( hostPort == null || hostPort.length() == 0 ) {
        StringBuilder connectionUrl = new StringBuilder(configuration.getString( "DB2_CONNECTION_URL_TYPE2", "jdbc:db2:{1}:retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;" ));
        // The default templates end in ';', so the appended option extends the property list, e.g.
        // ...fullyMaterializeLobData=true;sslConnection=true;. A configured template needs the
        // same trailing ';' for this to hold.
        if (SSLEnabled){
        	connectionUrl.append("sslConnection=true;"); 
        }
        sqlDatabase = new DBDB2Database( connectionPool, driverClass, connectionUrl.toString(), databaseName, username, password );
      }
      else {
        StringBuilder connectionUrl = new StringBuilder(configuration.getString( "DB2_CONNECTION_URL_TYPE4", "jdbc:db2://{1}/{2}:retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;" ));
   
        if (SSLEnabled){
        	connectionUrl.append("sslConnection=true;"); 
        }
        sqlDatabase = new DBDB2Database( connectionPool, driverClass, connectionUrl.toString(), hostPort, databaseName, username, password ,configuration);
      }
    }
    else if ( databaseType.equalsIgnoreCase( LITERAL_DERBY ) ) {
      if ( (hostPort == null) || (databaseName == null) )
        throw new CMException( 1146, "Derby databases requires 'server', 'user' and 'name' elements in DB config" );

      // No driver class or URL is read for this type and SSLEnabled is ignored; the Derby class
      // receives only host, name, credentials and configuration.
      sqlDatabase = new DBDerbyNetworkedDatabase( connectionPool, hostPort, databaseName, username, password, configuration );
    }
    
    else if ( databaseType.equalsIgnoreCase( LITERAL_MICROSOFT_WIN_AUTH ) ) {
      if ( hostPort == null )
        throw new CMException( 1146, "Microsoft SQL Server databases with Windows authentication requires 'server' element in DB config" );
      String driverClass = configuration.getString("JSQL_DRIVER_CLASS","com.microsoft.sqlserver.jdbc.SQLServerDriver");
      StringBuilder connectionUrl = new StringBuilder(configuration.getString("JSQL_TRUSTED_CONNECTION_URL", "jdbc:sqlserver://{1};databaseName={2};integratedSecurity=true"));
      if (SSLEnabled){
      	connectionUrl.append(configuration.getString("CONNECTION_OPTION_SSL", ";encrypt=true;trustServerCertificate=false"));
      }
    
      // Username, password and props are passed as null; the default URL's integratedSecurity=true
      // supplies the login instead. databaseName is not checked and may be null.
      sqlDatabase = new DBSqlServerDatabase( connectionPool, driverClass, connectionUrl.toString(), hostPort, databaseName,null,null,null,configuration );
    }
    else if ( databaseType.equalsIgnoreCase( LITERAL_INFORMIX ) ) {
      if ( (hostPort == null) || (databaseName == null) )
        throw new CMException( 1146, "Informix database requires 'server', 'user', and 'name' elements in DB config" );
      // Reuses the DB2 default driver class but has its own configuration keys and a jdbc:ids
      // template, with the same literal SSL suffix as DB2.
      String driverClass = configuration.getString("INFORMIX_DRIVER_CLASS","com.ibm.db2.jcc.DB2Driver");
      StringBuilder connectionUrl = new StringBuilder(configuration.getString( "INFORMIX_CONNECTION_URL", "jdbc:ids://{1}/{2}:retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;" ));
      
      if (SSLEnabled){
      	connectionUrl.append("sslConnection=true;");
      }
      sqlDatabase = new DBInformixDatabase( connectionPool, driverClass, connectionUrl.toString(), hostPort, databaseName, username, password,configuration );
    }
    else
      throw new CMException( 1146,
        ("Invalid database type '" + databaseType + "'; only SQL Server, Oracle, DB2 and Informix are supported") );

    return sqlDatabase;
  }
}
