package com.cyderex.commons.mf.ui.editors.script.assistant;

/**
 * A function a script may call: its signature ("name(args)"), return type, description and
 * modifiers (java.lang.reflect.Modifier flags).
 */
public class MethodProposal {

	private final String signature;

	private final String returnType;

	private final String description;

	private final int modifiers;

	public MethodProposal(String signature, String returnType, String description, int modifiers) {
		this.signature = signature;
		this.returnType = returnType;
		this.description = description;
		this.modifiers = modifiers;
	}

	public String getSignature() {
		return signature;
	}

	/** The name before the parenthesis. */
	public String getName() {
		int p = signature.indexOf('(');
		return p < 0 ? signature : signature.substring(0, p);
	}

	public String getReturnType() {
		return returnType;
	}

	public String getDescription() {
		return description;
	}

	public int getModifiers() {
		return modifiers;
	}

	@Override
	public String toString() {
		return signature + " : " + returnType;
	}
}
