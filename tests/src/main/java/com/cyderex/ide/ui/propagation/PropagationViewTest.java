package com.cyderex.ide.ui.propagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.model.IWebProject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Propagations view shows the page selected in the Web Project editor; its parts
 * associate a navigated flow with a flow sequence (CustomLinkPropagations in Model.wr) and order the
 * flows of a sequence.
 */
public class PropagationViewTest {

	private static final Runnable CLOSE_DIALOGS = new Runnable() {
		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getParent() != null) {
					shell.close();
				}
			}
		}
	};

	// vc1 sends data to vc2 (df1..df3, the flows a sequence can hold) and navigates to it (f1); Records is a
	// component type of the workspace's components project
	private static final String MODEL = "<WebProject id='prj' sample2='true'><WebModel id='wm'><SiteView id='sv1' name='Public'>"
			+ "<Page id='page1' name='Home'><ViewComponents id='vcs1'><Records id='vc1' name='Orders'>"
			+ "<DataFlow id='df1' to='vc2'/><DataFlow id='df2' to='vc2'/><DataFlow id='df3' to='vc2'/>"
			+ "<Events id='evs1'><OnSelectEvent id='e1' name='select'><NavigationFlow id='f1' to='vc2'/></OnSelectEvent></Events>"
			+ "</Records><Records id='vc2' name='Order'/></ViewComponents>"
			+ "<LinkSequence id='ls1' name='Sequence1' links='df1 df2 df3'/></Page>"
			+ "<Page id='page2' name='Other'/></SiteView></WebModel></WebProject>";

	private final IProject components = ResourcesPlugin.getWorkspace().getRoot().getProject("propcomponents");

	private IProject project;

	private IWorkbenchPage workbenchPage;

	private MFMultiEditor editor;

	private IWebProject root;

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/** Processes the pending UI events (at most 10 s); whether none is left. */
	private static boolean flush() {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 10000;
		while (display.readAndDispatch()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
		}
		return true;
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Before
	public void openEditor() throws Exception {
		// the state an accepted licence leaves (the editor opens only behind the licence check)
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));

		components.create(null);
		components.open(null);
		IProjectDescription componentsDescription = components.getDescription();
		componentsDescription.setNatureIds(new String[] { "com.cyderex.ide.units.wrunitsnature" });
		components.setDescription(componentsDescription, IResource.AVOID_NATURE_CONFIG, null);
		components.getFolder("Components").create(true, true, null);
		components.getFolder("Components/Records").create(true, true, null);
		components.getFile("Components/Records/Component.xml").create(
				new ByteArrayInputStream("<Component/>".getBytes(StandardCharsets.UTF_8)), true, null);

		project = ResourcesPlugin.getWorkspace().getRoot().getProject("propagations");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		project.getFile("Model.wr").create(new ByteArrayInputStream(MODEL.getBytes(StandardCharsets.UTF_8)), true, null);
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// a question asked while the editor opens is closed after a minute: no run waits for ever
		Display.getCurrent().timerExec(60000, CLOSE_DIALOGS);
		editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		// the flows' debug bookmarks are placed once: the diagram comes to rest
		assertTrue(flush());
		root = (IWebProject) editor.getInputModel();
	}

	@After
	public void closeEditor() throws Exception {
		Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
		CLOSE_DIALOGS.run();
		workbenchPage.closeAllEditors(false);
		PropagationView view = (PropagationView) workbenchPage.findView(PropagationView.VIEW_ID);
		if (view != null) {
			workbenchPage.hideView(view);
		}
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		components.delete(true, true, null);
		setConfiguration(null);
	}

	/** Shows the view, then selects the element in the site view's diagram, as a click in the editor does. */
	private PropagationViewPage showAndSelect(String id) throws Exception {
		PropagationView view = (PropagationView) workbenchPage.showView(PropagationView.VIEW_ID);
		flush();
		assertTrue(view.getCurrentPage() instanceof PropagationViewPage);
		MFGraphEditor siteViewPage = editor.getEditor(root.getElementById("sv1"));
		editor.setActiveEditor(siteViewPage);
		workbenchPage.activate(editor);
		flush();
		GraphicalViewer viewer = (GraphicalViewer) siteViewPage.getAdapter(GraphicalViewer.class);
		EditPart editPart = (EditPart) viewer.getEditPartRegistry().get(root.getElementById(id));
		assertNotNull(id + " is in the diagram", editPart);
		viewer.setSelection(new StructuredSelection(editPart));
		flush();
		return (PropagationViewPage) view.getCurrentPage();
	}

	private static Object formPart(PropagationViewPage page, String id) throws Exception {
		return ((Map<?, ?>) field(field(page, "propagationPart"), "formParts")).get(id);
	}

	@Test
	public void selectedPageAssociatesAFlowWithASequence() throws Exception {
		PropagationViewPage page = showAndSelect("page1");
		TableViewer associations = (TableViewer) field(formPart(page, "SEQUENCE_ASSOCIATION"), "tableViewer");
		Table table = associations.getTable();
		// the default and the non-contextual rows, then the flow navigated into the page
		assertEquals(3, table.getItemCount());
		assertEquals("f1", ((LinkSequenceAssociation) table.getItem(2).getData()).getFlowId());

		// the user picks "Sequence1" (the combo's entry 1) for f1
		associations.getCellModifier().modify(table.getItem(2), "Flow Sequence", Integer.valueOf(1));
		flush();
		IMFElement propagation = root.getElementById("page1").selectSingleElement("CustomLinkPropagations");
		assertNotNull(propagation);
		assertEquals("f1", propagation.valueOf("@navigatedLink"));
		assertEquals("ls1", propagation.valueOf("@linkSequence"));
		assertTrue(editor.isDirty());

		// the blank entry takes the association away again
		table = associations.getTable();
		associations.getCellModifier().modify(table.getItem(2), "Flow Sequence", Integer.valueOf(0));
		flush();
		assertNull(root.getElementById("page1").selectSingleElement("CustomLinkPropagations"));
	}

	@Test
	public void upMovesTheSelectedFlowsOfASequenceAsOneBlock() throws Exception {
		// a component of the page shows its page
		PropagationViewPage page = showAndSelect("vc1");
		Object sequences = formPart(page, "LINK_SEQUENCE");
		((TableViewer) field(sequences, "sequencesViewer")).setSelection(new StructuredSelection(root.getElementById("ls1")));
		flush();
		// the data flows going out of the page's components are offered
		assertEquals(3, ((TableViewer) field(sequences, "availableLinksViewer")).getTable().getItemCount());
		Table flows = ((TableViewer) field(sequences, "sequenceLinksViewer")).getTable();
		assertEquals(3, flows.getItemCount());
		flows.select(new int[] { 1, 2 });
		((Button) field(sequences, "moveUpButton")).notifyListeners(SWT.Selection, new Event());
		flush();
		assertEquals("df2 df3 df1", root.getElementById("ls1").valueOf("@links"));

		// another page of the diagram (no sequences) empties the list
		showAndSelect("page2");
		assertEquals(0, ((TableViewer) field(sequences, "sequencesViewer")).getTable().getItemCount());
	}
}
