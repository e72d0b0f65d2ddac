package com.norbevia.mobile.adminconsole.serverconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.mobile.astro.util.Dom4jUtil;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCConfigurationProperty;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Renders the server configuration page.
 * 
 */
public class ServerConfigurationRender extends Stage
{

	/**
	 * Name of the mobServerAdminAction parameter.
	 */
	private static final String ADMIN_SERVER_CONFIG_ACTION = "mobServerAdminAction";

	/**
	 * The fragment <-> producer interaction action which represents saving changes to mobile
	 * configuration.
	 */
	private static final String ADMIN_SERVER_CONFIG_ACTION_SAVE_CONFIGURATION = "saveMobileConfiguration";

	/**
	 * The fragment <-> producer interaction action which represents retrieving the current mobile
	 * configuration.
	 */
	private static final String ADMIN_SERVER_CONFIG_ACTION_GET_CONFIGURATION = "getMobileConfiguration";

	/**
	 * The path to the server configuration page markup. <br>
	 * This string is resolved in the context of the "resources" folder.
	 */
	private static final String PATH_TO_SERVER_CONFIG_PAGE_MARKUP = "/mobileAdmin/serverConfig/serverConfigPageMarkup.htm";

	/**
	 * Path to the default mobile settings XML, resolved like the page markup against the resources
	 * folder; parsed once to seed mobConfiguration.
	 */
	private static final String PATH_TO_SERVER_CONFIG_MOB_SETTINGS = "/mobileAdmin/serverConfig/mob.settings.xml";

	/**
	 * The Locale associated with the product.
	 */
	private Locale productLocale = null;

	/**
	 * Created lazily by initialiseConfiguration and kept for the life of this stage, so later
	 * requests reuse it and refresh it from Content Manager.
	 */
	private SCConfiguration mobConfiguration = null;

	/**
	 * Captured on every execution before any Content Manager query, which needs it; it stays null
	 * until the first execution.
	 */
	private XMLString busHeader = null;

	/**
	 * The constructor.
	 * 
	 * @param logger
	 *            the service logger for this stage.
	 */
	public ServerConfigurationRender(ServiceLogger logger)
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
	 * Sets the product's Locale as defined by the configured preferences.
	 */
	protected void setProductLocale(StageContext stageContext)
	{
		Preferences prefs = stageContext.getPreferences();
		if (prefs != null)
		{
			productLocale = new Locale(prefs.getProductLocale());
		}
		else
		{
			productLocale = new Locale("en");
		}
	}

	protected void setBusHeader(StageContext stageContext)
	{
		busHeader = stageContext.getBusHeader();
	}

