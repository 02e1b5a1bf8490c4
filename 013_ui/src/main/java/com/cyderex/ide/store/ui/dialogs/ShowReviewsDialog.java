/*
 * Lists reviews in a vertically scrolling panel, with OK as the only button. For each review it
 * adds a header naming the author and date, the wrapped read-only review text, and a separator. An
 * empty list leaves the scrolled area blank. The dialog opens at a fixed size, and content taller
 * than that scrolls.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.store.core.model.IReview;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class ShowReviewsDialog extends CommonDialog {

	/**
	 * A shared static formatter using the medium date style with US conventions, so dates look the
	 * same whatever the default locale is.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(
			DateFormat.MEDIUM, Locale.US);

	private final List<IReview> reviews;

	public ShowReviewsDialog(Shell parentShell, List<IReview> reviews) {
		super(parentShell, new DialogConfiguration.Builder()
				.dialogTitle("Reviews").buttons(new Integer[] { IDialogConstants.OK_ID }).build());
		this.reviews = reviews;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		ScrolledComposite scrolledArea = new ScrolledComposite(mainArea,
				SWT.BORDER | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(scrolledArea);
		Composite content = new Composite(scrolledArea, SWT.NONE);
		// Each composite and label copies its parent's font and background, so the whole list uses
		// the dialog font on the white background set below.
		content.setFont(content.getParent().getFont());
		content.setBackground(SystemColor.WHITE.get());
		GridLayoutFactory.fillDefaults().spacing(0, 4).applyTo(content);
		for (IReview review : reviews) {
			Composite reviewPanel = new Composite(content, SWT.NONE);
			reviewPanel.setFont(reviewPanel.getParent().getFont());
			reviewPanel.setBackground(content.getBackground());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(reviewPanel);
			// Zero spacing and margins place the header directly above the review text inside each
			// panel.
			GridLayoutFactory.fillDefaults().spacing(0, 0).margins(0, 0).applyTo(reviewPanel);
			Composite reviewHeader = new Composite(reviewPanel, SWT.NONE);
			reviewHeader.setFont(reviewHeader.getParent().getFont());
			reviewHeader.setBackground(reviewHeader.getParent().getBackground());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(reviewHeader);
			GridLayoutFactory.swtDefaults().margins(2, 2).applyTo(reviewHeader);
			Label reviewHeaderLabel = new Label(reviewHeader, SWT.NONE);
			reviewHeaderLabel.setBackground(reviewHeaderLabel.getParent().getBackground());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(reviewHeaderLabel);
			reviewHeaderLabel.setText("by "
					+ review.getFullname()
					+ " - "
					+ DATE_FORMAT.format(review.getTimestamp()));
			Text text = new Text(reviewPanel, SWT.MULTI | SWT.WRAP);
			text.setEditable(false);
			text.setBackground(text.getParent().getBackground());
			// The span equals the panel layout's column count, so the text covers the full row
			// whatever that count is.
			GridDataFactory.fillDefaults().grab(true, true)
					.span(((GridLayout) text.getParent().getLayout()).numColumns, 1)
					.applyTo(text);
			text.setText(review.getText());
			// The separator is added to content rather than reviewPanel, so it sits between
			// panels, after every review including the last.
			GridDataFactory.fillDefaults().grab(true, false).applyTo(
					new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR));
		}
		scrolledArea.setContent(content);
		scrolledArea.setExpandHorizontal(true);
		scrolledArea.setExpandVertical(true);
		// Scrolling by the arrow moves 40 pixels per step.
		scrolledArea.getVerticalBar().setIncrement(40);
		Controls.initializeScrolledComposite(scrolledArea, false, true);
		Controls.addRedirectWheelListener(scrolledArea, true);
		scrolledArea.forceFocus();
		return mainArea;
	}
	
	@Override
	protected Point getInitialSize() {
		// A fixed 380 by 400 pixels regardless of the number of reviews; the scrolled area handles
		// any overflow.
		return new Point(380, 400);
	}

}
