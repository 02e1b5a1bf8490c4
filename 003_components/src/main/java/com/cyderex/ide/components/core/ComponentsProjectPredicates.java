/*
 * Builds Guava predicates over components projects. They match by exact name, by having a
 * workspace project, or by having a workspace project that belongs to a given set. name and
 * workspace return a new predicate on each call, while anyBundle returns one shared instance.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.eclipse.core.resources.IProject;

final class ComponentsProjectPredicates {
	/**
	 * Matches exactly the projects whose getWorkspaceProject is non-null.
	 */
	private enum AnyBundlePredicate implements Predicate<IComponentsProject> {
		INSTANCE;

		@Override
		public boolean apply(IComponentsProject input) {
			if (input.getWorkspaceProject() != null) {
				return true;
			}
			return false;
		}
	}

	private static final class NamePredicate implements Predicate<IComponentsProject> {
		private final String name;

		public NamePredicate(String name) {
			this.name = name;
		}

		@Override
		public boolean apply(IComponentsProject input) {
			// Exact, case-sensitive comparison against the name given to the factory.
			return name.equals(input.getName());
		}
	}

	private static final class WorkspacePredicate implements Predicate<IComponentsProject> {
		private Set<IProject> projects;

		public WorkspacePredicate(Iterable<IProject> projects) {
			Preconditions.checkNotNull(projects);
			// The projects are copied here, so later changes to the source iterable do not affect
			// matching, and a null element makes the copy throw.
			this.projects = ImmutableSet.copyOf(projects);
		}

		@Override
		public boolean apply(IComponentsProject input) {
			IProject project = input.getWorkspaceProject();
			// Projects without a workspace project return false whatever the set holds.
			if (project != null) {
				return projects.contains(project);
			}
			return false;
		}
	}

	private ComponentsProjectPredicates() {
	}

	public static Predicate<? super IComponentsProject> name(String name) {
		return new NamePredicate(name);
	}

	public static Predicate<? super IComponentsProject> anyBundle() {
		return AnyBundlePredicate.INSTANCE;
	}

	public static Predicate<? super IComponentsProject> workspace(Iterable<IProject> projects) {
		return new WorkspacePredicate(projects);
	}
}
