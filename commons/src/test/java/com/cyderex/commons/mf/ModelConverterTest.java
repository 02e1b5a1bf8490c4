package com.cyderex.commons.mf;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.internal.mf.MFFactory;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * A bounded conversion (old models are first brought to the last version before a conversion of
 * another kind) runs only the steps up to that version and stamps the version of the last one run.
 */
public class ModelConverterTest {

	private static final class Step extends AbstractMFModelConverter.SubModelConverter {
		Step(String version) {
			super(version);
		}

		@Override
		public void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion, String lastVersion) {
			doc.getRootElement().addElement("Step").addAttribute("version", getVersion());
		}
	}

	private static final AbstractMFModelConverter CONVERTER = new AbstractMFModelConverter("Model", "test") {
		@Override
		protected List<SubModelConverter> createConverters() {
			return Arrays.<SubModelConverter> asList(new Step("7.0"), new Step("7.9.9.9"), new Step("8.0.0.0"));
		}
	};

	@Test
	public void convertsOnlyUpToTheVersionAsked() throws Exception {
		Document doc = DocumentHelper.createDocument();
		doc.addElement("Project");
		CONVERTER.setVersion(doc, "6.5");

		CONVERTER.doConvertDocument(doc, null, null, "7.9.9.9", null);

		assertEquals(2, doc.getRootElement().elements("Step").size());
		assertEquals("7.9.9.9", CONVERTER.getVersion(doc));
	}
}
