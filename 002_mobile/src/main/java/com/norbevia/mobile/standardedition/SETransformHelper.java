/*
 * Runs an XSLT stylesheet over XML input, given either as a string or as a stream, and writes the
 * result to a Writer. Both public methods wrap their arguments as JAXP stream sources and a stream
 * result, then share one routine. That routine creates the transformer and logs which engine was
 * picked. It logs any configuration or transform failure and rethrows it as CMException code 1007
 * with the cause attached.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class SETransformHelper
{
    
    public static void transform(InputStream xslt, String xmlIn, Writer xmlOut) throws CMException
    {
      
        Source xsltSource = new StreamSource(xslt);
        Source xmlInSource = new StreamSource(new StringReader(xmlIn));
        StreamResult xmlOutResult = new StreamResult(xmlOut);
        
        transformCommon(xsltSource, xmlInSource, xmlOutResult);
    }
    
    public static void transform(InputStream xslt, InputStream xmlIn, Writer xmlOut) throws CMException
    {
        Source xsltSource = new StreamSource(xslt);
        Source xmlInSource = new StreamSource (xmlIn);
        StreamResult xmlOutResult = new StreamResult(xmlOut);
        
        transformCommon(xsltSource, xmlInSource, xmlOutResult);
    }
    
    private static void transformCommon(Source xsltSource, Source xmlInSource, StreamResult xmlOutResult) throws CMException
    {
        // make sure we use the Apache XSLT engine.
        
        Properties p = System.getProperties();
        if(p != null)
        {
            // Setting this system property before newInstance makes the JAXP lookup pick this
            // factory class. The setting applies to the whole JVM. If the class cannot be loaded,
            // newInstance fails with TransformerFactoryConfigurationError, an Error that the catch
            // below does not handle.
            p.put("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        }
        
        // create transformer
        
        Transformer transformer;
        
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            // The stylesheet stream is read and compiled here, so errors in the XSLT surface as
            // the first CMException rather than the second.
            transformer = factory.newTransformer(xsltSource);
        }
        catch (TransformerConfigurationException ex)
        {
            String details = "failed to create transformer";
            VM.log(CLASS, 3, details, ex);
            throw new CMException(1007, details, ex);
        }
        VM.log(CLASS, 1, "XSLT engine: " + transformer.toString()); 
        
        // do transform
        
        try
        {
            transformer.transform (xmlInSource, xmlOutResult);
        }
        catch (TransformerException ex)
        {
            String details = "failed to perform transform";
            VM.log(CLASS, 3, details, ex);
            throw new CMException(1007, details, ex);
        }
    }
    
    private static Class CLASS = SETransformHelper.class;
}
