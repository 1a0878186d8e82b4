/*
 * Keeps, per thread, a list of records that pair an intercepted method invocation with a duration;
 * addServiceDura appends, getServiceDura returns the live list and clearServiceDura empties it.
 */
package com.brarolix.mt.commons.service;

import com.brarolix.mt.commons.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;

public class ServiceDuration {
	public static class Record extends Pair<MethodInvocation, Long> {
		public Record(MethodInvocation serviceInvocation, long duration) {
			super(serviceInvocation, duration);
		}

		public MethodInvocation getServiceInvocation() {
			return getFirst();
		}

		public long getDuration() {
			return getSecond();
		}
	}

	/**
	 * initialValue gives each thread its own empty list on first access, so no locking is needed;
	 * a reused thread keeps its old records until clearServiceDura is called.
	 */
	private static final ThreadLocal<List<Record>> serviceDura = new ThreadLocal<List<Record>>() {
		@Override
		protected List<Record> initialValue() {
			return new ArrayList<Record>();
		}
	};

	public static void clearServiceDura() {
		getServiceDura().clear();
	}

	public static List<Record> getServiceDura() {
		return serviceDura.get();
	}

	public static void addServiceDura(MethodInvocation inv, long dura) {
		getServiceDura().add(new Record(inv, dura));
	}
}
