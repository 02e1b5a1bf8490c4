/*
 * Shows a table of conditional visibility entries for one model element and lets the user add,
 * edit, remove and import entries, changing the caller's list in place. The constructor collects
 * the element's boolean expressions once into parallel id and name lists, and these lists are
 * passed to the edit and import dialogs as the condition choices. Selecting a table row enables
 * Edit and Remove and shows that entry's script in a read-only text area. Each button action
 * updates the shared list, refreshes the viewer and reselects the affected entry. When the user
 * presses OK, the result is every entry in the list.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.GenericExpressionType;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IGenericExpression;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog listing the conditional visibility entries of an element and letting
 * the user create, edit, remove and import them.
 * 
 * @see ConditionalVisibilityEditDialog
 * @see SelectionStatusDialog
 */
public class ConditionalVisibilityDialog extends SelectionStatusDialog {
	/**
	 * The caller's own list and also the table viewer's input. New and Import add to it, Remove
	 * deletes from it and Edit changes an entry in place, so each change is followed by a viewer
	 * refresh.
	 */
	private final List<ConditionalVisibilityInfo> dialogInput;
	/**
	 * Parallel id and name lists from getAvailableConditionExpressions, computed once for the
	 * element and passed unchanged to every edit and import dialog opened from here.
	 */
	private final Pair<List<String>, List<String>> conds;
	private IMFElement element;
	private VisibilityConditionTypes.Type type;
	/**
	 * Name shown between condition expressions and boolean variables. Its slot in the id list
	 * holds null, and the edit dialog treats that as no selection.
	 */
	public static final String SEPARATOR_NAME = "------------";

	/**
	 * Constructs a new instance of the
	 * {@link ConditionalVisibilityDialog}.
	 * 
	 * @param parent the parent shell on which the shell's dialog will be
	 *            opened
	 * @param dialogInput the list of entries edited by this dialog
	 * @param type the visibility condition type
	 * @param element the element the conditions refer to
	 */
	public ConditionalVisibilityDialog(
			Shell parent,
			List<ConditionalVisibilityInfo> dialogInput,
			final VisibilityConditionTypes.Type type, IMFElement element) {

		super(parent);

		setTitle("Conditional " + type.state);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.element = element;
		this.type = type;
		this.dialogInput = dialogInput;
		// Because the choices are computed here, expressions added to the model while this dialog
		// is open do not appear in it.
		conds = getAvailableConditionExpressions(element);
	}

