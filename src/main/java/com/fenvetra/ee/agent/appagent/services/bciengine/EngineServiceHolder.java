package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's rule store: the instrumentation points built from the controller's rules, which it installs on
 * the transformer, and the rules of classes that are never instrumented.
 */
public class EngineServiceHolder implements RuleProvider {

    private static final Logger LOG = Logger.getLogger(EngineServiceHolder.class);

    private final EngineLogWriter logWriter;
    private final AgentLogger agentLogger;
    private final Set<InstrumentationPoint> points = new CopyOnWriteArraySet<InstrumentationPoint>();
    private final List<ClassRule> exclusions = new CopyOnWriteArrayList<ClassRule>();
    private final List<StringMatchHolder> excludedNames = new CopyOnWriteArrayList<StringMatchHolder>();
    private volatile List<ClassRule> propertyExclusions = new CopyOnWriteArrayList<ClassRule>();
    private volatile List<ClassMatchRule> rules = new CopyOnWriteArrayList<ClassMatchRule>();
    private volatile RuleSource ruleSource = Collections::emptyList;
    private volatile boolean enabled = true;
    private RuleSyncer syncer;

    public EngineServiceHolder(EngineLogWriter logWriter, AgentLogger agentLogger, RuntimeContext runtimeContext) {
        this.logWriter = logWriter;
        this.agentLogger = agentLogger;
    }

    public void setEngineService(BciEngine engine) {
        syncer = new RuleSyncer(LOG, engine);
    }

    public AgentLogger getAgentLogger() {
        return agentLogger;
    }

    public Set<InstrumentationPoint> getInstrumentationPoints() {
        return points;
    }

    /** The source of the points installed with the controller's rules. */
    public void setRuleSource(RuleSource ruleSource) {
        this.ruleSource = ruleSource;
    }

    /**
     * Turns each controller rule into a point and installs it, with the points of the rule source; the list is kept,
     * so that a reload loads the rules it then holds. A rule or point that cannot be installed is logged and skipped.
     */
    public void loadRules(List<ClassMatchRule> classMatchRules) {
        rules = classMatchRules;
        List<InstrumentationPoint> loaded = new ArrayList<InstrumentationPoint>(ruleSource.getRules());
        for (ClassMatchRule rule : classMatchRules) {
            try {
                loaded.add(syncer.buildRegistration(rule));
            } catch (IllegalArgumentException e) {
                LOG.warn(String.valueOf(rule), e);
            }
        }
        for (InstrumentationPoint point : loaded) {
            try {
                if (point != null) {
                    syncer.installPoint(point);
                    points.add(point);
                    logWriter.write(String.valueOf(point));
                }
            } catch (IllegalArgumentException e) {
                LOG.warn(String.valueOf(point), e);
            }
        }
        apply();
    }

    /** Installs a point on the transformer. */
    public void register(InstrumentationPoint point) {
        points.add(point);
        syncer.installPoint(point);
        apply();
    }

    /** Uninstalls the points. */
    public void removePoints(Set<InstrumentationPoint> removed) {
        for (InstrumentationPoint point : removed) {
            points.remove(point);
            syncer.unregister(point);
        }
        apply();
    }

    private void apply() {
        try {
            syncer.apply();
            syncer.snapshot();
        } catch (RetransformFailureException e) {
            e.reportFailure(LOG, String.valueOf(points));
        }
    }

    /**
     * Reloads the controller's rules and names the classes to retransform: the classes in the comma-separated
     * list, or, when it is empty, the classes the rules name.
     */
    public String[] reloadRules(String classNames) {
        for (InstrumentationPoint point : points) {
            syncer.unregister(point);
        }
        points.clear();
        loadRules(rules);
        if (!StringUtils.isBlank(classNames)) {
            return StringUtils.splitToArray(classNames, ",");
        }
        String[] named = new String[rules.size()];
        for (int i = 0; i < named.length; i++) {
            named[i] = rules.get(i).getClassName();
        }
        return named;
    }

    /** Replaces the class name prefixes, comma-separated, that the configuration excludes from instrumentation. */
    public void updateRules(String excludedPrefixes) {
        List<ClassRule> updated = new CopyOnWriteArrayList<ClassRule>();
        for (String prefix : StringUtils.splitToList(excludedPrefixes, ",")) {
            updated.add(new StringMatchRule(new StringMatch(StringMatchType.STARTSWITH, prefix.replace('.', '/'))));
        }
        propertyExclusions = updated;
    }

    /** Excludes the classes the rule matches from instrumentation. */
    public void addRule(ClassRule rule) {
        exclusions.add(rule);
        logWriter.write(String.valueOf(rule));
    }

    /** Excludes the classes whose (external) names the holder's match accepts. */
    public void addMatchHolder(StringMatchHolder holder) {
        excludedNames.add(holder);
        logWriter.write(String.valueOf(holder));
    }

    /** Writes the point pairs a retransform found equivalent for a class to the BCI log. */
    public void addRules(Class<?> cls, List<InstrumentationPoint[]> pairs) {
        for (InstrumentationPoint[] pair : pairs) {
            logWriter.write(cls.getName() + ' ' + Arrays.toString(pair));
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True while the store is disabled, and for classes an exclusion rule matches. */
    public boolean shouldSkipClass(String className, ClassLoader loader) {
        if (!enabled) {
            return true;
        }
        ClassContext context = new ClassContext(loader, className);
        for (List<ClassRule> list : Arrays.asList(exclusions, propertyExclusions)) {
            for (ClassRule rule : list) {
                if (rule.matches(context)) {
                    return true;
                }
            }
        }
        String externalName = className.replace('/', '.');
        for (StringMatchHolder holder : excludedNames) {
            if (holder.getMatch().matchString(externalName)) {
                return true;
            }
        }
        return false;
    }
}
