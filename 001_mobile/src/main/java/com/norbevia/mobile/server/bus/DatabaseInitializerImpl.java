/*
 * Builds the mobile database from an XML configuration element, upgrading its schema before use.
 * initDatabase calls configureDatabase, which reads the driver from the element's class attribute
 * and walks its parameter children to collect host and port, credentials, database name, service
 * name, specifier, extra connection properties and an SSL flag. It then sizes a connection pool
 * from the server configuration and has the SQL factory build the database. It takes one
 * connection from that database's pool and hands it to SchemaUpgrader with the schema script
 * directory. initDatabase wraps the resulting SQL database through the DatabaseFactory singleton.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.DBConnectionPool;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.ISQLDatabase;
import com.norbevia.mobile.database.SQLDatabaseFactory;
import com.norbevia.mobile.database.internal.schemaupgraders.SchemaUpgrader;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.factory.DatabaseFactory;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Provide method to initialize the database with consideration to upgrade.
 * 
 */
public class DatabaseInitializerImpl implements DatabaseInitializer {

  /**
   * Passed to VM.log as the source of every log entry written here.
   */
  protected static Class<DatabaseInitializerImpl> CLASS =
      DatabaseInitializerImpl.class;

  private static final String ATTRIBUTE_CLASS = "class";

  private static final String ELEMENT_PARAMETER = "parameter";

  private static final String ATTRIBUTE_NAME = "name";

  private static final String ATTRIBUTE_TYPE = "type";

  private static final String ELEMENT_CREDENTIAL = "credential";

  private static final String ELEMENT_USERNAME = "username";

  private static final String ELEMENT_PASSWORD = "password";

  private static final String ELEMENT_VALUE = "value";

  private static final String LITERAL_HOST_PORT = "cfg:hostPortInstance";

  private static final String LITERAL_HOST_PORT_ORACLE = "cfg:hostPort";

  private static final String LITERAL_CREDENTIAL = "cfg:credential";

  private static final String LITERAL_NAME = "name";

  private static final String LITERAL_SERVER = "server";

  private static final String LITERAL_USER = "user";

  private static final String LITERAL_SSLENCRYPTIONENABLED =
      "SSLencryptionEnabled";

  private static final String LITERAL_SERVICENAME = "servicename";

  private static final String LITERAL_SPECIFIER = "specifier";

  /**
   * Public, and also used as the exact key under which the value is stored in the properties
   * handed to the factory, whatever case the XML name used.
   */
  public static final String LITERAL_TRUST_SERVER_CERTIFICATE =
      "trustServerCertificate";

  private static final String LITERAL_ADVANCED_PROPERTIES =
      "advancedProperties";

  /**
   * Sits between the configuration directory and the database's own schema directory, so the
   * scripts are read from "<config dir>/schemas/mobile/<schema dir>".
   */
  private static final String SCHEMA_DIR_PREFIX = "/schemas/mobile/";

