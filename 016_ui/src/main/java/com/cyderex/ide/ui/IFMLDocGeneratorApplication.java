/*
 * Launches the Eclipse IDE workbench and uses the workbench test-harness hook to generate model
 * documentation for one workspace project, driven entirely by command-line options. start creates
 * the display, instantiates the workbench application from the extension registry, registers this
 * object as the test harness and starts the workbench. Once the workbench is up, runTests parses
 * the options into instance fields, then opens, refreshes and builds the projects inside one
 * workspace operation. It then checks engine activation, waits for the build jobs and packs the
 * fields into a map for generate. generate runs doGenerate on the UI thread; doGenerate opens the
 * model editor, configure turns the map into generation settings, and generateDocumentation runs
 * the export job and scans its log.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.SectionFilter;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.MFUIPlugin.ImageFormat;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction.GenerationActionProvider;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog.AvailableViews;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog.ViewInfo;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.GenerateWebMLDocAction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;

/**
 * Equinox starts the class through IApplication; the workbench calls back through ITestHarness,
 * which lets the generation run inside a fully started workbench.
 */
public class IFMLDocGeneratorApplication implements IApplication,
		ITestHarness {

	/**
	 * Each option here takes a value, which readArg reads from the command-line token that follows
	 * the first exact occurrence of the option name.
	 */
	private static final String PROJECT_ARG = "-cyderexProject";
	private static final String PROJECTS_TO_REFRESH_ARG = "-projectsToRefresh";
	private static final String CYDEREX_VERSION_ARG = "-cyderexVersion";
	private static final String DOC_FORMAT_ARG = "-docFormat";
	private static final String TARGET_PATH_ARG = "-targetPath";
	private static final String AUTHOR_ARG = "-author";
	private static final String TITLE_ARG = "-title";
	private static final String COMPANY_NAME_ARG = "-companyName";
	private static final String LOGO_FILE_PATH_ARG = "-logoFilePath";
	private static final String MAX_DIAGRAM_WIDTH_ARG = "-maxDiagramWidth";
	private static final String DIAGRAM_FORMAT_ARG = "-diagramFormat";

	/**
	 * Presence-only flags: each becomes true when the exact token appears anywhere in the command
	 * line, and false otherwise.
	 */
	private static final String GENERATE_DIAGRAMS_ARG = "-generateDiagrams";
	private static final String GENERATE_APPENDIX_ARG = "-generateAppendix";
	private static final String GENERATE_LAYOUT_ARG = "-generateLayout";
	private static final String GENERATE_AJAX_ARG = "-generateAjax";
	private static final String GENERATE_MAPPING_ARG = "-generateMapping";

	/**
	 * The value is a '|'-separated list of view XPaths, and it is read only when neither of the
	 * two model-only flags is present.
	 */
	private static final String XPATH_VIES_ARG = "-xPathViews";
	private static final String SUMMARY_SECTION_FILTER_ARG = "-summarySectionFilter";
	private static final String DETAILS_SECTION_FILTER_ARG = "-detailsSectionFilter";

	/**
	 * When both flags are given, the domain-model flag wins, because extractArguments checks it
	 * first.
	 */
	private static final String ONLY_DOMAIN_MODEL_ARG = "-onlyDomainModel";
	private static final String ONLY_WEB_MODEL_ARG = "-onlyWebModel";

	/**
	 * Set in start before the workbench runs; runApplication passes it on, and extractArguments
	 * logs its argument map.
	 */
	private IApplicationContext context;
	/**
	 * Assigned in runApplication before the workbench starts, so runTests can rely on it being set
	 * when the workbench calls back.
	 */
	private TestableObject testableObject;

	private String projectName;
	private String[] refreshNames;
	private Kind documentFormat;
	private String targetPath;
	private String author;
	private String title;
	private String companyName;
	private String logoFilePath;
	/**
	 * Keeps this default when the width option is absent or empty.
	 */
	private int maxDiagramWidth = 1200;
	private ImageFormat diagramFormat = ImageFormat.PNG;
	private boolean generateDiagrams;
	private boolean generateAppendix;
	private boolean generateLayout;
	private boolean generateAjax;
	private boolean generateMapping;
	/**
	 * A null set means every view is documented; otherwise configure uses it, together with
	 * includingXPathMode, to pick the views to skip.
	 */
	private Set<String> xPathsViews;

	/**
	 * A three-state flag: true includes only the listed views and false excludes them. Null is
	 * left when the views come from the XPath option, and configure treats it like true.
	 */
	private Boolean includingXPathMode;
	/**
	 * Both filters stay SHOW_ALL unless the matching option is given.
	 */
	private SectionFilter summarySectionFilter = SectionFilter.SHOW_ALL;
	private SectionFilter detailsSectionFilter = SectionFilter.SHOW_ALL;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The property is set before the display and the workbench exist, so code that runs during
		// startup can already read it.
		System.setProperty("$IGNORE_PING_WARNING_LICENSE_SERVER_DIALOG$",
				"true");
		// This method owns the display and disposes it in the finally block, after the workbench
		// application has returned or thrown.
		Display display = PlatformUI.createDisplay();
		try {
			// Creates and disposes a top-level shell before the workbench
			// starts
			Shell shell = new Shell(display, SWT.ON_TOP);
			shell.dispose();
			// Application work, using this application context
			this.context = context;
			// The workbench application's start blocks until the workbench exits, and the harness
			// callback runs generation during that time.
			IApplication application = getApplication();
			Object result = runApplication(application);
			// A result other than EXIT_OK is only reported on stderr; it is still returned, so the
			// launcher receives it unchanged.
			if (!IApplication.EXIT_OK.equals(result)) {
				System.err.println(IFMLDocGeneratorApplication.class
						.getSimpleName()
						+ ": Unexpected result from running application "
						+ application + ": " + result);
			}
			return result;
		} finally {
			if (display != null) {
				display.dispose();
			}
		}
	}

	/**
	 * Looks up the IDE workbench application declared under the runtime's applications extension
	 * point and creates the class named by the first run element. It returns null when there is no
	 * configuration element, no run child, or the created object is not an IApplication.
	 */
	private IApplication getApplication() throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtension extension = registry.getExtension(
				"org.eclipse.core.runtime", "applications",
				"org.eclipse.ui.ide.workbench");
		IConfigurationElement[] elements = extension
				.getConfigurationElements();
		if (elements.length > 0) {
			IConfigurationElement[] runs = elements[0].getChildren("run");
			if (runs.length > 0) {
				Object runnable = runs[0].createExecutableExtension("class");
				if (runnable instanceof IApplication) {
					return (IApplication) runnable;
				}
			}
		}
		return null;
	}

	private Object runApplication(IApplication application) throws Exception {
		// The harness has to be registered before application.start, because that call does not
		// return until the workbench shuts down.
		testableObject = PlatformUI.getTestableObject();
		testableObject.setTestHarness(this);
		return application.start(context);
	}

	/**
	 * The workbench calls this once it has started. Any Throwable inside the runnable is logged
	 * and ends the process with status -1, so testingFinished is reached only when generation
	 * completes without throwing.
	 */
	public void runTests() {
		testableObject.testingStarting();

		testableObject.runTest(new Runnable() {
			@Override
			public void run() {
				try {
					// Options are parsed first because prepareWorkspace reads projectName and
					// refreshNames.
					extractArguments();
					// Running the create, open, refresh and build steps as one workspace runnable
					// batches their resource changes into a single operation.
					ResourcesPlugin.getWorkspace().run(
							new IWorkspaceRunnable() {

								@Override
								public void run(IProgressMonitor monitor)
										throws CoreException {

									logInfo("Preparing workspace for refresh and build");

									prepareWorkspace();

									logInfo("Workspace preparation done");
								}
							}, new NullProgressMonitor());

					// Checks that it is all OK
					checkActivation();

					// Waits for the build jobs to finish
					logInfo("Waiting for the resource build jobs to finish");

					// Each join blocks until no job of that build family is left, so builds
					// started by the refresh finish before the model is opened.
					Job.getJobManager().join(
							ResourcesPlugin.FAMILY_MANUAL_BUILD,
							new NullProgressMonitor());
					Job.getJobManager().join(
							ResourcesPlugin.FAMILY_AUTO_BUILD,
							new NullProgressMonitor());

					logInfo("Resource build jobs finished");

					// Triggers the generation of documentation

					IWorkbench workbench = PlatformUI.getWorkbench();
					IWorkbenchWindow window = workbench
							.getActiveWorkbenchWindow();
					// The first closeAllEditors(false) discards any editor state restored with the
					// workbench, so generation starts from the model file on disk.
					IWorkbenchPage page = window.getActivePage();
					// Closes all editors without saving
					page.closeAllEditors(false);

					// Switches the window to the perspective with this id before the model editor
					// is opened.
					workbench.showPerspective(
							"com.cyderex.ide.ui.WRPerspective", window);
					try {
						// This map is the only input to generate, so its keys must match those
						// read in configure. Every Boolean value, including includingXPathMode
						// when it is non-null, also becomes a custom preference there.
						Map<String, Object> info = Maps.newHashMap();

						info.put("documentFormat", documentFormat);
						info.put("includingXPathMode", includingXPathMode);
						info.put("xPathsViews", xPathsViews);
						info.put("targetPath", targetPath);
						info.put("author", author);
						info.put("title", title);
						info.put("companyName", companyName);
						info.put("logoFilePath", logoFilePath);
						// Width and image format travel as strings; configure parses them back
						// with Integer.parseInt and ImageFormat.valueOf.
						info.put("maxDiagramWidthStr", String.valueOf(maxDiagramWidth));
						info.put("diagramFormatStr", diagramFormat.name());
						info.put("summarySectionFilter", summarySectionFilter);
						info.put("detailsSectionFilter", detailsSectionFilter);

						// These Boolean entries are copied by configure's Boolean loop into custom
						// preferences under the same keys.
						info.put(
								IGenerationSettingsFactory.GENERATE_DIAGRAMS.key,
								generateDiagrams);
						info.put(
								IGenerationSettingsFactory.GENERATE_APPENDIX.key,
								generateAppendix);
						info.put(WebMLGenerationSettingsFactory.GENERATE_LAYOUT.key, generateLayout);
						info.put(WebMLGenerationSettingsFactory.GENERATE_AJAX.key, generateAjax);
						info.put(WebMLGenerationSettingsFactory.GENERATE_MAPPING.key, generateMapping);

						IFMLDocGeneratorApplication.generate(projectName,
								info);
					} finally {
						// Editors are closed again after generation. A failure while closing is
						// swallowed, so it cannot replace an exception thrown by generate.
						try {
							page.closeAllEditors(false);
						} catch (Throwable t) {

						}
					}
				} catch (Throwable t) {
					// The error is logged with a null message and only the Throwable. System.exit
					// then ends the process at once.
					logError(null, t);
					System.exit(-1);
				}
			}
		});

		testableObject.testingFinished();
	}

	/**
	 * Tries a single engine restart when there is no current configuration. If there is still none
	 * afterwards, it throws a CoreException that points to the license information.
	 */
	private void checkActivation() throws Exception {
		if (Engine.getCurrentConfiguration() == null) {
			Engine.restart();
		}
		if (Engine.getCurrentConfiguration() == null) {
			throw new CoreException(
					Statuses.getErrorStatus(null,
							"CydeRex seems not to be active, check license information.",
							WRUIPlugin.getDefault().getBundle()));
		}
	}

	/**
	 * Logs the context arguments and the raw command line, then reads every option into fields.
	 * Required options, and bad values for enums or the width, throw before any workspace work
	 * begins. The per-field lines are appended after logInfo has run, so they appear only in the
	 * returned string.
	 */
	private String extractArguments() {
		StringBuffer sb = new StringBuffer();

		// Print context arguments
		sb.append("Context arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);
		// Context argument values can be arrays; Arrays.asList makes their elements show up in the
		// log text.
		Iterator<?> iterator = context.getArguments().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<?, ?> entry = (Entry<?, ?>) iterator.next();

			Object key = entry.getKey();
			Object value = entry.getValue();

			sb.append("    ");
			if (value instanceof Object[]) {
				sb.append(key + "=" + Arrays.asList((Object[]) value));
			} else {
				sb.append(key + "=" + value);
			}
			sb.append(SystemUtils.LINE_SEPARATOR);
		}

		// Print command line arguments
		sb.append("Command line arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);
		// All options are read from these platform command-line arguments, not from the context's
		// argument map.
		String[] args = Platform.getCommandLineArgs();
		for (String arg : args) {
			sb.append("    ");
			sb.append(arg);
			sb.append(SystemUtils.LINE_SEPARATOR);
		}

		logInfo(sb.toString());

		// The project option is required, because readArg gets a description and throws when the
		// value is blank or missing.
		projectName = readArg(args, PROJECT_ARG, "CydeRex project");

		sb.append("projectName=" + projectName + "\n");

		String refreshArg = readArg(args, PROJECTS_TO_REFRESH_ARG, null);

		// StringUtils.split drops empty tokens, so "a,,b" gives [a, b]. Spaces remain ("a, b"
		// gives "a" and " b"), and prepareWorkspace trims them. An absent option leaves null.
		refreshNames = refreshArg != null ? StringUtils.split(refreshArg, ",")
				: null;

		sb.append("refreshNames=" + refreshNames + "\n");

		// The value is upper-cased so lower-case input matches the enum constant names. An unknown
		// name makes Kind.valueOf throw IllegalArgumentException.
		String documentFormatName = readArg(args, DOC_FORMAT_ARG,
				"Document format").toUpperCase();
		documentFormat = Kind.valueOf(documentFormatName);
		Preconditions.checkNotNull(diagramFormat, "Invalid document format %s",
				documentFormatName);

		sb.append("documentFormat=" + documentFormat + "\n");

		targetPath = readArg(args, TARGET_PATH_ARG, "Target path");

		sb.append("targetPath=" + targetPath + "\n");

		author = readArg(args, AUTHOR_ARG, null);

		sb.append("author=" + author + "\n");

		title = readArg(args, TITLE_ARG, null);

		sb.append("title=" + title + "\n");

		companyName = readArg(args, COMPANY_NAME_ARG, null);

		sb.append("companyName=" + companyName + "\n");

		logoFilePath = readArg(args, LOGO_FILE_PATH_ARG, null);

		sb.append("logoFilePath=" + logoFilePath + "\n");

		// An optional width: "800" gives 800, while "0" or a negative number fails checkState. A
		// non-numeric value throws NumberFormatException from parseInt.
		String maxWidthArg = readArg(args, MAX_DIAGRAM_WIDTH_ARG, null);

		if (!Strings.isNullOrEmpty(maxWidthArg)) {
			maxDiagramWidth = Integer.parseInt(maxWidthArg);
			Preconditions.checkState(maxDiagramWidth > 0,
					"Invalid diagram width %s", maxDiagramWidth);
		}

		sb.append("maxDiagramWidth=" + maxDiagramWidth + "\n");

		String diagramFormatArg = readArg(args, DIAGRAM_FORMAT_ARG, null);

		if (!Strings.isNullOrEmpty(diagramFormatArg)) {
			// An unknown image format name makes ImageFormat.valueOf throw
			// IllegalArgumentException before the null check runs.
			diagramFormat = ImageFormat.valueOf(diagramFormatArg.toUpperCase());
			Preconditions.checkNotNull(diagramFormat,
					"Invalid image format %s", diagramFormatArg);
		}

		sb.append("diagramFormat=" + diagramFormat + "\n");

		// ArrayUtils.indexOf returns -1 when the flag is absent, so the comparison is true only
		// when the flag is present.
		generateDiagrams = ArrayUtils.indexOf(args, GENERATE_DIAGRAMS_ARG) >= 0;

		sb.append("generateDiagrams=" + generateDiagrams + "\n");

		generateAppendix = ArrayUtils.indexOf(args, GENERATE_APPENDIX_ARG) >= 0;

		sb.append("generateAppendix=" + generateAppendix + "\n");

		generateLayout = ArrayUtils.indexOf(args, GENERATE_LAYOUT_ARG) >= 0;

		sb.append("generateLayout=" + generateLayout + "\n");

		generateAjax = ArrayUtils.indexOf(args, GENERATE_AJAX_ARG) >= 0;

		sb.append("generateAjax=" + generateAjax + "\n");

		generateMapping = ArrayUtils.indexOf(args, GENERATE_MAPPING_ARG) >= 0;

		sb.append("generateMapping=" + generateMapping + "\n");

		// Set to null if all views should be included
		if (ArrayUtils.indexOf(args, ONLY_DOMAIN_MODEL_ARG) >= 0) {
			// Domain model only: the one path is kept in include mode, so every other view is
			// skipped.
			xPathsViews = Sets.newHashSet();
			xPathsViews.add("/WebProject/DomainModel");
			includingXPathMode = true;

		} else if (ArrayUtils.indexOf(args, ONLY_WEB_MODEL_ARG) >= 0) {
			// Web model only: the same domain-model path in exclude mode, so all views except the
			// domain model are documented.
			xPathsViews = Sets.newHashSet();
			xPathsViews.add("/WebProject/DomainModel");
			includingXPathMode = false;

		} else {
			// "a | b||c" gives {a, b, c}: omitEmptyStrings drops the piece between "||", and trim
			// removes the spaces. Pieces that are only whitespace are dropped by the check after
			// the trim.
			String xPathArg = readArg(args, XPATH_VIES_ARG, null);

			if (!Strings.isNullOrEmpty(xPathArg)) {
				xPathsViews = Sets.newHashSet();

				for (String xPath : Splitter.on('|').omitEmptyStrings()
						.split(xPathArg)) {
					xPath = xPath.trim();
					if (!Strings.isNullOrEmpty(xPath)) {
						xPathsViews.add(xPath);
					}
				}
			} else {
				xPathsViews = null;
			}
		}

		sb.append("xPathsViews=" + xPathsViews + "\n");

		String summaryFilterArg = readArg(args, SUMMARY_SECTION_FILTER_ARG,
				null);

		// Both section filters follow the same pattern: an upper-cased enum name, and an unknown
		// name throws from SectionFilter.valueOf.
		if (!Strings.isNullOrEmpty(summaryFilterArg)) {
			summarySectionFilter = SectionFilter.valueOf(summaryFilterArg
					.toUpperCase());
			Preconditions.checkNotNull(summarySectionFilter,
					"Invalid summary section filer %s", summaryFilterArg);
		}

		sb.append("summarySectionFilter=" + summarySectionFilter + "\n");

		String detailsFilterArg = readArg(args, DETAILS_SECTION_FILTER_ARG,
				null);

		if (!Strings.isNullOrEmpty(detailsFilterArg)) {
			detailsSectionFilter = SectionFilter.valueOf(detailsFilterArg
					.toUpperCase());
			Preconditions.checkNotNull(detailsSectionFilter,
					"Invalid details section filer %s", detailsFilterArg);
		}

		sb.append("detailsSectionFilter=" + detailsSectionFilter + "\n");

		// Checks the expected CydeRex version
		String wrVersion = readArg(args, CYDEREX_VERSION_ARG, null);
		// The expected version must equal the version string of the com.cyderex.ide bundle group
		// exactly. If no provider reports that group, the version is null and the check fails. If
		// several providers report it, the last one wins.
		if (!Strings.isNullOrEmpty(wrVersion)) {
			IBundleGroupProvider[] providers = Platform
					.getBundleGroupProviders();
			String currentVersion = null;
			if (providers != null) {
				for (IBundleGroupProvider provider : providers) {
					for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
						if ("com.cyderex.ide".equals(bundleGroup
								.getIdentifier())) {
							currentVersion = bundleGroup.getVersion();
						}
					}
				}
			}
			if (!wrVersion.equals(currentVersion)) {
				throw new IllegalArgumentException("Invalid CydeRex version: expected " + wrVersion
						+ " but got " + currentVersion);
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the token after the first exact match of argName and trims it. If the name is missing
	 * or is the last token, the value is null. The next token is not checked, so "-author -title
	 * X" makes the author "-title". A non-null argDescr makes the option required.
	 */
	private static String readArg(String args[], String argName, String argDescr) {
		String value = null;
		int index = ArrayUtils.indexOf(args, argName);
		if (index != -1 && index + 1 < args.length) {
			value = StringUtils.trim(args[index + 1]);
		}
		if (argDescr != null && StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Unspecified " + argDescr + " ("
					+ argName + ")");
		}
		return value;
	}

	/**
	 * Creates and opens the target project and every refresh project when needed. It then
	 * refreshes all open workspace projects from disk and only afterwards runs a full build on
	 * each, so the builders see the refreshed files. The nature check comes last, on the opened
	 * and built project.
	 */
	private IProject prepareWorkspace() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectName);

		if (!project.exists()) {
			// A project created here gets the workspace's default location, because no description
			// is passed.
			project.create(null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}

		if (refreshNames != null) {
			for (String refreshName : refreshNames) {
				// Trimming handles the spaces left after commas, e.g. " b" becomes "b".
				refreshName = refreshName.trim();
				IProject refreshProject = ResourcesPlugin.getWorkspace()
						.getRoot().getProject(refreshName);
				if (!refreshProject.exists()) {
					refreshProject.create(null);
				}
				if (!refreshProject.isOpen()) {
					refreshProject.open(null);
				}
			}
		}

		// Note: need to refresh the info for all projects!
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot()
				.getProjects()) {
			if (p.isOpen()) {
				// DEPTH_INFINITE brings the whole project tree in line with the file system.
				p.refreshLocal(IProject.DEPTH_INFINITE, null);
			}
		}

		for (IProject p : ResourcesPlugin.getWorkspace().getRoot()
				.getProjects()) {
			if (p.isOpen()) {
				// The full build runs in this thread and finishes before the next project is
				// built.
				p.build(IncrementalProjectBuilder.FULL_BUILD,
						new NullProgressMonitor());
			}
		}

		if (!CydeRexNatures.isGenericWebProject(project)) {
			throw new IllegalArgumentException("The project " + projectName
					+ " is not a CydeRex project");
		}

		return project;
	}

	@Override
	public void stop() {

	}

	/**
	 * Public entry point that runs doGenerate through syncExec, which blocks the caller until the
	 * UI thread has finished. Runnable.run cannot throw, so any Throwable is stored in the
	 * one-element array and rethrown here in the caller's thread.
	 */
	public static void generate(String projectName, Map<String, Object> info)
			throws Throwable {
		final boolean DEBUG = "xxx".equals("") && MFDebugHelper.ENABLED;
		final Map<String, Object> fInfo = info;
		final String fProjectName = projectName;
		if (DEBUG) {
			System.out.println("Project name = " + projectName);
			System.out.println(Joiner.on("\n").join(fInfo.entrySet()));
		}
		final Throwable[] exceptions = new Throwable[1];
		if (DEBUG) {
			System.out.println("0");
		}
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					if (DEBUG) {
						System.out.println("1");
					}
					// Note: the generation need to go in the UI thread!
					doGenerate(fProjectName, fInfo);
				} catch (Throwable e) {
					exceptions[0] = e;
				} finally {
					if (DEBUG) {
						System.out.println("2");
					}
				}
			}
		};
		// syncExec returns only after the runnable has finished, so exceptions[0] is final when it
		// is read below.
		Displays.getDisplay().syncExec(r);
		if (DEBUG) {
			System.out.println("3");
		}
		if (exceptions[0] != null) {
			throw exceptions[0];
		}
		if (DEBUG) {
			System.out.println("4");
		}

	}

	/**
	 * Needs a non-empty name and an accessible project, meaning it exists and is open. It opens
	 * the project's Model.wr in the active page and casts the editor and its input model, so a
	 * different editor type throws ClassCastException.
	 */
	private static void doGenerate(String projectName, Map<String, Object> info)
			throws Throwable {
		Preconditions.checkNotNull(info);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(projectName));
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectName);
		Preconditions.checkState(project.isAccessible());
		IFile fileModel = project.getFile("Model.wr");

		// Opening an editor must happen on the UI thread, which is why generate routes this method
		// through syncExec.
		MFMultiEditor editor = (MFMultiEditor) IDE
				.openEditor(Workbenches.getActivePage(), fileModel, true);

		Preconditions.checkNotNull(editor);
		IWebProject webProject = (IWebProject) editor.getInputModel();

		// XXX Support for variables in targetPath option
		String targetPath = (String) info.get("targetPath");
		targetPath = WRVariablesUtils.resolveVariables(targetPath, webProject);
		// The resolved path overwrites the map entry in place, so the caller's map holds the
		// resolved value afterwards.
		info.put("targetPath", targetPath);

		// XXX Support for variables in logoFilePath option
		String logoFilePath = (String) info.get("logoFilePath");
		logoFilePath = WRVariablesUtils.resolveVariables(logoFilePath,
				webProject);
		info.put("logoFilePath", logoFilePath);

		// Waits up to 100 seconds for DebugPlugin.getDefault() to be not null
		for (int i = 0; i < 100 && DebugPlugin.getDefault() == null; i++) {
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException ex) {

			}
		}

		// The same bulk value goes to both the action provider and the settings, so the two are
		// built for the same mode.
		boolean bulk = false;
		GenerationActionProvider generationActionProvider = GenerateWebMLDocAction
				.createGenerationActionProvider(fileModel, bulk);

		DefaultGenerationSettings generationSettings = WebMLGenerationSettingsFactory.INSTANCE
				.createEmptySettings(bulk);

		configure(generationActionProvider, generationSettings, info);

		generateDocumentation(generationActionProvider, generationSettings);
	}

	/**
	 * Reads every entry with a cast, so an entry of the wrong type throws ClassCastException. A
	 * missing width string makes parseInt throw NumberFormatException. Null text fields become
	 * empty strings. Generated output is set to delete its XML folder and not to open the created
	 * file.
	 */
	private static void configure(
			GenerationActionProvider generationActionProvider,
			DefaultGenerationSettings generationSettings,
			Map<String, Object> info) {
		Kind documentFormat = (Kind) info.get("documentFormat");
		Boolean includingXPathMode = (Boolean) info.get("includingXPathMode");
		@SuppressWarnings("unchecked")
		Set<String> xPathsViews = (Set<String>) info.get("xPathsViews");
		String targetPath = (String) info.get("targetPath");
		String author = (String) info.get("author");
		String title = (String) info.get("title");
		String companyName = (String) info.get("companyName");
		String logoFilePath = (String) info.get("logoFilePath");
		String maxDiagramWidthStr = (String) info.get("maxDiagramWidthStr");
		int maxDiagramWidth = Integer.parseInt(maxDiagramWidthStr);
		String diagramFormatStr = (String) info.get("diagramFormatStr");
		ImageFormat diagramFormat = ImageFormat.valueOf(diagramFormatStr);
		SectionFilter summarySectionFilter = (SectionFilter) info
				.get("summarySectionFilter");
		SectionFilter detailsSectionFilter = (SectionFilter) info
				.get("detailsSectionFilter");

		// Every Boolean value in the map becomes a custom preference under its own key; entries of
		// other types are skipped.
		for (Map.Entry<String, Object> entry : info.entrySet()) {
			final Object value = entry.getValue();
			if (value instanceof Boolean) {
				String k = entry.getKey();
				boolean b = (Boolean) value;
				generationSettings.setCustomPref(k, b);
			}
		}

		generationSettings.setKind(documentFormat);
		generationSettings.setTargetPath(targetPath);
		generationSettings.setAuthor(Strings.nullToEmpty(author));
		generationSettings.setTitle(Strings.nullToEmpty(title));
		generationSettings.setCompanyName(Strings.nullToEmpty(companyName));
		generationSettings.setLogoFilePath(Strings.nullToEmpty(logoFilePath));
		generationSettings.setMaxDiagramWidth(maxDiagramWidth);
		generationSettings.setDiagramFormat(diagramFormat);
		generationSettings.setDeleteXMLFolder(true);
		generationSettings.setOpenCreatedFile(false);

		// Filters the view to include, by checking the correspondent
		// unspecified values
		Set<String> uncheckedXPaths = Sets.newHashSet();
		// Example with available views /A, /B and /C and the set {/A}: include mode skips {/B,
		// /C}, and exclude mode skips {/A}. Include mode looks only at available views, while
		// exclude mode passes the listed paths through unchanged.
		if (xPathsViews == null) {
			// All views: nothing to uncheck
		} else if (!Boolean.FALSE.equals(includingXPathMode)) {
			// Including the indicated view(s)
			AvailableViews<? extends IMFRootElement> fAvailableViews = generationActionProvider
					.getAvailableViews();
			for (ViewInfo view : fAvailableViews.fViews) {
				if (!xPathsViews.contains(view.xPath)) {
					uncheckedXPaths.add(view.xPath);
				}
			}
		} else {
			// Excluding the indicated view(s)
			uncheckedXPaths.addAll(xPathsViews);
		}
		generationSettings.setXPathsToSkip(uncheckedXPaths);

		generationSettings.setSummaryFilter(summarySectionFilter);
		generationSettings.setDetailsFilter(detailsSectionFilter);
	}

	/**
	 * Generates the documentation
	 */
	public static void generateDocumentation(
			GenerationActionProvider generationActionProvider,
			DefaultGenerationSettings generationSettings) throws CoreException,
			MFException, IOException, InvocationTargetException,
			InterruptedException {
		// busyCursorWhile blocks here with a busy cursor. The join covers only jobs that report
		// membership in the family keyed by the export job's class.
		Job job = GenerateWebMLDocAction.exportModelDoc(generationActionProvider,
				generationSettings);
		PlatformUI
				.getWorkbench()
				.getProgressService()
				.busyCursorWhile(new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InterruptedException {
						// Note: Ensures that the job is performed;
						// monitor not used.
						Job.getJobManager().join(job.getClass(),
								new NullProgressMonitor());
					}
				});

		// The log file is read only after the join, so it reflects the finished export.
		String targetPath = generationSettings.getTargetPath();
		// The log is expected at <targetPath>/log/CydeRexDocGeneration.log, for example
		// "/out/log/CydeRexDocGeneration.log". Assert.isTrue throws if it is absent.
		File webMLDocLogFile = new File(targetPath, "log" + File.separator
				+ "CydeRexDocGeneration.log");
		Assert.isTrue(webMLDocLogFile.isFile(), "File " + webMLDocLogFile
				+ " is not a file (or not found)");

		// Any "Exception" substring in the UTF-8 log is reported through Logs.logError, but
		// nothing is thrown, so generation still counts as completed.
		String logText = FileUtils.readFileToString(webMLDocLogFile, "UTF-8");
		if (logText.indexOf("Exception") >= 0) {
			Logs.logError("Exception generating documentation: see file "
					+ webMLDocLogFile);
		}
	}

	/**
	 * A null msg is passed straight into the Status; runTests uses this so that only the Throwable
	 * describes the failure.
	 */
	private static void logError(String msg, Throwable e) {
		log(IStatus.ERROR, msg, e);
	}

	private static void logInfo(String msg) {
		log(IStatus.INFO, msg, null);
	}

	/**
	 * Logs through the org.eclipse.core.runtime bundle log, with com.cyderex.ide.ui as the plugin
	 * id.
	 */
	private static void log(int severity, String msg, Throwable e) {
		Platform.getLog(Platform.getBundle("org.eclipse.core.runtime")).log(
				new Status(severity, "com.cyderex.ide.ui", msg, e));
	}

}
