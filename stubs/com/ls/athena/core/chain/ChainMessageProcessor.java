/*
 * Stand-in for the framework core's ChainMessageProcessor (stubs/): the framework is not part of
 * this module; this holds only what the module and its example call.
 */
package com.ls.athena.core.chain;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A chain of named processors.
 */
public class ChainMessageProcessor {
	private final Map<String, MessageProcessor> processors = new ConcurrentHashMap<String, MessageProcessor>();

	/**
	 * Holds processor under name; a ChainMessageProcessorAwareProcessor is handed this chain.
	 */
	public void add(String name, MessageProcessor processor) {
		if (processor instanceof ChainMessageProcessorAwareProcessor)
			((ChainMessageProcessorAwareProcessor) processor).setChainProcessor(this);
		processors.put(name, processor);
	}

	/**
	 * Runs mc from the processor called name on through the names each one answers, until one
	 * answers null.
	 */
	public void process(String name, MessageContext mc) throws Exception {
		while (name != null) {
			MessageProcessor processor = processors.get(name);
			if (processor == null)
				throw new IllegalArgumentException("no processor named " + name + " in the chain");
			name = processor.process(mc);
		}
	}
}
