/*
 * Base class for a queue endpoint: subclasses implement onMessage, and send spreads outgoing
 * objects over one RedisMessage per Redis address. start registers the proxy with JndiHelper,
 * which calls add and remove as addresses come and go. Each added RedisMessage gets this proxy as
 * its callback, so received data comes back through onMessage. messageMap rejects duplicate
 * addresses and messageList gives the indexed view used to pick a sender.
 */
package com.ls.athena.message.redis;

import com.ls.athena.message.redis.alg.BalanceAlg;
import com.ls.athena.message.redis.alg.RobinAlg;
import com.ls.athena.message.redis.utils.JndiHelper;
import com.ls.athena.message.redis.utils.MessageQueueLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 主要用于对 监听者暴露接口（只有处理消息的接口）， 以及提供消息的发送接口，内部使用
 */
public abstract class RedisMessageProxy {
	private BalanceAlg alg;
	private RedisFactory factory = null;
	private String queueName;
	private boolean isProcessReceiveData;
	private int maxSendWaitingTime = 30; // 最大发送等待时间（秒）
	private int readCount = 30;
	private ConcurrentMap<String, RedisMessage> messageMap = null;
	private ArrayList<RedisMessage> messageList = null;

	public RedisMessageProxy(RedisFactory factory, String queueName,
			boolean isProcessReceiveData) {
		this.factory = factory;
		this.queueName = queueName;
		this.isProcessReceiveData = isProcessReceiveData;
		this.messageMap = new ConcurrentHashMap<String, RedisMessage>();
		this.messageList = new ArrayList<RedisMessage>();
		this.alg = new RobinAlg();
	}

	public void setPipelineReadCount(int read){
		this.readCount = read;
	}

	protected abstract void onMessage(Object obj);

	String getDestinationName() {
		return queueName;
	}

	public boolean isProcessReceiveData() {
		return isProcessReceiveData;
	}

	/**
	 * With several senders the balancing algorithm picks the index; with none, the null return
	 * makes send give up at once.
	 */
	private synchronized RedisMessage getMessageSender() {
		int size = this.messageList.size();
		if (size > 1) {
			int index = this.alg.getIndex(size);
			return this.messageList.get(index);
		} else if (size == 1) {
			return this.messageList.get(0);
		} else {
			return null;
		}
	}

	public final void send(Object obj) throws Exception {
		int waitingTime = 0;
		RedisMessage processor = getMessageSender();
		boolean sendSucess = false;
		while (processor != null) {
			if (processor.send(obj)) {
				sendSucess = true;
				break;
			}
			// waitingTime counts attempts times 10 ms rather than real time: with the 30 second
			// limit the loop fails 3001 times and sleeps 3000 times before giving up, picking a
			// sender afresh on each attempt.
			waitingTime += 10;
			if (waitingTime > this.maxSendWaitingTime * 1000) {
				break;
			} else {
				Thread.sleep(10);
			}
			processor = getMessageSender();
		}
		// Failure is only logged; the caller gets no exception or result for it.
		if (!sendSucess) {
			MessageQueueLog.instance.log("send redis Message failure. queueName="
					+ queueName + ", has " + messageList.size()
					+ " send Processor.");
		}
	}

	public synchronized void remove(String jndi) {
		RedisMessage mess = messageMap.remove(jndi);
		if (mess != null) {
			mess.stop();
			messageList.remove(mess);
			mess = null;
		}
	}

	public synchronized void add(String jndi) {
		// A jndi already present is ignored, so repeated adds start no extra threads.
		if (!messageMap.containsKey(jndi)) {
			RedisMessage mess = new RedisMessage(factory, jndi, queueName, this);
			mess.setPipelineReadCount(readCount);
			mess.start();
			messageMap.put(jndi, mess);
			messageList.add(mess);
		}
	}

	public synchronized void start() throws Exception {
		JndiHelper.getInstance().addRedisMessageProxy(this);
	}

	/**
	 * Unregisters first, outside this proxy's lock, since the watcher holds its own lock while it
	 * calls add and remove; then stops every RedisMessage and forgets them all.
	 */
	public void stop() throws Exception {
		JndiHelper.getInstance().removeRedisMessageProxy(this);
		synchronized (this) {
			for (Map.Entry<String, RedisMessage> entry : messageMap.entrySet()) {
				entry.getValue().stop();
			}
			messageMap.clear();
			messageList.clear();
		}
	}
}
