/*
 * Checks the log table search on events parsed from a small log4j text. The id search is a regular
 * expression limited to the model column. The plain search is literal text over every column,
 * including the lines that follow an event.
 */
package com.cyderex.ide.ui.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.Log4jParser;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.ide.ui.viewers.WRLogTableFinder.LogTableSearchPattern;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.io.StringReader;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * "Search in Log" looks for an element's id among the model ids of the runtime log
 * events (the pattern SearchInLogAction builds), and the log table's search.
 */
public class WRLogTableFinderTest {

	private static List<LogEvent> parse() throws Exception {
		String log = "2026-01-02 10:00:00,000 INFO  [main] com.x.Page:12 [s1] [abc.x] - page computed\n"
				+ "2026-01-02 10:00:01,000 ERROR [main] com.x.Unit:7 [s1] [abcd] - unit failed\n"
				+ "\tat com.x.Unit.run\n"
				+ "2026-01-02 10:00:02,000 DEBUG [main] com.x.Unit:8 [s2] [page1 abc] - done\n";
		// The tab-indented stack line has no timestamp, so it joins the second event instead of
		// starting a fourth; the size check below relies on this.
		return Log4jParser.parse(new StringReader(log));
	}

	@Test
	public void searchInLogMatchesTheIdAndItsSubIdsOnly() throws Exception {
		List<LogEvent> events = parse();
		assertEquals(3, events.size());
		// The regex needs "[abc" followed by "." or "]". The first event's "[abc.x]" matches and
		// the second's "[abcd]" does not; the third lists abc after page1 and is still expected to
		// match.
		LogTableSearchPattern pattern = new LogTableSearchPattern("\\[abc[.\\]]", true,
				Collections.singleton(LogColumn.MODEL), true);
		assertTrue(pattern.match(events.get(0)));
		assertFalse(pattern.match(events.get(1)));
		assertTrue(pattern.match(events.get(2)));
	}

	@Test
	public void plainSearchIgnoresCaseAndLooksAtTheFollowingLines() throws Exception {
		List<LogEvent> events = parse();
		LogTableSearchPattern pattern = new LogTableSearchPattern("UNIT.RUN", false, EnumSet.allOf(LogColumn.class), true);
		assertFalse(pattern.match(events.get(0)));
		// This matches only through the continuation line com.x.Unit.run, since the first line of
		// the second event has no "unit.run".
		assertTrue(pattern.match(events.get(1)));
		// "." is no wildcard in a plain search
		assertFalse(new LogTableSearchPattern("page.computed", false, EnumSet.allOf(LogColumn.class), true).match(events.get(0)));
		// Text made only of whitespace counts as blank.
		assertTrue(new LogTableSearchPattern(" ", false, EnumSet.of(LogColumn.MESSAGE), true).hasBlankText());
	}
}
