/*
 * Shows a throwable as a form page: an error icon next to the localized message of its deepest
 * cause, and below them a read-only, scrollable text holding the full stack trace of the throwable
 * given at construction. createFormContent sets the form title from the page title and passes the
 * form body to fillBody, which lays out the three widgets in a two-column grid. The content is
 * built once from the stored exception, and refresh does nothing.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public final class ErrorPage extends AbstractEditorPage {

	private final Throwable fException;

	/**
	 * Creates an instance w/ the specified identifier, title and editor
	 *
	 * @param editor
	 * @param id The identifier
	 * @param title The title
	 */
	public ErrorPage(AbstractPluginElementFormEditor<?> editor, String id,
			String title, boolean readOnly, Throwable e) {
		super(editor, id, title, readOnly);
		// A null throwable makes checkNotNull throw NullPointerException, so fillBody can rely on
		// fException being set.
		fException = Preconditions.checkNotNull(e);
	}

	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
        final ScrolledForm form = managedForm.getForm();
        form.setText(getTitle());
        final FormToolkit toolkit = managedForm.getToolkit();
		fillBody(form, toolkit);
	}

	private void fillBody(final ScrolledForm form, final FormToolkit toolkit) {
        final Composite body = form.getBody();
        // Two columns: the icon and the message share the first row, and the stack trace text
        // spans both columns below them.
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(6, 10)
                .extendedMargins(5, 5, 12, 5).applyTo(body);
        // icon
        final Label iconLabel = new Label(body, SWT.NONE);
        iconLabel.setFont(body.getFont());
        iconLabel.setBackground(body.getBackground());
        iconLabel.setImage(form.getDisplay().getSystemImage(SWT.ICON_ERROR));
        GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);
        // message
        final Label localizedMessageLabel = new Label(body, SWT.NONE);
        localizedMessageLabel.setFont(body.getFont());
        localizedMessageLabel.setBackground(body.getBackground());
        final List<Throwable> causalChain = Throwables.getCausalChain(fException);
        // Guava's getCausalChain lists the throwable first and its deepest cause last, and it
        // always includes the throwable itself, so the list is never empty. For example, a wrapper
        // exception caused by an IOException makes the label show the IOException's message.
        final Throwable rootCause = causalChain.get(causalChain.size() - 1);
        final String message = rootCause.getLocalizedMessage();
        // the label does not accept a null text
        localizedMessageLabel.setText(message != null ? message : rootCause.toString());
        GridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER)
                .grab(true, false).applyTo(localizedMessageLabel);
        // stacktrace
        final Text text = new Text(body, SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.READ_ONLY | SWT.BORDER);
        text.setFont(body.getFont());
        text.setBackground(body.getBackground());
        // Grabbing space in both directions gives the stack trace all the room left under the
        // message row.
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1)
                .applyTo(text);
        // The trace is taken from the top-level exception rather than the root cause, so every
        // wrapped cause appears in its "Caused by" sections.
        text.setText(Throwables.getStackTraceAsString(fException));
	}

	public void refresh() {
	}

}
