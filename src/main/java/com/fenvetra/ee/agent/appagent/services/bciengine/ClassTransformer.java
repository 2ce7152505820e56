/*
 * Instruments classes as they are loaded or redefined. The five-argument transform skips the
 * agent's own code and hands the class to the engine together with this transformer. The
 * four-argument transform reports new classes to the transaction monitor, selects methods by the
 * registered points' rule sets, and rewrites them with ASM. addPoint registers an interceptor
 * instance in InterceptorClassRegistryBoot under each point, and the injected bytecode later
 * reaches it through the registry by interceptor id. Rewriting first tries to inline the templates
 * of inline interceptors and falls back to plain interceptor calls; one inlining failure turns
 * inlining off for every class transformed afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InlineMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot.HotspotTemplateInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineCounterSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.util.AgentLogger;
import org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's class file transformer. For each class it evaluates the instrumentation points' rule sets at their
 * four levels (class name, class structure, method context, method selector) and, into each method they select,
 * injects calls to {@link InterceptorClassRegistryBoot} at entry and at every exit, by return or by exception, so
 * that the point's interceptor runs there. A class that no point selects is left as it is.
 */
public class ClassTransformer implements ClassFileTransformer {

    private static final Logger LOG = Logger.getLogger(ClassTransformer.class);
    /**
     * Internal name of the registry class whose static onMethodBegin and onMethodEnd the injected
     * code calls.
     */
    private static final String DISPATCH = Type.getInternalName(InterceptorClassRegistryBoot.class);
    /** Where the agent's own classes come from, and the package of its entry points, which also load on the bootstrap loader. */
    private static final CodeSource AGENT_CODE = ClassTransformer.class.getProtectionDomain().getCodeSource();
    /**
     * The registry's package with its trailing slash, here
     * com/fenvetra/ee/agent/appagent/entrypoint/bciengine/; a class name starting with it,
     * including those in subpackages, is skipped.
     */
    private static final String ENTRY_POINTS = DISPATCH.substring(0, DISPATCH.lastIndexOf('/') + 1);

    private final EngineServiceHolder holder;
    private final BciEngine engine;
    /**
     * Copy-on-write, so transforming threads iterate a stable snapshot while points are added or
     * removed; iteration follows insertion order, and equality of points decides duplicates.
     */
    private final Set<InstrumentationPoint> points = new CopyOnWriteArraySet<InstrumentationPoint>();
    /**
     * Read once into a local in transform, so a concurrent change cannot switch listeners between
     * the null check and the call.
     */
    private volatile ClassLoadListener transactionMonitor;
    /** Set when inlining a template failed: from then on, inline interceptors are only called through the interceptor path. */
    private static volatile boolean inliningFailed;

    ClassTransformer(EngineServiceHolder holder, BciEngine engine) {
        this.holder = holder;
        this.engine = engine;
    }

    /** The transformer reads the class files it needs itself, so it keeps no catalog. */
    public void setClassCatalog(BciClassProvider classCatalog) {
    }

