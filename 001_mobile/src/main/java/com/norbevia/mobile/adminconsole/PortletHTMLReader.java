package com.norbevia.mobile.adminconsole;

import com.norbevia.mobile.standardedition.SERes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HTML text line by line, replacing %GATEWAY% with the gateway value and each <string
 * id=key> tag with its localized text.
 */
public class PortletHTMLReader 
{
    BufferedReader m_reader;
    private TokenPattern[] m_patterns;
    private Locale m_locale;
    
    private class TokenPattern
    {
        Pattern  pattern;
        boolean  isRegEx;
        String   key;
        String   value;
        boolean  isLocalizedString;
        
        public TokenPattern(String key, String value)
        {
            this.key   = key;
            this.value = value;
        }

        public TokenPattern(Pattern pattern)
        {
            this.pattern = pattern;
            isRegEx = true;
            isLocalizedString = true;
        }
        
    }
    
    public PortletHTMLReader(String gateway, String locale, Reader reader)
    {
        m_reader = new BufferedReader(reader);
        m_patterns = new TokenPattern[2];
        m_patterns[0] = new TokenPattern ("%GATEWAY%", gateway);
        // Lazy .+? stops at the first >, so the key of <string id=abc> is abc and not text up to a
        // later >.
        m_patterns[1] = new TokenPattern (Pattern.compile("<string id=(.+?)>"));
        
        //the locale used for the localized strings
        m_locale = new Locale(locale);
        
    }
    
    public String read()
    {
        try
        {
            StringBuilder out = new StringBuilder();
            
            //while line != EOF
            String line = m_reader.readLine();
            while (line != null)
            {
                line = processLine(line);
                // readLine drops line endings and none are appended, so the result is one joined
                // string.
                out.append(line);

                line = m_reader.readLine();
            } 
            return out.toString();
        }
        catch (IOException io)
        {
            // IOException is rethrown unchecked, so read() declares no checked exceptions.
            throw new RuntimeException(io.getMessage(), io);
        }
    }

    private String processLine(String line)
    {
        //iterate through all patterns and apply
        for (TokenPattern pattern : m_patterns)
        {
            if (pattern.isRegEx)
            {
                //Need to retrieve key from <string id=key>, then replace
                Matcher m = pattern.pattern.matcher(line);
                //found the pattern <string id=key>
                if (m.find())
                {
                    StringBuffer sb = new StringBuffer();
                    do
                    {
                        //the key is in group 1
                        String part = null;
                        //extract the group
                        part = m.group(1);
                        
                        if (pattern.isLocalizedString)
                        {
                            //replace the tag with the localized text, taken literally
                            m.appendReplacement(sb, Matcher.quoteReplacement(getLocalizedString(part, m_locale)));
                        }
                    } while (m.find());
                    m.appendTail(sb);
                    line = sb.toString();
                }
            }
            //we know what part of the string to replace
            else if (line.indexOf(pattern.key) != -1)
            {
                // String.replace is literal, so every %GATEWAY% on the line is replaced with no
                // regex escaping.
                line = line.replace(pattern.key, pattern.value);
            }
        }
        
        return line;
    }

    private String getLocalizedString(String key, Locale locale)
    {
        //We need to check to see if this is a resource.
        String localizedValue = SERes.singleton.getString(key, locale);
        
        //If no translation was found, fall back to 'en'
        if(localizedValue.equals(key))
        {
            localizedValue = SERes.singleton.getString(key, new Locale("en"));
        }
        return localizedValue;
      
    }
}
