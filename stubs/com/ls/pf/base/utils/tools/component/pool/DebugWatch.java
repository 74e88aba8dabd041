/*
 * Stand-in for the base utilities' DebugWatch (stubs/): not part of this module; this holds only
 * what the module calls.
 */
package com.ls.pf.base.utils.tools.component.pool;

import java.util.logging.Logger;

/**
 * Adds up counts and logs the label with their sum, at debug level, once per interval.
 */
public class DebugWatch {
	private static final Logger LOG = Logger.getLogger(DebugWatch.class.getName());

	private final String label;
	private final int intervalMillis;
	private long sum = 0;
	private long since = System.currentTimeMillis();

	public DebugWatch(String label, int intervalMillis) {
		this.label = label;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void add(int count) {
		sum += count;
		long now = System.currentTimeMillis();
		if (now - since >= intervalMillis) {
			LOG.fine(label + sum);
			sum = 0;
			since = now;
		}
	}
}
