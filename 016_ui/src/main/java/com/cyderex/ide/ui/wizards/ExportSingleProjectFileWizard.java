/*
 * Exports one workspace project into a folder named after it under a chosen directory, writing a
 * copy of its `.project`, a rewritten `Model.wr` and a `ConversionMap.txt` of old and new ids. The
 * wizard and its page share `wizardContext`: `init` stores the workbench selection under
 * "selection", and the page stores "project" and "targetPath". `performFinish` reads those two
 * keys and runs `perform` under a busy cursor. `perform` loads the model, re-reads it as a
 * detached XML tree, simplifies its ids, stamps a "control" attribute and optionally "sample2",
 * and writes the results.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for exporting a project as a single model file.
 */
public final class ExportSingleProjectFileWizard extends Wizard implements IExportWizard {

	// Defines the context of this wizard
	private Map<String, Object> wizardContext = new HashMap<String, Object>();

	// Main page
	private ExportSingleProjectFileWizardPage selectionPage;

	/**
	 * Init
	 * 
	 * @param workbench
	 * @param sel
	 */
	public void init(IWorkbench workbench, IStructuredSelection sel) {
		// Dialog settings are keyed by the wizard's simple class name, so they persist separately
		// from other wizards.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(this.getClass().getSimpleName()));
		// The page's `fillProjectsViewer` reads this to preselect the project containing the
		// selected resource.
		wizardContext.put("selection", sel);
		setWindowTitle("Export Monolitic Project File");
		setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN.getDescriptor());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		// The page receives the same map and fills in "project" and "targetPath" as the user edits
		// it.
		selectionPage = new ExportSingleProjectFileWizardPage("ExportSingleProjectFile", wizardContext);
		selectionPage.setTitle("Export Single Project File");
		selectionPage.setDescription("Select the project to export and the target location.");
		addPage(selectionPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// The export runs synchronously on the UI thread. Any `Throwable`, errors included, is
		// logged and shown in a dialog rather than propagated.
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {

			public void run() {
				try {
					IProject project = (IProject) wizardContext.get("project");
					String targetPath = (String) wizardContext.get("targetPath");
					perform(project, targetPath);
				} catch (Throwable t) {
					Logs.logError(t, WRUIPlugin.getDefault().getBundle());
					ExceptionDialog.openException(Workbenches.getActiveShell(), "Export Problems", "Unable to export project in single model file.", t);
				}
			}

		});
		// Returns true even when the export failed, so the wizard always closes after the error
		// dialog.
		return true;
	}

	private static final void perform(IProject project, String targetPath) throws Throwable {
		// The automation question is asked before anything is written to disk.
		boolean setSample2 = askToSetSample2(project, targetPath);
		// Output goes into a subfolder named after the project: target "/tmp/out" and project
		// "Shop" give "/tmp/out/Shop". `mkdirs` creates any missing parents, and existing files
		// inside are overwritten.
		File targetFolder = new File(targetPath, project.getName());
		targetFolder.mkdirs();
		IFile dotProjectFile = project.getFile(".project");
		File dotProjectSrcFile = dotProjectFile.getLocation().toFile();
		File dotProjectDestFile = new File(targetFolder, ".project");
		FileUtils.copyFile(dotProjectSrcFile, dotProjectDestFile);
		IFile modelFile = project.getFile("Model.wr");
		File targetFile = new File(targetFolder, "Model.wr");
		File resultConversionMapFile = new File(targetFolder, "ConversionMap.txt");
		IMFRootElement rootMFElement = MFPlugin.getModelOrCreate(modelFile, "webml");
		Element rootElement = ((MFElement) rootMFElement).getDOMElement();
		// The model element is written out and parsed back. The id rewriting below therefore acts
		// on a fresh tree, not on the element held by the loaded model.
		FileUtils.writeStringToFile(targetFile, XMLUtils.serializeXML(rootElement, false));
		rootElement = XMLUtils.parseXMLFile(targetFile, null).getRootElement();

		// The conversion map read further down is taken from this same helper after `simplifyIds`
		// has run on the tree.
		MultiFileHelper mfHelper = new MultiFileHelper(rootElement);
		mfHelper.simplifyIds(rootElement);
		// Computed after id simplification. `computeCRC` also removes "baseVersion" and "control"
		// from the first WebModel child before this serialization.
		rootElement.addAttribute("control", computeCRC(rootElement));
		if (setSample2) {
			rootElement.addAttribute("sample2", "true");
		}
		// `serializeXML` writes only the element, so the XML declaration and processing
		// instruction are prepended here.
		String content = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<?webml version=\"4.0.3\"?>\n")
				.append(serializeXML(rootElement))
				.toString();
		FileUtils.writeStringToFile(targetFile, content);

		List<String> simplifiedIds = new ArrayList<String>();
		List<String> notSimplifiedIds = new ArrayList<String>();
		Map<String, String> conversionMap = mfHelper.getIdConversionMap();
		// Keys are new ids and values are old ids. An entry counts as not simplified when removing
		// every '#' from the old id yields the new id: "a#b" to "ab" is listed alone, while "a#b"
		// to "x1" becomes "a#b=x1".
		Iterator<Map.Entry<String, String>> iterator = conversionMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String oldId = entry.getValue();
			String newId = entry.getKey();
			if (StringUtils.remove(oldId, '#').equals(newId)) {
				notSimplifiedIds.add(oldId);
				continue;
			}
			simplifiedIds.add(oldId + "=" + newId);
		}
		
		Collections.sort(notSimplifiedIds, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(simplifiedIds, String.CASE_INSENSITIVE_ORDER);
		
		// Both section headers are always written; an empty list leaves its header with nothing
		// after it.
		StringBuffer buf = new StringBuffer("# NOT SIMPLIFIED IDS\n");
		buf.append(StringUtils.join(notSimplifiedIds, "\n"));
		buf.append("\n\n# SIMPLIFIED IDS\n");
		buf.append(StringUtils.join(simplifiedIds, "\n"));

		FileUtils.writeStringToFile(resultConversionMapFile, buf.toString());

		// This debug-only validation runs after all files are written. A failure reaches the
		// `performFinish` handler and leaves the files on disk.
		if (MFDebugHelper.ENABLED) {
			check(rootElement);
		}
	}

	/**
	 * Recursively rejects any attribute value with '#' after its first character. `indexOf > 0`
	 * lets a leading '#' pass. Attributes of CustomLinkPropagations elements and the edtLvl and
	 * edtLvlCtrl attributes are skipped, but children of every element are still visited.
	 */
	private static void check(Element element) {
		if (element == null) {
			return;
		}
		String tag = element.getQualifiedName();
		if (!"CustomLinkPropagations".equals(tag)) {
			for (Iterator<?> i = element.attributeIterator(); i.hasNext();) {
				Attribute attribute = (Attribute) i.next();
				String attrName = attribute.getQualifiedName();
				if ("edtLvl".equals(attrName) || "edtLvlCtrl".equals(attrName)) {
					continue;
				}
				if (attribute.getValue().indexOf('#') > 0) {
					throw new RuntimeException("Error during simplify ids: found # in @" + attrName + " of\n" + element.asXML());
				}
			}
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			Element child = (Element) i.next();
			check(child);
		}

	}

	/**
	 * Returns false without showing a dialog unless the system property "wr.dev.environment" is
	 * exactly "true".
	 */
	private static boolean askToSetSample2(IProject project, String targetPath) {
		if (!"true".equals(System.getProperty("wr.dev.environment"))) {
			return false;
		}
		return MessageDialog.openQuestion(
				Workbenches.getActiveShell(),
				"Enable Automation Support",
				"The exported single project can be flagged so that all dialogs and prompts are automatically suppressed. "
						+ "This is typically used to support working with the project in an unattended way, for example during automatic web tests.\n\n"
						+ "Should the exported project be flagged for automation support?");
	}

	/**
	 * Concatenates the root "baseVersion" (empty if absent), the "url" of each db:Database under
	 * the first DomainModel, and the "name" of each SiteView under the first WebModel, then
	 * Base64-encodes the result. For example, "4", "u" and "S" join to "4uS", which encodes to
	 * "NHVT". Missing DomainModel or WebModel sections are simply skipped.
	 */
	private static final String computeCRC(Element root) throws Throwable {
		List<String> args = new ArrayList<String>();
		String baseVersion = root.attributeValue("baseVersion", "");
		args.add(baseVersion);
		List<?> children = root.elements("DomainModel");
		if (!children.isEmpty()) {
			Element node = (Element) children.get(0);
			children = node.elements(QName.get("Database", "db", "http://www.cyderex.com/2006/WebML/Database"));
			for (int i = 0; children != null && i < children.size(); i++) {
				Element elem = (Element) children.get(i);
				args.add(elem.attributeValue("url", ""));
			}
		}

		children = root.elements("WebModel");
		if (!children.isEmpty()) {
			Element node = (Element) children.get(0);
			children = node.elements("SiteView");
			for (int i = 0; children != null && i < children.size(); i++) {
				Element elem = (Element) children.get(i);
				args.add(elem.attributeValue("name", ""));
			}
			// In dom4j a null value removes the attribute, so computing the value also strips
			// these two attributes from the WebModel element.
			node.addAttribute("baseVersion", null);
			node.addAttribute("control", null);
		}
		// Encoding to ASCII turns any non-ASCII character into '?', so such characters all
		// contribute the same byte.
		String value = new String(StringUtils.join(args, "").getBytes("ASCII"));
		return new String(Base64.encodeBase64(value.getBytes("ISO-8859-1")), "ISO-8859-1");
	}

	/**
	 * Pretty-prints the element to a string with UTF-8 declared and no writer filter.
	 */
	private static String serializeXML(Element elem) throws IOException {
		IMFWriterFilter filter = null;
		StringWriter sw = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		FilteredXMLWriter xmlWriter = new FilteredXMLWriter(sw, outFormat, filter);
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(elem);
		xmlWriter.flush();
		xmlWriter.close();
		sw.flush();
		sw.close();
		// Leading whitespace from the pretty printer is stripped, so the element starts directly
		// after the prepended header lines.
		return StringUtils.stripStart(sw.toString(), null);
	}

}
