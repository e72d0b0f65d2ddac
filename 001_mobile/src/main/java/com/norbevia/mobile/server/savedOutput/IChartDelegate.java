package com.norbevia.mobile.server.savedOutput;

import com.norbevia.mobile.server.core.ISCRequest;

import java.util.List;

/**
 * An interface for getting chart images from a saved output.
 */
public interface IChartDelegate {

    /**
     * Returns the charts of the saved output named by storeId.
     */
    public List<ChartEntry> getCharts(ISCRequest request, String storeId);
    
    /**
     * Wrapper class to hold the information required to add bpchart urls to jsonoutput
     */
    public static class ChartEntry {
        /** A url that can be used to download this selection */
        private String downloadUrl;

        /** The relative path to the chart image */
        private String relativePath;

        /**
         * @return the downloadUrl
         */
        public String getDownloadUrl() {
            return downloadUrl;
        }

        /**
         * @param downloadUrl
         *            the downloadUrl to set
         */
        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /**
         * @return the relativePath
         */
        public String getRelativePath() {
            return relativePath;
        }

        /**
         * @param relativePath
         *            the relativePath to set
         */
        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }
        
        /**
         * Constructor
         * 
         * @param downloadUrl
         *            the download url of a chart image.
         * @param relativePath
         *            the relative path to the chart image
         */
        public ChartEntry(String downloadUrl, String relativePath) {
            this.downloadUrl = downloadUrl;
            this.relativePath = relativePath;
        }
    }
}
