package com.norbevia.mobile.server.scheduler;

import java.io.InputStream;

/**
 * This interface can be implemented to customize the output of 'View In Mobile Portal' links from the Scheduler.
 * 
 *
 */
public interface IViewerHTMLOutputRenderer {
    /**
     * Provides the opportunity to modify the output of a "View in Mobile Portal" link before it is 
     * displayed to the user in the Scheduler module.
     * 
     * @param inputStream The original output, encoded as 'UTF-8'
     * @return The modified output, encoded as 'UTF-8'
     */
    public InputStream render(InputStream inputStream);
}
