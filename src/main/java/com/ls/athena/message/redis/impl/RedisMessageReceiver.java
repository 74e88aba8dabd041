/*
 * Unpacks Redis payloads, either a list of byte arrays or a single byte array. Each one is
 * converted with BytesCoverUtil and its value goes to the wrapped processor in its own copy of the
 * context. Static counters, shared by every receiver, track decoded messages, null entries and
 * payloads of any other type. The finish check returns false once a value has been passed on and
 * true otherwise.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import java.util.List;

/**
 * redis消息接受处理器
 */
public class RedisMessageReceiver extends UnsettledMessageProcessor{

	private MessageProcessor processor;
	public RedisMessageReceiver(MessageProcessor processor){
		this.processor = processor;
	}
	public void setSender(RedisBasicSender sender){

	}
	@Override
	protected boolean doCanProcess(MessageContext mc)throws Exception{
		return true;
	}
	private static DebugWatch watch = new DebugWatch("收到Redis消息数：",5000);
	private static DebugWatch errorWatch = new DebugWatch("收到Redis空的消息数：",5000);
	private static DebugWatch ilaWatch = new DebugWatch("收到非法消息数：",5000);
	@Override
	protected final boolean doCanFinish(MessageContext mc)throws Exception{
		Object obj = mc.getContent();
		if(obj instanceof List)
		{
			List<Object> list = (List<Object>)obj;
			boolean flag =false;
			for(Object o : list)
			{
				// A null entry ends the loop, so later entries are dropped: for [a, null, b] only
				// a is forwarded.
				if(o != null)
				{
					flag =true;
					Object value = BytesCoverUtil.coverToValueBySelf((byte[])o);
					watch.add(1);
					try{
						// Each value gets a copy of mc, so the content set for one entry does not
						// overwrite the incoming context or another entry's context.
						MessageContext tmp = new MessageContext(mc);
						tmp.setContent(value);
						processor.process(tmp);//是否加try
					}catch(Exception e){
						throw e;
					}
				}else{
					errorWatch.add(1);
					break;
				}
			}
			// Returns false when at least one entry was forwarded. Returns true for an empty list
			// or a list that starts with null.
			if(flag)
				return false;
			return true;
		}else if(obj instanceof byte[]){
			Object value = BytesCoverUtil.coverToValueBySelf((byte[])obj);
			watch.add(1);
			try{
				MessageContext tmp = new MessageContext(mc);
				tmp.setContent(value);
				processor.process(tmp);//是否加try
				return false;
			}catch(Exception e)
			{
				throw e;
			}	
		}else{
			// Neither a list nor a byte array: the payload is counted as illegal and reported
			// finished without being processed.
			ilaWatch.add(1);
			return true;
		}
	}
}
