/*
 * Handles a layout reference attribute by treating the whole attribute value as one dirty value
 * and supplying a splitter built once at class load. The pattern joins, with '|', an alternative
 * anchored at the start for the aggregate operator names from NavigationHelper, an alternative
 * anchored at the end for Block, First, Last, Next and Previous, and a class matching a
 * parenthesis, a dot or a dollar sign.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.SplitMatcher;
import com.cyderex.ide.model.transform.WholeMatch;

import java.util.List;
import java.util.Set;

final class LayoutReferenceAttributesHandler extends
		AbstractHeuristicsDirtyRefNodeHandler {

	private static final SplitMatcher SPLITTER;
	static {
		List<String> tempAllStrings = Lists.newArrayList();
		String tempString;

		Set<String> tempSet = Sets.newHashSet();
		tempSet.addAll(NavigationHelper.AGGREGATE_OP_SET);
		tempString = concatStringsForSplitter(tempSet);
		// Only a non-empty concatenation becomes an alternative, so an empty set adds nothing to
		// the joined pattern.
		if (tempString.length() > 0) {
			tempAllStrings.add("^(?:" + tempString + ")");
		}

		tempSet = Sets.newHashSet();
		tempString = concatStringsForSplitter(tempSet);
		if (tempString.length() > 0) {
			tempAllStrings.add(tempString);
		}

		tempSet = Sets.newHashSet();
		tempSet.add("Block");
		tempSet.add("First");
		tempSet.add("Last");
		tempSet.add("Next");
		tempSet.add("Previous");
		tempString = concatStringsForSplitter(tempSet);
		if (tempString.length() > 0) {
			tempAllStrings.add("(?:" + tempString + ")$");
		}

		tempAllStrings.add("[()\\.$]");

		tempString = Joiner.on('|').join(tempAllStrings);
		SPLITTER = SplitMatcher.onPattern(tempString).trimResults()
				.omitEmptyStrings();
	}

	LayoutReferenceAttributesHandler(
			IProjectConverterHandler projectConverterHandler, String attribute) {
		super(projectConverterHandler, attribute);
	}

	@Override
	protected SplitMatcher getSplitMatcher() {
		return SPLITTER;
	}

	@Override
	protected Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node) {
		// The value is wrapped as a single WholeMatch rather than split into tokens first.
		return ImmutableList.of(WholeMatch.of(node.getValue()));
	}
}
