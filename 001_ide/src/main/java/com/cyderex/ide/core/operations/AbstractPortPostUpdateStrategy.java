/*
 * Narrows the event-and-port post-update strategy to port types without adding behaviour.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IPort;

abstract class AbstractPortPostUpdateStrategy<P extends IPort<?>> extends AbstractEventNPortPostUpdateStrategy<P> {
	// NOP
}
