/*
 * Shared base for actions that generate from, or inspect, the web project model open in a
 * workbench part. It supplies user checks that run on the display thread: an output path must be
 * set, and every ${name} variable in it must have a value. It also looks up the editor's model and
 * selection, and writes the model and the database configuration to temporary UTF-8 XML files.
 * When the model is written, elements reached from the selected XPaths, their descendants and
 * associations inside selected packages get a marker attribute so a reader can tell what was
 * picked. Enablement follows whether the project is editable.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Sets;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractGenerateAction
		extends MFWorkbenchPartAction {
	/**
	 * Matches ${name} references, with group 1 holding the text between the braces; for example,
	 * "${ROOT}/gen" yields ROOT.
	 */
	private final static Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

	public AbstractGenerateAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Hook that subclasses can override; here generation is always permitted.
	 */
	protected boolean checkGenerationPermission() {
		return true;
	}

	/**
	 * Returns true at once if the project's outputPath attribute is non-empty. Otherwise it asks
	 * the user on the UI thread whether to define one, and returns true only when the user agrees
	 * and confirms the path dialog.
	 */
	protected boolean checkOutputPath() {
		final IWebProject webProject = getWebProject();
		String outputPath = webProject.valueOf("@outputPath");
		if (!outputPath.equals("")) {
			return true;
		}
		// A one-slot array lets the anonymous Runnable pass its answer back, since it cannot
		// assign a local variable; syncExec blocks until the Runnable finishes, so the value is
		// ready when it is read.
		final Boolean[] res = new Boolean[] {
				Boolean.FALSE
		};
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				res[0] = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Output Path",
						"The output path is not defined. Would you like to define it ?");
				if (res[0]) {
					OutputPathDialog dialog = new OutputPathDialog(Workbenches.getActiveShell(), "");
					if (dialog.open() == InputDialog.OK) {
						SetAttributeCommand cmd = new SetAttributeCommand(webProject, "outputPath", (String) dialog
								.getFirstResult(), "webml", null);
						cmd.setLabel("Change Output Path");
						// The new path goes through the part's command stack instead of being set
						// directly, so it is recorded like other editor edits.
						getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
						res[0] = true;
					} else {
						res[0] = false;
					}
				}
			}
		});
		return res[0];
	}

	/**
	 * Collects every ${name} in the output path whose variable is undefined or empty. With none
	 * missing it returns true; otherwise it returns the helper's answer after asking on the UI
	 * thread. For "${ROOT}/gen" with ROOT unset, missingVars is {ROOT}.
	 */
	protected boolean checkOutputPathVariables() {
		final String outputPath = getWebProject().valueOf("@outputPath");
		Map<String, String> vars = WRVariablesUtils.getVariables();
		final Set<String> missingVars = Sets.newHashSet();
		Matcher matcher = VAR_PATTERN.matcher(outputPath);
		while (matcher.find()) {
			String varName = matcher.group(1);
			// An empty value counts as missing, just like an undefined one.
			if (StringUtils.isEmpty(vars.get(varName))) {
				missingVars.add(varName);
			}
		}
		if (missingVars.isEmpty()) {
			return true;
		}
		final Boolean[] res = new Boolean[] {
				Boolean.FALSE
		};
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				res[0] = VariablesPreferenceHelper.defineMissingVariables(missingVars);
			}
		});
		return res[0];
	}

	/**
	 * Writes the model to a temporary .wr file in which selected elements carry a marker
	 * attribute. A selected attribute also selects its owning element. A selected package also
	 * selects every association whose source and target classes both lie among its domain classes.
	 * The webml save processor runs before the write, and the output path is resolved only for the
	 * written copy.
	 */
	protected static final File createTempProjectFile(IWebProject webProject, Collection<String> xpaths, IProject project)
			throws IOException {
		Document doc = ((MFElement) webProject).getDOMDocument();
		Set<Element> elems = null;
		elems = Sets.newHashSet();
		for (String xpath : xpaths) {
			// XPaths that match nothing are skipped, so an empty or stale selection produces a
			// file without markers.
			MFElement element = (MFElement) webProject.selectSingleElement(xpath);
			if (element != null) {
				elems.add(element.getDOMElement());
				if (element instanceof IAttribute) {
					elems.add(((MFElement) element.getParentElement()).getDOMElement());
				}
			}
		}

		// Gathers the domain classes of every selected package, found by looking up each selected
		// DOM element's id attribute in the model.
		Set<IDomainClass> innerEntities = Sets.newHashSet();
		Iterator<Element> i = elems.iterator();
		while (i.hasNext()) {
			Element elem = i.next();
			String elemId = elem.attributeValue("id", "");
			IMFElement mfElement = webProject.getElementById(elemId);
			if (mfElement instanceof IPackage) {
				innerEntities.addAll(((IPackage) mfElement).getAllDomainClasses());
			}
		}

		if (!innerEntities.isEmpty()) {
			// Only associations with both ends inside the selected packages are added; an
			// association that leads outside stays unmarked.
			for (IAssociation rel : webProject.<IAssociation>getElementsByQualifiedName("Association")) {
				if (innerEntities.contains(rel.getSourceDomainClass())
						&& innerEntities.contains(rel.getTargetDomainClass())) {
					Element relElement = ((MFElement) rel).getDOMElement();
					elems.add(relElement);
				}
			}
		}

		// The original path is kept so the finally block can put back the unresolved value, which
		// leaves the live model unchanged even when writing fails.
		String oldOutputPath = doc.getRootElement().attributeValue("outputPath", "");
		Writer writer = null;
		try {
			// Resolve output path and set to project...
			doc.getRootElement().addAttribute("outputPath", WRVariablesUtils.resolveVariables(oldOutputPath, webProject));

			// If a save processor is registered for webml, it adjusts the model for this project
			// before serialization.
			IMFSaveProcessor processor = MFRegistry.getSaveProcessor("webml");
			if (processor != null) {
				processor.process(webProject, project);
			}
			// The file is deleted when the JVM exits, so it lasts only for this session.
			File tempFile = File.createTempFile("Project", ".wr");
			tempFile.deleteOnExit();
			writer = new FileWriter(tempFile);
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			outFormat.setNewlines(false);
			outFormat.setIndent(false);
			// Passing null selects the accept-all filter, so every element is written and selected
			// ones are marked.
			GenerationXMLWriter xmlWriter = new GenerationXMLWriter(elems, writer, outFormat, null);
			// Characters above 127 are written as character references, which keeps the file
			// ASCII.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
			xmlWriter.close();

			return tempFile;
		} finally {
			doc.getRootElement().addAttribute("outputPath", oldOutputPath);
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Prefers the workbench window's selection; any failure getting it is ignored, and the part's
	 * graphical viewer is asked instead. A selection that is not structured yields null.
	 */
	protected IStructuredSelection getCurrentSelection() {
		ISelection selection = null;
		try {
			final IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
			selection = window.getSelectionService().getSelection();
		} catch (Throwable e) {
		}
		if (selection == null) {
      GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
			selection = viewer.getSelection();
		}
		if (selection instanceof IStructuredSelection) {
			return (IStructuredSelection) selection;
		}
		return null;
	}

	/**
	 * Turns the selection into XPaths; other objects are ignored, a missing selection gives an
	 * empty set, and duplicates collapse because the result is a set.
	 */
	protected final Collection<String> getCurrentSelectionXPaths() {
		Collection<String> xpaths = Sets.newHashSet();
		IStructuredSelection selection = getCurrentSelection();
		if (selection == null) {
			return xpaths;
		}
		Iterator<?> i = selection.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			MFElement element = null;
			// Edit parts contribute their model, while model elements selected directly contribute
			// themselves.
			if (obj instanceof EditPart) {
				Object model = ((EditPart) obj).getModel();
				if (model instanceof MFElement) {
					element = (MFElement) model;
				}
			} else if (obj instanceof MFElement) {
				element = (MFElement) obj;
			}
			if (element != null) {
				xpaths.add(element.getXPath());
			}
		}
		return xpaths;
	}

	/**
	 * Writes one DBType element per configured database type, each holding that type's driver,
	 * dialect and SQL function settings, to a temporary XML file in the same format as the model
	 * file.
	 */
	protected static final File createTempDBConfigFile() throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("DBConfig");
		Iterator<?> i = DBPlugin.getDefault().getDBConfig().getDBTypes().iterator();
		while (i.hasNext()) {
			IDBType dbType = (IDBType) i.next();
			Element elem = root.addElement("DBType");
			elem.addAttribute("name", dbType.getName());
			// Every type gets the plugin's single driver directory.
			elem.addAttribute("driverDirectoryPath", DBPlugin.getDefault().getDriverLocationPath());
			elem.addAttribute("driverFileNames", dbType.getDriverFileNames());
			elem.addAttribute("sqlDialectClass", dbType.getSQLDialectClass());
			elem.addAttribute("formatNumberFunction", dbType.getFormatNumberFunction());
			elem.addAttribute("formatDateFunction", dbType.getFormatDateFunction());
			elem.addAttribute("formatTimeFunction", dbType.getFormatTimeFunction());
			elem.addAttribute("formatTimestampFunction", dbType.getFormatTimestampFunction());
			elem.addAttribute("intervalToSecondsFunction", dbType.getIntervalToSecondsFunction());
			elem.addAttribute("extractTimeFunction", dbType.getExtractTimeFunction());
			elem.addAttribute("driverClass", dbType.getDriverClass());
			elem.addAttribute("blobPersisterClass", dbType.getBlobPersisterClass());
			elem.addAttribute("clobPersisterClass", dbType.getClobPersisterClass());
			elem.addAttribute("inClauseMaxCardinality", Integer.toString(dbType.getInClauseMaxCardinality()));
			elem.addAttribute("quartzDelegateClass", dbType.getQuartzDelegateClass());
		}

		Writer writer = null;
		try {
			File tempFile = File.createTempFile("WRDBConfig", ".xml");
			tempFile.deleteOnExit();
			writer = new FileWriter(tempFile);
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			outFormat.setNewlines(false);
			outFormat.setIndent(false);
			XMLWriter xmlWriter = new XMLWriter(writer, outFormat);
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
			xmlWriter.close();

			return tempFile;
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Reads the model behind the part's root edit part and returns that model's web project.
	 * Returns null when there is no part, and logs the error and returns null on any failure.
	 */
	protected IWebProject getWebProject() {
		try {
			if(getWorkbenchPart() != null) {
				RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart().getAdapter(EditPart.class);
				return ((IWebMLElement) rootEditPart.getContents().getModel()).getWebProject();
			}
			return null;
		} catch (Throwable exception) {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Checks whether the action is enabled or not.
	 * 
	 * @see MFWorkbenchPartAction#calculateEnabled()
	 */
	protected boolean calculateEnabled() {
		// The action is disabled unless the editor's project is editable.
		if (!MFMultiEditor.isEditableProject(getWebProject())) {
			return false;
		}
		return true;
	}
	
	/**
	 * XMLWriter that writes the elements in a selection set with an extra _sel="t" attribute. The
	 * set grows as writing proceeds: a child is added when its parent is already in the set, so
	 * selecting an element covers its whole subtree.
	 */
	public static final class GenerationXMLWriter
			extends XMLWriter {
		private static final IMFWriterFilter ACCEPT_ALL_FILTER = new IMFWriterFilter() {

			public boolean accept(Element elem) {
				return true;
			}
		};
		private IMFWriterFilter filter;
		private Set<Element> elems;

		public GenerationXMLWriter(Set<Element> elems, Writer writer, OutputFormat format, IMFWriterFilter filter) {
			super(writer, format);

			this.elems = elems;
			// A null filter is replaced by one that accepts every element.
			this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter, ACCEPT_ALL_FILTER);
		}

		/**
		 * @see org.dom4j.io.XMLWriter#writeElement(org.dom4j.Element)
		 */
		protected void writeElement(Element element)
        throws IOException {
			// An element the filter rejects is skipped together with its subtree, because
			// super.writeElement is what writes the children.
			if (filter.accept(element)) {
				// This must run before super.writeElement, so that writeAttributes, called from
				// inside it, already sees this element as selected.
				if (elems.contains(element.getParent())) {
					elems.add(element);
				}
				super.writeElement(element);
			}
		}

		/**
		 * @see org.dom4j.io.XMLWriter#writeAttributes(org.dom4j.Element)
		 */
		protected void writeAttributes(Element element)
        throws IOException {
			if (elems.contains(element)) {
				try {
					// Temporarily mark the element as selected while writing it
					element.addAttribute("_sel", "t");
					super.writeAttributes(element);
				} finally {
					// Setting a null value removes the attribute in dom4j, so the marker never
					// stays in the live document.
					element.addAttribute("_sel", (String) null);
				}
			} else {
				super.writeAttributes(element);
			}
		}
	}

	/**
	 * Any failure while saving is logged and treated as failure.
	 */
	protected boolean saveDirtyEditors() {
		try {
			return WebProjectEditorPartListener.saveDirtyEditors(getWebProject(), true);
		} catch(Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}
}
