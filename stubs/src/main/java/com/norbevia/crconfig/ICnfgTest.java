// Stand-in for the BI server's configuration-tool test (crconfig): a component's set of configuration checks.
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public interface ICnfgTest {
    /** Reads what the checks need from the startup configuration; false when the test cannot run. */
    boolean initialize(ICCLConfiguration configuration, ICnfgFeedback feedback);

    ICnfgTask[] getTasks(String parameter, ICnfgFeedback feedback);

    void terminate(ICnfgFeedback feedback);
}
