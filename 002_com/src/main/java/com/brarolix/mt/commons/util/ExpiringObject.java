package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.vo.InvocationContext;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Utility class to keep references to shared objects in memory but update them in memory on a regular
 * basis. Clients can obtain the latest data (if loaded or recreated) or get null (if the data cannot be loaded on startup.)
 * <p>
 * Objects of this class should be used as singleton member properties of Spring beans.
 * 
 * Optionally, the client can also call {@link #markDirty()} to mark itself to force recreation on the next {@link #get()} call.
 * 
 * 
 * @param <T> the type of object to cache
 */
public abstract class ExpiringObject<T> {

	private final Log LOG = LogFactory.getLog(getClass());

	private volatile T value; // volatile because we want changes to be visible to other threads, simple write
	private String key;
	private long refreshIntervalMinutes;
	private long created;
	private volatile boolean dirty; // volatile because this is set by a non-calling thread, simple write
	private final ThreadLocal<Boolean> neededCreateCall = new ThreadLocal<Boolean>(); // per thread: each caller flags its own last get

	public String getKey() {
		return key;
	}

    /**
     * Set the new refreshIntervalMinutes value. Zero disables caching, a negative value caches permanently.
     *
     * @param refreshIntervalMinutes
     *      reset the default refresh interval
     */
	public void setRefreshIntervalMinutes(long refreshIntervalMinutes) {
        this.refreshIntervalMinutes = refreshIntervalMinutes;
        String msg = "Refresh interval for <" + key + "> is " + refreshIntervalMinutes + " mins";
        if ( refreshIntervalMinutes == 0 ) msg += " (no caching)";
        if ( refreshIntervalMinutes < 0 ) msg += " (cache permanently)";
        LogFactory.getLog(getClass()).info( msg );
    }

	protected ExpiringObject(String key, long refreshIntervalMinutes) {
		super();
		this.key = key;
		Assert.hasText(key, "key is required");
        setRefreshIntervalMinutes( refreshIntervalMinutes );
		ExpiringObjectsRegistry.self.register(this);
	}

	/**
	 * Implement this method to create the object when it is requested and it needs to be synchronously recreated. This method will
	 * always be called from within the {@link #get} synchronized clause.
	 * <p>
	 * Exceptions thrown here are logged and the previous value is kept.
	 */
	protected abstract T create();

	/**
	 * Returns the last known good value of the object. If the value has expired, this method will block for re-load (on the client's
	 * thread). If the refresh was successful and the object could be refreshed, that value is returned. Otherwise, if an
	 * older value existed, that older value is returned. If no older value exists, null is returned.
	 *
	 * @return the current value, or null if it could never be created
	 */
	public synchronized T get() {
        this.neededCreateCall.set( value == null || dirty || ( refreshIntervalMinutes >= 0  &&  System.currentTimeMillis() - created > refreshIntervalMinutes * DateUtils.MILLIS_PER_MINUTE  ) );
        if ( this.neededCreateCall.get() ) doCreate();
        this.dirty = false;
        return value;
    }

	/**
	 * Call this method to force the object to be re-created the next time {@link #get} is attempted.
	 * <p>
	 * Usually only the child object "owns" the ExpiringObject, while clients are read-only consumers. So this
	 * method is NOT perfect. It relies on other threads only reading the ExpiringObject.
	 */
	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Recreates the value. Called from within the synchronized {@link #get} so that the recreate time is
	 * synchronized and nothing can happen midway during the re-creation period.
	 */
	private void doCreate() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("(Re)Creating " + key);
		}
		try {
			value = create();
			created = System.currentTimeMillis();

		} catch (Exception e) {
			/*
			 * The previous value is kept; implementations that expect transient errors should handle them themselves.
			 */
			LOG.error("Failed to (re)create " + key, e);
		}
	}
	
	/**
	 * Records in the local invocation context whether this thread's most recent get request to the ExpiringObject
	 * was served from the cache rather than by recreation.
	 */
	public void setCachedFlagBasedOnLastGet() {
		InvocationContext.getLocalContext().setCachedFlag( !Boolean.TRUE.equals( neededCreateCall.get() ) );
	}

}
