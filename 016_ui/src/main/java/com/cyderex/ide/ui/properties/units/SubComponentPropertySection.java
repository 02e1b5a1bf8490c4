/*
 * Supplies the properties view section for sub-plugin elements. For the selected models it asks
 * UnitHelper for the common sub-plugin type and its usage. It then returns a
 * SubComponentTypePropertySet cached per type, with one map for sub components and another for sub
 * events, building each set on first request against the main composite. Both branches call the
 * same constructor, so the two maps only keep the usages from sharing an instance.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.UnitHelper.CommonComponentPropertyHolderInfo;
import com.cyderex.ide.core.UnitHelper.CommonComponentPropertyHolderInfo.Usage;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SubComponentPropertySection
		extends
			AbstractPluginComponentPropertySection<ISubPluginType<?, ?, ?, ?>> {

	/**
	 * Keyed by sub-plugin type. This class fills these synchronized maps but never clears them.
	 */
	private Map<ISubPluginType<?, ?, ?, ?>, AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>>> subComponentPropertySets = Collections
			.synchronizedMap(new HashMap<ISubPluginType<?, ?, ?, ?>, AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>>>());
	private Map<ISubPluginType<?, ?, ?, ?>, AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>>> subEventPropertySets = Collections
			.synchronizedMap(new HashMap<ISubPluginType<?, ?, ?, ?>, AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>>>());

	protected String getHelpContextId(IMFElement model) {
		String contextId = null;

		return contextId;
	}

	@Override
	protected AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>> getPluginComponentTypePropertySet(
			List<IMFElement> models, ComponentsProjectType componentsProjectType) {
		CommonComponentPropertyHolderInfo propertyHolderInfo = UnitHelper
				.getCommonPluginPropertyHolder(models, componentsProjectType);
		// A missing holder is logged as an error, and the method yields null instead of a property
		// set.
		if (propertyHolderInfo == null) {
			Logs.logError("Missing plugin info");
			return null;
		}
		ISubPluginType<?, ?, ?, ?> type = (ISubPluginType<?, ?, ?, ?>) propertyHolderInfo.propertyHolder;
		AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>> propertySet;
		// Lookup and creation are separate map calls. The new set is assigned and stored in one
		// expression, so the method returns it directly.
		if (Usage.SUB_COMPONENT == propertyHolderInfo.usage) {
			propertySet = subComponentPropertySets.get(type);
			if (propertySet == null)
				subComponentPropertySets.put(
						type,
						propertySet = new SubComponentTypePropertySet(type,
								getMainComposite(), this));
		} else if (Usage.SUB_EVENT == propertyHolderInfo.usage) {
			propertySet = subEventPropertySets.get(type);
			if (propertySet == null)
				subEventPropertySets.put(
						type,
						propertySet = new SubComponentTypePropertySet(type,
								getMainComposite(), this));
		} else {
			// Any other usage, such as a top-level VIEW_COMPONENT or a null usage, ends here with
			// a RuntimeException.
			throw new RuntimeException("Unexpected usage "
					+ propertyHolderInfo.usage);
		}
		return propertySet;
	}

}
