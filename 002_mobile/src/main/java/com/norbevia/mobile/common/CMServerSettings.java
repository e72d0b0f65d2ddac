/*
 * Holds the string keys under which server settings are looked up, grouped by area. Some keys have
 * their default values declared next to them as separate int, boolean or String constants. Most
 * keys are dotted "Area.Name" strings, while the preview, driver and connection keys are
 * upper-case words joined by underscores. A few constants are value strings that sit beside a key
 * rather than keys themselves. The class has no methods or state.
 */
package com.norbevia.mobile.common;

public class CMServerSettings
{
  /**
   * Host, port and host count keys for the MDS group, with no defaults declared here.
   */
  public static final String MDS_HOST                                          = "MDS.Host";
  public static final String MDS_PORT                                          = "MDS.Port";
  public static final String MDS_HOST_COUNT                                    = "MDS.HostCount";

  /**
   * Preview rendering keys for font, font size, page width, page height and painter, all in the
   * bare upper-case style.
   */
  public static final String PREVIEW_FONT                                      = "PREVIEW_FONT";
  public static final String PREVIEW_FONT_SIZE                                 = "PREVIEW_FONT_SIZE";
  public static final String PREVIEW_PAGE_WIDTH                                = "PREVIEW_PAGE_WIDTH";
  public static final String PREVIEW_PAGE_HEIGHT                               = "PREVIEW_PAGE_HEIGHT";
  public static final String PREVIEW_PAINTER                                   = "PREVIEW_PAINTER";

  /**
   * Driver class and connection URL keys for the JSQL connection, plus a separate URL key for
   * trusted connections.
   */
  public static final String JSQL_DRIVER_CLASS                                 = "JSQL_DRIVER_CLASS";
  public static final String JSQL_CONNECTION_URL                               = "JSQL_CONNECTION_URL";
  public static final String JSQL_TRUSTED_CONNECTION_URL                       = "JSQL_TRUSTED_CONNECTION_URL";

  /**
   * Key for an SSL connection option; this class fixes no value format for it.
   */
  public static final String CONNECTION_OPTION_SSL                             = "CONNECTION_OPTION_SSL";

  /**
   * Each database group pairs a driver class key with one or more connection URL keys. Oracle has
   * a second, advanced pair, and DB2 has separate type 2 and type 4 URL keys.
   */
  public static final String ORACLE_DRIVER_CLASS                               = "ORACLE_DRIVER_CLASS";
  public static final String ORACLE_CONNECTION_URL                             = "ORACLE_CONNECTION_URL";
  public static final String ORACLE_ADVANCED_DRIVER_CLASS                      = "ORACLE_ADVANCED_DRIVER_CLASS";
  public static final String ORACLE_ADVANCED_CONNECTION_URL                    = "ORACLE_ADVANCED_CONNECTION_URL";
  public static final String DB2_DRIVER_CLASS                                  = "DB2_DRIVER_CLASS";
  public static final String DB2_CONNECTION_URL_TYPE2                          = "DB2_CONNECTION_URL_TYPE2";
  public static final String DB2_CONNECTION_URL_TYPE4                          = "DB2_CONNECTION_URL_TYPE4";

  /**
   * Informix follows the same pattern of one driver class key and one URL key.
   */
  public static final String INFORMIX_DRIVER_CLASS                             = "INFORMIX_DRIVER_CLASS";
  public static final String INFORMIX_CONNECTION_URL                           = "INFORMIX_CONNECTION_URL";

  /**
   * Debug switches share the "Debug." prefix and cover reloading web resource files, dumping bus
   * messages, temporary file storage, persisting the content package, prompt compression and
   * output details.
   */
  public static final String DEBUG_ALWAYS_RELOAD_WEB_RESOURCES                 = "Debug.AlwaysReloadWebResourceFiles";
  public static final String DEBUG_DUMP_BUS_MESSAGES                           = "Debug.DumpBusMessages";
  public static final String DEBUG_FILE_TEMP_STORAGE                           = "Debug.FileTempStorage";
  public static final String DEBUG_PERSIST_CONTENT_PACKAGE                     = "Debug.PersistMobileContentPackage";
  public static final String DEBUG_PROMPT_COMPRESSION                          = "Debug.PromptCompression";
  public static final String DEBUG_OUTPUT_DETAILS                              = "Debug.OutputDetails";

