/*
 * Turns each class event or class-transform request into a task object and hands it to a
 * RuntimeContext scheduler with a zero-second delay, so listener work is done by the scheduler and
 * not inside the calling method. Both task classes in this package log through the single logger
 * held here, reached through the package-private getLogger.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEventHandlers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.RuntimeContext;
import org.apache.log4j.Logger;

public class ClassEventScheduler
{
    /**
     * Shared by ClassEventTask and ClassEventContextTask through getLogger; its name is built in
     * the static block below.
     */
    private static final Logger LOG;

    private final RuntimeContext scheduler;

    // logger name is stored XOR-masked with a five-key cycle
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 72; break;
                case 1: key = 54; break;
                case 2: key = 112; break;
                case 3: key = 55; break;
                default: key = 25; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LOG = Logger.getLogger(new String(chars).intern());
    }

    public ClassEventScheduler(RuntimeContext scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * Schedules a ClassEventTask, which calls onClassEvent on every listener of handlers with the
     * request.
     */
    public void scheduleClassTask(ClassContext request, ClassEventHandlers handlers)
    {
        ClassEventTask eventTask = new ClassEventTask(request, handlers);
        this.scheduler.schedule(eventTask, 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Schedules a ClassEventContextTask, which passes all four arguments to each listener's
     * onClassTransform.
     */
    public void scheduleClassTransform(ClassContext request, ClassTarget resolver, MethodContext context, ClassEventHandlers handlers)
    {
        ClassEventContextTask transformTask = new ClassEventContextTask(request, resolver, context, handlers);
        this.scheduler.schedule(transformTask, 0L, AgentTimeUnit.SECONDS);
    }

    static Logger getLogger()
    {
        return LOG;
    }
}
