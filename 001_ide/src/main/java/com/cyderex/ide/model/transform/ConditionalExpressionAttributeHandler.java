/*
 * Finds ID references in a conditional expression attribute by splitting its value at parentheses,
 * '=' and whitespace and reporting every remaining word except the logical keywords.
 */
package com.cyderex.ide.model.transform;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.ide.model.transform.SplitMatcher.Match;

import java.util.Set;

public final class ConditionalExpressionAttributeHandler extends AbstractRefNodeHandler {
    private static final SplitMatcher SPLITTER =
        SplitMatcher.onPattern("[()=\\s]").trimResults().omitEmptyStrings();
    private static final Set<String>  KEYWORDS =
        ImmutableSet.of("AND", "OR", "NOT", "IFNULLTRUE", "IFNULLFALSE");

    public ConditionalExpressionAttributeHandler() {
        super(IdType.ID);
    }

    @Override
    protected Iterable<Match> getRefValues(NodeContext node) {
        return SPLITTER.split(node.getValue());
    }

    @Override
    protected boolean isValidRefValue(NodeContext node, Match refValue) {
        // Case-sensitive: "(a = b) AND NOT c" yields a, b and c, while a lower-case "and" would
        // count as an ID.
        return !KEYWORDS.contains(refValue.get());
    }
}