  /**
   * These three keys use the bare upper-case style and have no default or unit declared here.
   */
  public static final String FILE_AGE                                          = "FILE_AGE";
  public static final String MAX_IMAGE_SIZE                                    = "MAX_IMAGE_SIZE";
  public static final String MAX_SEARCH_COUNT                                  = "MAX_SEARCH_COUNT";

  /**
   * Key for the validation switch.
   */
  public static final String VALIDATION_ENABLED                                = "Validation.Enabled";

  /**
   * Key for the largest database blob chunk size; no unit is given here.
   */
  public static final String DATABASE_MAX_BLOB_CHUNK_SIZE                      = "Database.MaxBlobChunkSize";

  /**
   * Pool size key, paired with MAX_POOL_SIZE_DEFAULT on the next line.
   */
  public static final String MAX_POOL_SIZE_KEY                                 = "Database.MaxConnectionPoolSize";
  public static final int    MAX_POOL_SIZE_DEFAULT                             = 5;

  /**
   * The key string names seconds as the unit for the pool wait, and the default paired with it is
   * 0.
   */
  public static final String MAX_POOL_WAIT                                     = "Database.MaxConnectionPoolWaitSeconds";
  public static final int    MAX_POOL_WAIT_DEFAULT                             = 0;

  /**
   * Device expiry interval key, given in days according to the key string.
   */
  public static final String DATABASE_DEVICE_EXPIRY_INTERVAL_DAYS              = "Database.DeviceExpiryIntervalDays";

  /**
   * Both thread pool keys, the maximum size and the task ratio, have an int default of 20.
   */
  public static final String SETTING_THREAD_POOL_MAX_SIZE                      = "ThreadPool.MaxSize";
  public static final int    SETTING_THREAD_POOL_MAX_SIZE_DEFAULT              = 20;
  public static final String SETTING_THREAD_POOL_TASK_RATIO                    = "ThreadPool.TaskRatio";
  public static final int    SETTING_THREAD_POOL_TASK_RATIO_DEFAULT            = 20;

  /**
   * This group holds a production-server flag with a boolean default, then the host, the port with
   * an int default, the certificate file and the certificate password. Only the name of the
   * password key lives here, not a password.
   */
  public static final String APN_PRODUCTION                                    = "ApplePushNotification.ProductionServer";
  public static final boolean APN_PRODUCTION_DEFAULT                           = true;
  public static final String APN_HOST                                          = "ApplePushNotification.Host";
  public static final String APN_PORT                                          = "ApplePushNotification.Port";
  public static final int    APN_PORT_DEFAULT                                  = 2195;
  public static final String APN_CERTIFICATE_FILE                              = "ApplePushNotification.CertificateFile";
  public static final String APN_CERTIFICATE_PASSWORD                          = "ApplePushNotification.CertificatePassword";

  /**
   * Storage encryption key for the SWT cache; its counterpart CACHE_IOS_STORAGE_ENC appears
   * further down.
   */
  public static final String CACHE_SWT_STORAGE_ENC                             = "Cache.SWTStorageEncryption";

  public static final String DEWPOINT_PATH_MATCH_TERM                          = "Dewpoint.PathMatchTerm";

  /**
   * REPORTS_RUNNERSERVICE is the key, and the three constants after it are plain value strings
   * grouped under its name, not keys.
   */
  public static final String REPORTS_RUNNERSERVICE                             = "Reports.RegularRunnerService";
  public static final String REPORTS_RUNNERSERVICE_CMS                         = "cms";
  public static final String REPORTS_RUNNERSERVICE_VIEWER                      = "viewer";
  public static final String REPORTS_RUNNERSERVICE_RSVP                        = "rsvp";
  /**
   * The key string names bytes as the unit of this message size limit.
   */
  public static final String REPORTS_SWTMAXMESSAGESIZEBYTES                    = "Reports.SWTMaxMessageSizeBytes";

