/*
 * Model element for a layout template file, which lives either in the workspace (IFile) or on disk
 * in a plugin (File); only one of the two is set. The constructors derive the layout Type and the
 * bare name from a file name of the form name.suffix.template, and build a project-relative
 * template path. Parameter declarations are read lazily by regex scanning of wr:LayoutParameter
 * tags and cached in params. The parent must be a style project or a component type.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public final class ElementLayout extends AbstractStyleModelElement implements
		IElementLayout {

	/**
	 * Maps each Type suffix to its Type and is filled in the static block below; the constructors
	 * use it to recognise a file.
	 */
	private static final Map<String, Type> TYPES = new HashMap<String, Type>();
	/**
	 * Matches either a self-closing tag or a tag with a body; DOTALL lets a body span several
	 * lines.
	 */
	private static final Pattern PARAM_TAG_PATTERN = Pattern
			.compile(
					"<wr:LayoutParameter[^>]*?/>|<wr:LayoutParameter.*?>.*?</wr:LayoutParameter>",
					Pattern.MULTILINE | Pattern.DOTALL);
	private static final Pattern PARAM_NAME_PATTERN = Pattern
			.compile("name=\".*?\"");
	private static final Pattern PARAM_LABEL_PATTERN = Pattern
			.compile("label=\".*?\"");
	private static final Pattern PARAM_DEFAULT_PATTERN = Pattern
			.compile("default=\".*?\"");
	private static final Pattern PARAM_TYPE_PATTERN = Pattern
			.compile("type=\".*?\"");
	/**
	 * Picks the first text between a '>' and the next '<', which is the body of the matched tag.
	 */
	private static final Pattern PARAM_DESCR_PATTERN = Pattern.compile(">.*?<",
			Pattern.MULTILINE | Pattern.DOTALL);
	private static final Pattern PARAM_VALUES_PATTERN = Pattern.compile("values=\".*?\"");
	static {
		for (Type type : Type.values()) {
			TYPES.put(type.suffix, type);
		}
	}
	private final Type type;
	private final IFile wsFile;
	private final File pluginFile;
	private final String name;
	private final String template;
	private List<ILayoutParameterDeclaration> params;

	/**
	 * For a.b.template where b is a Type suffix, suffix is "b", type is that Type and name is "a".
	 * A null suffix short-circuits the check, so length() is never called on it.
	 */
	public ElementLayout(IFile wsFile, IStyleModel styleModel, IStyleModelElement parent) {
		super(styleModel, parent);
		this.wsFile = wsFile;
		this.pluginFile = null;
		String suffix = getLayoutSuffix(wsFile.getName());
		this.type = TYPES.get(suffix);
		if (this.type == null
				|| suffix.length() + ".template".length() >= wsFile.getName().length()) {
			throw new IllegalArgumentException(
					"Unrecognized element layout for file: "
							+ wsFile.getName());
		}
		// strip ".<suffix>.template"
		this.name = wsFile.getName().substring(0,
				wsFile.getName().length() - suffix.length() - ".template".length() - 1);
		this.template = computeTemplate(parent, name, type);
	}

	public ElementLayout(File pluginFile, IStyleModel styleModel, IStyleModelElement parent) {
		super(styleModel, parent);
		this.wsFile = null;
		this.pluginFile = pluginFile;
		String suffix = getLayoutSuffix(pluginFile.getName());
		this.type = TYPES.get(suffix);
		if (this.type == null
				|| suffix.length() + ".template".length() >= pluginFile.getName().length()) {
			throw new IllegalArgumentException(
					"Unrecognized element layout for file: "
							+ pluginFile.getName());
		}
		this.name = pluginFile.getName().substring(0,
				pluginFile.getName().length() - suffix.length() - ".template".length() - 1);
		this.template = computeTemplate(parent, name, type);
	}

	/**
	 * A project parent P gives "P/main.b.template"; a component type C under project P gives
	 * "P/C/main.b.template". Any other parent throws.
	 */
	private static String computeTemplate(IStyleModelElement parent, String name, Type type) {
		String prefix = null;
		if (parent instanceof IStyleProject) {
			prefix = ((IStyleProject) parent).getName();
		} else if (parent instanceof IStyleComponentType) {
			final IStyleComponentType styleUnitType = (IStyleComponentType) parent;
			prefix = ((IStyleProject) styleUnitType.getParent()).getName() + '/' + styleUnitType.getName();
		} else {
			throw new RuntimeException("Invalid parent" + parent);
		}
		return prefix + '/' + name + '.'
				+ type.suffix + ".template";
	}

	/**
	 * "a.b.template" gives "b". Without a dot after stripping, the whole rest is returned, so
	 * "b.template" gives "b". A name not ending in ".template" gives null.
	 */
	private static String getLayoutSuffix(String fileName) {
		if (!fileName.endsWith(".template")) {
			return null;
		}
		fileName = fileName.substring(0, fileName.length()
				- ".template".length());
		int dotIndex = fileName.lastIndexOf('.');
		// A dot at index 0 is not taken as a separator, so ".b.template" yields ".b".
		if (dotIndex > 0) {
			return fileName.substring(dotIndex + 1);
		}
		return fileName;
	}

	public Type getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String getPrefixedName() {
		return getStyleProject().getName() + '/' + getName();
	}

	public String getTemplate() {
		return this.template;
	}

	/**
	 * Read on first call. If the file cannot be opened, params stays null and the next call tries
	 * again.
	 */
	public List<ILayoutParameterDeclaration> getLayoutParameterDeclarations() {
		if (this.params == null) {
			readLayoutParameterDeclarations();
		}
		return this.params;
	}

	private void readLayoutParameterDeclarations() {
		InputStream inStream = null;
		if (this.wsFile != null){
			try {
				// Workspace files are read through the resource API, which can throw
				// CoreException; plugin files are read from disk.
				inStream = wsFile.getContents();
				parseLayoutParameterDeclarations(inStream);
			} catch (IOException e) {
				Logs.logError(e,
						"Could not parse layout parameter declarations from "
								+ wsFile, StylesPlugin.getDefault().getBundle());
			} catch (CoreException e) {
				Logs.logError(e,
						"Could not parse layout parameter declarations from "
								+ wsFile, StylesPlugin.getDefault().getBundle());
			} finally {
				// The stream is closed whether parsing succeeded or not.
				IOUtils.closeQuietly(inStream);
			}
		} else {
			try {
				inStream = new FileInputStream(pluginFile);
				parseLayoutParameterDeclarations(inStream);
			} catch (IOException e) {
				Logs.logError(e,
						"Could not parse layout parameter declarations from "
								+ pluginFile, StylesPlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}

	}

	private void parseLayoutParameterDeclarations(InputStream inStream)
			throws IOException {
		// params is replaced before scanning, so a failure partway through keeps the parameters
		// found so far.
		this.params = new ArrayList<ILayoutParameterDeclaration>();

		String content = IOUtils.toString(inStream);
		Map<String, String> atts;
		String tag;
		Matcher matcher = PARAM_TAG_PATTERN.matcher(content);
		// Each matched tag becomes one declaration; an attribute that is missing is stored as "".
		while (matcher.find()) {
			atts = new HashMap<String, String>();
			tag = matcher.group();
			atts
					.put("label", getAttributeValue(PARAM_LABEL_PATTERN
							.matcher(tag)));
			atts.put("name", getAttributeValue(PARAM_NAME_PATTERN.matcher(tag)));
			atts
					.put("type", getAttributeValue(PARAM_TYPE_PATTERN
							.matcher(tag)));
			atts.put("values", getAttributeValue(PARAM_VALUES_PATTERN.matcher(tag)));
			atts.put("default", getAttributeValue(PARAM_DEFAULT_PATTERN
					.matcher(tag)));
			atts.put("description",
					getTextValue(PARAM_DESCR_PATTERN.matcher(tag)));
			this.params.add(new LayoutParameterDeclaration(atts, getStyleModel(), this));
		}
	}

	/**
	 * Takes the text between the first and last quote of the match, so name="size" gives size.
	 */
	private String getAttributeValue(Matcher matcher) {
		if (matcher.find()) {
			String attr = matcher.group();
			return attr.substring(attr.indexOf('"') + 1, attr.lastIndexOf('"'));
		}
		return "";
	}

	/**
	 * Strips the bracketing '>' and '<' and trims. A self-closing tag has no '<' after a '>', so
	 * it gives "".
	 */
	private String getTextValue(Matcher matcher) {
		if (matcher.find()) {
			String content = matcher.group();
			return content.substring(1, content.length() - 1).trim();
		}
		return "";
	}

	public IFile getWorkspaceFile() {
		return this.wsFile;
	}
	
	public String toString() {
		return this.getName();
	}

	@Override
	public File getFileSystemFile() {
		return this.pluginFile;
	}
	
	/**
	 * COMPONENT layouts sit under a component type whose parent is the project; all other layouts
	 * sit directly under the project.
	 */
	@Override
	public IStyleProject getStyleProject(){
		if (this.getType() == Type.COMPONENT){
			final IStyleComponentType styleUnitType = (IStyleComponentType) this.getParent();
			return (IStyleProject) styleUnitType.getParent();
		} else {
			return (IStyleProject) this.getParent();
		}
	}
}
