package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Objects;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

/**
 * One conditional visibility of an element: the id of the condition (a conditional expression or
 * a variable) and the script. Shown in the dialogs by the label of the condition, or its id when
 * no element of the project has it; two infos are equal when id and script are.
 */
public final class ConditionalVisibilityInfo {

	private String condId;

	private String script;

	private IMFRootElement rootElement;

	public ConditionalVisibilityInfo(String condId, String script, IMFRootElement rootElement) {
		this.condId = condId;
		this.script = script;
		this.rootElement = rootElement;
	}

	public ConditionalVisibilityInfo(ConditionalVisibilityInfo info) {
		copy(info);
	}

	/** Takes the values of the given info. */
	public void copy(ConditionalVisibilityInfo info) {
		this.condId = info.condId;
		this.script = info.script;
		this.rootElement = info.rootElement;
	}

	public String getCondId() {
		return condId;
	}

	public void setCondId(String condId) {
		this.condId = condId;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionalVisibilityInfo)) {
			return false;
		}
		ConditionalVisibilityInfo other = (ConditionalVisibilityInfo) obj;
		return Objects.equal(condId, other.condId) && Objects.equal(script, other.script);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(condId, script);
	}

	@Override
	public String toString() {
		IMFElement condition = rootElement == null || condId == null || condId.length() == 0 ? null
				: rootElement.getElementById(condId);
		return condition == null ? condId : WebMLElementLabelProvider.INSTANCE.getText(condition);
	}
}
