/*
 * Keeps the JasperReports design files of a report-style page in step with the page model, asking
 * the user before each change. The constructor collects the page's supported components
 * (MultipleDetails, Hierarchy and Message) and their view components. synchronizePageReport then
 * runs the whole pass: it checks names, creates or checks the page report, creates or checks one
 * sub-report per component and one per hierarchy level, offers a sample data source, and lists
 * reports whose compiled file is missing or older. Reports are created from Groovy templates in
 * the UI bundle, edited as dom4j documents and written back to the workspace file.
 */
package com.cyderex.ide.ui.reports;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Each instance is bound to one page and one shell, and every dialog is parented to that shell.
 * All report files live in WebContent/WEB-INF/descr of the project that holds the page's model
 * file, and are named from the converted page and component names.
 */
public class ReportHelper {
	/**
	 * Root-level element names of a report design that should follow the field declarations. New
	 * fields are inserted just before the first root child whose name is in this set. If the root
	 * has no such child, nothing is inserted.
	 */
	private static final Set<String> FIELD_NEXT_SIBLINGS = new HashSet<String>();
	static {
		FIELD_NEXT_SIBLINGS.add("sortField");
		FIELD_NEXT_SIBLINGS.add("variable");
		FIELD_NEXT_SIBLINGS.add("filterExpression");
		FIELD_NEXT_SIBLINGS.add("group");
		FIELD_NEXT_SIBLINGS.add("background");
		FIELD_NEXT_SIBLINGS.add("title");
		FIELD_NEXT_SIBLINGS.add("pageHeader");
		FIELD_NEXT_SIBLINGS.add("columnHeader");
		FIELD_NEXT_SIBLINGS.add("detail");
		FIELD_NEXT_SIBLINGS.add("columnFooter");
		FIELD_NEXT_SIBLINGS.add("pageFooter");
		FIELD_NEXT_SIBLINGS.add("lastPageFooter");
		FIELD_NEXT_SIBLINGS.add("summary");
	}

	private IPage page;
	private List<ILayoutComponent> layoutComponents;
	/**
	 * Parallel to layoutComponents after the constructor's filtering: entry n is the view
	 * component referenced by layout component n.
	 */
	private List<IMFElement> contentUnits;
	/**
	 * Direct Property children of the page named i18n with a non-empty value. Each one needs an
	 * i18n.global.<value> field in the page report and in the component reports.
	 */
	private List<IMFElement> i18nProperties;
	private Shell shell;
	private ReportModelUtils reportModelUtils;

	public ReportHelper(IPage page, Shell shell) {
		// The cast to MFElement is a precondition: the page must be backed by an MFElement DOM
		// document.
		this.reportModelUtils = new ReportModelUtils(((MFElement) page).getDOMDocument());
		this.page = page;
		this.layoutComponents = page.selectElements(".//layout:Component");
		this.contentUnits = new ArrayList<IMFElement>();
		Iterator<ILayoutComponent> i = this.layoutComponents.iterator();
		while (i.hasNext()) {
			ILayoutComponent layoutComponent = i.next();
			IViewComponent viewComponent = layoutComponent.getReferenceElement();
			// handle deleted content units
			if (viewComponent == null) {
				i.remove();
				continue;
			}
			// Only MultipleDetails, Hierarchy and Message components take part in reporting. Any
			// other layout component is dropped here, so every later loop over layoutComponents or
			// contentUnits sees only these three kinds.
			String xmlName = viewComponent.getQName().getName();
			if (!xmlName.equals("MultipleDetails") && !xmlName.equals("Hierarchy") && !xmlName.equals("Message"))

			{
				i.remove();
				continue;
				

			}
			this.contentUnits.add(viewComponent);
		}
		// The path has no leading axis, so only direct Property children of the page are matched,
		// and only when their value attribute is not empty.
		this.i18nProperties = page.selectElements("Property[@name = 'i18n'][string(@value) != '']");
		
		
		this.shell = shell;
	}

	/**
	 * Main method: checks duplicate names and calls methods to check and
	 * create/update the page report and all the sub-reports
	 */
	public void synchronizePageReport() {
		// The descr folder is refreshed first so that the exists() checks below reflect files
		// written outside the workspace, such as by the report designer. The duplicate-name checks
		// then abort the run before any file is touched.
		refreshDescrFolder();
		try {
			if (!checkDuplicatePageNames())
				return;
				
			if (!checkDuplicateUnitNames())
				return;
                    

			IFile pageReportFile = getPageReportFile();
			if (!pageReportFile.exists()) {
				createPageReport();
			} else {
				checkPageReport();
			}
			// The existence check is repeated because createPageReport may have been declined,
			// leaving no page report. In that case the sample data source offer and the
			// compiled-report check are both skipped.
			if (pageReportFile.exists()) {
				// The sample data source sits next to the report, named after the full report file
				// name, e.g. Orders.jrxml.sample.xml.
				IFile file = pageReportFile.getParent().getFile(new Path(pageReportFile.getName() + ".sample.xml"));
				if (!file.exists()) {
					if (MessageDialog.openQuestion(shell, "New Sample Data Source",
							"A sample data source associated with the current report does not exist.\n" + "Do you want to automatically create one?")) {
						createSampleDataSource(file);
					}
				}
			}
			if (pageReportFile.exists()) {
				checkCompiledReports();
			}

		} catch (Throwable e) {
			// Any failure, including a runtime exception from the model, ends the pass with an
			// error dialog instead of propagating. Changes already saved to earlier files are
			// kept.
			ExceptionDialog.openException(shell, "Synchronize Problems", "Unable to synchronize the page report", e);
		}
	}

