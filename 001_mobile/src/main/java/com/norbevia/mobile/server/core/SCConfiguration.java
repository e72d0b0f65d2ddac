/*
 * Holds the server's named settings, loaded from an XML definition in which each setting element
 * carries a value, a scope and at most one validator, and read through typed getters that fall
 * back to a caller-supplied default. Global-scope values are merged from a CM node or from
 * name/value pairs, and advanced-scope values from an XML string; each incoming value passes the
 * setting's validator before it can replace the stored one. Two flags record when CM must be
 * written back, and the matching update methods send an SHCMUpdateCommand and then clear them.
 * After construction, the public reads and writes share one lock, and the settings can be rendered
 * as JSON or XML sorted by name, which also serves as the status report.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.astro.util.Dom4jUtil;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.server.bus.SHCMUpdateCommand;
import com.norbevia.mobile.server.bus.SHCMUpdateCommandImpl;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Manage a set of configuration properties
 */
public class SCConfiguration implements IConfiguration, IStatusProvider {

    /**
     * Tag passed to every VM.log call in this class and in its validators.
     */
    private static final Class<SCConfiguration> CLASS = SCConfiguration.class;
    /**
     * Maps each setting name to its entry; keys come from the name attribute of the definition or
     * from setInt and setString. Outside the constructor, each method that reads or changes the
     * map either holds lock or is called here only by one that does.
     */
    private final Map<String, Entry> settings = new HashMap<String, Entry>();
    /**
     * Guards settings and both update-required flags.
     */
    private final Object lock = new Object();
    /**
     * Set when updateGlobalConfigurationProperties changes a global value, and cleared only after
     * updateGlobalSettingsIfNecessary has executed its CM update.
     */
    private boolean globalSettingsUpdateRequire = false;
    /**
     * Set when an advanced blob names a known setting that isn't in the advanced scope; reset at
     * the start of every applyCMAdvancedSettings call and after updateAdvancedSettingsIfNecessary
     * has executed.
     */
    private boolean advancedSettingsUpdateRequired = false;

