/*
 * Counts runnables per class name, but only when a system property read through Boolean.getBoolean
 * is true. In that case the static initializer creates the counter map and a daemon Timer that
 * runs RunnableStatsTask every 15 seconds, after a first 15-second delay. Otherwise counters stays
 * null and record does nothing. The class name comes from following four fields by reflection,
 * each located by findField.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unchecked")
public class RunnableStats
{
	private static final String[] strings = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	public final static boolean enabled = Boolean.getBoolean(decode(prepare("")));
	
	private static ConcurrentHashMap<String, AtomicInteger> counters = null;

	static
	{
		if (enabled)
		{
			counters = new ConcurrentHashMap<String, AtomicInteger>();
			// Timer(true) runs as a daemon, so the periodic task does not keep the JVM alive.
			Timer timer = new Timer(true);
			timer.schedule(new RunnableStatsTask(), 15000, 15000);
		}
	}
	
    /** Counts the given runnable under the class name of the object reached
     *  through a chain of its fields, read by reflection.
     */
    static void record(Runnable runnable)
	{
		if (enabled && counters != null)
        {
			// If any step of the field chain fails, the Throwable's message becomes the key, or
			// the text null when there is no message.
			String className = taskClassName(runnable);

			AtomicInteger value = counters.get(className);
			if (value == null)
			{
				value = new AtomicInteger();
				counters.putIfAbsent(className, value);
				
				// another thread may have put its counter first, so read back
				// the one that is actually in the map
				value = counters.get(className);
			}
        
			value.incrementAndGet();
        }
	}

	private static String taskClassName(Runnable runnable) {
		try {
			// The fields are followed in the order strings[2], [3], [1], [0], and each value is
			// the object searched in the next step.
			Object p1 = getFieldValue(runnable, strings[2]);
			Object p2 = getFieldValue(p1, strings[3]);
			Object p3 = getFieldValue(p2, strings[1]);
			Object p4 = getFieldValue(p3, strings[0]);
			return p4.getClass().getName();
		} catch (Throwable t) {
			return String.valueOf(t.getMessage());
		}
	}

    private static Object getFieldValue(Object obj, String fieldName)
	throws NoSuchFieldException, IllegalAccessException
    {
    	// The field is looked up on the runtime class, so a null link throws NullPointerException,
    	// which taskClassName catches.
    	Class clazz = obj.getClass();
    	Field field = findField(clazz, fieldName, true);
    	return field.get(obj);
    }

	@SuppressWarnings("unchecked")
	private static Field findField(Class clazz, String fieldName, boolean searchSuperClasses) throws NoSuchFieldException
	{
		Field field = null;
		try
		{
			// The class's own declared fields are tried first; a SecurityException is printed and
			// treated like a missing field.
			field = clazz.getDeclaredField(fieldName);
		}
		catch (NoSuchFieldException e)
		{
			// fall through
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}

		if (field != null)
		{
			// setAccessible lets field.get read private fields.
			field.setAccessible(true);
			return field;
		}

		if (searchSuperClasses)
		{
			// Walks toward Object, and getSuperclass returns null past Object, ending the loop;
			// when AgentFlags.flowFlag is set, the loop stops after the first class.
			while (clazz != null)
			{
				try
				{
					field = clazz.getDeclaredField(fieldName);
					if (field != null && !AgentFlags.flowFlag)
					{
						break;
					}
				}
				catch (NoSuchFieldException e)
				{
					// fall through
				}

				clazz = clazz.getSuperclass();
				
				if (AgentFlags.flowFlag)
				{
					break;
				}
			}

			// the field was found neither in the class nor in a super class
			if (field == null)
			{
				throw new NoSuchFieldException();
		}
        
			field.setAccessible(true);
			return field;
	}
        
		// Reached only when searchSuperClasses is false; getDeclaredField then throws
		// NoSuchFieldException itself if the class lacks the field.
		Field f = clazz.getDeclaredField(fieldName);
		f.setAccessible(true);

		return f;
	}

	/**
	 * Expose the counters map
	 * @return the counters, or null when not enabled
	 */
	static ConcurrentHashMap getCounters()
	{
		return counters;
	}
	
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		// Only a one-character input gets an extra XOR with 'A'; longer inputs pass through
		// unchanged.
		if (cs.length == 1) {
			cs[0] = (char) ((int) cs[0] ^ 'A');
		}
		return cs;
	}
	private static String decode(char[] cs) {
		// Changes the given array in place before building the interned string.
		for (int i = 0, l = cs.length; i < l; i += 1) {
			int key;
			switch (i % 5) {
				case 0: key = 110; break;
				case 1: key = 24; break;
				case 2: key = 23; break;
				case 3: key = 13; break;
				default: key = 65; break;
			}
			cs[i] = (char) ((int) cs[i] ^ key);
		}
		return new String(cs).intern();
    }

}
