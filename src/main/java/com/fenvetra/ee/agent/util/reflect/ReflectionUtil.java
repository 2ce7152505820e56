/*
 * Static reflection helpers that test a class's supertypes, interfaces and annotations by name or
 * StringMatch, read and write fields, look up and invoke methods, and evaluate dotted member paths
 * against an object. Results are memoised in static maps keyed by Class, several of them built
 * with weak keys or values. A failed field or method lookup is cached as fieldSentinel or
 * methodSentinel, so a repeat request for the same key reports to the boot service and throws the
 * shared cachedFieldError or cachedMethodError without redoing the reflection. Path evaluation
 * runs evaluate, then splitPath, then evaluatePathSteps, which resolves each part through
 * findMember and invokes it with values from parseParams.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.InternalAgentError;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.logging.SimpleAgentLogger;
import com.fenvetra.ee.util.reflect.MethodKey;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Every member is static apart from one unused-by-methods instance field, so callers use the class
 * directly. NO_PARAM_TYPES and NO_PARAM_VALUES are not declared here and come from the
 * ReflectionBase hierarchy, as does INDEX_PARAM_TYPES, which evaluateChain names through
 * ReflectionBase.
 */
public class ReflectionUtil extends ReflectionBase {

    /**
     * Singleton handle fetched once at class load; reportToBootService is its only user, and that
     * runs each time a cached lookup failure is hit again.
     */
    private static final AgentBootHandle bootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Upper bound on the widened parameter signatures that collectSupertypeSignatures builds,
     * which also bounds the getMethod or getDeclaredMethod attempts in findMethodBySignature.
     * Without it a method with several deep-hierarchy parameters would yield a combinatorial
     * number of candidates.
     */
    private static final int MAX_SIGNATURES = 10;

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Outer key is the Class the method was looked up on, compared by identity; the inner map
     * (built in invokeCached) goes from a MethodKey of name plus parameter type names to the
     * Method, or to methodSentinel for a recorded miss, and holds its values weakly.
     */
    private static ConcurrentMap<Class, ReferenceMap<MethodKey, Method>> methodCache;

    /**
     * Per class, maps a single path part to the Field or Method that findMember resolved, or to
     * notFoundMarker when resolution failed, so the next evaluation of the same part on the same
     * class skips the search.
     */
    private static ReferenceMap<Class, ReferenceMap<String, Object>> evaluationCache;

    /**
     * Keyed by the whole path part, including the method name and parentheses; parseParams fills
     * this and paramValueCache together, so both always hold an entry for the same key once either
     * is populated by it.
     */
    private static Map<String, Class[]> paramTypeCache;

    private static Map<String, Object[]> paramValueCache;

    /**
     * Maps a full path string to its split parts; clearCaches leaves this map untouched, so
     * entries persist until the JVM unloads the class.
     */
    private static Map<String, String[]> pathCache;

    /**
     * Inner map key is the field name for a lookup in the class alone, or the name plus '/' when
     * superclasses are searched; values are the Field or fieldSentinel. getPublicFieldValue shares
     * the bare-name keys with the non-searching getFieldValue path.
     */
    private static ConcurrentMap<Class, ConcurrentMap<String, Field>> fieldCache;

    /**
     * Holds the full transitive interface-name set per class computed by getAllInterfaceNames,
     * whereas interfaceCache below holds only the directly implemented names from
     * getInterfaceNames.
     */
    private static ReferenceMap<Class, String[]> interfaceNameCache;

    private static ReferenceMap<Class, String[]> interfaceCache;

    private static ReferenceMap<Class, String[]> superNameCache;

    /**
     * Volatile so that the logger swapped in by resetLogger becomes visible to threads already
     * running these helpers.
     */
    private static volatile AgentLogger logger;

    // cached in place of a method that could not be found
    private static Method methodSentinel;

    // cached in place of a field that could not be found
    private static Field fieldSentinel;

    /**
     * A single exception instance thrown every time a cached field miss is hit, which avoids
     * building a new exception and message on each repeated failure.
     */
    private static ReflectionException cachedFieldError;

    private static ReflectionException cachedMethodError;

    /**
     * Weak keys and weak values, so a cached entry can vanish once the Method or its annotation
     * array is no longer held elsewhere; getMethodAnnotations simply recomputes it.
     */
    private static ReferenceMap<Method, Annotation[]> methodAnnotationCache;

    /**
     * Maps an annotation type to its declared methods, which are its attribute accessors; the
     * annotation attribute readers consult it before matching the annotation's name.
     */
    private static ReferenceMap<Class<? extends Annotation>, Method[]> annotationMethodCache;

    /**
     * Filled by getAllFields; the cached Field objects are the ones made accessible there, so that
     * flag carries over to later calls.
     */
    private static Map<Class, Field[]> declaredFieldCache;

    /**
     * Kept small by getSimpleClassName, which empties the whole map once it reaches
     * MAX_NAME_CACHE_SIZE entries.
     */
    private static final ReferenceMap<Class<?>, String> simpleNameCache;

    private static final int MAX_NAME_CACHE_SIZE = 1000;

    /**
     * Keys are weak, values strong; each value is a list of weak references, so the Annotation
     * objects themselves may be collected while the list stays cached, and dereferenceAll filters
     * the cleared ones out.
     */
    private static final ReferenceMap<Class<?>, List<WeakReference<Annotation>>> inheritedAnnotationCache;

    private static final ReferenceMap<Class<?>, List<WeakReference<Annotation>>> declaredAnnotationCache;