    /**
     * Walks the root's direct children and turns each element named setting (in any case) into an
     * Entry; other elements are skipped. It runs without the lock because only the constructor
     * calls it, and any CMException thrown here aborts the whole load.
     */
    private void processConfiguration(Document doc) throws CMException {
        Element root = doc.getRootElement();
        Iterator<?> it = root.elementIterator();
        while (it.hasNext()) {
            Element elt = (Element) it.next();

            if (elt.getName().equalsIgnoreCase("setting")) {
                String name = elt.attributeValue("name");
                String configurationProperty = elt.attributeValue("configurationProperty");
                String clientSetting = elt.attributeValue("clientSetting");
                SettingScope settingScope = null;

                // The scope comes from configurationProperty, matched exactly and case-sensitively
                // to globalSetting or advancedSetting; a missing or different value gives
                // localSetting.
                if ("globalSetting".equals(configurationProperty)) {
                    settingScope = SettingScope.globalSetting;
                }
                else if ("advancedSetting".equals(configurationProperty)) {
                    settingScope = SettingScope.advancedSetting;
                }
                else {
                    settingScope = SettingScope.localSetting;
                }

                String propertyID = elt.attributeValue("propertyID");
                String propertyLabel = elt.attributeValue("propertyLabel");
                String parentID = elt.attributeValue("parentID");
                String parentLabel = elt.attributeValue("parentLabel");
                String displayInExpress = elt.attributeValue("displayInExpressMode");
                // Only a case-insensitive 'true' turns express mode on; a missing attribute or any
                // other text leaves it off.
                boolean displayInExpressMode = false;
                if (displayInExpress != null && displayInExpress.length() > 0 && displayInExpress.equalsIgnoreCase("true")) {
                    displayInExpressMode = true;
                }

                // The element text is trimmed, so ' 5 ' is stored as '5'.
                String value = elt.getTextTrim();
                // A setting element without a name attribute is dropped without a log.
                if (name != null) {
                    // clientSetting is parsed by Boolean.valueOf, so only a case-insensitive
                    // 'true' sets it; a missing attribute gives false.
                    final Entry entry = new Entry(value, settingScope, Boolean.valueOf(clientSetting).booleanValue(), propertyID, propertyLabel, parentID, parentLabel, displayInExpressMode);

                    // Only the first child element is treated as a validator. With no child, the
                    // entry keeps the pass-through NULL_VALIDATOR and typeString.
                    Iterator<?> validatorIt = elt.elementIterator();
                    if (validatorIt.hasNext()) {
                        Element validatorElt = (Element) validatorIt.next();
                        if (validatorElt.getName().equals("int")) {
                            entry.dataType = DataType.typeInt;
                            // The bounds are kept as strings and parsed on every validate call, so
                            // a non-numeric min or max only fails when the validator runs.
                            final String minS = validatorElt.attributeValue("min");
                            final String maxS = validatorElt.attributeValue("max");
                            entry.validator = new Validator() {
                                public String validate(String current, String incoming) {
                                    int out;
                                    
                                    // Null or empty input counts as 0 before clamping. Example:
                                    // with no min, '' returns ''; with min 5, '' is clamped to 5
                                    // and returns '5'.
                                    if (incoming == null || incoming.length() == 0) {
                                        out = 0;
                                    }
                                    else {
	                                    // Input that isn't an integer is rejected by returning
	                                    // current unchanged, so the stored value stays as it was.
	                                    try {
	                                        out = Integer.parseInt(incoming);
	                                    }
	                                    catch (NumberFormatException nfe) {
	                                        VM.log(CLASS, 3, "validation failed for '" + name + "': invalid integer '" + incoming + "'");
	                                        return current;
	                                    }
                                    }
                                    // Out-of-range values are clamped rather than rejected, each
                                    // with a log: with min 1 and max 10, '25' returns '10' and
                                    // '-3' returns '1'.
                                    if (minS != null) {
                                        int min = Integer.parseInt(minS);
                                        if (out < min) {
                                            out = min;
                                            VM.log(CLASS, 3, "validation failed for '" + name + "': '" + incoming + "' is below min " + min);
                                        }
                                    }
                                    if (maxS != null) {
                                        int max = Integer.parseInt(maxS);
                                        if (out > max) {
                                            out = max;
                                            VM.log(CLASS, 3, "validation failed for '" + name + "': '" + incoming + "' is above max " + max);
                                        }
                                    }
                                    
                                    // Empty input that is still 0 after clamping is returned as
                                    // empty rather than '0', so an unset value stays unset.
                                    if (out == 0 && (incoming == null || incoming.length() == 0)) {
                                        return "";
                                    }
                                    // Parsing drops a plus sign and leading zeros, so '+7' and
                                    // '007' both become '7'.
                                    return Integer.toString(out);
                                }
                            };
                        }
                        else if (validatorElt.getName().equals("float")) {
                            entry.dataType = DataType.typeFloat;
                            final String minS = validatorElt.attributeValue("min");
                            final String maxS = validatorElt.attributeValue("max");
                            // A value within this distance of its truncation is printed as an
                            // integer: 2.00003 gives '2' and 3.0 gives '3', while 2.5 gives '2.5'.
                            // A definition value such as '2.0' therefore fails the self-check
                            // further down, because it comes back as '2'.
                            final float FLOAT_TOLERANCE = .0001f;
                            entry.validator = new Validator() {
                                public String validate(String current, String incoming) {
                                    float out;
                                    // Unlike the int validator, empty input isn't mapped to 0:
                                    // Float.parseFloat rejects it, and current is returned.
                                    try {
                                        out = Float.parseFloat(incoming);
                                    }
                                    catch (NumberFormatException nfe) {
                                        VM.log(CLASS, 3, "validation failed for '" + name + "': invalid float '" + incoming + "'");
                                        return current;
                                    }
                                    // Clamping works as it does for integers; for example, with
                                    // max 1.5, '2' returns '1.5'.
                                    if (minS != null) {
                                        float min = Float.parseFloat(minS);
                                        if (out < min) {
                                            out = min;
                                            VM.log(CLASS, 3, "validation failed for '" + name + "': '" + incoming + "' is below min " + min);
                                        }
                                    }
                                    if (maxS != null) {
                                        float max = Float.parseFloat(maxS);
                                        if (out > max) {
                                            out = max;
                                            VM.log(CLASS, 3, "validation failed for '" + name + "': '" + incoming + "' is above max " + max);
                                        }
                                    }

                                    // float values printed out in an integral format are usually a shorter
                                    // string than any '1.00000' mess is
                                    if (Math.abs(out - (int)out) < FLOAT_TOLERANCE) {
                                        return Integer.toString((int)out);
                                    }
                                    return Float.toString(out);
                                }
                            };
                        }
                        else if (validatorElt.getName().equals("boolean")) {
                            entry.dataType = DataType.typeBoolean;
                            entry.validator = new Validator() {
                                public String validate(String current, String incoming) {
                                    // Input is accepted by its first letter, so 'Yes' and 'True'
                                    // both become 'true'; among digits, only the exact strings '1'
                                    // and '0' are accepted. Anything else, such as '2' or '',
                                    // keeps current.
                                    if (incoming.startsWith("t") || incoming.startsWith("T") ||
                                            incoming.startsWith("y") || incoming.startsWith("Y") ||
                                            incoming.equals("1")) {
                                        return "true";
                                    }
                                    else if (incoming.startsWith("f") || incoming.startsWith("F") ||
                                            incoming.startsWith("n") || incoming.startsWith("N") ||
                                            incoming.equals("0")){
                                        return "false";
                                    }
                                    VM.log(CLASS, 0, "validation failed for '" + name + "': invalid boolean '" + incoming + "'");
                                    return current;
                                }
                            };
                        }
                        else if (validatorElt.getName().equals("regex")) {
                            entry.dataType = DataType.typeRegex;
                            // The pattern is compiled once here. A malformed pattern throws from
                            // Pattern.compile, and the constructor wraps that like any other load
                            // failure.
                            String pattern = validatorElt.attributeValue("pattern");
                            if (pattern == null) {
                                throw new CMException(1150, "regex validator for '" + name + "' must have pattern attribute");
                            }
                            final Pattern p = Pattern.compile(pattern);
                            entry.validator = new Validator() {
                                public String validate(String current, String incoming) {
                                    // matches() requires the whole value to fit the pattern, not
                                    // just part of it; a value that fails leaves current in place.
                                    Matcher m = p.matcher(incoming);
                                    if (m.matches()) {
                                        return incoming;
                                    }
                                    VM.log(CLASS, 0, "validation failed for '" + name + "': '" + incoming + "' doesn't match '" + p.pattern());
                                    return current;
                                }
                            };
                        }
                        else if (validatorElt.getName().equals("enum")) {
                            entry.dataType = DataType.typeEnum;

                            // The allowed values are the trimmed texts of the validator's value
                            // children, compared later by exact, case-sensitive equality.
                            ArrayList<String> l = new ArrayList<String>();
                            Iterator<?> vIt = validatorElt.elementIterator("value");
                            while (vIt.hasNext()) {
                                Element v = (Element) vIt.next();
                                l.add(v.getTextTrim());
                            }
                            if (l.size() == 0) {
                                throw new CMException(1150, "'enum' validator for '" + name + "' must have at least one 'value' element");
                            }
                            final String[] validValues = new String[l.size()];
                            l.toArray(validValues);
                            entry.validator = new Validator() {
                                public String validate(String current, String incoming) {
                                    for (int i = 0; i < validValues.length; ++i) {
                                        if (incoming.equals(validValues[i])) {
                                            return incoming;
                                        }
                                    }

                                    // The log lists every allowed value, for example "isn't on
                                    // list of valid values ('a', 'b')", before current is kept.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("validation failed for '");
                                    sb.append(name);
                                    sb.append("': '");
                                    sb.append(incoming);
                                    sb.append("' isn't on list of valid values (");
										String sep = "";
										for (int i = 0; i < validValues.length; ++i) {
											 sb.append(sep);
											 sb.append("'");
											 sb.append(validValues[i]);
											 sb.append("'");
											 sep = ", ";
										}
										sb.append(")");
										
										VM.log(CLASS, 0, sb.toString());
										
										return current;
								    }
                            };
                        }
                        else {
                            // Any other validator element name, including a misspelled one, fails
                            // the load.
                            throw new CMException(1150, "unknown validation type '" + validatorElt.getName() + "'");
                        }

                        // An advanced setting may be defined with an empty value; every other
                        // validated definition must already be in the form its validator produces.
                        boolean optionalAndEmpty = false;
                        if ((SettingScope.advancedSetting == entry.scope) && ((value == null) || (value.length() == 0))) {
                            optionalAndEmpty = true;
                        }
                        if (optionalAndEmpty == false) {
		                        // check specified values match own validator specs.
		                        // Note: don't set flags caused by normalizing configuration setting this early
		                        String clean = entry.validator.validate(null, value);
		                        if (CMStringHelper.compareStrings(value, clean) != 0) {
		                            throw new CMException(1150, "value '" + value + "' for setting '" + name + "' fails its own validation!");
		                        }
                        }

                        // The check for a second child runs after the first validator is built and
                        // checked, so it only fires for definitions that otherwise pass.
                        if (validatorIt.hasNext()) {
                            throw new CMException(1150, "multiple validators not supported for '" + name + "'");
                        }
                    }

                    // A setting whose name repeats an earlier one replaces that entry.
                    settings.put(name, entry);
                    VM.log(CLASS, 1, "read setting definition '" + name + "', value '" + value + "', validated: " + (entry.validator != null));
                }
            }
        }
    }

