package com.ls.athena.message.redis.example;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.chain.ChainMessageProcessor;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.RedisFactoryImpl;
import com.ls.athena.message.redis.proxy.RedisProxyProcessor;
import com.ls.athena.message.redis.utils.JndiHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Does the host's part, which the framework would do from its Spring configuration: sends each
 * argument through Redis and prints what arrives. Needs redis_jndi.properties in target/ (see
 * README).
 */
public class RedisExample {
	public static void main(String[] args) throws Exception {
		// Spring creates the factory bean and so registers it under its bean name.
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		beans.registerBeanDefinition("redisFactory", BeanDefinitionBuilder
				.genericBeanDefinition(RedisFactoryImpl.class).addConstructorArgValue(8)
				.addConstructorArgValue(8).addConstructorArgValue(2000L).addConstructorArgValue(false)
				.addConstructorArgValue(false).getBeanDefinition());
		beans.getBean("redisFactory");
		RedisFactory factory = new RedisFactory("redisFactory");

		JndiHelper jndi = JndiHelper.getInstance();
		jndi.init();
		jndi.start();
		// The watcher reads the address list on its first tick, just after start.
		Thread.sleep(500);

		final CountDownLatch received = new CountDownLatch(args.length);
		ChainMessageProcessor chain = new ChainMessageProcessor();
		chain.add("print", mc -> {
			System.out.println("received: " + mc.getContent());
			received.countDown();
			return null;
		});
		RedisProxyProcessor consumer = new RedisProxyProcessor();
		consumer.setQueueName("example");
		consumer.setForwardName("print");
		consumer.setFactory(factory);
		chain.add("consumer", consumer);
		RedisProxyProcessor producer = new RedisProxyProcessor();
		producer.setQueueName("example");
		producer.setFactory(factory);
		chain.add("producer", producer);

		consumer.start();
		producer.start();
		for (String arg : args) {
			MessageContext mc = new MessageContext();
			mc.setContent(arg);
			producer.process(mc);
		}
		boolean all = received.await(10, TimeUnit.SECONDS);
		producer.stop();
		consumer.stop();
		jndi.stop();
		// The module's check threads notice the stop only on their next round, up to 30 s later.
		System.exit(all ? 0 : 1);
	}
}
