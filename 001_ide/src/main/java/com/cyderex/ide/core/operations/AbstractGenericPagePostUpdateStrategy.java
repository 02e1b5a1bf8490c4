/*
 * Brings a page-like element back into a consistent state after a model update, recording each
 * repair in one RedoUndoOperations that is returned. postUpdate prunes link sequence ids that no
 * longer resolve and drops custom link propagations tied to altered sequences or to links that are
 * not parameter flows. It strips custom locations from non-top-level pages and toolbars, and adds
 * a missing grid to panels under certain parents. It may then call fixPage, and finally calls the
 * subclass hook doPostUpdate, which appends to the same operations.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ICydeRexView;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public abstract class AbstractGenericPagePostUpdateStrategy<P extends IGenericPanelLike>
		extends
		AbstractWebModelElementPostUpdateStrategy<P> {
	
	@Override
	final RedoUndoOperations postUpdate(P p,
			IMFRootElement rootElement) {
		
		RedoUndoOperations operations = new RedoUndoOperations();
		
		// check if LinkSequence references valid Links
		Set<String> availableSequenceIds = Sets.newHashSet();
		if (p instanceof IGenericPage) {
			// Only sequences left untouched go into availableSequenceIds; a sequence whose links
			// were pruned stays out, so its custom link propagations are removed below.
			for (ILinkSequence sequence : ((IGenericPage)p).getLinkSequenceList()) { 
				String oldValue = sequence.valueOf("@links");
				boolean changed = false;
				List<String> list = null;
				if (!Strings.isNullOrEmpty(oldValue)) {
					// Ids are space separated, and each id that no longer resolves in the root
					// element marks the sequence changed; for example, "l1 l2" with l2 gone is
					// rewritten to "l1".
					for (String idRef : Splitter.on(' ').omitEmptyStrings().split(oldValue)) {
						if (rootElement.getElementById(idRef) != null) {
							if (list == null) {
								list = Lists.newArrayList();
							}
							list.add(idRef);
						} else {
							changed = true;
						}
					}
				} else {
					// An empty or missing links value also counts as changed, so it is rewritten
					// to an empty string and its id is not made available.
					changed = true;
				}
				if (!changed) {
					availableSequenceIds.add(sequence.valueOf("@id"));
					continue;
				}
				// list is still null when no id survived, which yields an empty string.
				String newValue = (list != null) ? Joiner.on(' ').join(list) : "";
				Operations.changeAttributeValue(sequence, "links", newValue, operations, rootElement);
			}
		}
		
		//CustomLinkPropagation validation
		if (p instanceof IGenericPage) {
			for (ICustomLinkPropagations clp : ((IGenericPage)p).getCustomLinkPropagations()) {
				String linkSequence = clp.valueOf("@linkSequence");
				String navigatedLink = clp.valueOf("@navigatedLink");
				// Removed when the referenced sequence was changed or is not among this page's
				// sequences.
				if (!availableSequenceIds.contains(linkSequence)) {
					Operations.removeNode(clp, operations, rootElement);
					continue;
				}
				// These two literal values are kept without looking up an element.
				if ("#nc-links#".equals(navigatedLink) || "#default#".equals(navigatedLink)) {
					continue;
				}
				IMFElement element = p.getElementById(navigatedLink);
				// Any other navigated link must resolve through p to a parameter flow; a missing
				// element or another type removes the propagation.
				if (!(element instanceof IParameterFlow)) {
					Operations.removeNode(clp, operations, rootElement);
					continue;
				}
			}
		}

		// Custom locations are kept only on top-level pages, and the same rule is applied to
		// toolbars below.
		if (p instanceof IPage && !((IPage) p).isTopLevel()) {
			for (ICustomLocation customLocation : ((IPage) p).getCustomLocationList()) {
				Operations.removeNode(customLocation, operations, rootElement);
			}
		}
		
		if (p instanceof IToolbar && !((IToolbar) p).isTopLevel()) {
			for (ICustomLocation customLocation : ((IToolbar) p).getCustomLocationList()) {
				Operations.removeNode(customLocation, operations, rootElement);
			}
		}
		
		if (p instanceof IPanel) {
			IPanel pPage = (IPanel) p;
			IMFElement parent = p.getParentElement();
			// A grid is added only when the panel can hold one, has none yet, and sits directly
			// under a view, an area or a hybrid module definition.
			if ((pPage instanceof IGridContainer) && 
					(!((IGridContainer) pPage).hasGrid()) && (
							(parent instanceof ICydeRexView) || 
							(parent instanceof IArea)|| 
							(parent instanceof IHybridModuleDefinition))
							) {
				IGrid grid = WebMLElementHelper.createGrid(pPage, 0, 0);
				Operations.addNode(grid, pPage, null, false, operations, rootElement);
			}
		}

		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		// fixPage runs with automatic conversion allowed when the model file is missing or
		// inaccessible, or when its project lacks the web nature.
		if ((modelFile == null) || 
			(!modelFile.isAccessible()) || 
			(!ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.WebNature"))) {
			fixPage(p, operations, rootElement, true);
		}
		
		// Runs last, so subclass changes follow the generic repairs in the same operations.
		doPostUpdate(p, rootElement, operations);
		return operations;
	}

	/**
	 * A template method invoked by {@link #postUpdate}.
	 */
	abstract void doPostUpdate(P p,IMFRootElement rootElement, RedoUndoOperations operations);
	


	/**
	 * Adapts the custom locations and grids under p to p's current layout system; a null p is
	 * ignored, while a p without a root element makes the precondition throw.
	 */
	public static void fixPage(IGenericPanelLike p, RedoUndoOperations operations, IMFRootElement rootElement, boolean canBeAutomaticallyConveted) {
		if (p == null) {
			return;
		}
		Preconditions.checkNotNull(p.getRootElement());
		ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(p);
		
		// clean CustomLocation wrongly applied
		List<?> customLocationToFixNodes = p.selectElements(".//layout:CustomLocation");
		for (Object customLocationToFixObject : customLocationToFixNodes) {
			ICustomLocation customLocationToFix = (ICustomLocation) customLocationToFixObject;
			IMFElement parent = customLocationToFix.getParentCustomLocationContainer();
			// Custom locations belonging to a nested container are removed; only those whose
			// container is p itself are adapted.
			if (parent != p) {
				Operations.removeNode(customLocationToFix, operations, rootElement);
			} else {
				CustomLocationPostUpdateStrategy.fixCustomLocationBasedOnLayoutSystem(customLocationToFix, p, operations, rootElement, layoutSystem, canBeAutomaticallyConveted);
			}
		}
		
		if (p instanceof IGridContainer) {
			List<IGrid> mainGrids = ((IGridContainer) p).getGridList();
			// Only the first main grid is kept; for example, with three grids the second and third
			// are removed.
			if (mainGrids.size() > 1) {
				boolean first = true;
				for (IGrid gridToRemove : mainGrids) {
					if (!first) {
						Operations.removeNode(gridToRemove, operations, rootElement);
					}
					first = false;
				}
			} else if (mainGrids.isEmpty()) {
				// When there is no main grid, one is created only if isMainGridMandatory returns
				// true.
				boolean isRequired = (p instanceof IGridContainer) ? isMainGridMandatory((IGridContainer) p) : false;
				if (isRequired) {
		        	MFElement newGrid = (MFElement) MFRegistry.getModelFactory("webml").createElement(IGrid.class);
		        	Operations.addNode(newGrid, p, null, false, operations, rootElement);
				}
			}
		}

		// remove grids of nested panels, fix the other ones
		List<?> gridsToFixNodes = p.selectElements(".//layout:Grid");
		for (Object gridToFixObject : gridsToFixNodes) {
			IGrid gridToFix = (IGrid) gridToFixObject;
			IGridContainer gridContainer = (IGridContainer) gridToFix.getParentElement();
			// A grid is removed when its container is a panel, p is not a screen, and either p is
			// not a page or the container page is neither top-level nor a content page; any other
			// grid is adapted to the layout system.
			if (gridContainer instanceof IPanel && 
					(!(p instanceof IScreen) && 
							(!(p instanceof IPage) || (!((IPage)gridContainer).isTopLevel()) && (!((IPage)gridContainer).isContentPage())))) {
				Operations.removeNode(gridToFix, operations, rootElement);
			} else {
				GridPostUpdateStrategy.fixGridBasedOnLayoutSystem(gridToFix, p, operations, rootElement, layoutSystem, canBeAutomaticallyConveted);
			}
		}
	}
	
	/**
	 * Returns true for any container that is not a page; a page needs a main grid only when its
	 * parent is neither a generic panel-like element nor an alternative, so a page nested in a
	 * panel gets false.
	 */
	public static boolean isMainGridMandatory(IGridContainer page) {
		boolean isRequired = false; 
		if (page instanceof IGridContainer) {
			isRequired = !(page instanceof IPage) || !((page.getParentElement() instanceof IGenericPanelLike) || (page.getParentElement() instanceof IAlternative));
		}
		return isRequired;
	}
}
