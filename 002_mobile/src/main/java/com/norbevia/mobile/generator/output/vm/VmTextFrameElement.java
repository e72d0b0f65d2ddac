package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;
import java.util.regex.Pattern;

/**
 * Text frame element holding a single text value
 */
public class VmTextFrameElement extends VmElement
{
	private String m_value;

	/**
	 * Constructor for VmTextFrameElement
	 *
	 * @param page      the document this element will be added to
	 * @param parent    the element parent
	 */
    public VmTextFrameElement(Document page, IElement parent)
	{
        super(page, 11, parent);
    }

	/**
	 * Constructor for VmTextFrameElement
	 *
	 * @param element  the element to copy
	 */
	public VmTextFrameElement(VmTextFrameElement element)
	{
		super(element);
		m_value = element.m_value;
	}

	/**
	 * Generate a VmTextFrameElement as part of a VM program
	 *
	 * @param stream  the output stream
	 */
	public void generateProgram(IGenerator generator, PrintStream stream)
	{
        generateDrillThrough(generator, stream);
        generateDrillUpDown(generator, stream);
		generateStyles(generator, stream);

		if (m_value != null)
		{
			String replacedValue = prepTextValue(m_value);
			// Escape the string literal contents (e.g Text "contains \"quoted text\" or other quotes""")
			replacedValue = CMStringHelper.quoteStringLiteral(replacedValue);

			stream.println("\tText " + replacedValue);
		}
	}

	/**
	 * Dump the contents of this element for debug output
	 *
	 * @param stream  the output stream
	 */
	public void debugDumpObject(PrintStream stream)
	{
        stream.println("textFrame '" + m_value + "'");
	}

	/**
	 * Set value for the textFrame
	 *
	 * @param val  the textFrame value
	 */
	public void setValue(String  val)
	{
        m_value = val;
	}

	/**
	 * Get value for the VmTextFrameElement
	 *
	 * @return the value as a String
	 */
    public String getValue()
	{
        return m_value;
    }

    /**
     * Convert string to canonical form.
     * Collapse multiple white space
     */
    private String prepTextValue(String textValue)
	{
		if (textValue == null)
			return null;

        // Find the linebreaks and set off
        Pattern linebreakPattern = Pattern.compile("([\n\r])+");
        String[] textPieces = linebreakPattern.split(textValue, 0); 
        String replacedValue = CMStringHelper.join(textPieces, " ");

        // Find contiguous white space and collapse
        replacedValue = replacedValue.replaceAll("\\s+", " ");

		return replacedValue;
	}
}
