package com.norbevia.mobile.server.location;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.location.IReverseGeocoder;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.prompts.Prompts;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.handler.IPromptFiller;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.standardedition.SEXmlParser;
import com.norbevia.mobile.vm.VM;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Extracts address fields from a latitude and longitude. Can be used to figure out the city, state, country etc.<br>
 * <br>
 * An implementation of {@link IReverseGeocoder} does the actual work of converting latitude/longitude to address
 * fields.
 */
public class ReverseGeocodingPromptFiller implements IPromptFiller
{

    private final static Class CLASS = ReverseGeocodingPromptFiller.class;
    private final IReverseGeocoder  geocoder;



    /**
     * Creates a new prompt filler for address fields. Address field properties come from the given geocoder.
     * 
     * @param geocoder
     */
    public ReverseGeocodingPromptFiller(final IReverseGeocoder geocoder)
    {
        this.geocoder = geocoder;

    }



    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.mobile.server.handler.IPromptFiller#getAutoFillPromptNames(java.util.List)
     */
    @Override
    public /* @NonNull */List<String> getAutoFillPromptNames(final List<String> inputPromptParmNames)
    {
        // A set, so a prompt name given twice is reported once; the order of the returned list is
        // therefore not the input order.
        final HashSet<String> result = new HashSet<String>();

        // get all possible address fields at 0,0 just to check which address 
        // fields we may be able to fill
        final Hashtable fields = this.geocoder.reverseGeocode(0,0);

        // loop over each input prompt
        for (final Iterator<String> it = inputPromptParmNames.iterator(); it.hasNext();)
        {
            final String pName = it.next();

            // is this prompt a field we support? does this prompt have a global
            // name that's supported?
            // see if we have a field of that name
            final String val = (String) fields.get(pName);
            if (val != null)
            {
                // yes we do - add it
                result.add(pName);
                
                VM.log(ReverseGeocodingPromptFiller.CLASS, //
                       0,
                       "getAutoFillPromptNames(): prompt field '" + pName
                       + "' would be filled if location was available; requesting location from client");
                
            }
        }

        // Empty input gives an empty list, never null.
        return new ArrayList<String>(result);
    }



    /**
     * Should be called with the names of the auto-fill prompt fields. This is a subset of the strings returned by
     * {@link #getAutoFillPromptNames(List)}.<br>
     * <br>
     * A value is null if the geocoder has no value for that field.<br>
     * <br>
     * The order of the values returned is guaranteed to correspond to the order of the input prompt names.<br>
     * <br>
     * 
     * @param latitude
     * @param longitude
     * @param inputPromptParmNames
     * @return List
     */
    @Override
    public /* @NonNull */List<String> getAutoFillPromptValues(final double latitude,
                                                              final double longitude,
                                                              final List<String> inputPromptParmNames)
    {

        // One entry is added per input name, null included, so index i of the result always
        // matches index i of the input.
        final ArrayList<String> result = new ArrayList<String>();

        // get the address attributes
        final Hashtable fields = this.geocoder.reverseGeocode(latitude,
                                                         longitude);

        // get the values
        for (final Iterator<String> it = inputPromptParmNames.iterator(); it.hasNext();)
        {
            final String pName = it.next();

            // is this prompt a field we support? does this prompt have a global
            // name that's supported?
            String val = null;

            // see if we have a field of that name
            val = (String) fields.get(pName);
            // + if we called getAutoFillPromptNames() first, we should
            // + have already checked that the prompt only gets its
            // + name returned if we have a field and it has a value
            result.add(val);
            // A null here is expected when the name was never offered by getAutoFillPromptNames,
            // or when the geocoder has no value at this location.
            if (val == null)
            {
                VM.log(ReverseGeocodingPromptFiller.CLASS, 3, "getAutoFillPromptValues(): prompt field '"
                    + pName + "' has no valid value for (" + latitude + ","
                    + longitude + ")");
            }

        }

        // done
        return result;
    }



