package com.cyderex.commons.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** Java names made from model names. */
public final class ClassHelper {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break",
			"byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum",
			"extends", "false", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
			"int", "interface", "long", "native", "new", "null", "package", "private", "protected", "public", "return",
			"short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
			"true", "try", "void", "volatile", "while"));

	private ClassHelper() {
	}

	/** The words of the name: the runs of letters and digits. */
	private static List<String> words(String name) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		for (char c : StringUtils.defaultString(name).toCharArray()) {
			if (Character.isLetterOrDigit(c) && c < 128) {
				word.append(c);
			} else if (word.length() > 0) {
				words.add(word.toString());
				word.setLength(0);
			}
		}
		if (word.length() > 0) {
			words.add(word.toString());
		}
		return words;
	}

	/** The name as a Java class name: "my order-item" gives "MyOrderItem", "2d" gives "_2d". */
	public static String toValidClassName(String name) {
		StringBuilder b = new StringBuilder();
		for (String word : words(name)) {
			b.append(StringUtils.capitalize(word));
		}
		return fix(b.toString());
	}

	/** The name as a Java field name: "Order Date" gives "orderDate", "class" gives "class_". */
	public static String toValidFieldName(String name) {
		StringBuilder b = new StringBuilder();
		for (String word : words(name)) {
			b.append(b.length() == 0 ? StringUtils.uncapitalize(word) : StringUtils.capitalize(word));
		}
		return fix(b.toString());
	}

	/** The name as a Java package name: each dot-separated part lower case, its other characters dropped. */
	public static String toValidPackageName(String name) {
		List<String> parts = new ArrayList<String>();
		for (String part : StringUtils.defaultString(name).split("\\.")) {
			String p = StringUtils.join(words(part), "").toLowerCase(Locale.ENGLISH);
			if (!p.isEmpty()) {
				parts.add(fix(p));
			}
		}
		return StringUtils.join(parts, '.');
	}

	private static String fix(String identifier) {
		if (identifier.isEmpty()) {
			return "_";
		}
		if (Character.isDigit(identifier.charAt(0))) {
			identifier = "_" + identifier;
		}
		return KEYWORDS.contains(identifier) ? identifier + "_" : identifier;
	}

	/** The Java class holding values of a model attribute type (string, integer, date...). */
	public static String getJavaType(String modelType) {
		String type = StringUtils.defaultString(modelType).toLowerCase(Locale.ENGLISH);
		if ("string".equals(type) || "text".equals(type) || "password".equals(type) || "url".equals(type)
				|| "email".equals(type)) {
			return "java.lang.String";
		} else if ("integer".equals(type)) {
			return "java.lang.Integer";
		} else if ("long".equals(type)) {
			return "java.lang.Long";
		} else if ("float".equals(type)) {
			return "java.lang.Float";
		} else if ("double".equals(type)) {
			return "java.lang.Double";
		} else if ("decimal".equals(type)) {
			return "java.math.BigDecimal";
		} else if ("boolean".equals(type)) {
			return "java.lang.Boolean";
		} else if ("date".equals(type)) {
			return "java.sql.Date";
		} else if ("time".equals(type)) {
			return "java.sql.Time";
		} else if ("timestamp".equals(type)) {
			return "java.sql.Timestamp";
		} else if ("blob".equals(type)) {
			return "java.sql.Blob";
		}
		return "java.lang.Object";
	}
}
