/*
 * Answers the controller's requests for the methods of named classes, each class at most once for
 * the life of this object. Each run walks the pending class names and skips those already
 * answered. For the rest it asks a browser built on the engine for the class's methods. A class
 * whose method array comes back null is left for a later run. Otherwise its name is recorded and
 * one line is sent under "browse".
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.services.bciengine.LoadedClassBrowser;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.javaspecific.AgentTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers the controller's requests to list the methods of loaded classes, with their instrumented flags; a
 * request waits until its class is loaded, and is answered once.
 */
class BrowseRequests implements AgentTask {

    private final BciEngine engine;
    private final ControllerStandIn controller;
    /**
     * Names already sent, kept across runs; a name is added only just before its answer goes out.
     */
    private final Set<String> answered = new HashSet<String>();

    BrowseRequests(BciEngine engine, ControllerStandIn controller) {
        this.engine = engine;
        this.controller = controller;
    }

    public void run() {
        LoadedClassBrowser browser = null;
        for (String className : controller.getBrowseRequests()) {
            if (answered.contains(className)) {
                continue;
            }
            // The browser is made lazily, so a run where every request is already answered builds
            // none.
            if (browser == null) {
                browser = new LoadedClassBrowser(engine);
            }
            MethodBrowseInfo[] methods = browser.browseMethods(className).getMethodsInfo();
            // A null array leaves the name out of answered, so the same request is tried again at
            // the next run.
            if (methods == null) {
                continue;
            }
            answered.add(className);
            // Example: class a.B whose method foo is instrumented and bar is not gives "a.B
            // foo=true bar=false".
            StringBuilder answer = new StringBuilder(className);
            for (int i = 0; i < methods.length; i++) {
                answer.append(' ').append(methods[i].getName()).append('=').append(methods[i].isInstrumented());
            }
            controller.receive("browse", answer);
        }
    }
}
