package com.brarolix.mt.commons.util;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Determines current machine name. This can be called from anywhere in code,
 * but it is only retrieved once for the JVM and reused thereafter. It will not
 * be updated/changed if the machine name is changed while JVM is running, and
 * it can be retrieved directly as <tt>HostNameProvider.LOCAL_HOST_NAME</tt>.
 * The hostname is taken from InetAddress.getLocalHost(), lower-cased and
 * stripped of its domain; if that fails, "localhost" is used.
 * 
 */
public class HostNameProvider {

  private static final Log LOG = LogFactory.getLog(HostNameProvider.class);

  public static final String LOCAL_HOST_NAME;

  static {
    String h = null;

    // Try find through InetAddress.getLocalHost
    try {
      h = stripDomain(InetAddress.getLocalHost().getHostName().toLowerCase());
    } catch (IOException e) {
      // We'll default it to localhost then...
      h = "localhost";
    }

    LOG.info("Default host set to " + h);
    LOCAL_HOST_NAME = h;
  }

  /**
   * Strip off domain from a host name
   * 
   * @param hostName Host name (without or with domain)
   * @return Host name without domain portion
   */
  public static String stripDomain(String hostName) {
    int dot = hostName.indexOf('.');
    return dot > -1 ? hostName.substring(0, dot) : hostName;
  }

  /**
   * Private. Don't allow instantiation.
   */
  private HostNameProvider() {
  }

}
