/*
 * A single code-generation error shown to the user. Errors are read from Generation.xml in the
 * project's .Temp~ folder. The file-based readErrors finds the web project model, parses the file,
 * and passes its root element to the second overload, which builds one error per Exception child.
 * Each error resolves its target id to an XPath and a model element, which give its label text and
 * image. An error can also carry a template problem, which markTemplateEvaluateProblem turns into
 * a marker on the matching template file.
 */
package com.cyderex.ide.ui.views;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.EvaluateProblem;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

/**
 * The Class GenerationError.
 *
 */
public final class GenerationError {

	/**
	 * The cause
	 * 
	 */
	private final String cause;

	/**
	 * The image
	 * 
	 */
	private final Image image;

	/**
	 * The projectFile
	 * 
	 */
	private final IFile projectFile;

	/**
	 * The reason
	 * 
	 */
	private final String reason;

	/**
	 * The text
	 * 
	 */
	private final String text;

	/**
	 * The Template EvaluateProblem
	 */
	private final EvaluateProblem templateProblem;

	/**
	 * The xpath
	 * 
	 */
	private final String xpath;
	
	/**
	 * The template error marker
	 */
	private IMarker templateMarker = null;

	/**
	 * Instantiates a new generation error.
	 * 
	 * @param errorElem the error elem
	 * @param projectFile the project file
	 * @param webProject the web project
	 */
	private GenerationError(Element errorElem, IFile projectFile, IWebProject webProject) {
		// Read first, so a missing or file-less template problem leaves this field null.
		templateProblem = computeEvaluateProblem(errorElem);
		this.projectFile = projectFile;
		reason = errorElem.valueOf("string(Reason)");
		cause = errorElem.valueOf("string(Cause)");
		// A missing target attribute becomes the empty string, which leads to the logged "missing
		// target id" branch below.
		String targetId = errorElem.attributeValue("target", "");
		if (webProject != null) {
			// The id in the error is mapped through getIdsByFinalId and replaced only when exactly
			// one model id matches. A null, empty or ambiguous result keeps the id as written.
			Set<String> ids = webProject.getIdsByFinalId(targetId);
			if (ids != null && ids.size() == 1) {
				targetId = ids.iterator().next();
			}
		}
		// "Project" in any letter case points at the root element. Any other non-empty id becomes
		// an id('...') lookup, and an empty id gives an empty XPath with a logged error.
		if ("Project".equalsIgnoreCase(targetId)) {
			xpath = "/WebProject";
		} else if (!Strings.isNullOrEmpty(targetId)) {
			xpath = "id('" + targetId + "')";
		} else {
			Logs.logError("Missing target id for error element:\n" + errorElem.asXML(),
					WRUIPlugin.getDefault().getBundle());
			xpath = "";
		}
		IMFElement modelElem = null;
		// The lookup is skipped without a project or an XPath, which leaves modelElem null.
		if (webProject != null && !Strings.isNullOrEmpty(xpath)) {
			modelElem = webProject.selectSingleElement(xpath);
		}
		// With a model element, the label provider supplies image and text. Otherwise the project
		// image and the raw id are used, so target "abc" with reason "Failed" shows "abc -
		// Failed".
		if (modelElem != null) {
			image = WebMLElementLabelProvider.INSTANCE.getImage(modelElem);
			text = WebMLElementLabelProvider.INSTANCE.getText(modelElem) + " - " + getReason();
		} else {
			image = WebMLImages.PROJECT.get();
			text = targetId + " - " + getReason();
		}
	}

	/**
	 * Instantiates a new generation error.
	 * 
	 * @param projectFile the project file
	 * @param message the message
	 */
	public GenerationError(IFile projectFile, String message) {
		// Message-only errors have no template problem and point at the project root. The message
		// serves as reason, cause and text.
		this.templateProblem = null;
		this.projectFile = projectFile;
		reason = message;
		cause = message;
		xpath = "/WebProject";
		image = WebMLImages.PROJECT.get();
		text = message;
	}

	/**
	 * Read errors.
	 * 
	 * @param projectFile the project file
	 * @return the list< generation error>
	 */
	public static List<GenerationError> readErrors(
		IFile projectFile) {
		// Anything other than a web project model, including no model at all, yields an empty
		// list.
		Object modelObj = MFPlugin.getDefault().getModel(projectFile);
		if (!(modelObj instanceof IWebProject)) {
			return Collections.emptyList();
		}
		IWebProject webProject = (IWebProject) modelObj;
		IFile genErrorFile = projectFile.getProject().getFile(".Temp~/" + "Generation.xml");
		try {
			// Refreshing makes the workspace see a file written outside it. A failure here is only
			// logged, and the accessibility check still runs.
			genErrorFile.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			Logs.logError(e, "Error refreshing Generation.xml", WRUIPlugin.getDefault().getBundle());
		}
		// A missing or inaccessible file means no errors.
		if (!genErrorFile.isAccessible()) {
			return Collections.emptyList();
		}
		InputStream input = null;
		Element generationErrors = null;
		try {
			genErrorFile.refreshLocal(IResource.DEPTH_ZERO,null);
			input = genErrorFile.getContents();

			SAXReader saxReader = new SAXReader();
			// Parsing is fixed to UTF-8, and the three features stop external entities and DTDs
			// from being loaded.
			saxReader.setEncoding("UTF-8");
			// Do not resolve external entities or DTDs
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document generationDoc = saxReader.read(input);

			generationErrors = generationDoc.getRootElement();
		} catch (Exception e) {
			Logs.logError(e, "Unable to parse Generation.xml", WRUIPlugin.getDefault().getBundle());
		} finally {
			// closeQuietly accepts a null stream, which happens when getContents failed.
			IOUtils.closeQuietly(input);
		}
		return readErrors(projectFile.getProject(), webProject, generationErrors);
	}

