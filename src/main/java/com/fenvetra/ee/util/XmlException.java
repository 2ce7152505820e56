/*
 * Checked exception that carries the cause of an XML write failure.
 */
package com.fenvetra.ee.util;

public class XmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlException(Throwable cause) {
        super(cause);
    }
}
