/*
 * Reads a Redis list for one RedisMessage and hands the bytes to its RedisMessageProxy. Each pass
 * blocks on brpop for one item, then drains the list in pipelined batches of readCount rpops until
 * the last pop of a batch comes back empty. Any exception drops the shared jedis client to null so
 * CheckRedisThread reconnects, and this thread waits 5 seconds before trying again.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MessageQueueLog;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import java.util.List;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class ReadRedisListThread extends Thread {
    private final long WAIT_TIME = 1000 * 5;
    private int readCount = 30;

    private RedisMessage redisMessage = null;

    ReadRedisListThread(RedisMessage redisMessage) {
        this(redisMessage, 30);
    }
    ReadRedisListThread(RedisMessage redisMessage,int readCount) {
        this.redisMessage = redisMessage;
        this.setName(redisMessage.queueName + ".recv");
        this.readCount = readCount;
    }

    /**
     * The count is read again for each batch, so a change takes effect at the next batch.
     */
    public void setPipelineReadCount(int read){
        this.readCount = read;
    }

    private final Object lock = new Object();

    private static DebugWatch watch = new DebugWatch("redis brpop和pipeline消息数：", 5000);

    public void run() {
        while (redisMessage.active) {
            if (redisMessage.jedis != null) {
                try {
                    // 先取一个消息，防止没消息的时候，浪费资源，兼且使用brpop可以进行阻塞取消息
                    List<byte[]> results = redisMessage.jedis.brpop(300,
                            redisMessage.queueNameBytes);
                    // brpop returns null when its 300 second timeout passes with the list empty;
                    // otherwise it returns a two-element list of key and value.
                    if(results==null||results.size()!=2) continue;

                    byte[] res = results.get(1);
                    if(res==null||res.length<=0) continue;
					watch.add(1);
                    redisMessage.callback.onMessage(results.get(1));
                    Response<byte[]> res1 = null;
                    // Each batch is delivered as one List of readCount replies, with null for pops
                    // that found the list empty: with readCount 30 and 12 waiting items the batch
                    // holds 12 values and 18 nulls and the loop ends, while exactly 30 items cause
                    // one more all-null batch before it stops.
                    do {
                        Pipeline pipeline = redisMessage.jedis.pipelined();
                        for(int i=0; i<readCount; i++) {
                            res1 = pipeline.rpop(redisMessage.queueNameBytes);
                        }
                        List<Object> list = pipeline.syncAndReturnAll();
                        watch.add(list.size());
                        redisMessage.callback.onMessage(list);
                    } while (res1.get() != null);

                    continue;

                } catch (Exception e) {
                    MessageQueueLog.instance.log("receive message exception, jndi="
                            + redisMessage.jndi + ", queueName="
                            + redisMessage.queueName
                            + ". redis can't connected.");

                    try {
                        redisMessage.jedis.disconnect();
                    } catch (Exception e1) {
                    }
                    // Nulling the client is the signal for CheckRedisThread to create a new one.
                    redisMessage.jedis = null;
                    e.printStackTrace();
                    try {
                        synchronized (lock) {
                            lock.wait(WAIT_TIME);
                        }
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
            } else {
                MessageQueueLog.instance
                        .log("current receive RedisMessage is not connected, waiting connect. jndi="
                                + redisMessage.jndi
                                + ", queueName="
                                + redisMessage.queueName);

                try {
                    synchronized (lock) {
                        lock.wait(WAIT_TIME);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
