/*
 * Turns a configuration string of comma-separated class and method entries into instrumentation
 * points that all use one interceptor class, held in a RuleSyncer built from the engine. Each
 * configure call clears the syncer's registered points, installs one point per well-formed entry,
 * logs what is registered, then applies and commits, in that order.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.RuleSyncer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Instruments the methods that a configuration value lists, as comma-separated {@code class#method} entries, with
 * an interceptor class; each value replaces the methods of the one before.
 */
public class ObjectSender {

    private static final Logger LOG = Logger.getLogger(ObjectSender.class);

    private final RuleSyncer syncer;
    private final Class<?> interceptorClass;

    public ObjectSender(BciEngine engine, Class<?> interceptorClass) {
        this.syncer = new RuleSyncer(LOG, engine);
        this.interceptorClass = interceptorClass;
    }

    public void configure(String spec) throws Exception {
        // Clearing first means only the points built from this spec are registered before apply
        // runs.
        syncer.getRegistered().clear();
        for (String entry : StringUtils.splitToList(spec, ",")) {
            int separator = entry.indexOf(PeriodicInstanceManager.SEPARATOR);
            // A separator at index 0 leaves no class name, and one at the last index leaves no
            // method name; a missing separator gives -1 and is caught by the same test. For
            // example, "Foo#bar" has the separator at 3 with length 7 and passes, while "Foo#" has
            // it at 3 == 7 - 1 and is skipped.
            if (separator <= 0 || separator == entry.length() - 1) {
                LOG.warn("not a class#method entry: " + entry);
                continue;
            }
            // Class and method names are trimmed, so "Foo # bar" registers class "Foo" and method
            // "bar", matched with EQUALS.
            syncer.installPoint(new InstrumentationPoint(new ClassNameMatcher(entry.substring(0, separator).trim(),
                    new StringMatch(StringMatchType.EQUALS, entry.substring(separator + 1).trim())), interceptorClass));
        }
        LOG.info(interceptorClass.getSimpleName() + " instruments " + syncer.getRegistered());
        // Apply runs before commit, and both come after every entry is installed.
        syncer.apply();
        syncer.commit();
    }
}
