/*
 * Hands out indexes in rotation from one shared atomic counter, which is set back to zero once it
 * passes one hundred million.
 */
package com.ls.athena.message.redis.alg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮询算法
 */
public class RobinAlg implements BalanceAlg
{
	private final static int Max_Value = 100000000;
	private AtomicInteger robbin = new AtomicInteger(0);
	@Override
	public int getIndex(int count)
	{	
		int v = robbin.getAndIncrement();
		// The value above the limit is still used for this call: with v = 100000001 and count 3
		// this call returns 2, and the next call starts again from 0.
		if(v>Max_Value)
			robbin.set(0);
		return v%count;
	}

}
