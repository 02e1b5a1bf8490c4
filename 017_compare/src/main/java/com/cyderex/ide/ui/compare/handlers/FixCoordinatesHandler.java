/*
 * Reconciles graphical coordinate differences in model element files shown on a synchronize page.
 * execute sets a wait cursor and runs the work in a cancelable progress dialog. In the first half
 * of the progress, fillTreePaths gathers element files under the selection, or under the whole
 * view when nothing is selected. It compares each changed file's left, right and ancestor
 * structures three-way and sorts its tree path into TreePathSet buckets. In the second half,
 * callUpdateExecutions runs a ResourceMergeHandler for each bucket operation. The handler instance
 * keeps per-run state (project, structure creator, differencer), which is cleared at each execute
 * and set from the first file.
 */
package com.cyderex.ide.ui.compare.handlers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;
import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFPropertyComparator;
import com.cyderex.commons.mf.ui.compare.properties.AbstractPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.compare.WRComparePlugin;
import com.cyderex.ide.ui.editors.WebProjectMultiEditorContributor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.internal.ui.mapping.ResourceMergeHandler;
import org.eclipse.team.internal.ui.synchronize.AbstractSynchronizePage;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

@SuppressWarnings("restriction")
public class FixCoordinatesHandler extends AbstractHandler implements IHandler {

	/**
	 * When true, debug information is printed to <code>System.out</code>.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Orders tree paths by the string form of their last segment. String.valueOf turns a null
	 * segment into "null" instead of throwing. Used only to sort debug output.
	 */
	private static final Comparator<TreePath> TREEPATH_COMPARATOR = new Comparator<TreePath>() {

		public int compare(TreePath o1, TreePath o2) {
			final String s1 = String.valueOf(o1.getLastSegment());
			final String s2 = String.valueOf(o2.getLastSegment());
			return s1.compareTo(s2);
		}
	};
	
	private static final boolean ignoreWhiteSpace = false;
	
	private static final boolean fThreeWay = true;
	
	/**
	 * Per-run state: null after execute starts, set by setProject from the first compared file,
	 * and read by fillTreePaths through the handler argument.
	 */
	private IStructureCreator fStructureCreator;
	private Differencer differencer;
	private IProject fProject;
	

	/**
	 * Builds a structure creator configured with the project under "LEFT_PROJECT". It also builds
	 * a Differencer whose leaf equality uses that creator's contents. Passing null clears all
	 * three fields, so a run cannot see the previous run's project.
	 */
	private void setProject(final IProject project) {
		fProject = project;
		if (project == null) {
			differencer = null;
			fStructureCreator = null;
			return;
		}
		final CompareConfiguration compareConfiguration = new CompareConfiguration();
		compareConfiguration.setProperty("LEFT_PROJECT", project);
		fStructureCreator = WRComparePlugin.getDefault().getCompareManager().createStructureCreator(compareConfiguration);
		differencer = new Differencer() {

			// Missing contents on either side count as unequal, so such leaves are reported as
			// changes rather than silently matched.
			@Override
			protected boolean contentsEqual(Object input1, Object input2) {
				final String contents1 = fStructureCreator.getContents(input1, false);
				final String contents2 = fStructureCreator.getContents(input2, false);
				if (contents1 == null || contents2 == null) {
					return false;
				}
				return contents1.equals(contents2);
			}
		};
	}
	
	

