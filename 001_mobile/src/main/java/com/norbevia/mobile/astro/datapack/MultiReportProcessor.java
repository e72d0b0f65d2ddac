/*
 * Builds one SQLite database from a series of reports. Each report gets its own table of rows plus
 * a column of sequence numbers for each sequence column, and a shared ColumnInfo table and
 * DataTableMap table are written once at the end. The caller runs init first. Then, for each
 * report, it calls startReport, setReportSpecColumnNames, setColumns, startRows, processRow once
 * per row, and endRows or endReport. close comes last. State that lasts across reports lives in
 * allColumns, columnsByTableMap and columnNamePool; the remaining fields describe only the report
 * being processed.
 */
package com.norbevia.mobile.astro.datapack;

import SQLite.Database;
import SQLite.Stmt;

import com.norbevia.mobile.astro.server.AstroLogging;
import com.norbevia.mobile.astro.util.exception.AstroServerException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This is the default implementation for IReportProcessor interface.
 * This class handles all the reports specified in the datapack and
 * generates the database.
 */
public class MultiReportProcessor implements IReportProcessor {

    /**
     * Opened in init and closed only in close, so every report is written through this one
     * connection.
     */
    private Database db;
    /**
     * Keyed by metadata column name in the order of getColumnNameList, which is the order in which
     * ColumnInfo rows are inserted. Entries start as placeholders, and the first report that
     * contains a column fills them in.
     */
    private LinkedHashMap<String, ColumnInfo> allColumns = new LinkedHashMap<String, ColumnInfo>();

    private List<String> listReportSpecColumnNames; //names of reports specified in the reportspec, on the URL 
    private List<ColumnInfo> columnsInReportOutput; //columns in the report that is being processed
    /**
     * Holds one entry per report column, at the same index as the spec names, and null where a
     * column has no summary column. Each SequenceColumnInfo keeps a reference to this same list.
     */
    private ArrayList<String> listReportColumnsParentNames = new ArrayList<String>(); //parent column names for each of the reports columns
    private Stmt stmtDataRowInsert;
    /**
     * Sized once in init to the total number of metadata columns, so a report with more columns
     * than that would run past the end in createBinders.
     */
    private Binder[] binders;
    private String currentReportName;
    private long rowCount;
    /**
     * Records which normalized columns each report table holds; close writes this out as
     * DataTableMap.
     */
    private ColumnsByTableMap columnsByTableMap = new ColumnsByTableMap();

    private Stmt stmtColumnInfoInsert;

    private ColumnMetaData columnMetaData;

    private boolean isDebugLog = AstroLogging.getLogger().wouldLog(this.getClass(), 0);

    private ArrayList<SequenceColumnInfo> sequenceNumberColumns = new ArrayList<SequenceColumnInfo>();

    private ColumnNamePool columnNamePool = new ColumnNamePool(); //provides unique names to use in database for for column names in XML file

    /**
     * These settings turn off syncing and the rollback journal, so an interrupted build can leave
     * the file unusable. Exclusive locking keeps the lock held by this connection.
     */
    String[] setupStatements = {
            "PRAGMA synchronous=0",
            "PRAGMA journal_mode = OFF", 
            "PRAGMA locking_mode = EXCLUSIVE"
        };

