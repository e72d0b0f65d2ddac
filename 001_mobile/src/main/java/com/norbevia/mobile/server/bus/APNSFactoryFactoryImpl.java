/*
 * Default implementation that builds an APNSFactory by passing the five arguments straight to its
 * constructor, with no checks or caching.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.apns.APNSFactory;
import com.norbevia.mobile.server.mail.IMailer;

public class APNSFactoryFactoryImpl implements APNSFactoryFactory {

	@Override
	public APNSFactory createApnsFactory(IC8Configuration c8Config,
			IConfiguration config, IMobileDatabase db, CAMFactory camFactory,
			IMailer mailer) {
		// Each call makes a fresh instance, so no state is shared between results.
		APNSFactory apnsFactory = new APNSFactory(c8Config, config, db,
				camFactory, mailer);
		return apnsFactory;
	}

}
