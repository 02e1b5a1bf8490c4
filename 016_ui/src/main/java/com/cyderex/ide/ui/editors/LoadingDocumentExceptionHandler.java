/*
 * Builds the error panel shown when the "webml" model fails to load. It reads the error message
 * and the failing file's path from attributes on the root element. The panel shows an error icon,
 * a link naming the file and the message, and clicking the link opens that workspace file in the
 * default text editor.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IModelConverterExceptionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IDE;

public final class LoadingDocumentExceptionHandler extends
		IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {
	public LoadingDocumentExceptionHandler(String modelId) {
		super(modelId);
		// Accepts only the "webml" model id; any other id throws IllegalArgumentException once the
		// superclass constructor has run.
		Preconditions.checkArgument("webml".equals(modelId));
	}

	/**
	 * Each call returns a fresh handler, with its own file path and anchor text state.
	 */
	public IMFSelectionHandler createSelectionHandler() {		
		return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
			private String fileFullPath;
			private String anchorMessage;

			@Override
			protected void initTitleBar(ScrolledForm form, Composite parent, IProject project, FormToolkit formToolkit) {				
				ProjectEditorMainPagePart.initTitleBar(form, parent, project);
			}

			@Override
			protected void fillContentPanel(Composite contentPanel, final MFGraphEditor graphEditor, 
					final IProject project) {
				IMFRootElement rootElement = graphEditor.getMultiEditor().getInputModel();
				String message = rootElement.valueOf("@wrExceptionMessage");
				// The path is filled once per handler, so a second fillContentPanel call on the
				// same handler throws IllegalStateException.
				Preconditions.checkState(fileFullPath == null);
				fileFullPath = rootElement.valueOf("@wrExceptionFile");
				// A null or empty path gives an empty anchor text, and the link then carries an
				// empty anchor.
				if (!Strings.isNullOrEmpty(fileFullPath)) {
					anchorMessage = fileFullPath;
				} else {
					anchorMessage = "";
				}
				Composite panel = new Composite(contentPanel, SWT.NONE);
				panel.setFont(panel.getParent().getFont());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
				// Two columns: the icon and the file link share the first row, and the message
				// spans both columns on the second row.
				GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 10).applyTo(panel);
				Label iconLabel = new Label(panel, SWT.NONE);
				iconLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_ERROR));
				GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);
				Link msgLink1 = new Link(panel, SWT.NONE);
				// The anchor has no href, so SWT reports the anchor's own text in event.text.
				// anchorPressed compares that text against anchorMessage.
				msgLink1.setText(String.format("Syntax error found in <a>%s</a>", anchorMessage));
				msgLink1.setBackground(contentPanel.getBackground());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(msgLink1);
				msgLink1.addListener(SWT.Selection, new Listener() {					
					@Override
					public void handleEvent(Event event) {
						// Errors are logged here rather than thrown into the SWT event loop.
						try {
							anchorPressed(event.text, project);
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
						}
					}
				});				
				Link msgLink2 = new Link(panel, SWT.NONE);
				msgLink2.setText(message);
				msgLink2.setBackground(contentPanel.getBackground());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(msgLink2);
			}

			// Resolves the stored full path against the workspace root and opens it in the default
			// text editor. Any text other than the anchor throws IllegalStateException.
			final void anchorPressed(String text, IProject project) throws Throwable {
				if (anchorMessage.equals(text)) {
					final IFile file = Workspaces.getRoot().getFile(new Path(fileFullPath));
					IDE.openEditor(Workbenches.getActivePage(), file,
							"org.eclipse.ui.DefaultTextEditor");
				} else {
					throw new IllegalStateException("Unexpected text " + text);
				}
			}
		};
	}
}
