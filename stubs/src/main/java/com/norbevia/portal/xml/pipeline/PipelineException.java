// Stand-in for the BI portal framework's pipeline exception: a stage failed, which cuts the fragment's pipeline short.
package com.norbevia.portal.xml.pipeline;

public class PipelineException extends Exception {
    private static final long serialVersionUID = 1L;

    public PipelineException(String message, Exception cause) {
        super(message, cause);
    }
}
