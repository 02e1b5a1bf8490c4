/*
 * Sub plugin type with its generics bound to event types.
 */
package com.cyderex.ide.units.core;

public interface ISubEventType
    extends
      ISubPluginType<IEventProperty, IEventType, ISubEventType, ISubEventTypeReference> {
}
