/*
 * Loads a report specification with dom4j and derives variants of it that keep only chosen list
 * columns. Column names are read from the first list of the first page of the first layout, using
 * each column's refDataItem. At construction the sortItem elements are detached from the shared
 * document and cached by column; column elements and their dataFormat elements are also detached
 * into caches when first requested. createReportSpec clones the remaining document, fills its
 * listColumns with the cached columns in the requested order, and restores the sorts of those
 * columns or removes an emptied sortList.
 */
package com.norbevia.mobile.astro.reportspec;

import com.norbevia.mobile.astro.util.Dom4jUtil;
import com.norbevia.mobile.astro.util.XMLHandler;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class ReportSpecHandler extends XMLHandler
{

	public static final String REFDATAITEM = "refDataItem";
	public static final String LAYOUTS_XPATH = "/report/astro:layouts/*";
	public static final String PAGES_XPATH = "./astro:reportPages/*";
	public static final String LISTS_XPATH = ".//astro:pageBody/astro:contents/astro:list";
	private static final String SORT_NODE_XPATH = 
		"/astro:report/astro:layouts/astro:layout/astro:reportPages/astro:page/astro:pageBody/astro:contents/astro:list/astro:sortList";
	private static final String SORT_ITEM_XPATH = "./astro:sortItem";
	
	private List<String> columns;
	private Map<String, Element> nameToColumnElement;
	/**
	 * Filled by extractFormats with dataFormat elements detached from the cached column elements.
	 */
	private Map<String, Element> nameToDataFormatNode;
	
	// Sort items detached from the spec, keyed by the column they refer to.
	private Map<String, Element> nameToSortElement;

	public ReportSpecHandler(Reader specReader) throws DocumentException {
		super(specReader);
		// Column names are cached here, before any nodes are detached from the document.
		getListColumns();
		extractSorts();
	}

	/**
	 * Returns the cached list after the first call; each entry is the refDataItem of the first
	 * dataItemValue inside a listColumn.
	 */
	public List<String> getListColumns() {
		if (columns != null) {
			return columns;
		}

		columns = new ArrayList<String>();
		for (Node column : getColumnNodes(document)) {
			Element dataItemValue =
					(Element) Dom4jUtil.getInstance().getNodes(".//astro:dataItemValue", column).get(0);
			columns.add(dataItemValue.attributeValue(REFDATAITEM));
		}

		return columns;
	}

	/**
	 * Each get(0) throws if the spec lacks a layout, page or list at that level.
	 */
	private List<Node> getColumnNodes(Document doc) {
		List<Node> layouts = Dom4jUtil.getInstance().getNodes(LAYOUTS_XPATH, doc);
		List<Node> pages = Dom4jUtil.getInstance().getNodes(PAGES_XPATH, layouts.get(0));
		List<Node> lists = Dom4jUtil.getInstance().getNodes(LISTS_XPATH, pages.get(0));
		return Dom4jUtil.getInstance().getNodes(".//astro:listColumn", lists.get(0));
	}

	/**
	 * Searches the whole first page for listColumns, not only its first list.
	 */
	private Node getListColumnsNode(Document doc) {
		List<Node> layouts = Dom4jUtil.getInstance().getNodes(LAYOUTS_XPATH, doc);
		List<Node> pages = Dom4jUtil.getInstance().getNodes(PAGES_XPATH, layouts.get(0));
		return Dom4jUtil.getInstance().getNodes(".//astro:listColumns", pages.get(0)).get(0);
	}

	Element findSortListNode(Document doc) {
		return (Element) Dom4jUtil.getInstance().getNode(SORT_NODE_XPATH, doc);
	}

	/**
	 * Extract out the sort elements from the report spec so
	 *  that we can put them back in for further modified report specs.
	 */
	private void extractSorts() {
		// Only sortItems directly under a sortList at the fixed path are collected; if two refer
		// to the same column, the later one is kept.
		Element sortListElem = findSortListNode(document);
		if (sortListElem != null) {
			List<Node> sortItems = Dom4jUtil.getInstance().getNodes(SORT_ITEM_XPATH, sortListElem);
			if (sortItems != null && sortItems.size() > 0) {
				nameToSortElement = new HashMap<String, Element>();
				// Build map that maps the column name to the sortItem element and detach
				//  the item from the DOM.
				for (Node sortItemNode : sortItems) {
					Element sortItemElem = (Element) sortItemNode;
					String refDataItem = sortItemElem.attributeValue(REFDATAITEM);
					nameToSortElement.put(refDataItem, (Element) sortItemNode);
					sortItemNode.detach();
				}
			}
		}
	}
	
	private Element getSortForColumn(String columnName) {
		return nameToSortElement == null ? null : nameToSortElement.get(columnName);
	}
	
	public String[] createReportSpecs(List<String[]> combinations)  {
		List<String> reportSpecs = new ArrayList<String>();
		for (String[] combination : combinations) {
			String reportSpec = createReportSpec(Arrays.asList(combination));
			reportSpecs.add(reportSpec);
		}
		return reportSpecs.toArray(new String[reportSpecs.size()]);
	}

	public String createReportSpec(List<String> includedColumns) {
		// The clone no longer carries the detached sortItems; its listColumns content is replaced
		// below either way.
		Document reportSpec = (Document) document.clone();
		
		List<Node> listOfListColumns = new ArrayList<Node>();
		// For the sort items.
		List<Node> listOfSorts = null; 
		
		for (String column : includedColumns) {
			// Columns appear in the order of includedColumns, and their sort items follow that
			// same order rather than the original sort order.
			listOfListColumns.add(getColumnNameToColumnNodeMap().get(column));

			// Check against the map of column names to sort elements
			//  to see if we need to re-add the sort elements.
			Element sortElem = getSortForColumn(column);
			if (sortElem != null) {
				if (listOfSorts == null) listOfSorts = new ArrayList<Node>();
				listOfSorts.add(sortElem);
			}
		}

		Element listColumns = (Element) getListColumnsNode(reportSpec);
		listColumns.setContent(listOfListColumns);
		
		// Restore the sort elements as necessary.
		Element sortListNode = findSortListNode(reportSpec);
		if (sortListNode != null) {
			if (listOfSorts != null && listOfSorts.size() > 0) {
				sortListNode.setContent(listOfSorts);
			}
			else {
				// If the original report spec had a sort list and there are none to set back,
				//  need to remove the empty sort list element.
				sortListNode.detach();
			}
		}

		return reportSpec.asXML();
	}

	/**
	 * Built on first use; each listColumn is detached from the shared document and keyed by its
	 * refDataItem.
	 */
	private Map<String, Element> getColumnNameToColumnNodeMap() {
		if (nameToColumnElement == null) {
			nameToColumnElement = new HashMap<String, Element>();

			for (Node column : getColumnNodes(document)) {
				column.detach();
				Node dataItemValueNode =
						Dom4jUtil.getInstance().getNodes(".//astro:dataItemValue", column).get(0);
				String columnName = ((Element) dataItemValueNode)
						.attributeValue(REFDATAITEM);
				nameToColumnElement.put(columnName, (Element) column);
			}
		}
		return nameToColumnElement;
	}

	
	public Map<String, Element> getColumnNameToDataFormatNodeMap() {
		if (nameToDataFormatNode == null) {
			extractFormats();
		}
		
		return nameToDataFormatNode;
	}
	
	void extractFormats() {
		nameToDataFormatNode = new HashMap<String, Element>();
		
		for (Map.Entry<String, Element> colEntry : getColumnNameToColumnNodeMap().entrySet()) {
			// The dataFormat under listColumnBody/style is preferred; otherwise the one directly
			// under style is used.
			Node dataFormatNode = Dom4jUtil.getInstance().getNode("./astro:listColumnBody/astro:style/astro:dataFormat", colEntry.getValue());
			if (dataFormatNode == null) {
				dataFormatNode = Dom4jUtil.getInstance().getNode("./astro:style/astro:dataFormat", colEntry.getValue());
			}
			
			if (dataFormatNode != null) {
				// Detaching removes the format from the cached column element, so specs created
				// afterwards carry columns without it.
				dataFormatNode.detach();
				nameToDataFormatNode.put(colEntry.getKey(), (Element) dataFormatNode);
			}
		}
	}
	
}
