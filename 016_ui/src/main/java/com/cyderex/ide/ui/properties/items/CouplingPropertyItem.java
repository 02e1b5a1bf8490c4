/*
 * Shows a parameter flow's coupling as a checkbox with a text beside it: ticking the box writes
 * the automaticCoupling attribute, and refresh shows either "Automatic" or the count of
 * ParameterBinding children. A single hyperlink opens CouplingDialog for the section's single
 * model. The dialog is initialised under a busy cursor, and an init failure is shown in an
 * exception dialog and stops the edit. An OK with a result becomes an UpdateLinkCouplingCommand
 * handed to the property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CheckBox2;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class CouplingPropertyItem extends AbstractMFPropertyItem {
	/**
	 * Created in createPropertyControl; setText, refresh and setEnabledCtrl dereference it, so
	 * they must not run before the control exists.
	 */
	private CheckBox2 checkBox;

	/**
	 * Class constructor.
	 */
	public CouplingPropertyItem(String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
	}

	/**
	 * Sets the text label of the coupling mode.
	 */
	public void setText(String text, boolean automaticCoupling) {
		checkBox.getCheckbox().setSelection(automaticCoupling);
		checkBox.getText().setText(text);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		if (model == null) {
			setText("", false);
		} else {
			// Boolean.valueOf yields false for a missing or non-"true" attribute; otherwise the
			// text counts ParameterBinding children, e.g. three children show "3 Parameter
			// Bindings".
			boolean automaticCoupling = Boolean.valueOf(model
					.valueOf("@automaticCoupling"));
			setText(automaticCoupling ? "Automatic" : ""
					+ model.selectElements("ParameterBinding").size()
					+ " Parameter Bindings", automaticCoupling);
		}
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first hyperlink slot gets a link; other indices get none.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createImageHyperlink(parent, propSection,
				"Open Parameters Binding Dialog", WebMLImages
						.get(WebMLImages.Key.PARAMETERS_COUPLING), MFImages.BROWSE.getDisabled());
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override public void linkActivated(HyperlinkEvent e) {
				final IParameterFlow flow = (IParameterFlow) propSection
						.getSingleModel();
				if (flow == null) {
					return;
				}
				final CouplingDialog dialog = new CouplingDialog(editLink.getShell());
				// A one-element array because the anonymous Runnable cannot assign a captured
				// local; it records whether init succeeded.
				final boolean init[] = { true };
				BusyIndicator.showWhile(editLink.getShell().getDisplay(), new Runnable() {
					@Override public void run() {
						try {
							dialog.init(flow);
						} catch (Throwable e) {
							// A failed init is reported here and the dialog is then never opened.
							init[0] = false;
							ExceptionDialog.openException(editLink.getShell(),
									"Parameters problems",
									"Unable to compute bindings", e);
						}
					}
				});
				if (init[0]) {
					if (dialog.open() == IDialogConstants.OK_ID) {
						UpdateLinkCouplingCommand.ParameterBindingGroupInfo parameterBindingGroupInfo = dialog
								.getParameterBindingGroupInfo();
						// A null result from the dialog records no change, even after OK.
						if (parameterBindingGroupInfo != null) {
							UpdateLinkCouplingCommand command = new UpdateLinkCouplingCommand(
									flow, parameterBindingGroupInfo);
							propSection.valueChanged("", command,
									"Change Parameters' Bindings");
						}
					}
				}
			}
		});
		return editLink;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		checkBox = CheckBox2.createCheckBox2(parent, propSection
				.getWidgetFactory(), true);
		SelectionListener checkboxListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				propSection.valueChanged("automaticCoupling", checkBox
						.getCheckbox().getSelection(), "Set Automatic Binding");
			}
		};
		checkBox.getCheckbox().addSelectionListener(checkboxListener);
		// Only the checkbox is interactive; the text part just reports the mode or the binding
		// count.
		checkBox.getText().setEnabled(false);
		return checkBox;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(ctrlEditable);
		// The text stays disabled whatever the editability.
		checkBox.getCheckbox().setEnabled(ctrlEditable);
	}
}
