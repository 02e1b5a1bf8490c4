package com.cyderex.model.query;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A resource locator whose files are derived from the URLs that subclasses locate.
 */
public abstract class AbstractResourceLocator implements ResourceLocator {

	@Override
	public File locateResourceFile(String path) {
		URL url = locateResource(path);
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}
}
