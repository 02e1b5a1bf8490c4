/*
 * Shows the default success port definition or the default error port definition of an action
 * definition, flags it as an error when it is missing, and jumps to it. The constructor picks
 * which of the two by comparing the attribute descriptor with two constants of
 * ActionDefinitionClipboardHandler. The resulting flag drives the tooltip, the port lookup, the
 * fallback image and the error message. refresh updates the hyperlink image and the error status
 * each time it runs, and createJumpAction targets the port through an id() expression.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public final class DefaultActionPortReferencePropertyItem extends
		SimpleElementReferencePropertyItem {
	private final Image fGenericImage;

	private final String fGenericErrorMessage;

	/**
	 * True for the default success port and false for the default error port; fixed at
	 * construction.
	 */
	private final boolean fSuccessPortFlag;

	@SuppressWarnings("deprecation")
	public DefaultActionPortReferencePropertyItem(
			IClipboardAttributeDescriptor attributeDescriptor,
			int externalEditorsCount) {
		super(attributeDescriptor.getAttributeName(), attributeDescriptor
				.getLabel(), externalEditorsCount);
		// Compared by identity, so only those two descriptor instances are accepted; any other
		// descriptor throws at construction.
		if (ActionDefinitionClipboardHandler.DEFAULT_SUCCESS_PORT_DEFINITION == attributeDescriptor) {
			fGenericImage = WebMLElementLabelProvider.INSTANCE
					.getGenericImage(ISuccessPortDefinition.class);
			fSuccessPortFlag = true;
		} else if (ActionDefinitionClipboardHandler.DEFAULT_ERROR_PORT_DEFINITION == attributeDescriptor) {
			fGenericImage = WebMLElementLabelProvider.INSTANCE
					.getGenericImage(IErrorPortDefinition.class);
			fSuccessPortFlag = false;
		} else {
			throw new RuntimeException("Unsupported attribute descriptor " //$NON-NLS-1$
					+ attributeDescriptor);
		}
		// The message is "Invalid or missing default " followed by the generic text of the chosen
		// port type.
		fGenericErrorMessage = "Invalid or missing default " //$NON-NLS-1$
				+ (fSuccessPortFlag ? WebMLElementLabelProvider
						.getGenericText(ISuccessPortDefinition.class)
						: WebMLElementLabelProvider
								.getGenericText(IErrorPortDefinition.class));
	}

	@Override
	protected String getJumpTooltip() {
		if (fSuccessPortFlag) {
			return "Go to Default Success Port Definition"; //$NON-NLS-1$
		} else {
			return "Go to Default Error Port Definition"; //$NON-NLS-1$
		}
	}

	private IActionPortDefinition getDefaultPortDefinition(
			IActionDefinition actionDefinition) {
		if (fSuccessPortFlag) {
			return actionDefinition.getDefaultSuccessPortDefinition();
		} else {
			return actionDefinition.getDefaultErrorPortDefinition();
		}
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// Checked before super.refresh, so a null model, or one that is not an action definition,
		// throws IllegalArgumentException.
		Preconditions.checkArgument(model instanceof IActionDefinition);
		IActionDefinition actionDefinition = (IActionDefinition) model;
		super.refresh(models, model, commonParent, data);
		String error;
		IActionPortDefinition defaultPortDefinition = getDefaultPortDefinition(actionDefinition);
		// A present port shows its own image and clears the error; a missing one falls back to the
		// generic image of the port type and reports the message.
		if (defaultPortDefinition != null) {
			setHyperlinkImage(0, WebMLElementLabelProvider.INSTANCE
					.getImage(defaultPortDefinition));
			error = null;
		} else {
			setHyperlinkImage(0, fGenericImage);
			error = fGenericErrorMessage;
		}
		// The error text colour marks a missing port; otherwise the control is drawn in the system
		// gray.
		if (!Strings.isNullOrEmpty(error)) {
			setErrorStatus(error);
			ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
	}

	@Override
	protected WebMLGoToWebModelElementAction createJumpAction(
			IWorkbenchPart part, IMFElement model) {
		IActionDefinition actionDefinition = (IActionDefinition) model;
		IActionPortDefinition defaultPortDefinition = getDefaultPortDefinition(actionDefinition);
		WebMLGoToWebModelElementAction action = new WebMLGoToWebModelElementAction(
				part, defaultPortDefinition) {

			// Without a port there is no jump. A non-null referencing element must be a port
			// definition, or checkArgument throws.
			protected boolean isAvailable(IMFElement referencingElement) {
				if (referencingElement != null) {
					Preconditions
							.checkArgument(referencingElement instanceof IActionPortDefinition);
					return true;
				} else {
					return false;
				}
			}

			// Example: a port with id p7 gives the expression id('p7'); an empty or missing id
			// gives null.
			protected String computeTargetXPath(IMFElement referencingElement) {
				if (referencingElement == null) {
					return null;
				} else {
					String portDefId = ((IActionPortDefinition) referencingElement)
							.valueOf("@id");
					if (Strings.isNullOrEmpty(portDefId)) {
						return null;
					} else {
						return "id('" + portDefId + "')";
					}
				}
			}
		};
		return action;
	}

}
