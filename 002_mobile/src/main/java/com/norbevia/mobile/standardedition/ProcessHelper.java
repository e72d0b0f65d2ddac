package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.vm.VM;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs an external command in a working directory and waits for its exit code.
 */
public final class ProcessHelper
{
    private static final Class CLASS = ProcessHelper.class;

    private ProcessHelper()
    {
    }

    /**
     * @param command
     *            the command line, split into arguments at white space
     * @return the exit code of the command, 0 for success
     * @throws IOException
     *             if the command cannot be started or the wait is interrupted
     */
    public static int runProcess(String command, String workingDir) throws IOException
    {
        VM.log(CLASS, 1, "running '" + command + "' in " + workingDir);
        // Runtime.exec(String) splits at white space with no quoting, so arguments containing
        // spaces need the array form. The null environment means the child inherits this process's
        // environment.
        return waitFor(Runtime.getRuntime().exec(command, null, new File(workingDir)));
    }

    /**
     * @param command
     *            the program followed by its arguments
     * @return the exit code of the command, 0 for success
     * @throws IOException
     *             if the command cannot be started or the wait is interrupted
     */
    public static int runProcess(String[] command, String workingDir) throws IOException
    {
        VM.log(CLASS, 1, "running '" + String.join(" ", command) + "' in " + workingDir);
        return waitFor(Runtime.getRuntime().exec(command, null, new File(workingDir)));
    }

    private static int waitFor(Process process) throws IOException
    {
        // Both outputs are read while the process runs, so it never blocks on a full pipe.
        Thread stdout = drain(process.getInputStream(), 1);
        // Standard output is logged at severity 1 (INFO) and standard error at severity 2 (WARN).
        Thread stderr = drain(process.getErrorStream(), 2);
        try
        {
            int rc = process.waitFor();
            // The joins wait for both readers to reach end of stream, so all output is logged
            // before the exit code.
            stdout.join();
            stderr.join();
            VM.log(CLASS, 1, "process exited with code " + rc);
            return rc;
        }
        catch (InterruptedException ex)
        {
            // The child is killed rather than left running unobserved.
            process.destroy();
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for the process", ex);
        }
    }

    /**
     * Logs each line of the stream at the given severity on a thread of its own.
     */
    private static Thread drain(final InputStream in, final int severity)
    {
        Thread t = new Thread("ProcessHelper output")
        {
            public void run()
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null)
                        VM.log(CLASS, severity, line);
                    reader.close();
                }
                catch (IOException ex)
                {
                    // Read failures are logged at severity 0 (DEBUG) and end only this reader
                    // thread.
                    VM.log(CLASS, 0, "failed to read process output", ex);
                }
            }
        };
        // Daemon threads do not keep the JVM alive if a child's output never ends.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
