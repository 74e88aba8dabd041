/*
 * Stand-in for the framework core's MessageProcessor (stubs/): the framework is not part of this
 * module; this holds only what the module calls.
 */
package com.ls.athena.core;

public interface MessageProcessor {
	/**
	 * Handles mc and answers the name of the next processor in the chain, or null to end there.
	 */
	String process(MessageContext mc) throws Exception;
}
