/*
 * Wizard page that lets the user edit a derivation query as free text in a multi-line scrolling
 * text area. The area starts with the page's current result, or empty text when there is none, and
 * each edit is copied back as the new current result. The page is complete as soon as it is
 * created, whatever the text holds.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ManuallyDerivedElementWizardPage extends AbstractDerivedElementWizardPage {

	private Text textArea;

	public ManuallyDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Manually Derived", "Step 2 - Manual editing. Edit the derivation query", wizardContext);

	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());

		textArea = DialogUtils.createTextArea(comp,
				SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);

		// A null or empty result shows as an empty text area.
		String currentResult = StringUtils.defaultIfEmpty(getCurrentResult(), "");
		textArea.setText(currentResult);
		// The listener is added after the initial setText, so the initial text is copied to the
		// result by the explicit call below rather than by the listener.
		textArea.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				updateCurrentResult();
			}
		});
		textArea.setLayoutData(new GridData(GridData.FILL_BOTH));

		updateCurrentResult();

		// No validation is applied: even empty text leaves the page complete.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(comp);

	}

	@Override
	protected void updateCurrentResult() {
		setCurrentResult(textArea.getText());
	}

}
