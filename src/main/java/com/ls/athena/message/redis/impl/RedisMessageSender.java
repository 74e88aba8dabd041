/*
 * Lets a Redis message proxy act as a sender. The content of each processed context is sent
 * through the proxy, and start and stop are passed straight to it.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.MessageContext;
import com.ls.athena.message.redis.RedisMessageProxy;

/**
 * redis消息发送处理
 */
public class RedisMessageSender extends RedisBasicSender
{
	private RedisMessageProxy message;
	public RedisMessageSender(RedisMessageProxy message)
	{
		this.message = message;
	}
	
	@Override
	protected final boolean doCanProcess(MessageContext mc) throws Exception
	{
		message.send(mc.getContent());
		// Returns true after a successful send. An exception from send propagates instead.
		return true;
	}
	
	@Override
	public void start() throws Exception
	{
		message.start();
	}

	@Override
	public void stop() throws Exception
	{
		message.stop();
	}

}
