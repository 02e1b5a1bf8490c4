/*
 * Validates one or more IFML project models in an Eclipse background job and turns the results
 * into problem markers on each project file. For each step it parses the temporary project copy
 * with an indexing SAX reader. The reader's document factory adds custom XPath functions. A
 * validator is chosen by application type, and each reported problem is streamed as a Warning
 * element into .Temp~/Warnings.xml beside the project file. That file is read back, a separate
 * workspace job turns its entries into markers, and the file is rewritten pretty-printed. The
 * temporary files named by each Data are deleted after its step, and once every step finishes the
 * Problems view is shown on the UI thread.
 */
package com.cyderex.ide.ui.jobs;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Closer;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.AbstractXMLProblemReporter;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.Problem;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.commons.mf.ui.validation.XMLValidator;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.generator.contributors.AbstractProblemsDetector;
import com.cyderex.generator.contributors.Warning;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.functions.GetSourceDomainClassIdFunction;
import com.cyderex.ide.core.functions.GetTargetDomainClassIdFunction;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.internal.parser.DerivationHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.IfmlValidator;
import com.cyderex.ide.model.validation.mobile.MobileValidator;
import com.cyderex.ide.model.validation.web.WebValidator;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AppViewEditorConfigs;
import com.cyderex.ide.ui.editors.DefinitionsEditorConfigs;
import com.cyderex.ide.ui.editors.DomainModelEditorConfigs;
import com.cyderex.ide.ui.editors.ProjectEditorReferencedProjectsHelper;
import com.cyderex.ide.ui.editors.ProjectFormEditorConfigs;
import com.cyderex.ide.ui.editors.ServiceViewEditorConfigs;
import com.cyderex.ide.ui.editors.SiteViewEditorConfigs;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.std.editparts.StdOutlineEditPartFactory;
import com.cyderex.ide.ui.validation.WRFixFactory;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentWarningPreference;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.AbstractResourceLocator;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.ResourceLocator;
import com.cyderex.model.query.index.DocumentIndexerContentHandler;
import com.cyderex.model.query.index.Index;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.Navigator;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.StringFunction;
import org.xml.sax.XMLReader;

/**
 * Background job that runs its steps in list order, each with an equal share of progress. The job
 * family is the class object itself, so job manager queries by FindProblemsJob.class match every
 * instance.
 */
public final class FindProblemsJob<D extends FindProblemsJob.Data> extends Job {
	/**
	 * Marks the job as user-initiated so the platform shows its progress to the user. A null list
	 * fails with NullPointerException and an empty list with IllegalArgumentException.
	 */
	public FindProblemsJob(String jobName, List<D> steps) {
		super(jobName);
		setUser(true);
		this.steps = steps;
		Preconditions.checkNotNull(steps);
		Preconditions.checkArgument(!steps.isEmpty());
	}

