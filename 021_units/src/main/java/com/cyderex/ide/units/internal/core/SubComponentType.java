/*
 * Builds one sub-component node of a component type from its XML element. The base constructor
 * takes the element first; this constructor then reads five optional attributes and walks the
 * child elements. Recognized children become condition sub-types, nested sub-components or
 * references, each built with this node as parent and the same top type and model, so nested
 * SubComponent elements form a tree as deep as the XML. The getters return the attribute values
 * read during construction.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubComponentTypeReference;

import org.dom4j.Element;

class SubComponentType
		extends
		AbstractSubPluginType<IComponentProperty, IComponentType, ISubComponentType, ISubComponentTypeReference>
		implements ISubUnitType {

	/**
	 * Protected, unlike the figure class, so package code and subclasses can reach it directly;
	 * the final getter returns it as stored.
	 */
	protected boolean enableValidationRules;
	private String customComponentPartFigureClass;
	protected boolean enableAjaxAutocomplete;
	protected boolean enableAjaxEvents;
	protected boolean enableAjaxUpload;

	public SubComponentType(final Element element, final IComponentType topPluginType,
			final IPluginModel pluginModel, final IPluginModelElement parent) {
		super(element, topPluginType, pluginModel, parent);
		// Only the exact lowercase string "true" turns a flag on; "TRUE", "yes", an empty value or
		// null all give false. The same rule applies to the three Ajax flags below.
		this.enableValidationRules = "true".equals(PluginTypeHelper.getAttribute(element, "enableValidationRules"));
		if ( enableValidationRules ) {
			ComponentProperty.addValidationLinksProperty(element);
		}
		
		// Support for custom unit/sub-unit figures
		this.customComponentPartFigureClass = PluginTypeHelper.getAttribute(element, "customComponentPartFigureClass");
		// Support for component subtype auto-complete
		this.enableAjaxAutocomplete = "true".equals(PluginTypeHelper.getAttribute(element, "enableAjaxAutocomplete"));
		
		// Support for component subtype events
		this.enableAjaxEvents = "true".equals(PluginTypeHelper.getAttribute(element, "enableAjaxEvents"));
		this.enableAjaxUpload = "true".equals(PluginTypeHelper.getAttribute(element, "enableAjaxUpload"));
		// Children are matched by exact element name; a child whose name matches none of the
		// branches is passed over by this loop.
		for ( final Element childElem : Elements.elements(element) ) {
			final String name = childElem.getName();
			if ( "ConditionalExpression".equals(name) ) {
				// Each child is built in its own try block, so a child whose construction throws
				// is logged against the units plugin bundle and skipped, while its siblings are
				// still added.
				try {
					addSubPluginType(new ComponentConditionalExpression(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "KeyCondition".equals(name) ) {
				try {
					addSubPluginType(new ComponentKeyCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "AttributesCondition".equals(name) ) {
				try {
					addSubPluginType(new ComponentAttributesCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}else if ( "AssociationRoleCondition".equals(name) ) {
				try {
					addSubPluginType(new ComponentAssociationRoleCondition(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "SubComponent".equals(name) ) {
				try {
					// Recursion: the nested node gets this node as parent, so it parses its own
					// children the same way.
					addSubPluginType(new SubComponentType(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			} else if ( "SubComponentReference".equals(name) ) {
				try {
					// References are stored through addSubPluginTypeRef, apart from real
					// sub-types; the reference constructor declares throws Exception, which the
					// catch logs.
					addSubPluginTypeRef(new SubComponentTypeReference(childElem, topPluginType, pluginModel, this));
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}
		}
	}

	@Override
	protected String getDefaultIdPrefix() {
		// Not final, so a subclass may supply its own prefix; SubEventType answers "se" to the
		// same hook.
		return "sc";
	}

	@Override
	protected final IComponentProperty buildProperty(final Element childElem) {
		// Final, so every property under this node and its subclasses is built by
		// ComponentProperty with this node as owner and the shared plugin model.
		return ComponentProperty.build(childElem, getPluginModel(), this);
	}

	@Override
	public final boolean isEnableValidationRules() {
		return enableValidationRules;
	}
	
	// Support for custom unit/sub-unit figures
	@Override
	public String getCustomPluginPartFigureClass() {
		return customComponentPartFigureClass;
	}
	
	// Support for component subtype auto-complete
	@Override
	public boolean isEnableAjaxAutocomplete() {
		return enableAjaxAutocomplete;
	}
	
	// Support for component subtype events
	@Override
	public boolean isEnableAjaxEvents() {
		return enableAjaxEvents;
	}
	
	@Override
	public boolean isEnableAjaxUpload() {
		return enableAjaxUpload;
	}
}
