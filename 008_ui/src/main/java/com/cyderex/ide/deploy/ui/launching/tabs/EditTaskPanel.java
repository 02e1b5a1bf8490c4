/*
 * Builds the SWT editor for a single deployment task. The constructor creates one Card per
 * available DeploymentTaskType and fills it with one PropertyRow subclass per property of that
 * type. The cards are stacked with StackLayoutHelper, and an empty card sits at index 0. setTask
 * stores the task, turns to that type's card, refreshes every row (validation decoration plus
 * controls) and then sets editability. Every row edit writes through task.setValue, refreshes the
 * whole card and notifies taskChangeManager. The rows share the current task field and the
 * builder, which is used for validation and for the model file; nested helpers provide the Ant
 * target lookup, the database model and a workspace file chooser.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.CheckedListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.CheckedTreeSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.viewers.StaticTreeContentProvider;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.deploy.core.AntProperty;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.PathWithVariablesDialog;
import com.cyderex.ide.ui.explorer.views.WRExplorerComparator;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.ant.core.TargetInfo;
import org.eclipse.ant.internal.ui.AntImageDescriptor;
import org.eclipse.ant.internal.ui.AntUIImages;
import org.eclipse.ant.internal.ui.preferences.AddPropertyDialog;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A bordered Composite whose only layout is the card stack. It owns a FormToolkit that is used
 * solely for its title and border colors and is disposed together with the panel.
 */
final class EditTaskPanel extends Composite {

	/**
	 * Height hint base for single-line controls. The Encrypt checkbox of password rows uses
	 * ROW_HEIGHT - 2, which is 20 pixels.
	 */
	static final int ROW_HEIGHT = 22;

	/**
	 * Supplies property validation, the configuration type that decides whether a task type is
	 * implicit, and the model file whose project resolves Ant build files.
	 */
	private final DefaultDeployTaskBuilder builder;

	/**
	 * Task being edited, or null while the empty card is shown. Rows read it through getTask
	 * without null checks, so refresh returns early on null and row controls are only driven while
	 * a task is set.
	 */
	private DefaultDeployTaskBuilder.AbstractTask task;

	/**
	 * Holds the cards in creation order. Index 0 is the empty card, which setTask also uses as its
	 * fallback.
	 */
	private final StackLayoutHelper stackLayoutHelper;

	/**
	 * One card per type returned by getAvailableTypes. Any other type has no entry, so setTask
	 * looks up a null card and refresh returns without work.
	 */
	private final Map<DeploymentTaskType, Card> typeCardMap = Maps.newHashMap();

	private final FormToolkit formToolkit;

	/**
	 * Package-visible so enclosing code can listen. Every row's setValue variant sends a
	 * SingleTaskChangeEvent for the current task after refreshing the card.
	 */
	final TaskChangeManager taskChangeManager = new TaskChangeManager();

	/**
	 * Gives the web project, its database owner projects and their databases. The database,
	 * sub-project and folder rows use it without further null checks.
	 */
	private final WebProjectPropertiesProvider webProjectPropertiesProvider;

	EditTaskPanel(Composite parent, DefaultDeployTaskBuilder helper,
			WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(parent, SWT.BORDER);

		this.webProjectPropertiesProvider = webProjectPropertiesProvider;
		// Fails fast with a NullPointerException before any card is built, since several rows
		// dereference this provider later.
		Preconditions.checkNotNull(this.webProjectPropertiesProvider);

		formToolkit = new FormToolkit(parent.getDisplay());

		this.builder = helper;

		// Created before any typed card so that it lands at stack index 0.
		Card emptyCard = new Card(this);

		List<Composite> cards = Lists.<Composite> newArrayList();
		cards.add(emptyCard);
		// Builds one card per available type. Property rows add their widgets to the card's
		// four-column grid in the order of type.getProperties(), and that order is also the
		// drawing order of the separator lines.
		for (DeploymentTaskType type : DeploymentTaskType.getAvailableTypes()) {
			// Property panel
			Card card = new Card(this);
			for (DeploymentTaskType.Property property : type.getProperties()) {
				try {
					// Dispatch compares exact runtime classes, so a subclass of, say,
					// StringProperty matches none of these branches and ends in the warning below.
					// Only SectionFilterProperty is tested with instanceof, so its subclasses are
					// accepted too.
					Class<? extends DeploymentTaskType.Property> propertyClass = property
							.getClass();
					// A row registers itself on the card inside the PropertyRow constructor. This
					// local is kept only for the null check that follows.
					PropertyRow propertyRow = null;
					if (propertyClass == DeploymentTaskType.BooleanProperty.class) {
						propertyRow = new BooleanPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.StringProperty.class) {
						propertyRow = new StringPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.PasswordProperty.class) {
						propertyRow = new PasswordPropertyRow(card,
								(DeploymentTaskType.PasswordProperty) property);
					} else if (propertyClass == DeploymentTaskType.HiddenProperty.class) {
						// nothing to do, no GUI controls for hidden property
						continue;
					} else if (propertyClass == DeploymentTaskType.FileProperty.class) {
						// FilePropertyRow takes any AbstractFileProperty. AntBuildFilePropertyRow
						// further down is a FilePropertyRow subclass with a workspace chooser
						// instead of the native file dialog.
						propertyRow = new FilePropertyRow(
								card,
								(DeploymentTaskType.FileProperty) property);
					} else if (propertyClass == DeploymentTaskType.DirectoryProperty.class) {
						propertyRow = new DirectoryPropertyRow(
								card,
								(DeploymentTaskType.DirectoryProperty) property);
					} else if (propertyClass == DeploymentTaskType.AntBuildFileProperty.class) {
						propertyRow = new AntBuildFilePropertyRow(
								card,
								(DeploymentTaskType.AntBuildFileProperty) property);
					} else if (propertyClass == DeploymentTaskType.AntTargetProperty.class) {
						propertyRow = new AntTargetPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.AntPropertiesProperty.class) {
						propertyRow = new AntPropertiesPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.EnterpriseSubProjectsPropertiesProperty.class) {
						propertyRow = new EnterpriseSubProjectsPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.DatabasesProperty.class) {
						propertyRow = new DatabasesPropertyRow(card,
								(DeploymentTaskType.DatabasesProperty) property);
					} else if (propertyClass == DeploymentTaskType.WebContentFoldersPropertiesProperty.class) {
						propertyRow = new WebContentFoldersPropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.DocumentFormatProperty.class) {
						propertyRow = new DocumentFormatPropertyRow(
								card,
								(DeploymentTaskType.DocumentFormatProperty) property);
					} else if (propertyClass == DeploymentTaskType.DocumentXPathContentProperty.class) {
						propertyRow = new DocumentXPathContentPropertyRow(
								card,
								(DeploymentTaskType.DocumentXPathContentProperty) property);
					} else if (propertyClass == DeploymentTaskType.TitleProperty.class) {
						propertyRow = new TitlePropertyRow(card, property);
					} else if (propertyClass == DeploymentTaskType.DiagramFormatProperty.class) {
						propertyRow = new DiagramFormatPropertyRow(
								card,
								(DeploymentTaskType.DiagramFormatProperty) property);
					} else if (propertyClass == DeploymentTaskType.DiagramWidthProperty.class) {
						propertyRow = new DiagramWidthPropertyRow(
								card,
								(DeploymentTaskType.DiagramWidthProperty) property);
					} else if (property instanceof DeploymentTaskType.SectionFilterProperty) {
						propertyRow = new SectionFilterPropertyRow(
								card,
								(DeploymentTaskType.SectionFilterProperty) property);
					}
					// No branch matched. A warning is logged and the card is built without
					// controls for this property.
					if (propertyRow == null) {
						Logs.logWarning(
								null,
								"Could not create the property row for the following property "
										+ propertyClass, DeployUI.getDefault()
										.getBundle());
					}
				} catch (Throwable e) {
					// A failing row constructor is logged and the loop moves on to the next
					// property, so one broken property does not stop the rest of the card from
					// being built.
					Logs.logError(e, e.getLocalizedMessage(), DeployUI
							.getDefault().getBundle());
				}
			}
			typeCardMap.put(type, card);
			cards.add(card);
		}
		// The array order fixes the card indices: the empty card first, then the typed cards in
		// getAvailableTypes order.
		stackLayoutHelper = new StackLayoutHelper(
				cards.toArray(new Composite[0]));
		// Nothing is selected at construction, so the empty card is shown.
		stackLayoutHelper.turnCard(0);
	}

	@Override
	public void dispose() {
		// The children are disposed first, then the toolkit whose colors their paint listeners and
		// labels use.
		super.dispose();
		formToolkit.dispose();
	}

