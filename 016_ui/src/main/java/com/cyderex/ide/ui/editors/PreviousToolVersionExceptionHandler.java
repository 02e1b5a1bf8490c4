/*
 * Builds the panel shown when a model cannot be converted, with a warning icon beside a link whose
 * text is the exception message stored on the model. Clicking the anchor "here" rewrites the model
 * file's root toolVersion attribute with the current version and saves the file as pretty-printed
 * UTF-8 XML. It then reopens the editor on that file, discarding unsaved changes. The click work
 * is posted to the display thread and runs inside a cancellable progress dialog. Failures at each
 * stage are logged rather than rethrown.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IModelConverterExceptionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.commons.dialogs.CydeRexUpgradePopup;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.part.FileEditorInput;

/*
 * Shows the model conversion exception message with a link that writes the
 * current tool version into the model file and reopens the editor
 */
public final class PreviousToolVersionExceptionHandler
		extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {

	// reports a mismatch between the class name and the literal below
	static {
		if ( !PreviousToolVersionExceptionHandler.class.getName().equals(
				"com.cyderex.ide.ui.editors.PreviousToolVersionExceptionHandler") ) {
			Exception e = new Exception(
					"Align " + PreviousToolVersionExceptionHandler.class.getName());
			e.printStackTrace();
			Logs.logError(e, null);
			// Besides logging, an error dialog opens on the active shell, so the mismatch shows as
			// soon as the class is loaded.
			MessageDialog.openError(Workbenches.getActiveShell(), "Devel error!", e.getLocalizedMessage());
		}
	}

	public PreviousToolVersionExceptionHandler(String modelId) {
		super(modelId);
	}

	@Override
	public IMFSelectionHandler createSelectionHandler() {
		return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {

			private Link fLink;

			MFMultiEditor multiEditor;

			@Override
			protected void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, final IProject project) {
				// The multi-editor is kept so the later click can find the model file and
				// recognise which open editor to reopen.
				this.multiEditor = graphEditor.getMultiEditor();
				IMFRootElement rootElement = multiEditor.getInputModel();
				// The message can carry anchor markup, because Link renders anchor tags as
				// clickable text. event.text then holds the anchor's href, or its text when there
				// is no href.
				String exceptionMsg = rootElement.valueOf("@wrExceptionMessage");
				Composite composite = new Composite(contentPanel, SWT.NONE);
				composite.setFont(composite.getParent().getFont());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(composite);
				// Two columns: the icon on the left and the link taking the remaining width.
				GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 0).applyTo(composite);
				Label imageLabel = new Label(composite, SWT.NONE);
				imageLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_WARNING));
				GridDataFactory.fillDefaults().grab(false, false).applyTo(imageLabel);
				// A second fillContentPanel call on the same handler fails here with
				// IllegalStateException.
				Preconditions.checkState(fLink == null);
				fLink = new Link(composite, SWT.NONE);
				fLink.setText(exceptionMsg);
				fLink.setBackground(contentPanel.getBackground());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fLink);

				fLink.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {
						// Any failure from the click is logged with the plugin bundle instead of
						// propagating into the SWT event loop.
						try {
							anchorPressed(event.text, project);
						} catch (Throwable t) {
							Logs.logError(t, t.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
						}
					}

				});

			}

			// Only the anchor id "here" is handled; any other id throws, and the listener logs
			// that exception.
			final void anchorPressed(final String anchorId, IProject project) throws Throwable {
				if ( "here".equals(anchorId) ) {
					anchorPressed1(project);
				} else {
					throw new IllegalStateException("Unexpected text " + anchorId);
				}
			}

			private void anchorPressed2(IProject project) {
				Displays.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						try {
							CydeRexUpgradePopup.launchUpdate();
						} catch (Throwable t) {
							Logs.logError(t, MFUIPlugin.getDefault().getBundle());
						}
					}
				});

			}

			private void anchorPressed1(final IProject project) {
				// asyncExec defers the work until the current selection event has returned, so the
				// dialog and the reopen run outside the link listener.
				Displays.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						try {
							// The arguments true, true run the runnable on a separate thread and
							// allow cancelling from the dialog.
							new MFProgressMonitorDialog(Workbenches.getActiveShell()).run(true, true,
									new IRunnableWithProgress() {

										@Override
										public void run(IProgressMonitor monitor)
												throws InvocationTargetException, InterruptedException {
											try {
												IFile file = multiEditor.getModelFile();
												// The file must exist and belong to the project
												// captured when the panel was built; otherwise
												// checkState throws and the failure is only logged.
												Preconditions.checkState(file != null
														&& project.equals(file.getProject()));

												Document xmlDocument = Documents.parse(Workspaces.asCharSource(file),
														MFRegistry.getDocumentFactory("webml"));
												// addAttribute replaces any existing toolVersion
												// value on the root element with the current version
												// string.
												xmlDocument.getRootElement().addAttribute("toolVersion",
														ProductUtils.CYDEREX_VERSION.version.toString());
												Writer writer = null;
												try {
													// The sink is opened as UTF-8, which matches the
													// encoding declared by the output format below.
													CharSink out = Workspaces.asCharSink(file, Charsets.UTF_8.name());
													writer = out.openStream();
													Preconditions.checkNotNull(writer);

													OutputFormat outFormat = OutputFormat.createPrettyPrint();
													outFormat.setEncoding("UTF-8");
													XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat,
															null, null);
													xmlWriter.setWriter(writer);
													// Characters above 127 are written as character
													// references, so the saved file contains only ASCII
													// characters.
													xmlWriter.setMaximumAllowedCharacter(127);
													xmlWriter.write(xmlDocument);
													xmlWriter.flush();
												} finally {
													// Closing in finally releases the file stream even
													// when writing fails.
													Closeables2.closeQuietly(writer);
												}

												// Only the editor that built this panel is reopened.
												// getEditor(false) returns null for editors that
												// have not been restored, and such an editor cannot
												// be this one.
												for ( IEditorReference editorRef : Editors.getEditors() ) {
													IEditorPart editor = editorRef.getEditor(false);
													if ( editor == multiEditor ) {
														// A fresh FileEditorInput makes the editor load the
														// rewritten file, and edits pending in the old
														// editor are dropped.
														Editors.reopenDiscardingChanges(editorRef,
																new FileEditorInput(file));
														break;
													}
												}

											} catch (Throwable t) {
												// Catching everything here lets the progress dialog
												// finish normally instead of reporting an
												// InvocationTargetException.
												Logs.logError(t, MFUIPlugin.getDefault().getBundle());
											}
										}

									});
						} catch (Throwable t) {
							Logs.logError(t, MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}

		};
	}

}
