package com.cyderex.commons.startup.commons.dialogs;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/** Shows one of several cards, children of one parent, at a time (the parent gets a StackLayout). */
public final class StackLayoutHelper {

	private final Composite[] cards;
	private final StackLayout stackLayout = new StackLayout();

	/** The first card shows. */
	public StackLayoutHelper(Composite[] cards) {
		if (cards.length == 0) {
			throw new IllegalArgumentException("No cards");
		}
		this.cards = cards.clone();
		cards[0].getParent().setLayout(stackLayout);
		turnCard(0);
	}

	public void turnCard(int index) {
		turnCard(cards[index]);
	}

	public void turnCard(Composite card) {
		stackLayout.topControl = card;
		card.getParent().layout(true, true);
	}
}
