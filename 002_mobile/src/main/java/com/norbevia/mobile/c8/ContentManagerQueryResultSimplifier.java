/*
 * Flattens a content manager query response into a smaller element tree rooted at "result". Each
 * item under a queryResult is passed to processBranch, which recurses through its children.
 * Depending on the suffix of each type attribute, a branch either copies its text, nests a child
 * element named after its tag or its type, or is dropped.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.standardedition.DOM4JUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;

public class ContentManagerQueryResultSimplifier{

	/**
	 * Captures the text after the last colon, so "xs:string" gives "string".
	 */
	private final static Pattern p = Pattern.compile(":([^:]*)$");
	
	public ContentManagerQueryResultSimplifier(){}
	
	@SuppressWarnings("rawtypes")
	public Element parseToSimpleElement(Node resp){
		List nodes = resp.selectNodes("//queryResult/item");
		Element rootEl = DOM4JUtil.df.createElement("result");
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			processBranch(el,rootEl);
		}
		return rootEl;
	}
	
    @SuppressWarnings("rawtypes")
	private static void processBranch(Element el, Element dEl){  	
    	String tag = el.getName();
    	String t = el.attributeValue("type");
    	// An untyped element is dropped together with its whole subtree.
    	if (t == null) return;
    	Matcher m = p.matcher(t);
    	m.find();
    	String type = m.group(1);
    	if (tag.equals("value")) {
			// A value element writes its text onto the destination element itself, so <defaultName
			// type="bus:tokenProp"><value type="xs:string">Sales</value></defaultName> becomes
			// <defaultName>Sales</defaultName>.
			dEl.setText(el.getText());
		} else if (type.equals("Array")) {
			List cElL = el.selectNodes("item");
			if (cElL.size() > 0){
				Element _dEl = DOM4JUtil.df.createElement(tag);
				Iterator it = cElL.iterator();
		    	while ( it.hasNext() ){
		    		Element _el = (Element) it.next();
		    		processBranch(_el,_dEl);
		    	}
		    	dEl.add(_dEl);
			}
		} else if (type.endsWith("Prop")){
			Element _dEl = DOM4JUtil.df.createElement(tag);
			if (type.endsWith("ArrayProp")){
				List l = el.selectNodes("value/item");
		    	if (l.size() > 0){
		    		Iterator it = l.iterator();
		    		while (it.hasNext()){
		    			Element _el = (Element) it.next();
		    			processBranch(_el,_dEl);		    		
		    		}
		    		dEl.add(_dEl);
		    	}
			} else {
				List els = el.elements();
		    	if (els.size() > 0){
		    		Iterator it = els.iterator();
		    		while (it.hasNext()){
		    			Element _el = (Element) it.next();
		    			processBranch(_el,_dEl);
		    		}	
		    		dEl.add(_dEl);
		    	}
			}
		} else if ( type.equals("integer") || type.equals("string") || type.equals("boolean") || type.equals("dateTime")
				    || type.equals("int") || type.equals("string[]")){
				Element _dEl = DOM4JUtil.df.createElement(tag);
				_dEl.setText(el.getText());
				dEl.add(_dEl);
		} else {
			List els = el.elements(); 			
			if (els.size() > 0){
				Element _dEl;
				if ( type.equals("nil")) {
					_dEl = dEl;
				} else {
					// Other complex types are named after their type, so an item of type
					// "bus:report" becomes <report>; the children of a "nil" element go straight
					// into the parent.
					_dEl = DOM4JUtil.df.createElement(type);
					dEl.add(_dEl);
				}
				Iterator it = els.iterator();
				while ( it.hasNext() ){			
					Element _el = (Element) it.next();
					processBranch(_el,_dEl);
				}
			}
		}
    }
}
