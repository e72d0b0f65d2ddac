/*
 * Turns the XML event stream of an active report into a JSON array of drill-through contexts.
 * parse clears the state and feeds the data through BBLXMLParser with this object as the handler.
 * The start and end callbacks collect each DRILL element into _drillThroughs. Each drillTarget
 * inside a drillContext is turned into a parameters object, whose request XML is built from the
 * DRILL at its drillIdx. The lookup happens when drillTarget closes, so the DRILL it names must
 * already have closed earlier in the document. Any bus:parameters or bus:objectPaths subtree is
 * written back out as an XML string through the recording buffer.
 */
package com.norbevia.mobile.server.bbl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class BBLActiveReportDrillContextParser_rp1 implements IBBLActiveReportDrillContextParser, IBBLXMLHandler
{
    private boolean            _storingCharacters;      // Currently parsing an element that needs to have its characters stored
    /**
     * Set by the element's own start branch before the shared recording block runs, so the
     * element's opening tag is captured too.
     */
    private boolean            _recording;              // Currently recording an element and its subordinate elements into an
                                                        // XML string
    private StringBuilder      _currentString;          // Current string while gathering characters
    private StringBuilder      _recordingBuffer;        // Record of current XML string as it is parsed, initialized upon
                                                        // encountering an element that is of interest (e.g. bus:objectPaths)

    private JSONObject         _currentDrill;
    /**
     * Label and drillIdx of the drillTarget that is open; read back when that drillTarget ends.
     */
    private JSONObject         _currentDrillTarget;
    private JSONObject         _currentParameterProperties;
    /**
     * Text of each item element met since the last DRILL start; stored under pathObjs when that
     * DRILL closes.
     */
    private JSONArray          _currentPathObjs;
    /**
     * Contexts built for the drillContext element that is open; one entry is added for each
     * drillTarget that closes inside it.
     */
    private JSONArray          _currentDrillContext;
    /**
     * Name, value and displayValue objects from drillParameter elements; reset at each drillTarget
     * start, so they must follow it.
     */
    private JSONArray          _currentDrillParameters;
    /**
     * Finished DRILL objects in the order their end tags appear; a drillIdx value is a position in
     * this array, so the third DRILL to close is index 2.
     */
    private JSONArray          _drillThroughs;
    /**
     * Result of parse, with one array per drillContext in document order.
     */
    private JSONArray          _drillThroughContexts;

    /**
     * Written, escaped, as the source param of every request that buildDrill produces.
     */
    private String             _rsSourcePath;

    /**
     * Element and attribute names matched exactly and case-sensitively, plus keys and fixed values
     * used in the JSON output.
     */
    private final static String XML_DRILL_GATEWAY               = "drillGateway";
    private final static String XML_DRILL                       = "DRILL";
    private final static String XML_PATH                        = "path";
    private final static String XML_PATH_OBJS                   = "pathObjs";
    private final static String XML_CM_PATH                     = "cmPath";
    private final static String XML_OUTPUT_LOCALE               = "outputLocale";
    private final static String XML_SEND_FILTER_CONTEXT         = "sendFilterContext";
    private final static String XML_METHOD                      = "method";
    private final static String XML_DEFAULT                     = "default";
    private final static String XML_PROMPT                      = "prompt";
    private final static String XML_BOOKMARK                    = "bookmark";
    private final static String XML_OUTPUT_FORMAT               = "outputFormat";
    private final static String XML_HTML_FRAGMENT               = "HTMLFragment";
    private final static String XML_PARAMETER_PROPERTIES        = "PARAMETER-PROPERTIES";
    private final static String XML_PARAMETER                   = "Parameter";
    private final static String XML_NAME                        = "name";
    private final static String XML_PROPERTY_TO_PASS            = "propertyToPass";
    private final static String XML_BUS_PARAMETERS              = "bus:parameters";
    private final static String XML_BUS_OBJECT_PATHS            = "bus:objectPaths";
    private final static String XML_ITEM                        = "item";
    private final static String XML_DRILL_CONTEXT               = "drillContext";
    private final static String XML_DRILL_TARGET                = "drillTarget";
    private final static String XML_LABEL                       = "label";
    private final static String XML_DRILL_IDX                   = "drillIdx";
    private final static String XML_DRILL_PARAMETER             = "drillParameter";
    private final static String XML_VALUE                       = "value";
    private final static String XML_DISPLAY_VALUE               = "displayValue";
    private final static String XML_JSON                        = "json";
    private final static String XML_MOB_FTM                     = "mob_fmt";
    private final static String XML_FALSE                       = "false";
    private final static String XML_MOB_CHK                     = "mob_chk";
    private final static String XML_AUTHORED_DRILL_THROUGH_MOBILE = "authoredDrillThroughMobile";
    private final static String XML_AUTHORED_DRILL_REQUEST      = "authoredDrill.request";
    private final static String XML_NS                          = "_NS_";
    private final static String XML_CV_ID                       = "cv.id";
    private final static String XML_PARAMETERS                  = "parameters";
    private final static String XML_UI_ACTION                   = "ui.action";

    /**
     * Fragments used to write recorded elements back out as XML text.
     */
    private final static String XML_TAG_OPEN                    = "<";
    private final static String XML_TAG_CLOSE                   = ">";
    private final static String XML_TAG_CLOSE_START             = "</";
    private final static String XML_SPACE                       = " ";
    private final static String XML_ATTRIBUTE_OPEN              = "=\"";
    private final static String XML_ATTRIBUTE_CLOSE             = "\"";

    public BBLActiveReportDrillContextParser_rp1( String rsSourcePath )
    {
        _rsSourcePath = rsSourcePath;
    }

    /**
     * Resets the buffers and output arrays so the same instance can parse again. Per-drill fields
     * such as _currentDrill are not reset; each is overwritten when its element next starts.
     */
    public JSONArray parse( IBBLData blob ) throws Exception
    {
        _storingCharacters = false;
        _recording = false;
        _currentString = new StringBuilder();
        _recordingBuffer = new StringBuilder();

        _drillThroughs = new JSONArray();
        _drillThroughContexts = new JSONArray();

        BBLXMLParser parser = new BBLXMLParser();
        parser.parse( blob, this );

        return _drillThroughContexts;
    }

    /**
     * Chooses a branch by exact element name; at most one branch runs. The recording block below
     * then runs for every element while recording is on, including the bus:parameters or
     * bus:objectPaths element that just switched it on.
     */
    @Override
    public void startElement( String elem, IBBLAttributes attrs )
    {
        if ( elem.equals( XML_DRILL_GATEWAY ) )
        {
            _currentString.setLength( 0 );
            _storingCharacters = true;
        }
        else if ( elem.equals( XML_DRILL ) )
        {
            // The path attribute is stored under the key cmPath. method falls back to default and
            // outputFormat to HTMLFragment; the other attributes are left out when absent.
            _currentDrill = new JSONObject();
            addCurrentDrill( XML_CM_PATH, attrs.getValueWithKey( XML_PATH ) );
            addCurrentDrill( XML_OUTPUT_LOCALE, attrs.getValueWithKey( XML_OUTPUT_LOCALE ) );
            addCurrentDrill( XML_SEND_FILTER_CONTEXT, attrs.getValueWithKey( XML_SEND_FILTER_CONTEXT ) );
            addCurrentDrill( XML_METHOD, attrs.getValueWithKey( XML_METHOD ), XML_DEFAULT );
            addCurrentDrill( XML_PROMPT, attrs.getValueWithKey( XML_PROMPT ) );
            addCurrentDrill( XML_BOOKMARK, attrs.getValueWithKey( XML_BOOKMARK ) );
            addCurrentDrill( XML_OUTPUT_FORMAT, attrs.getValueWithKey( XML_OUTPUT_FORMAT ), XML_HTML_FRAGMENT );
            _currentPathObjs = new JSONArray();
        }
        else if ( elem.equals( XML_PARAMETER_PROPERTIES ) )
        {
            // Attached to the DRILL that is open when PARAMETER-PROPERTIES ends.
            _currentParameterProperties = new JSONObject();
        }
        else if ( elem.equals( XML_PARAMETER ) )
        {
            // Maps the parameter name to its propertyToPass value; a Parameter missing either
            // attribute is skipped.
            addCurrentParameterProperties( attrs.getValueWithKey( XML_NAME ), attrs.getValueWithKey( XML_PROPERTY_TO_PASS ) );
        }
        else if ( elem.equals( XML_BUS_PARAMETERS ) )
        {
            _recording = true;
            // Discards any earlier recording, so each drill keeps only its latest bus:parameters
            // subtree.
            _recordingBuffer.setLength( 0 );
        }
        else if ( elem.equals( XML_BUS_OBJECT_PATHS ) )
        {
            _recording = true;
            _recordingBuffer.setLength( 0 );
        }
        else if ( elem.equals( XML_ITEM ) )
        {
            // Starts collecting item text. Any end tag stops collection, so text that follows a
            // nested child's end tag is not kept.
            _currentString.setLength( 0 );
            _storingCharacters = true;
        }
        else if ( elem.equals( XML_DRILL_CONTEXT ) )
        {
            _currentDrillContext = new JSONArray();
        }
        else if ( elem.equals( XML_DRILL_TARGET ) )
        {
            // Clears the parameters of the previous target before this target's drillParameter
            // children arrive.
            _currentDrillParameters = new JSONArray();
            _currentDrillTarget = new JSONObject();
            addCurrentDrillTarget( XML_LABEL, attrs.getValueWithKey( XML_LABEL ) );
            addCurrentDrillTarget( XML_DRILL_IDX, attrs.getValueWithKey( XML_DRILL_IDX ) );
        }
        else if ( elem.equals( XML_DRILL_PARAMETER ) )
        {
            // Each drillParameter becomes one object with name, value and displayValue, read later
            // by buildDrill.
            JSONObject drillParameterProperties = new JSONObject();
            JSONObjectUtil.put( drillParameterProperties, XML_NAME, attrs.getValueWithKey( XML_NAME ) );
            JSONObjectUtil.put( drillParameterProperties, XML_VALUE, attrs.getValueWithKey( XML_VALUE ) );
            JSONObjectUtil.put( drillParameterProperties, XML_DISPLAY_VALUE, attrs.getValueWithKey( XML_DISPLAY_VALUE ) );
            JSONArrayUtil.put( _currentDrillParameters, drillParameterProperties );
        }

        // Writes the start tag with attribute values escaped and attribute names unchanged. Every
        // element gets an explicit end tag in endElement, so an empty element such as <a/> is
        // recorded as <a></a>.
        if ( _recording )
        {
            _recordingBuffer.append( XML_TAG_OPEN );
            _recordingBuffer.append( elem );

            int count = attrs.getLength();
            String key, value;
            for ( int i = 0; i < count; i++ )
            {
                key = attrs.getQName( i );
                value = attrs.getValueAtIndex( i );

                _recordingBuffer.append( XML_SPACE );
                _recordingBuffer.append( key );
                _recordingBuffer.append( XML_ATTRIBUTE_OPEN );
                _recordingBuffer.append( BBLNetworkUtil.xmlEscape( value ) );
                _recordingBuffer.append( XML_ATTRIBUTE_CLOSE );
            }

            _recordingBuffer.append( XML_TAG_CLOSE );
        }
    }

    @Override
    public void endElement( String elem )
    {
        // The end tag is appended before the branches below turn recording off, so the closing
        // bus:parameters or bus:objectPaths tag is kept. Example:
        // <bus:parameters><x>v</x></bus:parameters> records exactly that text.
        if ( _recording )
        {
            _recordingBuffer.append( XML_TAG_CLOSE_START );
            _recordingBuffer.append( elem );
            _recordingBuffer.append( XML_TAG_CLOSE );
        }

        // Closing drillGateway does nothing beyond stopping character storage below.
        if ( !elem.equals( XML_DRILL_GATEWAY ) )
        {
            if ( elem.equals( XML_DRILL ) )
            {
                // The drill is complete only here; appending it gives it the index that later
                // drillIdx values refer to.
                _currentDrill.put( XML_PATH_OBJS, _currentPathObjs );
                JSONArrayUtil.put( _drillThroughs, _currentDrill );
            }
            else if ( elem.equals( XML_PARAMETER_PROPERTIES ) )
            {
                _currentDrill.put( XML_PARAMETER_PROPERTIES, _currentParameterProperties );
            }
            else if ( elem.equals( XML_ITEM ) )
            {
                JSONArrayUtil.put( _currentPathObjs, _currentString.toString() );
            }
            else if ( elem.equals( XML_DRILL_CONTEXT ) )
            {
                // Added when drillContext closes, holding every drillTarget that closed inside it.
                JSONArrayUtil.put( _drillThroughContexts, _currentDrillContext );
            }
            else if ( elem.equals( XML_BUS_PARAMETERS ) )
            {
                // Stores the recorded subtree as a string on the open drill, then stops recording.
                _currentDrill.put( XML_BUS_PARAMETERS, _recordingBuffer.toString() );
                _recording = false;
            }
            else if ( elem.equals( XML_BUS_OBJECT_PATHS ) )
            {
                _currentDrill.put( XML_BUS_OBJECT_PATHS, _recordingBuffer.toString() );
                _recording = false;
            }
            else if ( elem.equals( XML_DRILL_TARGET ) )
            {
                // Builds one context holding the target's label and a parameters object. That
                // object always carries mob_fmt=json and mob_chk=false, the authored request XML,
                // the ui.action value and the _NS_ value.
                JSONObject drillContext = new JSONObject();
                JSONObjectUtil.put( drillContext, XML_LABEL, _currentDrillTarget.get( XML_LABEL ) );

                JSONObject params = new JSONObject();
                JSONObjectUtil.put( params, XML_MOB_FTM, XML_JSON );
                params.put( XML_MOB_CHK, XML_FALSE );

                // A missing or non-numeric drillIdx leaves the index at 0, so "abc" uses the first
                // drill. A parsed "-1" falls outside the range and gives an empty request string.
                String drillIndex = JSONObjectUtil.getString( _currentDrillTarget, XML_DRILL_IDX );
                int i = 0;
                if ( drillIndex != null )
                    try
                    {
                        i = Integer.parseInt( drillIndex );
                    }
                    catch ( Exception e )
                    {
                    }

                String ctx = transformDrillContext( i, _currentDrillParameters );
                params.put( XML_AUTHORED_DRILL_REQUEST, ctx );
                params.put( XML_UI_ACTION, XML_AUTHORED_DRILL_THROUGH_MOBILE );
                params.put( XML_NS, XML_CV_ID );

                drillContext.put( XML_PARAMETERS, params );
                JSONArrayUtil.put( _currentDrillContext, drillContext );
            }
        }

        // Any end tag stops character storage, which is why item text must have no child elements.
        _storingCharacters = false;
    }

    @Override
    public void foundText( String text )
    {
        // SAX may split one text node across several calls, so chunks are appended rather than
        // replacing the buffer.
        if ( _storingCharacters )
        {
            _currentString.append( text );
        }

        if ( _recording )
        {
            // Text is escaped again because the SAX parser delivers it already unescaped; for
            // example "a&lt;b" arrives as "a<b" and is written back as "a&lt;b".
            _recordingBuffer.append( BBLNetworkUtil.xmlEscape( text ) );
        }
    }

    @Override
    public void parseErrorOccurred( String errField )
    {
    }

    @Override
    public void validationErrorOccurred( String errField )
    {
    }

    private void addCurrentDrill( String key, String value )
    {
        addCurrentDrill( key, value, null );
    }

    /**
     * A non-null value wins, then the default; with neither, the key is left out. A null key adds
     * nothing.
     */
    private void addCurrentDrill( String key, String value, String defaultValue )
    {
        if ( key != null )
        {
            if ( value != null )
            {
                _currentDrill.put( key, value );
            }
            else if ( defaultValue != null )
            {
                _currentDrill.put( key, defaultValue );
            }
        }
    }

    /**
     * Both the name and the property must be non-null to be stored.
     */
    private void addCurrentParameterProperties( String key, String value )
    {
        if ( key != null && value != null )
            _currentParameterProperties.put( key, value );
    }

    /**
     * Attributes missing from drillTarget are left out, so a later get of label returns null.
     */
    private void addCurrentDrillTarget( String key, String value )
    {
        if ( key != null && value != null )
            _currentDrillTarget.put( key, value );
    }

    /**
     * Returns the escaped string for the key. A missing key gives an escaped empty string, and a
     * value that is not a String gives null.
     */
    private static String getXMLEncodedAttribute( JSONObject obj, String name )
    {
        String t = null;
        Object o = obj.get( name );
        if ( o == null )
        {
            t = "";
        }
        else if ( o instanceof String )
        {
            t = (String) o;
        }
        if ( t != null )
        {
            t = BBLNetworkUtil.xmlEscape( t );
        }
        return t;
    }

    /**
     * Returns the request XML for the drill at drillIndex with the given target parameters, or an
     * empty string when the index is out of range. For example, with two drills, index 2 gives "".
     */
    private String transformDrillContext( int drillIndex, JSONArray _currentDrillParameters )
    {
        StringBuilder drillBuffer = new StringBuilder();
        // Guards the lookup because drillIdx comes straight from the document.
        if ( drillIndex >= 0 && drillIndex < _drillThroughs.size() )
        {
            JSONObject drill = JSONArrayUtil.getJSONObject( _drillThroughs, drillIndex );
            if ( drill != null )
                buildDrill( drillBuffer, drill, _currentDrillParameters );
        }

        return drillBuffer.toString();
    }

    /**
     * Appends one authoredDrillRequest with its params in a fixed order, each value escaped as
     * text. The recorded bus:parameters and bus:objectPaths XML is escaped once more, so it
     * travels as text inside its param and not as child elements.
     */
    private void buildDrill( StringBuilder drillBuffer, JSONObject drill, JSONArray _currentDrillParameters )
    {
        drillBuffer.append( "<authoredDrillRequest>" );

        drillBuffer.append( "<param name=\"action\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_METHOD ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"target\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_CM_PATH ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"format\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_OUTPUT_FORMAT ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"locale\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_OUTPUT_LOCALE ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"prompt\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_PROMPT ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"dynamicDrill\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_SEND_FILTER_CONTEXT ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"bookmark\">" );
        drillBuffer.append( getXMLEncodedAttribute( drill, XML_BOOKMARK ) );
        drillBuffer.append( "</param>" );

        // Params with no source in the drill are written empty.
        drillBuffer.append( "<param name=\"metadataModel\"></param>" );
        drillBuffer.append( "<param name=\"sourceTracking\"></param>" );

        drillBuffer.append( "<param name=\"source\">" );
        drillBuffer.append( BBLNetworkUtil.xmlEscape( _rsSourcePath ) );
        drillBuffer.append( "</param>" );

        drillBuffer.append( "<param name=\"selectionContext\"></param>" );
        drillBuffer.append( "<param name=\"sourceSpecification\"></param>" );

        // sourceContext and objectPaths are written only when the drill recorded those subtrees.
        if ( drill.get( XML_BUS_PARAMETERS ) != null )
        {
            drillBuffer.append( "<param name=\"sourceContext\">" );
            drillBuffer.append( getXMLEncodedAttribute( drill, XML_BUS_PARAMETERS ) );
            drillBuffer.append( "</param>" );
        }

        if ( drill.get( XML_BUS_OBJECT_PATHS ) != null )
        {
            drillBuffer.append( "<param name=\"objectPaths\">" );
            drillBuffer.append( getXMLEncodedAttribute( drill, XML_BUS_OBJECT_PATHS ) );
            drillBuffer.append( "</param>" );
        }

        drillBuffer.append( "<drillParameters>" );

        JSONObject parameterProperties = null;

        // Properties are used only when stored as a JSONObject, which the PARAMETER-PROPERTIES end
        // handler provides.
        if ( drill.get( XML_PARAMETER_PROPERTIES ) != null )
        {
            Object po = drill.get( XML_PARAMETER_PROPERTIES );
            if ( po instanceof JSONObject )
                parameterProperties = (JSONObject) po;
        }

        String p, v;
        Object o, p2;
        Object d;
        int j, length = _currentDrillParameters.size();

        // An entry is written only when it is a JSONObject with a String name and a String value.
        // A missing or non-String displayValue becomes an empty string.
        for ( j = 0; j < length; j++ )
        {
            o = _currentDrillParameters.get( j );
            if ( o instanceof JSONObject )
            {
                JSONObject jObj = (JSONObject) o;
                p2 = jObj.get( XML_NAME );
                v = null;
                o = jObj.get( XML_VALUE );

                if ( p2 != null && p2 instanceof String )
                {
                    p = (String) p2;
                    if ( o != null && o instanceof String )
                        v = (String) o;

                    if ( p != null && v != null )
                    {
                        p2 = null;

                        d = jObj.get( XML_DISPLAY_VALUE );
                        if ( d != null && d instanceof String )
                            p2 = d;

                        if ( p2 == null )
                            p2 = "";

                        // The param name is p_ followed by the escaped parameter name; for
                        // example, Year gives p_Year.
                        drillBuffer.append( "<param name=\"p_" );
                        drillBuffer.append( BBLNetworkUtil.xmlEscape( p ) );
                        drillBuffer.append( "\">" );

                        // The selectChoices markup is built apart from the main buffer so it can
                        // be escaped as a whole below.
                        StringBuilder choiceBuffer = new StringBuilder();
                        choiceBuffer.append( "<selectChoices>" );
                        choiceBuffer.append( "<selectOption" );
                        choiceBuffer.append( " useValue=\"" );
                        choiceBuffer.append( BBLNetworkUtil.xmlEscape( v ) );
                        choiceBuffer.append( "\" " );
                        choiceBuffer.append( " displayValue=\"" );
                        choiceBuffer.append( BBLNetworkUtil.xmlEscape( (String) p2 ) );
                        choiceBuffer.append( "\" " );

                        // Adds propertyToPass when the drill's PARAMETER-PROPERTIES has an entry
                        // with this parameter's name. For example, Parameter name="Year"
                        // propertyToPass="caption" adds propertyToPass="caption".
                        if ( parameterProperties != null && parameterProperties.get( p ) != null )
                        {
                            choiceBuffer.append( " propertyToPass=\"" );
                            choiceBuffer.append( parameterProperties.get( p ) );
                            choiceBuffer.append( "\" " );
                        }
                        choiceBuffer.append( "/>" );
                        choiceBuffer.append( "</selectChoices>" );

                        // Escaping the whole fragment makes selectChoices the param's text
                        // content. The useValue and displayValue values, already escaped above,
                        // are escaped a second time.
                        drillBuffer.append( BBLNetworkUtil.xmlEscape( choiceBuffer.toString() ) );
                        drillBuffer.append( "</param>" );
                    }
                }
            }
        }

        drillBuffer.append( "</drillParameters>" );

        // Always sent empty; drill values go only through drillParameters.
        drillBuffer.append( "<param name=\"executionParameters\"/>" );
        drillBuffer.append( "</authoredDrillRequest>" );
    }
}
