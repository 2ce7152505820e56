/*
 * Captures a constructor or method as plain data: modifiers, a static flag, name, type descriptor,
 * signature, exception class names and annotation descriptors. The reflective constructors fill
 * these through TypeDescriptors and wrap each annotation in an AnnotationDescriptor, while the
 * last constructor takes the values as given. Apart from setStatic and the cached text, fields
 * change only during construction, and toString builds its text once and then reuses it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TypeDescriptors;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class MemberDescriptor
{
    private String[] exceptions;
    private AnnotationDescriptor[] annotations;
    private boolean isStatic;
    private int modifiers;
    private String name;
    private String descriptor;
    private String signature;
    private static final String[] strings = new String[] {"", "", "", "", ""};
    private String cachedString;

    public MemberDescriptor(Constructor constructor) {
        int counter = AgentFlags.flowCounter;
        this.modifiers = constructor.getModifiers();
        // A constructor cannot be static, so the flag is fixed false; the name comes from the
        // first shared string constant rather than from reflection.
        this.isStatic = false;
        this.name = strings[0];
        this.descriptor = TypeDescriptors.getInstance().getDescriptor(constructor);
        // The signature receives the same value as the descriptor, from the same TypeDescriptors
        // call.
        this.signature = TypeDescriptors.getInstance().getDescriptor(constructor);
        Class[] exceptionTypes = constructor.getExceptionTypes();
        // Sized to the declared exception count. When AgentFlags.flowCounter is non-zero, the loop
        // stops after the first entry and leaves the later slots null.
        this.exceptions = new String[exceptionTypes.length];
        int i = 0;
        while (i < exceptionTypes.length) {
            this.exceptions[i] = TypeDescriptors.getInstance().getClassName(exceptionTypes[i]);
            ++i;
            if (counter != 0) break;
        }
        ArrayList<AnnotationDescriptor> annotationList = new ArrayList<AnnotationDescriptor>();
        // Each annotation returned by getAnnotations becomes one AnnotationDescriptor, and a
        // non-zero counter stops this loop after the first one as well.
        Annotation[] declaredAnnotations = constructor.getAnnotations();
        int n = declaredAnnotations.length;
        int t = 0;
        while (t < n) {
            Annotation annotation = declaredAnnotations[t];
            annotationList.add(new AnnotationDescriptor(annotation));
            ++t;
            if (counter != 0) break;
        }
        this.annotations = annotationList.toArray(new AnnotationDescriptor[annotationList.size()]);
        // When AgentFlags.flowToggle is set, the shared counter is raised past the value read on
        // entry, which changes how later reflective constructions iterate.
        if (AgentFlags.flowToggle) {
            AgentFlags.flowCounter = ++counter;
        }
        return;
    }

    public MemberDescriptor(Method method) {
        int counter = AgentFlags.flowCounter;
        this.modifiers = method.getModifiers();
        // Unlike the constructor case, the static flag and name are read from the method itself.
        this.isStatic = Modifier.isStatic(method.getModifiers());
        this.name = method.getName();
        this.descriptor = TypeDescriptors.getInstance().getDescriptor(method);
        this.signature = TypeDescriptors.getInstance().getDescriptor(method);
        Class[] exceptionTypes = method.getExceptionTypes();
        this.exceptions = new String[exceptionTypes.length];
        int i = 0;
        while (i < exceptionTypes.length) {
            this.exceptions[i] = TypeDescriptors.getInstance().getClassName(exceptionTypes[i]);
            ++i;
            // With a non-zero counter, the loop flips the shared flowToggle and then stops after
            // the first exception.
            if (counter == 0) continue;
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
            break;
        }
        ArrayList<AnnotationDescriptor> annotationList = new ArrayList<AnnotationDescriptor>();
        Annotation[] declaredAnnotations = method.getAnnotations();
        int n = declaredAnnotations.length;
        int t = 0;
        while (t < n) {
            Annotation annotation = declaredAnnotations[t];
            annotationList.add(new AnnotationDescriptor(annotation));
            ++t;
            if (counter != 0) break;
        }
        this.annotations = annotationList.toArray(new AnnotationDescriptor[annotationList.size()]);
        return;
    }

    /**
     * Keeps the passed arrays by reference, so a caller that later changes them also changes this
     * descriptor.
     */
    public MemberDescriptor(int modifiers, boolean isStatic, String name, String descriptor, String signature, String[] exceptions, AnnotationDescriptor[] annotations) {
        this.modifiers = modifiers;
        this.isStatic = isStatic;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.exceptions = exceptions;
        this.annotations = annotations;
    }

    public int getModifiers() {
        return this.modifiers;
    }

    public String getName() {
        return this.name;
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    public String getSignature() {
        return this.signature;
    }

    public String[] getExceptions() {
        return this.exceptions;
    }

    public AnnotationDescriptor[] getAnnotations() {
        return this.annotations;
    }

    public boolean isStatic() {
        return this.isStatic;
    }

    /**
     * Does not clear cachedString, but toString leaves the static flag out, so the cached text
     * stays consistent.
     */
    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public String toString() {
        // Built on the first call and reused after that; name, descriptor and modifiers do not
        // change after construction. Modifiers are written as a decimal integer, for example
        // public static gives 1 + 8 = 9.
        if (this.cachedString == null) {
            StringBuilder stringBuilder = new StringBuilder(strings[2]);
            stringBuilder.append(strings[4]).append(this.name);
            stringBuilder.append(strings[1]).append(this.descriptor);
            stringBuilder.append(strings[3]).append(Integer.toString(this.modifiers));
            stringBuilder.append("");
            this.cachedString = stringBuilder.toString();
        }
        return this.cachedString;
    }
}
