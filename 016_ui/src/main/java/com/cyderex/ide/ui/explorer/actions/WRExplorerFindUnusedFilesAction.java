/*
 * Finds `groovy`, `template` and `xsd` files under a project's `WebContent` folder that nothing
 * references, and lists them in the search view. References come from two scans feeding one
 * multimap. The first scan reads `#include`/`#?include` lines in the `WebContent` candidates
 * themselves. The second reads quoted attribute values in `.wr` files under `Model/WebModel` of
 * the project, plus the projects of its enterprise sub-project when it has the enterprise nature.
 * The `referencedFiles` field caches that map only for the duration of one `computeUnusedFiles`
 * call and is reset in its `finally`. `isUsed` compares each candidate's path below `WebContent`
 * against the map's keys.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerFindUnusedFilesAction extends
		AbstractWRExplorerOutputAction {

	/** Extensions to search for */
	private static final Collection<String> EXTS;
	static {
		Set<String> extSet = Sets.newHashSet();
		extSet.add("groovy");
		extSet.add("template");
		extSet.add("xsd");
		EXTS = Collections.unmodifiableSet(extSet);
	}

	/**
	 * Attribute names whose quoted values count as references in `.wr` lines; `lookFor` searches
	 * the same names with an "@" prefix.
	 */
	private static final Collection<String> ATTRS;
	static {
		Set<String> attrSet = Sets.newHashSet();
		attrSet.add("xmlSchema");
		attrSet.add("inputXSLFile");
		attrSet.add("xslFile");
		attrSet.add("script");
		attrSet.add("scriptFile");
		ATTRS = Collections.unmodifiableSet(attrSet);
	}

	/**
	 * Maps a referenced path (relative to `WebContent`) to the files that reference it; null
	 * whenever `computeUnusedFiles` is not running.
	 */
	private Map<String, Collection<IFile>> referencedFiles;

	/**
	 * Creates a new instance
	 * 
	 * @param site
	 */
	public WRExplorerFindUnusedFilesAction(IWorkbenchSite site) {
		super(site);
		setText("Find Unused Files");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.SEARCH.getDescriptor());
	}

	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(getProject(selection) != null);
	}

	private static IProject getProject(IStructuredSelection selection) {
		return getWRProject(selection, false);
	}

	/**
	 * Walks the folder tree depth-first and adds files whose lowercased extension is in `exts`. A
	 * `CoreException` ends the walk of the folder where it occurs, is logged, and leaves earlier
	 * additions in `files`.
	 */
	static final void findFiles(final IFolder folder,
			final Collection<String> exts, final Collection<IFile> files) {
		try {
			if (folder == null || !folder.isAccessible()) {
				return;
			}
			for (IResource res : folder.members()) {
				if (res instanceof IFolder) {
					findFiles((IFolder) res, exts, files);
				} else if (res instanceof IFile) {
					IFile file = (IFile) res;
					String ext = file.getFileExtension();
					if (ext != null && exts.contains(ext.toLowerCase())) {
						files.add(file);
					}
				}
			}
		} catch (CoreException e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	private boolean isUsed(final IFile file, final Set<IFile> webContentFiles,
			final Collection<IProject> projects) {

		// Example: "WebContent/WEB-INF/groovy/a/B.groovy" becomes "WEB-INF/groovy/a/B.groovy", the
		// same shape as the keys built from include lines.
		final String filePath = file.getProjectRelativePath()
				.removeFirstSegments(1).toString();

		return getReferencedFiles(projects, webContentFiles).contains(filePath);
	}

	private Set<String> getReferencedFiles(
			final Collection<IProject> projects,
			final Set<IFile> webContentFiles) {
		// The cache ignores its arguments after the first call; this holds only because
		// `computeUnusedFiles` passes the same collections for every candidate and clears the
		// field afterwards.
		if (referencedFiles == null) {
			referencedFiles = computeReferencedFiles(projects, webContentFiles);
			Preconditions.checkNotNull(referencedFiles);
		}
		return referencedFiles.keySet();
	}

	static Map<String, Collection<IFile>> computeReferencedFiles(
			final Collection<IProject> projects,
			final Set<IFile> webContentFiles) {
		// With no projects, callers see no references at all.
		if (projects == null || projects.isEmpty()) {
			return Collections.emptyMap();
		}
		final ImmutableSetMultimap.Builder<String, IFile> builder = ImmutableSetMultimap
				.builder();

		// Always first the web content files
		for (final IFile webContentFile : webContentFiles) {
			try {
				// An `IOException` stops reading this file only; the remaining files are still
				// scanned.
				processWebContentFile(webContentFile, builder);
			} catch (IOException e) {
				// Ignore
			}
		}

		// Then the files under Model/WebModel/*
		for (IProject prj : projects) {
			// Each project contributes its `Model/WebModel` folder; an inaccessible or absent
			// folder is skipped by the callee.
			IFolder webModelFolder = prj.getFolder("Model");
			webModelFolder = webModelFolder.getFolder("WebModel");
			computeReferencedFilesUnderWebModelFolder(webModelFolder, builder);
		}

		// The set multimap drops repeated (path, file) pairs, and `asMap` exposes one collection
		// of referencing files per path.
		return builder.build().asMap();
	}

	private static void processWebContentFile(
			final IFile webContentFile,
			final ImmutableSetMultimap.Builder<String, IFile> builder)
			throws IOException {
		if (webContentFile == null || !webContentFile.isAccessible()) {
			return;
		}
		final String ext = webContentFile.getFileExtension();
		// The extension test ignores case, unlike the exact "wr" check for model files.
		final boolean isGroovyFile = ext.equalsIgnoreCase("groovy");
		final boolean isTemplateFile = ext.equalsIgnoreCase("template");
		if (!isGroovyFile && !isTemplateFile) {
			return;
		}
		final LineProcessor<IFile> lineProcessor = new LineProcessor<IFile>() {
			public boolean processLine(final String line) throws IOException {
				// Template files use the `#?include ` marker and groovy files use `#include `.
				// Example: "#include com.foo.Bar" yields "com.foo.Bar", stored as
				// "WEB-INF/groovy/com/foo/Bar.groovy".
				final String txt = isTemplateFile ? "#?include " : "#include ";
				final int index = line != null ? line.indexOf(txt) : -1;
				if (index < 0) {
					return true;
				}
				final int x = index + txt.length();
				if (line.length() > x) {
					String referencedFile = line.substring(x).trim();

					// The `.groovy` suffix is cut first so its dot is not turned into a slash.
					// Example: "com.foo.Bar.groovy" becomes "com.foo.Bar" before the dot
					// replacement.
					if (referencedFile.toLowerCase().endsWith(".groovy")) {
						referencedFile = referencedFile.substring(0,
								referencedFile.lastIndexOf('.'));
					}

					if (!Strings.isNullOrEmpty(referencedFile)) {
						builder.put("WEB-INF/groovy/"
								+ referencedFile.replace('.', '/') + ".groovy",
								webContentFile);
					}
				}
				// Returning true keeps reading, so every include line in the file is recorded;
				// only the first marker on a line is used.
				return true;
			}

			// References reach the caller through the builder, not through this result.
			public IFile getResult() {
				return webContentFile;
			}
		};
		// Feeds the file's text line by line through the processor above.
		final CharSource charSource = Workspaces.asCharSource(webContentFile);
		charSource.readLines(lineProcessor);
	}

	private static void computeReferencedFilesUnderWebModelFolder(
			final IFolder folder,
			final ImmutableSetMultimap.Builder<String, IFile> builder) {
		if (folder == null || !folder.isAccessible()) {
			return;
		}

		IResource[] children = null;
		try {
			children = folder.members();
		} catch (CoreException e) {
			// On failure the error is logged and `children` stays null, so this folder contributes
			// nothing.
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}

		if (children == null || children.length == 0) {
			return;
		}

		for (IResource child : children) {
			if (child instanceof IFolder) {
				computeReferencedFilesUnderWebModelFolder((IFolder) child,
						builder);
			} else if (child instanceof IFile) {
				try {
					processWebModelFile((IFile) child, builder);
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	private static void processWebModelFile(
			final IFile propertyFile,
			final ImmutableSetMultimap.Builder<String, IFile> builder)
			throws IOException {
		// Only files whose extension is exactly "wr" are scanned; other files under `WebModel` are
		// ignored.
		if (propertyFile == null || !propertyFile.isAccessible()
				|| !"wr".equals(propertyFile.getFileExtension())) {
			return;
		}

		final LineProcessor<IFile> lineProcessor = new LineProcessor<IFile>() {
			public boolean processLine(final String line) throws IOException {
				// Every attribute is tried on each line, but `indexOf` finds only the first
				// occurrence of each attribute per line.
				for (String attribute : ATTRS) {
					processLine(line, attribute);
				}
				return true;
			}

			private void processLine(final String line, final String attribute)
					throws IOException {
				// The marker requires a leading space and an opening quote. Example: `
				// xmlSchema="WEB-INF/s/a.xsd"` stores the key "WEB-INF/s/a.xsd" verbatim, so it
				// matches a candidate only when written relative to `WebContent`.
				final String txt = new StringBuilder(" ").append(attribute)
						.append("=\"").toString();
				final int index = line != null ? line.indexOf(txt) : -1;
				if (index < 0) {
					return;
				}
				final int x = index + txt.length();
				if (line.length() <= x) {
					return;
				}
				// A value without a closing quote on the same line is not recorded.
				final int endIndex = line.indexOf('"', x);
				if (endIndex < 0) {
					return;
				}
				final String referencedFile = line.substring(x, endIndex);
				if (!Strings.isNullOrEmpty(referencedFile)) {
					builder.put(referencedFile, propertyFile);
				}
			}

			public IFile getResult() {
				return propertyFile;
			}
		};
		final CharSource charSource = Workspaces.asCharSource(propertyFile);
		charSource.readLines(lineProcessor);
	}

	/**
	 * Returns an empty set when the project or its `WebContent` folder is not accessible;
	 * otherwise it returns the candidates whose path is not a reference key.
	 */
	private final Set<IFile> computeUnusedFiles(final IProject project) {
		try {
			if (project == null || !project.isAccessible()) {
				return Collections.emptySet();
			}

			final IFolder webContentFolder = project.getFolder("WebContent");
			if (webContentFolder == null || !webContentFolder.isAccessible()) {
				return Collections.emptySet();
			}

			final Set<IFile> localWebContentFiles = Sets.newHashSet();
			findFiles(webContentFolder, EXTS, localWebContentFiles);

			// A set is used, so the project is not scanned twice if the enterprise project list
			// also contains it.
			final Collection<IProject> projects = Sets.newHashSet();
			projects.add(project);

			// For enterprise projects, `.wr` files in every project of the enterprise sub-project
			// also count as referencing this project's files.
			if (ProjectNatures.hasNature(project,
					"com.cyderex.ide.EnterpriseNature")) {
				final IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore
						.getDefault().getEPSubProject(project);
				projects.addAll(enterpriseProject.getProjects());
			}

			final Set<IFile> unusedFiles = Sets.newHashSet();
			// The first `isUsed` call builds the reference map; the later calls reuse it.
			for (IFile file : localWebContentFiles) {
				final boolean isUsed = isUsed(file, localWebContentFiles,
						projects);
				if (!isUsed) {
					unusedFiles.add(file);
				}
			}

			return unusedFiles;
		} finally {
			// Clearing the cache in `finally` makes the next run rescan the workspace, even after
			// an exception.
			referencedFiles = null;
		}
	}

	public void run(final IStructuredSelection selection) {
		// The busy cursor is shown while the scan runs synchronously; the search query itself then
		// runs in the background.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					Set<IFile> unusedFiles = computeUnusedFiles(getProject(selection));
					IResource[] resources = Lists.newArrayList(unusedFiles)
							.toArray(new IResource[0]);

					TextSearchQueryProvider provider = TextSearchQueryProvider
							.getPreferred();

					// The unused files are the scope of the query, so the results shown come only
					// from those files.
					ISearchQuery query = provider.createQuery("", resources);

					NewSearchUI.activateSearchResultView();
					ISearchResultViewPart view = NewSearchUI
							.getSearchResultView();
					NewSearchUI.runQueryInBackground(query, view);
				} catch (Throwable e) {
					// Any failure, including one from the scan, is logged with its message and not
					// propagated.
					Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin
							.getDefault().getBundle());
				}
			}
		});
	}

	/**
	 * Computes the unused files through a new instance tied to the active part's site. It then
	 * scans every file in the project with `lookFor` and prints to standard error each place that
	 * textually mentions one of them.
	 */
	public static void test(IProject project) {
		final Set<IFile> unusedFiles = new WRExplorerFindUnusedFilesAction(
				Workbenches.getActivePage().getActivePart().getSite())
				.computeUnusedFiles(getProject(new StructuredSelection(project)));
		final IContainer container = project;
		lookFor(container, unusedFiles);
		System.err.println("TEST DONE!");
		
	}

	private static final void lookFor(final IContainer container, final Set<IFile> unusedFiles) {
		if (container == null || !container.isAccessible()) {
			return;
		}

		IResource[] children = null;
		try {
			children = container.members();
		} catch (CoreException e) {
			return;
		}

		if (children == null || children.length == 0) {
			return;
		}

		for (IResource child : children) {
			if (child instanceof IFolder) {
				lookFor((IFolder) child, unusedFiles);
			} else if (child instanceof IFile) {
				String content = null;
				try {
					content = Workspaces.asCharSource(((IFile) child)).read();
				} catch (Throwable e) {
					continue;
				}
				for (IFile f : unusedFiles) {
					String filePath = f.getProjectRelativePath()
							.removeFirstSegments(1).toString();
					if (content.contains("#include " + filePath)) {
						System.err.println(filePath + "   FOUND IN  " + child);
					}
					for (String attr : ATTRS) {
						if (content.contains("@" + attr + "=\"" + filePath
								+ "\"")) {
							System.err.println(filePath + "   FOUND IN  " + child);
						}
					}
				}
			}
		}
	}

}
