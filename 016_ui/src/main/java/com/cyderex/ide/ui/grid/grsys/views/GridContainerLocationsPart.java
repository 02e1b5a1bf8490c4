/*
 * Builds and rebuilds one group of location parts inside an SWT composite, and passes selection,
 * drag and drop events to them. createControl must run once before update does anything. Each
 * update disposes the previous parts and their holder composites, asks the makers to fill fParts
 * for the editor's input page and project, and gives every part its own holder in fPartsPanel. It
 * then lays out the group and shows or hides it. fParts and fHolders stay index-aligned, which
 * placeViewer relies on. After dispose, createControl and update throw IllegalStateException.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.model.query.layout.LocationInfo.IdePosition;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * One group of location parts of the grid-system view: the page's main grid and its custom
 * locations, as the makers fill them for the current input page.
 * <p>
 * Vertical (mobile, with the grid graphical viewer): the parts are stacked in one column, top
 * locations first and bottom locations last, and the viewer takes the place of the part whose
 * grid it shows. Horizontal ("Locations Overview"): the parts are tiles in a row, optionally in a
 * section that can be opened and closed.
 * <p>
 * Dragging selected grid items onto a part and releasing there executes the part's command.
 */
final class GridContainerLocationsPart {

	final GrSysViewPageConfiguration.LocationsPartKey key;

	final GrSysViewPageConfiguration conf;

	final boolean vertical;

	/**
	 * Fills fParts on every update; it is never called when the input page or project is missing.
	 */
	private final IGridContainerLocationPartsMakers fMakers;

	/**
	 * Null for a group without viewer; being non-null selects the viewer layout in createControl,
	 * update, placeViewer and getViewer.
	 */
	private final GrSysViewPageConfiguration.GridGraphicalViewerMaker fViewerMaker;

	private final boolean fCollapsible;

	/**
	 * Entry i belongs to the holder at index i of fHolders; both lists are cleared together in
	 * disposeParts.
	 */
	private final List<AbstractGridContainerLocationPart<?>> fParts = Lists.newArrayList();

	/** One holder per part, so that the context menu a part installs on its parent stays its own. */
	private final List<Composite> fHolders = Lists.newArrayList();

	/**
	 * Null until createControl; update and handleSelectionChanged return early while it is null or
	 * disposed.
	 */
	private Composite fControl;

	/**
	 * Non-null only for a collapsible group without viewer; ensureOpened does nothing otherwise.
	 */
	private ExpandableComposite fSection;

	/**
	 * Null in viewer mode, which is how relayout knows whether there is a minimum size to refresh.
	 */
	private ScrolledComposite fScrolled;

	/**
	 * In viewer mode this is fControl itself, so the holders share the parent the viewer maker
	 * builds in, and placeViewer can reorder the viewer panel among them.
	 */
	private Composite fPartsPanel;

	/**
	 * Set in a finally block, so it holds even when disposal throws.
	 */
	private boolean fDisposed;

	/**
	 * A vertical group holding the grid graphical viewer made by viewerMaker.
	 */
	GridContainerLocationsPart(GrSysViewPageConfiguration.LocationsPartKey key, GrSysViewPageConfiguration conf,
			IGridContainerLocationPartsMakers makers, GrSysViewPageConfiguration.GridGraphicalViewerMaker viewerMaker) {
		// This constructor always makes a vertical, non-collapsible group; the null check keeps a
		// null fViewerMaker meaning only "no viewer".
		this(key, conf, makers, Preconditions.checkNotNull(viewerMaker), false, true);
	}

	/**
	 * A group without viewer.
	 */
	GridContainerLocationsPart(GrSysViewPageConfiguration.LocationsPartKey key, GrSysViewPageConfiguration conf,
			IGridContainerLocationPartsMakers makers, boolean collapsible, boolean vertical) {
		// The null viewer maker selects the viewer-less branches in createControl and update.
		this(key, conf, makers, null, collapsible, vertical);
	}

