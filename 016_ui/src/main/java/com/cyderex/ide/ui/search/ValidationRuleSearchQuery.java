/*
 * Holds one search over a fixed set of rule names in one project. The names are sorted and made
 * read-only when the query is built. The search view calls run, which hands the query to
 * ValidationRuleSearchQueryEngine. The result object is made on the first getSearchResult and
 * returned again on every later call, so reruns of the same query share it.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Finds the uses of validation rules in one project's model: a use is an element under VRules
 * whose tag is the rule's name. ValidationRuleSearchQueryEngine fills a ValidationRuleSearchResult.
 */
public class ValidationRuleSearchQuery implements ISearchQuery {

	private final Set<String> validationRuleTags;
	private final IProject project;
	private ISearchResult searchResult;

	public ValidationRuleSearchQuery(Collection<IValidationRule> validationRules, IProject project) {
		// A TreeSet sorts the names and drops duplicates: two rules both named "X" give one tag.
		// With natural ordering, a rule whose name is null makes add throw a NullPointerException.
		Set<String> tags = new TreeSet<String>();
		for (IValidationRule rule : validationRules) {
			tags.add(rule.getName());
		}
		// Wrapped read-only so callers of getValidationRuleTags cannot change what is searched.
		this.validationRuleTags = Collections.unmodifiableSet(tags);
		this.project = project;
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return "Validation Rules Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		if (searchResult == null) {
			searchResult = new ValidationRuleSearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			// A CoreException from the engine becomes the returned status instead of escaping; an
			// OperationCanceledException still propagates.
			new ValidationRuleSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public IProject getProject() {
		return project;
	}

	/** The names of the searched rules (sorted). */
	public Set<String> getValidationRuleTags() {
		return validationRuleTags;
	}

	/** The searched rules' names joined, cut to 75 characters. */
	public String getResultLabel() {
		List<String> values = new ArrayList<String>(validationRuleTags);
		// abbreviate keeps strings of up to 75 characters as they are; a longer join becomes its
		// first 72 characters followed by "...".
		return StringUtils.abbreviate(StringUtils.join(values, ", "), 75);
	}
}
