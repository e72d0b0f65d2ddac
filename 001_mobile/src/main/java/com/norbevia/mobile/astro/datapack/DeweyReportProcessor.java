/*
 * Loads the rows of one or more reports into a SQLite file, one table per report named after it.
 * After init opens the database, each report goes through startReport, setColumns, startRows,
 * processRow per row, then endRows and endReport. setColumns renames the output columns to the
 * report spec names. startRows creates the table, a temporary unique index and a prepared insert
 * with one binder per column. processRow binds each value through those binders and inserts it.
 * currentReportName, columnsInReportOutput, stmtDataRowInsert and binders are shared across these
 * calls and are rebuilt for each report.
 */
package com.norbevia.mobile.astro.datapack;

import SQLite.Database;
import SQLite.Stmt;

import com.norbevia.mobile.astro.server.AstroLogging;
import com.norbevia.mobile.astro.util.exception.AstroServerException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class DeweyReportProcessor implements IReportProcessor {

	private Database db;
	
	private List<String> listReportSpecColumnNames;
		// names of all columns in the report spec
		// order of these names matches the order of columns in the report output
	
	private List<ColumnInfo> columnsInReportOutput;
		// metadata for just those columns in the report output and in 
		// the report spec, in the order they appear in either.

	private Stmt stmtDataRowInsert;

	/**
	 * Holds one converter per insert parameter, in column order; its size is the spec column
	 * count, which setColumns requires to equal the output column count.
	 */
	private Binder[] binders;
	
	private String currentReportName;

	/**
	 * Counts rows since the last startRows; it is used only to identify the failing row in log and
	 * error messages.
	 */
	private long rowCount;

	/**
	 * Evaluated once per instance, so later changes to the logger level do not affect this
	 * instance's debug output.
	 */
	private boolean isDebugLog = AstroLogging.getLogger().wouldLog(this.getClass(), 0);

	File dbFile;
	
	public void init(File dbFile, List<String> listColumnNames) throws Exception {
		this.listReportSpecColumnNames = listColumnNames;
		this.dbFile = dbFile;
		this.db = new Database();
		this.db.open(dbFile.getPath(), 06);
		for (int i = 0; i < setupStatements.length; i++) {
			executeStatement(db.prepare(setupStatements[i]), true);
		}
		// Sized here, before any report begins, and reused by every report.
		binders = new Binder[listReportSpecColumnNames.size()];
	}
	
	// SQLite connection setup statements
	String [] setupStatements = new String [] {
			"PRAGMA synchronous=0",	// disable fsync()
			"PRAGMA journal_mode = OFF", // disable rollback journal
			"PRAGMA locking_mode = EXCLUSIVE" // hold the lock instead of locking on each operation
	};
	
	@Override
	public void startReport(String name) {
		this.currentReportName = name;
		this.columnsInReportOutput = null;
		if (isDebugLog) {
			StringBuilder message = new StringBuilder("startReport() reportName is : ");
			message.append(currentReportName);
			AstroLogging.getLogger().log(this.getClass(), 0, message.toString());
		}
	}
	
	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b"; a
		// null name yields the quoted text null.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	
	private void executeStatement(Stmt stmt, boolean closeit) throws Exception {
		try {
			// Stepping drains any result rows. The finally block closes the statement even when a
			// step throws, but only when closeit is set.
			while (stmt.step()) {
				// loop until we are done. (SELECT statements could return multiple rows...)
			}
		} finally {
			if (closeit) {
				stmt.close();
			}
		}
	}
	
	public void close() throws Exception {
		this.db.close();
	}
	
	@Override
	public void setColumns(List<ColumnInfo> metadataColumnsInXMLOutput) throws Exception {
		// Columns are paired by position only, so a count mismatch rejects the whole report before
		// any column is renamed.
		if (metadataColumnsInXMLOutput.size() != listReportSpecColumnNames.size()) {
			throw new AstroServerException("ASR_ERROR_INVALID_DATAPACK_SOURCE_REPORT");
		}
		columnsInReportOutput = metadataColumnsInXMLOutput;
		for (int iCol = 0; iCol < metadataColumnsInXMLOutput.size(); iCol++) {
			String realColumnName = listReportSpecColumnNames.get(iCol);
			ColumnInfo reportOutputColumn = metadataColumnsInXMLOutput.get(iCol);
			// normalized name for the column becomes its name in the report spec
			reportOutputColumn.setNormalizedName(realColumnName);
			
			// the column "name" is replaced by the name of the column as used in the report spec
			String nameFromReportOutput = reportOutputColumn.getName();
			// The ColumnInfo objects passed in are mutated, so the caller's list also sees the
			// spec names afterwards.
			reportOutputColumn.setName(realColumnName);
		}
	}

	private void createDataTable() throws Exception {
		// With "if not exists", a table already created by an earlier report of the same name is
		// kept, and new rows are appended to it.
		StringBuilder sbCreate = new StringBuilder("create table if not exists " + quoteIdentifier(currentReportName) + " (");
		boolean isFirst = true;
		for (ColumnInfo columnInfo : columnsInReportOutput) {
			if(!isFirst) {
				sbCreate.append(", ");
			}
			isFirst = false;
			sbCreate.append(quoteIdentifier(columnInfo.getNormalizedName())).append(" ").append(columnInfo.getType());
		}
		sbCreate.append(" )");
		
		Stmt stmtCreate = db.prepare(sbCreate.toString());
		executeStatement(stmtCreate, true);
	}
	
	private void createDataTableUniqueIndex() throws Exception {
		// Uniqueness covers only the non-numeric columns, so two rows that differ only in INT or
		// REAL values collide. With no such columns, no index is created.
		StringBuilder sbCreate = new StringBuilder("CREATE UNIQUE INDEX " + quoteIdentifier(currentReportName + "_uniqidx") + " ON " + quoteIdentifier(currentReportName) + " (");
		boolean isFirst = true;
		for (ColumnInfo columnInfo : columnsInReportOutput) {
				if (columnInfo.getDataType() != ColumnInfo.DataType.DATA_TYPE_REAL && 
					columnInfo.getDataType() != ColumnInfo.DataType.DATA_TYPE_INT) {
					if(!isFirst) {
						sbCreate.append(", ");
					}
					isFirst = false;
					sbCreate.append(quoteIdentifier(columnInfo.getNormalizedName())).append(" ASC");
				}
		}
		// isFirst still true means no column qualified, and the statement would have an empty
		// column list.
		if (isFirst) {
			return;
		}
		sbCreate.append(" )");
		
		Stmt stmtCreate = db.prepare(sbCreate.toString());
		executeStatement(stmtCreate, true);
	}
	
	@Override
	public void startRows() throws Exception {
		createDataTable();
		createDataTableUniqueIndex();
	    // For three columns a, b, c this builds insert into "r" ( "a", "b", "c" ) values ( ?1, ?2,
	    // ?3 ), so parameter n matches column n.
	    StringBuilder sbInsertRow = new StringBuilder("insert into " + quoteIdentifier(currentReportName) + " ( ");
	    boolean isFirst = true;
	    for (ColumnInfo columnInfo: columnsInReportOutput) {
	    	if (!isFirst) {
	    		sbInsertRow.append(", ");
	    	}
	    	isFirst = false;
			sbInsertRow.append(quoteIdentifier(columnInfo.getNormalizedName()));
	    }
	    sbInsertRow.append(" ) values ( ");
	    for (int i = 0; i < columnsInReportOutput.size(); i++) {
	    	if (i > 0) {
	    		sbInsertRow.append(", ");
	    	}
	    	sbInsertRow.append("?").append(i+1);
	    }
	    sbInsertRow.append(" )");
	    stmtDataRowInsert = db.prepare(sbInsertRow.toString());
	    // Binders capture the statement just prepared, so they must be rebuilt after every
	    // prepare.
	    createBinders();
	    rowCount = 0;
	}

	private void dropDataTableIndex() throws Exception {
		StringBuilder sb = new StringBuilder("drop index if exists ");
		sb.append(quoteIdentifier(currentReportName + "_uniqidx"));
		Stmt stmt = db.prepare(sb.toString());
		executeStatement(stmt, true);
	}

	@Override
	public void endRows(int numberOfRows) throws Exception {
		if (stmtDataRowInsert != null) {
			stmtDataRowInsert.close();
			stmtDataRowInsert = null;
		}
		// The unique index only guards rows during loading. Dropping it lets a later CREATE UNIQUE
		// INDEX of the same name succeed, because that statement has no "if not exists".
		dropDataTableIndex();
	}

	@Override
	public void processCurrencyIDs(String[] currencyIDs) {
		// we don't actually care about the currency IDs here
	}

	abstract class Binder {
		Stmt stmt;
		/**
		 * One-based SQLite parameter number, matching the ?n placeholders.
		 */
		int index;
		
		Binder(Stmt stmt, int index) {
			this.stmt = stmt;
			this.index = index;
		}
		
		abstract void bind(String value) throws Exception;
	}
	
	class IntBinder extends Binder {
		IntBinder(Stmt stmt, int index) {
			super(stmt, index);
		}
		void bind(String value) throws Exception {
			try {
				// "12" binds 12; "1.5" or "" fails to parse and leaves the parameter NULL.
				long ivalue = Long.parseLong(value);
				stmt.bind(index, ivalue);
			} catch (NumberFormatException ne) {
				// unparseable values stay unbound, so sqlite binds a NULL.
			}
		}
	}
	
	class RealBinder extends Binder {
		RealBinder(Stmt stmt, int index) {
			super(stmt, index);
		}
		void bind(String value) throws Exception {
			try {
				double dvalue = Double.parseDouble(value);
				stmtDataRowInsert.bind(index, dvalue);
			} catch (NumberFormatException ne) {
				// unparseable values stay unbound, so sqlite binds a NULL.
			}
		}
	}
	
	class StringBinder extends Binder {
		StringBinder(Stmt stmt, int index) {
			super(stmt, index);
		}
		void bind(String value) throws Exception {
			stmt.bind(index, value);
		}
	}

	private void createBinders() {
		// Clears the previous report's converters so no stale binder outlives its closed
		// statement.
		Arrays.fill(binders, null);
		for (int iCol = 0; iCol < columnsInReportOutput.size(); iCol++) {
			switch (columnsInReportOutput.get(iCol).getDataType()) {
			case DATA_TYPE_INT:
				binders[iCol] = new IntBinder(stmtDataRowInsert, iCol+1);
				break;
			case DATA_TYPE_REAL:
				binders[iCol] = new RealBinder(stmtDataRowInsert, iCol+1);
				break;
			// Any data type other than INT or REAL is bound as text unchanged.
			default:
				binders[iCol] = new StringBinder(stmtDataRowInsert, iCol+1);
				break;
			}
		}
	}
	
	private int getStmtErrorCode(Stmt stmt) {
		int errCode = 0;
		try {
			// The error code is read by reflection from a non-public field. Any failure, such as
			// the field being absent, is swallowed, and 0 is returned.
			Field errField = Stmt.class.getDeclaredField("error_code");
			errField.setAccessible(true);
			errCode = errField.getInt(stmt);
		} catch (Exception e) {
		}
		return errCode;
	}
	
	@Override
	public void processRow(String[] rowValues) throws Exception {
		rowCount++;
		// reset readies the statement for reuse, and clear_bindings makes unbound parameters NULL
		// so no value carries over from the previous row.
		stmtDataRowInsert.reset();
		stmtDataRowInsert.clear_bindings();
		int i;
		// Loops over the row's values, not the column count, so a shorter row leaves its trailing
		// columns NULL.
		for (i = 0; i < rowValues.length; i++) {
			binders[i].bind(rowValues[i]);
		}
		try {
		    while (stmtDataRowInsert.step()) {
		    	// keep going until no more rows. (there should be none)
		    }
		} catch (SQLite.Exception sqlx) {
			StringBuilder logMessage = new StringBuilder("SQLite exception populating row of datatable: ");
			logMessage.append(currentReportName);
			logMessage.append(", containing columns: ");
			appendColumnNames(logMessage, false);
			logMessage.append(", row count=").append(rowCount);
			logMessage.append(", row values: ");
			for (String value : rowValues) {
				logMessage.append(value).append(", ");
			}
			AstroLogging.getLogger().log(this.getClass(), 3, logMessage.toString());
			
			
			// Only a constraint violation becomes the non-unique error. Every other SQLite failure
			// is rethrown as is after logging.
			if (19 == getStmtErrorCode(stmtDataRowInsert)) {
				// SQL error 19 SQLITE_CONSTRAINT, i.e. attempting to set two rows in unique index columns
				StringBuilder errorMsg = new StringBuilder("COGMOBMDE_ROW_NON_UNIQUE[");
				errorMsg.append(rowCount).append("] ");
				boolean isFirst = true;
				for (i = 0; i < columnsInReportOutput.size(); i++) {
					ColumnInfo columnInfo = columnsInReportOutput.get(i);
					if (isFirst)
					{
						isFirst = false;
					}
					else
					{
						errorMsg.append(", ");
					}
					// Builds entries like a=x, b=y after the bracketed row count, using the spec
					// column names set in setColumns.
					errorMsg.append(columnInfo.getName()).append('=').append(rowValues[i]);					
				}
				throw new AstroServerException("ASR_ERROR_COGMOBMDE_ROW_NON_UNIQUE_EXCEPTION", null, errorMsg.toString());
			} else {
				throw sqlx;
			}
		}
	}
	
	@Override
	public void endReport() throws Exception {
		// Setting the statement to null after closing it lets endRows and endReport both run
		// without closing it twice.
		if (stmtDataRowInsert != null) {
			stmtDataRowInsert.close();
			stmtDataRowInsert = null;
		}
		dropDataTableIndex();
	}

	private void appendColumnNames(StringBuilder sb, boolean includeAttributes) {
		boolean afterFirst = false;
		for (String column : listReportSpecColumnNames) {
			if (!includeAttributes) {
				continue;
			}
			if (afterFirst) {
				sb.append(", ");
			}
			sb.append('"').append(column).append('"');
			afterFirst = true;
		}
	}
}