    /**
     * Utility to get all geocoding fields if you don't know what you want.
     * 
     * @param latitude
     * @param longitude
     * @return Hashtable
     */
    public Hashtable<String, String> getAllGeocodeFieldsForLocation(final double latitude,
                                                                    final double longitude)
    {

        // get the address attributes
        final Hashtable fields = this.geocoder.reverseGeocode(latitude,
                                                         longitude);
        // The geocoder's table is returned as is; changes made by the caller act on the same
        // object.
        return fields;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.mobile.server.handler.IPromptFiller#fillPrompts(com.norbevia.mobile.server.core.ISCRequest,
     * org.dom4j.Element, java.lang.String)
     */
    @Override
    public FillPromptsResponse fillPrompts(final ISCRequest request, final Element prompts, final String promptAnswers)
    throws /* @NonNull */CMException
    {

        // The response starts as the inputs unchanged, so every path that fills nothing still
        // hands back the original prompts and answers.
        final IPromptFiller.FillPromptsResponse response = new IPromptFiller.FillPromptsResponse();
        response.prompts = prompts;
        response.promptAnswers = promptAnswers;
        try
        {
            {
                // get the client location if possible
                final Location location = request.getLocation();
                // With no location, nothing is filled; at most the client is asked for one, and
                // only if it declared location available.
                if (location == null)
                {
                    // the gateway is asking us to fill the prompts
                    // but didn't send us a location; we aren't allowed
                    // to assume we have one, check whether the user
                    // has consented
                    final boolean available = request.getBooleanParameter(CMUrlConstants.PARAM_LOCATION_AVAILABLE,
                                                                          false);
                    if (available)
                    {
                       
                        final String promptsS = DOM4JUtil.compactPrint(prompts);
                        final Prompts p = Prompts.create(null, promptsS, new SEXmlParser() );
                        if (p != null)
                        {
                           
                            // Same probe at (0,0) as getAutoFillPromptNames: it only tells which
                            // prompt names could be filled.
                            final Hashtable fields = this.geocoder.reverseGeocode( 0, 0 );
                           

                            // just to know whether we should ask the client for its location, we'll check whether we
                            // have any of the input prompt names as fields.
                            // if we don't have any, we know we definitely don't need the low-res location
                            final Prompt[] ps = p.listPromptItems();
                            final StringBuffer sb = new StringBuffer();
                            for ( int i = 0; i < ps.length; i++ )
                            {
                                if (i > 0) sb.append( ", ");
                                sb.append( ps[i].getName() );
                                final String val = (String) fields.get( ps[i].getName() );
                             
                                if ( val != null )
                                {
                                    VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                            "prompt field '"+ps[i].getName()+"' would be filled if location was available; requesting location from client" );
                                    response.forcedResponseStatus = "location-needed";
                                    // One matching prompt is enough to request the location, so
                                    // the loop stops; the joined name list in the log below then
                                    // holds only names up to this one.
                                    break;
                                }
                            }
                            // forcedResponseStatus is still null only when no prompt name matched
                            // any geocoder field.
                            if (response.forcedResponseStatus == null) VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                                                               "no intersection between prompts [" + sb.toString() + "] and location attributes [" + CMStringHelper2.join( fields.keySet(), ", ")
                                                                               + "]; not requesting location from client");
                        } else
                        {
                            VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                    "no prompts to fill; not requesting location" );
                        }
                    }
                } else
                {
                    // the client sent us a location
                    final Hashtable fields = this.geocoder.reverseGeocode( location.latitude,
                                                                     location.longitude );
                    VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                            "geocoding resulted in " + ReverseGeocodingPromptFiller._dump( fields ) );

                    // do we have prompt answers already?
                    if ( response.promptAnswers == null )
                    {
                        
                        // A clone is parsed so that putting it in a new document does not detach
                        // the caller's prompts element.
                        final Document promptsDoc = DOM4JUtil.df.createDocument( (Element) response.prompts.clone() );
                        final XPath xp = promptsDoc.createXPath( "/rds:GetPromptDescriptionResponse/rds:conversationID" );
                        xp.setNamespaceContext( DOM4JUtil.CCS_NAMESPACE_CONTEXT );
                        final Node cid = xp.selectSingleNode( promptsDoc );
                        if ( cid == null )
                        {
                            VM.log( ReverseGeocodingPromptFiller.CLASS, 2,
                                    "couldn't extract conversation ID from "
                                    + DOM4JUtil.compactPrint( promptsDoc.getRootElement()));
                        } else
                        {
                            // initialize the prompt answers
                            response.promptAnswers = 
                                "<rds:promptAnswers xmlns:rds='http://developer.norbevia.com/schemas/rds/types/2'>"
                                    + DOM4JUtil.compactPrint( (Element) cid ) 
                                    + "</rds:promptAnswers>";
                        }
                        // If the conversation ID could not be found, an empty answers element is
                        // used so parsing below still gets valid XML.
                        if ( response.promptAnswers == null ) response.promptAnswers = "<rds:promptAnswers xmlns:rds='http://developer.norbevia.com/schemas/rds/types/2'/>";
                        
                    }
                    final Element promptAnswersEl = DOM4JUtil.read( response.promptAnswers );

                    final String promptsS = DOM4JUtil.compactPrint( response.prompts );
                    // Prompts are listed once, before any are removed, so removing a filled prompt
                    // does not change this loop.
                    final Prompts p = Prompts.create( null, promptsS, new SEXmlParser() );
                    final Prompt [] ps = p == null ? new Prompt[0] : p.listPromptItems();
                    
