// Stand-in for the BI server's configuration-tool task (crconfig): one check a configuration test runs.
package com.norbevia.crconfig;

public interface ICnfgTask {
    String getLabel();

    String getDescription();

    /** A mandatory task that fails makes the whole test fail. */
    boolean isMandatory();

    /** Inputs to ask for before run; null or empty when none. */
    ICnfgTaskPrompt[] getPrompts();

    /** Runs the check with the answers to getPrompts; true when it passed. */
    boolean run(Object[] inputs, ICnfgFeedback feedback) throws Exception;

    void cancel(ICnfgFeedback feedback);

    int getStatus();

    void setStatus(int status);
}
