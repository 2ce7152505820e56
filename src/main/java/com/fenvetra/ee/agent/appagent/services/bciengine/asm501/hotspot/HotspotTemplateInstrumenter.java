/*
 * Decides, for each visited method, whether the hotspot templates are inlined, and supplies the
 * values those templates need. onMethodVisit first resets the per-method state, then consults
 * HotspotInstrumentationState and HotspotTransformFilter. On a match it takes a fresh transform
 * id, and it gets the method's hotspot index from HotspotDirectory. getTemplateValue and
 * addTemplateArgs hand these values to the template methods of HotspotInlineTransformerTemplate,
 * and isTransformed reports the outcome. The state lives in instance fields, so these values hold
 * only until the next onMethodVisit call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateArgument;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.InlineTemplateBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InlineMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.List;

public class HotspotTemplateInstrumenter extends InlineTemplateBase {
    private static final String templateClassName = HotspotInlineTransformerTemplate.class.getName();
    private static final String integerInternalName = Integer.class.getName().replace('.', '/');
    /**
     * Describes a static method that takes an int and returns an Integer, used with the method
     * name in messages[4].
     */
    private static final String integerDescriptor = Type.getMethodDescriptor(Type.getType(Integer.class), new Type[]{Type.INT_TYPE});
    /**
     * Set by onMethodVisit and read by the template callbacks; they are zero when the last visited
     * method was not selected.
     */
    private int transformId;
    private int hotspotIndex;
    private boolean transformed;

    public HotspotTemplateInstrumenter(BciEngine engineContext) {
        super(templateClassName, engineContext);
    }

    @Override
    public void onMethodVisit(String className, String methodName, String methodDesc, int access, InlineMethodInfo methodInfo, ClassContext classContext, AgentLogger logger) {
        boolean flag = AgentFlags.flag;
        super.onMethodVisit(className, methodName, methodDesc, access, methodInfo, classContext, logger);
        // Clearing first means a skipped or unmatched method never carries over the previous
        // method's id, index or flag.
        transformed = false; transformId = hotspotIndex = 0;
        String name = className.replace('/', '.');
        // When the shared state says to skip, the method is logged and, with flag false, left
        // untransformed.
        if (HotspotInstrumentationState.shouldSkip()) {
            logger.logWithTime(messages[3] + name + "" + methodName + messages[2]);
            if (flag) {
                AgentFlags.toggle = !AgentFlags.toggle;
                ;
            } else {
                return;
            }
        }
        // The filter receives the class loader, the class being loaded, the match rules and owner,
        // and the dotted class name with the method's name and descriptor.
        if (HotspotTransformFilter.shouldTransformationOccur(classContext.getClassLoader(), classContext.getClassName(), methodInfo.getMatchRules(), methodInfo.getMatchOwner(), name, methodName, methodDesc)) {
            // Each selected method gets a new id, and its index comes from a directory lookup by
            // class and method name.
            transformId = HotspotTransformIds.nextId();
            hotspotIndex = HotspotDirectory.getHotspotMethodIndex(name, methodName);
            transformed = true;
            if (flag) {
                ;
            } else {
                return;
            }
        }
        // Reached by unmatched methods, and with flag true by matched ones as well, which are
        // logged here.
        logger.logWithTime(messages[1] + name + "" + methodName + messages[0]);
    }

    @Override
    public Object getTemplateValue(int index, String name, TemplateMethod.MethodType methodType, Type type) {
        // For entry templates, positions 0 and 1 both get hotspotIndex when the parameter is
        // unnamed or its name matches the expected label. Exit templates get transformId at
        // position 0. Any other position yields null.
        Integer value = null;
        if (methodType == TemplateMethod.MethodType.methodEntry) {
            switch (index) {
                case 0:
                    if (name == null || name.equals(messages[6])) {
                        value = hotspotIndex;
                    }
                    break;
                case 1:
                    if (name == null || name.equals(messages[5])) {
                        value = hotspotIndex;
                    }
                    break;
            }
        } else {
            if (index == 0) {
                value = transformId;
            }
        }
        return value;
    }

    @Override
    protected void addTemplateArgs(List<TemplateArgument> arguments) {
        // Adds the hotspot index as a constant, followed by an INVOKESTATIC on java/lang/Integer,
        // whose descriptor takes an int and returns an Integer.
        arguments.add(TemplateArgument.constant(hotspotIndex));
        arguments.add(TemplateArgument.invokeMethod(Opcodes.INVOKESTATIC,
                integerInternalName, messages[4], integerDescriptor));
    }

    /**
     * True when the last onMethodVisit passed the filter.
     */
    public boolean isTransformed() {
        return transformed;
    }

    /**
     * Indexes 0 to 3 build the log lines, 4 names the Integer method, and 5 and 6 name the two
     * entry parameters.
     */
    private static final String[] messages = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal labels share one String instance.
        return new String(chars).intern();
    }
}
