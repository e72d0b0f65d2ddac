package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;

public interface IOptionsListener {
    /**
     * @throws CMException
     * @category pre No protection provided by pre-conditions upon entry.
     * @category post The signature is modified to reflect the new server.  It may initiate an async call
	 * to the server to retrieve new RootIdentifiers and preferences.   
	 * No state is altered if return at pre.
     */
    public void serverChanged() throws CMException;
}
