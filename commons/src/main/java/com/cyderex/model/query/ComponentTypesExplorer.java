package com.cyderex.model.query;

import com.cyderex.model.query.cache.Cache;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The component types (view components, operations, events, validation rules) that the
 * project's component plugins define. A type is a folder holding the definition file, under the
 * plugin's Components, Events or ValidationRules folder (or the plugin folder itself when it has
 * none); its name is the folder's path there, with '/' separators.
 */
public class ComponentTypesExplorer {

	private final Context context;
	private final String definitionFileName;

	public ComponentTypesExplorer(Context context, String definitionFileName) {
		this.context = context;
		this.definitionFileName = definitionFileName;
	}

	private Map<String, File> directories() {
		return context.getCache().get(definitionFileName, new Cache.Initializer1<String, Map<String, File>>() {
			@Override
			public Map<String, File> init(String fileName) {
				Map<String, File> result = Maps.newTreeMap();
				for (File plugin : context.getComponentsPluginDirs()) {
					File container = new File(plugin, containerName(fileName));
					scan(container.isDirectory() ? container : plugin, "", fileName, result);
				}
				return result;
			}
		});
	}

	/** The folder of a components project that holds the types of a definition file name. */
	private static String containerName(String definitionFileName) {
		if ("Event.xml".equals(definitionFileName)) {
			return "Events";
		}
		if ("ValidationRule.xml".equals(definitionFileName)) {
			return "ValidationRules";
		}
		return "Components";
	}

	private static void scan(File dir, String path, String fileName, Map<String, File> result) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		if (!path.isEmpty() && new File(dir, fileName).isFile() && !result.containsKey(path)) {
			result.put(path, dir);
		}
		for (File child : children) {
			if (child.isDirectory()) {
				scan(child, path.isEmpty() ? child.getName() : path + "/" + child.getName(), fileName, result);
			}
		}
	}

	/** The names of the defined types. */
	public Set<String> getDefined() {
		return directories().keySet();
	}

	/** The folder of a type, or null when no plugin defines it. */
	public File getDirectory(String type) {
		return type == null ? null : directories().get(type);
	}

	/** The root element of a type's definition file, or null when no plugin defines it. */
	public Element getDefinition(final String type) {
		final File dir = getDirectory(type);
		if (dir == null) {
			return null;
		}
		return context.getCache().get(new File(dir, definitionFileName), new Cache.Initializer1<File, Element>() {
			@Override
			public Element init(File file) throws DocumentException {
				return new SAXReader().read(file).getRootElement();
			}
		});
	}
}
