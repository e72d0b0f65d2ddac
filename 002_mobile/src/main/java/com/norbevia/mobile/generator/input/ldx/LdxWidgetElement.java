package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles widget elements: while testing the output is read from a local file, and otherwise the
 * report is run by store id, with the result placed between buxWidget tags.
 */
public class LdxWidgetElement extends LdxElement {
    
    private static Class CLASS = LdxWidgetElement.class;
    
    String widgetUri;
    // constructor
    public LdxWidgetElement(LdxSourceHandler handler) {
        super(handler);
    }
    
    public void reset() {
    }
        
    public void processEvent(int theEvent) {

        switch(theEvent) {
        
            case 17800:
            {
                // Echo is off for the whole widget and back on at its end, and the element right
                // after the widget is skipped.
                getHandler().setEchoMode(false);
                document.pushWidget();
                break;
            }
            
            case 17801:
            {
                // we dont process anything after the next element
                getHandler().setEchoMode(true);
                getHandler().skipNextElement();
                handler.popFsm();
                document.popWidget();
                break;
            }
            case (17900):
            {
                // the local file is only read when testing
                if (handler.isTesting())
                {
                    handler.RecordTextNodeOn();
                }
                break;
            }
            
            case (17901):
            {
                // when testing, the widget output is read from a local file and
                // written into the response stream
				if (handler.isTesting())
				{
					String widgetUri;
					// null check for empty tags
					widgetUri = ( handler.getTextNode() != null? handler.getTextNode().trim() : null);
					handler.RecordTextNodeOff();
					if (null != widgetUri)
					{
						InputStream inStream=null;
						try
						{
	
							try
							{
									inStream = new FileInputStream(widgetUri);
							}
							catch (IOException ie)
							{
									throw new IOException(ie.getMessage());
							}
							// Buffered output is flushed before echo is switched off, so earlier
							// output stays ahead of the widget markup.
							getHandler().flushOutput();
							getHandler().setEchoMode(false);
	
							if(null != inStream)
							{
								IRunResponse runResponse = new com.norbevia.mobile.c8.RunResponse(inStream);
								
								handler.getOutputStream().write("<buxWidget>".getBytes());
								document.getReport().processReportOutput(document, runResponse, handler.isTesting(), false, handler.getCurrentElement());
								handler.getOutputStream().write("</buxWidget>".getBytes());
							}
							getHandler().setEchoMode(false);
	
						}
						catch (IOException ie)
						{
							// IO and CMException failures are only logged, so one failing widget
							// does not stop parsing; the stream is always closed.
							String details = "failed to process widget: " + ie.toString(); //$NON-NLS-1$
						    VM.log(CLASS, 3, details);
						}
						catch (CMException ce)
						{
							String details = "failed to process widget: " + ce.toString(); //$NON-NLS-1$
						    VM.log(CLASS, 3, details);						
						}
						finally {
							try {
								if (inStream != null)
									inStream.close();
							} catch (IOException e) {
								// do nothing
							}
						}
	
					}
				}
                break;
            
            }
            
            case (18000):
            {
                // outside testing the widget is requested by reference only
                if (handler.isTesting() == false)
                {
                    handler.RecordTextNodeOn();
                }
                break;
            }
            
            case (18001):
            {
                // run the report by store id (or fetch its next page) and write
                // the returned output into the response stream
				if (handler.isTesting() == false)
				{
				    InputStream inStream=null;
					// null check for empty tags
				    String storeID = ( handler.getTextNode() != null? handler.getTextNode().trim() : null);
				    handler.RecordTextNodeOff();
				    if (null != storeID)
	                {                    
			            try
					    {
	                        // If we have rendered a page before with this widget.
	                        // increment the counter to get the next page to be rendered.
	                        if (0 < document.getRootPageIndex() && document.getHasNextPage())
	                        {
	                           document.incrementWidgetPage();                            
	                        }
	
	                        // if we haven't retrieved any page for this widget yet
	                        if( 0 != document.getRootPageIndex())
	                        {
	                            if(document.getHasNextPage())
	                            {
	                                inStream = document.getReport().nextPage();
	                            }
	                        }
	                        else
	                        {
	                            inStream = document.getReport().runReport(storeID);
	                        }
	                        getHandler().flushOutput();
						    getHandler().setEchoMode(false);
                            
                            // We have received an inputStream from the RunReport/NextPage call,
                            // so we can convert it to an IRunResponse and process it to return HTML.
                            if(null != inStream)
                            {
	                            IRunResponse runResponse = new com.norbevia.mobile.c8.RunResponse(inStream);
	                            
	                            handler.getOutputStream().write("<buxWidget>".getBytes());
								document.getReport().processReportOutput(document, runResponse, handler.isTesting(), false, handler.getCurrentElement());
								handler.getOutputStream().write("</buxWidget>".getBytes());

	                            // Refreshes the next page flag after processing, which decides
	                            // whether the next pass fetches a further page.
	                            document.setHasNextPage();

	                   	    }
							getHandler().setEchoMode(false);

					    }
					    catch (IOException ie)
					    {
					        String details = "failed to process widget: " + ie.toString(); //$NON-NLS-1$
					        VM.log(CLASS, 3, details);
					    }
					    catch (CMException ce)
					    {
					        String details = "failed to process widget: " + ce.toString(); //$NON-NLS-1$
					        VM.log(CLASS, 3, details);                     
					    }
					    finally {
					        try {
					            if (inStream != null)
					                inStream.close();
					        } catch (IOException e) {
					            // do nothing
					        }
					    }
	                
	                }
				}
                break;
            
            }
            
            default:
                super.processEvent(theEvent);
                break;

        }
    }

}