    /**
     * Registers this object with STStatusProviders under 'configuration' so getStatus can be
     * reached; dispose removes it again.
     */
    private void initAndCheckEntries() throws CMException {
        // register to the status mechanism
        STStatusProviders.getInstance().addProvider("configuration", this);
    }

    /**
     * Processing comes before registration, so a definition that fails leaves nothing registered.
     * Every exception from processing, including runtime ones such as a bad regex, is logged and
     * rethrown as a CMException that names configFilePath.
     */
    public SCConfiguration(Document doc, String configFilePath) throws CMException {
        try {
            processConfiguration(doc);
        }
        catch (Exception t) {
            String path = configFilePath;
            VM.log(CLASS, 3, "failed to process settings file '" + path + "'", t);
            throw new CMException(1150, "file '" + path + "'", t);
        }
        initAndCheckEntries();
    }

    /**
     * Reads the definition file with external entities and external DTD loading turned off. Any
     * failure, including a missing file, becomes a CMException that names the path.
     */
    private static Document getDocument(String path) throws CMException {
        File configFile = new File(path);
        try {
            SAXReader reader = new SAXReader();
            // external entities and DTDs are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(configFile);
        }
        catch (Exception t) {
            VM.log(CLASS, 3, "failed to process settings file '" + path + "'", t);
            throw new CMException(1150, "file '" + path + "'", t);
        }
    }

    /**
     * getDocument runs before the other constructor, so a file that can't be read never reaches
     * processConfiguration.
     */
    public SCConfiguration(String path) throws CMException {
        this(getDocument(path), path);
    }

    /**
     * Get string configuration property
     * @param propName the property key
     * @param defaultValue the value to return if the property is not set
     * @return the property value as a string or the default value supplied
     */
    @Override
    public String getString(String propName, String defaultValue) {
        // An empty stored value counts as unset, so '' yields defaultValue.
        synchronized (lock) {
            Entry entry = settings.get(propName);
            if (entry == null || entry.value == null || entry.value.length() == 0) {
                return defaultValue;
            }
            return entry.value;
        }
    }

