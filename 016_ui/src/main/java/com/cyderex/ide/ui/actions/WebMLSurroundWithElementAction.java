/*
 * Builds the "surround with element" command for WebML models and, when the target project belongs
 * to enterprise projects, carries the id changes over to the other projects of those enterprise
 * projects. doBuildCommand resets the two per-command fields and calls computeCommand. That
 * creates an EnterpriseProjectElementsSurroundingInfo, searches for elements that reference the
 * surrounded ids across all involved projects, and runs its preExecute (confirmations, saving
 * dirty editors) before the superclass builds the command. postExecuteCommand passes the command's
 * old-to-new id map to postExecute, which rewrites the other projects' Model.wr files and reopens
 * their editors. Because build and post-execution share these fields, postExecuteCommand does
 * nothing unless a build set them, and it clears them when it finishes.
 */
package com.cyderex.ide.ui.actions;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.cyderex.commons.base.Objects2.as;
import static com.cyderex.commons.eclipse.core.resources.WorkspacePredicates.hasNature;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableMap;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.MFSurroundWithElementAction;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.editors.EditDomain;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.resources.MultiFileProjectSaver.IProjectIdsReplacer;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext.ReplaceIdInfo;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand.ReferencingElements;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Abstract base for WebML surround actions; subclasses supply the element type, and this class
 * adds selection filtering, common-parent lookup and the enterprise-project steps around the
 * superclass command.
 */
abstract class WebMLSurroundWithElementAction extends MFSurroundWithElementAction {

	
	/** Always false: switch that disables the action when changed. */
	private static final boolean DISABLED = "".equals("xxx"); 
	
	static {
		if (DISABLED) {
			MFDebugHelper.printOutTraceLine("Restore..." + MFDebugHelper.MULTI_SPACE);
		}
	}
	
	/**
	 * Set by computeCommand and read by postExecuteCommand; it stays null when no command was
	 * built and is cleared after post-execution.
	 */
	private EnterpriseProjectElementsSurroundingInfo fEnterpriseProjectElementsSurroundingInfo;

	/**
	 * Result of the reference search over the surrounded ids; createMFSurroundCommand reads its
	 * local referencing unit ids, so it must be set before a command is created.
	 */
	private ReferencingElements referencingElements;
	
	public WebMLSurroundWithElementAction(final IWorkbenchPart part, final Class<? extends IMFElement> publicType) {
		// The name prefix is the qualified name read from the type, and the label is "Surround
		// with " followed by the type's generic label text.
		this(part, publicType, MFElementHelper.readQualifiedName(publicType), "Surround with " + WebMLElementLabelProvider.getGenericText(publicType));
	}
	
	public WebMLSurroundWithElementAction(final IWorkbenchPart part, final Class<? extends IMFElement> publicType, final String namePrefix, final String cmdLabel) {
		super(part, publicType, namePrefix, "webml", cmdLabel);
	}
	
	protected final Class<? extends IMFElement> getPublicTypeFor(final IMFElement parentNewElem, 
																 final Class<? extends IMFElement> type) {
		// A module package requested inside a web model becomes a module view; every other
		// combination returns the given type unchanged.
		if (type == IModulePackage.class && parentNewElem instanceof IWebModel) {
			return IModuleView.class;
		}
		return type;
	}
	
	@Override
	protected boolean calculateEnabled() {
		// The DISABLED switch short-circuits before the superclass's own enablement check.
		if (DISABLED) {
			return false;
		}
		return super.calculateEnabled();
	}
	
