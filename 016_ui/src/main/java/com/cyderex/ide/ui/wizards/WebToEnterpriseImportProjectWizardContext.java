/*
 * Drives a wizard that imports a single-file web project into an enterprise project. The setters
 * for the source and target projects clear every derived cache, and the wizard pages then read
 * lazily built choices from this context: views to keep, per-type merging items, the data-model
 * package name and bundle-key conflicts. The user marks these choices in place on the cached
 * objects. execute then runs doExecute once in the wizard's progress area. doExecute routes source
 * elements to the enterprise, data-model and web-model or module sub projects, realigns ids, hands
 * the plan to an EnterpriseProjectFiller, and finally merges bundle files and copies leftover
 * folders. Every public accessor fails once dispose has run.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspaceCopier;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.actions.WorkspaceModifyOperationExecutor;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseElementsPromoter;
import com.cyderex.ide.core.enterprise.EnterpriseProjectRefactoringInput;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.enterprise.SimilarElement;
import com.cyderex.ide.core.enterprise.SimilarElementFinder;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.ProjectEditorReferencedProjectsHelper;
import com.cyderex.ide.ui.editors.ReferencedProjectsHelper;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.MergingItems.AbstractMergingItem;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Shell;

public class WebToEnterpriseImportProjectWizardContext {
 
	/**
	 * Gates the stderr timing traces in execute, replaceIds and dispose; it is true only when both
	 * operands of the conjunction are true.
	 */
	static final boolean DEBUG = "".equals("x") && MFDebugHelper.ENABLED;
	/**
	 * Gates the per-phase elapsed-time printouts in doExecute, which also feed the running
	 * timestamp held in its MutableLong.
	 */
	private static final boolean PRINTOUT_SET_TASK_NAME = "".equals("xxx") && MFDebugHelper.ENABLED;
	private IProject sourceProject;
	private IProject targetProject;
	private IEnterpriseProject enterpriseProject;
	private SimilarElementFinder similarElementFinder;
	
	
	/**
	 * Ids already used anywhere in the target enterprise project, read in
	 * notifyTargetProjectChanged; they are passed to id allocation and merging-item creation, and
	 * they decide which reserved-id domain elements are skipped as already present.
	 */
	private Set<String> allUsedIds;
	/**
	 * First data model project of the target in its collection's iteration order; doExecute
	 * dereferences it, so the target must have at least one.
	 */
	private IProject firstDataModelProject;
	
	/**
	 * Source project model, loaded once per source project and cleared by invalidSourceModel.
	 */
	private IWebProject sourceModel;
	private Collection<MergingView> mergingViews;
	private String webModelProjectName;
	private EnterpriseProjectFiller fEnterpriseProjectFiller;
	/**
	 * Projects touched by the filler; doExecute sets it once and requires it to be null
	 * beforehand, so a context can run the import only once.
	 */
	private Collection<IProject> involvedProjects;

	private final String contextDebugName;

	/**
	 * Taken from the wizard container in execute; setTaskName, worked and the progress dialogs use
	 * it.
	 */
	private Shell fShell;

	private Shell getShell() {
		return this.fShell;
	}
	
	/**
	 * Runs doExecute with fork and cancelable both false, so the work runs on the UI thread and
	 * can't be cancelled; that is why the helpers below repaint the shell by hand.
	 */
	@SuppressWarnings("boxing")
	public final IProject execute(IWizardContainer wizardContainer) {
		long t = System.currentTimeMillis();
		try { 
			if (DEBUG) {
				System.err.println("\n" + SDF.format(new Date()) + " > " + contextDebugName + " : started");
			}
			this.fShell = wizardContainer.getShell();
			// Single-element arrays carry the result and the failure out of the anonymous
			// runnable, which cannot assign outer locals.
			final IProject[] result = new IProject[1];
			final RuntimeException[] errors = new RuntimeException[1];
			try {
				wizardContainer.run(false, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							result[0] = doExecute(monitor);
						} catch (RuntimeException e) {
							// Failures are logged inside the runnable and also stored, so execute
							// can rethrow them after run returns instead of losing them in the
							// container.
							errors[0] = e;
							Logs.logError(e, WRUIPlugin.getDefault().getBundle());
						} 
						catch (Throwable e) {
							errors[0] = new RuntimeException(e);
							Logs.logError(e, WRUIPlugin.getDefault().getBundle());
						} 
						finally {
							monitor.done();
						}
					}
				});
			} 
			catch (RuntimeException e) {
				errors[0] = e;
			}
			catch (Throwable e) {
				errors[0] = new RuntimeException(e);
			}
			if (errors[0] != null) {
				throw errors[0];
			}
			return result[0];
		} 
		finally {
			if (DEBUG) {
				System.err.println(SDF.format(new Date()) + " > " + contextDebugName + " : finished in " + (System.currentTimeMillis() - t) + " [ms]");				
			}
		}
	}         

	/**
	 * Starts a named sub-task and forces the shell to process pending paints, because the
	 * non-forked run would otherwise freeze the progress display.
	 */
	private void setTaskName(SubProgressMonitorManager progressMonitorManager, String taskName) {
		progressMonitorManager.startSubTask(taskName);
		getShell().update();
	}
	
	private void worked(SubProgressMonitorManager progressMonitorManager, int work) {
		progressMonitorManager.worked(work);		
		getShell().update();
	}

	/**
	 * Builds the placement plan and applies it in order. The steps are: prune unchecked views,
	 * create the sub project, sort elements into per-project sets, realign ids, register projects
	 * and placements, run the filler, merge bundles, then copy folders. Progress is reported in
	 * chunks of 15, then 35 per filler step, then 15.
	 */
	@SuppressWarnings("boxing")
	private final IProject doExecute(IProgressMonitor monitor) {
		checkStatus();
		SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(monitor, null, 65, 65);
		long t0 = System.currentTimeMillis();
		MutableLong t = new MutableLong(t0);
		try {
			setTaskName(progressMonitorManager, "Update source and target models aligning ids");
			IWebProject srcWebProject = getSourceModel();
			IWebModel webModel = srcWebProject.getWebModel();
			// Unchecked views are removed from the in-memory source model so the filler never sees
			// them; subclasses can turn this off with removeNoCheckedViews.
			if (webModel != null && removeNoCheckedViews()) {
				Set<IMFElement> nocheckedViews = Sets.newHashSet();
				for (MergingView mergingView : getMergingViews()) {
					if (!mergingView.isChecked()) {
						nocheckedViews.add(mergingView.view);
					}
				}
				// Walks a copy of the selected children, so removing a child cannot alter the
				// collection being iterated.
				for (IMFElement view : Sets.<IMFElement>newHashSet(webModel.selectElements("*"))) {
					if (nocheckedViews.contains(view)) {
						((MFElement) webModel).removeChild(view);
					}
				}
			}
			IProject subProject = getOrCreateSubProject(null);
			String subProjectName = subProject.getName();
			String parentXPath = getDestinationParentElementXPath();
			EnterpriseProjectRefactoringInput enterpriseProjectInput = new EnterpriseProjectRefactoringInput(getTargetProject());
			// Set only when the target lacks BLOB protection and the source root has
			// @protectBLOB="true". In that case each digest attribute is copied into its
			// blob-prefixed name on the source root, e.g. @digestId into @blobDigestId, and those
			// names are later placed into the enterprise project.
			boolean duplicateBlobDigestAttributes = !enterpriseProjectInput.hasProtectBlob && "true".equals(srcWebProject.valueOf("@protectBLOB"));
			if (duplicateBlobDigestAttributes) {
				for (java.util.Map.Entry<String, String> entry : DIGEST_BLOB_CONVERSION_ATTRIBUTE_NAMES.entrySet()) {
					((MFElement)srcWebProject).setAttribute(entry.getValue(), srcWebProject.valueOf("@" + entry.getKey()));
				}
			}
			
			// Placement buckets: enterprise, data model, web model and module targets, plus
			// replacedElements, which are not imported because a merging item mapped them onto an
			// existing target element.
			Set<IMFElement> elementsToImportIntoEnterpriseProject = Sets.newHashSet();
			Set<IMFElement> elementsToImportIntoDataModelProject = Sets.newHashSet();
			Set<IMFElement> elementsToImportIntoWebModelProject = Sets.newHashSet();
			
			Set<IMFElement> elementsToImportIntoModuleProject = Sets.newHashSet();
			Set<IMFElement> replacedElements = Sets.newHashSet();
			// Fill target project
			if (webModel != null) {
				for (ILocale locale : webModel.getLocaleList()) {
					String language = locale.valueOf("@language");
					String country = locale.valueOf("@country");
					// A locale is imported only when its (language, country) pair is missing from
					// the target, so e.g. an en/US locale already there is not duplicated.
					if (!enterpriseProjectInput.locales.contains(ImmutablePair.of(language, country))) {
						elementsToImportIntoEnterpriseProject.add(locale);
					}
				}
			}
			for (IMFElement bundleKey : srcWebProject.selectElements("BundleKey")) {
				String key = bundleKey.valueOf("@name");
				// Bundle keys with empty names, or names the target already defines, are left out.
				if (!Strings.isNullOrEmpty(key) && !enterpriseProjectInput.bundleKeyNames.contains(key)) {
					elementsToImportIntoEnterpriseProject.add(bundleKey);
				}
			}
			elementsToImportIntoEnterpriseProject.addAll(srcWebProject.getReferencedProjectList());
			if (ProjectNatures.hasNature(getSourceProject(), "com.cyderex.ide.wrprojectnature")) {
				elementsToImportIntoWebModelProject.addAll(srcWebProject.getPropertyList());
			}
			
			IBPMResources bpmResources = srcWebProject.getBPMResources();			
			if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.WebModelNature") && 
					bpmResources != null && !bpmResources.getBPMResourceList().isEmpty()) {
				elementsToImportIntoWebModelProject.add(bpmResources);
			}
			
			Map<String, String> oldId2newIdMap = Maps.newHashMap();
            // This map holds only the public types whose items were requested through
            // getMergingItems, because the cache fills lazily; types never shown to the user
            // contribute nothing.
            Map<Class<? extends IMFElement>, Set<MergingItems.AbstractMergingItem>> mergingItemsMap = mergingItems.asMap();
            if (!mergingItemsMap.isEmpty()) {
				fillMapsWithMergingItems(mergingItemsMap, elementsToImportIntoEnterpriseProject, elementsToImportIntoDataModelProject, 
						elementsToImportIntoWebModelProject, replacedElements, oldId2newIdMap);
			}

			fillImportingElementsIntoDataModelProject(elementsToImportIntoDataModelProject, srcWebProject);
			
			fillImportingElementsIntoModuleProject(elementsToImportIntoModuleProject, srcWebProject);
			
			// Attributes of entities whose ids are reserved get fresh ids drawn against
			// allUsedIds, unless the attribute id is itself reserved. Otherwise they could collide
			// with attributes already present in the enterprise project.
			if (ProjectNatures.hasNature(getSourceProject(), "com.cyderex.ide.wrprojectnature")) {
				for (String reservedId : WebMLElementHelper.getUnchangeableIds()) {
					IMFElement reservedElement = srcWebProject.getElementById(reservedId);
					if (reservedElement instanceof IDomainClass) {
						IDomainClass entity = (IDomainClass)reservedElement;
						for (IAttribute attribute : entity.getAttributeList()) {
							String attributeId = attribute.valueOf("@id");
							if (!WebMLElementHelper.getUnchangeableIds().contains(attributeId)) {
								String newAttributeId = srcWebProject.getIdProvider().getFirstFreeId(reservedId, IAttribute.class, allUsedIds, true).idValue;
								oldId2newIdMap.put(attributeId, newAttributeId);
							}
						}
					} 				
				}
			}
			
			// Align ids
			if (!oldId2newIdMap.isEmpty()) {
				try {
					replaceIds(srcWebProject, getSourceProject(), oldId2newIdMap , "Aligning ids");
				}
				catch (final Throwable e) {
					throw new RuntimeException("Unexpected exception", e);
				}
			}
 
			EnterpriseProjectFillerInput input = new EnterpriseProjectFillerInput(getSourceProject(), srcWebProject);
			input.registerEnterpriseProject(enterpriseProjectInput.name);
			// Registered first without a package; the registration is repeated with the user's
			// package name when the merging data model holds a non-empty one.
			String dataModelPrjName = firstDataModelProject.getName();
			input.registerDataModelProject(dataModelPrjName, null);
			// The entry exists only if getMergingDataModels was called for this target; otherwise
			// no package is applied.
			MergingDomainModel mergingDataModel = mergingDataModels.asMap().get(firstDataModelProject);
			String targetPackageName = mergingDataModel != null ? mergingDataModel.getPackageName() : null;
			if (!Strings.isNullOrEmpty(targetPackageName)) {
				input.registerDataModelProject(dataModelPrjName, targetPackageName);
			}
			// A parent XPath is accepted only for module sub projects; web model sub projects
			// require getDestinationParentElementXPath to return null.
			if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.WebModelNature")) {
				input.registerWebModelProject(subProjectName);
				Preconditions.checkState(parentXPath == null, "Cannot support parent xpath argument %s", parentXPath);
			}
			else if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.ModuleNature")) {
				input.registerModuleProject(subProjectName, parentXPath);
			} else { throw new RuntimeException("Unexpected sub project nature of "+subProject);}
			


			for (IMFElement importingElement : elementsToImportIntoEnterpriseProject) {
				input.placeIntoProject(importingElement, enterpriseProjectInput.name, null);
			}
			

			// Domain model children not already routed elsewhere go to the data model project. A
			// reserved-id element the target already uses is skipped. Reserved-id entities keep
			// the root package, while other entities and packages go under the chosen package.
			if (ProjectNatures.hasNature(getSourceProject(), "com.cyderex.ide.wrprojectnature")) {
				IDomainModel dataModel = srcWebProject.getDomainModel();
				if (dataModel != null) {
					for (IMFElement element : dataModel.selectElements("*")) {
						if (!elementsToImportIntoWebModelProject.contains(element) && !elementsToImportIntoModuleProject.contains(element) &&
								!elementsToImportIntoDataModelProject.contains(element) && !replacedElements.contains(element)) {
							String elementId = element.valueOf("@id");
							boolean hasUnchangeableId = WebMLElementHelper.getUnchangeableIds().contains(elementId);
							if (hasUnchangeableId && allUsedIds != null && allUsedIds.contains(elementId)) {
								continue;
							}
							if (element instanceof IDomainClass) {
								if (hasUnchangeableId) {
									input.placeIntoProject(element, dataModelPrjName, null);
								} 
								else {
									input.placeIntoProject(element, dataModelPrjName, targetPackageName);
								}
							}
							else if (element instanceof IPackage) {
								input.placeIntoProject(element, dataModelPrjName, targetPackageName);
							}
							else {
								input.placeIntoProject(element, dataModelPrjName, null);
							}
						}
					}
				}
			}
			
			for (IMFElement importingElement : elementsToImportIntoDataModelProject) {
				input.placeIntoProject(importingElement, dataModelPrjName, null);
			}
			

			// Only views left checked on the merging page are moved into the sub project.
			for (MergingView mergingView : getMergingViews()) {
				if (mergingView.isChecked()) {
					input.placeIntoProject(mergingView.view, subProjectName, null);
				}
			}
					
			// The web model and module buckets are mutually exclusive; a sub project of one nature
			// must find the other bucket empty.
			if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.WebModelNature")) {
				Preconditions.checkState(elementsToImportIntoModuleProject.isEmpty(), "Cannot place Module elements into project " + subProject);
			
				for (IMFElement importingElement : elementsToImportIntoWebModelProject) {
					input.placeIntoProject(importingElement, subProjectName, null);
				}								
			}
			else if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.ModuleNature")) {
				Preconditions.checkState(elementsToImportIntoWebModelProject.isEmpty(), "Cannot place WebModel elements into project " + subProject);

				for (IMFElement importingElement : elementsToImportIntoModuleProject) {
					input.placeIntoProject(importingElement, subProjectName, null);
				}				
			}
						
			if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.WebModelNature")) {
				// copy the non-reserved attributes of the project and web model roots
				for (IMFElement sourceElement : new IMFElement[] { srcWebProject, webModel }) {
					if (sourceElement != null) {
						Set<String> attributeNames = Sets.newHashSet();
						AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) sourceElement.getClipboardHandler();
						for (String attrName : clipboardHandler.getAttributeNamesToCopy()) {
							// Attribute names listed by the clipboard handler are kept unless the
							// enterprise project reserves them for that element, so reserved root
							// attributes stay as the target defines them.
							if (!enterpriseProject.isReservedAttributeFor(attrName, sourceElement)) {
								attributeNames.add(attrName);
							}
						}
						input.placeIntoProject(sourceElement, attributeNames, subProjectName);
					}
				}
				if (duplicateBlobDigestAttributes) {
					Set<String> attributeNames = Sets.newHashSet(DIGEST_BLOB_CONVERSION_ATTRIBUTE_NAMES.values());
					input.placeIntoProject(srcWebProject, attributeNames, enterpriseProjectInput.name);
				}
			}

			
			worked(progressMonitorManager, 15);
			if (PRINTOUT_SET_TASK_NAME) {
				t.setValue(MFDebugHelper.printOutDeltaT("Update source and target models aligning ids", t.longValue()));
			}
			// Guards against a second import with the same context, since involvedProjects is only
			// reset by dispose.
			Preconditions.checkState(involvedProjects == null);
			Collection<IProject> prjs = getEnterpriseProjectFiller().fill(enterpriseProjectInput, input, getModelModifier(), getShell(), new EnterpriseProjectFiller._IListener() {
				@Override
				public void stepStarted(String stepName) {
					setTaskName(progressMonitorManager, stepName);
				}

				@SuppressWarnings("boxing")
				@Override
				public void stepDone(int stepIndex) {
					// Both filler steps report 35 units; the index only selects the label of the
					// debug timing printout.
					if (stepIndex == 0) {
						worked(progressMonitorManager, 35);
						if (PRINTOUT_SET_TASK_NAME) {
							t.setValue(MFDebugHelper.printOutDeltaT("Apply changes", t.longValue()));
						}

					} else {
						worked(progressMonitorManager, 35);
						if (PRINTOUT_SET_TASK_NAME) {
						t.setValue(MFDebugHelper.printOutDeltaT("Write project files", t.longValue()));
						}
					}
				}
			});
			if (prjs != null) {
				involvedProjects = Collections.unmodifiableCollection(prjs);
			} 
			else {
				involvedProjects = Collections.emptySet();
			}
			
			// Bundle merging runs first and folder copying second, each in its own executor run;
			// each step logs its own failures rather than aborting.
			setTaskName(progressMonitorManager, "Update bundle files and other resources");
			new WorkspaceModifyOperationExecutor() {
				@Override
				protected void execute(IProgressMonitor monitor) throws Throwable {
					applyBundleFileChanges();
				}
			}.execute();
			new WorkspaceModifyOperationExecutor() {
				@Override
				protected void execute(IProgressMonitor monitor) throws Throwable {
					// Extra folders are copied only from a source with the old web project nature
					// into a web model sub project; copyOtherResources, a subclass hook, always
					// runs.
					if (ProjectNatures.hasNature(subProject, "com.cyderex.ide.WebModelNature") && 
							ProjectNatures.hasNature(getSourceProject(), "com.cyderex.ide.wrprojectnature")) {
						copyOtherFolders(subProject, getSourceProject());
					}
					copyOtherResources(subProject, getSourceProject());
				}
			}.execute();

			worked(progressMonitorManager, 15);
			if (PRINTOUT_SET_TASK_NAME) {
				t.setValue(MFDebugHelper.printOutDeltaT("Update bundle files and other resources", t.longValue()));
			}
			return subProject;
		} 
		finally {
			// Closes the progress manager even when a step throws, so the wizard's monitor is not
			// left running.
			progressMonitorManager.done();
			if (PRINTOUT_SET_TASK_NAME) {
				MFDebugHelper.printOutDeltaT("TOT=", t0);
			}
		}
	}
	
	/**
	 * Hook passed to the filler; this base implementation supplies no modifier.
	 */
	public EnterpriseElementsPromoter.ModelModifier getModelModifier() {
		return null;
	}

	/**
	 * Empty until execute has run the filler; afterwards a read-only view of the projects it
	 * reported.
	 */
	final Collection<IProject> getInvolvedProjects() {
		checkStatus();
		if (involvedProjects == null) {
			return Collections.emptySet();
		}
		return involvedProjects;
	}

	/**
	 * Hook deciding whether unchecked views are stripped from the source model before import; true
	 * here.
	 */
	protected boolean removeNoCheckedViews() {
		return true;
	}

	protected final IEnterpriseProject getEnterpriseProject() {
		checkStatus();
		return this.enterpriseProject;
	}

	/**
	 * Rewrites ids in each main element of the source model inside a modal progress dialog. The
	 * regex of all old ids is built once and reused per element. Each element gets 100 work units,
	 * so 3 elements give a total of 300. Any failure is wrapped as InvocationTargetException and
	 * leaves the dialog's run.
	 */
	protected void replaceIds(IWebProject srcWebProject, IProject srcProject, Map<String, String> oldId2newIdMap, final String taskName) throws InvocationTargetException, InterruptedException {
		final Collection<IMFElement> elements = MultiFileProjectConverterHelper.retrieveMainElements(srcWebProject);
		final Pattern oldIdsPattern = MultiFileProjectConverterHelper.findMainOldIds(oldId2newIdMap.keySet());
		final int tot = elements.size();
		IRunnableContext runnableContext = new MFProgressMonitorDialog(getShell());
		runnableContext.run(false, false, new IRunnableWithProgress() {
					private final static int STEP_SIZE = 100;

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(monitor, elements.size() * STEP_SIZE);
						try {
							int cnt = 0;
							for (final IMFElement child : elements) {
								final String childText = WebMLElementLabelProvider.INSTANCE.getText(child);
								long t0 = System.currentTimeMillis();
								try {
									SubMonitor subMonitor = progressMonitorManager.newChild(STEP_SIZE);
									progressMonitorManager.setTaskName(taskName + " of " + childText);
									cnt++;
									if (DEBUG) {
										System.err.println("replaceIds [" + cnt + "/" + tot + "] " + child.getQName().getQualifiedName() + ": " + childText);										
									}
									MultiFileProjectConverterHelper.replaceIdForElement(child, srcWebProject, oldId2newIdMap, oldIdsPattern, null, srcProject,
											subMonitor);
								} 
								finally {
									if (DEBUG) {
										System.err.println("Replaced " + childText + " in " + (System.currentTimeMillis() - t0) + " [ms]");										
									}
								}
							}
						} 
						catch (final Throwable e) {
							throw new InvocationTargetException(e);
						}
						finally {
							progressMonitorManager.done();
						}
					}
				});
	}

	/**
	 * Subclass hook for adding extra elements bound for the data model project; it runs after the
	 * merging items are sorted.
	 */
	protected void fillImportingElementsIntoDataModelProject(Set<IMFElement> elementsToImportIntoDataModelProject, IWebProject srcWebProject) {		
	}

	/**
	 * Subclass hook for adding elements bound for a module sub project; with a web model sub
	 * project this set must stay empty.
	 */
	protected void fillImportingElementsIntoModuleProject(Set<IMFElement> elementsToImportIntoModuleProject, IWebProject srcWebProject) {
	}
	
	/**
	 * Routes each merging item. Items not promoted go to the web model project, which must be able
	 * to hold them. Promoted items without a target id go to the enterprise project, or else the
	 * data model project, or else fail. Items with a target id are not imported: their id is
	 * mapped to the target id and they are marked replaced.
	 */
	private static void fillMapsWithMergingItems(Map<Class<? extends IMFElement>, Set<AbstractMergingItem>> mergingItemsMap, 
			Set<IMFElement> elementsToImportIntoEnterpriseProject, 
			Set<IMFElement> elementsToImportIntoDataModelProject,
			Set<IMFElement> elementsToImportIntoWebModelProject, Set<IMFElement> replacedElements, Map<String, String> oldId2newIdMap) {
		for (Collection<AbstractMergingItem> items : mergingItemsMap.values()) {
			for (AbstractMergingItem mergingItem : items) {
				if (!mergingItem.isPromoted()) {
					Preconditions.checkState(EnterpriseCore.canBeContainedBy(mergingItem.importingElement, "com.cyderex.ide.WebModelNature"), "Invalid target project nature for item %s", mergingItem);
					elementsToImportIntoWebModelProject.add(mergingItem.importingElement);
				}
				else {
					String targetElementId = mergingItem.getTargetElementId();
					if (Strings.isNullOrEmpty(targetElementId)) {
						if (EnterpriseCore.canBeContainedBy(mergingItem.importingElement, "com.cyderex.ide.EnterpriseNature")) {
							elementsToImportIntoEnterpriseProject.add(mergingItem.importingElement);								
						}
						else if (EnterpriseCore.canBeContainedBy(mergingItem.importingElement, "com.cyderex.ide.DataModelNature")) {
							elementsToImportIntoDataModelProject.add(mergingItem.importingElement);								
						}
						else {
							throw new RuntimeException("Invalid target project nature for item " + mergingItem + " instead of " + 
									"com.cyderex.ide.EnterpriseNature" + " or " + "com.cyderex.ide.DataModelNature");
						}
					}
					else {
						oldId2newIdMap.put(mergingItem.importingElementId, targetElementId);							
						replacedElements.add(mergingItem.importingElement);
					} 			
				}
			}
		}
	}
	
	@SuppressWarnings("boxing")
	protected IProject getOrCreateSubProject(final IRunnableContext runnableContext) {
		IProject webModelProject = null;
		try {
			webModelProject =  Workspaces.getRoot().getProject(this.getWebModelProjectName());
			String prj = EnterpriseSubProjectCreator.create(this.getTargetProject(), "com.cyderex.ide.WebModelNature", webModelProject.getName(), runnableContext);
			Preconditions.checkNotNull(prj);
			return webModelProject;
		}
		catch (final Throwable exception) {
			throw new RuntimeException("Cannot create WebModel project " + webModelProject, exception);
		}
	}

	/**
	 * Hook for the XPath of the parent element in a module sub project; it must stay null when the
	 * sub project is a web model.
	 */
	protected String getDestinationParentElementXPath() {
		return null;
	}
	
	public final IProject getSourceProject() {
		checkStatus();
		return this.sourceProject;
	}
	
	/**
	 * Derived state is reset only when the project actually changes; Objects.equal treats two
	 * nulls as equal.
	 */
	public void setSourceProject(IProject sourceProject) {
		checkStatus();
		IProject sourceProjectOld = getSourceProject();
		this.sourceProject = sourceProject;
		if (!Objects.equal(sourceProjectOld, getSourceProject())) {
			notifySourceProjectChanged();
		}
	}

	/**
	 * Clears everything computed from the source project: the generated name, the loaded model
	 * with its views, merging items and bundle comparisons.
	 */
	private void notifySourceProjectChanged() {
		this.webModelProjectName = null;
		invalidSourceModel();
		invalidMergingItems();
		invalidMergingBundles();
	}

	public final IProject getTargetProject() {
		checkStatus();
		return this.targetProject;
	}

	/**
	 * Setting the same target again keeps the caches; a different one rebuilds them.
	 */
	public void setTargetProject(IProject targetProject) {
		checkStatus();
		IProject targetProjectOld = getTargetProject();
		this.targetProject = targetProject;
		if (!Objects.equal(targetProjectOld, getTargetProject())) {
			notifyTargetProjectChanged();
		}
	}

	@SuppressWarnings("boxing")
	private void notifyTargetProjectChanged() {
		this.webModelProjectName = null;
		this.enterpriseProject = null;
		this.similarElementFinder = null;
		this.allUsedIds = null;
		invalidMergingItems();
		invalidMergingBundles();
		Collection<? extends IEPSubProject> dataModelProjects = null;
		if (getTargetProject() != null) {
			Preconditions.checkState(ProjectNatures.hasNature(getTargetProject(), "com.cyderex.ide.EnterpriseNature"));
			IEPSubProject subProject = EnterpriseCore.getDefault().getEPSubProject(getTargetProject()); 
			this.enterpriseProject = (IEnterpriseProject) subProject;
			this.similarElementFinder = new SimilarElementFinder(this.enterpriseProject);
			dataModelProjects = this.enterpriseProject.getDataModelProjects();

			this.allUsedIds = this.enterpriseProject.getAllUsedIds();

		}
		this.firstDataModelProject = dataModelProjects != null && !dataModelProjects.isEmpty() ? ((IEPSubProject)dataModelProjects.iterator().next()).getProject() : null;
		this.mergingDataModels.invalidateAll();
	}

	/**
	 * Computed once and cached until either project changes; both projects must be set.
	 */
	public String getWebModelProjectName() {
		if (this.webModelProjectName == null) {
			this.webModelProjectName = computeWebModelProjectName(getSourceProject(), getTargetProject());
			Preconditions.checkState(!Strings.isNullOrEmpty(this.webModelProjectName));
		}
		return this.webModelProjectName;
	}
	
	/**
	 * Tries "<enterprise>_<web>", then "<enterprise>_<web>_1" up to "_99", and returns the first
	 * name with no existing workspace project. For example, Ent and Shop give Ent_Shop, or
	 * Ent_Shop_1 if that is taken. After 100 taken names it throws.
	 */
	private static String computeWebModelProjectName(IProject webProject, IProject enterpriseProject) {
		String webProjectName = webProject.getName();
		String enterpriseProjectName = enterpriseProject.getName();
		for (int i = 0; i < 100; i++) {
			String name = enterpriseProjectName + '_' + webProjectName + (i > 0 ? "_" + i : "");
			if (!Workspaces.getRoot().getProject(name).exists()) {
				return name;
			}
		}
		throw new RuntimeException("Loop occurred computing WebModel project name from " + webProjectName + " and " + enterpriseProjectName);
	}

	/**
	 * Built lazily from the source model; the returned collection is shared, so checking a view
	 * here is what doExecute later reads.
	 */
	public final Collection<MergingView> getMergingViews() {
		checkStatus();
		if (this.mergingViews == null) {
			this.mergingViews = computeMergingViews();
			Preconditions.checkNotNull(this.mergingViews);
		}
		return this.mergingViews;
	}
	
	/**
	 * Called by every public accessor and by the setters; after dispose they throw
	 * IllegalStateException.
	 */
	private final void checkStatus() {
		Preconditions.checkState(!this.disposed, "Context disposed (%s)", this);
	}
	
	/**
	 * One site, service or module view of the source, with a check flag set by the user; checked
	 * views move to the sub project. New instances start unchecked.
	 */
	public static final class MergingView {

		public final IMFElement view;

		private boolean isChecked;		
		
		private MergingView(IMFElement view) {
			super();
			this.view = view;
			Preconditions.checkNotNull(view);
			setChecked(false);
		}

		public final boolean isChecked() {
			return this.isChecked;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
	}
	
	/**
	 * Gathers site, service and module views from the web model; with no web model the result is
	 * empty.
	 */
	private Collection<MergingView> computeMergingViews() {
		IWebProject webProject = getSourceModel();
		Preconditions.checkNotNull(webProject);
		Set<IMFElement> views = Sets.newHashSet();
		IWebModel webModel = webProject.getWebModel();
		if (webModel != null) {
			views.addAll(webModel.getSiteViewList());
			views.addAll(webModel.getServiceViewList());
			views.addAll(webModel.getModuleViewList());
		}		 
		Set<MergingView> set = Sets.newHashSet();
		for (IMFElement view : views) {
			set.add(new MergingView(view));			
		}
		return Collections.unmodifiableCollection(set);
	}
	
	@Deprecated
	private IWebProject getSourceModel() {
		// always loads the model while showing a progress dialog
		if ("".equals("")) {
			return getSourceModelWithProgressBar();
		}
		return getSourceModel(null);
	}
	
	/**
	 * Returns the cached model, or loads it inside a modal progress dialog. A load failure
	 * surfaces here as a RuntimeException, because getSourceModel(monitor) logs the error and then
	 * fails its null check inside the runnable.
	 */
	final IWebProject getSourceModelWithProgressBar() {
		if (this.sourceModel != null) {
			return this.sourceModel;
		}
		final IWebProject[] result = new IWebProject[1];
		try {
			IRunnableContext runnableContext = new MFProgressMonitorDialog(getShell());
			runnableContext.run(false, false, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							try {
								result[0] = getSourceModel(monitor);
							} 
							catch (final Throwable e) {
								throw new InvocationTargetException(e);
							}
						}
			});
		} 
		catch (final Throwable e) {
			throw new RuntimeException("Unexpected exception", e);
		}
		return result[0];
	}
	
	/**
	 * Loads the model at most once per source project. Read errors are logged, not thrown, so a
	 * failed load ends in the null check below.
	 */
	private final IWebProject getSourceModel(IProgressMonitor monitor) {
		try {
			if (this.sourceModel == null) {
				IProject prj = getSourceProject();	
				if (monitor != null  && prj != null) { 
					monitor.setTaskName("Loading " + prj.getName());
				}
				this.sourceModel = EnterpriseProjectWizardsHelper.readModel(prj, monitor);
			}
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		Preconditions.checkNotNull(this.sourceModel);
		return this.sourceModel;
	}

	/**
	 * Turns on explicit project dependencies for a root that doesn't have them. It lists the style
	 * and unit projects the model uses but does not yet reference, groups them by nature and
	 * executes one reference command per nature. It returns at once if dependencies are already
	 * enabled.
	 */
	static void explicitReferencedProjects(IWebProject rootElement, IProject project) {
		if ("true".equals(rootElement.valueOf("@enableProjectDependencies"))) {
			return; 
		}
		Set<String> missingUsedProjectNames = getUsedProjectNames(rootElement, project);
		Set<String> alreadyReferencedProjectNames = Sets.newHashSet();
		for (IReferencedProject refPrj : rootElement.getReferencedProjectList()) {
			alreadyReferencedProjectNames.add(refPrj.valueOf("@name"));
		}
		missingUsedProjectNames.removeAll(alreadyReferencedProjectNames);
		((MFElement)rootElement).setAttribute("enableProjectDependencies", "true");
		ImmutableSetMultimap.Builder<String, String> builder = ImmutableSetMultimap.builder();
		String[] natureIds ={ "com.cyderex.ide.units.wrunitsnature", "com.cyderex.ide.styles.wrstylenature" };
		for (String prjName : missingUsedProjectNames) {
			IProject prj = Workspaces.getRoot().getProject(prjName);
			// Closed or missing projects are classified by name through the known project lists; a
			// name found in none of them is not referenced.
			if (prj == null || !prj.isAccessible()) {
				if (ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER_OLD.get().contains(prjName)) {
					builder.put("com.cyderex.ide.styles.wrstylenature", prjName);
				} else 	if (ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER.get().contains(prjName)) {
					builder.put("com.cyderex.ide.styles.webstylenature", prjName);
				} else if (ProjectEditorReferencedProjectsHelper.WEB_COMPONENTS_PROJECTS_SUPPLIER_OLD.get().contains(prjName)) {
					builder.put("com.cyderex.ide.units.wrunitsnature", prjName);
				}
			}
			else {
				// An open project is grouped under each of the two natures it has, so a project
				// with both appears under both.
				for (String natureId : natureIds) {
					if (ProjectNatures.hasNature(prj, natureId)) {
						builder.put(natureId, prjName);
					}
				}
			}
		}
		for (java.util.Map.Entry<String, Collection<String>> entry : builder.build().asMap().entrySet()) {
			String natureId = entry.getKey();
			Collection<String> refProjectNames = entry.getValue();
			Command command = 
			ReferencedProjectsHelper.createSetReferencedProjects(rootElement, 
					natureId, 
					refProjectNames, 
					alreadyReferencedProjectNames);
			if (command != null && command.canExecute()) {
				command.execute();
			}
		}
	}

	@SuppressWarnings("boxing")
	private static Set<String> getUsedProjectNames(IWebProject rootElement, IProject project) {
		AbstractLayoutModelExplorer<?> layoutUtils = new WRContext(rootElement, project).getExplorer().layoutModel();
		String natureIdFilter = CydeRexNatures.getSupportedStyleProjectNature(project);
		SearchStylesContentProvider searchStylesContentProvider = new SearchStylesContentProvider(rootElement, layoutUtils, true, false, natureIdFilter);
		Set<String> allStyleProjectNames = searchStylesContentProvider.getProjectStyles();
		if (allStyleProjectNames == null) {
			allStyleProjectNames = Sets.newHashSet();
		}
		Set<String> allUnitsProjectNames = Sets.newHashSet();
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(project));
		for (IUnitProject unitProject : UnitHelper.getReferencedUnitProjects(rootElement, componentsProjectType)) {
			allUnitsProjectNames.add(unitProject.getInternalName());
		}
		for (IValidationRule validationRule : VRuleHelper.getReferencedValidationRules(rootElement, project)) {
			IComponentsProject compPrj = validationRule.getProject();
			allUnitsProjectNames.add(compPrj.getName());
		}
		Set<String> names = Sets.newHashSet();
		names.addAll(allStyleProjectNames);
		names.addAll(allUnitsProjectNames);
		return names;
	}
	
	/**
	 * Views are derived from the model, so both are dropped together.
	 */
	private void invalidSourceModel() {
		this.sourceModel = null;
		this.mergingViews = null;
	}
	
	/**
	 * Package name choice for the target data model project, defaulting to the source project's
	 * name, checked against packages already used there.
	 */
	public static final class MergingDomainModel {
		
		public final IProject project;

		public final String projectName;
		
		private final Collection<String> usedPackageNames;
		
		private String packageName;

		private MergingDomainModel(IProject project, IEnterpriseProject enterpriseProject, IProject sourceProject) {		
			super();
			Preconditions.checkNotNull(project);
			Preconditions.checkNotNull(enterpriseProject);
			Preconditions.checkNotNull(sourceProject);
			this.project = project;
			this.projectName = project.getName();
			Set<String> names = EnterpriseCore.getUsedPackageNames(project);
			if (names == null || names.isEmpty()) {
				this.usedPackageNames = Collections.emptySet();
			}
			else {
				// Used names are stored upper-cased so validatePackageName compares without regard
				// to case.
				Set<String> upperCaseNames = Sets.newHashSet();
				for (String name : names) {
					upperCaseNames.add(name.toUpperCase());
				}		
				this.usedPackageNames = Collections.unmodifiableCollection(upperCaseNames);
			}
			setPackageName(sourceProject.getName());
			
		}

		public void setPackageName(String packageName) {
			this.packageName = Strings.nullToEmpty(packageName);
		}
		
		public String getPackageName() {
			return Strings.nullToEmpty(this.packageName);
		}

		/**
		 * Returns null when the name is empty or free, or a warning when it matches an existing
		 * package in any case; e.g. an existing "Orders" and an entry of "orders" both become
		 * "ORDERS" and warn.
		 */
		public IStatus validatePackageName() {
			if (Strings.isNullOrEmpty(getPackageName())) {
				return null;
			}
			else if (this.usedPackageNames.contains(getPackageName().toUpperCase())) {
				return Statuses.getWarningStatus(null, "Package name already used", WRUIPlugin.getDefault().getBundle());
			}
			return null;
		}
		
	}
	
	/**
	 * One entry per data model project, created with the enterprise project current at that
	 * moment; notifyTargetProjectChanged and dispose clear it.
	 */
	private final _Cache<IProject, MergingDomainModel> mergingDataModels = 
			new _Cache<IProject, MergingDomainModel>() {
				@Override
				MergingDomainModel create(IProject dataModelProject) throws Throwable {
					return new MergingDomainModel(dataModelProject, WebToEnterpriseImportProjectWizardContext.this.enterpriseProject, getSourceProject());
				}
	};
		
	/**
	 * Holds at most one entry, for the first data model project. The set is new on each call, but
	 * its element is the cached instance that doExecute reads the package name from.
	 */
	public final Collection<MergingDomainModel> getMergingDataModels() {
		checkStatus();
		Collection<MergingDomainModel> set = Sets.newHashSet();
		if (this.firstDataModelProject != null) {
			set.add(this.mergingDataModels.getUnchecked(this.firstDataModelProject));
		}
		return set;
	}
	
	/**
	 * Per public type, the merging items for that type's source elements, built with the current
	 * finder and used ids. Being cached, the user's promote and target choices persist until a
	 * project changes.
	 */
	private final _Cache<Class<? extends IMFElement>, Set<AbstractMergingItem>> mergingItems = 
			new _Cache<Class<? extends IMFElement>, Set<AbstractMergingItem>>() {
				@Override
				Set<AbstractMergingItem> create(Class<? extends IMFElement> publicType) throws Throwable {
					List<? extends IMFElement> importingElements = getElementsByPublicType(publicType, getSourceModel());
					boolean canBePromote = calculateBePromoted(publicType);
					Set<AbstractMergingItem> items = MergingItems.createMergingItems(importingElements, canBePromote, 
							similarElementFinder, allUsedIds);
					if (items == null) {
						return Collections.emptySet();
					}
					return Collections.unmodifiableSet(items);
				}
	};

	public final Collection<AbstractMergingItem> getMergingItems(Class<? extends IMFElement> publicType) {
		checkStatus();
		return this.mergingItems.getUnchecked(publicType);
	}

	/**
	 * Offered when the type can be promoted: it starts not promoted and the user may switch it.
	 */
	private static final class PromotingMergingItem extends AbstractMergingItem {

		PromotingMergingItem(IMFElement importingElement, Collection<SimilarElement> availableTargets) {
			super(importingElement, availableTargets);
			setPromoted(false);
		}
		
	}
	
	private void invalidMergingItems() {
		this.mergingItems.invalidateAll();
	}
	
	/**
	 * Used when the type cannot be promoted during import: it is fixed as promoted, and any
	 * attempt to clear the flag fails.
	 */
	static final class PromotedMergingItem extends AbstractMergingItem {

		PromotedMergingItem(IMFElement importingElement, Collection<SimilarElement> availableTargets) {
			super(importingElement, availableTargets);
			setPromoted(true);
		}
		
		@Override
		public void setPromoted(boolean isPromoted) {
			Preconditions.checkArgument(isPromoted);
			super.setPromoted(isPromoted);
		}
		
	}
	
	/**
	 * The flag picks the item class: true gives a switchable item starting unpromoted, false gives
	 * a permanently promoted item.
	 */
	static final AbstractMergingItem getMergingItem(IMFElement importingElement, Collection<SimilarElement> availableTargets, boolean canBePromote) {
		if (canBePromote) {
			return new PromotingMergingItem(importingElement, availableTargets);
		}
		else {
			return new PromotedMergingItem(importingElement, availableTargets);			
		}
	}
	
	/**
	 * Maps each supported public type to its list under the matching container of the source root.
	 * It returns null when that container is absent and throws for any other type.
	 */
	protected List<? extends IMFElement> getElementsByPublicType(Class<? extends IMFElement> publicType, IWebProject webProject) {
		Preconditions.checkNotNull(webProject);
		if (IContextParameter.class == publicType) {
			IWebModel parent = webProject.getWebModel();
			if (parent == null) {
				return null;
			}
			return parent.getContextParameterList();
		}
		if (IConditionExpression.class == publicType) {
			IWebModel parent = webProject.getWebModel();
			if (parent == null) {
				return null;
			}
			return parent.getConditionExpressionList();
		}
		if (IRunningProfile.class == publicType) {
			IRunningProfiles parent = webProject.getRunningProfiles();
			if (parent == null) {
				return null;
			}
			return parent.getRunningProfileList();
		}
		if (ISMTPServer.class == publicType) {
			IServiceDataProviders parent = webProject.getServiceDataProviders();
			if (parent == null) {
				return null;
			}
			return parent.getSMTPServerList();
		}
		if (ICookieStorageProvider.class == publicType) {
			IServiceDataProviders parent = webProject.getServiceDataProviders();
			if (parent == null) {
				return null;
			}
			return parent.getCookieStorageProviderList();
		}
		if (IWebServiceProvider.class == publicType) {
			IServiceDataProviders parent = webProject.getServiceDataProviders();
			if (parent == null) {
				return null;
			}
			return parent.getWebServiceProviderList();
		}
		if (IServiceDataProvider.class == publicType) {
			IServiceDataProviders parent = webProject.getServiceDataProviders();
			if (parent == null) {
				return null;
			}
			return parent.getServiceDataProviderList();
		}		
		if (IDatabase.class == publicType) {
			IDomainModel parent = webProject.getDomainModel();
			if (parent == null) {
				return null;
			}
			return parent.getDatabaseList();
		}
		if (IXsdProvider.class == publicType) {
			IServiceDataProviders parent = webProject.getServiceDataProviders();
			if (parent == null) {
				return null;
			}
			return parent.getXsdProviderList();
		}		
		if (ISubType.class == publicType) {
			IDomainModel parent = webProject.getDomainModel();
			if (parent == null) {
				return null;
			}
			return parent.getSubTypeList();
		}
		throw new RuntimeException("Unsupported public type " + publicType);
	}

	/**
	 * Reads from the type's promoting validation whether its elements may be promoted during
	 * import.
	 */
	protected boolean calculateBePromoted(Class<? extends IMFElement> publicType) {		
		return EnterpriseProjectWizardsHelper.getPromotingValidation(publicType).canBePromotedDuringImport;
	}
	
	/**
	 * Cached until the projects change; it lists bundle files whose comparison has at least one
	 * conflicting key.
	 */
	public final Collection<String> getConflictingBundleFiles() {
		checkStatus();
		if (this.conflictingBundleFiles == null) {
			this.conflictingBundleFiles = findConflictingBundleFiles();
			Preconditions.checkNotNull(this.conflictingBundleFiles);
		}
		return this.conflictingBundleFiles;
	}
 
	/**
	 * Collects ProjectBundle_*.xml names in the Config folder of both projects. A file only counts
	 * as conflicting when a key differs and the target has a non-empty value, which requires the
	 * file in both projects. For example, ProjectBundle_de.xml present only in the source gives an
	 * empty comparison and is left out. This call also fills mergingBundles for each name.
	 */
	private Set<String> findConflictingBundleFiles() {	
		Set<String> set = Sets.newHashSet();
		for (IProject prj : new IProject[]{ getSourceProject(), getTargetProject() }) {
			try {
				IFolder folder = prj.getFolder("Config");
				if (folder.isAccessible()) {
					for (IResource res : folder.members()) {
						if (res instanceof IFile) {
							IFile file = (IFile) res;
							if ("xml".equalsIgnoreCase(file.getFileExtension())) {
								String fileName = file.getName();
								if (fileName.startsWith("ProjectBundle_")) {

									set.add(fileName);
								}
							}
						}
					}
				}
			} 
			catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		Set<String> conflictingFiles = Sets.newHashSet();
 		for (String bundleFileName : set) {
			Collection<MergingBundle> mergingBundles = getMergingBundles(bundleFileName, true);
			if (mergingBundles != null && !mergingBundles.isEmpty()) {
				conflictingFiles.add(bundleFileName);
			}
		}
 		return conflictingFiles;
	}
		
	public final Collection<MergingBundle> getMergingConflictingBundles(String bundleFileName) {
		checkStatus();
		return getMergingBundles(bundleFileName, true);
	}
	

	/**
	 * A null name becomes the empty string, whose comparison is always empty, so the cache never
	 * sees a null key.
	 */
	private Collection<MergingBundle> getMergingBundles(String bundleFileName, boolean conflicting) {
		bundleFileName = Strings.nullToEmpty(bundleFileName);
		if (conflicting) {
			return this.mergingConflictingBundles.getUnchecked(bundleFileName);
		}
		return this.mergingBundles.getUnchecked(bundleFileName);
	}

	private void invalidMergingBundles() {
		this.mergingBundles.invalidateAll();
		this.mergingConflictingBundles.invalidateAll();
		this.conflictingBundleFiles = null;
	}
		
	/**
	 * One key whose source value differs from the target. It is conflicting when the target
	 * already has a non-empty value, and checked means the source value should overwrite it.
	 * Non-conflicting entries are always appended, so they start checked and may not be unchecked.
	 */
	public static final class MergingBundle {
		public final String key;
		public final String importingValue;
		public final String existingValue;		
		private boolean isChecked;

		private MergingBundle(String key, String importingValue, String existingValue) {
			super();
			this.key = key;
			this.importingValue = importingValue;
			this.existingValue = Strings.nullToEmpty(existingValue);
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(importingValue));
			setChecked(! isConflicting());
		}

		public boolean isConflicting() {
			return !Strings.isNullOrEmpty(this.existingValue);
		}

		public boolean isChecked() {
			return this.isChecked;
		}
		
		public void setChecked(boolean isChecked) {
			if (!isChecked) {
				Preconditions.checkState(isConflicting());
			}
			this.isChecked = isChecked;
		}

		@Override
		public String toString() {
			return MergingBundle.class.getSimpleName() + " '" + this.key + "' " + 
					(isConflicting() ? 
							(isChecked() ? " replace current value '" + this.existingValue + "' with new value '" + this.importingValue + "'" : 
											" leave current value '" + this.existingValue + "'") :
											" append new value " + this.importingValue) + 
					"   (currentValue='" + this.existingValue + "')";
		}
	}
	
	/**
	 * Every differing key per bundle file; applyBundleFileChanges walks this cache, so only files
	 * compared before execute are merged key by key.
	 */
	private final _Cache<String, Set<MergingBundle>> mergingBundles = 
			new _Cache<String, Set<MergingBundle>>() {
				@Override
				Set<MergingBundle> create(String bundleFileName) throws Throwable {
					Set<MergingBundle> items = createMergingBundle(bundleFileName);
					if (items == null) {
						return Collections.emptySet();
					}
					return Collections.unmodifiableSet(items);
				}
	};
	
	/**
	 * Only the conflicting keys per file. They are the same MergingBundle instances held in
	 * mergingBundles, so checking one here changes what gets written.
	 */
	private final _Cache<String, Set<MergingBundle>> mergingConflictingBundles = 
			new _Cache<String, Set<MergingBundle>>() {
				@Override
				Set<MergingBundle> create(String bundleFileName) throws Throwable {
					Set<MergingBundle> items = createMergingConflictingBundle(bundleFileName);
					if (items == null) {
						return Collections.emptySet();
					}
					return Collections.unmodifiableSet(items);
				}
	};

	private Set<String> conflictingBundleFiles;
	
	private Set<MergingBundle> createMergingConflictingBundle(String bundleFileName) {
		Set<MergingBundle> list = Sets.newHashSet();
 		for (MergingBundle mergingBundle : getMergingBundles(bundleFileName, false)) {
 			if (mergingBundle.isConflicting()) {
 				list.add(mergingBundle);
 			}
 		}
		return list;
	}

	/**
	 * Compares a bundle file in both Config folders; null if either file is not accessible. Equal
	 * values are skipped, and keys only in the target are ignored. For example, source title=Shop
	 * against target title=Store gives a conflicting entry, while a source-only key logo gives an
	 * append entry.
	 */
	private Set<MergingBundle> createMergingBundle(String bundleFileName) {
		if (Strings.isNullOrEmpty(bundleFileName)) {
			return null;
		}
		final String filePath = "Config/" + bundleFileName;
 		IFile sourceFile = getSourceProject().getFile(filePath);
 		IFile targetFile = getTargetProject().getFile(filePath);
 		if (sourceFile.isAccessible() && targetFile.isAccessible()) {
 			Set<MergingBundle> mergingBundles = Sets.newHashSet();
 			Map<String, String> sourceBundles = readBundleFile(sourceFile);
 			Map<String, String> targetBundles = readBundleFile(targetFile);
 			for (String key : sourceBundles.keySet()) {
 				String sourceValue = sourceBundles.get(key);
 				String targetValue = targetBundles.get(key);
 				if (sourceValue.equals(targetValue)) {
 					// identical, nothing to change
 				}
 				else {
 	 				mergingBundles.add(new MergingBundle(key, sourceValue, targetValue));
 				}
 			}
 			return mergingBundles;
		}
		return null;
	}
	
	/**
	 * Reads the Entry elements into a key-to-unescaped-text map, skipping empty keys and empty
	 * values; a repeated key keeps its last value. Parse errors are logged and return whatever was
	 * read, possibly nothing.
	 */
	private static Map<String, String> readBundleFile(IFile bundleFile) {
		Map<String, String> map = Maps.newHashMap();
		try {
			Element rootElement = Documents.parse(Workspaces.asByteSource(bundleFile), 
					MFRegistry.getDocumentFactory("webml")).getRootElement();
			
			for (Object obj : rootElement.elements("Entry")) {
				Element entry = (Element) obj; 
				String key = entry.attributeValue("key");
				if (Strings.isNullOrEmpty(key)) {
					continue;
				}
				String value = StringEscapeUtils.unescapeXml(entry.getText());
				if (Strings.isNullOrEmpty(value)) {
					continue;
				}
				map.put(key, value);
			}					
		} 
		catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return map;
	}
	
	/**
	 * For each compared file it writes checked replacements and new keys into the target copy,
	 * logging and continuing on per-file failure. Afterwards, bundle files the target lacks
	 * entirely are copied from the source unchanged.
	 */
	private void applyBundleFileChanges() {
		for (java.util.Map.Entry<String, Set<MergingBundle>> entry : this.mergingBundles.asMap().entrySet()) {
			Map<String, String> valuesToReplace = Maps.newHashMap();
			Map<String, String> valuesToAppend = Maps.newHashMap();
			for (MergingBundle mergingBundle : entry.getValue()) {
				if (mergingBundle.isConflicting()) {
					if (mergingBundle.isChecked()) {
						valuesToReplace.put(mergingBundle.key, StringEscapeUtils.escapeXml(mergingBundle.importingValue));
					}
				}
				else {
					valuesToAppend.put(mergingBundle.key, StringEscapeUtils.escapeXml(mergingBundle.importingValue));
				}
			}
			if (!(valuesToReplace.isEmpty() && valuesToAppend.isEmpty())) {
				try {
					final String bundleFileName = entry.getKey();
					IFile bundleFile = getTargetProject().getFile("Config/" + bundleFileName);
					Element rootElement = Documents.parse(Workspaces.asByteSource(bundleFile), 
							MFRegistry.getDocumentFactory("webml")).getRootElement();
					
					Set<String> visitedKeys = Sets.newHashSet();
					for (Object obj : rootElement.elements("Entry")) {
						Element entryElement = (Element) obj; 
						String key = entryElement.attributeValue("key");
						if (Strings.isNullOrEmpty(key)) {
							continue;
						}
						visitedKeys.add(key);
						// A key sitting in the target with empty text was never read, so it counts
						// as an append; taking it out of valuesToAppend here fills the existing
						// entry instead of adding a duplicate.
						String newValue = valuesToReplace.containsKey(key) ? valuesToReplace.get(key) : valuesToAppend.remove(key);
						if (Strings.isNullOrEmpty(newValue)) {
							continue;
						}
						entryElement.setText(newValue);
					}
					// Keys still to append are new to this file; the state check guards against
					// writing a second Entry for a key.
					for (String key : valuesToAppend.keySet()) {
						Preconditions.checkState(!visitedKeys.contains(key), "Key %s already exists", key);
						String value = valuesToAppend.get(key);
						Preconditions.checkState(!Strings.isNullOrEmpty(value));
						Element entryElement = rootElement.addElement("Entry");
						entryElement.addAttribute("key", key);
						entryElement.setText(value);
					}
					Writer writer = null;
					try {
						CharSink out = Workspaces.asCharSink(bundleFile, Charsets.UTF_8.name());
						writer = out.openStream();
						Preconditions.checkNotNull(writer);
						OutputFormat outFormat = OutputFormat.createPrettyPrint();
						outFormat.setEncoding("UTF-8");
						XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null,  null);
						xmlWriter.setWriter(writer); 
						// Characters above code 127 are written as character references, keeping
						// the file ASCII.
						xmlWriter.setMaximumAllowedCharacter(127);
						xmlWriter.write(rootElement.getDocument());
						xmlWriter.flush();
					}
					finally {
						Closeables2.closeQuietly(writer);
					}
				} 
				catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}					
			}
		}
		// Only files missing in the target are copied; existing target bundles were handled by the
		// key merge above.
		try {
			IFolder folder = getSourceProject().getFolder("Config");
			if (folder.isAccessible()) {
				for (IResource res : folder.members()) {
					if (res instanceof IFile) {
						IFile sourceBundleFile = (IFile) res;
						if ("xml".equalsIgnoreCase(sourceBundleFile.getFileExtension())) {
							String bundleFileName = sourceBundleFile.getName();
							if (bundleFileName.startsWith("ProjectBundle_")) {
								IFile targetBundleFile = getTargetProject().getFile("Config/" + bundleFileName);
								if (!targetBundleFile.exists()) {
									Workspaces.createFolders(targetBundleFile, null);									
									Workspaces.writeFile(targetBundleFile, Workspaces.asByteSource(sourceBundleFile), null);
								}									
							}
						}
					}
				}
			}
		} 
		catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Failures in the subclass hook are logged, not thrown, so they do not abort an import that
	 * has already written its projects.
	 */
	private void copyOtherResources(IProject destinationProject, IProject sourceProject) {
		try { 
			doCopyOtherResources(destinationProject, sourceProject);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Subclass hook for copying further resources into the sub project; empty here.
	 */
	protected void doCopyOtherResources(IProject destinationProject, IProject sourceProject) {				
	}

	/**
	 * Recursively copies each top-level source folder except Config, .Temp~ and Model into a
	 * same-named folder of the destination. Files at the project root are not copied. Each
	 * folder's failure is logged separately so the rest still copy.
	 */
	private static void copyOtherFolders(IProject destinationProject, IProject sourceProject) {
		try {
			Preconditions.checkNotNull(sourceProject);
			Preconditions.checkArgument(sourceProject.isAccessible());
			Preconditions.checkNotNull(destinationProject);
			Preconditions.checkArgument(destinationProject.isAccessible());
			for (IResource child : sourceProject.members()) {
				try {
					if (child instanceof IFolder) {
						String folderName = child.getName();
						if ("Config".equals(folderName) || ".Temp~".equals(folderName) || "Model".equals(folderName)) {
							continue;
						}
						IFolder srcFolder = (IFolder) child;
						IFolder tgxFolder = destinationProject.getFolder(folderName);
						WorkspaceCopier.fromWorkspace(srcFolder).recurse().copyTo(tgxFolder, null);		
					}
				} 
				catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	private boolean disposed = false;

	/**
	 * Rethrows any failure from doDispose after optional tracing; a second call fails the disposed
	 * check.
	 */
	public final void dispose() throws Throwable {
		try {
			doDispose();
		} catch (Throwable exception) {
			if (DEBUG) exception.printStackTrace();
			throw exception;
		}
		finally { 
			if (DEBUG) {
				System.err.println(SDF.format(new Date()) + " > " + contextDebugName + " : disposed");				
			}
		}
	}
	
	/**
	 * The null setters run first so that they reset derived state while checkStatus still passes;
	 * the disposed flag is set last for the same reason.
	 */
	private void doDispose() {
		checkStatus();
		setSourceProject(null);
		setTargetProject(null);
		this.sourceProject = null;
		this.targetProject = null;
		this.enterpriseProject = null;
		this.similarElementFinder = null;
		if (this.allUsedIds != null) {
			this.allUsedIds = null;
		}
		this.firstDataModelProject = null;
		this.sourceModel = null;
		if (this.mergingViews != null) {
			this.mergingViews.clear();
			this.mergingViews = null;
		}
		this.webModelProjectName = null;
		this.fEnterpriseProjectFiller = null;
		if (this.involvedProjects != null) {
			this.involvedProjects = null;
		}
		if (this.conflictingBundleFiles != null) {
			this.conflictingBundleFiles = null;
		}
		this.mergingDataModels.invalidateAll();
		this.mergingItems.invalidateAll();
		this.mergingBundles.invalidateAll();
		this.mergingConflictingBundles.invalidateAll();
		this.disposed = true;
	}

	/**
	 * A null debug name is stored as the empty string for trace output.
	 */
	public WebToEnterpriseImportProjectWizardContext(String contextDebugName) {
		super();
		this.contextDebugName = Strings.nullToEmpty(contextDebugName);
	}

	/**
	 * Created once through the overridable factory, which must not return null.
	 */
	private final EnterpriseProjectFiller getEnterpriseProjectFiller() {
		checkStatus();
		if (this.fEnterpriseProjectFiller == null) {
			this.fEnterpriseProjectFiller = createEnterpriseProjectFiller();			
			Preconditions.checkNotNull(this.fEnterpriseProjectFiller);
		}
		return this.fEnterpriseProjectFiller;
	}

	protected EnterpriseProjectFiller createEnterpriseProjectFiller() {
		return new EnterpriseProjectFiller();
	}

	/**
	 * Lazy memo map: a value is created on the first lookup of a key and kept until invalidateAll.
	 * Null keys and null results are rejected. Checked exceptions from create are wrapped as
	 * RuntimeException, and unchecked ones pass through unchanged. asMap is a read-only view that
	 * also shows entries added later.
	 */
	@SuppressWarnings({ "boxing", "rawtypes", "unchecked" })
	private static abstract class _Cache<I, O> {
		
		private final Map<I, O> map = Maps.newHashMap();

		public final Map<I, O> asMap() {
			return Collections.unmodifiableMap(this.map);
		}

		public final O getUnchecked(I input) {
			Preconditions.checkNotNull(input);
			O output = this.map.get(input);
			if (output == null) {
				try {
					output = create(input);
				} 
				catch (final RuntimeException e) {
					throw e;
				}
				catch (final Throwable e) {
					throw new RuntimeException(e);
				}
				Preconditions.checkNotNull(output, "Cannot create output for %s", input);
				this.map.put(input, output);
			}
			return output;
		}
		
		abstract O create(I input) throws Throwable;

		public final void invalidateAll() {
			this.map.clear();
		}
	}

	/**
	 * Time-of-day stamp for debug traces, e.g. 14:05:09:123.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss:SSS");
 


	/**
	 * Maps source root attribute names to the names their values are copied into when BLOB
	 * protection moves to the enterprise project; protectBLOB keeps its name.
	 */
	private static final Map<String, String> DIGEST_BLOB_CONVERSION_ATTRIBUTE_NAMES;

	static {
		Map<String, String> map = Maps.newHashMap();
		map.put("protectBLOB", "protectBLOB");
		map.put("digestId", "blobDigestId");
		map.put("digestWithSessionId", "blobDigestWithSessionId");
		map.put("digestType", "blobDigestType");
		map.put("digestProviderClass", "blobDigestProviderClass");
		map.put("digestAlgorithm", "blobDigestAlgorithm");
		DIGEST_BLOB_CONVERSION_ATTRIBUTE_NAMES = Collections.unmodifiableMap(map);
	}

}
