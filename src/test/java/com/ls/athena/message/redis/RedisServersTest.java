/*
 * Checks that proxies follow the address list TestHost writes to the watched file, alternate sends
 * between two servers, recover after a server restart, and leave the list alone once stopped. A
 * redis-server started on 6391 runs beside the one on 6379 for the whole class; every test puts
 * the list back to 6379 alone when done.
 */
package com.ls.athena.message.redis;

import static com.ls.athena.message.redis.TestHost.awaitClients;
import static com.ls.athena.message.redis.TestHost.context;
import static com.ls.athena.message.redis.TestHost.pop;
import static com.ls.athena.message.redis.TestHost.proxy;
import static com.ls.athena.message.redis.TestHost.setAddresses;
import static com.ls.athena.message.redis.TestHost.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ls.athena.message.redis.TestHost.Recorder;
import com.ls.athena.message.redis.proxy.RedisProxyProcessor;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.athena.message.redis.utils.JndiHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The address list, balancing, a server restart and stop, with a second redis-server of the
 * test's own on 127.0.0.1:6391 beside the one on 6379.
 */
public class RedisServersTest {
	private static final String MAIN = "127.0.0.1:6379";
	private static final String OWN = "127.0.0.1:6391";
	/**
	 * Static and reassigned, because the restart test kills this server and starts a new one.
	 */
	private static Process server;

	private final Jedis main = new Jedis("127.0.0.1", 6379);
	private final Jedis own = new Jedis("127.0.0.1", 6391);

	@BeforeClass
	public static void startOwnServer() throws Exception {
		server = startServer(6391);
	}

	@AfterClass
	public static void stopOwnServer() throws Exception {
		// The list shrinks to 6379 first, while 6391 still answers: setAddresses waits for the
		// probe to leave 6391, which fails to connect once the server is gone.
		setAddresses(MAIN);
		server.destroy();
		server.waitFor();
	}

	@After
	public void close() {
		main.close();
		own.close();
	}

	@Test
	public void addressesFollowTheFile() throws Exception {
		setAddresses(MAIN);
		Recorder recorder = new Recorder();
		RedisProxyProcessor consumer = proxy(new RedisProxyProcessor(), "t.jndi", recorder);
		consumer.start();
		try {
			awaitClients(6379, "t.jndi", 1);
			setAddresses(MAIN, OWN);
			// Adding 6391 gives the running consumer a second connection there.
			awaitClients(6391, "t.jndi", 1);
			own.lpush(BytesCoverUtil.getBytes("t.jndi"), BytesCoverUtil.converToDataBySelf("added"));
			// Pushed only on 6391, so its arrival shows the consumer reads from the added server.
			assertEquals(Arrays.asList("added"), recorder.await(1, 10000));
			setAddresses(MAIN);
			awaitClients(6391, "t.jndi", 0);
			// A file that cannot be read, here a folder in its place, keeps the addresses.
			TestHost.JNDI_FILE.delete();
			TestHost.JNDI_FILE.mkdir();
			JndiHelper.getInstance().stop();
			JndiHelper.getInstance().start();
			Thread.sleep(1000);
			awaitClients(6379, "t.jndi", 1);
			// The folder is empty, so delete removes it; no addresses leaves no file, and the
			// consumer drops its last connection.
			setAddresses();
			awaitClients(6379, "t.jndi", 0);
		} finally {
			consumer.stop();
			setAddresses(MAIN);
		}
	}

	@Test
	public void aProducerAlternatesBetweenTwoServers() throws Exception {
		main.del("t.balance");
		own.del("t.balance");
		setAddresses(MAIN, OWN);
		RedisProxyProcessor producer = proxy(new RedisProxyProcessor(), "t.balance", null);
		producer.start();
		try {
			awaitClients(6379, "t.balance", 1);
			awaitClients(6391, "t.balance", 1);
			for (int i = 0; i < 4; i++)
				producer.process(context(i));
			// Which server comes first depends on the order the addresses were added in.
			int first = (Integer) pop(main, "t.balance");
			assertEquals(first + 2, pop(main, "t.balance"));
			assertEquals(1 - first, pop(own, "t.balance"));
			assertEquals(3 - first, pop(own, "t.balance"));
		} finally {
			producer.stop();
			setAddresses(MAIN);
		}
	}

	@Test
	public void messagesFlowAgainAfterTheServerRestarts() throws Exception {
		setAddresses(OWN);
		Recorder recorder = new Recorder();
		RedisProxyProcessor consumer = proxy(new RedisProxyProcessor(), "t.restart", recorder);
		RedisProxyProcessor producer = proxy(new RedisProxyProcessor(), "t.restart", null);
		consumer.start();
		producer.start();
		try {
			// Two connections: one from the consumer and one from the producer.
			awaitClients(6391, "t.restart", 2);
			server.destroy();
			server.waitFor();
			// Taken by the send thread before it notices the dead connection, then sent once it is back.
			producer.process(context("across restart"));
			server = startServer(6391);
			// Up to 90 s, leaving room for both proxies to notice the dead server and reconnect.
			assertEquals(Arrays.asList("across restart"), recorder.await(1, 90000));
		} finally {
			producer.stop();
			consumer.stop();
			setAddresses(MAIN);
		}
	}

	@Test
	public void aStoppedProxyTakesNoMessagesAndNoAddresses() throws Exception {
		setAddresses(MAIN);
		RedisProxyProcessor consumer = proxy(new RedisProxyProcessor(), "t.stop", new Recorder());
		// Registered after the consumer, so the watcher reaches it after the consumer too.
		RedisProxyProcessor witness = proxy(new RedisProxyProcessor(), "t.witness", null);
		consumer.start();
		witness.start();
		try {
			awaitClients(6379, "t.stop", 1);
			consumer.stop();
			awaitClients(6379, "t.stop", 0);
			// Pushed after the consumer stopped; it must still be on the list at the end.
			main.lpush(BytesCoverUtil.getBytes("t.stop"), BytesCoverUtil.converToDataBySelf("left"));
			setAddresses(MAIN, OWN);
			awaitClients(6391, "t.witness", 1);
			// Once the witness reaches 6391, the watcher has passed the stopped consumer, which
			// must not have connected.
			awaitClients(6391, "t.stop", 0);
			assertEquals("left", pop(main, "t.stop"));
		} finally {
			witness.stop();
			setAddresses(MAIN);
		}
	}
}
