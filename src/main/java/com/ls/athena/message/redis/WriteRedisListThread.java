/*
 * Sends the queued messages of one RedisMessage to its Redis list. Each pass drains sendList into
 * one pipeline of lpush commands and syncs it, or pings when nothing was queued, then waits on
 * dataLock for up to one second unless send has queued more. Because this thread pushes on the
 * left and the reader pops from the right, the oldest pushed item is popped first.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.MessageQueueLog;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Pipeline;

public class WriteRedisListThread extends Thread {
    private long WAIT_TIME = 1000 * 5;
    private RedisMessage redisMessage = null;
    WriteRedisListThread(RedisMessage redisMessage){
        this.redisMessage = redisMessage;
        this.setName(redisMessage.queueName + ".send");
    }
    private final Object lock = new Object();
	private static final DebugWatch sendTime = new DebugWatch("写入REDIS对象耗时：", 5000);
	private static final DebugWatch sendCount = new DebugWatch("写入REDIS对象数量：", 5000);
    public void run(){
        while(this.redisMessage.active){
            if(this.redisMessage.jedis!=null){
                // polled remembers what this pass took from sendList, so a failed sync can put it
                // back.
                List<byte[]> polled = new ArrayList<byte[]>();
                try{
                    Pipeline pipeline=this.redisMessage.jedis.pipelined();
                    byte[] data;
                    while((data = this.redisMessage.sendList.poll())!=null) {
                        polled.add(data);
						// The timing covers only the lpush call on the pipeline; the replies are
						// read at sync.
						long start = System.currentTimeMillis();
                        pipeline.lpush(this.redisMessage.queueNameBytes, data);
						long interval = (System.currentTimeMillis() - start);
						sendTime.add((int) interval);
						sendCount.add(1);
                    }
                    if (!polled.isEmpty()) {
                        pipeline.sync();
                    } else {
                        // 没有数据时用ping保持连接
                        this.redisMessage.jedis.ping();
                    }
                    try {
                        synchronized (this.redisMessage.dataLock) {
                            // isWait is raised before the size check so that send, which adds
                            // first and then looks at isWait, is either seen by the check or
                            // notifies the waiting thread.
                            this.redisMessage.isWait = true;
                            if(this.redisMessage.sendList.size()==0){
                                // WAIT_TIME / 5 is 1000 ms, so an idle connection is pinged about
                                // once a second.
                                this.redisMessage.dataLock.wait(WAIT_TIME / 5);
                            }else{
                                // More data arrived in the meantime, so the flag is cleared and
                                // the loop drains again without waiting.
                                this.redisMessage.isWait = false;
                                continue;
                            }
                        }
                    } catch (Exception e1) {
                    }
                }catch(Exception e){
                    // Treated as a lost connection. This round's messages go back on sendList,
                    // the client is nulled for CheckRedisThread to replace, then the thread
                    // retries after 5 seconds.
                    this.redisMessage.sendList.addAll(polled);
                    MessageQueueLog.instance.log("send message error, jndi=" + this.redisMessage.jndi
                            + ", queueName=" + this.redisMessage.queueName
                            + ". redis disconnected.");

                    try {
                        this.redisMessage.jedis.disconnect();
                    }catch(Exception e1){}
                    this.redisMessage.jedis = null;
                    e.printStackTrace();
                    try{
                        synchronized(lock){
                            lock.wait(WAIT_TIME);
                        }
                    }catch(InterruptedException e1){
                    }
                    continue;
                }
            }else {
				// Waits for CheckRedisThread to reconnect, logging again every 5 seconds.
				MessageQueueLog.instance
						.log("current send RedisMessage is not connected, waiting connect. jndi="
								+ this.redisMessage.jndi
								+ ", queueName="
								+ this.redisMessage.queueName);
				try{
					synchronized(lock){
						lock.wait(WAIT_TIME);
					}
				}catch(InterruptedException e){
				}
			}
        }
    }
}
