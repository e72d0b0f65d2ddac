package com.norbevia.mobile.astro.datapack;

/**
 * Class that represents the meta data of one column in an Astro datapack
 */
public class ColumnInfo
{
    /**
     * Represents the datatype that is in the column, since this is not stored in the datapack
     */
    public enum DataType { DATA_TYPE_NOT_SET, DATA_TYPE_INT, DATA_TYPE_REAL, DATA_TYPE_STRING }

    /**
     * True only for columns built from a name alone or marked explicitly; such columns carry no
     * real index or type.
     */
    private boolean isPlaceholder = false;
    private String name;
    private int columnIndex;
    private String normalizedName;
    private String typeString;
    private DataType dataType;
    private String currencyID;
    private SequenceColumnInfo sequenceColumn;
    private String label;

    /**
     * Constructor.  Need at least a name, type, and column index.
     *
     * @param name Name of the column
     * @param type Type string for the column
     * @param index Index for the column
     */
    public ColumnInfo(String name, String type, int index)
    {
        // The type string is mapped at once, so dataType is never DATA_TYPE_NOT_SET for columns
        // built this way.
        this.name = name;
        this.columnIndex = index;
        setType(type);
    }

    /**
     * Constructor.  Creates a column place holder when all we know is the name.
     * @param name Name of the column
     */
    public ColumnInfo(String name)
    {
        this.name = name;
        this.dataType = DataType.DATA_TYPE_NOT_SET;
        // -999 marks the index as unknown; callers must not use it as a real position.
        this.columnIndex = -999;
        this.isPlaceholder = true;
    }

    /**
     * Gets the column name
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the column name
     * @param realColumnName The name
     */
    public void setName( String realColumnName ) {
        name = realColumnName;
    }

    /**
     * Gets the column index
     * @return The index
     */
    public int getColumnIndex(){
        return columnIndex;
    }

    /**
     * Gets the type string from the column's meta data ( either "INTEGER", "REAL", or "TEXT")
     * @return The type string
     */
    public String getType() {
        return typeString;
    }

    /**
     * Sets the type string from the column's meta data ( either "INTEGER", "REAL", or "TEXT")
     * @param type The type string ( one of "xs:int", "xs:long", "xs:double", "xs:decimal", "xs:string"
     */
    public void setType( String type )
    {
        // Any type not listed, null included, falls through to TEXT and DATA_TYPE_STRING.
        if( "xs:double".equals( type ) || "xs:decimal".equals( type ))
        {
        	typeString = "REAL";
        	dataType = DataType.DATA_TYPE_REAL;
        }
        else if( "xs:int".equals( type ) || "xs:long".equals( type ))
        {
            typeString = "INTEGER";
            dataType = DataType.DATA_TYPE_INT;
        }
        else
        {
        	typeString = "TEXT";
        	dataType = DataType.DATA_TYPE_STRING;
        }
    }


    /**
     * Gets the Normalized Name ( the key used in the database table that holds the column values from the datapack )
     * @return The normalized name ( database column name)
     */
    public String getNormalizedName() {
        return normalizedName;
    }

    /**
     * Sets the Normalized Name ( the key used in the database table that holds the column values from the datapack )
     * @param normalizedName The normalized name ( database column name)
     */
    public void setNormalizedName( String normalizedName ) {
        this.normalizedName = normalizedName;
    }

    /**
     * Sets the currency ID ( if the column is of type currency)
     * @param currencyID The currency ID
     */
    public void setCurrencyID( String currencyID ) {
        this.currencyID = currencyID;
    }

    /**
     * Gets the currency ID ( if the column is of type currency)
     * @return The currency ID
     */
    public String getCurrencyID() {
        return currencyID;
    }

    /**
     * Sets the sequence column info (if this column is a sequence column)
     * @param sequenceColumnInfo The Sequence Column Info structure
     */
    public void setSequenceColumn(SequenceColumnInfo sequenceColumnInfo) {
        this.sequenceColumn = sequenceColumnInfo;
    }

    /**
     * Gets the sequence column info (if this column is a sequence column)
     * @return The Sequence Column Info structure
     */
    public SequenceColumnInfo getSequenceColumn()
    {
        return this.sequenceColumn;
    }

    /**
     * Is this an actual column acquired from the measure ns or is it just a place holder
     * @return True if column is place holder
     */
    public boolean isPlaceHolder()
    {
        return this.isPlaceholder;
    }

    /**
     * Set if this an actual column acquired from the measure ns or is it just a place holder
     * @param isPlaceHolder Whether or not this column is a placeholder
     */
    public void setIsPlaceHolder( boolean isPlaceHolder )
    {
        this.isPlaceholder = isPlaceHolder ;
    }

    /**
     * Gets the data type implied by the type string
     * @return Data type
     */
    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Sets the label for the column.  This is a user facing name.
     * @param label The label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Gets the label for the column ( or the name if none was set )
     * @return Label
     */
    public String getLabel()
    {
        // Falls back to the name, so the result is null only when both are unset.
        return label != null ? label : name;
    }

    /**
     *
     * @return String representation
     */
    @Override
    public String toString()
    {
        // label, index, data type and sequence column are left out of this text.
        StringBuilder sb = new StringBuilder();
        sb.append("ColumnInfo: ");
        sb.append("name=\"").append(name).append("\"");
        sb.append(", normalizedName=\"").append(normalizedName).append("\"");
        sb.append(", typeString=\"").append(typeString).append("\"");
        sb.append(", currencyID=\"").append(currencyID).append("\"");
        sb.append(", isPlaceholder=\"").append(isPlaceholder).append("\"");
        return sb.toString();
    }
}
