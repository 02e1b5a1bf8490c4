package com.cyderex.commons.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces variables written between delimiters (by default "${name}") with their values;
 * variables without a value are left as they are.
 */
public final class StringReplacer {

	private final String open;

	private final String close;

	private final Map<String, String> vars = new LinkedHashMap<>();

	private StringReplacer(String open, String close) {
		this.open = open;
		this.close = close;
	}

	/** A replacer of "${name}" variables. */
	public static StringReplacer withDefaultDelimiters() {
		return new StringReplacer("${", "}");
	}

	public static StringReplacer withDelimiters(String open, String close) {
		return new StringReplacer(open, close);
	}

	public StringReplacer var(String name, Object value) {
		vars.put(name, value == null ? "" : value.toString());
		return this;
	}

	public String replace(String text) {
		Matcher m = Pattern.compile(Pattern.quote(open) + "(.*?)" + Pattern.quote(close)).matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String value = vars.get(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(b);
		return b.toString();
	}
}
