/*
 * Declares a command that is built up through addObject and the property setters before execute
 * runs it; execute may throw CMException, and getUpdateResponse returns a dom4j Element.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Element;

public interface SHCMUpdateCommand {
    public void addObject(String id, String permissions);

    public void setAdvancedSettingsProp(String value);

    public void setMobileConfigurationProp(Collection<Map.Entry<String,String>> props);

    public void execute() throws CMException;

    public Element getUpdateResponse();

    public void setDoTrustedRequest(boolean boo);
}
