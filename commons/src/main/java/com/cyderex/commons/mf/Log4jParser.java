package com.cyderex.commons.mf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * Reads the log of a generated application (RTX.log). Each event starts with a line of the layout
 * {@code %d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c:%L [%X{session}] [%X{modelIds}] - %m} (model ids
 * space separated); the lines that follow, up to the next event, belong to it (e.g. a stack
 * trace).
 */
public final class Log4jParser {

	/** The model ids the runtime uses for events that concern no element. */
	public enum SpecialModelId {
		QUARTZ("quartz"), MODEL("model"), I18N("i18n");

		public final String id;

		private SpecialModelId(String id) {
			this.id = id;
		}
	}

	public static final Set<String> SPECIAL_MODEL_IDS;
	static {
		Set<String> ids = new HashSet<String>();
		for (SpecialModelId id : SpecialModelId.values()) {
			ids.add(id.id);
		}
		SPECIAL_MODEL_IDS = Collections.unmodifiableSet(ids);
	}

	private static final Pattern EVENT_LINE = Pattern.compile(
			"^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) +(\\w+) +\\[([^\\]]*)\\] +(\\S*?):(\\d+|\\?) +\\[([^\\]]*)\\] +\\[([^\\]]*)\\] - (.*)$");

	private static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

	/** An event of the log. */
	public static final class LogEvent {
		public final int id;
		public final String idAsString;
		private final String timeStamp;
		private final Level level;
		private final String threadName;
		private final String categoryName;
		private final int lineNumber;
		private final String sessionId;
		private final List<String> modelIds;
		private final String message;
		private final List<String> otherLines = new ArrayList<String>();
		private final String firstLine;

		LogEvent(int id, String firstLine, Matcher m) {
			this.id = id;
			this.idAsString = Integer.toString(id);
			this.firstLine = firstLine;
			this.timeStamp = m.group(1);
			this.level = Level.toLevel(m.group(2), Level.INFO);
			this.threadName = m.group(3);
			this.categoryName = m.group(4);
			this.lineNumber = "?".equals(m.group(5)) ? -1 : Integer.parseInt(m.group(5));
			this.sessionId = m.group(6).trim();
			String ids = m.group(7).trim();
			this.modelIds = ids.length() == 0 ? Collections.<String>emptyList()
					: Collections.unmodifiableList(Arrays.asList(ids.split("\\s+")));
			this.message = m.group(8);
		}

		public String getTimeStampAsString() {
			return timeStamp;
		}

		public Date getTimeStampDate() {
			try {
				return new SimpleDateFormat(TIME_STAMP_FORMAT).parse(timeStamp);
			} catch (ParseException e) {
				return null;
			}
		}

		public Level getLevel() {
			return level;
		}

		public String getThreadName() {
			return threadName;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getSessionId() {
			return sessionId;
		}

		public List<String> getModelIds() {
			return modelIds;
		}

		public String getModelIdsAsString() {
			StringBuilder sb = new StringBuilder();
			for (String id : modelIds) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(id);
			}
			return sb.toString();
		}

		/** The message of the first line. */
		public String getMessage() {
			return message;
		}

		/** The message with the lines that follow it. */
		public String getFullMessage() {
			StringBuilder sb = new StringBuilder(message);
			for (String line : otherLines) {
				sb.append('\n').append(line);
			}
			return sb.toString();
		}

		public List<String> getOtherLines() {
			return Collections.unmodifiableList(otherLines);
		}

		/** The text of the event as in the log. */
		public String getOriginalText() {
			StringBuilder sb = new StringBuilder(firstLine);
			for (String line : otherLines) {
				sb.append('\n').append(line);
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return getOriginalText();
		}
	}

	private Log4jParser() {
	}

	/**
	 * The events of a log, numbered from 1; lines before the first event are skipped.
	 */
	public static List<LogEvent> parse(Reader log) throws IOException {
		List<LogEvent> events = new ArrayList<LogEvent>();
		BufferedReader reader = new BufferedReader(log);
		LogEvent current = null;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			Matcher m = EVENT_LINE.matcher(line);
			if (m.matches()) {
				current = new LogEvent(events.size() + 1, line, m);
				events.add(current);
			} else if (current != null) {
				current.otherLines.add(line);
			}
		}
		return events;
	}
}