    public void setTransactionMonitor(ClassLoadListener transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * Adds a point and creates its interceptor: an inline interceptor is called through the interceptor path where its
     * template is not inlined, and a transaction interceptor's calls are timed. A point that is already there is refused.
     */
    public void addPoint(InstrumentationPoint point) {
        // Duplicates are refused before any interceptor is created or registered.
        if (points.contains(point)) {
            throw new IllegalArgumentException(String.valueOf(point));
        }
        Class<?> interceptorClass = point.getInterceptorClass();
        // A fast instance already known for the interceptor class is used as it is; otherwise one
        // is built below.
        AMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInstance(interceptorClass);
        try {
            if (interceptor == null) {
                // An inline interceptor is wrapped so it can be called as an ordinary one, using
                // the instance the retransform manager returns for that class name and loader. Any
                // other interceptor class needs a no-argument constructor that can be called from
                // here.
                interceptor = isInline(point) ? new InlineInterceptorCall(BciRetransformManager.getInstance()
                        .getInterceptor(interceptorClass.getName(), interceptorClass.getClassLoader()))
                        : (AMethodInterceptor) interceptorClass.getDeclaredConstructor().newInstance();
            }
            // Applies to a fast instance as well as a newly built one.
            if (interceptor instanceof AbstractTransactionInterceptor) {
                interceptor = new TransactionTimer((AbstractTransactionInterceptor) interceptor, engine);
            }
            InterceptorClassRegistryBoot.register(point, interceptor);
        } catch (Exception e) {
            LOG.warn(String.valueOf(point), e);
            point.disable();
        }
        points.add(point);
    }

    /**
     * Removing by equality first lets the re-add pass the duplicate check; a point not present is
     * simply added.
     */
    public void replacePoint(InstrumentationPoint point) {
        points.remove(point);
        addPoint(point);
    }

    /** Removes a point; one that is not there is refused. */
    public void removePoint(InstrumentationPoint point) {
        if (!points.remove(point)) {
            throw new IllegalArgumentException(String.valueOf(point));
        }
    }

    public Set<InstrumentationPoint> getPoints() {
        // Returns the live set itself, not a copy, so callers see later additions and removals.
        return points;
    }

    /** Called when a transform on the worker pool took too long (BciTransformer counts it): the class is left as it is. */
    public void handleTimeout(String className, ClassLoader loader, Class<?> classBeingRedefined) {
        LOG.warn(className);
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null tells the JVM to leave the class unchanged. Because && binds tighter than
        // ||, a class is skipped when it comes from the agent's own code source or when its name
        // starts with the registry's package.
        if (protectionDomain != null && AGENT_CODE.equals(protectionDomain.getCodeSource())
                || className != null && className.startsWith(ENTRY_POINTS)) {
            return null;
        }
        // Every class past this filter is handed to the engine together with this transformer.
        return engine.transform(this, loader, className, classBeingRedefined, classfileBuffer);
    }

    /** Rewrites the class, or returns null when no point selects any of its methods. */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer) {
        // Classes without a name, classes of the agent's own loaders, and those the holder says to
        // skip are left unchanged and are not counted.
        if (className == null || loader instanceof IAgentClassLoader || holder.shouldSkipClass(className, loader)) {
            return null;
        }
        String externalName = className.replace('/', '.');
        ClassLoadListener monitor = transactionMonitor;
        // Only first loads are reported; a redefinition of an already loaded class is not reported
        // again.
        if (monitor != null && classBeingRedefined == null) {
            monitor.onClassLoaded(externalName);
        }
        BCIEngineCounterSink counters = engine.getCounterSink();
        // Counted before the interface check, so interfaces and annotation types count as loads
        // even though they are never rewritten.
        counters.recordClassLoads(1);
        ClassReader reader = new ClassReader(classfileBuffer);
        // An annotation type also carries ACC_INTERFACE, so the mask leaves both kinds unchanged.
        if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION)) != 0) {
            return null;
        }
        Set<InstrumentationPoint> selecting = new HashSet<InstrumentationPoint>();
        Map<String, List<InstrumentationPoint>> selected = select(loader, className, classBeingRedefined, classfileBuffer, reader, selecting);
        if (selected.isEmpty()) {
            return null;
        }
        // Recorded before rewriting, so the class is listed as instrumented even if a rewrite
        // below throws.
        ClassNameMatcher.recordInstrumented(externalName, selecting);
        byte[] rewritten = null;
        // Inlining is tried only when some selecting point is inline and no earlier class made it
        // fail. Any throwable sets the static flag for good, and this class is then rewritten
        // again from the same reader without inlining.
        if (!inliningFailed && selecting.stream().anyMatch(ClassTransformer::isInline)) {
            try {
                rewritten = rewrite(reader, loader, className, selected, new HotspotTemplateInstrumenter(engine));
            } catch (Throwable t) {
                inliningFailed = true;
                LOG.warn(className, t);
            }
        }
        if (rewritten == null) {
            rewritten = rewrite(reader, loader, className, selected, null);
        }
        counters.recordClassTransforms(1);
        // Counts methods, not points: a method that two points select counts once.
        counters.recordMethodTransforms(selected.size());
        if (engine.getLogRotator() != null) {
            engine.getLogRotator().logWithTime(className + ' ' + selected.keySet());
        }
        return rewritten;
    }

    /** Rewrites the selected methods; with an instrumenter, the template of their inline points is inlined. */
    private byte[] rewrite(ClassReader reader, ClassLoader loader, String className,
            Map<String, List<InstrumentationPoint>> selected, HotspotTemplateInstrumenter instrumenter) {
        // Frames are computed from scratch because the injected locals and handler change them;
        // computing them needs common superclasses, which HierarchyWriter finds from class files.
        ClassWriter writer = new HierarchyWriter(reader, loader);
        // EXPAND_FRAMES is required because AdviceAdapter, through LocalVariablesSorter, only
        // accepts expanded frames when it adds locals.
        reader.accept(new Injector(writer, className, selected, instrumenter, new ClassContext(loader, className),
                engine.getLogRotator()), ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    private static boolean isInline(InstrumentationPoint point) {
        // Decided by the interceptor class alone: a point is inline when its interceptor class
        // implements IInlineInterceptor.
        return IInlineInterceptor.class.isAssignableFrom(point.getInterceptorClass());
    }

    /** The methods (name + descriptor) the points select, with those points; the points are added to selecting. */
    private Map<String, List<InstrumentationPoint>> select(ClassLoader loader, String className, Class<?> classBeingRedefined,
            byte[] bytes, ClassReader reader, Set<InstrumentationPoint> selecting) {
        Map<String, List<InstrumentationPoint>> selected = new HashMap<String, List<InstrumentationPoint>>();
        ClassContext context = new ClassContext(loader, className);
        ClassTarget target = null;
        List<InstrumentationPoint> matching = new ArrayList<InstrumentationPoint>();
        // First pass: each point's class-level rules decide whether it can apply to this class at
        // all.
        for (InstrumentationPoint point : points) {
            RuleSet rules = point.getRuleSet();
            // The primary rule sees only the class name and loader, so it filters cheaply before
            // any class structure is built. A point is also skipped when InterceptorClassFilter
            // reports this class for the point's interceptor class.
            if (point.isDisabled() || !rules.getPrimary().matches(context)
                    || InterceptorClassFilter.isInterceptorClass(className, point.getInterceptorClass().getName())) {
                continue;
            }
            // The target is built lazily, at most once per class and only after some primary rule
            // matched. A redefined class is described from its Class object, a new one from its
            // bytes.
            if (target == null) {
                target = classBeingRedefined != null ? new ClassTarget(classBeingRedefined, false, engine)
                        : new ClassTarget(className, bytes, loader, engine);
            }
            if (rules.getSecondary().evaluate(context, target)) {
                matching.add(point);
            }
        }
        // When no point passes the class-level rules, the class file is not parsed again.
        if (matching.isEmpty()) {
            return selected;
        }
        ClassNode classNode = new ClassNode();
        // SKIP_CODE suffices because selection needs only access flags, names, descriptors,
        // signatures, exceptions, annotations and parameter names.
        reader.accept(classNode, ClassReader.SKIP_CODE);
        for (MethodNode method : classNode.methods) {
            // Abstract and native methods have no body to wrap, and static initializers are never
            // selected; constructors can be.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || method.name.equals("<clinit>")) {
                continue;
            }
            MemberDescriptor member = describe(method);
            MethodContext methodContext = methodContext(className, member, method);
            for (InstrumentationPoint point : matching) {
                RuleSet rules = point.getRuleSet();
                if (rules.getTertiary().evaluate(context, target, methodContext) && rules.getMethodSelector().matches(member)) {
                    // The key is name plus descriptor, for example run()V, so overloads stay
                    // apart; Injector.visitMethod looks up the same key.
                    String key = method.name + method.desc;
                    if (!selected.containsKey(key)) {
                        selected.put(key, new ArrayList<InstrumentationPoint>());
                    }
                    // Points are listed per method in the order of the first pass, which is
                    // insertion order; this becomes the order of the onMethodBegin calls.
                    selected.get(key).add(point);
                    selecting.add(point);
                }
            }
        }
        return selected;
    }

    private static MemberDescriptor describe(MethodNode method) {
        List<AnnotationDescriptor> annotations = new ArrayList<AnnotationDescriptor>();
        if (method.visibleAnnotations != null) {
            for (AnnotationNode annotation : method.visibleAnnotations) {
                // Only runtime-visible annotations are seen. A descriptor such as Lcom/x/Y;
                // becomes the name com.x.Y.
                annotations.add(new AnnotationDescriptor(Type.getType(annotation.desc).getClassName()));
            }
        }
        String[] exceptions = new String[method.exceptions.size()];
        for (int i = 0; i < exceptions.length; i++) {
            exceptions[i] = method.exceptions.get(i).replace('/', '.');
        }
        // Constructors get an empty name, so a method selector meets them under that empty name.
        // The generic signature is used when present, and the plain descriptor otherwise.
        return new MemberDescriptor(method.access, (method.access & Opcodes.ACC_STATIC) != 0,
                method.name.equals("<init>") ? "" : method.name, method.desc,
                method.signature != null ? method.signature : method.desc, exceptions,
                annotations.toArray(new AnnotationDescriptor[annotations.size()]));
    }

    private static MethodContext methodContext(String className, MemberDescriptor member, MethodNode method) {
        Type[] arguments = Type.getArgumentTypes(method.desc);
        String[] parameterTypes = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            parameterTypes[i] = arguments[i].getClassName();
        }
        MethodContext.Parameter[] parameters = null;
        // Parameter names come from the MethodParameters attribute. When it is missing or its
        // count differs from the descriptor's, no names are given; for example,
        // (ILjava/lang/String;)V still yields the types int and java.lang.String.
        if (method.parameters != null && method.parameters.size() == arguments.length) {
            parameters = new MethodContext.Parameter[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                parameters[i] = new MethodContext.Parameter(method.parameters.get(i).name);
            }
        }
        return new MethodContext(className, member, parameterTypes, parameters);
    }

    /**
     * Rewrites the selected methods of a class: with an instrumenter, the template of a method's inline points is
     * inlined where the instrumenter takes the method; every other point's interceptor is called.
     */
    private static final class Injector extends ClassVisitor {
        private final String internalName;
        private final Map<String, List<InstrumentationPoint>> selected;
        private final HotspotTemplateInstrumenter instrumenter;
        private final ClassContext context;
        private final AgentLogger logger;

        Injector(ClassVisitor next, String internalName, Map<String, List<InstrumentationPoint>> selected,
                HotspotTemplateInstrumenter instrumenter, ClassContext context, AgentLogger logger) {
            super(Opcodes.ASM9, next);
            this.internalName = internalName;
            this.selected = selected;
            this.instrumenter = instrumenter;
            this.context = context;
            this.logger = logger;
        }

        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // The next visitor is obtained first so every method is still written, selected or
            // not.
            MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
            List<InstrumentationPoint> points = selected.get(name + descriptor);
            if (points == null) {
                return next;
            }
            List<InstrumentationPoint> inline = new ArrayList<InstrumentationPoint>();
            List<Integer> ids = new ArrayList<Integer>();
            for (InstrumentationPoint point : points) {
                // Without an instrumenter, either in the plain rewrite or in the fallback after a
                // failure, inline points are handled like any other point, by id.
                if (instrumenter != null && isInline(point)) {
                    inline.add(point);
                } else {
                    ids.add(point.getInterceptorId());
                }
            }
            if (!inline.isEmpty()) {
                instrumenter.onMethodVisit(internalName, name, descriptor, access, new InlineMethodInfo(inline, internalName),
                        context, logger);
                // If the instrumenter takes the method, its template wraps the visitor; otherwise
                // this method's inline points fall back to interceptor calls by id.
                if (instrumenter.isTransformed()) {
                    next = instrumenter.inline(next);
                } else {
                    for (InstrumentationPoint point : inline) {
                        ids.add(point.getInterceptorId());
                    }
                }
            }
            // When both apply, Interception is ahead of the inlining visitor in the chain, so the
            // code it emits passes through the template visitor before reaching the writer.
            return ids.isEmpty() ? next : new Interception(next, access, name, descriptor, internalName.replace('/', '.'), ids);
        }
    }

    /**
     * Calls {@code onMethodBegin} for each interceptor at entry (after the super constructor call in a constructor),
     * {@code onMethodEnd} with the return value before each return, and {@code onMethodEnd} with the exception in a
     * handler that covers the whole body and throws the exception on.
     */
    private static final class Interception extends AdviceAdapter {
        private final String className;
        private final String methodName;
        private final List<Integer> ids;
        /**
         * Placed after all onMethodBegin calls, so the catch-all range starts there and does not
         * cover the begin calls.
         */
        private final Label bodyStart = new Label();
        /**
         * Local slot holding each interceptor's onMethodBegin result, which is passed back to that
         * interceptor's onMethodEnd.
         */
        private final int[] environments;

        Interception(MethodVisitor next, int access, String name, String descriptor, String className, List<Integer> ids) {
            super(Opcodes.ASM9, next, access, name, descriptor);
            this.className = className;
            this.methodName = name;
            this.ids = ids;
            this.environments = new int[ids.size()];
        }

        protected void onMethodEnter() {
            // Each call pushes the id, this (or null in a static method), the class name, the
            // method name and the boxed arguments, matching the registry's onMethodBegin
            // descriptor.
            for (int i = 0; i < ids.size(); i++) {
                push(ids.get(i));
                if ((methodAccess & ACC_STATIC) != 0) {
                    visitInsn(ACONST_NULL);
                } else {
                    loadThis();
                }
                push(className);
                push(methodName);
                loadArgArray();
                invokeStatic(Type.getObjectType(DISPATCH), new org.objectweb.asm.commons.Method("onMethodBegin",
                        "(ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;"));
                // newLocal allocates a slot beyond the method's own locals, which
                // LocalVariablesSorter keeps apart from the original numbering.
                environments[i] = newLocal(Type.getType(Object.class));
                storeLocal(environments[i]);
            }
            visitLabel(bodyStart);
        }

        protected void onMethodExit(int opcode) {
            // Throws are left to the catch-all handler emitted in visitMaxs, so an explicit athrow
            // is not reported here as well.
            if (opcode == ATHROW) {
                return;
            }
            Type returnType = Type.getReturnType(methodDesc);
            // Ends run in reverse order of begins, so the interceptor that began last ends first.
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (returnType.getSort() == Type.VOID) {
                    visitInsn(ACONST_NULL);
                } else {
                    // The return value is duplicated and boxed so that one copy goes to
                    // onMethodEnd while the original stays for the return instruction.
                    dup(returnType);
                    box(returnType);
                }
                end(i, false);
            }
        }

        private void dup(Type type) {
            // A long or double takes two stack slots and needs dup2.
            if (type.getSize() == 2) {
                dup2();
            } else {
                dup();
            }
        }

        /** With the return value (or null) on the stack, calls onMethodEnd for interceptor i. */
        private void end(int i, boolean thrown) {
            // The value is parked in a fresh local so the id and environment can be pushed under
            // it, in argument order.
            int value = newLocal(Type.getType(Object.class));
            storeLocal(value);
            push(ids.get(i));
            loadLocal(environments[i]);
            // On a throw, the call gets a null result and the exception as its error; on a return,
            // it gets the value and a null error.
            if (thrown) {
                visitInsn(ACONST_NULL);
                loadLocal(value);
            } else {
                loadLocal(value);
                visitInsn(ACONST_NULL);
            }
            invokeStatic(Type.getObjectType(DISPATCH), new org.objectweb.asm.commons.Method("onMethodEnd",
                    "(ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V"));
        }

        public void visitMaxs(int maxStack, int maxLocals) {
            Label handler = new Label();
            // The range covers everything from bodyStart up to the handler, including the code
            // injected before returns; the handler itself is outside the range.
            visitTryCatchBlock(bodyStart, handler, handler, "java/lang/Throwable");
            visitLabel(handler);
            for (int i = ids.size() - 1; i >= 0; i--) {
                // The exception stays on the stack throughout: each end call consumes a duplicate,
                // and the original is rethrown afterwards.
                dup();
                end(i, true);
            }
            visitInsn(ATHROW);
            // Called last, so maxima and frames are computed over the added handler too.
            super.visitMaxs(maxStack, maxLocals);
        }
    }

    /** Finds the common superclass of two types from their class files, without loading any class. */
    private static final class HierarchyWriter extends ClassWriter {
        private final ClassLoader loader;

        HierarchyWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        /**
         * Example, when the class files can be read: for java/util/ArrayList and
         * java/util/LinkedList, ArrayList's ancestors are ArrayList, AbstractList,
         * AbstractCollection and Object. LinkedList's chain then reaches AbstractList first, so
         * AbstractList is returned.
         */
        protected String getCommonSuperClass(String type1, String type2) {
            Set<String> ancestors = ancestors(type1);
            if (ancestors.contains(type2)) {
                return type2;
            }
            for (String type : ancestors(type2)) {
                if (ancestors.contains(type) && !isInterface(type)) {
                    return type;
                }
            }
            // Reached when no shared non-interface ancestor is found, which can also happen when a
            // class file cannot be read.
            return "java/lang/Object";
        }

        /** The type and its superclasses, nearest first. */
        private Set<String> ancestors(String type) {
            Set<String> ancestors = new LinkedHashSet<String>();
            for (String t = type; t != null; ) {
                ancestors.add(t);
                ClassReader reader = read(t);
                // An unreadable class file ends the chain there, so the set may stop short of
                // Object.
                t = reader == null ? null : reader.getSuperName();
            }
            return ancestors;
        }

        private boolean isInterface(String type) {
            ClassReader reader = read(type);
            return reader != null && (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        }

        private ClassReader read(String type) {
            String resource = type + ".class";
            // With no loader, the class is looked up among the system loader's resources; a
            // missing resource or a read error yields null.
            try (InputStream in = loader != null ? loader.getResourceAsStream(resource)
                    : ClassLoader.getSystemResourceAsStream(resource)) {
                return in == null ? null : new ClassReader(in);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