    /**
     * Message fragments and names used throughout the class, read only by index; each entry is
     * produced at class load by passing its input through encodeChars and then decodeString.
     */
    private static final String[] strings = {
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))
    };

    static {
        // The string table is declared above this block, so Java's textual-order initialisation
        // has already filled it; the logger creation and exception messages below read it, and
        // would fail if the table were moved after this block.
        methodCache = new ReferenceMap<Class, ReferenceMap<MethodKey, Method>>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        evaluationCache = new ReferenceMap<Class, ReferenceMap<String, Object>>();
        paramTypeCache = new ConcurrentHashMap<String, Class[]>();
        paramValueCache = new ConcurrentHashMap<String, Object[]>();
        pathCache = new ConcurrentHashMap<String, String[]>();
        fieldCache = new ReferenceMap<Class, ConcurrentMap<String, Field>>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        interfaceNameCache = new ReferenceMap<Class, String[]>();
        interfaceCache = new ReferenceMap<Class, String[]>();
        superNameCache = new ReferenceMap<Class, String[]>();
        logger = new SimpleAgentLogger(strings[61]);
        // Cleared first and assigned inside the try below, so a failure there leaves both null
        // before the IllegalStateException aborts class initialisation.
        methodSentinel = null;
        fieldSentinel = null;
        cachedFieldError = new ReflectionException(strings[124], true);
        cachedMethodError = new ReflectionException(strings[125], true);
        methodAnnotationCache = new ReferenceMap<Method, Annotation[]>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
        annotationMethodCache = new ReferenceMap<Class<? extends Annotation>, Method[]>(ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.WEAK);
        declaredFieldCache = new ReferenceMap<Class, Field[]>(32, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
        simpleNameCache = new ReferenceMap<Class<?>, String>();
        inheritedAnnotationCache = new ReferenceMap<Class<?>, List<WeakReference<Annotation>>>(ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.STRONG);
        declaredAnnotationCache = new ReferenceMap<Class<?>, List<WeakReference<Annotation>>>(ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.STRONG);
        try {
            // Any real member works as a marker because caches are compared with ==, and
            // getDeclaredMethods and getDeclaredFields hand out fresh copies, so no lookup result
            // is ever the same object as these sentinels.
            methodSentinel = ReflectionUtil.class.getDeclaredMethods()[0];
            fieldSentinel = ReflectionUtil.class.getDeclaredFields()[0];
            // Any exception here, including an index error if the arrays were empty, is rethrown
            // as IllegalStateException, which makes class initialisation fail rather than leaving
            // the sentinels unusable.
            if (fieldSentinel == null || methodSentinel == null) {
                throw new IllegalStateException(strings[126]);
            }
        } catch (Exception e) {
            logger.debug(decodeString(encodeChars("")), e);
            throw new IllegalStateException(e);
        }
    }

    private static void noOp() {

    }

    private static String defaultName = decodeString(encodeChars(""));

    /**
     * Replaces the simple logger with a Log4j-backed adapter under the same logger name taken from
     * the string table.
     */
    public static void resetLogger() {
        logger = new LogAdapter(Logger.getLogger(strings[61]));
    }

    /**
     * Clears the method, field, evaluation, parameter and class annotation caches only; the path,
     * interface-name, simple-name, declared-field and method-annotation caches keep their entries.
     */
    public static void clearCaches() {
        methodCache.clear();
        fieldCache.clear();
        evaluationCache.clear();
        paramTypeCache.clear();
        paramValueCache.clear();
        inheritedAnnotationCache.clear();
        declaredAnnotationCache.clear();
    }

    public static String classNameOf(Object object) {
        return getClassName(object.getClass());
    }

    /**
     * Checks the cache first; an array is handled by recursing on its component type and appending
     * a suffix from the string table, and the array's own name is never cached. A normal name is
     * cached via putIfAbsent after the size check. When getSimpleName throws InternalError, the
     * name is rebuilt from the binary name: with enclosing class a.Outer and name a.Outer$Inner,
     * the substring is $Inner and trimInnerName yields Inner; a class with no enclosing class
     * returns its full name.
     */
    public static String getSimpleClassName(Class<?> cls) {
        String simpleName = simpleNameCache.get(cls);
        if (simpleName != null) {
            return simpleName;
        }
        if (cls.isArray()) {
            return getSimpleClassName(cls.getComponentType()) + strings[46];
        }
        try {
            simpleName = cls.getSimpleName();
            if (simpleNameCache.entryCount() >= MAX_NAME_CACHE_SIZE) {
                simpleNameCache.clear();
            }

            simpleNameCache.putIfAbsent(cls, simpleName);

            return simpleName;
        } catch (InternalError e) {
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[45] + cls.getName() + "");
                sb.append(strings[47]);
                logger.debug(sb.toString(), e);
            }
            Class<?> parent = cls.getEnclosingClass();
            if (parent == null) {
                return cls.getName();
            }
            return trimInnerName(cls.getName().substring(parent.getName().length()));
        }
    }

    /**
     * Handles the part of a binary name after its enclosing class. A leading '$' followed by
     * digits is dropped with the digits, so $1Local gives Local and $12 gives nothing after the
     * digits; otherwise the text after the last '$' is kept, so A$B$C gives C, and a name with no
     * '$' is returned unchanged.
     */
    protected static String trimInnerName(String innerName) {
        int length = innerName.length();
        if (length >= 1 && innerName.charAt(0) == '$') {
            int i = 1;
            while (i < length && Character.isDigit(innerName.charAt(i))) {
                i++;
            }
            return innerName.substring(i);
        }
        int dollarIndex = innerName.lastIndexOf('$');
        if (dollarIndex == -1) {
            return innerName;
        }
        return innerName.substring(dollarIndex + 1);
    }

    public static String getClassName(Class<?> cls) {
        return cls.getName();
    }

    /**
     * Chains through protection domain, code source and location with no null checks, so a class
     * lacking any of them makes this throw NullPointerException.
     */
    public static String getCodeLocation(Class cls) {
        return cls.getProtectionDomain().getCodeSource().getLocation().toString();
    }

    /**
     * Checks the class's own name, then every transitive interface from getAllInterfaceNames, then
     * each superclass name; the first hit returns true.
     */
    public static boolean hasSupertypeNamed(Class clazz, String typeName) {
        if (clazz.getName().equals(typeName))
            return true;

        if (hasAnyInterfaceNamed(clazz, typeName))
            return true;

        if (hasAncestorNamed(clazz, typeName))
            return true;

        return false;
    }

    /**
     * Only interfaces the class itself declares are checked; those of superclasses and
     * super-interfaces are not.
     */
    public static boolean hasInterfaceNamed(Class clazz, String interfaceName) {
        String[] interfaceNames = getInterfaceNames(clazz);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (interfaceName.equals(interfaceNames[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the superclass chain and checks each class's directly declared interfaces, but does
     * not descend into an interface's own super-interfaces.
     */
    public static boolean hasSuperInterfaceNamed(Class clazz, String interfaceName) {
        Class cls = clazz;
        while (cls != null) {
            String[] interfaceNames = getInterfaceNames(cls);
            for (int i = 0; i < interfaceNames.length; i++) {
                if (interfaceName.equals(interfaceNames[i])) {
                    return true;
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    public static boolean hasSuperInterfaceMatching(Class clazz, StringMatch match) {
        Class cls = clazz;
        while (cls != null) {
            String[] interfaceNames = getInterfaceNames(cls);
            for (int i = 0; i < interfaceNames.length; i++) {
                if (match.matchString(interfaceNames[i])) {
                    return true;
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    /**
     * A miss computes the names from getInterfaces and stores them with a plain put, so two racing
     * callers may both compute, storing equal arrays.
     */
    private static String[] getInterfaceNames(Class clazz) {
        String[] names = interfaceCache.get(clazz);
        if (names == null) {
            Class[] interfaces = clazz.getInterfaces();
            names = new String[interfaces.length];
            for (int i = 0, n = interfaces.length; i < n; i++) {
                names[i] = interfaces[i].getName();
            }
            interfaceCache.put(clazz, names);
            return names;
        }
        else {
            return names;
        }
    }

    public static boolean hasInterfaceMatching(Class clazz, StringMatch match) {
        String[] interfaceNames = getInterfaceNames(clazz);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (match.matchString(interfaceNames[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAnyInterfaceNamed(Class clazz, String name) {
        String[] interfaceNames = getAllInterfaceNames(clazz);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (interfaceNames[i].equals(name))
                return true;
        }
        return false;
    }

    public static String[] getAllInterfaceNames(Class clazz) {
        String[] names = interfaceNameCache.get(clazz);
        if (names == null) {
            LinkedHashSet<String> allNames = new LinkedHashSet<String>();
            if (clazz.isInterface()) {
                collectInterfaces(clazz, allNames);
            }
            else {
                collectSuperInterfaces(clazz, allNames);
            }
            names = allNames.toArray(new String[allNames.size()]);
            interfaceNameCache.put(clazz, names);
        }
        return names;
    }

    /**
     * The loop stops once the current class has no superclass, so the class at the top of the
     * chain is not visited; for class C extending Object only C's interfaces are collected.
     */
    private static void collectSuperInterfaces(Class clazz, LinkedHashSet<String> allNames) {
        Class cls = clazz;
        while (cls.getSuperclass() != null) {
            Class[] interfaces = cls.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                allNames.add(interfaces[i].getName());
                collectInterfaces(interfaces[i], allNames);
            }
            cls = cls.getSuperclass();
        }
    }

    /**
     * Recurses through each super-interface; an interface reached by two routes is visited twice,
     * but the set keeps a single copy of its name.
     */
    private static void collectInterfaces(Class clazz, LinkedHashSet<String> allNames) {
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class iface = interfaces[i];
            allNames.add(iface.getName());
            collectInterfaces(iface, allNames);
        }
    }

    public static boolean matchesAnyInterface(Class clazz, StringMatch match) {
        String[] interfaceNames = getAllInterfaceNames(clazz);
        for (int i = 0, n = interfaceNames.length; i < n; i++) {
            if (match.matchString(interfaceNames[i]))
                return true;
        }
        return false;
    }

    /**
     * Argument order follows isAssignableFrom on the ancestor, so the result is also true when
     * clazz and ancestor are the same class.
     */
    public static boolean isSubtypeOf(Class clazz, Class ancestor) {
        return ancestor.isAssignableFrom(clazz);
    }

    /**
     * Looks only at the immediate superclass; a class with no superclass returns false without
     * evaluating the name.
     */
    public static boolean hasSuperclassNamed(Class clazz, String superclassName) {
        return (clazz.getSuperclass() != null && clazz.getSuperclass().getName().equals(superclassName));
    }

    public static boolean superclassMatches(Class cls, StringMatch match) {
        return cls.getSuperclass() != null && match.matchString(cls.getSuperclass().getName());
    }

    /**
     * Tests each proper superclass up the chain, never the class's own name, and stops at the
     * first match.
     */
    public static boolean anySuperclassMatches(Class cls, StringMatch match) {
        Class c = cls;
        while (c != null && c.getSuperclass() != null) {
            if (match.matchString(c.getSuperclass().getName()))
                return true;
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Recursion ends with false at the top of the chain or when the current class's name equals
     * the first string table entry. Only superclass names are compared, so a class never counts as
     * its own ancestor.
     */
    public static boolean hasAncestorNamed(Class clazz, String superclassName) {
        if (clazz.getSuperclass() == null || clazz.getName().equals(strings[0])) {
            return false;
        }

        else if (clazz.getSuperclass().getName().equals(superclassName)) {
            return true;
        }
        else {
            return hasAncestorNamed(clazz.getSuperclass(), superclassName);
        }
    }

    /**
     * Same walk as hasAncestorNamed, but the superclass name is tested with the matcher; the name
     * check on the class itself comes before the null-superclass check.
     */
    public static boolean hasAncestorMatching(Class clazz, StringMatch match) {
        if (clazz.getName().equals(strings[0])) {
            return false;
        }
        Class parent = clazz.getSuperclass();
        if (parent == null) {
            return false;
        }
        if (match.matchString(parent.getName())) {
            return true;
        }
        else {
            return hasAncestorMatching(clazz.getSuperclass(), match);
        }
    }

    public static boolean isSubclassOf(Class cls, Class ancestor) {
        return ancestor.isAssignableFrom(cls);
    }

    /**
     * Uses declared annotations only, so an inherited annotation present on a superclass is not
     * seen here.
     */
    public static boolean hasAnnotationNamed(Class clazz, String annotationName) {
        List<Annotation> annotations = getDeclaredAnnotationList(clazz);
        for (Annotation a : annotations) {
            if (a.annotationType().getName().equals(annotationName))
                return true;
        }
        return false;
    }

    /**
     * Walks the superclass chain itself and checks each class's declared annotations, so it finds
     * annotations whatever their retention-inheritance setting, provided they are visible at run
     * time.
     */
    public static boolean hasInheritedAnnotationNamed(Class clazz, String annotationName) {
        Class cls = clazz;
        while (cls != null) {
            List<Annotation> annotations = getDeclaredAnnotationList(cls);
            for (Annotation a : annotations) {
                if (a.annotationType().getName().equals(annotationName)) {
                    return true;
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    /**
     * For each class up the chain, annotations whose type name equals one of two string table
     * entries have an attribute read through getValue, which calls the no-argument method of that
     * name on the annotation and expects a Class array. Any exception, such as a
     * ClassCastException from an unexpected attribute type, is logged and turns the result into
     * false.
     */
    public static boolean annotationTargetMatches(Class cls, StringMatch stringMatcher) {
        try {
            Class c = cls;
            while (c != null) {
                Annotation[] annotations = getAnnotationArray(c);
                for (int i = 0; i < annotations.length; i++) {
                    String annotationName = annotations[i].annotationType().getName();
                    if (annotationName.equals(strings[76])
                            || annotationName.equals(strings[77])) {

                        Class[] classes = (Class[]) getValue(annotations[i], strings[79]);

                        if (classes != null) {
                            for (Class _class : classes) {
                                if (stringMatcher.matchString(_class.getName()))
                                    return true;
                            }
                        }
                    }
                }
                c = c.getSuperclass();
            }
            return false;
        } catch (Exception e) {
            logger.error(strings[78], e);
            return false;
        }
    }

    private static List<Annotation> getDeclaredAnnotationList(Class clazz) {
        return getDeclaredAnnotationsList(clazz);
    }

    public static boolean hasAnnotationMatching(Class clazz, StringMatch match) {
        List<Annotation> annots = getDeclaredAnnotationList(clazz);
        for (Annotation a : annots) {
            if (match.matchString(a.annotationType().getName()))
                return true;
        }
        return false;
    }

    /**
     * Compares annotation types by name, so an annotation type loaded by a different class loader
     * still matches. getAnnotations includes inherited annotations, and the recursion then moves
     * to the superclass, ending with false on null or Object.
     */
    public static boolean hasAnnotationType(Class clazz, Class annotationType) {
        if (null == clazz)
            return false;

        if (isObjectClass(clazz))
            return false;

        List<Annotation> annots = getAllAnnotationList(clazz);
        for (Annotation a : annots) {
            if (a.annotationType().getName().equals(annotationType.getName())) {
                return true;
            }
        }
        return hasAnnotationType(clazz.getSuperclass(), annotationType);
    }

    private static boolean isObjectClass(Class clazz) {
        return clazz == Object.class;
    }

    /**
     * Wraps the name in an EQUALS StringMatch so the exact-name and pattern variants share one
     * recursion.
     */
    public static boolean hasInheritedAnnotation(Class clazz, String annotationName) {
        return hasInheritedAnnotationMatching(clazz, new StringMatch(StringMatchType.EQUALS, annotationName));
    }

    /**
     * Stops at null or Object; otherwise checks all annotations of the class, including inherited
     * ones, then recurses on the superclass.
     */
    public static boolean hasInheritedAnnotationMatching(Class clazz, StringMatch match) {
        if (clazz == null || isObjectClass(clazz)) {
            return false;
        }
        List<Annotation> annots = getAllAnnotationList(clazz);
        for (Annotation a : annots) {
            if (match.matchString(a.annotationType().getName()))
                return true;
        }
        return hasInheritedAnnotationMatching(clazz.getSuperclass(), match);
    }

    private static List<Annotation> getAllAnnotationList(Class clazz) {
        return getCachedAnnotations(clazz, ReflectionUtil.AnnotationType.ALL_ANNOTATIONS, inheritedAnnotationCache);
    }

    private static List<Annotation> getDeclaredAnnotationsList(Class clazz) {
        return getCachedAnnotations(clazz, ReflectionUtil.AnnotationType.DECLARED_ANNOTATIONS, declaredAnnotationCache);
    }

    /**
     * A miss reads the annotations, caches weak references to them, and returns a list view of the
     * fresh array; a class with no annotations caches an empty list so the lookup is not repeated.
     * A hit rebuilds the list from the weak references, returning only annotations whose
     * references are still live.
     */
    private static List<Annotation> getCachedAnnotations(Class clazz, ReflectionUtil.AnnotationType type,
            Map<Class<?>, List<WeakReference<Annotation>>> cache) {
        List<Annotation> annotationList;
        List<WeakReference<Annotation>> annotationRefList = cache.get(clazz);
        if (annotationRefList == null) {
            Annotation[] annotations;
            if (type == ReflectionUtil.AnnotationType.ALL_ANNOTATIONS) {
                annotations = clazz.getAnnotations();
            }
            else {
                annotations = clazz.getDeclaredAnnotations();
            }
            if (annotations.length > 0) {
                annotationList = Arrays.<Annotation> asList(annotations);
                annotationRefList = new LinkedList<WeakReference<Annotation>>();
                for (Annotation annotation : annotations) {
                    annotationRefList.add(new WeakReference<Annotation>(annotation));
                }

                cache.put(clazz, annotationRefList);

            }
            else {
                annotationList = Collections.emptyList();
                cache.put(clazz, Collections.<WeakReference<Annotation>> emptyList());
            }
        }
        else {

            if (annotationRefList.size() > 0) {
                annotationList = dereferenceAll(annotationRefList);
            }
            else {
                annotationList = Collections.emptyList();
            }

        }
        return annotationList;

    }

    /**
     * Builds a new list each call and skips references the collector has cleared, so the result
     * can be shorter than the cached reference list.
     */
    private static <E> List<E> dereferenceAll(List<WeakReference<E>> annotationRefList) {
        List<E> annotationList;
        annotationList = new LinkedList<E>();
        for (WeakReference<E> ref : annotationRefList) {
            E a = ref.get();
            if (a != null) {
                annotationList.add(a);
            }
        }
        return annotationList;
    }

    /**
     * Scans the declared annotations of the object's runtime class; the first annotation with the
     * given type name that has an accessor with the given attribute name is invoked. The result is
     * null when no such annotation or attribute exists, and an attribute accessor that throws is
     * reported with its underlying cause rather than the reflective wrapper.
     */
    public static Object getAnnotationAttribute(Object obj, String annotationName, String attributeName)
            throws ReflectionException {
        Annotation[] annotations = getAnnotationArray(obj.getClass());
        for (int i = 0, n = annotations.length; i < n; i++) {
            Annotation a = annotations[i];
            Method[] methods = getDeclaredMethodsCached(a.annotationType());
            if (a.annotationType().getName().equals(annotationName)) {
                for (Method m : methods) {
                    if (m.getName().equals(attributeName)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(a);
                        } catch (IllegalAccessException e) {
                            throw new ReflectionException(strings[2] + annotationName
                                    + strings[3] + obj.getClass().getName() + "", e);
                        } catch (InvocationTargetException e) {
                            throw new ReflectionException(strings[2] + annotationName + strings[1] + ""
                                    + obj.getClass().getName() + strings[4], e.getTargetException());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getAnnotationAttribute but over the method's declared annotations, which come
     * from the weak methodAnnotationCache.
     */
    public static Object getMethodAnnotationAttribute(Method method, String annotationName, String attributeName)
            throws ReflectionException {
        Annotation[] annotations = getMethodAnnotations(method);
        for (int i = 0, n = annotations.length; i < n; i++) {
            Annotation a = annotations[i];
            Method[] methods = getDeclaredMethodsCached(a.annotationType());
            if (a.annotationType().getName().equals(annotationName)) {
                for (Method m : methods) {
                    if (m.getName().equals(attributeName)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(a);
                        } catch (IllegalAccessException e) {
                            throw new ReflectionException(strings[2] + annotationName + strings[3]
                                    + method.getName() + "", e);
                        } catch (InvocationTargetException e) {
                            throw new ReflectionException(strings[2] + annotationName + strings[1] + ""
                                    + method.getClass().getName() + strings[4], e.getTargetException());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the attribute from the first annotation, in declared order, whose type name is in
     * the set; later matching annotations are ignored.
     */
    public static Object getAnnotationAttributeFromSet(Object obj, Set<String> annotationNames, String attributeName)
            throws ReflectionException {
        Annotation[] annotations = getAnnotationArray(obj.getClass());
        for (int i = 0, n = annotations.length; i < n; i++) {
            Annotation a = annotations[i];
            Method[] methods = getDeclaredMethodsCached(a.annotationType());
            if (annotationNames.contains(a.annotationType().getName())) {
                for (Method m : methods) {
                    if (m.getName().equals(attributeName)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(a);
                        } catch (IllegalAccessException e) {
                            throw new ReflectionException(strings[18] + annotationNames + strings[1] + ""
                                    + obj.getClass().getName() + "", e);
                        } catch (InvocationTargetException e) {
                            throw new ReflectionException(strings[17] + annotationNames + strings[1] + ""
                                    + obj.getClass().getName() + strings[4], e.getTargetException());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves up the superclass chain until an attribute is found; annotation attributes can never
     * be null, so a null result here means no class in the chain carried a matching annotation and
     * attribute.
     */
    public static Object getInheritedAnnotationAttribute(Class clazz, Set<String> annotationNames, String attributeName)
            throws ReflectionException {
        Class cls = clazz;
        Object attribute = null;
        while (cls != null && attribute == null) {
            attribute = getAnnotationAttributeOf(cls, annotationNames, attributeName);
            cls = cls.getSuperclass();
        }
        return attribute;
    }

    private static Object getAnnotationAttributeOf(Class cls, Set<String> annotationNames, String attributeName)
            throws ReflectionException {
        Annotation[] annotations = getAnnotationArray(cls);
        for (int i = 0, n = annotations.length; i < n; i++) {
            Annotation a = annotations[i];
            Method[] methods = getDeclaredMethodsCached(a.annotationType());
            if (annotationNames.contains(a.annotationType().getName())) {
                for (Method m : methods) {
                    if (m.getName().equals(attributeName)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(a);
                        } catch (IllegalAccessException e) {
                            throw new ReflectionException(strings[18] + annotationNames + strings[1] + ""
                                    + cls.getName() + "", e);
                        } catch (InvocationTargetException e) {
                            throw new ReflectionException(strings[17] + annotationNames + strings[1] + ""
                                    + cls.getName() + strings[4], e.getTargetException());
                        }
                    }
                }
            }
        }
        return null;

    }

    /**
     * Loads with initialisation, so static initialisers of the class run; a null target object is
     * passed because the field is static, and superclasses are searched.
     */
    public static Object getStaticFieldValue(String className, ClassLoader loader, String fieldName)
            throws ReflectionException {
        try {
            Class theClass = Class.forName(className, true, loader);
            return getFieldValue(theClass, null, fieldName, true);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(strings[110] + className + strings[109] + fieldName + "", e);
        }

    }

    /**
     * Does not use fieldCache, so each call repeats the field search; findField already makes the
     * field accessible before the set.
     */
    public static void setFieldValue(Object object, String fieldName, Object value, boolean searchSuper)
            throws ReflectionException {

        try {
            Field field = findField(object.getClass(), fieldName, searchSuper);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException e) {
            throw new ReflectionException(strings[20] + fieldName +
                    strings[3] + object.getClass().getName() + strings[19], e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(strings[21] + fieldName + strings[3] + object.getClass().getName() + "", e);
        }

    }

    /**
     * getField finds public fields only, including those inherited from superclasses and
     * interfaces.
     */
    public static void setPublicField(Object object, String fieldName, Object value) throws ReflectionException {
        try {
            Field field = object.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException e) {
            throw new ReflectionException(strings[20] + fieldName + strings[3] + object.getClass().getName() + strings[19],
                                        e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(strings[21] + fieldName + strings[3] + object.getClass().getName() + "", e);
        }
    }

    /**
     * Looks only in the object's runtime class, not its superclasses, because searchSuper defaults
     * to false.
     */
    public static Object getFieldValue(Object object, String fieldName) throws ReflectionException {
        return getFieldValue(object.getClass(), object, fieldName);
    }

    /**
     * Searches superclasses, logs only exceptions that do not report themselves as quiet, and
     * returns null on failure. The unchecked cast means a wrong expected type surfaces as a
     * ClassCastException at the caller's assignment.
     */
    public static <T> T getFieldValueQuietly(Logger log, Object target, String fieldName) {
        Object result = null;
        try {
            result = getFieldValue(target, fieldName, true);
        } catch (ReflectionException re) {
            if (!re.isQuiet()) {
                log.error(String.format(strings[22], fieldName), re);
            }
        }
        return (T) result;
    }

    public static Object getFieldValue(Object object, String fieldName, boolean searchSuper)
            throws ReflectionException {
        return getFieldValue(object.getClass(), object, fieldName, searchSuper);
    }

    public static Object getFieldValue(Class clazz, Object object, String fieldName) throws ReflectionException {
        return getFieldValue(clazz, object, fieldName, false);
    }

    public static Object getPublicFieldValue(Object object, String fieldName) throws ReflectionException {
        return getPublicFieldValue(object.getClass(), object, fieldName);
    }

    /**
     * The putIfAbsent followed by get makes racing threads all end up with the same inner map. The
     * inner map uses bare field names as keys, the same keys as getFieldValue without superclass
     * search, so an entry or sentinel stored by either call is seen by the other.
     */
    public static Object getPublicFieldValue(Class clazz, Object object, String fieldName) throws ReflectionException {
        ConcurrentMap<String, Field> fields = fieldCache.get(clazz);

        if (fields == null) {
            fieldCache.putIfAbsent(clazz, new ReferenceMap<String, Field>(16, ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK));
            fields = fieldCache.get(clazz);
        }
        Field field = fields.get(fieldName);
        try {

            // This check sits inside the try, but the cached exception is a ReflectionException,
            // which none of the catches below handle, so it propagates unchanged.
            if (field == fieldSentinel) {
                reportToBootService(InternalAgentError.INTERNAL_ERROR);
                if (logger.isTraceEnabled())
                    logger.trace(strings[49]
                            + fieldName +
                            strings[3] + clazz.getName() + strings[19]);
                throw cachedFieldError;
            }

            if (field == null) {
                field = clazz.getField(fieldName);
                if (!field.isAccessible())
                    field.setAccessible(true);
                // If another thread cached the field first, its instance is used, keeping one
                // Field per key in the map.
                Field old = fields.putIfAbsent(fieldName, field);
                if (old != null)
                    field = old;
            }
            return field.get(object);
        } catch (NoSuchFieldException e) {
            // Each failure stores the sentinel under the key, so later calls for this class and
            // field fail fast through cachedFieldError.
            fields.putIfAbsent(fieldName, fieldSentinel);
            throw new ReflectionException(strings[49] + fieldName
                    + strings[3] + clazz.getName() + strings[19], e);
        } catch (IllegalAccessException e) {
            fields.putIfAbsent(fieldName, fieldSentinel);
            throw new ReflectionException(strings[48] + fieldName + strings[3] + clazz.getName() + "", e);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from Field.get usually means the object is not an
            // instance of the declaring class; the message then names both class loaders to expose
            // a loader mismatch.
            String msg = "";
            if (field != null && object != null) {
                msg = strings[52] + field.getDeclaringClass().getClassLoader() + strings[50]
                        + object.getClass().getClassLoader();
            }
            fields.putIfAbsent(fieldName, fieldSentinel);
            throw new ReflectionException(strings[51]
                    + fieldName + strings[3] + clazz.getName() + strings[4] + msg, e);
        }
    }

    /**
     * The core cached read: resolve the inner map for the class, check for a recorded miss,
     * otherwise find, cache and read the field. The sentinel check happens before the try so
     * cachedFieldError is not caught by the handlers below.
     */
    public static Object getFieldValue(Class clazz, Object object, String fieldName, boolean searchSuper)
            throws ReflectionException {
        ConcurrentMap<String, Field> fields = fieldCache.get(clazz);
        // a lookup through the superclasses caches apart from one in the class alone ('/' is in no field name)
        String key = searchSuper ? fieldName + '/' : fieldName;

        if (fields == null) {
            fieldCache.putIfAbsent(clazz, new ReferenceMap<String, Field>(16, ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK));
            fields = fieldCache.get(clazz);
        }
        Field field = fields.get(key);

        if (field == fieldSentinel) {
            reportToBootService(InternalAgentError.INTERNAL_ERROR);
            if (logger.isTraceEnabled())
                logger.trace(strings[20]
                        + fieldName +
                        strings[3] + clazz.getName() + strings[111]);
            throw cachedFieldError;
        }

        try {
            if (field == null) {
                // findField makes the field accessible, and the cached Field keeps that flag for
                // later reads.
                field = findField(clazz, fieldName, searchSuper);
                Field old = fields.putIfAbsent(key, field);
                if (old != null)
                    field = old;
            }
            return field.get(object);
        } catch (NoSuchFieldException e) {
            // Both branches cache the sentinel; they differ only in the message fragment, which
            // tells whether superclasses were searched.
            if (searchSuper) {
                fields.putIfAbsent(key, fieldSentinel);
                throw new ReflectionException(strings[20] + fieldName
                        + strings[3] + clazz.getName() + strings[111], e);
            }
            else {
                fields.putIfAbsent(key, fieldSentinel);
                throw new ReflectionException(strings[20] + fieldName
                        + strings[3] + clazz.getName() + strings[19], e);
            }
        } catch (IllegalAccessException e) {
            fields.putIfAbsent(key, fieldSentinel);
            throw new ReflectionException(strings[21] + fieldName + strings[3] + clazz.getName() + "", e);
        } catch (IllegalArgumentException e) {
            String msg = "";
            if (field != null && object != null) {
                msg = strings[52] + field.getDeclaringClass().getClassLoader() + strings[50]
                        + object.getClass().getClassLoader();
            }
            fields.putIfAbsent(key, fieldSentinel);
            throw new ReflectionException(strings[51]
                    + fieldName + strings[3] + clazz.getName() + strings[4] + msg, e);
        }
    }

    /**
     * With searchSuper the most derived declaration wins, so a subclass field hides a same-named
     * field in a superclass; no match anywhere throws a NoSuchFieldException without a message.
     * Without searchSuper only the class itself is searched and getDeclaredField's own exception
     * propagates.
     */
    public static Field findField(Class clazz, String fieldName, boolean searchSuper) throws NoSuchFieldException {
        Field field = null;
        if (searchSuper) {
            Class cls = clazz;
            while (cls != null) {
                try {
                    field = cls.getDeclaredField(fieldName);
                    if (field != null)
                        break;
                } catch (NoSuchFieldException e) {
                }
                cls = cls.getSuperclass();
            }
            if (field == null) {
                throw new NoSuchFieldException();
            }
            field.setAccessible(true);
            return field;
        }
        else {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        }
    }

    /**
     * Treats the whole expression as the name of a public or declared no-argument method on the
     * object's runtime class.
     */
    public static Object evaluateExpression(Object object, String expression) throws ReflectionException {
        return callMethod(object, expression, NO_PARAM_TYPES, NO_PARAM_VALUES);
    }

    /**
     * Each element is a no-argument method name called on the previous result. An empty list
     * returns null, and a null intermediate result makes the next callMethod throw.
     * ReflectionException passes through unchanged; any other throwable is wrapped.
     */
    public static Object evaluatePathList(Object object, List<String> pathExpressions) throws ReflectionException {
        try {
            Object lastObject = null;
            Object currentObject = object;
            for (String pathExpression : pathExpressions) {
                currentObject = ReflectionUtil.callMethod(currentObject, pathExpression,
                        NO_PARAM_TYPES, NO_PARAM_VALUES);
                lastObject = currentObject;
            }
            return lastObject;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            throw new ReflectionException(strings[108] + e.toString(), e);
        }
    }

    /**
     * Returns the resolved Field or Method itself, not its value, without logging or a status
     * sink.
     */
    public static Object findMemberQuietly(Object object, String valueExpression) {
        return findMember(object, valueExpression, false, null);
    }

    /**
     * Evaluates with error logging switched off and turns any ReflectionException into a null
     * result.
     */
    public static Object evaluateSafely(Object object, String valueExpression) {
        Object val = null;
        try {
            val = evaluate(object, valueExpression, null, false);
        } catch (ReflectionException e) {

        }
        return val;
    }

    /**
     * Resolves one path part to a Field or Method. A part with '(' after its first character is a
     * method: the name is the text before it and parameter types come from getParamTypes. Any
     * other part is tried as a field, searching superclasses, then as a no-argument method.
     * Example: "size" resolves to a field named size if one exists, else to a method size();
     * "get(...)" resolves to get with the parsed types. Results, including misses, are cached per
     * runtime class.
     */
    private static Object findMember(Object object, String valueExpression, boolean logErrors,
            EvaluationStatus warningSink) {
        if (object == null || valueExpression == null) {
            if (warningSink != null) {
                warningSink.setSuccessful(false);
                warningSink.setMessage(
                        strings[121] + object + strings[118] +
                                strings[123] + valueExpression + "");
            }
            return null;
        }
        Object result = null;
        ReferenceMap<String, Object> cachedValues = evaluationCache.get(object.getClass());
        if (cachedValues != null) {
            result = cachedValues.get(valueExpression);
            // A cached notFoundMarker is a recorded miss: it returns null immediately and reports
            // failure to the sink without repeating the search.
            if (result != null && result != notFoundMarker)
                return result;
            if (result != null && result == notFoundMarker) {
                if (warningSink != null) {
                    warningSink.setSuccessful(false);
                    warningSink.setMessage(
                            strings[113]
                                    + valueExpression + "");
                }
                return null;
            }
        }
        int openParenIndex = valueExpression.indexOf('(');
        if (openParenIndex > 0) {
            String methodName = valueExpression.substring(0, openParenIndex);
            Class[] types = getParamTypes(valueExpression, openParenIndex);
            if (types.length > 0) {
                try {
                    result = findPublicOrDeclaredMethod(methodName, object, types);
                } catch (ReflectionException e) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[112]);
                    }
                    if (logErrors) {
                        logger.error(strings[66] + methodName + strings[117]
                                + StringUtils.classesToString(types) + strings[65]
                                + object.getClass().getName() + strings[114], e);
                    }
                }
            }
            else {
                try {
                    // Passing null types makes getMethod and getDeclaredMethod look for a
                    // no-argument method.
                    result = findPublicOrDeclaredMethod(methodName, object, null);
                } catch (ReflectionException e) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[112]);
                    }
                    if (logErrors) {
                        logger.error(
                                strings[66] + methodName
                                        + strings[115] + object.getClass().getName()
                                        + strings[114], e);
                    }
                }
            }
        }
        else {
            try {
                result = findField(object.getClass(), valueExpression, true);
            } catch (NoSuchFieldException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[120]
                            + valueExpression + strings[15] + object.getClass().getName() + strings[116], e);
                }
                try {
                    result = findPublicOrDeclaredMethod(valueExpression, object, null);
                } catch (ReflectionException e2) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(
                                strings[122] + valueExpression
                                        + strings[119] + object.getClass().getName() + strings[114]);
                    }
                    if (logErrors) {
                        logger.error(strings[122] + valueExpression + strings[119]
                                + object.getClass().getName() + strings[114], e);
                    }
                }
            } catch (Throwable e) {
                if (warningSink != null) {
                    warningSink.setSuccessful(false);
                    warningSink.setMessage(
                            strings[122] + valueExpression + strings[15]
                                    + object.getClass().getName() + strings[116]);
                }
                if (logErrors) {
                    logger.error(strings[122] + valueExpression + strings[15]
                            + object.getClass().getName() + strings[116], e);
                }
            }
        }

        // Storing the marker rather than null records the miss, so the next lookup for this part
        // on the same class takes the fast return above.
        if (result == null) {
            result = notFoundMarker;
        }

        if (cachedValues == null) {
            cachedValues = new ReferenceMap<String, Object>(ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK);
            // If another thread installed a map for this class first, that map is used so no
            // entries are lost.
            ReferenceMap<String, Object> oldValues = evaluationCache.putIfAbsent(object.getClass(), cachedValues);
            if (oldValues != null)
                cachedValues = oldValues;
        }

        cachedValues.put(valueExpression, result);

        return result != notFoundMarker ? result : null;
    }

    /**
     * Tries public methods, including inherited ones, first; on failure falls back to methods
     * declared on the object's runtime class through findMethodOn.
     */
    public static Method findPublicOrDeclaredMethod(String methodName, Object object, Class[] types) throws ReflectionException {
        Method method = null;

        try {
            method = findPublicMethod(methodName, object, types);
        } catch (ReflectionException e) {
            method = findMethodOn(methodName, object, types);
        }

        return method;
    }

    /**
     * A miss parses the expression, which fills both parameter caches, and then reads the types
     * back from the cache.
     */
    public static Class[] getParamTypes(String valueExpression, int openParenIndex) {

        Class[] types = paramTypeCache.get(valueExpression);
        if (types == null) {
            parseParams(valueExpression, openParenIndex);
            types = paramTypeCache.get(valueExpression);
        }
        return types;
    }

    public static Object[] getParamValues(String valueExpression, int openParenIndex) {
        Object[] values = paramValueCache.get(valueExpression);
        if (values == null) {
            parseParams(valueExpression, openParenIndex);
            values = paramValueCache.get(valueExpression);
        }
        return values;
    }

    // parses "type/value" parameters after the opening parenthesis and caches their types and values
    private static void parseParams(String valueExpression, int i) {
        // Each outer pass reads one parameter, from the character after the opening parenthesis or
        // the previous comma, up to the next ',' or ')'. Leading whitespace is skipped, the first
        // '/' splits a type name from a value, and stop marks the end of the last non-blank
        // character so trailing blanks are dropped. Trace of "m(a/ 7 ,b)": after "a" the '/' sets
        // classNameIndex to 1, the blank is absorbed, start and stop become 3, "7" sets stop to 4,
        // the blank leaves stop at 4, and the comma ends the word, giving type "a" and value "7".
        List<Class<?>> paramList = new ArrayList<Class<?>>();
        List<Object> paramValues = new ArrayList<Object>();
        char[] chars = valueExpression.toCharArray();
        int stopIndex = chars.length;
        while (i + 1 < stopIndex) {
            StringBuilder builder = new StringBuilder();
            int classNameIndex = 0;
            int start = 0;
            int stop = 0;
            char c = 0;
            wordLoop: while (i + 1 < stopIndex) {
                c = chars[++i];
                if (c == ',' || c == ')')
                    break wordLoop;
                if (Character.isWhitespace(c)) {
                    if (builder.length() <= 0)
                        continue wordLoop;
                    builder.append(c);
                    continue wordLoop;
                }
                else if (c == '/' && start == 0) {
                    classNameIndex = builder.length();
                    builder.append(c);
                    while (i + 1 < stopIndex && Character.isWhitespace(chars[i + 1])) {
                        builder.append(chars[++i]);
                    }
                    start = builder.length();
                    stop = start;
                    continue wordLoop;
                }
                else if (c == '\\' && i + 1 < stopIndex) {
                    c = chars[++i];
                    switch (c) {
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case '\\':
                    case '\'':
                    case '\"':
                    }
                }
                builder.append(c);
                stop = builder.length();
            }

            // An empty parameter list such as "get()" reads ')' at once with nothing collected and
            // no comma, so parsing ends and empty arrays are cached.
            if (stop == 0 && c != ',' && paramList.isEmpty())
                break;

            String param = builder.toString();
            // The type name is lowercased and trimmed before comparison with the string table
            // entries, so its case and surrounding blanks do not matter. A numeric value that does
            // not parse throws NumberFormatException before anything is cached.
            String className = param.substring(0, classNameIndex).toLowerCase().trim();
            String value = param.substring(start, stop);
            Class<?> clazz;
            Object paramValue;
            if (className.equals(strings[71])) {
                clazz = float.class;
                paramValue = Float.parseFloat(value);
            }
            else if (className.equals(strings[74])) {
                clazz = Boolean.class;
                paramValue = Boolean.parseBoolean(value);
            }
            else if (className.equals(strings[70])) {
                clazz = boolean.class;
                paramValue = Boolean.parseBoolean(value);
            }
            else if (className.equals(strings[75])) {
                clazz = int.class;
                paramValue = Integer.parseInt(value);
            }
            else if (className.equals(strings[69])) {
                clazz = long.class;
                paramValue = Long.parseLong(value);
            }
            else if (className.equals(strings[73])) {
                clazz = Object.class;
                paramValue = value;
            }
            else if (className.equals(strings[72])) {
                clazz = String.class;
                paramValue = value;
            }
            else {
                clazz = String.class;
                paramValue = param.substring(0, stop);
            }

            paramList.add(clazz);
            paramValues.add(paramValue);
        }
        paramTypeCache.put(valueExpression, paramList.toArray(new Class[paramList.size()]));
        paramValueCache.put(valueExpression, paramValues.toArray(new Object[paramValues.size()]));
    }

    // splits on '.' outside parentheses; a backslash skips the following character
    private static String[] splitPath(String path) {
        // Parentheses do not nest: the first ')' leaves parameter mode. A backslash only stops the
        // next character from acting as a separator; both stay in the element text. Example:
        // "a.b(x.y).c" gives ["a", "b(x.y)", "c"], and each element is trimmed.
        ArrayList<String> elements = new ArrayList<String>();

        boolean skip = false;
        boolean param = false;
        int start = 0;
        int i;
        for (i = 0; i < path.length(); ++i) {
            if (skip) {
                skip = false;
                continue;
            }

            if (path.charAt(i) == '(') {
                param = true;
            }
            if (path.charAt(i) == ')') {
                param = false;
                continue;
            }
            if (path.charAt(i) == '\\') {
                skip = true;
                continue;
            }
            if (!param && '.' == path.charAt(i)) {
                elements.add(path.substring(start, i).trim());
                start = i + 1;
            }
        }
        elements.add(path.substring(start, path.length()).trim());
        return elements.toArray(new String[elements.size()]);
    }

    public static Object evaluate(Object object, String s) throws ReflectionException {
        return evaluate(object, s, null);
    }

    public static Object evaluate(Object instance, String path, EvaluationStatus warningSink)
            throws ReflectionException {
        return evaluate(instance, path, warningSink, true);
    }

    /**
     * A null path yields null. Split results are cached per path string, and a runtime exception
     * thrown while evaluating, such as a NumberFormatException from a parameter or index, is
     * wrapped in a ReflectionException.
     */
    private static Object evaluate(Object instance, String path, EvaluationStatus warningSink,
            boolean logErrors) throws ReflectionException {
        if (path == null)
            return null;
        String[] pathElements = pathCache.get(path);
        if (pathElements == null) {
            pathElements = splitPath(path);
            pathCache.put(path, pathElements);
        }
        try {
            return evaluatePathSteps(instance, pathElements, warningSink, logErrors);
        } catch (RuntimeException e) {
            throw new ReflectionException(strings[108] + e.toString(), e);
        }
    }

    /**
     * An index outside the array yields null rather than an exception.
     */
    private static Object elementAt(Object[] objects, int i) {
        Object o = null;
        if (i >= 0 && i < objects.length) {
            o = objects[i];
        }
        return o;
    }

    /**
     * Unlike evaluate, neither deprecated overload caches splitting or wraps runtime exceptions,
     * since they call evaluatePathSteps directly.
     */
    @Deprecated
    public static Object evaluatePath(Object instance, String[] pathElements) throws ReflectionException {
        return evaluatePath(instance, pathElements, null);
    }

    @Deprecated
    public static Object evaluatePath(Object instance, String[] pathElements, EvaluationStatus warningSink) throws ReflectionException {
        return evaluatePathSteps(instance, pathElements, warningSink, true);
    }

    /**
     * The context starts as the instance and becomes each part's result, and the last result is
     * returned; an empty part array returns null. A null context before a part stops with null and
     * a status message. Special parts from the string table return the context itself, or an
     * array's length; array-index parts are read through arrayElement; any other part is resolved
     * by findMember and then invoked or read.
     */
    private static Object evaluatePathSteps(Object instance, String[] pathElements, EvaluationStatus warningSink,
            boolean logErrors) throws ReflectionException {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[56] + Arrays.toString(pathElements) + "");
        }
        Object obj = null;
        Object context = instance;
        for (String pathPart : pathElements) {
            if (context == null) {
                if (warningSink != null) {
                    warningSink.setSuccessful(false);
                    warningSink.setMessage(strings[55]);
                }
                return null;
            }
            if (pathPart.equals(strings[57])) {
                obj = context;
            }
            else if (pathPart.equals(strings[54])
                    && context.getClass().isArray()) {
                obj = Array.getLength(context);
            }
            else if (pathPart.startsWith("")
                    && pathPart.endsWith("")
                    && context.getClass().isArray()) {
                // The part's first and last characters are removed and the rest split into index
                // tokens; each token is trimmed and parsed as an int. One token yields that
                // element; several yield the concatenation of each element's String.valueOf form.
                String subPath = pathPart.substring(1, pathPart.length() - 1);
                String[] indices;
                indices = subPath.split("");
                try {
                    if (indices.length == 1) {
                        obj = arrayElement(context, Integer.parseInt(indices[0].trim()));
                    }
                    else {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < indices.length; ++i) {
                            builder.append(String.valueOf(arrayElement(context,
                                    Integer.parseInt(indices[i].trim()))));
                        }
                        obj = builder.toString();
                    }
                } catch (ClassCastException e) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[53]
                                + context.getClass() + "");
                    }
                    return null;
                }
            }
            else {
                Object member = findMember(context, pathPart, logErrors, warningSink);

                if (member == null) {
                    // The status is overwritten only if still marked successful, so a more
                    // specific message already set by findMember is kept.
                    if (warningSink != null && warningSink.isSuccessful()) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[59]);
                    }
                    return null;
                }

                try {
                    if (member instanceof Method) {
                        int openParenIndex = pathPart.indexOf('(');
                        if (openParenIndex > 0) {
                            // Values come from the same parameter cache that supplied the types
                            // during resolution, so arguments match the signature found.
                            Object[] params = getParamValues(pathPart, openParenIndex);
                            if (params.length > 0) {
                                obj = ((Method) member).invoke(context, params);
                            }
                            else {
                                obj = ((Method) member).invoke(context);
                            }
                        }
                        else {
                            obj = ((Method) member).invoke(context);
                        }
                    }

                    if (member instanceof Field) {

                        obj = ((Field) member).get(context);
                    }
                } catch (IllegalAccessException e) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[58]);
                    }
                    return null;
                } catch (InvocationTargetException e) {
                    if (warningSink != null) {
                        warningSink.setSuccessful(false);
                        warningSink.setMessage(strings[60]);
                    }
                    return null;
                }
            }
            context = obj;
        }

        return obj;
    }

    /**
     * Object.class.isAssignableFrom is true for any reference component type, so object arrays use
     * elementAt; primitive arrays are tested type by type and their element boxed. Example: for
     * int[]{4, 5}, index 1 gives Integer 5 and index 2 gives null. Any other array type falls
     * through to null.
     */
    private static Object arrayElement(Object context, int index) throws ClassCastException {
        Object obj = null;
        if (Object.class.isAssignableFrom(context.getClass().getComponentType())) {
            obj = elementAt((Object[]) context, index);
        }

        else if (context instanceof int[]) {
            int[] ints = ((int[]) context);
            obj = (index >= 0 && index < ints.length) ? new Integer(ints[index]) : null;
        }

        else if (context instanceof byte[]) {
            byte[] bytes = ((byte[]) context);
            obj = (index >= 0 && index < bytes.length) ? new Byte(bytes[index]) : null;
        }

        else if (context instanceof short[]) {
            short[] shorts = ((short[]) context);
            obj = (index >= 0 && index < shorts.length) ? new Short(shorts[index]) : null;
        }

        else if (context instanceof long[]) {
            long[] longs = ((long[]) context);
            obj = (index >= 0 && index < longs.length) ? new Long(longs[index]) : null;
        }

        else if (context instanceof float[]) {
            float[] floats = ((float[]) context);
            obj = (index >= 0 && index < floats.length) ? new Float(floats[index]) : null;
        }

        else if (context instanceof double[]) {
            double[] doubles = ((double[]) context);
            obj = (index >= 0 && index < doubles.length) ? new Double(doubles[index]) : null;
        }

        else if (context instanceof char[]) {
            char[] chars = ((char[]) context);
            obj = (index >= 0 && index < chars.length) ? new Character(chars[index]) : null;
        }

        else if (context instanceof boolean[]) {
            boolean[] booleans = ((boolean[]) context);
            obj = (index >= 0 && index < booleans.length) ? new Boolean(booleans[index]) : null;
        }
        return obj;
    }

    /**
     * Each element is either "name", "name()" or "name(n)"; the text between '(' and the first ')'
     * is parsed as an Integer and passed with INDEX_PARAM_TYPES. Example: "get(2)" calls get with
     * the single argument 2 on the current object. A non-numeric index throws
     * NumberFormatException, which is wrapped.
     */
    public static Object evaluateChain(Object object, String[] callchain) throws ReflectionException {
        try {
            Object lastObject = null;
            Object currentObject = object;
            for (String methodName : callchain) {
                int openParenIndex = methodName.indexOf('(');
                if (openParenIndex > 0) {
                    String name = methodName.substring(0, openParenIndex);
                    String param = methodName.substring(openParenIndex + 1, methodName.indexOf(')'));
                    if (param.length() > 0) {
                        Integer index = new Integer(param);
                        currentObject = ReflectionUtil.callMethod(currentObject, name, ReflectionBase.INDEX_PARAM_TYPES,
                                new Object[] { index });
                    }
                    else {
                        currentObject = ReflectionUtil.callMethod(currentObject, name, NO_PARAM_TYPES, NO_PARAM_VALUES);
                    }
                }
                else {
                    currentObject = ReflectionUtil.callMethod(currentObject, methodName, NO_PARAM_TYPES, NO_PARAM_VALUES);
                }
                lastObject = currentObject;
            }
            return lastObject;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            throw new ReflectionException(strings[108] + e.toString(), e);
        }
    }

    /**
     * A null loader returns null rather than using the bootstrap loader. The class is loaded
     * without initialisation, but instantiating it initialises it; any throwable, including
     * linkage errors, is logged at debug level and becomes null.
     */
    public static Object loadInstance(String name, ClassLoader loader) {
        if (loader == null)
            return null;

        try {
            Class theClass = Class.forName(name, false, loader);
            return newInstanceOf(theClass);
        } catch (Throwable e) {
            if (logger.isDebugEnabled())
                logger.debug(strings[107] + name, e);
            return null;
        }
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor and rethrows any exception
     * that constructor throws, including checked ones not declared here.
     */
    public static <T> T newInstanceOf(Class<T> instanceClass)
            throws IllegalAccessException, InstantiationException {
        return instanceClass.newInstance();
    }

    /**
     * Uses getDeclaredConstructor without making it accessible, so a constructor the caller cannot
     * access fails with IllegalAccessException; every checked failure is wrapped unchanged in a
     * ReflectionException.
     */
    public static <T> T construct(Class<T> cls, Class[] paramTypes, Object... params)
            throws ReflectionException {
        T object;
        try {
            object = cls.getDeclaredConstructor(paramTypes).newInstance(params);
        } catch (InstantiationException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        }
        return object;
    }

    /**
     * Unlike callMethod, a null object returns null instead of throwing. The lookup is not cached,
     * and any throwable from the call, including InvocationTargetException, is wrapped without
     * unwrapping the cause.
     */
    public static Object invokeMethod(Object object, String methodName, Class[] params, Object[] paramValues)
            throws ReflectionException {
        if (object != null) {
            Method method = findPublicOrDeclaredMethod(methodName, object, params);
            if (method == methodSentinel)
                throw cachedMethodError;

            try {
                return method.invoke(object, paramValues);
            } catch (Throwable e) {
                throw new ReflectionException(strings[11]
                        + methodName + strings[10] + object.getClass().getName(), e);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Calls a no-argument method, logs only non-quiet failures, and returns null when the call
     * fails; the cast to T is unchecked.
     */
    public static <T> T getValueQuietly(Logger log, Object target, String methodName) {
        Object result = null;
        try {
            result = getValue(target, methodName);
        } catch (ReflectionException re) {
            if (!re.isQuiet()) {
                log.error(String.format(strings[99], methodName), re);
            }
        }
        return (T) result;
    }

    /**
     * Searches public methods first and then methods declared on the object's runtime class, with
     * results cached in methodCache.
     */
    public static Object callMethod(Object object, String methodName, Class[] paramTypes, Object[] paramValues)
            throws ReflectionException {
        if (object == null) {
            throw new ReflectionException(strings[9]);
        }
        return invokeMethod(object.getClass(), object, methodName, paramTypes, paramValues);
    }

    public static Object getValue(Object object, String methodName) throws ReflectionException {
        return callMethod(object, methodName, NO_PARAM_TYPES, NO_PARAM_VALUES);
    }

    public static Object invokeMethod(Class clazz, Object object, String methodName, Class[] params,
            Object[] paramValues) throws ReflectionException {
        return invokeCached(clazz, object, methodName, params, paramValues, true);
    }

    public static Object invokeDeclaredMethod(Class clazz, Object object, String methodName, Class[] params,
            Object[] paramValues) throws ReflectionException {
        return invokeCached(clazz, object, methodName, params, paramValues, false);
    }

    /**
     * Resolves the method through methodCache, keyed by name and parameter type names. With
     * searchPublic, getMethod is tried and then getDeclaredMethod on the class itself; otherwise
     * only getDeclaredMethod. A resolved method is made accessible and cached; a failed lookup
     * caches methodSentinel. The params array must not be null, since its length and type names
     * are read; an exception from that is wrapped by the outermost catch.
     */
    private static Object invokeCached(Class clazz, Object object, String methodName, Class[] params,
            Object[] paramValues, boolean searchPublic) throws ReflectionException {
        if (object == null) {
            throw new ReflectionException(strings[103]);
        }
        try {

            Method method = null;
            Map<MethodKey, Method> methods = methodCache.get(clazz);
            if (methods == null) {
                methodCache.putIfAbsent(clazz, new ReferenceMap<MethodKey, Method>(ConcurrentReferenceHashMap.ReferenceType.STRONG,
                        ConcurrentReferenceHashMap.ReferenceType.WEAK));
                methods = methodCache.get(clazz);
            }
            method = methods.get(new MethodKey(methodName, paramTypeNames(params)));
            // A recorded miss reports to the boot service and throws the shared cachedMethodError
            // without another lookup.
            if (method == methodSentinel) {
                reportToBootService(InternalAgentError.INTERNAL_ERROR);
                if (logger.isTraceEnabled())
                    logger.trace(strings[104]
                            + methodName + strings[3] + clazz.getName()
                            + strings[105] + strings[100] + params.length + strings[106]);
                throw cachedMethodError;
            }

            if (method == null) {
                try {
                    if (searchPublic) {

                        try {
                            method = clazz.getMethod(methodName, params);
                        } catch (NoSuchMethodException e) {
                            try {
                                method = clazz.getDeclaredMethod(methodName, params);
                            } catch (NoSuchMethodException e1) {
                                methods.put(new MethodKey(methodName, paramTypeNames(params)), methodSentinel);
                                // This ReflectionException is caught by the Throwable handler
                                // below, which stores the sentinel again and rethrows it
                                // unchanged.
                                throw new ReflectionException(strings[104]
                                        + methodName + strings[3] + clazz.getName()
                                        + strings[105] + strings[100] + params.length + strings[106], e1);
                            }
                        }
                    }
                    else {
                        method = clazz.getDeclaredMethod(methodName, params);
                    }
                    method.setAccessible(true);
                    methods.put(new MethodKey(methodName, paramTypeNames(params)), method);
                } catch (NoSuchMethodException e) {
                    methods.put(new MethodKey(methodName, paramTypeNames(params)), methodSentinel);
                    throw new ReflectionException(strings[104]
                            + methodName + strings[3] + clazz.getName() + strings[105] + strings[100]
                            + params.length + strings[106], e);
                } catch (Throwable e) {
                    methods.put(new MethodKey(methodName, paramTypeNames(params)), methodSentinel);

                    if (e instanceof ReflectionException) {
                        throw (ReflectionException) e;
                    }
                    else {
                        throw new ReflectionException(strings[101] + methodName + strings[3] + clazz.getName() + "",
                                e);
                    }
                }
            }

            try {

                return method.invoke(object, paramValues);
            } catch (InvocationTargetException e) {
                throw new ReflectionException(strings[102] + methodName
                        + strings[3] + clazz.getName() + strings[4], e.getTargetException());
            } catch (IllegalAccessException e) {
                // Access and argument failures during the call do store the sentinel, so later
                // calls for this class, name and parameter types fail fast.
                methods.put(new MethodKey(methodName, paramTypeNames(params)), methodSentinel);
                throw new ReflectionException(strings[101] + methodName + strings[3] + clazz.getName() + "", e);
            } catch (IllegalArgumentException e) {
                String msg = "";
                if (method != null && object != null) {
                    msg = strings[52] + method.getDeclaringClass().getClassLoader() + strings[50]
                            + object.getClass().getClassLoader();
                }
                methods.put(new MethodKey(methodName, paramTypeNames(params)), methodSentinel);
                throw new ReflectionException(strings[51]
                        + methodName + strings[3] + clazz.getName() + strings[4] + msg, e);
            }
        } catch (Throwable t) {
            // Keeps ReflectionException as it is and wraps anything else, so callers only ever see
            // ReflectionException from this method.
            if (t instanceof ReflectionException) {
                throw (ReflectionException) t;
            }
            else {
                throw new ReflectionException(strings[102] + methodName + strings[3] + clazz.getName() + strings[4],
                        t);
            }
        }
    }

    /**
     * Read-only peek at methodCache: returns null if nothing is cached for the target's runtime
     * class and key, and returns methodSentinel itself for a recorded miss.
     */
    static Method getCachedMethod(Object target, String methodName, Class[] types) {
        Method method = null;
        Map<MethodKey, Method> methods = methodCache.get(target.getClass());
        if (methods != null) {
            method = methods.get(new MethodKey(methodName, paramTypeNames(types)));
        }
        return method;
    }

    /**
     * Names rather than Class objects form the key. Example: [String.class, int.class] gives
     * ["java.lang.String", "int"]; an empty array returns the shared immutable empty list.
     */
    private static List<String> paramTypeNames(Class[] params) {
        if (params.length == 0) {
            return Collections.<String> emptyList();
        }
        List<String> result = new ArrayList<String>(params.length);
        for (Class type : params) {
            result.add(type.getName());
        }
        return result;
    }

    /**
     * Uses each element's runtime class, so a null element throws NullPointerException, and boxed
     * values give wrapper classes, which do not match primitive parameter types in an exact
     * lookup.
     */
    public static Class[] classesOf(Object[] objects) {
        Class[] classes = new Class[objects.length];
        int i = 0;
        for (Object object : objects) {
            classes[i++] = object.getClass();
        }
        return classes;
    }

    /**
     * Only interfaces the class declares directly are matched, and only methods declared on that
     * interface are collected, not those of its super-interfaces; no match returns an empty set.
     */
    public static Set<String> getInterfaceMethodNames(Class clazz, String interfaceName) {
        Set<String> methodNames = new HashSet<String>();

        for (Class _interface : clazz.getInterfaces()) {
            if (interfaceName.equals(_interface.getName())) {
                Method[] methods = _interface.getDeclaredMethods();
                for (Method method : methods) {
                    methodNames.add(method.getName());
                }
            }
        }
        return methodNames;
    }

    /**
     * Re-resolves the object's runtime class by name through the object's own class loader before
     * searching its declared methods.
     */
    public static Method findMethodOn(String methodName, Object object, Class... params) throws ReflectionException {
        return findMethod(object.getClass().getName(), methodName, object, params);
    }

    /**
     * Loads the class with initialisation through the object's class loader, which is the
     * bootstrap loader when that loader is null. Only methods declared on that class are searched.
     * If the exact signature is missing and parameters were given, widened signatures are tried;
     * failure of that search is logged, and the original NoSuchMethodException is reported.
     */
    public static Method findMethod(String className, String methodName, Object object, Class... params)
            throws ReflectionException {
        if (object == null)
            throw new ReflectionException(strings[13]);

        Class cls = null;
        try {
            cls = Class.forName(className, true, object.getClass().getClassLoader());
            Method method = cls.getDeclaredMethod(methodName, params);
            method.setAccessible(true);
            return method;
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(strings[68]
                    + className + strings[64] +
                    object.getClass().getClassLoader() + strings[62],
                                        e);
        } catch (NoSuchMethodException e) {
            if (params != null && params.length > 0) {
                try {
                    Method m = findMethodBySignature(cls, methodName, true, params);
                    if (m != null)
                        return m;
                } catch (Exception e1) {
                    logger.error(String.format(strings[67], e1), e1);
                }
            }
            throw new ReflectionException(strings[66] + methodName
                    + strings[63] + StringUtils.classesToString(params)
                    + strings[65] + className + strings[62], e);
        }
    }

    /**
     * Uses getMethod, so only public methods, including inherited ones, are found; a missing exact
     * signature with parameters falls back to widened signatures looked up through getMethod.
     */
    private static Method findPublicMethod(String methodName, Object object, Class... params) throws ReflectionException {
        Class cls = null;
        if (object == null) {
            throw new ReflectionException(strings[13]);
        }
        String className = object.getClass().getName();
        try {
            cls = object.getClass();
            Method method = cls.getMethod(methodName, params);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            if (params != null && params.length > 0) {
                try {
                    Method m = findMethodBySignature(cls, methodName, false, params);
                    if (m != null) {
                        return m;
                    }
                } catch (Exception e1) {
                    logger.error(String.format(strings[12], e1), e1);
                }
            }
            throw new ReflectionException(strings[14] + methodName
                    + strings[15] + className + "", e);
        } catch (Throwable e) {
            throw new ReflectionException(strings[16] + methodName
                    + strings[15] + className + "", e);
        }
    }

    /**
     * Adds every parameter array reachable by replacing the types at position index and later with
     * their superclasses, up to MAX_SIGNATURES entries; the original signature itself is never
     * added. Interfaces are not considered, and a primitive or interface parameter has no
     * superclass, so its position is not widened. Example: (Integer, String) yields (Number,
     * String), (Number, Object), (Object, String), (Object, Object) and (Integer, Object). Each
     * frame copies the array, so sibling branches do not see each other's replacements.
     */
    private static void collectSupertypeSignatures(int index, Class<?>[] params, Set<ParamSignature> signatures) {
        Class<?>[] subcombo = copyClasses(params);
        while (subcombo[index].getSuperclass() != null && signatures.size() < MAX_SIGNATURES) {
            subcombo[index] = subcombo[index].getSuperclass();
            signatures.add(new ParamSignature(subcombo));
            if (index < subcombo.length - 1)
                collectSupertypeSignatures(index + 1, subcombo, signatures);
        }

        if (index < params.length - 1 && signatures.size() < MAX_SIGNATURES)
            collectSupertypeSignatures(index + 1, params, signatures);
    }

    /**
     * Shallow copy, so the Class references are shared but positions can be replaced
     * independently.
     */
    private static Class<?>[] copyClasses(Class<?>[] original) {
        Class<?>[] subcombo = new Class<?>[original.length];
        System.arraycopy(original, 0, subcombo, 0, subcombo.length);
        return subcombo;
    }

    /**
     * Tries each collected signature until one resolves and makes that method accessible; returns
     * null if none does. The order of a HashSet is unspecified, so when several widened signatures
     * match, which one is returned is not fixed.
     */
    private static Method findMethodBySignature(Class<?> clazz, String methodName,
            boolean declaredOnly, Class... params) throws Exception {
        Set<ParamSignature> signatures = new HashSet<ParamSignature>();
        Method method = null;
        collectSupertypeSignatures(0, params, signatures);
        for (ParamSignature comboSignature : signatures) {
            try {
                if (declaredOnly)
                    method = clazz.getDeclaredMethod(methodName, comboSignature.types);
                else
                    method = clazz.getMethod(methodName, comboSignature.types);
                method.setAccessible(true);

                break;
            } catch (NoSuchMethodException e) {
                continue;
            }
        }
        return method;
    }

    /**
     * Checks directly declared interfaces only and returns the matching Class object, or null.
     */
    public static Class findInterface(Class clazz, String ifaceName) {
        for (Class iface : clazz.getInterfaces()) {
            if (iface.getName().equals(ifaceName))
                return iface;
        }
        return null;
    }

    /**
     * Lists the class name, the chain of class names from cls upward, stopping before a class with
     * no superclass or whose name is the first string table entry, and then the directly declared
     * interfaces, with labels from the string table.
     */
    public static String describeClass(Class cls) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(strings[8]).append(cls.getName()).append("");
        buffer.append(strings[7]);
        Class c = cls;
        while (c.getSuperclass() != null && !c.getName().equals(strings[0])) {
            buffer.append(c.getName()).append("");
            c = c.getSuperclass();
        }
        buffer.append("");
        buffer.append(strings[6]);
        for (Class iface : cls.getInterfaces()) {
            buffer.append(iface.getName()).append("");
        }
        buffer.append("");
        return buffer.toString();
    }

    /**
     * Loads the named class with initialisation through the object's class loader and tests
     * whether the object is an instance of it; a name that cannot be loaded throws
     * ClassNotFoundException.
     */
    public static boolean isInstanceOfName(String className, Object object) throws ClassNotFoundException {
        Class cls = Class.forName(className, true, object.getClass().getClassLoader());
        return cls.isAssignableFrom(object.getClass());
    }

    public static boolean isInstance(Class cls, Object object) {
        return cls.isAssignableFrom(object.getClass());
    }

    /**
     * True when toClass is fromClass or one of its subtypes, following isAssignableFrom on
     * fromClass.
     */
    public static boolean isAssignable(Class fromClass, Class toClass) {
        return fromClass.isAssignableFrom(toClass);
    }

    /**
     * Loads the class through the instance's loader with initialisation, then delegates; the
     * result is null when the resolver finds no member.
     */
    public static MemberReference resolveMember(Object instance, String className, String[] path)
            throws ClassNotFoundException {
        Class cls = Class.forName(className, true, instance.getClass().getClassLoader());
        return resolveMember(instance, cls, path);
    }

    public static MemberReference resolveMember(Object instance, Class cls, String[] path)
            throws ClassNotFoundException {
        MemberResolver resolver = new MemberResolver(instance, cls, path);
        resolver.resolve();
        if (resolver.member != null) {
            return new MemberReference(resolver.member, resolver.target);
        }
        return null;
    }

    /**
     * The one-argument Class.forName uses the class loader that defined this class, not the thread
     * context loader.
     */
    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static Class loadClass(String className, boolean initialize, Class origin)
            throws ClassNotFoundException {
        return Class.forName(className, initialize, origin.getClassLoader());
    }

    public static Class loadClass(String className, boolean initialize, ClassLoader loader)
            throws ClassNotFoundException {
        return Class.forName(className, initialize, loader);
    }

    /**
     * Declared fields are cached per class; fields whose names start with a prefix from the string
     * table are skipped, and the rest are made accessible. With superClasses the walk continues up
     * to and including Object, adding subclass fields before superclass fields.
     */
    public static List<Field> getAllFields(Class clazz, boolean superClasses) {
        List<Field> fList = new ArrayList<Field>();
        Field[] fields;
        if (superClasses) {
            while (clazz != null) {
                fields = declaredFieldCache.get(clazz);
                if (fields == null) {
                    fields = clazz.getDeclaredFields();
                    declaredFieldCache.put(clazz, fields);
                }
                for (Field f : fields) {
                    if (f.getName().startsWith(strings[5]))
                        continue;
                    if (!f.isAccessible())
                        f.setAccessible(true);
                    fList.add(f);
                }
                clazz = clazz.getSuperclass();
            }
        }
        else {
            fields = declaredFieldCache.get(clazz);
            if (fields == null) {
                fields = clazz.getDeclaredFields();
                declaredFieldCache.put(clazz, fields);
            }
            for (Field f : fields) {
                if (f.getName().startsWith(strings[5]))
                    continue;
                if (!f.isAccessible())
                    f.setAccessible(true);
                fList.add(f);
            }
        }
        return fList;
    }

    /**
     * Prints the class name, code location when available, interfaces, public and declared methods
     * and fields to standard output; the returned value is a constant and carries none of the
     * dump.
     */
    public static String dumpClass(Class cls) {
        System.out.println(strings[81] + cls.getName());
        if (cls.getProtectionDomain() != null && cls.getProtectionDomain().getCodeSource() != null) {
            System.out.println(strings[85] + cls.getProtectionDomain().getCodeSource().getLocation());
        }
        System.out.println(strings[98]);
        for (Class iface : cls.getInterfaces()) {
            System.out.println(strings[87] + iface.getName());
        }
        System.out.println(strings[84]);

        System.out.println(strings[97]);
        Method[] methods = cls.getMethods();
        for (Method method : methods) {
            System.out.println(strings[80] + method.getName() + strings[90] + method);
        }
        System.out.println(strings[95]);

        System.out.println(strings[89]);
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            System.out.println(strings[93] + method.getName() + strings[90] + method);
        }
        System.out.println(strings[94]);

        System.out.println(strings[83]);
        Field[] fields = cls.getFields();
        for (Field field : fields) {
            System.out.println(strings[92] + field.getName() + strings[90] + field);
        }
        System.out.println(strings[86]);

        System.out.println(strings[96]);
        Field[] declaredFields = cls.getDeclaredFields();
        for (Field field : declaredFields) {
            System.out.println(strings[91] + field.getName() + strings[90] + field);
        }
        System.out.println(strings[82]);

        System.out.println(strings[88] + cls.getName());
        return "";
    }

    /**
     * Appends the class's location, superclass, interfaces, declared methods and declared
     * annotations, then recurses into the superclass unless it is absent or its name starts with a
     * prefix from the string table, in which case only that name is appended.
     */
    public static void appendClassDescription(Class cls, StringBuilder message) {

        message.append(strings[8]).append(cls.getName()).append(strings[40]);
        if (cls.getProtectionDomain() != null && cls.getProtectionDomain().getCodeSource() != null) {
            message.append(strings[39]).append(cls.getProtectionDomain().getCodeSource().getLocation())
                    .append(strings[37]);
        }
        message.append(strings[30]).append(cls.getSuperclass()).append(strings[37]);

        message.append(strings[38]);
        for (Class iface : cls.getInterfaces()) {
            message.append(strings[31]).append(iface.getName()).append(strings[26]);
        }
        message.append(strings[43]);

        message.append(strings[44]);
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            message.append(strings[28]).append(method.getName()).append(strings[34]).append(method)
                    .append(strings[29]);
        }
        message.append(strings[32]);

        message.append(strings[24]);

        Annotation[] annotations = getAnnotationArray(cls);
        for (Annotation annotation : annotations) {
            message.append(strings[33]).append(annotation.annotationType().getName()).append(strings[34])
                    .append(annotation).append(strings[26]);
        }
        message.append(strings[42]);
        message.append(strings[36]).append(cls.getName()).append(strings[27]);

        Class sup = cls.getSuperclass();
        if (sup == null) {
            return;
        }
        String supName = sup.getName();

        if (supName.startsWith(strings[23])) {
            message.append(strings[25]).append(supName).append(strings[41]);
        }
        else {
            message.append(strings[35]).append(supName).append(strings[29]);
            appendClassDescription(sup, message);
        }

    }

    /**
     * Copies the cached declared-annotation list into a fresh array, so callers may modify the
     * array without affecting the cache.
     */
    private static Annotation[] getAnnotationArray(Class clazz) {
        List<Annotation> annotList = getDeclaredAnnotationsList(clazz);
        return annotList.toArray(new Annotation[annotList.size()]);
    }

    /**
     * Entries are stored with a plain put after a miss, so racing callers may compute the same
     * array twice.
     */
    private static Annotation[] getMethodAnnotations(Method method) {
        Annotation[] annotations = methodAnnotationCache.get(method);

        if (annotations == null) {
            annotations = method.getDeclaredAnnotations();
            if (annotations == null) {
                annotations = new Annotation[0];
            }
            methodAnnotationCache.put(method, annotations);
        }
        return annotations;
    }

    /**
     * An annotation type's declared methods are its attribute accessors, which the attribute
     * readers match by name.
     */
    private static Method[] getDeclaredMethodsCached(Class<? extends Annotation> annotationType) {
        Method[] methods = annotationMethodCache.get(annotationType);

        if (methods == null) {
            methods = annotationType.getDeclaredMethods();
            if (methods == null) {
                methods = new Method[0];
            }
            annotationMethodCache.put(annotationType, methods);
        }
        return methods;
    }

    /**
     * Called on every hit of a cached field or method miss, before the cached exception is thrown.
     */
    private static void reportToBootService(InternalAgentError error) {
        bootExtension.getBootServiceProvider().reportError(error);
    }

    /**
     * Does not call setAccessible, so the field must already be accessible to this class or have
     * been made accessible elsewhere.
     */
    public static Object readFieldValue(Field field, Object target) throws Exception {
        return field.get(target);
    }

    /**
     * Package-level access to the shallow copy used by the signature widening.
     */
    static Class[] copyClassArray(Class[] original) {
        return copyClasses(original);
    }

    /**
     * toCharArray returns a new array, so the in-place changes here and in decodeString never
     * touch the source string. Only a one-character input is altered, by XOR with a fixed mask;
     * inputs of other lengths come back unchanged.
     */
    private static char[] encodeChars(String src) {
        char[] target = src.toCharArray();
        if (target.length == 1) {
            target[0] ^= 0x1a;
        }
        return target;
    }

    /**
     * XORs each character in place with one of five key characters chosen by its index modulo 5,
     * then interns the result so equal strings share one instance.
     */
    private static String decodeString(char[] stringChars) {
        for (int i = 0, z = stringChars.length; i < z; ++i) {
            stringChars[i] ^= (i % 5 == 0) ? '\u001f' : (i % 5 == 1) ? 'P' : (i % 5 == 2) ? 'P' : (i % 5 == 3) ? '\u0012'
                    : '\u001a';
        }
        return new String(stringChars).intern();
    }

    /**
     * Compared by identity only, so it cannot clash with any real Field or Method. Its initialiser
     * runs after the static block in textual order, which is fine because only findMember reads it
     * and the static block never calls that.
     */
    private static final Object notFoundMarker = new Object();

    private static final char PACKAGE_SEPARATOR = '.';

    private int pendingCount = 0;

}
