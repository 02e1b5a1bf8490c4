/*
 * Tests the style project creator helper, the layout template wizard and the two style editors
 * inside the running workbench. Members the tests cannot reach directly are used through
 * reflection: call invokes a one-argument declared method by name, fields such as wizardContext,
 * nameEditor and projectsViewer are read after setAccessible, and the protected getters of
 * AbstractTextEditor return the source viewer and its configuration. Wizard tests create the
 * dialog before touching pages or context and close it in a finally block. After each test,
 * editors are closed without saving and the TemplateStyle project is deleted; the name-check test
 * deletes its second project itself.
 */
package com.cyderex.ide.styles.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import com.cyderex.commons.mf.ui.editors.script.ITemplateColorConstants;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.MobileStyleNature;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The layout template wizard's Finish writes a page template into a style project,
 * and the template opens in the layout template editor (the wizard's context is
 * package-private: its project and name are set by reflection, as its pages set them); the
 * project's Layout.xml opens in the layout configuration editor; in a mobile template, content
 * assist after '<' offers the HTML tags.
 */
public class StyleEditorsTest {

	/**
	 * Only a handle; each test creates the project through the helper or the wizard.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("TemplateStyle");

	@After
	public void deleteProject() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
	}

	/**
	 * Looks only at methods declared by the target's own class, not inherited ones, and takes the
	 * first with the given name and exactly one parameter whatever its type. Returns the invoked
	 * method's result, which is null for a void method, and throws NoSuchMethodException when no
	 * method matches.
	 */
	private static Object call(Object target, String name, Object arg) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				m.setAccessible(true);
				return m.invoke(target, arg);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Creates a web style project with the plain style nature; the editor tests open the
	 * Layout.xml this creation leaves in the project.
	 */
	private void createWebStyleProject() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, StyleNature.ID), project,
				new NullProgressMonitor());
	}

	@Test
	public void layoutXmlOpensInTheLayoutConfigurationEditor() throws Throwable {
		createWebStyleProject();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// No editor id is given, so the workbench picks the editor registered for the file.
		IEditorPart editor = IDE.openEditor(page, project.getFile("Layout.xml"));
		assertTrue(editor instanceof LayoutConfigurationEditor);
		// A freshly opened editor must not be dirty, meaning that loading Layout.xml alone does
		// not change the model.
		assertFalse(editor.isDirty());
	}

	/**
	 * Walks the widget tree depth first, adding each CCombo's items in tree order. The children of
	 * a CCombo are not visited, and controls that are neither a CCombo nor a Composite are
	 * skipped.
	 */
	private static void collectComboItems(Control control, List<List<String>> items) {
		if (control instanceof CCombo) {
			items.add(Arrays.asList(((CCombo) control).getItems()));
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectComboItems(child, items);
			}
		}
	}

	/** The resources page's type list offers every resource type, the native plug-in one last. */
	@Test
	public void resourcesPageOffersTheNativePluginType() throws Throwable {
		createWebStyleProject();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LayoutConfigurationEditor editor = (LayoutConfigurationEditor) IDE.openEditor(page, project.getFile("Layout.xml"));
		// The page is activated before its controls are searched.
		IFormPage resources = editor.setActivePage("resources");
		List<List<String>> combos = new ArrayList<>();
		collectComboItems(resources.getPartControl(), combos);
		List<String> types = null;
		// Keeps the last combo that offers "CSS Stylesheet". If no combo does, types stays null
		// and the assertion below fails against the expected list.
		for (List<String> items : combos) {
			if (items.contains("CSS Stylesheet")) {
				types = items;
			}
		}
		// List equality checks the order too, so "Native Plugin" has to come last.
		assertEquals(Arrays.asList("JSP Tag Library", "JavaScript", "CSS Stylesheet", "Native Plugin"), types);
	}

	@Test
	public void mobileTemplateOffersTheHtmlTags() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, MobileStyleNature.ID), project,
				new NullProgressMonitor());
		// Template files are named name.suffix.template, so this gives "Main." plus the page
		// suffix plus ".template".
		IFile template = project.getFile("Main." + IElementLayout.Type.PAGE.suffix + ".template");
		// The content is the two characters "<d", so offset 2 is just after "d" and the processor
		// sees the prefix "<d".
		template.create(new java.io.ByteArrayInputStream("<d".getBytes("UTF-8")), true, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		AbstractTextEditor editor = (AbstractTextEditor) IDE.openEditor(page, template, LayoutTemplateEditor.class.getName());
		// Both getters are declared on AbstractTextEditor itself and are not public, so they are
		// looked up there and made accessible.
		Method viewerMethod = AbstractTextEditor.class.getDeclaredMethod("getSourceViewer");
		Method configurationMethod = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		viewerMethod.setAccessible(true);
		configurationMethod.setAccessible(true);
		ISourceViewer viewer = (ISourceViewer) viewerMethod.invoke(editor);
		// Uses the processor for the default content type, the type that plain text outside any
		// partition gets.
		ICompletionProposal[] proposals = ((SourceViewerConfiguration) configurationMethod.invoke(editor))
				.getContentAssistant(viewer).getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE)
				.computeCompletionProposals(viewer, 2);
		boolean div = false;
		for (ICompletionProposal proposal : proposals) {
			div |= "div".equals(proposal.getDisplayString());
		}
		// The message carries the proposal count so a failure shows how many were offered.
		assertTrue(proposals.length + " proposals", div);
	}

	/** An event template's scriptlet, opened after the delimiters line, is closed once and not nested. */
	@Test
	public void finishWritesAnEventTemplateWithItsScriptletClosed() throws Throwable {
		createWebStyleProject();
		LayoutTemplateWizard wizard = new LayoutTemplateWizard(IElementLayout.Type.EVENT);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// The dialog is created first so the wizard's pages exist as they do in a real run; the
		// context values are set afterwards.
		dialog.create();
		try {
			Field contextField = LayoutTemplateWizard.class.getDeclaredField("wizardContext");
			contextField.setAccessible(true);
			Object context = contextField.get(wizard);
			call(context, "setTargetProject", project);
			call(context, "setName", "Click");
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		IFile template = project.getFile("Click." + IElementLayout.Type.EVENT.suffix + ".template");
		String content = IOUtils.toString(template.getContents(), "UTF-8");
		// Drops the delimiters line. When the content has no newline, indexOf returns -1, so the
		// substring starts at 0 and the body is the whole text.
		String body = content.substring(content.indexOf('\n') + 1).trim();
		assertTrue(content, body.startsWith("[%") && body.endsWith("%]"));
		// With limit -1 the trailing empty strings are kept, so parts minus one counts the
		// occurrences: "[% x %]" splits into "" and " x %]", which gives one. Without the limit, a
		// text ending in "[%" would lose its last part and count one too few.
		assertEquals(content, 1, body.split("\\[%", -1).length - 1);
		assertEquals(content, 1, body.split("%\\]", -1).length - 1);
	}

	/**
	 * Going back and choosing another style project of the same nature checks the typed name again:
	 * a template of that name already in the new project keeps the page from completing.
	 */
	@Test
	public void typePageChecksTheNameAgainInAnotherTargetProject() throws Throwable {
		// The first project is the wizard's selection; the second one already holds a page
		// template named Main.
		createWebStyleProject();
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("OtherTemplateStyle");
		try {
			StyleProjectCreatorHelper.createProject(
					StyleProjectCreatorHelper.createStyleProjectDescription(other.getName(), null, StyleNature.ID), other,
					new NullProgressMonitor());
			// The file is empty because only its existence matters to the name check.
			other.getFile("Main." + IElementLayout.Type.PAGE.suffix + ".template")
					.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
			LayoutTemplateWizard wizard = new LayoutTemplateWizard(IElementLayout.Type.PAGE);
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.create();
			try {
				// Index 1 is the type page with the name field; index 0 is the target page with
				// the project list.
				IWizardPage typePage = wizard.getPages()[1];
				dialog.showPage(typePage);
				Field nameEditor = typePage.getClass().getDeclaredField("nameEditor");
				nameEditor.setAccessible(true);
				((org.eclipse.swt.widgets.Text) nameEditor.get(typePage)).setText("Main");
				// "Main" is free in the first project, so the page completes.
				assertTrue(typePage.isPageComplete());

				// back to the target page, where the other project is chosen in its list
				IWizardPage targetPage = wizard.getPages()[0];
				dialog.showPage(targetPage);
				Field projectsViewer = targetPage.getClass().getDeclaredField("projectsViewer");
				projectsViewer.setAccessible(true);
				((org.eclipse.jface.viewers.Viewer) projectsViewer.get(targetPage)).setSelection(new StructuredSelection(other));
				// Showing the type page again is what makes the check run against the newly chosen
				// project.
				dialog.showPage(typePage);
				assertFalse(typePage.isPageComplete());
				assertEquals("A layout template with the same name is already present.", typePage.getErrorMessage());
			} finally {
				dialog.close();
			}
		} finally {
			// Deleted here because the @After method removes only the first project.
			other.delete(true, null);
		}
	}

	@Test
	public void finishWritesAPageTemplateThatOpensInItsEditor() throws Throwable {
		createWebStyleProject();
		LayoutTemplateWizard wizard = new LayoutTemplateWizard(IElementLayout.Type.PAGE);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		// the banner is the bundle's own image, not the 6-pixel "missing image" square
		assertEquals(16, wizard.getDefaultPageImage().getBounds().width);
		try {
			Field contextField = LayoutTemplateWizard.class.getDeclaredField("wizardContext");
			contextField.setAccessible(true);
			Object context = contextField.get(wizard);
			call(context, "setTargetProject", project);
			call(context, "setName", "Main");
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		// Same naming rule as above: name, type suffix, then ".template".
		IFile template = project.getFile("Main." + IElementLayout.Type.PAGE.suffix + ".template");
		assertTrue(template.exists());
		String content = IOUtils.toString(template.getContents(), "UTF-8");
		// the delimiters of the component templates, and the page's output filter between them
		assertTrue(content, content.startsWith("#?delimiters [%, %], [%=, %]"));
		assertTrue(content, content.contains("[%setHTMLOutput()%]"));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertTrue(page.getActiveEditor() instanceof LayoutTemplateEditor);

		// scripts (between the delimiters of the first line), generation tags and runtime tags (of the
		// bundle's TLDs) in their colours, also as typed; HTML stays plain
		LayoutTemplateEditor editor = (LayoutTemplateEditor) page.getActiveEditor();
		// The document comes from the editor's provider, so the edits below go through the
		// editor's own highlighting.
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Inserting at the document length with a zero-length replacement appends the tags, which
		// tests highlighting of text typed after opening.
		document.replace(document.getLength(), 0, "<wr:Iterate var=\"item\"><c:out value=\"${item.name}\"/></wr:Iterate>");
		// Offsets are taken from the text after the append, so they also cover the tags just
		// added.
		String typed = document.get();
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		// Returns the foreground colour at an offset, or null when no style range or no foreground
		// applies there, which is what plain HTML yields.
		IntFunction<RGB> color = offset -> {
			StyleRange range = text.getStyleRangeAtOffset(offset);
			return range == null || range.foreground == null ? null : range.foreground.getRGB();
		};
		assertEquals(ITemplateColorConstants.SCRIPT, color.apply(typed.indexOf("setHTMLOutput")));
		assertEquals(ITemplateColorConstants.GENERATION_TAG, color.apply(typed.indexOf("wr:Iterate")));
		assertEquals(ITemplateColorConstants.JSP_TAG, color.apply(typed.indexOf("c:out")));
		// The leading slash makes indexOf find the closing tag rather than the opening one.
		assertEquals(ITemplateColorConstants.GENERATION_TAG, color.apply(typed.indexOf("/wr:Iterate")));
		// This relies on the written page template containing "<body>"; otherwise indexOf returns
		// -1 and the lookup is made at an invalid offset.
		assertNull(color.apply(typed.indexOf("<body>")));
	}
}
