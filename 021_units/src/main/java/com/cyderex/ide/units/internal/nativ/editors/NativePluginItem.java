/*
 * Models the rows of a native plugin list as one small hierarchy. AbstractNativePluginItem adds
 * the plugin properties shared by two wrappers: one over a PluginInstance and one over a
 * RequiredNativePlugin. Separator carries only a gray foreground and a fixed label. Both wrappers
 * reject a null backing object when constructed and read their properties from it on each call, so
 * an item reflects later changes to that object. NativePluginsPage casts a single table selection
 * to this type and passes it to its configuration part.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.cyderex.commons.base.Version;
import com.cyderex.ide.units.internal.nativ.editors.ComponentNativePluginManager.RequiredNativePlugin;
import com.cyderex.model.query.mobile.nativ.LocalPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public abstract class NativePluginItem {

	public static abstract class AbstractNativePluginItem extends NativePluginItem {

		public abstract String getLocalIdentifier();

		public abstract Version getPluginVersion();

		public abstract String getName();

		public abstract boolean isBuiltin();

		public abstract String getDefinitionFileName();

	}

	public static final class AvailableNativePluginItem extends AbstractNativePluginItem {

		private final PluginInstance fPluginInstance;

		public AvailableNativePluginItem(PluginInstance pluginInstance) {
			this.fPluginInstance = checkNotNull(pluginInstance);
		}

		@Override
		public String getLocalIdentifier() {
			return fPluginInstance.getLocalIdentifier();
		}

		@Override
		public Version getPluginVersion() {
			return fPluginInstance.getPluginVersion();
		}

		@Override
		public String getName() {
			// When the instance has no name, the local identifier is shown instead, so an unnamed
			// plugin still gets a label.
			Optional<String> optionalName = fPluginInstance.getName();
			if (optionalName.isPresent()) {
				return optionalName.get();
			}
			return getLocalIdentifier();
		}

		@Override
		public boolean isBuiltin() {
			// Any instance that is not a LocalPluginInstance counts as builtin, and only local
			// instances carry a definition file name.
			return (fPluginInstance instanceof LocalPluginInstance) == false;
		}

		@Override
		public String getDefinitionFileName() {
			// Precondition: isBuiltin() must be false; for any other PluginInstance this cast
			// throws ClassCastException.
			return ((LocalPluginInstance)fPluginInstance).getDefinitionFileName();
		}

	}

	static final class RequiredNativePluginItem extends AbstractNativePluginItem {

		private final RequiredNativePlugin	fRequiredNativePlugin;

		public RequiredNativePluginItem(RequiredNativePlugin requiredNativePlugin) {
			this.fRequiredNativePlugin = checkNotNull(requiredNativePlugin);
		}

		public RequiredNativePlugin getRequiredNativePlugin() {
			return fRequiredNativePlugin;
		}

		@Override
		public String getLocalIdentifier() {
			return fRequiredNativePlugin.localIdentifier;
		}

		@Override
		public Version getPluginVersion() {
			return fRequiredNativePlugin.getPluginVersion();
		}

		@Override
		public String getName() {
			return fRequiredNativePlugin.getName();
		}

		@Override
		public boolean isBuiltin() {
			return fRequiredNativePlugin.isBuiltin();
		}

		@Override
		public String getDefinitionFileName() {
			return fRequiredNativePlugin.getDefinitionFileName();
		}

		/**
		 * Unlike the other accessors this has no counterpart on AbstractNativePluginItem, so a
		 * caller needs the concrete RequiredNativePluginItem to ask it.
		 */
		public boolean isAvailable() {
			return fRequiredNativePlugin.isAvailable();
		}

	}

	public static final class Separator extends NativePluginItem {

		static final Color	FOREGROUND_COLOR	= ColorConstants.gray;

		static final String	LABEL				= "----- System Plugins -----";

	}

}
