/*
 * Keeps one cached sub-project state object per workspace project and drops it when that project's
 * model changes, and also offers static helpers that rule on model elements across enterprise
 * projects. getDefault returns the singleton, which registers a POST_CHANGE resource listener only
 * while enterprise modelling is enabled. The listener collects projects whose Model folder files
 * changed, or that were opened, closed or removed, and passes them to invalidate. invalidate takes
 * the entry out of the cache, disposes it and tells the validation listeners, and getEPSubProject
 * builds a new entry on the next request. The static helpers decide which element types a project
 * nature may hold, find an element's owner project through ownerProjectId and ownerProjectName
 * attributes, filter attribute writes and visibility, read the sub-project list from Model.wr and
 * build fake model documents from Groovy templates.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.resources.ResourceChangeListenerTester;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.IPropertiesValidator;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.WebMLModelConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class EnterpriseCore {
	/**
	 * Maps each public element type to the nature ids of projects that may not contain it. It is
	 * filled once in the static block and read by both canBeContainedBy overloads, and a type with
	 * no entry is allowed in any nature.
	 */
	private static final ImmutableSetMultimap<Class<? extends IMFElement>, String> UNSUPPORTED_NATURES_BY_PUBLIC_TYPE;
	/**
	 * Created lazily by getDefault and never replaced afterwards.
	 */
	private static EnterpriseCore instance;
	/**
	 * Puts one entry per nature id into the builder. A null or empty id array fails the
	 * preconditions, so each registered type has at least one nature, and a repeated id keeps one
	 * copy because the map holds sets.
	 */
	private static final void registerUnsupported(final ImmutableSetMultimap.Builder<Class<? extends IMFElement>, String> builder, final Class<? extends IMFElement> publicType, final String... unsupportedNatureIds) {
		Preconditions.checkNotNull(unsupportedNatureIds);
		Preconditions.checkArgument(unsupportedNatureIds.length > 0);
		for (final String unsupportedNatureId : unsupportedNatureIds) {
			builder.put(publicType, unsupportedNatureId);
		}
	}
	
	static {
		final ImmutableSetMultimap.Builder<Class<? extends IMFElement>, String> builder = ImmutableSetMultimap.builder();
		// Example: IReferencedProject is barred from data model, web model and module projects, so
		// canBeContainedBy(IReferencedProject.class, "com.cyderex.ide.EnterpriseNature") is true,
		// while the same call with the data model nature is false.
		registerUnsupported(builder, IReferencedProject.class, "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, ILocale.class, "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, IBundleKey.class, "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, IRunningProfile.class, "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, ISubType.class, "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, ISMTPServer.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, ICookieStorageProvider.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IWebServiceProvider.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IServiceDataProvider.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IXsdProvider.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IContextParameter.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IConditionExpression.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, IDomainModel.class, "com.cyderex.ide.EnterpriseNature");
		registerUnsupported(builder, IDatabase.class, "com.cyderex.ide.EnterpriseNature");
		registerUnsupported(builder, IBPMResources.class, "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, IWebModel.class, "com.cyderex.ide.DataModelNature");
		registerUnsupported(builder, ISiteView.class, "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, IServiceView.class, "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.ModuleNature");
		registerUnsupported(builder, IModuleView.class, "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature");
		// The built multimap is immutable, so the lookups need no locking after class
		// initialization.
		UNSUPPORTED_NATURES_BY_PUBLIC_TYPE = builder.build();
	}
	
    public static final String ENTERPRISE_PROJECT_ATTRIBUTE_NAME =
                                       "enterpriseProject";
    public static final String ENTERPRISE_PROJECT_ID_ATTRIBUTE_NAME =
                                       "projectId";
    public static final String OWNER_PROJECT_ID_ATTRIBUTE_NAME =
            "ownerProjectId";
    public static final String OWNER_PROJECT_NAME_ATTRIBUTE_NAME =
            "ownerProjectName";
    public static final String CURRENT_ENTERPRISE_PROJECT_ATTRIBUTE_NAME =
            "currentEnterpriseProjectName";
	
	/**
	 * When this option is off, neither the constructor nor getDefault registers the resource
	 * listener.
	 */
	public static final boolean isEnabled() {
		return ConfigurationOptionsHelper.supportEnterpriseModeling();
	}

	/**
	 * On later calls this checks again whether an instance built while the option was off should
	 * now start listening. Each call to getDefault can therefore register the listener late, once
	 * enterprise modelling becomes enabled.
	 */
	public static final EnterpriseCore getDefault() {
		if (instance == null) {
			instance = new EnterpriseCore();
		} else if (!instance.listening && isEnabled()) {
			// made before the edition offering enterprise modelling was in place (the UI plug-in starts before the licence)
			instance.startWorkspaceListening();
		}
		return instance;
	}
	
	private EnterpriseCore() {
		// With enterprise modelling off, the instance still serves lookups, but nothing
		// invalidates its cache.
		if (!isEnabled()) return;
		this.startWorkspaceListening();
	}
	
	/**
	 * Unregisters the same listener instance held in the field. A failure is logged, not thrown,
	 * and in that case the listening flag stays true.
	 */
	private void stopWorkspaceListening() {
		try {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.resourceChangeListener);
			this.listening = false;
		}
		catch (final Throwable th1) {
			Logs.logError(th1, th1.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}
	
	private void startWorkspaceListening() {
		try {
			// Only POST_CHANGE events are delivered, so the handler sees the completed delta of
			// each workspace operation.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this.resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
			// The flag is set only after registration succeeds. If adding the listener throws, it
			// stays false and a later getDefault call tries again.
			this.listening = true;
		}
		catch (final Throwable th) {
			Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Sub-project state keyed by project name. getEPSubProject adds entries and invalidate removes
	 * them one project at a time.
	 */
	private final Map<String, AbstractEPSubProject> subProjects = Maps.newHashMap();
	private boolean listening;
	/**
	 * One fixed listener instance, so the same object is passed to both addResourceChangeListener
	 * and removeResourceChangeListener.
	 */
	private final IResourceChangeListener resourceChangeListener = new _ResourceChangeListener() {};
	
	/**
	 * Turns a resource delta into the set of projects whose cached state must be dropped,
	 * including the other projects of an affected enterprise project.
	 */
	private abstract class _ResourceChangeListener implements IResourceChangeListener {
		
		/** Delta flags that do not count as a change of a model file. */
		private static final int FLAGS_TO_SKIP = IResourceDelta.MARKERS | IResourceDelta.DESCRIPTION
				| IResourceDelta.ENCODING | IResourceDelta.LOCAL_CHANGED | IResourceDelta.DERIVED_CHANGED;
		
		/**
		 * Works in two phases: the visitor fills visitedProjects, and the loop afterwards spreads
		 * the change to related enterprise projects and invalidates each one. Every error is
		 * logged so that nothing is thrown back into the workspace notification.
		 */
		public final void resourceChanged(final IResourceChangeEvent event) {
			try {
				// A one-element array acts as a flag the anonymous visitor can change, so the
				// event title is printed once per event. It is null when debugging is off, which
				// skips the whole debug block.
				final boolean[] printedOutTitle = (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) ? (new boolean[1]) : (null);
				final IResourceDelta eventDelta = event.getDelta();
				if (eventDelta == null) return;
				final Set<IProject> visitedProjects = Sets.newHashSet();
				// Phantom resources are not visited, because of the false passed as the second
				// argument of accept.
				eventDelta.accept(new IResourceDeltaVisitor() {
					public boolean visit(final IResourceDelta delta) throws CoreException {
						try {
							if (delta == null) return true;
							final IResource resource = delta.getResource();
							
							// The workspace root itself counts as nothing, but its children must
							// be visited.
							if (resource instanceof IWorkspaceRoot) {
								return true;
							}
							final IProject ownerProject = (resource != null) ? (resource.getProject()) : (null);
							// A delta without a resource or owning project has nothing to
							// invalidate, so its subtree is skipped.
							if (ownerProject == null) return false;
							
							// Opening or closing a project affects all of its model, so the whole
							// project is marked and its children are not visited.
							if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
								visitedProjects.add(ownerProject);
								return false;
							}
							// A removed project is marked without checking its natures, because
							// they can no longer be read reliably once it is gone.
							if (resource instanceof IProject && (delta.getKind() & IResourceDelta.REMOVED) != 0) {
								visitedProjects.add(ownerProject);
								return false;
							}
							// Projects without an enterprise component nature are ignored together
							// with their whole subtree.
							if (!CydeRexNatures.isGenericEnterpriseComponingProject(ownerProject)) {
								return false;
							}
							
							final IFolder modelFolder = ownerProject.getFolder("Model");
							if ((resource instanceof IFolder) && !EnterpriseCore.isDescendant((IFolder) resource, modelFolder)) return false;

							// Only the project itself reaches this line as a non-file, and its
							// children still need to be visited.
							if (!(resource instanceof IFile)) return true;
							
							// Flags for markers, description, encoding, local or derived changes
							// do not count as a model change. Example: MARKERS|CONTENT leaves
							// CONTENT and counts, while MARKERS alone leaves 0 and the file is
							// skipped. A plain add or remove has no flags and always counts.
							int flags = delta.getFlags();
							final int kind = delta.getKind();
							if (flags != IResourceDelta.NO_CHANGE) {
								flags = flags & (~FLAGS_TO_SKIP);
								if (flags == 0) return true;
							}
							
							try {
								// This debug trace prints the event title once and then one line
								// per counted file: kind, flags ("___" when the flag text is
								// empty) and resource. A failure here is logged and does not stop
								// the file from being counted.
								if (printedOutTitle != null) {
									ByteArrayOutputStream os = null;
									try {
										// The stream collects the PrintStream output so it can be
										// sent to the debug channel as a single message.
										os = new ByteArrayOutputStream() {
											@Override public void write(final byte[] b) throws IOException {}
											@Override public void close() throws IOException {}
											@Override public void flush() throws IOException {}
										};	
										final PrintStream printStream = new PrintStream(os);
										if (!printedOutTitle[0]) {
											printedOutTitle[0] = true;
											ResourceChangeListenerTester.printOut(event, null, printStream);
										}
										printStream.println("    " + ResourceChangeListenerTester.kind2String(kind) + "." + Strings2.defaultIfEmpty(ResourceChangeListenerTester.flags2String(flags), "___") + ": " + resource);
										WRCoreDebug.ENTERPRISE_PROJECT.debug(Character.valueOf('\n') + os.toString());
									}
									finally {
										IOUtils.closeQuietly(os);
									}
								}
							}
							catch (final Throwable th) {
								Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
							}
							
							// Any counted model file marks its owner project. The visitor returns
							// false in both cases.
							if (visitedProjects.contains(ownerProject)) return false;
							visitedProjects.add(ownerProject);
							return false;
						}
						catch (final Throwable th) {
							// An error in one delta is logged, and the false returned below skips
							// that subtree only.
							Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
						}
						return false;
					}
				}, false);
				
				// Created only when a related project outside visitedProjects turns up.
				Set<IProject> otherInvalidProjects = null;
				for (final IProject visitedProject : visitedProjects) {
					try {
						// Only cached enterprise projects spread the change. If the visited
						// project is one, its listed projects are added. Otherwise every cached
						// enterprise project that lists it adds its other projects. Example:
						// cached enterprise E lists {D, W}, and a change in D's Model adds W.
						final AbstractEPSubProject subProject = EnterpriseCore.this.subProjects.get(visitedProject.getName());
						if (subProject instanceof EnterpriseProject) {
							for (final IProject prj : ((EnterpriseProject) subProject).doGetProjects()) {
								if (!visitedProjects.contains(prj)) {
									if (otherInvalidProjects == null) otherInvalidProjects = Sets.newHashSet();
									otherInvalidProjects.add(prj);
								}
							}
						}
						else {
							for (final AbstractEPSubProject sp : EnterpriseCore.this.subProjects.values()) {
								if (sp instanceof EnterpriseProject) {
									final EnterpriseProject ep = (EnterpriseProject) sp;
									final Collection<IProject> prjs = ep.doGetProjects();
									if (!prjs.contains(visitedProject)) continue;
									for (final IProject prj : prjs) {
										if (!visitedProjects.contains(prj)) {
											if (otherInvalidProjects == null) otherInvalidProjects = Sets.newHashSet();
											otherInvalidProjects.add(prj);
										}
									}									
								}
							}
						}
					}
					catch (final Throwable ex) {
						Logs.logError(ex, ex.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
					}
					// Runs even when the lookup above threw, so a visited project is always
					// invalidated.
					EnterpriseCore.this.invalidate(visitedProject);
				}
				
				// Related projects are invalidated after all visited ones. The set holds each one
				// once and never includes a visited project.
				if (otherInvalidProjects != null) {
					for (final IProject prj : otherInvalidProjects) {
						EnterpriseCore.this.invalidate(prj);
					}
				}
			}
			catch (final Throwable th) {
				Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * Walks up the parent chain and returns true when the folder or one of its ancestor folders
	 * equals modelFolder. It stops with false at the project level or at a null folder.
	 */
	private static boolean isDescendant(final IFolder folder, final IFolder modelFolder) {
		if (folder == null) return false;
		if (folder.equals(modelFolder)) return true;
		final IContainer parent = folder.getParent();
		if (parent instanceof IProject) return false;
		if (parent instanceof IFolder) return isDescendant((IFolder) parent, modelFolder);
		return false;
	}

	/**
	 * Names starting with "*_" are also excluded from the missing-sub-project warning in
	 * getEPSubProject and from notification in invalidate.
	 */
	public static boolean isFakeProjectName(final String projectName) {
		if ((projectName != null) && projectName.startsWith("*_")) return true;
		return false;
	}
	
	
	/**
	 * Public lookup that keeps the debug warning for projects without a sub project.
	 */
	public IEPSubProject getEPSubProject(final IProject project) {
		return getEPSubProject(project, false);
	}
	
	/**
	 * Returns the cached entry, or asks EPSubProjectFactory for one. A new entry is cached only if
	 * canBeInitialized returns true without throwing. Otherwise null is returned and nothing is
	 * cached, so the next call asks the factory again.
	 */
	IEPSubProject getEPSubProject(final IProject project, final boolean withoutCheck) {
		if (project == null) return null;
		final String projectName = project.getName();
		AbstractEPSubProject subProject = this.subProjects.get(projectName);
		if (subProject == null) {
			subProject = EPSubProjectFactory.get(project);
			if (subProject != null) {
				try {
					if (!subProject.canBeInitialized()) {
						subProject = null;
					}
				}
				catch (final Throwable th) {
					Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
					subProject = null;
				}
			}
			if (subProject != null) {
				this.subProjects.put(projectName, subProject);
			}
			
			
			// The warning appears only in MF debug mode, not when withoutCheck is set, and not for
			// "*_" names. The exception exists only to carry a stack trace into the log.
			if (MFDebugHelper.ENABLED && !withoutCheck && subProject == null && !projectName.startsWith("*_")) {
				Logs.logWarning(new Exception("Missing sub project for "+ projectName), WRCorePlugin.getDefault().getBundle());
			}
		}
		return subProject;
	}
	
	@SuppressWarnings("null")
	void invalidate(final IProject project) {
		try {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Invalidate project %s ", this.getClass(), project);
			if (project == null) return;
			final String projectName = project.getName();
			// Stays true when no entry was cached, and the event then reports the project as
			// already disposed.
			boolean alreadyDisposed = true;
			final AbstractEPSubProject subProject = this.subProjects.remove(projectName);
			if (subProject != null) {
				try {
					alreadyDisposed = false;
					// The entry is already out of the map, so a failed dispose is logged and not
					// retried.
					subProject.dispose();
				}
				catch (final Throwable exeception) {
					Logs.logError(exeception, exeception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
				}
			}
			AbstractEPSubProject subProject2 = this.subProjects.get(projectName);
			if ((subProject2 == null) && (subProject != null) && this.subProjects.containsKey(subProject)) {
				subProject2 = subProject;
			}
			// If the name is back in the map after dispose, this check throws. The outer catch
			// logs it, and listeners are then not notified.
			Preconditions.checkState(subProject2 == null, "The sub project %s has not been removed from the sub projects list", projectName);
			if (!projectName.startsWith("*_")) {
				this.notifyInvalidated(new ValidationEvent(project, alreadyDisposed));
			}
		}
		catch (final Throwable th) {
			Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Marks the root element with enableProjectDependencies="true", then hands the document to the
	 * updater that DocumentUpdaterFactory picks for the project. A null project or document fails
	 * the preconditions.
	 */
	public void updateDocument(final IProject project, final Document doc) throws DocumentUpdaterException {
		final long t0 = System.currentTimeMillis();
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Start document updating of %s ", this.getClass(), project);

		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(doc);
		final IDocumentUpdater documentUpdater = DocumentUpdaterFactory.INSTANCE.get(project);
		final Element rootElement = doc.getRootElement();
		// The attribute is written when missing or when it holds any value other than "true".
		if (!"true".equals(rootElement.attributeValue("enableProjectDependencies"))) {
			rootElement.addAttribute("enableProjectDependencies", "true");
		}
		documentUpdater.updateDocument(project, doc);
		
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Finished document updating of %s in %s [ms]", this.getClass(), project, System.currentTimeMillis() - t0);
	}
	
	/**
	 * Delegates to the project's updater and returns the sub projects it refreshed, logging the
	 * elapsed time when debugging is on.
	 */
	public Collection<IEPSubProject> refreshRequiredCaches(final IProject project, final IProject mainEnterpriseProject) throws DocumentUpdaterException {
		Preconditions.checkNotNull(project);
		final IDocumentUpdater documentUpdater = DocumentUpdaterFactory.INSTANCE.get(project);
		final long t = System.currentTimeMillis();
		final Collection<IEPSubProject> result = documentUpdater.refreshCache(project, mainEnterpriseProject);
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Refreshed caches required by %s in %s [ms]", this.getClass(), project, System.currentTimeMillis() - t);
		return result;
	}
	
	
	/**
	 * Tells listeners that one project's cached state was dropped. time is the creation moment in
	 * milliseconds.
	 */
	public static final class ValidationEvent {
		public final long time = System.currentTimeMillis();
		public final IProject project;
		public final boolean alreadyDisposed;
		private String asString;
		/**
		 * A null project throws NullPointerException. invalidate returns before this for a null
		 * project, so its events always carry one.
		 */
		protected ValidationEvent(final IProject project, final boolean alreadyDisposed) {
			this.project = project;
			Preconditions.checkNotNull(project);
			this.alreadyDisposed = alreadyDisposed;
		}
		protected String computeAsString() {
			// Example: with alreadyDisposed set, the text is "ValidationEvent { *disposed*
			// project=" followed by the project and its time.
			return this.getClass().getSimpleName() + " { " + (this.alreadyDisposed ? "*disposed* " : "") + "project=" + this.project + " time=" + this.time + " }";
		} 
		@Override
		public String toString() {
			// The fields are final, so the text is computed once and then reused.
			if (this.asString == null) this.asString = this.computeAsString();
			if (this.asString == null) this.asString = super.toString();
			return this.asString;
		}
	}
	
	public static interface IValidationListener {
		public void invalidated(ValidationEvent event);
	}
	
	private final List<IValidationListener> validationListeners = Lists.newArrayList();
	/**
	 * Null and duplicate listeners are ignored, and listeners are notified in the order they were
	 * added.
	 */
	public final void addValidationListener(final IValidationListener listener) {
		if (this.validationListeners == null) return;
		if (listener == null || this.validationListeners.contains(listener)) return;
		this.validationListeners.add(listener);
	}
	public final void removeValidationListener(final IValidationListener listener) {
		if (this.validationListeners == null) return;
		if (listener == null || !this.validationListeners.contains(listener)) return;
		this.validationListeners.remove(listener);
	}
	private final void notifyInvalidated(final ValidationEvent event) {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Notify invalidated project %s (%s)", this.getClass(), (event != null) ? (event.project) : (null), event);
		// Iterates over a copy, so a listener may add or remove listeners while being notified.
		// One listener's failure is logged and the others are still called.
		for (final IValidationListener listener : Lists.newArrayList(this.validationListeners)) {
			try {
				listener.invalidated(event);
			}
			catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * Returns the element itself or its nearest ancestor with a non-empty ownerProjectId, or null
	 * once the root is passed. After 9000 parent steps the state check throws, which bounds the
	 * loop.
	 */
	public static Element getOwnerProjectIdElement(@Nonnull Element element) {
		int loop = 9000;
		while (Strings.isNullOrEmpty(element.attributeValue(OWNER_PROJECT_ID_ATTRIBUTE_NAME))) {
			element = element.getParent();
			if (element == null) return null;
			Preconditions.checkState(loop-- > 0, "Loop occurred");
		}
		return element;
	}
	
	public static IMFElement getOwnerProjectIdElement(@Nonnull IMFElement element) {
		int loop = 9000;
		while (Strings.isNullOrEmpty(element.valueOf("@" + OWNER_PROJECT_ID_ATTRIBUTE_NAME))) {
			element = element.getParentElement();
			if (element == null) return null;
			Preconditions.checkState(loop-- > 0, "Loop occurred");
		}
		return element;
	}

	/**
	 * True only when the model root has a non-empty id and the element or one of its ancestors
	 * carries ownerProjectId.
	 */
	public static boolean belongsToOtherProject(final IMFElement model) {
		if (model == null) return false;
		final IMFRootElement rootElement = model.getRootElement();
		if (rootElement == null) return false;
		final String projectId = rootElement.valueOf("@id");
		if (Strings.isNullOrEmpty(projectId)) return false;
		if (getOwnerProjectIdElement(model) != null) return true;
		return false;
	}

	/**
	 * In enterprise debug mode the "xml" tab is accepted before any argument check. Otherwise an
	 * empty tab id, a null model or a missing validator throws, and the project's validator
	 * decides.
	 */
	public static boolean acceptProperties(final String tabId, final IMFElement model, final IProject project) {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled() && "xml".equals(tabId)) return true;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tabId));
		Preconditions.checkNotNull(model);
		final IPropertiesValidator propertiesValidator = PropertiesValidatorProvider.get(project);
		Preconditions.checkNotNull(propertiesValidator);
		return propertiesValidator.acceptProperties(tabId, model);
	}
	
	/**
	 * Returns true when the element belongs to another project, when its type is barred from the
	 * nature of its file's project, or when its type is allowed but its parent's type is barred.
	 * It returns false when the feature is off, when the root, file or nature is missing, when no
	 * parent exists, or when any error occurs.
	 */
	public boolean checkModifyAccess(final IMFElement mfElement) {
		try {
			if (!isEnabled()) return false;
			if (belongsToOtherProject(mfElement)) return true;
			
			final IMFRootElement rootElement = mfElement.getRootElement();
			if (rootElement == null) return false;
			
			final IFile file = MFPlugin.getDefault().getFile(rootElement);
			if (file == null) return false;
			
			Preconditions.checkNotNull(file);
			final IProject project = file.getProject();
			final String natureId = CydeRexNatures.getComponingEnterpriseProjectNature(project);
			if (natureId == null) return false;
			if (!canBeContainedBy(mfElement, natureId)) return true;
			final IMFElement parent = mfElement.getParentElement();
			if ((parent == null) || canBeContainedBy(parent, natureId)) return false;

			return true;
		}
		catch (final Throwable th) {
			Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return false;
		}
	}
	
	public static boolean canBeContainedBy(final IMFElement mfElement, final String natureId) {
		// ImmutableSetMultimap.get gives an empty set for an unmapped type, so such types are
		// allowed.
		final Set<String> set = UNSUPPORTED_NATURES_BY_PUBLIC_TYPE.get((Class<? extends IMFElement>) mfElement.getPublicType());
		if ((set != null) && set.contains(natureId)) return false;
		return true;
	}
	
	public static boolean canBeContainedBy(final Class<? extends IMFElement> publicType, final String natureId) {
		final Set<String> set = UNSUPPORTED_NATURES_BY_PUBLIC_TYPE.get(publicType);
		if ((set != null) && set.contains(natureId)) return false;
		return true;
	}
	
	/**
	 * Projects with the plain CydeRex nature accept every attribute; otherwise the filter of
	 * every enterprise nature must accept it. A missing filter throws.
	 */
	public static boolean acceptWritingAttribute(final Attribute attribute, final IProject project) {
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) return true;
		// Checks the filter of every enterprise component nature, not only the natures the project
		// has, and stops at the first filter that refuses.
		for (final String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
			final WritingAttributeFilterProvider.IWritingAttributeFilter writingAttributeFilter = WritingAttributeFilterProvider.getByNatureId(natureId);
			Preconditions.checkNotNull(writingAttributeFilter, "Missing attribute filter for project nature id %s", natureId);
			if (!writingAttributeFilter.canBeWrittenInProject(attribute, project)) return false;
		}
		return true;
	}
	
	/**
	 * Returns null on any failure and logs the element's XPath, file and root so the missing owner
	 * can be traced. The bare error is logged as well when debugging is on.
	 */
	public static final IProject retrieveOwnerProject(final IMFElement element) {
		if (element == null) return null;
		IProject prj = null;
		IMFRootElement rootElement = null;
		IFile file = null;
		try {
			rootElement = (element != null) ? (element.getRootElement()) : (null);
			file = MFPlugin.getDefault().getFile(rootElement);
			prj = doRetrieveOwnerProject(element);
		}
		catch (final Throwable exception) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			try {
				Logs.logError(exception, "Owner project name not found for element " + element.getXPath() + " from loaded model file " + file + " :\n" + rootElement, WRCorePlugin.getDefault().getBundle());
			}
			catch (final Throwable ex) {
				Logs.logError(ex, WRCorePlugin.getDefault().getBundle());
			}
		}
		return prj;
	}
	
	@SuppressWarnings("null")
	private static final IProject doRetrieveOwnerProject(final IMFElement element) {
		final IMFRootElement rootElement = (element != null) ? (element.getRootElement()) : (null);
		if (rootElement == null) return null;
		final IFile file = MFPlugin.getDefault().getFile(rootElement);
		final IProject localProject = (file != null) ? (file.getProject()) : (null);
		if ((localProject != null) && !CydeRexNatures.isGenericEnterpriseComponingProject(localProject)) {
			return localProject;
		}
		
		final IMFElement owner = getOwnerProjectIdElement(element);
		if (owner == null) return localProject;
		
		final String ownerProjectName = owner.valueOf("@" + OWNER_PROJECT_NAME_ATTRIBUTE_NAME);
		if (!Strings.isNullOrEmpty(ownerProjectName)) {
			// getProject returns a handle, so the project named here may not exist in the
			// workspace.
			return Workspaces.getRoot().getProject(ownerProjectName);
		}

		final String ownerProjectId = owner.valueOf("@" + OWNER_PROJECT_ID_ATTRIBUTE_NAME);
		if (Strings.isNullOrEmpty(ownerProjectId)) return null;
		IEnterpriseProject enterpriseProject = null;
		final String currentEnterpriseProjectName = rootElement.valueOf("@" + CURRENT_ENTERPRISE_PROJECT_ATTRIBUTE_NAME);
		if (!Strings.isNullOrEmpty(currentEnterpriseProjectName)) {
			final IProject epPrj = Workspaces.getRoot().getProject(currentEnterpriseProjectName);
			if (epPrj.isAccessible()) {
				enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(epPrj);
			}
		}
		if (enterpriseProject == null) {
			// Without an accessible enterprise project named on the root, the id cannot be mapped,
			// so null is returned.
			Logs.logError("Missing Enterprise Project for " + localProject);
			return null;
		}
		// Example: used ids {D→"p1", W→"p2"} with ownerProjectId "p2" returns W, and an unlisted
		// id returns null.
		final Map<IProject, String> projectIds = enterpriseProject.getUsedProjectIds();
		for (final Map.Entry<IProject, String> entry : projectIds.entrySet()) {
			if (ownerProjectId.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Returns a three-valued answer from four nature providers. The first TRUE returns at once,
	 * any FALSE is remembered, and if every provider returns null the result is null. Example:
	 * null, FALSE, null, null gives FALSE. A null element or empty nature id is logged and returns
	 * null.
	 */
	public static final Boolean canBeVisibleTo(final IMFElement element, final String natureId) {
		if (element == null || Strings.isNullOrEmpty(natureId)) {
			Logs.logError("Invalid null element");
			return null;
		}
		Boolean canBeVisible = null;
		for (final String id : new String[] {"com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature"}) {
			final IElementsVisibilityProvider visibilityProvider = ElementsVisibilityProviders.getByNatureId(id);
			// The element must be an MFElement, because the providers work on its dom4j element.
			final Boolean b = visibilityProvider.canMakeVisibleTo(((MFElement) element).getDOMElement(), true, natureId);
			if (b != null) {
				if (b.booleanValue()) return true;
				canBeVisible = false;
			}
		}
		return canBeVisible;
	}

	public static boolean mayBeShared(final @Nonnull Attribute attribute, final @Nonnull IProject project) {
		// Delegates to ModelInterfaceExtractor.
		return ModelInterfaceExtractor.mayBeShared(attribute, project);
	}

	public static Set<String> getUsedPackageNames(IProject dataModelProject) {
		// Returns an unmodifiable view of the domain model's package names, or an empty set when
		// the project has no sub project of that kind.
		final IEPSubProject subProject = EnterpriseCore.getDefault().getEPSubProject(dataModelProject);
		
		if (subProject instanceof DomainModelProject) {
			final DomainModelProject prj = ((DomainModelProject) subProject);
			return Collections.unmodifiableSet(prj.getPackageNames());
		}
		else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Parses the enterprise project's Model.wr and returns that project together with one handle
	 * per SubProject name. The handles may name projects that do not exist. Precondition failures
	 * throw before parsing, and any failure while parsing is wrapped in a RuntimeException.
	 */
	public static Set<IProject> readSubProjects(final IProject enterpriseProject) {
		final Set<IProject> subProjects = Sets.newHashSet();
		Preconditions.checkNotNull(enterpriseProject);
		Preconditions.checkArgument(enterpriseProject.isAccessible() && ProjectNatures.hasNature(enterpriseProject, "com.cyderex.ide.EnterpriseNature"));
		final IFile enterpriseProjectModelFile = enterpriseProject.getFile("Model.wr");
		try {	
			final Document doc = Documents.parse(Workspaces.asCharSource(enterpriseProjectModelFile), MFRegistry.getDocumentFactory("webml"));
			final Element rootElement = doc.getRootElement();
			subProjects.add(enterpriseProject);
			// Only direct SubProject children of the root are read, and an empty name fails the
			// state check.
			for (final  Object obj : rootElement.selectNodes("SubProject")) {
				final Element subProjectElement = (Element) obj;
				final String projectName = subProjectElement.attributeValue("name");
				Preconditions.checkState(!Strings.isNullOrEmpty(projectName));
				final IProject prj = Workspaces.getRoot().getProject(projectName);
				subProjects.add(prj);
			}
		}
		catch (final Throwable th) {
			throw new RuntimeException("Error parsing model file " + enterpriseProjectModelFile, th);
		}
		return Collections.unmodifiableSet(subProjects);
	}
	
	/**
	 * Evaluates a Groovy template from the com.cyderex.ide.core bundle with params, parses the
	 * output as XML, updates control codes and marks the root with sample2="true". A missing
	 * template becomes a RuntimeException, and evaluation or parse errors propagate as the
	 * declared exceptions.
	 */
	static Document createFakeModelFromTemplate(final String templateName, final Map<String, Object> params) throws TransformException, DocumentException {
		File templateFile = null;
		try {
			final Bundle bundle = Platform.getBundle("com.cyderex.ide.core");
			// toFileURL gives a file-system URL even for a bundle entry, so the template can be
			// opened as a File.
			final URL url = FileLocator.toFileURL(bundle.getEntry(templateName));
			templateFile = new File(url.getFile());
		}
		catch (final Throwable th) {
			throw new RuntimeException("Missing model part template " + templateName, th);
		}
		String templateResult = null;
		final Writer writer = new StringWriter();
		final GroovyRegistry registry = new GroovyRegistry();
		final GroovyTemplate template = registry.getGroovyTemplate(templateFile, null, GroovyHelper.CLASS_LOADER);
		template.evaluate(params, writer);
		
		templateResult = writer.toString();
		// IOUtils.toInputStream(String) encodes with the platform default charset before SAX
		// parsing.
		final Document doc = (new SAXReader()).read(IOUtils.toInputStream(templateResult));
		WebMLModelConverter.updateControlCode(doc);
		doc.getRootElement().addAttribute("sample2", "true");
		return doc;
	}
	
	
	/**
	 * Builds the replacer that MultiFileProjectSaver uses to swap the used project id for the
	 * physical one.
	 */
	public static final MultiFileProjectSaver.IProjectIdsReplacer buildProjectIdsReplacer(final String usedProjectId, final String physicalProjectId) {
		return new DefaultProjectIdsReplacer(usedProjectId, physicalProjectId);
	}
}
