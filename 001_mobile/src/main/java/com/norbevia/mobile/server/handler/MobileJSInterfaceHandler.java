/*
 * Serves the mobile JavaScript interface file from the installation's templates directory. The
 * file is read fully into memory on every request and returned with the MIME type the request
 * reports. Nothing is cached, so a changed file is served from the next request onward.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MobileJSInterfaceHandler implements IHandler
{

    private final IC8Configuration c8config;

    public MobileJSInterfaceHandler(IC8Configuration c8config) throws CMException
    {
        this.c8config = c8config;
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        try
        {
            // The path is resolved from the configured bin directory as
            // <bin>/../templates/mobile/webcontent/m/js/mobile_interface.js, which is the
            // templates tree beside bin.
            File thisFile = new File(c8config.getBinDirectory() + "/../templates/mobile/webcontent/m/js/mobile_interface.js");
            // The stream is closed once its content has been copied.
            InputStream is = new BufferedInputStream(new FileInputStream(thisFile));
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ReportCompiler.copyContent(is, baos);
                return SCResponse.fromBytes(baos.toByteArray(), request.getMimeType());
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException ex)
        {
            // A missing or unreadable file surfaces as an unchecked exception, because the method
            // declares only CMException.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public String getName()
    {
        return "mobileJSInterface";
    }

}
