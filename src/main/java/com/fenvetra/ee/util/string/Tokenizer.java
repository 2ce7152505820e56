package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.spi.TokenIterator;

import java.util.StringTokenizer;

/** Splits a string at any of the delimiter characters. */
public class Tokenizer extends StringTokenizer implements TokenIterator {

    public Tokenizer(String s, String delimiters) {
        super(s, delimiters);
    }
}
