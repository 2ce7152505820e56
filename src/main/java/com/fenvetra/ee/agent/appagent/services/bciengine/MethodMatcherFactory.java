/*
 * Builds RuleSet matchers for the four POJO match types: interface, class name, method parameter
 * and return type. createMatcher picks the matcher class from the type and matches either on the
 * method name alone or on a MethodSpec of name and parameter types. createMatcherFromList wraps
 * ready-made MethodSpec lists instead. The other entry points feed createMatcher from a
 * POJOMethodDefinition or without a parameter list. findInterceptorClass looks a name up in two
 * interceptor registries in turn.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ParameterMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReturnTypeMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

public class MethodMatcherFactory {
	
	/**
	 * Log-message prefixes; index 2 is placed between the class name and the method name in every
	 * debug line, and index 3 prefixes the unsupported-type error.
	 */
	private static final String[] messages = new String[] {
		"",
		"",
		"",
		"",
		"",
		""
	};

    /**
     * A null or empty params list yields an exact, EQUALS match on the method name; otherwise name
     * and parameter types are matched together. The logger must not be null, because
     * isDebugEnabled is called on it.
     */
    public static RuleSet createMatcher(POJOMatchType type, String className, String methodName, List<String> params, boolean emptyParams, String adaptorSuffix,  Logger logger) {
        RuleSet ret;
        switch(type){
            case IMPLEMENTS_INTERFACE:
            	if(params == null || params.isEmpty()){
                    ret = new InterfaceMethodSpec(className,	new StringMatch(StringMatchType.EQUALS, methodName));
            	}else{
                    ret = new InterfaceMethodSpec(className, createParameterListMatcher(methodName, params, adaptorSuffix));
            	}
                if(logger.isDebugEnabled())
                    logger.debug(messages[5] + className + messages[2] + methodName + "");
                break;
            case CLASS_NAME:
            	if(params == null || params.isEmpty()){
                    // Only the CLASS_NAME branch passes emptyParams, and only here, where there is
                    // no parameter list.
                    ret = new ClassNameMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName), emptyParams);
            	}else{
                    ret = new ClassNameMatcher(className, createParameterListMatcher(methodName, params, adaptorSuffix));
            	}
                
                if(logger.isDebugEnabled())
                    logger.debug(messages[0] + className + messages[2] + methodName + "");
                break;
            case HAS_METHOD_PARAMETER:
            	if(params == null || params.isEmpty()){
                    ret = new ParameterMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
            	}else{
                    ret = new ParameterMatcher(className, createParameterListMatcher(methodName, params, adaptorSuffix));
            	}
                if(logger.isDebugEnabled())
                    logger.debug(messages[1] + className + messages[2] + methodName + "");
                break;
            case RETURNS:
            	if(params == null || params.isEmpty()){
                    ret = new ReturnTypeMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
            	}else{
                    ret = new ReturnTypeMatcher(className, createParameterListMatcher(methodName, params, adaptorSuffix));
            	}
                if(logger.isDebugEnabled())
                    logger.debug(messages[4] + className + messages[2] + methodName + "");
                break;
            // Any enum constant not handled above is rejected rather than returning a null
            // matcher.
            default:
                throw new IllegalArgumentException(messages[3] + type);
        }
        return ret;
    }

    /**
     * Checks InterceptorClassRegistry first and falls back to FastInterceptorClassRegistryBoot;
     * returns null when neither has the name.
     */
    public static Class<?> findInterceptorClass(String name){
    	Class<?> ret = InterceptorClassRegistry.getInterceptorClass(name);
    	if(ret == null){
    		ret = FastInterceptorClassRegistryBoot.getFastClass(name);
    		if(ret == null)
    			return null;
    	}
    	return ret;
    }
    
    /**
     * The result is built only from methodName and parameterTypes.
     */
    private static MethodSpec createParameterListMatcher(String methodName, List<String> parameterTypes, String adaptorSuffix) {
 return new MethodSpec(methodName, parameterTypes);
    }

    /**
     * Passing null params always takes the name-only branch, with emptyParams false.
     */
    public static RuleSet createMatcherWithoutList(POJOMatchType type, String className, String methodName, Logger logger){
        return createMatcher(type, className, methodName, null , false, null, logger);
    }

    /**
     * Uses the same type dispatch as createMatcher, but hands the given MethodSpec list straight
     * to the matcher.
     */
    public static RuleSet createMatcherFromList(POJOMatchType type, String className, List<MethodSpec> adaptorSpecList) {
        RuleSet ret;
        switch(type){
            case IMPLEMENTS_INTERFACE:
                ret = new InterfaceMethodSpec(className, adaptorSpecList);
                break;
            case CLASS_NAME:
                ret = new ClassNameMatcher(className, adaptorSpecList);
                break;
            case HAS_METHOD_PARAMETER:
                ret = new ParameterMatcher(className, adaptorSpecList);
                break;
            case RETURNS:
                ret = new ReturnTypeMatcher(className, adaptorSpecList);
                break;
            default:
                throw new IllegalArgumentException(messages[3] + type);
        }

        return ret;
    }

    /**
     * Example: parameter types {"int"} give the list ["int"] and emptyParams false, so a
     * MethodSpec of name and types is built. A zero-length array gives an empty list, so the
     * name-only branch runs with emptyParams true.
     */
    public static RuleSet createMatcherFromDefinition(POJOMethodDefinition def, Logger logger){
        return createMatcher(	def.getMatchType(),
                def.getClassName(),
                def.getMethodName(),
                Arrays.asList(def.getMethodParameterTypes()),
                def.getMethodParameterTypes().length == 0,
                null, logger);
    }
}
