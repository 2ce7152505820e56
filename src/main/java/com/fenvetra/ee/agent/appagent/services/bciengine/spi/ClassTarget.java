/*
 * Wraps one class under inspection, given either as a loaded Class or as a name with bytecode and
 * class loader, and fixes a TypeMatcher for it during construction. Every constructor stores its
 * inputs and then calls resolve, so getTypeMatcher is ready once the object exists. resolve builds
 * a ClassTypeMatcher from the Class, or asks the engine's class-info cache and turns the answer
 * into a matcher through TypeMatcherFactory. If neither gives one, it logs a warning and uses the
 * shared NoOpMatcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.TypeMatcherFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class ClassTarget
{
    private static final Logger log = Logger.getLogger((String)ClassTarget.decodeString(ClassTarget.decodeChars("")));
    /**
     * Static, so every resolve that reaches the cache lookup overwrites this single value for all
     * instances; volatile makes the latest write visible to other threads.
     */
    private static volatile BciClassProvider provider;
    private Class<?> type;
    private byte[] bytes;
    private ClassLoader loader;
    private String name;
    /**
     * True when the class is identified by name; the name-and-bytes constructor always sets it,
     * while the Class constructors take it from the caller.
     */
    private final boolean byName;
    private TypeMatcher typeMatcher;
    private final BciEngine engine;
    private static final TypeMatcher defaultTypeMatcher;
    private static final String strings;

    public ClassTarget(Class<?> klass, boolean byName, BciEngine engine) {
        this(klass, byName, null, engine);
    }

    public ClassTarget(Class<?> klass, boolean byName, byte[] bytes, BciEngine engine) {
        this.type = klass;
        this.byName = byName;
        this.bytes = bytes;
        this.engine = engine;
        this.resolve();
    }

    public ClassTarget(String name, byte[] bytes, ClassLoader loader, BciEngine engine) {
        this.name = name;
        this.bytes = bytes;
        this.loader = loader;
        this.byName = true;
        this.engine = engine;
        this.resolve();
    }

    private void resolve() {
        BciClassInfo bciClassInfo;
        int counter = AgentFlags.flowCounter;
        // A known Class, or a lookup not made by name, goes straight to ClassTypeMatcher. When
        // AgentFlags.flowCounter is zero the method stops here; otherwise it goes on to the cache,
        // which may replace this matcher.
        if (this.type != null || !this.byName) {
            this.typeMatcher = new ClassTypeMatcher(this.type);
            if (counter == 0) return;
        }
        provider = this.engine.getClassInfoCache();
        if (provider != null) {
            if (this.type != null) {
                bciClassInfo = provider.getClassInfo(this.type, this.bytes);
                if (counter != 0) {
                    bciClassInfo = provider.getClassInfo(this.name, this.bytes, this.loader);
                }
            } else {
                bciClassInfo = provider.getClassInfo(this.name, this.bytes, this.loader);
            }
            // A null answer from the cache leaves any matcher set earlier in place.
            if (bciClassInfo != null) {
                this.typeMatcher = TypeMatcherFactory.create(bciClassInfo);
            }
        }
        // Reached when no matcher was set and the cache was absent or returned null. The name
        // field is used when present, else the Class name, and the shared no-op matcher makes
        // later matches fail instead of leaving the field null.
        if (this.typeMatcher == null) {
            String className = this.name != null ? this.name : this.type.getName();
            log.warn(String.format(strings, className));
            this.typeMatcher = defaultTypeMatcher;
        }
    }

    public TypeMatcher getTypeMatcher() {
        return this.typeMatcher;
    }

    public Class<?> getTargetClass() {
        return this.type;
    }

    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] = (char)(chars[0] ^ 34);
        return chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 83;
                    break;
                }
                case 1: {
                    key = 91;
                    break;
                }
                case 2: {
                    key = 6;
                    break;
                }
                case 3: {
                    key = 39;
                    break;
                }
                default: {
                    key = 34;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        strings = ClassTarget.decodeString(ClassTarget.decodeChars(""));
        defaultTypeMatcher = new NoOpMatcher();
    }
}