    public void init(String dbFileName, ColumnMetaData columnMetaData) throws Exception {
        this.columnMetaData = columnMetaData;

        db = new Database();
        db.open(dbFileName, 0x06);

        for (int i = 0; i < setupStatements.length; i++)
            executeStatement(db.prepare(setupStatements[i]), true);

        String sqlCreateColInfo = "create table if not exists ColumnInfo( "
                + "UniqueId TEXT, "
                + "Caption TEXT, "
                + "Description TEXT, "
                + "isNumeric INTEGER, "
                + "SequenceNumberColumn TEXT, "
                + "SummaryColumn TEXT, "
                + "DetailColumn TEXT, "
                + "Format TEXT, "
                + "CurrencyID TEXT "
                + ")";
        
        Stmt stmtColumnInfoCreate = db.prepare(sqlCreateColInfo);
        executeStatement(stmtColumnInfoCreate, true);

        // This unique index is what makes the later "insert or ignore" skip a second row with the
        // same UniqueId.
        stmtColumnInfoCreate = db.prepare("create unique index uniqueColumnIdIdx on ColumnInfo( UniqueId )");
        executeStatement(stmtColumnInfoCreate, true);

        String sqlInsertRow = "insert or ignore into ColumnInfo "
                + "(UniqueId, Caption, Description, isNumeric, SequenceNumberColumn, SummaryColumn, DetailColumn, Format, CurrencyID ) "
                + "values ("
                + "  ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9 "
                + ")";
        
        // Prepared once and reused for every column in populateColumnInfo; close releases it.
        stmtColumnInfoInsert = db.prepare(sqlInsertRow);
        
        for (String columnName : columnMetaData.getColumnNameList()) {
            ColumnInfo columnInfo = new ColumnInfo(columnName);
            columnInfo.setNormalizedName(columnNamePool.getDatapackColumnName(columnName)); 
            allColumns.put(columnName, columnInfo);
        }

        binders = new Binder[columnMetaData.getColumnNameList().size()];
    }

	@Override
	public void startReport(String reportName) {
		// listReportSpecColumnNames is not reset here, so setReportSpecColumnNames must be called
		// again for each report before setColumns.
		this.currentReportName = reportName;
		this.columnsInReportOutput = null;
		this.listReportColumnsParentNames.clear();
		this.sequenceNumberColumns.clear();
		if (isDebugLog) {
			StringBuilder message = new StringBuilder("startReport() reportName is : ");
			message.append(currentReportName);
			AstroLogging.getLogger().log(this.getClass(), 0, message.toString());
		}
			
	}
    
    /**
     * Stepping until step returns false runs the statement to completion. When closeit is set, the
     * finally block closes the statement even if a step throws.
     */
    private void executeStatement(Stmt stmt, boolean closeit) throws Exception {
        try {
            while (stmt.step()) {
            }
        }
        finally {
            if (closeit)
                stmt.close();
        }
    }

    public void close() throws Exception {

        try {
            // Column metadata and the table map are written only here, after every report has
            // filled in placeholders and currency IDs. The database is closed even if these writes
            // fail.
            populateColumnInfo();
            createDataTableMap();
            if (null != stmtColumnInfoInsert)
                stmtColumnInfoInsert.close();
        }
        finally {
            db.close();
        }
    }

    @Override
    public void setColumns(List<ColumnInfo> metadataColumnsInXMLOutput) throws Exception {

        //metadataColumnsInXMLOutput is the list of columns from the xml output of the report
        //listReportSpecColumnNames is the list of column names in the reportSpec
    	if (metadataColumnsInXMLOutput.size() != listReportSpecColumnNames.size()) {
    		// Columns are paired with spec names by position, so both lists must have the same
    		// length.
    		throw new AstroServerException("ASR_ERROR_INVALID_DATAPACK_SOURCE_REPORT");
    	}
    
        columnsInReportOutput = metadataColumnsInXMLOutput;
        
        for (int iCol = 0; iCol < metadataColumnsInXMLOutput.size(); iCol++) {          
            
            //For finding the columnInfo of this column we use its name given in the spec for this report.
            String realColumnName = listReportSpecColumnNames.get(iCol);
            // The XML column at index iCol takes its identity from the spec name at the same
            // index.
            ColumnInfo reportOutputColumn = metadataColumnsInXMLOutput.get(iCol);
                     
            //update the datapack column name
            String normalizedName = columnNamePool.getDatapackColumnName(realColumnName);
            reportOutputColumn.setNormalizedName(normalizedName);

            String userFacingColumnName = reportOutputColumn.getName();
            // From here on getName returns the spec name, which later lookups in allColumns and
            // isMeasureColumn depend on. The report's own caption survives only as the label.
            reportOutputColumn.setName(realColumnName); 

            //set up for sequence column
            SequenceColumnInfo sequenceColumn = null;

            // If true, the column requires a special column in the database to handle the sequence number.
            if (columnMetaData.isSequenceColumn(realColumnName)) {
                sequenceColumn = new SequenceColumnInfo(reportOutputColumn);
                sequenceNumberColumns.add(sequenceColumn);
            }
            
            // Save our parent column, if any.
            listReportColumnsParentNames.add(columnMetaData.getSummaryColumnOf(realColumnName));

            // The spec name must be one of the metadata column names from init; otherwise this is
            // null and the next line throws.
            ColumnInfo infoColumn = allColumns.get(realColumnName); 

            // Only the first report containing this column sets its type, sequence column and
            // label; later reports leave them unchanged.
            if (infoColumn.isPlaceHolder()) {
                infoColumn.setType(reportOutputColumn.getType());
                //now, that we know the type for sequence column, set the same 
                infoColumn.setSequenceColumn(sequenceColumn);
                // this is to persist the column name as it is obtained from report, to be in db
                infoColumn.setLabel(userFacingColumnName);
                
                infoColumn.setIsPlaceHolder(false);
            }
            
            columnsByTableMap.addColumn(normalizedName, currentReportName);
        }
       
        // Every sequence column receives the same list objects, which are now complete for this
        // report.
        for (SequenceColumnInfo sequenceNumberColumn : sequenceNumberColumns) {
            sequenceNumberColumn.setListReportColumnNames(listReportSpecColumnNames);
            sequenceNumberColumn.setListReportColumnsParentNames(listReportColumnsParentNames);
        }
        
    }