	/**
	 * Returns the selected model elements that can be surrounded, without descendants of other selected elements.
	 */
	public final static Set<IWebMLElement> computeModelElements(final ISelection selection) {
		final List<IMFElement> modelElemList = SelectionHelper.getModelElements(selection, true);
		// A null from the selection helper is passed on as null rather than an empty set, so
		// callers must handle both.
		if (modelElemList == null) {
			return null;
		}
		// The list is copied into a set so that removing descendants works on this copy only.
		final Set<IMFElement> modelElems = new HashSet<IMFElement>(modelElemList);
		SelectionHelper.removeDescendants(modelElems);

		final Set<IWebMLElement> res = Sets.newHashSet();
		for (final IMFElement elem: modelElems) {
			// Elements of these types, and elements whose @id is in the unchangeable set, are
			// skipped without error; if every selected element is skipped the result is an empty
			// set, not null.
			if (elem instanceof IParameterFlow || 
				elem instanceof IProperty ||
				elem instanceof IAssociation ||
				elem instanceof IAssociationRole || 
				elem instanceof IDataServices ||
				elem instanceof IUserServices ||
				elem instanceof IServiceClass ||
				elem instanceof IServiceRole ||
				elem instanceof IServiceMethod ||
				elem instanceof IUserServiceOperation ||
				WebMLElementHelper.getUnchangeableIds().contains(elem.valueOf("@id"))){
				continue;
			}
			// The cast expects every remaining element to be an IWebMLElement; any other element
			// would throw ClassCastException.
			res.add( (IWebMLElement) elem);
		}
		return res;
	}
	
	@Override
	public MFSurroundCommand doBuildCommand() {
		// Clears state left by an earlier build, so a failed or cancelled build cannot pass stale
		// context to postExecuteCommand.
		fEnterpriseProjectElementsSurroundingInfo = null;
		referencingElements = null;
		MFSurroundCommand cmd = null;
		try {
			cmd = computeCommand();
		} finally {
			// computeCommand may have set the fields before returning null (for example when
			// preExecute is cancelled) or throwing; both cases leave cmd null, so the fields are
			// cleared again here.
			if (cmd == null) {
				fEnterpriseProjectElementsSurroundingInfo = null;
				referencingElements = null;
			}
		}
		return cmd;
	}
	
	private final MFSurroundCommand computeCommand() {
		try {
			final Collection<IMFElement> surroudingElements = getSurroudingElements();
			// With nothing to surround, no command is built and the enterprise-project steps are
			// skipped.
			if (surroudingElements == null || surroudingElements.isEmpty()) {
				return null;
			}
			
			final Set<String> surroudingElementIds = getSurroudingElementIds();
			// The constructor resolves the enterprise projects and decides whether cross-project
			// work is needed; it throws NullPointerException when the target project or root
			// element is missing.
			fEnterpriseProjectElementsSurroundingInfo = new EnterpriseProjectElementsSurroundingInfo(getTargetProject(), getTargetRootElement(), surroudingElementIds);
			
			//Compute referencingElements
			final Collection<String> myReferencedIds = Sets.newHashSet();
			// All ids are resolved against the root element of the first surrounding element.
			final IMFRootElement rootElement = surroudingElements.iterator().next().getRootElement();
			for (final String id : surroudingElementIds) {
				final IMFElement element = rootElement.getElementById(id);
				// Properties and parameter bindings are left out of the search; an id not found in
				// the root gives null, which fails both instanceof tests, so that id is still
				// searched.
				if (element instanceof IProperty || element instanceof IParameterBinding) {
					continue;
				}
				myReferencedIds.add(id);
			}
			
			referencingElements = ReferencingElements.search(myReferencedIds, getTargetProject(), fEnterpriseProjectElementsSurroundingInfo.allProjects);
			
			// False means the user declined one of the confirmation dialogs, so no command is
			// built.
			if (!fEnterpriseProjectElementsSurroundingInfo.preExecute(referencingElements)) {
				return null;
			}
			
			// The cast expects the superclass to build a WebMLSurroundCommand, which
			// createMFSurroundCommand below returns.
			final WebMLSurroundCommand cmd = (WebMLSurroundCommand) super.doBuildCommand();
			// Other projects' files are rewritten and saved outside the command in postExecute, so
			// the command is marked as not undoable.
			if (fEnterpriseProjectElementsSurroundingInfo.isRequired) {
				cmd.setCanBeUndone(false);
			}
			return cmd;
		} catch (final Throwable exception) {
			if(exception instanceof RuntimeException)
				throw (RuntimeException)exception;
			else
				throw new RuntimeException(exception);
		}
	}
	
