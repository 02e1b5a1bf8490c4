/*
 * Shows a warning panel inside the graph editor when model conversion needs the data service
 * project, offering Cancel and Continue links. Cancel closes the multi-editor without saving;
 * Continue flags the project as ready to open and reopens the same editor on its model file,
 * discarding changes. Both actions are queued with asyncExec and log any failure instead of
 * propagating it. The multi-editor captured while filling the panel is the state both actions
 * share, so the panel must be filled before either link fires.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IModelConverterExceptionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.mobile.DataServiceAligner;
import com.cyderex.ide.model.WebMLModelConverter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.FileEditorInput;

public final class NotAlignedMobileMappingExceptionHandler  extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {

	static {
		if (!NotAlignedMobileMappingExceptionHandler.class.getName().equals("com.cyderex.ide.ui.editors.NotAlignedMobileMappingExceptionHandler")) {
			Exception exc = new Exception("Align " + NotAlignedMobileMappingExceptionHandler.class.getName());
			exc.printStackTrace();
			com.cyderex.commons.eclipse.core.runtime.Logs.logError(exc, null);
			MessageDialog.openError(Workbenches.getActiveShell(), "Devel error!", exc.getLocalizedMessage());
		}
	}
	
	public NotAlignedMobileMappingExceptionHandler(String modelId) {
		super(modelId);
	}

	@Override
	public IMFSelectionHandler createSelectionHandler() {
		
		return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
			
			// Set by fillContentPanel and read later by both link actions.
			MFMultiEditor multiEditor;
			
			private Link fLink;

			// The anchors carry no href, so SWT reports the anchor text as the event text; these
			// strings must match the text placed inside the a tags.
			String CANCEL_ANCHOR = "Cancel";
			String CONTINUE_ANCHOR = "Continue";

			@Override
			protected void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, final IProject project) {
				
				multiEditor = graphEditor.getMultiEditor();
				IMFRootElement rootElement = multiEditor.getInputModel();
				String dspName = WebMLModelConverter.Converter_8_3_0_1.getDataServiceProjectName(rootElement);
				
				Composite panel = new Composite(contentPanel, SWT.NONE);
				panel.setFont(panel.getParent().getFont());

				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
				GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 0).applyTo(panel);
				
				Label iconLabel = new Label(panel, SWT.NONE);
				iconLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_WARNING));
				GridDataFactory.fillDefaults().grab(false,false).applyTo(iconLabel);

				// A handler instance may fill its panel only once.
				Preconditions.checkState(fLink == null);
				fLink = new Link(panel, SWT.NONE);
				String msg = "This project has been saved with a previous version of CydeRex and requires a conversion.\n" +
							"The conversion needs to access the \""+dspName+"\" project to complete successfully.\n" +
							"Please consider to <a>"+CANCEL_ANCHOR+"</a> this operation and to download the \""+dspName+"\" project in the current workspace.\n" +
							"Press <a>"+CONTINUE_ANCHOR+"</a> to open the project anyway.";
				fLink.setText(msg);
				fLink.setBackground(contentPanel.getBackground());

				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,false).applyTo(fLink);
				// Any failure, including an unexpected anchor text, is logged rather than thrown
				// out of the SWT listener.
				fLink.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						try {
							if (CONTINUE_ANCHOR.equals(event.text)) {
								continuePressed(project);
							} else if (CANCEL_ANCHOR.equals(event.text)) {
								cancelPressed(project);
							} else {
								throw new IllegalStateException("Unexpected text " + event.text);
							}
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}

			// Closes the multi-editor with save set to false, so unsaved changes are dropped.
			final void cancelPressed(IProject project) {
				Displays.getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						try {
							IWorkbenchPage activePage = Workbenches.getActivePage();
							activePage.closeEditor(multiEditor, false);
						} catch (Throwable exception) {
							Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}

			// Runs the reopen in a progress dialog with fork and cancelable both true, after the
			// current event has finished.
			final void continuePressed(final IProject project) {
				Displays.getDisplay().asyncExec(new Runnable() {
	
					@Override
					public void run() {
						try {
							IRunnableWithProgress runnable = new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
									try {
										IFile file = multiEditor.getModelFile();
										// The model file must exist and belong to the project the
										// panel was built for.
										Preconditions.checkState(file != null && project.equals(file.getProject()));
										// The flag is set before the editor is reopened below.
										DataServiceAligner.setReadyToBeOpen(project, true);
										// Only the first reference whose live editor is this
										// multi-editor is reopened; getEditor(false) does not
										// restore editors that are not already instantiated.
										for (IEditorReference editorRef : Editors.getEditors()) {
											if (editorRef.getEditor(false) == multiEditor) {
												Editors.reopenDiscardingChanges(editorRef, new FileEditorInput(file));
												break;
											}
										}
									} catch (Throwable e) {
										Logs.logError(e, MFUIPlugin.getDefault().getBundle());
									}
								}
							};
							new MFProgressMonitorDialog(Workbenches.getActiveShell()).run(true, true, runnable);
						} catch (Throwable exception) {
							Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}
		};
	}
	
}
