/*
 * An XML property section for web model elements. It supplies the resource bundle, help id and
 * description provider, and renders a "short XML" view of the selected element with simplified
 * ids. Short XML is always enabled; full XML only when the wr.dev.environment system property is
 * "true", which also adds a button that opens the model dialog. A section is editable only when
 * both the inherited check and the bulk filter accept it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.dom4j.IExpandableDocument;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.ui.properties.AbstractXMLPropertySection;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class WebMLElementXMLPropertySection extends AbstractXMLPropertySection {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.cyderex.ide.ui.properties.XMLPropertySectionResourceBundleMessages");

	protected final ResourceBundle getResourceBundle() {
		return RESOURCE_BUNDLE;
	}

	protected final boolean isEnableFullXML() {
		return "true".equals(System.getProperty("wr.dev.environment"));
	}

	protected final boolean isEnableShortXML() {
		return true;
	}

	/**
	 * Uses the runtime class name, so subclasses get their own id, e.g.
	 * "com.cyderex.ide.ui.WebMLElementLayoutXMLPropertySection".
	 */
	protected final String getHelpContextId(IMFElement model) {
		return new StringBuilder("com.cyderex.ide.ui.").append(getClass()
				.getSimpleName()).toString();
	}

	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}

	protected String generateShortXML(IMFElement model) throws Throwable {
		if (model == null) {
			return "";
		}
		// A clone is used so that simplifying ids does not change the live model.
		Element element = (Element) ((MFElement) model).getDOMElement()
				.clone();
		Document doc = new FastDocumentFactory.Builder().build()
				.createDocument();
		// Gives the detached document the same element expander as the model's root.
		if (doc instanceof IExpandableDocument) {
			IMFExpander expander = model.getRootElement()
					.getElementExpander();
			((IExpandableDocument) doc).setElementExpander(expander);
		}
		doc.add(element);
		// Id simplification uses the root's DOM element as context and is applied to the clone
		// only.
		new MultiFileHelper(((MFElement) model.getRootElement())
				.getDOMElement()).simplifyIds(element);
		// Leading whitespace is removed from the serialized element. A null model gives an empty
		// string.
		return StringUtils.stripStart(Documents.toString(element), null);
	}

	@Override
	public final boolean evaluateEditablePropertySection(final IMFElement model, final IProject project) {
		// The bulk filter is consulted only after the inherited check passes.
		boolean value = super.evaluateEditablePropertySection(model, project);
		if (!(value)) {
			return false;
		}
		return WebMLBulkPropertySectionFilter.evaluateEditablePropertySection(model, project, this);
	}

	@Override
	protected void addButtons(Composite btnComp, boolean enableShortXML,
			boolean enableFullXML) {
		super.addButtons(btnComp, enableShortXML, enableFullXML);
		if (enableFullXML) {
			// Model dialog button, shown only when the full XML is enabled
			Button btn = getWidgetFactory()
					.createButton(btnComp, "Show MF Model Dialog ...",
							SWT.PUSH);
			btn.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {

					try {
						// Errors from opening the dialog are logged against the UI plugin's bundle
						// and are not passed on to the SWT listener.
						WebMLModelViewerPart.showModelDialog(getRootElemnet());
					} catch (Throwable t) {
						Logs.logError(t, t.getLocalizedMessage(),
								WRUIPlugin.getDefault().getBundle());
					}

				}

			});
		}
	}

}
