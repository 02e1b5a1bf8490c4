package com.cyderex.commons.mf.ui.views;

import org.eclipse.jface.viewers.StyledString;

/**
 * A styled string that keeps its text: appending (e.g. by decorators) leaves it unchanged.
 */
public class ImmutableStyledString extends StyledString {

	public ImmutableStyledString(String string) {
		// StyledString(String) appends through the overridable append, which keeps nothing here
		super.append(string, null);
	}

	@Override
	public StyledString append(String string) {
		return this;
	}

	@Override
	public StyledString append(char ch) {
		return this;
	}

	@Override
	public StyledString append(StyledString string) {
		return this;
	}

	@Override
	public StyledString append(String string, Styler styler) {
		return this;
	}

	@Override
	public StyledString append(char ch, Styler styler) {
		return this;
	}

	@Override
	public StyledString append(char[] chars, Styler styler) {
		return this;
	}
}
