package com.fenvetra.ee.agent.appagent.services.bciengine;

/** A method body that gives checksums of its code and descriptor and says whether it is small enough to inline. */
public interface ChecksumSource {

    boolean isInlineable();

    long getBodyChecksum();

    long getDescriptorChecksum();
}
