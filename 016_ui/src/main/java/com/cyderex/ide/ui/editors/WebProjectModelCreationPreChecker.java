/*
 * Checks a workspace model file before an editor builds its model, and decides whether the model
 * opens for editing (true) or read-only (false), or whether opening is refused with an exception.
 * doCheck parses the main file and validates its version. It then asks the user to approve any
 * structure or syntax migration. Next it scans every model file for component, event and
 * validation-rule tags that the referenced projects do not define or that several workspace
 * projects define. Last, it looks for service/data provider types that have incompatible
 * definitions. Each dialog runs synchronously on the UI thread and passes its outcome back through
 * one-element arrays.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFModelConverter.ModelConverterException;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.editors.DefaultModelConverterExceptionHandler;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.WRLoadProcessor;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.ProjectConversionDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.ServiceDataProviderTypeComparator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * This pre checker verifies model loading, asking for migration when needed.
 */
public final class WebProjectModelCreationPreChecker implements IModelCreationPreChecker {

	/**
	 * Unit tags that type lookup does not resolve but that are never reported as unknown by
	 * findUnknownPluginComponentTags. The double-brace initializer fills an anonymous HashSet
	 * subclass once, and the set is then wrapped read-only.
	 */
	private static final Set<String> REMOVED_UNIT_TAGS = Collections.unmodifiableSet(new HashSet<String>() {
		{
			add("OneWayUnit");
			add("JumpUnit");
			add("SetUnit");
			add("ResetUnit");
			add("ModuleInstanceUnit");
			add("InputCollectorUnit");
			add("OutputCollectorUnit");
			add("OKCollectorUnit");
			add("KOCollectorUnit");
		}
	});

	/**
	 * ModelConverterException and MFException pass through unchanged. Any other Throwable goes to
	 * Throwables.propagate, which always throws (checked ones wrapped in RuntimeException), so the
	 * return after it only satisfies the compiler.
	 */
	@Override
	public boolean check(final IFile file, String modelId, final IWorkbenchPartSite partSite, IProgressMonitor monitor)
			throws MFException, ModelConverterException {
		try {
			return doCheck(file, modelId, partSite, monitor);
		} catch (ModelConverterException e) {
			throw e;
		} catch (MFException e) {
			throw e;
		} catch (Throwable e) {
			Throwables.propagate(e);
			return false;
		}
	}

	/**
	 * Returns false when the file is missing, when the monitor is cancelled, or when the user
	 * picks Preview. Returns true early when the don't-ask marker is set, and true at the end when
	 * no check objects. A user cancel surfaces as a thrown ModelConverterException. The checks run
	 * in a fixed order: migrations, ambiguous components, unknown tags, then service/data provider
	 * conflicts.
	 */
	private static final boolean doCheck(final IFile file, String modelId, final IWorkbenchPartSite partSite,
			IProgressMonitor monitor) throws Exception {

		// A null or deleted file yields read-only mode without showing any dialog.
		if (file == null || !file.exists()) {
			return false;
		}
		
		// The emptied stack trace means the exception carries no frames when it is shown or
		// logged.
		if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			MFException exc = new MFException("Model.wr is out of sync with the file system");
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}

		final IProject project = file.getProject();

		IProject[] _referencedProjects;
		final Document mainDoc;
		final String version;
		// Every failure in this block, including an unsupported version, is rethrown as a single
		// MFException that keeps the original as its cause.
		try {
			mainDoc = Documents.parse(Workspaces.asByteSource(file), MFRegistry
					.getDocumentFactory("webml"));
			version = WebMLModelConverter.getWebMLVersion(mainDoc);
			IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
			if (!modelConverter.isSupportedVersion(version)) {
				throw new RuntimeException("Unknown version " + version);
			}
			// Saved referenced projects are read only for versions 4.2.0 and later. Null here
			// later makes DuplicatedComponentsFinder.test keep the first owner of a component
			// instead of matching owners against references.
			if (modelConverter.compareVersions(version, "4.2.0") >= 0) {
				_referencedProjects = MFPlugin.getSavedReferencedProjects(file);
			} else {
				_referencedProjects = null;
			}
		} catch (final Throwable e) {
			MFException mfException = new MFException("Invalid Model.wr file", e);
			throw mfException;
		}
		// Copied into a final local so the anonymous UI runnables below can read it.
		final IProject[] referencedProjects = _referencedProjects;
		final boolean isTestsRunning = RunningMode.isTestsMode();
		final boolean isMultiFileDocument = WebMLModelConverter.isMultiFileDocument(project);
		final ComponentsProjectType supportedComponentsProjectType = ComponentsProjectType.getSupportedType(project);
		// The shell is fetched on the calling thread, then used by every dialog opened inside
		// syncExec.
		final Shell shell = partSite.getShell();

