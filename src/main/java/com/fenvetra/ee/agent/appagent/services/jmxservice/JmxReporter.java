/*
 * A lazily created singleton that registers itself in the platform MBean server and sends each
 * published message as a JMX notification. publish sends nothing while publishing is switched off
 * by apply or once the limit is reached. The published count is exposed through the management
 * interface, and a separate sequence numbers the notifications.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Publishes the engine's failure messages as JMX notifications of a bean in the platform MBean server,
 * while publishing is on and at most {@code limit} of them.
 */
public class JmxReporter extends NotificationBroadcasterSupport implements JmxReporterMBean {

    private static final boolean DEFAULT_SETTING = true;
    private static final int DEFAULT_LIMIT = 100;
    private static volatile JmxReporter instance;

    private volatile boolean enabled = DEFAULT_SETTING;
    private volatile int limit = DEFAULT_LIMIT;
    private final AtomicInteger published = new AtomicInteger();
    private final AtomicLong sequence = new AtomicLong();

    /**
     * synchronized so that concurrent first calls create and register a single instance. The bean
     * name uses the package name as its domain, with the key type set to the simple class name.
     */
    public static synchronized JmxReporter getInstance() {
        if (instance == null) {
            instance = new JmxReporter();
            try {
                ManagementFactory.getPlatformMBeanServer().registerMBean(instance,
                        new ObjectName(JmxReporter.class.getPackage().getName(), "type", JmxReporter.class.getSimpleName()));
            } catch (Exception e) {
                // the reporter still works for its direct callers without the registration
            }
        }
        // The instance is returned even when registration failed, so callers always get a
        // reporter.
        return instance;
    }

    public boolean getDefaultSetting() {
        return DEFAULT_SETTING;
    }

    public int getDefaultLimit() {
        return DEFAULT_LIMIT;
    }

    public void apply(boolean enabled) {
        this.enabled = enabled;
    }

    public void apply(int limit) {
        this.limit = limit;
    }

    public String buildMessage(String className) {
        // For com.a.Foo this gives "JmxReporter: com.a.Foo".
        return JmxReporter.class.getSimpleName() + ": " + className;
    }

    public int getPublishedCount() {
        return published.get();
    }

    public void publish(String message) {
        // A limit of zero or less blocks every message; with the default limit of 100, the
        // hundred-and-first call is dropped.
        if (enabled && published.get() < limit) {
            published.incrementAndGet();
            // Sequence numbers start at 1 because incrementAndGet runs before the first use.
            sendNotification(new Notification(JmxReporter.class.getName(), this, sequence.incrementAndGet(), message));
        }
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        // Declares one notification type, the class's full name, which matches the type that
        // publish sets on each notification.
        return new MBeanNotificationInfo[] {new MBeanNotificationInfo(new String[] {JmxReporter.class.getName()},
                Notification.class.getName(), JmxReporter.class.getSimpleName())};
    }
}
