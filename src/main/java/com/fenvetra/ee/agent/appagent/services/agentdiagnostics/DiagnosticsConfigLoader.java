/*
 * Reads an XML file of diagnostics settings and turns each child element of its root into
 * instrumentation or settings. Class-match elements install a point that sends one matched method
 * to MemoryTrackerInterceptor through the RuleSyncer. Two other element kinds add string-match
 * rules and match holders to the engine's rule provider, and a settings element sets the poll
 * delay, poll period, stack depth and logs directory. After parsing, loadConfig replaces any
 * earlier ConfigPollTask with a new fixed-rate one. scheduleReload queues a one-shot ReloadTask,
 * which clears the synced points, calls loadConfig and then applies and commits; stop withdraws
 * all points and cancels polling.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformFailureException;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleSyncer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DiagnosticsConfigLoader {
   /**
    * Public because ReloadTask logs its reload failures through this logger.
    */
   public static final Logger logger;
   private static final String configFileName;
   private final RuleSyncer ruleSyncer;
   /**
    * Static, so it is shared by every loader instance; it is true from the moment a ReloadTask is
    * queued until a later loadConfig or stop sets it back to false.
    */
   private static boolean scheduled = false;
   /**
    * Handle of the current fixed-rate poll; null before the first successful loadConfig and after
    * stop.
    */
   private CancellableTask pollingHandle = null;
   private final BciEngine engine;
   /**
    * Static and read through getLogsDirPath; each constructor call resets it to the kernel logs
    * directory plus a fixed subdirectory, and a settings element may then override it.
    */
   private static String logsDirPath;
   /**
    * Stays 0 until a settings element gives a depth; the current value is passed as the default,
    * so text that cannot be read as a number keeps the previous depth.
    */
   private static int stackTraceDepth = 0;
   /**
    * Built once as base directory, a fixed subdirectory, then configFileName; both loadConfig and
    * scheduleReload use this path.
    */
   private final String configFilePath;
   /**
    * Indexed constants used as tag names, attribute names and log prefixes; an index change must
    * be matched at every use.
    */
   private static final String[] strings;

   public static String getLogsDirPath() {
      return logsDirPath;
   }

   public static int getStackTraceDepth() {
      return stackTraceDepth;
   }

   /**
    * The interceptor instance is bound here, before loadConfig can install any point naming
    * MemoryTrackerInterceptor.
    */
   public DiagnosticsConfigLoader(BciEngine engine, AgentContext2 context) {
      boolean flowBreak = AgentFlags.flowBreak;
      this.pollingHandle = null;
      this.engine = engine;
      this.ruleSyncer = new RuleSyncer(logger, engine, false);
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryTrackerInterceptor());
      logsDirPath = context.getKernel().getLogsDir() + File.separator + strings[2];
      this.configFilePath = context.getBaseDirectory() + File.separator + strings[1] + File.separator + configFileName;
      if (AgentFlags.flowToggle) {
         AgentFlags.flowBreak = !flowBreak;
      }

   }

   /**
    * Defaults are 15 seconds for both delay and period. A matching element without the match-type
    * attribute makes StringMatchType.valueOf throw NullPointerException, and an unknown type name
    * throws IllegalArgumentException; either one leaves this method before polling is rescheduled.
    * The method does not apply or commit the installed points itself; ReloadTask does that after
    * it returns.
    */
   public void loadConfig() throws IOException, SAXException, ParserConfigurationException {
      boolean flowBreak = AgentFlags.flowBreak;
      EngineServiceHolder serviceHolder = this.engine.getRuleProvider();
      int initialDelay = 15;
      int period = 15;

      // Only direct children of the root element are visited, in document order.
      for (Element element : XmlUtil.getChildElements(XmlUtil.parse(new File(this.configFilePath)).getDocumentElement())) {
         String tagName = XmlUtil.getTagName(element);
         Map attributes = XmlUtil.getAttributes(element);
         // Leaving this labelled block with break skips the remaining tag checks for the current
         // element.
         handled: {
            if (tagName.equals(strings[12])) {
               // The match type comes from one attribute and the pattern from another; the same
               // two attributes are read by the next two branches.
               StringMatch match = new StringMatch(StringMatchType.valueOf((String)attributes.get(strings[6])), (String)attributes.get(strings[5]));
               ClassNameMatcher classMatcher = new ClassNameMatcher(match);
               // Exactly one method matcher is added, testing for equality with a fixed method
               // name.
               classMatcher.addMethodMatcher(new MethodNameMatcher(new StringMatch(StringMatchType.EQUALS, strings[8]), false));
               InstrumentationPoint point = new InstrumentationPoint(classMatcher, MemoryTrackerInterceptor.class);
               logger.info(strings[4] + point);
               this.ruleSyncer.installPoint(point);
               // With AgentFlags.flowBreak false the element is finished here; with it true,
               // checking continues with the later tag branches.
               if (!flowBreak) {
                  break handled;
               }
            }

            if (tagName.equals(strings[19])) {
               StringMatch match = new StringMatch(StringMatchType.valueOf((String)attributes.get(strings[6])), (String)attributes.get(strings[5]));
               // The rule that is logged is a separate instance from the one added on the next
               // line.
               logger.info(strings[18] + new StringMatchRule(match));
               serviceHolder.addRule(new StringMatchRule(match));
               if (!flowBreak) {
                  break handled;
               }
            }

            if (tagName.equals(strings[15])) {
               StringMatch match = new StringMatch(StringMatchType.valueOf((String)attributes.get(strings[6])), (String)attributes.get(strings[5]));
               logger.info(strings[7] + new StringMatchHolder(match));
               serviceHolder.addMatchHolder(new StringMatchHolder(match));
               if (!flowBreak) {
                  break handled;
               }
            }

            // getIntValue and getChildText receive the current values as fallbacks, so a settings
            // element that omits a child leaves that setting unchanged.
            if (tagName.equals(strings[13])) {
               initialDelay = XmlUtil.getIntValue(element, strings[16], initialDelay);
               period = XmlUtil.getIntValue(element, strings[11], period);
               stackTraceDepth = StringUtils.toIntOrDefault(XmlUtil.getChildText(element, strings[9]), stackTraceDepth);
               String configuredLogsDir = XmlUtil.getChildText(element, strings[17]);
               // A null text means the element had no logs-directory child, so the path set in the
               // constructor or by an earlier load is kept.
               if (configuredLogsDir != null) {
                  logsDirPath = configuredLogsDir;
               }

               logger.info(strings[14] + initialDelay);
               logger.info(strings[3] + period);
               logger.info(strings[10] + logsDirPath);
            }
         }

         // When AgentFlags.flowBreak is set, only the first child element is processed.
         if (flowBreak) {
            break;
         }
      }

      // Reached only after the whole file parsed; clearing the flag lets the next scheduleReload
      // queue a new ReloadTask.
      scheduled = false;
      if (this.pollingHandle != null) {
         // cancel(false) lets a poll that is already running finish instead of interrupting it.
         this.pollingHandle.cancel(false);
      }

      // With no settings element the first poll runs after 15 seconds and then every 15 seconds.
      this.pollingHandle = AgentConfiguration.getScheduler().scheduleAtFixedRate(new ConfigPollTask(this), initialDelay, period, AgentTimeUnit.SECONDS);
   }

   /**
    * Does nothing when the file is missing. Each call logs, but only one ReloadTask is pending at
    * a time: three calls within 25 seconds queue a single reload.
    */
   public void scheduleReload() {
      if (new File(this.configFilePath).exists()) {
         logger.info(strings[0] + this.configFilePath + "");
         if (!scheduled) {
            scheduled = true;
            AgentConfiguration.getScheduler().schedule(new ReloadTask(this), 25L, AgentTimeUnit.SECONDS);
         }

      }
   }

   /**
    * Clearing the registered set and then applying and committing leaves no installed points. A
    * RetransformFailureException is reported, and the finally block still cancels polling.
    */
   public void stop() {
      scheduled = false;

      try {
         this.ruleSyncer.getRegistered().clear();
         this.ruleSyncer.apply();
         this.ruleSyncer.commit();
      } catch (RetransformFailureException failure) {
         failure.reportFailure(logger, this.getClass().getSimpleName() + strings[20]);
      } finally {
         if (this.pollingHandle != null) {
            this.pollingHandle.cancel(false);
            this.pollingHandle = null;
         }
      }

   }

   public static boolean isScheduled() {
      return scheduled;
   }

   /**
    * Package-level access for ReloadTask, which must clear, apply and commit this loader's syncer
    * around loadConfig.
    */
   static RuleSyncer getRuleSyncer(DiagnosticsConfigLoader loader) {
      return loader.ruleSyncer;
   }

   // First step of decoding the XOR-obfuscated string constants.
   private static char[] prepareChars(String value) {
      char[] chars;
      int length = (chars = value.toCharArray()).length;
      if (length == 1) {
         chars[0] ^= 90;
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
            key = 'e';
            break;
         case 1:
            key = 'j';
            break;
         case 2:
            key = '\r';
            break;
         case 3:
            key = 'H';
            break;
         default:
            key = 'Z';
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Runs once at class initialization, so configFileName, strings and logger are set before
      // any constructor or static getter can use them.
      String[] values = new String[21];
      configFileName = decodeString(prepareChars(""));
      values[0] = decodeString(prepareChars(""));
      values[1] = decodeString(prepareChars(""));
      values[2] = decodeString(prepareChars(""));
      values[3] = decodeString(prepareChars(""));
      values[4] = decodeString(prepareChars(""));
      values[5] = decodeString(prepareChars(""));
      values[6] = decodeString(prepareChars(""));
      values[7] = decodeString(prepareChars(""));
      values[8] = decodeString(prepareChars(""));
      values[9] = decodeString(prepareChars(""));
      values[10] = decodeString(prepareChars(""));
      values[11] = decodeString(prepareChars(""));
      values[12] = decodeString(prepareChars(""));
      values[13] = decodeString(prepareChars(""));
      values[14] = decodeString(prepareChars(""));
      values[15] = decodeString(prepareChars(""));
      values[16] = decodeString(prepareChars(""));
      values[17] = decodeString(prepareChars(""));
      values[18] = decodeString(prepareChars(""));
      values[19] = decodeString(prepareChars(""));
      values[20] = decodeString(prepareChars(""));
      strings = values;
      logger = Logger.getLogger(decodeString(prepareChars("")));
   }
}
