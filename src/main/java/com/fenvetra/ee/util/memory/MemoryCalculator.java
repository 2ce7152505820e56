package com.fenvetra.ee.util.memory;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the memory an object holds: the sum of {@link Instrumentation#getObjectSize(Object)} over the object and
 * every object reachable from it through instance fields and array elements, each counted once (classes are shared
 * and not counted). Fields of a package that its module does not open are opened through the instrumentation.
 * The walk stops, and the alert listeners are told, when more objects wait than the queue depth allows or more
 * fields could not be read than the error limit allows. Each measurement goes to the event listeners unless
 * reporting is off or the object is ignored.
 */
public class MemoryCalculator {

	private final Instrumentation instrumentation;
	private final List<MemoryAlertListener> alertListeners;
	private final List<ReportingMemoryListener> eventListeners;
	private volatile int maxErrors = Integer.MAX_VALUE;
	private volatile int queueDepth = Integer.MAX_VALUE;
	private volatile boolean trackingEnabled = true;
	private volatile boolean reportingEnabled = true;
	private boolean ignored;

	MemoryCalculator(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
		this.alertListeners = new CopyOnWriteArrayList<MemoryAlertListener>();
		this.eventListeners = new CopyOnWriteArrayList<ReportingMemoryListener>();
	}

	/** A calculator with the instrumentation, limits, switches and listeners of another. */
	MemoryCalculator(MemoryCalculator settings) {
		this.instrumentation = settings.instrumentation;
		this.alertListeners = settings.alertListeners;
		this.eventListeners = settings.eventListeners;
		this.maxErrors = settings.maxErrors;
		this.queueDepth = settings.queueDepth;
		this.trackingEnabled = settings.trackingEnabled;
		this.reportingEnabled = settings.reportingEnabled;
	}

	public void addAlertListener(MemoryAlertListener listener) {
		alertListeners.add(listener);
	}

	public void addEventListener(ReportingMemoryListener listener) {
		eventListeners.add(listener);
	}

	/** The number of fields that may fail to be read before a measurement stops. */
	public void setMaxErrors(int maxErrors) {
		this.maxErrors = maxErrors;
	}

	/** The number of objects that may wait to be measured before a measurement stops. */
	public void setQueueDepth(int queueDepth) {
		this.queueDepth = queueDepth;
	}

	/** Whether references are followed; without, only the object itself is measured. */
	public void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}

	public void setReportingEnabled(boolean reportingEnabled) {
		this.reportingEnabled = reportingEnabled;
	}

	/** Whether the next measurements are left out of the reports. */
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/** The bytes held by the object, named for the listeners. */
	public long calculateSize(Object root, String name, long nodeId) {
		Map<Object, Object> seen = new IdentityHashMap<Object, Object>();
		ArrayDeque<Object> queue = new ArrayDeque<Object>();
		enqueue(root, seen, queue);
		long size = 0;
		int objects = 0;
		int errors = 0;
		while (!queue.isEmpty()) {
			Object current = queue.poll();
			size += instrumentation.getObjectSize(current);
			objects++;
			if (!trackingEnabled) {
				break;
			}
			Class<?> type = current.getClass();
			if (type.isArray()) {
				if (!type.getComponentType().isPrimitive()) {
					for (Object element : (Object[]) current) {
						enqueue(element, seen, queue);
					}
				}
			} else {
				for (; type != null; type = type.getSuperclass()) {
					for (Field field : type.getDeclaredFields()) {
						if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
							try {
								open(field);
								enqueue(field.get(current), seen, queue);
							} catch (Exception e) {
								errors++;
							}
						}
					}
				}
			}
			if (queue.size() > queueDepth || errors > maxErrors) {
				for (MemoryAlertListener listener : alertListeners) {
					listener.memoryAlert(name, "stopped after " + objects + " objects (" + queue.size() + " waiting, "
							+ errors + " unreadable fields), " + size + " bytes");
				}
				break;
			}
		}
		if (reportingEnabled && !ignored) {
			for (ReportingMemoryListener listener : eventListeners) {
				listener.memoryMeasured(name, size, objects);
			}
		}
		return size;
	}

	private static void enqueue(Object value, Map<Object, Object> seen, ArrayDeque<Object> queue) {
		if (value != null && !(value instanceof Class) && seen.put(value, value) == null) {
			queue.add(value);
		}
	}

	private void open(Field field) {
		try {
			field.setAccessible(true);
		} catch (RuntimeException notOpen) {
			Module module = field.getDeclaringClass().getModule();
			if (!instrumentation.isModifiableModule(module)) {
				throw notOpen;
			}
			instrumentation.redefineModule(module, Collections.<Module>emptySet(), Collections.<String, java.util.Set<Module>>emptyMap(),
					Collections.singletonMap(field.getDeclaringClass().getPackageName(), Collections.singleton(MemoryCalculator.class.getModule())),
					Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
			field.setAccessible(true);
		}
	}
}
