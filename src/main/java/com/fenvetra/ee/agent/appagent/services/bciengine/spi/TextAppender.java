package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

class TextAppender {

    /** Appends the text and then the suffix. */
    static void append(StringBuffer buffer, String text, String suffix) {
        buffer.append(text).append(suffix);
    }
}