		// Migration prompts and the reserved-name check are skipped entirely when the root's
		// sample2 attribute equals "true", ignoring case.
		if (!"true".equalsIgnoreCase(mainDoc.getRootElement().attributeValue("sample2"))) {
			// A Runnable cannot assign a local variable, so an Exception thrown on the UI thread
			// is parked here and rethrown on this thread after syncExec returns. Non-Exception
			// throwables are only logged.
			final Exception[] errors = new Exception[1];
			Displays.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						// A single-file project must be converted to the multi-file layout.
						// Declining throws an INFO-level exception and nothing is opened.
						if (!isMultiFileDocument) {
							final ProjectConversionDialog dialog = new ProjectConversionDialog(
									shell,
									"Warning",
									"The project will be converted into a multi-file structure.\n"
											+ "For more information read the following article:",
									"Continue?",
									"Migrating from CydeRex 5.1.0",
									"/com.cyderex.ide.ui.doc.user/HTML/Migration/MigrationFrom5x.html");
							int res = dialog.open();
							if (res != IDialogConstants.OK_ID) {
								throw getDefaultModelConverterException(
										"Opening was canceled by the user in order to avoid project structure conversion",
										project);
							}
						}
						// Only one migration prompt follows. An old validation-rule document gets
						// the prompt that covers rules and selector syntax, and an old
						// selector-condition document gets the narrower prompt. Reserved-name
						// conflicts are checked only when neither migration is due.
						if (!WebMLModelConverter.isNewValidationRulesDocument(version)) {
							final ProjectConversionDialog dialog = new ProjectConversionDialog(
									shell,
									"Warning",
									"The validation rules defined within the project will be converted to the new validation framework. "
											+ "Moreover, the syntax of selector conditions will be improved.\n"
											+ "For more information read the following article:",
									"Continue?",
									"Migrating from CydeRex 6.0",
									"/com.cyderex.ide.ui.doc.user/HTML/Migration/MigrationFrom60.html");
							int res = dialog.open();
							if (res != IDialogConstants.OK_ID) {
								throw getDefaultModelConverterException(
										"Opening was canceled by the user in order to avoid project conversion",
										project);
							}
						} else if (!WebMLModelConverter.isNewSelectorConditionDocument(version)) {
							final ProjectConversionDialog dialog = new ProjectConversionDialog(
									shell,
									"Warning",
									"The syntax of selector conditions will be improved." + "\n"
											+ "For more information read the following article:",
									"Continue?",
									"Migrating from CydeRex 6.0",
									"/com.cyderex.ide.ui.doc.user/HTML/Migration/MigrationFrom60.html");
							int res = dialog.open();
							if (res != IDialogConstants.OK_ID) {
								throw getDefaultModelConverterException(
										"Opening was canceled by the user in order to avoid project conversion",
										project);
							}
						} else {
							// Conflicts come back as "project: path" strings and are sorted so the
							// message lists them in a stable order.
							final Set<String> conflictings = getConflictingTags(referencedProjects,
									supportedComponentsProjectType);
							if (conflictings != null && !conflictings.isEmpty()) {
								List<String> list = Lists.newArrayList(conflictings);
								Collections.sort(list);
								String msg = "The project cannot be opened because it references the following components/events types"
										+ " whose names conflict with built-in model elements:\n"
										+ Joiner.on("\n").join(list);
								throw getDefaultModelConverterException(msg, project);
							}
						}
					} catch (final Exception e) {
						errors[0] = e;
					} catch (final Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			if (errors[0] != null) {
				throw errors[0];
			}
		}

		// These three accumulators are filled across all scanned files by
		// findUnknownPluginComponentTags and read by the dialogs that follow.
		final Set<String> unknownPluginComponentTagSet = Sets.newHashSet();
		final Set<String> unknownValidationRuleSet = Sets.newHashSet();
		final DuplicatedComponentsFinder duplicatedComponentsFinder = new DuplicatedComponentsFinder();
		final Set<IFile> files = MultiFileProjectSaver.getModelFiles(project, isMultiFileDocument);

		if (isMultiFileDocument) {
			// In multi-file mode the main file and the two Properties.wr files are taken out of
			// the set, so they are not scanned.
			files.remove(file);
			files.remove(project.getFile("Model/DomainModel/Properties.wr"));
			files.remove(project.getFile("Model/WebModel/Properties.wr"));
		}

