/*
 * Keeps a read-only wrapping text at a set number of lines and lets a link expand or fold it.
 * updateHeight alone decides the text's height hint and whether the link shows. It runs on every
 * resize, on setText and on each link click. A click first flips expanded and afterwards lays out
 * the parent, so the new height also takes effect outside this composite.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * A read-only, wrapping text shown on at most a number of lines; when it is longer, a "More"
 * link shows it whole ("Less" folds it again).
 */
public class ExpandedLabel extends Composite {

	private final Text text;
	private final Link toggle;
	private final int collapsedLines;
	private boolean expanded;

	public ExpandedLabel(Composite parent, int style, int textStyle, int collapsedLines) {
		super(parent, style);
		// At least one line, so a zero or negative count still collapses to a single line.
		this.collapsedLines = Math.max(1, collapsedLines);
		GridLayoutFactory.fillDefaults().spacing(0, 2).applyTo(this);
		// The border is stripped whatever textStyle asks for, so the text reads as a label rather
		// than a field.
		text = new Text(this, (textStyle | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI) & ~SWT.BORDER);
		text.setBackground(parent.getBackground());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(text);
		toggle = new Link(this, SWT.NONE);
		toggle.setBackground(parent.getBackground());
		GridDataFactory.swtDefaults().applyTo(toggle);
		toggle.addListener(SWT.Selection, e -> {
			expanded = !expanded;
			updateHeight();
			getParent().layout(true, true);
		});
		addListener(SWT.Resize, e -> updateHeight());
	}

	public void setText(String value) {
		text.setText(value != null ? value : "");
		// New text always starts folded, whatever state the previous text was in.
		expanded = false;
		updateHeight();
	}

	public String getText() {
		return text.getText();
	}

	private void updateHeight() {
		// Before the first layout the client area can be zero wide; the floor of 50 keeps the
		// width used for wrapping positive.
		int width = Math.max(getClientArea().width, 50);
		int lineHeight;
		GC gc = new GC(text);
		try {
			lineHeight = gc.getFontMetrics().getHeight();
		} finally {
			gc.dispose();
		}
		int fullHeight = text.computeSize(width, SWT.DEFAULT).y;
		int collapsedHeight = lineHeight * collapsedLines;
		// Half a line of slack: with 3 lines of 15 pixels the limit is 45 + 7 = 52, so a text
		// measuring 50 fits and gets no link, while 53 shows it.
		boolean longer = fullHeight > collapsedHeight + lineHeight / 2;
		toggle.setVisible(longer);
		((org.eclipse.swt.layout.GridData) toggle.getLayoutData()).exclude = !longer;
		toggle.setText(expanded ? "<a>Less</a>" : "<a>More...</a>");
		GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, expanded || !longer ? fullHeight : collapsedHeight)
				.applyTo(text);
		layout(true);
	}

	@Override
	public void setBackground(org.eclipse.swt.graphics.Color color) {
		super.setBackground(color);
		text.setBackground(color);
		toggle.setBackground(color);
	}
}
