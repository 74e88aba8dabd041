/*
 * Checks how the shared factory from TestHost hands out pools: the same pool per address while it
 * has users, a fresh one after the last release, and exceptions for an unknown factory name or an
 * address without a port.
 */
package com.ls.athena.message.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Pooled clients from the factory bean that TestHost creates through Spring.
 */
public class RedisFactoryTest {
	private final RedisFactory factory = TestHost.FACTORY;

	@Test
	public void oneSharedPoolPerAddressUntilItsLastRelease() {
		JedisPool first = factory.getJedisClient("127.0.0.1:6379");
		assertSame(first, factory.getJedisClient("127.0.0.1:6379"));
		try (Jedis client = first.getResource()) {
			assertEquals("PONG", client.ping());
		}
		// Both gets above are released, so the pool has no users left and the next get must build
		// a different one; that one is released too, leaving the address unused for later tests.
		factory.releaseJedisClient("127.0.0.1:6379");
		factory.releaseJedisClient("127.0.0.1:6379");
		JedisPool next = factory.getJedisClient("127.0.0.1:6379");
		assertNotSame(first, next);
		factory.releaseJedisClient("127.0.0.1:6379");
	}

	@Test(expected = RuntimeException.class)
	public void anUnknownFactoryNameThrows() {
		new RedisFactory("no such factory").getJedisClient("127.0.0.1:6379");
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void anAddressWithoutAPortThrows() {
		factory.getJedisClient("127.0.0.1");
	}
}
