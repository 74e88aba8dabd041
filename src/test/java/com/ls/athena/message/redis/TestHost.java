package com.ls.athena.message.redis;

import static org.junit.Assert.assertTrue;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.core.chain.ChainMessageProcessor;
import com.ls.athena.message.redis.proxy.RedisProxyProcessor;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.athena.message.redis.utils.JndiHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import redis.clients.jedis.Jedis;

/**
 * Does the host's part for the tests, as the example does: the factory bean through Spring,
 * JndiHelper reading target/redis_jndi.properties, chains with a recording step.
 */
public final class TestHost {
	private static final String FACTORY_NAME = "testRedisFactory";
	static final File JNDI_FILE = new File("target/redis_jndi.properties");
	private static List<String> addresses = new ArrayList<String>();
	static final RedisFactory FACTORY;

	static {
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		beans.registerBeanDefinition(FACTORY_NAME, BeanDefinitionBuilder
				.genericBeanDefinition(RedisFactoryImpl.class).addConstructorArgValue(8)
				.addConstructorArgValue(8).addConstructorArgValue(2000L).addConstructorArgValue(false)
				.addConstructorArgValue(false).getBeanDefinition());
		beans.getBean(FACTORY_NAME);
		FACTORY = new RedisFactory(FACTORY_NAME);
		JndiHelper.getInstance().init();
		try {
			proxy(new RedisProxyProcessor(), "t.probe", null).start();
			setAddresses("127.0.0.1:6379");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the address list (none deletes the file), restarts the watcher so it reads it now, and
	 * waits until a probe producer, connected once per listed address, shows the new list.
	 */
	static void setAddresses(String... jndies) throws Exception {
		JNDI_FILE.delete();
		if (jndies.length > 0) {
			try (FileWriter out = new FileWriter(JNDI_FILE)) {
				out.write("redis_jndi=" + String.join(",", jndies) + "\n");
			}
		}
		JndiHelper.getInstance().stop();
		JndiHelper.getInstance().start();
		for (String jndi : addresses)
			if (!Arrays.asList(jndies).contains(jndi))
				awaitClients(port(jndi), "t.probe", 0);
		for (String jndi : jndies)
			awaitClients(port(jndi), "t.probe", 1);
		addresses = Arrays.asList(jndies);
	}

	private static int port(String jndi) {
		return Integer.parseInt(jndi.split(":")[1]);
	}

	/**
	 * Sets queue and factory on proxy; with a recorder, joins it to a chain that forwards to it.
	 */
	static <T extends RedisProxyProcessor> T proxy(T proxy, String queue, Recorder recorder) {
		proxy.setQueueName(queue);
		proxy.setFactory(FACTORY);
		if (recorder != null) {
			ChainMessageProcessor chain = new ChainMessageProcessor();
			chain.add("record", recorder);
			chain.add("proxy", proxy);
			proxy.setForwardName("record");
		}
		return proxy;
	}

	static MessageContext context(Object content) {
		MessageContext mc = new MessageContext();
		mc.setContent(content);
		return mc;
	}

	static Object pop(Jedis redis, String queue) {
		List<byte[]> popped = redis.brpop(10, BytesCoverUtil.getBytes(queue));
		return popped == null ? null : BytesCoverUtil.coverToValueBySelf(popped.get(1));
	}

	/**
	 * Waits until the server on port has count connections named after queue, as RedisMessage
	 * names its own.
	 */
	static void awaitClients(int port, String queue, int count) throws Exception {
		try (Jedis redis = new Jedis("127.0.0.1", port)) {
			long end = System.currentTimeMillis() + 10000;
			while (Arrays.stream(redis.clientList().split("\n"))
					.filter(client -> client.contains(" name=" + queue + " ")).count() != count) {
				assertTrue(count + " clients named " + queue + " on " + port, System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}
	}

	static Process startServer(int port) throws Exception {
		Process server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind",
				"127.0.0.1", "--save", "", "--appendonly", "no").redirectErrorStream(true)
				.redirectOutput(new File("target/redis-" + port + ".log")).start();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Jedis redis = new Jedis("127.0.0.1", port)) {
				redis.ping();
				return server;
			} catch (Exception e) {
				assertTrue("redis-server on " + port + " answers", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}
	}

	/**
	 * The chain's last step: keeps each content it gets and the thread it got it on.
	 */
	static class Recorder implements MessageProcessor {
		final List<Object> contents = new ArrayList<Object>();
		final List<String> threads = new ArrayList<String>();

		@Override
		public synchronized String process(MessageContext mc) {
			contents.add(mc.getContent());
			threads.add(Thread.currentThread().getName());
			notifyAll();
			return null;
		}

		synchronized List<Object> await(int count, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (contents.size() < count && System.currentTimeMillis() < end)
				wait(Math.max(1, end - System.currentTimeMillis()));
			return new ArrayList<Object>(contents);
		}
	}
}
