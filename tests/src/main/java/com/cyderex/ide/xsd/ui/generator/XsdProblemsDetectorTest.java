package com.cyderex.ide.xsd.ui.generator;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.generator.contributors.Warning;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Test;

/**
 * Job 022-08: the XSD check of the domain model, run as the problem finder runs it (a query context of the project),
 * reports a class mapped on a type the schema lacks, an attribute mapped on a missing element, an attribute whose
 * type does not match its element, a class with an unknown XSD provider, and a schema type no class maps.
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
		if (project.exists()) {
			project.delete(true, true, null);
		}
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
}
