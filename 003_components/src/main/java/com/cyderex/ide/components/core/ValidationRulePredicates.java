/*
 * Static factories for Guava predicates that filter IValidationRule instances: by exact name, by
 * having a bundle entry, or by lying in a workspace folder of a given set of projects.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

final class ValidationRulePredicates {

    private ValidationRulePredicates() {

    }

    /**
     * apply calls name.equals, so a rule whose name is null never matches.
     */
    public static Predicate<? super IValidationRule> name(String name) {
        return new NamePredicate(name);
    }

    public static Predicate<? super IValidationRule> anyBundle() {
        return AnyBundlePredicate.INSTANCE;
    }

    public static Predicate<? super IValidationRule> workspace(Iterable<IProject> projects) {
        return new WorkspacePredicate(projects);
    }

    /**
     * Stateless, so a single enum instance is shared.
     */
    private enum AnyBundlePredicate implements Predicate<IValidationRule> {
        INSTANCE;
        @Override
        public boolean apply(IValidationRule input) {
            // Matches exactly the rules whose getBundleEntry() is non-null.
            if (input.getBundleEntry() != null) {
                return true;
            }
            return false;
        }
    }

    private static final class NamePredicate implements Predicate<IValidationRule> {
        private final String name;

        public NamePredicate(String name) {
            this.name = name;
        }

        @Override
        public boolean apply(IValidationRule input) {
            return name.equals(input.getName());
        }
    }

    private static final class WorkspacePredicate implements Predicate<IValidationRule> {
        private Set<IProject> projects;

        /**
         * A null argument throws NullPointerException. The projects are copied into an
         * ImmutableSet, so later changes to the iterable do not affect the predicate.
         */
        public WorkspacePredicate(Iterable<IProject> projects) {
            Preconditions.checkNotNull(projects);
            this.projects = ImmutableSet.copyOf(projects);
        }

        @Override
        public boolean apply(IValidationRule input) {
            IFolder folder = input.getWorkspaceFolder();
            // Rules without a workspace folder never match. The others match when that folder's
            // project is in the set.
            if (folder != null) {
                return projects.contains(folder.getProject());
            }
            return false;
        }
    }
}
