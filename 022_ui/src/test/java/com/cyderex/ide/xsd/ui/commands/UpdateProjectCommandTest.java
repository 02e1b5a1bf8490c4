/*
 * Drives UpdateProjectCommand against a minimal model with a project root and one node type,
 * registered under the "webml" id. registerModel builds an MFFactory that maps the Project and
 * Node names and the two interfaces to the test classes, so factory.getElement turns a fresh dom4j
 * element into a TestProject. Each test records edits on a command, executes it through an
 * MFCommandStack, and checks the model after execute, undo and redo. The registration is global to
 * MFRegistry, so it is done once in @BeforeClass and serves both tests.
 */
package com.cyderex.ide.xsd.ui.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.MFCommandStack;

/**
 * The XSD synchronization command adds model nodes as it is built; run on the model's command
 * stack, undo takes the nodes away and redo puts them back with their attributes.
 */
public class UpdateProjectCommandTest {

	/** A two-type "webml" model (project root, one node type) standing in for the real one. */
	public interface ITestProject extends IMFRootElement {
	}

	/**
	 * Marker interface with no methods of its own; the factory maps it to TestNode and to the Node
	 * name.
	 */
	public interface ITestNode extends IMFElement {
	}

	/**
	 * Root class the factory builds for a Project element. Id and key lookups return empty
	 * collections, and the id provider and expander are only stored.
	 */
	public static final class TestProject extends MFElement implements ITestProject {

		/**
		 * One updater per project, created from the model id and the project itself.
		 */
		private final MFUpdater updater = new MFUpdater("webml", this);
		private IMFIdProvider idProvider;
		private IMFExpander expander;

		public TestProject(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return ITestProject.class;
		}

		public MFUpdater getModelUpdater() {
			return updater;
		}

		public IMFIdProvider getIdProvider() {
			return idProvider;
		}

		public void setIdProvider(IMFIdProvider idProvider) {
			this.idProvider = idProvider;
		}

		public Collection<IMFElement> getElementsWithId() {
			return Collections.emptyList();
		}

		public List<IMFElement> getElementsByKey(String name, String value) {
			return Collections.emptyList();
		}

		public Set<String> getIdsByFinalId(String id) {
			return Collections.emptySet();
		}

		public Map<String, Set<String>> getIdsByFinalIdMap() {
			return Collections.emptyMap();
		}

		/**
		 * Counts direct children only, which matches the deep count in these tests because no node
		 * gets children of its own.
		 */
		public long getChildrenCountDeeply() {
			return getChildren().size();
		}

		public void setElementExpander(IMFExpander expander) {
			this.expander = expander;
		}

		public IMFExpander getElementExpander() {
			return expander;
		}
	}

	public static final class TestNode extends MFElement implements ITestNode {

		public TestNode(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return ITestNode.class;
		}
	}

	/**
	 * Static because the registry entry it backs lasts across tests.
	 */
	private static MFFactory factory;

	@BeforeClass
	public static void registerModel() {
		// Both names come from the webml document factory, the same one newProject uses to create
		// its elements.
		QName projectName = MFRegistry.getDocumentFactory("webml").createQName("Project");
		QName nodeName = MFRegistry.getDocumentFactory("webml").createQName("Node");
		Map<QName, Class<? extends MFElement>> classesByQName = new HashMap<QName, Class<? extends MFElement>>();
		classesByQName.put(nodeName, TestNode.class);
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(projectName, TestProject.class);
		List<Class<? extends IMFRootElement>> rootPublicTypes = new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(ITestProject.class);
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces = new HashMap<Class<? extends IMFElement>, Class<? extends MFElement>>();
		classesByInterfaces.put(ITestProject.class, TestProject.class);
		classesByInterfaces.put(ITestNode.class, TestNode.class);
		Map<Class<? extends IMFElement>, QName> qNamesByInterfaces = new HashMap<Class<? extends IMFElement>, QName>();
		qNamesByInterfaces.put(ITestProject.class, projectName);
		qNamesByInterfaces.put(ITestNode.class, nodeName);
		// The lookups these tests do not use get empty collections.
		factory = new MFFactory(ITestProject.class, classesByQName, rootClassesByQName,
				new HashMap<QName, Class<? extends IMFRootElement>>(), rootPublicTypes, classesByInterfaces,
				qNamesByInterfaces, new HashMap<IMFFactoryFilter, Class<? extends MFElement>>(),
				new ArrayList<IMFCustomConstructor>(), UpdateProjectCommandTest.class.getPackage().getName(), "webml");
		MFRegistry.registerModelFactory("webml", factory);
	}

	private static ITestProject newProject() {
		// A new document on each call keeps the tests from sharing a tree.
		Element xml = MFRegistry.getDocumentFactory("webml").createDocument().addElement("Project");
		return (ITestProject) factory.getElement(xml);
	}

	@Test
	public void nodeAddedByTheCommandIsUndoneAndRedone() {
		ITestProject project = newProject();
		UpdateProjectCommand command = new UpdateProjectCommand(project);
		// The command records its edits while it is being built, and the stack runs them as one
		// undoable step.
		IMFElement node = command.addElement(ITestNode.class, project);
		command.setElementAttribute(node, "name", "Orders");
		MFCommandStack stack = new MFCommandStack();
		final List<MFElementChangedEvent> events = new ArrayList<MFElementChangedEvent>();
		IMFElementChangedListener listener = new IMFElementChangedListener() {
			public void elementChanged(MFElementChangedEvent event) {
				events.add(event);
			}
		};
		// The listener is attached only around execute, so the count of one below shows that the
		// node add and the attribute set end in a single change event.
		MFRegistry.getOperationManager("webml").addElementChangedListener(listener);
		try {
			stack.execute(command);
		} finally {
			MFRegistry.getOperationManager("webml").removeElementChangedListener(listener);
		}
		assertEquals(1, project.getChildren().size());
		assertTrue(stack.canUndo());
		// the editors refresh from the change event that ends the command
		assertEquals(1, events.size());
		// getKinds is a bit set; masking with ADDED tests only that bit, so other flags on the
		// same delta do not fail the assert.
		assertEquals(IMFElementDelta.ADDED, events.get(0).getDelta(node).getKinds() & IMFElementDelta.ADDED);

		stack.undo();
		assertTrue(project.getChildren().isEmpty());

		stack.redo();
		assertEquals(1, project.getChildren().size());
		// Redo must put back the very same node object, and with its name attribute.
		assertSame(node, project.getChildren().get(0));
		assertEquals("Orders", node.valueOf("@name"));
	}

	@Test
	public void attributeChangeOfAnExistingNodeIsUndone() {
		ITestProject project = newProject();
		UpdateProjectCommand add = new UpdateProjectCommand(project);
		IMFElement node = add.addElement(ITestNode.class, project);
		add.setElementAttribute(node, "name", "Orders");
		MFCommandStack stack = new MFCommandStack();
		stack.execute(add);

		UpdateProjectCommand rename = new UpdateProjectCommand(project);
		// The same value is set twice, yet one undo still restores Orders, so the whole command is
		// undone as a unit.
		rename.setElementAttribute(node, "name", "Invoices");
		rename.setElementAttribute(node, "name", "Invoices");
		stack.execute(rename);
		assertEquals("Invoices", node.valueOf("@name"));

		stack.undo();
		assertEquals("Orders", node.valueOf("@name"));
		// Undoing the rename leaves the earlier add in place.
		assertEquals(1, project.getChildren().size());
	}
}
