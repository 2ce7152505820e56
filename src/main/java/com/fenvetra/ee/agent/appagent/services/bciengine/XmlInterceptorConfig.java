/*
 * Loads instrumentation points from an XML file and exposes them as a RuleSource. The constructor
 * parses the file, walks the root's child elements of one tag name and hands each one to
 * parseRule. parseRule resolves the interceptor type through InterceptorClassRegistryBoot, builds
 * a matcher with MethodMatcherFactory and wraps both in an InstrumentationPoint with optional
 * configuration. Entries that cannot be resolved are logged and skipped, so the list holds only
 * built points.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.PojoMatchTypes;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlInterceptorConfig
implements RuleSource {
    /**
     * Shared by the constructor and the static parser, and passed to MethodMatcherFactory as its
     * logger.
     */
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Filled only by the constructor; stays empty when the file is missing or parsing fails before
     * the first entry.
     */
    private List<InstrumentationPoint> rules;

    public XmlInterceptorConfig(String filename) {
        boolean flag = AgentFlags.marker;
        this.rules = new ArrayList<InstrumentationPoint>();
        // A missing file is not treated as an error: nothing is logged and the list stays empty.
        if (new File(filename).exists()) {
            LOG.info(messages[0] + filename);
            try {
                Iterator iterator = XmlUtil.getChildElements(XmlUtil.parse(new File(filename)).getDocumentElement(), messages[2]).iterator();
                while (iterator.hasNext()) {
                    InstrumentationPoint instrumentationPoint = XmlInterceptorConfig.parseRule((Element)iterator.next(), filename);
                    if (instrumentationPoint != null) {
                        this.rules.add(instrumentationPoint);
                    }
                    if (!flag) continue;
                    return;
                }
            } catch (Exception e) {
                // Any exception, from reading the file to building a point, ends the loop; points
                // added before it stay in the list.
                LOG.info(messages[1], e);
            }
        }
    }

    @Override
    public List<InstrumentationPoint> getRules() {
        // Returns the live list rather than a copy.
        return this.rules;
    }

    /**
     * Returns null after a warning when the interceptor type has no registered class name, when
     * the class element is missing, or when the interceptor class cannot be found. The first two
     * warnings format the type, the file and the missing element's name.
     */
    public static InstrumentationPoint parseRule(Element element, String filename) {
        boolean flag = AgentFlags.marker;
        String interceptorType = XmlUtil.getChildText(element, messages[7]);
        String interceptorClassName = InterceptorClassRegistryBoot.getInterceptorClassName(interceptorType);
        if (interceptorClassName == null) {
            LOG.warn(String.format(messages[4], interceptorType, filename, messages[7]));
            return null;
        }
        Element classElement = XmlUtil.getChildElement(element, messages[3]);
        if (classElement == null) {
            LOG.warn(String.format(messages[4], interceptorType, filename, messages[3]));
            return null;
        }
        // The match type comes from an attribute of the class element, while the class name is
        // that element's child text.
        POJOMatchType matchType = PojoMatchTypes.fromString(classElement.getAttribute(messages[12]));
        String className = XmlUtil.getChildText(classElement, messages[6]);
        Element methodElement = XmlUtil.getChildElement(element, messages[8]);
        String methodName = XmlUtil.getChildText(methodElement, messages[6]);
        String paramList = XmlUtil.getChildText(methodElement, messages[5]);
        String matchQualifier = XmlUtil.getChildText(methodElement, messages[10]);
        Element configElement = XmlUtil.getChildElement(element, messages[9]);
        // Parameter types are split with StringUtils.splitToList, and the match flag is always
        // false for rules from XML. The matcher is built before the interceptor class lookup, so
        // it is created even for entries dropped afterwards.
        RuleSet ruleSet = MethodMatcherFactory.createMatcher(matchType, className, methodName, XmlInterceptorConfig.splitValues(paramList), false, matchQualifier, LOG);
        Class<?> interceptorClass = MethodMatcherFactory.findInterceptorClass(interceptorClassName);
        if (interceptorClass != null) {
            InstrumentationPoint instrumentationPoint = new InstrumentationPoint(ruleSet, interceptorClass);
            // The configuration element is optional; when present, the whole element is wrapped in
            // InterceptorConfigData.
            if (configElement != null) {
                instrumentationPoint.setConfig(new InterceptorConfigData(configElement));
            }
            return instrumentationPoint;
        }
        LOG.warn(messages[11] + interceptorClassName);
        if (flag) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return null;
    }

    private static List<String> splitValues(String text) {
        return StringUtils.splitToList(text);
    }

    /**
     * Alters only a one-character input, XORing its character with 0x7C; input of any other length
     * reaches xorDecode unchanged.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 0x7C);
        }
        return chars;
    }

    // Reverses the rolling five-byte XOR applied to the string table.
    private static String xorDecode(char[] chars) {
        int keyIndex;
        char[] buffer = chars;
        int index = 0;
        int length = buffer.length;
        while (length > index) {
            char[] target = buffer;
            int position = index;
            target[position] = (char)(target[position] ^ ((keyIndex = index % 5) != 0 ? (keyIndex != 1 ? (keyIndex != 2 ? (keyIndex != 3 ? 124 : 34) : 3) : 101) : 26));
            ++index;
            length = buffer.length;
        }
        return new String(buffer).intern();
    }

    /**
     * Log texts plus XML element and attribute names, used by index in the methods above and built
     * once during class initialization.
     */
    private static final String[] messages = new String[]{XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")),
            XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")),
            XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")),
            XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars("")), XmlInterceptorConfig.xorDecode(XmlInterceptorConfig.toXorChars(""))};
}
