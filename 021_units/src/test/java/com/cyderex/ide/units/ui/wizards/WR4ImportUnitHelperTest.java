package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 4.x units import starts by reading the 4.x descriptor (base/descriptor.xml) of the chosen folder; its
 * DOCTYPE names unit-descriptor.dtd, which the import resolves from its own bundle.
 */
public class WR4ImportUnitHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsUnitNameFromDescriptorWithItsDtd() throws Exception {
		File base = folder.newFolder("MyUnit", "base");
		Files.write(new File(base, "descriptor.xml").toPath(), ("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE unit-descriptor SYSTEM \"http://www.example.invalid/dtd/unit-descriptor.dtd\">\n"
				+ "<unit-descriptor tag-name=\"PowerIndex\" type=\"content\" tree-icon-file=\"tree.gif\">\n"
				+ "  <sub-unit tag-name=\"Row\"/>\n"
				+ "</unit-descriptor>\n").getBytes(StandardCharsets.UTF_8));

		assertEquals("PowerIndex", WR4ImportUnitHelper.getUnitName(base.getParentFile()));
	}

	@Test
	public void folderWithoutDescriptorIsRefused() throws Exception {
		try {
			WR4ImportUnitHelper.getUnitName(folder.newFolder("Empty"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
