/*
 * Update strategy for sub-units, driven through MFUpdater. Deleting a sub-unit schedules
 * post-updates for its closest plugin component and that component's validation rules; pointing a
 * Field or SelectionField at another attribute queues a matching type change.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;

public final class SubUnitUpdateStrategy extends AbstractPluginComponentItemUpdateStrategy<ISubUnit> {

	@Override
	void doAboutToDelete2(ISubUnit subUnit, final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = updater.getRootElement(); 
		IPluginComponent<?> pluginComponent = subUnit.getClosestPluginComponent();
		updater.prepareToPostUpdate(pluginComponent, this.getClass(), debugInfo);
		AbstractWebMLUpdateStrategy.prepareToPostUpdateAllValidationRules(updater, rootElement, pluginComponent, this.getClass(), debugInfo);
	}

	/**
	 * Setting attribute to the id of an attribute typed integer on a Field typed string queues
	 * type=integer; an id that is not an IAttribute, or an unchanged type, queues nothing.
	 */
	@Override
	void doAboutToSetAttribute2(ISubUnit subUnit, String name, String value,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String elementName = subUnit.getQualifiedName();
		if ("attribute".equals(name) && ("Field".equals(elementName) || "SelectionField".equals(elementName))) {
			IMFElement newRefElem = subUnit.getElementById(value);
			if (newRefElem instanceof IAttribute) {
				IAttribute attr = (IAttribute) newRefElem;
				String newType = attr.valueOf("@type");
				String oldType = subUnit.valueOf("@type");
				if (!newType.equals(oldType)) {
					updater.prepareToSetAttribute(subUnit, "type", newType, this.getClass(), debugInfo);
				}
			}
		}
	}

	/**
	 * Adding a sub-unit triggers no extra updates.
	 */
	@Override
	void doAdded2(ISubUnit elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

}