	/**
	 * Clears state from any earlier run, then switches the shell to a wait cursor. The finally
	 * block restores the default cursor even when doExecute throws. Cursor failures are logged,
	 * not propagated.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		setProject(null);
		
		final Shell activeShell = HandlerUtil.getActiveShell(event);
		
		try {
			Display.getDefault().syncExec(new Runnable() {

				public void run() {
					try {
						if (activeShell == null || activeShell.isDisposed()) {
							return;
						}
						final Display display = activeShell.getDisplay();
						final Cursor newCursor = display.getSystemCursor(SWT.CURSOR_WAIT);
						activeShell.setCursor(newCursor);
					}
					catch (final Throwable t) {
						logException(t);
					}
				}
			});
		} catch (final Throwable t) {
			logException(t);
		}
		
		try {
			final IWorkbenchPart part = HandlerUtil.getActivePart(event);
			// The active part must be a PageBookView, or this cast throws. Its current page is
			// later cast to AbstractSynchronizePage.
			final PageBookView view = (PageBookView)part;
			final IPage synchronizePage = view.getCurrentPage();
			
			doExecute(activeShell, synchronizePage, this);
		}

		finally {
			try {
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						try {
							if (activeShell == null || activeShell.isDisposed()) {
								return;
							}
							activeShell.setCursor(null);
						}
						catch (final Throwable t) {
							logException(t);
						}
					}
				});
			} catch (final Throwable t) {
				logException(t);
			}
		}
		
		return null;
	}



	/**
	 * Calls preInit before the dialog runs. Any failure, including one rethrown from inside the
	 * dialog, ends in a single logError call with its message, so the command itself never fails.
	 */
	private static final void doExecute(final Shell shell, final IPage synchronizePage, final FixCoordinatesHandler handler) {
		try {
			WebProjectMultiEditorContributor.preInit();
			
			final Throwable[] thrown = new Throwable[1];
			// The dialog runs on the UI thread and is cancelable. Any failure inside is stored in thrown and
			// rethrown on this thread, so it is logged in one place below.
			new ProgressMonitorDialog(shell).run(false, true, new IRunnableWithProgress() {
				
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						internalRunning(monitor, synchronizePage, handler);
					}
					catch (final Throwable t) {
						thrown[0] = t;
					}
				}
			});

