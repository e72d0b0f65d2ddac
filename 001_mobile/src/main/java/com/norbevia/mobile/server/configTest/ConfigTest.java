package com.norbevia.mobile.server.configTest;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTest;
import com.norbevia.mobile.log4j.L4Logger;
import com.norbevia.mobile.server.bus.SHIPFLogger;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.mobile.vm.VM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

public class ConfigTest implements ICnfgTest {
	/** class name for log file */
	private static final Class<ConfigTest> CLASS = ConfigTest.class;

	/** key name for MOB_configuration node */
	private final String MOB_TAG = "MOB" ;

	/** Whether the configuration API encryption is used when reading values */
	protected static boolean m_useCfgapiEncryption = true;

	/** Properties */
	// Database Connections Properties String
	static private Properties m_DBConnProp = null;
	private static final String DB_PROVIDERS = "DatabaseProviders";
	private static final String DB_CONN_PREFIX = "Database";
	private static final String DB_DRIVER_PREFIX = "DbDriver";
	//Supported values for Database Providers
	private static final String DB_MICROSOFT = "Microsoft" ;
	private static final String DB_MICROSOFTWINAUTH = "MicrosoftWinAuth" ;
	private static final String DB_DB2 = "DB2" ;
	private static final String DB_DB2_TYPE2 = "DB2T2" ;
	private static final String DB_DB2_TYPE4 = "DB2T4" ;
	private static final String DB_ORACLE = "Oracle" ;
	private static final String DB_ORACLEADVANCED = "OracleAdvanced" ;
	private static final String DB_SYBASE = "Sybase";
	private static final String DB_DERBY = "Derby";
	private static final String DB_INFORMIX = "Informix" ;
	
	public static final int OracleDB = 1;
	public static final int MSSQLDB = 2;
	public static final int Db2DB_Type2 = 3;
	/**
	 * Type 2 and Type 4 share the value 3, so a task's type alone cannot tell them apart; the
	 * branch choice happens earlier, from whether a server is set.
	 */
	public static final int Db2DB_Type4 = 3;
	public static final int OracleAdvancedDB = 4;
	public static final int SybaseDB = 5;
	public static final int DerbyDB = 6;
	public static final int MSSQLWinAuthDB = 7;
	public static final int InformixDB = 8;

	/** key name for Instance element */
	private final String INSTANCE_TAG = "instance";

	/** key name for Instances element */
	private final String INSTANCES_TAG = "instances";

	/** key name for Parameter element */
	private final String PARAMETER_TAG = "parameter";

	/** key name for Value element */
	private final String VALUE_TAG = "value";

	/** key name for name attribute */
	private final String NAME_ATTR = "name";

	/** key name for class attribute */
	private final String CLASS_ATTR = "class";

	/** key name for Mobile DBMS logger appender instance */
	private final String CRN_DBMS_APPENDER_CLASS = "mob_database";

	/** error messages */
	protected static String[] m_testErrMsgString;

	/** list of database appenders' connection tasks */
	private List<DbConnTask> m_taskList = null;

	protected static String m_taskLabel;
	protected static String m_taskDesc;

