/*
 * Hands one class-transform request, with its target, method context and handler set, to each
 * listener of that handler set by calling onClassTransform. ClassEventScheduler builds the task
 * and schedules it with zero delay, and this task logs through that scheduler's shared logger. A
 * RuntimeException from one listener is logged with the class name instead of propagating, and the
 * loop goes on to the next listener unless AgentFlags.disabledFlag is nonzero.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEventHandlers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.AgentTask;

class ClassEventContextTask
    implements AgentTask
{
    private final ClassContext request;
    private final ClassTarget resolver;
    private final MethodContext context;
    private final ClassEventHandlers handlers;
    /**
     * Built once at class load and placed in front of the class name in both the per-listener
     * debug line and the error line.
     */
    private static final String debugPrefix;

    // prefix is stored XOR-masked with a five-key cycle
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 42; break;
                case 1: key = 52; break;
                case 2: key = 25; break;
                case 3: key = 79; break;
                default: key = 80; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        debugPrefix = new String(chars).intern();
    }

    /**
     * Stores the four references as given, with no checks, so they must still be usable when the
     * scheduler later runs the task.
     */
    ClassEventContextTask(ClassContext request, ClassTarget resolver, MethodContext context, ClassEventHandlers handlers)
    {
        this.request = request;
        this.resolver = resolver;
        this.context = context;
        this.handlers = handlers;
    }

    public void run()
    {
        // Read once before the loop; a nonzero value ends the loop after the first listener.
        int flag = AgentFlags.disabledFlag;
        for (ClassEventListener listener : this.handlers.getListeners()) {
            // The isDebugEnabled guard keeps the message from being built when debug logging is
            // off.
            if (ClassEventScheduler.getLogger().isDebugEnabled()) {
                ClassEventScheduler.getLogger().debug(debugPrefix + this.request.getClassName() + "");
            }

            try {
                listener.onClassTransform(this.request, this.resolver, this.context, this.handlers);
            } catch (RuntimeException e) {
                ClassEventScheduler.getLogger().error(debugPrefix + this.request.getClassName(), e);
            }
            if (flag != 0)
                break;
        }
    }
}
