/*
 * Eclipse search query for style nodes within one project. It keeps an unmodifiable view of the
 * chosen nodes, a flag for including inherited values and a content provider, and runs
 * StyleSearchQueryEngine to fill a lazily created StyleSearchResult. Its result label is built
 * once, at construction, from the nodes' generic labels.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider.Node;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class StyleSearchQuery implements ISearchQuery {

	private final String resultLabel;
	private final Set<Node> nodes;
	public final IProject project;
	private ISearchResult searchResult;
	public final SearchStylesContentProvider searchStylesContentProvider;
	public final boolean includeInheritedValues;

	public StyleSearchQuery(Set<Node> nodes, IProject project, boolean includeInheritedValues,
			SearchStylesContentProvider searchStylesContentProvider) {
		super();
		this.project = project;
		// A null node set fails here with a NullPointerException, before any wrapping or label
		// work.
		Preconditions.checkNotNull(nodes);
		// This is only an unmodifiable view, so later changes the caller makes to the passed set
		// still show through.
		this.nodes = Collections.unmodifiableSet(nodes);
		this.includeInheritedValues = includeInheritedValues;
		this.searchStylesContentProvider = searchStylesContentProvider;
		// The label is computed once; an empty node set gives an empty label.
		this.resultLabel = Strings.nullToEmpty(computeResultLabel(nodes));
	}

	private static String computeResultLabel(Set<Node> nodes) {
		// The set drops repeated generic labels before sorting, so nodes labelled Button, Link,
		// Button give Button, Link.
		final Set<String> set = Sets.newHashSet();
		for (Node node : nodes) {
			set.add(node.getGenericNodeLabel());
		}
		List<String> list = Lists.newArrayList(set);
		Collections.sort(list);
		return StringUtils.join(list, ", ");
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
		return "Styles Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// The result is created on first request and reused for reruns, without synchronization.
		if (this.searchResult == null)
			this.searchResult = new StyleSearchResult(this);
		return this.searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new StyleSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// A CoreException from the engine becomes the returned status; other exceptions
			// propagate.
			return e.getStatus();
		}
	}

	public final Set<Node> getNodes() {
		return nodes;
	}

	/**
	 * @deprecated Use {@link #project} directly as field, since it is read-only
	 *             (final)
	 */
	@Deprecated
	public IProject getProject() {
		return project;
	}

	public String getResultLabel() {
		// Labels longer than 75 characters are shortened with an ellipsis each time they are read,
		// while the stored label stays whole.
		return StringUtils.abbreviate(resultLabel, 75);
	}
}
