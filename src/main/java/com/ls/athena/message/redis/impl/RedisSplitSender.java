/*
 * Forwards contexts to an event processor without touching Redis, splitting object arrays into one
 * context per element. Stopping it stops this sender and then the inner processor.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

/**
 * 拆分redis批量消息队列处理
 */
public class RedisSplitSender extends RedisBasicSender
{
	private EventProcessor processor;
	public RedisSplitSender(EventProcessor processor)
	{
		this.processor = processor;
	}
	
	@Override
	protected final boolean doCanProcess(MessageContext mc) throws Exception
	{
		Object obj = mc.getContent();
		// Primitive arrays such as byte[] are not Object[], so raw payloads take the else branch
		// whole. Object[]{a, b} yields two process calls, each with a copy of mc.
		if(obj instanceof Object[] && !(obj instanceof byte[])){
			Object[] objs = (Object[])obj;
			for(int i=0;i<objs.length;i++)
			{
				MessageContext tmp = new MessageContext(mc);
				tmp.setContent(objs[i]);
				processor.process(tmp);
			}
		}else{
			processor.process(mc);
		}
		return true;
	}
	
	@Override
	public void stop() throws Exception
	{
		super.stop();
		processor.stop();
	}
	

}
