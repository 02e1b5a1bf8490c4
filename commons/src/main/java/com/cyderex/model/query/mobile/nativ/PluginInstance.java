package com.cyderex.model.query.mobile.nativ;

import com.cyderex.commons.base.Version;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A native plugin that a mobile application includes, read from its definition file: the
 * plugin's id and version, and optionally a name and description (attributes of the root
 * element, or child elements of those names). A plugin's zip is defined by the plugin.xml at its root.
 */
public abstract class PluginInstance {

	private final File definitionFile;
	private final String localIdentifier;
	private final Element definition;

	protected PluginInstance(File definitionFile, String localIdentifier) {
		this.definitionFile = definitionFile;
		this.localIdentifier = localIdentifier;
		try {
			this.definition = read(definitionFile);
		} catch (DocumentException | IOException e) {
			throw new IllegalArgumentException("Invalid native plugin definition " + definitionFile, e);
		}
	}

	private static Element read(File file) throws DocumentException, IOException {
		if (!file.getName().endsWith(".zip")) {
			return new SAXReader().read(file).getRootElement();
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("plugin.xml");
			if (entry == null) {
				throw new DocumentException("No plugin.xml in " + file);
			}
			return new SAXReader().read(zip.getInputStream(entry)).getRootElement();
		}
	}

	public File getDefinitionFile() {
		return definitionFile;
	}

	public String getDefinitionFileName() {
		return definitionFile.getName();
	}

	/** Identifies the instance among those available to a project. */
	public String getLocalIdentifier() {
		return localIdentifier;
	}

	private String value(String name) {
		String value = definition.attributeValue(name);
		if (Strings.isNullOrEmpty(value) && definition.element(name) != null) {
			value = definition.element(name).getTextTrim();
		}
		return Strings.emptyToNull(value);
	}

	public String getPluginId() {
		return Strings.nullToEmpty(value("id"));
	}

	/** The plugin's version; "0" when the definition gives none. */
	public Version getPluginVersion() {
		return Version.of(Strings.isNullOrEmpty(value("version")) ? "0" : value("version"));
	}

	public Optional<String> getName() {
		return Optional.fromNullable(value("name"));
	}

	public Optional<String> getDescription() {
		return Optional.fromNullable(value("description"));
	}

	/** One instance of a plugin: its definition file. */
	@Override
	public boolean equals(Object other) {
		return other instanceof PluginInstance && definitionFile.equals(((PluginInstance) other).definitionFile);
	}

	@Override
	public int hashCode() {
		return definitionFile.hashCode();
	}

	@Override
	public String toString() {
		return localIdentifier + " (" + getPluginId() + " " + getPluginVersion() + ")";
	}
}
