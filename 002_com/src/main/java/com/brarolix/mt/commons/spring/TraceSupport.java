package com.brarolix.mt.commons.spring;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.InitializingBean;

/**
 * Helps in tracing Spring-managed POJOs: formats invocation details (with size-limited
 * argument output) and exception traces.
 */
public class TraceSupport implements InitializingBean {

    private static final String PROXY = "$Proxy";

    /**
     * Default value is 50
     */
    private int arrayLimit = 50;
    /**
     * Takes effect only when afterPropertiesSet runs. Zero or negative turns off truncation.
     */
    public void setArrayLimit(int arrayLimit) { this.arrayLimit = arrayLimit; }


    /**
     * Class name prefix at which exception traces may be cut off
     */
    private String proxy = PROXY;

    public void setProxy(String proxy) { this.proxy = proxy; }


    private ToStringStyle style = new LimitedArraysToStringStyle(arrayLimit);


    /**
     * Must run again after arrayLimit changes. A limit above zero
     * selects the truncating style; otherwise SIMPLE_STYLE is used with no limits.
     */
    public void afterPropertiesSet() {
        style = (arrayLimit > 0) ? new LimitedArraysToStringStyle(arrayLimit) : ToStringStyle.SIMPLE_STYLE;
    }


    /**
     * Cared for separately (exclusive of exception traces):
     * <ul>
     *    <li>the class and method name of the wrapped invocation;</li>
     *    <li>the arguments if any, with optionally an abbreviated array notation (ToStringStyle)</li>
     * </ul>
     */
    public StringBuilder appendInvocationDetails(StringBuilder sb, MethodInvocation inv, boolean withArgs) {

        // Prefers the runtime class of the target, which may be a subclass or a proxy. Falls back
        // to the method's declaring class when there is no target.
        Class clazz = (inv.getThis() != null) ? inv.getThis().getClass() : null;
        Method method = inv.getMethod();

        if (clazz == null && method != null) {
            clazz = method.getDeclaringClass();
        }

        return appendInvocationDetails(sb,
                clazz != null ? clazz.getName() : "<UNKNOWN CLASS>",
                method != null ? method.getName() : "<UNKNOWN METHOD>",
                withArgs ? inv.getArguments() : null,
                withArgs);
    }



    /**
     * @see #appendInvocationDetails(StringBuilder, org.aopalliance.intercept.MethodInvocation, boolean)
     * @param className - has to be provided by the client
     * @param methodName
     * @param args - can be null
     */
    public StringBuilder appendInvocationDetails(
            StringBuilder sb, String className, String methodName, Object[] args, boolean withArgs) {

        sb.append(className).append('.').append(methodName);

        if (withArgs) {

            sb.append('(');

            // Null args print as just "()".
            if (args != null) {

                // args serves only as the builder's subject. Each element is appended without a
                // field name, so no names appear in the output.
                ToStringBuilder tsb = new ToStringBuilder(args, style);

                for (Object arg: args) {
                    tsb.append(arg);
                }

                sb.append(tsb.toString());
            }

            sb.append(')');
        }

        return sb;
    }




    /**
     * A ToStringStyle that limits the number of array and collection elements and the
     * length of strings that get output.
     *
     * @see org.apache.commons.lang.builder.ToStringBuilder
     */
    public static class LimitedArraysToStringStyle extends ToStringStyle {

        private static final long serialVersionUID = 1L;

        private int arrayLimit;
        /**
         * Strings longer than this are cut: a 1500-char string prints its first 1000 chars, then
         * "... <length=1500>".
         */
        private int stringSizeLimit = 1000;