	/**
	 * Called when the stage is executed.<br>
	 * This implementation adds the server configuration markup to the fragment.
	 * 
	 * @param stageContext
	 *            the stage's execution context
	 * @throws PipelineException
	 *             if an error occurred during processing. This will cause the Render's execution to be
	 *             short circuited and an error will be returned to the client.
	 */
	protected void executeImpl(StageContext stageContext) throws PipelineException
	{
		try
		{
			// Locale and bus header must be set before building markup, because the save and get
			// paths read both fields.
			setProductLocale(stageContext);
			setBusHeader(stageContext);
			Markup markup = new Markup();
			markup.setMarkupString(getFragmentMarkup(stageContext));
			Fragment fragment = stageContext.getFragment();
			fragment.addMarkup(markup);
		}
		catch (Exception e)
		{
			// A Content Manager fault whose envelope text contains CM-REQ-4159 becomes an
			// invalid-credentials fault; every other failure is wrapped as a generic
			// PipelineException.
			if (e instanceof CMException)
			{
				CMException cmException = (CMException) e;
				Object arg = cmException.getArgument();
				if (arg != null && arg instanceof BIBusEnvelope)
				{
					BIBusEnvelope env = (BIBusEnvelope) arg;
					String faultEnv = env.toString();
					if (faultEnv.indexOf("CM-REQ-4159") != -1)
					{
						throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, null);
					}
				}
			}
			throw new PipelineException("Error", e);
		}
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
		String localizedValue = SERes.singleton.getString(messageId, productLocale);
		// The lookup returns the id itself when nothing matches, so equality with messageId is the
		// "not found" signal.
		if (localizedValue.equals(messageId))
		{
			// Nothing found for the requested Locale, so fall back to English.
			localizedValue = SERes.singleton.getString(messageId, new Locale("en"));
		}
		return localizedValue;
	}

	/**
	 * This function determines what fragment markup should be returned, depending on how this
	 * function is called.
	 * 
	 * @param stageContext
	 *            The executing StageContext.
	 * @return The markup for the fragment.
	 */
	private String getFragmentMarkup(StageContext stageContext) throws Exception
	{
		String markup = "";
		XMLParameters params = stageContext.getInteractionParams();
		String action = params.getValue(ADMIN_SERVER_CONFIG_ACTION);
		// No action parameter means the first page load; an unknown action yields an empty string,
		// not an error.
		if (action != null)
		{
			if (ADMIN_SERVER_CONFIG_ACTION_SAVE_CONFIGURATION.equals(action))
			{
				markup = saveMobileConfiguration(params, stageContext);
			}
			else if (ADMIN_SERVER_CONFIG_ACTION_GET_CONFIGURATION.equals(action))
			{
				markup = getMobileConfiguration(stageContext);
			}
		}
		else
		{
			markup = getInitialFragmentMarkup(stageContext);
		}
		return markup;
	}

	private String getApplicationResourceContents(StageContext stageContext, String resourcesPath) throws IOException
	{
		// The stream is read in full as UTF-8 in 1024-char chunks; the reader is not closed here.
		InputStream inputStreamObject = stageContext.getEnv().getResourceAsStream(1, resourcesPath);
		Reader markupReader = new InputStreamReader(inputStreamObject, "UTF-8");
		StringBuilder markupBuffer = new StringBuilder();
		char[] buf = new char[1024];
		int len = 0;
		while ((len = markupReader.read(buf)) != -1)
		{
			markupBuffer.append(buf, 0, len);
		}
		return markupBuffer.toString();
	}

	// Just returns the markup string corresponding to the initial server configuration markup.
	private String getInitialFragmentMarkup(StageContext stageContext) throws IOException
	{
		return getApplicationResourceContents(stageContext, PATH_TO_SERVER_CONFIG_PAGE_MARKUP);
	}

	// Just returns the default configuration setttings. This is when the config is loaded for the
	// first time.
	private String getConfigurationSettings(StageContext stageContext) throws IOException
	{
		return getApplicationResourceContents(stageContext, PATH_TO_SERVER_CONFIG_MOB_SETTINGS);
	}

	private void initialiseConfiguration(StageContext stageContext) throws Exception
	{
		// Runs only once per stage instance; later calls keep the existing configuration and its
		// applied Content Manager settings.
		if (mobConfiguration == null)
		{
			String defaultXmlConfigString = getConfigurationSettings(stageContext);
			Document xmlDocument = DocumentHelper.parseText(defaultXmlConfigString);
			this.mobConfiguration = new SCConfiguration(xmlDocument, "");
		}
	}

	private void loadCurrentMobileConfigurationFromCM() throws Exception
	{
		// busHeader must already be set by setBusHeader, otherwise this throws a
		// NullPointerException.
		String busHeaderString = busHeader.toString();

		org.dom4j.Document busHeaderDocument = org.dom4j.DocumentHelper.parseText(busHeaderString);

		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand("/configuration");
		cmqc.addQueryPropertyName("mobileConfiguration");
		cmqc.setBIBusHeader(busHeaderDocument.getRootElement());
		cmqc.execute();

		Element responseElem = cmqc.getQueryResponseElement();
		if (responseElem != null)
		{
			Node mobileConfigurationNode = Dom4jUtil.getInstance().getNode(".//mobileConfiguration", responseElem);
			if (mobileConfigurationNode != null)
			{
				// Content Manager values are laid over the defaults only when the response holds a
				// mobileConfiguration node; otherwise the defaults stay in effect.
				mobConfiguration.applyCMGlobalSettings(mobileConfigurationNode);
			}
		}
	}

	private boolean isMobileRunningInNorbeviaExpressMode() throws Exception
	{
		String edition = CCLConfigurationFactory.getInstance().getValue("edition", false);
		boolean expressMode = false;
		// Only the edition value "mid-market" counts as express mode; a missing or other value
		// gives false.
		if ("mid-market".equals(edition))
		{
			expressMode = true;
		}
		return expressMode;
	}

	// Returns a script that hands the current mobile configuration to the page's data model.
	private String getMobileConfiguration(StageContext stageContext) throws Exception
	{
		// Defaults are loaded first and the Content Manager values after them, so stored settings
		// take precedence.
		initialiseConfiguration(stageContext);
		loadCurrentMobileConfigurationFromCM();
		StringBuilder markupBuffer = new StringBuilder("<script language=\"javascript\">");
		markupBuffer.append("var ");
		markupBuffer.append("mobileConfigurationData=");
		// The JSON is inserted into the script unescaped, so it must already be valid JavaScript.
		markupBuffer.append(mobConfiguration.getGlobalSettingsJSONRepresentation());
		markupBuffer.append(";");
		markupBuffer.append("_THIS_.G_App.initializeDataModel(");
		markupBuffer.append(isMobileRunningInNorbeviaExpressMode());
		markupBuffer.append(", ");
		markupBuffer.append("mobileConfigurationData");
		markupBuffer.append(");");
		markupBuffer.append("</script>");
		return markupBuffer.toString();
	}

	private String saveMobileConfiguration(XMLParameters params, StageContext stageContext) throws Exception
	{
		initialiseConfiguration(stageContext);
		loadCurrentMobileConfigurationFromCM();
		ArrayList<Map.Entry<String, String>> mobileConfiguration = new ArrayList<Map.Entry<String, String>>(params.size());

		Object[] arrayOfAllReqParams = params.toArray();
		for (int i = 0; i < arrayOfAllReqParams.length; i++)
		{
			XMLParameter xmlParameter = (XMLParameter) arrayOfAllReqParams[i];
			String parameterName = xmlParameter.getName();
			// Parameters that are not global settings, such as the action parameter itself, are
			// dropped.
			if (mobConfiguration.isGlobalSetting(parameterName))
			{
				String parameterValue = xmlParameter.getValue();
				mobileConfiguration.add(new SCConfigurationProperty(parameterName, parameterValue));
			}
		}

		String saveResponse = "";
		mobConfiguration.updateGlobalConfigurationProperties(mobileConfiguration);
		// When nothing changed, no save happens and the response is an empty string, so the page
		// shows no message.
		if (mobConfiguration.getGlobalSettingsUpdateRequired())
		{
			mobConfiguration.updateGlobalSettingsIfNecessary();
			StringBuilder responseBuilder = new StringBuilder();
			responseBuilder.append("<script language=\"javascript\">");
			responseBuilder.append("var replyMessage=");
			responseBuilder.append("'");
			// The message is JavaScript-encoded because it sits inside a single-quoted string
			// literal.
			responseBuilder.append(EncodingUtils.javascriptencode(getLocalizedString(CMIDs.SRV_CONF_FRAGMENT_SAVED_RESPONSE, productLocale)));
			responseBuilder.append("';");
			responseBuilder.append("_THIS_.G_App.displayMessage(replyMessage)");
			responseBuilder.append(";");
			responseBuilder.append("</script>");
			saveResponse = responseBuilder.toString();
		}
		return saveResponse;
	}
}