	/**
	 * Refreshes every depth under descr. A CoreException from the refresh is swallowed, so
	 * synchronization goes on with whatever the workspace already knows.
	 */
	private void refreshDescrFolder() {
		try {
			IFolder folder = getWorkspaceProject().getFolder("WebContent/WEB-INF/descr");
			if (folder.exists()) {
				folder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (CoreException e) {

		}

	}

	/**
	 * Returns false, after showing an error, when another report-style page in the model converts
	 * to the same report name as this page. Such pages would share
	 * WebContent/WEB-INF/descr/<name>.jrxml.
	 */
	private boolean checkDuplicatePageNames() {
		Set<String> names = new HashSet<String>();
		Set<String> dupNames = new HashSet<String>();
		// getElementsByQualifiedName("Page") returns every Page element in the model, not only
		// this page's siblings, so the current page itself is among them.
		Set<IMFElement> pages = page.getElementsByQualifiedName("Page");
		String currentPageName = ClassHelper.toValidClassName(page.valueOf("@name"));
		for (IMFElement aPage : pages) {
			if (aPage.valueOf("@layout:style").equals("Reports")) {
				String name = ClassHelper.toValidClassName(aPage.valueOf("@name"));

				// Only report-style pages whose converted name equals the current page's, ignoring
				// case, are added to the set, because the && stops before names.add otherwise. The
				// current page matches itself, so any second such page is reported, compared
				// case-insensitively.
				if (currentPageName.equalsIgnoreCase(name) && !names.add(name.toLowerCase())) {
					dupNames.add(aPage.valueOf("@name"));
				}
			}
		}
		if (dupNames.isEmpty()) {
			return true;
		}
		MessageDialog.openError(shell, "Duplicate Names",
				"Because of similar or identical names, multiple report page of the project will be automatically associated with the same template.\n"
						+ "Please rename the following pages to avoid duplicate names: " + StringUtils.join(dupNames, ","));
		return false;
	}

	private boolean checkDuplicateUnitNames() {
		Set<String> names = new HashSet<String>();
		Set<String> dupNames = new HashSet<String>();
		for (IMFElement unit : contentUnits) {
			String name = ClassHelper.toValidClassName(unit.valueOf("@name"));
			if (!names.add(name.toLowerCase())) {
				dupNames.add(unit.valueOf("@name"));
			}
		}
		if (dupNames.isEmpty()) {
			return true;
		}
		MessageDialog.openError(
				shell,
				"Duplicate Names",
				"Because of similar or identical names, multiple components of the selected page will be automatically associated with the same template.\n"
						+ "Please rename the following components to avoid duplicate names: " + StringUtils.join(dupNames, ","));
		return false;
	}

	/**
	 * Runs only if the user agrees. It generates the page report from Reports/Page.template and
	 * then creates or checks every component sub-report. reportDirPath is the absolute descr
	 * directory with a trailing separator, as the template receives it.
	 */
	private void createPageReport() throws IOException, TransformException, CoreException, DocumentException {
		if (MessageDialog.openQuestion(shell, "New Report", "No report is associated with the given page. Do you want to automatically create one?")) {
			IFile file = getPageReportFile();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", ((MFElement) page).getDOMElement());
			params.put("reportDirPath", file.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar);
			runTemplate("Reports/Page.template", file, params, false);
			for (ILayoutComponent layoutComponent : this.layoutComponents) {
				synchronizeUnitReport(layoutComponent);
			}
		}
	}
	
	/**
	 * Checks the main page report and, for a localized page, every localized variant that exists.
	 * Each file is parsed, repaired field by field after user confirmation, and saved only if
	 * something changed. Component sub-reports are synchronized once, after all page report files
	 * are done.
	 */
	private void checkPageReport() throws IOException, CoreException, DocumentException, TransformException {
		Set<IFile> filesToCheck = new HashSet<IFile>();
		filesToCheck.add(getPageReportFile());
		if (this.page.isLocalized()) {
			filesToCheck.addAll(getLocalizedPageReportFiles());
		}
		for (IFile pageReportFile : filesToCheck) {
			Document pageReport = parseReport(pageReportFile);
			// Both lists are read once per file before the loop. A sub-report added below is not
			// in subReportExpressions, but its key is added to subReportKeys by getSubReportKey,
			// so later added sub-reports still get distinct keys.
			List<Element> subReportExpressions = ReportXmlUtils.selectNodes(pageReport, "//${subreport}/${subreportExpression}");
			Set<String> subReportKeys = new HashSet<String>();
			List<Element> reportElems = ReportXmlUtils.selectNodes(pageReport, "//${subreport}/${reportElement}");
			for (Element reportElem : reportElems) {
				subReportKeys.add(reportElem.attributeValue("key", ""));
			}
			Set<String> fieldNames = getFieldNames(pageReport);
			boolean updated = false;
			// update the temp subreport dir
			if(updateTempSubReportDir(pageReport)){
				updated = true;
			}

			Set<String> unitDataSizes = new HashSet<String>();
			for (IMFElement contentUnit : contentUnits) {
				String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
				String unitXMLName = ClassHelper.toValidClassName(contentUnit.valueOf("@name"));

				// The compiled sub-report name matches getUnitReportFile with .jasper in place of
				// .jrxml. For page Shop and unit Orders this gives Shop_Orders_SubReport.jasper.
				String subReportExpr = pageXMLName + "_" + unitXMLName + "_" + "SubReport" + ".jasper";

				boolean found = false;
				for (Iterator<Element> i = subReportExpressions.iterator(); i.hasNext();) {
					Element expr = i.next();
					// This is a substring test on the expression text, so any expression
					// containing the name counts, for example $P{SUBREPORT_DIR} +
					// "Shop_Orders_SubReport.jasper".
					if (expr.getText().indexOf(subReportExpr) != -1) {
						found = true;
						break;
					}
				}

				// Every component needs a dataSize.<Unit> field. Missing names are collected here
				// and offered together in one dialog after the component loop.
				String dataSizeFieldName = "dataSize." + unitXMLName;
				if (!fieldNames.contains(dataSizeFieldName)) {
					unitDataSizes.add(dataSizeFieldName);
				}

				// The entity is resolved by the id in the unit's entity attribute. It stays null
				// when the unit has none or the id does not resolve, and then the data source path
				// stops at the unit.
				IMFElement entity = contentUnit.getElementById(contentUnit.valueOf("@entity"));

				if (!found) {
					if (MessageDialog.openQuestion(shell, "Missing Component Sub-Report",
							"The page report '" + pageReportFile.getName() + "' does not include a reference to a sub-report for the component '"
									+ contentUnit.valueOf("@name") + "'.\n" + "Do you want to add the sub-report reference?")) {
						updated = true;

						// The new sub-report is appended to the first detail band. If the report
						// has no detail band, nothing is added, although updated is already true
						// and the file is still saved.
						Element parent = ReportXmlUtils.selectSingleNode(pageReport, "/${jasperReport}/${detail}/${band}");
						if (parent != null) {
							Element subreport = parent.addElement("subreport").addAttribute("isUsingCache", "true");
							subreport
									.addElement("reportElement")
									.addAttribute("x", "5" + new Random().nextInt(50))
									.addAttribute("positionType", "Float")
									.addAttribute("y", "5")
									.addAttribute("width", "100")
									.addAttribute("height", "100")
									.addAttribute("key", getSubReportKey(subReportKeys));
							subreport.addElement("subreportParameter").addAttribute("name", "SUBREPORT_DIR").addElement("subreportParameterExpression")
									.setText("$P{SUBREPORT_DIR}");
							subreport.addElement("subreportParameter").addAttribute("name", "BASE_URI").addElement("subreportParameterExpression")
									.setText("$P{BASE_URI}");
							String entityXMLName = null;
							if (entity != null) {
								entityXMLName = ClassHelper.toValidClassName(entity.valueOf("@name"));
							}
							// Message units always use the fixed name Message as the last path
							// step, whatever entity they reference.
							if (contentUnit.getQName().getName().equals("Message")) {
								entityXMLName = "Message";
							}
							if (entityXMLName != null) {
								// For unit Orders with entity Order, the data source selects
								// /Report/Orders/Order from the page's XML data source.
								String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/" + unitXMLName + "/"
										+ entityXMLName + "\")";
								subreport.addElement("dataSourceExpression").setText(expr);
							} else {
								String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/" + unitXMLName
										+ "\")";
								subreport.addElement("dataSourceExpression").setText(expr);
							}
							subreport.addElement("subreportExpression").addAttribute("class", "java.lang.String").setText("$P{SUBREPORT_DIR} + \""
									+ subReportExpr + "\"");
							ReportXmlUtils.adjustNamespace(subreport);
						}
					}
				} else {
					String entityXMLName = null;
					if (entity != null) {
						entityXMLName = ClassHelper.toValidClassName(entity.valueOf("@name"));

					}
					if (contentUnit.getQName().getName().equals("Message")) {
						entityXMLName = "Message";
					}
					// The unit's sub-report exists, so each matching subreport element is
					// re-checked. If its dataSourceExpression does not contain the path expected
					// for the current entity, the user is offered to replace it, which covers an
					// entity that was renamed or changed.
					List<Element> subreports = ReportXmlUtils.selectNodes(pageReport, "//${subreport}[contains(${subreportExpression}/text(), '" + subReportExpr
							+ "')]");
					for (Element subreport : subreports) {
						Element dataSourceExpression = ReportXmlUtils.selectSingleNode(subreport, "${dataSourceExpression}");
						if (dataSourceExpression != null) {
							String expr = "";
							if (entityXMLName != null) {
								expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/" + unitXMLName
										+ "/" + entityXMLName + "\")";
							} else {
								expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/" + unitXMLName
										+ "\")";
							}
							if (dataSourceExpression.valueOf(".").indexOf(expr) < 0) {
								if (MessageDialog.openQuestion(
										shell,
										"Changed data source entity reference",
										"The entity reference '" + entityXMLName + "' for the subreport '" + subReportExpr + "' is changed.\n"
												+ "Do you want to change the reference to the new entity?")) {
									dataSourceExpression.setText(expr);
									updated = true;
								}
							}

						}
					}
				}
			}
			if (!unitDataSizes.isEmpty()) {
				if (MessageDialog.openQuestion(
						shell,
						"Missing Component Size Fields",
						"The page report '" + pageReportFile.getName() + "' does not include the following fields: "
								+ StringUtils.join(unitDataSizes, ", ") + "'.\n" + "Do you want to add the fields?")) {
					updated = true;
					// For dataSize.Orders the new field reads /Report/Orders/@dataSize.
					// substringAfter removes the prefix added when the name was built.
					for (String fieldName : unitDataSizes) {

						Element dataSizeField = DocumentHelper.createElement("field").addAttribute("name", fieldName).addAttribute("class", "java.lang.String");
						dataSizeField.addElement("fieldDescription").setText("/Report/" + StringUtils.substringAfter(fieldName, "dataSize.") + "/@dataSize");

						List<Element> children = Elements.elements(pageReport.getRootElement());

						for (int i = 0; i < children.size(); i++) {
							Element child = children.get(i);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(i, dataSizeField);
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(dataSizeField);
					}
				}
			}

			for (IMFElement i18nProperty : this.i18nProperties) {

				// The key is added to fieldNames before the question, so a value repeated across
				// several i18n properties is offered at most once per file, even if the user
				// declines.
				String key = "i18n.global." + ClassHelper.toValidFieldName(i18nProperty.valueOf("@value"));
				if (!fieldNames.contains(key)) {
					fieldNames.add(key);
					if (MessageDialog.openQuestion(
							shell,
							"Missing Localization Message Field",
							"The page report '" + pageReportFile.getName()
									+ "' does not include a field referencing the localization message '" + i18nProperty.valueOf("@value") + "'.\n"
									+ "Do you want to add the localization message field?")) {
						updated = true;
						Element i18nField = DocumentHelper.createElement("field").addAttribute("name", key).addAttribute("class", "java.lang.String");
						// The description is an absolute path, /Report/i18n.global.<name>, because
						// this field belongs to the top-level report.
						i18nField.addElement("fieldDescription").setText("/Report/" + key);

						List<Element> children = Elements.elements(pageReport.getRootElement());

						for (int i = 0; i < children.size(); i++) {
							Element child = children.get(i);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(i, i18nField);
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(i18nField);
					}
				}
			}
				
			if (updated) {
				serializeReport(pageReport, pageReportFile);
			}
		}
		for (ILayoutComponent layoutComponent : this.layoutComponents) {
			synchronizeUnitReport(layoutComponent);
		}
	}
	
	/**
	 * Points the SUBREPORT_DIR parameter's default at this project's descr directory and returns
	 * true only when the text changed. The path is Java-escaped and quoted so it stays a string
	 * literal. On Windows a path such as C:\ws\descr\ is written as "C:\\ws\\descr\\". Reports
	 * without that parameter are left as they are.
	 */
	private boolean updateTempSubReportDir(Document pageReport) {
		Element defaultExpr = ReportXmlUtils.selectSingleNode(pageReport, "/${jasperReport}/${parameter}[@name = 'SUBREPORT_DIR']/${defaultValueExpression}");
		if(defaultExpr != null){
			String oldPath = defaultExpr.getText();
			// The page report's folder is used for every report passed in; component and level
			// reports sit in the same descr folder.
			IFile file = getPageReportFile();
			String newPath = "\""+StringEscapeUtils.escapeJava(file.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar)+"\"";
			if(!oldPath.equals(newPath)){
				defaultExpr.setText(newPath);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the names of the top-level field declarations. The set is used for membership tests
	 * and is extended as new fields are offered.
	 */
	private Set<String> getFieldNames(Document pageReport) {
		List<Element> fields = ReportXmlUtils.selectNodes(pageReport, "/${jasperReport}/${field}");
		Set<String> fieldNames = new HashSet<String>();
		for (Iterator<Element> i = fields.iterator(); i.hasNext();) {
			Element field = i.next();
			fieldNames.add(field.valueOf("@name"));
		}
		return fieldNames;
	}

	/**
	 * Returns the lowest free subreport-N key, counting from 1, and records it in the given set.
	 * With keys subreport-1 and subreport-3 taken it returns subreport-2, and a second call then
	 * returns subreport-4.
	 */
	private String getSubReportKey(Set<String> subReportKeys) {
		for (int i = 1;; i++) {
			String key = "subreport-" + i;
			if (subReportKeys.add(key)) {
				return key;
			}
		}
	}

	/**
	 * The stream is closed in the finally block even when parsing fails. The JasperReport entity
	 * resolver is set before reading the report.
	 */
	private Document parseReport(IFile file) throws IOException, CoreException, DocumentException {
		SAXReader xmlReader = new SAXReader();
		xmlReader.setEntityResolver(JasperReportEntityResolver.INSTANCE);
		InputStream inStream = null;
		try {
			inStream = file.getContents();
			return xmlReader.read(inStream);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Builds the XML in memory and then replaces the file contents in one call, with force and
	 * keep-history both true. Because the maximum allowed character is 127, dom4j writes every
	 * non-ASCII character as a character reference, so the UTF-8 bytes are plain ASCII.
	 */
	private void serializeReport(Document report, IFile file) throws IOException, CoreException {
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = new OutputFormat();
		outFormat.setIndent(true);
		outFormat.setNewlines(true);
		outFormat.setTrimText(false);
		outFormat.setEncoding("UTF-8");
		outFormat.setNewLineAfterDeclaration(true);
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		xmlWriter.setMaximumAllowedCharacter(127);

		xmlWriter.write(report);
		xmlWriter.flush();
		xmlWriter.close();
		file.setContents(new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8")), true, true, null);
	}

	/**
	 * Creates or checks one component's report, then handles the level reports of a non-flat
	 * Hierarchy. createUnitReport and checkUnitReport walk the same levels, so a level file
	 * created there already exists here and goes through checkHierarchicalElementReport.
	 */
	private void synchronizeUnitReport(ILayoutComponent layoutComponent) throws IOException, TransformException, CoreException, DocumentException {
		IFile file = getUnitReportFile(layoutComponent);
		if (!file.exists()) {
			createUnitReport(layoutComponent, file);
		} else {
			checkUnitReport(layoutComponent, file);
		}
		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		if (!viewComponent.getQualifiedName().equals("Hierarchy"))
			return;
		if (isFlat(viewComponent))
			return;
		for (IMFElement level : viewComponent.selectElements(".//HierarchyLevel")) {
			IFile levelFile = getHierarchicalElementReportFile(level);
			if (!levelFile.exists()) {
				createHierarchyLevelReport(level, layoutComponent, levelFile);
			} else {
				checkHierarchicalElementReport((ISubUnit) level, "Hierarchy Level");
			}
		}

	}

	/**
	 * Maps a component to WebContent/WEB-INF/descr/<Page>_<Unit>_SubReport.jrxml, using the
	 * converted page name and view component name. The file may not exist yet.
	 */
	private IFile getUnitReportFile(ILayoutComponent layoutComponent) {
		String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		String unitXMLName = ClassHelper.toValidClassName(viewComponent.valueOf("@name"));
		String reportName = pageXMLName + "_" + unitXMLName + "_SubReport.jrxml";
		return getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + reportName);
	}

	/**
	 * Same naming as getUnitReportFile, but built from any element's name, so hierarchy levels and
	 * hierarchies share the scheme.
	 */
	private IFile getHierarchicalElementReportFile(IMFElement element) {
		String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
		String unitXMLName = ClassHelper.toValidClassName(element.valueOf("@name"));
		String reportName = pageXMLName + "_" + unitXMLName + "_SubReport.jrxml";
		return getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + reportName);
	}

	private Set<IFile> getLocalizedPageReportFiles() {
		return getLocalizedPageReportFiles(this.page);

	}

	/**
	 * Collects the localized page reports that exist. For each locale, the language-and-country
	 * file is tried, such as Shop_it_IT.jrxml, and, when both parts are set, the language-only
	 * file Shop_it.jrxml. Only Shop_fr.jrxml is tried for a language-only locale. If the model
	 * lists no locales, Shop_en_US.jrxml is taken if it exists, and otherwise Shop_en.jrxml.
	 */
	private Set<IFile> getLocalizedPageReportFiles(IPage page) {

		Set<IFile> filesToCheck = new HashSet<IFile>();
		String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
		List<ILocale> locales = page.getWebProject().getWebModel().getLocaleList();
		if (locales.size() > 0) {
			for (ILocale locale : locales) {
				// An empty language or country attribute adds nothing to the name, so a locale
				// with both empty maps to the unsuffixed page report file.
				String language = locale.valueOf("@language").equals("") ? "" : "_" + locale.valueOf("@language");

				String country = locale.valueOf("@country").equals("") ? "" : "_" + locale.valueOf("@country");
				IFile localizedFile = getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + pageXMLName + language + country + ".jrxml");
				if (localizedFile.exists()) {
					filesToCheck.add(localizedFile);
				}

				if (!language.equals("") && !country.equals("")) {
					localizedFile = getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + pageXMLName + language + ".jrxml");
					if (localizedFile.exists()) {
						filesToCheck.add(localizedFile);
					}
				}
			}
		} else {

			IFile localizedFile = getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + pageXMLName + "_en_US.jrxml");
			if (localizedFile.exists()) {
				filesToCheck.add(localizedFile);
			} else {
				localizedFile = getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + pageXMLName + "_en.jrxml");
				if (localizedFile.exists()) {
					filesToCheck.add(localizedFile);
				}
			}

		}
		return filesToCheck;
	}

	private IFile getPageReportFile() {
		return getPageReportFile(this.page);
	}

	/**
	 * The page report is WebContent/WEB-INF/descr/<converted page name>.jrxml. Its compiled form
	 * and sample data source are named from this file.
	 */
	private IFile getPageReportFile(IPage page) {
		String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
		return getWorkspaceProject().getFile("WebContent/WEB-INF/descr/" + pageXMLName + ".jrxml");
	}

	/**
	 * Dispatches on the view component kind to the matching template. For a non-flat Hierarchy it
	 * also creates or checks the report of every HierarchyLevel, at any depth.
	 */
	private void createUnitReport(ILayoutComponent layoutComponent, IFile outputFile) throws IOException, TransformException, CoreException, DocumentException {

		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		String qualifiedName = viewComponent.getQualifiedName();
		if (qualifiedName.equals("MultipleDetails")) {
			createMultipleDetailsReport(layoutComponent, outputFile);
		} else if (qualifiedName.equals("Message")) {
			createMessageReport(layoutComponent, outputFile);
		} else if (qualifiedName.equals("Hierarchy")) {
			createHierarchyReport(viewComponent, layoutComponent, outputFile);
			if (isFlat(viewComponent))
				return;
			for (IMFElement level : viewComponent.selectElements(".//HierarchyLevel")) {
				IFile levelFile = getHierarchicalElementReportFile(level);
				if (!levelFile.exists()) {
					createHierarchyLevelReport(level, layoutComponent, levelFile);
				} else {
					checkHierarchicalElementReport((ISubUnit) level, "Hierarchy Level");
				}
			}
		}
	}

	/**
	 * A hierarchy counts as flat when it has a direct Property child named flat, whatever that
	 * property's value is.
	 */
	private static boolean isFlat(IMFElement element) {
		if (element.selectSingleElement("Property[@name = 'flat']") != null) {
			return true;
		}
		return false;
	}

	private void createMultipleDetailsReport(ILayoutComponent layoutComponent, IFile outputFile) throws IOException, TransformException, CoreException,
			DocumentException {

		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("layoutUnit", ((MFElement) layoutComponent).getDOMElement());
		params.put("contentUnit", ((MFElement) viewComponent).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar);
		runTemplate("Reports/MultipleDetails.template", outputFile, params, false);
	}

	private void createMessageReport(ILayoutComponent layoutComponent, IFile outputFile) throws IOException, TransformException, CoreException, DocumentException {

		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("layoutUnit", ((MFElement) layoutComponent).getDOMElement());
		params.put("contentUnit", ((MFElement) viewComponent).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar);
		runTemplate("Reports/Message.template", outputFile, params, false);
	}

	/**
	 * Flat hierarchies get a single report from FlatHierarchy.template, with all level fields in
	 * one report. Non-flat ones use Hierarchy.template and rely on separate level reports.
	 */
	private void createHierarchyReport(IViewComponent viewComponent, IMFElement layoutUnit, IFile outputFile) throws IOException, TransformException,
			CoreException, DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("element", ((MFElement) viewComponent).getDOMElement());
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar);
		if (isFlat(viewComponent)) {
			runTemplate("Reports/FlatHierarchy.template", outputFile, params, false);
		} else {
			runTemplate("Reports/Hierarchy.template", outputFile, params, false);
		}
	}

	/**
	 * A level is rendered with the same Hierarchy.template as its hierarchy, with the level passed
	 * as element.
	 */
	private void createHierarchyLevelReport(IMFElement level, IMFElement layoutUnit, IFile outputFile) throws IOException, TransformException, CoreException,
			DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("element", ((MFElement) level).getDOMElement());
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation().toFile().getAbsolutePath() + File.separatorChar);
		runTemplate("Reports/Hierarchy.template", outputFile, params, false);
	}

