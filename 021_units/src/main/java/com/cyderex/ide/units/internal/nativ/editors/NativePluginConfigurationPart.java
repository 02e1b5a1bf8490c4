/*
 * Shows the details of the item selected on the native plugins page by switching a stack of three
 * cards: an empty card, an error card for a required plugin that cannot be resolved, and a details
 * card holding an info part and a requirement-condition part. setItem picks the card, hands the
 * selected RequiredNativePlugin, or null, to both child parts and then refreshes. doUpdate
 * forwards refreshes to the children only once their controls exist. fillContentPanel must run
 * before setItem, because the cards helper is created there.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.ide.units.internal.nativ.editors.ComponentNativePluginManager.RequiredNativePlugin;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class NativePluginConfigurationPart extends AbstractNativePluginPart {

	private StackLayoutHelper fCardsHelper;

	private Composite fEmptyCard;

	private Composite fErrorCard;

	private Composite fDetailsCard;

	private final NativePluginInfoPart fNativePluginInfoPart;

	private final NativePluginRequirementConditionPart fNativePluginRequirementConditionPart;

	/**
	 * The child parts are constructed here, but their controls are created only when
	 * createDetailsCard runs.
	 */
	NativePluginConfigurationPart(NativePluginsPage nativePluginPage) {
		super(nativePluginPage, "Plugin Configuration", false, true);
		fNativePluginInfoPart = new NativePluginInfoPart(nativePluginPage);
		fNativePluginRequirementConditionPart = new NativePluginRequirementConditionPart(
				nativePluginPage);
	}

	@Override
	void fillContentPanel(Composite parent, FormToolkit toolkit) {
		final Composite contentPanel = new Composite(parent, SWT.NONE);
		contentPanel.setBackground(contentPanel.getParent().getBackground());
		contentPanel.setFont(contentPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(contentPanel);
		GridLayoutFactory.fillDefaults().applyTo(contentPanel);

		// The cards are created and stored in their fields as arguments are evaluated, and the
		// stack starts on the empty card.
		fCardsHelper = new StackLayoutHelper(fEmptyCard = createEmptyCard(contentPanel),
				fErrorCard = createErrorCard(contentPanel), fDetailsCard = createDetailsCard(contentPanel, toolkit));
		fCardsHelper.turnCard(fEmptyCard);
	}

	private static Composite createEmptyCard(Composite parent) {
		final Composite card = new Composite(parent, SWT.NONE);
		card.setBackground(card.getParent().getBackground());
		card.setFont(card.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(card);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(card);
		return card;
	}

	private static Composite createErrorCard(Composite parent) {
		final Composite card = new Composite(parent, SWT.NONE);
		card.setBackground(card.getParent().getBackground());
		card.setFont(card.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(card);
		GridLayoutFactory.fillDefaults().spacing(0, 0)
				.extendedMargins(6, 6, 4, 0).applyTo(card);

		final Label label = new Label(card, SWT.NONE);
		label.setBackground(label.getParent().getBackground());
		GridDataFactory.fillDefaults().applyTo(label);
		label.setText("The required native plugin is not available");
		return card;
	}

	/**
	 * Holds the info part above the requirement-condition part, with 12 px of vertical spacing
	 * between them.
	 */
	private Composite createDetailsCard(Composite parent, FormToolkit toolkit) {
		final Composite card = new Composite(parent, SWT.NONE);
		card.setBackground(card.getParent().getBackground());
		card.setFont(card.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(card);
		GridLayoutFactory.fillDefaults().spacing(0, 12).applyTo(card);

		fNativePluginInfoPart.createControl(card, toolkit);
		fNativePluginRequirementConditionPart.createControl(card, toolkit);
		return card;
	}

	@Override
	void applyLayout(Composite controlPanel) {
		GridLayoutFactory.fillDefaults().spacing(0, 0)
				.extendedMargins(3, 6, 12, 11).applyTo(controlPanel);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(controlPanel);
	}

	/**
	 * Each disposal has its own try so that one failure does not stop the rest; the cards helper
	 * is still null if fillContentPanel never ran.
	 */
	@Override
	void doDispose() {
		try {
			fNativePluginInfoPart.dispose();
		} catch (Exception e) {
			Logs.logError(e, null);
		}
		try {
			fNativePluginRequirementConditionPart.dispose();
		} catch (Exception e) {
			Logs.logError(e, null);
		}
		try {
			if (fCardsHelper != null) {
				fCardsHelper.dispose();
			}
		} catch (Exception e) {
			Logs.logError(e, null);
		}
	}

	@Override
	void doUpdate() {
		// Updating a child before its control exists would touch widgets not yet created, so the
		// readiness checks come first.
		if (fNativePluginInfoPart.isControlReady()) {
			fNativePluginInfoPart.update();
		}
		if (fNativePluginRequirementConditionPart.isControlReady()) {
			fNativePluginRequirementConditionPart.update();
		}
	}

	/**
	 * An unavailable required item shows the error card; an available one shows the details card;
	 * anything else, such as a separator, an available-plugin item or null, shows the empty card
	 * and hides the panel. The finally block refreshes on every path, including the early returns.
	 */
	void setItem(NativePluginItem item) {
		checkState();
		try {
			// a real item
			if (item instanceof NativePluginItem.RequiredNativePluginItem) {
				final NativePluginItem.RequiredNativePluginItem requiredNativePluginItem = (NativePluginItem.RequiredNativePluginItem) item;
				if (!requiredNativePluginItem.isAvailable()) {
					fCardsHelper.turnCard(fErrorCard);
					// Both children are cleared so that they stop showing the previously selected
					// plugin.
					fNativePluginInfoPart.show(null);
					fNativePluginRequirementConditionPart.show(null);
					getControlPanel().setVisible(true);
					return;
				}

				final RequiredNativePlugin requiredNativePlugin = //
						requiredNativePluginItem.getRequiredNativePlugin();
				fNativePluginInfoPart.show(requiredNativePlugin);
				fNativePluginRequirementConditionPart.show(requiredNativePlugin);
				fCardsHelper.turnCard(fDetailsCard);
				getControlPanel().setVisible(true);
				return;
			}

			// a separator or null
			fCardsHelper.turnCard(fEmptyCard);
			getControlPanel().setVisible(false);
			fNativePluginInfoPart.show(null);
			fNativePluginRequirementConditionPart.show(null);
		} finally {
			update();
		}
	}

	/**
	 * Only the requirement-condition part holds elements that can carry markers, so the request
	 * goes straight to it.
	 */
	public void selectAndReveal(Element element, IMarker marker) {
		fNativePluginRequirementConditionPart.selectAndReveal(element, marker);
	}

}
