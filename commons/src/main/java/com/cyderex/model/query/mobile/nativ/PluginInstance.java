package com.cyderex.model.query.mobile.nativ;

import com.cyderex.commons.base.Version;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A native plugin that a mobile application includes, read from its definition file: the
 * plugin's id and version, and optionally a name and description (attributes of the root
 * element, or child elements of those names).
 */
public abstract class PluginInstance {

	private final File definitionFile;
	private final String localIdentifier;
	private final Element definition;

	protected PluginInstance(File definitionFile, String localIdentifier) {
		this.definitionFile = definitionFile;
		this.localIdentifier = localIdentifier;
		try {
			this.definition = new SAXReader().read(definitionFile).getRootElement();
		} catch (DocumentException e) {
			throw new IllegalArgumentException("Invalid native plugin definition " + definitionFile, e);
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

	@Override
	public String toString() {
		return localIdentifier + " (" + getPluginId() + " " + getPluginVersion() + ")";
	}
}
