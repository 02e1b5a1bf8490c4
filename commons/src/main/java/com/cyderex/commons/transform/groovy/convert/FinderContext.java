package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import java.util.List;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Where the finders report the issues they find in the code being converted.
 */
public final class FinderContext {

	private final List<Conversion.Issue> issues;
	private final Position base;
	private final Position end;

	/** end: where the end tag of the tag being visited is, or null. */
	FinderContext(List<Conversion.Issue> issues, Position base, Position end) {
		this.issues = issues;
		this.base = base;
		this.end = end;
	}

	/** The span of a node of code that starts at the base position of this context. */
	Span spanOf(ASTNode node) {
		if (node.getLineNumber() < 1) {
			return null;
		}
		Position start = place(node.getLineNumber(), node.getColumnNumber());
		Position end = node.getLastLineNumber() < 1 ? start : place(node.getLastLineNumber(), node.getLastColumnNumber());
		return new Span(start, end);
	}

	private Position place(int line, int column) {
		if (line == 1) {
			return new Position(-1, base.getLine(), base.getColumn() + column - 1);
		}
		return new Position(-1, base.getLine() + line - 1, column - 1);
	}

	public void addIssue(ASTNode node, IssueInfo issue) {
		issues.add(new Conversion.Issue(issue, spanOf(node), node));
	}

	public void addIssue(Tag tag, IssueInfo issue) {
		issues.add(new Conversion.Issue(issue, tag.getSpan(), tag));
	}

	/**
	 * Reports the issue that fits how the tag is written: standalone, or with a body (the open
	 * issue at the start tag and the close issue at the end tag).
	 */
	public void addIssue(Tag tag, IssueInfo standalone, IssueInfo open, IssueInfo close) {
		if (tag.getBody() == null) {
			if (standalone != null) {
				addIssue(tag, standalone);
			}
		} else {
			if (open != null) {
				addIssue(tag, open);
			}
			if (close != null) {
				issues.add(new Conversion.Issue(close, end != null ? new Span(end, 1) : tag.getSpan(), tag));
			}
		}
	}
}
