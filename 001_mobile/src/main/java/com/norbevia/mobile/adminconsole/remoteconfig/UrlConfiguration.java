package com.norbevia.mobile.adminconsole.remoteconfig;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.GenericHMACToken;
import com.norbevia.accman.jcam.crypto.misc.Configuration;
import com.norbevia.accman.jcam.crypto.misc.IConfiguration;
import com.norbevia.accman.jcam.crypto.misc.JVMEnvironment;
import com.norbevia.ccl4j.util.CCLWeb64;
import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A pipeline Stage whose output depends only on the request parameters and the product locale. The
 * instance keeps salt and iv as fields, and each configuration URL build rewrites them.
 */
public class UrlConfiguration extends Stage {
	
	/**
	 * Appended last to the HMAC input and also sent as the version= query value, so the signed
	 * data and the URL always carry the same value.
	 */
	private final String version = "1.1";
	/**
	 * The check is url.length() >= MAX_URL_LENGTH, so an accepted URL has 1 to 1999 characters.
	 */
	private final int MAX_URL_LENGTH = 2000;
	/**
	 * getConfigurationUrl rejects passwords shorter than this with PWD_LENGTH.
	 */
	private final int MIN_PASSWORD_LENGTH = 10;
	/**
	 * Used only as the maxlength attribute of the password input in the form markup.
	 */
	private final int MAX_PASSWORD_LENGTH = 20;
	/**
	 * Applied after colons are removed. With 40-hex-digit hashes joined by commas, at most 12 fit:
	 * 12×40+11 = 491 characters, while 13 would need 532.
	 */
	private final int MAX_CERTHASH_LENGTH = 500;
	/**
	 * Chooses the output branch in getConfigurationUrl: IOS encodes the signed query string and
	 * reverses each half, while ANDROID also encrypts it with AES and appends the salt and IV it
	 * used.
	 */
	private enum Client {IOS, ANDROID                  };
	/**
	 * SERes must be initialized before getLocalizedString runs, because that method reads
	 * SERes.singleton.
	 */
	public UrlConfiguration(ServiceLogger logger) {
		super(logger);
		// We need to initialize SERes to get localized strings
		SERes.initialize(new String[]{"../webapps/p2pd/WEB-INF/classes/mobile",
                CCLConfigurationUtils.resolveEffectivePath("../configuration") + "/../webapps/p2pd/WEB-INF/classes/mobile"});
	}

	@Override
	public boolean canShare() {
		return false;
	}
	
	/**
	 * Resolves a message key for the given locale. SERes hands back the key itself when no text is
	 * found, so an unchanged result triggers a second lookup in English, and that English result
	 * is returned as it stands.
	 */
	private String getLocalizedString(String strKey, Locale locale) {
		String localizedString = SERes.singleton.getString(strKey, locale);
		if(localizedString.equals(strKey)) { // fall back to "en" when the key has no translation
			localizedString = SERes.singleton.getString(strKey, new Locale("en"));
		}
		return localizedString;
	}


