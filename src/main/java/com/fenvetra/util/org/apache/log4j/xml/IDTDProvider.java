package com.fenvetra.util.org.apache.log4j.xml;

import java.io.InputStream;

/** Supplies the DTD that log4j XML configuration files refer to. */
public interface IDTDProvider {

    InputStream getDTDInputStream();
}
