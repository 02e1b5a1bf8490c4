package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Objects;

/**
 * One conditional layout of an element: the layout name and the condition script. Shown in the
 * dialogs by its name; two infos are equal when name and script are.
 */
public final class ConditionalLayoutInfo {

	private String name;

	private String script;

	public ConditionalLayoutInfo(String name, String script) {
		this.name = name;
		this.script = script;
	}

	public ConditionalLayoutInfo(ConditionalLayoutInfo info) {
		copy(info);
	}

	/** Takes the values of the given info. */
	public void copy(ConditionalLayoutInfo info) {
		this.name = info.name;
		this.script = info.script;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionalLayoutInfo)) {
			return false;
		}
		ConditionalLayoutInfo other = (ConditionalLayoutInfo) obj;
		return Objects.equal(name, other.name) && Objects.equal(script, other.script);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, script);
	}

	@Override
	public String toString() {
		return name;
	}
}
