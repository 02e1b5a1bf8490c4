/*
 * Handles a parameter binding attribute: the whole value is one dirty value, and getSplitMatcher
 * supplies a splitter built once at class load. Its pattern starts with aggregate operator names
 * plus source, target and map( anchored at the value's start, then data[]., data. and .output.
 * anywhere, then suffixes such as Array, Checked, .key, .sortCriteria and _codes anchored at the
 * end, and finally a class matching a closing parenthesis, an underscore, a dot or a dollar sign.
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

final class ParameterBindingAttributesHandler extends
		AbstractHeuristicsDirtyRefNodeHandler {

	private static final SplitMatcher SPLITTER;
	static {
		List<String> tempAllStrings = Lists.newArrayList();
		String tempString;

		Set<String> tempSet = Sets.newHashSet();
		tempSet.addAll(NavigationHelper.AGGREGATE_OP_SET);
		tempSet.add("source");
		tempSet.add("target");
		tempSet.add("map(");
		tempString = concatStringsForSplitter(tempSet);
		if (tempString.length() > 0) {
			tempAllStrings.add("^(?:" + tempString + ")");
		}

		tempSet = Sets.newHashSet();
		tempSet.add("data[].");
		tempSet.add("data.");
		tempSet.add(".output.");
		tempString = concatStringsForSplitter(tempSet);
		if (tempString.length() > 0) {
			tempAllStrings.add(tempString);
		}

		tempSet = Sets.newHashSet();
		tempSet.add("Array");
		tempSet.add("Checked");
		tempSet.add(".input");
		tempSet.add(".key");
		tempSet.add(".endpointURL");
		tempSet.add("_codes");
		tempSet.add(".blockFactor");
		tempSet.add(".blockWindow");
		tempSet.add(".sortAttribute");
		tempSet.add(".sortCriteria");
		tempSet.add("Key");
		tempSet.add("Checked0");
		tempSet.add("Checked1");

		tempString = concatStringsForSplitter(tempSet);
		if (tempString.length() > 0) {
			tempAllStrings.add("(?:" + tempString + ")$");
		}

		// Unlike the two layout-style handlers, this class splits on an underscore and leaves out
		// the opening parenthesis.
		tempAllStrings.add("[)_\\.$]");

		tempString = Joiner.on('|').join(tempAllStrings);
		SPLITTER = SplitMatcher.onPattern(tempString).trimResults()
				.omitEmptyStrings();
	}

	ParameterBindingAttributesHandler(
			IProjectConverterHandler projectConverterHandler, String attribute) {
		super(projectConverterHandler, attribute);
	}

	@Override
	protected SplitMatcher getSplitMatcher() {
		return SPLITTER;
	}

	@Override
	protected Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node) {
		// The attribute value is not tokenised; the single WholeMatch covers all of it.
		return ImmutableList.of(WholeMatch.of(node.getValue()));
	}
}
