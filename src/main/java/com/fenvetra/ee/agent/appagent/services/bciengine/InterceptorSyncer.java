/*
 * Keeps two sets of instrumentation points and pushes the difference between them to the engine's
 * transformer: one set holds the points registered for the next sync, the other holds the points
 * recorded as installed. Subclasses fill the desired set through register. apply then adds points
 * that are desired but not installed, removes points that are installed but no longer desired, and
 * reports both lists to the engine. apply changes neither set, so snapshot (copy desired into
 * installed) or commit (copy, then empty desired) must follow to record the new state. While the
 * agent is still in premain, commit, snapshot and apply each return at once unless the syncer was
 * built as forced.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class InterceptorSyncer {
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Caller-supplied logger used for all output of the sync methods and shared with subclasses.
     */
    protected Logger logger;
    protected BciEngine engine;
    /**
     * Points registered since the last commit; filled by register, shrunk by unregister and
     * emptied only by commit.
     */
    private final Set<InstrumentationPoint> desired;
    /**
     * Points recorded as installed by the last snapshot or commit; apply diffs desired against it
     * but never updates it.
     */
    private final Set<InstrumentationPoint> installed;
    /**
     * When true the sync methods run even during premain; the two-argument constructor leaves it
     * at false.
     */
    protected boolean forced;
    /**
     * Makes apply install new points through replacePoint rather than addPoint; removals always go
     * through removePoint.
     */
    private boolean replaceMode;
    /**
     * Boot handle fetched once at construction; isPreMain asks it afresh on every call.
     */
    private final AgentBootHandle bootState;

    public InterceptorSyncer(Logger logger, BciEngine engine, boolean forced) {
        int flag = AgentFlags.counter;
        this.desired = new HashSet<InstrumentationPoint>();
        this.installed = new HashSet<InstrumentationPoint>();
        this.replaceMode = false;
        this.bootState = JavaAgentBootExtension.getInstance();
        this.logger = logger;
        this.engine = engine;
        this.forced = forced;
        if (flag != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    /**
     * Leaves forced at its default false, so this syncer stays idle while the agent is in premain.
     */
    public InterceptorSyncer(Logger logger, BciEngine engine) {
        int flag = AgentFlags.counter;
        this.desired = new HashSet<InstrumentationPoint>();
        this.installed = new HashSet<InstrumentationPoint>();
        this.replaceMode = false;
        this.bootState = JavaAgentBootExtension.getInstance();
        this.logger = logger;
        this.engine = engine;
        if (AgentFlags.toggle) {
            flag++;
            AgentFlags.counter = flag;
        }
    }

    public void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }

    public static void commitFor(InterceptorSyncer syncer) {
        syncer.commit();
    }

    /**
     * Example: with installed {A} and desired {A, B}, commit leaves installed {A, B} and desired
     * empty. Points must then be registered again, or the next apply removes both A and B.
     */
    public void commit() {
        int flag = AgentFlags.counter;
        if (this.isPreMain() && !this.forced) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[13]);
            Iterator<InstrumentationPoint> iterator = this.desired.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                InstrumentationPoint instrumentationPoint = iterator.next();
                this.logger.debug("" + instrumentationPoint + "");
            } while (flag == 0);
        }
        // Clearing before addAll keeps points that were dropped from desired from lingering in
        // installed.
        this.installed.clear();
        this.installed.addAll(this.desired);
        this.desired.clear();
    }

    /**
     * Works like commit but keeps desired, so a following apply with no new registrations finds no
     * difference and returns false.
     */
    public void snapshot() {
        int flag = AgentFlags.counter;
        if (this.isPreMain() && !this.forced) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[0]);
            Iterator<InstrumentationPoint> iterator = this.desired.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                InstrumentationPoint instrumentationPoint = iterator.next();
                this.logger.debug("" + instrumentationPoint + "");
            } while (flag == 0);
        }
        this.installed.clear();
        this.installed.addAll(this.desired);
    }

    /**
     * Installs the points registered since the last sync and removes the installed ones
     * that are no longer registered. Returns whether anything changed.
     */
    public boolean apply() throws RetransformFailureException {
        int flag = AgentFlags.counter;
        if (this.isPreMain() && !this.forced) {
            return false;
        }
        boolean changed = false;
        this.logger.debug(messages[12]);
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[1]);
            for (InstrumentationPoint point : this.installed) {
                this.logger.debug("" + point + "");
                if (flag == 0) continue;
                break;
            }
            this.logger.debug(messages[6]);
            for (InstrumentationPoint point : this.desired) {
                this.logger.debug("" + point + "");
                if (flag == 0) continue;
                break;
            }
        }
        // A point whose add or replace throws IllegalArgumentException is logged at info and left
        // out of this set. It is then neither counted as a change nor reported to the engine.
        HashSet<InstrumentationPoint> added = new HashSet<InstrumentationPoint>();
        for (InstrumentationPoint point : this.desired) {
            if (!this.installed.contains(point)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(messages[10] + point + messages[2]);
                }
                try {
                    if (this.replaceMode) {
                        this.engine.getTransformer().replacePoint(point);
                        if (flag != 0) {
                            this.engine.getTransformer().addPoint(point);
                        }
                    } else {
                        this.engine.getTransformer().addPoint(point);
                    }
                    added.add(point);
                    changed = true;
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(messages[4] + point);
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    this.logger.info(illegalArgumentException.getMessage());
                    if (flag != 0 && this.logger.isDebugEnabled()) {
                        this.logger.debug(messages[10] + point + messages[5]);
                    }
                }
            } else if (this.logger.isDebugEnabled()) {
                this.logger.debug(messages[10] + point + messages[5]);
            }
            if (flag != 0) {
                break;
            }
        }
        HashSet<InstrumentationPoint> removed = new HashSet<InstrumentationPoint>();
        // Walks installed and takes out, through removePoint, each point no longer desired, with
        // the same IllegalArgumentException handling as the add loop.
        for (InstrumentationPoint point : this.installed) {
            if (!this.desired.contains(point)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(messages[10] + point + messages[11]);
                }
                try {
                    this.engine.getTransformer().removePoint(point);
                    removed.add(point);
                    changed = true;
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(messages[3] + point);
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    this.logger.info(illegalArgumentException.getMessage());
                    if (flag != 0 && this.logger.isDebugEnabled()) {
                        this.logger.debug(messages[10] + point + messages[9]);
                    }
                }
            } else if (this.logger.isDebugEnabled()) {
                this.logger.debug(messages[10] + point + messages[9]);
            }
            if (flag != 0) {
                break;
            }
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[7]);
            for (InstrumentationPoint point : added) {
                this.logger.debug("" + point + "");
                if (flag == 0) continue;
                break;
            }
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[8]);
            for (InstrumentationPoint point : removed) {
                this.logger.debug("" + point + "");
                if (flag == 0) continue;
                break;
            }
        }
        // Example: for installed {A, B} and desired {B, C}, C is added and A removed, so the
        // engine receives ({C}, {A}, forced) and apply returns true.
        if (changed) {
            this.engine.onPointsChanged(added, removed, this.forced);
        }
        // Equals changed, since changed is set exactly when a point enters added or removed.
        return added.size() + removed.size() > 0;
    }

    /**
     * A point already present is ignored, as in any HashSet, with duplicates judged by
     * InstrumentationPoint's equals and hashCode.
     */
    protected void register(InstrumentationPoint point) {
        this.desired.add(point);
    }

    public void unregister(InstrumentationPoint point) {
        this.desired.remove(point);
    }

    public int registeredCount() {
        return this.desired.size();
    }

    /**
     * Returns the live desired set rather than a copy, so a caller that modifies it changes what
     * the next apply installs.
     */
    public Set<InstrumentationPoint> getRegistered() {
        return this.desired;
    }

    protected boolean isPreMain() {
        return this.bootState.isInPreMain();
    }

    /**
     * Alters only a one-character input, XORing its character with 0x7F; input of any other length
     * reaches xorDecode unchanged.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 0x7F);
        }
        return chars;
    }

    // Reverses the rolling five-byte XOR applied to the string table.
    private static String xorDecode(char[] chars) {
        int keyIndex;
        char[] buffer = chars;
        int index = 0;
        int length = buffer.length;
        while (length > index) {
            char[] target = buffer;
            int position = index;
            target[position] = (char)(target[position] ^ ((keyIndex = index % 5) != 0 ? (keyIndex != 1 ? (keyIndex != 2 ? (keyIndex != 3 ? 127 : 104) : 16) : 5) : 124));
            ++index;
            length = buffer.length;
        }
        return new String(buffer).intern();
    }

    /**
     * Log texts used by index in the methods above; built once during class initialization.
     */
    private static final String[] messages = new String[]{InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars("")), InterceptorSyncer.xorDecode(InterceptorSyncer.toXorChars(""))};
}
