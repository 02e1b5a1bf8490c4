/*
 * Shows a single hyperlink-style link whose text comes from computeLinkText for the current model
 * node. Clicking an anchor in the link calls anchorPressed with the anchor's text and the current
 * node. Anything thrown there is logged rather than propagated. fillPanel must create the widget
 * exactly once, and before any refresh, since setCurrentNode writes to the link.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

abstract class AnchorLinkSpecialPagePart<T extends SpecialPagePart.ISpecialPageInput> extends
		SpecialPagePart<T> {

	private Link link; // Widget
	private T currentNode; // Model

	AnchorLinkSpecialPagePart(SpecialPagePartFactory.Type type, GrSysViewPageConfiguration conf) {
		super(type, conf);
	}

	@Override
	void fillPanel(Composite panel) {
		Preconditions.checkState(link == null, "Widget already created");
		link = new Link(panel, SWT.NONE);
		link.setText("");
		link.setBackground(panel.getBackground());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(link);
		link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// currentNode is read at click time, so the latest refreshed node is used
					// rather than the one present when the listener was added.
					anchorPressed(event.text, currentNode);

				} catch (Throwable t) {
					Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin
							.getDefault().getBundle());
				}
			}
		});
	}

	abstract void anchorPressed(String text, T node) throws Throwable;

	abstract String computeLinkText(T node);

	@Override
	void doRefresh(T node) {
		setCurrentNode(node);
	}

	private void setCurrentNode(T node) {
		// The text is recomputed only for a new node or when the link is still empty; a null
		// computed text becomes empty and is recomputed on every refresh.
		if (!Strings.isNullOrEmpty(link.getText()) && currentNode == node) {
			// Already set
			return;
		}
		currentNode = node;
		link.setText(Strings.nullToEmpty(computeLinkText(node)));
	}

}
