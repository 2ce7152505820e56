/*
 * Finds a DiagnosticsService for a ServiceContext in two steps. It first asks the boot extension's
 * service provider. When there is no extension or no provider, or the provider returns null, it
 * loads a class named by a constant through this class's loader and constructs it with a
 * ServiceContext argument. Exceptions from loading or constructing propagate to the caller, and
 * the result is null only when both steps yield nothing.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootServiceProvider;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.ServiceContext;

public abstract class DiagnosticsServiceLocator {
   /**
    * Fully qualified name of the fallback implementation, set once in the static block.
    */
   private static final String serviceClassName;
   /**
    * Captured once at class initialization; may be null, in which case every call uses the
    * reflective fallback.
    */
   private static final AgentBootHandle bootExtension;

   public static DiagnosticsService getService(ServiceContext context) throws Exception {
      DiagnosticsService service = null;
      if (bootExtension != null) {
         BootServiceProvider provider;
         if ((provider = bootExtension.getBootServiceProvider()) != null) {
            service = provider.createDiagnosticsService(context);
         }
      }

      if (service == null) {
         service = loadService(context);
      }

      return service;
   }

   // Falls back to instantiating the service class reflectively from this class loader.
   private static DiagnosticsService loadService(ServiceContext context) throws Exception {
      ClassLoader classLoader;
      DiagnosticsService service = null;
      // A null class loader means the bootstrap loader, and the method then returns null instead
      // of loading.
      if ((classLoader = DiagnosticsServiceLocator.class.getClassLoader()) != null) {
         Class serviceClass = classLoader.loadClass(serviceClassName);
         // The target class needs a public or otherwise reachable constructor that takes exactly
         // one ServiceContext.
         service = (DiagnosticsService)ReflectionUtil.construct(serviceClass, new Class[]{ServiceContext.class}, context);
      }

      return service;
   }

   static {
      // Decodes the class name in place with a key that cycles over five values by position, then
      // interns it.
      char[] encoded = "".toCharArray();
      int length = encoded.length;
      char[] chars = encoded;

      for(int index = 0; length > index; ++index) {
         char key;
         char[] target = chars;
         int position = index;
         char current = chars[index];
         switch(index % 5) {
         case 0:
            key = 14;
            break;
         case 1:
            key = 75;
            break;
         case 2:
            key = ')';
            break;
         case 3:
            key = 'u';
            break;
         default:
            key = 'i';
         }

         target[position] = (char)(current ^ key);
      }

      serviceClassName = (new String(chars)).intern();
      bootExtension = JavaAgentBootExtension.getInstance();
   }
}
