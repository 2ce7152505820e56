/*
 * Prepares the bytecode engine for a fixed set of target classes. The constructor binds
 * BCIEngineInitInterceptor into the interceptor registry, registerInterceptors adds three
 * instrumentation points that all route to that interceptor, and applyTransformers feeds the raw
 * class files of three target classes to the engine's transformer. All names come from static
 * initialization through toChars and decode. The second static block reads values the first one
 * sets, so the two blocks must keep this textual order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.init.ASuperClass;
import com.fenvetra.ee.agent.appagent.services.bciengine.init.IBCIEngineIntf;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ParameterMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

class InterceptorRegistrar {
	private final BciEngine config;
	private final ClassLoader loader;
	private static final Logger log;
	private static final String intfName;
	private static final String superName;

	private static final String[] targets;
	private static final String[] methodNames;

	private static final MethodSpec specOne;
	private static final MethodSpec specTwo;
	private static final MethodSpec specThree;
	private static final MethodSpec[] allSpecs;

	/**
	 * Holds nine entries. Indexes 0 and 1 are format patterns for error logs, index 2 is the
	 * suffix that turns a class path into a resource path, and indexes 3 through 8 feed the method
	 * names and specs.
	 */
	private static final String[] strings;

	/**
	 * The three target names are declared above the static blocks, so Java initializes them first
	 * and the second block can read them. The targets array lists them as first, second, third,
	 * not in declaration order.
	 */
	private static final String firstName = decode(toChars(""));

	private static final String thirdName = decode(toChars(""));

	private static final String secondName = decode(toChars(""));

	static {
		String[] decoded = new String[9];
		decoded[0] = decode(toChars(""));
		decoded[1] = decode(toChars(""));
		decoded[2] = decode(toChars(""));
		decoded[3] = decode(toChars(""));
		decoded[4] = decode(toChars(""));
		decoded[5] = decode(toChars(""));
		decoded[6] = decode(toChars(""));
		decoded[7] = decode(toChars(""));
		decoded[8] = decode(toChars(""));
		strings = decoded;
		log = Logger.getLogger(decode(toChars("")));
	}

	static {
		intfName = IBCIEngineIntf.class.getName();
		superName = ASuperClass.class.getName();
		targets = new String[] { firstName, secondName, thirdName };
		// The method names reuse the names in the three specs, so the interface rule and the
		// parameter rule cover the same methods. Only specThree carries an extra argument array.
		methodNames = new String[] { strings[3], strings[7], strings[4] };
		specOne = new MethodSpec(strings[3], strings[5]);
		specTwo = new MethodSpec(strings[7], strings[8]);
		specThree = new MethodSpec(strings[4], strings[8], new String[] { strings[6] });
		allSpecs = new MethodSpec[] { specOne, specTwo, specThree };
	}

	InterceptorRegistrar(BciEngine config) {
		this.config = config;
		this.loader = getClass().getClassLoader();
		InterceptorClassRegistryBoot.bindClass(
				BCIEngineInitInterceptor.class.getName(),
				BCIEngineInitInterceptor.class);
	}

	void registerInterceptors() {
		InterfaceMethodSpec spec = new InterfaceMethodSpec(intfName, methodNames);
		InstrumentationPoint interfacePoint = new InstrumentationPoint(spec,
				BCIEngineInitInterceptor.class);
		this.config.getRuleProvider().register(interfacePoint);
		List methodList = Arrays.asList(allSpecs);
		ParameterMatcher matcher = new ParameterMatcher(superName,
				methodList);
		InstrumentationPoint parameterPoint = new InstrumentationPoint(matcher,
				BCIEngineInitInterceptor.class);
		this.config.getRuleProvider().register(parameterPoint);
		
		StringMatch match = new StringMatch(StringMatchType.EQUALS,
				methodNames[0]);
		// The third point pairs class firstName with an EQUALS match on methodNames[0], the same
		// name specOne uses.
		ClassNameMatcher nameMatcher = new ClassNameMatcher(firstName,
				match);
		InstrumentationPoint namePoint = new InstrumentationPoint(nameMatcher, BCIEngineInitInterceptor.class);
		this.config.getRuleProvider().register(namePoint);
	}

	void applyTransformers() {
		int flag = AgentFlags.disabledFlag;
		ClassFileTransformer transformer = this.config.getTransformer();
		ProtectionDomain domain = getClass().getProtectionDomain();
		URLClassLoader childLoader = new URLClassLoader(new URL[0], this.loader);
		String[] names = targets;
		int len = names.length;
		int idx = 0;
		while (idx < len) {
			String target = names[idx];
			// A null result, from a missing or unreadable resource, skips that target without
			// ending the loop.
			byte[] classBytes = readClassBytes(target);
			if (classBytes != null)
				try {
					// The name is passed in internal slash form and classBeingRedefined is null,
					// as for a first load. The returned bytes are discarded, so only the
					// transformer's own side effects matter. The child loader has no URLs and
					// delegates to this.loader.
					transformer.transform(childLoader, target.replace('.', '/'), null, domain,
							classBytes);
				} catch (IllegalClassFormatException ex) {
					log.error(String.format(strings[0], ex, target),
							ex);
				}
			++idx;
			// When AgentFlags.disabledFlag is nonzero, the loop stops after the first target.
			if (flag != 0)
				break;
		}
	}

	// Reads the class file of the given class from this class's own loader
	private byte[] readClassBytes(String className) {
		int flag = AgentFlags.disabledFlag;
		ClassLoader currentLoader = null;
		byte[] result = null;
		currentLoader = Thread.currentThread().getContextClassLoader();
		try {
			// The context loader is swapped for the read and restored in the finally block, even
			// if reading throws.
			Thread.currentThread().setContextClassLoader(this.loader);
			String resourcePath = className.replace('.', '/')
					+ strings[2];
			InputStream stream = this.loader
					.getResourceAsStream(resourcePath);
			if (stream != null) {
				try {
					BufferedInputStream buffered = new BufferedInputStream(stream);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					do {
						// Each pass reads as many bytes as available() reports. With the flag
						// zero, reading ends at the first pass that reports nothing available or
						// reaches end of stream. With the flag nonzero, the do-while makes a
						// single pass.
						int available = buffered.available();
						if ((available == 0) && (flag == 0))
							break;
						byte[] buffer = new byte[available];
						int read = buffered.read(buffer);
						if ((read < 0) && (flag == 0))
							break;
						if (read > 0)
							byteStream.write(buffer, 0, read);
					} while (flag == 0);
					buffered.close();
					byteStream.close();
					// Reached only on success. An IOException is logged with strings[1] and leaves
					// result null.
					result = byteStream.toByteArray();
				} catch (IOException ex) {
					log.error(String.format(strings[1], ex,
							className), ex);
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(
					currentLoader);
		}
		return result;
	}

	private static char[] toChars(String str) {
		char[] arr = str.toCharArray();
		// Only single-character inputs get this extra XOR with 20. Decode then XORs index 0 with
		// 72, so such a character ends up XORed with 92 in total.
		if (arr.length == 1)
			arr[0] = (char) (arr[0] ^ 20);
		return arr;
	}

	// XOR-decodes an obfuscated string constant with a five-value key
	private static String decode(char[] arr) {
		int len = arr.length;
		// res aliases arr, so the caller's array is overwritten in place.
		char[] res = arr;

		for (int i = 0; len > i; ++i) {
			char c = res[i];
			char newChar;
			switch (i % 5) {
			case 0:
				newChar = 72;
				break;
			case 1:
				newChar = 36;
				break;
			case 2:
				newChar = 54;
				break;
			case 3:
				newChar = 82;
				break;
			default:
				newChar = 20;
			}

			res[i] = (char) (c ^ newChar);
		}

		return new String(res).intern();
	}
}
