/*
 * Reports on the classes loaded in the JVM, taken from the instrumentation handle of a BciEngine,
 * for browsing operations. It lists package names, classes with an instrumented flag, interfaces,
 * annotations, classes matching a POJO match type, and the declared methods of a named class.
 * Every query scans a cached array of loaded classes: the constructor fills it,
 * refreshLoadedClasses replaces it, and only browseClasses refreshes before scanning, so the other
 * methods see the snapshot from construction or from the latest refresh. Exclusion rules are
 * static and shared by all instances. Instrumented status comes from ClassNameMatcher, and method
 * detail compares each declared method with the instrumentation points registered for its class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadedClassBrowser
{
    /**
     * Single-character XOR key applied by xorToChars, and only when the encoded input is exactly
     * one character long.
     */
    private static final char xorFac = 0x6a;

    /**
     * Cyclic key for xorDecodeString: character i of the input is XORed with entry i modulo the
     * length of this array.
     */
    private static final char[] xorStrings = {
        0x61,0x2C,0x39,0x1E,0x6A,
    };

    /**
     * Decoded once during class initialization and read by index elsewhere, as log message parts,
     * exclusion and internal prefixes, rule targets, and the superclass-chain separator and stop
     * name; the indices are positional, so reordering entries changes which text each use site
     * gets.
     */
    private static final String[] strings = {
    	xorDecodeString(xorToChars("")),
    	xorDecodeString(xorToChars("")),
    	xorDecodeString(xorToChars("")),
    	xorDecodeString(xorToChars("")),
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")),
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    	xorDecodeString(xorToChars("")), 
    };

    /**
     * Logger name is decoded the same way as the entries of strings, and at the same point in
     * static initialization.
     */
    private static final Logger LOG = Logger.getLogger(xorDecodeString(xorToChars("")));
    /**
     * Used by listPackageNames when the caller passes a depth of 0.
     */
    private static final int defaultPackageDepth = 3;
    private final AgentBootHandle bootExtension = JavaAgentBootExtension.getInstance();
    private BciEngine classSource;
    /**
     * Snapshot from Instrumentation.getAllLoadedClasses; classes loaded after it was taken stay
     * invisible until refreshLoadedClasses runs.
     */
    private Class[] loadedClasses;
    /**
     * Static, so every browser instance shares the same exclusion prefixes; a class matching any
     * of them is dropped by isExcludedClass.
     */
    private static Set<StringMatch> excludedClassMatches = new HashSet<StringMatch>();
    /**
     * Static table filled during class initialization that pairs each decoded key with a target
     * name and the POJO match type used to test it.
     */
    private static Map<String, ClassMatcherRule> classRuleMatchers = new HashMap<String, ClassMatcherRule>();
    private static StringMatch internalClassMatch;
    
    
    static {
    	excludedClassMatches.add(new StringMatch(StringMatchType.STARTSWITH,""));
        excludedClassMatches.add(new StringMatch(StringMatchType.STARTSWITH,strings[8]));
        
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[19], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[15], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[9], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[12], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[5], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[11], POJOMatchType.INHERITS_FROM_CLASS));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[14], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[16], POJOMatchType.HAS_CLASS_ANNOTATION));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[6], POJOMatchType.HAS_CLASS_ANNOTATION));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[18], POJOMatchType.HAS_CLASS_ANNOTATION));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[7], POJOMatchType.HAS_CLASS_ANNOTATION));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[4], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[17], POJOMatchType.IMPLEMENTS_INTERFACE));
        classRuleMatchers.put(xorDecodeString(xorToChars("")), new ClassMatcherRule(strings[10], POJOMatchType.IMPLEMENTS_INTERFACE));
        
        // Checked only when a caller asks isExcludedClass to exclude internals, unlike
        // excludedClassMatches, which always applies.
        internalClassMatch = new StringMatch(StringMatchType.STARTSWITH, strings[13]);
    }
    

    /**
     * Takes the class list from the engine's Instrumentation at once, so the engine must already
     * be able to return it when the browser is built.
     */
    public LoadedClassBrowser(BciEngine classSource){
        this.classSource = classSource;

        // load the classes immediately as they will be used in some operations
        this.loadedClasses = classSource.getInstrumentation().getAllLoadedClasses();

    }


    /**
     * updates the state of the classes seen by the browser
     */
    public void refreshLoadedClasses(){
        // Replaces the whole array reference instead of changing it in place, so a scan that is
        // already running keeps iterating over the array it started with.
        this.loadedClasses = classSource.getInstrumentation().getAllLoadedClasses();
    }
    
    /**
     * @return all package names stripped to the specified level of depth
     */
    public Set<String> listPackageNames(int packageDepth, boolean excludeInternals, StringMatch exclusionMatch){
        // A depth of 0 means the caller wants the default, so it becomes 3; any other value is
        // passed to StringUtils.prefixSegments unchanged.
        if(packageDepth == 0){
            packageDepth = defaultPackageDepth;
        }

        Set<String> packagesFound = new HashSet<String>();

        for(Class cls : this.loadedClasses){

            // exclusionMatch is called for every class that survives isExcludedClass, so callers
            // must pass a non-null match; the set removes duplicate prefixes shared by many
            // classes.
            if(!isExcludedClass(cls, excludeInternals) && !exclusionMatch.matchString(cls.getName())){
                packagesFound.add(StringUtils.prefixSegments(cls.getName(), packageDepth, '.'));
            }
        }

        return packagesFound;
    }


    /**
     *  all classes mapped to a boolean flag -> true if the class is instrumented
     */
    public Map<String, Boolean> mapClassesByPrefix(String prefix, StringMatch includeMatch){
        Map<String, Boolean> classesFound = new HashMap<String, Boolean>();
        // An empty prefix returns an empty map instead of every loaded class.
        if(StringUtils.isEmpty(prefix)){
            return classesFound;
        }
        for(Class cls : this.loadedClasses) {

            if(!isExcludedClass(cls, false)
                && cls.getName().startsWith(prefix) && (includeMatch == null || includeMatch.matchString(cls.getName()))){
                // If two class loaders define the same name, both map to one key and the second
                // put overwrites the first with the same flag, since the flag depends only on the
                // name.
                classesFound.put(cls.getName(), ClassNameMatcher.isInstrumented(cls.getName()));
            }
        }

        return classesFound;
    }


    /**
     * @return just interface names
     */
    public Set<String> listInterfacesByPrefix(String prefix, StringMatch includeMatch){
        Set<String> interfacesFound = new HashSet<String>();
        if(StringUtils.isEmpty(prefix)){
            return interfacesFound;
        }
        for(Class cls : this.loadedClasses){

            // Unlike the class listings, this applies no exclusion rules, so excluded prefixes can
            // still appear here when they name interfaces.
            if(cls.isInterface()
                    && cls.getName().startsWith(prefix) && (includeMatch == null || includeMatch.matchString(cls.getName()))){
                interfacesFound.add(cls.getName());
            }
        }

        return interfacesFound;
    }
    
    public Set<String> listAnnotationsByPrefix(String prefix, StringMatch includeMatch){
        Set<String> annotationsFound = new HashSet<String>();
        if(StringUtils.isEmpty(prefix)){
            return annotationsFound;
        }
        for(Class cls : this.loadedClasses){
            // Same filtering as listInterfacesByPrefix but keyed on isAnnotation, again without
            // exclusion rules.
            if(cls.isAnnotation()
                    && cls.getName().startsWith(prefix) && (includeMatch == null || includeMatch.matchString(cls.getName()))){
                annotationsFound.add(cls.getName());
            }
        }

        return annotationsFound;
    }    
    


    /**
     * browse the loaded classes matching the configured match type and package filter
     */
    public ClassBrowseOperationResult browseClasses(ClassMethodBrowserConfig config) {
        // make sure the classes are updated before browsing
        this.refreshLoadedClasses();

        ClassBrowseOperationResult operationResult = new ClassBrowseOperationResult();
        try {

            List<ClassBrowseInfo> classesInfo = new ArrayList<ClassBrowseInfo>();

            POJOMatchType selectedMatchType = config.getMatchType();
            String targetClassName = config.getTargetClassName();
            // Exact name lookup in the refreshed snapshot; it stays null when no loaded class has
            // that name, which empties the IMPLEMENTS_INTERFACE and INHERITS_FROM_CLASS results.
            Class targetCls = findLoadedClass(targetClassName);

            StringMatch packageMatch = config.getPackageFilter();
            boolean instrumentedOnly = config.isAllInstrumentedClasses();

            for (Class cls : this.loadedClasses) {

                // A null package filter accepts every class that passes the exclusion rules.
                if (!isExcludedClass(cls, false) && (null==packageMatch || packageMatch.matchString(cls.getName()))) {

                    boolean instrumented = ClassNameMatcher.isInstrumented(cls.getName());

                    // With allInstrumentedClasses set, classes that ClassNameMatcher does not
                    // report as instrumented are skipped before any match test.
                    if (!instrumentedOnly || instrumented) {

                        if (POJOMatchType.IMPLEMENTS_INTERFACE == selectedMatchType) {

                            // Keeps classes for which ReflectionUtil.isAssignable holds with the
                            // target as the first argument, mirroring the order used in the
                            // INHERITS_FROM_CLASS test.
                            if (null != targetCls && ReflectionUtil.isAssignable(targetCls, cls)) {
                                classesInfo.add(
                                        new ClassBrowseInfo(cls.getName(), instrumented, this.bootExtension.getTransactionMonitor().getMonitorContext()));
                            }

                        }

                        if (POJOMatchType.MATCHES_CLASS == selectedMatchType) {

                           // Substring match on the full name, so a target of "Order" selects both
                           // a.OrderService and b.PurchaseOrder.
                           if(cls.getName().contains(targetClassName)){
                                classesInfo.add(new ClassBrowseInfo(
                                        cls.getName(), instrumented, this.bootExtension.getTransactionMonitor().getMonitorContext()));
                            }

                        }

                        if (POJOMatchType.INHERITS_FROM_CLASS == selectedMatchType) {

                            // Arguments here put the candidate class first, the reverse of the
                            // isAssignable call above.
                            if (null != targetCls && ReflectionUtil.isSubtypeOf(cls, targetCls)) {
                                classesInfo.add(new ClassBrowseInfo(
                                        cls.getName(),instrumented, this.bootExtension.getTransactionMonitor().getMonitorContext()));
                            }
                        }

                        if (POJOMatchType.HAS_CLASS_ANNOTATION == selectedMatchType) {
                            // Matches by annotation name, so it needs no loaded class object for
                            // the target.
                            if (ReflectionUtil.hasAnnotationNamed(cls, targetClassName)) {
                                classesInfo.add(new ClassBrowseInfo(
                                        cls.getName(), instrumented, this.bootExtension.getTransactionMonitor().getMonitorContext()));
                            }
                        }
                    }

                }
            }

            // When nothing matches, classesInfo stays unset on the result instead of being set to
            // an empty array.
            if(!classesInfo.isEmpty()){
                operationResult.setClassesInfo(classesInfo.toArray(new ClassBrowseInfo[classesInfo.size()]));
            }

        } catch (Exception e) {
           // Any exception ends the scan, and because classesInfo is set only after the loop, the
           // returned result then carries no classes at all.
           LOG.error(strings[0] +  config
                + strings[1] + e);
        }

        return operationResult;
    }

    /**
     * Returns the first class with exactly this name; with several class loaders, later classes of
     * the same name are ignored.
     */
    private Class findLoadedClass(String targetClassName) {

        Class targetCls = null;
        for(Class cls : this.loadedClasses){

            if(cls.getName().equals(targetClassName)){
                return cls;
            }
        }
        return targetCls;
    }
    
    

    /**
     * collect all methods and an indicator if they are instrumented
     */
    public MethodBrowseOperationResult browseMethods(final String className){
        MethodBrowseOperationResult operationResult = new MethodBrowseOperationResult();

        for(Class cls : this.loadedClasses){
            // Every loaded class with this name is described, and each non-empty list replaces the
            // previous one, so the last match in the snapshot wins.
            if(cls.getName().equals(className)){

                List<MethodBrowseInfo> methodInfos = describeMethods(cls);

                if(null!=methodInfos && !methodInfos.isEmpty()){
                    operationResult.setMethodsInfo(methodInfos.toArray(new MethodBrowseInfo[methodInfos.size()]));
                }
            }

        }

        return operationResult;
    }

    /**
     * map methods by class description
     */
    public Map<String, List<MethodBrowseInfo>> mapMethodsByClass(final String className){

        Map<String, List<MethodBrowseInfo> > methodMap = new HashMap<String, List<MethodBrowseInfo>>();

        for(Class cls : this.loadedClasses){
            // Classes that share a name but differ in hierarchy get separate entries, since the
            // key is the full describeClass text rather than the plain name.
            if(cls.getName().equals(className)){

                List<MethodBrowseInfo> methodInfos = describeMethods(cls);
                
                methodMap.put(describeClass(cls), methodInfos);
            }

        }

        return methodMap;
    }

    /**
     * Fetches the instrumentation points for the class name once and checks them against every
     * declared method.
     */
    private List<MethodBrowseInfo> describeMethods(Class cls){

        // instrumentation points registered for this class
        final Set<InstrumentationPoint> set =   ClassNameMatcher.getInstrumentationPoints(cls.getName());
        List<MethodBrowseInfo> methodInfos = new ArrayList<MethodBrowseInfo>();
        // Declared methods only, so inherited methods are not listed and private ones are.
        Method[] methods = cls.getDeclaredMethods();
        for(Method m : methods){

            MethodBrowseInfo methodInfo = describeMethod(m, set);

            methodInfos.add(methodInfo);
        }

        return methodInfos;
    }

    private MethodBrowseInfo describeMethod(Method method, Set<InstrumentationPoint> instrumentationPointSet){

        int modifiers = method.getModifiers();

        // include details about matching interceptor if available
        MethodBrowseInfo methodInfo = new MethodBrowseInfo();

        methodInfo.setName(method.getName());
        // Parameter count and names come from the same array; getTypeNames gives null rather than
        // an empty array when there are no parameters.
        methodInfo.setParamLength(method.getParameterTypes() != null ? method.getParameterTypes().length : 0);
        methodInfo.setParams(getTypeNames(method.getParameterTypes()));
        methodInfo.setAbstractMethod(Modifier.isAbstract(modifiers));
        methodInfo.setFinalMethod(Modifier.isFinal(modifiers));
        methodInfo.setNativeMethod(Modifier.isNative(modifiers));
        methodInfo.setStaticMethod(Modifier.isStatic(modifiers));
        methodInfo.setSynchronizedMethod(Modifier.isSynchronized(modifiers));
        methodInfo.setPrivateMethod(Modifier.isPrivate(modifiers));
        methodInfo.setProtectedMethod(Modifier.isProtected(modifiers));
        methodInfo.setPublicMethod(Modifier.isPublic(modifiers));
        methodInfo.setReturnType(ReflectionUtil.getSimpleClassName(method.getReturnType()));

        // With no instrumentation points, every method keeps the defaults of a new
        // MethodBrowseInfo.
        if(null!= instrumentationPointSet && !instrumentationPointSet.isEmpty()){
            Iterator<InstrumentationPoint> iterator = instrumentationPointSet.iterator();
            while(iterator.hasNext()){
                InstrumentationPoint instrumentationPoint = iterator.next();

                // Every point is checked without stopping at the first hit, so when several points
                // match, the interceptor description from the last one the iterator returns is
                // kept.
                if(instrumentationPoint.getRuleSet().getMethodSelector().matches(new MemberDescriptor(method))){

                    methodInfo.setInstrumented(true);
                    methodInfo.setInterceptorDescription(
                            InterceptorClassRegistryBoot.getInterceptorDescription(instrumentationPoint.getInterceptorId()));
                }
            }
        }

        return methodInfo;
    }

    private String[] getTypeNames(Class[] params){
        if(null==params || params.length==0){
            return null;
        }

        String[] typeNames = new String[params.length];
        for(int i =0; i<params.length; i++){
            typeNames[i] = params[i].getName();
        }

        return typeNames;
    }
    /**
     * Builds name, tab, the superclass chain, and then the interface names in Arrays.toString
     * form, for example "C\t" + chain + "[I1, I2]".
     */
    private String describeClass(Class cls){

        StringBuilder sb = new StringBuilder();

        sb.append(cls.getName());
        sb.append("\t");

        // Starts at the superclass so the class itself is not repeated in the chain.
        appendSuperclassChain(cls.getSuperclass(), sb);

        sb.append(Arrays.toString(ReflectionUtil.getAllInterfaceNames(cls)));

        return sb.toString();
    }

    private void appendSuperclassChain(Class superclass, StringBuilder sb) {

        // interfaces and root classes have no superclass
        if(superclass == null || superclass.getName().equals(strings[2])){
            return;
        }

        // Each level adds the separator, a tab and the name, then recurses; for C extends B
        // extends A, the chain holds B and then A before the stop condition.
        sb.append(strings[3]).append("\t").append(superclass.getName());
        appendSuperclassChain(superclass.getSuperclass(), sb);
    }

    /**
     * @return true if the class matches an excluded prefix, or the internal prefix when toExcludeInternals is set
     */
    public static boolean isExcludedClass(Class cls, boolean toExcludeInternals){


        // Exclusion is decided on the name alone, so same-named classes from different loaders are
        // treated alike.
        String className = cls.getName();

        for(StringMatch excludedMatch : excludedClassMatches){
            if(excludedMatch.matchString(className)){
                return true;
            }
        }
        // optionally exclude internal classes
        if(toExcludeInternals && internalClassMatch.matchString(className)){
            // The internal prefix counts only when the caller asks for it; browseClasses and
            // mapClassesByPrefix pass false.
            return true;
        }
        return false;

    }


    /**
     * Returns the string's characters, XORing with xorFac only when there is exactly one; longer
     * or empty inputs pass through unchanged.
     */
    private static char[] xorToChars(String xorEncodedString){

        char[] chars = xorEncodedString.toCharArray();

        if(chars.length == 1){
             chars[0] =(char)((int)chars[0] ^ (int)(xorFac));
        }

        return chars;

    }

    /**
     * Works in place on the array it is given, so the caller's array holds the decoded characters
     * afterward.
     */
    private static String xorDecodeString(char[] encoded) {
        char[] decoded = encoded;
        char t;
        for (int i = 0, length = encoded.length; i < length; i++) {
            t = decoded[i];
            decoded[i] = (char) (t ^ (char)xorStrings[i % xorStrings.length]);
        }

        // Interning makes equal decoded strings share one instance in the JVM string pool.
        return new String(decoded).intern();
    }

}
