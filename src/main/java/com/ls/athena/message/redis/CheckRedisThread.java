/*
 * Keeps a RedisMessage connected while it is active: every 30 seconds it checks the shared jedis
 * field and, once a read or write thread has nulled it after a failure, opens a new connection to
 * the same host and port.
 */
package com.ls.athena.message.redis;

import redis.clients.jedis.Jedis;

/**
 * 定时检测连接，连接为空时重新创建jedis客户端
 */
public class CheckRedisThread extends Thread {
    private long WAIT_TIME = 1000 * 30;

    private RedisMessage redisMessage = null;

    CheckRedisThread(RedisMessage redisMessage) {
        this.redisMessage = redisMessage;
        this.setName(redisMessage.queueName + ".check");
    }

    private final Object lock = new Object();

    public void run() {
        while (redisMessage.active) {
            if (redisMessage.jedis != null) {
				try {
                    synchronized (lock) {
                        lock.wait(WAIT_TIME);
                    }
                } catch (InterruptedException e) {
                }
            } else {
                // No wait follows, so the next pass sees the new client and goes back to sleeping.
                redisMessage.jedis = new Jedis(redisMessage.ipAddr,
                        redisMessage.port);
            }
        }
    }
}