	static {
		// Database connection URLs
		m_DBConnProp = null;
		if (null == m_DBConnProp) {
			m_DBConnProp = new Properties();
		}
		// Informix has a URL and a driver below but is not in this provider list.
		m_DBConnProp.setProperty(DB_PROVIDERS, DB_MICROSOFT + "," + DB_MICROSOFTWINAUTH + "," + DB_ORACLE + "," + DB_DB2 + "," + DB_ORACLEADVANCED + "," + DB_SYBASE + "," + DB_DERBY);
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_MICROSOFT, "jdbc:sqlserver://{1};databaseName={2}");
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_MICROSOFTWINAUTH, "jdbc:sqlserver://{1};databaseName={2};integratedSecurity=true");		
		// Placeholders in braces are cut out by tokenizing on "{" and "}", so the pieces between
		// them must not contain braces.
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_DB2_TYPE2, "jdbc:db2:{1}:" + "retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;");
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_DB2_TYPE4, "jdbc:db2://{1}/{2}:" + "retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;");
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_ORACLE, "jdbc:oracle:thin:@{1}:{2}" );
		// Named placeholders work the same as numbered ones because only token positions matter,
		// not the text inside the braces.
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_ORACLEADVANCED, "jdbc:oracle:thin:@{specifier}" );
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_SYBASE, "jdbc:sybase:Tds:{server}/{databaseName}");
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_DERBY, "jdbc:derby://{1}/{2}");
		m_DBConnProp.setProperty(DB_CONN_PREFIX + DB_INFORMIX, "jdbc:ids://{1}/{2}:" + "retrieveMessagesFromServerOnGetMessage=true;fullyMaterializeLobData=true;");
		
		// Database - Driver
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_MICROSOFT,	"com.microsoft.sqlserver.jdbc.SQLServerDriver");
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_MICROSOFTWINAUTH, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_ORACLE,			 	"oracle.jdbc.driver.OracleDriver");
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_DB2,							"com.ibm.db2.jcc.DB2Driver");
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_ORACLEADVANCED,	"oracle.jdbc.driver.OracleDriver");
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_SYBASE,				 	"com.sybase.jdbc2.jdbc.SybDriver");
		// This driver entry is only looked up; the test URL is built from the Derby template
		// above.
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_DERBY,				 		"org.apache.derby.jdbc.ClientDriver");
		// Informix is mapped to the same driver class as DB2.
		m_DBConnProp.setProperty(DB_DRIVER_PREFIX + DB_INFORMIX,					"com.ibm.db2.jcc.DB2Driver");
	}
	
	/**
	 * Initializes logging and resources, reads the MOB configuration and builds a connection task
	 * for each configured database appender.
	 *
	 * @param cfgapi		Configuration object which grants access to the configuration contents.
	 * @param feedback		Feedback object for results display in CFGAPI.
	 * @return		true if initialization succeeded, false otherwise.
	 */
	public boolean initialize(ICCLConfiguration cfgapi, ICnfgFeedback feedback) {
		// Set common logging class.
		VM.logger = new SHIPFLogger();
		// Set the secondary logger.
		VM.logger2 = L4Logger.createLogger();

		// Filled by initializeMOBParams and read afterwards by parseMOBInstances.
		List<Element>			instanceElementList = new ArrayList<Element>();
		
		try {
			initializeResources(feedback);
			initializeMOBParams(cfgapi, instanceElementList, feedback);
		}
		catch(Exception e){
			// Any failure while loading resources or reading the configuration ends initialization
			// without building tasks, so m_taskList stays null.
			return false;
		}

		// This has to go last: it needs the instances read above.
		return parseMOBInstances(instanceElementList, feedback);
	}

	/**
	 * Returns the connection tasks to be executed. If the parameter denotes the whole MOB configuration,
	 * all tasks are returned; otherwise only the tasks of the named database instance.
	 * @param parameter		Configuration node the test was started for.
	 * @param feedback 		Feedback object for results display in CFGAPI.
	 * @return 		List of ICnfgTask objects to be executed one by one.
	 */
	public ICnfgTask[] getTasks(String parameter, ICnfgFeedback feedback){
		ICnfgTask[] ret;
		List<ICnfgTask>	tmpList;
		String dbForTesting;
		int ii;

		// have the appenders been parsed?
		if( m_taskList == null ) {
			// Null here means initialize did not get as far as parsing, so there is nothing to
			// run.
			ret = null;
		}
		// is there an appender to test?
		else if(m_taskList.isEmpty() == true){
            // Index 1 is the message loaded from resource "2101".
            feedback.showInformational(m_testErrMsgString[1]);
            ret = null;
		}
		else {
			// c.) test all?
			if(isLocalConfigOrEnvironmentNode(parameter)) {
				ret = m_taskList.toArray(new ICnfgTask[m_taskList.size()]);
			}

			// d.) test one?
			else {
				DbConnTask aTask;

				StringTokenizer st = new StringTokenizer(parameter, "/");
				// With three path segments the first two are skipped and with more the first three,
				// so "a/b/db1" and "a/b/c/db1" select "db1"; with fewer segments the first one is taken.
				if(st.countTokens() >= 3) {
					for (ii=(st.countTokens() == 3 ? 1 : 0); ii<3; ii++) {
						st.nextToken();
					}
				}
				// Throws NoSuchElementException if the parameter holds no segment between slashes.
				dbForTesting = st.nextToken();
				tmpList = new ArrayList<ICnfgTask>();

				for(Iterator it = m_taskList.iterator(); it.hasNext();) {
					aTask = (DbConnTask)it.next();
					// Names are compared exactly, case included.
					if(dbForTesting.compareTo(aTask.getDBInstanceName()) == 0) {
						tmpList.add(aTask);
					}
				}
				ret = tmpList.toArray(new ICnfgTask[tmpList.size()]);
			}
		}
		return ret;
	}

	public void terminate(ICnfgFeedback feedback) {
		if(m_taskList != null) {
			Iterator it = m_taskList.iterator();
			while(it.hasNext()) {
				DbConnTask aTask = (DbConnTask)it.next();
				// Every task is cancelled, whether or not it was started.
				aTask.cancel(feedback);
			}
		}
	}

	/**
	 * Retrieves MOB_startup information from CCLConfig. Scans the tree and retrieves Configuration Database
	 * Connection info.
	 * @param	cclConfig		CCLConfig configuration object
	 * @throws	CCLConfigurationException
	 */
	private void initializeMOBParams(ICCLConfiguration cclConfig, List<Element>	instanceElementList, ICnfgFeedback feedback) throws CCLConfigurationException {
		Element	configElement = null;
		String	nameAttr = null;

		try {
			// Failure here is reported to the user and rethrown so initialize returns false.
			configElement = cclConfig.getValueElement( MOB_TAG, m_useCfgapiEncryption);
		}
		catch(CCLConfigurationException e) {
			// catch those without configuration
			VM.log(CLASS, 3, "Failed to read MOB startup parameters from ICCLConfiguration; error " + e.getMessage());
      		feedback.showError( m_testErrMsgString[0] );
			throw e;
		}
		if(null == configElement) {
			VM.log(CLASS, 3, "ICCLConfiguration returned no MOB startup parameters");
      		feedback.showError( m_testErrMsgString[0] );
			// A missing MOB element is treated like a read failure.
			throw new CCLConfigurationException(9);
		}

		if(null != instanceElementList) {
			// we start with the outer instances element
			for(Iterator op = configElement.elements(INSTANCES_TAG).iterator(); op.hasNext(); ) {
				Object obj = op.next();
				if(obj instanceof Element) {
					Element instancesElement = (Element) obj;
					// verify there is a name attribute inside our outer instances element
					// that it is the one we want.
					nameAttr = instancesElement.attributeValue(NAME_ATTR);
					// Only the first instances element named for the database appender is used;
					// the break stops at it.
					if(null != nameAttr && nameAttr.equals(CRN_DBMS_APPENDER_CLASS)) {
						for(Iterator ip = instancesElement.elements(INSTANCE_TAG).iterator(); ip.hasNext(); ) {
							// Each instance element inside our outer instances element represents a database.
							instanceElementList.add((Element)ip.next());
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Parses instances. Each active database should end up as an appender task.
	 * @param	instanceElementList		instance elements read from the configuration
	 * @return true/false depending upon status of parsing.
	 */
		private boolean parseMOBInstances(List<Element>	instanceElementList, ICnfgFeedback feedback) {
		Element 				dbInstanceElement;
		String				nameAttr = null, classAttr = null;

		// The caller always passes a list, so an empty configuration reaches the loop and yields
		// an empty task list, not this warning.
		if(null == instanceElementList) {
			// instance(s) not found
	       	VM.log(CLASS, 2, "Logging DB Connection Test: No appenders defined");
	       	feedback.showWarning(m_testErrMsgString[1]);
			return false;
		}

		// Replaced on each parse, so earlier tasks are dropped.
		m_taskList = new ArrayList<DbConnTask>();

		for(Iterator op = instanceElementList.iterator(); op.hasNext(); ) {
			dbInstanceElement = (Element) op.next();

			// verify there are class and name attributes inside our instance element.
			classAttr = dbInstanceElement.attributeValue(CLASS_ATTR);
			nameAttr = dbInstanceElement.attributeValue(NAME_ATTR);
			// Instances without both class and name are skipped without any message.
			if(null != classAttr && null != nameAttr) {
				// find what's interesting to know (e.g. details to connect to the db)
      			this.parseJDBCConnProps(dbInstanceElement, m_taskList, feedback, nameAttr);
			}
		}
		return true;
	}

	private boolean parseJDBCConnProps(Element dbInstanceElement, List<DbConnTask> taskList, ICnfgFeedback feedback, String dbInstanceName) {
		Element dbInstanceParameterElement;
		Element dbInstanceParameterValueElement;
		Element	credentialElement;
		Element	valueElement;
		List	propertieesElementList;
		// The class attribute selects the driver and URL template by exact key, so its case must
		// match the property names.
		String databaseType = dbInstanceElement.attributeValue(CLASS_ATTR); // to be used to find appropriate database connection-URL
		String	nameAttr = null;
		String serverHost = "";
		String databaseSpecifier = "";
		String dbUser = "";
		String dbPassword = "";
		String dbName = "";
		String dbDriver = "";
		String dbConnectionString = "";
		String dbConnectionStringUpd = "";
		String dbTrustServerCertificate = "";
		
		int dbType = 0;
		boolean	sslEnabled = false;
		boolean trustServerCertificate  = false;
		// The task is only added to the list once every check below passes.
		DbConnTask connTask = new DbConnTask();
		
		connTask.setDBInstanceName(dbInstanceName);
		
		// get parameters (i.e. values) (there should be 1 or more)
		for(Iterator ip = dbInstanceElement.elements(PARAMETER_TAG).iterator(); ip.hasNext(); ) {
			Object obj = ip.next();
			if(!(obj instanceof Element)) {
				continue;
			}
			dbInstanceParameterElement = (Element) obj;

			nameAttr = dbInstanceParameterElement.attributeValue(NAME_ATTR);
			if(null == nameAttr) {
				continue;
			}

			valueElement = dbInstanceParameterElement.element(VALUE_TAG);

			// find the interesting one
			if(nameAttr.equalsIgnoreCase("user")) {
				// A user parameter without value or credential child throws NullPointerException
				// here.
				credentialElement = valueElement.element("credential");
				dbUser = credentialElement.elementText("username");
				connTask.setDBUser(dbUser);
				dbPassword = credentialElement.elementText("password");		
				connTask.setDBPassword(dbPassword);
			} else if(nameAttr.equalsIgnoreCase("server")) {
				serverHost = valueElement.getText();
			} else if(nameAttr.equalsIgnoreCase("name")) {
				dbName = valueElement.getText();
			} else if(nameAttr.equalsIgnoreCase("specifier")) {
				databaseSpecifier = valueElement.getText();
			} else if(nameAttr.equalsIgnoreCase("servicename")) {
				// Service name and name write the same field, so whichever comes last wins.
				dbName = valueElement.getText();
			} else if(nameAttr.equalsIgnoreCase("SSLencryptionEnabled")) {
				String enabled = valueElement.getTextTrim();
				if (enabled != null) {
					sslEnabled = Boolean.parseBoolean(enabled);
				}
			} else if(nameAttr.equalsIgnoreCase("advancedProperties")) {
				// The name variable is reused for inner properties, which is fine because the
				// outer loop reads it again for the next parameter.
				propertieesElementList = valueElement.elements();
				for(Iterator ipl = propertieesElementList.iterator(); ipl.hasNext(); ) {
					dbInstanceParameterValueElement = (Element) ipl.next();
					nameAttr = dbInstanceParameterValueElement.attributeValue(NAME_ATTR);
					if( null != nameAttr && nameAttr.equalsIgnoreCase("trustServerCertificate") ) {
						Element propValueElement = dbInstanceParameterValueElement.element(VALUE_TAG);
						dbTrustServerCertificate = propValueElement.getTextTrim();
						if (dbTrustServerCertificate != null) {
							trustServerCertificate = Boolean.parseBoolean(dbTrustServerCertificate);
						}
					}
				}
			}
		}
		
		// Action
        connTask.setDBName(dbName);
		// Looked up before the URL, so an unknown class fails here with the driver message.
		dbDriver = m_DBConnProp.getProperty(DB_DRIVER_PREFIX + databaseType);
		connTask.setDBDriver(dbDriver);
 		if(null == dbDriver) {
  			// there's no driver!
        	VM.log(CLASS, 2, databaseType + " driver listing is missing ");
        	feedback.showWarning(m_testErrMsgString[2] + databaseType);
  			return false;
  		} else {
        	VM.log(CLASS, 0, "Setting DB Driver to: " + dbDriver);
        }
		
 		// and now adapt the URL to be Tested
 		if(databaseType.equalsIgnoreCase(DB_DB2)) {
          	// DB2 without a server uses the local type 2 URL, which has no host part.
          	if (serverHost.length() == 0) { // a local db2
            	dbConnectionString = m_DBConnProp.getProperty(DB_CONN_PREFIX + DB_DB2_TYPE2);
            	dbType = Db2DB_Type2;
			}
	        else { //over TCP/IP
				dbConnectionString = m_DBConnProp.getProperty(DB_CONN_PREFIX + DB_DB2_TYPE4);
				dbType = Db2DB_Type4;
			}
		} else {
			dbConnectionString = m_DBConnProp.getProperty(DB_CONN_PREFIX + databaseType);
		}

		// Check for null.
		if(null == dbConnectionString) {
			// it's not there!
	        VM.log(CLASS, 2, databaseType + " connection string listing is missing ");
	  		  feedback.showWarning(m_testErrMsgString[3] + databaseType);
			    return false;
		}

		StringTokenizer st = new StringTokenizer(dbConnectionString, "{}", false);
		int noOfTokens = st.countTokens();
		String token = "";
		// A template with no placeholder would throw on the next nextToken call.
		dbConnectionStringUpd = st.nextToken(); // 1st token is always JDBC string - no changes
		token = st.nextToken(); // 2nd token is the first placeholder
        VM.log(CLASS, 2, "ConfigTest received databaseType: " + databaseType + " dbConnectionString: " + dbConnectionString);
		// MSSQL case 
		if(databaseType.equalsIgnoreCase("microsoft") && noOfTokens == 4) {
	            dbType = MSSQLDB;
	              
	            if (serverHost.length() == 0) {
	    	          // 'Server URL' is not specified.
	    	          VM.log(CLASS, 2, "ConfigTest failed to read the database server and port from CFGAPI");
	    	          feedback.showWarning(m_testErrMsgString[4]);
					    return false;
	            } else {
	                dbConnectionStringUpd += serverHost;
	            }
				// 3rd token precedes the database name
				token = st.nextToken();
				// The template's third token is ";databaseName=", then the fourth placeholder is
				// replaced by the name.
				dbConnectionStringUpd += token + dbName;
				connTask.setTrustServerCertificate( dbTrustServerCertificate );
		} else if(databaseType.equalsIgnoreCase("microsoftwinauth") && noOfTokens == 5) {
		            dbType = MSSQLWinAuthDB;
		              
		            if (serverHost.length() == 0) {
		    	          // 'Server URL' is not specified.
		    	          VM.log(CLASS, 2, "ConfigTest failed to read the database server and port from CFGAPI");
		    	          feedback.showWarning(m_testErrMsgString[4]);
						    return false;
		            } else {
		                dbConnectionStringUpd += serverHost;
		            }
					// 3rd token precedes the database name
					token = st.nextToken();
					dbConnectionStringUpd += token + dbName;
					// skip the {2} placeholder; 5th token is plain text (no change)
					token = st.nextToken();
					// The first call consumes the second placeholder, the second one the trailing
					// text.
					token = st.nextToken();
					dbConnectionStringUpd += token;
					connTask.setTrustServerCertificate( dbTrustServerCertificate );
		
		// Oracle case 
		} else if(databaseType.equalsIgnoreCase("oracle") && noOfTokens == 4) {
			dbType = OracleDB;
			dbConnectionStringUpd += serverHost; // 2nd token is {server}
			// 3rd token is ':'
			token = st.nextToken();
			dbConnectionStringUpd += token+dbName; // 4th token is {name}
		// OracleAdvanced case
		} else if(databaseType.equalsIgnoreCase("oracleadvanced") && noOfTokens == 2) {
			dbType = OracleAdvancedDB;
			dbConnectionStringUpd += databaseSpecifier; // 2nd token is {specifier}
		
		// Sybase case
		} else if(databaseType.equalsIgnoreCase("sybase") && noOfTokens == 4) {
            dbType = SybaseDB;
            if (serverHost.length() == 0) {
    	        // 'Server URL' is not specified.
    	        VM.log(CLASS, 2, "ConfigTest failed to read the database server and port from CFGAPI");
    	        feedback.showWarning(m_testErrMsgString[4]);
                return false;
            }
            // 2nd token as serverHost
 			dbConnectionStringUpd += serverHost;
            //3rd token is '/'
            token = st.nextToken();
            dbConnectionStringUpd += token+dbName; // 4th token as database name
			    
		// Derby case 
		} else if(databaseType.equalsIgnoreCase("derby") && noOfTokens == 4) {
            dbType = DerbyDB;
            if (serverHost.length() == 0) {
    	        // 'Server URL' is not specified.
    	        VM.log(CLASS, 2, "ConfigTest failed to read the database server and port from CFGAPI");
    	        feedback.showWarning(m_testErrMsgString[4]);
                return false;
            }
            // 2nd token as serverHost
 			dbConnectionStringUpd += serverHost;
            //3rd token is '/'
            token = st.nextToken();
            dbConnectionStringUpd += token+dbName; // 4th token as database name
			    
		// Informix case 
		} else if(databaseType.equalsIgnoreCase("informix") && noOfTokens == 5) {
		            dbType = InformixDB;
		              
		            if (serverHost.length() == 0) {
		    	          // 'Server URL' is not specified.
		    	          VM.log(CLASS, 2, "ConfigTest failed to read the database server and port from CFGAPI");
		    	          feedback.showWarning(m_testErrMsgString[4]);
						    return false;
		            } else {
		                dbConnectionStringUpd += serverHost;
		            }
					// 3rd token is '/', followed by the database name
					token = st.nextToken();
					dbConnectionStringUpd += token + dbName;
					// skip the {2} placeholder; 5th token is passed as is
					token = st.nextToken();
					token = st.nextToken();
					dbConnectionStringUpd += token;
					
		// DB2 case
		} else if(dbType == Db2DB_Type2 && noOfTokens == 3) { //{1}:
			// The local DB2 URL takes the database name where the template has its first
			// placeholder.
			dbConnectionStringUpd += dbName; // 2nd token as database name
			token = st.nextToken(); // 3th token is passed as is
			dbConnectionStringUpd += token;
		} else if(dbType == Db2DB_Type4 && noOfTokens == 5) { //{1}/{2}
			 // 2nd token is {server}
			dbConnectionStringUpd += serverHost;
			// 3th token is '/'
			token = st.nextToken();
			dbConnectionStringUpd += token + dbName;// 4th token as database name
			// skip the {2} placeholder; 5th token is passed as is
			token = st.nextToken();
			token = st.nextToken();
			dbConnectionStringUpd += token;
		} else {
			// there's nothing valid!
            VM.log(CLASS, 2, "ConfigTest has corrupted entry for " + databaseType + "type:" + dbType + dbConnectionString + noOfTokens + " connection string");
			// No user feedback is shown here, only a log entry.
			return false;
		}
		
		// SSL options are appended after the URL is built; Oracle, Sybase, Derby and
		// OracleAdvanced get none.
		if (sslEnabled) {
			if (databaseType.equalsIgnoreCase(DB_DB2)) {
				// DB2 and Informix templates end with ";", so the option appends as another
				// property.
				dbConnectionStringUpd += "sslConnection=true;";
			} else if (databaseType.equalsIgnoreCase(DB_MICROSOFT)) {
				// The SQL Server URLs have no trailing ";", so the option starts with one.
				dbConnectionStringUpd += ";encrypt=true;trustServerCertificate=false";
			} else if (databaseType.equalsIgnoreCase(DB_MICROSOFTWINAUTH)) {
				dbConnectionStringUpd += ";encrypt=true;trustServerCertificate=false";
			} else if (databaseType.equalsIgnoreCase(DB_INFORMIX)) {
				dbConnectionStringUpd += "sslConnection=true;";
			}
			
		}
		
		connTask.setDBType(dbType);
		connTask.setDBURL(dbConnectionStringUpd);
		taskList.add(connTask);
	  	      
		
		return true;
	}
	private void initializeResources(ICnfgFeedback feedback) throws Exception  {
		//Initialize the SERes with the resource file locations.
		SERes.initialize(new String[] {"../webapps/p2pd/WEB-INF/classes/mobile", "../shared/res/shared"});

		// Indices 0 to 6 hold resources "2100" to "2106"; code elsewhere indexes by position.
		m_testErrMsgString = new String[7];
		try{
			m_testErrMsgString[0] = SERes.singleton.getString("2100", Locale.getDefault());
			m_testErrMsgString[1] = SERes.singleton.getString("2101", Locale.getDefault());
			m_testErrMsgString[2] = SERes.singleton.getString("2102", Locale.getDefault());
			m_testErrMsgString[3] = SERes.singleton.getString("2103", Locale.getDefault());
			m_testErrMsgString[4] = SERes.singleton.getString("2104", Locale.getDefault());
			m_testErrMsgString[5] = SERes.singleton.getString("2105", Locale.getDefault());
			m_testErrMsgString[6] = SERes.singleton.getString("2106", Locale.getDefault());
		
			m_taskLabel = SERes.singleton.getString("CONFIGTEST_LABEL", Locale.getDefault());
			m_taskDesc = SERes.singleton.getString("CONFIGTEST_DESC", Locale.getDefault());
		}
		catch(Exception e){
				feedback.showError( e.getMessage() );
			throw e;
		}
	}

	/**
	 * Check if parameter is an MOB string (or anything else).
	 * 
	 * @param parameter attribute to check
	 * @return 		true, if it is a MOB string (or so)
	 */
	private boolean isLocalConfigOrEnvironmentNode(String parameter) {
		// Any parameter not containing the MOB tag at all also counts as a request to test
		// everything.
		return (null == parameter || parameter.length() == 0||parameter.endsWith(MOB_TAG) || -1 == parameter.indexOf(MOB_TAG));
	}

}
