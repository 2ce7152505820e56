/*
 * Base for transaction error sources whose identity is one non-null key: equals and hashCode use
 * only the key and the exact runtime class, so two errors of the same subclass with equal keys act
 * as one entry in sets and maps whatever their other state. Subclasses supply the text and
 * details. The base keeps mutable per-error state (timeout, reported and visible flags) and gives
 * a fixed order of 0 and severity of 1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSource;
import com.fenvetra.ee.util.javaspecific.AtomicLongValue;
import com.fenvetra.ee.util.spi.LongValue;

public abstract class AbstractTransactionError implements ErrorSource {
    /**
     * Message of the IllegalArgumentException thrown for a null key.
     */
    private static final String nullKeyMessage = decodeString("".toCharArray());
    public static final String DEFAULT_NAME = decodeString("".toCharArray());
    private static final int DEFAULT_LEVEL = 1;
    /**
     * Starts at -1 and stays there until setTimeout is called; get and set go through the
     * LongValue wrapper.
     */
    private final LongValue timeout = new AtomicLongValue(-1L);
    private boolean reported;
    private final Object key;
    private boolean visible = true;

    protected AbstractTransactionError(Object key) {
        // Rejecting null here lets equals and hashCode dereference key without checks.
        if (key == null) {
            throw new IllegalArgumentException(nullKeyMessage);
        }
        this.key = key;
    }

    public abstract ErrorType getErrorType();

    public abstract boolean matches(String criteria);

    public abstract String getLabel();

    public abstract String getDescription();

    /**
     * Defaults to the description; subclasses may override.
     */
    public String getDisplayMessage() {
        return getDescription();
    }

    public abstract ErrorDetails getDetails();

    public abstract String getSource();

    public abstract String getSummary();

    public abstract String getCategory();

    public abstract String getIdentifier();

    public long getTimeout() {
        return timeout.get();
    }


    public void setTimeout(long timeout) {
        this.timeout.set(timeout);
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * Every instance reports 0, because setOrder stores nothing.
     */
    public int getOrder() {
        return 0;
    }

    public void setOrder(int order) {
        //ignore
    }

    /**
     * Returns the severity level
     *
     * @return int
     */
    public int getSeverity() {
        return DEFAULT_LEVEL;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps subclasses with equal keys unequal
        // and keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractTransactionError that = (AbstractTransactionError) o;

        if (!key.equals(that.key)) return false;

        return true;
    }

    /**
     * Agrees with equals, since both depend only on the key.
     */
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Uses the same position-based XOR as the other classes with its own keys, for example 85 at
     * index 2 or 7. It changes the array in place and returns an interned String.
     */
    private static String decodeString(char[] data) {
        char[] buffer = data;
        for (int i = 0, length = buffer.length; i < length; i++) {
            switch (i % 5) {
                case 0: {
                    buffer[i] ^= 110;
                    break;
                }
                case 1: {
                    buffer[i] ^= 4;
                    break;
                }
                case 2: {
                    buffer[i] ^= 85;
                    break;
                }
                case 3: {
                    buffer[i] ^= 110;
                    break;
                }
                default: {
                    buffer[i] ^= 91;
                    break;
                }
            }
        }
        return new String(buffer).intern();
    }
}
