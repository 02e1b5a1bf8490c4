package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jParser.LogEvent;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

/**
 * A date bound of the log table (the first or the last time shown): a check box turning it on and
 * the date and time. Events outside the bound are hidden while it is on.
 */
public final class WRLogTableDateFilter {

	private final Button enabledButton;

	private final DateTime date;

	private final DateTime time;

	private final Runnable changeListener;

	WRLogTableDateFilter(Composite parent, String label, Runnable changeListener) {
		this.changeListener = changeListener;
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		enabledButton = new Button(composite, SWT.CHECK);
		enabledButton.setText(label);
		date = new DateTime(composite, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN);
		time = new DateTime(composite, SWT.TIME | SWT.MEDIUM);
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
				WRLogTableDateFilter.this.changeListener.run();
			}
		};
		enabledButton.addSelectionListener(listener);
		date.addSelectionListener(listener);
		time.addSelectionListener(listener);
		updateEnablement();
	}

	private void updateEnablement() {
		date.setEnabled(enabledButton.getSelection());
		time.setEnabled(enabledButton.getSelection());
	}

	/** Sets the bound (null keeps the shown one) and turns it on or off; the table is refreshed. */
	public void setDate(Date newDate, boolean enabled) {
		if (newDate != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(newDate);
			date.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			time.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		}
		enabledButton.setSelection(enabled);
		updateEnablement();
		changeListener.run();
	}

	/** The bound, null while it is off. */
	public Date getDate() {
		if (enabledButton.isDisposed() || !enabledButton.getSelection()) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(),
				time.getSeconds());
		return calendar.getTime();
	}

	/**
	 * Whether the event lies on the shown side of the bound (at or after it for the first time, at
	 * or before the end of its second for the last one). Events without a readable time pass.
	 */
	boolean accept(LogEvent logEvent, boolean starting) {
		Date bound = getDate();
		Date eventDate = bound == null ? null : logEvent.getTimeStampDate();
		if (eventDate == null) {
			return true;
		}
		return starting ? !eventDate.before(bound) : eventDate.getTime() < bound.getTime() + 1000;
	}
}
