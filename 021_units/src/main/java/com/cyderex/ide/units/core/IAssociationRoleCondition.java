/*
 * Sub plugin type for association-role conditions; it declares no members of its own.
 */
package com.cyderex.ide.units.core;

public interface IAssociationRoleCondition<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>, R extends ISubPluginTypeReference<S>>
		extends ISubPluginType<P, T, S, R> {

}
