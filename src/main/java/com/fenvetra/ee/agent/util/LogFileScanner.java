/*
 * Counts the text captured by group 1 of one of two patterns across log files, and after enough
 * files turns frequent values into engine rules. The scanner starts paused and processFile ignores
 * files until setPaused(false). Each call reads the whole file and counts matches per captured
 * value; once limit files are done it adds a STARTSWITH rule for every value counted more than
 * threshold whose latest match was unflagged, then pauses, which clears the counts.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerFactory;
import com.fenvetra.ee.util.spi.TaskExecutor;
import org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileScanner
    implements FileScanListener
{
    private static final Logger LOG;
    Pattern flaggedPattern;
    Pattern plainPattern;
    /**
     * Never reset, not even by setPaused, so once the limit is reached every later file processed
     * while resumed triggers another report.
     */
    int filesScanned;
    private boolean paused;
    private final int limit;
    private final int threshold;
    private EngineServiceHolder engine;
    Map<String, MatchCounter> counters;
    private static final String[] encodedStrings;

    public LogFileScanner(int limit, int threshold, EngineServiceHolder engine)
    {
        boolean zg = AgentFlags.singlePassScan;
        this.flaggedPattern = Pattern.compile(LogFileScanner.encodedStrings[1]);
        this.plainPattern = Pattern.compile(LogFileScanner.encodedStrings[0]);

        this.filesScanned = 0;

        this.paused = true;

        this.counters = new HashMap();
        this.limit = limit;
        this.threshold = threshold;
        this.engine = engine;

        // With AgentFlags.singlePassScan set, building a scanner flips AgentFlags.toggleState.
        if (zg) AgentFlags.toggleState = !(AgentFlags.toggleState);
    }

    public void processFile(File file, boolean delete)
    {
        boolean zg = AgentFlags.singlePassScan;

        if (this.paused) {
            return;
        }
        this.filesScanned += 1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                String urlPart = null;
                boolean flagged = false;

                // The flagged pattern is tried first, so a line matching both counts as flagged.
                Matcher matcher = this.flaggedPattern.matcher(line);
                if (matcher.matches()) {
                    urlPart = matcher.group(1);
                    flagged = true;
                } else {
                    matcher = this.plainPattern.matcher(line);
                    if (matcher.matches()) {
                        urlPart = matcher.group(1);
                    }
                }
                if (urlPart != null) {
                    recordLine(urlPart, flagged);
                }
                // With AgentFlags.singlePassScan set, only the first line of the file is read.
                if (zg) {
                    break;
                }
            }
            // once the configured number of files is scanned, report and stop
            if (this.filesScanned >= this.limit) {
                // Example: limit 1, threshold 200; the first file triggers the report, and a value
                // seen 201 times gets a rule while one seen 200 times does not.
                reportThresholdMatches();
                setPaused(true);
            }
        } catch (Exception e) {
            // Failures are printed, not thrown, so the caller cannot tell a scan failed.
            e.printStackTrace();
        }
        finally {
            if (reader != null)
                try {
                    reader.close();
                    // Deletion happens only after the reader opened and closed without error; a
                    // file that could not be opened is kept.
                    if (delete)
                        file.delete();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private void reportThresholdMatches()
    {
        boolean zg = AgentFlags.singlePassScan;
        Iterator it = this.counters.keySet().iterator();
        do { if (!(it.hasNext())) break;
            String key = (String)it.next();
            MatchCounter mc = this.counters.get(key);
            // flagged reflects only the most recent match, so a value last seen by the flagged
            // pattern is skipped however high its count.
            if ((!(mc.flagged)) && (mc.count > this.threshold)) {
                this.engine.addRule(new StringMatchRule(new StringMatch(StringMatchType.STARTSWITH, key)));
            }

        }
        while (!(zg));
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Clearing on both pause and resume keeps counts from before a pause out of any later
        // report.
        this.counters.clear();
    }

    private void recordLine(String line, boolean flagged)
    {
        line = line.substring(0, line.lastIndexOf(""));
        MatchCounter mc = this.counters.get(line);
        if (mc == null) {
            mc = new MatchCounter(this);
            this.counters.put(line, mc);
        }
        mc.flagged = flagged;
        mc.count += 1;
    }

    /**
     * Scans the file named by the first argument with limit 1 and threshold 200, without deleting
     * it, so the report runs right after that one file.
     */
    public static void main(String[] args)
    {
        TaskExecutor executor = SchedulerFactory.newExecutor(1);

        BciEngineAdapter engine = new BciEngineAdapter(null, null, executor);

        LogFileScanner scanner = new LogFileScanner(1, 200, engine);
        scanner.setPaused(false);
        scanner.processFile(new File(args[0]), false);
    }
    /**
     * Only a one-character input is changed, by a fixed XOR; longer strings pass through as they
     * are.
     */
    private static char[] stringToChars(String s) {
        char[] arrc = s.toCharArray();
        if ((int)s.length() != 1) {
            return arrc;
        }
        char[] arrc2 = arrc;
        char[] arrc3 = arrc2;
        arrc3[0] = (char)(arrc3[0] ^ 68);
        return arrc2;
    }
    /**
     * XORs each character in place with one of five keys chosen by index modulo 5, so the passed
     * array is altered, then interns the result.
     */
    private static String decodeString(char[] arrc) {
        char[] arrc2 = arrc;
        char[] arrc3 = arrc2;
        int n = arrc3.length;
        char[] arrc4 = arrc3;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] arrc5 = arrc4;
            int n3 = n2;
            char c = arrc5[n3];
            int n4 = n2 % 5;
            int n5 = n4 != 0 ? (n4 != 1 ? (n4 != 2 ? (n4 != 3 ? 68 : 39) : 105) : 70) : 48;
            arrc5[n3] = (char)(c ^ n5);
            n2++;
        }
        return new String(arrc4).intern();
    }
    /**
     * Builds the logger name and the pattern sources before any constructor compiles them: entry 1
     * becomes the flagged pattern, entry 0 the plain one.
     */
    static
    {
        LOG = Logger.getLogger(decodeString(stringToChars("")));
        String[] arrstring = new String[2];
        arrstring[0] = decodeString(stringToChars(""));
        arrstring[1] = decodeString(stringToChars(""));
        encodedStrings = arrstring;
    }
}
