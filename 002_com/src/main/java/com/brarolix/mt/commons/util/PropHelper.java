package com.brarolix.mt.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pretty much properties class with added ability to set the properties file.
 * 
 */
public class PropHelper extends Properties {
  private static final long serialVersionUID = 1L;
  private final Log LOG = LogFactory.getLog(getClass());

  private String propFile;

  public PropHelper(Properties p) {
    super.putAll(p);
  }

  public void setPropFile(String s) {
    propFile = s;
  }

  /**
   * Searches for the property with the specified key in this property list. If
   * the key is not found in this property list, the default property list, and
   * its defaults, recursively, are then checked. The method returns the default
   * value argument if the property is not found.
   * 
   * @param key the hashtable key.
   * @param defaultValue a default value.
   * @return the value in this property list with the specified key value.
   * @see #setProperty(String, String)
   */
  @Override
  public String getProperty(String key, String defaultValue) {
    return super.getProperty(key, defaultValue);
  }

  /**
   * Searches for the property with the specified key in this property list. If
   * the key is not found in this property list, the default property list, and
   * its defaults, recursively, are then checked. The method returns
   * <code>null</code> if the property is not found.
   * 
   * @param key the hashtable key.
   * @return the value in this property list with the specified key value.
   * @see #defaults
   */
  @Override
  public String getProperty(String key) {
    return super.getProperty(key);
  }

  /**
   * Prints this property list out to the specified output stream. This method is
   * useful for debugging.
   * 
   * @param out an output stream.
   */
  @Override
  public void list(PrintStream out) {
    super.list(out);
  }

  /**
   * Prints this property list out to the specified output stream. This method is
   * useful for debugging.
   * 
   * @param out an output stream.
   */
  @Override
  public void list(PrintWriter out) {
    super.list(out);
  }

  /**
   * Reads a property list (key and element pairs) from the input stream.
   */
  @Override
  public synchronized void load(InputStream inStream) throws IOException {
    super.load(inStream);
  }

  /**
   * Returns an enumeration of all the keys in this property list, including the
   * keys in the default property list (which can be either <code>null</code>).
   * 
   * A non-String key, for example one added through put, makes this throw ClassCastException.
   * 
   * @return an enumeration of all the keys in this property list.
   */
  @Override
  public Enumeration propertyNames() {
    return super.propertyNames();
  }

  /**
   * Calls the <tt>Hashtable</tt> method <code>put</code>. Provided for parallelism
   * with the<tt>getProperty</tt> method. Forces use of a string for the key and
   * value objects.
   * 
   * @param key the key to be placed into this property list.
   * @param value the value corresponding to <tt>key</tt>.
   * @exception NullPointerException if the value is <code>null</code>.
   * @return (Object) the previous value of the specified key in this property
   *         list, or <code>null</code> if it did not have one.
   */
  @Override
  public synchronized Object setProperty(String key, String value) {
    return super.setProperty(key, value);
  }

  /**
   * Writes this property list (key and element pairs) in this <tt>Properties</tt>
   * table to the output stream in a format suitable for loading into a
   * <tt>Properties</tt> table using the <tt>load</tt> method.
   * 
   * @param out an output stream.
   * @param comments a comment sent to the output stream before the key/value
   *        pairs.
   * @exception IOException if writing to the specified output stream results in
   *            an <tt>IOException</tt>.
   */
  @Override
  public synchronized void store(OutputStream out, String comments) throws IOException {
    super.store(out, comments);
  }
}
