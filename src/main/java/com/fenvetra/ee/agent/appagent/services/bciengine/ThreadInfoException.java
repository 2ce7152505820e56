/*
 * A checked exception that ties an ErrorInfo to a Thread. Its message is formatted from the
 * ErrorInfo, and describe renders the thread's id, name and current stack trace. logTo writes that
 * description as an error and then drops the thread reference, so later describe calls return only
 * the fixed fallback text. Four message formats are built once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.StackTraces;
import org.apache.log4j.Logger;

public class ThreadInfoException extends Exception
{
    /**
     * Not final, because logTo clears it so the exception stops holding the thread once it has
     * been logged.
     */
    private Thread thread;
    private static final String[] strings;

    // each message is stored XOR-masked with a five-key cycle
    static
    {
        String[] decoded = new String[4];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 19; break;
                case 1: key = 96; break;
                case 2: key = 3; break;
                case 3: key = 125; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 19; break;
                case 1: key = 96; break;
                case 2: key = 3; break;
                case 3: key = 125; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 19; break;
                case 1: key = 96; break;
                case 2: key = 3; break;
                case 3: key = 125; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 19; break;
                case 1: key = 96; break;
                case 2: key = 3; break;
                case 3: key = 125; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[3] = new String(chars).intern();
        strings = decoded;
    }

    public ThreadInfoException(ErrorInfo errorInfo, Thread thread)
    {
        // The ErrorInfo is passed to the format as an object, so its string form ends up in
        // getMessage.
        super(String.format(strings[0], new Object[] { errorInfo }));
        this.thread = thread;
    }

    public void logTo(Logger logger)
    {
        logger.error(describe());
        // Cleared after logging, so a second logTo or describe gives strings[1] instead of a stack
        // dump.
        this.thread = null;
    }

    public String describe()
    {
        // Fallback used when the thread was cleared or passed in as null.
        String description = strings[1];
        if (this.thread != null) {
            // Reading another thread's stack can fail, for example with a SecurityException from
            // getStackTrace, and any Throwable here becomes a strings[2] message instead of
            // escaping describe.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(strings[3], new Object[] { Long.valueOf(this.thread.getId()), this.thread.getName() }));
                // Frames formatted by StackTraces.format follow the header with the id and name.
                sb.append(StackTraces.format(this.thread.getStackTrace()));
                description = sb.toString();
            } catch (Throwable e) {
                description = String.format(strings[2], new Object[] { e });
            }
        }
        return description;
    }
}
