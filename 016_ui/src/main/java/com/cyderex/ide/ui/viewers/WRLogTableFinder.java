package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The search of the log table: a text (plain, ignoring case, or a regular expression) looked for
 * in all the columns, with buttons for the next and the previous hit.
 */
public final class WRLogTableFinder {

	/** What to look for, where, and in which direction. */
	public static final class LogTableSearchPattern {

		public final String text;

		public final boolean regex;

		public final Set<LogColumn> patternLogColumns;

		public final boolean nextDirection;

		private final Pattern pattern;

		public LogTableSearchPattern(String text, boolean regex, Set<LogColumn> patternLogColumns, boolean nextDirection) {
			this.text = StringUtils.defaultString(text);
			this.regex = regex;
			this.patternLogColumns = Collections.unmodifiableSet(patternLogColumns.isEmpty()
					? EnumSet.noneOf(LogColumn.class) : EnumSet.copyOf(patternLogColumns));
			this.nextDirection = nextDirection;
			Pattern p;
			try {
				p = Pattern.compile(regex ? this.text : Pattern.quote(this.text), Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				p = Pattern.compile(Pattern.quote(this.text), Pattern.CASE_INSENSITIVE);
			}
			pattern = p;
		}

		public boolean hasBlankText() {
			return StringUtils.isBlank(text);
		}

		/**
		 * Whether the text is found in one of the columns of the event; each model id is matched
		 * as "[id]", the way the log writes it.
		 */
		public boolean match(LogEvent logEvent) {
			for (LogColumn column : patternLogColumns) {
				if (column == LogColumn.MODEL) {
					for (String id : logEvent.getModelIds()) {
						if (pattern.matcher("[" + id + "]").find()) {
							return true;
						}
					}
					continue;
				}
				String value = column.getText(logEvent);
				if (value != null && pattern.matcher(value).find()) {
					return true;
				}
			}
			return false;
		}

		/** The same search, whatever its direction. */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LogTableSearchPattern)) {
				return false;
			}
			LogTableSearchPattern other = (LogTableSearchPattern) obj;
			return text.equals(other.text) && regex == other.regex
					&& ObjectUtils.equals(patternLogColumns, other.patternLogColumns);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}
	}

	/** Told the search to run. */
	public interface IFindListener {

		void find(LogTableSearchPattern pattern);
	}

	private final Text text;

	private final Button regexButton;

	WRLogTableFinder(Composite parent, final IFindListener listener) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		text = new Text(composite, SWT.BORDER | SWT.SEARCH);
		text.setMessage("Find");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		regexButton = new Button(composite, SWT.CHECK);
		regexButton.setText("Regex");
		final Button previousButton = new Button(composite, SWT.PUSH);
		previousButton.setText("Previous");
		final Button nextButton = new Button(composite, SWT.PUSH);
		nextButton.setText("Next");
		SelectionAdapter findListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listener.find(new LogTableSearchPattern(text.getText(), regexButton.getSelection(),
						EnumSet.allOf(LogColumn.class), e.widget != previousButton));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		text.addSelectionListener(findListener);
		previousButton.addSelectionListener(findListener);
		nextButton.addSelectionListener(findListener);
	}

	/** Shows the text looked for, and whether it is a regular expression, as the search uses them. */
	void setText(String newText, boolean regex) {
		if (!text.isDisposed()) {
			text.setText(StringUtils.defaultString(newText));
			regexButton.setSelection(regex);
		}
	}
}