	/**
	 * Shows the card for the given task. A null task, or any failure while turning or refreshing,
	 * leaves the empty card visible, and the failure is logged. The finally block always sets
	 * editability on whichever card ends up active.
	 */
	public void setTask(DefaultDeployTaskBuilder.AbstractTask task) {
		this.task = task;

		try {
			if (task != null) {
				try {
					Card card = typeCardMap.get(task.getType());
					// Must come before refresh so the rows being refreshed are the ones on the
					// visible card.
					stackLayoutHelper.turnCard(card);
					refresh();
				} catch (Throwable e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI
							.getDefault().getBundle());
					stackLayoutHelper.turnCard(0);
				}
			} else {
				stackLayoutHelper.turnCard(0);
			}
		} finally {
			// Runs after refresh, so rows that compute a forced-disabled state in doRefreshRow
			// already have it when setEditable reaches doSetEnabled. A null task, or a type the
			// configuration marks implicit, makes the card read-only. The empty card has no rows,
			// so the call does nothing there.
			Card activeCard = (Card) stackLayoutHelper.getActiveCard();
			if (activeCard == null)
				return;
			activeCard.setEditable(getTask() != null
					&& !builder.confType.isImplicit(getTask().getType()));
		}
	}

	private DefaultDeployTaskBuilder.AbstractTask getTask() {
		return task;
	}

	/**
	 * Form title color, used for property labels and titles.
	 */
	private Color getPropertyForegroundColor() {
		return formToolkit.getColors().getColor(IFormColors.TITLE);
	}

	/**
	 * Form border color, used for the grid separator lines drawn by the paint listeners.
	 */
	private Color getPropertyBorderColor() {
		return formToolkit.getColors().getColor(IFormColors.BORDER);
	}

	/**
	 * Revalidates and redraws every row on the current task's card, not just the row that changed.
	 * Rows depend on one another: format-dependent rows read the document format attribute and the
	 * Ant target row reads the build file attribute. Each row failure is logged separately so the
	 * remaining rows still refresh.
	 */
	private void refresh() {
		if (task == null) {
			return;
		}
		Card card = typeCardMap.get(task.getType());
		if (card == null) {
			return;
		}
		for (PropertyRow propertyRow : card.getPropertyRows()) {
			try {
				propertyRow.refreshRow();
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}
	}

	// we use a Card to group different Rows together
	private final class Card extends Composite {

		/**
		 * Rows in creation order, which matches their order in the grid. The paint listener relies
		 * on this to place a line under each row.
		 */
		private final List<PropertyRow> propertyRows = Lists.newArrayList();

		public Card(Composite parent) {
			super(parent, SWT.NONE);
			setFont(parent.getFont());

			// Four columns: the label, the decoration label, and two cells for the control, or a
			// text plus its "..." button. Rows without a label widen their control to fill the
			// first two cells.
			final GridLayout cardLayout = new GridLayout(4, false);
			cardLayout.marginWidth = 0;
			cardLayout.marginHeight = 0;
			cardLayout.horizontalSpacing = 1;
			cardLayout.verticalSpacing = 0;
			setLayout(cardLayout);

			setBackground(SystemColor.LIST_BACKGROUND.get());
			// Draws a horizontal line under each row and one vertical line after the widest label.
			// Cards without rows, such as the empty card, draw nothing.
			addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					if (propertyRows.isEmpty()) {
						return;
					}
					final GC gc = e.gc;
					gc.setForeground(getPropertyBorderColor());
					final Rectangle cardBounds = Card.this.getBounds();
					// Starts at minus the vertical spacing so the first line lands exactly at the
					// first row's height. For rows 24 and 30 high with spacing 0, lines are drawn
					// at y=24 and y=54, and the vertical line runs from 0 to 54.
					int y = 0 - cardLayout.verticalSpacing;
					int labelWidth = 0;
					for (PropertyRow propertyRow : propertyRows) {
						final Rectangle controlBounds = propertyRow
								.getControlBounds();
						final Rectangle labelBounds = propertyRow
								.getLabelBounds();
						final int h = Math.max(labelBounds.height,
								controlBounds.height);
						y = y + h + cardLayout.verticalSpacing;
						gc.drawLine(0, y, cardBounds.width, y);
						// Label-less rows report width 0, so they never move the vertical line.
						labelWidth = Math.max(labelWidth, labelBounds.width);
					}
					// When no row has a label, no vertical separator is drawn.
					if (labelWidth > 0) {
						gc.drawLine(labelWidth, 0, labelWidth, y);
					}
				}
			});
		}

		/**
		 * Rows whose property cannot be validated stay enabled even on read-only cards. Only
		 * validatable properties follow the card's editable flag.
		 */
		final void setEditable(boolean isEditable) {
			for (PropertyRow row : getPropertyRows()) {
				if (row.property.canBeValidated) {
					row.setEnabled(isEditable);
				} else {
					row.setEnabled(true);
				}
			}
		}

		/**
		 * Called only from the PropertyRow constructor, before the subclass has created its
		 * controls.
		 */
		void addPropertyRow(PropertyRow propertyRow) {
			propertyRows.add(propertyRow);
		}

		/**
		 * A read-only view, so callers cannot add or remove rows.
		 */
		public List<PropertyRow> getPropertyRows() {
			return Collections.unmodifiableList(propertyRows);
		}

	}

	/**
	 * Base row: an optional label, a zero-width decoration label reserving DECORATION_WIDTH
	 * pixels, and a ControlDecoration that shows the validation status. Subclasses put their
	 * controls in the remaining grid cells and implement enabling, refreshing and the bounds the
	 * card's paint listener measures.
	 */
	private abstract class PropertyRow {

		protected static final int DECORATION_WIDTH = 10;

		public final DeploymentTaskType.Property property;

		public final Card card;

		private final Label label;

		private final Label decorationLabel;

		private final ControlDecoration decoration;

		/**
		 * Registers with the card first, so the row is listed even before the subclass has created
		 * its controls.
		 */
		PropertyRow(Card card, DeploymentTaskType.Property property) {
			this.card = card;
			card.addPropertyRow(this);
			this.property = property;

			if (Strings.isNullOrEmpty(property.label)) {
				// A property with no label gets no decoration, and the decoration is the only
				// place validation status appears. Such a property must therefore not be
				// validatable, otherwise an IllegalStateException is thrown.
				Preconditions.checkState(!property.canBeValidated);
				label = null;
				decorationLabel = null;
				decoration = null;
			} else {
				label = new Label(card, SWT.NONE);
				label.setText(property.label);
				GridData gd;
				gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
				gd.horizontalIndent = 6;
				label.setLayoutData(gd);
				label.setForeground(getPropertyForegroundColor());
				label.setBackground(card.getBackground());
				label.setEnabled(true);
				decorationLabel = new Label(card, SWT.NONE);
				decorationLabel.setBackground(card.getBackground());
				gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
				gd.horizontalIndent = DECORATION_WIDTH; // reserve space for label decoration
				gd.widthHint = 0;
				// Together with the 10-pixel indent, this gives every labelled row a minimum
				// height of 24 pixels and space for the decoration image.
				gd.heightHint = 24;
				decorationLabel.setLayoutData(gd);
				decoration = new ControlDecoration(decorationLabel,
						SWT.TOP | SWT.LEFT);
			}
		}

		protected final Shell getShell() {
			return card.getShell();
		}

		/**
		 * Enables the label before the controls. Format-dependent rows override doSetEnabled and
		 * set the label again with their own result.
		 */
		final void setEnabled(boolean isEnabled) {
			doSetEnabledLabel(isEnabled);
			doSetEnabled(isEnabled);
		}

		final void doSetEnabledLabel(boolean isEnabled) {
			if (label != null) {
				label.setEnabled(isEnabled);
			}
		}

		abstract void doSetEnabled(boolean isEnabled);

		/**
		 * Rows without a decoration skip validation and only refresh their controls. Otherwise the
		 * builder validates this property against the current task and the decoration reflects the
		 * returned status.
		 */
		public final void refreshRow() {
			if (decoration != null) {
				IStatus status = validate();
				ControlDecorations.update(decoration, status);
			}
			doRefreshRow();
		}

		private IStatus validate() {
			return builder.validate(property, getTask());
		}

		public abstract void doRefreshRow();

		public abstract Rectangle getControlBounds();

		/**
		 * Width covers the whole label column: the label, the decoration label, the reserved
		 * decoration width, the label indent and three grid spacings. Example: label 80,
		 * decoration label 0, reserve 10, indent 6, spacing 1 gives 80+0+10+6+3 = 99. Label-less
		 * rows return a zero-size rectangle.
		 */
		public final Rectangle getLabelBounds() {
			if (label == null) {
				final Rectangle rect = card.getBounds();
				rect.height = rect.width = 0;
				return rect;
			}
			final int hSpacing = ((GridLayout) label.getParent().getLayout()).horizontalSpacing;
			Rectangle labelBounds = label.getBounds();
			Rectangle decorationLabelBounds = decorationLabel.getBounds();
			labelBounds.width += decorationLabelBounds.width;
			labelBounds.width += DECORATION_WIDTH;
			labelBounds.width += ((GridData) label.getLayoutData()).horizontalIndent;
			labelBounds.width += hSpacing * 3;
			// Decoration labels have a 24-pixel height hint, so a labelled row is measured at
			// least that tall.
			labelBounds.height = Math.max(labelBounds.height,
					decorationLabelBounds.height);
			return labelBounds;
		}
	}

	/**
	 * Section header spanning all four columns in a 40-pixel pane. A line is drawn across the top,
	 * the title text is bottom-aligned, and the row holds no task value to refresh.
	 */
	private final class TitlePropertyRow extends PropertyRow {

		private final Label title;

		TitlePropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);

			final Composite pane = new Composite(card, SWT.NONE);
			pane.setFont(pane.getParent().getFont());
			pane.setBackground(card.getBackground());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, false).hint(SWT.DEFAULT, 40).span(4, 1)
					.applyTo(pane);
			GridLayoutFactory.swtDefaults().margins(0, 4).applyTo(pane);
			pane.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					final GC gc = e.gc;
					gc.setForeground(getPropertyBorderColor());
					// Uses the whole panel's width, not the pane's, so the line reaches the panel
					// edge.
					final Rectangle cardBounds = EditTaskPanel.this.getBounds();
					gc.drawLine(0, 0, cardBounds.width, 0);
				}
			});

			title = new Label(pane, SWT.NONE);
			title.setText(((DeploymentTaskType.TitleProperty) property).title);
			title.setForeground(getPropertyForegroundColor());
			title.setBackground(pane.getBackground());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.END)
					.grab(true, true).indent(2, 0).applyTo(title);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			title.setEnabled(isEnabled);
		}

		@Override
		public final void doRefreshRow() {
			// nothing to do
		}

		@Override
		public Rectangle getControlBounds() {
			return title.getParent().getBounds();
		}

	}

	/**
	 * Stores the literal strings "true" or "false". On refresh, null or any other string shows as
	 * unchecked.
	 */
	private class BooleanPropertyRow extends PropertyRow {

		protected final Button checkbox;

		public BooleanPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);

			checkbox = new Button(card, SWT.CHECK);
			checkbox.setBackground(card.getBackground());
			GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false,
					2, 1);
			checkbox.setLayoutData(gd);
			checkbox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Writes on every toggle. SWT does not fire selection events for programmatic
					// setSelection, so doRefreshRow does not loop back here.
					setValue(checkbox.getSelection() ? "true" : "false");
				}
			});
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			checkbox.setEnabled(isEnabled);
		}

		/**
		 * Write, refresh the whole card, then notify. Exceptions are logged rather than rethrown,
		 * so the widget listener never sees them.
		 */
		protected void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, value);
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		@Override
		public void doRefreshRow() {
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String value = task.getValue(property.attrName);
			checkbox.setSelection("true".equals(value));
		}

		@Override
		public Rectangle getControlBounds() {
			return checkbox.getBounds();
		}
	}

	/**
	 * Free text bound to one attribute. The text takes one grid cell when a "..." button follows
	 * it and two otherwise.
	 */
	private class StringPropertyRow extends PropertyRow {

		final Text text;

		public StringPropertyRow(Card card, DeploymentTaskType.Property property) {
			this(card, property, false);
		}

		protected StringPropertyRow(Card card,
				DeploymentTaskType.Property property, boolean hasExternalEditor) {
			super(card, property);

			text = new Text(card, getStyle());
			final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false,
					hasExternalEditor ? 1 : 2, 1);
			text.setLayoutData(gd);
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Rows whose shown text differs from the stored value return false here.
					// Without this check, the setText in doRefreshRow would fire a modify event
					// and write the display text into the task.
					if (!supportTextModify()) {
						return;
					}
					setValue(text.getText());
				}
			});
		}

		int getStyle() {
			return SWT.SINGLE | SWT.BORDER;
		}

		boolean supportTextModify() {
			return true;
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			text.setEnabled(isEnabled);
		}

		protected final void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, value);
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		final String getValue() {
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			return task.getValue(property.attrName);
		}

		String getValueToShow(String value) {
			return value;
		}

		@Override
		public void doRefreshRow() {
			String value = getValue();
			String valueToShow = getValueToShow(value);
			// When typing writes straight back, the shown text must equal the stored value. Any
			// difference would rewrite the task on the next modify event, so it fails with
			// IllegalStateException instead.
			if (supportTextModify()) {
				Preconditions.checkState(
						Objects.equal(value, valueToShow),
						"Error %s vs %s", value, valueToShow);
			}
			// setText fires a modify event, which calls setValue, then refresh, then this method
			// again. Once the text matches, the cycle stops here. While the user types the text
			// already matches, so setText is not called.
			if (text.getText().equals(valueToShow)) {
				return;
			}
			text.setText(valueToShow);
		}

		@Override
		public Rectangle getControlBounds() {
			return text.getBounds();
		}
	}

	/**
	 * Masked password field with an Encrypt checkbox inside a two-cell composite. Two attributes
	 * are stored: the value itself, and attrName plus ".crypted" holding "true" or "false".
	 */
	private class PasswordPropertyRow extends PropertyRow {

		final Text text;

		final Button checkBox;

		final Composite ctrlPanel;

		public PasswordPropertyRow(Card card,
				DeploymentTaskType.PasswordProperty property) {
			super(card, property);

			ctrlPanel = new Composite(card, SWT.NONE);
			ctrlPanel.setFont(ctrlPanel.getParent().getFont());
			ctrlPanel.setBackground(card.getBackground());
			ctrlPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					false, 2, 1));
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(ctrlPanel);

			checkBox = new Button(ctrlPanel, SWT.CHECK);
			checkBox.setText("Encrypt");
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.hint(SWT.DEFAULT, ROW_HEIGHT - 2).indent(5, 0)
					.applyTo(checkBox);
			checkBox.setBackground(card.getBackground());
			checkBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setValue(text.getText(), checkBox.getSelection());
				}
			});

			text = new Text(ctrlPanel, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
			text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					setValue(text.getText(), checkBox.getSelection());
				}
			});
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			checkBox.setEnabled(isEnabled);
			text.setEnabled(isEnabled);
		}

		/**
		 * Called on every keystroke and checkbox toggle. Both attributes are rewritten each time,
		 * and when encrypting the whole current text is encrypted again through PasswordHelper.
		 */
		protected final void setValue(String value, boolean crypted) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				if (crypted) {
					task.setValue(property.attrName,
							PasswordHelper.encrypt(value));
					task.setValue(property.attrName + ".crypted", "true");
				} else {
					task.setValue(property.attrName, value);
					task.setValue(property.attrName + ".crypted", "false");
				}
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		@Override
		public void doRefreshRow() {
			// The flag is compared ignoring case. Decryption happens only when the flag is set and
			// the stored value is non-empty, so the text always shows plain text, masked by
			// SWT.PASSWORD. Example: stored value v with ".crypted" = "TRUE" checks the box and
			// shows the decryption of v.
			String value = getTask().getValue(property.attrName);
			boolean crypted = "true".equalsIgnoreCase(getTask().getValue(
					property.attrName + ".crypted"));
			checkBox.setSelection(crypted);
			final String valueToShow;
			if (crypted && !Strings.isNullOrEmpty(value)) {
				valueToShow = PasswordHelper.decrypt(value);
			} else {
				valueToShow = value;
			}
			// setText would fire the modify listener, which encrypts and stores again. Returning
			// early when the text already matches ends that cycle.
			if (text.getText().equals(valueToShow)) {
				return;
			}
			text.setText(valueToShow);
		}

		@Override
		public Rectangle getControlBounds() {
			return ctrlPanel.getBounds();
		}
	}

	/**
	 * Read-only combo that shows labels and stores values. The property fills label2value in
	 * display order, and value2label is its inverse, used to select the item that matches the
	 * stored value.
	 */
	private abstract class ComboPropertyRow extends PropertyRow {

		final Combo combo;

		private final LinkedHashMap<String, String> label2value = Maps
				.newLinkedHashMap();

		private final Map<String, String> value2label = Maps.newHashMap();

		public ComboPropertyRow(Card card,
				DeploymentTaskType.ComboProperty property) {
			this(card, property, false);
		}

		protected ComboPropertyRow(Card card,
				DeploymentTaskType.ComboProperty property,
				boolean hasExternalEditor) {
			super(card, property);

			combo = new Combo(card, SWT.READ_ONLY | SWT.BORDER);
			// Label-less properties take two extra cells for the empty label and decoration
			// columns. Example: no label and no button gives 2+2 = 4, the full row; a label and no
			// button gives 2.
			final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false,
					(Strings.isNullOrEmpty(property.label) ? 2 : 0)
							+ (hasExternalEditor ? 1 : 2), 1);
			combo.setLayoutData(gd);
			updateItems();
			combo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A label missing from the map gives null, which setValue stores as an empty
					// string.
					setValue(label2value.get(combo.getText()));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
		}

		/**
		 * Runs once, from the constructor, so the items do not change during the row's lifetime.
		 * Labels are map keys and so unique, while two labels sharing one value fail with
		 * IllegalStateException.
		 */
		private void updateItems() {
			label2value.clear();
			value2label.clear();
			((DeploymentTaskType.ComboProperty) property).fillItems(label2value);
			for (Map.Entry<String, String> entry : label2value.entrySet()) {
				Preconditions.checkState(
						!value2label.containsKey(entry.getValue()),
						"%s already registered", entry.getValue());
				value2label.put(entry.getValue(), entry.getKey());
			}
			Set<String> labels = label2value.keySet();
			final String[] items = new String[labels.size()];
			int i = 0;
			for (String key : labels) {
				items[i++] = key;
			}
			combo.setItems(items);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			combo.setEnabled(isEnabled);
		}

		/**
		 * Null is stored as an empty string, the same form doRefreshRow falls back from.
		 */
		protected final void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, Strings.nullToEmpty(value));
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		final String getValue() {
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			return task.getValue(property.attrName);
		}

		@Override
		public void doRefreshRow() {
			// A stored value with no label falls back to the property's default value. If that has
			// no label either, the target label is empty and no item matches, so the current
			// selection stays as it is. Example: stored "q" unknown and default "d" labelled "D"
			// selects "D". The task value itself is not changed.
			String value = getValue();
			String label = value2label.get(value);
			if (label == null) {
				value = Strings.nullToEmpty(property.defaultValue);
				label = Strings.nullToEmpty(value2label.get(value));
			}
			if (combo.getText().equals(label)) {
				return;
			}
			final String[] items = combo.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(label)) {
					// Programmatic select does not fire a selection event, so the fallback display
					// is never written back into the task.
					combo.select(i);
				}
			}
		}

		@Override
		public Rectangle getControlBounds() {
			return combo.getBounds();
		}

	}

	/**
	 * Text in one cell plus a "..." push button in the next. The button runs
	 * performExternalEditor, which subclasses implement with a dialog.
	 */
	private abstract class StringPropertyWithExternalEditorRow extends
			StringPropertyRow {

		final Button btn;

		public StringPropertyWithExternalEditorRow(Card card,
				DeploymentTaskType.Property property) {
			super(card, property, true);
			btn = createButton(card, "...", "", new Runnable() {
				@Override
				public void run() {
					performExternalEditor();
				}
			});
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			super.doSetEnabled(isEnabled);
			btn.setEnabled(isEnabled);
		}

		abstract void performExternalEditor();

		/**
		 * Adds the text width to the button bounds and takes the taller height. The card's paint
		 * listener uses only the height.
		 */
		@Override
		public final Rectangle getControlBounds() {
			Rectangle superBounds = super.getControlBounds();
			Rectangle btnBounds = btn.getBounds();
			btnBounds.width += superBounds.width;
			btnBounds.height = Math.max(btnBounds.height, superBounds.height);
			return btnBounds;
		}

	}

	/**
	 * Push button filling its cell. Runnable failures are logged rather than thrown, a null
	 * runnable adds no listener, and default selection behaves like a click.
	 */
	private static final Button createButton(Composite parent, String text,
			String tooltip, final Runnable runnable) {
		final Button btn = new Button(parent, SWT.PUSH);
		btn.setText(Strings.nullToEmpty(text));
		btn.setToolTipText(Strings.nullToEmpty(tooltip));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(false, false).span(1, 1).applyTo(btn);
		if (runnable != null) {
			btn.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						runnable.run();
					} catch (Throwable exception) {
						Logs.logError(exception, null, WRUIPlugin.getDefault()
								.getBundle());
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
		}
		return btn;
	}

	/**
	 * Read-only display of the Ant target. The target is chosen from the targets of the build file
	 * named by the linked build-file property.
	 */
	private final class AntTargetPropertyRow extends StringPropertyWithExternalEditorRow {

		public AntTargetPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);
		}

		/**
		 * Resolves the build-file attribute against the model file's project. Any failure,
		 * including a missing name or a member that is not a file, gives a null file, so the
		 * lookup finds no targets. Because getValueToShow calls this, each card refresh parses the
		 * build file again.
		 */
		private final AntTargets getAntTargets() {
			String buildFileAttributeName = ((DeploymentTaskType.AntTargetProperty) property).antBuildFileProperty.attrName;
			String buildFileName = task.getValue(buildFileAttributeName);
			String currentTargetName = getValue();
			IFile antFile = null;
			try {
				antFile = (IFile) builder.getModelFile().getProject().findMember(buildFileName);
			} catch (Throwable exception) {
				// reset and forget
				antFile = null;
			}
			return getTargetInfo(antFile, currentTargetName);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			// The text is always disabled. Only the "..." button follows the card's editable
			// state.
			text.setEnabled(false);
			btn.setEnabled(isEnabled);
		}

		/**
		 * The shown target name can differ from the stored value, as when an empty value shows the
		 * default target, so typing must never write back.
		 */
		boolean supportTextModify() {
			return false;
		}

		@Override
		String getValueToShow(String value) {
			String text = "";
			AntTargets antTargets = getAntTargets();
			TargetInfo currentTargetInfo = antTargets.currentTargetInfo;
			TargetInfo defaultTargetInfo = antTargets.defaultTargetInfo;
			if (currentTargetInfo != null) {
				text = currentTargetInfo.getName();
			} else {
				text = value;
			}
			if (Strings.isNullOrEmpty(text) && defaultTargetInfo != null) {
				text = defaultTargetInfo.getName();
			}
			return text;
		}

		@Override
		void performExternalEditor() {
			// ask the user
			String newValue = askNewValue();
			// askNewValue returns the current name on cancel, so that case rewrites the unchanged
			// value and still notifies listeners.
			if (newValue == null) {
				return;
			}
			setValue(newValue);
		}

		/**
		 * With no targets read (no file, an inaccessible file or a failed parse), an information
		 * box is shown and the current name returned. Otherwise a single-selection list is shown,
		 * sorted default first, with the default marked "[default]" and the current target
		 * preselected.
		 */
		protected String askNewValue() {
			final AntTargets antTargets = getAntTargets();
			try {
				if (antTargets.targetInfoArray == null) {
					MessageDialog.openInformation(getShell(), "Information",
							"No available targets found");
					return antTargets.currentTargetName;
				} else {
					TargetInfo tg = null;
					ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
							.shell(getShell())
							.title("Select")
							.items(antTargets.targets)
							.labelProvider(new LabelProvider() {

								@Override
								public String getText(Object element) {
									TargetInfo targetInfo = (TargetInfo) element;
									return targetInfo.getName() + (targetInfo.isDefault() ? " [default]" : "");
								}

								@Override
								public Image getImage(Object element) {
									TargetInfo targetInfo = (TargetInfo) element;
									ImageDescriptor base = null;
									if (targetInfo.isDefault()) {
										base = AntUIImages
												.getImageDescriptor("org.eclipse.ant.ui.antDefaultTarget");
									} else {
										base = AntUIImages
												.getImageDescriptor("org.eclipse.ant.ui.antTarget");
									}
									return AntUIImages
											.getImage(new AntImageDescriptor(
													base, 0));
								}

							}).singleSelection().build();
					if (antTargets.currentTargetInfo != null) {
						dialog.setInitialSelections(new Object[] { antTargets.currentTargetInfo });
					}
					if (dialog.open() == Window.OK) {
						Object[] result = dialog.getResult();
						// Takes the first selected target. Cancel or an empty result leaves tg
						// null, which returns the current name below.
						tg = (TargetInfo) ((result != null & result.length > 0) ? result[0] : null);
					}
					if (tg != null) {
						return tg.getName();
					} else {
						return antTargets.currentTargetName;
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
				return antTargets.currentTargetName;
			}
		}

	}

	/**
	 * Immutable result of one build-file lookup. A null targetInfoArray means no targets were
	 * read, while targets is the same set sorted for display.
	 */
	private static final class AntTargets {

		private final TargetInfo[] targetInfoArray;
		private final TargetInfo defaultTargetInfo;
		private final TargetInfo currentTargetInfo;
		private final List<TargetInfo> targets;
		private final String currentTargetName;

		private AntTargets(TargetInfo[] targetInfoArray,
				TargetInfo currentTargetInfo, TargetInfo defaultTargetInfo,
				List<TargetInfo> targets, String currentTargetName) {
			this.targetInfoArray = targetInfoArray;
			this.defaultTargetInfo = defaultTargetInfo;
			this.currentTargetInfo = currentTargetInfo;
			this.targets = targets;
			this.currentTargetName = currentTargetName;
		}

	}

	/**
	 * Asks AntRunner for the targets of the file's absolute file-system path. It records the first
	 * target whose name equals currentTargetName and the first default target. Failures are
	 * logged, and whatever was gathered is still returned.
	 */
	private static final AntTargets getTargetInfo(IFile antFile,
			String currentTargetName) {
		TargetInfo[] targetInfoArray = null;
		TargetInfo currentTargetInfo = null;
		TargetInfo defaultTargetInfo = null;
		List<TargetInfo> targets = Lists.<TargetInfo> newArrayList();

		try {
			if (antFile != null && antFile.isAccessible()) {
				AntRunner runner = new AntRunner();
				String antFilePath = antFile.getLocation().toFile()
						.getAbsolutePath();
				runner.setBuildFileLocation(antFilePath);
				targetInfoArray = runner.getAvailableTargets();
			}
			if (targetInfoArray != null) {
				for (TargetInfo targetInfo : targetInfoArray) {
					targets.add(targetInfo);
					if (currentTargetInfo == null) {
						// Null target names compare as empty. A null currentTargetName never
						// matches, so currentTargetInfo then stays null.
						if (Strings.nullToEmpty(targetInfo.getName()).equals(
								currentTargetName)) {
							currentTargetInfo = targetInfo;
						}
					}
					if (defaultTargetInfo == null) {
						if (targetInfo.isDefault()) {
							defaultTargetInfo = targetInfo;
						}
					}
				}
				// The default target sorts first, then the rest by name ignoring case. Example:
				// default "dist" with "Clean" and "build" gives dist, build, Clean.
				Collections.sort(targets, new Comparator<TargetInfo>() {

					@Override
					public int compare(TargetInfo first, TargetInfo second) {
						if (first.isDefault()) {
							return -1;
						} else if (second.isDefault()) {
							return 1;
						} else {
							return first.getName().compareToIgnoreCase(
									second.getName());
						}
					}

				});
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI
					.getDefault().getBundle());
		}
		return new AntTargets(targetInfoArray, currentTargetInfo,
				defaultTargetInfo, targets, currentTargetName);
	}

	/**
	 * Table of name/value Ant properties with Add, Edit and Remove buttons. The stored attribute
	 * is parsed by AntProperty.get and written back by AntProperty.computeNewValue. System
	 * properties are merged into the display, shaded, and never removed.
	 */
	private final class AntPropertiesPropertyRow extends PropertyRow {

		private final String[] PROPERTIES = new String[] { "Name", "Value" };
		protected final TableViewer tableViewer;
		private final Button addBtn;
		private final Button editBtn;
		private final Button removeBtn;

		public AntPropertiesPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);

			final Composite tablePanel = new Composite(card, SWT.NONE);
			tablePanel.setFont(tablePanel.getParent().getFont());
			// Spans three cells, and the one-cell button panel beside it fills the fourth. The
			// extra right margin leaves room for the border line drawn by the paint listener.
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(false, true).span(3, 1).indent(0, 1).hint(100, -1)
					.applyTo(tablePanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).extendedMargins(0, 1, 0, 0)
					.applyTo(tablePanel);
			tablePanel.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					final GC gc = e.gc;
					gc.setForeground(getPropertyBorderColor());
					final Rectangle tableBounds = tablePanel.getBounds();
					gc.drawLine(tableBounds.width - 1, 0, tableBounds.width - 1, tableBounds.height);
				}
			});

			final Table table = new Table(tablePanel, SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.FULL_SELECTION);
			TableColumn tc = null;
			tc = new TableColumn(table, SWT.NONE);
			tc.setText(PROPERTIES[0]);
			tc.setWidth(170);
			// Initial ordering is by name, ascending. The sorter reads these table settings on
			// every comparison.
			table.setSortColumn(tc);
			table.setSortDirection(SWT.UP);
			tc = new TableColumn(table, SWT.NONE);
			tc.setText(PROPERTIES[1]);
			tc.setWidth(400);

			tableViewer = new TableViewer(table);
			tableViewer.setColumnProperties(PROPERTIES);
			tableViewer
					.setLabelProvider(new AntPropertiesTableLabelProvider(
							tableViewer));
			tableViewer.setContentProvider(new ArrayContentProvider());
			// The sort column is identified by its header text. Example: with "Value" as sort
			// column and direction DOWN, rows compare by value ignoring case and the result is
			// negated.
			tableViewer.setSorter(new ViewerSorter() {
				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					AntProperty prop1 = (AntProperty) e1;
					AntProperty prop2 = (AntProperty) e2;
					TableColumn sortTableColumn = table.getSortColumn();
					int tcIndex = 0;
					if (sortTableColumn != null
							&& sortTableColumn.getText().equals(PROPERTIES[1])) {
						tcIndex = 1;
					}
					int dir = table.getSortDirection();
					String value1 = (tcIndex == 0 ? prop1.name : prop1
							.getValue());
					String value2 = (tcIndex == 0 ? prop2.name : prop2
							.getValue());
					int res = value1.compareToIgnoreCase(value2);
					if (dir != SWT.UP) {
						res *= -1;
					}
					return res;
				}
			});
			tableViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						@Override
						public void selectionChanged(
								SelectionChangedEvent event) {
							updateButtons();
						}
					});
			GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			// Clicking the current sort column flips its direction. Clicking the other column
			// makes it the sort column in ascending order.
			Listener sortListener = new Listener() {
				@Override
				public void handleEvent(Event e) {
					// determine new sort column and direction
					TableColumn sortColumn = table.getSortColumn();
					TableColumn currentColumn = (TableColumn) e.widget;
					int dir = table.getSortDirection();
					if (sortColumn == currentColumn) {
						dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
					} else {
						table.setSortColumn(currentColumn);
						dir = SWT.UP;
					}
					table.setSortDirection(dir);
					// refresh the viewer to sort the data again
					tableViewer.refresh();
				}
			};
			for (TableColumn tableColumn : table.getColumns()) {
				tableColumn.addListener(SWT.Selection, sortListener);
			}
			tableViewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(DoubleClickEvent event) {
					editSelectedProperty();
				}
			});

			final Composite btnsPanel = new Composite(card, SWT.NONE);
			btnsPanel.setFont(btnsPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(false, true).span(1, 1).applyTo(btnsPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).applyTo(btnsPanel);

			addBtn = createButton(btnsPanel, "Add Property...",
					"Add Property...", new Runnable() {
						@Override
						public void run() {
							addProperty();
						}
					});
			editBtn = createButton(btnsPanel, "Edit Property...",
					"Edit Property...", new Runnable() {
						@Override
						public void run() {
							editSelectedProperty();
						}
					});
			removeBtn = createButton(btnsPanel, "Remove", "Remove",
					new Runnable() {
						@Override
						public void run() {
							removeSelectedProperties();
						}
					});
			// Grabs the leftover vertical space so the three buttons stay at the top of the panel.
			final Composite spacerPanel = new Composite(btnsPanel, SWT.NONE);
			spacerPanel.setFont(spacerPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(1, 1).applyTo(spacerPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).applyTo(spacerPanel);
		}

		/**
		 * Adds or replaces by name. checkName has already asked before an existing name is
		 * overwritten, so an entry with the same name is dropped before the new one goes in, and
		 * the whole table is then serialized into the task.
		 */
		protected void addProperty() {
			try {
				AntProperty newAntProperty = editAntProperty(null);
				if (newAntProperty == null) {
					return;
				}
				Collection<AntProperty> antProperties = Sets
						.newHashSet(getTableViewerInput());
				AntProperty propToRemove = null;
				for (AntProperty prop : antProperties) {
					if (prop.name.equals(newAntProperty.name)) {
						propToRemove = prop;
						break;
					}
				}
				if (propToRemove != null) {
					antProperties.remove(propToRemove);
				}
				antProperties.add(newAntProperty);
				setTableInput(antProperties);
				changeValue();
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		/**
		 * Acts only when exactly one row is selected. editAntProperty either changes the selected
		 * object in place or returns a new one; both cases replace the entry and write the table
		 * back.
		 */
		protected void editSelectedProperty() {
			try {
				Collection<AntProperty> selectedProperties = getSelectedAntProperties();
				if (selectedProperties.size() != 1) {
					return;
				}
				AntProperty antProperty = selectedProperties.iterator().next();
				AntProperty newAntProperty = editAntProperty(antProperty);
				if (newAntProperty == null) {
					return;
				}
				if (antProperty == newAntProperty
						|| !newAntProperty.equals(antProperty)) {
					Collection<AntProperty> antProperties = Sets
							.newHashSet(getTableViewerInput());
					antProperties.remove(antProperty);
					antProperties.add(newAntProperty);
					setTableInput(antProperties);
					changeValue();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		/**
		 * System properties in the selection are skipped. The remaining ones are removed and the
		 * table is serialized again.
		 */
		protected void removeSelectedProperties() {
			try {
				Collection<AntProperty> selectedProperties = getSelectedAntProperties();
				if (selectedProperties.isEmpty()) {
					return;
				}
				Collection<AntProperty> antProperties = Sets
						.newHashSet(getTableViewerInput());
				for (AntProperty propToRemove : selectedProperties) {
					if (!propToRemove.isSystem) {
						antProperties.remove(propToRemove);
					}
				}
				setTableInput(antProperties);
				tableViewer.refresh();
				changeValue();
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		/**
		 * A missing or disposed table gives an empty set rather than an exception.
		 */
		private Collection<AntProperty> getSelectedAntProperties() {
			if (tableViewer == null || tableViewer.getTable() == null
					|| tableViewer.getTable().isDisposed()) {
				return Sets.newHashSet();
			}
			IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			Collection<AntProperty> selectedProperties = Sets.newHashSet();
			for (Iterator<?> i = selection.iterator(); i.hasNext();) {
				AntProperty prop = (AntProperty) i.next();
				selectedProperties.add(prop);
			}
			return selectedProperties;
		}

		private Collection<AntProperty> getTableViewerInput() {
			return (Collection<AntProperty>) tableViewer.getInput();
		}

		/**
		 * Add is always enabled. Edit needs exactly one selected row, and Remove needs at least
		 * one selected row that is not a system property.
		 */
		private void updateButtons() {
			try {
				Collection<AntProperty> selectedProperties = getSelectedAntProperties();
				addBtn.setEnabled(true);
				editBtn.setEnabled(selectedProperties.size() == 1);
				removeBtn.setEnabled(false);
				for (AntProperty prop : selectedProperties) {
					if (!prop.isSystem) {
						removeBtn.setEnabled(true);
						break;
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		private void setTableInput(Collection<AntProperty> antProperties) {
			tableViewer.setInput(antProperties);
			tableViewer.refresh();
		}

		@Override
		public Rectangle getControlBounds() {
			return tableViewer.getControl().getBounds();
		}

		/**
		 * Opens the Ant property dialog prefilled with the entry, or empty when adding. Returns
		 * null on cancel, on an empty name, or when checkName refuses.
		 */
		private final AntProperty editAntProperty(AntProperty antProperty) {
			Shell shell = tableViewer.getTable().getShell();

			final String originalName = antProperty != null ? antProperty.name
					: "";
			AddPropertyDialog dialog = new AddPropertyDialog(
					shell,
					(antProperty != null ? "Edit" : "Add") + " User Property",
					new String[] {
							originalName,
							antProperty != null ? antProperty.getValue() : "" });

			if (dialog.open() == Window.CANCEL) {
				return null;
			}
			String[] pair = dialog.getNameValuePair();
			String name = pair[0];

			// check if the given new name can be used
			if (!Strings.isNullOrEmpty(name) && checkName(name, antProperty, shell)) {
				// A new instance is made when adding, renaming, or editing a system property. The
				// object in the table is changed in place only when a custom property keeps its
				// name. Example: renaming "a" to "b" yields a new property "b" and leaves "a"
				// untouched.
				if (antProperty == null || !antProperty.name.equals(name)
						|| antProperty.isSystem) {
					antProperty = new AntProperty(name);
				}
				antProperty.setValue(pair[1]);
			} else {
				antProperty = null;
			}
			return antProperty;
		}

		/**
		 * Collects the names of every other entry. A property flagged isDefault may not be
		 * renamed, and an error naming its contributing plug-in is shown. A name already in use
		 * needs the user to confirm the overwrite.
		 */
		private boolean checkName(String name, AntProperty antProperty,
				Shell shell) {
			boolean ok = true;
			Set<String> names = Sets.newHashSet();
			for (AntProperty prop : getTableViewerInput()) {
				if (antProperty == prop) {
					continue;
				}
				names.add(prop.name);
			}
			if (antProperty != null) {
				if (antProperty.isDefault && !name.equals(antProperty.name)) {
					ok = false;
					MessageDialog.openError(shell, "Cannot overwrite",
							"A property named " + antProperty.name
							+ " is contributed from the "
							+ antProperty.pluginLabel + " plug-in.");
				}
			}
			if (ok && names.contains(name)) {
				ok = MessageDialog.openQuestion(shell,
						"Overwrite property?", "A property named " + name
								+ " already exists. Overwrite?");
			}
			return ok;
		}

		/**
		 * Serializes the whole table input, not just the selection, into the attribute.
		 */
		private void changeValue() {
			Collection<AntProperty> selectedProperties = getTableViewerInput();
			final String newValue = AntProperty.computeNewValue(selectedProperties);
			setValue(newValue);
		}

		protected void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, value);
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			tableViewer.getControl().setEnabled(isEnabled);
			addBtn.setEnabled(isEnabled);
			editBtn.setEnabled(isEnabled);
			removeBtn.setEnabled(isEnabled);
		}

		/**
		 * Parses the stored custom properties, then adds each system property whose name is not
		 * already used. A custom entry with a system name therefore replaces that system row.
		 */
		@Override
		public void doRefreshRow() {
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String value = task.getValue(property.attrName);
			try {
				Collection<AntProperty> antProperties = Sets
						.newHashSet(AntProperty.get(value));
				Set<String> customNames = Sets.newHashSet();
				for (AntProperty antProp : antProperties) {
					customNames.add(antProp.name);
				}
				for (AntProperty sysProperty : AntProperty.getSystemProperties()) {
					if (!customNames.contains(sysProperty.name)) {
						antProperties.add(sysProperty);
					}
				}
				setTableInput(antProperties);
			} finally {
				// In finally, so the buttons match the selection even when parsing the stored
				// value throws.
				updateButtons();
			}
		}

	}

	/**
	 * Column 0 gets an Ant image: the Eclipse-runtime image for default properties that need the
	 * Eclipse runtime, the plain property image otherwise. System properties get the info
	 * background color so they stand out as not removable.
	 */
	private static final class AntPropertiesTableLabelProvider extends
			LabelProvider implements ITableLabelProvider,
			IColorProvider {

		private final TableViewer tableViewer;

		private AntPropertiesTableLabelProvider(TableViewer tableViewer) {
			this.tableViewer = tableViewer;
			Preconditions.checkNotNull(this.tableViewer);
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex != 0) {
				return null;
			}
			AntProperty antProperty = (AntProperty) element;
			if (antProperty.isDefault && antProperty.isEclipseRuntimeRequired) {
				return AntUIImages
						.getImage("org.eclipse.ant.ui.antEclipse");
			}
			return AntUIImages
					.getImage("org.eclipse.ant.ui.IMG_PROPERTY");
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			AntProperty antProperty = (AntProperty) element;
			if (antProperty == null) {
				return null;
			}
			if (columnIndex == 0) {
				return antProperty.name;
			}
			if (columnIndex == 1) {
				return antProperty.getValue();
			}
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			AntProperty antProperty = (AntProperty) element;
			if (antProperty.isSystem) {
				return tableViewer.getTable().getDisplay()
						.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
			}
			return null;
		}
	}

	/**
	 * Stores database ids separated by spaces. The disabled text shows their labels, and the
	 * button opens one of four selection dialogs: tree or flat list, depending on the project
	 * nature, and single or multiple, depending on the property.
	 */
	private final class DatabasesPropertyRow extends
			StringPropertyWithExternalEditorRow {

		private static final String TITLE = "Database Selection";

		private static final String MULTI_MSG = "Select one or more databases to synchronize.";

		private static final String SINGLE_MSG = "Select target database";

		private final boolean multi;

		public DatabasesPropertyRow(Card card, DeploymentTaskType.DatabasesProperty property) {
			super(card, property);
			this.multi = property.multi;
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			text.setEnabled(false);
			btn.setEnabled(isEnabled);
		}

		/**
		 * Builds a fresh snapshot from the provider on every call, so each refresh and each dialog
		 * sees the current databases.
		 */
		private DatabasesPropertyRowInfo getInfo() {
			return new DatabasesPropertyRowInfo(webProjectPropertiesProvider);
		}

		boolean supportTextModify() {
			return false;
		}

		/**
		 * Maps each id to its label, with "project/label" in tree mode. Ids not found show as
		 * ?id?. Example: value "d1 d9", with d1 labelled Main in project P and d9 unknown, shows
		 * "P/Main ?d9?" in tree mode.
		 */
		@Override
		String getValueToShow(String value) {
			final List<String> currentLabels = Lists.newArrayList();

			final DatabasesPropertyRowInfo info = getInfo();

			for (String dbId : Splitter.on(' ').omitEmptyStrings().split(value)) {
				DatabasesPropertyRowInfo.DatabaseInfo databaseInfo = info.databaseInfoById.get(dbId);
				String dbName = null;
				if (databaseInfo != null) {
					if (info.fShowAsTree) {
						dbName = databaseInfo.ownerProject.getName() + '/' + databaseInfo.label;
					} else {
						dbName = databaseInfo.label;
					}
				}
				if (dbName == null) {
					if (dbId != null) {
						dbName = '?' + dbId +  '?'; 
					} else {
						dbName = "?";
					}
				}
				currentLabels.add(dbName);
			}
			
			return Joiner.on(' ').join(currentLabels);
		}

		@Override
		void performExternalEditor() {
			// ask the user
			String newValue = askNewValue();
			if (newValue == null) {
				return;
			}
			setValue(newValue);
		}

		/**
		 * Current ids that no longer exist are dropped from the initial selection, and in single
		 * mode only the first remains. Returns the space-joined ids, or one id, or null when the
		 * dialog is cancelled.
		 */
		protected String askNewValue() {
			final DatabasesPropertyRowInfo info = getInfo();
			final List<DatabasesPropertyRowInfo.DatabaseInfo> initialElementSelections = Lists
					.newArrayList();
			for (final String id : Splitter.on(' ').split(getValue())) {
				DatabasesPropertyRowInfo.DatabaseInfo databaseInfo = info.databaseInfoById.get(id);
				if (databaseInfo != null) {
					initialElementSelections.add(databaseInfo);
				}
			}
			if (!multi && initialElementSelections.size() > 1) {
				DatabasesPropertyRowInfo.DatabaseInfo first = initialElementSelections.iterator().next();
				initialElementSelections.clear();
				initialElementSelections.add(first);
			}
			if (info.fShowAsTree) {
				final ViewerComparator treeViewerComparator = new ViewerComparator() {
					@Override
					public int category(Object element) {
						if (element instanceof IProject) {
							return WRExplorerComparator
									.computeCategory(element);
						}
						return 0;
					}
				};

				// Private sentinel root. The content provider returns the owner projects for it,
				// the databases for a project, and nothing for a database, and it throws for any
				// other parent.
				final Object root = new Object();

				final StaticTreeContentProvider contentProvider = new StaticTreeContentProvider() {
					@Override
					protected void handleInputChanged(Viewer viewer,
							Object oldInput, Object newInput) {
						super.handleInputChanged(viewer, oldInput, newInput);
						try {
							// Expands every level the first time input arrives, so all databases
							// are visible at once.
							if (oldInput == null && newInput != null) {
								final TreeViewer treeViewer = (TreeViewer) viewer;
								treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
							}
						} catch (Throwable exception) {
							Logs.logError(
									exception,
									"Cannot expand tree viewer",
									DeployUI.getDefault()
											.getBundle());
						}
					}

					protected Object[] computeChildrenFor(Object parent) {
						if (parent == root) {
							return Lists.newArrayList(
									info.infoListByProject
											.keySet())
									.toArray();
						} else if (parent instanceof IProject) {
							final IProject prj = (IProject) parent;
							return Lists.newArrayList(
									info.infoListByProject
											.get(prj))
									.toArray();
						} else if (parent instanceof DatabasesPropertyRowInfo.DatabaseInfo) {
							return new Object[] {};
						} else {
							throw new RuntimeException(
									"Invalid parent " + parent);
						}
					}
				};

				// Container mode lets checking a project check its databases. Only DatabaseInfo
				// results are kept, so checked projects add no ids, and checking nothing stores an
				// empty string.
				if (multi) {
					CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialogBuilder()
							.shell(getShell()).title(TITLE)
							.message(MULTI_MSG)
							.contentProvider(contentProvider)
							.labelProvider(DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER)
							.root(root).containerMode(true)
							.comparator(treeViewerComparator).build();
					dialog.setHelpAvailable(false);
					dialog.setStatusLineAboveButtons(dialog.isHelpAvailable());
					dialog.setInitialSelections(initialElementSelections
							.toArray());
					if (dialog.open() == Window.OK) {
						final List<String> ids = Lists.newArrayList();
						final Object[] result = dialog.getResult();
						for (Object obj : result) {
							if (obj instanceof DatabasesPropertyRowInfo.DatabaseInfo) {
								final DatabasesPropertyRowInfo.DatabaseInfo selectedInfo = (DatabasesPropertyRowInfo.DatabaseInfo) obj;
								final String id = selectedInfo.id;
								if (!Strings.isNullOrEmpty(id)) {
									ids.add(id);
								} else {
									Logs.logError(id + " already added");
								}
							}
						}
						return Joiner.on(' ').join(ids);
					}
				} else {
					ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder()
							.shell(getShell())
							.title(TITLE)
							.message(MULTI_MSG)
							.contentProvider(contentProvider)
							.labelProvider(DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER)
							.root(root)
							.comparator(treeViewerComparator)
							.singleSelection()
							.build();
					dialog.setHelpAvailable(false);
					dialog.setStatusLineAboveButtons(dialog.isHelpAvailable());
					dialog.setInitialSelections(initialElementSelections
							.toArray());
					if (dialog.open() == Window.OK) {
						final Object[] result = dialog.getResult();
						// Returns the first database in the result. A selected project is only
						// logged, which ends with null and leaves the task unchanged.
						for (Object obj : result) {
							if (obj instanceof DatabasesPropertyRowInfo.DatabaseInfo) {
								final DatabasesPropertyRowInfo.DatabaseInfo value = (DatabasesPropertyRowInfo.DatabaseInfo) obj;
								return value.id;
							} else {
								Logs.logError("Invalid selected object "
										+ obj);
							}
						}
					}
				}
			} else {
				// Flat modes list fullInfoList, which is sorted by label.
				if (multi) {
					ListSelectionDialog dialog = new CheckedListSelectionDialogBuilder()
							.shell(getShell()).title(TITLE).message(MULTI_MSG)
							.items(info.fullInfoList)
							.labelProvider(DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER)
							.build();
					dialog.setHelpAvailable(false);
					dialog.setInitialElementSelections(initialElementSelections);
					if (dialog.open() == Window.OK) {
						final List<String> ids = Lists.newArrayList();
						final Object[] result = dialog.getResult();
						for (Object obj : result) {
							if (obj instanceof DatabasesPropertyRowInfo.DatabaseInfo) {
								final DatabasesPropertyRowInfo.DatabaseInfo selectedInfo = (DatabasesPropertyRowInfo.DatabaseInfo) obj;
								final String id = selectedInfo.id;
								if (!Strings.isNullOrEmpty(id)) {
									ids.add(id);
								} else {
									Logs.logError(id + " already added");
								}
							} else {
								Logs.logError("Invalid selected object " + obj);
							}
						}
						return Joiner.on(' ').join(ids);
					}
				} else {
					ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
							.shell(getShell()).title(TITLE)
							.message(SINGLE_MSG).items(info.fullInfoList)
							.labelProvider(DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER)
							.singleSelection().build();
					dialog.setHelpAvailable(false);
					dialog.setStatusLineAboveButtons(dialog.isHelpAvailable());
					dialog.setInitialElementSelections(initialElementSelections);
					if (dialog.open() == Window.OK) {
						final Object[] result = dialog.getResult();
						for (Object obj : result) {
							if (obj instanceof DatabasesPropertyRowInfo.DatabaseInfo) {
								final DatabasesPropertyRowInfo.DatabaseInfo value = (DatabasesPropertyRowInfo.DatabaseInfo) obj;
								return value.id;
							} else {
								Logs.logError("Invalid selected object "
										+ obj);
							}
						}
					}
				}
			}
			// no new value selected
			return null;
		}

	}

	/**
	 * Snapshot of the provider's databases. For each owner project it pairs labels and ids by
	 * index and builds an id index, per-project sets and a label-sorted full list. Tree display is
	 * chosen when the provider's project has the enterprise nature checked here.
	 */
	static final class DatabasesPropertyRowInfo {

		final List<DatabasesPropertyRowInfo.DatabaseInfo> fullInfoList;

		final Map<String, DatabasesPropertyRowInfo.DatabaseInfo> databaseInfoById;

		final Map<IProject, Set<DatabasesPropertyRowInfo.DatabaseInfo>> infoListByProject;

		final boolean fShowAsTree;

		public DatabasesPropertyRowInfo(
				WebProjectPropertiesProvider webProjectPropertiesProvider) {
			Preconditions.checkNotNull(webProjectPropertiesProvider);
			final IProject project = webProjectPropertiesProvider.getProject();
			fShowAsTree = ProjectNatures.hasNature(project,
					"com.cyderex.ide.EnterpriseNature");
			Map<String, DatabasesPropertyRowInfo.DatabaseInfo> databaseInfoByIdTemp = Maps
					.newHashMap();
			Map<IProject, Set<DatabasesPropertyRowInfo.DatabaseInfo>> cache = Maps
					.newHashMap();
			for (IProject prj : webProjectPropertiesProvider
					.getDatabasesOwnerProjects()) {
				final ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> databases = webProjectPropertiesProvider
						.getDatabases(prj);
				final List<String> labels = databases.first.get();
				final List<String> values = databases.second.get();
				// Labels and ids are parallel lists, so label i belongs to id i. An empty id or
				// label, a shorter label list, or an id already seen in any project is logged, and
				// the break skips the remaining databases of that project only. Example: ids a, b,
				// a register a and b, then stop.
				for (int i = 0; i < values.size(); i++) {
					final String id = values.get(i);
					DatabasesPropertyRowInfo.DatabaseInfo databaseInfo;
					try {
						databaseInfo = new DatabasesPropertyRowInfo.DatabaseInfo(
								id, labels.get(i), prj);
						if (databaseInfoByIdTemp.containsKey(id)) {
							throw new RuntimeException(databaseInfo
									+ " already registered");
						}
					} catch (Throwable exception) {
						Logs.logError(exception, DeployUI.getDefault()
								.getBundle());
						break;
					}
					databaseInfoByIdTemp.put(id, databaseInfo);
					Set<DatabasesPropertyRowInfo.DatabaseInfo> set = cache.get(prj);
					if (set == null) {
						set = Sets.newHashSet();
						cache.put(prj, set);
					}
					set.add(databaseInfo);
				}
			}
			databaseInfoById = Collections
					.unmodifiableMap(databaseInfoByIdTemp);
			infoListByProject = Collections.unmodifiableMap(cache);
			// Sorted by label ignoring case, with null labels last. The order is only the display
			// order of the flat dialogs.
			fullInfoList = Collections
					.unmodifiableList(Collections3.getSorted(
							databaseInfoById.values(),
							new Supplier<Comparator<DatabaseInfo>>() {
								@Override
								public Comparator<DatabaseInfo> get() {
									return new Comparator<DatabaseInfo>() {
										@Override
										public int compare(DatabaseInfo o1,
												DatabaseInfo o2) {
											String l1 = o1.label;
											String l2 = o2.label;
											if (l1 == null && l2 == null) {
												return 0;
											} else if (l2 == null) {
												return -1;
											} else if (l1 == null) {
												return 1;
											} else {
												return o1.label
														.compareToIgnoreCase(o2.label);
											}
										}
									};
								}
							}));
		}

		/**
		 * One database. The id and label are required non-empty and the owner project non-null.
		 * There is no equals override, so dialog initial selections match only because they come
		 * from the same snapshot as the dialog's items.
		 */
		static final class DatabaseInfo {

			final String id;

			final String label;

			final IProject ownerProject;

			String asString;

			public DatabaseInfo(String id, String label, IProject ownerProject) {
				this.id = id;
				this.label = label;
				this.ownerProject = ownerProject;
				Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
				Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
				Preconditions.checkNotNull(ownerProject);
			}

			@Override
			public String toString() {
				try {
					// Built once on first use and cached. If building fails, the default Object
					// string is used instead.
					if (asString == null) {
						asString = DatabaseInfo.class.getSimpleName() + "["
								+ ownerProject + "_" + id + "].'" + label
								+ "'";
					}
				} catch (Throwable exception) {
					Logs.logError(exception, DeployUI.getDefault().getBundle());
					asString = super.toString();
				}
				return asString;
			}

		}

		/**
		 * Shared by all database dialogs. Projects get the explorer's project image and databases
		 * the generic database image.
		 */
		static final LabelProvider DATABASE_INFO_LABEL_PROVIDER = new LabelProvider() {
			private final DelegatingStyledCellLabelProvider.IStyledLabelProvider LABEL_PROVIDER = WRExplorerView
					.createLabelProvider();

			@Override
			public String getText(Object element) {
				if (element instanceof IProject) {
					final IProject prj = (IProject) element;
					return prj.getName();
				} else if (element instanceof DatabaseInfo) {
					final DatabaseInfo databaseInfo = (DatabaseInfo) element;
					return databaseInfo.label;
				}
				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof IProject) {
					final IProject prj = (IProject) element;
					return LABEL_PROVIDER.getImage(prj);
				} else if (element instanceof DatabaseInfo) {
					return WebMLElementLabelProvider.INSTANCE
							.getGenericImage(IDatabase.class);
				}
				return super.getImage(element);
			}
		};
	}

	/**
	 * The "..." button opens a file chooser and stores the chosen path. A blank result, such as a
	 * cancelled native dialog returning null, leaves the task unchanged.
	 */
	private class FilePropertyRow extends StringPropertyWithExternalEditorRow {

		public FilePropertyRow(Card card, DeploymentTaskType.AbstractFileProperty property) {
			super(card, property);
		}

		@Override
		void performExternalEditor() {
			String filePath = askNewFilePath();
			if (Strings2.isBlank(filePath)) {
				return;
			} else {
				setValue(filePath);
			}
		}

		/**
		 * When the property allows variables, the path-with-variables dialog is shown, and its
		 * browse button falls back to the native dialog. Cancel returns the old text, which
		 * setValue writes back unchanged.
		 */
		protected String askNewFilePath() {
			final String oldValue = text.getText();
			final DeploymentTaskType.AbstractFileProperty fileProperty = (DeploymentTaskType.AbstractFileProperty) property;
			if (fileProperty.useVariables()) {
    			PathWithVariablesDialog dialog = new PathWithVariablesDialog(getShell(),
    					"File", "Select the file path", "", oldValue) {
    				protected String browseFileSystem(Shell shell, String initialValue,
    						String description) {
    					return doBrowseFileSystem(shell, fileProperty, initialValue);
    				}
    			};
    			if (dialog.open() != Window.OK) {
    				return oldValue;
    			}
    			return (String) dialog.getFirstResult();
			} else {
				return doBrowseFileSystem(getShell(), fileProperty, oldValue);
			}
		}

		/**
		 * Starts at the old value and applies the property's extension filters only when there is
		 * at least one. Returns null on cancel.
		 */
		private String doBrowseFileSystem(Shell shell,
				final DeploymentTaskType.AbstractFileProperty fileProperty, final String oldValue) {
			FileDialog dialog = new FileDialog(shell);
			dialog.setText("Select a file.");
			dialog.setFileName(oldValue);
			String[] filterExtensions = fileProperty.getFilterExtensions();
			if (filterExtensions != null && filterExtensions.length > 0) {
				dialog.setFilterExtensions(filterExtensions);
			}
			return dialog.open();
		}

	}

	/**
	 * Same flow as file rows, but with a native directory dialog and a variables dialog for the
	 * output path.
	 */
	private class DirectoryPropertyRow extends
		StringPropertyWithExternalEditorRow {

		public DirectoryPropertyRow(Card card, DeploymentTaskType.DirectoryProperty property) {
			super(card, property);
		}

		@Override
		void performExternalEditor() {
			String filePath = askNewDirectoryPath();
			if (Strings2.isBlank(filePath)) {
				return;
			} else {
				setValue(filePath);
			}
		}

		protected String askNewDirectoryPath() {
			final String oldValue = text.getText();
			final DeploymentTaskType.DirectoryProperty directoryProperty = (DeploymentTaskType.DirectoryProperty) property;
			if (directoryProperty.useVariables()) {
    			PathWithVariablesDialog dialog = new PathWithVariablesDialog(getShell(),
    					"Output Path", "Select the output path",
    					"${deploy_loc}/${project_name}", oldValue) {
    				protected String browseFileSystem(Shell shell, String initialValue,
    						String description) {
    					return doBrowseFileSystem(shell, initialValue);
    				}
    			};
    			if (dialog.open() != Window.OK) {
    				return oldValue;
    			}
    			return (String) dialog.getFirstResult();
			} else {
				return doBrowseFileSystem(getShell(), oldValue);
			}
		}

		private String doBrowseFileSystem(Shell shell, final String oldValue) {
			DirectoryDialog dialog = new DirectoryDialog(shell);
			dialog.setText("Select a directory.");
			dialog.setFilterPath(oldValue);
			return dialog.open();
		}

	}

	private class DocumentFormatPropertyRow extends ComboPropertyRow {

		public DocumentFormatPropertyRow(Card card, DeploymentTaskType.DocumentFormatProperty property) {
			super(card, property);
		}

	}

	private class DocumentXPathContentPropertyRow extends ComboPropertyRow {

		public DocumentXPathContentPropertyRow(Card card, DeploymentTaskType.DocumentXPathContentProperty property) {
			super(card, property);
		}

	}

	/**
	 * The combo is forced off when the document format attribute makes isForceDisabled true.
	 * Example: a format value for which that returns true disables the combo and its label even on
	 * an editable card.
	 */
	private class DiagramFormatPropertyRow extends ComboPropertyRow {

		private boolean forceDisabled;

		public DiagramFormatPropertyRow(Card card, DeploymentTaskType.DiagramFormatProperty property) {
			super(card, property);
		}

		@Override
		public void doRefreshRow() {
			super.doRefreshRow();
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String kindValue = task.getValue(((DeploymentTaskType.DiagramFormatProperty) property).documentFormatProperty.attrName);
			forceDisabled = ((DeploymentTaskType.DiagramFormatProperty) property).isForceDisabled(kindValue);
			// Recomputed on every refresh, since the document format can change while this task is
			// shown.
			setEnabled(!forceDisabled);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			// The caller's flag is combined with the forced state, and the label is set again
			// afterwards. This overrides the label state that setEnabled applied first, so
			// Card.setEditable(true) cannot re-enable a forced row.
			isEnabled = isEnabled & !forceDisabled;
			super.doSetEnabled(isEnabled);
			super.doSetEnabledLabel(isEnabled);
		}

	}

	/**
	 * Free-text width field that uses the same document-format gating as the diagram format combo.
	 */
	private class DiagramWidthPropertyRow extends StringPropertyRow {
		
		private boolean forceDisabled;

		public DiagramWidthPropertyRow(Card card, DeploymentTaskType.DiagramWidthProperty property) {
			super(card, property);
		}

		public void doRefreshRow() {
			super.doRefreshRow();
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String kindValue = task.getValue(((DeploymentTaskType.DiagramWidthProperty) property).documentFormatProperty.attrName);
			forceDisabled = ((DeploymentTaskType.DiagramWidthProperty) property).isForceDisabled(kindValue);
			setEnabled(!forceDisabled);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			isEnabled = isEnabled & !forceDisabled;
			super.doSetEnabled(isEnabled);
			super.doSetEnabledLabel(isEnabled);
		}

	}

	/**
	 * Combo that uses the same document-format gating, and is reached through the instanceof
	 * branch in the panel constructor.
	 */
	private class SectionFilterPropertyRow extends ComboPropertyRow {
	
		private boolean forceDisabled;
		
		public SectionFilterPropertyRow(Card card, DeploymentTaskType.SectionFilterProperty property) {
			super(card, property);
		}

		@Override
		public void doRefreshRow() {
			super.doRefreshRow();
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String kindValue = task.getValue(((DeploymentTaskType.SectionFilterProperty) property).documentFormatProperty.attrName);
			forceDisabled = ((DeploymentTaskType.SectionFilterProperty) property).isForceDisabled(kindValue);
			setEnabled(!forceDisabled);
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			isEnabled = isEnabled & !forceDisabled;
			super.doSetEnabled(isEnabled);
			super.doSetEnabledLabel(isEnabled);
		}
	}

	/**
	 * Chooses the build file from the workspace instead of the file system. If the chosen file
	 * does not exist yet, a bundled template is copied into it: one for projects with the mobile
	 * nature and another for all others.
	 */
	private class AntBuildFilePropertyRow extends FilePropertyRow {

		public AntBuildFilePropertyRow(Card card,
				DeploymentTaskType.AntBuildFileProperty property) {
			super(card, property);
		}

		@Override
		protected String askNewFilePath() {
			IFile modelFile = builder.getModelFile();
			WorkspaceFileSelectionDialog.DialogResult path_file = WorkspaceFileSelectionDialog
					.chooseFileWithInitialValue(modelFile, text.getText(), null,
							getShell(), "Select a file:", false, false, null, null, "File Selection", true, false);
			// A null result means cancel, and the method then returns null. A chosen path is
			// returned even when writing the template fails, after an error box and a log entry.
			IPath path = path_file != null ? path_file.path : null;
			IFile wsFile = path_file != null ? path_file.file : null;
			if (path != null && wsFile != null) {
				try {
					final String fileName;
					if (!wsFile.exists()) {
						if (ProjectNatures.hasNature(modelFile.getProject(),
								"com.cyderex.ide.MobileNature")) {
							fileName = "Scripts/CustomMobile.xml";
						} else {
							fileName = "Scripts/CustomWeb.xml";
						}
						final URL url = DeployCore.getDefault().getBundle()
								.getEntry(fileName);
						final ByteSource in = Resources.asByteSource(url);
						Workspaces.writeFile(wsFile, in, ProgressMonitors
								.emptyMonitor());
					}
				} catch (Throwable exc) {
					MessageDialog.openError(Workbenches.getActiveShell(),
							"Error",
							"Unable to write the file: "
									+ (wsFile != null ? wsFile.getFullPath()
											: "?"));
					Logs.logError(exc,
							"Unable to write the file: "
									+ (wsFile != null ? wsFile.getFullPath()
											: "?"), DeployUI.getDefault()
									.getBundle());
				}
				return path.toString();
			}
			return null;
		}

	}

	/**
	 * Tree of workspace resources plus a "File:" text field. The result is computed from the text,
	 * not from the tree selection, so a name that does not exist yet can be chosen. Selecting in
	 * the tree fills the text, and OK is enabled only when the text names a file.
	 */
	static class WorkspaceFileSelectionDialog extends
			ElementTreeSelectionDialog {

		private static final IStatus OK_STATUS = Status.OK_STATUS;
		private static final IStatus ERROR_STATUS = Statuses.ERROR_STATUS;

		private String extension;

		/**
		 * Size in characters. The default 100 by 24 is converted to pixels in createDialogArea,
		 * and setSize replaces it.
		 */
		private int fWidth = 100;

		private int fHeight = 24;

		Text textField;

		private final boolean showRoot;

		private final String askConfirmTitleIfExists;

		WorkspaceFileSelectionDialog(Shell parent,
				ILabelProvider labelProvider, IFilter filter, String extension, boolean showRoot, String askConfirmTitleIfExists, boolean showEmtpyFolder) {
			this(parent, labelProvider, new WebContentTreeProvider(showEmtpyFolder), filter,
					extension, showRoot, askConfirmTitleIfExists);
		}

		private WorkspaceFileSelectionDialog(Shell parent,
				ILabelProvider labelProvider,
				WebContentTreeProvider contentProvider, IFilter filter,
				String extension, boolean showRoot, String askConfirmTitleIfExists) {
			super(parent, labelProvider, contentProvider);
			this.showRoot = showRoot;
			this.extension = extension;
			this.askConfirmTitleIfExists = Strings.nullToEmpty(askConfirmTitleIfExists);
			contentProvider.setFilter(filter);
		}

		@Override
		protected final TreeViewer doCreateTreeViewer(Composite parent,
				int style) {
			TreeViewer treeViewer = super.doCreateTreeViewer(parent, style);
			// Opens three levels by default, and one more when the root node is shown, since the
			// RootWrapper adds a level.
			treeViewer.setAutoExpandLevel(3 + (showRoot ? 1 : 0));
			return treeViewer;
		}

		@Override
		protected final Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);

			GridData data = new GridData(GridData.FILL_BOTH
					| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
			data.widthHint = convertWidthInCharsToPixels(fWidth);
			data.heightHint = convertHeightInCharsToPixels(fHeight);
			composite.setLayoutData(data);

			Composite newFileArea = createNewFileArea(composite);
			data = new GridData(GridData.FILL_HORIZONTAL);
			newFileArea.setLayoutData(data);

			// Enable/disable newFileArea:
			TreeViewer treeViewer = getTreeViewer();
			Tree treeWidget = treeViewer.getTree();
			newFileArea.setEnabled(treeWidget.isEnabled());

			treeViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							updateTextField();
							updateOKButton();
						}
					});

			return composite;
		}

		@Override
		protected final Control createContents(Composite parent) {
			Control ctrl = super.createContents(parent);
			// Sets the initial OK state once the dialog's contents exist.
			updateOKButton();
			return ctrl;
		}

		public final void setSize(int width, int height) {
			super.setSize(width, height);
			fWidth = width;
			fHeight = height;
		}

		/**
		 * Removes the RootWrapper when the root is shown. The input is expected to be a container.
		 */
		private IContainer getRoot() {
			Object root = getTreeViewer().getInput();
			if (root instanceof RootWrapper) {
				root = ((RootWrapper) root).root;
			}
			return (IContainer) root;
		}

		private IPath getRootPath() {
			return getRoot().getFullPath();
		}

		/**
		 * Shows the selection relative to the dialog root. Example: root /P with folder /P/a/css
		 * selected gives "a/css/". The trailing slash keeps OK disabled until a file name is typed
		 * after it.
		 */
		final void updateTextField() {
			Object treeSel = ((IStructuredSelection) getTreeViewer()
					.getSelection()).getFirstElement();
			String newValue = "";
			if (treeSel instanceof IResource) {
				IResource res = (IResource) treeSel;
				IPath fullPath = res.getFullPath();
				IPath rootPath = getRootPath();
				newValue = removeStart(fullPath.toString(), rootPath.toString());
				// append a / to a foldername
				if (res instanceof IContainer) {
					newValue = newValue + "/";
				}
				// remove the first /
				newValue = removeStart(newValue, "/");
			}
			this.textField.setText(newValue);
		}

		/**
		 * Recomputes the result from the text. An IFile result shows an OK status and anything
		 * else an error status, which is what enables or disables OK.
		 */
		final void updateOKButton() {
			computeResult();
			if (getFirstResult() instanceof IFile) {
				updateStatus(OK_STATUS);
			} else {
				updateStatus(ERROR_STATUS);
			}
		}

		protected final void updateOKStatus() {
			// disable normal OK/status check
		}

		@Override
		protected final void buttonPressed(int buttonId) {
			if (buttonId == IDialogConstants.OK_ID) {
				Object res = getFirstResult();
				if (!(res instanceof IFile)) {
					return;
				}
				if (!Strings2.isBlank(askConfirmTitleIfExists)) {
					computeResult(); // get selected file
					Object firstResult = getFirstResult();
					if (firstResult instanceof IFile) {
						IFile file = (IFile) res;
						if (file.exists()) {
							IPath fullPath = file.getFullPath();
							IPath rootPath = getRootPath();
							String relativePath = removeStart(fullPath.toString(), rootPath.toString());
							relativePath = removeStart(relativePath, "/");
							String message = "Are you sure you want to replace the file "
									+ relativePath + " ?";
							if (!MessageDialog.openConfirm(getShell(),
									askConfirmTitleIfExists, message)) {
								return;
							}
						}
					}
				}
				okPressed();
				return;
			}
			super.buttonPressed(buttonId);
		}

		/**
		 * The Enter-key handler in the text field calls this, so Enter follows the same OK path,
		 * confirmation included.
		 */
		protected final void superButtonPressed(int id) {
			buttonPressed(id);
		}

		@Override
		protected final void computeResult() {
			super.computeResult();

			String newFileName = textField.getText().trim();
			if (newFileName.equals("") || newFileName.endsWith("/")) {
				setResult(null);
			} else {
				if (!newFileName.startsWith("/")) {
					newFileName = "/" + newFileName;
				}
				if (!Strings2.isBlank(extension)) {
					String relativeFileName = removeStart(newFileName, "/");
					// a "simple test" if the defined filename contains an extension
					final String lastSegment = Strings2.substringAfterLast(relativeFileName, "/");
					if (lastSegment.length() > 0 && lastSegment.indexOf('.') < 0) {
						newFileName = newFileName + '.' + extension;
					}
				}

				IFile file = getRoot().getFile(new Path(newFileName));
				if (file instanceof IFile) {
					setResult(Collections.singletonList(file));
				} else {
					setResult(null);
				}
			}
		}

		/**
		 * Adds a label and a horizontally filling text to a two-column parent and returns the
		 * text.
		 */
		private static Text createStringField(Composite parent, String labelText) {
			Label label = new Label(parent, SWT.LEFT);
			label.setFont(parent.getFont());
			label.setText(labelText);
			Text textField = new Text(parent, SWT.SINGLE | SWT.BORDER);
			textField.setFont(parent.getFont());
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			textField.setLayoutData(gd);
			return textField;
		}

		/**
		 * Two-column area holding the "File:" field. Enter triggers OK, and every edit rechecks
		 * whether OK is allowed.
		 */
		protected Composite createNewFileArea(Composite parent) {
			Composite newFileArea = new Composite(parent, SWT.NONE);

			GridLayout gl = new GridLayout(2, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 10;
			newFileArea.setLayout(gl);

			// The text field for the new file name.
			this.textField = createStringField(newFileArea, "File:");
			textField.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.CR) {
						superButtonPressed(IDialogConstants.OK_ID);
					}
				}
			});
			textField.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateOKButton();
				}
			});

			return newFileArea;
		}

		@Override
		public final void setInput(Object input) {
			if (showRoot) {
				super.setInput(new RootWrapper(input));
			} else {
				super.setInput(input);
			}
		}

		/**
		 * Returned to callers: the project-relative path, with the web content segment removed in
		 * web-only mode, and the workspace file.
		 */
		static final class DialogResult {

			public final IPath path;
			public final IFile file;

			public DialogResult(IPath path, IFile file) {
				this.path = path;
				this.file = file;
			}

		}

		/**
		 * Marks the input as "show the root itself". The content provider returns the wrapped
		 * object as its only child.
		 */
		static class RootWrapper {
			public final Object root;

			public RootWrapper(Object root) {
				this.root = root;
			}

		}

		/**
		 * Lists the members of containers that pass the filter. Unless empty folders are allowed,
		 * a folder is hidden when its own filtered children, checked recursively, are empty. A
		 * members failure yields an empty list.
		 */
		static class WebContentTreeProvider implements ITreeContentProvider {
			private final boolean showEmtpyFolder;
			
			public WebContentTreeProvider(boolean showEmtpyFolder) {
				this.showEmtpyFolder = showEmtpyFolder;
			}
			
			private IFilter filter;

			void setFilter(IFilter filter) {
				this.filter = filter;
			}

			public Object[] getChildren(Object element) {
				return getChildrenAsList(element).toArray();
			}

			private List<? extends Object> getChildrenAsList(Object element) {
				if (element instanceof RootWrapper) {
					return Collections.singletonList(((RootWrapper) element).root);
				}
				List<IResource> children = Lists.<IResource> newArrayList();
				if (element instanceof IContainer) {
					IContainer container = (IContainer) element;
					try {
						IResource[] resources = container.members();
						for (int i = 0; i < resources.length; i++) {
							IResource res = resources[i];
							if (filter != null) {
								if (!filter.select(res)) {
									continue;
								}
							}
							if (!showEmtpyFolder && res instanceof IFolder) {
								List<? extends Object> subChildren = getChildrenAsList(res);
								if (subChildren.isEmpty()) {
									continue;
								}
							}
							children.add(res);
						}
						return children;
					} catch (CoreException e) {
					}
				}
				return children;
			}

			/**
			 * Computes the full filtered child list, including the recursive empty-folder checks,
			 * just to answer yes or no.
			 */
			public boolean hasChildren(Object element) {
				if (getChildren(element).length > 0) {
					return true;
				}
				return false;
			}

			/**
			 * The input's children are the top elements, so the input itself shows only when it is
			 * wrapped in a RootWrapper.
			 */
			public Object[] getElements(Object element) {
				return getChildren(element);
			}

			public Object getParent(Object element) {
				return ((IResource) element).getParent();
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}
		}

		/**
		 * Removes a prefix only when it is present. Null or empty arguments return str unchanged.
		 * Example: "/P/a/b.xml" minus "/P" is "/a/b.xml".
		 */
		private static String removeStart(String str, String remove) {
			if (Strings.isNullOrEmpty(str) || Strings.isNullOrEmpty(remove)) {
				return str;
			}
			if (str.startsWith(remove)) {
				return str.substring(remove.length());
			}
			return str;
		}

		/**
		 * Opens the workspace file dialog with the root always shown. The built-in filter hides
		 * dot-folders and folders named Model, and in web-only mode keeps only the web content
		 * folder among project children. Returns null on cancel, on a refused deploy-folder check,
		 * or when no file results.
		 */
		static final DialogResult chooseFileWithInitialValue(
				final IFile file,
				String initialValue,
				String extension,
				Shell shell,
				String descriptionDialog,
				final boolean showOnlyWebContent,
				boolean ensureCreatedFile,
				String askConfirmTitleIfExists, // null means no confirm
				final IFilter filter,
				String title,
				boolean showEmtpyFolder,
				boolean needCheckDeployFolder
				) {
			WorkspaceFileSelectionDialog dialog = new WorkspaceFileSelectionDialog(
					shell,
					new WorkbenchLabelProvider(),
					new IFilter() {
						public boolean select(Object toTest) {
							if (showOnlyWebContent && (toTest instanceof IResource)) {
								final IResource resource = (IResource) toTest;
								final IContainer parent = resource.getParent();
								if (parent instanceof IProject) {
									return "WebContent".equals(resource
											.getName());
								}
							}
							if (toTest instanceof IFolder) {
								final String folderName = ((IFolder) toTest)
										.getName();
								if (folderName.startsWith(".")
										|| "Model".equalsIgnoreCase(folderName)) {
									return false;
								}
							}
							if (filter != null) {
								return filter.select(toTest);
							}
							return true;
						}
					}, extension, true, askConfirmTitleIfExists, showEmtpyFolder);
			// With a null file no input is set and no deploy-folder check is made.
			if (file != null) {
				final IProject project = file.getProject();
				if (needCheckDeployFolder && !checkDeployFolder(project, shell)) {
					return null;
				}
				if (showOnlyWebContent) {
					IFolder deployFolder = project.getFolder("WebContent");
					dialog.setInput(deployFolder);
					// The initial value is resolved relative to the dialog root. A missing member
					// gives a null initial selection.
					dialog.setInitialSelection(deployFolder
							.findMember(initialValue));
				} else {
					dialog.setInput(project);
					dialog.setInitialSelection(project
							.findMember(initialValue));
				}
			}
			dialog.setTitle(title);
			dialog.setMessage(descriptionDialog);
			dialog.setAllowMultiple(false);
			if (dialog.open() == Window.OK) {
				if (dialog.getFirstResult() instanceof IFile) {
					IFile wsFile = (IFile) dialog.getFirstResult();
					// create the required folders
					try {
						Workspaces.createFolders(wsFile, ProgressMonitors
								.emptyMonitor());
					} catch (Throwable ex) {
						Logs.logError(ex, ex.getLocalizedMessage(), DeployUI
								.getDefault().getBundle());
					}
					// Example in web-only mode: /P/WebContent/WEB-INF/x.xml is project-relative
					// WebContent/WEB-INF/x.xml, and the result path is WEB-INF/x.xml.
					IPath path = wsFile.getProjectRelativePath();
					if (showOnlyWebContent) {
						path = path.removeFirstSegments(1); // remove the "WebContent";
					}
					return new DialogResult(path, wsFile);
				}
			}
			return null;
		}

		/**
		 * When the web content folder is missing, asks whether to create it. On consent it creates
		 * the folder with WEB-INF and WEB-INF/descr below it. Returns false if the user declines
		 * or creation fails, and the failure is logged.
		 */
		private static boolean checkDeployFolder(IProject project, Shell shell) {
			IFolder deployFolder = project.getFolder("WebContent");
			if (!deployFolder.exists()) {
				String contentDir = "WebContent";
				boolean create = MessageDialog.openConfirm(shell,
						"Missing " + contentDir + " Folder", "In order to select a " +
							"file, a special folder named " + contentDir + " " +
							"must be created under the project, where all the " +
							"extra resources to be published to the server " +
							"must be stored.\n" +
							"\n" +
							"When possible, it is recommended to store such extra " +
							"resources under" + contentDir + "/WEB-INF, to prevent " +
							"unauthorized access at run-time.\n" +
							"\n" +
							"Would you like to create the " + contentDir + " folder ?");
				if (!create) {
					return false;
				} else {
					try {
						deployFolder.create(true, true, null);
						final IFolder webInfFolder = deployFolder.getFolder("WEB-INF");
						webInfFolder.create(true, true, null);
						final IFolder descrFolder = webInfFolder.getFolder("descr");
						descrFolder.create(true, true, null);
					} catch (CoreException e) {
						Logs.logError(e, "Unable to create the deploy folder.",
								DeployUI.getDefault().getBundle());
						return false;
					}
				}
			}
			return true;
		}

	}

	/**
	 * Check list of enterprise sub-projects. The stored value names the excluded projects, the
	 * unchecked ones, sorted and joined with '|', so an empty value means all are included.
	 * Example: sub-projects A, B and C with B unchecked store "B".
	 */
	private final class EnterpriseSubProjectsPropertyRow extends PropertyRow {

		protected final CheckboxTableViewer tableViewer;

		private List<IProject> allSubProjects;

		public EnterpriseSubProjectsPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);

			// Spans every column of the card, so the table takes the whole row.
			final int cardNumColumns = ((GridLayout) card.getLayout()).numColumns;

			final Composite tablePanel = new Composite(card, SWT.NONE);
			tablePanel.setFont(tablePanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(cardNumColumns, 1).indent(0, 1)
					.applyTo(tablePanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).extendedMargins(0, 1, 0, 0)
					.applyTo(tablePanel);


			tableViewer = CheckboxTableViewer.newCheckList(tablePanel, SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.FULL_SELECTION);
			final Table table = tableViewer.getTable();
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(1, 1).applyTo(table);
			table.setHeaderVisible(false);
			table.setLinesVisible(false);

			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).applyTo(table);
			tableViewer
					.addCheckStateListener(new ICheckStateListener() {
						@Override
						public void checkStateChanged(
								CheckStateChangedEvent event) {
							updateTaskValue();
						}
					});
			tableViewer
					.setLabelProvider(new WorkbenchLabelProvider());
			tableViewer.setContentProvider(new ArrayContentProvider());
			tableViewer.setComparator(new ViewerComparator() {
				@Override
				public int category(Object element) {
					return WRExplorerComparator.computeCategory(element);
				}
			});
			// Empty until the first refresh supplies the sub-projects.
			tableViewer.setInput(Collections.<String> emptyList());

		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			tableViewer.getControl().setEnabled(isEnabled);
		}

		/**
		 * Computed once per row and cached, so sub-projects added later appear only in a new
		 * panel. Only sub-projects with one of three project natures are listed.
		 */
		private List<IProject> getAllSubProjects() {
			if (allSubProjects == null) {
				IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore
						.getDefault().getEPSubProject(
								webProjectPropertiesProvider.getProject());
				allSubProjects = Lists.newArrayList();
				for (IEPSubProject subProject : enterpriseProject
						.getEPSubProjects()) {
					final IProject project = subProject.getProject();
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
						allSubProjects.add(project);
					}
				}
				allSubProjects = Collections.unmodifiableList(allSubProjects);
			}
			return allSubProjects;
		}

		@Override
		public void doRefreshRow() {
			// Names in the stored value that are not in the list are ignored, and every other
			// project starts checked.
			tableViewer.setInput(getAllSubProjects());

			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String value = task.getValue(property.attrName);
			Set<String> namesToExclude = Sets.newHashSet();
			for (String nameToExclude : Splitter.on('|').split(value)) {
				if (!Strings.isNullOrEmpty(nameToExclude)) {
					namesToExclude.add(nameToExclude);
				}
			}

			List<IProject> checkedProjects = Lists
					.newArrayList(getAllSubProjects());
			Iterator<IProject> i = checkedProjects.iterator();
			while (i.hasNext()) {
				IProject prj = i.next();
				if (namesToExclude.contains(prj.getName())) {
					i.remove();
				}
			}
			tableViewer.setCheckedElements(checkedProjects
					.toArray(new IProject[0]));
			tableViewer.refresh();

		}

		@Override
		public Rectangle getControlBounds() {
			return tableViewer.getControl().getBounds();
		}

		/**
		 * Rebuilds the exclusion list from the unchecked projects, removing duplicates and
		 * sorting, so the same check states always produce the same string.
		 */
		private void updateTaskValue() {
			getAllSubProjects();
			Set<Object> checkedProjects = Sets
					.newHashSet(tableViewer.getCheckedElements());
			List<String> namesToExclude = Lists.newArrayList();
			for (IProject project : getAllSubProjects()) {
				if (!checkedProjects.contains(project)) {
					String name = project.getName();
					if (!namesToExclude.contains(name)) {
						namesToExclude.add(name);
					}
				}
			}
			Collections.sort(namesToExclude);
			final String newValue = Joiner.on('|').join(namesToExclude);
			setValue(newValue);
		}

		protected void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, value);
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

	}

	/**
	 * Ordered list of project folders, stored as project-relative paths joined with '|'. Folders
	 * are added through a folder-only tree dialog, removed, and reordered with Up and Down or by
	 * drag and drop.
	 */
	private final class WebContentFoldersPropertyRow extends PropertyRow {

		protected final TableViewer tableViewer;

		private final Button removeBtn;

		private final Button upBtn;

		private final Button downBtn;

		public WebContentFoldersPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);

			final Composite tablePanel = new Composite(card, SWT.NONE);
			tablePanel.setFont(tablePanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(2, 1).indent(0, 1)
					.applyTo(tablePanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).extendedMargins(0, 1, 0, 0)
					.applyTo(tablePanel);
			tablePanel.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					final GC gc = e.gc;
					gc.setForeground(getPropertyBorderColor());
					final Rectangle tableBounds = tablePanel.getBounds();
					gc.drawLine(tableBounds.width - 1, 0, tableBounds.width - 1, tableBounds.height);
				}
			});

			tableViewer = new TableViewer(tablePanel, SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.FULL_SELECTION);
			final Table table = tableViewer.getTable();
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(1, 1).applyTo(table);
			table.setHeaderVisible(false);
			table.setLinesVisible(false);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).applyTo(table);

			tableViewer.setLabelProvider(new LabelProvider() {
				// Resources show their project-relative path. Everything else goes to the
				// explorer's label provider.
				private final ILabelProvider _lp = WRExplorerView.createLabelProvider();

				@Override
				public String getText(Object element) {
					if (element instanceof IResource) {
						return ((IResource) element).getProjectRelativePath()
								.toString();
					}
					return _lp.getText(element);
				}

				@Override
				public Image getImage(Object element) {
					return _lp.getImage(element);
				}
			});
			tableViewer.setContentProvider(new ArrayContentProvider());
			tableViewer.setInput(Collections.<String> emptyList());

			final Composite btnsPanel = new Composite(card, SWT.NONE);
			btnsPanel.setFont(btnsPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(false, true).span(1, 1).applyTo(btnsPanel);
			GridLayoutFactory.swtDefaults().applyTo(btnsPanel);

			createButton(btnsPanel, "Add", "Add...", new Runnable() {
				@Override
				public void run() {
					addFolder();
				}
			});
			removeBtn = createButton(btnsPanel, "Remove", "Remove",
					new Runnable() {
						@Override
						public void run() {
							removeFolder();
						}
					});
			// Empty label used as a gap between Add and Remove and the Up and Down buttons.
			new Label(btnsPanel, SWT.NONE);
			// Up and Down get no click runnable; both are wired through LoopFire below.
			upBtn = createButton(btnsPanel, "Up", "Up", null);
			downBtn = createButton(btnsPanel, "Down", "Down", null);

			final Composite spacerPanel = new Composite(btnsPanel, SWT.NONE);
			spacerPanel.setFont(spacerPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(1, 1).applyTo(spacerPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
					.spacing(0, 0).margins(0, 0).applyTo(spacerPanel);

			StructuredViewerDNDManager.LoopFire.addListener(upBtn, new StructuredViewerDNDManager.LoopFire() {
				@Override
				public void run() {
					// Example: [a, b, c] with b and c selected. At i=1 b swaps with a giving [b,
					// a, c], and at i=2 c swaps with a giving [b, c, a], so the selected block
					// moves up together.
					final List<IFolder> elems = getElements();
					final List<IFolder> newElems = Lists.newArrayList(elems);
					final Collection<IFolder> selection = getSelection();
					int n = table.getItemCount();
					// The loop walks from the second item down to the last and swaps each selected
					// folder with the one above it. This relies on the Up button being disabled
					// while the first item is selected.
					for (int i = 1; i < n; i++) {
						IFolder elem = newElems.get(i);
						if (selection.contains(elem)) {
							IFolder elem2 = newElems.get(i - 1);
							newElems.set(i - 1, elem);
							newElems.set(i, elem2);
						}
					}
					tableViewer.setInput(newElems);
					changeValue();
					updateButtons(upBtn, downBtn, removeBtn, tableViewer);
				}
			});

			StructuredViewerDNDManager.LoopFire.addListener(downBtn, new StructuredViewerDNDManager.LoopFire() {
				@Override
				public void run() {
					// Walks from the second-to-last index up to 0 and swaps each selected folder
					// with the one below it. Example: [a, b, c] with a selected becomes [b, a, c].
					final List<IFolder> elems = getElements();
					final List<IFolder> newElems = Lists.newArrayList(elems);
					final Collection<IFolder> selection = getSelection();
					int n = table.getItemCount();
					for (int i = 1; i < n; i++) {
						IFolder elem = newElems.get(n - i - 1);
						if (selection.contains(elem)) {
							IFolder elem2 = newElems.get(n - i);
							newElems.set(n - i, elem);
							newElems.set(n - i - 1, elem2);
						}
					}
					tableViewer.setInput(newElems);
					updateButtons(upBtn, downBtn, removeBtn, tableViewer);
				}
			});

			// Drag and drop is handled by the manager's default listener. After a drop, the Up,
			// Down and Remove buttons are recomputed from the new order and selection.
			StructuredViewerDNDManager.addDNDListener(tableViewer, 2,
					new StructuredViewerDNDManager.DefaultListener<IFolder>() {
						@Override
						public void drop(Widget targetWidget,
								ISelection selection,
								StructuredViewer viewer) {
							super.drop(targetWidget, selection, viewer);
							updateButtons(upBtn, downBtn, removeBtn,
									tableViewer);
						}
					});
			
			tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateButtons(upBtn, downBtn, removeBtn,
							tableViewer);
				}
			});

			updateButtons(upBtn, downBtn, removeBtn,
					tableViewer);

		}


		/**
		 * Up is disabled when the first item is selected and Down when the last is. Remove needs
		 * any selection, and no selection disables all three.
		 */
		private void updateButtons(Button upButton, Button downButton, Button removeBtn, TableViewer tableViewer) {
			final Table table = tableViewer.getTable();
			final IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			if (selection.size() > 0) {
				upButton.setEnabled(!selection.toList().contains(
						tableViewer.getElementAt(0)));
				downButton.setEnabled(!selection
						.toList()
						.contains(
								tableViewer.getElementAt(table.getItemCount() - 1)));
				removeBtn.setEnabled(true);
			} else {
				upButton.setEnabled(false);
				downButton.setEnabled(false);
				removeBtn.setEnabled(false);
			}
		}
		
		/**
		 * The input is always a List of folders, set by doRefreshRow or by the edit handlers.
		 */
		protected List<IFolder> getElements() {
			return (List<IFolder>) tableViewer.getInput();
		}

		/**
		 * Single-folder tree rooted at the web project. Returns the chosen folder, or null on
		 * cancel or when the selection does not contain exactly one element.
		 */
		private IFolder chooseNewFolder() {
			ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder()
			.shell(getShell()).title("WebContent Folder")
			.contentProvider(new WebContentFolderContentProvider())
			.labelProvider(new WorkbenchLabelProvider())
			.root(webProjectPropertiesProvider.getProject()).singleSelection()
			.comparator(new ViewerComparator()).build();
			dialog.setHelpAvailable(false);
			if (dialog.open() == Window.OK) {
				Object[] result = dialog.getResult();
				if (result.length == 1) {
					return (IFolder) result[0];
				}
			}
			return null;
		}

		/**
		 * A folder already in the list is ignored. A new one is added at the end of a copy, so the
		 * list the viewer held before is never modified.
		 */
		protected void addFolder() {
			try {
				IFolder newFolder = chooseNewFolder();
				List<IFolder> input = getElements();
				if (newFolder == null || input.contains(newFolder)) {
					return;
				}
				input = Lists.newArrayList(input);
				input.add(newFolder);
				tableViewer.setInput(input);
				changeValue();
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		private Set<IFolder> getSelection() {
			// Copied into a set so membership checks in the move and remove handlers are cheap.
			final Set<IFolder> selectedFolders = Sets.newHashSet(((StructuredSelection) tableViewer.getSelection()).toList());
			return selectedFolders;
		}

		/**
		 * Removes every selected folder from a copy of the input and writes the new list.
		 */
		protected void removeFolder() {
			try {
				Set<IFolder> selectedFolders = getSelection();
				if (selectedFolders.isEmpty()) {
					return;
				}
				List<IFolder> input = (List<IFolder>) tableViewer.getInput();
				input = Lists.newArrayList(input);
				input.removeAll(selectedFolders);
				tableViewer.setInput(input);
				changeValue();
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault()
						.getBundle());
			}
		}

		@Override
		void doSetEnabled(boolean isEnabled) {
			// Only the table follows the editable flag. The buttons are driven by the selection in
			// updateButtons.
			tableViewer.getControl().setEnabled(isEnabled);
		}

		/**
		 * Parses the stored paths, skipping empty entries and duplicates. Folder handles are
		 * created even for paths that do not exist.
		 */
		@Override
		public void doRefreshRow() {
			final DefaultDeployTaskBuilder.AbstractTask task = getTask();
			String value = task.getValue(property.attrName);
			final List<IFolder> folders = Lists.newArrayList();
			for (final String path : Splitter.on('|').split(value)) {
				if (!Strings.isNullOrEmpty(path)) {
					final IFolder folder = webProjectPropertiesProvider.getProject().getFolder(path);
					if (!folders.contains(folder)) {
						folders.add(folder);
					}
				}
			}
			tableViewer.setInput(folders);
			tableViewer.refresh();
		}

		@Override
		public Rectangle getControlBounds() {
			return tableViewer.getControl().getBounds();
		}

		/**
		 * Serializes the current order, skipping empty and repeated paths. Example: folders
		 * WebContent and res/img store "WebContent|res/img".
		 */
		private void changeValue() {
			List<String> paths = Lists.newArrayList();
			for (Object obj : (List<?>) tableViewer.getInput()) {
				IFolder folder = (IFolder) obj;
				final String path = folder.getProjectRelativePath().toString();
				if (!Strings.isNullOrEmpty(path) && !paths.contains(path)) {
					paths.add(path);
				}
			}
			final String newValue = Joiner.on('|').join(paths);
			setValue(newValue);
		}

		protected void setValue(String value) {
			try {
				final DefaultDeployTaskBuilder.AbstractTask task = getTask();
				task.setValue(property.attrName, value);
				refresh();
				taskChangeManager
						.notifyTaskChanged(new TaskChangeManager.SingleTaskChangeEvent(
								task));
			} catch (Exception exc) {
				Logs.logError(exc, exc.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

	}

	/**
	 * Shows only folders. At project level it hides the Model and .Temp~ folders, and it reports a
	 * container as expandable only when it has a listed folder.
	 */
	private static final class WebContentFolderContentProvider extends
			WorkbenchContentProvider {

		@Override
		public boolean hasChildren(Object element) {
			try {
				// Only the folders that getChildren lists count, so a folder holding only files
				// does not show as expandable.
				if (element instanceof IContainer) {
					final IResource[] members = ((IContainer) element)
							.members(IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS);
					// Empty containers are rejected on the member count alone, before the filtered
					// child list is computed.
					if (members.length > 0 && getChildren(element).length > 0)
						return true;
				}
				return false;
			} catch (CoreException e) {
				// in case of exception, assume no children
				return false;
			}
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			final Object[] children = super.getChildren(parentElement);
			final List<Object> newChildren = Lists.newArrayList();
			for (Object child : children) {
				if (child instanceof IFolder) {
					final IFolder folder = ((IFolder) child);
					if (parentElement instanceof IProject) {
						final String folderName = folder.getName();
						if ("Model".equals(folderName)
								|| ".Temp~".equals(folderName)) {
							// skip the "Model" and ".Temp~" project folders
							continue;
						}
					}
					newChildren.add(folder);
				}
			}
			return newChildren.toArray();
		}
	}

}
