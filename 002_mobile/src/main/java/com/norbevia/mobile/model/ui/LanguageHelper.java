/*
 * Builds the language picker for the options screen: getLanguageChoices loads a fixed table of 24
 * localized labels, each paired with a locale code, then marks the one matching the stored forced
 * locale. The autodetect entry sits at index 0 with a null code, and findLanguageIndex falls back
 * to it whenever the stored locale matches nothing, so the selected index always lies inside the
 * array.
 */
package com.norbevia.mobile.model.ui;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

public class LanguageHelper
{
    /**
     * Tag passed to VM.log so its messages name this class.
     */
    private static final Class CLASS = LanguageHelper.class;

    public static StringChoiceResponse getLanguageChoices( IResourceManager rm, VMOptions options )
    {
        StringChoiceResponse response = new StringChoiceResponse();
        // The size must equal the number of entries filled below; a larger array would leave null
        // slots that findLanguageIndex would dereference.
        response.choices = new StringChoice[ 24 ];
        // A null code means follow the system language, and findLanguageIndex skips it when
        // matching.
        response.choices[ 0 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_AUTODETECT ), null );
        response.choices[ 1 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_EN ), "en" );
        response.choices[ 2 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_DA ), "da" );
        response.choices[ 3 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_DE ), "de" );
        response.choices[ 4 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_FR ), "fr" );
        response.choices[ 5 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_JA ), "ja" );
        response.choices[ 6 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_KO ), "ko" );
        response.choices[ 7 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_ES ), "es" );
        response.choices[ 8 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_FI ), "fi" );
        response.choices[ 9 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_IT ), "it" );
        response.choices[ 10 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_NL ), "nl" );
        response.choices[ 11 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_NO ), "no" );
        response.choices[ 12 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_PT ), "pt" );
        response.choices[ 13 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_RU ), "ru" );
        response.choices[ 14 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_SV ), "sv" );
        response.choices[ 15 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_ZH_CN ), "zh-cn" );
        response.choices[ 16 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_ZH_TW ), "zh-tw" );
        response.choices[ 17 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_TR ), "tr" );
        response.choices[ 18 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_RO ), "ro" );
        response.choices[ 19 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_CS ), "cs" );
        response.choices[ 20 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_HU ), "hu" );
        response.choices[ 21 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_PL ), "pl" );
        response.choices[ 22 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_TH ), "th" );
        response.choices[ 23 ] = new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_LANGUAGE_SK ), "sk" );

        // An empty string counts the same as null, so clearing the setting returns the picker to
        // autodetect.
        if (( options.getForceLocale() == null ) || ( options.getForceLocale().length() == 0 ))
        {
            // no language setting found, assume System
            response.selectedIndex = 0;
        }
        else
        {
            // found an existing language setting, get its corresponding list index
            response.selectedIndex = findLanguageIndex( options.getForceLocale(), response.choices );
        }
        return response;
    }

    /**
     * Returns the first entry whose code is a prefix of the stored locale, so "de-AT" matches "de"
     * at index 3; startsWith is case-sensitive, so the stored locale must use the same case as the
     * codes.
     */
    private static int findLanguageIndex( String language, StringChoice[] languages )
    {
        for (int i = 0; i < languages.length; i++)
        {
            // The null check keeps the autodetect entry out of the prefix test, because startsWith
            // would throw on a null argument.
            if (( languages[i].value != null ) && ( language.startsWith( languages[i].value ) ))
            {
                return i;
            }
        }
        // An unknown locale is logged at level 3 and mapped to autodetect rather than failing.
        VM.log( CLASS, 3, "language not found: " + language );
        return 0;
    }
}
