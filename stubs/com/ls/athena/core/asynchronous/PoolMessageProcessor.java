/*
 * Stand-in for the framework core's PoolMessageProcessor (stubs/): the framework is not part of
 * this module; this holds only what the module calls.
 */
package com.ls.athena.core.asynchronous;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the wrapped processor on a pool of min to max threads; when all are busy the caller runs
 * it. Works without start; stop ends the pool, then stops the wrapped processor.
 */
public class PoolMessageProcessor implements EventProcessor {
	private final EventProcessor processor;
	private final ThreadPoolExecutor pool;
	private final AtomicInteger threadCount = new AtomicInteger();
	private String poolName;

	public PoolMessageProcessor(EventProcessor processor, int minThreads, int maxThreads, final boolean daemon) {
		this.processor = processor;
		this.pool = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), r -> {
					Thread thread = new Thread(r, poolName + "-" + threadCount.incrementAndGet());
					thread.setDaemon(daemon);
					return thread;
				}, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public String process(final MessageContext mc) {
		pool.execute(() -> {
			try {
				processor.process(mc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return null;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() throws Exception {
		pool.shutdown();
		processor.stop();
	}
}
