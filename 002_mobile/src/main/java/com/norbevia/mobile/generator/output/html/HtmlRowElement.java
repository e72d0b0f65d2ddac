package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;

/**
 * This is a container class for a html row element
 *
 */
public class HtmlRowElement extends HtmlElement
{
	private static Class CLASS = HtmlRowElement.class; 

	
	public HtmlRowElement(Document page, IElement parent)
	{
		super(page, 9, parent);
	}

	public HtmlRowElement(HtmlRowElement rowEL)
	{
		super(rowEL);
	}
	
	/**
	 * Returns the cells of this row, dropping any children that are not cells.
	 */
	public HtmlCellElement[] getCells()
	{
		HtmlCellElement[] cells;
		try
		{
			// The fast path succeeds when every child is a cell. The first non-cell child raises
			// ArrayStoreException.
			cells = (HtmlCellElement[])m_children.toArray(new HtmlCellElement[0]);
		}
		catch (ArrayStoreException e)
		{
			// if the vector isn't fully converted we've got mixed stuff
			// XXX remove this backward compat
			for (int i = 0; i < m_children.size(); i++)
			{
				HtmlElement child = (HtmlElement)m_children.get(i);
				if (child.getElementType() != 2)
				{
					m_children.removeElementAt(i);
					// Stepping back after a removal keeps the shifted next child from being
					// skipped.
					i--;
				}
			}

			try
			{
				cells = (HtmlCellElement[])m_children.toArray(new HtmlCellElement[0]);
			}
			catch (Exception e2)
			{
				VM.log(CLASS, 2, "Encountered table row without cell contents", e);
				// Callers must handle a null result.
				cells = null;
			}
		} 
		return cells;
	}

	@Override
	public void debugDumpObject(PrintStream out) {
		out.println("row: "+m_children.size()+" cell(s)");
	}
}
