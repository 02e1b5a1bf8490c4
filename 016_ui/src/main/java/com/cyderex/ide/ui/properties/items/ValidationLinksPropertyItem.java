/*
 * Shows how many VRValidationLink children the selected element has, with an edit link and a clear
 * link. The edit link opens ValidationLinksDialog and submits its map in a ValidationLinksCommand;
 * the clear link submits the same command with a null map. Both go through the property section's
 * valueChanged under this item's property id. refresh and setEnabledBtns share
 * validationLinksCount and clearLink, so the clear link is enabled only when there is something to
 * clear, and the link at index 1 must be created before either method runs.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.commands.ValidationLinksCommand;
import com.cyderex.ide.ui.dialogs.ValidationLinksDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ValidationLinksPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Set when createImageHyperlink builds index 1; refresh and setEnabledBtns read it without a
	 * null check.
	 */
	private ImageHyperlink clearLink;
	/**
	 * Last count taken by refresh, reused by setEnabledBtns.
	 */
	private int validationLinksCount = 0;
	
	public ValidationLinksPropertyItem(int externalEditorsCount) {
		super("Validation Flows", externalEditorsCount);
		// Runs after the super constructor and throws IllegalArgumentException for fewer than two,
		// since this item builds links at index 0 and 1.
		Preconditions.checkArgument(externalEditorsCount>=2);
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Text attrText = propSection.getWidgetFactory().createText(parent, "");
		return attrText;
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// A null model counts as 0; the singular is used only for exactly one, e.g. 0 gives "0
		// validation flows", 1 gives "1 validation flow", 3 gives "3 validation flows".
		this.validationLinksCount = model != null ? model.selectElements("VRValidationLink").size() : 0;
		String text = validationLinksCount + (validationLinksCount != 1 ? " validation flows" : " validation flow");
		((Text) ctrl).setText(text);
		clearLink.setEnabled(this.validationLinksCount > 0);
	}
	
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The argument is ignored, so the count text is never editable.
		super.setEnabledCtrl(false);
	}
	
	@Override
	protected void setEnabledBtns(boolean ctrlEditable) {
		super.setEnabledBtns(ctrlEditable);
		// Applied after super so the base enablement cannot turn on the clear link when there is
		// nothing to clear, nor when the item is not editable.
		clearLink.setEnabled(ctrlEditable && this.validationLinksCount > 0);
	}
	
	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {
			ImageHyperlink editLink = createEditHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement element = propSection.getSingleModel();
					if (element == null) {
						return;
					}
					
					// Opens the dialog on the active shell with null as the second argument and
					// the selected element.
					ValidationLinksDialog dialog = new ValidationLinksDialog(Workbenches.getActiveShell(), null, element);
					if (dialog.open() == Window.OK) {
						Map<String, String> newValidationLinks = dialog.getResult();
						// A null result after OK leaves the model unchanged.
						if (newValidationLinks == null) {
							return;
						}
					
						ValidationLinksCommand command = new ValidationLinksCommand(element, newValidationLinks, propSection.getEditPartViewer());
						if (command != null && command.canExecute()) {
							propSection.valueChanged(getPropertyId(), command,
									"Change " + getLabelText());
						}
					}				
				}
			});
			return editLink;
		} else if (index == 1) {
			this.clearLink = createClearHyperlink(parent, propSection);	
			this.clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement element = propSection.getSingleModel();
					if (element == null) {
						return;
					}
					
					// A null map is what turns this same command into a clear.
					ValidationLinksCommand command = new ValidationLinksCommand(element, null, propSection.getEditPartViewer());
					if (command != null && command.canExecute()) {
						propSection.valueChanged(getPropertyId(), command,
								"Clear " + getLabelText());
					}
				}
			});
			return this.clearLink;													
		}
		
		return null;
	}
}
