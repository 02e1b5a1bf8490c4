/*
 * Validates a property value by URL-encoding it with a shared URLCodec. A null or blank value
 * passes, and any value that encoding changes is rejected with a message naming the offending
 * characters. A single instance is shared through getDefault, and the constructor is private.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;
import java.util.Set;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

public class CustomURLValidator implements IPropertyValidator {
	private final static URLCodec URL_CODEC = new URLCodec();
	private final static CustomURLValidator validator = new CustomURLValidator();

	public static CustomURLValidator getDefault() {
		return validator;
	}

	private CustomURLValidator() {
	}

	@Override
	public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
		if (commonValue != null) {
			String customURLName = commonValue.toString();
			if (StringUtils.isBlank(customURLName)) {
				return null;
			}
			try {
				String encoded = URL_CODEC.encode(customURLName);
				if (!customURLName.equals(encoded)) {
					// Keeps the input characters that URL encoding changes. For
					// example, "a b" encodes as "a+b", which leaves " ", and "a/b" encodes as
					// "a%2Fb", which leaves "/".
					String diff = reservedChars(customURLName);
					// The set drops repeats, so "a/b/c" lists '/' once; sorting gives a stable
					// order, e.g. "' ','/'" for "a b/c".
					Set<String> chars = Sets.newHashSet();
					for (char ch : diff.toCharArray()) {
						chars.add("'" + ch + "'");
					}
					List<String> list = Collections3.getSorted(chars);
					return "The entered value contains reserved characters: " + Joiner.on(",").join(list);
				}
				return null;
			} catch (Throwable t) {
				Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				return "The entered value contains reserved characters";
			}
		}
		return null;
	}

	/**
	 * Encodes each character alone and keeps those whose encoding differs, in input order with
	 * repeats.
	 */
	private static String reservedChars(String value) throws EncoderException {
		StringBuilder reserved = new StringBuilder();
		for (char ch : value.toCharArray()) {
			String s = String.valueOf(ch);
			if (!s.equals(URL_CODEC.encode(s))) {
				reserved.append(ch);
			}
		}
		return reserved.toString();
	}
}