	/**
	 * Only MultipleDetails and Hierarchy reports are checked. Message reports and missing files
	 * are left unchanged.
	 */
	private void checkUnitReport(ILayoutComponent layoutComponent, IFile unitReportFile) throws IOException, CoreException, DocumentException,
			TransformException {
		if (!unitReportFile.exists())
			return;
		IViewComponent viewComponent = layoutComponent.getReferenceElement();
		String qualifiedName = viewComponent.getQualifiedName();
		if (qualifiedName.equals("MultipleDetails")) {
			checkMultipleDetailsReport(layoutComponent, unitReportFile);
		} else if (qualifiedName.equals("Hierarchy")) {
			checkHierarchyReport(layoutComponent);
			if (isFlat(viewComponent))
				return;
			for (IMFElement level : viewComponent.selectElements(".//HierarchyLevel")) {
				IFile levelFile = getHierarchicalElementReportFile(level);
				if (!levelFile.exists()) {
					createHierarchyLevelReport(level, layoutComponent, levelFile);
				} else {
					checkHierarchicalElementReport((ISubUnit) level, "Hierarchy Level");
				}
			}
		}
	}

	/**
	 * Adds a field for each displayed layout attribute that the component report lacks, together
	 * with its i18n.<attr> label field, then adds any missing global i18n fields. The file is
	 * saved only when something was inserted or SUBREPORT_DIR changed.
	 */
	private void checkMultipleDetailsReport(IMFElement layoutUnit, IFile unitReportFile) throws IOException, CoreException, DocumentException {
		Document unitReport = parseReport(unitReportFile);

		List<IMFElement> layoutAtts = layoutUnit.selectElements("layout:Attribute");
		boolean updated = false;
		// update the temp subreport dir
		if(updateTempSubReportDir(unitReport)){
			updated = true;
		}

		for (IMFElement layoutAttr : layoutAtts) {
			Element attr = ((MFElement) layoutAttr).getDOMElement();
			String attrName = reportModelUtils.toValidFieldName(attr.valueOf("@attribute"));

			Element field = ReportXmlUtils.selectSingleNode(unitReport, "/${jasperReport}/${field}[@name ='" + attrName + "']");
			// The label field is looked up separately, so an existing i18n.<attr> field is reused
			// and only the value field is created.
			Element i18nField = ReportXmlUtils.selectSingleNode(unitReport, "/${jasperReport}/${field}[@name ='i18n." + attrName + "']");
			boolean i18nFieldFound = (i18nField != null);
			if (field == null) {
				if (MessageDialog.openQuestion(shell, "Missing Field", "The component report '" + unitReportFile.getName()
						+ "' does not include a field referencing the displayed attribute '" + attrName + "'.\n" + "Do you want to add the field?")) {
					field = DocumentHelper.createElement("field").addAttribute("name", attrName).addAttribute("class", getJavaClass(layoutAttr));
					field.addElement("fieldDescription").setText(attrName);

					if (!i18nFieldFound) {
						i18nField = DocumentHelper.createElement("field").addAttribute("name", "i18n." + attrName).addAttribute("class", "java.lang.String");
						// The label is read one level up, ../i18n.<attr>, relative to the record
						// that feeds the value field.
						i18nField.addElement("fieldDescription").setText("../i18n." + attrName);
					}

					List<Element> children = Elements.elements(unitReport.getRootElement());
					for (int i = 0; i < children.size(); i++) {
						Element child = children.get(i);

						if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
							// Both inserts use index i, so the label field ends up just before the
							// value field. Given [field..., detail], the result is [field...,
							// i18n.attr, attr, detail].
							children.add(i, field);

							if (!i18nFieldFound) {
								children.add(i, i18nField);
							}
							updated = true;
							break;
						}
					}
					ReportXmlUtils.adjustNamespace(field);
					ReportXmlUtils.adjustNamespace(i18nField);
				}
			}
		}

