/*
 * Supplies the properties view section for top-level plugin elements by choosing which property
 * controls to show for the current selection. getPluginComponentTypePropertySet asks UnitHelper
 * for the plugin type and usage shared by the selected models. It checks whether the model's
 * project has the mobile nature, then returns a property set cached per type in one of five maps
 * split by usage and platform. Each set is built on first request against the main composite and
 * reused afterwards.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.UnitHelper.CommonComponentPropertyHolderInfo;
import com.cyderex.ide.core.UnitHelper.CommonComponentPropertyHolderInfo.Usage;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.Command;

public final class PluginComponentPropertySection
		extends
			AbstractPluginComponentPropertySection<ITopPluginType<?, ?, ?>> {

	/**
	 * Keyed by plugin type, one map per usage and platform, so a type used as both a web and a
	 * mobile view component gets two separate sets. This class never removes entries.
	 */
	private final Map<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>> webComponentPropertySets = Collections
			.synchronizedMap(new HashMap<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>>());
	private final Map<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>> mobileComponentPropertySets = Collections
			.synchronizedMap(new HashMap<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>>());
	private final Map<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>> webOperationPropertySets = Collections
			.synchronizedMap(new HashMap<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>>());
	private final Map<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>> mobileOperationPropertySets = Collections
			.synchronizedMap(new HashMap<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>>());
	private final Map<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>> pluginEventPropertySets = Collections
			.synchronizedMap(new HashMap<ITopPluginType<?, ?, ?>, AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>>>());

	public PluginComponentPropertySection() {
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// The model is cast without a type check, so it must be an IGenericPluginComponent or
		// null; a null model yields no command and never reaches the superclass.
		IGenericPluginComponent plugin = (IGenericPluginComponent) model;
		if (plugin == null)
			return null;
		return super.getCommand(propertyId, plugin, value, isSingleModel);
	}

	protected String getHelpContextId(IMFElement model) {
		String contextId = null;

		return contextId;
	}

	@Override
	protected AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>> getPluginComponentTypePropertySet(
			List<IMFElement> models, ComponentsProjectType componentsProjectType) {
		CommonComponentPropertyHolderInfo propertyHolderInfo = UnitHelper
				.getCommonPluginPropertyHolder(models, componentsProjectType);
		// When the selection has no common holder, a warning is logged and the caller receives
		// null instead of a property set.
		if (propertyHolderInfo == null) {
			Logs.logWarning("Missing plugin info");
			return null;
		}
		ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) propertyHolderInfo.propertyHolder;
		// The platform is judged from the first model only, through its root element's file and
		// that file's project nature. Any missing link gives false: an empty model list leaves
		// rootElement and modelFile null, so a view component lands in the web map.
		IMFRootElement rootElement = models == null || models.isEmpty() ? null
				: models.iterator().next().getRootElement();
		IFile modelFile = rootElement == null ? null : MFPlugin.getDefault()
				.getFile(rootElement);
		boolean isMobile = modelFile != null
				&& ProjectNatures.hasNature(modelFile.getProject(),
						"com.cyderex.ide.MobileNature");
		AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>> propertySet;
		// Each branch looks up its own map and, on a miss, builds and stores the set in one
		// expression. View components pass true as the first flag, while operations and events
		// pass false; the second flag is true only in the two web branches.
		if (Usage.VIEW_COMPONENT == propertyHolderInfo.usage && isMobile) {
			propertySet = mobileComponentPropertySets.get(type);
			if (propertySet == null)
				mobileComponentPropertySets.put(
						type,
						propertySet = new ComponentTypePropertySet(type, true,
								false, getMainComposite(), this));
		} else if (Usage.VIEW_COMPONENT == propertyHolderInfo.usage
				&& !isMobile) {
			propertySet = webComponentPropertySets.get(type);
			if (propertySet == null)
				webComponentPropertySets.put(
						type,
						propertySet = new ComponentTypePropertySet(type, true,
								true, getMainComposite(), this));
		} else if (Usage.OPERATION == propertyHolderInfo.usage && isMobile) {
			propertySet = mobileOperationPropertySets.get(type);
			if (propertySet == null)
				mobileOperationPropertySets.put(
						type,
						propertySet = new ComponentTypePropertySet(type, false,
								false, getMainComposite(), this));
		} else if (Usage.OPERATION == propertyHolderInfo.usage && !isMobile) {
			propertySet = webOperationPropertySets.get(type);
			if (propertySet == null)
				webOperationPropertySets.put(
						type,
						propertySet = new ComponentTypePropertySet(type, false,
								true, getMainComposite(), this));
		} else if (Usage.PLUGIN_EVENT == propertyHolderInfo.usage) {
			// Plugin events share one cache on every platform, because this branch does not test
			// isMobile.
			propertySet = pluginEventPropertySets.get(type);
			if (propertySet == null)
				pluginEventPropertySets.put(
						type,
						propertySet = new ComponentTypePropertySet(type, false,
								false, getMainComposite(), this));
		} else {
			// Any other usage fails every comparison above; a null usage, for example, throws with
			// the message "Unexpected usage null".
			throw new RuntimeException("Unexpected usage "
					+ propertyHolderInfo.usage);
		}
		return propertySet;
	}

}