  /**
   * DEFAULT_FIDELITY_PLATFORMS is a comma-and-space separated list of two platform codes that also
   * appear as PLATFORM_IOS and PLATFORM_WEBAPP in CMSessionCookie.
   */
  public static final String REPORT_FIDELITY_PLATFORMS                         = "Reports.FidelityPlatforms";
  public static final String DEFAULT_FIDELITY_PLATFORMS                        = "IOS, WEBAPP";         
  
  public static final String REPORTS_CONNECTED_NORBEVIA_WORKSPACE                = "Reports.ConnectedNorbeviaWorkspace";
  /**
   * The session timeout, service cleanup interval, admin notification and notification recipient
   * keys carry no default or unit in this class.
   */
  public static final String SESSION_INACTIVITY_TIMEOUT                        = "Session.InactivityTimeout";                         
  public static final String SERVICE_CLEANUP_INTERVAL                          = "Service.CleanupInterval";                           
  public static final String ADMIN_SEND_GENERAL_NOTIFICATIONS                  = "Admin.SendAdminNotifications";                      
  public static final String NOTIFICATION_ADMIN_RECIPIENTS                     = "Notification.AdminRecipients";
  public static final String NOTIFICATION_SUBJECT                              = "Notification.Subject";
  /**
   * Report blob keys for the batch size and for committing combined resource blobs.
   */
  public static final String REPORTS_BLOB_BATCHSIZE                            = "Reports.BlobBatchSize";                             
  public static final String REPORTS_COMBINED_RESOURCE_BLOB_COMMIT             = "Reports.CombinedResourceBlobCommit";                
  public static final String PORTAL_CONSUMER_ROOT                              = "Portal.ConsumerRoot";                               
  /**
   * Both duration keys, for leases and the credential cache, name hours in their key strings.
   */
  public static final String LEASE_DURATION_HOURS                              = "Lease.DurationHours";                               
  public static final String CREDENTIAL_CACHE_DURATION_HOURS                   = "CredentialCache.DurationHours";                     
  public static final String SCHEDULER_CLIENT_TOLERANCE_HOURS                  = "Scheduler.ClientToleranceHours";                    
  /**
   * Holds the same string as SCHEDULER_CLIENT_TOLERANCE_HOURS, so both constants name one setting.
   */
  public static final String SCHEDULE_UPDATE_FREQ                              = "Scheduler.ClientToleranceHours";                    
  /**
   * The key string names minutes as the unit.
   */
  public static final String SCHEDULE_MAX_LATE_SCHEDULE_MINS                   = "Scheduler.MaxLateScheduleMinutes";                  
  /**
   * Report limits for the maximum page count and, on the next line, the maximum age in days.
   */
  public static final String REPORT_MAX_PAGES                                  = "Reports.MaxPages";                                  
  public static final String REPORTS_MAX_AGE_DAYS                              = "Reports.MaxAgeDays";                                
  /**
   * Threshold key in hours for rerunning a drill target based on an age difference, per its key
   * string.
   */
  public static final String DRILLTARGET_AGE_DIFFERENCE_RERUN_THRESHOLD_HOURS  = "DrillTarget.AgeDifferenceReRunThresholdHours";
  /**
   * HTML5 prompt flag key, paired with a boolean default of true.
   */
  public static final String PROMPT_USE_HTML5_FLAG                             = "Reports.HTML5PromptsFlag"; 
  public static final boolean PROMPT_USE_HTML5_FLAG_DEFAULT                    = true; 
  /**
   * Switches for client screen capture and for C11 regular reports.
   */
  public static final String CLIENT_ENABLE_SCREEN_CAPTURE                      = "Client.EnableScreenCapture";                        
  public static final String MOBILE_ENABLE_C11_REGULAR_REPORTS                 = "Mobile.EnableC11RegularReports";                    
  /**
   * The //$NON-NLS-1$ marker flags the literal as not needing translation.
   */
  public static final String CLIENT_WEBCONTENT_ROOT                            = "Client.WebContentRoot";                             //$NON-NLS-1$
  public static final String REPORTS_BLACKBERRYMAXMESSAGESIZEBYTES             = "Reports.BlackBerryMaxMessageSizeBytes";
  /**
   * The key string names megabytes as the unit, unlike the byte-based message size keys.
   */
  public static final String REPORTS_MOBILECLIENTMAXREPORTOUTPUTSIZEMEGABYTES  = "Reports.MobileClientMaxReportOutputSizeMegabytes";   
  /**
   * Security code keys for a session timeout in seconds and a maximum count of login attempts.
   */
  public static final String CACHE_IOS_STORAGE_ENC                             = "Cache.IOSStorageEncryption";                        
  public static final String SECURITY_CODE_SESSION_TIMEOUT_SECONDS             = "SecurityCode.SessionTimeoutSeconds";                
  public static final String SECURITY_CODE_MAX_LOGIN_ATTEMPTS                  = "SecurityCode.MaxLoginAttempts";                     
  
