/*
 * Runnable that recomputes the content provider's shown log events and stores the result back in
 * that provider's shownLogEvents field.
 */
package com.cyderex.ide.ui.viewers;

class ShownLogEventsUpdater implements Runnable {
	
	final AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider;

	ShownLogEventsUpdater(AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}
	
	@Override
	public void run() {
		contentProvider.shownLogEvents = contentProvider.computeShownLogEvents();
	}
}
