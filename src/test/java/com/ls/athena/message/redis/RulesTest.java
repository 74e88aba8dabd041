/*
 * Checks rules that need no server: how RedisMessageReceiver unpacks a batch of serialized
 * contents, and that RandomAlg picks indexes within bounds.
 */
package com.ls.athena.message.redis;

import static com.ls.athena.message.redis.TestHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ls.athena.message.redis.TestHost.Recorder;
import com.ls.athena.message.redis.alg.RandomAlg;
import com.ls.athena.message.redis.impl.RedisMessageReceiver;
import com.ls.athena.message.redis.utils.BytesCoverUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Receiver and balancing rules that need no Redis server.
 */
public class RulesTest {
	@Test
	public void theReceiverStopsABatchAtItsFirstNullAndRefusesOtherContent() throws Exception {
		Recorder recorder = new Recorder();
		RedisMessageReceiver receiver = new RedisMessageReceiver(recorder);
		// Only "a" reaches the recorder: the batch ends at the null, so "b" after it is dropped.
		receiver.process(context(Arrays.asList(BytesCoverUtil.converToDataBySelf("a"), null,
				BytesCoverUtil.converToDataBySelf("b"))));
		// A plain string is neither a list nor bytes, so the recorder gets nothing from it.
		receiver.process(context("neither a list nor bytes"));
		assertEquals(Collections.singletonList("a"), recorder.contents);
	}

	@Test
	public void randomAlgStaysWithinTheSize() {
		RandomAlg alg = new RandomAlg();
		// A thousand draws for size 3, each of which must fall in 0 to 2.
		for (int i = 0; i < 1000; i++) {
			int index = alg.getIndex(3);
			assertTrue(index >= 0 && index < 3);
		}
	}
}
