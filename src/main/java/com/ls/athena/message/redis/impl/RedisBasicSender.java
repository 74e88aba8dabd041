package com.ls.athena.message.redis.impl;

import com.ls.athena.core.basic.BasicMessageProcessor;

/**
 * Common base of the senders RedisMessageProcessor keeps, one per queue name.
 */
public abstract class RedisBasicSender extends BasicMessageProcessor
{
}
