/**
 * A small program to run under the agent (see the README): it calls a method the example configuration
 * instruments as a transaction whose two steps it times, a JDK method it instruments, one that throws, and one that
 * no rule names, then waits so the agent's periodic work can run.
 */
public class Demo {

    public static void main(String[] args) throws Exception {
        Demo demo = new Demo();
        long total = 0;
        for (int i = 1; i <= 3; i++) {
            total += demo.work(i);
        }
        // a class of the JDK, which the example configuration instruments too
        System.out.println("bits " + java.util.BitSet.valueOf(new long[] {total}));
        try {
            demo.fail();
        } catch (IllegalStateException e) {
            System.out.println("fail() threw " + e.getMessage());
        }
        System.out.println("idle() returned " + demo.idle());
        Thread.sleep(Long.getLong("demo.wait", 3000L));
        System.out.println("Demo finished, total " + total);
    }

    /** A transaction (the interceptor its rule names is a transaction interceptor) of a quick step and a slow one. */
    public long work(int n) throws InterruptedException {
        prepare();
        return compute(n);
    }

    void prepare() throws InterruptedException {
        Thread.sleep(20);
    }

    long compute(int n) throws InterruptedException {
        Thread.sleep(100);
        return (long) n * n;
    }

    public void fail() {
        throw new IllegalStateException("as planned");
    }

    public int idle() {
        return 42;
    }
}
