package com.cyderex.commons.mf.ui.editors.script.helpers;

import java.util.Objects;

/**
 * What a script is for: a scope (e.g. the plug-in or the model part, "rtx", "layout") and a kind
 * within it (e.g. "component", "vrule"); proposals are filtered by it.
 */
public final class ScriptKind {

	public static final ScriptKind GENERIC = new ScriptKind("generic", "generic");

	private final String scope;

	private final String kind;

	private ScriptKind(String scope, String kind) {
		this.scope = scope;
		this.kind = kind;
	}

	public static ScriptKind of(String scope, String kind) {
		return new ScriptKind(scope == null ? "" : scope, kind == null ? "" : kind);
	}

	public String getScope() {
		return scope;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ScriptKind && ((ScriptKind) obj).scope.equals(scope) && ((ScriptKind) obj).kind.equals(kind);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, kind);
	}

	@Override
	public String toString() {
		return scope + "." + kind;
	}
}
