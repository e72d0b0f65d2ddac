package com.norbevia.mobile.server.perflog.metric;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Command-line entry that takes a performance log path, picks or creates an output directory, and
 * writes all six metric files through one engine, which parses the log once in its constructor.
 */
public class PerfMetricApp
{
    private static String METRIC_TXT = "mob_perf_metric.txt";

    private static String METRIC_CSV = "mob_perf_metric.csv";

    private static String METRIC_STAT = "mob_perf_stat.txt";

    private static String METRIC_XML = "mob_perf_metric.xml";

    private static String METRIC_HTML = "mob_perf_metric.html";
    
    private static String METRIC_SIMPLE_HTML = "mob_perf_metric_simple.html";

    public static void main(String[] args) throws Exception
    {

        // The path is taken from args[0] when given; without arguments the user is prompted.
        File inputFile = args.length > 0 ? new File(args[0]) : getInputFile();
        if (inputFile.exists())
        {
            // The output directory is args[1] only when exactly two arguments are given; otherwise
            // a new directory is created under the working directory.
            File outputDir = args.length == 2 ? new File(args[1]) : createOutputDir();
            if (!outputDir.exists())
            {
                outputDir.mkdirs();
            }

            File txtFile = new File(outputDir, METRIC_TXT);
            File csvFile = new File(outputDir, METRIC_CSV);
            File statFile = new File(outputDir, METRIC_STAT);
            File xmlFile = new File(outputDir, METRIC_XML);
            File htmlFile = new File(outputDir, METRIC_HTML);
            File htmlSimpleFile = new File(outputDir, METRIC_SIMPLE_HTML);
            
            // Constructing the engine already reads, sorts and measures the log, so each generate
            // call reuses the same parsed lines.
            IPerfMetricEngine engine = new PerfMetricEngine(inputFile);
            engine.generateTXT(txtFile);
            engine.generateCSV(csvFile);
            engine.generateSTAT(statFile);
            engine.generateXML(xmlFile);
            engine.generateHTML(htmlFile);
            engine.generateSimpleHTML(htmlSimpleFile);

            System.out.println("The output folder is: " + outputDir + ".");
        }
        else
        {
            throw new IllegalArgumentException("The file " + inputFile + " does not exist.");
        }
    }

    private static File getInputFile() throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Please enter log file: ");
        File inputFile = new File(in.readLine());
        // Allows up to three retries after the first prompt, four attempts in all. The last entry
        // is returned even if it is still missing, and main then throws.
        for (int i = 0; i < 3 && !inputFile.exists(); i++)
        {
            System.out.print("The log file is incorrect. Please try again: ");
            inputFile = new File(in.readLine());
        }

        return inputFile;
    }

    private static File createOutputDir()
    {
        // The random UUID suffix gives each run its own directory instead of overwriting earlier
        // output.
        String dirName = "MOB_PERF_METRIC_" + UUID.randomUUID();
        File dir = new File(dirName);
        dir.mkdir();
        return dir;
    }
}
