/*
 * Base for commands that add a generic module definition reference, with location and id on,
 * default name and direct edit off, and with the module definition type to filter by kept for
 * subclasses. Its updateLocation adjusts the command's location through WebMLElementCommandHelper
 * for the element and its parent, before the base class writes it to the element.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.geometry.Point;

public abstract class AbstractAddGenericModuleDefinitionReferenceCommand<T extends IGenericModuleDefinitionReference<?>>
		extends AbstractAddGenericElementCommand<T> {

	/**
	 * Non-null module definition type given to the constructor and kept for subclasses.
	 */
	protected final Class<? extends DefinitionTypes.DefinedModuleType> moduleDefinitionFilterType;

	public AbstractAddGenericModuleDefinitionReferenceCommand(
			@Nonnull Class<? extends T> publicType, 			
			@Nonnull Class<? extends DefinitionTypes.DefinedModuleType> portTypeDefinitionClass) {
		super(publicType, true, true, false, false);
		this.moduleDefinitionFilterType = Preconditions
				.checkNotNull(portTypeDefinitionClass);
	}

	protected void updateLocation(MFElement element, IMFElement parent) {
		Point location = getLocation();
		// Without a location there is nothing to adjust, and the base writes whatever location the
		// command holds.
		if (location == null) {
			return;
		}
		WebMLElementCommandHelper.updateLocation(location, element, parent);
		setLocation(location);
	}

	/**
	 * Final so that subclasses cannot change filling; it only delegates to the base hook.
	 */
	@Override
	protected final void fillNewElement(
			@Nonnull T genericModuleDefinitionReference,
			@Nonnull IMFElement parent,
			@Nonnull IMFElement selectedElement) {
		super.fillNewElement(genericModuleDefinitionReference, parent, selectedElement);
	}

	
}
