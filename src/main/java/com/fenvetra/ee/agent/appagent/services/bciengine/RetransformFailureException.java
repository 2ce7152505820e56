/*
 * Checked exception for failed class retransformation. Creating one increments the BciEngine's
 * failed-retransform counter, when the engine service and its statistics are available.
 * reportFailure separately builds a message through JmxReporter, logs it and publishes it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxReporter;
import org.apache.log4j.Logger;

public class RetransformFailureException extends Exception {

    private static final long serialVersionUID = 1L;
	/**
	 * Looked up lazily on first construction and then reused for later instances.
	 */
	private static BciEngine serviceInstance;
	private static final String[] messages = new String[] {
		"",
		""
	};
	
    /**
     * Resolves the engine by name through JavaAgentBootExtension; it may stay null if that lookup
     * returns nothing.
     */
    private static BciEngine getService(){
    	if (serviceInstance == null) {
            serviceInstance = (BciEngine)JavaAgentBootExtension.getInstance().getServiceForName(messages[1]);
        }
        return serviceInstance;
    }

    /**
     * The counter is updated only when both the service and its statistics are non-null.
     */
    public RetransformFailureException(String message) {
        super(message);
    	if(serviceInstance == null){
    		getService();
    	}
        if(serviceInstance!=null){
        BootstrapStatistics bootstrapStats = serviceInstance.getBootstrapStatistics();
        if(bootstrapStats!=null){
               bootstrapStats.incrementFailedRetransformRequest(1);
        }
        }
    }

    /**
     * Catches every Throwable, so failure reporting never raises an error to the caller; a null
     * logger simply disables the logging.
     */
    public void reportFailure(Logger logger, String className) {
    	try {
    		JmxReporter jmx =  JmxReporter.getInstance();
            String message = jmx.buildMessage(className);
            if (logger != null)
            	logger.warn(message);

            jmx.publish(message);
    	} catch (Throwable ex) {
    		if (logger != null)
    			logger.error(messages[0] + ex.toString(), ex);
    	}
    }
}
