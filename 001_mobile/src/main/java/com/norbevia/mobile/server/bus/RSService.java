package com.norbevia.mobile.server.bus;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailParameterValues;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AuthoredReport;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.RunOption;
import com.norbevia.developer.schemas.bibus._3.RunOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionString;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.RunTimeState;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachine;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.Conversation;
import com.norbevia.mobile.c8.PromptPage;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.standardedition.RemoteExceptionSimplifier;
import com.norbevia.mobile.vm.VM;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The Report Service class. This class provides backend connectivity with the
 * BI Bus SDK.
 */
public class RSService
{    
  private static final Class<RSService> CLASS = RSService.class;
  
  private C8Connection m_c8Connection;
  protected String m_SavedXML;
  protected static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
  protected static final QName QN_XSI_TYPE = DocumentHelper.createQName("type", NS_XSI);
  
  protected static final Namespace NS_SOAPENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
  protected static final QName QN_ARRAYTYPE = new QName("arrayType", NS_SOAPENC);
  
  protected static final int FULL_DATA = 100;
  protected static final int LIMITED_DATA = 101;
  protected static final int NO_DATA = 102;
  private PromptPage lastPromptPage = null;
  protected final C8PortalTreeQueryMachineFactory portalTreeFactory;

  private static boolean firstTime = true;
  
  /**
   * Tells whether this method is being called for the very first time.
   * 
   * @return true if this is the first time this method has been called, false
   *         if otherwise.
   */
  public static synchronized boolean needRetry()
  {
    // Only the first caller across the whole JVM gets true. The method is synchronized so two
    // threads cannot both see firstTime as true.
    boolean retry = firstTime;
    if(firstTime == true)
    {
      firstTime = false;
    }
    return retry;
  }
  
  /**
   * The default constructor, using dependency injection and passing in a {@link C8Connection}.
   * 
   * @param c  The {@link C8Connection}.
   * @param portalTreeFactory The factory used to create portal tree query machines.
   */
  public RSService(C8Connection c, C8PortalTreeQueryMachineFactory portalTreeFactory)
  {
    m_c8Connection = c;
    this.portalTreeFactory = portalTreeFactory;
  }

  /**
   * Builds a CM search path that addresses an object by its store ID.
   * 
   * @param storeID The store ID of the object.
   * @return The search path for the object.
   * @throws CMException If the store ID contains a quote character.
   */
  private static String storeIDSearchPath(final String storeID) throws CMException
  {
    // A quote would end the storeID("...") literal early and let the rest of the string change the
    // search path, so it is rejected before the path is built. A null ID is not rejected and
    // yields the literal text storeID("null").
    if(storeID != null && storeID.indexOf('"') >= 0)
    {
      throw new CMException(2201, "Invalid store ID: " + storeID);
    }
    return "storeID(\"" + storeID + "\")";
  }

  private boolean hasPrompt(C8.PortalItem portalItem, C8PortalTreeQueryMachine portalTree) throws CMException
  {
    portalItem = portalTree.dereferenceShortcut(portalItem);
    // Item type 56 is treated as never having prompts, and the prompt page is not fetched for it,
    // so lastPromptPage keeps its previous value.
    if(portalItem.itemType == 56)
      return false;
    
    // Unlike the public overload, this path is built without the quote check. It relies on storeID
    // coming from a portal item the portal tree returned, not from the caller.
    String cmPath = "storeID(\"" + portalItem.storeID + "\")";
    PromptPage pp = getPromptPages(cmPath, null, null, null, false);
    // Records the result even when it is null, so hasDefaultPromptPage always reflects the most
    // recent hasPrompt call on this instance.
    lastPromptPage = pp;
    if(pp != null)
    {
      PropEnum [] props = {PropEnum.name, PropEnum.options};
      Sort [] sort_by = {new Sort()};
      QueryOptions options = new QueryOptions();
      
      try
      {
        ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
        
        SearchPathMultipleObject src = new SearchPathMultipleObject();
        src.set_value(cmPath); 
  
        // Once a prompt page exists, the report's own prompt run option decides the answer. Every
        // path that cannot read that option, including a RemoteException, falls back to true,
        // because a prompt page was already produced.
        BaseClass [] bc = cmPort.query(src, props, sort_by, options);
  
        if(bc.length >= 1 && bc[0] instanceof AuthoredReport)
        {
          AuthoredReport report = (AuthoredReport) bc[0];
          OptionArrayProp oap = report.getOptions();
          if(oap != null)
          {
            Option [] opts = oap.getValue();
            if(opts != null)
            {
              for(int i = 0; i < opts.length; i++)
              {
                if(opts[i] instanceof RunOption)
                {
                  RunOption ropt = (RunOption) opts[i];
                  if(ropt.getName() == RunOptionEnum.prompt)
                  {
                    // The cast assumes a RunOption named prompt is always a RunOptionBoolean; any
                    // other subclass would throw ClassCastException here.
                    RunOptionBoolean rob = (RunOptionBoolean) ropt;
                    return rob.isValue();
                  }
                }
              }
            }
            // assume there's a prompt
            return true;
           
          }
        }
        return true;
      }
      catch(RemoteException e){}
      
      return true;
    }    
    return false;
  }

  /**
   * Determines whether a report has a prompt page or not given a report ID.
   * 
   * @param storeID  The ID of the report to check.
   * @return True if the report has prompts, false if it doesn't.
   * @throws CMException 
   */
  public boolean hasPrompt(String storeID) throws CMException
  {
    final C8PortalTreeQueryMachine portalTree = portalTreeFactory.createC8PortTreeQueryMachine(m_c8Connection);

    String cmPath = storeIDSearchPath(storeID);
    C8.PortalItem portalItem = portalTree.findItemFromCMQuery(cmPath);

    return hasPrompt(portalItem, portalTree);
  }
  
  /**
   * Determines whether the prompt page last fetched by {@link #hasPrompt} is the
   * default prompt page.
   * 
   * @return True if the last prompt page is the default prompt page, false if otherwise.
   */
  public boolean hasDefaultPromptPage()
  {
    if(lastPromptPage != null)
    {
      // The default prompt page is detected by looking for the marker text
      // name="defaultPromptPage" in the page HTML, so a page missing that exact attribute text
      // counts as non-default.
      return lastPromptPage.getPromptHtml().indexOf("name=\"defaultPromptPage\"") >= 0;
    }

    return false;
  }

  /**
   * An instantanious struct that contains information to create a prompt page.
   */
  public class PromptStruct
  {
    private String m_url;
    private String m_id;

    /**
     * Constructor of the PromptStruct
     * @param url    The URL used to get this PromptStruct
     * @param id      Report ID
     */
    public PromptStruct(String url, String id)
    {
      m_url = url;
      m_id = id;
    }