		// One progress tick per file. With a null monitor no progress is reported and cancellation
		// is never seen.
		final SubMonitor sub = monitor != null ? SubMonitor.convert(monitor, files.size()) : null;
		try {
			for (IFile f : files) {
				// Setting the system property <class name>.Verifying to "false" stops the scan.
				// Tags collected so far are kept, so with the property set before any file none
				// are collected and the unknown-tag dialog is skipped.
				if ("false".equalsIgnoreCase(System
						.getProperty(WebProjectModelCreationPreChecker.class.getName() + ".Verifying"))) {
					break;
				}
				if (sub != null) {
					sub.subTask("Verifying " + MultiFileProjectLoader.getRelativePath(f));
				}
				Document doc;
				// Any parse or scan failure for one file is swallowed here, so the loop continues
				// with the next file.
				try {
					// In single-file mode the main file was already parsed above, and that
					// Document is reused instead of parsing again.
					if (isMultiFileDocument || !f.equals(file)) {
						doc = Documents.parse(Workspaces.asByteSource(f), MFRegistry
								.getDocumentFactory("webml"));
					} else {
						doc = mainDoc;
					}
					Element root = doc.getRootElement();
					String tag = root.getQualifiedName();
					// In multi-file mode, files whose root is ModulePackage, ModuleView or
					// ServiceView are not scanned. In single-file mode every root is scanned.
					if (!isMultiFileDocument
							|| !("ModulePackage".equals(tag) || "ModuleView".equals(tag) || "ServiceView"
									.equals(tag))) {
						// Only a single-file WebProject root can clear this flag. Example: a
						// WebProject whose WebModel has only a Properties child is skipped, while
						// one with a SiteView child, or with no WebModel at all, is scanned.
						boolean flag = true;
						if (!isMultiFileDocument && "WebProject".equals(tag)) {
							Element webModel = (Element) root.selectSingleNode("WebModel");
							if (webModel != null) {
								flag = false;
								for (Iterator<?> childIterator = webModel.elementIterator(); childIterator.hasNext();) {
									Element child = (Element) childIterator.next();
									String childTag = child.getQualifiedName();
									if ("SiteView".equals(childTag) || "WebView".equals(childTag)
											|| "ServiceView".equals(childTag) || "AppView".equals(childTag)
											|| "ModuleView".equals(childTag)) {
										flag = true;
										break;
									}
								}
							}
						}
						if (flag) {
							findUnknownPluginComponentTags(root, unknownPluginComponentTagSet, unknownValidationRuleSet,
									project, referencedProjects, duplicatedComponentsFinder);
						}
					}
				} catch (Throwable e) {
					// ignored
				}
				// Cancelling returns read-only mode; the finally block still marks the sub-monitor
				// done.
				if (monitor != null && monitor.isCanceled()) {
					return false;
				}
				if (sub != null) {
					sub.worked(1);
				}
			}
		} finally {
			if (sub != null) {
				sub.done();
			}
		}

		// Non-empty only when some component or event folder name is owned by workspace projects
		// outside the references (see DuplicatedComponentsFinder.test).
		final Collection<IProject> projectsToClose = duplicatedComponentsFinder.getProjectsToClose();
		if (projectsToClose != null && !projectsToClose.isEmpty()) {
			final Exception[] errors = new Exception[1];
			Displays.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						List<String> ambiguousComponents = Lists.newArrayList(duplicatedComponentsFinder.getAmbiguousComponents());
						Collections.sort(ambiguousComponents);
						String ambiguousComponentNames = Joiner.on(',').join(ambiguousComponents);
						List<String> projectsToCloseList = Lists.newArrayList();
						for (IProject prj : projectsToClose) {
							projectsToCloseList.add(prj.getName());
						}
						Collections.sort(projectsToCloseList);
						String projectsToCloseListNames = Joiner.on(',').join(projectsToCloseList);
						final String msg = "The following component/event types are not recognized: "
								+ ambiguousComponentNames
								+ ".\n"
								+ "This is caused by having duplicated component/event types."
								+ "\n"
								+ "To avoid loss of information make sure the "
								+ projectsToCloseListNames
								+ " "
								+ (projectsToCloseList.size() > 1 ? "projects are" : "project is")
								+ " closed in the workspace.\n" + "Continue anyway or Cancel the current action?";
						// In tests mode a RuntimeException replaces every dialog, so no modal
						// window blocks. It is caught below and rethrown from doCheck like a user
						// cancel.
						if (isTestsRunning) {
							throw new RuntimeException(msg);
						}
						// The default button is index 1, Cancel. Index 0 is OK and equals
						// IDialogConstants.OK_ID, so only that choice continues.
						MessageDialog dialog = new MessageDialog(
								shell,
								"Warning",
								null,
								msg,
								MessageDialog.WARNING,
								new String[] { IDialogConstants.OK_LABEL,
										IDialogConstants.CANCEL_LABEL }, 1);
						int res = dialog.open();
						if (res != IDialogConstants.OK_ID) {
							throw getDefaultModelConverterExceptionDueToAmbiguousComponents(duplicatedComponentsFinder,
									project);
						}
					} catch (final Exception e) {
						errors[0] = e;
					} catch (final Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			if (errors[0] != null) {
				throw errors[0];
			}
		}

