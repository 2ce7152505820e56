package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.MonitorService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import org.apache.log4j.Logger;

/**
 * <p>This class has static methods for retrieving the services that are currently available.</p>
 */
public abstract class KernelServices {

    /**
     * <p>Gets the {@link BootService} with the specified name from the boot service provider of the agent.</p>
     *
     * @param serviceName Name of the service.
     * @param appLogger Logger to which error information will be emitted.
     * @return The service with the specified name, or null if it could not be retrieved.
     */
    public static BootService getBootService(final String serviceName, final Logger appLogger) {
        BootService bootService = null;
        try {
            bootService = JavaAgentBootExtension.getInstance().getBootServiceProvider().getService(serviceName);
        } catch (Throwable e) {
            if (appLogger != null) {
                appLogger.error(decodedStrings[2] + serviceName, e);
            }
        }
        return bootService;
    }


    /**
     * <p>This method will return the interface to the monitor service.</p>
     *
     * @param appLogger Logger to which error information will be emitted.
     * @return An instance of the {@link MonitorService}, or null if it could not be retrieved.
     */
    public static MonitorService getMonitorService(final Logger appLogger) {
        MonitorService monitorService = null;
        try {
            JmxService jmxService = (JmxService) getBootService(decodedStrings[0], appLogger);
            if (jmxService != null) monitorService = jmxService.getMonitorService();
        } catch (Throwable e) {
            if (appLogger != null) appLogger.error(decodedStrings[1], e);
        }
        return monitorService;
    }
    private static final String[] decodedStrings;

    static {
        String[] tmpStrings = new String[3];
        tmpStrings[0] = decode("");
        tmpStrings[1] = decode("");
        tmpStrings[2] = decode("");
        decodedStrings = tmpStrings;

    }

    // XORs each character with a key that repeats every 5 characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
