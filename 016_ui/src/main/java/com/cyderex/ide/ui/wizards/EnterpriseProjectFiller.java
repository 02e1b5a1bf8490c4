/*
 * Splits a source web project's model into enterprise sub-projects and returns every project it
 * touched. `fill` first stamps owner ids on the source model. It then gathers, per target
 * sub-project, the elements and attributes taken from four nature maps, rearranging the model
 * where needed: wrapping data-model elements in a new package, or reparenting module elements
 * under a node chosen by XPath. Two progress-dialog steps follow: one rewrites ids, and the next
 * splits and appends each target in turn. The two steps share the moved-id cache and the
 * destination file cache. The converter's modify-access check is disabled for the whole run, then
 * restored, and the id provider is disposed in a `finally` block.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.WorkspaceModifyOperationExecutor;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.enterprise.DestinationFileInfoCache;
import com.cyderex.ide.core.enterprise.EnterpriseElementsPromoter;
import com.cyderex.ide.core.enterprise.EnterpriseProjectRefactoringInput;
import com.cyderex.ide.core.enterprise.IDestintationInfoFactory;
import com.cyderex.ide.core.enterprise.TargetEnterpriseSubProjectInfo;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the destination file cache across calls to `fill`, so the projects returned by a call
 * include every destination that cache has recorded for this instance.
 */
class EnterpriseProjectFiller {
	/**
	 * Receives a step name before each dialog step and that step's index after it finishes; `fill`
	 * reports indices 0 and 1.
	 */
	interface _IListener {
		void stepStarted(String stepName);
		void stepDone(int stepIndex);
	}
	/**
	 * Evaluates to true, so the hybrid-module single-layout setting in `doRetrieveElementsToMove`
	 * is active.
	 */
	static final boolean ENABLE_AUTO_SET_SINGLE_LAYOUT_TO_HYBRID_MODULE = "".equals("");
	/**
	 * Filled by each `splitAndAppend` call; its projects are added to the set that `fill` returns.
	 */
	private final DestinationFileInfoCache fDestinationFileInfoCache = new DestinationFileInfoCache();

