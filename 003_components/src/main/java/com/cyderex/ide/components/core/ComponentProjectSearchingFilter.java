/*
 * Value object describing how to search for components projects: a project type plus an optional
 * set of referenced workspace projects. Instances are made through the two static of methods,
 * either from a type directly or by deriving the type from a requiring project. Equality and hash
 * code cover both fields, so equal filters can serve as map or cache keys.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;

public final class ComponentProjectSearchingFilter {

	/**
	 * May be null when built from a requiring project, since the value then comes from
	 * getSupportedType; the type-based factory rejects a null type.
	 */
	@Nullable
	public final ComponentsProjectType fType;

	/**
	 * Null when no array was passed, and then unequal in equals to a filter holding an empty set.
	 */
	@Nullable
	public final Set<IProject> referencedProjects;

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	private ComponentProjectSearchingFilter(IProject requiringProject, IProject[] referencedProjects) {
		super();
		Preconditions.checkNotNull(requiringProject);
		// Only the requiring project's type is kept; the project itself is not stored and does not
		// take part in equality.
		this.fType = ComponentsProjectType.getSupportedType(requiringProject);
		if (referencedProjects != null) {
			// The array is copied into an immutable set, so later changes to the caller's array do
			// not affect the filter, and duplicate entries collapse.
			this.referencedProjects = ImmutableSet.copyOf(referencedProjects);
		} else {
			this.referencedProjects = null;
		}
	}

	private ComponentProjectSearchingFilter(ComponentsProjectType type, IProject[] referencedProjects) {
		super();
		this.fType = Preconditions.checkNotNull(type);
		if (referencedProjects != null) {
			this.referencedProjects = ImmutableSet.copyOf(referencedProjects);
		} else {
			this.referencedProjects = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// ComponentProjectSearchingFilter methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ComponentProjectSearchingFilter) {
			ComponentProjectSearchingFilter other = (ComponentProjectSearchingFilter) obj;
			// Objects.equal treats two nulls as equal, so two filters with no type and no
			// referenced projects compare equal.
			return 	Objects.equal(this.fType, other.fType)
				&& 	Objects.equal(this.referencedProjects, other.referencedProjects);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal filters always share a hash.
		return Objects.hashCode(
			fType,
			referencedProjects);
	}

	////////////////////////////////////////////////////////////////////////////
	// Statics
	////////////////////////////////////////////////////////////////////////////

	@Nonnull
	public static ComponentProjectSearchingFilter of(
		@Nonnull IProject requiringProject,
		@Nullable IProject[] referencedProjects)
	{
		return new ComponentProjectSearchingFilter(requiringProject, referencedProjects);
	}

	@Nonnull
	public static ComponentProjectSearchingFilter of(
		@Nonnull ComponentsProjectType type,
		@Nullable IProject[] referencedProjects)
	{
		return new ComponentProjectSearchingFilter(type, referencedProjects);
	}

}
