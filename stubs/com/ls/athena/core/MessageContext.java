/*
 * Stand-in for the framework core's MessageContext (stubs/): the framework is not part of this
 * module; this holds only what the module calls.
 */
package com.ls.athena.core;

/**
 * The message that travels along a chain.
 */
public class MessageContext {
	private Object content;

	public MessageContext() {
	}

	/**
	 * A new context carrying the same content as mc.
	 */
	public MessageContext(MessageContext mc) {
		this.content = mc.content;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
