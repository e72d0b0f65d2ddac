/*
 * Reads drill-through XML into a DrillContextAndTarget through a state handler whose constructor
 * registers which element, met in which parent state, leads to which state. Two root shapes are
 * handled: DrillThrough with DrillContext and DrillTarget children, and authoredDrillRequest with
 * param and drillParameters children. Either root starts a fresh result object. The start callback
 * creates parameter holders and sets flags from name attributes, and the end callback fills them
 * from element text and attaches them to the context or target. Values that are themselves XML are
 * decoded and parsed by nested handlers, using parsers from newParserFactory.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.drill.DrillContextAndTarget;
import com.norbevia.mobile.drill.DrillContextParam;
import com.norbevia.mobile.drill.DrillTargetParam;
import com.norbevia.mobile.xml.IXMLParser;
import com.norbevia.mobile.xml.XMLDrillThroughSelectionsHandler;
import com.norbevia.mobile.xml.XMLHelper;
import com.norbevia.mobile.xml.XMLStateHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDrillThroughContextHandler
		extends XMLStateHandler
		implements IDrillthroughContextXMLHandler
{
	/**
	 * State numbers must stay distinct; 0 is the state the root transitions start from.
	 */
	protected static final int STATE_DRILL_THROUGH = 1;
	protected static final int STATE_DRILL_CONTEXT = 2;
	protected static final int STATE_DRILL_INDEX = 3;
	protected static final int STATE_DRILL_PARAM = 4;
	protected static final int STATE_DRILL_PNAME = 5;
	protected static final int STATE_DRILL_PVALUE = 6;
	protected static final int STATE_DRILL_PMUN = 7;
	protected static final int STATE_DRILL_TARGET = 8;
	protected static final int STATE_DRILL_CMPATH = 9;
	protected static final int STATE_TARGET_PARAM = 10;
	protected static final int STATE_TARGET_PNAME = 11;
	protected static final int STATE_TARGET_PTYPE = 12;
	protected static final int STATE_TARGET_SPATH = 13;
	
	protected static final int STATE_AUTHORED_DRILL_REQUEST = 14;
	protected static final int STATE_PARAM = 15;
	protected static final int STATE_DRILL_PARAMETERS = 16;
	protected static final int STATE_DRILL_PARAMETER_PARAM = 17;
	
	
	/**
	 * A decoded value starting with this text is parsed as a selection document instead of being
	 * stored as a plain value.
	 */
	private static final String MULTISELECTION_SIGNATURE = "<selectChoices";

	/**
	 * Result object, replaced at each root element and null until one is seen.
	 */
	private DrillContextAndTarget drillContextTarget = null;
	private DrillTargetParam m_drillTarget = null;
	private DrillContextParam m_drillContext = null;
	
	/**
	 * Set from the name attribute of the current param element and cleared when it ends or when
	 * any state without its own start case begins.
	 */
	private boolean inTargetParam = false;
	private boolean inSourceContext = false;
	private boolean inDrillParam = false;
	
	public XMLDrillThroughContextHandler ()
	{
		super (true);
		// Each call maps an element name met in the given parent state to a child state;
		// "Parameter", "name" and "param" are registered twice and told apart by their parent
		// state.
		addStateTransition ("DrillThrough",		0,										STATE_DRILL_THROUGH);
		addStateTransition ("DrillContext",		STATE_DRILL_THROUGH,					STATE_DRILL_CONTEXT);
		addStateTransition ("DrillIndex",		STATE_DRILL_CONTEXT,					STATE_DRILL_INDEX);
		addStateTransition ("Parameter",		STATE_DRILL_CONTEXT,					STATE_DRILL_PARAM);
		addStateTransition ("name",			STATE_DRILL_PARAM,						STATE_DRILL_PNAME);
		addStateTransition ("value",			STATE_DRILL_PARAM,						STATE_DRILL_PVALUE);
		addStateTransition ("mun",				STATE_DRILL_PARAM,						STATE_DRILL_PMUN);
		addStateTransition ("DrillTarget",		STATE_DRILL_THROUGH,					STATE_DRILL_TARGET);
		addStateTransition ("cmPath",			STATE_DRILL_TARGET,						STATE_DRILL_CMPATH);		
		addStateTransition ("Parameter",		STATE_DRILL_TARGET,						STATE_TARGET_PARAM);
		addStateTransition ("name",			STATE_TARGET_PARAM,						STATE_TARGET_PNAME);
		addStateTransition ("type",			STATE_TARGET_PARAM,						STATE_TARGET_PTYPE);
		addStateTransition ("pathObj",			STATE_DRILL_TARGET,						STATE_TARGET_SPATH);
		
		addStateTransition ("authoredDrillRequest",	0,										STATE_AUTHORED_DRILL_REQUEST);
		addStateTransition ("param",			STATE_AUTHORED_DRILL_REQUEST,				STATE_PARAM);
		addStateTransition ("drillParameters",	STATE_AUTHORED_DRILL_REQUEST,				STATE_DRILL_PARAMETERS);
		addStateTransition ("param",			STATE_DRILL_PARAMETERS,						STATE_DRILL_PARAMETER_PARAM);
	}

	// Parser factory that does not resolve external entities or DTDs.
	private static SAXParserFactory newParserFactory ()
	{
		// Features the factory does not support throw and are skipped, so a factory is still
		// returned.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception unsupported)
		{
		}
		return factory;
	}

	protected void onStateHandlerStartState (int state, Attributes attributes)
			throws SAXParseException
	{
		String name=null;
		
		switch (state)
		{
			case STATE_DRILL_THROUGH:
			case STATE_AUTHORED_DRILL_REQUEST:
			{
				drillContextTarget = new DrillContextAndTarget ();
				break;
			}
			case STATE_DRILL_PARAM:
			{
				m_drillContext = new DrillContextParam ();
				break;
			}
			case STATE_TARGET_PARAM:
			{
				m_drillTarget = new DrillTargetParam ();
				break;
			}
			case STATE_PARAM:
			{
				// Only the names "target" and "sourceContext" get special handling; any other
				// param is ignored when it ends.
				name = attributes.getValue ("name");
				if (name != null){
					if (name.equals("target")){
						inTargetParam = true;
					}
					else if (name.equals("sourceContext")){
						inSourceContext = true;
					}
				}
				break;
			}
			case STATE_DRILL_PARAMETER_PARAM:
			{
				// A named parameter gets its holder now, so the value text at the end can be
				// stored on it.
				name = attributes.getValue ("name");
				if (name != null)
				{
					inDrillParam = true;
					m_drillContext = new DrillContextParam();
					m_drillContext.setName(name);
				}
				break;
			}
			default:
			{
				// Starting any other state, such as DrillContext or name, resets all three flags.
				inTargetParam = false;
				inSourceContext = false;
				inDrillParam = false;
				break;
			}
			
		}
	}

	protected void onStateHandlerEndState (int state,
			String characters)
			throws SAXParseException
	{
		switch (state)
		{
			case STATE_DRILL_INDEX:
			{
				// drillContextTarget comes from the DrillThrough start, the only registered parent
				// chain leading to DrillIndex; -1 is passed as the default for parseInteger.
				drillContextTarget.getContext ().setDrillIndex (CMStringHelper.parseInteger (characters, -1));
				break;
			}
			case STATE_DRILL_PARAM:
			{
				if (m_drillContext != null)
				{
					// Attaches the parameter after its name, value and mun children have ended,
					// then clears the holder for the next Parameter.
					drillContextTarget.getContext ().addParameter (m_drillContext);
					m_drillContext = null;
				}
				break;
			}
			case STATE_DRILL_PNAME:
			{
				if (m_drillContext != null)
				{
					m_drillContext.setName (characters);
				}
				break;
			}
			case STATE_DRILL_PVALUE:
			{
				if (m_drillContext != null)
				{
					String xmlDecoded = XMLHelper.xmlDecode (characters);
					// The signature test runs on the decoded text, not on the raw characters.
					if (xmlDecoded.startsWith(MULTISELECTION_SIGNATURE))
					{
						try
						{
							// Each nested parse builds a new SAX parser from newParserFactory, so
							// the inner document gets the same entity and DTD settings as the
							// other nested parses.
							IXMLParser parser = new IXMLParser() {
								public void parse(InputStream anInputStream, DefaultHandler anXMLHandler) throws SAXException, IOException
					            {
					                try
					                {
					                    newParserFactory().newSAXParser().parse(anInputStream, anXMLHandler);
					                }
					                catch (ParserConfigurationException except)
					                {
					                    // Parser setup failures are reported as SAXException.
					                    throw new SAXException(except);
					                }
					            }
							};
							XMLDrillThroughSelectionsHandler handler = new XMLDrillThroughSelectionsHandler(m_drillContext);
							// The inner document is parsed from its UTF-8 bytes, and
							// XMLDrillThroughSelectionsHandler stores the selections on
							// m_drillContext. Any exception from this parse is caught, so the
							// outer parse carries on.
							ByteArrayInputStream stream = new ByteArrayInputStream(xmlDecoded.getBytes("UTF-8"));
							handler.doParse(parser, stream);
						}
						catch (Exception e) 
						{
						}
					}
					else
					{
						m_drillContext.setValue(xmlDecoded);
					}
				}
				break;
			}
			case STATE_DRILL_PMUN:
			{
				if (m_drillContext != null)
				{
					m_drillContext.setMun (characters);
				}
				break;
			}
			case STATE_DRILL_CMPATH:
			{
				drillContextTarget.getTarget ().setCMPath (characters);
				break;
			}
			case STATE_TARGET_PARAM:
			{
				if (m_drillTarget != null)
				{
					// Only the collected name and type strings are passed on, not the holder
					// object.
					drillContextTarget.getTarget ().addParameter (m_drillTarget.getName(), m_drillTarget.getType());
					m_drillTarget = null;
				}
				break;
			}
			case STATE_TARGET_PNAME:
			{
				if (m_drillTarget != null)
				{
					m_drillTarget.setName (characters);
				}
				break;
			}
			case STATE_TARGET_PTYPE:
			{
				if (m_drillTarget != null)
				{
					m_drillTarget.setType (characters);
				}
				break;
			}
			case STATE_TARGET_SPATH:
			{
				// Each pathObj element adds one more search path object, in document order.
				drillContextTarget.getTarget ().addSearchPathObject (characters);
				break;
			}
			case STATE_PARAM:
			{
				if (inTargetParam)
				{
					// A param named target carries the CM path as its text.
					drillContextTarget.getTarget ().setCMPath (characters);
					inTargetParam = false;
				}
				else if (inSourceContext)
				{
					String xmlDecoded = XMLHelper.xmlDecode (characters);
					try
					{
						IXMLParser parser = new IXMLParser() {
							public void parse(InputStream anInputStream, DefaultHandler anXMLHandler) throws SAXException, IOException
				            {
				                try
				                {
				                    newParserFactory().newSAXParser().parse(anInputStream, anXMLHandler);
				                }
				                catch (ParserConfigurationException except)
				                {
				                    // Parser setup failures are reported as SAXException.
				                    throw new SAXException(except);
				                }
				            }
						};
						// The sourceContext text is itself an XML document, and
						// XMLSourceContextHandler adds its items to the target as parameters;
						// errors from it are caught and the flag is still cleared.
						XMLSourceContextHandler handler = new XMLSourceContextHandler (drillContextTarget);
						ByteArrayInputStream stream = new ByteArrayInputStream(xmlDecoded.getBytes("UTF-8"));
						handler.doParse(parser, stream);
					} 
					catch (Exception e) 
					{
					}
					inSourceContext = false;
				}
				break;		
			}
			case STATE_DRILL_PARAMETER_PARAM:
			{
				if (inDrillParam && m_drillContext != null)
				{
					String xmlDecoded = XMLHelper.xmlDecode (characters);
					if (xmlDecoded.startsWith(MULTISELECTION_SIGNATURE))
					{
						try
						{
							IXMLParser parser = new IXMLParser() {
								public void parse(InputStream anInputStream, DefaultHandler anXMLHandler) throws SAXException, IOException
					            {
					                try
					                {
					                    newParserFactory().newSAXParser().parse(anInputStream, anXMLHandler);
					                }
					                catch (ParserConfigurationException except)
					                {
					                    // Parser setup failures are reported as SAXException.
					                    throw new SAXException(except);
					                }
					            }
							};
							// Same selection handling as for the value element, applied to a named
							// drillParameters param.
							XMLDrillThroughSelectionsHandler handler = new XMLDrillThroughSelectionsHandler(m_drillContext);
							ByteArrayInputStream stream = new ByteArrayInputStream(xmlDecoded.getBytes("UTF-8"));
							handler.doParse(parser, stream);
						}
						catch (Exception e) 
						{
						}
					}
					else {
						m_drillContext.setValue(xmlDecoded);
					}
				}
				// The holder is attached to the context, then it and the flag are reset so the
				// next drillParameters param starts afresh.
				drillContextTarget.getContext().addParameter (m_drillContext);
				m_drillContext = null;
				inDrillParam = false;
				break;		
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Throws nothing, so elements with no registered transition raise no error from this callback.
	 */
	protected void onStateHandlerInvalidElement (int state,
			String name)
			throws SAXParseException
	{
	}

	/**
	 * Returns the result built for the most recent root element, or null if none was parsed.
	 */
	public DrillContextAndTarget getDrillContext ()
	{
		return drillContextTarget;
	}
}
