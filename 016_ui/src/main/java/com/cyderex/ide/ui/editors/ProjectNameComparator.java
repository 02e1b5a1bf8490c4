/*
 * Orders projects by their string form, ignoring case. Appending each project to a StringBuilder
 * calls its toString, and turns a null project into the text "null".
 */
package com.cyderex.ide.ui.editors;

import java.util.Comparator;

import org.eclipse.core.resources.IProject;

class ProjectNameComparator implements Comparator<IProject> {

	final ProjectEditorEnterpriseStructurePart._FixSubProjectReference reference;

	ProjectNameComparator(ProjectEditorEnterpriseStructurePart._FixSubProjectReference reference) {
		this.reference = reference;
	}

	@Override
	public int compare(IProject o1, IProject o2) {
		return new StringBuilder().append(o1).toString().compareToIgnoreCase(new StringBuilder().append(o2).toString());
	}
}
