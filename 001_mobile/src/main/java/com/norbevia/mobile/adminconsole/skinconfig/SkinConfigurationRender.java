package com.norbevia.mobile.adminconsole.skinconfig;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.mobile.adminconsole.PortletHTMLReader;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Renders the skin configuration page.
 * 
 */
public class SkinConfigurationRender extends Stage
{

	/**
	 * The constructor.
	 * 
	 * @param logger
	 *            the service logger for this stage.
	 */
	public SkinConfigurationRender(ServiceLogger logger)
	{
		super(logger);

		// Localization
		SERes.initialize(new String[]
		{ "../webapps/p2pd/WEB-INF/classes/mobile", CCLConfigurationUtils.resolveEffectivePath("../configuration") + "/../webapps/p2pd/WEB-INF/classes/mobile" });
	}

	/**
	 * Since there is no need for this stage to be used for sharing previous result as a parameter,
	 * this method always return false.
	 */
	public boolean canShare()
	{
		return false;
	}

	/**
	 * Retrieves a localized string for the provided messageId, falling back to English if no
	 * string is found for the given Locale.
	 * 
	 * @param messageId
	 *            the id of the String to be retrieved.
	 * @param productLocale
	 *            the target Locale for which String values are to be returned.
	 * @return the localized String.
	 */
	private String getLocalizedString(String messageId, Locale productLocale)
	{
		// Equality with messageId means nothing was found, so English is tried next.
		String localizedValue = SERes.singleton.getString(messageId, productLocale);
		if (localizedValue.equals(messageId))
		{
			// Nothing found for the requested Locale, so fall back to English.
			localizedValue = SERes.singleton.getString(messageId, new Locale("en"));
		}
		return localizedValue;
	}

	/**
	 * Reads the skin configuration page markup and adds it to the fragment.
	 * 
	 * @param stageContext
	 *            The executing StageContext.
	 */
	protected void executeImpl(StageContext stageContext) throws PipelineException
	{
		// The gateway URL and product locale are handed to the reader for the markup it produces.
		String gatewayUrl = stageContext.getEnv().getGatewayURI();
		InputStream inputStreamObject = stageContext.getEnv().getResourceAsStream(1, "/mobileAdmin/skinConfig/skinConfigPageMarkup.htm");
		try
		{
			// Assumes preferences are present; unlike the server page there is no fallback to
			// English here.
			String localeStr = stageContext.getPreferences().getProductLocale();
			PortletHTMLReader portletHTMLReader = new PortletHTMLReader(gatewayUrl, localeStr, new InputStreamReader(inputStreamObject, "UTF-8"));
			String markupString = portletHTMLReader.read();
			Markup markup = new Markup();
			markup.setMarkupString(markupString);

			Fragment fragment = stageContext.getFragment();
			fragment.addMarkup(markup);
		}
		catch (IOException io)
		{
			// Read failures escape as unchecked exceptions rather than as a PipelineException.
			throw new RuntimeException(io.getMessage(), io);
		}
	}
}
