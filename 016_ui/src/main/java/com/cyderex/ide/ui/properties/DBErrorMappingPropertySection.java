/*
 * Shows a read-only text view of the selected model, computed off the UI thread. A stack layout
 * switches between an empty card and a text card. refresh resets to the empty card and queues
 * showText(false), which writes a placeholder, flips to the text card and starts a low-priority
 * worker thread. The worker evaluates the model's "." value and passes the result, or the full
 * stack trace on failure, to showText(String). That method drops the text if the selection
 * changed, the section is hidden or the widgets are gone; otherwise it writes the text on the UI
 * thread.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A property section panel that displays content of a model. The content is a
 * XML text composed of all model pieces that can be reached from the model
 * itself. Every time a selection is made this view shows a label to wait...and
 * than shows the appropriate text.
 */
@SuppressWarnings("nls")
public class DBErrorMappingPropertySection extends AbstractWebMLPropertySection {

	private IDocument document;
	private TextViewer sourceViewer;
	private Composite gridComposite;
	/**
	 * Set by aboutToBeShown and cleared by aboutToBeHidden; worker results are discarded while
	 * this is false.
	 */
	private boolean shown;
	private StackLayout layout;
	/**
	 * Index 0 holds the empty card and index 1 the text card; turnCard indexes into this array.
	 */
	private Composite[] cards;
	/**
	 * Selection from the latest refresh; a worker result is dropped unless getSingleModel still
	 * returns this same instance.
	 */
	protected IMFElement model;

	/**
	 * Creates the specialized content for the Properties Section View
	 * 
	 * @param parent
	 * @param aTabbedPropertySheetPage
	 */
	public final void createControls(final Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		gridComposite = getWidgetHelper()
				.createMainGridComposite(parent, false);

		Composite commentComposite = getWidgetHelper()
				.getCompositeWithBorder(gridComposite, 0, -1, 0, 0, true);
		commentComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true, 2, 1));
		commentComposite.setLayout(getWidgetHelper().getGridLayout(1, false));

		Composite comp = getWidgetFactory().createComposite(commentComposite,
				SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		layout = new StackLayout();
		comp.setLayout(layout);
		cards = new Composite[2];
		
		Composite emptyCard = getWidgetFactory().createComposite(comp, SWT.NONE);
		emptyCard.setLayout(new GridLayout(1, false));
		cards[0] = emptyCard;
		
		Composite textComp = getWidgetFactory().createComposite(comp, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		textComp.setLayout(gl);
		
		// The read-only style plus setEditable(false) on both the viewer and its widget keep the
		// shown text from being edited.
		sourceViewer = new TextViewer(textComp, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);	
		sourceViewer.setEditable(false);
		document = new Document();
		sourceViewer.setInput(document);
		StyledText styledText = sourceViewer.getTextWidget();
		GridData styledText_gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Spans all three columns of textComp so the text area takes the whole row.
		styledText_gd.horizontalSpan = ((GridLayout)textComp.getLayout()).numColumns;
		styledText.setLayoutData(styledText_gd);
		styledText.setEditable(false);
		styledText.getVerticalBar().setIncrement(30);
		cards[1] = textComp;
				
		// Starts on the empty card; the text card only appears once showText(false) runs for a
		// non-null model.
		turnCard(0);
		
	}

	private final void setText(String value) {
		setText(value, false);
	}

	/**
	 * Writes to the document only while the text widget exists and is not disposed, so a late call
	 * after disposal does nothing. Only the worker-result path passes true, which forces both
	 * scroll bars visible.
	 */
	private final void setText(String value, boolean showingScrollBars) {
		StyledText styledText = sourceViewer != null ? sourceViewer
				.getTextWidget() : null;
		if (styledText != null && !styledText.isDisposed()) {
			document.set(value);
			if (showingScrollBars) {
				styledText.getVerticalBar().setVisible(true);
				styledText.getHorizontalBar().setVisible(true);
			}
		}
	
	}

	/**
	 * Displays the specified content of the selected model in XML format.
	 */
	private final void showText(boolean full) {
		// With no selection nothing is computed and the empty card stays on top.
		if (model == null) {
			return;
		}
		setText("Computing XML...please wait");
		turnCard(1);
		// Every call starts a new thread. A result from an older thread is discarded only if the
		// selection has changed since it started.
		new UpdateDocumentThread(model, full).start();
	}

	/**
	 * Only 0 or 1 are valid indexes. Laying out the parent again is what makes the stack layout
	 * show the new top control.
	 */
	private final void turnCard(int index) {
		Composite card = cards[index];
		layout.topControl = card;
		card.getParent().layout();
	}

	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.model = model;
		setText("");
		turnCard(0);
		// Deferred with asyncExec so the computation starts after the current UI event. Any error
		// is logged instead of propagating into the event loop.
		gridComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					showText(false);
				} catch (Throwable e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				}
			}
		});
	}

	/**
	 * Clearing shown first makes a worker that finishes later drop its result.
	 */
	public final void aboutToBeHidden() {
		shown = false;
		super.aboutToBeHidden();
		setText("");
	}

	public final void aboutToBeShown() {
		shown = true;
	}

	/**
	 * Returns null for every property, so this section never produces an edit command.
	 */
	@Override
	public final Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		return null;
	}

	/**
	 * Runs on the worker thread. After the guards pass, the document write is posted to the UI
	 * thread with asyncExec.
	 */
	protected final void showText(final String text) {
		if (model == null || getSingleModel() != model || !shown
				|| gridComposite.isDisposed()) {
			return;
		}
		Display display = gridComposite.getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				setText(text, true);
			}
		});
	}

	private final class UpdateDocumentThread extends Thread {

		private final IMFElement model;

		public UpdateDocumentThread(IMFElement model, boolean full) {
			this.model = model;
			// Minimum priority keeps the model evaluation from competing with the UI thread.
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			try {
				// Both the value and the stack trace go through the same guarded showText path.
				showText(model.valueOf("."));
			} catch (Throwable e) {
				showText(ExceptionUtils.getFullStackTrace(e));
			}
		}

		
	}
}
