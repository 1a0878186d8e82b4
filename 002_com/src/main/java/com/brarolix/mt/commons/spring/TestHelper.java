package com.brarolix.mt.commons.spring;

import java.util.Arrays;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Jumpstarts a spring context in the default way (using simple bean IDs and a default
 * context definition depending on whether the <code>springContext</code> system property
 * asks for the remote one).
 */
public class TestHelper {

    /**
     * Very cheap version of what might have been done through AnnotationConfigApplicationContext
     * Works for the most common client-code testing needs, i.e. using a WS endpoint or direct DAO access.
     * Content is what any client should have for a complete (all relevant beans) context def
     */
    public static final String[] DEFAULT_CONFIG_LOCATIONS =
            new String[]{ "classpath:testApplicationContext.xml" };

    /**
     * Spring definitions we want "stubs" (test cases) to have for a fully working
     * instance under same assumed localhost configuration.
     */
    public static final String[] LOCAL_CONFIG_LOCATIONS = new String[] {
            "spring/jmx-standard.xml",
            "spring/dataAccess-local.xml",
            "spring/applicationContext.xml",
            "classpath:usageStatsRecorderClientContext.xml",
            "classpath:usageStatsRecorderJDBCContext.xml"
    };


    /**
     * Builds one shared context lazily on the first call and reuses it afterwards. Synchronized so
     * concurrent first calls can't build two. The springContext property is read only on that
     * first call.
     */
    public synchronized static Object getBean(String beanId) {

        if (ctx == null) {
            String[] file = getConfigLocations();
            LogFactory.getLog(TestHelper.class).info("Using " + Arrays.asList(file) + " to load spring beans");
            ctx = new ClassPathXmlApplicationContext(file);
        }

        return ctx.getBean(beanId);
    }
    /**
     * Accessed only under the class lock held by getBean.
     */
    private static ApplicationContext ctx;

    /**
     * Picks the remote context definition when the system property <code>springContext</code>
     * is "remote", the local one otherwise.
     *
     * @return a <strong>single</strong> config file
     */
    public static String[] getConfigLocations() {

        // Any value other than exactly "remote", including unset, selects the local definition.
        final String defaultFileName = "remote".equals(
                System.getProperty("springContext")) ? "/remoteApplicationContext.xml" : "/applicationContext.xml";

        return new String[] { defaultFileName };
    }

    /**
     * Produces an instance of the specified class whose properties have been autowired by type.
     * Is only to be used when somehow it isn't possible to just directly instantiate
     * a POJO in a test, i.e. when it becomes necessary to have some property set at
     * runtime by Spring. As an alternative to <code>getBean</code>, the instance
     * doesn't need to be defined in any configuration; a new context is created for each call.
     *
     * @param stubClass            the stub (test case) whose fields should get wired by Spring
     * @param loadDefaultClusterCfg loads {@link #DEFAULT_CONFIG_LOCATIONS} if true,
     *                             {@link #LOCAL_CONFIG_LOCATIONS} otherwise
     * @return a Spring managed test case, whose properties have been dependency-injected
     * @throws Exception ditto for Class.newInstance
     */
    public static Object newStub(Class stubClass, boolean loadDefaultClusterCfg) throws Exception {

        // Needs an accessible no-arg constructor; otherwise newInstance throws.
        Object stub = stubClass.newInstance();

        // A new context on every call, never shared with the one held by getBean.
        ConfigurableApplicationContext ctx = new ClassPathXmlApplicationContext(
                loadDefaultClusterCfg ? DEFAULT_CONFIG_LOCATIONS : LOCAL_CONFIG_LOCATIONS);

        // Wires by type with the dependency check off, so properties with no matching bean are
        // left untouched.
        ctx.getBeanFactory().autowireBeanProperties(
                stub, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);

        return stub;
    }


    // prevent instantiation
    private TestHelper() { }
}
