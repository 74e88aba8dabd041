/*
 * Stand-in for the framework core's BasicMessageProcessor (stubs/): the framework is not part of
 * this module; this holds only what the module calls.
 */
package com.ls.athena.core.basic;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;

/**
 * A named processor that hands each message it accepts on to its forward name.
 */
public abstract class BasicMessageProcessor implements EventProcessor {
	private String name;
	private String forwardName;

	/**
	 * Answers the forward name when doCanProcess accepts mc, else null.
	 */
	@Override
	public String process(MessageContext mc) throws Exception {
		return doCanProcess(mc) ? forwardName : null;
	}

	protected boolean doCanProcess(MessageContext mc) throws Exception {
		return true;
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void stop() throws Exception {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getForwardName() {
		return forwardName;
	}

	public void setForwardName(String forwardName) {
		this.forwardName = forwardName;
	}
}
