/*
 * One-shot task that ReloadTask runs for DiagnosticsConfigLoader.scheduleReload: it rebuilds the
 * loader's instrumentation from the file and syncs it, and any exception logs the error and stops
 * the loader.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.util.javaspecific.AgentTask;

class ReloadTask implements AgentTask {
   /**
    * The loader whose syncer and config file are reloaded.
    */
   final DiagnosticsConfigLoader owner;
   private static final String errorMessage;

   public void run() {
      try {
         // Clearing first means that points whose elements are no longer in the file are dropped
         // when apply runs.
         DiagnosticsConfigLoader.getRuleSyncer(this.owner).getRegistered().clear();
         this.owner.loadConfig();
         DiagnosticsConfigLoader.getRuleSyncer(this.owner).apply();
         DiagnosticsConfigLoader.getRuleSyncer(this.owner).commit();
      } catch (Exception e) {
         DiagnosticsConfigLoader.logger.error(errorMessage, e);
         // stop withdraws all points, cancels polling and resets the scheduled flag, so a later
         // scheduleReload can try again.
         this.owner.stop();
      }

   }

   /**
    * Package-private; built only with the loader that schedules it.
    */
   ReloadTask(DiagnosticsConfigLoader owner) {
      this.owner = owner;
   }

   static {
      // Decodes the error message in place, using a key that cycles over five values by position.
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
            key = '?';
            break;
         case 1:
            key = '0';
            break;
         case 2:
            key = 'S';
            break;
         case 3:
            key = 1;
            break;
         default:
            key = '1';
         }

         target[position] = (char)(current ^ key);
      }

      errorMessage = (new String(chars)).intern();
   }
}
