/*
 * A variable that scripts can use, with its type, description, image and the members proposed
 * after "name.". addMethodProposal skips nulls, and getMethodProposals returns a read-only view of
 * that list. compareTo orders variables by name, ignoring case.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A variable a script may use: its name, type, description and image.
 */
public class VariableProposal implements Comparable<VariableProposal> {

	private final String name;

	private final String type;

	private final String description;

	private final Image image;

	/**
	 * Filled only through addMethodProposal, which drops null entries.
	 */
	private final List<MethodProposal> methodProposals = new ArrayList<MethodProposal>();

	public VariableProposal(String name, String type, String description, Image image) {
		this.name = name;
		this.type = type;
		this.description = description;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public Image getImage() {
		return image;
	}

	/** Adds a member (method or field) proposed after "name.". */
	public void addMethodProposal(MethodProposal proposal) {
		if (proposal != null) {
			methodProposals.add(proposal);
		}
	}

	public List<MethodProposal> getMethodProposals() {
		// The view is read-only but live, so members added later appear in lists handed out
		// earlier.
		return Collections.unmodifiableList(methodProposals);
	}

	/** By name, ignoring case. */
	@Override
	public int compareTo(VariableProposal o) {
		// String.valueOf makes a null name compare as the text "null"; "alpha" sorts before "Beta"
		// because case is ignored.
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(o.name));
	}

	@Override
	public String toString() {
		return name + " : " + type;
	}
}
