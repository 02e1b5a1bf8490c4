/*
 * Reference to a sub plugin type, typed to sub event types.
 */
package com.cyderex.ide.units.core;

public interface ISubEventTypeReference
    extends
      ISubPluginTypeReference<ISubEventType> {
}
