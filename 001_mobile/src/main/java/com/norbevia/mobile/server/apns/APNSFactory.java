package com.norbevia.mobile.server.apns;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMServerSettings;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.mail.IMailer;
import com.norbevia.mobile.vm.VM;

import java.io.File;

/**
 * APNS Factory
 * 
 * Builds the iOS push notification objects from the ApplePushNotification.* settings:
 * Host and Port of the push notification server (by default Apple's production or sandbox
 * gateway, chosen by ProductionServer), CertificateFile (a PKCS#12 file, relative to the
 * configuration directory unless absolute; empty for plain TCP) and CertificatePassword.
 * 
 *
 */
public class APNSFactory
{
	private static final Class<APNSFactory> CLASS = APNSFactory.class;

	public static final String PRODUCTION_HOST = "gateway.push.apple.com";
	public static final String SANDBOX_HOST = "gateway.sandbox.push.apple.com";

	private final IC8Configuration c8Config;
	private final IConfiguration config;

	/**
	 * The database, CAM factory and mailer are not needed to reach the push notification server.
	 */
	public APNSFactory( IC8Configuration c8Config, IConfiguration config, IMobileDatabase db, CAMFactory camFactory, IMailer mailer )
	{
		this.c8Config = c8Config;
		this.config = config;
	}

	public IAPNSFacade createFacade()
	{
		// ProductionServer only picks the default host. An explicit Host setting wins over it.
		boolean production = config.getBoolean( CMServerSettings.APN_PRODUCTION, CMServerSettings.APN_PRODUCTION_DEFAULT );
		String host = config.getString( CMServerSettings.APN_HOST, production ? PRODUCTION_HOST : SANDBOX_HOST );
		int port = config.getInt( CMServerSettings.APN_PORT, CMServerSettings.APN_PORT_DEFAULT );
		VM.log( CLASS, 1, "push notification server: " + host + ":" + port );
		// One socket per facade, shared by all of its sends.
		return new APNSFacade( createSocket(), host, port );
	}

	public IAPNSSocket createSocket()
	{
		String certificateFile = config.getString( CMServerSettings.APN_CERTIFICATE_FILE, "" );
		// Example: "apns.p12" becomes a path under the configuration directory. An absolute path
		// is kept as is, and an empty value stays empty, which gives plain TCP.
		if( certificateFile.length() > 0 && !new File( certificateFile ).isAbsolute() )
			certificateFile = new File( c8Config.getConfigurationDirectory(), certificateFile ).getPath();
		// The password is empty when unset.
		return new APNSSocket( certificateFile, config.getString( CMServerSettings.APN_CERTIFICATE_PASSWORD, "" ) );
	}

	public IAPNSPayloadManager createPayloadManager()
	{
		// A new manager per call; it holds no state.
		return new APNSPayloadManager();
	}
}
