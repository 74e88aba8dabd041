/*
 * Keeps one reference-counted MyJedisPool per "host:port" string, shared by every caller of the
 * same address, and registers itself in a static map under its Spring bean name so RedisFactory
 * can find it. getJedisClient creates or reuses a pool and counts the caller; releaseJedisClient
 * uncounts one and destroys and forgets the pool once hasRef reports false.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MyJedisPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.BeanNameAware;

import redis.clients.jedis.JedisPool;

/**
 * redis client的工厂类
 */
public class RedisFactoryImpl implements BeanNameAware {
	public RedisFactoryImpl(int maxActive, int maxIdle, long maxWait,
			boolean testOnBorrow, boolean testOnReturn) {
		config = new GenericObjectPoolConfig();
		config.setMaxTotal(maxActive);
		config.setMaxIdle(maxIdle);
		config.setMaxWaitMillis(maxWait);
		config.setTestOnBorrow(testOnBorrow);
		config.setTestOnReturn(testOnReturn);

		pool = new HashMap<String, MyJedisPool>();
	}

	GenericObjectPoolConfig config = null;
	private Map<String, MyJedisPool> pool = null;

	public synchronized JedisPool getJedisClient(String jndi) {
		MyJedisPool result = pool.get(jndi);
		if (result == null) {
			synchronized (this) {
				result = pool.get(jndi);
				if (result == null) {
					// jndi must be "host:port"; a missing port throws
					// ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException,
					// and nothing is cached.
					String[] hostip_port = jndi.split(":");
					result = new MyJedisPool(config, hostip_port[0],
							Integer.parseInt(hostip_port[1]));
					pool.put(jndi, result);
				}
			}
		}
		result.incRef();
		return result;
	}

	public synchronized void releaseJedisClient(String jndi) {
		MyJedisPool result = pool.get(jndi);
		if (result != null) {
			result.decRef();
			// Both methods are already synchronized, so this inner block re-enters the same
			// monitor.
			synchronized (this) {
				result = pool.get(jndi);
				if (result != null) {
					if (!result.hasRef()) {
						pool.remove(jndi);
						result.destroy();
					}
				}
			}
		}
	}

	private static Map<String, RedisFactoryImpl> factoryMap = new ConcurrentHashMap<String, RedisFactoryImpl>();

	public static RedisFactoryImpl getInstance(String factoryName) {
		return factoryMap.get(factoryName);
	}

	@Override
	public void setBeanName(String name) {
		factoryMap.put(name, this);
	}

}
