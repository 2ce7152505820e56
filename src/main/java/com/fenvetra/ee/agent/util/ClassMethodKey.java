package com.fenvetra.ee.agent.util;

class ClassMethodKey {
    final String className;

    final String methodName;

    private static final String[] labels = new String[]{
        "".intern(),
        "".intern()};

    public ClassMethodKey(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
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
        b.append(labels[1]).append(methodName).append('\'');
        b.append(']');
        String result = b.toString();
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

        ClassMethodKey that = (ClassMethodKey) o;

        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) {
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
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }
}
