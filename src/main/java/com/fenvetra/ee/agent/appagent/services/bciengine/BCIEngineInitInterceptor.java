/*
 * An interceptor whose begin hook always returns null and whose end hook does nothing, so all it
 * supplies is a name and an id. The static block sets both fields once: the name by XOR-decoding a
 * string literal, and the id from the ordinal of the matching FastInterceptorClassRegistry.Id
 * constant. getName and getDescription return the same string.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class BCIEngineInitInterceptor extends AbstractInterceptor {

    private static final String interceptorName;
    private static final int interceptorId;

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] methodArgs, int callerId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object postOriginalStatement,
                                   String className, String methodName, Object[] methodArgs,
                                   Throwable error, Object preOriginalStatement,
                                   int callerId) {
    }

    /**
     * Because the id is an enum ordinal, adding or reordering Id constants changes the value
     * returned here.
     */
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorName;
    }

    static {
        // Each char is XORed with a key picked by its position mod 5 (82, 27, 87, 99, 26); for
        // example, position 3 uses key 99 and position 5 wraps back to 82.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning gives the shared pooled instance of the decoded name.
        interceptorName = new String(chars).intern();
        interceptorId = FastInterceptorClassRegistry.Id.BCIEngineInitInterceptor.ordinal();
    }
}