	/**
	 * Collects the boolean expressions available to elem and splits them into condition
	 * expressions and variables; any other kind raises a RuntimeException. Each group is sorted by
	 * name with String.compareTo, so uppercase sorts before lowercase. An entry with an empty id
	 * or name is dropped from both lists together, which keeps index i of the id list matched with
	 * index i of the name list. Example: conditions B and A plus variable x give ids [idA, idB,
	 * null, idX] and names [A, B, separator, x]. Both lists are returned unmodifiable.
	 */
	public static final Pair<List<String>, List<String>> getAvailableConditionExpressions(
			IMFElement elem) {
		List<String> idRefsList = Lists.newArrayList();
		List<String> namesList = Lists.newArrayList();
		Supplier<List<IGenericExpression>> booleanExpressionSupplier = GenericExpressionType
				.getAvailableBooleanExpressionsSupplier(elem);
		List<IConditionExpression> conditions = Lists.newArrayList();
		List<IVariable> booleanVars = Lists.newArrayList();
		for (IGenericExpression genericExpression : booleanExpressionSupplier
				.get()) {
			if (genericExpression instanceof IConditionExpression) {
				conditions.add((IConditionExpression) genericExpression);
			} else if (genericExpression instanceof IVariable) {
				booleanVars.add((IVariable) genericExpression);
			} else {
				throw new RuntimeException("Unexpected expression "
						+ genericExpression);
			}

		}
		if (conditions != null && !conditions.isEmpty()) {
			Collections.sort(conditions, new Comparator<IConditionExpression>() {

				@Override
				public int compare(IConditionExpression o1,
						IConditionExpression o2) {
					return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
				}

			});
			for (IConditionExpression cond : conditions) {
				String id = cond.valueOf("@id");
				String name = cond.valueOf("@name");
				if (!name.equals("") && !id.equals("")) {
					idRefsList.add(id);
					namesList.add(name);
				}
			}
		}
		if (booleanVars != null && !booleanVars.isEmpty()) {
			Collections.sort(booleanVars, new Comparator<IVariable>() {

				@Override
				public int compare(IVariable o1, IVariable o2) {
					return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
				}

			});
			// This test uses the unfiltered condition list, so the separator appears even if every
			// condition was dropped for an empty id or name.
			if (conditions != null && !conditions.isEmpty()) {
				// Pairing a null id with the separator name keeps both lists the same length. The
				// edit dialog clears its combo when this index is chosen.
				idRefsList.add(null);
				namesList.add(SEPARATOR_NAME);
			}

			for (IVariable var : booleanVars) {
				String id = var.valueOf("@id");
				String name = var.valueOf("@name");
				if (!name.equals("") && !id.equals("")) {
					idRefsList.add(id);
					namesList.add(name);
				}
			}
		}
		return new Pair<List<String>, List<String>>(
				Collections.unmodifiableList(idRefsList),
				Collections.unmodifiableList(namesList));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The selection component fills the area and takes all extra space when the resizable
		// shell grows.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	/**
	 * Builds a two-column grid. The description label spans both columns, the table and the button
	 * column share a row, and the Expression label and read-only script text span both columns
	 * below them. Table selection drives button enablement and the preview text, and each button
	 * changes dialogInput and then reselects the result.
	 */
	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		{
			// desc
			Label label = new Label(composite, SWT.NONE);
			label.setText("Create, edit, or remove conditional "
					+ StringUtils.lowerCase(type.state) + " for '"
					+ WebMLElementLabelProvider.INSTANCE.getText(element)
					+ "':");
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalSpan = 2;
			label.setLayoutData(gd);
		}
		{

			// SWT.SINGLE allows at most one selected row, so the handlers only use
			// getFirstElement.
			final Table table = new Table(composite, SWT.FULL_SELECTION
					| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);

			table.setLinesVisible(true);

			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite,
					60);
			gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite,
					8);
			table.setLayoutData(gd);
			TableColumn column = new TableColumn(table, SWT.LEFT, 0);
			column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite,
					60));

			// ArrayContentProvider shows the elements of dialogInput directly. ViewerComparator
			// orders rows by their label text, so the display order can differ from the list
			// order.
			final TableViewer tableViewer = new TableViewer(table);
			tableViewer.setContentProvider(new ArrayContentProvider());
			tableViewer.setComparator(new ViewerComparator());

			tableViewer.setInput(this.dialogInput);
			Composite buttonsComposite = new Composite(composite, SWT.NONE);

			gd = new GridData(GridData.FILL_VERTICAL);
			buttonsComposite.setLayoutData(gd);

			layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			buttonsComposite.setLayout(layout);

			final Button newButton = DialogUtils.createButton(buttonsComposite,
					" New... ");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			newButton.setLayoutData(gd);

			final Button editButton = DialogUtils.createButton(buttonsComposite,
					" Edit... ");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			editButton.setLayoutData(gd);
			// Edit and Remove start disabled because nothing is selected yet; the selection
			// listener enables them.
			editButton.setEnabled(false);

			final Button removeButton = DialogUtils.createButton(
					buttonsComposite, " Remove ");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			removeButton.setLayoutData(gd);
			removeButton.setEnabled(false);

			final Button importButton = DialogUtils.createButton(
					buttonsComposite, " Import... ");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			importButton.setLayoutData(gd);

			{
				// desc
				Label label = new Label(composite, SWT.NONE);
				label.setText("Expression:");
				GridData gd2 = new GridData(GridData.FILL_BOTH);
				gd2.grabExcessHorizontalSpace = true;
				gd2.horizontalSpan = 2;
				label.setLayoutData(gd2);
			}

			final Text text = new Text(composite, SWT.V_SCROLL | SWT.H_SCROLL
					| SWT.MULTI | SWT.BORDER | SWT.WRAP);

			gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalSpan = 2;
			gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite,
					70);
			gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite,
					10);
			text.setLayoutData(gd);

			// The text only previews the selected entry's script; changes go through the edit
			// dialog.
			text.setEditable(false);

			tableViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {

						@Override
						public void selectionChanged(SelectionChangedEvent event) {
							// Runs on every selection change, including the setSelection calls in
							// the button handlers, so those calls also update the buttons and the
							// preview.
							IStructuredSelection selection = (IStructuredSelection) tableViewer
									.getSelection();
							editButton.setEnabled(!selection.isEmpty());
							removeButton.setEnabled(!selection.isEmpty());

							if (!selection.isEmpty()) {
								ConditionalVisibilityInfo info = (ConditionalVisibilityInfo) selection
										.getFirstElement();
								text.setText(info.getScript());
							} else {
								text.setText("");
							}
						}

					});

			newButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// A null entry makes the edit dialog start a blank entry bound to the
					// element's root. The first result element is that new entry.
					ConditionalVisibilityEditDialog dialog = new ConditionalVisibilityEditDialog(
							getShell(), null, conds, element.getRootElement(),
							type);
					if (dialog.open() == Window.OK) {

						ConditionalVisibilityInfo info = (ConditionalVisibilityInfo) dialog
								.getResult()[0];

						dialogInput.add(info);
						tableViewer.refresh();
						// Selecting and revealing the new entry scrolls the table to it and,
						// through the selection listener, shows its script.
						tableViewer.setSelection(new StructuredSelection(info),
								true);

					}
				}
			});
			removeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {

					IStructuredSelection selection = (IStructuredSelection) tableViewer
							.getSelection();

					// Remove is enabled only while a row is selected, so the first element is the
					// entry chosen by the user.
					dialogInput
							.remove(((ConditionalVisibilityInfo) selection
									.getFirstElement()));

					tableViewer.refresh();

				}
			});
			editButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) tableViewer
							.getSelection();

					if (!selection.isEmpty()) {

						ConditionalVisibilityInfo oldInfo = (ConditionalVisibilityInfo) selection
								.getFirstElement();

						// The edit dialog works on its own copy of oldInfo, so pressing Cancel
						// leaves the entry unchanged.
						ConditionalVisibilityEditDialog dialog = new ConditionalVisibilityEditDialog(
								getShell(), oldInfo, conds, element
										.getRootElement(), type);
						if (dialog.open() == Window.OK) {
							ConditionalVisibilityInfo info = (ConditionalVisibilityInfo) dialog
									.getResult()[0];
							// Copying into oldInfo updates the entry already held in dialogInput,
							// instead of adding the result as a second entry.
							oldInfo.copy(info);
							tableViewer.refresh();
							tableViewer
									.setSelection(new StructuredSelection(info),
											true);

						}
					}
				}
			});
			importButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The import dialog gets the same condition lists and the element itself
					// rather than its root.
					ConditionalVisibilityImportDialog dialog = new ConditionalVisibilityImportDialog(
							getShell(), conds, element, type);
					if (dialog.open() == Window.OK) {

						ConditionalVisibilityInfo info = (ConditionalVisibilityInfo) dialog
								.getResult()[0];
						// Import can end with OK but no entry; in that case the list is left as it
						// is.
						if (info != null) {

							dialogInput.add(info);
							tableViewer.refresh();
							tableViewer.setSelection(new StructuredSelection(
									info), true);
						}
					}
				}
			});
		}

		// The help id is "com.cyderex.ide.ui." plus the class name. The edit dialog registers the
		// same id.
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						composite,
						"com.cyderex.ide.ui."
								+ getClass().getSimpleName());
		return composite;
	}

	@Deprecated
	protected void computeResult() {
		// The result is every current entry in list order, not in table order.
		setSelectionResult(dialogInput.toArray());
	}

	public List<ConditionalVisibilityInfo> getConditionalVisibilityList() {
		// Read-only view over dialogInput: it reflects later changes to that list but rejects
		// changes made through it.
		return Collections.unmodifiableList(dialogInput);
	}
}
