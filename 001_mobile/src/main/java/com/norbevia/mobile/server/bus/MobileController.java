/*
 * Routes each incoming request to the first registered conditional handler that matches it, in
 * registration order. A handler can be selected by the operation request parameter, or by a
 * regular expression that must match the whole PATH_INFO. A regex-selected handler is either an
 * IHandler or a Groovy script run by the engine rooted at scriptHome. Regex matching also copies
 * capture groups into request parameters, so matching changes the request. The constructor sets up
 * the script and template engines and then calls initHandlers. initHandlers rebuilds the list with
 * the admin script first and runs handlers.groovy, which receives this controller as "controller"
 * and so can register further handlers.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.logging.SimpleLogger;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.BaseHandler;
import com.norbevia.mobile.server.handler.IConditionalHandler;
import com.norbevia.mobile.server.handler.IHandler;
import com.norbevia.mobile.server.handler.IPromptFiller;
import com.norbevia.mobile.vm.VM;

import groovy.lang.Binding;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationFailedException;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class MobileController
{
	public final static String MOBILESERVICE = "/mobileService";

	public final static String MOBILESERVICE_ABSOLUTE = "/mobileService.absolute";

	protected final static Class CLASS = MobileController.class;

	
	// Bound to scripts as "controller"; inside the anonymous handler classes a plain this would
	// mean the handler, not the controller.
	final private MobileController thisController = this;
	
	// Order matters: matchHandler stops at the first match, so earlier entries shadow later ones
	// for the same request.
	protected ArrayList<IConditionalHandler> handlers = new ArrayList<IConditionalHandler>();
		
	protected IPromptFiller locationPromptFiller;

	/**
	 * 
	 * we use this cool groovy thing to allow users to customize the code they use to execute requests and filter the
	 * response
	 * 
	 * you simply write a little groovy script, and register it as a handler
	 * 
	 */
	final protected GroovyScriptEngine gse;
	
	final protected SimpleTemplateEngine gte;
	
	final protected MobileService mobileService;
	
	final protected SimpleLogger statusLogger;
	
	final protected String scriptHome;

	public MobileController(MobileService service) throws java.io.IOException, ScriptException, ResourceException, CMException
	{
		super();

		mobileService = service;
		
		String bin = service.getC8Configuration().getBinDirectory();

		// With a bin directory of "/opt/app/bin" this gives
		// "/opt/app/bin/../webapps/p2pd/WEB-INF/scripts".
		scriptHome = bin + "/../webapps/p2pd/WEB-INF/scripts";
		VM.log(CLASS, 0, "scripts location: " + scriptHome);
		String[] urls = new String[1];
		urls[0] = scriptHome;
		// Script names such as "processors/admin.groovy" resolve relative to scriptHome, and
		// scripts load classes through the controller's class loader.
		gse = new GroovyScriptEngine(urls, getClass().getClassLoader());
		
		statusLogger = new SimpleLogger();
		
		gte = new SimpleTemplateEngine(getClass().getClassLoader())
		{
			// Not visible on the declared SimpleTemplateEngine type, so Java code can reach it
			// only reflectively; scripts bound to gte can call it dynamically.
			public Template createMobileTemplate(String path) throws CompilationFailedException, ClassNotFoundException, IOException
			{
				return super.createTemplate(new FileReader(bin + "/../webapps/p2pd/WEB-INF/scripts/templates/" + path));
			}
			@Override
			public Template createTemplate(File f) {
				try{
				return super.createTemplate(new FileReader(bin + "/../webapps/p2pd/WEB-INF/scripts/templates/" + f.getName()));	
				}
				catch(Exception e){
					VM.log(CLASS, 3, "Couldn't load template: " + bin + "/../webapps/p2pd/WEB-INF/scripts/templates/" + f.getName());
				}
				return null;
			}
		};
		
		initHandlers();

	}
	
	public void initHandlers() throws IOException, ScriptException, ResourceException, CMException
	{
		// Replaces the list, so calling this again drops every earlier registration, including any
		// made outside the scripts. The admin handler is added first, so it wins over any script
		// handler for the same paths.
		handlers = new  ArrayList<IConditionalHandler>();
		//add all the groovy handlers
		
		registerHandler("/mobileService/admin/.*", new String[0], "processors/admin.groovy");
		
		// The same shared objects the per-request binding exposes, without the request-specific
		// variables; the script's return value is ignored.
		Binding binding = new Binding();

		binding.setVariable("mobileService", mobileService);
		binding.setVariable("controller", thisController);
		binding.setVariable("status", statusLogger);
		binding.setVariable("scconfig", mobileService.getSCConfiguration());
		binding.setVariable("database", mobileService.getDatabase());
		binding.setVariable("isf", mobileService.getInputStreamFactory()) ;
		binding.setVariable("c8config", mobileService.getC8Configuration()) ;
		binding.setVariable("tmp", mobileService.getTmpStore());
		binding.setVariable("sessionCache", mobileService.getSessionCache());
		binding.setVariable("threadpool", mobileService.getThreadPool());
		binding.setVariable("gte", gte);
		binding.setVariable("scripthome", scriptHome);
		binding.setVariable("webroot", CMUrlHelper2.getWebRoot(mobileService.getC8Configuration().getC8GatewayUrl()));
		
		gse.run("processors/handlers.groovy", binding);

	}

	public final void setLocationPromptFiller(IPromptFiller locationPromptFiller)
	{
		this.locationPromptFiller = locationPromptFiller;
	}

	public final IPromptFiller getLocationPromptFiller()
	{
		return locationPromptFiller;
	}

	public final GroovyScriptEngine getGroovyScriptEngine() {
		return gse;
	}
	
	public String getName()
	{
		return "controller";
	}

	// Returns the live list rather than a copy, so changes made through it alter dispatch.
	public List listHandlers()
	{
		return handlers;
	}

	// Returns null after logging when nothing matches; only the matching handler has set path
	// parameters, because regex handlers set them only after a full match.
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception 
	{

		SCResponse response = null;
		IConditionalHandler matchingHandler = matchHandler(request);

		if (matchingHandler == null)
		{
			logErrorForHandleRequest(request);
			return null;
		}

		request.setSession(session);

		response = executeRequest(session, request, matchingHandler);

		return response;
	}

	protected void logErrorForHandleRequest(ISCRequest request)
	{
		Hashtable env = request.getEnvironmentVars();

		String pathInfo = (String) env.get("PATH_INFO");
		
		if (pathInfo != null)
		{
			// Unmatched paths containing "admin" are not logged.
			if(!pathInfo.contains("admin"))
				VM.log(CLASS, 3, "Handler not found for path: '" + pathInfo);
		} else
		{
			VM.log(CLASS, 3, "Handler not found for request");
		}
	}

	protected IConditionalHandler matchHandler(ISCRequest request)
	{
		IConditionalHandler handler;
		IConditionalHandler matchingHandler = null;
		Iterator<IConditionalHandler> it = handlers.iterator();
		while (it.hasNext())
		{
			handler = it.next();
			if (handler.matchesRequest(request))
			{
				matchingHandler = handler;
				break;
			}
		}
		return matchingHandler;
	}

	// Ordinary exceptions are logged and rethrown unchanged; other throwables such as Errors are
	// wrapped in code 1000. Success is logged only for a non-null response.
	protected SCResponse executeRequest(SCUserSession session, ISCRequest request, IConditionalHandler matchingHandler) throws Exception, CMException
	{

		SCResponse response = null;
		try
		{
			request.setSession(session);
			response = matchingHandler.executeRequest(session, request);
			if (response != null)
				VM.log(CLASS, 0, "completed operation '" + matchingHandler.getName() + "'");
			return response;
		} catch (Exception t)
		{
			VM.log(CLASS, 3, "completed operation '" + matchingHandler.getName() + "' with error: ", t);
			throw (t);
		}catch(Throwable t){
			VM.log(CLASS, 3, "completed operation '" + matchingHandler.getName() + "' with error: ", t);
			throw new CMException(1000, t);
		}
	}
	

	/**
	 * register a handler that is selected by the operation request parameter
	 * 
	 * @param operation
	 *            the operation name the request parameter has to match
	 * @param handler
	 */
	public void registerHandler(final String operation, final IHandler handler)
	{
		handlers.add(new IConditionalHandler()
		{
			public String getName(){
				return handler.getName();
			}
			
			public boolean matchesRequest(ISCRequest request)
			{
				// Looks up the operation request parameter with a null default and compares it
				// with the registered operation through CMStringHelper.
				String o = request.getStringParameter(CMUrlConstants.PARAM_OPERATION, null);
				return (CMStringHelper.compareStrings(operation, o) == 0);
			}

			public SCResponse executeRequest(SCUserSession session, ISCRequest request) throws Exception
			{
				request.setSession(session);
				return handler.handleRequest(session, request);
			}
		});
	}
	
	
	/**
	 * register a handler that needs to have request parameters set. - the request
	 * 
	 * @param regex
	 * @param argumentNames
	 *            ordered list of argument names. the first variable group ( () ) is given the first name and a parameter
	 *            equal to that name is added to the parameters - if there is no variable group for matching, then blank
	 *            string is used
	 * @param groovyScript
	 */
	public void registerHandler(String regex, List argumentNames, final String groovyScript)
	{
		// This variant calls toArray, so the list must not be null; the array variant treats a
		// null array as no names.
		registerHandler(Pattern.compile(regex), (String[])argumentNames.toArray(new String[argumentNames.size()]), groovyScript);
	}
	public void registerHandler(String regex, String[] argumentNames, final String groovyScript)
	{
		registerHandler(Pattern.compile(regex), argumentNames, groovyScript);
	}
	
	public void registerHandler(final Pattern pattern, final String[] argumentNames, final String groovyScript)
	{
		
		handlers.add(new IConditionalHandler()
		{
			public String getName(){
				return groovyScript;
			}
			public boolean matchesRequest(ISCRequest request)
			{
				Hashtable env = request.getEnvironmentVars();
				String pathInfo = (String)env.get("PATH_INFO");
				
				// A missing or empty PATH_INFO never matches.
				if(pathInfo != null && pathInfo.length() !=0 )
				{	
					Matcher matcher = pattern.matcher(pathInfo);
					// matches() needs the whole path to match, so "/mobileService/admin/.*"
					// accepts "/mobileService/admin/x" but not "/x/mobileService/admin/y".
					if (matcher.matches() == false)
					{
						return false;
					}
					
					// Copies min(group count, name count) groups, and a group that did not
					// participate becomes "". For example, pattern "/a/(\w+)(/(\d+))?" with names
					// id, x, n on "/a/foo" sets id="foo", x="" and n="".
					for (int i = 0; i < Math.min(matcher.groupCount(), (argumentNames == null ? 0 : argumentNames.length)); ++i)
					{
						request.setStringParameter(argumentNames[i], (matcher.group(i + 1) == null ? "" : matcher.group(i+1)));
					}
					
					return true;
				}
				
				return false;
			}

			public SCResponse executeRequest(SCUserSession session, ISCRequest request) throws Exception
			{
	

				Map args = request.getParameters();

				request.setSession(session);
				String method = request.getMethod();
				String body = request.getBody();
				String[] pathInfo = request.getPathInfo();
				// The format, path and MIME type come from the request's own path array, indexed
				// through PathVars, not from the PATH_INFO environment entry.
				String format = pathInfo[SCRequest.PathVars.PATHPARAM_FORMAT.getParamType()];
				
				
				// The check skips building the message string when level 0 would not be logged.
				if (VM.wouldLog(CLASS, 0) == true)
				{
					VM.log(CLASS, 0, "path:" +  pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()] + " format:" + format + " mime-type:" + pathInfo[SCRequest.PathVars.PATHPARAM_MIMETYPE.getParamType()] + " method: " + method + " args: " + args);
				}

				Binding binding = new Binding();


	
				binding.setVariable("format", format);
				binding.setVariable("mimetype", pathInfo[SCRequest.PathVars.PATHPARAM_MIMETYPE.getParamType()]) ;

				binding.setVariable("path", pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()]);

				binding.setVariable("args", args);
				binding.setVariable("method", method);
				binding.setVariable("body", body);
				binding.setVariable("request", request);
				binding.setVariable("session", session);
				binding.setVariable("env", request.getEnvironmentVars());
				binding.setVariable("mobileService", mobileService);	
				binding.setVariable("controller", thisController);
				binding.setVariable("status", statusLogger);
				binding.setVariable("scconfig", mobileService.getSCConfiguration());
				binding.setVariable("database", mobileService.getDatabase());
				binding.setVariable("isf", mobileService.getInputStreamFactory()) ;
				binding.setVariable("c8config", mobileService.getC8Configuration()) ;
				binding.setVariable("tmp", mobileService.getTmpStore());
				binding.setVariable("sessionCache", mobileService.getSessionCache());
				binding.setVariable("threadpool", mobileService.getThreadPool());
				binding.setVariable("gte", gte);
				binding.setVariable("scripthome", scriptHome);
				binding.setVariable("webroot", CMUrlHelper2.getWebRoot(mobileService.getC8Configuration().getC8GatewayUrl()));
				

				try
				{

					//use the getname function to get the groovy filename
					Object result = gse.run(getName(), binding);

					// A null script result gives a null response, which handleRequest passes
					// straight back.
					if(result == null)
					{
						return null;
					}
					else
					{
						return BaseHandler.buildResponse(result, request.getFormat());
					}

				} catch (ScriptException se)
				{
					if (se.getCause() == null)
					{
						throw new CMException(1152, "Problem running script: " + groovyScript, se);
					} else
					{
						throw new CMException(1152, new String[]{se.getCause().toString()}, se.getCause());
					}
				} catch (CMException ee) {
					throw ee;
				} catch (Exception ee) {
					throw new CMException(1152, new String[]{ee.toString()}, ee);
				}
			}
		});

	}
	
	/**
	 * register a handler that needs to have request parameters set. - the request
	 * 
	 * @param regex
	 * @param argumentNames
	 *            ordered list of argument names. the first variable group ( () ) is given the first name and a parameter
	 *            equal to that name is added to the parameters - if there is no variable group for matching, then blank
	 *            string is used
	 * @param handler
	 */

	public void registerHandler(String regex, List argumentNames, IHandler handler)
	{
		registerHandler(regex, (String[])argumentNames.toArray(new String[argumentNames.size()]), handler);
	}
	
	public void registerHandler(final String regex, final String[] argumentNames, final IHandler handler)
	{
		// Compiled once at registration, so an invalid regex throws here rather than on the first
		// request.
		final Pattern pattern = Pattern.compile(regex);

		handlers.add(new IConditionalHandler()
		{
			public String getName(){
				return handler.getName();
			}
			
			public boolean matchesRequest(ISCRequest request)
			{
				Hashtable env = request.getEnvironmentVars();
				String path = (String)env.get("PATH_INFO");
				if(path != null && path.length() != 0 )
				{	
					Matcher matcher = pattern.matcher(path);
					if (matcher.matches() == false)
					{
						return false;
					}
					for (int i = 0; i < Math.min(matcher.groupCount(), (argumentNames == null ? 0 : argumentNames.length)); ++i)
					{
						request.setStringParameter(argumentNames[i], (matcher.group(i + 1) == null ? "" : matcher.group(i + 1)));
					}
					return true;
				}
				return false;
			}
			


			public SCResponse executeRequest(SCUserSession session, ISCRequest request) throws Exception
			{
				request.setSession(session);
				return handler.handleRequest(session, request);
			}
		});

	}
	
	
	
}
