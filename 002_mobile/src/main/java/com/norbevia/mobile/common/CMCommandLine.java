package com.norbevia.mobile.common;

/**
 * This class is used to handle common command line management.
 * 
 * 
 */
public class CMCommandLine {

    public CMCommandLine(ICMCommandLineHost host) {
        m_host = host;
    }

    /**
     * This goes through the arguments and handles the arguments in a very straight forward manner. The model is each argument is checked and if its a switch ie
     * starts with '-', then the rest is considered a single switch value. All following values are considered parameters. For each switch or parameter, this
     * method calls back on the host to deal with it.
     */
    public boolean parseArguments(Object context, String[] args) {
        // No arguments is treated as a request for help and reported as failure.
        if (null == args || 0 == args.length) {
            m_host.onCommandLineHelp(context);
            return false;
        }

        int index = 0;
        while (index < args.length) {
            if ((args[index] == null) || (args[index].equals(""))) {
                index++;
                continue;
            }

            int rc = 0;
            // A '-' alone is handed on as a parameter rather than a flag.
            switch (args[index].charAt(0)) {
            case '-': // flag
                String flag = args[index].substring(1).trim();
                if (flag.equals(""))
                    rc = m_host.onCommandLineParseParameter(context, args[index]);
                else {
                    String val = null;
                    // The following argument is offered as the flag's value; a handler that uses
                    // it returns 2 so it is skipped.
                    if (index + 1 < args.length)
                        val = args[index + 1];
                    rc = parseStandardFlags(context, flag, val);
                    // Standard flags take priority; the host sees a flag only when none matched.
                    if (rc <= 0)
                        rc = m_host.onCommandLineParseFlag(context, flag, val);
                }
                break;

            default:
                rc = m_host.onCommandLineParseParameter(context, args[index]);
                break;
            }

            // A handler's return value is the count of arguments consumed: 0 means error and shows
            // help, negative stops parsing quietly.
            if (rc == 0) { // error of some sort
                System.err.println("failed to process argument: " + args[index]);
                m_host.onCommandLineHelp(context);
                return false;
            }
            if (rc < 0)
                return false;
            index += rc;
        }
        return true;
    }

    public int getMinSeverity() {
        return m_minSeverity;
    }

    /*
     * This method handles some standard values that many programs will have. This will sniff out the value and do the right thing.
     */
    private int parseStandardFlags(Object context, String flag, String value) {
        int rc = 0;
        if (flag.equals("h")) {
            m_host.onCommandLineHelp(context);
            rc = 1;
        } else if (flag.equals("q")) {
            // Higher values mean fewer messages: -q gives 4, -v0 3 (the default), through -v3 with
            // 0.
            m_minSeverity = 4; // supress logging from the logger
            rc = 1;
        } else if (flag.equals("v0")) {
            m_minSeverity = 3;
            rc = 1;
        } else if (flag.equals("v1")) {
            m_minSeverity = 2;
            rc = 1;
        } else if (flag.equals("v2")) {
            m_minSeverity = 1;
            rc = 1;
        } else if (flag.equals("v3")) {
            m_minSeverity = 0;
            rc = 1;
        }

        return rc;
    }

    private ICMCommandLineHost m_host;
    private int m_minSeverity = 3;
}
