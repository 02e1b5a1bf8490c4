/*
 * A combo item whose choices are element names supplied by a subclass through getNames. An empty
 * entry is always placed first, so the value can be left unset. A clear link sends an empty value
 * to the section. If looking up the names fails, the combo keeps only the empty entry and shows an
 * error status when resources were unavailable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.xsd.ui.UnavailableResourcesException;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * {@link com.cyderex.commons.mf.ui.properties.ComboPropertyItem} for selecting the name of
 * an XSD element.
 * 
 */
public abstract class XsdElementPropertyItem extends ComboPropertyItem {

	/**
	 * Created only for the first image hyperlink slot; it stays null when that slot is never
	 * built.
	 */
	protected ImageHyperlink clearLink;

	public XsdElementPropertyItem(String id, String labelText,
			int externalEditorsCount) {
		super(id, labelText, externalEditorsCount, true);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		if (index == 0) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing reports an empty string as the new value through the section, which
					// is the same as picking the blank first entry.
					propSection.valueChanged(id, "",
							"Change " + getLabelText());
				}
			});
			return clearLink;
		}
		return null;
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if (clearLink != null) {
			CCombo2 combo = (CCombo2) ctrl;
			// Clearing is offered only while the combo shows a non-empty name.
			boolean clearEnabled = !combo.getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement baseContext, Object data) {
		String errorMsg = null;
		String[] names = new String[0];
		try {
			names = getNames(model);
		} catch (UnavailableResourcesException exception) {
			errorMsg = exception.getLocalizedMessage() + ": "
					+ Collections3.getSorted(exception.getResources());
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		// The blank entry is inserted at index 0 after the lookup, so it is present even when the
		// lookup failed.
		names = (String[]) ArrayUtils.add(names, 0, "");
		setItems(names, "", "", "");
		super.refresh(models, model, baseContext, data);
		// Set after the superclass refresh. A null message is passed when the lookup succeeded or
		// failed without unavailable resources.
		setErrorStatus(errorMsg);
	}

	public abstract String[] getNames(IMFElement model) throws CoreException;
}
