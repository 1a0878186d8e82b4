package com.brarolix.mt.commons.ejb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.ejb.EJBException;
import javax.naming.NameNotFoundException;

import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import com.brarolix.mt.commons.vo.InvocationContext;

/**
 * SLSB3Proxy configured in Spring XML finds the bean in JNDI (SimpleNamingContextBuilder stands in for the
 * EJB container's) and calls it with the caller's context in front; the bean, a BaseSLSB3, puts the context
 * into the thread and MDC for the call.
 */
public class SLSB3ProxyTest {

	/** What the caller sees. */
	public interface Greeter {
		String greet(String name);

		String whoCalls();

		void fail(Exception e) throws IOException;

		void notOnTheBean();
	}

	/** What the container exposes: the same methods with the InvocationContext first. */
	public interface GreeterRemote {
		String greet(InvocationContext ctx, String name);

		String whoCalls(InvocationContext ctx);

		void fail(InvocationContext ctx, Exception e) throws IOException;
	}

	public static class GreeterBean extends BaseSLSB3 implements GreeterRemote {
		public String greet(InvocationContext ctx, String name) {
			setInvocationContext(ctx);
			try {
				return "Hello " + name + " from " + MDC.get(InvocationContext.APPLICATION) + " user "
						+ InvocationContext.getLocalContext().getUserId();
			} finally {
				unsetInvocationContext();
			}
		}

		public String whoCalls(InvocationContext ctx) {
			return ctx.getApplicationName();
		}

		public void fail(InvocationContext ctx, Exception e) throws IOException {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw (RuntimeException) e;
		}
	}

	private SimpleNamingContextBuilder jndi;
	private ClassPathXmlApplicationContext spring;

	@Before
	public void bindBean() throws Exception {
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind("ejb/Greeter", new GreeterBean());
		InvocationContext.clearLocalContext();
		InvocationContext.clearMDC();
	}

	@After
	public void unbind() {
		if (spring != null) {
			spring.close();
		}
		// not deactivated: the JVM keeps the first builder, and a later emptyActivatedContextBuilder reuses it
		jndi.clear();
		InvocationContext.clearLocalContext();
		InvocationContext.clearMDC();
	}

	private Greeter greeter() {
		spring = new ClassPathXmlApplicationContext("slsb3-proxy.xml", getClass());
		return spring.getBean("greeter", Greeter.class);
	}

	@Test
	public void callCarriesTheCallersContextStampedWithTheApplication() {
		final Greeter greeter = greeter();
		InvocationContext.getLocalContext().put(InvocationContext.USER_ID, "42");

		assertEquals("billing", greeter.whoCalls());
		assertEquals("Hello Ann from billing user 42", greeter.greet("Ann"));
		// the bean cleared the thread's context and MDC after the call
		assertTrue(InvocationContext.getLocalContext().isEmpty());
		assertNull(MDC.get(InvocationContext.APPLICATION));
		assertTrue(greeter.toString().contains("jndi-name=ejb/Greeter"));
	}

	@Test
	public void failuresReachTheCallerAsTheBeanThrewThem() {
		final Greeter greeter = greeter();
		final IllegalStateException runtime = new IllegalStateException("runtime");
		try {
			greeter.fail(new EJBException(runtime));
			fail();
		} catch (Exception e) {
			assertSame(runtime, e);
		}
		final EJBException checkedInside = new EJBException(new Exception("checked"));
		try {
			greeter.fail(checkedInside);
			fail();
		} catch (Exception e) {
			assertSame(checkedInside, e);
		}
		final IOException declared = new IOException("declared");
		try {
			greeter.fail(declared);
			fail();
		} catch (Exception e) {
			assertSame(declared, e);
		}
		try {
			greeter.notOnTheBean();
			fail();
		} catch (UndeclaredThrowableException e) {
			// the interface method does not declare it, so the JDK proxy wraps it
			assertTrue(e.getCause() instanceof NoSuchMethodException);
		}
	}

	@Test
	public void missingJndiNameFailsTheContext() {
		jndi.clear();
		try {
			greeter();
			fail();
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause.toString(), cause instanceof NameNotFoundException);
		}
	}
}
