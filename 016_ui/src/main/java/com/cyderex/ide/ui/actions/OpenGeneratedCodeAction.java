/*
 * Workbench action that opens editors on the generated files of the selected model elements.
 * Info.get runs the mobile or webapp generator over the selection and records, per GeneratedFiles
 * group, the paths that exist on disk under the output directory, plus webapp paths keyed by
 * element id. Each action is bound to a list of groups: calculateEnabled builds the path map for
 * them and run consumes it, so run must follow calculateEnabled, and it clears the map when done.
 * A group with several paths prompts a choice dialog, and any cancel stops the whole open.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.GeneratedFiles;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.ChooseGeneratedCodeDialog;
import com.cyderex.ide.ui.views.WRLogView;
import com.cyderex.model.ModelDocuments;
import com.cyderex.model.ProjectType;
import com.cyderex.model.problems.MalformedModelException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;

public final class OpenGeneratedCodeAction extends LazySelectionAction {
	/**
	 * Shared generator result from which the path map is rebuilt on each enablement check.
	 */
	private final Info info;
	/**
	 * Groups this action instance opens; its menu label describes them.
	 */
	private final List<GeneratedFiles> keys;
	/**
	 * Built by calculateEnabled from info for the bound groups and set to null after each run.
	 */
	private HashMultimap<GeneratedFiles, GeneratedPath> map;

	public OpenGeneratedCodeAction(IWorkbenchPart part, Info info,
			final List<GeneratedFiles> keys, String label) {
		super(part);
		// The label is appended so actions bound to different groups get distinct ids; the label
		// must be non-empty.
		setId(OpenGeneratedCodeAction.class.getName() + "." + label);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
		setText(label);
		setToolTipText(getText());
		this.keys = Preconditions.checkNotNull(keys);
		this.info = Preconditions.checkNotNull(info);
	}

	@Override
	protected boolean calculateEnabled() {
		map = null;
		map = HashMultimap.create();
		// A group can contribute several paths, all of which land under the same key.
		for (GeneratedFiles key : keys) {
			map.putAll(key, info.entries.asMap().get(key));
		}
		if (map == null || map.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void run() {
		try {
			// Requires a non-empty map from calculateEnabled; a failure here is logged and shown
			// in the error dialog like any other.
			Preconditions.checkState(map != null && !map.isEmpty());
			doRun(info, map);
		} catch (final Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Open Generated Code Error",
					"Unable to open the generated code", exception);
		} finally {
			// Clearing the map means a new calculateEnabled call must rebuild it before the next
			// run.
			map = null;
		}
	}

	/**
	 * Works in two passes: first picks the paths to open per group, asking through a dialog when a
	 * group holds more than one; then opens each chosen path under the output directory and
	 * reports every failure in one sorted error dialog.
	 */
	private static void doRun(Info info,
			HashMultimap<GeneratedFiles, GeneratedPath> map) {
		Preconditions.checkNotNull(map);
		String outputDirPath = info.getOutputDirPath();
		boolean entryAvailable = false;
		boolean cancelled = false;
		List<String> failedPaths = Lists.newArrayList();
		List<GeneratedPath> entriesToOpen = Lists.newArrayList();
		for (Map.Entry<GeneratedFiles, Collection<GeneratedPath>> e : map.asMap()
				.entrySet()) {
			// After a cancel, the remaining groups are skipped and nothing is opened.
			if (cancelled) {
				return;
			}
			Collection<GeneratedPath> entries = e.getValue();
			// An empty group is only logged; the loop moves on.
			if (entries.isEmpty()) {
				Logs.logError("Unexpected empty set", WRUIPlugin.getDefault()
						.getBundle());
			} else if (entries.size() > 1) {
				ChooseGeneratedCodeDialog dialog = new ChooseGeneratedCodeDialog(
						Workbenches.getActiveShell(), entries,
						info.getRootElement());
				if (dialog.open() == Window.OK) {
					List<GeneratedPath> result = dialog.getChoosedEntries();
					entriesToOpen.addAll(result);
					// Confirming the dialog with no entries chosen counts as a cancel.
					if (result.isEmpty()) {
						cancelled = true;
					}
				} else {
					cancelled = true;
				}
			} else {
				entriesToOpen.add(entries.iterator().next());
			}
		}
		if ((entriesToOpen == null) || (entriesToOpen.isEmpty()) || cancelled) {
			return;
		}
		for (final GeneratedPath entryToOpen : entriesToOpen) {
			entryAvailable = true;
			// Example: output directory /out and path a/b.html give /out/a/b.html.
			final String p = outputDirPath + '/' + entryToOpen.getPath();
			try {
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(
						new Path(p));
				// Files ending in .html or .htm, matched case-insensitively, open in the default
				// text editor so their source is shown; others open in the editor the IDE picks
				// for the file store.
				String temp = p.toLowerCase();
				if (temp.endsWith(".html") || temp.endsWith(".htm")) {
					IEditorInput input = new FileStoreEditorInput(fileStore);
					Workbenches.getActivePage().openEditor(input,
							"org.eclipse.ui.DefaultTextEditor");
				} else {
					IDE.openEditorOnFileStore(Workbenches.getActivePage(),
							fileStore);
				}
			} catch (Exception exception) {
				// A failure on one file is logged and collected, and the remaining files are still
				// tried.
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				failedPaths.add(p);
			}
		}
		if (!failedPaths.isEmpty()) {
			// Failed paths are sorted and listed one per line in a single dialog.
			Collections.sort(failedPaths);
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Open Generated Code Error",
					"Unable to open the following file(s):\n"
							+ Joiner.on("\n").join(failedPaths),
					new RuntimeException());
		} else if (!entryAvailable) {
			Logs.logError("There are no available files");
		}
	}

	/**
	 * Result of one generator run over a selection: output directory, root element, application
	 * name, mobile flag, existing generated files per group, and webapp paths per element id.
	 */
	public static final class Info {
		/**
		 * Orders groups by label, ignoring case.
		 */
		private static final Comparator<GeneratedFiles> GENERATED_FILES_COMPARATOR = new Comparator<GeneratedFiles>() {
			@Override
			public int compare(final GeneratedFiles gf0,
					final GeneratedFiles gf1) {
				return gf0.getLabel().compareToIgnoreCase(gf1.getLabel());
			}
		};
		private final String outputDirPath;
		private final IMFRootElement rootElement;
		/**
		 * Group to paths that exist as regular files under the output directory; filled only by
		 * get.
		 */
		private final HashMultimap<GeneratedFiles, GeneratedPath> entries = HashMultimap
				.create();
		private final HashMultimap<String, GeneratedPath> elemsPaths = HashMultimap
				.create();
		private final String appName;
		private final boolean isMobile;

		public Info(final String outputDirPath,
				final IMFRootElement rootElement, final String appName,
				final boolean isMobile) {
			this.outputDirPath = outputDirPath;
			// Output path and app name must both be non-empty, otherwise construction throws
			// IllegalStateException.
			Preconditions.checkState(!Strings.isNullOrEmpty(outputDirPath));
			this.rootElement = Preconditions.checkNotNull(rootElement);
			this.appName = appName;
			Preconditions.checkState(!Strings.isNullOrEmpty(appName));
			this.isMobile = isMobile;
		}

		public String getOutputDirPath() {
			return outputDirPath;
		}

		public IMFRootElement getRootElement() {
			return rootElement;
		}

		public List<GeneratedFiles> getSortedGeneratedFiles() {
			// Returns a new sorted list, so callers may change it without affecting entries.
			List<GeneratedFiles> list = Lists.newArrayList(entries.keySet());
			Collections.sort(list, GENERATED_FILES_COMPARATOR);
			return list;
		}

		public HashMultimap<String, GeneratedPath> getGeneratedPaths() {
			// Returns the live multimap rather than a copy.
			return elemsPaths;
		}

		public boolean isEntriesEmpty() {
			return entries.isEmpty();
		}

		public boolean isPathEmpty() {
			return elemsPaths.isEmpty();
		}

		public String getAppName() {
			return appName;
		}

		public boolean isMobile() {
			return isMobile;
		}

		/**
		 * Builds Info for a selection, or returns null when it holds no model elements; generator
		 * and I/O errors propagate to the caller.
		 */
		public static Info get(ISelection selection) throws CoreException,
				IOException {
			Collection<IMFElement> elements = SelectionHelper.getModelElements(
					selection, false);
			if (elements == null || elements.isEmpty()) {
				return null;
			}
			// Every element is treated as belonging to the root of the first one.
			IMFRootElement rootElement = elements.iterator().next()
					.getRootElement();
			ProjectType projectType = WRContext.getProjectType(rootElement);
			IFile projectFile = MFPlugin.getDefault().getFile(rootElement);
			File projectDir = projectFile.getLocation().toFile()
					.getParentFile();
			WRLogView.WebInfoFolders webInfoFolders = new WRLogView.WebInfoFolders(
					(IWebProject) rootElement, projectFile.getProject());
			File outputDir = new File(webInfoFolders.specificOutputPath);
			String appName;

			final AbstractGenerator generator;
			final String outputDirPath;
			final boolean isMobile;
			outputDirPath = outputDir.getAbsolutePath();
			// Mobile projects use the mobile generator; any other project type uses the webapp
			// generator with that type.
			isMobile = ProjectType.MOBILE == projectType;
			if (isMobile) {
				File mobilePluginDir = Bundles.getDirectory(Platform
						.getBundle("com.cyderex.generator.mobile"));
				Generator.Builder builder = Generator
						.builder(projectDir, mobilePluginDir,
								ImmutableList.<String> of());
				builder.setContextProperty("outputDir", outputDir);
				builder.outputDir(outputDir);
				generator = builder.build();
			} else {
				File webappPluginDir = Bundles.getDirectory(Platform
						.getBundle("com.cyderex.generator.webapp"));
				File uiPluginDir = Bundles.getDirectory(Platform
						.getBundle("com.cyderex.ide.ui"));
				com.cyderex.generator.webapp.Generator.Builder builder = com.cyderex.generator.webapp.Generator
						.builder(projectType, projectDir, webappPluginDir,
								uiPluginDir);
				builder.setContextProperty("outputDir", outputDir);
				builder.outputDir(outputDir);
				generator = builder.build();
			}
			// Registers a retriever for the root's DOM document before the generator is queried
			// below.
			ModelDocuments
					.setElementRetriever(((MFElement) rootElement)
							.getDOMElement().getDocument(),
							new WRElementRetriever(rootElement));
			// Enterprise projects join the parent folder's name and the output folder's name, each
			// passed through substringBeforeLast with '.', using '/'; other projects use the
			// output folder name as it is.
			if (webInfoFolders.isEnterpriseProject) {
				appName = Strings2.substringBeforeLast(outputDir
						.getParentFile().getName(), ".")
						+ '/'
						+ Strings2.substringBeforeLast(outputDir.getName(), ".");
			} else {
				appName = outputDir.getName();
			}
			Info info = new Info(outputDirPath, rootElement, appName, isMobile);
			for (IMFElement elem : elements) {
				Collection<GeneratedFiles> generatedFiles = generator
						.computeGeneratedFiles(((MFElement) elem)
								.getDOMElement());
				for (GeneratedFiles genFile : generatedFiles) {
					for (GeneratedPath entry : genFile) {
						Path path = new Path(info.outputDirPath + "/"
								+ entry.getPath());
						File ioFile = path.toFile();
						// Only paths that exist as regular files are kept, so groups with nothing
						// on disk never become keys.
						if (ioFile.isFile()) {
							info.entries.put(genFile, entry);
						}
					}
				}
				// A MalformedModelException skips the element silently; any other error is logged
				// and also skips it.
				if (!isMobile) {
					Collection<GeneratedPath> generatedPaths;
					try {
						generatedPaths = ((com.cyderex.generator.webapp.Generator) generator)
								.computedGeneratedWebappPaths(((MFElement) elem)
										.getDOMElement());
					} catch (MalformedModelException e) {
						continue;
					} catch (Exception e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
						continue;
					}
					for (GeneratedPath genPath : generatedPaths) {
						info.elemsPaths.put(elem.valueOf("@id"), genPath);
					}
				}
			}
			return info;
		}
	}
}
