/*
 * Runs content manager queries under the caller's envelope and turns the returned rows into portal
 * items. findFromCMQuery is the entry point: it delegates to executeQuery and turns every failure
 * into a CMException. executeQuery sends a query command that carries a copy of the envelope
 * header and a fixed property list. It then filters and retypes the returned rows and resolves
 * each shortcut that has exactly one target. Folder types come back ahead of the other supported
 * items.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
	This is the C8 specific implementation of ICMQueryMachine.
 */
class BiBusEnvelopeCMQueryMachine extends BaseCMQueryMachine
{
    private static final Class CLASS = BiBusEnvelopeCMQueryMachine.class;

    /**
     * Each command gets the result of createCopy on this envelope's header, not the header object
     * itself.
     */
    private final BIBusEnvelope biBusEnvelope;

    BiBusEnvelopeCMQueryMachine(BIBusEnvelope biBusEnvelope)
    {
        this.biBusEnvelope = biBusEnvelope;
    }

    public C8.PortalItem[] findFromCMQuery(final String cmQuery) throws CMException
    {
        try
        {
            
            return executeQuery(this.biBusEnvelope, cmQuery);
        }
        catch (CMException e)
        {
            // A CMException is logged and rethrown with its own code; any other exception is
            // logged and becomes code 1105 carrying the query text.
            VM.log(CLASS, 3, "query \"" + cmQuery + "\" failed: " + e.toString());
            throw e;
        }
        catch (Exception e)
        {
            final String details = "query \"" + cmQuery + "\" failed: " + e.toString();
            VM.log(CLASS, 3, details);
            throw new CMException(1105, details);
        }
    }

    private C8.PortalItem[] executeQuery(BIBusEnvelope biBusEnvelope, String cmQuery) throws Exception
    {

        C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(cmQuery);
        cmqc.setBIBusHeader(biBusEnvelope.getBIBusHeader().createCopy());

        //Add in the properties required by a CM query.
        cmqc.addQueryPropertyName("defaultName");
        // These names decide which properties each returned row carries for the portal item
        // factory; target is also read directly below to resolve shortcuts.
        cmqc.addQueryPropertyName("searchPath");
        cmqc.addQueryPropertyName("storeID");
        cmqc.addQueryPropertyName("objectClass");
        cmqc.addQueryPropertyName("modificationTime");

        cmqc.addQueryPropertyName("permissions");
        cmqc.addQueryPropertyName("target");
        cmqc.addQueryPropertyName("options");
        cmqc.addQueryPropertyName("defaultDescription");
        cmqc.addQueryPropertyName("hidden");
        cmqc.addQueryPropertyName("base");
        cmqc.addQueryPropertyName("parent");

        //Sort by name
        cmqc.addSortPropertyName("defaultName");


        // The result list is read only after this call returns.
        ContentManagerBridge.getInstance().executeCommand(cmqc);

        List<C8CMClass> resultList = cmqc.getResultList();
        List folders = new ArrayList();
        List reports = new ArrayList();


        Iterator it = resultList.iterator();
        while(it.hasNext())
        {
            C8CMClass cmClass = (C8CMClass)it.next();
            String parentType = cmClass.getParentType();

            // Rows whose parent type is excluded are dropped before any item is built.
            if(cmClass.isParentTypeExcluded(parentType))
            {
                continue;
            }

            C8.PortalItem item = C8PortalItemFactory.getInstance().createPortalItem(cmClass);

            // skip all kind of weird items
            if (item == null) continue;

            //can't have a file you can't access
            if(item.permissions == null || item.permissions.length == 0)
                continue;

            // Any row whose parent type contains dashboard is retyped to 62 before the switch, so
            // its original type no longer picks a case.
            if(parentType != null && parentType.indexOf("dashboard") != -1)
            {
                item.itemType = 62;
            }


            switch (item.itemType)
            {
                //this type is never listed
                case 50 :
                    // Type 50 is dropped here; the shortcut case below can also set 50, but it
                    // leaves the switch with break rather than continue.
                    continue;
                //shortcut: determine target type
                case 55:
                    {
                        // Collects each non-null searchPath value found under target/value/item.
                        Element targetEl = cmClass.getItemElement().element("target");
                        List targets = new ArrayList();
                        if(targetEl != null)
                        {
                            Iterator it2 = targetEl.element("value").elementIterator("item");
                            while(it2.hasNext())
                            {
                                Element el = ((Element)it2.next()).element("searchPath");
                                if(el != null)
                                {
                                    Element valueEl = el.element("value");
                                    if(valueEl != null)
                                    {
                                        String v = valueEl.getText();
                                        if(v != null)
                                            targets.add(v);
                                    }
                                }
                            }
                        }

                        // A shortcut is resolved only when it has a single target: that search
                        // path becomes targetCMPath, handleShortcut runs, and sourcePath is
                        // derived from it.
                        if(targets.size() == 1)
                        {
                            item.targetCMPath = (String)targets.get(0);
                            item.handleShortcut();
                            //finally translate target path
                            item.sourcePath = ConsumerRooter.convertSearchPathToSourcePath(item.targetCMPath);
                        }
                        else
                        {
                            // After the break this item still goes through the isSupportedType
                            // check below.
                            item.itemType = 50;
                        }
                        break;
                    }
                case 58 :
                // Folder types are collected separately and are never checked against
                // isSupportedType.
                case 59 :
                case 64:
                //add these types regardless of our Native Viewer support
                    folders.add(item);
                    continue;
                default:
                    break;
            }

            //skip other types if we don't support them
            if (item.isSupportedType())
                reports.add(item);
        }

        //folders are already in alphabetical order
        folders.addAll(reports);

        // Folders come before the other items, and each group keeps the defaultName order
        // requested from the query.
        return (C8.PortalItem[])folders.toArray(new C8.PortalItem[folders.size()]);
    }

}
