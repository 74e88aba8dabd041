/*
 * Routes each message to a per-queue sender obtained from one RedisMessageProcessor that is built
 * lazily. Configuration is held here and copied into that inner processor the first time process,
 * start or stop needs it. process resolves the queue name, fetches or creates the matching sender
 * and returns that sender's result. With no name it logs a failure and returns null.
 */
package com.ls.athena.message.redis.proxy;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.core.basic.BasicMessageProcessor;
import com.ls.athena.core.chain.ChainMessageProcessor;
import com.ls.athena.core.chain.ChainMessageProcessorAwareProcessor;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.impl.processor.RedisMessageProcessor;
import com.ls.athena.message.redis.utils.MessageQueueLog;

public class RedisProxyProcessor extends BasicMessageProcessor implements ChainMessageProcessorAwareProcessor
{
	private int receiveMinThreadCount;
	private int receiveMaxThreadCount;
	private boolean skip;
	private RedisFactory factory = null;
	private String poolName;
	private String queueName;
	private int pipelineReadCount = 30;
	
	/**
	 * volatile, so the double-checked creation below publishes the fully configured processor to
	 * other threads.
	 */
	private volatile RedisMessageProcessor processor = null;
	private ChainMessageProcessor chainProcessor = null;
	
	/**
	 * Settings are copied only once, on first use, before the processor is published. Setters
	 * called afterwards do not reach the inner processor.
	 */
	private RedisMessageProcessor getProcessor(){
		if(processor == null){
			synchronized(this){
				// The second check under the lock stops two threads from each building an inner
				// processor.
				if(processor == null){
					RedisMessageProcessor processor = new RedisMessageProcessor();
					processor.setForwardName(this.getForwardName());
					processor.setReceiveMaxThreadCount(this.getReceiveMaxThreadCount());
					processor.setReceiveMinThreadCount(this.getReceiveMinThreadCount());
					processor.setFactory(this.getFactory());
					processor.setSkip(this.isSkip());
					processor.setPoolName(this.getPoolName());
					processor.setChainProcessor(this.getChainProcessor());
					processor.setQueueName(this.queueName);
					processor.setPipelineReadCount(this.pipelineReadCount);
					// Assigned only after every setting has been copied, so readers never see a
					// half-configured processor.
					this.processor = processor;
				}
			}
		}
		return processor;
	}
	
	/**
	 * Can be overridden to take the queue name from the message. The default ignores mc and
	 * returns the configured queue name.
	 */
	protected String getName(MessageContext mc)throws Exception
	{
		return this.queueName;
	}
	
	@Override
	public final String process(MessageContext mc) throws Exception
	{
		String name = this.getName(mc);
		if(name != null)
		{
			MessageProcessor msgProcessor = this.getProcessor(name);
			// A null sender falls through to the same failure log and null result as a missing
			// name.
			if(msgProcessor != null)
				return msgProcessor.process(mc);
		}
		MessageQueueLog.instance.log("待发送数据的接收队列名称为空，数据发送失败!");
		return null;
	}
	
	private MessageProcessor getProcessor(String name) throws Exception
	{
		RedisMessageProcessor processor = this.getProcessor();
		MessageProcessor msgProcessor = processor.getProcessor(name);
		return msgProcessor;
	}
	
	@Override
	public void start() throws Exception{
		// Builds the inner processor if it does not exist yet, so all settings must be in place
		// before start.
		RedisMessageProcessor processor = this.getProcessor();
		processor.start();
	}
	
	@Override
	public void stop() throws Exception{
		RedisMessageProcessor processor = this.getProcessor();
		// Also builds the inner processor when none exists yet, and then stops it.
		processor.stop();
	}
	public void setQueueName(String name){
		this.queueName = name;
	}
	public String getQueueName(){
		return queueName;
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
	
	public boolean isSkip()
	{
		return skip;
	}

	public void setSkip(boolean skip)
	{
		this.skip = skip;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}
	
	public final ChainMessageProcessor getChainProcessor(){
		return chainProcessor;
	}
	
	public void setChainProcessor(ChainMessageProcessor processor){
		this.chainProcessor = processor;
	}
	
	public int getPipelineReadCount(){
		return pipelineReadCount;
	}
	/**
	 * Reaches the inner processor only when set before its first use.
	 */
	public void setPipelineReadCount(int count){
		pipelineReadCount = count;
	}

}