	protected void postExecuteCommand(final MFSurroundCommand command) {
		try {
			// Nothing is done unless the build left a command and both fields.
			if (command == null || fEnterpriseProjectElementsSurroundingInfo == null || referencingElements == null) {
				return;
			}
			final Map<String, String> oldId2newIdMap = command.getOldId2newIdMap();
			// An empty map means no ids changed, so there is nothing to carry over to other
			// projects.
			if (oldId2newIdMap == null || oldId2newIdMap.isEmpty()) {
				return;
			}
			
			fEnterpriseProjectElementsSurroundingInfo.postExecute(oldId2newIdMap);
		} finally {
			// The fields are cleared even when postExecute throws, so the next build starts from a
			// clean state.
			fEnterpriseProjectElementsSurroundingInfo = null;
			referencingElements = null;
		}
	}

	protected Set<? extends IMFElement> doComputeModelElements(final ISelection selection) {
		return computeModelElements(selection);
	}
	
	/**
	 * Returns the common parent of the selected elements, or null if they have no common parent or some
	 * element cannot be surrounded by the given type.
	 */
	protected IMFElement computeParentNewElement(final Set<? extends IMFElement> selectedElements, 
			final Class<? extends IMFElement> publicType) {
		// Expects a non-empty set; the public types that may be surrounded come from the first
		// element's clipboard handler for publicType, which must be an AbstractMFClipboardHandler.
		final IMFElement firstElem = selectedElements.iterator().next();
		final AbstractMFClipboardHandler handler = 
			(AbstractMFClipboardHandler) firstElem.getClipboardHandler(publicType);
		
		final Set<Class<? extends IMFElement>> publicTypes = handler.getPublicTypes();
		IMFElement parentNewElem = null;
		for (final IMFElement elem :selectedElements){
			IMFElement p = elem.getParentElement();
			if (p == null) {
				return null;
			}
			
			// A bag is skipped, so an element inside a bag counts as a child of the bag's parent;
			// for example, two elements in a bag under X and one element directly under X share
			// the parent X.
			if (p instanceof IBag) {
				p = p.getParentElement();
			}
			
			if (parentNewElem == null) {
				parentNewElem = p;
			} else if (p != parentNewElem) {
				return null;
			}
			
			// Each element's own public type must be one the handler accepts, not just the first
			// element's.
			if (!publicTypes.contains(elem.getPublicType())) {
				return null;
			}
		}
		
		return parentNewElem;
	}
	
	protected final Set<String> getLocalReferencingUnitIds() {
		// Dereferences referencingElements, so this throws NullPointerException if called before
		// computeCommand has set it.
		return referencingElements.localReferencingUnitIds;
	}
	
	protected MFSurroundCommand createMFSurroundCommand(final Class<? extends IMFElement> publicType, 
														final String label, 
														final String namePrefix, 
														final IMFRootElement targetRootElement, 
														final List<IMFElement> elems, 
														final IMFElement parentNewElem, 
														final String modelId) {		
		// Unlike the superclass signature, the WebML command also receives the ids of locally
		// referencing units.
		return new WebMLSurroundCommand(publicType, label, namePrefix, targetRootElement, getLocalReferencingUnitIds(), elems, parentNewElem, modelId);
	}
	
	/**
	 * Holds the enterprise-project context for one surround operation: the involved projects,
	 * whether other projects must be updated, and the editors to save and reopen. The constructor
	 * runs first, then preExecute, then postExecute.
	 */
	private static final class EnterpriseProjectElementsSurroundingInfo {
		/**
		 * Looked up once when the class is initialized; postExecute uses both to read and save
		 * other projects' models.
		 */
		private static final IMFSaveProcessor SAVE_PROCESSOR = MFRegistry.getSaveProcessor("webml");
		private static final IModelPersister MODEL_PERSISTER = MFRegistry.getModelPersister("webml");
		
		private final IProject fProject;
		
		/**
		 * Has one key for each enterprise project containing the target. The sets start empty and
		 * preExecute fills them with the projects where referencing elements were found;
		 * postExecute reads them. The map is unmodifiable, but its sets are not.
		 */
		private final Map<IEnterpriseProject, Set<IProject>> fOtherProjectsByEnterpriseProject;
		
