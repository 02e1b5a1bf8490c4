/*
 * Base for handlers whose node value holds direct id references of one IdType, located by matches
 * that subclasses supply. getReferences keeps only the tokens that the node context lists as
 * available. computeValueForChangedReferences rewrites renamed references and deletes removed
 * ones.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.DefaultNodeHandler;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;

import java.util.Set;

abstract class AbstractRefNodeHandler extends DefaultNodeHandler {

	private final IdType idType;

	protected AbstractRefNodeHandler(IdType idType) {
		this.idType = Preconditions.checkNotNull(idType);
	}

	@Override
	public Set<Token> getReferences(NodeContext node) {
		Set<Token> result = Sets.newHashSet();
		for (SplitMatcher.Match match : getRefValues(node)) {
			if (!isValidRefValue(node, match))
				continue;
			Token token = Token.of(idType, match.get());
			if (node.getAvailableTokens().contains(token)) {
				result.add(token);
			}
		}
		return result;
	}

	@Override
	public String computeValueForChangedReferences(NodeContext node,
			TokenDelta delta) {
		String oldValue = node.getValue();
		StringBuilder newValue = new StringBuilder(oldValue);
		// offset tracks the shift caused by earlier edits. A deletion lowers it by the match
		// length: removing 'x1' at 3..5 sets offset to -2, so the next match at 6..8 is cut at
		// 4..6.
		int offset = 0;
		for (SplitMatcher.Match match : getRefValues(node)) {
			if (!isValidRefValue(node, match))
				continue;
			Token oldToken = Token.of(idType, match.get());
			int start = match.start();
			int end = match.end();
			// A rename is checked first, so a token listed as both changed and removed is renamed
			// rather than deleted.
			String changed = delta.getChanged().get(oldToken);
			if (changed != null) {
				newValue.delete(offset + start, offset + end);
				newValue.insert(offset + start, changed);
				offset += changed.length() - (end - start);
			} else if (delta.getRemoved().contains(oldToken)) {
				newValue.delete(offset + start, offset + end);
				offset -= (end - start);
			}
		}
		return newValue.toString();
	}

	protected abstract Iterable<SplitMatcher.Match> getRefValues(
			NodeContext node);

	protected boolean isValidRefValue(NodeContext node, SplitMatcher.Match refValue) {
		return true;
	}

}
