package com.cyderex.model.query;

import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.layout.LocationInfo;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Queries over the style plugins of the project. A style is a folder holding its configuration
 * (Layout.xml) and its layout templates; a layout path is "Style/Name", and its template is
 * "Name.SUFFIX.template" in the style folder (under the component type's folder for component
 * layouts, when there is one).
 */
public class StylesExplorer {

	private static final Pattern CUSTOM_LOCATION = Pattern.compile(
			"CustomLocation\\s+name\\s*=\\s*[\"']([^\"']+)[\"'](?:\\s+(?:idePosition|position)\\s*=\\s*[\"'](\\w+)[\"'])?");

	private final Explorer explorer;

	public StylesExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	/** The names of the styles available to the project. */
	public Set<String> getConfigured() {
		return explorer.getContext().getStylePluginDirs().keySet();
	}

	public File getStyleDir(String style) {
		return explorer.getContext().getStylePluginDirs().get(style);
	}

	/** The root element of the style's Layout.xml, or null when the style or file is missing. */
	public Element getConfiguration(final String style) {
		return explorer.getContext().getCache().get(style, new Cache.Initializer1<String, Element>() {
			@Override
			public Element init(String key) throws DocumentException {
				File dir = getStyleDir(key);
				File file = dir == null ? null : new File(dir, "Layout.xml");
				if (file == null || !file.isFile()) {
					return null;
				}
				Document document = new SAXReader().read(file);
				return document.getRootElement();
			}
		});
	}

	public File getLayoutFile(String layoutPath, LayoutType type) {
		return getLayoutFile(layoutPath, type, null);
	}

	/** The template of a layout path; a file that does not exist when the style is unknown. */
	public File getLayoutFile(String layoutPath, LayoutType type, String componentType) {
		String path = layoutPath == null ? "" : layoutPath;
		int slash = path.indexOf('/');
		String style = slash < 0 ? path : path.substring(0, slash);
		String name = slash < 0 ? "" : path.substring(slash + 1);
		File dir = getStyleDir(style);
		if (dir == null) {
			return new File(path + "." + type.getFileSuffix() + ".template");
		}
		String fileName = name + "." + type.getFileSuffix() + ".template";
		if (componentType != null) {
			File typed = new File(new File(dir, componentType.replace('.', '/')), fileName);
			if (typed.isFile()) {
				return typed;
			}
		}
		return new File(dir, fileName);
	}

	/** The custom locations a page layout template declares, in order. */
	public List<LocationInfo> getCustomLocations(File pageLayoutFile) {
		List<LocationInfo> result = Lists.newArrayList();
		if (pageLayoutFile == null || !pageLayoutFile.isFile()) {
			return result;
		}
		String text;
		try {
			text = Files.toString(pageLayoutFile, Charsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + pageLayoutFile, e);
		}
		Matcher matcher = CUSTOM_LOCATION.matcher(text);
		while (matcher.find()) {
			LocationInfo.IdePosition position = null;
			if (matcher.group(2) != null) {
				try {
					position = LocationInfo.IdePosition.valueOf(matcher.group(2).toUpperCase());
				} catch (IllegalArgumentException e) {
					position = null;
				}
			}
			LocationInfo info = new LocationInfo(matcher.group(1), position);
			if (!result.contains(info)) {
				result.add(info);
			}
		}
		return result;
	}

	private static final Pattern PARAMETER_DECLARATION = Pattern.compile("<wr:LayoutParameter\\b([^>]*?)/?>");
	private static final Pattern DECLARATION_ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * The layout parameters a template declares with wr:LayoutParameter tags: by name, the tag's
	 * attributes. Empty when the file does not exist.
	 */
	public Map<String, Map<String, String>> getLayoutParameterDeclarations(File layoutFile) {
		Map<String, Map<String, String>> result = Maps.newLinkedHashMap();
		if (layoutFile == null || !layoutFile.isFile()) {
			return result;
		}
		String text;
		try {
			text = Files.toString(layoutFile, Charsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + layoutFile, e);
		}
		Matcher declaration = PARAMETER_DECLARATION.matcher(text);
		while (declaration.find()) {
			Map<String, String> attributes = Maps.newLinkedHashMap();
			Matcher attribute = DECLARATION_ATTRIBUTE.matcher(declaration.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1), attribute.group(2));
			}
			if (attributes.containsKey("name")) {
				result.put(attributes.get("name"), attributes);
			}
		}
		return result;
	}

	private Element getComponentConfiguration(String style, String componentType) {
		Element configuration = getConfiguration(style);
		if (configuration == null) {
			return null;
		}
		for (Object o : configuration.elements()) {
			Element e = (Element) o;
			if ("ComponentConfiguration".equals(e.getName()) && componentType.equals(e.attributeValue("componentType"))) {
				return e;
			}
		}
		return null;
	}

	/** The layout parameter values a style configures for a component type. */
	public Map<String, String> getComponentLayoutParameters(String style, LayoutType type, String componentType) {
		return parameters(getComponentConfiguration(style, componentType), type.getTypeValue());
	}

	/** The layout parameter values a style configures for one kind of part of a component type. */
	public Map<String, String> getComponentPartLayoutParameters(String style, LayoutType type, String componentType) {
		return parameters(getComponentConfiguration(style, componentType), type.getTypeValue());
	}

	private static Map<String, String> parameters(Element holder, String typeValue) {
		Map<String, String> result = Maps.newLinkedHashMap();
		if (holder == null) {
			return result;
		}
		for (Object o : holder.elements()) {
			Element e = (Element) o;
			if ("LayoutParameter".equals(e.getName())
					&& (typeValue == null || typeValue.equals(e.attributeValue("type", typeValue)))) {
				result.put(e.attributeValue("name"), e.attributeValue("value", ""));
			}
		}
		return result;
	}
}
