/*
 * Sets up log4j from an XML file named by the log4j.configuration system property, or log4j.xml in
 * the working directory if it is not set, and has log4j recheck that file on a fixed delay. The
 * working directory is printed first because a relative config path is resolved against it.
 */
package com.brarolix.mt.commons.lifecycle;

import java.io.File;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;

public class InitLog4jAndSpring {


    public static void main(String[] args) {
        System.out.println(InitLog4jAndSpring.class.getName() + " is invoked; current dir is " + new File(".").getAbsolutePath());

        // configureAndWatch starts a watcher that reloads the file whenever it changes, checking
        // every LOG4J_CHECK_DELAY milliseconds.
        DOMConfigurator.configureAndWatch(System.getProperty("log4j.configuration", "log4j.xml"), LOG4J_CHECK_DELAY);
        LogFactory.getLog(InitLog4jAndSpring.class).info("log4j initialized; refreshing every " + LOG4J_CHECK_DELAY/1000 + " seconds");
    }

    /**
     * 60 * 1000 = 60000 ms, which the log line above reports as 60 seconds.
     */
    private static final long LOG4J_CHECK_DELAY = 60 * 1000L;

    private static final String SPRING_CTX_SELECTOR = "classpath:beanRefFactory.xml";

    public static String getSpringContextSelector() {
        return SPRING_CTX_SELECTOR;
    }

}