			if (thrown[0] != null) {
				throw thrown[0];
			}
		}
		
		catch (final Throwable t) {
			Logs.logError(t, t.getMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	
	
	/**
	 * Splits 100 units evenly between the comparison phase and the merge phase. It returns
	 * silently when the participant is not model-based or the viewer has no tree content provider.
	 * Cancellation is checked between phases, so no merge starts after a cancel in phase one.
	 */
	private static final void internalRunning(final IProgressMonitor monitor, final IPage synchronizePage, final FixCoordinatesHandler handler) {
		monitor.beginTask("Reconcile Graphical Coordinates", 100);

		try {
			final ISynchronizePageConfiguration configuration = ((AbstractSynchronizePage)synchronizePage).getConfiguration();
			final ISynchronizeParticipant participant = configuration.getParticipant();
			if (participant == null || participant instanceof ModelSynchronizeParticipant == false) {
				return;
			}
			final ModelSynchronizeParticipant msp = (ModelSynchronizeParticipant)participant;

			final ISelectionProvider selectionProvider = ((IAdaptable)synchronizePage).getAdapter(ISelectionProvider.class);
			ITreeContentProvider treeContentProvider = null;
			StructuredViewer sv = null;
			if (selectionProvider instanceof StructuredViewer) {
				sv = (StructuredViewer)selectionProvider;
				final IContentProvider contentProvider = sv.getContentProvider();
				if (contentProvider instanceof ITreeContentProvider) {
					treeContentProvider = (ITreeContentProvider)contentProvider;
				}
			}

			if (treeContentProvider == null) {
				return;
			}
			
			final TreePathSet treePathSet = new TreePathSet();
			
			if (monitor.isCanceled()) {
				return;
			}
			long startingTime = System.currentTimeMillis();
			List<IFile> files = new ArrayList<IFile>();
			// A false result means the comparison was canceled, so nothing is merged.
			if (fillTreePaths(treePathSet, files, selectionProvider, treeContentProvider, sv, msp, handler, new SubProgressMonitor(monitor, 50))) {
				if (DEBUG) {
					treePathSet.printOut(startingTime, files.size());
				}
			}
			else {
				return;
			}
			
			if (monitor.isCanceled()) {
				return;
			}
			if (!callUpdateExecutions(treePathSet, configuration, new SubProgressMonitor(monitor, 50))) {
				return;
			}

			if (monitor.isCanceled()) {
				return;
			}
		}

		finally {
			monitor.done();
		}
	}



	/**
	 * Returns false only when the monitor is canceled. Otherwise it fills files and every bucket
	 * of treePathSet. A RuntimeException for files from two projects propagates up to doExecute,
	 * where it is logged.
	 */
	private static final boolean fillTreePaths(
			final TreePathSet treePathSet, 
			final List<IFile> files,
			final ISelectionProvider selectionProvider,
			final ITreeContentProvider treeContentProvider,
			final StructuredViewer sv,
			final ModelSynchronizeParticipant msp,
			final FixCoordinatesHandler handler,
			final IProgressMonitor monitor) {
		
		final List<Object> starting = new ArrayList<Object>();
		starting.addAll(((IStructuredSelection)selectionProvider.getSelection()).toList());
		// starting from the whole project if no selected obj is present
		if (starting.isEmpty()) {
			// With an empty selection, the top-level children of the viewer input become the
			// starting points.
			starting.addAll(Arrays.asList(treeContentProvider.getChildren(sv.getInput())));
		}
		// retain only resources of model file based projects
		Iterator<Object> i = starting.iterator();
		while (i.hasNext()) {
			final Object obj = i.next();
			if (obj instanceof IResource) {
				final IResource r = (IResource)obj;
				if (! CydeRexNatures.isModelFileProjectBased(r.getProject())) {
					i.remove();
				}
			}
		}
		
		
		
		// One FileCompareInfo per file, kept for the classification loop and for sibling checks in
		// hasSiblingsWithOutgoingStructuralDiff.
		Map<IFile, FileCompareInfo> infoMap = new HashMap<IFile, FileCompareInfo>();
		// --- retrieve files
		for (final Object obj : starting) {
			fill(obj, files, treeContentProvider);
		}
		
		// Reserves 10% extra work for classification, using integer division. For example, 25
		// files give 25 + 2 = 27 units, while fewer than 10 files give 0 extra units.
		final int 
			filesSize = files.size(),
			extraWorks = ((filesSize * 10) / 100);
		monitor.beginTask("Compare contents", filesSize + extraWorks);
		
		for (final IFile file : files) {
			final IProject project = file.getProject();
			if (project == null) {
				continue;
			}
			
			// The first file fixes the project and builds the structure creator and differencer.
			// Any later file from another project aborts the whole run.
			if (handler.fProject == null) {
				handler.setProject(project);
			}
			else if (! handler.fProject.equals(project)) {
				throw new RuntimeException("Projects mismatch");
			}

			
			if (! infoMap.keySet().contains(file)) {
				final ICompareInput input = msp.asCompareInput(file);
				int kind = input.getKind();
			
				// swap the LEFT and RIGHT directions
				switch(kind & Differencer.DIRECTION_MASK) {
					case Differencer.LEFT : kind &= ~Differencer.LEFT; kind |= Differencer.RIGHT; break;
					case Differencer.RIGHT : kind &= ~Differencer.RIGHT; kind |= Differencer.LEFT; break;
				}
				final FileCompareInfo info = new FileCompareInfo(file, treeContentProvider, kind);
				infoMap.put(file, info);
				
				// compute differences
				if ( (kind & Differencer.CHANGE_TYPE_MASK) == Differencer.CHANGE) {
					final IMFBaseComparator 
						leftComparator = (IMFBaseComparator)handler.fStructureCreator.getStructure(input.getLeft()),
						rightComparator = (IMFBaseComparator)handler.fStructureCreator.getStructure(input.getRight()),
						ancestorComparator = ((IMFBaseComparator)handler.fStructureCreator.getStructure(input.getAncestor()));

					// Three-way comparison of the parsed structures, with no progress monitor and
					// no extra data. The root kind is then normalized by fixKind.
					final DiffNode fRoot = (DiffNode)handler.differencer.findDifferences(true, null, null, ancestorComparator, leftComparator, rightComparator);

					// NO_CHANGE here means the files differ as files but their model structures
					// match, so the whole file can be taken as is.
					if (MFCompareHelper.fixKind(fRoot) == Differencer.NO_CHANGE) {
						info.data.hasNoSemanticDiff = true;
					}
					else {
						analyzeFile(info, fRoot);
					}
				}
			}

			monitor.worked(1);
			if (monitor.isCanceled()) {
				return false;
			} 
		}
		

		// Classifies each file. Files with no semantic difference go to a "no semantic" bucket,
		// chosen by direction. Files with graphical changes and no outgoing or conflicting
		// structural change go to an update bucket when incoming, or to an overwrite bucket when
		// local.
		for (Map.Entry<IFile, FileCompareInfo> entry : infoMap.entrySet()) {
			final IFile file = entry.getKey();
			final FileCompareInfo info = entry.getValue();
			
			if (info.data.hasNoSemanticDiff) {
				if (info.isIncomingResource()) {
					treePathSet.treePathsWithNoSemanticDiffToUpdate.treePaths.add(info.treePath);
				}
				else {
					treePathSet.treePathsWithNoSemanticDiffToOverrideAndUpdate.treePaths.add(info.treePath);
				}
			}
			else if (info.hasGraphicalDiff() && ! info.hasOugoingOrConflictingStructuralDiff()) {
				if (info.isIncomingResource()) {
					// An incoming file that also carries incoming structural changes is left out
					// of every bucket.
					if (! info.hasIncomingStructuralDiff()) {
						treePathSet.treePathsToUpdate.treePaths.add(info.treePath);
					}
				}
				else {
					if (file.getParent() == null) {
						// no operation possible for a file without parent
					}
					else if (hasSiblingsWithOutgoingStructuralDiff(file, infoMap, treeContentProvider) == false) {
						if (info.hasIncomingStructuralDiff()) {
							treePathSet.treePathsExtraToOverrideAndUpdate.treePaths.add(info.treePath);
						}
						else {
							treePathSet.treePathsToOverrideAndUpdate.treePaths.add(info.treePath);
						}
					}
				}
			}

			if (monitor.isCanceled()) {
				return false;
			}
		}
		
		
		// Uses up the reserved classification units in one step, after the loop.
		monitor.worked(extraWorks);
		monitor.done();

		return true;
	} 
	
	
	
	/**
	 * Looks at the parent's children as the content provider lists them, not as the workspace
	 * holds them. It skips the file itself, non-files and files that were not compared. An added
	 * or deleted sibling counts whatever its direction. Incoming siblings are ignored.
	 */
	private static final boolean hasSiblingsWithOutgoingStructuralDiff(final IFile file, final Map<IFile, FileCompareInfo> infoMap, final ITreeContentProvider treeContentProvider) {
		final IContainer parent = file.getParent();
		final Object[] objs = treeContentProvider.getChildren(parent);
		if (objs != null) {
			for (Object obj : objs) {
				if (obj == file || ! (obj instanceof IFile)) {
					continue;
				}
				FileCompareInfo info = infoMap.get(obj);
				if (info == null) {
					continue;
				}
				if (info.isAdditionOrDeletionResource()) {
					return true;
				}
				if (info.isIncomingResource()) {
					continue;
				}
				if (info.hasOugoingOrConflictingStructuralDiff()) {
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Reports one unit per operation and returns false if canceled after any of them. Operations
	 * already run are not undone.
	 */
	private static final boolean callUpdateExecutions(final TreePathSet treePathSet, 
			final ISynchronizePageConfiguration configuration,
			final IProgressMonitor monitor) {
		
		final List<TreePathSet.TreePathSetOperationData> tpsods = treePathSet.getTreePathSetOperations();
		
		monitor.beginTask("Import coordinates", tpsods.size());
		
		for (TreePathSet.TreePathSetOperationData tpsod : tpsods) {
			callUpdateExecution(tpsod, configuration);

			monitor.worked(1);
			if (monitor.isCanceled()) {
				return false;
			}
		}
		
		monitor.done();
		return true;
	}
	

	/**
	 * Does nothing for an empty selection. updateEnablement must run before isEnabled, because
	 * enablement is computed from that selection. A disabled handler makes Assert.isTrue throw.
	 * That failure, like any other here, is logged and the next operation still runs.
	 */
	private static final void callUpdateExecution(final TreePathSet.TreePathSetOperationData tpsod, final ISynchronizePageConfiguration configuration) {
		try {
			if (tpsod == null || tpsod.treeSelection == null || tpsod.treeSelection.isEmpty()) {
				return;
			}
			final ResourceMergeHandler mergeHandler = new ResourceMergeHandler(configuration, tpsod.overwrite);
			
			mergeHandler.updateEnablement(tpsod.treeSelection);

			if (DEBUG) {
				final List<TreePath> treePaths = new ArrayList<TreePath>(Arrays.asList(tpsod.treeSelection.getPaths()));
				Collections.sort(treePaths, TREEPATH_COMPARATOR);
				
				for (TreePath treePath : treePaths) {
					final StringBuilder 
							sb = new StringBuilder(),
							op = new StringBuilder();
					if (tpsod.overwrite) {
						op.append("Override and Update");
					}
					else {
						op.append("Update");
					}
					op.append(" ");
					// Pads the operation name with dots to 50 characters so the file names line up
					// in the debug listing.
					sb.append(StringUtils.rightPad(op.toString(), 50, '.'));
					sb.append(" ");
					sb.append(treePath.getLastSegment());
					System.out.println(sb);
				}
			}
			Assert.isTrue(mergeHandler.isEnabled());
			mergeHandler.execute(null);
		}
		catch (final Throwable t) {
			Logs.logError(t, WRUIPlugin.getDefault().getBundle());
		}
	}
	


	/**
	 * Walks the diff tree depth-first, OR-ing change bits into the file's Data. An added or
	 * deleted node is recorded as structural and its subtree is not visited. OR-ing mixes
	 * directions across properties. For example, one property with LEFT and another with RIGHT
	 * give 4|8 = 12, which reads as conflicting.
	 */
	private static final void analyzeFile(final FileCompareInfo fileCompareInfo, final DiffNode diffNode) {
		if (diffNode == null || fileCompareInfo == null) {
			return;
		}
		final Data data = fileCompareInfo.data;
		
		final int
			diffKind = diffNode.getKind(),
			changeKind = diffKind & Differencer.CHANGE_TYPE_MASK;
		
		if (changeKind == Differencer.ADDITION || changeKind == Differencer.DELETION) {
			data.structuralChanges |= diffKind;
			return;
		}
		
		final ITypedElement
			left = diffNode.getLeft(),
			right = diffNode.getRight(),
			ancestor = diffNode.getAncestor();
		
		
		// Property-level comparison runs only when both sides expose properties. The ancestor may
		// be absent, and then it yields no descriptors and a null element.
		if (left instanceof IMFPropertyComparator && right instanceof IMFPropertyComparator) {
			final IProject project = fileCompareInfo.file.getProject();
			final IMFPropertyComparator
				leftComp = (IMFPropertyComparator)left,
				rightComp = (IMFPropertyComparator)right,
				ancestorComp = (IMFPropertyComparator)ancestor;
			
			final Map<String, AbstractPropertyDescriptor>
				leftDescrMap = getPropertyDescriptors(leftComp),
				rightDescrMap = getPropertyDescriptors(rightComp),
				ancestorDescrMap = getPropertyDescriptors(ancestorComp);
			
			// The union of the ids from all three sides, so a property present on only one side is
			// still examined.
			final Set<String> ids = new HashSet<String>();
			ids.addAll(leftDescrMap.keySet());
			ids.addAll(rightDescrMap.keySet());
			ids.addAll(ancestorDescrMap.keySet());
			
			final IMFElement
				leftElement = leftComp.getElement(),
				rightElement = rightComp.getElement(),
				ancestorElement = ancestorComp != null ? ancestorComp.getElement() : null;
					
			String
				leftContent,
				rightContent,
				ancestorContent;
			
			int compareResult;
			for (final String id : ids) {
				final AbstractPropertyDescriptor
					leftDescr = leftDescrMap.get(id),
					rightDescr = rightDescrMap.get(id),
					ancestorDescr = ancestorDescrMap.get(id);
				// A property missing on the left or right is recorded as a structural CHANGE with
				// no direction bits. hasOugoingOrConflictingStructuralDiff therefore treats it as
				// not incoming.
				if (leftDescr == null || rightDescr == null) {
					data.structuralChanges |= Differencer.CHANGE;
				}
				else {
					leftContent = leftDescr.getContent(leftElement, project);
					rightContent = rightDescr.getContent(rightElement, project);
					// Without an ancestor descriptor or element, the empty string serves as the
					// ancestor content for the three-way compare.
					ancestorContent = ancestorDescr != null && ancestorElement != null ? ancestorDescr.getContent(ancestorElement, project) : StringUtils.EMPTY;
					compareResult = MFCompareHelper.compare(leftContent, rightContent, ancestorContent);
					
					if ((compareResult & Differencer.CHANGE_TYPE_MASK) != 0) {
						// The change goes to the graphical mask when the id is in the clipboard
						// handler's graphical attribute set, and to the structural mask otherwise.
						if (AbstractMFClipboardHandler.GRAPH_ATTRIBUTES.contains(id)) {
							data.graphicalChanges |= compareResult;
						}
						else {
							data.structuralChanges |= compareResult;
						}
					}
				}
			}
		}

		for (final Object obj : diffNode.getChildren()) {
			analyzeFile(fileCompareInfo, (DiffNode)obj);
		}
	}
	
	
	
	/**
	 * Maps each descriptor id to its descriptor. If two descriptors share an id, the later one
	 * wins. A null comparator gives an empty map, so a missing ancestor adds no ids.
	 */
	private static final Map<String, AbstractPropertyDescriptor> getPropertyDescriptors(final IMFPropertyComparator propComp) {
		final Map<String, AbstractPropertyDescriptor> descrMap = new HashMap<String, AbstractPropertyDescriptor>();
		if (propComp != null) {
			for (final IPropertyDescriptor desc : propComp.getPropertyDescriptors()) {
				final AbstractPropertyDescriptor descr = (AbstractPropertyDescriptor)desc;
				final String id = descr.getId();
				descrMap.put(id, descr);
			}
			return descrMap;
		}
		return descrMap;
	}
	
	
	
	/**
	 * Recursively collects element files depth-first. The contains check stops duplicates when
	 * both a folder and files inside it are selected. Non-file nodes are still descended into.
	 */
	private static void fill(final Object obj, final List<IFile> result, final ITreeContentProvider treeContentProvider) {
		if (obj instanceof IFile && ! result.contains(obj)) {
			final IFile file = (IFile)obj;
			if (MultiFileProjectSaver.isElementFile(file)) {
				result.add(file);
			}
		}
		final Object [] childs = treeContentProvider.getChildren(obj);
		if (childs != null) {
			for (Object child : childs) {
				fill(child, result, treeContentProvider);
			}
		} 
	}
	
	
	
	
	/**
	 * Buckets of tree paths, one per kind of reconcile operation. Each has a description used in
	 * debug output.
	 */
	private static final class TreePathSet {
		
		public final TreePathsInfo treePathsToUpdate = new TreePathsInfo("Update simple incoming coordinates");
		public final TreePathsInfo treePathsWithNoSemanticDiffToUpdate = new TreePathsInfo("Update no semantic elements");

		public final TreePathsInfo treePathsToOverrideAndUpdate = new TreePathsInfo("Override simple local coordinates");
		public final TreePathsInfo treePathsWithNoSemanticDiffToOverrideAndUpdate = new TreePathsInfo("Override no semantic elements");
		public final TreePathsInfo treePathsExtraToOverrideAndUpdate = new TreePathsInfo("Override local coordinates updating structural differences too"); 

		
		
		/**
		 * Builds two operations in order: update without overwrite for treePathsToUpdate, then
		 * overwrite for treePathsToOverrideAndUpdate. Each works on a copy of its path list.
		 */
		public final List<TreePathSetOperationData> getTreePathSetOperations() {
			final List<TreePathSetOperationData> treePathSetOperations = new ArrayList<TreePathSetOperationData>();
			
			List<TreePath> treePath;
			
			treePath = new ArrayList<TreePath>();
			treePath.addAll(treePathsToUpdate.treePaths);
			treePathSetOperations.add(new TreePathSetOperationData(treePath, false));
			
			treePath = new ArrayList<TreePath>();
			treePath.addAll(treePathsToOverrideAndUpdate.treePaths);
			treePathSetOperations.add(new TreePathSetOperationData(treePath, true));
			
			return treePathSetOperations;
		}
		
		/**
		 * Prints the elapsed time, the count of paths across all five buckets over totDiffCount
		 * (the number of files examined), each bucket's size, and then every path sorted by last
		 * segment.
		 */
		public void printOut(final long startingTime, final int totDiffCount) {
			System.out.println(StringUtils.repeat("*", 150));
			System.out.println("Time: " + (System.currentTimeMillis() - startingTime) + " [ms]");
			System.out.println("Fixable: (" + (treePathsToUpdate.treePaths.size() + treePathsToOverrideAndUpdate.treePaths.size() 
					+ treePathsWithNoSemanticDiffToUpdate.treePaths.size() 
					+ treePathsExtraToOverrideAndUpdate.treePaths.size()
					+ treePathsWithNoSemanticDiffToOverrideAndUpdate.treePaths.size()) + ")/" + totDiffCount);
			System.out.println(new StringBuilder().append(StringUtils.rightPad((treePathsToUpdate.description + " "), 80, '.')).append(" ").append(treePathsToUpdate.treePaths.size()));
			System.out.println(new StringBuilder().append(StringUtils.rightPad((treePathsWithNoSemanticDiffToUpdate.description + " "), 80, '.')).append(" ").append(treePathsWithNoSemanticDiffToUpdate.treePaths.size()));
			System.out.println(new StringBuilder().append(StringUtils.rightPad((treePathsToOverrideAndUpdate.description + " "), 80, '.')).append(" ").append(treePathsToOverrideAndUpdate.treePaths.size()));
			System.out.println(new StringBuilder().append(StringUtils.rightPad((treePathsWithNoSemanticDiffToOverrideAndUpdate.description + " "), 80, '.')).append(" ").append(treePathsWithNoSemanticDiffToOverrideAndUpdate.treePaths.size()));
			System.out.println(new StringBuilder().append(StringUtils.rightPad((treePathsExtraToOverrideAndUpdate.description + " "), 80, '.')).append(" ").append(treePathsExtraToOverrideAndUpdate.treePaths.size()));
			System.out.println(StringUtils.repeat("*", 150));
			for (TreePathsInfo treePathsInfo : new TreePathsInfo[] {
					treePathsToUpdate, treePathsWithNoSemanticDiffToUpdate,
					treePathsToOverrideAndUpdate, treePathsWithNoSemanticDiffToOverrideAndUpdate,
					treePathsExtraToOverrideAndUpdate
				}) {
				final List<TreePath> treePaths = new ArrayList<TreePath>(treePathsInfo.treePaths);
				Collections.sort(treePaths, TREEPATH_COMPARATOR);
				
				for (TreePath treePath : treePaths) {
					
					final StringBuilder sb = new StringBuilder();
					sb.append(StringUtils.rightPad(treePathsInfo.description + " ", 50, '.'));
					sb.append(" ");
					sb.append(treePath.getLastSegment());
					System.out.println(sb);
				}
			}
			System.out.println(StringUtils.repeat("*", 150));
		}
		
		
		public static final class TreePathsInfo {
			public final String description;
			public final List<TreePath> treePaths = new ArrayList<TreePath>();


			public TreePathsInfo(final String description) {
				// A null description becomes the empty string, so printOut never shows "null".
				this.description = StringUtils.defaultString(description);
			}
		}
		
		
		
		/**
		 * One merge step: the paths wrapped in a TreeSelection, plus whether local content is
		 * overwritten.
		 */
		public static final class TreePathSetOperationData {
			
			public final ITreeSelection treeSelection;
			public final boolean overwrite; 
			
			private TreePathSetOperationData(final List<TreePath> treePaths, final boolean overwrite) {
				this.treeSelection = new TreeSelection(treePaths.toArray(new TreePath[] {}));
				this.overwrite = overwrite;
			}
		}

	}
	
	
	/**
	 * Comparison result for one file. resourceKind is the direction-swapped kind from
	 * fillTreePaths, and data holds the bits gathered by analyzeFile.
	 */
	private static final class FileCompareInfo {
		public final IFile file;
		public final Data data = new Data();
		public final int resourceKind;
		public final TreePath treePath;
		
		
		public FileCompareInfo(final IFile file, final ITreeContentProvider treeContentProvider, final int resKind) {
			this.file = file;
			this.treePath = creteTreePath(file, treeContentProvider);
			resourceKind = resKind;
		}
		
		public final boolean hasGraphicalDiff() {
			if ((data.graphicalChanges & Differencer.CHANGE_TYPE_MASK) != 0) {
				return true;
			}
			return false;
		}
		
		public final boolean hasStructuralDiff() {
			if ((data.structuralChanges & Differencer.CHANGE_TYPE_MASK) != 0) {
				return true;
			}
			return false;
		}
		
		
		/**
		 * Incoming means the structural direction bits are exactly RIGHT. Mixed or missing
		 * direction bits are counted by the method below instead.
		 */
		public final boolean hasIncomingStructuralDiff() {
			if (hasStructuralDiff() && (data.structuralChanges & Differencer.DIRECTION_MASK) == Differencer.RIGHT) {
				return true;
			}
			return false;
		}
		
		/**
		 * True for LEFT, for CONFLICTING and for direction-less structural bits. For example,
		 * structuralChanges = 3 (CHANGE alone) has direction 0, which is not RIGHT, so this
		 * returns true.
		 */
		public final boolean hasOugoingOrConflictingStructuralDiff() {
			if (hasStructuralDiff() && (data.structuralChanges & Differencer.DIRECTION_MASK) != Differencer.RIGHT) {
				return true;
			}
			return false;
		}
		
		public final boolean isAdditionOrDeletionResource() {
			final int changeKind = resourceKind & Differencer.CHANGE_TYPE_MASK;
			if (changeKind == Differencer.ADDITION || changeKind == Differencer.DELETION) {
				return true;
			}
			return false;
		}
		
		public final boolean isIncomingResource() {
			if ((resourceKind & Differencer.DIRECTION_MASK) == Differencer.RIGHT) {
				return true;
			}
			return false;
		}
		
		
		/**
		 * Walks up through the content provider until getParent returns null, prepending each
		 * node, so the path runs root-first as the viewer expects.
		 */
		private static final TreePath creteTreePath(final IFile file,  final ITreeContentProvider treeContentProvider) {
			final List<Object> segments = new ArrayList<Object>();
			Object obj = file;
			while(obj != null) {
				segments.add(0, obj);
				obj = treeContentProvider.getParent(obj);
			}
			
			return new TreePath(segments.toArray());
		}
		
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(FileCompareInfo.class.getSimpleName());
			sb.append(" ");
			sb.append(file);
			sb.append(" RSC=");
			// Kinds are shown in binary so that the direction and change-type bits can be read
			// directly.
			sb.append(Integer.toBinaryString(resourceKind));
			sb.append(" GR=");
			sb.append(Integer.toBinaryString(data.graphicalChanges));
			sb.append(" STR=");
			sb.append(Integer.toBinaryString(data.structuralChanges));
			return sb.toString();
		}
	}
	
	/**
	 * Bit masks of Differencer kinds, OR-ed together during analysis, plus a flag for files whose
	 * structures compare equal.
	 */
	private static final class Data {
		
		public int structuralChanges = 0;
		public int graphicalChanges = 0;
		public boolean hasNoSemanticDiff = false;
	}
	
	/**
	 * Logs against the compare plugin's bundle, unlike doExecute, which logs against the UI
	 * plugin.
	 */
	private static final void logException(final Throwable t) {
		Logs.logError(t, WRComparePlugin.getDefault().getBundle());
	}
}
