package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.SimpleVerifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassInfo;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class StackMapVerifier extends SimpleVerifier {
	
	private final static Type objectType = Type.getObjectType(decode(toChars("")));
	/**
	 * Descriptor of the null type; merging it with another value yields that other value.
	 */
	private final static String nullDescriptor = decode(toChars(""));

	/**
	 * Message parts used for logging and errors.
	 */
	private final static String[] MESSAGES;

	static {
		String[] messages = new String[14];
		messages[0] = decode(toChars(""));
		messages[1] = decode(toChars(""));
		messages[2] = decode(toChars(""));
		messages[3] = decode(toChars(""));
		messages[4] = decode(toChars(""));
		messages[5] = decode(toChars(""));
		messages[6] = decode(toChars(""));
		messages[7] = decode(toChars(""));
		messages[8] = decode(toChars(""));
		messages[9] = decode(toChars(""));
		messages[10] = decode(toChars(""));
		messages[11] = decode(toChars(""));
		messages[12] = decode(toChars(""));
		messages[13] = decode(toChars(""));
		MESSAGES = messages;
	}

	/*
     * Limit maximum hierarchy to search to insure we don't traverse
     * the entire type hierarchy.
     */
    private final static int MAX_HIERARCHY_DEPTH = 50;

    /**
     * Class byte codes to analyze.
     */
    private final byte[] classBytes;

    /**
     * The class loader this class is loaded from. This classloader
     * is used to resolve types.
     *
     * @notthreadlocal
     */
    private final ClassLoader classLoader;

    /**
     * Agent logger for error handling.
     *
     * @notthreadlocal
     */
    private final AgentLogger logger;

    /**
     * Information about the analyzed class in the given classLoader.
     */
    private BciClassInfo classInfo;

    /**
     * Cache of class information.
     */
    private static ClassInfoCache hierarchyCache = ClassInfoCache.getInstance();
    
    /**
     * Raw class node used to analyze methods.
     */
    private ClassNode classNode;

    /**
     * Map of selected instructions.
     *
     * @notthreadlocal
     */
    private Map<AbstractInsnNode,Integer> selectedInstructions;

    /**
     * true if marked instruction will be checked, allows to continue
     * after instruction check failed
     */
    private boolean instructionSelected;

    StackMapVerifier(byte[] classBytes, ClassLoader loader, AgentLogger logger) {
        super(Opcodes.ASM9, null, null, null, false);
        this.classBytes = classBytes;
        this.classLoader = loader;
        this.logger = logger;
    }

    /**
     * Load class node if it is not yet loaded.
     */
    private ClassNode loadClassNode() {
        if (classNode == null) {
            ClassReader reader = new ClassReader(classBytes);
            classNode = new ClassNode();
            reader.accept(classNode, 0);
        }
        return classNode;
    }

    void verifyMethods(MethodFilter methodFilter, boolean verifyByDefault) throws AnalyzerException {
    	
        loadClassNode();
        
        if (classNode.methods == null) {
            return;
        }

        classInfo = hierarchyCache.getClassInfo(classNode, classLoader);
        
        Iterator<MethodNode> methodIter = classNode.methods.iterator();

        Analyzer analyzer = new FrameAnalyzer(this /* use this verifier */);
        
        while (methodIter.hasNext()) {
        	
            MethodNode method = methodIter.next();
            
            if (method.instructions.size() == 0 ||
                    !methodFilter.isMethodSelected(method.name, method.desc)) {
                continue;
            }
            
            try {
                if (verifyByDefault) {
                    selectInstructions(method, methodFilter);
                }

                try {
                    analyzer.analyze(classNode.name, method);
                }
                catch (AnalyzerException ae) {
                    if (instructionSelected || !verifyByDefault) {
                        throw ae; // instruction failed, rethrow error
                    }
                    else {
                        logger.writeDebugLine(MESSAGES[0] + ae.toString() + MESSAGES[9]);
                    }
                }

                logger.writeDebugLine(MESSAGES[3] + method.name + MESSAGES[4] + method.desc + MESSAGES[5] + classNode.name + MESSAGES[8]);
            } catch (AnalyzerException ae) {
                logger.warn(MESSAGES[1] + ae.toString() + MESSAGES[6] + method.name + MESSAGES[2] + method.desc + MESSAGES[7] + classInfo.describe());
                throw ae;
            }
        }
    }

    /**
     * Select instruction by given method filter. Selected instructions
     * will be stored in local map structure for quick access.
     *
     * @param method to select interested instructions
     * @param methodFilter interested instructions filter
     * @return map of selected instructions to their offsets
     */
    private Map<AbstractInsnNode,Integer> selectInstructions(MethodNode method, MethodFilter methodFilter) {
        selectedInstructions = new HashMap<AbstractInsnNode,Integer>();
        InsnList instructions = method.instructions;
        int offset = -1;

        for (Iterator it = instructions.iterator(); it.hasNext();) {
            AbstractInsnNode instruction = (AbstractInsnNode)it.next();

            // skip label, line number and frame instructions one label
            // can be used on multiple places in the method so, line
            // number and frame instruction are searchable through label
            if (!(instruction.getType() == AbstractInsnNode.LABEL ||
                    instruction.getType() == AbstractInsnNode.LINE ||
                    instruction.getType() == AbstractInsnNode.FRAME)) {
                offset++;
                if (methodFilter.isInstructionSelected(method.name,
                        method.desc, offset)) {
                    selectedInstructions.put(instruction, Integer.valueOf(offset));
                }
            }
        }
        
        return selectedInstructions;
    }

    protected boolean isInterface(Type type) {
        boolean interf = false;
        ClassDescriptor descriptor = hierarchyCache.getDescriptor(type, classLoader);
        if (null != descriptor) {
            interf = descriptor.isInterface();
        }
        return interf;
    }

    protected Type getSuperClass(Type type) {
        ClassDescriptor descriptor = hierarchyCache.getDescriptor(type, classLoader);
        if (null != descriptor) {
            ClassDescriptor superClass = (ClassDescriptor) descriptor.getSuperClass();
            return null==superClass ? null : superClass.getType();
        } else {
            return null;
        }
    }

    protected boolean isAssignableFrom(Type t1, Type t2) {
        if ((t1.getSort() == Type.ARRAY || t1.getSort() == Type.OBJECT) 
                && (t2.getSort() == Type.ARRAY || t2.getSort() == Type.OBJECT)) {
            // both types are array or object
            boolean assignableFrom = false;
            if (t1.equals(t2)) {
                assignableFrom = true;
            } else if (t1.equals(objectType)) {
                assignableFrom = true;
            } else {
                ClassDescriptor d1 = hierarchyCache.getDescriptor(t1, classLoader);
                ClassDescriptor d2 = hierarchyCache.getDescriptor(t2, classLoader);
                if (d1 != null && d2 != null) {
                    assignableFrom = d1.isUnresolved() || d2.isUnresolved() || d1.isAssignableFrom(d2);
                } else {
                    logger.writeDebugLine(MESSAGES[12] + t2.toString() + MESSAGES[11] + t1.toString() + MESSAGES[13] + (d1 == null ? t1.toString() : t2.toString()));
                }
            }
            return assignableFrom;
        } else if (t1.getSort() == Type.ARRAY || t1.getSort() == Type.OBJECT 
                || t2.getSort() == Type.ARRAY || t2.getSort() == Type.OBJECT) {
            // one of types is array or object but other is primitive so,
            // assignable must return false
            return false;
        } else {
            // invoke supper
            return super.isAssignableFrom(t1, t2);
        }

        
    }
    
    @Override
    protected Class getClass(Type type) {
    	throw new RuntimeException(MESSAGES[10]);
    }

    @Override
    public BasicValue merge(BasicValue v, BasicValue w) {
    	
        if (!v.equals(w)) {
        	
            Type t = v.getType();
            Type u = w.getType();

            if (t != null && (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY) && u != null && (u.getSort() == Type.OBJECT || u.getSort() == Type.ARRAY)) {
            	
            	/*
                 * if t is the null type then we will return u
                 */
                if (nullDescriptor.equals(t.getDescriptor())) {
                    return w;
                }

                if (nullDescriptor.equals(u.getDescriptor())) {
                    return v;
                }
                
                if (isAssignableFrom(t, u)) {
                    return v;
                }
                
                if (isAssignableFrom(u, t)) {
                    return w;
                }
                
                /*
                 * Find the first common supertype. Search by traversing directly/first
                 * all interfaces of subtype (t) and finally interfaces of all super classes of
                 * subtype (t)
                 */
                
                int i = MAX_HIERARCHY_DEPTH;
                
                while (--i > 0 && t != null) {
                	
                	if (isInterface(t)) {
                		Type[] allInterfaces = getInterfaceTypes(t);
                      	int nit = allInterfaces.length;
                      	
                      	for (int j = 0; j < nit; j++) {
                           	if (isAssignableFrom(allInterfaces[j], u)) {
                                 return newValue(allInterfaces[j]);
                           	}
                        }
                    }
                	
                    t = getSuperClass(t);
                    
                    if (t != null && isAssignableFrom(t, u)) {
                        return newValue(t);
                    }
                }
                
                return BasicValue.REFERENCE_VALUE;
            } else {
                return BasicValue.UNINITIALIZED_VALUE;
            }
        } else {
            return v;
        }
    }

    private Type[] getInterfaceTypes(Type t) {
    	Type[] allTypes = null;
        ClassDescriptor descriptor = hierarchyCache.getDescriptor(t, classLoader);
        if (descriptor != null) {
           ClassDescriptor[] allInterfaces = descriptor.getInterfaces();
           allTypes = new Type[allInterfaces.length];
           
           for (int i = 0; i < allInterfaces.length; i++) {
                    allTypes[i] = allInterfaces[i].getType();
           }
        }
        
        return allTypes;
    }

    void markInstruction(AbstractInsnNode insnNode) {
        if (selectedInstructions == null) {
            instructionSelected = false;
        } else {
            instructionSelected = selectedInstructions.get(insnNode) != null;
        }
    }
    
    /**
     * Converts an encoded string constant to characters for decoding.
     */
    private static char[] toChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) chars[0] ^= 0x26;
      return chars;
    }

    /**
     * Decodes an encoded string constant.
     */
	static private String decode(char[] chars) {
        int length = chars.length;
        
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            
            switch (i % 5) {
            case 0: key = 70; break;
            case 1: key = 125; break;
            case 2: key = 125; break;
            case 3: key = 6; break;
            default: key = 38;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

 }
