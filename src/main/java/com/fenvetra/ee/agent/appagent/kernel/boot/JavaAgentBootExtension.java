/*
 * Holds process-wide agent boot state behind a lazily created shared handle: the core agent, the
 * boot service provider and the directory from which a DTD is read. getInstance creates a
 * JavaAgentBootExtension on first use, while setInstance can install any other AgentBootHandle in
 * its place. Most accessors forward to javaAgent or bootServiceProvider. Some of them check for
 * null and return null or false before the provider is set, and the rest assume the field was
 * already assigned. defineAsDTDProvider has to run before getDTDInputStream, which reads the
 * directory and logger it stores.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.JavaAgentCore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * This class holds the logging directory, which is used to locate the DTD for
 * configuration files, together with the java agent and the boot service provider.
 */
public class JavaAgentBootExtension implements AgentBootHandle, com.fenvetra.util.org.apache.log4j.xml.IDTDProvider, DoNotObfuscate {
    /**
     * Volatile so that the unlocked read in getInstance sees an instance fully published by
     * getInstanceSync or setInstance.
     */
    private static volatile AgentBootHandle instance;  
    private volatile JavaAgentCore javaAgent;
    private volatile BootServiceProvider bootServiceProvider;
    private volatile File loggingDirectory;
    private AgentLogger logger;

    /**
     * Gets a reference to the single instance of this class.
     *
     * @return a reference to the single instance of this class.
     */
    public static AgentBootHandle getInstance() {
        // This check takes no lock, so only callers that arrive while the instance is still null
        // contend for the class lock.
        if (instance == null) {
            getInstanceSync();
        }

        return instance;
    }

    private synchronized static AgentBootHandle getInstanceSync() {
        // Checked again under the lock so that two threads that both saw null create only one
        // instance.
        if (instance == null) {
            // Lazily instantiate the Singleton.
            instance = new JavaAgentBootExtension();
        }

        return instance;
    }

    /**
     * <p>Replaces the shared instance.</p>
     *
     * @param in The instance to use from now on.
     */
    public synchronized static void setInstance(AgentBootHandle in) {
        // Any handle may be installed, including null, in which case the next getInstance call
        // creates a fresh JavaAgentBootExtension.
        instance = in;
    }

    public JavaAgentCore getJavaAgent() {
        return javaAgent;
    }

    public void setJavaAgent(JavaAgentCore javaAgent) {
        this.javaAgent = javaAgent;
    }

    public void defineAsDTDProvider(File loggingDirectory, AgentLogger logger) {
        int counter = AgentFlags.counter;
        this.loggingDirectory = loggingDirectory;
        this.logger = logger;
        // Publishes this class's name as a JVM-wide system property whose key is held in
        // decodedStrings[0].
        System.getProperties().setProperty(JavaAgentBootExtension.decodedStrings[0], this.getClass().getName());
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    public InputStream getDTDInputStream() {
        int counter = AgentFlags.counter;
        // The file name from decodedStrings[2] is resolved against loggingDirectory; if that is
        // still null, File resolves the name against the working directory.
        File dtdFile = new File(loggingDirectory, JavaAgentBootExtension.decodedStrings[2]);
        try {
            return new FileInputStream(dtdFile);
        } catch (Exception e) {
            // A missing or unreadable file is logged with the format string in decodedStrings[1],
            // and the method then returns null instead of a stream.
            logger.error(String.format(JavaAgentBootExtension.decodedStrings[1], dtdFile, e), e);
            if (counter != 0) AgentFlags.toggle = !AgentFlags.toggle;

        }
        return null;
    }

    public TransactionMonitor getTransactionMonitor() {
        // Returns null until setBootServiceProvider has supplied a provider.
        if(bootServiceProvider!=null){
            return bootServiceProvider.getTransactionMonitor();
        }
        else{
            return null;
        }
    }



    public String getInstallDir() {
        // javaAgent is not checked here or in the delegating methods below, so setJavaAgent must
        // have been called first or a NullPointerException follows.
        return javaAgent.getInstallDir();
    }

    public String getJavaAgentInstallDir() {
        return javaAgent.getJavaAgentInstallDir();
    }

    public BootServiceProvider getBootServiceProvider() {
        return bootServiceProvider;
    }

    public void setBootServiceProvider(BootServiceProvider bootServiceProvider) {
        this.bootServiceProvider = bootServiceProvider;
    }

    public BootService getServiceForName(String name){
        // Unlike getTransactionMonitor, this method has no null guard and needs a provider to be
        // set.
        return this.bootServiceProvider.getService(name);
    }

    public boolean isJava18(){
        return this.javaAgent.isJava18();
    }

    public String getDefaultLogDirectory(){
        return this.javaAgent.getDefaultLogDirectory();
    }

    public boolean isDeadlockProneJVM(){
        return this.javaAgent.isDeadlockProneJVM();
    }

    public ClassLoader getJavaAgentClassLoader(){
        // Returns the loader that defined the concrete class of the current javaAgent, not the
        // loader of this class.
        return this.javaAgent.getClass().getClassLoader();
    }


    // only an instance of this class can report that the java agent is initialized
    public static boolean isInitialized() {
        // A null instance, or a handle installed through setInstance that is not this class,
        // always reports false, because instanceof is false for null.
        if (!(instance instanceof JavaAgentBootExtension)) return false;
        JavaAgentBootExtension self = (JavaAgentBootExtension) instance;
        return self.javaAgent != null && self.javaAgent.isInitialized();
    }

    public boolean isInPreMain() {
        if (bootServiceProvider != null) {
            return bootServiceProvider.isInPreMain();
        } else {
            return false;
        }
    }

    public boolean isRunningAtJVMInit() {
        if (bootServiceProvider != null) {
            return bootServiceProvider.isRunningAtJVMInit();
        } else {
            return false;
        }
    }

    private static final String[] decodedStrings;


    static {
        // All three strings are filled once at class initialization, before any method of this
        // class can use them.
        String[] tmpStrings = new String[3];
        tmpStrings[0] = decode("");
        tmpStrings[1] = decode("");
        tmpStrings[2] = decode("");
        decodedStrings = tmpStrings;

    }

    // XORs each character with a key that repeats every 5 characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Applies XOR with a key chosen by position modulo 5; position 7, for example, gives 7 % 5
        // = 2 and uses 69. Applying the same pass twice restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
