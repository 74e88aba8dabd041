/*
 * Stand-in for the framework core's ChainProxyMessageProcessor (stubs/): the framework is not part
 * of this module; this holds only what the module calls.
 */
package com.ls.athena.core.chain;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

/**
 * Hands each message to one named processor of a chain, which runs it on from there.
 */
public class ChainProxyMessageProcessor implements EventProcessor {
	private final ChainMessageProcessor chain;
	private final String name;

	public ChainProxyMessageProcessor(ChainMessageProcessor chain, String name) {
		this.chain = chain;
		this.name = name;
	}

	@Override
	public String process(MessageContext mc) throws Exception {
		chain.process(name, mc);
		return null;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
