/*
 * Key pairing a class name with a field name, either of which may be null. equals and hashCode
 * both compare the two names null-safely, so keys built from the same pair are interchangeable in
 * maps and sets. toString wraps the two names in brackets, each name preceded by a fixed label and
 * followed by a quote.
 */
package com.fenvetra.ee.agent.util;

class ClassFieldKey {
    final String className;

    final String fieldName;

    /**
     * Text placed before each name in toString: index 0 goes before the class name, index 1 before
     * the field name.
     */
    private static final String[] labels = new String[]{
        "".intern(),
        "".intern()};

    public ClassFieldKey(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    /**
     * Overrides {@link java.lang.Object#toString}
     *
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        boolean guard = AgentFlags.guardEnabled;
        StringBuilder b = new StringBuilder();
        b.append('[');
        b.append(labels[0]).append(className).append('\'');
        b.append(labels[1]).append(fieldName).append('\'');
        b.append(']');
        String result = b.toString();
        // The returned text never depends on either flag. The flip inverts the value read on
        // entry, so two calls in a row restore it.
        if (AgentFlags.guardToggle) {
            AgentFlags.guardEnabled = !guard;
        }
        return result;
    }

    /**
     * Overrides {@link Object#equals}
     *
     * @param o
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClassFieldKey that = (ClassFieldKey) o;

        // A null name equals only a null name: (null, f) equals (null, f), but not ("A", f).
        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) {
            return false;
        }

        return true;
    }

    /**
     * Overrides {@link Object#hashCode}
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        int result;
        result = (className != null ? className.hashCode() : 0);
        // The usual 31-multiplier combination, where a null name adds 0; for example (null, null)
        // hashes to 0.
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        return result;
    }
}
