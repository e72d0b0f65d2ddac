package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.apns.IAPNSFacade;

/** 
 * Given a strategy name, create an appropriate strategy object.
 * 
 */
public class SyncStrategyFactory
{
    private IMobileDatabase database = null;
    private IConfiguration configuration = null;
    private IAPNSFacade apnsFacade = null;
    private IC8Configuration c8Configuration = null;

    /**
     * Create a sync strategy factory.
     */
    public SyncStrategyFactory( IMobileDatabase database, IConfiguration configuration, IAPNSFacade apnsFacade, IC8Configuration c8Configuration )
    {
        this.database = database;
        this.configuration = configuration;
        this.apnsFacade = apnsFacade;
        this.c8Configuration = c8Configuration;
    }
    
    /**
     * Create a sync strategy based on the provided strategy.
     * 
     * @param strategyName the name of the strategy type - null means not supported.
     * 
     * @return a strategy object 
     */
    public ISyncStrategy createSyncStrategy(String strategyName) 
    {
        // Every input yields a non-null strategy; unknown or null names fall back to
        // NullSyncStrategy, so callers never need a null check.
        ISyncStrategy syncStrategy = null;
        
        if (null == strategyName){
            // null string indicates not supported
            syncStrategy = new NullSyncStrategy();
        } else if (strategyName.equals("2")){
            syncStrategy = new S2SyncStrategy(database, configuration, apnsFacade, c8Configuration);
        } else {
            // Not supported - return null sync strategy
            syncStrategy = new NullSyncStrategy();
        }
        
        return syncStrategy;
    }

}
