/*
 * Keeps the UI pieces each model id registers in static maps, with every method synchronized on
 * the class: palette preferences, an id-provider class, a tree-children comparator, a root XPath
 * provider, an image registry and manual-conversion handler builders. Register methods only store,
 * and a later registration under the same id replaces the earlier one, except builders, which
 * accumulate. The lookup getters for providers, comparators and builders first call
 * MFUIPlugin.runUIInitializers and then read their map. Palette preferences and image registries
 * are instead built on first request and cached per id.
 */
package com.cyderex.commons.mf.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.ui.palette.DefaultPaletteViewerPreferences;
import org.eclipse.gef.ui.palette.PaletteViewerPreferences;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IManualModelConversionHandler;
import com.cyderex.commons.mf.ui.viewers.IMFRootXPathProvider;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

/** Per-model registrations of the UI, made by each model's IMFUIInitializer. */
public final class MFUIRegistry {

	/**
	 * An id gets an entry only when it is first asked for on a thread that has a current display;
	 * until then lookups return null.
	 */
	private static final Map<String, PaletteViewerPreferences> PALETTE_PREFERENCES = new HashMap<String, PaletteViewerPreferences>();
	private static final Map<String, Class<? extends AbstractMFIdProvider>> ID_PROVIDER_CLASSES = new HashMap<String, Class<? extends AbstractMFIdProvider>>();
	private static final Map<String, IMFTreeChildrenComparator> TREE_CHILDREN_COMPARATORS = new HashMap<String, IMFTreeChildrenComparator>();
	private static final Map<String, IMFRootXPathProvider> ROOT_XPATH_PROVIDERS = new HashMap<String, IMFRootXPathProvider>();
	private static final Map<String, ImageRegistry> IMAGE_REGISTRIES = new HashMap<String, ImageRegistry>();
	/**
	 * Builders are kept in registration order, and adding the same builder twice keeps both
	 * entries.
	 */
	private static final List<Object> MANUAL_CONVERSION_HANDLER_BUILDERS = new ArrayList<Object>();

	private MFUIRegistry() {
	}

	/**
	 * Palette preferences of the model's editors, kept in memory for the session. They follow the workbench's fonts,
	 * so they are made on the UI thread: called where no display is current (the framework activated by a
	 * command-line application before it makes its display), this leaves them to the model's first editor.
	 */
	public static synchronized PaletteViewerPreferences createPaletteViewerPreferences(String modelId) {
		PaletteViewerPreferences preferences = PALETTE_PREFERENCES.get(modelId);
		// Display.getCurrent() is null off the UI thread, so there null is returned and nothing is
		// cached, leaving the next call on the UI thread to create and store the preferences.
		if (preferences == null && Display.getCurrent() != null) {
			// A fresh in-memory PreferenceStore, so palette changes last only for the session.
			preferences = new DefaultPaletteViewerPreferences(new PreferenceStore());
			PALETTE_PREFERENCES.put(modelId, preferences);
		}
		return preferences;
	}

	public static synchronized PaletteViewerPreferences getPaletteViewerPreferences(String modelId) {
		// Same lazy creation as createPaletteViewerPreferences, so this too can return null when
		// no display is current.
		return createPaletteViewerPreferences(modelId);
	}

	public static synchronized void registerIdProviderClass(String modelId, Class<? extends AbstractMFIdProvider> type) {
		ID_PROVIDER_CLASSES.put(modelId, type);
	}

	public static synchronized Class<? extends AbstractMFIdProvider> getIdProviderClass(String modelId) {
		// Runs before the read so a lookup for an id sees whatever registrations that call makes.
		MFUIPlugin.runUIInitializers();
		return ID_PROVIDER_CLASSES.get(modelId);
	}

	public static synchronized void registerTreeChildrenComparator(String modelId, IMFTreeChildrenComparator comparator) {
		TREE_CHILDREN_COMPARATORS.put(modelId, comparator);
	}

	public static synchronized IMFTreeChildrenComparator getTreeChildrenComparator(String modelId) {
		MFUIPlugin.runUIInitializers();
		return TREE_CHILDREN_COMPARATORS.get(modelId);
	}

	public static synchronized void registerRootXPathProvider(String modelId, IMFRootXPathProvider provider) {
		ROOT_XPATH_PROVIDERS.put(modelId, provider);
	}

	public static synchronized IMFRootXPathProvider getRootXPathProvider(String modelId) {
		MFUIPlugin.runUIInitializers();
		return ROOT_XPATH_PROVIDERS.get(modelId);
	}

	public static synchronized ImageRegistry getImageRegistry(String modelId) {
		ImageRegistry registry = IMAGE_REGISTRIES.get(modelId);
		if (registry == null) {
			// The registry is bound to the display Displays.getDisplay returns and cached for the
			// id, so every later image of that model shares it.
			registry = new ImageRegistry(Displays.getDisplay());
			IMAGE_REGISTRIES.put(modelId, registry);
		}
		return registry;
	}

	/** Puts the image at path in the plug-in under key in the model's registry, once. */
	public static synchronized void registerImage(String pluginId, String path, String key, String modelId) {
		ImageRegistry registry = getImageRegistry(modelId);
		// The first registration of a key wins: a later call with the same key is ignored, even
		// with another plug-in or path.
		if (registry.getDescriptor(key) == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
			// When the plug-in image cannot be found, the missing-image descriptor is stored, so
			// the key still counts as registered and later calls do not retry it.
			registry.put(key, descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor());
		}
	}

	public static synchronized void registerManualModelConversionHandlerBuilder(
			IManualModelConversionHandler.AbstractManualModelConversionHandlerBuilder builder) {
		MANUAL_CONVERSION_HANDLER_BUILDERS.add(builder);
	}

	public static synchronized List<Object> getManualModelConversionHandlerBuilders() {
		MFUIPlugin.runUIInitializers();
		// A copy, so callers cannot change the registry's list and later registrations do not
		// alter a list already handed out.
		return new ArrayList<Object>(MANUAL_CONVERSION_HANDLER_BUILDERS);
	}
}