		/** Whether other projects of the enterprise projects may reference the surrounded elements. */
		private final boolean isRequired;

		/**
		 * The last open editor found in the target project, dirty or not; postExecute refreshes
		 * it.
		 */
		private IEditorReference currentEditorToSave;
		/**
		 * All open file editors grouped by file; postExecute uses it to reopen the files it
		 * changed.
		 */
		private Map<IFile, Collection<IEditorReference>> currentEditorsByFile;

		/**
		 * Search scope: the target project plus every project of each enterprise project found.
		 */
		private final Collection<IProject> allProjects;
		
		public EnterpriseProjectElementsSurroundingInfo(final IProject project, final IMFRootElement targetRootElement, final Set<String> surroudingElementIds) {
			fProject = checkNotNull(project, "Missing target project");
			checkNotNull(targetRootElement, "Missing target root element");
			checkNotNull(surroudingElementIds);
			
			Set<IProject> mainEnterpriseProjects = Sets.newHashSet();
			// Enterprise projects are found in one of three ways: the project is one itself; a
			// data, web or module project names its enterprise project in the root's
			// @currentEnterpriseProjectName; or a project with wrprojectnature is listed by an
			// enterprise project. Otherwise none is found and isRequired stays false.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
				mainEnterpriseProjects.add(project);
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") 
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {				
				final String enterpriseProjectName = targetRootElement.valueOf("@currentEnterpriseProjectName");
				final IProject mainEnterpriseProject = Workspaces.getRoot().getProject(enterpriseProjectName);
				// If the named project has no enterprise subproject, the checkNotNull in the loop
				// below throws.
				mainEnterpriseProjects.add(mainEnterpriseProject);
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
				for (final IProject ep : Workspaces.getProjects(hasNature("com.cyderex.ide.EnterpriseNature"))) {
					final IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
					// Every project with the enterprise nature must have an IEnterpriseProject;
					// otherwise NullPointerException is thrown.
					checkNotNull(enterpriseProject);
					if (enterpriseProject.getProjects().contains(project)) {
						mainEnterpriseProjects.add(ep);
					}
				}
			}
			
			final Map<IEnterpriseProject, Set<IProject>> otherProjectsByEnterpriseProject = Maps.newHashMap();
			// Starts with the target, so allProjects holds at least the target even when no
			// enterprise project is found.
			final Collection<IProject> prjs = Sets.newHashSet(project);
			for (final IProject mainEnterpriseProject : mainEnterpriseProjects) {
				final IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(mainEnterpriseProject);
				checkNotNull(enterpriseProject, "Enterprise Project not available for %s", mainEnterpriseProject);
				otherProjectsByEnterpriseProject.put(enterpriseProject, new HashSet<IProject>());
				prjs.addAll(enterpriseProject.getProjects());
			}
			allProjects = unmodifiableCollection(prjs);
			
			Set<String> referencingIds = null;
			// The overlap is only computed when some enterprise project was found.
			if (!otherProjectsByEnterpriseProject.isEmpty()) {
				final IEPSubProject eSubproject = EnterpriseCore.getDefault().getEPSubProject(fProject);
				Set<String> allStoredIds;
				if (eSubproject != null) {
					allStoredIds = eSubproject.getStoredElementIdsRecursively();
				} else {
					allStoredIds = null;
				}
				if (allStoredIds != null && !allStoredIds.isEmpty()) {
					// Example: surrounded ids {a,b,c} and stored ids {b,c,d} give {b,c}, so
					// isRequired becomes true; with no stored ids, referencingIds stays null and
					// isRequired is false.
					referencingIds = Sets.newHashSet(Sets.intersection(surroudingElementIds, allStoredIds));
				}
				
			}
			fOtherProjectsByEnterpriseProject = unmodifiableMap(otherProjectsByEnterpriseProject);
			
			isRequired = referencingIds != null && !referencingIds.isEmpty();
		}
		
