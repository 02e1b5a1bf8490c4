/*
 * Shared base for commands that add plugin components to the model. After a new element exists,
 * fillNewElement finds the components project type of the project holding the element's model
 * file. It then gets that type's property holder and lets each property item that supports
 * auto-preloading fill the element, and repeats this for each child element. setNameAttribute
 * gives a new top-level plugin a default name built from its type's name prefix.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.ui.properties.units.IAutoPreloadingElement;
import com.cyderex.ide.ui.properties.units.IPluginPropertyItem;
import com.cyderex.ide.ui.properties.units.PluginPropertyItemFactory;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

abstract class AbstractAddPluginComponentCommand extends SelectionCommand {

	public AbstractAddPluginComponentCommand(String modelId) {
		super(modelId);
	}

	/**
	 * With no supported project type it logs an error and stops; with no property holder it stops
	 * without logging, so the children are then not visited either.
	 */
	protected void fillNewElement(IMFElement newElement) {
		IFile modelFile = MFPlugin.getDefault().getFile(newElement.getRootElement());
		IProject project = modelFile.getProject();
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
		if(componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return;
		}
		IPluginPropertyHolder<?, ?, ?> unitPropertyHolder = UnitHelper.getPluginPropertyHolder(newElement, componentsProjectType);
		if(unitPropertyHolder == null) {
			return;
		}
		for (IPluginProperty<?> prop : unitPropertyHolder.getProperties()) {
			IPluginPropertyItem propItem = PluginPropertyItemFactory.createPropertyItem(prop, 20);
			if(propItem instanceof IAutoPreloadingElement) {
				((IAutoPreloadingElement)propItem).fill(newElement);
			}
		}
		// recurse into the children so nested components are filled too
		for (IMFElement child : newElement.selectElements("*")) {
			fillNewElement(child);
		}
	}

	/**
	 * The name is the prefix plus a space and the index, for example prefix "P" with index 3 gives
	 * "P 3", and a null index gives just "P". Types that cannot be named, or that have a custom
	 * label provider, are left without a name attribute.
	 */
	protected static final void setNameAttribute(IMFElement newPlugin, ITopPluginType<?, ?, ?> type, Integer index) {
		if (!type.canBeNamed())
			return;
		if (CustomComponentLabelProviders.hasCustomLabelProvider(type))
			return;
		((MFElement) newPlugin).setAttribute("name", type.getNamePrefix()
				+ (index != null ? " " + index.intValue() : ""));
	}
	
}
