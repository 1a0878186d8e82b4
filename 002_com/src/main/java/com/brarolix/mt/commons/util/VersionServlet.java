/*
 * Answers GET requests with plain text giving the version found for the artifact named in the
 * servlet's init parameters, then the host it runs on. The host name is looked up once when the
 * class loads and shared by every instance; init must have stored a non-blank artifactId before
 * doGet uses it.
 */
package com.brarolix.mt.commons.util;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

public class VersionServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    
    private String artifactId;
    private static String host = "unknown";
    
    /**
     * Runs once per class load; if the lookup fails, host keeps "unknown" and only a warning is
     * logged.
     */
    static
    {
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            LogFactory.getLog(VersionServlet.class).warn("Failed to determine host name", e);
        }
    }


    public void init (ServletConfig config) throws ServletException
    {
        super.init(config);
        this.artifactId = config.getInitParameter("artifactId");
        if (StringUtils.isBlank(artifactId))
            throw new ServletException("artifactId is a required parameter");
    }

    protected void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String version = VersionFromMaven.getVersion (artifactId);
        res.setContentType("text/plain");
        // These headers together stop browsers and proxies from caching, so each request shows the
        // version deployed now.
        res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        res.getWriter().println (version == null ? "unknown" : version);
        res.getWriter().println ("Running on " + host);
    }
}