                    // go through each prompt
                    for ( int i = 0; i < ps.length; i++ )
                    {                    
                        final String val = (String) fields.get( ps[i].getName() );
                        if ( val == null )
                        {
                            VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                    "couldn't auto-fill prompt field '"+ps[i].getName() + "'; no value" );
                        } else
                        {
                            // try to convert the value into an object that the prompt will recognize
                            final Object o = ps[i].createAcceptableValueFromString( val );
                            boolean acceptable = false;
                            String reason = "no reason given";
                            try
                            {
                                acceptable = ps[i].isAcceptable( o );
                            } catch ( final Exception e )
                            {
                                // An exception from the check counts as not acceptable, and its
                                // text is logged as the reason.
                                reason = e.toString();
                            }
                            if (! acceptable )
                            {
                                VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                        "couldn't auto-fill prompt field '"+ps[i].getName() +
                                        "'; value '"+val+"' isn't acceptable" + (reason == null ? "" : ("; " + reason) ));
                            } else
                            {
                                // it's ok - create prompt answer form
                                final String pa = ps[i].toPromptAnswers( o );
                                
                                // create an element
                                final Element paEl2 = DOM4JUtil.read(
                                    "<rds:x xmlns:rds='http://developer.norbevia.com/schemas/rds/types/2'>" +
                                    pa + "</rds:x>");
                                // The answer fragment may not be a single root, so it is wrapped
                                // in a temporary element; only its first child is taken and
                                // detached so it can be added to the answers.
                                final Element paEl = (Element) paEl2.elements().get( 0 );
                                paEl.detach();
                                promptAnswersEl.add( paEl );
                                
                                // remove this prompt from collection
                                // we don't know which name is the parameter name and which is the optional caption etc.
                                response.prompts = (Element) response.prompts.clone();
                                final Document promptsDoc = DOM4JUtil.df.createDocument( response.prompts );
                                // A prompt is matched by any descendant name, since which name is
                                // the parameter name and which is a caption is not known. A name
                                // holding a quote would break this XPath.
                                final XPath xp = promptsDoc.createXPath( "//rds:item[descendant::rds:name='"+ps[i].getName()+"']" );
                                final Node n = xp.selectSingleNode( promptsDoc );
                                if ( n != null ) 
                                    n.detach();
                                else
                                {
                                    VM.log( ReverseGeocodingPromptFiller.CLASS, 2,
                                            "couldn't remove prompt from collection with XPath '//rds:item[descendant::rds:name='"+ps[i].getName() +
                                            "']' from:" );
                                    VM.log( ReverseGeocodingPromptFiller.CLASS, 2,
                                            DOM4JUtil.compactPrint( promptsDoc.getRootElement()) );
                                }
                                // Detached from the temporary document so the next pass can clone
                                // and put it in a new document again.
                                response.prompts.detach();
                                                             
                                // we're done with this one 
                                VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                                        "auto-filled prompt field '"+ps[i].getName() + "' with '"+val+"'" );
                            }                            
                        }
                    }

                    // now done
                    VM.log( ReverseGeocodingPromptFiller.CLASS,
                            0,
                            "resulting prompts: " + DOM4JUtil.compactPrint( response.prompts ));
                    // Answers are written back as text even when no prompt was filled, so the
                    // result holds at least the seeded element.
                    response.promptAnswers = DOM4JUtil.compactPrint( promptAnswersEl );
                    VM.log( ReverseGeocodingPromptFiller.CLASS, 0,
                            "resulting prompt answers: " + response.promptAnswers );
                }
            }

            return response;
        } catch (/* @NonNull */final Throwable t)
        {
            VM.log(ReverseGeocodingPromptFiller.CLASS, 3, "unable to fill prompts", t);
            // Any failure, including a runtime error from parsing or geocoding, reaches the caller
            // as a CMException with code 1406.
            throw new CMException(1406, t);
        }

    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.mobile.server.handler.IPromptFiller#requestClientLocation(com.norbevia.mobile.server.core.ISCRequest)
     */
    @Override
    public FillPromptsResponse requestClientLocation(final ISCRequest request) throws CMException
    {

        // Stays null unless no location was sent and the client declared location available; a
        // null return means there is nothing to request.
        FillPromptsResponse response = null;
        try
        {
            {
                // get the client location if possible
                final Location location = request.getLocation();
                if (location == null)
                {
                    // the gateway is asking us to ask the client for location
                    // but didn't send us a location
                    // check whether the user has consented
                    final boolean available = request.getBooleanParameter(CMUrlConstants.PARAM_LOCATION_AVAILABLE,
                                                                          false);
                    if (available)
                    {
                        response = new IPromptFiller.FillPromptsResponse();
                        // Only this status is set; prompts and answers stay null in this response.
                        response.forcedResponseStatus = "location-needed";

                    }
                }
            }

            return response;
        } catch (/* @NonNull */final Throwable t)
        {
            VM.log(ReverseGeocodingPromptFiller.CLASS, 3, "unable to fill prompts", t);
            throw new CMException(1406, t);
        }

    }



    // utility, for dumping a geocoding response
    private static String _dump(final Hashtable h)
    {
        final StringBuffer sb = new StringBuffer();
        String sep = "";
        sb.append("{");
        for (final Enumeration e = h.keys(); e.hasMoreElements();)
        {
            sb.append(sep);
            final Object key = e.nextElement();
            sb.append(key);
            sb.append("=");
            sb.append(h.get(key));
            sep = ", ";
        }
        sb.append("}");
        return sb.toString();
    }

}
