package com.cyderex.ide.xsd.ui.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.generator.contributors.Warning;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.MobileProjectEditorTest;
import com.cyderex.ide.ui.wizards.WebProjectWizard;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The XSD check of the domain model, run as the problem finder runs it (a query context of the project),
 * reports a class mapped on a type the schema lacks, an attribute mapped on a missing element, an attribute whose
 * type does not match its element, a class with an unknown XSD provider, and a schema type no class maps; Find Model
 * Problems runs it, and its warning's quick fix changes the element as the warning offers.
 */
public class XsdProblemsDetectorTest {

	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:shop'>"
			+ "<xs:complexType name='Order'><xs:sequence><xs:element name='code' type='xs:string'/></xs:sequence></xs:complexType>"
			+ "<xs:complexType name='Invoice'><xs:sequence><xs:element name='number' type='xs:string'/></xs:sequence></xs:complexType>"
			+ "</xs:schema>";

	private static final String MODEL = "<WebProject id='prj' xmlns:wrxsd='http://www.cyderex.com/2012/WebML/WRXSD'>"
			+ "<ServiceDataProviders id='sdp'><XsdProvider id='xsd1' name='Shop'>"
			+ "<XsdResource id='xsd1#res1' name='shop' resourceType='XSD' file='shop.xsd'/></XsdProvider></ServiceDataProviders>"
			+ "<DomainModel id='dm'>"
			+ "<Class id='cls1' name='Order' _sel='t' wrxsd:provider='xsd1' wrxsd:type='{urn:shop}Order[complexType]'>"
			+ "<Attribute id='att1' name='code' type='integer' wrxsd:element='code'/>"
			+ "<Attribute id='att2' name='note' type='string' wrxsd:element='note'/></Class>"
			+ "<Class id='cls2' name='Ghost' _sel='t' wrxsd:provider='xsd1' wrxsd:type='{urn:shop}Ghost[complexType]'/>"
			+ "<Class id='cls3' name='Lost' _sel='t' wrxsd:provider='xsd9' wrxsd:type='{urn:shop}Order[complexType]'/>"
			+ "</DomainModel></WebProject>";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("XsdChecked");

	@After
	public void deleteProject() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		if (project.exists()) {
			project.delete(true, true, null);
		}
		CoreTests.acceptLicence(false);
	}

	/**
	 * Find Model Problems on the domain model's page of a web project whose class is mapped on the
	 * schema reports the XSD part's warning on the attribute whose type doesn't match its element, as a marker of the
	 * model whose quick fix gives the attribute the element's type.
	 */
	@Test
	public void findModelProblemsShowsTheMappingWarningWithItsQuickFix() throws Exception {
		CoreTests.acceptLicence(true);
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		project.getFile("shop.xsd").create(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), true, null);
		IFile file = project.getFile("Model.wr");
		String xml = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8)
				.replace("<WebProject ", "<WebProject xmlns:wrxsd='http://www.cyderex.com/2012/WebML/WRXSD' ")
				.replace("<ServiceDataProviders/>", "<ServiceDataProviders><XsdProvider id='xsd1' name='Shop'>"
						+ "<XsdResource id='xsd1#res1' name='shop' resourceType='XSD' file='shop.xsd'/></XsdProvider></ServiceDataProviders>")
				.replace("<DomainModel/>", "<DomainModel><Class id='cls1' name='Order' wrxsd:provider='xsd1' "
						+ "wrxsd:type='{urn:shop}Order[complexType]' attributeOrder='cls1#att1'>"
						+ "<Attribute id='cls1#att1' name='code' type='integer' wrxsd:element='code'/></Class></DomainModel>");
		file.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		IModelPersister persister = MFRegistry.getModelPersister("webml");
		persister.writeModel(persister.readModel(file, null).getRootElement(), file, false);

		String problems = MobileProjectEditorTest.findModelProblems(project, IWebProject::getDomainModel);
		assertTrue(problems, problems.contains("WRONG_XSD_TO_WEBML_TYPE_MAPPING"));
		IMarker marker = null;
		for (long end = System.currentTimeMillis() + 10000; marker == null && System.currentTimeMillis() < end;) {
			while (Display.getCurrent().readAndDispatch()) {
				// the markers are made by a job of their own
			}
			for (IMarker m : file.findMarkers("com.cyderex.ide.core.problem", true, IResource.DEPTH_ZERO)) {
				marker = "WRONG_XSD_TO_WEBML_TYPE_MAPPING".equals(m.getAttribute("key", "")) ? m : marker;
			}
			Thread.sleep(marker == null ? 50 : 0);
		}
		assertNotNull(marker);
		assertTrue(marker.getAttribute(IMarker.MESSAGE, ""), marker.getAttribute(IMarker.MESSAGE, "").contains("Invalid attribute type"));

		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Change attribute type to 'string'", resolutions[0].getLabel());
		resolutions[0].run(marker);
		assertEquals("string", MFPlugin.getDefault().getModel(file).getElementById("cls1#att1").valueOf("@type"));
	}

	@Test
	public void mappingProblemsAreReportedOnTheirElements() throws Exception {
		project.create(null);
		project.open(null);
		project.getFile("shop.xsd").create(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), true, null);
		Document doc = MFPlugin.createReader("webml").read(new StringReader(MODEL));
		Context context = Context.builder(ProjectType.WEBPROJECT, project.getLocation().toFile(), doc.getRootElement(),
				new ElementRetriever() {
				}).build();

		DomainModelProblemsDetector detector = new DomainModelProblemsDetector();
		List<String> found = new ArrayList<String>();
		for (Warning warning : detector.detect(context)) {
			found.add(warning.getKey() + " " + warning.getXPath());
		}
		Collections.sort(found);

		assertEquals("XSD", detector.getTaskName());
		assertEquals("[UNMAPPED_XSD_OBJECT /WebProject/DomainModel, WRONG_XSD_ELEMENT id('att2'), WRONG_XSD_MAPPING_NAME id('cls2'), "
				+ "WRONG_XSD_PROVIDER id('cls3'), WRONG_XSD_TO_WEBML_TYPE_MAPPING id('att1')]", found.toString());
	}

	/** An association mapped on an element, its target a class with no XSD provider, is passed over. */
	@Test
	public void anAssociationToAClassOffTheSchemaStopsNoCheck() throws Exception {
		project.create(null);
		project.open(null);
		project.getFile("shop.xsd").create(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), true, null);
		String model = MODEL.replace("</DomainModel>", "<Class id='cls4' name='Note'/>"
				+ "<Association id='rel1' sourceClass='cls1' targetClass='cls4' wrxsd:element='code'/></DomainModel>");
		Document doc = MFPlugin.createReader("webml").read(new StringReader(model));
		Context context = Context.builder(ProjectType.WEBPROJECT, project.getLocation().toFile(), doc.getRootElement(),
				new ElementRetriever() {
				}).build();
		assertEquals(5, new DomainModelProblemsDetector().detect(context).size());
	}
}