    protected void executeImpl(StageContext context) throws PipelineException
    {
    	//First, we obtain the product locale
    	String productLocaleString = context.getPreferences().getProductLocale();
		// The preference string is used as a bare language code, so a value like "de" becomes a
		// Locale with no country part.
		Locale productLocale = new Locale(productLocaleString);

        Parameters parameters = context.getRequestParameters();
        String markupString;
        // Choosing the result view depends only on the presence of mob_url; an empty value still
        // takes this branch and getConfigurationUrl turns it into the MISSING_URL text.
        if (parameters.getValue("mob_url") != null) {
        	//Getting strings for iOS and Android configuration URLs
			String configurationUrlIOS = getConfigurationUrl(Client.IOS, parameters, productLocale);
			String configurationUrlAndroid = getConfigurationUrl(Client.ANDROID, parameters,productLocale);
        	boolean configIsValid = configurationUrlIOS.startsWith("cmug://") && configurationUrlAndroid.startsWith("cmug://");
        	//Getting label strings for both URLs
			String labelStringIOS = configIsValid ? getLocalizedString(CMIDs.ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_SUCCESS, productLocale) : 
					getLocalizedString(CMIDs.ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_ERROR, productLocale);
        	// The hint title is left empty on error so the text area shows only the message.
        	String titleString = configIsValid ? getLocalizedString(CMIDs.ARIA_LABEL_URL_CONFIG_OUTPUT_HINT, productLocale) : "";
        	//Generate inner HTML for the result
        	markupString = "<label for=\"cmug_url\" role=\"presentation\">" + labelStringIOS + "</label><br/>"
					+ "<textarea name=\"cmug\" id=\"cmug_url\" title=\""+titleString+"\" onfocus=\"this.select();\" onclick=\"this.select();\" rows=\"1\" cols=\"325\" readonly=\"readonly\" aria-readonly=\"true\">"
        			+ configurationUrlIOS+"</textarea>";

        	String labelStringAndroid = configIsValid ? getLocalizedString(CMIDs.ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_SUCCESS, productLocale) : 
					getLocalizedString(CMIDs.ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_ERROR, productLocale);
			// A valid result means mob_url matched the ^http(s)?:// pattern, so indexOf always
			// finds a colon here and protocol is "http" or "https".
			if(configIsValid) {
				int index = parameters.getValue("mob_url").indexOf(":");
				String protocol = parameters.getValue("mob_url").substring(0,index);

				markupString += "<label for=\"cmug_url\" role=\"presentation\">" + labelStringAndroid + "</label><br/>"
						+ "<textarea name=\"cmug\" id=\"cmug_url\" title=\""+titleString+"\" onfocus=\"this.select();\" onclick=\"this.select();\" rows=\"1\" cols=\"325\" readonly=\"readonly\" aria-readonly=\"true\">"
						+ protocol
						+ configurationUrlAndroid.replace("cmug://", "://cmug/") 
						+"</textarea>";
			} else {
        		// On error, the Android text area shows the message with no scheme rewrite.
        		markupString += "<label for=\"cmug_url\" role=\"presentation\">" + labelStringAndroid + "</label><br/>" 
        			+ "<textarea name=\"cmug\" id=\"cmug_url\" title=\""+titleString+"\" onfocus=\"this.select();\" onclick=\"this.select();\" rows=\"1\" cols=\"325\" readonly=\"readonly\" aria-readonly=\"true\">" 
        			+ configurationUrlAndroid+"</textarea>";
        	}
        } else {
        	markupString = "<div id=\"_THIS_mobile_auto_config\">" + 
        			"<form method=\"POST\" autocomplete=\"off\" action=\"null\" id=\"_THIS_form\">\r\n" + 
        			"\t\t<table role=\"presentation\" class=\"cogstyle-portlet-caption-bar\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td class=\"cogstyle-portlet-caption\" width=\"100%\" valign=\"top\">     <span role=\"heading\">"
        			+ getLocalizedString(CMIDs.MOBILE_CONFIG_TITLE, productLocale) + "\t\t</span>" +
        			"\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"     <br/>" + 
        			"     <div><fieldset style=\"display:inline-block\"><legend> " + 
        			"\t\t<label for=\"urlInput\" role=\"heading\">" + getLocalizedString(CMIDs.LABEL_SRVR_URL, productLocale) + "</label>" + 
        			" \t</legend>" + 
        			"\t\t<span style=\"color:grey\" role=\"note\">" + getLocalizedString(CMIDs.URL_EXAMPLE_URL, productLocale) + "\t\t</span>" + 
        			"     <br/>" + 
        			"\t\t<input id=\"urlInput\" type=\"text\" name=\"mob_url\" size=\"60\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\" "+
        			"  \t\ttitle=\"" + getLocalizedString(CMIDs.URL_EXAMPLE_URL, productLocale) + "\">\r\n" + 
        			"     </fieldset></div>" +
        			"\t\t<script>" + 
        			"\t\t\tvar source = document.getElementById(\"urlInput\");" + 
        			"\t\t\tvar result = document.getElementById(\"mob_cert_pin\");" + 
        			"\t\t\tvar inputHandler = function(e) {" + 
        			"\t\t\t\tif(source.value.indexOf(\"https://\") == 0) {" + 
        			"\t\t\t\t\tresult.disabled = false;" + 
        			"\t\t\t\t} else {" + 
        			"\t\t\t\t\tresult.disabled = true;" + 
        			"\t\t\t\t}" + 
        			"\t\t\t};" + 
        			"\t\t\tsource.addEventListener(\"input\", inputHandler);" + 
        			"\t\t\tsource.addEventListener(\"propertychange\", inputHandler);" + 
        			"\t\t</script>" +        			
        			"\t\t<br/>" + 
        			"\t\t<table role=\"presentation\" width=\"0\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td class=\"formText\" align=\"left\">" + 
        			"  \t<fieldset>" + 
        			" \t<legend><span  role=\"heading\">" + getLocalizedString(CMIDs.LABEL_PASSTHROUGH, productLocale) + "</span></legend>" + 
        			"\t\t<input id=\"mob_pass_radio_on\" type=\"radio\" name=\"mob_pass\" value=\"on\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_pass_radio_on\">" + getLocalizedString(CMIDs.LABEL_ON, productLocale) + "</label>" + 
        			"\t\t<input id=\"mob_pass_radio_off\" type=\"radio\" name=\"mob_pass\" value=\"off\" checked=\"checked\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_pass_radio_off\">" + getLocalizedString(CMIDs.LABEL_OFF, productLocale) + "</label>" + 
        			" \t</fieldset>" + 
        			"\t\t</td>" + 
        			"\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"     <br/>" + 
        			"\t\t<table role=\"presentation\" width=\"0\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td class=\"formText\" align=\"left\">" + 
        			"  \t<fieldset>" + 
        			"\t\t<legend><span  role=\"heading\">" + getLocalizedString(CMIDs.LABEL_AUTODOWNLOAD, productLocale) + "</span></legend>" + 
        			"\t\t<input id=\"mob_download_radio_on\" type=\"radio\" name=\"mob_autodwn\" value=\"on\" checked=\"checked\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_download_radio_on\">" + getLocalizedString(CMIDs.LABEL_ON, productLocale) + "</label>" + 
        			"\t\t<input id=\"mob_download_radio_off\" type=\"radio\" name=\"mob_autodwn\" value=\"off\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_download_radio_off\">" + getLocalizedString(CMIDs.LABEL_OFF, productLocale) + "</label>" + 
        			"  \t</fieldset>" + 
        			"\t\t</td>" + 
        			"\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"     <br/>" + 
        			"\t\t<table role=\"presentation\" width=\"0\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td class=\"formText\" align=\"left\">" + 
        			"  \t<fieldset>" + 
        			"\t\t<legend><span  role=\"heading\">" + getLocalizedString(CMIDs.LABEL_DISP_SAMPLE, productLocale) + "</span></legend>" + 
        			"\t\t<input id=\"mob_samples_radio_on\" type=\"radio\" name=\"mob_dispsamp\" value=\"on\" checked=\"checked\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_samples_radio_on\">" + getLocalizedString(CMIDs.LABEL_ON, productLocale) + "</label>" + 
        			"\t\t<input id=\"mob_samples_radio_off\" type=\"radio\" name=\"mob_dispsamp\" value=\"off\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\">" + 
        			"\t\t<label for=\"mob_samples_radio_off\">" + getLocalizedString(CMIDs.LABEL_OFF, productLocale) + "</label>" + 
        			"  \t</fieldset>" + 
        			"\t\t</td >" + 
        			"\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"     <br/>" + 
        			"\t\t<table role=\"presentation\" width=\"0\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td class=\"formText\" align=\"left\">" + 
        			"  \t<fieldset>" + 
        			"\t\t<legend><span  role=\"heading\">" + getLocalizedString(CMIDs.LABEL_MAINTAIN_APP_STATE, productLocale) + "</span></legend>" +
        			"\t\t<span style=\"color:grey\" role=\"note\">" + getLocalizedString(CMIDs.LABEL_MAINTAIN_APP_STATE_DESC, productLocale) +"\t\t</span>"+
        			"\t\t<br/>" +
        			"\t\t<input id=\"mob_appstate_radio_on\" type=\"radio\" name=\"mob_mas\" value=\"on\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\" " +
        				"title=\"" + getLocalizedString(CMIDs.LABEL_MAINTAIN_APP_STATE_DESC, productLocale) + "\">" + 
        			"\t\t<label for=\"mob_appstate_radio_on\">" + getLocalizedString(CMIDs.LABEL_ON, productLocale) + "</label>" + 
        			"\t\t<input id=\"mob_appstate_radio_off\" type=\"radio\" name=\"mob_mas\" value=\"off\" checked=\"checked\" onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\" " +
        				"title=\"" + getLocalizedString(CMIDs.LABEL_MAINTAIN_APP_STATE_DESC, productLocale) + "\">" +
        			"\t\t<label for=\"mob_appstate_radio_off\">" + getLocalizedString(CMIDs.LABEL_OFF, productLocale) + "</label>" + 
        			"  \t</fieldset>" + 
        			"\t\t</td>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"\t\t<br/>" + 
        			" \t<div>" + 
        			" \t<fieldset style=\"display:inline-block\"><legend>" + 
        			"\t\t<label id=\"mob_config_password_label\" role=\"heading\">" + getLocalizedString(CMIDs.LABEL_CONFIG_PWD, productLocale) + "</label>" +        			
        			" \t</legend>" + 
        			"\t\t<table role=\"presentation\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr><td>" + 
        			"\t\t<span id=\"mob_config_password_note\" style=\"color:grey\" role=\"note\">" +
        			getLocalizedString(CMIDs.PASSWORD_HELP, productLocale) +        			
        			"\t\t</span></td>" +
        			" \t</tr><tr><td>" + 
        			"\t\t<input type=\"password\" autocomplete=\"new-password\" name=\"mob_pwd\" id=\"mob_shared_secret\" size=\"60\" maxlength=\"" + MAX_PASSWORD_LENGTH + "\" " +
        			"onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\" "+
        			"aria-labelledby=\"mob_config_password_label mob_config_password_note\">" +
        			"\r\n" + 
        			" \t</td></tr>" + 
        			"\t\t</tbody></table>" + 
        			" \t</fieldset></div>" +
        			"\t\t<br/>" + 
        			" \t<div><fieldset style=\"display:inline-block\"><legend>" + 
        			"\t\t<label id=\"mob_cert_pinning_label\"  role=\"heading\">" + getLocalizedString(CMIDs.LABEL_CERTIFICATE_PINNING, productLocale) + "</label>" + 
        			" \t</legend>" + 
        			"\t\t<table role=\"presentation\">" + 
        			"\t\t<tbody>" + 
        			" \t<tr><td>" + 
        			"\t\t<span id=\"mob_cert_pinning_note\" style=\"color:grey\" role=\"note\">"+ 
        			getLocalizedString(CMIDs.CERTIFICATE_PINNING_HELP, productLocale) +        			
        			"\t\t</span>" +
        			" \t</td></tr>" + 
        			"\t\t<tr><td>" + 
        			"\t\t<input type=\"text\" name=\"mob_cert\" id=\"mob_cert_pin\" size=\"200\" disabled=\"disabled\" "+
        			"onclick=\"document.getElementById('_THIS_url_config_result').innerHTML=''\""+
        			" aria-labelledby=\"mob_cert_pinning_label mob_cert_pinning_note\">" +
        			"\r\n" + 
        			" \t</td></tr>" + 
        			"\t\t</tbody></table>" + 
        			" \t</fieldset></div>" + 
        			"\t\t<br/>" + 
        			"\t\t<table role=\"presentation\" class=\"cogstyle-dialog-commandbar\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td valign=\"middle\" align=\"right\">" + 
        			"\t\t<table role=\"presentation\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + 
        			"\t\t<tbody>" + 
        			"\t\t<tr>" + 
        			"\t\t<td>" + 
        			"\t\t<table role=\"presentation\" class=\"cogstyle-dialog-button\" width=\"73\" height=\"18\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" onmouseout=\"this.className = 'cogstyle-dialog-button'\">" + 
        			"\t\t\t<tbody>" + 
        			"\t\t\t<tr>" + 
        			"\t\t\t<td nowrap=\"true\" align=\"center\">" + 
        			" \t\t\t<div role=\"button\" id=\"btnGenerateConfigUrl\"  tabindex=\"0\" onclick=\"_THIS_.retrieve(_F_Form.getParams($('_THIS_form')), '_THIS_url_config_result' )\" onkeypress=\"if(event.keyCode == 13){_THIS_.retrieve(_F_Form.getParams($('_THIS_form')), '_THIS_url_config_result' )}\""+
        			" \t\t\ttitle=\"" + getLocalizedString(CMIDs.URL_RESULT_HELP1, productLocale) + "\" >" + getLocalizedString(CMIDs.LABEL_CALC_BUTTON, productLocale) + 
        			"\t\t\t\t</div>" +
        			"\t\t\t</td>" + 
        			"\t\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"\t\t</td>" + 
        			"\t\t</tr>" + 
        			"\t\t</tbody>" + 
        			"\t\t</table>" + 
        			"\t\t</td>" +
        			"\t\t<td width=\"100%\" valign=\"middle\">\t</td>" +
        			"\t\t</tr>" +
        			"\t\t</tbody>" +
        			"\t\t</table>" +
        			"\t\t<span style=\"color:grey\" role=\"note\">" + getLocalizedString(CMIDs.URL_RESULT_HELP1, productLocale) + "\t\t</span>" +
        			"\t\t<br/><br/>" +
        			"\t\t<div id=\"_THIS_url_config_result\" aria-live=\"assertive\" aria-relevant=\"all\" role=\"alert\"></div>\r\n" +
        			"     </div>";
        }
        // Generate markup
        Markup markup = new Markup();
        // The same markup path serves both the form and the result, and the result is meant for
        // the _THIS_url_config_result div.
        markup.setMarkupString(markupString);
        context.getFragment().addMarkup(markup);
    }
    
