/*
 * Collects a user id and a role for a new authorization. The user field starts with a free default
 * name. An error decoration checks it against blank names and existing ids and enables or disables
 * OK. Roles are offered as radio buttons for every role except PUBLIC_USER, and the first one is
 * preselected. Callers read the results through getUser and getRole after the dialog closes. The
 * typed user is captured in setReturnCode, before the text widget is gone.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorization.Role;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class NewAuthorizationDialog extends CommonDialog {

	/**
	 * The existing authorizations. They are used both to pick the default name and to reject
	 * duplicate ids.
	 */
	private final List<IAuthorization> auths;
	private String user;
	/**
	 * Set to the first offered role when the area is built, then updated by the radio listeners.
	 */
	private Role role;
	private Text userText;

	/**
	 * Returns an error message, or null when the name is acceptable. The duplicate check is an
	 * exact, case-sensitive match against each getUserId.
	 */
	private final class InputValidator implements IInputValidator {
		@Override
		public String isValid(String newText) {
			if (Strings2.isBlank(newText)) {
				return "The name is blank";
			}

			for (IAuthorization auth : auths) {
				if (auth.getUserId().equals(newText)) {
					return "A user with that name already exists";
				}
			}
			
			return null;
		}
	}

	public NewAuthorizationDialog(Shell shell, List<IAuthorization> auths) {
		super(shell, new DialogConfiguration.Builder()
				.dialogTitle("Add Role")
				.areaMessage("Define a new user's role")
				.buttons(IDialogConstants.OK_ID, IDialogConstants.CANCEL_ID)
				.build());
		this.auths = auths;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);

		GridLayoutFactory.fillDefaults()
				.margins(convertHorizontalDLUsToPixels(7),
						convertVerticalDLUsToPixels(7))
				.spacing(
						convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING),
						convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING))
				.numColumns(2)
				.applyTo(mainArea);
		
		Label userLabel = new LabelBuilder().text("User:").build(mainArea);
		GridDataFactory.swtDefaults().applyTo(userLabel);

		userText = new Text(mainArea, SWT.BORDER | SWT.SINGLE);
		userText.setText(getNewUser());
		// Selecting the default name lets the user replace it by simply typing.
		userText.selectAll();
		// The indent equals the widest field decoration. This leaves room for the error decoration
		// that createButtonBar adds.
		GridDataFactory.fillDefaults()
				.hint(200, SWT.DEFAULT)
				.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0)
				.grab(true, false)
				.applyTo(userText);

		Label roleLabel = new LabelBuilder().text("Role:").build(mainArea);
		GridDataFactory.swtDefaults().applyTo(roleLabel);

		Composite radioArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(radioArea);
		List<Role> roles = Lists.newArrayList(Role.values());
		roles.remove(Role.PUBLIC_USER);
		// One column per role puts all the radio buttons in a single row of equal width.
		GridLayoutFactory.fillDefaults().numColumns(roles.size()).equalWidth(true).applyTo(radioArea);
		boolean first = true;
		for (final Role role : roles) {
			final Role buttonRole = role;
			final Button button = new Button(radioArea, SWT.RADIO);
			button.setText(Enums2.toString(role, WordFormat.PHRASE));
			GridDataFactory.fillDefaults().applyTo(button);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events both to the radio being deselected and to the one
					// being selected. Only the button that is now selected writes the role.
					if (button.getSelection()) {
						NewAuthorizationDialog.this.role = buttonRole;
					}
				}
			});
			// Setting the selection in code does not fire the listener, so the role is assigned
			// here directly.
			if (first) {
				first = false;
				button.setSelection(true);
				this.role = role;
			}
		}

		return mainArea;
	}

	/**
	 * Returns "user" if it is free, otherwise the first free "user_N" counting from 2. For
	 * example, with "user" and "user_2" taken, the result is "user_3". "user_1" is never produced.
	 */
	private String getNewUser() {
		Set<String> users = Sets.newHashSet();
		for (IAuthorization auth : auths) {
			users.add(auth.getUserId());
		}
		String user = "user";
		if (!users.contains(user)) {
			return user;
		}
		for (int i = 2;; i++) {
			user = "user_" + i;
			if (!users.contains(user)) {
				return user;
			}
		}
	}

	/**
	 * The decoration is attached here because the OK button exists only once the button bar has
	 * been created. The button bar is built after createDialogArea, so userText is already set.
	 */
	@Override
	protected Control createButtonBar(Composite composite) {
		Control buttonBar = super.createButtonBar(composite);
		ControlDecorations.addErrorDecoration(userText, getButton(IDialogConstants.OK_ID), new InputValidator());
		return buttonBar;
	}

	/**
	 * Null until a button has closed the dialog.
	 */
	public String getUser() {
		return user;
	}

	public Role getRole() {
		return role;
	}

	@Override
	protected void setReturnCode(int code) {
		super.setReturnCode(code);

		// save result
		user = userText.getText();
	}
}