		// Before warning, inaccessible referenced projects are listed as a likely cause. Names
		// still known as a unit project of any components type, or as a style project of any style
		// nature, are left out.
		if (!unknownPluginComponentTagSet.isEmpty() || !unknownValidationRuleSet.isEmpty()) {
			final List<String> unknownReferencedProjects = Lists.newArrayList();
			if (referencedProjects != null) {
				for (IProject prj : referencedProjects) {
					if (prj != null && !prj.isAccessible()) {
						String name = prj.getName();
						boolean skip = false;
						for (ComponentsProjectType type : ComponentsProjectType.values()) {
							if (UnitsPlugin.getUnitModel(type).getUnitProject(name, null) != null) {
								skip = true;
							}
						}
						if (skip) {
							continue;
						}
						for (String styleNatureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
							if (StylesPlugin.getStyleModel().getStyleProject(name, styleNatureId, null) != null) {
								skip = true;
							}
						}
						if (skip) {
							continue;
						}
						unknownReferencedProjects.add(name);
					}
				}
			}
			final Exception[] errors = new Exception[1];
			// Null lets doCheck go on to the provider check; a non-null value is returned from
			// doCheck at once. False means Preview, and true means the don't-ask marker was found.
			final Boolean[] result = new Boolean[1];
			Displays.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						String unknownReferencedProjectNames = "";
						if (!unknownReferencedProjects.isEmpty()) {
							Collections.sort(unknownReferencedProjects);
							unknownReferencedProjectNames = "This may be caused by missing referenced projects: "
									+ StringUtils.join(unknownReferencedProjects.toArray(new String[] {}), ", ")
									+ ".\n";
						}
						List<String> unknownComponentsTags = new ArrayList<String>(unknownPluginComponentTagSet);
						unknownComponentsTags.addAll(unknownValidationRuleSet);
						Collections.sort(unknownComponentsTags);
						String tagNames = StringUtils.join(unknownComponentsTags.toArray(new String[] {}), ", ");
						// Single-file projects get Edit (0), Preview (1) and Cancel (2), with
						// Preview as default. Edit leaves result null, so the later checks still
						// run.
						if (!isMultiFileDocument) {
							final String msg = "The following component/event types are not recognized: " + tagNames
									+ ".\n" + unknownReferencedProjectNames
									+ "You can choose to Edit the project anyway (not recommended), "
									+ "to Preview it in read-only mode, or to Cancel the current action.";
							if (isTestsRunning) {
								throw new RuntimeException(msg);
							}
							final MessageDialog dialog = new MessageDialog(
									shell,
									"Warning",
									null,
									msg,
									MessageDialog.WARNING,
									new String[] { "Edit", "Preview",
											IDialogConstants.CANCEL_LABEL }, 1);
							int res = dialog.open();
							if (res == 1) {
								result[0] = false;
							} else if (res == 2) {
								throw getDefaultModelConverterExceptionDueToMissingComponents(
										unknownComponentsTags, project);
							}
						} else {
							// When the main file already has the don't-ask marker, the dialog is
							// skipped and doCheck returns true. This also skips the service/data
							// provider check.
							try {
								IMarker[] markers = file.findMarkers(DONT_ASK_ME_AGAIN, false,
										IResource.DEPTH_ZERO);
								if (markers != null && markers.length > 0) {
									result[0] = true;
									return;
								}
							} catch (CoreException e) {
								Logs.logError(e, WRUIPlugin.getDefault().getBundle());
							}
							final String msg = "The following component/event types are not recognized: " + tagNames
									+ ".\n" + unknownReferencedProjectNames
									+ "To avoid loss of information it is recommended you Cancel the current action and\n"
									+ "open later the project making sure the missing components/events are installed in the workspace."
									+ "\n" + "Continue anyway or Cancel the current action?";
							if (isTestsRunning) {
								throw new RuntimeException(msg);
							}
							final MessageDialogWithToggle dialog = new MessageDialogWithToggle(
									shell,
									"Warning",
									null,
									msg,
									MessageDialog.WARNING,
									new String[] { IDialogConstants.OK_LABEL,
											IDialogConstants.CANCEL_LABEL }, 1,
									"Don't ask me again", false);
							int res = dialog.open();
							if (res != IDialogConstants.OK_ID) {
								throw getDefaultModelConverterExceptionDueToMissingComponents(
										unknownComponentsTags, project);
							}
							// A checked toggle records the choice as a marker on the main file.
							// Unchecked, any such markers are deleted, so the dialog appears on
							// the next open.
							if (dialog.getToggleState()) {
								try {
									file.createMarker(DONT_ASK_ME_AGAIN);
								} catch (CoreException e) {
									Logs.logError(e, WRUIPlugin.getDefault().getBundle());
								}
							} else {
								try {
									file.deleteMarkers(DONT_ASK_ME_AGAIN, true, IResource.DEPTH_INFINITE);
								} catch (CoreException e) {
									Logs.logError(e, WRUIPlugin.getDefault().getBundle());
								}
							}
						}
					} catch (final Exception e) {
						errors[0] = e;
					} catch (final Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			if (errors[0] != null) {
				throw errors[0];
			}
			if (result[0] != null) {
				return result[0];
			}
		}
		// Keyed by provider type name. Each set gathers every provider declared under that name
		// across all components project types.
		final Map<String, List<ITopPluginType<?, ?, ?>>> errorOwnerUnitTypesMap = Maps.newHashMap();
		final Map<String, Set<IServiceDataProviderType<?, ?, ?>>> serviceDataProviderTypesByType = Maps
				.newHashMap();

