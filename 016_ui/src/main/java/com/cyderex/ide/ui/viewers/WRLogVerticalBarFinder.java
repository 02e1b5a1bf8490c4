/*
 * Draws a narrow strip beside a log table that marks where search hits fall among the events
 * currently shown, and lets a click on a mark select that event. updateVerticalBar maps each found
 * event to its index in the shown list and requests a redraw. paintControl scales those indices to
 * the strip's height, snaps them to TAG_HEIGHT-pixel slots and records which event owns each slot.
 * The mouse handlers look up the slot under the pointer in that record to select, show a tooltip
 * and switch to a hand cursor, so nothing responds until a paint has filled it.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

final class WRLogVerticalBarFinder extends MouseAdapter implements PaintListener, MouseTrackListener, MouseMoveListener {

	private static final int BAR_WIDTH = 12;
	
	/**
	 * Height of each mark and also the slot size for hit testing, since every pixel y maps to slot
	 * y / TAG_HEIGHT.
	 */
	private static final int TAG_HEIGHT = 5;
	
	private static final Color TAB_FOREGROUND_COLOR = new Color(null, 150, 48, 252);

	private static final Color TAB_BACKGROUND_COLOR = new Color(null, 212, 180, 243);

	/**
	 * Creates the strip as a child of parent, BAR_WIDTH pixels wide and filling vertically, and
	 * returns a finder already listening to it.
	 */
	public static final WRLogVerticalBarFinder build(Composite parent, WRLogTablePart tablePart) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setFont(bar.getParent().getFont());
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(bar);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gridData.widthHint = BAR_WIDTH;
		bar.setLayoutData(gridData);
		return new WRLogVerticalBarFinder(bar, tablePart);
	}
	
	/**
	 * Keys are indices into the table's shown events, filled by updateVerticalBar.
	 */
	private final Map<Integer, LogEvent> vericalBarTagModelPositions = new HashMap<Integer, LogEvent>();	
	
	/**
	 * Keys are slot indices, rebuilt on every paint; when several events land in one slot, the
	 * first one iterated keeps it.
	 */
	private final Map<Integer, LogEvent> vericalBarTagViewPositions = new HashMap<Integer, LogEvent>();	
	
	/**
	 * Size of the shown list at the last update; zero or less turns off painting, clicks and
	 * tooltips.
	 */
	private int shownEventsCount;
	
	private final Composite bar;
	
	private final WRLogTablePart tablePart;
	
	private WRLogVerticalBarFinder(Composite bar, WRLogTablePart tablePart) {
		super();
		this.tablePart = tablePart;
		this.bar = bar;
		this.bar.addPaintListener(this);
		this.bar.addMouseListener(this);
		this.bar.addMouseMoveListener(this);
		this.bar.addMouseTrackListener(this);
	}
	
	Composite getBar() {
		return bar;
	}
	
	@Override
	public void paintControl(PaintEvent e) {
		try {
			if(shownEventsCount<=0)
				return;
			// Each visible scroll bar takes another 20 pixels from the usable height.
			boolean scrollBars[] = tablePart.hasVisibileScrollBars();
			GC gc = e.gc;
			gc.setLineWidth(1);
			gc.setForeground(TAB_FOREGROUND_COLOR);
			gc.setBackground(TAB_BACKGROUND_COLOR);
			
			int height = bar.getClientArea().height;
			
			// Keeps the last mark inside the strip, since a mark at the bottom still needs
			// TAG_HEIGHT pixels.
			height -= TAG_HEIGHT;
			
			// Width minus one because drawRectangle paints one pixel beyond the given width, so
			// the outline stays inside the client area.
			Rectangle rect = new Rectangle(0, 0, bar.getClientArea().width - 1, TAG_HEIGHT);
			
			// reserve room at the edges of the bar
			height -= 20;
			
			if (scrollBars[1])
				height -= 20;

			if (scrollBars[0])
				height -= 20;

			// ricalcolo posizioni
			vericalBarTagViewPositions.clear();
			for(Map.Entry<Integer, LogEvent> entry : vericalBarTagModelPositions.entrySet()) { 
				int pos = entry.getKey();
				LogEvent logEvent = entry.getValue();
				// For example, a bar 400 high with no scroll bars leaves 375. Event 10 of 100 gives
				// 20 + 3750 / 100 = 57, which is slot 11 and is drawn at 55.
				int y0 = 20 + pos * height / shownEventsCount;
				int y = toPositionIndex(y0); // conversione in indice
				// A later event in an occupied slot is still drawn but cannot be clicked or
				// hovered.
				if(!vericalBarTagViewPositions.containsKey(y)) {
					vericalBarTagViewPositions.put(y, logEvent);
				}
				// The mark is drawn at the slot's top, not at y0, so what is drawn lines up with
				// what mouseDown and computeToolTipText look up.
				rect.y = fromPositionIndex(y);
				gc.fillRectangle(rect);
				gc.drawRectangle(rect);
			}
		} catch (Throwable exception) {
			// Failures are logged rather than thrown into the SWT event loop.
			logError(exception);
		}
	}
	
	private static final int fromPositionIndex(int y) {
		return y*TAG_HEIGHT;
	}

	private static final int toPositionIndex(int y) {
		return y/TAG_HEIGHT;
	}
	
	/** MouseAdapter **/

	@Override
	public void mouseDown(MouseEvent e) {
		try {
			if(shownEventsCount<=0)
				return;
			int y0 = e.y;
			// Uses the same slot mapping as painting, so a click anywhere in a mark's 5-pixel band
			// hits it.
			int y = toPositionIndex(y0);
			LogEvent logEvent = vericalBarTagViewPositions.get(y);
			if(logEvent==null)
				return;
			tablePart.selectLogEvent(logEvent.id);
		} catch (Throwable exception) {
			logError(exception);
		}
	}
	
	/** MouseTrackListener **/
	
	@Override
	public void mouseEnter(MouseEvent e) {
		resetToolTipAndCursor();
	}

	@Override
	public void mouseExit(MouseEvent e) {
		resetToolTipAndCursor();
	}

	@Override
	public void mouseHover(MouseEvent e) {
	}

	/**
	 * Clears the cursor on the whole shell because mouseMove sets it there, so entering or leaving
	 * the strip restores the default.
	 */
	private void resetToolTipAndCursor() {
		try {
			Shell shell = bar.getShell();
			shell.setCursor(null);
			bar.setToolTipText(null);
		} catch (Throwable exception) {
			logError(exception);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseMove(MouseEvent e) {
		try {
			String oldToolTip = StringUtils.defaultString(bar.getToolTipText());
			String newToolTip = StringUtils.defaultString(computeToolTipText(e.y));
			
			Shell shell = bar.getShell();
			Cursor newCursor = null;
			// The hand cursor appears only over a mark, that is where a tooltip text exists.
			if(!StringUtils.isBlank(newToolTip)) {
				newCursor = shell.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
			}		
			shell.setCursor(newCursor);		
			
			// defaultString turns null into "", so moving between two empty spots does not reset
			// the tooltip.
			if(oldToolTip.equals(newToolTip))
				return;
			
			bar.setToolTipText(newToolTip);
		} catch (Throwable exception) {
			logError(exception);
		}
	}
	
	private String computeToolTipText(int y0) {
		try {
			if(shownEventsCount<=0)
				return null;
			int y = toPositionIndex(y0);
			LogEvent logEvent = vericalBarTagViewPositions.get(y);
			if(logEvent==null)
				return null;
			// The tooltip shows the event's id text.
			return logEvent.idAsString;
		} catch (Throwable exception) {
			logError(exception);
			return null;
		}
	}
	
	/**
	 * Aggiorna la barra laterale che indica eventi cercati e visualizzati dal filtro
	 */
	void updateVerticalBar() {
		try {
			// Both maps are cleared first, so old marks disappear even when the bar is disposed or
			// there is no search.
			vericalBarTagModelPositions.clear();
			vericalBarTagViewPositions.clear();
			if(bar==null||bar.isDisposed())
				return;
			WRLogTablePart.SearchLogEventResult searchResult = tablePart.getSearchResult();
			// Without a search result the count stays zero and the redraw paints no marks.
			shownEventsCount = 0;
			if (searchResult != null) {
				Set<LogEvent> foundLogEvents = searchResult.foundLogEvents;
				List<LogEvent> shownLogEvents = tablePart.getShownLogEvents();
				shownEventsCount = shownLogEvents.size();
				for (LogEvent logEvent : foundLogEvents) {
					// indexOf relies on equals and yields the first matching index; a found event
					// missing from the shown list is logged and gets no mark.
					int position = shownLogEvents.indexOf(logEvent);
					if (position >= 0) {
						vericalBarTagModelPositions.put(position, logEvent);
					} else {
						logError(new RuntimeException(LogEvent.class.getSimpleName()
								+ " " + logEvent + " not found"));
					}
				}
			}
			// Triggers paintControl, which rebuilds the slot map from the new positions.
			bar.redraw();
		} catch (Throwable exception) {
			logError(exception);
		}
	}

	private static void logError(Throwable exception) {
		Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
	}
}
