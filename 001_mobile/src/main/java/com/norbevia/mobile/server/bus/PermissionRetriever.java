/*
 * Contract for getting a user's permissions on the portal item behind a stored render, either as
 * an array or as an HTML meta element.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCUserSession;

public interface PermissionRetriever
{
    public String[] getPermissions( IMobileDatabase database, SCUserSession userSession, int renderId ) throws CMException;
    public String getMetaPermissionsElement( IMobileDatabase database, SCUserSession userSession, int renderId ) throws CMException;
}
