/*
 * Hosts a script in a JFace TextViewer inside a FillLayout composite. Nothing works until
 * createControl has built the viewer; before that the accessors return empty defaults or do
 * nothing. In editable mode a content assistant is installed whose processor fetches proposals
 * lazily through cachedProposalProvider, and MOD1+Space opens the completions. setProblemSource
 * restricts gotoMarker to markers of one slot and file, and gotoMarker then selects and reveals
 * the marker's line.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.core.resources.IResourceSlot;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An embedded editor of a script, with completion (Ctrl+Space) of the proposals of
 * {@link #getProposalProvider()}; problems reported on the script's slot of a file can be shown.
 */
public abstract class AbstractScriptViewer {

	/**
	 * Initial editability. It also decides whether the assistant is installed, which setEditable
	 * cannot change later.
	 */
	private final boolean editable;

	private TextViewer textViewer;

	private ContentAssistant assistant;

	private IScriptProposalProvider proposalProvider;

	private IFile problemFile;

	private IResourceSlot problemSlot;

	protected AbstractScriptViewer(boolean editable) {
		this.editable = editable;
	}

	/** The completions offered; none by default. */
	protected IScriptProposalProvider getProposalProvider() {
		return null;
	}

	/** The classpath the script is checked against; none by default. */
	protected IClasspathInfo getClasspathInfo() {
		return null;
	}

	protected TextViewer createTextViewer(Composite parent) {
		return new TextViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public Composite createControl(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		// Subclasses may supply another viewer through createTextViewer. The empty document set
		// next lets getScript and setScript rely on a document existing.
		textViewer = createTextViewer(composite);
		textViewer.setDocument(new Document());
		textViewer.setEditable(editable);
		if (editable) {
			assistant = new ContentAssistant();
			// The processor receives a supplier, so the provider is fetched only when the
			// processor calls it, and from then on cachedProposalProvider keeps it.
			assistant.setContentAssistProcessor(new ScriptCompletionProcessor(this::cachedProposalProvider),
					IDocument.DEFAULT_CONTENT_TYPE);
			assistant.install(textViewer);
			textViewer.getTextWidget().addListener(SWT.KeyDown, e -> {
				if (e.character == ' ' && (e.stateMask & SWT.MOD1) != 0) {
					// doit=false keeps the space from also being typed into the text.
					e.doit = false;
					assistant.showPossibleCompletions();
				}
			});
		}
		return composite;
	}

	private IScriptProposalProvider cachedProposalProvider() {
		// A null result is not cached, so getProposalProvider is asked again on every call until
		// it returns a provider.
		if (proposalProvider == null) {
			proposalProvider = getProposalProvider();
		}
		return proposalProvider;
	}

	public StyledText getStyledText() {
		return textViewer == null ? null : textViewer.getTextWidget();
	}

	public String getScript() {
		// Before createControl the script reads as empty.
		return textViewer == null ? "" : textViewer.getDocument().get();
	}

	public void setScript(String script) {
		if (textViewer != null) {
			// Null is stored as an empty document; before createControl the text is dropped.
			textViewer.getDocument().set(script == null ? "" : script);
		}
	}

	/** Replaces the selection with the text and puts the caret after it. */
	public void insertText(String text) {
		if (textViewer == null || text == null) {
			return;
		}
		// sel.x is the selection offset and sel.y its length. For example, offset 10 and length 3
		// with "abcd" replace three characters and put the caret at 14.
		org.eclipse.swt.graphics.Point sel = textViewer.getSelectedRange();
		try {
			textViewer.getDocument().replace(sel.x, sel.y, text);
			textViewer.setSelectedRange(sel.x + text.length(), 0);
		} catch (org.eclipse.jface.text.BadLocationException e) {
			// If the range is not valid, the text is appended at the end instead and the caret is
			// not moved.
			textViewer.getDocument().set(textViewer.getDocument().get() + text);
		}
		if (textViewer.getTextWidget() != null) {
			textViewer.getTextWidget().setFocus();
		}
	}

	public boolean isEditable() {
		// After creation the viewer's state wins, since setEditable changes only the viewer.
		return textViewer != null ? textViewer.isEditable() : editable;
	}

	public void setEditable(boolean editable) {
		if (textViewer != null) {
			textViewer.setEditable(editable);
		}
	}

	public void addKeyListener(KeyListener listener) {
		if (getStyledText() != null) {
			getStyledText().addKeyListener(listener);
		}
	}

	public boolean setFocus() {
		return getStyledText() != null && getStyledText().setFocus();
	}

	/** The file and slot whose problems are the script's. */
	public void setProblemSource(IFile file, IResourceSlot slot) {
		this.problemFile = file;
		this.problemSlot = slot;
	}

	/** Selects the line of marker, when it is a problem of the script's slot. */
	public void gotoMarker(IMarker marker) {
		if (textViewer == null || marker == null) {
			return;
		}
		// A marker whose SLOT attribute differs from the slot's fragment key is ignored. When no
		// slot was set, markers of every slot pass, and likewise every file when no file was set.
		if (problemSlot != null && !problemSlot.getFragmentKey().equals(marker.getAttribute(WRMarker.SLOT, null))) {
			return;
		}
		if (problemFile != null && !problemFile.equals(marker.getResource())) {
			return;
		}
		// Marker lines count from 1 and document lines from 0. A marker without a line becomes -1
		// and is skipped by the range check.
		int line = marker.getAttribute(IMarker.LINE_NUMBER, 0) - 1;
		IDocument doc = textViewer.getDocument();
		try {
			if (line >= 0 && line < doc.getNumberOfLines()) {
				textViewer.setSelectedRange(doc.getLineOffset(line), doc.getLineLength(line));
				textViewer.revealRange(doc.getLineOffset(line), doc.getLineLength(line));
			}
		} catch (BadLocationException e) {
			// the script changed since the marker was made
		}
	}

	public void undo() {
		// Undo runs only when the viewer reports it possible, so a call with nothing to undo does
		// nothing.
		if (textViewer != null && textViewer.canDoOperation(ITextOperationTarget.UNDO)) {
			textViewer.doOperation(ITextOperationTarget.UNDO);
		}
	}

	public void dispose() {
		// Only the assistant is released here; the SWT controls go away with their parent
		// composite.
		if (assistant != null) {
			assistant.uninstall();
		}
	}
}
