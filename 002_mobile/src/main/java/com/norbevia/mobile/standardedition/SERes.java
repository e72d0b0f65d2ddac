package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Provides access to string resources. The bundles are loaded when first needed. If a string is missing for the
 * requested <em>locale</em>, English is used as a fallback.
 */
public class SERes {

    /**
     * Initialize a single global resources object with the base names.
     * 
     * @param baseNames base paths of the resource bundle files
     */
    public static void initialize(String[] baseNames) {
        // Replaces any earlier instance; the bundle cache starts empty each time.
        singleton = new SERes(baseNames);
    }

    /**
     * Load a string resource by id.
     * 
     * Look for resources in this order:
     * 
     * 1. Look in the cached bundles of the locale. 2. Reload the bundles of the locale. 3. Load and look in the English
     * bundles.
     */
    public String getString(String id, Locale locale) {
        // sanity check
        if (locale == null) {
            // A null locale is treated as English.
            locale = Locale.ENGLISH;
        }

        // Pass 0 uses only the cache, pass 1 reloads the locale, and pass 2 loads English; every
        // miss reloads from disk.
        for (int loop = 0; loop < 3; loop++) {
            switch (loop) {
                case 1:
                    loadBundles(locale);
                    break;
                case 2:
                    loadBundles(Locale.ENGLISH);
                    break;
                default:
                    break;
            }

            // the last pass looks in the English bundles
            BundlesCacheObject bundles = (BundlesCacheObject) m_bundlesCache.get(loop == 2 ? Locale.ENGLISH : locale);

            if (bundles != null) {
                // get bundle(s) for this object
                for (int i = 0; i < bundles.bundles.length; i++) {
                    try {
                        // A missing key throws from getString and moves on to the next bundle.
                        String value = (bundles.bundles[i] != null) ? bundles.bundles[i].getString(id) : null;
                        if (value != null) {
                            return value;
                        }
                    } catch (Exception ex) {
                        // not in this bundle
                    }
                }
            }
        }

        // not found!
        VM.log(CLASS, 2, "missing string: key=" + id + " for locale: " + locale.toString());
        VM.log(
            CLASS,
            2,
            "The locale may not be supported by IBM Norbevia Mobile. Please see product conformance for further details.");
        // When no bundle has the key, the key itself is returned so callers always get text.
        return id;
    }

    public String formatString(String key, String otherValue, Locale locale) {
        return CMStringHelper.formatString(getString(key, locale), otherValue);
    }

    public String formatString(String key, String[] otherValues, Locale locale) {
        return CMStringHelper.formatString(getString(key, locale), otherValues);
    }

    /**
     * Loads a string from a file in our resfile directory. The main reason you'd want to use this when you could use getString
     * is that for really long strings, you can save some space by having your string be in its own file.
     */
    public String loadStringFromResFile(String fileName) {
        InputStream is = null;

        try {
            for (int i = 0; i < m_basenames.length; i++) {
                is = Class.class.getResourceAsStream(m_basenames[i] + "/" + fileName);
                if (is != null) {
                    break;
                }
                try {
                    is = new FileInputStream(m_basenames[i] + "/" + fileName);
                } catch (FileNotFoundException ex) {
                    // do nothing
                }
                if (is != null) {
                    break;
                }
            }

            if (is == null) {
                VM.log(CLASS, 3, "failed to load file: " + fileName);
                return null;
            }

            int size = is.available();
            if (size <= 0) {
                // When available() reports nothing, a 10240-byte buffer is used; the stream is
                // read in chunks of the buffer size until its end.
                size = 10240; // A decent chunk.
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[size];
            int n;
            while ((n = is.read(bytes)) != -1) {
                out.write(bytes, 0, n);
            }

            String s = new String(out.toByteArray(), "UTF-8");
            if (s.length() < 100) {
                // The interned result is not assigned, so s stays the same object.
                s.intern();
            }
            return s;
        } catch (Exception ex) {
            VM.log(CLASS, 3, "failed to load file " + fileName + ": " + ex.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    VM.log(CLASS, 3, "failed to close image " + fileName + ": " + ex.toString());
                }
            }
        }
        // A read failure gives an empty string, while a missing file gives null.
        return new String("");
    }

    protected SERes(String[] baseNames) {
        m_basenames = baseNames;
    }

    protected void loadBundles(Locale locale) {
        ResourceBundle[] bundles;

        bundles = new ResourceBundle[m_basenames.length];

        for (int i = 0; i < m_basenames.length; i++) {
            bundles[i] = findBundle(m_basenames[i], locale);
        }

        // The stored array can hold nulls for base names with no file; getString skips them.
        m_bundlesCache.put(locale, new BundlesCacheObject(bundles));
    }

    // Looks for base_language_country, base_language and base property files, in that order.
    protected PropertyResourceBundle findBundle(String baseName, Locale locale) {

        File propsFile = null;

        String language = locale.getLanguage();
        // A tag such as "en-US" in the language field is cut to its first two letters.
        if (language.contains("-")) {
            language = language.substring(0, 2);
        }
        String country = locale.getCountry();

        if (language.length() > "en".length()) {
            // With no country set, the country is taken from the fourth character of that tag,
            // e.g. "US".
            country = country.isEmpty() ? language.substring(3) : country;
        }

        for (int jj = 0; jj < 3; jj++) {

            String fileName = null;
            String ext = ".properties";

            switch (jj) {
                case 0:
                    fileName = baseName + "_" + language + "_" + country + ext;
                    break;
                case 1:
                    fileName = baseName + "_" + language + ext;
                    break;
                case 2:
                    fileName = baseName + ext;
                    break;
            }

            propsFile = new File(fileName);
            // The most specific readable file wins.
            if (propsFile.isFile() && propsFile.canRead()) {
                break;
            }

            propsFile = null;
        }

        if (propsFile == null) {
            return null;
        }

        FileInputStream fis = null;
        try {
            // The stream is closed once the bundle has been read.
            fis = new FileInputStream(propsFile);
            PropertyResourceBundle bundle = new PropertyResourceBundle(fis);
            return bundle;
        } catch (IOException e) {
            String message = "failed to load bundle: " + propsFile.getPath();
            VM.log(CLASS, 3, message, e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    // a class.name for the VM to use
    private Class CLASS = SERes.class;

    // base paths of the resource bundles
    private String[] m_basenames;

    // cache for resource bundles
    protected class BundlesCacheObject {
        public ResourceBundle[] bundles;

        public BundlesCacheObject(ResourceBundle[] bundles) {
            this.bundles = bundles;
        }
    }

    private Hashtable m_bundlesCache = new Hashtable();

    /**
     * Access the global resources object. This must be initialized before it can be used.
     */
    public static SERes singleton;
}