	/**
	 * Requires non-null `input`; for sources with the project nature, `epInput.projectIds` must
	 * give a non-empty id for the enterprise project, else `IllegalStateException`. Failures
	 * inside either dialog step surface as `RuntimeException`. Returns the source project plus the
	 * cached destination projects.
	 */
	final Collection<IProject> fill(final EnterpriseProjectRefactoringInput epInput, final EnterpriseProjectFillerInput input, EnterpriseElementsPromoter.ModelModifier modelModifier, Shell shell, _IListener listener) {
		Preconditions.checkNotNull(input);
		final long pt0 = System.currentTimeMillis();
		long pt = pt0;
		int cnt = 0;
		int stepIndex = 0;
		IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
		// Remembered so the `finally` block can restore the converter to its previous state.
		boolean checkModifyAccessEnabled = modelConverter.isEnabledCheckModifyAccess();
		try {
			// the source model is rearranged after its domain model is marked as owned by the domain-model project
			modelConverter.setEnabledCheckModifyAccess(false);
			List<TargetEnterpriseSubProjectInfo> prjs = Lists.newArrayList();

			// Only projects with this nature get the id provider initialised and the root and
			// domain model stamped with ids.
			if(ProjectNatures.hasNature(input.srcProject, "com.cyderex.ide.wrprojectnature")) {
				try {
					MFUIPlugin.initIdProvider(input.srcWebProject, input.srcProject);
				} catch (Throwable exception) {
					throw new RuntimeException("Cannot init id provider", exception);
				}

				// The source web project takes over the enterprise project's id.
				String epId = epInput.projectIds.get(epInput.enterpriseProject);
				Preconditions.checkState(!Strings.isNullOrEmpty(epId));
				try {
					((MFElement) input.srcWebProject).setAttribute("id", epId);
				} catch (ModelAccessException exception) {
					// ignore
				}

				// Only the first key of the data-model map is used: the whole domain model is
				// marked as owned by that one project.
				Iterator<TargetEnterpriseSubProjectInfo> i = input.getElementsMap("com.cyderex.ide.DataModelNature").keySet().iterator();
				if(i.hasNext()) {
					TargetEnterpriseSubProjectInfo dataModelProjectKey = i.next();
					String dataModelProjectId = epInput.projectIds.get(dataModelProjectKey.project);
					String dataModelProjectName = dataModelProjectKey.project.getName();
					Preconditions.checkState(!Strings.isNullOrEmpty(dataModelProjectId));
					MFElement dataModel = (MFElement) input.srcWebProject.getDomainModel();
					setOwnerProjectRefs(dataModel, dataModelProjectId, dataModelProjectName);
				}
			}

			// `PRINTOUT_SET_TASK_NAME` is false, so none of these timing printouts run.
			if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			// Filled by `doRetrieveElementsToMove` for module targets with a `parentXPath`, then
			// read again in the write step, so both phases see the same moved ids.
			Map<TargetEnterpriseSubProjectInfo, Set<String>> movedElementIdsCache = Maps.newHashMap();
			Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> elementsToMoveMap = Maps.newHashMap();

			// The order enterprise, data model, module, web model fixes the order of `prjs`, and
			// therefore the order in which targets are written.
			List<Map.Entry<TargetEnterpriseSubProjectInfo, Set<IMFElement>>> allElementsEntries = Lists.newArrayList();
			allElementsEntries.addAll(input.getElementsMap("com.cyderex.ide.EnterpriseNature").entrySet());
			allElementsEntries.addAll(input.getElementsMap("com.cyderex.ide.DataModelNature").entrySet());
			allElementsEntries.addAll(input.getElementsMap("com.cyderex.ide.ModuleNature").entrySet());
			allElementsEntries.addAll(input.getElementsMap("com.cyderex.ide.WebModelNature").entrySet());
			for(Map.Entry<TargetEnterpriseSubProjectInfo, Set<IMFElement>> entry : allElementsEntries) {
				TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
				// Changes the model as a side effect (new package, reparented elements); on any
				// failure it logs and returns an empty set.
				Set<IMFElement> elementsToMove = retrieveElementsToMove(entry, epInput.projectIds, input.srcProject, movedElementIdsCache);
				if(elementsToMove != null && !elementsToMove.isEmpty()) {
					elementsToMoveMap.put(targetSubProjectInfo, elementsToMove);
					if(!prjs.contains(targetSubProjectInfo)) {
						prjs.add(targetSubProjectInfo);
					}
				} else if(targetSubProjectInfo.parentXPath != null && !prjs.contains(targetSubProjectInfo)) {
					prjs.add(targetSubProjectInfo);
				}
			}
			if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			Map<TargetEnterpriseSubProjectInfo, Set<IDestintationInfoFactory.AttributesToMove>> attributesToMoveMap = Maps.newHashMap();
			List<Map.Entry<TargetEnterpriseSubProjectInfo, Set<IDestintationInfoFactory.AttributesToMove>>> allAttributesEntries = Lists.newArrayList();
			allAttributesEntries.addAll(input.getAttributesMap("com.cyderex.ide.EnterpriseNature").entrySet());
			allAttributesEntries.addAll(input.getAttributesMap("com.cyderex.ide.DataModelNature").entrySet());
			allAttributesEntries.addAll(input.getAttributesMap("com.cyderex.ide.ModuleNature").entrySet());
			allAttributesEntries.addAll(input.getAttributesMap("com.cyderex.ide.WebModelNature").entrySet());
			// The same rules apply to attributes; the `contains` check keeps a target that is
			// already listed from elements from being added twice.
			for(Map.Entry<TargetEnterpriseSubProjectInfo, Set<IDestintationInfoFactory.AttributesToMove>> entry : allAttributesEntries) {
				TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
				Set<IDestintationInfoFactory.AttributesToMove> attributesToMove = entry.getValue();
				if(attributesToMove != null && !attributesToMove.isEmpty()) {
					attributesToMoveMap.put(targetSubProjectInfo, attributesToMove);
					if(!prjs.contains(targetSubProjectInfo)) {
						prjs.add(targetSubProjectInfo);
					}
				} else if(targetSubProjectInfo.parentXPath != null && !prjs.contains(targetSubProjectInfo)) {
					prjs.add(targetSubProjectInfo);
				}
			}
			if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			final List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList;

		    IRunnableContext runnableContext;
		    // A one-slot array lets the anonymous runnable hand back the id replacement list,
		    // since captured locals must be effectively final.
		    final List[] result = new List[1];
		    listener.stepStarted("Apply changes");
			try {
		    	runnableContext = new MFProgressMonitorDialog(shell);
				// With `fork` and `cancelable` both false, JFace runs the runnable in the calling
				// UI thread, and the dialog offers no cancel.
				runnableContext.run(false, false, new IRunnableWithProgress() {
    				public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
    					try {
							pm.setTaskName("Apply changes");
							MultiFileProjectConverterHelper.ReplacerConfiguration replacerConfiguration = MultiFileProjectConverterHelper.ReplacerConfiguration.get()
									.reservedIds(epInput.reservedIds).monitor(pm);
							// The replacement info returned here is passed to every later
							// `splitAndAppend` call.
							result[0] = EnterpriseElementsPromoter.fixIds(input.srcWebProject, input.srcProject, replacerConfiguration);
						} catch (Throwable t) {
							throw new InvocationTargetException(t);
    					} finally {
    						// Runs whether or not `fixIds` failed, so the monitor is always
    						// checked and closed.
    						SubProgressMonitorManager.checkCancelledMonitor(pm);
		    				pm.done();
    					}
    				}
				});
			} catch (Throwable exception) {
				throw new RuntimeException("Unexpected exception", exception);
			}
		    listener.stepDone(stepIndex++);

		    replaceIdInfoList = result[0];
		    if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			listener.stepStarted("Write project files");
			try {
		    	runnableContext = new MFProgressMonitorDialog(shell);
				runnableContext.run(false, false, new IRunnableWithProgress() {
    				public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
    					pm.setTaskName("Split elements and save");
    					try {
							int size = prjs.size();
							// One unit of work per target, so progress advances evenly across
							// `prjs`.
							SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(pm, null, size, size);
							try {
		    					for(TargetEnterpriseSubProjectInfo targetSubProjectInfo : prjs) {
		    						progressMonitorManager.startSubTask("Changing " + targetSubProjectInfo.projectName + " project");
		    						// Targets without a cache entry get an empty set, which is
		    						// stored back so it is shared with later readers of the cache.
		    						Set<String> movedElementIds = movedElementIdsCache.get(targetSubProjectInfo);
		    						if(movedElementIds == null) {
		    							movedElementIds = Sets.newHashSet();
		    							movedElementIdsCache.put(targetSubProjectInfo, movedElementIds);
		    						}
									// Missing element or attribute sets are replaced by empty
									// ones, so `splitAndAppend` never receives null.
									Set<IMFElement> elements = elementsToMoveMap.get(targetSubProjectInfo);
									if(elements == null) {
										elements = Sets.newHashSet();
									}
									Set<IDestintationInfoFactory.AttributesToMove> attributesToMoveSet = attributesToMoveMap.get(targetSubProjectInfo);
		    						if(attributesToMoveSet == null) {
		    							attributesToMoveSet = Sets.newHashSet();
		    						}
									// Each target runs as its own workspace modify operation; a
									// failure aborts the remaining targets through the wrapping
									// exceptions.
									splitAndAppend(input.srcWebProject, targetSubProjectInfo, elements, attributesToMoveSet, movedElementIds, replaceIdInfoList, fDestinationFileInfoCache, modelModifier);
									progressMonitorManager.worked(1);
		    					}
							} finally {
								progressMonitorManager.done();
							}
						} catch (Throwable t) {
							throw new InvocationTargetException(t);
    					}
    				}
				});
			} catch (Throwable exception) {
				throw new RuntimeException("Unexpected exception", exception);
			}
		    listener.stepDone(stepIndex++);
		    if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			// Hook run after both dialog steps and before the involved projects are collected.
			manageSourceWebProject(input);
			if(PRINTOUT_SET_TASK_NAME) pt = MFDebugHelper.printOutDeltaT("Step " + cnt++, pt);