    private void populateColumnInfo() throws Exception {

        for (ColumnInfo columnInfo : allColumns.values()) {

            String columnName = columnInfo.getName(); 

            // Resetting and clearing first makes parameters 5, 8 and 9, which are bound only
            // conditionally, NULL rather than leftovers from the previous column.
            stmtColumnInfoInsert.reset();
            stmtColumnInfoInsert.clear_bindings();

            stmtColumnInfoInsert.bind(1, columnInfo.getNormalizedName());
            stmtColumnInfoInsert.bind(2, columnName);
            stmtColumnInfoInsert.bind(3, columnInfo.getLabel());

            boolean isMeasure = columnMetaData.isMeasureColumn(columnName);
            stmtColumnInfoInsert.bind(4, isMeasure ? 1 : 0);

            SequenceColumnInfo sequenceColumn = columnInfo.getSequenceColumn();
            if (sequenceColumn != null) {
                stmtColumnInfoInsert.bind(5, sequenceColumn.getUniqueId());
            }
            String summaryColumn = columnMetaData.getSummaryColumnOf(columnName);
            if (summaryColumn != null) {
                // Summary and detail references are translated into datapack names so that they
                // match the UniqueId values in this table.
                summaryColumn = columnNamePool.getDatapackColumnName(summaryColumn);
            }
            stmtColumnInfoInsert.bind(6, summaryColumn);

            String detailColumn = columnMetaData.getDetailColumnOf(columnName);
            if (detailColumn != null) 
                detailColumn = columnNamePool.getDatapackColumnName(detailColumn);
            stmtColumnInfoInsert.bind(7, detailColumn);

            if (isMeasure) {
                MeasureFormat format = columnMetaData.getMeasureFormat(columnName);
                if (format != null) {
                    stmtColumnInfoInsert.bind(8, format.asJSON());
                }

                String currencyID = columnInfo.getCurrencyID();
                if (currencyID != null) {
                    stmtColumnInfoInsert.bind(9, currencyID);
                }
            }

            // Runs the insert; a duplicate UniqueId is ignored rather than raising an error.
            while (stmtColumnInfoInsert.step())
                ;
        }

    }