		/**
		 * Asks for confirmation and saves dirty editors of the involved projects.
		 * Returns false if the user cancels the operation.
		 */
		public boolean preExecute(final ReferencingElements referencingElements) throws CoreException {
			// Without cross-project work there is nothing to confirm or save.
			if (!isRequired) {
				return true;
			}
			
			//
			// - Confirm to continue
			//
			final Set<IProject> prjsTemp = Sets.newHashSet(referencingElements.foundProjects);
			// The long-search warning appears only when the search found a project other than the
			// target.
			prjsTemp.remove(fProject);
			if (!prjsTemp.isEmpty()) {
				final List<String> epNames = Lists.newArrayList();
				for (final IEnterpriseProject enterpriseProject : fOtherProjectsByEnterpriseProject.keySet()) {
					epNames.add(enterpriseProject.getName());
				}
				if (!MessageDialog.openQuestion(
						Workbenches.getActiveShell(), 
						"Enterprise Project Refactoring", 
						"This operation requires inspection of additional sub-projects of " + Joiner.on(", ").join(epNames) + ", which may take a long time to complete.\n" + 
						"Do you want to proceed with refactoring?")) {
					return false;
				}
			}
			
			//
			// - Editors to save
			//
			final ImmutableSetMultimap.Builder<IFile, IEditorReference> currentEditorsByFileBuilder = ImmutableSetMultimap.builder();
			final ImmutableSetMultimap.Builder<IProject, IEditorReference> builder = ImmutableSetMultimap.builder();
			// Editors whose input cannot be restored, and editors whose input is not a file, are
			// skipped.
			for (final IEditorReference editor : Editors.getEditors()) {
				IFileEditorInput input = null;
				try {
					input = as(editor.getEditorInput(), IFileEditorInput.class);
				} catch (final PartInitException e) {
					continue;
				}
				final IFile modelFile = input != null ? input.getFile() : null;
				
				final IProject prj = modelFile != null ? modelFile.getProject() : null;
				if (prj == null) {
					continue;
				}
				// Every file editor is recorded, dirty or not, so postExecute can reopen editors
				// of changed files.
				currentEditorsByFileBuilder.put(modelFile, editor);
				if (editor.isDirty()) {
					builder.put(prj, editor);
				}
				
				if (prj.equals(fProject)) {
					currentEditorToSave = editor;
				}
			}
			
			final ImmutableSetMultimap<IProject, IEditorReference> dirtyEditorsByProject = builder.build();
			currentEditorsByFile = currentEditorsByFileBuilder.build().asMap();
			final Set<IEditorReference> editorsToSave = Sets.newHashSet();
			for (final Entry<IEnterpriseProject, Set<IProject>> entry : fOtherProjectsByEnterpriseProject.entrySet()) {
				final IEnterpriseProject enterpriseProject = entry.getKey();
				final Collection<IProject> epProjects = enterpriseProject.getProjects();
				
				final Set<IProject> otherProjects = checkNotNull(entry.getValue());
				final Set<IProject> candidateOtherProjects = Sets.newHashSet(epProjects);
				candidateOtherProjects.remove(fProject);
				// This fills the shared sets that postExecute iterates over, so preExecute must
				// run first; the target project is never added.
				if (!candidateOtherProjects.isEmpty()) {
					otherProjects.addAll(Sets.intersection(candidateOtherProjects, referencingElements.foundProjects));
				}
				
				// Collects the dirty editors of every project in the enterprise project, the
				// target included.
				if (!dirtyEditorsByProject.isEmpty()) {
					for (final IProject prj : epProjects) {
						editorsToSave.addAll(dirtyEditorsByProject.get(prj));
					}
				}
			}
			if (!editorsToSave.isEmpty()) {
				// postExecute reads Model.wr from disk, so dirty editors are saved first; if the
				// user declines, false is returned and no command is built.
				if (!MessageDialog.openQuestion(
						Workbenches.getActiveShell(), "Confirm", 
						"In order to proceed, open CydeRex editors will need to be saved.\n" 
						+ "Note that this operation cannot be undone.\n" 
						+ "Continue?")) {
					return false;
				}
				for (final IEditorReference editor : editorsToSave) {
					final IEditorPart editorPart = editor.getEditor(true);
					if (editorPart instanceof MFMultiEditor) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("Saving %s", ((MFMultiEditor) editorPart).getModelFile());
					}
					// Saves with a null progress monitor.
					editorPart.doSave(null);
				}
			} else {
				return true;
			}
			
