package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one of several cards (composites with the same parent) at a time, through a stack layout
 * set on their parent. The first card is shown at the start.
 */
public class StackLayoutHelper {

	private final List<Composite> cards;
	private final StackLayout layout = new StackLayout();
	private final Composite parent;

	public StackLayoutHelper(Composite... cards) {
		if (cards == null || cards.length == 0) {
			throw new IllegalArgumentException("At least one card is needed");
		}
		this.cards = Arrays.asList(cards.clone());
		this.parent = cards[0].getParent();
		for (Composite card : cards) {
			if (card.getParent() != parent) {
				throw new IllegalArgumentException("All cards must have the same parent");
			}
		}
		parent.setLayout(layout);
		turnCard(0);
	}

	public List<Composite> getCards() {
		return cards;
	}

	public Composite getActiveCard() {
		return (Composite) layout.topControl;
	}

	public int getActiveCardIndex() {
		return cards.indexOf(layout.topControl);
	}

	public void turnCard(int index) {
		turnCard(cards.get(index));
	}

	/** Shows card on top and returns it. */
	public Composite turnCard(Composite card) {
		if (!cards.contains(card)) {
			throw new IllegalArgumentException("Not a card of this helper");
		}
		if (layout.topControl != card) {
			layout.topControl = card;
			if (!parent.isDisposed()) {
				parent.layout(true, true);
			}
		}
		return card;
	}

	/** Disposes the cards. */
	public void dispose() {
		for (Composite card : cards) {
			if (!card.isDisposed()) {
				card.dispose();
			}
		}
		layout.topControl = null;
	}
}
