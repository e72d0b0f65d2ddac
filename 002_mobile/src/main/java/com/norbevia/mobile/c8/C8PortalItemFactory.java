/*
 * Builds C8.PortalItem values from two sources: typed BaseClass results and C8CMClass objects that
 * wrap XML item elements. One anonymous subclass stored in a static final field implements both
 * overloads, and getInstance returns it. Both paths fill name, store ID, path, modification time,
 * description, permissions and the prompt flag. Each also chooses "Report" or "InteractiveReport"
 * as the base class, which C8Helper.crackObjectClass combines with the object class to set
 * itemType. Only the XML path sets isHidden and sourcePath, and it can return null.
 */
package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseReport;
import com.norbevia.developer.schemas.bibus._3.InteractiveReport;
import com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.developer.schemas.bibus._3.RunOption;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.C8Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Factory class to create C8 content objects from different content sources.
 */
public abstract class C8PortalItemFactory
{
	// singleton instance
	private static final C8PortalItemFactory instance = new C8PortalItemFactory(){
		// Name, store ID, modification time, search path and object class are read without null
		// checks, so a result must carry them. Description, options, permissions and base are
		// optional.
		public C8.PortalItem createPortalItem(BaseClass cmResult){
			C8.PortalItem item = new C8.PortalItem();
			
			item.defaultName = cmResult.getDefaultName().getValue();
			item.storeID = cmResult.getStoreID().getValue().get_value();
			item.modificationTime = cmResult.getModificationTime().getValue().toString();
	        if (cmResult instanceof BaseReport) {
	        	StringProp defaultDescription = ((BaseReport)cmResult).getDefaultDescription();
	        	if (defaultDescription != null)
	        		item.defaultDescription = defaultDescription.getValue();
	        	
				OptionArrayProp oap = ((BaseReport)cmResult).getOptions();
				if (oap != null) {
					Option[] opts = oap.getValue();
					if (opts != null) {
						for (int i = 0; i < opts.length; i++) {
							// The loop has no break, so if several prompt options are present the
							// last one wins. A prompt option is cast to RunOptionBoolean.
							if (opts[i] instanceof RunOption) {
								RunOption ropt = (RunOption)opts[i];
								if (ropt.getName() == RunOptionEnum.prompt) {
									RunOptionBoolean rob = (RunOptionBoolean)ropt;
									item.prompt = rob.isValue();
								}
							}
						}
					}
				}
	        }
	        // Stays "Report" unless the item is a ReportView whose bases include an
	        // InteractiveReport, and the first such base is enough.
	        String baseReportClass = "Report";
	        if (cmResult instanceof ReportView) {
	        	BaseClass[] base = ((ReportView)cmResult).getBase().getValue();
	            if (base != null && base.length > 0) {
	                for (int i = 0; i < base.length; i++) {
	                    BaseClass b = base[i];
	                    if (b instanceof InteractiveReport) {
	                        baseReportClass = "InteractiveReport";
	                        break;
	                    }
	                }
	            }
	        }
	        
	        // When permissions are absent, item.permissions keeps whatever default PortalItem
	        // gives it.
	        NmtokenArrayProp nap = cmResult.getPermissions();
	        if (nap != null) {
	        	String[] r = nap.getValue();
	        	if (r != null)
	        		item.permissions = r;
	        }
	        
	        item.cmPath = cmResult.getSearchPath().getValue();
	        item.itemType = C8Helper.crackObjectClass(cmResult.getObjectClass().getValue().getValue(),
						                               baseReportClass);
			return item;
		}
		public C8.PortalItem createPortalItem(C8CMClass cmClass){
			C8.PortalItem item = new C8.PortalItem();

			//check if it is a interactive report or a normal report
	        Element baseElement = cmClass.getItemElement().element("base");
	        String baseReportClass = "Report";
	        if (baseElement != null) {
	        	// A base element without a value child makes the whole method return null, so
	        	// callers must handle null.
	        	if (baseElement.element("value") == null)
	        		return null;	        		
	        	Iterator it = baseElement.element("value").elementIterator("item");
	        	while(it.hasNext()) {
	        		Element el = (Element)it.next();
	        		String v = el.attributeValue("type");
	        		if (v != null) {
	        			// A substring match, so any type attribute containing interactiveReport
	        			// counts.
	        			if (v.indexOf("interactiveReport") > -1) {
	        				baseReportClass = "InteractiveReport";
	        				break;
	        			}
	        		}
	        	}
	        }
			item.itemType = C8Helper.crackObjectClass(cmClass.getCMClassName(), baseReportClass);
			Element defaultNameElt = cmClass.getItemElement().element("defaultName");
			// Missing defaultName, searchPath and defaultDescription elements give the literal
			// text "<null>", not a Java null. storeID and modificationTime have no such fallback
			// and must be present.
			item.defaultName = (defaultNameElt == null) ? "<null>" : defaultNameElt.elementText("value");
			Element searchPathElt = cmClass.getItemElement().element("searchPath");
			item.cmPath = (searchPathElt == null) ? "<null>" : searchPathElt.elementText("value");
			Element storeIdElt = cmClass.getItemElement().element("storeID");
			item.storeID = storeIdElt.elementText("value");
			Element modTimeElt = cmClass.getItemElement().element("modificationTime");
			item.modificationTime = modTimeElt.elementText("value");
			Element defaultDescriptionElt = cmClass.getItemElement().element("defaultDescription");
			item.defaultDescription = (defaultDescriptionElt == null) ? "<null>" : defaultDescriptionElt.elementText("value");
			Element hiddenElt = cmClass.getItemElement().element("hidden");
			// True only when the hidden value text is exactly "true"; a missing element means not
			// hidden.
			item.isHidden = (hiddenElt != null && "true".equals(hiddenElt.elementText("value")));
			Element permsEl = cmClass.getItemElement().element("permissions");
			if (permsEl != null) {
				List perms = new ArrayList();
				// A permissions element must contain a value child. Item texts are collected in
				// document order.
				Iterator it = permsEl.element("value").elementIterator("item");
				while(it.hasNext()) {
					Element el = (Element)it.next();
					String v = el.getText();
					if (v != null)
						perms.add(v);
				}
				item.permissions = (String[])perms.toArray(new String[perms.size()]);
			}
			Element optionsEl = cmClass.getItemElement().element("options");
			if (optionsEl != null) {
				Element val = optionsEl.element("value");
				if (val != null) {
					Iterator it = val.elementIterator("item");
					while(it.hasNext()) {
						Element el = (Element)it.next();
						// The first option named prompt decides the flag, and any value other than
						// exactly "true" sets it to false. Every option item is expected to have
						// name and value children.
						if (el.element("name").getText().equals("prompt")) {
							String v = el.element("value").getText();
							if (v.equals("true"))
								item.prompt = true;
							else
								item.prompt = false;
							break;
						}
					}
				}
			}
				
			// Derived from cmPath, so a missing searchPath passes the "<null>" text on to the
			// converter.
			item.sourcePath = ConsumerRooter.convertSearchPathToSourcePath(item.cmPath);
			
			return item;
		}
	};

	/**
	 * Get the singleton instance of factory.
	 * @return the C8PortalItemFactory singleton
	 */
	public static C8PortalItemFactory getInstance()
	{
		return instance;
	}

	public abstract C8.PortalItem createPortalItem(C8CMClass cmClass);

	public abstract C8.PortalItem createPortalItem(BaseClass cmResult);
}