	/**
	 * Read errors.
	 * 
	 * @param project the project
	 * @param webProject the web project
	 * @param generationErrors the generation errors
	 * @return the list< generation error>
	 */
	public static List<GenerationError> readErrors(IProject project,
			IWebProject webProject, Element generationErrors) {
		// A null project model or null root element gives an empty list.
		if (webProject == null || generationErrors == null) {
			return Collections.emptyList();
		}
		// Every error is tied to the project's Model.wr, whatever file was passed to the other
		// overload.
		IFile projectFile = project.getFile("Model.wr");
		List<GenerationError> errors = new ArrayList<GenerationError>();
		// Only direct children named Exception are read, in document order. Other children are
		// ignored.
		for (Iterator<?> i = generationErrors.elementIterator("Exception"); i.hasNext();) {
			Element errorElem = (Element) i.next();
			errors.add(new GenerationError(errorElem, projectFile, webProject));
		}
		return errors;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}

	public IFile getProjectFile() {
		return projectFile;
	}

	public String getXPath() {
		return xpath;
	}

	public String getRootXPath(IWebProject webProject) {
		// The XPath is evaluated again on each call against the project given, not the one used at
		// construction.
		IMFElement targetElement = webProject.selectSingleElement(xpath);
		return AbstractWebMLSelectionHandler.computeGraphEditorPath(targetElement);
	}

	public String getGraphEditorInputPath(IWebProject webProject) {
		IMFElement targetElement = webProject.selectSingleElement(xpath);
		return AbstractWebMLSelectionHandler.computeGraphEditorInputPath(targetElement);
	}

	public String getReason() {
		return reason;
	}

	public String getCause() {
		return cause;
	}
	
	/**
	 * If available, mark the template error (otherwise do nothing; failures are only logged)
	 */
	public void markTemplateEvaluateProblem() {
		// Errors without a usable template problem produce no marker.
		if (templateProblem == null) {
			return;
		}
		try {
			// Add the problem to the templates
			IPath templatePath = Path.fromOSString(templateProblem.getFile()
					.getCanonicalPath());
			IFile[] templateFiles = ResourcesPlugin.getWorkspace().getRoot()
					.findFilesForLocation(templatePath);
			if (templateFiles.length > 0) {
				templateMarker = GenerationErrorMarker.addTemplateError(templateFiles[0], templateProblem);
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Compute evaluate problem.
	 * 
	 * @param errorElem the error elem
	 * @return the evaluate problem
	 */
	private static EvaluateProblem computeEvaluateProblem(Element errorElem) {
		Element problemEl = errorElem.element("TemplateEvaluateProblem");
		if (problemEl == null) {
			return null;
		}
		EvaluateProblem templateProblem = parseTemplateEvaluationProblem(problemEl);
		// Problems without a file are discarded, so markTemplateEvaluateProblem can rely on
		// getFile being non-null.
		if (templateProblem != null && templateProblem.getFile() != null) {
			return templateProblem;
		}
		return null;
	}

	/**
	 * Parses the template evaluation problem.
	 * 
	 * @param elem the elem
	 * @return the evaluate problem
	 */
	private static EvaluateProblem parseTemplateEvaluationProblem(Element elem) {
		// A missing description falls back to "Unknown problem".
		String description = elem.attributeValue("description", "Unknown problem");

		// Location
		String filePath = elem.attributeValue("file");
		File file = filePath != null ? new File(filePath) : null;
		Span location = null;
		// A location is parsed only when a file is given and both start and end are present. A bad
		// value appends " (location incorrect)", a missing one appends " (location unknown)", and
		// either way the span stays null.
		if (file != null) {
			String startPosString = elem.attributeValue("start");
			String endPosString = elem.attributeValue("end");
			if (startPosString != null && endPosString != null) {
				try {
					Position startPos = parsePosition(startPosString);
					Position endPos = parsePosition(endPosString);
					location = new Span(startPos, endPos);
				} catch (Exception e) {
					description += " (location incorrect)";
				}
			} else {
				description += " (location unknown)";
			}
		}

		return new EvaluateProblem(description, file, location);
	}

	/**
	 * Parses the position.
	 * 
	 * @param posString the pos string
	 * @return the position
	 */
	private static Position parsePosition(String posString) {
		// Expects "count,line,column", so "120,5,8" gives Position(120, 5, 8). Fewer than three
		// parts or a non-number throws, and the caller catches that as an incorrect location.
		String[] tokens = posString.split(",");
		int count = Integer.parseInt(tokens[0]);
		int line = Integer.parseInt(tokens[1]);
		int column = Integer.parseInt(tokens[2]);
		return new Position(count, line, column);
	}
	
	/**
	 * Gets the template marker.
	 * 
	 * @return the template marker
	 */
	public IMarker getTemplateMarker() {
		// Null until markTemplateEvaluateProblem finds a matching template file.
		return templateMarker;
	}
}