    /**
     * Get integer configuration property
     * @param propName the property key
     * @param defaultValue the value to return if the property is not set or invalid
     * @return the value as an integer or the default value supplied
     */
    @Override
    public int getInt(String propName, int defaultValue) {
        // A stored value that isn't an int, such as '1.5' from a float setting or '3000000000',
        // yields defaultValue instead of throwing.
        synchronized (lock) {
            try {
                Entry entry = settings.get(propName);
                if (entry == null || entry.value == null || entry.value.length() <= 0) {
                    return defaultValue;
                }
                return Integer.parseInt(entry.value);
            }
            catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
    }

    /**
     * Get boolean configuration property
     * @param propName the property key
     * @param defaultValue the value to return if the property is not set
     * @return the value as a boolean or the default value supplied
     */
    @Override
    public boolean getBoolean(String propName, boolean defaultValue) {
        // Any non-empty value other than a case-insensitive 'true', such as 'yes' written through
        // setString, yields false rather than defaultValue.
        synchronized (lock) {
            Entry entry = settings.get(propName);
            if (entry == null || entry.value == null || entry.value.length() <= 0) {
                return defaultValue;
            }
            else if (entry.value.equalsIgnoreCase("true")) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Get float configuration property
     * @param propName the property key
     * @param defaultValue the value to return if the property is not set or invalid
     * @return the value as a float or the default value supplied
     */
    @Override
    public float getFloat(String propName, float defaultValue) {
        // Text that Float.parseFloat can't read yields defaultValue; forms it does accept, such as
        // '1e3', are returned as parsed.
        synchronized (lock) {
            try {
                Entry entry = settings.get(propName);
                if (entry == null || entry.value == null || entry.value.length() <= 0) {
                    return defaultValue;
                }
                return Float.parseFloat(entry.value);
            }
            catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
    }
    
    /**
     * Get boolean configuration property
     * @param propName the property key
     * @param defaultValue the value to return if the property is not set
     * @return the value as a Boolean or the default value supplied
     */
    public Boolean getBoolean(String propName, Boolean defaultValue) {
        // This overload is stricter than the primitive one: only the exact lower-case 'true' or
        // 'false' count. 'TRUE' or 'yes' is logged and yields defaultValue, which may be null.
        synchronized (lock) {
            Entry entry = settings.get(propName);
            if (entry == null || entry.value == null || entry.value.length() == 0) {
                return defaultValue;
            } 
            else if (entry.value.equals("true")) {
                return Boolean.TRUE;
            }
            else if (entry.value.equals("false")) {
                return Boolean.FALSE;
            } 
            VM.log(CLASS, 2, "boolean validator failed; setting '" + propName + "' is '" + entry.value + "' instead of 'true' or 'false'");          
            return defaultValue;
        }
    }

    /**
     * Get long configuration property
     */
    @Override
    public long getLong(String propName, long defaultValue) {
        // Follows the same rules as getInt, over the long range.
        synchronized (lock) {
            try {
                Entry entry = settings.get(propName);
                if (entry == null || entry.value == null || entry.value.length() <= 0) {
                    return defaultValue;
                }
                return Long.parseLong(entry.value);
            }
            catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
    }

    /**
     * Set integer configuration property. The property is first converted to a string before being stored.
     * @param propName the property key
     * @param value the value to store in the configuration
     */
    public void setInt(String propName, int value, boolean clientSetting) {
        // Writes bypass the validator. A new name becomes a local setting with no validator; an
        // existing one keeps its scope, validator and labels, and only its value and client flag
        // change.
        synchronized (lock) {
            Entry entry = settings.get(propName);
            if (entry == null) {
            	entry = new Entry(Integer.toString(value), clientSetting);
                settings.put(propName, entry);
            }
            else {
                entry.value = Integer.toString(value);
                entry.clientSetting = clientSetting;
            }
        }
    }

    /**
     * Set string configuration property.
     */
    public void setString(String propName, String value, boolean clientSetting) {
        // Follows the same rules as setInt; a null or empty value then reads as unset through
        // every getter.
        synchronized (lock) {
            Entry entry = settings.get(propName);
            if (entry == null) {
                entry = new Entry(value, clientSetting);
                settings.put(propName, entry);
            }
            else {
                entry.value = value;
                entry.clientSetting = clientSetting;
            }
        }
    }
    
    /**
     * Parse an XML-encoded string and return the parsed document.
     * 
     * @param xmlString the string to parse
     * @throws CMException if the string can't be parsed
     */
    protected Document parseXmlString(String xmlString) throws CMException {
    	// Uses the same parser settings as getDocument. Both parse errors and feature errors
    	// become a CMException whose message carries the whole input text.
    	Document document = null;
    	
    	try {
    		SAXReader reader = new SAXReader();
    		// external entities and DTDs are not resolved
    		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		document = reader.read(new StringReader(xmlString));
    	}
    	catch (DocumentException de) {
    		throw new CMException(1150, "couldn't parse '" + xmlString + "'", de);
    	}
    	catch (SAXException se) {
    		throw new CMException(1150, "couldn't parse '" + xmlString + "'", se);
    	}
    	
    	return document;
    }

    /**
     * Validates the element's trimmed text against the entry's current value and stores the result
     * only if it differs, returning true in that case. It takes no lock itself; both callers hold
     * it. Example: an int setting at '8' with max 10, given '25', logs the change, stores '10' and
     * returns true; given 'abc', the validator keeps '8' and it returns false.
     */
    protected boolean applyCMConfigurationSetting(String entryName, Entry entrySetting, Element elt) throws CMException {
        boolean settingHasChanged = false;
               
        String cleanedInput = entrySetting.validator.validate(entrySetting.value, elt.getTextTrim());

        // The raw text is compared only to log a normalisation or rejection; the decision to store
        // uses the cleaned value.
        String trimmedInput = elt.getTextTrim();
        if (CMStringHelper.compareStrings(trimmedInput, cleanedInput) != 0) {
            VM.log(CLASS, 0, "setting '" + entryName + "' was modified during validation");
            VM.log(CLASS, 0, "incoming value: '" + trimmedInput + "' was changed to: '" + cleanedInput + "'!");
        }
        
        // A null current value always counts as a change.
        if ((entrySetting.value == null) || (entrySetting.value.compareTo(cleanedInput) != 0)) {
        	// log the change in the settings
        	String oldValue = (entrySetting.value == null) ? "-null-" : entrySetting.value;

            entrySetting.value = cleanedInput;
            settingHasChanged = true;

            VM.log(CLASS, 1, "received setting '" + entryName + "', value '" + entrySetting.value + "', previous value: '" + oldValue + "'");
        }
        
        return settingHasChanged;
    }
    
    /**
     * Apply CM global settings found to an existing configuration
     * 
     * @param mobileConfigurationNode the node holding the settings to be applied
     * @return true if the configuration has changed, false otherwise.
     * @throws CMException
     */
    public boolean applyCMGlobalSettings(Node mobileConfigurationNode) throws CMException {
        
        // Each ./value/item under the node is read as a key and value pair; names that aren't
        // defined or aren't in the global scope are skipped. Returns true if at least one value
        // changed. Unlike updateGlobalConfigurationProperties, it doesn't set the global update
        // flag.
        synchronized(lock) {
	        // Make sure we start out with a clean slate
	        boolean settingsHaveChanged = false;
	            
	        Dom4jUtil xmlUtil = Dom4jUtil.getInstance();
	        List<Node> configurationProperties = xmlUtil.getNodes("./value/item", mobileConfigurationNode);
	
	        for (Iterator<Node> it = configurationProperties.iterator(); it.hasNext(); ) {
	        	Node itemNode = it.next();
	        	Node keyNode = xmlUtil.getNode("./key", itemNode);
	        	Node valueNode = xmlUtil.getNode("./value", itemNode);
	        
                // Each item needs both key and value children at this point.
                String entryName = keyNode.getText();

                Entry entrySetting = settings.get(entryName);
                
                // Ignore unknown properties or non-global settings
                if ((entrySetting != null) && (SettingScope.globalSetting == entrySetting.scope)) {
                    boolean thisSettingHasChanged = applyCMConfigurationSetting(entryName, entrySetting, (Element)valueNode);
                   
                    // Once any setting has changed, the result stays true; later unchanged
                    // settings can't reset it.
                    if (! settingsHaveChanged && thisSettingHasChanged) {
                        settingsHaveChanged = thisSettingHasChanged;
                    }
                }
	        }
	
	        return settingsHaveChanged;
        }
    }

    /**
     * Checks if a property is a global setting or not.
     * 
     * @param propertyName the name of the property to check
     * @return true if the property is global, false if it is not a global setting.
     */
    public boolean isGlobalSetting(String propertyName){
        
        // Unknown names give false, as do local and advanced settings.
        synchronized (lock) {
            boolean testResult = false;
            if (settings.containsKey(propertyName)){
                Entry propertySetting = settings.get(propertyName);
                if (SettingScope.globalSetting == propertySetting.scope){
                    testResult = true;
                }
            }
            
            return testResult;
        }
    }
    
    /**
     * updates the global configuration settings from a collection of configuration properties
     * if the property is listed in the configuration blob and has changed, the changes are tagged
     * for update. local properties are ignored.
     * 
     * @param mobileConfiguration the configuration properties as name/value pairs
     * 
     */
    public void updateGlobalConfigurationProperties (Collection<Map.Entry<String, String>> mobileConfiguration) {
        // Keys and values are trimmed, and a null value becomes '', before validation against the
        // current value. A known global setting whose cleaned value differs from the stored one is
        // updated and marks the global update as required; unknown or non-global names are ignored
        // without a log. Example: an int global at '5', given ' 7 ', stores '7' and sets the flag;
        // given 'x', it keeps '5' and sets nothing.
        synchronized(lock) {
            for (Iterator<Map.Entry<String, String>> it = mobileConfiguration.iterator(); it.hasNext(); ) {
                Map.Entry<String, String> configurationEntry = it.next();
                String propertyName  = configurationEntry.getKey().trim();
                Entry mobileSettingEntry = settings.get(propertyName);
                    
                // ignore unknown properties or non-global settings
                if ((mobileSettingEntry != null) && 
                		(SettingScope.globalSetting == mobileSettingEntry.scope)) {
	                String propertyValue = configurationEntry.getValue() == null ? "" : configurationEntry.getValue().trim();
	                String cleanedInput = mobileSettingEntry.validator.validate(mobileSettingEntry.value, propertyValue);
	
	                if (mobileSettingEntry.value == null || mobileSettingEntry.value.compareTo(cleanedInput) != 0) {
	                    mobileSettingEntry.value = cleanedInput;
	                    
	                    globalSettingsUpdateRequire = true;
	                }
                }
            }
        }
    }
    
    /**
     * Builds one object with the name, the current value and the display attributes read from the
     * definition; attributes that weren't given there are put as null.
     */
    protected JSONObject createJSONGlobalProperty(String propertyName, Entry entry) {
    	
    	JSONObject jsonProperty = new JSONObject();
    	jsonProperty.put("propertyName", propertyName);
    	jsonProperty.put("propertyValue", entry.value);
    	jsonProperty.put("propertyID", entry.propertyID);
    	jsonProperty.put("propertyLabel", entry.propertyLabel);
    	jsonProperty.put("parentID", entry.parentID);
    	jsonProperty.put("parentLabel", entry.parentLabel);
    	jsonProperty.put("displayInExpressMode", entry.displayInExpressMode);
    	
    	return jsonProperty;
    }
    
    /**
     * Serialises the objects in the order the collection yields them, which keeps the sorted order
     * the caller built.
     */
    protected String createJSONGlobalPropertyArray(Collection<JSONObject> globalProperties) {
    	
    	JSONArray jsonProperties = new JSONArray();
    
        for (Iterator<JSONObject> it = globalProperties.iterator(); it.hasNext(); ) {
        	JSONObject jsonProperty = it.next();
        	jsonProperties.add(jsonProperty);
        }
        
        return jsonProperties.toString();
    }
    
    public String getGlobalSettingsJSONRepresentation() {
 
        // Lists global settings only, sorted by name ignoring case, whether or not their values
        // are empty.
        synchronized(lock) {
	    	Set<Map.Entry<String, Entry>> entrySet = settings.entrySet();
	        Object[] entries = entrySet.toArray();
	        Arrays.sort(entries, new MapKeyComparator());  // consistent ordering of output
	        
	        ArrayList<JSONObject> jsonGlobalProperties = new ArrayList<JSONObject>();
	        
	        for (int i = 0; i < entries.length; ++i) {
				Object objEntry = entries[i];
				@SuppressWarnings("unchecked")
				Map.Entry<String, Entry> mapEntry = (Map.Entry<String, Entry>)objEntry;
	            
				String propertyName = mapEntry.getKey();
				Entry propertyEntry = mapEntry.getValue();
	
		        if (SettingScope.globalSetting == propertyEntry.scope) {
		        	JSONObject jsonProperty = createJSONGlobalProperty(propertyName, propertyEntry);	        	
		        	jsonGlobalProperties.add(jsonProperty);
	            }
	        }
	        
	        return createJSONGlobalPropertyArray(jsonGlobalProperties);
        }
    }
    
    /*
     * returns only the global properties that should be copied from configuration into CM
     * Note: synchronized
     */
    protected Collection<Map.Entry<String, String>> getGlobalConfigurationSettingsForUpdate() {
        
        // Builds name/value pairs of the global settings, sorted by name ignoring case, for the CM
        // update; empty and null values are included. The lock is reentrant, so
        // updateGlobalSettingsIfNecessary can call this while already holding it.
        synchronized(lock) {
    	    	
	        Set<Map.Entry<String, Entry>> entrySet = settings.entrySet();
	        Object[] entries = entrySet.toArray();
	        Arrays.sort(entries, new MapKeyComparator());  // consistent ordering of output
	        
	        ArrayList<Map.Entry<String, String>> mobileConfiguration = new ArrayList<Map.Entry<String, String>>(settings.size());
	        
	        for (int i = 0; i < entries.length; ++i) {
				Object objEntry = entries[i];
				@SuppressWarnings("unchecked")
				Map.Entry<String, Entry> mapEntry = (Map.Entry<String, Entry>)objEntry;
	            
				Entry propertyEntry = mapEntry.getValue();
	
		        if (SettingScope.globalSetting == propertyEntry.scope) {
		        	String propertyName = mapEntry.getKey();
		        	String propertyValue = propertyEntry.value;
		        	mobileConfiguration.add(new SCConfigurationProperty(propertyName, propertyValue));
	            }
	        }
	        
	        return mobileConfiguration;
        }
    }
    
    public void updateGlobalSettingsIfNecessary() throws CMException {
        
        // Acts only when updateGlobalConfigurationProperties has changed a global value. It writes
        // the full sorted set of global settings to /configuration as a trusted request, and the
        // whole call, including execute, runs under the lock, so getters wait until it finishes.
        synchronized(lock) {
        	if (globalSettingsUpdateRequire) {
                VM.log(CLASS, 1, "Updating global settings in CM");
        	
        		SHCMUpdateCommand updateCommand = getUpdateCommmand();
        		
        		String cmSearchPath = "/configuration";
        		updateCommand.addObject("configuration", cmSearchPath);
        		updateCommand.setMobileConfigurationProp(getGlobalConfigurationSettingsForUpdate());
        		updateCommand.setDoTrustedRequest(true);
        		updateCommand.execute();
        
        		// Cleared only after execute returns; if execute throws, the flag stays set and a
        		// later call sends the update again.
        		globalSettingsUpdateRequire = false;
        		
        		VM.log(CLASS, 1, "Updated mobileConfiguration in CM (" + cmSearchPath + ")");
        	}     
        	else {
        	  VM.log(CLASS, 1, "Update of mobileConfiguration in CM not required");	
        	}
        }
    }

    public boolean getGlobalSettingsUpdateRequired() {
        
        // Reads the flag under the lock so it sees writes made by the other locked methods.
        synchronized(lock) {
            return globalSettingsUpdateRequire;
        }
    }
    
    public boolean applyCMAdvancedSettings(String cmAdvancedSettings) throws CMException {

        // Parses the blob and applies each setting element whose name is defined with advanced
        // scope, returning true if any value changed. Unknown names are logged and skipped, while
        // a known name of another scope marks the advanced settings for cleanup. Elements with
        // another tag or with no name attribute are skipped silently.
        synchronized(lock) {
	        // If CM advanced settings, merge them into our existing configuration
	        advancedSettingsUpdateRequired = false;
	        boolean settingsHaveChanged = false;
	        
	        Document document = parseXmlString(cmAdvancedSettings);
	        Iterator<?> it = document.getRootElement().elementIterator();
	        while (it.hasNext()) {
	            Element elt = (Element) it.next();
	
	            if (elt.getName().equalsIgnoreCase("setting")) {
	                Attribute nameAttr = elt.attribute("name");
	
		            if (null != nameAttr) {
		                String entryName = nameAttr.getText();
		                
		                Entry entrySetting = settings.get(entryName);       
		                if (entrySetting == null) {
		                    VM.log(CLASS, 0, "Ignoring advanced setting: '" + entryName + "'");          
		                }
		                else if (SettingScope.advancedSetting == entrySetting.scope) {
			                boolean thisSettingHasChanged = applyCMConfigurationSetting(entryName, entrySetting, elt);
			               				
				            if (! settingsHaveChanged && thisSettingHasChanged) {
				            	settingsHaveChanged = thisSettingHasChanged;
				            }
		                }
		                else {
		                	VM.log(CLASS, 0, "Received invalid mobile advancedSetting '" + entryName + 
		                			"'. Mobile service advancedSettings blobs will be removed from CM!");  
		                	
		                	advancedSettingsUpdateRequired = true;
		                }
		            }
	            }
	        }
	        
	        return settingsHaveChanged;
        }
    }
    
    // Allows alternate SHCMUpdateCommand implementations to be used
    protected SHCMUpdateCommand getUpdateCommmand() {
        
    	// Each call builds a new command, so the two update methods never share one.
    	return new SHCMUpdateCommandImpl();
    }
    
    public void updateAdvancedSettingsIfNecessary() throws CMException {
    	
        synchronized(lock) {
        	// Runs only after applyCMAdvancedSettings has met a known setting outside the advanced
        	// scope. It targets every mobileService under /configuration and sends null as the
        	// advanced settings, which the log describes as a cleanup, as a trusted request under
        	// the lock.
        	if (advancedSettingsUpdateRequired) {
        
        		VM.log(CLASS, 1, "cleaning up advanced settings in CM");
        		
        		SHCMUpdateCommand updateCommmand = getUpdateCommmand();
        		
        		String cmSearchPath = "/configuration//mobileService";
        		updateCommmand.addObject("mobileService", cmSearchPath);
        		updateCommmand.setAdvancedSettingsProp(null);
        		updateCommmand.setDoTrustedRequest(true);
        		updateCommmand.execute();
         
        		// As with the global flag, this is cleared only once execute has returned.
        		advancedSettingsUpdateRequired = false;
        		
        		VM.log(CLASS, 1, "cleaned-up advanced settings in CM (" + cmSearchPath + ")");
        	}
        	else {
        		VM.log(CLASS, 1, "cleanup of advanced settings in CM not required");	
        	}
        }
    }
    
    public boolean getAdvancedSettingsUpdateRequired() {
        
        synchronized(lock) {
            return advancedSettingsUpdateRequired;
        }
    }

    /**
     * Orders map entries by key ignoring case, so 'Alpha' sorts before 'beta'. Keys that differ
     * only by case compare equal and keep the map's iteration order, since Arrays.sort on objects
     * is stable. The four methods that list settings all use it.
     */
    private static class MapKeyComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			// Note: all keys should be not null!
			String key1 = ((Map.Entry<String, Entry>) o1).getKey();
			String key2 = ((Map.Entry<String, Entry>) o2).getKey();
			
			return key1.compareToIgnoreCase(key2);
		}
	}

    /**
     * Return the non-empty advanced settings in XML format.
     * 
     * @return an xml string representing the settings:
     *  
     * &lt;settings&gt;
     *  &lt;setting name='propname'&gt;value&lt;/setting&gt;
     *  ...
     *  &lt;setting name='propname2'&gt;value&lt;/setting&gt;
     * &lt;/settings&gt;
     */
    public String getAdvancedSettingsXmlString() {

        // Writes only advanced settings with a non-empty value; values are XML-encoded, and names
        // are written as stored. With no such setting, the result is '<settings></settings>'.
        synchronized(lock) {
	    	Set<Map.Entry<String, Entry>> entrySet = settings.entrySet();
	        Object[] entries = entrySet.toArray();
	        Arrays.sort(entries, new MapKeyComparator());  // consistent ordering of output
	        
	        StringBuffer sb = new StringBuffer();
	        
	        sb.append("<settings>");
	        for (int i = 0; i < entries.length; ++i) {
				Object objEntry = entries[i];
				@SuppressWarnings("unchecked")
				Map.Entry<String, Entry> mapEntry = (Map.Entry<String, Entry>)objEntry;
	            Entry entry = mapEntry.getValue();
	            if (SettingScope.advancedSetting == entry.scope) {
                    if ((entry.value != null) && (entry.value.length() > 0)) {
                        sb.append("<setting name='");
                    	sb.append(mapEntry.getKey()); 
                        sb.append("'>");
                        sb.append(XMLHelper.encodeXml(entry.value));
                        sb.append("</setting>");
                    }
	            }
	        }
	        sb.append("</settings>");
	            
	        return sb.toString();
        }
    }       
    
    /**
     * Selects the full listing, with scope and client flag, for every non-empty setting.
     */
    public static final int STRING_REP_ALL = 0;
    /**
     * Selects only client settings, as name and value, plus three fixed entries.
     */
    public static final int STRING_REP_CLIENT_VIEW = 1;

    public String toXmlString(int rep) {
        
        // Writes a sequence of setting elements with no enclosing root, sorted by name ignoring
        // case; both forms leave out empty and null values. In the full form, a local setting gets
        // no configurationProperty attribute, which the loader reads back as local scope, but
        // property IDs, labels and validators are not written. Any rep other than the two
        // constants yields an empty string.
        synchronized(lock) {
            Set<Map.Entry<String, Entry>> entrySet = settings.entrySet();
            Object[] entries = entrySet.toArray();
            Arrays.sort(entries, new MapKeyComparator());  // consistent ordering of output
            
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < entries.length; ++i) {
                Object objEntry = entries[i];
                @SuppressWarnings("unchecked")
                Map.Entry<String, Entry> mapEntry = (Map.Entry<String, Entry>)objEntry;
                Entry entry = mapEntry.getValue();
                
                if (entry.value != null && entry.value.length() > 0) {
                    if (rep == STRING_REP_CLIENT_VIEW && entry.clientSetting) {
                        String key = mapEntry.getKey();
                        String value = entry.value;
                        sb.append("<setting name='");
                        sb.append(key);
                        sb.append("'>");
                        sb.append(XMLHelper.encodeXml(value));
                        sb.append("</setting>");
                    }
                    else if (rep == STRING_REP_ALL) {
                        sb.append("<setting name='");
                        sb.append(mapEntry.getKey());
                        if (SettingScope.globalSetting == entry.scope) {
                            sb.append("' configurationProperty='");
                            sb.append("globalSetting");
                        }
                        else if (SettingScope.advancedSetting == entry.scope) {
                            sb.append("' configurationProperty='");
                            sb.append("advancedSetting");
                        }
                        sb.append("' clientSetting='");
                        sb.append(Boolean.toString(entry.clientSetting));
                        sb.append("'>");
                        sb.append(XMLHelper.encodeXml(entry.value));
                        sb.append("</setting>");
                    }
                }
            }
                        
            // Server.Time is the current time as formatted by CMStringHelper; the two
            // synchronization entries are always '0'.
            if (rep == STRING_REP_CLIENT_VIEW) {
            
                // add a few additional properties for the client view
                sb.append("<setting name='Server.Time'>");
                sb.append(XMLHelper.encodeXml(CMStringHelper.formatDateTime(new Date())));
                sb.append("</setting>");
                
                sb.append("<setting name='Synchronization.Enabled'>0</setting>");
                
                sb.append("<setting name='Synchronization.Started'>0</setting>");
            }
             
            return sb.toString();
        }
    }

    /**
     * Call once the object is no longer in use, so that STStatusProviders drops its reference.
     */
    public void dispose() {
        STStatusProviders.getInstance().removeProvider(this);
    }

    @Override
    public String getStatus() {
        // The status is the full listing, so it includes every non-empty setting, local ones too.
        return toXmlString(STRING_REP_ALL);
    }

    /**
     * Returns the value to store: incoming in normalised form, a clamped value, or current when
     * incoming is rejected. current is null during the load-time self-check.
     */
    private static interface Validator {
        public String validate(String current, String incoming);
    }

    /**
     * Decides which outside source may change a setting: CM global values, CM advanced blobs, or
     * neither for local settings.
     */
    private enum SettingScope {
    	  globalSetting,
    	  advancedSetting,
    	  localSetting
    }
    
    /**
     * Records which kind of validator an entry was given; entries without one stay typeString.
     */
    private enum DataType {
    	  typeBoolean,
    	  typeInt,
    	  typeFloat,
    	  typeString,
    	  typeEnum,
    	  typeRegex
    }
    
    /**
     * Mutable record for one setting; the apply, update and set methods change its fields in place
     * while holding the lock.
     */
    private static class Entry {
        public String value;
        public SettingScope scope;
        public boolean clientSetting;
        public String propertyID;
        public String propertyLabel;
        public String parentID;
        public String parentLabel;
        public boolean displayInExpressMode;

        public Entry(String settingValue, SettingScope settingScope, boolean clientSetting, String propertyID, String propertyLabel, String parentID, String parentLabel, boolean displayInExpressMode) {
        	this.value = settingValue;
        	this.scope = settingScope;
         	this.clientSetting = clientSetting;
         	this.propertyID = propertyID;
         	this.propertyLabel = propertyLabel;
         	this.parentID = parentID;
         	this.parentLabel = parentLabel;
         	this.displayInExpressMode = displayInExpressMode;
        }
        
        public Entry(String settingValue, boolean clientSetting) {
        	this(settingValue, SettingScope.localSetting, clientSetting, null, null, null, null, false);
        }
                      
        /**
         * Defaults used when the definition has no validator child, and by the two-argument
         * constructor.
         */
        public DataType dataType = DataType.typeString;
        public Validator validator = NULL_VALIDATOR;
    }

    /**
     * Pass-through validator that returns any input unchanged, including null or empty.
     */
    private static Validator NULL_VALIDATOR = new Validator() {
        public String validate(String current, String incoming) {
            return incoming;
        }
    };
}
