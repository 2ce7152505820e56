/*
 * Writes agent log text to size-limited, numbered files in a directory, or holds it in memory
 * until a directory is known. The constructor fixes the base name and start stamp, and open or
 * openDirectory then picks a mode. With no directory, output gathers in a buffer. Once a directory
 * is opened, createStream prunes old file groups, opens file 0 and flushes the buffer into it.
 * After that, rollover compares the current file with the size limits, switches to the next id and
 * deletes old ids. The stream and logger are shared between writer threads and rollover through
 * atomic references.
 */
package com.fenvetra.ee.agent.util;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.io.output.TeeOutputStream;
import com.fenvetra.ee.agent.appagent.kernel.spi.LoggerRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.PrintStreamLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * All the write methods send text to the current stream, or to the buffer while it is non-null.
 * Lines that only go through writeLine are discarded in buffer mode.
 */
public class RollingFileLogger implements AgentLogger {

    public static final String timestampFormat;
    private static final String[] strings;
    private static final String newline;

    /**
     * Cap on buffered characters, 3 * 1024 * 1024 = 3,145,728. The check runs before each append,
     * so the buffer can pass the cap by one message.
     */
    private static final int maxBufferLength = 3 * 1024 * 1024;

    private static final String teeProperty;
    private File directory;
    /**
     * Kept in atomic references so the swap in rollover is seen by threads calling the write
     * methods. Both are set to null in buffer mode.
     */
    private final AtomicReference<PrintStream> stream = new AtomicReference(new PrintStream(System.out));
    private final AtomicReference<ILogger> logger = new AtomicReference(new PrintStreamLogger(""));
    private File currentFile;
    /**
     * Id of the file now being written. It starts at 0 and goes up by one on each rollover.
     */
    private int fileIndex = 0;
    private long fileSizeLimit;
    int maxFiles;
    private final String baseName;
    private CancellableTask rolloverTask = null;
    /**
     * Used in place of fileSizeLimit, but only while fileIndex is 0.
     */
    private long initialFileSizeLimit;
    private boolean errorReported;
    private final String startStamp;
    private FileScanListener rollListener = null;
    /**
     * Non-null only in buffer mode, which open enters when there is no directory and leaves after
     * the buffer is written to the first file.
     */
    StringBuilder buffer = null;

    public RollingFileLogger(String directory, String baseFileName) {

        if (directory != null)
            this.directory = new File(directory);
        this.baseName = baseFileName;
        // The stamp is taken once, so every file from this instance shares it and only the
        // trailing id differs.
        this.startStamp = new SimpleDateFormat(timestampFormat).format(new Date());
    }

    /**
     * Wraps the IOException from open in a RuntimeException, so callers get no checked exception.
     */
    public void openDirectory(String directory) {

        this.directory = new File(directory);
        try {
            open();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setRollListener(FileScanListener rollListener) {
        this.rollListener = rollListener;
    }

    /**
     * Call setFileSizeLimit before this: updateRolloverTask only reads the limit here.
     */
    public void open() throws IOException {
        // With no directory, nulling the stream makes every later write go to the buffer.
        if (directory == null) {
            stream.set(null);
            logger.set(null);
            buffer = new StringBuilder();
            return;
        }
        // Creates missing parent directories too, and fails if creation fails.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException(strings[18] + directory);
        }
        if (directory.canWrite() == false || directory.canRead() == false) {
            throw new IOException(strings[19] + directory);
        }
        updateRolloverTask();
        stream.set(createStream());
        // Text buffered before a directory was known goes into the new file as one println, after
        // the header lines.
        if (buffer != null) {
            stream.get().println(buffer.toString());
            buffer = null;
        }
    }

    /**
     * A limit above zero starts a 15-second repeating task once. A limit of zero or less cancels
     * it without interrupting a run already in progress.
     */
    private void updateRolloverTask() {
        if (fileSizeLimit > 0 && rolloverTask == null) {
            rolloverTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new RolloverTask(this), 15, 15, AgentTimeUnit.SECONDS);
        }
        else if (fileSizeLimit <= 0 && rolloverTask != null) {
            rolloverTask.cancel(false);
            rolloverTask = null;
        }
    }


