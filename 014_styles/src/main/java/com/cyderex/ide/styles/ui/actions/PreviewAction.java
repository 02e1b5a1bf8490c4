/*
 * Turns the text of the active template editor into plain markup and either previews it or
 * produces a validation report, depending on the constructor used. setActiveEditor must be called
 * before run. run does nothing unless that editor is a TemplateEditor with a document provider and
 * a file-backed input. Any failure is shown in an error dialog whose message matches the mode.
 */
package com.cyderex.ide.styles.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.ide.styles.StylesImages;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public final class PreviewAction extends Action {
	
	/**
	 * Always false, since the two literals differ.
	 */
	public static final boolean ENABLED = "".equals("xxx");
	
	private IEditorPart targetEditor;
	private IFile inputFile;
	private boolean validate = false;

	public PreviewAction() {
		super("Preview", StylesImages.getDescriptor(StylesImages.Key.PREVIEW));
	}

	/**
	 * Passing false keeps the validation label but takes the preview path in run.
	 */
	public PreviewAction(boolean validate) {
		super("W3C Validation", StylesImages.getDescriptor(StylesImages.Key.W3CVALIDATOR));
		this.validate  = validate;
	}

	public void setActiveEditor(IEditorPart targetEditor) {
		this.targetEditor = targetEditor;
	}

	public void run() {

		if(!(targetEditor instanceof TemplateEditor)){
			return;
		}
		IDocumentProvider docProvider = ((TemplateEditor)targetEditor).getDocumentProvider();

		if (docProvider != null) {

			IDocument doc = docProvider.getDocument(targetEditor.getEditorInput());
			String text = doc.get();

			IEditorInput editorInput = targetEditor.getEditorInput();

			ValidationHelper.deleteTemporaryFiles();

			try {
				// Reset on every run so that a file from an earlier run is never reused when the
				// current input is not a FileEditorInput.
				inputFile = null;
				if(editorInput instanceof FileEditorInput){
					inputFile= editorInput.getAdapter(IFile.class);
				}
				if(inputFile!=null) {
					IResource styleProject = inputFile.getParent();

					String content = ValidationHelper.doTransformTemplate(text, inputFile);

					// Hands doRemove three patterns: link and BLOB tags with "#", page tags with
					// an empty string, and JSP taglib, page or include directives with an empty
					// string.
					content = ValidationHelper.doRemove(content,"<webratio:(Link|BLOB)[\\s|\\t]+.*?(/)?>","#");
					content = ValidationHelper.doRemove(content,"<webratio:(Page)[\\s|\\t]+.*?(/)?>","");
					content = ValidationHelper.doRemove(content,"<%@[\\s|\\t]+(taglib|page|include)[\\s|\\t]+.*?%>","");

					// Keeps only lines with non-whitespace content, each followed by a newline;
					// for example "a\n\n  \nb" becomes "a\nb\n".
					List<String> lines = Arrays.asList(StringUtils.splitPreserveAllTokens(content,"\n"));
					String html = "";
					for (String line : lines) {
						if(line.trim().length()>0){
							html = html + line +"\n";
						}
					}

					if(validate){
						ValidationHelper.createValidationReport(styleProject,html);
					} else {
						ValidationHelper.showResult(styleProject,html.getBytes("UTF-8"),false);
					}	
				}

			} catch(Throwable e){
				// Because Throwable is caught, errors as well as exceptions reach the dialog, and
				// the message names the active mode.
				if(validate){
					ExceptionDialog.openException(Workbenches.getActiveShell(), "Error", "Unable to validate the layout", e);
				} else {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "Error", "Unable to preview the template", e);
				}
			}
		}
	}
}
