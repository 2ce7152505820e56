/*
 * Names the case conversion choices: keep, upper or lower.
 */
package com.fenvetra.ee.util.string;

public class StringOperations {

    public enum CaseConvert {
        none, upper, lower
    }
}