		// Field names are read after the attribute loop, so fields added there are already taken
		// into account.
		Set<String> fieldNames = getFieldNames(unitReport);

		for (IMFElement i18nProperty : this.i18nProperties) {

			String key = "i18n.global." + ClassHelper.toValidFieldName(i18nProperty.valueOf("@value"));
			if (!fieldNames.contains(key)) {
				fieldNames.add(key);
				if (MessageDialog.openQuestion(
						shell,
						"Missing Localization Message Field",
						"The component report '" + unitReportFile.getName()
								+ "' does not include a field referencing the localization message '" + i18nProperty.valueOf("@value") + "'.\n"
								+ "Do you want to add the localization message field?")) {
					Element i18nField = DocumentHelper.createElement("field").addAttribute("name", key).addAttribute("class", "java.lang.String");
					// A component report resolves global messages two levels up,
					// ../../i18n.global.<name>, while the page report uses an absolute /Report
					// path.
					i18nField.addElement("fieldDescription").setText("../../" + key);

					List<Element> children = Elements.elements(unitReport.getRootElement());

					for (int i = 0; i < children.size(); i++) {
						Element child = children.get(i);
						if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
							children.add(i, i18nField);
							updated = true;

							break;
						}
					}
					ReportXmlUtils.adjustNamespace(i18nField);
				}
			}
		}
		if (updated) {
			serializeReport(unitReport, unitReportFile);
		}

	}

	/**
	 * Returns java.lang.String for every attribute, so each added value field is declared as a
	 * String.
	 */
	private String getJavaClass(IMFElement attr) {

		return "java.lang.String";
	}

	private String getJavaClass(String attrId) {
		// TODO: improve returning actual java class
		return "java.lang.String";
	}

	/**
	 * Checks the report of the hierarchy itself, labelled Hierarchy, with the same routine used
	 * for its levels.
	 */
	private void checkHierarchyReport(ILayoutComponent layoutComponent) throws IOException, CoreException, DocumentException {
		IViewComponent viewComponent = layoutComponent.getReferenceElement();

		checkHierarchicalElementReport(viewComponent, "Hierarchy");
	}

	/**
	 * Checks the report of a hierarchy or one of its levels. It adds missing fields for the
	 * element's display attributes. A flat hierarchy also gets prefixed fields for each level's
	 * attributes. A non-flat element gets sub-report references for its direct levels. A Hierarchy
	 * also gets the global i18n fields. All changes are saved together at the end.
	 */
	private void checkHierarchicalElementReport(IPluginComponentLike element, String name) throws IOException, CoreException, DocumentException {
		// The depth counts the element and its Hierarchy or HierarchyLevel ancestors. A top-level
		// hierarchy has depth 1, and the depth sets how many ../../ steps reach the global
		// messages.
		int depth = element.selectElements("ancestor-or-self::*[self::HierarchyLevel or self::Hierarchy]").size();
		IFile reportFile = getHierarchicalElementReportFile(element);
		// displayAttributes is a space-separated list of ids. Each id is passed through
		// toValidFieldName to get the field name.
		List<String> displayAtts = new ArrayList<String>(Arrays.asList(StringUtils.split(element.valueOf("@displayAttributes"), " ")));
		boolean updated = false;
		Document report = parseReport(reportFile);
		// update the temp subreport dir
		if(updateTempSubReportDir(report)){
			updated = true;
		}

		for (String displayAttr : displayAtts) {
			String attrName = reportModelUtils.toValidFieldName(displayAttr);
			Element field = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${field}[@name ='" + attrName + "']");
			Element i18nField = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${field}[@name ='i18n." + attrName + "']");
			boolean i18nFieldFound = (i18nField != null);
			if (field == null) {
				if (MessageDialog.openQuestion(shell, "Missing Field", "The report '" + reportFile.getName()
						+ "' does not include a field referencing the displayed attribute '" + attrName + "'.\n" + "Do you want to add the field?")) {
					field = DocumentHelper.createElement("field").addAttribute("name", attrName).addAttribute("class", getJavaClass(displayAttr));
					field.addElement("fieldDescription").setText(attrName);
					if (!i18nFieldFound) {
						i18nField = DocumentHelper.createElement("field").addAttribute("name", "i18n." + attrName).addAttribute("class", "java.lang.String");
						i18nField.addElement("fieldDescription").setText("../i18n." + attrName);
					}
					List<Element> children = Elements.elements(report.getRootElement());

					for (int i = 0; i < children.size(); i++) {
						Element child = children.get(i);
						if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
							children.add(i, field);
							if (!i18nFieldFound) {
								children.add(i, i18nField);
							}
							updated = true;
							break;
						}
					}
					ReportXmlUtils.adjustNamespace(field);
					ReportXmlUtils.adjustNamespace(i18nField);
				}
			}
		}
		// In a flat hierarchy all levels share one report, so each level's displayed attributes
		// get fields named with the level prefix. With converted level name Orders and attribute
		// total, this gives Orders_total and i18n.Orders_total.
		if (element.getQualifiedName().equals("Hierarchy")) {
			if (isFlat(element)) {
				for (IMFElement level : element.selectElements(".//HierarchyLevel")) {
					List<IMFElement> levelDisplayAtts = new ArrayList<IMFElement>();

					for (String attrId : StringUtils.split(level.valueOf("@displayAttributes"), " ")) {
						// Ids that do not resolve to an element are skipped, so they get no field.
						IMFElement attr = element.getElementById(attrId);
						if (attr != null) {
							levelDisplayAtts.add(attr);
						}
					}
					for (IMFElement attr : levelDisplayAtts) {
						String attrName = ClassHelper.toValidFieldName(attr.valueOf("@name"));
						Element field = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${field}[@name ='" + getLevelPrefix(level) + attrName + "']");
						Element i18nField = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${field}[@name ='i18n." + getLevelPrefix(level)
								+ attrName + "']");
						boolean i18nFieldFound = (i18nField != null);
						if (field == null) {
							if (MessageDialog.openQuestion(shell, "Missing Field", "The report '" + reportFile.getName()
									+ "' does not include a field referencing the displayed attribute '" + attr.valueOf("@name") + "'.\n"
									+ "Do you want to add the field?")) {
								field = DocumentHelper.createElement("field").addAttribute("name", getLevelPrefix(level) + attrName)
										.addAttribute("class", getJavaClass(attr));
								field.addElement("fieldDescription").setText(getAttributeXPathPrefix(level) + attrName);
								if (!i18nFieldFound) {
									i18nField = DocumentHelper.createElement("field")
											.addAttribute("name", "i18n." + getLevelPrefix(level) + attrName).addAttribute("class", "java.lang.String");
									i18nField.addElement("fieldDescription").setText(getI18NXPathPrefix(level) + "i18n." + attrName);
								}
								List<Element> children = Elements.elements(report.getRootElement());
								for (int i = 0; i < children.size(); i++) {
									Element child = children.get(i);
									if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
										children.add(i, field);

										if (!i18nFieldFound) {
											children.add(i, i18nField);
										}

										updated = true;
										break;
									}
								}
								ReportXmlUtils.adjustNamespace(field);
								ReportXmlUtils.adjustNamespace(i18nField);
							}
						}
					}
				}
			}
		}
		// A non-flat element references one sub-report for each direct HierarchyLevel child.
		// Deeper levels are referenced from their own parent level's report when that report is
		// checked.
		if (!isFlat(element)) {
			List<?> subReportExpressions = ReportXmlUtils.selectNodes(report, "//${subreport}/${subreportExpression}");
			Set<String> subReportKeys = new HashSet<String>();
			List<?> reportElems = ReportXmlUtils.selectNodes(report, "//${subreport}/${reportElement}");
			for (Iterator<?> i = reportElems.iterator(); i.hasNext();) {
				Element reportElem = (Element) i.next();
				subReportKeys.add(reportElem.attributeValue("key", ""));
			}

			for (IMFElement level : element.selectElements("HierarchyLevel")) {
				String pageXMLName = ClassHelper.toValidClassName(page.valueOf("@name"));
				String unitXMLName = ClassHelper.toValidClassName(level.valueOf("@name"));

				String subReportExpr = pageXMLName + "_" + unitXMLName + "_" + "SubReport" + ".jasper";

				boolean found = false;
				for (Iterator<?> i = subReportExpressions.iterator(); i.hasNext();) {
					Element expr = (Element) i.next();
					if (expr.getText().indexOf(subReportExpr) != -1) {
						found = true;
						break;
					}
				}
				if (!found
						&& MessageDialog.openQuestion(shell, "Missing Hierarchical Level Sub-Report",
								"The report '" + reportFile.getName() + "' does not include a reference to a sub-report for the level '"
										+ level.valueOf("@name") + "'.\n" + "Do you want to add the sub-report reference?")) {
					updated = true;
					// Level sub-reports go into the summary band when there is one, and otherwise
					// into the detail band.
					Element parent = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${summary}/${band}");
					if (parent == null) {
						parent = ReportXmlUtils.selectSingleNode(report, "/${jasperReport}/${detail}/${band}");
					}
					if (parent != null) {
						Element subreport = parent.addElement("subreport").addAttribute("isUsingCache", "true");
						subreport
								.addElement("reportElement")
								.addAttribute("x", "5" + new Random().nextInt(50))
								.addAttribute("positionType", "Float")
								.addAttribute("y", "5")
								.addAttribute("width", "100")
								.addAttribute("height", "100")
								.addAttribute("key", getSubReportKey(subReportKeys));
						subreport.addElement("subreportParameter").addAttribute("name", "SUBREPORT_DIR").addElement("subreportParameterExpression")
								.setText("$P{SUBREPORT_DIR}");
						subreport.addElement("subreportParameter").addAttribute("name", "BASE_URI").addElement("subreportParameterExpression")
								.setText("$P{BASE_URI}");
						IMFElement entity = level.getElementById(level.valueOf("@entity"));
						String entityXMLName = "UNKNOWN_ENTITY";
						if (entity != null) {
							entityXMLName = ClassHelper.toValidClassName(entity.valueOf("@name"));

						}
						// ../@entity reads the entity of the level's parent element. Unresolved
						// entities are written as the literal UNKNOWN_ENTITY or
						// UNKNOWN_PARENT_ENTITY placeholders.
						IMFElement parentEntity = level.getElementById(level.valueOf("../@entity"));
						String parentEntityXMLName = "UNKNOWN_PARENT_ENTITY";
						if (parentEntity != null) {
							parentEntityXMLName = ClassHelper.toValidClassName(parentEntity.valueOf("@name"));

						}
						// The sub-data source follows the parent entity, the level and its entity,
						// for example /Customer/Orders/Order.
						String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).subDataSource(\"/" + parentEntityXMLName
								+ "/" + unitXMLName + "/" + entityXMLName + "\")";
						subreport.addElement("dataSourceExpression").setText(expr);
						subreport.addElement("subreportExpression").addAttribute("class", "java.lang.String").setText("$P{SUBREPORT_DIR} + \""
								+ subReportExpr + "\"");
						ReportXmlUtils.adjustNamespace(subreport);
					}
				}
			}

		}

		Set<String> fieldNames = getFieldNames(report);
		if (element.getQName().getName().equals("Hierarchy")) {
			for (IMFElement i18nProperty : i18nProperties) {

				String key = "i18n.global." + ClassHelper.toValidFieldName(i18nProperty.valueOf("@value"));
				if (!fieldNames.contains(key)) {
					fieldNames.add(key);
					if (MessageDialog.openQuestion(shell, "Missing Localization Message Field", "The report '" + reportFile.getName()
							+ "' does not include a field referencing the localization message '" + i18nProperty.valueOf("@value") + "'.\n"
							+ "Do you want to add the localization message field?")) {
						Element i18nField = DocumentHelper.createElement("field").addAttribute("name", key).addAttribute("class", "java.lang.String");
						// For depth 1 the description is ../../i18n.global.<name>. Each further
						// nesting level prepends another ../../.
						i18nField.addElement("fieldDescription").setText(StringUtils.repeat("../../", depth) + key);

						List<Element> children = Elements.elements(report.getRootElement());
						for (int i = 0; i < children.size(); i++) {
							Element child = children.get(i);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(i, i18nField);
								updated = true;
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(i18nField);
					}
				}
			}
		}
		if (updated) {
			serializeReport(report, reportFile);
		}
	}

	/**
	 * Generates the sample XML from the page model, pretty-printed with text untrimmed and blank
	 * lines removed.
	 */
	private void createSampleDataSource(IFile file) throws IOException, TransformException, CoreException, DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", ((MFElement) page).getDOMElement());
		runTemplate("Reports/SampleDataSource.template", file, params, true, true);
	}

	/**
	 * Lists every report file whose .jasper counterpart is missing or has an older local timestamp
	 * than its design. It covers the page report, its localized variants, component reports and
	 * non-flat level reports, and shows one warning listing them or an up-to-date message.
	 */
	private void checkCompiledReports() {
		try {
			IFolder folder = getWorkspaceProject().getFolder("MobileContent");
			if (folder.exists()) {
				folder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (CoreException e) {

		}
		Set<IFile> filesToCheck = new HashSet<IFile>();

		Set<String> fileNames = new HashSet<String>();
		filesToCheck.add(getPageReportFile());
		if (this.page.isLocalized()) {
			filesToCheck.addAll(getLocalizedPageReportFiles());
		}
		for (IFile pageReportFile : filesToCheck) {
			// Only page report files that exist are compared. Component and level report files are
			// compared without this existence check.
			if (pageReportFile.exists()) {
				IFile compiledReportFile = getCompiledReportFile(pageReportFile);
				if (!compiledReportFile.exists() || pageReportFile.getLocalTimeStamp() > compiledReportFile.getLocalTimeStamp()) {
					fileNames.add(pageReportFile.getName());
				}
			}
		}

		for (ILayoutComponent layoutComponent : this.layoutComponents) {
			IFile unitReportFile = getUnitReportFile(layoutComponent);
			IFile compiledReportFile = getCompiledReportFile(unitReportFile);
			if (!compiledReportFile.exists() || unitReportFile.getLocalTimeStamp() > compiledReportFile.getLocalTimeStamp()) {
				fileNames.add(unitReportFile.getName());
			}

			IViewComponent viewComponent = layoutComponent.getReferenceElement();
			if (!viewComponent.getQualifiedName().equals("Hierarchy"))
				continue;
			if (isFlat(viewComponent))
				continue;
			for (IMFElement level : viewComponent.selectElements(".//HierarchyLevel")) {
				IFile levelReportFile = getHierarchicalElementReportFile(level);
				IFile compiledLevelFile = getCompiledReportFile(levelReportFile);
				if (!compiledLevelFile.exists() || levelReportFile.getLocalTimeStamp() > compiledLevelFile.getLocalTimeStamp()) {
					fileNames.add(levelReportFile.getName());
				}
			}
		}

		if (!fileNames.isEmpty()) {
			MessageDialog
					.openWarning(shell, "Report Synchronization", "The following reports have been updated and must be recompiled using iReport:\n\n"
							+ StringUtils.join(fileNames, "\n"));
		} else {
			MessageDialog.openInformation(shell, "Report Synchronization", "All reports are already up to date.");
		}
	}

	/**
	 * Replaces the last extension with .jasper, so Shop.jrxml becomes Shop.jasper. A name with no
	 * dot, or whose only dot is the first character, gets .jasper appended, so .jrxml becomes
	 * .jrxml.jasper.
	 */
	private IFile getCompiledReportFile(IFile reportFile) {
		String name = reportFile.getName();
		String compiledName = null;
		int dotIndex = name.lastIndexOf(".");
		if (dotIndex > 0) {
			compiledName = name.substring(0, dotIndex) + ".jasper";
		} else {
			compiledName = name + ".jasper";
		}

		return reportFile.getParent().getFile(new Path(compiledName));
	}

	private void runTemplate(String templatePath, IFile outputFile, Map<String, Object> params, boolean prettyPrint) throws IOException, TransformException,
			CoreException, DocumentException {
		runTemplate(templatePath, outputFile, params, prettyPrint, false);
	}

	/**
	 * Evaluates a Groovy template from the UI bundle into a string and creates the output file
	 * from it, as UTF-8. IFile.create fails when the file already exists, so callers only pass
	 * files that are absent or were deleted first.
	 */
	private void runTemplate(String templatePath, IFile outputFile, Map<String, Object> params, boolean prettyPrint, boolean sample) throws IOException,
			TransformException, CoreException, DocumentException {
		// The parent folders are created first so that create can succeed in a fresh project.
		MFPlugin.mkdirs(outputFile.getParent());

		Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");

		// toFileURL gives a real file path for the template inside the com.cyderex.ide.ui bundle,
		// which the template registry requires.
		URL templateURL = FileLocator.toFileURL(uiPluginBundle.getEntry(templatePath));

		File mainTemplateFile = new File(templateURL.getFile());

		GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(mainTemplateFile, null, GroovyHelper.CLASS_LOADER);

		StringWriter writer = new StringWriter();
		template.evaluate(params, writer);
		if (prettyPrint) {
			// Pretty printing parses the template output as XML, so output that is not well formed
			// throws a DocumentException and no file is created.
			Document doc = DocumentHelper.parseText(writer.toString());
				
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			// For sample data, text is not trimmed so values keep their exact whitespace. Lines
			// that are blank after trimming are then dropped and the rest joined with the platform
			// line separator.
			if (sample) {
				outputFormat.setTrimText(false);
			}
			writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
			xmlWriter.write(doc);

			String text = writer.toString();

			if (sample) {
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new StringReader(text));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().equals("")) {
						lines.add(line);
					}
				}
				text = StringUtils.join(lines, SystemUtils.LINE_SEPARATOR);
			}

			outputFile.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);

		} else {
			outputFile.create(new ByteArrayInputStream(writer.toString().getBytes("UTF-8")), true, null);
		}

	}

	/**
	 * The project is taken from the workspace file that holds the page's root model element, so
	 * every report path is resolved in that project.
	 */
	private IProject getWorkspaceProject() {
		return MFPlugin.getDefault().getFile(page.getRootElement()).getProject();
	}

	/**
	 * Public entry point for (re)creating the sample data source alone. An existing file is
	 * deleted after confirmation because runTemplate can only create new files. Failures are shown
	 * in a dialog.
	 */
	public void createSampleDataSource() {
		refreshDescrFolder();
		try {
			IFile pageReportFile = getPageReportFile();
			IFile file = pageReportFile.getParent().getFile(new Path(pageReportFile.getName() + ".sample.xml"));
			if (!file.exists()) {
				createSampleDataSource(file);
			} else {
				if (MessageDialog.openQuestion(shell, "Overwrite", "The sample data source '" + file.getName() + "' already exists. Do you want to replace it?")) {
					file.delete(true, null);
					createSampleDataSource(file);
				}
			}
		} catch (Throwable e) {
			ExceptionDialog.openException(shell, "Sample Data Source Problems", "Unable to create the sample data source", e);
		}
	}

	/**
	 * Field-name prefix for a flat hierarchy's level fields. The hierarchy itself has none, and a
	 * level uses its converted name plus an underscore, such as Orders_.
	 */
	private String getLevelPrefix(IMFElement level) {
		if (level.getQName().getName().equals("Hierarchy")) {
			return "";
		}

		return ClassHelper.toValidClassName(level.valueOf("@name")) + "_";
	}

	/**
	 * Builds the relative path that a flat report uses to reach a level's labels. Each element
	 * from the ancestor-or-self query adds a converted Name/Entity pair. When the query returns
	 * the hierarchy H with entity E0 first and then level L with entity E1, the result is
	 * ../../H/E0/L/E1/../.
	 */
	private String getI18NXPathPrefix(IMFElement level) {
		if (level.getQName().getName().equals("Hierarchy")) {
			return "../";
		}
		List<IMFElement> levels = level.selectElements("ancestor-or-self::*[self::HierarchyLevel or self::Hierarchy]");
		List<String> tokens = new ArrayList<String>();
		for (IMFElement it : levels) {
			String entityId = it.valueOf("@entity");
			IMFElement entity = level.getElementById(entityId);
			tokens.add(ClassHelper.toValidClassName(it.valueOf("@name")) + "/" + ClassHelper.toValidClassName(entity.valueOf("@name")));
		}

		return "../../" + StringUtils.join(tokens, "/") + "/../";
	}

	/**
	 * Path from a flat report's record to a level's attribute values. The first element returned
	 * by the ancestor query is skipped. For hierarchy H followed by level L with entity E1, the
	 * prefix is L/E1/, so attribute total is read at L/E1/total.
	 */
	private String getAttributeXPathPrefix(IMFElement level) {
		if (level.getQName().getName().equals("Hierarchy")) {
			return "";
		}
		List<IMFElement> levels = level.selectElements("ancestor-or-self::*[self::HierarchyLevel or self::Hierarchy]");
		levels = levels.subList(1, levels.size());
		List<String> tokens = new ArrayList<String>();
		for (IMFElement it : levels) {
			String entityId = it.valueOf("@entity");
			IMFElement entity = level.getElementById(entityId);
			tokens.add(ClassHelper.toValidClassName(it.valueOf("@name")) + "/" + ClassHelper.toValidClassName(entity.valueOf("@name")));
		}

		return StringUtils.join(tokens, "/") + "/";
	}

}
