package com.norbevia.mobile.astro.datapack;

import java.util.List;

/**
 * An interface for information about the columns in a datapack.
 *
 */
public interface ColumnMetaData {

    /**
     * Each lookup takes a column name or caption as given by the datapack.
     */
    boolean isMeasureColumn(String astroColumnName);
    boolean isTimeColumn(String astroColumnName);
    boolean isSequenceColumn(String astroColumnName);
    String getSummaryColumnOf(String sequenceColumnCaption);
    String getDetailColumnOf(String sequenceColumnCaption);
    MeasureFormat getMeasureFormat(String columnName);
    List<String> getColumnNameList();
}
