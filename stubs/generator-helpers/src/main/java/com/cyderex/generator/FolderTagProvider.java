package com.cyderex.generator;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * STAND-IN (generator engine): the template tags of a generator plug-in folder. A namespace
 * <code>ns</code> is provided when <code>Tags/ns/</code> exists; its start and end templates are
 * <code>Start.template</code> and <code>End.template</code>, its configuration
 * <code>Tag.xml</code>.
 */
public class FolderTagProvider implements IGroovyTagProvider {

	private final File tagsDir;
	private final Map<String, Object> expandVars;

	public FolderTagProvider(File pluginDir, Map<String, Object> expandVars) {
		this.tagsDir = pluginDir != null ? new File(pluginDir, "Tags") : null;
		this.expandVars = expandVars;
	}

	private File dir(String namespace) {
		return tagsDir != null && namespace != null ? new File(tagsDir, namespace) : null;
	}

	public boolean isProvidedTagNamespace(String namespace) {
		File dir = dir(namespace);
		return dir != null && dir.isDirectory();
	}

	public File getStartTagFile(String namespace) {
		File file = isProvidedTagNamespace(namespace) ? new File(dir(namespace), "Start.template") : null;
		return file != null && file.isFile() ? file : null;
	}

	public File getEndTagFile(String namespace) {
		File file = isProvidedTagNamespace(namespace) ? new File(dir(namespace), "End.template") : null;
		return file != null && file.isFile() ? file : null;
	}

	public Element getConfig(String namespace) {
		File file = isProvidedTagNamespace(namespace) ? new File(dir(namespace), "Tag.xml") : null;
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			Document doc = new SAXReader().read(file);
			return doc.getRootElement();
		} catch (Exception e) {
			return null;
		}
	}

	public void initExpandVars(Map<String, Object> vars) {
		if (expandVars != null) {
			vars.putAll(expandVars);
		}
	}
}
