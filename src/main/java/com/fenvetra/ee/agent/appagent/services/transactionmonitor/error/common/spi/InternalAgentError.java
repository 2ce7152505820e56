/*
 * Represents agent-internal failures through the single shared INTERNAL_ERROR instance. The second
 * table string is its key, name and identifier. Its description is the first string followed by
 * the name, and it is also returned as the label, summary and category. The constructor is
 * private, so only this class can create instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public class InternalAgentError extends AbstractTransactionError {

    /**
     * Must come before INTERNAL_ERROR: static fields start in textual order, and the constructor
     * call reads entry 1.
     */
    private static final String[] obfuscatedStrings = {decodeString("".toCharArray()), decodeString("".toCharArray())};
    public static InternalAgentError INTERNAL_ERROR = new InternalAgentError(obfuscatedStrings[1]);

    private String name;
    private String description;
    private ErrorDetails details;

    private InternalAgentError(String name) {
        super(name);
        this.name = name;
        // Computed once, so every text getter returns the same String.
        this.description = obfuscatedStrings[0] + this.name;
        this.details = new InternalErrorDetails(this, name);
    }

    public ErrorType getErrorType() {
        return ErrorType.AGENT_INTERNAL_ERROR;
    }

    /**
     * Exact, case-sensitive comparison with the name; a null criteria gives false.
     */
    public boolean matches(String criteria) {
        return name.equals(criteria);
    }

    public String getLabel() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public ErrorDetails getDetails() {
        return details;
    }

    public String getSource() {
        return name;
    }

    public String getSummary() {
        return description;
    }

    public String getCategory() {
        return description;
    }

    public String getIdentifier() {
        return name;
    }

    /**
     * Picks the XOR key by i % 5, for example 124 at index 1 or 6, and changes the array in place.
     */
    private static String decodeString(char[] data) {
        char[] buffer = data;
        for (int i = 0, length = buffer.length; i < length; i++) {
            switch (i % 5) {
                case 0: {
                    buffer[i] ^= 123;
                    break;
                }
                case 1: {
                    buffer[i] ^= 124;
                    break;
                }
                case 2: {
                    buffer[i] ^= 95;
                    break;
                }
                case 3: {
                    buffer[i] ^= 126;
                    break;
                }
                default: {
                    buffer[i] ^= 15;
                    break;
                }
            }
        }
        return new String(buffer).intern();
    }
}
