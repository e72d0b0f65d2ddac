/*
 * Looks up strings in properties merged from a list of files, optionally passing each key through
 * a mapper first and falling back to the key itself when no value exists; the format methods fill
 * placeholders in the text found.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.ResourceMapper;
import com.norbevia.mobile.vm.VM;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SEResourceManager implements IResourceManager {

    private ResourceMapper mapper = null;

    /**
     * Files load in order into one Properties, so a key in a later file replaces the same key from
     * an earlier one.
     */
    public SEResourceManager(String[] resources) {
        for (int i = 0; i < resources.length; i++) {
            load(resources[i]);
        }
    }

    public String formatString(String key, String otherValue) {
        String value = loadString(key);
        return CMStringHelper.formatString(value, otherValue);
    }

    public String formatString(String key, String[] otherValues) {
        String value = loadString(key);
        return CMStringHelper.formatString(value, otherValues);
    }

    /**
     * With a mapper set, the mapped key is both looked up and returned on a miss, so the caller
     * sees the mapped key, not the original.
     */
    public String loadString(String key) {
        String keyInit = null;

        if (null != mapper) {
            keyInit = key;
            key = mapper.mapKey(key);
        }

        VM.log(CLASS, 0, "loading string with key: " + key + (null != keyInit ? " (mapped from " + keyInit + ")" : ""));

        String value = properties.getProperty(key);
        if (value == null) {
            value = key;
        }
        return value;
    }

    public void setLocale(String locale) {
    }

    public void setMappings(String[][] _mappings) {
        mapper = new ResourceMapper(_mappings);
    }

    /**
     * An I/O failure is logged and skipped rather than thrown.
     */
    private void load(String filename) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            properties.load(fis);
            VM.log(CLASS, 1, "loaded properties from '" + filename + "'");
        } catch (IOException e) {
            VM.log(CLASS, 1, "properties file '" + filename + "' doesn't exist (this is OK)");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    static final Class CLASS = SEResourceManager.class;
    /**
     * This initializer runs before the constructor body, so properties exists when the
     * constructor's load calls use it, even though it is declared last.
     */
    Properties properties = new Properties();
}
