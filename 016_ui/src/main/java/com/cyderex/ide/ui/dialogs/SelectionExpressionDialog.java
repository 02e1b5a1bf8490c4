/*
 * Lets the user build a selection expression as a row of condition references joined by AND/OR on
 * an expression-editor desktop, with a read-only preview above it and a status label below.
 * create() loads the starting value into the desktop and fills the preview. After that, every item
 * change re-reads the desktop tokens into currentExpTokens and the preview. When the desktop
 * yields no tokens, both fall back to tokens derived from the selector. Three nested factories
 * decide how an input string is split into tokens, which toolbar actions exist, and what each
 * condition item looks like: a combo of available condition ids plus optional "If Null" true/false
 * wrapping. On OK, computeResult joins the token values and labels into a two-element result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.DefaultTokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.ActionFactory;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.DesktopSelectionListener;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.ExpressionItemListener;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.ITokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop.TokenExpFactory;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;
import com.cyderex.ide.ui.expressioneditor.actions.AddExpressionAction;
import com.cyderex.ide.ui.expressioneditor.actions.DeleteItemAction;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Also listens to desktop selection, so the status label shows the message contribution of the
 * item when exactly one is selected.
 */
public class SelectionExpressionDialog extends SelectionStatusDialog implements DesktopSelectionListener {
	/**
	 * When false, each item's "If Null" checkbox and true/false radios are created disabled and
	 * grayed, so the wrapper cannot be chosen through those controls.
	 */
	private final boolean supportIfNullProperty;
	private FormToolkit formToolkit;
	private Text previewTextArea;
	private ExpressionEditorDesktop desktop;
	private Label label;
	private final String startingValue;
	private final IMFElement selector;
	/**
	 * Tokens last shown in the preview, possibly the selector fallback; ExplicitItemsAction reads
	 * them to rebuild the desktop. Null until the first update.
	 */
	private List<SelectionExpressionToken> currentExpTokens;

