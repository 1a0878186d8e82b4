package com.brarolix.mt.commons.util;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;
import org.springframework.util.Assert;

/**
 * A class that contains a set of "filtered" items. A filter item represents an
 * exclusion rule. An exclusion by default is set for <tt>add</tt> and
 * <tt>remove</tt> operation. not by <tt>contains</tt> operation.
 * 
 */
@ManagedResource(objectName = "mgh.mt:name=GenericFilter")
public class GenericStringFilter implements SelfNaming {

  private Set<String> filter = new LinkedHashSet<String>();
  private String serviceName;

  /**
   * Initialize the filter with whitespace/comma/semicolon-separated values
   * 
   * @param filterStr String of separated values to exclude
   */
  @ManagedAttribute
  public void setFilterString(String filterStr) {
    if (StringUtils.isNotBlank(filterStr)) {
      for (String item : filterStr.split("[\\s,;]+")) {
        if (StringUtils.isNotBlank(item)) {
          add(item);
        }
      }
    }
  }

  @ManagedAttribute
  public String getFilterString() {
    return filter.toString();
  }

  /**
   * Add an item to the filter
   * 
   * @param item Item to add (exclude)
   * @return <tt>true</tt> if item was added, <tt>false</tt> otherwise
   */
  @ManagedOperation
  public boolean add(String item) {
    Assert.hasText(item);
    return filter.add(item);
  }

  /**
   * Remove an item from filter
   * 
   * @param item Item to remove (un-exclude)
   * @return <tt>true</tt> if item was removed, <tt>false</tt> otherwise
   */
  @ManagedOperation
  public boolean remove(String item) {
    Assert.hasText(item);
    return filter.remove(item);
  }

  /**
   * Check whether filter has any items
   * 
   * @return <tt>true</tt> if filter is empty; e.g. no item is being filtered
   *         out of something, <tt>false</tt> otherwise
   */
  public boolean isEmpty() {
    return filter.isEmpty();
  }

  /**
   * Check whether filter <i>excludes</i> a given item
   * 
   * @param s Item to check against filter
   * @return <tt>true</tt> if item should be filtered out (excluded),
   *         <tt>false</tt> otherwise.
   */
  public boolean contains(String s) {
    return filter.contains(s);
  }

  @Required
  public void setServiceName(String serviceName) {
    Assert.hasText(serviceName);
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public ObjectName getObjectName() throws MalformedObjectNameException {
    return ObjectName.getInstance("mgh.mt:name=GenericFilter,service=" + serviceName);
  }

}
