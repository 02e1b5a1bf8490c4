/*
 * Uploads a local folder by collecting every regular file beneath it, zipping them into one
 * in-memory archive and sending that archive with a single PUT to the controller's url plus
 * "/upload" through the client.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.client.CydeRexCloudClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A node of an application server that receives the application's files. */
public class Controller {

	private final CydeRexCloudClient client;
	private final String url;

	public Controller(CydeRexCloudClient client, String url) {
		this.client = client;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Sends the folder's content as one zip archive; the controller replaces the deployed
	 * application with it.
	 */
	public void upload(File folder, UploadMonitor monitor) throws IOException {
		List<File> files = new ArrayList<File>();
		collect(folder, files);
		// One unit per file plus one for sending: 3 files give 4.
		monitor.beginTask("Uploading to " + url, files.size() + 1);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			String root = folder.getAbsolutePath();
			for (File file : files) {
				// Strips the folder path and its separator and uses '/' as zip names require:
				// /app/WEB-INF/web.xml under /app becomes WEB-INF/web.xml.
				String name = file.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
				monitor.logVerbose("Adding " + name);
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
				monitor.worked(1);
			}
			// Closing writes the zip's directory, which must happen before the bytes are read.
			zip.close();
			monitor.setTaskName("Sending " + bytes.size() + " bytes to " + url);
			client.put(url + "/upload", "application/zip", bytes.toByteArray());
			monitor.worked(1);
			monitor.logInfo("Uploaded " + files.size() + " files to " + url);
		} catch (IOException e) {
			monitor.logError("Upload to " + url + " failed", e);
			throw e;
		} finally {
			// Runs whether the upload succeeded or failed.
			monitor.done();
		}
	}

	private static void collect(File dir, List<File> files) {
		File[] children = dir.listFiles();
		// listFiles gives null when the path is not a readable directory, and nothing is collected
		// then.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, files);
			} else {
				files.add(child);
			}
		}
	}
}