    /**
     * Gets the URL(Absolute Path) of the report.
     * 
     * @return The URL of the report.
     */
    public String getURL()
    {
      return m_url;
    }

    /**
     * Gets the report ID.
     * 
     * @return The report ID.
     */
    public String getID()
    {
      return m_id;
    }
  }

  private PromptValue[] m_savedPrompts = null;

  /**
   * Creates a promptID if we already have some savedPrompts
   * 
   * @return The promptId key
   * @throws CMException
   */
  public String generatePromptID() throws CMException
  {
    String id = "";
    // Saved answers are used once. After either branch they are cleared, so a second call without
    // storing new answers creates an empty prompt object instead.
    if(m_savedPrompts != null && m_savedPrompts.length > 0)
    {
      id = storePromptValues(m_savedPrompts);
    }
    else
    {
      id = createPromptID();
    }
    m_savedPrompts = null;
    return id;
  }

  /**
   *
   * @param pNames an ArrayList of prompt parameter names used to generate PValue answers
   * @param pValues an ArrayList of prompt values used to generate PValue answers
   * @return true iff a valid pValue object could be created, false otherwise.
   */
  public boolean storeSimplePromptValues(ArrayList<String> pNames, ArrayList<String> pValues)
  {
    // The assert only runs when assertions are enabled. Otherwise lists of unequal length fail
    // with IndexOutOfBoundsException if pValues is shorter, or silently ignore the extra values if
    // it is longer.
    assert( pNames.size() == pValues.size() );
    ArrayList<ParameterValue> m_savedParameters = new ArrayList<ParameterValue>();
    for(int i=0; i<pNames.size(); i++)
    {
      SimpleParmValueItem svItem = new SimpleParmValueItem();
      svItem.setInclusive(true);
      // A single empty or null value rejects the whole batch. m_savedPrompts is left unchanged, so
      // earlier saved answers survive.
      if(pValues.get(i) == null || pValues.get(i).length() == 0)
        return false;
      svItem.setDisplay(pValues.get(i));
      svItem.setUse(pValues.get(i));

      ParmValueItem pvArray[] = new ParmValueItem[1];
      pvArray[0] = svItem;
      
      ParameterValue pv = new ParameterValue(pNames.get(i),pvArray);      
      m_savedParameters.add(pv);
    }
    m_savedPrompts = PromptValue.toPrompValueArray(m_savedParameters.toArray(new ParameterValue[m_savedParameters.size()]));
    return true;
  }

  /**
   * Stores the xml answers to a prompt
   * 
   * @param promptAnswers answers to a prompt in xml
   * @throws CMException
   */
  public void storePromptAnswers(String promptAnswers) throws CMException
  {
    try
    {
      Element eRoot;
      if(promptAnswers != null)
      {
        eRoot = DOM4JUtil.read(promptAnswers);
      }
      else
      {
        // Null input is treated as an empty answer set rather than an error, so m_savedPrompts
        // ends up as an empty array.
        eRoot = DocumentHelper.createElement("promptAnswers");
      }
      m_savedPrompts = PromptValue.toPromptValueArray(eRoot);
    }
    catch(Exception e)
    {
      throw new CMException(2203, e);
    }
  }

  /**
   * Form the report prompt url.
   * 
   * @param gatewayURL The gateway url.
   * @param reportPath The path to the report in CM.
   * @param id The promptId.
   * @param iosMode non-flash mode
   * @return The url for prompts.
   * @throws CMException
   */
  public String formMobilePromptURL(String gatewayURL, String reportPath, String id, boolean iosMode) throws CMException
  {
    String   retval = null;  
    try 
    {
      StringBuffer url = new StringBuffer();
      url.append(gatewayURL);
      url.append("?b_action=xts.run&m=mobile/mobile_prompt.xts&ui.object=");
      // The report path is first resolved to a storeID(...) path in CM, then XSS-encoded because
      // it becomes part of the generated URL.
      url.append(CAFLibrary.tpXSSEncode(querySearchPathForURL(reportPath)));
      // The flag is only written when it is false; leaving it out means the prompt page uses iOS
      // mode.
      if (!iosMode)
      {
        url.append("&iosmode=");       
        url.append("false");
      }
      url.append("&promptID=");       
      url.append(id);
      // add routing server group
      String hint = getRoutingHint(reportPath);
      if (hint != null)
      {
        url.append("&ui.routingServerGroup=");
        url.append(hint);
      }
      retval = url.toString();
      return retval;
    } catch (Exception e) 
    {
      throw new CMException(2203, e);
    }
  }

  /**
   * Get the searchpath for a given report
   * 
   * @param reportPath reportPath to query in CM
   * @return searchpath based on report path
   * @throws CMException
   */
  public String querySearchPathForURL(String reportPath) throws CMException
  {
    ContentManagerService_PortType cm = m_c8Connection.getCMService(); 
    assert (cm != null);
    PropEnum [] props = { PropEnum.storeID };
    SearchPathMultipleObject sPath = new SearchPathMultipleObject();
    sPath.set_value(reportPath);
    try 
    {
      BaseClass[] bc = cm.query(sPath, props, new Sort[0], new QueryOptions());
      // An unknown report path gives an empty string instead of an error, so formMobilePromptURL
      // produces a URL with an empty ui.object.
      if (bc.length <= 0) 
      {
        return "";
      }
      else 
      {
        return "storeID(\""+bc[0].getStoreID().getValue().get_value()+"\")";
      }
    } catch (RemoteException e) 
    {
      String simplifiedException = getSimplifiedExceptionMessage(e);
      throw new CMException(2201, "RemoteException occured. Details: " + simplifiedException, e);
    }
  } 

  private static Namespace rdsNamespace = new Namespace("rds", "http://developer.norbevia.com/schemas/rds/types/2"); //$NON-NLS-1$ //$NON-NLS-2$

  private static final String PROMPT_ANSWERS = "promptAnswers"; //$NON-NLS-1$

  /**
   * This method takes a prompt id string as input and uses it to return a string of the prompt answers.
   * If there are no prompt answers associated with the prompt id string, this method will return NULL.
   * Arguments: 1) prompt id
   * 
   * @param sPromptId prompt id
   * @return prompt answers as xml
   * @throws CMException
   */
  public String getPromptAnswersFromPromptID(String sPromptId) throws CMException 
  {
    try 
    {
      String tmp = null;
      final Element response = DocumentHelper.createElement(new QName(PROMPT_ANSWERS, rdsNamespace));
      // Answers are rebuilt through PromptValue and then written in the rds namespace. The output
      // therefore follows the rds schema, not the SOAP-encoded form stored in CM.
      final PromptValue[] prompts = getPrompts(getPromptAnswers(sPromptId));
      if (prompts == null)
        return tmp;
      for (int i = 0 ; i < prompts.length ; i ++) 
      {
        response.add(prompts[i].toXML(rdsNamespace, true));
      }
      tmp = DOM4JUtil.prettyPrint(response);
      return tmp;
    } catch (Exception e) 
    {
      throw new CMException(2201, "Error trying to get prompt answers from prompt ID: "+sPromptId, e); //$NON-NLS-1$
    }
  }

