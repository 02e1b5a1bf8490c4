/*
 * Helpers for style-template actions: previewing a template against a built-in sample web model,
 * sending HTML to the W3C markup validator and rendering its answer through a Groovy report
 * template, and showing HTML in an Eclipse browser editor. Validation runs createValidationReport,
 * which posts the fragment and picks a report template, then executeReport, which renders that
 * template and hands the bytes to showResult. showResult writes a temporary HTML file into the
 * style project or folder and opens it by file URL. Each temporary file or folder it makes is
 * recorded in one static list, and removal depends on a later deleteTemporaryFiles call, apart
 * from the delete-on-exit mark on each file.
 */
package com.cyderex.ide.styles.ui.actions;

import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.webapp.Previewer;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.model.ProjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class ValidationHelper {

	/**
	 * Identifier under which showResult asks the workbench browser support for its editor browser.
	 */
	private static final String EDITOR_BROWSER_ID = "com.cyderex.ide.ui.editorBrowser";
	
	/**
	 * Shared between showResult, which appends every temporary file and folder it creates, and
	 * deleteTemporaryFiles, which removes entries once they are deleted.
	 */
	private static List<IResource> temporaryFiles = new ArrayList<IResource>();
	
	/**
	 * 
	 * Esegue l'operazione di rimozione della stringa pattern. Viene implementato
	 * il metodo equivalente Perl.
	 * 
	 * @param inputString (Stringa di input).
	 * @param pattern (Stringa da cercare e rimuovere).
	 * @param replaceString (Stringa da sostituire).
	 * @return (Stringa modificata.)
	 * @throws Throwable (Eccezione generica).
	 */
	public static String doRemove(String inputString, String pattern,
			String replaceString) throws Throwable {

		// An invalid regular expression throws PatternSyntaxException here; for example
		// doRemove("a1b22", "\\d+", "") returns "ab".
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(inputString);
		StringBuffer sb = new StringBuffer();

		// appendReplacement treats '$' and '\' in replaceString as group references and escapes,
		// so literal dollar signs must be escaped by the caller.
		while (m.find())
			m.appendReplacement(sb, replaceString);

		m.appendTail(sb);

		return sb.toString();
	}
	/**
	 * 
	 * Esegue l'anteprima del template su un modello di esempio.
	 * 
	 * @param text (Testo del template).
	 * @param inputFile (File di input, non utilizzato).
	 * @return (Risultato dell'anteprima.)
	 * @throws Throwable (Eccezione generica).
	 */
	static String doTransformTemplate(String text,IFile inputFile) throws Throwable {

		// The preview never uses inputFile; it always renders against the fixed sample model built
		// below.
		Document doc = createSampleDocument();
		Element project = doc.getRootElement();

		// Selects the first Page child of the first Area in document order, which is page0 "Home
		// Page" under area0; the top-level Login Page sits directly under SiteView and is not
		// matched.
		Element page = (Element) doc.selectSingleNode(".//Area[1]/Page[1]");

		File webappPluginDir = 
			Bundles.getDirectory(Platform.getBundle("com.cyderex.generator.webapp"));
	
		
		Previewer previewer;
		// The webapp generator bundle directory is passed so the previewer can resolve its
		// generator resources.
		previewer = new Previewer(ProjectType.WEBPROJECT, project, webappPluginDir);
		String result = previewer.previewTemplate(text, page);
		
		return result;		

	}
	/**
	 * Crea un documento sample model
	 * @return doc (Documento di esempio.)
	 */
	private static Document createSampleDocument(){
		// Builds WebProject/WebModel/SiteView with one landmark Login Page and then two Area
		// branches, each holding a page with a link, two nested sub-areas and an Operations block.
		Document doc = DocumentHelper.createDocument();
		Element webProject = doc.addElement("WebProject");
		Element webModel = DocumentHelper.createElement("WebModel");
		webProject.add(webModel);
		Element sv = DocumentHelper.createElement("SiteView");
		webModel.add(sv);
		Element homePage = DocumentHelper.createElement("Page")
				.addAttribute("id", "page").addAttribute("name", "Login Page")
				.addAttribute("landmark", "true");
		sv.add(homePage);
		
		for(int i = 0; i < 2; i++){
			Element area = DocumentHelper.createElement("Area")
			.addAttribute("id", "area" + i).addAttribute("name", "Area " + i)
			.addAttribute("landmark", "true");
			
			Element page = DocumentHelper.createElement("Page")
						   .addAttribute("id", "page" + i).addAttribute("name", "Home Page")
						   .addAttribute("landmark", "true");
			area.add(page);
			
			Element link = DocumentHelper.createElement("Link")
									.addAttribute("id", "link" + i)
									.addAttribute("name", "Link " + i);
			page.add(link);
			
			// Names are string concatenation, not arithmetic: for i = 0, "Area " + (i + 1) + 0
			// gives "Area 10", and the ids become areaLv1 and areaLv2.
			Element areaLv2 = DocumentHelper.createElement("Area")
			.addAttribute("id", "areaLv" + (i + 1)).addAttribute("name", "Area " + (i + 1) + 0)
			.addAttribute("landmark", "true");
			
			Element pageLv2 = DocumentHelper.createElement("Page")
								.addAttribute("id", "pageLv" + (i + 1))
								.addAttribute("name", "Page " + (i + 1) + 0)
								.addAttribute("landmark", "true");
			areaLv2.add(pageLv2);
			
			Element areaLv3 = DocumentHelper.createElement("Area")
			.addAttribute("id", "areaLv" + (i + 2)).addAttribute("name", "Area " + (i + 2) + 0)
			.addAttribute("landmark", "true");
			
			Element pageLv3 = DocumentHelper.createElement("Page")
								.addAttribute("id", "pageLv" + (i + 2))
								.addAttribute("name", "Page " + (i + 2) + 0)
								.addAttribute("landmark", "true");
			areaLv3.add(pageLv3);
			
			areaLv2.add(areaLv3);
			area.add(areaLv2);
			
			Element opUnits = DocumentHelper.createElement("Operations");
			Element opUnit = DocumentHelper.createElement("Operation")
								.addAttribute("id", "op" + i).addAttribute("name", "Operation " + i)
								.addAttribute("landmark", "true");
			opUnits.add(opUnit);
			area.add(opUnits);
			
			sv.add(area);
		}
		
		return doc;
	}
	

	public static void createValidationReport(IResource styleFolder, String html) throws Throwable{
		String url = "http://validator.w3.org/check";
		URI uri = new URI(url);
		HttpClient client = new HttpClient();
		String proxyType = "HTTP";

		// Targets the validator host so the POST below can use just the path of the URL.
		client.getHostConfiguration().setHost(uri.getHost(), uri.getPort());
		// Both the wait for a pooled connection and the socket read are limited to 10 seconds.
		client.getParams().setConnectionManagerTimeout(10000L);
		client.getParams().setSoTimeout(10000);
		
		// Looks up the Eclipse proxy settings for HTTP to this host; when a proxy needs
		// authentication, credentials are scoped to that proxy's host and port only.
		IProxyData proxyData = StylesPlugin.getDefault().getProxyService().getProxyDataForHost(uri.getHost(),proxyType);
		if(proxyData != null){
			client.getHostConfiguration().setProxy(proxyData.getHost(), proxyData.getPort());
			if(proxyData.isRequiresAuthentication())
				client.getState().setProxyCredentials(new AuthScope(proxyData.getHost(),proxyData.getPort()),
									new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword()));
		}
		
		PostMethod method = new PostMethod(getRelativePath(url));
		// The HTML is sent as a fragment, and output=soap12 asks the validator for a SOAP 1.2 XML
		// answer that is parsed below.
		method.addParameter("fragment", html);
		method.addParameter("output", "soap12");
		
		int statusCode = 0;
		
		try {
			// A connection failure shows a dialog and returns without producing any report.
			statusCode = client.executeMethod(method);
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Could not connect", 
					"Could not connect to the validator service. Please control that your net connection is active.", e);
			return;
		}
		
		FastDocumentFactory.Builder builder = new FastDocumentFactory.Builder();
		// Binds the mvw3c prefix used by the XPath queries below to the validator's response
		// namespace.
		builder.namespace("mvw3c", "http://www.w3.org/2005/10/markup-validator");
		
		Map<Object, Object> params = new HashMap<Object, Object>();
		Document responseDoc = null;
		try {
			responseDoc = Documents.parse(method.getResponseBodyAsString(), builder.build());
		} catch (Throwable e) {
			// A body that cannot be parsed is rethrown only for a 200 reply; for other statuses
			// responseDoc stays null and the error page template is chosen.
			if (statusCode == HttpStatus.SC_OK)
				throw e;
		} finally {
			// Releasing the connection in finally happens whether parsing succeeds or fails.
			method.releaseConnection();
		}
		// Produces text such as "200 - OK" for the report templates, alongside the parsed response
		// and the submitted HTML.
		params.put("statusCode", new StringBuilder().append(method.getStatusCode()).append(" - ").append(
				HttpStatus.getStatusText(method.getStatusCode())).toString());
		params.put("doc", responseDoc);
		params.put("content", html);
		
		Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
		File reportTemplate = null;
		
		if (statusCode == HttpStatus.SC_OK) {
			// The path walks envelope, body and then the validation response; an empty string
			// results when the element is absent.
			String validity = responseDoc.valueOf("/*/*/mvw3c:markupvalidationresponse/mvw3c:validity");
			reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/Report.template")).getFile());
			// Template choice: validity "true" gives Congratulations, a reply lacking a
			// markupvalidationresponse element gives ErrorPage, any other 200 reply gives Report.
			if(validity.equals("true")){
				reportTemplate = new File(FileLocator.toFileURL(bundle.getEntry("StyleTemplateEditor/W3CValidation/Congratulations.template")).getFile());
			}else{
				if(responseDoc.selectSingleNode("/*/*/mvw3c:markupvalidationresponse") == null){
					reportTemplate = new File(FileLocator.toFileURL(
							bundle.getEntry("StyleTemplateEditor/W3CValidation/ErrorPage.template")).getFile());
				}else
					reportTemplate = new File(FileLocator.toFileURL(
							bundle.getEntry("StyleTemplateEditor/W3CValidation/Report.template")).getFile());
			}
				
			
		}else{
			// Any non-200 status uses the error page template.
			reportTemplate = new File(FileLocator.toFileURL(
					bundle.getEntry("StyleTemplateEditor/W3CValidation/ErrorPage.template")).getFile());
		}
		// The rendered report is shown with validate set, so it is written into the .Temp~ folder
		// alongside copied images and styles.
		executeReport(styleFolder, reportTemplate, params);
	}
	
	public static void showResult(IResource styleProject, byte[] content, boolean validate) throws Throwable {
		
		IFile tempFile = null;
		
		if(styleProject instanceof IProject){
			// The current time in milliseconds keeps names distinct across calls, e.g.
			// .del-temp1700000000000.html.
			tempFile = ((IProject)styleProject).getFile(".del-temp"+System.currentTimeMillis()+".html");
		}else if (styleProject instanceof IFolder){
			tempFile = ((IFolder)styleProject).getFile(".del-temp"+System.currentTimeMillis()+".html");
		}
		
		// In validation mode the file goes into a .Temp~ subfolder that is created when missing,
		// filled with images and CSS, and recorded for later deletion.
		if(validate){
			IFolder tempFolder = null;
			if(styleProject instanceof IProject){
				tempFolder = ((IProject)styleProject).getFolder(".Temp~");
			}else if (styleProject instanceof IFolder){
				tempFolder = ((IFolder)styleProject).getFolder(".Temp~");
			}
			if((tempFolder == null) || !tempFolder.exists()){
				tempFolder.create(true, true, null);
			}
			tempFile = tempFolder.getFile(".del-temp"+System.currentTimeMillis()+".html");
			copyResources(tempFolder);
			temporaryFiles.add(tempFolder);
		}
		
		// Content is written only when the file does not already exist; the local file is also
		// marked to be removed when the JVM exits.
		if ((tempFile == null) || !tempFile.exists()) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			outStream.write(content);
			tempFile.create(new ByteArrayInputStream(outStream.toByteArray()),
					true, null);
			tempFile.getLocation().toFile().deleteOnExit();
			temporaryFiles.add(tempFile);
		}

		// The canonical path resolves relative segments and links before the path is turned into a
		// URL.
		String appName = tempFile.getLocation().toFile().getCanonicalPath();

		if (appName.equals("")) {
			return;
		}

		StringBuffer url = new StringBuffer();
		url.append("file:///" + appName);

		String href = url.toString();
		if (href.startsWith("file:")) {
			href = href.substring(5);
			while (href.startsWith("/")) {
				href = href.substring(1);
			}
			href = "file:///" + href;
		}
		final String finalHref = href;		

		// Opening the browser runs under a busy cursor; any failure is reported in a dialog rather
		// than thrown to the caller.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
				try {
					// Requests an editor-area browser with status line, location bar and
					// navigation bar.
					IWebBrowser browser = support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR, EDITOR_BROWSER_ID, null, null);
					browser.openURL(new URL(finalHref.toString()));
				} catch (Throwable e) {
					ExceptionDialog.openException(
							Workbenches.getActiveShell(), "Error",
							"Unable to open browser", e);
				}
			}
		});

	}
	

	private static void copyResources(IFolder targetFolder) {
		Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
		/**
		 * Copy images
		 */
		try {

			// Each of the two copy steps has its own try, so an exception in the images step does
			// not prevent the CSS step from running.
			IFolder imagesFolder = targetFolder.getFolder(".images~");

			imagesFolder.create(true, true, null);

			// The false flag keeps the search to the images directory itself, without
			// subdirectories.
			Enumeration<URL> en = bundle.findEntries("StyleTemplateEditor/W3CValidation/images", "*.png", false);
			if (en != null) {
				while (en.hasMoreElements()) {
					URL url = en.nextElement();
					InputStream inStream = null;
					try {
						inStream = url.openStream();
						// The workspace file takes the last segment of the bundle entry path, e.g.
						// an entry ending in /images/ok.png becomes ok.png.
						String fileName = StringUtils.substringAfterLast(url.getPath(), "/");
						IFile image = imagesFolder.getFile(fileName);
						image.create(inStream, true, new NullProgressMonitor());
					} finally {
						// closeQuietly closes the stream while ignoring null and close errors, so
						// a failed open still reaches the next entry.
						IOUtils.closeQuietly(inStream);
					}
				}
			}
		} catch (Throwable e) {

		}

		/**
		 * Copy style files
		 */
		try {

			// Same steps as the images copy, for CSS files into a .css~ subfolder.
			IFolder cssFolder = targetFolder.getFolder(".css~");

			cssFolder.create(true, true, null);

			Enumeration<URL> en = bundle.findEntries("StyleTemplateEditor/W3CValidation/css", "*.css", false);
			if (en != null) {
				while (en.hasMoreElements()) {
					URL url = en.nextElement();
					InputStream inStream = null;
					try {
						inStream = url.openStream();
						String cssName = StringUtils.substringAfterLast(url.getPath(), "/");
						IFile css = cssFolder.getFile(cssName);
						css.create(inStream, true, new NullProgressMonitor());
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
			}
		} catch (Throwable e) {

		}
	
	}
	
	@SuppressWarnings("unchecked")
	public static void executeReport(IResource styleProject, File inputFile, Map<Object, Object> params)
			throws Throwable {
		
		Writer writer = new StringWriter();
		
		GroovyRegistry registry = new GroovyRegistry();
		// The template is loaded from the given file with the Groovy helper class loader, and its
		// output is collected in memory.
		GroovyTemplate template = registry.getGroovyTemplate(inputFile, null, GroovyHelper.CLASS_LOADER);
		// params supplies the template variables; for validation reports these are statusCode, doc
		// and content.
		template.evaluate(params, writer);
		
		IOUtils.closeQuietly(writer);
		
		// The rendered text is encoded as UTF-8 before being written to the temporary HTML file.
		showResult(styleProject, writer.toString().getBytes("UTF-8"), true);
	}
	
	
	public static void deleteTemporaryFiles() {
		Iterator<IResource> iter = temporaryFiles.iterator();
		while (iter.hasNext()) {
			IResource resource = iter.next();
			try {
				// Each tracked resource is force-deleted; a folder deletion also removes the files
				// inside it.
				resource.delete(true, null);
				try {
					// The entry leaves the list only after a successful delete, so resources that
					// fail with CoreException are retried on a later call.
					iter.remove();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} catch (CoreException e) {
			}
		}
	}
	
	private static String getRelativePath(String url) {
		// Searching from index 8 skips the "//" after the scheme, so the validator URL yields
		// "/check"; a URL without a path segment yields "/".
		int pos = url.indexOf('/', 8);
		if (pos == -1)
			return "/";
		return url.substring(pos);
	}
	
}
