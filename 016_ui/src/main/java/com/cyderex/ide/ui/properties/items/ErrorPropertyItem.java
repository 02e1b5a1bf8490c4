/*
 * Shows a fixed error status as a read-only property row: a text field with only the first line of
 * the status, plus a link that opens the full text in a multi-line dialog. The type string is both
 * the id passed to the superclass and the dialog title. refresh ignores its model arguments and
 * reads only the status given at construction.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ErrorPropertyItem extends AbstractMFPropertyItem {

	private final String type;
	private final String errorStatus;

	public ErrorPropertyItem(String type, String errorStatus,
			int externalEditorsCount) {
		super(type, externalEditorsCount);
		this.type = type;
		this.errorStatus = errorStatus;
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent,
			MFPropertySection propSection, int index) {
		// Only index 0 gets the link; every other index returns null.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createEditHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				MultiLineInputDialog dialog = new MultiLineInputDialog(
						editLink.getShell(), type, "Error details", errorStatus);
				dialog.open();
			}
		});
		return editLink;
	}

	@Override
	protected final Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		// Passes false whatever value is requested, so the summary field stays disabled.
		super.setEnabledCtrl(false);
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object commonValue) {
		// StringUtils.split treats "\r\n" as a set of separator characters and drops empty tokens,
		// so "Timeout\r\n\r\nat run" gives ["Timeout", "at run"] and the field shows "Timeout
		// [..]"; an empty status gives no tokens and an empty field.
		final String[] lines = StringUtils.split(errorStatus, "\r\n");
		if (lines.length > 0) {
			((Text) ctrl).setText(lines[0] + (lines.length > 1 ? " [..]" : ""));
		} else {
			((Text) ctrl).setText("");
		}
	}
}
