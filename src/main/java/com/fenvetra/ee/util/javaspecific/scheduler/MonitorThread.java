/*
 * A named daemon thread whose only work is running its TaskMonitor's monitor method, so it does
 * not keep the JVM from exiting.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

class MonitorThread  extends Thread
{
    private static final String threadName = decode("");
    final TaskMonitor owner;
	
	MonitorThread(TaskMonitor owner)
	{
		super(threadName);
		this.owner = owner;
        // Daemon status must be set before the thread starts, which is why the constructor sets
        // it.
        setDaemon(true);
	}

    @Override
    public void run()
    {
        owner.monitor();
    }

    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 94; break;
                case 1: key = 74; break;
                case 2: key = 77; break;
                case 3: key = 120; break;
                default: key = 50; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
