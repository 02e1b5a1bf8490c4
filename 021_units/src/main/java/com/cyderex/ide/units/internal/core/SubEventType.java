/*
 * Builds one sub-element node of an event type from its XML element, on the same pattern as
 * SubComponentType but with no attribute flags. After the base constructor runs, each child named
 * for a condition, a nested SubElement or a SubElementReference is built with this node as parent
 * and attached. Nested SubElement children recurse into new SubEventType nodes. Properties under
 * the node are built by EventProperty.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubEventTypeReference;

import org.dom4j.Element;

class SubEventType
		extends
		AbstractSubPluginType<IEventProperty, IEventType, ISubEventType, ISubEventTypeReference>
		implements ISubEventType {

	public SubEventType(final Element element, final IEventType topPluginType,
			final IPluginModel pluginModel, final IPluginModelElement parent) {
		super(element, topPluginType, pluginModel, parent);
		for ( final Element childElem : Elements.elements(element) ) {
			final String name = childElem.getName();
			if ( "ConditionalExpression".equals(name) ) {
				// One try per child: a child that throws is logged against the units plugin bundle
				// and the loop moves on to the next one.
				try {
					addSubPluginType(new EventConditionalExpression(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "KeyCondition".equals(name) ) {
				try {
					addSubPluginType(new EventKeyCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "AttributesCondition".equals(name) ) {
				try {
					addSubPluginType(new EventAttributesCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}else if ( "AssociationRoleCondition".equals(name) ) {
				try {
					addSubPluginType(new EventAssociationRoleCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "SubElement".equals(name) ) {
				try {
					addSubPluginType(new SubEventType(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "SubElementReference".equals(name) ) {
				try {
					// SubElementReference becomes a reference, not a sub-type, and is stored
					// through addSubPluginTypeRef.
					addSubPluginTypeRef(new SubEventTypeReference(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}
		}
	}

	@Override
	protected String getDefaultIdPrefix() {
		return "se";
	}

	@Override
	protected final IEventProperty buildProperty(final Element childElem) {
		// Final, so subclasses cannot change how event properties are built.
		return EventProperty.build(childElem, getPluginModel(), this);
	}
}