    private void createDataTableMap() throws Exception {

        // With no report columns recorded, no DataTableMap table is created at all.
        if (columnsByTableMap.isEmpty()) {
            return;
        }

        StringBuilder sbSQL = new StringBuilder("create table DataTableMap( C1 TEXT");

        // C1 is already present, so the loop starts at 1. For example, a maximum of 3 gives "C1
        // TEXT, C2 TEXT, C3 TEXT, TableName TEXT".
        for (int i = 1; i < columnsByTableMap.getMaxColumnsInAnyTable(); ++i) {
            sbSQL.append(", C").append(i + 1).append(" TEXT");
        }

        sbSQL.append(", TableName TEXT )");

        Stmt stmt = db.prepare(sbSQL.toString());

        executeStatement(stmt, true);

        StringBuilder sbCnList = new StringBuilder();

        for (String tableName : columnsByTableMap.tableNameSet()) {

            List<String> columnNames = columnsByTableMap.columnsForTable(tableName);

            sbSQL.setLength(0);
            // Only as many Cn columns as this table has are filled, so a table with 2 columns
            // leaves C3 and above NULL. Column and table names are embedded as quoted literals.
            sbSQL.append("insert into DataTableMap ( ").append(generateCnColumnNames(columnNames.size(), sbCnList)).append(", TableName ) values ( ");

            int counter = 0;
            for (String colName : columnNames) {
                if (counter++ > 0) 
                	sbSQL.append(", ");
                sbSQL.append('\'').append(colName).append('\'');
            }

            sbSQL.append(", '").append(tableName).append("' )");

            stmt = db.prepare(sbSQL.toString());

            executeStatement(stmt, true);
        }
        
    }

    /**
     * Reuses the caller's buffer. For example, size 3 yields "C1, C2, C3", and size 0 yields an
     * empty string.
     */
    private String generateCnColumnNames(int size, StringBuilder sb) {

        sb.setLength(0);

        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('C').append(i + 1);
        }