	private GridContainerLocationsPart(GrSysViewPageConfiguration.LocationsPartKey key, GrSysViewPageConfiguration conf,
			IGridContainerLocationPartsMakers makers, GrSysViewPageConfiguration.GridGraphicalViewerMaker viewerMaker, boolean collapsible,
			boolean vertical) {
		this.key = Preconditions.checkNotNull(key);
		this.conf = Preconditions.checkNotNull(conf);
		this.fMakers = Preconditions.checkNotNull(makers);
		this.fViewerMaker = viewerMaker;
		this.fCollapsible = collapsible;
		this.vertical = vertical;
	}

	/**
	 * May be called only once.
	 */
	Control createControl(Composite parent) {
		// Both checks throw IllegalStateException, after dispose or on a second call.
		Preconditions.checkState(!fDisposed, "Disposed");
		Preconditions.checkState(fControl == null, "Control already created");
		fControl = new Composite(parent, SWT.NONE);
		fControl.setFont(parent.getFont());
		fControl.setBackground(parent.getBackground());
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(0, 0).applyTo(fControl);
		// Viewer mode: the group grabs space both ways and the viewer is built straight in
		// fControl, with no section or scroller.
		if (fViewerMaker != null) {
			GridDataFactory.fillDefaults().grab(true, true).applyTo(fControl);
			fPartsPanel = fControl;
			fViewerMaker.createViewer(fControl);
			return fControl;
		}
		// Without viewer the group grabs only horizontal space; its height comes from its content.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fControl);
		Composite body = fControl;
		// Expanding or collapsing changes the group's height, so the listener lays the parent out
		// again.
		if (fCollapsible) {
			fSection = new ExpandableComposite(fControl, SWT.NONE, ExpandableComposite.TWISTIE
					| ExpandableComposite.CLIENT_INDENT);
			fSection.setText("Locations Overview");
			fSection.setBackground(fControl.getBackground());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fSection);
			fSection.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(ExpansionEvent e) {
					relayout();
				}
			});
			body = fSection;
		}
		// Only horizontal scrolling, since the tiles sit in one row; the minimum size set in
		// relayout decides when the bar appears.
		fScrolled = new ScrolledComposite(body, SWT.H_SCROLL);
		fScrolled.setBackground(fControl.getBackground());
		fScrolled.setExpandHorizontal(true);
		fScrolled.setExpandVertical(true);
		fPartsPanel = new Composite(fScrolled, SWT.NONE);
		fPartsPanel.setFont(fControl.getFont());
		fPartsPanel.setBackground(fControl.getBackground());
		fScrolled.setContent(fPartsPanel);
		if (fSection != null) {
			fSection.setClient(fScrolled);
		} else {
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fScrolled);
		}
		return fControl;
	}

	MFScrollingGraphicalViewer getViewer() {
		return fViewerMaker != null ? fViewerMaker.getViewer() : null;
	}

	/**
	 * Rebuilds the parts for the current input page of the editor.
	 */
	void update() {
		Preconditions.checkState(!fDisposed, "Disposed");
		if (fControl == null || fControl.isDisposed()) {
			return;
		}
		// Old parts and holders go first, so parts are not piled up across updates.
		disposeParts();

		final IGenericPanelLike page = conf.layoutViewerEditorPart.getInputPage();
		final IFile modelFile = conf.layoutViewerEditorPart.getWebProjectEditor().getModelFile();
		// With no model file there is no project, the makers are not asked and fParts stays empty.
		final IProject project = modelFile != null ? modelFile.getProject() : null;
		// A viewer group is always shown; any other group only when the makers' result asks for
		// it, so with no page it is hidden.
		boolean toBeShown = fViewerMaker != null;
		if (page != null && project != null) {
			final IGridContainerLocationPartsMakers.Result result = fMakers.fillParts(page, project, fParts, this);
			toBeShown |= result.toBeShown;
		}
		if (vertical) {
			sortVertically(fParts);
		}

		// Each holder is added to fHolders in fParts order, keeping the indexes aligned; holders
		// stretch horizontally only in vertical groups, and a part's control exists before its
		// update.
		for (AbstractGridContainerLocationPart<?> part : fParts) {
			final Composite holder = new Composite(fPartsPanel, SWT.NONE);
			holder.setFont(fPartsPanel.getFont());
			holder.setBackground(fPartsPanel.getBackground());
			GridLayoutFactory.fillDefaults().applyTo(holder);
			GridDataFactory.fillDefaults().grab(vertical, false).applyTo(holder);
			fHolders.add(holder);
			part.createControl(holder);
			part.update();
		}
		if (fViewerMaker != null) {
			placeViewer();
		}

		// One column per part: three parts give three columns, one row of tiles; Math.max keeps
		// one column when there are no parts.
		if (fViewerMaker == null) {
			GridLayoutFactory.fillDefaults().numColumns(Math.max(1, fParts.size())).spacing(0, 0)
					.applyTo(fPartsPanel);
		}
		// Visibility is set before relayout, so a hidden group is already excluded when the parent
		// is laid out.
		setVisible(toBeShown);
		relayout();
	}

	/**
	 * Top locations first, bottom locations last, the others in between in their order.
	 */
	private static void sortVertically(List<AbstractGridContainerLocationPart<?>> parts) {
		// A stable three-way split: [BOTTOM a, other b, TOP c, TOP d] becomes [c, d, b, a]; parts
		// with any other or null position go in the middle.
		final List<AbstractGridContainerLocationPart<?>> top = Lists.newArrayList();
		final List<AbstractGridContainerLocationPart<?>> middle = Lists.newArrayList();
		final List<AbstractGridContainerLocationPart<?>> bottom = Lists.newArrayList();
		for (AbstractGridContainerLocationPart<?> part : parts) {
			final IdePosition position = part.getIdePosition();
			if (IdePosition.TOP == position) {
				top.add(part);
			} else if (IdePosition.BOTTOM == position) {
				bottom.add(part);
			} else {
				middle.add(part);
			}
		}
		parts.clear();
		parts.addAll(top);
		parts.addAll(middle);
		parts.addAll(bottom);
	}

	/**
	 * The viewer goes right below the part showing its contents (that part is collapsed), else
	 * below the top locations.
	 */
	private void placeViewer() {
		final Control viewerPanel = fViewerMaker.getControlPanel();
		// Nothing to move while the viewer maker has no live panel.
		if (viewerPanel == null || viewerPanel.isDisposed()) {
			return;
		}
		Composite above = null;
		// The first part referencing the current contents wins and ends the scan; otherwise above
		// ends as the last TOP part, e.g. [TOP a, TOP b, other c] puts the viewer below b.
		for (int i = 0; i < fParts.size(); i++) {
			final AbstractGridContainerLocationPart<?> part = fParts.get(i);
			if (part.isReferencingCurrentContents()) {
				above = fHolders.get(i);
				break;
			}
			if (IdePosition.TOP == part.getIdePosition()) {
				above = fHolders.get(i);
			}
		}
		if (above != null) {
			viewerPanel.moveBelow(above);
		} else {
			// With no anchor, moveAbove(null) makes the viewer panel the first of its siblings.
			viewerPanel.moveAbove(null);
		}
	}

	private void setVisible(boolean visible) {
		final Object layoutData = fControl.getLayoutData();
		// exclude keeps a hidden group from taking room in a parent GridLayout; other layout data
		// is left alone.
		if (layoutData instanceof org.eclipse.swt.layout.GridData) {
			((org.eclipse.swt.layout.GridData) layoutData).exclude = !visible;
		}
		fControl.setVisible(visible);
	}

	private void relayout() {
		if (fScrolled != null) {
			// The panel's natural size becomes the scroller's minimum, so the scroll bar appears
			// only when the tiles are wider than the view.
			final Point size = fPartsPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			fScrolled.setMinSize(size);
		}
		final Composite parent = fControl.getParent();
		if (parent != null) {
			parent.layout(true, true);
		}
	}

	/**
	 * Opens the section of a collapsible group.
	 */
	void ensureOpened() {
		if (fSection != null && !fSection.isDisposed() && !fSection.isExpanded()) {
			fSection.setExpanded(true);
			relayout();
		}
	}

	/**
	 * Edit parts are replaced by their models and non-element entries dropped; a non-structured
	 * selection yields an empty set, which every part still receives.
	 */
	void handleSelectionChanged(ISelection selection) {
		if (fControl == null || fControl.isDisposed()) {
			return;
		}
		final Set<IMFElement> elements = Sets.newHashSet();
		if (selection instanceof IStructuredSelection) {
			for (Object each : ((IStructuredSelection) selection).toList()) {
				final Object model = each instanceof EditPart ? ((EditPart) each).getModel() : each;
				if (model instanceof IMFElement) {
					elements.add((IMFElement) model);
				}
			}
		}
		for (AbstractGridContainerLocationPart<?> part : fParts) {
			part.handleSelectionChanged(elements);
		}
	}

	/**
	 * A drop of the selected grid items on a part: its command, if any, is executed.
	 */
	void notifyMouseReleaseAt(int button, Point displayMouseLocation) {
		// Only a left-button release counts as a drop.
		if (button != 1) {
			return;
		}
		final Command command = getCommandAt(displayMouseLocation);
		if (command != null && command.canExecute()) {
			// Executing through the shared command stack puts the change on the editor's undo
			// history.
			conf.getCommandStack().execute(command);
		}
	}

	/**
	 * @return the cursor for a drag over one of the parts, <code>null</code> when over none.
	 */
	Cursor notifyDragInProgressAt(Control ctrl, Point displayMouseLocation) {
		// Null lets the caller keep its own cursor; over a part the cursor shows whether the drop
		// would run.
		final AbstractGridContainerLocationPart<?> part = getPartAt(displayMouseLocation);
		if (part == null) {
			return null;
		}
		final Command command = getCommandAt(displayMouseLocation);
		return command != null && command.canExecute() ? SharedCursors.CURSOR_TREE_ADD : SharedCursors.NO;
	}

	private AbstractGridContainerLocationPart<?> getPartAt(Point displayMouseLocation) {
		// A hidden group matches no point.
		if (fControl == null || fControl.isDisposed() || !fControl.isVisible()) {
			return null;
		}
		for (AbstractGridContainerLocationPart<?> part : fParts) {
			final Control panel = part.getControlPanel();
			// Parts are tried in fParts order, and the first visible one containing the point is
			// used.
			if (panel != null && !panel.isDisposed() && panel.isVisible() && part.isInside(displayMouseLocation)) {
				return part;
			}
		}
		return null;
	}

	private Command getCommandAt(Point displayMouseLocation) {
		final AbstractGridContainerLocationPart<?> part = getPartAt(displayMouseLocation);
		if (part == null) {
			return null;
		}
		// The command is always built from the selection of the configuration's grid viewer,
		// whichever group receives the drop; selected parts that are not graphical are left out.
		final MFScrollingGraphicalViewer viewer = conf.getGridGraphicalViewer();
		final Collection<GraphicalEditPart> selectedParts = Lists.newArrayList();
		for (Object each : viewer.getSelectedEditParts()) {
			if (each instanceof GraphicalEditPart) {
				selectedParts.add((GraphicalEditPart) each);
			}
		}
		return part.getCommand(displayMouseLocation, selectedParts, viewer);
	}

	private void disposeParts() {
		for (AbstractGridContainerLocationPart<?> part : fParts) {
			// Each part is disposed in its own try, so one failure is logged and the remaining
			// parts are still disposed.
			try {
				part.dispose();
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		fParts.clear();
		for (Composite holder : fHolders) {
			// Holders already gone, for example with a disposed parent, are skipped.
			if (!holder.isDisposed()) {
				holder.dispose();
			}
		}
		fHolders.clear();
	}

	void dispose() {
		if (fDisposed) {
			return;
		}
		// The finally marks the group disposed even if disposal throws, so a second call returns
		// at once.
		try {
			disposeParts();
			if (fControl != null && !fControl.isDisposed()) {
				fControl.dispose();
			}
		} finally {
			fDisposed = true;
		}
	}
}
