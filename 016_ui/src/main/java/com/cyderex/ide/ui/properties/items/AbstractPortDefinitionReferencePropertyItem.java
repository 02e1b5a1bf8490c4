/*
 * Edits a port definition reference's "definition" attribute through a read-only combo and adds a
 * link that jumps to the referenced definition. refresh asks the subclass for candidate
 * definitions. When the current definition is among them, the combo is disabled and offers no
 * choices. Otherwise, definitions already used by sibling events or ports of the parent action or
 * module are removed, the rest are sorted and offered, and the item shows an error in red.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.GoToPortDefinitionAction;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractPortDefinitionReferencePropertyItem<D extends IPortDefinition<?>, P extends IPortDefinitionReference<D, ?>>
		extends ComboPropertyItem {

	private final String fJumpTooltip;
	private final Image fJumpImage;

	AbstractPortDefinitionReferencePropertyItem(Class<? extends D> portDefinitionPublicType, int externalEditorsCount) {
		super("definition", WebMLElementLabelProvider.getGenericText(portDefinitionPublicType), //
				externalEditorsCount, false);
		// At least one external editor slot is required because slot 0 holds the jump link.
		Preconditions.checkArgument(externalEditorsCount >= 1);
		fJumpTooltip = "Go to " + WebMLElementLabelProvider.getGenericText(portDefinitionPublicType);
		fJumpImage = WebMLElementLabelProvider.INSTANCE.getGenericImage(portDefinitionPublicType);
	}

	protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
			int index) {
		// Slot 0 is the only one with a link; the other slots return null.
		if (index == 0) {
			ImageHyperlink jumpToElement = createImageHyperlink(parent, propSection, fJumpTooltip, fJumpImage,
					fJumpImage);
			jumpToElement.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						IMFElement model = propSection.getSingleModel();
						if (model == null) {
							return;
						}
						// The selected model must be a P; a wrong type throws ClassCastException,
						// which the catch below logs.
						@SuppressWarnings("unchecked")
						P port = (P) model;
						WebMLGoToWebModelElementAction action = new GoToPortDefinitionAction(propSection.getPart(),
								port);
						action.run();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			return jumpToElement;
		}
		return null;
	}

	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		@SuppressWarnings("unchecked")
		P portDefinitionReference = (P) model;
		String[] values;
		String[] labels;
		CCombo2 combo = (CCombo2) ctrl;
		combo.setEditable(false);
		List<D> availablePortDefinitions = computeAvailablePortDefinitions(portDefinitionReference);
		IPortDefinition<?> portDefinition = portDefinitionReference.getDefinition();
		// A definition found among the candidates counts as resolved, so nothing is offered and
		// the combo stays disabled.
		if (!availablePortDefinitions.contains(portDefinition)) {
			IGenericModuleDefinitionReference<? extends IGenericModuleDefinition<?>> parent = //
			portDefinitionReference.getParentGenericModuleDefinitionReference();
			// Every definition already referenced by an event of the parent action or a port of
			// the parent module is removed, so only unused ones are listed; any other parent kind
			// throws. This mutates the subclass's list, as does the sort below.
			if (parent != null) {
				if (parent instanceof IAction) {
					for (IActionEvent<?> event : ((IAction) parent).getEventList()) {
						availablePortDefinitions.remove(event.getDefinition());
					}
				} else if (parent instanceof IModule) {
					for (IPort<?> port : ((IModule) parent).getPortList()) {
						availablePortDefinitions.remove(port.getDefinition());
					}
				} else {
					throw new RuntimeException("Unexpected state " + parent);
				}
			}
			// Setting this to null forces the error branch below, even when getDefinition returned
			// an element that is not a candidate.
			portDefinition = null;
			List<String> valuesList = Lists.newArrayList();
			List<String> labelsList = Lists.newArrayList();
			Collections.sort(availablePortDefinitions, WebMLTreeChildrenComparator.INSTANCE);
			for (D apd : availablePortDefinitions) {
				valuesList.add(apd.valueOf("@id"));
				labelsList.add(WebMLElementLabelProvider.INSTANCE.getText(apd));
			}
			values = valuesList.toArray(new String[0]);
			labels = labelsList.toArray(new String[0]);
			combo.setEnabled(true);
		} else {
			values = labels = new String[0];
			combo.setEnabled(false);
		}
		// The label is the definition's text when resolved, else the raw id, else empty. Example:
		// an unresolved id "pd3" is shown as "pd3" in red with the error "Missing port
		// definition".
		String carrentLabel;
		String idRef = portDefinitionReference.getDefinitionIdRef();
		if (portDefinition != null) {
			carrentLabel = WebMLElementLabelProvider.INSTANCE.getText(portDefinition);
		} else if (!Strings.isNullOrEmpty(idRef)) {
			carrentLabel = idRef;
		} else {
			carrentLabel = "";
		}
		setItems(values, labels, carrentLabel, "", "");
		if (portDefinition != null) {
			setErrorStatus(null);
			combo.setTextForeground(combo.getForeground());
		} else {
			setErrorStatus("Missing port definition");
			combo.setTextForeground(ColorConstants.red);
		}
	}

	/**
	 * Must return a mutable list, because refresh removes and sorts entries in place.
	 */
	abstract List<D> computeAvailablePortDefinitions(P portDefinitionReference);

}