	/**
	 * Held as passed in; the list is not copied here, so changes made by the caller before the job
	 * runs are seen.
	 */
	private final List<D> steps;

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		try {
			SubMonitor sub = SubMonitor.convert(monitor, steps.size());
			sub.setTaskName(getName());
			try {
				for (D data: steps) {
					// Each step gets one tick of a total equal to the number of steps, for example
					// one third of the bar each when there are three steps.
					findProblems(data, sub.newChild(1));
				}
			} finally {
				sub.done();
			}

			// Show the problems view once all steps are done
			Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
			// The job runs off the UI thread, so opening the view is posted to the display thread.
			// VIEW_VISIBLE shows the view without giving it focus, and a PartInitException just
			// leaves it closed.
			asyncDisplay.asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						IWorkbenchPage page = Workbenches.getActivePage();
						if (page != null) {
							page.showView(IPageLayout.ID_PROBLEM_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
						}
					} catch (PartInitException e) {
					}
				}
			});

			return Status.OK_STATUS;
		} catch (JobCanceledException e) {
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Throwable e) {
			return Statuses.getErrorStatus(e, "Unable to find problems", WRUIPlugin.getDefault().getBundle());
		} finally {
			// Closes the caller's monitor on every path, including the error statuses above.
			monitor.done();
		}
	}

	/**
	 * Processes one step on a progress budget of 100: one tick for waiting on builds, one for
	 * deleting the old file, 90 for the validator, three for the extra checks and six for
	 * reporting. The temporary files of the step are deleted in the finally block whatever
	 * happens.
	 */
	private void findProblems(D data, IProgressMonitor monitor) throws CoreException, IOException, DocumentException, InterruptedException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// ensure build process do not interact with Warning.xml file
		MFUIPlugin.waitForBuilds(progress.newChild(1));

		try {
			// Removes the previous Warnings.xml through the workspace API (forced) so a failed run
			// cannot leave stale results to be read back as markers.
			IResource outputWarningsFile = ((Data) data).projectFile.getParent().findMember(new Path(".Temp~/Warnings.xml"));
			if (outputWarningsFile != null && outputWarningsFile.isAccessible() && outputWarningsFile instanceof IFile) {
				outputWarningsFile.delete(true, null);
			}
			progress.worked(1);

			// The context is built before parsing; the parsed root element and index are attached
			// to it once the read completes.
			Context context = createContext(data);
			// Same path as the workspace resource, but written with java.io directly to disk,
			// which is why the resource is refreshed before it is read back. mkdirs creates .Temp~
			// when it does not exist yet.
			final File outputFile = new File(((Data) data).projectFile.getLocation().toFile().getParentFile(), ".Temp~/Warnings.xml");
			outputFile.getParentFile().mkdirs();

			// Set when the validator is canceled; the step then stops after the file is closed but
			// before old markers are deleted, so the existing markers stay.
			boolean validationCanceled = false;
			// Closer closes the writer on every path; rethrow keeps the original exception as the
			// one thrown while close failures are only recorded.
			Closer closer = Closer.create();
			try {
				Writer writer = closer.register(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));

				DocumentFactory documentFactory = new _DocumentFactory();
				DocumentIndexerContentHandler documentIndexerContentHandler = new DocumentIndexerContentHandler(documentFactory);
				// Returning the shared indexing handler makes a single parse build both the dom4j
				// document and an Index of it. The same factory is set so the created elements use
				// its namespaces and XPath functions.
				SAXReader reader = new SAXReader() {
			        protected SAXContentHandler createContentHandler(XMLReader reader) {
			            return documentIndexerContentHandler;
			        }
			    };
				reader.setDocumentFactory(documentFactory);

				Document webProjectDoc = reader.read(((Data) data).tempProjectFile);

				// The index is only complete after reader.read has consumed the whole file.
				Index index = documentIndexerContentHandler.getResult().getIndex();
				context.setProject(webProjectDoc.getRootElement());
				context.setElementRetriever(index);

				// Prepare validator
				IfmlValidator<IFix<?>, ?> validator;
				Collection<IProblemInfo.IType> problemTypes;
				ApplicationType applicationType = context.getProjectType().getApplicationType();
				// Each application type maps to its own validator and list of problem types. An
				// unlisted type throws AssertionError, which run() turns into an error status.
				switch (applicationType) {
				case WEB:
					validator = new WebValidator<>(context, WRFixFactory.INSTANCE);
					problemTypes = WebValidator.getProblemTypes();
					break;
				case WEB_CLIENT:
					validator = new com.cyderex.ide.model.validation.webclient.WebValidator<>(context, WRFixFactory.INSTANCE);
					problemTypes = com.cyderex.ide.model.validation.webclient.WebValidator.getProblemTypes();
					break;
				case MOBILE:
					validator = new MobileValidator(context, WRFixFactory.INSTANCE);
					problemTypes = MobileValidator.getProblemTypes();
					break;
				default:
					throw new AssertionError("Must support all application types");
				}

				ProblemReporter problemReporter = new ProblemReporter(writer);
				IPreferenceStore preferenceStore = WRUIPlugin.getDefault().getPreferenceStore();
				// Reads the severity of every problem type from the preference store under the
				// type's key. A stored value that names no Severity constant makes valueOf throw
				// IllegalArgumentException, so the type's default severity is used instead.
				for (IProblemInfo.IType type: problemTypes) {
					Severity severity;
					try {
						severity = Severity.valueOf(preferenceStore.getString(type.getKey()));
					} catch (IllegalArgumentException e) {
						severity = type.getDefaultSeverity();
					}
					problemReporter.setSeverity(type, severity);
				}

				// The XML declaration and root element are written by hand; ProblemReporter writes
				// only individual Warning elements between them.
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				writer.write("<Warnings>\n");
				try {
					// Run the validator chosen for the application type
					validator.validate(webProjectDoc, problemReporter, progress.newChild(90));

					// check other dependencies: that project are open.
					XMLValidator prjDepValidator = new XMLValidator() {
					};
					// Two extra checks run on the same document: IDECheck on WebProject elements
					// for closed referenced projects, and DerivedElementsCheck on DomainModel
					// elements for derivation queries, which re-reads the temporary project copy.
					prjDepValidator.addCheck(new IDECheck());
					prjDepValidator.addCheck(new DerivedElementsCheck(((Data) data).tempProjectFile));
					prjDepValidator.validate(webProjectDoc, problemReporter, progress.newChild(3));

					// the problems the detectors of the IDE's parts find before generation (the XSD mapping)
					for (Warning warning : AbstractProblemsDetector.detectAll(context)) {
						// Warnings from the detectors are appended after the validator's problems
						// and are always written as non-errors.
						problemReporter.report(warning);
					}

				} catch (OperationCanceledException e) {
					// The closing tag is still written below, so the file stays well-formed even
					// when validation stops early.
					validationCanceled = true;
				}
				writer.write("</Warnings>\n");
				writer.flush();
			} catch (Throwable e) {
				// Any failure while writing propagates out of findProblems after the writer is
				// closed; the finally block of the outer try still deletes the temporary files.
				throw closer.rethrow(e);
			} finally {
				closer.close();
			}
			// On cancel the markers of the previous run are kept and Warnings.xml is left as
			// written.
			if (validationCanceled) {
				return;
			}

			// The file was written outside the workspace, so the parent, the .Temp~ folder and the
			// file are refreshed; without this the resource can be missing or out of sync when its
			// contents are read.
			progress.subTask("Reporting found problems");

			// ensure the Warnings.xml file is properly synchronized with resource tree
			((Data) data).projectFile.getParent().refreshLocal(IResource.DEPTH_ONE, null);
			((Data) data).projectFile.getParent().findMember(".Temp~").refreshLocal(IResource.DEPTH_ONE, null);
			outputWarningsFile = ((Data) data).projectFile.getParent().findMember(new Path(".Temp~/Warnings.xml"));
			outputWarningsFile.refreshLocal(IResource.DEPTH_ONE, null);

			progress.worked(1);

			// Remove old problem markers (to be recreated)
			((Data) data).projectFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);

			// Old markers are deleted before parsing, so if the read fails the project keeps no
			// problem markers from earlier runs.
			Document outputDoc;

			// On a parse failure the raw file text is appended to the exception message for
			// diagnosis; if even that text cannot be read, the read error is logged and the
			// message carries empty content.
			SAXReader saxReader = new SAXReader();
			saxReader.setEncoding("UTF-8");

			InputStream inStream = null;
			outputDoc = null;

			try {
				inStream = ((IFile) outputWarningsFile).getContents();
				outputDoc = saxReader.read(inStream);
			} catch (DocumentException e) {
				String content = "";
				try {
					content = Workspaces.asCharSource((IFile) outputWarningsFile).read();
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
				throw new DocumentException(e.getLocalizedMessage()+": "+outputWarningsFile+":\n"+content, e);
			} finally {
				IOUtils.closeQuietly(inStream);
			}


			// When no Warning elements are found no marker job is scheduled, and the project ends
			// up with no problem markers because the old ones were already deleted.
			final List<Element> warnings = Elements.selectElements(outputDoc, "Warnings/Warning");
			if (!warnings.isEmpty()) {
				// The model is loaded on this thread so the marker job only has to resolve XPaths
				// against it.
				final IMFRootElement rootElement = MFPlugin.getModelOrCreate(((Data) data).projectFile, "webml");

				// Markers are created in a separate WorkspaceJob holding the marker rule for the
				// project file, so it is serialized with other marker changes on that file. It
				// runs after this method returns, possibly after the Problems view has been
				// opened.
				WorkspaceJob markersJob = new WorkspaceJob("CydeRex problems marker updater job") {

					@Override
					public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
						createMarkers(data, warnings, rootElement, monitor);

						return new Status(IStatus.OK, "com.cyderex.ide.ui", IStatus.OK, "", null);
					}
				};
				markersJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(((Data) data).projectFile));
				markersJob.schedule();
			}
			// Rewrites the file pretty-printed. With the maximum allowed character set to 127,
			// every non-ASCII character is written as a character reference, for example é becomes
			// &#233;, so the stored file is plain ASCII. setContents forces the write and keeps
			// local history.
			StringWriter sw = new StringWriter();
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(sw, outFormat);
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(outputDoc);
			xmlWriter.flush();
			xmlWriter.close();
			((IFile) outputWarningsFile).setContents(IOUtils.toInputStream(sw.toString(), "UTF-8"), true, true, null);

			progress.worked(5);
		} finally {
			// delete temporary project that will no longer be available.
			if (((Data) data).tempProjectFile != null) {
				((Data) data).tempProjectFile.delete();
			}
			// The temporary database configuration file is removed together with the project copy,
			// even though only the copy is read in this method.
			if (((Data) data).tempDBConfigFile != null) {
				((Data) data).tempDBConfigFile.delete();
			}
		}
	}

	/**
	 * Builds the validation context for one step. An enterprise project directory is looked up
	 * only for data model, web model and module natures, and only when the sub-project is not
	 * shared; any failure in that lookup is logged and treated as having no enterprise directory.
	 * Component plugins come from the referenced projects, and styles are added unless the project
	 * has a data model, data service or business modeling nature.
	 */
	private Context createContext(D data) throws IOException {
		File enterpriseProjectDir = null;

		IProject project = ((Data) data).projectFile.getProject();
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
			try {
				IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
				// A missing sub-project throws here, is caught below and logged, so the context is
				// then built without an enterprise directory.
				Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
				if (!epSubProject.isShared()) {
					IProject ep = epSubProject.getRelativeEnterpriseProject().getProject();
					if (ep != null && ep.isAccessible()) {
						enterpriseProjectDir = ep.getLocation().toFile();
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}

		ProjectType projectType;
		try {
			// Whether an enterprise directory was found changes the computed project type. A
			// CoreException here is rethrown unchecked and reaches run() as an error status.
			projectType = WRContext.getProjectType(((Data) data).projectFile.getProject(), enterpriseProjectDir != null);
		} catch (CoreException e) {
			throw Throwables.propagate(e);
		}
		Context.Builder builder = Context.builder(projectType, ((Data) data).projectFile.getLocation().toFile().getParentFile());
		if (enterpriseProjectDir != null) {
			builder.enterpriseProjectDir(enterpriseProjectDir);
		}
		
		final File uiPluginDir = Bundles.getDirectory(Platform.getBundle("com.cyderex.ide.ui"));

		// Resolves resource paths against the directory of the com.cyderex.ide.ui bundle.
		ResourceLocator resourceLocator = new AbstractResourceLocator() {
			// Resolves a path relative to the directory of the com.cyderex.ide.ui bundle, so
			// "BuiltinStyle" becomes that directory plus /BuiltinStyle. A malformed URL is
			// rethrown unchecked.
			@Override
			public URL locateResource(String path) {
				try {
					return new File(uiPluginDir, path).toURI().toURL();
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
		};
		builder.resourceLocator(resourceLocator);

		// Mobile component projects also get the type's builtin component directory and a single
		// target platform named "unknown".
		if (type == ComponentsProjectType.MOBILE) {
			builder.addComponentsPlugin(type.getBuiltinDirectory());
			builder.targetPlatforms(new String[] { "unknown" });
		}

		// A null type means the project supports no component type, so no component plugins are
		// added at all.
		if (type != null) {
			for (String absolutePath: UnitsPlugin.getUnitModel(type).getAbsolutePaths(((Data) data).referencedProjects)) {
				builder.addComponentsPlugin(new File(absolutePath));
			}
		}

		if (!ProjectNatures.hasNature(((Data) data).projectFile.getProject(), "com.cyderex.ide.DataModelNature")
				&& !ProjectNatures.hasNature(((Data) data).projectFile.getProject(), "com.cyderex.ide.DataServiceNature")
				&& !ProjectNatures.hasNature(((Data) data).projectFile.getProject(), "com.cyderex.bpm.businessmodelingnature")) {

			String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(((Data) data).projectFile.getProject());

			// Picks the builtin style directory by style nature. The web style nature only logs an
			// error and adds no builtin style, while any other nature, null included, throws a
			// RuntimeException that fails the step.
			if ("com.cyderex.ide.styles.wrstylenature".equals(styleNatureId)) {
				builder.addStylePlugin("BUILTIN", resourceLocator.locateResourceFile("MVC/BuiltinStyle"));
			} else if ("com.cyderex.ide.styles.mobilestylenature".equals(styleNatureId)) {
				builder.addStylePlugin("BUILTIN", resourceLocator.locateResourceFile("BuiltinStyle"));
			} else if ("com.cyderex.ide.styles.webstylenature".equals(styleNatureId)) {
				// No builtin style is available for this nature
				Logs.logError("Missing builtin style");
			} else {
				throw new RuntimeException("Unsupported style nature " + styleNatureId);
			}

			// Style plugins from the referenced projects are added after the builtin one, each
			// under its own name.
			for (IStyleModel.StyleInfo styleInfo: StylesPlugin.getStyleModel().getStyleInfos(styleNatureId, ((Data) data).referencedProjects)) {
				builder.addStylePlugin(styleInfo.name, new File(styleInfo.absolutePath));
			}
			try {
				// A failure to get the styling profile is logged and the context is built without
				// one.
				String nature = CydeRexNatures.getSupportedStyleProjectNature(project);
				builder.stylingProfile(StylesPlugin.getStylingProfile(nature));
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}

		return builder.build();
	}

	/**
	 * Runs inside the marker job. It first maps each unit warning key of the referenced component
	 * projects to a marker severity: ERROR and WARNING map to the marker constants, and IGNORE
	 * maps to -1. Only the first preference seen for each key is used. setDefault registers the
	 * unit's own severity, so getString returns the user's choice or that default. Any other
	 * stored value leaves the key unmapped.
	 */
	private static void createMarkers(final Data data, List<Element> warnings, IMFRootElement rootElement, IProgressMonitor monitor) throws CoreException {
		IProject project = data.projectFile.getProject();
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);

		Map<String, Integer> severityWarningMap = Maps.newHashMap();
		IPreferenceStore preferenceStore = WRUIPlugin.getDefault().getPreferenceStore();
		Set<String> unitWarningKeys = new HashSet<String>();
		if (type != null) {
			for (IUnitProject unitProject: UnitsPlugin.getUnitModel(type).getUnitProjects(data.referencedProjects)) {
				for (ComponentWarningPreference pref : unitProject.getWarningPreferences()) {
					if (!unitWarningKeys.contains(pref.getKey())) {
						unitWarningKeys.add(pref.getKey());
						preferenceStore.setDefault(pref.getKey(), pref.getSeverity().name());
						String sev = preferenceStore.getString(pref.getKey());
						Integer severity = null;
						if (Severity.ERROR.toString().equals(sev)) {
							severity = IMarker.SEVERITY_ERROR;
						} else if (Severity.WARNING.toString().equals(sev)) {
							severity = IMarker.SEVERITY_WARNING;
						} else if (Severity.IGNORE.toString().equals(sev)) {
							severity = -1;
						}
						if (severity != null) {
							severityWarningMap.put(pref.getKey(), severity);
						}
					}
				}
			}
		}

		// Stops at the next warning once the monitor is canceled; markers already created stay in
		// place.
		for (Iterator<Element> i = warnings.iterator(); i.hasNext() && !monitor.isCanceled();) {
			try {
				Element warning = i.next();
				// Warnings whose xpath does not resolve in the model, or whose element belongs to
				// another project, produce no marker.
				IMFElement elementWithProblem = rootElement.selectSingleElement(warning.valueOf("@xpath"));
				if (elementWithProblem == null || EnterpriseCore.belongsToOtherProject(elementWithProblem)) {
					continue;
				}

				// A severity configured for the key overrides the error flag written by the
				// reporter. Without one, error="true" gives an error marker and any other value a
				// warning. A key set to IGNORE maps to -1, which is logged and skipped, so no
				// marker is created.
				String key = warning.attributeValue("key", "");
				Integer severity = severityWarningMap.get(key);
				if (severity == null) {
					if ("true".equals(warning.attributeValue("error"))) {
						severity = IMarker.SEVERITY_ERROR;
					} else {
						severity = IMarker.SEVERITY_WARNING;
					}
				}

				if (severity < 0) {
					Logs.logError("Unexpected severity " + warning.asXML(), WRUIPlugin.getDefault().getBundle());
					continue;
				}

				// FIX_LOCATIONS keeps the XPath of the element with the problem, while LOCATIONS
				// and the marker name use the element chosen for selection in an editor tree; the
				// line number is always 0.
				IMarker marker = data.projectFile.createMarker("com.cyderex.ide.core.problem");
				marker.setAttribute(IMarker.SEVERITY, severity);
				marker.setAttribute("key", key);
				marker.setAttribute(IMarker.LINE_NUMBER, 0);
				marker.setAttribute("PROPERTY_TAB_ID", warning.attributeValue("tab"));
				marker.setAttribute("FIX_LOCATIONS", elementWithProblem.getXPath());
				marker.setAttribute(IMarker.MESSAGE, warning.valueOf("string(Message)"));

				IMFElement elementToSelect = computeElementToSelect(elementWithProblem);
				marker.setAttribute("LOCATIONS", elementToSelect.getXPath());
				marker.setAttribute("org.eclipse.ui.views.markers.name", WebMLElementLabelProvider.INSTANCE.getText(elementToSelect, project));

				// copy the serialized fixes into marker attributes
				try {
					// Resolution indexes start at 1 and advance only for non-empty fixes, so they
					// have no gaps: resolutions "A", "" and "B" are stored as wrresolution.1 = A
					// and wrresolution.2 = B.
					int resolutionIndex = 1;
					for (Iterator<?> j = warning.elementIterator("Resolution"); j.hasNext();) {
						Element resolution = (Element) j.next();
						String serializedFix = resolution.valueOf("string(.)");
						if (!Strings.isNullOrEmpty(serializedFix)) {
							marker.setAttribute("wrresolution." + resolutionIndex,
									serializedFix);
							resolutionIndex++;
						}
					}
				} catch (Exception exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					// avoid leaving trash in problem attributes
					Collection<String> attrToRemove = new HashSet<String>();
					// After a failure every wrresolution.* attribute is removed, so the marker
					// carries either all fixes or none. Keys are collected first and then cleared
					// by setting them to null, which deletes a marker attribute.
					for (@SuppressWarnings("rawtypes") Map.Entry attr: marker.getAttributes().entrySet()) {
						String k = attr.getKey().toString();
						if (k.startsWith("wrresolution.")) {
							attrToRemove.add(k);
						}
					}
					for (String k: attrToRemove) {
						marker.setAttribute(k, null);
					}
				}
			} catch (Exception exception) {
				// A failure on one warning is logged and the loop moves on to the next.
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		} // for
	}

	/**
	 * Walks up from the element to the first ancestor, itself included, whose public type is a key
	 * of any editor or outline tree-node configuration, meaning an element that can be shown and
	 * selected there. When no ancestor qualifies, the original element is returned.
	 */
	private static IMFElement computeElementToSelect(IMFElement element) {
		IMFElement e = element;
		while (e != null) {
			Set<?>[] keys = { ProjectFormEditorConfigs.TREE_NODE_CONFIGS.keySet(), DomainModelEditorConfigs.TREE_NODE_CONFIGS.keySet(),
					SiteViewEditorConfigs.TREE_NODE_CONFIGS.keySet(), ServiceViewEditorConfigs.TREE_NODE_CONFIGS.keySet(),
					DefinitionsEditorConfigs.TREE_NODE_CONFIGS.keySet(), AppViewEditorConfigs.TREE_NODE_CONFIGS.keySet(),
					GrSysOutlineEditPartFactory.TREE_NODE_CONFIG_KEYS, StdOutlineEditPartFactory.TREE_NODE_CONFIG_KEYS };
			for (Set<?> set: keys) {
				if (set.contains(e.getPublicType())) {
					return e;
				}
			}
			e = e.getParentElement();
		}
		return element;
	}

	/**
	 * Java-serializes the fix and encodes the bytes as standard base64, so the result can be
	 * stored as XML text and as a marker attribute string. A fix that is not Serializable fails
	 * with an IOException from writeObject.
	 */
	private static final String serializeFix(IFix<?> fix) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(fix);
			objectOutputStream.flush();
			return BaseEncoding.base64().encode(byteArrayOutputStream.toByteArray());
		} finally {
			Closeables2.closeQuietly(objectOutputStream);
			Closeables2.closeQuietly(byteArrayOutputStream);
		}
	}

	/**
	 * XPath id() function backed by the _Cache id index instead of DTD-declared IDs; exactly one
	 * argument is accepted, otherwise FunctionCallException is thrown.
	 */
	private static final class IdFunction implements Function {
		private final _Cache cache;

		public IdFunction(_Cache cache) {
			this.cache = Preconditions.checkNotNull(cache);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public final Object call(org.jaxen.Context context, List args) throws FunctionCallException {
			if (args.size() == 1) {
				return evaluate(context.getNodeSet(), args.get(0), context.getNavigator());
			}
			throw new FunctionCallException("id() requires one argument");
		}

		/**
		 * Only the first context node is used to find the document, and an empty context gives an
		 * empty list. A node-set argument is resolved node by node and the results concatenated,
		 * so nodes with string values "a b" and "c" yield the elements for a, b and c. Any other
		 * argument is converted to its string value and split by the cache.
		 */
		private final List<Element> evaluate(List<?> contextNodes, Object arg, Navigator nav) {
			if (contextNodes.isEmpty()) {
				return Collections.<Element>emptyList();
			}

			Object contextNode = contextNodes.get(0);

			if (arg instanceof List) {
				List<Element> nodes = new ArrayList<Element>();
				for (Object node: (List<?>) arg) {
					String id = StringFunction.evaluate(node, nav);
					nodes.addAll(evaluate(contextNodes, id, nav));
				}
				return nodes;
			}

			Document doc = (Document) nav.getDocumentNode(contextNode);
			if (doc == null) {
				return Collections.<Element>emptyList();
			}
			String ids = StringFunction.evaluate(arg, nav);
			return cache.getElementsById(doc, ids);
		}
	}


	/**
	 * Checks derivation queries of DomainModel elements. It re-reads the temporary project copy
	 * through the webml persister to get typed model elements, validates every Class, Attribute
	 * and association role that has a derivationQuery, and attaches each problem to the DOM
	 * element with the same id.
	 */
	public static final class DerivedElementsCheck extends AbstractXMLCheck {
		private final File fTempFile;
		/**
		 * Built on first use from the first DomainModel element checked and reused afterwards by
		 * this check instance.
		 */
		private Map<String, Element> fElementsById;

		private DerivedElementsCheck(File tempFile) {
			super(ImmutableSet.of(QName.get("DomainModel")));
			this.fTempFile = Preconditions.checkNotNull(tempFile);
		}

		@Override
		protected void doCheck(Element domainModel) {
			try {
				IMFRootElement model;
				// The temporary file is parsed again on every doCheck call and the stream closed
				// by try-with-resources.
				try (InputStream tempIn = new FileInputStream(fTempFile)) {
					model = MFRegistry.getModelPersister("webml").readModel(tempIn, null);
				}
				for (String tag: new String[] { "Class", "Attribute", "AssociationRole1", "AssociationRole2" }) {
					for (IMFElement elem: model.getElementsByQualifiedName(tag)) {
						String derivationQuery = elem.valueOf("@derivationQuery");
						if (!Strings.isNullOrEmpty(derivationQuery)) {
							String extraMsg = validateDerivationQuery(elem);
							if (!Strings.isNullOrEmpty(extraMsg)) {
								String elementId = elem.valueOf("@id");
								Map<String, Element> elementsById = getElementsByIdMap(domainModel);
								Element targetElement = elementsById.get(elementId);
								String msg = "Invalid derivation query: " + extraMsg;
								createProblem(DomainProblem.DERIVATION_INCONSISTENCY, msg).addTo(targetElement);
							}
						}
					}
				}
			} catch (Throwable exception) {
				// Errors and runtime exceptions are rethrown as they are; checked ones are wrapped
				// in a RuntimeException.
				throw Throwables.propagate(exception);
			}
		}

		/**
		 * The map is filled by a pre-order walk, so when two elements share an id the later one in
		 * document order wins; the result is wrapped unmodifiable.
		 */
		private Map<String, Element> getElementsByIdMap(Element domainModel) {
			if (fElementsById == null) {
				Map<String, Element> map = Maps.newHashMap();
				fillElementsByIdMap(domainModel, map);
				fElementsById = Collections.unmodifiableMap(map);
			}
			return fElementsById;
		}

		private static void fillElementsByIdMap(Element input, Map<String, Element> map) {
			String id = input.attributeValue("id");
			if (!Strings.isNullOrEmpty(id)) {
				map.put(id, input);
			}
			for (Element child: Elements.elements(input)) {
				fillElementsByIdMap(child, map);
			}
		}

		/**
		 * Returns null when every id the query depends on resolves in the model, otherwise a
		 * message naming one missing id; with dependencies {"att1"} and no such element the result
		 * is "Missing element with id 'att1'". Any exception becomes its message, and a
		 * DerivationException is unwrapped to its cause's message when the cause is an Exception.
		 */
		public static final String validateDerivationQuery(IMFElement element) {
			try {
				for (String id: getDependantElements(element)) {
					if (element.getElementById(id) == null) {
						return "Missing element with id '" + id + "'";
					}
				}
				return null;
			} catch (Exception e) {
				Exception cause = e;
				if (cause instanceof DerivationException) {
					Throwable inner = ((DerivationException) cause).getCause();
					if (inner instanceof Exception) {
						cause = (Exception) inner;
					}
				}
				return cause.getMessage();
			}
		}

		/**
		 * Collects the ids the derivation query of an attribute, class or association role depends
		 * on; an association combines both of its roles. Other element types throw, which
		 * validateDerivationQuery turns into the returned message.
		 */
		private static Set<String> getDependantElements(IMFElement element) throws DerivationException {
			Set<String> result = Sets.newHashSet();
			if (element instanceof IAttribute) {
				result.addAll(DerivationHelper.getDependantElements((IAttribute) element));
			} else if (element instanceof IDomainClass) {
				result.addAll(DerivationHelper.getDependantElements((IDomainClass) element));
			} else if (element instanceof IAssociationRole) {
				result.addAll(DerivationHelper.getDependantElements((IAssociationRole) element));
			} else if (element instanceof IAssociation) {
				result.addAll(getDependantElements(((IAssociation) element).getAssociationRole1()));
				result.addAll(getDependantElements(((IAssociation) element).getAssociationRole2()));
			} else {
				throw new RuntimeException("Unexpected element " + element);
			}
			return result;
		}
	}

	/**
	 * Document factory for the validation parse. It registers the BPM, layout, mapping, temp and
	 * XSD namespace prefixes for XPath, and gives every XPath it creates a function context with
	 * id, get-source-class-id and get-target-class-id. The inherited namespace map may be null, so
	 * a new one is created in that case.
	 */
	private static final class _DocumentFactory extends DocumentFactory {
		private static final long serialVersionUID = 1976203770965310275L;
		private FunctionContext functionContext;
		/**
		 * Shared by all XPaths of this factory, so its id index covers the one document parsed
		 * with it; findProblems creates a new factory per step.
		 */
		private final _Cache cache = new _Cache();

		public _DocumentFactory() {
			super();
			Map<String,String> nsURIs = getXPathNamespaceURIs();
			if (nsURIs == null) {
				nsURIs = Maps.newHashMap();
			}
			nsURIs.put(Constants.BPM_NS.getPrefix(), Constants.BPM_NS.getURI());
			nsURIs.put(Constants.LAYOUT_NS.getPrefix(), Constants.LAYOUT_NS.getURI());
			nsURIs.put(Constants.MAPPING_NS.getPrefix(), Constants.MAPPING_NS.getURI());
			nsURIs.put(Constants.TEMP_NS.getPrefix(), Constants.TEMP_NS.getURI());
			nsURIs.put(Constants.XSD_NS.getPrefix(), Constants.XSD_NS.getURI());
			setXPathNamespaceURIs(nsURIs);
		}

		/**
		 * Built once on first use and then shared by every XPath this factory creates.
		 */
		private FunctionContext getFunctionContext(){
			if (functionContext == null) {
				XPathFunctionContext funcCtx = new XPathFunctionContext();
				funcCtx.registerFunction(null, "id", new IdFunction(cache));
				funcCtx.registerFunction(null, "get-source-class-id", new GetSourceDomainClassIdFunction());
				funcCtx.registerFunction(null, "get-target-class-id", new GetTargetDomainClassIdFunction());
				functionContext = Preconditions.checkNotNull(funcCtx);
			}
			return functionContext;
		}

		@Override
		public XPath createXPath(String xpathExpression) throws InvalidXPathException {
			XPath xpath = super.createXPath(xpathExpression);
			xpath.setFunctionContext(getFunctionContext());
			return xpath;
		}

		@Override
		public XPath createXPath(String xpathExpression, VariableContext variableContext) {
			XPath xpath = super.createXPath(xpathExpression, variableContext);
			xpath.setFunctionContext(getFunctionContext());
			return xpath;
		}
	}

	/**
	 * Writes each reported problem immediately as a Warning element, carrying key, error flag,
	 * optional xpath and tab, message text and base64 resolutions. Only the element itself is
	 * written, so the surrounding declaration and root element come from findProblems.
	 */
	private static class ProblemReporter extends AbstractXMLProblemReporter {
		ProblemReporter(Writer writer) {
			Preconditions.checkNotNull(writer);
			xmlWriter = new XMLWriter(writer);
		}

		private final XMLWriter xmlWriter;

		@Override
		protected void reportProblem(Problem problem, Severity severity, Optional<Location> location) {
			// Problems whose severity is IGNORE leave no trace in the file.
			if (severity == Severity.IGNORE) {
				return;
			}

			Element warningEl = new DefaultElement("Warning");
			warningEl.addAttribute("key", problem.getType().getKey());
			if (severity == Severity.ERROR) {
				warningEl.addAttribute("error", "true");
			} else {
				warningEl.addAttribute("error", "false");
			}
			// Without a location the Warning has no xpath or tab attribute.
			if (location.isPresent()) {
				warningEl.addAttribute("xpath", location.get().getXPath());
				if (location.get().getPropertyTabId().isPresent()) {
					warningEl.addAttribute("tab", location.get().getPropertyTabId().get());
				}
			}
			warningEl.addElement("Message").addText(problem.getMessage());

			// Only fixes for IFML element types are kept. A fix that fails to serialize, or
			// serializes to an empty string, is logged and dropped while the problem itself is
			// still written.
			for (IFix<?> fix: problem.getInfo().getFixes()) {
				if (!IWebMLElement.class.isAssignableFrom(fix.getElementType())) {
					Logs.logWarning("Ignoring fix that is not suitable for IFML elements: " + fix, WRCorePlugin.getDefault().getBundle());
					continue;
				}
				String serializedFix = null;
				try {
					serializedFix = serializeFix(fix);
					Preconditions.checkState(!Strings.isNullOrEmpty(serializedFix));
				} catch (Exception e) {
					Logs.logError(e, WRCorePlugin.getDefault().getBundle());
					// The problem is reported but the fix is ignored.
					continue;
				}
				warningEl.addElement("Resolution").addText(serializedFix);
			}

			// A write failure is logged and only this problem is lost; validation continues.
			try {
				xmlWriter.write(warningEl);
			} catch (IOException e) {
				Logs.logError(e, "Error writing problem to file", WRCorePlugin.getDefault().getBundle());
			}
		}

		/** Writes a detector's warning; each of its resolutions is the fix changing its attribute. */
		void report(Warning warning) {
			// Detector warnings are always written with error="false", and their messages are
			// joined with single spaces, so ["A", "B"] gives "A B". If any resolution fails to
			// serialize, the IOException skips the write and the whole warning is lost.
			Element warningEl = new DefaultElement("Warning");
			warningEl.addAttribute("key", warning.getKey());
			warningEl.addAttribute("error", "false");
			warningEl.addAttribute("xpath", warning.getXPath());
			warningEl.addElement("Message").addText(String.join(" ", warning.getMessages()));
			try {
				for (Warning.Resolution resolution : warning.getResolutions()) {
					warningEl.addElement("Resolution").addText(serializeFix(
							WRFixFactory.INSTANCE.changeAttribute(resolution.label, resolution.attribute, resolution.value)));
				}
				xmlWriter.write(warningEl);
			} catch (IOException e) {
				Logs.logError(e, "Error writing problem to file", WRCorePlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Id index over one document, built on the first lookup by a pre-order walk. A duplicate id in
	 * the document throws IllegalStateException during the build, and a later lookup for a
	 * different document throws IllegalArgumentException.
	 */
	private static final class _Cache {
		private Document fDoc;

		private void ensureInitialized(Document doc) {
			if (fDoc != null) {
				Preconditions.checkArgument(fDoc == doc);
			} else {
				process(doc.getRootElement());
				fDoc = doc;
			}
		}

		private final Map<String, Element> elementsById = Maps.newHashMap();

		private void process(Element element) {
			String id = element.attributeValue("id");
			if (id != null) {
				Preconditions.checkState(!elementsById.containsKey(id));
				elementsById.put(id, element);
			}

			for (Element child: Elements.elements(element)) {
				process(child);
			}
		}

		/**
		 * Splits the ids on whitespace and returns the known elements in token order, skipping
		 * unknown ids; with only a and b indexed, "a  b\tz" yields [a, b], and a repeated id is
		 * returned once per occurrence.
		 */
		public List<Element> getElementsById(Document doc, String ids) {
			ensureInitialized(doc);

			List<Element> elems = Lists.newArrayList();
			StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
			while (tokenizer.hasMoreTokens()) {
				String id = tokenizer.nextToken();
				Element elem = elementsById.get(id);
				if (elem != null) {
					elems.add(elem);
				}
			}

			return elems;
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		return FindProblemsJob.class.equals(family);
	}

	/**
	 * Per-step input: the workspace project file, the temporary project copy and database
	 * configuration file, which are deleted after the step, and the referenced projects used to
	 * find component and style plugins. The three files are required; a null one throws
	 * NullPointerException.
	 */
	public static abstract class Data {
		public Data(IFile projectFile, File tempProjectFile, File tempDBConfigFile,
				IProject[] referencedProjects, Map<String, Set<String>> idsByFinalIdMap) {
			this.projectFile = Preconditions.checkNotNull(projectFile);
			this.tempProjectFile = Preconditions.checkNotNull(tempProjectFile);
			this.tempDBConfigFile = Preconditions.checkNotNull(tempDBConfigFile);
			this.referencedProjects = referencedProjects;
		}

		private final IFile projectFile;
		private final File tempProjectFile;
		private final File tempDBConfigFile;
		private final IProject[] referencedProjects;
	}

	/**
	 * For WebProject elements with enableProjectDependencies="true", reports each
	 * ReferencedProject whose named workspace project is not open. The label falls back from the
	 * nature's label to the nature id and then to "Project", so nature id x with no label and name
	 * Core gives "x 'Core' not found in workspace".
	 */
	private static final class IDECheck extends AbstractXMLCheck {
		public IDECheck() {
			super(ImmutableSet.of(QName.get("WebProject")));
		}

		@Override
		protected void doCheck(Element element) {
			if (!"true".equals(element.attributeValue("enableProjectDependencies"))) {
				return; // Nothing to check
			}

			for (Element referencedProjectElement: Elements.elements(element, "ReferencedProject")) {
				String prjName = referencedProjectElement.attributeValue("name");
				ProjectEditorReferencedProjectsHelper.ProjectStatus prjStatus = ProjectEditorReferencedProjectsHelper.getProjectStatus(prjName);
				if (prjStatus.isOpen) {
					continue;
				}
				String natureId = referencedProjectElement.attributeValue("natureId");
				String natureLabel = CydeRexNatures.getProjectNatureLabel(natureId);
				if (Strings.isNullOrEmpty(natureLabel)) {
					natureLabel = natureId;
				}
				if (Strings.isNullOrEmpty(natureLabel)) {
					natureLabel = "Project";
				}
				createProblem(DependencyProblem.REFERENCED_PROJECT, natureLabel + " '" + prjName + "' not found in workspace").add();
			}
		}
	}
}
