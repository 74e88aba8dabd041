/*
 * Stand-in for the framework core's EventProcessor (stubs/): the framework is not part of this
 * module; this holds only what the module calls.
 */
package com.ls.athena.core;

/**
 * A processor with a lifecycle.
 */
public interface EventProcessor extends MessageProcessor {
	void start() throws Exception;

	void stop() throws Exception;
}
