package com.norbevia.mobile.configuration;

/**
 * Interface for configuration objects
 */
public interface IConfiguration {
    
    /**
     * Get a string value of a configuration property
     * @param propName
     * The name of the property
     * @param defaultValue
     * The default value to be returned if the property is not present
     * @return
     * The value of the property
     */
    String getString(String propName, String defaultValue);
    
    /**
     * Get an integer value of a configuration property
     * @param propName
     * The name of the property
     * @param defaultValue
     * The default value to be returned if the property is not present
     * @return
     * The value of the property
     */
    int getInt(String propName, int defaultValue);
    
    /**
     * Get a boolean value of a configuration property
     * @param propName
     * The name of the property
     * @param defaultValue
     * The default value to be returned if the property is not present
     * @return
     * The value of the property
     */
    boolean getBoolean(String propName, boolean defaultValue);
    
    /**
     * Get a long value of a configuration property
     * @param propName
     * The name of the property
     * @param defaultValue
     * The default value to be returned if the property is not present
     * @return
     * The value of the property
     */
    long getLong(String propName, long defaultValue);
    
    /**
     * Get a float value of a configuration property
     * @param propName
     * The name of the property
     * @param defaultValue
     * the default value to be returned if the property is not present
     * @return
     * The value of the property
     */
    float getFloat(String propName, float defaultValue);
}
