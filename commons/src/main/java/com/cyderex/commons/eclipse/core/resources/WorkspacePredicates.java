package com.cyderex.commons.eclipse.core.resources;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

import com.google.common.base.Predicate;

public final class WorkspacePredicates {

	private WorkspacePredicates() {
	}

	/** Matches the resources whose project is open and has the nature. */
	public static <T extends IResource> Predicate<T> hasNature(final String natureId) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T resource) {
				return resource != null && ProjectNatures.hasNature(resource.getProject(), natureId);
			}

			@Override
			public String toString() {
				return "hasNature(" + natureId + ")";
			}
		};
	}

	/** Matches the resources with exactly that name. */
	public static Predicate<IResource> hasName(final String name) {
		return new Predicate<IResource>() {
			@Override
			public boolean apply(IResource resource) {
				return resource != null && resource.getName().equals(name);
			}
		};
	}

	/** Matches the workspace files. */
	public static Predicate<Object> isFile() {
		return new Predicate<Object>() {
			@Override
			public boolean apply(Object object) {
				return object instanceof IFile;
			}
		};
	}
}
