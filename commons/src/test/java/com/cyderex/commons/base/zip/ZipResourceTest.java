/*
 * Builds an archive in memory with the file Shop/Model.wr, an explicit folder entry
 * Shop/Processes/ and a file inside it, but no entry for Shop itself, and checks the tree that
 * ZipResource builds from it: listing, lookup by name and reading content.
 */
package com.cyderex.commons.base.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.google.common.io.ByteSource;

public class ZipResourceTest {

	/** The store finds an item's root by matching these paths ("Shop/Model.wr"), whether or not the archive lists its folders. */
	@Test
	public void pathsAndFoldersOfAnArchive() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Shop/Model.wr"));
		zip.write("<WebProject/>".getBytes("UTF-8"));
		// Only this folder has an entry of its own; Shop has none, yet the expected listing
		// includes it as a container.
		zip.putNextEntry(new ZipEntry("Shop/Processes/"));
		zip.putNextEntry(new ZipEntry("Shop/Processes/a.bpm"));
		zip.close();
		ZipResource resource = ZipResource.create(ByteSource.wrap(bytes.toByteArray()));
		List<String> paths = new ArrayList<String>();
		for (ZipResourceEntry entry : resource.getDescendants()) {
			// A slash is added to every non-file entry, so files and containers can be told apart
			// in the expected string.
			paths.add(entry.getPath() + (entry instanceof ZipFileEntry ? "" : "/"));
		}
		// Each parent comes before its children, and Model.wr before the Processes folder, the
		// order in which they were written.
		assertEquals("[Shop/, Shop/Model.wr, Shop/Processes/, Shop/Processes/a.bpm]", paths.toString());
		assertTrue(resource.getChild("Shop") instanceof ZipContainerEntry);
		ZipFileEntry model = (ZipFileEntry) ((ZipContainerEntry) resource.getChild("Shop")).getChild("Model.wr");
		assertEquals("<WebProject/>", model.asByteSource().asCharSource(com.google.common.base.Charsets.UTF_8).read());
		// A missing path gives null rather than an exception.
		assertNull(resource.getChild("Shop/Missing"));
	}
}
