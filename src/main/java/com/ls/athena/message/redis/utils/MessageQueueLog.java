package com.ls.athena.message.redis.utils;

import java.util.logging.Logger;

/**
 * The message queue module's log, written through java.util.logging.
 */
public class MessageQueueLog {
	public static final MessageQueueLog instance = new MessageQueueLog();

	private final Logger logger = Logger.getLogger("com.ls.athena.message.redis");

	public void log(String message) {
		logger.info(message);
	}
}
