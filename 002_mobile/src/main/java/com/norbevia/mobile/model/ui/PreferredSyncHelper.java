/*
 * Decides which synchronization method the client uses. getPreferredSyncChoices offers only the
 * methods the client reports as supported, currently just "2", and preselects the stored
 * preference. getEffectiveSyncMethod accepts the stored preference only when the server list, the
 * client list and a fixed permission string all contain it; otherwise it falls back to "M2".
 */
package com.norbevia.mobile.model.ui;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

import java.util.Vector;

public class PreferredSyncHelper
{
    private static final Class CLASS = PreferredSyncHelper.class;

    public static StringChoiceResponse getPreferredSyncChoices( IResourceManager rm, VMOptions options, IClientApplication clientApplication )
    {
        // Get the list of supported sync methods from the client
        String syncMethods = clientApplication.getSupportedSyncMethods();

        // Create a Vector to hold the list of available options
        Vector syncList = new Vector();

        // Create an object to return and a variable to track which item is the default
        StringChoiceResponse syncResponse = new StringChoiceResponse();
        syncResponse.selectedIndex = 0;
        // Membership is a substring test on the client's method string; if "2" is absent, the
        // choices array is empty and selectedIndex stays 0.
        if ( syncMethods.indexOf( "2" ) != -1 )
        {
            syncList.addElement( new StringChoice( rm.loadString( CMIDs.GEEKOPTIONS_SYNC_METHOD_S2 ), "2" ) );
            if ( options.getPreferredSyncMethod().equals( "2" ) )
            {
                // This is the index of the entry just appended, which is 0 while "2" is the only
                // method offered.
                syncResponse.selectedIndex = syncList.size() - 1;
            }
        }

        // Convert the list of available options into the response we'll send back
        syncResponse.choices = new StringChoice[ syncList.size() ];
        syncList.copyInto( syncResponse.choices );
        return syncResponse;
    }

    public static String getEffectiveSyncMethod( VMOptions options, IClientApplication clientApplication, IVMCache cache )
    {
        String preferredSyncMethod = options.getPreferredSyncMethod();
        String deviceSuggestedSyncMethod = clientApplication.getSupportedSyncMethods();
        // The server's advertised methods come from the "asm" session cookie property and may be
        // null.
        String availableSyncMethods = options.getSessionCookieProperty( "asm" );
        String permission = "M2";
        String effectiveSyncMethod = "M2";
        // Each test is a substring search, so with preference "2", asm "M2" and client "2" all
        // tests pass and "2" is returned; a null preference or cookie keeps "M2".
        if (( preferredSyncMethod != null ) &&
            ( availableSyncMethods != null ) &&
            ( availableSyncMethods.indexOf( preferredSyncMethod ) != -1 ) &&
            ( deviceSuggestedSyncMethod.indexOf( preferredSyncMethod ) != -1 ) &&
            ( permission.indexOf( preferredSyncMethod ) != -1 )
          )
        {
            effectiveSyncMethod = preferredSyncMethod;
        }
        VM.log( CLASS, 0, "sync methods: available on server '"+ availableSyncMethods +"'; supported by client '"+ deviceSuggestedSyncMethod +"'; permission to use: "+ permission +"; preferred '"+ preferredSyncMethod +"'; effective '"+ effectiveSyncMethod +"'" );
        return effectiveSyncMethod;
    }
}
