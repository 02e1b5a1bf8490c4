/*
 * Finds ID references in a derivation query by splitting it at comparison and arithmetic
 * operators, parentheses, pipes, dots and whitespace. Any scheme prefix up to the first '::' is
 * skipped, and quoted strings, plain numbers, query keywords and names introduced with 'as' are
 * not reported. Example: "s::Order.lines as l where l.qty > 2" yields Order, lines and qty.
 */
package com.cyderex.ide.model.transform;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.ide.model.transform.SplitMatcher.Match;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class DerivationQueryAttributeHandler extends AbstractRefNodeHandler {
    private static final String            SCHEME_SEPARTOR     = "::";
    private static final SplitMatcher      SPLITTER            = SplitMatcher
        .onPattern(">=|<=|!=|<|>|=|\\+|-|\\*|/|[()\\|\\.\\s]").trimResults()
        .omitEmptyStrings();
    private static final String            STRING_QUOTE        = "'";
    private static final Pattern           NUMBER_PATTERN      = Pattern
        .compile("^\\d+(?:\\.\\d+)?$");
    private static final String            ALIAS_KEYWORD       = "as";
    private static final Set<String>       KEYWORDS            = ImmutableSet.of("Self", "where",
        "and", "or",
        "not", "is", "begins", "ends", "contains", "with", "null", "count", "sum", "avg", "max",
        "min");

    public DerivationQueryAttributeHandler() {
        super(IdType.ID);
    }

    @Override
    protected Iterable<Match> getRefValues(NodeContext node) {
        String expression = node.getValue();
        int offset = 0;
        int index = expression.indexOf(SCHEME_SEPARTOR);
        // Only the first '::' counts; the position just past it becomes the offset that each
        // reported match carries.
        if (index >= 0) {
            offset = index + SCHEME_SEPARTOR.length();
        }
        List<Match> refValues = Lists.newArrayList();
        Set<String> aliases = Sets.newHashSet();
        boolean inStringLiteral = false;
        boolean aliasExpected = false;
        for (Match match : SPLITTER.split(expression.substring(offset))) {
            String atom = match.get();
            // Whitespace splits a quoted string into several atoms, so an atom starting with a
            // quote opens the literal and atoms are skipped until one ends with a quote: "'big
            // box'" gives "'big" and "box'", and both are skipped.
            if (inStringLiteral || atom.startsWith(STRING_QUOTE)) {
                inStringLiteral = !atom.endsWith(STRING_QUOTE);
                continue;
            } else if (NUMBER_PATTERN.matcher(atom).matches()) {
                continue;
            }
            // The atom right after 'as' is an alias and is excluded from then on; a use of the
            // same name earlier in the query has already been reported.
            if (aliasExpected) {
                aliases.add(atom);
                aliasExpected = false;
            } else if (ALIAS_KEYWORD.equals(atom)) {
                aliasExpected = true;
            } else if (!KEYWORDS.contains(atom) && !aliases.contains(atom)) {
                refValues.add(OffsetMatch.of(match, offset));
            }
        }
        return refValues;
    }
}
