package com.cyderex.debug.protocol;

import com.cyderex.debug.IDebugMessage;

/** Base of the protocol messages. */
public abstract class AbstractDebugMessage extends AbstractDebugPart implements IDebugMessage {

	private static final long serialVersionUID = 1L;
}
