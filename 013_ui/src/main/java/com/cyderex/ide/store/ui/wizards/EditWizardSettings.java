/*
 * Stores, for each store item or version, which external file or workspace resources a user picked
 * in a resource selection dialog, in Eclipse dialog settings with one section per item or version
 * id and one slot per enum key. Callers can load a saved choice into a dialog builder, save a
 * dialog's result, show a summary in a text field, resolve it to one local file, or pack the
 * chosen resources into a temporary zip. A choice is either one external file path, kept as a
 * string, or a list of workspace paths, kept as an array. Both are written under the same
 * "<KEY>.paths" name and read back with get and getArray, and a non-empty string always wins. The
 * copy, clear and Data snapshot/restore operations work on these same keys.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.HybridResourceSelectionDialog;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.StoreUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Text;

final class EditWizardSettings {
	
	/**
	 * Suffixes appended to an enum constant's name to build setting keys, e.g. ICON gives
	 * "ICON.paths" and "ICON.type".
	 */
	private static final String SELECTED_PATHS_EXT = ".paths";
	private static final String PATH_TYPE_EXT = ".type";

	/**
	 * Selection slots kept per item; ICON and THUMBNAIL are limited to a single selection when
	 * loaded into a dialog.
	 */
	enum ItemKey {
		ICON, THUMBNAIL, SCREENSHOTS;
	}
	
	/**
	 * Selection slots kept per version; none of them is restricted to single selection.
	 */
	enum VersionKey {
		MAIN, TEMPLATES, SAMPLE_PROJECT, STYLE_PROJECT;
	}
	
	/**
	 * Returns the named section, creating it on first use, so every caller gets a non-null section
	 * to read or write.
	 */
	private static IDialogSettings getDialogSettings(String sectionName) {
		IDialogSettings globalSettings = Dialogs.getDialogSettings(StoreUI.getDefault(), EditWizardSettings.class.getCanonicalName());
		IDialogSettings settings = globalSettings.getSection(sectionName);
		if (settings == null) {
			settings = globalSettings.addNewSection(sectionName);
		}
		return settings;
	}
	
	static void load(IItem item, ItemKey key, HybridResourceSelectionDialog.Builder dialogBuilder) {
		IDialogSettings settings = getDialogSettings(getSectionName(item));
		loadPaths(settings, key, dialogBuilder);
		if (key == ItemKey.ICON || key == ItemKey.THUMBNAIL) {
			dialogBuilder.singleSelection();
		}
	}
	
	static void load(IVersion version, VersionKey key, HybridResourceSelectionDialog.Builder dialogBuilder) {
		IDialogSettings settings = getDialogSettings(getSectionName(version));
		loadPaths(settings, key, dialogBuilder);
	}

	/**
	 * A non-empty string means an external file was chosen last time; otherwise the array is
	 * turned into workspace paths, and a missing array becomes an empty list through toPaths.
	 */
	private static void loadPaths(IDialogSettings settings, Enum<?> key, HybridResourceSelectionDialog.Builder dialogBuilder) {
		String filePath = settings.get(getPathsKey(key));
		String[] paths = settings.getArray(getPathsKey(key));
		if (!Strings.isNullOrEmpty(filePath)) {
			dialogBuilder.file(new File(filePath));
		} else {
			dialogBuilder.resources(toPaths(paths));
		}
	}
	
	static void save(IItem item, ItemKey key, HybridResourceSelectionDialog dialog) {
		IDialogSettings settings = getDialogSettings(getSectionName(item));
		savePaths(settings, key, dialog);
	}
	
	static void save(IVersion version, VersionKey key, HybridResourceSelectionDialog dialog) {
		IDialogSettings settings = getDialogSettings(getSectionName(version));
		savePaths(settings, key, dialog);
	}

	/**
	 * Each branch first clears the other form with a typed null, so a stale file path can't
	 * override a newer resource list on the next read, or the reverse.
	 */
	private static void savePaths(IDialogSettings settings, Enum<?> key, HybridResourceSelectionDialog dialog) {
		if (dialog.getFile() != null) {
			settings.put(getPathsKey(key), (String[]) null);
			settings.put(getPathsKey(key), dialog.getFile().getAbsolutePath());
			settings.put(getTypeKey(key), "file");
		} else {
			// The String cast selects the string overload of put; clearing it is what makes
			// readers fall through to the array.
			settings.put(getPathsKey(key), (String) null);
			settings.put(getPathsKey(key), toStrings(dialog.getResources()));
			settings.put(getTypeKey(key), "resources");
		}
	}
	
	static void show(IItem item, ItemKey key, Text text) {
		IDialogSettings settings = getDialogSettings(getSectionName(item));
		showPaths(settings, key, text);
	}
	
	static void show(IVersion version, VersionKey key, Text text) {
		IDialogSettings settings = getDialogSettings(getSectionName(version));
		showPaths(settings, key, text);
	}
	
	static File getFile(IItem item, ItemKey key) {
		return getFile(getDialogSettings(getSectionName(item)), key);
	}
	
	static File getFile(IVersion version, VersionKey key) {
		return getFile(getDialogSettings(getSectionName(version)), key);
	}
	
	/**
	 * Returns the external file if one is stored. Otherwise it returns a file only when exactly
	 * one existing resource comes back, that resource is an IFile, and it has a local location.
	 * Two selected paths, a folder, or a file with no location all give null.
	 */
	private static File getFile(IDialogSettings settings, Enum<?> key) {
		String filePath = settings.get(getPathsKey(key));
		String[] paths = settings.getArray(getPathsKey(key));
		if (!Strings.isNullOrEmpty(filePath)) {
			return new File(filePath);
		}
		Set<IResource> resources = Workspaces.getExistingResources(toPaths(paths));
		if (resources.size() == 1) {
			IFile file = Objects2.as(resources.iterator().next(), IFile.class);
			if (file != null) {
				IPath location = file.getLocation();
				if (location != null) {
					return new File(location.toOSString());
				}
			}
		}
		return null;
	}

	/**
	 * An external file shows its absolute path and a single workspace path shows its full path.
	 * Zero or several paths show a count, e.g. three paths give "3 resource(s) selected" and an
	 * empty selection gives "0 resource(s) selected".
	 */
	private static void showPaths(IDialogSettings settings, Enum<?> key, Text text) {
		String filePath = settings.get(getPathsKey(key));
		String[] paths = settings.getArray(getPathsKey(key));
		if (!Strings.isNullOrEmpty(filePath)) {
			text.setText(new File(filePath).getAbsolutePath());
		} else {
			List<IPath> resPaths = toPaths(paths);
			if (resPaths.size() == 1) {
				text.setText(resPaths.get(0).toString());
			} else {
				text.setText(String.format("%d resource(s) selected", resPaths.size()));
			}
		}
	}
	
	/**
	 * Item contents are always read through the default provider, which ignores the settings.
	 */
	static File createTempZipFile(IItem item, ItemKey key, IWizardPage wizardPage, boolean fullPath) 
			throws IOException, CoreException {
		IDialogSettings settings = getDialogSettings(getSectionName(item));
		return createTempZipFile(settings, key, wizardPage, fullPath, IByteSourceProvider.DEFAULT);
	}
	
	static File createTempZipFile(IVersion version, VersionKey key, IWizardPage wizardPage, boolean fullPath,
			@Nonnull IByteSourceProvider byteSourceProvider) 
			throws IOException, CoreException {
		IDialogSettings settings = getDialogSettings(getSectionName(version));
		return createTempZipFile(settings, key, wizardPage, fullPath, byteSourceProvider);
	}
	
	/**
	 * Returns null when the slot holds an external file, when no resource was visited, or when
	 * closing the zip fails. Otherwise it returns a temp zip that is deleted when the wizard's
	 * shell is disposed or when the JVM exits.
	 */
	private static File createTempZipFile(IDialogSettings settings, Enum<?> key, final IWizardPage page, 
			boolean fullPath, IByteSourceProvider byteSourceProvider) 
			throws IOException, CoreException {
		String pathsKey = getPathsKey(key);
		String filePath = settings.get(pathsKey);
		String[] paths = settings.getArray(pathsKey);
		if (!Strings.isNullOrEmpty(filePath)) {
			return null;
		}
		Set<IResource> resources = Workspaces.getExistingResources(toPaths(paths));
		// Shared through the whole recursion, so a folder and a file inside it that are both
		// selected produce that file's entry only once.
		Set<IResource> visitedResources = Sets.newHashSet();
		final File tempFile = File.createTempFile("store", ".zip");
		tempFile.deleteOnExit();
		FileOutputStream out = null;
		ZipOutputStream zout = null;
		try {
			out = new FileOutputStream(tempFile);
			zout = new ZipOutputStream(out);
			for (IResource resource : resources) {
				addToZip(zout, resource, fullPath, visitedResources, byteSourceProvider, settings);
			}

		} finally {
			try {
				// Closing the zip stream also closes the file stream; if that fails, the partial
				// file is deleted and null is returned instead of a broken archive.
				Closeables.close(zout, false);
			} catch (IOException e) {
				Closeables2.closeQuietly(out);
				tempFile.delete();
				return null;
			}
		} 
		// Empty only when there was nothing to visit at all; a selected empty folder still counts,
		// so it yields a zip with no entries.
		if (visitedResources.isEmpty()) {
			tempFile.delete();
			return null;
		}
		// Ties the temp file's lifetime to the wizard dialog, since the caller may still use the
		// zip while the wizard is open.
		page.getWizard().getContainer().getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				tempFile.delete();
			}
		});
		return tempFile;
	}

	/**
	 * Walks containers recursively and writes each file as one entry; resources that are neither
	 * containers nor files are skipped.
	 */
	private static void addToZip(ZipOutputStream zout, IResource resource, boolean fullPath, 
			Set<IResource> visitedResources, IByteSourceProvider byteSourceProvider, IDialogSettings settings)
			throws IOException, CoreException {
		if (!visitedResources.add(resource)) {
			return;
		}
		if (resource instanceof IContainer) {
			for (IResource member : ((IContainer) resource).members()) {
				addToZip(zout, member, fullPath, visitedResources, byteSourceProvider, settings);
			}
		} else if (resource instanceof IFile) {
			// For /proj/src/a.txt, fullPath gives the entry "proj/src/a.txt" and the
			// project-relative form gives "src/a.txt".
			ZipEntry zentry = new ZipEntry(fullPath ? toZipPath(resource.getFullPath()) : toZipPath(resource.getProjectRelativePath()));
			zout.putNextEntry(zentry);
			// The provider decides the bytes, so a custom one can transform content using the
			// slot's settings instead of copying the file as is.
			byteSourceProvider.asByteSource((IFile) resource, settings).copyTo(zout);
			zout.flush();
			zout.closeEntry();
		}
	}

	/**
	 * Zip entry names are relative, so one leading slash is stripped, e.g. "/proj/x" becomes
	 * "proj/x".
	 */
	private static String toZipPath(IPath path) {
		String strPath = path.toString();
		if (strPath.startsWith("/")) {
			strPath = strPath.substring(1);
		}
		return strPath;
	}
	
	private static String getSectionName(IItem item) {
		return getItemSectionName(item.getId());
	}
	
	/**
	 * Section names are prefixed by kind, so item 7 and version 7 never share a section: "item.7"
	 * versus "version.7".
	 */
	private static String getItemSectionName(int id) {
		return new StringBuilder("item.").append(id).toString();
	}
	
	private static String getSectionName(IVersion version) {
		return getVersionSectionName(version.getId());
	}
	
	private static String getVersionSectionName(int id) {
		return new StringBuilder("version.").append(id).toString();
	}

	static String getPathsKey(Enum<?> key) {
		return new StringBuilder(key.name()).append(SELECTED_PATHS_EXT).toString();
	}
	
	private static String getTypeKey(Enum<?> key) {
		return new StringBuilder(key.name()).append(PATH_TYPE_EXT).toString();
	}
	
	/**
	 * Stores full workspace paths so they can be rebuilt with toPaths; a null or empty set gives
	 * an empty array.
	 */
	private static String[] toStrings(Set<IResource> resources) {
		if (resources == null || resources.isEmpty()) {
			return new String[0];
		}
		List<String> paths = Lists.newArrayList();
		for (IResource res : resources) {
			paths.add(res.getFullPath().toString());
		}
		return paths.toArray(new String[0]);
	}
	
	/**
	 * Copies only non-empty values, so a target value stays where the source value is empty; both
	 * sections are created if missing.
	 */
	static void copyItemSettings(int fromId, int toId) {
		IDialogSettings fromSettings = getDialogSettings(getItemSectionName(fromId));
		IDialogSettings toSettings = getDialogSettings(getItemSectionName(toId));
		for (ItemKey key : ItemKey.values()) {
			copyString(fromSettings, toSettings, getPathsKey(key));
			copyArray(fromSettings, toSettings, getPathsKey(key));
			copyString(fromSettings, toSettings, getTypeKey(key));
		}
	}
	
	static void copyVersionSettings(int fromId, int toId) {
		IDialogSettings fromSettings = getDialogSettings(getVersionSectionName(fromId));
		IDialogSettings toSettings = getDialogSettings(getVersionSectionName(toId));
		
		for (VersionKey key : VersionKey.values()) {
			copyString(fromSettings, toSettings, getPathsKey(key));
			copyArray(fromSettings, toSettings, getPathsKey(key));
			copyString(fromSettings, toSettings, getTypeKey(key));
		}
	}

	private static void copyString(IDialogSettings fromSettings,
			IDialogSettings toSettings, String key) {
		String value = fromSettings.get(key);
		if (!Strings.isNullOrEmpty(value)) {
			toSettings.put(key, value);
		}
	}
	
	private static void copyArray(IDialogSettings fromSettings,
			IDialogSettings toSettings, String key) {
		String[] values = fromSettings.getArray(key);
		if (values != null && values.length > 0) {
			toSettings.put(key, values);
		}
	}
	
	static void clearItemSettings(int id) {
		clearSettings(getItemSectionName(id));
	}
	
	static void clearVersionSettings(int id) {
		clearSettings(getVersionSectionName(id));
	}

	/**
	 * Clears a section by adding a new empty section under the same name instead of removing keys
	 * one by one.
	 */
	private static void clearSettings(String sectionName) {
		IDialogSettings globalSettings = Dialogs.getDialogSettings(StoreUI.getDefault(), EditWizardSettings.class.getCanonicalName());
		globalSettings.addNewSection(sectionName);
	}
	
	/**
	 * A null array gives an empty list; the result is immutable, so callers can't change it.
	 */
	static List<IPath> toPaths(String[] paths) {
		if (paths == null) {
			return ImmutableList.of();
		}
		List<IPath> resPaths = Lists.newArrayList();
		for (String path : paths) {
			resPaths.add(new Path(path));
		}
		return ImmutableList.copyOf(resPaths);
	}
	
	/**
	 * Takes a snapshot of the raw string and array stored for one slot, so they can be written
	 * back later with restore.
	 */
	static Data load(IItem item, ItemKey key) {
		IDialogSettings settings = getDialogSettings(getSectionName(item));
		return new Data(key, settings.get(getPathsKey(key)), settings.getArray(getPathsKey(key)));
	}
	
	static Data load(IVersion version, VersionKey key) {
		IDialogSettings settings = getDialogSettings(getSectionName(version));
		return new Data(key, settings.get(getPathsKey(key)), settings.getArray(getPathsKey(key)));
	}
	
	static final class Data {
		private Enum<?> key;
		private String filePath;
		private String[] paths;

		private Data(Enum<?> key, String filePath, String[] paths) {
			this.key = key;
			this.filePath = filePath;
			this.paths = paths;
		}
		
		/**
		 * Writes back both forms exactly as captured, including nulls; the ".type" marker is not
		 * part of the snapshot.
		 */
		void restore(IItem item) {
			IDialogSettings settings = getDialogSettings(getSectionName(item));
			settings.put(getPathsKey(key), filePath);
			settings.put(getPathsKey(key), paths);
		}

		void restore(IVersion version) {
			IDialogSettings settings = getDialogSettings(getSectionName(version));
			settings.put(getPathsKey(key), filePath);
			settings.put(getPathsKey(key), paths);
		}
		
		/**
		 * A missing array prints as an empty string instead of "null".
		 */
		@Override
		public String toString() {
			return String.format("filePath: %s; paths: %s", filePath, paths != null ? 
					Arrays.asList(paths) : ""); 
		}
		
	}
	
	/**
	 * Supplies the bytes written for each file in createTempZipFile; the slot's settings are
	 * passed along so an implementation can depend on them.
	 */
	interface IByteSourceProvider {
		
		/**
		 * Reads the workspace file's contents through Workspaces and does not use the settings.
		 */
		IByteSourceProvider DEFAULT = new IByteSourceProvider() {
			
			@Override
			public ByteSource asByteSource(IFile file, IDialogSettings settings) {
				return Workspaces.asByteSource(file);
			}
		};
		
		ByteSource asByteSource(IFile file, IDialogSettings settings);
		
	}
	
}
