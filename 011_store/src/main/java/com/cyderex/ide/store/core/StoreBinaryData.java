package com.cyderex.ide.store.core;

import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;
import com.cyderex.commons.base.http.HttpResponseAttachment;
import com.cyderex.commons.base.zip.ZipResource;

import java.io.IOException;

/**
 * A store data bundle holding binary data.
 * 
 */
public final class StoreBinaryData {

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes are kept in memory; a larger download spills to a
	 * temporary file.
	 */
	private static final int MEMORY_THRESHOLD = 100 * 1024 * 1024;
	private ByteSource supplier;
	private ZipResource zip;

	StoreBinaryData(HttpResponseAttachment attachment) throws IOException {
		FileBackedOutputStream outStream = new FileBackedOutputStream(MEMORY_THRESHOLD, true);
		attachment.asByteSource().copyTo(outStream);
		// The byte source can be read more than once, so the zip view and write() both read the
		// same data.
		this.supplier = outStream.asByteSource();
		this.zip = ZipResource.create(this.supplier);
	}

	/**
	 * @return an object based on the downloaded data
	 */
	public ZipResource getZipResource() {
		return zip;
	}

	/**
	 * Writes the downloaded zip archive.
	 * 
	 * @param out the target sink
	 * @throws IOException if the data cannot be written
	 */
	public void write(ByteSink out) throws IOException {
		supplier.copyTo(out);
	}
}