        /**
         * Must be passed as positive value
         */
        public LimitedArraysToStringStyle(int limit) {

            super();

            this.arrayLimit = limit;

            // Drops the class name, hash code and braces so arguments read as a bare list.
            setUseClassName(false);
            setUseIdentityHashCode(false);
            setUseFieldNames(true);

            setContentStart("");
            setContentEnd("");

            // more compact
            setArraySeparator(", ");
            setFieldSeparator(" ; ");
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, byte[] array) {

            buffer.append(getArrayStart());

            int i = 0;
            // Prints at most arrayLimit elements. With limit 5, a 6-element array prints 5 of
            // them, then ", ... <length=6>".
            for (; i<array.length && i<arrayLimit; i++) {
                if (i>0) buffer.append(getArraySeparator());
                appendDetail(buffer, fieldName, array[i]);
            }

            // i falls short of the length only when the limit stopped the loop, so the suffix
            // appears exactly then.
            if (i<array.length) {
                buffer.append(getArraySeparator()).append("... <length=").append(array.length).append('>');
            }

            buffer.append(getArrayEnd());
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, long[] array) {

            buffer.append(getArrayStart());

            int i = 0;
            // Same truncation rule as for byte[].
            for (; i<array.length && i<arrayLimit; i++) {
                if (i>0) buffer.append(getArraySeparator());
                appendDetail(buffer, fieldName, array[i]);
            }

            if (i<array.length) {
                buffer.append(getArraySeparator()).append("... <length=").append(array.length).append('>');
            }

            buffer.append(getArrayEnd());
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, Object[] array) {

            buffer.append(getArrayStart());

            int i = 0;
            for (; i<array.length && i<arrayLimit; i++) {

                if (i>0) buffer.append(getArraySeparator());

                // Nulls go through appendNullText, as ToStringStyle does itself before calling
                // appendInternal.
                if (array[i] == null) {
                    appendNullText(buffer, fieldName);
                } else {
                    // detail=true renders nested values in full, so nested arrays, collections and
                    // strings are limited by these same overrides.
                    appendInternal(buffer, fieldName, array[i], true);
                }
            }

            if (i<array.length) {
                buffer.append(getArraySeparator()).append("... <length=").append(array.length).append('>');
            }

            buffer.append(getArrayEnd());
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, Collection coll) {

            // Prefixed with the runtime class, e.g. java.util.Arrays$ArrayList for an
            // Arrays.asList result.
            buffer.append(coll.getClass().getName());
            buffer.append(getArrayStart());

            int i = 0;
            Iterator it = coll.iterator();
            // The loop counts with i, so at most arrayLimit elements are read from the iterator.
            for (; it.hasNext() && i<arrayLimit; ) {

                Object o = it.next();

                if (i>0) buffer.append(getArraySeparator());

                if (o == null) {
                    appendNullText(buffer, fieldName);
                } else {
                    appendInternal(buffer, fieldName, o, true);
                }

                i++;
            }

            // A 6-element list with limit 5 prints five elements, then ", ... <length=6>".
            if (i<coll.size()) {
                buffer.append(getArraySeparator()).append("... <length=").append(coll.size()).append('>');
            }

            buffer.append(getArrayEnd());
        }

        @Override
        protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {

            // Only Strings are quoted and shortened. Other objects use the superclass rendering,
            // so maps aren't limited.
            if (value instanceof String) {
                String s = (String) value;
                buffer.append('"');
                if (s.length()>stringSizeLimit) {
                    buffer.append(s, 0, stringSizeLimit).append("... <length=").append(s.length()).append('>');
                } else {
                    buffer.append(s);
                }
                buffer.append('"');
            } else {
                super.appendDetail(buffer, fieldName, value);
            }
        }
    }


    /**
     * Builds a textual trace of the exception and its stack, optionally cut off after the
     * first frame of a proxy class
     *
     * @param exception the exception to trace
     * @param stopOnProxy whether to stop after the first frame whose class name starts with the
     *                    configured proxy prefix ("$Proxy" by default)
     */
    public String getExceptionTrace(Throwable exception, boolean stopOnProxy) {

        // The proxy frame that triggers the cut is itself included. A null proxy prefix prints
        // every frame.
        StackTraceElement[] elements = exception.getStackTrace();
        StringBuilder trace = new StringBuilder(100).append(exception).append("\n");

        for (int i = 0; i < elements.length; i++) {

            trace.append(elements[i]).append("\n");

            if (proxy != null && stopOnProxy && elements[i].getClassName().startsWith(proxy)) {
                break;
            }
        }

        return trace.toString();
    }



    // quick manual test
    public static void main(String[] args) {

        // Limit 5 here lets the 6-element list show truncation; the empty array shows the
        // no-argument form.
        TraceSupport tsup = new TraceSupport();
        tsup.setArrayLimit(5);
        tsup.afterPropertiesSet();

        StringBuilder sb = new StringBuilder();
        System.out.println(tsup.appendInvocationDetails(sb, "ClassA", "MethA", new Object[0], true));

        sb = new StringBuilder();
        System.out.println(tsup.appendInvocationDetails(sb, "ClassA", "MethA", new Object[] {
                "abc", Collections.singletonMap("key", "value"), Arrays.asList("a", "b", "c", "d", "e", "f"),
                new Object[] { Collections.singletonMap("key1", "value1")},
                new long[] { 100L }
        }, true));

    }
}
