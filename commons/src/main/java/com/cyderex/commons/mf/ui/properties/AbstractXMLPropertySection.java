package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the XML of the selected element, read-only: the short form
 * ({@link #generateShortXML(IMFElement)}) or, where enabled, the full XML of the element.
 */
public abstract class AbstractXMLPropertySection extends MFPropertySection {

	private Text text;

	/** The second card: a text shown in place of the XML (e.g. a result computed on request). */
	private Text textCard;

	private Composite cards;

	private boolean showFull;

	/** The element shown. */
	protected IMFElement model;

	protected abstract ResourceBundle getResourceBundle();

	protected abstract boolean isEnableFullXML();

	protected abstract boolean isEnableShortXML();

	/** The XML of model shown by default: its full XML unless a subclass shortens it. */
	protected String generateShortXML(IMFElement model) throws Throwable {
		return model == null ? "" : asXML(model);
	}

	private static String asXML(IMFElement model) {
		return ((MFElement) model).getDOMElement().asXML();
	}

	/** The root element of the element shown. */
	protected IMFRootElement getRootElemnet() {
		return model == null ? null : model.getRootElement();
	}

	protected String getString(String key, String defaultValue) {
		ResourceBundle bundle = getResourceBundle();
		try {
			return bundle == null ? defaultValue : bundle.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite composite = getWidgetHelper().createMainGridComposite(parent, true);
		boolean shortXML = isEnableShortXML();
		boolean fullXML = isEnableFullXML();
		Composite btnComp = getWidgetFactory().createComposite(composite);
		btnComp.setLayout(new GridLayout(0, false));
		addButtons(btnComp, shortXML, fullXML);
		((GridLayout) btnComp.getLayout()).numColumns = Math.max(1, btnComp.getChildren().length);
		cards = getWidgetFactory().createComposite(composite);
		cards.setLayout(new StackLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 200;
		cards.setLayoutData(data);
		text = getWidgetFactory().createText(cards, "", SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		textCard = getWidgetFactory().createText(cards, "", SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		turnCard(0);
		showFull = !shortXML && fullXML;
	}

	/** Adds the buttons switching between the short and the full XML. */
	protected void addButtons(Composite btnComp, boolean enableShortXML, boolean enableFullXML) {
		if (enableShortXML && enableFullXML) {
			Button shortBtn = getWidgetFactory().createButton(btnComp, getString("shortXML", "Short XML"), SWT.RADIO);
			shortBtn.setSelection(true);
			shortBtn.addListener(SWT.Selection, e -> {
				if (shortBtn.getSelection()) {
					show(false);
				}
			});
			Button fullBtn = getWidgetFactory().createButton(btnComp, getString("fullXML", "Full XML"), SWT.RADIO);
			fullBtn.addListener(SWT.Selection, e -> {
				if (fullBtn.getSelection()) {
					show(true);
				}
			});
		}
	}

	private void show(boolean full) {
		if (showFull != full) {
			showFull = full;
			updateText();
		}
	}

	private void updateText() {
		String xml;
		try {
			xml = model == null ? "" : showFull ? asXML(model) : generateShortXML(model);
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			xml = t.toString();
		}
		text.setText(xml == null ? "" : xml);
	}

	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		this.model = model;
		turnCard(0);
		updateText();
	}

	/** Shows card 0 (the XML) or card 1 (the text set by {@link #setText(String)}). */
	protected void turnCard(int card) {
		if (cards == null || cards.isDisposed()) {
			return;
		}
		((StackLayout) cards.getLayout()).topControl = card == 1 ? textCard : text;
		cards.layout();
	}

	/** Puts the text in the text card. */
	protected void setText(String value) {
		if (textCard != null && !textCard.isDisposed()) {
			textCard.setText(value == null ? "" : value);
		}
	}

	/** {@link #setText(String)} from any thread (on the UI thread, if the section is still shown). */
	protected void showText(final String value) {
		if (textCard == null || textCard.isDisposed()) {
			return;
		}
		textCard.getDisplay().asyncExec(() -> setText(value));
	}
}