			// A set, so the source project is listed once even if the cache also reports it.
			Collection<IProject> involvedProjects = Sets.newHashSet();
			involvedProjects.add(input.srcProject);
			involvedProjects.addAll(fDestinationFileInfoCache.getProjects());

			return involvedProjects;
		} finally {
			// Restored whether `fill` returns or throws.
			modelConverter.setEnabledCheckModifyAccess(checkModifyAccessEnabled);
			try {
				IMFIdProvider idProvider = input.srcWebProject.getIdProvider();
				if(idProvider != null) {
					idProvider.dispose();
				}
			} catch (Throwable exception) {
				// An exception thrown here replaces any exception already propagating from the
				// `try` body.
				throw new RuntimeException("Error disposing id provider", exception);
			}
			if(PRINTOUT_SET_TASK_NAME) MFDebugHelper.printOutDeltaT("TOT", pt0);
		}
	}

	/**
	 * Subclasses may override this to act on the source project after splitting; the default does
	 * nothing.
	 */
	protected void manageSourceWebProject(EnterpriseProjectFillerInput input) {
		// do nothing
	}

	/**
	 * `"".equals("xxx")` is false, so this constant is false.
	 */
	private static final boolean PRINTOUT_SET_TASK_NAME = "".equals("xxx") ? MFDebugHelper.ENABLED : false;

	/**
	 * Runs the promoter inside a workspace modify operation; any failure is rethrown as a
	 * `RuntimeException` naming the target.
	 */
	private static void splitAndAppend(final IWebProject srcWebProject,
			final TargetEnterpriseSubProjectInfo targetSubProjectInfo, final Set<IMFElement> elements,
			final Set<IDestintationInfoFactory.AttributesToMove> attributesToMoveSet, final Set<String> movedElementIds,
			final List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList, final DestinationFileInfoCache destinationFileInfoCache,
			final EnterpriseElementsPromoter.ModelModifier modelModifier) {
		new WorkspaceModifyOperationExecutor() {

			protected void execute(IProgressMonitor monitor) throws Throwable {

				if(WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug("Split and append %s elements to %s", elements.size(), targetSubProjectInfo);
				}

				EnterpriseElementsPromoter.splitAndAppend(srcWebProject, targetSubProjectInfo,
						elements, attributesToMoveSet, movedElementIds, replaceIdInfoList, destinationFileInfoCache, modelModifier);
			}

			protected void handleException(Throwable exception) {
				throw new RuntimeException("Cannot split and append to " + targetSubProjectInfo, exception);
			}
		}.execute();
	}

	/**
	 * Catches every `Throwable`, logs it against the core plugin bundle and returns an empty set,
	 * so `fill` continues and treats the target as having no elements to move.
	 */
	private static Set<IMFElement> retrieveElementsToMove(Map.Entry<TargetEnterpriseSubProjectInfo, Set<IMFElement>> entry,
			Map<IProject, String> projectIds, IProject srcProject,
			Map<TargetEnterpriseSubProjectInfo, Set<String>> movedElementIdsCache) {
			TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
		try {

			if(WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("Retrieve elements to move for %s elements to append to %s", entry.getValue().size(), targetSubProjectInfo);
			}

			return doRetrieveElementsToMove(entry, projectIds, srcProject, movedElementIdsCache);
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot update models " + targetSubProjectInfo, WRCorePlugin.getDefault().getBundle());
			return Collections.<IMFElement>emptySet();
		}
	}

	/**
	 * Takes one of three paths: wrap data-model elements in a new package, move module elements
	 * under an XPath-selected parent, or relocate the elements unchanged. It returns the elements
	 * that still need owner stamps and appending.
	 */
	private static Set<IMFElement> doRetrieveElementsToMove(Map.Entry<TargetEnterpriseSubProjectInfo, Set<IMFElement>> entry,
			Map<IProject, String> projectIds, IProject srcProject,
			Map<TargetEnterpriseSubProjectInfo, Set<String>> movedElementIdsCache)
				throws MFException, CoreException {
		TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
		Set<IMFElement> elements = entry.getValue();

		// No target or no elements means nothing to move.
		if(targetSubProjectInfo == null || elements == null || elements.isEmpty()) {
			return Collections.emptySet();
		}

		Set<IMFElement> elementsToRelocate = Sets.newHashSet();

		// The target project must have a non-empty id in `projectIds`, else
		// `IllegalStateException`.
		String ownerProjectIdValue = projectIds.get(targetSubProjectInfo.project);
		Preconditions.checkState(!Strings.isNullOrEmpty(ownerProjectIdValue));

		String ownerProjectNameValue = targetSubProjectInfo.projectName;

		String surroundingElementName = targetSubProjectInfo.surroundingElementName;
		String parentXPath = targetSubProjectInfo.parentXPath;
		// Classes and packages are moved into the new package by `surroundWithPackage`, so only
		// the other elements still directly under the domain model are added alongside it.
		if(surroundingElementName != null) {
			Preconditions.checkState("com.cyderex.ide.DataModelNature".equals(targetSubProjectInfo.natureId));
			IPackage newPackage = surroundWithPackage(elements, surroundingElementName, targetSubProjectInfo.project);
			Preconditions.checkNotNull(newPackage);
			elementsToRelocate.add(newPackage);
			for(IMFElement element : elements) {
				if(element.getParentElement() instanceof IDomainModel) {
					elementsToRelocate.add(element);
				}
			}
		} else if(parentXPath != null) {
			Preconditions.checkState("com.cyderex.ide.ModuleNature".equals(targetSubProjectInfo.natureId));
			Set<String> movedElementIds = movedElementIdsCache.get(targetSubProjectInfo);
			if(movedElementIds == null) {
				movedElementIds = Sets.newHashSet();
				movedElementIdsCache.put(targetSubProjectInfo, movedElementIds);
			}
			moveElementsTo(elements, parentXPath, movedElementIds);
		} else {
			elementsToRelocate.addAll(elements);
		}
		// Owner references are stamped only when no `parentXPath` is set; elements moved under an
		// XPath parent keep their current values.
		if(parentXPath == null) {
			for(IMFElement obj : elementsToRelocate) {
				MFElement elementToRelocate = (MFElement) obj;
				setOwnerProjectRefs(elementToRelocate, ownerProjectIdValue, ownerProjectNameValue);
				// For module targets, every hybrid module definition in a moved view, generic
				// definition or module package is switched to single layout.
				if(ENABLE_AUTO_SET_SINGLE_LAYOUT_TO_HYBRID_MODULE &&
						"com.cyderex.ide.ModuleNature".equals(targetSubProjectInfo.natureId) &&
						(elementToRelocate instanceof IModuleView ||
							elementToRelocate instanceof IGenericModuleDefinition ||
							elementToRelocate instanceof IModulePackage)) {
					Collection<IHybridModuleDefinition> hybridModules = Sets.newHashSet();
					// The element itself, when it is a hybrid definition; otherwise every hybrid
					// definition found anywhere below it.
					if(elementToRelocate instanceof IHybridModuleDefinition) {
						hybridModules.add((IHybridModuleDefinition) elementToRelocate);
					} else {
						hybridModules.addAll((List<IHybridModuleDefinition>) (Object) elementToRelocate.selectElements(".//HybridModuleDefinition"));
					}
					for(IHybridModuleDefinition hybridModule : hybridModules) {
						// Values already equal to "true" are left untouched.
						if(!"true".equals(hybridModule.valueOf("@layout:singleLayout"))) {
							try {
								((MFElement) hybridModule).setAttribute("layout:singleLayout", "true");
							} catch (ModelAccessException exception) {
								// ignore
							}
						}
					}
				}
			}
		}
		return elementsToRelocate;
	}

	/**
	 * Takes the web project from the first element's root and requires the XPath to select exactly
	 * one node with a non-empty id. Each element's id is recorded before the element is detached
	 * from its parent and appended to that node; model access failures are ignored.
	 */
	private static void moveElementsTo(Set<IMFElement> elements, String parentXPath, Set<String> movedElementIds) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(parentXPath));
		if(elements == null || elements.isEmpty()) {
			return;
		}
		IWebProject webProject = (IWebProject) elements.iterator().next().getRootElement();
		List<IMFElement> list = (List) webProject.selectElements(parentXPath);
		Preconditions.checkState(list.size() == 1, "Invalid selected %s elements by xpath %s", list.size(), parentXPath);
		IMFElement newParent = list.iterator().next();
		String newParentId = newParent.valueOf("@id");
		Preconditions.checkState(!Strings.isNullOrEmpty(newParentId));
		for(IMFElement element : elements) {
			movedElementIds.add(element.valueOf("@id"));
			try {
				((MFElement) element.getParentElement()).removeChild(element);
			} catch (ModelAccessException exception) {
				// ignore
			}
			try {
				((MFElement) newParent).addChild(element, null);
			} catch (ModelAccessException exception) {
				// ignore
			}
		}
	}

	/**
	 * The web project root is refused; both owner attributes are set independently, and access
	 * failures are ignored.
	 */
	static void setOwnerProjectRefs(MFElement elementToRelocate, String ownerProjectIdValue, String ownerProjectNameValue) {
		Preconditions.checkState(!(elementToRelocate instanceof IWebProject));
		try {
			elementToRelocate.setAttribute("ownerProjectId", ownerProjectIdValue);
		} catch (ModelAccessException exception) {
			// ignore
		}
		try {
			elementToRelocate.setAttribute("ownerProjectName", ownerProjectNameValue);
		} catch (ModelAccessException exception) {
			// ignore
		}
	}

	/**
	 * Creates a package with a fresh id and the given name, and moves the domain classes and
	 * packages into it with coordinates made relative to their common minimum. It places the
	 * package below the area already used in the target project's domain model file, then appends
	 * it to the source domain model.
	 */
	private static IPackage surroundWithPackage(Collection<IMFElement> dataModelChildren, String surroundingElementName, IProject targetProject) {
		IWebProject webProject = (IWebProject) dataModelChildren.iterator().next().getRootElement();
		IDomainModel dataModel = webProject.getDomainModel();

		MFElement newPackage = (MFElement) MFRegistry.getModelFactory("webml").createElement(IPackage.class);
		try {
			// Uses the id provider that `fill` initialised for the source web project.
			newPackage.setAttribute("id", webProject.getIdProvider().getFirstFreeId(null, IPackage.class, null, true).idValue);
		} catch (ModelAccessException exception) {
			// ignore
		}
		try {
			newPackage.setAttribute("name", surroundingElementName);
		} catch (ModelAccessException exception) {
			// ignore
		}
		// Unparsable coordinates are skipped. Example: classes at x=120 and x=300 give `minX` 120,
		// and they become 0 and 180 inside the package.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		for(IMFElement element : dataModelChildren) {
			if(element instanceof IDomainClass || element instanceof IPackage) {
				try {
					minX = Math.min(minX, Integer.parseInt(element.valueOf("@gr:x")));
				} catch (NumberFormatException exception) {
					// ignore
				}
				try {
					minY = Math.min(minY, Integer.parseInt(element.valueOf("@gr:y")));
				} catch (NumberFormatException exception) {
					// ignore
				}
			}
		}
		// Every element must sit directly under the domain model, but only classes and packages
		// are moved.
		for(IMFElement element : dataModelChildren) {
			MFElement oldParent = (MFElement) element.getParentElement();
			Preconditions.checkState(oldParent instanceof IDomainModel);
			if(element instanceof IDomainClass || element instanceof IPackage) {
				// `MAX_VALUE` means no coordinate could be parsed, so positions are left as they
				// are.
				if(minX != Integer.MAX_VALUE) {
					try {
						((MFElement) element).setAttribute("gr:x", Integer.parseInt(element.valueOf("@gr:x")) - minX);
					} catch (NumberFormatException exception) {
						// ignore
					} catch (ModelAccessException exception) {
						// ignore
					}
				}
				if(minY != Integer.MAX_VALUE) {
					try {
						((MFElement) element).setAttribute("gr:y", Integer.parseInt(element.valueOf("@gr:y")) - minY);
					} catch (NumberFormatException exception) {
						// ignore
					} catch (ModelAccessException exception) {
						// ignore
					}
				}
				try {
					oldParent.removeChild(element);
				} catch (ModelAccessException exception) {
					// ignore
				}
				try {
					newPackage.addChild(element, null);
				} catch (ModelAccessException exception) {
					// ignore
				}
			}
		}
		// Union of the bounds of the top-level classes and packages in the target's domain model
		// file. A read or parse error is logged, and the package is then left without a position.
		Rectangle usedBounds = null;
		try {
			Element targetDataModelElement = Documents.parse(Workspaces.asByteSource(targetProject.getFile("Model/DomainModel/Properties.wr")), MFRegistry.getDocumentFactory("webml")).getRootElement();
			for(Element element : Elements.elements(targetDataModelElement)) {
				String tag = element.getQualifiedName();
				if("Class".equals(tag) || "Package".equals(tag)) {
					Rectangle rect = null;
					try {
						rect = computeBounds(element);
					} catch (Throwable exception) {
						// ignore
					}
					if(rect == null) {
						continue;
					}
					if(usedBounds == null) {
						usedBounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
					} else {
						usedBounds.add(rect);
					}
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		if(usedBounds != null) {
			try {
				// Placed at the left edge of the used area, just below it. Example: bounds (10,
				// 20, 300, 200) put the package at x=10, y=220.
				newPackage.setAttribute("gr:x", usedBounds.x);
			} catch (ModelAccessException exception) {
				// ignore
			}
			try {
				newPackage.setAttribute("gr:y", usedBounds.y + usedBounds.height);
			} catch (ModelAccessException exception) {
				// ignore
			}
		}
		// Added last, after its children have been moved into it.
		try {
			((MFElement) dataModel).addChild(newPackage, null);
		} catch (ModelAccessException exception) {
			// ignore
		}
		return (IPackage) newPackage;
	}

	/**
	 * Estimates a diagram box at the element's own origin. For a class, width is 22 per character
	 * of the longest attribute name plus 40, and height is 26 per attribute plus 40. For example,
	 * attributes "id" and "title" give width 110+40=150 and height 52+40=92. For a package, size
	 * is the largest right and bottom edge of its class and package children, plus 40 and 70.
	 * Other tags, or a missing origin, yield null.
	 */
	private static Rectangle computeBounds(Element element) {
		try {
			Point localOrigin = computeLocalOrigin(element);
			if(localOrigin == null) {
				return null;
			}
			int w = 0;
			int h = 0;

			String tag = element.getQualifiedName();
			if("Class".equals(tag)) {
				for(Element child : Elements.elements(element)) {
					if("Attribute".equals(child.getQualifiedName())) {
						w = Math.max(w, Strings.nullToEmpty(child.attributeValue("name")).length() * 22);
						h += 26;
					}
				}
				w += 40;
				h += 40;
			} else if("Package".equals(tag)) {
				for(Element child : Elements.elements(element)) {
					Rectangle childBounds = null;
					String tag2 = child.getQualifiedName();
					// Children without a computable box are ignored; their coordinates are taken
					// as local to the package.
					if("Class".equals(tag2) || "Package".equals(tag2)) {
						childBounds = computeBounds(child);
					}
					if(childBounds != null) {
						int r = childBounds.x + childBounds.width;
						int b = childBounds.y + childBounds.height;
						w = Math.max(w, r);
						h = Math.max(h, b);
					}
				}
				w += 40;
				h += 70;
			} else {
				throw new RuntimeException();
			}
			return new Rectangle(localOrigin.x, localOrigin.y, w, h);
		} catch (Throwable exception) {
			return null;
		}
	}

	/**
	 * Reads the namespaced `gr:x` and `gr:y` attributes; a missing or non-integer value makes
	 * `parseInt` throw, and null is returned.
	 */
	private static Point computeLocalOrigin(Element element) {
		try {
			int x = Integer.parseInt(element.attributeValue(MFElementHelper.getQName("gr:x", "webml")));
			int y = Integer.parseInt(element.attributeValue(MFElementHelper.getQName("gr:y", "webml")));
			return new Point(x, y);
		} catch (Throwable exception) {
			return null;
		}
	}

}
