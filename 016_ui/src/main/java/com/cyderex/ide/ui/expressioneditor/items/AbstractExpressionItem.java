package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.AbstractEditItemDialog;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An operand of the expression. The subclass builds its controls in initialize, which the desktop
 * calls once the item is made; the item then takes its first value through setValue. Edit opens
 * the edit dialog of the desktop's item descriptor on the value.
 */
public abstract class AbstractExpressionItem extends AbstractEditorItem {

	private final String initialValue;

	private String value = "";

	private String label;

	public AbstractExpressionItem(ExpressionEditorDesktop desktop, String value) {
		super(desktop, SWT.NONE);
		this.initialValue = value == null ? "" : value;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		setLayout(layout);
		hookSelection(this);
	}

	/** Builds the controls and shows the first value; called by the desktop. */
	public final void create() {
		initialize(this);
		setValue(initialValue);
	}

	protected abstract void initialize(Composite mainComposite);

	protected Composite createCenterComposite(Composite mainComposite) {
		Composite centerComposite = createComposite(mainComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		centerComposite.setLayout(layout);
		centerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return centerComposite;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue == null ? "" : newValue.trim();
		label = null;
		updateTextLabel();
	}

	@Override
	public String getLabel() {
		return label != null ? label : value;
	}

	/** Shows the value in the item's controls. */
	protected abstract void updateTextLabel();

	/** The control that edits the value; it takes the focus when the item is added. */
	protected abstract Control getEditorControl();

	/** IMessageProvider.NONE when the value is valid, else the severity of its problem. */
	protected abstract int getValidationMessageType();

	public final boolean isValid() {
		return getValidationMessageType() != IMessageProvider.ERROR;
	}

	public final void setFocusOnEditor() {
		Control control = getEditorControl();
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}

	/**
	 * Opens the descriptor's edit dialog (made with the shell, the desktop's dialog manager and the
	 * value); on OK its result (value, label) becomes the item's.
	 */
	public void editExpression() {
		Class<? extends AbstractEditItemDialog> dialogClass = getDesktop().getExpressionDescriptor()
				.getEditItemDialogClass();
		if (dialogClass == null) {
			return;
		}
		try {
			AbstractEditItemDialog dialog = dialogClass.getConstructor(Shell.class, Object.class, String.class)
					.newInstance(getShell(), getDesktop().getEditItemDialogManager(), getValue());
			if (dialog.open() == Window.OK && dialog.getResult() != null) {
				Object[] result = dialog.getResult();
				setValue((String) result[0]);
				if (result.length > 1) {
					label = (String) result[1];
					updateTextLabel();
				}
				getDesktop().fireItemChanged(this);
			}
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}
}