		for (ComponentsProjectType componentsProjectType : ComponentsProjectType.values()) {
			for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : UnitHelper.getServiceDataProviderTypes(
					referencedProjects, componentsProjectType)) {
				String type = serviceDataProviderType.getType();
				Set<IServiceDataProviderType<?, ?, ?>> set = serviceDataProviderTypesByType.get(type);
				if (set == null) {
					set = Sets.newHashSet();
					serviceDataProviderTypesByType.put(type, set);
				}
				set.add(serviceDataProviderType);
			}
		}

		// A name is reported when at least two distinct provider objects under it differ per
		// ServiceDataProviderTypeComparator. Example: "X" from two projects with different
		// definitions gives a set of size 2, and both passes add "X". Only the keys reach the
		// message; the list stored for a key is the one from the last provider iterated that found
		// a mismatch.
		for (Entry<String, Set<IServiceDataProviderType<?, ?, ?>>> entry : serviceDataProviderTypesByType.entrySet()) {
			Set<IServiceDataProviderType<?, ?, ?>> set = entry.getValue();
			if (set.size() > 1) {
				for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : set) {
					List<ITopPluginType<?, ?, ?>> errorOwnerUnitTypes = Lists.newArrayList();
					for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType2 : set) {
						if (serviceDataProviderType != serviceDataProviderType2
								&& !ServiceDataProviderTypeComparator.equals(serviceDataProviderType,
										serviceDataProviderType2)) {
							ITopPluginType<?, ?, ?> unitType1 = serviceDataProviderType.getTopPluginType();
							ITopPluginType<?, ?, ?> unitType2 = serviceDataProviderType2.getTopPluginType();
							if (!errorOwnerUnitTypes.contains(unitType1)) {
								errorOwnerUnitTypes.add(unitType1);
							}
							if (!errorOwnerUnitTypes.contains(unitType2)) {
								errorOwnerUnitTypes.add(unitType2);
							}
						}
					}
					if (!errorOwnerUnitTypes.isEmpty()) {
						errorOwnerUnitTypesMap.put(entry.getKey(), errorOwnerUnitTypes);
					}
				}
			}
		}

		// Cancel (index 1) refuses opening with a WARNING exception; OK falls through to return
		// true.
		if (!errorOwnerUnitTypesMap.isEmpty()) {
			final Exception[] errors = new Exception[1];
			Displays.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						List<String> types = Lists.newArrayList(errorOwnerUnitTypesMap.keySet());
						Collections.sort(types);
						String typesAsString = Joiner.on(", ").join(types);
						final String msg = "The following service/data providers have multiple incompatible definitions: "
								+ typesAsString
								+ ".\n"
								+ "To avoid loss of information it is recommended you Cancel the current action and "
								+ "open later the project making sure the definitions are reconciled.\n"
								+ "Continue anyway or Cancel the current action?";
						if (isTestsRunning) {
							throw new RuntimeException(msg);
						}
						MessageDialog dialog = new MessageDialog(
								shell,
								"Warning",
								null,
								msg,
								MessageDialog.WARNING,
								new String[] { IDialogConstants.OK_LABEL,
										IDialogConstants.CANCEL_LABEL }, 1);
						int res = dialog.open();
						if (res == 1) {
							throw getDefaultModelConverterExceptionDueMissingServiceDataProviders(types, project);
						}
					} catch (final Exception e) {
						errors[0] = e;
					} catch (final Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			if (errors[0] != null) {
				throw errors[0];
			}
		}

		return true;
	}

	/**
	 * Like the two helpers after it, this builds a WARNING-level exception; the plain helper
	 * further down uses INFO with no detail text.
	 */
	private static Exception getDefaultModelConverterExceptionDueToAmbiguousComponents(
			final DuplicatedComponentsFinder duplicatedComponentsFinder,
			IProject file) {
		String msg = "Opening was canceled by the user in order to avoid loss of information";
		String msg2 = "";
		return DefaultModelConverterExceptionHandler.getDefaultModelConverterException(msg, msg2, file,
				DefaultModelConverterExceptionHandler.Type.WARNING);
	}

	private static Exception getDefaultModelConverterExceptionDueToMissingComponents(
			List<String> unknownComponentsTags, IProject file) {
		String msg = "Opening was canceled by the user in order to avoid loss of information due to the following unrecognized component/event types:";
		// The detail text lists the unrecognized tags one per line, in the sorted order the caller
		// passes.
		String msg2 = Joiner.on("\n").join(unknownComponentsTags);
		return DefaultModelConverterExceptionHandler.getDefaultModelConverterException(msg, msg2, file,
				DefaultModelConverterExceptionHandler.Type.WARNING);
	}
	
	private static Exception getDefaultModelConverterExceptionDueMissingServiceDataProviders(
			List<String> types, IProject file) {
		String msg = "Opening was canceled by the user in order to avoid loss of information due to errors in components/events definitions.";
		String msg2 = "Service/data providers with multiple incompatible definitions:\n"
				+ Joiner.on("\n").join(types);
		return DefaultModelConverterExceptionHandler.getDefaultModelConverterException(msg, msg2, file,
				DefaultModelConverterExceptionHandler.Type.WARNING);
	}

	private static ModelConverterException getDefaultModelConverterException(String message, IProject file) {
		return DefaultModelConverterExceptionHandler.getDefaultModelConverterException(message, null, file,
				DefaultModelConverterExceptionHandler.Type.INFO);
	}

	/**
	 * Looks up every child of any VRules element at any depth below the container, by tag name,
	 * across the requiring and referenced projects and ignoring contexts. Each tag with no
	 * matching rule is added to the set; a null container adds nothing.
	 */
	private final static void findUnknownVRuleTags(Element vRulesContainer, Set<String> unknownValidationRuleTagSet,
			IProject requiringProject, IProject[] referencedProjects) {
		if (vRulesContainer == null) {
			return;
		}
		for (Element vRule : Elements.selectElements(vRulesContainer, ".//VRules/*")) {
			ValidationSearchCriteria.Builder builder = new ValidationSearchCriteria.Builder(
					ComponentProjectSearchingFilter.of(requiringProject, referencedProjects)).ignoreContexts();
			ValidationSearchCriteria validationSearchCriteria = builder.build();
			String tag = vRule.getQualifiedName();
			IValidationContainer vRuleContainer = ComponentsCore.getDefault().findValidationRule(tag,
					validationSearchCriteria);
			if (vRuleContainer == null) {
				unknownValidationRuleTagSet.add(tag);
			}
		}
	}

	/**
	 * Indexes, once per instance, which workspace projects own each component or event name.
	 * Ownership is taken from the names of the folders under Components and Events in projects
	 * with one of three unit natures. It also records the ambiguous names and the extra owner
	 * projects that doCheck offers to have closed.
	 */
	private static final class DuplicatedComponentsFinder {

		private static enum Status {
			AMBIGUOUS, UNKNOWN, OK
		}

		/**
		 * Stays null until the first find call builds it, so the index reflects the workspace at
		 * that moment and is not refreshed.
		 */
		private Map<String, Collection<IProject>> projectsByComp;
		private final Collection<String> fAmbiguousComponents = Sets.newHashSet();
		private final Collection<IProject> fProjectsToClose = Sets.newHashSet();

		/**
		 * Returns the owning projects, or null for a name no project defines, because the
		 * Multimap's asMap view returns null for absent keys. Failures listing a folder are logged
		 * and that folder's names are skipped.
		 */
		private Collection<IProject> find(String componentQualifiedName) {
			if (projectsByComp == null) {
				Multimap<String, IProject> multimap = HashMultimap.create();
				for (final IProject prj : Workspaces.getRoot().getProjects()) {
					if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.wrunitsnature")
							|| ProjectNatures.hasNature(prj, "com.cyderex.ide.units.webcomponentsnature")
							|| ProjectNatures.hasNature(prj, "com.cyderex.ide.units.mobilecomponentsnature")) {
						IFolder componentsFolder = prj.getFolder("Components");
						if (componentsFolder.isAccessible()) {
							try {
								for (IResource child : componentsFolder.members()) {
									if (child instanceof IFolder) {
										multimap.put(child.getName(), prj);
									}
								}
							} catch (CoreException e) {
								Logs.logError(e, WRUIPlugin.getDefault().getBundle());
							}
						}
						IFolder eventsFolder = prj.getFolder("Events");
						if (eventsFolder.isAccessible()) {
							try {
								for (IResource child : eventsFolder.members()) {
									if (child instanceof IFolder) {
										multimap.put(child.getName(), prj);
									}
								}
							} catch (CoreException e) {
								Logs.logError(e, WRUIPlugin.getDefault().getBundle());
							}
						}
					}
				}
				projectsByComp = multimap.asMap();
			}
			return projectsByComp.get(componentQualifiedName);
		}

		/**
		 * With null references, the first owner in the set's iteration order counts as chosen and
		 * the others as extras. Otherwise owners outside the references are extras, and UNKNOWN
		 * comes back when no owner is referenced. Example: owners {P1, P2} and references [P1]
		 * give AMBIGUOUS with P2 to close; references [P1, P2] give OK.
		 */
		private Status test(String qualifiedName, IProject[] referencedProjects) {
			Collection<IProject> ownerProjects = find(qualifiedName);
			if (ownerProjects != null) {
				if (!ownerProjects.isEmpty()) {
					Collection<IProject> prjs = Sets.newHashSet();
					if (referencedProjects == null) {
						boolean first = true;
						for (IProject prj : ownerProjects) {
							if (first) {
								first = false;
								continue;
							}
							prjs.add(prj);
						}
					} else {
						boolean found = false;
						for (IProject prj : ownerProjects) {
							if (ArrayUtils.contains(referencedProjects, prj)) {
								found = true;
							} else {
								prjs.add(prj);
							}
						}
						if (!found) {
							return Status.UNKNOWN;
						}
					}
					if (prjs.isEmpty()) {
						return Status.OK;
					}
					fProjectsToClose.addAll(prjs);
					fAmbiguousComponents.add(qualifiedName);
					return Status.AMBIGUOUS;
				}
			}
			return Status.OK;
		}

		/**
		 * A read-only view over the live set, so it reflects names added later.
		 */
		private Collection<String> getAmbiguousComponents() {
			return Collections.unmodifiableCollection(fAmbiguousComponents);
		}

		private Collection<IProject> getProjectsToClose() {
			return Collections.unmodifiableCollection(fProjectsToClose);
		}
	};

	/**
	 * Marker type placed on the main file to record the user's "Don't ask me again" choice.
	 */
	private static final String DONT_ASK_ME_AGAIN = "com.cyderex.ide.ui.dontAskMeAgainLoosingInformation";

	/**
	 * Walks an element's children recursively. Children of ViewComponents, Operations and Events
	 * are plugin elements: built-in public events and AMBIGUOUS names are skipped, and the rest
	 * are looked up by name. An UNKNOWN status does not skip the lookup. Unresolved tags are
	 * recorded unless listed as removed, and resolved ones have their validation rules checked.
	 */
	private static final void findUnknownPluginComponentTags(final Element elem,
			Set<String> unknownPluginComponentTagSet, Set<String> unknownVRulesTagSet, IProject requiringProject,
			IProject[] referencedProjects, DuplicatedComponentsFinder duplicatedComponentsFinder) {
		String elemTag = elem.getQualifiedName();
		for (Element node : Elements.elements(elem)) {
			String tagNode = node.getQualifiedName();
			if ("ViewComponents".equals(tagNode) || "Operations".equals(tagNode) || "Events".equals(tagNode)) {
				for (Element pluginElement : Elements.elements(node)) {
					String qualifiedName = pluginElement.getQualifiedName();
					if ("Events".equals(tagNode)) {
						if (AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG
								.containsKey(qualifiedName)) {
							continue;
						}
					}
					DuplicatedComponentsFinder.Status status = duplicatedComponentsFinder.test(qualifiedName,
							referencedProjects);
					if (DuplicatedComponentsFinder.Status.AMBIGUOUS == status) {
						continue;
					}
					IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getTypeByName(qualifiedName, //
							referencedProjects, ComponentsProjectType.getSupportedType(requiringProject));
					if (propertyHolder == null) {
						if (!REMOVED_UNIT_TAGS.contains(qualifiedName)) {
							unknownPluginComponentTagSet.add(qualifiedName);
						}
					} else {
						findUnknownVRuleTags(pluginElement, unknownVRulesTagSet, requiringProject, referencedProjects);
					}
				}
			} else if ("WebProject".equals(elemTag) && !"WebModel".equals(tagNode) && !"DomainModel".equals(tagNode)
					|| "DomainModel".equals(tagNode)) {
				if ("DomainModel".equals(tagNode)) {
					for (Element dClass : Elements.elements(node, "Class")) {
						findUnknownVRuleTags(dClass, unknownVRulesTagSet, requiringProject, referencedProjects);
						for (Element attribute : Elements.elements(dClass, "Attribute")) {
							findUnknownVRuleTags(attribute, unknownVRulesTagSet, requiringProject, referencedProjects);
						}
					}
				}
			} else {
				// Precedence groups this as Grid, or CustomLocation, or (parent WebModel and child
				// not a view). Example: a WebModel child named Properties is skipped, while
				// SiteView is walked.
				if ("layout:Grid".equals(tagNode) //
						|| "layout:CustomLocation".equals(tagNode) //
						|| "WebModel".equals(elemTag) //
						&& (!"SiteView".equals(tagNode) //
								&& !"WebView".equals(tagNode) //
								&& !"ServiceView".equals(tagNode) //
								&& !"AppView".equals(tagNode) //
						&& !"ModuleView".equals(tagNode))) {
					continue;
				}
				findUnknownPluginComponentTags(node, unknownPluginComponentTagSet, unknownVRulesTagSet,
						requiringProject, referencedProjects, duplicatedComponentsFinder);
			}
		}
	}

	/**
	 * Returns true when the model folder name is null or the folder is missing, and false for a
	 * null file or any exception. Otherwise it returns true if the saved version is older than the
	 * in-memory one; if not, WRLoadProcessor.forceDirty decides.
	 */
	@Override
	public boolean isDirty(IFileEditorInput fileEditorInput, IModelPersister modelPersister) {
		final IFile file = fileEditorInput.getFile();
		if (file != null) {
			final IProject project = file.getProject();
			final String folderName = modelPersister.getModelFolderName();
			final IFolder folder = folderName != null ? project.getFolder(folderName) : null;
			if (folder != null && folder.exists()) {
				try {
					final IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
					if (file.exists() && rootElement != null) {
						InputStream input = null;
						try {
							input = file.getContents();
							String savedVersion = WebMLModelConverter.getWebMLVersion(new SAXReader().read(input));
							String memoryVersion = WebMLModelConverter
									.getWebMLVersion(((MFElement) rootElement).getDOMElement().getDocument());
							WebMLModelConverter modelConverter = (WebMLModelConverter) MFRegistry
									.getModelConverter("webml");
							if (modelConverter.compareVersions(savedVersion, memoryVersion) < 0) {
								return true;
							}
							return WRLoadProcessor.forceDirty(rootElement, file);
						} finally {
							IOUtils.closeQuietly(input);
						}
					}
				} catch (Exception e) {
					// ignore
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Each entry is "project: path" for plugin types, or "project: rule/sub" for rule
	 * sub-elements, whose name is a reserved qualified name. A null project type gives an empty
	 * set. Unit projects are limited to the referenced ones, but validation rules are all those
	 * the core returns for the type.
	 */
	private static Set<String> getConflictingTags(IProject[] referencedProjects,
			ComponentsProjectType supportedComponentsProjectType) {
		Set<String> set = Sets.newHashSet();
		if (supportedComponentsProjectType == null) {
			return set;
		}
		List<IUnitProject> affectedProjects = UnitsPlugin.getUnitModel(supportedComponentsProjectType).getUnitProjects(
				referencedProjects);
		for (IUnitProject unitProject : affectedProjects) {
			String projectName = unitProject.getExternalName();
			for (ITopPluginType<?, ?, ?> unitType : unitProject.getTopPluginTypes()) {
				String qualifiedName = unitType.getQualifiedName();
				if (WebMLElementHelper.getReservedQualifiedNames().contains(qualifiedName)) {
					set.add(projectName + ": " + unitType.getPathName());
				}
				for (ISubPluginType<?, ?, ?, ?> subUnitType : unitType.getAllSubPluginTypes()) {
					qualifiedName = subUnitType.getQualifiedName();
					if (WebMLElementHelper.getReservedQualifiedNames().contains(qualifiedName)) {
						set.add(projectName + ": " + subUnitType.getPathName());
					}
				}
			}
		}
		Iterable<IValidationRule> validationRules = ComponentsCore.getDefault().getValidationRules(
				supportedComponentsProjectType);
		for (IValidationRule vRule : validationRules) {
			String projectName = vRule.getProject().getName();
			String qualifiedName = vRule.getName();
			if (WebMLElementHelper.getReservedQualifiedNames().contains(qualifiedName)) {
				set.add(projectName + ": " + qualifiedName);
			}
			for (ISubElement subElement : vRule.getSubElementList()) {
				String subQualifiedName = subElement.getElementName();
				if (WebMLElementHelper.getReservedQualifiedNames().contains(subQualifiedName)) {
					set.add(projectName + ": " + qualifiedName + "/" + subQualifiedName);
				}
			}
		}
		return set;
	}

}
