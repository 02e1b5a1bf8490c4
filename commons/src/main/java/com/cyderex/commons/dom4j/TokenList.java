/*
 * Splits a text on whitespace into a read-only list of tokens, and joins the tokens back with
 * single spaces.
 */
package com.cyderex.commons.dom4j;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** The whitespace-separated tokens of a text (an IDREFS-like attribute value). */
public final class TokenList extends AbstractList<String> {

	private final List<String> tokens;

	public TokenList(String text) {
		// A null text gives an empty list, and split drops leading and repeated whitespace, so "
		// a  b " gives [a, b].
		this.tokens = text == null ? Collections.<String>emptyList() : Arrays.asList(StringUtils.split(text));
	}

	@Override
	public String get(int index) {
		return tokens.get(index);
	}

	@Override
	public int size() {
		return tokens.size();
	}

	@Override
	public String toString() {
		// The output is normalized, so "  a  b " prints as "a b".
		return StringUtils.join(tokens, ' ');
	}
}
