/*
 * Edits one conditional visibility entry on a working copy. A read-only combo picks the condition
 * by name and a script viewer holds the expression; OK stays disabled until a condition is chosen
 * and the script is not blank. The condition ids and names arrive as parallel lists and are kept
 * as parallel arrays, so a combo index maps to an id by position. refresh() recomputes the OK
 * state after create() and after every combo selection and key release. On OK, the working copy
 * with the latest script becomes the single result, which ConditionalVisibilityDialog reads as
 * getResult()[0].
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog editing a single conditional visibility entry: the condition it
 * refers to and its script expression.
 * 
 * @see ConditionalVisibilityDialog
 * @see SelectionStatusDialog
 */
public final class ConditionalVisibilityEditDialog extends
		SelectionStatusDialog {

	/**
	 * Error status used only to disable the OK button; its message is empty.
	 */
	private final static IStatus ERROR_STATUS = Statuses
			.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$

	private CCombo combo;

	private ScriptViewer scriptViewer;

	/**
	 * Working copy of the entry. This dialog only reads the caller's entry, to build the copy, and
	 * never changes it.
	 */
	private ConditionalVisibilityInfo tempInfo;

	/**
	 * Ids in first and names in second, matched by index; a null id marks the separator.
	 */
	private final Pair<String[], String[]> conds;

	/**
	 * Constructs a new instance of {@link ConditionalVisibilityEditDialog}.
	 * 
	 * @param parent the dialog parent
	 * @param info the entry to edit, or <code>null</code> to create a new one
	 * @param conds the available condition ids and names
	 * @param rootElem the root element of the model
	 * @param type the visibility condition type
	 */
	public ConditionalVisibilityEditDialog(Shell parent,
			ConditionalVisibilityInfo info, Pair<List<String>, List<String>> conds,
			IMFRootElement rootElem, VisibilityConditionTypes.Type type) {

		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.setTitle("Edit Conditional " + type.state);

		// A null info starts an empty entry tied to rootElem. Otherwise the copy constructor is
		// used, so Cancel has nothing to undo.
		if (info == null) {
			this.tempInfo = new ConditionalVisibilityInfo("", "", rootElem);
		} else {
			this.tempInfo = new ConditionalVisibilityInfo(info);
		}
		// toArray with an empty array allocates arrays of the right size, and null ids stay null.
		this.conds = new Pair<String[], String[]>(conds.first.toArray(ArrayUtils.EMPTY_STRING_ARRAY), conds.second.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		composite.setLayout(layout);
		{
			Label label = new Label(composite, SWT.LEFT);
			label.setFont(parent.getFont());
			label.setText("Condition:");
			this.combo = new CCombo(composite, SWT.READ_ONLY | SWT.BORDER);
			this.combo.setBackground(composite.getDisplay().getSystemColor(
					SWT.COLOR_LIST_BACKGROUND));
			this.combo.setFont(parent.getFont());
			this.combo.setItems(conds.second);
			// Shows the name whose id matches the entry. For example, condId idB with ids [idA,
			// idB, null, idX] gives index 1 and the name B. A new entry's empty id matches no id,
			// so the combo starts empty and OK starts disabled.
			int index = ArrayUtils.indexOf(conds.first, tempInfo.getCondId());
			combo.setText(index >= 0 ? conds.second[index] : "");
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			combo.setLayoutData(gd);
			this.combo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						int index = combo.getSelectionIndex();
						// Index -1 (no selection) maps to the empty id. Index 2 in the example
						// above is the separator, whose null id also reaches the else branch; the
						// combo is cleared there, so refresh() disables OK.
						String condId = (index >= 0 && index < conds.first.length) ? conds.first[index]
								: "";
						if (!Strings.isNullOrEmpty(condId)) {
							tempInfo.setCondId(condId);
						} else {
							// the separator entry has no id: clear the selection
							combo.select(-1);
							combo.setText("");
						}
					} finally {
						// Placed in finally so the OK state is recomputed even if setCondId
						// throws.
						refresh();
					}

				}
			});

		}
		{
			// desc
			Label label = new Label(composite, SWT.NONE);
			label.setText("Expression:");
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalSpan = 2;
			label.setLayoutData(gd);
		}
		// Adds an element variable and a getById(id) function to the proposals that the base
		// viewer offers for script completion.
		this.scriptViewer = new ScriptViewer(true) {
			@Override
			protected IScriptProposalProvider getProposalProvider() {
				IScriptProposalProvider proposalProvider = super
						.getProposalProvider();
				VariableProposal elementVar = new VariableProposal("element",
						"Element", "The condition context element",
						WebMLImages.VARIABLE.get());
				proposalProvider.addVariableProposal(elementVar);
				MethodProposal getByIdProposal = new MethodProposal(
						"getById(id)", "Element",
						"Returns the element with the given id", 0);
				proposalProvider.addFunctionProposal(getByIdProposal);
				return proposalProvider;
			}
		};
		Composite scriptComp = this.scriptViewer.createControl(composite,
				SWT.BORDER);
		// Loads the working copy's script, which is empty for a new entry.
		this.scriptViewer.setScript(this.tempInfo.getScript());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 15);
		scriptComp.setLayoutData(gd);
		this.scriptViewer.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// tempInfo follows the editor on key release and again in computeResult(). refresh() reads the viewer
				// directly, so the button state does not depend on this copy.
				tempInfo.setScript(scriptViewer.getScript());
				refresh();
			}
		});

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						composite,
						"com.cyderex.ide.ui."
								+ ConditionalVisibilityDialog.class
										.getSimpleName());
		return composite;
	}

	@Override
	public void create() {
		super.create();
		// refresh() runs after super.create() because it needs the combo, the script viewer and
		// the OK button, and these exist only once the dialog contents are built.
		refresh();
	}

	/**
	 * OK is disabled when no condition name is shown or the script is only whitespace, such as two
	 * spaces. Both tests read the widgets, not tempInfo.
	 */
	private void refresh() {
		// to validate which status to use
		if (this.combo.getText().equals("")) {
			updateButtonsEnableState(ERROR_STATUS);
		} else if (this.scriptViewer.getScript().trim().equals("")) {
			updateButtonsEnableState(ERROR_STATUS);
		} else {
			updateButtonsEnableState(Status.OK_STATUS);
		}
	}

	@SuppressWarnings("deprecation")
	protected void computeResult() {
		// Reads the viewer once more, so the result carries the current text even if the last
		// change came without a key release.
		tempInfo.setScript(scriptViewer.getScript());
		setSelectionResult(new Object[] { tempInfo });
	}

	@Override
	public int open() {
		// open() blocks until the dialog closes, so by this point computeResult has already run on
		// OK and the viewer is no longer needed.
		int result = super.open();
		this.scriptViewer.dispose();
		return result;
	}
}
