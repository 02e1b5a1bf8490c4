/*
 * Static helpers for the native plugin editors. selectNativePlugin runs the plugin selection
 * dialog and turns its result into a PluginInstance. That result is either an already available
 * plugin or an external one, which is imported through the manager. It returns null on cancel or
 * on a failed import. computeNativePluginDirModificationStamps snapshots the modification stamp of
 * every file under the project's NativePlugins folder. NativePluginsPage compares successive
 * snapshots with equals to decide whether to reset its views.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public final class NativePluginManagerHelper {

	private NativePluginManagerHelper() {
	}

	public static PluginInstance selectNativePlugin(Shell shell, INativePluginManager nativePluginManager, String title, String description,
		PluginInstance initialSelectionPluginInstance) {
		AddRequiredNativePluginSelectionDialog dialog = new AddRequiredNativePluginSelectionDialog.Builder() //
			.shell(shell) //
			.nativePluginManager(nativePluginManager) //
			.title(title) //
			.description(description) //
			.initialSelectionLocalIdentifier(initialSelectionPluginInstance) //
			.build();

		if (dialog.open() != Window.OK) {
			return null;
		}

		// After OK the dialog must have produced a result; otherwise checkNotNull throws
		// NullPointerException.
		AddRequiredNativePluginSelectionDialog.Result result = checkNotNull(dialog.getDialogResult());
		
		String localIdentifier = null;
		// An available plugin takes priority, and its identifier must be non-empty or checkState
		// throws IllegalStateException; only when none was chosen must the external plugin be
		// present.
		if (result.selectedAvailablePlugin != null) {
			localIdentifier = result.selectedAvailablePlugin.getLocalIdentifier();
			checkState(!Strings.isNullOrEmpty(localIdentifier));
		} else {
			checkNotNull(result.externalNativePluginToImport);
			// An import failure is shown in an error dialog rather than thrown; localIdentifier
			// then stays null, so the check below returns null.
			try {
				localIdentifier = nativePluginManager.importNativePlugin(result.externalNativePluginToImport);
			} catch (Exception e) {
				ExceptionDialog.openException(shell, "Error", "Cannot import the native plugin:\n" + result.externalNativePluginToImport, e);
			}
		}

		if (Strings.isNullOrEmpty(localIdentifier)) {
			return null;
		}

		// The identifier must resolve, including one just returned by the import; a missing
		// instance throws NullPointerException whose message names the type and the identifier.
		PluginInstance pluginInstance = nativePluginManager.getPluginInstanceByLocalIdentifier(localIdentifier);
		checkNotNull(pluginInstance, "%s not found with local identifier %s", PluginInstance.class.getSimpleName(), localIdentifier);
		return pluginInstance;
	}

	public static Map<IFile, Long> computeNativePluginDirModificationStamps(IProject project) {
		try {
			// A null project, an inaccessible folder and any exception (which is logged) all yield
			// an empty map, so callers can compare snapshots without null checks.
			if (project == null) {
				return Collections.emptyMap();
			}
			IFolder folder = project.getFolder("NativePlugins"); //$NON-NLS-1$
			if (folder.isAccessible() == false) {
				return Collections.emptyMap();
			}
			Map<IFile, Long> map = Maps.newHashMap();
			fillModificationStampMap(folder, map);
			return Collections.unmodifiableMap(map);
		} catch (Exception e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			return Collections.emptyMap();
		}
	}

	/**
	 * Depth-first walk: each file is keyed by its resource with its stamp, each subfolder recurses
	 * into the same map, and other member types are skipped.
	 */
	private static void fillModificationStampMap(IFolder folder, Map<IFile, Long> map) throws CoreException {
		for (IResource child : folder.members()) {
			if (child instanceof IFile) {
				map.put((IFile)child, child.getModificationStamp());
			} else if (child instanceof IFolder) {
				fillModificationStampMap((IFolder)child, map);
			}
		}
	}

}
