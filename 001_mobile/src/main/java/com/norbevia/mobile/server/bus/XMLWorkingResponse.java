package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMStringHelper;

import java.util.Hashtable;

import org.dom4j.Element;

/**
 * The XMLWorkingResponse class are the wrapper around the XML responses
 * when report generation is still working, and they have added 
 * additional information such as wait and cancel URLs
 *
 */
public class XMLWorkingResponse implements IWorkingResponse {	
	
	/**
	 * XML tag of waitURL
	 */
	public static final String VIEWER_WAITURL = "waitURL";
	
	/**
	 * XML tag of cancelURL
	 */
	public static final String VIEWER_CANCELURL = "cancelURL";
	
	private String waitUrl;
	private String cancelUrl;
	private Hashtable<String, String> waitForms;
	private Hashtable<String, String> cancelForms;
	
	XMLWorkingResponse(Element response) {
		Element waitUrl = response.element(VIEWER_WAITURL);
		// The form-field table stays null when the element is absent, so its getter can return
		// null.
		if(waitUrl != null) {
			this.waitUrl = waitUrl.getText();
			waitForms = queryToHash(this.waitUrl);
		}
	
		Element cancelUrl = response.element(VIEWER_CANCELURL);
		if(cancelUrl != null) {
			this.cancelUrl = cancelUrl.getText();
			cancelForms = queryToHash(this.cancelUrl);
		}
	}
	
	/**
	 * Splits on '&' and keeps only "name=value" pairs with a non-empty name. For example,
	 * "a=1&=2&b" yields {a=1}. The value keeps any further '=' characters.
	 */
	private  Hashtable<String, String> queryToHash(String query) {
		  Hashtable<String, String> ret = new Hashtable<String, String>();
		  
		  if(query != null && query.length() > 0) {
			  String[] args = CMStringHelper.split(query,'&',false);
			  for (int i = 0; i < args.length; i++) {
			    int pos = args[i].indexOf('=');
			    if (pos > 0) {
			      ret.put(args[i].substring(0,pos), args[i].substring(pos+1,args[i].length()));
			    }
			  }
		  }
		  
		  return ret;
	}

	public Hashtable<String, String> getCancelFormFields() {
		return cancelForms;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public Hashtable<String, String> getWaitFormFields() {
		return waitForms;
	}

	public String getWaitUrl() {
		return waitUrl;
	}	
}
