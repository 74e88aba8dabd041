/*
 * Builds and caches one sender per queue name and chooses between a direct path and a Redis round
 * trip. With skip set and a forward name present, messages go straight to the chain, optionally
 * through a thread pool. Otherwise a Redis proxy carries them, and a receiver, optionally pooled,
 * decodes what is read back and forwards it to the chain. Senders are created lazily under a lock
 * and started on creation, and all of them stop when this processor stops. start creates the
 * sender for the configured queue name ahead of time.
 */
package com.ls.athena.message.redis.impl.processor;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.core.asynchronous.PoolMessageProcessor;
import com.ls.athena.core.chain.ChainAwareMessageProcessor;
import com.ls.athena.core.chain.ChainProxyMessageProcessor;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.RedisMessageProxy;
import com.ls.athena.message.redis.impl.RedisBasicSender;
import com.ls.athena.message.redis.impl.RedisMessageReceiver;
import com.ls.athena.message.redis.impl.RedisMessageSender;
import com.ls.athena.message.redis.impl.RedisQueue;
import com.ls.athena.message.redis.impl.RedisSplitSender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RedisMessageProcessor extends ChainAwareMessageProcessor
{
	private int receiveMinThreadCount;
	private int receiveMaxThreadCount;
	private boolean skip;
	private RedisFactory factory = null;
	private String poolName; 
	private String queueName = null;
	/**
	 * Passed to each Redis proxy as its pipeline read count.
	 */
	private int readCount = 30;
	/**
	 * Cache of started senders keyed by queue name. The synchronized map allows the first lookup
	 * in getProcessor to run outside the lock.
	 */
	private Map<String, EventProcessor> map = Collections.synchronizedMap(new HashMap<String, EventProcessor>());
	
	/**
	 * Hook for supplying a different Redis proxy. The default is a RedisQueue that delivers what
	 * it reads to processor.
	 */
	protected RedisMessageProxy doGetMessage(EventProcessor processor,RedisFactory factory,String name,boolean canReceive)
	{
		return new RedisQueue(processor,factory,name,canReceive);
	}
	
	private RedisBasicSender getSender(String name) throws Exception
	{
		RedisBasicSender sender = null;
		// Every path ends by delivering to the chain under the forward name.
		EventProcessor processor = new ChainProxyMessageProcessor(super.getChainProcessor(),this.getForwardName());
		// A null forward name makes canReceive false. That disables the skip path, and the value
		// is also passed on to the proxy.
		final boolean canReceive = this.getForwardName()!=null;
		if(skip && canReceive)
		{
			// A max thread count of zero or less means no PoolMessageProcessor is added.
			if(this.receiveMaxThreadCount>0)
			{
				processor = new PoolMessageProcessor(processor,this.receiveMinThreadCount, this.receiveMaxThreadCount,false);
				((PoolMessageProcessor)processor).setPoolName(this.poolName);
			}
			sender = new RedisSplitSender(processor);
		}else{
			RedisMessageReceiver receiver = new RedisMessageReceiver(processor);
			processor = this.receiveMaxThreadCount<=0 ? receiver:
				new PoolMessageProcessor(receiver,this.receiveMinThreadCount, this.receiveMaxThreadCount,false);
			if(processor instanceof PoolMessageProcessor)
				((PoolMessageProcessor)processor).setPoolName(this.poolName);
			// The receiver, or the pool around it, becomes the proxy's consumer, so messages read
			// from Redis go through the receiver before reaching the chain.
			RedisMessageProxy message = doGetMessage(processor,this.getFactory(),name,canReceive);
			message.setPipelineReadCount(this.readCount);
			sender = new RedisMessageSender(message);
			receiver.setSender(sender);
		}
		sender.setName(name);
		return sender;
	}
	public EventProcessor getProcessor(String name) throws Exception
	{
		// Checks once without the lock, then again under it, so two threads asking for the same
		// new name create and start only one sender.
		EventProcessor processor = map.get(name);
		if(processor == null)
		{
			synchronized(this)
			{
				processor = map.get(name);
				if(processor == null)
				{
					processor = this.doGetProcessor(name);
					map.put(name, processor);
					processor.start();
				}
			}
		}
		return processor;
	}
	
	protected final EventProcessor doGetProcessor(String name) throws Exception
	{
		return this.getSender(name);
	}
	
	@Override
	protected boolean doCanProcess(MessageContext mc) throws Exception
	{
		return true;
	}
	
	@Override
	public void stop() throws Exception
	{
		super.stop();
		// Stops every cached sender after the base processor has stopped. The entries stay in the
		// map.
		for(EventProcessor process : map.values())
		{
			process.stop();
		}
	}
	
	@Override
	public void start() throws Exception
	{
		super.start();
		// The configured queue's sender is created and started here. Other names are created on
		// their first getProcessor call.
		if(queueName != null)
			this.getProcessor(this.queueName);
	}

	public boolean isSkip()
	{
		return skip;
	}
	public String getQueueName(){
		return queueName;
	}
	public void setQueueName(String name){
		queueName = name;
	}
	public void setSkip(boolean skip)
	{
		this.skip = skip;
	}

	public int getPipelineReadCount(){
		return readCount;
	}
	public void setPipelineReadCount(int count){
		readCount = count;
	}
	

	public RedisFactory getFactory()
	{
		return factory;
	}
	
	public void setFactory(RedisFactory factory)
	{
		this.factory = factory;
	}

	public int getReceiveMinThreadCount()
	{
		return receiveMinThreadCount;
	}

	public void setReceiveMinThreadCount(int receiveMinThreadCount)
	{
		this.receiveMinThreadCount = receiveMinThreadCount;
	}

	public int getReceiveMaxThreadCount()
	{
		return receiveMaxThreadCount;
	}

	public void setReceiveMaxThreadCount(int receiveMaxThreadCount)
	{
		this.receiveMaxThreadCount = receiveMaxThreadCount;
	}
	
	public String getPoolName()
	{
		return poolName;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

}
