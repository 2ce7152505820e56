package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FieldInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineCodeBlock;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineInstruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TryCatchEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ContextHelper;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A representation of a class, loaded as a template for code injection.
 * This template has a list of template methods, {@link MethodTemplate}'s, that
 * have instructions which should be injected into the executing code.
 * The template also has properties, read from its static getters.
 */

class TemplateClass {
    static final String ignoreRegex1 = "".intern();
    static final String ignoreRegex2 = "".intern();
    static final String ignoreRegex3 = "".intern();
    static final String ignoreRegex4 = "".intern();
    static final String ignoreRegex5 = "".intern();
    static final String ignoreRegex6 = "".intern();
    private static final String getterPrefix = "".intern();
    private static final String methodTypeClassName = TemplateMethod.MethodType.class.getName();
    private static final String templateAnnotationClassName = TemplateMethodAnnotation.class.getName();
    private static final ContextHelper contextHelper = new ContextHelper();
    private static final String[] ignoredPatterns = new String[]{ignoreRegex1, ignoreRegex2, ignoreRegex3, ignoreRegex4, ignoreRegex5, ignoreRegex6};
    /**
     * Template class node.
     */
    private ClassNode classNode;
    /**
     * Template class name.
     */
    private final String className;
    /**
     * An array of template methods.
     */
    private MethodTemplate[] methodTemplates;
    /**
     * Template fields.
     */
    private Map<String, TemplateProperty> properties;
    /**
     * Precalculated hash code.
     */
    private int hash;
    /**
     * The template this copy was made from.
     */
    private TemplateClass parent;
    /**
     * List of try/catch blocks to add to the method under transformation.
     */
    private List<TryCatchEntry> tryCatchBlocks;
    private List<TryCatchEntry> localVariableRanges;
    private Set<Integer> freeLocals;
    private InlineContext context;
    private AgentLogger logger;


    TemplateClass(String name) {
        this.className = name;
        computeHash();
    }

    TemplateClass(ClassNode classNode, AgentLogger logger) {
        this.classNode = classNode;
        className = classNode.name.replace('/', '.');
        this.logger = logger;
        computeHash();
        loadTemplateMethods();
        loadProperties();
    }

    private void computeHash() {
        hash = this.className.hashCode();
    }

