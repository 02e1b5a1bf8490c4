/*
 * Runs the WebML-to-IFML conversion on in-memory documents against a web-nature workspace project
 * that each test gets fresh in @Before and loses in @After. The first test follows the converter's
 * order. The collection info built from the document goes to the handler and PreTransformer runs
 * on the document's local info. The Input is then registered with no referenced projects, and the
 * web-project transformer applies its rules. The handler collects logged errors and exceptions so
 * that the test can require none. The second test drives a WebProjectTransformer with one
 * hand-made rule step to see how cloned and new elements get ids and how their references follow.
 */
package com.cyderex.ide.model.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.dom4j.NodeFilters;
import com.cyderex.commons.dom4j.transform.FixedRule;
import com.cyderex.commons.dom4j.transform.FixedStep;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLWebProjectTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.DefaultNodeCloneChanger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A WebML project document converted to IFML as the project converters of 016 run it (collection
 * info, pre-transform, transformer with its rule steps). The conversion plumbing: inputs registered
 * with their project, the id-suffix web-project transformer re-identifying a cloned element and its references.
 */
public class ProjectTransformersTest {

	private IProject project;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("transformed");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void webmlProjectConvertedToIfml() throws Exception {
		// homePage, defaultPage, ignoreMasterPage and MasterPage are the WebML forms. The
		// assertions expect home, default, ignoreMasterContainer and MasterContainer after
		// conversion.
		Document doc = DocumentHelper.parseText("<WebProject id='prj' name='Old'><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public' homePage='sv1#page1'>"
				+ "<Page id='sv1#page1' name='Home' ignoreMasterPage='true'/>"
				+ "<Area id='sv1#area1' name='Shop' defaultPage='sv1#area1#page2'><Page id='sv1#area1#page2' name='List'/></Area>"
				+ "<MasterPage id='sv1#mp1' name='Master'/>"
				+ "</SiteView></WebModel></WebProject>");
		final List<String> errors = new ArrayList<String>();
		// Errors and exceptions from the converter are collected here instead of being thrown, so
		// that all of them can be shown together as the failure message.
		AbstractWebML2IFMLProjectConverterHandler handler = new AbstractWebML2IFMLProjectConverterHandler() {
			@Override
			public void logError(String message, Throwable ex) {
				errors.add(message + " " + ex);
			}

			@Override
			public void handleException(Throwable exc) {
				errors.add(String.valueOf(exc));
			}

			@Override
			public void doLogMessage(String message) {
				// the converter's progress log
			}
		};
		// Built from this one document and handed to the handler before the pre-transform and the
		// transform run.
		WebML2IFMLElementsCollectionInfo info = WebML2IFMLElementsCollectionInfo.builder().include(doc).build();
		handler.setElementsCollectionInfo(info);
		PreTransformer.process(info.getLocalInfo(doc), info, project, new NullProgressMonitor());
		Input input = new Input(doc, project, info.getLocalInfo(doc).size());
		// Registered with an empty array of referenced projects.
		handler.registerInput(input, new IProject[0]);
		new WebML2IFMLWebProjectTransformer("", handler).transform(Collections.singleton(input), new NullProgressMonitor());

		assertTrue(errors.toString(), errors.isEmpty());
		String xml = doc.asXML();
		// Ids are kept: home points to the same page that homePage did.
		assertEquals(xml, "sv1#page1", doc.valueOf("//SiteView/@home"));
		assertEquals(xml, "true", doc.valueOf("//Page[@name='Home']/@ignoreMasterContainer"));
		assertEquals(xml, "sv1#area1#page2", doc.valueOf("//Area/@default"));
		// The single MasterPage becomes a single MasterContainer, and none of the old kind is
		// left.
		assertEquals(xml, 1, doc.selectNodes("//MasterContainer").size());
		assertEquals(xml, 0, doc.selectNodes("//MasterPage").size());
	}

	@Test
	public void newAndClonedElementsGetIdsAndReferencesFollow() throws Exception {
		Document doc = DocumentHelper.parseText("<WebProject id='prj'><DomainModel id='dm'>"
				+ "<Class id='c1' name='Person' attributeOrder='c1#a1'><Attribute id='c1#a1' name='oid'/></Class>"
				+ "</DomainModel></WebProject>");
		// '_c' is the suffix the assertions expect at the end of generated ids; no handler is
		// given.
		WebProjectTransformer transformer = new WebProjectTransformer("_c", null);
		// One fixed step whose rule matches Class elements. It clones the element into the same
		// parent and appends a new Class with a nested Attribute, both carrying 'prefix:' ids.
		// Three classes in the result show that the rule acts once.
		transformer.addStep(FixedStep.create("add and clone", FixedRule.create(NodeFilters.element("Class"), (node, context) -> {
			Element element = (Element) node;
			context.createElementClone(element.getParent(), element, new DefaultNodeCloneChanger(null));
			element.getParent().addElement("Class").addAttribute("id", "prefix:cls").addElement("Attribute")
					.addAttribute("id", "prefix:att");
		})));
		transformer.transform(new Input(doc, project, 4), new NullProgressMonitor());

		String xml = doc.asXML();
		assertEquals(xml, 3, doc.selectNodes("//Class").size());
		// The original keeps its reference unchanged.
		assertEquals(xml, "c1#a1", doc.valueOf("//Class[@id='c1']/@attributeOrder"));
		// the clone's reference follows to the clone's attribute
		Element clone = (Element) doc.selectSingleNode("//Class[@name='Person' and @id!='c1']");
		assertEquals(xml, clone.element("Attribute").attributeValue("id"), clone.attributeValue("attributeOrder"));
		// a new element gets an id generated with the transformer's suffix, inside its container's
		Element added = (Element) doc.selectSingleNode("//Class[not(@name)]");
		String addedId = added.attributeValue("id");
		// The new class id ends in 'cls', digits and '_c'. Its attribute id is that class id, then
		// '#att', digits and '_c', so it is nested under its container's id.
		assertTrue(xml, addedId.matches(".*cls\\d+_c"));
		assertTrue(xml, added.element("Attribute").attributeValue("id").matches(java.util.regex.Pattern.quote(addedId) + "#att\\d+_c"));
	}
}
