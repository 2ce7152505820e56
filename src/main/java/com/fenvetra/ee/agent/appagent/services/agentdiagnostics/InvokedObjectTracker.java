/*
 * Before each intercepted call, hands the object the call was made on to
 * AgentDiagnosticsService.trackObject, and logs a warning when there is no such object. The rule
 * name, description, logger name and warning text are built once at class load by passing char
 * arrays through prepareChars and then decodeString. Nothing is done after the call.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.util.ControlFlags;
import org.apache.log4j.Logger;

public class InvokedObjectTracker extends AbstractTransactionInterceptor {

	public static final String ruleName = decodeString(prepareChars(""));
	public static final String ruleDescription = decodeString(prepareChars(""));
	private static Logger logger = Logger.getLogger(decodeString(prepareChars("")));
	@Override
	public void beforeTransaction(MethodExecutionEnvironment methodEnv) {
		Object obj=methodEnv.getInvokedObject();
		// A null invoked object skips tracking and goes straight to the warning. With ALT_FLOW
		// set, a tracked object also reaches the warning.
		if(obj != null){
			AgentDiagnosticsService.trackObject(obj);
			if(!ControlFlags.ALT_FLOW){
				return;
			}
		}
		logger.warn(decodedStrings[1] + methodEnv + decodedStrings[0]);
	}

	@Override
	public void afterTransaction(MethodExecutionEnvironment methodEnv) {
		
	}
	@Override
	public String getName(){
		return ruleName;
	}

	@Override
	public String getDescription(){
		return ruleDescription;
	}
	
	/**
	 * Changes only a one-character input, XOR-ing it with the same key decodeString uses at index
	 * 4, 9 and so on. Empty or longer input passes through untouched, and the returned array is
	 * the one decodeString rewrites.
	 */
	private static char[] prepareChars(String string){
		char[] chars = string.toCharArray();
		if(chars.length == 1)
			chars[0] = (char)(chars[0] ^ 90);
		return chars;
	}
	
	/**
	 * Rewrites the array in place, XOR-ing each char with one of five keys picked by index modulo
	 * 5, so indexes 0, 5 and 10 share a key. The result is interned.
	 */
	private static String decodeString(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch(i % 5){
			case 0: chars[i] = (char)(chars[i] ^ 16); break;
			case 1: chars[i] = (char)(chars[i] ^ 74); break;
			case 2: chars[i] = (char)(chars[i] ^ 102); break;
			case 3: chars[i] = (char)(chars[i] ^ 15); break;
			default: chars[i] = (char)(chars[i] ^ 90); break;
			}
		}
		return new String(chars).intern();
	}
	
	/**
	 * Filled during static initialisation, before any instance can call beforeTransaction.
	 */
	private static final String[] decodedStrings = new String[]{
		decodeString(prepareChars("")),
		decodeString(prepareChars(""))
	};
	
}
