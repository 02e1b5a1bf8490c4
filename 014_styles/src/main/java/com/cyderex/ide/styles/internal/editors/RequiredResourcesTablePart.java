/*
 * Shows the required resources of a resource model in a one-column, multi-select, sorted table,
 * and reports each selection change to registered listeners. doUpdate takes the rows and the
 * enabled state from the owning RequiredResourcesPart. That owner also supplies the contextual
 * model and the page's label provider used to draw each row's icon. A row's icon reflects whether
 * style markers on the project's Layout.xml match that requirement. selectedRequiredResources
 * selects rows from a space-separated name list. Every selection change, including the empty one
 * at control creation, becomes a SelectionChangedEvent sent to a snapshot of the listener list.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.internal.core.resources.StyleMarker;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class RequiredResourcesTablePart extends AbstractResourcePart {
	/**
	 * Owner that supplies the row collection, the enabled flag, the contextual model and the
	 * resources page used for icons.
	 */
	private final RequiredResourcesPart fRequiredResourcesPart;
	/**
	 * Created in createControlPanel and null before it, which is why getSelection and
	 * selectedRequiredResources check it first.
	 */
	private TableViewer fViewer;

	RequiredResourcesTablePart(RequiredResourcesPart requiredResourcesPart) {
		fRequiredResourcesPart = requiredResourcesPart;
	}

	@Override
	Composite createControlPanel(Composite parent, FormToolkit toolkit) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(panel);
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);

		fViewer = new TableViewer(panel, //
				SWT.FULL_SELECTION //
						| SWT.MULTI //
						| SWT.BORDER //
						| SWT.V_SCROLL //
						| SWT.H_SCROLL);
		_LabelProvider labelProvider = new _LabelProvider();
		fViewer.setLabelProvider(labelProvider);
		fViewer.setContentProvider(new ArrayContentProvider());
		// The comparator orders rows by their label text, ignoring case, so "alpha" sorts before
		// "Beta".
		fViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		// Fires for user clicks and for setSelection in selectedRequiredResources alike, so both
		// reach the listeners through notifySelection.
		fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final org.eclipse.jface.viewers.SelectionChangedEvent event) {
				notifySelection();
			}
		});
		final Table table = fViewer.getTable();
		// A height hint of four character rows keeps the table compact, and the vertical scroll
		// bar handles longer lists; only the width grows with the panel.
		GridDataFactory
				.fillDefaults()
				.grab(true, false)
				.hint(SWT.DEFAULT, DialogUtils.convertHeightInCharsToPixels(table, 4))
				.applyTo(table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		/*
		 * Single column, resized along with the table to cover its width.
		 */
		final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setResizable(false);
		column.setMoveable(false);
		// Keeps the single column's width tied to the table's width as the table is resized.
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlMoved(ControlEvent e) {

				super.controlResized(e);
			}

			@Override
			public void controlResized(final ControlEvent e) {
				try {
					// The column gets the table width minus 30 pixels, but never less than 20: a
					// 200-pixel table gives 170, and a 40-pixel table gives 20.
					column.setWidth(Math.max(table.getBounds().width - 30, 20));
				} catch (final Throwable exception) {
					Logs.logError(exception, StylesPlugin.getDefault().getBundle());
				}
			}
		});

		// Sends an initial event before any input is set, so listeners receive an empty selection
		// right away.
		notifySelection();
		
		return panel;
	}

	@Override
	void doDispose() {
		// Clearing the list stops events from reaching listeners after disposal.
		this.requiredTableSelectionListeners.clear();
	}

	@Override
	void doUpdate() {
		// ArrayContentProvider turns each element of the owner's collection into a row.
		fViewer.setInput(fRequiredResourcesPart.getRequiredResourceCollection());
		fViewer.getControl().setEnabled(fRequiredResourcesPart.isEnabled());
	}

	/**
	 * The colour methods return null, so rows use the table's default colours; text and image use
	 * the single column only.
	 */
	private class _LabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		@Override
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Rows that are not RequiredResource get no image.
			if (!(element instanceof RequiredResource)) {
				return null;
			}
			ResourceModel resourceModel = fRequiredResourcesPart.getContextualResourceModel();

			RequiredResource requiredResource = (RequiredResource) element;

			// The icon is built from the included resource with the required name, plus the error
			// flag computed by hasError for that name.
			ResourceModel referencedResourceModel = fRequiredResourcesPart.fResourcesPage.getResourcesModel()
					.getIncludedResourceByName(requiredResource.name);

			ResourceModelLabelProvider resourceModelLabelProvider = fRequiredResourcesPart.fResourcesPage
					.getResourceModelLabelProvider();

			return resourceModelLabelProvider.getResourceModelImage(referencedResourceModel,
					hasError(resourceModel, requiredResource.name));
		}

		/**
		 * Returns true only when at least one style marker on the project's Layout.xml matches the
		 * required name. When the contextual model has a non-empty name, the marker must also
		 * match that name. A missing project or any thrown error yields false, and errors are
		 * logged, so drawing an icon cannot fail.
		 */
		private boolean hasError(ResourceModel resourceModel, String requiredResourceName) {
			try {
				IProject prj = fRequiredResourcesPart.fResourcesPage.getStyleProject().getProject();
				if (prj == null) {
					return false;
				}
				Predicate<IMarker> predicate = StyleMarker.getRequiredResourceNamePredicate(requiredResourceName);
				// Without this narrowing, a marker left by any resource that requires the same
				// name would mark this row as well.
				if (resourceModel != null && !Strings.isNullOrEmpty(resourceModel.name)) {
					predicate = Predicates.and(predicate, StyleMarker.getResourceNamePredicate(resourceModel.name));
				}

				IFile file = prj.getFile("Layout.xml");

				if (!StyleMarker.getResourceTypeMarkers(file, predicate).iterator().hasNext()) {
					return false;
				} else {
					return true;
				}
			} catch (Throwable e) {
				Logs.logError(e, StylesPlugin.getDefault().getBundle());
				return false;
			}
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof RequiredResource)) {
				return null;
			}
			RequiredResource requiredResource = (RequiredResource) element;
			String ver;
			// With versions, name "core", minVer "1.0" and maxVer "2.0" give "core (1.0-2.0)". An
			// empty maxVer gives "core (1.0)". Without versions the label is just "core".
			if (requiredResource.hasVers) {
				String label = requiredResource.minVer;
				if (!Strings.isNullOrEmpty(requiredResource.maxVer)) {
					label += "-" + requiredResource.maxVer;
				}
				ver = requiredResource.name + " (" + label + ")";
			} else {
				ver = requiredResource.name;
			}
			return ver;
		}

		/**
		 * The table has one column, so the plain label methods delegate to column 0.
		 */
		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}
	}

	/**
	 * Selects the rows whose names appear in the given list and scrolls them into view. Null,
	 * empty text, or a missing or disposed viewer leaves the selection unchanged. Repeated names
	 * collapse into one, because the names go into a set.
	 */
	void selectedRequiredResources(String requiredResourceNames) {
		if (Strings.isNullOrEmpty(requiredResourceNames)) {
			return;
		}
		if (fViewer == null || fViewer.getControl().isDisposed()) {
			return;
		}
		// requiredResourceNames is a space-separated list of names
		Set<String> requiredNames = Sets.newHashSet(Splitter.on(' ').omitEmptyStrings().split(requiredResourceNames));
		List<RequiredResource> newSelection = Lists.newArrayList();
		@SuppressWarnings("unchecked")
		Collection<RequiredResource> input = (Collection<RequiredResource>) fViewer.getInput();
		for (RequiredResource requiredResource : input) {
			if (requiredNames.contains(requiredResource.name)) {
				newSelection.add(requiredResource);
			}
		}
		
		// This fires the viewer's selection listener, so registered listeners are notified of the
		// new selection.
		fViewer.setSelection(new StructuredSelection(newSelection), true);

		// Is the selection OK?
		Set<String> selectedNames = Sets.newHashSet();
		for (RequiredResource requiredResource : getSelection()) {
			selectedNames.add(requiredResource.name);
		}
		// Names with no matching row are reported. For example, "a b c" with no row named c
		// selects a and b and logs "a b" instead of "a b c". Both lists are sorted so the two can
		// be compared.
		if (!requiredNames.equals(selectedNames)) {
			Logs.logError("Wrong selection:\n" + Joiner.on(' ').join(Collections3.getSorted(selectedNames))
					+ "\ninstead of\n" + Joiner.on(' ').join(Collections3.getSorted(requiredNames)));
		}
	}
	
	/**
	 * Fixed snapshot of one selection change: the creation time in milliseconds and the selected
	 * set; its text form is built on first use and cached.
	 */
	public static final class SelectionChangedEvent {
		public final long time;
		@Nullable
		public final Set<RequiredResource> selectedRequiredResources;
		
		private String asString;

		private SelectionChangedEvent(Set<RequiredResource> selectedRequiredResources) {
			this.time = System.currentTimeMillis();
			// A null set throws NullPointerException here; notifySelection always passes
			// getSelection's result, which is never null.
			this.selectedRequiredResources = Preconditions.checkNotNull(selectedRequiredResources);
		}

		private String computeAsString() {
			return getClass().getSimpleName() //
					+ " {" //
					+ "time=" + time //
					+ " resources=" + selectedRequiredResources //
					+ "}";
		}

		@Override
		public String toString() {
			if (this.asString == null) {
				this.asString = computeAsString();
			}
			if (this.asString == null) {
				this.asString = super.toString();
			}
			return this.asString;
		}
	}

	public interface IRequiredTableSelectionListener {
		/**
		 * Called when the selection of the required resources table changes.
		 */
		void selectionChanged(SelectionChangedEvent event);
	}

	/**
	 * Adds a IRequiredTableSelectionListener; null or already added listeners are ignored.
	 */
	public final void addRequiredTableSelectionListener(IRequiredTableSelectionListener listener) {
		if (this.requiredTableSelectionListeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (this.requiredTableSelectionListeners.contains(listener)) {
			return;
		}

		this.requiredTableSelectionListeners.add(listener);
	}

	/**
	 * Removing null or an unregistered listener does nothing.
	 */
	public final void removeRequiredTableSelectionListener(IRequiredTableSelectionListener listener) {
		if (this.requiredTableSelectionListeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (!this.requiredTableSelectionListeners.contains(listener)) {
			return;
		}

		this.requiredTableSelectionListeners.remove(listener);
	}

	private final void notifySelectionChanged(SelectionChangedEvent event) {
		// Iterating over a copy lets a listener add or remove listeners while being notified. A
		// listener that throws is logged, and the remaining listeners still run.
		for (IRequiredTableSelectionListener l : Lists.newArrayList(this.requiredTableSelectionListeners)) {
			try {
				l.selectionChanged(event);
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
			}
		}
	}

	private final void notifySelection() {
		final Set<RequiredResource> selectedRequiredResources = getSelection();
		final SelectionChangedEvent event = new SelectionChangedEvent(selectedRequiredResources);
		notifySelectionChanged(event);
	}

	/**
	 * Returns a new set each call, empty when the viewer is missing or disposed; the cast holds as
	 * long as the input contains only RequiredResource elements.
	 */
	private Set<RequiredResource> getSelection() {
		final Set<RequiredResource> selectedRequiredResources = Sets.newHashSet();
		if (fViewer == null || fViewer.getControl().isDisposed()) {
			return selectedRequiredResources;
		}
		final IStructuredSelection structuredSelection = Selections.toStructuredSelection(fViewer.getSelection());
		for (final Iterator<?> iter = structuredSelection.iterator(); iter.hasNext();) {
			selectedRequiredResources.add((RequiredResource) iter.next());
		}
		
		return selectedRequiredResources;
	}

	/**
	 * Set at construction and never reassigned, so it is never null; listeners are kept in
	 * registration order.
	 */
	private final List<IRequiredTableSelectionListener> requiredTableSelectionListeners = Lists.newArrayList();
}