    /**
     * Copies the bytes into a Vector, applies each index pair with Collections.swap in array
     * order, and copies the result back. Indexes must be below inputArray.length, or
     * Collections.swap throws. With saltSwapIndexes, bytes s0..s7 end as s3,s5,s0,s2,s1,s7,s6,s4.
     */
    private byte[] vectorSwap(byte[] inputArray, int[][] swapIndexes) {
    	byte[] arrayToSwap = new byte[inputArray.length];
    	Vector<Byte> outputVector = new Vector<Byte>();
    	for(int i = 0; i < inputArray.length; i++) {
    		outputVector.add(inputArray[i]);
    	}
    	// Order matters because pairs share positions: after {1,5} and then {5,7}, the byte that
    	// started at index 1 ends at index 7.
    	for(int i = 0; i < swapIndexes.length; i++) {
    		Collections.swap(outputVector, swapIndexes[i][0], swapIndexes[i][1]);
    	}
    	int i = 0;
    	 for (byte element : outputVector) {
    	     arrayToSwap[i++] = element;
    	 }
    	 
    	return arrayToSwap;
    }
    
    /**
     * Pads to a whole number of 16-byte blocks, and every pad byte holds the pad length. An empty
     * string yields null rather than a block of padding.
     */
    private byte[] addPadding(String strToEncrypt) {
    	if (strToEncrypt.isEmpty()) {
            return null;
        }
        // getBytes() with no argument uses the platform default charset.
        byte[] bytesToEncrypt = strToEncrypt.getBytes();
        int initialLength = bytesToEncrypt.length;
        // Always between 1 and BLOCK_SIZE, so input that already fills whole blocks gains a full
        // extra block. For example, 20 bytes gives 20%16=4, remainder 12, a 32-byte result ending
        // in twelve bytes of value 12, while 32 bytes gives 16 more bytes of value 16.
        int remainder = BLOCK_SIZE - initialLength%BLOCK_SIZE;
        byte[] bytesToEncryptNew = new byte[initialLength+remainder];
        for(int i = 0; i < initialLength; i++) {
        	bytesToEncryptNew[i] = bytesToEncrypt[i];
        }
        for(int i = 0; i < remainder; i++) {
        	bytesToEncryptNew[initialLength + i] = Integer.valueOf(remainder).byteValue();
        }
        
        return bytesToEncryptNew;
    }
    
