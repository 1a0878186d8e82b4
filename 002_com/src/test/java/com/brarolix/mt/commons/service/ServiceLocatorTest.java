/*
 * Checks ServiceLocator against an in-memory JNDI context. A home is found by name and class, and
 * a bean is turned into a string id through its handle and back again. Missing names or bad ids
 * end in ServiceLocatorException. Each test activates a fresh empty context in bind and clears it
 * in unbind, so bindings do not leak between tests.
 */
package com.brarolix.mt.commons.service;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * ServiceLocator over SimpleNamingContextBuilder, which stands in for the EJB container's JNDI. The home,
 * the bean and its handle are plain classes here.
 */
public class ServiceLocatorTest {

	/** Finds its bean again by JNDI name, as a container's handle finds its remote object. */
	static class NamedHandle implements Handle {
		private static final long serialVersionUID = 1L;
		private final String jndiName;

		NamedHandle(String jndiName) {
			this.jndiName = jndiName;
		}

		/**
		 * Looks the name up again in the current initial context, which is the activated builder's
		 * context, and wraps a naming failure as RemoteException.
		 */
		public EJBObject getEJBObject() throws RemoteException {
			try {
				return (EJBObject) new InitialContext().lookup(jndiName);
			} catch (NamingException e) {
				throw new RemoteException("no bean at " + jndiName, e);
			}
		}
	}

	static class Bean implements EJBObject {
		public EJBHome getEJBHome() {
			return null;
		}

		public Object getPrimaryKey() {
			return null;
		}

		public void remove() {
		}

		public Handle getHandle() {
			// The name matches the binding made in the first test, so getEJBObject finds this same
			// bean again.
			return new NamedHandle("ejb/AccountBean");
		}

		public boolean isIdentical(EJBObject other) {
			// Identity only: no other bean counts as identical.
			return other == this;
		}
	}

	static class Home implements EJBHome {
		public void remove(Handle handle) {
		}

		public void remove(Object primaryKey) {
		}

		public EJBMetaData getEJBMetaData() {
			return null;
		}

		public HomeHandle getHomeHandle() {
			return null;
		}
	}

	private SimpleNamingContextBuilder jndi;

	@Before
	public void bind() throws Exception {
		// Installs a new empty context as the JVM-wide initial context, which both ServiceLocator
		// and NamedHandle then use.
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
	}

	@After
	public void unbind() {
		jndi.clear();
	}

	@Test
	public void looksUpAHomeAndTurnsAHandleIntoAnIdAndBack() throws Exception {
		final Home home = new Home();
		final Bean bean = new Bean();
		jndi.bind("ejb/AccountHome", home);
		jndi.bind("ejb/AccountBean", bean);

		// the settings file on the classpath
		final ServiceLocator locator = ServiceLocator.getInstance("service-locator-test.properties");
		assertSame(home, locator.getHome("ejb/AccountHome", Home.class));

		// The id comes from the bean's handle; getService resolves it back through JNDI to the
		// bound instance.
		final String id = locator.getId(bean);
		assertSame(bean, locator.getService(id));
	}

	@Test
	public void missingNamesAndIdsAreRefused() throws Exception {
		// no settings file: JNDI from the system properties
		final ServiceLocator locator = ServiceLocator.getInstance("no-such-jndi.properties");
		try {
			locator.getHome("ejb/Missing", Home.class);
			fail();
		} catch (ServiceLocatorException e) {
			// The naming failure is kept as the cause.
			assertTrue(e.getCause() instanceof NameNotFoundException);
		}
		try {
			// A null id and a string that is not a handle are both refused.
			locator.getService(null);
			fail();
		} catch (ServiceLocatorException expected) {
		}
		try {
			locator.getService("not a handle");
			fail();
		} catch (ServiceLocatorException expected) {
		}
	}
}
