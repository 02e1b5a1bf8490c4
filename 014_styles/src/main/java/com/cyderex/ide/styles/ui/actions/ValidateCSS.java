/*
 * Sends the CSS file open in the active text editor to a CSS validator service and builds a report
 * from the answers. selectionChanged stores the active editor's input and enables the action only
 * for files with a css or CSS extension, and run depends on that stored input. run requests the
 * same encoded text twice, once with text/xml output and once with soap12 output. It collects the
 * parsed responses, the file and any error status in a parameter map, picks one of three bundle
 * templates and hands them to ValidationHelper.executeReport. Failures surface in error dialogs.
 */
package com.cyderex.ide.styles.ui.actions;

import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;

public class ValidateCSS implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	private IEditorPart editor;
	private IEditorInput input;
	private HttpClient client;

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window  = window;
	}

	public void run(IAction action) {
		ValidationHelper.deleteTemporaryFiles();

		try {
			if(input!=null){
				IFile inputFile = input.getAdapter(IFile.class);
				IResource styleProject = inputFile.getProject();
				// The map is shared with getResponseDoc, which may add statusCode before run adds
				// doc, file and validCSS.
				Map<Object,Object> params = new HashMap<Object, Object>();

				// A new client is created on each run and must exist before getResponseDoc uses
				// the field.
				client  = new HttpClient();

				// The file is read in its own charset and then URL-encoded as UTF-8 so that it
				// fits in the query string.
				String text = URLEncoder.encode(FileUtils.readFileToString(inputFile.getLocation().toFile(), inputFile.getCharset()),"UTF-8");
				Document responseHTMLDoc = getResponseDoc(text, "text/xml", params);
				Document responseSoapDoc = getResponseDoc(text, "soap12", params);
				Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
				File reportTemplate = null;
				
				params.put("doc",responseSoapDoc);
				params.put("file",inputFile.getLocation().toFile());
				// The css div is selected only when the text/xml answer parsed, using the xh
				// prefix registered in getResponseDoc.
				if(responseHTMLDoc!=null){
					params.put("validCSS",responseHTMLDoc.selectSingleNode(".//xh:div[@id = 'css']"));
				}
				if(responseSoapDoc!=null){
					System.out.println(responseSoapDoc.asXML());	
					String validity = responseSoapDoc.valueOf("/*/*/cv:cssvalidationresponse/cv:validity");
					// The report template is the default; validity "true" switches to the
					// congratulations template, and a SOAP answer with no cssvalidationresponse
					// element uses the error page, as does a missing SOAP answer.
					reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/CSSReport.template")).getFile());
					if(validity.equals("true")){
						reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/CSSCongratulations.template")).getFile());
					}else if(responseSoapDoc.selectSingleNode("/*/*/cv:cssvalidationresponse")==null){
						reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/CSSErrorPage.template")).getFile());
					}
				}else {
					reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/CSSErrorPage.template")).getFile());
				}
				ValidationHelper.executeReport(styleProject, reportTemplate, params);
			}
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(),"Error","Unable to validate the CSS",e);
		}
	}

	/**
	 * Returns the parsed body, or null in two cases: after an error dialog when the request
	 * throws, or after storing "code - reason" under statusCode when the status is not 200, so a
	 * failing second call overwrites the first. finally releases the connection in every case.
	 */
	private Document getResponseDoc(String text, String output, Map<Object, Object> params) throws Throwable {
		int statusCode;
		// The base address comes from the wr.cssValidatorAddress system property, with a default,
		// and text must already be URL-encoded.
		GetMethod method = new GetMethod(System.getProperty("wr.cssValidatorAddress", "http://jigsaw.w3.org/css-validator/validator")+"?text="+text+"&lang=en&warning=2&profile=none&usermedium=all&output="+output);
		statusCode = 0;
		try {
			try {
				statusCode = client.executeMethod(method);
			} catch (Throwable e) {
				ExceptionDialog.openException(Workbenches.getActiveShell(),"Could not connect","Could not connect to the validator service. Please control that your net connection is active.",e);
				return null;
			}
			if(statusCode==HttpStatus.SC_OK){
				FastDocumentFactory.Builder builder = new FastDocumentFactory.Builder();
				// Registers the xh and cv prefixes that the XPath expressions in run depend on.
				builder.namespace("xh", "http://www.w3.org/1999/xhtml");
				builder.namespace("cv", "http://www.w3.org/2005/07/css-validator");
				return Documents.parse(method.getResponseBodyAsString(),builder.build());
			} else {
				params.put("statusCode",method.getStatusCode()+" - "+HttpStatus.getStatusText(method.getStatusCode()));
				return null;
			}
		} finally {
			method.releaseConnection();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Ignores the selection passed in and looks up the active editor of the workbench's active
		// window instead.
		editor = window.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if(editor!=null){
			if(editor instanceof ITextEditor){
				input =  editor.getEditorInput();
				if(input!=null){
					IFile file = input.getAdapter(IFile.class);
					if(file!=null){
						// Only the exact extensions "css" and "CSS" are accepted, so a mixed-case
						// "Css" disables the action.
						if (file.getFileExtension()!=null && (file.getFileExtension().equals("css") || file.getFileExtension().equals("CSS"))) {
							action.setEnabled(true);
							return ;
						}
					}
				}

			}
		}
		// Reached when there is no editor, it is not a text editor, or its input or file is not a
		// CSS file.
		action.setEnabled(false);
	}
}
