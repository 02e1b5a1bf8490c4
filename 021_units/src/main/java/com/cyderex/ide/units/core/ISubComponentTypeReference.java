/*
 * Reference to a sub plugin type, typed to sub component types.
 */
package com.cyderex.ide.units.core;

public interface ISubComponentTypeReference
    extends
      ISubPluginTypeReference<ISubComponentType> {
}
