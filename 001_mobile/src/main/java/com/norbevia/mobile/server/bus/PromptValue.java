/*
 * Converts prompt parameter values between the bibus ParameterValue model and dom4j XML, holding
 * one ParameterValue per instance. Three input shapes are read: parseXML (reached through
 * parsePromptValue and toPromptValueArray) takes the compact sval/rval items or the legacy
 * SimplePValue/RangePValue/TreePValue items, and parseSimplifiedPrompts takes elements named with
 * a Prompt suffix. Output goes the other way through toXML, which always writes the legacy
 * SimplePValue/RangePValue shape, or toSignature, which writes a flat name=values; string. Because
 * parseXML falls back to the legacy reader, XML from toXML can be parsed back into an equivalent
 * value.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.mobile.common.CMException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class PromptValue {

    public static final String TRUE = "true";

    /**
     * toXML() uses this namespace when no other is given.
     */
    private final Namespace rdsNamespace = new Namespace("rds", "http://developer.norbevia.com/schemas/rds/types/1");
    /**
     * Parsing passes only the local part of these names to element(String), so incoming elements
     * are matched by local name and their namespace is not checked.
     */
    private final QName pNameQN = new QName("name", rdsNamespace);
    private final QName pItemValuesQN = new QName("values", rdsNamespace);
    private final QName pItemQN = new QName("item", rdsNamespace);
    private final QName simplePValueQN = new QName("SimplePValue", rdsNamespace);
    private final QName rangePValueQN = new QName("RangePValue", rdsNamespace);
    private final QName treePValueQN = new QName("TreePValue", rdsNamespace);
    private final QName inclusiveQN = new QName("inclusive", rdsNamespace);
    private final QName startQN = new QName("start", rdsNamespace);
    private final QName endQN = new QName("end", rdsNamespace);
    private final QName useValueQN = new QName("useValue", rdsNamespace);
    private final QName displayValueQN = new QName("displayValue", rdsNamespace);

    /**
     * The single wrapped value; every serializer reads it, and parseXML replaces it with a new
     * instance.
     */
    protected ParameterValue m_Value = null;

    private PromptValue() {
    }

    /**
     * A null array yields null rather than an empty array; otherwise the result keeps the input
     * order, one entry per element.
     */
    public static ParameterValue[] toPValueArray(PromptValue[] pVars) {
        ParameterValue[] pVals = null;
        if (pVars != null) {
            pVals = new ParameterValue[pVars.length];
            for (int i = 0; i < pVars.length; i++) {
                pVals[i] = pVars[i].toPValue();
            }
        }
        return pVals;
    }

    /**
     * Each ParameterValue is wrapped as it is, with no copy, so later changes to it show through
     * the PromptValue.
     */
    public static PromptValue[] toPrompValueArray(ParameterValue[] pVars) {
        PromptValue[] pVals = null;
        if (pVars != null) {
            pVals = new PromptValue[pVars.length];
            for (int i = 0; i < pVars.length; i++) {
                pVals[i] = new PromptValue(pVars[i]);
            }
        }
        return pVals;
    }

    public static PromptValue parsePromptValue(Element ePromptValue) throws CMException {
        PromptValue pVar = new PromptValue();
        pVar.parseXML(ePromptValue);
        return pVar;
    }

    /**
     * Only direct children named promptValues are read, in document order; with none the result is
     * an empty array, and the first malformed child aborts the whole call with its CMException.
     */
    public static PromptValue[] toPromptValueArray(Element eRoot) throws CMException {
        List elements = eRoot.elements("promptValues");
        Iterator it = elements.iterator();
        PromptValue[] pvArray = new PromptValue[elements.size()];
        int iCount = 0;
        while (it.hasNext()) {
            pvArray[iCount] = PromptValue.parsePromptValue((Element)it.next());
            iCount++;
        }
        return pvArray;
    }

    /**
     * Builds prompt values from a simplified layout in which each prompt is an element named
     * <name>Prompt holding useValue and range children. Children without the Prompt suffix are
     * skipped, so the result may be shorter than the child list; each value built here is
     * inclusive.
     */
    public static PromptValue[] parseSimplifiedPrompts(Element eRoot) {
        Iterator it = eRoot.elements().iterator();
        Vector parms = new Vector();

        while (it.hasNext()) {
            Element prompt = (Element)it.next();

            String pVarName = prompt.getName();
            if (pVarName.endsWith("Prompt")) {
                Vector pValues = new Vector();
                // Since the name ends with Prompt, lastIndexOf finds that suffix: CityPrompt
                // becomes City before decodeName runs on it.
                pVarName = pVarName.substring(0, pVarName.lastIndexOf("Prompt"));
                pVarName = Utilities.decodeName(pVarName);

                Iterator itValues = prompt.elements().iterator();
                while (itValues.hasNext()) {
                    Element value = (Element)itValues.next();
                    if (value.getName().equals("useValue")) {
                        SimpleParmValueItem pItem = new SimpleParmValueItem();
                        pItem.setInclusive(new Boolean(true));
                        pItem.setUse(value.getTextTrim());
                        pValues.add(pItem);
                    } else if (value.getName().equals("range")) {
                        Element minVal = value.element("minUseValue");
                        Element maxVal = value.element("maxUseValue");
                        if (minVal != null && maxVal != null) {
                            BoundRangeParmValueItem pItem = new BoundRangeParmValueItem();
                            pItem.setInclusive(new Boolean(true));
                            SimpleParmValueItem start = new SimpleParmValueItem();
                            start.setInclusive(new Boolean(true));
                            start.setUse(minVal.getTextTrim());
                            SimpleParmValueItem end = new SimpleParmValueItem();
                            end.setUse(maxVal.getTextTrim());
                            end.setInclusive(new Boolean(true));
                            pItem.setStart(start);
                            pItem.setEnd(end);
                            pValues.add(pItem);
                        } else if (minVal != null) {
                            UnboundedEndRangeParmValueItem pItem = new UnboundedEndRangeParmValueItem();
                            pItem.setInclusive(new Boolean(true));
                            SimpleParmValueItem start = new SimpleParmValueItem();
                            start.setInclusive(new Boolean(true));
                            start.setUse(minVal.getTextTrim());
                            pItem.setStart(start);

                            pValues.add(pItem);
                        } else if (maxVal != null) {
                            UnboundedStartRangeParmValueItem pItem = new UnboundedStartRangeParmValueItem();
                            pItem.setInclusive(new Boolean(true));
                            SimpleParmValueItem end = new SimpleParmValueItem();
                            end.setInclusive(new Boolean(true));
                            end.setUse(maxVal.getTextTrim());
                            pItem.setEnd(end);

                            pValues.add(pItem);
                        }
                    }
                }

                // A prompt with no usable values still produces a ParameterValue, with an empty
                // item array.
                ParameterValue pValue = new ParameterValue();
                pValue.setName(pVarName);
                ParmValueItem[] pItems = new ParmValueItem[pValues.size()];
                // The Vector holds only ParmValueItem subclasses, so copying its Object[] into the
                // typed array succeeds.
                System.arraycopy(pValues.toArray(), 0, pItems, 0, pValues.size());
                pValue.setValue(pItems);
                parms.add(pValue);

            }

        }

        PromptValue[] pVars = new PromptValue[parms.size()];
        for (int i = 0; i < pVars.length; i++) {
            pVars[i] = new PromptValue((ParameterValue)parms.get(i));
        }

        return pVars;
    }

    public PromptValue(ParameterValue pVar) {
        m_Value = pVar;
    }

    public ParameterValue toPValue() {
        return m_Value;
    }

    public Element toXML() {
        return toXML(rdsNamespace, true);
    }

    /**
     * Produces name, then each item's text with no separator between items, then a semicolon: a
     * value p1 with simple items a and b gives p1=ab;. Range items contribute their start and end
     * items around a dash, with min or max standing for a missing bound.
     */
    public String toSignature(boolean useLegacy) {
        StringBuffer sb = new StringBuffer();
        sb.append(m_Value.getName());
        sb.append("=");
        ParmValueItem[] pValues = m_Value.getValue();

        // Hierarchical items add nothing, so a value holding only those gives name=;.
        for (int i = 0; i < pValues.length; i++) {

            if (pValues[i] instanceof SimpleParmValueItem) {
                SimpleParmValueItem item = (SimpleParmValueItem)pValues[i];
                sb.append(item.getUse());
            } else if (pValues[i] instanceof BoundRangeParmValueItem) {
                BoundRangeParmValueItem item = (BoundRangeParmValueItem)pValues[i];
                sb.append(item.getStart());
                sb.append("-");
                sb.append(item.getEnd());
            } else if (pValues[i] instanceof UnboundedStartRangeParmValueItem) {
                UnboundedStartRangeParmValueItem item = (UnboundedStartRangeParmValueItem)pValues[i];
                sb.append("min-");
                sb.append(item.getEnd());
            } else if (pValues[i] instanceof UnboundedEndRangeParmValueItem) {
                UnboundedEndRangeParmValueItem item = (UnboundedEndRangeParmValueItem)pValues[i];
                sb.append(item.getStart());
                sb.append("-max");
            } else if (pValues[i] instanceof HierarchicalParmValueItem) {
                // ignore
            }

        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * Writes promptValues with name and values children, one item per simple or range value, using
     * SimplePValue or RangePValue as the item's child. An unbounded start writes only end, an
     * unbounded end writes only start; this is the layout parseLegacyPrompts reads back.
     */
    public Element toXML(Namespace ns, boolean useLegacy) {
        Element root = DocumentHelper.createElement(new QName("promptValues", ns));
        Element eName = root.addElement(new QName("name", ns));
        eName.setText(m_Value.getName());

        ParmValueItem[] pValues = m_Value.getValue();
        Element eValues = root.addElement(new QName("values", ns));
        Element eItem = null;
        Element eItemValue = null;
        Element eInclusive = null;
        Element eStart = null;
        Element eEnd = null;

        // Hierarchical items write no item element, so the output can hold fewer items than the
        // value.
        for (int i = 0; i < pValues.length; i++) {
            if (pValues[i] instanceof SimpleParmValueItem) {
                SimpleParmValueItem item = (SimpleParmValueItem)pValues[i];
                eItem = eValues.addElement(new QName("item", ns));
                eItemValue = eItem.addElement(new QName("SimplePValue", ns));

                GenerateSimpleValue(item, eItemValue, ns);
            } else if (pValues[i] instanceof BoundRangeParmValueItem) {
                BoundRangeParmValueItem item = (BoundRangeParmValueItem)pValues[i];
                eItem = eValues.addElement(new QName("item", ns));
                eItemValue = eItem.addElement(new QName("RangePValue", ns));

                eInclusive = eItemValue.addElement(new QName("inclusive", ns));
                eInclusive.setText(new Boolean(item.isInclusive()).toString());
                eStart = eItemValue.addElement(new QName("start", ns));
                eEnd = eItemValue.addElement(new QName("end", ns));

                GenerateSimpleValue(item.getStart(), eStart, ns);
                GenerateSimpleValue(item.getEnd(), eEnd, ns);
            } else if (pValues[i] instanceof UnboundedStartRangeParmValueItem) {
                UnboundedStartRangeParmValueItem item = (UnboundedStartRangeParmValueItem)pValues[i];
                eItem = eValues.addElement(new QName("item", ns));
                eItemValue = eItem.addElement(new QName("RangePValue", ns));

                eInclusive = eItemValue.addElement(new QName("inclusive", ns));
                eInclusive.setText(new Boolean(item.isInclusive()).toString());
                eEnd = eItemValue.addElement(new QName("end", ns));

                GenerateSimpleValue(item.getEnd(), eEnd, ns);
            } else if (pValues[i] instanceof UnboundedEndRangeParmValueItem) {
                UnboundedEndRangeParmValueItem item = (UnboundedEndRangeParmValueItem)pValues[i];
                eItem = eValues.addElement(new QName("item", ns));
                eItemValue = eItem.addElement(new QName("RangePValue", ns));

                eInclusive = eItemValue.addElement(new QName("inclusive", ns));
                eInclusive.setText(new Boolean(item.isInclusive()).toString());
                eStart = eItemValue.addElement(new QName("start", ns));

                GenerateSimpleValue(item.getStart(), eStart, ns);

            } else if (pValues[i] instanceof HierarchicalParmValueItem) {
                // serialize nothing out ...
            }

        }

        return root;
    }

    /**
     * Fills m_Value from a promptValues element; a missing name or values child throws CMException
     * 2205. Each item's first child element decides the format: sval and rval are read here,
     * anything else goes to parseLegacyPrompts.
     */
    private void parseXML(Element eRoot) throws CMException {
        m_Value = new ParameterValue();

        Element eName = eRoot.element(pNameQN.getName());
        if (eName == null) {
            throw new CMException(2205);
        }
        m_Value.setName(eName.getTextTrim());

        Element eValue = eRoot.element(pItemValuesQN.getName());
        if (eValue == null) {
            throw new CMException(2205);
        }

        List items = eValue.elements(pItemQN.getName());
        Iterator it = items.iterator();
        Element eItem = null;
        Element eItemValue = null;
        ParmValueItem[] pvArray = new ParmValueItem[items.size()];
        int iCount = 0;
        while (it.hasNext()) {
            eItem = (Element)it.next();
            // An item with no child element makes get(0) throw IndexOutOfBoundsException rather
            // than CMException.
            eItemValue = (Element)eItem.elements().get(0);
            if (eItemValue.getName().equals("sval")) {
                pvArray[iCount] = parseSVal(eItemValue);
            } else if (eItemValue.getName().equals("rval")) {
                Element min = eItemValue.element("min");
                Element max = eItemValue.element("max");
                // Skipping leaves iCount unchanged, so the next item takes this slot and the array
                // ends with one null entry per skipped rval.
                if (min == null && max == null) {
                    continue;// skip
                } else if (min == null && max != null) {
                    // Every range built from the rval form is inclusive, whatever the XML holds.
                    UnboundedStartRangeParmValueItem parm = new UnboundedStartRangeParmValueItem();
                    parm.setInclusive(true);
                    parm.setEnd(parseSVal(max));
                    pvArray[iCount] = parm;
                } else if (min != null && max != null) {
                    BoundRangeParmValueItem parm = new BoundRangeParmValueItem();
                    parm.setInclusive(true);
                    parm.setStart(parseSVal(min));
                    parm.setEnd(parseSVal(max));
                    pvArray[iCount] = parm;
                } else {
                    // min != null && max == null
                    UnboundedEndRangeParmValueItem parm = new UnboundedEndRangeParmValueItem();
                    parm.setInclusive(true);
                    parm.setStart(parseSVal(min));
                    pvArray[iCount] = parm;
                }
            } else {
                // The legacy reader fills pvArray[iCount] itself; for a TreePValue it fills
                // nothing, so that position stays null while iCount still advances.
                parseLegacyPrompts(eItem, pvArray, iCount);
            }
            iCount++;
        }

        m_Value.setValue(pvArray);
    }

    /**
     * Looks for SimplePValue, then RangePValue, then TreePValue among the item's children, by
     * name, regardless of which child came first; an item with none of them throws CMException
     * 2205.
     */
    private void parseLegacyPrompts(Element eItem, ParmValueItem[] pvArray, int iCount) throws CMException {

        if (eItem.element(simplePValueQN.getName()) != null) {
            Element eItemValue = eItem.element(simplePValueQN.getName());
            pvArray[iCount] = parseSimpleValue(eItemValue);
        } else if (eItem.element(rangePValueQN.getName()) != null) {
            Element eItemValue = eItem.element(rangePValueQN.getName());

            Element eStart = eItemValue.element(startQN.getName());
            Element eEnd = eItemValue.element(endQN.getName());
            // The inclusive flag is true only for the exact text true or 1 after trimming, so TRUE
            // or yes read as false.
            String inclusive = eItemValue.element(inclusiveQN.getName()).getTextTrim();

            if (eStart != null && eEnd != null) {
                BoundRangeParmValueItem item = new BoundRangeParmValueItem();
                item.setStart(parseSimpleValue(eStart));
                item.setEnd(parseSimpleValue(eEnd));
                if (inclusive.equals(TRUE) || inclusive.equals("1")) {
                    item.setInclusive(new Boolean(true));
                } else {
                    item.setInclusive(new Boolean(false));
                }
                pvArray[iCount] = item;
            } else if (eStart != null) {
                UnboundedEndRangeParmValueItem item = new UnboundedEndRangeParmValueItem();
                item.setStart(parseSimpleValue(eStart));
                if (inclusive.equals(TRUE) || inclusive.equals("1")) {
                    item.setInclusive(new Boolean(true));
                } else {
                    item.setInclusive(new Boolean(false));
                }
                pvArray[iCount] = item;
            } else {
                UnboundedStartRangeParmValueItem item = new UnboundedStartRangeParmValueItem();
                item.setEnd(parseSimpleValue(eEnd));
                if (inclusive.equals(TRUE) || inclusive.equals("1")) {
                    item.setInclusive(new Boolean(true));
                } else {
                    item.setInclusive(new Boolean(false));
                }
                pvArray[iCount] = item;
            }
        } else if (eItem.element(treePValueQN.getName()) != null) {
            // Hierarchical value. Not supported. Just ignore.
        } else {
            throw new CMException(2205);
        }
    }

    /**
     * Writes inclusive, useValue and, when present, displayValue under the given element. A null
     * use value is written as an empty useValue with an xsi nill attribute of true, which
     * parseSimpleValue turns back into null.
     */
    private void GenerateSimpleValue(SimpleParmValueItem item, Element eItemValue, Namespace ns) {
        Element eInclusive = null;
        Element eUseValue = null;
        Element eDisplayValue = null;

        eInclusive = eItemValue.addElement(new QName("inclusive", ns));
        eInclusive.setText(new Boolean(item.isInclusive()).toString());

        eUseValue = eItemValue.addElement(new QName("useValue", ns));
        if (item.getUse() == null || (item.getUse() == "" && item.getDisplay() == null)) {
            eUseValue
                    .addAttribute(new QName("nill", new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")),
                            TRUE);
        } else {
            eUseValue.setText(item.getUse());
        }

        // displayValue is omitted entirely when there is no display text, and parseSimpleValue
        // then leaves display unset.
        if (item.getDisplay() != null) {
            eDisplayValue = eItemValue.addElement(new QName("displayValue", ns));
            eDisplayValue.setText(item.getDisplay());
        }
    }

    /**
     * Reads the compact sval form, which has no inclusive flag, so the item is always inclusive.
     */
    private SimpleParmValueItem parseSVal(Element val) throws CMException {
        if (null == val) {
            throw new CMException(2205);
        }
        SimpleParmValueItem parm = new SimpleParmValueItem();
        parm.setInclusive(true);

        // A nullUse child that parses as true wins over any use child; an absent nullUse counts as
        // false and the use child's text is taken.
        if (Utilities.parseOptionalXMLBoolean(val.elementText("nullUse"), false)) {
            parm.setUse(null);
        } else {
            parm.setUse(val.elementText("use"));
        }
        return parm;
    }

    /**
     * Reads the legacy simple value; a missing element, inclusive child or useValue child throws
     * CMException 2205.
     */
    private SimpleParmValueItem parseSimpleValue(Element eItemValue) throws CMException {
        if (null == eItemValue) {
            throw new CMException(2205);
        }
        SimpleParmValueItem parmItem = new SimpleParmValueItem();
        Element eInclusive = eItemValue.element(inclusiveQN.getName());
        if (null == eInclusive) {
            throw new CMException(2205);
        }
        String inclusive = eInclusive.getTextTrim();
        if (inclusive.equals(TRUE) || inclusive.equals("1")) {
            parmItem.setInclusive(true);
        } else {
            parmItem.setInclusive(false);
        }

        Element eUseValue = eItemValue.element(useValueQN.getName());
        if (null == eUseValue) {
            throw new CMException(2205);
        }

        // A nill attribute marks a null useValue
        Attribute nill = eUseValue.attribute("nill");
        // Only the exact value true on the nill attribute means null; any other value falls
        // through to the element text.
        if (nill != null && TRUE.equals(nill.getValue())) {
            parmItem.setUse(null);
        }
        else {
            // The use text is kept untrimmed, so surrounding spaces survive, while the display
            // text below is trimmed.
            String useValue = eUseValue.getText();
            parmItem.setUse(useValue);
        }

        if (eItemValue.element(displayValueQN.getName()) != null) {
            String displayValue = eItemValue.element(displayValueQN.getName()).getTextTrim();
            parmItem.setDisplay(displayValue);
        }
        return parmItem;
    }

}
