package com.cyderex.commons.mf.ui.i18n;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;

/**
 * The localizable objects that plug-ins add to a model's bundles (extension point
 * com.cyderex.commons.mf.ui.i18nProviders, element provider, attribute class implementing
 * {@link II18NRootNodeProvider}).
 */
public final class I18NExtensionHelper {

	public static final String EXTENSION_POINT_ID = "com.cyderex.commons.mf.ui.i18nProviders";

	/** Contributes groups of localizable objects for a model. */
	public interface II18NRootNodeProvider {
		List<I18NRootNodeInfo> getRootNodes(IMFRootElement rootElement);
	}

	private I18NExtensionHelper() {
	}

	private static List<II18NRootNodeProvider> getProviders() {
		List<II18NRootNodeProvider> providers = new ArrayList<II18NRootNodeProvider>();
		if (Platform.getExtensionRegistry() == null) {
			return providers;
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			try {
				Object provider = element.createExecutableExtension("class");
				if (provider instanceof II18NRootNodeProvider) {
					providers.add((II18NRootNodeProvider) provider);
				}
			} catch (CoreException e) {
				com.cyderex.commons.eclipse.core.runtime.Logs.logError(e);
			}
		}
		return providers;
	}

	/** The contributed groups of the model (none without contributions). */
	public static List<I18NRootNodeInfo> getRootNodes(IMFRootElement rootElement) {
		List<I18NRootNodeInfo> nodes = new ArrayList<I18NRootNodeInfo>();
		if (rootElement == null) {
			return nodes;
		}
		for (II18NRootNodeProvider provider : getProviders()) {
			List<I18NRootNodeInfo> contributed = provider.getRootNodes(rootElement);
			if (contributed != null) {
				nodes.addAll(contributed);
			}
		}
		return nodes;
	}

	/** The keys and default messages of all the contributed objects: they join the default bundle at deployment. */
	public static Set<Pair<String, String>> getExtraDefaultBundleEntries(IMFRootElement rootElement) {
		Set<Pair<String, String>> entries = new LinkedHashSet<Pair<String, String>>();
		for (I18NRootNodeInfo node : getRootNodes(rootElement)) {
			entries.addAll(node.getEntries());
		}
		return entries;
	}
}
