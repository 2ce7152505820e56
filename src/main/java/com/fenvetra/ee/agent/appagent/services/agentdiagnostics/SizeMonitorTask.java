/*
 * Periodic task that samples the collections registered with TrackedCollection. Each run counts
 * them, computes growth per second since the previous run, sums their sizes into an integer
 * average, and logs these figures. The growth figure divides by the public static intervalSeconds,
 * so that value has to match the period the task is actually scheduled at. The results stay
 * readable through getters until the next run.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.javaspecific.TrackedCollection;
import org.apache.log4j.Logger;

import java.util.Set;

public class SizeMonitorTask implements AgentTask {
   private static final String[] messages = {
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars(""))};
   private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
   /**
    * Instance count seen by the previous run; it starts at 0, so the first growth figure is the
    * whole count divided by intervalSeconds.
    */
   private int previousSize;
   private int averageSize;
   private int totalSize;
   private double growthRate;
   public static int intervalSeconds = 60;
   public static boolean collectionEnabled = true;

   public void run() {
      boolean stopEarly = AgentFlags.flowBreak;
      this.reset();
      ReferenceMap instances = TrackedCollection.getTrackedInstances();
      int count = instances.size();
      // Floating division, so 30 collections growing to 90 over 60 seconds gives 1.0; an
      // intervalSeconds of 0 yields infinity or NaN rather than an exception.
      this.growthRate = (double)(count - this.previousSize) / (double)intervalSeconds;
      this.previousSize = count;

      // Null keys are skipped for the sum but still count in instances.size().
      for (TrackedCollection collection : (Set<TrackedCollection>)instances.keySet()) {
         if (collection != null) {
            this.totalSize += collection.size();
            // Recomputed after each element with integer division; sizes 5, 8 and 4 over three
            // instances end at 17 / 3 = 5.
            this.averageSize = this.totalSize / instances.size();
         }

         // With AgentFlags.flowBreak set at the start of the run, only the first key is summed.
         if (stopEarly) {
            break;
         }
      }

      this.logStats();
   }

   /**
    * previousSize and growthRate are not reset, because the next run's growth is computed from
    * them.
    */
   private void reset() {
      this.totalSize = 0;
      this.averageSize = 0;
   }

   public int getPreviousSize() {
      return this.previousSize;
   }

   public int getAverageSize() {
      return this.averageSize;
   }

   public int getTotalSize() {
      return this.totalSize;
   }

   public double getGrowthRate() {
      return this.growthRate;
   }

   /**
    * Logs a heading line, then the instance count, the total and the average.
    */
   private void logStats() {
      logger.info(messages[1]);
      logger.info(messages[2] + this.previousSize);
      logger.info(messages[0] + this.totalSize);
      logger.info(messages[3] + this.averageSize);
   }

   // First step of decoding the XOR-obfuscated string constants.
   private static char[] prepareChars(String value) {
      char[] chars;
      int length = (chars = value.toCharArray()).length;
      if (length == 1) {
         chars[0] ^= 4;
      }

      return chars;
   }

   // Second step: XORs every character with a key that cycles over five values.
   private static String decodeString(char[] input) {
      char[] chars;
      int length = (chars = input).length;

      for(int index = 0; length > index; ++index) {
         char key;
         char[] target = chars;
         int position = index;
         char current = chars[index];
         switch(index % 5) {
         case 0:
            key = '\t';
            break;
         case 1:
            key = 18;
            break;
         case 2:
            key = 'n';
            break;
         case 3:
            key = 'j';
            break;
         default:
            key = 4;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }

   public SizeMonitorTask() {
   }
}