	/**
	 * Operators offered between items: labels and values are both upper-case AND/OR, matching the
	 * case that getCurrentResult writes into the result.
	 */
	private static final ExpressionItemDescriptor EXPRESSION_ITEM_DESCRIPTOR = new ExpressionItemDescriptor("Condition", //$NON-NLS-1$
			new String[] { "AND", "OR" }, new String[] { "AND".toUpperCase(), "OR".toUpperCase() }, //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			null);

	/**
	 * The selector supplies the condition ids for every combo and is where ids are resolved and
	 * validated; startingValue is only applied in create(), once the desktop exists.
	 */
	public SelectionExpressionDialog(Shell parent, IMFElement selector, String startingValue, FormToolkit formToolkit,
			boolean supportIfNullProperty) {
		super(parent);
		setTitle("Selection Expression");
		this.formToolkit = formToolkit;
		this.selector = selector;
		this.startingValue = startingValue;
		this.supportIfNullProperty = supportIfNullProperty;
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Control selComponent = createSelectionComponent(area);
		// Makes the selection component take all the space the dialog area gives it when the shell
		// is resized.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	/*
	 * Creates the selection component: expression preview, editor desktop and status label.
	 */
	protected Composite createSelectionComponent(Composite parent) {
		// Puts the status line, which the desktop's setMessage callback drives, above the
		// OK/Cancel buttons.
		setStatusLineAboveButtons(true);
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		// preview shell
		Composite previewComp = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout();
		previewComp.setLayout(gl);
		previewComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label previewTitle = new Label(previewComp, SWT.NONE);
		previewTitle.setFont(previewTitle.getParent().getFont());
		previewTitle.setText("Expression:");
		previewTitle.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewTextArea = new Text(previewComp,
				SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		previewTextArea.setFont(previewTextArea.getParent().getFont());
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Sizes the preview to about five text lines of its own font.
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(previewTextArea, 5);
		previewTextArea.setLayoutData(gd);

		// Every item change refreshes the preview; validation messages from the desktop are turned
		// into dialog status.
		desktop = new ExpressionEditorDesktop(composite, EXPRESSION_ITEM_DESCRIPTOR, new ExpressionItemListener() {

			public void itemChanged(boolean changed) {
				updateCurrentExpTokens();
			}

			public void setMessage(String newMessage, int newType) {
				// Maps message types to status severities: ERROR and WARNING keep their level, and
				// any other type, such as NONE, is shown as INFO. The original type is kept as the
				// Status code.
				int severity = IStatus.INFO;
				switch (newType) {
				case IMessageProvider.ERROR:
					severity = IStatus.ERROR;
					break;
				case IMessageProvider.WARNING:
					severity = IStatus.WARNING;
					break;
				default:
					break;
				}
				updateStatus(new Status(severity, "com.cyderex.ide.ui", newType, newMessage, null));
			}
		}, null, new SelectionExpressionTokenExpFactory(), new SelectionExpressionActionFactory(),
				new SelectionExpressionItemFactory(this.supportIfNullProperty), true);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 400; // set a default virtual canvas
		gd.widthHint = 600;
		desktop.setLayoutData(gd);
		// Registers this dialog so that desktop selection changes reach selectionChanged and
		// update the status label.
		desktop.addSelectionListener(this);

		// status label
		label = new Label(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalIndent = 5;
		gd.verticalIndent = 5;
		label.setLayoutData(gd);

		// The help context id is the plugin prefix plus the simple class name, for example
		// "com.cyderex.ide.ui.SelectionExpressionDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
				"com.cyderex.ide.ui." + getClass().getSimpleName());
		return composite;
	}

	/**
	 * Rebuilds the preview from the desktop tokens. For an empty desktop it uses the tokens
	 * SelectionExpressionToken derives from the selector, so the preview and the Explicit action
	 * then reflect that derived expression. Labels are joined by single spaces and the trailing
	 * space is trimmed.
	 */
	private void updateCurrentExpTokens() {
		StringBuffer label = new StringBuffer();
		currentExpTokens = desktop.getResultAsToken();
		if (currentExpTokens == null || currentExpTokens.isEmpty()) {
			currentExpTokens = SelectionExpressionToken.getResultAsToken(selector);
		}
		if (currentExpTokens != null) {
			for (SelectionExpressionToken p : currentExpTokens) {
				label.append(p.label + " "); //$NON-NLS-1$
			}
		}
		previewTextArea.setText(label.toString().trim());
	}

	/**
	 * Builds {value, label} from the desktop only, with no selector fallback, so an empty desktop
	 * gives two empty strings. Operators are upper-cased: tokens " c1 ", "and", "c2" give the
	 * value "c1 AND c2".
	 */
	private String[] getCurrentResult() {
		List<SelectionExpressionToken> temp = desktop.getResultAsToken();
		StringBuffer value = new StringBuffer();
		StringBuffer label = new StringBuffer();
		if (temp != null) {
			for (SelectionExpressionToken p : temp) {
				String v = p.value.trim();
				if (v.equalsIgnoreCase("AND")) {
					v = "AND";
				} else if (v.equalsIgnoreCase("OR")) {
					v = "OR";
				}
				value.append(v + " ");
				label.append(p.label.trim() + " ");
			}
		}
		return new String[] { value.toString().trim(), label.toString().trim() };
	}

	/**
	 * Called by SelectionStatusDialog when OK is pressed, to store the result returned to the
	 * caller.
	 */
	protected void computeResult() {
		setSelectionResult(getCurrentResult());
	}

	@Override
	public void create() {
		// The desktop is built inside super.create(), through createDialogArea, so it can only be
		// started and previewed after this call.
		super.create();
		desktop.start(startingValue);
		updateCurrentExpTokens();
	}

	@Override
	public boolean close() {
		// Stops the desktop while its controls still exist, before the shell is disposed.
		desktop.stop();
		return super.close();
	}

	public void selectionChanged(List<AbstractEditorItem> currentSelection) {
		// The label is null before the dialog area is created and disposed after close. A
		// selection of zero or several items clears the text.
		if (label != null && !label.isDisposed()) {
			String msg = ""; //$NON-NLS-1$
			if (currentSelection != null && currentSelection.size() == 1) {
				AbstractEditorItem item = currentSelection.get(0);
				msg = item.getMessageContribution();
			}
			label.setText(msg);
		}
	}

	/**
	 * Turns an expression string into desktop tokens, folding each IFNULLTRUE(/IFNULLFALSE( group
	 * into a single token.
	 */
	private static class SelectionExpressionTokenExpFactory implements TokenExpFactory {

		public List<ITokenExpInfo> getExpressionList(String inputValue, Pair[] inputOps, String[] opLabels,
				String[] opValues) {
			List<ITokenExpInfo> list = new ArrayList<ITokenExpInfo>();
			String[] ss = SelectionExpressionHelper.tokenize(inputValue);
			for (int i = 0; i < ss.length; i++) {
				final String s0 = ss[i];
				final boolean impliedTrue = "IFNULLTRUE(".equals(s0); //$NON-NLS-1$
				final boolean impliedFalse = "IFNULLFALSE(".equals(s0); //$NON-NLS-1$
				// A wrapper is folded only when the opener is followed by one inner token and then
				// ")". For example, tokens "IFNULLTRUE(", "c1", ")", "AND" become the token
				// "IFNULLTRUE(c1)" with idRef "c1". Otherwise the opener stays a plain token. The
				// i >= length-2 test makes sure ss[i+2] exists before it is read.
				if (!impliedTrue && !impliedFalse || i >= ss.length - 2 || !")".equals(ss[i + 2])) { //$NON-NLS-1$
					ITokenExpInfo t = new STokenExpInfo(s0, opLabels, opValues);
					list.add(t);
				} else {
					final String s1 = ss[i + 1];
					String value = s0 + s1 + ss[i + 2];
					
					ITokenExpInfo t = new STokenExpInfo(value, opLabels, opValues, s1, impliedTrue, impliedFalse);
					list.add(t);
					
					// Skips the inner id and the closing parenthesis consumed above; the loop
					// increment then moves past the opener's group.
					i++;i++;
				}
			}
			return list;
		}

		public ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels, String[] opValues) {
			return null; // not supported
		}

		/**
		 * Token info that also carries the IfNull flags and the referenced id.
		 */
		private static class STokenExpInfo extends DefaultTokenExpInfo {
			private final boolean impliedTrue;
			private final boolean impliedFalse;
			private final String idRef;

			public STokenExpInfo(String value, String[] opLabels, String[] opValues) {
				// A plain token uses its whole value as the id reference, with both IfNull flags
				// off.
				this(value, opLabels, opValues, value, false, false);
			}

			public STokenExpInfo(String value, String[] opLabels, String[] opValues, String idRef, boolean impliedTrue,
					boolean impliedFalse) {
				super(value, opLabels, opValues);
				this.impliedTrue = impliedTrue;
				this.impliedFalse = impliedFalse;
				// A null or empty id becomes "", and surrounding spaces are trimmed.
				idRef = StringUtils.defaultIfEmpty(idRef, "").trim(); //$NON-NLS-1$

				// only id reference tokens keep their id
				if (getType() == 0) {
					this.idRef = idRef;
				} else {
					this.idRef = ""; //$NON-NLS-1$
				}

			}

		}

	}

	/**
	 * An inner class, because its action reads the dialog's currentExpTokens.
	 */
	private class SelectionExpressionActionFactory implements ActionFactory {

		public List<AbstractExpressionEditorDesktopAction> getEditingActions(ExpressionEditorDesktop desktop) {
			List<AbstractExpressionEditorDesktopAction> actions = new ArrayList<AbstractExpressionEditorDesktopAction>();
			actions.add(new AddExpressionAction(desktop));
			actions.add(new DeleteItemAction(desktop));
			return actions;
		}

		public List<AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop desktop) {
			List<AbstractExpressionEditorDesktopAction> actions = new ArrayList<AbstractExpressionEditorDesktopAction>();
			actions.add(new ExplicitItemsAction(desktop));
			return actions;
		}

		public class ExplicitItemsAction extends AbstractExpressionEditorDesktopAction {

			public ExplicitItemsAction(ExpressionEditorDesktop desktop) {
				super("Explicit", desktop);
				setImageDescriptor(WebMLImages.EXPLICIT_EXPR.getDescriptor());
				setDisabledImageDescriptor(WebMLImages.EXPLICIT_EXPR_DIS.getDescriptor());
				setToolTipText("Explicit the current expression");
			}

			/**
			 * Rewrites the desktop from the preview tokens' values, turning the selector-derived
			 * fallback into explicit, editable items. It does nothing when there are no tokens,
			 * and any failure is logged rather than thrown.
			 */
			public void run() {
				try {
					if (currentExpTokens != null && !currentExpTokens.isEmpty()) {
						StringBuffer value = new StringBuffer();
						for (SelectionExpressionToken p : currentExpTokens) {
							value.append(p.value + " ");
						}
						desktop.start(value.toString().trim());
						// Firing the change runs the dialog's itemChanged listener, which
						// refreshes currentExpTokens and the preview from the new items.
						desktop.fireItemChanged(null);
						actionDone();
					}
				} catch (Throwable e) {
					Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
				}
			}

			/**
			 * Enabled only while the desktop is empty, which is when the preview is showing the
			 * selector fallback.
			 */
			@Override
			public void setItem(AbstractExpressionItem item) {
				setEnabled(desktop.isEmpty());
			}
		}

	}

	/**
	 * An inner class, because its items use the dialog's selector, formToolkit and desktop.
	 */
	private class SelectionExpressionItemFactory extends AbstractDefaultItemFactory {
		private final boolean supportIfNullProperty;

		public SelectionExpressionItemFactory(boolean supportIfNullProperty) {
			this.supportIfNullProperty = supportIfNullProperty;
		}

		@Override
		public final AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String newInputValue) {
			return new SelectionExpressionItem(desktop, newInputValue);
		}

		/**
		 * One condition slot, made of a checkbox, two radios and a combo. Its value is either a
		 * bare id or the id wrapped as IFNULLTRUE(id) or IFNULLFALSE(id).
		 */
		private class SelectionExpressionItem extends AbstractExpressionItem {
			/**
			 * True while updateControls sets the widgets from code, so the shared listener ignores
			 * those events and does not call setValue again.
			 */
			private boolean selecting;
			private Button impliedBtn;
			private Button trueBtn;
			private Button falseBtn;
			private CCombo2 combo;
			private List<IMFElement> comboItems;
			private boolean impliedTrue;
			private boolean impliedFalse;
			private String idRef;

			public SelectionExpressionItem(ExpressionEditorDesktop desktop, String newItemValue) {
				super(desktop, newItemValue);
			}

			/**
			 * The desktop notification refreshes the preview through the dialog listener, and the
			 * direct call refreshes the status label.
			 */
			private void changed() {
				getDesktop().fireItemChanged(null);
				SelectionExpressionDialog.this.selectionChanged(getDesktop().getSelection());
			}

			@Override
			protected void initialize(Composite mainComposite) {
				Composite centerComp = createCenterComposite(mainComposite);

				// Shared by the checkbox, both radios and the combo: it rebuilds the value from
				// the widgets. With the box checked, the id is wrapped in IFNULLFALSE if False is
				// selected and IFNULLTRUE otherwise, so checking the box with no radio selected
				// gives IFNULLTRUE. Example: id c1, box checked, False selected gives
				// "IFNULLFALSE(c1)". The item then becomes the only selection.
				SelectionListener controlListener = new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						if (selecting) {
							return;
						}
						String newValue = getIdRefFromCombo();
						if (impliedBtn.getSelection()) {
							newValue = (falseBtn.getSelection() ? "IFNULLFALSE(" : "IFNULLTRUE(") + newValue + ")";
						}
						setValue(newValue);
						SelectionExpressionDialog.this.desktop.clearSelection();
						select(true);
						SelectionExpressionDialog.this.desktop.selectionChanged();
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}
				};

				// Initial Row
				Composite topComposite = createComposite(centerComp, 0);
				// Three columns: checkbox, its label, and the radio group.
				GridLayout gl = new GridLayout(3, false);
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				topComposite.setLayout(gl);
				GridData gd = new GridData(GridData.FILL_BOTH);
				topComposite.setLayoutData(gd);

				impliedBtn = new Button(topComposite, SWT.CHECK);
				impliedBtn.setFont(mainComposite.getFont());
				impliedBtn.addSelectionListener(controlListener);
				final Label impliedBtnText = new Label(topComposite, SWT.CHECK);
				impliedBtnText.setText("If Null: "); //$NON-NLS-1$
				impliedBtnText.setFont(mainComposite.getFont());
				gd = new GridData(GridData.FILL_BOTH);
				gd.horizontalIndent = 4;
				impliedBtnText.setLayoutData(gd);

				// Initial Row
				final Composite radioBtnComp = createComposite(topComposite, 0);
				// Four columns: True radio, its label, False radio, its label.
				gl = new GridLayout(4, false);
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				radioBtnComp.setLayout(gl);
				gd = new GridData(GridData.FILL_BOTH);
				radioBtnComp.setLayoutData(gd);

				trueBtn = new Button(radioBtnComp, SWT.RADIO);
				trueBtn.setFont(mainComposite.getFont());
				gd = new GridData();
				gd.horizontalIndent = 2;
				trueBtn.setLayoutData(gd);
				trueBtn.addSelectionListener(controlListener);
				Label trueBtnLabel = new Label(radioBtnComp, SWT.NONE);
				gd = new GridData();
				gd.horizontalIndent = 4;
				trueBtnLabel.setLayoutData(gd);
				trueBtnLabel.setText("True");

				falseBtn = new Button(radioBtnComp, SWT.RADIO);
				falseBtn.setFont(mainComposite.getFont());
				gd = new GridData();
				gd.horizontalIndent = 2;
				falseBtn.setLayoutData(gd);
				falseBtn.addSelectionListener(controlListener);
				Label falseBtnLabel = new Label(radioBtnComp, SWT.NONE);
				gd = new GridData();
				gd.horizontalIndent = 4;
				falseBtnLabel.setLayoutData(gd);
				falseBtnLabel.setText("False");

				// Bottom Row
				Composite bottomComposite = createComposite(centerComp, 0);
				gl = new GridLayout();
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				bottomComposite.setLayout(gl);
				gd = new GridData(GridData.FILL_BOTH);
				bottomComposite.setLayoutData(gd);

				// A read-only combo, so an id can only be picked from the list; an unknown id is
				// shown as text only by selectIdRefInCombo.
				combo = CCombo2.createFormCCombo2(bottomComposite, SWT.BORDER | SWT.READ_ONLY, formToolkit);
				fillCombo();
				combo.setBackground(bottomComposite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				combo.setFont(mainComposite.getFont());
				combo.setLayoutData(new GridData(GridData.FILL_BOTH));
				combo.addSelectionListener(controlListener);
				// Opening the dropdown first makes this item the only selection, so the status
				// label describes it while the user picks.
				combo.addDropDownListener(new CCombo2.DropDownListener() {
					public void aboutToDropDown() {
						SelectionExpressionDialog.this.desktop.clearSelection();
						select(true);
						SelectionExpressionDialog.this.desktop.selectionChanged();
					}

					public void droppedDown() {
					}
				});

				// Without IfNull support, the checkbox, its label and every radio control are
				// disabled and grayed.
				if (!supportIfNullProperty) {
					impliedBtn.setEnabled(false);
					impliedBtnText.setEnabled(false);
					final Color grayColor = getDisplay().getSystemColor(SWT.COLOR_GRAY);
					impliedBtnText.setForeground(grayColor);
					radioBtnComp.setEnabled(false);
					for (Control ctrl : radioBtnComp.getChildren()) {
						ctrl.setEnabled(false);
						ctrl.setForeground(grayColor);
					}
				}
			}

			/**
			 * Maps the combo index back into comboItems, whose order fillCombo keeps equal to the
			 * displayed labels. No selection gives "".
			 */
			private String getIdRefFromCombo() {
				final int i = combo.getSelectionIndex();
				if (i < 0) {
					return ""; //$NON-NLS-1$
				} else {
					return comboItems.get(i).valueOf("@id"); //$NON-NLS-1$
				}
			}

			private void selectIdRefInCombo(String idRef) {
				// Resets the text colour first, so red from an earlier unknown id does not remain.
				// A matching element id selects its entry; otherwise the raw id is shown as text,
				// in red unless empty.
				int i = 0;
				Text comboText = combo.getTextWidget();
				comboText.setForeground(comboText.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
				for (IMFElement cond : comboItems) {
					if (cond.valueOf("@id").equals(idRef)) {
						combo.select(i);
						return;
					}
					i++;
				}
				combo.setText(idRef);
				if (!idRef.equals("")) { //$NON-NLS-1$
					comboText.setForeground(ColorConstants.red);
				}
			}

			/**
			 * Labels are computed after sorting, so index i in the combo and in comboItems refers
			 * to the same element, which getIdRefFromCombo depends on.
			 */
			private void fillCombo() {
				comboItems = new ArrayList<IMFElement>();
				for (String idRef : SelectionExpressionHelper.getAvailableIdRefs(selector)) {
					comboItems.add(selector.getElementById(idRef));
				}

				Collections.sort(comboItems, new Comparator<IMFElement>() {
					public int compare(IMFElement o1, IMFElement o2) {
						return WebMLTreeChildrenComparator.INSTANCE.compare(o1, o2);
					}
				});

				final String[] idRefs = new String[comboItems.size()];
				for (int i = 0; i < comboItems.size(); i++) {
					idRefs[i] = WebMLElementLabelProvider.INSTANCE.getText(comboItems.get(i));
				}
				combo.setItems(idRefs);
			}

			@Override
			public void setValue(String newValue) {
				// Parses the flags and the id only when the stored value really changes, reading
				// getValue() back after super.setValue. "IFNULLFALSE(c1)" sets impliedFalse and
				// idRef "c1". For "IFNULLTRUE()", iBegin and iEnd are both 11, so idRef is "". A
				// bare "c1" clears both flags. The controls are refreshed in every case.
				final String oldValue = getValue();
				super.setValue(newValue);
				newValue = getValue();
				if (!oldValue.equals(newValue)) {
					impliedTrue = newValue.startsWith("IFNULLTRUE(") && newValue.endsWith(")");
					impliedFalse = newValue.startsWith("IFNULLFALSE(") && newValue.endsWith(")");
					idRef = newValue;
					if (impliedTrue || impliedFalse) {
						int iBegin = newValue.indexOf("(") + 1;
						int iEnd = newValue.length() - 1;
						if (iBegin <= iEnd) {
							idRef = newValue.substring(iBegin, iEnd);
						} else {
							idRef = "";
						}
					}
					changed();
				}
				updateControls();
			}

			private void updateControls() {
				// The radios are enabled only while wrapped. The finally block resets selecting
				// even if a widget call throws, so the listener does not stay muted.
				selecting = true;
				try {
					selectIdRefInCombo(getIdRef());
					final boolean impliedSelected = impliedTrue || impliedFalse;
					impliedBtn.setSelection(impliedSelected);
					trueBtn.setEnabled(impliedSelected);
					trueBtn.setSelection(impliedTrue);
					falseBtn.setEnabled(impliedSelected);
					falseBtn.setSelection(impliedFalse);
				} finally {
					selecting = false;
				}
			}

			@Override
			protected void updateTextLabel() {
				// nothing to do
			}

			/**
			 * The item's label is the same text shown in the status label.
			 */
			public String getLabel() {
				return getMessageContribution();
			}

			@Override
			protected Control getEditorControl() {
				return combo;
			}

			@Override
			protected int getValidationMessageType() {
				// A wrapper around an empty id is always an error; otherwise validity depends on
				// whether the helper accepts the id for the selector.
				String id = getIdRef();
				if ((impliedTrue || impliedFalse) && id.equals(""))
					return IMessageProvider.ERROR;
				return SelectionExpressionHelper.isValidConditionIdRef(selector, id) ? IMessageProvider.NONE
						: IMessageProvider.ERROR;
			}

			private String getIdRef() {
				// A null or empty id becomes "", and surrounding spaces are trimmed.
				return StringUtils.defaultIfEmpty(idRef, "").trim();
			}

			@Override
			public String getMessageContribution() {
				// Shows the condition's label when the id resolves to an element, otherwise the
				// raw id, wrapped the same way as the value, for example IFNULLTRUE(label).
				String condId = getIdRef();
				IMFElement condition = selector.getElementById(condId);
				if (condition != null) {
					condId = SelectionExpressionToken.getIdLabelFromCondition(condition);
				}
				return (impliedTrue ? "IFNULLTRUE(" : impliedFalse ? "IFNULLFALSE(" : "") + condId
						+ (impliedTrue || impliedFalse ? ")" : "");
			}
		}
	}
}
