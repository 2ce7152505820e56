/*
 * Tells each listener of a handler set about one class event by calling onClassEvent with the
 * request and the same handler set. ClassEventScheduler creates the task and schedules it with
 * zero delay, and logging goes through that scheduler's logger. A RuntimeException from a listener
 * is logged with the class name and the loop continues, except that a nonzero
 * AgentFlags.disabledFlag ends it after the first listener.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEventHandlers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEventListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.AgentTask;

class ClassEventTask
    implements AgentTask
{
    private final ClassContext request;
    private final ClassEventHandlers handlers;
    /**
     * Put in front of the class name in both the per-listener debug line and the error line.
     */
    private static final String debugPrefix;

    // prefix is stored XOR-masked with a five-key cycle
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 24; break;
                case 1: key = 26; break;
                case 2: key = 27; break;
                case 3: key = 49; break;
                default: key = 5; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        debugPrefix = new String(chars).intern();
    }

    ClassEventTask(ClassContext request, ClassEventHandlers handlers)
    {
        this.request = request;
        this.handlers = handlers;
    }

    public void run()
    {
        int flag = AgentFlags.disabledFlag;
        for (ClassEventListener listener : this.handlers.getListeners()) {
            // The isDebugEnabled check means the message is only built when debug output is on.
            if (ClassEventScheduler.getLogger().isDebugEnabled()) {
                ClassEventScheduler.getLogger().debug(debugPrefix + this.request.getClassName() + "");
            }

            try {
                listener.onClassEvent(this.request, this.handlers);
            } catch (RuntimeException e) {
                ClassEventScheduler.getLogger().error(debugPrefix + this.request.getClassName(), e);
            }
            if (flag != 0)
                break;
        }
    }
}
