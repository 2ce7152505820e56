/*
 * Process-wide store of diagnostics switches, limits and timings, held in static atomics so any
 * thread can read or set a single value without locking. Each accessor touches one field, with no
 * compound updates, so no two fields change together atomically. The setters for enabled, started,
 * active, busy, draining, paused, maxErrors and queueDepth log the new value; the others set it
 * silently. Two methods build log strings of the current settings and limits.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsState {
   /**
    * Log prefixes for the logging setters; each setter uses its own index.
    */
   private static final String[] messages = {
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars(""))};
   private static Logger logger = Logger.getLogger(decodeString(prepareChars("")));
   private static AtomicBoolean started = new AtomicBoolean(false);
   /**
    * Starts true, unlike the other status flags, which start false.
    */
   private static AtomicBoolean ready = new AtomicBoolean(true);
   private static AtomicBoolean paused = new AtomicBoolean(false);
   private static AtomicLong sampleTime = new AtomicLong(0L);
   private static AtomicLong elapsedMillis = new AtomicLong(0L);
   private static AtomicBoolean active = new AtomicBoolean(false);
   private static AtomicBoolean busy = new AtomicBoolean(false);
   private static AtomicBoolean draining = new AtomicBoolean(false);
   private static AtomicInteger measureInterval = new AtomicInteger(0);
   private static AtomicInteger maxErrors = new AtomicInteger(0);
   private static AtomicInteger queueDepth = new AtomicInteger(0);
   private static AtomicBoolean enabled = new AtomicBoolean(false);
   private static AtomicBoolean trackingEnabled = new AtomicBoolean(true);
   private static AtomicBoolean reportingEnabled = new AtomicBoolean(true);
   /**
    * A plain static field, not an atomic one; null until setCalculatorType is called.
    */
   private static String calculatorType;

   public static boolean isEnabled() {
      return enabled.get();
   }

   public static void setEnabled(boolean value) {
      logger.info(messages[3] + value);
      enabled.set(value);
   }

   public static boolean isStarted() {
      return started.get();
   }

   public static void setStarted(boolean value) {
      logger.info(messages[0] + value);
      started.set(value);
   }

   public static void setActive(boolean value) {
      logger.info(messages[7] + value);
      active.set(value);
   }

   public static void setBusy(boolean value) {
      logger.info(messages[1] + value);
      busy.set(value);
   }

   public static void setDraining(boolean value) {
      logger.info(messages[4] + value);
      draining.set(value);
   }

   public static boolean isReady() {
      return ready.get();
   }

   public static void setReady(boolean value) {
      ready.set(value);
   }

   public static boolean isPaused() {
      return paused.get();
   }

   public static void setPaused(boolean value) {
      logger.info(messages[6] + value);
      paused.set(value);
   }

   public static long getSampleTime() {
      return sampleTime.get();
   }

   public static void setSampleTime(long value) {
      sampleTime.set(value);
   }

   public static long getElapsedMillis() {
      return elapsedMillis.get();
   }

   public static void setElapsedMillis(long value) {
      elapsedMillis.set(value);
   }

   public static boolean isActive() {
      return active.get();
   }

   public static boolean isBusy() {
      return busy.get();
   }

   public static boolean isDraining() {
      return draining.get();
   }

   public static int getMeasureInterval() {
      return measureInterval.get();
   }

   public static void setMeasureInterval(int value) {
      measureInterval.set(value);
   }

   public static int getMaxErrors() {
      return maxErrors.get();
   }

   /**
    * Besides storing the limit, this increments the shared AgentFlags.flowCounter when
    * AgentFlags.flowToggle is set.
    */
   public static void setMaxErrors(int value) {
      int counter = AgentFlags.flowCounter;
      logger.info(messages[5] + value);
      maxErrors.set(value);
      if (AgentFlags.flowToggle) {
         ++counter;
         AgentFlags.flowCounter = counter;
      }

   }

   public static String getCalculatorType() {
      return calculatorType;
   }

   public static void setCalculatorType(String value) {
      calculatorType = value;
   }

   /**
    * Besides storing the depth, this flips the shared AgentFlags.flowToggle whenever
    * AgentFlags.flowCounter is nonzero.
    */
   public static void setQueueDepth(int value) {
      int counter = AgentFlags.flowCounter;
      logger.info(messages[2] + value);
      queueDepth.set(value);
      if (counter != 0) {
         AgentFlags.flowToggle = !AgentFlags.flowToggle;
      }

   }

   public static int getQueueDepth() {
      return queueDepth.get();
   }

   public static void setTrackingEnabled(boolean value) {
      trackingEnabled.set(value);
   }

   public static void setReportingEnabled(boolean value) {
      reportingEnabled.set(value);
   }

   // The switches and the calculator type, for the log.
   public static String getCurrentSettings() {
      // With the initial values this gives "enabled=false active=false calculator=null
      // tracking=true reporting=true measure every 0".
      return "enabled=" + enabled.get() + " active=" + active.get() + " calculator=" + calculatorType
            + " tracking=" + trackingEnabled.get() + " reporting=" + reportingEnabled.get() + " measure every " + measureInterval.get();
   }

   // The limits of a measurement, for the log.
   public static String getCurrentLimits() {
      // With the initial values this gives "maxErrors=0 queueDepth=0".
      return "maxErrors=" + maxErrors.get() + " queueDepth=" + queueDepth.get();
   }

   // First step of decoding the XOR-obfuscated string constants.
   private static char[] prepareChars(String value) {
      char[] chars;
      int length = (chars = value.toCharArray()).length;
      if (length == 1) {
         chars[0] ^= 'j';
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
            key = 13;
            break;
         case 1:
            key = '5';
            break;
         case 2:
            key = 23;
            break;
         case 3:
            key = '.';
            break;
         default:
            key = 'j';
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }

   /**
    * All state is static, so instances carry nothing.
    */
   public DiagnosticsState() {
   }
}
