/*
 * Owns one Jedis connection to a host and port for one queue, together with the threads that use
 * it. start opens the connection and launches either a ReadRedisListThread or a
 * WriteRedisListThread, chosen by the proxy's isProcessReceiveData, plus a CheckRedisThread. All
 * of them loop while active and share the jedis field, which a thread nulls on failure and the
 * checker refills. send only enqueues bytes on sendList and wakes the writer through dataLock and
 * isWait.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.athena.message.redis.utils.MessageQueueLog;

import java.util.concurrent.ConcurrentLinkedQueue;

import redis.clients.jedis.Jedis;

/**
 * 用于与Redis服务器交互，可以长期接受消息，也可以进行消息发送，由RedisMessageProxy创建和管理。
 */
public class RedisMessage {
	private RedisFactory factory = null;
	private int readCount = 30;

	String jndi = null;
	String queueName = null;
	byte[] queueNameBytes = null;
	final RedisMessageProxy callback;
	boolean active = false;
	Jedis jedis = null;
	String ipAddr = null;
	int port = 0;
	ConcurrentLinkedQueue<byte[]> sendList = new ConcurrentLinkedQueue<byte[]>();


	/**
	 * Set by the writer under dataLock just before it waits; send checks it before locking, so the
	 * lock is taken only when the writer may be asleep.
	 */
	boolean isWait = false;
	final Object dataLock = new Object();

	public RedisMessage(RedisFactory factory, String jndi, String queueName,
			RedisMessageProxy callback) {
		MessageQueueLog.instance.log("will create RedisMessage, jndi=" + jndi
				+ ", queueName=" + queueName);
		this.factory = factory;
		this.queueName = queueName;
		this.jndi = jndi;
		this.callback = callback;
		queueNameBytes = BytesCoverUtil.getBytes(queueName);

		// Construction fails with an exception when jndi lacks a numeric port after ':'.
		String[] hostip_port = jndi.split(":");
		ipAddr = hostip_port[0];
		port = Integer.parseInt(hostip_port[1]);
	}

	/**
	 * Must be called before start, because the read thread receives the count when it is created.
	 */
	public void setPipelineReadCount(int read){
		this.readCount = read;
	}

	/**
	 * 把message对象放入到队列中，等待发送到Redis队列
	 * 
	 * @param obj
	 * @return 是否已放入发送队列
	 */
	public final boolean send(Object obj) {
		boolean result = false;
		// Returns false without queuing while there is no connection, so RedisMessageProxy.send
		// can retry.
		if (this.jedis != null) {
			byte[] bs = BytesCoverUtil.converToDataBySelf(obj);
			sendList.add(bs);
			try {
				/**
				 * 唤醒正在等待数据的发送线程
				 */
				if (isWait) {
					synchronized (dataLock) {
						if (isWait) {
							isWait = false;
							dataLock.notify();
						}
					}
				}
			}catch(Throwable e){ }
			result = true;
		} else {
			MessageQueueLog.instance
					.log("send message failured, because RedisMessage is not started, jndi="
							+ this.jndi + ", queueName=" + this.queueName);
		}
		return result;
	}


	private Thread receiveThread = null;
	private Thread sendThread = null;
	private Thread checkThread = null;

	/**
	 * 1. 获取一个jedis客户端 2. 创建接收线程或者发送线程 3. 创建检测线程
	 */
	public void start() {
		MessageQueueLog.instance.log("RedisMessage start, jndi=" + jndi
				+ ", queueName=" + queueName);
		if (!this.active) {
			synchronized (this) {
				if (!this.active) {
					this.active = true;
					if (this.jedis != null) {
						try {
							this.jedis.disconnect();
						} catch (Exception e) {
						}
						this.jedis = null;
					}
					// Any client left from an earlier run is closed first, so at most one
					// connection is held.
					this.jedis = new Jedis(ipAddr, port);
					this.jedis.clientSetname(queueName);
					if (this.callback.isProcessReceiveData()) {
						MessageQueueLog.instance
								.log("RedisMessage start receive thread jndi="
										+ jndi + ", queueName=" + queueName);
						this.receiveThread = new ReadRedisListThread(this,readCount);
						this.receiveThread.start();
					} else {
						MessageQueueLog.instance
								.log("RedisMessage start send thread jndi="
										+ jndi + ", queueName=" + queueName);
						this.sendThread = new WriteRedisListThread(this);
						this.sendThread.start();
					}
					this.checkThread = new CheckRedisThread(this);
					this.checkThread.start();
				}
			}
		}
	}

	/**
	 * <p>
	 * 1. 将状态置为无效，使各线程退出 2. 断开jedis客户端 同时设置所有对象为null
	 * </p>
	 */
	public void stop() {
		MessageQueueLog.instance.log("RedisMessage stop, jndi=" + jndi
				+ ", queueName=" + queueName);
		if (this.active) {
			synchronized (this) {
				if (this.active) {
					// Clearing active makes each thread leave its loop at its next check; the
					// threads are dropped, not joined, so one may still be waiting out its sleep.
					this.active = false;
					if (this.jedis != null) {
						try {
							this.jedis.disconnect();
						} catch (Exception e) {
						}
						this.jedis = null;
					}
					this.receiveThread = null;
					this.sendThread = null;
					this.checkThread = null;
				}
			}
		}
	}

}
