/*
 * Abstracts how an APNSFactory is built from configuration, database, CAMFactory and mailer, so
 * callers get one through this interface instead of calling its constructor.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.apns.APNSFactory;
import com.norbevia.mobile.server.mail.IMailer;

public interface APNSFactoryFactory {

	APNSFactory createApnsFactory(IC8Configuration c8Config,
			IConfiguration config, IMobileDatabase db, CAMFactory camFactory,
			IMailer mailer);

}
