// Stand-in for the BI portal framework's fragment pipeline stage: one step that renders part of a fragment.
package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.xml.pipeline.PipelineException;

public abstract class Stage {
    private final ServiceLogger logger;

    protected Stage(ServiceLogger logger) {
        this.logger = logger;
    }

    /** True when one instance may serve several requests at once. */
    public abstract boolean canShare();

    /** Runs the stage for one request; a failure is logged and passed on. */
    public void execute(StageContext context) throws PipelineException {
        try {
            executeImpl(context);
        } catch (PipelineException | RuntimeException e) {
            logger.error(getClass().getName() + " failed: " + e.getMessage(), e);
            throw e;
        }
    }

    protected abstract void executeImpl(StageContext context) throws PipelineException;
}
