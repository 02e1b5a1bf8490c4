package com.cyderex.ide.xsd.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ${var} in XSD paths resolved from the project's CydeRex.properties, found in the web project or,
 * for a module project, in the enterprise project that its Model.wr names.
 */
public class WorkspaceVariableResolverTest {

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	@BeforeClass
	public static void jdkParser() {
		// The test class path also holds Saxon 6.5, whose JAXP factory refuses the resolver's
		// "no external entities" features; the IDE reads Model.wr with the JDK's parser.
		System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@Test
	public void variablesComeFromTheWebProjectProperties() throws Exception {
		File project = workspace.newFolder("Shop");
		write(new File(project, "WebContent/WEB-INF/classes/CydeRex.properties"), "schemaDir=/opt/schemas\n");
		WorkspaceVariableResolver resolver = new WorkspaceVariableResolver(project);
		// unknown variables stay as written
		assertEquals("/opt/schemas/orders.xsd and ${other}/x.xsd",
				resolver.resolveVariables("${schemaDir}/orders.xsd and ${other}/x.xsd"));
	}

	@Test
	public void aModuleProjectUsesItsEnterpriseProject() throws Exception {
		File module = workspace.newFolder("Orders");
		write(new File(module, "Model.wr"), "<WebProject enterpriseProject='Portal'/>");
		write(new File(workspace.getRoot(), "Portal/WebContent/Portal_ROOT.jar/conf/CydeRex.properties"), "base=http\\://host/xsd\n");
		assertEquals("http://host/xsd/a.xsd", new WorkspaceVariableResolver(module).resolveVariables("${base}/a.xsd"));
		// without any properties file the value is returned unchanged
		assertEquals("${base}/a.xsd", new WorkspaceVariableResolver(workspace.newFolder("Plain")).resolveVariables("${base}/a.xsd"));
	}
}
