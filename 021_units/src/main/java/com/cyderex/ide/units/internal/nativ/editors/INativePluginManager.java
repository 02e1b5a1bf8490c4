package com.cyderex.ide.units.internal.nativ.editors;

import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.resources.IFile;

/**
 * The plugin manager used in a given INativePluginPart.
 */
public interface INativePluginManager {

	/**
	 * Maps a source file to the workspace file it would be imported to.
	 * ComponentNativePluginManager uses only the source file's name.
	 */
	IFile computeTargetNativePluginLocation(File srcFile);

	/**
	 * Calculates the selectable plugins. The valuables are the built ins and
	 * the user ones.
	 */
	Collection<NativePluginItem> computeSelectableNativePluginItems();

	String importNativePlugin(File srcFile) throws Exception;

	PluginInstance getPluginInstanceByLocalIdentifier(String localIdentifier);

}
