/*
 * Describes a layout template that belongs to a style project. The nested Type enum ties each
 * layout kind to its LayoutType and builds lookup tables from the LayoutType's file suffix and
 * configuration attribute name, so a type can be resolved from a template file name or from an XML
 * attribute.
 */
package com.cyderex.ide.styles.core;

import com.google.common.collect.Maps;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;

public interface IElementLayout extends IStyleModelElement {

	public enum Type {
		ATTRIBUTE(LayoutType.ATTRIBUTE,"Attribute"),
		CELL(LayoutType.CELL,"Cell"),
		FIELD(LayoutType.FIELD,"Field"),
		FRAME(LayoutType.FRAME,"Frame"),
		GRID(LayoutType.GRID,"Grid"),
		EVENT(LayoutType.EVENT, "Event"),
		PAGE(LayoutType.PAGE, "Page"),
		SCREEN(LayoutType.SCREEN, "Screen"),
		COMPONENT(LayoutType.COMPONENT, "Component");

		public final LayoutType type;
		public final String label;
		public final String suffix;
		public final String attributeName;

		/**
		 * Both tables are filled once in the static block below from every constant; a later
		 * constant with the same key would replace an earlier one.
		 */
		private static final Map<String,Type> TYPES_BY_SUFFIX = Maps.newHashMap();
		private static final Map<String,Type> TYPES_BY_ATTRIBUTE = Maps.newHashMap();
		static {
			Type[] types = Type.values();
			int length = types.length;
			for(int i = 0; i < length; ++i) {
				Type type = types[i];
				TYPES_BY_SUFFIX.put(type.suffix, type);
				TYPES_BY_ATTRIBUTE.put(type.attributeName, type);
			}
		}

		/**
		 * Suffix and attribute name are copied from the LayoutType, so the lookup tables follow
		 * whatever that type reports.
		 */
		private Type(LayoutType type, String label) {
			this.type = type;
			this.label = label;
			this.suffix = type.getFileSuffix();
			this.attributeName = type.getLayoutConfAttributeName();
		}

		public String getSuffix() {
			return suffix;
		}

		/**
		 * A name must split on dots into at least three tokens ending in template; the token
		 * before last is looked up as a suffix. For a.b.template the token b is tried. Shorter
		 * names, other endings or unknown suffixes give null.
		 */
		public static Type getType(IFile file) {
			String ext = file.getName();
			String[] tokens = StringUtils.split(ext, ".");
			return tokens.length >= 3 && tokens[tokens.length - 1].equals("template")? TYPES_BY_SUFFIX.get(tokens[tokens.length - 2]):null;
		}

		/**
		 * Same rule as the IFile variant, applied to a plain file system file.
		 */
		public static Type getType(File file) {
			String ext = file.getName();
			String[] tokens = StringUtils.split(ext, ".");
			return tokens.length >= 3 && tokens[tokens.length - 1].equals("template")? TYPES_BY_SUFFIX.get(tokens[tokens.length - 2]):null;
		}

		public static Type getType(Attribute attribute) {
			return getType(attribute.getName());
		}

		/**
		 * Unknown attribute names give null rather than an exception.
		 */
		public static Type getType(String attributeName) {
			return TYPES_BY_ATTRIBUTE.get(attributeName);
		}
	}

	public Type getType();

	public String getName();

	public String getPrefixedName();

	public String getTemplate();

	public List<ILayoutParameterDeclaration> getLayoutParameterDeclarations();

	public IFile getWorkspaceFile();

	public File getFileSystemFile();

	public IStyleProject getStyleProject();

}
