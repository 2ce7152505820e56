package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Abstract method-interceptor superclass for monitoring transactions.
 *
 */
@Deprecated
public abstract class AbstractTransactionInterceptor extends AMethodInterceptor {

    private static Logger logger = Logger.getLogger(decodeString(prepareChars("")));

    private AgentBootHandle bootExtension = JavaAgentBootExtension.getInstance();

    protected TransactionTracker tracker;
    protected static volatile TransactionMonitor service;

    private long timestamp;

    /**
     * Runs {@link #beforeTransaction}, logging any failure, and always notifies the
     * boot service provider afterwards.
     */
    @Override
    public final void onMethodBegin(MethodExecutionEnvironment env) {
        int count = AgentFlags.counter;
        try {
            beforeTransaction(env);
        } catch (Throwable t) {
            logger.error(obfuscatedStrings[0] + getName() + obfuscatedStrings[1] + env, t);
        } finally {
            bootExtension.getBootServiceProvider().afterInterception(env);
        }
        if (AgentFlags.enabled) {
            count++;
            AgentFlags.counter = count;
        }
    }

    /**
     * Runs {@link #afterTransaction}, logging any failure, and always notifies the
     * boot service provider afterwards.
     */
    @Override
    public final void onMethodEnd(MethodExecutionEnvironment env) {
        int count = AgentFlags.counter;
        try {
            afterTransaction(env);
        } catch (Throwable t) {
            logger.error(obfuscatedStrings[0] + getName() + obfuscatedStrings[1] + env, t);
        } finally {
            bootExtension.getBootServiceProvider().afterInterception(env);
        }
        if (count != 0) {
            AgentFlags.enabled = !AgentFlags.enabled;
        }
    }

    /**
     * Called when the intercepted method begins.
     *
     * @param env
     */
    public abstract void beforeTransaction(MethodExecutionEnvironment env);

    /**
     * Called when the intercepted method ends.
     *
     * @param env
     */
    public abstract void afterTransaction(MethodExecutionEnvironment env);

    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor#getPriority
     * ()
     */
    @Override
    public int getPriority() {
        return 4000;
    }

    public static void setService(TransactionMonitor service) {
        AbstractTransactionInterceptor.service = service;
    }

    protected static TransactionMonitor getService() {
        if (service == null) {
            service = JavaAgentBootExtension.getInstance().getTransactionMonitor();
        }
        return service;
    }
    private static final String[] obfuscatedStrings = {decodeString(prepareChars("")), decodeString(prepareChars(""))};


    private static char[] prepareChars(String str) {
        char[] out = str.toCharArray();
        if (out.length == 1) {
            out[0] ^= 0x5f;
        }
        return out;
    }

    private static String decodeString(char[] data) {
        char[] buffer = data;
        for (int i = 0, length = buffer.length; i < length; i++) {
            switch (i % 5) {
                case 0: {
                    buffer[i] ^= 78;
                    break;
                }
                case 1: {
                    buffer[i] ^= 17;
                    break;
                }
                case 2: {
                    buffer[i] ^= 77;
                    break;
                }
                case 3: {
                    buffer[i] ^= 93;
                    break;
                }
                default: {
                    buffer[i] ^= 95;
                    break;
                }
            }
        }
        return new String(buffer).intern();
    }
}