  /**
   * This method takes a prompt id string as input and uses it to return a prompt answer signature string.
   * If there are no prompt answers associated with the prompt id string, this method will return an empty string.
   * Arguments: 1) prompt id
   * 
   * @param sPromptId prompt id
   * @return prompt signature
   */
  public String geneatePromptSignature(String sPromptId) throws CMException
  {
    try 
    {
      final PromptValue[] prompts = getPrompts(getPromptAnswers(sPromptId));
      if (prompts == null)
        return ""; //$NON-NLS-1$
      final StringBuffer sb = new StringBuffer(); 
      for (int i = 0 ; i < prompts.length ; i ++) 
      {
        sb.append(prompts[i].toSignature(true));
      }
      return sb.toString();
    } catch (Exception e) 
    {
      // Any failure, including a bad or unknown prompt ID, quietly gives the same empty signature
      // as having no answers.
      return ""; //$NON-NLS-1$
    }
  }
  
  /**
   * This method takes a Document file as prompt answers and returns the Prompt
   * Values for the prompt Answers.
   * 
   * @param document
   *          The document containing the prompt answers.
   * @return A PromptValue[] object containing the PromptValues for the prompts
   *         that are in document.
   * @throws CMException
   */
  public PromptValue[] getPrompts(Document document) throws CMException
  {
    try
    {
      if(document == null) return null;
      Element root = document.getRootElement();
      List items = root.elements("item");
      // Expects a root made of item elements, each holding a name and a value element with its own
      // item children, as written by promptValuesToString. A missing value element or missing
      // inclusive text throws NullPointerException, and that is wrapped as error 2201.
      PromptValue [] pVals = new PromptValue[root.elements("item").size()];
      for(int i = 0; i < items.size(); i++)
      {
        Element cmParm = (Element) items.get(i);
        ParameterValue parm = new ParameterValue();
        parm.setName(cmParm.elementText("name"));
        Element cmValueRoot = cmParm.element("value");
        List parms = cmValueRoot.elements("item");
        ParmValueItem [] pItems = new ParmValueItem[parms.size()];
        for(int j = 0; j < parms.size(); j++)
        {
          Element cmVal = (Element) parms.get(j);
          String parmType = cmVal.attributeValue("type");
          // The checks use substring matching on the xsi type, which is why unboundedStart and
          // unboundedEnd must be tested before boundRangeParmValueItem: the bound name is a
          // substring of neither, but the order keeps each match exact. An item whose type matches
          // no branch leaves a null entry in pItems.
          if(parmType.indexOf("simpleParmValueItem") > -1)
          {
            SimpleParmValueItem simple = new SimpleParmValueItem();
            String inclusive = cmVal.elementText("inclusive");
            // Both the XML Schema boolean forms "1" and "true" count as inclusive; anything else,
            // including "TRUE", counts as not inclusive.
            if(inclusive.equals("1") || inclusive.equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
              simple.setInclusive(true);
            else
              simple.setInclusive(false);
            String useValue = cmVal.elementText("use");
            simple.setUse(useValue);
            String displayValue = cmVal.elementText("display");
            if (displayValue == null)
            {
              // With no display element, the use value is shown instead. If use is empty, display
              // is set to null, and an empty use value is still accepted.
              if (useValue.length() > 0)
                simple.setDisplay(useValue);
              else
                simple.setDisplay(displayValue);
            }
            else
            {
              // an empty <display> leaves the display value unset
              if (displayValue.length() > 0)
              {
                simple.setDisplay(displayValue);
              }
            }
            pItems[j] = simple;
          }
          else if(parmType.indexOf("unboundedStartRangeParmValueItem") > -1)
          {
            UnboundedStartRangeParmValueItem unbounded = new UnboundedStartRangeParmValueItem();
            String inclusive = cmVal.elementText("inclusive");
            if(inclusive.equals("1") || inclusive.equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
              unbounded.setInclusive(true);
            else
              unbounded.setInclusive(false);

            Element cmEnd = cmVal.element("end");
            if(cmEnd != null)
            {
              SimpleParmValueItem simple = new SimpleParmValueItem();
              simple.setInclusive(true);
              simple.setDisplay(cmEnd.elementText("display"));
              simple.setUse(cmEnd.elementText("use"));
              unbounded.setEnd(simple);
            }
            pItems[j] = unbounded;
          }
          else if(parmType.indexOf("unboundedEndRangeParmValueItem") > -1)
          {
            UnboundedEndRangeParmValueItem unbounded = new UnboundedEndRangeParmValueItem();
            String inclusive = cmVal.elementText("inclusive");
            if(inclusive.equals("1") || inclusive.equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
              unbounded.setInclusive(true);
            else
              unbounded.setInclusive(false);
            Element cmStart = cmVal.element("start");
            if(cmStart != null)
            {
              SimpleParmValueItem simple = new SimpleParmValueItem();
              simple.setInclusive(true);
              simple.setDisplay(cmStart.elementText("display"));
              simple.setUse(cmStart.elementText("use"));
              unbounded.setStart(simple);
            }
            pItems[j] = unbounded;
          }
          else if(parmType.indexOf("boundRangeParmValueItem") > -1)
          {
            BoundRangeParmValueItem unbounded = new BoundRangeParmValueItem();
            String inclusive = cmVal.elementText("inclusive");
            if(inclusive.equals("1") || inclusive.equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
              unbounded.setInclusive(true);
            else
              unbounded.setInclusive(false);
            Element cmStart = cmVal.element("start");
            if(cmStart != null)
            {
              SimpleParmValueItem simple = new SimpleParmValueItem();
              simple.setInclusive(true);
              simple.setDisplay(cmStart.elementText("display"));
              simple.setUse(cmStart.elementText("use"));
              unbounded.setStart(simple);
            }
            Element cmEnd = cmVal.element("end");
            if(cmEnd != null)
            {
              SimpleParmValueItem simple = new SimpleParmValueItem();
              simple.setInclusive(true);
              simple.setDisplay(cmEnd.elementText("display"));
              simple.setUse(cmEnd.elementText("use"));
              unbounded.setEnd(simple);
            }
            pItems[j] = unbounded;
          }
        }
        parm.setValue(pItems);
        pVals[i] = new PromptValue(parm);
      }
      return pVals;
    }
    catch(Exception e)
    {
      throw new CMException(2201, "Error trying to get prompt answers.", e);
    }
  }
  
  
  
  /**
   * Saves the prompt values as part of this session from an array of PromptValue objects.
   * 
   * @param pVars A PromptValue[] array of prompt values.
   * @return The Content Managed prompt ID.
   */
  public String storePromptValues(final PromptValue[] pVars) throws CMException
  {
    // This placeholder is returned only when the serialized XML has no parameterValues element, so
    // callers may get it as a prompt ID.
    String sPromptId = "abc123";

    final String sCMprompts = promptValuesToString(pVars);
    // Everything before the root element, such as the XML declaration that asXML adds, is removed
    // so only the parameterValues document is stored.
    final int startPos = sCMprompts.indexOf("<parameterValues");
    if ( startPos > -1 ) 
    {
      final String sPromptAnswers = sCMprompts.substring(startPos);

      sPromptId = saveToCMSession(sPromptAnswers);
    }
    return sPromptId;
  }
  
  
  /**
   * This method takes an array of PromptValues, one for each prompt, and returns
   * an XML string with the PromptValues.
   * Arguments: 1) array of PromptValues objects
   * @param pVars
   * @return XML string containing PromptValues
   */
  private String promptValuesToString(final PromptValue[] pVars)
  {
    final Document dCMprompts = DocumentHelper.createDocument();
    
    final Element eCMpvs = dCMprompts.addElement("parameterValues");
    // The xsi type and arrayType attributes give the SOAP-encoded array form that getPrompts later
    // reads back through the type attribute of each item.
    eCMpvs.addAttribute(QN_XSI_TYPE, "SOAP-ENC:Array");
    eCMpvs.addAttribute(QN_ARRAYTYPE, "bus:parameterValue[]");

    for(int i = 0; i < pVars.length; i++)
    {
      final ParameterValue pVal = pVars[i].toPValue();
      final Element cmParmItem = eCMpvs.addElement("item");
      cmParmItem.addAttribute(QN_XSI_TYPE, "bus:parameterValue");
      
      Element cmParmName = cmParmItem.addElement("name").addCDATA(pVal.getName());
      cmParmName.addAttribute(QN_XSI_TYPE, "xsd:string");
      
      Element cmParmValue = cmParmItem.addElement("value");
      cmParmValue.addAttribute(QN_XSI_TYPE, "SOAP-ENC:Array");
      cmParmValue.addAttribute(QN_ARRAYTYPE, "bus:parmValueItem[]");

      for(int j=0; j< pVal.getValue().length; j++)
      {
        final ParmValueItem pItem = pVal.getValue()[j];
        final Element cmPVitem = cmParmValue.addElement("item");
        
        // The range subclasses are checked before SimpleParmValueItem so each item keeps its own
        // xsi type. Any other item type is written as an empty item with no type, which getPrompts
        // would not read back.
        if(pItem instanceof BoundRangeParmValueItem)
        {
          final BoundRangeParmValueItem boundItem = (BoundRangeParmValueItem) pItem;
          final boolean bInclusive = boundItem.isInclusive();
          // Start and end must both be present; a missing bound throws NullPointerException here.
          final String startVal = boundItem.getStart().getUse();
          final String startDispVal = boundItem.getStart().getDisplay();
          final String endVal = boundItem.getEnd().getUse();
          final String endDispVal = ((BoundRangeParmValueItem)pItem).getEnd().getDisplay();
          
          cmPVitem.addAttribute(QN_XSI_TYPE, "bus:boundRangeParmValueItem");

          Element el = cmPVitem.addElement("inclusive"); 
          el.addText(new Boolean(bInclusive).toString());
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
          
          // Write the Start item
          Element cmStartItem = cmPVitem.addElement("start");
          cmStartItem.addAttribute(QN_XSI_TYPE, "bus:simpleParmValueItem");

          el = cmStartItem.addElement("inclusive");
          // The nested start and end bounds are always written as inclusive, matching getPrompts,
          // which always sets them to inclusive when reading.
          el.addText("1");
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
          
          el = cmStartItem.addElement("display");
          el.addCDATA(startDispVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
              
          el = cmStartItem.addElement("use");
          el.addCDATA(startVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
                  
          
          // Write the End item
          final Element cmEndItem = cmPVitem.addElement("end");
          cmEndItem.addAttribute(QN_XSI_TYPE, "bus:simpleParmValueItem");

          el = cmEndItem.addElement("inclusive");
          el.addText("1");
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
          
          el = cmEndItem.addElement("display");
          el.addCDATA(endDispVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
              
          el = cmEndItem.addElement("use");
          el.addCDATA(endVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
                  
        }
        else if(pItem instanceof UnboundedStartRangeParmValueItem)
        {
          final UnboundedStartRangeParmValueItem unbound = (UnboundedStartRangeParmValueItem) pItem;
          final boolean bInclusive = unbound.isInclusive();
          final String endVal = unbound.getEnd().getUse();
          final String endDispVal = ((UnboundedStartRangeParmValueItem)pItem).getEnd().getDisplay();

          cmPVitem.addAttribute(QN_XSI_TYPE, "bus:unboundedStartRangeParmValueItem");
          
          Element el = cmPVitem.addElement("inclusive"); 
          el.addText(new Boolean(bInclusive).toString());
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
        

          // Write the End Item
          Element cmEndItem = cmPVitem.addElement("end");
          cmEndItem.addAttribute(QN_XSI_TYPE, "bus:simpleParmValueItem");

          el = cmEndItem.addElement("inclusive");
          el.addText("1");
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
          
          el = cmEndItem.addElement("display"); 
          el.addCDATA(endDispVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
              
          el = cmEndItem.addElement("use"); 
          el.addCDATA(endVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
        }
        else if(pItem instanceof UnboundedEndRangeParmValueItem)
        {
          final UnboundedEndRangeParmValueItem unbound = (UnboundedEndRangeParmValueItem) pItem;
          final boolean bInclusive = unbound.isInclusive();
          final String startVal = unbound.getStart().getUse();
          final String startDispVal = ((UnboundedEndRangeParmValueItem)pItem).getStart().getDisplay();

          cmPVitem.addAttribute(QN_XSI_TYPE, "bus:unboundedEndRangeParmValueItem");
          
          Element el = cmPVitem.addElement("inclusive"); 
          el.addText(new Boolean(bInclusive).toString());
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
        
          // Write the Start Item
          Element cmStartItem = cmPVitem.addElement("start");
          cmStartItem.addAttribute(QN_XSI_TYPE, "bus:simpleParmValueItem");

          el = cmStartItem.addElement("inclusive");
          el.addText("1");
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");
          
          el = cmStartItem.addElement("display");
          el.addCDATA(startDispVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
              
          el = cmStartItem.addElement("use");
          el.addCDATA(startVal);
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
        }
        else if(pItem instanceof SimpleParmValueItem)
        {
          final SimpleParmValueItem simple = (SimpleParmValueItem) pItem;
          cmPVitem.addAttribute(QN_XSI_TYPE, "bus:simpleParmValueItem");
          
          Element el = cmPVitem.addElement("inclusive");
          el.addText(new Boolean(simple.isInclusive()).toString());
          el.addAttribute(QN_XSI_TYPE, "xsd:boolean");

          // In this writer, use comes before display; getPrompts finds elements by name, so the
          // order does not matter when reading back.
          el = cmPVitem.addElement("use");
          el.addCDATA(simple.getUse());
          el.addAttribute(QN_XSI_TYPE, "xsd:string");

          el = cmPVitem.addElement("display");
          el.addCDATA(simple.getDisplay());
          el.addAttribute(QN_XSI_TYPE, "xsd:string");
        }
      }
    }
    return dCMprompts.asXML();
  }
  
  /**
   * This method creates a CM Run Time State Object which is used for persistent storage of prompt
   * answers.
   * @return promptID to be used to get the Run Time State object that was created
   * @throws CMException
   */
  public String createPromptID() throws CMException
  {
    ContentManagerService_PortType cm = m_c8Connection.getCMService();
    assert (cm != null);
    try 
    {
      RunTimeState state = new RunTimeState();
      state.setState(new AnyTypeProp());
      SearchPathSingleObject spath = new SearchPathSingleObject();
      // The ~~ search path is the parent under which CM adds the new RunTimeState; its store ID
      // becomes the prompt ID.
      spath.set_value("~~");
      
      BaseClass [] bc = cm.add(spath, new BaseClass[]{state}, new AddOptions());
      if (bc == null)
      {
        throw new CMException(2200);
      }
      return bc[0].getStoreID().getValue().get_value();
    } catch (RemoteException e) 
    {
      try  
      {
        // This probe only checks whether the CM header still holds a passport. If it does, the
        // original RemoteException is replaced by error 2200 with no retry.
        getCMBus().getCAM().getCAMPassport().getId();
      }
      catch (Exception ne)
      {
        //The passport must be lost, try to update the headers from the RS
        syncHeadersToRS();
        //Redo the CM request
        try
        {
          RunTimeState state = new RunTimeState();
          state.setState(new AnyTypeProp());
          SearchPathSingleObject spath = new SearchPathSingleObject();
          spath.set_value("~~");
          
          BaseClass [] bc = cm.add(spath, new BaseClass[]{state}, new AddOptions());
          if (bc != null)
          {
           return bc[0].getStoreID().getValue().get_value();
          }
        }
        catch (RemoteException re)
        {
          String simplifiedException = getSimplifiedExceptionMessage(re);
          throw new CMException(1112, simplifiedException, re);
        }
      } 
      // Reached when the passport was present, or when the retry returned null.
      throw new CMException(2200);
    }  
  }

  /**
   * Gets the xml form a CM object given the promptId. *
   * 
   * @param promptId The prompt id.
   * @return The XML form a CM prompt object.
   * @throws CMException The excpetion.
   * @throws RemoteException The excpetion.
   * @throws DocumentException The excpetion.
   */
  public Document getPromptAnswers(final String promptId) throws CMException, RemoteException, DocumentException
  {
    // A null or empty ID means no answers, and callers treat null as no prompts, not as an error.
    if ( promptId == null || promptId.equals("") )
    {
      return null;
    }
    
    ContentManagerService_PortType cm = m_c8Connection.getCMService();
    assert (cm != null);
    
    SearchPathMultipleObject sPath = new SearchPathMultipleObject();
    PropEnum [] props = {PropEnum.state};
    sPath.set_value(storeIDSearchPath(promptId)); 
    BaseClass [] prompts = cm.query(sPath, props, new Sort[0], new QueryOptions());
    //Check the CM responses to determine how to approach the exception
    if (prompts == null)
    {
      throw new CMException(2201);
    }
    else if (prompts.length == 0)
    {
      throw new CMException(2201, "promptId has empty record in CM.");
    }

    // The cast assumes the store ID names a RunTimeState. Any other object type throws
    // ClassCastException, which callers in this class wrap as CMException.
    AnyTypeProp state = ((RunTimeState) prompts[0]).getState();
    if ( state == null )
    {
      throw new CMException(2201);
    }

    final String promptAnswers = state.getValue();
    // A state with no value gives a null document, which getPrompts maps to null prompt values.
    final Document doc = promptAnswers != null ? Utilities.parseText(promptAnswers) : null;
    return doc;
  }
  
  /**
   * This method gets information stored in a CM session object given the session's ID.
   *  
   * @param storeID state ID of CM object to use to fill session
   * @return the stored state, or null if it could not be read
   */
  public String getSavedSessionInfo(String storeID)throws CMException
  {
    //Get a handle to the CM
    ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
    BaseClass [] prompts;
    SearchPathMultipleObject sPath = new SearchPathMultipleObject(); 
    PropEnum [] props = {PropEnum.state};
    try
    {
      sPath.set_value(storeIDSearchPath(storeID)); 
      prompts = cmPort.query(sPath, props, new Sort[0], new QueryOptions());
   
      // An empty result or a missing state throws here and is caught below, so every failure,
      // including a rejected store ID, comes back as null.
      AnyTypeProp state = ((RunTimeState)prompts[0]).getState();
      
      return state.getValue();
    }
    catch (Exception e)
    {
      return null;
    } 
  }
  
  /**
  * Creates a Run Time State Object which is used for persistence of session data. 
  * Only the ID of the created object is returned by this method.  
  * @param stateData
  * @return the store ID of the created object
  */
  public String saveToCMSession(final String stateData)throws CMException
  {
    String sStoreID="abcdef";
    ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
    AddOptions addopts = new AddOptions();
    // With the fail update action, the add fails instead of replacing an existing object, so each
    // call creates a new object.
    addopts.setUpdateAction(UpdateActionEnum.fail);

    BaseClass [] obj = new BaseClass[1];
    final RunTimeState rts = new RunTimeState();
    obj[0] = rts;
    rts.setState(new AnyTypeProp());
    rts.getState().setValue(stateData);

    try
    {
      final SearchPathSingleObject oParent = new SearchPathSingleObject();
      oParent.set_value("~~");
      BaseClass[] resp = cmPort.add(oParent, obj, addopts);
      RunTimeState respRts = (RunTimeState) resp[0];
      sStoreID = respRts.getStoreID().getValue().get_value();
      return sStoreID;
    }
    catch (RemoteException e)
    {
      String simplifiedException = getSimplifiedExceptionMessage(e);
      throw new CMException(2201, "RemoteException occured. Details: " + simplifiedException, e);
    }
  }
  
  
  /**
   * This method updates the state data of the session object with the given store ID.
   * 
   * @param stateData The state data of the prompt page.
   * @param storeID Store id of the object.
   * @throws CMException The Exception.
   */
  public void updateSessionInfo(final String stateData, String storeID) throws CMException
  {
    //Get the Content Manager Object used in this session
    final ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
    BaseClass rgBaseClasses[] = null;
    final SearchPathMultipleObject sPath = new SearchPathMultipleObject();
    final PropEnum [] props = {PropEnum.state, PropEnum.storeID, PropEnum.searchPath};
    
    try
    {
      sPath.set_value(storeIDSearchPath(storeID));
      // Only the first object found is updated. An empty result throws an index exception, which
      // is reported as error 2201.
      rgBaseClasses  = cmPort.query(sPath, props, new Sort[0], new QueryOptions());

      final AnyTypeProp state = new AnyTypeProp();
      state.setValue(stateData);

      ((RunTimeState)rgBaseClasses[0]).setState(state);

      //Persist the State, overwriting the previous one
      cmPort.update(rgBaseClasses, new UpdateOptions());

    }
    catch (Exception e)
    {
      throw new CMException(2201, "Error trying to update session info.", e);
    }
  }
  
  /**
   * This method deletes a Run Time State Object given its store ID. 
   * Note: RunTimeState objects are used for storing session information for a report after its execution
   * 
   * @param storeID
   */
  public void deleteSessionInfo(final String storeID) throws CMException
  {  
    final ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
    BaseClass rgBaseClasses[] = null;
    final SearchPathMultipleObject sPath = new SearchPathMultipleObject();
    final PropEnum [] props = {PropEnum.state};

    try
    {
      sPath.set_value(storeIDSearchPath(storeID));
      // Everything the query finds is deleted, which for a storeID path is at most one object. An
      // empty result means nothing is deleted.
      rgBaseClasses  = cmPort.query(sPath, props, new Sort[0], new QueryOptions());
      
      //kill the prompt
      cmPort.delete(rgBaseClasses, new DeleteOptions());
    }
    catch (Exception e)
    {
      throw new CMException(2201, "Error trying to delete session info.", e);
    }
  }
  
  private void restoreBIBusHeader(final Conversation conversation) throws CMException
  {
    setServiceHeaders(conversation.getHeader());
  }
  
  /**
   * Replaces the headers of the report service and content manager stubs with the given BI Bus header.
   * 
   * @param bibus
   * @throws CMException 
   */
  protected void setServiceHeaders(final BiBusHeader bibus) throws CMException
  {
    Stub rs = (Stub) m_c8Connection.getReportService();
    Stub cm = (Stub) m_c8Connection.getCMService();
    // Old headers are cleared first so that each stub carries exactly one biBusHeader; setHeader
    // adds to the list instead of replacing.
    rs.clearHeaders();
    cm.clearHeaders();
    
    rs.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
    cm.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
  }

  private ArrayList<String> promptParameterNames = new ArrayList<String>();

  // walk through the output produced and get the prompt-parameters that it contains.
  private void extractParameterNamesFromRSVPOutput(final AsynchDetailReportOutput out)
  {
    // go through the AsynchDetailReportOutput pages and get any prompt-parameters.
    // use a hash to make sure we don't have duplicates.
    final HashSet<String> resultSet = new HashSet<String>();
    final String[] pages = out.getOutputPages();
    for(int i=0; i<pages.length; i++)
    {
      // Matches parameter="name" attributes anywhere in the page HTML. Because the name is \S*, it
      // ends at the closing quote only when no whitespace follows the quote; a name next to other
      // characters may keep extra text.
      final Pattern pattern = Pattern.compile("(\\s*)parameter=\"(\\S*)\"(\\s*)");
      final Matcher matcher = pattern.matcher(pages[i]);

      while(matcher.find())
      {
        String result = matcher.group();
        result = result.replace("parameter=\"","");
        result = result.replace("\"","");
        result = result.trim();
        VM.log(CLASS, 0, "Found prompt parameter named '"+result+"' for report.");
        resultSet.add(result);
      }
    }
    // Replaced on every report output rather than merged, and the order follows the HashSet, not
    // the page.
    promptParameterNames = new ArrayList<String>(resultSet);
  }

  /**
   * get the list of prompt parameters found in the report page (when we got generated
   * the prompt pages). this will be empty until the method
   * {@link #runReport(String, Conversation, ParameterValue[], SearchPromptValue, Option[], boolean)}
   * gets run.
   *
   * @return the prompt parameter names
   */
  public ArrayList<String> getPromptParameterNames()
  {
    return promptParameterNames;
  }

  /**
   * This method runs the report using the report server service passed in and
   * returns the HTML prompt page string.
   * 
   * If this method is not the first call made in the prompt conversation (meaning the
   * user has entered answers to prompts) then conv != null.
   * 
   * If sVal != null then there is a search prompt value object necessary for finding
   * values for prompts based on a search string
   * 
   * @param reportPath The CM search path.
   * @param conv The Conversation.
   * @param pvArray The prompt values.
   * @param sVal The search prompt value.
   * @param options The run options.
   * @param reprompt If reprompt is needed or not. 
   * @return The PromptPage object.
   * @throws CMException 
   */
  private PromptPage runReport(final String reportPath, Conversation conv, ParameterValue[] pvArray, final SearchPromptValue sVal, final Option[] options, final boolean reprompt) throws CMException
  {
    SearchPathSingleObject sPath = new SearchPathSingleObject();
    sPath.set_value(reportPath);

    // Run the report using the report server
    boolean callGetOutput = false;
    try
    {
      AsynchReply reply = null;
      
      if(conv != null) 
      {
        // Each continuation step needs the saved primary request and the header from the earlier
        // step. The header is restored before the session form fields are changed, because those
        // changes apply to the restored header.
        final AsynchRequest recovered = Conversation.deserializeAsyncRequest(conv, "primary");
        restoreBIBusHeader(conv);

        if (sVal != null) 
        {
          getRSBus().getHdrSession().setFormFieldVars(sVal.getFormFields());
        }
        if(reprompt) 
        {
          FormFieldVar [] newVars = null;
          FormFieldVar [] oldVars = getRSBus().getHdrSession().getFormFieldVars();
           
          if(oldVars != null)
          {
            // The _promptControl=reprompt field is added after any existing form fields, which are
            // kept.
            newVars = new FormFieldVar[oldVars.length + 1];
            System.arraycopy(oldVars, 0, newVars, 0, oldVars.length);
          }
          else
          {
            newVars = new FormFieldVar[1];
          }
          final int insertPos = newVars.length - 1;
          newVars[insertPos] = new FormFieldVar();
          newVars[insertPos].setName("_promptControl");
          newVars[insertPos].setValue("reprompt");
          getRSBus().getHdrSession().setFormFieldVars(newVars);
        }
        
        reply = m_c8Connection.getReportService().forward(recovered, pvArray, options);
        
      }
      else 
      {
        // Called for its side effect: it sets the report's routing group on both the RS and CM
        // headers before the first request.
        getRoutingServerGroup(sPath.get_value());
        reply = m_c8Connection.getReportService().collectParameterValues(sPath, pvArray, options);
      }

      // Each wait is preceded by a header sync so CM calls keep using the passport the report
      // service last returned.
      while ( (reply.getStatus() == AsynchReplyStatusEnum.working) || (reply.getStatus() == AsynchReplyStatusEnum.stillWorking))
      {
        syncHeadersToRS();
        reply = m_c8Connection.getReportService().wait(reply.getPrimaryRequest(), pvArray, options);
        callGetOutput = true;
      }
      
      // A complete conversation means no prompts are left to show, which callers such as hasPrompt
      // treat as having no prompt page.
      if (reply.getStatus() == AsynchReplyStatusEnum.conversationComplete)
      {
        return null;
      }
      
      // Fetch the output once the report service has stopped working
      if (callGetOutput == true)
      {
        syncHeadersToRS();
        // After polling, the output is not in the wait reply, so it must be fetched with
        // getOutput.
        reply = m_c8Connection.getReportService().getOutput(reply.getPrimaryRequest(), pvArray, options);
      }

      final AsynchDetail [] details = reply.getDetails();
      //for the AsynchDetails object returned
      PromptPage page = null;
      ParameterValue [] vals = null;
      for(int j = 0; j < details.length; j++)
      {
        // Since conversationComplete already returned above, this condition is never true here,
        // and vals stays null.
        if(details[j] instanceof AsynchDetailParameterValues && reply.getStatus() == AsynchReplyStatusEnum.conversationComplete)
        {
          vals = ((AsynchDetailParameterValues)details[j]).getParameters();
        }
        if(details[j] instanceof AsynchDetailReportOutput)
        {
          AsynchDetailReportOutput out = (AsynchDetailReportOutput) details[j];
          if(conv == null) 
            conv = new Conversation(getRSBus());
          else
            conv.setHeader(getRSBus());

          Conversation.serializeAsyncRequest(conv, reply.getPrimaryRequest(), "primary");
          conv.setProperty("searchPath", reportPath);
          extractParameterNamesFromRSVPOutput(out);
          // Only the first output page is used. If several report outputs arrive, the last one
          // sets the page and the saved conversation.
          page= new PromptPage(out.getOutputPages()[0], conv);
        }
      }
      if (page != null)
      {
        page.setAnswers(vals);
      }
      return page;      
    }
    catch (RemoteException e)
    {
      final String simplifiedException = getSimplifiedExceptionMessage(e);
      //Check for authentication problems
      final BiBusHeader bibus = (BiBusHeader) ((Stub) m_c8Connection.getReportService()).getHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader").getObjectValue();
      // A CAM exception in the report service header is used to tell an authentication failure
      // apart from other connection errors; the error code is the same.
      if (bibus.getCAM().getException() != null)
      {
        throw new CMException (2201, "An authentication error occured connecting to the server, please contact your administrator if the problem persists. Details: " + simplifiedException, e);
      }
      else
      {
        throw new CMException (2201, "An error occured connecting to the server, please contact your administrator if the problem persists. Details: " + simplifiedException , e);
      }
    }
  }
 
  /**
   * This method simply copies the parameter values defined in the pvArray
   * passed in and inserts the value from the SearchPromptValue sVal at the end.
   * 
   * If pvArray == null then we are taking in the web form prompt answers, so we return
   * sVal.getParameterValue();
   * 
   * If pvArray != null and sVal != null then we take in the prompt answers 
   * and add our sVal parameter.
   * 
   * If pvArray != null and sVal == null then we 'return' [pvArray].
   * 
   * If pvArray == null and sVal == null we return new ParameterValue[0]
   *  
   * @param pvArray The prompt values array.
   * @param sVal The Search Prompt Value.
   * @return The Parameter values.
   * @throws CMException The Exception.
   */
  private ParameterValue [] getParameterValues(ParameterValue [] pvArray, final SearchPromptValue sVal) throws CMException
  {
    if ( (null == pvArray) && (null == sVal) )
    {
      return new ParameterValue[0];
    }

    if (null == pvArray)
    {
      return new ParameterValue[]{sVal.getParameterValue()};
    }
    
    // we have a pvArray so we copy it
    if (null != sVal)
    {
      // The search value goes at the end, after the answers already given.
      ParameterValue[] temp = new ParameterValue[pvArray.length + 1];
      System.arraycopy(pvArray, 0, temp, 0, pvArray.length);
      temp[temp.length-1] = sVal.getParameterValue();
      
      return temp;
    }
    
    return pvArray;
  }
    
  private PromptPage getPromptPages(final C8.PortalItem portalItem, final Conversation conv, ParameterValue[] pvArray, final SearchPromptValue sVal, final boolean reprompt, C8PortalTreeQueryMachine portalTree) throws CMException
  {  
    C8.PortalItem portalItem2 = portalTree.dereferenceShortcut(portalItem);
    // Type 55 is treated as a shortcut, so this guards against dereferenceShortcut returning
    // another shortcut.
    if(55 == portalItem2.itemType)
      throw new CMException(1160, "Shortcuts should have been dereferenced already.");

    // Asks for HTML prompt output with null.xsl, so the report service returns raw prompt HTML for
    // the mobile page instead of a styled page.
    Option[] options = new Option[3];
    final RunOptionAnyURI xsl = new RunOptionAnyURI();
    xsl.setName(RunOptionEnum.xslURL);
    xsl.setValue("null.xsl");
    final RunOptionStringArray format = new RunOptionStringArray();
    format.setName(RunOptionEnum.outputFormat);
    format.setValue(new String[] { "HTML" });
    final RunOptionString promptFormat = new RunOptionString();
    promptFormat.setName(RunOptionEnum.promptFormat);
    promptFormat.setValue("HTML");
    options[0] = xsl;
    options[1] = format;
    options[2] = promptFormat;

    pvArray = getParameterValues(pvArray, sVal);
    // getParameterValues never returns null, so this branch is never taken; form fields are set
    // only when sVal is given.
    if (null == pvArray)
    {
      // this is the case where we take in the form params only, no pvArray
      getRSBus().getHdrSession().setFormFieldVars(sVal.getFormFields());      
    }
    else if (null != sVal)
    {
      // we have a set of pvalues, and a form pvalue, so we set pvalues and this form pvalue.
      getRSBus().getHdrSession().setFormFieldVars(sVal.getFormFields());
    }
    /*
     * if we have a pvArray and sVal==null, we do nothing, should stay the same.
     */

    final String portalItemPath = "storeID(\"" + portalItem2.storeID + "\")";
    return runReport(portalItemPath, conv, pvArray, sVal, options, reprompt);
  }

  
  /**
   * Finds an 'interface model entity' using cm path
   * and calls {@link #getPromptPages(C8.PortalItem, Conversation, ParameterValue[], SearchPromptValue, boolean, C8PortalTreeQueryMachine)}
   * 
   * @param reportPath cm search path
   * @param conv
   * @param pvArray
   * @param sVal
   * @param reprompt
   * @param portalTree 
   * @return the prompt page
   * @throws CMException
   */
  private PromptPage getPromptPages(String reportPath, final Conversation conv, ParameterValue[] pvArray, final SearchPromptValue sVal, final boolean reprompt, C8PortalTreeQueryMachine portalTree) throws CMException
  {  
    C8.PortalItem portalItem = portalTree.findItemFromCMQuery(reportPath);
    return getPromptPages(portalItem, conv, pvArray, sVal, reprompt, portalTree);
  }
  
  
  public PromptPage getPromptPages(String reportPath, final Conversation conv, ParameterValue[] pvArray, final SearchPromptValue sVal, final boolean reprompt) throws CMException
  {  
    final C8PortalTreeQueryMachine portalTree = portalTreeFactory.createC8PortTreeQueryMachine(m_c8Connection);
    return getPromptPages(reportPath, conv, pvArray, sVal, reprompt, portalTree);
  }
  
  
  protected void getRoutingServerGroup(final String path) throws CMException
  {
    String routingGroup = null;
    try
    {
      routingGroup = getRoutingHint(path); 
    }
    catch (Exception e)
    {
      throw new CMException(2201, "Error trying to get routing server group", e);
    }
    if (null != routingGroup)
    {
      final RoutingInfo info = new RoutingInfo();
      info.setRoutingServerGroup(routingGroup);
      getRSBus().setRouting(info);
      getCMBus().setRouting(info);
    }
  }
  
  /**
   *  Get the CM header from the CM connection.
   *
   * @return the CM bibus header.
   * @throws CMException The exception.
   */
  public BiBusHeader getCMBus() throws CMException
  {
    Stub cm = (Stub)m_c8Connection.getCMService();
    org.apache.axis.message.SOAPHeaderElement [] el = cm.getResponseHeaders();
    // Before any CM call there are no response headers yet, so the headers that will be sent are
    // used instead. If both are empty, this throws an index exception.
    if (el.length < 1)
    {
      el = cm.getHeaders();
    }
    
    return (BiBusHeader) el[0].getObjectValue();
  }

  /**
   * Find the routing server group for the report.
   *
   * @param path
   * @return the routing server group for the report
   * @throws CMException
   */
  protected String getRoutingHint(final String path) throws CMException
  {
    PropEnum [] props = {PropEnum.name, PropEnum.storeID, PropEnum.routingServerGroup};
    Sort [] sort_by = {new Sort()};
    QueryOptions options = new QueryOptions();
    
    try 
    {
      ContentManagerService_PortType cmPort = m_c8Connection.getCMService();
      
      SearchPathMultipleObject src = new SearchPathMultipleObject();
      src.set_value(path); 
      BaseClass [] bc = cmPort.query(src, props, sort_by, options);
      // A path that matches nothing is an error here, unlike querySearchPathForURL. Non-report
      // objects simply have no routing hint.
      if (bc.length < 1)
        throw new CMException(2202);
      
      if (!(bc[0] instanceof AuthoredReport))
        return null;
      
      AuthoredReport report = (AuthoredReport)bc[0];
      // Assumes a report always returns a routingServerGroup property object, since it was
      // requested above, though its value may be null.
      return report.getRoutingServerGroup().getValue();            
    } catch (final RemoteException e)
    {
      final String simplifiedException = getSimplifiedExceptionMessage(e);
      throw new CMException(2202, simplifiedException, e);
    } 
  }
  
  /**
   * Uses the RS and CM SOAP stubs to synchonize the headers.
   * @throws CMException 
   */
  public void syncHeadersToRS() throws CMException
  {
    BiBusHeader bus = getRSBus();
    setServiceHeaders(bus);
  }
  
  /**
   * Get the BI Bus header from the header of the RS SOAP attachment.
   * 
   * @return The BI Bus header from the RS SOAP attachment.
   * @throws CMException 
   */
  public BiBusHeader getRSBus() throws CMException
  {
    Stub rs = (Stub) m_c8Connection.getReportService();
    // The response header holds the newest passport and session state, so it is preferred over the
    // header last sent.
    SOAPHeaderElement el = rs.getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
    //If the el is null, we haven't called anything to get the response headers, so get the requested headers
    if (el == null)
    {
      el = rs.getHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
    }

    return (BiBusHeader) el.getObjectValue();
  }
  
  /**
   * Determines whether the CM and RS passports differ.
   * @return boolean True if the two passports are different
   * @throws CMException
   */
  public boolean passportOutOfSync() throws CMException
  {
    try
    {
      // A missing passport on either side throws, and that is reported as error 1160 rather than
      // as out of sync.
      return (!getCMBus().getCAM().getCAMPassport().getId().equals(getRSBus().getCAM().getCAMPassport().getId()));
    }
    catch (Exception e)
    {
      throw new CMException(1160, e);  
    }
  }

  /**
   * Simplifies the exception message containing stack trace provided by the Bibus SDK and returns the simplified exception message string.
   * @param e The caught RemoteException
   * @return The simplified exception message string
   */
  private String getSimplifiedExceptionMessage(RemoteException e)
  {
    StringWriter sWriter = new StringWriter();
    // The simplifier works on the full printed stack trace text, not on the message alone.
    e.printStackTrace(new PrintWriter(sWriter));
    RemoteExceptionSimplifier simplifier = new RemoteExceptionSimplifier();
    return simplifier.process(sWriter.toString());
  }  
}
