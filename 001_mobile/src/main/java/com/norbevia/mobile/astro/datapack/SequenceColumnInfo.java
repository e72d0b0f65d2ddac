package com.norbevia.mobile.astro.datapack;

import com.norbevia.mobile.astro.util.exception.AstroServerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

    /**
     *
     * Computes sequence numbers for the values of a sequence column. Each value is keyed by a
     * chain of LinkedNode objects holding the value and the values of its parent columns, all the
     * way back to root, and the sequence number assigned to each key is cached.
     *
     */
public class SequenceColumnInfo {

        /**
         * Key node for one column value, chained to nodes for its summary columns; two keys are
         * equal only when the whole chain of values matches.
         */
        class LinkedNode {

            public String value;
            public LinkedNode parent = null;
            private Integer hashCode = null;

            LinkedNode(String nodeValue) {
                value = nodeValue;
            }

            public void setParent(LinkedNode aLinkedNode){
                parent = aLinkedNode;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                LinkedNode other = (LinkedNode) obj;
                // compareTo throws on a null value, so all values in a row must be non-null.
                if (value.compareTo(other.value) == 0) {

                    if (parent == null && other.parent == null) {
                        return true;
                    }
                    else if (parent != null && other.parent != null) {
                        return parent.equals(other.parent);
                    }
                    else {
                        return false;
                    }
                }else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                // The hash is cached on first use; changing value or parent afterwards requires
                // unsetHashCode, or map lookups go wrong.
                if (hashCode == null) {
                	int hash = 31 + value.hashCode();
                    // Includes the parent's hash, so the same value under different parents
                    // usually hashes differently.
                    hash = hash * 31 + ((parent == null) ? 0 : parent.hashCode())*7; //multiply by a prime
                    hashCode = new Integer(hash);
                }
                return hashCode;
            }

            public void unsetHashCode() {
                hashCode = null;
            }
        }

        private ColumnInfo dataColumn; //column in the xml-output file and in the datatable
        private int sequenceNumber = 0;
        private LinkedNode lastKeySeen;

        //this map caches the key-sequence number pair
        private Map<LinkedNode, Integer> sequenceNumberMap =  new HashMap<LinkedNode, Integer>();

        /**
         * These lists are shared with MultiReportProcessor and change when it starts the next
         * report.
         */
        private List<String> listReportSpecColumnNames = null; //column names of the report, in order
        private List<String> listReportColumnsParentNames = null; //parent column name for each report column

        public SequenceColumnInfo (ColumnInfo dataColumn) {
            this.dataColumn = dataColumn;
        }

        public String getUniqueId() {
            return dataColumn.getNormalizedName() + "_seq";
        }

    
        public void setListReportColumnNames(List<String> listReportColumnNames) {
            this.listReportSpecColumnNames = listReportColumnNames;
        }

        public void setListReportColumnsParentNames(List<String> listReportColumnsParentNames) {
            this.listReportColumnsParentNames = listReportColumnsParentNames;
        }

        //ensures the column information for the report is proper
        private void validate (int rowLen) {
            boolean throwException = false;
            if ((listReportSpecColumnNames == null) || (listReportColumnsParentNames == null)) {

                throwException = true;
            }
            else if (listReportSpecColumnNames.size() != listReportColumnsParentNames.size()) {
                throwException = true;
            }
            else if (rowLen != listReportSpecColumnNames.size()) {
                throwException = true;

            }

            if (throwException)
                throwException();
        }

        /**
         * @param rowValues - array of the row-level data, along with parent
         * @return the sequence number to be tagged with the sequence column
         */
        public int sequenceNumberForRow (String[] rowValues) {

            validate(rowValues.length);

            //create the linked list head/parent, i.e. the current data column
            LinkedNode currentKey  = getLinkedNodeForRow(rowValues);

            //Use last sequence number if key is same as that of the last key obtained.
            if (!currentKey.equals(lastKeySeen)) {

                int seqNumberInMap = getSequenceNumberFromMap(currentKey);
                // A key seen before returns its stored number and leaves lastKeySeen as it was.
                if (seqNumberInMap > -1) {
                    return seqNumberInMap;

                }

                // Numbers start at 1 and rise by one per new key in order of first appearance; for
                // example values A, B, A give 1, 2, 1.
                lastKeySeen = currentKey;
                ++sequenceNumber;    //Use a new sequence number

                addToSequenceNumberMap(currentKey, sequenceNumber);
            }

            return sequenceNumber;
        }

        private int getSequenceNumberFromMap(LinkedNode currentKey) {
            Integer seq = sequenceNumberMap.get(currentKey);
            return seq == null ? -1 : seq.intValue();
        }


        private void addToSequenceNumberMap(LinkedNode currentKey, int seqNumber) {
            sequenceNumberMap.put(currentKey, new Integer(seqNumber));

        }

        private LinkedNode getLinkedNodeForRow (String[] rowValues) {

            String sequenceColumnValue = rowValues[dataColumn.getColumnIndex()];
            //first node holds the data column
            LinkedNode head = new LinkedNode(sequenceColumnValue);
            LinkedNode current = head;

            String parentColumnName = getParentColumnName(dataColumn.getColumnIndex());

            //follow till there are any parents up in the chain
            while (parentColumnName != null) {

                int parentColumnIndex = getColumnIndex(parentColumnName);
                String parentColumnValue = rowValues[parentColumnIndex];
                LinkedNode parent = new LinkedNode(parentColumnValue);
                current.setParent(parent);
                current = parent;
                parentColumnName = getParentColumnName(parentColumnIndex);
            }

            return head;
        }

        //gets the parent column
        private String getParentColumnName (int currentColumnIndex){
            String name = listReportColumnsParentNames.get(currentColumnIndex);
            return name;
        }

        //gets the column index, if the name is in the report, else throw exception w/ message bundle
        private int getColumnIndex(String columnName) {

            // A parent not present in this report's columns is treated as a setup error.
            int index = listReportSpecColumnNames.indexOf(columnName);
            if (index < 0 ) {
                throwException();
            }

            return index;
        }

        private void throwException() {
            throw new AstroServerException("ASR_ERROR_COLUMNINFO_FOR_LIST_REPORT_ARE_NOT_SET_PROPERLY");
        }
}
