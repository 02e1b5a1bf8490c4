/*
 * Service data provider type specialised to component properties, types and subtypes.
 */
package com.cyderex.ide.units.core;

public interface IComponentServiceDataProviderType extends
		IServiceDataProviderType<IComponentProperty, IComponentType, ISubComponentType> {

}
