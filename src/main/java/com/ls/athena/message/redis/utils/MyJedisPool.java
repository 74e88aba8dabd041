package com.ls.athena.message.redis.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;

/**
 * A JedisPool for one host and port that counts the users RedisFactoryImpl has handed it to.
 */
public class MyJedisPool extends JedisPool {
	private final AtomicInteger refCount = new AtomicInteger(0);

	public MyJedisPool(GenericObjectPoolConfig config, String host, int port) {
		super(config, host, port);
	}

	public void incRef() {
		refCount.incrementAndGet();
	}

	public void decRef() {
		refCount.decrementAndGet();
	}

	public boolean hasRef() {
		return refCount.get() > 0;
	}
}
