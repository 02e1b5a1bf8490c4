/*
 * Holds what one conversion found and rebuilds the text from it. getConvertedText turns each issue
 * that has a suggested resolution and a known span into a character-offset edit, then applies the
 * edits from the end of the text backwards. A tag resolution rewrites the start tag and, for a tag
 * with a body, its matching end tag; any other resolution replaces its whole span.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result of converting a script or template: the issues found, and the text with the
 * suggested resolutions applied.
 */
public final class Conversion {

	/** An issue found at a place of the original text. */
	public static final class Issue {
		private final IssueInfo info;
		private final Span span;
		private final Object subject;

		Issue(IssueInfo info, Span span, Object subject) {
			this.info = info;
			this.span = span;
			this.subject = subject;
		}

		public IssueInfo getInfo() {
			return info;
		}

		/** Where the issue is in the original text, or null when unknown. */
		public Span getSpan() {
			return span;
		}

		/** The node of code (ASTNode) or the Tag at issue. */
		public Object getSubject() {
			return subject;
		}
	}

	private final String originalText;
	private final List<Issue> issues;
	private final List<String> errors;

	Conversion(String originalText, List<Issue> issues, List<String> errors) {
		this.originalText = originalText;
		this.issues = ImmutableList.copyOf(issues);
		this.errors = ImmutableList.copyOf(errors);
	}

	public String getOriginalText() {
		return originalText;
	}

	public List<Issue> getIssues() {
		return issues;
	}

	/** Why parts of the text could not be read (they were not checked). */
	public List<String> getErrors() {
		return errors;
	}

	public boolean hasIssues() {
		return !issues.isEmpty();
	}

	private static final class Edit {
		final int start;
		final int end;
		final String text;

		Edit(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	/** The original text with the suggested resolution of each issue applied where its place is known. */
	public String getConvertedText() {
		int[] lineStarts = lineStarts(originalText);
		List<Edit> edits = Lists.newArrayList();
		for (Issue issue : issues) {
			if (!issue.info.getSuggestedResolution().isPresent() || issue.span == null) {
				continue;
			}
			ResolutionInfo resolution = issue.info.getSuggestedResolution().get();
			int start = offset(lineStarts, issue.span.getStart().getLine(), issue.span.getStart().getColumn());
			if (start < 0) {
				continue;
			}
			// A tag replaced by a tag gets up to two edits: the start tag up to its closing '>'
			// and, when the original has a body, its matching end tag. The body between them is
			// left untouched.
			if (issue.subject instanceof Tag && resolution.getReplacement() instanceof Tag) {
				Tag original = (Tag) issue.subject;
				Tag replacement = (Tag) resolution.getReplacement();
				int startEnd = startTagEnd(start);
				edits.add(new Edit(start, startEnd, replacement.toStartText()));
				if (original.getBody() != null) {
					int close = closingTag(original, startEnd);
					if (close >= 0) {
						edits.add(new Edit(close, close + original.toEndText().length(), replacement.toEndText()));
					}
				}
			} else if (!(issue.subject instanceof Tag)) {
				// A non-tag subject replaces the text of its whole span, and only when that span
				// is non-empty.
				int end = offset(lineStarts, issue.span.getEnd().getLine(), issue.span.getEnd().getColumn());
				if (end > start) {
					edits.add(new Edit(start, end, resolution.getReplacementText()));
				}
			}
		}
		// Sorting by start, latest first, keeps the offsets of the edits still to come valid as
		// each one is applied. limit drops any edit that reaches into text already replaced: with
		// edits 12-20 and 10-15, the first sets limit to 12, so the second, ending at 15, is
		// skipped.
		Collections.sort(edits, new Comparator<Edit>() {
			@Override
			public int compare(Edit a, Edit b) {
				return b.start - a.start;
			}
		});
		StringBuilder text = new StringBuilder(originalText);
		int limit = Integer.MAX_VALUE;
		for (Edit edit : edits) {
			if (edit.end <= limit) {
				text.replace(edit.start, edit.end, edit.text);
				limit = edit.start;
			}
		}
		return text.toString();
	}

	private int startTagEnd(int from) {
		// Scans from a start tag to just past its first '>' outside quotes, so <c:if test="a>b">
		// ends after its final '>' rather than inside the attribute.
		char quote = 0;
		for (int i = from; i < originalText.length(); i++) {
			char c = originalText.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i + 1;
			}
		}
		return 0;
	}

	private int closingTag(Tag tag, int from) {
		// Matches start, end and self-closing tags of this one prefix:name. Group 1 holds the '/'
		// of an end tag and group 2 the '/' of a self-closing tag. Nested start tags of the same
		// name raise depth and their end tags lower it, so the end tag returned at depth 0 is the
		// partner of the tag being converted; -1 means none follows.
		Pattern pattern = Pattern.compile("<(/?)" + Pattern.quote(tag.getPrefix() + ":" + tag.getName()) + "\\b(?:\"[^\"]*\"|'[^']*'|[^>\"'])*?(/?)>");
		Matcher m = pattern.matcher(originalText);
		int depth = 0;
		int index = from;
		while (m.find(index)) {
			index = m.end();
			if (!m.group(1).isEmpty()) {
				if (depth == 0) {
					return m.start();
				}
				depth--;
			} else if (m.group(2).isEmpty()) {
				depth++;
			}
		}
		return -1;
	}

	private static int[] lineStarts(String text) {
		// Builds zero-based offsets where lines begin: "ab\ncd" gives [0, 3].
		List<Integer> starts = Lists.newArrayList(0);
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				starts.add(i + 1);
			}
		}
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = starts.get(i);
		}
		return result;
	}

	private int offset(int[] lineStarts, int line, int column) {
		if (line < 0 || line >= lineStarts.length) {
			return -1;
		}
		int offset = lineStarts[line] + column;
		return offset <= originalText.length() ? offset : -1;
	}
}