    /**
     * Needs currentFile, which createStream sets. It returns true only when it switched files.
     */
    public boolean rollover() throws FileNotFoundException {

        if (currentFile.exists() && stream.get() != null) {

            // Example: with an initial limit of 1000, file 0 rolls at 1000 bytes, and every later
            // file rolls at fileSizeLimit.
            long targetSize = fileIndex == 0 ? initialFileSizeLimit : fileSizeLimit;
            // The flush makes currentFile.length() include text still held in the stream.
            stream.get().flush();
            if (currentFile.length() >= targetSize) {
                File nextFile = new File(buildFileName(fileIndex + 1));
                // The new stream is installed before the old one is closed, so writers always hold
                // an open stream.
                PrintStream lastStream = stream.getAndSet(new PrintStream(new FileOutputStream(nextFile, false), true));
                logger.set(new PrintStreamLogger("", stream.get()));
                LoggerRegistry.register(logger.get());
                fileIndex++;
                lastStream.close();
                // The listener gets the finished file before currentFile moves on.
                if (rollListener != null) {
                    rollListener.processFile(currentFile, false);
                }
                currentFile = nextFile;

                // Deletes ids 1 up to fileIndex - (maxFiles - 2), keeping file 0. Example: with
                // maxFiles 5 and fileIndex now 6, old runs while below 3, so ids 1 and 2 go and 0,
                // 3, 4, 5 and 6 stay, which is five files. A maxFiles of 0 or less keeps
                // everything.
                for (int old = 1; maxFiles > 0 && old < fileIndex - (maxFiles - 2); old++) {
                    File oldFile = new File(buildFileName(old));
                    if (oldFile.exists()) oldFile.delete();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Joins directory, separator, base name, start stamp, id and suffix with no separators between
     * them.
     */
    private String buildFileName(int id) {
        return directory + File.separator + baseName + "" + startStamp + "" + id + strings[20];
    }

    // Whether a name has the shape buildFileName gives, with a start stamp as long as this one and any id.
    static boolean isLogFileName(RollingFileLogger target, String name) {
        return name.matches(Pattern.quote(target.baseName) + ".{" + target.startStamp.length() + "}\\d+" + Pattern.quote(strings[20]));
    }

    // Groups the existing log files by matching name parts and deletes the oldest groups beyond maxFiles.
    private void pruneOldFiles() {
        // Returns early on an unreadable directory (null) or when no file matches.
        File[] files = directory.listFiles(new LogFileFilter(this));
        if (files == null || files.length == 0) return;

        List<File> sortedFiles = Arrays.asList(files);
        Collections.sort(sortedFiles, new LogFileComparator(this));

        // Walks the sorted files in order. Each file joins the previous file's group when both
        // names split into exactly four parts and parts 0, 1 and 3 match, so the groups differ
        // only in the third part.
        List<List<File>> lists = new LinkedList();
        List<File> currentList = new LinkedList();
        lists.add(currentList);

        for (File file : sortedFiles) {
            if (currentList.isEmpty()) {
                currentList.add(file);
                continue;
            }

            File prevFile = currentList.get(currentList.size() - 1);

            String[] prevParts = prevFile.getName().split(strings[26]);
            String[] thisParts = file.getName().split(strings[26]);
            if (prevParts.length == 4 && thisParts.length == 4 &&
                    prevParts[0].equals(thisParts[0]) && prevParts[1].equals(thisParts[1]) && prevParts[3].equals(thisParts[3])) {
                currentList.add(file);
                continue;
            }
            currentList = new LinkedList();
            currentList.add(file);
            lists.add(currentList);
        }

        // The loop deletes diff + 1 groups from the front, leaving maxFiles - 1 for the set about
        // to be created. Example: 7 groups with maxFiles 5 gives diff 2, so three groups are
        // deleted and four remain.
        int diff = lists.size() - maxFiles;
        int index = 0;
        while(diff >= 0 && maxFiles > 0) {
            for (File file : lists.get(index++)) {
                file.delete();
            }
            diff--;
        }
    }

    private PrintStream createStream() throws IOException {
        // Pruning runs before currentFile is created, so the new file is never among those
        // deleted.
        pruneOldFiles();

        PrintStream ps = null;
        currentFile = new File(buildFileName(fileIndex));
        if (directory.canWrite()) {

            // When the system property equals the expected value, output goes both to the file and
            // to the console stream. The close shield means that closing this PrintStream leaves
            // the console stream open.
            if (StringUtils.equalsNullSafe(System.getProperties().getProperty(teeProperty), strings[10])) {
                ps = new PrintStream(new TeeOutputStream(
                        new FileOutputStream(currentFile, false), CloseShieldOutputStream.wrap(ConsoleOutput.getStream())), true);
            } else {
                // Autoflush is on, so each println reaches the file without an explicit flush.
                ps = new PrintStream(new FileOutputStream(currentFile, false), true);
            }
            logger.set(new PrintStreamLogger("", ps));
            ps.println(strings[9]);
            ps.println(strings[13] + new Date());
            ps.println(strings[9]);
            // The header is written before the logger is registered.
            LoggerRegistry.register(logger.get());
        } else {
            // An unwritable directory is reported on standard output and then raised as an
            // IOException, leaving stream unchanged.
            String msg = strings[11] + currentFile.getAbsolutePath() +
                    strings[6] + strings[5] +
                    strings[7] + directory +
                    strings[12];

            System.out.println(msg);
            System.out.println(strings[8]);
            throw new IOException(msg);
        }
        return ps;
    }

    private String timestampPrefix() {
        return "" + new Date() + strings[29];
    }

    /**
     * Adds no line break. In buffer mode, after the cap, the marker string is added only if the
     * buffer does not already end with it, so repeated overflows add one marker.
     */
    public void print(String message) {
        if (buffer == null) {
            stream.get().print(message);
            return;
        }
        if (buffer.length() < maxBufferLength) {
            buffer.append(message);
            return;
        }
        if (buffer.lastIndexOf(strings[15]) != buffer.length() - strings[15].length())
            buffer.append(strings[15]);
    }

    /**
     * Uses the same buffering and cap rules as print, but ends each buffered message with the
     * system newline string.
     */
    public void logLine(String message, boolean format) {
        if (buffer == null) {
            stream.get().println(message);
            return;
        }
        if (buffer.length() < maxBufferLength) {
            buffer.append(message).append(newline);
            return;
        }
        if (buffer.lastIndexOf(strings[15]) != buffer.length() - strings[15].length())
            buffer.append(strings[15]);
    }

    public void writeLine(String string) {
        if (buffer == null) stream.get().println(string);

    }

    /**
     * Discarded in buffer mode, like writeLine.
     */
    public void writeTimestampedLine(String line) {
        if (buffer == null) stream.get().println(timestampPrefix() + line);

    }

    public void logWithTime(String message) {
        logLine(timestampPrefix() + message, true);
    }

    public void logWithLabel(String message) {
        logLine(timestampPrefix() + strings[16] + message, true);
    }

    public void logWithPrefix(String message) {
        logLine(timestampPrefix() + strings[3] + message, true);
    }

    public void warn(String message) {
        // The leading "\n" puts a blank line before each warning.
        logLine("\n" + timestampPrefix() + strings[32] + message, true);
    }

    public void logLocation(String clazz, String method, String line, int position) {
        logLine(strings[27] + line + strings[23] + clazz + "" + method + strings[24] + position, true);
    }

    public void logRange(String clazz, String method, String line, int startPos, int endPos) {
        logLine(strings[21] + line + strings[23] + clazz + "" + method + strings[24] + startPos + strings[22] + endPos,
                true);
    }

    public void writeMessage(String message) {
        writeLine(strings[14] + message);
    }

    public void writeBoolean(boolean value) {
        writeLine(value ? strings[1] : strings[0] );
    }

    public void writeValue(String value) {
        writeLine(strings[2] + value);
    }

    public void logWithDetail(String message, InstrumentationPoint ip) {
        logLine(strings[31] + message + strings[30] + ip.toString() + "", true);
    }

    public void logBuffered(String message) {
        // Goes through print, so no line break follows the message.
        print(timestampPrefix() + strings[28] + message);
    }

    public void writeNewline() {
        print(strings[17]);
    }

    public void writeSeparator() {
        print(strings[4]);
    }

    public void setFileSizeLimit(long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }


    /**
     * In buffer mode the trace is formatted with StackTraces and buffered as one line. Otherwise
     * it prints straight to the current stream. A null throwable writes nothing.
     */
    public void printStackTrace(Throwable throwable) {
        if (throwable != null && buffer != null)
            logLine(throwable + "\n" + StackTraces.format(throwable.getStackTrace()), false);
        else if (throwable != null)
            throwable.printStackTrace(stream.get());
    }

    public void setInitialFileSizeLimit(long initialFileSizeLimit) {
        this.initialFileSizeLimit = initialFileSizeLimit;
    }

    public void writeDebugLine(String line) {
        writeLine(strings[25] + line);
    }

    public void writeInfoLine(String line) {
        writeLine(strings[33] + line);
    }

    /**
     * Same-package accessors that take the instance as a parameter. This one returns the value it
     * just assigned.
     */
    static boolean setErrorReported(RollingFileLogger target, boolean value) {
        return target.errorReported = value;
    }

    static boolean isErrorReported(RollingFileLogger target) {
        return target.errorReported;
    }

    static String getBaseName(RollingFileLogger target) {
        return target.baseName;
    }

    static File getCurrentFile(RollingFileLogger target) {
        return target.currentFile;
    }

    /**
     * XORs each char in place with a five-entry key chosen by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] data) {
        char[] buffer = data;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = ((char) (buffer[i] ^ new int[]{72, 28, 99, 30, 25}[(i % 5)]));
        }
        return new String(buffer).intern();
    }

    /**
     * Only a one-char input is XORed, with 0x19. Longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String sData) {
        char[] chArr = sData.toCharArray();
        if (chArr.length == 1) {
            chArr[0] = ((char) (chArr[0] ^ 0x19));
        }
        return chArr;
    }

    static {
        // Fills the 34-entry message table used throughout, and sets the timestamp format and tee
        // property key before any constructor can read them.
        String[] values = new String[34];
        timestampFormat = decodeString(toXorChars(""));
        teeProperty = decodeString(toXorChars(""));
        values[0] = decodeString(toXorChars(""));
        values[1] = decodeString(toXorChars(""));
        values[2] = decodeString(toXorChars(""));
        values[3] = decodeString(toXorChars(""));
        values[4] = decodeString(toXorChars(""));
        values[5] = decodeString(toXorChars(""));
        values[6] = decodeString(toXorChars(""));
        values[7] = decodeString(toXorChars(""));
        values[8] = decodeString(toXorChars(""));
        values[9] = decodeString(toXorChars(""));
        values[10] = decodeString(toXorChars(""));
        values[11] = decodeString(toXorChars(""));
        values[12] = decodeString(toXorChars(""));
        values[13] = decodeString(toXorChars(""));
        values[14] = decodeString(toXorChars(""));
        values[15] = decodeString(toXorChars(""));
        values[16] = decodeString(toXorChars(""));
        values[17] = decodeString(toXorChars(""));
        values[18] = decodeString(toXorChars(""));
        values[19] = decodeString(toXorChars(""));
        values[20] = decodeString(toXorChars(""));
        values[21] = decodeString(toXorChars(""));
        values[22] = decodeString(toXorChars(""));
        values[23] = decodeString(toXorChars(""));
        values[24] = decodeString(toXorChars(""));
        values[25] = decodeString(toXorChars(""));
        values[26] = decodeString(toXorChars(""));
        values[27] = decodeString(toXorChars(""));
        values[28] = decodeString(toXorChars(""));
        values[29] = decodeString(toXorChars(""));
        values[30] = decodeString(toXorChars(""));
        values[31] = decodeString(toXorChars(""));
        values[32] = decodeString(toXorChars(""));
        values[33] = decodeString(toXorChars(""));
        strings = values;

        // Reads the line separator from a system property, with a fallback default, and uses it to
        // end buffered lines.
        newline = System.getProperties().getProperty(decodeString(toXorChars("")), "");
    }
}
