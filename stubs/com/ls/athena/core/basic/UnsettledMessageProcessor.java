/*
 * Stand-in for the framework core's UnsettledMessageProcessor (stubs/): the framework is not part
 * of this module; this holds only what the module calls.
 */
package com.ls.athena.core.basic;

import com.ls.athena.core.MessageContext;

/**
 * A processor that decides per message whether the chain ends with it.
 */
public abstract class UnsettledMessageProcessor extends BasicMessageProcessor {
	/**
	 * Answers null when mc is refused or doCanFinish says it is finished here, else the forward
	 * name.
	 */
	@Override
	public String process(MessageContext mc) throws Exception {
		if (!doCanProcess(mc) || doCanFinish(mc))
			return null;
		return getForwardName();
	}

	protected abstract boolean doCanFinish(MessageContext mc) throws Exception;
}
