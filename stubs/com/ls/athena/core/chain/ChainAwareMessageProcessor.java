/*
 * Stand-in for the framework core's ChainAwareMessageProcessor (stubs/): the framework is not part
 * of this module; this holds only what the module calls.
 */
package com.ls.athena.core.chain;

import com.ls.athena.core.basic.BasicMessageProcessor;

public abstract class ChainAwareMessageProcessor extends BasicMessageProcessor
		implements ChainMessageProcessorAwareProcessor {
	private ChainMessageProcessor chainProcessor;

	public ChainMessageProcessor getChainProcessor() {
		return chainProcessor;
	}

	@Override
	public void setChainProcessor(ChainMessageProcessor processor) {
		this.chainProcessor = processor;
	}
}
