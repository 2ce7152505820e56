/*
 * Serves as the shared base for method-interceptor delegators, with two independent disable flags,
 * a privileged-action preference, a process-wide owner, and warnings routed through a replaceable
 * boot logger. isDisabled is true when either the local flag toggled by disable and enable or the
 * agent-level flag from setAgentDisabled is set. safeWarn and safeError retry logging in a
 * different form if their first attempt throws. claimOwner lets only the first caller register a
 * PrivilegedActionOwner.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IBaseMethodInterceptorDelegator;

public class BaseMethodInterceptorDelegatorImpl implements IBaseMethodInterceptorDelegator {
    /**
     * Starts with a default logger bound to this delegator; setLogger can replace it at any time.
     */
    private IAgentBootLogger logger = new DefaultBootLogger(this);

    protected volatile boolean agentDisabled;
    protected volatile boolean disabled;
    protected volatile boolean usePrivilegedAction;

    /**
     * Static, so one owner is shared by every delegator instance in the class loader.
     */
    protected static volatile PrivilegedActionOwner owner;

    public boolean isDisabled() {
        // The two flags are kept apart so that enable() cannot override an agent-wide disable.
        return disabled || agentDisabled;
    }

    public void disable() {
        disabled = true;
    }

    public void enable() {
        disabled = false;
    }
    public void setAgentDisabled(boolean disabled){
        agentDisabled=disabled;
    }

    public final void safeWarn(String error, Throwable t) {
        try {
            // If logging with the throwable throws, the message is logged again without it; the
            // retry itself is not guarded.
            logger.warn(error, t);
        } catch (Throwable t2) {
            logger.warn(error);
        }
    }   

    public final void setUsePrivilegedAction(boolean usePrivilegedAction){this.usePrivilegedAction=usePrivilegedAction;}

    public final boolean isUsePrivilegedAction(){return usePrivilegedAction;}

    public final void safeError(Throwable t) {
        try {
            // The first attempt logs only the prefix plus t.toString(), and the throwable itself
            // is passed only in the fallback call.
            logger.warn(decodedString + t.toString());
        } catch (Throwable t2) {
            logger.warn(decodedString + t.toString(), t);
        }
    }

    // sets the owner only if none has been set yet
    public static final synchronized boolean claimOwner(PrivilegedActionOwner o) {
        // The class lock makes the check and the set atomic, so a later call, even with the same
        // object, returns false and leaves the owner unchanged.
        if (owner == null) {
            owner = o;
            return true;
        }
        return false;
    }


    public final void setLogger(IAgentBootLogger logger){
        this.logger=logger;
    }

    private static final String decodedString;

    static {
        decodedString = decode("");

    }

    // XORs each character with a key that repeats every 5 characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Uses the same position-modulo-5 XOR pass as the other classes, with this class's own key
        // values.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
