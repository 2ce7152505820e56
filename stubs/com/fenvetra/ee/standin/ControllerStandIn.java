package com.fenvetra.ee.standin;

import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the controller (the monitoring server), which is not rebuilt here. In process, it serves what a
 * controller would send an agent and records what the agent sends it:
 * <ul>
 * <li>configuration from a plain text file named by the agent argument, one entry a line, fields split by '|':
 * {@code property|service|name|value} and
 * {@code rule|matchType|className|methodName|paramType,paramType|interceptorClassName[|bindingName]} and
 * {@code browse|className} (a request to list the methods of a loaded class); '#' starts a comment.
 * The file is read again when it changes, and its rules and each changed property are handed to the listener;</li>
 * <li>every report (metrics, agent events, registration, browse results) is appended as one line to
 * {@code controller-received.log} in the agent's logs directory.</li>
 * </ul>
 */
public class ControllerStandIn implements IMetricAndEventReporter {

    /** Told of the rule definitions each time the file changed, then of each property whose value it changed. */
    public interface PropertyListener {
        void rulesChanged(List<String[]> rules);

        void propertyChanged(String service, String property, String value);
    }

    public static final String RECEIVED_FILE = "controller-received.log";

    private final File configFile;
    private final File receivedFile;
    private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
    private List<String[]> rules = new ArrayList<String[]>();
    private List<String> browseRequests = new ArrayList<String>();
    private long lastModified;

    public ControllerStandIn(File configFile, File logsDir) throws IOException {
        this.configFile = configFile;
        this.receivedFile = new File(logsDir, RECEIVED_FILE);
        read();
    }

    /** Properties by service, then by name. */
    public synchronized Map<String, Map<String, String>> getServiceProperties() {
        return properties;
    }

    /**
     * The rule definitions: match type, class name, method name, parameter types, interceptor class name and, when the
     * line gives one, binding name.
     */
    public synchronized List<String[]> getRuleDefinitions() {
        return rules;
    }

    /** The classes whose methods the controller asks the agent to list. */
    public synchronized List<String> getBrowseRequests() {
        return browseRequests;
    }

    /** Checks the file every second on a daemon thread; a change is read and its changed properties reported. */
    public void watch(final PropertyListener listener) {
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000L);
                        if (configFile.lastModified() != lastModified) {
                            Map<String, Map<String, String>> before = getServiceProperties();
                            read();
                            listener.rulesChanged(getRuleDefinitions());
                            for (Map.Entry<String, Map<String, String>> service : getServiceProperties().entrySet()) {
                                Map<String, String> old = before.get(service.getKey());
                                for (Map.Entry<String, String> property : service.getValue().entrySet()) {
                                    if (old == null || !Objects.equals(old.get(property.getKey()), property.getValue())) {
                                        listener.propertyChanged(service.getKey(), property.getKey(), property.getValue());
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        receive("error", e);
                    }
                }
            }
        }, ControllerStandIn.class.getSimpleName());
        watcher.setDaemon(true);
        watcher.start();
    }

    private synchronized void read() throws IOException {
        lastModified = configFile.lastModified();
        Map<String, Map<String, String>> readProperties = new HashMap<String, Map<String, String>>();
        List<String[]> readRules = new ArrayList<String[]>();
        List<String> readBrowseRequests = new ArrayList<String>();
        for (String line : Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("property") && fields.length == 4) {
                Map<String, String> service = readProperties.get(fields[1]);
                if (service == null) {
                    readProperties.put(fields[1], service = new HashMap<String, String>());
                }
                service.put(fields[2], fields[3]);
            } else if (fields[0].equals("rule") && (fields.length == 6 || fields.length == 7)) {
                readRules.add(Arrays.copyOfRange(fields, 1, fields.length));
            } else if (fields[0].equals("browse") && fields.length == 2) {
                readBrowseRequests.add(fields[1]);
            }
        }
        properties = readProperties;
        rules = readRules;
        browseRequests = readBrowseRequests;
    }

    /** Records one report of the agent. */
    public synchronized void receive(String kind, Object report) {
        try (PrintWriter out = new PrintWriter(new FileWriter(receivedFile, true))) {
            out.println(new Date() + "\t" + kind + "\t" + report);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reportAverageMetric(String metricName, long value) {
        receive("metric", metricName + "=" + value);
    }
}
