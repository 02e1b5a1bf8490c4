/*
 * Base handler for attributes whose values contain id references embedded in free text, found by
 * heuristics rather than by exact value. Subclasses supply the dirty substrings of a value and a
 * SplitMatcher. getReferences reports every available id token found inside those substrings.
 * computeValueForChangedReferences rewrites each substring when ids are renamed or removed. For
 * each substring it tries an exact token lookup, then the splitter's pieces, then a scan for ids
 * contained inside each piece, and splices replacements back in by tracking a running length
 * offset.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.StringFunctions;
import com.cyderex.commons.dom4j.transform.DefaultNodeHandler;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.NodeContext.TokenMatch;
import com.cyderex.commons.dom4j.transform.ReferenceType;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.IdType;
import com.cyderex.ide.model.transform.SplitMatcher;
import com.cyderex.ide.model.transform.SplitMatcher.Match;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

abstract class AbstractHeuristicsDirtyRefNodeHandler extends DefaultNodeHandler
{
	private final IProjectConverterHandler fProjectConverterHandler;
	final String fAttributeName;
	
	// MF-LEGACY-DEBUG
	final Set<String> missingValues = Sets.newHashSet();
	
	AbstractHeuristicsDirtyRefNodeHandler(
			final @Nullable IProjectConverterHandler projectConverterHandler,
			final String attributeName)
	{
		fProjectConverterHandler = projectConverterHandler;
		fAttributeName = attributeName;
	}
	
	@Override
	public Set<Token> getReferences(final NodeContext node)
	{
		// The set removes duplicates when the same id appears in several dirty values.
		Set<Token> result = Sets.newHashSet();
		
		for (Match match : getDirtyValues(node))
		{
			if (!isValidDirtyValue(node, match))
				continue;
			
			String dirtyValue = match.get();

			// A token that ends just before a '#' is dropped. In "page1#x", a match of "page1"
			// ends at index 5, where the '#' sits, so it is skipped.
			for (TokenMatch tokenMatch : node.findAvailableTokens(IdType.ID, dirtyValue))
			{
				// Make sure that the final '#' is not matched:
				// discard tokens immediately followed by '#'
				if (tokenMatch.getEndIndex() < dirtyValue.length() && dirtyValue.charAt(tokenMatch.getEndIndex()) == '#')
					continue;
	
				result.add(tokenMatch.getToken());
			}
		}			
		
		return result;
	}

	@Override
	public ReferenceType getReferencesType(final NodeContext node)
	{
		return ReferenceType.INDICATIVE;
	}

	@Override
	public int getReferenceChangeDelay(final NodeContext node)
	{
		return 1;
	}

	@Override
	public String computeValueForChangedReferences(
			final NodeContext node,
			final TokenDelta delta)
	{
		// Splices are made on a copy of the whole value, and offset records how far earlier
		// replacements have shifted later positions. For value "a b", replacing "a" at [0,1) with
		// "xyz" adds 2, so a later match at [2,3) is edited at [4,5). This relies on
		// getDirtyValues yielding non-overlapping matches in ascending order.
		String oldValue = node.getValue();
		StringBuilder newValue = new StringBuilder(oldValue);
		int offset = 0;
		
		for (Match match : getDirtyValues(node))
		{
			if (!isValidDirtyValue(node, match))
				continue;
			
			String oldDirtyValue = match.get();
			int start = match.start();
			int end = match.end();
			String newDirtyValue = computeUpdatedDirtyValue(oldDirtyValue, node, delta);
			
			// Substrings that did not change are left in place, and the offset stays unchanged.
			if(! oldDirtyValue.equals(newDirtyValue))
			{
				newValue.delete(offset + start, offset + end);
				newValue.insert(offset + start, newDirtyValue);
				offset += newDirtyValue.length() - (end - start);
			}
		}
		
		return newValue.toString();
	}

	private String computeUpdatedDirtyValue(
			String oldValue,
			NodeContext node, 
			TokenDelta delta)
	{
		// Perform simple exact matching first...
		String exactNewValue = delta.getChanged().get(Token.of(IdType.ID, oldValue));
		if (exactNewValue != null)
			return exactNewValue;
		
		// ...then split/match the strings to find more idrefs.
		StringBuilder newValue = new StringBuilder(oldValue);
		int offset = 0;
		
		// Offsets work as in computeValueForChangedReferences but are relative to this substring
		// only.
		for (Match match : getSplitMatcher().split(oldValue))
		{
			Token oldToken = Token.of(IdType.ID, match.get());
			int start = match.start();
			int end = match.end();
			String changed = delta.getChanged().get(oldToken);
			
			if (changed != null)
			{
				newValue.delete(offset + start, offset + end);
				newValue.insert(offset + start, changed);
				offset += changed.length() - (end - start);
			}
			else if (delta.getRemoved().contains(oldToken))
			{
				// if a token is deleted, then remove it
				newValue.delete(offset + start, offset + end);
				// Deleting a piece shortens the string, so the offset drops by the piece's length.
				offset -= (end - start);
			}
			else
			{
				// try 'contained' idrefs without regexps
				String replacedValue = findAndReplaceChangedIds(oldToken.getValue(), node, delta);
				// A reference comparison is enough here: findAndReplaceChangedIds returns the very
				// same instance only when it found no tokens, and otherwise builds a new string
				// even if its content is equal.
				if (replacedValue != oldToken.getValue()) // something was changed inside
				{
					newValue.delete(offset + start, offset + end);
					newValue.insert(offset + start, replacedValue);
					offset += replacedValue.length() - (end - start);
				}
				// MF-LEGACY-DEBUG
				else if (MFDebugHelper.ENABLED && !node.getAvailableTokens().contains(oldToken))
				{
					final String oldTokenValue = oldToken.getValue();

					if (missingValues != null)
					{
						missingValues.add(oldTokenValue);

						if ("".equals("xxx"))
							fProjectConverterHandler.logWarning("Missing regexp token " + oldToken +
									" in " + node.getParentQName().getQualifiedName() +
									"@" + node.getQName().getQualifiedName() +
									"=\"" + oldValue + "\"", 
									null);
					}
				}
			}
		}
		
		return newValue.toString();
	}

	private String findAndReplaceChangedIds(String oldValue, NodeContext node,
			TokenDelta delta) {
		
		// First find all changed ids...
		List<TokenMatch> separateMatches = Lists.newArrayList();
		for (TokenMatch tokenMatch : node.findAvailableTokens(IdType.ID, oldValue))
		{
			// Make sure that the final '#' is not matched:
			// discard tokens immediately followed by '#'
			if (tokenMatch.getEndIndex() < oldValue.length() && oldValue.charAt(tokenMatch.getEndIndex()) == '#')
				continue;

			// Only the last kept match is compared, so of two overlapping matches the later one
			// wins. For "ab" at [0,2) followed by "bc" at [1,3), "ab" is dropped.
			if (!separateMatches.isEmpty()
					&& separateMatches.get(separateMatches.size() - 1).getEndIndex() > tokenMatch
							.getBeginIndex())
				// this overlaps the last TokenMatch: discard the last one
				separateMatches.remove(separateMatches.size() - 1);
			separateMatches.add(tokenMatch);
		}

		// With no matches, the original instance is returned, which the caller's reference check
		// depends on.
		if (separateMatches.isEmpty())
			return oldValue;

		// Then replace or remove them in the original string
		StringBuilder newValue = new StringBuilder(oldValue);
		int offset = 0;

		for (TokenMatch tokenMatch : separateMatches) {
			Token oldToken = tokenMatch.getToken();
			int start = tokenMatch.getBeginIndex();
			int end = tokenMatch.getEndIndex();
			String changed = delta.getChanged().get(oldToken);

			if (changed != null) {
				newValue.delete(offset + start, offset + end);
				newValue.insert(offset + start, changed);
				offset += changed.length() - (end - start);
			} else if (delta.getRemoved().contains(oldToken)) {
				// if a token is deleted, then remove it
				newValue.delete(offset + start, offset + end);
				offset -= (end - start);
			}
		}

		return newValue.toString();
	}
	
	/**
	 * Splits a dirty substring into pieces that are each looked up as a whole id.
	 */
	protected abstract SplitMatcher getSplitMatcher();
	
	/**
	 * Must yield matches positioned inside the node value, in ascending and non-overlapping order,
	 * for the offset arithmetic above to hold.
	 */
	protected abstract Iterable<Match> getDirtyValues(final NodeContext node);
	
	/**
	 * Hook for skipping some dirty values in both lookup and rewriting; the default accepts every
	 * value.
	 */
	protected boolean isValidDirtyValue(
			final NodeContext node,
			final Match dirtyValue)
	{
		return true;
	}
	
	/**
	 * Builds a regex alternation of literal strings, longest first, so that a longer alternative
	 * wins over its own prefix. For example, {"ab","abc"} gives "\Qabc\E|\Qab\E".
	 */
	protected static final String concatStringsForSplitter(Set<String> strings)
	{
		List<String> list = Lists.newArrayList(strings);
		list.remove(""); // we don't want empty strings in the regex else we add "empty alternative" which can make e.g. "a" match "a" or ""
		Collections.sort(list, Ordering.natural().reverse().onResultOf(StringFunctions.length()));
		StringBuilder sb = new StringBuilder();
		for (String str : list)
		{
			if (sb.length() > 0)
				sb.append('|');
			sb.append(Pattern.quote(str));
		}
		
		return sb.toString();
	}
}