			return true;
		}
	
		/**
		 * Replaces the changed ids in the other projects and refreshes the open editors.
		 */
		public void postExecute(final Map<String, String> oldId2newIdMap) {
			// Without cross-project work, the ids were never shared and nothing is rewritten.
			if (!isRequired) {
				return;
			}
			
			final List<IStatus> excs = Lists.newArrayList();
			final Set<IFile> changedFiles = Sets.newHashSet();
			for (final Entry<IEnterpriseProject, Set<IProject>> entry : fOtherProjectsByEnterpriseProject.entrySet()) {
				final IEnterpriseProject enterpriseProject = entry.getKey();
				final Set<IProject> otherProjects = checkNotNull(entry.getValue());
				for (final IProject prj : otherProjects) {
					try {
						// The replacer depends only on the enterprise project and the target, so
						// each other project in one enterprise project gets the same aligned map.
						final IProjectIdsReplacer projectIdsReplacer = enterpriseProject.getProjectIdsReplacer(fProject);
						final Map<String, String> oldId2newIdMap2 = updateOldId2newIdMap(oldId2newIdMap, projectIdsReplacer);
						
						
						// Each other project's model is read from disk, separately from any open
						// editor.
						final IFile modelFile = prj.getFile("Model.wr");
						final IWebProject model = (IWebProject) MODEL_PERSISTER.readModel(modelFile, null).rootElement;
						try {
							try {
								MFUIPlugin.initIdProvider(model, prj);
							} catch (Throwable e) {
								throw new RuntimeException("Cannot init id provider", e);
							}
							
							if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
								final List<Entry<String, String>> list = Lists.newArrayList(oldId2newIdMap2.entrySet());
								// Sorting by entry hash code only gives the debug log a stable
								// order for the same map.
								Collections.sort(list, new Comparator<Entry<String,String>>() {
									@Override
									public int compare(final Entry<String, String> e1, final Entry<String, String> e2) {
										int h1 = e1.hashCode();
										int h2 = e2.hashCode();
										return h1 == h2 ? 0 : (h1 < h2 ? -1 : 1); 
									}
								});
								WRCoreDebug.ENTERPRISE_PROJECT.debug(
										"Replace ids for project " + prj + "\n" + 
										"  Map:\n" + 
										"  " + Joiner.on("\n  ").join(list)
								);
							}
							final List<ReplaceIdInfo> result = Lists.newArrayList();
							// Ids are replaced under each top-level child of the loaded model, and
							// every replacement is collected.
							for (final IMFElement child : model.selectElements("*")) {
								result.addAll(MultiFileProjectConverterHelper.replaceIdForElement(child, model, oldId2newIdMap2, null));
							}
							
							if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
								final List<String> lines = Lists.newArrayList();
								for (final ReplaceIdInfo info : result) {
									final String tag = info.elem.getQName().getQualifiedName();
									final String name = info.elem.valueOf("@name");
									lines.add("  <" + tag + " name='" + name + "' ... @" + info.attrName + ": " + info.oldValue + " => " + info.newValue);
								}
								WRCoreDebug.ENTERPRISE_PROJECT.debug("Result:\n"  + Joiner.on("\n").join(lines));
							}
							
							// The model is saved and recorded as changed only when at least one id
							// was replaced.
							if (result != null && !result.isEmpty()) {
								MFUIPlugin.saveProject(model, SAVE_PROCESSOR, MODEL_PERSISTER, modelFile, null, false);
								changedFiles.add(modelFile);
							}
						} finally {
							try {
								// The id provider set up above is disposed even when the
								// replacement fails.
								final IMFIdProvider idProvider = model != null ? model.getIdProvider() : null;
								if (idProvider != null) {
									idProvider.dispose();
								}
							}catch(final Throwable exception){
								throw new RuntimeException("Error disposing id provider",exception);
							}

						}
					} catch (final Throwable exception) {
						// A failure in one project is recorded, and the remaining projects are
						// still processed; all failures are thrown together at the end.
						excs.add(Statuses.getErrorStatus(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle()));
					}
				}
			}
			
			try {
				// The target's editor has its undo history flushed and its graph editor's input
				// reset to the root model element; the first page is expected to be an
				// MFGraphEditor.
				if (currentEditorToSave != null && currentEditorToSave.getPart(true) instanceof MFMultiEditor) {
					final MFMultiEditor multiEditor = (MFMultiEditor) currentEditorToSave.getPart(true);
					new Object() {
						public void execute() {
							multiEditor.open();
							
							final MFGraphEditor webEditor = (MFGraphEditor) multiEditor.getEditor(0);
							final EditDomain editDomain = (EditDomain) webEditor.getEditDomain();
							editDomain.getUndoRedoManager().flush();
							webEditor.changeInput(webEditor.getRootModelElement());
						}
					}.execute();
				}
			} catch (final Throwable exception) {
				excs.add(Statuses.getErrorStatus(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle()));
			}

			// Editors of rewritten files are closed without saving and reopened later on the UI
			// thread, so they load the new file; errors there are logged, not collected.
			for (final IFile modelFile :  changedFiles) {
				try {
					final Collection<IEditorReference> editors = currentEditorsByFile != null ? currentEditorsByFile.get(modelFile) : null;
					if (editors == null || editors.isEmpty()) {
						continue;
					}
					
					for (final IEditorReference editor : editors) {
						if (editor == null) {
							continue;
						}
						
						final IEditorPart part = editor.getEditor(true);
						if (!(part instanceof MFMultiEditor)) {
							continue;
						}
						
						final IWorkbenchPage page = editor.getPage();
						if (page == null) {
							continue;
						}
						
						Displays.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									page.closeEditor(part, false);
									page.openEditor(part.getEditorInput(), part.getSite().getId(), true);
								} catch (final Throwable exception) {
									WRUIPlugin.getDefault().getLog().log(Statuses.getErrorStatus(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle()));
								}
							}
						});
					}
				} catch (final Throwable exception) {
					excs.add(Statuses.getErrorStatus(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle()));
				} 
			}
			
			if (excs != null && !excs.isEmpty()) {
				// All collected statuses are combined into one MultiStatus with code 1, wrapped in
				// a CoreException and then in a RuntimeException; postExecuteCommand's finally
				// still clears its fields.
				throw new RuntimeException(new CoreException(new MultiStatus(WRUIPlugin.getDefault().getBundle().getSymbolicName(), 1, excs.toArray(new IStatus[0]), null, null)));
			}
		}
		
		/**
		 * Aligns the ids of the map to the given project ids replacer; returns the map unchanged if there is
		 * nothing to replace.
		 */
		private static Map<String, String> updateOldId2newIdMap(final Map<String, String> oldId2newIdMap, final IProjectIdsReplacer projectIdsReplacer) {
			// With no replacer, or an empty one, the given map is returned as it is.
			if (projectIdsReplacer == null || projectIdsReplacer.isEmpty()) {
				return oldId2newIdMap;
			}
			
			final Map<String, String> oldId2newIdMap2 = Maps.newHashMap();
			for (final Entry<String, String> entry : oldId2newIdMap.entrySet()) {
				final String oldId = checkNotNull(entry.getKey());
				final String newId = checkNotNull(entry.getValue());
				// Both ids of each entry are aligned through SearchQueryEngine; a null key, value
				// or aligned id throws NullPointerException.
				final String oldId2 = checkNotNull(SearchQueryEngine.alignEnterpriseId(oldId, projectIdsReplacer));
				final String newId2 = checkNotNull(SearchQueryEngine.alignEnterpriseId(newId, projectIdsReplacer));
				
				// If two old ids align to the same id, one entry would be lost, so
				// IllegalStateException is thrown instead.
				checkState(!oldId2newIdMap2.containsKey(oldId2));
				oldId2newIdMap2.put(oldId2, newId2);
			}
			return Collections.unmodifiableMap(oldId2newIdMap2);
		}
	}
}
