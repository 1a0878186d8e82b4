package com.brarolix.mt.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.Assert;

/**
 * A registry of all {@link ExpiringObject} instances, thereby allowing first to
 * force a "dirty marking" of all registered objects and second to allow a
 * single object to be "refreshed" (reloaded).
 * 
 */
@ManagedResource(objectName = "mgh.mt-common:name=ExpiringObjectsRegistry")
public class ExpiringObjectsRegistry {

  /**
   * Singletons ftw
   */
  public static final ExpiringObjectsRegistry self = new ExpiringObjectsRegistry();

  /**
   * Get a reference to the single instance
   * 
   * @return Single instance
   */
  public static final ExpiringObjectsRegistry self() {
    return self;
  }

  private final Log LOG = LogFactory.getLog(getClass());

  /**
   * The heart of it all; A set of all (registered) <strong>weak</strong>
   * references to all (registered) ExpiringObject instances.
   */
  private Map<ExpiringObject<?>, Object> registry = 
      Collections.synchronizedMap(new WeakHashMap<ExpiringObject<?>, Object>());

  /**
   * Register an {@link ExpiringObject} instance.
   * 
   * @param eo Instance to register
   */
  public void register(ExpiringObject<?> eo) {
    registry.put(eo, null);
  }

  /**
   * Get the size of this registry
   * 
   * @return (Int) Number of entries in this registry. Think of the size of the
   *         underlying <tt>Map</tt> if that makes sense.
   */
  @ManagedAttribute
  public int getRegistrySize() {
    return registry.size();
  }

  /**
   * Get a list of keys.
   * 
   * @return (List) List of string keys
   */
  @ManagedOperation
  public List<String> info() {
    List<String> keys = new ArrayList<String>(registry.size());
    for (ExpiringObject<?> eo : registry.keySet().toArray(new ExpiringObject[] {})) {
      keys.add(eo.getKey());
    }
    return keys;
  }

  /**
   * Refresh a single registered object
   * 
   * @param eo The {@link ExpiringObject} to clear
   * @see ExpiringObject#markDirty()
   */
  private void clear(ExpiringObject<?> eo) {
    // Mark as dirty then perform a 'get' to actually load the new instance.
    eo.markDirty(); // mark dirty => mark the object for reloading
    eo.get(); // force a reload
  }

  /**
   * Clear the registry or, in other words, mark all registered
   * {@link ExpiringObject} instances as "dirty". Presumably, next time they're
   * 'get', the values will be reloaded.
   * 
   * @see ExpiringObject#markDirty()
   */
  @ManagedOperation
  public void clear() {
    LOG.info("Marking " + registry.size() + " ExpiringObject instances as 'dirty'");
    ExpiringObject<?>[] eos = registry.keySet().toArray(new ExpiringObject[] {});
    for (ExpiringObject<?> eo : eos) {
      if (eo != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("...." + eo.getKey());
        }
        clear(eo);
      }
    }
  }

  /**
   * Clear a single instance of {@link ExpiringObject} with a specified key
   * 
   * @param key Key of {@link ExpiringObject} to clear
   */
  @ManagedOperation
  public String clear(String key) {
    Assert.hasText(key);
    for (ExpiringObject<?> eo : registry.keySet().toArray(new ExpiringObject[] {})) {
      if (eo.getKey().equals(key)) {
        LOG.info("Refreshing Expiring Object with key " + key);
        clear(eo);
        return "Expiring object with key " + key + " refreshed successfully";
      }
    }
    return "Expiring object with key " + key + " does NOT EXIST!";
  }

}
