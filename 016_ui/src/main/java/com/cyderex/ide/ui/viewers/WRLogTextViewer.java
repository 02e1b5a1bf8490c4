/*
 * Shows a log file, read whole with the default charset, in a read-only text viewer.
 * createPartControl must run before readLogFile does anything; before it, or after doDispose drops
 * the viewer, reads are ignored and there is no find/replace target. Each read replaces the whole
 * document text.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the log file as plain text; when the view reloads the growing file by itself, the end of
 * the log stays in sight.
 */
public final class WRLogTextViewer extends WRLogView.AbstractWRLogViewer {

	private TextViewer textViewer;

	public WRLogTextViewer(String id, WRLogView logView) {
		super(id, logView);
	}

	public Composite createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		textViewer = new TextViewer(composite, SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		textViewer.setEditable(false);
		textViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		textViewer.setDocument(new Document());
		return composite;
	}

	public void readLogFile(File file, boolean reloadingSameLogFile, boolean automatic) {
		if (textViewer == null || textViewer.getTextWidget().isDisposed()) {
			return;
		}
		// A missing or failing file leaves this empty, so the viewer is cleared rather than
		// keeping the old text.
		String text = "";
		if (file != null && file.isFile()) {
			try {
				text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		// Read before the text is replaced so that a manual reload of the same file can restore
		// the first visible line.
		int topIndex = textViewer.getTopIndex();
		textViewer.getDocument().set(text);
		if (reloadingSameLogFile && !automatic) {
			textViewer.setTopIndex(topIndex);
		} else if (automatic) {
			// Any automatic reload reveals the offset just past the last character, keeping the
			// end of the log in sight.
			textViewer.revealRange(text.length(), 0);
		}
	}

	public void notifyWebProjectChanged() {
	}

	public IFindReplaceTarget getFindReplaceTarget() {
		return textViewer == null ? null : textViewer.getFindReplaceTarget();
	}

	public void setFocus() {
		if (textViewer != null) {
			textViewer.getControl().setFocus();
		}
	}

	@Override
	protected void doDispose() {
		textViewer = null;
	}
}
