/*
 * Handles a manually ordered attribute whose value is split on whitespace into separate dirty
 * values, and supplies a splitter built once at class load. Its pattern has the same three parts
 * as the layout reference handler: start-anchored aggregate operator names, end-anchored Block,
 * First, Last, Next and Previous, and a class matching a parenthesis, a dot or a dollar sign.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.SplitMatcher;
import com.cyderex.ide.model.transform.SplitMatchers;

import java.util.List;
import java.util.Set;

final class ManualAttributeOrderSimpleAttributeHandler extends
		AbstractHeuristicsDirtyRefNodeHandler {

	private static final SplitMatcher SPLITTER;
	static {
		List<String> tempAllStrings = Lists.newArrayList();
		String tempString;

		Set<String> tempSet = Sets.newHashSet();
		tempSet.addAll(NavigationHelper.AGGREGATE_OP_SET);
		tempString = concatStringsForSplitter(tempSet);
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

		// Inside the character class the $ is a literal dollar sign, not an end anchor.
		tempAllStrings.add("[()\\.$]");

		tempString = Joiner.on('|').join(tempAllStrings);
		SPLITTER = SplitMatcher.onPattern(tempString).trimResults()
				.omitEmptyStrings();
	}

	ManualAttributeOrderSimpleAttributeHandler(
			IProjectConverterHandler projectConverterHandler, String attribute) {
		super(projectConverterHandler, attribute);
	}

	@Override
	protected SplitMatcher getSplitMatcher() {
		return SPLITTER;
	}

	@Override
	protected Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node) {
		// Unlike the layout and parameter binding handlers, the value is tokenised first, so "a b"
		// yields two dirty values.
		return SplitMatchers.WHITESPACE_SPLITTER.split(node.getValue());
	}
}