    /**
     * Encrypts already-padded bytes with AES-CBC. The key comes from the password and the current
     * salt field through PBKDF2, and the IV is the current iv field, so generateNotKeys must have
     * filled both just before. Any exception yields null.
     */
    private byte[] encrypt(byte[] strToEncrypt, String password) {
    	try
        {
            // Create IV (16)
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // 65536 iterations of PBKDF2-HMAC-SHA256 give a 128-bit key, which makes this AES-128.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128); // AES-128
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

            // NoPadding requires input whose length is a multiple of 16; addPadding supplies that.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
            
            return cipher.doFinal(strToEncrypt);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Picks the first available SecureRandom: DRBG, then the second named algorithm, then
     * SHA1PRNG. Returns false only when none of the three exists. On success it replaces both salt
     * (8 bytes) and iv (16 bytes) with fresh random values.
     */
    private boolean generateNotKeys(String pwdString) {
    	SecureRandom random = null;

		try {
			// First try to use DRBG (SHA-256 based)
			random = SecureRandom.getInstance("DRBG");
		} catch (NoSuchAlgorithmException nsaesha2) {
			try {
				// Second, try to use IBMSecureRandom
				random = SecureRandom.getInstance("IBMSecureRandom");
			} catch (NoSuchAlgorithmException nsae) {
				// Third, try SHA1PRNG
				try {
					random = SecureRandom.getInstance("SHA1PRNG");
				} catch (NoSuchAlgorithmException nsaesha1) {
					// Fail out
					return false;
				}
			}
		}
		// New arrays are assigned rather than refilled, so any earlier reference to the old salt
		// or iv keeps its old bytes.
		salt = new byte[8];
        random.nextBytes(salt);
        iv = new byte[16];
        random.nextBytes(iv);
        
        return true;
    }
    
    /**
     * Refreshes salt and iv, then derives a 160-bit PBKDF2-HMAC-SHA1 key from the password and
     * that new salt, using 20000 iterations. Returns null when no random source is found or when
     * the derivation throws. The salt it used stays in the field, and the iOS and Android branches
     * publish it.
     */
    private SecretKey createPBKey(String pwdString) {
    	SecretKey derivedKey = null;
    	
    	if (generateNotKeys(pwdString)) {
	        // Generate derived key
	        String algorithm = "PBKDF2WithHmacSHA1";
	        int numDerivations = 20000;
	        int derivedKeylength = 160;
	        

	        try {
	            // generate the specification of the desired keyspace
		        PBEKeySpec keySpec = new PBEKeySpec(pwdString.toCharArray(), salt, numDerivations, derivedKeylength);
				
		        // get the key factory of the desired algorithm and provider
		        String pbeProvider = JVMEnvironment.getInstance().getPBEProvider();
				// The provider name comes from JVMEnvironment, so the factory is looked up from
				// that provider instead of the default provider list.
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm, pbeProvider);
				
				derivedKey = keyFactory.generateSecret(keySpec);
	        }
	        catch(Exception e) {
	        	return null;
	       }
    	}
    	
    	return derivedKey;
    }

    /**
     * Builds the configuration URL for the given client, or returns a localized error message.
     */
    private String getConfigurationUrl(Client client, Parameters parameters, Locale productLocale) {
        // Every value is read before any check, and the checks below run in a fixed order,
        // returning the localized message of the first one that fails.
        String url = parameters.getValue("mob_url");
        String maintainAppState = parameters.getValue("mob_mas");
        String passthrough = parameters.getValue("mob_pass");
        String autodown = parameters.getValue("mob_autodwn");
        String displaysamples = parameters.getValue("mob_dispsamp");
        String password = parameters.getValue("mob_pwd");
        String certHash = parameters.getValue("mob_cert");      

        if (url == null || url.length() == 0) {
        	String details = getLocalizedString(CMIDs.MISSING_URL, productLocale);
            return details;
        }
        if(url.length() >= MAX_URL_LENGTH) {
        	String details = getLocalizedString(CMIDs.URL_TOOBIG, productLocale);
            return details;
        }
        // Only the lowercased copy is matched; the original url, with its case, goes into the HMAC
        // and the output.
        String lowerCaseUrl = url.toLowerCase();
        // Accepts http or https, a host of word characters, dots and hyphens, an optional port
        // from 0 to 65535 with no leading zeros, then an empty path, a single slash, or
        // slash-separated segments from the listed character set.
        String patternString = "^http(s)?://([\\w-]+)([\\w.-]+)([\\w-]+)(:(\\d|[1-9]\\d|[1-9]\\d\\d|[1-9]\\d\\d\\d|[1-5]\\d\\d\\d\\d|6[0-4]\\d\\d\\d|65[0-4]\\d\\d|655[0-2]\\d|6553[0-5]))?((/?)|((/[0-9a-z_!~*'().;?<>:@&=+$,%#-]+)+/?))$";
        
        Pattern p = Pattern.compile(patternString);
        Matcher m = p.matcher(lowerCaseUrl);
        // find() acts as a full match here, because the pattern is anchored with ^ and $.
        boolean doesMatch = m.find();
        if(!doesMatch) {
        	String details = getLocalizedString(CMIDs.URL_MALFORMED, productLocale);
            return details;
        }
        
        // Each of the four switches must be present and exactly "on" or "off"; compareTo is
        // case-sensitive, so "ON" is rejected.
        if (maintainAppState == null) {
        	String details = getLocalizedString(CMIDs.MISSING_MAINTAIN_APP_STATE, productLocale);
            return details;
        }
        if ((maintainAppState.compareTo("on") != 0) && (maintainAppState.compareTo("off") != 0)){
        	String details = getLocalizedString(CMIDs.INVALID_MAINTAIN_APP_STATE, productLocale);
            return details;
        }       
        
        if (passthrough == null) {
        	String details = getLocalizedString(CMIDs.MISSING_PASSTHROUGH, productLocale);
            return details;
        }
        if ((passthrough.compareTo("on") != 0) && (passthrough.compareTo("off") != 0)){
        	String details = getLocalizedString(CMIDs.INVALID_PASSTHROUGH, productLocale);
            return details;
        }
        
        if (autodown == null) {
        	String details = getLocalizedString(CMIDs.MISSING_AUTODWN, productLocale);
            return details;
        }
        if ((autodown.compareTo("on") != 0) && (autodown.compareTo("off") != 0)){
        	String details = getLocalizedString(CMIDs.INVALID_AUTODWN, productLocale);
            return details;
        }
 
        if (displaysamples == null) {
        	String details = getLocalizedString(CMIDs.MISSING_DISPSAMP, productLocale);
            return details;
        }
        if ((displaysamples.compareTo("on") != 0) && (displaysamples.compareTo("off") != 0)){
        	String details = getLocalizedString(CMIDs.INVALID_DISPSAMP, productLocale);
            return details;
        }
        
        // Password rules in order: non-empty, at least MIN_PASSWORD_LENGTH characters, no space
        // character, then all four character classes.
        if(password == null || password.isEmpty()) {
        	String details = getLocalizedString(CMIDs.PWD_EMPTY, productLocale);
            return details;
        }
        if(password.length() < MIN_PASSWORD_LENGTH){
        	String details = getLocalizedString(CMIDs.PWD_LENGTH, productLocale);
            return details;
        }
        String space = " ";
        if(password.contains(space)) {
        	String details = getLocalizedString(CMIDs.PWD_HASSPACE, productLocale);
            return details;
        }

        // Password needs lower case, upper case, digit and punctuation
        String[] passwordRegex = {"[a-z]", "[A-Z]", "\\d", "\\p{Punct}"};
        Pattern passwordPattern;
        Matcher matchPassword;
        // Each class is searched separately, so characters may appear in any order. "Abcdefgh1!"
        // passes, while "abcdefgh1!" fails the [A-Z] test.
        for(int i = 0; i < passwordRegex.length; i++) {
        	passwordPattern = Pattern.compile(passwordRegex[i]);
        	matchPassword = passwordPattern.matcher(password);
        	boolean goodPassword = matchPassword.find();
            if(!goodPassword) {
            	String details = getLocalizedString(CMIDs.PWD_COMPLEXITY, productLocale);
                return details;
            }
        }
        
        boolean bCertHash = false;
        // A missing mob_cert is allowed, and it is what arrives while the field stays disabled for
        // non-https URLs. An empty value, however, is an error.
        if(certHash == null) {
        	bCertHash = false;
        } else {
        	if(certHash.isEmpty()) {
        		String details = getLocalizedString(CMIDs.INVALID_CERT_HASH, productLocale);
                return details;
        	}
        	// Colons are removed first, so "AB:CD:..." hex-pair notation and plain hex both pass,
        	// and the stripped form is what gets signed and sent.
        	certHash = certHash.replace(":", ""); //Allow for colons
        	if(certHash.length() > MAX_CERTHASH_LENGTH) {
        		String details = getLocalizedString(CMIDs.INVALID_CERT_HASH, productLocale);
                return details;
        	}
        	// Accepts one or more 40-hex-digit values separated by single commas, with no spaces
        	// and no trailing comma.
        	String certHashRegex = "^([a-fA-F0-9]{40},)*[a-fA-F0-9]{40}$";
        	Pattern certHashPattern = Pattern.compile(certHashRegex);
        	Matcher matchCertHash = certHashPattern.matcher(certHash);
        	boolean goodCertHash = matchCertHash.find();
        	if(!goodCertHash) {
        		String details = getLocalizedString(CMIDs.INVALID_CERT_HASH, productLocale);
                return details;
        	}
        	bCertHash = true;
        }
        
        try {
          // Failure to construct the factory ends the build with CAMFACTORY_FAIL.
          new CAMFactory("mobile");
        }
        catch ( CAMCryptoException e ) {
        	String details = getLocalizedString(CMIDs.CAMFACTORY_FAIL, productLocale);
            return details;
        }
        
        String hmacPwd = password; 
        // This call also refreshes salt and iv, so the salt published below belongs to this key.
        SecretKey derivedKey = createPBKey(hmacPwd);
        if(derivedKey == null) {
            String details = getLocalizedString(CMIDs.URL_PBKDF_FAIL, productLocale);
            return details;
        }

        IConfiguration config = Configuration.getInstance();
        String hmacAlg = null;
        Mac theMac = null;
        
        try {
            // Parse the configuration entries
            hmacAlg = config.getHMACAlgorithm();
            theMac = Mac.getInstance(hmacAlg);
        }
        catch ( Exception e ) {
        	String details = getLocalizedString(CMIDs.HMAC_CREATE_FAIL, productLocale);
        	return details;
        }

        try {
        	theMac.init(derivedKey); 
        }
        catch (Exception e) {
        	String details = getLocalizedString(CMIDs.HMAC_INIT_FAIL, productLocale);
        	return details;
        }
        
        // The signed data joins the values with no separators, in this exact order: url, pass,
        // autodwn, dispsamp, mas, then the optional cert hash, then version. Any change here must
        // match on the verifying side.
        String rawData = url+passthrough+autodown+displaysamples+maintainAppState;
        if(bCertHash) {
        	rawData += certHash;
        }
        rawData += version;
        
        byte[] hmacdata = null;
        // The token wraps the algorithm name, the keyed Mac and the raw bytes; writeToken
        // serializes it into out, and that failure gives HMAC_TOKEN_FAIL.
        GenericHMACToken token = new GenericHMACToken( hmacAlg, theMac, rawData.getBytes() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            token.writeToken( out );
        }
        catch (Exception e) {
        	String details = getLocalizedString(CMIDs.HMAC_TOKEN_FAIL, productLocale);
        	return details;
        	
        }
        hmacdata = out.toByteArray();
        // The second argument is passed as false, and the base64 text goes unchanged into the
        // hash= parameter.
        String szHmacData = EncodingUtils.base64encode( hmacdata, false);
        if(client == Client.IOS) {
	        String saltString = CCLWeb64.encode(salt);
	        // The salt from createPBKey travels as salt= in CCLWeb64 form, so the receiver can
	        // derive the same HMAC key from the password.
	        String finalStr = url + "?version=" + version + "&pass=" + passthrough + "&autodwn=" + autodown + "&dispsamp=" + displaysamples+"&mas="+maintainAppState+"&salt="+saltString;
	        if(bCertHash) {
	        	finalStr += "&cert="+certHash;
	        }
	        finalStr += "&hash="+ szHmacData;
	        String w64data = CCLWeb64.encode(finalStr.getBytes());
	        // The encoded text is rearranged with charSwapForIOS before it gets the scheme prefix.
	        String swappedW64data = charSwapForIOS(w64data);
	        String finalUrl = "cmug://"+swappedW64data;
	        return finalUrl;
        } else if(client == Client.ANDROID) {
        	// The HMAC salt is reordered with saltSwapIndexes and sent as hts=, and it must be
        	// read here, before generateNotKeys below replaces the salt field.
        	byte[] saltArray = vectorSwap(salt, saltSwapIndexes);
        	String finalStr = url + "?version=" + version + "&pass=" + passthrough + "&autodwn=" + autodown + "&dispsamp=" + displaysamples+"&mas="+maintainAppState+"&hts="+ CCLWeb64.encode(saltArray);
            if(bCertHash) {
            	finalStr += "&cert="+certHash;
            }
            finalStr += "&hash="+ szHmacData;
            // Encrypt the payload with a fresh salt and IV
            if (generateNotKeys(hmacPwd)) {
            	saltArray = vectorSwap(salt, saltSwapIndexes);
                byte[] ivArray = vectorSwap(iv, ivSwapIndexes);
            	// encrypt reads the salt and iv fields set by the refresh just above. It uses the
            	// raw password with PBKDF2-HMAC-SHA256, not the HMAC key.
            	byte[] finalArray = encrypt(addPadding(finalStr), password);
            	finalStr = CCLWeb64.encode(finalArray);
            	// The encryption salt and IV are appended as ts= and nrs= outside the ciphertext,
            	// each reordered with its own swap table.
            	finalStr += "&ts="+ CCLWeb64.encode(saltArray)+"&nrs="+ CCLWeb64.encode(ivArray);
            	String w64data = CCLWeb64.encode(finalStr.getBytes());
            	String finalUrl = "cmug://"+w64data;
                return finalUrl;
            } else {
            	String details = getLocalizedString(CMIDs.SALT_GENERATE_FAIL, productLocale);
            	return details;
            }
        } else {
        	return "";
        }
    }
    

    /**
     * Shared between generateNotKeys, createPBKey, encrypt and getConfigurationUrl; each URL build
     * replaces both arrays before it reads them.
     */
    private byte[] salt;
    private byte[] iv;
    /**
     * The AES block length in bytes, used by addPadding.
     */
    private final int BLOCK_SIZE = 16;
    
    /**
     * Index pairs applied by vectorSwap to the 8-byte salt, so every index stays in 0..7.
     */
    private int[][] saltSwapIndexes = {
    		{1, 5}, 
    		{5, 7},
    		{2, 0},
    		{0, 3},
    		{4, 7}
    	};
    /**
     * Index pairs applied by vectorSwap to the 16-byte IV, so every index stays in 0..15.
     */
    private int[][] ivSwapIndexes = {
    		{7, 15}, 
    		{4, 9},
    		{0, 11},
    		{11, 7},
    		{12, 13}
    	};
    
    /**
     * Example: "abcdef" gives "cbafed", and "abcde" gives "baedc"; an empty string returns an
     * empty string.
     */
    private String charSwapForIOS(String chars) { // Reverses each half of the string in place
    	char[] charArray = chars.toCharArray();

    	// mid is the last index of the left half, so the left half covers indexes 0..mid and the
    	// right half covers mid+1..end.
    	int mid = (charArray.length/2)-1;
    	int end = charArray.length-1;

    	char[] leftArray = new char[charArray.length/2];
    	char[] rightArray = new char[charArray.length-(charArray.length/2)]; // one longer than the left half for odd lengths

    	for(int i = 0; i <= mid; i++) { //<= here is correct as includes midpoint
    		leftArray[i] = charArray[mid-i];
    	}

    	// The loop runs while mid+i < end, so it runs end-mid times, which equals
    	// rightArray.length, and copies charArray[end] down to charArray[mid+1].
    	for(int i = 0; mid+i < end; i++) {
    		rightArray[i] = charArray[end-i];
    	}

    	char[] returnSwapArray = new char[leftArray.length+rightArray.length];

    	for(int i = 0; i < leftArray.length; i++) {
    		returnSwapArray[i] = leftArray[i];
    	}

    	for(int i = 0; i < rightArray.length; i++) {
    		returnSwapArray[leftArray.length + i] = rightArray[i]; //insertion point after adding left
    	}

    	return new String(returnSwapArray);
    }
}