        return sb.toString();
    }

    /**
     * The table is named after the report. "if not exists" means a second report with the same
     * name appends to the existing table.
     */
    private void createDataTable() throws Exception {
        //create the data table with the columns of this report, followed by its sequence number columns
        StringBuilder sbCreate = new StringBuilder("create table if not exists " + currentReportName + " (");

        boolean first = true;
        for (ColumnInfo columnInfo : columnsInReportOutput) {
            if (!first) {
                sbCreate.append(", ");
            }
            first = false;

            sbCreate.append("\"");
            sbCreate.append(columnInfo.getNormalizedName()).append("\" ").append(columnInfo.getType());
        }

        for (SequenceColumnInfo sequenceNumberColumn : sequenceNumberColumns) {

            // Each sequence column is named by its SequenceColumnInfo unique id and stored as an
            // INTEGER after all the report columns.
            sbCreate.append(", ").append(sequenceNumberColumn.getUniqueId()).append(" INTEGER");

        }

        sbCreate.append(" )");

        Stmt stmtCreate = db.prepare(sbCreate.toString());
        executeStatement(stmtCreate, true);
    }

    //The unique index on the per-report data table that excludes the values of measures in the composite
    //key, so that updates to the unique set of attribute rows can apply.
    private void createDataTableUniqueIndex() throws Exception {

        StringBuilder sbCreate = new StringBuilder("CREATE UNIQUE INDEX \"" + currentReportName + "_uniqidx\" ON \"" + currentReportName + "\" (");

        boolean first = true;
        for (ColumnInfo columnInfo : columnsInReportOutput) {

            //Do not include measure columns in the unique index.
            if (columnMetaData.isMeasureColumn(columnInfo.getName())) {
                // getName here is the spec name set in setColumns, which is the form that
                // isMeasureColumn expects.
                continue;
            }

            if (!first) {
                sbCreate.append(", ");
            }
            first = false;

            sbCreate.append("\"").append(columnInfo.getNormalizedName()).append("\" ASC");

        }

        sbCreate.append(" )");

        Stmt stmtCreate = db.prepare(sbCreate.toString());
        executeStatement(stmtCreate, true);

    }

    //
    // Start a new report's row data.
    // General setup for dynamically parameterized SQL insert statement for this report's data.
    // 
    
    @Override
    public void startRows() throws Exception {

        // The table must exist before its index is created and before the insert statement can be
        // prepared against it.
        createDataTable();
        createDataTableUniqueIndex();

        StringBuilder sbInsertRow = new StringBuilder("insert into " + currentReportName + " ( ");

        boolean first = true;
        for (ColumnInfo columnInfo : columnsInReportOutput) {
            if (!first) {
                sbInsertRow.append(", ");
            }
            first = false;

            sbInsertRow.append("\"");
            sbInsertRow.append(columnInfo.getNormalizedName());
            sbInsertRow.append("\"");
        }

        for (SequenceColumnInfo sequenceNumberColumn : sequenceNumberColumns) {

            sbInsertRow.append(", ").append(sequenceNumberColumn.getUniqueId());

        }
        
        sbInsertRow.append(" ) values ( ");

        // There is one numbered parameter per data column and then one per sequence column. For
        // example, 3 columns and 1 sequence column give "?1, ?2, ?3, ?4".
        for (int i = 0; i < columnsInReportOutput.size() + sequenceNumberColumns.size(); ++i) {
            if (i > 0) {
                sbInsertRow.append(", ");
            }
            sbInsertRow.append("?").append(i + 1);
        }

        sbInsertRow.append(" )");

        stmtDataRowInsert = db.prepare(sbInsertRow.toString());

        createBinders();

        rowCount = 0;
    }

    /**
     * "if exists" lets both endRows and endReport call this without error.
     */
    private void dropDataTableIndex() throws Exception {
        StringBuilder sb = new StringBuilder("drop index if exists \"");
        sb.append(currentReportName).append("_uniqidx\"");

        Stmt stmt = db.prepare(sb.toString());
        executeStatement(stmt, true);
    }

    //
    // End all report row data; called after all data rows have been added.
    //
        
    @Override
    public void endRows(int numberOfRows) throws Exception {

        // Both endRows and endReport close the statement and null it, so either may run after the
        // other safely.
        if (null != stmtDataRowInsert) {
            stmtDataRowInsert.close();
            stmtDataRowInsert = null;
        }
        
        dropDataTableIndex();
    }

    @Override
    public void processCurrencyIDs(String[] currencyIDs) {

        // Currency IDs are ignored before setColumns has run, or when their count does not match
        // the report's columns.
        if (null == columnsInReportOutput) {
            return;
        }
        
        if (currencyIDs.length != columnsInReportOutput.size()) {
            return;
        }

        for (int i = 0; i < columnsInReportOutput.size(); ++i) {

            // Looks up by spec name, so a column shared by several reports keeps the currency ID
            // from the last report that sets it.
            ColumnInfo columnInfo = allColumns.get(columnsInReportOutput.get(i).getName());

            if (null != columnInfo) {

                columnInfo.setCurrencyID(currencyIDs[i]);
            }
        }
    }

    /**
     * Each binder converts a text value for one parameter of the row insert. index is 1-based,
     * matching the ?n placeholders.
     */
    abstract class Binder {
        Stmt stmt;   //Statement to bind to
        int index;   //Binding index position within the statement
        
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

        /**
         * A value that does not parse as an int is left unbound, so it is stored as NULL because
         * processRow clears the bindings first.
         */
        void bind(String value) throws Exception {
            try {
                int ivalue = Integer.parseInt(value);
                stmt.bind(index, ivalue);
            }
            catch (NumberFormatException ex) {
            }
        }
    }

    class RealBinder extends Binder {
        RealBinder(Stmt stmt, int index) {
            super(stmt, index);
        }
        
        /**
         * A value that does not parse as a double is left unbound and is stored as NULL; the
         * parsed value is bound on the current row insert statement.
         */
        void bind(String value) throws Exception { 
            try {
                double dvalue = Double.parseDouble(value);
                stmtDataRowInsert.bind(index, dvalue);
            }
            catch (NumberFormatException ex) {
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

        // Clearing the array drops the previous report's binders, whose statement has already been
        // closed.
        Arrays.fill(binders, null);

        for (int iCol = 0; iCol < columnsInReportOutput.size(); ++iCol) {

            switch (columnsInReportOutput.get(iCol).getDataType()) {

            case DATA_TYPE_INT:
                // Binder iCol binds parameter iCol+1, matching the placeholder order built in
                // startRows.
                binders[iCol] = new IntBinder(stmtDataRowInsert, iCol+1);
                break;
            case DATA_TYPE_REAL:
                binders[iCol] = new RealBinder(stmtDataRowInsert, iCol+1);
                break;
            default:
                binders[iCol] = new StringBinder(stmtDataRowInsert, iCol+1);
                break;
            }
        }
    }
    
    /**
     * Reads the statement's private error_code field by reflection. Any failure returns 0, which
     * is not SQLITE_CONSTRAINT, so the caller rethrows the original exception.
     */
    private int getStmtErrorCode(Stmt stmt) {
        int errCode = 0;
        try {
            Field field = Stmt.class.getDeclaredField("error_code"); 
            field.setAccessible(true);
            errCode = field.getInt(stmt);
        }
        catch(Exception e) {
        }
        return errCode;
    }

    @Override
    public void processRow(String[] rowValues) throws Exception {

        // Counted before the insert, so the first row reports a count of 1 in error messages.
        rowCount++;
        {
            // Clearing the bindings makes every unparsed numeric value NULL for this row.
            stmtDataRowInsert.reset();
            stmtDataRowInsert.clear_bindings();

            int i = 0;
            //bind parent columns from the data
            for (i = 0; i < rowValues.length; ++i) {
                binders[i].bind(rowValues[i]);
            }

            for (SequenceColumnInfo sequenceNumberColumn : sequenceNumberColumns) {
                // After the first loop, i equals rowValues.length, so the first sequence number
                // goes to parameter rowValues.length+1. For example, 3 values and 2 sequence
                // columns use parameters 4 and 5.
                stmtDataRowInsert.bind(++i, sequenceNumberColumn.sequenceNumberForRow(rowValues));
            }

            try {
                while (stmtDataRowInsert.step())
                    ;
            }
            catch (SQLite.Exception sqlx) {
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

                // A constraint failure here comes from the unique index on the non-measure
                // columns, meaning the row repeats an earlier row's attribute values. The thrown
                // message lists only those values.
                if (SQLite.Constants.SQLITE_CONSTRAINT == getStmtErrorCode(stmtDataRowInsert)) {
                    StringBuilder errorMsg = new StringBuilder("COGMOBMDE_ROW_NON_UNIQUE[");
                    errorMsg.append(rowCount).append("] ");
                    boolean first = true;
                    for (i = 0; i < columnsInReportOutput.size(); ++i) {
                        ColumnInfo columnInfo = columnsInReportOutput.get(i);
                        if (!columnMetaData.isMeasureColumn(columnInfo.getName())) {
                            if (first)
                                first = false;
                            else
                                errorMsg.append(", ");
                            errorMsg.append(columnInfo.getName()).append('=').append(rowValues[i]);
                        }
                    }
                    throw new AstroServerException("ASR_ERROR_COGMOBMDE_ROW_NON_UNIQUE_EXCEPTION", null, errorMsg.toString());
                }
                
                // Any other SQLite failure is rethrown unchanged after being logged.
                throw sqlx;
            }

        }
    }

    @Override
    public void endReport() throws Exception {

        // Closing the insert and dropping the unique index removes the uniqueness check once this
        // report's rows are in.
        if (null != stmtDataRowInsert) {
            stmtDataRowInsert.close();
            stmtDataRowInsert = null;
        }
        dropDataTableIndex();
    }

    /**
     * Writes quoted spec names separated by commas. With includeMeasures false, measure columns
     * are omitted.
     */
    private void appendColumnNames (StringBuilder sb, boolean includeMeasures) {
        boolean afterFirst = false;
        for (String column : listReportSpecColumnNames) {
            if (includeMeasures || (!columnMetaData.isMeasureColumn(column))) {
                if (afterFirst)
                    sb.append(", ");
                sb.append('"').append(column).append('"');
                afterFirst = true;
            }
        }
    }

    /*
     * Set the names of the columns, in order, for the current reports specification.
     */
    public void setReportSpecColumnNames(List<String> reportColumns) {
    	// Stored by reference, and SequenceColumnInfo objects later share the same list. The debug
    	// log runs after assignment, so it shows the new names.
    	listReportSpecColumnNames = reportColumns;
        if (isDebugLog) {
            StringBuilder message = new StringBuilder("setReportSpecColumnNames(), reportColumns are: ");
            appendColumnNames(message, true);
            AstroLogging.getLogger().log(this.getClass(), 0, message.toString());
        }
    }

}
