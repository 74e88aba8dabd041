/*
 * Picks a pseudo-random index for a candidate count and folds negative remainders back into the
 * range 0 to count minus one.
 */
package com.ls.athena.message.redis.alg;

import java.util.Random;

/**
 * 随机算法
 */
public class RandomAlg implements BalanceAlg
{
	private java.util.Random random = new Random();
	@Override
	public int getIndex(int count)
	{	
		// nextInt can be negative, so the remainder can be negative too: for example -7 % 5 is -2,
		// which the next step turns into 3. A count of zero throws ArithmeticException.
		int r = random.nextInt()%count;
		if(r<0)
			r+=count;
		return r;
	}

}
