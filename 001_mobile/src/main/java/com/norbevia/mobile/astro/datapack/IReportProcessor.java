package com.norbevia.mobile.astro.datapack;

import java.util.List;

/**
 * Receives a report's metadata and rows as its XML output is parsed, in the order of the methods
 * below.
 */
public interface IReportProcessor {

	/**
	 * Inform report processor that a report begins. This method is called once first
	 * at the beginning of each report being processed, before any other methods 
	 * of an IReportProcessor instance are called.
	 * 
	 * @param name
	 *            Report name.
	 */
	public void startReport(String name);
	
	/**
	 * (Columns in the report XML output are determined.)
	 * @param columns Columns in the report XML output, in the order they appear.
	 */
	public void setColumns(List<ColumnInfo> columns) throws Exception;
	
	/**
	 * (Report expected row count available, report output XML not yet processed.)
	 */
	public void startRows() throws Exception;
	
	/**
	 * (Report XML output processed up to but not including rows.)
	 * 
	 * @param ids currency IDs from report XML
	 */
	public void processCurrencyIDs(String[] ids);
	
	/**
	 * (Report XML output up to and including current row processed.)
	 * 
	 * @param rowData values in the current row from report XML
	 */
	public void processRow(String[] rowData) throws Exception;

	/**
	 * (Report XML output up to and including rows processed.)
	 * 
	 * @param rowCount actual row count from report XML.
	 */
	public void endRows(int rowCount) throws Exception;

	/**
	 * (Report XML output processed completely. Nothing to do after this.)
	 */
	public void endReport() throws Exception;

}
