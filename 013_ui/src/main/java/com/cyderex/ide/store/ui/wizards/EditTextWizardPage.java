/*
 * Provides a wizard page that edits the text of one model element in a plain, editable source
 * viewer. The viewer is bound to the element with no named property, and refreshAll loads the
 * element's current value once the controls exist. The item and version wizards use it for their
 * description and release-notes pages.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * The wizard page to edit a text property.
 */
final class EditTextWizardPage extends CommonWizardPage {

	private WidgetModelBinder binder;
	private Composite mainArea;
	private IModelElement elem;

	EditTextWizardPage(IModelElement elem, String title, String descr) {
		setTitle(title);
		setDescription(descr);
		this.elem = elem;
	}

	@Override
	protected final Control doCreateControl(Composite parent) {
		this.binder = new WidgetModelBinder(false);
		this.mainArea = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
		GridLayoutFactory.fillDefaults().applyTo(mainArea);
		Composite textArea = new Composite(mainArea, SWT.BORDER);
		// Asks for room for 80 columns by 10 rows, converted to pixels with the text area's font;
		// grab lets it grow beyond that.
		Point textHintSize = Dialogs.charsToPixels(textArea, 80, 10);
		GridDataFactory.fillDefaults().hint(textHintSize.x, textHintSize.y).grab(true, true).applyTo(textArea);
		GridLayoutFactory.fillDefaults().applyTo(textArea);
		// No vertical or overview ruler is used; only scroll bars are shown in both directions.
		SourceViewer sourceViewer = new SourceViewer(textArea, null, null, false,
				SWT.V_SCROLL | SWT.H_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sourceViewer.getControl());
		// The viewer starts with an empty document, which the binder fills from the element.
		IDocument document = new Document();
		sourceViewer.setDocument(document);
		sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		sourceViewer.configure(new TextSourceViewerConfiguration());
		sourceViewer.setEditable(true);
		// The viewer is configured and made editable before binding, so the bound text can be
		// edited right away.
		binder.on(sourceViewer).bind(elem);
		binder.refreshAll();
		return mainArea;
	}

}
