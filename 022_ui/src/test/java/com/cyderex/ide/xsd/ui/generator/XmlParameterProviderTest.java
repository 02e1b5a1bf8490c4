package com.cyderex.ide.xsd.ui.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.generator.contributors.Parameter;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The parameters of a REST request whose JSON body is described inline by parameter fragments (a
 * value and a repeated object), as the binding dialogs ask for them: inputs named after the unit, outputs by node.
 * Which elements the provider serves: bodies with fragments or a complex type, units with an XSD provider and type.
 */
public class XmlParameterProviderTest {

	private static final String MODEL = "<WebProject id='prj'><Operations>"
			+ "<Solicit id='sol1' invocationStyle='REST'><RequestBodyParameter id='sol1#req' name='book'>"
			+ "<SimpleParameterFragment name='title' xsdType='string[simpleType]'/>"
			+ "<ComplexParameterFragment name='author' maxCard='-1'><SimpleParameterFragment name='name' xsdType='string[simpleType]'/>"
			+ "</ComplexParameterFragment></RequestBodyParameter>"
			+ "<ResponseBodyParameter id='sol1#rsp' name='status' xsdType='string[simpleType]'/></Solicit></Operations></WebProject>";

	private static List<String> describe(List<Parameter> parameters) {
		List<String> result = new ArrayList<String>();
		for (Parameter p : parameters) {
			result.add(p.getId() + " " + p.getLabel() + " " + p.getType() + " " + p.getImageName() + " " + p.getDescription());
		}
		return result;
	}

	@Test
	public void inlineJsonBodyGivesItsValuesAndObjects() throws Exception {
		Document doc = new SAXReader().read(new StringReader(MODEL));
		Context context = Context.builder(ProjectType.WEBPROJECT, new File("no-project-folder"), doc.getRootElement(),
				new ElementRetriever() {
				}).build();
		Element body = (Element) doc.selectSingleNode("//RequestBodyParameter");
		XmlParameterProvider provider = new XmlParameterProvider();

		assertTrue(provider.matchElement(body));
		assertFalse(provider.matchElement((Element) doc.selectSingleNode("//ResponseBodyParameter")));
		assertEquals("sol1#req.book book json JSON_OBJECT The 'book' JSON object\n"
				+ "sol1#req.book/title book/title null JSON_VALUE The 'title' JSON property value\n"
				+ "sol1#req.book/author book/author json JSON_ARRAY The 'author' JSON objects",
				String.join("\n", describe(provider.getInputParameters(body, context))));
		List<String> outputs = new ArrayList<String>();
		for (Parameter p : provider.getOutputParameters(body, context)) {
			outputs.add(p.getId());
		}
		assertEquals("[book, book/title, book/author]", outputs.toString());
	}
}
