package com.cyderex.xsd;

/** Turns XML names into valid Java-like identifiers. */
public final class Naming {

	private Naming() {
	}

	/**
	 * A lower-case dotted package name: characters not allowed in a Java identifier become '_',
	 * each segment starting with a digit gets a leading '_'. Blank input gives "".
	 */
	public static String toValidPackageName(String name) {
		if (name == null || name.trim().length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String segment : name.trim().split("[.]")) {
			if (segment.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('.');
			}
			if (!Character.isJavaIdentifierStart(segment.charAt(0))) {
				sb.append('_');
			}
			for (int i = 0; i < segment.length(); i++) {
				char c = segment.charAt(i);
				sb.append(Character.isJavaIdentifierPart(c) ? Character.toLowerCase(c) : '_');
			}
		}
		return sb.toString();
	}
}
