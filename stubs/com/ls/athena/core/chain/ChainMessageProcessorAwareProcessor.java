/*
 * Stand-in for the framework core's ChainMessageProcessorAwareProcessor (stubs/): the framework is
 * not part of this module; this holds only what the module calls.
 */
package com.ls.athena.core.chain;

/**
 * A processor that is handed the chain that holds it.
 */
public interface ChainMessageProcessorAwareProcessor {
	void setChainProcessor(ChainMessageProcessor processor);
}
