/*
 * Logs the contents of WEB-INF/version.txt once, when the servlet context starts. A missing or
 * unreadable file gives a logged warning instead of an exception.
 */
package com.brarolix.mt.commons.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulls version info from WEB-INF/version.txt and writes it to the log. 
 */
public class VersionWeb implements ServletContextListener
{
    @Override
    public void contextInitialized(ServletContextEvent e)
    {
        Log log = LogFactory.getLog(getClass());
        try
        {
            InputStream is = e.getServletContext().getResourceAsStream("/WEB-INF/version.txt");
            if (is == null)
            {
                // A null stream means the resource is absent; throwing here sends that case to the
                // same warning as a read failure.
                throw new FileNotFoundException();
            }
            log.info("\n\t" + IOUtils.readFile(is, 0L));
        }
        catch (IOException err)
        {
            log.warn("\n\tFailed to find/read WEB-INF/version.txt", err);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        // Unused
    }

}
