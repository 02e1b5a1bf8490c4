/*
 * Describes a workspace project taking part in an enterprise project: its name, the resolved
 * IProject, the required nature, and optionally either a surrounding element name or a parent
 * XPath, never both. Subclasses call the protected constructor, which fails fast unless the
 * project is accessible and has the nature. Equality compares the project, the nature and the two
 * optional fields within one concrete class.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;

import org.eclipse.core.resources.IProject;

public abstract class TargetEnterpriseSubProjectInfo {

	public final IProject project;
	public final String projectName;
	public final String natureId;
	public final String surroundingElementName;
	public final String parentXPath;

	private String asString;

	protected TargetEnterpriseSubProjectInfo(String projectName,
			String natureId, String surroundingElement, String parent) {
		this.projectName = projectName;
		Preconditions.checkState(!Strings.isNullOrEmpty(projectName));
		this.project = Workspaces.getRoot().getProject(projectName);
		this.natureId = natureId;
		// Empty strings are stored as null, so equals and toString treat "" and null alike.
		this.surroundingElementName = Strings.emptyToNull(surroundingElement);
		this.parentXPath = Strings.emptyToNull(parent);

		// Checks
		Preconditions.checkNotNull(project);
		Preconditions.checkArgument(project.isAccessible());
		Preconditions.checkArgument(
				ProjectNatures.hasNature(project, natureId),
				"Invalid nature %s for project %s", natureId, project);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
		// Checked on the raw arguments: at most one of the surrounding element and the parent may
		// be non-empty.
		Preconditions.checkState(Strings.isNullOrEmpty(surroundingElement)
				|| Strings.isNullOrEmpty(parent));
	}

	@Override
	public int hashCode() {
		// Hashes by concrete class only, so all instances of one subclass share a hash; this stays
		// consistent with equals, which also requires the same class.
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj.getClass() != getClass()) {
			return false;
		}

		final TargetEnterpriseSubProjectInfo other = (TargetEnterpriseSubProjectInfo) obj;
		if (!this.project.equals(other.project)) {
			return false;
		}
		if (!this.natureId.equals(other.natureId)) {
			return false;
		}
		if (!Objects.equal(this.surroundingElementName,
				other.surroundingElementName)) {
			return false;
		}
		if (!Objects.equal(this.parentXPath, other.parentXPath)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Built once and cached; every field it reads is final, so the text cannot go stale.
		if (asString == null) {
			asString = new StringBuilder()
					.append("TargetSubProjectInfo{")
					.append(project)
					.append(" - ")
					.append(natureId)
					.append(surroundingElementName != null ? " surrounding "
							+ surroundingElementName : "")
					.append(parentXPath != null ? " under " + parentXPath : "")
					.append("}")
					.toString();
		}
		if (asString == null) {
			this.asString = super.toString();
		}
		return asString;
	}
}
