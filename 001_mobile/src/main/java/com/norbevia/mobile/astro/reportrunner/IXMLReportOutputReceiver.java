/*
 * Accepts a report's XML output as a stream.
 */
package com.norbevia.mobile.astro.reportrunner;

import java.io.InputStream;

public interface IXMLReportOutputReceiver {
   void process(InputStream xmlReportOutput) throws Exception;   
}
