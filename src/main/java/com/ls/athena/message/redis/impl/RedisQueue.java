/*
 * A Redis proxy that wraps each incoming message in a fresh context and hands it to one event
 * processor. Stopping it stops the proxy first and then that processor.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.RedisMessageProxy;

/**
 * redis消息队列处理
 */
public class RedisQueue extends RedisMessageProxy
{
	private EventProcessor processor;
	public RedisQueue(EventProcessor processor, RedisFactory factory, String name, boolean canReceive)
	{
		super(factory,name,canReceive);
		this.processor = processor;
	}
	
	@Override
	protected final void onMessage(Object message)
	{
		try
		{
			MessageContext mc = new MessageContext();
			mc.setContent(message);
			processor.process(mc);
		}
		catch(Exception e){
			// Exceptions are printed and not rethrown, so onMessage returns normally for every
			// message.
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() throws Exception
	{
		super.stop();
		processor.stop();
	}
	

}
