/*
 * Adds a "Show Layout XML..." button that computes the selected element's layout XML on a
 * low-priority background thread and shows the result, or the full stack trace of any failure. The
 * thread writes the web project's DOM to a temporary .wr file and fixes the page id at the same
 * time. It then runs the mobile or webapp generator over that file, so the temp file must be
 * written before generation starts. A static flag shared by every instance lets one computation
 * run at a time, and a thread that finds the flag set exits without doing any work.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.ui.actions.AbstractGenerateAction;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.ProjectType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class WebMLElementLayoutXMLPropertySection extends
		WebMLElementXMLPropertySection {

	/**
	 * Shared by all section instances. The run method tests and sets it in one step under the
	 * class lock.
	 */
	private static volatile boolean computing;

	@Override
	protected void addButtons(Composite btnComp, boolean enableShortXML,
			boolean enableFullXML) {
		super.addButtons(btnComp, enableShortXML, enableFullXML);

		Button showLayoutXMLbtn = getWidgetFactory().createButton(btnComp,
				"Show Layout XML...", SWT.PUSH);
		// The flag is read only when the button is built, so a section created during a
		// computation starts with the button disabled.
		showLayoutXMLbtn.setEnabled(!computing);
		showLayoutXMLbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showLayoutXML();
			}
		});

	}

	protected void showLayoutXML() {
		// With no selected element there is nothing to generate, and the text and card stay as
		// they were.
		if (model == null) {
			return;
		}
		setText("Computing Layout XML...please wait");
		turnCard(1);
		// The thread keeps its own reference to the element, so a later change of selection does
		// not redirect this run.
		new UpdateLayoutXMLThread(model).start();
	}

	private final class UpdateLayoutXMLThread extends Thread {

		private IMFElement model;
		/**
		 * Set by createTempProjectFile from the enclosing page or master container and read by
		 * generateLayoutXML. It stays null when neither encloses the element.
		 */
		private String pageId;

		public UpdateLayoutXMLThread(IMFElement model) {
			this.model = model;
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			boolean start;
			// Because the test and the set are atomic, when two threads start together only one
			// sees start as true.
			synchronized (WebMLElementLayoutXMLPropertySection.class) {
				start = !computing;
				computing = true;
			}
			if (start) {
				try {
					doRun();
				} finally {
					// Cleared even when doRun throws, so one failure does not block later
					// requests.
					computing = false;
				}
			}
		}

		/**
		 * Any Throwable, including a ClassCastException from a model that is not an MFElement or
		 * IWebMLElement, is shown as a stack trace in place of the XML. The temp file is deleted
		 * on both paths.
		 */
		private void doRun() {
			File tempProjectFile = null;
			try {
				final IFile projectFile = MFPlugin.getDefault().getFile(
						getWebProject());
				// This call must come before generateLayoutXML because it also assigns pageId.
				tempProjectFile = createTempProjectFile(projectFile
						.getProject());
				showText(generateLayoutXML(tempProjectFile, projectFile));
			} catch (Throwable e) {
				showText(ExceptionUtils.getFullStackTrace(e));
			} finally {
				if (tempProjectFile != null) {
					tempProjectFile.delete();
				}
			}

		}

		private String generateLayoutXML(File tempProjectFile,
				final IFile projectFile) throws IOException, TransformException {
			// The project directory is the folder that holds the project model file.
			File projectDir = projectFile.getLocation().toFile().getParentFile();
			File mobilePluginDir = Bundles.getDirectory(Platform
					.getBundle("com.cyderex.generator.mobile"));
			File webappPluginDir = Bundles.getDirectory(Platform
					.getBundle("com.cyderex.generator.webapp"));
			File uiPluginDir = Bundles.getDirectory(Platform
					.getBundle("com.cyderex.ide.ui"));
			// The project's nature selects the generator. The mobile nature is tested first, so a
			// project with both natures uses the mobile generator.
			if (ProjectNatures.hasNature(projectFile.getProject(),
					"com.cyderex.ide.MobileNature")) {
				Generator.Builder builder = Generator.builder(projectDir,
						mobilePluginDir,
						ImmutableList.<String> of());
				builder.projectFile(tempProjectFile);
				// The referenced projects decide which component and style plugin directories are
				// added to the builder.
				IProject[] referencedProjects = MFPlugin.getDefault()
						.getReferencedProjects(model.getRootElement());
				for (String path : UnitsPlugin.getUnitModel(
						ComponentsProjectType.MOBILE).getAbsolutePaths(
						referencedProjects)) {
					builder.addComponentsPlugin(new File(path));
				}
				for (IStyleModel.StyleInfo styleInfo : StylesPlugin.getStyleModel()
						.getStyleInfos("com.cyderex.ide.styles.mobilestylenature",
								referencedProjects)) {
					builder.addStylePlugin(styleInfo.name, new File(
							styleInfo.absolutePath));
				}
				// Standard bundles come from the "Layout" folder inside the UI bundle's directory.
				builder.standardBundlesDir(new File(uiPluginDir, "Layout"));
				Generator generator = builder.build();
				// Generates for the selected element's own DOM node, not the page's. pageId may be
				// null here.
				return generator.generateLayoutXML(pageId,
						((MFElement) model).getDOMElement());
			} else if (ProjectNatures.hasNature(projectFile.getProject(),
					"com.cyderex.ide.styles.wrstylenature")) {
				// The webapp builder takes both plugin directories in its factory call and gets no
				// standard bundles directory.
				com.cyderex.generator.webapp.Generator.Builder builder = com.cyderex.generator.webapp.Generator
						.builder(ProjectType.WEBPROJECT,
								projectDir,
								webappPluginDir, uiPluginDir);
				builder.projectFile(tempProjectFile);
				IProject[] referencedProjects = MFPlugin.getDefault()
						.getReferencedProjects(model.getRootElement());
				for (String path : UnitsPlugin.getUnitModel(
						ComponentsProjectType.WEB_OLD).getAbsolutePaths(
						referencedProjects)) {
					builder.addComponentsPlugin(new File(path));
				}
				for (IStyleModel.StyleInfo styleInfo : StylesPlugin.getStyleModel()
						.getStyleInfos("com.cyderex.ide.styles.wrstylenature",
								referencedProjects)) {
					builder.addStylePlugin(styleInfo.name, new File(
							styleInfo.absolutePath));
				}
				com.cyderex.generator.webapp.Generator generator = builder
						.build();
				return generator.generateLayoutXML(pageId,
						((MFElement) model).getDOMElement());
			} else {
				throw new RuntimeException("TODO.. ");
			}

		}

		/**
		 * If the element is a page, return it; if it is a descendant of a
		 * page, return the closest such page. In other cases, return null.
		 * 
		 * @param element
		 * @return the page, or null
		 */
		private IGenericPanelLike getTopLevelAncestorPageOrSelf(
				IMFElement element) {
			if (element instanceof IGenericPanelLike) {
				return (IGenericPanelLike) element;
			}
			IMFElement parent = element.getParentElement();
			// Stops at the first matching ancestor, so with nested pages the innermost one is
			// returned.
			while (parent != null) {
				if (parent instanceof IGenericPanelLike) {
					return (IGenericPanelLike) parent;
				}
				parent = parent.getParentElement();
			}
			return null;
		}

		/**
		 * Return the closest master container found as a child of one of the
		 * ancestors of the element
		 * 
		 * @param element
		 * @return the master container, or null
		 */
		private IMasterContainer getClosestAncestorMasterContainer(
				IMFElement element) {
			if (element == null) {
				return null;
			}
			IMFElement parent = element.getParentElement();
			if (parent == null) {
				return null;
			}
			// Only direct children of the parent are searched; if none is a MasterContainer, the
			// search repeats one level higher. For example, an element in panel P, where P sits in
			// view V and V has child M, checks P (no match) and then V, returning M. It returns
			// null once an element with no parent is reached.
			IMasterContainer masterContainer = (IMasterContainer) parent
					.selectSingleElement("MasterContainer");
			if (masterContainer == null) {

				masterContainer = getClosestAncestorMasterContainer(parent);
			}

			return masterContainer;
		}

		private File createTempProjectFile(IProject project) throws IOException {
			Document doc = ((MFElement) getWebProject()).getDOMDocument();
			Set<Element> elems = new HashSet<Element>();
			IGenericPanelLike page = getTopLevelAncestorPageOrSelf(model);
			IMasterContainer mPage = getClosestAncestorMasterContainer(model);
			// If there is an enclosing page, the whole page is written and its id is used.
			// Otherwise the element itself is written, with the master container's id when there
			// is one, or with no id.
			if (page != null) {
				elems.add(((MFElement) page).getDOMElement());
				pageId = page.valueOf("@id");
			} else if (mPage != null) {
				elems.add(((MFElement) model).getDOMElement());
				pageId = mPage.valueOf("@id");
			} else {
				elems.add(((MFElement) model).getDOMElement());
			}
			Writer writer = null;
			try {
				// The registered "webml" save processor, if there is one, runs on the project
				// before the document is serialized.
				IMFSaveProcessor processor = MFRegistry
						.getSaveProcessor("webml");
				if (processor != null) {
					processor.process(getWebProject(), project);
				}
				File tempFile = File.createTempFile("Project", ".wr");
				// This is a fallback for the explicit delete in doRun.
				tempFile.deleteOnExit();
				writer = new FileWriter(tempFile);
				OutputFormat outFormat = OutputFormat.createPrettyPrint();
				outFormat.setEncoding("UTF-8");
				outFormat.setNewlines(false);
				outFormat.setIndent(false);
				AbstractGenerateAction.GenerationXMLWriter xmlWriter = new AbstractGenerateAction.GenerationXMLWriter(elems,
						writer, outFormat, null);
				// dom4j writes characters above 127 as character references, so the file contains
				// only ASCII.
				xmlWriter.setMaximumAllowedCharacter(127);

				xmlWriter.write(doc);
				xmlWriter.flush();
				xmlWriter.close();
				return tempFile;
			} finally {
				// Closes the writer when an exception occurs before close; after a normal close
				// this is a second close whose errors are ignored.
				IOUtils.closeQuietly(writer);
			}
		}

		private IWebProject getWebProject() {
			return ((IWebMLElement) model).getWebProject();
		}
	}

}
