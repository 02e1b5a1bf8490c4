/*
 * Groups the event update strategies under the interaction element strategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IEvent;

abstract class AbstractEventUpdateStrategy<T extends IEvent<?>> extends
		AbstractInteractionElementUpdateStrategy<T> {

}
