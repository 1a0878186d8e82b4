/*
 * Creates a JNDI InitialContext, from a properties file on the classpath when there is one and
 * from the default environment otherwise, then looks up EJB home objects by JNDI name. It also
 * turns an EJB session handle into a String by Java serialization and back, so a bean reference
 * can be passed around as text. Each failure is logged at fatal level and rethrown as
 * ServiceLocatorException.
 */
package com.brarolix.mt.commons.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceLocator {
	private static final Log LOG = LogFactory.getLog(ServiceLocator.class);
	
	private static ServiceLocator me;
	InitialContext context = null;
 
    private ServiceLocator(String propFile) throws ServiceLocatorException {
    	try {
    		LOG.debug("Loading property file for service lookup: " + propFile);
            //1. first look for property file somewhere in the classpath
    		Properties p = new Properties();
            // The leading slash makes getResourceAsStream search from the classpath root rather
            // than from this class's package.
            java.io.InputStream s = this.getClass().getResourceAsStream("/" + propFile);
            if(s != null) {
            	try {
            		p.load(s);
            	} finally {
            		s.close();
            	}
            	// only the property names are logged, the values may hold credentials
            	LOG.info("File contents : " + p.stringPropertyNames());
            	context = new InitialContext(p);
            } else {
            	//2. load through system properties
            	context = new InitialContext();
            }
        } catch (Exception ex) {
        	String msg = "Failed to connect to JNDI";
            LOG.fatal(msg, ex);
            throw new ServiceLocatorException(msg, ex);
        }
    }
 
    public static ServiceLocator getInstance(String propFile) throws ServiceLocatorException {
        // Each call builds a new locator with a fresh context and replaces the stored instance.
        me = new ServiceLocator(propFile);
        return me;
    }

    public EJBObject getService(String id) throws ServiceLocatorException {
    	if(id == null) {
    		throw new ServiceLocatorException("Service Locator Exception - getService() id is null");
    	}
    	try {
			// ISO-8859-1 maps each char from 0 to 255 to one byte and back, so a string made by
			// getId yields the exact serialized Handle bytes.
			byte[] bytes = new String(id).getBytes("ISO-8859-1");
			InputStream bytesIn = new ByteArrayInputStream(bytes);
			ObjectInputStream objectIn = new ObjectInputStream(bytesIn);
			Handle handle = (Handle) objectIn.readObject();
			return handle.getEJBObject();
        } catch(Exception ex){
        	String msg = "Failed to locate bean by handle[id=" + id + "]";
        	LOG.fatal(msg, ex);
	        throw new ServiceLocatorException(msg, ex);
        }
    }

    protected String getId(EJBObject session) throws Exception{
        Handle handle = session.getHandle();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
        objectOut.writeObject(handle);
        objectOut.flush();
        // Closing before toByteArray makes the object stream write all its bytes into the buffer.
        objectOut.close();
        return new String(bytesOut.toByteArray(), "ISO-8859-1");
    }

    public EJBHome getHome(String name, Class clazz) throws ServiceLocatorException {
        try {
        	return (EJBHome) context.lookup(name);
        } catch (Exception ex) {
        	String msg = "Failed to locate bean's home [name=" + name + "]";
            LOG.fatal(msg, ex);
            throw new ServiceLocatorException(msg, ex);
        }
    }    
}
