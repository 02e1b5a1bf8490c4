/*
 * Shows the URL path of one element in a text field that is never directly editable and changes it
 * only through URLPathEditorDialog opened from an edit hyperlink. The dialog result is written to
 * the "urlPath" attribute only when the user confirms and the path actually differs.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IURLPathCustomer;
import com.cyderex.ide.ui.dialogs.URLPathEditorDialog;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class UrlPathPropertyItem extends AbstractMFPropertyItem {
	public UrlPathPropertyItem(int externalEditorsCount) {
		super(AbstractWebMLElementClipboardHandler.URL_PATH_PROPERTY.getLabel(), externalEditorsCount);
		// The edit hyperlink is created for index 0, so at least one external editor slot is
		// required; a lower count throws IllegalArgumentException.
		Preconditions.checkArgument(externalEditorsCount >= 1);
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		Text attrText = propSection.getWidgetFactory().createText(parent, "");
		return attrText;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		IURLPathCustomer customer = (IURLPathCustomer) model;
		String text = "WIP...";
		((Text) ctrl).setText(text);
		setEnabled(true);
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The passed flag is ignored, so the text field stays disabled and edits go only through
		// the dialog.
		super.setEnabledCtrl(false);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {

			ImageHyperlink editLink = createEditHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					// The edit needs a single model element; when there is none the link does
					// nothing.
					IURLPathCustomer element = (IURLPathCustomer) propSection.getSingleModel();
					if (element == null) {
						return;
					}

					URLPathEditorDialog dialog = URLPathEditorDialog.create(Workbenches.getActiveShell(), element);

					if (dialog.open() != Window.OK) {
						return;
					}

					// A null path from the dialog is treated as empty, so it can be compared with
					// the stored value.
					String newPath = Strings.nullToEmpty(dialog.getPath());
					String oldPath = element.valueOf("@urlPath");
					// An unchanged path sends no value change, so no edit is recorded.
					if (oldPath.equals(newPath)) {
						return;
					}

					propSection.valueChanged("urlPath", newPath, "Change " + getLabelText());
				}
			});

			return editLink;
		} else {
			return null;
		}
	}
}
