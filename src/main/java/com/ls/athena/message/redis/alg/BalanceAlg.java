/*
 * Declares a strategy that turns a count of candidates into the index of one of them.
 */
package com.ls.athena.message.redis.alg;

/**
 * 负载均衡接口
 */
public interface BalanceAlg
{
	public int getIndex(int size);
}
