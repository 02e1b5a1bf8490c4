package com.cyderex.ide.model.transform;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.eclipse.core.resources.IProject;

/**
 * Matches the "id" attributes of the elements that may be shared with other projects
 * ({@code external}) or of those that may not, in the project of the document being transformed.
 */
public class WebIdAttributeFilter extends IdAttributeFilter {

	private final boolean external;
	private final InputRegistry inputRegistry;

	public WebIdAttributeFilter(boolean external, @Nonnull InputRegistry inputRegistry) {
		this.external = external;
		this.inputRegistry = inputRegistry;
	}

	@Override
	public boolean matches(Node node) {
		if (!super.matches(node)) {
			return false;
		}
		IProject project = inputRegistry.getInputByDocument(node.getDocument()).getProject();
		return mayBeShared((Attribute) node, project) == external;
	}

	/**
	 * Whether the element holding the id may be shared: every element of an enterprise or data
	 * model project may.
	 */
	protected boolean mayBeShared(@Nonnull Attribute attribute, @Nonnull IProject project) {
		return ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature");
	}

	@Override
	public String toString() {
		return (external ? "Shared" : "Local") + " id attributes";
	}
}
