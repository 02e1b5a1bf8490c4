/*
 * Immutable record of what the common dialogs show, made by the nested Builder and read by
 * DialogSupport and the dialogs when the shell and button bar are created. The constructor copies
 * the builder's values, wraps its button array in an unmodifiable list and settles the default
 * button, so later Builder calls do not affect a configuration already built. getButtonLabel maps
 * each standard id to its JFace label.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * What a common dialog shows besides its own area: the shell title, the title and message of
 * the area, and the buttons (ids of {@link IDialogConstants}, in order) with the default one.
 */
public class DialogConfiguration {

	private final String dialogTitle;
	private final String areaTitle;
	private final String areaMessage;
	private final List<Integer> buttons;
	private final int defaultButton;

	protected DialogConfiguration(Builder builder) {
		this.dialogTitle = builder.dialogTitle;
		this.areaTitle = builder.areaTitle;
		this.areaMessage = builder.areaMessage;
		this.buttons = Collections.unmodifiableList(Arrays.asList(builder.buttons));
		// An explicit default wins even when it is not among the buttons, and then no created
		// button is default; otherwise the first button; otherwise -1. Example: buttons(YES_ID,
		// NO_ID) with no defaultButton gives YES_ID, and buttons() with no ids gives -1.
		this.defaultButton = builder.defaultButton != null ? builder.defaultButton
				: builder.buttons.length > 0 ? builder.buttons[0] : -1;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public String getAreaTitle() {
		return areaTitle;
	}

	public String getAreaMessage() {
		return areaMessage;
	}

	/** The button ids, in the order they are shown. */
	public List<Integer> getButtons() {
		return buttons;
	}

	/** The id of the default button, -1 for none. */
	public int getDefaultButton() {
		return defaultButton;
	}

	/** The label JFace gives a standard button id. */
	public static String getButtonLabel(int id) {
		switch (id) {
		case IDialogConstants.OK_ID: return IDialogConstants.OK_LABEL;
		case IDialogConstants.CANCEL_ID: return IDialogConstants.CANCEL_LABEL;
		case IDialogConstants.YES_ID: return IDialogConstants.YES_LABEL;
		case IDialogConstants.NO_ID: return IDialogConstants.NO_LABEL;
		case IDialogConstants.YES_TO_ALL_ID: return IDialogConstants.YES_TO_ALL_LABEL;
		case IDialogConstants.NO_TO_ALL_ID: return IDialogConstants.NO_TO_ALL_LABEL;
		case IDialogConstants.SKIP_ID: return IDialogConstants.SKIP_LABEL;
		case IDialogConstants.STOP_ID: return IDialogConstants.STOP_LABEL;
		case IDialogConstants.ABORT_ID: return IDialogConstants.ABORT_LABEL;
		case IDialogConstants.RETRY_ID: return IDialogConstants.RETRY_LABEL;
		case IDialogConstants.IGNORE_ID: return IDialogConstants.IGNORE_LABEL;
		case IDialogConstants.PROCEED_ID: return IDialogConstants.PROCEED_LABEL;
		case IDialogConstants.OPEN_ID: return IDialogConstants.OPEN_LABEL;
		case IDialogConstants.CLOSE_ID: return IDialogConstants.CLOSE_LABEL;
		case IDialogConstants.BACK_ID: return IDialogConstants.BACK_LABEL;
		case IDialogConstants.NEXT_ID: return IDialogConstants.NEXT_LABEL;
		case IDialogConstants.FINISH_ID: return IDialogConstants.FINISH_LABEL;
		case IDialogConstants.HELP_ID: return IDialogConstants.HELP_LABEL;
		// Ids without a case, such as custom ones, are labelled with their number: 1024 gives
		// "1024".
		default: return String.valueOf(id);
		}
	}

	public static class Builder {
		private String dialogTitle;
		private String areaTitle;
		private String areaMessage;
		/**
		 * Without a buttons call the dialog shows OK then Cancel, with OK as default.
		 */
		private Integer[] buttons = { IDialogConstants.OK_ID, IDialogConstants.CANCEL_ID };
		/**
		 * An Integer so that null means unset and the constructor falls back to the first button.
		 */
		private Integer defaultButton;

		public Builder() {
		}

		public Builder dialogTitle(String dialogTitle) {
			this.dialogTitle = dialogTitle;
			return this;
		}

		public Builder areaTitle(String areaTitle) {
			this.areaTitle = areaTitle;
			return this;
		}

		public Builder areaMessage(String areaMessage) {
			this.areaMessage = areaMessage;
			return this;
		}

		public Builder buttons(Integer... buttonIds) {
			// The clone keeps later changes to the caller's array from changing the buttons; a
			// null array gives no buttons.
			this.buttons = buttonIds != null ? buttonIds.clone() : new Integer[0];
			return this;
		}

		public Builder okCancelButtons() {
			// Restores the OK and Cancel pair after an earlier buttons call.
			return buttons(IDialogConstants.OK_ID, IDialogConstants.CANCEL_ID);
		}

		/** The id of the button that Enter presses. */
		public Builder defaultButton(int buttonId) {
			this.defaultButton = buttonId;
			return this;
		}

		public DialogConfiguration build() {
			// Each build makes a new configuration from the builder's current values, so one
			// builder can make several.
			return new DialogConfiguration(this);
		}
	}
}
