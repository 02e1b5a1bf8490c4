/*
 * Page where the user types a constant value, which is stored as the pre-query wrapped in single
 * quotes and loaded back without them each time the page is shown.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ConstantDerivedElementWizardPage extends AbstractDerivedElementWizardPage {
	private Text text;

	public ConstantDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super(
				"Constant Attribute",
				"Attribute Derivation - Step 2 - Constant attribute: Enter the value of the constant attribute",
				wizardContext);
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		text = DialogUtils.createStringField(comp, "Constant value:");
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				constantFieldChanged();
			}
		});
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(comp);
	}

	private void initControls() {
		// Strips one leading and one trailing quote, so "'abc'" becomes "abc". The length checks
		// leave a lone "'" unchanged, and "''" becomes "'" because the first strip leaves a single
		// character.
		String preQuery = StringUtils.defaultIfEmpty(getPreQuery(), "").trim();
		if (preQuery.startsWith("'") && preQuery.length() > 1) {
			preQuery = preQuery.substring(1);
		}
		if (preQuery.endsWith("'") && preQuery.length() > 1) {
			preQuery = preQuery.substring(0, preQuery.length() - 1);
		}
		text.setText(preQuery);
		constantFieldChanged();
	}

	@Override
	public void setVisible(boolean visible) {
		// Reloads each time the page is shown, so edits that were not saved through Next or Finish
		// are replaced by the stored value.
		if (visible) {
			initControls();
		}
		super.setVisible(visible);
	}

	@Override
	protected void updateCurrentResult() {
		setPreQuery("'" + text.getText() + "'");
		recomputeCurrentResult();
	}

	private void constantFieldChanged() {
		// Any non-empty text completes the page, including text made only of spaces, because the
		// text is not trimmed here.
		setPageComplete(!text.getText().equals(""));
	}

	@Override
	public boolean aboutToFinishPressed() {
		super.aboutToFinishPressed();
		// Stores the value before leaving the page, whichever button is pressed.
		updateCurrentResult();
		return true;
	}

	@Override
	public boolean aboutToNextPressed() {
		super.aboutToNextPressed();
		updateCurrentResult();
		return true;
	}

}
