/*
 * Reports when a BoneCP connection pool has all its connections leased. The constructor keeps the
 * data source only when it is a BoneCPDataSource. checkPoolAvailability then compares the leased
 * count with the pool's full capacity and returns an error message, or null when there is room or
 * the check is disabled.
 */
package com.brarolix.mt.commons.dao;

import com.jolbox.bonecp.BoneCPDataSource;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Health check helper for BoneCP data sources.
 */
public class DBHealthCheckHelper {
	private final Log LOG = LogFactory.getLog(getClass());

	private BoneCPDataSource ds;

	public DBHealthCheckHelper(DataSource ds) {
		Assert.notNull(ds);

		try {
			// If the cast fails, the ClassCastException is caught and ds stays null, which turns
			// the check off for good.
			this.ds = (BoneCPDataSource) ds;
		} catch (ClassCastException e) {
			LOG.error("Configured with unknown data source class: " +
					ds.getClass() + "  -- health check is disabled");
		}
	}

	public String checkPoolAvailability() {
		// health check is disabled for unknown data source classes
		if (ds == null)
			return null;

		String msg = null;
		try {
			// Example: 10 connections per partition and 3 partitions give 30. A message is
			// produced only when exactly 30 are leased.
			int maxConnections = ds.getMaxConnectionsPerPartition() * ds.getPartitionCount();
			int totalLeased = ds.getTotalLeased();
			if (LOG.isTraceEnabled())
				LOG.trace("DB conn pool " + ds.getPoolName() + " : max capacity = " + maxConnections +
						", total leased = " + totalLeased);
			msg = maxConnections == totalLeased ?
					"DB conn pool " + ds.getPoolName() +
							" has reached max capacity (" + maxConnections + " connections)" : null;
		} catch (Exception e) {
			msg = "Failed to get stats from DB conn pool " + ds.getPoolName() + " : " + e;
		}

		if (msg  != null)
			LOG.error(msg);

		return msg;
	}
}
