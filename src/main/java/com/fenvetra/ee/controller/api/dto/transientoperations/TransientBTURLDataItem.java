/*
 * Carries one result of a transient operation: a URL with two numeric ids and a timestamp, plus
 * the session id and session-operation id that the ITransientOperationResult setters attach. The
 * four data setters store what they are given with no checks, so zero and null pass through
 * unchanged. The two session ids are transient fields, so if an instance goes through Java
 * serialization they are left out and read back as null. toString joins labels from the static
 * strings table with the field values into one line of text.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TransientBTURLDataItem
        implements ITransientOperationResult {
    /**
     * Fixed version id, so serialized forms stay readable as long as the set of non-transient
     * fields stays the same.
     */
    private static final long serialVersionUID = 1L;
    private String           url;
    private long             nodeId;
    private long             btId;
    private long             timestamp;
    /**
     * Both session ids are filled in after the item is built, through the interface setters, and
     * are not part of the Java serialized state.
     */
    private transient String transientSessionOpId;
    private transient String transientSessionId;

    public String getTransientSessionOpId() {
        return this.transientSessionOpId;
    }

    @Override
    public void setTransientSessionOpId(String sessionOpId) {
        this.transientSessionOpId = sessionOpId;
    }

    public String getTransientSessionId() {
        return this.transientSessionId;
    }

    @Override
    public void setTransientSessionId(String sessionId) {
        this.transientSessionId = sessionId;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the nodeId
     */
    public long getNodeId() {
        return this.nodeId;
    }

    /**
     * @param nodeId
     *            the nodeId to set
     */
    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @return the btId
     */
    public long getBtId() {
        return this.btId;
    }

    /**
     * @param btId
     *            the btId to set
     */
    public void setBtId(long btId) {
        this.btId = btId;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * @param timestamp
     *            the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Labels are read from strings in the order 3, 4, 0, 1, 2, 5. The URL and both session ids
        // are each followed by an apostrophe, and the text closes with a brace. A null URL or
        // session id is printed as the word null, as StringBuilder does for null strings.
        StringBuilder sb = new StringBuilder();
        sb.append(strings[3]).append(this.url).append('\'');
        sb.append(strings[4]).append(this.nodeId);
        sb.append(strings[0]).append(this.btId);
        sb.append(strings[1]).append(this.timestamp);
        sb.append(strings[2]).append(this.transientSessionOpId).append('\'');
        sb.append(strings[5]).append(this.transientSessionId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The static block below fills this once when the class initialises, which is before any
     * toString call can read it. Indexes 0 to 5 each hold one label.
     */
    private static final String[] strings = new String[6];
    static {
        // All six entries are made the same way: every character of a literal is XORed in place
        // with a key that cycles through five values by index modulo 5, and the resulting string
        // is interned.
        char[] chars = "".toCharArray();
        char[] chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[0] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[1] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[2] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[3] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[4] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 5 : (i % 5 == 1 ? 56 : (i % 5 == 2 ? 52 : (i % 5 == 3 ? 67 : 45)));
        }
        strings[5] = new String(chars2).intern();
    }
}
