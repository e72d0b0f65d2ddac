package com.norbevia.mobile.examples;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.mobile.server.configTest.ConfigTest;

/**
 * The configuration tool's part for the mobile server's test plug-in: initialize it with the
 * startup configuration, run the tasks of the MOB node, terminate. Run from the home's bin folder;
 * an argument names another home folder whose configuration/startup.xml is read instead.
 */
public class ConfigTestExample
{
    public static void main(String[] args) throws Exception
    {
        // The property is set before the ConfigTest is created, so initialize reads the given
        // home. Without an argument the property is left as it is.
        if (args.length > 0) {
            System.setProperty("mobile.home", args[0]);
        }
        ICnfgFeedback feedback = new ICnfgFeedback() {
            public void showInformational(String message)
            {
                System.out.println("info: " + message);
            }

            public void showWarning(String message)
            {
                System.out.println("warning: " + message);
            }

            public void showError(String message)
            {
                System.out.println("error: " + message);
            }
        };
        ConfigTest test = new ConfigTest();
        System.out.println("initialize: " + test.initialize(CCLConfigurationFactory.getInstance(), feedback));
        ICnfgTask[] tasks = test.getTasks("MOB", feedback);
        // getTasks may give null, which is treated as no tasks; the loop then prints nothing.
        for (ICnfgTask task : tasks == null ? new ICnfgTask[0] : tasks) {
            // Each task's run result is printed as passed or failed.
            System.out.println(task.getLabel() + ": " + (task.run(null, feedback) ? "passed" : "failed"));
        }
        test.terminate(feedback);
    }
}