  private ISQLDatabase configureDatabase(Element configElement,
      SCConfiguration configuration, IC8Configuration c8Configuration,
      SQLDatabaseFactory databaseFactory) throws CMException {

    // Each of these stays null when its parameter is absent, and the factory then receives that
    // null.
    String hostPort = null;
    String username = null;
    String databaseName = null;
    String driver = null;
    String serviceName = null;
    String password = null;
    String specifier = null;
    Properties props = new Properties();
    boolean SSLEnabled = false;

    // Uses error code 1146, the same code initDatabase throws when no database results.
    if (configElement == null) {
      throw new CMException(1146,
          "Content Store information is missing.");
    }

    Attribute classAttr = configElement.attribute(ATTRIBUTE_CLASS);
    if (classAttr == null) {
      throw new CMException(1146,
          "Content Store element is missing 'class' attribute");
    }
    driver = classAttr.getText();
    // A parameter is silently skipped unless it has a name attribute, a value child and a type
    // attribute on that value, even for names whose type is never checked.
    Iterator<Element> it = configElement.elementIterator(ELEMENT_PARAMETER);
    while (it.hasNext()) {
      Element paramElt = it.next();
      if (paramElt == null) {
        continue;
      }
      Element valueElt = paramElt.element(ELEMENT_VALUE);
      if (valueElt == null) {
        continue;
      }

      Attribute valueTypeAttr = valueElt.attribute(ATTRIBUTE_TYPE);
      if (valueTypeAttr == null) {
        continue;
      }
      Attribute nameAttr = paramElt.attribute(ATTRIBUTE_NAME);
      if (nameAttr == null) {
        continue;
      }
      // Names match case-insensitively; when a name repeats, later plain values overwrite earlier
      // ones.
      if (nameAttr.getText().equalsIgnoreCase(LITERAL_SERVER)) {
        if (valueTypeAttr.getText().equalsIgnoreCase(LITERAL_HOST_PORT)) {
          hostPort = valueElt.getTextTrim();
        }
        // The second value type only fills hostPort while it is still null or empty, so a
        // first-type value is never replaced by a second-type one. A later first-type value,
        // though, replaces whatever is already there.
        if ((hostPort == null || hostPort.equals(""))
            && (valueTypeAttr.getText().equalsIgnoreCase(LITERAL_HOST_PORT_ORACLE))) {
          hostPort = valueElt.getTextTrim();
        }

      } else if (nameAttr.getText().equalsIgnoreCase(LITERAL_USER)) {
        // Credentials are read only for the credential value type; a missing username or password
        // child leaves the earlier value in place.
        if (valueTypeAttr.getText().equalsIgnoreCase(LITERAL_CREDENTIAL)) {
          Element credentialElt =
              valueElt.element(DatabaseInitializerImpl.ELEMENT_CREDENTIAL);
          if (credentialElt != null) {
            Element usernameElt =
                credentialElt.element(DatabaseInitializerImpl.ELEMENT_USERNAME);
            if (usernameElt != null) {
              username = usernameElt.getTextTrim();
            }
            Element passwordElt =
                credentialElt.element(DatabaseInitializerImpl.ELEMENT_PASSWORD);
            if (passwordElt != null) {
              password = passwordElt.getTextTrim();
            }
          }
        }
      } else if (nameAttr.getText().equalsIgnoreCase(LITERAL_NAME)) {
        databaseName = valueElt.getTextTrim();
      } else if (nameAttr.getText().equalsIgnoreCase(LITERAL_SERVICENAME)) {
        serviceName = valueElt.getTextTrim();
      } else if (nameAttr.getText().equalsIgnoreCase(LITERAL_SPECIFIER)) {
        specifier = valueElt.getTextTrim();
      } else if (nameAttr.getText()
          .equalsIgnoreCase(LITERAL_TRUST_SERVER_CERTIFICATE)) {
        props.put(LITERAL_TRUST_SERVER_CERTIFICATE, valueElt.getTextTrim());
      } else if (nameAttr.getText()
          .equalsIgnoreCase(LITERAL_ADVANCED_PROPERTIES)) {
        // putAll runs only after a full parse, so a failure adds none of the advanced entries; it
        // is logged at level 2 and the remaining parameters are still read.
        try {
          Properties advancedProps = parseAdvancedParameters(valueElt);
          props.putAll(advancedProps);
        } catch (Exception e) {
          VM.log(CLASS, 2,
              "There was a problem parsing the Advanced Properties: "
                  + e.getMessage());
        }
      } else if (nameAttr.getText()
          .equalsIgnoreCase(LITERAL_SSLENCRYPTIONENABLED)) {
        // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
        String enabled = valueElt.getTextTrim();
        if (enabled != null) {
          SSLEnabled = Boolean.parseBoolean(enabled);
        }
      }
    }

    // getnerate config pool for DB
    int maxPoolSize =
        configuration.getInt("Database.MaxConnectionPoolSize", 5);
    // Defaults are a size of 5 and a wait of 0 seconds; the pool is built one larger, so the
    // default gives 6.
    int maxWait = configuration
        .getInt("Database.MaxConnectionPoolWaitSeconds", 0);
    DBConnectionPool connectionPool =
        new DBConnectionPool(maxPoolSize + 1, maxWait);

    ISQLDatabase sqlDatabase = databaseFactory.createFromBus(driver,
        configuration, connectionPool, databaseName, hostPort, username,
        password, serviceName, specifier, props, SSLEnabled);

    Connection lockConnection = null;

    try {
      // first we need to snag the lock in the db
      lockConnection = sqlDatabase.getConnectionPool().getConnection();

      String scriptDir = c8Configuration.getConfigurationDirectory()
          + SCHEMA_DIR_PREFIX + sqlDatabase.getSchemaDirectory();
      SchemaUpgrader.singletonUpgradeIfNecessary(sqlDatabase, scriptDir,
          lockConnection);
    } catch (Exception e) {
      // Any failure here, including failing to obtain the connection, becomes code 1148 with the
      // original exception as cause.
      throw new CMException(
          1148,
          "Failed to upgrade database schema!", e);
    }

    VM.log(CLASS, 1, "Database of type '" + driver + "' configured");
    return sqlDatabase;
  }

  /**
   * Parse the Advanced properties XML element
   * 
   * @param xmlEl
   * @return properties map
   * @throws Exception
   */
  private Properties parseAdvancedParameters(Element xmlEl) throws Exception {
    // Reads the same parameter/value layout as the main element, but no type attribute is needed;
    // a repeated name keeps its last value.
    Properties advancedProps = new Properties();
    String name = null;
    String value = null;
    Iterator<Element> it = xmlEl.elementIterator(ELEMENT_PARAMETER);
    while (it.hasNext()) {
      Element paramElt = it.next();
      if (paramElt == null || paramElt.attribute(ATTRIBUTE_NAME) == null) {
        continue;
      }
      name = paramElt.attribute(ATTRIBUTE_NAME).getText();
      Element valueElt = paramElt.element(ELEMENT_VALUE);
      if (valueElt == null) {
        continue;
      }
      value = valueElt.getTextTrim();
      // isNotBlank rejects null, empty and whitespace-only text, so such entries never reach the
      // properties.
      if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
        advancedProps.put(name, value);
      }
    }
    return advancedProps;
  }

  @Override
  public IMobileDatabase initDatabase(Element databaseConfigElement,
      SCConfiguration configuration, IC8Configuration c8Configuration,
      SQLDatabaseFactory databaseFactory) throws CMException {

    IMobileDatabase mdb = null;
    ISQLDatabase sqlDatabase = configureDatabase(databaseConfigElement,
        configuration, c8Configuration, databaseFactory);
    if (sqlDatabase != null) {
      // Adds the monitoring controller and admin notifier from the platform configuration to the
      // SQL database and the server configuration.
      mdb = DatabaseFactory.getInstance().create(sqlDatabase, configuration,
          c8Configuration.getMonitoringController(),
          c8Configuration.getAdminNotifier());
      VM.log(CLASS, 1, "initialized mobile database");
    } else {
      VM.log(CLASS, 3, "unable to set up database");
      throw new CMException(1146);
    }
    return mdb;
  }
}
