package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule;
import com.fenvetra.ee.standin.ControllerStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.fenvetra.ee.agent.appagent.AgentUnderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigChangeTest {

    @Test
    void aPropertyChangedInTheControllerFileReachesItsListenersAndChangedRulesTheConfigurationData(@TempDir File dir) throws Exception {
        File config = new File(dir, "agent.conf");
        // a rule of an unknown match type is skipped
        Files.write(config.toPath(), Arrays.asList("property|svc|size|1", "property|svc|other|x", "rule|BOGUS|a.B|m||I",
                "rule|CLASS_NAME|a.B|m||I"));
        ControllerStandIn controller = new ControllerStandIn(config, dir);
        KernelConfigManager configManager = new KernelConfigManager(controller.getServiceProperties(), controller.getRuleDefinitions());
        // The listener may run on the watch's thread while waitFor reads the list from this one.
        List<String> heard = new CopyOnWriteArrayList<String>();
        AgentComponent listener = (service, property, value) -> heard.add(service + "." + property + "=" + value);
        // Only "size" is registered, and "other" keeps its value, so the later change yields
        // exactly one entry.
        configManager.registerConfigPropertyChangeListener("svc", new String[] {"size"}, listener);
        controller.watch(configManager);
        // The list is fetched once; the later assertions show this same object is updated in
        // place.
        List<ClassMatchRule> rules = configManager.getServiceConfig("svc").getConfigData().getRules();
        assertEquals("[CLASS_NAME a.B.m[] -> I]", rules.toString());

        Files.write(config.toPath(), Arrays.asList("property|svc|size|2", "property|svc|other|x", "rule|CLASS_NAME|c.D|n||I|bound"));
        // The modification time is pushed 2 s ahead so it differs from the time the watch last
        // saw.
        config.setLastModified(config.lastModified() + 2000);
        waitFor(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("svc.size=2"), heard);
        assertEquals("2", configManager.getServiceConfig("svc").getConfigData().getProperties().get("size"));
        assertEquals("[CLASS_NAME c.D.n[] -> I]", rules.toString());
        // The seventh rule field, "bound", becomes the rule's binding name.
        assertEquals("bound", rules.get(0).getBindingName());
    }
}