  /**
   * More keys in the same notification group: email, level with a String default, check frequency
   * in hours with an int default, feedback interval in hours, and expired threshold in days with
   * an int default.
   */
  public static final String APN_NOTIFICATION_EMAIL                            = "ApplePushNotification.NotificationEmail";           
  public static final String APN_LEVEL                                         = "ApplePushNotification.Level";  
  public static final String APN_LEVEL_DEFAULT                                 = "Name";
  public static final String APN_CHECK_FREQUENCY                               = "ApplePushNotification.CheckFrequencyHours"; 
  public static final int APN_CHECK_FREQUENCY_DEFAULT                                  = 24; 
  public static final String APN_FEEDBACK_INTERVAL_HOURS                       = "ApplePushNotification.FeedBackIntervalHours";       
  public static final String APN_EXPIRED_THRESHOLD                             = "ApplePushNotification.ExpiredThresholdDays";  
  public static final int APN_EXPIRED_THRESHOLD_DEFAULT = 14;     
  
  /**
   * Location keys: one switch for hot GPS and the Jsr179 group for cost, power consumption, and
   * horizontal and vertical accuracy, with no value ranges set here.
   */
  public static final String LOCATION_ENABLE_HOTGPS                            = "Location.EnableHotGPS";                             
  public static final String JSR179_COST_ALLOWED                               = "Jsr179.CostAllowed";                                
  public static final String JSR179_POWER_CONSUMPTION                          = "Jsr179.PowerConsumption";                           
  public static final String JSR179_HORIZONTAL_ACCURACY                        = "Jsr179.HorizontalAccuracy";                         
  public static final String JSR179_VERTICAL_ACCURACY                          = "Jsr179.VerticalAccuracy";                           
  
  /**
   * Key for the report email subject line.
   */
  public static final String EMAIL_SUBJECT_LINE                                = "Reports.EmailSubjectLine";                          
  
  /**
   * WEB_APP_THUMBNAILS and SKINS_FEATURE are each followed by two value strings, one for off and
   * one for on.
   */
  public static final String WEB_APP_THUMBNAILS                                = "WebApp.Thumbnails";
  public static final String THUMBS_OFF                                        = "thumbsOff";
  public static final String THUMBS_ON                                         = "thumbsOn";
  
  /**
   * Here the key string and its values say themes where the constant names say skins.
   */
  public static final String SKINS_FEATURE                                     = "Themes.Feature";                                   
  public static final String SKINS_OFF                                         = "themesOff";                                         //$NON-NLS-1$
  public static final String SKINS_ON                                          = "themesOn";                                         //$NON-NLS-1$
  
  /**
   * Switch key for incremental page delivery.
   */
  public static final String REPORTS_INCREMENTAL_PAGE_DELIVERY_ENABLE          = "Reports.IncrementalPageDeliveryEnabled";
  
  /**
   * Key for the server's gateway URI.
   */
  public static final String GATEWAY_URI                                       = "Server.GatewayURI";
  
  
  /**
   * Unlike its neighbours, this holds a bare number string rather than a dotted key.
   */
  public static final String RIM_PUSH_DEVICE_PORT                              = "100";
  /**
   * Keys for the server time and the server URL list.
   */
  public static final String TIME                                              = "Server.Time";
  public static final String URLS   						                           = "Server.URLs";
 
  /**
   * Synchronization keys for an enabled switch and a started marker.
   */
  public static final String SYNCHRONIZATION_ENABLED                       	   = "Synchronization.Enabled";
  public static final String SYNCHRONIZATION_STARTED                           = "Synchronization.Started";
}
