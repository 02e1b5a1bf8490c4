/*
 * Reads the component type's domain-class property once, when the handler is constructed. On each
 * double click it builds a DomainClassPropertyItem from that property's settings and lets the user
 * choose a domain class. The chosen id reference is written to the component's attribute through
 * an undoable command.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.properties.items.DomainClassPropertyItem;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

/**
 * Handles double click on a plugin component to select its domain class in an
 * attribute of the component.
 */
public final class SelectDataBindingDoubleClickHandler extends AbstractComponentDoubleClickHandler
		implements IGraphComponentDoubleClickHandler, ITreeComponentDoubleClickHandler {

	private final IPluginProperty<?> fDomainClassProperty;

	public SelectDataBindingDoubleClickHandler(final ITopPluginType<?, ?, ?> componentType) {
		super(componentType);
		// Only the first property of the domain-class type is used, and a null property makes the
		// constructor throw RuntimeException.
		this.fDomainClassProperty = componentType.getProperties(IComponentProperty.Type.DOMAIN_CLASS).iterator().next();
		if (this.fDomainClassProperty == null) {
			throw new RuntimeException("Unsupported component type " + componentType + ": " + IComponentProperty.Type.DOMAIN_CLASS.getElementName() + " property not found");
		}
	}

	@Override
	public boolean handleDoubleClick(final IPluginComponent<?> pluginComponent, final ITopPluginType<?, ?, ?> componentType, final EditPart editPart) {
		final String attrName = this.fDomainClassProperty.get("attributeName");
		final String attrLabel = this.fDomainClassProperty.getLabel();
		// Only the exact string "true" counts, so an absent or differently written value gives
		// false.
		final boolean includeDerived = "true".equals(this.fDomainClassProperty.get("includeDerived"));
		final boolean removable = "true".equals(this.fDomainClassProperty.get("removable"));
		final boolean isXsd = "true".equals(this.fDomainClassProperty.get("isXsd"));
		final DomainClassPropertyItem item = new DomainClassPropertyItem(attrName, attrLabel, includeDerived, removable, isXsd, 5);
		final String newIdRef = item.selectDomainClass(pluginComponent);
		// A null result leaves the component unchanged, and the double click is reported as
		// handled either way.
		if (newIdRef != null) {
			// The edit part's viewer is passed to the command, and the command is executed through
			// the editor helper.
			final Command command = new SetAttributeCommand((IMFElement)pluginComponent, attrName, newIdRef, pluginComponent.getModelId(), editPart.getViewer());
			MFEditorHelper.executeCommand(pluginComponent, command);
		}
		return true;
	}

}
