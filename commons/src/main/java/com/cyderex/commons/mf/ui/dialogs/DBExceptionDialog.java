package com.cyderex.commons.mf.ui.dialogs;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a database error element (DBError): its message attribute, or its first line, with the
 * whole text as details.
 */
public class DBExceptionDialog extends ExceptionDialog {

	public DBExceptionDialog(Shell parentShell, String title, Element dbError) {
		super(parentShell, title, message(dbError), createStatus(IStatus.ERROR, message(dbError),
				dbError == null ? null : dbError.getText(), null));
	}

	private static String message(Element dbError) {
		if (dbError == null) {
			return "Database error";
		}
		String message = dbError.attributeValue("message");
		if (message != null && !message.isEmpty()) {
			return message;
		}
		String text = dbError.getText().trim();
		int nl = text.indexOf('\n');
		return nl > 0 ? text.substring(0, nl).trim() : text;
	}
}
