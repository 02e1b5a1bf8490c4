package com.cyderex.ide.model.validation;

import com.cyderex.commons.mf.ui.validation.Problem;
import com.cyderex.ide.model.validation.mobile.MobileValidator;
import com.cyderex.ide.model.validation.web.WebValidator;
import com.cyderex.ide.ui.validation.WRFixFactory;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.index.DocumentIndexerContentHandler;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.XMLReader;

/**
 * Test helper: validates a model text as FindProblemsJob does (document indexed while read, query context of the
 * project type, the validator of its application type with the IDE's fix factory). Every element with an id is
 * selected (_sel='t'). The problems come back as "TYPE.KEY@targetElementId message".
 */
final class Validations {

	static final String NS = " xmlns:gr='http://www.cyderex.com/2006/WebML/Graph' xmlns:db='http://www.cyderex.com/2006/WebML/Database'"
			+ " xmlns:layout='http://www.cyderex.com/2006/WebML/Layout' xmlns:temp='http://www.cyderex.com/2006/WebML/Temp'";

	private Validations() {
	}

	static List<String> run(String xml, ProjectType type) throws Exception {
		return run(xml, type, null);
	}

	/** componentsPlugin: a component plugin folder the project uses, or null. */
	static List<String> run(String xml, ProjectType type, File componentsPlugin) throws Exception {
		final DocumentIndexerContentHandler handler = new DocumentIndexerContentHandler(DocumentFactory.getInstance());
		SAXReader reader = new SAXReader() {
			@Override
			protected SAXContentHandler createContentHandler(XMLReader xmlReader) {
				return handler;
			}
		};
		Document doc = reader.read(new StringReader(xml.replaceFirst(">", NS + ">").replace(" id='", " _sel='t' id='")));
		Context.Builder builder = Context.builder(type, new File(System.getProperty("java.io.tmpdir"), "validated-project"));
		if (componentsPlugin != null) {
			builder.addComponentsPlugin(componentsPlugin);
		}
		Context context = builder.build();
		context.setProject(doc.getRootElement());
		context.setElementRetriever(handler.getResult().getIndex());
		IfmlValidator<?, ?> validator = type.getApplicationType() == ApplicationType.MOBILE
				? new MobileValidator(context, WRFixFactory.INSTANCE)
				: new WebValidator<>(context, WRFixFactory.INSTANCE);
		final List<String> problems = new ArrayList<String>();
		validator.validate(doc, (Problem problem, org.dom4j.Element target) -> problems
				.add(problem.getType().getKey() + "@" + target.attributeValue("id") + " " + problem.getMessage()), null);
		return problems;
	}

	/** Whether a problem starts with the given "TYPE.KEY@id"; the message shows them all. */
	static void assertReported(List<String> problems, String keyAndId) {
		for (String p : problems) {
			if (p.startsWith(keyAndId + " ")) {
				return;
			}
		}
		throw new AssertionError(keyAndId + " not in " + problems);
	}

	static void assertNotReported(List<String> problems, String keyAndId) {
		for (String p : problems) {
			if (p.startsWith(keyAndId + " ")) {
				throw new AssertionError(keyAndId + " reported: " + problems);
			}
		}
	}
}
