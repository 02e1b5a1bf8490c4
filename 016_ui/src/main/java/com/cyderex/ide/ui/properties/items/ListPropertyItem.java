package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.UpdateListPropertyCommand;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Property item for a list of values: each value is a child element elemName of the edited
 * element, holding the value in its attribute attrName. The values are shown as read-only text
 * and edited, one per line, in a dialog opened from a hyperlink.
 */
public class ListPropertyItem extends AbstractMFPropertyItem {

	private final String attrName;

	private final String elemName;

	private final Class<? extends IMFElement> subElementType;

	public ListPropertyItem(String attrName, String labelText, String elemName,
			Class<? extends IMFElement> subElementType, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.elemName = elemName;
		this.subElementType = subElementType;
	}

	/** The values of the children elemName of parentElem, in document order. */
	public static List<String> getValues(IMFElement parentElem, String elemName, String attrName) {
		List<String> values = new ArrayList<String>();
		for (IMFElement child : parentElem.<IMFElement>selectElements(elemName)) {
			values.add(child.valueOf('@' + attrName));
		}
		return values;
	}

	/**
	 * Opens the dialog editing the values of parentElem, one per line; blank lines are dropped.
	 * Returns the new values, or null when the dialog is cancelled or nothing changed.
	 */
	public static List<String> runEditLink(IMFElement parentElem, String elemName, String attrName, String title,
			String message, Shell shell) {
		List<String> oldValues = getValues(parentElem, elemName, attrName);
		MultiLineInputDialog dialog = new MultiLineInputDialog(shell, title, message,
				StringUtils.join(oldValues, '\n'));
		if (dialog.open() != Window.OK) {
			return null;
		}
		List<String> newValues = new ArrayList<String>();
		for (String line : StringUtils.split(StringUtils.defaultString(dialog.getValue()), "\r\n")) {
			if (!StringUtils.isBlank(line)) {
				newValues.add(line.trim());
			}
		}
		return newValues.equals(oldValues) ? null : newValues;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createEditHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				IMFElement model = propSection.getSingleModel();
				if (model == null) {
					return;
				}
				try {
					List<String> newValues = runEditLink(model, elemName, attrName, getLabelText(),
							"Edit the items:", editLink.getShell());
					if (newValues != null) {
						propSection.valueChanged(attrName, new UpdateListPropertyCommand(model, newValues, elemName,
								attrName, subElementType), "Change " + getLabelText());
					}
				} catch (RuntimeException exc) {
					Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		return editLink;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		((Text) ctrl).setText(model != null ? StringUtils.join(getValues(model, elemName, attrName), ", ") : "");
		setEnabled(model != null);
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The text only shows the values; they change through the dialog.
		super.setEnabledCtrl(false);
	}
}
