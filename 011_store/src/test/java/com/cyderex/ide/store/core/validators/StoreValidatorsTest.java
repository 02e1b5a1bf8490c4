/*
 * Checks the validators that StoreValidators makes: forBinaryFile for an archive of a resource
 * type, and forName for a version's name. validate returns null when the input passes and
 * something non-null when it does not. zip builds the archives as temporary zip files, and version
 * builds the versions as root elements of new store model documents.
 */
package com.cyderex.ide.store.core.validators;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** What the publisher wizards check before anything is sent to the store. */
public class StoreValidatorsTest {

	/**
	 * Writes one small XML body per entry name. The file is deleted when the JVM exits.
	 */
	private static File zip(String... entries) throws IOException {
		File file = File.createTempFile("store", ".zip");
		file.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write("<x/>".getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return file;
	}

	private static IVersion version(String name) {
		IModelDocument doc = new ModelReader().newDocument(IVersion.class, StoreMetaModel.INSTANCE);
		IVersion version = (IVersion) doc.getRootElement();
		// The attribute change is bracketed by startUpdate and endUpdate. The finally block closes
		// the update even if adding the attribute throws.
		doc.startUpdate();
		try {
			version.getXmlElement().addAttribute("name", name);
		} finally {
			doc.endUpdate();
		}
		return version;
	}

	@Test
	public void componentArchiveNeedsAComponentDefinitionTwoLevelsDeep() throws IOException {
		// Component.xml two folders deep, under Components/<name>/, passes; Grid/Component.xml,
		// one folder deep, does not.
		assertNull(StoreValidators.forBinaryFile(zip("Components/Grid/Component.xml", "Components/Grid/Logic/Logic.template"),
				IItem.ResourceType.COMPONENT, false).validate());
		assertNotNull(StoreValidators.forBinaryFile(zip("Grid/Component.xml"), IItem.ResourceType.COMPONENT, false).validate());
	}

	@Test
	public void missingArchiveIsAnErrorUnlessItMayBeEmpty() {
		// A null file fails. CLEAR_FILE passes when the last argument allows an empty archive. A
		// path that does not exist fails even then.
		assertNotNull(StoreValidators.forBinaryFile(null, IItem.ResourceType.TEMPLATE, false).validate());
		assertNull(StoreValidators.forBinaryFile(IVersion.CLEAR_FILE, IItem.ResourceType.TEMPLATE, true).validate());
		assertNotNull(StoreValidators.forBinaryFile(new File("no-such.zip"), IItem.ResourceType.TEMPLATE, true).validate());
	}

	@Test
	public void versionNamesAreOneToThreeNumbers() {
		// One to three dot-separated numbers pass; a suffix such as -beta does not.
		assertNull(StoreValidators.forName(version("1.2.3")).validate());
		assertNull(StoreValidators.forName(version("2")).validate());
		assertNotNull(StoreValidators.forName(version("1.2-beta")).validate());
	}
}
