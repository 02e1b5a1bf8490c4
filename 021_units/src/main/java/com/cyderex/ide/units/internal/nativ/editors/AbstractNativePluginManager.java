/*
 * Keeps a map of native plugin instances keyed by local identifier, loaded through a mobile query
 * context and its native plugin explorer. Subclasses configure the context and choose which
 * instances are available. The map is built lazily on first lookup and rebuilt by
 * resetNativePluginsExplorer, which shows a busy cursor when called on the display thread.
 * importNativePlugin copies a plugin file into the workspace, rebuilds the map and returns the
 * identifier of the plugin whose definition file name matches the copied file.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.mobile.NativePluginsExplorer;
import com.cyderex.model.query.mobile.nativ.LocalPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.custom.BusyIndicator;

public abstract class AbstractNativePluginManager implements
		INativePluginManager {

	/**
	 * Context and explorer are built once per manager; each reset reconfigures this same context.
	 */
	private final Context fContext = Context.builder(ApplicationType.MOBILE)
			.build();
	private final NativePluginsExplorer fNativePluginsExplorer = ((MobileExplorer) fContext
			.getExplorer()).nativePlugins();

	/**
	 * key: {@link PluginInstance#getLocalIdentifier()}, value:
	 * {@link PluginInstance}
	 */
	private Map<String, PluginInstance> fPluginInstancesMap;

	public final void resetNativePluginsExplorer() throws Exception {
		// A one-element array lets the anonymous runnable hand its exception back, since it can
		// only capture final locals.
		final Exception[] exceptions = new Exception[1];
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					doResetNativePluginsExplorer();
				} catch (Exception e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
					exceptions[0] = e;
				}
			}
		};
		// On the display thread BusyIndicator runs the load synchronously under a busy cursor; on
		// any other thread it runs directly.
		if (Displays.getDisplay().getThread() == Thread.currentThread()) {
			BusyIndicator.showWhile(Displays.getDisplay(), runnable);
		} else {
			runnable.run();
		}
		if (exceptions[0] != null) {
			throw exceptions[0];
		}
	}

	private void doResetNativePluginsExplorer() throws Exception {
		long t = System.currentTimeMillis();
		try {
			configureContext(fContext);
			// A new map is assigned before loading, so a failure in retrieval or a duplicate
			// leaves an empty or partly filled map; a failure in configureContext keeps the old
			// one.
			fPluginInstancesMap = Maps.newHashMap();
			Collection<PluginInstance> availablePluginInstances = retrieveAvailablePluginInstancesFromExplorer();
			for (PluginInstance pluginInstance : availablePluginInstances) {
				// A duplicate local identifier throws IllegalStateException, which the reset
				// rethrows to its caller.
				Preconditions.checkState(!fPluginInstancesMap
						.containsKey(pluginInstance.getLocalIdentifier()));
				fPluginInstancesMap.put(pluginInstance.getLocalIdentifier(),
						pluginInstance);
			}
		} finally {
			if ("".equals("x")) {
				System.out.println("Reset done in "
						+ (System.currentTimeMillis() - t) + " by "
						+ Thread.currentThread());
			}
		}
	}

	private Collection<PluginInstance> retrieveAvailablePluginInstancesFromExplorer()
			throws Exception {
		try {
			// A null result becomes a NullPointerException inside the try, so it is also wrapped
			// as "Cannot load native plugins".
			return Preconditions
					.checkNotNull(getAvailableTo(fNativePluginsExplorer));
		} catch (Exception e) {
			throw new Exception("Cannot load native plugins", e);
		}
	}

	protected final NativePluginsExplorer getNativePluginsExplorer() {
		return fNativePluginsExplorer;
	}

	protected abstract void configureContext(Context context);

	private Map<String, PluginInstance> getPluginInstancesMap() {
		// On a failed first load the error is logged and an empty map is kept; being non-null, it
		// is not retried until resetNativePluginsExplorer is called explicitly.
		if (fPluginInstancesMap == null) {
			try {
				resetNativePluginsExplorer();
			} catch (Exception e) {
				fPluginInstancesMap = Maps.newHashMap();
				Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			}
			Preconditions.checkNotNull(fPluginInstancesMap);
		}
		return fPluginInstancesMap;
	}

	protected abstract Collection<PluginInstance> getAvailableTo(
			NativePluginsExplorer nativePluginsExplorer);

	@Override
	public final PluginInstance getPluginInstanceByLocalIdentifier(
			String localIdentifier) {
		return getPluginInstancesMap().get(localIdentifier);
	}

	public final Collection<PluginInstance> getAvailablePluginInstances() {
		// A view of the current map; a later reset assigns a new map, so a view returned earlier
		// keeps showing the old instances.
		return getPluginInstancesMap().values();
	}

	@Override
	public final String importNativePlugin(File srcFile) throws Exception {
		IFile tgx = computeTargetNativePluginLocation(srcFile);
		// The target's parent must be a folder; it is created with force when missing.
		IFolder folder = (IFolder) tgx.getParent();
		if (!folder.exists()) {
			folder.create(true, true, new NullProgressMonitor());
		}
		File tgxFile = tgx.getLocation().toFile();
		Files.copy(srcFile, tgxFile);
		// Refreshing makes the workspace see the file written through java.io.
		tgx.refreshLocal(IFile.DEPTH_ZERO, new NullProgressMonitor());

		resetNativePluginsExplorer();

		// find the local identifier of the plugin defined by the copied file
		String fileName = srcFile.getName();
		// Matching uses the source file name, so only a LocalPluginInstance whose definition file
		// has that exact name is found; otherwise a RuntimeException names the copied file.
		for (Map.Entry<String, PluginInstance> entry : getPluginInstancesMap()
				.entrySet()) {
			PluginInstance p = entry.getValue();
			if (p instanceof LocalPluginInstance
					&& fileName.equals(((LocalPluginInstance) p)
							.getDefinitionFileName())) {
				return entry.getKey();
			}
		}
		throw new RuntimeException("Missing "
				+ LocalPluginInstance.class.getSimpleName() + " for resource "
				+ tgxFile);
	}
}
