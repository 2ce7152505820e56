package com.fenvetra.ee.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /** Copies the input to the output and closes both. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            return IOUtils.copyLarge(input, output);
        }
    }
}
