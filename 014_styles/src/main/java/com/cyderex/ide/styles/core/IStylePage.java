/*
 * Describes a style special page in a style project, with its name, prefixed name, page and files.
 * The nested Type enum ties each page kind (error, expire, login) to a StylePageType and carries a
 * label, a suffix and an attribute name. A static block indexes the constants by suffix and by
 * attribute name, so a dom4j Attribute resolves to its page kind.
 */
package com.cyderex.ide.styles.core;

import com.google.common.base.Preconditions;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.layout.StylePageType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;

/**
 * Interface of a CydeRex Style Special Page
 */
public interface IStylePage extends IStyleModelElement {
	Type getType();
	
	String getName();
	
	String getPrefixedName();
	
	String getPage();

	IFile getWorkspaceFile();

    File getFileSystemFile();

	IStyleProject getStyleProject();
	
	/**
	 * DTO type for Style Special pages.
	 */
	public enum Type {
		ERROR(StylePageType.ERROR, "Error", "error", "errorPage"),
		EXPIRE(StylePageType.EXPIRE, "Expire", "expire", "expirePage"),
		LOGIN(StylePageType.LOGIN, "Login", "login", "loginPage");
		
		public final StylePageType type;
		
		public final String label;
		
		public final String suffix;
		
		public final String attributeName;
		
		private static final Map<String, Type> TYPES_BY_SUFFIX = new HashMap<String, Type>();
		
		private static final Map<String, Type> TYPES_BY_ATTRIBUTE = new HashMap<String, Type>();
		
		static {
			// Runs once at class initialization, after all constants exist; the suffixes and
			// attribute names are all distinct, so no entry overwrites another.
			for (Type type : values()) {
				TYPES_BY_SUFFIX.put(type.getSuffix(), type);
				TYPES_BY_ATTRIBUTE.put(type.getAttributeName(), type);
			}
		}
		
		Type(StylePageType type, String label, String suffix, String attributeName) {
			this.type = type;
			this.label = label;
			this.suffix = suffix;
			this.attributeName = attributeName;
		}
		
		/**
		 * @deprecated Use {@link StylePageType#getLabel()} instead
		 */
		@Deprecated
		public String getLabel() {
			return label;
		}

		/**
		 * @deprecated Use {@link StylePageType#getSuffix()} instead
		 */
		@Deprecated
		public String getSuffix() {
			return suffix;
		}
		
		/**
		 * @deprecated Use {@link StylePageType#getAttributeName()} instead
		 */
		@Deprecated
		public String getAttributeName() {
			return attributeName;
		}
		
		public static Type getType(Attribute attribute) {
			return getType(attribute.getName());
		}
		
		/**
		 * Exact, case-sensitive lookup by attribute name: "loginPage" gives LOGIN, while "login"
		 * gives null because this map holds only attribute names.
		 */
		public static Type getType(String attributeName) {
			return TYPES_BY_ATTRIBUTE.get(attributeName);
		}
		
		/**
		 * Only the WEB application type supports special pages; any other type gives false, and a
		 * null type throws NullPointerException.
		 */
		public boolean isSupported(ApplicationType applicationType) {
			Preconditions.checkNotNull(applicationType);
			
			if (ApplicationType.WEB == applicationType) {
				return true;
			}
			
			return false;
		}
	}
}
