package com.norbevia.mobile.server.perflog.metric;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Contract for parsing a performance log into lines and writing them out as text, CSV, report
 * statistics, XML, HTML and simple HTML files, each generator taking its target file.
 */
public interface IPerfMetricEngine
{
    List<LogLine> loadPerfLog() throws IOException;

    void generateTXT(File outputFile) throws IOException;
    
    void generateCSV(File outputFile) throws IOException;
    
    void generateSTAT(File outputFile) throws IOException;
    
    void generateXML(File xmlFile) throws IOException;
    
    void generateHTML(File htmlFile) throws IOException;
    
    void generateSimpleHTML(File htmlFile) throws IOException;
}
