/*
 * Builds one "add service data provider" action per distinct service data provider type, taken
 * from every top plugin type of every unit project that matches the editor project's components
 * type. Types are deduplicated by their type string, so the first provider met wins and later ones
 * with the same string are dropped. The kept types are sorted case-insensitively before they are
 * wrapped. Action ids take a suffix from the index counter.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.ui.actions.SelectionAction;

public final class ServiceDataProviderActionFactory implements
		ISelectionActionFactory {

	/**
	 * Numbers action ids; it is never reset, so ids keep rising across repeated createActions
	 * calls on the same factory.
	 */
	private int index = 1;

	@Override
	public List<SelectionAction> createActions(final MFGraphEditor part) {
		// Holds the type strings already accepted; the list below gets a provider only the first
		// time its string is seen.
		final Set<String> types = Sets.newHashSet();
		List<IServiceDataProviderType<?, ?, ?>> serviceDataProviderTypes = Lists
				.newArrayList();
		final ComponentsProjectType type = ComponentsProjectType
				.getSupportedType(part.getMultiEditor().getModelFile()
						.getProject());
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel(type)
				.getUnitProjects(null)) {
			for (ITopPluginType<?, ?, ?> unitType : unitProject
					.getTopPluginTypes()) {
				for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : unitType
						.getServiceDataProviderTypes()) {
					final String sdType = serviceDataProviderType.getType();
					if (types.contains(sdType)) {
						continue;
					}

					types.add(sdType);
					serviceDataProviderTypes.add(serviceDataProviderType);
				}
			}
		}
		// Sorts case-insensitively, so "beta" and "Alpha" become "Alpha", "beta"; with equal
		// strings already removed, every key compared is distinct.
		Collections.sort(serviceDataProviderTypes,
				new Comparator<IServiceDataProviderType<?, ?, ?>>() {

					@Override
					public int compare(IServiceDataProviderType<?, ?, ?> o1,
							IServiceDataProviderType<?, ?, ?> o2) {
						return o1.getType().compareToIgnoreCase(o2.getType());
					}
				});
		final List<SelectionAction> actions = Lists.newArrayList();
		for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : serviceDataProviderTypes) {
			final AddServiceDataProviderAction action = new AddServiceDataProviderAction(
					part, serviceDataProviderType);
			// Yields ids such as "AddServiceDataProviderAction$1", then "$2", continuing from
			// wherever index stood after the previous call.
			action.setId(action.getClass().getSimpleName() + "$" + index);
			action.setText(action.getText());
			actions.add(action);
			++index;
		}

		return actions;
	}

}
