/*
 * Service data provider type specialised to event properties, types and subtypes.
 */
package com.cyderex.ide.units.core;

public interface IEventServiceDataProviderType extends
		IServiceDataProviderType<IEventProperty, IEventType, ISubEventType> {

}
