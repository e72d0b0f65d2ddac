/*
 * Translates drill-through requests between two XML forms. One is the authoredDrillRequest form
 * with p_-prefixed param elements; the other is the DrillThrough form with Parameter name/value
 * pairs and pathObj entries. Each direction parses the incoming string with external entities
 * turned off and builds the other form as a string. It then passes that string to
 * IDrillHandlerHelper.getDrillContext and wraps the result with the source context in a
 * HybridDrillContext. Going from Viewer to active, each parameter value is read from an embedded
 * selectChoices document. Going from active to Viewer, parameters are also set on the request and
 * the built request is stored there.
 */
package com.norbevia.mobile.server.drill;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.drill.HybridDrillContext;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DrillContextConvertor implements IDrillContextConvertor
{
	private final static Class<DrillContextConvertor> CLASS = DrillContextConvertor.class;

	/**
	 * Turns each built string into a drill context; set once in the constructor.
	 */
	private IDrillHandlerHelper handlerHelper;

	public DrillContextConvertor(IDrillHandlerHelper drillHanlderHelper)
	{
		this.handlerHelper = drillHanlderHelper;
	}

	/**
	 * Turns off external general and parameter entities and resolves any remaining entity
	 * reference to empty input, so only the given text is read. A reader that rejects those
	 * features is reported as a DocumentException.
	 */
	private static Document parseXml(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e.getMessage(), e);
		}
		reader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}

	/**
	 * Strips one leading p_, so p_Year becomes Year; a name without the prefix passes through
	 * unchanged.
	 */
	private String getParmName(String sParmText)
	{
		String sPrefix = "p_";
		if (sParmText.startsWith(sPrefix))
		{
			return sParmText.substring(sPrefix.length());
		}
		return sParmText;
	}

	/**
	 * The parameter text is itself an XML document, and the useValue of its selectOption is
	 * returned; e.g. a selectOption with useValue [Sales].[2004] yields [Sales].[2004]. A
	 * propertyToPass on either element other than empty or memberUniqueName is rejected with error
	 * 2025. A parse failure is logged and rethrown as error 1000.
	 */
	private String getParmValue(String sValueXML) throws CMException
	{
		try
		{
			Document doc = parseXml(sValueXML);

			Element choicesElement =  (Element) doc.selectSingleNode("//selectChoices");
			String sPropertyToPass = choicesElement.attributeValue("propertyToPass");
			if(sPropertyToPass != null && !sPropertyToPass.isEmpty() && sPropertyToPass.compareTo("memberUniqueName") != 0)
			{
				throw new CMException (2025,"Unsupported OLAP Drillthrough Variant Specification. PropertyToPass is not supported");
			}

			Element optionsElement =  (Element) choicesElement.selectSingleNode("//selectOption");

			sPropertyToPass = optionsElement.attributeValue("propertyToPass");
			if(sPropertyToPass != null && !sPropertyToPass.isEmpty() && sPropertyToPass.compareTo("memberUniqueName") != 0)
			{
				throw new CMException (2025,"Unsupported OLAP Drillthrough Variant Specification. PropertyToPass is not supported");
			}
			return optionsElement.attributeValue("useValue");
		}
		catch(DocumentException e)
		{
			String sMessage = "failed to convert Viewer drill through specification: "+e;
			VM.log(CLASS, 3, sMessage);
			throw new CMException(1000, sMessage);
		}
	}

	/**
	 * Wraps the text of each item under bus:objectPaths in a pathObj element. Any exception, such
	 * as a parse failure or a missing objectPaths element, gives an empty string, so the caller
	 * then adds no extra paths.
	 */
	private String processObjectPaths(String sPathSpec)
	{
		try
		{
			StringBuilder sPathObjParms = new StringBuilder();

			Document doc = parseXml(sPathSpec);

			Element parmsElement =  (Element) doc.selectSingleNode("//bus:objectPaths");

			List<Node> parms = parmsElement.selectNodes("item");

			for (Node node : parms)
			{
				sPathObjParms.append("<pathObj>");
				sPathObjParms.append(node.getText());
				sPathObjParms.append("</pathObj>");
			}

			return sPathObjParms.toString();
		}
		catch (Exception e)
		{
			return "";
		}

	}

	/**
	 * Returns the converted paths of the first param under authoredDrillRequest named objectPaths,
	 * with or without p_, or an empty string when there is none.
	 */
	private String getViewerPathObjs(Document doc)
	{
		Element paramElement = (Element)doc.selectSingleNode("//authoredDrillRequest");
		List<Node> params =  paramElement.selectNodes("param");

		for (Node node : params)
		{
			String sParamName = getParmName(((Element)node).attributeValue("name"));

			if (sParamName.equals("objectPaths"))
			{
				return processObjectPaths(node.getText());
			}
		}

		return "";
	}

	/**
	 * Builds DrillThrough with one DrillContext at index 0, holding a Parameter for each
	 * drillParameters/param. Each Parameter is named without p_ (XML-encoded) and valued by
	 * getParmValue. DrillTarget then holds the viewer's target cmPath, each parameter name again
	 * as a pathObj, and any object paths from the request. For params p_Year and p_Region, the
	 * target lists the cmPath, then pathObj Year, pathObj Region, then the objectPaths items.
	 */
	@Override
	public IDrillthroughContext convertViewerToActive(ISCRequest request, IDrillthroughContext viewer, String ctxString) throws com.norbevia.mobile.common.CMException, java.io.IOException
	{
		StringBuilder sActiveContext = new StringBuilder("<DrillThrough>");
		try
		{
			StringBuilder sPathObjParms = new StringBuilder();
			sActiveContext.append("<DrillContext>");
			sActiveContext.append("<DrillIndex>0</DrillIndex>");

			// The parsed document is kept so getViewerPathObjs can read the objectPaths param from
			// it after the loop.
			Document doc = parseXml(ctxString);
			Element parmsElement =  (Element) doc.selectSingleNode("//authoredDrillRequest/drillParameters");
			List<Node> parms = parmsElement.selectNodes("param");
			for (Node node : parms)
			{
				sActiveContext.append("<Parameter>");
				sActiveContext.append("<name>");
				StringBuilder sPathObjParm = new StringBuilder(XMLHelper.encodeXml(getParmName(((Element)node).attributeValue("name"))));
				sActiveContext.append(sPathObjParm);

				sPathObjParms.append("<pathObj>");
				sPathObjParms.append(sPathObjParm.toString());
				sPathObjParms.append("</pathObj>");

				sActiveContext.append("</name><value>");
				String sParmValue = getParmValue(node.getText());
				sActiveContext.append(XMLHelper.encodeXml(sParmValue));
				sActiveContext.append("</value>");
				sActiveContext.append("</Parameter>");
			}

			sActiveContext.append("</DrillContext>");
			sActiveContext.append("<DrillTarget>");
			sActiveContext.append("<cmPath>");
			sActiveContext.append(viewer.getTargetCmPath());
			sActiveContext.append("</cmPath>");
			sActiveContext.append(sPathObjParms.toString());
			sActiveContext.append(getViewerPathObjs(doc));
			sActiveContext.append("</DrillTarget>");
			sActiveContext.append("</DrillThrough>");

		}
		catch(DocumentException e)
		{
			// Only parse failures are turned into IOException here; a CMException from
			// getParmValue propagates unchanged.
			VM.log(CLASS, 3, "failed to convert Viewer drill through specification: "+e);
			throw new java.io.IOException(e);
		}

		// With viewerBased false the helper parses the string with DrillthroughContextFactory and
		// raises error 1000 if that yields null.
		IDrillthroughContext activedrillContext = handlerHelper.getDrillContext(request, sActiveContext.toString(), false, false);

		return new HybridDrillContext(activedrillContext, viewer);
	}

	/**
	 * Wraps a plain value in a selectChoices document that uses it as both useValue and
	 * displayValue. It then XML-encodes the whole, so the document sits as escaped text inside the
	 * param element.
	 */
	private String getViewerParmValue(String sValue)
	{
		StringBuilder sViewerValue = new StringBuilder("<selectChoices><selectOption useValue=\"");
		sViewerValue.append(sValue);
		sViewerValue.append("\" displayValue=\"");
		sViewerValue.append(sValue);
		sViewerValue.append("\"/></selectChoices>");
		return XMLHelper.encodeXml(sViewerValue.toString());
	}

	/**
	 * Builds an authoredDrillRequest from fixed action, format, prompt and dynamicDrill params
	 * plus the active target. It adds one p_-prefixed drill parameter per DrillContext/Parameter,
	 * a sourceContext naming those parameters as strings, and objectPaths from the DrillTarget.
	 * Any failure, including a missing element, is logged and rethrown as IOException.
	 */
	@Override
	public IDrillthroughContext convertActiveToViewer(ISCRequest request, IDrillthroughContext active, String sActiveContext) throws com.norbevia.mobile.common.CMException, java.io.IOException
	{
		StringBuilder sViewerContext = new StringBuilder("<authoredDrillRequest>");
		try
		{

			// These request parameters are set before parsing, so they stay set even when the
			// conversion later fails.
			request.setStringParameter("ui.action",  "authoredDrillThroughMobile");
			request.setStringParameter("cv.useAjax", "false");
			request.setStringParameter("promptOnRerun", "true");
			StringBuilder sParmContext = new StringBuilder();

			sViewerContext.append("<param name=\"action\">default</param>");
			sViewerContext.append("<param name=\"target\">");
			sViewerContext.append(XMLHelper.encodeXml(active.getTargetCmPath()));
			sViewerContext.append("</param>");

			sViewerContext.append("<param name=\"format\">HTMLFragment</param>");
			sViewerContext.append("<param name=\"prompt\">false</param>");
			sViewerContext.append("<param name=\"dynamicDrill\">false</param>");

			sViewerContext.append("<drillParameters>");
			Document doc = parseXml(sActiveContext);
			Element parmsElement =  (Element) doc.selectSingleNode("//DrillThrough/DrillContext");
			List<Node> parms = parmsElement.selectNodes("Parameter");
			for (Node node : parms)
			{
				sViewerContext.append("<param name=\"p_");
				Node nameNode = node.selectSingleNode("name");
				sViewerContext.append(nameNode.getText());
				sViewerContext.append("\">");

				// A non-empty mun is copied unchanged as the parameter value; otherwise the value
				// text is wrapped by getViewerParmValue. Each Parameter is read for both a name
				// and a mun child.
				Node munNode = node.selectSingleNode("mun");
				String sMun = munNode.getText();
				if (sMun.isEmpty())
				{
					Node valueNode = node.selectSingleNode("value");
					sViewerContext.append(getViewerParmValue(valueNode.getText()));
				}
				else
				{
					sViewerContext.append(sMun);
				}
				sViewerContext.append("</param>");

				sParmContext.append("<item xsi:type=\"bus:parameter\">");
				sParmContext.append("<bus:name xsi:type=\"xs:string\">");
				sParmContext.append(nameNode.getText());
				sParmContext.append("</bus:name>");
				sParmContext.append("<bus:type xsi:type=\"bus:parameterDataTypeEnum\">xsdString</bus:type></item>");
			}

			sViewerContext.append("</drillParameters>");

			sViewerContext.append("<param name=\"sourceContext\">");
			StringBuilder sSourceContext = new StringBuilder("<bus:parameters xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseParameter[");
			// The array size is the number of Parameter elements, which matches the items appended
			// to sParmContext in the loop.
			sSourceContext.append(parms.size());
			sSourceContext.append("]\">");
			sSourceContext.append(sParmContext.toString());
			sSourceContext.append("</bus:parameters>");
			sViewerContext.append(XMLHelper.encodeXml(sSourceContext.toString()));
			sViewerContext.append("</param>");
			sViewerContext.append("<param name=\"selectionContext\"/>");

			sViewerContext.append("<param name=\"objectPaths\">");
			Element pathElement =  (Element) doc.selectSingleNode("//DrillThrough/DrillTarget");

			List<Node> paths = pathElement.selectNodes("pathObj");

			StringBuilder sPathContainerText = new StringBuilder("<bus:objectPaths xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:searchPathSingleObject[");
			StringBuilder sPathText = new StringBuilder();
			int pathcnt = 0;
			for (Node node : paths)
			{
				String sEntText = node.getText();
				// Only paths starting with storeID or /content are kept, so plain parameter names
				// stored as pathObj are dropped. pathcnt sizes the array; e.g. three pathObj
				// entries with one /content path give searchPathSingleObject[1].
				if (sEntText.startsWith("storeID") || sEntText.startsWith("/content"))
				{
					sPathText.append("<item xsi:type=\"bus:searchPathSingleObject\">");
					sPathText.append(sEntText);
					sPathText.append("</item>");
					pathcnt++;
				}
			}
			sPathContainerText.append(pathcnt);
			sPathContainerText.append("]\">");
			sPathContainerText.append(sPathText.toString());
			sPathContainerText.append("</bus:objectPaths>");
			sViewerContext.append(XMLHelper.encodeXml(sPathContainerText.toString()));
			sViewerContext.append("</param>");
			sViewerContext.append("<param name=\"source\"/>");

			sViewerContext.append("</authoredDrillRequest>");

			// With viewerBased true and packageDrill false the helper parses the string with
			// DrillthroughContextFactory; the same string is then stored on the request as
			// authoredDrill.request.
			IDrillthroughContext viewerdrillContext = handlerHelper.getDrillContext(request, sViewerContext.toString(), true, false);

			request.setStringParameter("authoredDrill.request", sViewerContext.toString());

			return new HybridDrillContext(viewerdrillContext, active);

		}
		catch(Exception e)
		{
			VM.log(CLASS, 3, "failed to convert active drill through specification to Viewer: "+e);
			throw new java.io.IOException(e);
		}
	}
}
