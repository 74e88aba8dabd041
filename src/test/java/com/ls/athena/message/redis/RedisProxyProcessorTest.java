/*
 * Drives RedisProxyProcessor as producer, consumer, per-message router and skipper against the
 * server on 6379, checking what lands in or leaves the Redis lists. Consumers forward to a
 * Recorder through a chain set up by TestHost.proxy, and each test stops its processor in a
 * finally block.
 */
package com.ls.athena.message.redis;

import static com.ls.athena.message.redis.TestHost.awaitClients;
import static com.ls.athena.message.redis.TestHost.context;
import static com.ls.athena.message.redis.TestHost.pop;
import static com.ls.athena.message.redis.TestHost.proxy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ls.athena.core.MessageContext;
import com.ls.athena.message.redis.TestHost.Recorder;
import com.ls.athena.message.redis.proxy.RedisProxyProcessor;
import com.ls.athena.message.redis.utils.BytesCoverUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Send, receive, route per message and skip mode, against the Redis server on 127.0.0.1:6379.
 */
public class RedisProxyProcessorTest {
	private final Jedis redis = new Jedis("127.0.0.1", 6379);

	@After
	public void close() {
		redis.close();
	}

	@Test
	public void sendPushesTheSerializedContentOntoTheQueueList() throws Exception {
		redis.del("t.send");
		RedisProxyProcessor producer = proxy(new RedisProxyProcessor(), "t.send", null);
		producer.start();
		try {
			// The producer's connection, named after the queue, must appear on the server before
			// the message is handed over.
			awaitClients(6379, "t.send", 1);
			producer.process(context("hello"));
			assertEquals("hello", pop(redis, "t.send"));
		} finally {
			producer.stop();
		}
	}

	@Test
	public void receiveHandsEachMessageOnInOrderDirectlyAndThroughAPool() throws Exception {
		// Runs the same check twice: with zero receive threads the consumer delivers directly,
		// with two it delivers through a pool whose threads are named "t.pool-" plus a count.
		for (int pool = 0; pool <= 1; pool++) {
			String queue = "t.receive" + pool;
			redis.del(queue);
			// lpush adds at the head and the consumer pops from the tail, so 0 is the first
			// content out and 6 the last.
			List<Object> sent = Arrays.<Object>asList(0, 1, 2, 3, 4, 5, 6);
			for (Object content : sent)
				redis.lpush(BytesCoverUtil.getBytes(queue), BytesCoverUtil.converToDataBySelf(content));
			Recorder recorder = new Recorder();
			RedisProxyProcessor consumer = proxy(new RedisProxyProcessor(), queue, recorder);
			// Seven messages: one brpop, then drains of 2, 2, 2 and a last empty one.
			consumer.setPipelineReadCount(2);
			consumer.setReceiveMaxThreadCount(pool * 2);
			consumer.setPoolName("t.pool");
			consumer.start();
			try {
				// Waits up to 10 s for all seven contents, then returns whatever arrived.
				List<Object> received = recorder.await(sent.size(), 10000);
				if (pool == 0) {
					assertEquals(sent, received);
				} else {
					// Pool threads may finish in any order, so only the set of contents is
					// compared.
					assertEquals(new HashSet<Object>(sent), new HashSet<Object>(received));
					// anyMatch rather than allMatch, since a pool whose threads are all busy runs
					// the task on the caller's thread.
					assertTrue(recorder.threads.stream().anyMatch(name -> name.startsWith("t.pool-")));
				}
				// Redis removes a list key once its last element is popped, so a missing key means
				// the queue was drained.
				assertFalse(redis.exists(queue));
			} finally {
				consumer.stop();
			}
		}
	}

	@Test
	public void eachMessageGoesToTheQueueItsNameGives() throws Exception {
		redis.del("t.route.a", "t.route.b");
		RedisProxyProcessor producer = proxy(new RedisProxyProcessor() {
			@Override
			protected String getName(MessageContext mc) {
				return mc.getContent() == null ? null : "t.route." + mc.getContent();
			}
		}, null, null);
		producer.start();
		try {
			producer.process(context("a"));
			producer.process(context("b"));
			assertEquals("a", pop(redis, "t.route.a"));
			assertEquals("b", pop(redis, "t.route.b"));
			// Null content yields no queue name, and the test expects process to answer null.
			assertNull(producer.process(context(null)));
		} finally {
			producer.stop();
		}
	}

	@Test
	public void skipSplitsAnArrayAndHandsOtherContentOnWholeWithoutRedis() throws Exception {
		Recorder recorder = new Recorder();
		RedisProxyProcessor skipper = proxy(new RedisProxyProcessor(), "t.skip", recorder);
		skipper.setSkip(true);
		skipper.start();
		try {
			byte[] bytes = { 1, 2 };
			skipper.process(context(new Object[] { "x", "y" }));
			skipper.process(context(bytes));
			// With a wait of 0 ms the loop never waits, so all three contents must already be
			// there: skip delivers on the calling thread.
			List<Object> received = recorder.await(3, 0);
			// The array's two elements arrive as two separate contents, in array order.
			assertEquals(Arrays.asList("x", "y"), received.subList(0, 2));
			assertArrayEquals(bytes, (byte[]) received.get(2));
			// No connection named t.skip exists and no list was written, so skip mode bypasses
			// Redis.
			awaitClients(6379, "t.skip", 0);
			assertFalse(redis.exists("t.skip"));
		} finally {
			skipper.stop();
		}
	}
}