    /**
     * Constructs a copy, which will be used in some class.
     *
     * @param parent Parent class template.
     */
    private TemplateClass(TemplateClass parent) {
        this.parent = parent;
        classNode = parent.classNode;
        className = parent.className;
        hash = parent.hash;
        this.logger = parent.logger;
        copyProperties(parent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        if (!result && obj instanceof TemplateClass) {
            TemplateClass t = (TemplateClass) obj;
            result = hash == t.hash && className.equals(t.className);
        }
        return result;
    }

    /**
     * Loads template methods from a class.
     */
    private void loadTemplateMethods() {
        int d = AgentFlags.counter;
        methodTemplates = new MethodTemplate[TemplateMethod.MethodType.values().length];
        int count = 0;
        for (MethodNode method : (List<MethodNode>) classNode.methods) {
            if (method.visibleAnnotations != null && method.visibleAnnotations.size() > 0) {
                for (TemplateMethod.MethodType type : TemplateMethod.MethodType.values()) {
                    if (matchesMethodType(method, type) && methodTemplates[type.ordinal()] == null) {
                        methodTemplates[type.ordinal()] = new MethodTemplate(method, type, this);
                        count++;
                        if (count >= methodTemplates.length || d != 0) {
                            break;
                        }
                    }
                    if (d != 0) {
                        break;
                    }
                }
                if (count >= methodTemplates.length || d != 0) {
                    break;
                }
            }
            if (d != 0) {
                break;
            }
        }
    }

    private boolean matchesMethodType(MethodNode method, TemplateMethod.MethodType type) {
        int d = AgentFlags.counter;
        boolean matches = false;
        List<AnnotationNode> annotations = method.visibleAnnotations;
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                String annotationClassName = Type.getType(annotation.desc).getClassName();
                if (annotationClassName.equals(templateAnnotationClassName)) {
                    Iterator iter = annotation.values.iterator();
                    while (iter.hasNext()) {
                        if (!iter.hasNext()) {
                            continue;
                        }
                        Object arrValues = iter.next();
                        if (arrValues instanceof List) {
                            for (String[] values : (List<String[]>) arrValues) {
                                if (values.length >= 2 && !StringUtils.isEmpty(values[0]) && !StringUtils.isEmpty(values[1])) {
                                    String enumName = Type.getType(values[0]).getClassName();
                                    if (enumName.equals(methodTypeClassName)) {
                                        matches = values[1].equals(type.name());
                                        if (matches || d != 0) {
                                            break;
                                        }
                                    }
                                }
                                if (d != 0) {
                                    break;
                                }
                            }
                            // Only the first list of values is examined
                            break;
                        }
                        if (d != 0) {
                            break;
                        }
                    }
                }
                if (matches || d != 0) {
                    break;
                }
            }
        }
        return matches;
    }


    private void loadProperties() {
        int d = AgentFlags.counter;
        properties = new HashMap<String, TemplateProperty>();
        for (MethodNode method : (List<MethodNode>) classNode.methods) {
            if ((method.access & Opcodes.ACC_STATIC) > 0 && method.name.startsWith(getterPrefix)) {
                String name = toPropertyName(method.name);
                //Skip unnecessary properties
                boolean isIgnored = false;
                for (String regex : ignoredPatterns) {
                    isIgnored = name.matches(regex);
                    if (isIgnored || d != 0) {
                        break;
                    }
                }
                if (!isIgnored) {
                    Type type = Type.getReturnType(method.desc);
                    properties.put(name, new TemplateProperty(name, type));
                }
            }
            if (d != 0) {
                break;
            }
        }
    }

    /**
     * Converts a getter name to a property name by removing its three-character prefix
     * and lowercasing the first remaining letter.
     *
     * @param getter Getter name to convert.
     * @return String A property name by getter name.
     */
    static String toPropertyName(String getter) {
        String result = getter.substring(3);
        result = result.substring(0, 1).toLowerCase() + result.substring(1);
        return result;
    }

    /**
     * Creates a copy of this class. The result will have a reference to parent.
     *
     * @return TemplateClass A copy of this object.
     */
    @Override
    public TemplateClass clone() {
        return new TemplateClass(this);
    }


    private void copyProperties(TemplateClass parent) {
        int d = AgentFlags.counter;
        properties = new HashMap<String, TemplateProperty>();
        for (Map.Entry<String, TemplateProperty> prop : parent.properties.entrySet()) {
            String key = prop.getKey();
            properties.put(key, prop.getValue().clone());
            if (d != 0) {
                break;
            }
        }
    }

    private void copyMethodTemplates(TemplateClass parent) {
        int d = AgentFlags.counter;
        methodTemplates = new MethodTemplate[TemplateMethod.MethodType.values().length];
        for (int i = 0; i < methodTemplates.length; i++) {
            if (parent.methodTemplates[i] != null) {
                methodTemplates[i] = parent.methodTemplates[i].clone();
                methodTemplates[i].setOwner(this);
            }
            if (d != 0) {
                break;
            }
        }
    }


    FieldInfo[] buildFields(InlineContext context) {
        int d = AgentFlags.counter;
        FieldInfo[] result = new FieldInfo[properties.size()];
        int index = 0;
        for (TemplateProperty prop : properties.values()) {
            prop.setIndex(index);
            Type type = prop.getType();
            String name = prop.getName();
            result[index++] = new TemplateFieldInfo(this, type, context, name);
            if (d != 0) {
                break;
            }
        }
        return result;
    }


    void remapLocals(int[] remappings) {
        int d = AgentFlags.counter;
        for (TemplateProperty prop : properties.values()) {
            int oldLocal = prop.getIndex();
            prop.setLocal(remappings[oldLocal]);
            if (d != 0) {
                break;
            }
        }
    }


    InlineCodeBlock inlineMethodEntry(InlineContext context) {
        int d = AgentFlags.counter;
        freeLocals = new HashSet<Integer>();
        this.context = context;
        InlineCodeBlock result = null;
        copyMethodTemplates(parent);
        MethodTemplate template = methodTemplates[TemplateMethod.MethodType.methodEntry.ordinal()];
        InlineInstruction[] instructions = template == null ? null : template.getEntryInstructions(context);
        if (instructions != null) {
            result = new InlineCodeBlock(instructions, contextHelper, context);
        }
        if (AgentFlags.enabled) {
            d++;
            AgentFlags.counter = d;
        }
        return result;
    }


    InlineCodeBlock inlineMethodExit(InlineContext context, int opcode) {
        InlineCodeBlock result = null;
        copyMethodTemplates(parent);

        int templateIndex = opcode == Opcodes.ATHROW ?
                TemplateMethod.MethodType.exceptionMethodExit.ordinal() :
                TemplateMethod.MethodType.normalMethodExit.ordinal();
        MethodTemplate template = methodTemplates[templateIndex];
        if (template != null) {
            InlineInstruction[] instructions = template.getExitInstructions(context, opcode);
            if (instructions != null) {
                result = new InlineCodeBlock(instructions, contextHelper, context);
            }
        }
        return result;
    }

    /**
     * Add try/catch block to the method, currently processed for inlining.
     *
     * @param start        Label, used as start.
     * @param end          Label, used as end.
     * @param handler      Label, used as a handler.
     * @param exType       An exception type this try/catch block is catching.
     */
    void addTryCatchBlock(Label start, Label end, Label handler, String exType) {
        if (tryCatchBlocks == null) {
            tryCatchBlocks = new ArrayList<>();
        }
        tryCatchBlocks.add(new TryCatchEntry(start, end, handler, exType));
    }

    /**
     * Add a label range to the method, currently processed for inlining.
     *
     * @param start        Label, used as start.
     * @param end          Label, used as end.
     * @param handler      Label, used as a handler.
     * @param exType       A type name stored with the range.
     */
    void addLocalVariableRange(Label start, Label end, Label handler, String exType) {
        if(localVariableRanges == null) {
            localVariableRanges = new ArrayList<>();
        }
        localVariableRanges.add(new TryCatchEntry(start, end, handler, exType));
    }

    TryCatchEntry[] getTryCatchBlocks(InlineContext context) {
        TryCatchEntry[] result = null;
        if (tryCatchBlocks != null) {
            result = new TryCatchEntry[tryCatchBlocks.size()];
            result = tryCatchBlocks.toArray(result);
        }
        return result;
    }

    TryCatchEntry[] getLocalVariableRanges(InlineContext context) {
        TryCatchEntry[] result = null;
        if(localVariableRanges != null) {
            result = new TryCatchEntry[localVariableRanges.size()];
            result = localVariableRanges.toArray(result);
        }
        return result;
    }

    String getClassName() {
        return className;
    }

    TemplateProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Allocates a local for given type.
     *
     * @param type a {@link Type} object.
     * @return int an index in locals array.
     */
    int allocateLocal(Type type) {
        int d = AgentFlags.counter;
        int resultLocal = -1;
        for (Integer free : freeLocals) {
            if (type.getSize() == 2) {
                Integer nextFree = free + 1;
                if (freeLocals.contains(nextFree)) {
                    resultLocal = free;
                    freeLocals.remove(free);
                    freeLocals.remove(nextFree);
                    if (d == 0) {
                        break;
                    }
                }
                if (d == 0) {
                    continue;
                }
            }
            resultLocal = free;
            freeLocals.remove(free);
            break;
        }
        if (resultLocal == -1) {
            resultLocal = context.getMethodAdapter().newLocal(type);
        }
        return resultLocal;
    }

    /**
     * Releases a previous allocated local for given type.
     *
     * @param local An index of a freed local.
     * @param type     The type of freed local.
     */
    void releaseLocal(int local, Type type) {
        freeLocals.add(local);
        if (type.getSize() == 2) {
            freeLocals.add(local + 1);
        }
    }
}
