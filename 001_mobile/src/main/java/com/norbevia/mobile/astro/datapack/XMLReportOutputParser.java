/*
 * Streams a report's XML output into an IReportProcessor as a sequence of callbacks: startReport,
 * setColumns, startRows, processCurrencyIDs once, processRow per row, endRows, endReport. A
 * metadata element defines the column list, and a data element supplies rows whose value elements
 * are copied into arrays sized to that list. Both the columns list and the row counter live in
 * this instance and are shared across the parse methods.
 */
package com.norbevia.mobile.astro.datapack;

import com.norbevia.mobile.astro.util.StaxProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XMLReportOutputParser extends StaxProcessor {
	/**
	 * Receives every callback; set once in the constructor.
	 */
	private IReportProcessor processor;
	private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	/**
	 * Counts every row parsed by this instance and is reported through endRows.
	 */
	private int numberOfRows;
	/**
	 * Scratch buffer handed to getText for each value.
	 */
	private StringBuilder sbText = new StringBuilder();


	public XMLReportOutputParser(IReportProcessor processor) {
		this.processor = processor;
	}
	
	/**
	 * Drops the directory and only the last extension, so "/in/sales.q1.xml" becomes "sales.q1"; a
	 * name without a dot is returned whole.
	 */
	String nameFromPath(String filename) {
		String name = new File(filename).getName();
		int idot = name.lastIndexOf('.');
		if ( idot != -1 ) {
			name = name.substring(0, idot);
		}
		return name;
	}

	public void importReport(InputStream input, String reportName) throws Exception {
		processor.startReport(nameFromPath(reportName));
		loadFromXML(input);
		processor.endReport();
	}

	public void importReport(String filename) throws Exception {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(filename));
			importReport(input, filename);
		} finally {
			// Errors on close are ignored so they cannot hide an exception from the import itself.
			if ( input != null ) try { input.close(); } catch (Exception x) {	}
		}
	}

	@Override
	protected void processXMLStream(XMLStreamReader parser) throws Exception {
		// Runs until END_DOCUMENT; metadata must precede data, because parseRows sizes its arrays
		// from the columns read there.
		while ( true ) {
			int event = parser.next();
			if ( event == XMLStreamConstants.END_DOCUMENT) {
				parser.close();
				return;
			}

			if ( event == XMLStreamConstants.START_ELEMENT ) {
				String localName = parser.getLocalName();
				if ( "metadata".equals(localName) ) {
					parseColumns(parser);
				} else if ( "data".equals(localName) ) {
					processor.startRows();
					parseRows(parser);
					processor.endRows(numberOfRows);
				}
			}
		}
	}

	/**
	 * An item is kept only if it has both name and type, and only kept items take an index: items
	 * (a,int), (b, no type), (c,string) give a at 0 and c at 1.
	 */
	private void parseColumns(XMLStreamReader parser) throws Exception {
		columns.clear();
		int index = 0;
		while ( true ) {
			int event = parser.next();
			if ( event == XMLStreamConstants.START_ELEMENT ) {
				String columnName = null;
				String columnType = null;
				if ( "item".equals(parser.getLocalName()) ) {
					for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
						String attributeName = parser.getAttributeLocalName(i);
						if ( "name".equals(attributeName) ) {
							columnName = parser.getAttributeValue(i);
						} else if ( "type".equals(attributeName) ) {
							columnType = parser.getAttributeValue(i);
						}					
					}

					if ( columnName != null && columnType != null ) columns.add(new ColumnInfo(columnName, columnType, index++));
				}
			} else if ( event == XMLStreamConstants.END_ELEMENT ) {
				if ( "metadata".equals(parser.getLocalName()) ) {
					// The processor gets this instance's own list, which is cleared on the next
					// metadata element.
					processor.setColumns(columns);
					return;
				}
			}
		}
	}

	private void parseRows(XMLStreamReader parser) throws Exception {
		// The same two arrays are refilled for every row, so the processor sees overwritten
		// contents on each processRow call.
		String[] rowValues = new String[columns.size()];
		String[] currencyIDs = new String[columns.size()];
		boolean first = true;
		while ( true ) {
			int event = parser.next();
			if ( event == XMLStreamConstants.START_ELEMENT && "row".equals(parser.getLocalName()) ) {
				if ( first ) {
					first = false;
					parseFirstRow(parser, rowValues, currencyIDs);
					processor.processCurrencyIDs(currencyIDs);
					processor.processRow(rowValues);
				} else {
					parseRow(parser, rowValues);
					processor.processRow(rowValues);
				}
			} else if ( event == XMLStreamConstants.END_ELEMENT && "data".equals(parser.getLocalName()) ) {
				break;
			}
		}
	}

	/**
	 * Depth starts at 1 because the row's start tag has already been read; the loop stops when the
	 * row's end tag brings depth back to 0.
	 */
	private void parseFirstRow(XMLStreamReader parser, String[] rowValues, String[] currencyIDs) throws Exception {
		int depth = 1;
		int i = 0;
		while ( depth > 0 ) {
			int event = parser.next();
			if ( event == XMLStreamConstants.START_ELEMENT ) {
				depth++;
				if ( "value".equals(parser.getLocalName()) ) {
					// Per StAX, a value without a currency attribute yields null here.
					currencyIDs[i] = parser.getAttributeValue(null, "currency");
					rowValues[i++] = getText(parser, sbText);
					// Reverses the increment above, so value elements do not count toward depth
					// and only other nested elements do.
					depth--;
				}
			} else if ( event == XMLStreamConstants.END_ELEMENT ) {
				depth--;
				if ( depth == 0 ) {
					break;
				}
			}
		}
		++numberOfRows;
	}

	/**
	 * Same depth walk as parseFirstRow without reading currency attributes; a row holds at most
	 * columns.size() values.
	 */
	private void parseRow(XMLStreamReader parser, String[] rowValues) throws Exception {
		int depth = 1;
		int i = 0;
		while ( depth > 0 ) {
			int event = parser.next();
			if ( event == XMLStreamConstants.START_ELEMENT ) {
				depth++;
				if ( "value".equals(parser.getLocalName()) ) {
					rowValues[i++] = getText(parser, sbText);
					depth--;
				}
			} else if ( event == XMLStreamConstants.END_ELEMENT ) {
				depth--;
				if ( depth == 0 ) {
					break;
				}
			}
		}
		++numberOfRows;
	}
}
